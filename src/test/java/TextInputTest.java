import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Multi-tap name entry: keys 2-9 cycle their letters, 1 its symbols, a pause,
 * '#' or RIGHT commits a letter, '*' or LEFT deletes, nine characters at most.
 * Keys are given as MainMenu hands them on: digits, '#' and '*' as key codes,
 * the arrows as game actions.
 */
public class TextInputTest {
	/**
	 * The MIDP Canvas game action values for LEFT and RIGHT, passed to onKey beside character
	 * codes.
	 */
	private static final int LEFT = 2, RIGHT = 5;
	/**
	 * Started at class load so that field() has a menu to take its font from.
	 */
	private static MainMenu menu = Emulator.start();

	@Test
	public void keysCycleTheirLettersAndWrapAround() {
		assertEquals("a", keys("2"));
		assertEquals("c", keys("222"));
		assertEquals("a", keys("2222"));
		assertEquals("s", keys("7777"));
		assertEquals("w", keys("99999"));
		assertEquals("v", keys("888"));
		assertEquals("@", keys("1"));
		assertEquals("-", keys("111111"));
		// Key 0 has no letters, so pressing it adds nothing.
		assertEquals("", keys("0"));
	}

	@Test
	public void anotherKeyPoundRightOrThePauseCommitTheLetter() {
		assertEquals("be", keys("2233"));
		assertEquals("aa", keys("2#2"));
		TextInput field = field();
		press(field, "2");
		field.onKey(RIGHT);
		press(field, "2");
		assertEquals("aa", field.getText());
		field = field();
		press(field, "2");
		field.onSpriteEvent(field, 2); // the key timer running out
		press(field, "2");
		assertEquals("aa", field.getText());
	}

	@Test
	public void starAndLeftDeleteThePendingLetterThenTheOneBefore() {
		assertEquals("ab", keys("2#22"));
		assertEquals("a", keys("2#22*"));
		assertEquals("", keys("2#22**"));
		TextInput field = field();
		field.setText("kate");
		field.onKey(LEFT);
		assertEquals("kat", field.getText());
		field.onKey(LEFT);
		assertEquals("ka", field.getText());
	}

	@Test
	public void aNameHoldsNineCharactersAtMost() {
		// Each '#' commits the pending letter, so this types a through i and fills all nine
		// places.
		String nine = "2#22#222#3#33#333#4#44#444";
		assertEquals("abcdefghi", keys(nine));
		// Only the length and the first eight are checked, so what the ninth place holds after
		// further keys is left open.
		String more = keys(nine + "#55#66#7");
		assertEquals(9, more.length());
		assertEquals("abcdefgh", more.substring(0, 8));
		assertEquals("abcdefgh", keys(nine + "#*"));
	}

	/** A fresh field of the name entry, given the keys as characters. */
	private static String keys(String keys) {
		TextInput field = field();
		press(field, keys);
		return field.getText();
	}

	private static void press(TextInput field, String keys) {
		for (int i = 0; i < keys.length(); i++) {
			field.onKey(keys.charAt(i));
		}
	}

	private static TextInput field() {
		TextInput field = new TextInput(null, menu.getGameFont(), new PackedFlags(-1, 1, 0x22, GameCanvas.viewWidth),
				MainMenu.getPanelColor());
		return field;
	}
}
