/*
 * Drives Bingo Blast through MainMenu keys and pointer events. It checks the mode-choice keys, the
 * pause menu's exit and its quit dialog, and that pausing freezes the balls, blanks the card
 * numbers and moves the level clock on by the length of the pause. It also checks that losing the
 * screen pauses the game, that touch daubs a cell, and that the level-complete box survives a
 * pause. Tests run in name order and share the static game: c starts a level that d, e and f keep
 * playing. Keys and touches are repeated up to three times until their effect shows, and waits on
 * the game state allow up to a minute.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Bingo Blast's mode keys, the quit dialog, the pause (key 0 or the MIDlet losing the screen) and touch,
 * driven through the menu as a player drives them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BingoBlastPauseTest {
	/**
	 * Set when the class loads by going to the game chooser; every test drives this one menu.
	 */
	private static final MainMenu menu = Emulator.toChooser();
	/**
	 * The game under test; each start call replaces it, and the helpers read it.
	 */
	private static BingoBlastCanvas game;

	@Test
	public void a_theQuitDialogOnTheModeChoiceKeepsPlayingOnNoAndEndsTheGameOnYes() {
		game = start();
		// Pauses on the mode choice; pick 5 is exit, which opens the quit dialog in state
		// 23010805.
		pause();
		Emulator.pick(5);
		waitGameState(23010805);
		// STAR answers no, so the pause menu comes back with the game still paused on its mode
		// choice.
		pressOff(Emulator.STAR, 23010805);
		Emulator.waitForState(111);
		assertSame(game, Emulator.field(MainMenu.class, menu, "pausedScreen"));
		assertEquals(10, game.gameState);
		// Ends the game so the next test starts a new one.
		quit();
	}

	@Test
	public void b_leftSoftKeyOrLeftChooseTheTimeTrialAndRightSoftKeyOrPoundTheAdventure() {
		// Each row gives the key, the gameMode it must set, and the state the choice leads to.
		int[][] choices = { { Emulator.SOFT_LEFT, 1, 9 }, { Emulator.LEFT, 1, 9 }, { Emulator.SOFT_RIGHT, 2, 12 },
				{ Emulator.POUND, 2, 12 } };
		for (int[] choice : choices) {
			game = start();
			pressOff(choice[0], 10);
			waitGameState(choice[2]);
			assertEquals(choice[1], field("gameMode"));
			pause();
			quit();
		}
	}

	@Test
	public void c_pauseFreezesTheBallsHidesTheNumbersAndKeepsThePauseOffTheLevelClock() {
		game = start();
		pressOff(Emulator.RIGHT, 10);
		waitGameState(12);
		tap(GameCanvas.viewWidth / 2, GameCanvas.viewHeight / 2); // a tap starts the level like a key
		waitGameState(2);
		// Waits until more than three balls are out and the level is still in play.
		Emulator.waitFor("a few balls and a number to see", new Emulator.Condition() {
			public boolean holds() {
				return ((Integer) field("ballCount")).intValue() > 3 && game.gameState == 2;
			}
		});
		int[] cell = numberedCell();
		// A drawn number gives the cell more than one colour, while a blanked cell has exactly
		// one.
		assertTrue(colours(cell) > 1);

		pause();
		String frozen = positions();
		// Read before the pause; after continue, levelStartTime must have moved on by at least the
		// 1.5 s spent paused, so the pause does not count toward the level time.
		long clock = ((Long) field("levelStartTime")).longValue();
		Emulator.pause(1500);
		// Unchanged ball positions after 1.5 s show that the balls froze.
		assertEquals(frozen, positions());
		assertEquals(1, colours(cell));

		Emulator.pick(1);
		Emulator.waitForState(107);
		assertTrue(((Long) field("levelStartTime")).longValue() - clock >= 1500);
		assertTrue(colours(cell) > 1);
		final String resumed = positions();
		Emulator.waitFor("the balls to roll again", new Emulator.Condition() {
			public boolean holds() {
				return !positions().equals(resumed);
			}
		});
	}

	@Test
	public void d_losingTheScreenPausesTheGameTooAndContinueResumesIt() {
		// hideNotify is what the platform calls when the MIDlet loses the screen.
		menu.hideNotify();
		Emulator.waitFor("the pause menu", new Emulator.Condition() {
			public boolean holds() {
				return Emulator.state() == 111 && Emulator.field(MainMenu.class, menu, "pausedScreen") == game;
			}
		});
		// showNotify must not resume the game on its own: 300 ms later the pause menu is still up.
		menu.showNotify();
		Emulator.pause(300);
		assertEquals(111, Emulator.state());
		Emulator.pick(1);
		Emulator.waitForState(107);
		// Continue must clear pausedScreen.
		assertNull(Emulator.field(MainMenu.class, menu, "pausedScreen"));
	}

	@Test
	public void e_aTouchOnACardCellShowsItsNumberAndLiftingTheFingerDaubsIt() {
		Emulator.waitFor("a ball with a number of the card", new Emulator.Condition() {
			public boolean holds() {
				return target() != null && game.gameState == 2;
			}
		});
		int[] cell = target();
		int number = grid()[cell[0]][cell[1]];
		int score = game.getScore();
		final int[] at = centreOf(cell);
		final String shown = String.valueOf(number);
		// Pressing on the cell moves the cursor there and shows its number in titleText.
		touch(new Runnable() {
			public void run() {
				menu.pointerPressed(at[0], at[1]);
			}
		}, new Emulator.Condition() {
			public boolean holds() {
				return shown.equals(Emulator.field(TextLabel.class, field("titleText"), "text"));
			}
		});
		assertEquals(cell[0], field("selectedCol"));
		assertEquals(cell[1], field("selectedRow"));
		// Releasing on the same cell daubs it: the number becomes 0 and the score rises by at
		// least 25.
		touch(new Runnable() {
			public void run() {
				menu.pointerReleased(at[0], at[1]);
			}
		}, daubed(cell));
		assertTrue(game.getScore() >= score + 25);
	}

	@Test
	public void f_aPauseOnTheLevelCompleteBoxLeavesTheBoxOnTheScreen() {
		Emulator.waitFor("a ball with a number of the card", new Emulator.Condition() {
			public boolean holds() {
				return target() != null && game.gameState == 2;
			}
		});
		int[] cell = target();
		int[][] grid = grid();
		// Clears every other cell, so daubing this one completes the card and leads to state 4.
		for (int col = 0; col < 5; col++) {
			for (int row = 0; row < 5; row++) {
				if (col != cell[0] || row != cell[1]) {
					grid[col][row] = 0;
				}
			}
		}
		final int[] at = centreOf(cell);
		touch(new Runnable() {
			public void run() {
				// Uses a full tap rather than a separate press and release, repeated until the
				// cell is daubed.
				tap(at[0], at[1]);
			}
		}, daubed(cell));
		waitGameState(4);
		// Pixels of the box area taken before the pause and compared after continue, which shows
		// the box is still drawn.
		int[] box = middle();
		pause();
		Emulator.pick(1);
		Emulator.waitForState(107);
		// Continue must return to state 4, not restart the level.
		assertEquals(4, game.gameState);
		assertTrue(Arrays.equals(box, middle()));
	}

	/** Where a card cell is on the screen: the cursor's place moved by whole cells. */
	private static int[] centreOf(int[] cell) {
		// Other cells are whole steps of cell size plus gap away from the cursor's cell; for
		// example, with cellWidth 20 and cellGapX 2, a cell two columns to the right is 44 pixels
		// further along.
		Sprite cursor = (Sprite) field("cursorActor");
		return new int[] {
				cursor.position[0] + (cell[0] - ((Integer) field("selectedCol")).intValue()) * (stat("cellWidth") + stat("cellGapX")),
				cursor.position[1] + (cell[1] - ((Integer) field("selectedRow")).intValue()) * (stat("cellHeight") + stat("cellGapY")) };
	}

	/** The middle of the board image, where the game's boxes are drawn. */
	private static int[] middle() {
		// A 120 by 40 pixel block centred on the view, read row by row with a scanline of 120.
		int[] rgb = new int[120 * 40];
		((Image) field("boardImage")).getRGB(rgb, 0, 120, GameCanvas.viewWidth / 2 - 60, GameCanvas.viewHeight / 2 - 20, 120, 40);
		return rgb;
	}

	/** Picks "start game" for Bingo Blast and waits for the game's mode choice. */
	private static BingoBlastCanvas start() {
		// Presses RIGHT until gameIndex is 0; pick 0 then starts that game.
		press(Emulator.RIGHT, new Emulator.Condition() {
			public boolean holds() {
				return menu.gameIndex == 0;
			}
		});
		Emulator.pick(0);
		Emulator.waitForState(107);
		game = (BingoBlastCanvas) menu.currentScreen;
		// State 10 is the mode choice.
		waitGameState(10);
		return game;
	}

	/** Presses the key, again if the game loop missed it, until its effect shows. */
	private static void press(int key, Emulator.Condition effect) {
		// The key is pressed only while its effect is missing, at most three times, and each press
		// is followed by up to 2 s of polling (40 checks 50 ms apart).
		for (int tries = 0; !effect.holds(); tries++) {
			if (tries == 3) {
				throw new AssertionError("no effect of key " + key);
			}
			Emulator.press(key);
			for (int i = 0; i < 40 && !effect.holds(); i++) {
				Emulator.pause(50);
			}
		}
	}

	/**
	 * Presses the key until the game leaves the given state.
	 */
	private static void pressOff(int key, final int state) {
		press(key, new Emulator.Condition() {
			public boolean holds() {
				return game.gameState != state;
			}
		});
	}

	/** Waits for a state of the game, up to a minute: the balls can have a long way to roll. */
	private static void waitGameState(int state) {
		// A one-minute deadline, checked every 50 ms.
		long end = System.currentTimeMillis() + 60000;
		while (game.gameState != state) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for game state " + state);
			}
			Emulator.pause(50);
		}
	}

	private static void pause() {
		// Key 0 must bring up the pause menu, state 111, with this game recorded as the paused
		// screen.
		press('0', new Emulator.Condition() {
			public boolean holds() {
				return Emulator.state() == 111;
			}
		});
		assertSame(game, Emulator.field(MainMenu.class, menu, "pausedScreen"));
	}

	/** Exit in the pause menu, then yes in the quit dialog: the game ends. */
	private static void quit() {
		Emulator.pick(5);
		waitGameState(23010805);
		// POUND answers yes. gameState -1 marks the game as ended, and the wait that follows
		// expects the pause menu with no paused screen.
		press(Emulator.POUND, new Emulator.Condition() {
			public boolean holds() {
				return game.gameState == -1;
			}
		});
		Emulator.waitFor("the game to end", new Emulator.Condition() {
			public boolean holds() {
				return Emulator.state() == 111 && Emulator.field(MainMenu.class, menu, "pausedScreen") == null;
			}
		});
	}

	/** Touches again if the game loop missed the pointer event, until its effect shows. */
	private static void touch(Runnable event, Emulator.Condition effect) {
		// Runs the event again while its effect is missing, at most three times, with the same
		// polling as press.
		for (int tries = 0; !effect.holds(); tries++) {
			if (tries == 3) {
				throw new AssertionError("no effect of the touch");
			}
			event.run();
			for (int i = 0; i < 40 && !effect.holds(); i++) {
				Emulator.pause(50);
			}
		}
	}

	private static Emulator.Condition daubed(final int[] cell) {
		return new Emulator.Condition() {
			public boolean holds() {
				return grid()[cell[0]][cell[1]] == 0;
			}
		};
	}

	private static void tap(int x, int y) {
		menu.pointerPressed(x, y);
		Emulator.pause(100);
		menu.pointerReleased(x, y);
		Emulator.pause(100);
	}

	private static String positions() {
		StringBuffer all = new StringBuffer();
		// Joins the position of each non-null ball into one string, so two snapshots compare with
		// a single equals call.
		for (MovingSprite ball : (MovingSprite[]) field("activeBalls")) {
			if (ball != null) {
				all.append(Arrays.toString(ball.position));
			}
		}
		return all.toString();
	}

	/**
	 * Returns the first cell that still holds a number, scanning column by column, or null once
	 * every cell is daubed.
	 */
	private static int[] numberedCell() {
		for (int col = 0; col < 5; col++) {
			for (int row = 0; row < 5; row++) {
				if (grid()[col][row] != 0) {
					return new int[] { col, row };
				}
			}
		}
		return null;
	}

	/** The number of colours inside a card cell as drawn on the board image. */
	private static int colours(int[] cell) {
		// Insets three pixels on each side so only the inside of the cell is sampled, away from
		// its border.
		int[] origin = (int[]) field("boardOrigin");
		int x = origin[0] + stat("gridLeft") + cell[0] * (stat("cellWidth") + stat("cellGapX")) + 3;
		int y = origin[1] + stat("gridTop") + cell[1] * (stat("cellHeight") + stat("cellGapY")) + 3;
		int[] rgb = new int[(stat("cellWidth") - 6) * (stat("cellHeight") - 6)];
		((Image) field("boardImage")).getRGB(rgb, 0, stat("cellWidth") - 6, x, y, stat("cellWidth") - 6, stat("cellHeight") - 6);
		// Counts distinct pixel values; a set drops the repeats.
		java.util.Set<Integer> seen = new java.util.HashSet<Integer>();
		for (int pixel : rgb) {
			seen.add(Integer.valueOf(pixel));
		}
		return seen.size();
	}

	/**
	 * Searches from the last ball slot down to the first and returns the card cell of the first
	 * ball whose number is on the card, or null if there is none.
	 */
	private static int[] target() {
		MovingSprite[] balls = (MovingSprite[]) field("activeBalls");
		for (int i = balls.length - 1; i >= 0; i--) {
			for (int col = 0; col < 5; col++) {
				for (int row = 0; row < 5; row++) {
					// A ball whose level is 0 or less is skipped.
					if (balls[i] != null && balls[i].level > 0 && grid()[col][row] == balls[i].level) {
						return new int[] { col, row };
					}
				}
			}
		}
		return null;
	}

	private static int[][] grid() {
		return (int[][]) field("tileGrid");
	}

	private static int stat(String name) {
		// Reads a static field, which is why no instance is passed.
		return ((Integer) Emulator.field(BingoBlastCanvas.class, null, name)).intValue();
	}

	private static Object field(String name) {
		return Emulator.field(BingoBlastCanvas.class, game, name);
	}
}
