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
	private static final MainMenu menu = BingoBlastPlay.toChooser();
	private static BingoBlastCanvas game;

	@Test
	public void a_rightChoosesTheAdventureWhoseMapNamesTheZoneAndStartsTheLevelAfterItsWait() {
		game = BingoBlastPlay.start();
		BingoBlastPlay.pressOff(Emulator.RIGHT, 10);
		BingoBlastPlay.waitState2(12);
		assertEquals(2, BingoBlastPlay.field("gameMode"));
		assertEquals("Lost Pyramid", Emulator.field(TextLabel.class, BingoBlastPlay.field("messageText"), "text"));
		BingoBlastPlay.waitState2(2);
		assertEquals("Entrance", Emulator.field(TextLabel.class, BingoBlastPlay.field("titleText"), "text"));
	}

	@Test
	public void b_arrowsAndDigitsMoveTheCursorAndFireOrFiveDaubsTheNumberUnderIt() {
		assertCursor(2, 2);
		int[][] moves = { { Emulator.UP, 2, 1 }, { '4', 1, 1 }, { Emulator.RIGHT, 2, 1 }, { '6', 3, 1 }, { '8', 3, 2 },
				{ Emulator.DOWN, 3, 3 }, { '2', 3, 2 }, { '2', 3, 1 }, { '2', 3, 0 }, { '2', 3, 4 }, { Emulator.LEFT, 2, 4 } };
		for (final int[] move : moves) {
			BingoBlastPlay.press(move[0], new Emulator.Condition() {
				public boolean holds() {
					return BingoBlastPlay.field("selectedCol").equals(move[1]) && BingoBlastPlay.field("selectedRow").equals(move[2]);
				}
			});
		}

		for (int key : new int[] { '5', Emulator.FIRE }) {
			int score = game.getState();
			int[] cell = BingoBlastPlay.aimAtABall();
			final int number = BingoBlastPlay.grid()[cell[0]][cell[1]];
			BingoBlastPlay.daub(key, cell);
			assertTrue(game.getState() >= score + 25);
			Emulator.waitFor("the daubed ball to go", new Emulator.Condition() {
				public boolean holds() {
					for (MovingSprite ball : balls()) {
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
		int[] cell = BingoBlastPlay.aimAtABall();
		BingoBlastPlay.onlyOnTheCard(BingoBlastPlay.grid()[cell[0]][cell[1]], false);
		BingoBlastPlay.moveCursor(0, 0);
		BingoBlastPlay.daub(Emulator.FIRE, new int[] { 0, 0 });
		BingoBlastPlay.waitState2(4);
		assertTrue(game.getState() >= 600);
		assertTrue(((Long) BingoBlastPlay.field("levelTime")).longValue() > 0);

		BingoBlastPlay.pressOff(Emulator.FIRE, 4);
		BingoBlastPlay.waitState2(12);
		assertEquals(1, BingoBlastPlay.field("currentLevel"));
		DataInputStream saved = MainMenu.readRecord("BingoBlast");
		assertEquals(1, saved.readInt());
		assertEquals(game.getState(), saved.readInt());
		DataInputStream bests = MainMenu.readRecord("BingoBlastData");
		assertEquals(1, bests.readInt());
		assertTrue(bests.readBoolean());
		assertEquals(game.getState(), bests.readInt());

		BingoBlastPlay.pressOff(Emulator.FIRE, 12);
		BingoBlastPlay.waitState2(2);
		assertEquals("Stairway", Emulator.field(TextLabel.class, BingoBlastPlay.field("titleText"), "text"));
	}

	@Test
	public void d_aBallInTheHoleEndsTheGameAndCarryOnYesPlaysTheLevelAgain() {
		BingoBlastPlay.waitState2(2);
		assertTrue(game.getState() > 0);
		BingoBlastPlay.endByAMiss(1, 1);
		BingoBlastPlay.pressOff(Emulator.FIRE, 5);
		BingoBlastPlay.waitState2(17);
		BingoBlastPlay.pressOff(Emulator.POUND, 17);
		BingoBlastPlay.waitState2(2);
		assertEquals(1, BingoBlastPlay.field("currentLevel"));
		assertEquals(0, game.getState());
	}

	@Test
	public void e_carryOnNoEndsTheGameAndItsScoreReachesTheHighscores() {
		int[] cell = BingoBlastPlay.aimAtABall();
		BingoBlastPlay.onlyOnTheCard(BingoBlastPlay.grid()[cell[0]][cell[1]], true);
		BingoBlastPlay.moveCursor(0, 0);
		BingoBlastPlay.daub(Emulator.FIRE, new int[] { 0, 0 });
		assertTrue(game.getState() >= 600);
		BingoBlastPlay.endByAMiss(4, 2);
		BingoBlastPlay.pressOff(Emulator.FIRE, 5);
		BingoBlastPlay.waitState2(17);
		leaveTheGame(Emulator.STAR);
		assertEquals(game.getState(), Emulator.field(HighscoreScreen.class, Emulator.field(MainMenu.class, menu, "gameController"), "newScore"));
		enterAName();
	}

	@Test
	public void f_aSavedAdventureContinuesAtLevel25WhoseCompletionEndsTheAdventure() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(24);
		out.writeInt(1000);
		MainMenu.writeRecord("BingoBlast", bytes.toByteArray());
		game = BingoBlastPlay.start();
		BingoBlastPlay.pressOff(Emulator.POUND, 10);
		BingoBlastPlay.waitState2(16);
		BingoBlastPlay.pressOff(Emulator.STAR, 16);
		assertEquals(24, BingoBlastPlay.field("currentLevel"));
		assertEquals(1000, game.getState());
		BingoBlastPlay.waitState2(12);
		BingoBlastPlay.pressOff(Emulator.FIRE, 12);
		BingoBlastPlay.waitState2(2);
		int[] cell = BingoBlastPlay.aimAtABall();
		BingoBlastPlay.onlyOnTheCard(BingoBlastPlay.grid()[cell[0]][cell[1]], false);
		BingoBlastPlay.moveCursor(0, 0);
		BingoBlastPlay.daub(Emulator.FIRE, new int[] { 0, 0 });
		BingoBlastPlay.waitState2(4);
		BingoBlastPlay.pressOff(Emulator.FIRE, 4);
		BingoBlastPlay.waitState2(15);
		assertTrue(((boolean[][]) BingoBlastPlay.field("levelUnlocked"))[4][4]);
		assertEquals(24, MainMenu.readRecord("BingoBlast").readInt());
		BingoBlastPlay.pressOff(Emulator.FIRE, 15);
		BingoBlastPlay.waitState2(5);
		BingoBlastPlay.pressOff(Emulator.FIRE, 5);
		BingoBlastPlay.waitState2(17);
		leaveTheGame(Emulator.SOFT_LEFT);
		enterAName();
	}

	@Test
	public void g_theSavedAdventurePromptCanStartANewOneInstead() throws Exception {
		game = BingoBlastPlay.start();
		BingoBlastPlay.pressOff(Emulator.SOFT_RIGHT, 10);
		BingoBlastPlay.waitState2(16);
		BingoBlastPlay.pressOff(Emulator.POUND, 16);
		BingoBlastPlay.waitState2(12);
		assertEquals(0, BingoBlastPlay.field("currentLevel"));
		assertEquals(0, game.getState());
		assertEquals(1, MainMenu.readRecord("BingoBlast").available());
	}

	/** Answers a game's last question with the key that ends it; its score qualifies for the highscores. */
	private static void leaveTheGame(int key) {
		BingoBlastPlay.press(key, new Emulator.Condition() {
			public boolean holds() {
				return Emulator.state() != 107;
			}
		});
		Emulator.waitForState(114);
	}

	private static void enterAName() {
		final Object entry = Emulator.field(MainMenu.class, menu, "gameController");
		BingoBlastPlay.press('2', new Emulator.Condition() {
			public boolean holds() {
				return ((TextInput) Emulator.field(HighscoreScreen.class, entry, "nameField")).getText().length() > 0;
			}
		});
		BingoBlastPlay.press(Emulator.POUND, new Emulator.Condition() {
			public boolean holds() {
				return Emulator.state() == 113;
			}
		});
		BingoBlastPlay.press(Emulator.FIRE, new Emulator.Condition() {
			public boolean holds() {
				return Emulator.state() == 111;
			}
		});
	}

	private static void assertCursor(int col, int row) {
		assertEquals(col, BingoBlastPlay.field("selectedCol"));
		assertEquals(row, BingoBlastPlay.field("selectedRow"));
	}

	private static MovingSprite[] balls() {
		return (MovingSprite[]) BingoBlastPlay.field("activeBalls");
	}
}
