import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//-----------------------------------------------------------------------------
// DigitFont class
//-----------------------------------------------------------------------------
public final class DigitFont {
	// Width of each character in font
	private int[] glyphWidths;
	
	// Offset of each character within the font sheet
	private int[] glyphOffsets;
	
	// Image instance            
	private Image sheet;
	
	// Height of digit
	public int glyphHeight;
	
	// Spacing of font
	private int spacing = 1;

	// Constructor
	public DigitFont(String fontName) {
		loadGlyphs("/" + fontName + ".png", "/" + fontName + ".dat");
	}

	private void loadGlyphs(String sheetFilename, String dataFilename) {
		// Load font sheet
		try {
			sheet = Image.createImage(sheetFilename);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Store Glyph height
		glyphHeight = sheet.getHeight();

		// Load Glyph widths
		Vector temp = split(",", readResource(dataFilename));
		glyphWidths = new int[temp.size()];
		glyphOffsets = new int[glyphWidths.length];

		Enumeration e = temp.elements();
		int dx = 0;
		for (int index = 0; e.hasMoreElements();) {
			glyphWidths[index] = Integer.parseInt((String) e.nextElement());
			glyphOffsets[index] = dx;
			dx += glyphWidths[index++] + 1;
		}

		System.gc();
	}

	// Draws text on screen in this font at a point - top left aligned
	public final void drawText(Graphics g, String text, int x, int y) {
	int c, dx = 0;
	int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
	
		// Convert String to Character array
		char[] glyphData = text.toCharArray();
		for (int i = 0; i < glyphData.length; i++) {
			// Computer value 'c' to represent the chracter value
			boolean valid = true;
			c = glyphData[i];
			if (c >= '0' && c <= '9')
				c = c - '0';
			else if (glyphData[i] == ':')
				c = 10;
			else if (glyphData[i] == '.')
				c = 11;
			else if (glyphData[i] == '"')
				c = 12;
			else if (glyphData[i] == '\'')
				c = 13;
			else
				valid = false;
			
			// Draw valid character
			if (valid) {
				g.setClip(x + dx, y, glyphWidths[c], glyphHeight);
				g.drawImage(sheet, x - glyphOffsets[c] + dx, y, Graphics.TOP | Graphics.LEFT);
				dx += glyphWidths[c] + spacing;
			}
		}

		// When drawn, restore original clip
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	// Measures the width of the text in this font
	public final int measureText(String text) {
		int width = 0, c;
		
        // Convert String to Character array
        char[] glyphData = text.toCharArray();
        for (int i = 0; i < glyphData.length; i++) {
            // Computer value 'c' to represent the chracter value
            boolean valid = true;
            c = glyphData[i];
            if (c >= '0' && c <= '9')
                c = c - '0';
            else
            if (glyphData[i] == ':')
                c = 10;
            else
            if (glyphData[i] == '.')
                c = 11;
            else
            if (glyphData[i] == '"')
                c = 12;
            else
            if (glyphData[i] == '\'')
                c = 13;
            else
                valid = false;
            
            // Add the width of a valid character
            if (valid) {
                width += glyphWidths[c] + spacing;
            }
        }
		
	    return width;
	}
	
	private String readResource(String filename) {
		StringBuffer data = new StringBuffer();
		try {
			InputStream is = null;
			if ((is = getClass().getResourceAsStream(filename)) != null) {
				for (int c; (c = is.read()) != -1;) {
					data.append((char) c);
				}
				is.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return data.toString();
	}

	private static Vector split(String token, String input) {
		Vector list = new Vector();
		int length = input.trim().length();
		for (int i = 0; i < length; i++) {
			int t = input.indexOf(token);
			if (t >= 0) {
				list.addElement(input.substring(0, t));
				input = input.substring(t + token.length(), input.length());
			}

			else
			{
				list.addElement(input);
				break;
			}
		}

		return list;
	}	
}
