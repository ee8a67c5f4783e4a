import static org.junit.Assert.*;


import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Text dialogs, select lists, find in page, copy and paste, through the real MIDlet. */
public class FormEditTest {
    static MidletHarness h;
    static Application app;
    static LocalServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new LocalServer();
        StringBuffer filler = new StringBuffer();
        for (int i = 0; i < 30; i++) {
            filler.append("<p>Filler line ").append(i).append("</p>");
        }
        server.pages.put("/form.html", "<html><head><title>F</title></head><body><a href=\"/b.html\">Link B</a>"
                + "<form action=\"/s\"><input name=\"q\" value=\"old\"><select name=\"c\"><option value=\"a\">A"
                + "<option value=\"b\">B</select><input type=\"submit\" value=\"Go\"><select name=\"m\" multiple><option value=\"x\">X"
                + "<option value=\"y\">Y</select></form>" + filler
                + "<p>the needle is here</p></body></html>");
        server.pages.put("/s", "<html><body>sent</body></html>");
        server.pages.put("/b.html", "<html><head><title>B</title></head><body>b</body></html>");
        StringBuffer wrapped = new StringBuffer("<title>W</title>");
        for (int i = 0; i < 12; i++) {
            wrapped.append("<p>para").append(i).append(" runs on over more than one line of the narrow screen</p>");
        }
        server.pages.put("/wrap.html", wrapped.toString());
        StringBuffer longValue = new StringBuffer();
        for (int i = 0; i < 1200; i++) {
            longValue.append((char) ('a' + i % 26));
        }
        server.pages.put("/long.html", "<title>L</title><form><input name=\"l\" maxlength=\"2000\" value=\""
                + longValue + "\"></form>");
        server.pages.put("/find", "<html><head><title>R</title></head><body>results</body></html>");
        h = MidletHarness.start("formedittest", "Home-URL: " + server.url("/form.html") + "\nSearch-URL: "
                + server.url("/find?q=") + "\n");
        app = WebClient.browser;
    }

    static Actor page() {
        return app.getActiveDispatcher().getResolvedCurrentItem();
    }

    /** Back to the canvas, and the form page loaded afresh. */
    @Before
    public void open() throws Exception {
        if (h.current() != app) {
            h.access.commandAction(app.cancelCommand, h.current());
        }
        final Actor old = page();
        if (old != null) {
            app.load(app.getActiveDispatcher(), server.url("/form.html"), null, 0, null);
        }
        assertTrue(MidletHarness.waitFor(() -> page() != null && page() != old && page().isLoaded()
                && page().elementCount > 0, 5000));
        h.settle();
    }

    /** Moves the selection down until it is on an element of this kind and subtype. */
    static void focus(int kind, int subtype) throws Exception {
        int start = page().selectedIndex;
        for (int k = 0; k < 10; k++) {
            Actor p = page();
            int i = p.selectedIndex;
            if (i > start && p.itemKinds[i] == kind && p.itemStates[i] == subtype) {
                return;
            }
            h.key(-2);
        }
        fail("no element " + kind + "/" + subtype);
    }

    static TextBox editor() throws Exception {
        h.key(-5);
        assertTrue(h.current() instanceof TextBox);
        return (TextBox) h.current();
    }

    /** A text field is edited in a TextBox and a select list choice is made; the form sends both. */
    @Test
    public void editedFieldAndChosenOptionAreSubmitted() throws Exception {
        focus(12, 0);
        TextBox box = editor();
        assertEquals("old", box.getString());
        h.access.commandAction(app.clearCommand, box);
        h.settle();
        assertEquals("", box.getString());
        box.setString("new text");
        h.access.commandAction(app.saveCommand, box);
        h.settle();
        assertSame(app, h.current());

        focus(12, 14);
        h.key(-5);
        List list = (List) h.current();
        assertEquals("B", list.getString(1));
        list.setSelectedIndex(1, true);
        h.access.commandAction(List.SELECT_COMMAND, list);
        h.settle();
        assertSame(app, h.current());

        focus(12, 4);
        h.key(-5);
        assertTrue(MidletHarness.waitFor(() -> server.requests().contains("GET /s?q=new+text&c=b"), 5000));
    }

    /** Cancel leaves the field as it was. */
    @Test
    public void cancelKeepsTheValue() throws Exception {
        focus(12, 0);
        TextBox box = editor();
        box.setString("dropped");
        h.access.commandAction(app.cancelCommand, box);
        h.settle();
        assertSame(app, h.current());
        assertEquals("old", ((Record) page().records.elementAt(page().itemRefs[page().selectedIndex])).text);
    }

    /** Copied link address is pasted into a field; a saved text comes back from the input history. */
    @Test
    public void copiedTextIsPastedAndHistoryPicked() throws Exception {
        focus(4, 0);
        h.key(-6);
        h.key(51); // Tools
        h.key(49); // Copy
        h.key(50); // Selected Links
        assertEquals(server.url("/b.html"), Application.clipboard);

        focus(12, 0);
        TextBox box = editor();
        h.access.commandAction(app.clearCommand, box);
        h.access.commandAction(app.insertCommand, box);
        h.settle();
        assertEquals(server.url("/b.html"), box.getString());
        h.access.commandAction(app.saveCommand, box);
        h.settle();

        box = editor();
        h.access.commandAction(app.clearCommand, box);
        h.access.commandAction(app.historyCommand, box);
        h.settle();
        List history = (List) h.current();
        int i = history.size() - 1;
        assertEquals(server.url("/b.html"), history.getString(i));
        history.setSelectedIndex(i, true);
        h.access.commandAction(List.SELECT_COMMAND, history);
        h.settle();
        assertSame(box, h.current());
        assertEquals(server.url("/b.html"), box.getString());
    }

    /** Copy > Current Screen takes the wrapped paragraphs on the screen, not those scrolled off it. */
    @Test
    public void currentScreenCopiesTheWrappedTextShown() throws Exception {
        app.load(app.getActiveDispatcher(), server.url("/wrap.html"), null, 0, null);
        assertTrue(MidletHarness.waitFor(() -> "W".equals(page().title) && page().isLoaded(), 5000));
        h.settle();
        h.key(-6);
        h.key(51); // Tools
        h.key(49); // Copy
        h.key(51); // Current Screen
        assertTrue(Application.clipboard, Application.clipboard.startsWith("para0 runs on"));
        assertFalse(Application.clipboard, Application.clipboard.contains("para11"));
    }

    /** A value longer than the editor takes, within the field's maxlength, opens cut to the editor's size. */
    @Test
    public void longValueOpensCutToTheEditorSize() throws Exception {
        app.load(app.getActiveDispatcher(), server.url("/long.html"), null, 0, null);
        assertTrue(MidletHarness.waitFor(() -> "L".equals(page().title) && page().isLoaded(), 5000));
        h.settle();
        focus(12, 0);
        assertEquals(app.maxTextLength, editor().getString().length());
    }

    /** The editor's messages are shown over it; the editor then comes back with the text typed. */
    @Test
    public void emptyClipboardMessageShowsOverTheEditor() throws Exception {
        Application.clipboard = null;
        focus(12, 0);
        TextBox box = editor();
        box.setString("typed");
        h.access.commandAction(app.insertCommand, box);
        h.settle();
        Alert alert = (Alert) h.current();
        assertEquals(WebClient.messageStrings[34], alert.getString());
        h.access.commandAction(Alert.DISMISS_COMMAND, alert);
        h.settle();
        assertSame(box, h.current());
        assertEquals("typed", box.getString());
    }

    /** Find in Page (main menu) selects the element with the text and scrolls to it. */
    @Test
    public void findMovesToTheMatch() throws Exception {
        h.key(-6);
        h.key(51); // Tools
        h.key(50); // Find in Page
        TextBox box = (TextBox) h.current();
        box.setString("needle");
        h.access.commandAction(app.saveCommand, box);
        h.settle();
        Actor p = page();
        assertTrue(p.selectedIndex > 0);
        assertEquals("the needle is here", app.getActiveDispatcher().getFullText(p).substring(
                app.getActiveDispatcher().getFullText(p).indexOf("the needle")));
        assertTrue(p.offsetY > 0);
    }

    /** A multiple select keeps every checked option (saved with OK), and the form sends them all. */
    @Test
    public void multipleSelectSendsEveryCheckedOption() throws Exception {
        focus(12, 4);
        focus(12, 14);
        h.key(-5);
        List list = (List) h.current();
        list.setSelectedIndex(1, true);
        h.access.commandAction(app.saveCommand, list);
        h.settle();
        assertSame(app, h.current());
        h.key(-1);
        h.key(-5);
        assertTrue(MidletHarness.waitFor(() -> server.requests().contains("GET /s?q=old&c=a&m=y"), 5000));
    }

    /** Enter URL ('#' '0') loads the address typed; Quick Search ('#' '5') loads the search for the words. */
    @Test
    public void urlAndSearchDialogsLoad() throws Exception {
        h.key(35);
        h.key(48);
        TextBox box = (TextBox) h.current();
        assertEquals("http://", box.getString());
        box.setString(server.url("/b.html"));
        h.access.commandAction(app.saveCommand, box);
        h.settle();
        assertTrue(MidletHarness.waitFor(() -> "B".equals(page().title) && page().isLoaded(), 5000));
        h.key(35);
        h.key(53);
        box = (TextBox) h.current();
        box.setString("two words");
        h.access.commandAction(app.saveCommand, box);
        h.settle();
        assertTrue(MidletHarness.waitFor(() -> "R".equals(page().title) && page().isLoaded(), 5000));
        assertTrue(server.requests().contains("GET /find?q=two+words"));
    }
}
