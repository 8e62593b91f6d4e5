import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	/**
	 * Together these give the height of a glyph cell in the image.
	 */
	public int cellWidth, cellHeight;
	
	/**
	 * Added to the y position of every accent glyph.
	 * A cedilla is raised by the same amount, so it is drawn at the top of the cell.
	 */
	public int baseline;
	
	/**
	 * cellWidths[charIndex] = sum of widths up to, and including, the glyph.
	 */
	public int[] cellWidths;
	/**
	 * charMap[charIndex] = character code of the glyph at the given index.
	 * Accented characters are looked up by their base letter.
	 */
	public byte[] charMap;
	
	/**
	 * If true, accented characters are drawn as a base glyph plus an accent glyph.
	 */
	public boolean hasAccents;
	/**
	 * If true, the accented forms of "i" are drawn with the glyph coded 7
	 * and their accents are not raised; otherwise they use a plain "i".
	 */
	public boolean hasDotlessI;
	
	/**
	 * Whether the font has upper-case glyphs; if not, texts are drawn in lower case.
	 */
	public boolean hasUpperCase = true;
	
	/**
	 * Whether the font has lower-case glyphs; if not, texts are drawn in upper case.
	 */
	public boolean hasLowerCase = true;
	
	/**
	 * Value read from the font file; -1 if the file does not have it.
	 */
	public int letterSpacing = -1;
	
	public Image image;
	private int imageWidth;
	
	/**
	 * Each line of wrapped text is stored here.
	 */
	public Vector lines;
	/**
	 * Width in pixels of each row of glyphs in the image
	 */
	public int[] lineWidths;
	/**
	 * Number of glyphs in each row of the image
	 */
	public int[] lineCounts;
	/**
	 * Used internally: a temporary storage for letter positions in the image.
	 */
	private int[] tmpPos = new int[2];
	
	/**
	 * glyphTable[charIndex] = image offsets for the given character.
	 * Array is [x, y, width].
	 */
	public int[][] glyphTable; 
	
	private String lastText;
	private int maxLineWidth;

	private int cellSpan;
	private PackedFlags lastStyle;
	
	private byte[][] glyphRects;
	
	/**
	 * Loads a bitmap font from the named resource.
	 *
	 * @param filename the name of the bitmap font resource
	 */
	public BitmapFont(String filename) {
		try {
			InputStream in1 = Sprite.loadResource(filename);
			DataInputStream in = new DataInputStream(in1);
			
			int arraySize = in.readInt();
			int[] cellWidths = new int[arraySize];
			for(int i = 0; i < arraySize; i++)
				cellWidths[i] = in.readByte();
			
			byte cellWidth = in.readByte();
			byte cellHeight = in.readByte();
			lastText = "";
			
			// read in the character map.
			arraySize = in.readInt();
			byte[] charMap = new byte[arraySize];
			for(int i = 0; i < arraySize; i++)
				charMap[i] = in.readByte();
			
			Image im;
			arraySize = in.readInt();
			byte[] contents = new byte[arraySize];
			readFully(in1, contents, arraySize);
			
			im = Image.createImage(contents, 0, arraySize);
			
			// set attributes that might not be here
			hasAccents = false;
			hasUpperCase = true;
			hasLowerCase = true;
			hasDotlessI = false;
			
			try {
				hasAccents = in.readBoolean();
				baseline = in.readInt();
				hasUpperCase = in.readBoolean();
				hasLowerCase = in.readBoolean();
				hasDotlessI = in.readBoolean();
				letterSpacing = in.readInt();
			} catch (Exception ex) {
			}
			
			in1.close();
			
			image = im;
			imageWidth = im.getWidth();
			this.cellWidth = cellWidth;
			this.cellHeight = cellHeight;
			cellSpan = cellWidth+cellHeight;
			this.cellWidths = cellWidths;
			this.charMap = charMap;
			computeLineBreaks();
			
			// cumulate the cell widths up to and including the glyph
			for(int i = 1; i < cellWidths.length; i++)
				cellWidths[i] += cellWidths[i-1];
			
			// build up the glyph table
			computeGlyphPositions();
		} catch (IOException ex) {
			throw BitmapFont.<RuntimeException>rethrow(ex);
		}
	}
	
	private static void readFully(InputStream in1, byte[] contents, int arraySize) {
		try {
			int totalReadFromArray = 0;
			int readFromArray = 0;
			while (totalReadFromArray != arraySize && readFromArray != -1) {
				readFromArray = in1.read(contents, totalReadFromArray, arraySize - totalReadFromArray);
				totalReadFromArray += readFromArray;
			}
		} catch (IOException ex) {
			throw BitmapFont.<RuntimeException>rethrow(ex);
		}
	}
	
	/**
	 * Throws the given exception without declaring it.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
	/**
	 * Generates a new bitmap font from an image and already computed tables.
	 *
	 * @param image an Image object to use as the bitmap font, with characters in order left to right and top to bottom
	 * @param cellW first part of the cell height
	 * @param cellH second part of the cell height
	 */
	public BitmapFont(Image image, int cellW, int cellH, int[] charWidths, byte[] charMap,
			boolean hasAccents, int baseline,  int[] lineWidths, int[] lineCounts, int[][] glyphTable,
			boolean hasUpperCase, boolean hasLowerCase, boolean hasDotlessI) {
		this.image = image;
		imageWidth = image.getWidth();
		cellWidth = cellW;
		cellHeight = cellH;
		cellSpan= cellW+cellH;
		cellWidths = charWidths;
		this.charMap = charMap;
		this.lineWidths = lineWidths;
		this.lineCounts = lineCounts;
		lastText = "";
		this.hasDotlessI = hasDotlessI;
		this.hasAccents = hasAccents; 
		this.baseline = baseline;
		this.glyphTable = glyphTable;
		this.hasUpperCase = hasUpperCase;
		this.hasLowerCase = hasLowerCase;
	}
	
	/**
	 * Works out how the glyph cells wrap across the rows of the image.
	 * The width of each row is stored in lineWidths and the number of glyphs in each row in lineCounts.
	 */
	private void computeLineBreaks() {
		Vector wi = new Vector();
		Vector ln = new Vector();
		int curHoriz = 0;
		int lineCount = 0;
		int i = 0;
		while(true) {
			if(i < cellWidths.length && curHoriz + cellWidths[i] <= imageWidth) {
				curHoriz += cellWidths[i];
				lineCount++;
				i++;
				continue;
			}
			wi.addElement(new Integer(curHoriz));
			ln.addElement(new Integer(lineCount));
			lineCount = curHoriz = 0;
			if(i >= cellWidths.length) break;
		}
		lineWidths = new int[wi.size()];
		for(i = 0; i < lineWidths.length; i++)
			lineWidths[i] = ((Integer)wi.elementAt(i)).intValue();
		lineCounts = new int[ln.size()];
		for(i = 0; i < lineCounts.length; i++)
			lineCounts[i] = ((Integer)ln.elementAt(i)).intValue();
	}

	/**
	 * Build up the glyph table from the cellWidths and lineWidths arrays:
	 * the x, y position and width of each glyph in the image.
	 */
	private void computeGlyphPositions() {
		glyphTable = new int[charMap.length][3];
		for(byte i = 0; i < glyphTable.length; i++) {
			// set up the tile width
			if(i > 0)
				glyphTable[i][2] = cellWidths[i] - cellWidths[i-1];
			else
				glyphTable[i][2] = cellWidths[0];
			
			byte index = i;
			{
				tmpPos[0] = 0;
				tmpPos[1] = 0;
				int horizPos = cellWidths[index];
				int lineNumber = 0;
				while(horizPos > imageWidth) {
					horizPos -= imageWidth;
					horizPos += (imageWidth - lineWidths[lineNumber]); // skip the unused end of the row
					lineNumber++;
				}
				tmpPos[0] = horizPos - glyphTable[index][2];
				tmpPos[1] = lineNumber*(cellWidth + cellHeight);
			}
			glyphTable[i][0] = tmpPos[0];
			glyphTable[i][1] = tmpPos[1];
		}
	}
	
	private void drawGlyph(Graphics g, byte glyphLoc, int x, int y) {
		if(ImageSprite.regionMode) {
			g.drawRegion(image,
					glyphTable[glyphLoc][0], glyphTable[glyphLoc][1],
					glyphTable[glyphLoc][2], cellSpan,
					0, x, y, Graphics.TOP|Graphics.LEFT);
		} else {
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();
			
			g.clipRect(x, y, glyphTable[glyphLoc][2], cellWidth + cellHeight);
			g.drawImage(image,
					x - glyphTable[glyphLoc][0], y - glyphTable[glyphLoc][1], Graphics.TOP | Graphics.LEFT);
		
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}
	
	/**
	 * Draw the string at the specified position with the specified text effects.
	 * @param g Graphics to draw the string on
	 * @param text text to draw
	 * @param x Integer X position that the text should align with
	 * @param y Integer Y position that the text should align with
	 * @param style wrap width, alignment and spacing of the text
	 */
	public final void drawString(Graphics g, String text, int x, int y, PackedFlags style) {
		int wLimit = style.wrapWidth;
		int alignX = style.getAlignX();
		int alignY = style.getAlignY();
		int baseLine = style.getBaseline();
		int spacing = style.lineSpacing;
		
		switch(baseLine) {
			case 0: y -= cellWidth; break;
			case 16: y -= cellWidth + cellHeight; break;
			case 48: y -= (cellWidth + cellHeight)/2; break;
			default: break;
		}
		if(wLimit < Integer.MAX_VALUE) {
			wrapText(text, style);
			int lineHeight = cellWidth + cellHeight;
			lineHeight += (spacing + lineHeight) * (lines.size()-1);
			
			switch(alignY) {
				case 4: y -= lineHeight; break;
				case 8: y -= lineHeight/2; break;
				default: break;
			}
			
			int offset = 0;
			for(Enumeration elem = lines.elements(); elem.hasMoreElements(); ) {
				String line = elem.nextElement().toString();
				int xPos = x;
				switch(alignX) {
					case 1: xPos = x - textWidth(line, style); break;
					case 2: xPos = x - textWidth(line, style)/2; break;
					default: break;
				}
				drawChars(g, line, xPos, y, style, offset);
				offset += line.length();
				y += spacing + cellWidth + cellHeight;
			}
		} else {
			int xPos = x;
			if(lastStyle != style || lastText != text) buildGlyphTable(text);
			// check X position
			switch(alignX) {
				case 1: xPos = x - textWidth(text, style); break;
				case 2: xPos = x - textWidth(text, style)/2; break;
				default: break;
			}
			
			// check Y reference
			switch(alignY) {
				case 4: y -= cellWidth + cellHeight; break;
				case 8: y -= (cellWidth + cellHeight)/2; break;
				default: break;
			}
			
			drawChars(g, text, xPos, y, style, 0);
		}
		lastStyle = style;
		lastText = text;
	}
	
	/**
	 * Return the width of the widest line such as would be drawn by drawString.
	 * @param cs string of characters
	 * @param style wrap width and spacing of the text
	 * @return width in pixels
	 */
	public final int stringWidth(String cs, PackedFlags style) {
		wrapText(cs, style);
		return maxLineWidth;
	}
	
	private final void layoutText(Vector vector) {
		StringBuffer buf = new StringBuffer();
		for(Enumeration elem = vector.elements(); elem.hasMoreElements(); )
			buf.append((String) elem.nextElement());
		buildGlyphTable(buf.toString());
	}
	
	/**
	 * Build a character-by-character table of information for the string.
	 * First column is the glyph index,
	 * second column is the accent glyph (or -1 if the character has none),
	 * and third column is the vertical offset of the accent.
	 */
	private final void buildGlyphTable(String lst) {
		int stringSize = lst.length();
		
		if(glyphRects == null || stringSize > glyphRects.length)
			glyphRects = new byte[stringSize][3];
		
		for(int i = 0; i < stringSize; i++) {
			glyphRects[i][0] = glyphIndex(lst.charAt(i));
			if(hasAccents) {
				if(accentIndex(lst.charAt(i)) >= 0)
					glyphRects[i][1] = glyphIndex((char)accentIndex(lst.charAt(i)));
				else
					glyphRects[i][1] = -1;
				char xPos;
				if(((xPos = normalizeChar(lst.charAt(i))) >= 'A' && xPos <= 'Z')
						|| (xPos == 'i' && !hasDotlessI)
						|| (xPos >= 'a' && xPos <= 'z' && accentIndex(lst.charAt(i)) == 5)) {
					switch(accentIndex(lst.charAt(i))) {
						case 0: // acute
						case 1: // grave
						case 2: // circumflex
						case 3: // diaeresis
						case 4: // tilde
							glyphRects[i][2] = (byte) -cellHeight;
							break;
						case 5: // cedilla
							glyphRects[i][2] = (byte) (0 - baseline);
							break;
						default:
							glyphRects[i][2] = 0;
							break;
					}
				} else {
					glyphRects[i][2] = 0;
				}
			} else {
				glyphRects[i][1] = -1;
			}
		}
	}
	
	/**
	 * Splits the text into lines no wider than the style's limit
	 * and measures the widest line.
	 * @param txt text to wrap
	 * @param style wrap width and spacing of the text
	 */
	public final void wrapText(String txt, PackedFlags style) {
		if(style.wrapWidth == Integer.MAX_VALUE) {
			maxLineWidth = 0;
			updateMaxWidth(txt, style);
			lastStyle = null; // neither lines nor glyph table were made for this text
			return;
		}
		if(lastText.equals(txt) && lastStyle == style) return;
		int maxLineWidthInPixels = style.wrapWidth;
		maxLineWidth = 0;
		
		String str = txt;
		// split the string into words
		Vector words = new Vector();
		int i;
		for(i = 0; i < str.length(); i++) {
			StringBuffer curWord = new StringBuffer();
			while(i < str.length() && str.charAt(i) != ' ')
				curWord.append(str.charAt(i++));
			
			// a line feed that begins a word is a word of its own
			while(curWord.length() > 1 && curWord.charAt(0) == '\n') {
				words.addElement("\n");
				curWord.deleteCharAt(0);
			}
			words.addElement(curWord.toString());
		}
		
		Vector lineList = words;
		
		Vector newLines = new Vector();
		// try to fit as many words on a line as possible
		StringBuffer curLine = new StringBuffer();
		if (lineList.size() > 0) {
			Enumeration lineArray = lineList.elements();
			String word = lineArray.nextElement().toString();
			while(true) {
				// don't break words: a word that is too long gets a line of its own
				if(textWidth(curLine.toString() + " " + word, style) < maxLineWidthInPixels
						|| curLine.length() == 0) {
					if(curLine.length() > 0) curLine.append(' ');
					curLine.append(word);
					if(lineArray.hasMoreElements()) {
						// an explicit line break ends the current line
						for(word = lineArray.nextElement().toString();
								word.equals("\\n") || (word.length() > 0 && word.charAt(0) == '\n');
								word = lineArray.nextElement().toString()) {
							newLines.addElement(curLine.toString());
							updateMaxWidth(curLine.toString(), style);
							curLine = new StringBuffer();
							if(!lineArray.hasMoreElements()) {
								word = null;
								break;
							}
						}
						if(word != null) continue;
					} else {
						word = null;
					}
				}
				// the word that did not fit carries over to the next line
				newLines.addElement(curLine.toString());
				updateMaxWidth(curLine.toString(), style);
				if(word == null) break;
				curLine = new StringBuffer();
			}
		}
		lines = newLines;
		lastStyle = style;
		lastText = txt;
		layoutText(newLines);
	}

	private void updateMaxWidth(String str, PackedFlags style) {
		int w;
		if((w = textWidth(str, style)) > maxLineWidth) {
			maxLineWidth = w;
		}	
	}
	
	/**
	 * Draw the characters in the specified string at the specified point.
	 * @param g the Graphics object to draw with
	 * @param str the String to be drawn
	 * @param xPos the x location for the text to be drawn
	 * @param yPos the y location of the top of the text
	 * @param style spacing of the text
	 * @param offset index of the string's first character in the glyph table
	 */
	private void drawChars(Graphics g, String str, int xPos, int yPos, PackedFlags style, int offset) {
		int spacing = style.charSpacing;
		for(int i = 0; i < str.length(); i++) {
			byte curGlyph = glyphRects[offset+i][0];
			drawGlyph(g, curGlyph, xPos, yPos);
			
			// draw the accent, if the glyph has one.
			if(glyphRects[offset+i][1] >= 0) {
				byte accent = glyphRects[offset+i][1];
				int yAccent = yPos + glyphRects[offset+i][2] + baseline;
				drawGlyph(g, accent, xPos + (glyphTable[curGlyph][2] -
						glyphTable[accent][2])/2, yAccent);
			}
			xPos += glyphTable[curGlyph][2] + spacing;
		}
	}
	
	/**
	 * Return the width of a single line of text drawn by drawString.
	 * 
	 * @param str a string of characters to be measured
	 */
	private int textWidth(String str, PackedFlags style) {
		int spacing = style.charSpacing;
		int myLineWidth = 0;
		for(int i = 0; i < str.length(); i++) {
			byte curGlyph = glyphIndex(str.charAt(i));
			myLineWidth += glyphTable[curGlyph][2];
			if(i > 0) myLineWidth += spacing;
		}
		return myLineWidth;
	}
	
	/**
	 * Return the index of the glyph representing the specified character.
	 *
	 * @param c the desired character
	 */
	private byte glyphIndex(char c) {
		int idx = 0;
		while(true) {
			// ¡, ¿ and ß are stored under the codes 9, 8 and 10
			switch(c = normalizeChar(c)) {
				case '\u00A1': c = 9; break;
				case '\u00BF': c = 8; break;
				case '\u00DF': c = 10; break;
				default: break; }
			while(idx < charMap.length) {
				if(charMap[idx] == c) return (byte) idx;
				idx++;
			}
			// A character that was not found.  The bitmap font does not have this character.
			if(c == '+')
				c = '%';
			else
				return 37;
			idx = 0;
		}
	}
	
	/**
	 * Normalizes an accented character to its base letter.
	 * @param ch character (e.g., "á" or "É")
	 * @return normalized character (e.g., "a" or "E")
	 */
	private char normalizeChar(char ch) {
		switch(ch) {
		case 'À':
		case 'Á':
		case 'Â':
		case 'Ã':
		case 'Ä':
			return 'A';
		case 'Ç':
			return 'C';
		case 'È':
		case 'É':
		case 'Ê':
		case 'Ë':
			return 'E';
		case 'Ì':
		case 'Í':
		case 'Î':
		case 'Ï':
			return 'I';
		case 'Ñ':
			return 'N';
		case 'Ò':
		case 'Ó':
		case 'Ô':
		case 'Õ':
		case 'Ö':
		case 'Ø':
			return 'O';
		case 'Ù':
		case 'Ú':
		case 'Û':
		case 'Ü':
			return 'U';
		case 'à':
		case 'á':
		case 'â':
		case 'ã':
		case 'ä':
			return 'a';
		case 'ç':
			return 'c';
		case 'è':
		case 'é':
		case 'ê':
		case 'ë':
			return 'e';
		case 'ì':
		case 'í':
		case 'î':
		case 'ï':
			if(!hasDotlessI)
				return 'i';
			return '\u0007';
		case 'ñ':
			return 'n';
		case 'ò':
		case 'ó':
		case 'ô':
		case 'õ':
		case 'ö':
		case 'ø':
			return 'o';
		case 'ù':
		case 'ú':
		case 'û':
		case 'ü':
			return 'u';
		default:
			return ch;
		}
	}
	
	/**
	 * Returns a byte representing the appropriate accent glyph:
	 * 0 for acute, 1 for grave, 2 for ^, 3 for diaeresis,
	 * 4 for the tilde, 5 for Ç/ç, to be accented underneath,
	 * 6 for Ø/ø.
	 * Returns -1 for all characters that don't have accents.
	 *
	 * @param ch glyph (e.g., 'é')
	 */
	private static byte accentIndex(char ch) {
		switch(ch) {
		case 'À':
		case 'È':
		case 'Ì':
		case 'Ò':
		case 'Ù':
		case 'à':
		case 'è':
		case 'ì':
		case 'ò':
		case 'ù':
			return 1;
		case 'Á':
		case 'É':
		case 'Í':
		case 'Ó':
		case 'Ú':
		case 'á':
		case 'é':
		case 'í':
		case 'ó':
		case 'ú':
			return 0;
		case 'Â':
		case 'Ê':
		case 'Î':
		case 'Ô':
		case 'Û':
		case 'â':
		case 'ê':
		case 'î':
		case 'ô':
		case 'û':
			return 2;
		case 'Ã':
		case 'Ñ':
		case 'Õ':
		case 'ã':
		case 'ñ':
		case 'õ':
			return 4;
		case 'Ä':
		case 'Ë':
		case 'Ï':
		case 'Ö':
		case 'Ü':
		case 'ä':
		case 'ë':
		case 'ï':
		case 'ö':
		case 'ü':
			return 3;
		case 'Ç':
		case 'ç':
			return 5;
		case 'Ø':
		case 'ø':
			return 6;
		default:
			return -1;
		}
	}
}
