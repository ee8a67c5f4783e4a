import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.DisplayComponent;

/** Test helper: runs the WebClient MIDlet in-process on MicroEmulator's headless device and drives it. */
public class MidletHarness implements EmulatorContext {
    private final NoUiDisplayComponent displayComponent = new NoUiDisplayComponent();
    private final InputMethod inputMethod = new J2SEInputMethod();
    private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
    private final FontManager fontManager = new J2SEFontManager();
    public DisplayAccess access;

    public DisplayComponent getDisplayComponent() { return displayComponent; }
    public InputMethod getDeviceInputMethod() { return inputMethod; }
    public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
    public FontManager getDeviceFontManager() { return fontManager; }
    public InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
    public boolean platformRequest(String url) { return false; }

    /** Starts WebClient with the given JAD (home page property); returns when startApp has returned. */
    public static MidletHarness start(String jadPath) throws Exception {
        return new MidletHarness().run(jadPath);
    }

    /** Starts WebClient with target/name.jad holding the MIDlet-1 line and the given property lines. */
    public static MidletHarness start(String name, String properties) throws Exception {
        return start(jad(name, properties));
    }

    /** Writes target/name.jad: the MIDlet-1 line, then the given property lines; returns its path. */
    public static String jad(String name, String properties) throws Exception {
        File jad = new File("target/" + name + ".jad");
        jad.getParentFile().mkdirs();
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-1: WebClient, , WebClient\n" + properties);
        w.close();
        return jad.getPath();
    }

    /** Starts WebClient on this harness (listeners may be added first). */
    public MidletHarness run(String jadPath) throws Exception {
        Common common = new Common(this);
        List params = new ArrayList(Arrays.asList(new String[] {"--rms", "memory", "--appclassloader", "system"}));
        if (jadPath != null) {
            params.add("--propertiesjad");
            params.add(jadPath);
        }
        params.add("WebClient");
        common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        common.initMIDlet(true);
        access = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // The startup screen hands over to the browser half a second after it is painted.
        waitFor(new Condition() {
            public boolean holds() { return current() instanceof Application; }
        }, 5000);
        settle();
        return this;
    }

    public Displayable current() { return access.getCurrent(); }

    /** Waits until the event queue has run everything queued so far (twice: handled, then painted). */
    public void settle() throws Exception {
        for (int i = 0; i < 3; i++) {
            final Object lock = new Object();
            final boolean[] done = new boolean[1];
            ((Display) access.getDisplay()).callSerially(new Runnable() {
                public void run() { synchronized (lock) { done[0] = true; lock.notifyAll(); } }
            });
            synchronized (lock) {
                long end = System.currentTimeMillis() + 5000;
                while (!done[0] && System.currentTimeMillis() < end) lock.wait(100);
            }
        }
    }

    public void key(int code) throws Exception {
        access.keyPressed(code);
        access.keyReleased(code);
        settle();
    }

    public void tap(int x, int y) throws Exception {
        access.pointerPressed(x, y);
        access.pointerReleased(x, y);
        settle();
    }

    /** Polls until the condition holds or the time runs out. */
    public static boolean waitFor(Condition c, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (c.holds()) return true;
            Thread.sleep(50);
        }
        return c.holds();
    }

    public interface Condition { boolean holds() throws Exception; }
}
