/**
 * Times (low 32 bits of the millisecond clock) at which the last in-game frame began and ended
 * drawing.
 */
public class FrameStats {

    public static int drawStart;

    public static int drawEnd;
}
