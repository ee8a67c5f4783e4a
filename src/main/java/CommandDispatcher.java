import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class CommandDispatcher
{
    private Application host = null;

    Menu currentPanel = null;

    CommandDispatcher parent = null;

    CommandDispatcher childController = null;

    private ImageRef lastRenderer = null, hoverItem = null;

    Menu activeMenu = null;

    Vector items;

    private Hashtable attributeMap = new Hashtable();

    int selectedIndex = -1;

    Resources display = null;

    private byte state = 0;

    byte type = 0;

    String label = null;

    int color = 0;
    int scale = 1;

    LayoutNode hook = null;
    Object attachment = null;
    byte[] buffer = null;

    private static final int BLINK = 30;

    private boolean hasPending = false;
    private boolean isActive = false;
    private boolean dirty = false, dirty2 = false;

    private boolean animationsDisabled = false;

    private int startX = 0, startY = 0;
    private static long lastTime = 0;
    private int hoverIndex = 0;

    private int posY = 0;

    private byte actionCode;

    private int baseline=0,bottom=0;
    private boolean enabled = false;
    private byte fillIndex = -1, colorIndex = -1;
    private Object hoverItem2 = null;

    private byte dropIndex = -1, dropTarget = -1;
    private Object dropItem = null;

    private byte flags = 0;

    public byte alignment = 0;

    private Actor currentScreen = null;

    private ImageRef updateCount = null;

    private ImageRef updateCount2 = null;

    private static int[] colorPalette = new int[]{
        15398647, 14872055, 14149879, 14084087, 16777215,
        6334422, 1586291, 2895156, 2500654, 2303275,
        2369068, 2763827, 3487552, 5921634};

    static
    {
        int[] colors = {13486537, 3552822, 16777215, 8553090, 8553090};
    }

    public CommandDispatcher(Application host)
    {
        this(host,(byte)0);
    }

    public CommandDispatcher(Application host, byte type)
    {
        this.host = host;
        this.type = type;
        this.items = new Vector();

        switch(type)
        {
            case 0:
                // Type 0 starts on the host main menu. Types 1 and 9 share imageB on the right,
                // and other types start without images. The list is still empty here, so setImages
                // cannot route to a layout.
                currentPanel = host.mainMenu;
                this.setImages(host.defaultImage,null);
                return;
            case 1:
                this.setImages(host.imageA,host.imageB);
                return;
            case 9:
            	this.setImages(host.imageC,host.imageB);
            	break;
            default:
                break;
        }
    }

    public CommandDispatcher()
    {
        // This form leaves items and host null; only null-tolerant calls such as getCurrentItem
        // work on it.
        super();
    }

    public final void registerItem(Actor ls,String s1)
    {
        // In registry mode 0, registration is ignored and lookups return null.
        if(Config.registryMode == 0)
        {
            return;
        }
        // The map never holds more than two entries, because the third registration deactivates
        // and drops both existing entries first. Re-registering an existing key replaces its actor
        // without deactivating the old one.
        if(this.attributeMap.size() > 1)
            clearItemsByName();
        this.attributeMap.put(s1,ls);
    }

    public final Actor removeItemByName(String s1,String s2)
    {
        if(Config.registryMode == 0)
        {
            return null;
        }
        String s3 = s1;
        Object explicit = this.attributeMap.get(s3);
        if(explicit == null && s2 != null)
        {
            Enumeration e = this.attributeMap.keys();
            Actor ls1;

            // The scan does not stop at a match, so if several actors share the name, the last one
            // enumerated wins. Hashtable enumeration order is unspecified.
            while(e.hasMoreElements())
            {
                String s4 = (String)e.nextElement();
                ls1 = (Actor)this.attributeMap.get(s4);
                if(s2.equals(ls1.name))
                {
                    explicit = ls1;
                    s3 = s4;
                }
            }
        }

        if(explicit != null)
        {
            // The removed actor is not deactivated; the caller takes it over.
            this.attributeMap.remove(s3);
            return (Actor)explicit;
        }
        return null;
    }

    public final void setLayout(LayoutNode layout)
    {
        // layout must not be null, and the panel follows its menu.
        this.hook = layout;
        this.currentPanel = this.hook.menu;
    }

    public final Menu getPrimaryNode()
    {
        Actor current;
        // The resolved current item's layout menu, when present, takes priority over the panel.
        if((current = this.resolveItem(this.getCurrentItem())) != null && current.hasLayout())
        {
            return current.layout.menu;
        }
        return this.currentPanel;
    }

    public final ImageRef getLeftImage()
    {
        if(this.alignment != 1)
            return this.resolveLeftImage();
        return this.updateCount;
    }

    public final ImageRef getRightImage()
    {
        if(this.alignment != 1)
            return this.resolveRightImage();
        return this.updateCount2;
    }

    public final ImageRef resolveLeftImage()
    {
        Actor current;
        if((current = this.resolveItem(this.getCurrentItem())) != null && current.hasLayout() && !this.isEditing())
        {
            return ((LayoutNode)current.layout).leftImage;
        }
        return this.lastRenderer;
    }

    public final ImageRef resolveRightImage()
    {
        Actor current;
        if((current = this.resolveItem(this.getCurrentItem())) != null && current.hasLayout() && !this.isEditing())
        {
            return ((LayoutNode)current.layout).rightImage;
        }
        return this.hoverItem;
    }

    public final CommandDispatcher getLastChild()
    {
        if(this.childController != null)
        {
            CommandDispatcher child;
            // This follows the chain down to its deepest dispatcher and returns null when there is
            // no child.
            if((child = this.childController.getLastChild()) == null)
                return this.childController;
            return child;
        }
        return null;
    }

    public final void setChild(CommandDispatcher b)
    {
        CommandDispatcher newWindow;

        try
        {
            if(b != null)
            {
                // A dispatcher cannot be its own child. A null argument is ignored and keeps the
                // existing child.
                if(b == this)
                    throw new Exception("error handle for setting sub win");
                this.childController = b;
                (newWindow=this.childController).parent = this;
            }
        }
        catch(Throwable exception)
        {
            throw rethrow(exception);
        }
    }

    public final void setPosition(String label,int color,int scale)
    {
        this.color = color;
        this.scale = scale;
        this.label = label;
    }

    public final void setState(int newState)
    {
        // Repeating the current state does nothing, so the display is released only on a change
        // into state 0.
        if(this.state == newState)
        {
            return;
        }

        CommandDispatcher ll = this;
        ll.state = (byte)newState;

        switch(newState)
        {
            case 0:
            case 3:
                if(!ll.applyImagesToNode(ll.host.defaultImage,null))
                {
                    ll.setImages(ll.host.defaultImage,null);
                }
                ll.label = null;
                break;
            case 1:
                ll.setImages(null,ll.host.clearImage);
                ll.color = 0;
                ll.scale = 1;
                break;
            default:
                break;
        }

        if(this.display != null && newState == 0)
        {
            this.display.release();
            this.display = null;
        }
    }

    private final boolean applyImagesToNode(ImageRef renderer, ImageRef image)
    {
        boolean z = false;
        // Only the host's active dispatcher writes images into an open node, and the current panel
        // wins over the active menu. A false result makes setState store the images instead.
        if(this.currentPanel != null && this.currentPanel.state == 1 && (this == this.host.getActiveDispatcher()))
        {
            this.currentPanel.stateKey = renderer;
            this.currentPanel.stateValue = image;
            z = true;
        }
        else if(this.activeMenu != null && this.activeMenu.state == 1 && (this == this.host.getActiveDispatcher()))
        {
            this.activeMenu.stateKey = renderer;
            this.activeMenu.stateValue = image;
            z = true;
        }
        return z;
    }

    public final void refreshImages()
    {
        this.setImages(this.resolveLeftImage(),this.resolveRightImage());
    }

    public final void setImages(ImageRef left, ImageRef action)
    {
        Actor current;
        // While the resolved current item has a layout and no edit is in progress, the images go
        // to that layout and the fields here keep their previous values.
        if((current = this.resolveItem(this.getCurrentItem())) != null && current.hasLayout() && !this.isEditing())
        {
            current.layout.applyImages(left, action);
            return;
        }
        this.applyImagesToNode(left, action);
        this.storeImages(left,action);
    }

    public final void storeImages(ImageRef left, ImageRef action)
    {
        this.lastRenderer = null;
        this.hoverItem = null;
        this.lastRenderer = left;
        this.hoverItem = action;

        // For a type-0 dispatcher showing the default image: a selectable current item gets the
        // disabled glyph. Otherwise it gets the default glyph when a previous item is reachable,
        // and nothing when it is not.
        if((this.hoverItem == null || this.hoverItem == this.host.defaultGlyph || this.hoverItem == this.host.disabledGlyph) && this.type == 0 && left == this.host.defaultImage)
        {
            Actor current;
            if((current = this.getCurrentItem()) != null && current.isSelectable())
            {
                this.hoverItem = this.host.disabledGlyph;
                return;
            }

            if(this.findNextIndex(-1) != -1)
            {
                this.hoverItem = this.host.defaultGlyph;
                return;
            }

            this.hoverItem = null;
        }
    }

    public final void setPendingAction(Resources action)
    {
        // Setting the same resource again keeps it alive. A different one releases the old
        // resource first.
        if(this.display != null && action != this.display)
            this.display.release();
        this.display = null;
        this.display = action;
    }

    public final void addItem(Actor ls)
    {
        if(ls == null || ls.kind < 0)
            return;
        // The history limit is one more than InputUtil.tick(); compact mode fixes it at 3.
        int i = InputUtil.tick() + 1;

        if(this.isCompact())
            i = 3;

        // drop everything after the selection, then the oldest entry when full
        this.dispatchToRange(-1, 8, this.selectedIndex + 1, -1, true);

        // The trim removes one entry, and only when the count equals the limit exactly. Index 0 is
        // spared if it is the selection. Example: limit 3, items a,b,c with c selected; adding d
        // removes a, leaving b,c,d with d selected.
        if(this.items.size() == i)
        {
            this.dispatchToRange(-1, 8, 0, 1, true);
        }

        this.items.addElement(ls);
        this.setSelection(this.items.size()-1,false);
    }

    private Actor getItemAt(int i)
    {
        try
        {
            Actor ls = null;
            if(this.items == null || this.items.isEmpty() || i < 0)
                return ls;
            return (Actor)this.items.elementAt(i);
        }
        catch(Exception exception)
        {
            return null;
        }
    }

    public final void setItemAt(int i,Actor ls)
    {
        this.items.setElementAt(ls,i);
    }

    public final void clearItemsByName()
    {
        if(this.attributeMap != null && !this.attributeMap.isEmpty())
        {
            for(Enumeration e = this.attributeMap.elements();e.hasMoreElements();)
            {
                Actor ls = (Actor)e.nextElement();
                ls.setActive(false);
            }
            this.attributeMap.clear();
        }
    }
    public final boolean dispatchToItems(int index, int code)
    {
        return this.dispatchToRange(index,code,0,-1,false);
    }

    // action codes: 1 activate, 2 deactivate, 4 quit, 8 remove all but the selected item
    public final boolean dispatchToRange(int index, int action, int startIndex, int endIndex, boolean onlyUnconsumed)
    {
        boolean consumed = false;

        // An endIndex of -1 means the end of the list. The range is half-open, so startIndex 0
        // with endIndex 1 covers index 0 only.
        int max = (endIndex == -1) ? this.items.size() : endIndex;
        // Action 8 never enters this loop; the removal pass below handles it alone. An item whose
        // done bits already hold the action is skipped. For every item except the selected one,
        // the do-while runs the action and then each higher code up to 4, so activating a
        // background item also deactivates and quits it. The selected item gets only the single
        // action, and only when the action is 1, or when this dispatcher is neither in active mode
        // nor the host's active one and the action is not 4.
        outer:
        for(int i = startIndex; action != 8 && i < max; i++)
        {
            Actor current = this.getItemAt(i);
            int command = action;
            if(current != null && !InputUtil.hasFlag(current.doneBits, action)
                && (action == 1 || !this.isActiveMode() && this.host.getActiveDispatcher() != this && action != 4 || i != this.selectedIndex))
            {
                do
                {
                    switch(command)
                    {
                        case 1:
                            current.activate();
                            break;
                        case 2:
                            current.deactivate();
                            InputUtil.reset();
                            break;
                        case 4:
                            // This test is repeated here because cascaded steps bypass the
                            // done-bits check above. An item already pending with bit 2 but not
                            // yet done with 4 is left untouched.
                            if(!InputUtil.hasFlag(current.doneBits, 4) && InputUtil.hasFlag(current.pendingBits, 2))
                            {
                                break;
                            }
                            current.setActive(false);
                            current.pendingBits |= 2;
                            current.doneBits |= 4;
                            break;
                        default:
                            break;
                    }

                    // With onlyUnconsumed false, the first step whose index is not pressed makes
                    // the result true and ends the whole dispatch.
                    if(!onlyUnconsumed && (consumed = !Application.isPressed(index)))
                        break outer;
                }
                while(++command != 5 && i != this.selectedIndex);
            }
        }

        // Removal runs from the end of the range toward startIndex so lower indices stay valid
        // while elements shift; the selected index is always kept. Example: four items, selection
        // 1, range 2 to end removes index 3 and then index 2.
        if(action == 8)
        {
            for(int i = max - 1; i >= startIndex; i--)
                if(i != this.selectedIndex)
                {
                    Actor current;
                    if((current = this.getItemAt(i)) != null)
                        current.setActive(false);
                    this.items.removeElementAt(i);
                }

            // selectedIndex is only clamped to the last index, never shifted. Example: three items
            // with the selection at 2, removing index 0 leaves it at 1.
            this.selectedIndex = this.selectedIndex > this.items.size()-1?this.items.size()-1:this.selectedIndex;
        }

        return consumed;
    }

    public final void activateItems()
    {
        this.dispatchToRange(-1, 1, 0, -1, true);
    }

    public final void destroyItems()
    {
        this.dispatchToRange(-1, 8, 0, -1, true);
    }

    public final boolean navigateIfAllowed(byte direction)
    {
        // Only dispatchers with a type of 0 or below navigate.
        if(this.type>0)return false;
        return this.navigate(direction);
    }

    public final boolean navigate(byte direction)
    {
        byte i;

        if((i = this.findNextIndex(direction)) == -1)
            return false;
        CommandDispatcher ll = this;
        // The target is looked up before the selection moves. getItemForNavigation steps from the
        // current selection, so after the move it would land one item further.
        Actor newScreen = ll.getItemForNavigation(direction);
        ll.setSelection(i,true);

        ll.markDirty(BLINK);

        // An item pending with bit 2 is handed to the host as a screen; otherwise only the images
        // are recomputed.
        if(newScreen != null && InputUtil.hasFlag(newScreen.pendingBits, 2))
            ll.host.activateScreen(newScreen);
        else
            ll.refreshImages();
        return true;
    }

    private void setSelection(int index,boolean refresh)
    {
        this.selectedIndex = index;
        try
        {
            // The host is refreshed on request, or once more than two items are held. Errors from
            // the refresh are ignored.
            if(refresh || this.items.size()>2)
                 this.host.refreshAll();
        }
        catch (Exception ex)
        {
        }
    }

    public final byte findNextIndex(int delta)
    {
        CommandDispatcher ll = this;
        int count = ll.items.size();
        int next;

        if(ll.selectedIndex == -1)
            return -1;

        // A step of -1 or 1 never wraps: stepping back from 0 or forward from the last index
        // returns -1. Only larger steps reach the checks below, which send an overshoot to the
        // opposite end. Example: five items, selection 3, step 2 gives 0. A target with lock bit 1
        // also yields -1. The result is a byte, so indices must stay below 128.
        if(ll.selectedIndex == 0 && delta == -1)
            return -1;

        if(ll.selectedIndex == count - 1 && delta == 1)
            return -1;

        if((next = ll.selectedIndex + delta) > count-1)
            next = 0;

        if(next < 0)
            next = count - 1;

        Actor current;
        return (current = ll.getItemAt(next)) != null && !InputUtil.hasFlag(current.lockBits, 1) ? (byte)next : -1;
    }

    public final int indexOfItem(Actor ls)
    {
        int count = this.items.size();
        for(int i = 0; i < count; i++)
        {
            if(this.getItemAt(i) == ls)
                return i;
        }
        return -1;
    }

    public final void dispose()
    {
        if(this.display != null)
        {
            this.display.release();
            Thread.yield();
        }
        this.display = null;

        CommandDispatcher ll = this;
        int count = ll.items.size();

        for(int i = 0; i < count; i++)
        {
            Actor current;
            if((current = ll.getItemAt(i)) != null) {
                current.setActive(false);
            }
        }

        ll.items.removeAllElements();
        clearItemsByName();
        // From here host, items and attributeMap are null, so methods that reach them must not be
        // called after dispose.
        this.host = null;
        this.currentPanel = null;
        this.activeMenu = null;
        this.lastRenderer = null;
        this.hoverItem = null;
        this.items = null;

        this.attributeMap = null;

        this.label = null;

        this.state = 2;

        // This dispatcher's items are already null when the child is disposed, so the child's
        // parent lookup finds no current item and flags nothing.
        if(this.childController != null)
        {
            this.childController.dispose();
            this.childController = null;
        }

        // A dispatcher disposed on its own marks its parent's resolved current item with flag 2
        // and unlinks both directions.
        if(this.parent != null && this.parent.childController != null)
        {
            Actor current;
            if((current = this.resolveItem(this.parent.getCurrentItem())) != null)
                current.flags |= 2;
            this.parent.childController = null;
            this.parent = null;
        }

        this.attachment = null;
        this.buffer = null;

        InputUtil.reset();
    }

    public final Actor getResolvedCurrentItem()
    {
        return this.resolveItem(this.getCurrentItem());
    }

    private Actor getItemForNavigation(byte direction)
    {
        Actor ls = null;
        try
        {
            ls = this.resolveItem(ls = this.getItemAt(this.findNextIndex(direction)));
        }
        catch(Exception exception1)
        {
        }
        catch(Throwable throwable)
        {
        }
        return ls;
    }

    public final boolean isCurrentModal()
    {
        try
        {
            CommandDispatcher ll = this;
            Actor actor;
            // With no current item, the null dereference is caught and the result is false.
            if(this.resolveItem(actor = this.getCurrentItem()).kind == 1 && !this.isActiveMode())
                return true;
        }
        catch(Exception exception)
        {
        }
        return false;
    }

    public final Actor getCurrentItem()
    {
        Actor ls = null;
        try
        {
            ls = this.getItemAt(this.selectedIndex);
        }
        catch(Exception exception)
        {
        }
        return ls;
    }

    public final Actor getEffectiveCurrentItem()
    {
        return this.resolveItem(this.getCurrentItem());
    }

    // a tabbed item stands for the item of its selected tab
    private static Actor resolveItem(Actor ls)
    {
        // A type-1 item's children are Object arrays holding the tab actor at index 2. An
        // out-of-range selected falls back to tab 0.
        return ls != null && ls.children != null && !ls.children.isEmpty() && ls.type == 1?
                (Actor)((Object[])
                ls.children.elementAt(ls.selected >= 0 && ls.selected < ls.children.size() ?
                ls.selected : 0))[2] : ls;
    }

    public final void onPress(int i,int j)
    {
        // The press time feeds the 800 ms long-press test in onRelease.
        lastTime = System.currentTimeMillis();
        this.enabled = false;

        this.dirty = this.dirty2 = this.animationsDisabled=false;
        this.hasPending = this.isActive = false;
        this.actionCode=0;

        this.startX = this.hoverIndex = i;
        this.startY = this.posY = j;

        if(this.alignment == 1)
        {
            if(InputUtil.pointInBand(i,j,0,Application.bandX,Application.bandY,Application.bandSize))
                this.animationsDisabled = true;
            return;
        }

        // A press goes to the first taker: an open active menu, then an open primary node, then
        // the content bar. The flags set here make onRelease skip tap handling.
        if(this.activeMenu != null && this.activeMenu.state == 1)
        {
            this.isActive = true;
            this.activeMenu.pointerPressed(i,j);
            this.markDirty(BLINK);
            return;
        }

        Menu lx;
        if((lx = this.getPrimaryNode()) != null && lx.state == 1)
        {
            this.hasPending = true;
            lx.pointerPressed(i,j);
            this.markDirty(BLINK);
            return;
        }

        if(j > Application.barTop && j < Application.barTop + Application.barHeight)
        {
            Actor lsMain = this.getCurrentItem();
            Actor ls = resolveItem(lsMain);
            boolean subWindow = InputUtil.hasFlag(lsMain.type,1);

            if(ls != null)
            {
                // The vertical bar's hit zone is scrollBarWidth plus 8 pixels left of the item's
                // right edge, and in a tabbed item y is first lifted by the tab bar height. The
                // horizontal bar counts only while innerWidth is below maxWidth.
                if(j > ls.top && i > ls.right - Application.scrollBarWidth - 8 && i < ls.right)
                {
                    // vertical scroll bar
                    if(subWindow)
                        j -= Application.tabBarHeight;
                    this.updateScrollState(i,j,(byte)0);
                }
                else if(ls.innerWidth < ls.maxWidth && i > ls.left && j > ls.top + ls.height - Application.scrollBarWidth - 8 && j < ls.top + ls.height)
                {
                    // horizontal scroll bar
                    this.updateScrollState(i,j,(byte)1);
                }
                else if(!subWindow || j >= Application.barTop + Application.tabBarHeight)
                {
                    this.animationsDisabled = true;
                    // Screen to item-local coordinates: add the scroll offset, subtract the item
                    // origin, and in a tabbed item also subtract the outer item's origin. Example:
                    // i 100, scrollX 40 and left 10 give localX 130.
                    int contentX = ls.scrollX + i;
                    int contentY = ls.scrollY + j;
                    int localX = contentX - ls.left;
                    int localY = contentY - ls.top;
                    if(subWindow)
                    {
                        localX -= lsMain.left;
                        localY -= lsMain.top;
                    }

                    int[] hits;
                    if((hits = this.hitTest(ls,localX,localY)) != null)
                    {
                        // topmost focusable element under the pointer gets the focus
                        for(int k = hits.length - 1; k >= 0; k--)
                        {
                            int hit;
                            if((hit = hits[k]) != -1)
                            {
                                if(InputUtil.isFocusable(ls.itemKinds[hit],ls.itemStates[hit]))
                                {
                                    if(ls.focusIndex != hit)
                                        ls.focusIndex = (short)hit;
                                    break;
                                }
                                // A non-focusable hit clears the focus and the scan moves on to
                                // lower entries; -1 entries are skipped.
                                ls.focusIndex = -1;
                            }
                        }
                        this.invalidate();
                    }
                }
            }
            Application.scrolling = false;
        }
    }

    public final void onRelease(int i,int j)
    {
        this.animationsDisabled = false;

        if(this.alignment == 1)
        {
            if(InputUtil.pointInBand(i,j,0,Application.bandX,Application.bandY,Application.bandSize))
            {
                int localX = i - this.currentScreen.left;
                int localY = j - this.currentScreen.top;
                this.selectAt(this.currentScreen,localX,localY,false);
            }
            if(j > Application.toolbarBounds[0] && j < Application.toolbarBounds[1])
                this.handleToolbarTap(i,j);
            this.enabled = false;
            this.markDirty(BLINK);
            return;
        }

        // Tap handling runs only when no menu took the press, no action code 1 is set, and the
        // pointer stayed within tap distance of where it went down.
        if(!this.hasPending && !this.isActive && this.actionCode != 1)
        {
            if(!InputUtil.isTap(i,j,this.startX,this.startY))
                return;

            if(j < Application.barTop)
            {
                // Header taps reach the host only from a top-level dispatcher.
                if(j < Application.headerBounds[1] && j > Application.titleBounds[0] && this.host.getActiveDispatcher().parent == null)
                    this.host.onHeaderTap(i);
            }
            else if(j > Application.barTop && j < Application.barTop + Application.barHeight)
            {
                if(i <= Application.contentWidth
                    && j >= Application.barTop && j <= Application.barTop + Application.barHeight && i <= Application.contentWidth)
                {
                    Actor ls = resolveItem(this.getCurrentItem());
                    Actor lsMain = this.getCurrentItem();
                    boolean subWindow = InputUtil.hasFlag(lsMain.type,1);

                    if(ls != null)
                    {
                        if(subWindow && j < Application.barTop + Application.tabBarHeight)
                        {
                            // tab strip: arrows at both ends, five slots between with a wider middle one
                            if(!this.isActiveMode() && lsMain.children != null && !this.isActiveMode())
                            {
                                if(i < 10)
                                {
                                    this.stepTab(lsMain,-1);
                                    this.markDirty(BLINK);
                                }
                                else if(i <= Application.contentWidth - 10)
                                {
                                    // Example for contentWidth 240: usable is 216, slots are 43
                                    // wide with a 44-wide middle, starting at 12: 12-54, 55-97,
                                    // 98-141, 142-184, 185-227. x below 10 steps back and above
                                    // 230 steps forward; the gaps between do nothing.
                                    int usable = Application.contentWidth - 24;
                                    int slotWidth = usable / 5;
                                    int middleWidth = slotWidth + usable % 5;
                                    int slotLeft = 12;
                                    for(int slot = 0; slot < 5; slot++)
                                    {
                                        int width = slot == 2 ? middleWidth : slotWidth;
                                        if(i >= slotLeft && i < slotLeft + width)
                                        {
                                            for(int t = 0; t < this.host.tabOrder.length; t++)
                                            {
                                                if(this.host.tabOrder[t] == lsMain.tabId)
                                                {
                                                    // Slot n picks the tab n places after the current
                                                    // tab in host.tabOrder, so slot 0 is the current
                                                    // tab. Positions past the order or past the child
                                                    // count are ignored.
                                                    if(t + slot < this.host.tabOrder.length
                                                        && this.host.tabOrder[t + slot] < lsMain.children.size())
                                                    {
                                                        this.selectTab(lsMain,this.host.tabOrder[t + slot]);
                                                        this.markDirty(BLINK);
                                                    }
                                                    break;
                                                }
                                            }
                                            break;
                                        }
                                        slotLeft += width;
                                    }
                                }
                                else
                                {
                                    this.stepTab(lsMain,1);
                                    this.markDirty(BLINK);
                                }
                            }
                        }
                        else if(i <= Application.contentWidth - Application.scrollBarWidth)
                        {
                            lsMain.pressTicks = 0;
                            // A long press is a release more than 800 ms after the press while
                            // enabled is false.
                            boolean longPress = System.currentTimeMillis() - lastTime > 800L && !this.enabled;
                            int contentX = ls.scrollX + i;
                            int contentY = ls.scrollY + j;
                            int localX = contentX - ls.left;
                            int localY = contentY - ls.top;
                            if(subWindow)
                            {
                                localX -= lsMain.left;
                                localY -= lsMain.top;
                            }
                            this.selectAt(ls,localX,localY,longPress);
                            // The touch point is kept in item-local coordinates.
                            ls.lastTouchX = localX;
                            ls.lastTouchY = localY;
                            if(longPress)
                                this.handleLongPress(ls,null,i,j);
                            this.invalidate();
                        }
                    }
                }
            }
            else if(j > Application.toolbarBounds[0] && j < Application.toolbarBounds[1])
            {
                this.handleToolbarTap(i,j);
            }
            this.enabled = false;
            return;
        }
    }
}
