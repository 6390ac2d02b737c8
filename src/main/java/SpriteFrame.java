/*
 * Holds a drawable frame read from a binary stream: a list of id-tagged cells, a list of draw
 * commands, and a lazily made ImageBuffer sized by the owning Animation. load fills the cells and
 * commands. paint then replays the commands through Display2's graphics context, moving its origin
 * to the requested point for the duration. Image and animation commands keep only the handles that
 * Assets returns at load time and look them up again on each paint. Before paint, findCell or
 * hasSprite is called, either load must have run or the frame must be compact, because these read
 * the arrays directly.
 */
import java.io.EOFException;

public class SpriteFrame
{
    private int originX;
    private int originY;
    private Cell[] cells;
    private int[][] commands;
    private ImageBuffer dimensions;
    private Animation source;
    private static final Cell[] EMPTY_CELLS = new Cell[0];
    private static final int[][] EMPTY_COMMANDS = new int[0][];
    /**
     * Shared by every instance. Assets.loadImage writes two results here, and load copies them
     * into the command entry at once, before a later call can overwrite them.
     */
    private static int[] scratch = new int[2];

    /**
     * With compact set, cells and commands start as empty arrays, so the query methods work before
     * load. Otherwise they stay null until load runs.
     */
    public SpriteFrame(boolean compact, Animation source)
    {
        if(compact)
        {
            cells = EMPTY_CELLS;
            commands = EMPTY_COMMANDS;
        }
        this.source = source;
    }

    /**
     * With byteCoords set, positions are single bytes; otherwise they are shorts. An EOFException
     * mid-frame leaves the arrays partly filled.
     */
    public void load(DataReader reader, boolean byteCoords, boolean now)
        throws EOFException
    {
        if(byteCoords)
        {
            originX = reader.readUnsignedByte();
            originY = reader.readUnsignedByte();
        } else
        {
            originX = reader.readShort();
            originY = reader.readShort();
        }
        // Stream order for a frame: origin, a cell count byte, the cells, a command count short,
        // then the commands.
        int cellCount = reader.readUnsignedByte();
        if(cellCount == 0)
            cells = EMPTY_CELLS;
        else
            cells = new Cell[cellCount];
        for(int index = 0; index < cellCount; index++)
        {
            // Each cell is a flags byte followed by x, y, width and height. With byte coordinates,
            // x and y are signed but width and height are unsigned, so 0xFF reads as -1 for x but
            // as 255 for width.
            int cellFlags = reader.readUnsignedByte();
            short x;
            short y;
            int w;
            int h;
            if(byteCoords)
            {
                x = reader.readByte();
                y = reader.readByte();
                w = reader.readUnsignedByte();
                h = reader.readUnsignedByte();
            } else
            {
                x = reader.readShort();
                y = reader.readShort();
                w = reader.readShort();
                h = reader.readShort();
            }
            cells[index] = new Cell(x, y, w, h, cellFlags);
        }

        // Command kinds: 1 draws an image, 9 an animation, the others are colored shapes
        short commandCount = reader.readShort();
        if(commandCount == 0)
            commands = EMPTY_COMMANDS;
        else
            commands = new int[commandCount][];
        for(int index = 0; index < commandCount; index++)
        {
            Object o = null;
            int kind = reader.readUnsignedByte();
            int[] entry;
            // Kind 1 entry: [1, x, y, image handle, image flags], with the last two taken from
            // scratch.
            if(kind == 1)
            {
                entry = new int[5];
                if(byteCoords)
                {
                    entry[1] = reader.readByte();
                    entry[2] = reader.readByte();
                } else
                {
                    entry[1] = reader.readShort();
                    entry[2] = reader.readShort();
                }
                int flags = reader.readUnsignedByte();
                // Java evaluates arguments left to right, so the int is read before the byte that
                // follows it. The flags byte splits into its low nibble and its high nibble plus
                // one; for example, 0x25 gives 5 and 3.
                Assets.loadImage(reader.readInt(), reader.readUnsignedByte(), flags & 0xf, (flags >> 4) + 1, now, scratch);
                entry[3] = scratch[0];
                entry[4] = scratch[1];
            } else
            if(kind == 9)
            {
                // Kind 9 entry: [9, x, y, unused, animation handle].
                entry = new int[5];
                if(byteCoords)
                {
                    entry[1] = reader.readByte();
                    entry[2] = reader.readByte();
                } else
                {
                    entry[1] = reader.readShort();
                    entry[2] = reader.readShort();
                }
                // Read and dropped to keep the stream aligned; this byte sits where kind 1 has its
                // flags.
                reader.readUnsignedByte();
                entry[4] = Assets.loadAnimation(reader.readInt(), now);
            } else
            {
                int value = reader.readInt();
                int offset = 0;
                int startIndex = 2;
                // Every other kind: [kind, colour, x, y, then width and height, or the second
                // endpoint for kind 4]. The colour int comes before the coordinates in the stream.
                entry = new int[6];
                if(byteCoords)
                {
                    entry[2] = reader.readByte();
                    entry[3] = reader.readByte();
                    // Line endpoints are signed; rectangle width and height are unsigned (0..255)
                    // with byte coordinates.
                    if(kind == 4)
                    {
                        entry[4] = reader.readByte();
                        entry[5] = reader.readByte();
                    } else
                    {
                        entry[4] = reader.readUnsignedByte();
                        entry[5] = reader.readUnsignedByte();
                    }
                } else
                {
                    // Short fields are all signed, so in this layout rectangle sizes can also come
                    // out negative.
                    int count = 4;
                    int base = 2;
                    for(int j = 0; j < count; j++)
                        entry[base + j] = reader.readShort();

                }
                entry[1] = value;
            }
            entry[0] = kind;
            commands[index] = entry;
        }

    }

    /**
     * Commands draw in stored order, so later ones paint over earlier ones. The previous origin is
     * put back at the end, so callers find the graphics context unchanged.
     */
    public void paint(int x, int y, int time)
    {
        int unused1 = 0;
        int unused2 = 0;
        int unused3 = 0;
        int unused4 = 0;
        int unused5 = 0;
        GraphicsContext gc = Display2.getGraphics();
        int originalX = gc.getOriginX();
        int originalY = gc.getOriginY();
        gc.setOrigin(x, y);
        int count = commands.length;
        for(int c = 0; c < count; c++)
        {
            int[] entry = commands[c];
            int kind = entry[0];
            if(kind == 1)
            {
                int cx = entry[1];
                int cy = entry[2];
                ImageBuffer image = Assets.getImageBuffer(entry[3]);
                int flags = entry[4];
                int mode = 0;
                // Flags bit 0 sets mode bit 0 and flags bit 1 sets mode bit 1, so flags 3 gives
                // mode 3.
                if((flags & 1) != 0)
                    mode = 1;
                if((flags & 2) != 0)
                    mode |= 2;
                gc.drawImage(image, cx, cy, mode, 20);
                continue;
            }
            if(kind == 9)
            {
                // Animation positions get x and y added directly instead of relying on the origin
                // set above.
                int cx = entry[1] + x;
                int cy = entry[2] + y;
                AnimationPlayer player = Assets.getAnimationPlayer(entry[4]);
                // The sprite spans from cx - getX() to that point plus getWidth(). With cx 10,
                // getX 4 and width 20 it covers 6 to 26, so a clip that starts at x 30 skips it.
                Animation sprite = player.getSprite();
                // Skip animations that lie entirely outside the clip area
                if(cx - sprite.getX() + sprite.getWidth() <= gc.getClipX() || cy - sprite.getY() + sprite.getHeight() <= gc.getClipY() || cx - sprite.getX() >= gc.getClipX() + gc.getClipWidth() || cy - sprite.getY() >= gc.getClipY() + gc.getClipHeight())
                    continue;
                // The player is moved to the given time before drawing, so every animation in the
                // frame uses the same clock.
                player.seekTo(time);
                player.play(cx, cy);
                continue;
            }
            // Kinds other than 2, 3 and 4 still set the colour but draw nothing.
            gc.setColor(entry[1]);
            if(kind == 4)
                gc.drawLine(entry[2], entry[3], entry[4], entry[5]);
            else
            if(kind == 3)
                gc.drawRect(entry[2], entry[3], entry[4], entry[5]);
            else
            if(kind == 2)
                gc.fillRect(entry[2], entry[3], entry[4], entry[5]);
        }

        gc.setOrigin(originalX, originalY);
    }

    /**
     * Searches from the last cell back, so if ids repeat, the later cell wins. Returns null when
     * no cell matches.
     */
    public Cell findCell(int id)
    {
        int length = cells.length;
        while(--length >= 0) 
            if(cells[length].getId() == id)
                return cells[length];
        return null;
    }

    public int[][] getCommands()
    {
        return commands;
    }

    /**
     * Created on the first call from the source's base size, then cached until clearDimensions
     * drops it.
     */
    public ImageBuffer getDimensions()
    {
        if(dimensions == null)
            dimensions = createDimensions();
        return dimensions;
    }

    /**
     * True when any command is of kind 9.
     */
    public boolean hasSprite()
    {
        int[][] list = getCommands();
        int length = list.length;
        while(--length >= 0) 
            if(list[length][0] == 9)
                return true;
        return false;
    }

    public void clearDimensions()
    {
        if(dimensions != null)
            dimensions = null;
    }

    private ImageBuffer createDimensions()
    {
        int baseWidth = source.getBaseWidth();
        int baseHeight = source.getBaseHeight();
        return new ImageBuffer(baseWidth, baseHeight);
    }
}
