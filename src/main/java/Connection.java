/** A download. */
public class Connection extends LayoutNode {
    public boolean isConnected() {
        return false;
    }

    public void paintHook(int type, Graphics2 g, Actor page, int index) {
    }
}
