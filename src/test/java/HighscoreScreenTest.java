import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;

/**
 * The rules of the tables of ten: which scores qualify, where a score ranks,
 * and the `highscore_agent` record read back.
 */
public class HighscoreScreenTest {
	private static MainMenu menu = Emulator.start();

	@Test
	public void aScoreQualifiesWhenItBeatsAnEntryAndTiesOnlyWhenAllowed() {
		HighscoreScreen hs = new HighscoreScreen(menu);
		// no record yet: 2500 down to 250 in steps of 250
		assertTrue(hs.qualifies(0, 260, false));
		assertTrue(hs.qualifies(0, 9999, false));
		// 250 only ties the last entry, and 249 is below it.
		assertFalse(hs.qualifies(0, 250, false));
		assertFalse(hs.qualifies(0, 249, false));
		// Without the flag an equal score fails, though 1000 beats 750; with it 1000 passes, but
		// 250, tying the last, still fails.
		assertFalse(hs.qualifies(0, 1000, false));
		assertTrue(hs.qualifies(0, 1000, true));
		assertFalse(hs.qualifies(0, 250, true));

		int[][] scores = (int[][]) Emulator.field(HighscoreScreen.class, hs, "scores");
		// Filling table 1 must leave table 0 as it was.
		Arrays.fill(scores[1], 5000);
		assertFalse("each game has its own table", hs.qualifies(1, 1000, true));
		assertTrue(hs.qualifies(0, 1000, true));
	}

	@Test
	public void aScoreRanksAboveTheFirstLowerEntryAndTheSavedRecordReadsBack() throws Exception {
		HighscoreScreen hs = new HighscoreScreen(menu);
		// the table reports to its listener instead of opening the menu's view
		hs.listener = menu;
		// 3000 tops table 0 and pushes out 250; 1100 then lands between 1250 and 1000 and pushes
		// out 500.
		enter(hs, 0, 3000, "top");
		enter(hs, 0, 1100, "mid");
		enter(hs, 1, 260, "low");

		Field lastName = HighscoreScreen.class.getDeclaredField("lastName");
		lastName.setAccessible(true);
		// lastName is static; clearing it shows that the read below restores it from the record.
		lastName.set(null, "");
		HighscoreScreen read = new HighscoreScreen(menu);
		int[][] scores = (int[][]) Emulator.field(HighscoreScreen.class, read, "scores");
		String[][] names = (String[][]) Emulator.field(HighscoreScreen.class, read, "names");
		assertEquals("[3000, 2500, 2250, 2000, 1750, 1500, 1250, 1100, 1000, 750]", Arrays.toString(scores[0]));
		assertEquals("top", names[0][0]);
		assertEquals("mid", names[0][7]);
		assertEquals("player", names[0][8]);
		assertEquals("[2500, 2250, 2000, 1750, 1500, 1250, 1000, 750, 500, 260]", Arrays.toString(scores[1]));
		assertEquals("low", names[1][9]);
		assertEquals("the last name comes back for the next entry", "low", lastName.get(null));
	}

	/** What MainMenu does with a qualifying score, then the name and '#'. */
	private static void enter(HighscoreScreen hs, int table, int score, String name) {
		hs.show(table, score);
		((TextInput) Emulator.field(HighscoreScreen.class, hs, "nameField")).setText(name);
		hs.onKey(Emulator.POUND);
	}
}
