/*
 * Drives one game through the tower from a single test class, sharing its state through
 * GameLogic's static fields and the ball array that RulesTest sets. Any step that touches the game
 * runs its body inside Emu.onUi, and those steps assert the state codes (4 for play, 11, 14, 15,
 * 16) as they change. The closeMessage, breakGate and leave helpers chain up as a level climb:
 * break the gate, dismiss its message, then push the ball out and step until the state leaves 4.
 * TrainingTest reuses closeMessage, so it must keep working when no message is open.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One story set with help messages on, played up the tower: level 0 is cleared, the ball leaves
 * each level through the top once its gate is broken, and the fifth level holds the boss, which is
 * beaten; the results type out the set's text, and from the main menu the saved story continues
 * or starts again. In the new set the last ball going out at the bottom takes the game down a
 * level, and the bonus door leads to the bonus stage and back. The steps run in name order on one
 * game (helpers: RulesTest).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TowerTest {
    /**
     * The same array as RulesTest.ball; leave writes slots 4 and 5 in pixel units and slots 6 and
     * 7 in units of moveSpeed, so writes here move the live ball.
     */
    static int[] ball;

    @BeforeClass
    public static void intoStoryWithHelp() {
        // The briefing's pick: boss type 5, whose message once indexed past the messages.
        RulesTest.enterStory(true, 5);
        // Read only after enterStory, which is where RulesTest fills its ball reference.
        ball = RulesTest.ball;
        assertTrue("help on: the story's message holds play", GameLogic.paused);
        // The message is closed on the UI thread, and the assertion after it checks the result
        // from the test thread.
        Emu.onUi(new Runnable() {
            public void run() {
                closeMessage();
            }
        });
        assertFalse(GameLogic.paused);
    }

    /** Closes an open help message with FIRE, as the player does. */
    static void closeMessage() {
        // The guard sends no keys when play is not paused, so callers may use this helper after
        // any step whether or not a message opened.
        if (GameLogic.paused) {
            GameLogic.handleKey('5', 0);
            GameLogic.handleKey('5', 1);
        }
    }

    /** The gate of the current level goes to a ball hit: the second paddle comes in at the top. */
    static void breakGate() {
        // Slot 7 of a levelTileMap row is the level's first tile index and slot 1 its tile count,
        // so first 40 and total 30 cover indices 40 to 69.
        int first = GameLogic.levelTileMap[GameLogic.currentLevel][7];
        int total = GameLogic.levelTileMap[GameLogic.currentLevel][1];
        for (int i = first; i < first + total; i++) {
            // Only active kind-1 tiles are hit, so calling this on a level whose gate is already
            // gone does nothing.
            if (GameLogic.tileObjects[i].isActive() && GameLogic.tileObjects[i].getKind() == 1) {
                GameLogic.destroyTile(5, i, 0, false);
            }
        }
        // Breaking the gate can open a help message, which would pause play before the ball is
        // moved.
        closeMessage();
    }

    /** Sends the only ball out through the top (up) or past the bottom paddle; at most 0.5 s. */
    static void leave(boolean up) {
        RulesTest.ready();
        ball[1] = 16;
        // Going up, the ball starts at column 10; going down, x is 300 or 6900, two opposite ends
        // chosen by whether layoutA[0][4] exceeds 3000.
        ball[4] = up ? 10 * GameLogic.tilePixelWidth : GameLogic.layoutA[0][4] > 3000 ? 300 : 6900;
        // Going up, the ball starts at y 200 near the top; going down, it starts 200 pixels below
        // sixteen tile rows.
        ball[5] = up ? 200 : 16 * GameLogic.tilePixelHeight + 200;
        ball[6] = 0;
        ball[7] = up ? -GameLogic.moveSpeed : GameLogic.moveSpeed;
        // Twenty updates of 25 ms give the 0.5 s limit; the loop stops as soon as the state leaves
        // 4.
        for (int t = 0; t < 20 && GameLogic.currentState == 4; t++) {
            GameLogic.updateGame(25);
        }
    }

    @Test
    public void a_levelClearsWithItsBonus() {
        Emu.onUi(new Runnable() {
            public void run() {
                RulesTest.ready();
                // The brick from findTile(3) is spared, so the last hit lands on a known tile.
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
                // The score is read before the final hit so that the clear bonus can be isolated.
                int score = GameLogic.scoreValue;
                RulesTest.aimAt(GameLogic.tileObjects[last]);
                RulesTest.stepUntilHit(GameLogic.tileObjects[last]);
                assertEquals(0, GameLogic.remainingTiles);
                // The clear adds 50 per difficulty step plus 5000; at difficulty 2 that is 5100.
                assertEquals(50 * GameLogic.difficulty + 5000, GameLogic.scoreValue - score);
                assertEquals(11, GameLogic.currentState);
                // 900 ms of steps carry the clear state 11 back into play.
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
                // ball[1] is zeroed before the power-up fires, so it is launched with no ball in
                // flight.
                ball[1] = 0;
                GameLogic.applyPowerUp(5);
                GameLogic.fireHeld = true;
                RulesTest.step(4000);
                // The unlocked flag for power-up 5 going false shows that the missile was fired.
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
                // Four climbs take the game from level 0 to level 4, the fifth level.
                for (int level = 0; level < 4; level++) {
                    RulesTest.ready();
                    assertEquals(level, GameLogic.currentLevel);
                    assertEquals(0, GameLogic.stageKind);
                    breakGate();
                    assertEquals(2, GameLogic.stateMode);
                    leave(true);
                    assertEquals("the ball left through the top", 14, GameLogic.currentState);
                    // 1100 ms covers the transition in state 14 before the next level plays.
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
                // A 50 ms step lets the boss message open after the achievement pop-up is closed.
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
                // At least 10000 points are added across the boss hits and the clear.
                assertTrue(GameLogic.scoreValue - score >= 10000);
                assertEquals(11, GameLogic.currentState);
            }
        });
        // The first boss beaten unlocks achievement 10: its pop-up holds play until FIRE.
        assertEquals(1, Achievements.achieved[10]);
        // Sent from the test thread, where the pop-up must be dismissed before the results screen
        // can appear.
        Emu.key('5');
        assertTrue("the set ends on the results screen", Emu.waitState(36, 5000));
        // stageScore 5 records the five stages that the set took.
        assertEquals(5, GameLogic.stageScore);
    }

    @Test
    public void e_resultsTypeTheSetTextAndQuitKeepsTheStory() {
        final MessageScreen results = WallGameScreen.messageScreen;
        final String[] lines = (String[]) Emu.get(results, "lines");
        String template = Display2.getString(142);
        // The last line names chapter 2, stage 6: the set took stages 1-5.
        assertEquals(Display2.format(template.substring(template.lastIndexOf("\\n") + 2),
                new String[] {"", "", "", "", "2", "6"}), lines[lines.length - 1]);
        Emu.onUi(new Runnable() {
            public void run() {
                // Typed one character at a time after the splash, until every line is out.
                int partial = 0;
                // Updates in 25 ms steps, for at most 20000 ms, until lineIndex reaches the line
                // count.
                for (int t = 0; t < 20000 && index(results, "lineIndex") < lines.length; t += 25) {
                    results.update(25);
                    int chars = index(results, "charIndex");
                    // A frame counts only while the first line is partly typed; more than two such
                    // frames show that it came out a character at a time.
                    if (index(results, "lineIndex") == 0 && chars > 0 && chars < lines[0].length()) {
                        partial++;
                    }
                }
                assertTrue("the first line is typed out", partial > 2);
                assertEquals(lines.length, index(results, "lineIndex"));
            }
        });
        Emu.command(13);
        assertTrue("quit to the main menu", Emu.waitState(0, 5000));
        // On quit, savedStageCount is set to the final score.
        assertEquals(GameLogic.scoreValue, GameLogic.savedStageCount);
        assertEquals(5, GameLogic.stageScoreSaved);
    }

    /** An int field of the results screen. */
    static int index(MessageScreen results, String name) {
        // Emu.get returns the field boxed, so it is unboxed here.
        return ((Integer) Emu.get(results, name)).intValue();
    }

    @Test
    public void f_theSavedStoryContinuesWithFireOrStartsAgainWithNew() {
        int score = GameLogic.savedStageCount;
        // Set before the menus run, so the continued story must show 3 lives.
        GameLogic.savedLives = 3;
        // Round 0 continues with FIRE and then quits from pause; round 1 takes command 37, which
        // starts a new story.
        for (int round = 0; round < 2; round++) {
            Emu.frames(3);
            Emu.select(2);
            assertTrue(Emu.waitState(2, 3000));
            Emu.select(0);
            assertTrue("the help question came once", Emu.waitState(36, 3000));
            String[] lines = (String[]) Emu.get(WallGameScreen.messageScreen, "lines");
            // Only the first line's length is compared, because the briefing text is split into
            // several lines.
            assertEquals("the saved story briefing", Display2.getString(144).substring(0, lines[0].length()), lines[0]);
            Emu.frames(3);
            if (round == 0) {
                Emu.key('5');
            } else {
                Emu.command(37);
            }
            assertTrue("in play", Emu.waitState(30, 5000));
            Emu.frames(10);
            if (round == 0) {
                assertEquals("continued", 5, GameLogic.stageScore);
                assertEquals(score, GameLogic.scoreValue);
                assertEquals(3, GameLogic.livesLeft);
                // Pause, quit: the saved story stays.
                Emu.command(9);
                assertTrue(Emu.waitState(13, 3000));
                Emu.frames(3);
                Emu.select(2);
                assertTrue(Emu.waitState(0, 5000));
            }
        }
        assertEquals("a new story", 0, GameLogic.stageScore);
        assertEquals(0, GameLogic.scoreValue);
        assertEquals(5, GameLogic.livesLeft);
        assertEquals(0, GameLogic.savedStageCount);
        Emu.onUi(new Runnable() {
            public void run() {
                // Steps for up to 5 s (200 × 25 ms) until play starts, then closes any help
                // message.
                for (int i = 0; i < 200 && GameLogic.currentState != 4; i++) {
                    RulesTest.step(25);
                }
                closeMessage();
            }
        });
    }

    @Test
    public void g_lastBallOutAtTheBottomGoesDownALevel() {
        Emu.onUi(new Runnable() {
            public void run() {
                // One climb first, so that the drop from level 1 has level 0 below it.
                breakGate();
                leave(true);
                RulesTest.step(1100);
                assertEquals(1, GameLogic.currentLevel);
                breakGate();
                int lives = GameLogic.livesLeft;
                leave(false);
                assertEquals("the ball left through the bottom", 15, GameLogic.currentState);
                RulesTest.step(1100);
                assertEquals(0, GameLogic.currentLevel);
                assertEquals("no life lost", lives, GameLogic.livesLeft);
                // A positive ball[7] means the ball moves down, the opposite of the negative speed
                // that leave uses to go up.
                assertTrue("the ball comes in from the top", ball[1] != 0 && ball[7] > 0);
                RulesTest.park();
            }
        });
    }

    @Test
    public void h_bonusDoorLeadsToTheBonusStageAndBack() {
        Emu.onUi(new Runnable() {
            public void run() {
                int door = -1;
                int level = 0;
                // level is incremented once more after the door is found, hence the decrement
                // below; a door on level 2 exits the loop with 3, giving 2 again. If a level has
                // several kind-6 tiles, the last one is kept.
                for (; door < 0; level++) {
                    int first = GameLogic.levelTileMap[level][7];
                    for (int i = first; i < first + GameLogic.levelTileMap[level][1]; i++) {
                        if (GameLogic.tileObjects[i].getKind() == 6) {
                            door = i;
                        }
                    }
                }
                level--;
                // Climbs gate by gate until play reaches the door's level.
                while (GameLogic.currentLevel < level) {
                    breakGate();
                    leave(true);
                    RulesTest.step(1100);
                }
                RulesTest.ready();
                GameLogic.destroyTile(5, door, 0, false);
                assertEquals("the door is hit", 16, GameLogic.currentState);
                RulesTest.step(1100);
                closeMessage();
                RulesTest.step(100);
                assertEquals("the bonus stage", 5, GameLogic.currentLevel);
                assertEquals(3, GameLogic.stageKind);
                closeMessage();
                int lives = GameLogic.livesLeft;
                int score = GameLogic.scoreValue;
                // Level 5 is the bonus stage asserted above, so its tile range is read directly.
                int first = GameLogic.levelTileMap[5][7];
                // Every brick takes hits until the stage is clear; multi-hit bricks need more.
                for (int n = 0; n < 5 && GameLogic.currentState == 4; n++) {
                    for (int i = first; i < first + GameLogic.levelTileMap[5][1]; i++) {
                        if (GameLogic.tileObjects[i].isActive() && GameLogic.tileObjects[i].getKind() != 2) {
                            GameLogic.destroyTile(5, i, 0, false);
                        }
                    }
                }
                assertEquals(12, GameLogic.currentState);
                assertEquals("a life for the clear", lives + 1, GameLogic.livesLeft);
                assertTrue(GameLogic.scoreValue - score >= 7500);
                // Steps for up to 10 s (400 × 25 ms) until play resumes on a level other than the
                // bonus stage.
                for (int t = 0; t < 400 && (GameLogic.currentState != 4 || GameLogic.currentLevel == 5); t++) {
                    RulesTest.step(25);
                }
                assertEquals("back on the door's level", level, GameLogic.currentLevel);
                assertEquals(0, GameLogic.stageKind);
                RulesTest.park();
            }
        });
    }
}
