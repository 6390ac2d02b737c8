import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A text look: a Font drawn in one colour, with an optional one-pixel outline in another. The
 * glyph image and font data are kept but not read; the text is drawn with the Font.
 */
public class TextStyle {
    /** Scroll offset of the link screen's text; clearOverlay resets it. */
    private static int scrollOffset;
    private Image glyphs;
    private byte[] fontData;
    private Font font;
    private int colour;
    private int outline;

    /**
     * colour and outline are 0xRRGGBB; an outline of -1 draws none.
     */
    public TextStyle(Image glyphs, byte[] fontData, Font font, int colour, int outline) throws IOException {
        this.glyphs = glyphs;
        this.fontData = fontData;
        this.font = font;
        this.colour = colour;
        this.outline = outline;
    }

    public static void clearOverlay() {
        scrollOffset = 0;
    }

    public int getHeight() {
        return font.getHeight();
    }

    public int stringWidth(String text) {
        return font.stringWidth(text);
    }

    /**
     * Draws one line as Graphics.drawString does, the outline first.
     */
    public void drawText(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(font);
        if (outline != -1) {
            g.setColor(outline);
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    if (dx != 0 || dy != 0) {
                        g.drawString(text, x + dx, y + dy, anchor);
                    }
                }
            }
        }
        g.setColor(colour);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Splits text into lines at the two characters '\' 'n' and, between words, where a line
     * would grow wider than width; a word wider than width is split between characters.
     */
    public String[] wrapText(String text, int width) {
        Vector lines = new Vector();
        int start = 0;
        while (true) {
            int end = text.indexOf("\\n", start);
            String part = text.substring(start, end < 0 ? text.length() : end);
            wrapLine(part, width, lines);
            if (end < 0) {
                break;
            }
            start = end + 2;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private void wrapLine(String text, int width, Vector lines) {
        while (font.stringWidth(text) > width) {
            // the longest head that fits, cut after its last space if it has one
            int fit = 1;
            while (fit < text.length() && font.substringWidth(text, 0, fit + 1) <= width) {
                fit++;
            }
            int cut = text.lastIndexOf(' ', fit);
            if (cut > 0) {
                lines.addElement(text.substring(0, cut));
                text = text.substring(cut + 1);
            } else {
                lines.addElement(text.substring(0, fit));
                text = text.substring(fit);
            }
        }
        lines.addElement(text);
    }
}
