/*
 * Plays Addled through MainMenu key and pointer events. It checks level-select stepping and jumps,
 * cursor wrapping, picking up pieces and pushing them through open edges, pair removal, undo and
 * reset, pausing with the music resumed, and touch control. Tests run in name order on one shared
 * game. Each test starts from levelSelect, and boards are placed with AddledPlay.load before FIRE
 * starts the level. The assertions treat state 0 as moving the cursor, 1 as holding a piece, 6 as
 * the level select and 11 as the reset question.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Addled as a player runs it: chosen in the menu, "start game" runs PuzzleScreen, and keys (and
 * taps) go through MainMenu to the game. Boards that a job needs are put in place at the level
 * select, before FIRE starts the level; the level files themselves are read in PuzzleScreenRulesTest.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AddledTest {
	@Test
	public void a_levelSelectStepsOneAndTenJumpsToTheNextUnsolvedAndStartsTheShownLevel() throws Exception {
		PuzzleScreen game = levelSelect();
		assertEquals(0, AddledPlay.field(game, "levelIndex"));
		step(game, Emulator.RIGHT, 1);
		step(game, Emulator.LEFT, 0);
		// LEFT from level 1 wraps to level 10 while only ten levels are unlocked.
		step(game, Emulator.LEFT, 9);
		Emulator.press(Emulator.DOWN);
		assertEquals("ten at a time only once ten more are unlocked", 9, AddledPlay.field(game, "levelIndex"));
		assertEquals(6, game.gameState);

		// With maxLevel at 19, DOWN can jump from level 10 to level 20 and UP can jump back.
		AddledPlay.set(game, "maxLevel", 19);
		step(game, Emulator.DOWN, 19);
		step(game, Emulator.UP, 9);
		byte[] solved = (byte[]) AddledPlay.field(game, "levelBits");
		// 0x30 sets the bits of levels 11 and 12 in the second byte, so SOFT_RIGHT must land past
		// both, on index 12, shown as the digits 1 and 2.
		solved[1] = 0x30; // levels 11 and 12
		Emulator.press(Emulator.SOFT_RIGHT);
		assertEquals("the next unsolved level", 12, AddledPlay.field(game, "levelIndex"));
		assertEquals(1, AddledPlay.field(game, "digitTens"));
		assertEquals(2, AddledPlay.field(game, "digitOnes"));

		Emulator.press(Emulator.FIRE);
		AddledPlay.waitGame(game, 0);
		// State 107 is the menu running the game screen.
		assertEquals(107, Emulator.state());
		assertEquals(12, AddledPlay.field(game, "levelIndex"));
		// Clears the marks and restores maxLevel, so later tests start with ten levels unlocked
		// and none solved.
		solved[1] = 0;
		AddledPlay.set(game, "maxLevel", 9);
	}

	@Test
	public void b_arrowsWrapTheCursorFirePicksUpPushesWrapPiecesFallThroughTheBottomAndPairsVanish() throws Exception {
		PuzzleScreen game = levelSelect();
		// the left edge of (0,2), the right edge of (3,2) and column 1 at the top and bottom are open
		AddledPlay.load(game, new String[] { "2012", "7777", "1000" }, 0, 2, 4, 3, 2, 8, 1, 0, 1, 1, 2, 2);
		Emulator.press(Emulator.FIRE);
		AddledPlay.waitGame(game, 0);
		cursorIs(game, 2, 1);
		// On this 4 by 3 board, three LEFTs from column 2 wrap to column 3 and two UPs from row 1
		// wrap to row 2, which gives (3, 2).
		move(game, Emulator.LEFT, 0);
		move(game, Emulator.LEFT, 0);
		move(game, Emulator.LEFT, 0);
		move(game, Emulator.UP, 0);
		move(game, Emulator.UP, 0);
		cursorIs(game, 3, 2);
		// RIGHT from the last column wraps to column 0.
		move(game, Emulator.RIGHT, 0);
		cursorIs(game, 0, 2);

		Emulator.press(Emulator.FIRE);
		assertEquals("picked up", 1, game.gameState);
		assertEquals(1, ((Sprite) AddledPlay.field(game, "selectedSprite")).timers[2]);
		// The open left edge of (0, 2) lets the push carry the piece off the board and back in at
		// (3, 2), whose right edge is also open.
		move(game, Emulator.LEFT, 1);
		cursorIs(game, 3, 2);
		assertEquals("pushed out at the left and in at the right", 1, AddledPlay.cell(game, 3, 2));
		assertEquals(0, AddledPlay.cell(game, 0, 2));
		Emulator.press(Emulator.FIRE);
		assertEquals("dropped", 0, game.gameState);
		assertNull(AddledPlay.field(game, "selectedSprite"));
		assertEquals(1, AddledPlay.cell(game, 3, 2));

		// The first push moves the piece left along row 2. The second push brings it into column
		// 1, whose open bottom and top edges carry it out of row 2 and in at row 0, next to the 1
		// at (2, 0). The pair vanishes and the hold ends, leaving the cursor at (1, 0).
		Emulator.press(Emulator.FIRE);
		move(game, Emulator.LEFT, 1);
		move(game, Emulator.LEFT, 0);
		cursorIs(game, 1, 0);
		assertEquals("fell through the bottom and vanished with its pair", 0, AddledPlay.cell(game, 1, 0));
		assertEquals(0, AddledPlay.cell(game, 2, 0));
		assertEquals(0, AddledPlay.cell(game, 1, 2));
		assertEquals(2, AddledPlay.cell(game, 0, 0));
		assertEquals(2, AddledPlay.cell(game, 3, 0));
	}

	@Test
	public void c_undoRestoresTheBoardBeforeThePushAndResetAsksFirst() throws Exception {
		PuzzleScreen game = levelSelect();
		// Snapshot of the level loaded before the test board replaces it; it is compared with the
		// board after the reset.
		int[][] level = AddledPlay.grid(game);
		AddledPlay.load(game, new String[] { "0000", "0000", "1002" });
		Emulator.press(Emulator.FIRE);
		AddledPlay.waitGame(game, 0);
		// LEFT, LEFT, DOWN take the cursor from (2, 1) to the piece at (0, 2).
		move(game, Emulator.LEFT, 0);
		move(game, Emulator.LEFT, 0);
		move(game, Emulator.DOWN, 0);
		Emulator.press(Emulator.FIRE);
		move(game, Emulator.RIGHT, 1);
		move(game, Emulator.RIGHT, 1);
		assertEquals(1, AddledPlay.cell(game, 2, 2));

		// SOFT_RIGHT undoes only the last push, putting the piece back at (1, 2) and ending the
		// hold.
		Emulator.press(Emulator.SOFT_RIGHT);
		assertEquals(1, AddledPlay.cell(game, 1, 2));
		assertEquals(0, AddledPlay.cell(game, 2, 2));
		assertEquals(0, game.gameState);
		// POUND undoes the push before that one as well.
		Emulator.press(Emulator.POUND);
		assertEquals(1, AddledPlay.cell(game, 0, 2));
		assertEquals(0, AddledPlay.cell(game, 1, 2));

		Emulator.press(Emulator.STAR);
		assertEquals("asks first", 11, game.gameState);
		// SOFT_LEFT answers no to the question here; the second SOFT_LEFT, pressed during play,
		// opens the question again.
		Emulator.press(Emulator.SOFT_LEFT);
		assertEquals("no: play on", 0, game.gameState);
		assertEquals(1, AddledPlay.cell(game, 0, 2));
		Emulator.press(Emulator.SOFT_LEFT);
		assertEquals(11, game.gameState);
		// SOFT_RIGHT answers yes; the level reloads and play returns to the level select.
		Emulator.press(Emulator.SOFT_RIGHT);
		AddledPlay.waitGame(game, 6);
		assertArrayEquals("yes: the level is loaded again", level, AddledPlay.grid(game));
	}

	@Test
	public void d_keyZeroOrLosingTheScreenPausesAndContinueResumesCursorBoardAndMusic() throws Exception {
		final PuzzleScreen game = levelSelect();
		MainMenu menu = Emulator.menu();
		AddledPlay.load(game, new String[] { "0000", "0000", "1002" });
		Emulator.press(Emulator.FIRE);
		AddledPlay.waitGame(game, 0);
		move(game, Emulator.LEFT, 0);
		move(game, Emulator.LEFT, 0);
		move(game, Emulator.DOWN, 0);
		Emulator.press(Emulator.FIRE);
		move(game, Emulator.RIGHT, 1);
		// Read before the engine is swapped, so the assertions can compare the clip that plays on
		// resume.
		int music = ((Integer) AddledPlay.field(game, "gameplayMusic")).intValue();
		// no sound device here (players cannot be made), so the engine records what it is asked to play
		Platform engine = GameCanvas.engine;
		final int[] played = { -2, 0, 0 }; // last clip, its loop count, resets since
		// Replaces the engine so that play and reset only record what they are asked; the finally
		// block puts the real one back for later tests.
		GameCanvas.engine = new Platform() {
			public void play(int clip, int loops) {
				played[0] = clip;
				played[1] = loops;
				played[2] = 0;
			}

			public void reset() {
				played[2]++;
			}

			public int addClip(byte[] data) {
				return -1;
			}

			public void setCanvas(javax.microedition.lcdui.Canvas canvas) {
			}

			public int getMaxPlayers() {
				return 2;
			}

			public void setVolume(int level) {
			}

			public void setDelay(int delay) {
			}

			public int getPlayerCount() {
				return 0;
			}
		};
		try {
			// Key 0 pauses the game into the pause menu, state 111.
			Emulator.press(48);
			Emulator.waitForState(111);
			assertSame(game, Emulator.field(MainMenu.class, menu, "pausedScreen"));
			// Either a different clip was played or the engine was reset after the game's music
			// started.
			assertTrue("the game's music stopped", played[0] != music || played[2] > 0);
			// Pick 1 is continue in the pause menu.
			Emulator.pick(1);
			Emulator.waitForState(107);
			assertSame(game, menu.currentScreen);
			assertEquals("still holding", 1, game.gameState);
			cursorIs(game, 1, 2);
			assertEquals(1, AddledPlay.cell(game, 1, 2));
			assertEquals("the game's music again", music, played[0]);
			// The resumed music must be played with a loop count of -1 and with no reset after it.
			assertEquals(-1, played[1]);
			assertEquals(0, played[2]);
		} finally {
			GameCanvas.engine = engine;
		}

		// hideNotify, as when the MIDlet loses the screen, also pauses the game; showNotify alone
		// leaves the pause menu up until continue is picked.
		menu.hideNotify();
		Emulator.waitForState(111);
		menu.showNotify();
		Emulator.pick(1);
		Emulator.waitForState(107);
		assertEquals(1, game.gameState);
		cursorIs(game, 1, 2);
		move(game, Emulator.RIGHT, 1);
		assertEquals("play goes on", 1, AddledPlay.cell(game, 2, 2));
	}

	@Test
	public void e_tapPicksUpTheBlockDragPushesItAndTheSoftKeyZonesUndoAndReset() throws Exception {
		PuzzleScreen game = levelSelect();
		MainMenu menu = Emulator.menu();
		AddledPlay.load(game, new String[] { "0000", "0000", "1002" });
		Emulator.press(Emulator.FIRE);
		AddledPlay.waitGame(game, 0);
		int size = PuzzleScreen.tileWidth;
		// Screen position of the piece's cell, cloned so it keeps its starting values.
		int[] block = (int[]) ((int[]) AddledPlay.call(game, "cellScreenPos", 0, 2)).clone();

		menu.pointerPressed(block[0] + size - 2, block[1] + size / 2); // the block's right edge
		AddledPlay.waitGame(game, 1);
		cursorIs(game, 0, 2);
		// Dragging to half a cell past the cell's right edge pushes the piece one column right;
		// the wait polls cursorCol until it reaches 1.
		menu.pointerDragged(block[0] + size * 3 / 2, block[1] + size / 2);
		Emulator.waitFor("the push", new Emulator.Condition() {
			public boolean holds() {
				return ((Integer) Emulator.field(PuzzleScreen.class, Emulator.menu().currentScreen, "cursorCol")).intValue() == 1;
			}
		});
		AddledPlay.waitGame(game, 1);
		menu.pointerReleased(block[0] + size * 3 / 2, block[1] + size / 2);
		assertEquals(1, AddledPlay.cell(game, 1, 2));

		// Taps two pixels above the bottom edge land in the soft-key zones: the right end undoes
		// and the left end asks to reset.
		int bottom = GameCanvas.viewHeight - 2;
		tap(menu, GameCanvas.viewWidth - 10, bottom);
		AddledPlay.waitGame(game, 0);
		assertEquals("undo", 1, AddledPlay.cell(game, 0, 2));
		assertEquals(0, AddledPlay.cell(game, 1, 2));
		tap(menu, 10, bottom);
		AddledPlay.waitGame(game, 11);
		// A second left tap answers no. A further left tap asks again, and a right tap answers
		// yes, which returns to the level select.
		tap(menu, 10, bottom);
		AddledPlay.waitGame(game, 0);
		tap(menu, 10, bottom);
		AddledPlay.waitGame(game, 11);
		tap(menu, GameCanvas.viewWidth - 10, bottom);
		AddledPlay.waitGame(game, 6);
	}

	/** Opens Addled from the chooser the first time, and comes back to its level select afterwards. */
	private static PuzzleScreen levelSelect() {
		MainMenu menu = Emulator.start();
		// Only the first call has to open Addled from the chooser; later tests find it still the
		// current screen.
		if (!(menu.currentScreen instanceof PuzzleScreen)) {
			Emulator.toChooser();
			Emulator.pick(0);
			Emulator.waitForState(107);
		}
		PuzzleScreen game = (PuzzleScreen) menu.currentScreen;
		// When menuGroup is set and a level is in play or a piece is held, '*' and SOFT_RIGHT
		// reset the level, which returns to the level select.
		if (AddledPlay.field(game, "menuGroup") != null && (game.gameState == 0 || game.gameState == 1)) {
			Emulator.press(Emulator.STAR);
			AddledPlay.waitGame(game, 11);
			Emulator.press(Emulator.SOFT_RIGHT);
		}
		AddledPlay.waitGame(game, 6);
		return game;
	}

	/**
	 * Presses a key and waits until the level select shows the given zero-based level.
	 */
	private static void step(PuzzleScreen game, int key, int level) {
		Emulator.press(key);
		AddledPlay.waitLevel(game, level);
	}

	private static void move(PuzzleScreen game, int key, int state) {
		Emulator.press(key);
		AddledPlay.waitGame(game, state);
	}

	private static void tap(MainMenu menu, int x, int y) {
		menu.pointerPressed(x, y);
		// Waits 100 ms after each event so the game loop has time to handle it.
		Emulator.pause(100);
		menu.pointerReleased(x, y);
		Emulator.pause(100);
	}

	private static void cursorIs(PuzzleScreen game, int column, int row) {
		assertEquals("cursor column", column, AddledPlay.field(game, "cursorCol"));
		assertEquals("cursor row", row, AddledPlay.field(game, "cursorRow"));
	}
}
