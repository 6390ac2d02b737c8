/*
 * Wraps a MIDP Image and keeps its Graphics when the image is mutable. An optional clip rectangle
 * narrows the reported size, the drawing area and pixel reads, and a clip of zero width or height
 * means no clip. It also stores a color array, which is copied in, and slice data, which is kept
 * as passed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageBuffer {
    private Image image;
    private Graphics graphics;
    private int[] colors;
    private int[][] slices;
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;

    public ImageBuffer(Image img) {
        image = img;

        if (image.isMutable()) {
            graphics = img.getGraphics();
        }
    }

    public ImageBuffer(int imageWidth, int imageHeight) {
        image = Image.createImage(imageWidth, imageHeight);
        graphics = image.getGraphics();
    }

    /**
     * Loads the image by index through Display2.
     */
    public ImageBuffer(int index) {
        this(Display2.getImage(index));
    }

    public void setSlices(int[][] sliceData) {
        slices = sliceData;
    }

    public int[][] getSlices() {
        return slices;
    }

    public int[] getColors() {
        return colors;
    }

    /**
     * Copies the values into the current array, creating one the size of the input when none
     * exists; null drops the array.
     */
    public void setColors(int[] argbColors) {
        if (argbColors != null) {
            int count = argbColors.length;

            if (colors == null) {
                colors = new int[count];
            }

            int i = count;
            while (--i >= 0) {
                colors[i] = argbColors[i];
            }
        } else {
            colors = null;
        }
    }

    public void setClip(int x, int y, int clipW, int clipH) {
        clipX = x;
        clipY = y;
        clipWidth = clipW;
        clipHeight = clipH;

        // Only mutable images have a Graphics. With no clip, its drawing area is reset to the
        // whole image.
        if (isMutable()) {
            if (hasClip()) {
                graphics.setClip(x, y, clipW, clipH);
            } else {
                graphics.setClip(0, 0, image.getWidth(), image.getHeight());
            }
        }
    }

    public void resetClip() {
        setClip(0, 0, 0, 0);
    }

    public boolean hasClip() {
        return (clipWidth != 0) && (clipHeight != 0);
    }

    public int getClipX() {
        return clipX;
    }

    public int getClipY() {
        return clipY;
    }

    public int getClipWidth() {
        return clipWidth;
    }

    public int getClipHeight() {
        return clipHeight;
    }

    public Image getImage() {
        return image;
    }

    public Graphics getGraphics() {
        return graphics;
    }

    /**
     * Reports the clip size when clipped, so an oversized pooled buffer appears exactly as large
     * as requested.
     */
    public int getHeight() {
        return clipHeight != 0 ? clipHeight : image.getHeight();
    }

    /**
     * Coordinates are relative to the clip origin, so clipX 10 with startX 5 reads column 15.
     */
    public void getRGB(int[] data, int offset, int scanlength, int startX, int startY, int w, int h) {
        if (hasClip()) {
            startX += clipX;
            startY += clipY;
        }

        image.getRGB(data, offset, scanlength, startX, startY, w, h);
    }

    public int getWidth() {
        return clipWidth != 0 ? clipWidth : image.getWidth();
    }

    public boolean isMutable() {
        return image.isMutable();
    }
}
