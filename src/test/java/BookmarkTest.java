/*
 * Checks bookmarks through the whole browser by serving three pages from a local HTTP server, two
 * of which share the title "Page A", and pressing keys through the harness. start loads the home
 * page once for the class. emptyStore deletes the bookmark record store and drops
 * MenuCache.bookmarks before each test, so every test begins with no bookmarks. show and shown
 * block until a page is fully loaded before the next key is sent, and titles reads the names on
 * the bookmark list page in display order.
 */
import static org.junit.Assert.*;


import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Bookmarks: adding (with the overwrite question), the list page, open, delete, remove all, the store. */
public class BookmarkTest {
    /**
     * Shared by all tests: one server and one running MIDlet serve the whole class.
     */
    static LocalServer server;
    static MidletHarness h;
    static Application app;
    static CommandDispatcher d;

    @BeforeClass
    public static void start() throws Exception {
        server = new LocalServer();
        server.pages.put("/a.html", "<html><head><title>Page A</title></head><body>A</body></html>");
        server.pages.put("/a2.html", "<html><head><title>Page A</title></head><body>A2</body></html>");
        server.pages.put("/b.html", "<html><head><title>Page B</title></head><body>B</body></html>");
        h = MidletHarness.start("bookmark", "Home-URL: " + server.url("/a.html") + "\n");
        app = WebClient.browser;
        d = app.getActiveDispatcher();
        // The home page must be on screen before any test presses keys, or the first quick menu
        // would act on an empty view.
        shown(server.url("/a.html"));
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Before
    public void emptyStore() throws Exception {
        try {
            // Index 1 of Settings.storeNames is "bookmarks"; the exception is ignored when no such
            // store exists yet.
            RecordStore.deleteRecordStore(Settings.storeNames[1]);
        } catch (Exception e) {
        }
        // Without this the cached list from the previous test would be reused instead of the now
        // empty store.
        MenuCache.bookmarks = null;
    }

    /** Loads path through the real loader and waits until its page is shown. */
    static void show(String path) throws Exception {
        app.load(d, server.url(path), null, 0, null);
        shown(server.url(path));
    }

    static void shown(final String url) throws Exception {
        assertTrue(MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                Actor page = d.getResolvedCurrentItem();
                // Checks that request is null as well as the location, because a page may already
                // carry its location while the loader is still busy.
                return page != null && app.request == null && url.equals(page.location);
            }
        }, 5000));
        h.settle();
    }

    /** '#' then a digit of the quick menu: 4 = Bookmark (add), 2 = the bookmark list. */
    static void quick(int digit) throws Exception {
        h.key('#');
        // '0' + digit gives the key code of the digit, e.g. 4 gives 52, the code of '4'.
        h.key('0' + digit);
    }

    static String titles() {
        Actor list = d.getResolvedCurrentItem();
        assertTrue(list.controller instanceof MenuCache);
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < list.elementCount; i++) {
            // Every row on the list has kind -120, and itemRefs maps the row to its index in
            // records.
            assertEquals(-120, list.itemKinds[i]);
            b.append(((Record) list.records.elementAt(list.itemRefs[i])).name).append(';');
        }
        return b.toString();
    }

    @Test
    public void bookmarkTwoPagesOpenOneDeleteOneKeepTheRest() throws Exception {
        show("/a.html");
        quick(4);
        show("/b.html");
        quick(4);
        quick(2);
        // Entries appear in the order they were added.
        assertEquals("Page A;Page B;", titles());

        h.key(-2);
        h.key(-5);
        // Waiting for b.html shows that these two keys opened the second entry.
        shown(server.url("/b.html"));

        quick(2);
        h.key(-6);
        h.key('2');
        // Deleting asks first; -6 then confirms it.
        assertEquals(1, d.popupMode);
        h.key(-6);
        assertEquals("Page B;", titles());

        // Dropping the cache and reopening the list proves the delete reached the record store.
        MenuCache.bookmarks = null;
        quick(2);
        assertEquals("Page B;", titles());
    }

    @Test
    public void sameNameIsOverwrittenOnlyAfterYes() throws Exception {
        show("/a.html");
        quick(4);
        show("/a2.html");
        quick(4);
        // The second page has the same title, so adding it raises the overwrite question instead
        // of a new entry.
        assertEquals(1, d.popupMode);
        h.key(-7);
        quick(2);
        assertEquals("Page A;", titles());
        Actor list = d.getResolvedCurrentItem();
        // After -7 the old entry still points at a.html.
        assertEquals(server.url("/a.html"), ((Record) list.records.elementAt(0)).text);

        // Leaves the list so that the next add acts on a2.html again, which the final check
        // confirms.
        d.navigateIfAllowed((byte) -1);
        quick(4);
        h.key(-6);
        quick(2);
        assertEquals(server.url("/a2.html"), ((Record) d.getResolvedCurrentItem().records.elementAt(0)).text);
    }

    @Test
    public void deleteAndRemoveAllAskFirst() throws Exception {
        show("/a.html");
        quick(4);
        show("/b.html");
        quick(4);
        quick(2);
        // Delete is offered and then declined, so both entries stay.
        h.key(-6);
        h.key('2');
        h.key(-7);
        assertEquals("Page A;Page B;", titles());

        h.key(-6);
        // Menu '3' is remove all, which also asks first.
        h.key('3');
        assertEquals(1, d.popupMode);
        h.key(-7);
        assertEquals("Page A;Page B;", titles());
        h.key(-6);
        h.key('3');
        h.key(-6);
        assertEquals("", titles());

        MenuCache.bookmarks = null;
        // With the cache dropped, findItem reloads from the store and gets an empty vector, so
        // slot 0 holds nothing.
        assertNull(MenuCache.findItem(0));
        assertEquals(0, MenuCache.bookmarks.size());
    }
}
