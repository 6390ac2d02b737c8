/*
 * Tracks a fixed table of achievements, decides when each one unlocks from the counters and mode
 * held in GameLogic, and drives a screen for browsing them. Game code calls checkType or
 * unlockMatching, which run tryUnlock on the matching rows. An unlock sets the achieved flag,
 * queues the index in earned, shows messages and saves. On the browsing screen, handleInput moves
 * selectedIndex with wraparound and rebuilds the text panels through buildPanels, and tick
 * advances timers and returns pendingCommand to the caller. paint draws the slide animation, the
 * card for the selected row and a strip of progress squares; buildPanels must run before tick or
 * paint, because it allocates the panels array they read.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Achievements {
    /**
     * Command handed back to the caller by tick. It becomes 1 on release of nav code 53 or on
     * event 3 with mapped key 1, and 2 on event 3 with mapped key 5; nothing in this class resets
     * it.
     */
    public static int pendingCommand;
    /**
     * One entry per definitions row. 0 means locked and tryUnlock writes 1, which countAchieved
     * counts and the screen draws as unlocked.
     */
    public static int[] achieved;
    /**
     * Each row is {type, threshold, title string id, description string id}. The type picks a test
     * in tryUnlock, and the description text is formatted with the threshold on the browsing card.
     */
    public static final int[][] definitions;

    /**
     * Text panels for the screen: slot 0 is the heading, 1 the numbered title, 2 the description
     * with progress. tick and paint test each slot for null.
     */
    private static MenuScreen[] panels;
    public static int selectedIndex;
    /**
     * Indices unlocked since the last clearEarned, as Integer objects in unlock order.
     */
    private static Vector earned;

    /**
     * Set by handleInput and cleared by paint once the slide animation reaches its last frame;
     * while either flag is set, tick advances the slide timers.
     */
    private static boolean scrollingLeft;
    private static boolean scrollingRight;
    /**
     * Sum of tick deltas since the key that started the current slide; paint offsets the card only
     * while this is below 600.
     */
    private static int scrollFrames;
    /**
     * Frame of the slide animation, raised by one per tick while sliding and reset to 0 by paint
     * at the last frame.
     */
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
        // Same length as definitions and all zero, so every achievement starts locked.
        achieved = new int[definitions.length];

        selectedIndex = 0;
        earned = new Vector(5);
        scrollStep = 0;
    }

    public static final void checkType(int type) {
        unlockMatching(type);
    }

    /**
     * Type -1 tests every row; any other type tests only rows of that type. Returns the index of
     * the last row that newly unlocked, or -1. Example: rows 1 and 2 are type 0 with thresholds 10
     * and 30, so with 12 rounds won in mode 2 only row 1 passes and 1 is returned.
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
        // An unlocked row is never tested again, so its message, hint and save happen once.
        if (achieved[index] != 0) {
            return false;
        }

        int value = definitions[index][1];
        boolean isAchieved = false;
        // Type 5 compares stageScore + currentLevel + 1 with the threshold. For example,
        // stageScore 3 and currentLevel 1 give 5, which meets row 0's threshold of 5 in mode 1.
        int transform = GameLogic.stageScore + GameLogic.currentLevel;

        // Types 0 and 1 count only in mode 2, types 2, 4, 5 and 7 only in mode 1, and type 13 only
        // in mode 3; the others hold in any mode. A type with no case leaves the row locked.
        switch (definitions[index][0]) {
            case 0:
                isAchieved = (GameLogic.gameMode == 2) && (GameLogic.roundsWon >= value);
                break;
            case 1:
                isAchieved = (GameLogic.gameMode == 2) && (GameLogic.scoreValue >= value);
                break;
            case 2:
                isAchieved = (GameLogic.gameMode == 1) && (GameLogic.countPerfect >= value);
                break;
            case 3:
                isAchieved = GameLogic.countExtraLives >= value;
                break;
            case 4:
                isAchieved = (GameLogic.gameMode == 1) && (GameLogic.countBonusHits >= value);
                break;
            case 5:
                isAchieved = (GameLogic.gameMode == 1) && (transform + 1 >= value);
                break;
            case 6:
                isAchieved = GameLogic.countDrops >= value;
                break;
            case 7:
                isAchieved = (GameLogic.gameMode == 1) && (GameLogic.scoreValue >= value);
                break;
            case 8:
                isAchieved = GameLogic.countTriples >= value;
                break;
            case 9:
                isAchieved = GameLogic.countDoubles >= value;
                break;
            case 10:
                isAchieved = GameLogic.countRescues >= value;
                break;
            case 11:
                isAchieved = GameLogic.countQuads >= value;
                break;
            case 12:
                isAchieved = GameLogic.countSpecial >= value;
                break;
            case 13:
                // Here the threshold is a ceiling. With the last row's value 4, bonusScore must
                // stay below 16 while the game is not over.
                isAchieved = (GameLogic.gameMode == 3) && (!GameLogic.gameOverFlag) && (GameLogic.bonusScore < (4 * value));
                break;
            case 14:
                isAchieved = GameLogic.countSingles >= value;
                break;
        }

        // On unlock the flag is set first; the message, the earned queue, the save and the hint
        // then run in that order.
        if (isAchieved) {
            achieved[index] = 1;
            Notifier.showMessage(new StringBuffer().append("Completed achievement ").append(index).append(" ").append(Display2.getString(definitions[index][3])).toString());
            earned.addElement(new Integer(index));
            WallGameScreen.saveGameState();
            GameLogic.showHint(index, Display2.getString(306), true);
        }

        return isAchieved;
    }

    /**
     * Builds the panels for the row at selectedIndex. The array is created once and slots 0 to 2
     * are replaced on every call, so handleInput can call this after each step.
     */
    public static void buildPanels(boolean forceLayout) {
        if (panels == null) {
            panels = new MenuScreen[4];
        }

        panels[0] = new MenuScreen();
        panels[0].drawSprite(1, 1, 1);
        panels[0].addText(Display2.getString(359), (Image) null, 1);
        panels[0].setItem(0, 1, "", null, 0);
        panels[0].setStyle(2);
        panels[0].setAnchor(Display2.getWidth(), Display2.getHeight());

        // handleInput passes true after a navigation step, which moves the heading panel.
        if (forceLayout) {
            panels[0].moveTo(-1, 0);
            panels[0].moveTo(5, 1);
        }

        panels[0].show();

        int index = selectedIndex;
        panels[1] = new MenuScreen();
        panels[1].drawSprite(0, 1, 1);
        panels[1].setStyle(2);
        panels[1].setMargins(WallGameScreen.padding, WallGameScreen.padding, WallGameScreen.padding, WallGameScreen.padding);
        panels[1].addText(new StringBuffer().append(Integer.toString(index + 1)).append(". ").append(Display2.getString(definitions[index][2])).toString(), (Image) null, 1);
        panels[1].setAnchor(SceneRenderer.mapD.getWidth() - 40, SceneRenderer.mapD.getHeight() - 4);

        panels[2] = new MenuScreen();
        panels[2].drawSprite(1, 1, 1);
        // The threshold is formatted into the description text, and the progress suffix from
        // getProgressText is appended after it.
        panels[2].setItem(0, 1, new StringBuffer().append(Display2.format(Display2.getString(definitions[index][3]), new String[] {GameLogic.formatNumber(definitions[index][1])})).append(getProgressText(index)).toString(), null, 0);
        panels[2].setStyle(2);
        // The y position comes from getTextY, which is derived from the height of mapD.
        panels[2].setAnchor(SceneRenderer.mapD.getWidth() - 4 - 4, getTextY());

        boolean isUnlocked = achieved[index] != 0;
    }

    /**
     * Advances background, slide and quake timing and each built panel by delta. It then returns
     * pendingCommand so the caller can react to a pick or an exit.
     */
    public static int tick(int delta) {
        if (SceneRenderer.sceneF != null) {
            SceneRenderer.updateBackgroundAnimation(delta, true);
        }

        // scrollFrames grows by delta while scrollStep grows by one per call, so paint's card
        // offset is time based while the animation frame is tick based.
        if (scrollingLeft || scrollingRight) {
            scrollFrames += delta;
            SceneRenderer.mapB.advance(delta);
            SceneRenderer.mapC.advance(delta);
            ++scrollStep;
        }

        SceneRenderer.updateQuake(delta);

        for (int i = 0; i < 4; ++i) {
            if (panels[i] != null) {
                panels[i].update(delta);
            }
        }

        return pendingCommand;
    }

    public static final void handleInput(int mappedKey, int event, boolean pressed) {
        // Every key goes to the description panel first, before the screen's own handling.
        if (panels[2] != null) {
            panels[2].handleKey(mappedKey, event);
        }

        // Event 0 carries navigation: codes 52 and 54 act on press, and 53 acts only on release.
        if (event == 0) {
            int navKey = Display2.keyToCode(mappedKey);

            if (pressed) {
                if ((navKey == 52) || (navKey == 54)) {
                    // Restarts the slide timer, so paint begins the card offset from a full screen
                    // width.
                    scrollFrames = 0;

                    if (navKey == 52) {
                        scrollingLeft = true;
                        --selectedIndex;

                        // Wraps from the first row to the last; with 33 rows, stepping back from 0
                        // gives 32.
                        if (selectedIndex < 0) {
                            selectedIndex = definitions.length - 1;
                        }
                    }

                    if (navKey == 54) {
                        scrollingRight = true;
                        ++selectedIndex;

                        // Wraps from the last row back to 0.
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

        // Event 3 maps mapped key 1 to command 1 and mapped key 5 to command 2; other keys leave
        // the command unchanged.
        if (event == 3) {
            if (mappedKey == 1) {
                pendingCommand = 1;
            } else if (mappedKey == 5) {
                pendingCommand = 2;
            }
        }
    }

    /**
     * Returns " (progress/threshold)" for counter-based types that are still locked. Unlocked
     * rows, and the types tested against mode, score or level (0, 1, 5, 7, 13), get an empty
     * string. Example: type 6 with countDrops 20 and threshold 50 gives 20 and 50 as numbers
     * formatted by formatNumber.
     */
    private static String getProgressText(int index) {
        if (achieved[index] != 0) {
            return "";
        }

        int value = definitions[index][1];
        int progress = 0;

        switch (definitions[index][0]) {
            case 2:
                progress = GameLogic.countPerfect;
                break;
            case 3:
                progress = GameLogic.countExtraLives;
                break;
            case 4:
                progress = GameLogic.countBonusHits;
                break;
            case 6:
                progress = GameLogic.countDrops;
                break;
            case 8:
                progress = GameLogic.countTriples;
                break;
            case 9:
                progress = GameLogic.countDoubles;
                break;
            case 10:
                progress = GameLogic.countRescues;
                break;
            case 11:
                progress = GameLogic.countQuads;
                break;
            case 12:
                progress = GameLogic.countSpecial;
                break;
            case 14:
                progress = GameLogic.countSingles;
                break;
            default:
                return "";
        }

        return new StringBuffer().append(" (").append(GameLogic.formatNumber(progress)).append("/").append(GameLogic.formatNumber(value)).append(")").toString();
    }

    private static int getLeftPanelWidth() {
        return SceneRenderer.symbolSprite.getWidth();
    }

    private static int getRightPanelX() {
        return Display2.getWidth() - SceneRenderer.iconSprite.getWidth();
    }

    private static int getBottomY() {
        // Ninety percent of screen height, for example 288 on a 320-pixel screen; the arrow
        // sprites are drawn here.
        return (Display2.getHeight() * 9) / 10;
    }

    private static int getTextY() {
        int h = SceneRenderer.mapD.getHeight() - 4;
        // Thirty-five percent of h, computed in two integer steps: h of 100 gives 90 - 55 = 35.
        return (9 * h) / 10 - ((h * 55) / 100);
    }

    /**
     * Draws the background scene, the slide or idle frame, the locked or unlocked card and the
     * three panels. When showPanels is true it also draws the pulsing arrows and the progress
     * strip. It ends a slide by clearing its flag once the animation reaches its last frame.
     */
    public static void paint(Graphics g, boolean showPanels) {
        SceneRenderer.sceneF.paint(g, SceneRenderer.swayX, SceneRenderer.swayY);

        int statusOffset = WallGameScreen.fontHeader.getHeight() + 10;
        // At rest, the card content sits two arrow-sprite widths from the left edge.
        int scrollOffset = 2 * SceneRenderer.symbolSprite.getWidth();

        if (scrollingLeft) {
            if (scrollFrames < 600) {
                // During the first 600 units the offset slides from a full width toward rest. With
                // width 240 and scrollFrames 300 the card is moved 240 - 120 = 120 pixels, to the
                // left for a backward step and to the right for a forward one.
                scrollOffset -= Display2.getWidth() - ((Display2.getWidth() * scrollFrames) / 600);
            }
        } else if (scrollingRight) {
            if (scrollFrames < 600) {
                scrollOffset += Display2.getWidth() - ((Display2.getWidth() * scrollFrames) / 600);
            }
        }

        if (scrollingLeft) {
            SceneRenderer.mapC.setFrame(scrollStep);
            SceneRenderer.mapC.paint(g, Display2.getWidth() >> 1, Display2.getHeight() >> 1);

            // Reaching the last frame ends the slide, and tick stops advancing scrollStep once the
            // flag clears.
            if (scrollStep == SceneRenderer.mapC.getFrameCount() - 1) {
                scrollStep = 0;
                scrollingLeft = false;
            }
        } else if (scrollingRight) {
            SceneRenderer.mapB.setFrame(scrollStep);
            SceneRenderer.mapB.paint(g, Display2.getWidth() >> 1, Display2.getHeight() >> 1);

            if (scrollStep == SceneRenderer.mapB.getFrameCount() - 1) {
                scrollStep = 0;
                scrollingRight = false;
            }
        } else {
            SceneRenderer.mapD.paint(g, Display2.getWidth() >> 1, Display2.getHeight() >> 1);
        }

        int arrowY = getBottomY();
        int index = selectedIndex;
        boolean unlocked = achieved[index] != 0;

        // mapF marks an unlocked row and mapE a locked one; both follow the slide offset.
        if (unlocked) {
            SceneRenderer.mapF.paint(g, (Display2.getWidth() + scrollOffset - 0) >> 1, Display2.getHeight() >> 1);
        } else {
            SceneRenderer.mapE.paint(g, (Display2.getWidth() + scrollOffset - 0) >> 1, Display2.getHeight() >> 1);
        }

        panels[0].renderAt(g, 0, 0);

        if (panels[1] != null) {
            panels[1].renderAt(g, scrollOffset + 0 + 16, statusOffset + 0);
        }

        if (showPanels) {
            // The arrows pulse inward by up to one 32nd of viewportWidth over a 600 ms cycle, and
            // Math.abs keeps the remainder non-negative after the int cast. Example: width 240 and
            // remainder 300 give 7 * 300 / 600 = 3 pixels.
            int shift = (GameLogic.viewportWidth >> 5) * Math.abs(((int) System.currentTimeMillis()) % 600) / 600;
            SceneRenderer.symbolSprite.paint(g, getLeftPanelWidth() + shift, arrowY);
            SceneRenderer.iconSprite.paint(g, getRightPanelX() - shift, arrowY);
        }

        // The description panel sits at 55 percent of viewportHeight.
        int panelY = (GameLogic.viewportHeight * 55) / 100;
        panels[2].renderAt(g, scrollOffset + 0, panelY);

        if (showPanels) {
            paintProgress(g, (GameLogic.viewportHeight * 9) / 10, selectedIndex, false);
        }
    }

    /**
     * Counts the rows whose flag is positive.
     */
    public static final int countAchieved() {
        int total = 0;

        for (int i = 0; i < definitions.length; ++i) {
            if (achieved[i] > 0) {
                ++total;
            }
        }

        return total;
    }

    /**
     * Empties the queue of recent unlocks; the achieved flags stay set.
     */
    public static void clearEarned() {
        earned.removeAllElements();
    }

    /**
     * Draws one 3-pixel square per row, 4 pixels apart and centered on the screen, so 33 rows on a
     * 240-wide screen start at x = 120 - 66 = 54. The selected row gets a 5-pixel red frame behind
     * a light square. Other rows are gold when unlocked and grey when locked.
     */
    public static void paintProgress(Graphics g, int y, int selected, boolean force) {
        int width = Display2.getWidth();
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
