import java.io.EOFException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The one cache of decoded animations and images. Animations are reference counted through
 * acquire; sprite frames reach their images and nested players by int handles. Images asked for
 * with now false are decoded later, one per loadStep, or when first drawn.
 */
public class Assets {
    private static Hashtable animations;
    private static Hashtable counts;
    private static Hashtable images;
    private static Hashtable imageHandles;
    /** By handle: an ImageBuffer, an AnimationPlayer, or the Integer id of an image still to decode. */
    private static Vector handles;
    private static Vector pending;
    private static int[] crcTable;

    public static void prepare() {
        if (animations == null) {
            animations = new Hashtable();
            counts = new Hashtable();
            images = new Hashtable();
            imageHandles = new Hashtable();
            handles = new Vector();
            pending = new Vector();
        }
    }

    /**
     * The cached animation of a resource; one that cannot be read gives the empty animation.
     */
    public static Animation load(int id, boolean now) {
        prepare();
        Integer key = new Integer(id);
        Animation animation = (Animation) animations.get(key);
        if (animation == null) {
            try {
                animation = new Animation(id, now);
            } catch (EOFException e) {
                animation = loadAnimation(-1);
            }
            animations.put(key, animation);
        }
        return animation;
    }

    public static Animation loadAnimation(int id) {
        return load(id, true);
    }

    /**
     * Images of these animations are decoded by the loading steps.
     */
    public static Animation[] loadAnimation(int[] ids) {
        Animation[] result = new Animation[ids.length];
        for (int i = 0; i < ids.length; i++) {
            result[i] = load(ids[i], false);
        }
        return result;
    }

    /**
     * Returns the handle of a new looping player of the animation.
     */
    public static int loadAnimation(int id, boolean now) {
        AnimationPlayer player = new AnimationPlayer(load(id, now), true);
        handles.addElement(player);
        return handles.size() - 1;
    }

    public static AnimationPlayer getAnimationPlayer(int handle) {
        return (AnimationPlayer) handles.elementAt(handle);
    }

    /**
     * Puts the handle of the image buffer in out[0] and the flip bits in out[1]. The palette and
     * scale are not used.
     */
    public static void loadImage(int id, int palette, int flip, int scale, boolean now, int[] out) {
        prepare();
        Integer key = new Integer(id);
        Integer handle = (Integer) imageHandles.get(key);
        if (handle == null) {
            handle = new Integer(handles.size());
            handles.addElement(key);
            imageHandles.put(key, handle);
            pending.addElement(handle);
        }
        if (now) {
            getImageBuffer(handle.intValue());
        }
        out[0] = handle.intValue();
        out[1] = flip;
    }

    public static ImageBuffer getImageBuffer(int handle) {
        Object entry = handles.elementAt(handle);
        if (entry instanceof Integer) {
            entry = new ImageBuffer(loadImage(((Integer) entry).intValue(), 0, 1024));
            handles.setElementAt(entry, handle);
            pending.removeElement(new Integer(handle));
        }
        return (ImageBuffer) entry;
    }

    /**
     * The cached image of a resource. The palette and scale are not used.
     */
    public static Image loadImage(int id, int palette, int scale) {
        prepare();
        Integer key = new Integer(id);
        Image image = (Image) images.get(key);
        if (image == null) {
            image = Display2.getImage(id);
            if (image != null) {
                images.put(key, image);
            }
        }
        return image;
    }

    public static int pendingSteps() {
        prepare();
        return pending.size();
    }

    public static void loadStep() {
        if (pendingSteps() > 0) {
            getImageBuffer(((Integer) pending.elementAt(0)).intValue());
        }
    }

    /**
     * Adds delta to the reference count of the animation: +1 per holder, -1 on release.
     */
    public static void acquire(Animation animation, int delta) {
        prepare();
        int[] count = (int[]) counts.get(animation);
        if (count == null) {
            count = new int[1];
            counts.put(animation, count);
        }
        count[0] += delta;
    }

    /**
     * Drops from the cache every animation that nothing holds.
     */
    public static void releaseUnused() {
        prepare();
        Vector ids = new Vector();
        for (Enumeration e = animations.keys(); e.hasMoreElements();) {
            ids.addElement(e.nextElement());
        }
        for (int i = ids.size(); --i >= 0;) {
            Object animation = animations.get(ids.elementAt(i));
            int[] count = (int[]) counts.get(animation);
            if (count == null || count[0] <= 0) {
                animations.remove(ids.elementAt(i));
                counts.remove(animation);
            }
        }
    }

    public static int lerp(int a, int b, int t, int d) {
        return a + (b - a) * t / d;
    }

    /**
     * Interpolates each of the four 8-bit channels of two ARGB values.
     */
    public static int lerpColor(int a, int b, int t, int d) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            result |= (lerp((a >>> shift) & 0xFF, (b >>> shift) & 0xFF, t, d) & 0xFF) << shift;
        }
        return result;
    }

    /**
     * Encodes w x h pixels, four bytes each in R, G, B, A order, as a PNG (colour type 6, zlib
     * stored blocks). The palette and the last four values are not used.
     */
    public static byte[] encodeImage(Object palette, byte[] rgba, int w, int h, int alpha, int a, int b, int scale) {
        int rowLength = w * 4 + 1;
        int rawLength = rowLength * h;
        byte[] raw = new byte[rawLength];
        for (int y = 0; y < h; y++) {
            // filter byte 0 (none) starts each row
            System.arraycopy(rgba, y * w * 4, raw, y * rowLength + 1, w * 4);
        }
        int blocks = (rawLength + 65534) / 65535;
        if (blocks == 0) {
            blocks = 1;
        }
        byte[] zlib = new byte[2 + rawLength + 5 * blocks + 4];
        int pos = 0;
        zlib[pos++] = 0x78;
        zlib[pos++] = 0x01;
        for (int i = 0; i < blocks; i++) {
            int start = i * 65535;
            int length = Math.min(65535, rawLength - start);
            zlib[pos++] = (byte) (i == blocks - 1 ? 1 : 0);
            zlib[pos++] = (byte) length;
            zlib[pos++] = (byte) (length >> 8);
            zlib[pos++] = (byte) ~length;
            zlib[pos++] = (byte) (~length >> 8);
            System.arraycopy(raw, start, zlib, pos, length);
            pos += length;
        }
        int s1 = 1;
        int s2 = 0;
        for (int i = 0; i < rawLength; i++) {
            s1 = (s1 + (raw[i] & 0xFF)) % 65521;
            s2 = (s2 + s1) % 65521;
        }
        putInt(zlib, pos, (s2 << 16) | s1);

        byte[] header = new byte[13];
        putInt(header, 0, w);
        putInt(header, 4, h);
        header[8] = 8;
        header[9] = 6;
        byte[] png = new byte[8 + 25 + 12 + zlib.length + 12];
        byte[] signature = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};
        System.arraycopy(signature, 0, png, 0, 8);
        pos = putChunk(png, 8, "IHDR", header);
        pos = putChunk(png, pos, "IDAT", zlib);
        putChunk(png, pos, "IEND", new byte[0]);
        return png;
    }

    private static void putInt(byte[] data, int pos, int value) {
        data[pos] = (byte) (value >> 24);
        data[pos + 1] = (byte) (value >> 16);
        data[pos + 2] = (byte) (value >> 8);
        data[pos + 3] = (byte) value;
    }

    /**
     * Writes length, type, data and CRC-32 of one chunk; returns the position after it.
     */
    private static int putChunk(byte[] png, int pos, String type, byte[] data) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
                }
                crcTable[n] = c;
            }
        }
        putInt(png, pos, data.length);
        for (int i = 0; i < 4; i++) {
            png[pos + 4 + i] = (byte) type.charAt(i);
        }
        System.arraycopy(data, 0, png, pos + 8, data.length);
        int crc = -1;
        for (int i = pos + 4; i < pos + 8 + data.length; i++) {
            crc = crcTable[(crc ^ png[i]) & 0xFF] ^ (crc >>> 8);
        }
        putInt(png, pos + 8 + data.length, ~crc);
        return pos + 12 + data.length;
    }
}
