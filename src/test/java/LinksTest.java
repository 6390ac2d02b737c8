import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.io.ConnectionNotFoundException;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * More games (state 26): the link pages from property 5 and the link table 131075, a request the
 * device refuses (text 458), and a request the device takes (the MIDlet ends). Headless
 * MicroEmulator takes every platformRequest: it only logs the URL, nothing connects. The methods
 * run in name order on one launch; the last one ends it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LinksTest {
    static String requested;

    /** The shown link page's title and its first item. */
    static String page() {
        Object p = Emu.get(LinkMenu.class, "currentScreen");
        return Emu.get(p, "title") + "|" + ((String[]) Emu.get(p, "texts"))[0];
    }

    /** The left and the right softkey's commands. */
    static String softkeys() {
        return Display2.getSetting(1) + "|" + Display2.getSetting(3);
    }

    /** The device of the emulator, with platformRequest answered by refuse or passed on. */
    static void device(final MicroEmulator device, final boolean refuse) {
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                if (m.getName().equals("platformRequest")) {
                    requested = (String) args[0];
                    if (refuse) {
                        throw new ConnectionNotFoundException(requested);
                    }
                }
                try {
                    return m.invoke(device, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        }));
    }

    @Test
    public void a_theLinkPagesComeFromProperty5AndTheLinkTable() {
        Emu.start();
        Emu.toMainMenu();
        Emu.select(1);
        MenusTest.waitFor(26);
        String[] links = (String[]) Emu.get(LinkMenu.class, "links");
        assertEquals(2, links.length);
        assertTrue(links[0], links[0].startsWith("http://127.0.0.1/more/1?id=1&aid=1104&clk=0&car=0&lng="));
        assertTrue(links[1], links[1].startsWith("http://127.0.0.1/more/2?id=2&"));
        String sub = Display2.getString(445) + Display2.getSymbol(2);
        assertEquals(Display2.getString(440) + "|" + sub, page());
        assertEquals("the visit is kept", 1, Display2.loadRecord("settings")[4]);
        Emu.key('6');
        Emu.frames(3);
        assertEquals(Display2.getString(441) + "|" + sub, page());
        // the pages wrap both ways
        Emu.key('6');
        Emu.frames(3);
        assertEquals(Display2.getString(440) + "|" + sub, page());
        Emu.key('4');
        Emu.frames(3);
        assertEquals(Display2.getString(441) + "|" + sub, page());
        assertEquals("Open on the left, Back on the right", "34|5", softkeys());
        // an empty link shows text 469 with its OK alone; OK comes back to the page and its softkeys
        links[1] = "nolink";
        Emu.command(34);
        Emu.frames(3);
        assertEquals(Display2.getString(459) + "|" + Display2.getString(469), page());
        assertEquals("1|-1", softkeys());
        Emu.command(1);
        Emu.frames(3);
        assertEquals(Display2.getString(441) + "|" + sub, page());
        assertEquals("34|5", softkeys());
        Emu.command(5);
        MenusTest.waitFor(0);
        // after a visit the main menu offers more games as item 6 instead of item 1
        assertNull(((String[]) Emu.get(Emu.menu(), "texts"))[1]);
        assertEquals(6, Emu.menu().getSelection());
    }

    @Test
    public void b_aRequestTheDeviceRefusesShowsText458() {
        Emu.select(6);
        MenusTest.waitFor(26);
        MicroEmulator device = MIDletBridge.getMicroEmulator();
        device(device, true);
        try {
            Emu.command(34);
            Emu.frames(5);
        } finally {
            MIDletBridge.setMicroEmulator(device);
        }
        assertTrue(requested.startsWith("http://127.0.0.1/more/1?"));
        assertEquals(Display2.getString(459) + "|" + Display2.getString(458), page());
        assertFalse(GameMidlet.getInstance().destroyed);
        Emu.command(1);
        MenusTest.waitFor(0);
    }

    @Test
    public void c_aRequestTheDeviceTakesEndsTheMidlet() {
        Emu.select(6);
        MenusTest.waitFor(26);
        Emu.key('6');
        Emu.frames(3);
        requested = null;
        device(MIDletBridge.getMicroEmulator(), false);
        Emu.command(34);
        for (int i = 0; i < 100 && !GameMidlet.getInstance().destroyed; i++) {
            Emu.sleep(20);
        }
        assertTrue(GameMidlet.getInstance().destroyed);
        assertTrue(requested, requested.startsWith("http://127.0.0.1/more/2?"));
    }
}
