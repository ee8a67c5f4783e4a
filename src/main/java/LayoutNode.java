/**
 * A page layout or hook: it owns a menu and the two soft keys shown while it is in effect, and it
 * may take keys and soft-key commands before the dispatcher's own handling. Subclasses (for
 * example the connection manager) override handleKey and handleCommand.
 */
public class LayoutNode
{
    public Menu menu;
    public ImageRef leftImage;
    public ImageRef rightImage;
    // The node's own select command; command -1014 fires it.
    public ImageRef selectCommand;

    public LayoutNode()
    {
    }

    public void applyImages(ImageRef left, ImageRef right)
    {
        this.leftImage = left;
        this.rightImage = right;
    }

    public void handleKey(int key)
    {
    }

    public void handleCommand(ImageRef command)
    {
    }
}
