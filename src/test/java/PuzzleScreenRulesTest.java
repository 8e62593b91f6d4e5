/*
 * Checks Addled's rules on PuzzleScreen objects built inside the running MIDlet but kept off the
 * scene, so no frames run and each rule step is called by reflection through AddledPlay. Levels
 * are checked against the bundled level files, the grid is loaded from strings to test falling,
 * matches, fire and ice, and undo is exercised. Unlocking and the addled_data record are checked
 * by setting the solved-level bits and calling finishLevel. Each test deletes the saved progress
 * first, so results do not depend on test order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of Addled that the jobs rest on, on a PuzzleScreen of the running MIDlet that is not on
 * the scene (no frames run, so each rule step is called as the game's callbacks call it).
 */
public class PuzzleScreenRulesTest {
	/**
	 * Four files of 50 levels each and a last file of 60, 260 in all.
	 */
	private static final String[] FILES = { "/1_50.dat", "/51_100.dat", "/101_150.dat", "/151_200.dat", "/201_260.dat" };
	private static MainMenu menu;

	@BeforeClass
	public static void startMidlet() {
		menu = Emulator.start();
	}

	@Test
	public void eachLevelIsReadFromItsFileAndRecord() throws Exception {
		PuzzleScreen game = newGame();
		for (int level = 0; level < 260; level++) {
			// Level 120 is record 20 of file 2; level 237 is record 37 of the last file, since
			// levels 200 and up share file 4.
			int file = level < 200 ? level / 50 : 4;
			byte[] record = record(FILES[file], level - file * 50);
			AddledPlay.call(game, "loadLevel", level);
			// The first byte holds columns in its high four bits and rows in its low four bits,
			// for example 0x57 for five columns and seven rows.
			int columns = record[0] >> 4, rows = record[0] & 15;
			assertEquals("columns of level " + (level + 1), columns, Emulator.field(PuzzleScreen.class, game, "columns"));
			assertEquals("rows of level " + (level + 1), rows, Emulator.field(PuzzleScreen.class, game, "rows"));
			assertTrue("level " + (level + 1) + " fits the screen", columns <= 7 && rows <= 8);
			int[][] grid = AddledPlay.grid(game);
			for (int i = 0; i < columns * rows; i++) {
				// Cell i is column i % columns, row i / columns. For levels from 200 on, only the
				// high four bits of each cell are compared.
				int expected = level < 200 ? record[1 + i] & 0xff : record[1 + i] & 0xf0;
				int actual = level < 200 ? grid[i % columns][i / columns] & 0xff : grid[i % columns][i / columns] & 0xf0;
				assertEquals("level " + (level + 1) + " cell " + i, expected, actual);
			}
		}
	}

	@Test
	public void piecesFallOneCellAStepAndWrapThroughOpenBottomEdges() throws Exception {
		PuzzleScreen game = newGame();
		// column 1 is open at the top and the bottom; columns 0 and 2 are closed
		AddledPlay.load(game, new String[] { "100", "070", "011" }, 1, 0, 1, 1, 2, 2);
		// First step: the 1 in column 1 leaves the bottom and reappears at the top, and the 1 in
		// column 0 drops one row.
		assertTrue((Boolean) AddledPlay.call(game, "slidePieces"));
		assertEquals("column 1 wraps to the top", 1, AddledPlay.cell(game, 1, 0));
		assertEquals(0, AddledPlay.cell(game, 1, 2));
		assertEquals("one cell a step", 1, AddledPlay.cell(game, 0, 1));
		assertTrue((Boolean) AddledPlay.call(game, "slidePieces"));
		assertEquals(1, AddledPlay.cell(game, 0, 2));
		// Nothing moves on the third step, so slidePieces returns false.
		assertFalse("the void holds the wrapped piece, the wall holds column 2", (Boolean) AddledPlay.call(game, "slidePieces"));
		assertEquals(1, AddledPlay.cell(game, 1, 0));
		assertEquals(1, AddledPlay.cell(game, 2, 2));
	}

	@Test
	public void touchingBlocksOfOneColourVanish() throws Exception {
		PuzzleScreen game = newGame();
		// Vertical pairs of 1 and of 2 touch and vanish; the 3s meet only diagonally and stay.
		AddledPlay.load(game, new String[] { "0000", "1203", "1230" });
		assertTrue((Boolean) AddledPlay.call(game, "checkCollisions"));
		// Expected values indexed by column, then row.
		int[][] after = { { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 3 }, { 0, 3, 0 } };
		for (int c = 0; c < 4; c++) {
			for (int r = 0; r < 3; r++) {
				assertEquals("cell " + c + "," + r, after[c][r], AddledPlay.cell(game, c, r));
			}
		}
		assertFalse("diagonal and different colours stay", (Boolean) AddledPlay.call(game, "checkCollisions"));
	}

	@Test
	public void fireBurnsBlocksAndMeltsIceAndIceCracksThenBreaksUnderWeight() throws Exception {
		PuzzleScreen game = newGame();
		// 1 and 5 sit on fire (6); the 5 in column 2 sits on 7 and carries the 2 from the start.
		AddledPlay.load(game, new String[] { "0020", "1555", "6677" });
		assertTrue((Boolean) AddledPlay.call(game, "checkCollisions"));
		assertEquals("a block on fire turns to charcoal", 8, AddledPlay.cell(game, 0, 1));
		assertEquals("ice over fire melts", 0, AddledPlay.cell(game, 1, 1));
		assertEquals("the fire stays", 6, AddledPlay.cell(game, 1, 2));
		assertEquals("ice that carried its weight from the start stays whole", 5, AddledPlay.cell(game, 2, 1));

		// setCell takes column, row and value; dropping a 4 onto the ice in column 3 adds new
		// weight.
		AddledPlay.call(game, "setCell", 3, 0, 4);
		assertTrue((Boolean) AddledPlay.call(game, "checkCollisions"));
		assertEquals("new weight cracks the ice", 9, AddledPlay.cell(game, 3, 1));
		assertFalse((Boolean) AddledPlay.call(game, "checkCollisions"));
		assertEquals("the same weight does not break it", 9, AddledPlay.cell(game, 3, 1));
		// Removing the weight changes nothing; putting it back breaks the cracked ice.
		AddledPlay.call(game, "setCell", 3, 0, 0);
		assertFalse((Boolean) AddledPlay.call(game, "checkCollisions"));
		AddledPlay.call(game, "setCell", 3, 0, 4);
		assertTrue((Boolean) AddledPlay.call(game, "checkCollisions"));
		assertEquals("weight again breaks the cracked ice", 0, AddledPlay.cell(game, 3, 1));
	}

	@Test
	public void undoRestoresTheBoardBeforeEachPushInTurn() throws Exception {
		PuzzleScreen game = newGame();
		// A single piece on the bottom row at column 0.
		AddledPlay.load(game, new String[] { "0000", "0000", "1000" });
		int[][] start = AddledPlay.grid(game);
		cursor(game, 0, 2);
		// The cursor is set on the piece before edit mode, so each tryMoveRight pushes that piece
		// one column.
		AddledPlay.call(game, "enterEditMode");
		AddledPlay.call(game, "tryMoveRight");
		assertEquals(1, AddledPlay.cell(game, 1, 2));
		game.gameState = 1; // the cursor's move has ended
		AddledPlay.call(game, "tryMoveRight");
		assertEquals(1, AddledPlay.cell(game, 2, 2));
		game.gameState = 1;

		// Each undo restores the board from before one push, the latest first, and resets
		// gameState to 0.
		assertTrue((Boolean) AddledPlay.call(game, "undoMove"));
		assertEquals(0, AddledPlay.cell(game, 2, 2));
		assertEquals("before the last push", 1, AddledPlay.cell(game, 1, 2));
		assertEquals(0, game.gameState);
		assertTrue((Boolean) AddledPlay.call(game, "undoMove"));
		assertArrayEquals(start, AddledPlay.grid(game));
		// With both pushes undone, undoMove returns false.
		assertFalse("nothing more to undo", (Boolean) AddledPlay.call(game, "undoMove"));
	}

	@Test
	public void solvingEveryShownLevelUnlocksTheNextTen() throws Exception {
		PuzzleScreen game = newGame();
		byte[] bits = (byte[]) Emulator.field(PuzzleScreen.class, game, "levelBits");
		// One bit per level, most significant bit first, so 0xff marks levels 1 to 8.
		bits[0] = (byte) 0xff; // levels 1-8 solved
		AddledPlay.set(game, "levelIndex", 8);
		// Solving level 9 leaves level 10 unsolved, so maxLevel stays 9 and play moves to index 9.
		AddledPlay.call(game, "finishLevel");
		assertEquals("level 10 is still open", 9, Emulator.field(PuzzleScreen.class, game, "maxLevel"));
		assertEquals(false, Emulator.field(PuzzleScreen.class, game, "newUnlocked"));
		assertEquals("on to the next level", 9, Emulator.field(PuzzleScreen.class, game, "levelIndex"));

		// Level 10 completes the first ten, which unlocks up to index 19 and sets newUnlocked.
		AddledPlay.call(game, "finishLevel");
		assertEquals(19, Emulator.field(PuzzleScreen.class, game, "maxLevel"));
		assertEquals(true, Emulator.field(PuzzleScreen.class, game, "newUnlocked"));
		assertEquals(10, Emulator.field(PuzzleScreen.class, game, "levelIndex"));
		assertEquals(10, Emulator.field(PuzzleScreen.class, game, "solvedCount"));
	}

	@Test
	public void progressIsSavedInAddledDataAndReadBackByTheNextGame() throws Exception {
		PuzzleScreen game = newGame();
		byte[] bits = (byte[]) Emulator.field(PuzzleScreen.class, game, "levelBits");
		bits[0] = (byte) 0xff;
		// 0x80 in the second byte marks level 9; finishing index 9 adds level 10, giving 0xc0.
		bits[1] = (byte) 0x80; // levels 1-9 solved
		AddledPlay.set(game, "levelIndex", 9);
		AddledPlay.call(game, "finishLevel");

		DataInputStream in = MainMenu.readRecord("addled_data");
		// The record starts with 33 bytes of level bits, then three ints.
		byte[] saved = new byte[33];
		in.readFully(saved);
		assertEquals((byte) 0xff, saved[0]);
		assertEquals((byte) 0xc0, saved[1]);
		assertEquals("solved", 10, in.readInt());
		assertEquals("last unlocked", 19, in.readInt());
		assertEquals("the level played last (saved before stepping on)", 9, in.readInt());

		// A new game reads back the saved index 9, shown as digits 0 and 9.
		PuzzleScreen next = nextGame();
		assertEquals(19, Emulator.field(PuzzleScreen.class, next, "maxLevel"));
		assertEquals(9, Emulator.field(PuzzleScreen.class, next, "levelIndex"));
		assertEquals(0, Emulator.field(PuzzleScreen.class, next, "digitTens"));
		assertEquals(9, Emulator.field(PuzzleScreen.class, next, "digitOnes"));
		// isLevelSolved takes a zero-based index: 9 is level 10.
		assertTrue((Boolean) AddledPlay.call(next, "isLevelSolved", 9));
		assertFalse((Boolean) AddledPlay.call(next, "isLevelSolved", 10));
	}

	/** A game as MainMenu makes it, with no progress saved before. */
	private static PuzzleScreen newGame() throws Exception {
		try {
			// A missing store is ignored, so the game starts with no saved progress.
			RecordStore.deleteRecordStore("addled_data");
		} catch (RecordStoreNotFoundException none) {
		}
		return nextGame();
	}

	/** A game as MainMenu makes it: constructed, then shown (sounds, screen, saved progress, level select). */
	private static PuzzleScreen nextGame() {
		PuzzleScreen game = new PuzzleScreen(menu);
		// show is what loads the saved progress, so maxLevel and levelIndex are only read after
		// this call.
		game.show();
		return game;
	}

	private static byte[] record(String file, int index) throws Exception {
		InputStream in = PuzzleScreenRulesTest.class.getResourceAsStream(file);
		DataInputStream data = new DataInputStream(in);
		for (int i = 0; i < index; i++) {
			// Skips earlier records: each has a size byte, then columns × rows cell bytes.
			int size = data.readByte();
			data.skipBytes((size >> 4) * (size & 15));
		}
		int size = data.readByte();
		// Room for the size byte plus columns × rows cells, so record[0] keeps the same layout as
		// the file.
		byte[] record = new byte[1 + (size >> 4) * (size & 15)];
		record[0] = (byte) size;
		data.readFully(record, 1, record.length - 1);
		data.close();
		return record;
	}

	private static void cursor(PuzzleScreen game, int column, int row) throws Exception {
		// Sets the cursor fields directly, since no key handling runs.
		AddledPlay.set(game, "cursorCol", column);
		AddledPlay.set(game, "cursorRow", row);
	}
}
