import javax.microedition.lcdui.Graphics;

/**
 * The trial module as the game screen drives it: requests, its screens, their keys and drawing.
 */
public interface Component
{
	public abstract int getVariant();

	public abstract int handleInput(int delta);

	public abstract void paintComponent(Graphics g);

	public abstract void onKeyEvent(int key, int type);

	public abstract boolean hasItem(int request);

	public abstract void reset();

	public abstract String getTitle();
}
