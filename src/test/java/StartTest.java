/*
 * Boots the MIDlet with the shipped JAD, goes through the first-run language, sound and trial
 * screens to the main menu, and checks the Display2 helpers for keys, texts, resources and
 * records. The tests share one launch in name order: a_ leaves the main menu on entry 0, e_ types
 * keys on that menu, and f_ exits it, so f_ must stay last.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start with the shipped JAD (jobs 1 and 13, and the debug sequence ignored without property
 * 16), and the rules of Display2 the jobs rest on. The methods run in name order: exit is last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    /**
     * Negative game-action key codes sent through Emu.key; b_ checks that Display2 maps them to
     * '2', '8' and '5'.
     */
    static final int UP = -1, DOWN = -2, FIRE = -5;

    /**
     * Reads the menu currently shown from the MIDlet slot's currentSprite field by reflection.
     */
    static MenuScreen menu() {
        return (MenuScreen) Emu.get(Emu.midlet.slot, "currentSprite");
    }

    /** Paints a frame the way the canvas does while the MIDlet boots (Emu.screen needs the boot over). */
    static int[] paintBoot() {
        // Renders one frame offscreen on the event thread and copies its ARGB pixels row by row,
        // so pixel (x, y) is at y * 240 + x.
        final int[] px = new int[240 * 320];
        Emu.onUi(new Runnable() {
            public void run() {
                Image img = Image.createImage(240, 320);
                Graphics g = img.getGraphics();
                GameMidlet.getInstance().renderFrame(g);
                img.getRGB(px, 0, 240, 0, 0, 240, 320);
            }
        });
        return px;
    }

    @Test
    public void a_bootsThroughTheFirstRunToTheMainMenu() {
        final boolean[] bar = new boolean[1];
        // Started before Emu.start: the thread waits for the MIDlet instance, then paints frames
        // until the boot ends (state >= 0) or the bar is seen. It checks white at (0,0) and black
        // at (60,154) and (179,165); the mask drops the alpha byte.
        Thread watch = new Thread() {
            public void run() {
                while (GameMidlet.getInstance() == null) {
                    Emu.sleep(1);
                }
                while (Emu.state() < 0 && !bar[0]) {
                    int[] px = paintBoot();
                    // the white screen with the black frame of the boot bar
                    bar[0] = (px[0] & 0xffffff) == 0xffffff && (px[154 * 240 + 60] & 0xffffff) == 0
                        && (px[165 * 240 + 179] & 0xffffff) == 0;
                }
            }
        };
        watch.start();
        Emu.start();
        assertTrue("boot bar", bar[0]);
        assertEquals(23, Emu.state());
        Emu.key(FIRE);
        // first run: no language chosen yet and two languages, so the list comes first
        assertTrue(Emu.waitState(6, 5000));
        assertEquals(2, Display2.getLanguages().length);
        // FIRE takes the first language, stored as 0 in "settings"; on the next screen DOWN and
        // FIRE take the second entry, which leaves sound mode 0.
        Emu.key(FIRE);
        assertTrue(Emu.waitState(5, 5000));
        Emu.key(DOWN);
        Emu.key(FIRE);
        assertTrue(Emu.waitState(27, 10000));
        assertEquals("sound off", 0, Display2.getSoundMode());
        assertEquals("language kept", 0, Display2.loadRecord("settings")[0]);
        // trial start screen: continue only; frame times do not count before the player continues
        Emu.frames(3);
        assertEquals(1, Display2.getSetting(1));
        Emu.onUi(new Runnable() {
            public void run() {
                Display2.getInstance().setFrameTime(10000000);
            }
        });
        Emu.frames(3);
        assertEquals(27, Emu.state());
        // Command 1 continues to state 24, and FIRE there reaches the main menu with entry 0
        // selected.
        Emu.command(1);
        assertTrue(Emu.waitState(24, 5000));
        Emu.key(FIRE);
        assertTrue(Emu.waitState(0, 5000));
        Emu.frames(3);
        assertEquals("Select", 0, Display2.getSetting(1));
        assertEquals("no back", -1, Display2.getSetting(3));
        assertEquals(0, menu().getSelection());
    }

    @Test
    public void b_keyCodes() {
        // Digit keys map to themselves, and '*' gives 0.
        for (int k = '0'; k <= '9'; k++) {
            assertEquals(k, Display2.keyToCode(k));
        }
        // MicroEmulator's keys for the game actions UP, DOWN, LEFT, RIGHT, FIRE
        assertEquals(50, Display2.keyToCode(UP));
        assertEquals(56, Display2.keyToCode(DOWN));
        assertEquals(52, Display2.keyToCode(-3));
        assertEquals(54, Display2.keyToCode(-4));
        assertEquals(53, Display2.keyToCode(FIRE));
        assertEquals(0, Display2.keyToCode('*'));
    }

    @Test
    public void c_textLookupAndFormat() {
        // Ids below 0 or past the table give null, and id 0 gives an empty string. format puts
        // args[n] in place of {n} and leaves placeholders with no matching argument or no digit as
        // they are; "{9}" with ten arguments gives "9".
        assertNull(Display2.getString(-1));
        assertNull(Display2.getString(100000));
        assertEquals("Trial version", Display2.getString(470));
        assertEquals("", Display2.getString(0));
        assertEquals("Launches left: 3", Display2.format(Display2.getString(471), new String[]{"3"}));
        assertEquals("b a {2} {x}", Display2.format("{1} {0} {2} {x}", new String[]{"a", "b"}));
        assertEquals("9", Display2.format("{9}", new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"}));
    }

    @Test
    public void d_resourceAndRecordRoundTrips() throws Exception {
        // Unknown resource ids give null. Both passes of the loop read the same bytes from the
        // start and then hit end of stream (-1).
        byte[] script = Display2.loadData(65552);
        assertTrue(script.length > 100);
        assertNull(Display2.loadData(-1));
        assertNull(Display2.loadData(12345));
        // each stream is fresh and reads the whole resource
        for (int i = 0; i < 2; i++) {
            DataInputStream in = Display2.openStream(65552);
            byte[] read = new byte[script.length];
            in.readFully(read);
            assertArrayEquals(script, read);
            assertEquals(-1, in.read());
        }
        assertNotNull(Display2.openResource(65552));
        assertNull(Display2.openResource(-1));
        Image splash = Display2.getImage(131080);
        assertEquals(128, splash.getWidth());
        assertEquals(64, splash.getHeight());
        assertNull(Display2.getImage(-1));

        // Store "h1" starts empty, so loadRecord gives null, and a save followed by a load returns
        // the same bytes.
        assertNull(Display2.loadRecord("h1"));
        Display2.saveRecord("h1", new byte[]{1, 2, 3});
        assertArrayEquals(new byte[]{1, 2, 3}, Display2.loadRecord("h1"));
        // a second save replaces the data (one record per store)
        Display2.saveRecord("h1", new byte[]{4}, 1);
        assertArrayEquals(new byte[]{4}, Display2.loadRecord("h1"));
    }

    @Test
    public void e_debugSequenceDoesNothingWithoutProperty16() {
        // With property 16 absent, the eight-key sequence on the main menu leaves debug mode off,
        // opens no intro dialog and stays in state 0.
        assertNull(Display2.getProperty(16));
        int[] keys = {'7', '4', '6', '4', '7', '6', '6', '4'};
        for (int i = 0; i < keys.length; i++) {
            Emu.key(keys[i]);
        }
        Emu.frames(3);
        assertFalse(GameLogic.debugMode);
        assertNull(Emu.get(Emu.get(Emu.midlet.slot, "view"), "introDialog"));
        assertEquals(0, Emu.state());
    }

    @Test
    public void f_exitEndsTheMidlet() {
        // The loop has no bound, so it ends only if UP reaches entry 11 from a_'s selection 0.
        while (menu().getSelection() != 11) {
            Emu.key(UP);
        }
        assertNotNull(org.microemu.MIDletBridge.getMIDletContext(Emu.midlet));
        Emu.key(FIRE);
        // Polls every 20 ms for up to 5 s until MicroEmulator drops the MIDlet's context.
        long end = System.currentTimeMillis() + 5000;
        while (org.microemu.MIDletBridge.getMIDletContext(Emu.midlet) != null && System.currentTimeMillis() < end) {
            Emu.sleep(20);
        }
        assertTrue(Emu.midlet.destroyed);
        assertNull("notifyDestroyed", org.microemu.MIDletBridge.getMIDletContext(Emu.midlet));
    }
}
