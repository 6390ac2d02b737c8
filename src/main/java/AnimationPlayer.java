/*
 * Plays an Animation, or one of several held in slots, by tracking the current frame and a
 * fixed-point time offset inside it. It draws the current frame either straight to the display or
 * through an offscreen ImageBuffer. setSource acquires the animations through Assets and release
 * gives them back; setFrame resets timing, advance or seekTo move it, and play or paint draw it
 * using the shared GraphicsContext from Display2. repeatCount holds the requested passes and
 * repeatsLeft what remains, where -1 is endless and 0 means finished. Offscreen buffers that no
 * frame keeps come from two static pools, live and dead, which play and obtainBuffer move them
 * between.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class AnimationPlayer {
    private Animation[] spriteSlots;
    public Animation sprite;
    private int frameIndex;
    /**
     * Time into the current frame, with sFixedPointFrameParameterShift fractional bits; with the
     * shift of 10, 2560 is 2.5 units.
     */
    private int frameSubstep;
    /**
     * When set, a frame change drops the leftover time, so every frame starts at its beginning.
     */
    private boolean useFullFrame;
    /**
     * -1 plays endlessly, -2 lets setFrame decide from the sprite's isMirrored, and a positive
     * value is the number of passes.
     */
    private int repeatCount;
    /**
     * Passes remaining. advance counts it down at each end of the sequence unless it is -1, and 0
     * stops playback on the edge frame.
     */
    private int repeatsLeft;
    private boolean reverse;
    /**
     * The live pool holds offscreen buffers in use during a play call and the dead pool those free
     * for reuse; both are created by the first obtainBuffer call.
     */
    private static Vector liveBufferPool;
    private static Vector deadBufferPool;
    private static boolean sIsDoubleBuffered = true;
    public static int sFixedPointFrameParameterShift = 10;
    public static int sFixedPointFrameParameterOne = 1 << sFixedPointFrameParameterShift;
    /**
     * Playback rate in the same fixed point: 1024 is normal speed and 512 is half speed.
     */
    private int sFixedPointFrameParameterSpeed = sFixedPointFrameParameterOne;
    /**
     * Number of times the sequence wrapped since the last setFrame(int) or seekTo; play adds it to
     * the time passed to the sprite.
     */
    private int loopCount;

    /**
     * -2 leaves the repeat behavior to the sprite's isMirrored flag.
     */
    public AnimationPlayer(Animation source) {
        setSource(null, source, -2);
    }

    public AnimationPlayer(Animation[] slots, boolean loop) {
        // A single slot is stored as a plain sprite, so the slot paths are bypassed.
        if (slots.length == 1) {
            setSource(null, slots[0], loop ? -1 : 1);
        } else {
            setSource(slots, null, loop ? -1 : 1);
        }
    }

    public AnimationPlayer(Animation source, boolean loop) {
        setSource(null, source, loop ? -1 : 1);
    }

    public AnimationPlayer() {
    }

    /**
     * Releases whatever was held before, acquires the new animations, then restarts. With slots,
     * sprite is only assigned by setFrame, which picks slot 0, so spriteSlots must be set before
     * that call.
     */
    private void setSource(Animation[] slots, Animation source, int repeatCount) {
        if (this.spriteSlots != null) {
            release();
        } else if (this.sprite != null) {
            this.sprite.release();
        }

        this.spriteSlots = slots;

        if (slots != null) {
            for (int i = slots.length; --i >= 0;) {
                Assets.acquire(slots[i], 1);
            }
        } else {
            Assets.acquire(source, 1);
            this.sprite = source;
        }

        setFrame(0, repeatCount, true);
    }

    public int getFrameCount() {
        return sprite.getFrameCount();
    }

    public int getDuration() {
        return sprite.getDuration();
    }

    public int getCurrentTime() {
        // Example: a frame start of 300 and frameSubstep 2560 give 302.
        return sprite.getFrameStart(frameIndex) + (frameSubstep >> sFixedPointFrameParameterShift);
    }

    public Animation getSprite() {
        return sprite;
    }

    /**
     * The argument is looked up inside the current frame; it is not a frame index.
     */
    public Cell getFrame(int frame) {
        return sprite.getFrame(frameIndex).findCell(frame);
    }

    public void seekTo(int time) {
        int seek = time;
        int duration = getDuration();
        // Only an endless player wraps the time. A finite count is advanced through its passes,
        // which advance counts down, and ends after the last one.
        int passes = repeatCount > 0 ? repeatCount : 1;
        boolean loop = passes == 1 && isLooping();

        // For endless play with duration 1000, time 2500 seeks 500 and sets loopCount to 2. With
        // three passes, 4000 gives 4000 / 3 = 1333, which exceeds 1000, so the seek is clamped to
        // 3000.
        if (loop) {
            seek %= duration;
        } else if (seek / passes > duration) {
            seek = duration * passes;
        }

        // Restarting at frame 0 and advancing at normal rate without snapping makes the position
        // depend only on the seek time; the caller's settings are restored afterward.
        setFrame(0);

        boolean savedClipToFrame = useFullFrame;
        int savedRate = sFixedPointFrameParameterSpeed;

        useFullFrame = false;
        sFixedPointFrameParameterSpeed = sFixedPointFrameParameterOne;

        advance(seek);

        sFixedPointFrameParameterSpeed = savedRate;
        useFullFrame = savedClipToFrame;

        if (loop) {
            loopCount = time / duration;
        }
    }

    public void advance(int time) {
        int step = time;

        // Scales elapsed time to fixed point by the rate, so 16 units at rate 1024 become 16384. A
        // positive time with a positive rate never yields a zero step.
        if (step > 0) {
            step *= sFixedPointFrameParameterSpeed;

            if ((step == 0) && (sFixedPointFrameParameterSpeed > 0)) {
                step = 1;
            }
        }

        if (!reverse) {
            int duration = sprite.getFrameDuration(frameIndex);
            frameSubstep += step;

            // If the sum wrapped negative, subtracting Integer.MIN_VALUE adds 2^31 and brings it
            // back to a non-negative value.
            if (frameSubstep < 0) {
                frameSubstep -= Integer.MIN_VALUE;
            }

            // Carries whole frames: while the integer part reaches the frame's duration, that
            // duration is removed from the substep and the index moves on.
            while ((frameSubstep >> sFixedPointFrameParameterShift) >= duration) {
                frameSubstep -= duration << sFixedPointFrameParameterShift;

                if (useFullFrame) {
                    frameSubstep = 0;
                }

                int total = sprite.getFrameCount();

                ++frameIndex;

                if (frameIndex >= total) {
                    // An endless count of -1 is never decremented, so playback wraps forever.
                    if (repeatsLeft > 0) {
                        --repeatsLeft;
                    }

                    // When the last pass is done, playback holds on the final frame at its last
                    // substep, so isFinished is true and the time reads as the end.
                    if (repeatsLeft == 0) {
                        frameIndex = total - 1;
                        frameSubstep = (duration << sFixedPointFrameParameterShift) - 1;
                        break;
                    }

                    frameIndex = 0;
                    ++loopCount;
                }

                duration = sprite.getFrameDuration(frameIndex);
                int frameLength = duration << sFixedPointFrameParameterShift;
            }
        } else {
            // Reverse playback runs the same logic backward, borrowing a frame's duration whenever
            // the substep drops below zero.
            frameSubstep -= step;

            while (frameSubstep < 0) {
                --frameIndex;

                if (frameIndex == -1) {
                    if (repeatsLeft > 0) {
                        --repeatsLeft;
                    }

                    if (repeatsLeft == 0) {
                        frameIndex = 0;
                        frameSubstep = 0;
                        break;
                    }

                    frameIndex = sprite.getFrameCount() - 1;
                    ++loopCount;
                }

                int duration = sprite.getFrameDuration(frameIndex);
                // A duration of Integer.MAX_VALUE is left unshifted, because shifting it would
                // overflow.
                if (duration != Integer.MAX_VALUE) {
                    duration <<= sFixedPointFrameParameterShift;
                }

                frameSubstep += duration;

                // With snapping, the new frame starts at its last substep.
                if (useFullFrame) {
                    frameSubstep = duration - 1;
                }
            }
        }
    }

    public boolean hasTransform() {
        return false;
    }

    /**
     * Channel 1 of the sprite's sequence data gives the x offset and channel 2 the y offset, both
     * read at the current time.
     */
    public int getOffsetX() {
        return hasTransform() ? sprite.getSequenceValue(1, getCurrentTime(), isLooping()) : 0;
    }

    public int getOffsetY() {
        return hasTransform() ? sprite.getSequenceValue(2, getCurrentTime(), isLooping()) : 0;
    }

    /**
     * Draws the current frame at the given offsets. It returns without drawing when the frame has
     * no commands or the modulate color has zero alpha. When no offscreen work is needed it draws
     * straight through sprite.paint; otherwise it paints into an ImageBuffer and blits that
     * buffer.
     */
    public void play(int offsetX, int offsetY) {
        SpriteFrame frame = sprite.getFrame(frameIndex);
        int[][] commands = frame.getCommands();
        int len = commands.length;
        if (len == 0) {
            return;
        }

        GraphicsContext gc = Display2.getGraphics();

        int argbModulate = gc.getArgbModulate();
        int positionX = gc.getPositionX();
        int scaleX = gc.getScaleX();
        int scaleY = gc.getScaleY();

        int transformTime = getCurrentTime();
        boolean useTransform = hasTransform();

        // Sequence channels 0 and 3 to 5 supply the modulate color, the scales and a position
        // term. Scales are 10-bit fixed point, so 512 applied to a current 1024 gives 512, which
        // is half size.
        if (useTransform) {
            offsetX += getOffsetX();
            offsetY += getOffsetY();

            boolean f1 = isLooping();
            int aX = sprite.getSequenceValue(5, transformTime, f1);
            if (argbModulate == 0xFF808080) {
                argbModulate = sprite.getSequenceValue(0, transformTime, f1);
            }

            int sX = sprite.getSequenceValue(3, transformTime, f1);
            int sY = sprite.getSequenceValue(4, transformTime, f1);

            positionX += aX;
            scaleX = sX * scaleX >> 10;
            scaleY = sY * scaleY >> 10;
        }

        if ((argbModulate & 0xff000000) == 0) {
            return;
        }

        // The state pushed here is popped on every later exit path.
        if (useTransform) {
            gc.pushState();
            gc.setArgbModulate(argbModulate);
            gc.setPositionX(positionX);
            gc.setScale(scaleX, scaleY);
        }

        int spriteOffsetX = sprite.getOffsetX();
        int spriteOffsetY = sprite.getOffsetY();
        boolean hasSrc = false;
        boolean offscreenRender = false;
        int mirror = 0;
        ImageBuffer src = null;

        // A frame made only of a type 1 command names a stored image buffer, and that buffer is
        // drawn directly. Bit 0 of its flags sets mirror value 1 and bit 1 adds 2.
        if (len == 1) {
            int[] cmd0 = commands[0];
            if (cmd0[0] == 1) {
                hasSrc = true;
                offscreenRender = true;
                spriteOffsetX = -cmd0[1];
                spriteOffsetY = -cmd0[2];
                src = Assets.getImageBuffer(cmd0[3]);
                int flagParam = cmd0[4];
                if ((flagParam & 0x01) != 0) {
                    mirror = 1;
                }
                if ((flagParam & 0x02) != 0) {
                    mirror |= 2;
                }
            }
        }

        if (offscreenRender == false) {
            // Direct drawing needs modulate 0xFF808080, modes of at most 1 and no rotation. Even
            // then, any scale other than 1024 or a nonzero position sends commands of type 1, 5, 7
            // or 9 down the offscreen path.
            if ((argbModulate == 0xFF808080) && (gc.getHorizontalMode() <= 1) && (gc.getVerticalMode() <= 1) && (gc.getRotation() == 0)) {
                int i = 0;
                if ((gc.getScaleX() != 1024) || (gc.getScaleY() != 1024) || (gc.getPositionX() != 0)) {
                    while (i < len) {
                        switch (commands[i][0]) {
                            case 1:
                            case 5:
                            case 7:
                            case 9:
                                offscreenRender = true;
                                // Setting i to len and falling through to the increment ends the
                                // scan at the first such command.
                                i = len;
                            default:
                                ++i;
                        }
                    }
                }
            } else {
                offscreenRender = true;
            }
        }

        int frames = getLoopCount();
        int n = sprite.getDuration();
        // Adding whole loops keeps the time rising across wraps: time 200 after 2 loops of 1000
        // gives 2200.
        int scaledTime = transformTime + (frames * n);
        if (offscreenRender == false) {
            sprite.paint(offsetX, offsetY, scaledTime);
            if (useTransform) {
                gc.popState();
            }
            return;
        }

        // With caching, each frame keeps its own buffer and may skip repainting it. Without
        // caching, a pooled buffer is taken and returned after the draw.
        boolean useCache = isCacheEnabled() && sprite.isValid();

        if (hasSrc == false) {
            int imageWidth = sprite.getBaseWidth();
            int imageHeight = sprite.getBaseHeight();

            boolean accurateCellBounds = false;

            if (useCache) {
                src = frame.getDimensions();
                if (!frame.hasSprite()) {
                    // Repainting is skipped only when the frame has no sprite and the context
                    // reports the buffer as current.
                    accurateCellBounds = gc.isBufferCurrent(src);
                }
            } else {
                frame.clearDimensions();
                src = obtainBuffer(imageWidth, imageHeight);
            }

            if (accurateCellBounds == false) {
                // Renders into the buffer with a reset transform but the caller's render flags,
                // origin 0,0 and cleared pixels, then restores the state.
                gc.pushState();
                int savedRenderFlags = gc.getRenderFlags();
                gc.resetTransform();

                gc.setRenderFlags(savedRenderFlags);
                gc.setTarget(src, imageWidth, imageHeight);
                gc.setOrigin(0, 0);

                gc.clear(src);
                sprite.paint(spriteOffsetX, spriteOffsetY, scaledTime);
                gc.popState();
            }
        }

        int cellOffsetX = gc.getOriginX();
        int cellOffsetY = gc.getOriginY();
        gc.setOrigin(offsetX, offsetY);
        // 20 is Graphics.TOP | Graphics.LEFT, and the saved origin is restored right after the
        // draw.
        gc.drawImage(src, -spriteOffsetX, -spriteOffsetY, mirror, 20);
        gc.setOrigin(cellOffsetX, cellOffsetY);

        // Pooled buffers move back to the dead pool for the next obtainBuffer.
        if (!useCache && (hasSrc == false)) {
            liveBufferPool.removeElement(src);
            deadBufferPool.addElement(src);
        }

        if (useTransform) {
            gc.popState();
        }
    }

    /**
     * Reuses the last dead buffer that is at least minW by minH, resetting its clip first so its
     * full size is compared. Otherwise it allocates a buffer 20 percent larger, so 100 by 50 gives
     * 120 by 60. A buffer bigger than requested is clipped, so its width and height report minW
     * and minH. The result is added to the live pool.
     */
    private static ImageBuffer obtainBuffer(int minW, int minH) {
        ImageBuffer buffer;
        boolean matched;

        if (liveBufferPool == null) {
            liveBufferPool = new Vector();
            deadBufferPool = new Vector();
        }

        matched = false;
        buffer = null;

        for (int count = deadBufferPool.size(); --count >= 0; buffer = null) {
            buffer = (ImageBuffer) deadBufferPool.elementAt(count);
            buffer.resetClip();
            if ((minW <= buffer.getWidth()) && (minH <= buffer.getHeight())) {
                deadBufferPool.removeElementAt(count);
                matched = true;
                break;
            }
        }

        if (!matched) {
            int maxW = (minW * 12) / 10;
            int maxH = (minH * 12) / 10;
            buffer = new ImageBuffer(maxW, maxH);
        }

        if ((minW != buffer.getWidth()) || (minH != buffer.getHeight())) {
            buffer.setClip(0, 0, minW, minH);
        }

        liveBufferPool.addElement(buffer);
        return buffer;
    }

    /**
     * Puts g into the shared context so play draws there, then restores the previous Graphics.
     */
    public void paint(Graphics g, int x, int y) {
        GraphicsContext ctx = Display2.getGraphics();
        Graphics tmp = ctx.getGraphics();
        ctx.setGraphics(g);
        play(x, y);
        ctx.setGraphics(tmp);
    }

    /**
     * With slots, the first argument selects the slot's animation; with a single sprite it is
     * ignored. Timing always restarts at the first frame, or at the last frame when reversed.
     */
    public void setFrame(int frame, int repeatCount, boolean useFullFrame) {
        if (spriteSlots != null) {
            this.sprite = spriteSlots[frame];
        }

        this.repeatCount = repeatCount;
        this.useFullFrame = useFullFrame;

        if (!reverse) {
            setFrame(0);
        } else {
            setFrame(getFrameCount() - 1);
        }
    }

    public int getSpriteIndex() {
        if (spriteSlots == null) {
            return 0;
        }

        int i = 0;
        // Identity search, which expects sprite to be one of the slots.
        while (sprite != spriteSlots[i]) {
            ++i;
        }

        return i;
    }

    public int getSpriteCount() {
        if (spriteSlots == null) {
            return (sprite != null) ? 1 : 0;
        } else {
            return spriteSlots.length;
        }
    }

    public void setFrame(int frame) {
        frameIndex = frame;
        loopCount = 0;

        if (repeatCount == -2) {
            // Under -2, a mirrored sprite loops forever and any other plays once.
            repeatsLeft = sprite.isMirrored() ? -1 : 1;
        } else {
            repeatsLeft = repeatCount;
        }

        if (!reverse) {
            frameSubstep = 0;
        } else {
            // Reverse play starts at the final substep of the frame.
            frameSubstep = (sprite.getFrameDuration(frame) << sFixedPointFrameParameterShift) - 1;
        }
    }

    public int getFrameIndex() {
        return frameIndex;
    }

    public boolean isFinished() {
        return repeatsLeft == 0;
    }

    public int getX() {
        return sprite.getX();
    }

    public int getY() {
        return sprite.getY();
    }

    public int getWidth() {
        return sprite.getWidth();
    }

    public int getHeight() {
        return sprite.getHeight();
    }

    /**
     * Releases each held animation, then lets Assets drop unused ones. Afterward sprite is null,
     * and the player needs a new source before further use.
     */
    public void release() {
        if (spriteSlots != null) {
            for (int i = spriteSlots.length; --i >= 0;) {
                spriteSlots[i].release();
            }

            Assets.releaseUnused();
            spriteSlots = null;
        } else if (sprite != null) {
            sprite.release();
            Assets.releaseUnused();
        }

        sprite = null;
    }

    /**
     * True for endless play or when more than one pass remains.
     */
    public boolean isLooping() {
        if (repeatsLeft == -1) {
            return true;
        }

        return repeatsLeft > 1;
    }

    public static boolean isCacheEnabled() {
        return sIsDoubleBuffered;
    }

    public int getLoopCount() {
        return loopCount;
    }
}
