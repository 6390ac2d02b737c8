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
    private boolean loading;
    private int totalSteps;
    private int stepIndex;
    private boolean commandsLoaded;
    public static TextStyle textStyle;
    public static TextStyle titleStyle;
    public static TextStyle blueStyle;
    private static TextStyle selectedStyle;
    private static TextStyle itemStyle;

    public final void updateFrame(int delay) {
        if (!this.started) {
            // The first call only arms the loader with six steps and returns, so each later call
            // runs exactly one numbered step and renderFrame can draw a bar between them.
            if (!this.loading) {
                totalSteps = 6;
                stepIndex = 0;
                loading = true;
                return;
            }
            if (stepIndex < totalSteps) {
                switch (stepIndex) {
                    case 0:
                        Assets.prepare();
                        break;
                    case 1:
                        try {
                            Font plainFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                            Font boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                            textStyle = new TextStyle(Display2.getImage(65544), Display2.loadData(65545), plainFont, 16777215, -1);
                            titleStyle = new TextStyle(Display2.getImage(65538), Display2.loadData(65539), boldFont, 16777215, 0);
                            selectedStyle = new TextStyle(Display2.getImage(65542), Display2.loadData(65543), boldFont, 16711680, 16777215);
                            itemStyle = new TextStyle(Display2.getImage(65540), Display2.loadData(65541), boldFont, 16777215, 0);
                            blueStyle = new TextStyle(Display2.getImage(65546), Display2.loadData(65547), boldFont, 255, 16777215);
                            MenuScreen.setDefaultStyles(titleStyle, textStyle, itemStyle, selectedStyle);
                        } catch (IOException ex) {
                        }
                        break;
                    case 2:
                        MenuScreen.setSelectionMarks(loadMark(131086), loadMark(131088));
                        MenuScreen.setScrollArrows(loadMark(131087), loadMark(131085));
                        break;
                    case 3:
                        slot = new Slot(65552, new WallGameScreen(this, titleStyle, textStyle, blueStyle));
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
            this.loading = false;
            return;
        }
        slot.handleSelect(delay);
    }

    private static AnimationPlayer loadMark(int id) {
        return new AnimationPlayer(Assets.loadAnimation(new int[]{id, id, id}), true);
    }

    /**
     * Commands are registered once per language; commandsLoaded blocks reloading until onEvent clears it.
     */
    private void loadCommands() {
        if (this.commandsLoaded) {
            return;
        }
        byte[] array = Display2.loadData(786464);
        // One count byte, then per command an id byte, a 4-byte label text id, a 4-byte image id
        // (-1 none) and a type byte.
        int count = array[0];
        int pos = 1;
        for (; count > 0; count--) {
            byte id = array[pos++];
            int textId = (array[pos++] & 255) << 24 | (array[pos++] & 255) << 16 | (array[pos++] & 255) << 8 | array[pos++] & 255;
            int imageId = (array[pos++] & 255) << 24 | (array[pos++] & 255) << 16 | (array[pos++] & 255) << 8 | array[pos++] & 255;
            byte type = array[pos++];
            Image image = Display2.getImage(imageId);
            Display2.registerCommand(id, textId, image, type);
        }
        this.commandsLoaded = true;
    }

    public final void renderFrame(Graphics graphics) {
        if (this.loading) {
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
        if (this.loading) {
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
        if (this.loading || slot == null) {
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
        this.commandsLoaded = false;
        this.loadCommands();
        if (slot != null) {
            slot.reset();
        }
    }
}
