import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Achievement list, unlock checks and the browsing screen. Each definitions row is {type,
 * threshold, title string id, description string id}. A type with no case in tryUnlock never
 * unlocks.
 */
public class Achievements {
    public static int pendingCommand;
    /**
     * A non-zero entry marks the achievement at the same index as unlocked.
     */
    public static int[] achieved;
    public static final int[][] definitions;

    private static MenuScreen[] panels;
    public static int selectedIndex;
    private static Vector earned;

    private static boolean scrollingLeft;
    private static boolean scrollingRight;
    private static int scrollFrames;
    private static int scrollStep;

    static {
        definitions = new int[][] {
                {5, 5, 240, 241},
                {0, 10, 242, 243},
                {0, 30, 244, 245},
                {0, 100, 246, 247},
                {1, 50000, 248, 249},
                {1, 100000, 250, 251},
                {1, 500000, 252, 253},
                {1, 1000000, 254, 255},
                {2, 1, 256, 257},
                {3, 100, 258, 259},
                {4, 1, 260, 261},
                {4, 10, 262, 263},
                {4, 50, 264, 265},
                {5, 25, 266, 267},
                {5, 50, 268, 269},
                {5, 100, 270, 271},
                {5, 150, 272, 273},
                {5, 200, 274, 275},
                {5, 250, 276, 277},
                {5, 300, 278, 279},
                {6, 50, 280, 281},
                {7, 100000, 282, 283},
                {7, 500000, 284, 285},
                {7, 1000000, 286, 287},
                {7, 9999999, 288, 289},
                {14, 100, 290, 291},
                {9, 5000, 292, 293},
                {8, 1000, 294, 295},
                {11, 500, 296, 297},
                {12, 100, 298, 299},
                {10, 50, 300, 301},
                {2, 100, 302, 303},
                {13, 4, 304, 305}
        };
        achieved = new int[definitions.length];

        selectedIndex = 0;
        earned = new Vector(5);
        scrollStep = 0;
    }

    public static final void checkType(int type) {
        unlockMatching(type);
    }

    /**
     * Type -1 checks every achievement. Returns the last index unlocked by this call, or -1 if
     * none.
     */
    public static final int unlockMatching(int type) {
        int result = -1;

        for (int i = 0; i < definitions.length; ++i) {
            if ((definitions[i][0] == type) || (type == -1)) {
                if (tryUnlock(i)) {
                    result = i;
                }
            }
        }

        return result;
    }

    public static final boolean tryUnlock(int index) {
        // An achievement that is already unlocked is never rechecked, so its message and
        // announcement happen only once.
        if (achieved[index] != 0) {
            return false;
        }

        int value = definitions[index][1];
        boolean isAchieved = false;
        int transform = GameLogic.stageScore + GameLogic.currentLevel;

        switch (definitions[index][0]) {
            case 0:
                isAchieved = (GameLogic.gameMode == 2) && (GameLogic.roundsWon >= value);
                break;
            case 1:
                isAchieved = (GameLogic.gameMode == 2) && (GameLogic.scoreValue >= value);
                break;
            case 2:
                isAchieved = (GameLogic.gameMode == 1) && (GameLogic.typeTwoTally >= value);
                break;
            case 3:
                isAchieved = GameLogic.typeThreeTally >= value;
                break;
            case 4:
                isAchieved = (GameLogic.gameMode == 1) && (GameLogic.typeFourTally >= value);
                break;
            case 5:
                // Compares stageScore + currentLevel + 1 against the threshold.
                isAchieved = (GameLogic.gameMode == 1) && (transform + 1 >= value);
                break;
            case 6:
                isAchieved = GameLogic.typeSixTally >= value;
                break;
            case 7:
                isAchieved = (GameLogic.gameMode == 1) && (GameLogic.scoreValue >= value);
                break;
            case 8:
                isAchieved = GameLogic.typeEightTally >= value;
                break;
            case 9:
                isAchieved = GameLogic.typeNineTally >= value;
                break;
            case 10:
                isAchieved = GameLogic.typeTenTally >= value;
                break;
            case 11:
                isAchieved = GameLogic.typeElevenTally >= value;
                break;
            case 12:
                isAchieved = GameLogic.typeTwelveTally >= value;
                break;
            case 13:
                // Requires bonusScore below four times the threshold. For example, threshold 4
                // needs bonusScore under 16.
                isAchieved = (GameLogic.gameMode == 3) && (!GameLogic.gameOverFlag) && (GameLogic.bonusScore < (4 * value));
                break;
            case 14:
                isAchieved = GameLogic.typeFourteenTally >= value;
                break;
        }

        if (isAchieved) {
            // The flag is set before WallGameScreen.saveGameState() runs.
            achieved[index] = 1;
            Notifier.showMessage(new StringBuffer().append("Completed achievement ").append(index).append(" ").append(Display2.getString(definitions[index][3])).toString());
            earned.addElement(new Integer(index));
            WallGameScreen.saveGameState();
            GameLogic.announceAchievement(index, Display2.getString(306), true);
        }

        return isAchieved;
    }

    /**
     * Rebuilds panels 0 to 2 for selectedIndex on every call. paint and handleInput use them, so
     * this must run first.
     */
    public static void buildPanels(boolean forceLayout) {
        if (panels == null) {
            panels = new MenuScreen[4];
        }

        panels[0] = new MenuScreen();
        panels[0].configure(1, 1, 1);
        panels[0].setTitle(Display2.getString(359), (Image) null, 1);
        panels[0].addEntry(0, 1, "", (Image[]) null, 0);
        panels[0].setStyle(2);
        panels[0].setSize(Display2.getScreenWidth(), Display2.getScreenHeight());

        if (forceLayout) {
            panels[0].setSoftKey(-1, 0);
            panels[0].setSoftKey(5, 1);
        }

        panels[0].layout();

        int index = selectedIndex;
        panels[1] = new MenuScreen();
        panels[1].configure(0, 1, 1);
        panels[1].setStyle(2);
        panels[1].setMargins(WallGameScreen.padding, WallGameScreen.padding, WallGameScreen.padding, WallGameScreen.padding);
        panels[1].setTitle(new StringBuffer().append(Integer.toString(index + 1)).append(". ").append(Display2.getString(definitions[index][2])).toString(), (Image) null, 1);
        panels[1].setSize(SceneRenderer.panelAnim.getWidth() - 40, SceneRenderer.panelAnim.getHeight() - 4);

        panels[2] = new MenuScreen();
        panels[2].configure(1, 1, 1);
        panels[2].addEntry(0, 1, new StringBuffer().append(Display2.formatString(Display2.getString(definitions[index][3]), new String[] {GameLogic.formatNumber(definitions[index][1])})).append(getProgressText(index)).toString(), (Image[]) null, 0);
        panels[2].setStyle(2);
        panels[2].setSize(SceneRenderer.panelAnim.getWidth() - 4 - 4, getTextY());

        boolean isUnlocked = achieved[index] != 0;
    }

    /**
     * While scrolling, both scroll animations advance and scrollStep moves up by one per tick.
     * paint uses scrollStep as the frame and ends the scroll. The returned pendingCommand is not
     * cleared here.
     */
    public static int tick(int delta) {
        if (SceneRenderer.backgroundScene != null) {
            SceneRenderer.updateCamera(delta, true);
        }

        if (scrollingLeft || scrollingRight) {
            scrollFrames += delta;
            SceneRenderer.scrollRightAnim.advance(delta);
            SceneRenderer.scrollLeftAnim.advance(delta);
            ++scrollStep;
        }

        SceneRenderer.addQuake(delta);

        for (int i = 0; i < 4; ++i) {
            if (panels[i] != null) {
                panels[i].update(delta);
            }
        }

        return pendingCommand;
    }

    public static final void handleInput(int mappedKey, int event, boolean pressed) {
        // The description panel sees every key before the navigation handling below.
        if (panels[2] != null) {
            panels[2].handleKey(mappedKey, event);
        }

        if (event == 0) {
            int navKey = Display2.getGameKey(mappedKey);

            if (pressed) {
                // On press, 52 steps to the previous achievement and 54 to the next, wrapping
                // between 0 and definitions.length - 1. Releasing 53 requests command 1.
                if ((navKey == 52) || (navKey == 54)) {
                    scrollFrames = 0;

                    if (navKey == 52) {
                        scrollingLeft = true;
                        --selectedIndex;

                        if (selectedIndex < 0) {
                            selectedIndex = definitions.length - 1;
                        }
                    }

                    if (navKey == 54) {
                        scrollingRight = true;
                        ++selectedIndex;

                        if (selectedIndex >= definitions.length) {
                            selectedIndex = 0;
                        }
                    }

                    buildPanels(true);
                }
            } else if (navKey == 53) {
                pendingCommand = 1;
            }
        }

        // For event 3, key 1 requests command 1 and key 5 requests command 2.
        if (event == 3) {
            if (mappedKey == 1) {
                pendingCommand = 1;
            } else if (mappedKey == 5) {
                pendingCommand = 2;
            }
        }
    }

    /**
     * Only tally-based types show " (progress/threshold)". Unlocked achievements and other types
     * get an empty string.
     */
    private static String getProgressText(int index) {
        if (achieved[index] != 0) {
            return "";
        }

        int value = definitions[index][1];
        int progress = 0;

        switch (definitions[index][0]) {
            case 2:
                progress = GameLogic.typeTwoTally;
                break;
            case 3:
                progress = GameLogic.typeThreeTally;
                break;
            case 4:
                progress = GameLogic.typeFourTally;
                break;
            case 6:
                progress = GameLogic.typeSixTally;
                break;
            case 8:
                progress = GameLogic.typeEightTally;
                break;
            case 9:
                progress = GameLogic.typeNineTally;
                break;
            case 10:
                progress = GameLogic.typeTenTally;
                break;
            case 11:
                progress = GameLogic.typeElevenTally;
                break;
            case 12:
                progress = GameLogic.typeTwelveTally;
                break;
            case 14:
                progress = GameLogic.typeFourteenTally;
                break;
            default:
                return "";
        }

        return new StringBuffer().append(" (").append(GameLogic.formatNumber(progress)).append("/").append(GameLogic.formatNumber(value)).append(")").toString();
    }

    private static int getLeftPanelWidth() {
        return SceneRenderer.leftArrow.getWidth();
    }

    private static int getRightPanelX() {
        return Display2.getScreenWidth() - SceneRenderer.rightArrow.getWidth();
    }

    private static int getBottomY() {
        return (Display2.getScreenHeight() * 9) / 10;
    }

    private static int getTextY() {
        int h = SceneRenderer.panelAnim.getHeight() - 4;
        // 90% minus 55% of the panel height, which is 35%. For example, h 200 gives 180 - 110 =
        // 70.
        return (9 * h) / 10 - ((h * 55) / 100);
    }

    public static void paint(Graphics g, boolean showPanels) {
        SceneRenderer.backgroundScene.paint(g, SceneRenderer.swayX, SceneRenderer.swayY);

        int statusOffset = WallGameScreen.titleBar.getHeight() + 10;
        int scrollOffset = 2 * SceneRenderer.leftArrow.getWidth();

        if (scrollingLeft) {
            // For the first 600 units of scrollFrames the content slides in from one screen width
            // away. For example, width 240 at 300 units gives an offset of 120.
            if (scrollFrames < 600) {
                scrollOffset -= Display2.getScreenWidth() - ((Display2.getScreenWidth() * scrollFrames) / 600);
            }
        } else if (scrollingRight) {
            if (scrollFrames < 600) {
                scrollOffset += Display2.getScreenWidth() - ((Display2.getScreenWidth() * scrollFrames) / 600);
            }
        }

        if (scrollingLeft) {
            SceneRenderer.scrollLeftAnim.setFrame(scrollStep);
            SceneRenderer.scrollLeftAnim.paint(g, Display2.getScreenWidth() >> 1, Display2.getScreenHeight() >> 1);

            // The scroll ends when the scroll animation reaches its last frame.
            if (scrollStep == SceneRenderer.scrollLeftAnim.getFrameCount() - 1) {
                scrollStep = 0;
                scrollingLeft = false;
            }
        } else if (scrollingRight) {
            SceneRenderer.scrollRightAnim.setFrame(scrollStep);
            SceneRenderer.scrollRightAnim.paint(g, Display2.getScreenWidth() >> 1, Display2.getScreenHeight() >> 1);

            if (scrollStep == SceneRenderer.scrollRightAnim.getFrameCount() - 1) {
                scrollStep = 0;
                scrollingRight = false;
            }
        } else {
            SceneRenderer.panelAnim.paint(g, Display2.getScreenWidth() >> 1, Display2.getScreenHeight() >> 1);
        }

        int arrowY = getBottomY();
        int index = selectedIndex;
        boolean unlocked = achieved[index] != 0;

        if (unlocked) {
            SceneRenderer.unlockedIcon.paint(g, (Display2.getScreenWidth() + scrollOffset - 0) >> 1, Display2.getScreenHeight() >> 1);
        } else {
            SceneRenderer.lockedIcon.paint(g, (Display2.getScreenWidth() + scrollOffset - 0) >> 1, Display2.getScreenHeight() >> 1);
        }

        panels[0].paint(g, 0, 0);

        if (panels[1] != null) {
            panels[1].paint(g, scrollOffset + 0 + 16, statusOffset + 0);
        }

        if (showPanels) {
            // The arrows oscillate on a 600 ms sawtooth. The abs is needed because the int cast of
            // the clock can be negative. For example, viewportWidth 240 gives shifts 0 to 6.
            int shift = (GameLogic.viewportWidth >> 5) * Math.abs(((int) System.currentTimeMillis()) % 600) / 600;
            SceneRenderer.leftArrow.paint(g, getLeftPanelWidth() + shift, arrowY);
            SceneRenderer.rightArrow.paint(g, getRightPanelX() - shift, arrowY);
        }

        int panelY = (GameLogic.viewportHeight * 55) / 100;
        panels[2].paint(g, scrollOffset + 0, panelY);

        if (showPanels) {
            paintProgress(g, (GameLogic.viewportHeight * 9) / 10, selectedIndex, false);
        }
    }

    public static final int countAchieved() {
        int total = 0;

        for (int i = 0; i < definitions.length; ++i) {
            if (achieved[i] > 0) {
                ++total;
            }
        }

        return total;
    }

    public static void clearEarned() {
        earned.removeAllElements();
    }

    /**
     * One 3x3 square per achievement with 1 px gaps, centred on the screen. For example, 33
     * entries at width 240 start at 120 - 66 = 54. The selected entry gets a red 5x5 backing.
     */
    public static void paintProgress(Graphics g, int y, int selected, boolean force) {
        int width = Display2.getScreenWidth();
        int count = definitions.length;
        int spacing = 1;
        int x = (width >> 1) - ((count * (3 + spacing)) >> 1);

        for (int i = 0; i < count; ++i) {
            int achievementIndex = i;
            boolean unlocked = achieved[i] != 0;

            if (achievementIndex == selected) {
                if (spacing > 1) {
                    g.setColor(0x519294);
                    g.fillRect(x - 2, y - 2, 3 + 4, 3 + 4);
                }

                g.setColor(0xff0000);
                g.fillRect(x - 1, y - 1, 3 + 2, 3 + 2);
                g.setColor(0xfff1c6);
            } else if (unlocked) {
                g.setColor(0xffcc66);
            } else {
                g.setColor(0x676767);
            }

            g.fillRect(x, y, 3, 3);
            x += spacing + 3;
        }
    }
}
