/*
 * Declares the callbacks a state-driven screen supplies, each keyed by an int state or resource
 * kind. These cover loading counted in steps, entering and leaving states, drawing and input. They
 * also cover filling a MenuScreen item by item, with its title, animations, images and events,
 * before finishMenu closes the build.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * What Slot asks of the game screen: state logic, drawing, loading steps, and the building of
 * each scene menu from the script.
 */
public interface TileView {
    int getAction(int state, int delta);

    void drawLoading(Graphics g, int progress, int target);

    void drawBackground(int state, Graphics g);

    void drawMenu(int state, Graphics g, MenuScreen menu);

    void pointerPressed(int state, int key, int type);

    void pause();

    void resume();

    boolean sharesKind(int kind, int other);

    void unloadKind(int kind, int next);

    void leaveState(int state, int next);

    /**
     * Step counts size the loading work: a kind's steps and a state's steps are each run one index
     * at a time through loadKindStep and loadStateStep.
     */
    int getKindSteps(int kind);

    int getStateSteps(int state);

    int getProgressShare(int state);

    void setLoading(int state, boolean loading);

    void loadKindStep(int kind, int step);

    void loadStateStep(int state, int step);

    void enterState(int previous, int state, MenuScreen menu);

    void setupMenu(int state, MenuScreen menu, int phase);

    boolean keepsHistory(int state);

    boolean testCondition(int state);

    boolean hasMenu(int state);

    void configureMenu(int state, MenuScreen menu, int wrap, int count, int layout);

    void setMenuAnimation(int state, MenuScreen menu, int style);

    String getText(int state, int textId, int item);

    void setTitleAnimation(int state, MenuScreen menu, String text, AnimationPlayer anim, int flags);

    void setTitleImage(int state, MenuScreen menu, String text, Image image, int flags);

    void setMenuEvent(int state, MenuScreen menu, int cmd, int slot);

    /**
     * The item's own text, animation and images come first; the choice labels carry a separate
     * animation and image array of their own.
     */
    void addChoiceItem(int state, MenuScreen menu, int idx, String text, AnimationPlayer anim, Image[] images,
            String[] choices, AnimationPlayer choiceAnim, Image[] choiceImages, int action);

    /**
     * value and max hold the range item's current setting and its upper end.
     */
    void addRangeItem(int state, MenuScreen menu, int idx, String text, AnimationPlayer anim, Image[] images,
            int value, int max, int action);

    void addItem(int state, MenuScreen menu, int idx, int kind, String text, AnimationPlayer anim, Image[] images,
            int action);

    void addToggleItem(int state, MenuScreen menu, int idx, int kind, String off, String on, AnimationPlayer anim,
            Image[] images, int value, int action);

    void finishMenu(int state, MenuScreen menu);

    void onAction(int state, int action);
}
