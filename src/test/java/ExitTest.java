import org.junit.Test;

/**
 * "Exit game" from the options list asks to confirm: "no" (*) returns to the
 * list, "yes" (#) ends the MIDlet.
 */
public class ExitTest {
	@Test
	public void exitAsksThenEndsTheMidlet() {
		final MainMenu menu = Emulator.toChooser();
		Emulator.pick(5);
		Emulator.waitForState(112);
		// The left soft key answers no; the options list (state 111) returns, so the same pick
		// asks again.
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.waitForState(111);
		Emulator.pick(5);
		Emulator.waitForState(112);
		Emulator.press(Emulator.POUND);
		Emulator.waitFor("the MIDlet to end", new Emulator.Condition() {
			public boolean holds() {
				return !((Boolean) Emulator.field(GameCanvas.class, menu, "running")).booleanValue();
			}
		});
	}
}
