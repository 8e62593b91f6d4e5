import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The language list: the choice drives the texts, is saved in save_game and
 * restored from it; the splash that follows ends by itself.
 */
public class LanguageTest {
	@Test
	public void chosenLanguageDrivesTheTextsAndIsRestoredFromTheSave() throws Exception {
		MainMenu menu = Emulator.start();
		Emulator.waitForState(116);
		// DOWN selects the second language; FIRE takes it and the splash (state 102) follows.
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForState(102);
		assertEquals("jouer", menu.getText("G_START_GAME", "start game"));
		// a missing G_ key falls back to its M_ key, then to the code's default
		assertEquals("contre-montre", menu.getText("G_TIME_TRIAL", "time trial"));
		assertEquals("default", menu.getText("G_NO_SUCH_TEXT", "default"));

		// No key is pressed: the splash ends on its own.
		Emulator.waitForState(103);

		java.lang.reflect.Field id = MainMenu.class.getDeclaredField("languageId");
		id.setAccessible(true);
		// Any id other than the saved one; loadSave must bring 12042 back from save_game.
		id.setShort(menu, (short) 12041);
		Method loadSave = MainMenu.class.getDeclaredMethod("loadSave");
		loadSave.setAccessible(true);
		loadSave.invoke(menu);
		assertEquals((short) 12042, id.getShort(menu));
	}
}
