import javax.microedition.lcdui.Font;

public class Notifier {
    
    /**
     * Both overloads have empty bodies, so messages passed in are dropped.
     */
    public static void showMessage(boolean flag, String message) {}

    public static void showMessage(String message) {}

    private static String[] messages = new String[5];
    private static int messageCount = 0;
    private static String currentMessage = "";
    private static String lastMessage = "";
    private static boolean visible = false;
    private static long startTime = 0;
    private static long duration = 10000;
    /**
     * 32, 0 and 8 are FACE_MONOSPACE, STYLE_PLAIN and SIZE_SMALL.
     */
    private static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int messageIndex = 0;
}
