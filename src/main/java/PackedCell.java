/**
 * A grid cell whose attributes are packed into the bitfields of one int,
 * with its position kept in pixels.
 */
public class PackedCell {

    private int packedFlags;

    private int pixelX;

    private int pixelY;

    public boolean flipped;

    public int phaseOffset;

    public boolean dirty;

    // 0 none, 1 marked for delayed removal, 2 removal due; stateTimer counts blinks down
    private int state;

    private int stateTimer;

    /**
     * All fields start at zero, so the cell reports enabled, type 0 and spans of 0.
     */
    public PackedCell() {
    }

    /**
     * Bits 5 to 9 give the cell X and bits 0 to 4 the cell Y; both are then cleared from the
     * flags. For example, 0x123 gives X 9 and Y 3.
     */
    public PackedCell(int packed) {
        packedFlags = packed & ~0x3FF;
        setCellX((packed & 0x3E0) >> 5);
        setCellY((packed & 0x1F) >> 0);
    }

    public PackedCell(PackedCell other) {
        packedFlags = other.packedFlags;
        pixelX = other.pixelX;
        pixelY = other.pixelY;
        flipped = other.flipped;
        phaseOffset = other.phaseOffset;
        state = other.state;
        stateTimer = other.stateTimer;
        dirty = other.dirty;
    }

    public boolean isActive() {
        // isActive is true while bit 31 is clear. Masking with 1 removes the sign bits left by
        // the arithmetic shift.
        return (packedFlags >> 31 & 1) == 0;
    }

    public int getType() {
        // Type 1 spans one tile, type 2 spans two tiles wide by one high, type 3 spans two by two,
        // and type 0 spans nothing.
        return packedFlags >> 29 & 3;
    }

    public int getKind() {
        // '?' is char 63, so six bits are kept, matching setKind.
        return packedFlags >> 23 & '?';
    }

    public int getPalette() {
        return packedFlags >> 20 & 7;
    }

    public int getColor() {
        return packedFlags >> 15 & 31;
    }

    public int getScale() {
        return packedFlags >> 12 & 7;
    }

    public int getHitPoints() {
        return packedFlags >> 10 & 3;
    }

    public int getX() {
        return pixelX;
    }

    public int getY() {
        return pixelY;
    }

    /**
     * Integer division truncates toward zero, so negative pixel positions round toward zero.
     */
    public int getCellX() {
        return pixelX / GameLogic.tilePixelWidth;
    }

    public int getWidth() {
        switch (getType()) {
            case 1:
                return GameLogic.tilePixelWidth;

            case 2:
            case 3:
                return 2 * GameLogic.tilePixelWidth;
        }
        return 0;
    }

    /**
     * Vertical span in pixels for the cell's type.
     */
    public int getHeight() {
        switch (getType()) {
            case 1:
            case 2:
                return GameLogic.tilePixelHeight;

            case 3:
                return 2 * GameLogic.tilePixelHeight;
        }
        return 0;
    }

    public int getCellY() {
        return pixelY / GameLogic.tilePixelHeight;
    }

    /**
     * Stores the kind in bits 23 to 28.
     */
    public void setKind(int i) {
        packedFlags = packedFlags & 0xE07FFFFF | (i & 0x3f) << 23;
    }

    /**
     * Stores the palette in bits 20 to 22.
     */
    public void setPalette(int i) {
        packedFlags = packedFlags & 0xFF8FFFFF | (i & 7) << 20;
    }

    /**
     * Stores the color index in bits 15 to 19.
     */
    public void setColor(int i) {
        packedFlags = packedFlags & 0xFFF07FFF | (i & 31) << 15;
    }

    /**
     * Stores the scale in bits 12 to 14.
     */
    public void setScale(int i) {
        packedFlags = packedFlags & 0xFFFF8FFF | (i & 7) << 12;
    }

    /**
     * Stores the hit points in bits 10 and 11.
     */
    public void setHitPoints(int i) {
        packedFlags = packedFlags & 0xFFFFF3FF | (i & 3) << 10;
    }

    public void setPixelX(int pixelX) {
        this.pixelX = pixelX;
    }

    public void setPixelY(int pixelY) {
        this.pixelY = pixelY;
    }

    public void setCellX(int i) {
        pixelX = i * GameLogic.tilePixelWidth;
    }

    public void setCellY(int i) {
        pixelY = i * GameLogic.tilePixelHeight;
    }

    public void deactivate() {
        packedFlags |= 0x80000000;
    }

    public void activate() {
        packedFlags &= 0x7FFFFFFF;
    }

    /**
     * Sets all packed fields and the cell position; the hit points are
     * derived from the kind.
     */
    public void configure(int type, int kind, int palette, int color, int scale, int cellX, int cellY) {
        // Only kind 4 (1 hit point) and kind 5 (3 hit points) set hit point bits. Bit 31 is left clear, so a
        // configured cell reports enabled.
        int hitPoints;
        switch (kind) {
            case 3:
                hitPoints = 0;
                break;

            case 4:
                hitPoints = 1;
                break;

            case 5:
                hitPoints = 3;
                break;

            default:
                hitPoints = 0;
                break;
        }
        packedFlags = 0 | (type & 3) << 29 | (kind & '?') << 23 | (palette & 7) << 20 | (color & 31) << 15 | (scale & 7) << 12
                | (hitPoints & 3) << 10;
        setCellX(cellX);
        setCellY(cellY);
        flipped = false;
        phaseOffset = 0;
        dirty = false;
        state = 0;
        stateTimer = 0;
    }

    public int getState() {
        return state;
    }

    public void setState(int i) {
        state = i;
    }

    public int getStateTimer() {
        return stateTimer;
    }

    public void setStateTimer(int i) {
        stateTimer = i;
    }
}
