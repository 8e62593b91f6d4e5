/*
 * Opens and leaves the pause menu over one running Bingo Blast, in name order, sharing one
 * MainMenu and the paused game object. Step a pauses with key '0', b pauses by hiding the canvas,
 * and c quits through the game's quit dialog. Each step checks the pausedScreen field to see
 * whether the same game is still held or has been dropped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The pause menu over a running game: key 0 or losing the screen opens it;
 * continue, instructions and sound return to the game or to the menu; choose
 * game and exit game go through the game's quit dialog.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
	private static MainMenu menu = Emulator.toChooser();
	/**
	 * The game started in step a; the later steps check that the menu still holds this same
	 * object.
	 */
	private static Object game;

	@Test
	public void a_keyZeroPausesAndContinueResumesTheSameGame() {
		// RIGHT moves the chooser to game 0 before entry 0 starts it.
		Emulator.press(Emulator.RIGHT);
		Emulator.pick(0);
		Emulator.waitForState(107);
		game = menu.currentScreen;
		Emulator.press(Emulator.RIGHT);
		Emulator.press('0');
		Emulator.waitForState(111);
		// Pausing keeps the running game as the paused screen.
		assertSame(game, Emulator.field(MainMenu.class, menu, "pausedScreen"));
		Vector labels = (Vector) Emulator.field(ItemList.class, Emulator.options(), "labels");
		assertEquals("continue game", labels.elementAt(0));
		// The pause list has six entries, one fewer than the list over the chooser.
		assertEquals(6, labels.size());
		Emulator.pick(1);
		Emulator.waitForState(107);
		assertSame(game, menu.currentScreen);
	}

	@Test
	public void b_losingTheScreenPausesAndInstructionsAndSoundReturnToThePauseMenu() {
		// hideNotify pauses the game just as key '0' does.
		menu.hideNotify();
		Emulator.waitForState(111);
		assertSame(game, Emulator.field(MainMenu.class, menu, "pausedScreen"));
		// The screen comes back before the next key press.
		menu.showNotify();
		Emulator.pick(2);
		Emulator.waitForState(104);
		Emulator.press(Emulator.STAR);
		Emulator.waitForState(111);
		Emulator.pick(8);
		Emulator.waitFor("sound off", new Emulator.Condition() {
			public boolean holds() {
				return !GameCanvas.soundOn;
			}
		});
		// Instructions and the sound toggle leave the game paused.
		assertSame(game, Emulator.field(MainMenu.class, menu, "pausedScreen"));
	}

	@Test
	public void c_chooseGameAsksTheGamesQuitDialogNoReturnsYesEndsTheGame() {
		// Choosing entry 4 while paused does not leave at once: it opens the game's quit dialog.
		Emulator.pick(4);
		Emulator.waitFor("the quit dialog", new Emulator.Condition() {
			public boolean holds() {
				return ((ArcadeGame) game).gameState == 23010805;
			}
		});
		// STAR answers no: back to the pause list, with the game still held.
		Emulator.press(Emulator.STAR);
		Emulator.waitForState(111);
		assertSame(game, Emulator.field(MainMenu.class, menu, "pausedScreen"));
		Emulator.pick(4);
		Emulator.waitFor("the quit dialog", new Emulator.Condition() {
			public boolean holds() {
				return ((ArcadeGame) game).gameState == 23010805;
			}
		});
		// POUND answers yes: the chooser shows and the paused game is dropped.
		Emulator.press(Emulator.POUND);
		Emulator.waitForState(110);
		assertNull(Emulator.field(MainMenu.class, menu, "pausedScreen"));
	}
}
