/*
 * Runs the rules of a paddle-and-ball tile-breaking game as one class of static state that a host
 * advances frame by frame. updateGame takes the elapsed milliseconds, updates timers and the score
 * animation, then calls advanceTime; that steps the tiles, runs the updateState machine keyed by
 * currentState, and flushes queued events to SceneRenderer.onCommand. Input comes through
 * handleKey, which only sets held and pressed flags that updatePlaying reads on the next game
 * step. Paddles, balls and falling pickups are plain int arrays in layoutA, layoutB and layoutC,
 * filled by initSprite; tiles are PackedCell objects in tileObjects, grouped per stage by the rows
 * of levelTileMap. Each frame collideSprite traces every ball and stores its nearest contact in
 * the ball array, handleCollision and destroyTile apply the rules for that contact, and updateBall
 * then moves or reflects the ball; sine and cosine read sineTable, so initTables has to run before
 * play.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * Every member is static, so the class holds one game at a time; the constants derived from
 * tileColumns and tileRows are computed once at class load, from their initial values of 12 and
 * 18.
 */
public class GameLogic {
    /**
     * Enables the digit-key shortcuts in handleKey that add bonus time, jump to other states,
     * cycle the power-up cursor and spawn a chosen pickup.
     */
    public static boolean debugMode = false;
    /**
     * Milliseconds before play proper starts: while above zero, updateGame keeps screen 14 up and
     * skips the game step, and command 14 or the key that maps to 53 in handleKey drops it to zero
     * at once.
     */
    public static int reserveTimer;
    /**
     * Running total of the milliseconds passed to updateTiles; getTilePhase adds each tile's
     * phaseOffset to it to find where the tile is in its cycle.
     */
    public static int tickCounter;
    /**
     * Length of the first part of a flipped tile's cycle, in the same milliseconds as tickCounter;
     * loadLevel reads it and tileGapUnits from the level stream, and getTileKind reports kind 2
     * for any phase at or past this value.
     */
    public static int tileWidthUnits;
    public static int tileGapUnits;
    /**
     * Number of size-up pickups stacked on the paddle, 0 to 4; applyPowerUp ignores a fifth and
     * resetPlayerSize puts it back to 0.
     */
    private static int expansionLevel;
    /**
     * Counts scripted first pickups: rollPowerUpType returns type 12 first, then type 9 once
     * currentLevel is at least 1, and rolls normally once this reaches 2.
     */
    public static int introStage = 0;
    /**
     * Milliseconds in which the first live ball was not at its launch state 18; updatePlaying
     * compares it with the GameConfig tables to raise the rating.
     */
    private static int airborneTime;
    /**
     * Grows over consecutive frames in which the rating bump in updatePlaying fires and drops to 0
     * on any other frame, on a destroyed tile and on a lost life; once it passes the valueTable43
     * entry the bump is held off.
     */
    private static int fallTimer;
    /**
     * Position of the chosen power-up in the order pickTarget produces; the keys mapping to 50 and
     * 56 step it with wrap-around, and updatePlaying clamps it to the number unlocked.
     */
    public static int menuSelection;
    /**
     * Set to -500 or 500 by a menu step and moved back toward 0 by the elapsed milliseconds in
     * updateState, so the selection slides for half a second.
     */
    public static int menuScrollOffset;
    /**
     * Set together with nextScreenCode 5 when a mode 1 run reaches a level end, and cleared on
     * game over so the end screen can tell the two apart.
     */
    public static boolean levelCleared = false;
    public static boolean levelFailed = false;
    /**
     * Milliseconds of slow motion: while above zero updateBall moves balls at a quarter of their
     * speed; stage messages set it to 2500 and updatePlaying counts it down.
     */
    public static int messageTimer;
    /**
     * The last live tile of a kind other than 2 that hasSingleTarget walked over in the current
     * stage.
     */
    public static PackedCell focusTile;
    /**
     * Stage counter that modes 1 and 3 raise by 5 at each level end; buildLevel divides it by 5 to
     * pick the palette, and highestStage adds currentLevel to it.
     */
    public static int stageScore = 0;
    public static int stageScoreSaved = 0;
    /**
     * Milliseconds spent in states 14 to 17; each of those states moves on once this passes 1000.
     */
    public static int phaseTimer;
    /**
     * Play time in mode 3, counted only once reserveTimer has run out; advanceBonusLevel turns it
     * into a difficulty.
     */
    public static int totalPlayTime;
    /**
     * Set to 1000 by power-up 21 and counted down in tickDropCooldown; while above 100,
     * traceSegment ignores tiles and updatePlaying skips paddle bounces.
     */
    public static int dropCooldown;
    /**
     * Runs 8000 ms from power-up 22; tickWobble counts it down and isPowerUpActive reports type 22
     * while it is above zero.
     */
    public static int wobbleTimer;
    public static int wobbleLevel;
    /**
     * Runs 8000 ms from power-up 23 and drives timeFraction in tickBlur.
     */
    public static int blurTimer;
    /**
     * Blend from 0 to 1 that tickBlur raises by one per second while blurTimer runs and lowers at
     * the same rate afterwards.
     */
    public static float timeFraction;
    /**
     * Selects the rule set: the code branches on modes 1, 2 and 3, and -1 means none has been
     * chosen.
     */
    public static int gameMode = -1;
    /**
     * 1 to 4; many tables are read at difficulty - 1, so it has to be at least 1 during play;
     * initTables sets 1 and computeRating returns 1 to 4.
     */
    public static int difficulty = -1;
    /**
     * True while a dialog is open; openDialog sets it and handleKey clears it when the dialog is
     * dismissed.
     */
    public static boolean paused = false;
    /**
     * Gate for showMessage: numbered messages open only while this is true, and a dismissed one is
     * marked shown only then.
     */
    public static boolean canPause = false;
    /**
     * Number of the message on screen; dismissing the dialog marks that number in messageShown.
     */
    public static int pendingMessageId;
    /**
     * One flag per message number 0 to 8, matching the nine dialogIds, so each message opens at
     * most once.
     */
    public static boolean[] messageShown = new boolean[9];
    /**
     * One flag per hint number, so showHint opens each hint once and saves the game state after
     * it.
     */
    public static boolean[] dialogShown = new boolean[33];
    /**
     * Two dialog screens: initMenu builds mainScreen with a title and a text line,
     * initLoadingScreen builds messageScreen with an animation, a fixed string and the message.
     */
    public static MenuScreen mainScreen;
    public static MenuScreen messageScreen;
    public static int pendingState = 0;
    /**
     * Action for applyPendingAction to run at the start of the next game step or phase change: 0
     * is none and 1 reloads the round in mode 2; it is cleared after one run.
     */
    public static int pendingAction;
    /**
     * Rounds cleared in mode 2; reaching 99 asks for screen 6 and 100 asks for screen 7 with no
     * lives left.
     */
    public static int roundsWon;
    public static int bestStageScore;
    /**
     * Set once per run when mode 2 meets a stage of kind 1, so that stage message and shake happen
     * once.
     */
    public static boolean finishing;
    /**
     * Top-left corner of the centred dialog, set by layoutDialog.
     */
    public static int dialogX = 0;
    public static int dialogY = 0;
    /**
     * Drives the marker orbit in markerX and markerY and the play time on the stats screen;
     * nothing in this class writes it.
     */
    public static int elapsedMillis;
    public static int lastAction;
    /**
     * Wall-clock time of the last resetTiming call.
     */
    public static long startTimeMillis;
    public static int viewportWidth;
    public static int viewportHeight;
    /**
     * Furthest stage reached in mode 1, -1 before any; the stats screen shows it plus one.
     */
    public static int highestStage = -1;
    /**
     * Snapshots of lives and score: loseLife fills savedLives, savedStageCount and savedBonus in
     * mode 1 and lifeCountDisplay and roundLives in mode 2, and applyPendingAction refreshes the
     * mode 2 pair.
     */
    public static int lifeCountDisplay = 5;
    public static int roundLives;
    public static int savedLives = 5;
    public static int savedStageCount;
    public static int savedBonus;
    /**
     * 512 samples of one full turn with a peak near 4096; null until initTables builds it.
     */
    private static int[] sineTable;
    public static Random random = new Random();
    /**
     * State of the integer generator stepped by nextRandomSeed.
     */
    public static int randomSeedState;
    /**
     * Grid sizes that seed the unit constants below; the constants keep the values computed from
     * 12 and 18 even if these fields change later.
     */
    public static int tileColumns = 12;
    public static int tileRows = 18;
    public static int tileSizeBase = GameLogic.tileColumns;
    /**
     * Fixed-point one, 12 * 30 = 360: contact normals and bounce directions are scaled by it, and
     * dotProduct divides by it.
     */
    public static final int tileUnit = GameLogic.tileSizeBase * 30;
    /**
     * One tile is 12 * 30 = 360 units wide and 18 * 30 = 540 units high, so the 20 by 17 tile
     * playfield used throughout spans 7200 by 9180 units.
     */
    public static final int tilePixelWidth = GameLogic.tileColumns * 30;
    public static final int tilePixelHeight = GameLogic.tileRows * 30;
    public static int startingLives = 3;
    /**
     * Milliseconds gathered toward the next 250 ms blink tick in updateFlashTimer.
     */
    public static int blinkAccumulator = 0;
    // True on the frame in which the 250 ms blink interval elapsed
    public static boolean tickFlag;
    /**
     * Set by the state machine during advanceTime and acted on by updateGame later in the same
     * frame.
     */
    public static boolean gameOverFlag = false;
    public static boolean levelEndFlag = false;
    /**
     * Key state written by handleKey: the side flags follow press and release, while fireHeld and
     * fireReleased last one game step because updateGame clears them after it.
     */
    public static boolean leftHeld = false;
    public static boolean rightHeld = false;
    public static boolean upHeld = false;
    public static boolean fireHeld = false;
    public static boolean fireReleased = false;
    /**
     * Session statistics for the stats screen and Achievements; resetCounters zeroes these
     * counters.
     */
    public static int countSingles;
    public static int countDoubles;
    public static int countTriples;
    public static int countQuads;
    public static int countSpecial;
    public static int countRescues;
    public static int countBonusHits;
    public static int countDrops;
    public static int countPerfect;
    public static int countRepeats;
    public static int countSpecialRounds;
    public static int countCombo;
    public static int countBonusDrops;
    public static int countExtraLives;
    /**
     * Skill estimate from 0 to maxRating, changed only in mode 1 through setRating; computeRating
     * turns it into the difficulty of the next level.
     */
    public static int playerRating;
    public static int progressFlags;
    public static int previousCount;
    public static int countCycles;
    /**
     * Rising rating limits from GameConfig; the last entry is the highest rating allowed.
     */
    private static final int[] ratingThresholds = GameConfig.valueTable42;
    private static final int maxRating = GameLogic.ratingThresholds[GameLogic.ratingThresholds.length - 1];
    /**
     * Milliseconds since the last lost life; loseLife takes more rating for a quick loss, and
     * startIntro sets it to 100000 so the first loss counts as slow.
     */
    private static int idleTime;
    /**
     * Both are set by a lost life and dropSuppressed also by falling to the stage below; while
     * clear they add rating when climbing a stage or clearing a stage of kind 1.
     */
    private static boolean dropSuppressed;
    private static boolean resetSuppressed;
    public static int[] softKeyCodes = {65550, -1};
    /**
     * stageMusicId is the track wanted for the stage, -1 for none, and playingMusicId the one last
     * started, so playStageMusic restarts music only on a change.
     */
    private static int stageMusicId;
    public static int playingMusicId;
    /**
     * Particle pacing: each is lowered by the elapsed time and fires a particle every 40 ms, for
     * target zones and hit zones.
     */
    private static int lastFlashTime;
    private static int flashAccumulator;
    /**
     * When true, dialogs go to messageScreen; when false, to mainScreen.
     */
    public static boolean usingMainScreen;
    private static int fastFallTimer;
    private static boolean sizeUpActive;
    private static boolean sizeDownActive;
    /**
     * When true, inZoneOrOutOfField stretches the zone height to 17 tiles and destroyTile does not
     * report costs to LevelGenerator.
     */
    public static boolean ghostActive;
    /**
     * Held true only while explodeChain runs, so checkTileHit breaks the marked tiles instead of
     * marking them again.
     */
    private static boolean freezeActive;
    /**
     * True when the current stage holds a live tile of kind 2, 4 or 5; pickups 20 and 29 spawn
     * only then.
     */
    private static boolean bonusRowActive;
    /**
     * Returned from updateGame every frame as the next screen to show: 5 at game over or a mode 1
     * level end, 4 from command 9, 6 and 7 from rounds 99 and 100.
     */
    public static int nextScreenCode;
    /**
     * Flat event buffer of 150 ints filled by queueEventCode and emptied by flushEventQueue; most
     * events take one int, code 10 takes three.
     */
    private static int[] eventQueue = new int[150];
    private static int eventQueueSize = 0;
    /**
     * Evaluates to 2, the number of pickup slots in layoutC.
     */
    public static final int slotCount = Math.max(Math.max(1, 1), Math.max(2, 2));
    /**
     * Paddle speeds in units per 1024 ms: speedCap is 20 * 360 = 7200, speedStep 720 as a starting
     * speed and maxSpeedStep 46080 as acceleration.
     */
    public static final int speedCap = 20 * GameLogic.tileUnit * 100 / 100;
    public static final int speedStep = 2 * GameLogic.tileUnit * 100 / 100;
    public static final int maxSpeedStep = 128 * GameLogic.tileUnit * 100 / 100;
    /**
     * Maps a message number 0 to 8 to the string id that showMessage shows.
     */
    private static final int[] dialogIds = {156, 157, 158, 159, 160, 161, 231, 238, 166};
    /**
     * Base score per tile kind (row) and difficulty (column); a kind 3 tile at difficulty 2 reads
     * row 3, column 1, so 100 points before the streak.
     */
    private static final int[][] levelSettings = {{0, 0, 0, 0}, {10, 10, 10, 10}, {1000, 1000, 1000, 1000}, {50, 100, 150, 200},
            {100, 200, 300, 400}, {200, 400, 600, 800}, {10, 10, 10, 10}};
    /**
     * Sprite arrays with shared slots: 0 type (4096 paddle, 4097 ball, 4098 pickup), 1 state, 2
     * flag, 3 age, 4 and 5 position, 6 and 7 velocity, 9 saved x or offset, 13 radius, 14 and 15
     * size, 16 to 23 the nearest contact; layoutA holds the bottom and top paddles.
     */
    public static int[][] layoutA = new int[2][25];
    /**
     * Up to three balls, state 0 unused, 16 flying, 17 held after a catch and 18 waiting on the
     * paddle to be launched.
     */
    public static int[][] layoutB = new int[3][25];
    /**
     * Falling pickups, one per active slot; slot 2 holds the power-up type.
     */
    public static int[][] layoutC = new int[GameLogic.slotCount][25];
    /**
     * True on the first updateState call after phaseElapsed was reset, so a state can run one-time
     * work.
     */
    public static boolean firstFrame = true;
    /**
     * State machine code handled by updateState: 1 new level, 2 intro, 3 start play, 4 playing, 5
     * stage change, 7 ball lost, 8 end of round, 9 game over, 11 wait then jump, 12 shock-wave
     * finish, 14 to 17 timed stage moves.
     */
    public static int currentState = 1;
    public static int previousState = 0;
    /**
     * Length of the current state in ms and the time spent in it; updateState caps phaseElapsed at
     * phaseDuration, so equality means the state has run out.
     */
    public static int phaseDuration = 0;
    public static int phaseElapsed = 0;
    /**
     * State and duration that state 11 switches to once its wait ends; advanceState puts them back
     * to 4 and 0.
     */
    public static int nextPhaseCode = 4;
    public static int nextPhaseTime = 0;
    public static int speedCapInit = GameLogic.speedCap;
    /**
     * Paddle acceleration whose sign follows the last direction the player reversed to.
     */
    public static int bounceAccel = GameLogic.maxSpeedStep;
    /**
     * Ball speed in eighths of moveSpeed: 8 is normal, power-up 0 sets 4, power-up 1 sets 12,
     * stage changes use 1, and loadLevel sets 10 for a kind 1 layout.
     */
    public static int speedFactor = 8;
    /**
     * Base ball speed, speed * tileUnit; the default is 12 * 360 = 4320, and updateSpeed sets it
     * per mode and difficulty.
     */
    public static int moveSpeed = 12 * GameLogic.tileUnit * 100 / 100;
    /**
     * speedFactor from before a stage change, restored when the change finishes.
     */
    public static int savedSpeed;
    public static int startLevelCount;
    /**
     * Number of layoutC slots in use: 1 in modes 1 and 2, 2 in mode 3.
     */
    private static int activeSlots = 1;
    /**
     * Milliseconds without a ball resting on a paddle or hitting a tile; past 12000 a type 4
     * pickup drops in updateGame.
     */
    public static int hitIdleTime = 0;
    public static int livesLeft = 5;
    public static int scoreValue = 0;
    public static int bestScoreValue = 0;
    public static int scoreBefore = 0;
    public static int scoreDisplay = 0;
    public static int scoreTimer = 0;
    /**
     * Score multiplier for consecutive ball hits on tiles of one palette, 1 to 20; a lost life
     * resets it.
     */
    public static int streakMultiplier = 1;
    /**
     * Palette of the last tile the ball broke, -1 after a reset, so the first hit never continues
     * a streak.
     */
    public static int lastTileColor = -1;
    /**
     * Mode 3 time bank from 0 to 999 that loses one on every 250 ms tick while the ball is in
     * play; when it reaches 0 the game ends.
     */
    public static int bonusScore = 0;
    /**
     * Stages climbed in a row in mode 3 and the best such run; each new best pays roundBonus into
     * the time bank.
     */
    public static int maxStreak = 0;
    public static int currentStreak = 0;
    /**
     * Bonus time gathered during a frame, folded into bonusScore and cleared at the end of
     * updatePlaying.
     */
    private static int pendingBonus = 0;
    /**
     * Per-difficulty rewards and costs set in startLevel: streak pay and threshold, stage clear
     * pay, climb pay and the time lost with a ball.
     */
    private static int targetScoreA = 0;
    private static int streakBonus = 0;
    private static int streakThreshold = 0;
    private static int hitBonus = 0;
    private static int shotBonus = 0;
    private static int roundBonus = 0;
    private static int lifeLoss = 0;
    public static int totalBonus = 0;
    /**
     * Per power-up type, the number of pickups collected since that type was last collected;
     * pickTarget lists the lowest first.
     */
    public static int[] slotWeights = new int[31];
    /**
     * The seven power-up types that are held and fired by the player; countUnlocked counts only
     * these.
     */
    public static final int[] stageTypes = {11, 10, 4, 6, 5, 21, 12};
    public static final int[][] tileGroups = {{7, 8, 9}, {2, 11}};
    /**
     * Thirty types, all enabled; the debug cursor, the random roll and loadLevel skip any type
     * switched off here.
     */
    public static final boolean[] typeEnabled = {true, true, true, true, true, true, true, true, true, true, true, true, true,
            true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true};
    public static final int[] zeroBuffer = {0, 0, 0, 0, 0};
    /**
     * One weight row per power-up type, read at difficulty - 1 by rollPowerUpType for a weighted
     * roll.
     */
    public static final int[][] spawnWeightTable = {GameConfig.valueTable01, GameConfig.valueTable02,
            GameConfig.valueTable03, GameConfig.valueTable04, GameConfig.valueTable05,
            GameConfig.valueTable06, GameConfig.valueTable07, GameConfig.valueTable08,
            GameConfig.valueTable09, GameConfig.valueTable10, GameConfig.valueTable11,
            GameConfig.valueTable12, GameConfig.valueTable13, GameConfig.valueTable14,
            GameConfig.valueTable15, GameConfig.valueTable16, GameConfig.valueTable17,
            GameConfig.valueTable18, GameConfig.valueTable19, GameConfig.valueTable20,
            GameConfig.valueTable21, GameConfig.valueTable22, GameConfig.valueTable23,
            GameConfig.valueTable24, GameConfig.valueTable25, GameConfig.valueTable26,
            GameConfig.valueTable27, GameConfig.valueTable28, GameConfig.valueTable29,
            GameConfig.valueTable30};
    public static int spawnWeightTotal;
    /**
     * Debug cursor over power-up types, moved by the key mapping to 55 and spawned by the key
     * mapping to 57.
     */
    private static int soundCursor = 6;
    /**
     * Width of the wall boxes checkWallHit tests: 7200 + 135 + 30 = 7365 units.
     */
    private static final int fieldBoundaryX = GameLogic.speedCap * 1 + 135 + 30;
    /**
     * Results of the three probes in collideSprite, eight ints each: squared distance, contact
     * point, normal, direction and packed cell.
     */
    private static int[][] collisionPoints = new int[3][8];
    /**
     * Offsets of the three probe points from the ball centre, as x and y pairs.
     */
    private static int[] collisionScratch = new int[6];
    /**
     * Scratch crossing points for collideWithPaddle: x and y where a vertical side is met, then x
     * and y where a horizontal side is met.
     */
    private static int[] collisionCorner = {-1, -1, -1, -1};
    /**
     * True when fire was pressed with no ball held, letting triggerPowerUp fire the chosen
     * power-up; updateGame clears it each step.
     */
    public static boolean fireBuffered = false;
    /**
     * Which power-up types are held and ready to fire, one flag per type number; clearUnlocked
     * empties it.
     */
    public static boolean[] unlockedFlags = new boolean[31];
    /**
     * Pulse barrage state: rotationLocked while power-up 12 runs, rotationTimer ramps 0 to 900,
     * and rotationIndex counts the 35 obstacles used.
     */
    public static boolean rotationLocked;
    public static int rotationTimer;
    public static int rotationIndex;
    /**
     * Up to 35 moving obstacles as x, y, angle and state, where state 1 is moving, 2 spent and 0
     * idle.
     */
    public static int[][] rotatingObstacles = new int[35][4];
    /**
     * Per paddle end, milliseconds since the barrage began and the time toward the next 60 ms
     * pulse.
     */
    public static int[] pulseCounters = new int[2];
    public static int[] pulseTimers = new int[2];
    public static int[][] trackedTargets = (int[][]) null;
    /**
     * Laser beam state: active, x, bottom y, top y, new-target flag, locked flag, hold time and
     * target tile index.
     */
    public static int[][] hitZones = new int[1][8];
    /**
     * Milliseconds of laser left, counted down only for beam 0 in tickHitZone.
     */
    public static int hazardTimer = 0;
    /**
     * Upward drift of a moving platform, -5 * 540 = -2700 units per 1024 ms.
     */
    public static final int gravityStep = -5 * GameLogic.tilePixelHeight;
    /**
     * Moving platform state: active, previous x, x, y, x speed, done flag and hit tile index.
     */
    public static int[][] movingPlatforms = new int[1][7];
    /**
     * Shock wave: bonusPhase 1 while running, bonusCountdown falls from 1600 and bonusRemaining
     * rises as 1600 minus it.
     */
    public static int bonusPhase;
    public static int bonusCountdown;
    public static int bonusRemaining;
    /**
     * Set when a tile of kind 6 is seen during a shock wave, so its end switches to state 16.
     */
    private static boolean bonusDropPending = false;
    /**
     * Colour lock: 0 idle, 1 armed by power-up 7, 2 locked on lockedTargetIndex until updateEntity
     * fires the sweep.
     */
    private static int lockState;
    private static int lockedTargetIndex;
    public static final int spawnOffsetX = 3 * GameLogic.tilePixelWidth / 2;
    /**
     * Marker blast: 0 idle, 1 counting moveCountdown down from 2000 ms, 2 ready for updateEntity
     * to fire.
     */
    public static int moveState = 0;
    public static int moveCountdown;
    /**
     * Orbit centres of the markers that circle balls, one per ball slot, and which of them are
     * live.
     */
    public static int[][] markerPositions = new int[3][2];
    public static boolean[] markerActive = new boolean[3];
    /**
     * Starting vertical speed of a launched target zone, -5 * 540 = -2700 units per 1024 ms, so it
     * starts upward.
     */
    public static final int fallDrift = -5 * GameLogic.tilePixelHeight;
    /**
     * Target zone state: active, x, previous y, y, vertical speed, time left, stage and hit tile
     * index.
     */
    public static int[][] targetZones = new int[1][8];
    /**
     * Power-up timers in milliseconds, each lowered in its tick method; most power-ups count as
     * active while the timer is above zero.
     */
    public static int magnetTimer;
    public static int shieldTimer = 0;
    public static boolean fastFallActive;
    public static int freezeTimer = 0;
    public static boolean shakeFlag = false;
    public static int slowTimer = 0;
    public static int multiplierTimer = 0;
    public static int multiplierValue = 1;
    private static int speedBoostTimer = 0;
    private static boolean speedBoostActive = false;
    private static int doubleScoreTimer = 0;
    public static int sizeTimer = 0;
    public static int ghostTimer = 0;
    public static int widenTimer = 0;
    public static int pierceTimer = 0;
    public static boolean pierceActive;
    public static int gravityTimer = 0;
    public static boolean gravityActive;
    public static int mirrorTimer = 0;
    public static boolean mirrorActive = false;
    public static boolean mirrorPending = false;
    public static int playerCount = 2;
    /**
     * One row per stage: 0 stage kind, 1 tile count, 2 breakable tiles left, 3 packed zone, 4 y
     * offset, 5 passed to LevelGenerator, 7 index of the first tile.
     */
    public static int[][] levelTileMap = new int[8][8];
    /**
     * Tile pool shared by all stages; each stage owns the run of levelTileMap[level][1] entries
     * from levelTileMap[level][7].
     */
    public static PackedCell[] tileObjects = new PackedCell[600];
    /**
     * Chain marks for the freeze power-up: 1 marked, -1 cleared by clearChainFlags.
     */
    public static int[] tileFlagA = new int[600];
    public static int[] tileFlagB = new int[600];
    /**
     * Number of regular stages built by buildLevel; the slot at this index holds the loaded bonus
     * layout.
     */
    private static int levelTileCount;
    /**
     * Copy of the current stage's breakable count; checkTileHit lowers both together and a stage
     * counts as clear at 0.
     */
    public static int remainingTiles;
    public static int currentLevel;
    /**
     * Pending stage change: 1 up one stage, 2 down one, 3 back from the bonus stage, 4 into it; 0
     * none.
     */
    public static int stateSwitchFlag = 0;
    /**
     * 1 with only the bottom paddle, 2 once the top paddle exists and the top and bottom edges
     * lead to other stages.
     */
    public static int stateMode = 1;
    /**
     * Kind of the current stage from levelTileMap: 0 regular, 1 handled by BossController, 3 a
     * loaded bonus layout.
     */
    public static int stageKind = 0;
    /**
     * Stage to return to after the bonus stage.
     */
    private static int savedStageIndex;
    /**
     * Power-up types read from a level file, used when the random roll does not use the weight
     * table; the primary list serves stages of kind 1.
     */
    private static int[] fallbackSpawnList = new int[31];
    private static int fallbackCount;
    private static int[] primarySpawnList = new int[31];
    private static int primarySpawnCount;
    /**
     * Thousands separator for formatNumber; a space means no grouping.
     */
    private static char numberSeparator;
    private static char[] numberBuffer = new char[16];

    /**
     * Sums the counters for kinds 3, 4, 5 and 2 from destroyTile; countSingles is left out.
     */
    public static final int countTotalHits() {
        return countDoubles + countTriples + countQuads + countSpecial;
    }

    /**
     * Zeroes the per-session statistics; the rating fields are kept.
     */
    public static final void resetCounters() {
        countSingles = 0;
        countDoubles = 0;
        countTriples = 0;
        countQuads = 0;
        countSpecial = 0;
        countRescues = 0;
        countBonusHits = 0;
        countPerfect = 0;
        countSpecialRounds = 0;
        countRepeats = 0;
        countDrops = 0;
        countCombo = 0;
        countBonusDrops = 0;
        countExtraLives = 0;
    }

    /**
     * Records the view size and resets the end flags, blink clock, streak and keys; currentState 1
     * makes the next updateState build a new level.
     */
    public static final void initViewport(int width, int height) {
        GameLogic.viewportWidth = width;
        GameLogic.viewportHeight = height;
        gameOverFlag = false;
        levelEndFlag = false;
        levelCleared = false;
        blinkAccumulator = 0;
        currentState = 1;
        streakMultiplier = 1;
        lastTileColor = -1;
        resetKeyState();
    }

    /**
     * Puts lives, scores and the bonus bank back to their starting values and asks for a new level
     * on the next step.
     */
    public static void resetPlayState() {
        currentState = 1;
        livesLeft = 5;
        scoreValue = 0;
        bestScoreValue = 0;
        stageScore = 0;
        scoreBefore = 0;
        bonusScore = 0;
        reserveTimer = 0;
    }

    /**
     * Reads the display size, then sets up handlers, menus and the level generator in that order.
     */
    public static void init() {
        viewportWidth = Display2.getWidth();
        viewportHeight = Display2.getHeight();
        initSystems();
        initMenu();
        LevelGenerator.init();
    }

    /**
     * Raises the score and starts the 500 ms count-up from the old value; 999999990 plus 50 is
     * capped at 999999999.
     */
    public static final void addScore(int amount) {
        scoreBefore = scoreValue;
        scoreTimer = 0;
        scoreValue += amount;
        scoreValue = Math.min(scoreValue, 999999999);
        SceneRenderer.dangerTime = 6000;
        SceneRenderer.dangerCount++;
    }

    /**
     * Fixed count used elsewhere; buildLevel does not read it.
     */
    public static final int levelCount() {
        return 11;
    }

    /**
     * Advances one frame and returns the next screen code; screen switching, the dialog path,
     * timers and the game step run in the order below.
     */
    public static final int updateGame(int elapsed) {
        if (!paused) {
            if (reserveTimer > 0) {
                Display2.clearSoftKeys();
                Display2.switchScreen(14, 1);
            } else {
                Display2.clearSoftKeys();
                Display2.switchScreen(9, 0);
            }
        }
        // While a dialog is up and the renderer is in phase 1 past 1000, frames go to the dialog
        // screen and the game stands still; a paused frame outside that renderer phase still runs
        // the step below.
        if (paused && SceneRenderer.phase == 1 && SceneRenderer.phaseCounter > 1000) {
            if (usingMainScreen) {
                messageScreen.update(elapsed);
            } else {
                mainScreen.update(elapsed);
            }
            reserveTimer = 0;
        } else {
            // A pending action runs before any timer moves, so a reloaded round starts from fresh
            // timing.
            applyPendingAction();
            reserveTimer = Math.max(0, reserveTimer - elapsed);
            scoreTimer += elapsed;
            hitIdleTime += elapsed;
            idleTime += elapsed;
            if (reserveTimer <= 0) {
                if (gameMode == 3) {
                    totalPlayTime += elapsed;
                }
                // A stage with no breakable tiles left keeps the idle clock at zero, so no help
                // pickup drops there.
                if (levelTileMap[currentLevel][2] == 0) {
                    hitIdleTime = 0;
                }
                // After 12 seconds without a catch or a tile hit, a type 4 pickup drops from the
                // middle of the field, x = 20 * 360 / 2 = 3600, at the height of one tile below
                // the stage top.
                if (hitIdleTime > 12000 && typeEnabled[4]) {
                    hitIdleTime = 0;
                    spawnPowerUp(resolveY(currentLevel, 20 * tilePixelWidth / 2, true),
                            resolveY(currentLevel, tilePixelHeight, false), 4);
                }
                // Score count-up: with scoreBefore 100, scoreValue 600 and 250 ms elapsed, the
                // display shows 100 + 500 * 250 / 500 = 350.
                if (scoreTimer < 500) {
                    scoreDisplay = scoreBefore + (scoreValue - scoreBefore) * scoreTimer / 500;
                } else {
                    scoreDisplay = scoreValue;
                }
                updateFlashTimer(elapsed);
                advanceTime(elapsed, true);
                SceneRenderer.update(elapsed);
                // Level end: every held power-up is dropped, then mode 2 counts a won round worth
                // 1000 while modes 1 and 3 move the stage counter on by 5.
                if (levelEndFlag) {
                    refreshTiles(true, false, gameMode == 1 || gameMode == 2);
                    if (gameMode != 1 && gameMode != 3) {
                        roundsWon++;
                        countCombo++;
                        addScore(1000);
                        // Below 99 the next round reloads through pendingAction; round 99 also
                        // asks for screen 6, and round 100 ends the run with screen 7.
                        if (roundsWon < 99) {
                            setPendingAction(1);
                        } else if (roundsWon == 99) {
                            nextScreenCode = 6;
                            setPendingAction(1);
                        } else if (roundsWon == 100) {
                            nextScreenCode = 7;
                            WallGameScreen.livesRemaining = 0;
                        }
                    } else {
                        stageScore += 5;
                        currentLevel = 0;
                        if (gameMode == 1) {
                            stageScoreSaved = stageScore;
                            levelCleared = true;
                            nextScreenCode = 5;
                        } else {
                            levelEndFlag = false;
                        }
                    }
                }
                // Game over drops every power-up and its unlocked flags, keeps the mode 1 stage
                // count as the best, and asks for screen 5.
                if (gameOverFlag) {
                    refreshTiles(true, false, true);
                    levelCleared = false;
                    if (gameMode == 1) {
                        bestStageScore = stageScore;
                    }
                    nextScreenCode = 5;
                }
                // Fire lasts one game step: both edges are cleared, and fireBuffered copies the
                // already cleared fireHeld, so it ends false too.
                fireHeld = false;
                fireReleased = false;
                fireBuffered = fireHeld;
            }
        }
        return nextScreenCode;
    }

    /**
     * Blink clock: adding 20 ms to 240 gives 260, which passes 250, leaves 10 and raises tickFlag
     * for this frame only.
     */
    private static void updateFlashTimer(int elapsed) {
        blinkAccumulator += elapsed;
        if (blinkAccumulator >= 250) {
            blinkAccumulator -= 250;
            tickFlag = true;
        } else {
            tickFlag = false;
        }
    }

    /**
     * Takes a key event where type 3 is a command, 0 a press and 1 a release; digit keys compare
     * with keyToCode results 48 to 57.
     */
    public static final void handleKey(int keyCode, int type) {
        // The skip key ends the opening wait at once and switches to the play screen.
        if (reserveTimer > 0 && (type == 3 && keyCode == 14 || type == 0 && Display2.keyToCode(keyCode) == 53)) {
            reserveTimer = 0;
            Display2.clearSoftKeys();
            Display2.switchScreen(9, 0);
        }
        if (paused) {
            // Dismissing a dialog resumes play, resets timing so the paused time is not counted,
            // and marks the message shown and saves, but only for numbered messages while canPause
            // holds.
            if (type == 3 && keyCode == 1 || type == 0 && Display2.keyToCode(keyCode) == 53) {
                paused = false;
                Display2.clearSoftKeys();
                Display2.switchScreen(9, 0);
                resetTiming();
                if (!messageShown[pendingMessageId] && canPause) {
                    messageShown[pendingMessageId] = true;
                    WallGameScreen.saveGameState();
                }
            } else if (usingMainScreen) {
                messageScreen.handleKey(keyCode, type);
            } else {
                mainScreen.handleKey(keyCode, type);
            }
        } else {
            int key = Display2.keyToCode(keyCode);
            if (type == 3) {
                if (keyCode == 9) {
                    GameLogic.nextScreenCode = 4;
                }
            } else if (type == 0) {
                // Presses are ignored while the opening wait runs.
                if (reserveTimer <= 0) {
                    switch (key) {
                        case 48:
                            if (debugMode && gameMode == 3) {
                                bonusScore += 400;
                            }
                            break;
                        case 49:
                            if (debugMode && gameMode == 2) {
                                currentState = 8;
                            } else if (debugMode && (gameMode == 1 || gameMode == 3)) {
                                currentState = 14;
                            }
                            break;
                        // Steps the power-up selection back with wrap-around; with three unlocked,
                        // stepping back from 0 gives 2.
                        case 50:
                            {
                                int unlockedCount = countUnlocked();
                                if (unlockedCount > 1) {
                                    menuSelection--;
                                    menuScrollOffset = -500;
                                    if (menuSelection < 0) {
                                        menuSelection = unlockedCount - 1;
                                    }
                                }
                                break;
                            }
                        case 51:
                            if (debugMode && (gameMode == 1 || gameMode == 3)) {
                                currentState = 8;
                            }
                            break;
                        case 52:
                            leftHeld = true;
                            break;
                        case 53:
                            fireHeld = true;
                            break;
                        case 54:
                            rightHeld = true;
                            break;
                        case 55:
                            if (debugMode) {
                                // Steps to the next enabled type with wrap-around; the loop ends
                                // because at least one type is enabled.
                                do {
                                    soundCursor++;
                                    if (soundCursor >= typeEnabled.length) {
                                        soundCursor = 0;
                                    }
                                } while (!typeEnabled[soundCursor]);
                                SceneRenderer.showMessage(soundCursor);
                            }
                            break;
                        // Steps the power-up selection forward with wrap-around and slides the
                        // other way.
                        case 56:
                            {
                                int unlockedCount = countUnlocked();
                                if (unlockedCount > 1) {
                                    menuSelection++;
                                    menuScrollOffset = 500;
                                    if (menuSelection >= unlockedCount) {
                                        menuSelection = 0;
                                    }
                                }
                                break;
                            }
                        // Debug drop of the power-up under soundCursor at the same place as the
                        // idle drop.
                        case 57:
                            if (debugMode) {
                                spawnPowerUp(resolveY(currentLevel, 20 * tilePixelWidth / 2, true),
                                        resolveY(currentLevel, tilePixelHeight, false), soundCursor);
                            }
                            break;
                        default:
                            break;
                    }
                }
            } else if (type == 1) {
                // Releases clear the side flags; releasing fire only sets fireReleased for this
                // step.
                switch (key) {
                    case 52:
                        leftHeld = false;
                        break;
                    case 53:
                        fireReleased = true;
                        break;
                    case 54:
                        rightHeld = false;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public static final void resetKeyState() {
        leftHeld = false;
        rightHeld = false;
        upHeld = false;
        fireHeld = false;
        fireReleased = false;
    }

    /**
     * Tiles stand still during the stage moves of states 14 to 16; with flush false the queued
     * events are dropped without being sent.
     */
    public static void advanceTime(int elapsed, boolean flush) {
        if (currentState != 14 && currentState != 15 && currentState != 16) {
            updateTiles(elapsed);
        }
        updateState(elapsed);
        if (flush) {
            flushEventQueue();
        } else {
            eventQueueSize = 0;
        }
    }

    // Event 10 carries its sub-type above the low byte and takes three slots
    public static void queueEventCode(int code, int arg1, int arg2) {
        // Flushes at 147 so that even a three-int event still fits in the 150 slots.
        if (eventQueueSize >= 147) {
            Notifier.showMessage(new StringBuffer().append("NOTE: event queue is full and will be cleared ").append(code).toString());
            flushEventQueue();
        }
        // One-int events pack the code in the top 8 bits and two arguments below, 8 and 16 bits
        // wide; the second list swaps which argument gets 8 bits. With code 11, arg1 2 and arg2
        // 300 the entry is 11 << 24 | 2 << 16 | 300.
        switch (code & 0xff) {
            case 10:
                // The code and its shifted sub-type fill the first int and the two arguments the
                // next ints; the increment after the switch accounts for the third.
                eventQueue[eventQueueSize++] = code << 24 | code >> 8;
                eventQueue[eventQueueSize++] = arg1;
                eventQueue[eventQueueSize] = arg2;
                break;
            case 11:
            case 12:
            case 13:
            case 15:
            case 35:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
                eventQueue[eventQueueSize] = code << 24 | (arg1 & 0xff) << 16 | arg2 & 0xffff;
                break;
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 37:
            case 71:
            case 74:
            case 76:
            case 77:
            case 78:
            case 79:
            case 83:
            case 84:
            case 85:
                eventQueue[eventQueueSize] = code << 24 | (arg2 & 0xff) << 16 | arg1 & 0xffff;
                break;
            default:
                break;
        }
        // Every call takes at least one int, including codes in neither list.
        eventQueueSize++;
    }

    /**
     * Decodes each entry from its top byte and hands it to SceneRenderer.onCommand in queue order,
     * then empties the queue; for codes in neither list arg1 and arg2 keep the previous entry's
     * values, 0 at first.
     */
    public static void flushEventQueue() {
        int code = 0;
        int arg1 = 0;
        int arg2 = 0;
        for (int i = 0; i < eventQueueSize; i++) {
            int type = eventQueue[i] >> 24;
            switch (type) {
                case 10:
                    // A code 10 entry consumes the next two ints as its arguments, which is why i
                    // advances inside the loop.
                    type |= eventQueue[i++] << 8;
                    arg1 = eventQueue[i++];
                    arg2 = eventQueue[i];
                    break;
                case 11:
                case 12:
                case 13:
                case 15:
                case 35:
                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                    arg1 = eventQueue[i] >> 16 & 0xff;
                    arg2 = eventQueue[i] & 0xffff;
                    break;
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 37:
                case 71:
                case 74:
                case 76:
                case 77:
                case 78:
                case 79:
                case 83:
                case 84:
                case 85:
                    arg1 = eventQueue[i] & 0xffff;
                    arg2 = eventQueue[i] >> 16 & 0xff;
                    break;
                default:
                    break;
            }
            SceneRenderer.onCommand(type, arg1, arg2);
        }
        eventQueueSize = 0;
    }

    private static void initSystems() {
        initHandlers();
    }

    /**
     * Maps stage numbers 15 to 23 to start-up steps; values outside that range do nothing.
     */
    public static void dispatchStage(int stage) {
        switch (stage - 15) {
            case 0:
                SceneRenderer.setPhase(2);
                stageMusicId = -1;
                playingMusicId = -1;
                break;
            case 1:
                startLevel();
                break;
            case 2:
                SceneRenderer.resetGame();
                break;
            case 3:
                startIntro();
                break;
            case 4:
                SceneRenderer.startTimer(phaseDuration);
                break;
            case 5:
                startPlaying();
                break;
            case 6:
                SceneRenderer.pauseGame();
                break;
            case 7:
                SceneRenderer.clearMatchingEffects(0);
                break;
            case 8:
                SceneRenderer.checkReady();
                break;
            default:
                break;
        }
    }

    /**
     * Runs the current state for one frame; a state change queues event 40 before the new state's
     * first frame.
     */
    public static void updateState(int elapsed) {
        // firstFrame is judged before phaseElapsed grows, so it is true exactly on the first frame
        // after phaseElapsed was reset.
        firstFrame = phaseElapsed == 0;
        // Capping at phaseDuration lets states test phaseElapsed == phaseDuration as the end of
        // their time.
        phaseElapsed = Math.min(phaseElapsed + elapsed, phaseDuration);
        if (menuScrollOffset != 0) {
            if (menuScrollOffset > 0) {
                menuScrollOffset = Math.max(0, menuScrollOffset - elapsed);
            } else {
                menuScrollOffset = Math.min(0, menuScrollOffset + elapsed);
            }
        }
        if (currentState != previousState) {
            queueEventCode(40, currentState, phaseDuration);
        }
        previousState = currentState;
        switch (currentState) {
            // State 1 falls through into state 2: a new level is set up and its intro runs in the
            // same frame, ending in state 3.
            case 1:
                startLevel();
            case 2:
                startIntro();
                break;
            case 3:
                startPlaying();
                break;
            case 4:
                updatePlaying(elapsed);
                break;
            case 5:
                updateTransition(elapsed);
                break;
            case 7:
                updateBallLost();
                break;
            case 8:
                updateEndOfRound();
                break;
            case 9:
                updateGameOver();
                break;
            case 11:
                advanceState();
                break;
            // After the shock wave of a cleared bonus layout has run its time, state 11 waits 800
            // ms and then changes stage with flag 3 for 250 ms.
            case 12:
                tickShockWave(elapsed);
                if (phaseElapsed == phaseDuration) {
                    bonusRemaining = 0;
                    currentState = 11;
                    phaseDuration = 800;
                    phaseElapsed = 0;
                    stateSwitchFlag = 3;
                    nextPhaseCode = 5;
                    nextPhaseTime = 250;
                }
                break;
            // States 14 to 17 wait one second on phaseTimer, then start their stage move or bonus
            // entry or exit.
            case 14:
                phaseTimer += elapsed;
                if (phaseTimer > 1000) {
                    moveUpLevel();
                }
                break;
            case 15:
                phaseTimer += elapsed;
                if (phaseTimer > 1000) {
                    moveDownLevel();
                }
                break;
            case 16:
                phaseTimer += elapsed;
                if (phaseTimer > 1000) {
                    enterBonusStage();
                }
                break;
            case 17:
                phaseTimer += elapsed;
                if (phaseTimer > 1000) {
                    leaveBonusStage();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Prepares a new level: slots, difficulty, speed, power-ups, sprites and the per-difficulty
     * rewards; the actual layout is built in startIntro.
     */
    private static void startLevel() {
        switch (gameMode) {
            case 1:
                activeSlots = 1;
                break;
            case 2:
                activeSlots = 1;
                break;
            case 3:
                activeSlots = 2;
                break;
            default:
                break;
        }
        // Mode 1 picks its difficulty from the rating before speed and rewards depend on it.
        if (gameMode == 1) {
            difficulty = computeRating();
            if (highestStage < 0) {
                highestStage = 0;
            }
        }
        updateSpeed();
        resetLevel();
        airborneTime = 0;
        fallTimer = 0;
        finishing = false;
        paused = false;
        resetSprites(0, true);
        Achievements.clearEarned();
        if (gameMode != 2) {
            LevelGenerator.getInstance().resetPerformance();
        }
        nextPhaseCode = 4;
        nextPhaseTime = 0;
        stateSwitchFlag = 0;
        // Difficulties 1 and 2 share one set of rewards; 3 and 4 pay more per clear and cost more
        // per lost ball.
        switch (difficulty) {
            case 1:
                targetScoreA = 400;
                bonusScore = 400;
                streakBonus = 4;
                streakThreshold = 3;
                hitBonus = 40;
                shotBonus = 100;
                lifeLoss = 60;
                roundBonus = 40;
                break;
            case 2:
                targetScoreA = 400;
                bonusScore = 400;
                streakBonus = 4;
                streakThreshold = 3;
                hitBonus = 40;
                shotBonus = 100;
                lifeLoss = 60;
                roundBonus = 40;
                break;
            case 3:
                targetScoreA = 560;
                bonusScore = 560;
                streakBonus = 4;
                streakThreshold = 3;
                hitBonus = 60;
                shotBonus = 140;
                lifeLoss = 80;
                roundBonus = 40;
                break;
            case 4:
                targetScoreA = 600;
                bonusScore = 600;
                streakBonus = 4;
                streakThreshold = 3;
                hitBonus = 60;
                shotBonus = 140;
                lifeLoss = 100;
                roundBonus = 40;
                break;
            default:
                break;
        }
        totalBonus = 0;
    }

    public static final void setPendingAction(int action) {
        GameLogic.pendingAction = action;
    }

    /**
     * Counts the rating thresholds the rating has passed and returns that count plus one, capped
     * at 4; if the table held 10, 20 and 30, a rating of 25 would pass two and give 3.
     */
    private static final int computeRating() {
        Notifier.showMessage(playerRating >= 0 && playerRating <= maxRating, "Negative player rating");
        int rating;
        // The empty loop stops at the first threshold not below the rating or at the end of the
        // table.
        for (rating = 0; rating < ratingThresholds.length && playerRating > ratingThresholds[rating]; rating++) {}
        return Math.min(rating + 1, 4);
    }

    /**
     * Mode 1 only: stores the new rating clamped between 0 and maxRating; in other modes nothing
     * changes.
     */
    private static final void setRating(int value) {
        if (gameMode == 1) {
            playerRating = Math.max(0, Math.min(maxRating, value));
        }
    }

    /**
     * Clears the round flags and streaks, builds the stage set in modes other than 2, enters stage
     * 0 and moves on to state 3 in the same frame.
     */
    private static void startIntro() {
        gameOverFlag = false;
        levelEndFlag = false;
        levelCleared = false;
        maxStreak = 0;
        currentStreak = 0;
        savedSpeed = 0;
        bonusDropPending = false;
        if (gameMode != 2) {
            // Five stage slots are built; with a boss stage one of them goes to BossController.
            buildLevel(5);
            idleTime = 100000;
            dropSuppressed = false;
            resetSuppressed = false;
        }
        if (gameMode == 1 && highestStage < stageScore) {
            highestStage = stageScore;
        }
        enterStage(0, false);
        resetSprites(0, true);
        queueEventCode(30, 0, 0);
        currentState = 3;
        phaseDuration = 0;
        phaseElapsed = 0;
    }

    /**
     * Sets the stage music id and forgets what is playing, so the next stage entry starts it
     * again.
     */
    public static int resetStageMusic() {
        stageMusicId = 65550;
        playingMusicId = -1;
        return stageMusicId;
    }

    /**
     * Starts stageMusicId unless it is -1; Display2.playMusic receives -1 as its second argument.
     */
    private static void playStageMusic() {
        if (GameLogic.stageMusicId != -1) {
            int musicId = GameLogic.stageMusicId;
            // Restarts the music only when it changed.
            if (playingMusicId != musicId) {
                playingMusicId = musicId;
                Display2.playMusic(musicId, -1);
            }
        }
    }

    /**
     * Resets keys and ball speed, enters the current stage, places the sprites and enters state 4;
     * with two paddles the top one is spawned again.
     */
    private static void startPlaying() {
        Achievements.checkType(0);
        Achievements.checkType(10);
        Achievements.checkType(14);
        resetKeyState();
        speedFactor = 8;
        stateSwitchFlag = 0;
        enterStage(currentLevel, false);
        resetSprites(currentLevel, false);
        currentState = 4;
        phaseDuration = 0;
        queueEventCode(31, 0, 0);
        if (stateMode == 2) {
            spawnTopPaddle();
            queueEventCode(74, 0, 0);
        }
        resetTiming();
        // Opens the intro message for the mode, once per message.
        autoStartRound();
    }

    /**
     * One playing frame; the order matters because later steps read what earlier ones stored in
     * the sprite arrays.
     */
    private static void updatePlaying(int elapsed) {
        menuSelection = Math.max(0, Math.min(countUnlocked() - 1, menuSelection));
        messageTimer = Math.max(0, messageTimer - elapsed);
        int noBallHeld = 1;
        // Fire activates the selected power-up only when no ball is held or waiting on a paddle;
        // otherwise it launches or releases the ball in updateBall.
        for (int i = 0; i < 3; i++) {
            if (layoutB[i][1] == 18 || layoutB[i][1] == 17) {
                noBallHeld = 0;
            }
        }
        if (noBallHeld != 0 && fireHeld) {
            fireBuffered = true;
            if (countUnlocked() > 0) {
                int target = pickTarget(menuSelection);
                int count = instanceCount(target);
                // instanceCount gives 1 for every type, so this calls triggerPowerUp once for the
                // selected type.
                for (int i = 0; i < count && (!fireBuffered || triggerPowerUp(target, i)); i++) {}
            }
        }
        // A pickup is collected when it overlaps the bottom paddle, with the pickup measured from
        // its centre.
        for (int i = 0; i < activeSlots; i++) {
            if (layoutC[i][1] == 1 && rectsOverlap(layoutA[0], layoutC[i], false, true)) {
                onSpawnEvent(0, i);
            }
        }
        if (countUnlocked() >= 2) {
            showMessage(8, true);
        }
        // Paddle bounces come first and store their contact in the ball; they are skipped while
        // dropCooldown is above 100 and for held balls.
        for (int i = 0; i < 3; i++) {
            if (layoutB[i][1] != 0) {
                for (int j = 0; j < 2; j++) {
                    if (layoutA[j][1] != 0 && dropCooldown <= 100 && layoutB[i][1] != 17
                            && collideSprite(layoutB[i], layoutA[j], elapsed, false)) {
                        onPlayerBounce(i, j);
                    }
                }
            }
        }
        // Tile and wall contacts use keepNearest, so a nearer tile contact replaces a farther
        // paddle contact found above.
        boolean bounced = false;
        for (int i = 0; i < 3; i++) {
            if (layoutB[i][1] != 0 && layoutB[i][1] != 17 && collideSprite(layoutB[i], null, elapsed, true)) {
                bounced = true;
                handleCollision(i);
            }
        }
        // Movement runs after all collision tests so each ball uses the contact found this frame,
        // and clampVelocities normalises speeds before the balls move.
        for (int i = 0; i < 2; i++) {
            updateSprite(layoutA[i], i, elapsed);
        }
        clampVelocities();
        for (int i = 0; i < 3; i++) {
            updateSprite(layoutB[i], i, elapsed);
        }
        for (int i = 0; i < activeSlots; i++) {
            updateSprite(layoutC[i], i, elapsed);
        }
        // On stages of kind 1, if no ball touched anything before moving, each ball is tested
        // again from its new position.
        if (stageKind == 1 && !bounced) {
            for (int i = 0; i < 3; i++) {
                if (layoutB[i][1] != 0 && layoutB[i][1] != 17 && collideSprite(layoutB[i], null, elapsed, true)) {
                    handleCollision(i);
                }
            }
        }
        // While a ball is lost or the game is over, power-up effects and tile timers stand still.
        if (currentState != 9 && currentState != 7) {
            for (int i = 0; i < 31; i++) {
                int count = instanceCount(i);
                for (int j = 0; j < count; j++) {
                    if (updateEntity(i, j, elapsed)) {
                        applyTileEffect(i, j);
                    }
                }
            }
            for (int i = 0; i < 31; i++) {
                int count = instanceCount(i);
                for (int j = 0; j < count; j++) {
                    updateTimer(i, j, elapsed);
                }
            }
            // Tiles whose delayed explosion has reached state 2 break now, with cause 5.
            int first = levelTileMap[currentLevel][7];
            int total = levelTileMap[currentLevel][1];
            for (int i = first; i < first + total; i++) {
                PackedCell tile = tileObjects[i];
                if (tile.isActive() && tile.getState() == 2) {
                    destroyTile(5, i, 5, false);
                }
            }
        }
        // Rating drift: once airborneTime passes the valueTable44 plus valueTable46 entries, the
        // rating rises by the valueTable45 entry and the clock drops back to the valueTable44
        // entry, so the rise repeats every further valueTable46 milliseconds.
        if (gameMode != 2) {
            if (layoutB[firstActiveIndex()][1] != 18) {
                airborneTime += elapsed;
            }
            if (fallTimer <= GameConfig.valueTable43[difficulty - 1]
                    && airborneTime >= GameConfig.valueTable44[difficulty - 1] + GameConfig.valueTable46[difficulty - 1]) {
                fallTimer += elapsed;
                setRating(playerRating + GameConfig.valueTable45[difficulty - 1]);
                airborneTime = GameConfig.valueTable44[difficulty - 1];
            } else {
                fallTimer = 0;
            }
        }
        // Frame bonus is added with the bank held between 0 and 999.
        bonusScore = Math.max(0, Math.min(999, bonusScore + pendingBonus));
        pendingBonus = 0;
        // Each 250 ms tick with the first ball in play costs one unit; in mode 3 an empty bank
        // ends the game after one second.
        if (tickFlag && layoutB[0][1] != 18) {
            bonusScore = Math.max(0, bonusScore - 1);
            if (gameMode == 3 && bonusScore == 0) {
                queueEventCode(33, 0, 0);
                currentState = 9;
                phaseDuration = 1000;
                phaseElapsed = 0;
            }
        }
        if (gameMode == 2 && stageKind == 1 && !finishing) {
            finishing = true;
            showMessage(7, true);
            messageTimer = 2500;
            SceneRenderer.showStageMessage(BossController.bossType);
            SceneRenderer.quakeLevel = 2000;
        }
        // A finished stage change restores the ball speed, then greets stages of kind 1 and 3 and
        // counts each visit.
        if (phaseDuration != 0 && phaseElapsed == phaseDuration && stateSwitchFlag != 0) {
            if (stateSwitchFlag == 1 || stateSwitchFlag == 2) {
                speedFactor = savedSpeed;
            }
            stateSwitchFlag = 0;
            if (stageKind == 1) {
                if (countRepeats == 0) {
                    showMessage(6, true);
                }
                messageTimer = 2500;
                SceneRenderer.showStageMessage(BossController.bossType);
                SceneRenderer.quakeLevel = 2000;
                countRepeats++;
            } else if (stageKind == 3) {
                showMessage(4, true);
                SceneRenderer.showStageMessage(7);
                countPerfect++;
            }
            Achievements.checkType(2);
            Achievements.checkType(7);
            if (stateMode == 2) {
                queueEventCode(74, 0, 0);
            }
        }
    }

    /**
     * Opens the starting message for the mode: message 1 for a fresh mode 1 run, 0 for a fresh
     * mode 2 round, 5 in mode 3.
     */
    public static final void autoStartRound() {
        int kind = -1;
        switch (gameMode) {
            case 1:
                if (savedStageCount == 0) {
                    kind = 1;
                }
                break;
            case 2:
                if (roundLives == 0) {
                    kind = 0;
                }
                break;
            case 3:
                kind = 5;
                break;
            default:
                break;
        }
        if (kind != -1) {
            showMessage(kind, true);
        }
    }

    // Returns the power-up slot at the given position when slots are ordered by weight
    public static final int pickTarget(int index) {
        int best = 0;
        int bestValue = 0;
        int previous = -1;
        int result = 0;
        for (int step = 0; step < index + 1; step++) {
            int candidate = 9999;
            for (int slot = 0; slot < slotWeights.length; slot++) {
                int value = slotWeights[slot];
                if (!unlockedFlags[slot] || !SceneRenderer.isInList(slot)) {
                    value = 1000 + slot;
                }
                if (value <= candidate && value > previous) {
                    candidate = value;
                    result = slot;
                }
            }
            previous = candidate;
        }
        return result;
    }

    /**
     * Counts held power-ups among the seven stageTypes only.
     */
    public static final int countUnlocked() {
        int count = 0;
        for (int i = 0; i < stageTypes.length; i++) {
            int type = stageTypes[i];
            if (unlockedFlags[type]) {
                count++;
            }
        }
        return count;
    }

    /**
     * Applies the pending stage change, enters the new stage and goes back to state 4 for the rest
     * of the change time.
     */
    private static void updateTransition(int elapsed) {
        switch (stateSwitchFlag) {
            case 1:
                // Climbing wraps with the stage count; in mode 3 each new best run pays roundBonus
                // and queues event 84.
                currentLevel = (currentLevel + 1) % levelTileCount;
                Achievements.checkType(5);
                Achievements.checkType(13);
                if (gameMode == 3) {
                    currentStreak++;
                    if (currentStreak > maxStreak) {
                        maxStreak = currentStreak;
                        pendingBonus += roundBonus;
                        totalBonus += roundBonus;
                        queueEventCode(84, phaseDuration, roundBonus);
                    }
                }
                break;
            case 2:
                if (gameMode == 3 && currentStreak == 1) {
                    currentStreak--;
                }
                currentLevel = (currentLevel - 1) % levelTileCount;
                break;
            case 3:
                // Flags 3 and 4 leave and enter the bonus layout, which sits at index
                // levelTileCount; sprites and power-up slots start fresh there.
                currentLevel = savedStageIndex;
                resetSprites(currentLevel, true);
                break;
            case 4:
                savedStageIndex = currentLevel;
                currentLevel = levelTileCount;
                resetSprites(currentLevel, true);
                break;
            default:
                break;
        }
        enterStage(currentLevel, stateSwitchFlag == 3);
        refreshTiles(false, stageKind == 1, false);
        // For a climb or drop outside mode 2, the ball crawls at speedFactor 1 until updatePlaying
        // restores savedSpeed, and mode 1 records the furthest stage.
        if (gameMode != 2 && (stateSwitchFlag == 1 || stateSwitchFlag == 2)) {
            if (gameMode == 1) {
                int reached = stageScore + currentLevel;
                if (highestStage < reached) {
                    highestStage = reached;
                }
            }
            savedSpeed = speedFactor;
            speedFactor = 1;
        }
        // The bottom paddle sits 16 tiles below the new stage's top.
        layoutA[0][5] = levelTileMap[currentLevel][4] + tilePixelHeight * 16;
        if (stateMode != 2) {
            layoutA[1][1] = 0;
        }
        currentState = 4;
        // The stage change keeps running for what is left of phaseDuration, at least 1 ms.
        phaseDuration = Math.max(1, phaseDuration - elapsed);
        phaseElapsed = 0;
    }

    /**
     * State 11 waits until its time runs out, then jumps to nextPhaseCode for nextPhaseTime and
     * runs any pending action.
     */
    private static void advanceState() {
        if (phaseElapsed == phaseDuration) {
            currentState = nextPhaseCode;
            phaseDuration = nextPhaseTime;
            phaseElapsed = 0;
            nextPhaseCode = 4;
            nextPhaseTime = 0;
            applyPendingAction();
        }
    }

    /**
     * Runs pendingAction once; action 1 in mode 2 loads round roundsWon and snapshots lives and
     * score before saving; timing is reset after any action.
     */
    private static final void applyPendingAction() {
        switch (pendingAction) {
            case 0:
                return;
            case 1:
                if (gameMode == 2) {
                    setLevelIndex(roundsWon);
                    initViewport(Display2.getWidth(), Display2.getHeight());
                    lifeCountDisplay = livesLeft;
                    roundLives = scoreValue;
                    WallGameScreen.saveGameState();
                }
                break;
            default:
                break;
        }
        lastAction = pendingAction;
        pendingAction = 0;
        resetTiming();
    }

    /**
     * When the round's time is up, modes 1 and 2 go to state 1, mode 3 to state 2, and any other
     * mode also climbs a stage; levelEndFlag reports it to updateGame.
     */
    private static void updateEndOfRound() {
        if (phaseElapsed == phaseDuration) {
            if (gameMode != 2) {
                LevelGenerator.getInstance().updatePerformance();
                if (gameMode == 1) {
                    currentState = 1;
                } else if (gameMode == 3) {
                    currentState = 2;
                    phaseDuration = 1000;
                    phaseElapsed = 0;
                } else {
                    stateSwitchFlag = 1;
                    currentState = 2;
                    phaseDuration = 1000;
                    phaseElapsed = 0;
                }
                levelEndFlag = true;
            } else {
                currentState = 1;
                levelEndFlag = true;
            }
            resetStageMusic();
        }
    }

    /**
     * Drops all power-ups on the first frame of a lost ball, then returns to state 3 once its time
     * is up.
     */
    private static void updateBallLost() {
        if (firstFrame) {
            refreshTiles(true, false, true);
        }
        if (phaseElapsed == phaseDuration) {
            currentState = 3;
        }
    }

    /**
     * When its time is up, raises gameOverFlag and asks for screen 5.
     */
    private static void updateGameOver() {
        if (phaseElapsed == phaseDuration) {
            if (gameMode != 2) {
                LevelGenerator.getInstance().updatePerformance();
            }
            currentState = 1;
            gameOverFlag = true;
            nextScreenCode = 5;
        }
    }

    /**
     * Queues event 12 for the ball and paddle; onTick has no body.
     */
    private static void onPlayerBounce(int ball, int paddle) {
        queueEventCode(12, ball, paddle);
        if (layoutB[ball][1] != 18) {
            onTick(-1);
        }
    }

    /**
     * Fires the effect of a power-up once updateEntity reports it ready; types 4, 5, 7, 10 and 11
     * have effects here.
     */
    private static void applyTileEffect(int type, int index) {
        switch (type) {
            case 4:
                // The laser breaks the tile under the beam when updateLaserTarget reports its hold
                // time over.
                if (updateLaserTarget(index, collisionPoints[0])) {
                    destroyTile(tileCodeOf(collisionPoints[0][7]), tileIndexOf(collisionPoints[0][7]), 2, true);
                }
                break;
            case 5:
                // A platform that hit a tile blows a square of radius 2 around it.
                if (index < movingPlatforms.length) {
                    int target = movingPlatforms[index][6];
                    if (target >= 0 && target < tileObjects.length) {
                        explodeArea(5, index, tileObjects[target].getCellX(), tileObjects[target].getCellY(), 2, true, false);
                        SceneRenderer.spawnParticle(0, (int) SceneRenderer.toWorldZ(movingPlatforms[0][2]), 0,
                                (int) SceneRenderer.toWorldZ(movingPlatforms[0][3]), 30, 1);
                    }
                }
                break;
            case 7:
                {
                    // The colour lock breaks every live tile with the same palette and kind as the
                    // locked tile, delayed through state 4 cause.
                    PackedCell anchor = tileObjects[lockedTargetIndex];
                    int color = anchor.getPalette();
                    int kind = anchor.getKind();
                    int first = levelTileMap[currentLevel][7];
                    int total = levelTileMap[currentLevel][1];
                    for (int i = first; i < total + first; i++) {
                        PackedCell other = tileObjects[i];
                        if (other.isActive() && other.getPalette() == color && other.getKind() == kind) {
                            destroyTile(5, i, 4, false);
                        }
                    }
                    break;
                }
            case 10:
                {
                    // A target zone that hit a tile blasts the columns above it and shakes the
                    // view.
                    int target = targetZones[index][7];
                    if (target < tileObjects.length) {
                        blastColumn(index, tileObjects[target].getX(), tileObjects[target].getY());
                        SceneRenderer.quakeLevel = 500;
                        SceneRenderer.setShakeAmount(500);
                        SceneRenderer.spawnParticle(0, (int) SceneRenderer.toWorldZ(targetZones[0][1]), 0,
                                (int) SceneRenderer.toWorldZ(targetZones[0][3]), 30, 1);
                    }
                    break;
                }
            case 11:
                // Each live ball with a marker blows a square of radius 4 around the marker's
                // current orbit point.
                for (int i = 0; i < 3; i++) {
                    if (layoutB[i][1] != 0 && markerActive[i]) {
                        explodeArea(11, index, markerX(i) / tilePixelWidth, markerY(i) / tilePixelHeight, 4, true, false);
                        SceneRenderer.spawnParticle(0, (int) SceneRenderer.toWorldZ(markerX(i)), 0,
                                (int) SceneRenderer.toWorldScale(markerY(i)), 30, 1);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Collects pickup slot index: a wildcard of type 20 becomes a random type, the effect applies,
     * collection ages are updated and the pickup is removed.
     */
    private static void onSpawnEvent(int slot, int index) {
        int zero = 0;
        if (layoutC[index][2] == 20) {
            layoutC[index][2] = rollPowerUpType(false);
            int unusedKind = 1;
        }
        int kind = layoutC[index][2];
        applyPowerUp(kind);
        // Every type ages by one and the collected type goes back to 0, so pickTarget lists it
        // first.
        for (int i = 0; i < slotWeights.length; i++) {
            slotWeights[i]++;
        }
        slotWeights[kind] = 0;
        // Posts event 10 with the pickup type above its low byte and the pickup position as
        // arguments.
        queueEventCode(0xa | layoutC[index][2] << 8, layoutC[index][4], layoutC[index][5]);
        countSingles++;
        layoutC[index][1] = 0;
        showMessage(8, true);
        onTick(-1);
    }

    /**
     * Places every ball at the bottom of the next stage moving up, starts stage change 1 and runs
     * its first frame at once.
     */
    private static void moveUpLevel() {
        clearSlots();
        for (int i = 0; i < 3; i++) {
            layoutB[i][16] = -1;
            layoutB[i][5] = tilePixelHeight * 16 - tilePixelHeight;
            layoutB[i][7] = -Math.abs(layoutB[0][7]);
        }
        stateSwitchFlag = 1;
        currentState = 5;
        phaseDuration = 0;
        phaseElapsed = 0;
        phaseTimer = 0;
        updateState(1);
    }

    /**
     * Places every ball at the top of the stage below moving down and starts stage change 2 for
     * one second.
     */
    private static void moveDownLevel() {
        for (int i = 0; i < 3; i++) {
            layoutB[i][16] = -1;
            layoutB[i][5] = tilePixelHeight;
            layoutB[i][7] = Math.abs(layoutB[0][7]);
        }
        clearSlots();
        stateSwitchFlag = 2;
        currentState = 5;
        phaseDuration = 1000;
        phaseElapsed = 0;
        phaseTimer = 0;
        updateState(1);
    }

    /**
     * Starts stage change 4 into the bonus layout, then has state 11 hold on state 5 for another
     * second.
     */
    private static void enterBonusStage() {
        phaseTimer = 0;
        stateSwitchFlag = 4;
        nextPhaseCode = 5;
        currentState = 5;
        nextPhaseTime = 1000;
        phaseDuration = 1000;
        phaseElapsed = 0;
        showMessage(3, true);
    }

    /**
     * Applies the contact a ball stored this frame: codes 1 to 4 are the left, right, top and
     * bottom edges, codes above 4 are tiles.
     */
    private static void handleCollision(int slot) {
        int lostAll = 0;
        int contact = layoutB[slot][23];
        int code = tileCodeOf(contact);
        int index = tileIndexOf(contact);
        // No contact has effect while a stage move or bonus entry or exit is waiting.
        if (currentState != 14 && currentState != 15 && currentState != 16 && currentState != 17) {
            if (code == 3) {
                SceneRenderer.startGlow(2);
            } else if (code == 4) {
                SceneRenderer.startGlow(3);
            } else if (code == 1) {
                SceneRenderer.startGlow(0);
            } else if (code == 2) {
                SceneRenderer.startGlow(1);
            }
            // With two paddles, the top and bottom edges lead up and down a stage, except below
            // stage 0 and above the last stage.
            if (stateMode == 2) {
                if (code == 3 || code == 4) {
                    if ((currentLevel != 0 || code != 4) && (currentLevel < levelTileCount - 1 || code != 3)) {
                        // Climbing keeps only the ball that left, starts state 14, earns 2 rating
                        // unless the last change was a drop, and in mode 3 may shift the stages
                        // down.
                        if (code == 3) {
                            phaseTimer = 0;
                            for (int i = 0; i < 3; i++) {
                                if (i != slot) {
                                    layoutB[i][1] = 0;
                                }
                            }
                            currentState = 14;
                            SceneRenderer.cycleTime = 1000;
                            if (!dropSuppressed) {
                                setRating(playerRating + 2);
                            }
                            dropSuppressed = false;
                            if (gameMode == 3) {
                                advanceBonusLevel();
                            }
                        } else {
                            int active = 0;
                            for (int i = 0; i < 3; i++) {
                                if (layoutB[i][1] != 0) {
                                    active++;
                                }
                            }
                            // Going down with more than one ball only removes that ball; the last
                            // ball takes the player down through state 15.
                            if (active > 1) {
                                layoutB[slot][1] = 0;
                            } else {
                                phaseTimer = 0;
                                currentState = 15;
                                SceneRenderer.cycleTime = 1000;
                                dropSuppressed = true;
                            }
                        }
                        return;
                    }
                    // Falling below stage 0 loses the ball, and with it the life when no other
                    // ball is left; in mode 3 passing above the last stage ends the round after
                    // 500 ms.
                    if (currentLevel == 0 && code == 4) {
                        layoutB[slot][1] = 0;
                        lostAll = 1;
                        for (int i = 0; i < 3; i++) {
                            if (layoutB[i][1] != 0) {
                                lostAll = 0;
                            }
                        }
                    } else if (gameMode == 3 && currentLevel == levelTileCount - 1) {
                        currentState = 11;
                        phaseDuration = 500;
                        phaseElapsed = 0;
                        nextPhaseCode = 8;
                        nextPhaseTime = 0;
                    }
                }
            } else if (stateMode == 1 && code == 4) {
                layoutB[slot][1] = 0;
                lostAll = 1;
                for (int i = 0; i < 3; i++) {
                    if (layoutB[i][1] != 0) {
                        lostAll = 0;
                    }
                }
            }
            if (lostAll != 0) {
                loseLife();
            } else if (code > 4) {
                int kind = tileObjects[index].getKind();
                tileObjects[index].getState();
                // A solid tile hit while the drop is cooling down restarts its 1000 ms instead of
                // breaking anything.
                if (kind == 2 && dropCooldown > 0) {
                    dropCooldown = 1000;
                } else {
                    PackedCell tile = tileObjects[index];
                    // While the magnet runs, the tiles touching the hit tile on each side break
                    // with it.
                    if (magnetTimer > 0) {
                        int left = cellAt(tile.getX() - 1, tile.getY());
                        if (left >= 5) {
                            destroyTile(code, tileIndexOf(left), 0, false);
                        }
                        int right = cellAt(tile.getX() + tile.getWidth(), tile.getY());
                        if (right >= 5) {
                            destroyTile(code, tileIndexOf(right), 0, false);
                        }
                        int above = cellAt(tile.getX(), tile.getY() - 1);
                        if (above >= 5) {
                            destroyTile(code, tileIndexOf(above), 0, false);
                        }
                        int below = cellAt(tile.getX(), tile.getY() + tile.getHeight());
                        if (below >= 5) {
                            destroyTile(code, tileIndexOf(below), 0, false);
                        }
                    }
                    destroyTile(code, index, 0, false);
                }
            }
            return;
        }
    }

    /**
     * Loses a ball for good: resets the streak, lowers the rating, and costs a life or bonus time
     * depending on mode.
     */
    public static void loseLife() {
        countRescues++;
        streakMultiplier = 1;
        lastTileColor = -1;
        dropSuppressed = true;
        resetSuppressed = true;
        // Rating penalty: a loss within 6 seconds of the last costs 17, within 15 seconds 12,
        // otherwise 2.
        int penalty = -2;
        if (idleTime < 6000) {
            penalty -= 15;
        } else if (idleTime < 15000) {
            penalty -= 10;
        }
        setRating(playerRating + penalty);
        idleTime = 0;
        // On a bonus layout a lost ball only ends the visit through state 17.
        if (stageKind != 3) {
            airborneTime = 0;
            fallTimer = 0;
            // Mode 3 pays lifeLoss from the time bank; if that empties it the game ends after two
            // seconds, otherwise the ball is replaced after one.
            if (gameMode != 2 && gameMode != 1) {
                if (gameMode == 3) {
                    pendingBonus -= lifeLoss;
                    if (Math.max(0, bonusScore + pendingBonus) == 0) {
                        currentState = 9;
                        phaseDuration = 2000;
                        phaseElapsed = 0;
                    } else {
                        currentState = 7;
                        phaseDuration = 1000;
                        phaseElapsed = 0;
                    }
                    queueEventCode(85, phaseDuration, lifeLoss);
                }
            } else {
                // Modes 1 and 2 lose a life; at zero the game ends after 550 ms, otherwise the
                // ball is replaced after one second.
                livesLeft = Math.max(livesLeft - 1, 0);
                if (livesLeft <= 0) {
                    currentState = 9;
                    phaseDuration = 550;
                    phaseElapsed = 0;
                } else {
                    currentState = 7;
                    phaseDuration = 1000;
                    phaseElapsed = 0;
                }
            }
            if (gameMode == 1) {
                savedLives = livesLeft;
                savedStageCount = scoreValue;
                savedBonus = bestScoreValue;
            } else if (gameMode == 2) {
                lifeCountDisplay = livesLeft;
                roundLives = scoreValue;
                // When mode 2 runs out of lives, the round resets to five lives and the screen's
                // remaining count drops by one.
                if (livesLeft <= 0) {
                    WallGameScreen.livesRemaining--;
                    roundLives = 0;
                    lifeCountDisplay = 5;
                }
            }
            // Removes the top paddle and every ball; startPlaying puts new ones in place.
            for (int i = 1; i < 2; i++) {
                layoutA[i][1] = 0;
            }
            for (int i = 0; i < 3; i++) {
                layoutB[i][1] = 0;
            }
            queueEventCode(33, 0, 0);
            if (gameMode != 2 && stageKind == 0) {
                LevelGenerator.getInstance().incrementSampleCount();
            }
        } else {
            currentState = 17;
            phaseTimer = 0;
            layoutB[0][1] = 0;
        }
    }

    /**
     * Starts stage change 3 back from the bonus layout for 250 ms.
     */
    private static final void leaveBonusStage() {
        stateSwitchFlag = 3;
        currentState = 5;
        phaseDuration = 250;
        phaseElapsed = 0;
        phaseTimer = 0;
    }

    /**
     * Hits every cell in the square of the given radius around a cell; a tile covering several
     * cells is met once per cell.
     */
    private static void explodeArea(int type, int index, int column, int row, int radius, boolean instant, boolean unused) {
        for (int dy = -radius; dy <= radius; dy++) {
            for (int dx = -radius; dx <= radius; dx++) {
                int cell = tileAt(0, dx + column, dy + row);
                int code = tileCodeOf(cell);
                if (code > 4) {
                    int step = 1;
                    int manhattan = Math.abs(dx) + Math.abs(dy);
                    int delay = instant ? 0 : Math.min(20, 1 * manhattan);
                    int tileIndex = tileIndexOf(cell);
                    PackedCell tile = tileObjects[tileIndex];
                    int notSolid = tile.getKind() != 2 ? 1 : 0;
                    // Outer tiles are set to state 1 with a delay of one 250 ms tick per step of
                    // Manhattan distance, or none when instant, and updateTiles later moves them
                    // to state 2 for updatePlaying to break; the centre and every tile on stages
                    // of kind 1 break at once unless solid.
                    if (manhattan != 0 && stageKind != 1) {
                        tile.setState(1);
                        tile.setStateTimer(delay);
                        tileObjects[tileIndex] = tile;
                    } else if (notSolid != 0) {
                        destroyTile(code, tileIndex, 1, false);
                    }
                }
            }
        }
    }

    /**
     * Hits the two tile columns from x over each row from one row below y to the top; the nearest
     * three rows break at once and each further three rows add one tick of delay.
     */
    private static void blastColumn(int index, int x, int y) {
        int startColumn = 0;
        int endColumn = 2 * tilePixelWidth;
        int top = y + tilePixelHeight;
        for (int row = top; row > -tilePixelHeight; row -= tilePixelHeight) {
            for (int column = startColumn; column < endColumn; column += tilePixelWidth) {
                int cell = cellAt(column + x, row);
                int code = tileCodeOf(cell);
                if (code > 4) {
                    // With rows 540 high, a row four rows above the start is 4 * 540 / 1620 = 1
                    // step away.
                    int distance = (top - row) / (tilePixelHeight * 3);
                    int delay = Math.min(20, 1 * distance);
                    int tileIndex = tileIndexOf(cell);
                    PackedCell tile = tileObjects[tileIndex];
                    if (tile.getKind() != 2) {
                        if (distance == 0) {
                            destroyTile(code, tileIndex, 1, true);
                        } else {
                            tile.setState(1);
                            tile.setStateTimer(delay);
                            tileObjects[tileIndex] = tile;
                        }
                    } else {
                        // A solid tile ends the blast: later rows scan no column once startColumn
                        // equals endColumn.
                        startColumn = endColumn;
                    }
                }
            }
        }
    }

    /**
     * Circles the marker around its centre with radius 135 * 3 = 405 units; the sine is scaled by
     * 4096, hence the shift by 12, and the angle moves one step every 4 ms, so a turn of 512 steps
     * takes 2048 ms.
     */
    public static final int markerX(int i) {
        return markerPositions[i][0] + (sine(elapsedMillis >> 2) * 135 * 3 >> 12);
    }

    public static final int markerY(int i) {
        return markerPositions[i][1] + (cosine(elapsedMillis >> 2) * 135 * 3 >> 12);
    }

    /**
     * Tries to break tile index and returns true only when it broke; cause 0 is a ball hit and
     * other causes are effects.
     */
    public static boolean destroyTile(int code, int index, int cause, boolean force) {
        boolean destroyed = false;
        if (code > 4) {
            // checkTileHit returns 0 for broken, 1 for damaged and 2 for no effect.
            int outcome = checkTileHit(0, index, force, cause);
            int kind = tileObjects[index].getKind();
            destroyed = outcome == 0;
            if (outcome == 0) {
                PackedCell tile = tileObjects[index];
                if (gameMode != 2 && stageKind == 0 && !ghostActive) {
                    LevelGenerator.getInstance().accumulateCost(levelTileMap[currentLevel][5], tile.getType(),
                            tile.getKind(), tile.getCellX(), tile.getCellY());
                }
                queueEventCode(34, index, cause);
                if (stageKind == 1) {
                    BossController.onEntityRemoved(index);
                }
                // Math.abs of a value from -100 to 100 is under 65 for 129 of its 201 results, so
                // a pickup drops on about two breaks in three while more than one breakable tile
                // remains.
                if (Math.abs(random.nextInt() % 101) < 65 && levelTileMap[currentLevel][2] > 1) {
                    spawnPowerUp(resolveY(currentLevel, tile.getX(), true), resolveY(currentLevel, tile.getY(), false), -1);
                }
                fallTimer = 0;
                int scoreA = 0;
                int scoreB = 0;
                int points = 0;
                int kindNow = tile.getKind();
                // Pierce scores every break as kind 2 and gravity as kind 3, whatever the tile
                // was.
                if (pierceTimer > 0) {
                    kindNow = 2;
                }
                if (gravityTimer > 0) {
                    kindNow = 3;
                }
                int column = 0;
                switch (difficulty) {
                    case 1:
                        column = 0;
                        break;
                    case 2:
                        column = 1;
                        break;
                    case 3:
                        column = 2;
                        break;
                    case 4:
                        column = 3;
                        break;
                    default:
                        break;
                }
                // Base score comes from levelSettings by kind and difficulty; mode 2 uses the
                // fixed points below instead.
                int baseScore = levelSettings[kindNow][column];
                switch (kindNow) {
                    case 2:
                        points = 1000;
                        countSpecial++;
                        Achievements.checkType(12);
                        break;
                    case 3:
                        points = 100;
                        countDoubles++;
                        Achievements.checkType(9);
                        break;
                    case 4:
                        points = 200;
                        countTriples++;
                        Achievements.checkType(8);
                        break;
                    case 5:
                        points = 300;
                        countQuads++;
                        Achievements.checkType(11);
                        break;
                    default:
                        break;
                }
                int score;
                if (gameMode != 2) {
                    score = baseScore;
                } else {
                    score = points;
                }
                // Ball hits on the same palette, or on a tile of kind 1, extend the streak up to
                // 20 and multiply the score; a new palette restarts at 1. A third same-colour hit
                // of a 100-point tile scores 300.
                if (cause == 0) {
                    int color = tile.getPalette();
                    if (color != lastTileColor && kind != 1) {
                        lastTileColor = color;
                        streakMultiplier = 1;
                    } else {
                        streakMultiplier++;
                        streakMultiplier = Math.min(streakMultiplier, 20);
                        if (gameMode != 3) {
                            queueEventCode(35, streakMultiplier, index);
                        }
                        // In mode 3 a streak of at least streakThreshold pays streakBonus time on
                        // every hit.
                        if (gameMode == 3 && streakMultiplier >= streakThreshold) {
                            pendingBonus += streakBonus;
                            totalBonus += streakBonus;
                        }
                    }
                    score *= streakMultiplier;
                }
                if (kindNow == 2 || kindNow == 3 || kindNow == 4 || kindNow == 5) {
                    bestScoreValue++;
                }
                // The power-up multiplier of 1, 2 or 4 applies on top of the streak.
                addScore(multiplierValue * score);
                if (gameMode != 2) {
                    Achievements.checkType(7);
                } else {
                    Achievements.checkType(1);
                }
                if (gameMode != 2) {
                    // Breaking a tile of kind 1 opens the top paddle and the stage links above and
                    // below; a tile of kind 6 broken by anything but the shock wave starts the
                    // bonus entry.
                    if (tileObjects[index].getKind() == 1) {
                        mirrorActive = true;
                        spawnTopPaddle();
                        stateMode = 2;
                        showMessage(2, true);
                    } else if (tileObjects[index].getKind() == 6 && cause != 3) {
                        currentState = 16;
                    }
                    if (stageKind == 1) {
                        // Clearing a stage of kind 1 pays 10000 and rating; with no lost ball and
                        // no drop since the intro and three lives the bonus is 15 + 10 + 10 = 35.
                        if (BossController.isCleared() && currentState != 11) {
                            int first = levelTileMap[currentLevel][7];
                            int total = levelTileMap[currentLevel][1];
                            countBonusHits++;
                            addScore(10000);
                            currentState = 11;
                            phaseDuration = 800;
                            phaseElapsed = 0;
                            nextPhaseCode = 8;
                            nextPhaseTime = 1000;
                            Achievements.checkType(4);
                            int bonus = 0;
                            if (!resetSuppressed) {
                                bonus += 15;
                            }
                            if (!dropSuppressed) {
                                bonus += 10;
                            }
                            if (livesLeft > 2) {
                                bonus += 10;
                            }
                            if (livesLeft < 2) {
                                bonus -= 20;
                            }
                            setRating(playerRating + bonus);
                            // Breaks the remaining tiles with force; currentState is already 11,
                            // so the recursive calls skip this block.
                            for (int i = first; i < first + total; i++) {
                                if (tileObjects[i].isActive()) {
                                    destroyTile(5, i, 5, true);
                                }
                            }
                        }
                    } else if (stageKind == 3 && remainingTiles == 0) {
                        addScore(7500);
                        countSpecialRounds++;
                        livesLeft++;
                        currentState = 12;
                        phaseDuration = Math.max(0, bonusRemaining);
                        phaseElapsed = 0;
                    } else if (remainingTiles == 0 && kindNow != 2 && currentState != 16) {
                        addScore(5000);
                        setRating(playerRating + 4);
                        currentState = 11;
                        phaseDuration = 800;
                        phaseElapsed = 0;
                        if (stateSwitchFlag != 4) {
                            nextPhaseCode = 4;
                            nextPhaseTime = 0;
                        }
                        if (gameMode == 3) {
                            pendingBonus += hitBonus;
                            queueEventCode(83, phaseDuration, hitBonus);
                        }
                    }
                } else {
                    // Mode 2 clears end the round after 500 ms through state 8.
                    int advance = 0;
                    if (stageKind == 1) {
                        if (BossController.isCleared() && currentState != 11) {
                            int first = levelTileMap[currentLevel][7];
                            int total = levelTileMap[currentLevel][1];
                            for (int i = first; i < first + total; i++) {
                                if (tileObjects[i].isActive()) {
                                    destroyTile(5, i, 5, true);
                                }
                            }
                            advance = 1;
                        }
                    } else if (remainingTiles == 0) {
                        advance = 1;
                    }
                    if (advance != 0) {
                        currentState = 11;
                        phaseDuration = 500;
                        phaseElapsed = 0;
                        nextPhaseCode = 8;
                        nextPhaseTime = 1000;
                    }
                }
            } else if (outcome == 1) {
                queueEventCode(37, index, cause);
            }
        }
        return destroyed;
    }

    /**
     * Switches off every power-up type in turn; fullReset also clears its timers, clearPending the
     * armed ones, and the last flag empties unlockedFlags too.
     */
    private static void refreshTiles(boolean fullReset, boolean clearPending, boolean clearUnlockedFlags) {
        if (clearUnlockedFlags) {
            clearUnlocked();
        }
        for (int type = 0; type < 31; type++) {
            int count = instanceCount(type);
            for (int i = 0; i < count; i++) {
                deactivatePowerUp(type, i, fullReset, clearPending);
            }
        }
        hitIdleTime = 0;
    }

    /**
     * Has no body, so the calls that pass -1 change nothing.
     */
    public static void onTick(int delta) {}

    /**
     * Removes every pickup from the field.
     */
    private static void clearSlots() {
        for (int i = 0; i < activeSlots; i++) {
            layoutC[i][1] = 0;
        }
    }

    /**
     * Drops a pickup of the given type, or a rolled one for -1, into the first free slot; a type
     * that is not allowed here ends the call with nothing dropped.
     */
    private static void spawnPowerUp(int x, int y, int kind) {
        for (int i = 0; i < activeSlots; i++) {
            int slotKind = 0;
            int resolved;
            if (kind >= 0) {
                resolved = kind;
            } else {
                resolved = rollPowerUpType(true);
            }
            // Type 28 never drops while the mirror is active, in mode 2 or on a bonus layout, and
            // types 20 and 29 only with bonusRowActive.
            if (resolved == 28 && (mirrorActive || gameMode == 2 || stageKind == 3)) {
                return;
            }
            if ((resolved == 29 || resolved == 20) && !bonusRowActive) {
                return;
            }
            if (layoutC[i][1] == 0) {
                // Keeps the pickup 330 units inside each side: x between 330 and 6870, falling at
                // 3 * 540 = 1620 units per 1024 ms.
                initSprite(layoutC[i], 4098, 1, resolved, Math.min(Math.max(x, 330), 20 * tilePixelWidth - 330), y, 0,
                        3 * tilePixelHeight * 100 / 100, 0, 165, 330);
                break;
            }
        }
    }

    /**
     * Picks a power-up type; fromList is true for drops and false for the wildcard, which loops
     * until it gets something other than 20.
     */
    private static final int rollPowerUpType(boolean fromList) {
        if (introStage < 2) {
            if (introStage == 0) {
                introStage++;
                return 12;
            }
            if (currentLevel >= 1) {
                introStage++;
                return 9;
            }
        }
        int result = 0;
        do {
            // Weighted roll: with weights 5, 0 and 3 the total is 8; a roll of 6 passes the
            // running sums 5 and 5 and stops at 8 on the third type, provided isAllowed accepts
            // it.
            if (gameMode != 2 && stageKind != 1) {
                int running = 0;
                spawnWeightTotal = 0;
                for (int i = 0; i < spawnWeightTable.length; i++) {
                    spawnWeightTotal += spawnWeightTable[i][difficulty - 1];
                }
                // If the chosen type is not allowed, result stays 0.
                int roll = Math.abs(random.nextInt() % spawnWeightTotal);
                int level = difficulty - 1;
                for (int i = 0; i < spawnWeightTable.length; i++) {
                    running += spawnWeightTable[i][level];
                    if (roll < running && isAllowed(i) && spawnWeightTable[i][level] > 0) {
                        result = i;
                        break;
                    }
                }
            } else {
                int unusedSum = 0;
                int[] unusedArray = new int[0];
                int count;
                int[] list;
                if (stageKind == 1) {
                    count = GameLogic.primarySpawnCount;
                    list = GameLogic.primarySpawnList;
                } else {
                    count = fallbackCount;
                    list = fallbackSpawnList;
                }
                // Outside the weight table, drops come from the level's list, while the wildcard
                // draws any enabled and allowed type.
                if (fromList) {
                    result = list[Math.abs(random.nextInt()) % count];
                } else {
                    do {
                        result = Math.abs(random.nextInt()) % typeEnabled.length;
                    } while (!isAllowed(result) || !typeEnabled[result]);
                }
            }
        } while (!fromList && result == 20);
        return result;
    }

    /**
     * Mode 3 bars types 14, 15, 18 and 19, and stages of kind 1 bar 7, 8 and 13.
     */
    private static boolean isAllowed(int type) {
        boolean ok = true;
        if (gameMode == 3 && (type == 18 || type == 19 || type == 14 || type == 15)) {
            return false;
        }
        if (stageKind == 1 && (type == 13 || type == 7 || type == 8)) {
            return false;
        }
        return ok;
    }

    /**
     * Puts the top paddle one tile below the stage top, at the bottom paddle's x, speed and size.
     */
    public static void spawnTopPaddle() {
        initSprite(layoutA[1], 4096, 1, 0, layoutA[0][4], levelTileMap[currentLevel][4] + tilePixelHeight * 1, layoutA[0][6], 0,
                layoutA[0][13], layoutA[0][14], layoutA[0][15]);
    }

    /**
     * Places the bottom paddle centred at x (7200 - 1380) / 2 = 2910, y 16 * 540 = 8640, the top
     * paddle above it switched off, and ball 0 waiting on the paddle.
     */
    private static void resetSprites(int level, boolean resetPowerUps) {
        initSprite(GameLogic.layoutA[0], 4096, 1, 0, (tilePixelWidth * 20 - 1380) / 2, tilePixelHeight * 16, speedCap, 0, 0, 1380, 330);
        initSprite(GameLogic.layoutA[1], 4096, 0, 0, GameLogic.layoutA[0][4], tilePixelHeight * 1, GameLogic.layoutA[0][6], 0, 0, 1380, 330);
        for (int i = 0; i < 3; i++) {
            initSprite(layoutB[i], 4097, i == 0 ? 18 : 0, 0, GameLogic.layoutA[0][4] + GameLogic.layoutA[0][14] / 2,
                    tilePixelHeight * 16 - tilePixelHeight / 4, 0, 0, 135, 270, 270);
            markerActive[i] = false;
        }
        // A held marker power-up gives the first ball its marker again.
        if (unlockedFlags[11]) {
            markerActive[0] = true;
        }
        if (resetPowerUps) {
            for (int i = 0; i < slotCount; i++) {
                initSprite(layoutC[i], 4098, 0, 0, 0, 0, 0, 0, 0, 165, 330);
            }
        }
    }

    /**
     * True when exactly one live tile of a kind other than 2 is left; focusTile ends as the last
     * one seen.
     */
    public static final boolean hasSingleTarget() {
        int level = GameLogic.currentLevel;
        int count = levelTileMap[level][1];
        int first = levelTileMap[level][7];
        int found = 0;
        for (int i = first; i < first + count; i++) {
            PackedCell tile = tileObjects[i];
            if (tile.isActive() && tile.getKind() != 2) {
                focusTile = tile;
                found++;
            }
        }
        if (found == 1) {
            return true;
        }
        return false;
    }

    /**
     * True on the final tile with one ball and the renderer's focus weight favouring true;
     * updateSprite slows the ball then.
     */
    public static final boolean isEndgame() {
        int active = 0;
        for (int i = 0; i < 3; i++) {
            if (layoutB[i][1] != 0) {
                active++;
            }
        }
        if (hasSingleTarget() && active == 1 && SceneRenderer.getFocusWeight(true) - SceneRenderer.getFocusWeight(false) > 0.0F) {
            return true;
        }
        return false;
    }

    /**
     * Flags every tile of stage level in the given row as flipped and sets its phase offset by
     * column; with type 1, column 10 and period 1000 the offset is 1000 * (40 / 20) / 2 = 1000.
     */
    private static void setTileFlags(int type, int row, int level) {
        int count = levelTileMap[level][1];
        int first = levelTileMap[level][7];
        int period = GameLogic.tileWidthUnits;
        for (int i = first; i < first + count; i++) {
            PackedCell tile = tileObjects[i];
            int column = tile.getCellX();
            if (tile.getCellY() == row) {
                tile.flipped = true;
                if (type == 1) {
                    tile.phaseOffset = period * (column * 4 / 20) / 2;
                } else if (type == 2) {
                    tile.phaseOffset = period * (column * 4 / 20) / 4;
                } else if (type == 3) {
                    tile.phaseOffset = period - period * (column * 4 / 20) / 4;
                } else if (type == 4) {
                    int mirrored = column;
                    if (mirrored >= 10) {
                        mirrored = 19 - mirrored;
                    }
                    // Type 4 mirrors columns at 10 so the offsets are symmetric: column 12 becomes
                    // 7, giving 1000 * |10 - 6| / 8 = 500.
                    tile.phaseOffset = period * Math.abs(10 - mirrored / 2 * 2) / 8;
                }
            }
        }
    }

    /**
     * A flipped tile turns solid, kind 2, for the part of its cycle at or past tileWidthUnits.
     */
    public static int getTileKind(PackedCell tile) {
        if (getTilePhase(tile) >= tileWidthUnits) {
            return 2;
        }
        return tile.getKind();
    }

    public static int getTilePhase(PackedCell tile) {
        int position = tickCounter + tile.phaseOffset;
        // The phase is a sawtooth in 0..width+gap-1, or with dirty set a triangle that climbs to
        // width+gap and back down. Example with width 1000 and gap 500: position 1200 gives 1200,
        // which is solid. With dirty set the span is 3000, and position 2000 gives 1500 - 500 =
        // 1000, also solid.
        if (tile.dirty) {
            int span = 2 * (tileWidthUnits + tileGapUnits);
            return span / 2 - Math.abs(span / 2 - position % span);
        }
        return position % (tileWidthUnits + tileGapUnits);
    }

    /**
     * Sets moveSpeed from mode and difficulty; mode 1 at difficulty 2 gives 13 * 360 = 4680.
     */
    private static void updateSpeed() {
        int speed = 0;
        if (gameMode == 2) {
            speed = 15;
        } else {
            switch (gameMode) {
                case 1:
                    if (difficulty == 1) {
                        speed = 12;
                    } else if (difficulty == 2) {
                        speed = 13;
                    } else if (difficulty == 3) {
                        speed = 14;
                    } else {
                        speed = 16;
                    }
                    break;
                case 3:
                    if (difficulty == 1) {
                        speed = 13;
                    } else if (difficulty == 2) {
                        speed = 14;
                    } else if (difficulty == 3) {
                        speed = 15;
                    } else {
                        speed = 15;
                    }
                    break;
                default:
                    break;
            }
        }
        moveSpeed = speed * tileUnit * 100 / 100;
    }

    /**
     * Fills the common sprite slots and clears age, saved x and slot 8; slot 16 of -1 means no
     * contact stored.
     */
    public static void initSprite(int[] sprite, int type, int state, int flag, int x, int y, int vx, int vy, int radius,
            int w, int h) {
        sprite[0] = type;
        sprite[1] = state;
        sprite[2] = flag;
        sprite[3] = 0;
        sprite[4] = x;
        sprite[5] = y;
        sprite[6] = vx;
        sprite[7] = vy;
        sprite[9] = 0;
        sprite[8] = 0;
        sprite[13] = radius;
        sprite[14] = w;
        sprite[15] = h;
        sprite[16] = -1;
    }

    /**
     * Kind 1 launches upward: the angle runs from 128 to 152 of 512, straight up to about 17
     * degrees toward negative x. At speedFactor 8 a straight launch gives vy = -moveSpeed * 8 *
     * 256 >> 11 = -moveSpeed.
     */
    public static void launchBall(int[] sprite, int kind, int elapsed) {
        switch (kind) {
            case 1:
                {
                    int angle = Math.abs(random.nextInt()) % 199 / 8 + 128;
                    // Angle 128 is read as 127; the shifts turn the 4096-scale table value into a
                    // 256 scale.
                    int sin = sine(angle == 128 ? 127 : angle) << 4 >> 8;
                    int cos = cosine(angle == 128 ? 127 : angle) << 4 >> 8;
                    sprite[7] = -moveSpeed * speedFactor * sin >> 11;
                    sprite[6] = moveSpeed * speedFactor * cos >> 11;
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Resets the midlet's clock and records the wall-clock start.
     */
    public static final void resetTiming() {
        GameMidlet.getInstance().resetTiming();
        startTimeMillis = System.currentTimeMillis();
    }

    /**
     * Moves one sprite by its type; slot 16 is cleared after every frame so the next collision
     * search starts empty.
     */
    public static void updateSprite(int[] sprite, int index, int elapsed) {
        if (sprite[1] != 0) {
            switch (sprite[0]) {
                case 4096:
                    updatePaddle(sprite, index, elapsed);
                    break;
                case 4097:
                    {
                        int step = elapsed;
                        if (isEndgame()) {
                            // On the last tile the ball runs slower, down to a fifth of its speed
                            // at full focus weight.
                            step = (int) (step * (1.0F - SceneRenderer.getFocusWeight(true) * 0.8F));
                        }
                        updateBall(sprite, index, step);
                        break;
                    }
                case 4098:
                    updatePowerUp(sprite, elapsed);
                    break;
                default:
                    break;
            }
        }
        sprite[16] = -1;
    }

    /**
     * Moves a paddle; slot 9 keeps its x from before the move for the ball bounce code, and the
     * top paddle copies the bottom one.
     */
    public static void updatePaddle(int[] sprite, int index, int elapsed) {
        sprite[9] = sprite[4];
        if (index == 0) {
            // The ghost power-up swaps the left and right keys.
            int swap = ghostTimer > 0 ? 1 : 0;
            boolean left = swap != 0 ? rightHeld : leftHeld;
            boolean right = swap != 0 ? leftHeld : rightHeld;
            switch (sprite[1]) {
                case 1:
                    {
                        // Reversing snaps the speed to speedStep the other way and flips the
                        // acceleration.
                        if (left && sprite[6] > 0) {
                            bounceAccel = -maxSpeedStep;
                            sprite[6] = -speedStep;
                        }
                        if (right && sprite[6] < 0) {
                            bounceAccel = maxSpeedStep;
                            sprite[6] = speedStep;
                        }
                        // With no key held the speed falls back to speedStep in its current
                        // direction, so the next press starts slow.
                        if (!left && !right) {
                            sprite[6] = (sprite[6] > 0 ? 1 : -1) * speedStep;
                        } else {
                            // Speeds are in units per 1024 ms: 720 over 20 ms moves 14 units, and
                            // 46080 over 20 ms adds 900 to the speed.
                            int dx = sprite[6] * elapsed >> 10;
                            boolean upLeft = anyBallNearWall(true, true, 0);
                            boolean upRight = anyBallNearWall(true, false, 0);
                            boolean downLeft = anyBallNearWall(false, true, 0);
                            boolean downRight = anyBallNearWall(false, false, 0);
                            boolean wallLeft = checkWallHit(sprite, false, dx, false, true);
                            boolean wallRight = checkWallHit(sprite, false, dx, false, false);
                            int topPaddle = GameLogic.layoutA[1][1] == 1 ? 1 : 0;
                            // The paddle moves unless it would press into a wall where a ball is
                            // heading; it is then set just clear of that wall.
                            if (sprite[6] < 0 && (!wallLeft || topPaddle == 0 && !downLeft || !upLeft && !downLeft)
                                    || sprite[6] > 0 && (!wallRight || topPaddle == 0 && !downRight || !upRight && !downRight)) {
                                sprite[4] += dx;
                                sprite[6] += bounceAccel * elapsed >> 10;
                            } else if (sprite[6] < 0 && wallLeft && (topPaddle != 0 && upLeft || downLeft)) {
                                sprite[4] = 300;
                            } else if (sprite[6] > 0 && wallRight && (topPaddle != 0 && upRight || downRight)) {
                                sprite[4] = 20 * tilePixelWidth - sprite[14] - 270 - 30;
                            }
                        }
                        int halfLeft = sprite[14] / 2;
                        int halfRight = sprite[14] / 2;
                        for (int i = 0; i < 3; i++) {
                            if (layoutB[i][1] == 18 || layoutB[i][1] == 17) {
                                hitIdleTime = 0;
                            }
                        }
                        // The paddle may hang half its width past either edge, from -690 to 6510
                        // for the 1380-wide paddle.
                        if (sprite[4] < -halfLeft) {
                            sprite[4] = -halfLeft;
                        } else if (sprite[4] > tilePixelWidth * 20 - halfRight) {
                            sprite[4] = tilePixelWidth * 20 - halfRight;
                        }
                        // Speed is capped at speedCap, 7200, in either direction.
                        if (Math.abs(sprite[6]) > speedCap) {
                            sprite[6] = (sprite[6] > 0 ? 1 : -1) * speedCap;
                        }
                        break;
                    }
                case 2:
                    // State 2 follows a push from a ball; after 100 ms the paddle takes input
                    // again at starting speed.
                    if (sprite[3] > 100) {
                        sprite[1] = 1;
                        sprite[6] = (sprite[6] > 0 ? 1 : -1) * speedStep;
                        break;
                    }
                    sprite[3] += elapsed;
                    break;
                default:
                    break;
            }
        } else {
            sprite[4] = GameLogic.layoutA[0][4];
            sprite[6] = GameLogic.layoutA[0][6];
        }
    }

    /**
     * Gives every live ball the speed speedFactor * moveSpeed / 8, with the product capped at 8 *
     * 360 * 20 = 57600 so the speed never exceeds 7200; 4320 at factor 8 keeps 4320.
     */
    private static void clampVelocities() {
        for (int i = 0; i < 3; i++) {
            if (layoutB[i][1] != 0) {
                int length = sqrt(layoutB[i][6] * layoutB[i][6] + layoutB[i][7] * layoutB[i][7]);
                int speed = speedFactor * moveSpeed;
                if (speed > 8 * tileUnit * 20) {
                    speed = 8 * tileUnit * 20;
                }
                if (length != 0) {
                    layoutB[i][6] = speed * layoutB[i][6] / length >> 3;
                    layoutB[i][7] = speed * layoutB[i][7] / length >> 3;
                }
                // Vertical speed is kept at least 250 either way so no ball flies flat; a zero
                // becomes +250.
                if (Math.abs(layoutB[i][7]) < 250) {
                    if (layoutB[i][7] == 0) {
                        layoutB[i][7] = 1;
                    }
                    layoutB[i][7] = 250 * (layoutB[i][7] / Math.abs(layoutB[i][7]));
                }
            }
        }
    }

    /**
     * Moves a ball by state: 16 flies and bounces, 17 rides the paddle after a catch, 18 waits on
     * the paddle before its first launch.
     */
    public static void updateBall(int[] sprite, int index, int elapsed) {
        switch (sprite[1]) {
            case 16:
                {
                    // A stored contact this frame: the ball jumps to the contact point and takes
                    // its new velocity instead of moving freely.
                    if (sprite[16] != -1) {
                        int contact = sprite[23];
                        int code = tileCodeOf(contact);
                        int tileIndex = tileIndexOf(contact);
                        int kind = 0;
                        if (contact != 4096 && code > 4) {
                            kind = tileObjects[tileIndex].getKind();
                        }
                        if (contact == 4096) {
                            // With fast fall on, a ball that meets a paddle is caught on it unless
                            // that paddle is being pushed; the paddle is picked by whether the
                            // ball is below four tiles.
                            if (fastFallActive) {
                                int side = layoutB[index][5] > tilePixelHeight * 4 ? 0 : 1;
                                if (layoutA[side][1] != 2) {
                                    layoutB[index][1] = 17;
                                }
                            }
                        } else {
                            lockTarget(code, tileIndex);
                            if (kind != 2 && kind != 0) {
                                hitIdleTime = 0;
                            }
                        }
                        // A paddle contact sends the ball along the stored bounce normal at full
                        // speed and keeps its offset from the paddle's previous x for a catch.
                        if (contact == 4096) {
                            sprite[6] = (moveSpeed * speedFactor * sprite[19] >> 3) / tileUnit;
                            sprite[7] = (moveSpeed * speedFactor * sprite[20] >> 3) / tileUnit;
                            sprite[9] = sprite[17] + sprite[21] - layoutA[0][9];
                        } else if (shieldTimer == 0 || code < 5 || kind == 2) {
                            int along = dotProduct(sprite[6], sprite[7], sprite[19], sprite[20]);
                            int across = dotProduct(sprite[6], sprite[7], -sprite[20], sprite[19]);
                            sprite[6] = (-across * sprite[20] - along * sprite[19]) / tileUnit;
                            sprite[7] = (across * sprite[19] - along * sprite[20]) / tileUnit;
                        }
                        // Places the ball at the contact point moved by the stored direction, so
                        // the next trace starts outside the surface.
                        sprite[4] = sprite[17] + sprite[21];
                        sprite[5] = sprite[18] + sprite[22];
                        break;
                    }
                    int vx = sprite[6];
                    int vy = sprite[7];
                    // During a shock wave balls stand still, and during a stage message they move
                    // at a quarter of their speed.
                    if (bonusRemaining > 0) {
                        vx = 0;
                        vy = 0;
                    } else if (messageTimer > 0) {
                        vx >>= 2;
                        vy >>= 2;
                    }
                    sprite[4] += vx * elapsed >> 10;
                    sprite[5] += vy * elapsed >> 10;
                    break;
                }
            case 17:
                {
                    // A caught ball leaves on fire or when slot 2 is set; it rides at its catch
                    // offset, kept one and a half radii inside the walls.
                    if (fireHeld || sprite[2] == 1) {
                        sprite[1] = 16;
                    }
                    sprite[4] = layoutA[0][4] + sprite[9];
                    int edge = sprite[13] + (sprite[13] >> 1);
                    if (sprite[4] <= edge) {
                        sprite[4] = edge;
                    }
                    if (sprite[4] >= tilePixelWidth * 20 - edge) {
                        sprite[4] = tilePixelWidth * 20 - edge;
                    }
                    // The held ball sits just above the bottom paddle or just below the top one,
                    // whichever half it was caught in.
                    if (sprite[5] > tilePixelHeight * 4) {
                        sprite[5] = tilePixelHeight * 16 - (tilePixelHeight >> 2);
                        break;
                    }
                    sprite[5] = 330 + tilePixelHeight * 1 + (tilePixelHeight >> 2);
                    break;
                }
            case 18:
                {
                    // The first launch uses launchBall; until then the ball sits two tiles right
                    // of the paddle's left edge.
                    if (fireHeld) {
                        sprite[1] = 16;
                        launchBall(sprite, 1, elapsed);
                    }
                    sprite[4] = layoutA[0][4] + 2 * tilePixelWidth;
                    int edge = sprite[13] + (sprite[13] >> 1);
                    if (sprite[4] <= edge) {
                        sprite[4] = edge;
                    }
                    if (sprite[4] >= tilePixelWidth * 20 - edge) {
                        sprite[4] = tilePixelWidth * 20 - edge;
                    }
                    break;
                }
            default:
                break;
        }
        // Slot 2 is a one-frame release signal.
        sprite[2] = 0;
    }

    /**
     * Moves a falling pickup and removes it after 12 seconds.
     */
    public static void updatePowerUp(int[] sprite, int elapsed) {
        if (sprite[1] != 0) {
            if (sprite[3] > 12000) {
                sprite[1] = 0;
            } else {
                sprite[4] += sprite[6] * elapsed >> 10;
                sprite[5] += sprite[7] * elapsed >> 10;
                sprite[3] += elapsed;
            }
        }
    }

    /**
     * True when some flying ball heading up (or down) touches the left (or right) wall box at the
     * paddle row.
     */
    private static boolean anyBallNearWall(boolean movingUp, boolean leftSide, int dx) {
        boolean hit = false;
        for (int i = 0; i < 3; i++) {
            int facing = movingUp && layoutB[i][7] < 0 || !movingUp && layoutB[i][7] > 0 ? 1 : 0;
            if (layoutB[i][1] != 18 && layoutB[i][1] != 17 && facing != 0
                    && checkWallHit(layoutB[i], true, dx, movingUp, leftSide)) {
                hit = true;
                break;
            }
        }
        return hit;
    }

    /**
     * Wall boxes are 7365 wide: the left one from -7200 reaches 165, the right one starts at 7035,
     * each as tall as a paddle row at the top or bottom paddle's y.
     */
    private static boolean checkWallHit(int[] sprite, boolean centered, int dx, boolean top, boolean leftSide) {
        int unusedCount = 0;
        return overlapsBox(sprite, centered, dx, leftSide ? -(speedCap * 1) : 20 * tilePixelWidth - 135 - 30,
                top ? GameLogic.layoutA[1][5] : GameLogic.layoutA[0][5], fieldBoundaryX, 330);
    }

    /**
     * Inclusive box overlap; centred sprites are measured from their centre minus radius, and dx
     * shifts the sprite first.
     */
    public static boolean overlapsBox(int[] sprite, boolean centered, int dx, int boxX, int boxY, int boxW, int boxH) {
        if (sprite != null) {
            int left = sprite[4] - (centered ? sprite[13] : 0) + dx;
            int top = sprite[5] - (centered ? sprite[13] : 0);
            int right = sprite[14] + left;
            int bottom = sprite[15] + top;
            return boxX <= right && boxX + boxW >= left && boxY <= bottom && boxY + boxH >= top;
        }
        return false;
    }

    /**
     * Inclusive rectangle overlap, where a centred rectangle is measured from its middle.
     */
    public static boolean rectsOverlap(int[] a, int[] b, boolean aCentered, boolean bCentered) {
        if (a != null && b != null) {
            int ax = a[4] - (aCentered ? a[14] / 2 : 0);
            int ay = a[5] - (aCentered ? a[15] / 2 : 0);
            int aRight = a[14] + ax;
            int aBottom = a[15] + ay;
            int bx = b[4] - (bCentered ? b[14] / 2 : 0);
            int by = b[5] - (bCentered ? b[15] / 2 : 0);
            int bRight = b[14] + bx;
            int bBottom = b[15] + by;
            return bx <= aRight && bRight >= ax && by <= aBottom && bBottom >= ay;
        }
        return false;
    }

    /**
     * Traces the ball's motion this frame from three probe points and keeps the nearest contact in
     * the ball's slots 16 to 23; returns true when it stored one.
     */
    public static boolean collideSprite(int[] sprite, int[] target, int elapsed, boolean keepNearest) {
        boolean hit = false;
        int unusedCount = 0;
        int bestIndex = -1;
        int bestDist = keepNearest ? sprite[16] : -1;
        int nextX = sprite[4] + (sprite[6] * elapsed >> 10);
        int nextY = sprite[5] + (sprite[7] * elapsed >> 10);
        for (int i = 0; i < 3; i++) {
            collisionPoints[i][0] = -1;
        }
        if (sprite[6] != 0 || sprite[7] != 0) {
            int length = sqrt(sprite[6] * sprite[6] + sprite[7] * sprite[7]);
            // The probe offsets are the radius along the velocity; this needs a non-zero velocity,
            // which the surrounding test ensures.
            int ox = sprite[13] * sprite[6] / length;
            int oy = sprite[13] * sprite[7] / length;
            if (target == null) {
                // Against tiles the probes are the left side, the front and the right side of the
                // ball as seen along its motion.
                collisionScratch[0] = -oy;
                collisionScratch[1] = ox;
                collisionScratch[2] = ox;
                collisionScratch[3] = oy;
                collisionScratch[4] = oy;
                collisionScratch[5] = -ox;
            } else {
                // Against a paddle the probes are the top and bottom of the ball and its leading
                // side, each half a radius out.
                collisionScratch[0] = 0;
                collisionScratch[1] = -sprite[13] / 2;
                collisionScratch[2] = 0;
                collisionScratch[3] = sprite[13] / 2;
                collisionScratch[4] = (sprite[6] > 0 ? 1 : -1) * sprite[13] / 2;
                collisionScratch[5] = 0;
            }
            for (int i = 0; i < 3; i++) {
                boolean found;
                if (target == null) {
                    found = traceSegment(collisionPoints[i], sprite[4] + collisionScratch[2 * i],
                            sprite[5] + collisionScratch[2 * i + 1], nextX + collisionScratch[2 * i],
                            nextY + collisionScratch[2 * i + 1], true);
                } else {
                    found = collideWithPaddle(collisionPoints[i], target, sprite[4] + collisionScratch[2 * i],
                            sprite[5] + collisionScratch[2 * i + 1], nextX + collisionScratch[2 * i],
                            nextY + collisionScratch[2 * i + 1]);
                }
                // Squared distances are compared, and with keepNearest an earlier contact from
                // this frame has to be beaten.
                if (found && (bestDist == -1 || bestDist > collisionPoints[i][0])) {
                    bestIndex = i;
                    bestDist = collisionPoints[i][0];
                }
            }
        }
        if (bestIndex != -1 && (!keepNearest || sprite[16] < 0 || sprite[16] > collisionPoints[bestIndex][0])) {
            sprite[16] = collisionPoints[bestIndex][0];
            // Removing the probe offset turns the contact point back into the ball centre at
            // contact.
            sprite[17] = collisionPoints[bestIndex][1] - collisionScratch[2 * bestIndex];
            sprite[18] = collisionPoints[bestIndex][2] - collisionScratch[2 * bestIndex + 1];
            sprite[19] = collisionPoints[bestIndex][3];
            sprite[20] = collisionPoints[bestIndex][4];
            sprite[21] = collisionPoints[bestIndex][5];
            sprite[22] = collisionPoints[bestIndex][6];
            sprite[23] = collisionPoints[bestIndex][7];
            hit = true;
        }
        return hit;
    }

    /**
     * Segment against paddle box; stores the contact point, a bounce normal and the paddle's type
     * code in contact.
     */
    private static boolean collideWithPaddle(int[] contact, int[] box, int startX, int startY, int endX, int endY) {
        boolean hit = false;
        int minX = Math.min(startX, endX);
        int maxX = Math.max(startX, endX);
        int minY = Math.min(startY, endY);
        int maxY = Math.max(startY, endY);
        int left = box[4];
        int top = box[5];
        int right = left + box[14];
        int bottom = top + box[15];
        if (minX <= right && maxX >= left && minY <= bottom && maxY >= top) {
            int dirX = endX - startX < 0 ? -1 : endX - startX > 0 ? 1 : 0;
            int dirY = endY - startY < 0 ? -1 : endY - startY > 0 ? 1 : 0;
            int corner = 0;
            if (startX <= right && startX >= left && startY <= bottom && startY >= top) {
                // Start point is already inside the paddle: push it out sideways
                int margin = 10;
                // The ball is pushed out on the side the paddle moves toward; near a wall the
                // paddle is moved back instead, then set to its pushed state 2.
                if (box[6] > 0) {
                    int push = right - startX + margin;
                    if (right < 20 * tilePixelWidth - 270) {
                        startX += push;
                        int pushedEndX = endX + push;
                    } else {
                        GameLogic.layoutA[0][4] -= push;
                    }
                } else {
                    int push = startX + margin - left;
                    if (left > 270) {
                        startX -= push;
                        int pushedEndX = endX - push;
                    } else {
                        GameLogic.layoutA[0][4] += push;
                    }
                }
                GameLogic.layoutA[0][3] = 0;
                GameLogic.layoutA[0][1] = 2;
                dirX = 0;
                dirY = 1;
                corner = 0;
                collisionCorner[0] = startX;
                collisionCorner[1] = startY;
                hit = true;
            } else {
                // Finds where the segment meets the near vertical side and the near horizontal
                // side, by similar triangles.
                if (dirX != 0) {
                    collisionCorner[0] = dirX == 1 ? left : right;
                    collisionCorner[1] = (endY - startY) * (collisionCorner[0] - startX) / (endX - startX) + startY;
                }
                if (dirY != 0) {
                    collisionCorner[3] = dirY == 1 ? top : bottom;
                    collisionCorner[2] = (endX - startX) * (collisionCorner[3] - startY) / (endY - startY) + startX;
                }
                if (collisionCorner[0] >= left && collisionCorner[0] <= right && collisionCorner[1] >= top
                        && collisionCorner[1] <= bottom) {
                    dirY = 0;
                    corner = 0;
                    hit = true;
                } else if (collisionCorner[2] >= left && collisionCorner[2] <= right && collisionCorner[3] >= top
                        && collisionCorner[3] <= bottom) {
                    dirX = 0;
                    corner = 2;
                    hit = true;
                }
            }
            if (hit) {
                int plain = 1;
                if (box[0] == 4096) {
                    // Bounce angle depends on where the paddle was hit
                    dirY = box == GameLogic.layoutA[0] ? 1 : -1;
                    // Maps the hit point across the paddle to an angle from 227 at the left edge
                    // to 28 at the right; the middle gives 128, straight away from the paddle.
                    int angle = -199 * (collisionCorner[corner] - left) / box[14] + 227;
                    int normalX = (cosine(angle == 128 ? 127 : angle) << 4) * tileUnit >> 16;
                    int normalY = (sine(angle == 128 ? 127 : angle) << 4) * tileUnit * dirY >> 16;
                    int dx = collisionCorner[corner] - startX;
                    int dy = collisionCorner[corner + 1] - startY;
                    // The normal is scaled by tileUnit; the bottom paddle bounces up and the top
                    // paddle down.
                    setContact(contact, dx * dx + dy * dy, collisionCorner[corner], collisionCorner[corner + 1], normalX,
                            -normalY, -dirX, -dirY);
                    contact[7] = packTile(0, box[0]);
                    plain = 0;
                }
                if (plain != 0) {
                    int dx = collisionCorner[corner] - startX;
                    int dy = collisionCorner[corner + 1] - startY;
                    setContact(contact, dx * dx + dy * dy, collisionCorner[corner], collisionCorner[corner + 1],
                            -dirX * tileUnit, -dirY * tileUnit, -dirX, -dirY);
                    contact[7] = packTile(0, box[0]);
                }
            }
        }
        return hit;
    }

    /**
     * Returns 1 for every type, so each power-up has one instance.
     */
    public static int instanceCount(int type) {
        int count = 1;
        switch (type) {
            case 4:
                count = 1;
                break;
            case 5:
                count = 1;
                break;
            case 7:
                count = 1;
                break;
            case 10:
                count = 1;
                break;
            default:
                break;
        }
        return count;
    }

    /**
     * Clears every moving platform's state.
     */
    public static void resetPlatforms() {
        for (int i = 0; i < 1; i++) {
            movingPlatforms[i][0] = 0;
            movingPlatforms[i][1] = 0;
            movingPlatforms[i][2] = 0;
            movingPlatforms[i][3] = 0;
            movingPlatforms[i][4] = 0;
            movingPlatforms[i][5] = 0;
            movingPlatforms[i][6] = 0;
        }
    }

    /**
     * Stops the laser and clears its state.
     */
    private static void resetHitZones() {
        hazardTimer = 0;
        for (int i = 0; i < 1; i++) {
            hitZones[i][0] = 0;
            hitZones[i][1] = 0;
            hitZones[i][2] = 0;
            hitZones[i][3] = 0;
            hitZones[i][4] = 0;
            hitZones[i][5] = 0;
            hitZones[i][6] = 0;
            hitZones[i][7] = 0;
        }
    }

    /**
     * Clears every power-up effect and timer for a new level.
     */
    public static void resetLevel() {
        resetHitZones();
        resetPlatforms();
        moveState = 0;
        moveCountdown = 0;
        resetTargetZones();
        fastFallActive = false;
        shakeFlag = false;
        slowTimer = 0;
        resetPlayerSize();
        sizeUpActive = false;
        sizeDownActive = false;
        magnetTimer = 0;
        dropCooldown = 0;
        wobbleTimer = 0;
        blurTimer = 0;
        timeFraction = 0.0F;
        shieldTimer = 0;
        sizeTimer = 0;
        fastFallTimer = 0;
        pierceTimer = 0;
        gravityTimer = 0;
        freezeTimer = 0;
        freezeActive = false;
        speedBoostTimer = 0;
        speedBoostActive = false;
        resetShockWave();
        resetRotation();
        multiplierValue = 1;
        multiplierTimer = 0;
        clearUnlocked();
    }

    /**
     * Forgets every held power-up.
     */
    private static void clearUnlocked() {
        for (int i = 0; i < unlockedFlags.length; i++) {
            unlockedFlags[i] = false;
        }
    }

    /**
     * Clears the target zone state.
     */
    private static void resetTargetZones() {
        for (int i = 0; i < 1; i++) {
            targetZones[i][0] = 0;
            targetZones[i][1] = 0;
            targetZones[i][2] = 0;
            targetZones[i][3] = 0;
            targetZones[i][4] = 0;
            targetZones[i][5] = 0;
            targetZones[i][6] = 0;
            targetZones[i][7] = 0;
        }
    }

    /**
     * Starts a collected power-up; timed ones set their timers and held ones only set their
     * unlocked flag until fired.
     */
    public static void applyPowerUp(int type) {
        switch (type) {
            case 0:
                speedBoostActive = true;
                speedBoostTimer = 15000;
                speedFactor = 4;
                break;
            case 1:
                doubleScoreTimer = 15000;
                speedFactor = 12;
                break;
            case 2:
                splitBalls();
                break;
            case 3:
                fastFallActive = true;
                fastFallTimer = 20000;
                break;
            case 4:
                unlockedFlags[4] = true;
                break;
            case 5:
                unlockedFlags[5] = true;
                break;
            case 6:
                unlockedFlags[6] = true;
                break;
            case 7:
                lockState = 1;
                break;
            case 8:
                // Chain marks are cleared only when the freeze starts fresh; collecting another
                // extends it and keeps the marks.
                if (freezeTimer <= 0) {
                    clearChainFlags();
                }
                freezeTimer = 15000;
                break;
            case 9:
                shieldTimer = 5000;
                break;
            case 10:
                unlockedFlags[10] = true;
                break;
            case 11:
                // A second marker pickup does nothing; the first gives the first live ball its
                // marker.
                if (unlockedFlags[11]) {
                    break;
                }
                unlockedFlags[11] = true;
                for (int i = 0; i < 3; i++) {
                    if (layoutB[i][1] != 0) {
                        markerActive[i] = true;
                        return;
                    }
                }
                return;
            case 12:
                unlockedFlags[12] = true;
                break;
            case 13:
                slowTimer = 6000;
                break;
            case 14:
                multiplierValue = 2;
                multiplierTimer = 10000;
                break;
            case 15:
                multiplierValue = 4;
                multiplierTimer = 10000;
                break;
            case 16:
                // Each size-up adds a fifth of 1380, so widths run 1656 to 2484 over four steps,
                // and the paddle moves 138 left to stay centred.
                if (expansionLevel < 4) {
                    expansionLevel++;
                    sizeUpActive = true;
                    sizeTimer = 15000;
                    int shift = (2220 - layoutA[0][14]) / 2;
                    layoutA[0][4] -= 276 / 2;
                    layoutA[0][14] = 1380 + expansionLevel * 1380 * 20 / 100;
                    layoutA[1][4] -= shift;
                    layoutA[1][14] = layoutA[0][14];
                }
                break;
            case 17:
                {
                    // Shrinks both paddles to 820 about their centres and keeps any held ball's
                    // offset within the new width.
                    sizeDownActive = true;
                    sizeTimer = 15000;
                    int shift = (layoutA[0][14] - 820) / 2;
                    layoutA[0][4] += shift;
                    layoutA[0][14] = 820;
                    layoutA[1][4] += shift;
                    layoutA[1][14] = 820;
                    for (int i = 0; i < 3; i++) {
                        if (layoutB[i][1] == 17 || layoutB[i][1] == 18) {
                            if (layoutB[i][9] < 0) {
                                layoutB[i][9] = 0;
                            }
                            if (layoutB[i][9] > 820) {
                                layoutB[i][9] = 820;
                            }
                        }
                    }
                    break;
                }
            case 18:
                livesLeft++;
                countExtraLives++;
                Achievements.checkType(3);
                break;
            case 19:
                ghostTimer = 10000;
                break;
            case 21:
                unlockedFlags[21] = true;
                break;
            case 22:
                wobbleTimer = 8000;
                wobbleLevel = 1;
                break;
            case 23:
                blurTimer = 8000;
                break;
            case 24:
                magnetTimer = 15000;
                break;
            case 25:
                widenTimer = 10000;
                break;
            case 26:
                {
                    // Records whether the paddle is at or right of its starting centre in
                    // pendingSide and shakes the view.
                    float paddleX = SceneRenderer.tileCenterX(0);
                    float centerX = SceneRenderer.toWorldZ((tilePixelWidth * 20 - 1380) / 2);
                    SceneRenderer.quakeLevel = 2000;
                    if (paddleX >= centerX) {
                        SceneRenderer.pendingSide = 0;
                        break;
                    }
                    SceneRenderer.pendingSide = 1;
                    break;
                }
            case 27:
                pierceTimer = 10000;
                pierceActive = true;
                break;
            case 28:
                // The mirror hides the gate tile for its time unless the mirror stage is already
                // on.
                if (!mirrorActive) {
                    mirrorTimer = 10000;
                    mirrorPending = true;
                    hideGateTile();
                }
                break;
            case 29:
                gravityTimer = 10000;
                gravityActive = true;
                break;
            default:
                break;
        }
    }

    /**
     * Reports whether a power-up is running; types without a timer here report false.
     */
    public static boolean isPowerUpActive(int type) {
        switch (type) {
            case 0:
                return speedBoostTimer > 0;
            case 1:
                return doubleScoreTimer > 0;
            case 3:
                return fastFallActive;
            case 7:
                return lockState == 1;
            case 9:
                return shieldTimer > 0;
            case 14:
                return multiplierValue == 2 && multiplierTimer > 0;
            case 15:
                return multiplierValue == 4 && multiplierTimer > 0;
            case 16:
                return sizeUpActive;
            case 17:
                return sizeDownActive;
            case 19:
                return ghostTimer > 0;
            case 22:
                return wobbleTimer > 0;
            case 23:
                return blurTimer > 0;
            case 24:
                return magnetTimer > 0;
            case 25:
                return widenTimer > 0;
            case 27:
                return pierceActive;
            case 28:
                return mirrorTimer > 0;
            case 29:
                return gravityActive;
            default:
                return false;
        }
    }

    /**
     * Switches off one power-up; result is 0 in every path.
     */
    public static int deactivatePowerUp(int type, int index, boolean fullReset, boolean clearPending) {
        int result = 0;
        switch (type) {
            case 0:
                speedBoostTimer = 0;
                speedBoostActive = false;
                speedFactor = 8;
                break;
            case 1:
                speedFactor = 8;
                break;
            case 3:
                fastFallActive = false;
                fastFallTimer = 0;
                break;
            case 4:
                resetHitZones();
                break;
            case 5:
                resetPlatforms();
                break;
            case 6:
                resetShockWave();
                break;
            case 7:
                // Armed lock, freeze and shield are dropped only on request, so a lost ball can
                // keep them.
                if (clearPending) {
                    lockState = 0;
                }
                break;
            case 8:
                if (clearPending) {
                    freezeTimer = 0;
                    freezeActive = false;
                }
                break;
            case 9:
                if (clearPending) {
                    shieldTimer = 0;
                }
                break;
            case 10:
                resetTargetZones();
                break;
            case 11:
                moveState = 0;
                moveCountdown = 0;
                break;
            case 12:
                {
                    boolean wasLocked = GameLogic.rotationLocked;
                    resetRotation();
                    if (wasLocked) {
                        rotationIndex = 35;
                    }
                    break;
                }
            case 13:
                slowTimer = 0;
                shakeFlag = false;
                break;
            case 16:
            case 17:
                resetPlayerSize();
                break;
            default:
                break;
        }
        // A full reset also clears timers the first switch leaves alone; lock and freeze fall
        // through to clearing lockState.
        if (fullReset) {
            switch (type) {
                case 0:
                    speedBoostTimer = 0;
                    speedBoostActive = false;
                    speedFactor = 8;
                    return result;
                case 1:
                    doubleScoreTimer = 0;
                    return result;
                case 4:
                    hazardTimer = 0;
                    return result;
                case 7:
                    break;
                case 8:
                    freezeTimer = 0;
                    freezeActive = false;
                    break;
                case 9:
                    shieldTimer = 0;
                    return result;
                case 14:
                case 15:
                    multiplierValue = 1;
                    multiplierTimer = 0;
                    return result;
                case 16:
                    sizeTimer = 0;
                    sizeUpActive = false;
                    return result;
                case 17:
                    sizeTimer = 0;
                    sizeDownActive = false;
                    return result;
                case 19:
                    ghostTimer = 0;
                    return result;
                case 21:
                    dropCooldown = 0;
                    return result;
                case 22:
                    wobbleTimer = 0;
                    return result;
                case 23:
                    blurTimer = 0;
                    return result;
                case 24:
                    magnetTimer = 0;
                    return result;
                case 25:
                    widenTimer = 0;
                    return result;
                case 26:
                    SceneRenderer.pendingSide = -1;
                    return result;
                case 27:
                    pierceTimer = 0;
                    return result;
                case 28:
                    mirrorTimer = 0;
                    return result;
                case 29:
                    gravityTimer = 0;
                    return result;
                default:
                    return result;
            }
            lockState = 0;
        }
        return result;
    }

    /**
     * First live ball slot, or 0 when no ball is live.
     */
    public static final int firstActiveIndex() {
        int index = 0;
        for (int i = 0; i < 3; i++) {
            if (layoutB[i][1] != 0) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Adds balls into the free slots other than the first live one, at the paddle's right end 330
     * above it, aimed 45 degrees left and right of straight up.
     */
    public static void splitBalls() {
        int source = 0;
        for (int i = 0; i < 3; i++) {
            if (layoutB[i][1] != 0) {
                source = i;
                break;
            }
        }
        int spawned = 0;
        for (int i = 0; i < 3; i++) {
            if (i != source && layoutB[i][1] == 0) {
                layoutB[i][4] = layoutA[0][4] + layoutA[0][14];
                layoutB[i][5] = layoutA[0][5] - 330;
                // Keeps each new ball's 135 radius inside the 7200-wide field.
                if (layoutB[i][4] - 135 < 0) {
                    System.out.println("safety check");
                    layoutB[i][4] = 136;
                } else if (layoutB[i][4] + 135 >= tilePixelWidth * 20) {
                    System.out.println("safety check");
                    layoutB[i][4] = tilePixelWidth * 20 - 135 - 1;
                }
                // Angles -64 and 64 of 512 are an eighth of a turn either side of up; at
                // speedFactor 8 the speed equals moveSpeed.
                int angle = -64 + spawned * 128;
                int dirX = sine(angle) << 4 >> 8;
                int dirY = -cosine(angle) << 4 >> 8;
                layoutB[i][1] = 16;
                layoutB[i][6] = dirX * moveSpeed * speedFactor >> 11;
                layoutB[i][7] = dirY * moveSpeed * speedFactor >> 11;
                markerActive[i] = false;
                spawned++;
            }
        }
    }

    /**
     * Fires a held power-up when it is ready and fire is buffered; returns false for the ones that
     * launch something this frame.
     */
    public static boolean triggerPowerUp(int type, int index) {
        boolean done = true;
        switch (type) {
            case 4:
                // The laser runs 3000 ms from the paddle's centre and shakes the view.
                if (unlockedFlags[4] && fireBuffered && hitZones[index][0] == 0) {
                    unlockedFlags[4] = false;
                    resetHitZones();
                    hazardTimer = 3000;
                    hitZones[index][0] = 1;
                    SceneRenderer.setShakeAmount(1200);
                    SceneRenderer.quakeLevel = 1500;
                }
                break;
            case 5:
                // The platform starts at the paddle centre one tile above the paddle, at rest.
                if (unlockedFlags[5] && fireBuffered && movingPlatforms[index][0] == 0) {
                    unlockedFlags[5] = false;
                    movingPlatforms[index][0] = 1;
                    movingPlatforms[index][5] = 0;
                    movingPlatforms[index][1] = GameLogic.layoutA[0][4] + GameLogic.layoutA[0][14] / 2;
                    movingPlatforms[index][3] = GameLogic.layoutA[0][5] - tilePixelHeight;
                    movingPlatforms[index][2] = movingPlatforms[index][1];
                    movingPlatforms[index][4] = 0;
                    movingPlatforms[index][6] = 0;
                    done = false;
                }
                break;
            case 6:
                // The shock wave starts only when none is running; a second one is used up without
                // effect.
                if (unlockedFlags[6] && fireBuffered) {
                    unlockedFlags[6] = false;
                    if (bonusPhase == 0) {
                        bonusPhase = 1;
                        bonusCountdown = 1600;
                        bonusRemaining = 0;
                        countDrops++;
                        Achievements.checkType(6);
                    }
                }
                break;
            case 10:
                // The target zone launches from the paddle centre one tile above it, moving up at
                // fallDrift for at most 3000 ms.
                if (unlockedFlags[10] && fireBuffered && targetZones[index][0] == 0) {
                    unlockedFlags[10] = false;
                    targetZones[index][0] = 1;
                    targetZones[index][6] = 1;
                    targetZones[index][1] = GameLogic.layoutA[0][4] + GameLogic.layoutA[0][14] / 2;
                    targetZones[index][2] = GameLogic.layoutA[0][5] - tilePixelHeight;
                    targetZones[index][3] = targetZones[index][2];
                    targetZones[index][4] = fallDrift;
                    targetZones[index][5] = 3000;
                    targetZones[index][7] = 0;
                    done = false;
                }
                break;
            case 11:
                if (unlockedFlags[11] && fireBuffered && moveState == 0) {
                    unlockedFlags[11] = false;
                    moveState = 1;
                    moveCountdown = 2000;
                }
                break;
            case 12:
                // The barrage arms only when its ramp is at 0.
                if (unlockedFlags[12] && fireBuffered && rotationTimer == 0) {
                    resetRotation();
                    rotationLocked = true;
                    unlockedFlags[12] = false;
                }
                break;
            case 21:
                if (unlockedFlags[21] && fireBuffered && dropCooldown <= 0) {
                    unlockedFlags[21] = false;
                    dropCooldown = 1000;
                }
                break;
            default:
                break;
        }
        return done;
    }

    /**
     * Tracks what the laser touches: a new tile restarts the hold, and the same tile fires once
     * tickHitZone has run the hold down to 0.
     */
    private static boolean updateLaserTarget(int index, int[] contact) {
        boolean fire = false;
        int tile = tileIndexOf(contact[7]);
        if (tile == hitZones[index][7]) {
            if (hitZones[index][6] == 0) {
                hitZones[index][5] = 0;
                hitZones[index][7] = -1;
                fire = true;
            }
        } else {
            hitZones[index][4] = 1;
            hitZones[index][5] = 1;
            hitZones[index][7] = tile;
        }
        return fire;
    }

    /**
     * An armed lock takes the first breakable tile of kind other than 1, 2 or 6 that a ball
     * touches.
     */
    private static void lockTarget(int code, int tileIndex) {
        if (lockState == 1) {
            int kind = tileIndex == -1 ? 0 : tileObjects[tileIndex].getKind();
            if (kind != 1 && kind != 6 && kind != 2 && code > 4) {
                GameLogic.lockedTargetIndex = tileIndex;
                lockState = 2;
            }
        }
    }

    /**
     * Advances power-up effects that need the field; returns true when an effect has reached its
     * target and applyTileEffect should fire.
     */
    public static boolean updateEntity(int type, int index, int elapsed) {
        boolean result = false;
        switch (type) {
            case 4:
                // The laser follows the paddle centre up to the top paddle, or to y 1 with one
                // paddle.
                if (hitZones[index][0] == 1) {
                    hitZones[index][1] = GameLogic.layoutA[0][4] + (GameLogic.layoutA[0][14] >> 1);
                    hitZones[index][2] = GameLogic.layoutA[0][5];
                    if (stateMode == 1) {
                        hitZones[index][3] = 1;
                    } else {
                        hitZones[index][3] = GameLogic.layoutA[1][5];
                    }
                    int half = (int) (SceneRenderer.fadeAmount / 2.0F);
                    int first = levelTileMap[currentLevel][7];
                    int total = levelTileMap[currentLevel][1];
                    int bestTile = -1;
                    int bestY = 0;
                    // Samples the beam width every 4/5 tile and keeps the lowest tile bottom edge
                    // that a sample line crosses.
                    for (int i = first; i < first + total; i++) {
                        PackedCell tile = tileObjects[i];
                        if (tile.isActive()) {
                            int tx = tile.getX();
                            int ty = tile.getY();
                            int tx2 = tx + tile.getWidth();
                            int ty2 = ty + tile.getHeight();
                            int sampleX = hitZones[index][1] - half;
                            do {
                                if (crossesVertical(tx, ty2, tx2, ty2, sampleX, hitZones[index][3], hitZones[index][2])
                                        && ty2 > bestY) {
                                    bestY = ty2;
                                    bestTile = i;
                                }
                                sampleX += GameLogic.tilePixelWidth * 4 / 5;
                            } while (sampleX < hitZones[index][1] + half);
                        }
                    }
                    if (bestTile != -1) {
                        result = true;
                        collisionPoints[0][7] = packTile(bestTile, 5);
                        collisionPoints[0][2] = bestY;
                    }
                    if (result) {
                        hitZones[index][3] = collisionPoints[0][2];
                        hitZones[index][5] = 1;
                        break;
                    }
                    hitZones[index][5] = 0;
                }
                break;
            case 5:
                // Walks the platform's path this frame one tile at a time; any code above 2, a
                // tile or the top or bottom edge, stops it there.
                if (movingPlatforms[index][0] == 1 && movingPlatforms[index][5] != 1) {
                    int startX = movingPlatforms[index][1];
                    int endX = movingPlatforms[index][2];
                    int width = GameLogic.tilePixelWidth;
                    int step = endX > startX ? 1 : -1;
                    int x = startX;
                    while (true) {
                        int cell = tileAt(0, x / GameLogic.tilePixelWidth,
                                (movingPlatforms[index][3] - levelTileMap[currentLevel][4]) / tilePixelHeight);
                        int code = tileCodeOf(cell);
                        if (code > 2) {
                            movingPlatforms[index][0] = 0;
                            movingPlatforms[index][5] = 1;
                            movingPlatforms[index][6] = code < 5 ? -1 : tileIndexOf(cell);
                            result = true;
                        } else {
                            int next = x + step * width;
                            x = step == 1 ? Math.min(next, endX) : Math.max(next, endX);
                            if (x != endX) {
                                continue;
                            }
                        }
                        if (result) {
                            movingPlatforms[index][2] = x;
                        }
                        break;
                    }
                }
                break;
            case 7:
                if (lockState == 2) {
                    lockState = 0;
                    result = true;
                }
                break;
            case 10:
                {
                    int active = targetZones[0][0] == 1 ? 1 : 0;
                    int stage = targetZones[0][6];
                    // While the zone is selected but not launched, it traces its aim from the
                    // paddle up to the stage top and keeps where the path first meets something.
                    if (active == 0 && unlockedFlags[10] && pickTarget(menuSelection) == 10) {
                        int unusedMark = 0;
                        targetZones[index][1] = GameLogic.layoutA[0][4] + GameLogic.layoutA[0][14] / 2;
                        targetZones[index][2] = GameLogic.layoutA[0][5] - 1;
                        targetZones[index][3] = levelTileMap[currentLevel][4] + tilePixelHeight * 1 + GameLogic.layoutA[0][15] + 1;
                        if (traceSegment(collisionPoints[0], targetZones[index][1], targetZones[index][2], targetZones[index][1],
                                targetZones[index][3], false)) {
                            targetZones[index][3] = collisionPoints[0][2];
                        }
                    }
                    // A rising zone checks each tile row it passed this frame and stops at the
                    // first tile.
                    if (stage == 1) {
                        int startY = targetZones[index][2];
                        int endY = targetZones[index][3];
                        int stepY = -tilePixelHeight;
                        int y = startY + tilePixelHeight;
                        while (true) {
                            int cell = cellAt(targetZones[index][1], y - levelTileMap[currentLevel][4]);
                            int code = tileCodeOf(cell);
                            if (code != 0 && code > 4) {
                                targetZones[index][6] = 3;
                                targetZones[index][0] = 0;
                                targetZones[index][7] = code < 5 ? -1 : tileIndexOf(cell);
                                result = true;
                            } else {
                                y = Math.max(y + stepY, endY);
                                if (y != endY) {
                                    continue;
                                }
                            }
                            if (result) {
                                targetZones[index][3] = y;
                            }
                            break;
                        }
                    }
                    break;
                }
            case 11:
                if (moveState == 2) {
                    moveState = 0;
                    result = true;
                }
                break;
            // Each moving obstacle checks its path since last frame against the sides and bottom
            // of every live tile, spends itself on a hit and breaks the tile unless solid.
            case 12:
                for (int i = 0; i < rotatingObstacles.length; i++) {
                    if (rotatingObstacles[i][3] == 1) {
                        int x = rotatingObstacles[i][0];
                        int y = rotatingObstacles[i][1];
                        int prevX = rotatingObstacles[i][0] - velocityX(i) * elapsed;
                        int prevY = rotatingObstacles[i][1] - velocityY(i) * elapsed;
                        if (x > 0 && x < 20 * GameLogic.tilePixelWidth && y > 0) {
                            int first = levelTileMap[currentLevel][7];
                            int total = levelTileMap[currentLevel][1];
                            for (int j = first; j < first + total; j++) {
                                PackedCell tile = tileObjects[j];
                                if (tile.isActive()) {
                                    int tx = tile.getX();
                                    int ty = tile.getY();
                                    int tx2 = tx + tile.getWidth();
                                    int ty2 = ty + tile.getHeight();
                                    if (crossesVertical(x, y, prevX, prevY, tx, ty, ty2)
                                            || crossesVertical(x, y, prevX, prevY, tx2, ty, ty2)
                                            || crossesHorizontal(x, y, prevX, prevY, tx, tx2, ty2)) {
                                        rotatingObstacles[i][3] = 2;
                                        if (tileObjects[j].getKind() != 2) {
                                            destroyTile(5, j, 6, false);
                                        }
                                    }
                                }
                            }
                        } else {
                            rotatingObstacles[i][3] = 2;
                        }
                    }
                }
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Runs the timer for one power-up type; types without a timer do nothing.
     */
    public static void updateTimer(int type, int index, int elapsed) {
        switch (type) {
            case 0:
                tickSpeedBoost(elapsed);
                break;
            case 1:
                tickDoubleScore(elapsed);
                break;
            case 3:
                tickFastFall(elapsed);
                break;
            case 4:
                tickHitZone(index, elapsed);
                break;
            case 5:
                tickPlatforms(index, elapsed);
                break;
            case 6:
                tickShockWave(elapsed);
                break;
            case 7:
                tickLockTarget(index, elapsed);
                break;
            case 8:
                tickFreeze(elapsed);
                break;
            case 9:
                tickShield(elapsed);
                break;
            case 10:
                tickTargetZone(index, elapsed);
                break;
            case 11:
                tickLock(elapsed);
                break;
            case 12:
                tickRotation(elapsed);
                break;
            case 13:
                tickSlow(elapsed);
                break;
            case 14:
            case 15:
                tickMultiplier(elapsed);
                break;
            case 16:
                tickSizeUp(elapsed);
                break;
            case 17:
                tickSizeDown(elapsed);
                break;
            case 19:
                tickGhost(elapsed);
                break;
            case 21:
                tickDropCooldown(elapsed);
                break;
            case 22:
                tickWobble(elapsed);
                break;
            case 23:
                tickBlur(elapsed);
                break;
            case 24:
                tickMagnet(elapsed);
                break;
            case 25:
                tickWiden(elapsed);
                break;
            case 27:
                tickPierce(elapsed);
                break;
            case 29:
                tickGravity(elapsed);
                break;
            case 28:
                tickMirror(elapsed);
                break;
            default:
                break;
        }
    }

    /**
     * Ends the slow-down when its timer runs out and restores normal speed.
     */
    private static void tickSpeedBoost(int elapsed) {
        speedBoostTimer = Math.max(0, speedBoostTimer - elapsed);
        if (speedBoostActive && speedBoostTimer == 0) {
            speedBoostActive = false;
            speedFactor = 8;
        }
    }

    private static void tickDoubleScore(int elapsed) {
        // The speed-up ends with its timer, as tickSpeedBoost ends the slow-down.
        if (doubleScoreTimer > 0) {
            doubleScoreTimer = Math.max(0, doubleScoreTimer - elapsed);
            if (doubleScoreTimer == 0) {
                speedFactor = 8;
            }
        }
    }

    /**
     * Gravity lasts as long as its timer.
     */
    private static void tickGravity(int elapsed) {
        gravityTimer = Math.max(0, gravityTimer - elapsed);
        if (gravityTimer == 0) {
            gravityActive = false;
        }
    }

    private static void tickPierce(int elapsed) {
        pierceTimer = Math.max(0, pierceTimer - elapsed);
        if (pierceTimer == 0) {
            pierceActive = false;
        }
    }

    private static void tickFastFall(int elapsed) {
        fastFallTimer = Math.max(0, fastFallTimer - elapsed);
        if (fastFallTimer == 0) {
            fastFallActive = false;
        }
    }

    /**
     * Distance estimate without a square root: the larger side plus 53/128 of the smaller; (3, 4)
     * gives 4 + 159 / 128 = 5.
     */
    public static int approxDistance(int dx, int dy) {
        int absY = Math.abs(dy);
        int absX = Math.abs(dx);
        return Math.max(absX, absY) + (Math.min(absX, absY) * 53 >> 7);
    }

    /**
     * Drives the laser: sets the hold time of a new target, 2000 ms for a solid tile and 250 ms
     * for others, and sprays particles every 40 ms along the beam.
     */
    private static void tickHitZone(int index, int elapsed) {
        if (hitZones[index][0] == 1) {
            if (hitZones[index][5] == 1) {
                if (hitZones[index][4] == 1) {
                    int hold = tileObjects[hitZones[index][7]].getKind() == 2 ? 2000 : 250;
                    hitZones[index][6] = hold;
                } else {
                    hitZones[index][6] = Math.max(0, hitZones[index][6] - elapsed);
                }
                hitZones[index][4] = 0;
            }
            // The particle spread comes from the renderer's fade amount; zero is raised to 1 so
            // the modulo below has a non-zero divisor.
            int spread = 3 * (int) SceneRenderer.toWorldZ((int) SceneRenderer.fadeAmount) / 2;
            if (spread == 0) {
                spread = 1;
            }
            int x = (int) SceneRenderer.toWorldZ(hitZones[index][1]) + randomAbs() % (2 * spread) - spread;
            int z = 0;
            int y = (int) SceneRenderer.toWorldScale(hitZones[index][3]) + randomAbs() % 100;
            flashAccumulator -= elapsed;
            if (flashAccumulator <= 0) {
                flashAccumulator += 40;
                SceneRenderer.spawnParticle(13, x, z, y, 1, 1);
            }
            if (index == 0) {
                hazardTimer -= elapsed;
            }
        }
        // The beam switches off once the shared laser time is used up.
        if (hazardTimer <= 0) {
            hitZones[index][0] = 0;
        }
    }

    /**
     * Moves a platform up and steers it toward the paddle centre with a pull that grows with the
     * square of the distance in tiles; two tiles away over 20 ms adds 20 to its speed.
     */
    private static void tickPlatforms(int index, int elapsed) {
        int active = movingPlatforms[index][0] == 1 ? 1 : 0;
        int done = movingPlatforms[index][5];
        if (active != 0 && done == 0) {
            movingPlatforms[index][1] = movingPlatforms[index][2];
            movingPlatforms[index][2] += movingPlatforms[index][4] * elapsed >> 10;
            movingPlatforms[index][3] += gravityStep * elapsed >> 10;
            int distance = (movingPlatforms[index][1] - (layoutA[0][4] + layoutA[0][14] / 2)) / tilePixelWidth;
            movingPlatforms[index][4] += (distance > 0 ? -1 : 1) * (256 * distance * distance * elapsed >> 10);
        }
    }

    /**
     * Moves a rising zone and slows its climb by 5000 units per 1024 ms every second, then
     * switches it off after 3000 ms.
     */
    private static void tickTargetZone(int index, int elapsed) {
        if (targetZones[index][0] == 1 && targetZones[index][6] == 1) {
            targetZones[index][2] = targetZones[index][3];
            targetZones[index][3] += targetZones[index][4] * elapsed >> 10;
            targetZones[index][4] += -5000 * elapsed >> 10;
            targetZones[index][5] -= elapsed;
            if (targetZones[index][5] < 0) {
                targetZones[index][6] = 3;
                targetZones[index][0] = 0;
            }
            int x = (int) SceneRenderer.toWorldZ(targetZones[index][1]);
            int z = 0;
            int y = (int) SceneRenderer.toWorldScale(targetZones[index][2]) + 160;
            lastFlashTime -= elapsed;
            if (lastFlashTime <= 0) {
                lastFlashTime += 40;
                SceneRenderer.spawnParticle(8, x, z, y, 10, 1);
            }
        }
    }

    private static void tickDropCooldown(int elapsed) {
        dropCooldown = Math.max(0, dropCooldown - elapsed);
    }

    private static void tickMagnet(int elapsed) {
        magnetTimer = Math.max(0, magnetTimer - elapsed);
    }

    /**
     * Drops the marker power-up once no live ball has a marker; held markers follow their balls,
     * and a fired one counts down 2000 ms before the blast.
     */
    private static void tickLock(int elapsed) {
        int state = GameLogic.moveState;
        int stillMarked = 0;
        for (int i = 0; i < 3; i++) {
            if (layoutB[i][1] != 0 && markerActive[i]) {
                stillMarked = 1;
                break;
            }
        }
        if (stillMarked == 0) {
            unlockedFlags[11] = false;
        }
        if (unlockedFlags[11] && GameLogic.moveState == 0) {
            for (int i = 0; i < 3; i++) {
                if (layoutB[i][1] != 0 && markerActive[i]) {
                    markerPositions[i][0] = layoutB[i][4];
                    markerPositions[i][1] = layoutB[i][5];
                }
            }
        } else if (state == 1) {
            moveCountdown -= elapsed;
            if (moveCountdown < 0) {
                GameLogic.moveState = 2;
            }
        }
    }

    /**
     * Grows the shock wave: a tile n tiles away breaks once bonusRemaining passes n * 60 + 20, so
     * a tile three tiles away breaks after 200 ms; at the end it resets and goes to state 16 if a
     * tile of kind 6 was seen.
     */
    private static void tickShockWave(int elapsed) {
        if (bonusPhase == 1 && stateSwitchFlag == 0) {
            bonusCountdown -= elapsed;
            bonusRemaining = 1600 - bonusCountdown;
            if (bonusCountdown < 0) {
                resetShockWave();
                SceneRenderer.quakeLevel = 1500;
                SceneRenderer.setShakeAmount(500);
                phaseElapsed = 0;
                if (bonusDropPending) {
                    currentState = 16;
                    bonusDropPending = false;
                }
            }
        }
        if (bonusRemaining > 0) {
            SceneRenderer.quakeLevel = 500;
            SceneRenderer.setShakeAmount(500);
            int count = levelTileMap[currentLevel][1];
            int first = levelTileMap[currentLevel][7];
            for (int i = first; i < first + count; i++) {
                if (tileObjects[i].isActive() && tileObjects[i].getKind() != 2) {
                    PackedCell tile = tileObjects[i];
                    int active = firstActiveIndex();
                    if (approxDistance((layoutB[active][4] - tile.getX()) / tilePixelWidth,
                            (layoutB[active][5] - tile.getY()) / tilePixelHeight) * 60 - bonusRemaining + 20 < 0.0F) {
                        destroyTile(5, i, 3, true);
                    }
                    if (tileObjects[i].getKind() == 6) {
                        bonusDropPending = true;
                    }
                }
            }
        }
    }

    /**
     * Has no body; the lock effect is driven by lockTarget and updateEntity.
     */
    private static void tickLockTarget(int index, int elapsed) {}

    private static void tickShield(int elapsed) {
        shieldTimer = Math.max(0, shieldTimer - elapsed);
    }

    /**
     * Raises shakeFlag on frames that cross a 300 ms boundary: from 6000 with 20 ms elapsed, 20
     * becomes 19, so tiles shuffle.
     */
    private static void tickSlow(int elapsed) {
        shakeFlag = slowTimer / 300 != (slowTimer - elapsed) / 300;
        slowTimer = Math.max(0, slowTimer - elapsed);
        if (slowTimer == 0) {
            shakeFlag = false;
        }
    }

    /**
     * The multiplier falls back to 1 when its time runs out.
     */
    private static void tickMultiplier(int elapsed) {
        multiplierTimer = Math.max(0, multiplierTimer - elapsed);
        if (multiplierTimer == 0) {
            multiplierValue = 1;
        }
    }

    private static void tickGhost(int elapsed) {
        ghostTimer = Math.max(0, ghostTimer - elapsed);
    }

    private static void tickWiden(int elapsed) {
        widenTimer = Math.max(0, widenTimer - elapsed);
    }

    private static void tickFreeze(int elapsed) {
        freezeTimer = Math.max(0, freezeTimer - elapsed);
    }

    /**
     * When the mirror time ends and the mirror stage was not reached, the gate tile comes back.
     */
    private static void tickMirror(int elapsed) {
        mirrorTimer = Math.max(0, mirrorTimer - elapsed);
        if (mirrorPending && mirrorTimer == 0) {
            mirrorPending = false;
            if (!mirrorActive) {
                restoreGateTile();
            }
        }
    }

    /**
     * Size changes end with their timer and restore the normal paddle.
     */
    private static void tickSizeUp(int elapsed) {
        sizeTimer = Math.max(0, sizeTimer - elapsed);
        if (sizeTimer == 0) {
            sizeUpActive = false;
            resetPlayerSize();
        }
    }

    private static void tickSizeDown(int elapsed) {
        sizeTimer = Math.max(0, sizeTimer - elapsed);
        if (sizeTimer == 0) {
            sizeDownActive = false;
            resetPlayerSize();
        }
    }

    private static void tickWobble(int elapsed) {
        wobbleTimer = Math.max(0, wobbleTimer - elapsed);
    }

    /**
     * Blends timeFraction toward 1 while the blur runs and back toward 0 afterwards, at one per
     * second.
     */
    private static void tickBlur(int elapsed) {
        blurTimer = Math.max(0, blurTimer - elapsed);
        timeFraction += (blurTimer > 0 ? 1.0F : -1.0F) * elapsed / 1000.0F;
        timeFraction = Math.min(Math.max(0.0F, timeFraction), 1.0F);
    }

    /**
     * Moves the obstacles, ramps the barrage up to 900 ms while armed, then fires from each paddle
     * end every 60 ms until 35 obstacles are used; once all have landed the lock ends.
     */
    private static void tickRotation(int elapsed) {
        int moving = 0;
        for (int i = 0; i < rotatingObstacles.length; i++) {
            if (rotatingObstacles[i][3] == 1) {
                rotatingObstacles[i][0] += velocityX(i) * elapsed;
                rotatingObstacles[i][1] += velocityY(i) * elapsed;
                moving = 1;
            }
        }
        rotationTimer = Math.max(0, Math.min(900, rotationTimer + (rotationLocked ? elapsed : -elapsed)));
        if (moving == 0 && rotationIndex == 35 && rotationLocked) {
            rotationLocked = false;
            return;
        }
        if (rotationTimer < 900) {
            return;
        }
        for (int i = 0; i < pulseTimers.length; i++) {
            pulseTimers[i] += elapsed;
            pulseCounters[i] += elapsed;
            if (pulseCounters[i] >= 60) {
                pulseCounters[i] -= 60;
                spawnPulse(i);
            }
        }
    }

    /**
     * Obstacle speed is 10 units per ms scaled by the angle's cosine and sine; negative y moves
     * up.
     */
    private static final int velocityX(int i) {
        return 10 * cosine(rotatingObstacles[i][2]) >> 12;
    }

    private static final int velocityY(int i) {
        return -10 * sine(rotatingObstacles[i][2]) >> 12;
    }

    /**
     * Launches the next obstacle from the paddle's left or right end unless all 35 are used.
     */
    private static void spawnPulse(int side) {
        if (rotationIndex >= 35) {
            return;
        }
        rotatingObstacles[rotationIndex][3] = 1;
        int x = layoutA[0][4] + (side == 1 ? layoutA[0][14] : 0);
        int y = layoutA[0][5];
        rotatingObstacles[rotationIndex][0] = x;
        rotatingObstacles[rotationIndex][1] = y;
        int angle = computeSwing(side);
        rotatingObstacles[rotationIndex][2] = angle;
        rotationIndex++;
    }

    /**
     * Swings the aim between straight up and 45 degrees out: side 0 covers 128 to 192, side 1
     * covers 64 to 128.
     */
    public static int computeSwing(int side) {
        return (side == 0 ? 128 : 64) + (64 * Math.abs(sine(pulseTimers[side] / 2)) >> 12);
    }

    /**
     * Stops the barrage; the second side starts at 30 ms so the two ends fire alternately.
     */
    private static void resetRotation() {
        rotationLocked = false;
        rotationTimer = 0;
        rotationIndex = 0;
        for (int i = 0; i < rotatingObstacles.length; i++) {
            rotatingObstacles[i][3] = 0;
        }
        pulseTimers[0] = 0;
        pulseTimers[1] = 0;
        pulseCounters[0] = 0;
        pulseCounters[1] = 30;
    }

    /**
     * Stops the shock wave.
     */
    private static void resetShockWave() {
        bonusRemaining = 0;
        bonusPhase = 0;
        bonusCountdown = 0;
    }

    /**
     * Returns both paddles to width 1380 about their centres; from 1656 each moves right by 138.
     */
    private static void resetPlayerSize() {
        int delta = (layoutA[0][14] - 1380) / 2;
        layoutA[0][4] += delta;
        layoutA[0][14] = 1380;
        layoutA[1][4] += delta;
        layoutA[1][14] = 1380;
        expansionLevel = 0;
        sizeTimer = 0;
    }

    /**
     * Has no body; initSystems calls it.
     */
    public static void initHandlers() {}

    // The renderer's intro camera (phase 2) has ended; the rules wait for nothing there.
    public static void endTransition() {}

    /**
     * Builds the stage set: a boss stage first in modes other than 3, then generated stages, then
     * one layout from the level file as the bonus layout at index count.
     */
    private static void buildLevel(int count) {
        int hasBoss = gameMode != 3 ? 1 : 0;
        int generated = hasBoss != 0 ? count - 1 : count;
        int tileStart = 0;
        if (hasBoss != 0) {
            tileStart = BossController.initBoss(generated, startLevelCount);
        }
        int layoutDifficulty = LevelGenerator.getInstance().getDifficulty2();
        // One generated stage at random is marked special, none in mode 3.
        int special = gameMode == 3 ? -1 : Math.abs(random.nextInt()) % generated;
        for (int i = 0; i < generated; i++) {
            tileStart += LevelGenerator.getInstance().generate(i, tileStart, layoutDifficulty, i == special);
        }
        LevelGenerator.getInstance().advanceCyclePhase();
        int offset = 0;
        switch (difficulty) {
            case 2:
                offset = 15;
                break;
            case 3:
                offset = 30;
                break;
            case 4:
                offset = 45;
                break;
            default:
                break;
        }
        // Picks one of 15 layouts per difficulty: difficulty 3 uses indices 30 to 44.
        int levelIndex = offset + Math.abs(random.nextInt()) % 15;
        loadLevel(Display2.openStream(65553), levelIndex, count - 0, tileStart, 3);
        SceneRenderer.paletteIndex = stageScore / 5 % GameConfig.colorTable.length;
        applyPaletteIndex(SceneRenderer.paletteIndex);
        GameLogic.levelTileCount = count;
    }

    private static void applyPaletteIndex(int index) {
    }

    /**
     * Makes level the current stage, reads its tile count and kind, plays its music and prepares
     * its tiles.
     */
    private static void enterStage(int level, boolean restoring) {
        GameLogic.currentLevel = level;
        remainingTiles = levelTileMap[GameLogic.currentLevel][2];
        stateMode = 1;
        if (gameMode != 2) {
            stageKind = levelTileMap[GameLogic.currentLevel][0];
        } else {
            // In mode 2 from round 99 on every stage is treated as kind 1.
            stageKind = roundsWon >= 99 ? 1 : levelTileMap[GameLogic.currentLevel][0];
        }
        playStageMusic();
        layoutStage(restoring);
    }

    /**
     * Clears tile timers, brings back any gate tile of kind 1 and counts it as breakable again,
     * and notes whether tiles of kind 2, 4 or 5 exist.
     */
    private static void layoutStage(boolean restoring) {
        int reactivated = 0;
        bonusRowActive = false;
        int first = levelTileMap[currentLevel][7];
        int total = levelTileMap[currentLevel][1];
        int hasGate = 0;
        int gateIndex = -1;
        int extraGate = 0;
        int gateCount = 0;
        int extraGateIndex = -1;
        for (int i = first; i < first + total; i++) {
            PackedCell tile = tileObjects[i];
            tile.setState(0);
            tile.setStateTimer(0);
            if (gameMode != 2 && tile.getKind() == 1) {
                if (!tile.isActive()) {
                    levelTileMap[currentLevel][2]++;
                    remainingTiles++;
                    tile.activate();
                    reactivated = 1;
                }
                mirrorActive = false;
                hasGate = 1;
                gateIndex = i;
                if (++gateCount > 1) {
                    extraGate = 1;
                    extraGateIndex = i;
                }
            }
            if ((tileObjects[i].getKind() == 4 || tileObjects[i].getKind() == 5 || tileObjects[i].getKind() == 2)
                    && tileObjects[i].isActive()) {
                bonusRowActive = true;
            }
            tileObjects[i] = tile;
        }
        if (gameMode != 2) {
            // If the returned gate is the only tile left, it is removed at once and the stage
            // opens in two-paddle mode; a stage keeps at most one gate.
            if (remainingTiles == 1 && hasGate != 0 && reactivated != 0 && !restoring) {
                tileObjects[gateIndex].deactivate();
                int unusedI = 0;
                int unusedJ = -1;
                spawnTopPaddle();
                stateMode = 2;
                levelTileMap[currentLevel][2] = 0;
                remainingTiles = 0;
            }
            if (extraGate != 0) {
                tileObjects[extraGateIndex].deactivate();
            }
        }
    }

    // True inside the stage's zone or anywhere outside the playfield
    public static boolean inZoneOrOutOfField(int unused, int x, int y) {
        // The zone packs left, top, width and height in tiles into one int; 0x01020304 gives a
        // zone 3 tiles wide and 4 high starting one tile in and two down.
        int zone = levelTileMap[currentLevel][3];
        int left = (0xff & zone >> 24) * tilePixelWidth;
        int top = (0xff & zone >> 16) * tilePixelHeight + levelTileMap[currentLevel][4];
        int width = (0xff & zone >> 8) * tilePixelWidth;
        int height = ghostActive ? 17 * tilePixelHeight : (0xff & zone) * tilePixelHeight;
        return x >= left && x <= left + width && y >= top && y <= top + height || x <= 0 || x >= 20 * tilePixelWidth
                || y - levelTileMap[currentLevel][4] <= 0 || y - levelTileMap[currentLevel][4] >= 17 * tilePixelHeight;
    }

    /**
     * Looks up the cell at grid column and row of the current stage; level is not used.
     */
    public static int tileAt(int level, int column, int row) {
        return cellAt(column * tilePixelWidth, row * tilePixelHeight);
    }

    /**
     * Decides a hit on tile index: 0 broken, 1 damaged, 2 no effect.
     */
    public static int checkTileHit(int type, int index, boolean force, int cause) {
        int result = 2;
        PackedCell tile = tileObjects[index];
        int kind = tile.getKind();
        // Pierce makes the hit do nothing to the tile here; destroyTile scores only a break.
        if (pierceTimer > 0) {
            return result;
        }
        // During a freeze the first hit marks the tile and its four neighbours; a hit on a marked
        // tile breaks all marks at once.
        if (freezeTimer > 0 && tile.isActive() && kind != 2 && !freezeActive) {
            if (tileFlagA[index] != 1) {
                tileFlagA[index] = 1;
                int left = cellAt(tile.getX() - 1, tile.getY());
                if (left >= 5) {
                    int neighbour = tileIndexOf(left);
                    if (tileKindAt(neighbour) != 2) {
                        tileFlagA[neighbour] = 1;
                    }
                }
                int right = cellAt(tile.getX() + tile.getWidth(), tile.getY());
                if (right >= 5) {
                    int neighbour = tileIndexOf(right);
                    if (tileKindAt(neighbour) != 2) {
                        tileFlagA[neighbour] = 1;
                    }
                }
                int above = cellAt(tile.getX(), tile.getY() - 1);
                if (above >= 5) {
                    int neighbour = tileIndexOf(above);
                    if (tileKindAt(neighbour) != 2) {
                        tileFlagA[neighbour] = 1;
                    }
                }
                int below = cellAt(tile.getX(), tile.getY() + tile.getHeight());
                if (below >= 5) {
                    int neighbour = tileIndexOf(below);
                    if (tileKindAt(neighbour) != 2) {
                        tileFlagA[neighbour] = 1;
                    }
                }
            } else {
                explodeChain();
                clearChainFlags();
            }
            return result;
        }
        if (tile.isActive()) {
            int hitPoints = tile.getHitPoints();
            if (gravityTimer > 0) {
                hitPoints = 0;
            }
            // A ball hitting a flipped tile meets whatever kind its cycle shows now.
            if (tile.flipped && cause == 0) {
                kind = getTileKind(tile);
            }
            // Breaking needs no hit points left and a breakable kind, or gravity, or force; the
            // breakable count drops except for solid tiles outside gravity.
            if (hitPoints == 0 && (gravityTimer > 0 || kind != 2) || force) {
                if (remainingTiles > 0 && (kind != 2 || gravityTimer > 0 && tile.flipped)) {
                    levelTileMap[currentLevel][2]--;
                    remainingTiles--;
                }
                tileObjects[index].deactivate();
                result = 0;
            } else if (hitPoints != 0 && kind != 2) {
                tileObjects[index].setHitPoints(--hitPoints);
                result = 1;
            }
        }
        return result;
    }

    // A cell value holds the tile index in the high 16 bits and the contact code in the low 16 bits
    public static int tileIndexOf(int packed) {
        return packed >> 16 & 0xffff;
    }

    public static int tileCodeOf(int packed) {
        return packed & 0xffff;
    }

    /**
     * Packs a tile index and a code into one cell value: index 37 with code 6 gives 37 << 16 | 6 =
     * 2424838.
     */
    public static int packTile(int index, int code) {
        return index << 16 | code;
    }

    /**
     * Advances tile time; on each 250 ms tick a tile in state 1 counts its delay down and turns to
     * state 2, and a tile in state 2 goes back to 0.
     */
    public static void updateTiles(int elapsed) {
        tickCounter += elapsed;
        if (tickFlag) {
            int first = levelTileMap[currentLevel][7];
            int total = levelTileMap[currentLevel][1];
            for (int i = first; i < first + total; i++) {
                PackedCell tile = tileObjects[i];
                if (tile.isActive()) {
                    int state = tile.getState();
                    int remaining = Math.max(tile.getStateTimer() - 1, 0);
                    int expired = remaining == 0 ? 1 : 0;
                    tile.setStateTimer(remaining);
                    switch (state) {
                        case 1:
                            if (expired != 0) {
                                tile.setState(2);
                            }
                            break;
                        case 2:
                            tile.setState(0);
                            break;
                        default:
                            break;
                    }
                    tileObjects[i] = tile;
                }
            }
        }
        // Regular and bonus stages shuffle under the slow power-up; stages of kind 1 move their
        // boss unless a ball is lost or the game is over.
        switch (stageKind) {
            case 0:
            case 3:
                shuffleTiles(elapsed);
                break;
            case 1:
                if (currentState != 9 && currentState != 7) {
                    BossController.updateBoss(elapsed);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Classifies a point: 3 above the field, 4 below 17 rows, 1 left, 2 right, a packed tile cell
     * inside a tile, or 0 for empty space; above and below are tested first, so corners report
     * them.
     */
    public static int cellAt(int x, int y) {
        int result = 0;
        if (y < 0) {
            result = 3;
        } else if (y > 17 * tilePixelHeight) {
            result = 4;
        } else if (x < 0) {
            result = 1;
        } else if (x > 20 * tilePixelWidth) {
            result = 2;
        } else {
            int first = levelTileMap[currentLevel][7];
            int total = levelTileMap[currentLevel][1];
            for (int i = first; i < first + total; i++) {
                PackedCell tile = tileObjects[i];
                if (tile.isActive()) {
                    int tx = tile.getX();
                    int ty = tile.getY();
                    int tx2 = tx + tile.getWidth();
                    int ty2 = ty + tile.getHeight();
                    if (x >= tx && x < tx2 && y >= ty && y < ty2) {
                        // Tile shapes split into cells: shape 1 gives code 5, shape 2 gives 6 and
                        // 7 for its left and right halves, shape 3 gives 8 to 11 for its four
                        // quarters.
                        switch (tile.getType()) {
                            case 1:
                                return packTile(i, 5);
                            case 2:
                                if (x < tx + tilePixelWidth) {
                                    return packTile(i, 6);
                                }
                                return packTile(i, 7);
                            case 3:
                                if (x < tx + tilePixelWidth) {
                                    if (y < ty + tilePixelHeight) {
                                        return packTile(i, 8);
                                    }
                                    return packTile(i, 10);
                                }
                                if (y < ty + tilePixelHeight) {
                                    return packTile(i, 9);
                                }
                                return packTile(i, 11);
                            default:
                                break;
                        }
                    }
                }
            }
        }
        return result;
    }

    // Walks the segment cell by cell along grid lines until a tile or wall is hit
    public static boolean traceSegment(int[] contact, int startX, int startY, int endX, int endY, boolean checkZone) {
        int x0 = startX;
        int y0 = startY;
        int curX = x0;
        int curY = y0;
        int rowX = x0;
        int rowY = y0;
        int colX = x0;
        int colY = y0;
        int dx = endX - startX;
        int dy = endY - startY;
        int stepX = dx >= 0 ? tilePixelWidth : -tilePixelWidth;
        int stepY = dy >= 0 ? tilePixelHeight : -tilePixelHeight;
        int unusedA = 0;
        int unusedB = 0;
        int unusedC = 0;
        boolean hit = false;
        int touches = 0;
        // With checkZone, a path touches tiles only if one of its ends is in the stage zone or off
        // the field; otherwise nothing is traced.
        if (checkZone) {
            for (int i = 0; i < 1; i++) {
                if (inZoneOrOutOfField(i, startX, startY) || inZoneOrOutOfField(0, endX, endY)) {
                    touches = 1;
                    break;
                }
            }
            if (touches == 0) {
                return false;
            }
        }
        // First row line and column line the path crosses; a start at y 1000 moving down meets its
        // first row line at 1080.
        if (dy != 0) {
            rowY = snapToGrid(startY, tilePixelHeight, dy > 0);
            rowX = (endX - startX) * (rowY - startY) / (endY - startY) + startX;
        }
        if (dx != 0) {
            colX = snapToGrid(startX, tilePixelWidth, dx > 0);
            colY = (endY - startY) * (colX - startX) / (endX - startX) + startY;
        }
        while (curX != endX || curY != endY) {
            int prevX = curX;
            int prevY = curY;
            int usedRow = 0;
            int usedColumn = 0;
            // Steps to whichever grid crossing is nearer the start, or both when they meet at a
            // corner, then moves that crossing one tile on.
            if (dx == 0 || dy != 0 && Math.abs(startX - rowX) <= Math.abs(startX - colX)
                    && Math.abs(startY - rowY) <= Math.abs(startY - colY)) {
                curX = rowX;
                curY = rowY;
                usedRow = 1;
            }
            if (dy == 0 || dx != 0 && Math.abs(startX - rowX) >= Math.abs(startX - colX)
                    && Math.abs(startY - rowY) >= Math.abs(startY - colY)) {
                curX = colX;
                curY = colY;
                usedColumn = 1;
            }
            rowY = usedRow != 0 ? rowY + stepY : rowY;
            rowX = usedRow != 0 ? (endX - startX) * (rowY - startY) / (endY - startY) + startX : rowX;
            colX = usedColumn != 0 ? colX + stepX : colX;
            colY = usedColumn != 0 ? (endY - startY) * (colX - startX) / (endX - startX) + startY : colY;
            // A step past the end is pulled back to the end point so the last cell is still
            // checked.
            if (Math.abs(curX - startX) > Math.abs(endX - startX) || Math.abs(curY - startY) > Math.abs(endY - startY)) {
                curX = endX;
                curY = endY;
            }
            // At a corner the cell level with the previous point is probed first, then the cell at
            // the new point.
            int probeY = usedRow != 0 && usedColumn != 0 ? prevY : curY;
            while (true) {
                int cell = cellAt(curX, probeY);
                int code = tileCodeOf(cell);
                PackedCell tile = tileObjects[tileIndexOf(cell)];
                int tileX = tile.getX();
                int tileY = tile.getY();
                // Quarter and half cells start one tile right or down from the tile's origin.
                switch (code) {
                    case 7:
                    case 9:
                        tileX += tilePixelWidth;
                        break;
                    case 10:
                        tileY += tilePixelHeight;
                        break;
                    case 11:
                        tileX += tilePixelWidth;
                        tileY += tilePixelHeight;
                        break;
                    default:
                        break;
                }
                // Tiles are passed through while dropCooldown is above 100; edges still stop the
                // path.
                if (code != 0 && (code <= 4 || dropCooldown <= 100)) {
                    hit = resolveContact(contact, tileX, tileY, prevX - tileX, prevY - tileY, curX - tileX, probeY - tileY, code);
                }
                if (hit && contact != null) {
                    int distX = contact[1] - startX;
                    int distY = contact[2] - startY;
                    contact[0] = distX * distX + distY * distY;
                    contact[7] = cell;
                } else if (probeY != curY) {
                    probeY = curY;
                    continue;
                }
                if (hit) {
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Snaps to the next grid line in the given direction: 1000 gives 1080 forward and 540 back,
     * and a value already on a line forward stays put.
     */
    private static int snapToGrid(int value, int size, boolean forward) {
        int sign = value >= 0 ? 1 : -1;
        if (value >= 0 && !forward || value < 0 && forward) {
            return value / size * size;
        }
        return ((value - sign) / size + sign) * size;
    }

    /**
     * Adds the stage's y offset unless the value is already absolute.
     */
    public static int resolveY(int level, int value, boolean absolute) {
        return absolute ? value : levelTileMap[level][4] + value;
    }

    /**
     * Under the slow power-up, on each boundary tick with more than three breakable tiles, swaps
     * the places of two tiles of one shape chosen in random order.
     */
    public static void shuffleTiles(int elapsed) {
        if (shakeFlag && remainingTiles > 3) {
            int[] counts = {0, 0, 0};
            int first = levelTileMap[currentLevel][7];
            int total = levelTileMap[currentLevel][1];
            for (int i = first; i < first + total; i++) {
                PackedCell tile = tileObjects[i];
                if (tile.isActive() && tile.getKind() != 2) {
                    switch (tile.getType()) {
                        case 1:
                            counts[0]++;
                            break;
                        case 2:
                            counts[1]++;
                            break;
                        case 3:
                            counts[2]++;
                            break;
                        default:
                            break;
                    }
                }
            }
            int a = Math.abs(random.nextInt()) % 3;
            int b = (a + Math.abs(random.nextInt()) % 2 + 1) % 3;
            // The three shape indices are a permutation of 0, 1 and 2: with a = 0 and b = 2, c is
            // 1.
            int c = a + b == 3 ? 0 : a + b == 2 ? 1 : 2;
            int[] order = {a + 1, b + 1, c + 1};
            for (int i = 0; i < order.length; i++) {
                int available = counts[order[i] - 1];
                if (available > 2) {
                    int firstPick = Math.abs(random.nextInt()) % available;
                    // The second pick is 1 to available - 2 positions after the first, wrapping,
                    // so it never equals the first; with 5 tiles and a first pick of 3 it is 4, 0
                    // or 1.
                    int secondPick = (firstPick + (Math.abs(random.nextInt()) % (available - 2) + 1)) % available;
                    int tileA = 0;
                    int tileB = 0;
                    int seen = 0;
                    for (int j = first; j < first + total; j++) {
                        PackedCell tile = tileObjects[j];
                        if (tile.isActive() && tile.getKind() != 2 && tile.getType() == order[i]) {
                            if (firstPick == seen) {
                                tileA = j;
                            } else if (secondPick == seen) {
                                tileB = j;
                            }
                            seen++;
                        }
                    }
                    int columnA = tileObjects[tileA].getCellX();
                    int rowA = tileObjects[tileA].getCellY();
                    int columnB = tileObjects[tileB].getCellX();
                    int rowB = tileObjects[tileB].getCellY();
                    tileObjects[tileA].setCellX(columnB);
                    tileObjects[tileA].setCellY(rowB);
                    tileObjects[tileB].setCellX(columnA);
                    tileObjects[tileB].setCellY(rowA);
                    return;
                }
            }
            return;
        }
    }

    /**
     * Opens numbered message messageId once, and only while no dialog is up and canPause holds.
     */
    public static void showMessage(int messageId, boolean clearKeys) {
        if (!messageShown[messageId] && !paused && canPause) {
            resetKeyState();
            usingMainScreen = false;
            openDialog(Display2.getString(dialogIds[messageId]), null, clearKeys);
            GameLogic.pendingMessageId = messageId;
        }
    }

    /**
     * Opens hint hintId once on the message screen with its achievement text and saves that it was
     * seen.
     */
    public static void showHint(int hintId, String title, boolean clearKeys) {
        if (!dialogShown[hintId] && !paused) {
            usingMainScreen = true;
            openDialog(Display2.getString(Achievements.definitions[hintId][2]), title, true);
            dialogShown[hintId] = true;
            WallGameScreen.saveGameState();
        }
    }

    /**
     * Builds the title-and-text dialog screen, white text, alignment 2.
     */
    public static void initMenu() {
        mainScreen = new MenuScreen();
        mainScreen.drawSprite(1, 2, 3);
        mainScreen.setTextColor(16777215);
        mainScreen.setAlignment(2);
    }

    /**
     * Builds the message screen with an animation in item 0 and fixed text in item 1.
     */
    public static void initLoadingScreen() {
        messageScreen = new MenuScreen();
        messageScreen.drawSprite(1, 3, 3);
        messageScreen.setTextColor(16777215);
        messageScreen.setAlignment(2);
        SceneRenderer.mapG = new AnimationPlayer(Assets.loadAnimation(131094), true);
        messageScreen.setAnimatedItem(0, 1, null, SceneRenderer.mapG, 0);
        messageScreen.setItem(1, 1, Display2.getString(306), (Image[]) null, 0);
    }

    /**
     * Shows text on the screen usingMainScreen selects; messageScreen does not use title.
     * clearKeys also clears soft keys and switches to screen 1.
     */
    public static void openDialog(String text, String title, boolean clearKeys) {
        paused = true;
        if (clearKeys) {
            Display2.clearSoftKeys();
        }
        if (usingMainScreen) {
            messageScreen.setItem(2, 1, text, (Image[]) null, 0);
            layoutDialog();
            messageScreen.show();
        } else {
            mainScreen.setItem(0, 1, title, (Image[]) null, 0);
            mainScreen.setItem(1, 1, text, (Image[]) null, 0);
            layoutDialog();
            mainScreen.show();
        }
        if (clearKeys) {
            Display2.switchScreen(1, 0);
        }
    }

    /**
     * Sizes the dialog to three quarters of the width and half the height, centred: a 240 by 320
     * display gives 180 by 160 at (30, 80).
     */
    public static final void layoutDialog() {
        int screenW = Display2.getWidth();
        int screenH = Display2.getHeight();
        int w = screenW * 75 / 100;
        int h = screenH >> 1;
        dialogX = screenW - w >> 1;
        dialogY = screenH - h >> 1;
        if (usingMainScreen) {
            messageScreen.setAnchor(w, h);
        } else {
            mainScreen.setAnchor(w, h);
        }
    }

    public static final int randomAbs() {
        return Math.abs(random.nextInt());
    }

    /**
     * Contact layout: squared distance, point, normal, direction and cell; the cell is reset to -1
     * for the caller to fill.
     */
    private static void setContact(int[] contact, int distance, int x, int y, int normalX, int normalY, int dirX, int dirY) {
        if (contact != null) {
            contact[0] = distance;
            contact[1] = x;
            contact[2] = y;
            contact[3] = normalX;
            contact[4] = normalY;
            contact[5] = dirX;
            contact[6] = dirY;
            contact[7] = -1;
        }
    }

    /**
     * Turns a cell code into a contact: edges give fixed normals into the field, and tile cells
     * pass which of their sides are outer sides of the tile.
     */
    public static boolean resolveContact(int[] contact, int tileX, int tileY, int fromX, int fromY, int toX, int toY, int code) {
        boolean result = true;
        switch (code) {
            case 0:
                result = false;
                break;
            case 1:
                setContact(contact, 0, tileX + fromX, tileY + fromY, tileUnit, 0, 1, 0);
                break;
            case 2:
                setContact(contact, 0, tileX + fromX, tileY + fromY, -tileUnit, 0, -1, 0);
                break;
            case 3:
                setContact(contact, 0, tileX + fromX, tileY + fromY, 0, tileUnit, 0, 1);
                break;
            case 4:
                setContact(contact, 0, tileX + fromX, tileY + fromY, 0, -tileUnit, 0, -1);
                break;
            case 5:
                result = moveBoxBounded(contact, tileX, tileY, fromX, fromY, toX, toY, true, true, true, true);
                break;
            case 6:
                result = moveBoxBounded(contact, tileX, tileY, fromX, fromY, toX, toY, true, false, true, true);
                break;
            case 7:
                result = moveBoxBounded(contact, tileX, tileY, fromX, fromY, toX, toY, false, true, true, true);
                break;
            case 8:
                result = moveBoxBounded(contact, tileX, tileY, fromX, fromY, toX, toY, true, false, true, false);
                break;
            case 9:
                result = moveBoxBounded(contact, tileX, tileY, fromX, fromY, toX, toY, false, true, true, false);
                break;
            case 10:
                result = moveBoxBounded(contact, tileX, tileY, fromX, fromY, toX, toY, true, false, false, true);
                break;
            case 11:
                result = moveBoxBounded(contact, tileX, tileY, fromX, fromY, toX, toY, false, true, false, true);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Reports the first outer side the previous point lies beyond, in the order left, right, up,
     * down; sides along which the path does not move are not considered.
     */
    public static boolean moveBoxBounded(int[] contact, int baseX, int baseY, int fromX, int fromY, int toX, int toY,
            boolean left, boolean right, boolean up, boolean down) {
        boolean found = true;
        int dirX = 0;
        int dirY = 0;
        if (fromX == toX) {
            right = false;
            left = false;
        }
        if (fromY == toY) {
            down = false;
            up = false;
        }
        if (left && fromX <= 0) {
            dirX = -1;
        } else if (right && fromX >= tilePixelWidth) {
            dirX = 1;
        } else if (up && fromY <= 0) {
            dirY = -1;
        } else if (down && fromY >= tilePixelHeight) {
            dirY = 1;
        } else {
            found = false;
        }
        if (found) {
            setContact(contact, 0, baseX + fromX, baseY + fromY, dirX * tileUnit, dirY * tileUnit, dirX, dirY);
        }
        return found;
    }

    // Builds the 512-step sine table (values scaled by 4096) and the spawn weight total
    public static void initTables() {
        int value = 0;
        int velocity = 4096;
        if (sineTable == null) {
            sineTable = new int[512];
            for (int i = 0; i < 512; i++) {
                sineTable[i] = value;
                velocity -= value * 50 >> 12;
                value += velocity * 50 >> 12;
            }
        }
        spawnWeightTotal = 0;
        difficulty = 1;
        for (int i = 0; i < spawnWeightTable.length; i++) {
            spawnWeightTotal += spawnWeightTable[i][difficulty - 1];
        }
    }

    /**
     * Linear congruential step with equal multiplier and increment; int overflow wraps modulo
     * 2^32.
     */
    public static final int nextRandomSeed() {
        randomSeedState = -1644122275 * randomSeedState - 1644122275;
        return randomSeedState;
    }

    /**
     * Angles wrap with the 511 mask, so -64 reads index 448.
     */
    public static final int sine(int angle) {
        return sineTable[angle & 0x1ff];
    }

    /**
     * Cosine is sine a quarter turn, 128 steps, later.
     */
    public static final int cosine(int angle) {
        return sineTable[angle + 128 & 0x1ff];
    }

    /**
     * Integer square root bit by bit, rounding down: 10 gives 3; the first bit of 2^28 covers
     * every non-negative int.
     */
    public static final int sqrt(int value) {
        int result = 0;
        for (int bit = 268435456; bit != 0; bit >>= 2) {
            int trial = result + bit;
            result >>= 1;
            if (trial <= value) {
                value -= trial;
                result += bit;
            }
        }
        return result;
    }

    /**
     * Dot product of two vectors one of which is scaled by tileUnit, scaled back by it.
     */
    private static int dotProduct(int x1, int y1, int x2, int y2) {
        return (x1 * x2 + y1 * y2) / tileUnit;
    }

    /**
     * True when the segment crosses the vertical line at x strictly between its ends and strictly
     * between yTop and yBottom.
     */
    private static boolean crossesVertical(int x1, int y1, int x2, int y2, int x, int yTop, int yBottom) {
        int min = Math.min(x1, x2);
        int max = Math.max(x1, x2);
        if (max > x && min < x && min != max) {
            int yAt = y1 + (y2 - y1) * (x - x1) / (x2 - x1);
            return yAt > Math.min(yTop, yBottom) && yAt < Math.max(yTop, yBottom);
        }
        return false;
    }

    /**
     * Same test for the horizontal line at y between xLeft and xRight.
     */
    private static boolean crossesHorizontal(int x1, int y1, int x2, int y2, int xLeft, int xRight, int y) {
        int min = Math.min(y1, y2);
        int max = Math.max(y1, y2);
        if (max > y && min < y && min != max) {
            int xAt = x1 + (x2 - x1) * (y - y1) / (y2 - y1);
            return xAt > Math.min(xLeft, xRight) && xAt < Math.max(xLeft, xRight);
        }
        return false;
    }

    /**
     * Loads round level from the level file into stage slot 0, or from 99 on has BossController
     * set up the stage.
     */
    public static void setLevelIndex(int level) {
        Notifier.showMessage(new StringBuffer().append("***Setting ").append(level).append(" ").append(99).append(" ").append(100)
                .toString());
        if (level < 99) {
            loadLevel(Display2.openStream(65553), level, 0, 0, 0);
        } else {
            BossController.initBoss(0, 6);
        }
    }

    /**
     * Reads one layout: after a skipped byte comes a table of 4-byte offsets; the chosen offset is
     * skipped, then width, height and one byte per cell.
     */
    public static void loadLevel(DataInputStream stream, int levelIndex, int levelSlot, int tileStart, int kind) {
        try {
            stream.read();
            stream.skip(levelIndex << 2);
            stream.skip(stream.readInt());
            int width = stream.read();
            int height = stream.read();
            int tileCount = 0;
            int breakableCount = 0;
            for (int row = 0; row < height; row++) {
                for (int column = 0; column < width; column++) {
                    byte raw = stream.readByte();
                    // A cell byte above 0 packs shape and group: 11 gives shape 10 % 3 + 1 = 2 and
                    // group 3, a breakable tile of kind 4; group 5 is solid kind 2 and groups
                    // above 5 are skipped.
                    if (raw > 0) {
                        int shape = (raw - 1) % 3 + 1;
                        int group = (raw - 1) / 3;
                        int style = group;
                        int tileKind;
                        switch (group) {
                            case 0:
                            case 1:
                            case 2:
                                tileKind = 3;
                                breakableCount++;
                                break;
                            case 3:
                                tileKind = 4;
                                breakableCount++;
                                break;
                            case 4:
                                tileKind = 5;
                                breakableCount++;
                                break;
                            case 5:
                                tileKind = 2;
                                break;
                            default:
                                continue;
                        }
                        tileObjects[tileStart + tileCount] = new PackedCell();
                        tileObjects[tileStart + tileCount].configure(shape, tileKind, style, 0, 0, column, row);
                        tileCount++;
                    }
                }
            }
            // The layout's zone starts at the top left corner and covers width by height tiles.
            levelTileMap[levelSlot][0] = kind == 3 ? 3 : 0;
            levelTileMap[levelSlot][1] = tileCount;
            levelTileMap[levelSlot][2] = breakableCount;
            levelTileMap[levelSlot][4] = 0;
            levelTileMap[levelSlot][7] = tileStart;
            levelTileMap[levelSlot][3] = 0 | width << 8 | height;
            short entries = stream.readShort();
            for (int e = 0; e < entries; e++) {
                // An extra entry of type 0 carries the tile index, the pickup list, the
                // flipped-tile timings and the rows to flip.
                if (stream.read() == 0) {
                    SceneRenderer.tileIndex = stream.read();
                    if (kind != 2) {
                        int listCount = stream.read();
                        int[] list = kind == 1 ? primarySpawnList : fallbackSpawnList;
                        int added = 0;
                        for (int i = 0; i < listCount; i++) {
                            int type = stream.read();
                            if (typeEnabled[type]) {
                                list[added] = type;
                                added++;
                            }
                        }
                        // An empty list gets type 9 so rolls from it always have something to
                        // pick.
                        if (added == 0) {
                            list[added++] = 9;
                        }
                        int total = added;
                        if (kind == 1) {
                            speedFactor = 10;
                            primarySpawnCount = total;
                        } else {
                            fallbackCount = total;
                        }
                        tileWidthUnits = stream.readShort();
                        tileGapUnits = stream.readShort();
                        int rowCount = stream.read();
                        for (int r = 0; r < rowCount; r++) {
                            setTileFlags(stream.read(), stream.readShort(), levelSlot);
                        }
                    }
                }
            }
            applyPaletteIndex(SceneRenderer.tileIndex);
            stream.close();
            Notifier.showMessage(new StringBuffer().append("tileIndex:").append(tileCount).append(" numOfTiles:").append(breakableCount).toString());
        } catch (IOException ex) {}
    }

    /**
     * In mode 3, arriving at stage 1 shifts stages 1 to 4 down, sets difficulty by play time and
     * generates a new top stage; 250 seconds give difficulty 3 and budget 67500.
     */
    private static void advanceBonusLevel() {
        if (currentLevel == 1) {
            copyLevel(1, 0);
            copyLevel(2, 1);
            copyLevel(3, 2);
            copyLevel(4, 3);
            int budget = 37500;
            int seconds = totalPlayTime / 1000;
            if (seconds > 300) {
                difficulty = 4;
                budget = 90000;
            } else if (seconds > 200) {
                difficulty = 3;
                budget = 67500;
            } else if (seconds > 100) {
                difficulty = 2;
                budget = 50000;
            }
            LevelGenerator.getInstance().buildLayout(budget, 4, 480, false);
            currentLevel--;
        }
    }

    /**
     * Copies stage from into stage to, tile references included, then points the copy at its own
     * tile range.
     */
    private static void copyLevel(int from, int to) {
        int fromFirst = levelTileMap[from][7];
        int fromTotal = levelTileMap[from][1];
        int toFirst = levelTileMap[to][7];
        for (int i = 0; i < fromTotal; i++) {
            tileObjects[toFirst + i] = tileObjects[fromFirst + i];
        }
        for (int i = 0; i < 8; i++) {
            levelTileMap[to][i] = levelTileMap[from][i];
        }
        levelTileMap[to][7] = toFirst;
    }

    /**
     * Hides the first live gate tile; returns whether one was found.
     */
    private static boolean hideGateTile() {
        int total = levelTileMap[currentLevel][1];
        int first = levelTileMap[currentLevel][7];
        for (int i = first; i < first + total; i++) {
            PackedCell tile = tileObjects[i];
            if (tile.isActive() && tile.getKind() == 1) {
                tile.deactivate();
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the first hidden gate tile again; returns whether one was found.
     */
    private static boolean restoreGateTile() {
        int total = levelTileMap[currentLevel][1];
        int first = levelTileMap[currentLevel][7];
        for (int i = first; i < first + total; i++) {
            PackedCell tile = tileObjects[i];
            if (tile.getKind() == 1 && !tile.isActive()) {
                tile.activate();
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the chain mark of every pooled tile.
     */
    private static void clearChainFlags() {
        for (int i = 0; i < 600; i++) {
            tileFlagA[i] = -1;
        }
    }

    /**
     * Breaks every marked tile of the current stage with force; freezeActive is set around the
     * loop so checkTileHit breaks them instead of marking.
     */
    private static void explodeChain() {
        freezeActive = true;
        int total = levelTileMap[currentLevel][1];
        int first = levelTileMap[currentLevel][7];
        for (int i = first; i < first + total; i++) {
            if (tileFlagA[i] == 1) {
                destroyTile(5, i, 4, true);
            }
        }
        freezeActive = false;
    }

    private static int tileKindAt(int index) {
        return tileObjects[index].getKind();
    }

    /**
     * Takes the first character of string 406 as the separator; a missing, empty or blank string
     * turns grouping off.
     */
    public static void loadNumberSeparator() {
        String s = Display2.getString(406);
        if (s != null && !s.equals("") && !s.equals(" ")) {
            numberSeparator = s.charAt(0);
        } else {
            numberSeparator = ' ';
        }
    }

    /**
     * Writes digits from the right of a 16-char buffer and puts the separator at every fourth
     * position: 1234567 gives 1,234,567, and a separator left in front, as for 123456, is skipped.
     */
    public static String formatNumber(int value) {
        if (numberSeparator == ' ' || value < 1000) {
            return Integer.toString(value);
        }
        for (int i = 0; i < numberBuffer.length; i++) {
            numberBuffer[i] = ' ';
        }
        int pos = numberBuffer.length - 1;
        do {
            byte digit = (byte) (value % 10);
            char[] buffer = GameLogic.numberBuffer;
            int index = pos;
            pos = index - 1;
            buffer[index] = (char) (48 + digit);
            value /= 10;
            if (pos % 4 == 0) {
                char[] buffer2 = GameLogic.numberBuffer;
                int index2 = pos;
                pos = index2 - 1;
                buffer2[index2] = numberSeparator;
            }
        } while (value > 0);
        pos++;
        if (numberBuffer[pos] == numberSeparator) {
            pos++;
        }
        return String.valueOf(numberBuffer, pos, numberBuffer.length - pos);
    }

    /**
     * Fills the stats screen with best scores per mode, counters, play time and achievements; 3725
     * seconds show as 1 hour, 2 minutes, 5 seconds.
     */
    public static final void buildStatsScreen(MenuScreen screen) {
        screen.drawSprite(1, 15, 0);
        screen.addText(Display2.getString(358), (Image) null, 1);
        int seconds = elapsedMillis / 1000;
        int hours = seconds / 3600;
        int rest = seconds - hours * 3600;
        int minutes = rest / 60;
        int secs = rest - minutes * 60;
        int row = 0;
        screen.setItem(row, 1, Display2.format(Display2.getString(383), new String[]{formatNumber(WallGameScreen.drawable.getScores(1, 1)[0])}), (Image[]) null, 0);
        row++;
        screen.setItem(row++, 1, Display2.format(Display2.getString(384), new String[]{formatNumber(WallGameScreen.drawable.getScores(2, 1)[0])}), (Image[]) null, 0);
        screen.setItem(row++, 1, Display2.format(Display2.getString(393), new String[]{formatNumber(WallGameScreen.drawable.getScores(3, 1)[0])}), (Image[]) null, 0);
        screen.setItem(row++, 1, Display2.format(Display2.getString(390), new String[]{formatNumber(countPerfect)}), (Image[]) null, 0);
        screen.setItem(row++, 1, Display2.format(Display2.getString(391), new String[]{formatNumber(countRepeats)}), (Image[]) null, 0);
        screen.setItem(row++, 1,
                Display2.format(Display2.getString(381),
                new String[]{new StringBuffer().append("").append(hours).toString(),
                new StringBuffer().append("").append(minutes).toString(),
                new StringBuffer().append("").append(secs).toString()}), (Image[]) null, 0);
        screen.setItem(row++, 1, Display2.format(Display2.getString(380), new String[]{formatNumber(countSingles)}), (Image[]) null, 0);
        screen.setItem(row++, 1, Display2.format(Display2.getString(382), new String[]{formatNumber(highestStage + 1)}), (Image[]) null, 0);
        screen.setItem(row++, 1, Display2.format(Display2.getString(392), new String[]{formatNumber(countCombo)}), (Image[]) null, 0);
        screen.setItem(row++, 1, Display2.format(Display2.getString(386), new String[]{formatNumber(countDoubles), formatNumber(countTriples), formatNumber(countQuads), formatNumber(countSpecial)}), (Image[]) null, 0);
        screen.setItem(row++, 1, Display2.format(Display2.getString(387), new String[]{formatNumber(countRescues)}), (Image[]) null, 0);
        screen.setItem(row++, 1, Display2.format(Display2.getString(388), new String[]{formatNumber(countBonusHits)}), (Image[]) null, 0);
        screen.setItem(row++, 1, Display2.format(Display2.getString(389), new String[]{formatNumber(countDrops)}), (Image[]) null, 0);
        screen.setItem(row++, 1, Display2.format(Display2.getString(394), new String[]{Integer.toString(Achievements.countAchieved())}), (Image[]) null, 0);
        screen.moveTo(-1, 0);
        screen.moveTo(5, 1);
        screen.setAnchor(Display2.getWidth(), Display2.getHeight());
        screen.show();
    }
}
