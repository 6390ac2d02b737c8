/*
 * Runs a carousel of link screens. initMenu reads a four-column table of string and image ids,
 * builds a link list from a separator-joined property, and makes one screen per non-null link plus
 * two fixed screens, one shown for "nolink" entries and one after a failed open. updateMenu is
 * called each frame and returns 0 while the menu stays, 1 after a URL was opened and 2 to leave.
 * onKey moves between items and forwards keys, and paintMenu draws the shown screen with bobbing
 * arrows when there is more than one link. All state is static, so there is one menu at a time.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LinkMenu implements Runnable {

    private static ScreenListener currentScreen;

    private static ScreenListener[] menuItems;

    private static String currentUrl;

    /**
     * Index of the shown screen: 0 or more is a menu item, -1 the exit screen, -2 the linkScreen;
     * it lags activeIndex until updateMenu switches.
     */
    private static int focusIndex;

    /**
     * Requested screen, using the same encoding; the next updateMenu shows it.
     */
    private static int activeIndex;

    private static int lastLinkIndex;

    private static boolean checking;

    public static int tickCount;

    private static String[] links;

    private static ScreenListener exitScreen;

    private static ScreenListener linkScreen;

    private static Image arrowLeft;

    private static Image arrowRight;

    private static int linkCode;

    private static int[][] menuData;

    private static int linkCount;

    /**
     * initMenu or buildMenu must have set links and menuItems first.
     */
    public static int updateMenu(int delta) {
        GameMidlet.resetFrameTiming();
        int result = 0;
        tickCount += delta;
        if (links.length == 0) {
            return 2;
        }
        if (menuItems == null) {
        }
        ScreenListener next = null;
        if (activeIndex >= 0) {
            next = menuItems[activeIndex];
        } else if (activeIndex == -1) {
            next = exitScreen;
        } else if (activeIndex == -2) {
            next = linkScreen;
        }
        // The call that switches screens only shows the new one and copies activeIndex into
        // focusIndex; updates start on the following call.
        if (currentScreen != null && currentScreen == next) {
            int[] values = currentScreen.update(delta);
            if (values != null) {
                // On a fixed screen, closing the linkScreen returns to the item that led there,
                // and closing the exit screen ends with 2.
                if (focusIndex < 0) {
                    if (focusIndex == -2) {
                        activeIndex = lastLinkIndex;
                    } else {
                        result = 2;
                    }
                } else if (values[1] == linkCode) {
                    currentUrl = links[focusIndex];
                    // A "nolink" entry shows the linkScreen instead, and a failed open shows the
                    // exit screen.
                    if (currentUrl.equals("nolink")) {
                        lastLinkIndex = focusIndex;
                        activeIndex = -2;
                    } else if (GameMidlet.openUrl(currentUrl)) {
                        result = 1;
                    } else {
                        activeIndex = -1;
                    }
                } else {
                    result = 2;
                }
            }
        } else {
            focusIndex = activeIndex;
            currentScreen = next;
            currentScreen.show();
        }
        // Either ending resets both indices to 0 and drops the screens and arrows, so initMenu
        // must run again before reuse.
        if (result != 0) {
            focusIndex = 0;
            activeIndex = 0;
            Display2.clearSoftKeys();
            currentScreen = null;
            menuItems = null;
            exitScreen = null;
            linkScreen = null;
            arrowLeft = null;
            arrowRight = null;
        }
        return result;
    }

    public static void paintMenu(Graphics g) {
        if (focusIndex < 0) {
            if (focusIndex == -1) {
                exitScreen.renderAt(g, 0, 0);
            }
            if (focusIndex == -2) {
                linkScreen.renderAt(g, 0, 0);
            }
            return;
        }
        if (currentScreen != null) {
            int offset = 0;
            if (linkCount > 1) {
                offset = arrowRight.getWidth() + 5;
            }
            currentScreen.renderAt(g, offset, 0);
            if (focusIndex > -1) {
                if (linkCount > 1) {
                    // bob runs 0 to 4, one step per 120 units of tickCount: at 480 it is 4 and at
                    // 600 back to 0, so the arrows drift outward up to 4 pixels and snap back.
                    int bob = (tickCount / 120) % 5;
                    // Anchors 6 and 10 are VCENTER|LEFT and VCENTER|RIGHT.
                    g.drawImage(arrowLeft, 5 - bob, Display2.getHeight() / 2, 6);
                    g.drawImage(arrowRight, Display2.getWidth() - 5 + bob, Display2.getHeight() / 2, 10);
                }
            }
        }
    }

    public static void onKey(int keyCode, int event) {
        if (currentScreen != null) {
            if (menuItems != null) {
                int key = 0;
                // Only event 0 is mapped; other events leave key 0, which moves nothing but is
                // still forwarded.
                if (event == 0) {
                    key = Display2.keyToCode(keyCode);
                }
                // Code 52 steps back and 54 forward, wrapping at both ends, only while an item is
                // shown; the next updateMenu swaps screens.
                if (focusIndex >= 0) {
                    if (key == 52) {
                        activeIndex--;
                        if (activeIndex < 0) {
                            activeIndex = menuItems.length - 1;
                        }
                    } else if (key == 54) {
                        activeIndex++;
                        if (activeIndex > menuItems.length - 1) {
                            activeIndex = 0;
                        }
                    }
                }
            }
            currentScreen.handleKey(keyCode, event);
        }
    }

    /**
     * checking stays false while the request runs; on failure the exit screen is requested.
     */
    public void run() {
        checking = false;
        if (!GameMidlet.openUrl(currentUrl)) {
            activeIndex = -1;
        }
        checking = true;
    }

    public static String[] buildLinks() {
        String data = Display2.getProperty(5);
        if (data == null) {
            return new String[] { "none" };
        }
        int count = 0;
        int start = 0;
        int separatorIndex = 0;
        // The first pass counts segments: a trailing separator adds none and an empty string gives
        // zero. For "p!.!!.!q", separators sit at 1 and 4, so the count is 3.
        while (start < data.length()) {
            ++count;
            separatorIndex = data.indexOf("!.!", start);
            if (separatorIndex == -1) {
                break;
            }
            start = separatorIndex + "!.!".length();
        }
        String[] result = new String[count];
        int pos = 0;
        String lang = Display2.getString(468);
        for (int index = 0; index < count; ++index) {
            int end = data.indexOf("!.!", pos);
            if (end == -1) {
                end = data.length();
            }
            String link;
            // In the second pass an empty segment becomes "nolink" and "none" becomes null. Other
            // segments get aid, clk, car and lng appended where their names are absent. "p!.!!.!q"
            // gives p with parameters, "nolink" and q with parameters.
            if (pos < end) {
                link = data.substring(pos, end);
                if ("none".equals(link)) {
                    result[index] = null;
                } else if ("nolink".equals(link)) {
                    result[index] = "nolink";
                } else {
                    if (link.indexOf("aid=") == -1) {
                        link = link + "&aid=1104";
                    }
                    if (link.indexOf("clk=") == -1) {
                        link = link + "&clk=0";
                    }
                    if (link.indexOf("car=") == -1) {
                        link = link + "&car=" + Display2.getProperty(2);
                    }
                    if (link.indexOf("lng") == -1) {
                        link = link + "&lng=" + lang;
                    }
                    result[index] = link;
                }
            } else {
                result[index] = "nolink";
            }
            // A non-empty application property named by a fixed prefix and the index replaces the
            // entry after trimming; "none" or a value equal to property 25 turns it into null.
            String override = Display2.getAppProperty("DCHOC-GMG-" + index);
            if (override != null && !override.equals("")) {
                String trimmed = override.trim();
                if (trimmed.equals("none") || trimmed.equals(Display2.getProperty(25))) {
                    trimmed = null;
                }
                result[index] = trimmed;
            }
            pos = end + "!.!".length();
        }
        return result;
    }

    /**
     * Layout is a signed byte count, then count records of four ints, stored column by column in
     * menuData[field][entry]; a count above 127 reads as negative.
     */
    private static void loadMenuData() {
        byte[] bytes = Display2.loadData(131075);
        ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
        DataInputStream dataStream = new DataInputStream(byteStream);
        try {
            byte count = dataStream.readByte();
            menuData = new int[4][count];
            for (int entry = 0; entry < count; ++entry) {
                for (int field = 0; field < 4; ++field) {
                    menuData[field][entry] = dataStream.readInt();
                }
            }
            dataStream.close();
            byteStream.close();
        } catch (IOException ex) {
        }
    }

    public static void initMenu() {
        loadMenuData();
        // The same code 34 is passed below as the link code that updateMenu compares against.
        Display2.registerCommand(34, 467, null, 0);
        String[] labels = buildLinks();
        // Column 1 holds label ids, 3 image ids, 0 sub-label ids and 2 sub-image ids.
        loadMenuItems(menuData[1], menuData[3], menuData[0], menuData[2], labels, 34, 5);
    }

    /**
     * buildMenu indexes these arrays by link position, so links must not be longer than labelIds.
     */
    public static void loadMenuItems(int[] labelIds, int[] imageIds, int[] subLabelIds, int[] subImageIds, String[] links, int code,
            int position) {
        int length = labelIds.length;
        String[] labels = new String[length];
        Image[] images = new Image[length];
        String[] subLabels = new String[length];
        Image[] subImages = new Image[length];
        for (int i = 0; i < length; ++i) {
            labels[i] = Display2.getString(labelIds[i]);
            images[i] = Display2.getImage(imageIds[i]);
            subLabels[i] = Display2.getString(subLabelIds[i]);
            subImages[i] = Display2.getImage(subImageIds[i]);
        }
        buildMenu(labels, images, subLabels, subImages, links, code, position);
    }

    public static void buildMenu(String[] labels, Image[] images, String[] subLabels, Image[] subImages, String[] links, int code,
            int position) {
        LinkMenu.links = links;
        linkCount = 0;
        for (int k = 0; k < links.length; ++k) {
            if (links[k] != null) {
                ++linkCount;
            }
        }
        linkCode = code;
        int iconWidth = 0;
        // Arrows load only for more than one link; each item's width then shrinks by both arrow
        // widths plus 10.
        if (linkCount > 1) {
            arrowLeft = Display2.getImage(65536);
            arrowRight = Display2.getImage(65537);
            iconWidth = arrowLeft.getWidth() + arrowRight.getWidth() + 10;
        }
        LinkMenu.links = new String[linkCount];
        menuItems = new ScreenListener[linkCount];
        int slot = 0;
        // Null links are dropped along with their labels and images, keeping order: links {a,
        // null, b} give two items, built from entries 0 and 2.
        for (int index = 0; index < links.length; ++index) {
            if (links[index] != null) {
                LinkMenu.links[slot] = links[index];
                int hasSub = 0;
                Image icon = null;
                if (images != null && images[index] != null) {
                    icon = images[index];
                }
                String label = null;
                if (labels != null && labels[index] != null) {
                    label = labels[index];
                }
                Image subIcon = null;
                if (subImages != null && subImages[index] != null) {
                    subIcon = subImages[index];
                    hasSub = 1;
                }
                String subLabel = null;
                if (subLabels != null && subLabels[index] != null) {
                    String rawSub = subLabels[index];
                    subLabel = rawSub + Display2.getSymbol(2);
                }
                ScreenListener item = GameMidlet.getInstance()
                    .createScreen();
                item.drawSprite(1, 2, hasSub);
                item.addText(label, icon, 0);
                // With a sub-image, the image takes slot 0 and the sub-label slot 1; without one,
                // the sub-label takes slot 0.
                if (subIcon != null) {
                    item.setItem(0, 1, null, new Image[] { subIcon }, 0);
                    item.setItem(1, 1, subLabel, null, 0);
                } else {
                    item.setItem(0, 1, subLabel, null, 0);
                }
                item.moveTo(code, 0);
                item.moveTo(position, 1);
                item.setAnchor(Display2.getWidth() - iconWidth, Display2.getHeight());
                menuItems[slot] = item;
                ++slot;
            }
        }
        // linkScreen and exitScreen share this title and differ only in their body string.
        String title = Display2.getString(459);
        linkScreen = GameMidlet.getInstance()
            .createScreen();
        linkScreen.drawSprite(1, 1, 0);
        linkScreen.addText(title, null, 0);
        linkScreen.setItem(0, 1, Display2.getString(469), null, 0);
        linkScreen.moveTo(1, 0);
        linkScreen.setAnchor(Display2.getWidth(), Display2.getHeight());
        exitScreen = GameMidlet.getInstance()
            .createScreen();
        exitScreen.drawSprite(1, 1, 0);
        exitScreen.addText(title, null, 0);
        exitScreen.setItem(0, 1, Display2.getString(458), null, 0);
        exitScreen.moveTo(1, 0);
        exitScreen.setAnchor(Display2.getWidth(), Display2.getHeight());
    }
}
