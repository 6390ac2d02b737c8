/**
 * Holds a nine-entry table of one-letter labels, filled once by the static initializer, and a
 * public step counter. Both mode methods have empty bodies.
 */
public class Config {
    public static void setMode(int mode) {}

    public static void resetMode(int mode) {}
    
    public static final String[] labels = new String[9];
    public static int stepCount = 0;
    static {
        labels[0] = "F";
        labels[1] = "C";
        labels[2] = "D";
        labels[3] = "A";
        labels[4] = "P";
        labels[5] = "H";
        labels[6] = "O";
        labels[7] = "P";
        labels[8] = "M";
    }
}
