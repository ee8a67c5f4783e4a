/*
 * Drives the file manager through simulated key presses on the emulator's file system, checking
 * both the rows it shows and the real files under the docs folder. The harness, the application
 * and the docs folder are created once and shared by every test. Before each test, files are
 * written and the manager is opened; after each test, the canvas is restored, the manager is
 * backed out of, and the folder is emptied. Row names come from the manager's page through its
 * display order, and selection moves only by up and down keys.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The file manager (action 44) on the emulator's file root: list, open, properties, rename, delete, menu rules. */
public class FileManagerTest {
    static MidletHarness h;
    static Application app;
    static File docs;

    @BeforeClass
    public static void start() throws Exception {
        // Set before the MIDlet starts; needsFileConnection shows the manager does not open
        // without this property.
        System.setProperty("microedition.io.file.FileConnection.version", "1.0");
        docs = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/docs");
        h = MidletHarness.start("files", "");
        app = WebClient.browser;
    }

    @Before
    public void files() throws Exception {
        // mkdirs also creates docs itself, which write needs; it is redone before every test
        // because close empties docs.
        new File(docs, "sub").mkdirs();
        write("a.txt", "hello");
        write("b.txt", "bye");
        // '#' opens the quick menu, '7' is its "File Manager" (-1008, action 44)
        h.key(35);
        h.key(55);
        // keys move the selection once the list has been painted (fitted to the screen)
        assertTrue(MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return manager().page.viewHeight > 0;
            }
        }, 5000));
    }

    @After
    public void close() throws Exception {
        h.access.setCurrent(app);
        // Right soft key backs out one folder level per press; the loop stops once the hook is no
        // longer a Permissions, and the cap of five ends it if backing out never closes the
        // manager.
        for (int i = 0; i < 5 && app.getActiveDispatcher().hook instanceof Permissions; i++) {
            h.key(-7);
        }
        // listFiles gives null when docs is missing, hence the null check; File.delete removes a
        // folder only when it is empty.
        File[] f = docs.listFiles();
        for (int i = 0; f != null && i < f.length; i++) {
            f[i].delete();
        }
    }

    /**
     * The name may include a subfolder, as in "sub/x", which must already exist.
     */
    static void write(String name, String text) throws Exception {
        FileWriter w = new FileWriter(new File(docs, name));
        w.write(text);
        w.close();
    }

    static Permissions manager() {
        return (Permissions) app.getActiveDispatcher().hook;
    }

    /** The names of the rows on screen. */
    static String rows() {
        // Each row name is followed by a comma, in display order through page.order; the nameless
        // ".." row gives a leading comma, as in ",a.txt,b.txt,sub/,".
        Actor page = manager().page;
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < page.elementCount; i++) {
            b.append(((Record) page.records.elementAt(page.order[i])).name).append(',');
        }
        return b.toString();
    }

    /** Moves the selection to the row of that name with the up and down keys. */
    static void select(String name) throws Exception {
        Actor page = manager().page;
        // The limit of -1 keeps the empty first and last fields, so select("") finds ".." at index
        // 0; an absent name gives -1.
        int target = java.util.Arrays.asList(rows().split(",", -1)).indexOf(name);
        // Bounded by elementCount, so the loop ends even if the selection stops moving.
        for (int i = 0; i < page.elementCount && page.selectedIndex != target; i++) {
            h.key(page.selectedIndex < target ? -2 : -1);
        }
    }

    @Test
    public void listsOpensShowsPropertiesRenamesAndDeletes() throws Exception {
        assertTrue(rows().indexOf("c/,") >= 0);
        select("c/");
        h.key(-5);
        select("docs/");
        h.key(-5);
        assertEquals(",a.txt,b.txt,sub/,", rows());
        assertEquals("file:///c/docs/", Permissions.lastFolder);

        // fire on a file shows its properties
        select("a.txt");
        h.key(-5);
        // Size 5 is the byte length of "hello".
        String props = ((Alert) h.current()).getString();
        assertTrue(props, props.indexOf("Location: file:///c/docs/a.txt") >= 0 && props.indexOf("Size: 5") >= 0
                && props.indexOf("Readable: true") >= 0 && props.indexOf("Can write: true") >= 0 && props.indexOf("Hide: false") >= 0);
        h.access.setCurrent(app);
        h.settle();

        // menu '3' Rename
        h.key(-6);
        h.key(51);
        TextBox box = (TextBox) h.current();
        assertEquals("a.txt", box.getString());
        box.setString("c.txt");
        h.access.commandAction(app.saveCommand, box);
        h.settle();
        // Checked on disk as well as on screen, since the list re-sorts b.txt before c.txt.
        assertTrue(new File(docs, "c.txt").exists() && !new File(docs, "a.txt").exists());
        assertEquals(",b.txt,c.txt,sub/,", rows());

        // menu '2' Delete asks first; OK deletes
        select("b.txt");
        h.key(-6);
        h.key(50);
        // Still present: '2' Delete only asks, and the second left soft key confirms.
        assertTrue(new File(docs, "b.txt").exists());
        h.key(-6);
        assertFalse(new File(docs, "b.txt").exists());
        assertEquals(",c.txt,sub/,", rows());

        // back: the root, then the roots
        h.key(-7);
        assertEquals("file:///c/", manager().folder);
        h.key(-7);
        assertNull(manager().folder);
    }

    @Test
    public void menuFollowsTheSelectedRow() throws Exception {
        Permissions p = manager();
        assertTrue(p.isAvailable());
        assertFalse(p.isGranted());
        h.key(-5);
        select("docs/");
        h.key(-5);
        // ".." opens (up) but has no name: no changes, no properties
        assertTrue(p.isAvailable());
        assertFalse(p.isGranted());
        select("b.txt");
        assertFalse(p.isAvailable());
        assertTrue(p.isGranted());
        select("");
        // menu '4' Properties is disabled on "..": the menu stays open
        h.key(-6);
        h.key(52);
        // State 1 means the menu is still open, because a digit on a disabled entry is ignored.
        assertEquals(1, p.menu.state);
        assertSame(app, h.current());
        h.key(-7);
    }

    @Test
    public void failedDeleteKeepsTheFolder() throws Exception {
        h.key(-5);
        select("docs/");
        h.key(-5);
        select("sub/");
        // A file inside sub means the folder cannot be deleted, so the listing below is unchanged.
        write("sub/x", "x");
        h.key(-6);
        h.key(50);
        h.key(-6);
        assertTrue(new File(docs, "sub/x").exists());
        assertEquals(",a.txt,b.txt,sub/,", rows());
        // close deletes only one level, so sub must be empty before it runs.
        new File(docs, "sub/x").delete();
    }

    @Test
    public void needsFileConnection() throws Exception {
        h.key(-7);
        // The finally block restores the property, because every test in the class shares it.
        System.clearProperty("microedition.io.file.FileConnection.version");
        try {
            app.execute((byte) 44);
            h.settle();
            assertFalse(app.getActiveDispatcher().hook instanceof Permissions);
        } finally {
            System.setProperty("microedition.io.file.FileConnection.version", "1.0");
        }
    }
}
