/**
 * Key code classes.
 */
public final class KeyCodes {

    /** The number keys '0'-'9', '*' and '#' (not game actions or soft keys). */
    public static boolean isKeypadKey(int key) {
        return key >= 48 && key <= 57 || key == 42 || key == 35;
    }
}
