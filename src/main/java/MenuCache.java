import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The bookmarks and the list page that shows them.
 *
 * A bookmark is a MenuItem node: text = title, command = its id, group -1 (no folder), flags 0
 * (bit 1 would bar opening). The nodes are in bookmarks, their addresses in addresses, and both are
 * kept in the RecordStore Settings.storeNames[1]. The list page has one element of kind -120 per
 * bookmark, whose Record (itemRefs) carries the node id; this object is the page's controller and
 * layout, so its mode -120 menu and soft keys are in effect while the list is shown.
 */
public class MenuCache extends LayoutNode {
    // The bookmark nodes in list order; null until the store has been read.
    public static Vector bookmarks;
    // node -> address
    private static Hashtable addresses = new Hashtable();

    private Application host;
    private Actor page;

    private MenuCache(Application host) {
        this.host = host;
        this.menu = new Menu(8, -120, host);
        this.menu.addItem(WebClient.bookmarkStrings[3], (byte) 6, null);
        this.menu.addItem(WebClient.bookmarkStrings[13], (byte) 12, null);
        this.menu.addItem(WebClient.bookmarkStrings[14], (byte) 4, null);
        applyCommands(host.selectCommand, host.backCommand);
        this.page = new Actor();
        this.page.controller = this;
        this.page.layout = this;
        this.page.title = WebClient.bookmarkStrings[0];
        this.page.layoutMode = 1;
        this.page.font = Application.font;
        this.page.setBounds(0, Application.contentAreaTop, Application.screenWidth, Application.contentAreaHeight);
        fill();
    }

    /** Action 4: shows the bookmark list (the list on screen is filled again). */
    static void show(Application host, CommandDispatcher d) {
        Actor current = d.getResolvedCurrentItem();
        if (current != null && current.controller instanceof MenuCache) {
            ((MenuCache) current.controller).fill();
        } else {
            d.addItem(new MenuCache(host).page);
        }
        host.requestFullRepaint();
    }

    /**
     * Action 13: bookmarks the page under its title (the address when it has none). A bookmark of
     * the same name is overwritten only after the user agreed (beginInput -120/33, which comes
     * back here through execute).
     */
    static void add(Application host, CommandDispatcher d, Actor page) {
        if (page == null || page.location == null) {
            return;
        }
        String title = InputUtil.isEmpty(page.title) ? page.location : page.title;
        Vector nodes = nodes();
        MenuItem node = null;
        int id = 0;
        for (int i = 0; i < nodes.size(); i++) {
            MenuItem n = (MenuItem) nodes.elementAt(i);
            if (title.equals(n.text)) {
                node = n;
            }
            if (n.command >= id) {
                id = n.command + 1;
            }
        }
        if (node != null && d.beginInput((byte) -120, (byte) 33, page)) {
            return;
        }
        if (node == null) {
            node = new MenuItem();
            node.text = title;
            node.command = id;
            nodes.addElement(node);
        }
        addresses.put(node, page.location);
        host.showMessage(save() ? WebClient.messageStrings[48] : WebClient.messageStrings[50]);
    }

    /**
     * Mode -120 actions: 6 opens the selected bookmark, 12 deletes it and 4 removes all; the last
     * two ask first (beginInput -120/12 and -120/4, answered through here again). 33 is the
     * agreed overwrite of add.
     */
    static void execute(Application host, CommandDispatcher d, byte action, Object item) {
        if (action == 33) {
            add(host, d, (Actor) item);
            return;
        }
        Actor page = d.getResolvedCurrentItem();
        if (page == null || !(page.controller instanceof MenuCache)) {
            return;
        }
        MenuCache cache = (MenuCache) page.controller;
        Record record = cache.currentRecord();
        MenuItem node = record == null ? null : findItem(record.id);
        switch (action) {
            case 6:
                if (node != null) {
                    host.load(d, (String) addresses.get(node), null, 0, null);
                }
                break;
            case 12:
                if (node != null && !d.beginInput((byte) -120, (byte) 12, record)) {
                    bookmarks.removeElement(node);
                    addresses.remove(node);
                    save();
                    cache.fill();
                }
                break;
            case 4:
                if (!d.beginInput((byte) -120, (byte) 4, null)) {
                    nodes().removeAllElements();
                    addresses.clear();
                    save();
                    cache.fill();
                }
                break;
            default:
                break;
        }
        host.requestFullRepaint();
    }

    public static MenuItem findItem(int id) {
        Vector nodes = nodes();
        for (int i = 0; i < nodes.size(); i++) {
            MenuItem node = (MenuItem) nodes.elementAt(i);
            if (node.command == id) {
                return node;
            }
        }
        return null;
    }

    /** Paints list row index: the title over the address, filled like a focused element when selected. */
    public static void paintItem(Graphics2 g, Actor page, int index, Application host) {
        Record record = (Record) page.records.elementAt(page.itemRefs[index]);
        g.drawRow(page, index, Application.colors[12], record.name, record.text);
        g.popState();
    }

    /** The Record of the selected row, null when none is selected. */
    public Record currentRecord() {
        return (Record) this.page.selectedEntry(this.page.records);
    }

    /** Opens the list's own menu. */
    public void open() {
        if (this.menu.state != Menu.STATE_OPENED) {
            this.menu.show(this.host.getActiveDispatcher());
            this.host.requestFullRepaint();
        }
    }

    /** Lays out one row per bookmark, keeping the selection in range. */
    private void fill() {
        Vector nodes = nodes();
        int n = nodes.size();
        this.page.fillRows((byte) -120, n, 2 * InputUtil.fontHeight(this.page.font) + 6);
        this.page.records = new Vector();
        for (int i = 0; i < n; i++) {
            MenuItem node = (MenuItem) nodes.elementAt(i);
            Record r = new Record();
            r.type = -120;
            r.id = node.command;
            r.name = node.text;
            r.text = (String) addresses.get(node);
            r.flags = new byte[1];
            this.page.records.addElement(r);
        }
        this.page.focusIndex = this.page.selectedIndex;
    }

    /** The bookmark nodes, read from the store on first use. */
    private static Vector nodes() {
        if (bookmarks == null) {
            bookmarks = new Vector();
            addresses.clear();
            try {
                DataInputStream in = Settings.read(Settings.storeNames[1]);
                for (int k = in.readInt(); k > 0; k--) {
                    MenuItem node = new MenuItem();
                    node.command = in.readInt();
                    node.text = in.readUTF();
                    addresses.put(node, in.readUTF());
                    bookmarks.addElement(node);
                }
            } catch (Exception e) {
            }
        }
        return bookmarks;
    }

    /** Writes every bookmark into record 1 of the store; false when that fails. */
    private static boolean save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            Vector nodes = nodes();
            out.writeInt(nodes.size());
            for (int i = 0; i < nodes.size(); i++) {
                MenuItem node = (MenuItem) nodes.elementAt(i);
                out.writeInt(node.command);
                out.writeUTF(node.text);
                out.writeUTF((String) addresses.get(node));
            }
            Settings.write(Settings.storeNames[1], bytes.toByteArray());
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
