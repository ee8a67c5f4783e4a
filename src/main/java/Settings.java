import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.rms.RecordStore;

/** The user's settings, kept in a RecordStore by Config. */
public class Settings {
    /** 0 Classic, 1 Night (Application.applyTheme and the painters). */
    public static int theme = 0;
    /** Font size: 0 small, 1 medium, 2 large (actions 58, 57, 56). */
    public static int fontSize = 1;
    /** Operating mode: 0 common, 1 mouse (free cursor) (actions 67, 68). */
    public static int operatingMode = 0;
    /** Theme chosen in the menu: 0 Classic, 1 Night (actions 72, 73); theme follows it. */
    public static int chosenTheme = 0;
    /** 0 disables action 61 and the relaxed rule of action 36. */
    public static int featureFlag = 0;
    /** Smooth (eased) scrolling. */
    public static boolean animationsEnabled = true;
    /** Record stores of the browser: settings, bookmarks, history, data. */
    public static String[] storeNames = {"settings", "bookmarks", "history", "data"};

    /** Free bytes of the named record store (it is created when missing). */
    public static long getAvailableSpace(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        try {
            return rs.getSizeAvailable();
        } finally {
            rs.closeRecordStore();
        }
    }

    /** Record 1 of the named record store as a stream; throws when the store or the record is missing. */
    static DataInputStream read(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        } finally {
            rs.closeRecordStore();
        }
    }

    /** Writes b into record 1 of the named record store (it is created when missing). */
    static void write(String store, byte[] b) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        try {
            if (rs.getNumRecords() == 0) {
                rs.addRecord(b, 0, b.length);
            } else {
                rs.setRecord(1, b, 0, b.length);
            }
        } finally {
            rs.closeRecordStore();
        }
    }
}
