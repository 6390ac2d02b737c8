import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 12 with a test-only JAD that sets property 16 (the shipped one does not; StartTest shows
 * the sequence does nothing there): the sequence on the main menu, then saving off and the debug
 * keys in play.
 */
public class DebugKeysTest {
    @Test
    public void sequenceOnTheMainMenuTurnsOnTheDebugKeys() throws Exception {
        Emu.start(new java.io.File(DebugKeysTest.class.getResource("/debug.jad").toURI()).getPath());
        LaunchTest.toMainMenu(true);
        Object view = Emu.get(Emu.midlet.slot, "view");
        int[] keys = {'7', '4', '6', '4', '7', '6', '6', '4'};
        for (int i = 0; i < keys.length - 1; i++) {
            Emu.key(keys[i]);
        }
        assertFalse(GameLogic.debugMode);
        Emu.key(keys[keys.length - 1]);
        assertTrue(GameLogic.debugMode);
        assertNotNull("notice 436", Emu.get(view, "introDialog"));
        for (int i = 0; i < 50 && Emu.get(view, "introDialog") != null; i++) {
            Emu.sleep(100);
        }
        assertNull("the notice goes after about 2 s", Emu.get(view, "introDialog"));
        assertEquals(0, Emu.state());

        // story: the first run's help question and the start of play would save
        byte[] saved = Display2.loadRecord("wallrs");
        LaunchTest.play(0);
        assertTrue(Emu.waitState(10, 5000));
        Emu.key(LaunchTest.DOWN);
        Emu.key(LaunchTest.FIRE);
        assertTrue(Emu.waitState(36, 5000));
        Emu.frames(10);
        Emu.key(LaunchTest.FIRE);
        assertTrue(Emu.waitState(30, 10000));
        assertFalse(WallGameScreen.startPending);
        assertArrayEquals("saving off", saved, Display2.loadRecord("wallrs"));

        // key 1 skips to the next level in story mode
        Emu.frames(10);
        Emu.key(LaunchTest.FIRE);
        Emu.frames(3);
        assertEquals(0, GameLogic.reserveTimer);
        Emu.key('1');
        assertEquals(14, GameLogic.currentState);
    }
}
