/*
 * A static service layer for a MIDP game, with one full-screen canvas and no other state holder.
 * Each paint rebinds the shared GraphicsContext to the frame's Graphics, lets the MIDlet render,
 * and then draws the softkey bar over the bottom rows. Key events pass through deliverKey, which
 * drops them while paused and turns the two softkeys into the commands that switchScreen placed in
 * the softKeys slots. Resources, language lines and records are read whole into byte arrays or
 * string arrays, with a missing item giving null or an empty array. attach must run before
 * anything that touches view or midlet: setVisible, refresh, keyToCode and every key delivery.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The platform service: the full-screen canvas with its softkey bar, key codes, resources
 * (/r/<id>), text tables (/lang/), numbered properties (JAD attributes "DCWall3D-<n>"), records
 * and music. All static; the one instance only receives the frame time.
 */
public class Display2
{
    /**
     * The screen size is fixed, not read from the canvas; the softkey bar takes rows 300..319.
     */
    private static final int WIDTH = 240;
    private static final int HEIGHT = 320;
    private static final int STATUS_HEIGHT = 20;

    /**
     * Stays null until attach creates it.
     */
    private static Display2 instance;
    private static GameMidlet midlet;
    private static View view;
    private static GraphicsContext graphicsContext = new GraphicsContext();
    /**
     * While true, deliverKey drops every press and release, softkeys included; setRunState(0) sets
     * it and any other state clears it.
     */
    private static boolean paused;

    // Softkey slots: 1 left, 2 middle, 3 right; 0 is "choose a side" for switchScreen.
    private static int[] softKeys = { -1, -1, -1, -1 };
    /**
     * 3 sets both bits, so both softkey labels show until setDisplayFlags changes them.
     */
    private static int displayFlags = 3;
    /**
     * The command tables are indexed by command id, so registerCommand needs an id in 0..127.
     */
    private static boolean[] commandSet = new boolean[128];
    private static int[] commandTexts = new int[128];
    private static Image[] commandImages = new Image[128];
    private static int[] commandTypes = new int[128];

    /**
     * languages is read once and cached; texts is the table getString reads and may belong to
     * another language than language after setOption.
     */
    private static String[][] languages;
    private static String[] texts;
    private static int language;

    private static Player player;
    /**
     * Volume level is min(100, soundMode * 20): the default 3 gives 60, and 5 or more gives 100.
     */
    private static int soundMode = 3;

    /**
     * Both are created on first request by getComponent or getDrawable and kept afterwards.
     */
    private static TrialController trial;
    private static LevelSelect records;

    /**
     * The canvas. Key presses and releases reach the MIDlet as types 0 and 1, a softkey as the
     * command on its slot with type 3.
     */
    static class View extends Canvas
    {
        View()
        {
            // Full-screen mode hides the platform's own command bar, so paintSoftKeys draws the
            // labels instead.
            setFullScreenMode(true);
        }

        protected void paint(Graphics g)
        {
            // Rebinding first makes sprite drawing during renderFrame go to this paint's Graphics.
            graphicsContext.setGraphics(g);
            midlet.renderFrame(g);
            // Drawn last so the bar lies over the frame; it resets translation and clip itself,
            // whatever renderFrame left.
            paintSoftKeys(g);
        }

        protected void keyPressed(int keyCode)
        {
            deliverKey(keyCode, 0);
        }

        protected void keyReleased(int keyCode)
        {
            deliverKey(keyCode, 1);
        }
    }

    public static Display2 getInstance()
    {
        return instance;
    }

    public static void attach(GameMidlet m)
    {
        midlet = m;
        instance = new Display2();
        view = new View();
    }

    /** Loads the start language: the one property 7 names, else the first. */
    public static void initialize()
    {
        // A missing property 7 is null, which no code equals, so index stays 0; if several codes
        // match, the last wins.
        String code = getProperty(7);
        String[][] options = getLanguages();
        int index = 0;
        for (int i = 0; i < options.length; i++) {
            if (options[i][1].equals(code))
                index = i;
        }
        language = index;
        // With no language list, options is empty and the "en" table is read.
        texts = readLines("/lang/" + (options.length > 0 ? options[index][1] : "en") + ".txt");
    }

    public static void setVisible(boolean visible)
    {
        GameMidlet.setCurrent(visible ? view : null);
    }

    public static void setRunState(int state)
    {
        paused = state == 0;
    }

    public static void refresh()
    {
        view.repaint();
    }

    public static void pause()
    {
        paused = true;
    }

    public static void resume()
    {
        paused = false;
    }

    public static void stopActivity()
    {
        // Only stops the player; unlike stopMusic it keeps the reference and does not close it.
        try {
            if (player != null)
                player.stop();
        } catch (Throwable t) {}
    }

    public static void release()
    {
        stopMusic();
    }

    /** The trial's play-time limit counts the frame times the loop hands on. */
    public void setFrameTime(int ms)
    {
        // Before getComponent has created the trial, frame times are dropped.
        if (trial != null)
            trial.tick(ms);
    }

    public static Component getComponent()
    {
        if (trial == null)
            trial = new TrialController();
        return trial;
    }

    public static Drawable getDrawable()
    {
        if (records == null)
            records = new LevelSelect();
        return records;
    }

    public static GraphicsContext getGraphics()
    {
        return graphicsContext;
    }

    public static int getWidth()
    {
        return WIDTH;
    }

    public static int getHeight()
    {
        return HEIGHT;
    }

    public static int getStatusHeight()
    {
        return STATUS_HEIGHT;
    }

    // ---- keys and softkeys

    static void deliverKey(int keyCode, int type)
    {
        if (paused)
            return;
        // MicroEmulator's soft keys: -6 left, -7 right.
        if (keyCode == -6 || keyCode == -7) {
            // The left key (-6) reads slot 1 and the right key (-7) slot 3; only a press is
            // forwarded, a release or an empty slot (-1) is swallowed.
            int command = softKeys[keyCode == -6 ? 1 : 3];
            if (type == 0 && command != -1)
                midlet.onKeyInput(command, 3);
            return;
        }
        midlet.onKeyInput(keyCode, type);
    }

    /** The digit keys give their own codes (48..57); the game actions UP, LEFT, FIRE, RIGHT, DOWN give those of 2, 4, 5, 6, 8. */
    public static int keyToCode(int keyCode)
    {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
            return keyCode;
        int action = 0;
        try {
            // getGameAction may throw for a code it does not know; action then stays 0, which
            // matches no case and yields 0.
            action = view.getGameAction(keyCode);
        } catch (Exception e) {}
        switch (action) {
            case Canvas.UP:
                return Canvas.KEY_NUM2;
            case Canvas.LEFT:
                return Canvas.KEY_NUM4;
            case Canvas.FIRE:
                return Canvas.KEY_NUM5;
            case Canvas.RIGHT:
                return Canvas.KEY_NUM6;
            case Canvas.DOWN:
                return Canvas.KEY_NUM8;
        }
        return 0;
    }

    public static void registerCommand(int id, int textId, Image image, int type)
    {
        commandSet[id] = true;
        commandTexts[id] = textId;
        commandImages[id] = image;
        commandTypes[id] = type;
    }

    public static int getActionType(int command)
    {
        // An out-of-range command counts as type 0, so switchScreen treats it as a non-back
        // command.
        if (command < 0 || command >= commandTypes.length)
            return 0;
        return commandTypes[command];
    }

    public static void clearSoftKeys()
    {
        for (int i = 0; i < softKeys.length; i++)
            softKeys[i] = -1;
    }

    /** Slot 0 puts a back command (type 2) on the right and any other on the left, else the free side. */
    public static void switchScreen(int command, int slot)
    {
        if (slot == 0) {
            if (softKeys[1] == command || softKeys[3] == command)
                return; // already on the bar: a screen that places its keys again keeps its sides
            // For example, a back command with the right slot free goes to 3; with the right slot
            // taken it goes to 1, replacing whatever is there, and any other command goes to the
            // left slot the same way.
            if (getActionType(command) == 2)
                slot = softKeys[3] == -1 ? 3 : 1;
            else
                slot = softKeys[1] == -1 ? 1 : 3;
        }
        // An explicit slot overwrites its command; slot 2 is stored but neither painted nor
        // delivered here.
        softKeys[slot] = command;
    }

    public static int getSetting(int slot)
    {
        return softKeys[slot];
    }

    /** Bit 0 shows the left softkey label, bit 1 the right one. */
    public static void setDisplayFlags(int flags)
    {
        displayFlags = flags;
    }

    private static void paintSoftKeys(Graphics g)
    {
        // A label hidden by its flag counts as empty; with both empty the bar is not drawn and the
        // frame shows through.
        int left = (displayFlags & 1) != 0 ? softKeys[1] : -1;
        int right = (displayFlags & 2) != 0 ? softKeys[3] : -1;
        if (left == -1 && right == -1)
            return;
        int y = HEIGHT - STATUS_HEIGHT;
        // Undoing the current translation makes the coordinates absolute; translation and clip are
        // left as set here for the rest of the paint.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, y, WIDTH, STATUS_HEIGHT);
        g.setColor(0);
        g.fillRect(0, y, WIDTH, STATUS_HEIGHT);
        g.setColor(0xFFFFFF);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        paintCommand(g, left, 3, y + STATUS_HEIGHT / 2, Graphics.LEFT);
        paintCommand(g, right, WIDTH - 3, y + STATUS_HEIGHT / 2, Graphics.RIGHT);
    }

    private static void paintCommand(Graphics g, int command, int x, int y, int side)
    {
        // Negative or unregistered ids draw nothing; an image takes precedence over the text
        // label.
        if (command < 0 || !commandSet[command])
            return;
        if (commandImages[command] != null) {
            g.drawImage(commandImages[command], x, y, side | Graphics.VCENTER);
            return;
        }
        String label = getString(commandTexts[command]);
        // y is the bar's centre line, so the top of the text is half a font height above it.
        if (label != null)
            g.drawString(label, x, y - g.getFont().getHeight() / 2, side | Graphics.TOP);
    }

    // ---- resources

    /** The whole resource /r/<id>; null for -1 or a missing one. */
    public static byte[] loadData(int id)
    {
        if (id < 0)
            return null;
        return readResource("/r/" + id);
    }

    /** A fresh byte-array stream on the resource, so skip() always skips in full. */
    public static DataInputStream openStream(int id)
    {
        byte[] data = loadData(id);
        if (data == null)
            return null;
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    public static DataReader openResource(int id)
    {
        byte[] data = loadData(id);
        if (data == null)
            return null;
        return StreamReader.wrap(data, 0, data.length);
    }

    public static Image getImage(int id)
    {
        byte[] data = loadData(id);
        if (data == null)
            return null;
        try {
            // Data that cannot be decoded gives null, the same as a missing resource.
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] readResource(String path)
    {
        InputStream in = Display2.class.getResourceAsStream(path);
        if (in == null)
            return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // Reads until read returns -1 (or 0), so the array holds the whole resource.
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (Exception e) {}
        }
    }

    // ---- text

    /** One string per line, UTF-8; an empty array when the file is missing. */
    private static String[] readLines(String path)
    {
        byte[] data = readResource(path);
        if (data == null)
            return new String[0];
        String text;
        try {
            text = new String(data, "UTF-8");
        } catch (Exception e) {
            // If UTF-8 is not supported, the platform default encoding is used.
            text = new String(data);
        }
        Vector lines = new Vector();
        int start = 0;
        int length = text.length();
        // A final newline adds no empty last line, while empty lines in the middle become "":
        // "a\r\n\r\nb\n" gives {"a", "", "b"}.
        while (start < length) {
            int end = text.indexOf('\n', start);
            if (end == -1)
                end = length;
            // end > start makes sure the carriage return lies inside this line before it is
            // dropped.
            int stop = end > start && text.charAt(end - 1) == '\r' ? end - 1 : end;
            lines.addElement(text.substring(start, stop));
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** The languages as {display name, code}, from the lines "<code> <display name>". */
    public static String[][] getLanguages()
    {
        if (languages == null) {
            String[] lines = readLines("/lang/languages.txt");
            languages = new String[lines.length][];
            for (int i = 0; i < lines.length; i++) {
                int space = lines[i].indexOf(' ');
                // Splits at the first space: "en English" becomes {"English", "en"}.
                languages[i] = new String[] { lines[i].substring(space + 1), lines[i].substring(0, space) };
            }
        }
        return languages;
    }

    public static int getLanguage()
    {
        if (texts == null)
            initialize();
        return language;
    }

    public static void loadLanguage(int index)
    {
        // An index outside the list is ignored and the current language stays.
        if (index < 0 || index >= getLanguages().length)
            return;
        language = index;
        texts = readLines("/lang/" + languages[index][1] + ".txt");
    }

    /** Option 0 shows the texts of the language with that code, without choosing it. */
    public static void setOption(int option, String code)
    {
        // language is left unchanged, so getLanguage still reports the chosen language while
        // another table is shown.
        if (option == 0)
            texts = readLines("/lang/" + code + ".txt");
    }

    /** null for -1 or an id the table does not hold. */
    public static String getString(int id)
    {
        if (texts == null)
            initialize();
        if (id < 0 || id >= texts.length)
            return null;
        return texts[id];
    }

    /** Fills {0}..{9} with the arguments; a placeholder without an argument stays. */
    public static String format(String text, String[] args)
    {
        if (text == null)
            return null;
        StringBuffer result = new StringBuffer();
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            // Only single-digit placeholders: with args {"3", "5"}, "{0} of {1}" gives "3 of 5",
            // while "{2}" or "{x}" is copied as written.
            if (c == '{' && i + 2 < length && text.charAt(i + 2) == '}') {
                int k = text.charAt(i + 1) - '0';
                if (k >= 0 && k <= 9 && args != null && k < args.length) {
                    result.append(args[k]);
                    // Together with the loop's i++ this skips all three characters of the
                    // placeholder.
                    i += 2;
                    continue;
                }
            }
            result.append(c);
        }
        return result.toString();
    }

    /** Symbol 2 ends a link's sub-label. */
    public static String getSymbol(int i)
    {
        return i == 2 ? " >" : "";
    }

    // ---- properties

    /** Numbered property n is the JAD attribute "DCWall3D-<n>". */
    public static String getProperty(int n)
    {
        return getAppProperty("DCWall3D-" + n);
    }

    public static String getAppProperty(String name)
    {
        // Before attach there is no MIDlet, so every property is null.
        if (midlet == null)
            return null;
        return midlet.getAppProperty(name);
    }

    // ---- records: one record store per name, the data in its first record

    public static byte[] loadRecord(String name)
    {
        RecordStore store = null;
        try {
            // false does not create the store; a missing store throws, which is caught and gives
            // null.
            store = RecordStore.openRecordStore(name, false);
            if (store.getNumRecords() == 0)
                return null;
            // Record ids start at 1, and saveRecord keeps the data there.
            return store.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            close(store);
        }
    }

    public static void saveRecord(String name, byte[] data)
    {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            // A new store's first record gets id 1, so later saves overwrite the same record.
            if (store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
        } catch (Exception e) {
            // A failed save is only printed; the caller is not told.
            e.printStackTrace();
        } finally {
            close(store);
        }
    }

    public static void saveRecord(String name, byte[] data, int record)
    {
        // The record number is ignored; the data always goes to record 1.
        saveRecord(name, data);
    }

    private static void close(RecordStore store)
    {
        try {
            if (store != null)
                store.closeRecordStore();
        } catch (Exception e) {}
    }

    // ---- music: a machine without sound only stays silent

    /** Plays MIDI resource id, loops times (-1 forever). */
    public static void playMusic(int id, int loops)
    {
        // The previous player is closed first, so at most one plays.
        stopMusic();
        byte[] data = loadData(id);
        if (data == null)
            return;
        try {
            // The whole MIDI resource is held in memory and streamed from the array.
            player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
            player.realize();
            player.setLoopCount(loops);
            // The volume is set before start so playback begins at the soundMode level.
            applyVolume();
            player.start();
        } catch (Throwable t) {
            // Any failure closes the half-built player and leaves the game silent.
            stopMusic();
        }
    }

    public static void stopMusic()
    {
        try {
            if (player != null)
                player.close();
        } catch (Throwable t) {}
        // Cleared even if close threw, so a failed player is never reused.
        player = null;
    }

    public static int getSoundMode()
    {
        return soundMode;
    }

    public static void setSoundMode(int mode)
    {
        soundMode = mode;
        // Takes effect at once on music already playing; playMusic applies it again for each new
        // player.
        applyVolume();
    }

    private static void applyVolume()
    {
        try {
            if (player != null) {
                // A player without a volume control keeps its own level.
                VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
                if (control != null)
                    control.setLevel(Math.min(100, soundMode * 20));
            }
        } catch (Throwable t) {}
    }
}
