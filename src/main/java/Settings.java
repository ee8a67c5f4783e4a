/** The user's settings, kept in a RecordStore by Config. */
public class Settings {
    public static int theme = 0;
    public static int layout = 1;
    public static int order = 0;
    public static int style = 0;
    public static int featureFlag = 0;
    public static boolean animationsEnabled = true;
    public static String[] storeNames = {"settings", "bookmarks", "history", "data"};

    public static long getAvailableSpace(String store) {
        return Long.MAX_VALUE;
    }
}
