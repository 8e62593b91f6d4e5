/*
 * Drives the chooser and its options list through keys and checks the private fields behind them.
 * The steps run in name order and share one MainMenu: a leaves the chooser, b opens and leaves the
 * instructions, and c toggles sound and volume, then uses loadSave to prove that the settings were
 * saved. Reflection reads list labels, page counters and the sound engine's players.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The game chooser, the options list, the instructions and the sound settings,
 * driven by keys as a player drives them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuOptionsTest {
	/**
	 * One MIDlet for all three ordered steps, already at the chooser.
	 */
	private static MainMenu menu = Emulator.toChooser();

	@Test
	public void a_chooserSwitchesGamesOpensTheOptionsAndComesBack() {
		// The chooser opens on game 1.
		assertEquals(1, menu.gameIndex);
		Emulator.press(Emulator.RIGHT);
		Emulator.waitFor("Bingo Blast on the chooser", new Emulator.Condition() {
			public boolean holds() {
				return menu.gameIndex == 0;
			}
		});
		ItemList list = Emulator.options();
		Vector labels = (Vector) Emulator.field(ItemList.class, list, "labels");
		// The options list over the chooser has seven entries, one of them "more games".
		assertEquals(7, labels.size());
		assertTrue(labels.contains("more games"));
		Emulator.pick(4);
		Emulator.waitForState(110);
	}

	@Test
	public void b_instructionsTurnPagesAndShowTheIconsBeforeAnyGame() throws Exception {
		Emulator.pick(2);
		Emulator.waitForState(104);
		int pages = ((Integer) Emulator.field(MainMenu.class, menu, "pageCount")).intValue();
		assertTrue(pages > 1);
		// RIGHT moves from page 0 to page 1; two LEFT presses go back to 0 and then wrap to the
		// last page.
		Emulator.press(Emulator.RIGHT);
		assertEquals(1, Emulator.field(MainMenu.class, menu, "pageIndex"));
		Emulator.press(Emulator.LEFT);
		Emulator.press(Emulator.LEFT);
		assertEquals(pages - 1, Emulator.field(MainMenu.class, menu, "pageIndex"));
		for (String icon : new String[] { "<_joker>", "<_hole>", "<_scarab_zone>" }) {
			// An icon tag makes a label with width above zero even though no game has been loaded
			// yet.
			assertTrue(icon, menu.createLabel(icon).getBounds()[2] > 0);
		}

		// a line ends at its '\n', whole; an empty line is skipped; <_bomb> is an icon
		Method build = MainMenu.class.getDeclaredMethod("fillPage", WidgetGroup.class, String.class, int.class);
		build.setAccessible(true);
		// fillPage is called directly on a new group with a start value of 0.
		WidgetGroup page = (WidgetGroup) build.invoke(menu, new WidgetGroup(), "one\n\n<_bomb>\ntwo", 0);
		Vector<Object> texts = new Vector<Object>();
		int children = 0;
		for (Sprite s = page.getFirstChild(); s != null; s = s.nextSibling) {
			children++;
			Object frame = ((Object[]) Emulator.field(Animation.class, s.animation, "frames"))[0];
			if (frame instanceof WrappedText) {
				texts.addElement(Emulator.field(WrappedText.class, frame, "text"));
			}
		}
		// The four lines give four children, three of them wrapped texts, among them "one" and
		// "two".
		assertEquals(4, children);
		assertEquals(3, texts.size());
		assertTrue(texts.toString(), texts.contains("one") && texts.contains("two"));

		Emulator.press(Emulator.STAR);
		Emulator.waitForState(111);
	}

	@Test
	public void c_soundSwitchesOffAndOnAndVolumeStepsAreSaved() throws Exception {
		// The shared sound engine; the theme already playing when the step starts is kept so that
		// its stop can be checked.
		final ClipPlayer engine = (ClipPlayer) GameCanvas.engine;
		Player theme = started(engine);
		// Loads another game's sounds before turning sound off.
		menu.loadSound("meteorz");
		Emulator.pick(8);
		Emulator.waitFor("sound off", new Emulator.Condition() {
			public boolean holds() {
				return !GameCanvas.soundOn;
			}
		});
		assertTrue(selectedLabel().startsWith("sound is off"));
		assertFalse("the theme stopped", theme.getState() == Player.STARTED);

		// Choosing the same entry again turns sound back on, and the row then shows the volume.
		Emulator.pick(8);
		Emulator.waitFor("the theme again", new Emulator.Condition() {
			public boolean holds() {
				return GameCanvas.soundOn && started(engine) != null;
			}
		});
		assertEquals("volume: 10", selectedLabel());
		// LEFT lowers the volume by one step, from 10 to 9.
		Emulator.press(Emulator.LEFT);
		assertEquals("volume: 9", selectedLabel());

		// The in-memory values are overwritten first, so only the save can bring back 90 and sound
		// on; volume 9 on screen is stored as 90.
		MainMenu.volume = 100;
		GameCanvas.soundOn = false;
		Method loadSave = MainMenu.class.getDeclaredMethod("loadSave");
		loadSave.setAccessible(true);
		loadSave.invoke(menu);
		assertEquals(90, MainMenu.volume);
		assertTrue(GameCanvas.soundOn);
	}

	private static String selectedLabel() {
		ItemList list = Emulator.options();
		Vector views = (Vector) Emulator.field(ItemList.class, list, "labelViews");
		Object view = views.elementAt(((Integer) Emulator.field(ItemList.class, list, "currentIndex")).intValue());
		return (String) Emulator.field(TextLabel.class, view, "text");
	}

	/**
	 * Returns the first player that is playing, or null if none is.
	 */
	private static Player started(ClipPlayer engine) {
		for (Player p : (Player[]) Emulator.field(ClipPlayer.class, engine, "players")) {
			if (p != null && p.getState() == Player.STARTED) {
				return p;
			}
		}
		return null;
	}
}
