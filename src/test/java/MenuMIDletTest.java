import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The start: MenuMIDlet creates MenuScene in MicroEmulator and reaches the game chooser.
 */
public class MenuMIDletTest {
	@Test
	public void startReachesTheGameChooserThroughLanguageAndSplash() {
		MainMenu menu = Emulator.start();
		assertTrue(menu instanceof MenuScene);
		Emulator.waitForState(116);
		// FIRE takes the highlighted language; the next FIRE comes on the splash, before the
		// chooser (state 103).
		Emulator.press(Emulator.FIRE);
		Emulator.waitForState(102);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForState(103);
		assertTrue(Emulator.field(MainMenu.class, menu, "mainMenu") instanceof ScreenGrid);
	}
}
