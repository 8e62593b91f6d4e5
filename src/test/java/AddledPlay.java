/*
 * Reflection helpers the Addled tests share: they read and set PuzzleScreen's private fields, call
 * its private methods, build a level record and hand it to parseLevel, and block until the game
 * reaches a given state or level. Every helper takes the PuzzleScreen under test. Waits poll
 * through Emulator.waitFor, and field reads go through Emulator.field.
 */
import java.lang.reflect.Method;

/**
 * Reaches into PuzzleScreen for the Addled tests: its private fields and methods, boards put in
 * place, and waits for the game's state.
 */
final class AddledPlay {
	private AddledPlay() {
	}

	static void waitGame(final PuzzleScreen game, final int state) {
		Emulator.waitFor("game state " + state, new Emulator.Condition() {
			public boolean holds() {
				return game.gameState == state;
			}
		});
	}

	static void waitLevel(final PuzzleScreen game, final int level) {
		Emulator.waitFor("level " + (level + 1) + " shown", new Emulator.Condition() {
			public boolean holds() {
				// State 6 is the level select, as the tests treat it. levelIndex is zero-based, so
				// the message adds one.
				return game.gameState == 6 && ((Integer) field(game, "levelIndex")).intValue() == level;
			}
		});
	}

	/** Puts a board in place: a string of contents a row, outer walls closed but for the (column, row, wall bit) triples. */
	static void load(PuzzleScreen game, String[] rows, int... open) throws Exception {
		int columns = rows[0].length();
		// The record is one header byte, then one byte per cell, row by row, so a 4 by 3 board
		// needs 13 bytes.
		byte[] record = new byte[1 + columns * rows.length];
		// The column count goes in the high nibble and the row count in the low one, so each must
		// fit in four bits; 4 columns and 3 rows give 0x43.
		record[0] = (byte) (columns << 4 | rows.length);
		for (int r = 0; r < rows.length; r++) {
			for (int c = 0; c < columns; c++) {
				// Wall bits are 1 top, 2 bottom, 4 left and 8 right, set only on the board's outer
				// edge.
				int walls = (r == 0 ? 1 : 0) | (r == rows.length - 1 ? 2 : 0) | (c == 0 ? 4 : 0) | (c == columns - 1 ? 8 : 0);
				for (int i = 0; i < open.length; i += 3) {
					if (open[i] == c && open[i + 1] == r) {
						// Clears the given bit for a matching (column, row) triple; for example
						// (0, 2, 4) opens the left edge of the bottom-left cell of a 3-row board.
						walls &= ~open[i + 2];
					}
				}
				// The piece digit's value goes in the high nibble and the walls in the low one, so
				// '1' with walls 6 gives 0x16.
				record[1 + r * columns + c] = (byte) ((rows[r].charAt(c) - '0') << 4 | walls);
			}
		}
		call(game, "parseLevel", new Object[] { record });
	}

	static int[][] grid(PuzzleScreen game) {
		int[][] grid = (int[][]) field(game, "wallGrid");
		// Each column is cloned, so later play does not change the snapshot the caller compares
		// against.
		int[][] copy = new int[grid.length][];
		for (int c = 0; c < grid.length; c++) {
			copy[c] = (int[]) grid[c].clone();
		}
		return copy;
	}

	static int cell(PuzzleScreen game, int column, int row) throws Exception {
		return ((Integer) call(game, "getCell", column, row)).intValue();
	}

	static Object field(Object game, String name) {
		return Emulator.field(PuzzleScreen.class, game, name);
	}

	static void set(PuzzleScreen game, String name, int value) throws Exception {
		java.lang.reflect.Field f = PuzzleScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		f.setInt(game, value);
	}

	static Object call(PuzzleScreen game, String name, Object... args) throws Exception {
		for (Method m : PuzzleScreen.class.getDeclaredMethods()) {
			// Matches by name and argument count only, so the first declared method with that many
			// parameters is the one invoked.
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(game, args);
			}
		}
		throw new NoSuchMethodException(name);
	}
}
