import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Bingo Blast's adventure, played with keys through the menu: the map, the card cursor and daubs,
 * the level-complete box and the saved progress, the hole and "carry on?", the score reaching the
 * highscores, level 25 and the saved-adventure prompt.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BingoBlastAdventureTest {
	/**
	 * The tests share this menu and game and run in name order, each starting where the last left
	 * off.
	 */
	private static final MainMenu menu = Emulator.toChooser();
	private static BingoBlastCanvas game;

	@Test
	public void a_rightChoosesTheAdventureWhoseMapNamesTheZoneAndStartsTheLevelAfterItsWait() {
		game = start();
		// State 10 is the mode choice. RIGHT picks the adventure (gameMode 2): state 12 shows its
		// map, and state 2 is play.
		pressOff(Emulator.RIGHT, 10);
		waitGameState(12);
		assertEquals(2, field("gameMode"));
		assertEquals("Lost Pyramid", Emulator.field(TextLabel.class, field("messageText"), "text"));
		waitGameState(2);
		assertEquals("Entrance", Emulator.field(TextLabel.class, field("titleText"), "text"));
	}

	@Test
	public void b_arrowsAndDigitsMoveTheCursorAndFireOrFiveDaubsTheNumberUnderIt() {
		assertCursor(2, 2);
		// Each move is {key, column, row after}. The keys 2, 4, 6 and 8 act as arrows, and '2'
		// from row 0 wraps to row 4.
		int[][] moves = { { Emulator.UP, 2, 1 }, { '4', 1, 1 }, { Emulator.RIGHT, 2, 1 }, { '6', 3, 1 }, { '8', 3, 2 },
				{ Emulator.DOWN, 3, 3 }, { '2', 3, 2 }, { '2', 3, 1 }, { '2', 3, 0 }, { '2', 3, 4 }, { Emulator.LEFT, 2, 4 } };
		for (final int[] move : moves) {
			press(move[0], new Emulator.Condition() {
				public boolean holds() {
					return field("selectedCol").equals(move[1]) && field("selectedRow").equals(move[2]);
				}
			});
		}

		for (int key : new int[] { '5', Emulator.FIRE }) {
			int score = game.getScore();
			int[] cell = aimAtABall();
			final int number = grid()[cell[0]][cell[1]];
			daub(key, cell);
			// A daub adds at least 25.
			assertTrue(game.getScore() >= score + 25);
			Emulator.waitFor("the daubed ball to go", new Emulator.Condition() {
				public boolean holds() {
					for (MovingSprite ball : balls()) {
						// A ball's level is the number it carries.
						if (ball != null && ball.level == number) {
							return false;
						}
					}
					return true;
				}
			});
		}
	}

	@Test
	public void c_aClearedCardShowsTheLevelCompleteBoxThenTheNextLevelOnTheMapAndSavesProgress() throws Exception {
		int[] cell = aimAtABall();
		// With one number left at (0, 0), daubing it clears the card; state 4 is the
		// level-complete box.
		onlyOnTheCard(grid()[cell[0]][cell[1]], false);
		moveCursor(0, 0);
		daub(Emulator.FIRE, new int[] { 0, 0 });
		waitGameState(4);
		assertTrue(game.getScore() >= 600);
		assertTrue(((Long) field("levelTime")).longValue() > 0);

		pressOff(Emulator.FIRE, 4);
		waitGameState(12);
		// currentLevel counts from 0, so 1 is the second level, "Stairway".
		assertEquals(1, field("currentLevel"));
		// BingoBlast holds the level reached and the score. BingoBlastData starts with an int and
		// a boolean, then the score.
		DataInputStream saved = MainMenu.readRecord("BingoBlast");
		assertEquals(1, saved.readInt());
		assertEquals(game.getScore(), saved.readInt());
		DataInputStream bests = MainMenu.readRecord("BingoBlastData");
		assertEquals(1, bests.readInt());
		assertTrue(bests.readBoolean());
		assertEquals(game.getScore(), bests.readInt());

		pressOff(Emulator.FIRE, 12);
		waitGameState(2);
		assertEquals("Stairway", Emulator.field(TextLabel.class, field("titleText"), "text"));
	}

	@Test
	public void d_aBallInTheHoleEndsTheGameAndCarryOnYesPlaysTheLevelAgain() {
		waitGameState(2);
		assertTrue(game.getScore() > 0);
		// The miss at (1, 1) ends the game (state 5), and FIRE then brings "carry on?" (state 17).
		endByAMiss(1, 1);
		pressOff(Emulator.FIRE, 5);
		waitGameState(17);
		// POUND is yes: the same level again, with the score back at 0.
		pressOff(Emulator.POUND, 17);
		waitGameState(2);
		assertEquals(1, field("currentLevel"));
		assertEquals(0, game.getScore());
	}

	@Test
	public void e_carryOnNoEndsTheGameAndItsScoreReachesTheHighscores() {
		int[] cell = aimAtABall();
		// 91 stays on the card, so the card is not cleared and play goes on after the 600.
		onlyOnTheCard(grid()[cell[0]][cell[1]], true);
		moveCursor(0, 0);
		daub(Emulator.FIRE, new int[] { 0, 0 });
		assertTrue(game.getScore() >= 600);
		endByAMiss(3, 1);
		pressOff(Emulator.FIRE, 5);
		waitGameState(17);
		// STAR is no: the game ends and the highscore entry holds the game's score.
		leaveTheGame(Emulator.STAR);
		assertEquals(game.getScore(), Emulator.field(HighscoreScreen.class, Emulator.field(MainMenu.class, menu, "highscoreScreen"), "newScore"));
		enterAName();
	}

	@Test
	public void f_aSavedAdventureContinuesAtLevel25WhoseCompletionEndsTheAdventure() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// A saved adventure at index 24, level 25, with 1000 points.
		out.writeInt(24);
		out.writeInt(1000);
		MainMenu.writeRecord("BingoBlast", bytes.toByteArray());
		game = start();
		// With a save present, POUND at the mode choice brings the saved-adventure prompt (16),
		// where STAR continues it.
		pressOff(Emulator.POUND, 10);
		waitGameState(16);
		pressOff(Emulator.STAR, 16);
		assertEquals(24, field("currentLevel"));
		assertEquals(1000, game.getScore());
		waitGameState(12);
		pressOff(Emulator.FIRE, 12);
		waitGameState(2);
		int[] cell = aimAtABall();
		onlyOnTheCard(grid()[cell[0]][cell[1]], false);
		moveCursor(0, 0);
		daub(Emulator.FIRE, new int[] { 0, 0 });
		waitGameState(4);
		pressOff(Emulator.FIRE, 4);
		// State 15 follows the last level; the save still names index 24.
		waitGameState(15);
		// The last entry of the unlock table is set.
		assertTrue(((boolean[][]) field("levelUnlocked"))[4][4]);
		assertEquals(24, MainMenu.readRecord("BingoBlast").readInt());
		pressOff(Emulator.FIRE, 15);
		waitGameState(5);
		pressOff(Emulator.FIRE, 5);
		waitGameState(17);
		// SOFT_LEFT ends the game here, as STAR did above.
		leaveTheGame(Emulator.SOFT_LEFT);
		enterAName();
	}

	@Test
	public void g_theSavedAdventurePromptCanStartANewOneInstead() throws Exception {
		game = start();
		// SOFT_RIGHT also opens the prompt, and POUND there starts a new adventure at level 0 with
		// score 0.
		pressOff(Emulator.SOFT_RIGHT, 10);
		waitGameState(16);
		pressOff(Emulator.POUND, 16);
		waitGameState(12);
		assertEquals(0, field("currentLevel"));
		assertEquals(0, game.getScore());
		// The record shrinks to a single byte.
		assertEquals(1, MainMenu.readRecord("BingoBlast").available());
	}

	/** Picks "start game" for Bingo Blast and waits for the game's mode choice. */
	private static BingoBlastCanvas start() {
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
		// If the effect already holds, no key is sent. Each try waits up to 40 × 50 ms = 2 s, so
		// three tries give up after about 6 s.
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

	/** Daubs the cell under the cursor when the game takes daubs. */
	private static void daub(int key, final int[] cell) {
		// Waiting for state 2 first keeps the key from going to a box or the map.
		waitGameState(2);
		press(key, new Emulator.Condition() {
			public boolean holds() {
				return grid()[cell[0]][cell[1]] == 0;
			}
		});
	}

	/** Answers a game's last question with the key that ends it; its score qualifies for the highscores. */
	private static void leaveTheGame(int key) {
		press(key, new Emulator.Condition() {
			public boolean holds() {
				return Emulator.state() != 107;
			}
		});
		// 114 is the highscore entry.
		Emulator.waitForState(114);
	}

	private static void enterAName() {
		final Object entry = Emulator.field(MainMenu.class, menu, "highscoreScreen");
		// '2' types a letter, POUND accepts the name (113), and FIRE goes on to the menu (111).
		press('2', new Emulator.Condition() {
			public boolean holds() {
				return ((TextInput) Emulator.field(HighscoreScreen.class, entry, "nameField")).getText().length() > 0;
			}
		});
		press(Emulator.POUND, new Emulator.Condition() {
			public boolean holds() {
				return Emulator.state() == 113;
			}
		});
		press(Emulator.FIRE, new Emulator.Condition() {
			public boolean holds() {
				return Emulator.state() == 111;
			}
		});
	}

	/** Waits for a state of the game, up to a minute: the balls can have a long way to roll. */
	private static void waitGameState(int state) {
		long end = System.currentTimeMillis() + 60000;
		while (game.gameState != state) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for game state " + state);
			}
			Emulator.pause(50);
		}
	}

	/** Waits for a ball carrying a number of the card (the one nearest the hole) and moves the cursor onto it. */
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
		MovingSprite[] balls = balls();
		// Balls are scanned from the last slot back; a ball with level 0 carries no number.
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
		// The cursor steps one cell a press without wrapping, and is read again after each press.
		while (((Integer) field("selectedCol")).intValue() != col) {
			Emulator.press(((Integer) field("selectedCol")).intValue() < col ? Emulator.RIGHT : Emulator.LEFT);
		}
		while (((Integer) field("selectedRow")).intValue() != row) {
			Emulator.press(((Integer) field("selectedRow")).intValue() < row ? Emulator.DOWN : Emulator.UP);
		}
	}

	private static void assertCursor(int col, int row) {
		assertEquals(col, field("selectedCol"));
		assertEquals(row, field("selectedRow"));
	}

	/**
	 * Leaves on the card only the given number, put at the top left where daubing it closes a row, a column
	 * and a diagonal (and, if asked, 91 at (3, 1), a number no ball carries, so that the card is not cleared; should
	 * a joker daub it, it closes a row, a column and the other diagonal, and the score of 1200, like 600, ties no
	 * score of the starting table).
	 */
	private static void onlyOnTheCard(int number, boolean spare) {
		int[][] grid = grid();
		// This writes into the game's own tileGrid; col + row > 0 leaves (0, 0) alone.
		grid[0][0] = number;
		for (int col = 0; col < 5; col++) {
			for (int row = 0; row < 5; row++) {
				if (col + row > 0) {
					grid[col][row] = spare && col == 3 && row == 1 ? 91 : 0;
				}
			}
		}
	}

	/** Daubs the cell with 91, a number no ball carries, after making misses push the balls 40 steps. */
	private static void endByAMiss(int col, int row) {
		try {
			java.lang.reflect.Field penalty = BingoBlastCanvas.class.getDeclaredField("missPenalty");
			penalty.setAccessible(true);
			// A miss moves the balls by missPenalty steps; 40 is enough to end the game.
			penalty.setInt(game, 40);
			moveCursor(col, row);
			while (penalty.getInt(game) == 40) { // a joker may take the daub instead
				// Only state 2 takes the daub, and 91 is put back before each try.
				if (game.gameState == 2) {
					grid()[col][row] = 91;
					Emulator.press(Emulator.FIRE);
				} else {
					Emulator.pause(50);
				}
			}
		} catch (Exception e) {
			// Reflection failures become an unchecked error, which fails the test.
			throw new IllegalStateException(e);
		}
		waitGameState(5);
	}

	private static MovingSprite[] balls() {
		return (MovingSprite[]) field("activeBalls");
	}

	private static int[][] grid() {
		return (int[][]) field("tileGrid");
	}

	private static Object field(String name) {
		return Emulator.field(BingoBlastCanvas.class, game, name);
	}
}
