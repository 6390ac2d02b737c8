import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Test helper: starts the MIDlet once per test JVM in MicroEmulator's headless mode, with the
 * properties of DCWall3D.jad, and drives it on the display event thread, where the game loop runs.
 */
public class Emu {
    public static DCWall3D midlet;

    /** Starts the game and waits until the boot is over and the script shows its first state. */
    public static synchronized DCWall3D start() {
        return start("DCWall3D.jad");
    }

    /** As start(), with the properties of another JAD (a path or a URL). */
    public static synchronized DCWall3D start(String jad) {
        if (midlet == null) {
            org.microemu.app.Headless.main(new String[]{"--resizableDevice", "240", "320",
                "--appclassloader", "system", "--propertiesjad", jad, "DCWall3D"});
            waitBoot(null);
        }
        return midlet;
    }

    private static void waitBoot(GameMidlet old) {
        long end = System.currentTimeMillis() + 20000;
        while (midlet == null || midlet == old || state() < 0) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the game did not boot");
            }
            sleep(20);
            midlet = (DCWall3D) GameMidlet.getInstance();
        }
    }

    /**
     * A second launch in this JVM: ends the MIDlet as exit does (unless it has ended), drops the
     * two per-launch modules Display2 builds once (trial, records), and has the emulator start a
     * new MIDlet on the same records. Other statics keep their values: a test blanks what it checks.
     */
    public static synchronized DCWall3D relaunch() {
        final DCWall3D old = midlet;
        if (!old.destroyed) {
            onUi(new Runnable() {
                public void run() {
                    old.destroyed = true;
                }
            });
        }
        long end = System.currentTimeMillis() + 5000;
        while (org.microemu.MIDletBridge.getMIDletContext(old) != null && System.currentTimeMillis() < end) {
            sleep(20);
        }
        set(Display2.class, "trial", null);
        set(Display2.class, "records", null);
        midlet = null;
        ((org.microemu.app.Common) get(org.microemu.app.Common.class, "instance")).initMIDlet(true);
        waitBoot(old);
        return midlet;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs r on the event thread, between two loop steps, and waits for it. */
    public static void onUi(final Runnable r) {
        final Throwable[] failure = new Throwable[1];
        final boolean[] done = new boolean[1];
        Display.getDisplay(GameMidlet.getInstance()).callSerially(new Runnable() {
            public void run() {
                try {
                    r.run();
                } catch (Throwable t) {
                    failure[0] = t;
                }
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            while (!done[0]) {
                try {
                    done.wait(10000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        if (failure[0] instanceof Error) {
            throw (Error) failure[0];
        }
        if (failure[0] != null) {
            throw new RuntimeException(failure[0]);
        }
    }

    /** The script state the scene machine shows now (-1 before the first). */
    public static int state() {
        DCWall3D m = midlet != null ? midlet : (DCWall3D) GameMidlet.getInstance();
        if (m == null || m.slot == null) {
            return -1;
        }
        return ((Integer) get(m.slot, "currentState")).intValue();
    }

    /** Waits until the scene machine shows state s; false after ms. */
    public static boolean waitState(int s, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (state() != s) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(10);
        }
        return true;
    }

    /** Waits up to about 4 s until the rules are in play (GameLogic state 4). */
    public static void waitRules() {
        for (int i = 0; i < 200 && GameLogic.currentState != 4; i++) {
            sleep(20);
        }
    }

    /** Presses and releases a key (a key code as the device gives it, e.g. '5' for FIRE). */
    public static void key(final int code) {
        onUi(new Runnable() {
            public void run() {
                midlet.onKeyInput(code, 0);
                midlet.onKeyInput(code, 1);
            }
        });
    }

    /** Delivers a softkey command, as the softkey bar does. */
    public static void command(final int cmd) {
        onUi(new Runnable() {
            public void run() {
                midlet.onKeyInput(cmd, 3);
            }
        });
    }

    /** Lets the loop run for about n frames. */
    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
            onUi(new Runnable() {
                public void run() {
                }
            });
        }
    }

    /** Paints one frame as the screen would and returns its pixels (240x320, 0xRRGGBB). */
    public static int[] screen() {
        final int[] px = new int[240 * 320];
        onUi(new Runnable() {
            public void run() {
                Image img = Image.createImage(240, 320);
                Graphics g = img.getGraphics();
                Display2.getGraphics().setGraphics(g);
                midlet.renderFrame(g);
                img.getRGB(px, 0, 240, 0, 0, 240, 320);
            }
        });
        return px;
    }

    /** The menu the scene machine shows now (null in a view state). */
    public static MenuScreen menu() {
        return (MenuScreen) get(midlet.slot, "currentSprite");
    }

    /** Moves the selection of the menu shown down to item i and fires it. */
    public static void select(int item) {
        // The menu is null while its state (re)loads, e.g. after the first-run language choice.
        for (int n = 0, keys = 0; n < 1500 && keys < 20; n++) {
            MenuScreen m = menu();
            if (m == null) {
                sleep(10);
            } else if (m.getSelection() != item) {
                key('8');
                keys++;
            } else {
                break;
            }
        }
        if (menu() == null || menu().getSelection() != item) {
            throw new AssertionError("item " + item + " not reached in state " + state());
        }
        key('5');
    }

    /**
     * Answers what the start shows (splash, language list, sound question, the trial's start
     * screen, intro) with FIRE, or the trial's continue command, until the main menu is up.
     */
    public static void toMainMenu() {
        long end = System.currentTimeMillis() + 30000;
        while (state() != 0) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("no main menu, state " + state());
            }
            final int s = state();
            frames(3);
            // Only if the state is still the same: a late FIRE on the main menu opens item 0.
            onUi(new Runnable() {
                public void run() {
                    if (state() == s && s == 27) {
                        midlet.onKeyInput(1, 3);
                    } else if (state() == s && (s == 5 || s == 6 || s == 23 || s == 24)) {
                        midlet.onKeyInput('5', 0);
                        midlet.onKeyInput('5', 1);
                    }
                }
            });
            sleep(20);
        }
        frames(3);
    }

    /** Reads a field, private or static, by name (o may be a Class for statics). */
    public static Object get(Object o, String name) {
        try {
            Class c = o instanceof Class ? (Class) o : o.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o instanceof Class ? null : o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Sets a field, private or static, by name (o may be a Class for statics). */
    public static void set(Object o, String name, Object value) {
        try {
            Class c = o instanceof Class ? (Class) o : o.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(o instanceof Class ? null : o, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
