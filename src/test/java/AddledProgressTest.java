import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Addled's progress through the keys: clearing a level unlocks the next ten once all shown ones are
 * solved, the progress is saved in addled_data and read back when the game starts again, and the
 * cheat unlocks every level.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AddledProgressTest {
	@Test
	public void a_levelClearUnlocksTheNextTenSavesAndTheNextStartRestores() throws Exception {
		Emulator.toChooser();
		PuzzleScreen game = start();
		byte[] bits = (byte[]) field(game, "levelBits");
		bits[0] = (byte) 0xff;
		bits[1] = (byte) 0x80; // levels 1-9 solved
		Emulator.press(Emulator.LEFT);
		waitLevel(game, 9);
		load(game, "0000", "0000", "1010");
		Emulator.press(Emulator.FIRE);
		waitGame(game, 0);
		Emulator.press(Emulator.LEFT);
		Emulator.press(Emulator.LEFT);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.RIGHT);

		waitMessage(game, 515); // shown after "Level Clear!" only when levels were unlocked
		assertEquals("Levels 11-20 Unlocked!", 19, field(game, "maxLevel"));
		assertTrue((Boolean) call(game, "isLevelSolved", 9));
		Emulator.press(Emulator.FIRE);
		waitMessage(game, 516);
		Emulator.press(Emulator.FIRE);
		waitGame(game, 6);
		assertEquals("back at the level select, on the next level", 10, field(game, "levelIndex"));

		DataInputStream saved = MainMenu.readRecord("addled_data");
		byte[] savedBits = new byte[33];
		saved.readFully(savedBits);
		assertEquals((byte) 0xc0, savedBits[1]);
		assertEquals(10, saved.readInt());
		assertEquals(19, saved.readInt());

		Emulator.press(48);
		Emulator.pick(5);
		waitGame(game, 23010805);
		Emulator.press(Emulator.POUND);
		Emulator.waitForState(111);
		PuzzleScreen next = start();
		assertNotSame(game, next);
		assertEquals(19, field(next, "maxLevel"));
		assertEquals(10, field(next, "solvedCount"));
		for (int level = 0; level < 11; level++) {
			assertEquals("level " + (level + 1), level < 10, call(next, "isLevelSolved", level));
		}
	}

	@Test
	public void b_theCheatUnlocksEveryLevel() throws Exception {
		PuzzleScreen game = (PuzzleScreen) Emulator.menu().currentScreen;
		Emulator.press(Emulator.FIRE);
		waitGame(game, 0);
		for (int key : new int[] { '*', '7', '8', '9', '9', '5', '3', '3', '#' }) {
			Emulator.press(key);
		}
		waitGame(game, 6); // '*' asked to reset the level, '#' said yes
		assertEquals(259, field(game, "maxLevel"));
		DataInputStream saved = MainMenu.readRecord("addled_data");
		saved.skipBytes(33 + 4);
		assertEquals(259, saved.readInt());

		Emulator.press(Emulator.UP);
		waitLevel(game, 259);
		Emulator.press(Emulator.FIRE);
		waitGame(game, 0);
		assertEquals(259, field(game, "levelIndex"));
	}

	private static PuzzleScreen start() {
		Emulator.pick(0);
		Emulator.waitForState(107);
		PuzzleScreen game = (PuzzleScreen) Emulator.menu().currentScreen;
		waitGame(game, 6);
		return game;
	}

	private static void waitLevel(final PuzzleScreen game, final int level) {
		Emulator.waitFor("level " + (level + 1) + " shown", new Emulator.Condition() {
			public boolean holds() {
				return game.state2 == 6 && ((Integer) field(game, "levelIndex")).intValue() == level;
			}
		});
	}

	private static void waitMessage(final PuzzleScreen game, final int message) {
		Emulator.waitFor("message " + message, new Emulator.Condition() {
			public boolean holds() {
				Sprite dialog = (Sprite) field(game, "dialogSprite");
				return game.state2 == 10 && dialog != null && dialog.timers[2] == message;
			}
		});
	}

	private static void waitGame(final PuzzleScreen game, final int state) {
		Emulator.waitFor("game state " + state, new Emulator.Condition() {
			public boolean holds() {
				return game.state2 == state;
			}
		});
	}

	/** Puts a board in place, one string of contents a row, all outer walls closed. */
	private static void load(PuzzleScreen game, String... rows) throws Exception {
		int columns = rows[0].length();
		byte[] record = new byte[1 + columns * rows.length];
		record[0] = (byte) (columns << 4 | rows.length);
		for (int r = 0; r < rows.length; r++) {
			for (int c = 0; c < columns; c++) {
				int walls = (r == 0 ? 1 : 0) | (r == rows.length - 1 ? 2 : 0) | (c == 0 ? 4 : 0) | (c == columns - 1 ? 8 : 0);
				record[1 + r * columns + c] = (byte) ((rows[r].charAt(c) - '0') << 4 | walls);
			}
		}
		call(game, "parseLevel", new Object[] { record });
	}

	private static Object field(Object game, String name) {
		return Emulator.field(PuzzleScreen.class, game, name);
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
