import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The file manager: the roots of the phone's file system, then the entries of a folder, read
 * through FileConnectionWrapper. Each row is an element of kind -121 whose Record (itemRefs and
 * order) holds the entry name (empty for the ".." row that leads up) and its URL in text. The
 * manager is the hook of its own window, a child of the window it was opened from, so the mode
 * -121 menu asks it what the selected row allows.
 */
public class Permissions extends LayoutNode implements CommandListener {
    /** The folder listed last; downloads are saved there. */
    static String lastFolder;

    private Application host;
    CommandDispatcher window;
    Actor page;
    // URL of the folder listed, null while the roots are listed
    String folder;
    // the URL being renamed while the rename box is shown
    private String renaming;

    private Permissions(Application host) {
        this.host = host;
        String[] s = WebClient.fileManagerStrings;
        // 3 needs a root or a folder, 0 and 102 an entry inside a folder, 103 a named row
        this.menu = new Menu(8, -121, host);
        this.menu.addItem(s[3], (byte) 3, null);
        this.menu.addItem(s[4], (byte) 0, null);
        this.menu.addItem(s[7], (byte) 102, null);
        this.menu.addItem(s[9], (byte) 103, null);
        this.menu.addItem(s[1], (byte) 1, null);
        this.menu.addItem(s[20], (byte) 2, null);
        this.page = new Actor();
        this.page.title = s[0];
        this.page.layoutMode = 1;
        this.page.font = Application.font;
    }

    /** Action 44: opens the file manager on the roots, in a window over d. */
    static void open(Application host, CommandDispatcher d) {
        Permissions p = new Permissions(host);
        p.list(null);
        p.window = p.openWindow(host, d, p.page);
    }

    /**
     * Mode -121 actions on the selected row: 3 open, 0 delete (asks first; the answer comes back
     * here through resumeAction), 102 rename, 103 properties, 1 back, 2 close the manager.
     */
    static void execute(Application host, CommandDispatcher d, byte action) {
        if (!(d.hook instanceof Permissions)) {
            return;
        }
        Permissions p = (Permissions) d.hook;
        Record r = p.selected();
        switch (action) {
            case 3:
                if (p.isAvailable()) {
                    p.list(r.text);
                }
                break;
            case 0:
                if (p.isGranted() && !d.beginInput((byte) -121, (byte) 0, null)) {
                    p.delete(r.text);
                }
                break;
            case 102:
                if (p.isGranted()) {
                    p.renaming = r.text;
                    String name = r.name.endsWith("/") ? r.name.substring(0, r.name.length() - 1) : r.name;
                    TextBox box = new TextBox(WebClient.fileManagerStrings[7], name, 256, TextField.ANY);
                    box.addCommand(host.saveCommand);
                    box.addCommand(host.cancelCommand);
                    box.setCommandListener(p);
                    host.display.setCurrent(box);
                }
                break;
            case 103:
                if (r != null && !InputUtil.isEmpty(r.name)) {
                    p.showProperties(r);
                }
                break;
            case 1:
                p.back();
                break;
            case 2:
                p.close();
                break;
            default:
                break;
        }
        host.requestFullRepaint();
    }

    /** The selected row allows changes: an entry inside a folder (not a root, not ".."). */
    public boolean isGranted() {
        Record r = selected();
        return this.folder != null && r != null && !InputUtil.isEmpty(r.name);
    }

    /** The selected row can be opened: a root, a folder or "..". */
    public boolean isAvailable() {
        Record r = selected();
        return r != null && (r.name.length() == 0 || r.name.endsWith("/"));
    }

    /** Fire opens the selected row, or shows its properties when it is a file; other keys go on. */
    public void handleKey(int key) {
        if (isFire(key, this.window)) {
            execute(this.host, this.window, isAvailable() ? (byte) 3 : (byte) 103);
            return;
        }
        this.window.invoke(key);
    }

    /** Left soft key: the menu; right soft key: back. */
    public void handleCommand(ImageRef command) {
        if (command == this.host.selectCommand) {
            this.menu.show(this.window);
        } else if (command == this.host.closeCommand) {
            back();
        } else {
            this.window.handleAction(command);
        }
        this.host.requestFullRepaint();
    }

    /** The rename box: save renames the entry, both keys return to the list. */
    public void commandAction(Command c, Displayable s) {
        if (c == this.host.saveCommand) {
            String name = ((TextBox) s).getString().trim();
            if (name.length() > 0 && !deleteOrRename(this.renaming, name)) {
                this.host.showMessage(WebClient.fileManagerStrings[22]);
            }
            list(this.folder);
        }
        this.renaming = null;
        this.host.display.setCurrent(this.host);
        this.host.requestFullRepaint();
    }

    /** Paints row index: the entry name, filled with color when selected. */
    public static void paintItem(Graphics2 g, Actor page, int index, int color, Application host) {
        Record r = (Record) page.records.elementAt(page.itemRefs[index]);
        g.drawRow(page, index, color, r.name.length() == 0 ? ".." : r.name, null);
        g.popState();
    }

    private Record selected() {
        return (Record) this.page.selectedEntry(this.page.records);
    }

    /** Lists the roots (url null) or the folder url: ".." first, then the entries by name. */
    void list(String url) {
        String[] names;
        FileConnectionWrapper dir = null;
        try {
            if (url == null) {
                names = new FileConnectionWrapper().listRoots();
            } else {
                dir = new FileConnectionWrapper(url, Connector.READ);
                names = dir.listFiles();
            }
        } catch (Exception e) {
            this.host.showMessage(WebClient.fileManagerStrings[22]);
            return;
        } finally {
            closeQuietly(dir);
        }
        for (int i = 1; i < names.length; i++) {
            String name = names[i];
            int j = i;
            for (; j > 0 && names[j - 1].compareTo(name) > 0; j--) {
                names[j] = names[j - 1];
            }
            names[j] = name;
        }
        Vector records = new Vector();
        if (url != null) {
            String up = url.substring(0, url.lastIndexOf('/', url.length() - 2) + 1);
            records.addElement(record("", up.equals("file:///") ? null : up));
        }
        String base = url == null ? "file:///" : url;
        for (int i = 0; i < names.length; i++) {
            records.addElement(record(names[i], base + names[i]));
        }
        if (url == null ? this.folder != null : !url.equals(this.folder)) {
            // another folder starts at its first row; the same one keeps the selection
            this.page.selectedIndex = -1;
            this.page.scrollY = this.page.offsetY = 0;
        }
        this.folder = url;
        if (url != null) {
            lastFolder = url;
        }
        this.page.fillRows((byte) -121, records.size(), InputUtil.fontHeight(this.page.font) + 8);
        this.page.records = records;
    }

    private static Record record(String name, String url) {
        Record r = new Record();
        r.type = -121;
        r.name = name;
        r.text = url;
        return r;
    }

    /** Back: the parent folder, the roots from a root, and closing from the roots. */
    private void back() {
        if (this.folder == null) {
            close();
        } else {
            Record up = (Record) this.page.records.elementAt(0);
            list(up.text);
        }
    }

    private void close() {
        this.window.dispose();
        this.host.refreshAll();
    }

    private void delete(String url) {
        if (!deleteOrRename(url, null)) {
            this.host.showMessage(WebClient.fileManagerStrings[22]);
        }
        list(this.folder);
    }

    /** Deletes url (newName null) or renames it; false when that fails. */
    private static boolean deleteOrRename(String url, String newName) {
        FileConnectionWrapper f = null;
        try {
            f = new FileConnectionWrapper(url, Connector.READ_WRITE);
            if (newName == null) {
                f.delete();
            } else {
                f.rename(newName);
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            closeQuietly(f);
        }
    }

    /** Location, size, modified, readable, writable and hidden of the row, in an alert. */
    private void showProperties(Record r) {
        String[] s = WebClient.fileManagerStrings;
        StringBuffer b = new StringBuffer();
        FileConnectionWrapper f = null;
        try {
            f = new FileConnectionWrapper(r.text, Connector.READ);
            boolean dir = f.isDirectory();
            b.append(s[16]).append(": ").append(r.name).append('\n');
            b.append(s[10]).append(": ").append(r.text).append('\n');
            b.append(s[11]).append(": ").append(dir ? f.getAvailableSize() : f.getFileSize()).append('\n');
            b.append(s[12]).append(": ").append(date(f.lastModified())).append('\n');
            b.append(s[13]).append(": ").append(f.canRead()).append('\n');
            b.append(s[14]).append(": ").append(f.canWrite()).append('\n');
            b.append(s[15]).append(": ").append(f.isHidden());
        } catch (Exception e) {
            this.host.showMessage(s[22]);
            return;
        } finally {
            closeQuietly(f);
        }
        Alert a = new Alert(s[9], b.toString(), null, AlertType.INFO);
        a.setTimeout(Alert.FOREVER);
        this.host.display.setCurrent(a, this.host);
    }

    /** yyyy-mm-dd hh:mm of a time in milliseconds. */
    static String date(long time) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(time));
        int[] v = {c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)};
        StringBuffer b = new StringBuffer().append(c.get(Calendar.YEAR));
        for (int i = 0; i < v.length; i++) {
            b.append(i == 2 ? ' ' : i == 3 ? ':' : '-').append(v[i] < 10 ? "0" : "").append(v[i]);
        }
        return b.toString();
    }

    static void closeQuietly(FileConnectionWrapper f) {
        try {
            if (f != null) {
                f.close();
            }
        } catch (Exception e) {
        }
    }
}
