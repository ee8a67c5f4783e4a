import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Menus: the main menu (left soft key), the quick menu ('#'), the context menus and their enable rules. */
public class MenuTest {
    static MidletHarness h;
    static Application app;
    static LocalServer server;
    static String[] m = WebClient.menuLabels;

    @BeforeClass
    public static void start() throws Exception {
        server = new LocalServer();
        server.pages.put("/links.html", "<html><head><title>L</title></head><body><p>Intro text</p>"
                + "<a href=\"/b.html\">Link B</a></body></html>");
        h = MidletHarness.start("menutest", "Home-URL: " + server.url("/links.html") + "\n");
        app = WebClient.browser;
        assertTrue(MidletHarness.waitFor(() -> page() != null && page().isLoaded() && page().elementCount > 0, 5000));
        h.settle();
    }

    static Actor page() {
        return app.getActiveDispatcher().getResolvedCurrentItem();
    }

    /** Closes open menus and every window but the first (the loaded page). */
    @Before
    public void reset() throws Exception {
        while (app.mainMenu.state == 1 || app.quickMenu.state == 1 || app.getActiveDispatcher().activeMenu != null) {
            h.key(-7);
        }
        while (app.tabs.size() > 1) {
            app.execute((byte) 24);
            h.settle();
        }
    }

    static MenuItem item(Menu menu, String label) throws Exception {
        Field f = Menu.class.getDeclaredField("items");
        f.setAccessible(true);
        Vector items = (Vector) f.get(menu);
        for (int i = 0; i < items.size(); i++) {
            MenuItem e = (MenuItem) items.elementAt(i);
            if (label.equals(e.text)) {
                return e;
            }
        }
        throw new AssertionError(label);
    }

    static void tap(MenuItem e) throws Exception {
        assertTrue(MidletHarness.waitFor(() -> e.left >= 0, 3000));
        h.tap(e.left + 4, e.top + e.height / 2);
    }

    /** Left soft key opens the main menu; keys move and choose (the first use shows its hint), digits choose. */
    @Test
    public void leftSoftKeyOpensMainMenuAndKeysChoose() throws Exception {
        h.key(-6);
        assertEquals(1, app.mainMenu.state);
        h.key(-2); // down to Tabs
        h.key(-5); // into its submenu
        h.key(-5); // New Tab
        assertEquals(0, app.mainMenu.state);
        assertEquals(2, app.tabs.size());
        Field f = Application.class.getDeclaredField("message");
        f.setAccessible(true);
        assertEquals(WebClient.helpHints[4], f.get(app));
        h.key(-6);
        h.key(50); // '2' Tabs
        h.key(49); // '1' New Tab
        assertEquals(3, app.tabs.size());
    }

    /** Taps on the painted rows open a submenu and choose an entry. */
    @Test
    public void tapsChooseInTheMainMenu() throws Exception {
        h.key(-6);
        tap(item(app.mainMenu, m[2])); // Tools
        tap(item(app.mainMenu, m[60])); // Quick Menu (action 120)
        assertEquals(0, app.mainMenu.state);
        assertEquals(1, app.quickMenu.state);
    }

    /** '#' opens the quick menu; '2' there opens the bookmark list (action 4). */
    @Test
    public void hashThenTwoOpensTheBookmarkList() throws Exception {
        app.execute((byte) 23);
        h.key(35);
        assertEquals(1, app.quickMenu.state);
        h.key(50);
        assertEquals(0, app.quickMenu.state);
        assertTrue(page() != null && page().controller instanceof MenuCache);
    }

    /** A long press on a link opens its context menu, whose "Selected Links" copies the address. */
    @Test
    public void longPressOnLinkOpensLinkMenu() throws Exception {
        Actor p = page();
        int link = 1;
        assertEquals(4, p.itemKinds[link]);
        int x = Math.abs(p.itemX[link]) + 2 - p.scrollX + p.left;
        int y = Math.abs(p.itemY[link]) + 2 - p.scrollY + p.top;
        h.access.pointerPressed(x, y);
        Thread.sleep(900);
        h.access.pointerReleased(x, y);
        h.settle();
        Menu menu = app.getActiveDispatcher().activeMenu;
        assertTrue(menu == app.linkMenu || menu == app.textMenu);
        assertEquals(1, menu.state);
        assertTrue(item(menu, m[37]).enabled);
        h.key(menu == app.linkMenu ? 50 : 51); // Selected Links
        assertEquals(server.url("/b.html"), Application.clipboard);
    }

    /** updateSelectable: entries whose action cannot apply now are disabled, and enabled when it can. */
    @Test
    public void rulesEnableAndDisableEntries() throws Exception {
        h.key(-6);
        h.key(49); // Navigation, on the loaded page with no history
        assertFalse(item(app.mainMenu, m[22]).enabled); // Back
        assertTrue(item(app.mainMenu, m[13]).enabled); // Refresh: the page has a target
        h.key(42);
        h.key(50); // Tabs, one window
        assertFalse(item(app.mainMenu, m[24]).enabled);
        assertFalse(item(app.mainMenu, m[56]).enabled);
        h.key(-7);
        h.key(35);
        assertFalse(item(app.quickMenu, WebClient.shortcutLabels[3]).enabled); // Previous Tab
        h.key(51); // '3' on a disabled entry is ignored
        assertEquals(1, app.quickMenu.state);
        h.key(-7);

        app.execute((byte) 23); // an empty second window
        h.key(-6);
        h.key(49);
        assertFalse(item(app.mainMenu, m[13]).enabled); // nothing to refresh
        h.key(42);
        h.key(50);
        assertTrue(item(app.mainMenu, m[24]).enabled);
        h.key(-7);
        h.key(35);
        assertTrue(item(app.quickMenu, WebClient.shortcutLabels[3]).enabled);
        h.key(-7);

        Settings.fontSize = 1;
        h.key(-6);
        h.key(52); // Preferences
        h.key(50); // Font Size
        assertFalse(item(app.mainMenu, WebClient.settingsStrings[2]).enabled); // the current size
        assertTrue(item(app.mainMenu, m[62]).enabled);
    }
}
