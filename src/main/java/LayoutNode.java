/**
 * A page layout or hook: it owns a menu and the two soft keys shown while it is in effect, and it
 * may take keys and soft-key commands before the dispatcher's own handling. Subclasses (for
 * example the connection manager) override handleKey and handleCommand.
 */
public class LayoutNode
{
    public Menu menu;
    public ImageRef leftCommand;
    public ImageRef rightCommand;
    // The node's own select command; command -1014 fires it.
    public ImageRef selectCommand;

    public LayoutNode()
    {
    }

    public void applyCommands(ImageRef left, ImageRef right)
    {
        this.leftCommand = left;
        this.rightCommand = right;
    }

    public void handleKey(int key)
    {
    }

    // Opens page in a new window (type 1) over d, this node its layout, with the select and
    // close soft keys, and shows it; returns the window.
    CommandDispatcher openWindow(Application host, CommandDispatcher d, Actor page)
    {
        CommandDispatcher window = new CommandDispatcher(host, (byte)1);
        d.setChild(window);
        window.setLayout(this);
        window.addItem(page);
        window.setCommands(host.selectCommand, host.closeCommand);
        host.refreshAll();
        return window;
    }

    // Fire (8, or '5') while neither this node's menu nor the window's menu is open.
    boolean isFire(int key, CommandDispatcher window)
    {
        return (key == 8 || key == 53) && this.menu.state != Menu.STATE_OPENED && (window.activeMenu == null || window.activeMenu.state != Menu.STATE_OPENED);
    }

    public void handleCommand(ImageRef command)
    {
    }
}
