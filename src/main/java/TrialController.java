/*
 * Shows a count-limited set of three text screens, configured by Display2 properties 10, 11 and
 * 12, and acts on the item the user picks. The constructor reads the settings and increments a
 * counter kept in the "pc" record. handleInput builds the screens lazily through reset, shows the
 * one at screenIndex and maps the item id it gets back to an action, to opening the link, or to
 * closing the application. hasItem and tick change screenIndex from outside, and the next
 * handleInput call shows the new screen. Without property 10, most methods do nothing or return
 * fixed values.
 */
import javax.microedition.lcdui.Graphics;

public class TrialController
    implements Runnable, Component
{
    private ScreenListener screen;
    private ScreenListener[] screens;
    private String linkUrl;
    private int screenIndex = 0;
    private int elapsed;
    private int timeout;
    private boolean waiting;
    private int count;
    private int limit;
    private boolean linkEnabled;
    private boolean active;
    private boolean exited;

    /**
     * Property 11 is a number of seconds, stored as milliseconds: "30" becomes 30000. If property
     * 12 is missing or 0, the counter is skipped entirely.
     */
    public TrialController()
    {
        linkUrl = Display2.getProperty(10);
        active = linkUrl != null;
        // A null link also counts as enabled here, but active is then false, so the flag has no
        // effect.
        linkEnabled = !"nolink".equals(linkUrl);
        String timeoutText = Display2.getProperty(11);
        if(timeoutText != null)
            timeout = Integer.parseInt(timeoutText) * 1000;
        String limitText = Display2.getProperty(12);
        if(limitText != null)
        {
            limit = Integer.parseInt(limitText);
            if(limit != 0)
            {
                // Increment the stored counter; past the limit the second screen comes first
                byte[] data = Display2.loadRecord("pc");
                // The counter is one signed byte, so it stops at 127 instead of wrapping.
                if(data != null)
                    count = data[0];
                else
                    data = new byte[1];
                if(count < 127)
                    count++;
                data[0] = (byte)count;
                Display2.saveRecord("pc", data, 1);
                // With limit 3, the fourth run stores count 4 and starts on the second screen.
                if(count > limit)
                    screenIndex = 1;
            }
        }
    }

    /**
     * Key 2 resumes Display2 and goes back to screen 0 or 1, using the same count test as the
     * constructor. Key 4 ends the timeout wait and selects screen 2.
     */
    public boolean hasItem(int key)
    {
        if(!active)
            return false;
        if(key == 2)
        {
            Display2.resume();
            if(count > limit)
                screenIndex = 1;
            else
                screenIndex = 0;
            return true;
        }
        if(key == 4)
        {
            waiting = false;
            screenIndex = 2;
            return true;
        }
        return false;
    }

    public int handleInput(int delta)
    {
        if(!active)
            return 2;
        if(exited)
            return 0;
        int action = 0;
        // The first call only builds and shows a screen and returns 0; updates start on the next
        // call.
        if(screens == null)
            reset();
        if(screen != null && screen == screens[screenIndex])
        {
            // The ids checked below are the ones reset registers with moveTo: 1, 5, 6 and 24.
            int[] is = screen.update(delta);
            if(is != null)
            {
                if(is[1] == 1)
                {
                    waiting = true;
                    action = 4;
                } 
                else if(is[1] == 24)
                {
                    GameMidlet.openUrl(linkUrl);
                    exited = true;
                } 
                else if(is[1] == 5)
                {
                    waiting = true;
                    action = 4;
                } 
                else if(is[1] == 6)
                    exited = true;
            }
        } else
        {
            screen = screens[screenIndex];
            screen.show();
        }
        // Dropping the screens makes the next call rebuild them through reset, starting again from
        // screen 0.
        if(action != 0)
        {
            screenIndex = 0;
            Display2.resume();
            screen = null;
            screens = null;
        }
        // Exceptions from destroyApp are swallowed. exited stays set, so later calls return 0 at
        // once.
        if(exited)
            try
            {
                GameMidlet.getInstance().destroyApp(false);
            }
            catch(Exception exception) { }
        return action;
    }

    public void paintComponent(Graphics graphics)
    {
        if(!active)
            return;
        if(screen != null)
            screen.renderAt(graphics, 0, 0);
    }

    public void onKeyEvent(int x, int y)
    {
        if(!active || exited)
            return;
        if(screen != null)
            screen.handleKey(x, y);
    }

    public void run()
    {
    }

    public void reset()
    {
        String header = Display2.getString(470);
        String result;
        if(limit > 0)
        {
            // The remaining count is limit - count + 1, so limit 5 and count 2 show 4. The "\\n"
            // here is a backslash followed by n, not a newline character.
            header = header + "\\n" + Display2.format(Display2.getString(471), new String[] {
                "" + (limit - count + 1)
            });
            if(count > limit)
                result = Display2.getString(472);
            else
                result = Display2.getString(473);
        } else
        {
            result = Display2.getString(473);
        }
        String body;
        String footer;
        if(linkEnabled)
        {
            // Command 24 matches the id that handleInput answers by opening linkUrl.
            Display2.registerCommand(24, 474, null, 0);
            body = result + "\\n" + Display2.getString(475);
            footer = Display2.getString(476);
        } else
        {
            footer = Display2.getString(477);
            body = result + "\\n" + footer;
        }
        screens = new ScreenListener[3];
        int style = 0;
        String title = Display2.getString(478);
        screens[0] = GameMidlet.getInstance().createScreen();
        screens[0].drawSprite(1, 2, style);
        screens[0].addText(title, null, 0);
        screens[0].setItem(1, 1, header, null, 0);
        screens[0].moveTo(1, 0);
        screens[0].setAnchor(Display2.getWidth(), Display2.getHeight());
        screens[1] = GameMidlet.getInstance().createScreen();
        screens[1].drawSprite(1, 2, style);
        screens[1].addText(title, null, 0);
        screens[1].setItem(1, 1, body, null, 0);
        if(linkEnabled)
            screens[1].moveTo(24, 0);
        screens[1].moveTo(6, 1);
        screens[1].setAnchor(Display2.getWidth(), Display2.getHeight());
        screens[2] = GameMidlet.getInstance().createScreen();
        screens[2].drawSprite(1, 2, style);
        screens[2].addText(title, null, 0);
        screens[2].setItem(1, 1, footer, null, 0);
        if(linkEnabled)
            screens[2].moveTo(24, 0);
        // Past the limit, screen 2 offers id 6, which makes handleInput exit. Otherwise it offers
        // id 5, which handleInput treats like id 1.
        if(count > limit)
            screens[2].moveTo(6, 1);
        else
            screens[2].moveTo(5, 1);
        screens[2].setAnchor(Display2.getWidth(), Display2.getHeight());
    }

    /**
     * Counts only while waiting and with a nonzero timeout. Once elapsed passes the timeout,
     * screen 1 is selected and event 5 is posted.
     */
    public void tick(int delta)
    {
        if(!waiting || timeout == 0)
            return;
        elapsed += delta;
        if(elapsed > timeout)
        {
            screenIndex = 1;
            waiting = false;
            GameMidlet.getInstance().postEvent(5);
        }
    }

    public String getTitle()
    {
        if(!active)
            return null;
        else
            return Display2.getString(479);
    }

    public int getVariant()
    {
        if(active)
            return 4;
        else
            return 2;
    }
}
