import java.util.Enumeration;
import java.util.Vector;

/**
 * Base of the file access wrapper.
 */
public abstract class FileBase {

    protected FileBase() {
    }

    /** The elements of e as strings (roots like "c/", directory entries ending in '/'). */
    protected static String[] toStringArray(Enumeration e) {
        Vector items = new Vector();
        while (e != null && e.hasMoreElements()) {
            items.addElement(String.valueOf(e.nextElement()));
        }
        String[] out = new String[items.size()];
        items.copyInto(out);
        return out;
    }
}
