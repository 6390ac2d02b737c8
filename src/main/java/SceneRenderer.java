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
    private static int screenWidth;
    private static int screenHeight;
    private static AnimationPlayer fontSprite;
    public static AnimationPlayer hudSprite;
    public static AnimationPlayer numberSprite;
    public static AnimationPlayer symbolSprite;
    public static AnimationPlayer iconSprite;
    public static MeshSprite[] digitNodes;
    /**
     * Shared scratch for projections; only one projection may use it at a time.
     */
    public static float[] pointBuffer = new float[4];
    public static SpriteMesh[][] turretModels;
    private static int flashTime;
    // batched sprites, five ints each: appearance index, x, y, z, row
    private static int[] particleData = new int[750];
    private static SpriteMesh particleModel;
    private static int popupCount;
    public static Appearance[] unitAppearances;
    public static Appearance defaultAppearance;
    public static int[] pointsArray = new int[4];
    public static boolean unusedFlag = false;
    public static MeshSprite starNode;
    public static MeshSprite wingNode;
    public static MeshSprite flagNode;
    public static MeshSprite trackNode;
    public static int quakeLevel;
    private static Image[] fadeImages;
    public static Transform transform = new Transform();
    private static int[][] cellStates = new int[3][3];
    private static BorderMesh backdrop;
    public static float shakeX;
    public static float shakeY;
    private static float shakeLookX;
    private static float shakeLookY;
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
    public static AnimationPlayer sceneB;
    public static AnimationPlayer sceneC;
    public static AnimationPlayer sceneD;
    public static AnimationPlayer sceneE;
    public static AnimationPlayer sceneF;
    public static MeshSprite bannerNode;
    private static Texture2D[] textureSet;
    private static Texture2D[] tileTextures;
    public static int flashPulse;
    private static int reloadTimer;
    private static MeshSprite overlayNode;
    private static MeshSprite coinNode;
    private static MeshSprite tileNode;
    private static MeshSprite frameNode;
    private static MeshSprite dotNode;
    private static MeshSprite lineNode;
    private static MeshSprite gemNode;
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
    public static int scoreValue;
    public static int dangerTime;
    public static int dangerCount;
    private static Background backgroundHolder;
    public static int phaseCounter = 0;
    public static int phase = 0;
    private static boolean tutorialShown = false;
    // fifteen particles, fifteen ints each
    private static int[] zoneCells;
    private static int fadeTimer = 0;
    private static int fadeLimit = 0;
    private static int fadeActive = 0;
    public static int pendingSide = -1;
    /**
     * The 27 entries set the number of appearances, and drawObjects uses indices up to 26.
     */
    private static final int[] particleColors = new int[]{131135, 131136, 131137, 131138, 131139, 131140, 131141, 131142, 131143, 131144, 131145, 131146, 131147, 131148, 131149, 131150, 131151, 131152, 131153, 131154, 131155, 131156, 131157, 131158, 131159, 131160, 131161};
    /**
     * The 30 entries set the length of spriteArray; entries of -1 are not loaded.
     */
    public static final int[] burstColors = new int[]{131105, 131106, 131107, 131108, 131109, 131110, 131111, 131112, 131131, 131113, 131114, 131115, 131116, 131117, 131118, 131119, 131120, 131121, 131122, 131123, 131124, 131125, 131126, 131127, 131128, 131130, 131133, 131129, 131134, 131132};
    // thirty effects, ten ints each
    private static int[] effectTable = new int[300];
    private static int effectSlot;
    private static boolean showAlert = false;
    public static boolean comboActive;
    public static int comboTimer;
    public static boolean paused = false;
    public static boolean running = false;
    private static int[] timerA = new int[2];
    private static int[] timerB = new int[2];
    private static int[] timerC = new int[2];
    private static int[] timerD = new int[2];
    /**
     * These are computed once when the class loads, so the screen size must be known by then, and
     * later size changes are not picked up.
     */
    private static final int halfWidthOffset = Display2.getWidth() - Display2.getWidth() * 3 / 4;
    private static final int swayMaxX = Display2.getWidth() * 3 / 4;
    private static final int swayMinY = Display2.getHeight() - Display2.getHeight() * 60 / 100;
    private static final int swayMaxY = Display2.getHeight() * 60 / 100;
    public static int swayX = halfWidthOffset;
    public static int swayY = swayMinY;
    private static int dirX = 1;
    private static int dirY = 1;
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
    private static int randomSeed = 0;
    private static int popupSlot = 0;
    /**
     * Five popups of four ints: x, z, life, value.
     */
    private static int[] popupTable = new int[20];
    /**
     * 39 ids, the last 8 of which are stage texts read by getStageText.
     */
    public static final int[] stringIds = new int[]{170, 189, 176, 183, 169, 171, 182, 174, 184, 177, 175, 173, 178, 193, 179, 180, 181, 196, 188, 194, 195, 185, 198, 197, 186, 190, 187, 191, 192, 172, 168, 230, 232, 233, 234, 235, 236, 237, 239};
    private static String[] strings;
    public static int animTime;
    public static int tileIndex = 0;
    public static int paletteIndex;
    private static final int[][] defaultTint = new int[][]{{2236962, 0}, {2236962, 0}, {2236962, 0}, {2236962, 0}};
    public static int shakeAmount;
    private static MeshSprite glowNodeB;
    public static MeshSprite haloNode;
    public static AnimationPlayer fadeBgSprite;
    public static AnimationPlayer mapC;
    public static AnimationPlayer mapB;
    public static AnimationPlayer mapD;
    private static Texture2D cloudTexture;
    public static AnimationPlayer tileSprite;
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
     * Row k holds exactly k entries.
     */
    private static final int[][] lanePositions = new int[][]{new int[0], {0}, {0, 180}, {0, 90, 270}, {0, 90, 180, 270}, {0, 80, 150, 210, 280}, {0, 30, 110, 180, 255, 330}, {0, 30, 100, 150, 210, 260, 330}};
    private static int shakeDuration = 1000;
    private static int shakeStrength = 0;
    private static int shakeElapsed = 0;
    private static boolean shakeActive = false;
    private static boolean[] pulseUsed = new boolean[7];
    private static boolean[] pulseLoop = new boolean[7];
    private static int[] pulseX = new int[7];
    private static int[] pulseY = new int[7];
    private static int[] pulseSize = new int[7];
    private static int[] pulseColor = new int[7];
    private static int messageState;
    private static int messageTime;
    private static String messageText;
    public static float camX;
    public static float camY;
    public static float camZ;
    public static float lookX;
    public static float lookY;
    public static float lookZ;
    private static int[] blurBuffer;
    private static int blurWidth;
    private static int blurHeight;
    private static final float[][] speedCurves = new float[][]{{0.6f, 12.5f, 1.0f}, {12.0f, 13.5f, 0.5f}, {13.0f, 20.1f, 0.8f}, {19.5f, 1000.0f, 0.5f}};
    private static final int[] laneOrder = new int[]{2, 3, 1, 0};

    private static final void decay(int n) {
        shakeAmount = Math.max(0, shakeAmount - n);
    }

    /**
     * Shared by resetGame and pauseGame; it stops every timed effect at once.
     */
    private static final void reset() {
        SceneRenderer.clearPulses();
        SceneRenderer.resetPulseTimer();
        shakeActive = false;
        SceneRenderer.clearBursts();
        SceneRenderer.clearParticleBuffer();
        SceneRenderer.clearPopups();
        SceneRenderer.resetSamples();
        SceneRenderer.resetTrails();
        shakeAmount = 0;
    }

    private static final float unitHeight(PackedCell object) {
        switch (object.getType()) {
            case 2: 
            case 3: {
                return 200.0f;
            }
        }
        return 90.0f;
    }

    private static final float unitWidth(PackedCell object) {
        switch (object.getType()) {
            case 2: {
                return 150.0f;
            }
            case 3: {
                return 200.0f;
            }
        }
        return 100.0f;
    }

    private static final float unitDepth(PackedCell object) {
        switch (object.getType()) {
            case 3: {
                return 300.0f;
            }
        }
        return 150.0f;
    }

    /**
     * This maps a tile count to world units: the count times the tile's pixel width, at 0.277 per
     * pixel. With 16-pixel tiles, toWorldX(10) is 44.32.
     */
    public static final float toWorldX(int n) {
        return n * GameLogic.tilePixelWidth * 0.277f;
    }

    public static final float cameraDistance() {
        return 50.0f;
    }

    public static final float toWorldY(int n) {
        return n * GameLogic.tilePixelHeight * 0.277f;
    }

    /**
     * Pixel positions map at 0.277 per pixel, so 100 pixels give 27.7.
     */
    public static final float toWorldZ(int n) {
        return (float)n * 0.277f;
    }

    public static final float toWorldScale(int n) {
        return (float)n * 0.277f;
    }

    public static final float tileCenterX(int n) {
        // This is the centre of layoutA row n: its left edge (column 4) plus half its width
        // (column 14).
        return SceneRenderer.toWorldZ(GameLogic.layoutA[n][4] + GameLogic.layoutA[n][14] / 2);
    }

    public static final int tileSize() {
        return 37;
    }

    public static final void clearMatchingEffects(int n) {
        for (int i = 0; i < 30; ++i) {
            int n2 = i * 10;
            // Only bursts still waiting out their delay are cancelled. With n of -1, every such
            // burst whose owner is not -1 is cancelled.
            if (effectTable[n2 + 0] == 1 && effectTable[n2 + 6] < effectTable[n2 + 5] && (n == -1 && effectTable[n2 + 9] != -1 || effectTable[n2 + 9] == n)) {
                effectTable[n2 + 0] = 0;
            }
        }
    }

    private static final void addPopup(int n, int n2, int n3) {
        // There are five slots of four ints (x, z, life, value), reused in turn so the oldest is
        // overwritten.
        int n4 = popupSlot * 4;
        popupTable[n4 + 0] = n;
        popupTable[n4 + 1] = n2;
        popupTable[n4 + 2] = 500;
        popupTable[n4 + 3] = n3;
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

    private static final void fadePopups(int n) {
        int i = 0;
        while (i < 5) {
            int n2 = i * 4 + 2;
            // Life keeps dropping below zero, and drawPopups tests only for > 0.
            popupTable[n2] = popupTable[n2] - n;
            ++i;
        }
    }

    private static final void drawPopups(Graphics graphics) {
        int i = 0;
        while (i < 5) {
            int n = i * 4;
            if (popupTable[n + 2] > 0) {
                // The scale grows from 0 to 1000/256 (about 3.9 times) as the 500 of life runs
                // out; 250 left gives 500.
                int n2 = 1000 - 1000 * popupTable[n + 2] / 500;
                graphics.setColor(0xFFFFFF);
                // Popups store a world x and z on the ground plane at y 0. The projected screen
                // position is read back from elements 0 and 1.
                float[] fArray = new float[]{popupTable[n + 0], 0.0f, popupTable[n + 1], 1.0f};
                RenderState.projectPoint(fArray);
                int n3 = (int)fArray[0];
                int n4 = (int)fArray[1];
                SceneRenderer.drawAnimation(graphics, numberSprite, n3, n4, popupTable[n + 3], n2, true, false);
            }
            ++i;
        }
    }

    private static final void drawCards(int n) {
        if (showAlert) {
            // f bobs the resting depth by up to half of toWorldY(1).
            float f = GameLogic.sine(animTime >> 2) * (int)SceneRenderer.toWorldY(1) >> 12 >> 1;
            // playAttack sets flashTime to 1500 and it counts down, so f3 eases from 1 to 0; at
            // 750 left it is 0.25. At 1 the card sits at the unit, at 0 it is at its resting
            // place, and its scale goes from 0.5 up to 1.
            float f2 = (float)flashTime / 1500.0f;
            float f3 = f2 * f2;
            float f4 = 1.0f - f3;
            float f5 = SceneRenderer.toWorldX(10) + ((float)dotX - SceneRenderer.toWorldX(10)) * f3;
            glowNode.setColor(n);
            // The upper card is drawn only past level 0.
            if (GameLogic.currentLevel != 0) {
                float f6 = SceneRenderer.toWorldY(18) + f;
                float f7 = (float)frameY * f3;
                float f8 = f6 + ((float)frameX - f6) * f3;
                glowNode.setIdentity();
                glowNode.postTranslate(f5, f7, f8);
                glowNode.postRotate(0.5f + f3 * 0.25f, 1.0f, 0.0f, 0.0f);
                glowNode.postScale(0.5f + f4 * 0.5f, 0.5f + f4 * 0.5f, 0.5f + f4 * 0.5f);
                glowNode.render2();
            }
            float f6 = SceneRenderer.toWorldY(-1) - f;
            float f7 = (float)dotY * f3;
            float f8 = f6 + ((float)frameX - f6) * f3;
            glowNode.setIdentity();
            glowNode.postTranslate(f5, f7, f8);
            glowNode.postRotate(f3 * 0.25f, 1.0f, 0.0f, 0.0f);
            glowNode.postScale(0.5f + f4 * 0.5f, 0.5f + f4 * 0.5f, 0.5f + f4 * 0.5f);
            glowNode.render2();
        }
    }

    public static void initScene(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        animTime = 0;
        hudSprite = new AnimationPlayer(Assets.loadAnimation(new int[]{131099}), true);
        numberSprite = new AnimationPlayer(Assets.loadAnimation(new int[]{131100}), true);
        fontSprite = new AnimationPlayer(Assets.loadAnimation(new int[]{131098}), true);
        symbolSprite = new AnimationPlayer(Assets.loadAnimation(131087), true);
        iconSprite = new AnimationPlayer(Assets.loadAnimation(131085), true);
        // One mesh is built per hudSprite frame. drawNumber indexes digits 0..9, so hudSprite
        // needs at least 10 frames.
        digitNodes = new MeshSprite[hudSprite.getFrameCount()];
        int i = 0;
        while (i < digitNodes.length) {
            SceneRenderer.digitNodes[i] = new MeshSprite();
            SceneRenderer.hudSprite.setFrame(i);
            SceneRenderer.digitNodes[i].buildFromFrame(SceneRenderer.hudSprite);
            SceneRenderer.digitNodes[i].applyNoDepthMode();
            ++i;
        }
        SceneRenderer.initParticleBuffer();
    }

    public static final void loadStrings() {
        strings = new String[stringIds.length];
        int i = 0;
        while (i < stringIds.length) {
            SceneRenderer.strings[i] = Display2.getString(stringIds[i]);
            ++i;
        }
        GameLogic.loadNumberSeparator();
    }

    private static final void playAttack(int n, int n2) {
        SceneRenderer.startPulse(6, 1, true, 500, 2236962);
        PackedCell unit = GameLogic.tileObjects[n];
        int n3 = unit.getX();
        int n4 = unit.getY();
        int n5 = unit.getType();
        // This is the centre of the hit unit: its pixel position mapped at 0.277 per pixel, plus
        // half of each per-type extent. A type 3 unit at pixel x 100 gives 27.7 + 100, truncated
        // to 127.
        int n6 = (int)(SceneRenderer.toWorldZ(n3) + SceneRenderer.unitHeight(unit) * 0.5f);
        int n7 = (int)(SceneRenderer.unitWidth(unit) * 0.5f);
        int n8 = (int)(SceneRenderer.toWorldScale(n4) + SceneRenderer.unitDepth(unit) * 0.5f);
        shakeAmount = 700;
        int n9 = unit.getKind();
        // Index 1 also starts the 1500-long flash that drawCards animates.
        if (n9 == 1) {
            SceneRenderer.drawFadeShape(n6, n8, 512, 50, 400, 24, 0, 2);
            flashTime = 1500;
        } else if (n9 == 6) {
            SceneRenderer.drawFadeShape(n6, n8, 512, 50, 400, 24, 0, 2);
        }
        // Bursts and type particles are added only when the unit is already disabled.
        if (!unit.isActive()) {
            SceneRenderer.spawnBurst(n6, n7, n8, n5, n2, 0, 1, n);
        }
        // Sub-command 3 skips the type particles.
        if (n2 != 3 && !unit.isActive()) {
            if (n9 == 1) {
                SceneRenderer.spawnParticle(14, n6, n7, n8, 3, 1);
                SceneRenderer.spawnParticle(12, n6, n7, n8, n5, 1);
            } else {
                SceneRenderer.spawnParticle(15, n6, n7, n8, n5, 1);
                switch (n5) {
                    case 1: {
                        SceneRenderer.spawnParticle(11, n6, n7, n8, n5, 1);
                        break;
                    }
                    case 2: {
                        SceneRenderer.spawnParticle(10, n6, n7, n8, n5, 1);
                        break;
                    }
                    case 3: {
                        SceneRenderer.spawnParticle(9, n6, n7, n8, n5, 1);
                    }
                }
            }
        }
        SceneRenderer.spawnParticle(0, n6, n7, n8, 3, 1);
        // showAlert turns the cards on only in stateMode 2.
        if (GameLogic.stateMode == 2) {
            showAlert = true;
        }
    }

    public static void resetGame() {
        SceneRenderer.reset();
        comboActive = false;
        paused = false;
        running = false;
    }

    public static void startTimer(int n) {
        if (GameLogic.stateSwitchFlag == 1) {
            fadeTimer = 0;
            fadeLimit = n;
            fadeActive = 1;
        }
    }

    public static void pauseGame() {
        showAlert = false;
        paused = true;
        running = true;
        SceneRenderer.reset();
    }

    private static final void handleEvent(int n, int n2) {
        int n3 = n;
        if (n3 == 1) {
            SceneRenderer.resetGame();
        } else if (n3 == 2) {
            SceneRenderer.startTimer(n2);
        } else if (n3 == 3) {
            SceneRenderer.pauseGame();
        } else if (n3 == 5) {
            showAlert = false;
            SceneRenderer.clearMatchingEffects(-1);
            fadeTimer = 0;
            fadeLimit = n2;
            // Flag 2 uses fade mode 2 and flags 1, 3 and 4 use mode 1. Any other flag leaves
            // fadeActive as it was.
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
        } else if (n3 == 11) {
            SceneRenderer.setPhase(4);
            if (GameLogic.gameMode == 1 && GameLogic.levelTileMap[GameLogic.currentLevel][0] == 3) {
                SceneRenderer.startPulse(6, 1, true, 400, 0xFFFFFF);
                SceneRenderer.showMessage(18);
            }
        } else if (n3 == 7) {
            paused = false;
            running = false;
        } else if (n3 == 9) {
            paused = false;
            running = false;
        }
    }

    public static void onCommand(int n, int n2, int n3) {
        // The low byte selects the command. Command 10 carries a message id in the bits above it,
        // read with a signed shift.
        switch (n & 0xFF) {
            case 10: {
                int n4 = n >> 8;
                switch (n4) {
                    case 0: 
                    case 1: 
                    case 20: {
                        break;
                    }
                    default: {
                        // Messages other than 0, 1 and 20 also flash pulses 3 and 5.
                        SceneRenderer.startMessage(1, true, 400, 1118481);
                    }
                }
                SceneRenderer.showMessage(n4);
                break;
            }
            case 12: {
                if (GameLogic.fastFallActive) {
                    SceneRenderer.setTimer(200, (int)(SceneRenderer.toWorldY(1) / 3.0f), n3);
                    break;
                }
                SceneRenderer.setTimer(200, (int)(SceneRenderer.toWorldY(1) / 3.0f), n3);
                break;
            }
            case 30: {
                SceneRenderer.setPhase(2);
                break;
            }
            case 33: {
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
                SceneRenderer.playAttack(n2, n3);
                break;
            }
            case 35: {
                int n5 = n2;
                PackedCell unit = GameLogic.tileObjects[n3];
                int n6 = unit.getX();
                int n7 = unit.getY();
                SceneRenderer.addPopup((int)SceneRenderer.toWorldZ(n6), (int)SceneRenderer.toWorldScale(n7), n5);
                break;
            }
            case 37: {
                SceneRenderer.playAttack(n2, n3);
                break;
            }
            case 40: {
                SceneRenderer.handleEvent(n2, n3);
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
                // A running pulse ignores a new start, so clearing first lets the new duration
                // take effect.
                SceneRenderer.clearPulses();
                SceneRenderer.startPulse(0, 1, false, n2, 0xFFFFFF);
                SceneRenderer.startPulse(1, 1, false, n2, 0xFFFFFF);
                SceneRenderer.startPulse(2, 1, false, n2, 0xFFFFFF);
                SceneRenderer.startPulse(3, 1, false, n2, 0xFFFFFF);
                SceneRenderer.startPulse(4, 1, false, n2, 0xFFFFFF);
                SceneRenderer.startPulse(5, 1, false, n2, 0xFFFFFF);
                break;
            }
            case 77: {
                SceneRenderer.clearPulses();
                SceneRenderer.startPulse(0, 1, true, n2, 0xFFFFFF);
                SceneRenderer.startPulse(1, 1, true, n2, 0xFFFFFF);
                SceneRenderer.startPulse(2, 1, true, n2, 0xFFFFFF);
                SceneRenderer.startPulse(3, 1, true, n2, 0xFFFFFF);
                SceneRenderer.startPulse(4, 1, true, n2, 0xFFFFFF);
                SceneRenderer.startPulse(5, 1, true, n2, 0xFFFFFF);
                break;
            }
            case 78: {
                fadeTimer = 0;
                fadeLimit = n2;
                fadeActive = 2;
                break;
            }
            case 83: {
                // The strength is shown as n3 / 4, and command 85 shows it negative. The duration
                // n2 must be non-zero because drawShakeNumber divides by it.
                SceneRenderer.startShake(n3 / 4, n2);
                break;
            }
            case 84: {
                SceneRenderer.startShake(n3 / 4, n2);
                break;
            }
            case 85: {
                SceneRenderer.startShake(-n3 / 4, n2);
                break;
            }
        }
    }

    private static final void setTimer(int n, int n2, int n3) {
        // n3 selects timer 0 or 1, so no other values are allowed.
        timerA[n3] = n;
        timerB[n3] = n;
        SceneRenderer.timerC[n3] = n2;
    }

    private static final void tickTimers(int n) {
        int i = 0;
        while (i < 2) {
            if (timerA[i] > 0) {
                SceneRenderer.timerA[i] = SceneRenderer.timerA[i] - n;
                if (timerA[i] > 0) {
                    // The offset falls linearly from the amplitude to 0: a total of 200 with 100
                    // left gives half the amplitude. On the tick where the count crosses zero, the
                    // last offset stays until the next tick.
                    timerD[i] = timerA[i] * SceneRenderer.timerC[i] / SceneRenderer.timerB[i];
                }
            } else {
                SceneRenderer.timerD[i] = 0;
            }
            ++i;
        }
    }

    public static final void loadAppearances() {
        // Returns early once both exist, so repeated loads build nothing new.
        if (unitAppearances != null && defaultAppearance != null) {
            return;
        }
        // These mode objects are shared by every appearance built below, so changing one changes
        // them all.
        CompositingMode compositingMode = new CompositingMode();
        // 68 is CompositingMode.REPLACE.
        compositingMode.setBlending(68);
        compositingMode.setDepthTestEnable(true);
        compositingMode.setDepthWriteEnable(true);
        compositingMode.setAlphaWriteEnable(false);
        PolygonMode polygonMode = new PolygonMode();
        // 161 is PolygonMode.CULL_FRONT.
        polygonMode.setCulling(161);
        if (defaultAppearance == null) {
            defaultAppearance = new Appearance();
            defaultAppearance.setPolygonMode(polygonMode);
            defaultAppearance.setCompositingMode(compositingMode);
        }
        if (unitAppearances == null) {
            // The array is sized for all 27 colors, but only the first 16 are filled here.
            // loadExtraAppearances fills the rest and must run after this.
            unitAppearances = new Appearance[particleColors.length];
            int i = 0;
            while (i < 16) {
                SceneRenderer.unitAppearances[i] = new Appearance();
                SceneRenderer.unitAppearances[i].setPolygonMode(polygonMode);
                Image image = Assets.loadImage(particleColors[i], 0, 1024);
                // 99 is Image2D.RGB.
                SceneRenderer.unitAppearances[i].setTexture(0, new Texture2D(new Image2D(99, image)));
                SceneRenderer.unitAppearances[i].setCompositingMode(compositingMode);
                ++i;
            }
        }
    }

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
            // Entries of -1 are skipped and leave a null appearance.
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

    private static final void createShadow() {
        // The quad spans two tiles in x (from -s to +s) and one tile in y; sizes are cast to
        // short.
        short s = (short)SceneRenderer.toWorldX(1);
        short s2 = (short)SceneRenderer.toWorldY(1);
        SceneRenderer.shadowNode = new MeshSprite();
        SceneRenderer.shadowNode.buildQuads(new int[][]{{-s, -s2, 2 * s, s2}});
        SceneRenderer.shadowNode.setTexture(MeshSprite.createTexture(131176, false));
        SceneRenderer.shadowNode.applyOpaqueMode();
        SceneRenderer.shadowNode.applyNoDepthMode();
    }

    private static void releaseShadow() {
        shadowNode = null;
    }

    public static final void createOverlay() {
        overlayNode = new MeshSprite();
        overlayNode.buildRing(200, 160);
        overlayNode.setColor(0xFFFFFF);
    }

    private static void releaseOverlay() {
        overlayNode = null;
    }

    private static void releaseRefs() {
        coinNode = null;
        glowNodeB = null;
        ringOutlineNode = null;
    }

    private static final void createBox() {
        int sideLength = SceneRenderer.tileSize();
        float s = -0.707f;
        // This holds 12 vertices of x, y, z with faces tilted by 0.707; all three nodes below
        // share these arrays.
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

    public static final void createBackdrop() {
        backdrop = new BorderMesh();
        backdrop.buildGeometry();
        backdrop.applyNoDepthMode();
    }

    public static final void loadTurrets() {
        if (turretModels == null) {
            turretModels = new SpriteMesh[3][8];
            int i = 0;
            // Only column 7 in every row and columns 0 and 5 in row 2 are built; every other entry
            // stays null.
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

    private static final void loadTextures() {
        tileTextures = new Texture2D[4];
        tileTextures[0] = MeshSprite.createTexture(131166, false);
        tileTextures[1] = MeshSprite.createTexture(131167, false);
        tileTextures[2] = MeshSprite.createTexture(131168, false);
        tileTextures[3] = MeshSprite.createTexture(131169, false);
    }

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

    private static final void createMarker() {
        flagNode = new MeshSprite(65567);
        flagNode.setOverlayImage(131177);
    }

    private static void releaseFlags() {
        flagNode = null;
    }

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

    public static final void drawFade(Graphics graphics, int n, int n2) {
        if (n < n2) {
            // A newer n picks the more opaque strip: the index is 16 * (n2 - 1 - n) / n2. With n2
            // of 900, n of 0 gives 15 and n of 899 gives 0, and nothing is drawn once n reaches
            // n2.
            int n3 = n2 - 1 - n;
            int n4 = Math.max(0, fadeImages.length * n3 / n2);
            int n5 = fadeImages[0].getHeight();
            int i = 0;
            while (i < screenHeight) {
                graphics.drawImage(fadeImages[n4], 0, i, 20);
                i += n5;
            }
        }
    }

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

    public static void loadResource(int n) {
        // Resources load in stages by number. Stage 7 must follow stage 6, and stage 0 needs
        // initScene to have set the screen size.
        switch (n) {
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
                        // update and drawHud tick and paint spriteArray, so stage 10 must run
                        // before them.
                        spriteArray[i] = new AnimationPlayer(Assets.loadAnimation(new int[]{burstColors[i]}), true);
                    }
                    ++i;
                }
                break;
            }
            case 11: {
                tileSprite = new AnimationPlayer(Assets.loadAnimation(131186), true);
                tileSprite.setFrame(1);
                // The tile sizes come from the widths and heights of the edge frames that
                // drawFramedPanel steps by.
                tileWidth = tileSprite.getFrame(0).getWidth();
                tileSprite.setFrame(3);
                tileHeight = tileSprite.getFrame(0).getHeight();
                tileIndex = 3;
                break;
            }
            case 12: {
                sparkSprite = new AnimationPlayer(Assets.loadAnimation(131184), true);
                // The particle model is built only once and is kept across loads.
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

    public static void updateUnits() {
        int n = 0;
        while (n < 3) {
            SceneRenderer.updateUnit(GameLogic.layoutB[n], n);
            ++n;
        }
        n = 0;
        while (n < 2) {
            SceneRenderer.updateUnitMesh(GameLogic.layoutA[n], n);
            ++n;
        }
    }

    public static void resetSamples() {
        int i = 0;
        while (i < 50) {
            int worldX = (int)SceneRenderer.toWorldZ(GameLogic.layoutB[0][4]);
            int worldZ = (int)SceneRenderer.toWorldScale(GameLogic.layoutB[0][5]);
            int n = i << 1;
            trailPositions[n] = worldX;
            trailPositions[n + 1] = worldZ;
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

    public static void updateParticles(int n) {
        randomSeed += n;
        while (randomSeed > 30) {
            int n2 = trailIndex * 3;
            int n3 = trailPositions[n2];
            int n4 = trailPositions[n2 + 1];
            int n5 = trailPositions[n2 + 2];
            int n6 = popupIndex * 5;
            if (SceneRenderer.isBoostActive()) {
                trailColors[n6] = n3 + GameLogic.nextRandomSeed() % 3;
                trailColors[n6 + 1] = n4 + GameLogic.nextRandomSeed() % 3;
                trailColors[n6 + 2] = n5 + GameLogic.nextRandomSeed() % 3;
            } else {
                trailColors[n6] = n3;
                trailColors[n6 + 1] = n4;
                trailColors[n6 + 2] = n5;
            }
            if (SceneRenderer.isBoostActive()) {
                trailColors[n6 + 3] = 150 + Math.abs(GameLogic.nextRandomSeed() % 200);
            } else {
                trailColors[n6 + 3] = 100 + Math.abs(GameLogic.nextRandomSeed() % 200);
            }
            trailColors[n6 + 4] = trailColors[n6 + 3];
            ++popupIndex;
            popupIndex %= 5;
            randomSeed -= 30;
        }
        ++trailIndex;
        trailIndex %= 50;
        int i = 0;
        while (i < 5) {
            int n7 = i * 5;
            trailColors[n7 + 3] = trailColors[n7 + 3] - n;
            if (trailColors[n7 + 3] < 0) {
            }
            ++i;
        }
    }

    private static final float getCameraX() {
        return SceneRenderer.toWorldZ(GameLogic.layoutB[SceneRenderer.findActiveUnit()][4]);
    }

    private static final float getCameraY() {
        float f = 1.0f;
        float f2 = (float)GameLogic.dropCooldown / 1000.0f;
        // This is the same hop curve as in updateUnit: zero at 0 and 1000, peaking at 500.
        return (-f2 * f2 + f * f2) * 2000.0f;
    }

    private static final float getCameraZ() {
        return SceneRenderer.toWorldScale(GameLogic.layoutB[SceneRenderer.findActiveUnit()][5] + 50);
    }

    private static final void updateUnit(int[] nArray, int n) {
        // Rows whose column 1 is zero are inactive and draw nothing.
        if (nArray[1] == 0) {
            return;
        }
        float f = 1.0f;
        float f2 = (float)GameLogic.dropCooldown / 1000.0f;
        float f3 = SceneRenderer.toWorldZ(nArray[4]);
        // The hop height is (t - t * t) * 2000 with t = dropCooldown / 1000. It is zero at 0 and
        // 1000 and peaks at 500 when t is 0.5.
        float f4 = (-f2 * f2 + f * f2) * 2000.0f;
        float f5 = SceneRenderer.toWorldScale(nArray[5] + 50);
        float f6 = f3;
        float f7 = f5;
        if (GameLogic.currentState == 14) {
            f5 = (SceneRenderer.toWorldScale(GameLogic.tilePixelHeight * 15) - 3700.0f - f5) * (float)GameLogic.phaseTimer / 1000.0f;
            float f8 = f5;
        } else if (GameLogic.currentState == 15) {
            float f9 = (float)GameLogic.phaseTimer / 1000.0f;
            float f10 = f9 * f9;
            f3 += (SceneRenderer.getAimX() - f3) * f10;
            f4 += (-500.0f + SceneRenderer.getAimY() - f4) * (float)GameLogic.phaseTimer / 1000.0f;
            f5 += (-SceneRenderer.toWorldScale(3) + SceneRenderer.getAimZ() - f5) * f10;
        } else if (GameLogic.phaseDuration != 0) {
            if (GameLogic.stateSwitchFlag == 1) {
                int n2 = GameLogic.phaseDuration - GameLogic.phaseElapsed;
                f3 += (SceneRenderer.getIntroX() - f3) * (float)n2 / (float)GameLogic.phaseDuration;
                f4 += (500.0f + SceneRenderer.getIntroY() - f4) * (float)n2 / (float)GameLogic.phaseDuration;
                f5 += (-SceneRenderer.toWorldScale(1) + SceneRenderer.getIntroZ() - f5) * (float)n2 / (float)GameLogic.phaseDuration;
            } else if (GameLogic.stateSwitchFlag == 2) {
                int n2 = GameLogic.phaseDuration - GameLogic.phaseElapsed;
                f3 += (SceneRenderer.getIdleX() - f3) * (float)n2 / (float)GameLogic.phaseDuration;
                f4 += (700.0f + SceneRenderer.getIdleY() - f4) * (float)n2 / (float)GameLogic.phaseDuration;
                f5 += (-SceneRenderer.toWorldScale(1) + SceneRenderer.getIdleZ() - f5) * (float)n2 / (float)GameLogic.phaseDuration;
            }
        }
        // update() spawns trail particles at these saved points on its next tick.
        SceneRenderer.cellStates[n][0] = (int)f3;
        SceneRenderer.cellStates[n][1] = (int)f4;
        SceneRenderer.cellStates[n][2] = (int)f5;
        float f11 = 0.0f;
        float f12 = SceneRenderer.toWorldY(1) / 10.0f;
        if (!SceneRenderer.isBoostActive() && !SceneRenderer.isShielded()) {
            bulletNode.setFlagMode(0);
            float f13 = 1.0f;
            float f14 = 0.8f;
            if (GameLogic.magnetTimer > 0) {
                f13 = 2.0f;
            }
            // The wobble angle comes from the position, scaled by 32 / 4096.
            float f15 = GameLogic.sine((int)(f3 + f5) >> 1) * 32 >> 12;
            bulletNode.setIdentity();
            bulletNode.postTranslate(f3, f4 + (float)SceneRenderer.tileSize(), f5);
            // currentPaletteIndex must be 0..3, because only the first four textureSet slots are
            // filled.
            bulletNode.setTexture(textureSet[SceneRenderer.currentPaletteIndex()]);
            bulletNode.rotation = f15;
            bulletNode.billboard = true;
            bulletNode.postScale(f13, f13, f13);
            bulletNode.render2();
            // The tilt runs from -45 at x 0, through 0 at the centre toWorldX(10), to 45 at twice
            // that.
            float f16 = (SceneRenderer.toWorldX(10) - f3) * -45.0f / SceneRenderer.toWorldX(10);
            flashNode.setIdentity();
            flashNode.postTranslate(f3, f4 + (float)SceneRenderer.tileSize(), f5);
            flashNode.billboard = true;
            flashNode.rotation = f16;
            flashNode.render2();
        } else {
            bulletNode.setIdentity();
            bulletNode.postTranslate(f3, f4 + (float)SceneRenderer.tileSize(), f5);
            // n2 runs 0..7 every 1000 and is folded to 0,1,2,3,3,2,1,0, so the four tile textures
            // ping-pong.
            int n2 = animTime % 1000 / 125;
            if (n2 > 3) {
                n2 = 7 - n2;
            }
            if (SceneRenderer.isBoostActive()) {
                bulletNode.setTexture(tileTextures[n2]);
            } else if (SceneRenderer.isShielded()) {
                bulletNode.setTexture(cloudTexture);
            }
            bulletNode.rotation = 0.0f;
            // The scale pulses between 1.0 and 1.5: (sin * 64 >> 12) is -64..64, plus 320, divided
            // by 256.
            float f13 = (float)((GameLogic.sine(animTime) * 64 >> 12) + 256 + 64) / 256.0f;
            if (GameLogic.magnetTimer > 0) {
                f13 *= 2.0f;
            }
            bulletNode.postScale(f13, f13, f13);
            bulletNode.billboard = true;
            bulletNode.render2();
        }
    }

    private static final void updateUnitMesh(int[] nArray, int n) {
        if (nArray[1] == 0) {
            return;
        }
        // pendingSide is one-shot. The first active row drawn snaps to the left edge (0) or the
        // right edge (1, twenty tiles across), centred on its width, and then clears it.
        if (pendingSide == 0) {
            nArray[4] = -(nArray[14] / 2);
            pendingSide = -1;
        } else if (pendingSide == 1) {
            int n2 = nArray[14] / 2;
            nArray[4] = GameLogic.tilePixelWidth * 20 - n2;
            pendingSide = -1;
        }
        int n3 = nArray[14];
        float f = SceneRenderer.tileCenterX(n);
        float f2 = 0.0f;
        float f3 = SceneRenderer.toWorldScale(nArray[5]);
        float f4 = 0.0f;
        float f5 = 0.5f;
        if (GameLogic.currentState == 14) {
            if (n == 1) {
                float f6 = SceneRenderer.toWorldScale(GameLogic.layoutA[1][5]);
                f3 = (SceneRenderer.toWorldScale(GameLogic.tilePixelHeight * 16) - 3700.0f - f6) * (float)GameLogic.phaseTimer / 1000.0f;
                f5 = 0.5f - 0.5f * (float)GameLogic.phaseTimer / 1000.0f;
            }
        } else if (phase == 3) {
            f += (SceneRenderer.getTargetX() - f) * (float)phaseCounter / 1000.0f;
            f2 += (SceneRenderer.getTargetY() + SceneRenderer.toWorldY(5) - f2) * (float)phaseCounter / 1000.0f;
            f3 += (SceneRenderer.getTargetZ() - f3 - SceneRenderer.toWorldY(4)) * (float)phaseCounter / 1000.0f;
            // f4 is in degrees and postRotate receives f4 / 360, giving one full spin over phase
            // 3.
            f4 = 360 * phaseCounter / 1000;
        }
        // Row 0 dips by its bounce offset, and row 1 rises by it.
        int n4 = timerD[n] * (n == 0 ? 1 : -1);
        float f7 = (SceneRenderer.toWorldX(10) - f) * -0.05f;
        trackNode.setIdentity();
        trackNode.postTranslate(f, f2 - (float)n4, f3);
        trackNode.postRotate(f4 / 360.0f, 1.0f, 0.1f, 0.5f);
        // A width of 1380 is a scale of 1.
        trackNode.postScale((float)n3 / 1380.0f, 1.0f, 1.0f);
        if (n > 0) {
            trackNode.postTranslate(0.0f, 0.0f, SceneRenderer.cameraDistance());
            trackNode.postRotate(f5, 0.0f, 1.0f, 0.0f);
        }
        trackNode.render2();
        if (n == 0 && GameLogic.rotationTimer > 0) {
            // The puff's depth scale is sin(min(128, 128 * t / 250)) / 4096. It stays constant
            // from t 250 upward and shrinks as t falls below that.
            float f8 = 1.0f * (float)GameLogic.sine(Math.min(128, 128 * GameLogic.rotationTimer / 250)) / 4096.0f;
            puffNode.setIdentity();
            puffNode.postTranslate(f, f2 - (float)n4 + 60.0f, f3 + 100.0f);
            puffNode.postScale((float)n3 / 1380.0f, 1.0f, f8);
            puffNode.postTranslate(0.0f, 0.0f, -30.0f);
            puffNode.render2();
        }
    }

    private static final void drawUnit(Graphics graphics, int[] nArray) {
        if (nArray[1] == 0) {
            return;
        }
        SceneRenderer.pointBuffer[0] = SceneRenderer.toWorldZ(nArray[4]);
        SceneRenderer.pointBuffer[1] = 0.0f;
        SceneRenderer.pointBuffer[2] = SceneRenderer.toWorldScale(nArray[5]);
        SceneRenderer.pointBuffer[3] = 1.0f;
        RenderState.projectPoint(SceneRenderer.pointBuffer);
        int n = (int)SceneRenderer.pointBuffer[0];
        int n2 = (int)SceneRenderer.pointBuffer[1];
        // Units projected more than 50 pixels off screen are skipped.
        if (n < -50 || n > screenWidth + 50 || n2 < -50 || n2 > screenHeight + 50) {
            return;
        }
        n2 -= 9;
        int n5 = nArray[2];
        barSpriteD.paint(graphics, n, n2);
        switch (n5) {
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
                barSpriteC.paint(graphics, n, n2);
                break;
            }
            case 20: {
                barSpriteA.paint(graphics, n, n2);
                break;
            }
            default: {
                barSpriteB.paint(graphics, n, n2);
            }
        }
        // n5 indexes spriteArray and must be 0..29, with the entry loaded.
        spriteArray[n5].paint(graphics, n, n2);
    }

    private static void drawSlot(int n, int n2, int n3, int n4, int n5, int n6, Graphics graphics) {
        graphics.setColor(0xFFFFFF);
        // The slot gets a two-pixel white frame with corners cut by one pixel.
        graphics.fillRect(n - 1, n2 - 1, n3 + 2, 1);
        graphics.fillRect(n, n2 - 2, n3, 1);
        graphics.fillRect(n - 1, n2, 1, n4);
        graphics.fillRect(n - 2, n2 + 1, 1, n4 - 2);
        graphics.fillRect(n + n3, n2, 1, n4);
        graphics.fillRect(n + n3 + 1, n2 + 1, 1, n4 - 2);
        graphics.fillRect(n - 1, n2 + n4, n3 + 2, 1);
        graphics.fillRect(n, n2 + n4 + 1, n3, 1);
        graphics.setColor(n6);
        graphics.fillRect(n, n2, n3, n4);
        int n9 = 0;
        int n10 = 0;
        // Every icon uses entry 6's offset, so spriteArray[6] must be loaded.
        int n7 = SceneRenderer.spriteArray[6].getX();
        int n8 = SceneRenderer.spriteArray[6].getY();
        SceneRenderer.spriteArray[n5].paint(graphics, n + n7, n2 + n8);
    }

    public static final int getHalfWidth() {
        return Display2.getWidth() / 2;
    }

    public static final int getBottomY() {
        int n = SceneRenderer.spriteArray[12].getHeight();
        // For a 320-high screen and a 20-high icon this gives 320 - 10 - 10 = 300.
        return screenHeight - (n >> 1) - (screenHeight >> 5);
    }

    private static void drawHud(Graphics graphics) {
        int i;
        int n = 0;
        int n2 = 0;
        int n3 = SceneRenderer.spriteArray[6].getWidth() - 1;
        int n4 = SceneRenderer.spriteArray[6].getHeight();
        int n5 = n4 * 3 / 2;
        int n6 = 2;
        int n7 = 2;
        // Flags 0..30 stack down the left side, 1.5 icon heights plus 2 apart.
        for (i = 0; i < 31; ++i) {
            if (!GameLogic.isPowerUpActive(i)) continue;
            SceneRenderer.drawSlot(n6, n7, n3, n4, i, 0, graphics);
            n7 += n5 + 2;
        }
        int n10 = screenWidth >> 5;
        int n11 = SceneRenderer.getBottomY();
        int n12 = SceneRenderer.getHalfWidth();
        n6 = 2;
        n7 = screenHeight - n4 - 2;
        i = 0;
        // The bottom row starts at menuSelection and highlights its first slot. Only slots that
        // are enabled and listed in stageTypes take up room.
        while (i < GameLogic.countUnlocked()) {
            int n13 = GameLogic.pickTarget((i + GameLogic.menuSelection) % GameLogic.countUnlocked());
            if (GameLogic.unlockedFlags[n13] && SceneRenderer.isInList(n13)) {
                SceneRenderer.drawSlot(n6, n7, n3, n4, n13, i == 0 ? 104448 : 0, graphics);
                n6 += n3 + 2;
            }
            ++i;
        }
    }

    public static final boolean isInList(int n) {
        int i = 0;
        while (i < GameLogic.stageTypes.length) {
            if (GameLogic.stageTypes[i] == n) {
                return true;
            }
            ++i;
        }
        return false;
    }

    public static void placeLight(float f, float f2, float f3, int n) {
        overlayNode.setIdentity();
        overlayNode.postTranslate(f, f2, f3);
        // The scale is 0.1 + n / 128, so 256 gives 2.1.
        overlayNode.postScale(0.1f + (float)n * 0.0078125f, 1.0f, 0.1f + (float)n * 0.0078125f);
        overlayNode.render2();
    }

    public static final void clipToScreen() {
        RenderState.setViewport(0, 0, Display2.getWidth(), Display2.getHeight());
    }

    public static void render(int n, Graphics graphics) {
        int n2 = SceneRenderer.getColor(SceneRenderer.currentPaletteIndex(), screenHeight / 2);
        // Each channel is lightened by 24 and capped at 255, so 0x102030 becomes 0x283848. The
        // result tints the backdrop and the glow cards.
        int n3 = Math.min(255, (n2 >> 16) + 24) << 16 | Math.min(255, ((n2 & 0xFF00) >> 8) + 24) << 8 | Math.min(255, (n2 & 0xFF) + 24);
        int n4 = 0xFFFFFF;
        SceneRenderer.setColors(n4, digitNodes);
        float f = 0.0f;
        if (GameLogic.gameMode == 2 || GameLogic.gameMode == 1) {
            int n5 = 5;
            sparkNode.setIdentity();
            sparkNode.setColor(n4);
            sparkNode.postTranslate(SceneRenderer.toWorldX(1), f, SceneRenderer.toWorldY(16) - SceneRenderer.toWorldY(1) * 0.5f);
            sparkNode.render2();
            SceneRenderer.drawNumber(GameLogic.livesLeft, SceneRenderer.toWorldX(n5), f, SceneRenderer.toWorldY(15), true);
        }
        if (GameLogic.gameMode == 1 || GameLogic.gameMode == 2 && GameLogic.stageKind == 1) {
            float f2 = SceneRenderer.toWorldX(18);
            float f3 = SceneRenderer.toWorldY(15);
            if (GameLogic.stageKind == 3) {
                starNode.setIdentity();
                starNode.setColor(n4);
                starNode.postTranslate(f2, f, f3 + SceneRenderer.toWorldY(1) * 0.5f);
                starNode.render2();
            } else if (GameLogic.stageKind == 1) {
                wingNode.setIdentity();
                wingNode.setColor(n4);
                wingNode.postTranslate(f2, f, f3 + SceneRenderer.toWorldY(1) * 0.5f);
                wingNode.render2();
            } else {
                SceneRenderer.drawNumber(GameLogic.stageScore + GameLogic.currentLevel + 1, SceneRenderer.toWorldX(20), f, SceneRenderer.toWorldY(15), false);
            }
        } else if (GameLogic.gameMode == 2) {
            int n6 = GameLogic.roundsWon + 1;
            float f4 = SceneRenderer.toWorldX(16);
            if (n6 > 10) {
                f4 = SceneRenderer.toWorldX(15);
            }
            SceneRenderer.drawNumber(n6, f4, 0.0f, SceneRenderer.toWorldY(15), false);
            arcNode.setIdentity();
            arcNode.postTranslate(SceneRenderer.toWorldX(15), f, SceneRenderer.toWorldY(15));
            arcNode.setColor(n4);
            arcNode.postRotate(-0.05f, 0.0f, 1.0f, 0.0f);
            arcNode.render2();
            SceneRenderer.drawNumber(99, SceneRenderer.toWorldX(21), f, SceneRenderer.toWorldY(15), false);
        }
        SceneRenderer.applyPaletteTint(n3, n3);
        // While ghostTimer is positive, the objects and their batch are skipped.
        if (GameLogic.ghostTimer <= 0) {
            SceneRenderer.drawObjects(graphics, n);
            SceneRenderer.updateParticleNodeCount();
        }
        SceneRenderer.drawCards(n3);
    }

    private static void applyPaletteTint(int n, int n2) {
        backdrop.setIdentity();
        // pointsArray starts at 300 (startGlow) and counts down by the frame time. Each corner
        // therefore starts at weight 300 * 256 / 300 = 256 toward white and fades back to the base
        // color; 150 left gives weight 128.
        backdrop.setColors(SceneRenderer.blendColor(n, 0xFFFFFF, pointsArray[0] * 256 / 300), SceneRenderer.blendColor(n, 0xFFFFFF, pointsArray[1] * 256 / 300), SceneRenderer.blendColor(n, 0xFFFFFF, pointsArray[2] * 256 / 300), SceneRenderer.blendColor(n, 0xFFFFFF, pointsArray[3] * 256 / 300), n2);
        backdrop.setActive(!showAlert);
    }

    private static void updateParticleNodeCount() {
        SceneRenderer.particleModel.animIndex = 0;
        int i = 0;
        while (i < unitAppearances.length) {
            int n = 0;
            int j = 0;
            // popupCount counts ints, not records, so j steps by 5 over the records drawObjects
            // filled.
            while (j < popupCount) {
                // At most 150 records per appearance go into one batch, and each takes 14 entries
                // of the mesh buffer at n * 14.
                if (particleData[j] == i && n < 150) {
                    SceneRenderer.particleModel.buildSpriteGeometry((short)particleData[j + 1], (short)particleData[j + 2], (short)particleData[j + 3], (short)particleData[j + 4], i, n * 14);
                    ++n;
                }
                j += 5;
            }
            // There is one render per appearance that has records, so each batch draws with a
            // single texture.
            if (n != 0) {
                SceneRenderer.particleModel.animIndex = n;
                SceneRenderer.particleModel.updateBuffers();
                SceneRenderer.particleModel.setAppearanceIndex(i);
                SceneRenderer.particleModel.render2();
            }
            ++i;
        }
    }

    private static void drawObjects(Graphics graphics, int n) {
        int n2 = 0;
        int n3 = GameLogic.levelTileMap[n][1];
        int n4 = GameLogic.levelTileMap[n][7];
        int n5 = 0;
        int n6 = 0;
        int n7 = 0;
        // The generator is reseeded on every call, so the sequence of values 0..999 is the same
        // every frame.
        int n8 = 49344;
        popupCount = 0;
        // Each drawn unit adds one 5-int record, and particleData holds 150. A level's range must
        // not yield more records than that.
        for (int i = n4; i < n4 + n3; ++i) {
            PackedCell unit = GameLogic.tileObjects[i];
            if (!unit.isActive()) continue;
            float f = -50.0f;
            float f2 = -75.0f;
            float f3 = -100.0f;
            int n9 = unit.getX();
            int n10 = unit.getY();
            float f4 = SceneRenderer.toWorldZ(n9);
            float f5 = SceneRenderer.toWorldScale(n10);
            int n11 = 7;
            if (GameLogic.bonusRemaining > 0) {
                // This makes a ripple around cell (10, 8). A unit rises by up to 20 where
                // approxDistance * 80 equals bonusRemaining - 400; at distance 5 that happens at
                // bonusRemaining 800. Units 400 or more from the front do not move.
                float f6 = 20.0f - (float)Math.abs(GameLogic.approxDistance(10 - unit.getCellX(), 8 - unit.getCellY()) * 80 - GameLogic.bonusRemaining + 400) / 20.0f;
                float f7 = f6;
                if (f6 > 0.0f) {
                    f -= f7;
                    f2 -= f7;
                    f3 -= f7;
                }
            }
            if (phase == 2 || GameLogic.stateSwitchFlag == 4) {
                n8 = n8 * 71 + 1377;
                int n12 = Math.abs(n8) % 1000;
                if (GameLogic.stateSwitchFlag == 4) {
                    // Under stateSwitchFlag 4, a unit whose random value is still ahead of
                    // phaseElapsed is moved by ten times the remaining gap.
                    float f6 = n12 - GameLogic.phaseElapsed;
                    float f7 = -f6 * 10.0f;
                    if (f6 > 0.0f) {
                        f -= f7;
                        f2 -= f7;
                        f3 -= f7;
                    }
                } else {
                    // In phase 2, the remaining gap times 4 lifts the unit: a gap of 500 gives
                    // 2000.
                    float f6 = n12 - phaseCounter;
                    float f7 = f6 * 4.0f;
                    if (f6 > 0.0f) {
                        f -= f7;
                        f2 -= f7;
                        f3 -= f7;
                    }
                }
                // n11 must stay 7, because column 7 is the only column loadTurrets fills in all
                // three rows.
                n11 = 7;
            }
            int n12 = unit.getKind();
            if (GameLogic.pierceTimer > 0) {
                n12 = 2;
            }
            if (GameLogic.gravityTimer > 0 && n12 != 1 && n12 != 6) {
                n12 = 3;
            }
            int n13;
            float f6;
            float f7;
            float f8;
            // Type 2 uses row 1, type 3 row 0 and other types row 2. Each type offsets its record
            // by its own half-extent.
            switch (unit.getType()) {
                case 2: {
                    n13 = 1;
                    f6 = 100.0f;
                    f7 = -f2;
                    f8 = 75.0f;
                    break;
                }
                case 3: {
                    n13 = 0;
                    f6 = 100.0f;
                    f7 = -f3;
                    f8 = 150.0f;
                    break;
                }
                default: {
                    n13 = 2;
                    f6 = 50.0f;
                    f7 = -f;
                    f8 = 75.0f;
                }
            }
            // Heights are capped at 15000.
            float min = Math.min(15000.0f, f7);
            SceneRenderer.turretModels[n13][n11].setFlagMode(0);
            // Frozen units use appearance 26 and always go to the batch.
            if (GameLogic.freezeTimer > 0 && GameLogic.tileFlagA[i] == 1) {
                int n14 = 26;
                SceneRenderer.turretModels[n13][n11].setFlagMode(1);
                particleData[popupCount++] = n14;
                particleData[popupCount++] = (int)(f4 + f6);
                particleData[popupCount++] = (int)min;
                particleData[popupCount++] = (int)(f5 + f8);
                particleData[popupCount++] = n13;
            } else if (n12 == 3) {
                int n14 = GameLogic.stageKind == 1 ? 1 : 0;
                // There are four appearances per palette, so palette 2 on palette index 3 gives
                // 14. The result must stay below 27, the number of appearances.
                int n15 = unit.getPalette() + SceneRenderer.currentPaletteIndex() * 4;
                if (GameLogic.gravityTimer > 0) {
                    // Under gravity, 16, 17 and 18 all map down to 15.
                    if (n15 == 16) {
                        --n15;
                    } else if (n15 == 17) {
                        n15 -= 2;
                    } else if (n15 == 18) {
                        n15 -= 3;
                    }
                }
                if (n14 != 0 && unit.getPalette() == 2) {
                    n15 = 25;
                }
                // Flipped units are drawn on their own with a turn, instead of joining the batch.
                if (unit.flipped && GameLogic.gravityTimer <= 0 && GameLogic.pierceTimer <= 0) {
                    float f9 = -1.0f;
                    SceneRenderer.turretModels[n13][n11].getVertexBuffer().setDefaultColor(0xFFFFFF);
                    SceneRenderer.turretModels[n13][n11].setIdentity();
                    SceneRenderer.turretModels[n13][n11].setAppearanceIndex(n15);
                    SceneRenderer.turretModels[n13][n11].postTranslate(f4 + f6, min, f5 + f8);
                } else {
                    particleData[popupCount++] = n15;
                    particleData[popupCount++] = (int)(f4 + f6);
                    particleData[popupCount++] = (int)min;
                    particleData[popupCount++] = (int)(f5 + f8);
                    particleData[popupCount++] = n13;
                }
                if (unit.flipped && GameLogic.gravityTimer <= 0 && GameLogic.pierceTimer <= 0) {
                    int n16 = GameLogic.getTilePhase(unit);
                    // n16 is the unit's flip time. During its first 150, the model turns from -0.5
                    // back to 0, and the other face, appearance 18, is drawn half a turn further
                    // on.
                    if (n16 < GameLogic.tileWidthUnits) {
                        float f9 = n16 - GameLogic.tileWidthUnits - 150;
                        float f10 = n16 - 150;
                        if (f10 < 0.0f) {
                            SceneRenderer.turretModels[n13][n11].postRotate(f10 * 0.5f / 150.0f, 1.0f, 0.0f, 0.0f);
                        }
                        SceneRenderer.turretModels[n13][n11].render2();
                        if (f10 < 0.0f || f9 > 0.0f) {
                            SceneRenderer.turretModels[n13][n11].postRotate(0.5f, 1.0f, 0.0f, 0.0f);
                            SceneRenderer.turretModels[n13][n11].setAppearanceIndex(18);
                            SceneRenderer.turretModels[n13][n11].render2();
                        }
                    } else {
                        // After tileWidthUnits the faces swap: appearance 18 is in front and the unit's
                        // own appearance is behind.
                        SceneRenderer.turretModels[n13][n11].setAppearanceIndex(18);
                        float f9 = n16 - (GameLogic.tileWidthUnits + GameLogic.tileGapUnits - 150);
                        float f10 = n16 - (GameLogic.tileWidthUnits + 150);
                        if (f10 < 0.0f) {
                            SceneRenderer.turretModels[n13][n11].postRotate(f10 * 0.5f / 150.0f, 1.0f, 0.0f, 0.0f);
                        }
                        SceneRenderer.turretModels[n13][n11].render2();
                        if (f10 < 0.0f || f9 > 0.0f) {
                            SceneRenderer.turretModels[n13][n11].postRotate(-0.5f, 1.0f, 0.0f, 0.0f);
                            SceneRenderer.turretModels[n13][n11].setAppearanceIndex(n15);
                            SceneRenderer.turretModels[n13][n11].render2();
                        }
                    }
                }
            } else if (n12 != 6 && n12 != 1) {
                // Indices 4, 5 and 2 map to appearances 18 to 24 by variant. A result of -1 adds
                // no record, and the unit is not drawn.
                if (n12 == 4 || n12 == 5 || n12 == 2) {
                    int n14 = unit.getMirror();
                    int n15 = -1;
                    switch (n12) {
                        case 2: {
                            n15 = 18;
                            break;
                        }
                        case 4: {
                            n15 = 19;
                            if (n14 > -1 && n14 != 1) {
                                n15 = 20;
                            }
                            break;
                        }
                        case 5: {
                            if (n14 > -1) {
                                n15 = 21;
                                if (n14 == 2) {
                                    n15 = 22;
                                }
                                if (n14 == 1) {
                                    n15 = 23;
                                }
                                if (n14 == 0) {
                                    n15 = 24;
                                }
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    if (n15 >= 0) {
                        particleData[popupCount++] = n15;
                        particleData[popupCount++] = (int)(f4 + f6);
                        particleData[popupCount++] = (int)min;
                        particleData[popupCount++] = (int)(f5 + f8);
                        particleData[popupCount++] = n13;
                    }
                }
            } else {
                // Indices 1 and 6 use appearances 16 and 17.
                int n14 = n12 == 1 ? 16 : 17;
                particleData[popupCount++] = n14;
                particleData[popupCount++] = (int)(f4 + f6);
                particleData[popupCount++] = (int)min;
                particleData[popupCount++] = (int)(f5 + f8);
                particleData[popupCount++] = n13;
                if (n12 == 1) {
                    // f9 bobs between a quarter and three quarters of the unit's width over time.
                    float f9 = ((float)(GameLogic.sine(animTime >> 2) * (int)SceneRenderer.unitWidth(unit) >> 12) * 0.5f + SceneRenderer.unitWidth(unit)) * 0.5f;
                    // drawCards starts its glow cards from these positions, so drawObjects must
                    // run before drawCards in the same frame. While objects are hidden, the last
                    // values stay in place.
                    dotX = (int)(f4 + 100.0f);
                    dotY = (int)(SceneRenderer.unitWidth(unit) * 2.0f + f9);
                    frameX = (int)(f5 + 150.0f);
                    frameY = (int)(SceneRenderer.unitWidth(unit) * 2.0f - f9);
                    ringNode.setIdentity();
                    ringNode.setIdentity();
                    ringNode.postTranslate(dotX, dotY, frameX);
                    ringNode.postRotate(1.0f * (float)animTime / 4000.0f, 0.0f, 1.0f, 0.0f);
                    ringNode.postScale(0.7f, 0.7f, 0.7f);
                    ringNode.render2();
                } else if (n12 == 6) {
                    float f9 = ((float)(GameLogic.sine(animTime >> 2) * (int)SceneRenderer.unitWidth(unit) >> 12) * 0.5f + SceneRenderer.unitWidth(unit)) * 0.5f;
                    plateNode.setIdentity();
                    plateNode.postTranslate(f4 + 100.0f, SceneRenderer.unitWidth(unit) + f9, f5 + 150.0f);
                    plateNode.postRotate((float)animTime / 1500.0f, 0.0f, 1.0f, 0.0f);
                    plateNode.render2();
                }
            }
        }
    }

    public static final void createFadeImages() {
        // screenWidth must have been set by initScene before this runs.
        int n = screenWidth;
        // Each strip is 1/8 of the screen height plus one row. A height of 320 gives 41, so 8
        // strips cover 328.
        int n2 = (screenHeight + 8) / 8;
        fadeImages = new Image[16];
        for (int i = 0; i < 16; ++i) {
            byte[] pixels = new byte[n * n2 << 2];
            // Alpha rises from 7 for the first strip to 127 for the last. The pixels are white,
            // stored in RGBA order.
            int alpha = 127 * (i + 1) / 16;
            int pos = 0;
            for (int j = 0; j < n * n2; ++j) {
                pixels[pos++] = -1;
                pixels[pos++] = -1;
                pixels[pos++] = -1;
                pixels[pos++] = (byte)alpha;
            }
            byte[] encoded = Assets.encodeImage(null, pixels, n, n2, 255, 0, 0, 1024);
            SceneRenderer.fadeImages[i] = Image.createImage(encoded, 0, encoded.length);
        }
    }

    private static final void drawNumber(int n, float f, float f2, float f3, boolean bl) {
        int n2 = 0;
        int n3 = 1;
        // This counts digits, so zero or a negative n draws nothing. n3 reaches 10 to the power of
        // the digit count, so n must stay below 1000000000 to avoid overflow.
        for (int i = n; i > 0; i /= 10) {
            n3 *= 10;
            ++n2;
        }
        float f4 = f;
        float f5 = f3;
        float f6 = SceneRenderer.toWorldX(1) * 1.8f;
        float f7 = f4 - (float)n2 * f6;
        // Without bl the digits end one step left of f; with bl they start one step left of f.
        // Three digits with step s sit at f-3s, f-2s, f-s, or at f-s, f, f+s.
        if (bl) {
            f7 += (float)(n2 - 1) * f6;
        }
        for (int i = 0; i < n2; ++i) {
            n3 /= 10;
            int n4 = n / n3 % 10;
            digitNodes[n4].setIdentity();
            digitNodes[n4].postTranslate(f7, f2, f5);
            digitNodes[n4].postScale(0.7f, 0.7f, 0.7f);
            digitNodes[n4].render2();
            f7 += f6;
        }
    }

    private static int getColor(int n, int n2) {
        return SceneRenderer.getGradientColor(n, n2, 0);
    }

    private static int getGradientColor(int n, int n2, int n3) {
        int n4 = 0;
        int n5 = screenHeight - n2;
        // This brightness is added to every channel. A shakeAmount of 700 gives 42, and quakeLevel
        // counts only up to 500, which adds at most 30.
        int n6 = shakeAmount * 60 / 1000 + Math.min(quakeLevel, 500) * 60 / 1000;
        if (GameLogic.bonusRemaining > 0) {
            // The bonus adds more the closer bonusRemaining gets to zero: 800 left adds 127, and 0
            // left would add 255.
            n6 += (1600 - GameLogic.bonusRemaining) * 255 / 1600;
        }
        // n7 is the row's height above the bottom as a whole percentage of the screen, the same
        // unit as the stop percentages.
        int n7 = n5 * 100 / screenHeight;
        // pairs of color and percentage of screen height
        int[] stops = GameConfig.colorTable[n];
        // Stop percentages must ascend. Two adjacent stops with the same percentage make n16 zero
        // in the division below.
        if (GameLogic.stageKind == 3 || GameLogic.currentState == 16) {
            stops = GameConfig.defaultColor;
        }
        for (int i = 1; i < stops.length / 2; ++i) {
            // The first stop above the row is the upper end of the span and the stop before it is
            // the lower end, so stop 0 is only ever a lower end.
            if (n5 < stops[i * 2 + 1] * screenHeight / 100) {
                int n8 = stops[(i - 1) * 2];
                int n9 = stops[i * 2];
                int n10 = n8 >> 16;
                int n11 = (n8 & 0xFF00) >> 8;
                int n12 = n8 & 0xFF;
                int n13 = n9 >> 16;
                int n14 = (n9 & 0xFF00) >> 8;
                int n15 = n9 & 0xFF;
                int n16 = stops[i * 2 + 1] - stops[(i - 1) * 2 + 1];
                int n17 = n7 - stops[(i - 1) * 2 + 1];
                // Each channel is interpolated linearly, shifted by n3 + n6 and clamped to 0..255.
                // Added brightness saturates instead of carrying into the next channel.
                return Math.max(0, Math.min(255, n3 + n6 + n10 + (n13 - n10) * n17 / n16)) << 16 | Math.max(0, Math.min(255, n3 + n6 + n11 + (n14 - n11) * n17 / n16)) << 8 | Math.max(0, Math.min(255, n3 + n6 + n12 + (n15 - n12) * n17 / n16));
            }
        }
        return stops[stops.length - 1];
    }

    private static int currentPaletteIndex() {
        if (GameLogic.gameMode == 2) {
            // In mode 2 the palette follows tileIndex, wrapped to the number of gradients.
            return tileIndex % GameConfig.colorTable.length;
        }
        return paletteIndex;
    }

    public static void drawGradient(Graphics graphics, int n, boolean bl, int n2, int n3, int n4, int n5) {
        int n6 = 1;
        for (int i = n3; i < n5; i += n6) {
            int color = SceneRenderer.getColor(n, i + 1);
            // In phase 3, every row fades linearly to black as phaseCounter goes from 0 to 1000;
            // at 500 a channel of 200 becomes 100.
            if (phase == 3) {
                int target = 0;
                int red = color >> 16;
                int green = (color & 0xFF00) >> 8;
                int blue = color & 0xFF;
                color = red + ((target >> 16) - red) * phaseCounter / 1000 << 16 | green + (((target & 0xFF00) >> 8) - green) * phaseCounter / 1000 << 8 | blue + ((target & 0xFF) - blue) * phaseCounter / 1000;
            } else if (GameLogic.phaseTimer != 0) {
                // Outside state 16 the target equals the color, so the blend changes nothing. In
                // state 16 rows fade to white as phaseTimer goes to 1000.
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
            graphics.fillRect(n2, i, n4, n6);
        }
    }

    private static final void startShake(int strength, int duration) {
        shakeStrength = strength;
        shakeDuration = duration;
        shakeElapsed = 0;
        shakeActive = true;
    }

    public static final void setShakeAmount(int amount) {
        shakeAmount = amount;
    }

    private static final void tickShake(int n) {
        shakeElapsed += n;
        if (shakeElapsed > shakeDuration) {
            shakeActive = false;
        }
    }

    private static final void drawShakeNumber(Graphics graphics) {
        if (shakeActive) {
            // The scale runs from 128 (half size) to 768 (three times) over the shake, and
            // shakeDuration must be non-zero.
            int n = 128 + 640 * shakeElapsed / shakeDuration;
            SceneRenderer.drawScaledNumber(graphics, shakeStrength, n);
        }
    }

    private static void drawScaledNumber(Graphics graphics, int n, int n2) {
        if (n == 0) {
            return;
        }
        int width = hudSprite.getWidth();
        int height = hudSprite.getHeight();
        // 256 is actual size, so a width of 12 at 384 gives 18.
        int n3 = width * n2 >> 8;
        int n4 = height * n2 >> 8;
        int n5 = 1;
        int n6 = 0;
        int n7 = n;
        while (n7 != 0) {
            n7 /= 10;
            ++n6;
        }
        // One extra slot is reserved for the sign glyph.
        ++n6;
        int n8 = n6 * n3 + (n6 - 1) * n5;
        // Frame 10 is drawn for positive values and frame 11 for negative ones.
        int n9 = n > 0 ? 10 : 11;
        int abs = Math.abs(n);
        // Digits are drawn right to left from the right end of the centred row, least significant
        // first, and the sign goes last at the left.
        int n10 = screenWidth + n8 >> 1;
        // The number is shifted up by half of its growth so it stays vertically centred as it
        // scales.
        int n11 = (screenHeight >> 1) - (n4 - height >> 1);
        graphics.setColor(0xFFFFFF);
        while (abs != 0) {
            int digit = abs % 10;
            abs /= 10;
            hudSprite.setFrame(digit);
            SceneRenderer.drawFrameScaled(hudSprite, graphics, n10, n11, n2);
            n10 -= n3 + n5;
        }
        hudSprite.setFrame(n9);
        SceneRenderer.drawFrameScaled(hudSprite, graphics, n10, n11, n2);
    }

    private static final void startPulse(int n, int n2, boolean bl, int n3, int n4) {
        // A running pulse is left alone, so the first start wins until clearPulses.
        if (!pulseUsed[n]) {
            pulseUsed[n] = true;
            pulseLoop[n] = bl;
            pulseY[n] = 0;
            pulseSize[n] = n3;
            pulseX[n] = n2;
            pulseColor[n] = n4;
        }
    }

    private static final void startMessage(int n, boolean bl, int n2, int n3) {
        SceneRenderer.startPulse(3, n, bl, n2, n3);
        SceneRenderer.startPulse(5, n, bl, n2, n3);
    }

    private static final void clearPulses() {
        for (int i = 0; i < 7; ++i) {
            SceneRenderer.pulseUsed[i] = false;
        }
    }

    private static final void resetPulseTimer() {
        messageState = 0;
    }

    public static final void showMessage(int n) {
        messageState = 1;
        // n indexes the 39 loaded strings, so loadStrings must have run first.
        messageText = strings[n];
        messageTime = 0;
    }

    public static final void showStageMessage(int n) {
        messageState = 1;
        messageText = SceneRenderer.getStageText(n);
        messageTime = 500;
    }

    public static final String getStageText(int n) {
        // The last 8 strings are stage texts: n of 0 gives strings[31].
        return strings[n + stringIds.length - 8];
    }

    private static final void updateMessage(int n) {
        messageTime += n;
        // State 1 becomes 3 on the next update with the time cleared. The text then shows for 2000
        // in state 3 before returning to 0.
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

    public static final void drawText(Graphics graphics, String text, int n, int n2, boolean bl, int n3) {
        int length = text.length();
        // A glyph advances 160/256 of the font width, with a gap of 1/6 of that. A width of 16
        // gives 10 and 1, so "AB C" takes 4 * 10 + 3 * 1 = 43, minus 5 for the space, which is 38,
        // centred on n.
        int n4 = fontSprite.getWidth() * 160 / 256;
        int n5 = n4 * 1 / 6;
        int n6 = length * n4 + (length - 1) * n5;
        for (int i = 0; i < length; ++i) {
            if (text.toUpperCase().charAt(i) == ' ') {
                n6 -= (n5 + n4) / 2;
            }
        }
        int x = n - (n6 >> 1);
        for (int i = 0; i < length; ++i) {
            char c = text.toUpperCase().charAt(i);
            if (c != ' ') {
                // A to Z use frames 0..25, Ö uses 26 and Ü uses 27. Other characters draw nothing
                // but still take a full advance.
                int frame = c - 65;
                if (c == '\u00d6') {
                    frame = 26;
                }
                if (c == '\u00dc') {
                    frame = 27;
                }
                if (frame >= 0 && frame < fontSprite.getFrameCount()) {
                    fontSprite.setFrame(frame);
                    SceneRenderer.drawFrameScaled(fontSprite, graphics, x, n2, n3);
                }
                x += n5 + n4;
            } else {
                x += (n5 + n4) / 2;
            }
        }
    }

    private static final void drawStatusText(Graphics graphics) {
        SceneRenderer.pointBuffer[0] = SceneRenderer.toWorldX(10);
        SceneRenderer.pointBuffer[1] = SceneRenderer.toWorldY(-25);
        SceneRenderer.pointBuffer[2] = SceneRenderer.toWorldY(1);
        SceneRenderer.pointBuffer[3] = 1.0f;
        RenderState.projectPoint(SceneRenderer.pointBuffer);
        // The message x shifts screenWidth / 8 per toWorldX(10) that the camera target sits left
        // of centre.
        int n = screenWidth / 2 + (int)(SceneRenderer.toWorldX(10) - SceneRenderer.getTargetX()) * (screenWidth / 8) / (int)SceneRenderer.toWorldX(10);
        int n2 = (int)SceneRenderer.pointBuffer[1];
        int n3 = 268435455;
        int n4 = -1500;
        graphics.setColor(n3);
        ++n2;
        int n5 = 160;
        // Text shows only in message state 3, and the counter shows only when no message is
        // active.
        if (messageState != 0) {
            if (messageState == 3) {
                SceneRenderer.drawText(graphics, messageText, n, n2, true, n5);
            }
        } else {
            int n6 = n5 / 2;
            if (GameLogic.gameMode == 3) {
                SceneRenderer.drawAnimation(graphics, hudSprite, n, n2, GameLogic.bonusScore / 4, n6, false, true);
            } else if (GameLogic.streakMultiplier > 0) {
                SceneRenderer.drawAnimation(graphics, hudSprite, n, n2, GameLogic.streakMultiplier, n6, false, true);
            }
        }
    }

    // draws the current frame's line and rectangle shapes scaled by scale/256
    public static final void drawFrameScaled(AnimationPlayer player, Graphics graphics, int n, int n2, int scale) {
        Animation frameData = player.getSprite();
        if (frameData == null) {
            return;
        }
        int[][] shapes = frameData.getFrame(player.getFrameIndex()).getCommands();
        int length = shapes.length;
        for (int i = 0; i < length; ++i) {
            int type = shapes[i][0];
            // Coordinates scale by scale / 256, so 384 turns a 10-pixel shape into 15. Types 3 and
            // 2 read indices 4 and 5 as width and height; type 4 reads them as the line's end
            // point.
            int n3 = shapes[i][2] * scale >> 8;
            int n4 = shapes[i][3] * scale >> 8;
            int n5 = shapes[i][4] * scale >> 8;
            int n6 = shapes[i][5] * scale >> 8;
            if (type == 4) {
                graphics.drawLine(n + n3, n2 + n4, n + n5, n2 + n6);
            } else if (type == 3) {
                graphics.drawRect(n + n3, n2 + n4, n5, n6);
            } else if (type == 2) {
                graphics.fillRect(n + n3, n2 + n4, n5, n6);
            }
        }
    }

    public static void drawItems() {
        // Gem markers show only while slot 11 is enabled and selected, or while radar runs.
        if (GameLogic.unlockedFlags[11] && GameLogic.pickTarget(GameLogic.menuSelection) == 11 || GameLogic.moveState != 0) {
            for (int i = 0; i < 3; ++i) {
                if (GameLogic.layoutB[i][1] != 0 && GameLogic.markerActive[i]) {
                    gemNode.setIdentity();
                    float f = SceneRenderer.toWorldZ(GameLogic.markerX(i));
                    float f2 = SceneRenderer.toWorldScale(GameLogic.markerY(i));
                    gemNode.postTranslate(f, 0.0f, f2);
                    float f3 = GameLogic.elapsedMillis % 1000;
                    gemNode.postRotate(f3 / 1000.0f, -1.0f, 0.0f, 0.0f);
                    gemNode.render2();
                }
            }
        }
        if (GameLogic.hitZones[0][0] == 1) {
            int n = (int)SceneRenderer.tileCenterX(0);
            int n2 = (int)SceneRenderer.toWorldScale(GameLogic.hitZones[0][2]);
            int n3 = 0;
            int n4 = (int)SceneRenderer.toWorldScale(GameLogic.hitZones[0][3]);
            // The width pulses by 1 ± 1/3.
            float f = 1.0f + (float)(GameLogic.sine(animTime >> 2) * 100 >> 12) / 300.0f;
            fadeAmount = f * GameLogic.tilePixelWidth;
            shadowNode.setIdentity();
            shadowNode.billboard = false;
            shadowNode.postTranslate(n, 0.0f, n2);
            shadowNode.postScale(f, 0.0f, (float)(n2 - n4) / SceneRenderer.toWorldY(1));
            shadowNode.setColor(0xFFFFFF);
            shadowNode.render2();
        }
        for (int i = 0; i < 1; ++i) {
            int n = GameLogic.targetZones[0][0] == 1 ? 1 : 0;
            int n2 = GameLogic.targetZones[0][6];
            if (n != 0 && n2 == 1) {
                int n3 = (int)SceneRenderer.toWorldZ(GameLogic.targetZones[0][1]);
                int n4 = 0;
                int n5 = (int)SceneRenderer.toWorldScale(GameLogic.targetZones[0][2]);
                float f = 0.3f + (float)(GameLogic.sine(animTime) * 100 >> 12) / 900.0f;
                frameNode.setIdentity();
                frameNode.postTranslate(n3, n4, n5);
                frameNode.postScale(f, 0.0f, 15.0f);
                frameNode.render2();
            }
        }
        for (int i = 0; i < 1; ++i) {
            if (GameLogic.movingPlatforms[i][0] == 1) {
                float f = SceneRenderer.toWorldZ(GameLogic.movingPlatforms[i][1]);
                float f2 = SceneRenderer.toWorldScale(GameLogic.movingPlatforms[i][3]);
                float f3 = SceneRenderer.toWorldZ(GameLogic.layoutA[0][4] + GameLogic.layoutA[0][14] / 2);
                float f4 = SceneRenderer.toWorldScale(GameLogic.layoutA[0][5]);
                int n = GameLogic.sine(animTime * 512 / 2000) * 30 >> 12;
                dotNode.setIdentity();
                dotNode.postTranslate(f, 0.0f, f2);
                dotNode.postRotate((float)n / 4000.0f, 0.2f, 1.0f, 0.2f);
                dotNode.render2();
                // Ten dots run from layoutA row 0's centre (j of 0) toward the tether point. j of
                // 10 is never reached; dotNode marks that end.
                for (int j = 0; j < 10; ++j) {
                    float f5 = f * (float)j / 10.0f + f3 * (float)(10 - j) / 10.0f;
                    float f6 = f2 * (float)j / 10.0f + f4 * (float)(10 - j) / 10.0f;
                    lineNode.setIdentity();
                    lineNode.postTranslate(f5, 0.0f, f6);
                    lineNode.render2();
                }
            }
        }
        SceneRenderer.drawPickups();
    }

    private static void drawPickups() {
        for (int i = 0; i < 2; ++i) {
            if (GameLogic.rotationTimer > 200) {
                int n = GameLogic.layoutA[0][4] + (i == 1 ? GameLogic.layoutA[0][14] : 0);
                int n2 = GameLogic.layoutA[0][5];
                float f = 1.0f * (float)(GameLogic.computeSwing(i) - 128) / 512.0f;
                // With p = min(1000, 1000 * (t - 200) / 700) / 1000, the scale 1.4 * sin(0.75 * pi
                // * p) peaks at 1.4 when p is 2/3 and ends at 0.99.
                float f2 = 1.4f * (float)Math.sin(2.356194490192345 * (double)Math.min(1000, 1000 * (GameLogic.rotationTimer - 200) / 700) / 1000.0);
                smokeNode.setIdentity();
                smokeNode.postTranslate(SceneRenderer.toWorldZ(n), 100.0f, SceneRenderer.toWorldScale(n2) + 20.0f);
                smokeNode.postRotate(f, 0.0f, 1.0f, 0.0f);
                smokeNode.postScale(f2, f2, f2);
                smokeNode.render2();
            }
        }
        // Alpha mode is on only for the pickup shadows and is switched back to no-depth mode
        // afterwards.
        shadowNode.applyAlphaMode();
        for (int i = 0; i < GameLogic.rotatingObstacles.length; ++i) {
            if (GameLogic.rotatingObstacles[i][3] == 1) {
                float f = SceneRenderer.toWorldZ(GameLogic.rotatingObstacles[i][0]);
                float f2 = SceneRenderer.toWorldScale(GameLogic.rotatingObstacles[i][1]);
                shadowNode.setIdentity();
                shadowNode.postTranslate(f, 0.0f, f2);
                shadowNode.postScale(0.2f, 0.2f, 0.2f);
                shadowNode.render2();
            }
        }
        shadowNode.applyNoDepthMode();
    }

    private static final void spawnBurst(int n, int n2, int n3, int n4, int n5, int n6, int n7, int n8) {
        // Effects use a ring buffer of 30 slots of ten ints. Slots are: 0 active, 1-3 position, 4
        // age after the delay, 5 delay, 6 delay elapsed, 7 argument n7, 8 packed kind, 9 owner
        // tile index.
        int n9 = effectSlot * 10;
        effectTable[n9 + 0] = 1;
        effectTable[n9 + 1] = n;
        effectTable[n9 + 2] = n2;
        effectTable[n9 + 3] = n3;
        // The low 16 bits hold the model kind read by drawBursts, and the high 16 bits hold the
        // flag updateBursts tests for 1. n4 must be non-negative and fit in 16 bits, or the two
        // halves mix.
        effectTable[n9 + 8] = n4 + (n5 << 16);
        effectTable[n9 + 4] = 0;
        effectTable[n9 + 5] = n6;
        effectTable[n9 + 6] = 0;
        effectTable[n9 + 7] = n7;
        effectTable[n9 + 9] = n8;
        ++effectSlot;
        effectSlot %= 30;
    }

    public static final void clearBursts() {
        for (int i = 0; i < 30; ++i) {
            SceneRenderer.effectTable[i * 10 + 0] = 0;
        }
    }

    public static final void updateBursts(int n) {
        for (int i = 0; i < 30; ++i) {
            int n2 = i * 10;
            if (effectTable[n2 + 0] == 1) {
                // While the delay runs, the age stays at 0. A burst created with delay 0, as
                // playAttack does, goes straight to aging and never fires the ring pair below.
                if (effectTable[n2 + 6] < effectTable[n2 + 5]) {
                    effectTable[n2 + 6] += n;
                    // The ring pair fires once, on the tick that finishes the delay, and only when
                    // the high half of slot 8 is 1.
                    if (effectTable[n2 + 6] >= effectTable[n2 + 5] && (effectTable[n2 + 8] >> 16 & 0xFFFF) == 1) {
                        SceneRenderer.drawFadeShape(effectTable[n2 + 1], effectTable[n2 + 2], 10, 200, 300 + Math.abs(GameLogic.nextRandomSeed() % 200), 10, 0, 1);
                        SceneRenderer.drawFadeShape(effectTable[n2 + 1], effectTable[n2 + 2], 10, 200, 300 + Math.abs(GameLogic.nextRandomSeed() % 200), 15, 150 + Math.abs(GameLogic.nextRandomSeed() % 100), 1);
                    }
                } else {
                    effectTable[n2 + 4] += n;
                    // The slot frees itself once the age passes 600.
                    if (effectTable[n2 + 4] > 600) {
                        effectTable[n2 + 0] = 0;
                    }
                }
            }
        }
    }

    private static final void drawFadeShape(int n, int n2, int n3, int n4, int n5, int n6, int n7, int n8) {
        // Rings use a ring buffer of 15 slots of ten ints, so the sixteenth call overwrites the
        // oldest. Slots are: 0-1 x and z, 2-3 start and end size, 4 age, 5 duration, 6 style, 7
        // thickness, 8 delay, 9 delay elapsed.
        int n9 = burstIndex * 10;
        burstTable[n9 + 0] = n;
        burstTable[n9 + 1] = n2;
        burstTable[n9 + 2] = n3;
        burstTable[n9 + 3] = n4;
        burstTable[n9 + 4] = 0;
        burstTable[n9 + 5] = n5;
        // The argument order differs from the slot order: n6 is the thickness, n7 the delay and n8
        // the style.
        burstTable[n9 + 7] = n6;
        burstTable[n9 + 6] = n8;
        burstTable[n9 + 8] = n7;
        burstTable[n9 + 9] = 0;
        ++burstIndex;
        burstIndex %= 15;
    }

    private static final void tickRings(int n) {
        for (int i = 0; i < 15; ++i) {
            int n2 = i * 10;
            // The delay is counted first, and only then does the age advance. The age keeps
            // growing past the duration; drawRings stops drawing once it does.
            if (burstTable[n2 + 9] < burstTable[n2 + 8]) {
                burstTable[n2 + 9] += n;
            } else {
                burstTable[n2 + 4] += n;
                if (burstTable[n2 + 4] < burstTable[n2 + 5]) {
                }
            }
        }
    }

    private static final void drawRings(Graphics graphics) {
        for (int i = 0; i < 15; ++i) {
            int n = i * 10;
            // A ring is drawn only after its delay (slots 8 and 9) has run out and while its age
            // (slot 4) is below its duration (slot 5).
            if (burstTable[n + 4] < burstTable[n + 5] && burstTable[n + 9] >= burstTable[n + 8]) {
                int n2 = burstTable[n + 4];
                int n3 = burstTable[n + 5];
                int n4 = burstTable[n + 2];
                int n5 = burstTable[n + 3];
                int n6 = burstTable[n + 0];
                int n7 = burstTable[n + 1];
                SceneRenderer.pointBuffer[0] = n6;
                SceneRenderer.pointBuffer[1] = 0.0f;
                SceneRenderer.pointBuffer[2] = n7;
                SceneRenderer.pointBuffer[3] = 1.0f;
                RenderState.projectPoint(SceneRenderer.pointBuffer);
                int n8 = (int)SceneRenderer.pointBuffer[0];
                int n9 = (int)SceneRenderer.pointBuffer[1];
                int n10 = burstTable[n + 7];
                int n11 = burstTable[n + 6];
                graphics.setColor(0xFFFFFF);
                if (n11 == 2) {
                    // Style 2 interpolates a size from slot 2 to slot 3 and draws at 8192 divided
                    // by it, so a shrinking size grows on screen. playAttack's 512 to 50 with
                    // thickness 24 goes from a half-width of 16 to 163, with an outer edge of 8192
                    // / 26 = 315 at the end.
                    int n12 = n4 + (n5 - n4) * n2 / n3;
                    // The interpolated size must never be 0 or equal to the thickness, or one of
                    // these divisions is by zero.
                    int n13 = 8192 / n12;
                    int n14 = 8192 / n12;
                    int n15 = 8192 / (n12 - n10);
                    int n16 = 8192 / (n12 - n10);
                    // The top and bottom bands span the outer width; the left and right bands fill
                    // only between the inner and outer edges.
                    graphics.fillRect(n8 - n15, n9 - n16, 2 * Math.abs(n15), Math.abs(n16 - n14));
                    graphics.fillRect(n8 - n15, n9 + n14, 2 * Math.abs(n15), Math.abs(n16 - n14));
                    graphics.fillRect(n8 - n15, n9 - n14, n15 - n13, 2 * n14);
                    graphics.fillRect(n8 + n13, n9 - n14, n15 - n13, 2 * n14);
                } else if (n11 == 1) {
                    // Style 1 is a square outline of half-size n12 with the thickness added
                    // outside it. updateBursts uses sizes from 10 to 200.
                    int n12 = n4 + (n5 - n4) * n2 / n3;
                    graphics.fillRect(n8 - n12 - n10, n9 - n12 - n10, n12 + n10 << 1, n10);
                    graphics.fillRect(n8 - n12 - n10, n9 + n12, n12 + n10 << 1, n10);
                    graphics.fillRect(n8 - n12 - n10, n9 - n12, n10, n12 << 1);
                    graphics.fillRect(n8 + n12, n9 - n12, n10, n12 << 1);
                }
            }
        }
        graphics.setColor(0xFFFFFF);
    }

    public static final void setPhase(int n) {
        switch (n) {
            case 2: {
                tutorialShown = false;
                break;
            }
            default: {
                break;
            }
        }
        phase = n;
        phaseCounter = 0;
    }

    private static final void tickPhase(int n) {
        phaseCounter += n;
        // Phase 2 ends after 1300 and calls endTransition, phase 3 ends after 1000 and phase 4
        // after 500; all three return to phase 1.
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

    public static void updateBackgroundAnimation(int n, boolean bl) {
        bobTimer -= n;
        // The sway bounces one pixel per call between a quarter and three quarters of the width,
        // and between 40 and 60 percent of the height. A 240 by 320 screen gives x 60..180 and y
        // 128..192.
        if (swayX <= halfWidthOffset) {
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
        if (bl) {
            sprite = sceneF;
        } else {
            sprite = SceneRenderer.currentSceneSprite();
        }
        // The frame index ping-pongs through the sprite's frames every 200.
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

    public static void update(int n) {
        barSpriteC.advance(n);
        barSpriteB.advance(n);
        barSpriteA.advance(n);
        dangerTime = Math.max(0, dangerTime - n);
        scoreValue = Math.max(0, scoreValue - n);
        if (dangerTime <= 0) {
            dangerCount = 0;
        }
        // A dangerCount above 10 sets scoreValue to 10000 and restarts the count. The count also
        // clears whenever dangerTime runs out.
        if (dangerCount > 10) {
            dangerCount = 0;
            scoreValue = 10000;
        }
        SceneRenderer.tickPhase(n);
        SceneRenderer.updateCamera(n);
        flashTime = Math.max(0, flashTime - n);
        for (int i = 0; i < pointsArray.length; ++i) {
            SceneRenderer.pointsArray[i] = Math.max(0, pointsArray[i] - n);
        }
        if (fadeActive != 0) {
            fadeTimer += n;
            if (fadeTimer >= fadeLimit) {
                fadeActive = 0;
            }
        }
        cycleTime += n;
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
        reloadTimer = Math.max(0, reloadTimer - n);
        // Every 100, each active unit spawns trail particles while boost or shield is on, at the
        // positions saved by the last paint.
        if (reloadTimer == 0) {
            reloadTimer = 100;
            for (int i = 0; i < 3; ++i) {
                if (GameLogic.layoutB[i][1] != 0 && (SceneRenderer.isBoostActive() || SceneRenderer.isShielded())) {
                    SceneRenderer.spawnParticle(5 + i, cellStates[i][0], cellStates[i][1], cellStates[i][2], 1, 1);
                }
            }
        }
        SceneRenderer.updateQuake(n);
        for (int i = 0; i < burstColors.length; ++i) {
            if (spriteArray[i] != null) {
                spriteArray[i].advance(n);
            }
        }
        animTime += n;
        SceneRenderer.updateBursts(n);
        SceneRenderer.tickTimers(n);
        SceneRenderer.tickRings(n);
        SceneRenderer.updateParticles(n);
        SceneRenderer.updateMessage(n);
        SceneRenderer.tickParticles(n);
        SceneRenderer.fadePopups(n);
        SceneRenderer.tickShake(n);
        SceneRenderer.decay(n);
        if (comboActive) {
            comboTimer += n;
            if (comboTimer > 2000) {
                comboActive = false;
                comboTimer = 0;
            }
        }
    }

    public static void updateQuake(int n) {
        // Offsets are cleared on every call so the shake never builds up.
        shakeX = 0.0f;
        shakeY = 0.0f;
        shakeLookX = 0.0f;
        shakeLookY = 0.0f;
        if (quakeLevel > 0) {
            int min = Math.min(500, quakeLevel);
            // The offset is (r % 2000 - 1000) * level / 10000. With level 500, a remainder of 1999
            // gives 49.95.
            shakeX = (float)((GameLogic.randomAbs() % 2000 - 1000) * min) / 10000.0f;
            shakeY = (float)((GameLogic.randomAbs() % 2000 - 1000) * min) / 10000.0f;
        }
        // Magnet overrides the quake with a level of 800.
        if (GameLogic.magnetTimer > 0) {
            int n2 = 800;
            shakeX = (float)((GameLogic.randomAbs() % 2000 - 1000) * n2) / 10000.0f;
            shakeY = (float)((GameLogic.randomAbs() % 2000 - 1000) * n2) / 10000.0f;
        }
        quakeLevel = Math.max(0, quakeLevel - n);
    }

    public static final int packColor(int n, int n2, int n3) {
        return n << 16 | n2 << 8 | n3;
    }

    public static final void startGlow(int n) {
        SceneRenderer.pointsArray[n] = 300;
    }

    // mixes two RGB colors, weight 0..255 towards the second
    public static final int blendColor(int n, int n2, int n3) {
        // Green is mixed on its own, while red and blue share one multiply through the 0xFF00FF
        // mask. The 8-bit gap between red and blue holds each product, so the shift by 8 divides
        // both by 256 at once. Mixing 0x000000 and 0xFFFFFF with weight 128 gives 0x7F7F7F.
        return ((n2 >> 8 & 0xFF) * n3 + (n >> 8 & 0xFF) * (255 - n3) & 0xFF00) + ((n2 & 0xFF00FF) * n3 + (n & 0xFF00FF) * (255 - n3) >> 8 & 0xFF00FF);
    }

    public static void drawAnimation(Graphics graphics, AnimationPlayer player, int n, int n2, int n3, int n4, boolean bl, boolean bl2) {
        int n5 = player.getWidth() * n4 >> 8;
        int n6 = 1;
        int n7 = 10;
        // With bl2 the row is centred on n. x moves right by half the total width because digits
        // are drawn leftwards from there.
        if (bl2) {
            int n8 = 0;
            if (n3 == 0) {
                n8 = 1;
            } else {
                int n9 = n3;
                while (n9 != 0) {
                    n9 /= 10;
                    ++n8;
                }
            }
            n += n8 * n5 + (n8 - 1) * n6 >> 1;
        }
        int n8 = n;
        int n9 = n2;
        // Zero draws a single frame 0, and negative values draw no digits.
        if (n3 == 0) {
            player.setFrame(0);
            SceneRenderer.drawFrameScaled(player, graphics, n8, n9, n4);
        } else {
            while (n3 > 0) {
                int n10 = n3 % 10;
                n3 /= 10;
                if (n10 >= 0 && n10 < n7) {
                    player.setFrame(n10);
                    SceneRenderer.drawFrameScaled(player, graphics, n8, n9, n4);
                }
                n8 -= n5 + n6;
            }
        }
        // Frame 10 is appended at the left end.
        if (bl) {
            player.setFrame(10);
            SceneRenderer.drawFrameScaled(player, graphics, n8, n9, n4);
        }
    }

    public static float getFocusWeight(boolean bl) {
        float f;
        float f2;
        float f3;
        if (bl) {
            f = SceneRenderer.toWorldX(GameLogic.focusTile.getCellX()) - SceneRenderer.getCameraX();
            f2 = -SceneRenderer.getCameraY();
            f3 = SceneRenderer.toWorldY(GameLogic.focusTile.getCellY()) - SceneRenderer.getCameraZ();
        } else {
            // Columns 6 and 7 are subtracted after scaling by 25/256.
            int n = GameLogic.layoutB[SceneRenderer.findActiveUnit()][4] - (GameLogic.layoutB[SceneRenderer.findActiveUnit()][6] * 25 >> 8);
            int n2 = GameLogic.layoutB[SceneRenderer.findActiveUnit()][5] - (GameLogic.layoutB[SceneRenderer.findActiveUnit()][7] * 25 >> 8);
            f = SceneRenderer.toWorldX(GameLogic.focusTile.getCellX()) - SceneRenderer.toWorldZ(n);
            f2 = -SceneRenderer.getCameraY();
            f3 = SceneRenderer.toWorldY(GameLogic.focusTile.getCellY()) - SceneRenderer.toWorldScale(n2);
        }
        // The weight is 1 at the focus and 0 at toWorldY(3) or beyond. It is then eased to (1 - (1
        // - w)^2) * 0.8, so w of 0.5 gives 0.6 and the maximum is 0.8.
        float f4 = 1.0f - (float)Math.sqrt(f * f + f2 * f2 + f3 * f3) / SceneRenderer.toWorldY(3);
        if (f4 < 0.0f) {
            f4 = 0.0f;
        }
        float f5 = 1.0f - f4;
        return (1.0f - f5 * f5) * 0.8f;
    }

    private static float getTargetX() {
        float f = SceneRenderer.toWorldX(10) + (SceneRenderer.tileCenterX(0) - SceneRenderer.toWorldX(10)) * 0.6f + shakeX;
        if (GameLogic.hasSingleTarget()) {
            return f + (SceneRenderer.getCameraX() - f) * SceneRenderer.getFocusWeight(true);
        }
        return f;
    }

    private static float getTargetY() {
        float f = 2810.0f;
        if (GameLogic.hasSingleTarget()) {
            return f + (SceneRenderer.getCameraY() - f) * SceneRenderer.getFocusWeight(true);
        }
        return f;
    }

    private static float getTargetZ() {
        float f = 1551.0f + SceneRenderer.toWorldY(10) + SceneRenderer.toWorldScale(GameLogic.layoutB[0][5]) * 0.1f + shakeY;
        if (GameLogic.hasSingleTarget()) {
            return f + (SceneRenderer.getCameraZ() - f) * SceneRenderer.getFocusWeight(true);
        }
        return f;
    }

    private static float getFallLookZ() {
        return SceneRenderer.toWorldY(10) - GameLogic.phaseTimer * 1000 / 1000;
    }

    private static float getIntroX() {
        return SceneRenderer.getTargetX();
    }

    private static float getIntroY() {
        // phaseDuration must be non-zero; callers use this only under a phaseDuration check. The
        // camera starts 4000 below the target, and the gap falls with the square of the remaining
        // fraction: half left gives 1000.
        float f = (float)(GameLogic.phaseDuration - GameLogic.phaseElapsed) / (float)GameLogic.phaseDuration;
        return SceneRenderer.getTargetY() - f * f * 4000.0f;
    }

    private static float getIntroZ() {
        int n = GameLogic.phaseDuration - GameLogic.phaseElapsed;
        return SceneRenderer.getTargetZ() + SceneRenderer.toWorldY(15) * (float)n / (float)GameLogic.phaseDuration;
    }

    private static float getAimX() {
        return SceneRenderer.getTargetX();
    }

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
        int n = GameLogic.phaseDuration - GameLogic.phaseElapsed;
        // This is integer division, and phaseDuration must be non-zero.
        return SceneRenderer.getTargetY() - n * 2510 / GameLogic.phaseDuration;
    }

    private static float getIdleZ() {
        int n = GameLogic.phaseDuration - GameLogic.phaseElapsed;
        return SceneRenderer.getTargetZ() - n * 510 / GameLogic.phaseDuration;
    }

    public static void applyCamera() {
        RenderState.lookAt(camX + shakeX, camY, camZ + shakeY, lookX + shakeLookX, lookY, lookZ + shakeLookY, 0.0f, 1.0f, 0.0f);
    }

    public static final int findActiveUnit() {
        // Returns the first active row, or 0 if none is active.
        for (int i = 0; i < 3; ++i) {
            if (GameLogic.layoutB[i][1] != 0) {
                return i;
            }
        }
        return 0;
    }

    public static void updateCamera(int n) {
        float f = 4.0f;
        int n2 = 0;
        float f2 = SceneRenderer.getTargetX();
        float f3 = SceneRenderer.getTargetY();
        float f4 = SceneRenderer.getTargetZ();
        // The look point sits 40 percent of the way from the centre toWorldX(10) toward
        // tileCenterX(0); getTargetX puts the camera at 60 percent.
        float f5 = SceneRenderer.toWorldX(10) + (SceneRenderer.tileCenterX(0) - SceneRenderer.toWorldX(10)) * 0.4f + shakeLookX;
        float f6 = 0.0f;
        float f7 = SceneRenderer.toWorldY(10) + shakeLookY;
        if (GameLogic.hasSingleTarget()) {
            int n3 = 0;
            for (int i = 0; i < 3; ++i) {
                if (GameLogic.layoutB[i][1] != 0) {
                    ++n3;
                }
            }
            // With exactly one active unit, the rate drops to 3 and the look point blends toward
            // that unit.
            if (n3 == 1) {
                f = 3.0f;
                f5 += (SceneRenderer.getCameraX() - f5) * SceneRenderer.getFocusWeight(true);
                f6 += (SceneRenderer.getCameraY() - f6) * SceneRenderer.getFocusWeight(true);
                f7 += (SceneRenderer.getCameraZ() - f7) * SceneRenderer.getFocusWeight(true);
            }
        }
        if (GameLogic.currentState == 14) {
            f4 -= (float)(GameLogic.phaseTimer * 3700 / 1000);
            f7 -= (float)(GameLogic.phaseTimer * 3700 / 1000);
            // In state 14, timeFraction decays by 2.5 per 1000.
            GameLogic.timeFraction = Math.max(GameLogic.timeFraction - 2.5f * (float)n / 1000.0f, 0.0f);
        } else if (GameLogic.currentState == 15) {
            f2 = SceneRenderer.getAimX();
            f3 = SceneRenderer.getAimY();
            f4 = SceneRenderer.getAimZ();
            f6 -= (float)GameLogic.phaseTimer * SceneRenderer.toWorldY(10) / 1000.0f;
            f7 = SceneRenderer.getFallLookZ();
        } else if (GameLogic.currentState != 16 && GameLogic.currentState != 17) {
            int n3 = (int)SceneRenderer.toWorldX(10);
            int n4 = (int)SceneRenderer.toWorldY(8);
            if (GameLogic.timeFraction > 0.01f) {
                int n5;
                for (n5 = 0; n5 < 3 && GameLogic.layoutB[n5][1] == 0; ++n5) {
                }
                // The empty loop above finds the first active row; when none is active it falls
                // back to row 0.
                if (n5 == 3) {
                    n5 = 0;
                }
                float f8 = SceneRenderer.toWorldZ(GameLogic.layoutB[n5][4]);
                float f9 = SceneRenderer.toWorldScale(GameLogic.layoutB[n5][5]);
                float f10 = f8 + (SceneRenderer.tileCenterX(0) - f8) * 0.3f;
                float f11 = 0.4f * SceneRenderer.getTargetY();
                float f12 = f9 + 7 * GameLogic.tilePixelHeight * 0.277f;
                f2 += (f10 - f2) * GameLogic.timeFraction;
                f3 += (f11 - f3) * GameLogic.timeFraction;
                f4 += (f12 - f4) * GameLogic.timeFraction;
                f5 += (f8 - f5) * GameLogic.timeFraction;
                f7 += (f9 - f7) * GameLogic.timeFraction;
            }
            if (GameLogic.wobbleTimer > 0) {
                // The angle is wobbleTimer * 1024 / 8000, so 8000 left gives 1024. wobbleLevel 1 eases
                // the angle with a square and pulses the radius factor n6 between 192 and 320.
                int n5 = GameLogic.wobbleTimer * 512 * 2 / 8000;
                int n6 = 256;
                if (GameLogic.wobbleLevel == 1) {
                    float f8 = (float)n5 / 1024.0f;
                    float f9 = f8 * f8 * 2048.0f;
                    n5 = GameLogic.sine((int)f9) * 48 >> 12;
                    n6 = (GameLogic.sine((int)f9 * 2) * 64 >> 12) + 256;
                }
                // rotate the camera position around the board center
                int n7 = (int)(f2 - (float)n3) * n6 >> 8;
                int n8 = (int)(f4 - (float)n4) * n6 >> 8;
                float f8 = (GameLogic.cosine(n5) * n7 >> 12) - (GameLogic.sine(n5) * n8 >> 12);
                float f9 = (GameLogic.sine(n5) * n7 >> 12) + (GameLogic.cosine(n5) * n8 >> 12);
                f2 = f8 + (float)n3;
                f4 = f9 + (float)n4;
            }
            if (phase == 2) {
                n2 = 1;
                // Phase 2 raises the camera height from 500 to the target over phaseCounter
                // 0..1300, the same length tickPhase gives phase 2.
                f3 = 500.0f + (f3 - 500.0f) * (float)phaseCounter / 1300.0f;
            }
            if (GameLogic.phaseDuration != 0) {
                switch (GameLogic.stateSwitchFlag) {
                    case 1: {
                        n2 = 1;
                        float f8 = f6 - (float)(GameLogic.phaseDuration - GameLogic.phaseElapsed) / (float)GameLogic.phaseDuration * 2000.0f;
                        f2 = SceneRenderer.getIntroX();
                        f3 = SceneRenderer.getIntroY();
                        f4 = SceneRenderer.getIntroZ();
                        f6 = f8;
                        break;
                    }
                    case 2: {
                        n2 = 1;
                        float f8 = f6 + (float)(GameLogic.phaseDuration - GameLogic.phaseElapsed) / (float)GameLogic.phaseDuration * 2000.0f;
                        f2 = SceneRenderer.getIdleX();
                        f3 = SceneRenderer.getIdleY();
                        f4 = SceneRenderer.getIdleZ();
                        f6 = f8;
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        } else {
            // In states 16 and 17, the camera and the look point both rise with phaseTimer.
            f3 += (float)GameLogic.phaseTimer * SceneRenderer.toWorldY(20) / 1000.0f;
            f6 += (float)GameLogic.phaseTimer * SceneRenderer.toWorldY(20) / 1000.0f;
        }
        // The smoothing factor is min(0.5, f * n / 1000): f of 4 with n of 50 gives 0.2. Long
        // frames are capped at moving halfway.
        float min = Math.min(0.5f, f * (float)n / 1000.0f);
        // Transitions snap the camera instead of smoothing it, and clear timeFraction.
        if (n2 != 0) {
            GameLogic.timeFraction = 0.0f;
            camX = f2;
            camY = f3;
            camZ = f4;
            lookX = f5;
            lookY = f6;
            lookZ = f7;
        } else {
            camX = camX * (1.0f - min) + f2 * min;
            camY = camY * (1.0f - min) + f3 * min;
            camZ = camZ * (1.0f - min) + f4 * min;
            lookX = lookX * (1.0f - min) + f5 * min;
            lookY = lookY * (1.0f - min) + f6 * min;
            lookZ = lookZ * (1.0f - min) + f7 * min;
        }
    }

    public static final void drawBursts() {
        for (int i = 0; i < 30; ++i) {
            int n = i * 10;
            if (effectTable[n + 0] == 1) {
                int n2 = effectTable[n + 8] & 0xFFFF;
                // Kind 2 uses row 1, kind 3 uses row 0 and anything else row 2, all in column 7,
                // which loadTurrets builds in every row.
                MeshSprite node = turretModels[2][7];
                switch (n2) {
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
                // A burst shows only during the first 150 of its age, dimming from 255 toward 192
                // by the formula below. Its slot stays busy until the age passes 600.
                if (effectTable[n + 6] >= effectTable[n + 5] && effectTable[n + 4] < 150) {
                    transform.setIdentity();
                    transform.postTranslate(effectTable[n + 1], effectTable[n + 2], effectTable[n + 3]);
                    int n3 = 255 - effectTable[n + 4] * 255 / 600;
                    node.setColor(n3 << 16 | n3 << 8 | n3);
                    node.setIdentity();
                    node.postTranslate(effectTable[n + 1], effectTable[n + 2], effectTable[n + 3]);
                    node.setAppearance(defaultAppearance);
                    node.render2();
                    // The tint goes back to white because drawObjects uses the same model
                    // instances.
                    node.setColor(0xFFFFFF);
                }
            }
        }
    }

    private static final void setColors(int n, MeshSprite[] nodes) {
        for (int i = 0; i < nodes.length; ++i) {
            nodes[i].setColor(n);
        }
    }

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
                if (running) {
                    SceneRenderer.drawUnit(graphics, GameLogic.layoutC[i]);
                }
            }
            SceneRenderer.drawPopups(graphics);
            if (!GameLogic.paused) {
                SceneRenderer.drawHud(graphics);
            }
            SceneRenderer.drawShakeNumber(graphics);
            if (phase == 3) {
                SceneRenderer.drawFade(graphics, phaseCounter, 900);
            } else if (GameLogic.bonusRemaining > 0) {
                SceneRenderer.drawFade(graphics, GameLogic.bonusRemaining, 800);
            }
            graphics.setColor(0);
            FrameStats.drawEnd = (int)System.currentTimeMillis();
            if (GameLogic.reserveTimer > 0) {
                int n = 1 + GameLogic.reserveTimer / 1000;
                int n2 = GameLogic.reserveTimer % 1000;
                hudSprite.setFrame(n);
                int n3 = screenWidth >> 1;
                int n4 = screenHeight / 3;
                graphics.setColor(0xFFFFFF);
                SceneRenderer.drawAnimation(graphics, hudSprite, n3, n4, n, 256 + n2, false, true);
            }
            if (GameLogic.paused) {
                SceneRenderer.drawMenu(graphics);
            }
            Config.resetMode(6);
            Config.resetMode(2);
            return;
        }
    }

    private static final void drawMenu(Graphics graphics) {
        int n = GameLogic.mainScreen.getWidth() + 0;
        int n2 = GameLogic.mainScreen.getHeight() + 0;
        if (GameLogic.usingMainScreen) {
            n = GameLogic.messageScreen.getWidth() + 0;
            n2 = GameLogic.messageScreen.getHeight() + 0;
        }
        SceneRenderer.drawFramedPanel(graphics, GameLogic.dialogX - 0, GameLogic.dialogY - 0, n, n2);
        if (GameLogic.usingMainScreen) {
            GameLogic.messageScreen.renderAt(graphics, GameLogic.dialogX, GameLogic.dialogY);
        } else {
            GameLogic.mainScreen.renderAt(graphics, GameLogic.dialogX, GameLogic.dialogY);
        }
    }

    protected static void drawFramedPanel(Graphics graphics, int n, int n2, int n3, int n4) {
        SceneRenderer.drawDimmer(graphics, n, n2, n3, n4);
        if (tileSprite != null) {
            graphics.setClip(n, 0, n3, Display2.getHeight());
            // Frames 0-8 form a 3x3 border: 1 and 7 are the top and bottom edges, 3 and 5 the
            // sides, and 0, 2, 6 and 8 the corners. Edges are drawn first under clips, corners
            // last over the edge ends. tileWidth and tileHeight must be positive or these loops
            // never end.
            for (int i = n; i <= n + n3; i += tileWidth) {
                tileSprite.setFrame(1);
                tileSprite.paint(graphics, i, n2);
                tileSprite.setFrame(7);
                tileSprite.paint(graphics, i, n2 + n4);
            }
            graphics.setClip(0, n2, Display2.getWidth(), n4);
            for (int i = n2; i <= n2 + n4; i += tileHeight) {
                tileSprite.setFrame(3);
                tileSprite.paint(graphics, n, i);
                tileSprite.setFrame(5);
                tileSprite.paint(graphics, n + n3, i);
            }
            graphics.setClip(0, 0, Display2.getWidth(), Display2.getHeight());
            tileSprite.setFrame(0);
            tileSprite.paint(graphics, n, n2);
            tileSprite.setFrame(2);
            tileSprite.paint(graphics, n + n3, n2);
            tileSprite.setFrame(6);
            tileSprite.paint(graphics, n, n2 + n4);
            tileSprite.setFrame(8);
            tileSprite.paint(graphics, n + n3, n2 + n4);
        }
    }

    public static final void drawDimmer(Graphics graphics, int n, int n2, int n3, int n4) {
        int width = Display2.getWidth();
        int height = Display2.getHeight();
        if (blurBuffer == null) {
            blurWidth = width >> 3;
            // A width of 130 gives 16 + 2 = 18. The screen must be at least 8 pixels each way, or
            // the modulo divides by zero.
            blurWidth += width % blurWidth;
            blurHeight = height >> 3;
            blurHeight += height % blurHeight;
            blurBuffer = new int[blurWidth * blurHeight];
            int length = blurBuffer.length;
            while (--length >= 0) {
                // The buffer is filled once with a single ARGB value and drawn with alpha
                // processing.
                SceneRenderer.blurBuffer[length] = -1509947318;
            }
        }
        // Only tiles that start inside the panel: the emulator's drawRGB ignores the clip.
        graphics.setClip(n, n2, n3, n4);
        for (int i = n2; i < n2 + n4; i += blurHeight) {
            for (int j = n; j < n + n3; j += blurWidth) {
                graphics.drawRGB(blurBuffer, 0, blurWidth, j, i, blurWidth, blurHeight, true);
            }
        }
    }

    private static void drawBonusRing() {
        if (GameLogic.bonusRemaining > 0) {
            // n is remaining * 1200 / 1600, so 1600 left gives 1200 and a scale of 9.475.
            int n = GameLogic.bonusRemaining * 4 * 300 / 1600;
            int n2 = GameLogic.firstActiveIndex();
            float f = SceneRenderer.toWorldZ(GameLogic.layoutB[n2][4]);
            float f2 = SceneRenderer.toWorldScale(GameLogic.layoutB[n2][5]);
            flagNode.billboard = false;
            flagNode.setIdentity();
            flagNode.postTranslate(f, 0.0f, f2);
            flagNode.postScale(0.1f + (float)n * 0.0078125f, 1.0f, 0.1f + (float)n * 0.0078125f);
            flagNode.render2();
        }
    }

    private static final void initParticleBuffer() {
        zoneCells = new int[225];
        SceneRenderer.clearParticleBuffer();
    }

    private static final void clearParticleBuffer() {
        for (int i = 0; i < 225; ++i) {
            SceneRenderer.zoneCells[i] = 0;
        }
    }

    public static final void spawnParticle(int n, int n2, int n3, int n4, int n5, int n6) {
        int n7 = -1;
        int n8 = n5;
        // A slot is free when its repeat count (index 10) is zero or less. Each free slot found
        // takes the origin, the repeat count and the type, until n5 slots are filled or all 15
        // have been scanned.
        for (int i = 0; i < 15; ++i) {
            int n9 = i * 15;
            if (zoneCells[n9 + 10] <= 0) {
                --n8;
                if (n7 == -1) {
                    n7 = i;
                }
                SceneRenderer.zoneCells[n9 + 12] = n2;
                SceneRenderer.zoneCells[n9 + 13] = n3;
                SceneRenderer.zoneCells[n9 + 14] = n4;
                SceneRenderer.zoneCells[n9 + 10] = n6;
                SceneRenderer.resetParticle(i, n);
            }
            // This check sits after the slot test. With n5 of 0 or less, only slot 0 can be taken,
            // and scanning stops after it.
            if (n8 <= 0) break;
        }
    }

    public static final void tickParticles(int n) {
        for (int i = 0; i < 15; ++i) {
            int n2 = i * 15;
            if (zoneCells[n2 + 10] > 0) {
                int n3 = zoneCells[n2 + 3];
                int n4 = zoneCells[n2 + 4];
                int n5 = zoneCells[n2 + 5];
                // The old velocity is saved before acceleration is added, so the position moves by
                // the previous tick's velocity.
                zoneCells[n2 + 3] += zoneCells[n2 + 6] * n;
                zoneCells[n2 + 4] += zoneCells[n2 + 7] * n;
                zoneCells[n2 + 5] += zoneCells[n2 + 8] * n;
                zoneCells[n2 + 0] += n3 * n;
                zoneCells[n2 + 1] += n4 * n;
                zoneCells[n2 + 2] += n5 * n;
                zoneCells[n2 + 9] -= n;
                // When life runs below zero, one repeat is spent and the slot restarts with the
                // same type. At zero repeats the slot becomes free for spawnParticle.
                if (zoneCells[n2 + 9] < 0) {
                    zoneCells[n2 + 10]--;
                    SceneRenderer.resetParticle(i, zoneCells[n2 + 11]);
                }
            }
        }
    }

    // layout: position 0-2, velocity 3-5, acceleration 6-8, life 9, repeats 10, type 11, origin 12-14
    public static final void resetParticle(int n, int n2) {
        int n3 = n * 15;
        SceneRenderer.zoneCells[n3 + 11] = n2;
        int n4 = 0;
        // Only the low byte of the type selects the motion; index 11 keeps the full value.
        int n5 = n2 & 0xFF;
        switch (n5) {
            case 0: {
                SceneRenderer.zoneCells[n3 + 0] = 0;
                SceneRenderer.zoneCells[n3 + 1] = 0;
                SceneRenderer.zoneCells[n3 + 2] = 0;
                int n6 = GameLogic.randomAbs() % 512;
                int n7 = GameLogic.randomAbs() % 3000;
                SceneRenderer.zoneCells[n3 + 3] = GameLogic.cosine(n6) * n7 >> 12;
                SceneRenderer.zoneCells[n3 + 4] = Math.min(2000 + Math.abs(GameLogic.sine(n6) * n7 * 6 >> 12), 5000);
                SceneRenderer.zoneCells[n3 + 5] = GameLogic.sine(n6) * n7 >> 12;
                SceneRenderer.zoneCells[n3 + 6] = 0;
                SceneRenderer.zoneCells[n3 + 7] = -10;
                SceneRenderer.zoneCells[n3 + 8] = 0;
                SceneRenderer.zoneCells[n3 + 9] = 500 + GameLogic.randomAbs() % 500;
                break;
            }
            case 1: {
                SceneRenderer.zoneCells[n3 + 0] = 0;
                SceneRenderer.zoneCells[n3 + 1] = 0;
                SceneRenderer.zoneCells[n3 + 2] = 0;
                SceneRenderer.zoneCells[n3 + 3] = 0;
                SceneRenderer.zoneCells[n3 + 4] = 0;
                SceneRenderer.zoneCells[n3 + 5] = 0;
                SceneRenderer.zoneCells[n3 + 6] = 0;
                SceneRenderer.zoneCells[n3 + 7] = 0;
                SceneRenderer.zoneCells[n3 + 8] = 0;
                SceneRenderer.zoneCells[n3 + 9] = 400;
                break;
            }
            case 2: {
                // Types 2 to 4 are screen-space sparks. Their positions are fractions of 65536
                // that drawSparks scales to the screen, so 65536 is one full width or height. Type
                // 2 starts up to a screen height below the origin and rises.
                SceneRenderer.zoneCells[n3 + 0] = GameLogic.randomAbs() % 65536;
                SceneRenderer.zoneCells[n3 + 1] = 65536 + GameLogic.randomAbs() % 65536;
                SceneRenderer.zoneCells[n3 + 2] = 0;
                SceneRenderer.zoneCells[n3 + 3] = 0;
                SceneRenderer.zoneCells[n3 + 4] = -100 - Math.abs(GameLogic.randomAbs() % 100);
                SceneRenderer.zoneCells[n3 + 5] = 0;
                SceneRenderer.zoneCells[n3 + 6] = 0;
                SceneRenderer.zoneCells[n3 + 7] = 0;
                SceneRenderer.zoneCells[n3 + 8] = 0;
                SceneRenderer.zoneCells[n3 + 9] = 1000 + GameLogic.randomAbs() % 500;
                break;
            }
            case 3: {
                // Type 3 starts above the origin and falls with a positive vertical velocity.
                SceneRenderer.zoneCells[n3 + 0] = GameLogic.randomAbs() % 65536;
                SceneRenderer.zoneCells[n3 + 1] = 0 - GameLogic.randomAbs() % 65536;
                SceneRenderer.zoneCells[n3 + 2] = 0;
                SceneRenderer.zoneCells[n3 + 3] = 0;
                SceneRenderer.zoneCells[n3 + 4] = 100 + Math.abs(GameLogic.randomAbs() % 100);
                SceneRenderer.zoneCells[n3 + 5] = 0;
                SceneRenderer.zoneCells[n3 + 6] = 0;
                SceneRenderer.zoneCells[n3 + 7] = 0;
                SceneRenderer.zoneCells[n3 + 8] = 0;
                SceneRenderer.zoneCells[n3 + 9] = 1000 + GameLogic.randomAbs() % 500;
                break;
            }
            case 4: {
                SceneRenderer.zoneCells[n3 + 0] = GameLogic.randomAbs() % 65536;
                SceneRenderer.zoneCells[n3 + 1] = 65536 + GameLogic.randomAbs() % 65536;
                SceneRenderer.zoneCells[n3 + 2] = 0;
                SceneRenderer.zoneCells[n3 + 3] = 0;
                // Type 4 rises at half the speed of type 2.
                SceneRenderer.zoneCells[n3 + 4] = (-100 - Math.abs(GameLogic.randomAbs() % 100)) / 2;
                SceneRenderer.zoneCells[n3 + 5] = 0;
                SceneRenderer.zoneCells[n3 + 6] = 0;
                SceneRenderer.zoneCells[n3 + 7] = 0;
                SceneRenderer.zoneCells[n3 + 8] = 0;
                SceneRenderer.zoneCells[n3 + 9] = 1000 + GameLogic.randomAbs() % 500;
                break;
            }
            // The fall-through is deliberate: n4 picks which layoutB row gives the drift, 0 for
            // type 5, 1 for type 6 and 2 for type 7. This matches update, which spawns type 5 + i
            // for unit i.
            case 7: {
                n4 = 2;
            }
            case 6: {
                if (n5 != 7) {
                    n4 = 1;
                }
            }
            case 5: {
                SceneRenderer.zoneCells[n3 + 0] = 0;
                SceneRenderer.zoneCells[n3 + 1] = 0;
                SceneRenderer.zoneCells[n3 + 2] = 0;
                int n6 = GameLogic.randomAbs() % 512;
                int n7 = GameLogic.randomAbs() % 3000;
                // The particle drifts against columns 6 and 7 of that row, plus a random spread
                // scaled by sin and cos.
                int n8 = -GameLogic.layoutB[n4][6];
                int n9 = -GameLogic.layoutB[n4][7];
                SceneRenderer.zoneCells[n3 + 3] = n8 + (GameLogic.cosine(n6) * n7 >> 12);
                SceneRenderer.zoneCells[n3 + 4] = 0;
                SceneRenderer.zoneCells[n3 + 5] = n9 + (GameLogic.sine(n6) * n7 >> 12);
                SceneRenderer.zoneCells[n3 + 6] = 0;
                SceneRenderer.zoneCells[n3 + 7] = 1;
                SceneRenderer.zoneCells[n3 + 8] = 0;
                SceneRenderer.zoneCells[n3 + 9] = 200 + GameLogic.randomAbs() % 200;
                break;
            }
            // Type 8 leaves n4 at 0 and so always drifts against row 0.
            case 8: {
                SceneRenderer.zoneCells[n3 + 0] = 0;
                SceneRenderer.zoneCells[n3 + 1] = 0;
                SceneRenderer.zoneCells[n3 + 2] = 0;
                int n6 = GameLogic.randomAbs() % 512;
                int n7 = GameLogic.randomAbs() % 3000;
                int n8 = -GameLogic.layoutB[n4][6];
                int n9 = -GameLogic.layoutB[n4][7];
                SceneRenderer.zoneCells[n3 + 3] = n8 + (GameLogic.cosine(n6) * n7 >> 12);
                SceneRenderer.zoneCells[n3 + 4] = 0;
                SceneRenderer.zoneCells[n3 + 5] = n9 + (GameLogic.sine(n6) * n7 >> 12);
                SceneRenderer.zoneCells[n3 + 6] = 0;
                SceneRenderer.zoneCells[n3 + 7] = 1;
                SceneRenderer.zoneCells[n3 + 8] = 0;
                SceneRenderer.zoneCells[n3 + 9] = 250 + GameLogic.randomAbs() % 250;
                break;
            }
            case 9: 
            case 10: 
            case 11: 
            case 12: {
                SceneRenderer.zoneCells[n3 + 0] = 0;
                SceneRenderer.zoneCells[n3 + 1] = 0;
                SceneRenderer.zoneCells[n3 + 2] = 0;
                SceneRenderer.zoneCells[n3 + 3] = 0;
                SceneRenderer.zoneCells[n3 + 4] = 0;
                SceneRenderer.zoneCells[n3 + 5] = 0;
                SceneRenderer.zoneCells[n3 + 6] = 0;
                SceneRenderer.zoneCells[n3 + 7] = 0;
                SceneRenderer.zoneCells[n3 + 8] = 0;
                // Types 9 to 12 do not move. drawParticles grows them as their 400 of life runs
                // out.
                SceneRenderer.zoneCells[n3 + 9] = 400;
                break;
            }
            case 13: {
                SceneRenderer.zoneCells[n3 + 0] = 0;
                SceneRenderer.zoneCells[n3 + 1] = 0;
                SceneRenderer.zoneCells[n3 + 2] = 0;
                int n6 = GameLogic.randomAbs() % 512;
                int n7 = GameLogic.randomAbs() % 3000;
                SceneRenderer.zoneCells[n3 + 3] = GameLogic.cosine(n6) * n7 >> 12;
                SceneRenderer.zoneCells[n3 + 4] = GameLogic.randomAbs() % 500;
                SceneRenderer.zoneCells[n3 + 5] = GameLogic.sine(n6) * n7 >> 12;
                SceneRenderer.zoneCells[n3 + 6] = 0;
                SceneRenderer.zoneCells[n3 + 7] = -5;
                SceneRenderer.zoneCells[n3 + 8] = 0;
                SceneRenderer.zoneCells[n3 + 9] = 200;
                break;
            }
            case 14: 
            case 15: {
                SceneRenderer.zoneCells[n3 + 0] = 0;
                SceneRenderer.zoneCells[n3 + 1] = 0;
                SceneRenderer.zoneCells[n3 + 2] = 0;
                int n6 = GameLogic.randomAbs() % 512;
                int n7;
                // This compares the full type rather than the low byte, so only a plain 14 gets
                // the higher base speed of 5000 instead of 2000.
                if (n2 == 14) {
                    n7 = 5000 + GameLogic.randomAbs() % 3000;
                } else {
                    n7 = 2000 + GameLogic.randomAbs() % 1000;
                }
                SceneRenderer.zoneCells[n3 + 3] = GameLogic.cosine(n6) * n7 >> 12;
                SceneRenderer.zoneCells[n3 + 4] = 0;
                SceneRenderer.zoneCells[n3 + 5] = GameLogic.sine(n6) * n7 >> 12;
                SceneRenderer.zoneCells[n3 + 6] = 0;
                SceneRenderer.zoneCells[n3 + 7] = 0;
                SceneRenderer.zoneCells[n3 + 8] = 0;
                SceneRenderer.zoneCells[n3 + 9] = 500 + GameLogic.randomAbs() % 500;
                break;
            }
            case 16: {
                SceneRenderer.zoneCells[n3 + 0] = 0;
                SceneRenderer.zoneCells[n3 + 1] = 0;
                SceneRenderer.zoneCells[n3 + 2] = 0;
                int n6 = GameLogic.randomAbs() % 512;
                int n7 = 1000;
                SceneRenderer.zoneCells[n3 + 3] = GameLogic.cosine(n6) * n7 >> 12;
                SceneRenderer.zoneCells[n3 + 4] = GameLogic.sine(n6) * n7 >> 12;
                SceneRenderer.zoneCells[n3 + 5] = 0;
                SceneRenderer.zoneCells[n3 + 6] = 0;
                SceneRenderer.zoneCells[n3 + 7] = 0;
                SceneRenderer.zoneCells[n3 + 8] = 0;
                // Type 16 moves in the x-y plane at speed 1000 and lives 1400, which matches the
                // scale ramp in drawParticles.
                SceneRenderer.zoneCells[n3 + 9] = 1400;
                break;
            }
            default: {
                break;
            }
        }
    }

    public static final void placeNode(float f, float f2, float f3, float f4, MeshSprite node) {
        node.setIdentity();
        node.postTranslate(f, f2, f3);
        node.postScale(f4, f4, f4);
        node.render2();
    }

    public static final void drawParticles() {
        for (int i = 0; i < 15; ++i) {
            int n = i * 15;
            if (zoneCells[n + 10] > 0) {
                // Positions carry 16 fractional bits and are scaled by 15 here, so 65536 lands 15
                // world units from the origin.
                int n2 = zoneCells[n + 12] + (zoneCells[n + 0] * 15 >> 16);
                int n3 = zoneCells[n + 13] + (zoneCells[n + 1] * 15 >> 16);
                int n4 = zoneCells[n + 14] + (zoneCells[n + 2] * 15 >> 16);
                int n5 = zoneCells[n + 9];
                int n6 = zoneCells[n + 11] & 0xFF;
                switch (n6) {
                    case 0: {
                        SceneRenderer.placeNode(n2, n3, n4, 0.75f, coinNode);
                        break;
                    }
                    case 1: {
                        SceneRenderer.placeLight(n2, n3, n4, (400 - n5) * 256 / 400);
                        break;
                    }
                    case 5: 
                    case 6: 
                    case 7: {
                        // Types 5 to 7 are drawn only while boost or shield is active, larger
                        // while more life is left: 200 left gives a scale of 1.4.
                        float f = 1.0f + (float)n5 / 1000.0f * 2.0f;
                        if (SceneRenderer.isBoostActive()) {
                            SceneRenderer.placeNode(n2, n3, n4, f, glowNodeB);
                        }
                        if (SceneRenderer.isShielded()) {
                            SceneRenderer.placeNode(n2, n3, n4, 0.75f + (float)n5 / 1000.0f * 2.0f, ringOutlineNode);
                        }
                        break;
                    }
                    case 8: {
                        SceneRenderer.placeNode(n2, n3, n4, 0.7f, coinNode);
                        break;
                    }
                    case 9: 
                    case 10: 
                    case 11: 
                    case 12: {
                        float f = 0.5f;
                        if (n6 == 10) {
                            f = 1.0f;
                        } else if (n6 == 9) {
                            f = 2.0f;
                        } else if (n6 == 12) {
                            f = 3.0f;
                        }
                        // The scale rises from 0 to f as life runs out: f of 2 with 100 of 400
                        // left gives 1.5.
                        SceneRenderer.placeNode(n2, n3, n4, f - f * (float)n5 / 400.0f, coinNode);
                        break;
                    }
                    case 13: {
                        SceneRenderer.placeNode(n2, n3, n4, 0.7f, coinNode);
                        break;
                    }
                    case 14: 
                    case 15: {
                        SceneRenderer.placeNode(n2, n3, n4, 0.75f, coinNode);
                        break;
                    }
                    case 16: {
                        // The halo shrinks from 1.3 to 0.5 over its 1400 of life.
                        SceneRenderer.placeNode(n2, n3, n4, 0.5f + 0.8f * (float)n5 / 1400.0f, haloNode);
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

    public static final void drawBackdrop(Graphics graphics, AnimationPlayer player) {
        MenuScreen.fillGradient(graphics, 0, 0, screenWidth, screenHeight, 1981423, 65873, 1);
    }

    public static final void addFlashPulse(int n) {
        flashPulse += n;
    }

    public static final void drawSparks(Graphics graphics) {
        for (int i = 0; i < 15; ++i) {
            int n = i * 15;
            if (zoneCells[n + 10] > 0) {
                // These are the same positions as in drawParticles but mapped to pixels: 32768 is
                // half the screen width from the origin.
                int n2 = zoneCells[n + 12] + (zoneCells[n + 0] * screenWidth >> 16);
                int n3 = zoneCells[n + 13] + (zoneCells[n + 1] * screenHeight >> 16);
                int n4 = zoneCells[n + 11] & 0xFF;
                if (n4 == 3 || n4 == 2 || n4 == 4) {
                    sparkSprite.paint(graphics, n2, n3);
                }
            }
        }
    }

    public static void loadFadeBackground() {
        fadeBgSprite = new AnimationPlayer(Assets.loadAnimation(131084), true);
    }

    private static AnimationPlayer currentSceneSprite() {
        int n = SceneRenderer.currentPaletteIndex();
        if (GameLogic.gameMode == 1 && GameLogic.stageKind == 3) {
            return sceneD;
        }
        switch (n) {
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
