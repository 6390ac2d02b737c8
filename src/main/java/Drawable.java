import javax.microedition.lcdui.Graphics;

/**
 * The records module: the high-score tables and the pages that show them.
 */
public interface Drawable
{
	public abstract void draw(Graphics g);

	public abstract void handleKey(int key, int type);

	public abstract int update(int delta);

	public abstract int addResult(int table, int[] values, String name);

	public abstract boolean pickFirstPage(int id);

	public abstract int[] getScores(int table, int column);

	public abstract void buildPages();

	public abstract void clearScores();
}
