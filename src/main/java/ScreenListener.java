import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Callbacks for placing and drawing sprites, text and frame sets, plus a keyed store of int
 * values.
 */
public interface ScreenListener {
    void drawSprite(int spriteId, int x, int y);

    void setAnchor(int x, int y);

    void reset();

    void moveTo(int x, int y);

    void addText(String text, Image icon, int flags);

    void addFrames(int id, int count, String name, Image[] images, int flags);

    void renderAt(Graphics graphics, int x, int y);

    int[] getValues(int key);

    void setValue(int key, int value);
}
