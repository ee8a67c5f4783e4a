/** The file manager. */
public class Permissions extends LayoutNode {
    public static void paintItem(Graphics2 g, Actor page, int index, int color, Application host) {
    }

    public boolean isGranted() {
        return false;
    }

    public boolean isAvailable() {
        return false;
    }
}
