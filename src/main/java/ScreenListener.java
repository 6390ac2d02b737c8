import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screen widget as the link, trial and records screens use it: setup, title, items, softkeys,
 * size, show, update, painting and keys. MenuScreen implements it.
 */
public interface ScreenListener {
    void drawSprite(int spriteId, int x, int y);

    void setAnchor(int x, int y);

    void show();

    void moveTo(int x, int y);

    void addText(String text, Image icon, int flags);

    void setItem(int idx, int kind, String text, Image[] images, int action);

    void renderAt(Graphics graphics, int x, int y);

    int[] update(int delta);

    void handleKey(int code, int type);
}
