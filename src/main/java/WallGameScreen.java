/*
 * Runs the game's states and menus through the TileView callbacks. Each callback gets a state
 * code, and that code picks which collaborator gets the tick in getAction, the paint in
 * drawBackground and the keys in pointerPressed: GameLogic and SceneRenderer for play (30),
 * LinkMenu (26), drawable (31, 33), component (27 to 29, 34, 35), Achievements (32) and
 * messageScreen (36). enterState, getStateSteps with loadStateStep, unloadKind and leaveState
 * prepare and free each state's data, while the menu callbacks build and filter items and onAction
 * turns chosen actions into GameLogic mode, score and settings changes. Progress lives in static
 * fields shared with GameLogic and Achievements and is stored in the "wallrs" record. Language,
 * sound and pause settings go in a separate "settings" record, and the constructor reads both.
 * Music follows the entered state through updateMusic.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class WallGameScreen implements TileView
{
    /**
     * Wall-clock time of the current game tick, read in getAction for state 30.
     */
    public static long frameTimeMillis; 
    /**
     * Time of the last tick that advanced the game. A tick closer than 25 ms to it leaves it
     * unchanged, so the gap keeps growing until a later tick uses it.
     */
    public static long lastFrameTimeMillis; 
    /**
     * Number of game ticks counted in the last span in which secondAccumulator reached 1000 ms.
     */
    public static int framesPerSecond;
    
    // ========== STATIC STATE VARIABLES ==========
    public static TextStyle fontMain;
    public static TextStyle fontAlt;
    public static TextStyle fontHint;
    public static TextStyle fontLabel;
    
    /**
     * Retries left in game mode 2. It is set to 4 on a fresh run and decremented by
     * applyHealthPenalty when lifeCountDisplay has run out. testCondition 45 and enterState 36
     * read it to decide whether a mode 2 run can go on.
     */
    public static int livesRemaining;
    /**
     * Stays true until testCondition 42 or 46 consumes it. It is saved in the wallrs record and
     * set back to true only by resetGameState, so those conditions hold once per reset game.
     */
    public static boolean startPending = true;
    /**
     * Uncapped milliseconds since framesPerSecond was last updated. Any excess over 1000 is
     * dropped when it is reset to 0.
     */
    public static int secondAccumulator; 
    /**
     * Milliseconds carried between ticks that did not fill a whole 25 ms logic step. It is cleared
     * on entering state 30.
     */
    public static int frameRemainder = 0; 
    /**
     * Game ticks counted since the last framesPerSecond update.
     */
    public static int frameCounter; 
    
    /**
     * Taken just before the updateGame loop of a tick and truncated to int. Together with
     * frameEndMillis it brackets the logic time of that tick.
     */
    public static int frameStartMillis; 
    public static int frameDelta; 
    
    public static int spareCounter;
    
    /**
     * Taken right after the updateGame loop, in the same truncated int form as frameStartMillis.
     */
    public static int frameEndMillis; 
    
    // ========== INSTANCE VARIABLES ==========
    private Callback callback;
    private Image introImage;
    /**
     * Countdown in ms for states 23 and 24. It starts at 3000, is set to 5000 on entering state
     * 24, and is zeroed by the skip key so that the next tick with a positive d ends the state.
     */
    public static int idleTimeout = 3000; 
    /**
     * Created on the first loading step of state 24 and released by unloadKind(4). getAction and
     * drawBackground for state 24 use it without a null check.
     */
    private AnimationPlayer animPlayer; // instance, not static
    /**
     * Menu passed to the latest enterState. onAction reads option slot values from it for actions
     * 20, 22, 29 and 32.
     */
    private MenuScreen menu;         // current menu instance
    private int stateCode;
    private boolean pendingRelease; 
    /**
     * State id that enterState was last entered from. updateMusic uses it to leave the music alone
     * after state 26 while menuLocked is set.
     */
    private int previousStateCode;
    /**
     * Music id last passed to updateMusic. -1 makes the next nonnegative id start even if it
     * repeats.
     */
    private int lastMusicId = -1; 
    /**
     * Set when state 26 ends, from LinkMenu's result: true only for result 1. While it is true,
     * entering or leaving state 26 keeps the display flags and the music as they are.
     */
    private boolean menuLocked; 
    /**
     * -1 means no language has been chosen yet. In that case menu 6 is offered and testCondition
     * 37 is true. It is stored as byte 0 of the settings record.
     */
    private int selectedLanguage = -1; 
    /**
     * Set by menu action 18 and cleared by every getAction call that is not swallowed. While it is
     * set, loading steps of state 30 only arm GameLogic.reserveTimer.
     */
    private boolean timerPending; 
    /**
     * 4 or 5, from menu actions 16 and 17. enterState 36 uses it as the start mode when arriving
     * from state 30.
     */
    private int pendingCommand; 
    /**
     * True once state 26 has loaded its link menu. It is kept in the settings record and picks
     * between menu 0 options 1 and 6.
     */
    private boolean moreGamesVisited; 
    // key codes of the hidden debug sequence typed on the main menu
    private static final int[] cheatSequence = {'7','4','6','4','7','6','6','4'};
    /**
     * Once the key sequence matches, this stays set for the rest of the session. It is not saved,
     * and while it is true saveGameState writes nothing.
     */
    private static boolean cheatActivated;
    /**
     * Ring buffer of the last key codes typed on menu 0, created on first use with the sequence's
     * length.
     */
    private int[] keyHistory; 
    /**
     * Count of keys stored so far; taken modulo the sequence length, it gives the slot for the
     * next key.
     */
    private int keyIndex; 
    /**
     * Dialog shown over menu 0 after the sequence matches, painted by drawMenu until introTimer
     * runs out.
     */
    private MenuScreen introDialog; 
    /**
     * Milliseconds left for introDialog. getAction subtracts d each tick and releases the dialog
     * at zero or below.
     */
    private int introTimer;
    private boolean resumePending; 
    /**
     * True when Display2 property 5 exists. isOptionAllowed then offers menu 0 option 1 or 6.
     */
    private boolean hasMoreGames; 
    /**
     * When true, getText shows label 0x1b5 for item 0 of menu 2. It is set at construction from
     * the component variant and after that from the result of component.handleInput.
     */
    private boolean variantFour = false;
    /**
     * Obtained from Display2 in the constructor. It handles states 31 and 33 and holds the scores
     * cleared by resetGameState.
     */
    public static Drawable drawable;
    /**
     * Obtained from Display2 in the constructor. It handles states 27 to 29, 34 and 35 and answers
     * several menu conditions and titles.
     */
    public static Component component;
    /**
     * First-run language menu, kept by setupMenu for menu 6. Key event 6 and menu action 38 read
     * its selection.
     */
    private MenuScreen languageMenu; 
    /**
     * Options language menu, kept by setupMenu for menu 7 and read by menu action 33.
     */
    private MenuScreen optionsLanguageMenu;
    private boolean suppressNextKey;
    /**
     * Small black monospace font that setupMenu gives to menus 5 and 6. Menu actions 36 and 37 set
     * it to null.
     */
    public static TextStyle fontNormal;
    /**
     * Header style given to the constructor, used for the percentage text in drawLoading.
     */
    public static TextStyle fontHeader;
    private boolean active;
    /**
     * Created on the loading step of state 36 and dropped by leaveState(36).
     */
    public static MessageScreen messageScreen;
  
    public static AnimationPlayer overlayAnim;

    private TextStyle fontSecond;
    private TextStyle fontFirst;
    public static TextStyle fontTitle;
    public static TextStyle fontSubtitle;
    /**
     * Red small monospace font, used as the fourth font of menu 6.
     */
    private TextStyle fontRed;
    /**
     * Set by menu action 34. It makes state 3 take two loading steps that reset and then save the
     * game.
     */
    private boolean wantsRestart;
    /**
     * Help panel painted over menu 19. It gets ticks and keys there only while isGameRunning is
     * true and cheatActive is false.
     */
    private MenuScreen helpDialog; 
    /**
     * Kept in the wallrs record and cleared by resetGameState. Once it is true, the help overlay
     * of menu 19 is no longer shown or updated, and unloadKind(0) drops helpDialog.
     */
    private static boolean cheatActive = false;
    /**
     * Becomes true when drawMenu paints the help overlay on menu 19 and false when the overlay key
     * turns cheatActive on.
     */
    public static boolean inOverlay;
    private boolean unused = false;
    // inner margin of the achievement name panel
    public static int padding = 4;
    // arcade rounds in one run; GameLogic ends the arcade run at round 100
    public static final int levelTotal = 100;
   
    /**
     * Order matters: GameLogic tables and state come first, then the scene sized to the screen,
     * then the collaborators and fonts, the saved game, and last the settings and strings. styleA
     * becomes fontHeader, styleB fontFirst and styleC fontSecond.
     */
    public WallGameScreen(Callback c, TextStyle styleA, TextStyle styleB, TextStyle styleC)
    {
        callback = c;
        GameLogic.initTables();
       
        GameLogic.init();
        enterMenuMode();
        SceneRenderer.initScene(Display2.getWidth(), Display2.getHeight());
        SceneRenderer.clipToScreen();
        SceneRenderer.checkReady();
        // Starts the frame clock, so the first game tick measures from construction.
        lastFrameTimeMillis = (int)System.currentTimeMillis();
        fontHeader = styleA;
        fontSecond = styleC;
        fontFirst = styleB;
        resumePending = false;
        hasMoreGames = Display2.getProperty(5) != null;
        // drawable must be set before restoreGameState runs. With no saved record, that path
        // reaches resetGameState, which calls drawable.clearScores().
        drawable = Display2.getDrawable();
        component = Display2.getComponent();
        // A component variant of 4 sets the flag at start.
        variantFour = component.getVariant() == 4;
        // Both fonts are small monospace and differ only in colour. If TextStyle throws
        // IOException, the error is ignored and neither field is assigned.
        try {
            fontNormal = new TextStyle(null, null, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
            fontRed = new TextStyle(null, null, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xff0000, -1);
        } catch(IOException ioe) {}
        // Game state is restored before loadSettings, so the settings record is read last and sets
        // selectedLanguage, sound mode and canPause on top.
        restoreGameState();
        // Makes the first updateMusic call start its music whatever id it picks.
        lastMusicId = -1;
        timerPending = false;
        loadSettings();
        // Strings are loaded after loadSettings, which may already have switched the language
        // through callback.onEvent.
        SceneRenderer.loadStrings();
    }
    
    /**
     * Releases the intro dialog and drops it, so drawMenu stops painting it. When it is already
     * null this does nothing.
     */
    private void releaseIntro()
    {
        if (introDialog != null) {
            introDialog.release();
            introDialog = null;
        }
    }
    
    /**
     * Builds a centred one-item panel three quarters of the screen wide, and three quarters high
     * minus the status bar. Example: 240x320 with a 20 px status bar gives 180x220 at (30, 50).
     */
    private void buildIntroDialog()
    {
        int panelW = Display2.getWidth() - (Display2.getWidth() >> 2);
        int panelH = (Display2.getHeight() - (Display2.getHeight() >> 2)) - Display2.getStatusHeight();
        int panelX = (Display2.getWidth() - panelW) >> 1;
        int panelY = (Display2.getHeight() - panelH) >> 1;
        introTimer = 2000;
        introDialog = new MenuScreen();
        introDialog.drawSprite(1, 1, 3);
        introDialog.setItem(0, 1, Display2.getString(0x1b4), null, -1);
        introDialog.moveTo(1, 0);
        introDialog.setStyle(4);
        introDialog.setBounds(panelX, panelY, panelW, panelH);
    }
    
    /**
     * Builds the same centred panel as the intro dialog, with string 0x18f, and clears the soft
     * keys. loadKindStep(0) calls it, and drawMenu paints the result over menu 19.
     */
    private void buildHelpDialog()
    {
        int panelW = Display2.getWidth() - (Display2.getWidth() >> 2);
        int panelH = (Display2.getHeight() - (Display2.getHeight() >> 2)) - Display2.getStatusHeight();
        int panelX = (Display2.getWidth() - panelW) >> 1;
        int panelY = (Display2.getHeight() - panelH) >> 1;
        helpDialog = new MenuScreen();
        helpDialog.drawSprite(1, 1, 3);
        helpDialog.setItem(0, 1, Display2.getString(0x18f), null, -1);
        Display2.clearSoftKeys();
        helpDialog.moveTo(1, 0);
        helpDialog.setStyle(4);
        helpDialog.setBounds(panelX, panelY, panelW, panelH);
    }
    
    /**
     * Resets GameLogic timing. When the callback's slot reports progress -1, it also marks that
     * the first getAction afterwards must handle a release.
     */
    public void pause()
    {
        GameLogic.resetTiming();
        // The callback must be a DCWall3D here; otherwise the cast throws ClassCastException.
        Slot sl = ((DCWall3D)callback).slot;
        if (sl != null && sl.getProgress() == -1) {
            pendingRelease = true;
        }
        // Forces updateMusic to start the next music, even if it equals the one last started.
        lastMusicId = -1;
    }
    
    /**
     * Runs one tick for state key with elapsed time d and returns a code to the caller: -1 by
     * default, or -2, -3, 13, 15, 16, 17, or the value from messageScreen. Work that does not
     * depend on the state (the help overlay, frame-timing reset, resume swallow, pending release)
     * runs before the per-state switch, and the intro countdown runs after it.
     */
    public int getAction(int key, int d)
    {
        // helpDialog is built in loadKindStep(0). It is only nulled on exit when cheatActive is
        // true, which this guard excludes.
        if (key == 19 && isGameRunning() && !cheatActive) {
            Display2.clearSoftKeys();
            Display2.switchScreen(1, 0);
            helpDialog.update(d);
        }
        // Outside the game state, the midlet's frame timing is reset every tick.
        if (key != 30) {
            GameMidlet.resetFrameTiming();
        }
        // After resume, exactly one call is swallowed. It returns 0 and skips the timer
        // updates and the intro countdown too.
        if (suppressNextKey) {
            suppressNextKey = false;
            return 0;
        }
        timerPending = false;
        // pendingRelease is set in pause when the slot progress is -1. The first call
        // afterwards returns 13 straight away if it is a game tick.
        if (pendingRelease) {
            pendingRelease = false;
            if (key == 30) {
                return 13;
            }
            updateMusic(key);
        }
        switch (key) {
            case 23:
            // States 23 and 24 run until idleTimeout goes negative, and state 24 also advances its
            // animation by d. Example: entering 24 sets 5000, so with d = 50 the 101st tick
            // reaches -50 and returns -2.
            case 24: {
                int dt;
                if (key == 24) {
                    animPlayer.advance(d);
                    dt = d;
                } else {
                    dt = d;
                }
                idleTimeout -= dt;
                if (idleTimeout < 0) {
                    return -2;
                }
                break;
            }
            case 30: {
                // In the game state, d is replaced by the measured wall-clock gap and the caller's
                // value is ignored.
                frameTimeMillis = System.currentTimeMillis();
                d = (int)(frameTimeMillis - lastFrameTimeMillis);
                // A tick under 25 ms does nothing and keeps lastFrameTimeMillis, so the time adds
                // up for the next tick.
                if (d < 25)
                    return -1;
                lastFrameTimeMillis = frameTimeMillis;
                secondAccumulator += d;
                // The 80 ms cap limits one tick to at most 104 ms of logic, which is 4 steps.
                // Example: a 90 ms gap with 10 ms carried adds 80, so 3 steps run and 15 ms carry
                // over.
                int step = Math.min(d, 80);
                GameLogic.elapsedMillis += step;
                int flag = 0;
                frameRemainder += step;
                // the game logic advances in fixed 25 ms steps
                int frames = frameRemainder / 25;
                frameRemainder -= frames * 25;
                frameCounter++;
                if (secondAccumulator >= 1000) {
                    secondAccumulator = 0;
                    framesPerSecond = frameCounter;
                    frameCounter = 0;
                }
                frameStartMillis = (int)System.currentTimeMillis();
                // The loop stops on the first nonzero result from updateGame. The steps left over
                // are not replayed, because frameRemainder was already reduced for all of them.
                for (int i = 0; i < frames && flag == 0; i++) {
                    flag = GameLogic.updateGame(25);
                }
                frameEndMillis = (int)System.currentTimeMillis();
                // nextScreenCode is cleared every tick once the steps have run.
                GameLogic.nextScreenCode = 0;
                // updateGame results 4 to 7 map to return codes 13, 15, 16 and 17, and 5 and 7
                // first call Achievements.unlockMatching(-1). Any other result keeps the state.
                if (flag == 4) {
                    return 13;
                }
                if (flag == 5) {
                    Achievements.unlockMatching(-1);
                    return 15;
                }
                if (flag == 6) {
                    return 16;
                }
                if (flag == 7) {
                    Achievements.unlockMatching(-1);
                    return 17;
                }
                break;
            }
            case 26: {
                // A nonzero LinkMenu result ends state 26 with -3 and records in menuLocked
                // whether the result was 1.
                int flag = LinkMenu.updateMenu(d);
                if (flag != 0) {
                    menuLocked = flag == 1;
                    return -3;
                }
                break;
            }
            case 31:
            case 33: {
                // A nonzero result from drawable ends states 31 and 33 with -2.
                if (drawable.update(d) != 0) {
                    return -2;
                }
                break;
            }
            case 27:
            case 28:
            case 29:
            case 34:
            case 35: {
                // A nonzero component result ends these states with -3 from state 29 and -2 from
                // the others, and variantFour follows whether the result was 4.
                int flag = component.handleInput(d);
                if (flag != 0) {
                    variantFour = flag == 4;
                    if (key == 29) {
                        return -3;
                    }
                    return -2;
                }
                break;
            }
            case 32: {
                // Achievements.pendingCommand is cleared on every tick whatever the result; only
                // result 2 ends the state.
                int result = Achievements.tick(d);
                Achievements.pendingCommand = 0;
                if (result == 2) {
                    return -3;
                }
                break;
            }
            case 36: {
                // Any result other than -1 from messageScreen is returned as is, so that screen
                // picks its own exit code.
                int flag = messageScreen.update(d);
                if (flag != -1) {
                    return flag;
                }
                break;
            }
        }
        // The intro countdown runs on ticks of every state that get this far. In state 30 it uses
        // the measured gap.
        if (introTimer > 0) {
            introTimer -= d;
            if (introTimer <= 0) {
                releaseIntro();
            }
        }
        return -1;
    }
    
    /**
     * Fills the screen white and draws the state 24 animation at the screen centre.
     */
    private void paintBackdrop(Graphics g)
    {
        g.setColor(0xffffff);
        g.fillRect(0, 0, Display2.getWidth(), Display2.getHeight());
        animPlayer.paint(g, Display2.getWidth() >> 1, Display2.getHeight() >> 1);
    }
    
    /**
     * Paints the full-screen background for state phase. A phase with no case leaves the screen
     * untouched. States 26, 27 to 29, 34, 35 and 32 share the same two-blue gradient under their
     * own content.
     */
    public void drawBackground(int phase, Graphics g)
    {
        switch (phase) {
            case 23: {
                g.setColor(0xffffff);
                g.fillRect(0, 0, Display2.getWidth(), Display2.getHeight());
                // Anchor 3 is Graphics.HCENTER | VCENTER, so the intro image sits centred on the
                // screen.
                g.drawImage(introImage, Display2.getWidth() >> 1, Display2.getHeight() >> 1, 3);
                break;
            }
            case 24: {
                paintBackdrop(g);
                break;
            }
            case 30: {
                SceneRenderer.paint(g);
                break;
            }
            case 26: {
                MenuScreen.fillGradient(g, 0, 0, Display2.getWidth(), Display2.getHeight(), 0x1E3BEF, 0x010151, 1);
                LinkMenu.paintMenu(g);
                break;
            }
            case 31:
            case 33: {
                clearScreen(g, phase);
                drawable.draw(g);
                break;
            }
            case 27:
            case 28:
            case 29:
            case 34:
            case 35: {
                MenuScreen.fillGradient(g, 0, 0, Display2.getWidth(), Display2.getHeight(), 0x1E3BEF, 0x010151, 1);
                component.paintComponent(g);
                break;
            }
            case 36: {
                messageScreen.paint(g);
                break;
            }
            case 32: {
                MenuScreen.fillGradient(g, 0, 0, Display2.getWidth(), Display2.getHeight(), 0x1E3BEF, 0x010151, 1);
                Achievements.paint(g, phase == 32);
                break;
            }
        }
    }
    
    /**
     * Sets up data for state id, reached from prevId with its menu pmi. It then records prevId,
     * sets the display flags, updates the music, and stores pmi and id, which onAction reads
     * later.
     */
    public void enterState(int prevId, int id, MenuScreen pmi)
    {
        switch (id) {
            case 21:
                GameLogic.buildStatsScreen(pmi);
                break;
            case 24:
                idleTimeout = 5000;
                break;
            case 30:
                // Leftover sub-step time from an earlier game session is dropped.
                frameRemainder = 0;
                Display2.clearSoftKeys();
                // Uses screen 1 when the game resumes paused and screen 9 otherwise.
                if (GameLogic.paused) {
                    Display2.switchScreen(1, 0);
                } else {
                    Display2.switchScreen(9, 0);
                }
                GameLogic.resetTiming();
                break;
            case 32:
                Achievements.buildPanels(id == 32);
                break;
            case 36:
            {
                // startMode tells messageScreen how to start. Example: arriving from state 30
                // after menu action 17 (pendingCommand 5) saves the game and starts with mode 5.
                // Arriving from 44 saves and uses mode 2.
                int startMode = -1;
                // && binds tighter than ||, so the save runs after state 44, after 45 in mode 1,
                // or after 30 with pendingCommand 5.
                if (prevId == 44 || prevId == 45 && GameLogic.gameMode == 1 || prevId == 30 && pendingCommand == 5) {
                    messageScreen.updateAfterGame2();
                    saveGameState();
                }
                if (prevId == 44) {
                    startMode = 2;
                } else if (prevId == 45) {
                    startMode = 1;
                } else if (prevId == 30) {
                    startMode = pendingCommand;
                } else {
                    // From any other state, mode 3 is used when a run can go on and mode 0
                    // otherwise. Mode 1 needs saved stages and saved lives; mode 2 needs
                    // livesRemaining above 0.
                    switch (GameLogic.gameMode) {
                        case 1:
                            startMode = GameLogic.savedStageCount != 0 && GameLogic.savedLives > 0 ? 3 : 0;
                            break;
                        case 2:
                            startMode = livesRemaining <= 0 ? 0 : 3;
                            break;
                        default:
                            startMode = 0;
                            break;
                    }
                }
                messageScreen.startGame(startMode, GameLogic.gameMode);
                break;
            }
        }
        // Both branches record prevId. The only difference is that a locked menu coming from state
        // 26 leaves the display flags and the music untouched.
        if (menuLocked && prevId == 26) {
            previousStateCode = prevId;
        } else {
            previousStateCode = prevId;
            Display2.setDisplayFlags(3);
            updateMusic(id);
        }
        this.menu = pmi;
        this.stateCode = id;
        
    }
    
    /**
     * Loads the fade background and marks the view active. unloadKind(0) clears the flag through
     * leaveMenuMode.
     */
    private void enterMenuMode()
    {
        SceneRenderer.loadFadeBackground();
        active = true;
    }
    
    private void leaveMenuMode()
    {
        active = false;
    }
    
    /**
     * Handles one key event while state event is current. key is a raw key, and Display2.keyToCode
     * and getActionType turn it into the codes compared below. The help overlay on menu 19 sees
     * keys before the per-state switch.
     */
    public void pointerPressed(int event, int key, int action)
    {
        int code = Display2.keyToCode(key);
        if (event == 19 && isGameRunning() && !cheatActive) {
            // && binds tighter than ||. Either action 3 on key 1 or action 0 on code 53 turns
            // cheatActive on, which closes the overlay for good and saves at once.
            if (action == 3 && key == 1 || action == 0 && Display2.keyToCode(key) == 53) {
                cheatActive = true;
                inOverlay = false;
                saveGameState();
                Display2.clearSoftKeys();
                Display2.switchScreen(0, 0);
                Display2.switchScreen(5, 0);
            } else {
                helpDialog.handleKey(key, action);
            }
        }
        // skip is true for action 0 with code 53, or for action 3 whose action type is 0. States
        // 23 and 24 use it to end at once.
        boolean skip = action == 0 && code == 53 || action == 3 && Display2.getActionType(key) == 0;
        switch (event) {
            case 0: {
                // Only action 0 counts, and only when property 0x10 is set.
                if (action == 0 && Display2.getProperty(0x10) != null) {
                    if (keyHistory == null) {
                        keyHistory = new int[cheatSequence.length];
                    }
                    // ring buffer of the last keys, compared against the sequence
                    keyHistory[keyIndex % cheatSequence.length] = code;
                    // Once the key is stored, slots are read from keyIndex + 1 (the oldest) round
                    // to keyIndex (the newest) against the sequence in order. Example: on the 8th
                    // key, keyIndex is 7, so slots 0 to 7 are compared with entries 0 to 7. Before
                    // eight keys the unfilled slots hold 0, which matches no entry.
                    boolean bad = false;
                    for (int i = 0; i < cheatSequence.length && !bad; i++) {
                        bad = keyHistory[(keyIndex + i + 1) % cheatSequence.length] != cheatSequence[i];
                    }
                    if (!bad) {
                        // Debug mode makes isGameRunning true, and cheatActivated stops all saves
                        // for the session.
                        cheatActivated = true;
                        GameLogic.debugMode = true;
                        buildIntroDialog();
                    }
                    keyIndex++;
                }
                break;
            }
            case 6: {
                if (action == 0) {
                    // On codes 50 and 56, the language of the highlighted row (column 1 of
                    // getLanguages) is written to option 0.
                    if (code == 50 || code == 56) {
                        // languageMenu is only set by setupMenu for menu 6 and is nulled by
                        // menu action 38. It must be non-null whenever event 6 arrives.
                        int idx = languageMenu.getSelection();
                        Display2.setOption(0, Display2.getLanguages()[idx][1]);
                    }
                }
                break;
            }
            case 23:
            case 24: {
                if (skip) {
                    idleTimeout = 0;
                }
                break;
            }
            case 26: {
                if (action == 0 || action == 1) {
                    int cd = Display2.keyToCode(key);
                    // On action 0 or 1, codes 52 and 54 clear the TextStyle overlay before
                    // LinkMenu sees the key.
                    if (cd == 52 || cd == 54) {
                        TextStyle.clearOverlay();
                    }
                }
                LinkMenu.onKey(key, action);
                break;
            }
            case 31:
            case 33: {
                drawable.handleKey(key, action);
                break;
            }
            case 30: {
                GameLogic.handleKey(key, action);
                break;
            }
            case 27:
            case 28:
            case 29:
            case 34:
            case 35: {
                component.onKeyEvent(key, action);
                break;
            }
            case 32: {
                Achievements.handleInput(key, action, event == 32);
                break;
            }
            case 36: {
                // State 36 ignores keys while messageScreen is not yet created.
                if (messageScreen != null) {
                    messageScreen.onEvent(key, action);
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Answers a menu condition by id. Ids not listed, and 42 or 46 after their first use, return
     * false.
     */
    public boolean testCondition(int cmd)
    {
        switch (cmd) {
            case 37:
                return selectedLanguage == -1;
            case 38:
                return component.hasItem(2);
            case 39:
                return true;
            case 40:
                return drawable.pickFirstPage(2);
            case 41:
                return component.hasItem(5);
            case 42:
            case 46:
                // Consumed on first use and saved, so it stays false in the stored game as well.
                if (startPending) {
                    startPending = false;
                    saveGameState();
                    return true;
                }
                break;
            case 43:
                return GameLogic.gameMode == 3;
            case 44:
                // 44 is true outside mode 1 or once mode 1 has its game-over flag. 45 is true in
                // mode 1 before game over, or in mode 2 with lives left.
                return GameLogic.gameMode != 1 || GameLogic.gameOverFlag;
            case 45:
                return GameLogic.gameMode == 1 && !GameLogic.gameOverFlag || GameLogic.gameMode == 2 && livesRemaining > 0;
            case 47:
                return component.hasItem(3);
            case 48:
                return isGameRunning();
        }
        return false;
    }
    
    /**
     * Paints menu id on a white background, whichever path is taken, since clearScreen does not
     * use its mode. Then it paints the menu, the intro dialog on menu 0, and the help overlay on
     * menu 19 while the game runs and cheatActive is off.
     */
    public void drawMenu(int id, Graphics g, MenuScreen pmi)
    {
        if (isTransitionStyle(pmi)) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, Display2.getWidth(), Display2.getHeight());
        } else {
            clearScreen(g, id);
        }
        pmi.paint(g);
        if (id == 0 && introDialog != null) {
            introDialog.paint(g);
        }
        if (id == 19 && isGameRunning() && !cheatActive) {
            inOverlay = true;
            helpDialog.paint(g);
        }
    }
    
    private void clearScreen(Graphics g, int mode)
    {
        g.setColor(0xffffff);
        g.fillRect(0, 0, Display2.getWidth(), Display2.getHeight());
    }
    
    /**
     * Applies action chosen on menu menuId. Mode entries copy saved values into the live GameLogic
     * fields, actions 7 to 11 rebuild play state and save, and option actions write settings.
     * Actions not listed do nothing.
     */
    public void onAction(int menuId, int action)
    {
        switch (action) {
            case 1:
                GameMidlet.getInstance().destroyed = true;
                break;
            case 2:
                GameLogic.gameMode = 3;
                GameLogic.difficulty = 1;
                break;
            case 3:
            case 24:
            case 25:
                // 24 and 25 also set the pause option (24 on, 25 off) and store it; 3 leaves it as
                // it is.
                if (action != 3) {
                    GameLogic.canPause = action == 24;
                    saveSettings();
                }
                GameLogic.gameMode = 1;
                // Mode 1 resumes from its saved stage count, bonus and stage score.
                GameLogic.scoreValue = GameLogic.savedStageCount;
                GameLogic.bestScoreValue = GameLogic.savedBonus;
                GameLogic.stageScore = GameLogic.stageScoreSaved;
                break;
            case 4:
                saveGameState();
                break;
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                // Each new-game action resets the viewport and play state, then changes its own
                // fields below. All of them end in GameLogic state 1 and a save.
                GameLogic.initViewport(Display2.getWidth(), Display2.getHeight());
                GameLogic.resetPlayState();
                if (action == 11) {
                    GameLogic.totalPlayTime = 0;
                } else if (action == 10) {
                    // 10 continues mode 1 from its saved values.
                    GameLogic.scoreValue = GameLogic.savedStageCount;
                    GameLogic.livesLeft = GameLogic.savedLives;
                    GameLogic.bestScoreValue = GameLogic.savedBonus;
                    GameLogic.stageScore = GameLogic.stageScoreSaved;
                } else if (action == 9) {
                    // 9 starts mode 1 over, with 5 saved lives and zero saved progress.
                    GameLogic.savedStageCount = 0;
                    GameLogic.savedBonus = 0;
                    GameLogic.savedLives = 5;
                    GameLogic.bestStageScore = 0;
                    GameLogic.stageScoreSaved = 0;
                    GameLogic.playerRating = 0;
                } else if (action == 8) {
                    // 8 continues mode 2. The penalty may use up a retry, then play resumes at
                    // level roundsWon. Example: lifeCountDisplay 0 and livesRemaining 3 give
                    // livesRemaining 2 and 5 lives shown.
                    applyHealthPenalty(false);
                    GameLogic.livesLeft = GameLogic.lifeCountDisplay;
                    GameLogic.scoreValue = GameLogic.roundLives;
                    GameLogic.setLevelIndex(GameLogic.roundsWon);
                } else if (action == 7) {
                    // 7 starts a fresh mode 2 run from level 0, and countCycles counts these
                    // starts.
                    applyHealthPenalty(true);
                    GameLogic.roundsWon = 0;
                    livesRemaining = 4;
                    GameLogic.roundLives = 0;
                    GameLogic.lifeCountDisplay = 5;
                    GameLogic.countCycles++;
                    GameLogic.setLevelIndex(GameLogic.roundsWon);
                }
                GameLogic.currentState = 1;
                saveGameState();
                break;
            case 16:
                // enterState 36 reads this as its start mode when coming from state 30.
                pendingCommand = 4;
                break;
            case 17:
                pendingCommand = 5;
                break;
            case 18:
                // The next loading of state 30 then arms the reserve timer instead of loading
                // resources.
                timerPending = true;
                break;
            case 20:
            case 29: {
                // Slot 0 for action 29, slot 2 otherwise. These must stay the same slots that
                // setupMenu fills for menus 3 and 8.
                int slot = action == 29 ? 0 : 2;
                int opt = menu.getValue(slot);
                Display2.setSoundMode(opt);
                Display2.playMusic(65549, 1);
                saveSettings();
                break;
            }
            case 22:
            case 32: {
                int slot = menuId == 32 ? 0x04 : 0x04;
                // Slot 4 is the same slot setupMenu fills with the pause setting for menus 3
                // and 8.
                int opt = menu.getValue(slot);
                GameLogic.canPause = opt == 1;
                saveSettings();
                break;
            }
            case 23:
                saveGameState();
                break;
            case 26:
            case 27:
            case 28:
                if (action != 26) {
                    GameLogic.canPause = action == 27;
                    saveSettings();
                }
                GameLogic.gameMode = 2;
                // Mode 2 shows roundLives as its score.
                GameLogic.scoreValue = GameLogic.roundLives;
                break;
            case 33:
                // A language picked in the options menu is applied, reloaded and stored only when
                // it differs from the current one.
                selectedLanguage = optionsLanguageMenu.getSelection();
                if (selectedLanguage != Display2.getLanguage()) {
                    callback.onEvent(selectedLanguage);
                    SceneRenderer.loadStrings();
                    saveSettings();
                }
                break;
            case 34:
                // State 3 then loads in two steps: reset, then save.
                wantsRestart = true;
                break;
            case 35:
                // Achievement browsing restarts at the first entry.
                Achievements.selectedIndex = 0;
                break;
            case 36:
                // 36 turns sound on and keeps any mode already nonzero; 37 turns it off. Both set
                // fontNormal to null.
                setSoundOption(true);
                fontNormal = null;
                break;
            case 37:
                setSoundOption(false);
                fontNormal = null;
                break;
            case 38:
                selectedLanguage = languageMenu.getSelection();
                callback.onEvent(selectedLanguage);
                SceneRenderer.loadStrings();
                saveSettings();
                // The reference is dropped after use. setupMenu for menu 6 must set it again
                // before the next language key event.
                languageMenu = null;
                break;
        }
    }
    
    /**
     * Returns all saved progress to a new-game state without writing it. Both callers here save
     * afterwards. drawable must already be set. The loop counts 9 and 33 must match the message
     * and dialog arrays and the loops in saveGameState and restoreGameState.
     */
    public static final void resetGameState()
    {
        GameLogic.resetCounters();
        drawable.clearScores();
        GameLogic.elapsedMillis = 0;
        GameLogic.highestStage = -1;
        startPending = true;
        GameLogic.difficulty = -1;
        GameLogic.playerRating = 0;
        cheatActive = false;
        GameLogic.debugMode = false;
        GameLogic.canPause = false;
        for (int i = 0; i < 9; i++) GameLogic.messageShown[i] = false;
        for (int i = 0; i < 33; i++) GameLogic.dialogShown[i] = false;
        GameLogic.roundsWon = 0;
        livesRemaining = 0;
        GameLogic.roundLives = 0;
        GameLogic.lifeCountDisplay = 5;
        GameLogic.savedStageCount = 0;
        GameLogic.savedLives = 5;
        GameLogic.savedBonus = 0;
        GameLogic.stageScoreSaved = 0;
        GameLogic.bestStageScore = 0;
        for (int i = 0; i < Achievements.definitions.length; i++) {
            Achievements.achieved[i] = 0;
        }
    }
    
    /**
     * When lifeCountDisplay has run out, this takes one retry from livesRemaining and refills the
     * display to 5. With life set, it then puts every mode 2 counter back to a fresh run: 4
     * retries, 5 lives, round 0.
     */
    private static final void applyHealthPenalty(boolean life)
    {
        if (GameLogic.lifeCountDisplay <= 0) {
            livesRemaining--;
            GameLogic.lifeCountDisplay = 5;
        }
        if (life) {
            GameLogic.roundsWon = 0;
            livesRemaining = 4;
            GameLogic.roundLives = 0;
            GameLogic.lifeCountDisplay = 5;
        }
    }
    
    /**
     * Returns label text. Menu 0 item 0 shows the component title and item 10 has no text. Every
     * other item, including menu 2 item 0 after its label swap, comes from Display2 strings.
     */
    public String getText(int menuId, int labelId, int itemIndex)
    {
        if (menuId == 2) {
            if (itemIndex == 0 && variantFour) {
                labelId = 0x1b5;
            }
        } else if (menuId == 0) {
            if (itemIndex == 0) {
                return component.getTitle();
            }
            if (itemIndex == 10) {
                return null;
            }
        }
        return Display2.getString(labelId);
    }
    
    /**
     * Index 1 sets fonts and keeps references to the language menus. Index 2 loads the current
     * option values into the slots that onAction reads back. Index 0, and menus not listed, change
     * nothing.
     */
    public void setupMenu(int menuId, MenuScreen pmi, int itemIndex)
    {
        if (itemIndex != 0) {
            if (itemIndex == 1) {
                switch (menuId) {
                    case 5:
                        pmi.setFonts(null, fontNormal, fontNormal, fontNormal);
                        break;
                    case 6:
                        languageMenu = pmi;
                        pmi.setFonts(null, fontNormal, fontNormal, fontRed);
                        break;
                    case 7:
                        optionsLanguageMenu = pmi;
                        break;
                }
            } else if (itemIndex == 2) {
                // Menu 3 holds the sound mode in slot 0 and menu 8 holds it in slot 2. Both hold
                // the pause setting in slot 4 as 1 or 0.
                int sm = Display2.getSoundMode();
                switch (menuId) {
                    case 3:
                        pmi.setValue(0, sm);
                        pmi.setValue(0x04, GameLogic.canPause ? 1 : 0);
                        break;
                    case 8:
                        pmi.setValue(2, sm);
                        pmi.setValue(0x04, GameLogic.canPause ? 1 : 0);
                        break;
                    case 19:
                        pmi.setLabel(0, Display2.getString(0x13d));
                        pmi.finish();
                        break;
                }
            }
        }
    }
    
    /**
     * Menus 6 and 7 are left out when only one language exists, and menu 6 also once a language
     * has been chosen. Every other menu exists.
     */
    public boolean hasMenu(int idx)
    {
        if (idx == 6 || idx == 7) {
            if (idx == 6 && selectedLanguage != -1) {
                return false;
            }
            if (Display2.getLanguages().length == 1) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Only option 1 of menu 0 reports a shared kind.
     */
    public boolean sharesKind(int menuId, int optionIndex)
    {
        if (menuId == 0) {
            return optionIndex == 1;
        }
        return false;
    }
    
    /**
     * Kinds 0, 1 and 2 load in one step; all others need no steps.
     */
    public int getKindSteps(int idx)
    {
        switch (idx) {
            case 0:
                return 1;
            case 1:
                return 1;
            case 2:
                return 1;
            default:
                return 0;
        }
    }
    
    /**
     * Kind 0 builds the help dialog and the scene animation; kind 1 builds only the animation. The
     * help overlay in getAction, pointerPressed and drawMenu relies on kind 0 having run.
     */
    public void loadKindStep(int screenId, int param)
    {
        if (screenId == 0) {
            buildHelpDialog();
            SceneRenderer.sceneF = new AnimationPlayer(Assets.loadAnimation(0x20071), true);
        }
        if (screenId == 1) {
            SceneRenderer.sceneF = new AnimationPlayer(Assets.loadAnimation(0x20071), true);
        }
    }

    public void unloadKind(int screenId, int param)
    {
        switch (screenId) {
            case 0:
                leaveMenuMode();
                // sceneF must be non-null here; loadKindStep(0) creates it. Screen 1
                // releases it only when param is nonzero.
                SceneRenderer.sceneF.release();
                SceneRenderer.sceneF = null;
                if (cheatActive) {
                    helpDialog = null;
                }
                break;
            case 1:
                // Screen 1 releases the animation only when param is nonzero; otherwise it stays
                // loaded.
                if (param != 0) {
                    SceneRenderer.sceneF.release();
                    SceneRenderer.sceneF = null;
                }
                break;
            case 2:
                // Scene resources are released unless param is 1.
                if (param != 1) {
                    SceneRenderer.releaseAll();
                }
                break;
            case 4:
                // The intro image and the state 24 animation go here, so state 24 rebuilds its
                // player on its next load.
                introImage = null;
                if (animPlayer != null) {
                    animPlayer.release();
                    animPlayer = null;
                }
                break;
        }
    }
    
    /**
     * Gives the number of loadStateStep calls each state needs, where 0 means none. State 30 uses
     * 100 steps; loadStateStep acts on steps 0 to 13, 15 to 24 and 26, and the others pass without
     * work.
     */
    public int getStateSteps(int screenId)
    {
        switch (screenId) {
            case 3:
                return wantsRestart ? 2 : 0;
            case 23:
            case 25:
            case 26:
            case 27:
            case 29:
            case 31:
                return 30;
            case 36:
                return 1;
            case 30:
                return 100;
            case 24:
                return GameLogic.levelCount();
            case 32:
                return 1;
        }
        return 0;
    }
    
    public int getProgressShare(int screenId)
    {
        return 0;
    }
    
    /**
     * Showing the loading screen stops any music.
     */
    public void setLoading(int screenId, boolean visible)
    {
        if (visible) {
            Display2.stopMusic();
            // Same reason as in pause: after clearing, the next flag value must be sent again.
            lastMusicId = -1;
        }
    }
    
    /**
     * True in debug mode, or once at least 3 achievements are counted. It gates the help overlay
     * of menu 19 and testCondition 48.
     */
    public static boolean isGameRunning()
    {
        if (GameLogic.debugMode) {
            return true;
        }
        int index = 0;
        if (Achievements.countAchieved() < 3) {
            return false;
        }
        return true;
    }
    
    /**
     * Loads the state 24 animation once. The cache flag is passed to Assets.load, and later calls
     * keep the existing player.
     */
    private void ensureCacheDialog(boolean cache)
    {
        if (animPlayer == null) {
            animPlayer = new AnimationPlayer(Assets.load(0x2000B, cache), false);
        }
    }
    
    /**
     * Performs one loading step for screenId, with step counting up from 0 to getStateSteps minus
     * 1. Several states do real work only at step 0 and mark later steps brief, which only sleeps
     * 100 ms.
     */
    public void loadStateStep(int screenId, int step)
    {
        boolean brief = false;
        switch (screenId) {
            case 23:
                if (step == 0) {
                    introImage = Assets.loadImage(0x20008, 0, 1024);
                } else {
                    brief = true;
                }
                break;
            case 24:
                if (step == 0) {
                    ensureCacheDialog(false);
                }
                break;
            case 26:
                // Step 2 marks the link menu as seen, which swaps menu 0 options 1 and 6, stores
                // the setting, and builds the menu.
                if (step == 2) {
                    moreGamesVisited = true;
                    saveSettings();
                    LinkMenu.initMenu();
                } else {
                    brief = true;
                }
                break;
            case 27:
                if (step == 0) {
                    component.reset();
                } else {
                    brief = true;
                }
                break;
            case 29:
                if (step == 0) {
                    component.hasItem(4);
                    component.reset();
                } else {
                    brief = true;
                }
                break;
            case 30:
                // While timerPending is set, each step only arms the 2500 ms reserve timer, unless
                // GameLogic is in state 7 or paused.
                if (timerPending) {
                    if (GameLogic.currentState != 7 && !GameLogic.paused) {
                        GameLogic.reserveTimer = 2500;
                    }
                } else
                if (step >= 0 && step < 14) {
                    SceneRenderer.loadResource(step);
                } else if (step >= 15 && step < 25) {
                    GameLogic.dispatchStage(step);
                } else if (step == 26) {
                    GameLogic.initLoadingScreen();
                }
                break;
            case 31:
                if (step == 0) {
                    drawable.buildPages();
                } else {
                    brief = true;
                }
                break;
            case 32:
                if (step == 0) {
                    // The sprites loaded here are released by leaveState(32).
                    SceneRenderer.loadSprites();
                    SceneRenderer.sceneF = new AnimationPlayer(Assets.loadAnimation(0x20071), true);
                }
                break;
            case 36:
                // Each load of state 36 creates a new MessageScreen. getAction and drawBackground
                // for state 36 rely on it existing.
                messageScreen = new MessageScreen();
                messageScreen.init();
                break;
            // The reset runs at step 0 and the save at step 1. wantsRestart is cleared only after
            // saving, and getStateSteps(3) reports 2 until then.
            case 3:
                if (wantsRestart) {
                    if (step == 0) {
                        resetGameState();
                    } else if (step == 1) {
                        saveGameState();
                        wantsRestart = false;
                    }
                }
                break;
        }
        // An interrupted sleep is ignored and the step ends early.
        if (brief) {
            try {
                Thread.sleep(100L);
            } catch (Exception e) {}
        }
    }
    
    /**
     * The text is passed only when no icon is given, so an icon replaces it.
     */
    public void setTitleAnimation(int menuId, MenuScreen pmi, String text, AnimationPlayer icon, int style) 
    {
        pmi.addText(icon == null ? text : null, icon, style);
    }
    
    /**
     * Same rule as for animated titles: an image icon replaces the text.
     */
    public void setTitleImage(int menuId, MenuScreen pmi, String text, Image icon, int style)
    {
        pmi.addText(icon == null ? text : null, icon, style);
    }
    
    /**
     * Turning on keeps a nonzero sound mode and uses mode 3 only when sound was off (0); turning
     * off always sets 0.
     */
    private void setSoundOption(boolean on)
    {
        int opt = Display2.getSoundMode();
        if (on) {
            if (opt == 0) {
                opt = 3;
            }
        } else {
            opt = 0;
        }
        Display2.setSoundMode(opt);
    }
    
    /**
     * Frees the data of states 32 and 36, then asks for garbage collection after leaving any
     * state.
     */
    public void leaveState(int screenId, int param)
    {
        switch (screenId) {
            case 32:
                SceneRenderer.releaseSprites();
                break;
            case 36:
                messageScreen.clearLines();
                messageScreen = null;
                break;
        }
        System.gc();
    }
    
    /**
     * Chooses the music for state id. One shared id covers the menu-like states, state 30 gets its
     * stage music from GameLogic, and state 36 its own id. Every other state stops the music.
     */
    private void updateMusic(int id)
    {
        // While the menu is locked, the music is not touched on entering state 26 or when the
        // previous state was 26.
        if (menuLocked && (id == 26 || previousStateCode == 26)) {
            return;
        }
        int musicId;
        switch (id) {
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
                musicId = 65548;
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 17:
            case 23:
                musicId = -1;
                break;
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 31:
            case 33:
            case 34:
            case 35:
                musicId = -1;
                break;
            case 30:
                musicId = GameLogic.resetStageMusic();
                // The value is also kept in GameLogic.playingMusicId, separate from this class's
                // own copy.
                GameLogic.playingMusicId = musicId;
                break;
            case 36:
                musicId = 65551;
                break;
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 47:
                musicId = -1;
                break;
            default:
                musicId = -1;
                break;
        }
        // -1 always stops. Any other music starts only when it differs from the last one started,
        // so setting lastMusicId to -1 forces the next value through.
        if (musicId == -1) {
            Display2.stopMusic();
        } else if (musicId != lastMusicId) {
            Display2.playMusic(musicId, -1);
        }
        lastMusicId = musicId;
    }
    
    /**
     * Writes the 5-byte settings record: language, sound mode, an unused byte, pause flag and
     * more-games flag. loadSettings reads the same offsets.
     */
    private void saveSettings()
    {
        // Byte 2 is never written and stays 0. selectedLanguage is stored as a signed byte, so -1
        // round-trips. Values outside -128..127 would wrap.
        byte[] data = new byte[5];
        data[0] = (byte) selectedLanguage;
        data[1] = (byte) Display2.getSoundMode();
        data[3] = GameLogic.canPause ? (byte) 1 : (byte) 0;
        data[4] = moreGamesVisited ? (byte) 1 : (byte) 0;
        Display2.saveRecord("settings", data, 1);
    }
    
    /**
     * Picks a default language first: the device's own when property 7 is set, or 0 when only one
     * language exists. A stored record then overrides it, passes it to the callback, and restores
     * the sound mode, pause flag and more-games flag.
     */
    private void loadSettings()
    {
        if (Display2.getProperty(7) != null) {
            selectedLanguage = Display2.getLanguage();
        } else if (Display2.getLanguages().length == 1) {
            selectedLanguage = 0;
        }
        byte[] data = Display2.loadRecord("settings");
        if (data != null) {
            selectedLanguage = data[0];
            callback.onEvent(selectedLanguage);
            Display2.setSoundMode(data[1]);
            GameLogic.canPause = data[3] == 1;
            moreGamesVisited = data[4] == 1;
        }
    }
    
    /**
     * Writes progress to the wallrs record as ints, one boolean and single bytes. The order and
     * the counts must match restoreGameState field for field; otherwise every later field is read
     * from the wrong offset.
     */
    public static void saveGameState()
    {
        // progress is not stored while the debug sequence is active
        if (!cheatActivated) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            try {
                out.writeInt(GameLogic.countTriples);
                out.writeInt(GameLogic.countQuads);
                out.writeInt(GameLogic.countBonusHits);
                out.writeInt(GameLogic.countDrops);
                out.writeInt(GameLogic.countRepeats);
                out.writeInt(GameLogic.countDoubles);
                out.writeInt(GameLogic.countSpecial);
                out.writeBoolean(cheatActive);
                out.writeInt(GameLogic.countSpecialRounds);
                out.writeInt(GameLogic.countSingles);
                out.writeInt(GameLogic.countRescues);
                out.writeInt(GameLogic.countPerfect);
                out.writeInt(GameLogic.countCombo);
                out.writeInt(GameLogic.bestStageScore);
                out.writeInt(GameLogic.countExtraLives);
                out.writeInt(GameLogic.countCycles);
                out.writeInt(GameLogic.elapsedMillis);
                out.writeByte(startPending ? 1 : 0);
                out.writeInt(GameLogic.playerRating);
                out.writeInt(GameLogic.roundsWon);
                out.writeInt(livesRemaining);
                out.writeInt(GameLogic.roundLives);
                out.writeInt(GameLogic.lifeCountDisplay);
                out.writeInt(GameLogic.savedStageCount);
                out.writeInt(GameLogic.savedLives);
                out.writeInt(GameLogic.savedBonus);
                out.writeInt(GameLogic.stageScoreSaved);
                out.writeInt(GameLogic.highestStage);
                // The achievement byte count follows the definitions length, so a record written
                // with a different length reads the fields after it out of place.
                for (int i = 0; i < Achievements.definitions.length; i++) {
                    out.writeByte(Achievements.achieved[i]);
                }
                for (int i = 0; i < 9; i++) {
                    out.writeByte(GameLogic.messageShown[i] ? 1 : 0);
                }
                for (int i = 0; i < 33; i++) {
                    out.writeByte(GameLogic.dialogShown[i] ? 1 : 0);
                }
                out.writeInt(GameLogic.progressFlags);
            } catch (IOException e) {}
            Display2.saveRecord("wallrs", bytes.toByteArray());
        }
    }
    
    /**
     * Reads the wallrs record in the order saveGameState writes it. A record that ends early
     * throws EOFException, an IOException, which is caught: the fields read so far keep their new
     * values and the rest keep their old ones. With no record, a fresh state is created and
     * stored.
     */
    private void restoreGameState()
    {
        byte[] data = Display2.loadRecord("wallrs");
        if (data != null) {
            try {
                ByteArrayInputStream bytes = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(bytes);
                GameLogic.countTriples = in.readInt();
                GameLogic.countQuads = in.readInt();
                GameLogic.countBonusHits = in.readInt();
                GameLogic.countDrops = in.readInt();
                GameLogic.countRepeats = in.readInt();
                GameLogic.countDoubles = in.readInt();
                GameLogic.countSpecial = in.readInt();
                cheatActive = in.readBoolean();
                GameLogic.countSpecialRounds = in.readInt();
                GameLogic.countSingles = in.readInt();
                GameLogic.countRescues = in.readInt();
                GameLogic.countPerfect = in.readInt();
                GameLogic.countCombo = in.readInt();
                GameLogic.bestStageScore = in.readInt();
                GameLogic.countExtraLives = in.readInt();
                GameLogic.countCycles = in.readInt();
                GameLogic.elapsedMillis = in.readInt();
                startPending = in.readByte() == 1;
                GameLogic.playerRating = in.readInt();
                // previousCount is not stored; it is rebuilt from playerRating so that both start out
                // equal after a load.
                GameLogic.previousCount = GameLogic.playerRating;
                GameLogic.roundsWon = in.readInt();
                livesRemaining = in.readInt();
                GameLogic.roundLives = in.readInt();
                GameLogic.lifeCountDisplay = in.readInt();
                GameLogic.savedStageCount = in.readInt();
                GameLogic.savedLives = in.readInt();
                GameLogic.savedBonus = in.readInt();
                GameLogic.stageScoreSaved = in.readInt();
                GameLogic.highestStage = in.readInt();
                for (int i = 0; i < Achievements.definitions.length; i++) {
                    Achievements.achieved[i] = in.readByte();
                }
                for (int i = 0; i < 9; i++) {
                    GameLogic.messageShown[i] = in.readByte() == 1;
                }
                for (int i = 0; i < 33; i++) {
                    GameLogic.dialogShown[i] = in.readByte() == 1;
                }
                GameLogic.progressFlags = in.readInt();
            } catch (IOException e) {}
        } else {
            resetGameState();
            saveGameState();
        }
    }
    
    /**
     * Swallows the next getAction call.
     */
    public void resume()
    {
        suppressNextKey = true;
    }
   
    /**
     * Switches screen from settings 1 and 3, checked in that order, when either equals 14.
     * Otherwise the screen does not change.
     */
    public static void autoSelectLanguage()
    {
        if (Display2.getSetting(0x01) == 14) {
            Display2.switchScreen(1, 1);
        } else if (Display2.getSetting(0x03) == 14) {
            Display2.switchScreen(1, 3);
        }
    }
    
    /**
     * Styles 4 and 5 mark panel menus, which finishMenu sizes to their content and centres, and
     * drawMenu paints on white.
     */
    private boolean isTransitionStyle(MenuScreen pmi)
    {
        return pmi.getStyle() == 4 || pmi.getStyle() == 5;
    }
    
    /**
     * Decides whether a menu item is shown; any item not listed is allowed. Menu 0 hides 5, 7 and
     * 10, shows 0 only when the component has a title, and shows 4 always. Menu 3 hides 1 and 2
     * and shows 3 only with several languages. Menu 8 hides 1 and 3.
     */
    private boolean isOptionAllowed(int menuId, int optionIndex)
    {
        switch (menuId) {
            case 0:
                if (optionIndex == 7) {
                    return false;
                }
                if (optionIndex == 6) {
                    // With more-games links, options 6 and 1 are shown exclusively, depending on
                    // moreGamesVisited.
                    return hasMoreGames && moreGamesVisited;
                }
                if (optionIndex == 1) {
                    return hasMoreGames && !moreGamesVisited;
                }
                if (optionIndex == 0) {
                    return component.getTitle() != null;
                }
                if (optionIndex == 10) {
                    return false;
                }
                if (optionIndex == 5) {
                    return false;
                }
                if (optionIndex == 4) {
                    return true;
                }
                break;
            case 1:
                if (optionIndex == 1) {
                    return true;
                }
                if (optionIndex == 3) {
                    return true;
                }
                break;
            case 3:
                if (optionIndex == 1) {
                    return false;
                }
                if (optionIndex == 0) {
                    return true;
                }
                if (optionIndex == 2) {
                    return false;
                }
                if (optionIndex == 3) {
                    return Display2.getLanguages().length > 1;
                }
                break;
            case 8:
                if (optionIndex == 1) {
                    return false;
                }
                if (optionIndex == 2) {
                    return true;
                }
                if (optionIndex == 3) {
                    return false;
                }
                break;
        }
        return true;
    }
 
    /**
     * Menus 6 and 7 get one row per available language, labelled with column 0 of getLanguages,
     * and the two menus use different gravity. All other menus use the given size, and menu 0 also
     * gets spacing 1.
     */
    public void configureMenu(int menuId, MenuScreen pmi, int columns, int rows, int style)
    {
        if (menuId == 6 || menuId == 7) {
            String[][] ops = Display2.getLanguages();
            pmi.drawSprite(columns, ops.length, style);
            int gravity = menuId == 6 ? 0x26 : 0x21;
            for (int i = 0; i < ops.length; i++) {
                pmi.setItem(i, 0, ops[i][0], null, gravity);
            }
        } else {
            pmi.drawSprite(columns, rows, style);
            if (menuId == 0) {
                pmi.setSpacing(1);
            }
        }
    }
    
    /**
     * Panel styles are sized by the menu's content within the screen minus the status bar, then
     * centred. Example: fw 240 and a computed width of 180 give x = 30. Other menus fill the whole
     * screen.
     */
    public void finishMenu(int menuId, MenuScreen pmi)
    {
        int w = Display2.getWidth();
        int h = Display2.getHeight();
        int x = 0;
        int y = 0;
        if (isTransitionStyle(pmi)) {
            int fw = Display2.getWidth();
            int fh = Display2.getHeight() - Display2.getStatusHeight();
            w = pmi.computeX(fw);
            h = pmi.computeY(w, fh);
            // Subtraction binds before >>, so these are (fw - w) / 2 and (fh - h) / 2.
            x = fw - w >> 1;
            y = fh - h >> 1;
        }
        pmi.setBounds(x, y, w, h);
    }
    
    /**
     * Widgets 5, 6, 23 and 24 keep no history; all others do.
     */
    public boolean keepsHistory(int widgetType)
    {
        switch (widgetType) {
            case 5:
            case 6:
            case 23:
            case 24:
                return false;
        }
        return true;
    }
    
    /**
     * Adds a choice row only when isOptionAllowed agrees. An animated icon or flags take the
     * animation overload; otherwise the image arrays are used.
     */
    public void addChoiceItem(	int menuId, MenuScreen pmi, int itemIndex, 	String group, 
    							AnimationPlayer icon, Image[] choiceImages, String[] choiceText, 
    							AnimationPlayer flags, Image[] iconImages, int choiceState) {
        if (isOptionAllowed(menuId, itemIndex)) {
            if (icon == null && flags == null) {
                pmi.addChoices(itemIndex, group, choiceImages, choiceText, iconImages, choiceState);
            } else {
                pmi.addChoices(itemIndex, group, icon, choiceText, flags, choiceState);
            }
        }
    }
    
    /**
     * Adds a text block only when isOptionAllowed agrees, with the animation when one is given and
     * the image array otherwise.
     */
    public void addRangeItem(int menuId, MenuScreen pmi, int itemIndex, String textContent, AnimationPlayer icon, Image[] iconImages, int x, int y, int width) {

        if (isOptionAllowed(menuId, itemIndex)) {
            if (icon != null) {
                pmi.addTextBlock(itemIndex, textContent, icon, x, y, width);
            } else {
                pmi.addTextBlock(itemIndex, textContent, iconImages, x, y, width);
            }
        }
    }
    
    
    /**
     * Unlike the other add methods, this one adds the pair without consulting isOptionAllowed. It
     * picks the animation overload when an animation is given.
     */
    public void addToggleItem(int menuId,MenuScreen pmi,int itemIndex, int style,
    		String label, 																										String value, 
    		AnimationPlayer iconAnimation, Image[] iconImages, int labelWidth, int spacing) {
    	
        if (iconAnimation != null) {
            pmi.addPair(
            		itemIndex, style, 																											
            		label, value, 
            		iconAnimation, labelWidth, spacing
            		);
        } else {
            pmi.addPair(
            		itemIndex, style, 																									
            		label, value, 
            		iconImages, labelWidth, spacing
            		);
        }
    }
    
    /**
     * Adds a plain or animated item only when isOptionAllowed agrees.
     */
    public void addItem(int menuId, MenuScreen pmi, int itemIndex, int alignment, 
            String labelText, AnimationPlayer iconAnimation, Image[] iconImages, 
            int labelWidth) {
		
		if (isOptionAllowed(menuId, itemIndex)) {
			if (iconAnimation != null) {
			pmi.setAnimatedItem(itemIndex, alignment, labelText, iconAnimation, labelWidth);
			} else {
			pmi.setItem(itemIndex, alignment, labelText, iconImages, labelWidth);
			}
		}
    }
    
    public void setMenuAnimation(int menuId, MenuScreen pmi, int ifg)
    {
        pmi.setStyle(ifg);
    }
    
    public void setMenuEvent(int menuId, MenuScreen pmi, int x, int y)
    {
        pmi.moveTo(x, y);
    }
    
    /**
     * Draws the loading screen, with progress in percent. When the fade sprite exists, its frame 0
     * is drawn whole and frame 1 is drawn clipped to the loaded share. Otherwise a plain bar is
     * drawn on the blue gradient.
     */
    public void drawLoading(Graphics gr, int progress, int param)
    {
        int fillWidth;
        int screenW = Display2.getWidth();
        int screenH = Display2.getHeight();
        if (SceneRenderer.fadeBgSprite != null) {
            SceneRenderer.fadeBgSprite.setFrame(0);
            SceneRenderer.drawBackdrop(gr, SceneRenderer.sceneF);
            // Anchor 17 is Graphics.HCENTER | TOP, and the percentage sits just above the sprite's
            // position.
            fontHeader.drawText(
            		gr, 
            		new StringBuffer().append("").append(progress).append("%").toString(), 
            		screenW >> 1, 
            		screenH - SceneRenderer.fadeBgSprite.getY() - 
                    SceneRenderer.fadeBgSprite.getHeight() - 
                    fontHeader.getHeight() - 
                    2, 
                    17
                    );
            SceneRenderer.fadeBgSprite.paint(gr, screenW >> 1, screenH - SceneRenderer.fadeBgSprite.getHeight());
            // Example: a 120 px sprite on a 240 px screen at 25% gives a clip from x 60 that is 30
            // px wide.
            fillWidth = SceneRenderer.fadeBgSprite.getWidth();
            // clip the second frame of the sprite to the loaded fraction
            gr.setClip(screenW - fillWidth >> 1, 0, (fillWidth * progress) / 100, screenH);
            SceneRenderer.fadeBgSprite.setFrame(1);
            SceneRenderer.fadeBgSprite.paint(gr, screenW >> 1, screenH - SceneRenderer.fadeBgSprite.getHeight());
            // The clip goes back to the full screen so later painting is not cut.
            gr.setClip(0, 0, screenW, screenH);
        } else {
            MenuScreen.fillGradient(gr, 0, 0, screenW, screenH, 0x1E3BEF, 0x010151, 1);
            // The fallback bar is half the screen wide and screenH / 64 tall, but at least 8 px.
            // Example: on 240x320 it is 120x8 at (60, 156), and at 50% the fill is (116 * 50) /
            // 100 = 58 px inside a 2 px inset.
            int barW = screenW >> 1;
            int barH = Math.max(screenH >> 6, 8);
            // Subtraction binds before >>, so the bar is centred at (screenW - barW) / 2 and
            // (screenH - barH) / 2.
            int barX = screenW - barW >> 1;
            int barY = screenH - barH >> 1;
            fillWidth = (barW - 4) * progress / 100;
            fontHeader.drawText(
            		gr, 
            		new StringBuffer().append("").append(progress).append("%").toString(), 
            		screenW >> 1, 
            		(barY - fontHeader.getHeight()) - 2, 
            		17
            		);
            gr.setColor(0xffffff);
            gr.drawRect(barX, barY, barW - 1, barH - 1);
            gr.setColor(0xb13103);
            gr.fillRect(barX + 2, barY + 2, fillWidth, barH - 4);
        }
    }
}
