/*
 * Builds and drives one on-screen menu or dialog. Setup calls fill parallel per-slot arrays,
 * layoutItems turns those slots into wrapped lines and vertical positions, and renderAt paints the
 * title, the visible part of the item column, the selection marks and the scroll arrows. Setters
 * that change text, fonts, margins or values mark the layout stale, so it is rebuilt before the
 * next scroll or paint. Call drawSprite first to size the slots, then fill them, set the bounds
 * and call show. After that, handleKey records at most one pending event, which update returns
 * once.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menu and dialog widget: a title, a column of items (action, label, choice, gauge, pair),
 * a selection with marks and scroll arrows, and two softkey commands. Keys arrive through
 * handleKey; update hands back one event: null, {1, action} or {0, command}.
 */
public class MenuScreen implements ScreenListener {
    /**
     * Item kinds stored in types. Only ACTION, CHOICE, GAUGE and PAIR react to keys in press; a
     * LABEL slot reacts to none.
     */
    private static final int ACTION = 0;
    private static final int LABEL = 1;
    private static final int CHOICE = 2;
    private static final int GAUGE = 3;
    private static final int PAIR = 4;

    // title, text, item, selected item
    private static TextStyle[] defaultStyles = new TextStyle[4];
    /**
     * These are shared by every instance. A null mark falls back to a 2-pixel gap, and a null
     * arrow falls back to a drawn triangle.
     */
    private static AnimationPlayer markLeft;
    private static AnimationPlayer markRight;
    private static AnimationPlayer arrowUp;
    private static AnimationPlayer arrowDown;
    /**
     * Created lazily by font when no other style exists for a kind, then reused by all instances.
     */
    private static TextStyle fallback;

    /** The scene state Slot entered last. */
    public static int currentIndex;

    /**
     * Per-instance fonts indexed like defaultStyles; a null entry falls back to the shared
     * default.
     */
    private TextStyle[] styles = new TextStyle[4];
    /**
     * When set by setTextColor, it overrides every font kind, titles included.
     */
    private TextStyle colourStyle;
    private boolean wraps;
    /**
     * Bit value 1 centres each item horizontally in paintItem; bit value 2 centres the whole
     * column vertically when it is shorter than the view.
     */
    private int layout;
    /**
     * Background choice in renderAt: 4 is a gradient with a border, 5 a solid fill with a border,
     * 2 nothing, and any other value the gradient alone.
     */
    private int style;
    private int x;
    private int y;
    private int width;
    private int height;
    private int marginLeft = 4;
    private int marginTop = 4;
    private int marginRight = 4;
    private int marginBottom = 4;
    private int spacing;
    /**
     * Command ids for the two softkey slots, registered by show; -1 leaves a slot empty.
     */
    private int[] softkeys = new int[] { -1, -1 };

    private String title;
    private Image titleImage;
    private AnimationPlayer titleAnim;
    /**
     * Bit value 1 centres the title lines; otherwise they start at the left margin.
     */
    private int titleFlags;
    private String[] titleLines;
    private int titleHeight;

    // per item slot; types[i] == -1 is an empty slot
    private int[] types = new int[0];
    private boolean[] selectable;
    private String[] texts;
    private String[][] options;
    private Image[][] images;
    private AnimationPlayer[] anims;
    private int[] actions;
    private int[] values;
    private int[] maxima;
    private String[][] lines;
    private int[] itemY;
    private int[] itemHeight;
    private int contentHeight;
    /**
     * Width the line and position arrays were built for. -1 differs from a real width, so
     * ensureLayout rebuilds them.
     */
    private int laidOutWidth = -1;

    /**
     * -1 when no slot is selectable; the up and down keys then scroll instead of moving a
     * selection.
     */
    private int selected = -1;
    private int scroll;
    /**
     * At most one pending event, overwritten by later keys until update collects it.
     */
    private int[] event;

    public static void setDefaultStyles(TextStyle title, TextStyle text, TextStyle item, TextStyle selected) {
        defaultStyles[0] = title;
        defaultStyles[1] = text;
        defaultStyles[2] = item;
        defaultStyles[3] = selected;
    }

    public static void setSelectionMarks(AnimationPlayer left, AnimationPlayer right) {
        markLeft = left;
        markRight = right;
    }

    public static void setScrollArrows(AnimationPlayer up, AnimationPlayer down) {
        arrowUp = up;
        arrowDown = down;
    }

    public static void setCurrentState(int state) {
        currentIndex = state;
    }

    /**
     * dir 1 runs from top to bottom, any other value from left to right.
     */
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int from, int to, int dir) {
        // One line per pixel row or column, each with its own interpolated colour.
        int steps = dir == 1 ? h : w;
        for (int i = 0; i < steps; i++) {
            // Each channel is shifted down here and masked in mix, so red, green and blue blend
            // separately.
            int r = mix(from >> 16, to >> 16, i, steps);
            int gr = mix(from >> 8, to >> 8, i, steps);
            int b = mix(from, to, i, steps);
            g.setColor(r << 16 | gr << 8 | b);
            if (dir == 1) {
                g.drawLine(x, y + i, x + w - 1, y + i);
            } else {
                g.drawLine(x + i, y, x + i, y + h - 1);
            }
        }
    }

    private static int mix(int from, int to, int i, int steps) {
        from &= 0xff;
        to &= 0xff;
        // Linear blend that reaches the end colour exactly at the last step: from 0 to 255 over 3
        // steps gives 0, 127, 255. With one step the start colour is used.
        return steps <= 1 ? from : from + (to - from) * i / (steps - 1);
    }

    // ---------- setup ----------

    public void drawSprite(int wrap, int itemCount, int layout) {
        // Every slot starts empty (-1), and selection, scroll and layout are reset, so all slots
        // must be filled again after this call.
        wraps = wrap != 0;
        this.layout = layout;
        types = new int[itemCount];
        for (int i = 0; i < itemCount; i++) {
            types[i] = -1;
        }
        selectable = new boolean[itemCount];
        texts = new String[itemCount];
        options = new String[itemCount][];
        images = new Image[itemCount][];
        anims = new AnimationPlayer[itemCount];
        actions = new int[itemCount];
        values = new int[itemCount];
        maxima = new int[itemCount];
        selected = -1;
        scroll = 0;
        laidOutWidth = -1;
    }

    public void setAlignment(int layout) {
        this.layout = layout;
        laidOutWidth = -1;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public int getStyle() {
        return style;
    }

    public void setSpacing(int n) {
        spacing = n;
        laidOutWidth = -1;
    }

    public void setMargins(int left, int top, int right, int bottom) {
        marginLeft = left;
        marginTop = top;
        marginRight = right;
        marginBottom = bottom;
        laidOutWidth = -1;
    }

    public void setFonts(TextStyle title, TextStyle text, TextStyle item, TextStyle selected) {
        // Only non-null arguments replace the current styles, so one kind can change without
        // touching the others.
        TextStyle[] given = new TextStyle[] { title, text, item, selected };
        for (int i = 0; i < 4; i++) {
            if (given[i] != null) {
                styles[i] = given[i];
            }
        }
        laidOutWidth = -1;
    }

    public void setTextColor(int rgb) {
        // The TextStyle constructor declares IOException; if it were thrown, the previous
        // colourStyle would stay.
        try {
            colourStyle = new TextStyle(null, null, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), rgb, 0);
        } catch (IOException e) {}
        laidOutWidth = -1;
    }

    public void moveTo(int cmd, int slot) {
        // slot is 0 or 1; the command takes effect on the next show.
        softkeys[slot] = cmd;
    }

    public void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        width = w;
        height = h;
    }

    public void setAnchor(int w, int h) {
        // Places the box at the origin; renderAt is then given the drawing position explicitly.
        setBounds(0, 0, w, h);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    // ---------- title and items ----------

    public void addText(String title, Image icon, int flags) {
        this.title = title;
        titleImage = icon;
        titleAnim = null;
        titleFlags = flags;
        laidOutWidth = -1;
    }

    public void addText(String title, AnimationPlayer anim, int flags) {
        // The image overload clears titleAnim, so the animation must be set after this call.
        addText(title, (Image) null, flags);
        titleAnim = anim;
    }

    public void setItem(int idx, int kind, String text, Image[] images, int action) {
        // kind 0 makes a selectable action; any other kind makes a label that the selection skips.
        put(idx, kind == 0 ? ACTION : LABEL, kind == 0, text, null, images, null, action);
    }

    public void setAnimatedItem(int idx, int kind, String text, AnimationPlayer anim, int action) {
        put(idx, kind == 0 ? ACTION : LABEL, kind == 0, text, null, null, anim, action);
    }

    public void addChoices(int idx, String label, Image[] labelImages, String[] choices, Image[] choiceImages, int action) {
        put(idx, CHOICE, true, label, choices, labelImages, null, action);
    }

    public void addChoices(int idx, String label, AnimationPlayer labelAnim, String[] choices, AnimationPlayer choiceAnim, int action) {
        // An item holds one animation, so the label's animation wins over the choice's.
        put(idx, CHOICE, true, label, choices, null, labelAnim != null ? labelAnim : choiceAnim, action);
    }

    public void addTextBlock(int idx, String label, Image[] images, int value, int max, int action) {
        // put resets the value to 0, so the value and maximum are stored after it.
        put(idx, GAUGE, true, label, null, images, null, action);
        values[idx] = value;
        maxima[idx] = max;
    }

    public void addTextBlock(int idx, String label, AnimationPlayer anim, int value, int max, int action) {
        put(idx, GAUGE, true, label, null, null, anim, action);
        values[idx] = value;
        maxima[idx] = max;
    }

    public void addPair(int idx, int kind, String off, String on, Image[] images, int value, int action) {
        // The two strings become options 0 and 1. The pair has no label text, and only kind 0
        // makes it selectable.
        put(idx, PAIR, kind == 0, null, new String[] { off, on }, images, null, action);
        values[idx] = value;
    }

    public void addPair(int idx, int kind, String off, String on, AnimationPlayer anim, int value, int action) {
        put(idx, PAIR, kind == 0, null, new String[] { off, on }, null, anim, action);
        values[idx] = value;
    }

    private void put(int idx, int type, boolean canSelect, String text, String[] opts, Image[] imgs,
            AnimationPlayer anim, int action) {
        types[idx] = type;
        selectable[idx] = canSelect;
        texts[idx] = text;
        options[idx] = opts;
        images[idx] = imgs;
        anims[idx] = anim;
        actions[idx] = action;
        // Refilling a slot clears its previous value.
        values[idx] = 0;
        laidOutWidth = -1;
    }

    public void setValue(int idx, int value) {
        values[idx] = value;
        laidOutWidth = -1;
    }

    public int getValue(int idx) {
        return values[idx];
    }

    public void setLabel(int idx, String text) {
        // An empty slot becomes a non-selectable label with no action; a filled slot keeps its
        // kind and only its text changes.
        if (types[idx] == -1) {
            setItem(idx, 1, text, null, -1);
        } else {
            texts[idx] = text;
        }
        laidOutWidth = -1;
    }

    public void finish() {
        // Lays out for the current width ahead of the first paint.
        layoutItems(width);
    }

    // ---------- selection and events ----------

    public void setSelection(int idx) {
        selected = -1;
        // Searches forward from idx clamped into the slot range, then backward from just below
        // idx. Example: with 5 slots, idx 3 and only slot 1 selectable, slots 3 and 4 fail, then 2
        // fails and 1 is chosen. With no selectable slot, or no slots, selected stays -1.
        for (int i = Math.max(0, Math.min(idx, types.length - 1)); i < types.length; i++) {
            if (isSelectable(i)) {
                selected = i;
                return;
            }
        }
        for (int i = Math.min(idx, types.length) - 1; i >= 0; i--) {
            if (isSelectable(i)) {
                selected = i;
                return;
            }
        }
    }

    public int getSelection() {
        // Reports 0 when nothing is selected, the same value as slot 0.
        return selected < 0 ? 0 : selected;
    }

    private boolean isSelectable(int i) {
        return types[i] != -1 && selectable[i];
    }

    public void show() {
        // Drops any event left from earlier keys, lays out, and repairs a selection that no longer
        // points at a selectable slot.
        event = null;
        layoutItems(width);
        if (selected < 0 || selected >= types.length || !isSelectable(selected)) {
            setSelection(0);
        }
        // Scroll starts at the top; revealSelection then moves it just far enough to show the
        // selected item.
        scroll = 0;
        revealSelection();
        // The softkeys are cleared and registered again on every show, so a screen shown again
        // gets its own commands back.
        Display2.clearSoftKeys();
        for (int s = 0; s < 2; s++) {
            if (softkeys[s] >= 0) {
                Display2.switchScreen(softkeys[s], 0);
            }
        }
    }

    public int[] update(int delta) {
        if (titleAnim != null) {
            titleAnim.advance(delta);
        }
        for (int i = 0; i < anims.length; i++) {
            if (anims[i] != null) {
                anims[i].advance(delta);
            }
        }
        // The marks and arrows are static, so each instance's update advances them once more.
        AnimationPlayer[] shared = new AnimationPlayer[] { markLeft, markRight, arrowUp, arrowDown };
        for (int i = 0; i < 4; i++) {
            if (shared[i] != null) {
                shared[i].advance(delta);
            }
        }
        // Handing back the event clears it, so each key result is returned only once.
        int[] result = event;
        event = null;
        return result;
    }

    /**
     * type 0 is a press (code is a key code), 1 a release, 3 a softkey command (code is its id).
     */
    public void handleKey(int code, int type) {
        if (type == 3) {
            event = null;
            // a positive command acts on the selected item as fire does
            if (Display2.getActionType(code) == 0) {
                press(53);
            }
            // If the fire press produced an item event, that event replaces the command; otherwise
            // the command id itself is reported as {0, code}.
            if (event == null) {
                event = new int[] { 0, code };
            }
        } else if (type == 0) {
            // Presses are mapped through Display2.keyToCode; releases and other types are ignored.
            press(Display2.keyToCode(code));
        }
    }

    private void press(int key) {
        // 50 moves the selection back and 56 forward; 52 steps the selected value down, while 54
        // and 53 step it up.
        if (key == 50 || key == 56) {
            moveSelection(key == 50 ? -1 : 1);
        } else if (selected >= 0 && (key == 52 || key == 54 || key == 53)) {
            int i = selected;
            int step = key == 52 ? -1 : 1;
            switch (types[i]) {
                case ACTION:
                    // Only fire triggers an action, and only when the item has one; left and right
                    // do nothing here.
                    if (key == 53 && actions[i] != -1) {
                        event = new int[] { 1, actions[i] };
                    }
                    break;
                case CHOICE:
                    if (options[i] != null && options[i].length > 0) {
                        // Wraps around both ends: 3 options at value 0, stepping down, give (0 - 1
                        // + 3) % 3 = 2.
                        values[i] = (values[i] + step + options[i].length) % options[i].length;
                        changed(i);
                    }
                    break;
                case GAUGE:
                    // Fire leaves a gauge unchanged; the other keys move it by one, kept within 0
                    // and its maximum.
                    if (key != 53) {
                        values[i] = Math.max(0, Math.min(maxima[i], values[i] + step));
                        changed(i);
                    }
                    break;
                case PAIR:
                    // Every accepted key flips the pair, whatever its direction.
                    values[i] = values[i] == 0 ? 1 : 0;
                    changed(i);
                    break;
            }
        }
    }

    private void changed(int i) {
        // The shown text may change, so the layout is marked stale; an event follows only when the
        // item has an action.
        laidOutWidth = -1;
        if (actions[i] != -1) {
            event = new int[] { 1, actions[i] };
        }
    }

    private void moveSelection(int dir) {
        if (selected < 0) {
            // nothing to select: the keys scroll the text
            scroll += dir * lineHeight();
            clampScroll();
            return;
        }
        int n = types.length;
        int i = selected;
        // Tries at most n - 1 other slots in the given direction. With wrapping, going forward
        // from slot 3 of 4 tries (4 + 4) % 4 = 0 next; without wrapping, the search stops at the
        // end and the selection stays.
        for (int k = 1; k < n; k++) {
            int j = i + dir * k;
            if (wraps) {
                j = (j + n) % n;
            } else if (j < 0 || j >= n) {
                break;
            }
            if (isSelectable(j)) {
                selected = j;
                break;
            }
        }
        // Runs even when the selection did not move, so the item stays in view.
        revealSelection();
    }

    // ---------- layout ----------

    private TextStyle font(int kind) {
        // Precedence is the colour override, then this screen's style, then the shared default,
        // then the fallback. Kinds are 0 title, 1 label text, 2 item, 3 selected item.
        if (colourStyle != null) {
            return colourStyle;
        }
        if (styles[kind] != null) {
            return styles[kind];
        }
        if (defaultStyles[kind] != null) {
            return defaultStyles[kind];
        }
        if (fallback == null) {
            try {
                fallback = new TextStyle(null, null, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xffffff, -1);
            } catch (IOException e) {}
        }
        return fallback;
    }

    private int lineHeight() {
        return font(2).getHeight();
    }

    private int markWidth() {
        // Space kept on each side of the items for the marks: 2 pixels more than the left mark's
        // width, or 2 pixels without a mark.
        return markLeft != null ? markLeft.getWidth() + 2 : 2;
    }

    private static int iconWidth(Image[] imgs, AnimationPlayer anim) {
        // An animation takes precedence over images. A 2-pixel gap follows the icon, and only the
        // first image sets its size.
        if (anim != null) {
            return anim.getWidth() + 2;
        }
        if (imgs != null && imgs.length > 0 && imgs[0] != null) {
            return imgs[0].getWidth() + 2;
        }
        return 0;
    }

    private static int iconHeight(Image[] imgs, AnimationPlayer anim) {
        if (anim != null) {
            return anim.getHeight();
        }
        if (imgs != null && imgs.length > 0 && imgs[0] != null) {
            return imgs[0].getHeight();
        }
        return 0;
    }

    private String shownText(int i) {
        switch (types[i]) {
            case CHOICE:
                // A value outside the options shows as empty brackets. The label, when present,
                // goes on a line above, joined by the two-character break that wrapText splits on.
                String opt = options[i] != null && values[i] < options[i].length ? options[i][values[i]] : null;
                String shown = "< " + (opt == null ? "" : opt) + " >";
                return texts[i] == null ? shown : texts[i] + "\\n" + shown;
            case PAIR:
                // Value 0 shows the first string; any other value shows the second.
                return options[i][values[i] == 0 ? 0 : 1];
        }
        return texts[i];
    }

    private static String[] wrap(TextStyle style, String text, int w) {
        if (text == null || text.length() == 0) {
            // No text gives no lines, so the item's height then comes from its icon alone.
            return new String[0];
        }
        // Never wraps narrower than 8 pixels, so a very small box still yields lines.
        return style.wrapText(text, Math.max(w, 8));
    }

    private void layoutItems(int w) {
        laidOutWidth = w;
        // Item text loses both margins and both mark gaps; the title uses the full inner width.
        int textWidth = w - marginLeft - marginRight - 2 * markWidth();
        titleLines = wrap(font(0), title, w - marginLeft - marginRight);
        // Title height counts its lines and animation, then its image, plus a 4-pixel gap when any
        // of these exist. renderAt advances by the same amounts as it paints.
        titleHeight = titleLines.length * font(0).getHeight() + iconHeight(null, titleAnim);
        if (titleImage != null) {
            titleHeight += titleImage.getHeight();
        }
        if (titleHeight > 0) {
            titleHeight += 4;
        }
        int n = types.length;
        lines = new String[n][];
        itemY = new int[n];
        itemHeight = new int[n];
        int pos = 0;
        // Gap between filled items, growing by 6 pixels per spacing step: spacing 1 gives 10.
        int gap = 4 + spacing * 6;
        for (int i = 0; i < n; i++) {
            // Empty slots take no space and keep no lines.
            if (types[i] == -1) {
                continue;
            }
            TextStyle f = font(types[i] == LABEL ? 1 : 2);
            lines[i] = wrap(f, shownText(i), textWidth - iconWidth(images[i], anims[i]));
            // An item is as tall as its text or its icon, whichever is taller, and a gauge gets 10
            // more for its bar. Example: two 12-pixel lines beside a 16-pixel icon give 24, or 34
            // for a gauge; with spacing 1, the next item starts at 34.
            int h = Math.max(lines[i].length * f.getHeight(), iconHeight(images[i], anims[i]));
            if (types[i] == GAUGE) {
                h += 10;
            }
            if (pos > 0) {
                pos += gap;
            }
            itemY[i] = pos;
            itemHeight[i] = h;
            pos += h;
        }
        // Total column height, used for scrolling and by computeY.
        contentHeight = pos;
    }

    private void ensureLayout() {
        if (laidOutWidth != width) {
            layoutItems(width);
        }
    }

    private int itemsHeight() {
        // The item viewport is the box minus its margins and the title block.
        return height - marginTop - marginBottom - titleHeight;
    }

    private void clampScroll() {
        ensureLayout();
        // Keeps scroll between 0 and the overflow; a column shorter than the view always ends at
        // 0.
        scroll = Math.max(0, Math.min(scroll, contentHeight - itemsHeight()));
    }

    private void revealSelection() {
        ensureLayout();
        if (selected >= 0) {
            int view = itemsHeight();
            // Aligns the item's top when it lies above the view and its bottom when it lies below.
            // A lower item taller than the view therefore loses its top.
            if (itemY[selected] < scroll) {
                scroll = itemY[selected];
            } else if (itemY[selected] + itemHeight[selected] > scroll + view) {
                scroll = itemY[selected] + itemHeight[selected] - view;
            }
        }
        clampScroll();
    }

    /**
     * The width a popup needs for its longest line, between half and all of maxWidth.
     */
    public int computeX(int maxWidth) {
        // The title reserves no room for marks, so it starts with no extra width.
        int need = widest(font(0), title, 0);
        for (int i = 0; i < types.length; i++) {
            if (types[i] != -1) {
                TextStyle f = font(types[i] == LABEL ? 1 : 2);
                need = Math.max(need, widest(f, shownText(i), iconWidth(images[i], anims[i]) + 2 * markWidth()));
            }
        }
        need += marginLeft + marginRight;
        // Margins are added, then the result is kept between half and all of maxWidth: with
        // maxWidth 176 and a widest line of 60 plus 8 of margins, the popup gets 88.
        return Math.max(maxWidth >> 1, Math.min(need, maxWidth));
    }

    private static int widest(TextStyle f, String text, int extra) {
        int best = 0;
        if (text != null) {
            // no width limit: the lines break at '\' 'n' only
            String[] lines = f.wrapText(text, Integer.MAX_VALUE);
            for (int i = 0; i < lines.length; i++) {
                best = Math.max(best, f.stringWidth(lines[i]) + extra);
            }
        }
        return best;
    }

    public int computeY(int width, int maxHeight) {
        // Lays out at the given width and records it as the layout width. If it differs from the
        // box width, the next ensureLayout lays out again.
        layoutItems(width);
        // Full height of margins, title and items, capped at maxHeight.
        return Math.min(maxHeight, marginTop + titleHeight + contentHeight + marginBottom);
    }

    // ---------- painting ----------

    public void paint(Graphics g) {
        renderAt(g, x, y);
    }

    public void renderAt(Graphics g, int px, int py) {
        ensureLayout();
        int w = width;
        int h = height;
        // Styles 4 and 5 get a white one-pixel border on the box edge.
        if (style == 4 || style == 5) {
            if (style == 4) {
                fillGradient(g, px, py, w, h, 0x1E3BEF, 0x010151, 1);
            } else {
                g.setColor(0x010151);
                g.fillRect(px, py, w, h);
            }
            g.setColor(0xffffff);
            g.drawRect(px, py, w - 1, h - 1);
        } else if (style != 2) {
            fillGradient(g, px, py, w, h, 0x1E3BEF, 0x010151, 1);
        }
        // The caller's clip is saved here and restored at the end, since painting narrows it
        // twice.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(px, py, w, h);

        int top = py + marginTop;
        int cx = px + (w >> 1);
        if (titleHeight > 0) {
            boolean centred = (titleFlags & 1) != 0;
            if (titleAnim != null) {
                // The title animation is centred on the box by its width, then moved by its own
                // offsets.
                titleAnim.paint(g, cx - (titleAnim.getWidth() >> 1) + titleAnim.getX(), top + titleAnim.getY());
                top += titleAnim.getHeight();
            }
            if (titleImage != null) {
                g.drawImage(titleImage, cx, top, Graphics.HCENTER | Graphics.TOP);
                top += titleImage.getHeight();
            }
            TextStyle f = font(0);
            for (int l = 0; l < titleLines.length; l++) {
                if (centred) {
                    f.drawText(g, titleLines[l], cx, top, Graphics.HCENTER | Graphics.TOP);
                } else {
                    f.drawText(g, titleLines[l], px + marginLeft, top, Graphics.LEFT | Graphics.TOP);
                }
                top += f.getHeight();
            }
            // Matches the 4-pixel gap counted in titleHeight.
            top += 4;
        }

        int view = itemsHeight();
        int areaTop = top;
        // Vertical centring moves only the items; the clip and the arrows still use the view's top
        // edge.
        if ((layout & 2) != 0 && contentHeight < view) {
            top += (view - contentHeight) >> 1;
        }
        g.clipRect(px, areaTop, w, view);
        for (int i = 0; i < types.length; i++) {
            if (types[i] != -1) {
                int iy = top + itemY[i] - scroll;
                // Items partly inside the view are painted too, and the clip trims them.
                if (iy + itemHeight[i] >= areaTop && iy < areaTop + view) {
                    paintItem(g, i, px, iy, w);
                }
            }
        }
        // The clip widens back to the whole box so the arrows can sit on the view's edges.
        g.setClip(px, py, w, h);
        if (scroll > 0) {
            paintArrow(g, arrowUp, cx, areaTop, true);
        }
        // The down arrow shows while content remains below the view.
        if (scroll < contentHeight - view) {
            paintArrow(g, arrowDown, cx, areaTop + view, false);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    private void paintItem(Graphics g, int i, int px, int iy, int w) {
        boolean sel = i == selected;
        // Labels keep the text font even when selected; other items switch to the selected font.
        TextStyle f = font(types[i] == LABEL ? 1 : (sel ? 3 : 2));
        String[] ls = lines[i];
        int textW = 0;
        for (int l = 0; l < ls.length; l++) {
            textW = Math.max(textW, f.stringWidth(ls[l]));
        }
        int iconW = iconWidth(images[i], anims[i]);
        int left = px + marginLeft + markWidth();
        int right = px + w - marginRight - markWidth();
        boolean centred = (layout & 1) != 0;
        // When centred, the icon and the widest text line are centred together between the marks.
        int x0 = centred ? (left + right - iconW - textW) >> 1 : left;
        if (anims[i] != null) {
            anims[i].paint(g, x0 + anims[i].getX(), iy + anims[i].getY());
        } else if (iconW > 0) {
            Image[] imgs = images[i];
            // A selected item shows its second image when it has one.
            Image img = sel && imgs.length > 1 && imgs[1] != null ? imgs[1] : imgs[0];
            g.drawImage(img, x0, iy, Graphics.LEFT | Graphics.TOP);
        }
        int tx = x0 + iconW;
        for (int l = 0; l < ls.length; l++) {
            if (centred) {
                // Lines are centred on the widest line's middle, so shorter lines sit centred
                // under it.
                f.drawText(g, ls[l], tx + (textW >> 1), iy + l * f.getHeight(), Graphics.HCENTER | Graphics.TOP);
            } else {
                f.drawText(g, ls[l], tx, iy + l * f.getHeight(), Graphics.LEFT | Graphics.TOP);
            }
        }
        if (types[i] == GAUGE) {
            // The bar uses the 10 pixels added in layout: it is 8 pixels tall, ends at the item's
            // bottom, and spans the width between the marks.
            int barY = iy + itemHeight[i] - 8;
            int barW = right - left;
            g.setColor(0xffffff);
            g.drawRect(left, barY, barW - 1, 7);
            if (maxima[i] > 0) {
                g.setColor(sel ? 0xff0000 : 0xb13103);
                // The fill is proportional inside a 2-pixel inset: a 100-pixel bar at 3 of 10
                // fills 96 * 3 / 10 = 28 pixels. A maximum of 0 draws the frame only.
                g.fillRect(left + 2, barY + 2, (barW - 4) * values[i] / maxima[i], 4);
            }
        }
        if (sel) {
            // Marks are drawn at the item's vertical middle, at each inner margin.
            int my = iy + (itemHeight[i] >> 1);
            if (markLeft != null) {
                markLeft.paint(g, px + marginLeft, my);
            }
            if (markRight != null) {
                markRight.paint(g, px + w - marginRight, my);
            }
        }
    }

    private static void paintArrow(Graphics g, AnimationPlayer arrow, int cx, int edge, boolean up) {
        if (arrow != null) {
            arrow.paint(g, cx, edge);
            return;
        }
        // Without an arrow animation, a white triangle 10 pixels wide is drawn just inside the
        // view, pointing up at the top edge or down at the bottom edge.
        g.setColor(0xffffff);
        if (up) {
            g.fillTriangle(cx - 5, edge + 6, cx + 5, edge + 6, cx, edge + 1);
        } else {
            g.fillTriangle(cx - 5, edge - 6, cx + 5, edge - 6, cx, edge - 1);
        }
    }

    public void release() {
        // Releases this screen's animations and drops its images; the shared marks and arrows are
        // kept. Slots keep their kinds and texts, and a fresh image array of null entries lets
        // painting go on without icons.
        if (titleAnim != null) {
            titleAnim.release();
            titleAnim = null;
        }
        for (int i = 0; i < anims.length; i++) {
            if (anims[i] != null) {
                anims[i].release();
                anims[i] = null;
            }
        }
        titleImage = null;
        images = new Image[types.length][];
    }
}
