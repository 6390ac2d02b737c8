import javax.microedition.lcdui.Graphics;

/**
 * Contract for objects drawn on an lcdui Graphics and started or stopped.
 */
public interface Drawable
{
	public abstract void draw(Graphics g);

	public abstract void setPosition(int x, int y);

	public abstract int getStatus(int id);

	public abstract int lookupIndex(int i, int[] a, String s);

	public abstract boolean isVisible(int id);

	public abstract int[] getScores(int table, int column);

	public abstract void start();

	public abstract void stop();
}
