// Stand-in for JSR-184 (javax.microedition.m3g), written for this game: not the real library.
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

/**
 * Keeps only the image's mean colour (ARGB, colour weighted by alpha), which the stand-in
 * renderer fills with. Format 99 is RGB (opaque), 100 RGBA.
 */
public class Image2D {

    int format;
    int meanColor = 0xFFFFFFFF;

    public Image2D(int format, Object image) {
        this.format = format;
        Image img = (Image) image;
        if (img == null) {
            return;
        }
        int w = img.getWidth();
        int h = img.getHeight();
        int[] row = new int[w];
        long a = 0;
        long r = 0;
        long g = 0;
        long b = 0;
        for (int y = 0; y < h; y++) {
            img.getRGB(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                int p = row[x];
                int pa = format == 99 ? 255 : (p >>> 24);
                a += pa;
                r += ((p >> 16) & 0xFF) * pa;
                g += ((p >> 8) & 0xFF) * pa;
                b += (p & 0xFF) * pa;
            }
        }
        if (a > 0) {
            meanColor = (int) (a / ((long) w * h)) << 24 | (int) (r / a) << 16 | (int) (g / a) << 8 | (int) (b / a);
        } else {
            meanColor = 0;
        }
    }
}
