/**
 * An entry of a popup menu (a tree: parent, first child, and a circular ring of siblings), or a
 * check entry / menu row of a page (type 44 elements).
 */
public class MenuItem
{
    public String text;
    public int command;
    // -128 = no action
    public byte actionCode = -128;

    public MenuItem parent;
    public MenuItem child;
    public MenuItem next;
    public MenuItem prev;

    // Row bounds from the last paint, -1 = not laid out.
    public short left = -1;
    public short top = -1;
    public short width = -1;
    public short height = -1;

    public boolean enabled = true;
    // 1 on a parent: this level scrolls; bit 1 marks bookmark nodes.
    public byte flags;
    // -1 = ungrouped
    public int group = -1;
    // 0 = submenu marker kind 0, otherwise kind 3
    public byte style;
    // Non-zero: the entry may toggle even in active mode.
    public byte toggleMode;
    // 0 or 1
    public byte checked;

    public MenuItem()
    {
    }
}
