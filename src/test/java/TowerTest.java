import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One story set with help messages on, played up the tower: level 0 is cleared, the ball leaves
 * each level through the top once its gate is broken, and the fifth level holds the boss, which is
 * beaten. The steps run in name order on one game (helpers: RulesTest).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TowerTest {
    static int[] ball;

    @BeforeClass
    public static void intoStoryWithHelp() {
        // The briefing's pick: boss type 5, whose message once indexed past the messages.
        RulesTest.enterStory(true, 5);
        ball = RulesTest.ball;
        Emu.onUi(new Runnable() {
            public void run() {
                closeMessage();
            }
        });
        assertFalse(GameLogic.paused);
    }

    /** Closes an open help message with FIRE, as the player does. */
    static void closeMessage() {
        if (GameLogic.paused) {
            GameLogic.handleKey('5', 0);
            GameLogic.handleKey('5', 1);
        }
    }

    @Test
    public void a_levelClearsWithItsBonus() {
        Emu.onUi(new Runnable() {
            public void run() {
                RulesTest.ready();
                int last = RulesTest.findTile(3);
                int first = GameLogic.levelTileMap[GameLogic.currentLevel][7];
                int total = GameLogic.levelTileMap[GameLogic.currentLevel][1];
                // Every other brick goes first, as a shock wave (cause 3) takes them.
                for (int i = first; i < first + total; i++) {
                    if (i != last && GameLogic.tileObjects[i].isActive()) {
                        GameLogic.destroyTile(5, i, 3, true);
                    }
                }
                closeMessage();
                RulesTest.ready();
                assertEquals(1, GameLogic.remainingTiles);
                int score = GameLogic.scoreValue;
                RulesTest.aimAt(GameLogic.tileObjects[last]);
                RulesTest.stepUntilHit(GameLogic.tileObjects[last]);
                assertEquals(0, GameLogic.remainingTiles);
                assertEquals(50 * GameLogic.difficulty + 5000, GameLogic.scoreValue - score);
                assertEquals(11, GameLogic.currentState);
                RulesTest.step(900);
                assertEquals("play goes on", 4, GameLogic.currentState);
                RulesTest.park();
            }
        });
    }

    @Test
    public void b_homingMissileThatMeetsNoBrickEndsAtTheWall() {
        Emu.onUi(new Runnable() {
            public void run() {
                RulesTest.ready();
                ball[1] = 0;
                GameLogic.applyPowerUp(5);
                GameLogic.fireHeld = true;
                RulesTest.step(4000);
                assertFalse("fired", GameLogic.unlockedFlags[5]);
                assertEquals("spent at the top wall", 1, GameLogic.movingPlatforms[0][5]);
                assertEquals(-1, GameLogic.movingPlatforms[0][6]);
                RulesTest.park();
            }
        });
    }

    @Test
    public void c_ballThroughTheTopClimbsToTheBossLevel() {
        Emu.onUi(new Runnable() {
            public void run() {
                for (int level = 0; level < 4; level++) {
                    RulesTest.ready();
                    assertEquals(level, GameLogic.currentLevel);
                    assertEquals(0, GameLogic.stageKind);
                    // The gate goes to a ball hit: the second paddle comes in at the top.
                    int first = GameLogic.levelTileMap[level][7];
                    int total = GameLogic.levelTileMap[level][1];
                    for (int i = first; i < first + total; i++) {
                        if (GameLogic.tileObjects[i].isActive() && GameLogic.tileObjects[i].getKind() == 1) {
                            GameLogic.destroyTile(5, i, 0, false);
                        }
                    }
                    closeMessage();
                    assertEquals(2, GameLogic.stateMode);
                    RulesTest.ready();
                    ball[1] = 16;
                    ball[4] = 10 * GameLogic.tilePixelWidth;
                    ball[5] = 200;
                    ball[6] = 0;
                    ball[7] = -GameLogic.moveSpeed;
                    for (int t = 0; t < 20 && GameLogic.currentState == 4; t++) {
                        GameLogic.updateGame(25);
                    }
                    assertEquals("the ball left through the top", 14, GameLogic.currentState);
                    RulesTest.step(1100);
                    assertEquals(level + 1, GameLogic.currentLevel);
                }
                assertEquals("the boss level", 1, GameLogic.stageKind);
                assertEquals(5, BossController.bossType);
                assertFalse(BossController.isCleared());
                // Reaching the fifth stage unlocks achievement 0; the boss message follows its
                // pop-up.
                assertEquals(1, Achievements.achieved[0]);
                assertTrue(GameLogic.paused && GameLogic.usingMainScreen);
                closeMessage();
                RulesTest.step(50);
                assertEquals(1, GameLogic.countRepeats);
                assertTrue("the boss message", GameLogic.paused && !GameLogic.usingMainScreen);
                assertEquals(6, GameLogic.pendingMessageId);
                closeMessage();
            }
        });
    }

    @Test
    public void d_bossIsBeatenAndTheSetEnds() {
        Emu.onUi(new Runnable() {
            public void run() {
                RulesTest.ready();
                int score = GameLogic.scoreValue;
                int first = GameLogic.levelTileMap[GameLogic.currentLevel][7];
                int total = GameLogic.levelTileMap[GameLogic.currentLevel][1];
                // The cores (palette 2) take hits until the boss is down.
                for (int n = 0; n < 10 && GameLogic.currentState == 4; n++) {
                    for (int i = first; i < first + total; i++) {
                        PackedCell tile = GameLogic.tileObjects[i];
                        if (tile.isActive() && tile.getPalette() == 2 && GameLogic.currentState == 4) {
                            GameLogic.destroyTile(5, i, 0, false);
                        }
                    }
                }
                assertTrue(BossController.isCleared());
                assertEquals(1, GameLogic.countBonusHits);
                assertTrue(GameLogic.scoreValue - score >= 10000);
                assertEquals(11, GameLogic.currentState);
            }
        });
        // The first boss beaten unlocks achievement 10: its pop-up holds play until FIRE.
        assertEquals(1, Achievements.achieved[10]);
        Emu.key('5');
        assertTrue("the set ends on the results screen", Emu.waitState(36, 5000));
        assertEquals(5, GameLogic.stageScore);
    }
}
