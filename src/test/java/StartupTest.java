/*
 * Checks the MIDlet's start, pause and resume, then its exit confirmation, through the harness.
 * Tests run in name order because the second one ends the MIDlet. A repaint listener is added
 * before run, so even the first frames are recorded. It saves each frame's centre pixel, which the
 * first test uses to see the startup screen followed by the browser.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.MutableImage;

/** Job 1 (start, pause, resume, exit) and job 10 (the confirmation popup: cancel drops, OK resumes). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupTest {
    static LocalServer server;
    static MidletHarness h;
    /** Centre pixel of every painted frame. */
    static final List<Integer> centres = new ArrayList<Integer>();

    @BeforeClass
    public static void start() throws Exception {
        server = new LocalServer();
        server.pages.put("/index.html", "<title>Home</title><p>Hi</p>");
        // A frame listener is added before the MIDlet starts.
        h = new MidletHarness();
        ((NoUiDisplayComponent) h.getDisplayComponent()).addDisplayRepaintListener(new DisplayRepaintListener() {
            // Called on the display's painting thread for each frame; getRGB reads the single
            // centre pixel.
            public void repaintInvoked(MutableImage image) {
                int[] rgb = new int[1];
                image.getRGB(rgb, 0, 1, image.getWidth() / 2, image.getHeight() / 2, 1, 1);
                // The list is shared with the test thread, so both lock it.
                synchronized (centres) {
                    // The alpha byte is masked off so values compare as plain RGB.
                    centres.add(rgb[0] & 0xffffff);
                }
            }
        });
        // run is called on this instance, not through start, so the listener above is already
        // registered.
        h.run(MidletHarness.jad("StartupTest", "Home-URL: " + server.url("/index.html") + "\n"));
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void a_startShowsStartupScreenThenBrowserWithHomePage() throws Exception {
        assertTrue(MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                Actor page = WebClient.browser.getActiveDispatcher().getResolvedCurrentItem();
                return page != null && "Home".equals(page.getTitle());
            }
        }, 10000));
        assertTrue(h.current() instanceof Application);
        synchronized (centres) {
            // The first frame in the colour the test treats as the startup screen.
            int startup = centres.indexOf(Integer.valueOf(0x1F3A5F));
            assertTrue("startup screen painted " + centres, startup >= 0);
            // A frame after the last startup-coloured frame shows that something else was painted
            // afterwards.
            assertTrue("browser painted after it", centres.lastIndexOf(Integer.valueOf(0x1F3A5F)) < centres.size() - 1);
        }
        // Resume after a pause shows the startup canvas, which hands over to the browser.
        WebClient.instance.pauseApp();
        WebClient.instance.startApp();
        assertTrue(MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() throws Exception {
                // Settling on each poll lets the queued handover to the browser run.
                h.settle();
                return h.current() == WebClient.browser;
            }
        }, 5000));
    }

    @Test
    public void b_exitAsksFirstCancelKeepsRunningOkEnds() throws Exception {
        CommandDispatcher d = WebClient.browser.getActiveDispatcher();
        MIDletAccess running = MIDletBridge.getMIDletAccess();
        // Menu, up to the last entry (Exit), fire: the confirmation popup.
        h.key(-6);
        h.key(-1);
        h.key(-5);
        // popupMode 1 is the confirmation popup; key -7 must close it while running stays true.
        assertEquals(1, d.popupMode);
        h.key(-7);
        assertEquals(0, d.popupMode);
        assertTrue(Application.running);
        // Executing EXIT directly must open the same popup again.
        WebClient.browser.execute(Application.EXIT);
        h.settle();
        assertEquals(1, d.popupMode);
        // OK: no settle, the ended MIDlet's display runs no more events.
        h.access.keyPressed(-6);
        assertTrue(MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return !Application.running;
            }
        }, 5000));
        // A short pause after running turns false, before the tab list and the bridge's MIDlet
        // access are checked.
        Thread.sleep(200);
        assertEquals(0, WebClient.browser.tabs.size());
        assertNotSame(running, MIDletBridge.getMIDletAccess());
    }
}
