/*
 * Draws text from one font image holding four stacked glyph rows (upper case, lower case, digits,
 * symbols), with the glyphs in each row packed left to right and a one-pixel gap between them. The
 * constructor loads the image and a companion data file whose first four lines give each row's
 * glyph widths, separated by commas. loadFont turns those widths into per-row width and x-offset
 * tables. For each character, drawText clips the Graphics to one glyph cell, draws the whole image
 * shifted so only that glyph shows, and restores the caller's clip at the end.
 */
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	/**
	 * Per-row tables are parallel: widths[i] is the pixel width of glyph i and offsets[i] is its
	 * left x within the image.
	 */
	private int[] upperWidths;
	private int[] upperOffsets;
	private int[] lowerWidths;
	private int[] lowerOffsets;
	private int[] digitWidths;
	private int[] digitOffsets;
	private int[] symbolWidths;
	private int[] symbolOffsets;
	private Image fontImage;
	public int glyphHeight;
	private int letterSpacing = 1;

	public BitmapFont(String name) {
		this.loadFont("/" + name + ".png", "/" + name + ".dat");
	}

	private void loadFont(String imagePath, String dataPath) {
		try {
			this.fontImage = Image.createImage(imagePath);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// the image holds four rows of glyphs: upper case, lower case, digits, symbols
		this.glyphHeight = this.fontImage.getHeight() - 3 >> 2;
		// The data file needs at least four lines in row order, each a comma-separated list of
		// integers.
		Vector lines = split("\n", this.readResource(dataPath));
		Vector upper = split(",", (String)lines.elementAt(0));
		Vector lower = split(",", (String)lines.elementAt(1));
		Vector digits = split(",", (String)lines.elementAt(2));
		Vector symbols = split(",", (String)lines.elementAt(3));
		this.upperWidths = new int[upper.size()];
		this.upperOffsets = new int[this.upperWidths.length];
		this.lowerWidths = new int[lower.size()];
		this.lowerOffsets = new int[this.lowerWidths.length];
		this.digitWidths = new int[digits.size()];
		this.digitOffsets = new int[this.digitWidths.length];
		this.symbolWidths = new int[symbols.size()];
		this.symbolOffsets = new int[this.symbolWidths.length];
		Enumeration upperEnum = upper.elements();
		int upperIndex = 0;

		// Each offset is the sum of the earlier widths plus one gap per glyph: widths 5, 4, 6 give
		// offsets 0, 6, 11.
		for(int upperOffset = 0; upperEnum.hasMoreElements(); ++upperIndex) {
			this.upperWidths[upperIndex] = Integer.parseInt((String)upperEnum.nextElement());
			this.upperOffsets[upperIndex] = upperOffset;
			upperOffset += this.upperWidths[upperIndex] + 1;
		}

		Enumeration lowerEnum = lower.elements();
		int lowerIndex = 0;

		for(int lowerOffset = 0; lowerEnum.hasMoreElements(); ++lowerIndex) {
			this.lowerWidths[lowerIndex] = Integer.parseInt((String)lowerEnum.nextElement());
			this.lowerOffsets[lowerIndex] = lowerOffset;
			lowerOffset += this.lowerWidths[lowerIndex] + 1;
		}

		Enumeration digitEnum = digits.elements();
		int digitIndex = 0;

		for(int digitOffset = 0; digitEnum.hasMoreElements(); ++digitIndex) {
			this.digitWidths[digitIndex] = Integer.parseInt((String)digitEnum.nextElement());
			this.digitOffsets[digitIndex] = digitOffset;
			digitOffset += this.digitWidths[digitIndex] + 1;
		}

		Enumeration symbolEnum = symbols.elements();
		int symbolIndex = 0;

		for(int symbolOffset = 0; symbolEnum.hasMoreElements(); ++symbolIndex) {
			this.symbolWidths[symbolIndex] = Integer.parseInt((String)symbolEnum.nextElement());
			this.symbolOffsets[symbolIndex] = symbolOffset;
			symbolOffset += this.symbolWidths[symbolIndex] + 1;
		}

		System.gc();
	}

	public final void drawText(Graphics graphics, String text, int x, int y) {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		int advance = 0;
		char[] chars = text.toCharArray();

		for(int i = 0; i < chars.length; ++i) {
			int ch;
			// Subtracting the range start gives the table index, so 'A' to '[' map to 0 to 26.
			// Characters outside the four ranges, other than space, are skipped without moving the
			// pen.
			if ((ch = chars[i]) >= 'A' && ch <= '[') {
				ch -= 'A';
				graphics.setClip(x + advance, y, this.upperWidths[ch], this.glyphHeight);
				// Shifting the image left by the glyph's offset puts that glyph at x + advance,
				// and the clip hides its neighbours.
				graphics.drawImage(this.fontImage, x - this.upperOffsets[ch] + advance, y, Graphics.TOP | Graphics.LEFT);
				advance += this.upperWidths[ch] + this.letterSpacing;
			} else if (ch >= 'a' && ch <= '{') {
				ch -= 'a';
				graphics.setClip(x + advance, y, this.lowerWidths[ch], this.glyphHeight);
				// Row n lies n * (glyphHeight + 1) pixels down, so the image moves up one row
				// here, two rows for digits and three for symbols.
				graphics.drawImage(this.fontImage, x - this.lowerOffsets[ch] + advance, y - this.glyphHeight - 1, Graphics.TOP | Graphics.LEFT);
				advance += this.lowerWidths[ch] + this.letterSpacing;
			} else if (ch >= '0' && ch <= '@') {
				ch -= '0';
				graphics.setClip(x + advance, y, this.digitWidths[ch], this.glyphHeight);
				graphics.drawImage(this.fontImage, x - this.digitOffsets[ch] + advance, y - (this.glyphHeight << 1) - 2, Graphics.TOP | Graphics.LEFT);
				advance += this.digitWidths[ch] + this.letterSpacing;
			} else if (ch >= '!' && ch <= '/') {
				ch -= '!';
				graphics.setClip(x + advance, y, this.symbolWidths[ch], this.glyphHeight);
				graphics.drawImage(this.fontImage, x - this.symbolOffsets[ch] + advance, y - (this.glyphHeight << 1) - this.glyphHeight - 3, Graphics.TOP | Graphics.LEFT);
				advance += this.symbolWidths[ch] + this.letterSpacing;
			} else if (ch == ' ') {
				advance += 4;
			}
		}

		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Each byte becomes one char of the same value. A missing resource gives an empty string, and
	 * a read error returns what was read before it.
	 */
	private String readResource(String path) {
		StringBuffer buffer = new StringBuffer();

		try {
			InputStream stream;
			if ((stream = this.getClass().getResourceAsStream(path)) != null) {

			int read;
				while((read = stream.read()) != -1) {
					buffer.append((char)read);
				}

				stream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return buffer.toString();
	}

	/**
	 * Repeatedly takes the text before the first separator, then drops it along with the
	 * separator; the remainder becomes the last part, so "3,4,5" gives 3, 4 and 5. The trimmed
	 * input length bounds the number of loop passes.
	 */
	private static Vector split(String separator, String text) {
		Vector parts = new Vector();
		int start = 0;
		int limit = text.trim().length();

		for(int i = 0; i < limit; ++i) {
			int index;
			if ((index = text.indexOf(separator)) < 0) {
				parts.addElement(text);
				break;
			}

			String part = text.substring(start, index);
			parts.addElement(part);
			text = text.substring(index + separator.length(), text.length());
		}

		return parts;
	}
}
