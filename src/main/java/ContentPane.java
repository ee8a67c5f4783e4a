/** The download list. */
public class ContentPane extends LayoutNode {
    public byte getState() {
        return 0;
    }
}
