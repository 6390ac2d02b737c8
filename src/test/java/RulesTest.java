import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules of one story level, played through the real MIDlet: the player starts a story from the
 * main menu, and each test then drives GameLogic's own per-frame update in fixed 25 ms steps
 * inside one event-thread block, after placing the ball where the rule needs it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {
    static int[] ball;

    @BeforeClass
    public static void intoStoryPlay() {
        enterStory(false, -1);
    }

    /**
     * From the start to a story in play: main menu Play, Story, the help question (help on or
     * off), the briefing. boss >= 0 stands for the briefing's boss pick.
     */
    static void enterStory(boolean help, final int boss) {
        Emu.start();
        Emu.toMainMenu();
        Emu.select(2);
        assertTrue("play menu", Emu.waitState(2, 3000));
        Emu.select(0);
        assertTrue("help question", Emu.waitState(10, 3000));
        Emu.select(help ? 0 : 1);
        assertTrue("briefing", Emu.waitState(36, 3000));
        if (boss >= 0) {
            Emu.onUi(new Runnable() {
                public void run() {
                    GameLogic.startLevelCount = boss;
                }
            });
        }
        for (int i = 0; i < 20 && Emu.state() != 30; i++) {
            Emu.key('5');
            Emu.sleep(150);
        }
        assertTrue("in play", Emu.waitState(30, 5000));
        Emu.waitRules();
        assertEquals(4, GameLogic.currentState);
        assertEquals(1, GameLogic.gameMode);
        ball = GameLogic.layoutB[0];
    }

    /** Runs the game's per-frame update for about ms milliseconds, in 25 ms steps. */
    static void step(int ms) {
        for (int t = 0; t < ms; t += 25) {
            GameLogic.updateGame(25);
        }
    }

    /** Steps until the tile is gone or has lost a hit point; at most 1 s. */
    static void stepUntilHit(PackedCell tile) {
        int hp = tile.getHitPoints();
        for (int t = 0; t < 40 && tile.isActive() && tile.getHitPoints() == hp; t++) {
            GameLogic.updateGame(25);
        }
    }

    /** Only ball 0 in flight, no drops, nothing pending, play running. */
    static void ready() {
        GameLogic.paused = false;
        GameLogic.currentState = 4;
        GameLogic.phaseDuration = 0;
        for (int i = 0; i < 3; i++) {
            GameLogic.layoutB[i][1] = 0;
        }
        for (int i = 0; i < GameLogic.slotCount; i++) {
            GameLogic.layoutC[i][1] = 0;
        }
        for (int i = 0; i < GameLogic.unlockedFlags.length; i++) {
            GameLogic.unlockedFlags[i] = false;
        }
        GameLogic.lastTileColor = -1;
        GameLogic.streakMultiplier = 1;
    }

    /** Puts ball 0 in flight just below the tile, heading straight up. */
    static void aimAt(PackedCell tile) {
        ball[1] = 16;
        ball[4] = tile.getX() + tile.getWidth() / 2;
        ball[5] = tile.getY() + tile.getHeight() + ball[13] + 60;
        ball[6] = 0;
        ball[7] = -GameLogic.moveSpeed;
    }

    /** Power-ups off and the ball waiting on the paddle, so the loop between tests changes nothing. */
    static void park() {
        for (int type = 0; type < 31; type++) {
            GameLogic.deactivatePowerUp(type, 0, true, true);
        }
        ball[1] = 18;
        for (int i = 0; i < GameLogic.slotCount; i++) {
            GameLogic.layoutC[i][1] = 0;
        }
    }

    /** An active tile of the kind in the current level with free space below it, or -1. */
    static int findTile(int kind) {
        int first = GameLogic.levelTileMap[GameLogic.currentLevel][7];
        int total = GameLogic.levelTileMap[GameLogic.currentLevel][1];
        for (int i = first; i < first + total; i++) {
            PackedCell t = GameLogic.tileObjects[i];
            if (t.isActive() && t.getKind() == kind
                    && GameLogic.cellAt(t.getX() + t.getWidth() / 2, t.getY() + t.getHeight() + 300) == 0) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void ballBreaksBrickAndScores() {
        Emu.onUi(new Runnable() {
            public void run() {
                ready();
                int i = findTile(3);
                PackedCell tile = GameLogic.tileObjects[i];
                int score = GameLogic.scoreValue;
                int left = GameLogic.remainingTiles;
                int bricks = GameLogic.countDoubles;
                aimAt(tile);
                stepUntilHit(tile);
                assertFalse("the brick breaks", tile.isActive());
                assertEquals("its cell is free", 0, GameLogic.cellAt(tile.getX() + 10, tile.getY() + 10));
                assertEquals(50 * GameLogic.difficulty, GameLogic.scoreValue - score);
                assertEquals(left - 1, GameLogic.remainingTiles);
                assertEquals(bricks + 1, GameLogic.countDoubles);
                assertTrue("the ball bounces back", ball[7] > 0);
                park();
            }
        });
    }

    @Test
    public void levelRecordWithTwoEntriesReadsBoth() throws Exception {
        // One 1x1 level with two type-0 entries; the second sets theme 3 and a 3000 unit cycle.
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        out.writeByte(0);
        out.writeInt(0);
        out.write(new byte[] {1, 1, 1});
        out.writeShort(2);
        out.write(new byte[] {0, 1, 1, 9});
        out.writeShort(2000);
        out.writeShort(1000);
        out.write(new byte[] {1, 1, 0, 0});
        out.write(new byte[] {0, 3, 1, 9});
        out.writeShort(3000);
        out.writeShort(1000);
        out.writeByte(0);
        final java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray()));
        Emu.onUi(new Runnable() {
            public void run() {
                int theme = SceneRenderer.tileIndex;
                int width = GameLogic.tileWidthUnits;
                // A spare level slot and tiles past those in play.
                GameLogic.loadLevel(in, 0, 7, 590, 0);
                int readTheme = SceneRenderer.tileIndex;
                int readWidth = GameLogic.tileWidthUnits;
                SceneRenderer.tileIndex = theme;
                GameLogic.tileWidthUnits = width;
                assertEquals(1, GameLogic.levelTileMap[7][1]);
                assertTrue("the first entry's timed row", GameLogic.tileObjects[590].flipped);
                assertEquals("the second entry", 3, readTheme);
                assertEquals(3000, readWidth);
            }
        });
    }

    @Test
    public void multiHitBrickTakesItsHits() {
        Emu.onUi(new Runnable() {
            public void run() {
                ready();
                int i = findTile(3);
                PackedCell tile = GameLogic.tileObjects[i];
                // A two-hit brick (kind 4) in that place, as the level loader configures it.
                tile.configure(tile.getType(), 4, 3, 0, 0, tile.getCellX(), tile.getCellY());
                int score = GameLogic.scoreValue;
                aimAt(tile);
                stepUntilHit(tile);
                assertTrue("the first hit only cracks it", tile.isActive());
                assertEquals(0, tile.getHitPoints());
                assertEquals(score, GameLogic.scoreValue);
                aimAt(tile);
                stepUntilHit(tile);
                assertFalse("the second hit breaks it", tile.isActive());
                assertEquals(100 * GameLogic.difficulty, GameLogic.scoreValue - score);
                park();
            }
        });
    }

    @Test
    public void lastBallLostCostsALifeAndTheFiftiethUnlocksItsAchievement() {
        final int[] lives = new int[1];
        Emu.onUi(new Runnable() {
            public void run() {
                ready();
                GameLogic.livesLeft = 3;
                // 49 balls lost before: achievement 30 (type 10) unlocks at the 50th.
                GameLogic.countRescues = 49;
                ball[1] = 16;
                ball[4] = GameLogic.layoutA[0][4] > 3000 ? 300 : 6900;
                ball[5] = 16 * GameLogic.tilePixelHeight + 200;
                ball[6] = 0;
                ball[7] = GameLogic.moveSpeed;
                for (int t = 0; t < 40 && GameLogic.livesLeft == 3; t++) {
                    GameLogic.updateGame(25);
                }
                assertEquals(2, GameLogic.livesLeft);
                assertEquals(2, GameLogic.savedLives);
                assertEquals(7, GameLogic.currentState);
                assertEquals(0, Achievements.achieved[30]);
                // After the lost-ball pause play starts again with the ball on the paddle.
                step(1100);
                assertEquals(4, GameLogic.currentState);
                assertEquals(18, ball[1]);
                assertEquals(1, Achievements.achieved[30]);
                assertTrue("the unlock pop-up pauses play", GameLogic.paused && GameLogic.usingMainScreen);
                assertTrue(GameLogic.dialogShown[30]);
            }
        });
        int[] popUp = Emu.screen();
        Emu.key('5');
        assertFalse("FIRE closes the pop-up", GameLogic.paused);
        int[] play = Emu.screen();
        int x = GameLogic.dialogX + 20;
        int y = GameLogic.dialogY + 20;
        assertTrue("the pop-up is painted", popUp[y * 240 + x] != play[y * 240 + x]);
    }

    @Test
    public void powerUpIsRolledCaughtAndApplied() {
        Emu.onUi(new Runnable() {
            public void run() {
                ready();
                // The run's first roll.
                GameLogic.introStage = 0;
                int first = GameLogic.levelTileMap[GameLogic.currentLevel][7];
                int total = GameLogic.levelTileMap[GameLogic.currentLevel][1];
                int[] drop = GameLogic.layoutC[0];
                for (int i = first; i < first + total && drop[1] == 0; i++) {
                    PackedCell t = GameLogic.tileObjects[i];
                    if (t.isActive() && t.getKind() == 3) {
                        aimAt(t);
                        stepUntilHit(t);
                        ball[1] = 0;
                    }
                }
                assertEquals("a drop falls", 1, drop[1]);
                assertEquals("the first roll gives the twin emitters", 12, drop[2]);
                int caught = GameLogic.countSingles;
                int y = drop[5];
                step(100);
                assertTrue("it falls", drop[5] > y);
                // The paddle moves under it.
                GameLogic.layoutA[0][4] = drop[4] - GameLogic.layoutA[0][14] / 2;
                drop[5] = GameLogic.layoutA[0][5] - 100;
                step(50);
                assertEquals("caught", 0, drop[1]);
                assertEquals(caught + 1, GameLogic.countSingles);
                assertTrue("stored for FIRE", GameLogic.unlockedFlags[12]);
                assertEquals(1, GameLogic.countUnlocked());
                // FIRE with no ball on the paddle fires it: the emitters charge, then shoot.
                GameLogic.fireHeld = true;
                GameLogic.updateGame(25);
                assertFalse(GameLogic.unlockedFlags[12]);
                step(1200);
                assertTrue("the emitters shoot", GameLogic.rotationIndex > 0);
                park();
            }
        });
    }

    @Test
    public void powerUpStoredIsChosenWithUpAndDownAndFiredWithFire() {
        Emu.onUi(new Runnable() {
            public void run() {
                ready();
                park();
                ball[1] = 0;
                // Three stored, caught last to first: 21, then 10, then 4. Selection 0 is the
                // latest catch.
                int[] stored = {21, 10, 4};
                for (int i = 0; i < 3; i++) {
                    GameLogic.applyPowerUp(stored[i]);
                    GameLogic.slotWeights[stored[i]] = i;
                }
                GameLogic.menuSelection = 0;
                // UP from the first wraps to the last; FIRE fires only that one.
                GameLogic.handleKey('2', 0);
                GameLogic.handleKey('2', 1);
                GameLogic.handleKey('5', 0);
                GameLogic.updateGame(25);
                assertFalse("the laser is fired", GameLogic.unlockedFlags[4]);
                assertTrue(GameLogic.unlockedFlags[21] && GameLogic.unlockedFlags[10]);
                // DOWN from the last of the two left wraps to the first.
                GameLogic.handleKey('8', 0);
                GameLogic.handleKey('8', 1);
                GameLogic.handleKey('5', 0);
                GameLogic.updateGame(25);
                assertFalse("the pass-through is fired", GameLogic.unlockedFlags[21]);
                assertTrue(GameLogic.unlockedFlags[10]);
                park();
            }
        });
    }

    @Test
    public void mirrorPowerUpLastsTenSeconds() {
        Emu.onUi(new Runnable() {
            public void run() {
                ready();
                park();
                GameLogic.applyPowerUp(28);
                step(6000);
                assertTrue("still on after 6 s", GameLogic.isPowerUpActive(28));
                step(4100);
                assertFalse("off after 10 s", GameLogic.isPowerUpActive(28));
            }
        });
    }

    @Test
    public void speedUpPowerUpEndsWithItsFifteenSeconds() {
        Emu.onUi(new Runnable() {
            public void run() {
                ready();
                park();
                GameLogic.applyPowerUp(1);
                assertEquals(12, GameLogic.speedFactor);
                step(15100);
                assertFalse(GameLogic.isPowerUpActive(1));
                assertEquals("the ball's speed is back", 8, GameLogic.speedFactor);
            }
        });
    }

    @Test
    public void bonusRippleLiftsEachBrickByItsOwnAmount() {
        final int[] lifts = {Integer.MAX_VALUE, Integer.MIN_VALUE};
        Emu.onUi(new Runnable() {
            public void run() {
                // one frame painted with the ripple at its size for bricks 5 cells from its
                // centre, out of the level's rise (phase 2), which lifts the bricks too
                int phase = SceneRenderer.phase;
                SceneRenderer.phase = 0;
                GameLogic.bonusRemaining = 800;
                Graphics g = Image.createImage(240, 320).getGraphics();
                Display2.getGraphics().setGraphics(g);
                Emu.midlet.renderFrame(g);
                GameLogic.bonusRemaining = 0;
                SceneRenderer.phase = phase;
                // records: appearance, x, height, z, row; rows 0, 1 and 2 rest at 100, 75 and 50
                int[] records = (int[]) Emu.get(SceneRenderer.class, "particleData");
                int count = ((Integer) Emu.get(SceneRenderer.class, "popupCount")).intValue();
                int[] rest = {100, 75, 50};
                for (int j = 0; j < count; j += 5) {
                    int lift = records[j + 2] - rest[records[j + 4]];
                    lifts[0] = Math.min(lifts[0], lift);
                    lifts[1] = Math.max(lifts[1], lift);
                }
            }
        });
        assertEquals(0, lifts[0]);
        assertTrue("some brick rises", lifts[1] > 0);
        assertTrue("by at most its own lift of 20: " + lifts[1], lifts[1] <= 20);
    }

    @Test
    public void generatedLevelRecordsWhatItsPiecesCost() {
        Emu.onUi(new Runnable() {
            public void run() {
                Object inPlay = Emu.get(LevelGenerator.class, "instance");
                java.util.Random random = GameLogic.random;
                int difficulty = GameLogic.difficulty;
                // A fresh generator at difficulty 1, where each piece is worth its smallest weight.
                LevelGenerator.init();
                LevelGenerator gen = LevelGenerator.getInstance();
                GameLogic.difficulty = 1;
                try {
                    for (int seed = 0; seed < 20; seed++) {
                        GameLogic.random = new java.util.Random(seed);
                        // getDifficulty2's lowest budget, into a spare slot past the tiles in play
                        int n = gen.generate(7, 560, 30000, false);
                        // at the tile cap pairs are dropped and their cost kept
                        if (GameLogic.levelTileMap[7][2] >= 30) {
                            continue;
                        }
                        // the left half as breaking its tiles scores them; the right half mirrors it
                        gen.resetPerformance();
                        for (int i = 560; i < 560 + n; i++) {
                            PackedCell t = GameLogic.tileObjects[i];
                            if (t.getCellX() < 10) {
                                gen.accumulateCost(0, t.getType(), t.getKind(), t.getCellX(), t.getCellY());
                            }
                        }
                        assertEquals("seed " + seed, GameLogic.levelTileMap[7][6], Emu.get(gen, "totalCost"));
                    }
                } finally {
                    Emu.set(LevelGenerator.class, "instance", inPlay);
                    GameLogic.random = random;
                    GameLogic.difficulty = difficulty;
                }
            }
        });
    }

    @Test
    public void saveRecordRoundTripsToTheNextLaunch() {
        Emu.onUi(new Runnable() {
            public void run() {
                GameLogic.countTriples = 7;
                GameLogic.countCycles = 2;
                GameLogic.countExtraLives = 3;
                GameLogic.playerRating = 120;
                GameLogic.progressFlags = 5;
                Achievements.achieved[32] = 1;
                GameLogic.messageShown[8] = true;
                WallGameScreen.saveGameState();
            }
        });
        int rescues = GameLogic.countRescues;
        int singles = GameLogic.countSingles;
        int lives = GameLogic.savedLives;
        int score = GameLogic.savedStageCount;
        GameLogic.countTriples = 0;
        GameLogic.countRescues = 0;
        GameLogic.countSingles = 0;
        GameLogic.countCycles = 0;
        GameLogic.countExtraLives = 0;
        GameLogic.playerRating = 0;
        GameLogic.previousCount = 0;
        GameLogic.savedLives = 0;
        GameLogic.savedStageCount = 0;
        GameLogic.progressFlags = 0;
        Achievements.achieved[30] = 0;
        Achievements.achieved[32] = 0;
        GameLogic.dialogShown[30] = false;
        GameLogic.messageShown[8] = false;
        Emu.relaunch();
        assertEquals(7, GameLogic.countTriples);
        assertEquals(rescues, GameLogic.countRescues);
        assertEquals(singles, GameLogic.countSingles);
        assertEquals(2, GameLogic.countCycles);
        assertEquals(3, GameLogic.countExtraLives);
        assertEquals(120, GameLogic.playerRating);
        assertEquals(120, GameLogic.previousCount);
        assertEquals(lives, GameLogic.savedLives);
        assertEquals(score, GameLogic.savedStageCount);
        assertEquals(5, GameLogic.progressFlags);
        assertEquals(1, Achievements.achieved[30]);
        assertEquals(1, Achievements.achieved[32]);
        assertTrue(GameLogic.dialogShown[30]);
        assertTrue(GameLogic.messageShown[8]);
    }
}
