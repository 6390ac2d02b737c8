/**
 * Holds fixed integer tables as public static arrays that other code reads by index, plus colour
 * rows built with SceneRenderer.packColor. valueTable01 to valueTable32 each hold five entries and
 * valueTable33 to valueTable47 each hold four, so an index into them must stay within 0..4 or
 * 0..3. Apart from the packColor calls in colorTable, nothing here is computed.
 */
public final class GameConfig
{

    /**
     * Five-entry layout shared by valueTable01 through valueTable32. In most of these tables the
     * first four entries stay flat or rise, and the fifth stands apart from them.
     */
    public static final int valueTable01[] = {
        80, 90, 100, 100, 50
    };
    public static final int valueTable02[] = {
        100, 100, 100, 100, 250
    };
    public static final int valueTable03[] = {
        200, 200, 200, 200, 80
    };
    public static final int valueTable04[] = {
        70, 80, 90, 120, 50
    };
    public static final int valueTable05[] = {
        200, 200, 200, 200, 60
    };
    public static final int valueTable06[] = {
        250, 250, 250, 250, 80
    };
    /**
     * Unlike most five-entry tables, the first four entries fall from 140 to 80 instead of rising
     * or staying flat.
     */
    public static final int valueTable07[] = {
        140, 120, 100, 80, 50
    };
    public static final int valueTable08[] = {
        150, 150, 150, 150, 100
    };
    /**
     * Same contents as valueTable08, but the two are separate arrays, so editing one leaves the
     * other unchanged.
     */
    public static final int valueTable09[] = {
        150, 150, 150, 150, 100
    };
    public static final int valueTable10[] = {
        200, 200, 200, 200, 80
    };
    public static final int valueTable11[] = {
        200, 200, 200, 200, 80
    };
    public static final int valueTable12[] = {
        200, 200, 200, 200, 80
    };
    public static final int valueTable13[] = {
        200, 200, 200, 200, 80
    };
    public static final int valueTable14[] = {
        70, 90, 100, 120, 80
    };
    public static final int valueTable15[] = {
        100, 100, 100, 100, 80
    };
    public static final int valueTable16[] = {
        50, 50, 50, 50, 80
    };
    public static final int valueTable17[] = {
        200, 200, 200, 200, 100
    };
    public static final int valueTable18[] = {
        100, 100, 100, 100, 150
    };
    public static final int valueTable19[] = {
        250, 250, 250, 250, 100
    };
    public static final int valueTable20[] = {
        150, 180, 200, 200, 250
    };
    public static final int valueTable21[] = {
        150, 200, 200, 200, 250
    };
    /**
     * Same first four entries as valueTable07, but the fifth is 0 rather than 50.
     */
    public static final int valueTable22[] = {
        140, 120, 100, 80, 0
    };
    public static final int valueTable23[] = {
        100, 100, 100, 100, 250
    };
    public static final int valueTable24[] = {
        200, 200, 200, 200, 100
    };
    public static final int valueTable25[] = {
        150, 200, 250, 250, 100
    };
    /**
     * valueTable26 to valueTable29 match valueTable20 entry for entry, and each is its own array.
     */
    public static final int valueTable26[] = {
        150, 180, 200, 200, 250
    };
    public static final int valueTable27[] = {
        150, 180, 200, 200, 250
    };
    public static final int valueTable28[] = {
        150, 180, 200, 200, 250
    };
    public static final int valueTable29[] = {
        150, 180, 200, 200, 250
    };
    public static final int valueTable30[] = {
        250, 250, 250, 250, 100
    };
    public static final int valueTable31[] = {
        250, 250, 250, 250, 100
    };
    public static final int valueTable32[] = {
        250, 250, 250, 250, 100
    };
    /**
     * From here on each table holds four entries instead of five.
     */
    public static final int valueTable33[] = {
        7, 6, 5, 4
    };
    public static final int valueTable34[] = {
        400, 600, 800, 1200
    };
    public static final int valueTable35[] = {
        400, 500, 800, 1200
    };
    public static final int valueTable36[] = {
        6, 6, 5, 4
    };
    public static final int valueTable37[] = {
        500, 600, 800, 1200
    };
    public static final int valueTable38[] = {
        500, 600, 800, 1200
    };
    public static final int valueTable39[] = {
        7, 6, 5, 4
    };
    public static final int valueTable40[] = {
        5, 6, 6, 7
    };
    public static final int valueTable41[] = {
        600, 800, 1000, 1200
    };
    public static final int valueTable42[] = {
        100, 160, 250, 350
    };
    /**
     * Like valueTable45 and valueTable46, all four entries are equal, so the index chosen makes no
     * difference to the value read.
     */
    public static final int valueTable43[] = {
        35000, 35000, 35000, 35000
    };
    public static final int valueTable44[] = {
        6000, 7000, 8000, 9000
    };
    public static final int valueTable45[] = {
        1, 1, 1, 1
    };
    public static final int valueTable46[] = {
        6000, 6000, 6000, 6000
    };
    public static final int valueTable47[] = {
        30, 30, 32, 32
    };
    /**
     * Each row holds a packed colour, 0, a packed colour, 100. SceneRenderer.packColor runs when
     * GameConfig is initialised.
     */
    public static final int colorTable[][] = {
        {
            SceneRenderer.packColor(0, 0, 255), 0, SceneRenderer.packColor(0, 241, 241), 100
        }, {
            SceneRenderer.packColor(1, 197, 14), 0, SceneRenderer.packColor(182, 242, 16), 100
        }, {
            SceneRenderer.packColor(255, 0, 0), 0, SceneRenderer.packColor(236, 235, 0), 100
        }, {
            SceneRenderer.packColor(237, 20, 20), 0, SceneRenderer.packColor(237, 18, 194), 100
        }
    };
    /**
     * Same four-slot layout as a colorTable row, with 0 and 100 in slots 1 and 3, but the colours
     * are literal ints rather than packColor results.
     */
    public static final int defaultColor[] = {
        1550798, 0, 9390034, 100
    };

}
