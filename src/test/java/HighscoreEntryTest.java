/*
 * Drives one Bingo Blast score through name entry, the saved table, the highscores view and the
 * chooser, pressing keys and waiting on MainMenu's state. The steps run in name order and share
 * one static MainMenu and its record store, so each step starts from the screen and the saved
 * table that the step before it left. Reflection reads private fields and sets the game's score,
 * because the test plays no real game. Fresh HighscoreScreen objects reread the saved record, so
 * the checks cover what was stored and not only what is in memory.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A finished Bingo Blast hands its score to MainMenu: name entry, the table of
 * ten in `highscore_agent`, the highscores view and the chooser's TOP score,
 * driven by keys as a player drives them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HighscoreEntryTest {
	/**
	 * Created once for the class, so all five ordered steps drive the same running MIDlet.
	 */
	private static MainMenu menu = Emulator.toChooser();
	/**
	 * Pixels of Bingo Blast's TOP image taken before any score is entered; step d compares against
	 * them to see that the image was redrawn.
	 */
	private static int[] topBefore;

	@Test
	public void a_quittingBingoBlastWithAQualifyingScoreOpensNameEntry() {
		topBefore = topImage(0);
		// The chooser opens on game 1 (see MenuOptionsTest); RIGHT moves it to game 0, and the
		// wait lets the key take effect first.
		Emulator.press(Emulator.RIGHT);
		Emulator.waitFor("Bingo Blast on the chooser", new Emulator.Condition() {
			public boolean holds() {
				return menu.gameIndex == 0;
			}
		});
		// 1600 falls between 1750 and 1500 in the default table of 2500 down to 250, so it
		// qualifies and leads to name entry.
		quitWithScore(1600);
		waitForNameEntry();
		HighscoreScreen hs = controller();
		assertEquals(2, Emulator.field(HighscoreScreen.class, hs, "state"));
		TextInput name = nameField();
		assertNotNull(name);
		assertEquals("", name.getText());
		Sprite done = (Sprite) Emulator.field(HighscoreScreen.class, hs, "doneButton");
		// Flag 1 on the done button stays clear while the name is empty.
		assertFalse("done waits for a name", done.hasFlag(1));
	}

	@Test
	public void b_typedNameIsRankedSavedAndShownBlinking() throws Exception {
		final TextInput name = nameField();
		// A second press of the same key replaces the pending letter: '5' gives "j", then "k".
		type('5', "j");
		type('5', "k");
		// RIGHT commits "k", so the next key starts a new letter.
		Emulator.press(Emulator.RIGHT);
		type('2', "ka");
		// After '2' the test presses nothing and waits until the pause commits "a" and the length
		// reaches 3.
		Emulator.waitFor("the pause to commit the letter", new Emulator.Condition() {
			public boolean holds() {
				return ((Integer) Emulator.field(TextInput.class, name, "length")).intValue() == 3;
			}
		});
		type('8', "kat");
		// LEFT removes the last letter, and '8' types it again, ending at "kat".
		type(Emulator.LEFT, "ka");
		type('8', "kat");
		Emulator.press(Emulator.POUND);
		WidgetGroup table = shownTable();

		// A new HighscoreScreen rereads the saved record.
		HighscoreScreen saved = new HighscoreScreen(menu);
		int[][] scores = (int[][]) Emulator.field(HighscoreScreen.class, saved, "scores");
		String[][] names = (String[][]) Emulator.field(HighscoreScreen.class, saved, "names");
		// 1600 went in at index 4; 1500 down to 500 moved down one place, and 250 dropped off the
		// end of the ten.
		assertEquals("[2500, 2250, 2000, 1750, 1600, 1500, 1250, 1000, 750, 500]", Arrays.toString(scores[0]));
		assertEquals("kat", names[0][4]);
		// The entry moved down from index 4 keeps its default name.
		assertEquals("player", names[0][5]);
		// Game 1's table is unchanged and still ends at 250.
		assertEquals(250, scores[1][9]);

		// the new row (the fifth under the title) blinks, the others stand still
		Field blink = Sprite.class.getDeclaredField("state");
		blink.setAccessible(true);
		int rows = 0, above = 0;
		Sprite blinking = null;
		for (Sprite s = table.getFirstChild(); s != null; s = s.nextSibling) {
			rows++;
			// Byte 3 of a sprite's state above zero counts as blinking, and the assertion allows
			// only one such row.
			if (((byte[]) blink.get(s))[3] > 0) {
				assertEquals(null, blinking);
				blinking = s;
			}
		}
		// Second pass: counts the rows drawn higher on screen than the blinking one.
		for (Sprite s = table.getFirstChild(); s != null; s = s.nextSibling) {
			if (s.position[1] < blinking.position[1]) {
				above++;
			}
		}
		// Eleven rows are the title plus ten entries; five above means the title and four higher
		// scores, so the new row is fifth.
		assertEquals(11, rows);
		assertEquals(5, above);
	}

	@Test
	public void c_highscoresInTheOptionsShowTheTableAndAnyKeyReturns() {
		// Any key leaves the table view, here '5'.
		Emulator.press('5');
		Emulator.waitForState(111);
		Emulator.pick(9);
		int[][] shown = rows(shownTable());
		assertEquals(11, shown.length);
		// Rebuilding table 0 gives the same pixels, row by row, as the view opened from the
		// options list.
		assertTrue("Bingo Blast's table", Arrays.deepEquals(rows(controller().buildScreen(0)), shown));
		Emulator.press('7');
		Emulator.waitForState(111);
	}

	@Test
	public void d_chooserShowsTheBestScoreUnderTop() throws Exception {
		Emulator.pick(4);
		Emulator.waitForState(110);
		// The saved score changed the TOP image.
		assertFalse("Bingo Blast's TOP redrawn", Arrays.equals(topBefore, topImage(0)));
		Method loadSave = MainMenu.class.getDeclaredMethod("loadSave");
		loadSave.setAccessible(true);
		// loadSave rereads the save, so savedScores shows what was stored: 1600 for Bingo Blast
		// and 0 for the other game.
		loadSave.invoke(menu);
		int[] best = (int[]) Emulator.field(MainMenu.class, menu, "savedScores");
		assertEquals(1600, best[0]);
		assertEquals(0, best[1]);
	}

	@Test
	public void e_cancelAndALowScoreLeaveTheTableAsItWas() {
		// 1900 still qualifies, and the name field starts with "kat", the last name entered; STAR
		// then cancels without saving.
		quitWithScore(1900);
		waitForNameEntry();
		assertEquals("kat", nameField().getText());
		Emulator.press(Emulator.STAR);
		Emulator.waitForState(111);

		// 250 is below the lowest entry, 500, so no name entry opens and the test only waits to
		// return.
		quitWithScore(250);
		Emulator.waitForState(111);
		HighscoreScreen saved = new HighscoreScreen(menu);
		int[][] scores = (int[][]) Emulator.field(HighscoreScreen.class, saved, "scores");
		// Neither the cancelled 1900 nor 250 reached the saved table.
		assertEquals("[2500, 2250, 2000, 1750, 1600, 1500, 1250, 1000, 750, 500]", Arrays.toString(scores[0]));
	}

	/** From the chooser or the options list: start Bingo Blast, give it a score, quit it through the pause menu. */
	private static void quitWithScore(int score) {
		// The game's states are awaited in turn after each key, so each press reaches the state
		// that expects it.
		Emulator.pick(0);
		Emulator.waitForState(107);
		final BingoBlastCanvas game = (BingoBlastCanvas) menu.currentScreen;
		waitForGame(game, 10);
		Emulator.press(Emulator.SOFT_LEFT);
		waitForGame(game, 9);
		Emulator.press(Emulator.FIRE);
		waitForGame(game, 2);
		// Sets the score by reflection, since no play happens.
		try {
			Field f = BingoBlastCanvas.class.getDeclaredField("score");
			f.setAccessible(true);
			f.setInt(game, score);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		// '0' opens the pause menu; choosing entry 5 opens the game's quit dialog, and POUND
		// confirms it, which hands the score to MainMenu.
		Emulator.press('0');
		Emulator.waitForState(111);
		Emulator.pick(5);
		waitForGame(game, 23010805);
		Emulator.press(Emulator.POUND);
	}

	private static void waitForGame(final BingoBlastCanvas game, final int gameState) {
		Emulator.waitFor("game state " + gameState, new Emulator.Condition() {
			public boolean holds() {
				return game.gameState == gameState;
			}
		});
	}

	/**
	 * Waits until the field shows the expected text, so each key's effect is seen before the next
	 * press.
	 */
	private static void type(int key, final String expected) {
		Emulator.press(key);
		Emulator.waitFor("the name " + expected, new Emulator.Condition() {
			public boolean holds() {
				return nameField().getText().equals(expected);
			}
		});
	}

	/** MainMenu turns to state 114, then HighscoreScreen.show builds the entry and makes it the current screen. */
	private static void waitForNameEntry() {
		// Both checks are needed: the state can change before show has set the current screen.
		Emulator.waitFor("the name entry", new Emulator.Condition() {
			public boolean holds() {
				return Emulator.state() == 114 && menu.currentScreen != null;
			}
		});
	}

	private static WidgetGroup shownTable() {
		// The table is looked up only after the state change; the field is also awaited because it
		// may still be null when that state is first reached.
		Emulator.waitForState(113);
		Emulator.waitFor("the table", new Emulator.Condition() {
			public boolean holds() {
				return Emulator.field(MainMenu.class, menu, "highscoreTable") != null;
			}
		});
		return (WidgetGroup) Emulator.field(MainMenu.class, menu, "highscoreTable");
	}

	private static HighscoreScreen controller() {
		return (HighscoreScreen) Emulator.field(MainMenu.class, menu, "highscoreScreen");
	}

	private static TextInput nameField() {
		return (TextInput) Emulator.field(HighscoreScreen.class, controller(), "nameField");
	}

	/** The pixels of each row of a highscores view, title first. */
	private static int[][] rows(WidgetGroup table) {
		Vector rows = new Vector();
		for (Sprite s = table.getFirstChild(); s != null; s = s.nextSibling) {
			// Each row's image comes from frame 0 of its animation.
			rows.addElement(pixels((Image) Emulator.field(ImageSprite.class, s.animation.getFrame(0), "image")));
		}
		int[][] all = new int[rows.size()][];
		rows.copyInto(all);
		return all;
	}

	private static int[] topImage(int game) {
		return pixels(((Image[]) Emulator.field(MainMenu.class, menu, "topScoreImages"))[game]);
	}

	private static int[] pixels(Image image) {
		// One int per pixel; the scan length equals the width, so rows are packed one after
		// another.
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return rgb;
	}
}
