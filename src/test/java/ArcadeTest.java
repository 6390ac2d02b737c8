import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Arcade mode (issue 9, job 4) through the real MIDlet: Play, Arcade, the results screen that
 * starts or continues a run, rounds read from the levels file 65553, continues, and the final
 * round. The methods run in name order, each on the launch and the run the one before left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ArcadeTest {

    /** From the main menu: Play, Arcade, (the first-run help question: no help), results screen. */
    static void toArcade() {
        Emu.select(2);
        MenusTest.waitFor(2);
        Emu.select(1);
        for (int i = 0; i < 200 && Emu.state() != 11 && Emu.state() != 36; i++) {
            Emu.sleep(20);
        }
        if (Emu.state() == 11) {
            Emu.select(1);
        }
        MenusTest.waitFor(36);
    }

    /** Waits until the game screen shows and the rules are in play (state 4). */
    static void inPlay() {
        MenusTest.waitFor(30);
        Emu.waitRules();
        assertEquals(4, GameLogic.currentState);
    }

    /** Breaks every breakable tile of the round (or the boss core) as hits do; waits for the next. */
    static void clearRound(final boolean core) {
        final int round = GameLogic.roundsWon;
        Emu.onUi(new Runnable() {
            public void run() {
                int first = GameLogic.levelTileMap[0][7];
                for (int i = first; i < first + GameLogic.levelTileMap[0][1]; i++) {
                    PackedCell t = GameLogic.tileObjects[i];
                    if (t.isActive() && t.getKind() != 2 && (!core || t.getPalette() == 2)) {
                        GameLogic.destroyTile(5, i, 5, true);
                    }
                }
            }
        });
        for (int i = 0; i < 250 && GameLogic.roundsWon == round; i++) {
            Emu.sleep(20);
        }
        assertEquals(round + 1, GameLogic.roundsWon);
    }

    /** Asserts that the round in play (slot 0) holds the tiles of file level n. */
    static void assertFileLevel(final int n) {
        Emu.onUi(new Runnable() {
            public void run() {
                int[] inPlay = (int[]) GameLogic.levelTileMap[0].clone();
                PackedCell[] tiles = new PackedCell[inPlay[1]];
                for (int i = 0; i < tiles.length; i++) {
                    PackedCell t = GameLogic.tileObjects[i];
                    assertTrue(t.isActive());
                    tiles[i] = t;
                }
                // the same level read again into a spare slot past the tiles in play
                GameLogic.loadLevel(Display2.openStream(65553), n, 7, 300, 0);
                assertEquals(inPlay[1], GameLogic.levelTileMap[7][1]);
                assertEquals(inPlay[2], GameLogic.levelTileMap[7][2]);
                assertEquals(inPlay[3], GameLogic.levelTileMap[7][3]);
                for (int i = 0; i < tiles.length; i++) {
                    PackedCell t = GameLogic.tileObjects[300 + i];
                    assertEquals(t.getCellX(), tiles[i].getCellX());
                    assertEquals(t.getCellY(), tiles[i].getCellY());
                    assertEquals(t.getKind(), tiles[i].getKind());
                }
            }
        });
    }

    /** Loses the last ball: sets one life left and lets the lost-ball rule run. */
    static void loseLastBall() {
        Emu.onUi(new Runnable() {
            public void run() {
                GameLogic.livesLeft = 1;
                GameLogic.loseLife();
            }
        });
    }

    @Test
    public void a_newRunFromThePlayMenuPlaysTheFileRoundsInTurn() {
        Emu.start();
        Emu.toMainMenu();
        toArcade();
        Emu.key('5');
        inPlay();
        assertEquals(2, GameLogic.gameMode);
        assertEquals(0, GameLogic.roundsWon);
        assertEquals("continues", 4, WallGameScreen.livesRemaining);
        assertEquals(5, GameLogic.livesLeft);
        assertEquals(0, GameLogic.stageKind);
        assertFileLevel(0);
        int score = GameLogic.scoreValue;
        clearRound(false);
        inPlay();
        assertTrue("+1000 for the round", GameLogic.scoreValue >= score + 1000);
        assertEquals("kept for continue", GameLogic.scoreValue, GameLogic.roundLives);
        assertFileLevel(1);
    }

    @Test
    public void b_continueAfterARelaunchResumesTheSavedRound() {
        int score = GameLogic.roundLives;
        // what a new VM holds before the records are read
        GameLogic.roundsWon = 0;
        GameLogic.roundLives = 0;
        WallGameScreen.livesRemaining = 0;
        Emu.relaunch();
        Emu.toMainMenu();
        toArcade();
        assertEquals("the saved run is offered", 1, GameLogic.roundsWon);
        Emu.key('5');
        inPlay();
        assertEquals(1, GameLogic.roundsWon);
        assertEquals(score, GameLogic.scoreValue);
        assertEquals(5, GameLogic.livesLeft);
        assertEquals(4, WallGameScreen.livesRemaining);
        assertFileLevel(1);
    }

    @Test
    public void c_lostLivesSpendAContinueUntilNoneAreLeft() {
        loseLastBall();
        // the round's results, then the offer to continue
        MenusTest.waitFor(36);
        assertEquals(3, WallGameScreen.livesRemaining);
        Emu.key('5');
        for (int i = 0; i < 200 && Emu.state() == 36; i++) {
            Emu.sleep(20);
        }
        MenusTest.waitFor(36);
        Emu.key('5');
        inPlay();
        assertEquals("same round", 1, GameLogic.roundsWon);
        assertEquals(5, GameLogic.livesLeft);
        assertEquals("the score starts again", 0, GameLogic.scoreValue);
        assertFileLevel(1);
        // the last continue spent: the results lead back to the main menu
        WallGameScreen.livesRemaining = 1;
        loseLastBall();
        MenusTest.waitFor(36);
        assertEquals(0, WallGameScreen.livesRemaining);
        Emu.key('5');
        MenusTest.waitFor(0);
    }

    @Test
    public void d_finalRoundIsTheBossAndEndsTheRun() {
        toArcade();
        Emu.key('5');
        inPlay();
        assertEquals("a new run", 0, GameLogic.roundsWon);
        assertEquals(4, WallGameScreen.livesRemaining);
        // the last file level (98) is cleared: "last round ahead", then round 99, the boss
        GameLogic.roundsWon = 98;
        clearRound(false);
        MenusTest.waitFor(36);
        Emu.key('5');
        inPlay();
        assertEquals(99, GameLogic.roundsWon);
        assertEquals(1, GameLogic.stageKind);
        assertEquals(6, BossController.bossType);
        assertFalse(BossController.isCleared());
        clearRound(true);
        MenusTest.waitFor(36);
        assertEquals("no continue after the end", 0, WallGameScreen.livesRemaining);
        Emu.key('5');
        MenusTest.waitFor(0);
    }
}
