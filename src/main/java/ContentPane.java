import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The download list: one row per download, of kind -122 until it is done and -123 after, in its
 * own window (a child of the window it was opened from) whose hook it is. getSelectedState() is the
 * state of the selected download, -2 when none is selected; the mode -122 menu follows it.
 * It also asks where a link target is saved ("Save Target As", action 47).
 */
public class ContentPane extends Connection implements CommandListener {
    /** Every download of this run, oldest first. */
    static Vector downloads = new Vector();
    // the list on screen, null while it is closed
    static ContentPane shown;

    private Application host;
    CommandDispatcher window;
    Actor page;
    // the downloads in row order when the rows were laid out
    private Vector rows = new Vector();
    // the link whose target the save box names
    private String target;

    private ContentPane(Application host) {
        this.host = host;
        String[] s = WebClient.downloadStrings;
        // 10 needs a waiting, running or failed download, 11 a paused, failed or done one, 13 any
        this.menu = new Menu(8, -122, host);
        this.menu.addItem(s[3], (byte) 10, null);
        this.menu.addItem(s[4], (byte) 11, null);
        this.menu.addItem(s[6], (byte) 13, null);
        this.menu.addItem(s[1], (byte) 2, null);
        this.page = new Actor();
        this.page.title = s[2];
        this.page.layoutMode = 1;
        this.page.font = Application.font;
    }

    /**
     * Action 47: asks for the file URL the target of the page's selected link is saved to, in the
     * folder the file manager listed last (else the first root), under the last part of the
     * link's path.
     */
    static void saveAs(Application host, Actor page) {
        String url = Application.focusedLink(page);
        if (url == null) {
            return;
        }
        String name = url;
        int end = name.indexOf('?');
        name = end < 0 ? name : name.substring(0, end);
        name = name.substring(name.lastIndexOf('/') + 1);
        String folder = Permissions.lastFolder;
        if (folder == null) {
            String[] roots = new FileConnectionWrapper().listRoots();
            folder = "file:///" + (roots.length > 0 ? roots[0] : "");
        }
        ContentPane dialog = new ContentPane(host);
        dialog.target = url;
        TextBox box = new TextBox(WebClient.fileManagerStrings[26], folder + name, 512, TextField.ANY);
        box.addCommand(host.saveCommand);
        box.addCommand(host.cancelCommand);
        box.setCommandListener(dialog);
        host.display.setCurrent(box);
    }

    /** The save box: save starts the download and shows the list. */
    public void commandAction(Command c, Displayable s) {
        this.host.display.setCurrent(this.host);
        if (c == this.host.saveCommand) {
            Connection d = new Connection();
            d.url = this.target;
            d.path = ((TextBox) s).getString().trim();
            downloads.addElement(d);
            d.start();
            this.host.showMessage(WebClient.fileManagerStrings[37]);
            show(this.host, this.host.getActiveDispatcher());
        }
        this.host.requestFullRepaint();
    }

    /** Action 41: shows the download list in a window over d (or lays out the one on screen again). */
    static void show(Application host, CommandDispatcher d) {
        if (shown != null) {
            refresh();
            return;
        }
        ContentPane p = new ContentPane(host);
        p.fill();
        p.window = p.openWindow(host, d, p.page);
        shown = p;
    }

    /**
     * Mode -122 actions on the selected download: 10 pause (asks first when the server cannot
     * resume; the answer comes back here through resumeAction), 11 resume (a done download
     * starts over), 13 remove it from the list, 2 close the list.
     */
    static void execute(Application host, CommandDispatcher d, byte action) {
        if (!(d.hook instanceof ContentPane)) {
            return;
        }
        ContentPane p = (ContentPane) d.hook;
        Connection t = p.selected();
        switch (action) {
            case 10:
                if (t != null && (t.resumable || !d.beginInput((byte) -122, (byte) 10, null))) {
                    t.pause();
                }
                break;
            case 11:
                if (t != null && !t.isConnected()) {
                    if (t.state == 3) {
                        t.received = 0;
                    }
                    t.start();
                }
                break;
            case 13:
                if (t != null) {
                    t.pause();
                    downloads.removeElement(t);
                }
                break;
            case 2:
                p.window.dispose();
                shown = null;
                host.refreshAll();
                return;
            default:
                break;
        }
        refresh();
    }

    /** True while any download waits for its answer or is receiving. */
    static boolean isDownloading() {
        for (int i = 0; i < downloads.size(); i++) {
            if (((Connection) downloads.elementAt(i)).isConnected()) {
                return true;
            }
        }
        return false;
    }

    /** State of the selected download (see Connection.state), -2 when none is selected. */
    public byte getSelectedState() {
        Connection t = selected();
        return t == null ? -2 : t.state;
    }

    /** Fire opens the menu; other keys go on to the window. */
    public void handleKey(int key) {
        CommandDispatcher w = this.window;
        if (isFire(key, w)) {
            key = -6;
        }
        w.invoke(key);
    }

    /** Left soft key: the menu; right soft key: closes the list. */
    public void handleCommand(ImageRef command) {
        if (command == this.host.selectCommand) {
            this.menu.show(this.window);
            this.host.requestFullRepaint();
        } else if (command == this.host.closeCommand) {
            execute(this.host, this.window, (byte) 2);
        } else {
            this.window.handleAction(command);
        }
    }

    /** The row's download paints it. */
    public void paintHook(int type, Graphics2 g, Actor page, int index) {
        ((Connection) this.rows.elementAt(page.itemRefs[index])).paintHook(type, g, page, index);
    }

    private Connection selected() {
        return (Connection) this.page.selectedEntry(this.rows);
    }

    /** Lays out the list on screen again, after a download changed state or was added or removed. */
    static void refresh() {
        ContentPane p = shown;
        if (p != null) {
            p.fill();
            p.host.requestFullRepaint();
        }
    }

    private void fill() {
        Vector v = new Vector();
        for (int i = 0; i < downloads.size(); i++) {
            v.addElement(downloads.elementAt(i));
        }
        this.rows = v;
        this.page.fillRows((byte) -122, v.size(), 2 * InputUtil.fontHeight(this.page.font) + 8);
        for (int i = 0; i < v.size(); i++) {
            if (((Connection) v.elementAt(i)).state == 3) {
                this.page.itemKinds[i] = -123;
            }
        }
        this.page.records = new Vector();
    }
}
