import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 9 (windows) and job 17 (pointer: soft-key labels, title bar, scroll bar). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WindowsTest {
    static LocalServer server;
    static MidletHarness h;
    static Application app;

    @BeforeClass
    public static void start() throws Exception {
        server = new LocalServer();
        StringBuffer lines = new StringBuffer();
        for (int i = 0; i < 40; i++) {
            lines.append("<p>Line ").append(i).append("</p>");
        }
        server.pages.put("/index.html", "<title>Home</title><p><a href=\"/two.html\">Two</a></p>" + lines);
        server.pages.put("/two.html", "<title>Two</title><p>2</p>");
        h = MidletHarness.start("WindowsTest", "Home-URL: " + server.url("/index.html") + "\n");
        app = WebClient.browser;
        waitForTitle(0, "Home");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    static Actor page(int window) {
        return ((CommandDispatcher) app.tabs.elementAt(window)).getResolvedCurrentItem();
    }

    static void waitForTitle(final int window, final String title) throws Exception {
        assertTrue(title, MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() throws Exception {
                h.settle();
                return page(window) != null && title.equals(page(window).getTitle());
            }
        }, 10000));
    }

    static int active() {
        return app.tabs.indexOf(app.getActiveDispatcher());
    }

    @Test
    public void a_newNextBackgroundCloseAndCloseOthers() throws Exception {
        // Menu, '2' Tabs, '1' New Tab: an empty second window takes the input.
        h.key(-6);
        h.key('2');
        h.key('1');
        assertEquals(2, app.tabs.size());
        assertEquals(1, active());
        assertNull(page(1));
        h.key('0');
        waitForTitle(1, "Home");
        assertEquals(1, ((CommandDispatcher) app.tabs.elementAt(0)).items.size());
        h.key('3');
        assertEquals(0, active());
        // Select the link with Down, then Menu, '2' Tabs, '6' "Open in Backgrnd": a third window loads it behind.
        h.key(-2);
        h.key(-6);
        h.key('2');
        h.key('6');
        assertEquals(3, app.tabs.size());
        assertEquals(0, active());
        waitForTitle(2, "Two");
        h.key(-8);
        assertEquals(2, app.tabs.size());
        assertEquals("Home", page(active()).getTitle());
        app.execute((byte) 25);
        h.settle();
        assertEquals(1, app.tabs.size());
        h.key(-8);
        assertEquals(1, app.tabs.size());
    }

    @Test
    public void b_pointerOnSoftKeysTitleBarAndScrollBar() throws Exception {
        int bar = (Application.toolbarBounds[0] + Application.toolbarBounds[1]) / 2;
        h.tap(3, bar);
        assertEquals(1, app.mainMenu.state);
        h.tap(Application.screenWidth - 3, bar);
        assertEquals(0, app.mainMenu.state);
        app.execute((byte) 23);
        h.settle();
        h.tap(3, Application.headerBounds[1] / 2);
        assertEquals(0, active());
        h.tap(Application.screenWidth - 3, Application.headerBounds[1] / 2);
        assertEquals(1, active());
        h.key(-8);
        // Dragging the scroll-bar thumb 10 px down scrolls the page in proportion to the free track
        // (a press beside the thumb would page by a whole screen instead).
        final Actor p = page(0);
        assertEquals(0, p.scrollY);
        assertTrue(MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return p.trackHeight > 0; // the scroll bar has been painted
            }
        }, 3000));
        int x = Application.screenWidth - 2;
        h.access.pointerPressed(x, Application.contentAreaTop + 3);
        h.access.pointerDragged(x, Application.contentAreaTop + 13);
        h.access.pointerReleased(x, Application.contentAreaTop + 13);
        h.settle();
        final int v = p.viewHeight, c = p.contentHeight;
        assertTrue(MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return p.scrollY == 10 * (c - v) / (v - Math.max(10, v * v / c));
            }
        }, 3000));
        assertSame(app, h.current());
    }

    @Test
    public void c_largeFontMenuRowsTakeTaps() throws Exception {
        // With the large font the menu is wider than the screen; it keeps x 0, so taps still hit.
        app.execute((byte) 56);
        // the page shown loads again in the new size; the menu opens once it is in
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return app.request == null;
            }
        }, 5000);
        assertEquals(16, page(active()).font);
        h.key(-6);
        Field root = Menu.class.getDeclaredField("root");
        Field cursor = Menu.class.getDeclaredField("cursor");
        root.setAccessible(true);
        cursor.setAccessible(true);
        final MenuItem tabs = ((MenuItem) root.get(app.mainMenu)).child.next;
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return tabs.left != -1; // -1 until the menu is painted
            }
        }, 3000);
        h.settle();
        assertTrue(tabs.left >= 0);
        h.tap(20, tabs.top + tabs.height / 2);
        assertEquals(1, app.mainMenu.state);
        assertSame(tabs, ((MenuItem) cursor.get(app.mainMenu)).parent);
    }
}
