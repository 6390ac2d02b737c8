/*
 * Runs a game on top of GameBase: a six-step boot spread over frames, then a data-driven scene
 * machine (SceneManager) whose states are menus built from a script blob, views, or branch nodes
 * that jump on a condition. runStep drives each state change, cutting the load into timed steps
 * (group preload, per-state custom work, menu construction, then resource flushing) while
 * drawScene paints a progress bar. When no change is pending, runStep calls head, which lets
 * updateState and the active menu pick the next state. A shared twelve-slot Object[] context holds
 * a boolean flag array, an int counter array, menus, an image and an animation, which updateState,
 * handleAction, onKey and drawScene read by fixed slot index. Player progress and settings persist
 * in the "wallrs" and "settings" records: setupGame reads them, and saveGame and saveSettings
 * write them back in the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The frame entry points are runStep, drawScene, onKey and onCommand. While the boot sequence runs
 * (finished true), onKey and onCommand return at once and drawScene draws only the boot bar. After
 * boot, all scene work goes through currentScene and its context array.
 */
public class DCWall3D extends GameBase {

    /**
     * Built in boot step 3 from the state table and the context; onCommand also reaches it through
     * context slot 3, which holds this game object.
     */
    private SceneManager nextScene;
    /**
     * The scene the frame methods act on; runStep copies activeScene into it at the start of every
     * frame after boot.
     */
    private SceneManager currentScene;
    /**
     * Set to nextScene when boot ends, so the scene becomes current on the following frame.
     */
    private SceneManager activeScene;
    /**
     * Becomes true after the sixth boot step; from then on runStep drives the scene instead of the
     * loader.
     */
    private boolean started;
    /**
     * True from the first runStep call until the boot steps finish; drawScene draws the boot bar
     * and the input handlers ignore input while it is set.
     */
    private boolean finished;
    private int totalSteps;
    private int stepIndex;
    /**
     * Starts at zero, so drawScene shows a full boot bar until currentScene.pendingState() first
     * returns -1; after that it stays -1 and runStep stops polling it.
     */
    private int pendingIndex;
    /**
     * Marks the icon table as registered so loadSprites runs once; resetScene clears it so a
     * language change registers the icons again with new texts.
     */
    private boolean dirty;
    /**
     * Tile image for drawTiledBackground, loaded on its first call and kept.
     */
    private Image background;
    /**
     * Wall-clock milliseconds at the current state 30 update; copied into frameStart once a frame
     * has run.
     */
    private static long lastTime;
    /**
     * Start of the time span state 30 has not yet consumed; setupGame seeds it and updateState
     * advances it only when a frame is long enough to run.
     */
    private static long frameStart;
    public static TextStyle buttonA;
    public static TextStyle buttonB;
    public static TextStyle buttonC;
    /**
     * Arcade lives, stored in the "wallrs" record; action 7 sets four, resetStats takes one when
     * arcade health is gone, and branches 45 and the results screen test it.
     */
    public static int lives;
    /**
     * Persisted first-run flag; branch states 42 and 46 each consume it once, take their first
     * target and save the game.
     */
    private static boolean firstRun = true;
    /**
     * Milliseconds summed over state 30 frames; when it reaches 1000 it and tickCounter drop back
     * to zero, so tickCounter counts frames within the current second.
     */
    private static int elapsedSecs;
    /**
     * Leftover milliseconds below one 25 ms world tick, carried into the next frame; entering
     * state 30 zeroes it.
     */
    private static int accumulator = 0;
    private static int tickCounter;
    /**
     * Countdown in milliseconds for states 23 and 24; entering 24 sets it to 5000, a confirm key
     * sets it to zero, and updateState leaves the state once it goes negative.
     */
    private static int timeLeft = 3000;
    /**
     * Eight key codes compared against the state 0 key ring, from the oldest entry to the newest.
     */
    private static int[] pattern = {55, 52, 54, 52, 55, 54, 54, 52};
    /**
     * Set when the key pattern matches; saveGame then returns without writing, so that session
     * leaves the stored progress as it was.
     */
    private static boolean saveDisabled;
    /**
     * Level select screen taken from Platform in setupGame; states 31 and 33 build, update, draw
     * and feed keys to it.
     */
    private static LevelSelect menuScreen;
    /**
     * Status screen taken from Platform in setupGame; used by states 27, 28, 29, 34 and 35 and by
     * several branch conditions.
     */
    private static StatusScreen statusScreen;
    /**
     * Plain text style for menus 5 and 6; actions 36 and 37 set it to null.
     */
    private static TextStyle blankItem;
    /**
     * Style used for the percentage label in drawLoading.
     */
    private static TextStyle labelFont;
    /**
     * Results data prepared by the state 36 custom load step, used by its update, key and paint
     * calls, and released when the scene leaves state 36.
     */
    private static Object[] pendingData;
    /**
     * Animation passed to Hud.paintBackground behind the loading bar.
     */
    public static Animation messageBox;
    private static TextStyle buttonD;
    private static TextStyle buttonE;
    /**
     * Persisted flag; while false, state 19 shows the hint menu from context slot 8 once
     * canContinue() holds, and dismissing it sets the flag and saves.
     */
    private static boolean hintShown = false;
    /**
     * Set while the state 19 hint overlay is drawn; onKey then keeps keys away from the active
     * menu until the hint is dismissed.
     */
    private static boolean paused;

    /**
     * Advances one frame: during boot it runs one boot step per call; after boot it either carries
     * on a pending state change (teardown, timed loading, entry) or hands the frame to head. The
     * input value is the frame delta passed on to head.
     */
    public final void runStep(int input) {
        if (!this.started) {
            // The first call only arms the loader and returns, so each later call runs exactly one
            // step and drawScene can draw the bar between them.
            if (!this.finished) {
                totalSteps = 6;
                stepIndex = 0;
                finished = true;
                return;
            }
            // stepIndex 0 to 5 each run one case; the seventh call finds stepIndex equal to
            // totalSteps and falls through to finish the boot.
            if (stepIndex < totalSteps) {
                switch (stepIndex) {
                    case 0:
                        ResourceCache.init();
                        break;
                    case 1:
                        try {
                            Image image1 = null;
                            Image image2 = null;
                            Image image3 = null;
                            Image image4 = null;
                            Image image5 = null;
                            // MIDP constants: face 32 is monospace, style 0 plain and 1 bold, size
                            // 8 small and 0 medium; font3 is the bold medium font shared by four
                            // of the styles.
                            Font font1 = Font.getFont(32, 0, 8);
                            Font.getFont(32, 1, 8);
                            Font font3 = Font.getFont(32, 1, 0);
                            // Each style pairs an image with the font data loaded from the next
                            // resource id; an IOException from any TextStyle leaves the later
                            // styles unset, since the catch below does nothing.
                            image1 = Platform.loadImage(65545);
                            image2 = Platform.loadImage(65539);
                            image3 = Platform.loadImage(65547);
                            image4 = Platform.loadImage(65543);
                            image5 = Platform.loadImage(65541);
                            buttonA = new TextStyle(image1, Platform.loadFontData(65546), font1, 16777215, -1);
                            buttonB = new TextStyle(image2, Platform.loadFontData(65540), font3, 16777215, 0);
                            buttonD = new TextStyle(image4, Platform.loadFontData(65544), font3, 16711680, 16777215);
                            buttonE = new TextStyle(image5, Platform.loadFontData(65542), font3, 16777215, 0);
                            buttonC = new TextStyle(image3, Platform.loadFontData(65548), font3, 255, 16777215);
                            Menu.setDefaultStyles(buttonB, buttonA, buttonE, buttonD);
                            Platform.setSoftkeyStyle(buttonE);
                        } catch (IOException ex) {

                        }
                        break;
                    case 2:
                        // Each mark is three frames of one image id, giving a still animation; the
                        // pair becomes the selection marks and the next pair the scroll arrows.
                        AnimationFrame[] items1 = ResourceCache.loadFrames(new int[]{196616, 196616, 196616}, false);
                        AnimationFrame[] items2 = ResourceCache.loadFrames(new int[]{196618, 196618, 196618}, false);
                        Menu.setSelectionMarks(new Animation(items1), new Animation(items2));
                        items1 = ResourceCache.loadFrames(new int[]{196617, 196617, 196617}, false);
                        items2 = ResourceCache.loadFrames(new int[]{196615, 196615, 196615}, false);
                        Menu.setScrollArrows(new Animation(items1), new Animation(items2));
                        break;
                    case 3:
                        // Slots are filled by setupGame and later steps: 1 boolean flags, 2 int
                        // counters, 3 this game, 4 active menu, 5 notice menu, 6 and 7 language
                        // menus, 8 hint menu, 9 a text style, 10 an animation, 11 a splash image;
                        // slot 0 is created on demand by onKey.
                        Object[] objArray = new Object[12];
                        setupGame(objArray, this, buttonB, buttonA);
                        // The state table id and the filled context go to the scene machine, which
                        // nextScene holds until boot ends.
                        this.nextScene = new SceneManager(65553, objArray);
                        break;
                    case 4:
                        this.loadSprites();
                        break;
                    case 5:
                        // Loads resources queued by the earlier steps before the first scene
                        // starts.
                        for (int i = 0; i < ResourceCache.pendingCount(); ++i) {
                            ResourceCache.loadNext();
                        }
                        break;
                }
                ++stepIndex;
                return;
            }
            // Boot is done: started switches runStep to scene mode, finished clearing lets
            // drawScene and the input handlers proceed, and activeScene is picked up next frame.
            this.started = true;
            this.finished = false;
            this.activeScene = this.nextScene;
            this.onReady();
            return;
        }
        // activeScene is only assigned at the end of boot, so after the first frame this copy
        // leaves currentScene unchanged.
        if (activeScene != currentScene) {
            currentScene = activeScene;
        }
        if (currentScene != null) {
            SceneManager scene = currentScene;
            int cur = input;
            l2: {
                // A nextState other than -1 means a state change is under way; the while is only a
                // container, since every path through it ends in a break out of the block.
                if (scene.nextState != -1) {
                    while (scene.nextState != -1) {
                        // Not loading means this is the first frame of the change, so the old
                        // state is torn down and the load plan for the new one is made.
                        if (!scene.loading) {
                            // Each state has a resource group, or -1; groups decide what is
                            // released and preloaded, and states within one group keep their
                            // shared resources across the change.
                            byte oldGroup = scene.currentState != -1 ? scene.stateGroups[scene.currentState] : (byte) -1;
                            byte newGroup = scene.stateGroups[scene.nextState];

                            if (scene.currentState != -1) {
                                if (oldGroup != -1) {
                                    // Leaving group 0 for group 1 counts as shared and skips this
                                    // release; leaving group 1 for group 0 still enters, but case
                                    // 1 keeps the effects because group 0 uses them too.
                                    if (oldGroup != newGroup && !isSharedGroup(oldGroup, newGroup)) {
                                        Object[] st = scene.context;
                                        // Group 0 unloads effects and drops the hint menu once the
                                        // hint has been seen; group 2 keeps the HUD when moving to
                                        // group 1; group 4 drops the splash image and releases the
                                        // animation in slots 11 and 10.
                                        switch (oldGroup) {
                                            case 0:
                                                Effects.unload();
                                                if (hintShown) {
                                                    st[8] = null;
                                                }
                                                break;
                                            case 1:
                                                if (newGroup != 0) {
                                                    Effects.unload();
                                                }
                                                break;
                                            case 2:
                                                if (newGroup != 1) {
                                                    Hud.release();
                                                }
                                                break;
                                            case 4:
                                                st[11] = null;
                                                if ((Animation) st[10] != null) {
                                                    ((Animation) st[10]).release();
                                                    st[10] = null;
                                                }
                                                break;
                                        }
                                        // Releases every built menu of the old group, so the next
                                        // visit to that group rebuilds them in the menu
                                        // construction steps.
                                        int len = scene.stateGroups.length;
                                        while (--len >= 0) {
                                            if (scene.stateGroups[len] == oldGroup && scene.isMenuState(len)) {
                                                scene.release(len);
                                            }
                                        }
                                    }
                                } else if (scene.isMenuState(scene.currentState)) {
                                    scene.release(scene.currentState);
                                }
                                // States 32 and 36 free the score screen and the results data that
                                // their custom load steps created.
                                switch (scene.currentState) {
                                    case 32:
                                        Hud.releaseScores();
                                        break;

                                    case 36:
                                        World.releaseResults(pendingData);
                                        pendingData = null;
                                        break;
                                }
                                // The old menu, view and branch references are dropped before
                                // entry so the collector can reclaim them and nothing from the old
                                // state is drawn or updated.
                                System.gc();
                                scene.activeMenu = null;
                                scene.activeView = null;
                                scene.branchTargets = null;
                                Platform.stopSounds();
                            }

                            // Preload steps run only for groups 0, 1 and 2, and only when the new
                            // group differs from the old one and is not shared with it; entering
                            // group 0 from group 1 therefore preloads nothing.
                            scene.preloadSteps = 0;
                            if (newGroup != -1 && newGroup != oldGroup) {
                                if (!isSharedGroup(newGroup, oldGroup)) {
                                    scene.preloadSteps = 0;
                                    switch (newGroup) {
                                        case 0:
                                            scene.preloadSteps = 1;
                                            break;
                                        case 1:
                                            scene.preloadSteps = 1;
                                            break;
                                        case 2:
                                            scene.preloadSteps = 1;
                                            break;
                                    }
                                }
                                // Counts the unbuilt menu states of the new group so pendingMenus
                                // can be sized exactly; the second loop fills it in the same
                                // order.
                                int count = 0;
                                for (int i1 = 0; i1 < scene.stateGroups.length; i1++) {
                                    if (scene.stateGroups[i1] == newGroup && scene.isMenuState(i1)) {
                                        if (scene.menus[i1] == null) {
                                            count++;
                                        }
                                    }
                                }
                                scene.pendingMenus = new short[count];

                                int index = 0;
                                for (int i1 = 0; i1 < scene.stateGroups.length; i1++) {
                                    if (scene.stateGroups[i1] == newGroup && scene.isMenuState(i1)) {
                                        if (scene.menus[i1] == null) {
                                            scene.pendingMenus[index++] = (short) i1;
                                        }
                                    }
                                }
                            } else {
                                // Staying in the same group, or having no group, queues at most
                                // the next state's own menu, and only if it was released or never
                                // built.
                                int i1 = scene.nextState;
                                if (scene.isMenuState(i1)) {
                                    if (scene.menus[i1] == null) {
                                        scene.pendingMenus = new short[]{(short) i1};
                                    } else {
                                        scene.pendingMenus = new short[0];
                                    }
                                } else {
                                    scene.pendingMenus = new short[0];
                                }
                            }
                            // Per-state work step counts; state 3 needs two only when its reset
                            // flag (slot 1, index 7) is set, and several screens get 30 steps,
                            // most of which only sleep.
                            scene.customSteps = 0;
                            Object[] st = scene.context;
                            switch (scene.nextState) {
                                case 3:
                                    boolean[] flags = (boolean[]) st[1];
                                    scene.customSteps = flags[7] ? 2 : 0;
                                    break;

                                case 23:
                                    scene.customSteps = 30;
                                    break;

                                case 30:
                                    scene.customSteps = 100;
                                    break;

                                case 24:
                                    scene.customSteps = 11;
                                    break;

                                case 31:
                                    scene.customSteps = 30;
                                    break;

                                case 25:
                                    scene.customSteps = 30;
                                    break;

                                case 27:
                                case 29:
                                case 26:
                                    scene.customSteps = 30;
                                    break;

                                case 32:
                                case 36:
                                    scene.customSteps = 1;
                                    break;
                            }
                            // Example: entering state 23 with no preload and no menus gives
                            // loadTotal 0 + 30 + 0 = 30 steps.
                            scene.loadTotal = scene.preloadSteps + scene.customSteps + scene.pendingMenus.length;
                            // With nothing to load the change skips the loading phase and goes
                            // straight to entry below in this same frame.
                            if (scene.loadTotal > 0) {
                                // Stops music, resets keys and clears the stored music id, so
                                // updateSoftkeys restarts the track after loading.
                                flushSettings(scene.context, true);
                                scene.loadIndex = 0;
                                scene.loading = true;
                                switch (scene.nextState) {
                                    case 38:
                                        // A non-negative progressOverride replaces the computed
                                        // percentage in drawScene: state 38 shows 0 or 100 by the
                                        // status request, states 40 and 42 to 47 show 0, and -1
                                        // keeps the computed value.
                                        SceneManager.progressOverride = statusScreen.request(2) ? 0 : 100;
                                        break;
                                    case 40:
                                    case 42:
                                    case 43:
                                    case 44:
                                    case 45:
                                    case 46:
                                    case 47:
                                        SceneManager.progressOverride = 0;
                                        break;
                                    default:
                                        SceneManager.progressOverride = -1;
                                        break;
                                }
                                scene.flushingResources = false;
                                Platform.stopSounds();
                                // Leaving the block skips head and the refresh for this frame;
                                // loading starts on the next call.
                                break l2;
                            }
                        } else {
                            // Steps are taken in order: preload steps first, then custom steps,
                            // then one menu build per pending menu; after that comes the resource
                            // flush.
                            if (scene.loadIndex < scene.loadTotal) {
                                // Each frame runs steps until 100 ms have passed, so a long load
                                // is spread over several frames while drawScene shows progress.
                                long start = System.currentTimeMillis();
                                int i1;
                                do {
                                    // In the flush phase loadTotal holds the queued resource
                                    // count, and each step loads one queued resource.
                                    if (scene.flushingResources) {
                                        ResourceCache.loadNext();
                                    } else if (scene.loadIndex < scene.preloadSteps) {

                                        // The new state's group picks the preload work; group 2
                                        // has a preload step here but does nothing in it.
                                        byte type = scene.stateGroups[scene.nextState];

                                        Object[] st = scene.context;
                                        if (type == 0) {
                                            // Builds the one-item hint menu for context slot 8;
                                            // with a 40-pixel softkey bar the height is 200 and
                                            // the top (320 - 200) >> 1 = 60, placed at x 30 with
                                            // width 180.
                                            int progressY = 240 - Platform.softkeyBarHeight();
                                            int progressX = 320 - progressY >> 1;
                                            st[8] = new Menu();
                                            ((Menu) st[8]).setup(1, 1, 3);
                                            ((Menu) st[8]).setItem(0, 1, Platform.getText(399), (Image[]) null, -1);
                                            Platform.stopSounds();
                                            ((Menu) st[8]).setSoftkey(1, 0);
                                            ((Menu) st[8]).setStyle(4);
                                            ((Menu) st[8]).setBounds(30, progressX, 180, progressY);
                                            Effects.load();
                                        }
                                        // Group 1 shares the effects with group 0, so they are
                                        // loaded only when group 0 has not left them in place.
                                        if (type == 1) {
                                            if (Effects.frames == null) {
                                                Effects.load();
                                            }
                                        }
                                    } else if (scene.loadIndex < scene.customSteps) {
                                        // s2 counts custom steps from zero for the state being
                                        // entered; each case below picks what to do from it.
                                        int s2 = scene.loadIndex - scene.preloadSteps;
                                        Object[] st = scene.context;
                                        boolean errorSaving = false;
                                        switch (scene.nextState) {
                                            // With the reset flag set, step 0 wipes the game data
                                            // and step 1 saves it and clears the flag, so the wipe
                                            // is stored before the state opens.
                                            case 3:
                                                boolean[] flags = (boolean[]) st[1];
                                                if (flags[7]) {
                                                    if (s2 == 0) {
                                                        resetGameData();
                                                    } else if (s2 == 1) {
                                                        saveGame();
                                                        ((boolean[]) st[1])[7] = false;
                                                    }
                                                }
                                                break;

                                            // Loads the state 24 animation into slot 10 only if it
                                            // is absent, because group 4's release is the only
                                            // place that clears it.
                                            case 24:
                                                if (s2 == 0) {
                                                    if ((Animation) st[10] == null) {
                                                        st[10] = new Animation(ResourceCache.loadSequence(196613, false), false);
                                                    }
                                                }
                                                break;

                                            // Results data are built into a fresh two-slot array
                                            // and kept in pendingData for the results screen's
                                            // update, key and paint calls.
                                            case 36:
                                                Object[] startData = new Object[2];
                                                World.prepareResults(startData);
                                                pendingData = startData;
                                                World.startResults();
                                                break;

                                            case 27:
                                                if (s2 == 0) {
                                                    statusScreen.start();
                                                } else {
                                                    errorSaving = true;
                                                }
                                                break;

                                            // Only step 2 does work: it sets the link flag at
                                            // index 3, saves settings and loads the link screen;
                                            // every other step sleeps.
                                            case 26: {
                                                boolean[] linkFlags = (boolean[]) st[1];
                                                if (s2 == 2) {
                                                    linkFlags[3] = true;
                                                    saveSettings(st);
                                                    LinkScreen.load();
                                                } else {
                                                    errorSaving = true;
                                                }
                                                break;
                                            }

                                            // With flag index 2 set, set by action 18, no level
                                            // parts are loaded and only the message timer may be
                                            // set; otherwise steps 0 to 13 load HUD parts, 15 to
                                            // 24 level parts and step 26 prepares the level.
                                            case 30: {
                                                boolean[] gameFlags = (boolean[]) st[1];
                                                if (gameFlags[2]) {
                                                    if (World.phase != 7 && !World.trainingMode) {
                                                        World.messageTimer = 2500;
                                                    }
                                                } else {
                                                    if (s2 >= 0 && s2 < 14) {
                                                        Hud.loadPart(s2);
                                                    } else if (s2 >= 15 && s2 < 25) {
                                                        World.loadLevelPart(s2);
                                                    } else if (s2 == 26) {
                                                        World.prepareLevel();
                                                    }
                                                }
                                                break;
                                            }

                                            // Step 0 requests status 4 and starts the status
                                            // screen; the remaining steps only sleep.
                                            case 29:
                                                if (s2 == 0) {
                                                    statusScreen.request(4);
                                                    statusScreen.start();
                                                } else {
                                                    errorSaving = true;
                                                }
                                                break;

                                            case 31:
                                                if (s2 == 0) {
                                                    menuScreen.build();
                                                } else {
                                                    errorSaving = true;
                                                }
                                                break;

                                            case 32:
                                                if (s2 == 0) {
                                                    Hud.loadScores();
                                                }
                                                break;

                                            case 23:
                                                if (s2 == 0) {
                                                    Image splash = ResourceCache.loadImage(196610);
                                                    st[11] = splash;
                                                } else {
                                                    errorSaving = true;
                                                }
                                                break;

                                            case 25:
                                                break;
                                        }
                                        // spreads the remaining steps of these screens over time
                                        if (errorSaving) {
                                            try {
                                                // Example: state 23 loads its splash in step 0 and
                                                // sleeps in steps 1 to 29; each sleep uses up the
                                                // 100 ms budget, so one step runs per frame and the
                                                // splash load phase takes at least about 2.9
                                                // seconds.
                                                Thread.sleep(100L);
                                            } catch (Exception ex) {

                                            }
                                        }
                                    } else {
                                        // The menu step index counts past the preload and custom
                                        // steps into pendingMenus; errId is the state whose menu
                                        // is built from the script data.
                                        int step6 = scene.loadIndex - scene.preloadSteps - scene.customSteps;
                                        short errId = scene.pendingMenus[step6];
                                        Object[] st = scene.context;
                                        short errcode = errId;
                                        boolean canSave = true;
                                        // Menu 6 is skipped once a language is stored in counter
                                        // index 3, and menus 6 and 7 are skipped when only one
                                        // language exists; a skipped menu stays null in menus.
                                        if (errcode == 6 || errcode == 7) {
                                            if (errcode == 6 && ((int[]) st[2])[3] != -1) {
                                                canSave = false;
                                            } else if (Platform.getLanguages().length == 1) {
                                                canSave = false;
                                            }
                                        }

                                        if (canSave) {
                                            byte[] scripts = scene.scriptData;
                                            int pos = scene.scriptOffsets[errId];
                                            // Script layout per menu: item count, two setup bytes,
                                            // style, a 4-byte big-endian title text id, title
                                            // images, one skipped byte, two softkey pairs, then
                                            // the items; id holds the item count.
                                            byte id = scripts[pos++];

                                            Vector selectable = new Vector();
                                            Image[][] imageArray = new Image[1][];
                                            Animation[] gifArray = new Animation[1];

                                            byte scriptsByte = scripts[pos++];
                                            byte empty = scripts[pos++];

                                            Menu menu = new Menu();
                                            // configureItem is called with phase 0 before building
                                            // and phase 1 after all items are added.
                                            configureItem(scene.context, errId, menu, 0);
                                            // Menus 6 and 7 are set up with one item per language
                                            // instead of the script count.
                                            buildMenu(errId, menu, scriptsByte, id, empty);

                                            int backType = scripts[pos++];
                                            menu.setStyle(backType);

                                            // title
                                            int titlePtr = ((int) scripts[pos++] & 255) << 24 | ((int) scripts[pos++] & 255) << 16 | ((int) scripts[pos++] & 255) << 8 | (int) scripts[pos++] & 255 & 255;
                                            // Text ids are read big-endian; resolveText may
                                            // replace or suppress the text for some menus and
                                            // items.
                                            String title = resolveText(scene.context, errId, titlePtr, -1);
                                            pos = SceneManager.readImages(scripts, pos, 1, imageArray, gifArray);
                                            Image image = imageArray[0] == null ? null : imageArray[0][0];
                                            Animation gifImage = gifArray[0];
                                            // one byte after the title images is skipped
                                            pos++;
                                            // A title is set only when there is text, an image or
                                            // an animation; an animation wins over an image and an
                                            // image over text, so only one of them is shown.
                                            if (title != null && title.length() != 0 || gifImage != null || image != null) {
                                                if (gifImage != null) {
                                                    menu.setTitleAnimation(gifImage == null ? title : null, gifImage);
                                                } else {
                                                    menu.setTitle(image == null ? title : null, image);
                                                }
                                            }

                                            // Each softkey entry is a command byte and a target
                                            // state; a target of 255 means no link, otherwise the
                                            // pair is kept so head can jump to the target when
                                            // that command fires.
                                            byte bgTitle = scripts[pos++];
                                            int layout = scripts[pos++] & 255;
                                            if (layout != 255) {
                                                selectable.addElement(new Integer(bgTitle));
                                                selectable.addElement(new Integer(layout));
                                            }
                                            menu.setSoftkey(bgTitle, 0);

                                            byte cap = scripts[pos++];
                                            layout = scripts[pos++] & 255;
                                            if (layout != 255) {
                                                selectable.addElement(new Integer(cap));
                                                selectable.addElement(new Integer(layout));
                                            }
                                            menu.setSoftkey(cap, 1);

                                            for (int i2 = 0; i2 < id; i2++) {
                                                // Item types: 0 plain item, 1 choice list, 2 gauge,
                                                // 3 text item, 4 plain item added as type 1 with one
                                                // image; an unknown type reads no bytes, so all
                                                // later fields would be read from the wrong offset.
                                                int itemType = scripts[pos++];
                                                switch (itemType) {
                                                    case 0: {
                                                        int strPtr = ((int) scripts[pos++] & 255) << 24 | ((int) scripts[pos++] & 255) << 16 | ((int) scripts[pos++] & 255) << 8 | (int) scripts[pos++] & 255 & 255;
                                                        String str = resolveText(scene.context, errId, strPtr, i2);
                                                        pos = SceneManager.readImages(scripts, pos, 3, imageArray, gifArray);
                                                        Image[] menuItemImages = imageArray[0];
                                                        Animation menuItemGif = gifArray[0];
                                                        int itemLayout = scripts[pos++] & 255;
                                                        if (itemLayout == 255) {
                                                            itemLayout = -1;
                                                        }
                                                        addItem(scene.context, errId, menu, i2, itemType, str, menuItemGif, menuItemImages, itemLayout);
                                                        break;
                                                    }
                                                    case 1: {
                                                        int strPtr = ((int) scripts[pos++] & 255) << 24 | ((int) scripts[pos++] & 255) << 16 | ((int) scripts[pos++] & 255) << 8 | (int) scripts[pos++] & 255 & 255;
                                                        String str = resolveText(scene.context, errId, strPtr, i2);
                                                        pos = SceneManager.readImages(scripts, pos, 4, imageArray, gifArray);
                                                        Image[] menuItemImages = imageArray[0];
                                                        Animation menuItemGif = gifArray[0];
                                                        // optCount option text ids follow, then optCount
                                                        // option images; the choice item is added only when
                                                        // isEnabled allows it.
                                                        byte optCount = scripts[pos++];
                                                        String[] opts = new String[optCount];
                                                        for (int oi = 0; oi < optCount; oi++) {
                                                            int optStrPtr = ((int) scripts[pos++] & 255) << 24 | ((int) scripts[pos++] & 255) << 16 | ((int) scripts[pos++] & 255) << 8 | (int) scripts[pos++] & 255 & 255;
                                                            opts[oi] = resolveText(scene.context, errId, optStrPtr, i2);
                                                        }
                                                        pos = SceneManager.readImages(scripts, pos, optCount, imageArray, gifArray);
                                                        Image[] optImages = imageArray[0];
                                                        Animation optGif = gifArray[0];
                                                        int itemLayout = scripts[pos++] & 255;
                                                        if (itemLayout == 255) {
                                                            itemLayout = -1;
                                                        }
                                                        if (isEnabled(scene.context, errId, i2)) {
                                                            if (menuItemGif != null || optGif != null) {
                                                                menu.setAnimatedChoiceItem(i2, str, menuItemGif, opts, optGif, itemLayout);
                                                            } else {
                                                                menu.setChoiceItem(i2, str, menuItemImages, opts, optImages, itemLayout);
                                                            }
                                                        }
                                                        break;
                                                    }
                                                    case 2: {
                                                        int strPtr = ((int) scripts[pos++] & 255) << 24 | ((int) scripts[pos++] & 255) << 16 | ((int) scripts[pos++] & 255) << 8 | (int) scripts[pos++] & 255 & 255;
                                                        String str = resolveText(scene.context, errId, strPtr, i2);
                                                        pos = SceneManager.readImages(scripts, pos, 4, imageArray, gifArray);
                                                        Image[] menuItemImages = imageArray[0];
                                                        Animation menuItemGif = gifArray[0];
                                                        // Two bytes give the gauge value and maximum; a
                                                        // layout byte of 255 becomes -1, as in the other
                                                        // item types.
                                                        int score = (int) scripts[pos++] & 255;
                                                        int scoreMax = (int) scripts[pos++] & 255;
                                                        int itemLayout = scripts[pos++] & 255;
                                                        if (itemLayout == 255) {
                                                            itemLayout = -1;
                                                        }
                                                        if (isEnabled(scene.context, errId, i2)) {
                                                            if (menuItemGif != null) {
                                                                menu.setAnimatedGaugeItem(i2, str, menuItemGif, score, scoreMax, itemLayout);
                                                            } else {
                                                                menu.setGaugeItem(i2, str, menuItemImages, score, scoreMax, itemLayout);
                                                            }
                                                        }
                                                        break;
                                                    }
                                                    case 3: {
                                                        // Text items carry an extra number byte and two
                                                        // texts, and are added without an isEnabled check; a
                                                        // maximum byte of 255 becomes -1.
                                                        int num = (int) scripts[pos++] & 255;
                                                        int strPtr = ((int) scripts[pos++] & 255) << 24 | ((int) scripts[pos++] & 255) << 16 | ((int) scripts[pos++] & 255) << 8 | (int) scripts[pos++] & 255 & 255;
                                                        String val = resolveText(scene.context, errId, strPtr, i2);
                                                        strPtr = ((int) scripts[pos++] & 255) << 24 | ((int) scripts[pos++] & 255) << 16 | ((int) scripts[pos++] & 255) << 8 | (int) scripts[pos++] & 255 & 255;
                                                        String value = resolveText(scene.context, errId, strPtr, i2);
                                                        pos = SceneManager.readImages(scripts, pos, 3, imageArray, gifArray);
                                                        Image[] menuItemImages = imageArray[0];
                                                        Animation menuItemGif = gifArray[0];
                                                        int score = (int) scripts[pos++] & 255;
                                                        int scoreMax = (int) scripts[pos++] & 255;
                                                        if (scoreMax == 255) {
                                                            scoreMax = -1;
                                                        }
                                                        if (menuItemGif != null) {
                                                            menu.setAnimatedTextItem(i2, num, val, value, menuItemGif, score, scoreMax);
                                                        } else {
                                                            menu.setTextItem(i2, num, val, value, menuItemImages, score, scoreMax);
                                                        }
                                                        break;
                                                    }

                                                    case 4: {
                                                        int strPtr = ((int) scripts[pos++] & 255) << 24 | ((int) scripts[pos++] & 255) << 16 | ((int) scripts[pos++] & 255) << 8 | (int) scripts[pos++] & 255 & 255;
                                                        String str = resolveText(scene.context, errId, strPtr, i2);
                                                        pos = SceneManager.readImages(scripts, pos, 1, imageArray, gifArray);
                                                        Image[] itemImages = imageArray[0];
                                                        Animation itemGif = gifArray[0];
                                                        addItem(scene.context, errId, menu, i2, 1, str, itemGif, itemImages, -1);
                                                        break;
                                                    }
                                                }
                                            }
                                            // Phase 1 lets configureItem apply styles and store
                                            // menus 6 and 7 in context slots 6 and 7.
                                            configureItem(scene.context, errId, menu, 1);
                                            int width = 240;
                                            int height = 320;
                                            int left = 0;
                                            int top = 0;
                                            // Styles 4 and 5 give a dialog sized to its content
                                            // and centred above the softkey bar; example:
                                            // preferred width 180 gives left (240 - 180) >> 1 =
                                            // 30. Other styles fill the 240 by 320 screen.
                                            if (isLayoutReady(menu)) {
                                                int available = 320 - Platform.softkeyBarHeight();
                                                width = menu.preferredWidth(240);
                                                height = menu.preferredHeight(width, available);
                                                left = 240 - width >> 1;
                                                top = available - height >> 1;
                                            }
                                            menu.setBounds(left, top, width, height);
                                            menu.select(0);
                                            scene.menus[errId] = menu;
                                            // The softkey links are flattened into pairs of
                                            // command and target, which head searches when the
                                            // menu reports a softkey command.
                                            if (selectable.size() > 0) {
                                                short[] array = new short[selectable.size()];
                                                for (int i4 = 0; i4 < selectable.size(); ++i4) {
                                                    array[i4] = (short) ((Integer) selectable.elementAt(i4)).intValue();
                                                }
                                                scene.menuLinks[errId] = array;
                                            }
                                        }
                                    }
                                    // Steps count even when a menu is skipped, so loadIndex always
                                    // reaches loadTotal.
                                    ++scene.loadIndex;
                                    i1 = (int) (System.currentTimeMillis() - start);
                                } while (scene.loadIndex < scene.loadTotal && i1 < 100);
                                break l2;
                            }
                            // After the planned steps, a flush phase starts if resources are
                            // queued; loadTotal and loadIndex are reused to count it.
                            if (!scene.flushingResources) {
                                scene.loadTotal = ResourceCache.pendingCount();

                                if (scene.loadTotal > 0) {
                                    scene.loadIndex = 0;
                                    scene.flushingResources = true;
                                    break l2;
                                }
                            }
                            // Loading is over; falling out of the if commits the change on the
                            // same frame.
                            flushSettings(scene.context, false);
                            scene.loading = false;
                            GameBase.engine.refresh();
                        }

                        // Commit: the old state is kept as previous for the entry actions, and
                        // nextState is cleared so the next frame goes to head.
                        int previous = scene.currentState;
                        scene.currentState = scene.nextState;
                        scene.nextState = -1;
                        int i2;
                        // If the new state appears earlier in the history, historyIndex is cut
                        // back to that entry, so returning to a screen drops the screens opened
                        // after it.
                        for (i2 = scene.historyIndex; --i2 >= 0; ) {
                            if (scene.history[i2] == scene.currentState) {
                                scene.historyIndex = i2;
                                break;
                            }

                        }
                        // State numbers below menuCount are menus, the next viewCount numbers are
                        // views, and the rest are branch nodes that jump at once.
                        if (scene.currentState < scene.menuCount) {
                            scene.activeMenu = scene.menus[scene.currentState];
                            // A reset request selects the first item; otherwise the item saved in
                            // selectedItems by head is restored.
                            if (scene.resetSelection) {
                                if (scene.currentState == 0) {
                                    if (World.gameMode >= 1 && World.gameMode <= 3) {
                                        scene.activeMenu.select(0);
                                    } else {
                                        scene.activeMenu.select(0);
                                    }
                                } else {
                                    scene.activeMenu.select(0);
                                }
                            } else {
                                scene.activeMenu.select(scene.selectedItems[scene.currentState] & 255);
                            }
                            // Phases 2 and 3 run just before and after show, so volume, vibration
                            // and notice values are set while the menu is being shown.
                            configureItem(scene.context, scene.currentState, scene.activeMenu, 2);
                            scene.activeMenu.show();
                            configureItem(scene.context, scene.currentState, scene.activeMenu, 3);
                            scene.interactive = isInteractive(scene.currentState);
                        } else if (scene.currentState < scene.menuCount + scene.viewCount) {
                            if (scene.views[scene.currentState - scene.viewOffset] == null) {
                                scene.createView(scene.currentState);
                            }
                            scene.activeView = scene.views[scene.currentState - scene.viewOffset];
                            scene.interactive = isInteractive(scene.currentState);
                        } else {
                            if (scene.branches[scene.currentState - scene.branchOffset] == null) {
                                scene.createBranches(scene.currentState);
                            }
                            scene.branchTargets = scene.branches[scene.currentState - scene.branchOffset];
                            scene.interactive = false;
                        }
                        Object[] st = scene.context;
                        Menu da = scene.activeMenu;
                        int r = scene.currentState;
                        int s2 = previous;
                        switch (r) {
                            case 21:
                                World.attachMenu(da);
                                break;
                            case 24:
                                // Entering state 24 starts a 5-second countdown; state 23 runs on
                                // whatever timeLeft holds.
                                timeLeft = 5000;
                                break;

                            // Entering gameplay restarts the tick remainder and the world clock
                            // and starts a sound chosen by training mode.
                            case 30:
                                accumulator = 0;
                                Platform.stopSounds();
                                if (World.trainingMode) {
                                    Platform.playSound(1, 0);
                                } else {
                                    Platform.playSound(9, 0);
                                }
                                World.resetClock();
                                break;
                            case 32:
                                World.openScores(r == 32);
                                break;

                            case 36: {
                                // Results reached from 44, from 45 in game mode 1, or from
                                // gameplay with reload selector 5 are recorded and saved.
                                if (s2 == 44 || (s2 == 45 && World.gameMode == 1) || (s2 == 30 && ((int[]) st[2])[4] == 5)) {
                                    World.recordResult();
                                    saveGame();
                                }
                                // The reload value for the results screen comes from the previous
                                // state, or failing that from the game mode; example: mode 2 with
                                // zero lives gives 0, otherwise 3.
                                int reload;
                                if (s2 == 44) {
                                    reload = 2;
                                } else if (s2 == 45) {
                                    reload = 1;
                                } else if (s2 == 30) {
                                    reload = ((int[]) st[2])[4];
                                } else if (World.gameMode == 1) {
                                    reload = World.storyScore != 0 && World.storyHealth > 0 ? 3 : 0;
                                } else if (World.gameMode == 2) {
                                    reload = lives <= 0 ? 0 : 3;
                                } else {
                                    reload = 0;
                                }

                                World.showResults(pendingData, reload, World.gameMode);
                                break;
                            }
                        }

                        ((int[]) st[2])[1] = s2;
                        // Music follows the new state unless the link flag is set and the previous
                        // state was the link screen.
                        if (!((boolean[]) st[1])[1] || s2 != 26) {
                            updateSoftkeys(st, r);
                        }
                        // Slot 4 holds the active menu so handleAction can read volume and
                        // vibration values from it; counter index 0 keeps the current state.
                        st[4] = da;
                        ((int[]) st[2])[0] = r;
                        Menu.setActiveState(scene.currentState);
                        // A branch node jumps now: a true condition goes to the first target, a
                        // false one to the second.
                        if (scene.branchTargets != null) {
                            Object[] st2 = scene.context;
                            boolean step3;
                            switch (scene.currentState) {
                                case 37:
                                    step3 = ((int[]) st2[2])[3] == -1;
                                    break;

                                case 38:
                                    step3 = statusScreen.request(2);
                                    break;

                                case 39:
                                    step3 = true;
                                    break;
                                case 40:
                                    // State 40 always takes the second target, first setting the
                                    // level select page from LevelSelect.state[0].
                                    if (LevelSelect.state[0] != 1) {
                                        LevelSelect.state[3] = 0;
                                    } else {
                                        LevelSelect.state[3] = 1;
                                    }
                                    step3 = false;
                                    break;

                                case 41:
                                    step3 = statusScreen.request(5);
                                    break;

                                case 42:
                                    step3 = false;
                                    if (firstRun) {
                                        firstRun = false;
                                        step3 = true;
                                        saveGame();
                                    }
                                    break;

                                case 43:
                                    step3 = World.gameMode == 3;
                                    break;

                                case 44:
                                    step3 = World.gameMode != 1 || World.storyFinished;
                                    break;

                                case 45:
                                    step3 = (World.gameMode == 1 && !World.storyFinished) || (World.gameMode == 2 && lives > 0);
                                    break;

                                case 46:
                                    step3 = false;
                                    if (firstRun) {
                                        firstRun = false;
                                        step3 = true;
                                        saveGame();
                                    }
                                    break;

                                case 47:
                                    step3 = statusScreen.request(3);
                                    break;

                                case 48:
                                    step3 = canContinue();
                                    break;

                                default:
                                    step3 = false;
                                    break;
                            }
                            if (step3) {
                                scene.goTo(scene.branchTargets[0]);
                            } else {
                                scene.goTo(scene.branchTargets[1]);
                            }
                        }
                    }
                    // Any step of a change, or a commit, requests a repaint.
                    GameBase.engine.refresh();
                } else {
                    // No change pending: the frame goes to the normal per-state update.
                    head(scene, cur);
                }
            }
            // Polls the scene until it first reports -1; drawScene shows a full bar until then.
            if (pendingIndex != -1) {
                pendingIndex = currentScene.pendingState();
            }
        }
    }

    /**
     * Runs one normal frame: updateState can ask for a state, then the active menu is updated and
     * its result may ask for another. If both ask, the later goTo call comes last.
     */
    private void head(SceneManager scene, int delta) {
        int next = updateState(scene.context, scene.currentState, delta);
        scene.goTo(next);
        if (scene.activeMenu != null) {
            Effects.update(delta);
            // The menu returns null when nothing happened, {1, state} to jump to a state, or {0,
            // command} when a softkey command fired.
            int[] array = scene.activeMenu.update(delta);
            // The selection is stored as a byte so a later visit can restore it with & 255.
            scene.selectedItems[scene.currentState] = (byte) scene.activeMenu.getSelected();
            if (array != null) {
                if (array[0] == 1) {
                    scene.goTo(array[1]);
                } else if (array[0] == 0) {
                    // The command is looked up in this state's softkey links; an unmatched command
                    // whose softkey type is 2 goes to -3.
                    boolean flag = false;
                    short[] array2;
                    if ((array2 = scene.menuLinks[scene.currentState]) != null) {
                        for (int i = 0; i < array2.length; ) {
                            short item = array2[i++];
                            short target = array2[i++];

                            if (item == array[1]) {
                                scene.goTo(target);
                                flag = true;
                            }
                        }

                    }
                    if (!flag && Platform.getSoftkey(array[1]) == 2) {
                        scene.goTo(-3);
                    }
                }
            }
        }
    }

    /**
     * Registers icons from data block 786464: one count byte, then per entry an id byte, a 4-byte
     * big-endian value, a 4-byte big-endian image id (-1 for none) and a flags byte.
     */
    private void loadSprites() {
        if (this.dirty) {
            return;
        }
        byte[] array = Platform.loadData(786464);
        int count = array[0];
        int pos = 1;
        for (; count > 0; count--) {
            byte id = array[pos++];
            int value = ((int) array[pos++] & 255) << 24 | ((int) array[pos++] & 255) << 16 | ((int) array[pos++] & 255) << 8 | (int) array[pos++] & 255;
            int imageId = ((int) array[pos++] & 255) << 24 | ((int) array[pos++] & 255) << 16 | ((int) array[pos++] & 255) << 8 | (int) array[pos++] & 255;
            byte flags = array[pos++];
            Image image = null;
            // A cached image is used first; the image is loaded from Platform only when the cache
            // has none.
            if (imageId != -1 && (image = ResourceCache.cachedImage(imageId)) == null) {
                image = Platform.loadImage(imageId);
            }
            Platform.registerIcon(id, value, image, flags);
        }
        this.dirty = true;
    }

    /**
     * Draws one frame: the boot bar, the pending bar, the loading screen, or the current state's
     * screen with its menu on top.
     */
    public final void drawScene(Graphics graphics) {
        // Example: after three boot steps stepIndex is 3 and the bar shows 3 * 50 / 6 = 25
        // percent; it reaches 50 only after the last step.
        if (this.finished) {
            drawProgressBar(graphics, this.stepIndex * 50 / this.totalSteps);
            return;
        }
        if (this.currentScene != null) {
            if (this.pendingIndex != -1) {
                drawProgressBar(graphics, 100);
                return;
            }
            final SceneManager scene = this.currentScene;
            if (scene.loading) {
                int percent = 0;
                // During the flush the formula gives 100 + 0 / loadTotal = 100; otherwise example:
                // loadIndex 4 of 30 gives (4 + 1) * 100 / 30 = 16 percent.
                percent = (scene.flushingResources ? (100 + percent / scene.loadTotal) : Math.min(100, (scene.loadIndex + 1) * 100 / scene.loadTotal));
                if (SceneManager.progressOverride != -1) {
                    percent = SceneManager.progressOverride;
                }
                if (scene.flushingResources) {
                    drawLoading(graphics, percent);
                } else {
                    drawLoading(graphics, percent);
                }
                return;
            }
            final Object[] array2 = scene.context;
            final int state = scene.currentState;
            switch (state) {
                // Anchor 3 centres the splash on the screen centre at 120, 160.
                case 23: {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.drawImage((Image) array2[11], 120, 160, 3);
                    break;
                }
                case 24: {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 240, 320);
                    ((Animation) array2[10]).draw(graphics, 120, 160);
                    break;
                }
                // Negative shownPage values draw the confirmation (-1) or article (-2) page;
                // otherwise the current page is drawn, shifted right by the arrow width plus 5
                // when there are several pages.
                case 26: {
                    Menu.fillGradient(graphics, 0, 0, 240, 320, 1981423, 65873, 1);
                    if (LinkScreen.shownPage < 0) {
                        if (LinkScreen.shownPage == -1) {
                            LinkScreen.confirmMenu.paintAt(graphics, 0, 0);
                        }
                        if (LinkScreen.shownPage == -2) {
                            LinkScreen.articleMenu.paintAt(graphics, 0, 0);
                        }
                        break;
                    }
                    if (LinkScreen.menu != null) {
                        int offset = 0;
                        if (LinkScreen.pageCount > 1) {
                            offset = LinkScreen.arrowRight.getWidth() + 5;
                        }
                        LinkScreen.menu.paintAt(graphics, offset, 0);
                        if (LinkScreen.shownPage > -1 && LinkScreen.pageCount > 1) {
                            // The arrows bob outward by 0 to 4 pixels, changing every 120 ms of
                            // LinkScreen.time; anchors 6 and 10 place them by their left and right
                            // edges at mid-height.
                            final int shift = LinkScreen.time / 120 % 5;
                            graphics.drawImage(LinkScreen.arrowLeft, 5 - shift, 160, 6);
                            graphics.drawImage(LinkScreen.arrowRight, 235 + shift, 160, 10);
                        }
                    }
                    break;
                }
                case 27:
                case 28:
                case 29:
                case 34:
                case 35: {
                    Menu.fillGradient(graphics, 0, 0, 240, 320, 1981423, 65873, 1);
                    final StatusScreen v = statusScreen;
                    if (v.active && v.menu != null) {
                        v.menu.paintAt(graphics, 0, 0);
                    }
                    break;
                }
                case 30: {
                    Hud.paint(graphics);
                    break;
                }
                case 32: {
                    Menu.fillGradient(graphics, 0, 0, 240, 320, 1981423, 65873, 1);
                    World.paintScores(graphics, state == 32);
                    break;
                }
                case 33:
                case 31: {
                    clearScreen(graphics);
                    final LevelSelect levels = menuScreen;
                    if (levels.current != null) {
                        levels.current.paintAt(graphics, 0, 0);
                    }
                    break;
                }
                case 36: {
                    World.paintResults(pendingData, graphics);
                    break;
                }
            }
            // Dialog-style menus get a white background and full-screen menus the plain screen
            // clear, then the menu is painted over any state screen drawn above.
            if (scene.activeMenu != null) {
                final Menu da2 = scene.activeMenu;
                if (isLayoutReady(da2)) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 240, 320);
                } else {
                    clearScreen(graphics);
                }
                da2.paint(graphics);
                // The notice menu in slot 5 shows over the main menu until its 2-second timer in
                // updateState disposes it.
                if (state == 0 && (Menu) array2[5] != null) {
                    ((Menu) array2[5]).paint(graphics);
                }
                // Drawing the hint also sets paused, which keeps keys from the active menu until
                // onKey dismisses it.
                if (state == 19 && canContinue() && !hintShown) {
                    paused = true;
                    ((Menu) array2[8]).paint(graphics);
                }
            }
        }
    }

    /**
     * Routes a key: to the active menu unless paused, then to the state-specific handler; key is
     * the raw code and cur the event type.
     */
    public final void onKey(int key, int cur) {
        if (this.finished) {
            return;
        }
        if (this.currentScene != null) {
            final SceneManager scene = this.currentScene;
            if (!scene.loading) {
                if (scene.activeMenu != null && !paused) {
                    scene.activeMenu.keyEvent(key, cur);
                }
                if (scene.context != null) {
                    final Object[] array2 = scene.context;
                    final int state = scene.currentState;
                    final int gameKey = Platform.getGameKey(key);
                    // While the state 19 hint is up, event type 3 with key 1, or type 0 with game
                    // key 53, dismisses and saves it; any other key goes to the hint menu.
                    if (state == 19 && canContinue() && !hintShown) {
                        if ((cur == 3 && key == 1) || cur == 0 && Platform.getGameKey(key) == 53) {
                            hintShown = true;
                            paused = false;
                            saveGame();
                            Platform.stopSounds();
                            Platform.playSound(0, 0);
                            Platform.playSound(5, 0);
                        } else {
                            ((Menu) array2[8]).keyEvent(key, cur);
                        }
                    }

                    // confirm marks a type 0 event with game key 53 or a type 3 event on softkey
                    // 0; only states 23 and 24 use it.
                    boolean confirm = false;
                    if (cur == 0 && gameKey == 53) {
                        confirm = true;
                    } else if (cur == 3 && Platform.getSoftkey(key) == 0) {
                        confirm = true;
                    }
                    switch (state) {
                        case 0: {
                            // The key ring exists only when platform property 16 is set; slot 0
                            // holds the last eight game keys and counter index 5 counts key
                            // presses.
                            if (cur == 0 && Platform.getProperty(16) != null) {
                                if ((int[]) array2[0] == null) {
                                    array2[0] = new int[pattern.length];
                                }
                                ((int[]) array2[0])[((int[]) array2[2])[5] % pattern.length] = gameKey;
                                // Compares the ring from the slot after the newest, the oldest,
                                // onward; example: after the eighth key the count is 7, the key
                                // lands in slot 7 and slots 0 to 7 are checked in order.
                                boolean mismatch = false;
                                for (int i = 0; i < pattern.length && !mismatch; ++i) {
                                    mismatch = (((int[]) array2[0])[(((int[]) array2[2])[5] + i + 1) % pattern.length] != pattern[i]);
                                }
                                // the last keys entered match the secret pattern
                                if (!mismatch) {
                                    // A match disables saving, enables the cheat and opens a 2000
                                    // ms notice menu in slot 5 that updateState later disposes.
                                    saveDisabled = true;
                                    World.cheatEnabled = true;
                                    final int height = 240 - Platform.softkeyBarHeight();
                                    final int top = 320 - height >> 1;
                                    ((int[]) array2[2])[6] = 2000;
                                    array2[5] = new Menu();
                                    ((Menu) array2[5]).setup(1, 1, 3);
                                    ((Menu) array2[5]).setItem(0, 1, Platform.getText(437), (Image[]) null, -1);
                                    ((Menu) array2[5]).setSoftkey(1, 0);
                                    ((Menu) array2[5]).setStyle(4);
                                    ((Menu) array2[5]).setBounds(30, top, 180, height);
                                }
                                final int next = ((int[]) array2[2])[5] + 1;
                                ((int[]) array2[2])[5] = next;
                            }
                            break;
                        }
                        case 6:
                            // Game keys 50 and 56 launch the variant named in the second column of
                            // the selected language's entry.
                            if (cur == 0 && (gameKey == 50 || gameKey == 56)) {
                                final int selectedIndex = ((Menu) array2[6]).getSelected();
                                Platform.launchVariant(Platform.getLanguages()[selectedIndex][1]);
                                return;
                            }
                            break;

                        case 23:
                        case 24:
                            // Zeroing the countdown lets the next update with a positive delta
                            // make it negative and leave the screen.
                            if (confirm) {
                                timeLeft = 0;
                                return;
                            }
                            break;

                        // State 25 takes no keys beyond the active menu.
                        case 25:
                            return;
                        case 26: {
                            if (cur == 0 || cur == 1) {
                                final int pressed = Platform.getGameKey(key);
                                // Game keys 52 and 54 reset the shared text scroll and, on a
                                // normal page, step the page with wrap-around; example: with 3
                                // pages, 52 on page 0 goes to page 2.
                                if (pressed == 52 || pressed == 54) {
                                    TextStyle.scrollOffset = 0;
                                }
                            }

                            if (LinkScreen.menu != null) {
                                if (LinkScreen.pages != null) {
                                    int pressed = 0;
                                    if (cur == 0) {
                                        pressed = Platform.getGameKey(key);
                                    }
                                    if (LinkScreen.shownPage >= 0) {
                                        if (pressed == 52) {
                                            --LinkScreen.page;
                                            if (LinkScreen.page < 0) {
                                                LinkScreen.page = LinkScreen.pages.length - 1;
                                            }
                                        } else if (pressed == 54) {
                                            ++LinkScreen.page;
                                            if (LinkScreen.page > LinkScreen.pages.length - 1) {
                                                LinkScreen.page = 0;
                                            }
                                        }

                                    }
                                }
                                LinkScreen.menu.keyEvent(key, cur);
                            }
                            return;
                        }
                        case 27:
                        case 28:
                        case 29:
                        case 34:
                        case 35: {
                            final StatusScreen v2 = statusScreen;
                            // Keys reach the status menu only while the screen is active and not
                            // busy.
                            if (v2.active && !v2.busy) {
                                if (v2.menu != null) {
                                    v2.menu.keyEvent(key, cur);
                                }
                                return;
                            }
                            return;
                        }
                        case 30:
                            World.keyEvent(key, cur);
                            return;

                        case 31:
                        case 33: {
                            final LevelSelect levels = menuScreen;
                            if (levels.current != null) {
                                levels.current.keyEvent(key, cur);
                            }
                            return;
                        }

                        case 32:
                            World.scoresKey(key, cur, state == 32);
                            return;

                        // The results screen takes keys only once its data exist; otherwise the
                        // key only went to the active menu.
                        case 36:
                            if (pendingData != null) {
                                World.resultsKey(pendingData, key, cur);
                                return;
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * Platform commands: 1 resumes (restarts the clock, restarts music and may end gameplay), 5
     * sets flag 6 so the next update returns action 0, and 4 resizes the view and asks the current
     * screen to rebuild.
     */
    public final void onCommand(int command) {
        if (this.finished) {
            return;
        }
        if (this.currentScene != null) {
            if (command == 1) {
                final SceneManager scene = this.currentScene;
                final Object[] context = scene.context;
                World.resetClock();
                SceneManager next;
                // Flag 0 makes updateState return 13 from gameplay or refresh softkeys and music
                // elsewhere; it is set only when nextScene reports no pending state.
                if ((next = ((DCWall3D) context[3]).nextScene) != null) {
                    if (next.pendingState() == -1) {
                        ((boolean[]) context[1])[0] = true;
                    }
                }
                ((int[]) context[2])[2] = -1;
                if (scene.activeMenu != null) {
                    if (!scene.loading) {
                        scene.activeMenu.show();
                    }
                }
            } else if (command == 5) {
                // updateState turns flag 6 into a return of 0 on its next run.
                final SceneManager scene2 = this.currentScene;
                ((boolean[]) scene2.context[1])[6] = true;
            } else if (command == 4) {
                final SceneManager scene3;
                if ((scene3 = this.currentScene).activeMenu != null) {
                    scene3.clearMenus();
                }
                // The world view is set back to 240 by 320 before Viewport recomputes, and flag 8
                // makes updateState rebuild the current screen's content.
                World.screenHeight = 320;
                World.screenWidth = 240;
                Viewport.update();
                if (scene3.context != null) {
                    ((boolean[]) scene3.context[1])[8] = true;
                }
            }
        }
    }

    /**
     * Five one-entry rows of texts 375 to 379 in the current language.
     */
    public final String[][] getMenuLabels() {
        return new String[][]{{Platform.getText(375)}, {Platform.getText(376)}, {Platform.getText(377)}, {Platform.getText(378)}, {Platform.getText(379)}};
    }

    public final String toText(int n) {
        return new StringBuffer().append("").append(n).toString();
    }

    /**
     * Drops the built menus once boot is over, loads the language, then registers the icons again
     * with texts in it.
     */
    private void resetScene(int language) {
        if (this.started) {
            this.nextScene.clearMenus();
        }
        Platform.loadLanguage(language);
        this.dirty = false;
        this.loadSprites();
    }

    /**
     * Fills the screen white and draws a 116-pixel bar inside a 120 by 12 outline; example: 50
     * percent fills 58 pixels.
     */
    private static void drawProgressBar(Graphics graphics, int percent) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 240, 320);
        int fill = percent * 116 / 100;
        graphics.setColor(0);
        graphics.drawRect(60, 154, 119, 11);
        graphics.fillRect(62, 156, fill, 8);
    }

    /**
     * Tiles the background image over the area, with the grid offset per mode so tiles line up
     * with the screen centre; the loop draws width + 2 tiles across so the offset never leaves a
     * gap.
     */
    public final void drawTiledBackground(final Graphics graphics, final int width, final int height, final int mode) {
        if (this.background == null) {
            this.background = Platform.loadImage(65536);
        }
        int offset = 0;
        int offset_1 = 0;
        final int tileSize = this.background.getHeight();
        if (mode == 1 || mode == 0) {
            // Modes 0 and 1 centre the leftover; example: tile 32, width 240 gives 240 % 32 = 16,
            // (32 - 16) >> 1 = 8, so offset -8; an odd width - 240 shifts one more pixel left.
            offset = -(tileSize - (width % tileSize) >> 1);
            if (((width - 240) & 1) != 0) {
                --offset;
            }
        } else if (mode == 2) {
            // Modes 2 and 3 centre across a span of 240 + 2 * width; mode 3 also shifts back by
            // the remainder of that span minus width.
            offset = -(tileSize - (240 + (width << 1)) % tileSize >> 1);
        } else if (mode == 3) {
            int total = 240 + (width << 1);
            int remainder = (total - width) % tileSize;
            offset = -remainder - (tileSize - total % tileSize >> 1);
        }

        // vOff centres tiles vertically on the 320-pixel screen; example: tile 32 gives 320 % 32 =
        // 0, so vOff (32 - 0) >> 1 = 16.
        int vOff = tileSize - ((0 + 320) % tileSize) >> 1;
        if (mode == 2 || mode == 3) {
            offset_1 = -vOff;
        } else if (mode == 0) {
            // Mode 0 aligns the grid to the bottom of the area, mode 1 example: tile 32 gives
            // -((16 + 320) % 32) = -16, and modes 2 and 3 use -vOff.
            offset_1 = (tileSize > height) ? ((height - tileSize) - vOff) : (-tileSize + (height - vOff) % tileSize);
        } else if (mode == 1) {
            offset_1 = -((vOff + 320) % tileSize);
        }

        int clipWidth = width + (tileSize << 1);
        int clipHeight = height + (tileSize << 1);
        for (int x = 0; x < clipWidth; x += tileSize) {
            for (int y = 0; y < clipHeight; y += tileSize) {
                graphics.drawImage(this.background, offset + x, offset_1 + y, 20);
            }
        }

    }

    /**
     * Fills the context, sets up the world and HUD, reads the "wallrs" progress record (or resets
     * and saves when absent), then applies the "settings" record.
     */
    private static void setupGame(final Object[] context, final DCWall3D game, final TextStyle loadingStyle, final TextStyle titleStyle) {
        // Nine boolean flags and seven counters; music id (index 2) and language (index 3) start
        // at -1, meaning none yet.
        context[1] = new boolean[9];
        context[2] = new int[7];
        ((int[]) context[2])[2] = -1;
        ((int[]) context[2])[3] = -1;
        ((boolean[]) context[1])[5] = false;
        ((boolean[]) context[1])[8] = false;
        context[3] = game;
        World.init();
        World.loadDefaults();
        Hud.init();
        Hud.setWidth(240);
        Hud.loadFonts();
        Hud.reset();
        DCWall3D.frameStart = (int) System.currentTimeMillis();
        DCWall3D.labelFont = loadingStyle;
        boolean b = false;
        // Flag 4 records platform property 5, which isEnabled uses with flag 3 to pick between two
        // main menu items.
        b = (Platform.getProperty(5) != null);
        ((boolean[]) context[1])[4] = b;
        DCWall3D.menuScreen = Platform.getLevelSelect();
        boolean hasIcons = false;
        DCWall3D.statusScreen = Platform.getStatusScreen();
        // Flag 5 ends up equal to statusScreen.active.
        hasIcons = (DCWall3D.statusScreen.active ? 4 : 2) == 4;
        ((boolean[]) context[1])[5] = hasIcons;
        try {
            // context[9] holds the second plain style, which configureItem uses for the selected
            // item of menu 6.
            DCWall3D.blankItem = new TextStyle(null, null, Font.getFont(32, 0, 8), 0, -1);
            TextStyle blankRecord = new TextStyle(null, null, Font.getFont(32, 0, 8), 16711680, -1);
            context[9] = blankRecord;
        } catch (IOException ex) {

        }
        // Fields must be read in exactly the order saveGame writes them; an IOException partway
        // leaves the rest of the fields as they were.
        final byte[] data = Platform.loadRecord("wallrs");
        if (data != null) {
            try {
                final ByteArrayInputStream in = new ByteArrayInputStream(data);
                final DataInputStream dis = new DataInputStream(in);
                World.totalPoints = dis.readInt();
                World.totalBonus = dis.readInt();
                World.totalDeaths = dis.readInt();
                World.totalWins = dis.readInt();
                World.totalLosses = dis.readInt();
                World.totalJumps = dis.readInt();
                World.totalShots = dis.readInt();
                hintShown = dis.readBoolean();
                World.totalHits = dis.readInt();
                World.totalMisses = dis.readInt();
                World.bestScore = dis.readInt();
                World.bestCombo = dis.readInt();
                World.bestStreak = dis.readInt();
                World.storyMoves = dis.readInt();
                World.gamesStarted = dis.readInt();
                World.gamesRestarted = dis.readInt();
                World.playTime = dis.readInt();
                firstRun = (dis.readByte() == 1);
                World.storyKills = dis.readInt();
                World.storyKillsAtStart = World.storyKills;
                World.arcadeLevel = dis.readInt();
                lives = dis.readInt();
                World.arcadeScore = dis.readInt();
                World.arcadeHealth = dis.readInt();
                World.storyScore = dis.readInt();
                World.storyHealth = dis.readInt();
                World.storyBonus = dis.readInt();
                World.storyStage = dis.readInt();
                World.lastLevel = dis.readInt();
                // Per-level bytes follow, one per World.levels entry, then 9 achievement bytes and
                // 30 collectible bytes, each 1 for true.
                for (int n = 0; n < World.levels.length; ++n) {
                    World.levelProgress[n] = dis.readByte();
                }
                for (int n2 = 0; n2 < 9; ++n2) {
                    World.achievements[n2] = (dis.readByte() == 1);
                }
                for (int n3 = 0; n3 < 30; ++n3) {
                    World.collectibles[n3] = (dis.readByte() == 1);
                }
                World.extraFlags = dis.readInt();
            } catch (IOException ex2) {

            }
        } else {
            // A missing record starts fresh progress and writes it at once.
            resetGameData();
            saveGame();
        }
        DCWall3D.messageBox = new Animation(ResourceCache.loadAnimation(196721), true);

        ((int[]) context[2])[2] = -1;
        ((boolean[]) context[1])[2] = false;

        // Language: property 7 sets the platform's current one, a single language sets 0, and a
        // settings record below overrides both and reloads texts.
        if (Platform.getProperty(7) != null) {
            ((int[]) context[2])[3] = Platform.getLanguage();
        } else if (Platform.getLanguages().length == 1) {
            ((int[]) context[2])[3] = 0;
        }
        // Settings bytes: 0 language, 1 volume, 3 vibration, 4 flag 3; byte 2 is written as zero
        // and not read.
        final byte[] it = Platform.loadRecord("settings");
        if (it != null) {
            ((int[]) context[2])[3] = it[0];
            ((DCWall3D) context[3]).resetScene(((int[]) context[2])[3]);
            Platform.setDefaultVolume(it[1]);
            Platform.setVolume(it[1]);
            World.vibrationEnabled = (it[3] == 1);
            ((boolean[]) context[1])[3] = (it[4] == 1);
        }

        Hud.updateTexts();
    }

    /**
     * Runs one normal frame for the state and returns the state to go to; -1 is returned when
     * nothing changes, and the negative values -2 and -3 and the small numbers returned are passed
     * straight to goTo.
     */
    private static final int updateState(final Object[] array, int state, int events) {

        // The hint menu in slot 8 runs while it shows on state 19; its sound is stopped and
        // replayed each frame.
        if (state == 19 && canContinue() && !hintShown) {
            Platform.stopSounds();
            Platform.playSound(1, 0);
            ((Menu) array[8]).update(events);
        }
        // Flag 8, set by the resize command, rebuilds the current screen's content by the state
        // stored in counter index 0 (except 24), closes the world popup, clears the flag and
        // returns -1 for this frame.
        if (((boolean[]) array[1])[8]) {
            if (((int[]) array[2])[0] != 24) {
                if ((((int[]) array[2])[0] == 33) || (((int[]) array[2])[0] == 31)) {
                    (menuScreen).build();
                } else if (((int[]) array[2])[0] == 25) {
                } else if (((int[]) array[2])[0] == 26) {
                    LinkScreen.load();
                } else if ((((int[]) array[2])[0] == 29) || (((int[]) array[2])[0] == 27) || (((int[]) array[2])[0] == 35) || (((int[]) array[2])[0] == 34) || (((int[]) array[2])[0] == 28)) {
                    (statusScreen).start();
                } else if (((int[]) array[2])[0] == 32) {
                    World.reloadScores();
                }
            }

            if (World.popup != null) {
                World.closePopup();
            }
            if (World.dialog != null) {
                World.closePopup();
            }

            ((boolean[]) array[1])[8] = false;

            return -1;
        }

        // Every state except gameplay asks for a full redraw each frame.
        if (state != 30) {
            GameBase.redrawNeeded = true;
        }
        // Flag 6 from the command handler forces a jump to 0 before anything else runs.
        if (((boolean[]) array[1])[6]) {
            ((boolean[]) array[1])[6] = false;
            return 0;
        }
        ((boolean[]) array[1])[2] = false;
        // A resume request ends gameplay with 13; elsewhere it only refreshes softkeys and music.
        if (((boolean[]) array[1])[0]) {
            ((boolean[]) array[1])[0] = false;
            if (state == 30) {
                return 13;
            }
            updateSoftkeys(array, state);
        }

        switch (state) {
            case 30: {

                // skip too small time deltas
                events = (int) ((lastTime = System.currentTimeMillis()) - DCWall3D.frameStart);
                // The passed delta is replaced by wall-clock time since frameStart; under 25 ms
                // the frame is skipped and the time is kept for the next one.
                if (events < 25) {
                    return -1;
                }
                DCWall3D.frameStart = DCWall3D.lastTime;

                DCWall3D.elapsedSecs += events;
                // Time is capped at 80 ms a frame so a stall runs at most 4 ticks; example: 70 ms
                // with 10 ms carried gives 80 / 25 = 3 ticks and 5 ms carried on.
                final int min = Math.min(events, 80);
                World.playTime += min;
                int n2 = 0;
                final int ticks = (DCWall3D.accumulator += min) / 25;
                DCWall3D.accumulator -= ticks * 25;

                ++DCWall3D.tickCounter;
                // Resets the one-second frame counter.
                if (DCWall3D.elapsedSecs >= 1000) {
                    DCWall3D.elapsedSecs = 0;
                    DCWall3D.tickCounter = 0;
                }

                System.currentTimeMillis();
                int i = 0;
                // Ticks stop at the first non-zero world result; 4 returns 13, 5 ends the level
                // and returns 15, 6 returns 16 and 7 ends the level and returns 17.
                while (i < ticks) {
                    n2 = World.tick(25);
                    if (n2 != 0) {
                        break;
                    } else {
                        ++i;
                    }

                }
                System.currentTimeMillis();
                World.frameEvents = 0;
                if (n2 == 4) {
                    return 13;
                }
                if (n2 == 5) {
                    World.endLevel(-1);
                    return 15;
                }
                if (n2 == 6) {
                    return 16;
                }
                if (n2 == 7) {
                    World.endLevel(-1);
                    return 17;
                }

                break;
            }

            case 24:
            // Both splash states count down timeLeft, state 24 also advances its animation; going
            // below zero returns -2.
            case 23: {
                if (state == 24) {
                    ((Animation) array[10]).advance(events);
                }
                timeLeft -= events;
                if (timeLeft < 0) {
                    return -2;
                }

                break;
            }

            case 27:
            case 29:
            case 34:
            case 35:
            case 28: {
                final int result;
                // A non-zero status result ends the screen; flag 5 records whether it was 4, and
                // state 29 returns -3 while the others return -2.
                if ((result = statusScreen.update(events)) != 0) {
                    ((boolean[]) array[1])[5] = (result == 4);

                    if (state == 29) {
                        return -3;
                    }
                    return -2;
                }
                break;
            }
            case 33:
            case 31: {
                final LevelSelect levels = menuScreen;
                GameBase.redrawNeeded = true;
                boolean b4 = false;
                // Menus are built on first use; state[3] picks the page, and a page change swaps
                // and shows the page instead of updating it this frame.
                if (levels.menus == null) {
                    levels.build();

                }
                if (levels.current != levels.menus[LevelSelect.state[3]]) {
                    levels.current = levels.menus[LevelSelect.state[3]];
                    // Page 1 gets the title and description of the level chosen in state[2], and
                    // its next step is 0 or -7 by state[0].
                    if (LevelSelect.state[3] == 1) {
                        if (LevelSelect.state[0] > 1) {
                            levels.nextStep[1] = 0;
                        } else {
                            levels.nextStep[1] = -7;
                        }

                        levels.current.setTitle(LevelSelect.titles[LevelSelect.state[2]][0], (Image) null);

                        String s5 = "";

                        for (int j = 1; j <= 1; j++) {
                            s5 = new StringBuffer().append(s5).append(LevelSelect.describe(LevelSelect.state[2], 1)).toString();
                        }

                        levels.current.setItem(0, 1, s5, (Image[]) null, -1);

                        levels.current.setMaxSize(240, 320);
                    }

                    levels.current.show();

                } else {
                    final int[] selection;
                    if ((selection = levels.current.update(events)) != null) {
                        if (selection[0] == 0) {
                            // Item 5 moves to the page's next step; reaching -7 drops the menus
                            // and leaves with -2.
                            if (selection[1] == 5) {
                                LevelSelect.state[3] = levels.nextStep[LevelSelect.state[3]];
                                if (LevelSelect.state[3] == -7) {
                                    b4 = true;
                                    levels.current = null;
                                    levels.menus = null;

                                }
                            }
                        } else if (selection[0] == 1) {

                            // On page 0 a selection stores the chosen level in state[2] and moves
                            // to page 1.
                            if (LevelSelect.state[3] == 0) {
                                LevelSelect.state[2] = selection[1];
                                LevelSelect.state[3] = 1;
                            }

                        }
                    }
                }
                if (b4) {
                    return -2;
                }
                break;
            }

            case 32: {
                final int result = World.updateScores(events);
                World.inputDelay = 0;

                if (result == 2) {
                    return -3;
                }
                break;
            }
            case 26: {

                GameBase.redrawNeeded = true;
                int exitCode = 0;
                int result;

                LinkScreen.time += events;

                // With no links the screen ends at once with result 2.
                if (LinkScreen.links.length == 0) {
                    result = 2;
                } else {
                    Menu component = null;
                    // page 0 and above shows a link page, -1 the confirmation page and -2 the
                    // article page; a new page is shown first and updated from the next frame.
                    if (LinkScreen.page >= 0) {
                        component = LinkScreen.pages[LinkScreen.page];
                    } else if (LinkScreen.page == -1) {
                        component = LinkScreen.confirmMenu;
                    } else if (LinkScreen.page == -2) {
                        component = LinkScreen.articleMenu;
                    }

                    if (LinkScreen.menu == null || LinkScreen.menu != component) {
                        LinkScreen.shownPage = LinkScreen.page;
                        LinkScreen.menu = component;
                        component.show();
                    } else {
                        int[] selection;
                        if ((selection = LinkScreen.menu.update(events)) != null) {
                            // On the confirmation page any selection exits with 2; on the article
                            // page it goes back to the page stored in returnPage.
                            if (LinkScreen.shownPage < 0) {
                                if (LinkScreen.shownPage == -2) {
                                    LinkScreen.page = LinkScreen.returnPage;
                                } else {
                                    exitCode = 2;
                                }
                            } else if (selection[1] != LinkScreen.linkItem) {
                                exitCode = 2;
                            } else {
                                LinkScreen.link = LinkScreen.links[LinkScreen.shownPage];
                                // The "nolink" entry opens the article page; a link that opens
                                // exits with 1, and one that fails shows the confirmation page.
                                if (LinkScreen.link.equals("nolink")) {
                                    LinkScreen.returnPage = LinkScreen.shownPage;
                                    LinkScreen.page = -2;
                                } else if (GameBase.openLink(LinkScreen.link)) {
                                    exitCode = 1; //link activated, exit
                                } else {
                                    LinkScreen.page = -1;
                                }
                            }
                        }
                    }

                    // On exit the page state is reset and all link screen menus and arrows are
                    // dropped so the next visit loads them again.
                    if (exitCode != 0) {
                        LinkScreen.shownPage = 0;
                        LinkScreen.page = 0;

                        Platform.stopSounds();

                        LinkScreen.menu = null;
                        LinkScreen.pages = null;
                        LinkScreen.confirmMenu = null;
                        LinkScreen.articleMenu = null;
                        LinkScreen.arrowLeft = null;
                        LinkScreen.arrowRight = null;
                    }
                    result = exitCode;
                }
                // Flag 1 remembers that a link was opened, which keeps updateSoftkeys from
                // restarting music; either result leaves with -3.
                if (result != 0) {
                    ((boolean[]) array[1])[1] = result == 1;
                    return -3;
                }
                break;
            }
            case 36: {
                int result;
                // The results screen returns its own next state, or -1 to stay.
                if ((result = World.updateResults(DCWall3D.pendingData, events)) != -1) {
                    return result;
                }
                break;
            }

        }

        // Counts down the notice timer by this frame's delta and disposes the notice menu in slot
        // 5 when it runs out.
        if (((int[]) array[2])[6] > 0) {
            ((int[]) array[2])[6] -= events;
            if (((int[]) array[2])[6] <= 0) {
                if ((Menu) array[5] != null) {
                    ((Menu) array[5]).dispose();
                    array[5] = null;
                }
            }
        }

        return -1;
    }

    /**
     * Fills the 240 by 320 screen white.
     */
    private static final void clearScreen(final Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 240, 320);
    }

    /**
     * Carries out menu action int0 with the context; the second parameter is not read here.
     */
    public static final void handleAction(final Object[] array, int i, int int0) {

        switch (int0) {
            case 1:
                // Asks the engine to exit.
                GameBase.engine.exitRequested = true;
                return;
            case 2:
                // Selects game mode 3 and sets its intro stage.
                World.gameMode = 3;
                World.introStage = 1;
                return;
            case 3:
            case 24:
            case 25:
                // Story mode: actions 24 and 25 also store vibration on or off and save settings;
                // all three load the saved story score, bonus and stage.
                if (int0 != 3) {
                    World.vibrationEnabled = (int0 == 24);
                    saveSettings(array);
                }
                World.gameMode = 1;
                World.score = World.storyScore;
                World.bonus = World.storyBonus;
                World.stage = World.storyStage;
                return;
            case 4:
                DCWall3D.saveGame();
                return;
            case 7:
            case 8:
            case 9:
            case 10:
            // Starts play: 11 restarts from checkpoint 0, 10 resumes the saved story, 9 starts a
            // new story, 8 resumes arcade and 7 starts a new arcade run; each ends by starting the
            // world and saving.
            case 11: {
                World.resetPlayer();
                World.resetEnemies();
                if (int0 == 11) {
                    World.checkpoint = 0;
                } else if (int0 == 10) {
                    World.score = World.storyScore;
                    World.health = World.storyHealth;
                    World.bonus = World.storyBonus;
                    World.stage = World.storyStage;
                } else if (int0 == 9) {
                    World.storyScore = 0;
                    World.storyBonus = 0;
                    World.storyHealth = 5;
                    World.storyMoves = 0;
                    World.storyStage = 0;
                    World.storyKills = 0;
                } else if (int0 == 8) {
                    resetStats(false);
                    World.health = World.arcadeHealth;
                    World.score = World.arcadeScore;
                    World.setLevel(World.arcadeLevel);
                } else if (int0 == 7) {
                    resetStats(true);
                    World.arcadeLevel = 0;
                    lives = 4;
                    World.arcadeScore = 0;
                    World.arcadeHealth = 5;
                    World.gamesRestarted++;
                    World.setLevel(World.arcadeLevel);
                }
                World.phase = 1;
                World.start();
                DCWall3D.saveGame();
                break;
            }
            // Actions 16 and 17 set the reload selector that the results screen entry reads.
            case 16:
                ((int[]) array[2])[4] = 4;
                return;
            case 17:
                ((int[]) array[2])[4] = 5;
                return;
            // Flag 2 makes the state 30 load steps skip level loading; updateState clears it on
            // each run.
            case 18:
                ((boolean[]) array[1])[2] = true;
                return;
            case 19:
            case 30:
                return;
            case 20:
            case 29: {
                // Volume comes from the active menu in slot 4, item 0 for action 29 and item 2 for
                // action 20, then music plays and settings are saved.
                int n = (int0 == 29) ? 0 : 2;
                final int volume = ((Menu) array[4]).getValue(n);
                Platform.setDefaultVolume(volume);
                Platform.setVolume(volume);
                Platform.playMusic(65550, 1);
                saveSettings(array);
                return;
            }
            case 21:
            case 31:
                return;
            case 22:
            case 32:
                // Vibration is item 4 of the active menu; a value of 1 turns it on.
                World.vibrationEnabled = (((Menu) array[4]).getValue(4) == 1);
                saveSettings(array);
                return;
            case 23:
                DCWall3D.saveGame();
                return;
            case 26:
            case 27:
            case 28:
                if (int0 != 26) {
                    World.vibrationEnabled = (int0 == 27);
                    saveSettings(array);
                }
                World.gameMode = 2;
                World.score = World.arcadeScore;
                return;
            // Applies the language chosen in the menu in slot 7 only when it differs from the
            // current one, then reloads texts and saves.
            case 33: {
                final int int2 = ((Menu) array[7]).getSelected();
                ((int[]) array[2])[3] = int2;
                if (((int[]) array[2])[3] != Platform.getLanguage()) {
                    ((DCWall3D) array[3]).resetScene(((int[]) array[2])[3]);
                    Hud.updateTexts();
                    saveSettings(array);
                    return;
                }
                break;
            }
            // Flag 7 makes the next entry to state 3 wipe and save the game data.
            case 34:
                ((boolean[]) array[1])[7] = true;
                return;
            case 35:
                World.tipIndex = 0;
                return;
            // Actions 36 and 37 turn sound on or off and clear the plain style.
            case 36:
                setAudio(true);
                blankItem = null;
                return;
            case 37:
                setAudio(false);
                blankItem = null;
                return;
            // Applies the language chosen in the menu in slot 6, saves it, and drops the menu
            // reference.
            case 38: {
                final int int3 = ((Menu) array[6]).getSelected();
                ((int[]) array[2])[3] = int3;
                ((DCWall3D) array[3]).resetScene(((int[]) array[2])[3]);
                Hud.updateTexts();
                saveSettings(array);
                array[6] = null;
                return;
            }
            default:
                break;
        }

    }

    /**
     * Clears all progress, scores, achievements and collectibles, and sets health to 5 for both
     * modes; it does not write the record, so callers save afterwards.
     */
    private static void resetGameData() {
        World.clearProgress();
        // Scores are cleared for every level in state[0] and every entry in state[1], with one
        // middle index.
        for (int i = 0; i < LevelSelect.state[0]; ++i) {
            for (int j = 0; j < 1; ++j) {
                for (int k = 0; k < LevelSelect.state[1]; ++k) {
                    LevelSelect.scores[i][j][k] = 0;
                }
            }
        }
        LevelSelect.reset();
        World.playTime = 0;
        World.lastLevel = -1;
        firstRun = true;
        World.introStage = -1;
        World.storyKills = 0;
        hintShown = false;
        World.cheatEnabled = false;
        World.vibrationEnabled = false;
        for (int i2 = 0; i2 < 9; ++i2) {
            World.achievements[i2] = false;
        }
        for (int i3 = 0; i3 < 30; ++i3) {
            World.collectibles[i3] = false;
        }
        World.arcadeLevel = 0;
        lives = 0;
        World.arcadeScore = 0;
        World.arcadeHealth = 5;
        World.storyScore = 0;
        World.storyHealth = 5;
        World.storyBonus = 0;
        World.storyStage = 0;
        World.storyMoves = 0;
        for (int i4 = 0; i4 < World.levels.length; ++i4) {
            World.levelProgress[i4] = 0;
        }
    }

    /**
     * Takes a life and refills arcade health when it has run out; with b true it also restarts the
     * arcade run with four lives.
     */
    private static void resetStats(final boolean b) {
        if (World.arcadeHealth <= 0) {
            --lives;
            World.arcadeHealth = 5;
        }
        if (b) {
            World.arcadeLevel = 0;
            lives = 4;
            World.arcadeScore = 0;
            World.arcadeHealth = 5;
        }
    }

    /**
     * Menu 2 item 0 swaps to text 438 while flag 5 is set; menu 0 item 0 takes the status screen
     * title and item 10 gets no text.
     */
    private static String resolveText(final Object[] array, final int state, int textId, final int item) {
        if (state == 2) {
            if (item == 0 && ((boolean[]) array[1])[5]) {
                textId = 438;
            }
        } else if (state == 0) {
            if (item == 0) {
                return statusScreen.getTitle();
            } else if (item == 10) {
                return null;
            }
        }
        return Platform.getText(textId);
    }

    /**
     * Phase 1 applies styles and stores menus 6 and 7 in context slots 6 and 7; phase 2 loads
     * volume and vibration into menus 3 and 8 and shows a notice on menu 19; phases 0 and 3 change
     * nothing here.
     */
    private static void configureItem(final Object[] array, final int n, final Menu n2, final int n3) {
        if (n3 == 1) {
            switch (n) {
                case 5: {
                    n2.setStyles(null, DCWall3D.blankItem, DCWall3D.blankItem, DCWall3D.blankItem);
                    break;
                }
                case 6: {
                    array[6] = n2;
                    n2.setStyles(null, DCWall3D.blankItem, DCWall3D.blankItem, (TextStyle) array[9]);
                    break;
                }
                case 7: {
                    array[7] = n2;
                    break;
                }
            }
        } else if (n3 == 2) {
            final int value = Platform.getVolume();
            switch (n) {
                case 3:
                    n2.setValue(0, value);
                    n2.setValue(4, (World.vibrationEnabled ? 1 : 0));
                    break;
                case 8:
                    n2.setValue(2, value);
                    n2.setValue(4, (World.vibrationEnabled ? 1 : 0));
                    break;
                case 19: {
                    n2.setNotice(Platform.getText(317));
                    n2.showNotice();
                    break;
                }
            }
        }
    }

    /**
     * Only group 0 with group 1 counts as shared, and only in that argument order.
     */
    private static final boolean isSharedGroup(final int n, final int n2) {
        if (n == 0) {
            if (n2 == 1) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * With b true it stops music, resets keys and clears the stored music id; with b false it
     * changes nothing.
     */
    private static final void flushSettings(final Object[] array, final boolean b) {
        if (b) {
            Platform.stopMusic();
            Platform.resetKeys();
            ((int[]) array[2])[2] = -1;
        }
    }

    /**
     * Turning sound on keeps the current volume, or uses 3 when it was 0; turning it off sets 0.
     */
    private static final void setAudio(final boolean b) {
        int n = Platform.getVolume();

        if (b) {

            if (n == 0) {
                n = 3;
            }

        } else {
            n = 0;
        }
        Platform.setVolume(n);
        Platform.setDefaultVolume(n);
    }

    /**
     * Starts the music for a state unless the link flag is set and the link screen is current or
     * was the previous state.
     */
    private static void updateSoftkeys(final Object[] array, int state) {
        if (((boolean[]) array[1])[1] && (state == 26 || ((int[]) array[2])[1] == 26)) {
            return;

        }
        int music;
        // Menu states share one track, gameplay takes the level's track and the results screen its
        // own; any other state stops music.
        switch (state) {
            case 0:
            case 1:
            case 2:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 24:
            case 32:
                music = 65549;
                break;

            case 30:
                World.music = music = World.levelMusic();
                break;

            case 36:
                music = 65552;
                break;

            default:
                music = -1;
                break;
        }
        // A track already playing is not restarted, because the stored id matches; clearing the
        // stored id to -1 forces a restart.
        if (music == -1) {
            Platform.stopMusic();

        } else if (music != ((int[]) array[2])[2]) {

            Platform.playMusic(music, -1);
        }
        ((int[]) array[2])[2] = music;

    }

    /**
     * Writes the five settings bytes in the layout setupGame reads.
     */
    private static final void saveSettings(final Object[] array) {
        final byte[] data = new byte[5];
        data[0] = (byte) ((int[]) array[2])[3];
        data[1] = (byte) Platform.getVolume();
        data[3] = (byte) (World.vibrationEnabled ? 1 : 0);
        data[4] = (byte) (((boolean[]) array[1])[3] ? 1 : 0);
        Platform.saveRecord("settings", data);
    }

    /**
     * Writes all progress to "wallrs" in the order setupGame reads it; nothing is written after
     * the key pattern has disabled saving.
     */
    public static void saveGame() {

        if (DCWall3D.saveDisabled) {
            return;
        }
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(baos);

        try {
            out.writeInt(World.totalPoints);
            out.writeInt(World.totalBonus);
            out.writeInt(World.totalDeaths);
            out.writeInt(World.totalWins);
            out.writeInt(World.totalLosses);
            out.writeInt(World.totalJumps);
            out.writeInt(World.totalShots);
            out.writeBoolean(hintShown);
            out.writeInt(World.totalHits);
            out.writeInt(World.totalMisses);
            out.writeInt(World.bestScore);
            out.writeInt(World.bestCombo);
            out.writeInt(World.bestStreak);
            out.writeInt(World.storyMoves);
            out.writeInt(World.gamesStarted);
            out.writeInt(World.gamesRestarted);
            out.writeInt(World.playTime);
            out.writeByte((DCWall3D.firstRun ? 1 : 0));
            out.writeInt(World.storyKills);
            out.writeInt(World.arcadeLevel);
            out.writeInt(lives);
            out.writeInt(World.arcadeScore);
            out.writeInt(World.arcadeHealth);
            out.writeInt(World.storyScore);
            out.writeInt(World.storyHealth);
            out.writeInt(World.storyBonus);
            out.writeInt(World.storyStage);
            out.writeInt(World.lastLevel);
            for (int i = 0; i < World.levels.length; ++i) {
                out.writeByte(World.levelProgress[i]);
            }
            for (int i = 0; i < 9; ++i) {
                out.writeByte((World.achievements[i] ? 1 : 0));
            }
            for (int i = 0; i < 30; ++i) {
                out.writeByte((World.collectibles[i] ? 1 : 0));
            }
            out.writeInt(World.extraFlags);
        } catch (IOException ex) {
        }

        // Whatever was written before an IOException is stored as is.
        Platform.storeRecord("wallrs", baos.toByteArray());
    }

    /**
     * Styles 4 and 5 mark dialog menus, sized to content and drawn on white.
     */
    private static final boolean isLayoutReady(final Menu menu) {
        if (menu.getStyle() == 4 || menu.getStyle() == 5) {
            return true;
        }

        return false;
    }

    /**
     * Decides per menu i2 and item i3 whether an item is added: menu 0 hides items 5, 7 and 10,
     * shows item 0 only with a status title and picks item 6 or 1 by flags 4 and 3; menu 3 hides
     * items 1 and 2 and shows 3 only with several languages; menu 8 hides items 1 and 3.
     */
    private static boolean isEnabled(Object[] a2, int i2, int i3) {
        switch (i2) {
            case 1:
                if (i3 == 1) {
                    return true;
                } else if (i3 == 3) {
                    return true;
                }
                return true;
            case 0:
                if (i3 == 7) {
                    return false;
                } else if (i3 == 6) {
                    if (((boolean[]) a2[1])[4] && ((boolean[]) a2[1])[3]) {
                        return true;
                    } else {
                        return false;
                    }
                } else if (i3 == 1) {
                    if (((boolean[]) a2[1])[4] && !((boolean[]) a2[1])[3]) {
                        return true;
                    } else {
                        return false;
                    }
                } else if (i3 == 0) {
                    if ((statusScreen.getTitle() != null)) {
                        return true;
                    } else {
                        return false;
                    }
                } else if (i3 == 10) {
                    return false;
                } else if (i3 == 5) {
                    return false;
                } else if (i3 == 4) {
                    return true;
                } else {
                    return true;
                }
            case 3:
                if (i3 == 1) {
                    return false;
                } else if (i3 == 0) {
                    return true;
                } else if (i3 == 2) {
                    return false;
                } else if (i3 == 3) {
                    return Platform.getLanguages().length > 1;
                } else {
                    return true;
                }
            case 8:
                if (i3 == 1) {
                    return false;
                } else if (i3 == 2) {
                    return true;
                } else if (i3 == 3) {
                    return false;
                } else {
                    return true;
                }
        }
        return true;
    }

    /**
     * Menus 6 and 7 list every language with actions 38 and 33, ignoring the script's item count;
     * other menus use the script values, and menu 0 is marked as the main menu.
     */
    private static void buildMenu(final int n, final Menu n2, final int n3, final int n4, int n5) {
        switch (n) {
            case 6:
            case 7: {
                // language selection lists every available language
                final String[][] languages = Platform.getLanguages();
                n2.setup(n3, languages.length, n5);

                final int n6 = (n == 6) ? 38 : 33;
                for (int i = 0; i < languages.length; ++i) {
                    n2.setItem(i, 0, languages[i][0], (Image[]) null, n6);
                }
                return;
            }
        }

        n2.setup(n3, n4, n5);
        if (0 == n) {
            n2.markMainMenu();
        }
    }

    /**
     * Adds a plain item only if isEnabled allows it, animated when an animation is given.
     */
    private static final void addItem(final Object[] array, final int n, final Menu n2, final int n3, final int n4, final String s, final Animation b, final Image[] array2, final int n5) {
        if (isEnabled(array, n, n3)) {
            if (b != null) {
                n2.setAnimatedItem(n3, n4, s, b, n5);
            } else {
                n2.setItem(n3, n4, s, array2, n5);
            }
        }
    }

    /**
     * States 5, 6, 23 and 24 are marked not interactive; all others are.
     */
    private static final boolean isInteractive(final int n) {
        switch (n) {
            case 5:
            case 6:
            case 23:
            case 24: {
                return false;
            }
        }
        return true;
    }

    /**
     * With a HUD progress bar it draws the empty frame, then redraws the full frame clipped to the
     * percentage; example: width 200 at 40 percent clips to 80 pixels from x 20.
     */
    private static final void drawLoading(final Graphics graphics, int i) {
        if (Hud.progressBar != null) {

            Hud.progressBar.setFrame(0);
            Hud.paintBackground(graphics, messageBox);

            labelFont.drawString(graphics, new StringBuffer().append("").append(i).append("%").toString(), 120, 320 - Hud.progressBar.topMargin() - Hud.progressBar.height() - labelFont.getHeight() - 2, 17);
            Hud.progressBar.draw(graphics, 120, 320 - Hud.progressBar.height());
            final int barWidth = Hud.progressBar.width();
            graphics.setClip(240 - barWidth >> 1, 0, barWidth * i / 100, 320);
            Hud.progressBar.setFrame(1);
            Hud.progressBar.draw(graphics, 120, 320 - Hud.progressBar.height());
            graphics.setClip(0, 0, 240, 320);
        } else {
            // fill it with the background color
            Menu.fillGradient(graphics, 0, 0, 240, 320, 1981423, 65873, 1);
            // The fallback bar is 8 pixels high, centred at (320 - 8) >> 1 = 156, with the
            // percentage label above it.
            final int max = Math.max(5, 8);

            final int top = 320 - max >> 1;
            final int fill = i * 116 / 100;
            labelFont.drawString(graphics, new StringBuffer().append("").append(i).append("%").toString(), 120, top - labelFont.getHeight() - 2, 17);
            graphics.setColor(16777215);
            graphics.drawRect(60, top, 119, max - 1);
            graphics.setColor(11612419);
            graphics.fillRect(62, top + 2, fill, max - 4);
        }

    }

    /**
     * When sound query 1 reports state 14 it calls playSound(1, 1); otherwise when query 3 reports
     * 14 it calls playSound(1, 3).
     */
    public static void resumeSound() {
        if (Platform.getSoundState(1) == 14) {
            Platform.playSound(1, 1);
        } else if (Platform.getSoundState(3) == 14) {
            Platform.playSound(1, 3);
        }
    }

    /**
     * True once the cheat is on or at least three levels are completed; it gates the state 19 hint
     * and branch 48.
     */
    private static boolean canContinue() {
        if (World.cheatEnabled) {
            return true;
        }
        if (World.completedLevels() >= 3) {
            return true;
        }
        return false;
    }
}
