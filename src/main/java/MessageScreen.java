/*
 * Shows an end-of-round message: startGame picks screens through Display2.switchScreen, builds
 * text from string-table entries and game values chosen by mode and subType, wraps it into lines
 * and resets the timers. update first holds a 500 ms splash, then types the lines one character at
 * a time with a pause after each line, and paint draws whichever state is current. Input reaches
 * the screen through onEvent as a pending action, which the next update turns into a result code
 * and clears. updateAfterGame2 separately records results and, in mode 1, stores or resets
 * carried-over progress in GameLogic.
 */
import javax.microedition.lcdui.Graphics;

public class MessageScreen {
    /**
     * Wrapped message text; advanceText and the text state of paint need it set by buildMessage,
     * and clearLines sets it to null.
     */
    private String[] lines;
    /**
     * Time credit for typing; it goes negative after each step and the deficit carries into the
     * next update.
     */
    private int charTimer;
    private int subType;
    private int mode;
    /**
     * Time spent on a fully typed line; reaching 700 ms starts the next line.
     */
    private int lineTimer;
    /**
     * The cursor shows while blinkTimer % 200 is below 100, i.e. 100 ms on and 100 ms off.
     */
    private int blinkTimer;
    /**
     * 64 string ids, 2 to 65; one is picked at random to open each subType 2 message.
     */
    private static final int[] messageIdsA = new int[]{
        2, 3, 4, 5, 6, 7, 8, 9, 10, 11,
        12, 13, 14, 15, 16, 17, 18, 19, 20, 21,
        22, 23, 24, 25, 26, 27, 28, 29, 30, 31,
        32, 33, 34, 35, 36, 37, 38, 39, 40, 41,
        42, 43, 44, 45, 46, 47, 48, 49, 50, 51,
        52, 53, 54, 55, 56, 57, 58, 59, 60, 61,
        62, 63, 64, 65
    };
    /**
     * 75 string ids, 66 to 140; one is picked at random to open the mode 1, subType 1 message.
     */
    private static final int[] messageIdsB = new int[]{
        66, 67, 68, 69, 70, 71, 72, 73, 74, 75,
        76, 77, 78, 79, 80, 81, 82, 83, 84, 85,
        86, 87, 88, 89, 90, 91, 92, 93, 94, 95,
        96, 97, 98, 99, 100, 101, 102, 103, 104, 105,
        106, 107, 108, 109, 110, 111, 112, 113, 114, 115,
        116, 117, 118, 119, 120, 121, 122, 123, 124, 125,
        126, 127, 128, 129, 130, 131, 132, 133, 134, 135,
        136, 137, 138, 139, 140
    };
    /**
     * Characters shown on the current line; it can pass the line length, which paintLines caps.
     */
    private int charIndex;
    /**
     * 0 is the splash, 1 the typed text.
     */
    private int state;
    private int lineIndex;
    private int stateTime;
    /**
     * Action from the latest onEvent: 1, 2 or 3, or -1 for none; a later event overwrites an
     * earlier one within the same update interval.
     */
    private int pendingAction;
    private float lastStep;
    private float unusedRate = 0.0F;

    public MessageScreen() {
    }

    public void init() {
    }

    public void clearLines() {
        this.lines = null;
    }

    /**
     * The codes 13, 14, 15 and 37 passed to switchScreen here also appear in onEvent, where a type
     * 3 event with 14 or 15 sets action 1, 13 sets action 3 and 37 sets action 2. Example: mode 2
     * with subType 3 switches to 15 and then to 37.
     */
    public void startGame(int subType, int mode) {
        this.mode = mode;
        this.subType = subType;
        if ((this.mode == 2 || this.mode == 1) && (this.subType == 3 || this.subType == 1)) {
            Display2.switchScreen(15, 0);
        } else {
            Display2.switchScreen(14, 0);
        }

        if (this.subType == 1) {
            Display2.switchScreen(13, 0);
        } else if ((this.mode == 2 || this.mode == 1) && this.subType == 3) {
            Display2.switchScreen(37, 0);
        }

        // The message is built before the timers are reset, and state 0 restarts the splash from
        // its first step.
        this.buildMessage();
        this.prepareText();
        this.charTimer = 0;
        this.lineTimer = 0;
        this.blinkTimer = 0;
        this.stateTime = 0;
        this.state = 0;
        this.pendingAction = -1;
    }

    // Advances the screen and returns the follow-up code for the pending action, or -1.
    public int update(int delta) {
        this.stateTime += delta;
        switch (this.state) {
            case 0:
                // After 500 ms the splash ends, and setState zeroes stateTime for the text state.
                if (this.stateTime >= 500) {
                    this.setState(1);
                }
                break;
            case 1:
                this.advanceText(delta);
        }

        // Codes are chosen in this order: action 3 gives 6; action 1 with subType 2 or 5 gives 4;
        // then the mode rules; then action 1 with subType 0, 1, 3 or 4 gives 5. Example: mode 1,
        // subType 1, action 1 matches no mode rule and falls back to 5.
        int code = -1;
        if (this.pendingAction == 3) {
            code = 6;
        } else if (this.pendingAction == 1) {
            switch (this.subType) {
                case 2:
                case 5:
                    code = 4;
            }
        }

        // Mode 1 gives 10 or 9 for subType 3 with action 1 or 2, and 9 for subType 0 with action
        // 1; mode 3 gives 11 for action 1; mode 2 gives 8 or 7 for subTypes 1 and 3, and 7 for
        // subType 0 with action 1. Action 2 produces a code only in these rules.
        if (code == -1) {
            if (this.mode == 1) {
                if (this.subType == 3) {
                    if (this.pendingAction == 1) {
                        code = 10;
                    } else if (this.pendingAction == 2) {
                        code = 9;
                    }
                } else if (this.subType == 0 && this.pendingAction == 1) {
                    code = 9;
                }
            } else if (this.mode == 3) {
                if (this.pendingAction == 1) {
                    code = 11;
                }
            } else if (this.mode == 2) {
                if (this.subType == 3 || this.subType == 1) {
                    if (this.pendingAction == 1) {
                        code = 8;
                    } else if (this.pendingAction == 2) {
                        code = 7;
                    }
                } else if (this.subType == 0 && this.pendingAction == 1) {
                    code = 7;
                }
            }
        }

        if (code == -1 && this.pendingAction == 1) {
            switch (this.subType) {
                case 0:
                case 1:
                case 3:
                case 4:
                    code = 5;
            }
        }

        // Cleared on every call, so each event yields at most one code, even one that arrived
        // during the splash.
        this.pendingAction = -1;
        return code;
    }

    private void setState(int newState) {
        this.stateTime = 0;
        this.state = newState;
    }

    public void paint(Graphics graphics) {
        switch (this.state) {
            case 0:
                this.drawSplash(graphics);
                break;
            case 1:
                // A gradient fills the viewport; finished lines are drawn first, then the line
                // being typed with its cursor.
                MenuScreen.fillGradient(graphics, 0, 0, GameLogic.viewportWidth, GameLogic.viewportHeight, 1981423, 65873, 1);
                this.paintLines(graphics, false);
                this.paintLines(graphics, true);
        }
    }

    public void onEvent(int code, int type) {
        // A type 0 event whose key maps to 53 also sets action 1.
        if (type == 0 && Display2.keyToCode(code) == 53) {
            this.pendingAction = 1;
        }

        if (type == 3) {
            if (code != 1 && code != 14 && code != 15) {
                if (code == 13) {
                    this.pendingAction = 3;
                } else if (code == 37) {
                    this.pendingAction = 2;
                }
            } else {
                this.pendingAction = 1;
            }
        }

    }

    /**
     * Unless debugMode is set, records the best score as result 0 plus one per-mode result: the
     * score as 2 in mode 1, the score as 1 in mode 2, and play time divided by 1000 as 3 in mode
     * 3.
     */
    public void updateAfterGame2() {
        Notifier.showMessage("updateAfterGame()");
        int eventId;
        if (!GameLogic.debugMode) {
            eventId = GameLogic.bestScoreValue;
            WallGameScreen.drawable.addResult(0, new int[]{eventId}, null);
            if (GameLogic.gameMode == 1) {
                WallGameScreen.drawable.addResult(2, new int[]{GameLogic.scoreValue}, null);
            } else if (GameLogic.gameMode == 2) {
                WallGameScreen.drawable.addResult(1, new int[]{GameLogic.scoreValue}, null);
            } else if (GameLogic.gameMode == 3) {
                WallGameScreen.drawable.addResult(3, new int[]{GameLogic.totalPlayTime / 1000}, null);
            }
        }

        // In mode 1 a cleared level keeps score, lives and best score for the next start;
        // otherwise stage count and bonus return to 0 while savedLives keeps its value.
        if (GameLogic.gameMode == 1) {
            if (GameLogic.levelCleared) {
                GameLogic.savedStageCount = GameLogic.scoreValue;
                GameLogic.savedLives = GameLogic.livesLeft;
                GameLogic.savedBonus = GameLogic.bestScoreValue;
            } else {
                GameLogic.savedStageCount = 0;
                GameLogic.savedBonus = 0;
            }
        }

    }

    /**
     * Combinations not handled below leave the text empty. Wrapping uses the viewport width minus
     * 16, leaving the 8-pixel left margin paintLines draws at on each side.
     */
    private void buildMessage() {
        String text = "";
        switch (this.mode) {
            case 1:
                if (this.subType == 0) {
                    text = Display2.getString(141);
                } else if (this.subType == 1) {
                    // startLevelCount is drawn again as randomAbs modulo 6 and shown through
                    // getStageText.
                    GameLogic.startLevelCount = GameLogic.randomAbs() % 6;
                    int index = GameLogic.randomAbs() % messageIdsB.length;
                    String template = Display2.getString(messageIdsB[index]) + "\\n" + Display2.getString(142);
                    // The rating change since the previous message is shown with a sign, e.g. 1200
                    // after 1150 gives +50 and 1120 after 1150 gives -30; the current rating is
                    // stored so the next message compares against it.
                    int delta = GameLogic.playerRating - GameLogic.previousCount;
                    GameLogic.previousCount = GameLogic.playerRating;
                    // The last two values are stageScore / 5 + 1 and stageScore + 1, e.g.
                    // stageScore 7 gives 2 and 8.
                    text = Display2.format(template, new String[]{GameLogic.formatNumber(GameLogic.bestScoreValue), GameLogic.formatNumber(GameLogic.scoreValue), (delta >= 0 ? "+" : "-") + Math.abs(delta), SceneRenderer.getStageText(GameLogic.startLevelCount), Integer.toString(GameLogic.stageScore / 5 + 1), Integer.toString(GameLogic.stageScore + 1)});
                } else if (this.subType == 3) {
                    GameLogic.startLevelCount = GameLogic.randomAbs() % 6;
                    String template = Display2.getString(144);
                    // subType 3 stores the rating without showing a change, so a later subType 1
                    // message measures from here.
                    GameLogic.previousCount = GameLogic.playerRating;
                    text = Display2.format(template, new String[]{GameLogic.formatNumber(GameLogic.bestScoreValue), GameLogic.formatNumber(GameLogic.scoreValue), SceneRenderer.getStageText(GameLogic.startLevelCount), Integer.toString(GameLogic.stageScore / 5 + 1), Integer.toString(GameLogic.stageScore + 1)});
                } else if (this.subType == 2) {
                    int index = GameLogic.randomAbs() % messageIdsA.length;
                    text = Display2.format(Display2.getString(messageIdsA[index]) + "\\n" + Display2.getString(143), new String[]{GameLogic.formatNumber(GameLogic.bestScoreValue), GameLogic.formatNumber(GameLogic.scoreValue)});
                }
                break;
            case 2:
                if (this.subType == 0) {
                    text = Display2.format(Display2.getString(145), new String[]{Integer.toString(5)});
                } else if (this.subType == 2) {
                    int index = GameLogic.randomAbs() % messageIdsA.length;
                    text = Display2.format(Display2.getString(messageIdsA[index]) + "\\n" + Display2.getString(146), new String[]{Integer.toString(WallGameScreen.levelTotal), Integer.toString(GameLogic.roundsWon + 1), GameLogic.formatNumber(GameLogic.scoreValue)});
                } else if (this.subType == 1) {
                    text = Display2.format(Display2.getString(150), new String[]{Integer.toString(WallGameScreen.levelTotal)});
                } else if (this.subType == 4) {
                    text = Display2.getString(147);
                } else if (this.subType == 5) {
                    text = Display2.format(Display2.getString(148), new String[]{GameLogic.formatNumber(GameLogic.scoreValue)});
                } else if (this.subType == 3) {
                    text = Display2.format(Display2.getString(149), new String[]{Integer.toString(GameLogic.roundsWon + 1), GameLogic.formatNumber(GameLogic.scoreValue), Integer.toString(WallGameScreen.levelTotal)});
                }
                break;
            case 3:
                if (this.subType == 0) {
                    int[] textIds = new int[]{327, 328, 329, 330};
                    int[] values = new int[]{100, 100, 140, 150};
                    // difficulty indexes both arrays from 1, so it has to lie between 1 and 4;
                    // difficulty 3 picks 140 and string 329.
                    text = Display2.format(Display2.getString(151), new String[]{Integer.toString(values[GameLogic.difficulty - 1]), Display2.getString(textIds[GameLogic.difficulty - 1])});
                } else if (this.subType == 2) {
                    int index = GameLogic.randomAbs() % messageIdsA.length;
                    // totalBonus >> 2 divides by four rounding down, e.g. 50 gives 12, and the
                    // streak is shown plus one.
                    text = Display2.format(Display2.getString(messageIdsA[index]) + "\\n" + Display2.getString(152), new String[]{Integer.toString(GameLogic.maxStreak + 1), Integer.toString(GameLogic.totalBonus >> 2), Integer.toString(GameLogic.totalPlayTime / 1000)});
                }
        }

        this.charIndex = 0;
        this.lineIndex = 0;
        this.lines = WallGameScreen.fontHeader.wrapText(text, GameLogic.viewportWidth - 16);
    }

    private void prepareText() {
    }

    // Draws either only the line being typed (current) or the finished lines above it.
    private void paintLines(Graphics graphics, boolean current) {
        // Line height is rounded down to even, e.g. 15 becomes 14; y is lowered before each draw,
        // so the newest line sits at half the viewport height and earlier lines stack upward until
        // y would go above the top.
        int lineHeight = WallGameScreen.fontHeader.getHeight() >> 1 << 1;
        int y = (GameLogic.viewportHeight >> 1) + lineHeight;

        // Starting from lineIndex clamped to the last line means that once every line is typed, no
        // line equals lineIndex: the current pass draws nothing and the other pass draws all lines
        // in full without a cursor.
        for (int lineIdx = Math.min(this.lineIndex, this.lines.length - 1); lineIdx >= 0 && (y -= lineHeight) >= 0; --lineIdx) {
            if ((!current || lineIdx == this.lineIndex) && (current || lineIdx != this.lineIndex)) {
                int charCount = Math.min(this.lineIndex == lineIdx ? this.charIndex : this.lines[lineIdx].length(), this.lines[lineIdx].length());
                String visible = this.lines[lineIdx].substring(0, charCount);
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so y is the top of the text.
                WallGameScreen.fontHeader.drawText(graphics, visible, 8, y, 20);
                if (this.lineIndex == lineIdx && this.blinkTimer % 200 < 100) {
                    WallGameScreen.fontHeader.drawText(graphics, "_", 8 + WallGameScreen.fontHeader.stringWidth(visible), y, 20);
                }
            }
        }

    }

    private void advanceText(int delta) {
        this.charTimer += delta;
        this.blinkTimer += delta;
        this.lastStep = (float) delta;
        SceneRenderer.updateQuake(delta);
        // Once all lines are typed, WallGameScreen.autoSelectLanguage is called on every update
        // from then on.
        if (this.lineIndex >= this.lines.length) {
            if (this.subType == 5 || MenuScreen.currentIndex != 0) {
            }

            WallGameScreen.autoSelectLanguage();
        } else if (this.charIndex >= this.lines[this.lineIndex].length()) {
            // A finished line is held for 700 ms before the next one starts from character 0.
            this.lineTimer += delta;
            if (this.lineTimer >= 700) {
                this.lineTimer = 0;
                this.charTimer = 0;
                this.charIndex = 0;
                ++this.lineIndex;
            }
        } else {
            // one character per 40 ms
            while (this.charTimer > 0) {
                this.charTimer -= 40;
                ++this.charIndex;
            }
        }

    }

    /**
     * Draws white on black by time in state 0: a single point at the centre before 200 ms, a
     * centred line half the width long until 300, a band a quarter of the height tall around the
     * middle until 400, then a full white screen until update ends the splash at 500.
     */
    private void drawSplash(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameLogic.viewportWidth, GameLogic.viewportHeight);
        graphics.setColor(16777215);
        if (this.stateTime < 200) {
            graphics.drawLine(GameLogic.viewportWidth >> 1, GameLogic.viewportHeight >> 1, GameLogic.viewportWidth >> 1, GameLogic.viewportHeight >> 1);
        } else if (this.stateTime >= 200 && this.stateTime < 300) {
            graphics.drawLine(GameLogic.viewportWidth >> 2, GameLogic.viewportHeight >> 1, GameLogic.viewportWidth * 3 >> 2, GameLogic.viewportHeight >> 1);
        } else if (this.stateTime >= 300 && this.stateTime < 400) {
            graphics.fillRect(0, GameLogic.viewportHeight * 3 >> 3, GameLogic.viewportWidth, GameLogic.viewportHeight >> 2);
        } else {
            graphics.fillRect(0, 0, GameLogic.viewportWidth, GameLogic.viewportHeight);
        }

    }
}
