import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Training (menu action 2, game mode 3): unlocked by three achievements, it is started from the
 * menus and played against a clock (GameLogic.bonusScore, one unit per 250 ms blink while a ball
 * is in flight). Climbing to a new height gains time, a lost ball costs time, and an empty clock
 * ends the run on the results screen. The methods run in name order on one game (helpers:
 * RulesTest, TowerTest).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrainingTest {
    static int[] ball;

    @Test
    public void a_trainingFromTheMenusRunsTheClockDown() {
        Emu.start();
        Emu.toMainMenu();
        // Three achievements reach their counts; their pop-ups count as seen, as after a past run.
        Emu.onUi(new Runnable() {
            public void run() {
                GameLogic.countDrops = 50;
                GameLogic.countSingles = 100;
                GameLogic.countRescues = 50;
                java.util.Arrays.fill(GameLogic.dialogShown, true);
                Achievements.unlockMatching(-1);
            }
        });
        assertEquals(3, Achievements.countAchieved());
        Emu.select(2);
        assertTrue("play menu", Emu.waitState(2, 3000));
        Emu.select(2);
        assertTrue("training menu", Emu.waitState(19, 3000));
        // FIRE closes the one-time notice, then "Start training".
        Emu.key('5');
        Emu.select(1);
        assertTrue("briefing", Emu.waitState(36, 3000));
        Emu.frames(10);
        Emu.key('5');
        assertTrue("in play", Emu.waitState(30, 5000));
        Emu.waitRules();
        assertEquals(3, GameLogic.gameMode);
        assertEquals(1, GameLogic.difficulty);
        ball = GameLogic.layoutB[0];
        RulesTest.ball = ball;
        Emu.sleep(600);
        assertEquals("the clock waits while the ball is on the paddle", 400, GameLogic.bonusScore);
        Emu.key('5');
        for (int i = 0; i < 150 && GameLogic.bonusScore == 400; i++) {
            Emu.sleep(20);
        }
        assertTrue("the clock runs", GameLogic.bonusScore < 400);
        // its digits, drawn as the HUD draws the clock (scale 80/256), leave pixels: 15 for each 8
        final int[] px = new int[60 * 30];
        Emu.onUi(new Runnable() {
            public void run() {
                Image img = Image.createImage(60, 30);
                Graphics g = img.getGraphics();
                g.setColor(0);
                g.fillRect(0, 0, 60, 30);
                g.setColor(0xFFFFFF);
                SceneRenderer.drawAnimation(g, SceneRenderer.hudSprite, 30, 5, 88, 80, false, true);
                img.getRGB(px, 0, 60, 0, 0, 60, 30);
            }
        });
        int lit = 0;
        for (int i = 0; i < px.length; i++) {
            lit += (px[i] & 0xFFFFFF) != 0 ? 1 : 0;
        }
        assertTrue("clock pixels: " + lit, lit >= 30);
        assertTrue(GameLogic.totalPlayTime > 0);
        Emu.onUi(new Runnable() {
            public void run() {
                RulesTest.park();
            }
        });
    }

    @Test
    public void b_climbingToANewHeightGainsTime() {
        Emu.onUi(new Runnable() {
            public void run() {
                for (int height = 1; height <= 2; height++) {
                    RulesTest.ready();
                    // The gate goes to a ball hit: the second paddle comes in at the top.
                    int first = GameLogic.levelTileMap[GameLogic.currentLevel][7];
                    int total = GameLogic.levelTileMap[GameLogic.currentLevel][1];
                    for (int i = first; i < first + total; i++) {
                        if (GameLogic.tileObjects[i].isActive() && GameLogic.tileObjects[i].getKind() == 1) {
                            GameLogic.destroyTile(5, i, 0, false);
                        }
                    }
                    TowerTest.closeMessage();
                    assertEquals(2, GameLogic.stateMode);
                    RulesTest.ready();
                    GameLogic.bonusScore = 200;
                    int gained = GameLogic.totalBonus;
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
                    assertEquals(4, GameLogic.currentState);
                    // From level 1 up the levels shift down and a new top level is built.
                    assertEquals(1, GameLogic.currentLevel);
                    assertEquals(height, GameLogic.currentStreak);
                    assertEquals(height, GameLogic.maxStreak);
                    assertEquals(40, GameLogic.totalBonus - gained);
                    // 40 units, less at most one blink before the ball left
                    assertTrue("time gained: " + GameLogic.bonusScore, GameLogic.bonusScore >= 239);
                }
                RulesTest.park();
            }
        });
    }

    @Test
    public void c_lostBallCostsTimeAndAnEmptyClockEndsTraining() {
        Emu.onUi(new Runnable() {
            public void run() {
                RulesTest.ready();
                GameLogic.bonusScore = 100;
                int lives = GameLogic.livesLeft;
                // Out through the bottom, away from the paddle, on a level whose gate still stands.
                ball[1] = 16;
                ball[4] = GameLogic.layoutA[0][4] > 3000 ? 300 : 6900;
                ball[5] = 16 * GameLogic.tilePixelHeight + 200;
                ball[6] = 0;
                ball[7] = GameLogic.moveSpeed;
                for (int t = 0; t < 40 && GameLogic.currentState == 4; t++) {
                    GameLogic.updateGame(25);
                }
                assertEquals("the lost ball costs 60", 40, GameLogic.bonusScore);
                assertEquals(7, GameLogic.currentState);
                assertEquals("no life lost", lives, GameLogic.livesLeft);
                RulesTest.step(1100);
                assertEquals(4, GameLogic.currentState);
                assertEquals(18, ball[1]);
                // The last unit runs out in flight.
                GameLogic.bonusScore = 1;
                ball[1] = 16;
                ball[4] = 10 * GameLogic.tilePixelWidth;
                ball[5] = 8 * GameLogic.tilePixelHeight;
                ball[6] = GameLogic.moveSpeed;
                ball[7] = 0;
                RulesTest.step(250);
                assertEquals(0, GameLogic.bonusScore);
                assertEquals(9, GameLogic.currentState);
            }
        });
        // The loop ends the one second game-over pause with the results screen.
        assertTrue("results screen", Emu.waitState(36, 5000));
        assertTrue(GameLogic.gameOverFlag);
        Emu.frames(3);
        String[] lines = (String[]) Emu.get(WallGameScreen.messageScreen, "lines");
        String text = java.util.Arrays.toString(lines);
        assertTrue(text, text.indexOf("Best streak: 3") >= 0);
        assertTrue(text, text.indexOf("Bonus: 20") >= 0);
    }
}
