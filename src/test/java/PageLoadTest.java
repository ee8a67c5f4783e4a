/*
 * Runs the real MIDlet once against a local server holding fixed pages, headers and forms, then
 * checks links, history, cookies, form submission, the error page, text wrapping and scrolling.
 * Each test loads its own page through the browser's active dispatcher with open, which waits
 * until that page's title is shown and loading has ended. Tests then drive the MIDlet with harness
 * key and tap events. Results are read either from the page model (the Actor's per-element arrays)
 * or from what the server recorded: request lines, bodies and cookies. The server, the harness and
 * the browser's history are static and shared by all tests, so history grows from one test to the
 * next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Pages loaded by the real MIDlet from a local server: links, history, cookies, forms, errors, layout. */
public class PageLoadTest {
    static LocalServer server;
    static MidletHarness h;

    /**
     * The %s takes the form method. Both submit tests expect exactly q=a+b&h=x&c=1&s=b&go=Go, so
     * the space in "a b" is sent as "+", the checked box and the selected option B are included,
     * and the unnamed reset input adds nothing.
     */
    static final String FORM = "<title>Form</title><form action=\"/result\" method=\"%s\">"
            + "<input type=text name=q value=\"a b\"><input type=hidden name=h value=x>"
            + "<input type=checkbox name=c value=1 checked><select name=s><option value=a>A<option value=b selected>B</select>"
            + "<input type=submit name=go value=Go><input type=reset></form>";

    @BeforeClass
    public static void start() throws Exception {
        server = new LocalServer();
        server.pages.put("/index.html", "<html><head><title>Home</title></head><body><p>Welcome <b>home</b>.</p>"
                + "<p><a href=\"page2.html\">Second page</a></p></body></html>");
        server.pages.put("/page2.html", "<title>Second</title><p>Two</p><a href=\"/index.html\">Back home</a>");
        server.pages.put("/cookie.html", "<title>Cookie</title>");
        // The headers map holds a header name and value sent with the page at that path;
        // cookieIsSentBack expects sid=42 to return on the next request.
        server.headers.put("/cookie.html", new String[] {"Set-Cookie", "sid=42; path=/"});
        server.pages.put("/get.html", String.format(FORM, "get"));
        server.pages.put("/post.html", String.format(FORM, "post"));
        server.pages.put("/result", "<title>Result</title>");
        server.pages.put("/change.html", "<title>Change</title><form action=\"/result\" method=post>"
                + "<input type=checkbox name=c value=1 onchange=\"this.form.submit()\"></form>");
        // Forty words ("word0 " to "word39 ") are used as both the paragraph and the link text, so
        // both must span several rows.
        StringBuffer words = new StringBuffer();
        for (int i = 0; i < 40; i++) {
            words.append("word").append(i).append(' ');
        }
        server.pages.put("/long.html", "<title>Long</title><p>" + words + "</p><a href=\"/page2.html\">" + words + "</a>");
        // The JAD's Home-URL points at the local home page, and start returns once the browser
        // canvas is current.
        h = MidletHarness.start("PageLoadTest", "Home-URL: " + server.url("/index.html") + "\n");
        // The home load started by the MIDlet itself must end before any test starts its own load.
        waitFor("Home");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /**
     * Read afresh on every call, so it follows whichever window is active.
     */
    static CommandDispatcher window() {
        return WebClient.browser.getActiveDispatcher();
    }

    static Actor page() {
        return window().getResolvedCurrentItem();
    }

    /**
     * The browser may still be null early on, hence the null check. A page whose title already
     * matches still fails the condition while the dispatcher is in active mode. Settling
     * afterwards lets the final paint run before the page is returned.
     */
    static Actor waitFor(final String title) throws Exception {
        assertTrue("page " + title, MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                CommandDispatcher d = WebClient.browser == null ? null : window();
                return d != null && d.getResolvedCurrentItem() != null && title.equals(page().title) && !d.isActiveMode();
            }
        }, 10000));
        h.settle();
        return page();
    }

    static Actor open(String path, String title) throws Exception {
        WebClient.browser.load(window(), server.url(path), null, 0, null);
        return waitFor(title);
    }

    /**
     * Returns the first element with the given kind and state whose width is not zero, so
     * zero-width elements are skipped; returns -1 when none matches.
     */
    static int find(Actor p, int kind, int state) {
        for (int i = 0; i < p.elementCount; i++) {
            if (p.itemKinds[i] == kind && p.itemStates[i] == state && p.itemWidth[i] != 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Selects the element directly and then sends key -5, the key these tests use to activate the
     * selection.
     */
    static void fire(Actor p, int element) throws Exception {
        p.selectedIndex = (short) element;
        h.key(-5);
    }

    @Test
    public void homePageFollowLinkRefreshAndBack() throws Exception {
        Actor home = open("/index.html", "Home");
        int link = find(home, 4, 0);
        assertEquals(server.url("/page2.html"), CommandDispatcher.getLinkInfo(home, link)[0]);
        // Key -2 must move the selection onto the link, as the next assertion checks.
        h.key(-2);
        assertEquals(link, home.selectedIndex);
        h.key(-5);
        final Actor second = waitFor("Second");
        assertTrue(server.requests().contains("GET /page2.html"));
        // Refresh ('*') loads the page again in place of its own entry, so Back still leads home.
        h.key('*');
        // A new Actor for the same page shows that the refresh replaced the entry; key '7' is then
        // expected to return to Home.
        assertTrue(MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return page() != second && !window().isActiveMode();
            }
        }, 10000));
        h.key('7');
        assertEquals("Home", page().title);
    }

    @Test
    public void firstTapSelectsSecondTapFollows() throws Exception {
        Actor home = open("/index.html", "Home");
        int link = find(home, 4, 0);
        int x = home.itemX[link] + 2;
        // Converts page coordinates to screen coordinates (content area top plus the item's y
        // minus the scroll) and goes 2 px inside the item.
        int y = Application.contentAreaTop + home.itemY[link] - home.scrollY + 2;
        // The selection is cleared first, so the first tap is seen to select the link without
        // following it.
        home.selectedIndex = -1;
        h.tap(x, y);
        assertEquals(link, home.selectedIndex);
        assertEquals("Home", page().title);
        h.tap(x, y);
        waitFor("Second");
    }

    @Test
    public void keyMoveEndsTheTapFocus() throws Exception {
        Actor home = open("/index.html", "Home");
        int link = find(home, 4, 0);
        h.tap(home.itemX[link] + 2, Application.contentAreaTop + home.itemY[link] - home.scrollY + 2);
        assertEquals(link, home.focusIndex);
        h.key(-2);
        // A tap sets focusIndex to the tapped link, and a key press resets it to -1.
        assertEquals(-1, home.focusIndex);
    }

    @Test
    public void checkboxWithOnchangeSendsItsForm() throws Exception {
        Actor form = open("/change.html", "Change");
        fire(form, find(form, 12, 2));
        waitFor("Result");
        // requests and bodies are indexed in parallel, so the last body belongs to the submit just
        // made.
        assertEquals("c=1", server.bodies.get(server.requests().size() - 1));
    }

    @Test
    public void cookieIsSentBack() throws Exception {
        open("/cookie.html", "Cookie");
        open("/page2.html", "Second");
        assertEquals("sid=42", server.cookies.get(server.cookies.size() - 1));
    }

    @Test
    public void formSubmitsByGet() throws Exception {
        Actor form = open("/get.html", "Form");
        fire(form, find(form, 12, 4));
        waitFor("Result");
        assertTrue(server.requests().contains("GET /result?q=a+b&h=x&c=1&s=b&go=Go"));
    }

    @Test
    public void formSubmitsByPost() throws Exception {
        Actor form = open("/post.html", "Form");
        fire(form, find(form, 12, 4));
        waitFor("Result");
        int last = server.requests().size() - 1;
        assertEquals("POST /result", server.requests().get(last));
        assertEquals("q=a+b&h=x&c=1&s=b&go=Go", server.bodies.get(last));
    }

    @Test
    public void resetRestoresTheDefaults() throws Exception {
        Actor form = open("/get.html", "Form");
        // itemRefs maps an element index to its Record in records; the three records are the text
        // field, the checkbox and the select.
        Record text = (Record) form.records.elementAt(form.itemRefs[find(form, 12, 0)]);
        Record box = (Record) form.records.elementAt(form.itemRefs[find(form, 12, 2)]);
        Record select = (Record) form.records.elementAt(form.itemRefs[find(form, 12, 14)]);
        text.text = "changed";
        // Firing the checkbox toggles it off from its checked default, so box.checked being true
        // later proves the reset restored it.
        fire(form, find(form, 12, 2));
        select.selection[0] = 0;
        fire(form, find(form, 12, 5));
        assertEquals("a b", text.text);
        assertTrue(box.checked);
        // Index 1 is option B, the one marked selected in FORM.
        assertEquals(1, select.selection[0]);
    }

    @Test
    public void missingPageShowsTheErrorPage() throws Exception {
        Actor error = open("/missing.html", WebClient.errorPageStrings[0]);
        boolean code = false;
        for (int i = 0; i < error.textChunks.size(); i++) {
            // The error page is expected to hold a text chunk equal to the third error string
            // followed by " 404".
            code |= new String((char[]) error.textChunks.elementAt(i)).equals(WebClient.errorPageStrings[2] + " 404");
        }
        assertTrue(code);
    }

    @Test
    public void textWrapsAtTheWidthAndLongLinksFormOneGroup() throws Exception {
        Actor p = open("/long.html", "Long");
        // Rows must end before the scroll bar.
        int right = Application.screenWidth - Application.scrollBarWidth;
        // the paragraph is one element over several rows, broken between words, no row wider than the page
        assertTrue(p.itemWidth[0] < 0 && p.itemY[0] < 0);
        // Two ints stored in data at the element's offset plus 16 and plus 12 index its wrap table
        // and its text chunk.
        int[] table = (int[]) p.wrapTables[InputUtil.readInt(p.data, p.dataOffsets[0] + 16)];
        char[] chars = (char[]) p.textChunks.elementAt(InputUtil.readInt(p.data, p.dataOffsets[0] + 12));
        assertTrue(table[0] > 3);
        // table[0] bounds the loop and each table[k] ends row k, with row 1 starting at 0.
        // table[0] > 3 therefore means at least three rows are checked. Row 1 starts at -itemX[0]
        // and later rows at x 2.
        for (int k = 1, start = 0; k < table[0]; start = table[k++]) {
            String row = new String(chars, start, table[k] - start).trim();
            assertTrue(row, (k == 1 ? -p.itemX[0] : 2) + InputUtil.stringWidth(p.font, row) <= right);
            assertTrue(row, row.startsWith("word") && Character.isDigit(row.charAt(row.length() - 1)));
        }
        // the link is one element per row, all with the same link: fire on the last piece follows it
        int first = find(p, 4, 0);
        int last = first;
        // Extends last while the next element belongs to the same group; last > first + 1 requires
        // at least three pieces.
        while (InputUtil.isSameGroup(p, first, last + 1)) {
            last++;
        }
        assertTrue(last > first + 1);
        assertTrue(p.itemY[last] > p.itemY[first] && p.itemX[last] + p.itemWidth[last] <= right);
        // contentHeight - viewHeight is the largest scroll, so the last piece is in view before it
        // is fired.
        p.scrollY = p.offsetY = p.contentHeight - p.viewHeight;
        fire(p, last);
        waitFor("Second");
    }

    @Test
    public void keysScrollThePageAndTopBottomJumps() throws Exception {
        final Actor p = open("/long.html", "Long");
        assertTrue(p.contentHeight > p.viewHeight && p.scrollY == 0);
        h.key('6');
        assertTrue(MidletHarness.waitFor(() -> p.scrollY > 0, 3000));
        // '#' followed by '9' must reach the bottom, which is the largest scroll.
        h.key('#');
        h.key('9');
        assertTrue(MidletHarness.waitFor(() -> p.scrollY == p.contentHeight - p.viewHeight, 3000));
    }

    @Test
    public void historyKeepsTheLimit() throws Exception {
        // Opens limit + 2 pages, alternating between two URLs so every load is new. For example, a
        // maxHistoryIndex of 9 gives a limit of 10: twelve loads, ten entries kept, the last at
        // index 9.
        int limit = InputUtil.maxHistoryIndex() + 1;
        for (int i = 0; i < limit + 2; i++) {
            open(i % 2 == 0 ? "/index.html" : "/page2.html", i % 2 == 0 ? "Home" : "Second");
        }
        assertEquals(limit, window().items.size());
        assertEquals(limit - 1, window().selectedIndex);
    }
}
