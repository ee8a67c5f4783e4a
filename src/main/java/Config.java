import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A changed setting: made from a check entry of the settings page (toggleCheckbox) or from a host
 * action, applied to the running browser and saved with all other settings in the record store
 * Settings.storeNames[0]. Also reads the saved settings at startup and builds the settings page.
 *
 * An entry of the settings page is a MenuItem whose command is the host action it stands for:
 * 56/57/58 font size, 67/68 operating mode, 72/73 theme, -1011 no images, -1012 full screen,
 * 52 restore defaults, 0 smooth scrolling.
 */
public class Config {
    /** 0: the named-actor registry of CommandDispatcher is off. */
    public static int registryMode = 0;
    /** x where continuation lines of wrapped text start. */
    public static int indent = 0;
    /** Age window of action 36, compared with Application.tick. */
    public static int interval = 0;

    /** Location of the settings page and of its tab pages. */
    static final String PAGE = "ext:settings";
    /** Restore defaults (host action 52): asked first with beginInput(52, …). */
    static final byte RESTORE = 52;
    private static final int SMOOTH = 0;
    static final int[] FONT_SIZES = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
    // The tabs of the settings page and the entries of each.
    private static final int[][] ENTRIES = {{-1012, -1011, SMOOTH}, {58, 57, 56}, {72, 73}, {67, 68}, {RESTORE}};

    private int action;
    private boolean on;
    private boolean defaults;

    /** The setting of the page's entry at activeIndex, or with defaults all settings' defaults. */
    public static Config create(Actor page, boolean defaults) {
        Config config = new Config();
        config.defaults = defaults;
        if (!defaults) {
            MenuItem entry = (MenuItem) page.menuItems.elementAt(page.itemRefs[page.activeIndex]);
            config.action = entry.command;
            config.on = entry.checked != 0;
        }
        return config;
    }

    /** Applies a settings host action (52 restores the defaults at once), then saves. */
    static void change(int action, boolean on) {
        Config config = new Config();
        config.action = action;
        config.on = on;
        config.defaults = action == RESTORE;
        config.apply();
        try {
            config.save();
        } catch (Exception e) {
        }
    }

    /** Sets the setting and makes the browser show it at once. */
    public void apply() {
        Application app = WebClient.browser;
        if (this.defaults) {
            Settings.theme = 0;
            Settings.chosenTheme = 0;
            Settings.fontSize = 1;
            Settings.operatingMode = 0;
            Settings.featureFlag = 0;
            Settings.animationsEnabled = true;
            Application.fullScreen = false;
            if (app != null) {
                app.imageMode = 0;
            }
        } else {
            switch (this.action) {
                case RESTORE:
                    // Asks first (beginInput(52, …)); OK restores.
                    if (app != null) {
                        app.execute(RESTORE);
                    }
                    break;
                case 56:
                case 57:
                case 58:
                    Settings.fontSize = 58 - this.action;
                    break;
                case 67:
                case 68:
                    Settings.operatingMode = this.action - 67;
                    break;
                case 72:
                case 73:
                    Settings.chosenTheme = this.action - 72;
                    Settings.theme = Settings.chosenTheme;
                    break;
                case -1011:
                    if (app != null) {
                        app.imageMode = this.on ? 1 : 0;
                    }
                    break;
                case -1012:
                    Application.fullScreen = this.on;
                    break;
                case SMOOTH:
                    Settings.animationsEnabled = this.on;
                    break;
                default:
                    break;
            }
        }
        Application.font = FONT_SIZES[Settings.fontSize];
        Application.applyTheme();
        if (app == null) {
            return;
        }
        app.layout();
        for (int t = 0; t < app.tabs.size(); t++) {
            Vector pages = ((CommandDispatcher) app.tabs.elementAt(t)).items;
            for (int i = 0; pages != null && i < pages.size(); i++) {
                Actor page = (Actor) pages.elementAt(i);
                applyOperatingMode(page);
                if (PAGE.equals(page.location)) {
                    fill(page);
                }
            }
        }
        // a page is laid out when it loads: the page shown loads again in the new size
        if (this.defaults || this.action >= 56 && this.action <= 58) {
            app.execute((byte) 14);
        }
        app.requestFullRepaint();
    }

    /** Writes every setting to the record store. */
    public void save() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(Settings.theme);
        out.writeInt(Settings.fontSize);
        out.writeInt(Settings.operatingMode);
        out.writeInt(Settings.chosenTheme);
        out.writeInt(Settings.featureFlag);
        out.writeBoolean(Settings.animationsEnabled);
        out.writeBoolean(Application.fullScreen);
        out.writeInt(WebClient.browser == null ? 0 : WebClient.browser.imageMode);
        out.writeInt(registryMode);
        out.writeInt(indent);
        out.writeInt(interval);
        Settings.write(Settings.storeNames[0], bytes.toByteArray());
    }

    /** Reads the saved settings (none saved: the defaults stay); runs before the first layout. */
    static void load(Application app) {
        try {
            DataInputStream in = Settings.read(Settings.storeNames[0]);
            Settings.theme = in.readInt();
            Settings.fontSize = in.readInt();
            Settings.operatingMode = in.readInt();
            Settings.chosenTheme = in.readInt();
            Settings.featureFlag = in.readInt();
            Settings.animationsEnabled = in.readBoolean();
            Application.fullScreen = in.readBoolean();
            app.imageMode = in.readInt();
            registryMode = in.readInt();
            indent = in.readInt();
            interval = in.readInt();
        } catch (Exception e) {
        }
        Application.font = FONT_SIZES[Settings.fontSize];
    }

    /** Puts a page (and its tab pages) in the operating mode: mouse mode moves a free cursor. */
    static void applyOperatingMode(Actor page) {
        page.freeScroll = Settings.operatingMode == 1;
        for (int i = 0; page.children != null && i < page.children.size(); i++) {
            applyOperatingMode((Actor) ((Object[]) page.children.elementAt(i))[2]);
        }
    }

    /** The settings page: one tab per settings group, each a list of check entries (type 44). */
    static Actor buildPage(Application app) {
        String[] names = {WebClient.menuLabels[18], WebClient.settingsStrings[0], WebClient.themeStrings[0],
            WebClient.menuLabels[68], WebClient.menuLabels[20]};
        Actor tabs = new Actor();
        tabs.type = 1;
        tabs.location = PAGE;
        tabs.title = WebClient.menuLabels[4];
        tabs.layoutMode = 1;
        tabs.children = new Vector();
        tabs.tabId = app.tabOrder[0];
        for (int t = 0; t < names.length; t++) {
            Actor page = new Actor();
            page.title = names[t];
            page.location = PAGE;
            page.layoutMode = 1;
            int n = ENTRIES[t].length;
            page.elementCount = (short) n;
            page.newElements(n);
            page.data = new byte[n];
            // One line per entry (the hit test and the painter find elements by lines).
            page.lineCount = (short) n;
            page.lineStarts = new int[n + 1];
            page.lineFirstElements = new short[n];
            page.colors = new int[n];
            page.menuItems = new Vector();
            for (int i = 0; i < n; i++) {
                MenuItem entry = new MenuItem();
                entry.command = ENTRIES[t][i];
                page.menuItems.addElement(entry);
                page.itemKinds[i] = 44;
                page.itemRefs[i] = (short) i;
                page.dataOffsets[i] = i;
                page.lineFirstElements[i] = (short) i;
                page.colors[i] = -1140850689;
                page.colorRef[i] = (short) i;
            }
            page.activate();
            tabs.children.addElement(new Object[]{names[t], icon(names[t]), page});
        }
        tabs.activate();
        fill(tabs);
        applyOperatingMode(tabs);
        return tabs;
    }

    // Sets the check marks, labels and rows of the settings page from the current settings.
    private static void fill(Actor tabs) {
        int rowHeight = InputUtil.fontHeight(Application.font) + 10;
        for (int t = 0; tabs.children != null && t < tabs.children.size(); t++) {
            Actor page = (Actor) ((Object[]) tabs.children.elementAt(t))[2];
            page.top = Application.tabBarHeight + 1;
            page.font = Application.font;
            int y = 4;
            for (int i = 0; i < page.elementCount; i++) {
                MenuItem entry = (MenuItem) page.menuItems.elementAt(page.itemRefs[i]);
                entry.checked = (byte) (isSet(entry.command) ? 1 : 0);
                String label = label(entry.command);
                entry.text = entry.command == RESTORE ? label : (entry.checked != 0 ? "[x] " : "[ ] ") + label;
                page.itemY[i] = y;
                page.lineStarts[i] = y;
                page.itemWidth[i] = (short) Application.rowWidth;
                page.itemHeight[i] = rowHeight;
                y += rowHeight + 2;
            }
            page.contentWidth = Application.rowWidth;
            page.contentHeight = y + 2;
            page.lineStarts[page.elementCount] = y;
            page.endOffset = y;
            page.setViewSize(Application.screenWidth, Application.contentAreaHeight - page.top);
            page.flags |= 2;
        }
    }

    private static boolean isSet(int action) {
        switch (action) {
            case 56:
            case 57:
            case 58:
                return Settings.fontSize == 58 - action;
            case 67:
            case 68:
                return Settings.operatingMode == action - 67;
            case 72:
            case 73:
                return Settings.theme == action - 72;
            case -1011:
                return WebClient.browser != null && WebClient.browser.imageMode == 1;
            case -1012:
                return Application.fullScreen;
            case SMOOTH:
                return Settings.animationsEnabled;
            default:
                return false;
        }
    }

    private static String label(int action) {
        switch (action) {
            case 56:
            case 57:
            case 58:
                return WebClient.settingsStrings[59 - action];
            case 67:
            case 68:
                return WebClient.menuLabels[action + 2];
            case 72:
            case 73:
                return WebClient.themeStrings[action - 71];
            case -1011:
                return WebClient.settingsStrings[5];
            case -1012:
                return WebClient.settingsStrings[23];
            case SMOOTH:
                return WebClient.settingsStrings[22];
            default:
                return WebClient.menuLabels[44];
        }
    }

    // A tab icon: the first letter of the tab name, white on a transparent ground.
    private static Image icon(String name) {
        int size = 16;
        Image image = Image.createImage(size, size);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, size, size);
        g.setColor(0xFFFFFF);
        g.drawRoundRect(0, 0, size - 1, size - 1, 4, 4);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.drawString(name.substring(0, 1), size / 2, 2, Graphics.TOP | Graphics.HCENTER);
        int[] rgb = new int[size * size];
        image.getRGB(rgb, 0, size, 0, 0, size, size);
        for (int i = 0; i < rgb.length; i++) {
            int level = rgb[i] & 0xFF;
            rgb[i] = (level << 24) | 0xFFFFFF;
        }
        return Image.createRGBImage(rgb, size, size, true);
    }
}
