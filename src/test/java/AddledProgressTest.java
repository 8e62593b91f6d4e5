/*
 * Drives Addled through the menu to check three things: clearing a level unlocks more levels and
 * saves the progress, a fresh start of the game reads the saved record back, and the key cheat
 * raises maxLevel to 259. The tests run in name order and depend on each other. The first leaves
 * Addled as the current screen with its progress saved, and the second relies on that. Both
 * inspect PuzzleScreen internals and the addled_data record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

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
		byte[] bits = (byte[]) AddledPlay.field(game, "levelBits");
		// levelBits holds one bit per level, high bit first, so 0xff and 0x80 mark levels 1 to 9
		// and leave level 10 as the last unsolved one of the ten shown.
		bits[0] = (byte) 0xff;
		bits[1] = (byte) 0x80; // levels 1-9 solved
		// LEFT from level 1 wraps to level 10, the last unlocked level.
		Emulator.press(Emulator.LEFT);
		AddledPlay.waitLevel(game, 9);
		// Puts two 1 pieces in the bottom row with one empty cell between them, so a single push
		// pairs them.
		AddledPlay.load(game, new String[] { "0000", "0000", "1010" });
		Emulator.press(Emulator.FIRE);
		AddledPlay.waitGame(game, 0);
		// From the starting cursor at (2, 1), two LEFTs and a DOWN reach the piece at (0, 2); FIRE
		// picks it up and RIGHT pushes it next to its pair.
		Emulator.press(Emulator.LEFT);
		Emulator.press(Emulator.LEFT);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.RIGHT);

		waitMessage(game, 515); // shown after "Level Clear!" only when levels were unlocked
		assertEquals("Levels 11-20 Unlocked!", 19, AddledPlay.field(game, "maxLevel"));
		assertTrue((Boolean) AddledPlay.call(game, "isLevelSolved", 9));
		Emulator.press(Emulator.FIRE);
		waitMessage(game, 516);
		Emulator.press(Emulator.FIRE);
		AddledPlay.waitGame(game, 6);
		assertEquals("back at the level select, on the next level", 10, AddledPlay.field(game, "levelIndex"));

		// The record starts with 33 bytes of level bits, then two ints; 0xc0 in the second byte
		// marks levels 9 and 10 solved, and the ints are expected to be 10 and 19.
		DataInputStream saved = MainMenu.readRecord("addled_data");
		byte[] savedBits = new byte[33];
		saved.readFully(savedBits);
		assertEquals((byte) 0xc0, savedBits[1]);
		assertEquals(10, saved.readInt());
		assertEquals(19, saved.readInt());

		// Key 0 opens the pause menu and pick 5 opens the quit dialog (state 23010805); POUND
		// answers yes, which ends the game and leaves the menu in state 111.
		Emulator.press(48);
		Emulator.pick(5);
		AddledPlay.waitGame(game, 23010805);
		Emulator.press(Emulator.POUND);
		Emulator.waitForState(111);
		PuzzleScreen next = start();
		assertNotSame(game, next);
		assertEquals(19, AddledPlay.field(next, "maxLevel"));
		assertEquals(10, AddledPlay.field(next, "solvedCount"));
		// Levels 1 to 10 must read back as solved and level 11 must not, which shows the bits
		// survived the restart.
		for (int level = 0; level < 11; level++) {
			assertEquals("level " + (level + 1), level < 10, AddledPlay.call(next, "isLevelSolved", level));
		}
	}

	@Test
	public void b_theCheatUnlocksEveryLevel() throws Exception {
		PuzzleScreen game = (PuzzleScreen) Emulator.menu().currentScreen;
		Emulator.press(Emulator.FIRE);
		AddledPlay.waitGame(game, 0);
		// '*' opens the reset question, the digits enter the cheat, and '#' answers yes, which
		// reloads the level and returns to the level select.
		for (int key : new int[] { '*', '7', '8', '9', '9', '5', '3', '3', '#' }) {
			Emulator.press(key);
		}
		AddledPlay.waitGame(game, 6); // '*' asked to reset the level, '#' said yes
		assertEquals(259, AddledPlay.field(game, "maxLevel"));
		DataInputStream saved = MainMenu.readRecord("addled_data");
		// Skips the level bits and the first int to reach the saved maxLevel.
		saved.skipBytes(33 + 4);
		assertEquals(259, saved.readInt());

		// UP from the first level wraps to the last unlocked one, now index 259.
		Emulator.press(Emulator.UP);
		AddledPlay.waitLevel(game, 259);
		Emulator.press(Emulator.FIRE);
		AddledPlay.waitGame(game, 0);
		assertEquals(259, AddledPlay.field(game, "levelIndex"));
	}

	private static PuzzleScreen start() {
		Emulator.pick(0);
		Emulator.waitForState(107);
		PuzzleScreen game = (PuzzleScreen) Emulator.menu().currentScreen;
		AddledPlay.waitGame(game, 6);
		return game;
	}

	private static void waitMessage(final PuzzleScreen game, final int message) {
		Emulator.waitFor("message " + message, new Emulator.Condition() {
			public boolean holds() {
				Sprite dialog = (Sprite) AddledPlay.field(game, "dialogSprite");
				return game.gameState == 10 && dialog != null && dialog.timers[2] == message;
			}
		});
	}
}
