/*
 * Draws and animates the game's play screen from static state shared with GameLogic, whose fields
 * it reads every frame. Game events arrive through onCommand, which, with handleEvent and
 * playAttack, seeds fixed-size ring tables for bursts, rings, particles, popups, pulses, messages,
 * shown numbers and paddle timers. update(elapsed) advances most of those tables, the phase clock
 * and the smoothed camera. paint then draws one frame: the 2D gradient, rings and sparks, a 3D
 * pass between RenderState.bind and release, and the 2D HUD, popups, fades and pause panel on top.
 * initScene, loadStrings and the numbered loadResource steps must run before update or paint use
 * what they create.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;

public class SceneRenderer {
    /**
     * Screen size in pixels. initScene sets it, and paint refreshes it from Display2 at the start
     * of every frame, so everything drawn later in that frame sees the current size.
     */
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Letter glyph frames for drawText, loaded in initScene. Frame c - 'A' holds letter c, and
     * frames 26 and 27 hold two extra letters.
     */
    private static AnimationPlayer fontSprite;
    /**
     * Digit sheet: frames 0 to 9 are digits, and frames 10 and 11 are drawn before positive and
     * negative values by drawScaledNumber. initScene also turns each frame into a mesh in
     * digitNodes.
     */
    public static AnimationPlayer hudSprite;
    public static AnimationPlayer numberSprite;
    public static AnimationPlayer symbolSprite;
    public static AnimationPlayer iconSprite;
    /**
     * One mesh per hudSprite frame, built once in initScene. drawNumber indexes it by decimal
     * digit, so the sheet needs at least ten frames.
     */
    public static MeshSprite[] digitNodes;
    /**
     * Scratch homogeneous point (x, y, z, 1) handed to RenderState.projectPoint; callers then read
     * screen x and y from the first two entries. drawUnit, drawRings and drawStatusText all reuse
     * it, so each projection must be read before the next one starts.
     */
    public static float[] pointBuffer = new float[4];
    /**
     * Models indexed [row][column]. drawObjects picks the row by unit type and drawBursts by burst
     * kind, and both read column 7. loadTurrets fills only five entries.
     */
    public static SpriteMesh[][] turretModels;
    /**
     * Milliseconds left of the card animation. playAttack sets 1500 for kind-1 units, update
     * counts it down to 0, and drawCards turns it into its ease.
     */
    private static int flashTime;
    // batched sprites, five ints each: appearance index, x, y, z, row
    private static int[] particleData = new int[750];
    /**
     * Batch mesh created in loadResource step 12. updateParticleNodeCount refills and draws it
     * once per appearance index each frame.
     */
    private static SpriteMesh particleModel;
    /**
     * Number of ints, not records, written into particleData during the current drawObjects call,
     * so readers step by five. drawObjects resets it to 0 when it starts.
     */
    private static int popupCount;
    /**
     * Appearances indexed by the appearance value stored in particleData and passed to
     * setAppearanceIndex. Entries 0 to 15 come from loadAppearances and the rest from
     * loadExtraAppearances, each textured from the matching particleColors entry.
     */
    public static Appearance[] unitAppearances;
    /**
     * Appearance that drawBursts puts on each model before drawing it.
     */
    public static Appearance defaultAppearance;
    /**
     * Four glow timers, one per backdrop edge. startGlow sets an entry to 300, update counts it
     * down to 0, and applyPaletteTint blends that edge toward white in proportion.
     */
    public static int[] pointsArray = new int[4];
    public static boolean unusedFlag = false;
    public static MeshSprite starNode;
    public static MeshSprite wingNode;
    public static MeshSprite flagNode;
    public static MeshSprite trackNode;
    /**
     * Extra shake and brightness, which updateQuake lowers by the elapsed time. Values above 500
     * act as 500 in both updateQuake and getGradientColor.
     */
    public static int quakeLevel;
    /**
     * Sixteen screen-wide white strips of rising alpha, made by createFadeImages. drawFade tiles
     * one of them down the whole screen.
     */
    private static Image[] fadeImages;
    public static Transform transform = new Transform();
    /**
     * Last world x, y and z of each of the three units, written by updateUnit while drawing.
     * update spawns trail particles at these points, so they come from the previous paint.
     */
    private static int[][] cellStates = new int[3][3];
    private static BorderMesh backdrop;
    /**
     * Random camera offsets from updateQuake. They are added to the eye x and z in applyCamera and
     * to the resting target points. Each updateQuake call sets all four back to 0 before applying
     * new shake.
     */
    public static float shakeX;
    public static float shakeY;
    private static float shakeLookX;
    private static float shakeLookY;
    /**
     * Position of the kind-1 unit's floating ring, recorded by drawObjects; drawCards starts its
     * cards from here. dotY and frameY are the start heights of the two cards, and frameX is their
     * shared start depth.
     */
    private static int dotX;
    private static int dotY;
    private static int frameX;
    private static int frameY;
    private static MeshSprite arcNode;
    private static MeshSprite plateNode;
    private static MeshSprite glowNode;
    private static MeshSprite ringNode;
    private static MeshSprite sparkNode;
    public static MeshSprite shadowNode;
    /**
     * Background animations that currentSceneSprite chooses by palette index;
     * updateBackgroundAnimation steps their frames.
     */
    public static AnimationPlayer sceneB;
    public static AnimationPlayer sceneC;
    public static AnimationPlayer sceneD;
    public static AnimationPlayer sceneE;
    public static AnimationPlayer sceneF;
    public static MeshSprite bannerNode;
    private static Texture2D[] textureSet;
    private static Texture2D[] tileTextures;
    /**
     * Running total added to by addFlashPulse.
     */
    public static int flashPulse;
    /**
     * Time until the next trail-particle spawn. update resets it to 100 when it reaches 0, so
     * trails spawn at most every 100 ms.
     */
    private static int reloadTimer;
    private static MeshSprite overlayNode;
    private static MeshSprite coinNode;
    private static MeshSprite tileNode;
    private static MeshSprite frameNode;
    private static MeshSprite dotNode;
    private static MeshSprite lineNode;
    private static MeshSprite gemNode;
    /**
     * Time since the last screen-spark spawn. update emits one spark each time it passes 100 and
     * then zeroes it.
     */
    public static int cycleTime;
    public static MeshSprite smokeNode;
    public static MeshSprite puffNode;
    public static MeshSprite bulletNode;
    public static MeshSprite flashNode;
    private static AnimationPlayer barSpriteA;
    private static AnimationPlayer barSpriteB;
    private static AnimationPlayer barSpriteC;
    private static AnimationPlayer barSpriteD;
    private static AnimationPlayer[] spriteArray;
    private static AnimationPlayer sparkSprite;
    /**
     * Danger bookkeeping in update. dangerTime and scoreValue fall by the elapsed time to 0, and
     * dangerCount is cleared once dangerTime runs out. A count above ten resets itself and sets
     * scoreValue to 10000.
     */
    public static int scoreValue;
    public static int dangerTime;
    public static int dangerCount;
    private static Background backgroundHolder;
    /**
     * phaseCounter is the time in milliseconds since setPhase chose phase. tickPhase returns
     * phases 2, 3 and 4 to phase 1 after 1300, 1000 and 500.
     */
    public static int phaseCounter = 0;
    public static int phase = 0;
    private static boolean tutorialShown = false;
    // fifteen particles, fifteen ints each
    private static int[] zoneCells;
    /**
     * Fade clock. fadeActive is 0 when idle and 1 or 2 for the mode a command chose. update adds
     * elapsed to fadeTimer and sets fadeActive back to 0 once fadeTimer reaches fadeLimit.
     */
    private static int fadeTimer = 0;
    private static int fadeLimit = 0;
    private static int fadeActive = 0;
    public static int pendingSide = -1;
    /**
     * Image resource ids, one per appearance index, loaded into unitAppearances.
     */
    private static final int[] particleColors = new int[]{131135, 131136, 131137, 131138, 131139, 131140, 131141, 131142, 131143, 131144, 131145, 131146, 131147, 131148, 131149, 131150, 131151, 131152, 131153, 131154, 131155, 131156, 131157, 131158, 131159, 131160, 131161};
    /**
     * Animation resource ids, one per power-up kind, loaded into spriteArray in loadResource step
     * 10. An entry of -1 would leave its slot null.
     */
    public static final int[] burstColors = new int[]{131105, 131106, 131107, 131108, 131109, 131110, 131111, 131112, 131131, 131113, 131114, 131115, 131116, 131117, 131118, 131119, 131120, 131121, 131122, 131123, 131124, 131125, 131126, 131127, 131128, 131130, 131133, 131129, 131134, 131132};
    // thirty effects, ten ints each
    private static int[] effectTable = new int[300];
    /**
     * Next effectTable slot to fill. It wraps after 30, so a 31st burst overwrites the oldest.
     */
    private static int effectSlot;
    /**
     * While this is set, drawCards draws its cards and the backdrop is hidden. playAttack in
     * stateMode 2 and command 74 set it; pauseGame and state 5 clear it.
     */
    private static boolean showAlert = false;
    /**
     * comboActive lets update spawn a type-4 spark every 100 ms. comboTimer counts its lifetime,
     * and both are cleared once it passes 2000.
     */
    public static boolean comboActive;
    public static int comboTimer;
    public static boolean paused = false;
    public static boolean running = false;
    /**
     * Per-paddle bounce timers for setTimer and tickTimers. A is the time left, B the starting
     * duration, C the amplitude and D the current offset, A * C / B.
     */
    private static int[] timerA = new int[2];
    private static int[] timerB = new int[2];
    private static int[] timerC = new int[2];
    private static int[] timerD = new int[2];
    /**
     * Bounds of the background sway. x runs between a quarter and three quarters of the width, and
     * y between 40 and 60 percent of the height; a width of 240 gives 60 and 180. The values are
     * read from Display2 once, when the class is initialised.
     */
    private static final int swayMinX = Display2.getWidth() - Display2.getWidth() * 3 / 4;
    private static final int swayMaxX = Display2.getWidth() * 3 / 4;
    private static final int swayMinY = Display2.getHeight() - Display2.getHeight() * 60 / 100;
    private static final int swayMaxY = Display2.getHeight() * 60 / 100;
    public static int swayX = swayMinX;
    public static int swayY = swayMinY;
    /**
     * Sway directions, +1 or -1, reversed at the bounds.
     */
    private static int dirX = 1;
    private static int dirY = 1;
    /**
     * Frame index of the ping-pong background animation, its 200 ms step clock and its direction.
     */
    private static int bobIndex = 0;
    private static int bobTimer = 0;
    private static boolean bobUp = true;
    public static final int[][] cellOffsets = new int[][]{{0, 0}, {32, 0}, {64, 0}, {96, 0}, {128, 0}, {160, 0}, {192, 0}, {224, 0}, {0, 64}, {32, 64}, {64, 64}, {96, 64}, {128, 64}, {160, 64}, {192, 64}, {224, 64}, {128, 192}, {224, 128}, {0, 192}, {32, 128}, {64, 128}, {96, 128}, {128, 128}, {160, 128}, {192, 128}, {192, 192}, {32, 192}, {48, 192}, {64, 192}, {80, 192}, new int[]{196, 212, 57, 8}, new int[]{160, 224, 16, 32}, new int[]{96, 192, 32, 32}, {32, 224}, {48, 224}, {64, 224}, {80, 224}, new int[]{160, 192, 32, 32}, new int[]{176, 224, 16, 32}, {0, 128}, new int[]{96, 224, 32, 32}};
    public static final int[][] iconOffsets = new int[][]{{16, 0}, {8, 0}, {0, 0}, {4, 0}, {12, 0}, {32, 0}, {48, 0}};
    private static int burstIndex = 0;
    // fifteen rings, ten ints each
    private static int[] burstTable = new int[150];
    private static int[] trailPositions = new int[150];
    private static int[] trailColors = new int[25];
    private static int trailIndex = 0;
    private static int popupIndex = 0;
    /**
     * Despite its name, this accumulates elapsed milliseconds. updateParticles emits one trail
     * record for every 30 it holds.
     */
    private static int randomSeed = 0;
    private static int popupSlot = 0;
    /**
     * Five popups of four ints each: world x, world z, life counting down from 500, and the number
     * shown.
     */
    private static int[] popupTable = new int[20];
    /**
     * Resource ids for loadStrings; strings[i] holds the text for stringIds[i].
     */
    public static final int[] stringIds = new int[]{170, 189, 176, 183, 169, 171, 182, 174, 184, 177, 175, 173, 178, 193, 179, 180, 181, 196, 188, 194, 195, 185, 198, 197, 186, 190, 187, 191, 192, 172, 168, 230, 232, 233, 234, 235, 236, 237, 239};
    private static String[] strings;
    /**
     * Total elapsed milliseconds from update. Every bobbing, spinning and pulsing effect uses it
     * as its clock.
     */
    public static int animTime;
    /**
     * Palette source in game mode 2. loadResource step 11 sets it to 3.
     */
    public static int tileIndex = 0;
    public static int paletteIndex;
    private static final int[][] defaultTint = new int[][]{{2236962, 0}, {2236962, 0}, {2236962, 0}, {2236962, 0}};
    /**
     * Brief brightness boost. playAttack sets 700, decay removes the elapsed time on each update,
     * and getGradientColor adds 60 per 1000 to each channel, so 700 lifts every channel by 42.
     */
    public static int shakeAmount;
    private static MeshSprite glowNodeB;
    public static MeshSprite haloNode;
    public static AnimationPlayer fadeBgSprite;
    public static AnimationPlayer mapC;
    public static AnimationPlayer mapB;
    public static AnimationPlayer mapD;
    private static Texture2D cloudTexture;
    public static AnimationPlayer tileSprite;
    /**
     * Size of one border tile for drawFramedPanel, read from tileSprite frames 1 and 3 in
     * loadResource step 11.
     */
    public static int tileWidth;
    public static int tileHeight;
    public static AnimationPlayer mapE;
    public static AnimationPlayer mapF;
    public static AnimationPlayer mapG;
    private static MeshSprite ringOutlineNode;
    private static Texture2D starTexture;
    public static int glowLevel = 0;
    public static float fadeAmount;
    /**
     * Row n lists n ascending angles below 360; row 0 is empty.
     */
    private static final int[][] lanePositions = new int[][]{new int[0], {0}, {0, 180}, {0, 90, 270}, {0, 90, 180, 270}, {0, 80, 150, 210, 280}, {0, 30, 110, 180, 255, 330}, {0, 30, 100, 150, 210, 260, 330}};
    /**
     * State of the shown number. startShake sets strength and duration, and tickShake advances
     * shakeElapsed and clears shakeActive once it passes the duration.
     */
    private static int shakeDuration = 1000;
    private static int shakeStrength = 0;
    private static int shakeElapsed = 0;
    private static boolean shakeActive = false;
    /**
     * Seven pulse slots. startPulse fills a slot only while it is free, so callers clear slots
     * first to restart them.
     */
    private static boolean[] pulseUsed = new boolean[7];
    private static boolean[] pulseLoop = new boolean[7];
    private static int[] pulseX = new int[7];
    private static int[] pulseY = new int[7];
    private static int[] pulseSize = new int[7];
    private static int[] pulseColor = new int[7];
    /**
     * Message state for updateMessage: 0 is idle, 1 is just set and 3 is showing. drawStatusText
     * draws messageText only in state 3.
     */
    private static int messageState;
    private static int messageTime;
    private static String messageText;
    /**
     * Smoothed camera eye (cam) and target (look). updateCamera writes them and applyCamera reads
     * them.
     */
    public static float camX;
    public static float camY;
    public static float camZ;
    public static float lookX;
    public static float lookY;
    public static float lookZ;
    /**
     * Translucent tile for drawDimmer. It is allocated and filled on first use, and its size,
     * taken from the screen then, is kept for later calls.
     */
    private static int[] blurBuffer;
    private static int blurWidth;
    private static int blurHeight;
    private static final float[][] speedCurves = new float[][]{{0.6f, 12.5f, 1.0f}, {12.0f, 13.5f, 0.5f}, {13.0f, 20.1f, 0.8f}, {19.5f, 1000.0f, 0.5f}};
    private static final int[] laneOrder = new int[]{2, 3, 1, 0};

    /**
     * Lowers shakeAmount by the elapsed time, stopping at 0.
     */
    private static final void decay(int elapsed) {
        shakeAmount = Math.max(0, shakeAmount - elapsed);
    }

    /**
     * Clears pulses, the message, the shown number, bursts, particles, popups, trail samples and
     * the brightness boost. Rings and paddle timers keep running.
     */
    private static final void reset() {
        SceneRenderer.clearPulses();
        SceneRenderer.clearMessage();
        shakeActive = false;
        SceneRenderer.clearBursts();
        SceneRenderer.clearParticleBuffer();
        SceneRenderer.clearPopups();
        SceneRenderer.resetSamples();
        SceneRenderer.resetTrails();
        shakeAmount = 0;
    }

    /**
     * Extent behind the x half-offset in playAttack: 200 for types 2 and 3, 90 otherwise.
     */
    private static final float unitHeight(PackedCell unit) {
        switch (unit.getType()) {
            case 2: 
            case 3: {
                return 200.0f;
            }
        }
        return 90.0f;
    }

    /**
     * Extent behind the y half-offset in playAttack and the ring heights in drawObjects: 150 for
     * type 2, 200 for type 3, 100 otherwise.
     */
    private static final float unitWidth(PackedCell unit) {
        switch (unit.getType()) {
            case 2: {
                return 150.0f;
            }
            case 3: {
                return 200.0f;
            }
        }
        return 100.0f;
    }

    /**
     * Extent behind the z half-offset in playAttack: 300 for type 3, 150 otherwise.
     */
    private static final float unitDepth(PackedCell unit) {
        switch (unit.getType()) {
            case 3: {
                return 300.0f;
            }
        }
        return 150.0f;
    }

    /**
     * Converts a tile count to world units as pixels times 0.277. With 40-pixel tiles, 10 tiles
     * give 110.8. Callers use toWorldX(10) as the horizontal middle of the board.
     */
    public static final float toWorldX(int tileCount) {
        return tileCount * GameLogic.tilePixelWidth * 0.277f;
    }

    /**
     * Fixed depth by which updateUnitMesh moves the second paddle before turning it.
     */
    public static final float cameraDistance() {
        return 50.0f;
    }

    /**
     * Same scale as toWorldX, applied to rows with the tile height.
     */
    public static final float toWorldY(int tileCount) {
        return tileCount * GameLogic.tilePixelHeight * 0.277f;
    }

    /**
     * Converts a pixel x position to world units. toWorldScale applies the same factor to pixel y
     * positions, so both axes share one scale.
     */
    public static final float toWorldZ(int pixels) {
        return (float)pixels * 0.277f;
    }

    public static final float toWorldScale(int pixels) {
        return (float)pixels * 0.277f;
    }

    public static final float tileCenterX(int row) {
        // This is the centre of that layoutA row: its left edge (column 4) plus half its width
        // (column 14).
        return SceneRenderer.toWorldZ(GameLogic.layoutA[row][4] + GameLogic.layoutA[row][14] / 2);
    }

    /**
     * Half-size of the tileNode fan and of the quads createBox builds, and the lift updateUnit
     * adds above each unit.
     */
    public static final int tileSize() {
        return 37;
    }

    /**
     * handleEvent state 5 calls this with -1 to drop every delayed burst that belongs to a tile.
     */
    public static final void clearMatchingEffects(int owner) {
        for (int i = 0; i < 30; ++i) {
            int offset = i * 10;
            // Only bursts still waiting out their delay are cancelled. With owner of -1, every such
            // burst whose owner is not -1 is cancelled.
            if (effectTable[offset + 0] == 1 && effectTable[offset + 6] < effectTable[offset + 5] && (owner == -1 && effectTable[offset + 9] != -1 || effectTable[offset + 9] == owner)) {
                effectTable[offset + 0] = 0;
            }
        }
    }

    /**
     * Writes into a five-slot ring and moves on, so a sixth popup replaces the oldest. drawPopups
     * shows a popup while its 500 ms life lasts.
     */
    private static final void addPopup(int x, int z, int value) {
        int offset = popupSlot * 4;
        popupTable[offset + 0] = x;
        popupTable[offset + 1] = z;
        popupTable[offset + 2] = 500;
        popupTable[offset + 3] = value;
        ++popupSlot;
        popupSlot %= 5;
    }

    private static final void clearPopups() {
        int i = 0;
        while (i < 5) {
            popupTable[i * 4 + 2] = 0;
            ++i;
        }
    }

    /**
     * Lives keep falling below 0. drawPopups tests for life above 0 and clearPopups writes 0, so
     * no clamp is needed here.
     */
    private static final void fadePopups(int elapsed) {
        int i = 0;
        while (i < 5) {
            int lifeIndex = i * 4 + 2;
            popupTable[lifeIndex] = popupTable[lifeIndex] - elapsed;
            ++i;
        }
    }

    /**
     * Projects each live popup, at height 0, into screen space and draws its number with the
     * prefix frame.
     */
    private static final void drawPopups(Graphics graphics) {
        int i = 0;
        while (i < 5) {
            int offset = i * 4;
            if (popupTable[offset + 2] > 0) {
                // The scale grows as life runs out. Life 500 gives 0, life 250 gives 500, and near
                // 0 it is about 1000, which drawAnimation reads as 1000/256, almost four times
                // full size.
                int scale = 1000 - 1000 * popupTable[offset + 2] / 500;
                graphics.setColor(0xFFFFFF);
                float[] point = new float[]{popupTable[offset + 0], 0.0f, popupTable[offset + 1], 1.0f};
                RenderState.projectPoint(point);
                int screenX = (int)point[0];
                int screenY = (int)point[1];
                SceneRenderer.drawAnimation(graphics, numberSprite, screenX, screenY, popupTable[offset + 3], scale, true, false);
            }
            ++i;
        }
    }

    private static final void drawCards(int color) {
        if (showAlert) {
            // bobOffset bobs the resting depth by up to half of toWorldY(1).
            float bobOffset = GameLogic.sine(animTime >> 2) * (int)SceneRenderer.toWorldY(1) >> 12 >> 1;
            // playAttack sets flashTime to 1500 and it counts down, so ease eases from 1 to 0; at
            // 750 left it is 0.25. At 1 the card sits at the unit, at 0 it is at its resting
            // place, and its scale goes from 0.5 up to 1.
            float flashLeft = (float)flashTime / 1500.0f;
            float ease = flashLeft * flashLeft;
            float growth = 1.0f - ease;
            // cardX runs from the board middle, toWorldX(10), at ease 0 to the ring's dotX at ease
            // 1.
            float cardX = SceneRenderer.toWorldX(10) + ((float)dotX - SceneRenderer.toWorldX(10)) * ease;
            glowNode.setColor(color);
            // The first card appears only away from level 0. It rests 18 rows out and bobs
            // opposite to the second card, which rests at row -1.
            if (GameLogic.currentLevel != 0) {
                float restZ = SceneRenderer.toWorldY(18) + bobOffset;
                float cardY = (float)frameY * ease;
                float cardZ = restZ + ((float)frameX - restZ) * ease;
                glowNode.setIdentity();
                glowNode.postTranslate(cardX, cardY, cardZ);
                glowNode.postRotate(0.5f + ease * 0.25f, 1.0f, 0.0f, 0.0f);
                glowNode.postScale(0.5f + growth * 0.5f, 0.5f + growth * 0.5f, 0.5f + growth * 0.5f);
                glowNode.render2();
            }
            float restZ = SceneRenderer.toWorldY(-1) - bobOffset;
            float cardY = (float)dotY * ease;
            float cardZ = restZ + ((float)frameX - restZ) * ease;
            glowNode.setIdentity();
            glowNode.postTranslate(cardX, cardY, cardZ);
            glowNode.postRotate(ease * 0.25f, 1.0f, 0.0f, 0.0f);
            glowNode.postScale(0.5f + growth * 0.5f, 0.5f + growth * 0.5f, 0.5f + growth * 0.5f);
            glowNode.render2();
        }
    }

    /**
     * Must run before drawNumber, drawScaledNumber, drawText or any particle call. It loads the
     * digit, number, glyph, symbol and icon sheets, turns every digit frame into a no-depth mesh,
     * and allocates the particle table.
     */
    public static void initScene(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        animTime = 0;
        hudSprite = new AnimationPlayer(Assets.loadAnimation(new int[]{131099}), true);
        numberSprite = new AnimationPlayer(Assets.loadAnimation(new int[]{131100}), true);
        fontSprite = new AnimationPlayer(Assets.loadAnimation(new int[]{131098}), true);
        symbolSprite = new AnimationPlayer(Assets.loadAnimation(131087), true);
        iconSprite = new AnimationPlayer(Assets.loadAnimation(131085), true);
        digitNodes = new MeshSprite[hudSprite.getFrameCount()];
        int i = 0;
        while (i < digitNodes.length) {
            SceneRenderer.digitNodes[i] = new MeshSprite();
            // setFrame has to come first, because buildFromFrame builds the mesh from the player's
            // current frame.
            SceneRenderer.hudSprite.setFrame(i);
            SceneRenderer.digitNodes[i].buildFromFrame(SceneRenderer.hudSprite);
            SceneRenderer.digitNodes[i].applyNoDepthMode();
            ++i;
        }
        SceneRenderer.initParticleBuffer();
    }

    /**
     * Fills strings in stringIds order. showMessage and getStageText index into it, so this must
     * run before either.
     */
    public static final void loadStrings() {
        strings = new String[stringIds.length];
        int i = 0;
        while (i < stringIds.length) {
            SceneRenderer.strings[i] = Display2.getString(stringIds[i]);
            ++i;
        }
        GameLogic.loadNumberSeparator();
    }

    /**
     * Reacts to a unit being hit. It starts a looping pulse in slot 6 and a strong brightness
     * boost, adds rings (and the card animation for kind 1) for kinds 1 and 6, and spawns a burst
     * and debris particles when the unit is no longer active. Cause 3 skips the debris, and one
     * type-0 particle is spawned in every case.
     */
    private static final void playAttack(int unitIndex, int cause) {
        SceneRenderer.startPulse(6, 1, true, 500, 2236962);
        PackedCell unit = GameLogic.tileObjects[unitIndex];
        int pixelX = unit.getX();
        int pixelY = unit.getY();
        int unitType = unit.getType();
        // The half-extents put effects at the unit's middle. Type 2 adds 100, 75 and 75 and type 3
        // adds 100, 100 and 150; the x and z parts match the offsets drawObjects adds before
        // drawing those types.
        int centerX = (int)(SceneRenderer.toWorldZ(pixelX) + SceneRenderer.unitHeight(unit) * 0.5f);
        int centerY = (int)(SceneRenderer.unitWidth(unit) * 0.5f);
        int centerZ = (int)(SceneRenderer.toWorldScale(pixelY) + SceneRenderer.unitDepth(unit) * 0.5f);
        shakeAmount = 700;
        int unitKind = unit.getKind();
        if (unitKind == 1) {
            SceneRenderer.spawnRing(centerX, centerZ, 512, 50, 400, 24, 0, 2);
            // flashTime of 1500 starts drawCards' flight from this unit's ring to the cards'
            // resting places.
            flashTime = 1500;
        } else if (unitKind == 6) {
            SceneRenderer.spawnRing(centerX, centerZ, 512, 50, 400, 24, 0, 2);
        }
        if (!unit.isActive()) {
            SceneRenderer.spawnBurst(centerX, centerY, centerZ, unitType, cause, 0, 1, unitIndex);
        }
        if (cause != 3 && !unit.isActive()) {
            if (unitKind == 1) {
                SceneRenderer.spawnParticle(14, centerX, centerY, centerZ, 3, 1);
                SceneRenderer.spawnParticle(12, centerX, centerY, centerZ, unitType, 1);
            } else {
                SceneRenderer.spawnParticle(15, centerX, centerY, centerZ, unitType, 1);
                switch (unitType) {
                    case 1: {
                        SceneRenderer.spawnParticle(11, centerX, centerY, centerZ, unitType, 1);
                        break;
                    }
                    case 2: {
                        SceneRenderer.spawnParticle(10, centerX, centerY, centerZ, unitType, 1);
                        break;
                    }
                    case 3: {
                        SceneRenderer.spawnParticle(9, centerX, centerY, centerZ, unitType, 1);
                    }
                }
            }
        }
        SceneRenderer.spawnParticle(0, centerX, centerY, centerZ, 3, 1);
        if (GameLogic.stateMode == 2) {
            showAlert = true;
        }
    }

    /**
     * Clears effects and the combo, and clears running, which stops paint from drawing the
     * power-up overlays. handleEvent calls it for state 1.
     */
    public static void resetGame() {
        SceneRenderer.reset();
        comboActive = false;
        paused = false;
        running = false;
    }

    /**
     * Starts a mode-1 fade only when stateSwitchFlag is 1; any other flag leaves the fade clock
     * untouched.
     */
    public static void startTimer(int duration) {
        if (GameLogic.stateSwitchFlag == 1) {
            fadeTimer = 0;
            fadeLimit = duration;
            fadeActive = 1;
        }
    }

    /**
     * Unlike resetGame, this sets running, which paint needs before it draws the power-up overlays
     * through drawUnit. It also hides the cards.
     */
    public static void pauseGame() {
        showAlert = false;
        paused = true;
        running = true;
        SceneRenderer.reset();
    }

    /**
     * Turns a game state change into renderer effects. State 1 resets, 2 may start a fade and 3
     * pauses. State 5 drops delayed bursts and starts a fade whose mode follows stateSwitchFlag,
     * 11 starts the short phase 4, and 7 and 9 stop the overlays. Other states do nothing.
     */
    private static final void handleEvent(int newState, int duration) {
        int state = newState;
        if (state == 1) {
            SceneRenderer.resetGame();
        } else if (state == 2) {
            SceneRenderer.startTimer(duration);
        } else if (state == 3) {
            SceneRenderer.pauseGame();
        } else if (state == 5) {
            showAlert = false;
            SceneRenderer.clearMatchingEffects(-1);
            fadeTimer = 0;
            fadeLimit = duration;
            // Flags 1, 3 and 4 run the fade in mode 1 and flag 2 in mode 2. Any other flag leaves
            // fadeActive as it was but still resets the clock.
            switch (GameLogic.stateSwitchFlag) {
                case 1: 
                case 3: 
                case 4: {
                    fadeActive = 1;
                    break;
                }
                case 2: {
                    fadeActive = 2;
                }
            }
        } else if (state == 11) {
            SceneRenderer.setPhase(4);
            // Only in game mode 1, on a level whose first levelTileMap entry is 3: a white looping
            // pulse and message 18.
            if (GameLogic.gameMode == 1 && GameLogic.levelTileMap[GameLogic.currentLevel][0] == 3) {
                SceneRenderer.startPulse(6, 1, true, 400, 0xFFFFFF);
                SceneRenderer.showMessage(18);
            }
        } else if (state == 7) {
            paused = false;
            running = false;
        } else if (state == 9) {
            paused = false;
            running = false;
        }
    }

    /**
     * The low byte of command selects the action. For command 10 the bits above it carry a string
     * index, so (5 << 8) | 10 shows strings[5]. arg1 and arg2 mean different things per command: a
     * unit index, a duration, a cause or a paddle.
     */
    public static void onCommand(int command, int arg1, int arg2) {
        switch (command & 0xFF) {
            case 10: {
                int messageId = command >> 8;
                // Messages 0, 1 and 20 appear without the two pulses that startMessage adds.
                switch (messageId) {
                    case 0: 
                    case 1: 
                    case 20: {
                        break;
                    }
                    default: {
                        SceneRenderer.startMessage(1, true, 400, 1118481);
                    }
                }
                SceneRenderer.showMessage(messageId);
                break;
            }
            case 12: {
                // Paddle arg2 bounces for 200 ms with an amplitude of a third of a row, whether or
                // not fastFallActive is set.
                if (GameLogic.fastFallActive) {
                    SceneRenderer.setTimer(200, (int)(SceneRenderer.toWorldY(1) / 3.0f), arg2);
                    break;
                }
                SceneRenderer.setTimer(200, (int)(SceneRenderer.toWorldY(1) / 3.0f), arg2);
                break;
            }
            case 30: {
                // Phase 2 is the 1300 ms entry at whose end tickPhase calls
                // GameLogic.endTransition.
                SceneRenderer.setPhase(2);
                break;
            }
            case 33: {
                // In phase 3, drawGradient darkens the background over 1000 ms and paint skips the
                // board. The six non-looping pulses start only because clearPulses has freed their
                // slots first.
                SceneRenderer.setPhase(3);
                SceneRenderer.clearPulses();
                SceneRenderer.startPulse(0, 1, false, 1000, 0xFFFFFF);
                SceneRenderer.startPulse(1, 1, false, 1000, 0xFFFFFF);
                SceneRenderer.startPulse(2, 1, false, 1000, 0xFFFFFF);
                SceneRenderer.startPulse(3, 1, false, 1000, 0xFFFFFF);
                SceneRenderer.startPulse(4, 1, false, 1000, 0xFFFFFF);
                SceneRenderer.startPulse(5, 1, false, 1000, 0xFFFFFF);
                SceneRenderer.resetSamples();
                SceneRenderer.resetTrails();
                break;
            }
            case 34: {
                SceneRenderer.playAttack(arg1, arg2);
                break;
            }
            case 35: {
                int streak = arg1;
                // arg1 is the number shown and arg2 the unit it rises from.
                PackedCell unit = GameLogic.tileObjects[arg2];
                int pixelX = unit.getX();
                int pixelY = unit.getY();
                SceneRenderer.addPopup((int)SceneRenderer.toWorldZ(pixelX), (int)SceneRenderer.toWorldScale(pixelY), streak);
                break;
            }
            case 37: {
                SceneRenderer.playAttack(arg1, arg2);
                break;
            }
            case 40: {
                SceneRenderer.handleEvent(arg1, arg2);
                break;
            }
            case 71: {
                if (comboActive) break;
                comboActive = true;
                break;
            }
            case 74: {
                showAlert = true;
                break;
            }
            case 76: {
                // clearPulses comes first because startPulse leaves slots in use untouched.
                // Command 76 starts six non-looping pulses of length arg1, and command 77 starts
                // looping ones.
                SceneRenderer.clearPulses();
                SceneRenderer.startPulse(0, 1, false, arg1, 0xFFFFFF);
                SceneRenderer.startPulse(1, 1, false, arg1, 0xFFFFFF);
                SceneRenderer.startPulse(2, 1, false, arg1, 0xFFFFFF);
                SceneRenderer.startPulse(3, 1, false, arg1, 0xFFFFFF);
                SceneRenderer.startPulse(4, 1, false, arg1, 0xFFFFFF);
                SceneRenderer.startPulse(5, 1, false, arg1, 0xFFFFFF);
                break;
            }
            case 77: {
                SceneRenderer.clearPulses();
                SceneRenderer.startPulse(0, 1, true, arg1, 0xFFFFFF);
                SceneRenderer.startPulse(1, 1, true, arg1, 0xFFFFFF);
                SceneRenderer.startPulse(2, 1, true, arg1, 0xFFFFFF);
                SceneRenderer.startPulse(3, 1, true, arg1, 0xFFFFFF);
                SceneRenderer.startPulse(4, 1, true, arg1, 0xFFFFFF);
                SceneRenderer.startPulse(5, 1, true, arg1, 0xFFFFFF);
                break;
            }
            case 78: {
                // Starts a mode-2 fade of arg1 ms, whatever the state.
                fadeTimer = 0;
                fadeLimit = arg1;
                fadeActive = 2;
                break;
            }
            case 83: {
                // The strength is shown as arg2 / 4, and command 85 shows it negative. The duration
                // arg1 must be non-zero because drawShakeNumber divides by it.
                SceneRenderer.startShake(arg2 / 4, arg1);
                break;
            }
            case 84: {
                SceneRenderer.startShake(arg2 / 4, arg1);
                break;
            }
            case 85: {
                SceneRenderer.startShake(-arg2 / 4, arg1);
                break;
            }
        }
    }

    /**
     * Restarts a paddle's bounce, with both the remaining and the starting time set to duration.
     */
    private static final void setTimer(int duration, int amplitude, int paddle) {
        // paddle selects timer 0 or 1, so no other values are allowed.
        timerA[paddle] = duration;
        timerB[paddle] = duration;
        SceneRenderer.timerC[paddle] = amplitude;
    }

    /**
     * Scales the amplitude by the time left: duration 200 and amplitude 30 give an offset of 22
     * after 50 ms and 7 after 150. On the tick that uses up the time, D keeps its last value, and
     * it reads 0 from the following tick.
     */
    private static final void tickTimers(int elapsed) {
        int i = 0;
        while (i < 2) {
            if (timerA[i] > 0) {
                SceneRenderer.timerA[i] = SceneRenderer.timerA[i] - elapsed;
                if (timerA[i] > 0) {
                    timerD[i] = timerA[i] * SceneRenderer.timerC[i] / SceneRenderer.timerB[i];
                }
            } else {
                SceneRenderer.timerD[i] = 0;
            }
            ++i;
        }
    }

    /**
     * Returns at once when both appearances already exist. It builds the default appearance and
     * appearances 0 to 15, each with its own texture but all sharing one polygon mode and one
     * compositing mode. Indices 16 and up are left for loadExtraAppearances, which needs this
     * array to exist first.
     */
    public static final void loadAppearances() {
        if (unitAppearances != null && defaultAppearance != null) {
            return;
        }
        CompositingMode compositingMode = new CompositingMode();
        compositingMode.setBlending(68);
        compositingMode.setDepthTestEnable(true);
        compositingMode.setDepthWriteEnable(true);
        compositingMode.setAlphaWriteEnable(false);
        PolygonMode polygonMode = new PolygonMode();
        polygonMode.setCulling(161);
        if (defaultAppearance == null) {
            defaultAppearance = new Appearance();
            defaultAppearance.setPolygonMode(polygonMode);
            defaultAppearance.setCompositingMode(compositingMode);
        }
        if (unitAppearances == null) {
            unitAppearances = new Appearance[particleColors.length];
            int i = 0;
            while (i < 16) {
                SceneRenderer.unitAppearances[i] = new Appearance();
                SceneRenderer.unitAppearances[i].setPolygonMode(polygonMode);
                Image image = Assets.loadImage(particleColors[i], 0, 1024);
                SceneRenderer.unitAppearances[i].setTexture(0, new Texture2D(new Image2D(99, image)));
                SceneRenderer.unitAppearances[i].setCompositingMode(compositingMode);
                ++i;
            }
        }
    }

    /**
     * Fills appearance indices 16 up to the end; loadResource step 7 runs it after step 6 has
     * created the array. Each call builds fresh modes and textures, so calling it again replaces
     * those appearances.
     */
    private static final void loadExtraAppearances() {
        CompositingMode compositingMode = new CompositingMode();
        compositingMode.setBlending(68);
        compositingMode.setDepthTestEnable(true);
        compositingMode.setDepthWriteEnable(true);
        compositingMode.setAlphaWriteEnable(false);
        PolygonMode polygonMode = new PolygonMode();
        polygonMode.setCulling(161);
        int i = 16;
        while (i < particleColors.length) {
            if (particleColors[i] != -1) {
                SceneRenderer.unitAppearances[i] = new Appearance();
                SceneRenderer.unitAppearances[i].setPolygonMode(polygonMode);
                Image image = Assets.loadImage(particleColors[i], 0, 1024);
                Texture2D texture2D = new Texture2D(new Image2D(99, image));
                SceneRenderer.unitAppearances[i].setTexture(0, texture2D);
                SceneRenderer.unitAppearances[i].setCompositingMode(compositingMode);
            }
            ++i;
        }
    }

    /**
     * Builds shadowNode, the quad that drawItems stretches under hit zones and drawPickups shrinks
     * for obstacles.
     */
    private static final void createShadow() {
        // The quad spans two tiles in x (from -halfWidth to +halfWidth) and one tile in y; sizes are cast to
        // short.
        short halfWidth = (short)SceneRenderer.toWorldX(1);
        short quadHeight = (short)SceneRenderer.toWorldY(1);
        SceneRenderer.shadowNode = new MeshSprite();
        SceneRenderer.shadowNode.buildQuads(new int[][]{{-halfWidth, -quadHeight, 2 * halfWidth, quadHeight}});
        SceneRenderer.shadowNode.setTexture(MeshSprite.createTexture(131176, false));
        SceneRenderer.shadowNode.applyOpaqueMode();
        SceneRenderer.shadowNode.applyNoDepthMode();
    }

    private static void releaseShadow() {
        shadowNode = null;
    }

    /**
     * Ring mesh that placeLight places and scales for type-1 particles.
     */
    public static final void createOverlay() {
        overlayNode = new MeshSprite();
        overlayNode.buildRing(200, 160);
        overlayNode.setColor(0xFFFFFF);
    }

    private static void releaseOverlay() {
        overlayNode = null;
    }

    /**
     * Drops the three meshes that createBox made.
     */
    private static void releaseRefs() {
        coinNode = null;
        glowNodeB = null;
        ringOutlineNode = null;
    }

    /**
     * Builds the particle meshes coinNode, glowNodeB and ringOutlineNode from one geometry with
     * different overlay images. The 36 floats make 12 vertices, each at x of plus or minus 37 with
     * z equal to -y at about 26 units. Every vertex therefore lies in one plane leaning 45 degrees
     * between y and z.
     */
    private static final void createBox() {
        int sideLength = SceneRenderer.tileSize();
        float s = -0.707f;
        float[] vertices = new float[]{-sideLength, sideLength * s, -sideLength * s, -sideLength, -sideLength * s, sideLength * s, sideLength, sideLength * s, -sideLength * s, sideLength, sideLength * s, -sideLength * s, -sideLength, -sideLength * s, sideLength * s, sideLength, -sideLength * s, sideLength * s, -sideLength, sideLength * s, -sideLength * s, sideLength, sideLength * s, -sideLength * s, -sideLength, -sideLength * s, sideLength * s, sideLength, sideLength * s, -sideLength * s, sideLength, -sideLength * s, sideLength * s, -sideLength, -sideLength * s, sideLength * s};
        float[] uvs = new float[]{0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f};
        coinNode = new MeshSprite();
        coinNode.setGeometry(vertices, uvs, null, vertices.length / 3);
        coinNode.setOverlayImage(131181);
        coinNode.applyOpaqueMode();
        glowNodeB = new MeshSprite();
        glowNodeB.setGeometry(vertices, uvs, null, vertices.length / 3);
        glowNodeB.setOverlayImage(131182);
        glowNodeB.applyOpaqueMode();
        ringOutlineNode = new MeshSprite();
        ringOutlineNode.setGeometry(vertices, uvs, null, vertices.length / 3);
        ringOutlineNode.setOverlayImage(131183);
        ringOutlineNode.applyOpaqueMode();
    }

    private static final void releaseBackdrop() {
        backdrop = null;
    }

    /**
     * Builds a new backdrop on every call. releaseBackdrop drops it, and applyPaletteTint
     * recolours it each frame.
     */
    public static final void createBackdrop() {
        backdrop = new BorderMesh();
        backdrop.buildGeometry();
        backdrop.applyNoDepthMode();
    }

    /**
     * Does nothing once turretModels exists. Only five of the 24 slots are created, [0][7],
     * [1][7], [2][7], [2][0] and [2][5], and the rest stay null.
     */
    public static final void loadTurrets() {
        if (turretModels == null) {
            turretModels = new SpriteMesh[3][8];
            int i = 0;
            while (i < 8) {
                if (i == 7) {
                    turretModels[0][i] = new SpriteMesh();
                    turretModels[0][i].setTypeAndIndex(2, i);
                    turretModels[1][i] = new SpriteMesh();
                    turretModels[1][i].setTypeAndIndex(1, i);
                }
                if (i == 7 || i == 0 || i == 5) {
                    turretModels[2][i] = new SpriteMesh();
                    turretModels[2][i].setTypeAndIndex(0, i);
                }
                ++i;
            }
        }
    }

    /**
     * Loads five map animations; releaseSprites releases them and drops backgroundHolder.
     */
    public static final void loadSprites() {
        mapD = new AnimationPlayer(Assets.loadAnimation(131097), true);
        mapC = new AnimationPlayer(Assets.loadAnimation(131095), true);
        mapB = new AnimationPlayer(Assets.loadAnimation(131096), true);
        mapE = new AnimationPlayer(Assets.loadAnimation(131090), true);
        mapF = new AnimationPlayer(Assets.loadAnimation(131089), true);
    }

    public static final void releaseSprites() {
        if (mapD != null) {
            mapD.release();
        }
        if (mapC != null) {
            mapC.release();
        }
        if (mapB != null) {
            mapB.release();
        }
        if (mapF != null) {
            mapF.release();
        }
        if (mapE != null) {
            mapE.release();
        }
        backgroundHolder = null;
    }

    /**
     * Drops the meshes and textures made by createMeshes, including the backdrop.
     */
    private static final void releaseMeshes() {
        trackNode = null;
        bulletNode = null;
        textureSet = null;
        cloudTexture = null;
        flashNode = null;
        starNode = null;
        tileNode = null;
        SceneRenderer.releaseBackdrop();
    }

    /**
     * Runs in loadResource step 0. textureSet has five slots and four textures, and updateUnit
     * reads textureSet[currentPaletteIndex()], so the palette index must be 0 to 3 there.
     */
    private static final void createMeshes() {
        trackNode = new MeshSprite(65563);
        starTexture = MeshSprite.createTexture(131171, false);
        trackNode.setTexture(starTexture);
        bulletNode = new MeshSprite(65555);
        textureSet = new Texture2D[5];
        SceneRenderer.textureSet[0] = MeshSprite.createTexture(131162, false);
        SceneRenderer.textureSet[1] = MeshSprite.createTexture(131163, false);
        SceneRenderer.textureSet[2] = MeshSprite.createTexture(131165, false);
        SceneRenderer.textureSet[3] = MeshSprite.createTexture(131164, false);
        bulletNode.setTexture(textureSet[0]);
        cloudTexture = MeshSprite.createTexture(131170, false);
        flashNode = new MeshSprite(65556);
        flashNode.setColor(0xFFFFFF);
        flashNode.applyNoDepthMode();
        starNode = new MeshSprite(131073);
        wingNode = new MeshSprite(131074);
        SceneRenderer.createBackdrop();
        tileNode = new MeshSprite();
        tileNode.buildFan(SceneRenderer.tileSize());
    }

    /**
     * The four frames updateUnit cycles through on a boosted unit.
     */
    private static final void loadTextures() {
        tileTextures = new Texture2D[4];
        tileTextures[0] = MeshSprite.createTexture(131166, false);
        tileTextures[1] = MeshSprite.createTexture(131167, false);
        tileTextures[2] = MeshSprite.createTexture(131168, false);
        tileTextures[3] = MeshSprite.createTexture(131169, false);
    }

    /**
     * Meshes for drawItems and drawPickups. frameNode marks target zones, dotNode and lineNode
     * draw a moving platform and its chain, gemNode draws markers, and smokeNode and puffNode draw
     * the paddle puffs.
     */
    private static final void createFlags() {
        frameNode = new MeshSprite(65557);
        frameNode.setTexture(MeshSprite.createTexture(131173, false));
        dotNode = new MeshSprite(65558);
        lineNode = new MeshSprite(65559);
        dotNode.setTexture(MeshSprite.createTexture(131174, false));
        lineNode.setTexture(MeshSprite.createTexture(131174, false));
        gemNode = new MeshSprite(65560);
        gemNode.setTexture(MeshSprite.createTexture(131172, false));
        smokeNode = new MeshSprite(65562);
        puffNode = new MeshSprite(65561);
        smokeNode.setTexture(MeshSprite.createTexture(131175, false));
        puffNode.setTexture(MeshSprite.createTexture(131175, false));
    }

    /**
     * flagNode is the ground ring that drawBonusRing scales.
     */
    private static final void createMarker() {
        flagNode = new MeshSprite(65567);
        flagNode.setOverlayImage(131177);
    }

    private static void releaseFlags() {
        flagNode = null;
    }

    /**
     * Runs in loadResource step 2 and also builds the shadow, overlay and box meshes. arcNode is a
     * quad a fifth of a tile wide and one row deep.
     */
    private static final void createEffects() {
        glowNode = new MeshSprite(65566);
        glowNode.applyNoDepthMode();
        glowNode.applyOpaqueMode();
        sparkNode = new MeshSprite(131072);
        arcNode = new MeshSprite();
        arcNode.buildQuads(new int[][]{{0, 0, (int)(SceneRenderer.toWorldX(1) * 0.2f), (int)SceneRenderer.toWorldY(1)}});
        ringNode = new MeshSprite(65564);
        ringNode.setTexture(MeshSprite.createTexture(131179, false));
        plateNode = new MeshSprite(65565);
        plateNode.setTexture(MeshSprite.createTexture(131178, false));
        SceneRenderer.createShadow();
        SceneRenderer.createOverlay();
        SceneRenderer.createBox();
    }

    private static void releaseEffects() {
        glowNode = null;
        sparkNode = null;
        arcNode = null;
        ringNode = null;
        plateNode = null;
        SceneRenderer.releaseShadow();
        SceneRenderer.releaseOverlay();
        SceneRenderer.releaseRefs();
    }

    public static final void checkReady() {
        if (bannerNode == null) {
        }
    }

    /**
     * Needs createFadeImages to have run. The chosen strip is drawn from the top in steps of its
     * own height until the screen is covered.
     */
    public static final void drawFade(Graphics graphics, int elapsed, int duration) {
        if (elapsed < duration) {
            // A newer elapsed picks the more opaque strip: the index is 16 * (duration - 1 - elapsed) / duration. With duration
            // of 900, elapsed of 0 gives 15 and elapsed of 899 gives 0, and nothing is drawn once elapsed reaches
            // duration.
            int remaining = duration - 1 - elapsed;
            int imageIndex = Math.max(0, fadeImages.length * remaining / duration);
            int imageHeight = fadeImages[0].getHeight();
            int i = 0;
            while (i < screenHeight) {
                graphics.drawImage(fadeImages[imageIndex], 0, i, 20);
                i += imageHeight;
            }
        }
    }

    /**
     * Drops the meshes, releases every bar, icon and spark animation, and drops the particle batch
     * mesh, so loadResource must run again before the next paint.
     */
    public static void releaseAll() {
        SceneRenderer.releaseMeshes();
        SceneRenderer.releaseFlags();
        SceneRenderer.releaseEffects();
        if (barSpriteA != null) {
            barSpriteA.release();
        }
        if (barSpriteC != null) {
            barSpriteC.release();
        }
        if (barSpriteB != null) {
            barSpriteB.release();
        }
        if (barSpriteD != null) {
            barSpriteD.release();
        }
        if (spriteArray != null) {
            for (int i = spriteArray.length; --i >= 0;) {
                if (spriteArray[i] != null) {
                    spriteArray[i].release();
                }
            }
            spriteArray = null;
        }
        if (sparkSprite != null) {
            sparkSprite.release();
        }
        particleModel = null;
    }

    /**
     * Loads one group per step number. Step 0 creates the fade strips and meshes, 2 the effects, 3
     * the boosted textures, 4 the item meshes, 5 the models, and 6 and 7 the appearances in that
     * order. Steps 9 and 10 load the HUD bar and icon animations, 11 the panel border, 12 the
     * spark sheet and batch mesh, and 13 the bonus ring. Step 1 has no case.
     */
    public static void loadResource(int step) {
        switch (step) {
            case 0: {
                SceneRenderer.createFadeImages();
                SceneRenderer.createMeshes();
                break;
            }
            case 2: {
                SceneRenderer.createEffects();
                break;
            }
            case 3: {
                SceneRenderer.loadTextures();
                break;
            }
            case 4: {
                SceneRenderer.createFlags();
                break;
            }
            case 5: {
                SceneRenderer.loadTurrets();
                break;
            }
            case 6: {
                SceneRenderer.loadAppearances();
                break;
            }
            case 7: {
                SceneRenderer.loadExtraAppearances();
                break;
            }
            case 8: {
                SceneRenderer.checkReady();
                break;
            }
            case 9: {
                barSpriteA = new AnimationPlayer(Assets.loadAnimation(new int[]{131101}), true);
                barSpriteB = new AnimationPlayer(Assets.loadAnimation(new int[]{131102}), true);
                barSpriteC = new AnimationPlayer(Assets.loadAnimation(new int[]{131103}), true);
                barSpriteD = new AnimationPlayer(Assets.loadAnimation(new int[]{131104}), true);
                break;
            }
            case 10: {
                spriteArray = new AnimationPlayer[burstColors.length];
                int i = 0;
                while (i < burstColors.length) {
                    if (burstColors[i] != -1) {
                        spriteArray[i] = new AnimationPlayer(Assets.loadAnimation(new int[]{burstColors[i]}), true);
                    }
                    ++i;
                }
                break;
            }
            case 11: {
                tileSprite = new AnimationPlayer(Assets.loadAnimation(131186), true);
                // Frame 1 gives the width of a top-edge tile and frame 3 the height of a side
                // tile. These are the frames drawFramedPanel paints along those edges.
                tileSprite.setFrame(1);
                tileWidth = tileSprite.getFrame(0).getWidth();
                tileSprite.setFrame(3);
                tileHeight = tileSprite.getFrame(0).getHeight();
                tileIndex = 3;
                break;
            }
            case 12: {
                sparkSprite = new AnimationPlayer(Assets.loadAnimation(131184), true);
                if (particleModel == null) {
                    particleModel = new SpriteMesh();
                    particleModel.initBuffers();
                }
                break;
            }
            case 13: {
                SceneRenderer.createMarker();
            }
        }
    }

    /**
     * Draws, inside the 3D pass, the three units from layoutB and the two paddles from layoutA.
     * The callees skip rows whose entry 1 is 0.
     */
    public static void updateUnits() {
        int row = 0;
        while (row < 3) {
            SceneRenderer.updateUnit(GameLogic.layoutB[row], row);
            ++row;
        }
        row = 0;
        while (row < 2) {
            SceneRenderer.updateUnitMesh(GameLogic.layoutA[row], row);
            ++row;
        }
    }

    /**
     * Writes the first unit's world x and z into the first 100 entries of trailPositions, as 50
     * pairs.
     */
    public static void resetSamples() {
        int i = 0;
        while (i < 50) {
            int worldX = (int)SceneRenderer.toWorldZ(GameLogic.layoutB[0][4]);
            int worldZ = (int)SceneRenderer.toWorldScale(GameLogic.layoutB[0][5]);
            int offset = i << 1;
            trailPositions[offset] = worldX;
            trailPositions[offset + 1] = worldZ;
            ++i;
        }
    }

    private static boolean isBoostActive() {
        return GameLogic.isPowerUpActive(0);
    }

    private static boolean isShielded() {
        return GameLogic.freezeTimer > 0;
    }

    public static void resetTrails() {
        int i = 0;
        while (i < 5) {
            SceneRenderer.trailColors[(i << 2) + 2] = -100;
            ++i;
        }
    }

    /**
     * Emits one trail record for every 30 ms held in randomSeed into a five-record ring at
     * popupIndex. A record is the sample at trailIndex (plus nextRandomSeed() % 3 per axis under
     * boost) and a life of 100 to 299 ms (150 to 349 under boost), copied into the fifth field as
     * its start. trailIndex then moves on one sample per call, and every record's life falls by
     * the elapsed time.
     */
    public static void updateParticles(int elapsed) {
        randomSeed += elapsed;
        while (randomSeed > 30) {
            int trailOffset = trailIndex * 3;
            int trailX = trailPositions[trailOffset];
            int trailY = trailPositions[trailOffset + 1];
            int trailZ = trailPositions[trailOffset + 2];
            int particleOffset = popupIndex * 5;
            if (SceneRenderer.isBoostActive()) {
                trailColors[particleOffset] = trailX + GameLogic.nextRandomSeed() % 3;
                trailColors[particleOffset + 1] = trailY + GameLogic.nextRandomSeed() % 3;
                trailColors[particleOffset + 2] = trailZ + GameLogic.nextRandomSeed() % 3;
            } else {
                trailColors[particleOffset] = trailX;
                trailColors[particleOffset + 1] = trailY;
                trailColors[particleOffset + 2] = trailZ;
            }
            if (SceneRenderer.isBoostActive()) {
                trailColors[particleOffset + 3] = 150 + Math.abs(GameLogic.nextRandomSeed() % 200);
            } else {
                trailColors[particleOffset + 3] = 100 + Math.abs(GameLogic.nextRandomSeed() % 200);
            }
            trailColors[particleOffset + 4] = trailColors[particleOffset + 3];
            ++popupIndex;
            popupIndex %= 5;
            randomSeed -= 30;
        }
        ++trailIndex;
        trailIndex %= 50;
        int i = 0;
        while (i < 5) {
            int offset = i * 5;
            trailColors[offset + 3] = trailColors[offset + 3] - elapsed;
            if (trailColors[offset + 3] < 0) {
            }
            ++i;
        }
    }

    /**
     * World x of the first active unit. getFocusWeight and the camera lean toward it.
     */
    private static final float getCameraX() {
        return SceneRenderer.toWorldZ(GameLogic.layoutB[SceneRenderer.findActiveUnit()][4]);
    }

    /**
     * The unit's hop height, shared with updateUnit: (t - t * t) * 2000 with t = dropCooldown /
     * 1000, so 250 gives 375.
     */
    private static final float getCameraY() {
        float linearFactor = 1.0f;
        float progress = (float)GameLogic.dropCooldown / 1000.0f;
        return (-progress * progress + linearFactor * progress) * 2000.0f;
    }

    /**
     * World z of the first active unit, 50 pixels further on, where updateUnit places it.
     */
    private static final float getCameraZ() {
        return SceneRenderer.toWorldScale(GameLogic.layoutB[SceneRenderer.findActiveUnit()][5] + 50);
    }

    /**
     * Draws one unit and records its position in cellStates. The state changes where it is drawn:
     * state 15 eases it toward the aim camera, and the intro and idle transitions start it at the
     * camera pose and slide it to its play position as phaseElapsed grows.
     */
    private static final void updateUnit(int[] ball, int ballIndex) {
        if (ball[1] == 0) {
            return;
        }
        float hopEnd = 1.0f;
        float hopProgress = (float)GameLogic.dropCooldown / 1000.0f;
        float x = SceneRenderer.toWorldZ(ball[4]);
        // The hop height is (t - t * t) * 2000 with t = dropCooldown / 1000. It is zero at 0 and
        // 1000 and peaks at 500 when t is 0.5.
        float y = (-hopProgress * hopProgress + hopEnd * hopProgress) * 2000.0f;
        float z = SceneRenderer.toWorldScale(ball[5] + 50);
        float startX = x;
        float startZ = z;
        if (GameLogic.currentState == 14) {
            z = (SceneRenderer.toWorldScale(GameLogic.tilePixelHeight * 15) - 3700.0f - z) * (float)GameLogic.phaseTimer / 1000.0f;
            float scrolledZ = z;
        } else if (GameLogic.currentState == 15) {
            float phaseProgress = (float)GameLogic.phaseTimer / 1000.0f;
            float easedProgress = phaseProgress * phaseProgress;
            x += (SceneRenderer.getAimX() - x) * easedProgress;
            y += (-500.0f + SceneRenderer.getAimY() - y) * (float)GameLogic.phaseTimer / 1000.0f;
            z += (-SceneRenderer.toWorldScale(3) + SceneRenderer.getAimZ() - z) * easedProgress;
        } else if (GameLogic.phaseDuration != 0) {
            // With a duration of 1000 and 250 elapsed, the unit sits three quarters of the way
            // from its own spot to the intro point.
            if (GameLogic.stateSwitchFlag == 1) {
                int remaining = GameLogic.phaseDuration - GameLogic.phaseElapsed;
                x += (SceneRenderer.getIntroX() - x) * (float)remaining / (float)GameLogic.phaseDuration;
                y += (500.0f + SceneRenderer.getIntroY() - y) * (float)remaining / (float)GameLogic.phaseDuration;
                z += (-SceneRenderer.toWorldScale(1) + SceneRenderer.getIntroZ() - z) * (float)remaining / (float)GameLogic.phaseDuration;
            } else if (GameLogic.stateSwitchFlag == 2) {
                int remaining = GameLogic.phaseDuration - GameLogic.phaseElapsed;
                x += (SceneRenderer.getIdleX() - x) * (float)remaining / (float)GameLogic.phaseDuration;
                y += (700.0f + SceneRenderer.getIdleY() - y) * (float)remaining / (float)GameLogic.phaseDuration;
                z += (-SceneRenderer.toWorldScale(1) + SceneRenderer.getIdleZ() - z) * (float)remaining / (float)GameLogic.phaseDuration;
            }
        }
        SceneRenderer.cellStates[ballIndex][0] = (int)x;
        SceneRenderer.cellStates[ballIndex][1] = (int)y;
        SceneRenderer.cellStates[ballIndex][2] = (int)z;
        float rowTenth = SceneRenderer.toWorldY(1) / 10.0f;
        // Normal look: the ball texture follows the palette, and a flash sprite tilts with its
        // distance from the middle, -45 at x 0, 0 at toWorldX(10) and +45 at twice that.
        // magnetTimer doubles the ball's size in both looks.
        if (!SceneRenderer.isBoostActive() && !SceneRenderer.isShielded()) {
            bulletNode.setFlagMode(0);
            float scale = 1.0f;
            if (GameLogic.magnetTimer > 0) {
                scale = 2.0f;
            }
            float wobble = GameLogic.sine((int)(x + z) >> 1) * 32 >> 12;
            bulletNode.setIdentity();
            bulletNode.postTranslate(x, y + (float)SceneRenderer.tileSize(), z);
            bulletNode.setTexture(textureSet[SceneRenderer.currentPaletteIndex()]);
            bulletNode.rotation = wobble;
            bulletNode.billboard = true;
            bulletNode.postScale(scale, scale, scale);
            bulletNode.render2();
            float tilt = (SceneRenderer.toWorldX(10) - x) * -45.0f / SceneRenderer.toWorldX(10);
            flashNode.setIdentity();
            flashNode.postTranslate(x, y + (float)SceneRenderer.tileSize(), z);
            flashNode.billboard = true;
            flashNode.rotation = tilt;
            flashNode.render2();
        } else {
            bulletNode.setIdentity();
            bulletNode.postTranslate(x, y + (float)SceneRenderer.tileSize(), z);
            // frame runs 0..7 every 1000 and is folded to 0,1,2,3,3,2,1,0, so the four tile textures
            // ping-pong.
            int frame = animTime % 1000 / 125;
            if (frame > 3) {
                frame = 7 - frame;
            }
            if (SceneRenderer.isBoostActive()) {
                bulletNode.setTexture(tileTextures[frame]);
            } else if (SceneRenderer.isShielded()) {
                bulletNode.setTexture(cloudTexture);
            }
            bulletNode.rotation = 0.0f;
            // With the sine at 0 the scale is 320 / 256, which is 1.25.
            float scale = (float)((GameLogic.sine(animTime) * 64 >> 12) + 256 + 64) / 256.0f;
            if (GameLogic.magnetTimer > 0) {
                scale *= 2.0f;
            }
            bulletNode.postScale(scale, scale, scale);
            bulletNode.billboard = true;
            bulletNode.render2();
        }
    }

    /**
     * Draws one paddle as trackNode stretched to its width, plus a puff on the first paddle while
     * rotationTimer runs. A pendingSide request moves whichever active paddle is drawn first.
     */
    private static final void updateUnitMesh(int[] paddle, int paddleIndex) {
        if (paddle[1] == 0) {
            return;
        }
        // pendingSide 0 centres the paddle on x 0, and 1 centres it on the right edge, 20 tiles
        // in. Either way the request is used up.
        if (pendingSide == 0) {
            paddle[4] = -(paddle[14] / 2);
            pendingSide = -1;
        } else if (pendingSide == 1) {
            int halfWidth = paddle[14] / 2;
            paddle[4] = GameLogic.tilePixelWidth * 20 - halfWidth;
            pendingSide = -1;
        }
        int width = paddle[14];
        float x = SceneRenderer.tileCenterX(paddleIndex);
        float y = 0.0f;
        float z = SceneRenderer.toWorldScale(paddle[5]);
        float spin = 0.0f;
        float yaw = 0.5f;
        // In state 14 only the second paddle moves in z, and its yaw turns from 0.5 to 0 as
        // phaseTimer reaches 1000.
        if (GameLogic.currentState == 14) {
            if (paddleIndex == 1) {
                float startZ = SceneRenderer.toWorldScale(GameLogic.layoutA[1][5]);
                z = (SceneRenderer.toWorldScale(GameLogic.tilePixelHeight * 16) - 3700.0f - startZ) * (float)GameLogic.phaseTimer / 1000.0f;
                yaw = 0.5f - 0.5f * (float)GameLogic.phaseTimer / 1000.0f;
            }
        } else if (phase == 3) {
            x += (SceneRenderer.getTargetX() - x) * (float)phaseCounter / 1000.0f;
            y += (SceneRenderer.getTargetY() + SceneRenderer.toWorldY(5) - y) * (float)phaseCounter / 1000.0f;
            z += (SceneRenderer.getTargetZ() - z - SceneRenderer.toWorldY(4)) * (float)phaseCounter / 1000.0f;
            // spin is in degrees and postRotate receives spin / 360, giving one full spin over phase
            // 3.
            spin = 360 * phaseCounter / 1000;
        }
        // The first paddle is pushed down and the second up, by the same bounce offset from
        // tickTimers.
        int bounce = timerD[paddleIndex] * (paddleIndex == 0 ? 1 : -1);
        float tilt = (SceneRenderer.toWorldX(10) - x) * -0.05f;
        trackNode.setIdentity();
        trackNode.postTranslate(x, y - (float)bounce, z);
        trackNode.postRotate(spin / 360.0f, 1.0f, 0.1f, 0.5f);
        // The mesh is scaled along x by width / 1380, so a 690-pixel paddle draws at half size.
        trackNode.postScale((float)width / 1380.0f, 1.0f, 1.0f);
        if (paddleIndex > 0) {
            trackNode.postTranslate(0.0f, 0.0f, SceneRenderer.cameraDistance());
            trackNode.postRotate(yaw, 0.0f, 1.0f, 0.0f);
        }
        trackNode.render2();
        if (paddleIndex == 0 && GameLogic.rotationTimer > 0) {
            // The sine's argument climbs from 0 at rotationTimer 0 to 128 at 250 and stays there.
            float puffDepth = 1.0f * (float)GameLogic.sine(Math.min(128, 128 * GameLogic.rotationTimer / 250)) / 4096.0f;
            puffNode.setIdentity();
            puffNode.postTranslate(x, y - (float)bounce + 60.0f, z + 100.0f);
            puffNode.postScale((float)width / 1380.0f, 1.0f, puffDepth);
            puffNode.postTranslate(0.0f, 0.0f, -30.0f);
            puffNode.render2();
        }
    }

    /**
     * Draws the 2D overlay of one power-up slot. It projects the slot's pixel position at height 0
     * and skips it when more than 50 pixels off screen. Otherwise it lifts the point 9 pixels and
     * draws a background bar, a frame chosen by kind and the kind's icon.
     */
    private static final void drawUnit(Graphics graphics, int[] powerUp) {
        if (powerUp[1] == 0) {
            return;
        }
        SceneRenderer.pointBuffer[0] = SceneRenderer.toWorldZ(powerUp[4]);
        SceneRenderer.pointBuffer[1] = 0.0f;
        SceneRenderer.pointBuffer[2] = SceneRenderer.toWorldScale(powerUp[5]);
        SceneRenderer.pointBuffer[3] = 1.0f;
        RenderState.projectPoint(SceneRenderer.pointBuffer);
        int screenX = (int)SceneRenderer.pointBuffer[0];
        int screenY = (int)SceneRenderer.pointBuffer[1];
        if (screenX < -50 || screenX > screenWidth + 50 || screenY < -50 || screenY > screenHeight + 50) {
            return;
        }
        screenY -= 9;
        int kind = powerUp[2];
        barSpriteD.paint(graphics, screenX, screenY);
        switch (kind) {
            case 1: 
            case 13: 
            case 17: 
            case 19: 
            case 22: 
            case 23: 
            case 25: 
            case 26: 
            case 27: 
            case 28: {
                barSpriteC.paint(graphics, screenX, screenY);
                break;
            }
            case 20: {
                barSpriteA.paint(graphics, screenX, screenY);
                break;
            }
            default: {
                barSpriteB.paint(graphics, screenX, screenY);
            }
        }
        // kind indexes spriteArray and must be 0..29, with the entry loaded.
        spriteArray[kind].paint(graphics, screenX, screenY);
    }

    /**
     * Draws a slot with a two-pixel white outline whose corners are stepped in, fills it, then
     * places the icon at spriteArray[6]'s offset, which is used for every icon.
     */
    private static void drawSlot(int x, int y, int width, int height, int icon, int fillColor, Graphics graphics) {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(x - 1, y - 1, width + 2, 1);
        graphics.fillRect(x, y - 2, width, 1);
        graphics.fillRect(x - 1, y, 1, height);
        graphics.fillRect(x - 2, y + 1, 1, height - 2);
        graphics.fillRect(x + width, y, 1, height);
        graphics.fillRect(x + width + 1, y + 1, 1, height - 2);
        graphics.fillRect(x - 1, y + height, width + 2, 1);
        graphics.fillRect(x, y + height + 1, width, 1);
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, width, height);
        int iconOffsetX = SceneRenderer.spriteArray[6].getX();
        int iconOffsetY = SceneRenderer.spriteArray[6].getY();
        SceneRenderer.spriteArray[icon].paint(graphics, x + iconOffsetX, y + iconOffsetY);
    }

    public static final int getHalfWidth() {
        return Display2.getWidth() / 2;
    }

    /**
     * With a height of 320 and an icon 20 tall: 320 - 10 - 10 = 300.
     */
    public static final int getBottomY() {
        int iconHeight = SceneRenderer.spriteArray[12].getHeight();
        return screenHeight - (iconHeight >> 1) - (screenHeight >> 5);
    }

    /**
     * Lists active power-ups down the left edge, one every slotHeight * 3 / 2 + 2 pixels. It then
     * lays unlocked targets that appear in stageTypes along the bottom from the left, starting at
     * the entry menuSelection points to, which gets a coloured fill.
     */
    private static void drawHud(Graphics graphics) {
        int i;
        int slotWidth = SceneRenderer.spriteArray[6].getWidth() - 1;
        int slotHeight = SceneRenderer.spriteArray[6].getHeight();
        int spacing = slotHeight * 3 / 2;
        int x = 2;
        int y = 2;
        for (i = 0; i < 31; ++i) {
            if (!GameLogic.isPowerUpActive(i)) continue;
            SceneRenderer.drawSlot(x, y, slotWidth, slotHeight, i, 0, graphics);
            y += spacing + 2;
        }
        int margin = screenWidth >> 5;
        int bottomY = SceneRenderer.getBottomY();
        int halfWidth = SceneRenderer.getHalfWidth();
        x = 2;
        y = screenHeight - slotHeight - 2;
        i = 0;
        while (i < GameLogic.countUnlocked()) {
            int slot = GameLogic.pickTarget((i + GameLogic.menuSelection) % GameLogic.countUnlocked());
            if (GameLogic.unlockedFlags[slot] && SceneRenderer.isInList(slot)) {
                SceneRenderer.drawSlot(x, y, slotWidth, slotHeight, slot, i == 0 ? 104448 : 0, graphics);
                x += slotWidth + 2;
            }
            ++i;
        }
    }

    /**
     * Linear search of GameLogic.stageTypes.
     */
    public static final boolean isInList(int slot) {
        int i = 0;
        while (i < GameLogic.stageTypes.length) {
            if (GameLogic.stageTypes[i] == slot) {
                return true;
            }
            ++i;
        }
        return false;
    }

    /**
     * Ring for type-1 particles; its radial scale grows with size while its y scale stays 1.
     */
    public static void placeLight(float x, float y, float z, int size) {
        overlayNode.setIdentity();
        overlayNode.postTranslate(x, y, z);
        // The scale is 0.1 + size / 128, so 256 gives 2.1.
        overlayNode.postScale(0.1f + (float)size * 0.0078125f, 1.0f, 0.1f + (float)size * 0.0078125f);
        overlayNode.render2();
    }

    public static final void clipToScreen() {
        RenderState.setViewport(0, 0, Display2.getWidth(), Display2.getHeight());
    }

    /**
     * Draws the 3D board: HUD numbers and icons as meshes at height 0, the backdrop tinted to
     * match the background, the units unless ghostTimer runs, and then the cards.
     */
    public static void render(int level, Graphics graphics) {
        int baseColor = SceneRenderer.getColor(SceneRenderer.currentPaletteIndex(), screenHeight / 2);
        // Lightens the mid-screen background colour by 24 per channel, capped at 255, so 0x102030
        // becomes 0x283848.
        int tint = Math.min(255, (baseColor >> 16) + 24) << 16 | Math.min(255, ((baseColor & 0xFF00) >> 8) + 24) << 8 | Math.min(255, (baseColor & 0xFF) + 24);
        int white = 0xFFFFFF;
        SceneRenderer.setColors(white, digitNodes);
        float y = 0.0f;
        // Lives show in game modes 1 and 2, as a number at column 5 next to an icon near column 1.
        if (GameLogic.gameMode == 2 || GameLogic.gameMode == 1) {
            int livesColumn = 5;
            sparkNode.setIdentity();
            sparkNode.setColor(white);
            sparkNode.postTranslate(SceneRenderer.toWorldX(1), y, SceneRenderer.toWorldY(16) - SceneRenderer.toWorldY(1) * 0.5f);
            sparkNode.render2();
            SceneRenderer.drawNumber(GameLogic.livesLeft, SceneRenderer.toWorldX(livesColumn), y, SceneRenderer.toWorldY(15), true);
        }
        if (GameLogic.gameMode == 1 || GameLogic.gameMode == 2 && GameLogic.stageKind == 1) {
            float iconX = SceneRenderer.toWorldX(18);
            float iconZ = SceneRenderer.toWorldY(15);
            if (GameLogic.stageKind == 3) {
                starNode.setIdentity();
                starNode.setColor(white);
                starNode.postTranslate(iconX, y, iconZ + SceneRenderer.toWorldY(1) * 0.5f);
                starNode.render2();
            } else if (GameLogic.stageKind == 1) {
                wingNode.setIdentity();
                wingNode.setColor(white);
                wingNode.postTranslate(iconX, y, iconZ + SceneRenderer.toWorldY(1) * 0.5f);
                wingNode.render2();
            } else {
                SceneRenderer.drawNumber(GameLogic.stageScore + GameLogic.currentLevel + 1, SceneRenderer.toWorldX(20), y, SceneRenderer.toWorldY(15), false);
            }
        } else if (GameLogic.gameMode == 2) {
            int round = GameLogic.roundsWon + 1;
            float roundX = SceneRenderer.toWorldX(16);
            // Rounds above 10 start one column further left.
            if (round > 10) {
                roundX = SceneRenderer.toWorldX(15);
            }
            SceneRenderer.drawNumber(round, roundX, 0.0f, SceneRenderer.toWorldY(15), false);
            arcNode.setIdentity();
            arcNode.postTranslate(SceneRenderer.toWorldX(15), y, SceneRenderer.toWorldY(15));
            arcNode.setColor(white);
            arcNode.postRotate(-0.05f, 0.0f, 1.0f, 0.0f);
            arcNode.render2();
            SceneRenderer.drawNumber(99, SceneRenderer.toWorldX(21), y, SceneRenderer.toWorldY(15), false);
        }
        SceneRenderer.applyPaletteTint(tint, tint);
        // While ghostTimer is positive, the objects and their batch are skipped.
        if (GameLogic.ghostTimer <= 0) {
            SceneRenderer.drawObjects(graphics, level);
            SceneRenderer.updateParticleNodeCount();
        }
        SceneRenderer.drawCards(tint);
    }

    /**
     * Each of the four edges blends from edgeColor toward white by pointsArray * 256 / 300, so an
     * edge at 150 of 300 gets weight 128, halfway.
     */
    private static void applyPaletteTint(int edgeColor, int innerColor) {
        backdrop.setIdentity();
        backdrop.setColors(SceneRenderer.blendColor(edgeColor, 0xFFFFFF, pointsArray[0] * 256 / 300), SceneRenderer.blendColor(edgeColor, 0xFFFFFF, pointsArray[1] * 256 / 300), SceneRenderer.blendColor(edgeColor, 0xFFFFFF, pointsArray[2] * 256 / 300), SceneRenderer.blendColor(edgeColor, 0xFFFFFF, pointsArray[3] * 256 / 300), innerColor);
        backdrop.setActive(!showAlert);
    }

    /**
     * For every appearance index, it scans all records drawObjects queued, packs up to 150
     * matching ones into the batch mesh and draws them with one render2. It must follow
     * drawObjects in the same frame.
     */
    private static void updateParticleNodeCount() {
        SceneRenderer.particleModel.animIndex = 0;
        int i = 0;
        while (i < unitAppearances.length) {
            int batchCount = 0;
            int j = 0;
            while (j < popupCount) {
                // At most 150 records per appearance go into one batch, and each takes 14 entries
                // of the mesh buffer at batchCount * 14.
                if (particleData[j] == i && batchCount < 150) {
                    SceneRenderer.particleModel.buildSpriteGeometry((short)particleData[j + 1], (short)particleData[j + 2], (short)particleData[j + 3], (short)particleData[j + 4], i, batchCount * 14);
                    ++batchCount;
                }
                j += 5;
            }
            if (batchCount != 0) {
                SceneRenderer.particleModel.animIndex = batchCount;
                SceneRenderer.particleModel.updateBuffers();
                SceneRenderer.particleModel.setAppearanceIndex(i);
                SceneRenderer.particleModel.render2();
            }
            ++i;
        }
    }

    /**
     * Draws the active units of the current level. Most are queued in particleData as five-int
     * records (appearance, x, y, z, row) and drawn later in batches. Flipped kind-3 units are
     * drawn at once through turretModels, and kinds 1 and 6 also get a floating ring or plate.
     */
    private static void drawObjects(Graphics graphics, int level) {
        int tileCount = GameLogic.levelTileMap[level][1];
        int firstTile = GameLogic.levelTileMap[level][7];
        // The seed restarts at the same value each frame, so the pseudo-random drop delay of the
        // n-th unit is the same from frame to frame.
        int seed = 49344;
        popupCount = 0;
        for (int i = firstTile; i < firstTile + tileCount; ++i) {
            PackedCell unit = GameLogic.tileObjects[i];
            if (!unit.isActive()) continue;
            float negHeightDefault = -50.0f;
            float negHeightType2 = -75.0f;
            float negHeightType3 = -100.0f;
            int pixelX = unit.getX();
            int pixelY = unit.getY();
            float worldX = SceneRenderer.toWorldZ(pixelX);
            float worldZ = SceneRenderer.toWorldScale(pixelY);
            int column = 7;
            if (GameLogic.bonusRemaining > 0) {
                // This makes a ripple around cell (10, 8). A unit rises by up to 20 where
                // approxDistance * 80 equals bonusRemaining - 400; at distance 5 that happens at
                // bonusRemaining 800. Units 400 or more from the front do not move.
                float delta = 20.0f - (float)Math.abs(GameLogic.approxDistance(10 - unit.getCellX(), 8 - unit.getCellY()) * 80 - GameLogic.bonusRemaining + 400) / 20.0f;
                float height = delta;
                if (delta > 0.0f) {
                    negHeightDefault -= height;
                    negHeightType2 -= height;
                    negHeightType3 -= height;
                }
            }
            // During phase 2, each unit is raised by four times the time left before its delay:
            // delay 600 at phaseCounter 100 lifts it by 2000, so units fall into place one after
            // another.
            if (phase == 2 || GameLogic.stateSwitchFlag == 4) {
                seed = seed * 71 + 1377;
                int delay = Math.abs(seed) % 1000;
                if (GameLogic.stateSwitchFlag == 4) {
                    // Under stateSwitchFlag 4, a unit whose random delay is still ahead of
                    // phaseElapsed is moved by ten times the remaining gap.
                    float gap = delay - GameLogic.phaseElapsed;
                    float height = -gap * 10.0f;
                    // Here the lift is negative, so such a unit sits below its rest: a gap of 100
                    // puts the default type at -950.
                    if (gap > 0.0f) {
                        negHeightDefault -= height;
                        negHeightType2 -= height;
                        negHeightType3 -= height;
                    }
                } else {
                    float gap = delay - phaseCounter;
                    float height = gap * 4.0f;
                    if (gap > 0.0f) {
                        negHeightDefault -= height;
                        negHeightType2 -= height;
                        negHeightType3 -= height;
                    }
                }
                // column must stay 7, because column 7 is the only column loadTurrets fills in all
                // three rows.
                column = 7;
            }
            int kind = unit.getKind();
            // pierceTimer draws every unit as kind 2. gravityTimer then turns every kind except 1
            // and 6 into 3, including those pierce has just set.
            if (GameLogic.pierceTimer > 0) {
                kind = 2;
            }
            if (GameLogic.gravityTimer > 0 && kind != 1 && kind != 6) {
                kind = 3;
            }
            int row;
            float offsetX;
            float height;
            float offsetZ;
            switch (unit.getType()) {
                case 2: {
                    row = 1;
                    offsetX = 100.0f;
                    height = -negHeightType2;
                    offsetZ = 75.0f;
                    break;
                }
                case 3: {
                    row = 0;
                    offsetX = 100.0f;
                    height = -negHeightType3;
                    offsetZ = 150.0f;
                    break;
                }
                default: {
                    row = 2;
                    offsetX = 50.0f;
                    height = -negHeightDefault;
                    offsetZ = 75.0f;
                }
            }
            // Caps the height at 15000, which keeps it inside the short range of the casts in
            // updateParticleNodeCount.
            float min = Math.min(15000.0f, height);
            SceneRenderer.turretModels[row][column].setFlagMode(0);
            // Frozen flagged units are queued with appearance 26 whatever their kind, and the
            // model's flag mode is set to 1.
            if (GameLogic.freezeTimer > 0 && GameLogic.tileFlagA[i] == 1) {
                int appearance = 26;
                SceneRenderer.turretModels[row][column].setFlagMode(1);
                particleData[popupCount++] = appearance;
                particleData[popupCount++] = (int)(worldX + offsetX);
                particleData[popupCount++] = (int)min;
                particleData[popupCount++] = (int)(worldZ + offsetZ);
                particleData[popupCount++] = row;
            } else if (kind == 3) {
                int stageKindOne = GameLogic.stageKind == 1 ? 1 : 0;
                // There are four appearances per palette, so palette p at palette index 2 gives 8
                // + p. Under gravityTimer, 16, 17 and 18 all become 15, and palette 2 on stage
                // kind 1 uses 25.
                int appearance = unit.getPalette() + SceneRenderer.currentPaletteIndex() * 4;
                if (GameLogic.gravityTimer > 0) {
                    if (appearance == 16) {
                        --appearance;
                    } else if (appearance == 17) {
                        appearance -= 2;
                    } else if (appearance == 18) {
                        appearance -= 3;
                    }
                }
                if (stageKindOne != 0 && unit.getPalette() == 2) {
                    appearance = 25;
                }
                // Flipped units are drawn directly so that they can turn. gravityTimer or
                // pierceTimer prevents this, and those units are queued like the rest.
                if (unit.flipped && GameLogic.gravityTimer <= 0 && GameLogic.pierceTimer <= 0) {
                    SceneRenderer.turretModels[row][column].getVertexBuffer().setDefaultColor(0xFFFFFF);
                    SceneRenderer.turretModels[row][column].setIdentity();
                    SceneRenderer.turretModels[row][column].setAppearanceIndex(appearance);
                    SceneRenderer.turretModels[row][column].postTranslate(worldX + offsetX, min, worldZ + offsetZ);
                } else {
                    particleData[popupCount++] = appearance;
                    particleData[popupCount++] = (int)(worldX + offsetX);
                    particleData[popupCount++] = (int)min;
                    particleData[popupCount++] = (int)(worldZ + offsetZ);
                    particleData[popupCount++] = row;
                }
                if (unit.flipped && GameLogic.gravityTimer <= 0 && GameLogic.pierceTimer <= 0) {
                    int flipTime = GameLogic.getTilePhase(unit);
                    // flipTime is the unit's flip time. During its first 150, the model turns from -0.5
                    // back to 0, and the other face, appearance 18, is drawn half a turn further
                    // on.
                    if (flipTime < GameLogic.tileWidthUnits) {
                        float offset = flipTime - GameLogic.tileWidthUnits - 150;
                        float turnTime = flipTime - 150;
                        if (turnTime < 0.0f) {
                            SceneRenderer.turretModels[row][column].postRotate(turnTime * 0.5f / 150.0f, 1.0f, 0.0f, 0.0f);
                        }
                        SceneRenderer.turretModels[row][column].render2();
                        if (turnTime < 0.0f || offset > 0.0f) {
                            SceneRenderer.turretModels[row][column].postRotate(0.5f, 1.0f, 0.0f, 0.0f);
                            SceneRenderer.turretModels[row][column].setAppearanceIndex(18);
                            SceneRenderer.turretModels[row][column].render2();
                        }
                    } else {
                        // After tileWidthUnits the faces swap: appearance 18 is in front and the unit's
                        // own appearance is behind.
                        SceneRenderer.turretModels[row][column].setAppearanceIndex(18);
                        float offset = flipTime - (GameLogic.tileWidthUnits + GameLogic.tileGapUnits - 150);
                        float turnTime = flipTime - (GameLogic.tileWidthUnits + 150);
                        if (turnTime < 0.0f) {
                            SceneRenderer.turretModels[row][column].postRotate(turnTime * 0.5f / 150.0f, 1.0f, 0.0f, 0.0f);
                        }
                        SceneRenderer.turretModels[row][column].render2();
                        if (turnTime < 0.0f || offset > 0.0f) {
                            SceneRenderer.turretModels[row][column].postRotate(-0.5f, 1.0f, 0.0f, 0.0f);
                            SceneRenderer.turretModels[row][column].setAppearanceIndex(appearance);
                            SceneRenderer.turretModels[row][column].render2();
                        }
                    }
                }
            } else if (kind != 6 && kind != 1) {
                // Kinds 2, 4 and 5 pick an appearance: kind 2 uses 18 and kind 4 uses 19, or 20
                // for hit points 0 or above other than 1. Kind 5 uses 21 to 24 for hit points 3 or
                // more, 2, 1 and 0, and queues nothing below 0. Other kinds queue nothing.
                if (kind == 4 || kind == 5 || kind == 2) {
                    int hitPoints = unit.getHitPoints();
                    int appearance = -1;
                    switch (kind) {
                        case 2: {
                            appearance = 18;
                            break;
                        }
                        case 4: {
                            appearance = 19;
                            if (hitPoints > -1 && hitPoints != 1) {
                                appearance = 20;
                            }
                            break;
                        }
                        case 5: {
                            if (hitPoints > -1) {
                                appearance = 21;
                                if (hitPoints == 2) {
                                    appearance = 22;
                                }
                                if (hitPoints == 1) {
                                    appearance = 23;
                                }
                                if (hitPoints == 0) {
                                    appearance = 24;
                                }
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    if (appearance >= 0) {
                        particleData[popupCount++] = appearance;
                        particleData[popupCount++] = (int)(worldX + offsetX);
                        particleData[popupCount++] = (int)min;
                        particleData[popupCount++] = (int)(worldZ + offsetZ);
                        particleData[popupCount++] = row;
                    }
                }
            } else {
                // Kind 1 uses appearance 16 and kind 6 uses 17.
                int appearance = kind == 1 ? 16 : 17;
                particleData[popupCount++] = appearance;
                particleData[popupCount++] = (int)(worldX + offsetX);
                particleData[popupCount++] = (int)min;
                particleData[popupCount++] = (int)(worldZ + offsetZ);
                particleData[popupCount++] = row;
                if (kind == 1) {
                    // offset bobs between a quarter and three quarters of the unit's width over time.
                    float offset = ((float)(GameLogic.sine(animTime >> 2) * (int)SceneRenderer.unitWidth(unit) >> 12) * 0.5f + SceneRenderer.unitWidth(unit)) * 0.5f;
                    // These are stored for drawCards, so the cards fly from the last kind-1 unit
                    // drawn this frame.
                    dotX = (int)(worldX + 100.0f);
                    dotY = (int)(SceneRenderer.unitWidth(unit) * 2.0f + offset);
                    frameX = (int)(worldZ + 150.0f);
                    frameY = (int)(SceneRenderer.unitWidth(unit) * 2.0f - offset);
                    ringNode.setIdentity();
                    ringNode.setIdentity();
                    ringNode.postTranslate(dotX, dotY, frameX);
                    ringNode.postRotate(1.0f * (float)animTime / 4000.0f, 0.0f, 1.0f, 0.0f);
                    ringNode.postScale(0.7f, 0.7f, 0.7f);
                    ringNode.render2();
                } else if (kind == 6) {
                    float offset = ((float)(GameLogic.sine(animTime >> 2) * (int)SceneRenderer.unitWidth(unit) >> 12) * 0.5f + SceneRenderer.unitWidth(unit)) * 0.5f;
                    plateNode.setIdentity();
                    plateNode.postTranslate(worldX + 100.0f, SceneRenderer.unitWidth(unit) + offset, worldZ + 150.0f);
                    plateNode.postRotate((float)animTime / 1500.0f, 0.0f, 1.0f, 0.0f);
                    plateNode.render2();
                }
            }
        }
    }

    /**
     * Each of the 16 strips is screenWidth by (screenHeight + 8) / 8 pixels of white, with alpha
     * 127 * (i + 1) / 16, from 7 up to 127. With a height of 320 a strip is 41 pixels tall, so
     * eight strips cover the screen.
     */
    public static final void createFadeImages() {
        int width = screenWidth;
        int stripHeight = (screenHeight + 8) / 8;
        fadeImages = new Image[16];
        for (int i = 0; i < 16; ++i) {
            byte[] pixels = new byte[width * stripHeight << 2];
            int alpha = 127 * (i + 1) / 16;
            int pos = 0;
            for (int j = 0; j < width * stripHeight; ++j) {
                pixels[pos++] = -1;
                pixels[pos++] = -1;
                pixels[pos++] = -1;
                pixels[pos++] = (byte)alpha;
            }
            byte[] encoded = Assets.encodeImage(null, pixels, width, stripHeight, 255, 0, 0, 1024);
            SceneRenderer.fadeImages[i] = Image.createImage(encoded, 0, encoded.length);
        }
    }

    private static final void drawNumber(int value, float x, float y, float z, boolean leftAligned) {
        int digitCount = 0;
        int divisor = 1;
        // This counts digits, so zero or a negative value draws nothing. divisor reaches 10 to the power of
        // the digit count, so value must stay below 1000000000 to avoid overflow.
        for (int i = value; i > 0; i /= 10) {
            divisor *= 10;
            ++digitCount;
        }
        float startX = x;
        float digitZ = z;
        float step = SceneRenderer.toWorldX(1) * 1.8f;
        float digitX = startX - (float)digitCount * step;
        // Without leftAligned the digits end one step left of x; with leftAligned they start one step left of x.
        // Three digits with step s sit at x-3s, x-2s, x-s, or at x-s, x, x+s.
        if (leftAligned) {
            digitX += (float)(digitCount - 1) * step;
        }
        for (int i = 0; i < digitCount; ++i) {
            divisor /= 10;
            int digit = value / divisor % 10;
            digitNodes[digit].setIdentity();
            digitNodes[digit].postTranslate(digitX, y, digitZ);
            digitNodes[digit].postScale(0.7f, 0.7f, 0.7f);
            digitNodes[digit].render2();
            digitX += step;
        }
    }

    /**
     * Background colour at screen row y for a palette, with no extra offset.
     */
    private static int getColor(int palette, int y) {
        return SceneRenderer.getGradientColor(palette, y, 0);
    }

    private static int getGradientColor(int palette, int y, int offset) {
        int rowFromBottom = screenHeight - y;
        // shakeAmount 700 adds 42, and quakeLevel adds at most 30. bonusRemaining adds (1600 -
        // bonusRemaining) * 255 / 1600, so 800 left adds 127.
        int brightness = shakeAmount * 60 / 1000 + Math.min(quakeLevel, 500) * 60 / 1000;
        if (GameLogic.bonusRemaining > 0) {
            brightness += (1600 - GameLogic.bonusRemaining) * 255 / 1600;
        }
        // percent is the row's height above the bottom as a whole percentage of the screen, the same
        // unit as the stop percentages.
        int percent = rowFromBottom * 100 / screenHeight;
        // pairs of color and percentage of screen height
        int[] stops = GameConfig.colorTable[palette];
        // Stop percentages must ascend. Two adjacent stops with the same percentage make span zero
        // in the division below.
        if (GameLogic.stageKind == 3 || GameLogic.currentState == 16) {
            stops = GameConfig.defaultColor;
        }
        // For stops {0x000000, 0, 0xFFFFFF, 100} on a 200-row screen, row 100 is 100 from the
        // bottom, which is 50 percent and inside the first span. Each channel gets 255 * 50 / 100
        // = 127, giving 0x7F7F7F before brightness.
        for (int i = 1; i < stops.length / 2; ++i) {
            if (rowFromBottom < stops[i * 2 + 1] * screenHeight / 100) {
                int lowColor = stops[(i - 1) * 2];
                int highColor = stops[i * 2];
                int lowRed = lowColor >> 16;
                int lowGreen = (lowColor & 0xFF00) >> 8;
                int lowBlue = lowColor & 0xFF;
                int highRed = highColor >> 16;
                int highGreen = (highColor & 0xFF00) >> 8;
                int highBlue = highColor & 0xFF;
                int span = stops[i * 2 + 1] - stops[(i - 1) * 2 + 1];
                int progress = percent - stops[(i - 1) * 2 + 1];
                // Each channel is interpolated linearly, shifted by offset + brightness and clamped to 0..255.
                // Added brightness saturates instead of carrying into the next channel.
                return Math.max(0, Math.min(255, offset + brightness + lowRed + (highRed - lowRed) * progress / span)) << 16 | Math.max(0, Math.min(255, offset + brightness + lowGreen + (highGreen - lowGreen) * progress / span)) << 8 | Math.max(0, Math.min(255, offset + brightness + lowBlue + (highBlue - lowBlue) * progress / span));
            }
        }
        return stops[stops.length - 1];
    }

    /**
     * Game mode 2 cycles the palette through tileIndex; other modes use paletteIndex.
     */
    private static int currentPaletteIndex() {
        if (GameLogic.gameMode == 2) {
            return tileIndex % GameConfig.colorTable.length;
        }
        return paletteIndex;
    }

    /**
     * Fills rows from top to bottom, one pixel high, each in the colour of the row below it. In
     * phase 3 every row is pulled toward black by phaseCounter / 1000. Otherwise a non-zero
     * phaseTimer pulls rows toward white in state 16 and leaves them unchanged in other states.
     * tickPhase ends phase 3 once phaseCounter passes 1000, so the weight here stays at most 1.
     */
    public static void drawGradient(Graphics graphics, int palette, boolean bl, int x, int top, int width, int bottom) {
        int rowHeight = 1;
        for (int i = top; i < bottom; i += rowHeight) {
            int color = SceneRenderer.getColor(palette, i + 1);
            if (phase == 3) {
                int target = 0;
                int red = color >> 16;
                int green = (color & 0xFF00) >> 8;
                int blue = color & 0xFF;
                color = red + ((target >> 16) - red) * phaseCounter / 1000 << 16 | green + (((target & 0xFF00) >> 8) - green) * phaseCounter / 1000 << 8 | blue + ((target & 0xFF) - blue) * phaseCounter / 1000;
            } else if (GameLogic.phaseTimer != 0) {
                int target = color;
                if (GameLogic.currentState == 16) {
                    target = 0xFFFFFF;
                }
                int red = color >> 16;
                int green = (color & 0xFF00) >> 8;
                int blue = color & 0xFF;
                color = red + ((target >> 16) - red) * GameLogic.phaseTimer / 1000 << 16 | green + (((target & 0xFF00) >> 8) - green) * GameLogic.phaseTimer / 1000 << 8 | blue + ((target & 0xFF) - blue) * GameLogic.phaseTimer / 1000;
            }
            graphics.setColor(color);
            graphics.fillRect(x, i, width, rowHeight);
        }
    }

    /**
     * Starts showing strength as a number in mid-screen for duration ms; drawShakeNumber grows it
     * from half to three times full size.
     */
    private static final void startShake(int strength, int duration) {
        shakeStrength = strength;
        shakeDuration = duration;
        shakeElapsed = 0;
        shakeActive = true;
    }

    public static final void setShakeAmount(int amount) {
        shakeAmount = amount;
    }

    /**
     * Ends the shown number once its elapsed time passes its duration.
     */
    private static final void tickShake(int elapsed) {
        shakeElapsed += elapsed;
        if (shakeElapsed > shakeDuration) {
            shakeActive = false;
        }
    }

    private static final void drawShakeNumber(Graphics graphics) {
        if (shakeActive) {
            int scale = 128 + 640 * shakeElapsed / shakeDuration;
            SceneRenderer.drawScaledNumber(graphics, shakeStrength, scale);
        }
    }

    /**
     * Draws value centred on screen, with a sign glyph in front. The run starts at (screenWidth +
     * totalWidth) / 2 and moves left one digit at a time. For -25 with 10-pixel digits at scale
     * 256 on a 240-pixel screen, the three glyphs take 32 pixels: the 5 goes at 136, the 2 at 125
     * and frame 11 at 114.
     */
    private static void drawScaledNumber(Graphics graphics, int value, int scale) {
        if (value == 0) {
            return;
        }
        int width = hudSprite.getWidth();
        int height = hudSprite.getHeight();
        int digitWidth = width * scale >> 8;
        int digitHeight = height * scale >> 8;
        int gap = 1;
        int glyphCount = 0;
        int remaining = value;
        while (remaining != 0) {
            remaining /= 10;
            ++glyphCount;
        }
        ++glyphCount;
        int totalWidth = glyphCount * digitWidth + (glyphCount - 1) * gap;
        int signFrame = value > 0 ? 10 : 11;
        int abs = Math.abs(value);
        int x = screenWidth + totalWidth >> 1;
        int y = (screenHeight >> 1) - (digitHeight - height >> 1);
        graphics.setColor(0xFFFFFF);
        while (abs != 0) {
            int digit = abs % 10;
            abs /= 10;
            hudSprite.setFrame(digit);
            SceneRenderer.drawFrameScaled(hudSprite, graphics, x, y, scale);
            x -= digitWidth + gap;
        }
        hudSprite.setFrame(signFrame);
        SceneRenderer.drawFrameScaled(hudSprite, graphics, x, y, scale);
    }

    /**
     * A slot already in use is left as it is, so a pulse cannot be restarted without clearPulses.
     */
    private static final void startPulse(int index, int x, boolean loop, int size, int color) {
        if (!pulseUsed[index]) {
            pulseUsed[index] = true;
            pulseLoop[index] = loop;
            pulseY[index] = 0;
            pulseSize[index] = size;
            pulseX[index] = x;
            pulseColor[index] = color;
        }
    }

    /**
     * A message pulse takes slots 3 and 5 together.
     */
    private static final void startMessage(int x, boolean loop, int size, int color) {
        SceneRenderer.startPulse(3, x, loop, size, color);
        SceneRenderer.startPulse(5, x, loop, size, color);
    }

    private static final void clearPulses() {
        for (int i = 0; i < 7; ++i) {
            SceneRenderer.pulseUsed[i] = false;
        }
    }

    private static final void clearMessage() {
        messageState = 0;
    }

    public static final void showMessage(int stringIndex) {
        messageState = 1;
        // stringIndex indexes the 39 loaded strings, so loadStrings must have run first.
        messageText = strings[stringIndex];
        messageTime = 0;
    }

    /**
     * Shows one of the stage texts from getStageText.
     */
    public static final void showStageMessage(int stage) {
        messageState = 1;
        messageText = SceneRenderer.getStageText(stage);
        messageTime = 500;
    }

    public static final String getStageText(int stage) {
        // The last 8 strings are stage texts: stage of 0 gives strings[31].
        return strings[stage + stringIds.length - 8];
    }

    /**
     * State 1 becomes 3 on the next update and zeroes messageTime, replacing the time that
     * showMessage or showStageMessage set. State 3 then shows the text for 2000 ms before
     * returning to 0.
     */
    private static final void updateMessage(int elapsed) {
        messageTime += elapsed;
        switch (messageState) {
            case 1: {
                messageState = 3;
                messageTime = 0;
                break;
            }
            case 2: {
                if (messageTime >= 500) {
                    messageTime = 0;
                    messageState = 3;
                }
                break;
            }
            case 3: {
                if (messageTime >= 2000) {
                    messageTime = 0;
                    messageState = 0;
                }
                break;
            }
            case 4: {
                if (messageTime >= 500) {
                    messageTime = 0;
                    messageState = 0;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    public static final void drawText(Graphics graphics, String text, int centerX, int y, boolean bl, int scale) {
        int length = text.length();
        // A glyph advances 160/256 of the font width, with a gap of 1/6 of that. A width of 16
        // gives 10 and 1, so "AB C" takes 4 * 10 + 3 * 1 = 43, minus 5 for the space, which is 38,
        // centred on centerX.
        int advance = fontSprite.getWidth() * 160 / 256;
        int gap = advance * 1 / 6;
        int totalWidth = length * advance + (length - 1) * gap;
        for (int i = 0; i < length; ++i) {
            if (text.toUpperCase().charAt(i) == ' ') {
                totalWidth -= (gap + advance) / 2;
            }
        }
        int x = centerX - (totalWidth >> 1);
        for (int i = 0; i < length; ++i) {
            char c = text.toUpperCase().charAt(i);
            if (c != ' ') {
                // Letters map to frames by their distance from 'A', and Ö and Ü use frames 26 and
                // 27. Any character outside the sheet is skipped but still takes a glyph's
                // advance.
                int frame = c - 65;
                if (c == '\u00d6') {
                    frame = 26;
                }
                if (c == '\u00dc') {
                    frame = 27;
                }
                if (frame >= 0 && frame < fontSprite.getFrameCount()) {
                    fontSprite.setFrame(frame);
                    SceneRenderer.drawFrameScaled(fontSprite, graphics, x, y, scale);
                }
                x += gap + advance;
            } else {
                x += (gap + advance) / 2;
            }
        }
    }

    /**
     * Places the status line where the point at height toWorldY(-25) above the board middle
     * projects, shifted sideways against the camera target. With toWorldX(10) at 1000, a target x
     * of 800 and a 240-pixel screen, x is 120 + 200 * 30 / 1000 = 126. It shows the message in
     * state 3; with no message it shows a quarter of bonusScore in game mode 3, or else a positive
     * streakMultiplier.
     */
    private static final void drawStatusText(Graphics graphics) {
        SceneRenderer.pointBuffer[0] = SceneRenderer.toWorldX(10);
        SceneRenderer.pointBuffer[1] = SceneRenderer.toWorldY(-25);
        SceneRenderer.pointBuffer[2] = SceneRenderer.toWorldY(1);
        SceneRenderer.pointBuffer[3] = 1.0f;
        RenderState.projectPoint(SceneRenderer.pointBuffer);
        int x = screenWidth / 2 + (int)(SceneRenderer.toWorldX(10) - SceneRenderer.getTargetX()) * (screenWidth / 8) / (int)SceneRenderer.toWorldX(10);
        int y = (int)SceneRenderer.pointBuffer[1];
        int color = 268435455;
        graphics.setColor(color);
        ++y;
        int textScale = 160;
        if (messageState != 0) {
            if (messageState == 3) {
                SceneRenderer.drawText(graphics, messageText, x, y, true, textScale);
            }
        } else {
            int numberScale = textScale / 2;
            if (GameLogic.gameMode == 3) {
                SceneRenderer.drawAnimation(graphics, hudSprite, x, y, GameLogic.bonusScore / 4, numberScale, false, true);
            } else if (GameLogic.streakMultiplier > 0) {
                SceneRenderer.drawAnimation(graphics, hudSprite, x, y, GameLogic.streakMultiplier, numberScale, false, true);
            }
        }
    }

    // draws the current frame's line and rectangle shapes scaled by scale/256
    public static final void drawFrameScaled(AnimationPlayer player, Graphics graphics, int x, int y, int scale) {
        // Only commands of type 2, 3 and 4 draw, and index 1 of each command is not read. Offsets
        // and extents are scaled by scale / 256, so 512 doubles the shape; a line ends at x plus
        // its scaled extent, not at its offset plus extent.
        Animation frameData = player.getSprite();
        if (frameData == null) {
            return;
        }
        int[][] shapes = frameData.getFrame(player.getFrameIndex()).getCommands();
        int length = shapes.length;
        for (int i = 0; i < length; ++i) {
            int type = shapes[i][0];
            int offsetX = shapes[i][2] * scale >> 8;
            int offsetY = shapes[i][3] * scale >> 8;
            int extentX = shapes[i][4] * scale >> 8;
            int extentY = shapes[i][5] * scale >> 8;
            if (type == 4) {
                graphics.drawLine(x + offsetX, y + offsetY, x + extentX, y + extentY);
            } else if (type == 3) {
                graphics.drawRect(x + offsetX, y + offsetY, extentX, extentY);
            } else if (type == 2) {
                graphics.fillRect(x + offsetX, y + offsetY, extentX, extentY);
            }
        }
    }

    /**
     * Draws ground items in the 3D pass: spinning gems at active markers, a pulsing strip under an
     * active hit zone, a frame at a stage-1 target zone, and the moving platform with a ten-link
     * chain back to the first paddle. It then calls drawPickups.
     */
    public static void drawItems() {
        // Gems show while target 11 is both unlocked and selected, or whenever moveState is not 0.
        if (GameLogic.unlockedFlags[11] && GameLogic.pickTarget(GameLogic.menuSelection) == 11 || GameLogic.moveState != 0) {
            for (int i = 0; i < 3; ++i) {
                if (GameLogic.layoutB[i][1] != 0 && GameLogic.markerActive[i]) {
                    gemNode.setIdentity();
                    float x = SceneRenderer.toWorldZ(GameLogic.markerX(i));
                    float z = SceneRenderer.toWorldScale(GameLogic.markerY(i));
                    gemNode.postTranslate(x, 0.0f, z);
                    float turn = GameLogic.elapsedMillis % 1000;
                    gemNode.postRotate(turn / 1000.0f, -1.0f, 0.0f, 0.0f);
                    gemNode.render2();
                }
            }
        }
        if (GameLogic.hitZones[0][0] == 1) {
            int x = (int)SceneRenderer.tileCenterX(0);
            int z = (int)SceneRenderer.toWorldScale(GameLogic.hitZones[0][2]);
            int endZ = (int)SceneRenderer.toWorldScale(GameLogic.hitZones[0][3]);
            float widthScale = 1.0f + (float)(GameLogic.sine(animTime >> 2) * 100 >> 12) / 300.0f;
            fadeAmount = widthScale * GameLogic.tilePixelWidth;
            shadowNode.setIdentity();
            shadowNode.billboard = false;
            shadowNode.postTranslate(x, 0.0f, z);
            // The strip is flattened in y and stretched in z from z to endZ, measured in rows, so
            // a zone three rows long scales by 3.
            shadowNode.postScale(widthScale, 0.0f, (float)(z - endZ) / SceneRenderer.toWorldY(1));
            shadowNode.setColor(0xFFFFFF);
            shadowNode.render2();
        }
        for (int i = 0; i < 1; ++i) {
            int active = GameLogic.targetZones[0][0] == 1 ? 1 : 0;
            int stage = GameLogic.targetZones[0][6];
            if (active != 0 && stage == 1) {
                int x = (int)SceneRenderer.toWorldZ(GameLogic.targetZones[0][1]);
                int y = 0;
                int z = (int)SceneRenderer.toWorldScale(GameLogic.targetZones[0][2]);
                float widthScale = 0.3f + (float)(GameLogic.sine(animTime) * 100 >> 12) / 900.0f;
                frameNode.setIdentity();
                frameNode.postTranslate(x, y, z);
                frameNode.postScale(widthScale, 0.0f, 15.0f);
                frameNode.render2();
            }
        }
        for (int i = 0; i < 1; ++i) {
            if (GameLogic.movingPlatforms[i][0] == 1) {
                float x = SceneRenderer.toWorldZ(GameLogic.movingPlatforms[i][1]);
                float z = SceneRenderer.toWorldScale(GameLogic.movingPlatforms[i][3]);
                float anchorX = SceneRenderer.tileCenterX(0);
                float anchorZ = SceneRenderer.toWorldScale(GameLogic.layoutA[0][5]);
                int wobble = GameLogic.sine(animTime * 512 / 2000) * 30 >> 12;
                dotNode.setIdentity();
                dotNode.postTranslate(x, 0.0f, z);
                dotNode.postRotate((float)wobble / 4000.0f, 0.2f, 1.0f, 0.2f);
                dotNode.render2();
                for (int j = 0; j < 10; ++j) {
                    // Link j sits j tenths of the way from the paddle anchor to the platform, so
                    // link 0 is at the paddle and link 9 is nine tenths along.
                    float pointX = x * (float)j / 10.0f + anchorX * (float)(10 - j) / 10.0f;
                    float pointZ = z * (float)j / 10.0f + anchorZ * (float)(10 - j) / 10.0f;
                    lineNode.setIdentity();
                    lineNode.postTranslate(pointX, 0.0f, pointZ);
                    lineNode.render2();
                }
            }
        }
        SceneRenderer.drawPickups();
    }

    /**
     * Two smoke puffs appear at the ends of the first paddle once rotationTimer passes 200. Their
     * scale is 1.4 * sin(3π/4 * p), with p running from 0 to 1 over the next 700 ms; it peaks at
     * 1.4 when p is two thirds and ends near 0.99. Obstacles then get small shadows in alpha mode,
     * and the no-depth mode is set again afterwards.
     */
    private static void drawPickups() {
        for (int i = 0; i < 2; ++i) {
            if (GameLogic.rotationTimer > 200) {
                int pixelX = GameLogic.layoutA[0][4] + (i == 1 ? GameLogic.layoutA[0][14] : 0);
                int pixelY = GameLogic.layoutA[0][5];
                float angle = 1.0f * (float)(GameLogic.computeSwing(i) - 128) / 512.0f;
                float scale = 1.4f * (float)Math.sin(2.356194490192345 * (double)Math.min(1000, 1000 * (GameLogic.rotationTimer - 200) / 700) / 1000.0);
                smokeNode.setIdentity();
                smokeNode.postTranslate(SceneRenderer.toWorldZ(pixelX), 100.0f, SceneRenderer.toWorldScale(pixelY) + 20.0f);
                smokeNode.postRotate(angle, 0.0f, 1.0f, 0.0f);
                smokeNode.postScale(scale, scale, scale);
                smokeNode.render2();
            }
        }
        shadowNode.applyAlphaMode();
        for (int i = 0; i < GameLogic.rotatingObstacles.length; ++i) {
            if (GameLogic.rotatingObstacles[i][3] == 1) {
                float x = SceneRenderer.toWorldZ(GameLogic.rotatingObstacles[i][0]);
                float z = SceneRenderer.toWorldScale(GameLogic.rotatingObstacles[i][1]);
                shadowNode.setIdentity();
                shadowNode.postTranslate(x, 0.0f, z);
                shadowNode.postScale(0.2f, 0.2f, 0.2f);
                shadowNode.render2();
            }
        }
        shadowNode.applyNoDepthMode();
    }

    /**
     * Claims slot effectSlot, overwriting whatever was there. Its fields are: 0 active, 1 to 3
     * position, 4 age after the delay, 5 delay, 6 delay elapsed, 7 n7, 8 kind and mode, 9 owner
     * tile.
     */
    private static final void spawnBurst(int x, int y, int z, int kind, int mode, int delay, int n7, int ownerTile) {
        int base = effectSlot * 10;
        effectTable[base + 0] = 1;
        effectTable[base + 1] = x;
        effectTable[base + 2] = y;
        effectTable[base + 3] = z;
        // The low 16 bits hold the model kind read by drawBursts, and the high 16 bits hold the
        // flag updateBursts tests for 1. kind must be non-negative and fit in 16 bits, or the two
        // halves mix.
        effectTable[base + 8] = kind + (mode << 16);
        effectTable[base + 4] = 0;
        effectTable[base + 5] = delay;
        effectTable[base + 6] = 0;
        effectTable[base + 7] = n7;
        effectTable[base + 9] = ownerTile;
        ++effectSlot;
        effectSlot %= 30;
    }

    public static final void clearBursts() {
        for (int i = 0; i < 30; ++i) {
            SceneRenderer.effectTable[i * 10 + 0] = 0;
        }
    }

    /**
     * A burst first waits out its delay, and on the tick it reaches it a mode-1 burst spawns two
     * white square rings. After that it ages and is freed once its age passes 600. A burst with
     * delay 0 starts ageing at once.
     */
    public static final void updateBursts(int elapsed) {
        for (int i = 0; i < 30; ++i) {
            int base = i * 10;
            if (effectTable[base + 0] == 1) {
                if (effectTable[base + 6] < effectTable[base + 5]) {
                    effectTable[base + 6] += elapsed;
                    if (effectTable[base + 6] >= effectTable[base + 5] && (effectTable[base + 8] >> 16 & 0xFFFF) == 1) {
                        SceneRenderer.spawnRing(effectTable[base + 1], effectTable[base + 2], 10, 200, 300 + Math.abs(GameLogic.nextRandomSeed() % 200), 10, 0, 1);
                        SceneRenderer.spawnRing(effectTable[base + 1], effectTable[base + 2], 10, 200, 300 + Math.abs(GameLogic.nextRandomSeed() % 200), 15, 150 + Math.abs(GameLogic.nextRandomSeed() % 100), 1);
                    }
                } else {
                    effectTable[base + 4] += elapsed;
                    if (effectTable[base + 4] > 600) {
                        effectTable[base + 0] = 0;
                    }
                }
            }
        }
    }

    /**
     * Fills the next of 15 ring slots, overwriting the oldest. The fields are x, z, start size,
     * end size, age, duration, style, thickness, delay and delay elapsed.
     */
    private static final void spawnRing(int x, int z, int startSize, int endSize, int duration, int thickness, int delay, int style) {
        int base = burstIndex * 10;
        burstTable[base + 0] = x;
        burstTable[base + 1] = z;
        burstTable[base + 2] = startSize;
        burstTable[base + 3] = endSize;
        burstTable[base + 4] = 0;
        burstTable[base + 5] = duration;
        // The argument order differs from the slot order: style comes last but goes to slot 6.
        burstTable[base + 7] = thickness;
        burstTable[base + 6] = style;
        burstTable[base + 8] = delay;
        burstTable[base + 9] = 0;
        ++burstIndex;
        burstIndex %= 15;
    }

    /**
     * Waits out a ring's delay, then ages it; drawRings shows the ring while its age is below its
     * duration.
     */
    private static final void tickRings(int elapsed) {
        for (int i = 0; i < 15; ++i) {
            int base = i * 10;
            if (burstTable[base + 9] < burstTable[base + 8]) {
                burstTable[base + 9] += elapsed;
            } else {
                burstTable[base + 4] += elapsed;
                if (burstTable[base + 4] < burstTable[base + 5]) {
                }
            }
        }
    }

    /**
     * Projects the centre of each showing ring at height 0 and draws the ring as four white
     * rectangles. The size moves linearly from start to end over the duration.
     */
    private static final void drawRings(Graphics graphics) {
        for (int i = 0; i < 15; ++i) {
            int base = i * 10;
            if (burstTable[base + 4] < burstTable[base + 5] && burstTable[base + 9] >= burstTable[base + 8]) {
                int age = burstTable[base + 4];
                int duration = burstTable[base + 5];
                int startSize = burstTable[base + 2];
                int endSize = burstTable[base + 3];
                int worldX = burstTable[base + 0];
                int worldZ = burstTable[base + 1];
                SceneRenderer.pointBuffer[0] = worldX;
                SceneRenderer.pointBuffer[1] = 0.0f;
                SceneRenderer.pointBuffer[2] = worldZ;
                SceneRenderer.pointBuffer[3] = 1.0f;
                RenderState.projectPoint(SceneRenderer.pointBuffer);
                int screenX = (int)SceneRenderer.pointBuffer[0];
                int screenY = (int)SceneRenderer.pointBuffer[1];
                int thickness = burstTable[base + 7];
                int style = burstTable[base + 6];
                graphics.setColor(0xFFFFFF);
                // Style 2 uses 8192 / size as half-widths, so the square widens as size shrinks.
                // From 512 down to 50 with thickness 24, the inner half-width goes from 16 to 163
                // and the outer from 16 to 315. size must stay non-zero and different from
                // thickness.
                if (style == 2) {
                    int size = startSize + (endSize - startSize) * age / duration;
                    int innerHalfWidth = 8192 / size;
                    int innerHalfHeight = 8192 / size;
                    int outerHalfWidth = 8192 / (size - thickness);
                    int outerHalfHeight = 8192 / (size - thickness);
                    graphics.fillRect(screenX - outerHalfWidth, screenY - outerHalfHeight, 2 * Math.abs(outerHalfWidth), Math.abs(outerHalfHeight - innerHalfHeight));
                    graphics.fillRect(screenX - outerHalfWidth, screenY + innerHalfHeight, 2 * Math.abs(outerHalfWidth), Math.abs(outerHalfHeight - innerHalfHeight));
                    graphics.fillRect(screenX - outerHalfWidth, screenY - innerHalfHeight, outerHalfWidth - innerHalfWidth, 2 * innerHalfHeight);
                    graphics.fillRect(screenX + innerHalfWidth, screenY - innerHalfHeight, outerHalfWidth - innerHalfWidth, 2 * innerHalfHeight);
                } else if (style == 1) {
                    // Style 1 is a square outline whose half-width is size, with the thickness added
                    // outside it. updateBursts uses sizes from 10 to 200.
                    int size = startSize + (endSize - startSize) * age / duration;
                    graphics.fillRect(screenX - size - thickness, screenY - size - thickness, size + thickness << 1, thickness);
                    graphics.fillRect(screenX - size - thickness, screenY + size, size + thickness << 1, thickness);
                    graphics.fillRect(screenX - size - thickness, screenY - size, thickness, size << 1);
                    graphics.fillRect(screenX + size, screenY - size, thickness, size << 1);
                }
            }
        }
        graphics.setColor(0xFFFFFF);
    }

    /**
     * Switching to phase 2 also clears tutorialShown, which tickPhase sets again after 500. Every
     * switch restarts phaseCounter.
     */
    public static final void setPhase(int newPhase) {
        switch (newPhase) {
            case 2: {
                tutorialShown = false;
                break;
            }
            default: {
                break;
            }
        }
        phase = newPhase;
        phaseCounter = 0;
    }

    /**
     * Runs the phase clock. Phase 2 ends after 1300 with GameLogic.endTransition, phase 3 after
     * 1000 and phase 4 after 500, and each returns to phase 1.
     */
    private static final void tickPhase(int elapsed) {
        phaseCounter += elapsed;
        switch (phase) {
            case 2: {
                if (phaseCounter > 500 && !tutorialShown) {
                    tutorialShown = true;
                }
                if (phaseCounter > 1300) {
                    GameLogic.endTransition();
                    SceneRenderer.setPhase(1);
                }
                break;
            }
            case 3: {
                if (phaseCounter > 1000) {
                    SceneRenderer.setPhase(1);
                }
                break;
            }
            case 4: {
                if (phaseCounter > 500) {
                    SceneRenderer.setPhase(1);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Moves the sway point one pixel per call on each axis, bouncing between its bounds, and every
     * 200 ms steps the background frame back and forth. With four frames the sequence is 0, 1, 2,
     * 3, 3, 2, 1, 0, 1 and so on, so the last frame shows twice.
     */
    public static void updateBackgroundAnimation(int elapsed, boolean useDefaultScene) {
        bobTimer -= elapsed;
        if (swayX <= swayMinX) {
            dirX = 1;
        }
        if (swayX >= swayMaxX) {
            dirX = -1;
        }
        if (swayY <= swayMinY) {
            dirY = 1;
        }
        if (swayY >= swayMaxY) {
            dirY = -1;
        }
        swayX += dirX * 1;
        swayY += dirY * 1;
        AnimationPlayer sprite;
        if (useDefaultScene) {
            sprite = sceneF;
        } else {
            sprite = SceneRenderer.currentSceneSprite();
        }
        if (bobTimer <= 0) {
            if (bobUp) {
                ++bobIndex;
                if (bobIndex >= sprite.getFrameCount()) {
                    bobUp = false;
                    bobIndex = sprite.getFrameCount() - 1;
                }
            } else {
                --bobIndex;
                if (bobIndex <= 0) {
                    bobUp = true;
                    bobIndex = 0;
                }
            }
            bobTimer = 200;
        }
        sprite.setFrame(bobIndex);
    }

    /**
     * Advances everything once per frame. The phase clock runs before the camera, followed by
     * countdowns, periodic sparks and trail particles, the quake, the icon animations and finally
     * the effect tables.
     */
    public static void update(int elapsed) {
        barSpriteC.advance(elapsed);
        barSpriteB.advance(elapsed);
        barSpriteA.advance(elapsed);
        dangerTime = Math.max(0, dangerTime - elapsed);
        scoreValue = Math.max(0, scoreValue - elapsed);
        if (dangerTime <= 0) {
            dangerCount = 0;
        }
        // More than ten danger counts reset the count and set scoreValue to 10000.
        if (dangerCount > 10) {
            dangerCount = 0;
            scoreValue = 10000;
        }
        SceneRenderer.tickPhase(elapsed);
        SceneRenderer.updateCamera(elapsed);
        flashTime = Math.max(0, flashTime - elapsed);
        for (int i = 0; i < pointsArray.length; ++i) {
            SceneRenderer.pointsArray[i] = Math.max(0, pointsArray[i] - elapsed);
        }
        if (fadeActive != 0) {
            fadeTimer += elapsed;
            if (fadeTimer >= fadeLimit) {
                fadeActive = 0;
            }
        }
        cycleTime += elapsed;
        if (GameLogic.currentState == 14) {
            if (cycleTime > 100) {
                cycleTime = 0;
                SceneRenderer.spawnParticle(3, 0, 0, 0, 1, 1);
            }
        } else if (GameLogic.currentState == 15) {
            if (cycleTime > 100) {
                cycleTime = 0;
                SceneRenderer.spawnParticle(2, 0, 0, 0, 1, 1);
            }
        } else if (comboActive && cycleTime > 100) {
            cycleTime = 0;
            SceneRenderer.spawnParticle(4, 0, 0, 0, 1, 1);
        }
        reloadTimer = Math.max(0, reloadTimer - elapsed);
        // Every 100 ms, each boosted or shielded unit leaves a particle of type 5, 6 or 7 at its
        // last drawn position.
        if (reloadTimer == 0) {
            reloadTimer = 100;
            for (int i = 0; i < 3; ++i) {
                if (GameLogic.layoutB[i][1] != 0 && (SceneRenderer.isBoostActive() || SceneRenderer.isShielded())) {
                    SceneRenderer.spawnParticle(5 + i, cellStates[i][0], cellStates[i][1], cellStates[i][2], 1, 1);
                }
            }
        }
        SceneRenderer.updateQuake(elapsed);
        for (int i = 0; i < burstColors.length; ++i) {
            if (spriteArray[i] != null) {
                spriteArray[i].advance(elapsed);
            }
        }
        animTime += elapsed;
        SceneRenderer.updateBursts(elapsed);
        SceneRenderer.tickTimers(elapsed);
        SceneRenderer.tickRings(elapsed);
        SceneRenderer.updateParticles(elapsed);
        SceneRenderer.updateMessage(elapsed);
        SceneRenderer.tickParticles(elapsed);
        SceneRenderer.fadePopups(elapsed);
        SceneRenderer.tickShake(elapsed);
        SceneRenderer.decay(elapsed);
        if (comboActive) {
            comboTimer += elapsed;
            if (comboTimer > 2000) {
                comboActive = false;
                comboTimer = 0;
            }
        }
    }

    /**
     * Picks fresh random eye offsets on each call. (randomAbs % 2000 - 1000) * level / 10000 gives
     * up to about 50 either way at level 500, the quake cap. While magnetTimer runs, a fixed level
     * of 800 replaces them, giving up to 80.
     */
    public static void updateQuake(int elapsed) {
        shakeX = 0.0f;
        shakeY = 0.0f;
        shakeLookX = 0.0f;
        shakeLookY = 0.0f;
        if (quakeLevel > 0) {
            int min = Math.min(500, quakeLevel);
            shakeX = (float)((GameLogic.randomAbs() % 2000 - 1000) * min) / 10000.0f;
            shakeY = (float)((GameLogic.randomAbs() % 2000 - 1000) * min) / 10000.0f;
        }
        if (GameLogic.magnetTimer > 0) {
            int magnetLevel = 800;
            shakeX = (float)((GameLogic.randomAbs() % 2000 - 1000) * magnetLevel) / 10000.0f;
            shakeY = (float)((GameLogic.randomAbs() % 2000 - 1000) * magnetLevel) / 10000.0f;
        }
        quakeLevel = Math.max(0, quakeLevel - elapsed);
    }

    public static final int packColor(int red, int green, int blue) {
        return red << 16 | green << 8 | blue;
    }

    /**
     * edgeIndex must be 0 to 3.
     */
    public static final void startGlow(int edgeIndex) {
        SceneRenderer.pointsArray[edgeIndex] = 300;
    }

    // mixes two RGB colors, weight 0..255 towards the second
    public static final int blendColor(int fromColor, int toColor, int weight) {
        return ((toColor >> 8 & 0xFF) * weight + (fromColor >> 8 & 0xFF) * (255 - weight) & 0xFF00) + ((toColor & 0xFF00FF) * weight + (fromColor & 0xFF00FF) * (255 - weight) >> 8 & 0xFF00FF);
    }

    /**
     * Draws value right to left from x with one-pixel gaps. Zero is drawn as frame 0, and a
     * negative value draws nothing but the prefix. withPrefix adds frame 10 to the left of the
     * last digit. Centred 305 with 8-pixel digits shifts x by 13 and draws at x + 13, x + 4 and x
     * - 5.
     */
    public static void drawAnimation(Graphics graphics, AnimationPlayer player, int x, int y, int value, int scale, boolean withPrefix, boolean centered) {
        int digitWidth = player.getWidth() * scale >> 8;
        int spacing = 1;
        int digitFrames = 10;
        // With centered the row is centred on x. x moves right by half the total width because digits
        // are drawn leftwards from there.
        if (centered) {
            int n8 = 0;
            if (value == 0) {
                n8 = 1;
            } else {
                int n9 = value;
                while (n9 != 0) {
                    n9 /= 10;
                    ++n8;
                }
            }
            x += n8 * digitWidth + (n8 - 1) * spacing >> 1;
        }
        int n8 = x;
        int n9 = y;
        if (value == 0) {
            player.setFrame(0);
            SceneRenderer.drawFrameScaled(player, graphics, n8, n9, scale);
        } else {
            while (value > 0) {
                int digit = value % 10;
                value /= 10;
                if (digit >= 0 && digit < digitFrames) {
                    player.setFrame(digit);
                    SceneRenderer.drawFrameScaled(player, graphics, n8, n9, scale);
                }
                n8 -= digitWidth + spacing;
            }
        }
        if (withPrefix) {
            player.setFrame(10);
            SceneRenderer.drawFrameScaled(player, graphics, n8, n9, scale);
        }
    }

    /**
     * Weighs how close the focus tile is to the active unit. When useCurrent is false it uses
     * where the unit was shortly before, its position less its velocity times 25/256. w is 1 at
     * distance 0 and 0 at three rows or more, and the result is (1 - (1 - w)^2) * 0.8, so at most
     * 0.8 and 0.6 for w of 0.5.
     */
    public static float getFocusWeight(boolean useCurrent) {
        float dx;
        float dy;
        float dz;
        if (useCurrent) {
            dx = SceneRenderer.toWorldX(GameLogic.focusTile.getCellX()) - SceneRenderer.getCameraX();
            dy = -SceneRenderer.getCameraY();
            dz = SceneRenderer.toWorldY(GameLogic.focusTile.getCellY()) - SceneRenderer.getCameraZ();
        } else {
            int prevX = GameLogic.layoutB[SceneRenderer.findActiveUnit()][4] - (GameLogic.layoutB[SceneRenderer.findActiveUnit()][6] * 25 >> 8);
            int prevY = GameLogic.layoutB[SceneRenderer.findActiveUnit()][5] - (GameLogic.layoutB[SceneRenderer.findActiveUnit()][7] * 25 >> 8);
            dx = SceneRenderer.toWorldX(GameLogic.focusTile.getCellX()) - SceneRenderer.toWorldZ(prevX);
            dy = -SceneRenderer.getCameraY();
            dz = SceneRenderer.toWorldY(GameLogic.focusTile.getCellY()) - SceneRenderer.toWorldScale(prevY);
        }
        float weight = 1.0f - (float)Math.sqrt(dx * dx + dy * dy + dz * dz) / SceneRenderer.toWorldY(3);
        if (weight < 0.0f) {
            weight = 0.0f;
        }
        float inverse = 1.0f - weight;
        return (1.0f - inverse * inverse) * 0.8f;
    }

    /**
     * Resting eye x is 60 percent of the way from the board middle to the first paddle's centre,
     * plus shake. With a single target it leans toward the unit by the focus weight.
     */
    private static float getTargetX() {
        float baseX = SceneRenderer.toWorldX(10) + (SceneRenderer.tileCenterX(0) - SceneRenderer.toWorldX(10)) * 0.6f + shakeX;
        if (GameLogic.hasSingleTarget()) {
            return baseX + (SceneRenderer.getCameraX() - baseX) * SceneRenderer.getFocusWeight(true);
        }
        return baseX;
    }

    /**
     * Resting eye height is 2810; with a single target it leans toward the unit's hop height.
     */
    private static float getTargetY() {
        float baseY = 2810.0f;
        if (GameLogic.hasSingleTarget()) {
            return baseY + (SceneRenderer.getCameraY() - baseY) * SceneRenderer.getFocusWeight(true);
        }
        return baseY;
    }

    /**
     * Resting eye depth is 1551 past row 10, plus a tenth of the first unit's depth and the shake.
     */
    private static float getTargetZ() {
        float baseZ = 1551.0f + SceneRenderer.toWorldY(10) + SceneRenderer.toWorldScale(GameLogic.layoutB[0][5]) * 0.1f + shakeY;
        if (GameLogic.hasSingleTarget()) {
            return baseZ + (SceneRenderer.getCameraZ() - baseZ) * SceneRenderer.getFocusWeight(true);
        }
        return baseZ;
    }

    /**
     * Target depth for state 15 is row 10 less phaseTimer; the * 1000 / 1000 leaves phaseTimer
     * unchanged.
     */
    private static float getFallLookZ() {
        return SceneRenderer.toWorldY(10) - GameLogic.phaseTimer * 1000 / 1000;
    }

    private static float getIntroX() {
        return SceneRenderer.getTargetX();
    }

    /**
     * The intro eye starts 4000 below the resting height and rises with the square of the time
     * left, so it slows as it arrives.
     */
    private static float getIntroY() {
        float remainingFraction = (float)(GameLogic.phaseDuration - GameLogic.phaseElapsed) / (float)GameLogic.phaseDuration;
        return SceneRenderer.getTargetY() - remainingFraction * remainingFraction * 4000.0f;
    }

    /**
     * The intro eye starts 15 rows further out in z and closes in linearly.
     */
    private static float getIntroZ() {
        int remaining = GameLogic.phaseDuration - GameLogic.phaseElapsed;
        return SceneRenderer.getTargetZ() + SceneRenderer.toWorldY(15) * (float)remaining / (float)GameLogic.phaseDuration;
    }

    private static float getAimX() {
        return SceneRenderer.getTargetX();
    }

    /**
     * State 15 lowers the eye by 2810 and moves it 510 in z as phaseTimer reaches 1000.
     */
    private static float getAimY() {
        return SceneRenderer.getTargetY() - GameLogic.phaseTimer * 2810 / 1000;
    }

    private static float getAimZ() {
        return SceneRenderer.getTargetZ() + GameLogic.phaseTimer * 510 / 1000;
    }

    private static float getIdleX() {
        return SceneRenderer.getTargetX();
    }

    private static float getIdleY() {
        int remaining = GameLogic.phaseDuration - GameLogic.phaseElapsed;
        // The idle transition starts the eye 2510 lower and 510 less in z, closing both linearly.
        return SceneRenderer.getTargetY() - remaining * 2510 / GameLogic.phaseDuration;
    }

    private static float getIdleZ() {
        int remaining = GameLogic.phaseDuration - GameLogic.phaseElapsed;
        return SceneRenderer.getTargetZ() - remaining * 510 / GameLogic.phaseDuration;
    }

    /**
     * Applies the smoothed camera with the current shake. paint calls it after RenderState.bind
     * and before any 3D drawing.
     */
    public static void applyCamera() {
        RenderState.lookAt(camX + shakeX, camY, camZ + shakeY, lookX + shakeLookX, lookY, lookZ + shakeLookY, 0.0f, 1.0f, 0.0f);
    }

    /**
     * Returns the first unit whose entry 1 is non-zero, or 0 when there is none.
     */
    public static final int findActiveUnit() {
        for (int i = 0; i < 3; ++i) {
            if (GameLogic.layoutB[i][1] != 0) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Works out this frame's desired eye and target from the game state, then either snaps the
     * camera to them or eases it toward them.
     */
    public static void updateCamera(int elapsed) {
        float rate = 4.0f;
        int snap = 0;
        float eyeX = SceneRenderer.getTargetX();
        float eyeY = SceneRenderer.getTargetY();
        float eyeZ = SceneRenderer.getTargetZ();
        float centerX = SceneRenderer.toWorldX(10) + (SceneRenderer.tileCenterX(0) - SceneRenderer.toWorldX(10)) * 0.4f + shakeLookX;
        float centerY = 0.0f;
        float centerZ = SceneRenderer.toWorldY(10) + shakeLookY;
        // With a single target and exactly one active unit, the look point leans toward the unit
        // and the easing slows to rate 3.
        if (GameLogic.hasSingleTarget()) {
            int n3 = 0;
            for (int i = 0; i < 3; ++i) {
                if (GameLogic.layoutB[i][1] != 0) {
                    ++n3;
                }
            }
            if (n3 == 1) {
                rate = 3.0f;
                centerX += (SceneRenderer.getCameraX() - centerX) * SceneRenderer.getFocusWeight(true);
                centerY += (SceneRenderer.getCameraY() - centerY) * SceneRenderer.getFocusWeight(true);
                centerZ += (SceneRenderer.getCameraZ() - centerZ) * SceneRenderer.getFocusWeight(true);
            }
        }
        // State 14 moves both eye and target back in z, by up to 3700 as phaseTimer reaches 1000.
        if (GameLogic.currentState == 14) {
            eyeZ -= (float)(GameLogic.phaseTimer * 3700 / 1000);
            centerZ -= (float)(GameLogic.phaseTimer * 3700 / 1000);
            // In state 14, timeFraction decays by 2.5 per 1000.
            GameLogic.timeFraction = Math.max(GameLogic.timeFraction - 2.5f * (float)elapsed / 1000.0f, 0.0f);
        } else if (GameLogic.currentState == 15) {
            eyeX = SceneRenderer.getAimX();
            eyeY = SceneRenderer.getAimY();
            eyeZ = SceneRenderer.getAimZ();
            centerY -= (float)GameLogic.phaseTimer * SceneRenderer.toWorldY(10) / 1000.0f;
            centerZ = SceneRenderer.getFallLookZ();
        } else if (GameLogic.currentState != 16 && GameLogic.currentState != 17) {
            int n3 = (int)SceneRenderer.toWorldX(10);
            int pivotZ = (int)SceneRenderer.toWorldY(8);
            // A timeFraction above 0.01 blends toward a close-up: the eye goes 30 percent of the
            // way from the unit toward the paddle centre, at 40 percent of the resting height and
            // 7 rows past the unit, and looks at the unit.
            if (GameLogic.timeFraction > 0.01f) {
                int n5;
                for (n5 = 0; n5 < 3 && GameLogic.layoutB[n5][1] == 0; ++n5) {
                }
                if (n5 == 3) {
                    n5 = 0;
                }
                float f8 = SceneRenderer.toWorldZ(GameLogic.layoutB[n5][4]);
                float f9 = SceneRenderer.toWorldScale(GameLogic.layoutB[n5][5]);
                float closeEyeX = f8 + (SceneRenderer.tileCenterX(0) - f8) * 0.3f;
                float closeEyeY = 0.4f * SceneRenderer.getTargetY();
                float closeEyeZ = f9 + 7 * GameLogic.tilePixelHeight * 0.277f;
                eyeX += (closeEyeX - eyeX) * GameLogic.timeFraction;
                eyeY += (closeEyeY - eyeY) * GameLogic.timeFraction;
                eyeZ += (closeEyeZ - eyeZ) * GameLogic.timeFraction;
                centerX += (f8 - centerX) * GameLogic.timeFraction;
                centerZ += (f9 - centerZ) * GameLogic.timeFraction;
            }
            if (GameLogic.wobbleTimer > 0) {
                // The angle is wobbleTimer * 1024 / 8000, so 8000 left gives 1024. wobbleLevel 1 eases
                // the angle with a square and pulses the radius factor radiusScale between 192 and 320.
                int n5 = GameLogic.wobbleTimer * 512 * 2 / 8000;
                int radiusScale = 256;
                if (GameLogic.wobbleLevel == 1) {
                    float f8 = (float)n5 / 1024.0f;
                    float f9 = f8 * f8 * 2048.0f;
                    n5 = GameLogic.sine((int)f9) * 48 >> 12;
                    radiusScale = (GameLogic.sine((int)f9 * 2) * 64 >> 12) + 256;
                }
                // rotate the camera position around the board center
                int offsetX = (int)(eyeX - (float)n3) * radiusScale >> 8;
                int offsetZ = (int)(eyeZ - (float)pivotZ) * radiusScale >> 8;
                float f8 = (GameLogic.cosine(n5) * offsetX >> 12) - (GameLogic.sine(n5) * offsetZ >> 12);
                float f9 = (GameLogic.sine(n5) * offsetX >> 12) + (GameLogic.cosine(n5) * offsetZ >> 12);
                eyeX = f8 + (float)n3;
                eyeZ = f9 + (float)pivotZ;
            }
            // Phase 2 puts the eye at height 500, and it rises to its resting height over 1300.
            if (phase == 2) {
                snap = 1;
                eyeY = 500.0f + (eyeY - 500.0f) * (float)phaseCounter / 1300.0f;
            }
            // The intro and idle transitions take their eye from the matching getters and shift
            // the look height by up to 2000, down for the intro and up for idle.
            if (GameLogic.phaseDuration != 0) {
                switch (GameLogic.stateSwitchFlag) {
                    case 1: {
                        snap = 1;
                        float f8 = centerY - (float)(GameLogic.phaseDuration - GameLogic.phaseElapsed) / (float)GameLogic.phaseDuration * 2000.0f;
                        eyeX = SceneRenderer.getIntroX();
                        eyeY = SceneRenderer.getIntroY();
                        eyeZ = SceneRenderer.getIntroZ();
                        centerY = f8;
                        break;
                    }
                    case 2: {
                        snap = 1;
                        float f8 = centerY + (float)(GameLogic.phaseDuration - GameLogic.phaseElapsed) / (float)GameLogic.phaseDuration * 2000.0f;
                        eyeX = SceneRenderer.getIdleX();
                        eyeY = SceneRenderer.getIdleY();
                        eyeZ = SceneRenderer.getIdleZ();
                        centerY = f8;
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        } else {
            // States 16 and 17 lift the eye and target by 20 rows as phaseTimer reaches 1000.
            eyeY += (float)GameLogic.phaseTimer * SceneRenderer.toWorldY(20) / 1000.0f;
            centerY += (float)GameLogic.phaseTimer * SceneRenderer.toWorldY(20) / 1000.0f;
        }
        // The smoothing factor is min(0.5, rate * elapsed / 1000): rate of 4 with elapsed of 50 gives 0.2. Long
        // frames are capped at moving halfway.
        float min = Math.min(0.5f, rate * (float)elapsed / 1000.0f);
        // Transitions snap the camera instead of smoothing it, and clear timeFraction.
        if (snap != 0) {
            GameLogic.timeFraction = 0.0f;
            camX = eyeX;
            camY = eyeY;
            camZ = eyeZ;
            lookX = centerX;
            lookY = centerY;
            lookZ = centerZ;
        } else {
            camX = camX * (1.0f - min) + eyeX * min;
            camY = camY * (1.0f - min) + eyeY * min;
            camZ = camZ * (1.0f - min) + eyeZ * min;
            lookX = lookX * (1.0f - min) + centerX * min;
            lookY = lookY * (1.0f - min) + centerY * min;
            lookZ = lookZ * (1.0f - min) + centerZ * min;
        }
    }

    /**
     * Draws each burst that has finished its delay for the first 150 ms of its 600 ms life. Kinds
     * 2 and 3 have their own models and all others use row 2. The colour dims from 255 to about
     * 192, and white is set back on the shared model afterwards.
     */
    public static final void drawBursts() {
        for (int i = 0; i < 30; ++i) {
            int base = i * 10;
            if (effectTable[base + 0] == 1) {
                int kind = effectTable[base + 8] & 0xFFFF;
                MeshSprite node = turretModels[2][7];
                switch (kind) {
                    case 2: {
                        node = turretModels[1][7];
                        break;
                    }
                    case 3: {
                        node = turretModels[0][7];
                        break;
                    }
                    default: {
                        break;
                    }
                }
                if (effectTable[base + 6] >= effectTable[base + 5] && effectTable[base + 4] < 150) {
                    transform.setIdentity();
                    transform.postTranslate(effectTable[base + 1], effectTable[base + 2], effectTable[base + 3]);
                    int brightness = 255 - effectTable[base + 4] * 255 / 600;
                    node.setColor(brightness << 16 | brightness << 8 | brightness);
                    node.setIdentity();
                    node.postTranslate(effectTable[base + 1], effectTable[base + 2], effectTable[base + 3]);
                    node.setAppearance(defaultAppearance);
                    node.render2();
                    node.setColor(0xFFFFFF);
                }
            }
        }
    }

    private static final void setColors(int color, MeshSprite[] nodes) {
        for (int i = 0; i < nodes.length; ++i) {
            nodes[i].setColor(color);
        }
    }

    /**
     * Paints one frame in layers. First come black, the background gradient, rings, sparks and the
     * status line in 2D. Then the 3D pass draws the board unless in phase 3, followed by bursts,
     * items, particles, units and the bonus ring. Last come the 2D overlays: power-up slots,
     * popups, HUD, the shown number, fades, the countdown and the pause panel.
     */
    public static void paint(Graphics graphics) {
        Config.setMode(2);
        graphics.setColor(0);
        graphics.fillRect(0, 0, Display2.getWidth(), Display2.getHeight());
        // No loading or suspended state reaches this screen (it is painted only in play), so the
        // frame is always drawn.
        {
            FrameStats.drawStart = (int)System.currentTimeMillis();
            screenWidth = Display2.getWidth();
            screenHeight = Display2.getHeight();
            SceneRenderer.drawGradient(graphics, SceneRenderer.currentPaletteIndex(), false, 0, 0, screenWidth, screenHeight);
            SceneRenderer.drawRings(graphics);
            SceneRenderer.drawSparks(graphics);
            if (phase != 3) {
                SceneRenderer.drawStatusText(graphics);
            }
            RenderState.bind(graphics);
            SceneRenderer.applyCamera();
            if (phase != 3) {
                Config.setMode(4);
                SceneRenderer.render(GameLogic.currentLevel, graphics);
                Config.resetMode(4);
            }
            Config.setMode(3);
            SceneRenderer.drawBursts();
            SceneRenderer.drawItems();
            Config.resetMode(3);
            Config.setMode(7);
            SceneRenderer.drawParticles();
            Config.resetMode(7);
            Config.setMode(8);
            SceneRenderer.updateUnits();
            SceneRenderer.drawBonusRing();
            Config.resetMode(8);
            RenderState.release(graphics);
            Config.setMode(6);
            for (int i = 0; i < GameLogic.slotCount; ++i) {
                // Power-up overlays draw only while running is set; pauseGame sets it, and
                // resetGame and states 7 and 9 clear it.
                if (running) {
                    SceneRenderer.drawUnit(graphics, GameLogic.layoutC[i]);
                }
            }
            SceneRenderer.drawPopups(graphics);
            if (!GameLogic.paused) {
                SceneRenderer.drawHud(graphics);
            }
            SceneRenderer.drawShakeNumber(graphics);
            // In phase 3 the white strips start at their most opaque and thin out until
            // phaseCounter reaches 900. When bonusRemaining is below 800, the strips get more
            // opaque the smaller it is.
            if (phase == 3) {
                SceneRenderer.drawFade(graphics, phaseCounter, 900);
            } else if (GameLogic.bonusRemaining > 0) {
                SceneRenderer.drawFade(graphics, GameLogic.bonusRemaining, 800);
            }
            graphics.setColor(0);
            FrameStats.drawEnd = (int)System.currentTimeMillis();
            // A reserve countdown shows the whole seconds left plus one, at a scale that shrinks
            // from about 1255/256 to 256/256 through each second. With 2500 ms left it shows 3 at
            // 756/256.
            if (GameLogic.reserveTimer > 0) {
                int countdown = 1 + GameLogic.reserveTimer / 1000;
                int millis = GameLogic.reserveTimer % 1000;
                hudSprite.setFrame(countdown);
                int centerX = screenWidth >> 1;
                int textY = screenHeight / 3;
                graphics.setColor(0xFFFFFF);
                SceneRenderer.drawAnimation(graphics, hudSprite, centerX, textY, countdown, 256 + millis, false, true);
            }
            if (GameLogic.paused) {
                SceneRenderer.drawMenu(graphics);
            }
            Config.resetMode(6);
            Config.resetMode(2);
            return;
        }
    }

    /**
     * When usingMainScreen is set, the panel is sized for and draws messageScreen; otherwise it
     * uses mainScreen. Both are drawn at dialogX, dialogY.
     */
    private static final void drawMenu(Graphics graphics) {
        int panelWidth = GameLogic.mainScreen.getWidth() + 0;
        int panelHeight = GameLogic.mainScreen.getHeight() + 0;
        if (GameLogic.usingMainScreen) {
            panelWidth = GameLogic.messageScreen.getWidth() + 0;
            panelHeight = GameLogic.messageScreen.getHeight() + 0;
        }
        SceneRenderer.drawFramedPanel(graphics, GameLogic.dialogX - 0, GameLogic.dialogY - 0, panelWidth, panelHeight);
        if (GameLogic.usingMainScreen) {
            GameLogic.messageScreen.renderAt(graphics, GameLogic.dialogX, GameLogic.dialogY);
        } else {
            GameLogic.mainScreen.renderAt(graphics, GameLogic.dialogX, GameLogic.dialogY);
        }
    }

    /**
     * Dims the panel, then tiles the border. Top and bottom edges use frames 1 and 7, clipped to
     * the panel's columns, and the sides use frames 3 and 5, clipped to its rows. The four
     * corners, frames 0, 2, 6 and 8, are drawn last with the full-screen clip restored, so they
     * lie over the ends of the edges.
     */
    protected static void drawFramedPanel(Graphics graphics, int x, int y, int panelWidth, int panelHeight) {
        SceneRenderer.drawDimmer(graphics, x, y, panelWidth, panelHeight);
        if (tileSprite != null) {
            graphics.setClip(x, 0, panelWidth, Display2.getHeight());
            for (int i = x; i <= x + panelWidth; i += tileWidth) {
                tileSprite.setFrame(1);
                tileSprite.paint(graphics, i, y);
                tileSprite.setFrame(7);
                tileSprite.paint(graphics, i, y + panelHeight);
            }
            graphics.setClip(0, y, Display2.getWidth(), panelHeight);
            for (int i = y; i <= y + panelHeight; i += tileHeight) {
                tileSprite.setFrame(3);
                tileSprite.paint(graphics, x, i);
                tileSprite.setFrame(5);
                tileSprite.paint(graphics, x + panelWidth, i);
            }
            graphics.setClip(0, 0, Display2.getWidth(), Display2.getHeight());
            tileSprite.setFrame(0);
            tileSprite.paint(graphics, x, y);
            tileSprite.setFrame(2);
            tileSprite.paint(graphics, x + panelWidth, y);
            tileSprite.setFrame(6);
            tileSprite.paint(graphics, x, y + panelHeight);
            tileSprite.setFrame(8);
            tileSprite.paint(graphics, x + panelWidth, y + panelHeight);
        }
    }

    /**
     * Tiles a small translucent ARGB block over the panel. The block is an eighth of the screen
     * plus the remainder on each axis: a width of 250 gives 31 + 250 % 31 = 33. It leaves the clip
     * set to the panel rectangle.
     */
    public static final void drawDimmer(Graphics graphics, int x, int y, int panelWidth, int panelHeight) {
        int width = Display2.getWidth();
        int height = Display2.getHeight();
        if (blurBuffer == null) {
            blurWidth = width >> 3;
            blurWidth += width % blurWidth;
            blurHeight = height >> 3;
            blurHeight += height % blurHeight;
            blurBuffer = new int[blurWidth * blurHeight];
            int length = blurBuffer.length;
            while (--length >= 0) {
                SceneRenderer.blurBuffer[length] = -1509947318;
            }
        }
        // Only tiles that start inside the panel: the emulator's drawRGB ignores the clip.
        graphics.setClip(x, y, panelWidth, panelHeight);
        for (int i = y; i < y + panelHeight; i += blurHeight) {
            for (int j = x; j < x + panelWidth; j += blurWidth) {
                graphics.drawRGB(blurBuffer, 0, blurWidth, j, i, blurWidth, blurHeight, true);
            }
        }
    }

    /**
     * While bonusRemaining is positive, shows a flat ring around the first active unit that
     * shrinks as bonusRemaining falls.
     */
    private static void drawBonusRing() {
        if (GameLogic.bonusRemaining > 0) {
            // ringSize is remaining * 1200 / 1600, so 1600 left gives 1200 and a scale of 9.475.
            int ringSize = GameLogic.bonusRemaining * 4 * 300 / 1600;
            int unitIndex = GameLogic.firstActiveIndex();
            float worldX = SceneRenderer.toWorldZ(GameLogic.layoutB[unitIndex][4]);
            float worldZ = SceneRenderer.toWorldScale(GameLogic.layoutB[unitIndex][5]);
            flagNode.billboard = false;
            flagNode.setIdentity();
            flagNode.postTranslate(worldX, 0.0f, worldZ);
            flagNode.postScale(0.1f + (float)ringSize * 0.0078125f, 1.0f, 0.1f + (float)ringSize * 0.0078125f);
            flagNode.render2();
        }
    }

    /**
     * Allocates fifteen slots of fifteen ints and clears them.
     */
    private static final void initParticleBuffer() {
        zoneCells = new int[225];
        SceneRenderer.clearParticleBuffer();
    }

    private static final void clearParticleBuffer() {
        for (int i = 0; i < 225; ++i) {
            SceneRenderer.zoneCells[i] = 0;
        }
    }

    public static final void spawnParticle(int type, int originX, int originY, int originZ, int count, int repeats) {
        int firstSlot = -1;
        int remaining = count;
        // A slot is free when its repeat count (index 10) is zero or less. Each free slot found
        // takes the origin, the repeat count and the type, until count slots are filled or all 15
        // have been scanned.
        for (int i = 0; i < 15; ++i) {
            int base = i * 15;
            if (zoneCells[base + 10] <= 0) {
                --remaining;
                if (firstSlot == -1) {
                    firstSlot = i;
                }
                SceneRenderer.zoneCells[base + 12] = originX;
                SceneRenderer.zoneCells[base + 13] = originY;
                SceneRenderer.zoneCells[base + 14] = originZ;
                SceneRenderer.zoneCells[base + 10] = repeats;
                SceneRenderer.resetParticle(i, type);
            }
            // This check sits after the slot test. With count of 0 or less, only slot 0 can be taken,
            // and scanning stops after it.
            if (remaining <= 0) break;
        }
    }

    /**
     * Integrates each live particle: velocity gains acceleration times elapsed, and position gains
     * the velocity from before that change. When life drops below 0, one repeat is spent and the
     * slot is re-seeded by its type, so a slot spawned with one repeat runs one life and then
     * frees itself.
     */
    public static final void tickParticles(int elapsed) {
        for (int i = 0; i < 15; ++i) {
            int base = i * 15;
            if (zoneCells[base + 10] > 0) {
                int velX = zoneCells[base + 3];
                int velY = zoneCells[base + 4];
                int velZ = zoneCells[base + 5];
                zoneCells[base + 3] += zoneCells[base + 6] * elapsed;
                zoneCells[base + 4] += zoneCells[base + 7] * elapsed;
                zoneCells[base + 5] += zoneCells[base + 8] * elapsed;
                zoneCells[base + 0] += velX * elapsed;
                zoneCells[base + 1] += velY * elapsed;
                zoneCells[base + 2] += velZ * elapsed;
                zoneCells[base + 9] -= elapsed;
                if (zoneCells[base + 9] < 0) {
                    zoneCells[base + 10]--;
                    SceneRenderer.resetParticle(i, zoneCells[base + 11]);
                }
            }
        }
    }

    // layout: position 0-2, velocity 3-5, acceleration 6-8, life 9, repeats 10, type 11, origin 12-14
    public static final void resetParticle(int slot, int type) {
        int base = slot * 15;
        SceneRenderer.zoneCells[base + 11] = type;
        int unitRow = 0;
        int kind = type & 0xFF;
        // Types 0, 8, 13, 14 and 15 burst outward from the origin in x and z at a random angle.
        // Positions are drawn at pos * 15 >> 16 world units, so a velocity of 2000 held for 500 ms
        // moves about 228.
        switch (kind) {
            case 0: {
                SceneRenderer.zoneCells[base + 0] = 0;
                SceneRenderer.zoneCells[base + 1] = 0;
                SceneRenderer.zoneCells[base + 2] = 0;
                int angle = GameLogic.randomAbs() % 512;
                int speed = GameLogic.randomAbs() % 3000;
                SceneRenderer.zoneCells[base + 3] = GameLogic.cosine(angle) * speed >> 12;
                // Type 0 also rises at 2000 to 5000 and slows under an acceleration of -10 per ms.
                SceneRenderer.zoneCells[base + 4] = Math.min(2000 + Math.abs(GameLogic.sine(angle) * speed * 6 >> 12), 5000);
                SceneRenderer.zoneCells[base + 5] = GameLogic.sine(angle) * speed >> 12;
                SceneRenderer.zoneCells[base + 6] = 0;
                SceneRenderer.zoneCells[base + 7] = -10;
                SceneRenderer.zoneCells[base + 8] = 0;
                SceneRenderer.zoneCells[base + 9] = 500 + GameLogic.randomAbs() % 500;
                break;
            }
            // Type 1 stays at its origin for 400 ms while placeLight grows its ring.
            case 1: {
                SceneRenderer.zoneCells[base + 0] = 0;
                SceneRenderer.zoneCells[base + 1] = 0;
                SceneRenderer.zoneCells[base + 2] = 0;
                SceneRenderer.zoneCells[base + 3] = 0;
                SceneRenderer.zoneCells[base + 4] = 0;
                SceneRenderer.zoneCells[base + 5] = 0;
                SceneRenderer.zoneCells[base + 6] = 0;
                SceneRenderer.zoneCells[base + 7] = 0;
                SceneRenderer.zoneCells[base + 8] = 0;
                SceneRenderer.zoneCells[base + 9] = 400;
                break;
            }
            // Types 2, 3 and 4 are screen sparks for drawSparks, where 65536 spans the screen.
            // Type 2 starts below the bottom edge and rises at 100 to 199 units per ms, type 3
            // starts above the top and falls as fast, and type 4 rises at half that speed.
            case 2: {
                SceneRenderer.zoneCells[base + 0] = GameLogic.randomAbs() % 65536;
                SceneRenderer.zoneCells[base + 1] = 65536 + GameLogic.randomAbs() % 65536;
                SceneRenderer.zoneCells[base + 2] = 0;
                SceneRenderer.zoneCells[base + 3] = 0;
                SceneRenderer.zoneCells[base + 4] = -100 - Math.abs(GameLogic.randomAbs() % 100);
                SceneRenderer.zoneCells[base + 5] = 0;
                SceneRenderer.zoneCells[base + 6] = 0;
                SceneRenderer.zoneCells[base + 7] = 0;
                SceneRenderer.zoneCells[base + 8] = 0;
                SceneRenderer.zoneCells[base + 9] = 1000 + GameLogic.randomAbs() % 500;
                break;
            }
            case 3: {
                SceneRenderer.zoneCells[base + 0] = GameLogic.randomAbs() % 65536;
                SceneRenderer.zoneCells[base + 1] = 0 - GameLogic.randomAbs() % 65536;
                SceneRenderer.zoneCells[base + 2] = 0;
                SceneRenderer.zoneCells[base + 3] = 0;
                SceneRenderer.zoneCells[base + 4] = 100 + Math.abs(GameLogic.randomAbs() % 100);
                SceneRenderer.zoneCells[base + 5] = 0;
                SceneRenderer.zoneCells[base + 6] = 0;
                SceneRenderer.zoneCells[base + 7] = 0;
                SceneRenderer.zoneCells[base + 8] = 0;
                SceneRenderer.zoneCells[base + 9] = 1000 + GameLogic.randomAbs() % 500;
                break;
            }
            case 4: {
                SceneRenderer.zoneCells[base + 0] = GameLogic.randomAbs() % 65536;
                SceneRenderer.zoneCells[base + 1] = 65536 + GameLogic.randomAbs() % 65536;
                SceneRenderer.zoneCells[base + 2] = 0;
                SceneRenderer.zoneCells[base + 3] = 0;
                SceneRenderer.zoneCells[base + 4] = (-100 - Math.abs(GameLogic.randomAbs() % 100)) / 2;
                SceneRenderer.zoneCells[base + 5] = 0;
                SceneRenderer.zoneCells[base + 6] = 0;
                SceneRenderer.zoneCells[base + 7] = 0;
                SceneRenderer.zoneCells[base + 8] = 0;
                SceneRenderer.zoneCells[base + 9] = 1000 + GameLogic.randomAbs() % 500;
                break;
            }
            // The fall-through is deliberate: unitRow picks which layoutB row gives the drift, 0 for
            // type 5, 1 for type 6 and 2 for type 7. This matches update, which spawns type 5 + i
            // for unit i.
            case 7: {
                unitRow = 2;
            }
            case 6: {
                if (kind != 7) {
                    unitRow = 1;
                }
            }
            case 5: {
                SceneRenderer.zoneCells[base + 0] = 0;
                SceneRenderer.zoneCells[base + 1] = 0;
                SceneRenderer.zoneCells[base + 2] = 0;
                int angle = GameLogic.randomAbs() % 512;
                int speed = GameLogic.randomAbs() % 3000;
                int driftX = -GameLogic.layoutB[unitRow][6];
                int driftZ = -GameLogic.layoutB[unitRow][7];
                SceneRenderer.zoneCells[base + 3] = driftX + (GameLogic.cosine(angle) * speed >> 12);
                SceneRenderer.zoneCells[base + 4] = 0;
                SceneRenderer.zoneCells[base + 5] = driftZ + (GameLogic.sine(angle) * speed >> 12);
                SceneRenderer.zoneCells[base + 6] = 0;
                // Types 5 to 8 drift against the chosen unit's velocity with a random spread and a
                // y acceleration of 1. They live 200 to 399 ms, or 250 to 499 for type 8.
                SceneRenderer.zoneCells[base + 7] = 1;
                SceneRenderer.zoneCells[base + 8] = 0;
                SceneRenderer.zoneCells[base + 9] = 200 + GameLogic.randomAbs() % 200;
                break;
            }
            // Type 8 leaves unitRow at 0 and so always drifts against row 0.
            case 8: {
                SceneRenderer.zoneCells[base + 0] = 0;
                SceneRenderer.zoneCells[base + 1] = 0;
                SceneRenderer.zoneCells[base + 2] = 0;
                int angle = GameLogic.randomAbs() % 512;
                int speed = GameLogic.randomAbs() % 3000;
                int driftX = -GameLogic.layoutB[unitRow][6];
                int driftZ = -GameLogic.layoutB[unitRow][7];
                SceneRenderer.zoneCells[base + 3] = driftX + (GameLogic.cosine(angle) * speed >> 12);
                SceneRenderer.zoneCells[base + 4] = 0;
                SceneRenderer.zoneCells[base + 5] = driftZ + (GameLogic.sine(angle) * speed >> 12);
                SceneRenderer.zoneCells[base + 6] = 0;
                SceneRenderer.zoneCells[base + 7] = 1;
                SceneRenderer.zoneCells[base + 8] = 0;
                SceneRenderer.zoneCells[base + 9] = 250 + GameLogic.randomAbs() % 250;
                break;
            }
            // Types 9 to 12 stay put for 400 ms, and drawParticles grows them to scales of 2, 1,
            // 0.5 and 3.
            case 9: 
            case 10: 
            case 11: 
            case 12: {
                SceneRenderer.zoneCells[base + 0] = 0;
                SceneRenderer.zoneCells[base + 1] = 0;
                SceneRenderer.zoneCells[base + 2] = 0;
                SceneRenderer.zoneCells[base + 3] = 0;
                SceneRenderer.zoneCells[base + 4] = 0;
                SceneRenderer.zoneCells[base + 5] = 0;
                SceneRenderer.zoneCells[base + 6] = 0;
                SceneRenderer.zoneCells[base + 7] = 0;
                SceneRenderer.zoneCells[base + 8] = 0;
                SceneRenderer.zoneCells[base + 9] = 400;
                break;
            }
            case 13: {
                SceneRenderer.zoneCells[base + 0] = 0;
                SceneRenderer.zoneCells[base + 1] = 0;
                SceneRenderer.zoneCells[base + 2] = 0;
                int angle = GameLogic.randomAbs() % 512;
                int speed = GameLogic.randomAbs() % 3000;
                SceneRenderer.zoneCells[base + 3] = GameLogic.cosine(angle) * speed >> 12;
                // Type 13 also rises at up to 499 and falls back under -5 per ms, for 200 ms.
                SceneRenderer.zoneCells[base + 4] = GameLogic.randomAbs() % 500;
                SceneRenderer.zoneCells[base + 5] = GameLogic.sine(angle) * speed >> 12;
                SceneRenderer.zoneCells[base + 6] = 0;
                SceneRenderer.zoneCells[base + 7] = -5;
                SceneRenderer.zoneCells[base + 8] = 0;
                SceneRenderer.zoneCells[base + 9] = 200;
                break;
            }
            case 14: 
            case 15: {
                SceneRenderer.zoneCells[base + 0] = 0;
                SceneRenderer.zoneCells[base + 1] = 0;
                SceneRenderer.zoneCells[base + 2] = 0;
                int angle = GameLogic.randomAbs() % 512;
                int speed;
                // Type 14 moves at 5000 to 7999 and type 15 at 2000 to 2999.
                if (type == 14) {
                    speed = 5000 + GameLogic.randomAbs() % 3000;
                } else {
                    speed = 2000 + GameLogic.randomAbs() % 1000;
                }
                SceneRenderer.zoneCells[base + 3] = GameLogic.cosine(angle) * speed >> 12;
                SceneRenderer.zoneCells[base + 4] = 0;
                SceneRenderer.zoneCells[base + 5] = GameLogic.sine(angle) * speed >> 12;
                SceneRenderer.zoneCells[base + 6] = 0;
                SceneRenderer.zoneCells[base + 7] = 0;
                SceneRenderer.zoneCells[base + 8] = 0;
                SceneRenderer.zoneCells[base + 9] = 500 + GameLogic.randomAbs() % 500;
                break;
            }
            // Type 16 moves in the x-y plane instead, at speed 1000, for 1400 ms.
            case 16: {
                SceneRenderer.zoneCells[base + 0] = 0;
                SceneRenderer.zoneCells[base + 1] = 0;
                SceneRenderer.zoneCells[base + 2] = 0;
                int angle = GameLogic.randomAbs() % 512;
                int speed = 1000;
                SceneRenderer.zoneCells[base + 3] = GameLogic.cosine(angle) * speed >> 12;
                SceneRenderer.zoneCells[base + 4] = GameLogic.sine(angle) * speed >> 12;
                SceneRenderer.zoneCells[base + 5] = 0;
                SceneRenderer.zoneCells[base + 6] = 0;
                SceneRenderer.zoneCells[base + 7] = 0;
                SceneRenderer.zoneCells[base + 8] = 0;
                SceneRenderer.zoneCells[base + 9] = 1400;
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Places node at a point with a uniform scale and draws it.
     */
    public static final void placeNode(float x, float y, float z, float scale, MeshSprite node) {
        node.setIdentity();
        node.postTranslate(x, y, z);
        node.postScale(scale, scale, scale);
        node.render2();
    }

    /**
     * Draws each live world particle at its origin plus pos * 15 >> 16, choosing mesh and scale by
     * type. Types 2, 3 and 4 belong to drawSparks and draw nothing here.
     */
    public static final void drawParticles() {
        for (int i = 0; i < 15; ++i) {
            int base = i * 15;
            if (zoneCells[base + 10] > 0) {
                int x = zoneCells[base + 12] + (zoneCells[base + 0] * 15 >> 16);
                int y = zoneCells[base + 13] + (zoneCells[base + 1] * 15 >> 16);
                int z = zoneCells[base + 14] + (zoneCells[base + 2] * 15 >> 16);
                int life = zoneCells[base + 9];
                int kind = zoneCells[base + 11] & 0xFF;
                switch (kind) {
                    case 0: {
                        SceneRenderer.placeNode(x, y, z, 0.75f, coinNode);
                        break;
                    }
                    case 1: {
                        SceneRenderer.placeLight(x, y, z, (400 - life) * 256 / 400);
                        break;
                    }
                    case 5: 
                    case 6: 
                    case 7: {
                        // The boosted trail shrinks from about 1.8 at life 399 to 1 at life 0, and
                        // the shielded one from about 1.55 to 0.75.
                        float scale = 1.0f + (float)life / 1000.0f * 2.0f;
                        if (SceneRenderer.isBoostActive()) {
                            SceneRenderer.placeNode(x, y, z, scale, glowNodeB);
                        }
                        if (SceneRenderer.isShielded()) {
                            SceneRenderer.placeNode(x, y, z, 0.75f + (float)life / 1000.0f * 2.0f, ringOutlineNode);
                        }
                        break;
                    }
                    case 8: {
                        SceneRenderer.placeNode(x, y, z, 0.7f, coinNode);
                        break;
                    }
                    case 9: 
                    case 10: 
                    case 11: 
                    case 12: {
                        float scale = 0.5f;
                        if (kind == 10) {
                            scale = 1.0f;
                        } else if (kind == 9) {
                            scale = 2.0f;
                        } else if (kind == 12) {
                            scale = 3.0f;
                        }
                        // The scale rises from 0 to its full value as life runs out: 2 with 100 of 400
                        // left gives 1.5.
                        SceneRenderer.placeNode(x, y, z, scale - scale * (float)life / 400.0f, coinNode);
                        break;
                    }
                    case 13: {
                        SceneRenderer.placeNode(x, y, z, 0.7f, coinNode);
                        break;
                    }
                    case 14: 
                    case 15: {
                        SceneRenderer.placeNode(x, y, z, 0.75f, coinNode);
                        break;
                    }
                    case 16: {
                        // Type 16 shrinks from 1.3 at life 1400 to 0.5.
                        SceneRenderer.placeNode(x, y, z, 0.5f + 0.8f * (float)life / 1400.0f, haloNode);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    public static final void drawOverlay(Graphics graphics) {
    }

    /**
     * Fills the screen with a fixed two-colour gradient through MenuScreen.fillGradient.
     */
    public static final void drawBackdrop(Graphics graphics, AnimationPlayer player) {
        MenuScreen.fillGradient(graphics, 0, 0, screenWidth, screenHeight, 1981423, 65873, 1);
    }

    public static final void addFlashPulse(int amount) {
        flashPulse += amount;
    }

    /**
     * Paints screen-space particles. x and y are scaled from 65536 per screen, so with origin 0 a
     * value of 32768 lands mid-screen. Only types 2, 3 and 4 are drawn.
     */
    public static final void drawSparks(Graphics graphics) {
        for (int i = 0; i < 15; ++i) {
            int base = i * 15;
            if (zoneCells[base + 10] > 0) {
                int x = zoneCells[base + 12] + (zoneCells[base + 0] * screenWidth >> 16);
                int y = zoneCells[base + 13] + (zoneCells[base + 1] * screenHeight >> 16);
                int kind = zoneCells[base + 11] & 0xFF;
                if (kind == 3 || kind == 2 || kind == 4) {
                    sparkSprite.paint(graphics, x, y);
                }
            }
        }
    }

    public static void loadFadeBackground() {
        fadeBgSprite = new AnimationPlayer(Assets.loadAnimation(131084), true);
    }

    /**
     * Stage kind 3 in game mode 1 always uses sceneD. Otherwise palettes 0 to 3 map to sceneF,
     * sceneC, sceneE and sceneB, and any other palette to sceneD.
     */
    private static AnimationPlayer currentSceneSprite() {
        int palette = SceneRenderer.currentPaletteIndex();
        if (GameLogic.gameMode == 1 && GameLogic.stageKind == 3) {
            return sceneD;
        }
        switch (palette) {
            case 0: {
                return sceneF;
            }
            case 1: {
                return sceneC;
            }
            case 2: {
                return sceneE;
            }
            case 3: {
                return sceneB;
            }
        }
        return sceneD;
    }
}
