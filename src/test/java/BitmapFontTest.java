/*
 * Checks that stringWidth gives the same result for a text after other texts are measured, drawn
 * or wrapped with the same font, and that wrapText starts a new line at each line feed, keeping an
 * empty line for two feeds in a row.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The game font's measuring and wrapping, as labels and dialogs lay out their text.
 */
public class BitmapFontTest {
	private static MainMenu menu = Emulator.start();
	private final BitmapFont font = new BitmapFont("/MaxxiBold20px.gfnt");
	private final PackedFlags line = new PackedFlags(0, 0, 0, 0);

	@Test
	public void aTextIsMeasuredTheSameAfterItIsDrawnOrWrapped() {
		String text = "wide words";
		int width = font.stringWidth(text, line);
		font.stringWidth("i", line);
		Graphics g = Image.createImage(200, 40).getGraphics();
		font.drawString(g, text, 0, 0, line);
		assertEquals(width, font.stringWidth(text, line));

		// A fourth value one pixel under the text's width forces a wrap, and the width returned is
		// then that of the line "words".
		PackedFlags narrow = new PackedFlags(0, 0, 0, width - 1);
		int wrapped = font.stringWidth(text, narrow);
		assertEquals(font.stringWidth("words", line), wrapped);
		font.stringWidth(text, line);
		assertEquals(wrapped, font.stringWidth(text, narrow));
	}

	@Test
	public void aWordAfterALineFeedStartsTheNextLine() {
		font.wrapText("one \ntwo three", new PackedFlags(0, 0, 0, 1000));
		assertEquals("[one, two three]", font.lines.toString());
		font.wrapText("one \n\ntwo", new PackedFlags(0, 0, 0, 1000));
		assertEquals("[one, , two]", font.lines.toString());
	}
}
