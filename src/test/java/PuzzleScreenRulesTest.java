import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of Addled that the jobs rest on, on a PuzzleScreen of the running MIDlet that is not on
 * the scene (no frames run, so each rule step is called as the game's callbacks call it).
 */
public class PuzzleScreenRulesTest {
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
			int file = level < 200 ? level / 50 : 4;
			byte[] record = record(FILES[file], level - file * 50);
			call(game, "loadLevel", level);
			int columns = record[0] >> 4, rows = record[0] & 15;
			assertEquals("columns of level " + (level + 1), columns, Emulator.field(PuzzleScreen.class, game, "columns"));
			assertEquals("rows of level " + (level + 1), rows, Emulator.field(PuzzleScreen.class, game, "rows"));
			assertTrue("level " + (level + 1) + " fits the screen", columns <= 7 && rows <= 8);
			int[][] grid = grid(game);
			for (int i = 0; i < columns * rows; i++) {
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
		load(game, new String[] { "100", "070", "011" }, 1, 0, 1, 1, 2, 2);
		assertTrue((Boolean) call(game, "slidePieces"));
		assertEquals("column 1 wraps to the top", 1, cell(game, 1, 0));
		assertEquals(0, cell(game, 1, 2));
		assertEquals("one cell a step", 1, cell(game, 0, 1));
		assertTrue((Boolean) call(game, "slidePieces"));
		assertEquals(1, cell(game, 0, 2));
		assertFalse("the void holds the wrapped piece, the wall holds column 2", (Boolean) call(game, "slidePieces"));
		assertEquals(1, cell(game, 1, 0));
		assertEquals(1, cell(game, 2, 2));
	}

	@Test
	public void touchingBlocksOfOneColourVanish() throws Exception {
		PuzzleScreen game = newGame();
		load(game, new String[] { "0000", "1203", "1230" });
		assertTrue((Boolean) call(game, "checkCollisions"));
		int[][] after = { { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 3 }, { 0, 3, 0 } };
		for (int c = 0; c < 4; c++) {
			for (int r = 0; r < 3; r++) {
				assertEquals("cell " + c + "," + r, after[c][r], cell(game, c, r));
			}
		}
		assertFalse("diagonal and different colours stay", (Boolean) call(game, "checkCollisions"));
	}

	@Test
	public void fireBurnsBlocksAndMeltsIceAndIceCracksThenBreaksUnderWeight() throws Exception {
		PuzzleScreen game = newGame();
		load(game, new String[] { "0020", "1555", "6677" });
		assertTrue((Boolean) call(game, "checkCollisions"));
		assertEquals("a block on fire turns to charcoal", 8, cell(game, 0, 1));
		assertEquals("ice over fire melts", 0, cell(game, 1, 1));
		assertEquals("the fire stays", 6, cell(game, 1, 2));
		assertEquals("ice that carried its weight from the start stays whole", 5, cell(game, 2, 1));

		call(game, "setCell", 3, 0, 4);
		assertTrue((Boolean) call(game, "checkCollisions"));
		assertEquals("new weight cracks the ice", 9, cell(game, 3, 1));
		assertFalse((Boolean) call(game, "checkCollisions"));
		assertEquals("the same weight does not break it", 9, cell(game, 3, 1));
		call(game, "setCell", 3, 0, 0);
		assertFalse((Boolean) call(game, "checkCollisions"));
		call(game, "setCell", 3, 0, 4);
		assertTrue((Boolean) call(game, "checkCollisions"));
		assertEquals("weight again breaks the cracked ice", 0, cell(game, 3, 1));
	}

	@Test
	public void undoRestoresTheBoardBeforeEachPushInTurn() throws Exception {
		PuzzleScreen game = newGame();
		load(game, new String[] { "0000", "0000", "1000" });
		int[][] start = grid(game);
		cursor(game, 0, 2);
		call(game, "enterEditMode");
		call(game, "tryMoveRight");
		assertEquals(1, cell(game, 1, 2));
		game.state2 = 1; // the cursor's move has ended
		call(game, "tryMoveRight");
		assertEquals(1, cell(game, 2, 2));
		game.state2 = 1;

		assertTrue((Boolean) call(game, "undoMove"));
		assertEquals(0, cell(game, 2, 2));
		assertEquals("before the last push", 1, cell(game, 1, 2));
		assertEquals(0, game.state2);
		assertTrue((Boolean) call(game, "undoMove"));
		assertArrayEquals(start, grid(game));
		assertFalse("nothing more to undo", (Boolean) call(game, "undoMove"));
	}

	@Test
	public void solvingEveryShownLevelUnlocksTheNextTen() throws Exception {
		PuzzleScreen game = newGame();
		byte[] bits = (byte[]) Emulator.field(PuzzleScreen.class, game, "levelBits");
		bits[0] = (byte) 0xff; // levels 1-8 solved
		set(game, "levelIndex", 8);
		call(game, "finishLevel");
		assertEquals("level 10 is still open", 9, Emulator.field(PuzzleScreen.class, game, "maxLevel"));
		assertEquals(false, Emulator.field(PuzzleScreen.class, game, "newUnlocked"));
		assertEquals("on to the next level", 9, Emulator.field(PuzzleScreen.class, game, "levelIndex"));

		call(game, "finishLevel");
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
		bits[1] = (byte) 0x80; // levels 1-9 solved
		set(game, "levelIndex", 9);
		call(game, "finishLevel");

		DataInputStream in = MainMenu.readRecord("addled_data");
		byte[] saved = new byte[33];
		in.readFully(saved);
		assertEquals((byte) 0xff, saved[0]);
		assertEquals((byte) 0xc0, saved[1]);
		assertEquals("solved", 10, in.readInt());
		assertEquals("last unlocked", 19, in.readInt());
		assertEquals("the level played last (saved before stepping on)", 9, in.readInt());

		PuzzleScreen next = nextGame();
		assertEquals(19, Emulator.field(PuzzleScreen.class, next, "maxLevel"));
		assertEquals(9, Emulator.field(PuzzleScreen.class, next, "levelIndex"));
		assertEquals(0, Emulator.field(PuzzleScreen.class, next, "digitTens"));
		assertEquals(9, Emulator.field(PuzzleScreen.class, next, "digitOnes"));
		assertTrue((Boolean) call(next, "isLevelSolved", 9));
		assertFalse((Boolean) call(next, "isLevelSolved", 10));
	}

	/** A game as MainMenu makes it, with no progress saved before. */
	private static PuzzleScreen newGame() throws Exception {
		try {
			RecordStore.deleteRecordStore("addled_data");
		} catch (RecordStoreNotFoundException none) {
		}
		return nextGame();
	}

	/** A game as MainMenu makes it: constructed, then shown (sounds, screen, saved progress, level select). */
	private static PuzzleScreen nextGame() {
		PuzzleScreen game = new PuzzleScreen(menu);
		game.show();
		return game;
	}

	/** Loads a board: one string of contents a row, outer walls closed but for the (column, row, wall bit) triples. */
	private static void load(PuzzleScreen game, String[] rows, int... open) throws Exception {
		int columns = rows[0].length();
		byte[] record = new byte[1 + columns * rows.length];
		record[0] = (byte) (columns << 4 | rows.length);
		for (int r = 0; r < rows.length; r++) {
			for (int c = 0; c < columns; c++) {
				int walls = (r == 0 ? 1 : 0) | (r == rows.length - 1 ? 2 : 0) | (c == 0 ? 4 : 0) | (c == columns - 1 ? 8 : 0);
				for (int i = 0; i < open.length; i += 3) {
					if (open[i] == c && open[i + 1] == r) {
						walls &= ~open[i + 2];
					}
				}
				record[1 + r * columns + c] = (byte) ((rows[r].charAt(c) - '0') << 4 | walls);
			}
		}
		call(game, "parseLevel", new Object[] { record });
	}

	private static byte[] record(String file, int index) throws Exception {
		InputStream in = PuzzleScreenRulesTest.class.getResourceAsStream(file);
		DataInputStream data = new DataInputStream(in);
		for (int i = 0; i < index; i++) {
			int size = data.readByte();
			data.skipBytes((size >> 4) * (size & 15));
		}
		int size = data.readByte();
		byte[] record = new byte[1 + (size >> 4) * (size & 15)];
		record[0] = (byte) size;
		data.readFully(record, 1, record.length - 1);
		data.close();
		return record;
	}

	private static int[][] grid(PuzzleScreen game) {
		int[][] grid = (int[][]) Emulator.field(PuzzleScreen.class, game, "wallGrid");
		int[][] copy = new int[grid.length][];
		for (int c = 0; c < grid.length; c++) {
			copy[c] = (int[]) grid[c].clone();
		}
		return copy;
	}

	private static int cell(PuzzleScreen game, int column, int row) throws Exception {
		return ((Integer) call(game, "getCell", column, row)).intValue();
	}

	private static void cursor(PuzzleScreen game, int column, int row) throws Exception {
		set(game, "cursorCol", column);
		set(game, "cursorRow", row);
	}

	private static void set(PuzzleScreen game, String name, int value) throws Exception {
		java.lang.reflect.Field f = PuzzleScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		f.setInt(game, value);
	}

	private static Object call(PuzzleScreen game, String name, Object... args) throws Exception {
		for (Method m : PuzzleScreen.class.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(game, args);
			}
		}
		throw new NoSuchMethodException(name);
	}
}
