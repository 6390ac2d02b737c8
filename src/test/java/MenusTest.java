import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The scene machine (Slot) with the shipped script 65552 through WallGameScreen, from the start:
 * menu actions, back and the history, a branch, and the options menu (job 2) with its settings
 * record. The methods run in name order on one launch, each from where the one before left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {

    static void waitFor(int state) {
        assertTrue("state " + state + ", not " + Emu.state(), Emu.waitState(state, 10000));
        Emu.frames(3);
    }

    static String title() {
        return (String) Emu.get(Emu.menu(), "title");
    }

    @Test
    public void a_backWithAnEmptyHistoryStaysAndTheStartGoesOn() {
        Emu.start();
        Emu.key('5');
        waitFor(6);
        // the first-run language list is the root: nothing to go back to
        Emu.command(5);
        Emu.frames(5);
        assertEquals(6, Emu.state());
        assertEquals(0, ((Integer) Emu.get(Emu.midlet.slot, "historyCount")).intValue());
        // the next states push on the history (the trial screen keeps it)
        Emu.toMainMenu();
        assertEquals(0, Emu.state());
    }

    @Test
    public void b_menuActionReachesItsStateAndBackReturns() {
        Emu.select(2);
        waitFor(2);
        assertEquals(Display2.getString(201), title());
        Emu.command(5);
        waitFor(0);
        assertEquals("the selection comes back", 2, Emu.menu().getSelection());
    }

    @Test
    public void c_goingToTheStateOnTopOfTheHistoryCountsAsBack() {
        Emu.select(8);
        waitFor(3);
        Emu.select(5);
        waitFor(4);
        // "No" leads to the options menu, the state below on the history
        Emu.select(1);
        waitFor(3);
        Emu.command(5);
        waitFor(0);
        assertEquals(8, Emu.menu().getSelection());
    }

    @Test
    public void d_volumeAndHelpMessagesAreSetAndKeptInSettings() {
        Emu.select(8);
        waitFor(3);
        assertNull("no music in the options", Emu.get(Display2.class, "player"));
        int before = Display2.getSoundMode();
        int after = before > 0 ? before - 1 : 1;
        Emu.key(after < before ? '4' : '6');
        Emu.frames(3);
        assertEquals(after, Display2.getSoundMode());
        assertEquals(after, Display2.loadRecord("settings")[1]);
        assertNotNull("the test sound plays", Emu.get(Display2.class, "player"));
        boolean help = GameLogic.canPause;
        Emu.key('8');
        Emu.key('8');
        assertEquals(4, Emu.menu().getSelection());
        Emu.key('6');
        Emu.frames(3);
        assertEquals(!help, GameLogic.canPause);
        assertEquals(help ? 0 : 1, Display2.loadRecord("settings")[3]);
        // the menu built again shows the kept values
        Emu.command(5);
        waitFor(0);
        Emu.select(8);
        waitFor(3);
        assertEquals(after, Emu.menu().getValue(0));
        assertEquals(help ? 0 : 1, Emu.menu().getValue(4));
    }

    @Test
    public void e_languageFromTheOptionsReloadsTheTexts() {
        String before = title();
        Emu.select(3);
        waitFor(7);
        Emu.select(1);
        waitFor(3);
        assertEquals("de", Display2.getLanguages()[Display2.getLanguage()][1]);
        assertEquals(1, Display2.loadRecord("settings")[0]);
        assertEquals(Display2.getString(202), title());
        assertFalse(before.equals(title()));
        Emu.select(3);
        waitFor(7);
        Emu.select(0);
        waitFor(3);
        assertEquals(before, title());
    }

    @Test
    public void f_resetProgressClearsTheSaveAndTheRecords() throws Exception {
        Emu.onUi(new Runnable() {
            public void run() {
                GameLogic.countDrops = 12;
                WallGameScreen.saveGameState();
                WallGameScreen.drawable.addResult(1, new int[] {500}, null);
            }
        });
        Emu.select(5);
        waitFor(4);
        Emu.select(0);
        waitFor(3);
        assertEquals(0, GameLogic.countDrops);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Display2.loadRecord("wallrs")));
        in.skipBytes(12);
        assertEquals("countDrops saved", 0, in.readInt());
        assertEquals(0, WallGameScreen.drawable.getScores(1, 1)[0]);
        Emu.command(5);
        waitFor(0);
    }

    @Test
    public void g_theFirstRunQuestionBranchIsTakenOnce() {
        Emu.select(2);
        waitFor(2);
        Emu.select(1);
        // branch 42: after the reset this is a first run, so the help question comes
        waitFor(11);
        Emu.command(5);
        waitFor(2);
        Emu.select(1);
        waitFor(36);
    }

    @Test
    public void h_theGameOptionsSetTheVolumeFromTheirOwnItem() {
        // the briefing of the arcade run: play, then pause
        Emu.frames(30);
        Emu.key('5');
        waitFor(30);
        Emu.command(9);
        waitFor(13);
        Emu.select(1);
        waitFor(8);
        int before = Display2.getSoundMode();
        int after = before > 0 ? before - 1 : 1;
        Emu.key('8');
        assertEquals(2, Emu.menu().getSelection());
        Emu.key(after < before ? '4' : '6');
        Emu.frames(3);
        assertEquals(after, Display2.getSoundMode());
        assertEquals(after, Display2.loadRecord("settings")[1]);
        Emu.command(5);
        waitFor(13);
        Emu.select(0);
        waitFor(30);
    }
}
