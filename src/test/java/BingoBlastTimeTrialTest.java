/*
 * Plays the time trial by keys as a player would, while the canvas's private fields are read, and
 * the card is rewritten, by reflection. The tests run in name order and share the static menu,
 * game and level grid, so each test starts where the one before left off: b_ starts from the grid
 * left by a_, c_ from the play-again state left by b_. Every step presses a key and then polls
 * until gameState, the grid's state or the menu state shows the effect, because the game loop runs
 * on its own thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Bingo Blast's time trial, played with keys through the menu: the level grid, a locked level, a beaten
 * level with its best score and time saved, "play again?", and the cheat that unlocks the levels.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BingoBlastTimeTrialTest {
	private static final MainMenu menu = Emulator.toChooser();
	/**
	 * Static so the later tests reuse the canvas; start() replaces it when a test goes back
	 * through the chooser.
	 */
	private static BingoBlastCanvas game;
	private static ScreenGrid levels;

	@Test
	public void a_starChoosesTheTimeTrialWhereALockedLevelShakesAndDoesNotStart() {
		game = start();
		pressOff(Emulator.STAR, 10);
		waitGameState(9);
		assertEquals(1, field("gameMode"));
		levels = (ScreenGrid) field("levelSelector");
		// Before the cheat the grid has one row; d_ checks for five once the levels are unlocked.
		assertEquals(1, grid("rows"));
		gridTo(1);
		// FIRE on a locked level shows as grid state 3; once the grid is back at state 2,
		// gameState must still be 9, so no level has started.
		press(Emulator.FIRE, shaking());
		waitForGrid();
		assertEquals(9, game.gameState);
	}

	@Test
	public void b_aBeatenLevelPlaysAndItsBestScoreAndTimeAreSaved() throws Exception {
		gridTo(0);
		press(Emulator.FIRE, shaking());
		waitGameState(2);
		assertEquals(0, field("currentLevel"));
		// aimAtABall puts a card number that a ball carries at the cursor; onlyOnTheCard then
		// moves that number to (0,0) and blanks every other cell, so one daub clears the card.
		int[] cell = aimAtABall();
		onlyOnTheCard(grid()[cell[0]][cell[1]]);
		moveCursor(0, 0);
		waitGameState(2);
		press(Emulator.FIRE, new Emulator.Condition() {
			public boolean holds() {
				return grid()[0][0] == 0;
			}
		});
		waitGameState(4);
		pressOff(Emulator.FIRE, 4);
		waitGameState(11);
		// The record begins with one int that is skipped, then holds a boolean, a best score and a
		// best time in seconds for each cell, with level (0,0) first; levelTime is in
		// milliseconds, so 20000 is stored as 20.
		DataInputStream bests = MainMenu.readRecord("BingoBlastData");
		bests.readInt();
		assertTrue(bests.readBoolean());
		assertEquals(game.getScore(), bests.readInt());
		assertEquals(((Long) field("levelTime")).longValue() / 1000, bests.readInt());
	}

	@Test
	public void c_playAgainYesPlaysTheLevelAgainAndNoLeaves() {
		// POUND at the play-again prompt (state 11) restarts the same level with the score back at
		// 0.
		pressOff(Emulator.POUND, 11);
		waitGameState(2);
		assertEquals(0, game.getScore());
		assertEquals(0, field("currentLevel"));
		endByAMiss(1, 1);
		pressOff(Emulator.FIRE, 5);
		waitGameState(11);
		// STAR answers no; the menu leaves state 107, the state start() waits for while the canvas
		// is shown, and goes to the options list with nothing paused.
		press(Emulator.STAR, new Emulator.Condition() {
			public boolean holds() {
				return Emulator.state() != 107;
			}
		});
		Emulator.waitForState(111);
		assertEquals(null, Emulator.field(MainMenu.class, menu, "pausedScreen"));
	}

	@Test
	public void d_theCheatUnlocksLevelsOneTo24AndTheGridThenShowsEveryZone() throws Exception {
		game = start();
		final boolean[][] unlocked = (boolean[][]) field("levelUnlocked");
		String cheat = "*24646#";
		for (int i = 0; i < cheat.length(); i++) {
			// Characters 1 to 6 each lengthen cheatInput by one; the seventh, '#', is seen through
			// level (1,0) becoming unlocked.
			final int typed = i + 1;
			press(cheat.charAt(i), new Emulator.Condition() {
				public boolean holds() {
					return typed < 7 ? ((String) field("cheatInput")).length() == typed : unlocked[1][0];
				}
			});
		}
		waitGameState(9);
		DataInputStream bests = MainMenu.readRecord("BingoBlastData");
		bests.readInt();
		for (int row = 0; row < 5; row++) {
			for (int col = 0; col < 5; col++) {
				// Cells are read row by row, so row * 5 + col < 24 is true for every level but the
				// last, (4,4); a best time of Integer.MAX_VALUE means no time is recorded.
				assertEquals(row * 5 + col < 24, unlocked[col][row]);
				assertEquals(row * 5 + col < 24, bests.readBoolean());
				bests.readInt();
				assertEquals(Integer.MAX_VALUE, bests.readInt());
			}
		}
		DataInputStream saved = MainMenu.readRecord("BingoBlast");
		assertEquals(24, saved.readInt());
		assertEquals(1000, saved.readInt());

		press('0', new Emulator.Condition() {
			public boolean holds() {
				return Emulator.state() == 111;
			}
		});
		Emulator.pick(5);
		waitGameState(23010805);
		press(Emulator.POUND, new Emulator.Condition() {
			public boolean holds() {
				return game.gameState == -1;
			}
		});
		Emulator.waitForState(111);
		game = start();
		pressOff(Emulator.STAR, 10);
		waitGameState(9);
		levels = (ScreenGrid) field("levelSelector");
		assertEquals(5, grid("rows"));
	}

	/** Picks "start game" for Bingo Blast and waits for the game's mode choice. */
	private static BingoBlastCanvas start() {
		// If gameIndex is already 0 the condition holds at once and RIGHT is never pressed.
		press(Emulator.RIGHT, new Emulator.Condition() {
			public boolean holds() {
				return menu.gameIndex == 0;
			}
		});
		Emulator.pick(0);
		Emulator.waitForState(107);
		game = (BingoBlastCanvas) menu.currentScreen;
		waitGameState(10);
		return game;
	}

	/** Presses the key, again if the game loop missed it, until its effect shows. */
	private static void press(int key, Emulator.Condition effect) {
		// Up to three presses, each followed by up to 40 polls of 50 ms; if the effect already
		// holds, no key is pressed.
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

	private static void pressOff(int key, final int state) {
		press(key, new Emulator.Condition() {
			public boolean holds() {
				return game.gameState != state;
			}
		});
	}

	/** Waits for a state of the game, up to a minute: the balls can have a long way to roll. */
	private static void waitGameState(int state) {
		// Sixty seconds here, against twenty in Emulator.waitFor.
		long end = System.currentTimeMillis() + 60000;
		while (game.gameState != state) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for game state " + state);
			}
			Emulator.pause(50);
		}
	}

	private static Emulator.Condition shaking() {
		return new Emulator.Condition() {
			public boolean holds() {
				return grid("state") == 3;
			}
		};
	}

	private static void waitForGrid() {
		Emulator.waitFor("the level grid to take keys", new Emulator.Condition() {
			public boolean holds() {
				return grid("state") == 2;
			}
		});
	}

	/** Turns the level grid (LEFT, round the zone) to the given column of the first zone. */
	private static void gridTo(int col) {
		waitForGrid();
		// Only LEFT is pressed, so the selection goes round the zone; waiting for grid state 2
		// between presses keeps a key from being lost while the grid moves.
		while (grid("selectedCol") != col) {
			Emulator.press(Emulator.LEFT);
			waitForGrid();
		}
	}

	private static int grid(String name) {
		return ((Integer) Emulator.field(ScreenGrid.class, levels, name)).intValue();
	}

	private static int[] aimAtABall() {
		Emulator.waitFor("a ball with a number of the card", new Emulator.Condition() {
			public boolean holds() {
				return target() != null;
			}
		});
		int[] cell = target();
		moveCursor(cell[0], cell[1]);
		return cell;
	}

	private static int[] target() {
		MovingSprite[] balls = (MovingSprite[]) field("activeBalls");
		// Balls are scanned from the highest index down, and a ball whose level is not above 0 is
		// skipped.
		for (int i = balls.length - 1; i >= 0; i--) {
			for (int col = 0; col < 5; col++) {
				for (int row = 0; row < 5; row++) {
					if (balls[i] != null && balls[i].level > 0 && grid()[col][row] == balls[i].level) {
						return new int[] { col, row };
					}
				}
			}
		}
		return null;
	}

	private static void moveCursor(int col, int row) {
		// Presses are not checked one by one; the loop repeats until the field reaches the target.
		while (((Integer) field("selectedCol")).intValue() != col) {
			Emulator.press(((Integer) field("selectedCol")).intValue() < col ? Emulator.RIGHT : Emulator.LEFT);
		}
		while (((Integer) field("selectedRow")).intValue() != row) {
			Emulator.press(((Integer) field("selectedRow")).intValue() < row ? Emulator.DOWN : Emulator.UP);
		}
	}

	/** Leaves on the card only the given number, at the top left where daubing it clears the card with three bingos. */
	private static void onlyOnTheCard(int number) {
		int[][] grid = grid();
		grid[0][0] = number;
		for (int col = 0; col < 5; col++) {
			for (int row = 0; row < 5; row++) {
				// col + row > 0 spares only (0,0), whose row, column and diagonal then complete
				// together.
				if (col + row > 0) {
					grid[col][row] = 0;
				}
			}
		}
	}

	/** Daubs the cell with 91, a number no ball carries, after making misses push the balls 40 steps. */
	private static void endByAMiss(int col, int row) {
		try {
			java.lang.reflect.Field penalty = BingoBlastCanvas.class.getDeclaredField("missPenalty");
			penalty.setAccessible(true);
			// A miss raises missPenalty (7 becomes 8 in the rules test), so a change from 40 shows
			// the miss was taken; pushing by 40 steps covers the whole 40-point track.
			penalty.setInt(game, 40);
			moveCursor(col, row);
			while (penalty.getInt(game) == 40) { // a joker may take the daub instead
				if (game.gameState == 2) {
					// The cell is rewritten only while the game waits for the player (state 2); 91
					// is above the card range of 1 to 90, so no ball carries it.
					grid()[col][row] = 91;
					Emulator.press(Emulator.FIRE);
				} else {
					Emulator.pause(50);
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		waitGameState(5);
	}

	private static int[][] grid() {
		return (int[][]) field("tileGrid");
	}

	private static Object field(String name) {
		return Emulator.field(BingoBlastCanvas.class, game, name);
	}
}
