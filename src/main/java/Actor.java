import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * A page, a tabbed container (type bit 1, pages in children) or a popup screen.
 *
 * Elements are held in parallel arrays indexed 0..elementCount-1. For text wrapped over several
 * lines, itemX/itemY/itemWidth/itemHeight are stored negated: -itemX is the start x, -itemWidth
 * the end x, -itemY the top of the first line and -itemHeight the top of the last line.
 */
public class Actor
{
    // ---- identity and lifecycle
    public String name;
    // kind < 0: not added to history; 1: modal; 1023: full-screen node
    public int kind;
    // bit 1: tabbed container with a tab bar
    public byte type;
    // bit 1: not navigable
    public byte lockBits;
    // bit 2: quit, waiting to be re-activated through the host
    public byte pendingBits;
    // lifecycle steps done: 1 activated, 2 deactivated, 4 quit
    public byte doneBits;
    // bit 2: one forced full repaint (cleared after use); bit 8: always full repaint, no
    // vertical scroll bar, wrap the selection, no image captions
    public byte flags;
    // bit 2: activating the focused element opens no menu
    public byte modeFlags;
    // popup parts to redraw (1023 = all)
    public int updateMask;
    public boolean loaded = true;
    private boolean active;
    private boolean visible = true;

    // ---- controllers
    // page controller, for example a MenuCache
    public Object controller;
    public LayoutNode layout;
    public LayoutNode script;

    // ---- page data
    // page URL ("ext:" and "command/" mark internal pages)
    public String location;
    // what a refresh re-requests (normally the URL); null: the page cannot be refreshed
    public Object target;
    public String title;
    public Image image;
    public Vector startupActions;
    public short[] stamps;
    public int accessLevel;

    // ---- on-screen box (for a tab page, top is its offset inside the container)
    public int left;
    public int top;
    public int right;
    public int height;

    // ---- view
    public int scrollX;
    public int scrollY;
    // scroll target, eased toward by the painter
    public int offsetX;
    public int offsetY;
    public short viewWidth;
    public short viewHeight;
    public int contentWidth;
    public int contentHeight;
    // 1 = fitted to the content area every frame
    public int layoutMode;
    // scroll bar tracks, in the coordinates of a press
    public short trackX;
    public short trackY;
    public short trackWidth;
    public short trackHeight;

    // ---- elements
    public short elementCount;
    // list screens: number of list entries; order maps a row to its record index
    public int count;
    public short[] order;
    public byte[] itemKinds;
    public byte[] itemStates;
    public short[] itemX;
    public int[] itemY;
    public short[] itemWidth;
    public int[] itemHeight;
    // unmodified element sizes
    public short[] initialWidth;
    public int[] initialHeight;
    // record / menu entry index; block: index past its last child; wrapped text: -(indent+1)
    public short[] itemRefs;
    public byte[] data;
    public int[] dataOffsets;
    public byte[] attributeData;
    // Vector of char[]
    public Vector textChunks;
    // wrap tables: int[]{lines+1, break offsets..., first line height or -1}
    public Object[] wrapTables = new Object[0];
    // Vector of Record
    public Vector records;
    // Vector of MenuItem
    public Vector menuItems;
    public int font;
    public int gap;
    public int margin;

    // ---- lines
    public short lineCount;
    public int[] lineStarts;
    public int endOffset;
    // first element of each line, < 0 none
    public short[] lineFirstElements;
    // background colour per line, element -> line
    public int[] colors = new int[]{-1140850689};
    public short[] colorRef = new short[0];
    public int bgColor = -1140850689;
    public int prevScroll = -1;
    public short rangeStart = -1;
    public short rangeEnd = -1;

    // ---- images
    public short[] imageSlots;
    public Vector imageData;
    public Vector imageUrls;
    public Vector images;
    public int loadPass;
    public int renderPass;

    // ---- selection and focus
    public short focusIndex = -1;
    public short selectedIndex = -1;
    public short lastSelectedIndex = -1;
    public short activeIndex = -1;

    // ---- free cursor
    public boolean freeScroll;
    public int anchorX;
    public int anchorY;
    public int posX;
    public int posY;
    // 100 free, 101 over an element, 104 top bar, -1 flushed
    public int nextState = 100;
    public int drawnCursorState = 100;
    public byte flag;

    // ---- pointer
    public int pressTicks;
    public int lastTouchX;
    public int lastTouchY;
    public int pointerX;
    public int pointerY;
    public int lastPointerX;
    public int lastPointerY;
    public int dragFrom;
    public int dragTo;
    public boolean dragging;

    // ---- tabs: Vector of Object[]{String key, Image icon, Actor page}
    public Vector children;
    public short selected;
    public byte tabId = -1;
    // 1 = the key focus is on the tab bar
    public byte focusArea;
    public byte pressState;

    public Actor()
    {
    }

    // Lifecycle step 1.
    public void activate()
    {
        this.active = true;
        this.doneBits = (byte)((this.doneBits | 1) & ~2);
        this.pendingBits = (byte)(this.pendingBits & ~2);
    }

    // Lifecycle step 2.
    public void deactivate()
    {
        this.active = false;
        this.dragging = false;
        this.doneBits = (byte)((this.doneBits | 2) & ~1);
    }

    // setActive(false) stops the page and frees what can be rebuilt (decoded images).
    public void setActive(boolean on)
    {
        if(on)
        {
            this.activate();
            return;
        }
        this.active = false;
        this.dragging = false;
        if(this.images != null)
            for(int i = 0; i < this.images.size(); i++)
                this.images.setElementAt(null, i);
        if(this.children != null)
            for(int i = 0; i < this.children.size(); i++)
            {
                Actor page = (Actor)((Object[])this.children.elementAt(i))[2];
                if(page != null)
                    page.setActive(false);
            }
    }

    public boolean isActive()
    {
        return this.active;
    }

    public boolean isLoaded()
    {
        return this.loaded;
    }

    // Page commands are blocked while the page loads or is locked.
    public boolean isBusy()
    {
        return !this.loaded || (this.lockBits & 1) != 0;
    }

    // Makes the tables the painters read without a null test valid.
    public void ensureLayout()
    {
        if(this.wrapTables == null)
            this.wrapTables = new Object[0];
        if(this.colors == null || this.colors.length == 0)
            this.colors = new int[]{-1140850689};
        if(this.colorRef == null || this.colorRef.length < this.elementCount)
        {
            short[] refs = new short[this.elementCount];
            if(this.colorRef != null)
                System.arraycopy(this.colorRef, 0, refs, 0, this.colorRef.length);
            this.colorRef = refs;
        }
        if(this.lineStarts == null)
            this.lineStarts = new int[this.lineCount + 1];
    }

    // Element arrays for n elements: kinds, states, boxes, refs, data offsets and colour refs.
    public void newElements(int n)
    {
        this.itemKinds = new byte[n];
        this.itemStates = new byte[n];
        this.itemX = new short[n];
        this.itemY = new int[n];
        this.itemWidth = new short[n];
        this.itemHeight = new int[n];
        this.itemRefs = new short[n];
        this.dataOffsets = new int[n];
        this.colorRef = new short[n];
    }

    // Lays out n full-width list rows of the given kind, row i for entry i, keeping the selection in range.
    public void fillRows(byte kind, int n, int rowHeight)
    {
        this.newElements(n);
        this.order = new short[n];
        this.data = new byte[4];
        this.textChunks = new Vector();
        this.lineStarts = new int[n + 1];
        this.lineFirstElements = new short[n];
        this.colors = new int[n];
        for(int i = 0; i < n; i++)
        {
            this.itemKinds[i] = kind;
            this.itemY[i] = i * rowHeight;
            this.itemWidth[i] = (short)Application.rowWidth;
            this.itemHeight[i] = rowHeight;
            this.itemRefs[i] = (short)i;
            this.order[i] = (short)i;
            this.lineStarts[i] = i * rowHeight;
            this.lineFirstElements[i] = (short)i;
            this.colors[i] = -1140850689;
            this.colorRef[i] = (short)i;
        }
        this.lineStarts[n] = n * rowHeight;
        this.lineCount = (short)n;
        this.elementCount = (short)n;
        this.count = n;
        this.endOffset = n * rowHeight;
        this.contentHeight = n * rowHeight;
        this.contentWidth = Application.rowWidth;
        this.prevScroll = -1;
        this.rangeStart = -1;
        this.rangeEnd = -1;
        this.lastSelectedIndex = -1;
        if(this.selectedIndex >= n)
            this.selectedIndex = (short)(n - 1);
        else if(this.selectedIndex < 0 && n > 0)
            this.selectedIndex = 0;
        this.ensureLayout();
    }

    // The entry of v that the selected list row stands for (itemRefs), null when no row is selected.
    public Object selectedEntry(Vector v)
    {
        if(this.selectedIndex < 0 || this.selectedIndex >= this.elementCount)
            return null;
        return v.elementAt(this.itemRefs[this.selectedIndex]);
    }

    // The selected element can take the focus.
    public boolean isSelectable()
    {
        return this.selectedIndex >= 0 && this.selectedIndex < this.elementCount
            && InputUtil.isFocusable(this.itemKinds[this.selectedIndex], this.itemStates[this.selectedIndex]);
    }

    public boolean hasLayout()
    {
        return this.layout != null;
    }

    public boolean hasScript()
    {
        return this.script != null;
    }

    public boolean hasTabBar()
    {
        return (this.type & 1) != 0 && this.children != null && this.children.size() > 0;
    }

    public boolean isTabBarVisible()
    {
        return this.visible && this.hasTabBar();
    }

    public boolean isFreeScroll()
    {
        return this.freeScroll;
    }

    public boolean canScrollHorizontally()
    {
        return this.contentWidth > this.viewWidth;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    // The mouse cursor is shown.
    public boolean isCursorVisible()
    {
        return this.visible && this.freeScroll && this.nextState != 104 && this.nextState != -1;
    }

    public boolean isDragging()
    {
        return this.dragging;
    }

    public String getTitle()
    {
        return this.title;
    }

    public void setBounds(int x, int y, int width, int height)
    {
        this.left = x;
        this.top = y;
        this.right = x + width;
        this.height = height;
        this.setViewSize(width, height);
    }

    public void setViewSize(int width, int height)
    {
        this.viewWidth = (short)width;
        this.viewHeight = (short)height;
        this.clampScroll();
    }

    // layoutWidth -1 keeps the view width.
    public void fitContent(int layoutWidth, int viewHeight)
    {
        if(layoutWidth != -1)
            this.viewWidth = (short)layoutWidth;
        this.viewHeight = (short)viewHeight;
        if(this.contentHeight < 0)
            this.contentHeight = 0;
        this.clampScroll();
    }

    private void clampScroll()
    {
        int maxX = Math.max(0, this.contentWidth - this.viewWidth);
        int maxY = Math.max(0, this.contentHeight - this.viewHeight);
        this.offsetX = Math.max(0, Math.min(this.offsetX, maxX));
        this.offsetY = Math.max(0, Math.min(this.offsetY, maxY));
        this.scrollX = Math.max(0, Math.min(this.scrollX, maxX));
        this.scrollY = Math.max(0, Math.min(this.scrollY, maxY));
    }

    // Element index with that id, -1 if none.
    public int indexOfId(int id)
    {
        return id >= 0 && id < this.elementCount ? id : -1;
    }

    // Decodes the image bytes of a slot now and stores the image; null when it fails.
    public Image decodeImage(short slot, int element)
    {
        try
        {
            byte[] bytes = (byte[])this.imageData.elementAt(slot);
            Image img = Image.createImage(bytes, 0, bytes.length);
            if(this.images == null)
                this.images = new Vector();
            while(this.images.size() <= slot)
                this.images.addElement(null);
            this.images.setElementAt(img, slot);
            return img;
        }
        catch(Exception e)
        {
            return null;
        }
    }
}
