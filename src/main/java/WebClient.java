/*
 * Runs as the MIDlet entry point. The first startApp builds the Display, the Application held in
 * the static browser field and the BrowserCanvas, runs the InputUtil startup steps, then launches
 * the browser. Later startApp calls restore a screen after a pause. The constructor puts this
 * object in the static instance field, which makes it reachable from static code. The paused,
 * initializing and returnToCanvas flags choose which startApp branch runs, and the static arrays
 * hold the user-interface text.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class WebClient extends MIDlet {
    public Display display = null;
    private boolean paused = false;
    /**
     * True only until the first startApp, so the setup block runs at most once, even when it
     * throws.
     */
    private boolean initializing = true;
    /**
     * Read only when resuming after a pause. When true, startApp tries to restore the canvas or
     * the current screen rather than simply showing the canvas.
     */
    public boolean returnToCanvas = false;
    /**
     * Set once during startup to the same value as canvas.autoLoad: true when
     * Application.startupState is empty.
     */
    public boolean autoLoad = false;
    /**
     * Assigned during the first startApp, and still null if startup throws before that point,
     * which the finally block checks.
     */
    public static Application browser = null;
    public BrowserCanvas canvas = null;
    public static WebClient instance = null;
    /**
     * Each entry's identity is its index, so inserting or removing one shifts every later entry.
     * Repeated texts such as "Refresh" or "Advanced" are separate entries at different positions.
     */
    public static final String[] menuLabels = {
        "Open", "Navigation", "Tools", "Phones", "Preferences", "Exit", "Home",
        "Enter URL", "Quick Search", "Bookmark", "Search", "Site", "Help",
        "Refresh", "", "Advanced", "Save Target As", "System Settings",
        "Display Settings", "Network Settings", "Browser Settings", "Advanced",
        "Back", "Tabs", "Right Switch", "Left Switch", "New Tab", "Close Current Tab",
        "Open in Backgrnd", "", "", "Bookmark", "Refresh", "Send SMS",
        "Personal Settings", "Copy", "Selected Text", "Selected Links", "Current Screen",
        "File Manager", "Files", "Download Manager", "Save Target As", "",
        "Restore Default", "Clear History", "Find in Page", "Zoom Image",
        "Page content", "Save to UCDisk", "Call", "Themes", "", "Rotate Screen",
        "Check Network", "Minimize", "Close Other Tabs", "Save", "Close Tab",
        "History", "Quick Menu", "Font Size", "Large", "Font", "Small", "About",
        "Refresh", "", "Operating Mode", "Common Mode", "Mouse Mode", "UC Basics" ,"Share by SMS"
    };
    /**
     * Holds 14 entries; the seventh and the last three are empty but still take their indices.
     */
    public static final String[] buttonLabels = {
        "Menu", "Cancel", "Save", "Advanced", "Back", "Ok", "", "Back", "Switch",
        "Select", "Search", "", "", ""
    };
    public static final String[] dialogButtons = {
        "Ok", "Cancel", "Empty", "Paste", "Input history"
    };
    /**
     * Only the first five entries have text; the remaining ones are empty.
     */
    public static final String[] progressMessages = {
        "Connecting", "Receiving Data", "Download Image", "Opening Page", "Wait Auto Refresh", "", "", "", "", "", "", "", "", ""
    };

    static {
        // Unused label set
        String[] storageLabels = {"", "", "", "", "", "RMS Use of space"};
    }

    public static final String[] errorPageStrings = {
        "Page Load Error", "Error Code:", "Response Code:", "* Please check the network configuration is correct",
        "* This site may not be available or too busy", "Try Following Step: ",
        "Back", "Retry", "Check Network", "Try Search"
    };
    public static final String[] settingsStrings = {
        "Font Size", "Small", "Medium", "Large", "Image Quality", "No Image", "Micro", "Low color", "Normal", "Full Color", "Network Type",
        "Monternet", "Direct Internet", "Cached Page", "Page Size", "Download section", "Use Phone Browser", "HTTP", "Pre-Read Type",
        "Off", "Open", "", "Smooth Scrolling", "Full Screen", "System Settings", "Save Successfully", "Secondary connection", "Save Login Information", "Auto Login", 
		"Browser Type", "Browser Identification (UA)", "WAP Compression", "Browser", "Page Optimization", "Contents Folding", "Do not use",
		"Do not use", "UA Type", "Shadow Connection (For SE non touch screen Phone).", "Background Lights", "Rotate Screen Settings", "Left", "Right", "Scroll Bar Settings", "Not Set",
        "Proxy Settings", "Default Proxy", "Pop-up Information", "Not to receive", "Accept", "", "", "", ""
    };
    public static final String[] messageStrings = {
        "Submit", "Reset", "Please Enter URL", "Search", "Zoom Ratio", "Please Select", "Normal Network", 
		"Network connection error, please contact your service provider check the network settings.",
        "Recommended that you quit the browser and re-initialize the UC,", "Bookmark", "History", "More", "Space Key",
        "Tip: less available storage space, please clean up the disk data!", "", "", "", "", "\"OK\" to call the built-in browser to download; attention nokia s40 third edition mobile phones need to exit the program and click the link to download.", "Untitled", "Please Enter Keyword",
        "Statistics", "", "Phone Number", "Message Content", "Send", "", "", "Send SMS", "Warning", "Sure to Exit UC Browser 7.2 Lite? By Alex Miller", "Pixels", "Warning",
        "Copy Failed", "Clipboard is empty!", "Clipboard", "Ok", "Modify", "Delete", "Remove All", "Back", "Opening...", "Page Info", "Page URL", "Link URL", "Image URL", "Available Memory", "Total Memory",
        "Operation Successful!", "Are You Sure?", "Operation Failed!", "Browse...", "No input records!", "Page URL:", "Focus Image URL:", "Focus Link URL:",
        "Page Title:", "Images:", "Number of Objects:", "Total Memory:", "Available Memory:", "Upload", "Download", "Page Cache", "Input history",
        "Browsing History", "Traffic Log", "Cookies", "Clear Success!", "Edit", "Error", "Search Engine", "Tabs limit is ",
        "\"OK\" to call the built-in browser to download, instant installation; press OK to continue, nokia s40 mobile phones need to exit the program after the download. \"Cancel\" will use the HTTP download, can not immediately install", "", "Original Image", "Screen Adaptation", "File Name",
        "Installation", "Open", "Save", "Cancel", ": Calling built-in browser to download and install", ": Calling built-in browser to download and open the file", ": The UC browser to download and save to your phone",
        "Tips / Information", "", "", "Preview: You can directly view file content", ": Not recommended options for advanced users only", "(Recommended)", "(Not recommended)",
        "Please Enter the Refresh Interval (Seconds)", "Refresh interval between 30 to 999", "UC browser ready to restore the default settings, It'll delete all user data?", "Default a key here to enlarge",
        "Copy Success", "Copy fails, copy the contents over", "Paste fails, paste the contents of too many", "Switch", "Mode", "Please Enter Text",
        "", "This feature is used to send normal text messages will not result in additional charges.", "", "", "", "", "", "", "", "", "", "", "", "", "Delete all Clipboard Items?", "" };
    public static final String[] bookmarkStrings = {
        "Bookmark", "Menu", "Back", "Open", "New", "New Bookmark", "New Folder", "Manage", "Edit", "Move", "Down", "Move to Folder", "", "Delete", "Remove All", "", "", "New Bookmark", "Folder", "Title", "Address", "Save",
        "Edit Bookmark", "Modify Folder", "Ok", "Sure to delete bookmark?", "Folder", "/", "Sure to Delete all Bookmarks?", "Input is not complete, please continue after completed!", "Bookmark Sync", "Open in Backgrnd", "Bookmark the same name already exists, whether to overwrite the existing bookmark?"
    };
	
    public static final String[] upgradeStrings = {
        "Check Updates", "View Details", "Server busy, please wait update!", "Download upgrade package (direct download with their own browser):",
        "", "Download guide installaion address", "Client Upgrade"
    };
    public static final String[] fileManagerStrings = {
        "File System", "Back", "Menu", "Open", "Delete", "Copy", "Paste", "Rename", "Operating", "Properties", "Location", "Size", "Modified", "Readable", "Can write", "Hide", "Name",
        "Copy successful, select the folder paste.", "Please copy the file!", "Select Folder", "Exit", "Select File", "File operation failed!", "Download", "File Name", "Please enter the file name", "Save Path", "Please Select Folder",
        "Save", "* Check the file name is too long", "* Check the file name if it contains special characters", "File already exists, if you want to save, please modify the file name!", "Create file failed:", "Proposed to amend the document management rights.",
        "Please try another Folder", "* By phone restrictions, UC rename this file to download;", "Multimedia data into the memory card or download directory, the file \"_\" was revised to \".\" Can be properly installed.",
        "Download Task Successfully Added", "Successfully Downloaded", "The file not support for Resume, paused will re-downloading it, continue?", "Downloading Files, Sure to Quit?", "Image", "Music", "Ringtone", "Image", "Video", "Cancel Select",
        "* Tips *", "* Some phones restrict file name can not be too long", "* Some phones restrict file name can not be Chinese", "* Some phones restrict file name can not contain special characters", "* Make sure save the path of non-root directory"
    };
    public static final String[] downloadStrings = {
        "Switch", "Exit", "Download Manager", "Pause Download", "Resume", "Re-Download", "Remove Task", "Waiting", "Paused", "Done", "Error", "Delete Source File", "Task Already  downloaded",
        "Downloading Tasks", "", "Details", "Save Path", "File Size", "Already  Downloaded", "Speed", "File Manager", "Support HTTP", "Remove All", "Failed to create file", "Upload", "Disk Space", "Surplus",
        "New Download", "Downloading", "Downloaded", "Start All", "Stop All"
    };
	public static final String[] themeStrings = {
        "Themes", "Classic Theme", "Night Mode"
    };
    public static final String[] startupStrings = {
        "Initialization", " UC Browser 7.2 Lite", "Configuration data", " Dynamic Data", " Checking Updates", " Updating Data", " Enter in UC 7.2", " Cancel", "Testing Network", "Welcome modsite.example", "Starting:", "modsite.example", "Please Wait to improve page display, testing cell phone fonts", "", "", "", "Network Failure",
        "Click Here to go Home Screen"
    };
    public static final String[] helpHints = {
        "Press '0 'key to quickly enter the home page", "Press '9 'key to fast forward", 
        "Press '7 'key to goto previous page", "Press the '*' key once to refresh", 
        "Press '1 'key to new window", "Press '3 'to switch windows",  
        "Press' # +2' key to open the bookmark","Press '1 'key to New Window", "Press '1 'key to bookmark"
    };
	
    public static final String[] shortcutLabels = {
        "Enter URL", "Open In Backgrnd", "Bookmark", "Previous Tab", "Bookmark", "Quick Search", "Close Tab", "File Manager", "Copy", "Page Top/Bottom", "No Image/Normal", "Toggle Full Screen"
    };

    /**
     * Stores this object in the static instance field as soon as the platform constructs it,
     * before startApp runs.
     */
    public WebClient() {
        instance = this;
    }

    /**
     * The platform calls this at launch and on every resume. The three branches handle the first
     * start, a return from a pause, and any other call.
     */
    public void startApp() {
        if (this.initializing) {
            this.initializing = false;
            try {
                this.display = Display.getDisplay(this);
                browser = new Application(this);
                // The three InputUtil startup steps run before the startup flag is read and
                // applied, and all of this comes before the canvas is built.
                InputUtil.beginStartup();
				InputUtil.continueStartup();
                InputUtil.completeStartup();
                boolean startupFlag = InputUtil.readStartupFlag(browser);
                InputUtil.applyStartupFlag(startupFlag);
                this.canvas = new BrowserCanvas(this);
				// loadHome is true when Application.startupState is empty, and the same value goes
				// to the canvas, to this MIDlet and to browser.launch.
				boolean loadHome = InputUtil.isEmpty(Application.startupState);
                this.canvas.autoLoad = loadHome;
				this.autoLoad = loadHome;
                // The canvas becomes current and enters state 1 before browser.prepare and
                // browser.launch run. State 1 is also what the resume branch checks before showing
                // the canvas again.
                this.display.setCurrent(this.canvas);
                this.canvas.enterState(1);
				browser.prepare();
		        browser.launch(loadHome);
            } catch (Throwable th) {
				// If any step of startup fails, the Application itself is shown in place of the
				// canvas.
				this.display.setCurrent(browser);
            } finally {
                // onStartupFinished runs whether startup succeeded or threw, provided the
                // Application was constructed.
                if (browser != null) {
                    browser.onStartupFinished();
                }
            }
        } else if (this.paused) {
            // The canvas is shown again only if it is still in state 1. If nothing is current or
            // the current screen is a BrowserCanvas, the Application is shown; otherwise the
            // screen that was current is set again.
            if (this.returnToCanvas) {
                if (this.canvas != null && this.canvas.state == 1) {
                    this.display.setCurrent(this.canvas);
                } else if (this.display.getCurrent() == null || (this.display.getCurrent() instanceof BrowserCanvas)) {
                    this.display.setCurrent(browser);
                } else {
                    this.display.setCurrent(this.display.getCurrent());
                }
            } else if (this.canvas != null) {
                // Without returnToCanvas, the canvas is shown whenever it exists, whatever was
                // current before.
                this.display.setCurrent(this.canvas);
            }
            // Cleared so that a later startApp without an intervening pauseApp takes the last
            // branch.
            this.paused = false;
        } else {
            // Reached when startApp runs while neither initializing nor paused; it shows the
            // Application.
            this.display.setCurrent(browser);
        }
    }

    /**
     * Only records the pause; screens and the Application are kept so that startApp can restore
     * them.
     */
    public void pauseApp() {
        this.paused = true;
    }

    /**
     * The unconditional flag is not consulted, and shutting down is left entirely to the
     * Application.
     */
    public void destroyApp(boolean unconditional) {
        browser.shutdown();
    }
}
