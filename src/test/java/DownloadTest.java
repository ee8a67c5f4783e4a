/*
 * Checks saving link targets as files in the emulated file system, using a slow local server so a
 * transfer can still be paused while it runs. /ranges.bin answers Range requests with 206, and
 * /whole.bin always sends the full 60000 bytes with 200. save selects a link, runs action 47,
 * accepts the proposed name and returns the new Connection from ContentPane.downloads, while
 * waitState polls its state. closeList runs after every test: it leaves the download list, pauses
 * what remains and clears the list, so no transfer carries into the next test.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/** Save Target As (action 47), the download list (mode -122), pause/resume and the exit question. */
public class DownloadTest {
    static LocalServer server;
    static MidletHarness h;
    static Application app;
    static File root;
    static byte[] body = new byte[60000];

    /** Sends body slowly (3000 bytes per 40 ms); with ranges it honours "Range: bytes=N-". */
    static HttpHandler slow(final boolean ranges) {
        return new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String range = ranges ? ex.getRequestHeaders().getFirst("Range") : null;
                // substring(6, length - 1) drops "bytes=" and the trailing '-', so "bytes=21000-"
                // gives 21000.
                int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.length() - 1));
                if (ranges) {
                    ex.getResponseHeaders().add("Accept-Ranges", "bytes");
                }
                // The length is what remains, e.g. 39000 for a start of 21000.
                ex.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
                OutputStream out = ex.getResponseBody();
                try {
                    // 60000 bytes in 3000-byte chunks, 40 ms apart, take at least 800 ms, which
                    // leaves time to pause.
                    for (int i = from; i < body.length; i += 3000) {
                        out.write(body, i, Math.min(3000, body.length - i));
                        out.flush();
                        Thread.sleep(40);
                    }
                    out.close();
                } catch (Exception e) {
                }
            }
        };
    }

    @BeforeClass
    public static void start() throws Exception {
        for (int i = 0; i < body.length; i++) {
            // A non-repeating pattern, so bytes appended at the wrong offset fail the array
            // comparison.
            body[i] = (byte) (i * 31 + i / 7);
        }
        System.setProperty("microedition.io.file.FileConnection.version", "1.0");
        root = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");
        root.mkdirs();
        server = new LocalServer();
        server.server.createContext("/ranges.bin", slow(true));
        server.server.createContext("/whole.bin", slow(false));
        server.pages.put("/p.html", "<html><head><title>P</title></head><body>"
                + "<a href=\"/ranges.bin\">one</a> <a href=\"/whole.bin\">two</a></body></html>");
        h = MidletHarness.start("download", "Home-URL: " + server.url("/p.html") + "\n");
        app = WebClient.browser;
        final CommandDispatcher d = app.getActiveDispatcher();
        // Links can only be selected once the page is loaded, holds more than one element and has
        // been laid out.
        assertTrue(MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                Actor p = d.getResolvedCurrentItem();
                return p != null && p.isLoaded() && p.elementCount > 1 && p.viewHeight > 0;
            }
        }, 5000));
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @After
    public void closeList() throws Exception {
        // At most three presses, so the loop ends even if the list does not close.
        for (int i = 0; i < 3 && app.getActiveDispatcher().hook instanceof ContentPane; i++) {
            h.key(-7);
        }
        for (int i = 0; i < ContentPane.downloads.size(); i++) {
            ((Connection) ContentPane.downloads.elementAt(i)).pause();
        }
        ContentPane.downloads.removeAllElements();
    }

    /** Selects link n of the page, saves its target under the proposed name and returns the download. */
    static Connection save(int link) throws Exception {
        Actor page = app.getActiveDispatcher().getResolvedCurrentItem();
        // Clearing the selection makes link + 1 presses select link n, e.g. one press for link 0.
        page.selectedIndex = -1;
        for (int i = 0; i <= link; i++) {
            h.key(-2);
        }
        app.execute((byte) 47);
        h.settle();
        TextBox box = (TextBox) h.current();
        // Fires the save command on the name box, as if the user accepted the proposed name.
        h.access.commandAction(app.saveCommand, box);
        h.settle();
        final Connection c = (Connection) ContentPane.downloads.lastElement();
        assertTrue(MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                // Returns only after bytes have arrived and the download list has been laid out.
                return c.received > 0 && ContentPane.shown.page.viewHeight > 0;
            }
        }, 5000));
        return c;
    }

    static void waitState(final Connection c, final int state) throws Exception {
        assertTrue(MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return c.state == state;
            }
        }, 10000));
        h.settle();
    }

    @Test
    public void savesPausesResumesAndKeepsTheFileWhole() throws Exception {
        Connection c = save(0);
        assertEquals("file:///c/ranges.bin", c.path);
        assertTrue(app.getActiveDispatcher().hook instanceof ContentPane);
        // Kind -122 marks a running entry; it becomes -123 once the download finishes.
        assertEquals(-122, ContentPane.shown.page.itemKinds[0]);
        assertEquals(0, ContentPane.shown.getSelectedState());

        // menu '1' Pause Download: the file holds what was received
        h.key(-6);
        h.key(49);
        assertEquals(1, ContentPane.shown.getSelectedState());
        // Gives in-flight data time to stop, so that received and the file length can be compared.
        Thread.sleep(200);
        long kept = c.received;
        assertTrue(kept < body.length);
        assertEquals(kept, new File(root, "ranges.bin").length());

        // menu '2' Resume asks for the rest and appends it
        h.key(-6);
        h.key(50);
        waitState(c, 3);
        assertEquals(-123, ContentPane.shown.page.itemKinds[0]);
        // The resumed part was appended at the right offset, so the file matches the body exactly.
        assertArrayEquals(body, Files.readAllBytes(new File(root, "ranges.bin").toPath()));

        // menu '3' Remove Task empties the list: nothing selected
        h.key(-6);
        h.key(51);
        assertEquals(0, ContentPane.downloads.size());
        // -2 is the selected state of an empty list.
        assertEquals(-2, ContentPane.shown.getSelectedState());
    }

    @Test
    public void pauseWithoutRangesAsksAndResumeStartsOver() throws Exception {
        Connection c = save(1);
        h.key(-6);
        h.key(49);
        // the question is up and the download still runs; OK pauses it
        assertEquals(1, app.getActiveDispatcher().popupMode);
        assertTrue(c.isConnected());
        h.key(-6);
        assertEquals(1, c.state);
        h.key(-6);
        h.key(50);
        waitState(c, 3);
        assertArrayEquals(body, Files.readAllBytes(new File(root, "whole.bin").toPath()));
    }

    @Test
    public void exitWhileDownloadingAsksAboutTheDownload() throws Exception {
        Connection c = save(0);
        app.execute((byte) -127);
        h.settle();
        // Action -127 opens the exit question, which mentions the running download.
        assertTrue(popup().startsWith("Downloading Files"));
        h.key(-7);
        c.pause();
        h.key(-7);
        app.execute((byte) -127);
        h.settle();
        // With the only download paused, the exit question no longer mentions downloading.
        assertFalse(popup().startsWith("Downloading Files"));
        h.key(-7);
    }

    /** The lines of the question on screen. */
    static String popup() throws Exception {
        // popupLines is private, so it is read by reflection.
        Field f = Application.class.getDeclaredField("popupLines");
        f.setAccessible(true);
        Vector lines = (Vector) f.get(app);
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            b.append(lines.elementAt(i)).append(' ');
        }
        return b.toString();
    }
}
