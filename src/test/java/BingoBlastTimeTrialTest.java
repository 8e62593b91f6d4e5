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
	private static final MainMenu menu = BingoBlastPlay.toChooser();
	private static BingoBlastCanvas game;
	private static ScreenGrid levels;

	@Test
	public void a_starChoosesTheTimeTrialWhereALockedLevelShakesAndDoesNotStart() {
		game = BingoBlastPlay.start();
		BingoBlastPlay.pressOff(Emulator.STAR, 10);
		BingoBlastPlay.waitState2(9);
		assertEquals(1, BingoBlastPlay.field("gameMode"));
		levels = (ScreenGrid) BingoBlastPlay.field("levelSelector");
		assertEquals(1, grid("rows"));
		gridTo(1);
		BingoBlastPlay.press(Emulator.FIRE, shaking());
		waitForGrid();
		assertEquals(9, game.state2);
	}

	@Test
	public void b_aBeatenLevelPlaysAndItsBestScoreAndTimeAreSaved() throws Exception {
		gridTo(0);
		BingoBlastPlay.press(Emulator.FIRE, shaking());
		BingoBlastPlay.waitState2(2);
		assertEquals(0, BingoBlastPlay.field("currentLevel"));
		int[] cell = BingoBlastPlay.aimAtABall();
		BingoBlastPlay.onlyOnTheCard(BingoBlastPlay.grid()[cell[0]][cell[1]], false);
		BingoBlastPlay.moveCursor(0, 0);
		BingoBlastPlay.daub(Emulator.FIRE, new int[] { 0, 0 });
		BingoBlastPlay.waitState2(4);
		BingoBlastPlay.pressOff(Emulator.FIRE, 4);
		BingoBlastPlay.waitState2(11);
		DataInputStream bests = MainMenu.readRecord("BingoBlastData");
		bests.readInt();
		assertTrue(bests.readBoolean());
		assertEquals(game.getState(), bests.readInt());
		assertEquals(((Long) BingoBlastPlay.field("levelTime")).longValue() / 1000, bests.readInt());
	}

	@Test
	public void c_playAgainYesPlaysTheLevelAgainAndNoLeaves() {
		BingoBlastPlay.pressOff(Emulator.POUND, 11);
		BingoBlastPlay.waitState2(2);
		assertEquals(0, game.getState());
		assertEquals(0, BingoBlastPlay.field("currentLevel"));
		BingoBlastPlay.endByAMiss(1, 1);
		BingoBlastPlay.pressOff(Emulator.FIRE, 5);
		BingoBlastPlay.waitState2(11);
		BingoBlastPlay.press(Emulator.STAR, new Emulator.Condition() {
			public boolean holds() {
				return Emulator.state() != 107;
			}
		});
		Emulator.waitForState(111);
		assertEquals(null, Emulator.field(MainMenu.class, menu, "pausedScreen"));
	}

	@Test
	public void d_theCheatUnlocksLevelsOneTo24AndTheGridThenShowsEveryZone() throws Exception {
		game = BingoBlastPlay.start();
		final boolean[][] unlocked = (boolean[][]) BingoBlastPlay.field("levelUnlocked");
		String cheat = "*24646#";
		for (int i = 0; i < cheat.length(); i++) {
			final int typed = i + 1;
			BingoBlastPlay.press(cheat.charAt(i), new Emulator.Condition() {
				public boolean holds() {
					return typed < 7 ? ((String) BingoBlastPlay.field("cheatInput")).length() == typed : unlocked[1][0];
				}
			});
		}
		BingoBlastPlay.waitState2(9);
		DataInputStream bests = MainMenu.readRecord("BingoBlastData");
		bests.readInt();
		for (int row = 0; row < 5; row++) {
			for (int col = 0; col < 5; col++) {
				assertEquals(row * 5 + col < 24, unlocked[col][row]);
				assertEquals(row * 5 + col < 24, bests.readBoolean());
				bests.readInt();
				assertEquals(Integer.MAX_VALUE, bests.readInt());
			}
		}
		DataInputStream saved = MainMenu.readRecord("BingoBlast");
		assertEquals(24, saved.readInt());
		assertEquals(1000, saved.readInt());

		BingoBlastPlay.press('0', new Emulator.Condition() {
			public boolean holds() {
				return Emulator.state() == 111;
			}
		});
		Emulator.pick(5);
		BingoBlastPlay.waitState2(23010805);
		BingoBlastPlay.press(Emulator.POUND, new Emulator.Condition() {
			public boolean holds() {
				return game.state2 == -1;
			}
		});
		Emulator.waitForState(111);
		game = BingoBlastPlay.start();
		BingoBlastPlay.pressOff(Emulator.STAR, 10);
		BingoBlastPlay.waitState2(9);
		levels = (ScreenGrid) BingoBlastPlay.field("levelSelector");
		assertEquals(5, grid("rows"));
	}

	private static Emulator.Condition shaking() {
		return new Emulator.Condition() {
			public boolean holds() {
				return grid("state3") == 3;
			}
		};
	}

	private static void waitForGrid() {
		Emulator.waitFor("the level grid to take keys", new Emulator.Condition() {
			public boolean holds() {
				return grid("state3") == 2;
			}
		});
	}

	/** Turns the level grid (LEFT, round the zone) to the given column of the first zone. */
	private static void gridTo(int col) {
		waitForGrid();
		while (grid("selectedCol") != col) {
			Emulator.press(Emulator.LEFT);
			waitForGrid();
		}
	}

	private static int grid(String name) {
		return ((Integer) Emulator.field(ScreenGrid.class, levels, name)).intValue();
	}
}
