import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The browser canvas and host of every window (CommandDispatcher). It owns the screen layout that
 * painters and hit tests read, the soft-key commands, the repaint loop, the key and pointer input,
 * the windows, the host actions and the text boxes.
 */
public class Application extends Canvas implements CommandListener, Runnable {

    // ---- Screen layout, computed in one place (layout()) so painting and hit testing agree ----

    static int screenWidth = 240;
    static int screenHeight = 320;
    /** Content area (the page box): y from contentAreaTop, contentAreaHeight tall. */
    static int contentAreaTop = 0;
    static int contentAreaHeight = 0;
    /** Title bar: {top, bottom}. */
    static int[] headerBounds = new int[2];
    static int headerHeight = 0;
    /** Bottom soft-key / status bar: {top, bottom}. */
    static int[] toolbarBounds = new int[2];
    static int statusHeight = 0;
    static byte scrollBarWidth = 5;
    /** Height of the tab strip at the top of a tabbed page. */
    static int tabBarHeight = 20;
    /** The popup dialog: top of its title, top of its body, total height and width. */
    static int dialogTop = 0;
    static int dialogBodyTop = 0;
    static int dialogHeight = 0;
    static int dialogWidth = 0;
    /** Layout width of pages that are not in the active window. */
    static int layoutWidth = 240;
    /** Width of the background clear on a full repaint. */
    static int clearWidth = 240;
    /** Width of full-row entries. */
    static int rowWidth = 240;

    // ---- Theme and modes ----

    /** Theme colour table, Classic or Night (see applyTheme). */
    static int[] colors = new int[183];
    /** Default UI font id (InputUtil.lookupFont). */
    static int font = 0;
    /** Background for "no colour" (the page sentinel -1140850689 is replaced by it). */
    static int defaultBackground = 0xFFFFFF;
    /** Night theme: page colours are ignored. */
    static boolean nightMode = false;
    /** Use colors[18] for the scroll-bar track. */
    static boolean useCustomColor = false;
    /** Small screen: the status bar drops its centre label. */
    static boolean compactLayout = false;
    /** Solid menu-row highlight instead of a gradient. */
    static boolean plainFill = false;
    /** Menus drop from the top right (not used on this layout). */
    static boolean menuOnTop = false;
    /** Draw the right soft-key label in the title bar. */
    static boolean showStatusLabel = false;
    /** Full-screen mode: no title bar (-1012). */
    static boolean fullScreen = false;
    /** 1 when the device sends pointer events, else 0. */
    static int pointerMode = 0;
    /** Cleared after each content-area press. */
    static boolean scrolling = false;
    /** Set on every key that passes the popup filter (user activity). */
    static boolean interacted = false;
    /** True while the canvas is running its repaint loop. */
    static boolean running = false;
    /** Time counter (ms), compared with element stamps. */
    static int tick = 0;
    /** Saved items (action 8 needs one); filled by their owner. */
    static Vector savedItems = new Vector();
    /** Empty: load the home page when the browser starts. */
    static String startupState = "";
    /** Copied text, pasted by the field editor's insert command. */
    static String clipboard = null;

    // Shared decoded-image cache (Long key -> Image).
    private static Hashtable imageCache = new Hashtable();
    // Key codes currently held down.
    private static Vector heldKeys = new Vector();

    // ---- Instance state ----

    WebClient midlet = null;
    Display display = null;

    /** Windows: one CommandDispatcher each. */
    Vector tabs = new Vector();
    private int currentTab = 0;
    /** Display order of the tab ids of a tabbed page. */
    byte[] tabOrder = {3, 1, 0, 2, 4, 5, 6};

    int repaintFlags = 0;
    private final Object repaintLock = new Object();
    private Thread repaintThread = null;

    Menu mainMenu = null;
    Menu quickMenu = null;
    Menu linkMenu = null;
    Menu textMenu = null;
    Menu defaultMenu = null;

    /** The running network or download request, null if none. */
    Resources request = null;
    /** Image loading: 0 normal, 1 no images, 2 decode only what is already here. */
    int imageMode = 0;
    /** Keyword-search provider icon id; -1 = none. */
    int keywordIconId = -1;
    String defaultTitle = WebClient.messageStrings[19];
    int maxTextLength = 1000;
    /** Icons overriding those of tab entries, by name. */
    Hashtable iconCache = null;

    // The TextBox on screen: 2 URL entry, 5 keyword search, 0 a form field.
    private int dialogMode = 0;
    private Vector inputHistory = new Vector();
    private String message = null;
    private long messageTime = 0;
    private Image[] icons = new Image[128];
    private List selectList = null;
    // The input-history choice and the text box it fills.
    private List historyList = null;
    private TextBox historyBox = null;
    // Lines of the popup laid out by fillMenu.
    private Vector popupLines = null;
    private Actor popupScreen = null;
    private Record selectRecord = null;

    // ---- Soft-key commands ----

    /** Left key of a main window: "Menu" opens the primary menu. */
    ImageRef selectCommand = new ImageRef(WebClient.buttonLabels[0], Command.SCREEN, 1, -1);
    ImageRef saveCommand = new ImageRef(WebClient.dialogButtons[0], Command.OK, 1, -1);
    ImageRef cancelCommand = new ImageRef(WebClient.dialogButtons[1], Command.CANCEL, 2, -1);
    ImageRef closeCommand = new ImageRef(WebClient.buttonLabels[4], Command.BACK, 2, -1);
    ImageRef discardCommand = new ImageRef(WebClient.buttonLabels[1], Command.CANCEL, 3, -1);
    ImageRef clearCommand = new ImageRef(WebClient.dialogButtons[2], Command.SCREEN, 3, -1);
    ImageRef insertCommand = new ImageRef(WebClient.dialogButtons[3], Command.SCREEN, 4, -1);
    ImageRef historyCommand = new ImageRef(WebClient.dialogButtons[4], Command.SCREEN, 5, -1);
    /** Stop a load (state 1): right key "Cancel" runs setState(0). */
    ImageRef resetCommand = new ImageRef(WebClient.buttonLabels[1], Command.STOP, 2, -1);
    /** Right key when history has a previous page: "Back" (action 12). */
    ImageRef backCommand = new ImageRef(WebClient.buttonLabels[4], Command.BACK, 2, 12);
    /** Right key when the current page is selectable: "Back" (action 12). */
    ImageRef backOnFocusCommand = new ImageRef(WebClient.buttonLabels[7], Command.BACK, 2, 12);
    /** Keys of type-1 windows (save left, back right) and type-9 windows (OK left, back right). */
    ImageRef windowSaveCommand = new ImageRef(WebClient.buttonLabels[2], Command.OK, 1, -1);
    ImageRef windowBackCommand = new ImageRef(WebClient.buttonLabels[4], Command.BACK, 2, -1);
    ImageRef windowOkCommand = new ImageRef(WebClient.buttonLabels[5], Command.OK, 1, -1);
    ImageRef deleteCommand = new ImageRef(WebClient.messageStrings[38], Command.ITEM, 3, -1);
    ImageRef sendCommand = new ImageRef(WebClient.messageStrings[25], Command.ITEM, 1, -1);
    ImageRef hideCommand = new ImageRef(WebClient.buttonLabels[4], Command.BACK, 2, -1);
    ImageRef sendItemCommand = new ImageRef(WebClient.messageStrings[25], Command.ITEM, 1, -1);
    ImageRef reportCommand = new ImageRef(WebClient.messageStrings[21], Command.ITEM, 1, -1);
    ImageRef nextGroupCommand = new ImageRef(WebClient.buttonLabels[8], Command.ITEM, 1, -1);
    ImageRef optionsCommand = new ImageRef(WebClient.messageStrings[11], Command.ITEM, 1, -1);

    /** Exit: the host action of the main menu's "Exit" and of the -127 confirmation. */
    static final byte EXIT = -127;

    public Application(WebClient midlet) {
        this.midlet = midlet;
        this.display = midlet.display;
        setFullScreenMode(true);
        pointerMode = hasPointerEvents() ? 1 : 0;
        Config.load(this);
        applyTheme();
        layout();
    }

    // ---------------------------------------------------------------- startup and exit

    /** Runs while the startup canvas shows state 1: builds the menus and the layout. */
    public void prepare() {
        if (this.display == null) {
            this.display = this.midlet.display;
        }
        setStep(1);
        buildMenus();
        layout();
        setStep(2);
    }

    /** Opens the first window, shows the browser and, with autoLoad, loads the home page. */
    public void launch(boolean autoLoad) {
        openFirstWindow();
        startRepaints();
        setStep(3);
        if (this.midlet.canvas != null) {
            this.midlet.canvas.enterState(2);
        } else {
            this.display.setCurrent(this);
        }
        if (autoLoad) {
            String home = getHomeUrl();
            if (!InputUtil.isEmpty(home)) {
                load(getActiveDispatcher(), home, null, 0, null);
            }
        }
        requestFullRepaint();
    }

    /** Runs after startup, also when it threw: the browser must be usable in any case. */
    public void onStartupFinished() {
        if (this.mainMenu == null) {
            try {
                buildMenus();
            } catch (Throwable t) {
            }
        }
        openFirstWindow();
        startRepaints();
        if (this.midlet.canvas != null && this.midlet.canvas.state == 1) {
            this.midlet.canvas.enterState(2);
        }
        requestFullRepaint();
    }

    /** Opens the first window when there is none. */
    private void openFirstWindow() {
        if (this.tabs.size() == 0) {
            this.tabs.addElement(new CommandDispatcher(this));
            this.currentTab = 0;
        }
    }

    private void setStep(int step) {
        if (this.midlet.canvas != null && this.midlet.canvas.state == 1) {
            this.midlet.canvas.setStep(step);
        }
    }

    /** The home page comes from the MIDlet property Home-URL. */
    String getHomeUrl() {
        return this.midlet.getAppProperty("Home-URL");
    }

    /** Asks before exiting; on OK resumeAction(EXIT) ends the MIDlet. */
    void requestExit() {
        CommandDispatcher d = getActiveDispatcher();
        if (d == null) {
            exitNow();
            return;
        }
        d.beginInput(EXIT, (byte) 0, null);
        requestFullRepaint();
    }

    private void exitNow() {
        this.midlet.destroyApp(true);
        this.midlet.notifyDestroyed();
    }

    /** Called by WebClient.destroyApp: stops the repaint loop, the running request and every window. */
    public void shutdown() {
        running = false;
        synchronized (this.repaintLock) {
            this.repaintLock.notifyAll();
        }
        try {
            if (this.request != null) {
                this.request.release();
                this.request = null;
            }
        } catch (Throwable t) {
        }
        for (int i = this.tabs.size() - 1; i >= 0; i--) {
            try {
                ((CommandDispatcher) this.tabs.elementAt(i)).dispose();
            } catch (Throwable t) {
            }
        }
        this.tabs.removeAllElements();
    }

    // ---------------------------------------------------------------- layout and theme

    protected void sizeChanged(int w, int h) {
        layout();
        requestFullRepaint();
    }

    static boolean isFullScreen() {
        return fullScreen;
    }

    /** Computes every band of the screen from the canvas size and the full-screen mode. */
    void layout() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        int fh = InputUtil.fontHeight(font);
        int bar = fh + 6;

        headerHeight = fullScreen ? 0 : bar;
        headerBounds[0] = 0;
        headerBounds[1] = headerHeight;

        statusHeight = bar;
        toolbarBounds[0] = screenHeight - statusHeight;
        toolbarBounds[1] = screenHeight;

        contentAreaTop = headerBounds[1];
        contentAreaHeight = toolbarBounds[0] - contentAreaTop;

        scrollBarWidth = (byte) (screenWidth >= 320 ? 6 : 5);
        tabBarHeight = Math.max(fh, 16) + 4;
        compactLayout = screenWidth < 160;

        // The popup takes the lower two thirds of the content area, full width.
        dialogWidth = screenWidth;
        dialogHeight = contentAreaHeight * 2 / 3;
        dialogTop = contentAreaTop + contentAreaHeight - dialogHeight;
        dialogBodyTop = dialogTop + fh + 4;

        layoutWidth = screenWidth;
        clearWidth = screenWidth;
        rowWidth = screenWidth - scrollBarWidth - 2;
    }

    /** Fills the colour table for Settings.theme: 0 Classic, otherwise Night. */
    static void applyTheme() {
        boolean night = Settings.theme != 0;
        nightMode = night;
        defaultBackground = night ? 0x101418 : 0xFFFFFF;
        int[] c = colors;
        for (int i = 0; i < c.length; i++) {
            c[i] = night ? 0xC8C8C8 : 0x202020;
        }
        // 0/1 title and status bar fill and edge line
        c[0] = night ? 0x1A1F26 : 0x2D5A8E;
        c[1] = night ? 0x39424D : 0x1C3C63;
        // menus: fill, inner frame, border, highlight line (palette 0..3)
        c[2] = night ? 0x22272E : 0xF4F6F9;
        c[3] = night ? 0x3A424C : 0xD5DCE5;
        c[4] = night ? 0x59636F : 0x6A7889;
        c[5] = night ? 0x2F5E92 : 0x3D7BD9;
        // 6 title text, 7 bar labels
        c[6] = 0xFFFFFF;
        c[7] = night ? 0xD0D6DE : 0xFFFFFF;
        // 8/9/10 focus frame light/mid/edge; 10 also the highlight fill
        c[8] = night ? 0x4C7FB8 : 0xA9CBF2;
        c[9] = night ? 0x3A6EA8 : 0x6FA3E0;
        c[10] = night ? 0x2F5E92 : 0x3D7BD9;
        // 11 focused text, 12 focus fill, 22 focus fill of the selected element
        c[11] = 0xFFFFFF;
        c[12] = night ? 0x2F5E92 : 0x3D7BD9;
        c[22] = night ? 0x3A6EA8 : 0x2A64BE;
        // 13/14 scroll thumb outer/inner, 18 custom track
        c[13] = night ? 0x6D7885 : 0x5A6B80;
        c[14] = night ? 0x8C97A4 : 0xB7C4D4;
        c[18] = night ? 0x20252C : 0xE6EAF0;
        // 21 tab-strip arrows, 24 plain menu-row fill
        c[21] = night ? 0xC8C8C8 : 0x1C3C63;
        c[24] = night ? 0x131418 : 0xE9EDF2;
        // 38 status strip inside the content area
        c[38] = night ? 0x1A1F26 : 0x2D5A8E;
        // text fields: 40 border, 43 text, 44 background
        c[40] = night ? 0x59636F : 0x7F8C99;
        c[43] = night ? 0xE0E0E0 : 0x000000;
        c[44] = night ? 0x14181D : 0xFFFFFF;
        // inactive menu: 45 fill, 46 disabled text
        c[45] = night ? 0x1C2026 : 0xE4E8EE;
        c[46] = night ? 0x5A636D : 0xA0A8B2;
        // 47 default text, 48 default link
        c[47] = night ? 0xC8C8C8 : 0x000000;
        c[48] = night ? 0x7FB2F0 : 0x0033CC;
        // menus: 67 selected text, 68/69 text active/inactive, 70..73 frames
        c[67] = 0xFFFFFF;
        c[68] = night ? 0xD8D8D8 : 0x101010;
        c[69] = night ? 0x8C949E : 0x505860;
        c[70] = c[4];
        c[71] = c[4];
        c[72] = night ? 0x2E343C : 0xC4CCD6;
        c[73] = c[4];
        // 74/75 image placeholder border and text
        c[74] = night ? 0x59636F : 0xA0A8B2;
        c[75] = night ? 0x8C949E : 0x606870;
        // 82..84 thumb gradient
        c[82] = night ? 0x8C97A4 : 0xD2DCE8;
        c[83] = night ? 0x6D7885 : 0x9FB2C8;
        c[84] = night ? 0x59636F : 0x7890AC;
        // 100 menu shadow, 103 selected text of an inactive menu
        c[100] = night ? 0x000000 : 0x9098A2;
        c[103] = night ? 0xB0B8C2 : 0xFFFFFF;
        // 114 clock
        c[114] = night ? 0xA0A8B2 : 0xDDE6F0;
        // progress: 125 label, 126 fill, 127 background, 128 border
        c[125] = night ? 0xE0E0E0 : 0x000000;
        c[126] = night ? 0x3A6EA8 : 0x7CC4FF;
        c[127] = night ? 0x20252C : 0xF0F4F8;
        c[128] = night ? 0x59636F : 0x1C3C63;
        // 130..132 inactive menu text/frames
        c[130] = night ? 0x4A525C : 0xB8BEC6;
        c[131] = c[4];
        c[132] = c[4];
        // strip boxes: 133/146 outer, 134/145 inner, 135/136 fill pressed/normal
        c[133] = night ? 0x6D7885 : 0x1C3C63;
        c[134] = night ? 0x4C7FB8 : 0x6FA3E0;
        c[135] = night ? 0x2F5E92 : 0x3D7BD9;
        c[136] = night ? 0x22272E : 0xE9EDF2;
        c[145] = night ? 0x3A424C : 0xFFFFFF;
        c[146] = night ? 0x59636F : 0x9AA6B4;
        // 169..178 menu extras, 179..182 highlight gradient
        for (int i = 169; i <= 178; i++) {
            c[i] = c[4];
        }
        c[179] = night ? 0x2A5686 : 0x3A74CE;
        c[180] = night ? 0x264E7A : 0x356CC2;
        c[181] = night ? 0x22466E : 0x3064B6;
        c[182] = night ? 0x1E3E62 : 0x2B5CAA;
    }

    static boolean labelsForced() {
        return false;
    }

    static boolean useTextures() {
        return !nightMode;
    }

    static boolean hasFileApi() {
        return System.getProperty("microedition.io.file.FileConnection.version") != null;
    }

    static boolean isLowMemory() {
        Runtime r = Runtime.getRuntime();
        return r.freeMemory() < 100 * 1024;
    }

    /** True while the given key code is held down. */
    static boolean isPressed(int keyCode) {
        return heldKeys.contains(new Integer(keyCode));
    }

    /** True while the active window is loading (state 1). */
    static boolean isLoading() {
        Application a = WebClient.browser;
        CommandDispatcher d;
        return a != null && (d = a.getActiveDispatcher()) != null && d.isActiveMode()
                && d.getRightCommand() == a.resetCommand;
    }

    static Image cachedImage(Long key) {
        return key == null ? null : (Image) imageCache.get(key);
    }

    /** Decodes page image slot in the background, caches it under key and repaints. */
    void requestImage(final Actor page, final Long key, final int element, final int slot) {
        if (key == null || imageCache.containsKey(key)) {
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                try {
                    Image image = page.decodeImage((short) slot, element);
                    if (image != null) {
                        imageCache.put(key, image);
                        CommandDispatcher d = getActiveDispatcher();
                        if (d != null) {
                            d.repaintIfOwner();
                        }
                    }
                } catch (Throwable t) {
                }
            }
        }).start();
    }

    Image getKeywordIcon() {
        return this.keywordIconId == -1 ? null : getImage(11);
    }

    // ---------------------------------------------------------------- windows

    CommandDispatcher getActiveDispatcher() {
        if (this.tabs.size() == 0) {
            return null;
        }
        if (this.currentTab >= this.tabs.size()) {
            this.currentTab = this.tabs.size() - 1;
        }
        CommandDispatcher window = (CommandDispatcher) this.tabs.elementAt(this.currentTab);
        CommandDispatcher child = window.getLastChild();
        return child != null ? child : window;
    }

    /** Brings back a history page that was quit, when navigation lands on it. */
    void activateScreen(Actor page) {
        if (page == null) {
            return;
        }
        page.doneBits &= ~4;
        page.setActive(true);
        refreshAll();
    }

    /** Refreshes the soft keys and the whole screen after the history selection changed. */
    void refreshAll() {
        CommandDispatcher d = getActiveDispatcher();
        if (d != null) {
            d.refreshCommands();
        }
        requestFullRepaint();
    }

    /** A tap on the title bar at x: the left half steps to the previous window, the right to the next. */
    void onHeaderTap(int x) {
        if (this.tabs.size() > 1) {
            execute(x < (screenWidth >> 1) ? (byte) 22 : (byte) 21);
        } else {
            openDialog((byte) 2);
        }
    }

    private void switchTo(int index) {
        if (this.tabs.size() == 0) {
            return;
        }
        index = (index + this.tabs.size()) % this.tabs.size();
        this.currentTab = index;
        CommandDispatcher d = getActiveDispatcher();
        if (d != null) {
            d.refreshCommands();
            showMessage(WebClient.menuLabels[23] + " " + (index + 1) + "/" + this.tabs.size());
        }
        requestFullRepaint();
    }

    private void closeWindow(int index) {
        if (this.tabs.size() <= 1 || index < 0 || index >= this.tabs.size()) {
            return;
        }
        CommandDispatcher d = (CommandDispatcher) this.tabs.elementAt(index);
        this.tabs.removeElementAt(index);
        try {
            d.dispose();
        } catch (Throwable t) {
        }
        if (this.currentTab >= this.tabs.size()) {
            this.currentTab = this.tabs.size() - 1;
        } else if (index < this.currentTab) {
            this.currentTab--;
        }
        switchTo(this.currentTab);
    }

    /** Opens a new window; with background the current one stays on screen. */
    private CommandDispatcher openWindow(boolean background) {
        CommandDispatcher d = new CommandDispatcher(this);
        this.tabs.addElement(d);
        if (!background) {
            switchTo(this.tabs.size() - 1);
        }
        return d;
    }

    // ---------------------------------------------------------------- actions

    /** Runs host action code. */
    void execute(byte action) {
        CommandDispatcher d = getActiveDispatcher();
        if (d == null) {
            return;
        }
        Actor page = d.getResolvedCurrentItem();
        switch (action) {
            case 1: {
                String home = getHomeUrl();
                if (!InputUtil.isEmpty(home)) {
                    load(d, home, null, 0, null);
                }
                break;
            }
            case 2:
                openDialog((byte) 2);
                break;
            case 4:
                MenuCache.show(this, d);
                break;
            case 41:
                ContentPane.show(this, d);
                break;
            case 47:
                // Save Target As: the focused link or image target into a file (needs JSR-75);
                // menu rule 47 enables it only on a link or an image.
                if (hasFileApi()) {
                    ContentPane.saveAs(this, page);
                }
                break;
            case 44:
                if (hasFileApi()) {
                    Permissions.open(this, d);
                }
                break;
            case 5:
                openDialog((byte) 5);
                break;
            case 11:
                d.navigateIfAllowed((byte) 1);
                break;
            case 12:
                d.navigateIfAllowed((byte) -1);
                break;
            case 13:
                MenuCache.add(this, d, page);
                break;
            case 14: {
                // The page loads again in place of its history entry; on the settings page, the
                // page it was opened over does, so that Back shows it in the new size.
                int entry = d.selectedIndex;
                if (page != null && Config.PAGE.equals(page.location)) {
                    page = --entry < 0 ? null : (Actor) d.items.elementAt(entry);
                }
                if (page != null && page.target instanceof String) {
                    new Resources(this, d, (String) page.target, null, 0, null).replaceIndex = entry;
                }
                break;
            }
            case 21:
                if (this.tabs.size() > 1) {
                    switchTo(this.currentTab + 1);
                }
                break;
            case 22:
                if (this.tabs.size() > 1) {
                    switchTo(this.currentTab - 1);
                }
                break;
            case 23:
                openWindow(false);
                break;
            case 24:
                closeWindow(this.currentTab);
                break;
            case 25:
                for (int i = this.tabs.size() - 1; i >= 0; i--) {
                    if (i != this.currentTab) {
                        closeWindow(i);
                    }
                }
                break;
            case 28: {
                // Opens the focused link in a new window behind the current one.
                String url = focusedLink(page);
                if (url != null) {
                    load(openWindow(true), url, null, 0, null);
                    showMessage(WebClient.menuLabels[28]);
                }
                break;
            }
            case 30:
            case 42:
            case 48: {
                // Copy: 48 the selected text, 42 the selected link's address, 30 the current
                // screen (else the whole page).
                String text = null;
                if (page != null && action != 30) {
                    // As for the activators: the selection made by keys becomes the focus.
                    page.focusIndex = page.selectedIndex;
                }
                try {
                    if (action == 48) {
                        text = d.getSelectedText(page);
                    } else if (action == 42) {
                        text = focusedLink(page);
                    } else {
                        text = d.getScreenText(page);
                        if (InputUtil.isEmpty(text)) {
                            text = d.getFullText(page);
                        }
                    }
                } catch (Throwable t) {
                }
                if (InputUtil.isEmpty(text)) {
                    showMessage(WebClient.messageStrings[33]);
                } else {
                    clipboard = text;
                    showMessage(WebClient.messageStrings[96]);
                }
                break;
            }
            case 63:
                openDialog((byte) 63);
                break;
            case Config.RESTORE:
                // Restore defaults. The first call asks; after OK resumeAction runs it again and
                // beginInput, now past the question, lets it through.
                if (!d.beginInput(Config.RESTORE, (byte) 0, null)) {
                    Config.change(Config.RESTORE, true);
                    showMessage(WebClient.messageStrings[48]);
                }
                break;
            case 53:
                // The settings page.
                d.addItem(Config.buildPage(this));
                refreshAll();
                break;
            case 56:
            case 57:
            case 58:
                // 56 large, 57 medium, 58 small (Menu.updateSelectable disables the current one).
            case 67:
            case 68:
                // 67 common mode, 68 mouse mode (free cursor).
            case 72:
            case 73:
                // 72 Classic theme, 73 Night.
                Config.change(action, true);
                break;
            case 102: {
                String url = focusedLink(page);
                if (url != null) {
                    try {
                        if (this.midlet.platformRequest(url)) {
                            showMessage(WebClient.messageStrings[18]);
                        }
                    } catch (Throwable t) {
                        showMessage(WebClient.messageStrings[50]);
                    }
                }
                break;
            }
            case 120:
                if (this.quickMenu != null && this.quickMenu.state != Menu.STATE_OPENED) {
                    d.activeMenu = this.quickMenu;
                    this.quickMenu.show(d);
                    requestFullRepaint();
                }
                break;
            case EXIT:
                requestExit();
                break;
            default:
                break;
        }
    }

    static String focusedLink(Actor page) {
        if (page == null || page.selectedIndex == -1) {
            return null;
        }
        try {
            Object[] info = CommandDispatcher.getLinkInfo(page, page.selectedIndex);
            return info != null && info[0] instanceof String ? (String) info[0] : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Full-screen mode on or off (-1012). */
    void toggleFullScreen() {
        Config.change(-1012, !fullScreen);
    }

    /** Image mode: normal or no images (-1011). */
    void toggleImages() {
        Config.change(-1011, this.imageMode == 0);
        showMessage(WebClient.shortcutLabels[10]);
        requestFullRepaint();
    }

    /** Resumes the request held by beginInput after the popup answered OK. */
    void resumeAction(byte type, byte subtype, Object item) {
        switch (type) {
            case EXIT:
                exitNow();
                break;
            case -1:
                break;
            case Config.RESTORE:
                execute(type);
                break;
            default:
                executeOnItem(type, subtype, item);
                break;
        }
    }

    /**
     * Runs an action of a screen-specific menu (mode) or a held action. Modes -120 (bookmarks),
     * -121 (files) and -122 (downloads) and the actions 99/100 belong to the feature classes.
     */
    void executeOnItem(byte mode, byte action, Object item) {
        switch (mode) {
            case 0:
            case 1:
                execute(action);
                break;
            case -120: {
                CommandDispatcher d = getActiveDispatcher();
                if (d != null) {
                    MenuCache.execute(this, d, action, item);
                }
                break;
            }
            case -121:
                Permissions.execute(this, getActiveDispatcher(), action);
                break;
            case -122:
                ContentPane.execute(this, getActiveDispatcher(), action);
                break;
            default:
                break;
        }
    }

    void showOptions() {
        CommandDispatcher d = getActiveDispatcher();
        Menu menu;
        if (d != null && (menu = d.getPrimaryMenu()) != null && menu.state != Menu.STATE_OPENED) {
            menu.show(d);
            requestFullRepaint();
        }
    }

    void cancelForm() {
        CommandDispatcher d = getActiveDispatcher();
        if (d != null) {
            d.setState(0);
        }
    }

    void openUrlEntry() {
        openDialog((byte) 2);
    }

    // ---------------------------------------------------------------- loading

    /**
     * Loads url into target: method 0 GET, 1 POST (postData), context = the link's post context or
     * the page for "t:slp:" startup actions. The loader is Resources.
     */
    void load(CommandDispatcher target, String url, Object postData, int method, Object context) {
        if (target == null || url == null) {
            return;
        }
        new Resources(this, target, url, postData, method, context);
    }

    /** Submits the form of the page's focused control or link with the given method. */
    void sendForm(Object context, Actor page, int method) {
        CommandDispatcher d = getActiveDispatcher();
        if (d == null || page == null) {
            return;
        }
        Resources.submit(this, d, page, method, context);
    }

    // ---------------------------------------------------------------- popups and messages

    /** Lays out the popup with one line per label (style 0 from beginInput, 1 from showMenu). */
    void fillMenu(Actor screen, String[] labels, int style) {
        if (labels == null) {
            labels = new String[0];
        }
        Font f = Font.getDefaultFont();
        Vector lines = new Vector();
        for (int i = 0; i < labels.length; i++) {
            wrap(labels[i], f, dialogWidth - 12, lines);
        }
        this.popupLines = lines;
        this.popupScreen = screen;
        screen.contentHeight = (dialogBodyTop - dialogTop) + lines.size() * (f.getHeight() + 2) + 8;
    }

    /** Splits text at spaces into lines no wider than width. */
    private static void wrap(String text, Font f, int width, Vector out) {
        if (text == null) {
            return;
        }
        int start = 0;
        while (start < text.length()) {
            int end = text.length();
            while (end > start && f.substringWidth(text, start, end - start) > width) {
                int space = text.lastIndexOf(' ', end - 1);
                end = space > start ? space : end - 1;
            }
            if (end <= start) {
                end = start + 1;
            }
            out.addElement(text.substring(start, end).trim());
            start = end;
            while (start < text.length() && text.charAt(start) == ' ') {
                start++;
            }
        }
    }

    /** Draws the popup's lines in the dialog body. */
    private void paintPopupLines(Graphics g) {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, dialogBodyTop, dialogWidth, dialogTop + dialogHeight - dialogBodyTop);
        Font f = Font.getDefaultFont();
        g.setFont(f);
        g.setColor(colors[47]);
        int y = dialogBodyTop + 4;
        for (int i = 0; i < this.popupLines.size(); i++) {
            g.drawString((String) this.popupLines.elementAt(i), 6, y, Graphics.TOP | Graphics.LEFT);
            y += f.getHeight() + 2;
        }
    }

    /** The transient message box. */
    Application getPopup() {
        return this;
    }

    /** Hides the transient message. */
    void hide() {
        this.message = null;
        requestFullRepaint();
    }

    /** Shows a short message over the content for two seconds. */
    void showMessage(String text) {
        this.message = text;
        this.messageTime = System.currentTimeMillis();
        requestFullRepaint();
    }

    /** A message over the field editor (the canvas is hidden behind it); the editor, shown now, comes back after it. */
    private void alert(String text) {
        this.display.setCurrent(new Alert(null, text, null, AlertType.INFO));
    }

    /** Icon n, drawn in code: 18/19 radio off/on, 20/21 checkbox off/on (38..41 night), 11 search, 13, 31/32 image loading/missing, 100+ cursors. */
    Image getImage(int n) {
        if (n < 0 || n >= this.icons.length) {
            return null;
        }
        if (this.icons[n] == null) {
            this.icons[n] = drawIcon(n);
        }
        return this.icons[n];
    }

    private static Image drawIcon(int n) {
        boolean night = n >= 38 && n <= 41;
        int kind = night ? n - 20 : n;
        int size = 12;
        Image image = Image.createImage(size, size);
        Graphics g = image.getGraphics();
        int bg = night ? 0x14181D : 0xFFFFFF;
        int fg = night ? 0xD0D0D0 : 0x303030;
        g.setColor(bg);
        g.fillRect(0, 0, size, size);
        g.setColor(fg);
        switch (kind) {
            case 18:
            case 19:
                g.drawArc(0, 0, size - 1, size - 1, 0, 360);
                if (kind == 19) {
                    g.fillArc(3, 3, size - 6, size - 6, 0, 360);
                }
                break;
            case 20:
            case 21:
                g.drawRect(0, 0, size - 1, size - 1);
                if (kind == 21) {
                    g.drawLine(2, 6, 5, 9);
                    g.drawLine(5, 9, 9, 2);
                    g.drawLine(2, 5, 5, 8);
                    g.drawLine(5, 8, 9, 1);
                }
                break;
            case 11:
                // search glass
                g.drawArc(1, 1, 7, 7, 0, 360);
                g.drawLine(7, 7, 10, 10);
                break;
            case 31:
            case 32:
                g.drawRect(0, 0, size - 1, size - 1);
                g.setColor(kind == 31 ? 0x3D7BD9 : 0xA0A8B2);
                g.fillRect(3, 3, size - 6, size - 6);
                break;
            default:
                if (kind >= 100) {
                    // arrow cursor
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, size, size);
                    g.setColor(0x000000);
                    for (int i = 0; i < 9; i++) {
                        g.drawLine(0, i, i, i);
                    }
                } else {
                    g.drawRect(1, 1, size - 3, size - 3);
                }
                break;
        }
        return image;
    }

    // ---------------------------------------------------------------- menus

    private void buildMenus() {
        if (this.mainMenu != null) {
            return;
        }
        String[] m = WebClient.menuLabels;
        Menu main = new Menu(40, 0, this);
        MenuItem nav = main.addItem(m[1], (byte) 0, null);
        main.addItem(m[6], (byte) 1, nav);
        main.addItem(m[7], (byte) 2, nav);
        main.addItem(m[22], (byte) 12, nav);
        main.addItem(m[13], (byte) 14, nav);
        main.addItem(m[8], (byte) 5, nav);
        main.addItem(m[9], (byte) 4, nav);
        main.addItem(WebClient.bookmarkStrings[5], (byte) 13, nav);
        MenuItem windows = main.addItem(m[23], (byte) 0, null);
        main.addItem(m[26], (byte) 23, windows);
        main.addItem(m[24], (byte) 21, windows);
        main.addItem(m[25], (byte) 22, windows);
        main.addItem(m[27], (byte) 24, windows);
        main.addItem(m[56], (byte) 25, windows);
        main.addItem(m[28], (byte) 28, windows);
        MenuItem tools = main.addItem(m[2], (byte) 0, null);
        // Copy: 48 needs a selection on a web page, 42 the selected link, 30 copies the screen.
        MenuItem copy = main.addItem(m[35], (byte) 0, tools);
        main.addItem(m[36], (byte) 48, copy);
        main.addItem(m[37], (byte) 42, copy);
        main.addItem(m[38], (byte) 30, copy);
        // Find in Page: 63 needs a web page (no "ext:" or "command/" location).
        main.addItem(m[46], (byte) 63, tools);
        main.addItem(m[39], (byte) 44, tools);
        // 47 Save Target As (its rule: a link or an image is selected), 41 the download list.
        main.addItem(m[42], (byte) 47, tools);
        main.addItem(m[41], (byte) 41, tools);
        main.addItem(m[60], (byte) 120, tools);
        MenuItem prefs = main.addItem(m[4], (byte) 0, null);
        // 53 opens the settings page (no updateSelectable rule: always enabled).
        main.addItem(m[17], (byte) 53, prefs);
        MenuItem size = main.addItem(m[61], (byte) 0, prefs);
        main.addItem(m[62], (byte) 56, size);
        main.addItem(WebClient.settingsStrings[2], (byte) 57, size);
        main.addItem(m[64], (byte) 58, size);
        MenuItem mode = main.addItem(m[68], (byte) 0, prefs);
        main.addItem(m[69], (byte) 67, mode);
        main.addItem(m[70], (byte) 68, mode);
        MenuItem themes = main.addItem(WebClient.themeStrings[0], (byte) 0, prefs);
        main.addItem(WebClient.themeStrings[1], (byte) 72, themes);
        main.addItem(WebClient.themeStrings[2], (byte) 73, themes);
        main.addItem(m[44], Config.RESTORE, prefs);
        main.addItem(m[5], EXIT, null);
        this.mainMenu = main;

        Menu quick = new Menu(12, -125, this);
        for (int k = 0; k < WebClient.shortcutLabels.length; k++) {
            quick.addItem(WebClient.shortcutLabels[k], -1001 - k, (byte) 0, null);
        }
        this.quickMenu = quick;

        // Context menus, picked by showContextMenuAt: link for image links, text for text links.
        Menu link = new Menu(8, 1, this);
        link.addItem(m[28], (byte) 28, null);
        link.addItem(m[37], (byte) 42, null);
        link.addItem(m[42], (byte) 47, null);
        link.addItem(m[22], (byte) 12, null);
        this.linkMenu = link;

        Menu text = new Menu(8, 1, this);
        text.addItem(m[28], (byte) 28, null);
        text.addItem(m[36], (byte) 48, null);
        text.addItem(m[37], (byte) 42, null);
        text.addItem(m[42], (byte) 47, null);
        text.addItem(m[22], (byte) 12, null);
        this.textMenu = text;

        Menu def = new Menu(8, 1, this);
        def.addItem(m[22], (byte) 12, null);
        def.addItem(m[13], (byte) 14, null);
        def.addItem(m[7], (byte) 2, null);
        def.addItem(m[38], (byte) 30, null);
        def.addItem(m[46], (byte) 63, null);
        def.addItem(m[26], (byte) 23, null);
        this.defaultMenu = def;
    }

    // ---------------------------------------------------------------- text boxes

    /** 2 = URL entry, 5 = keyword search, 63 = find in page. */
    void openDialog(byte kind) {
        TextBox box;
        if (kind == 2) {
            box = new TextBox(WebClient.messageStrings[2], "http://", 1024, TextField.URL);
        } else if (kind == 5) {
            box = new TextBox(WebClient.messageStrings[20], "", 256, TextField.ANY);
        } else if (kind == 63) {
            box = new TextBox(WebClient.menuLabels[46], "", 256, TextField.ANY);
        } else {
            return;
        }
        box.addCommand(this.saveCommand);
        box.addCommand(this.cancelCommand);
        box.addCommand(this.clearCommand);
        box.addCommand(this.insertCommand);
        box.setCommandListener(this);
        this.dialogMode = kind;
        this.display.setCurrent(box);
    }

    /** Shows the options of a select box; choosing one sets its selection. */
    void openSelectList(Record record) {
        if (record == null || record.options == null) {
            return;
        }
        // A multiple choice is saved with the OK command.
        boolean multiple = record.isMultipleChoice();
        List list = new List(WebClient.messageStrings[5], multiple ? Choice.MULTIPLE : Choice.IMPLICIT);
        for (int i = 0; i < record.options.size(); i++) {
            Object o = record.options.elementAt(i);
            Object label = o instanceof Object[] ? ((Object[]) o)[0] : o;
            list.append(InputUtil.decodeString(label), null);
        }
        if (multiple) {
            for (int i = 0; i < list.size() && i < record.state.length; i++) {
                list.setSelectedIndex(i, record.state[i]);
            }
            list.addCommand(this.saveCommand);
        } else if (record.selection != null && record.selection.length > 0
                && record.selection[0] >= 0 && record.selection[0] < list.size()) {
            list.setSelectedIndex(record.selection[0], true);
        }
        list.addCommand(this.cancelCommand);
        list.setCommandListener(this);
        this.selectList = list;
        this.selectRecord = record;
        this.display.setCurrent(list);
    }

    public void commandAction(Command c, Displayable s) {
        CommandDispatcher d = getActiveDispatcher();
        if (s == this.selectList) {
            Record record = this.selectRecord;
            if (c == this.saveCommand && record != null) {
                boolean[] flags = new boolean[this.selectList.size()];
                this.selectList.getSelectedFlags(flags);
                System.arraycopy(flags, 0, record.state, 0, Math.min(flags.length, record.state.length));
            } else if (c == List.SELECT_COMMAND && record != null) {
                int chosen = this.selectList.getSelectedIndex();
                if (record.selection == null || record.selection.length == 0) {
                    record.selection = new int[1];
                }
                record.selection[0] = chosen;
            } else {
                record = null;
            }
            Actor page;
            if (record != null && record.submitOnChange && d != null && (page = d.getResolvedCurrentItem()) != null) {
                sendForm(null, page, InputUtil.getSubmitMethod(page));
            }
            this.selectList = null;
            this.selectRecord = null;
            backToCanvas();
            return;
        }
        if (s == this.historyList) {
            // The chosen input-history entry replaces the text of the box it was opened from.
            if (c == List.SELECT_COMMAND) {
                try {
                    this.historyBox.setString((String) this.inputHistory.elementAt(this.historyList.getSelectedIndex()));
                } catch (Throwable t) {
                }
            }
            this.display.setCurrent(this.historyBox);
            this.historyList = null;
            this.historyBox = null;
            return;
        }
        if (!(s instanceof TextBox)) {
            return;
        }
        TextBox box = (TextBox) s;
        if (c == this.clearCommand) {
            box.setString("");
            return;
        }
        if (c == this.insertCommand) {
            if (InputUtil.isEmpty(clipboard)) {
                alert(WebClient.messageStrings[34]);
                return;
            }
            try {
                box.insert(clipboard, box.getCaretPosition());
            } catch (Throwable t) {
                alert(WebClient.messageStrings[98]);
            }
            return;
        }
        if (c == this.historyCommand) {
            if (this.inputHistory.size() == 0) {
                alert(WebClient.messageStrings[52]);
                return;
            }
            List list = new List(WebClient.messageStrings[64], Choice.IMPLICIT);
            for (int i = 0; i < this.inputHistory.size(); i++) {
                list.append((String) this.inputHistory.elementAt(i), null);
            }
            list.addCommand(this.cancelCommand);
            list.setCommandListener(this);
            this.historyList = list;
            this.historyBox = box;
            this.display.setCurrent(list);
            return;
        }
        int mode = this.dialogMode;
        this.dialogMode = 0;
        if (c == this.saveCommand) {
            String text = box.getString();
            if (!InputUtil.isEmpty(text) && !this.inputHistory.contains(text)) {
                this.inputHistory.addElement(text);
            }
            backToCanvas();
            if (d == null) {
                return;
            }
            if (mode == 2) {
                if (!InputUtil.isEmpty(text)) {
                    load(d, text.trim(), null, 0, null);
                }
            } else if (mode == 5) {
                String search = this.midlet.getAppProperty("Search-URL");
                if (!InputUtil.isEmpty(text) && !InputUtil.isEmpty(search)) {
                    load(d, InputUtil.urlEncode(new StringBuffer(search), text).toString(), null, 0, null);
                }
            } else if (mode == 63) {
                if (!InputUtil.isEmpty(text) && d.getResolvedCurrentItem() != null) {
                    d.findText(text);
                    d.repaintIfOwner();
                }
            } else {
                d.setFieldValue(text);
                d.repaintIfOwner();
            }
            return;
        }
        backToCanvas();
    }

    private void backToCanvas() {
        this.display.setCurrent(this);
        requestFullRepaint();
    }

    // ---------------------------------------------------------------- input

    protected void keyPressed(int keyCode) {
        Integer k = new Integer(keyCode);
        if (!heldKeys.contains(k)) {
            heldKeys.addElement(k);
        }
        dispatchKey(keyCode, 0);
    }

    protected void keyRepeated(int keyCode) {
        dispatchKey(keyCode, 1);
    }

    protected void keyReleased(int keyCode) {
        heldKeys.removeElement(new Integer(keyCode));
    }

    private void dispatchKey(int keyCode, int repeatCount) {
        CommandDispatcher d = getActiveDispatcher();
        int command = toCommand(keyCode);
        if (d == null || command == 0) {
            return;
        }
        if (this.message != null) {
            this.message = null;
            requestFullRepaint();
        }
        try {
            d.dispatch(command, repeatCount);
        } catch (Throwable t) {
        }
    }

    /**
     * Raw key code to the command code dispatch takes: digits 48..57, '*' 42, '#' 35, soft keys
     * -6/-7, clear -8, and the game actions 1 up, 6 down, 2 left, 5 right, 8 fire.
     */
    int toCommand(int keyCode) {
        if (KeyCodes.isKeypadKey(keyCode)) {
            return keyCode;
        }
        switch (keyCode) {
            case -6:
            case -21:
            case 21:
                return -6;
            case -7:
            case -22:
            case 22:
                return -7;
            case -8:
            case 8:
                return -8;
            default:
                break;
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Throwable t) {
        }
        switch (action) {
            case UP:
            case DOWN:
            case LEFT:
            case RIGHT:
            case FIRE:
                return action;
            default:
                return 0;
        }
    }

    protected void pointerPressed(int x, int y) {
        CommandDispatcher d = getActiveDispatcher();
        if (d != null) {
            try {
                d.onPress(x, y);
            } catch (Throwable t) {
            }
        }
    }

    protected void pointerReleased(int x, int y) {
        CommandDispatcher d = getActiveDispatcher();
        if (d != null) {
            try {
                d.onRelease(x, y);
            } catch (Throwable t) {
            }
        }
    }

    protected void pointerDragged(int x, int y) {
        CommandDispatcher d = getActiveDispatcher();
        if (d != null) {
            try {
                d.handleDrag(x, y);
            } catch (Throwable t) {
            }
        }
    }

    // ---------------------------------------------------------------- painting

    /** Asks the repaint loop for a frame covering repaintFlags. */
    void requestRepaint() {
        synchronized (this.repaintLock) {
            this.repaintLock.notifyAll();
        }
        if (!running) {
            repaint();
        }
    }

    void requestFullRepaint() {
        this.repaintFlags |= 0x1e;
        requestRepaint();
    }

    /** Called after every animated frame: keeps frames coming while flags remain. */
    void afterPaint() {
        tick = (int) System.currentTimeMillis();
    }

    private void startRepaints() {
        if (this.repaintThread != null) {
            return;
        }
        running = true;
        this.repaintThread = new Thread(this);
        this.repaintThread.start();
    }

    public void run() {
        while (running) {
            boolean pending;
            synchronized (this.repaintLock) {
                if (this.repaintFlags == 0) {
                    try {
                        this.repaintLock.wait(this.message != null ? 200 : 1000);
                    } catch (InterruptedException e) {
                    }
                }
                pending = this.repaintFlags != 0;
            }
            if (pending && isShown()) {
                repaint();
                serviceRepaints();
            }
            if (this.message != null && System.currentTimeMillis() - this.messageTime > 2000) {
                this.message = null;
                this.repaintFlags |= 0x1e;
            }
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void showNotify() {
        layout();
        this.repaintFlags |= 0x1e;
    }

    /** Before each paint step: no translation, the whole screen as clip, gfx's origin at 0,0; returns the raw graphics. */
    private static Graphics reset(Graphics2 gfx) {
        Graphics g = gfx.graphics;
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, screenWidth, screenHeight);
        gfx.setOrigin(0, 0);
        return g;
    }

    protected void paint(Graphics g) {
        if (getWidth() != screenWidth || getHeight() != screenHeight) {
            layout();
        }
        int flags = this.repaintFlags;
        this.repaintFlags = 0;
        CommandDispatcher d = getActiveDispatcher();

        // A paint the platform asked for (no flags), or any reason beyond the page's own
        // content bits, redraws the whole page once.
        boolean full = flags == 0 || (flags & ~0x0a) != 0;

        if (d == null) {
            g.setColor(defaultBackground);
            g.fillRect(0, 0, screenWidth, screenHeight);
            return;
        }
        Graphics2 gfx = new Graphics2(g);

        // Page, focus frame, tab strip, scroll bars, mouse cursor.
        try {
            Actor page = d.getResolvedCurrentItem();
            if (page == null) {
                g.setColor(defaultBackground);
                g.fillRect(0, contentAreaTop, screenWidth, contentAreaHeight);
            } else {
                if (full) {
                    page.flags |= 2;
                }
                reset(gfx);
                g.setClip(0, contentAreaTop, screenWidth, contentAreaHeight);
                d.paintAnimated(gfx);
                d.paintCursor(gfx);
            }
        } catch (Throwable t) {
        }
        paintStep(gfx, d, 0);
        paintStep(gfx, d, 1);
        paintStep(gfx, d, 2);

        // Title bar
        if (headerHeight > 0) {
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, headerBounds[0], screenWidth, headerHeight);
            g.setColor(colors[0]);
            g.fillRect(0, headerBounds[0], screenWidth, headerHeight);
            g.setColor(colors[1]);
            g.drawLine(0, headerBounds[1] - 1, screenWidth, headerBounds[1] - 1);
            paintStep(gfx, d, 3);
        }

        // Status / soft-key bar
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, toolbarBounds[0], screenWidth, statusHeight);
        g.setColor(colors[0]);
        g.fillRect(0, toolbarBounds[0], screenWidth, statusHeight);
        g.setColor(colors[1]);
        g.drawLine(0, toolbarBounds[0], screenWidth, toolbarBounds[0]);
        paintStep(gfx, d, 4);

        // Popup dialog, then the menus on top.
        paintStep(gfx, d, 5);
        paintStep(gfx, d, 6);
        paintStep(gfx, d, 7);

        if (this.message != null) {
            paintMessage(g);
        }
    }

    private void paintStep(Graphics2 gfx, CommandDispatcher d, int step) {
        try {
            Graphics g = reset(gfx);
            switch (step) {
                case 0:
                    d.paintTabBar(gfx);
                    break;
                case 1:
                    gfx.setOrigin(0, contentAreaTop);
                    d.paintPageScrollBars(gfx);
                    break;
                case 2: {
                    // The cursor is in page coordinates: move to the page's origin on screen.
                    Actor outer = d.getCurrentItem();
                    Actor page = d.getResolvedCurrentItem();
                    if (outer != null && page != null) {
                        gfx.setOrigin(outer.left + (page != outer ? page.left : 0) - page.scrollX,
                                outer.top + (page != outer ? page.top : 0) - page.scrollY);
                    }
                    d.paintPointer(gfx);
                    break;
                }
                case 3:
                    d.paintTitleBar(gfx);
                    break;
                case 4:
                    d.paintStatusBar(gfx);
                    break;
                case 5:
                    if (d.popupMode != 1 || this.popupScreen == null) {
                        break;
                    }
                    // The popup is its title band and its body (the screen's height) from dialogTop.
                    int bottom = Math.min(dialogBodyTop + this.popupScreen.height, dialogTop + dialogHeight);
                    g.setColor(colors[0]);
                    g.fillRect(0, dialogTop, dialogWidth, dialogBodyTop - dialogTop);
                    d.paintPopup(gfx);
                    if (this.popupLines != null) {
                        paintPopupLines(g);
                    }
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(colors[4]);
                    g.drawRect(0, dialogTop - 1, dialogWidth - 1, bottom - dialogTop);
                    break;
                case 6:
                    d.paintMenu(gfx);
                    break;
                case 7:
                    d.paintContextMenu(gfx);
                    break;
                default:
                    break;
            }
        } catch (Throwable t) {
        }
    }

    private void paintMessage(Graphics g) {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, screenWidth, screenHeight);
        Font f = Font.getDefaultFont();
        g.setFont(f);
        // A hint wider than the box wraps onto more lines (font id 0 is the default font).
        String[] lines = InputUtil.wrapText(this.message, screenWidth - 28, 0, null);
        int w = Math.min(screenWidth - 16, f.stringWidth(this.message) + 12);
        int h = f.getHeight() * lines.length + 8;
        int x = (screenWidth - w) >> 1;
        int y = contentAreaTop + contentAreaHeight - h - 8;
        g.setColor(colors[2]);
        g.fillRect(x, y, w, h);
        g.setColor(colors[4]);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(colors[68]);
        g.setClip(x + 2, y, w - 4, h);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], x + 6, y + 4 + i * f.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }
}
