/*
 * Loads an animation from a numbered resource: a header with flags, frame count, loop and mirror
 * booleans and a bounding box, then one link byte per frame, per-frame durations, an ignored
 * boolean, and the data of each frame that is not a link. The constructor turns durations into
 * cumulative start times and a total, creates SpriteFrame objects only for unlinked frames, and
 * afterwards points linked slots at the frame they name. paint wraps the time into the total
 * duration, findFrame picks the last frame whose start it has reached, and that frame paints
 * itself. Resource id -1 yields one shared empty frame that is held forever.
 */
import java.io.EOFException;

public class Animation {
    private int offsetX;
    private int offsetY;
    private int baseWidth;
    private int baseHeight;
    private SpriteFrame[] frames;
    /**
     * Per-frame durations in the same units as the time given to paint; a zero read from the file
     * is stored as Integer.MAX_VALUE.
     */
    private int[] frameDurations;
    /**
     * Cumulative start of each frame: durations 100, 200, 50 give starts 0, 100, 300.
     */
    private int[] frameStarts;
    /**
     * One link byte per frame; stays null when there is at most one frame, which is why isLinked
     * checks the count before indexing it.
     */
    private int[] frameLinks;
    /**
     * Sum of all durations, or Integer.MAX_VALUE when any frame is held forever, which is also the
     * value set at the top of the constructor.
     */
    private int totalDuration;
    private boolean looping;
    private boolean mirrored;
    private KeyframeTrack[] sequences;
    private boolean valid;
    private int headerByte;
    /**
     * Single-slot array with start 0 that empty animations use for both starts and links; with one
     * frame, isLinked never reads the link slot.
     */
    private static final int[] emptyStarts = new int[1];
    private static final int[] singleDuration = new int[]{Integer.MAX_VALUE};
    /**
     * Created on first use by initEmpty and then reused by every empty animation, so its frame's
     * owner is the first empty animation built.
     */
    private static SpriteFrame[] sharedFrames = null;
    /**
     * Tracks 0 to 5: modulate, offset x and y, scale x and y, position x. No animation file
     * carries keys, so every animation shares tracks that hold each channel's neutral value.
     */
    private static final KeyframeTrack[] neutralTracks = new KeyframeTrack[]{new KeyframeTrack(0),
            new KeyframeTrack(1), new KeyframeTrack(2), new KeyframeTrack(3), new KeyframeTrack(4),
            new KeyframeTrack(5)};

    private void initEmpty() {
        if (sharedFrames == null) {
            sharedFrames = new SpriteFrame[1];
            sharedFrames[0] = new SpriteFrame(true, this);
        }

        this.frames = sharedFrames;
        this.frameDurations = singleDuration;
        this.frameStarts = emptyStarts;
        this.frameLinks = emptyStarts;
    }

    public Animation(int resourceId, boolean now) throws EOFException {
        this.totalDuration = Integer.MAX_VALUE;
        this.valid = true;
        this.sequences = neutralTracks;
        if (resourceId == -1) {
            this.initEmpty();
        } else {
            // When now is false, Assets.prepare runs before the resource is opened; the same flag
            // is passed on to each frame's load.
            if (!now) {
                Assets.prepare();
            }

            DataReader reader = Display2.openResource(resourceId);
            int flags = reader.readUnsignedByte();
            // Clear flag bits choose compact encodings: bit 0 clear means signed-byte offsets and
            // an unsigned-byte size, bit 1 clear means unsigned-byte durations; set bits mean
            // 16-bit values.
            boolean byteCoords = (flags & 1) == 0;
            boolean byteDurations = (flags & 2) == 0;
            int frameCount = reader.readUnsignedByte();
            this.frameDurations = new int[frameCount];
            this.frameStarts = new int[frameCount];
            if (frameCount > 1) {
                this.frameLinks = new int[frameCount];
            }

            this.frames = new SpriteFrame[frameCount];
            this.looping = reader.readBoolean();
            this.mirrored = reader.readBoolean();
            if (byteCoords) {
                this.offsetX = reader.readByte();
                this.offsetY = reader.readByte();
                this.baseWidth = reader.readUnsignedByte();
                this.baseHeight = reader.readUnsignedByte();
            } else {
                this.offsetX = reader.readShort();
                this.offsetY = reader.readShort();
                this.baseWidth = reader.readShort();
                this.baseHeight = reader.readShort();
            }

            this.headerByte = reader.readUnsignedByte();

            // 255 marks a frame with its own data; any other value links to an earlier frame
            for (int frameIndex = 0; frameIndex < frameCount; ++frameIndex) {
                int linkIndex = reader.readUnsignedByte();
                if (frameCount > 1) {
                    this.frameLinks[frameIndex] = linkIndex;
                }

                // Only frames that own data get an object here; linked slots stay null until the
                // final pass.
                if (!this.isLinked(frameIndex)) {
                    this.frames[frameIndex] = new SpriteFrame(false, this);
                }
            }

            boolean hasInfiniteDuration = false;
            int startTime = 0;

            int duration;
            for (int frameIndex = 0; frameIndex < frameCount; ++frameIndex) {
                if (byteDurations) {
                    duration = reader.readUnsignedByte();
                } else {
                    // Masking reads the 16-bit duration as unsigned, so 0xFFFF becomes 65535
                    // rather than -1.
                    duration = reader.readShort() & '\uffff';
                }

                // a zero duration means the frame is held forever
                if (duration == 0) {
                    duration = Integer.MAX_VALUE;
                    hasInfiniteDuration = true;
                }

                this.frameDurations[frameIndex] = duration;
                this.frameStarts[frameIndex] = startTime;
                // Example: durations 100, 0, 50 give starts 0 and 100, then 100 + MAX_VALUE wraps
                // negative and is clamped, so the third frame starts at MAX_VALUE.
                startTime += duration;
                // Frames after one held forever start at the end of time, so they are never found.
                if (startTime < 0) {
                    startTime = Integer.MAX_VALUE;
                }
            }

            if (!hasInfiniteDuration) {
                // Example: durations 100 and 200 give starts 0 and 100, so the total is 100 + 200
                // = 300.
                this.totalDuration = this.frameStarts[frameCount - 1] + this.frameDurations[frameCount - 1];
            }

            // flag that is read but not used
            reader.readBoolean();

            // Frame data follows all durations and the ignored flag in the stream, so this pass
            // has to come after them.
            for (int frameIndex = 0; frameIndex < frameCount; ++frameIndex) {
                if (!this.isLinked(frameIndex)) {
                    this.frames[frameIndex].load(reader, byteCoords, now);
                }
            }

            if (frameCount > 1) {
                // Runs after loading, so each linked slot receives a frame object that already
                // holds its data.
                for (int frameIndex = 0; frameIndex < frameCount; ++frameIndex) {
                    int linkIndex = this.frameLinks[frameIndex];
                    if (this.isLinked(frameIndex)) {
                        this.frames[frameIndex] = this.frames[linkIndex];
                    }
                }
            }

        }
    }

    public int getOffsetX() {
        return this.offsetX;
    }

    public int getOffsetY() {
        return this.offsetY;
    }

    public int getBaseWidth() {
        return this.baseWidth;
    }

    public int getBaseHeight() {
        return this.baseHeight;
    }

    public int getX() {
        return this.offsetX;
    }

    public int getY() {
        return this.offsetY;
    }

    public int getWidth() {
        return this.baseWidth;
    }

    public int getHeight() {
        return this.baseHeight;
    }

    public int getFrameCount() {
        return this.frames.length;
    }

    public boolean isLooping() {
        return this.looping;
    }

    public boolean isMirrored() {
        return this.mirrored;
    }

    public int getDuration() {
        return this.totalDuration;
    }

    public int getFrameStart(int index) {
        return this.frameStarts[index];
    }

    public int getFrameDuration(int index) {
        return this.frameDurations[index];
    }

    /**
     * Scans from the last frame back and returns the first whose start is at or before localTime,
     * so -1 comes only from a time below frame 0's start of 0; starts 0, 100, 300 and time 150
     * give 1.
     */
    public int findFrame(int localTime) {
        int i = this.frameDurations.length;

        while (--i >= 0) {
            if (localTime >= this.frameStarts[i]) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Example: total 300, starts 0 and 100, timeMs 450 wraps to 150, frame 1 is chosen and
     * receives 50; a mirrored animation passes the unwrapped timeMs instead. With a total of
     * MAX_VALUE only a timeMs of exactly MAX_VALUE wraps.
     */
    public void paint(int posX, int posY, int timeMs) {
        int localTime = timeMs;
        int dur = this.getDuration();
        if (localTime >= dur) {
            localTime = localTime % dur;
        }

        int index = this.findFrame(localTime);
        if (!this.isMirrored()) {
            timeMs = localTime - this.getFrameStart(index);
        }

        this.frames[index].paint(posX, posY, timeMs);
    }

    public SpriteFrame getFrame(int i) {
        return this.frames[i];
    }

    public boolean isLinked(int index) {
        // Link value 255 means the frame owns its data; an animation with one frame has no link
        // array and is never linked.
        return this.getFrameCount() > 1 && this.frameLinks[index] != 255;
    }

    public int getSequenceValue(int sequenceIndex, int time, boolean flag) {
        return this.sequences[sequenceIndex].valueAt(time, flag);
    }

    /**
     * Clears dimensions once per slot, so a frame shared by several links is cleared once for each
     * of them, then calls Assets.acquire with -1.
     */
    public void release() {
        int i = this.frames.length;

        while (--i >= 0) {
            this.frames[i].clearDimensions();
        }

        Assets.acquire(this, -1);
    }

    public boolean isValid() {
        return this.valid;
    }
}
