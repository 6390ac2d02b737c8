/*
 * Runs a MIDlet game loop on the display's serial queue instead of its own thread. startApp queues
 * run, and each run does one step and queues itself again until the midlet is paused or destroyed.
 * The first run sets up timing and Display2 and calls setState(2), and a run after a resume calls
 * setState(1). Each active run measures a smoothed frame delay and hands it to updateFrame before
 * refreshing. pauseApp, startApp and the end of run coordinate through paused, resumePending and
 * repaintQueued, and repaintQueued is only read and written under the instance lock.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable {

    public abstract void renderFrame(Graphics g);

    public abstract void updateFrame(int delta);

    public abstract void onKeyInput(int keyCode, int type);

    public abstract void setState(int i);

    public abstract String[][] getStringTable();

    public abstract String getText(int i, int id, int maxWidth);

    private static GameMidlet instance;
    private long lastTimeMillis;
    private int frameIndex;
    /**
     * Ring buffer of the raw durations of the last eight frames; frameIndex points at the oldest
     * slot, which the next frame overwrites.
     */
    private int[] frameTimes;
    /**
     * Always equals the sum of the eight frameTimes entries, each capped at 500 ms.
     */
    private int accumulatedTime;
    private boolean started;
    private boolean initialized;
    protected boolean destroyed;
    private boolean destroyUnconditional;

    private boolean stopped = false;

    private boolean paused;

    private boolean resumePending;

    /**
     * True while a run is queued on the display, so startApp never starts a second chain.
     */
    private boolean repaintQueued;

    public static GameMidlet getInstance() {
        return instance;
    }

    protected GameMidlet() {
        instance = this;
        Display2.attach(this);
    }

    public void run() {
        try {
            if (stopped) {
                Display2.stopActivity();
                Display2.release();
            } else {
                if (!initialized) {
                    // The buffer must exist before resetTiming fills it.
                    frameTimes = new int[8];
                    resetTiming();
                    Display2.initialize();
                    setState(2);
                    initialized = true;
                }
                if (resumePending) {
                    setState(1);
                    Display2.setRunState(1);
                    paused = false;
                    resumePending = false;
                    Display2.refresh();
                }
                if (pendingFlag) {
                }
                if (!paused && !destroyed) {
                    int lastFrameDelay = computeFrameDelay();
                    // Right after resetFrameTiming, one frame skips reporting its raw duration;
                    // the flag is cleared on every active frame.
                    if (!timingReset) {
                        Display2.getInstance()
                            .setFrameTime(getLastFrameTime());
                    }
                    timingReset = false;
                    updateFrame(lastFrameDelay);
                    Display2.setRunState(2);
                    Display2.refresh();
                }
                Thread.sleep(1L);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // A paused or destroyed midlet ends the chain, unless startApp has marked a resume.
            // Deciding under the same lock startApp uses lets a later startApp queue exactly one
            // new chain, and one that came first keeps this chain going.
            synchronized (this) {
                if (destroyed || paused && !resumePending) {
                    repaintQueued = false;
                } else {
                    Display.getDisplay(this)
                        .callSerially(this);
                }
            }
        }
        // A conditional destroy is finished here, once the chain has stopped queueing itself:
        // Display2 is shut down, state 3 is set and the platform is notified.
        if (destroyed && !destroyUnconditional) {
            Display2.stopActivity();
            Display2.release();
            setState(3);
            notifyDestroyed();
        }
    }

    /**
     * An unconditional destroy sets state 3 at once and joins gameThread if one is recorded; a
     * conditional one leaves state 3 and notifyDestroyed to the end of run.
     */
    protected void destroyApp(boolean unconditional) {
        Display2.stopActivity();
        Display2.release();
        destroyUnconditional = unconditional;
        destroyed = true;
        if (unconditional) {
            setState(3);
            try {
                if (gameThread != null) {
                    gameThread.join();
                    gameThread = null;
                }
            } catch (Exception exception) {}
        }
    }

    /**
     * Repeated calls while paused do nothing; once paused is set, the chain stops at its next
     * finally unless a resume is pending.
     */
    protected void pauseApp() {
        if (!paused) {
            Display2.pause();
            Display2.stopActivity();
            setState(0);
            Display2.setRunState(0);
            paused = true;
        }
    }

    protected void startApp() {
        if (started && paused) {
            // Restarting the clock keeps the paused interval out of the first resumed frame's
            // delta.
            lastTimeMillis = System.currentTimeMillis();
            resumePending = true;
            synchronized (this) {
                // Queues a new chain only if the old one has already ended; otherwise the queued
                // run picks up resumePending.
                if (paused && !repaintQueued) {
                    repaintQueued = true;
                    Display.getDisplay(this)
                        .callSerially(this);
                }
            }
        } else if (!started) {
            Display2.setVisible(true);
            synchronized (this) {
                if (!repaintQueued) {
                    repaintQueued = true;
                    Display.getDisplay(this)
                        .callSerially(this);
                }
            }
            started = true;
        }
    }

    public ScreenListener createScreen() {
        return new MenuScreen();
    }

    /**
     * Fills the history with eight 40 ms frames, so the average starts at 320 >> 3 = 40 instead of
     * climbing from zero.
     */
    public void resetTiming() {
        lastTimeMillis = System.currentTimeMillis();
        frameIndex = 0;
        for (int i = 0; i < 8; i++) {
            frameTimes[i] = 40;
        }
        accumulatedTime = 320;
    }

    // Returns the average duration of the last eight frames, each capped at 500 ms.
    protected int computeFrameDelay() {
        long currentTimeMillis = System.currentTimeMillis();
        int deltaTime = (int) (currentTimeMillis - lastTimeMillis);
        lastTimeMillis = currentTimeMillis;
        // Swapping the old capped value for the new capped one keeps the sum in step; from the
        // reset state a 700 ms frame gives 320 - 40 + 500 = 780, stores the raw 700 and returns
        // 780 >> 3 = 97.
        accumulatedTime -= Math.min(frameTimes[frameIndex], 500);
        accumulatedTime += Math.min(deltaTime, 500);
        frameTimes[frameIndex] = deltaTime;
        frameIndex = ((++frameIndex) & 7);
        return accumulatedTime >> 3;
    }

    public int getLastFrameTime() {
        // Steps back one slot from the next write position, wrapping 0 to 7, so this is the newest
        // raw, uncapped duration.
        int i = frameIndex - 1;
        if (i < 0) {
            i = 7;
        }
        return frameTimes[i];
    }

    
    public void paintOverlay(Graphics g) {}

    public static void setCurrent(Displayable displayable) {
        Display.getDisplay(instance)
            .setCurrent(displayable);
    }

    /**
     * Returns false if platformRequest or the conditional destroy throws; on success the midlet is
     * marked destroyed, so run ends the loop and shuts it down.
     */
    public static boolean openUrl(String url) {
        boolean success = true;
        try {
            int unused = 0;
            instance.platformRequest(url);
            instance.destroyApp(false);
        } catch (Exception e) {
            success = false;
        }
        return success;
    }

    public static void resetFrameTiming() {
        timingReset = true;
    }

    // TrialController's timeout posts 5 (forced action 0).
    public void postEvent(int code) {
        setState(code);
    }

    private static Thread gameThread;

    private static boolean timingReset;
    private static boolean pendingFlag;
}
