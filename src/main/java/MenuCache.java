import java.util.Vector;

/** The bookmark list. */
public class MenuCache extends LayoutNode {
    public static Vector stack = new Vector();

    public static MenuItem findItem(int id) {
        return null;
    }

    public static void paintItem(Graphics2 g, Actor page, int index, Application host) {
    }

    public Record currentRecord() {
        return null;
    }

    public void open() {
    }
}
