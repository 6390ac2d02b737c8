import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The sprite drawing state over one Graphics: an absolute origin (the Graphics translation),
 * colour modulation, position and scale. Display2 owns the one instance and hands it the frame's
 * Graphics. Clip values are absolute, like the origin.
 */
public class GraphicsContext {
    private Graphics graphics;
    /** 0xFF808080 and scale 1024 (= 1.0) leave sprites as they are. */
    private int argbModulate = 0xFF808080;
    private int positionX;
    private int scaleX = 1024;
    private int scaleY = 1024;
    private int renderFlags;
    private Vector states = new Vector();

    public GraphicsContext() {
    }

    public void setGraphics(Graphics g) {
        graphics = g;
    }

    public Graphics getGraphics() {
        return graphics;
    }

    public int getOriginX() {
        return graphics.getTranslateX();
    }

    public int getOriginY() {
        return graphics.getTranslateY();
    }

    /**
     * Sets the translation absolutely rather than adding to it.
     */
    public void setOrigin(int x, int y) {
        graphics.translate(x - graphics.getTranslateX(), y - graphics.getTranslateY());
    }

    public int getClipX() {
        return graphics.getClipX() + graphics.getTranslateX();
    }

    public int getClipY() {
        return graphics.getClipY() + graphics.getTranslateY();
    }

    public int getClipWidth() {
        return graphics.getClipWidth();
    }

    public int getClipHeight() {
        return graphics.getClipHeight();
    }

    public void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }

    public void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    /**
     * Draws the buffer, or its clip area when it has one. The flip mode 0..3 is a Sprite
     * transform: none, vertical flip, horizontal flip, both.
     */
    public void drawImage(ImageBuffer image, int x, int y, int mode, int anchor) {
        if (image.hasClip()) {
            graphics.drawRegion(image.getImage(), image.getClipX(), image.getClipY(), image.getClipWidth(), image.getClipHeight(), mode, x, y, anchor);
        } else if (mode == 0) {
            graphics.drawImage(image.getImage(), x, y, anchor);
        } else {
            graphics.drawRegion(image.getImage(), 0, 0, image.getWidth(), image.getHeight(), mode, x, y, anchor);
        }
    }

    public int getArgbModulate() {
        return argbModulate;
    }

    public void setArgbModulate(int argb) {
        argbModulate = argb;
    }

    public int getPositionX() {
        return positionX;
    }

    public void setPositionX(int x) {
        positionX = x;
    }

    public int getScaleX() {
        return scaleX;
    }

    public int getScaleY() {
        return scaleY;
    }

    public void setScale(int x, int y) {
        scaleX = x;
        scaleY = y;
    }

    /**
     * Nothing mirrors or rotates the whole context, so these stay 0.
     */
    public int getHorizontalMode() {
        return 0;
    }

    public int getVerticalMode() {
        return 0;
    }

    public int getRotation() {
        return 0;
    }

    public int getRenderFlags() {
        return renderFlags;
    }

    public void setRenderFlags(int flags) {
        renderFlags = flags;
    }

    /**
     * Saves the Graphics with its origin, and the transform; popState restores them.
     */
    public void pushState() {
        states.addElement(new Object[]{graphics, new int[]{getOriginX(), getOriginY(), argbModulate, positionX, scaleX, scaleY, renderFlags}});
    }

    public void popState() {
        Object[] state = (Object[]) states.lastElement();
        states.removeElementAt(states.size() - 1);
        int[] values = (int[]) state[1];
        graphics = (Graphics) state[0];
        setOrigin(values[0], values[1]);
        argbModulate = values[2];
        positionX = values[3];
        scaleX = values[4];
        scaleY = values[5];
        renderFlags = values[6];
    }

    public void resetTransform() {
        argbModulate = 0xFF808080;
        positionX = 0;
        scaleX = 1024;
        scaleY = 1024;
        renderFlags = 0;
    }

    /**
     * Draws into the buffer from now on, clipped to w x h at its top-left corner.
     */
    public void setTarget(ImageBuffer buffer, int w, int h) {
        graphics = buffer.getGraphics();
        setOrigin(0, 0);
        graphics.setClip(0, 0, w, h);
    }

    /**
     * A mutable image has no transparency, so clearing fills it with black.
     */
    public void clear(ImageBuffer buffer) {
        Graphics g = buffer.getGraphics();
        g.setColor(0);
        g.fillRect(-g.getTranslateX(), -g.getTranslateY(), buffer.getWidth(), buffer.getHeight());
    }

    /**
     * Buffers are not tracked, so a cached frame buffer is always drawn again.
     */
    public boolean isBufferCurrent(ImageBuffer buffer) {
        return false;
    }
}
