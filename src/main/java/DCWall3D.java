import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The MIDlet. It boots in six steps, one per frame, under a progress bar, then hands every frame,
 * key and event to the scene machine {@link Slot} whose view is the {@link WallGameScreen}.
 */
public class DCWall3D extends GameMidlet implements Callback {

    public Slot slot;
    private boolean started;
    private boolean finished;
    private int totalSteps;
    private int stepIndex;
    private boolean dirty;
    public static TextStyle buttonA;
    public static TextStyle buttonB;
    public static TextStyle buttonC;
    private static TextStyle buttonD;
    private static TextStyle buttonE;

    public final void updateFrame(int delay) {
        if (!this.started) {
            // The first call only arms the loader with six steps and returns, so each later call
            // runs exactly one numbered step and renderFrame can draw a bar between them.
            if (!this.finished) {
                totalSteps = 6;
                stepIndex = 0;
                finished = true;
                return;
            }
            if (stepIndex < totalSteps) {
                switch (stepIndex) {
                    case 0:
                        Assets.prepare();
                        break;
                    case 1:
                        try {
                            Font font1 = Font.getFont(32, 0, 8);
                            Font font3 = Font.getFont(32, 1, 0);
                            buttonA = new TextStyle(Display2.getImage(65544), Display2.loadData(65545), font1, 16777215, -1);
                            buttonB = new TextStyle(Display2.getImage(65538), Display2.loadData(65539), font3, 16777215, 0);
                            buttonD = new TextStyle(Display2.getImage(65542), Display2.loadData(65543), font3, 16711680, 16777215);
                            buttonE = new TextStyle(Display2.getImage(65540), Display2.loadData(65541), font3, 16777215, 0);
                            buttonC = new TextStyle(Display2.getImage(65546), Display2.loadData(65547), font3, 255, 16777215);
                            MenuScreen.setDefaultStyles(buttonB, buttonA, buttonE, buttonD);
                        } catch (IOException ex) {
                        }
                        break;
                    case 2:
                        MenuScreen.setSelectionMarks(loadMark(131086), loadMark(131088));
                        MenuScreen.setScrollArrows(loadMark(131087), loadMark(131085));
                        break;
                    case 3:
                        slot = new Slot(65552, new WallGameScreen(this, buttonB, buttonA, buttonC));
                        break;
                    case 4:
                        this.loadCommands();
                        break;
                    case 5:
                        while (Assets.pendingSteps() > 0) {
                            Assets.loadStep();
                        }
                        break;
                }
                ++stepIndex;
                return;
            }
            this.started = true;
            this.finished = false;
            return;
        }
        slot.handleSelect(delay);
    }

    private static AnimationPlayer loadMark(int id) {
        return new AnimationPlayer(Assets.loadAnimation(new int[]{id, id, id}), true);
    }

    /**
     * Commands are registered once per language; dirty blocks reloading until onEvent clears it.
     */
    private void loadCommands() {
        if (this.dirty) {
            return;
        }
        byte[] array = Display2.loadData(786464);
        // One count byte, then per command an id byte, a 4-byte label text id, a 4-byte image id
        // (-1 none) and a type byte.
        int count = array[0];
        int pos = 1;
        for (; count > 0; count--) {
            byte id = array[pos++];
            int textId = ((int) array[pos++] & 255) << 24 | ((int) array[pos++] & 255) << 16 | ((int) array[pos++] & 255) << 8 | (int) array[pos++] & 255;
            int imageId = ((int) array[pos++] & 255) << 24 | ((int) array[pos++] & 255) << 16 | ((int) array[pos++] & 255) << 8 | (int) array[pos++] & 255;
            byte type = array[pos++];
            Image image = Display2.getImage(imageId);
            Display2.registerCommand(id, textId, image, type);
        }
        this.dirty = true;
    }

    public final void renderFrame(Graphics graphics) {
        if (this.finished) {
            drawProgressBar(graphics, this.stepIndex * 50 / this.totalSteps);
            return;
        }
        if (slot != null) {
            slot.render(graphics);
        }
    }

    private static void drawProgressBar(Graphics graphics, int percent) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 240, 320);
        // The inner bar is 116 pixels wide at 100%, for example 50% fills 58.
        int fill = percent * 116 / 100;
        graphics.setColor(0);
        graphics.drawRect(60, 154, 119, 11);
        graphics.fillRect(62, 156, fill, 8);
    }

    public final void onKeyInput(int keyCode, int type) {
        if (this.finished) {
            return;
        }
        if (slot != null) {
            slot.onPointer(keyCode, type);
        }
    }

    /**
     * 1 (resume) replays the state's softkeys and music; 5 (trial timeout) forces action 0.
     */
    public final void setState(int command) {
        if (this.finished || slot == null) {
            return;
        }
        if (command == 1) {
            slot.pause();
        } else if (command == 5) {
            slot.resume();
        }
    }

    public final String[][] getStringTable() {
        return new String[][]{{Display2.getString(375)}, {Display2.getString(376)}, {Display2.getString(377)}, {Display2.getString(378)}, {Display2.getString(379)}};
    }

    public final String getText(int n, int id, int maxWidth) {
        return "" + n;
    }

    /**
     * Loads the language, registers the commands again in it and has the scene machine reload the
     * current screen.
     */
    public void onEvent(int language) {
        Display2.loadLanguage(language);
        this.dirty = false;
        this.loadCommands();
        if (slot != null) {
            slot.reset();
        }
    }
}
