import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs that need more than one launch: progress kept in "wallrs" with the one-time notice popup
 * (job 11), and the trial gate of the shipped JAD (job 10): play-time limit, continue, launch
 * count past the limit, exit. A second launch is Emu.relaunch: the emulator starts a new MIDlet on
 * the same records. The methods run in name order, each on the launch the one before left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LaunchTest {
    static final int UP = -1, DOWN = -2, FIRE = -5;

    /** Splash, (language list), sound question, trial start screen (continue), intro, main menu. */
    static void toMainMenu(boolean firstRun) {
        assertTrue(Emu.waitState(23, 5000));
        Emu.key(FIRE);
        if (firstRun) {
            assertTrue(Emu.waitState(6, 5000));
            Emu.key(FIRE);
        }
        assertTrue(Emu.waitState(5, 5000));
        Emu.key(FIRE);
        assertTrue(Emu.waitState(27, 10000));
        Emu.frames(3);
        Emu.command(1);
        assertTrue(Emu.waitState(24, 5000));
        Emu.key(FIRE);
        assertTrue(Emu.waitState(0, 5000));
        Emu.frames(3);
    }

    /** From the main menu: Play, then item i of the play menu. */
    static void play(int item) {
        Emu.select(2);
        assertTrue(Emu.waitState(2, 5000));
        Emu.frames(3);
        Emu.select(item);
    }

    /** Paints a frame and tells whether the training notice popup is up. */
    static boolean popup() {
        Emu.frames(3);
        Emu.screen();
        return WallGameScreen.inOverlay;
    }

    /** Waits until the MIDlet has ended (notifyDestroyed); the loop no longer runs then. */
    static boolean ended() {
        for (int i = 0; i < 250 && org.microemu.MIDletBridge.getMIDletContext(Emu.midlet) != null; i++) {
            Emu.sleep(20);
        }
        return Emu.midlet.destroyed && org.microemu.MIDletBridge.getMIDletContext(Emu.midlet) == null;
    }

    @Test
    public void a_progressAndTheNoticeAreKeptAcrossLaunches() {
        Emu.start();
        toMainMenu(true);
        assertEquals(1, Display2.loadRecord("pc")[0]);
        play(2);
        assertTrue(Emu.waitState(19, 5000));
        assertFalse("not earned yet", popup());
        Emu.command(5);
        assertTrue(Emu.waitState(2, 5000));
        Emu.command(5);
        assertTrue(Emu.waitState(0, 5000));
        // earned in play (story, no help messages): three achievements reach their counts
        play(0);
        assertTrue(Emu.waitState(10, 5000));
        Emu.key(DOWN);
        Emu.key(FIRE);
        assertTrue(Emu.waitState(36, 5000));
        Emu.frames(10);
        Emu.key(FIRE);
        assertTrue(Emu.waitState(30, 10000));
        Emu.frames(10);
        Emu.onUi(new Runnable() {
            public void run() {
                GameLogic.countDrops = 50;
                GameLogic.countSingles = 100;
                GameLogic.countRescues = 50;
                Achievements.unlockMatching(-1);
            }
        });
        assertEquals(3, Achievements.countAchieved());
        // each unlock shows its hint over the paused play: fire closes it
        for (int i = 0; i < 10 && GameLogic.paused; i++) {
            Emu.key(FIRE);
            Emu.frames(3);
        }
        // pause, quit to the main menu
        Emu.command(9);
        assertTrue(Emu.waitState(13, 5000));
        Emu.frames(3);
        Emu.select(2);
        assertTrue(Emu.waitState(0, 10000));
        Emu.frames(3);
        play(2);
        assertTrue(Emu.waitState(19, 5000));
        assertTrue("popup 399 once earned", popup());
        Emu.key(FIRE);
        assertFalse(popup());

        // what a new VM would hold before the records are read
        Achievements.achieved = new int[Achievements.definitions.length];
        Emu.set(WallGameScreen.class, "cheatActive", Boolean.FALSE);
        WallGameScreen.idleTimeout = 3000;
        Emu.relaunch();
        toMainMenu(false);
        assertEquals(2, Display2.loadRecord("pc")[0]);
        assertEquals(3, Achievements.countAchieved());
        play(2);
        assertTrue(Emu.waitState(19, 5000));
        assertFalse("the popup shows once", popup());
        Emu.command(5);
        assertTrue(Emu.waitState(2, 5000));
        Emu.command(5);
        assertTrue(Emu.waitState(0, 5000));
    }

    @Test
    public void b_trialItemContinuesThenPlayTimeRunsOut() {
        // main menu item 0: the trial screen while under the limit offers continue (command 5)
        Emu.frames(3);
        Emu.select(0);
        assertTrue(Emu.waitState(29, 10000));
        Emu.frames(3);
        Emu.command(5);
        assertTrue(Emu.waitState(0, 5000));
        Emu.frames(3);

        // the help question came on the first run only
        play(0);
        assertTrue(Emu.waitState(36, 5000));
        Emu.frames(10);
        Emu.key(FIRE);
        assertTrue(Emu.waitState(30, 10000));
        TrialController trial = (TrialController) Display2.getComponent();
        int before = ((Integer) Emu.get(trial, "elapsed")).intValue();
        Emu.sleep(500);
        Emu.frames(3);
        int after = ((Integer) Emu.get(trial, "elapsed")).intValue();
        assertTrue("play time counts", after > before);
        // the rest of property 11's 600 s as one long frame
        Emu.onUi(new Runnable() {
            public void run() {
                Display2.getInstance().setFrameTime(600000);
            }
        });
        assertTrue("expired screen", Emu.waitState(28, 10000));
        Emu.frames(3);
        assertEquals("exit only", 6, Display2.getSetting(1));
        assertEquals(-1, Display2.getSetting(3));
        Emu.command(6);
        assertTrue(ended());
    }

    @Test
    public void c_pastTheLaunchLimitOnlyExitRemains() {
        // as after 20 launches (property 12): this launch is the 21st
        Display2.saveRecord("pc", new byte[]{20});
        WallGameScreen.idleTimeout = 3000;
        Emu.relaunch();
        assertTrue(Emu.waitState(23, 5000));
        Emu.key(FIRE);
        assertTrue(Emu.waitState(5, 5000));
        Emu.key(FIRE);
        assertTrue(Emu.waitState(27, 10000));
        assertEquals(21, Display2.loadRecord("pc")[0]);
        Emu.frames(3);
        assertEquals(6, Display2.getSetting(1));
        assertEquals(-1, Display2.getSetting(3));
        // the other softkey and FIRE do not continue
        Emu.onUi(new Runnable() {
            public void run() {
                Display2.deliverKey(-7, 0);
            }
        });
        Emu.key(FIRE);
        Emu.frames(3);
        assertEquals("no continue", 27, Emu.state());
        Emu.command(6);
        assertTrue(ended());
    }
}
