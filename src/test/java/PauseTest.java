import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Pausing a story in play (job 6): the pause command (9) opens the pause menu (13), whose
 * Continue goes back to the same play; leaving the application and coming back (pauseApp, then
 * startApp) lands on the pause menu; Quit saves "wallrs" (action 23), and a later launch's story
 * continue (actions 3 and 10) plays on from the saved score and lives. The methods run in name
 * order on one launch, each from where the one before left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {

    @Test
    public void a_pauseStopsPlayAndContinueResumesIt() {
        RulesTest.enterStory(false, -1);
        Emu.command(9);
        assertTrue("pause menu", Emu.waitState(13, 5000));
        int time = GameLogic.elapsedMillis;
        int level = GameLogic.currentLevel;
        Emu.sleep(300);
        Emu.frames(5);
        assertEquals("play stands still", time, GameLogic.elapsedMillis);
        Emu.select(0);
        assertTrue("back in play", Emu.waitState(30, 5000));
        Emu.sleep(300);
        Emu.frames(5);
        assertTrue("play runs on", GameLogic.elapsedMillis > time);
        assertEquals("the same level", level, GameLogic.currentLevel);
        assertEquals(4, GameLogic.currentState);
    }

    @Test
    public void b_leavingTheApplicationInPlayComesBackToThePauseMenu() {
        Emu.onUi(new Runnable() {
            public void run() {
                Emu.midlet.pauseApp();
            }
        });
        int time = GameLogic.elapsedMillis;
        Emu.sleep(300);
        assertEquals("no frames while away", time, GameLogic.elapsedMillis);
        Emu.onUi(new Runnable() {
            public void run() {
                Emu.midlet.startApp();
            }
        });
        assertTrue("pause menu, not " + Emu.state(), Emu.waitState(13, 5000));
    }

    @Test
    public void c_quitSavesAndTheNextLaunchContinuesTheStory() {
        Emu.onUi(new Runnable() {
            public void run() {
                // as the game keeps them after a lost ball
                GameLogic.savedStageCount = 1234;
                GameLogic.savedLives = 2;
            }
        });
        Emu.select(2);
        assertTrue("main menu", Emu.waitState(0, 5000));
        GameLogic.savedStageCount = 0;
        GameLogic.savedLives = 5;
        Emu.relaunch();
        Emu.toMainMenu();
        Emu.select(2);
        assertTrue(Emu.waitState(2, 3000));
        Emu.select(0);
        assertTrue("no help question the second time", Emu.waitState(36, 3000));
        for (int i = 0; i < 20 && Emu.state() != 30; i++) {
            Emu.key('5');
            Emu.sleep(150);
        }
        assertTrue("in play", Emu.waitState(30, 5000));
        assertEquals(1234, GameLogic.scoreValue);
        assertEquals(2, GameLogic.livesLeft);
    }
}
