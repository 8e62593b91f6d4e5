/*
 * Lays out and draws a text string with a bitmap font as a rectangular shape. layoutText measures
 * and wraps the text into bounds (x and y offsets from the anchor point, then width and height),
 * and paint draws an optional filled background plus the text shifted by the padding. The
 * constructor and setText fold case to what the font supports before each layout.
 */
import javax.microedition.lcdui.Graphics;

public final class TextLabel extends RectShape {
	private BitmapFont font;
	private String text;
	private PackedFlags layout;
	private int[] padding;
	
	public TextLabel(final BitmapFont bitmapFont, final PackedFlags layout, final String text, final int[] padding) {
		this.text = text;
		this.layout = layout;
		final BitmapFont font = bitmapFont;
		// Builds a separate BitmapFont instance from the given font's fields; layoutText later
		// reads the lines this instance gets from wrapText.
		this.font = new BitmapFont(font.image, font.cellWidth, font.cellHeight, font.cellWidths, font.charMap, font.hasAccents, font.baseline, font.lineWidths, font.lineCounts, font.glyphTable, font.hasUpperCase, font.hasLowerCase, font.hasDotlessI);
		this.padding = padding;
		if (this.text == null) {
			this.text = "null";
		}
		if (!bitmapFont.hasUpperCase) {
			this.text = this.text.toLowerCase();
		}
		else if (!bitmapFont.hasLowerCase) {
			this.text = this.text.toUpperCase();
		}
		this.layoutText();
	}
	
	private void layoutText() {
		final int cellWidth = this.font.cellWidth;
		final int cellHeight = this.font.cellHeight;
		this.bounds[2] = this.font.stringWidth(this.text, this.layout);
		this.font.wrapText(this.text, this.layout);
		// Wrapped text is (lines-1) line pitches plus one line; e.g. 3 lines, cellWidth 2,
		// cellHeight 10, lineSpacing 4 give 2*16+12 = 44.
		this.bounds[3] = ((this.layout.wrapWidth < Integer.MAX_VALUE && this.font.lines.size() > 1) ? (Math.max(0, this.font.lines.size() - 1) * (this.layout.lineSpacing + this.font.cellWidth + this.font.cellHeight) + this.font.cellWidth + this.font.cellHeight) : (this.font.cellWidth + this.font.cellHeight));
		// AlignX 0 starts at the anchor, 1 ends at it, 2 centers on it.
		switch (this.layout.getAlignX()) {
			case 0:
				this.bounds[0] = 0;
				break;
			case 1:
				this.bounds[0] = 0 - this.bounds[2];
				break;
			case 2:
				this.bounds[0] = 0 - this.bounds[2] / 2;
				break;
			default:
				break;
		}
		switch (this.layout.getBaseline()) {
			case 0:
				this.bounds[1] = 0 - cellWidth;
				break;
			case 16:
				this.bounds[1] = 0 - (cellWidth + cellHeight);
				break;
			case 32:
				this.bounds[1] = 0;
				break;
			case 48:
				this.bounds[1] = 0 - (cellWidth + cellHeight) / 2;
				break;
			default:
				break;
		}
		// AlignY 4 and 8 lift the box by its full or half height.
		switch (this.layout.getAlignY()) {
			case 4:
				this.bounds[1] -= this.bounds[3];
				break;
			case 8:
				this.bounds[1] -= this.bounds[3] / 2;
				break;
			default:
				break;
		}
		// Padding grows the box only when a color is set too.
		if (this.padding != null && this.color != null) {
			this.bounds[0] -= this.padding[0];
			this.bounds[2] += this.padding[2] + this.padding[0];
			this.bounds[1] -= this.padding[1];
			this.bounds[3] += this.padding[3] + this.padding[1];
			this.hasBounds = true;
		}
	}
	
	public final void setText(final String text) {
		this.text = text;
		if (!this.font.hasUpperCase) {
			this.text = this.text.toLowerCase();
		}
		else if (!this.font.hasLowerCase) {
			this.text = this.text.toUpperCase();
		}
		this.layoutText();
	}
	
	public final boolean paint(final Graphics graphics, final int n, final int n2) {
		if (this.padding != null) {
			if (this.filled) {
				super.paint(graphics, n, n2);
			}
			// Padding moves the text inward from the anchored edge; an alignX outside 0 to 2 draws
			// no text here.
			switch (this.layout.getAlignX()) {
				case 0:
					this.font.drawString(graphics, this.text, n + this.padding[0], n2, this.layout);
					break;
				case 1:
					this.font.drawString(graphics, this.text, n - this.padding[2], n2, this.layout);
					break;
				case 2:
					this.font.drawString(graphics, this.text, n, n2, this.layout);
					break;
				default:
					break;
			}
		}
		else {
			this.font.drawString(graphics, this.text, n, n2, this.layout);
		}
		return true;
	}
	
	public final int[] getBounds() {
		return this.bounds;
	}
}
