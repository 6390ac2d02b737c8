import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The 2D layer: an animation resource read through Assets and drawn by AnimationPlayer, and the
 * line wrapping of the text styles the boot builds.
 */
public class AssetsTest {
    /** The 9-slice panel frame: nine frames, five of them linked to earlier ones. */
    static final int PANEL = 131186;

    @BeforeClass
    public static void boot() {
        Emu.start();
    }

    @Test
    public void loadsFramesLinksAndDurationsOfAnAnimationFile() {
        byte[] file = Display2.loadData(PANEL);
        Animation a = Assets.loadAnimation(PANEL);
        // compact header: flags, count, looping, mirrored, 4 box bytes, 1 unused, then links and
        // byte durations
        int count = file[1] & 0xFF;
        assertEquals(count, a.getFrameCount());
        assertSame(a, Assets.loadAnimation(PANEL));
        int start = 0;
        int linked = 0;
        for (int i = 0; i < count; i++) {
            int link = file[9 + i] & 0xFF;
            if (link == 255) {
                for (int j = 0; j < i; j++) {
                    assertNotSame("frame " + i, a.getFrame(j), a.getFrame(i));
                }
            } else {
                assertSame("frame " + i, a.getFrame(link), a.getFrame(i));
                linked++;
            }
            int duration = file[9 + count + i] & 0xFF;
            assertEquals(duration == 0 ? Integer.MAX_VALUE : duration, a.getFrameDuration(i));
            assertEquals(start, a.getFrameStart(i));
            start += duration;
        }
        assertTrue(linked > 0);
        assertEquals(start, a.getDuration());
        // frames 1 and 3 hold the cell the panel's edges step by
        assertTrue(a.getFrame(1).findCell(0).getWidth() > 0);
        assertTrue(a.getFrame(3).findCell(0).getHeight() > 0);
    }

    @Test
    public void playerDrawsTheFrameOfItsTimeWhereItsRectanglesAre() {
        final int[] px = new int[60 * 60];
        final int[][] rect = new int[1][];
        final int[] index = new int[1];
        Emu.onUi(new Runnable() {
            public void run() {
                Animation a = Assets.loadAnimation(PANEL);
                AnimationPlayer player = new AnimationPlayer(a, true);
                player.seekTo(a.getFrameStart(3) + 10 + 2 * a.getDuration());
                index[0] = player.getFrameIndex();
                int[][] commands = a.getFrame(index[0]).getCommands();
                for (int i = 0; i < commands.length; i++) {
                    if (commands[i][0] == 2) {
                        rect[0] = commands[i];
                    }
                }
                Image img = Image.createImage(60, 60);
                Graphics g = img.getGraphics();
                g.setColor(0);
                g.fillRect(0, 0, 60, 60);
                player.paint(g, 30, 30);
                img.getRGB(px, 0, 60, 0, 0, 60, 60);
                player.release();
            }
        });
        assertEquals(3, index[0]);
        int[] r = rect[0];
        assertNotNull(r);
        // every pixel of the frame's fillRect, drawn relative to the anchor (30, 30)
        for (int y = 30 + r[3]; y < 30 + r[3] + r[5]; y++) {
            for (int x = 30 + r[2]; x < 30 + r[2] + r[4]; x++) {
                assertEquals(x + "," + y, r[1] & 0xFFFFFF, px[y * 60 + x] & 0xFFFFFF);
            }
        }
        // frame 3 is the vertical edge: right of it, where frame 1 would draw, stays black
        assertEquals(0, px[30 * 60 + 30 + r[2] + r[4] + 1] & 0xFFFFFF);
        assertEquals(0, px[0] & 0xFFFFFF);
    }

    @Test
    public void framesAfterOneHeldForeverAreNeverReached() {
        // test data r/999: three blank frames of 100, held forever (0) and 50
        Animation a = Assets.loadAnimation(999);
        assertEquals(Integer.MAX_VALUE, a.getDuration());
        assertEquals(0, a.findFrame(10));
        assertEquals(1, a.findFrame(150));
        assertEquals(1, a.findFrame(Integer.MAX_VALUE - 1));
        // no file carries keyframes, so each track holds its channel's neutral value
        assertEquals(0xFF808080, a.getSequenceValue(0, 10, true));
        assertEquals(0, a.getSequenceValue(1, 10, true));
        assertEquals(1024, a.getSequenceValue(3, 10, false));
    }

    @Test
    public void playerOfThreePassesCountsThemWhenSeekedAndEndsAfterTheLast() {
        final boolean[] finished = new boolean[3];
        final int[] index = new int[2];
        Emu.onUi(new Runnable() {
            public void run() {
                Animation a = Assets.loadAnimation(PANEL);
                int duration = a.getDuration();
                AnimationPlayer player = new AnimationPlayer(a, true);
                player.setFrame(0, 3, false);
                // into the second pass: the rest of it and the third end the player
                player.seekTo(duration + 10);
                finished[0] = player.isFinished();
                player.advance(2 * duration);
                finished[1] = player.isFinished();
                player.seekTo(4 * duration);
                finished[2] = player.isFinished();
                index[0] = player.getFrameIndex();
                index[1] = a.getFrameCount() - 1;
                player.release();
            }
        });
        assertFalse(finished[0]);
        assertTrue("ends after the third pass", finished[1]);
        assertTrue("seeked past all passes", finished[2]);
        assertEquals("on the last frame", index[1], index[0]);
    }

    @Test
    public void wrapsTextAtBackslashNAndAtTheWidth() {
        TextStyle style = DCWall3D.titleStyle;
        int width = style.stringWidth("alpha beta");
        assertTrue(style.stringWidth("alpha beta gamma") > width);
        String[] lines = style.wrapText("alpha beta gamma\\ndelta", width);
        assertArrayEquals(new String[]{"alpha beta", "gamma", "delta"}, lines);
        assertArrayEquals(new String[]{"one", "", "two"}, style.wrapText("one\\n\\ntwo", 1000));
        // a word wider than the line is cut between characters
        String word = "abcdefghijklmnop";
        lines = style.wrapText(word, style.stringWidth("abcd"));
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], style.stringWidth(lines[i]) <= style.stringWidth("abcd"));
            joined.append(lines[i]);
        }
        assertTrue(lines.length >= 4);
        assertEquals(word, joined.toString());
    }
}
