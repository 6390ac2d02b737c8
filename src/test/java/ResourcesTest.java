/*
 * Reads every kind of shipped resource through the game's own loaders and checks the result
 * against rules the code relies on: in-range indexes, records that end exactly where the next
 * begins, frame counts, power-of-two textures and matching text tables. The emulator boots once
 * for the whole class, and the boot fills static tables such as the command set and the texts that
 * later tests read. Tests that build game objects or touch static state run on the UI thread
 * through Emu.onUi. The language test loads other languages and puts the starting one back at its
 * end.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every kind of shipped resource read by the parser the game reads it with, so that a broken file
 * fails the build. Meshes: RenderTest.
 */
public class ResourcesTest {
    @BeforeClass
    public static void boot() {
        // One boot serves every test. The command table, texts and the running midlet's view that
        // later tests read all come from here.
        Emu.start();
    }

    /** Every menu record of the scene script builds, and every action and target is in range. */
    @Test
    public void sceneScriptRecordsAllLoadThroughSlot() {
        Emu.onUi(new Runnable() {
            public void run() {
                Object view = Emu.get(Emu.midlet.slot, "view");
                // A fresh Slot over script 65552 shares the running midlet's view, so reading its
                // tables leaves the live scene machine alone.
                Slot slot = new Slot(65552, (TileView) view);
                int normal = ((Integer) Emu.get(slot, "normalCount")).intValue();
                int states = ((byte[]) Emu.get(slot, "stateKinds")).length;
                short[] targets = (short[]) Emu.get(slot, "targets");
                assertEquals(23, ((Integer) Emu.get(slot, "targetState")).intValue());
                for (int i = 0; i < targets.length; i++) {
                    // A target of -1 passes, and any other target must index a known state kind.
                    assertTrue("target " + i, targets[i] >= -1 && targets[i] < states);
                }
                short[][] pending = (short[][]) Emu.get(slot, "stateActions");
                short[][] branches = (short[][]) Emu.get(slot, "extraActions");
                // One index runs over the pending state actions and then the branch actions. With
                // 3 pending entries, i = 4 reads branches[1] and is reported as state normal + 4.
                for (int i = 0; i < pending.length + branches.length; i++) {
                    short[] actions = i < pending.length ? pending[i] : branches[i - pending.length];
                    for (int j = 0; j < actions.length; j++) {
                        assertTrue("state " + (normal + i), actions[j] >= -1 && actions[j] < targets.length);
                    }
                }
                try {
                    // loadSprite is private, so it is reached by reflection with access forced.
                    Method load = Slot.class.getDeclaredMethod("loadSprite", new Class[]{Integer.TYPE});
                    load.setAccessible(true);
                    for (int i = 0; i < normal; i++) {
                        // Loading each normal state fills the sprites array read below.
                        load.invoke(slot, new Object[]{new Integer(i)});
                    }
                } catch (Exception e) {
                    // A failure in loadSprite arrives wrapped in InvocationTargetException.
                    // Rethrowing it unchecked lets it escape the Runnable and fail the test.
                    throw new RuntimeException(e);
                }
                MenuScreen[] menus = (MenuScreen[]) Emu.get(slot, "sprites");
                boolean[] commandSet = (boolean[]) Emu.get(Display2.class, "commandSet");
                for (int i = 0; i < normal; i++) {
                    // States that load no menu leave a null entry, and there is nothing to check
                    // for them.
                    if (menus[i] == null) {
                        continue;
                    }
                    boolean[] selectable = (boolean[]) Emu.get(menus[i], "selectable");
                    String[] texts = (String[]) Emu.get(menus[i], "texts");
                    int[] actions = (int[]) Emu.get(menus[i], "actions");
                    for (int j = 0; j < texts.length; j++) {
                        // Only selectable items need a text and an action below the target count.
                        if (selectable[j]) {
                            assertNotNull("menu " + i + " item " + j, texts[j]);
                            assertTrue("menu " + i + " item " + j, actions[j] < targets.length);
                        }
                    }
                    // each softkey command is one the boot's command table registered
                    int[] softkeys = (int[]) Emu.get(menus[i], "softkeys");
                    for (int s = 0; s < 2; s++) {
                        // A softkey of -1 carries no command. Any other value must be an index the
                        // boot marked in commandSet.
                        assertTrue("menu " + i + " softkey", softkeys[s] == -1 || commandSet[softkeys[s]]);
                    }
                }
                // State 0 must build a menu.
                assertNotNull(menus[0]);
            }
        });
    }

    /**
     * Big-endian 4-byte read at a byte offset. Bytes 00 00 01 04 give 260. RenderTest.le, by
     * contrast, reads little-endian by word index.
     */
    static int be(byte[] b, int at) {
        return (b[at] & 0xFF) << 24 | (b[at + 1] & 0xFF) << 16 | (b[at + 2] & 0xFF) << 8 | (b[at + 3] & 0xFF);
    }

    /**
     * Each level and boss record read by loadLevel ends where the next begins, and has tiles to
     * break.
     */
    @Test
    public void levelAndBossRecordsAllLoadThroughLoadLevel() {
        Emu.onUi(new Runnable() {
            public void run() {
                // Each row holds a file id, the value passed as loadLevel's last argument, and the
                // least number of records the file must hold.
                int[][] files = {{65553, 0, 99}, {65554, 1, 9}};
                for (int f = 0; f < files.length; f++) {
                    byte[] file = Display2.loadData(files[f][0]);
                    // the first record follows the offset table: it starts at 1 + 4 * count
                    int count = (be(file, 1) + 4) / 4;
                    assertTrue(files[f][0] + " records", count >= files[f][2]);
                    for (int i = 0; i < count; i++) {
                        // A new stream for each record makes the bytes loadLevel consumed equal
                        // file.length minus what is still available.
                        ByteArrayInputStream bytes = new ByteArrayInputStream(file);
                        GameLogic.loadLevel(new DataInputStream(bytes), i, 0, 0, files[f][1]);
                        int end = file.length - bytes.available();
                        int next = file.length;
                        if (i + 1 < count) {
                            int at = 1 + 4 * (i + 1);
                            // Record i + 1 starts 4 bytes after its offset field plus the offset,
                            // by the same rule as record 0.
                            next = at + 4 + be(file, at);
                        }
                        String name = files[f][0] + " record " + i;
                        // A parser that reads too few or too many bytes for a record fails here.
                        // The last record must run to the end of the file.
                        assertEquals(name, next, end);
                        // Both checks hold for every record of both files.
                        assertTrue(name, GameLogic.levelTileMap[0][2] > 0);
                        assertTrue(name, GameLogic.levelTileMap[0][1] <= GameLogic.tileObjects.length);
                    }
                }
            }
        });
    }

    /** Every animation the code loads parses whole, with the frames its users index. */
    @Test
    public void animationFilesAllParse() throws Exception {
        int[] ids = {131083, 131084, 131085, 131086, 131087, 131088, 131089, 131090, 131184, 131185, 131186};
        for (int i = 0; i < ids.length; i++) {
            // Each animation must yield at least one frame. The second loop covers ids 131094
            // through 131134, inclusive.
            assertTrue(ids[i] + "", new Animation(ids[i], true).getFrameCount() >= 1);
        }
        for (int id = 131094; id <= 131134; id++) {
            assertTrue(id + "", new Animation(id, true).getFrameCount() >= 1);
        }
        // the vector font A-Z and two umlauts, the HUD digits with + and -, the popup digits with x
        int[][] counts = {{131098, 28}, {131099, 12}, {131100, 11}, {131084, 2}, {131186, 9}};
        for (int i = 0; i < counts.length; i++) {
            Animation a = new Animation(counts[i][0], true);
            // Each pair gives an animation and the fewest frames its users index.
            assertTrue(counts[i][0] + "", a.getFrameCount() >= counts[i][1]);
        }
        // the HUD digits are rebuilt as 3D quads from their rectangles
        Animation digits = new Animation(131099, true);
        for (int f = 0; f < 12; f++) {
            int[][] commands = digits.getFrame(f).getCommands();
            assertTrue("digit " + f, commands.length > 0);
            for (int c = 0; c < commands.length; c++) {
                // Every drawing command of the 12 digit frames must be of kind 2 or 3.
                assertTrue("digit " + f, commands[c][0] == 2 || commands[c][0] == 3);
            }
        }
        assertTrue(new Animation(131095, true).getFrameCount() >= 2);
        assertTrue(new Animation(131096, true).getFrameCount() >= 2);
    }

    /** Images decode (textures with power-of-two sides) and the music files read as MIDI. */
    @Test
    public void imagesAndMusicDecode() throws Exception {
        int[] images = {65536, 65537, 65538, 65540, 65542, 65544, 65546, 131080};
        for (int i = 0; i < images.length; i++) {
            assertNotNull(images[i] + "", Display2.getImage(images[i]));
        }
        for (int id = 131135; id <= 131183; id++) {
            // 131180 is the one id in this range that is not checked as a texture.
            if (id == 131180) {
                continue;
            }
            javax.microedition.lcdui.Image texture = Display2.getImage(id);
            assertNotNull(id + "", texture);
            // w & (w - 1) is 0 only for powers of two or for 0. A width of 64 gives 64 & 63 = 0,
            // and a width of 48 gives 48 & 47 = 32, which fails.
            assertEquals(id + "", 0, texture.getWidth() & (texture.getWidth() - 1));
            assertEquals(id + "", 0, texture.getHeight() & (texture.getHeight() - 1));
        }
        for (int id = 65548; id <= 65551; id++) {
            // MidiSystem.getSequence throws if the bytes are not a MIDI file it can read, which
            // fails the test.
            assertNotNull(id + "", javax.sound.midi.MidiSystem.getSequence(new ByteArrayInputStream(Display2.loadData(id))));
        }
    }

    /**
     * The boot's command table labels every command the code puts on a softkey, back alone is of
     * the back type, and the link menu finds an entry for every link of property 5.
     */
    @Test
    public void commandAndLinkTablesLoad() {
        Emu.onUi(new Runnable() {
            public void run() {
                int[] commands = {0, 1, 5, 6, 9, 13, 14, 15, 24, 34, 37};
                boolean[] set = (boolean[]) Emu.get(Display2.class, "commandSet");
                int[] labels = (int[]) Emu.get(Display2.class, "commandTexts");
                for (int i = 0; i < commands.length; i++) {
                    int c = commands[i];
                    assertTrue("command " + c, set[c]);
                    assertTrue("command " + c, Display2.getString(labels[c]).length() > 0);
                    // Command 5 must have action type 2, and every other listed command must not.
                    assertEquals("command " + c, c == 5, Display2.getActionType(c) == 2);
                }
                LinkMenu.initMenu();
                int[][] data = (int[][]) Emu.get(LinkMenu.class, "menuData");
                String[] links = LinkMenu.buildLinks();
                // menuData[1] needs an entry for each link the menu builds, and each entry's
                // string id must resolve.
                assertTrue(data[1].length >= links.length);
                for (int i = 0; i < links.length; i++) {
                    assertNotNull(Display2.getString(data[1][i]));
                }
            }
        });
    }

    /**
     * Every language holds the same ids, with the same placeholders, as the first one, and the
     * ids of the code's text tables (HUD words, achievements, hints) are filled.
     */
    @Test
    public void textTablesAgreeInEveryLanguage() {
        Emu.onUi(new Runnable() {
            public void run() {
                int current = Display2.getLanguage();
                String[][] languages = Display2.getLanguages();
                assertTrue(languages.length >= 2);
                Display2.loadLanguage(0);
                String[] first = (String[]) Emu.get(Display2.class, "texts");
                for (int l = 1; l < languages.length; l++) {
                    Display2.loadLanguage(l);
                    String[] other = (String[]) Emu.get(Display2.class, "texts");
                    assertEquals(languages[l][1], first.length, other.length);
                    for (int id = 0; id < first.length; id++) {
                        String name = languages[l][1] + " " + id;
                        // The emptiness of each id in language 0 must match the emptiness of the
                        // same id in the language loaded now.
                        assertEquals(name, first[id].length() == 0, Display2.getString(id).length() == 0);
                        for (int k = 0; k < 10; k++) {
                            // Placeholders {0} to {9} must appear in the same ids in every
                            // language, so formatting fills the same slots.
                            assertEquals(name, first[id].indexOf("{" + k + "}") >= 0, other[id].indexOf("{" + k + "}") >= 0);
                        }
                    }
                }
                int[] dialogs = (int[]) Emu.get(GameLogic.class, "dialogIds");
                for (int i = 0; i < SceneRenderer.stringIds.length; i++) {
                    // The HUD word ids, the hint ids and the achievements' two text ids must all
                    // be non-empty in language 0.
                    assertTrue("HUD " + i, first[SceneRenderer.stringIds[i]].length() > 0);
                }
                for (int i = 0; i < dialogs.length; i++) {
                    assertTrue("hint " + i, first[dialogs[i]].length() > 0);
                }
                for (int i = 0; i < Achievements.definitions.length; i++) {
                    assertTrue("achievement " + i, first[Achievements.definitions[i][2]].length() > 0);
                    assertTrue("achievement " + i, first[Achievements.definitions[i][3]].length() > 0);
                }
                // Restoring the starting language keeps later tests on the launch's texts.
                Display2.loadLanguage(current);
            }
        });
    }
}
