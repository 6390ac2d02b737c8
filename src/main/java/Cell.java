/**
 * A named rectangle of a sprite frame, read from a cell record (id, x, y, w, h).
 */
public class Cell {
    private int x;
    private int y;
    private int width;
    private int height;
    private int id;

    public Cell(int x, int y, int width, int height, int id) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
