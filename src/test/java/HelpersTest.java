/*
 * Exercises static helpers and the cookie store directly, with no MIDlet running. The cookie tests
 * send real requests to a LocalServer and then read the Cookie header the server recorded. The
 * other tests call InputUtil with edge input: bad numbers and dates, empty or null strings,
 * rectangle edges, and a form built from Record objects.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.junit.Test;

/** Rules the shell and the loader rest on: cookies, dates, numbers, splitting, rectangles, form bodies. */
public class HelpersTest {

    private static String request(LocalServer server, CookieManager cookies, String path) throws Exception {
        HttpConnection c = (HttpConnection) Connector.open(server.url(path));
        cookies.applyCookies("127.0.0.1:" + server.server.getAddress().getPort(), path, c);
        // Reading the response code sends the request before the Set-Cookie headers are read.
        c.getResponseCode();
        cookies.readSetCookies("127.0.0.1", c);
        c.close();
        return server.requests().size() + " " + server.cookies.get(server.cookies.size() - 1);
    }

    @Test
    public void cookiesRoundTripWithPathDomainExpiryAndDeletion() throws Exception {
        LocalServer server = new LocalServer();
        try {
            server.pages.put("/set", "x");
            // Name and value pairs: five Set-Cookie headers on one response.
            server.headers.put("/set", new String[] {"Set-Cookie", "a=1; path=/; Secure; HttpOnly; SameSite=Lax", "Set-Cookie", "b=2; Path=/a",
                "Set-Cookie", "c=3; path=/x", "Set-Cookie", "old=4; expires=Thu, 01 Jan 1970 00:00:00 GMT",
                "Set-Cookie", "e=5; domain=.other.example; max-age=3600"});
            server.pages.put("/a/b", "x");
            server.pages.put("/del", "x");
            server.headers.put("/del", new String[] {"Set-Cookie", "a=deleted; path=/"});
            CookieManager cookies = new CookieManager();
            assertEquals("1 null", request(server, cookies, "/set"));
            // Deepest path first; expired and other-path cookies stay back; a foreign domain binds to the host;
            // attributes such as Secure are no cookies.
            assertEquals("2 b=2;a=1;e=5", request(server, cookies, "/a/b"));
            // This is the third request; its "a=deleted" with path / removes a, as the fourth
            // request shows.
            request(server, cookies, "/del");
            assertEquals("4 b=2;e=5", request(server, cookies, "/a/b"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void domainCookieReachesSubdomainsOnly() {
        CookieManager cookies = new CookieManager();
        Vector set = new Vector();
        // The second argument is the host that sent the header.
        set.addElement(CookieManager.parseSetCookie("s=1; domain=.site.example", "www.site.example"));
        // A domain without its leading dot, in another case, is the same domain.
        set.addElement(CookieManager.parseSetCookie("t=2; Domain=Site.Example", "WWW.site.example"));
        cookies.storeCookies(set);
        // The port is ignored and any subdomain matches; the bare domain, in any case, matches
        // too.
        assertEquals("s=1;t=2", cookies.getCookieHeader("img.site.example:8080", "/p"));
        assertEquals("s=1;t=2", cookies.getCookieHeader("Site.Example", "/"));
        assertEquals("", cookies.getCookieHeader("site.other", "/"));
    }

    @Test
    public void httpDatesInTheThreeFormats() {
        // The same instant in each of the three HTTP date forms. The epoch itself parses to 1, not
        // 0, so 0 is kept for failures: an unreadable date, an hour of 25, or null.
        long t = 784111777000L;
        assertEquals(t, InputUtil.parseHttpDate("Sun, 06 Nov 1994 08:49:37 GMT"));
        assertEquals(t, InputUtil.parseHttpDate("Sunday, 06-Nov-94 08:49:37 GMT"));
        assertEquals(t, InputUtil.parseHttpDate("Sun Nov  6 08:49:37 1994"));
        assertEquals(1L, InputUtil.parseHttpDate("Thu, 01 Jan 1970 00:00:00 GMT"));
        assertEquals(0L, InputUtil.parseHttpDate("soon"));
        assertEquals(0L, InputUtil.parseHttpDate("Sun, 06 Nov 1994 25:49:37 GMT"));
        assertEquals(0L, InputUtil.parseHttpDate(null));
    }

    @Test
    public void numbersAndSplitOnBadInput() {
        // Surrounding spaces and a leading '+' are accepted; bad input gives a value of at most 0
        // instead of throwing, and overflow stops at Integer.MAX_VALUE.
        assertEquals(7, InputUtil.parseInt(" +7 "));
        assertTrue(InputUtil.parseInt("x1") <= 0);
        assertTrue(InputUtil.parseInt("") <= 0);
        assertTrue(InputUtil.parseInt(null) <= 0);
        assertEquals(Integer.MAX_VALUE, InputUtil.parseInt("99999999999"));
        // Empty fields are kept; an empty string gives one empty field, and null gives none.
        assertArrayEquals(new String[] {"a", "", "b"}, InputUtil.split("a;;b", ";"));
        assertArrayEquals(new String[] {""}, InputUtil.split("", ";"));
        assertEquals(0, InputUtil.split(null, ";").length);
    }

    @Test
    public void rectangleEdges() {
        assertTrue(InputUtil.contains(10, 10, 10, 10, 5, 5));
        assertFalse(InputUtil.contains(15, 10, 10, 10, 5, 5));
        // A one-pixel overlap counts, shared edges do not, and zero width never intersects.
        assertTrue(InputUtil.intersects(0, 0, 10, 10, 9, 9, 5, 5));
        assertFalse(InputUtil.intersects(0, 0, 10, 10, 10, 0, 5, 5));
        assertFalse(InputUtil.intersects(0, 0, 10, 10, 2, 2, 0, 5));
        int[] out = new int[4];
        assertTrue(InputUtil.intersects(0, 0, 10, 10, 5, -5, 10, 10, out));
        // Clipping (5,-5,10,10) to (0,0,10,10) gives x 5, y 0, width 5, height 5.
        assertArrayEquals(new int[] {5, 0, 5, 5}, out);
    }

    /**
     * Type 12 with a subtype; the expected body shows subtype 0 sent as text, 2 only when checked,
     * 14 as its selected option, and 4 not at all.
     */
    private static Record field(int subtype, String name, String text) {
        Record r = new Record();
        r.type = 12;
        r.subtype = (byte) subtype;
        r.name = name;
        r.text = text;
        return r;
    }

    @Test
    public void formBodyTakesCheckedSelectedAndTextFields() {
        Actor page = new Actor();
        page.selectedIndex = -1;
        page.focusIndex = -1;
        page.records = new Vector();
        // Encodes to "a+b%26%C3%A9": a space becomes '+', '&' becomes %26, and é becomes its two
        // UTF-8 bytes.
        page.records.addElement(field(0, "q", "a b&é"));
        Record on = field(2, "c", "1");
        on.checked = true;
        page.records.addElement(on);
        page.records.addElement(field(2, "off", "1"));
        Record select = field(14, "s", null);
        select.content = new byte[] {0};
        select.options = new Vector();
        select.options.addElement(new Object[] {"A", "a"});
        select.options.addElement(new Object[] {"B", "b"});
        // Selection index 1 sends "b", the second element of option B's pair.
        select.selection = new int[] {1};
        page.records.addElement(select);
        page.records.addElement(field(4, "go", "Go"));
        Record other = field(0, "x", "y");
        // Form 1 is left out because encodeForm is asked for form 0.
        other.formIndex = 1;
        page.records.addElement(other);
        assertEquals("q=a+b%26%C3%A9&c=1&s=b", InputUtil.encodeForm(page, 0));
    }
}
