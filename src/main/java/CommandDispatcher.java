/*
 * Keeps one window's history of page items, turns pointer and key input into scrolling, selection,
 * tab changes, form edits and host actions, and paints the page, bars, tabs, menus and popup.
 * Pointer input flows through onPress, handleDrag and onRelease, which share the press origin and
 * panning flags. Keys go through dispatch, which offers them to the tab strip, the hook and the
 * item script before handleCommand. Scrolling only moves offsetX and offsetY, and paintAnimated
 * eases scrollX and scrollY toward them before paintBounds redraws. beginInput opens a popup
 * (popupMode 1) that handleAction closes, resuming the recorded request.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Dispatchers can be chained: setChild links a child and its parent, getLastChild walks to the
 * deepest one, and dispose unlinks both directions.
 */
public final class CommandDispatcher
{
    /**
     * Supplies the shared commands, menus, tab order and repaint calls; dispose sets it to null,
     * after which markDirty, flushRepaints and repaintIfOwner return without doing anything.
     */
    private Application host = null;

    /**
     * The menu the select command opens; getPrimaryMenu returns the current item's layout menu
     * instead when that item has a layout.
     */
    Menu primaryMenu = null;

    /**
     * Set by setChild on the child; dispose uses it to detach itself from the parent and flag the
     * parent's current item for a full repaint.
     */
    CommandDispatcher parent = null;

    /**
     * At most one child is held; setChild replaces it without disposing the old one.
     */
    CommandDispatcher childController = null;

    /**
     * The softkey commands kept by storeCommands; resolveLeftCommand and resolveRightCommand
     * return these only when the current item has no layout or a load is running.
     */
    private ImageRef leftCommand = null, rightCommand = null;

    /**
     * The context menu shown by showContextMenuAt. onPress gives it the press before the primary
     * menu, while handleCommand gives keys to the primary menu first.
     */
    Menu activeMenu = null;

    /**
     * The page history, oldest first; selectedIndex points at the shown page, and addItem drops
     * everything after it before appending.
     */
    Vector items;

    /**
     * Filled only while Config.registryMode is nonzero; registerItem clears it once it already
     * holds two entries.
     */
    private Hashtable namedItems = new Hashtable();

    /**
     * -1 until addItem selects a page; getCurrentItem then returns null because getItemAt refuses
     * negative indices.
     */
    int selectedIndex = -1;

    /**
     * Released when it is replaced by a different load, when setState changes into state 0, and in
     * dispose.
     */
    Resources pageLoad = null;

    /**
     * setState writes it: 1 counts as loading and as active mode, 3 counts as active mode only,
     * and dispose leaves it at 2.
     */
    private byte state = 0;

    /**
     * Type 0 gets the main menu and select command; any positive type is a sub window that cannot
     * navigate history or run page commands, and type 7 forces a full repaint in paintAnimated.
     */
    byte type = 0;

    /**
     * Shown on the status bar instead of the default progress text while loading; cleared by
     * setState for states 0 and 3.
     */
    String label = null;

    /**
     * The loading bar fill is progress_width * progress / progressMax, so progressMax has to stay
     * above zero; setState(1) resets it to 1.
     */
    int progress = 0;
    int progressMax = 1;

    /**
     * When set, it receives keys and softkey commands before the item script, except while
     * confirmState is 1 (and, for softkeys, while popupMode is 1).
     */
    LayoutNode hook = null;
    Object attachment = null;
    byte[] buffer = null;

    private static final int FULL_REPAINT = 30;

    /**
     * Set by onPress when an open menu took the press, so onRelease skips tap handling for that
     * gesture.
     */
    private boolean primaryMenuPressed = false;
    private boolean activeMenuPressed = false;
    /**
     * Set by handleScrollBarPress when the press lands on a thumb; handleDrag then converts
     * pointer movement into proportional scrolling.
     */
    private boolean draggingVerticalThumb = false, draggingHorizontalThumb = false;

    /**
     * True while a press in content or popup is being dragged; paintAnimated also snaps scrolling
     * instead of easing while it is set.
     */
    private boolean panning = false;

    /**
     * Press origin used for the tap distance test in onRelease and for the swipe distance in
     * handleDrag.
     */
    private int startX = 0, startY = 0;
    /**
     * Static, so the long-press timer is shared by every dispatcher instance.
     */
    private static long pressTime = 0;
    /**
     * Last pointer position; handleDrag computes per-event deltas from it and updates it after
     * each event.
     */
    private int lastX = 0;

    private int lastY = 0;

    /**
     * 0 at each press; becomes 1 once a swipe has been sent during the drag, which stops further
     * scrolling and makes onRelease ignore the tap.
     */
    private byte swipeState;

    /**
     * Thumb lengths returned by drawScrollBar during painting; handleDrag subtracts them from the
     * track length when converting drag pixels to content pixels.
     */
    private int verticalThumbLength=0,horizontalThumbLength=0;
    /**
     * Sticky for the whole gesture once the pointer has moved more than 20 px from the press
     * origin; a moved gesture never counts as a long press.
     */
    private boolean dragMoved = false;
    /**
     * The request recorded by beginInput while confirmState is 0; handleAction resumes it when
     * save is chosen and then resets it to -1/null.
     */
    private byte pendingType = -1, pendingSubtype = -1;
    private Object pendingItem = null;

    /**
     * Reset by beginInput; handleAction resumes with these values when the discard command is
     * chosen.
     */
    private byte discardType = -1, discardSubtype = -1;
    private Object discardItem = null;

    /**
     * 0 means no confirmation pending, 1 means a confirmation popup is open, and 2 means the user
     * saved; while it is 1, keys and softkeys bypass the hook and the script.
     */
    private byte confirmState = 0;

    /**
     * 1 while the popup screen is shown; key handling is narrowed, pointer input goes to the
     * popup, and showMenuAt refuses to open another.
     */
    public byte popupMode = 0;

    /**
     * Built by showMenuAt through host.fillMenu and positioned by applyScreen; its scroll offsets
     * are driven by handleDrag in popup mode.
     */
    private Actor popupScreen = null;

    private ImageRef popupLeftCommand = null;

    private ImageRef popupRightCommand = null;

    /**
     * Colours used by paintButton: entries 0 to 3 fill the button, 4 and 5 draw its inner and
     * outer edges, 6 is the text colour, and 7 to 13 are the night-mode counterparts.
     */
    private static int[] colorPalette = new int[]{
        15398647, 14872055, 14149879, 14084087, 16777215,
        6334422, 1586291, 2895156, 2500654, 2303275,
        2369068, 2763827, 3487552, 5921634};

    static
    {
        int[] colors = {13486537, 3552822, 16777215, 8553090, 8553090};
    }

    /**
     * Creates a type-0 dispatcher, the one that starts on the main menu.
     */
    public CommandDispatcher(Application host)
    {
        this(host,(byte)0);
    }

    /**
     * The command set depends on type; items starts empty, so no history page exists until addItem
     * runs.
     */
    public CommandDispatcher(Application host, byte type)
    {
        this.host = host;
        this.type = type;
        this.items = new Vector();

        switch(type)
        {
            case 0:
                // Type 0 starts on the host main menu. Types 1 and 9 share windowBackCommand on the
                // right, and other types start without commands. The list is still empty here, so
                // setCommands cannot route to a layout.
                primaryMenu = host.mainMenu;
                this.setCommands(host.selectCommand,null);
                return;
            case 1:
                this.setCommands(host.windowSaveCommand,host.windowBackCommand);
                return;
            // Type 9 pairs the OK command with back; breaking here has the same effect as
            // returning.
            case 9:
            	this.setCommands(host.windowOkCommand,host.windowBackCommand);
            	break;
            default:
                break;
        }
    }

    /**
     * Leaves host and items null, so the methods that read them must not be called until those
     * fields are set elsewhere.
     */
    public CommandDispatcher()
    {
        super();
    }

    /**
     * Does nothing while Config.registryMode is 0. The table never grows past two entries: once it
     * holds two, they are deactivated and cleared before the new one is added.
     */
    public final void registerItem(Actor item,String key)
    {
        if(Config.registryMode == 0)
        {
            return;
        }
        // Example: with keys a and b stored, registering c deactivates a and b and leaves only c.
        if(this.namedItems.size() > 1)
            clearNamedItems();
        this.namedItems.put(key,item);
    }

    /**
     * Looks the item up by key first; when that misses and a name is given, every entry is
     * compared by its name field, and the match is removed from the table and returned.
     */
    public final Actor removeItemByName(String key,String name)
    {
        if(Config.registryMode == 0)
        {
            return null;
        }
        String foundKey = key;
        Object found = this.namedItems.get(foundKey);
        // Returns null when neither the key nor the name matches, and the table is left unchanged.
        if(found == null && name != null)
        {
            Enumeration e = this.namedItems.keys();
            Actor candidate;

            // The scan has no early exit, so when several entries share the name the last one in
            // enumeration order is removed.
            while(e.hasMoreElements())
            {
                String candidateKey = (String)e.nextElement();
                candidate = (Actor)this.namedItems.get(candidateKey);
                if(name.equals(candidate.name))
                {
                    found = candidate;
                    foundKey = candidateKey;
                }
            }
        }

        if(found != null)
        {
            this.namedItems.remove(foundKey);
            return (Actor)found;
        }
        return null;
    }

    /**
     * The layout also becomes the hook, so from here keys and softkey commands reach the layout
     * before the item script.
     */
    public final void setLayout(LayoutNode layout)
    {
        // layout must not be null, and the primary menu follows its menu.
        this.hook = layout;
        this.primaryMenu = this.hook.menu;
    }

    public final Menu getPrimaryMenu()
    {
        Actor current;
        // The resolved current item's layout menu, when present, takes priority over
        // the primary menu.
        if((current = this.resolveItem(this.getCurrentItem())) != null && current.hasLayout())
        {
            return current.layout.menu;
        }
        return this.primaryMenu;
    }

    /**
     * While the popup is shown its own left command wins over every layout and stored command.
     */
    public final ImageRef getLeftCommand()
    {
        if(this.popupMode != 1)
            return this.resolveLeftCommand();
        return this.popupLeftCommand;
    }

    /**
     * Same rule as getLeftCommand, for the right softkey.
     */
    public final ImageRef getRightCommand()
    {
        if(this.popupMode != 1)
            return this.resolveRightCommand();
        return this.popupRightCommand;
    }

    /**
     * A load in progress hides the layout's commands, so the stored fields (for example the reset
     * command set by setState(1)) show instead.
     */
    public final ImageRef resolveLeftCommand()
    {
        Actor current;
        if((current = this.resolveItem(this.getCurrentItem())) != null && current.hasLayout() && !this.isLoading())
        {
            return current.layout.leftCommand;
        }
        return this.leftCommand;
    }

    public final ImageRef resolveRightCommand()
    {
        Actor current;
        if((current = this.resolveItem(this.getCurrentItem())) != null && current.hasLayout() && !this.isLoading())
        {
            return current.layout.rightCommand;
        }
        return this.rightCommand;
    }

    /**
     * Recurses down the child chain and returns the deepest dispatcher, or null when there is no
     * child.
     */
    public final CommandDispatcher getLastChild()
    {
        if(this.childController != null)
        {
            CommandDispatcher child;
            if((child = this.childController.getLastChild()) == null)
                return this.childController;
            return child;
        }
        return null;
    }

    /**
     * A null child is ignored; passing this dispatcher as its own child raises an exception that
     * rethrow turns into a RuntimeException.
     */
    public final void setChild(CommandDispatcher child)
    {
        try
        {
            if(child != null)
            {
                // The checked exception is caught below and handed to rethrow, which wraps it in a
                // RuntimeException carrying its toString text.
                if(child == this)
                    throw new Exception("error handle for setting sub win");
                this.childController = child;
                this.childController.parent = this;
            }
        }
        catch(Throwable exception)
        {
            throw rethrow(exception);
        }
    }

    // Hands a caught throwable on as an unchecked exception; errors are thrown as they are.
    static RuntimeException rethrow(Throwable t)
    {
        if(t instanceof RuntimeException)
            return (RuntimeException)t;
        // Errors leave from here directly, so the method returns only for RuntimeExceptions and
        // other throwables; callers write throw rethrow(t) so the compiler sees a throw either
        // way.
        if(t instanceof Error)
            throw (Error)t;
        return new RuntimeException(t.toString());
    }

    /**
     * Stores the values without checking them; paintStatusBar divides by max, so max must be
     * nonzero.
     */
    public final void setProgress(String label,int value,int max)
    {
        this.progress = value;
        this.progressMax = max;
        this.label = label;
    }

    public final void setState(int newState)
    {
        // Repeating the current state does nothing, so the page load is released only on a change
        // into state 0.
        if(this.state == newState)
        {
            return;
        }

        this.state = (byte)newState;

        switch(newState)
        {
            case 0:
            case 3:
                // States 0 and 3 restore the select command: into an open menu's saved commands
                // when one is open for the active dispatcher, otherwise through setCommands.
                if(!this.applyCommandsToMenu(this.host.selectCommand,null))
                {
                    this.setCommands(this.host.selectCommand,null);
                }
                this.label = null;
                break;
            case 1:
                // Loading shows only the reset command on the right; handleAction maps reset back
                // to setState(0), which also releases the page load.
                this.setCommands(null,this.host.resetCommand);
                this.progress = 0;
                this.progressMax = 1;
                break;
            default:
                break;
        }

        // State 3 keeps the load, so only a change into state 0 releases it.
        if(this.pageLoad != null && newState == 0)
        {
            this.pageLoad.release();
            this.pageLoad = null;
        }
    }

    private final boolean applyCommandsToMenu(ImageRef left, ImageRef right)
    {
        boolean applied = false;
        // Only the host's active dispatcher writes commands into an open menu, and the primary menu
        // wins over the active menu. A false result makes setState store the commands instead.
        if(this.primaryMenu != null && this.primaryMenu.state == Menu.STATE_OPENED && (this == this.host.getActiveDispatcher()))
        {
            this.primaryMenu.savedLeftCommand = left;
            this.primaryMenu.savedRightCommand = right;
            applied = true;
        }
        else if(this.activeMenu != null && this.activeMenu.state == Menu.STATE_OPENED && (this == this.host.getActiveDispatcher()))
        {
            this.activeMenu.savedLeftCommand = left;
            this.activeMenu.savedRightCommand = right;
            applied = true;
        }
        return applied;
    }

    /**
     * Pushes the resolved commands back through setCommands, so a layout that owns them keeps them
     * and otherwise the stored fields are rewritten.
     */
    public final void refreshCommands()
    {
        this.setCommands(this.resolveLeftCommand(),this.resolveRightCommand());
    }

    public final void setCommands(ImageRef left, ImageRef right)
    {
        Actor current;
        // While the resolved current item has a layout and no load is in progress, the commands go
        // to that layout and the fields here keep their previous values.
        if((current = this.resolveItem(this.getCurrentItem())) != null && current.hasLayout() && !this.isLoading())
        {
            current.layout.applyCommands(left, right);
            return;
        }
        // Both steps run: an open menu gets the commands as its saved pair and the fields here are
        // updated too.
        this.applyCommandsToMenu(left, right);
        this.storeCommands(left,right);
    }

    public final void storeCommands(ImageRef left, ImageRef right)
    {
        this.leftCommand = null;
        this.rightCommand = null;
        this.leftCommand = left;
        this.rightCommand = right;

        // For a type-0 dispatcher showing the select command: a selectable current item gets
        // backOnFocusCommand. Otherwise it gets backCommand when a previous item is reachable,
        // and nothing when it is not.
        if((this.rightCommand == null || this.rightCommand == this.host.backCommand || this.rightCommand == this.host.backOnFocusCommand) && this.type == 0 && left == this.host.selectCommand)
        {
            Actor current;
            if((current = this.getCurrentItem()) != null && current.isSelectable())
            {
                this.rightCommand = this.host.backOnFocusCommand;
                return;
            }

            // findNextIndex(-1) is the previous history entry, so back appears only when there is
            // an unlocked page to return to.
            if(this.findNextIndex(-1) != -1)
            {
                this.rightCommand = this.host.backCommand;
                return;
            }

            this.rightCommand = null;
        }
    }

    /**
     * Passing the same load again does not release it; passing a different one or null releases
     * the old one first.
     */
    public final void setPageLoad(Resources load)
    {
        if(this.pageLoad != null && load != this.pageLoad)
            this.pageLoad.release();
        this.pageLoad = null;
        this.pageLoad = load;
    }

    /**
     * Pages that are null or have a negative kind are ignored.
     */
    public final void addItem(Actor page)
    {
        if(page == null || page.kind < 0)
            return;
        // The history limit is one more than InputUtil.maxHistoryIndex(); compact mode
        // fixes it at 3.
        int limit = InputUtil.maxHistoryIndex() + 1;

        if(this.isCompact())
            limit = 3;

        // drop everything after the selection, then the oldest entry when full
        this.dispatchToRange(-1, 8, this.selectedIndex + 1, -1, true);

        // Example in compact mode (limit 3): items A, B, C with C selected. Nothing follows the
        // selection, the list is full, so A is removed, selectedIndex is clamped from 2 to 1, and
        // D is appended and selected as index 2.
        if(this.items.size() == limit)
        {
            this.dispatchToRange(-1, 8, 0, 1, true);
        }

        // The page receives the operating-mode settings before it becomes visible in the history.
        Config.applyOperatingMode(page);
        this.items.addElement(page);
        // The host is refreshed here only when more than two pages are held.
        this.setSelection(this.items.size()-1,false);
    }

    // Compact mode keeps a short history (see addItem).
    final boolean isCompact()
    {
        return Application.compactLayout;
    }

    /**
     * Negative, empty or out-of-range requests give null; the exception from elementAt for a
     * too-large index is caught here.
     */
    private Actor getItemAt(int i)
    {
        try
        {
            if(this.items == null || this.items.isEmpty() || i < 0)
                return null;
            return (Actor)this.items.elementAt(i);
        }
        catch(Exception exception)
        {
            return null;
        }
    }

    /**
     * i must be a valid index: elementAt throws here and nothing catches it.
     */
    public final void setItemAt(int i,Actor page)
    {
        // As in addItem the page takes the settings; the page it replaces lets go of its images.
        Config.applyOperatingMode(page);
        ((Actor)this.items.elementAt(i)).setActive(false);
        this.items.setElementAt(page,i);
    }

    /**
     * Every held item is deactivated before the table is emptied, so callers do not need to
     * release them separately.
     */
    public final void clearNamedItems()
    {
        if(this.namedItems != null && !this.namedItems.isEmpty())
        {
            for(Enumeration e = this.namedItems.elements();e.hasMoreElements();)
            {
                Actor item = (Actor)e.nextElement();
                item.setActive(false);
            }
            this.namedItems.clear();
        }
    }
    /**
     * Runs the action over every item and stops at the first step after which
     * Application.isPressed(index) is false, returning true in that case.
     */
    public final boolean dispatchToItems(int index, int code)
    {
        return this.dispatchToRange(index,code,0,-1,false);
    }

    // action codes: 1 activate, 2 deactivate, 4 quit, 8 remove all but the selected item
    public final boolean dispatchToRange(int index, int action, int startIndex, int endIndex, boolean onlyUnconsumed)
    {
        boolean consumed = false;

        // An endIndex of -1 means up to the end of the list.
        int max = (endIndex == -1) ? this.items.size() : endIndex;
        // Action 8 skips this loop entirely and is handled by the removal pass below.
        outer:
        for(int i = startIndex; action != 8 && i < max; i++)
        {
            Actor current = this.getItemAt(i);
            int command = action;
            // An item is skipped when its doneBits already carry the action. Activation (1)
            // reaches every such item; the other actions skip the selected item unless this
            // dispatcher is neither in active mode nor the host's active one and the action is not
            // 4.
            if(current != null && !InputUtil.hasFlag(current.doneBits, action)
                && (action == 1 || !this.isActiveMode() && this.host.getActiveDispatcher() != this && action != 4 || i != this.selectedIndex))
            {
                // For the selected item only the requested code runs. For the other items the loop
                // continues through the higher codes up to 4, so action 2 deactivates and then
                // quits, and code 3 does nothing.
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
                            // An item already pending removal (pendingBits 2) that has not
                            // finished quitting is left alone, so a quit is never applied twice.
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

                    // With onlyUnconsumed false, the moment isPressed(index) reports false the
                    // whole dispatch stops and returns true.
                    if(!onlyUnconsumed && (consumed = !Application.isPressed(index)))
                        break outer;
                }
                while(++command != 5 && i != this.selectedIndex);
            }
        }

        // The removal pass walks backward so removals do not shift the indices still to be
        // visited.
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

            // selectedIndex is only clamped to the new last index; removals before it do not lower
            // it.
            this.selectedIndex = this.selectedIndex > this.items.size()-1?this.items.size()-1:this.selectedIndex;
        }

        // Always false for action 8 and for calls with onlyUnconsumed true.
        return consumed;
    }

    /**
     * Activates every item; because of the step loop, items other than the selected one also run
     * the later codes.
     */
    public final void activateItems()
    {
        this.dispatchToRange(-1, 1, 0, -1, true);
    }

    /**
     * Leaves only the selected page in the history and deactivates the rest.
     */
    public final void removeOtherItems()
    {
        this.dispatchToRange(-1, 8, 0, -1, true);
    }

    /**
     * Only type-0 (or negative-type) dispatchers may move through history; sub windows report
     * false.
     */
    public final boolean navigateIfAllowed(byte direction)
    {
        if(this.type>0)return false;
        return this.navigate(direction);
    }

    /**
     * direction -1 goes back and 1 goes forward; false means the step is blocked or out of range
     * and nothing changes.
     */
    public final boolean navigate(byte direction)
    {
        byte target;

        if((target = this.findNextIndex(direction)) == -1)
            return false;
        // Must run before setSelection, because getItemForNavigation computes its target relative
        // to the old selection.
        Actor newScreen = this.getItemForNavigation(direction);
        this.setSelection(target,true);

        // A full repaint is requested because the whole page changes.
        this.markDirty(FULL_REPAINT);

        // An item pending with bit 2 is handed to the host as a screen; otherwise only the commands
        // are recomputed.
        if(newScreen != null && InputUtil.hasFlag(newScreen.pendingBits, 2))
            this.host.activateScreen(newScreen);
        else
            this.refreshCommands();
        return true;
    }

    /**
     * Whatever refresh says, lists of three or more pages always refresh the host; exceptions from
     * the host are swallowed.
     */
    private void setSelection(int index,boolean refresh)
    {
        this.selectedIndex = index;
        try
        {
            if(refresh || this.items.size()>2)
                 this.host.refreshAll();
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Returns the index delta steps away, or -1 when there is no selection, the step would leave
     * either end, or the target page has lockBits bit 1 set.
     */
    public final byte findNextIndex(int delta)
    {
        int count = this.items.size();
        int next;

        if(this.selectedIndex == -1)
            return -1;

        if(this.selectedIndex == 0 && delta == -1)
            return -1;

        if(this.selectedIndex == count - 1 && delta == 1)
            return -1;

        // With delta 1 or -1 the end checks above already returned, so this wrap only applies to
        // larger deltas or a selection beyond the list; for example 3 pages, selection 2 and delta
        // 2 give 4, which wraps to 0.
        if((next = this.selectedIndex + delta) > count-1)
            next = 0;

        if(next < 0)
            next = count - 1;

        Actor current;
        // Example: pages A, B, C with B selected and delta 1 gives 2, unless C is locked, which
        // gives -1.
        return (current = this.getItemAt(next)) != null && !InputUtil.hasFlag(current.lockBits, 1) ? (byte)next : -1;
    }

    // True when the history holds more than the current page.
    public final boolean hasHistory()
    {
        return this.items != null && this.items.size() > 1;
    }

    /**
     * Compares by identity, not equals; -1 when the page is not held.
     */
    public final int indexOfItem(Actor page)
    {
        int count = this.items.size();
        for(int i = 0; i < count; i++)
        {
            if(this.getItemAt(i) == page)
                return i;
        }
        return -1;
    }

    /**
     * Tears down in a fixed order: the load, then every page and named item, then the fields, the
     * child chain and the parent link. The state becomes 2.
     */
    public final void dispose()
    {
        if(this.pageLoad != null)
        {
            this.pageLoad.release();
            // Yields once after the release so other threads get a chance to run before the pages
            // are torn down.
            Thread.yield();
        }
        this.pageLoad = null;

        int count = this.items.size();

        for(int i = 0; i < count; i++)
        {
            Actor current;
            if((current = this.getItemAt(i)) != null) {
                current.setActive(false);
            }
        }

        this.items.removeAllElements();
        clearNamedItems();
        // From here host, items and namedItems are null, so methods that reach them must not be
        // called after dispose.
        this.host = null;
        this.primaryMenu = null;
        this.activeMenu = null;
        this.leftCommand = null;
        this.rightCommand = null;
        this.items = null;

        this.namedItems = null;

        this.label = null;

        this.state = 2;

        // The child is disposed first and recursively, so the whole chain below this dispatcher is
        // torn down.
        if(this.childController != null)
        {
            this.childController.dispose();
            this.childController = null;
        }

        if(this.parent != null && this.parent.childController != null)
        {
            Actor current;
            // Flag 2 on the parent's current page makes paintAnimated repaint it fully and then
            // clear the flag.
            if((current = this.resolveItem(this.parent.getCurrentItem())) != null)
                current.flags |= 2;
            this.parent.childController = null;
            this.parent = null;
        }

        this.attachment = null;
        this.buffer = null;

        // The shared input state is reset last, after this dispatcher is fully detached.
        InputUtil.reset();
    }

    /**
     * Same result as getEffectiveCurrentItem: the current page, or its selected tab's page for a
     * tabbed item.
     */
    public final Actor getResolvedCurrentItem()
    {
        return this.resolveItem(this.getCurrentItem());
    }

    /**
     * Looks at the page one step away; blocked steps give index -1, for which getItemAt returns
     * null, and any thrown error also gives null.
     */
    private Actor getItemForNavigation(byte direction)
    {
        Actor item = null;
        try
        {
            item = this.resolveItem(item = this.getItemAt(this.findNextIndex(direction)));
        }
        catch(Exception exception1)
        {
        }
        catch(Throwable throwable)
        {
        }
        return item;
    }

    /**
     * True when the resolved page has kind 1 and no load is active; a missing page throws inside
     * the try and yields false.
     */
    public final boolean isCurrentModal()
    {
        try
        {
            if(this.resolveItem(this.getCurrentItem()).kind == 1 && !this.isActiveMode())
                return true;
        }
        catch(Exception exception)
        {
        }
        return false;
    }

    /**
     * Null when nothing is selected or the selection is out of range.
     */
    public final Actor getCurrentItem()
    {
        Actor item = null;
        try
        {
            item = this.getItemAt(this.selectedIndex);
        }
        catch(Exception exception)
        {
        }
        return item;
    }

    public final Actor getEffectiveCurrentItem()
    {
        return this.resolveItem(this.getCurrentItem());
    }

    // a tabbed item stands for the item of its selected tab
    private static Actor resolveItem(Actor item)
    {
        // Each child entry is an Object[] whose slot 2 holds the tab's page (paintTabBar reads the
        // icon key and image from slots 0 and 1). Only type-1 items with children resolve; a
        // selected value outside the list falls back to tab 0.
        return item != null && item.children != null && !item.children.isEmpty() && item.type == 1?
                (Actor)((Object[])
                item.children.elementAt(item.selected >= 0 && item.selected < item.children.size() ?
                item.selected : 0))[2] : item;
    }

    /**
     * Records the press and decides who owns the gesture; the flags set here steer handleDrag and
     * onRelease until the next press.
     */
    public final void onPress(int x,int y)
    {
        // Static time shared by all dispatchers; onRelease compares against it for the long press.
        pressTime = System.currentTimeMillis();
        this.dragMoved = false;

        this.draggingVerticalThumb = this.draggingHorizontalThumb = this.panning=false;
        this.primaryMenuPressed = this.activeMenuPressed = false;
        this.swipeState=0;

        // lastX/lastY start at the press point so the first drag delta is measured from there.
        this.startX = this.lastX = x;
        this.startY = this.lastY = y;

        // In popup mode only presses inside the dialog start panning; nothing else is tested.
        if(this.popupMode == 1)
        {
            if(InputUtil.contains(x,y,0,Application.dialogTop,Application.dialogWidth,Application.dialogHeight))
                this.panning = true;
            return;
        }

        // A press goes to the first taker: an open active menu, then an open primary menu, then
        // the content bar. The flags set here make onRelease skip tap handling.
        if(this.activeMenu != null && this.activeMenu.state == Menu.STATE_OPENED)
        {
            this.activeMenuPressed = true;
            this.activeMenu.pointerPressed(x,y);
            this.markDirty(FULL_REPAINT);
            return;
        }

        Menu menu;
        if((menu = this.getPrimaryMenu()) != null && menu.state == Menu.STATE_OPENED)
        {
            this.primaryMenuPressed = true;
            menu.pointerPressed(x,y);
            this.markDirty(FULL_REPAINT);
            return;
        }

        // Both bounds are strict, so presses exactly on the content area edges are ignored here.
        if(y > Application.contentAreaTop && y < Application.contentAreaTop + Application.contentAreaHeight)
        {
            Actor current = this.getCurrentItem();
            Actor page = resolveItem(current);
            // Bit 1 of the outer item's type marks a tabbed item; its page sits below a tab bar.
            boolean tabbed = current != null && InputUtil.hasFlag(current.type,1);

            if(page != null)
            {
                // The vertical bar's hit zone is scrollBarWidth plus 8 pixels left of the item's
                // right edge, and in a tabbed item y is first lifted by the tab bar height. The
                // horizontal bar counts only while viewWidth is below contentWidth.
                if(y > page.top && x > page.right - Application.scrollBarWidth - 8 && x < page.right)
                {
                    // vertical scroll bar
                    if(tabbed)
                        y -= Application.tabBarHeight;
                    this.handleScrollBarPress(x,y,(byte)0);
                }
                else if(page.viewWidth < page.contentWidth && x > page.left && y > page.top + page.height - Application.scrollBarWidth - 8 && y < page.top + page.height)
                {
                    // horizontal scroll bar
                    this.handleScrollBarPress(x,y,(byte)1);
                }
                else if(!tabbed || y >= Application.contentAreaTop + Application.tabBarHeight)
                {
                    this.panning = true;
                    // Screen to item-local coordinates: add the scroll offset, subtract the item
                    // origin, and in a tabbed item also subtract the outer item's origin. Example:
                    // x 100, scrollX 40 and left 10 give localX 130.
                    int contentX = page.scrollX + x;
                    int contentY = page.scrollY + y;
                    int localX = contentX - page.left;
                    int localY = contentY - page.top;
                    if(tabbed)
                    {
                        localX -= current.left;
                        localY -= current.top;
                    }

                    int[] hits;
                    // Hits come back in element order, so the backward loop below visits the
                    // topmost element first.
                    if((hits = this.hitTest(page,localX,localY)) != null)
                    {
                        // topmost focusable element under the pointer gets the focus
                        for(int k = hits.length - 1; k >= 0; k--)
                        {
                            int hit;
                            if((hit = hits[k]) != -1)
                            {
                                if(InputUtil.isFocusable(page.itemKinds[hit],page.itemStates[hit]))
                                {
                                    if(page.focusIndex != hit)
                                        page.focusIndex = (short)hit;
                                    break;
                                }
                                // A hit that cannot take focus clears the focus and the scan
                                // continues to the element beneath; a later focusable hit sets it
                                // again.
                                page.focusIndex = -1;
                            }
                        }
                        this.repaintIfOwner();
                    }
                }
            }
            // Every press inside the content area stops any scrolling in progress, whichever
            // branch ran.
            Application.scrolling = false;
        }
    }

    /**
     * Clears panning first, so paintAnimated stops snapping as soon as the pointer lifts.
     */
    public final void onRelease(int x,int y)
    {
        this.panning = false;

        if(this.popupMode == 1)
        {
            // A tap inside the dialog selects the entry under it in popup coordinates; tapping the
            // already selected entry activates it through dispatch(8).
            if(InputUtil.contains(x,y,0,Application.dialogTop,Application.dialogWidth,Application.dialogHeight) && InputUtil.isTap(x,y,this.startX,this.startY))
            {
                int localX = x - this.popupScreen.left + this.popupScreen.scrollX;
                int localY = y - this.popupScreen.top + this.popupScreen.scrollY;
                this.selectAt(this.popupScreen,localX,localY,false);
            }
            // The softkey bar still works while the popup is shown, so save and close can be
            // tapped.
            if(y > Application.toolbarBounds[0] && y < Application.toolbarBounds[1])
                this.handleToolbarTap(x,y);
            this.dragMoved = false;
            this.markDirty(FULL_REPAINT);
            return;
        }

        // Tap handling runs only when no menu took the press, swipeState is not 1, and the
        // pointer stayed within tap distance of where it went down.
        if(!this.primaryMenuPressed && !this.activeMenuPressed && this.swipeState != 1)
        {
            if(!InputUtil.isTap(x,y,this.startX,this.startY))
                return;

            if(y < Application.contentAreaTop)
            {
                // Header taps reach the host only when the active dispatcher has no parent, so sub
                // windows do not react.
                if(y < Application.headerBounds[1] && y > Application.headerBounds[0] && this.host.getActiveDispatcher().parent == null)
                    this.host.onHeaderTap(x);
            }
            else if(y > Application.contentAreaTop && y < Application.contentAreaTop + Application.contentAreaHeight)
            {
                if(x <= Application.screenWidth
                    && y >= Application.contentAreaTop && y <= Application.contentAreaTop + Application.contentAreaHeight && x <= Application.screenWidth)
                {
                    Actor page = resolveItem(this.getCurrentItem());
                    Actor current = this.getCurrentItem();
                    boolean tabbed = current != null && InputUtil.hasFlag(current.type,1);

                    if(page != null)
                    {
                        // Taps inside the tab strip height are tab changes; everything below goes
                        // to the page.
                        if(tabbed && y < Application.contentAreaTop + Application.tabBarHeight)
                        {
                            // tab strip: arrows at both ends, five slots between with a wider middle one
                            if(!this.isActiveMode() && current.children != null && !this.isActiveMode())
                            {
                                if(x < 10)
                                {
                                    this.stepTab(current,-1);
                                    this.markDirty(FULL_REPAINT);
                                }
                                else if(x <= Application.screenWidth - 10)
                                {
                                    // Example for screenWidth 240: usable is 216, slots are 43
                                    // wide with a 44-wide middle, starting at 12: 12-54, 55-97,
                                    // 98-141, 142-184, 185-227. x below 10 steps back and above
                                    // 230 steps forward; the gaps between do nothing.
                                    int usable = Application.screenWidth - 24;
                                    int slotWidth = usable / 5;
                                    int middleWidth = slotWidth + usable % 5;
                                    int slotLeft = 12;
                                    for(int slot = 0; slot < 5; slot++)
                                    {
                                        int width = slot == 2 ? middleWidth : slotWidth;
                                        if(x >= slotLeft && x < slotLeft + width)
                                        {
                                            for(int t = 0; t < this.host.tabOrder.length; t++)
                                            {
                                                if(this.host.tabOrder[t] == current.tabId)
                                                {
                                                    // Slot n picks the tab n places after the first
                                                    // visible tab in host.tabOrder, so slot 0 is the
                                                    // first visible tab. Positions past the order or
                                                    // past the child count are ignored.
                                                    if(t + slot < this.host.tabOrder.length
                                                        && this.host.tabOrder[t + slot] < current.children.size())
                                                    {
                                                        this.selectTab(current,this.host.tabOrder[t + slot]);
                                                        this.markDirty(FULL_REPAINT);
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
                                    this.stepTab(current,1);
                                    this.markDirty(FULL_REPAINT);
                                }
                            }
                        }
                        else if(x <= Application.screenWidth - Application.scrollBarWidth)
                        {
                            // Taps on the vertical scroll bar column are excluded here; they were
                            // handled on press.
                            current.pressTicks = 0;
                            // A long press is a release more than 800 ms after the press, with
                            // no drag of more than 20 px in between.
                            boolean longPress = System.currentTimeMillis() - pressTime > 800L && !this.dragMoved;
                            int contentX = page.scrollX + x;
                            int contentY = page.scrollY + y;
                            int localX = contentX - page.left;
                            int localY = contentY - page.top;
                            if(tabbed)
                            {
                                localX -= current.left;
                                localY -= current.top;
                            }
                            // A long press only selects (selectOnly true) and opens the context
                            // menu at the pointer instead of activating.
                            this.selectAt(page,localX,localY,longPress);
                            page.lastTouchX = localX;
                            page.lastTouchY = localY;
                            if(longPress)
                                this.showContextMenuAt(page,null,x,y);
                            this.repaintIfOwner();
                        }
                    }
                }
            }
            else if(y > Application.toolbarBounds[0] && y < Application.toolbarBounds[1])
            {
                this.handleToolbarTap(x,y);
            }
            this.dragMoved = false;
            return;
        }
    }


    /**
     * Moves content, a scroll thumb, or fires a swipe, depending on what onPress chose; popup mode
     * only scrolls the popup vertically.
     */
    public final void handleDrag(int x, int y) {
        if (popupMode == 1) {
            if (panning) {
                int deltaY;
                // In this mode only vertical panning of the popup screen happens, and the swipe
                // and scrollbar logic is skipped. The scroll amount is the finger's vertical move
                // with its sign reversed.
                boolean up = (deltaY = y - lastY) < 0;
                int distance = Math.abs(deltaY);
                scroll(popupScreen, 0, distance * (up ? 1 : -1));
            }
            lastX = x;
            lastY = y;
            markDirty(FULL_REPAINT);
            return;
        }

        // Once the pointer has gone more than 20 px from the press origin on either axis, the flag
        // stays set for the rest of the gesture.
        dragMoved = dragMoved || Math.abs(x - startX) > 20
                   || Math.abs(y - startY) > 20;

        Actor item = resolveItem(getCurrentItem());

        if (draggingVerticalThumb) {
            int deltaY;
            if ((deltaY = y - lastY) == 0) return;
            if (item.contentHeight <= item.viewHeight) return;
            // Converts thumb pixels into content pixels. Example: content 1000, view 200, track
            // 200, thumb 40 gives a free track of 160, so a 16 px drag scrolls 16 * 800 / 160 = 80
            // px.
            int track = item.trackHeight - verticalThumbLength;
            int scroll = deltaY * (item.contentHeight - item.viewHeight) / track;
            scroll(item, 0, scroll);
        } else if (draggingHorizontalThumb) {
            int deltaX;
            if ((deltaX = x - lastX) == 0) return;
            if (item.contentWidth <= item.viewWidth) return;
            // Same conversion across: the content's extra width spread over the track left beside
            // the thumb.
            int track = item.trackWidth - horizontalThumbLength;
            int scroll = deltaX * (item.contentWidth - item.viewWidth) / track;
            scroll(item, scroll, 0);
        } else if (panning) {
            // Deltas are previous minus current, so content follows the finger: moving the finger
            // up 10 px scrolls 10 px down.
            int deltaY = lastY - y;
            int deltaX = lastX - x;
            int moveX = x - startX;
            // The swipe test below needs more than a quarter of the screen width horizontally
            // (over 60 px on a 240 px screen) and at most 40 px vertically. swipeState limits it
            // to once per drag. Moving right sends 55, moving left 57.
            int moveY = Math.abs(y - startY);
            byte action = (byte) (moveX > 0 ? 55 : 57);
            // A wide, flat swipe becomes a single key press instead of a scroll.
            if (Math.abs(moveX) > Application.screenWidth >> 2 && moveY <= 40 && swipeState == 0) {
                // The swipe is sent through dispatch, so a hook or script may take it; otherwise
                // handleCommand maps 55 and 57 to host actions.
                dispatch(action, 0);
                swipeState = 1;
                return;
            }
            // After a swipe the rest of the drag does nothing until the next press resets
            // swipeState.
            if (swipeState != 1) {
                scroll(item, deltaX, deltaY);
            }
        }

        // lastX/lastY update after the repaint request, so each event's delta covers only the
        // movement since the previous event.
        repaintIfOwner();
        lastX = x;
        lastY = y;
    }

    /**
     * Handles a press on a scrollbar: part 0 is the vertical bar, part 1 the horizontal one.
     * A press beside the thumb scrolls by one step, a press on the thumb starts dragging it.
     */
    private void handleScrollBarPress(int x, int y, byte part) {
        // Ignored unless the pointer mode is positive.
        if (Application.pointerMode <= 0) return;
        Actor item = resolveItem(getCurrentItem());

        if (part == 0) {
            if (item.contentHeight <= item.viewHeight) return;

            short barY = item.trackY;
            short trackH = item.trackHeight;
            int contentH = item.contentHeight;

            // Thumb size and position, worked through: track 200 and content 1000 give thumb 40;
            // scrollY 400 places it at 400 * 160 / 800 = 80 below the track top.
            int thumbH = trackH * trackH / contentH;
            if (thumbH < 10) thumbH = 10;
            int thumbY = item.scrollY * (trackH - thumbH) / (contentH - trackH);

            // Above or on the thumb's top edge pages up (key 50); at or below its bottom pages
            // down (key 56); inside starts a thumb drag.
            if (y <= barY + thumbY) {
                scrollByKey(0, 50, item);
                repaintIfOwner();
            }
            else if (y >= barY + thumbY + thumbH) {
                scrollByKey(0, 56, item);
                repaintIfOwner();
            } else if (y >= barY + thumbY && y < barY + thumbY + thumbH) {
                draggingVerticalThumb = true;
            }
        }

        // The horizontal bar uses the same geometry across, paging with keys 52 and 54.
        if (part == 1) {
            if (item.contentWidth <= item.viewWidth) return;

            short barX = item.trackX;
            short trackW = item.trackWidth;

            // Same proportions as the vertical bar; a thumb never gets shorter than 10 px.
            int thumbW = trackW * trackW / item.contentWidth;
            if (thumbW < 10) thumbW = 10;
            int thumbX = item.scrollX * (trackW - thumbW) / (item.contentWidth - trackW);

            if (x <= barX + thumbX) {
                scrollByKey(0, 52, item);
                repaintIfOwner();
            }
            else if (x >= barX + thumbX + thumbW) {
                scrollByKey(0, 54, item);
                repaintIfOwner();
            } else {
                draggingHorizontalThumb = true;
            }
        }
    }

    /**
     * Selects the topmost selectable item under the point. If it is already selected,
     * it is activated unless selectOnly is set.
     */
    private final void selectAt(Actor item, int x, int y, boolean selectOnly) {
        int[] hits;
        // Nothing happens when no element lies under the point.
        if ((hits = hitTest(item, x, y)) == null) return;

        for (int i = hits.length - 1; i >= 0; i--) {
            int hit = hits[i];
            // Entries of -1 are skipped, and non-focusable ones are stepped over so the element
            // beneath can be chosen.
            if (hit == -1) continue;
            if (!InputUtil.isFocusable(item.itemKinds[hit], item.itemStates[hit]))
                continue;

            // A first tap only moves the selection and returns; activation takes a second tap on
            // the same element.
            if (item.selectedIndex != hit) {
                item.selectedIndex = (short) hit;
                return;
            }

            // Activation goes through dispatch, so a hook or script gets key 8 before the built-in
            // handling.
            if (!selectOnly)
                dispatch(8, 0);
            break;
        }
    }

    /** Returns the indices of the visible items under the point, or null if there are none. */
    private final int[] hitTest(Actor item, int x, int y) {
        // Points below the content height never hit anything.
        if (y > item.contentHeight) {
            return null;
        }
        // Only elements in the visible range are tested; bounds[2] and bounds[3] are the first and
        // last element indices.
        short[] bounds = computeVisibleRange(item);
        int firstItem = bounds[2];
        short lastItem = bounds[3];
        int[] result = null;
        Vector hits = new Vector(4);

        for (int idx = firstItem; idx <= lastItem; idx++) {
            short ix = item.itemX[idx];
            int iy = item.itemY[idx];
            short iw = item.itemWidth[idx];
            int ih = item.itemHeight[idx];
            // A zero width or height marks an element as hidden, so it never counts as a hit.
            if (iw == 0 || ih == 0) continue;

            if (iw > 0 && ih > 0) {
                if (InputUtil.contains(x, y, ix, iy, iw, ih)) {
                    hits.addElement(new Integer(idx));
                    // Unless the page allows overlap, the first rectangular hit ends the scan;
                    // wrapped-text hits never stop it.
                    if (!InputUtil.allowsOverlap(item)) break;
                }
            } else {
                // Text that wraps over several lines: negative values hold the start and end points.
                int lineHeight = InputUtil.fontHeight(item.font);
                int qx0 = -ix;
                int qy0 = -iy;
                int qx1 = -iw;
                int qy1 = -ih;
                int outerLeft = 0;
                // A negative itemRefs value is an indent that moves both end points and the left
                // edge right.
                if (item.itemRefs[idx] < 0) {
                    int l = -item.itemRefs[idx];
                    outerLeft = l;
                    qx0 += l;
                    qx1 += l;
                }
                // With start point (qx0, qy0), end point (qx1, qy1) and one line height below
                // each, a point hits in three cases. It lies in the rows from qy0 + lineHeight to qy1
                // and right of the left edge. It lies on the first line at or right of the start. It lies on
                // the last line at or left of the end and right of the left edge.
                if (y <= qy1 + lineHeight && y >= qy0) {
                    // Example with start y 100, end y 140 and line height 20: y 130 is a middle
                    // row and needs x past the left edge; y 110 is the first line and needs x at
                    // or past the start; y 150 is the last line and needs x at or before the end.
                    if (y >= qy0 + lineHeight && y <= qy1 && x > outerLeft) {
                        hits.addElement(new Integer(idx));
                    } else if (y >= qy0 && y <= qy0 + lineHeight && x >= qx0) {
                        hits.addElement(new Integer(idx));
                    } else if (y >= qy1 && y <= qy1 + lineHeight && x <= qx1 && x > outerLeft) {
                        hits.addElement(new Integer(idx));
                    }
                }
            }
        }
        // The result keeps the scan order, with one index per hit.
        if (hits.size() > 0) {
            result = new int[hits.size()];
            for (int j = 0; j < result.length; j++)
                result[j] = ((Integer) hits.elementAt(j)).intValue();
        }
        hits.removeAllElements();
        return result;
    }

    /** Presses the left or right softkey when the point lies on its label. */
    private void handleToolbarTap(int x, int y) {
        if (y < Application.toolbarBounds[0] && y > Application.toolbarBounds[1])
            return;

        // The right half matches the right label, which must lie within its width plus 2 px of the
        // right edge. A 40 px label on a 240 px screen needs x over 198. The left label uses the
        // same margin from the left edge.
        if (x > Application.screenWidth >> 1) {
            String label = labelFor(-1);
            if (label != null) {
                int labelWidth = InputUtil.stringWidth(Application.font, label);
                if (x > Application.screenWidth - labelWidth - 2)
                    dispatch(-7, 0);
            }
            return;
        }
        String label = labelFor(1);
        // The left label counts when x is within its width plus 2 px from the left edge; for
        // example a 50 px label takes x below 52.
        if (label != null && x < InputUtil.stringWidth(Application.font, label) + 2) {
            dispatch(-6, 0);
        }
    }

    /**
     * States 1 and 3; many handlers refuse or skip work while this holds.
     */
    public final boolean isActiveMode() {
        return state == 1 || state == 3;
    }

    /**
     * Only state 1; loading also changes which commands resolveLeftCommand and resolveRightCommand
     * return.
     */
    private boolean isLoading() {
        return state == 1;
    }

    /**
     * Sends a command as a key press with no repeat, through the full dispatch order.
     */
    public final void postCommand(int cmd) {
        dispatch(cmd, 0);
    }

    /**
     * Dispatches a key, first to the tab bar of the current item, then to the hook,
     * then to the item's script, and else to the panel itself.
     */
    public final void dispatch(int command, int repeatCount) {
        Actor item;
        // Tab bar keys are considered only once the item is loaded, outside popupMode 1, and while
        // neither menu is open.
        if ((item = resolveItem(getCurrentItem())) != null && item.isLoaded() && popupMode != 1) {
            Actor current = getCurrentItem();
            Menu menu = getPrimaryMenu();
            boolean handled = false;
            if (current != null && current.hasTabBar() && current.isTabBarVisible()
                    && current.children != null
                    && (activeMenu == null || activeMenu.state != Menu.STATE_OPENED)
                    && (menu == null || menu.state != Menu.STATE_OPENED)) {
                // Keys 2 and 54 step forward, 5 and 52 step back, but only while the tab bar has
                // the focus (focusArea 1). In active mode the key is still consumed, without a
                // step.
                if ((command == 2 || command == 5 || command == 52 || command == 54)
                        && current.focusArea == 1) {
                    // host.repaint is called directly here rather than through markDirty.
                    if (!isActiveMode()) {
                        stepTab(current, command != 5 && command != 54 ? -1 : 1);
                        host.repaint();
                    }
                    handled = true;
                }
            }
            if (handled) {
                return;
            }
        }

        // confirmState 1 sends keys straight to handleCommand, bypassing both hook and script. The
        // hook takes precedence over the script.
        if (hook != null && confirmState != 1) {
            hook.handleKey(command);
            return;
        }

        // The script sees the key only when no hook is set.
        if (item != null && item.hasScript() && confirmState != 1) {
            item.script.handleKey(command);
            return;
        }

        // handleCommand runs when no tab step, hook or script took the key, or while confirmState
        // is 1.
        handleCommand(command, repeatCount);
    }

    /**
     * Runs the built-in handling directly, skipping the tab strip, hook and script.
     */
    public final void invoke(int command) {
        handleCommand(command, 0);
    }

    private void handleCommand(int command, int repeatCount) {
        // In popup mode keys act on the popup screen rather than the page.
        Actor item = popupMode == 1 ? popupScreen : getResolvedCurrentItem();

        Menu menu;
        // An open primary menu takes every key, even before the popup filter below.
        if ((menu = getPrimaryMenu()) != null && menu.state == Menu.STATE_OPENED) {
            menu.keyPressed(command);
            return;
        }

        if (activeMenu != null && activeMenu.state == Menu.STATE_OPENED) {
            activeMenu.keyPressed(command);
            return;
        }

        // In this mode only navigation, softkey and select keys are accepted.
        if (popupMode == 1 && command != 1 && command != 6 && command != 2 && command != 5
                && command != -6 && command != -7 && command != 8 && command != 50
                && command != 52 && command != 53 && command != 54 && command != 56) {
            return;
        }

        // Set for every key that gets past the menus and the popup filter, whether or not a case
        // acts on it.
        Application.interacted = true;

        // Negative codes below -1000 are host commands; codes guarded by pageCommandsAllowed do
        // nothing in sub windows, in active mode, while the page is busy, or in popup mode.
        switch (command) {
            // Codes guarded by pageCommandsAllowed fall through with no effect when it refuses.
            case -1021:
                // pageCommandsAllowed checks the resolved page, so a busy tab page also blocks the
                // command.
                if (pageCommandsAllowed()) {
                    host.execute((byte) 62);
                    return;
                }
                break;
            case -1020:
                if (pageCommandsAllowed()) {
                    host.execute((byte) 61);
                    host.repaint();
                    return;
                }
                break;
            case -1019:
                host.execute((byte) 37);
                return;
            case -1018:
                host.execute((byte) 53);
                return;
            case -1017:
                host.execute((byte) 45);
                return;
            case -1016:
                host.execute((byte) 34);
                return;
            case -1015:
                host.execute((byte) 33);
                return;
            case -1014:
                // Acts only when the left softkey command is the host's or the hook's select
                // command.
                if (leftCommand != host.selectCommand
                        && (hook == null || leftCommand != hook.selectCommand)) {
                    break;
                }
                // Goes through dispatchAction, so a hook or script still gets the chance to handle
                // it.
                dispatchAction(leftCommand);
                return;
            case -1013:
                host.execute((byte) -100);
                return;
            case -1012:
                if (pageCommandsAllowed()) {
                    host.toggleFullScreen();
                    return;
                }
                break;
            case -1011:
                if (pageCommandsAllowed()) {
                    host.toggleImages();
                    return;
                }
                break;
            case -1010:
                jumpToFarEnd(item);
                host.repaint();
                return;
            case -1009:
                if (pageCommandsAllowed()) {
                    host.execute((byte) 30);
                    return;
                }
                break;
            case -1008:
                if (pageCommandsAllowed()) {
                    host.execute((byte) 44);
                    return;
                }
                break;
            case -1007:
                host.execute((byte) 24);
                return;
            case -1006:
                if (pageCommandsAllowed()) {
                    host.execute((byte) 5);
                    return;
                }
                break;
            case -1005:
                if (pageCommandsAllowed()) {
                    host.execute((byte) 13);
                    return;
                }
                break;
            case -1004:
                host.execute((byte) 22);
                return;
            case -1003:
                if (pageCommandsAllowed()) {
                    host.execute((byte) 4);
                    return;
                }
                break;
            case -1002:
                if (pageCommandsAllowed()) {
                    host.execute((byte) 28);
                    return;
                }
                break;
            case -1001:
                if (pageCommandsAllowed()) {
                    host.execute((byte) 2);
                    return;
                }
                break;
            case -11:
                // Acts only on the second repeat while the right softkey shows delete.
                if (getRightCommand() == host.deleteCommand && repeatCount == 2) {
                    host.execute((byte) 12);
                    return;
                }
                break;
            case -8:
                host.execute((byte) 24);
                return;
            case -7:
                // getRightCommand and getLeftCommand return the popup commands while the popup is
                // shown, so the softkeys answer the popup.
                dispatchAction(getRightCommand());
                return;
            case -6:
                dispatchAction(getLeftCommand());
                return;
            case 1:
            case 2:
            case 5:
            case 6:
                // On a free-scroll page the arrow keys move the pointer cursor; repeatCount is
                // passed as computeMove's mode (0 query, 1 move only, 2 pick under the cursor).
                if (item.isFreeScroll() && popupMode == 0) {
                    byte move;
                    if ((move = computeMove(item, command, repeatCount)) == 1 || move == 2) {
                        repaintIfOwner();
                    }
                    return;
                }
                // Up and down move the selection. Left and right page the item vertically: 2
                // becomes scroll code 1 (up), 5 becomes 6 (down), and a repeatCount of 1 halves
                // the step.
                if (command != 2 && command != 5) {
                    if (item.focusIndex != -1) {
                        // A key move ends the focus a tap or a find left behind, which would
                        // otherwise stay highlighted beside the new selection.
                        item.focusIndex = -1;
                        requestFullRepaint();
                    }
                    // Up (1) moves backward and down (6) forward; repeatCount becomes
                    // adjustSelection's atEnd flag.
                    adjustSelection(item, command != 1 && command != 50 ? 1 : -1, repeatCount);
                } else {
                    scrollByKey(repeatCount, command == 2 ? 1 : 6, item);
                }
                repaintIfOwner();
                return;
            case 8:
            case 53:
                {
                    // Keys 8 and 53 activate the selected element; its index is copied into the
                    // focus because the handlers below read focusIndex.
                    short index = item.selectedIndex;
                    // The activators read the focus: the selection made by keys becomes it.
                    item.focusIndex = index;
                    // Elements not visible enough on screen do nothing.
                    if (isElementVisible(item, -1, -1)) {
                        byte itemType = item.itemKinds[index];
                        byte subtype = item.itemStates[index];
                        switch (itemType) {
                            case 4:
                                {
                                    // Link: [url, method, post context, form index]
                                    Object[] link = getFocusedLinkInfo(item);
                                    String url = (String) link[0];
                                    byte method = (Byte) link[1];
                                    int formIndex = (Integer) link[3];
                                    // Plain links are recoloured with the fixed value that
                                    // paintText leaves untouched by theme replacement, across the
                                    // whole link group.
                                    if (subtype == 0) {
                                        setItemColor(item, item.selectedIndex, 13639824);
                                    }
                                    // A link tied to a form submits that form instead of loading
                                    // the URL.
                                    if (formIndex != -1) {
                                        host.sendForm(null, item, method);
                                        return;
                                    }
                                    // URLs that Paths does not support go to the host's dedicated
                                    // action instead of loading; a null URL is still passed to
                                    // load.
                                    if (url != null && !Paths.isSupported(url)) {
                                        host.execute((byte) 102);
                                        return;
                                    }
                                    // Loads through this dispatcher with the link's method and
                                    // post context.
                                    host.load(this, url, null, method, link[2]);
                                    return;
                                }
                            case 12:
                                // Form controls branch on their subtype; unknown subtypes do
                                // nothing.
                                switch (subtype) {
                                    case -121:
                                        host.cancelForm();
                                        return;
                                    case -120:
                                        openFieldDialog(item);
                                        return;
                                    case 0:
                                    case 1:
                                    case 18:
                                        editTextField(item);
                                        return;
                                    case 2:
                                        {
                                            // Check box
                                            short recordIndex = item.itemRefs[item.selectedIndex];
                                            Record record;
                                            // Disabled boxes are left unchanged; a box marked
                                            // submitOnChange submits its form right after
                                            // toggling.
                                            if ((record = (Record) item.records.elementAt(recordIndex)) != null
                                                    && !record.disabled) {
                                                record.checked = !record.checked;
                                                if (record.submitOnChange) {
                                                    host.sendForm(null, item, InputUtil.getSubmitMethod(item));
                                                }
                                                repaintIfOwner();
                                                return;
                                            }
                                            return;
                                        }
                                    case 3:
                                        {
                                            // Radio button: unchecks the others of the same name in the same form
                                            short recordIndex = item.itemRefs[item.selectedIndex];
                                            Record record;
                                            if ((record = (Record) item.records.elementAt(recordIndex)) != null
                                                    && !record.disabled) {
                                                // Selecting an already checked radio does nothing,
                                                // so it cannot be cleared by tapping it again.
                                                if (!record.checked) {
                                                    record.checked = true;
                                                    int size = item.records.size();
                                                    for (int i = 0; i < size; i++) {
                                                        Record other;
                                                        // Peers are found by scanning all records for radios
                                                        // in the same form with the same name.
                                                        if ((other = (Record) item.records.elementAt(i)).type == 12
                                                                && other.subtype == 3
                                                                && i != recordIndex
                                                                && other.formIndex == record.formIndex
                                                                && InputUtil.sameName(record.name, other.name)) {
                                                            other.checked = false;
                                                        }
                                                    }
                                                    if (record.submitOnChange) {
                                                        host.sendForm(null, item, InputUtil.getSubmitMethod(item));
                                                    }
                                                    repaintIfOwner();
                                                }
                                                return;
                                            }
                                            return;
                                        }
                                    case 4:
                                    case 5:
                                    case 8:
                                    case 9:
                                        // Submit, reset and other buttons share handleFormClick,
                                        // which decides by subtype.
                                        handleFormClick(item);
                                        return;
                                    case 6:
                                    case 61:
                                    case 62:
                                        host.openUrlEntry();
                                        return;
                                    case 14:
                                        {
                                            short recordIndex = item.itemRefs[item.selectedIndex];
                                            // The select list gets the record itself; the host
                                            // edits its selection.
                                            Record record = (Record) item.records.elementAt(recordIndex);
                                            host.openSelectList(record);
                                            return;
                                        }
                                    case 30:
                                        host.executeOnItem((byte) 99, (byte) -128, getResolvedCurrentItem());
                                        return;
                                    case 31:
                                        {
                                            short recordIndex = item.itemRefs[item.selectedIndex];
                                            // Flips the Boolean in slot 1 of the first option;
                                            // paintLabel draws the switch from that value.
                                            Object[] option = (Object[]) ((Record) item.records.elementAt(recordIndex)).options.elementAt(0);
                                            option[1] = new Boolean(!((Boolean) option[1]).booleanValue());
                                            repaintIfOwner();
                                            return;
                                        }
                                    default:
                                        return;
                                }
                            case 13:
                                // Runs the element's inline operations, then falls through to the
                                // return below.
                                applyScriptOps(item);
                                break;
                            case 44:
                                toggleCheckbox(item);
                                return;
                            case -120:
                                // A bookmark row opens its bookmark.
                                host.executeOnItem((byte) -120, (byte) 6, null);
                                return;
                            default:
                                break;
                        }
                    }
                    return;
                }
            // Breaks out after the action; nothing else follows for this key.
            case 35:
                host.execute((byte) 120);
                break;
            case 42:
                if (pageCommandsAllowed()) {
                    host.execute((byte) 14);
                    return;
                }
                break;
            case 48:
                if (pageCommandsAllowed()) {
                    openMainMenu();
                    return;
                }
                break;
            case 49:
                host.execute((byte) 102);
                return;
            case 50:
            case 52:
            case 54:
            case 56:
                if (item.isFreeScroll() && popupMode == 0) {
                    // Without horizontal scrolling, left and right (52, 54) leave the switch and
                    // do nothing.
                    if (!item.canScrollHorizontally()) {
                        if (command != 50 && command != 56) {
                            break;
                        }
                        scrollByKey(repeatCount, command, item);
                        repaintIfOwner();
                        return;
                    }
                    scrollByKey(repeatCount, command, item);
                    repaintIfOwner();
                    return;
                }
                // Keys 50 and 56 move the selection; 52 pages up and 54 pages down.
                if (command != 52 && command != 54) {
                    adjustSelection(item, command == 50 ? -1 : 1, repeatCount);
                } else {
                    scrollByKey(repeatCount, command == 52 ? 1 : 6, item);
                }
                repaintIfOwner();
                return;
            case 51:
                host.execute((byte) 21);
                return;
            case 55:
                // These are the keys a horizontal swipe sends, and they act only while
                // commandsAllowed(true) holds.
                if (commandsAllowed(true)) {
                    // A rightward swipe (55) runs one host action and a leftward swipe (57)
                    // another; commandsAllowed(true) tests the outer item rather than the resolved
                    // tab page.
                    host.execute((byte) 12);
                    return;
                }
                break;
            case 57:
                if (commandsAllowed(true)) {
                    host.execute((byte) 11);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /** Passes a softkey command to the hook or the item's script if there is one, else handles it here. */
    private void dispatchAction(ImageRef command) {
        // A null command does nothing. In popupMode 1 or with confirmState 1, the hook and script
        // are skipped.
        if (command == null) return;

        // The tab page is resolved so a script on the selected tab receives the command.
        Actor item = resolveItem(getCurrentItem());
        // The hook takes precedence over the script, as in dispatch.
        if (hook != null && confirmState != 1 && popupMode != 1) {
            hook.handleCommand(command);
            return;
        }
        if (item != null && item.hasScript() && confirmState != 1 && popupMode != 1) {
            item.script.handleCommand(command);
            return;
        }
        handleAction(command);
    }

    /**
     * Handles a softkey command by comparing it with the host's command objects; the four popup
     * answers (save, cancel, discard, close) take the branch below.
     */
    public final void handleAction(ImageRef command) {
        Menu menu = getPrimaryMenu();

        if (command != host.saveCommand && command != host.cancelCommand
                && command != host.discardCommand && command != host.closeCommand) {
            // Select without a primary menu falls through to the generic action test at the end of
            // the chain.
            if (menu != null && command == host.selectCommand) {
                menu.show(this);
            } else if (command == host.sendCommand) {
                host.execute((byte) 12);
                // After sending, the select command is restored with nothing on the right.
                setCommands(host.selectCommand, null);
            } else if (command == host.hideCommand) {
                host.getPopup().hide();
                host.repaint();
            } else if (command == host.resetCommand) {
                // Reset leaves loading, which releases the page load and restores the select
                // command.
                setState(0);
            } else if (command == host.sendItemCommand) {
                host.executeOnItem((byte) 99, (byte) -128, resolveItem(getCurrentItem()));
            } else if (command == host.reportCommand) {
                host.executeOnItem((byte) 100, (byte) -128, resolveItem(getCurrentItem()));
                host.showMessage(WebClient.settingsStrings[25]);
                host.getPopup().hide();
                host.repaint();
            } else if (command == host.nextGroupCommand) {
                stepTab(getCurrentItem(), 1);
            } else if (command == host.optionsCommand) {
                host.showOptions();
            } else if (command == host.optionsCommand) {
                host.getPopup().hide();
                host.repaint();
            } else if (command.action != -1 && command.action != -128) {
                host.execute((byte) command.action);
            }
            // Every non-popup command ends with a full repaint request.
            markDirty(FULL_REPAINT);
            return;
        }

        // Save sets confirmState 2 and resumes the request held by beginInput (type, subtype,
        // item). Discard sets 0 and resumes with the discard values. Cancel and close only set 0.
        // All four then leave popupMode 1 and clear the held request, but not the discard values.
        if (command == host.saveCommand) {
            confirmState = 2;
            host.resumeAction(pendingType, pendingSubtype, pendingItem);
        } else if (command != host.cancelCommand && command != host.closeCommand) {
            if (command == host.discardCommand) {
                confirmState = 0;
                host.resumeAction(discardType, discardSubtype, null);
            }
        } else {
            confirmState = 0;
        }
        // popupMode drops to 0 even if the popup screen is left in place; paintPopup checks
        // popupMode and so stops drawing it.
        popupMode = 0;
        pendingType = -1;
        pendingSubtype = -1;
        pendingItem = null;
        markDirty(FULL_REPAINT);
    }

    /**
     * Delegates to a host action; the primary menu itself is opened by handleAction on the select
     * command.
     */
    public final void openMainMenu() {
        host.execute((byte) 1);
    }

    /** Moves the tab selection one step in the given direction, following the host's tab order. */
    private void stepTab(Actor item, int dir) {
        // A null item means the current outer item; its children and selected tab drive the step.
        Actor tabbed = item == null ? getCurrentItem() : item;
        byte tab = 0;
        int orderLength = host.tabOrder.length;
        int size = tabbed.children.size();
        for (int i = 0; i < orderLength; i++) {
            if (host.tabOrder[i] == tabbed.selected) {
                // Example with tabOrder 0,1,2,3,4 and three tabs: from tab 2 forward, tabOrder[3]
                // is 3, past the last tab, so tabOrder[2 - 2] gives 0. From tab 0 backward,
                // tabOrder[4] is too large, so tabOrder[0 + 2] gives 2.
                if ((tab = host.tabOrder[(i + dir + orderLength) % orderLength]) > size - 1) {
                    tab = host.tabOrder[i - dir * (size - 1)];
                }
                break;
            }
        }
        // When the selected tab is not found in tabOrder, tab stays 0 and the first tab is
        // selected.
        selectTab(tabbed, tab);
        markDirty(FULL_REPAINT);
    }

    public final void selectTab(Actor tabbed, int tab) {
        // Order matters: the startup action and commands follow the new selection.
        assignSlot(tabbed, tab);
        // Reads the current item after assignSlot changed its selected tab, so the new tab's
        // startup action is loaded.
        loadStartupAction(resolveItem(getCurrentItem()));
        refreshCommands();
    }

    /**
     * Selects a tab and, when there are more than five tabs, slides the first visible one
     * so that the selection stays in view.
     */
    public final void assignSlot(Actor tabbed, int tab) {
        // Tab numbers beyond the child list are ignored and nothing changes.
        if (tabbed != null && tab <= tabbed.children.size() - 1) {
            tabbed.selected = (byte) tab;
            byte firstVisible;
            // Sliding applies only with more than five tabs, a visible tab bar and a non-negative
            // first visible tab (tabId).
            if ((firstVisible = tabbed.tabId) >= 0 && tabbed.isTabBarVisible() && tabbed.children.size() > 5) {
                byte[] order = host.tabOrder;
                int orderLength = order.length;
                int firstPos = -1;
                int tabPos = -1;
                for (int i = 0; i < orderLength; i++) {
                    if (order[i] == tab) {
                        tabPos = i;
                    }
                    if (order[i] == firstVisible) {
                        firstPos = i;
                    }
                    if (firstPos != -1 && tabPos != -1) {
                        break;
                    }
                }
                // Example with tabOrder 0..7 and tabs 2 to 6 visible: selecting tab 1 makes it the
                // first visible. Selecting tab 7 gives 7 - 4 = 3, past 2, so tab 3 becomes first
                // and 3 to 7 show.
                if (tabPos < firstPos) {
                    tabbed.tabId = order[tabPos];
                    return;
                }
                if (tabPos - 4 > firstPos) {
                    tabbed.tabId = order[tabPos - 4];
                }
            }
        }
    }

    /**
     * Loads only the first startup action, as a URL with the t:slp: prefix, into this dispatcher
     * with the page as context.
     */
    public final void loadStartupAction(Actor item) {
        Actor page = item == null ? resolveItem(getCurrentItem()) : item;
        if (page.startupActions != null && page.startupActions.size() != 0) {
            String action = (String) page.startupActions.elementAt(0);
            host.load(this, "t:slp:" + action, null, 0, page);
        }
    }

  /**
   * Runs a state machine on confirmState: 0 records the request and opens the popup, 2 resets to 0,
   * and 1 leaves everything unchanged. Returns true only when a popup was opened.
   */
  public final boolean beginInput(byte type, byte subtype, Object item) {
    boolean started = false;
    // The request is stored only when nothing is pending, so a second call while the popup is open
    // keeps the first request.
    if (this.confirmState == 0) {
      this.pendingType = type;
      this.pendingSubtype = subtype;
      this.pendingItem = item;
      this.discardType = -1;
      this.discardSubtype = -1;
      this.discardItem = null;
    }

    if (this.confirmState == 0) {
      started = true;
      this.confirmState = 1;
      // The popup gets save and close softkeys (keys 0), and handleAction's save branch then
      // resumes the stored request.
      this.showMenuAt(this.confirmationLines(type, subtype), 0, 0);
    } else if (this.confirmState == 2) {
      this.confirmState = 0;
    }

    return started;
  }

  /**
   * Picks the popup lines for a request type: single fixed messages for most types, a two-line
   * form for -127, and by subtype for -120.
   */
  private final String[] confirmationLines(int type, int subtype) {
    String[] labels = null;
    switch(type) {
      case -127: {
        int lowSpace = 1;

        try {
          // The second line appears when free space in the store is below 5120, or when the check
          // throws, since lowSpace then stays 1.
          lowSpace = Settings.getAvailableSpace(Settings.storeNames[3]) < 5120?1:0;
        } catch (Exception e) {
          ;
        }

        labels = new String[lowSpace != 0?2:1];
        // The first line differs while a download runs or the host request holds a connected
        // Connection.
        if(ContentPane.isDownloading() || this.host.request != null && this.host.request.connection instanceof Connection && ((Connection)this.host.request.connection).isConnected()) {
          labels[0] = WebClient.fileManagerStrings[40];
        } else {
          labels[0] = WebClient.messageStrings[30];
        }

        if(lowSpace != 0) {
          labels[1] = WebClient.messageStrings[13];
        }
        break;
      }
      case -122:
        labels = new String[]{WebClient.fileManagerStrings[39]};
        break;
      case -120:
        // A -120 request with any other subtype leaves labels null.
        switch(subtype) {
          case 4:
            labels = new String[]{WebClient.bookmarkStrings[28]};
            break;
          case 12:
            labels = new String[]{WebClient.bookmarkStrings[25]};
            break;
          case 33:
          case 34:
            labels = new String[]{WebClient.bookmarkStrings[32]};
            break;
          default:
            ;
        }
        break;
      case 49:
        labels = new String[]{WebClient.messageStrings[73]};
        break;
      case 52:
        labels = new String[]{WebClient.messageStrings[94]};
        break;
      case 60:
        labels = new String[]{WebClient.messageStrings[18]};
        break;
      default:
        labels = new String[]{WebClient.messageStrings[49]};
    }

    return labels;
  }

  /**
   * Opens a popup with only a close command on the right, using style 1.
   */
  public final void showMenu(String[] labels) {
    this.showMenuAt(labels, 1, 1);
  }

  public final void showMenuAt(String[] labels, int keys, int style) {
    // popupMode is 1 while a popup is shown, so requests made during that time are dropped.
    if(this.popupMode != 1) {
      Actor screen = new Actor();
      this.host.fillMenu(screen, labels, style);
      // A popup screen left from before is hidden and dropped before the new one is applied.
      if(this.popupScreen != null) {
        this.popupScreen.setVisible(false);
        this.popupScreen = null;
      }

      // The new screen becomes the popup and popupMode turns to 1 inside applyScreen.
      this.applyScreen(screen, keys);
    }
  }

  public final void applyScreen(Actor screen, int keys) {
    int height = Application.dialogHeight;
    // popupMode is set before sizing, so the popup takes pointer and key input from here on.
    screen.updateMask = 1023;
    this.popupScreen = screen;
    this.popupMode = 1;
    // keep the popup between a quarter of the screen and the maximum height
    if(screen.contentHeight < Application.dialogHeight) {
      // Example: with screenHeight 320 and dialogHeight 200, content 50 becomes 80, 150 stays
      // 150, and anything from 200 up uses 200.
      int clamped = screen.contentHeight;
      if(screen.contentHeight < Application.screenHeight >> 2) {
        clamped = Application.screenHeight >> 2;
      }

      if(clamped > Application.dialogHeight) {
        clamped = Application.dialogHeight;
      }

      height = clamped;
    }

    int offset = Application.dialogTop - Application.contentAreaTop;
    // The top edge works out to dialogTop.
    screen.setBounds(0, offset + Application.contentAreaTop, Application.dialogWidth, height);
    // Any other keys value keeps whichever popup commands were set last.
    switch(keys) {
      case 0:
        this.popupLeftCommand = this.host.saveCommand;
        this.popupRightCommand = this.host.closeCommand;
        break;
      case 1:
        this.popupLeftCommand = null;
        this.popupRightCommand = this.host.closeCommand;
        break;
      case 2:
        this.popupLeftCommand = this.host.saveCommand;
        this.popupRightCommand = this.host.cancelCommand;
        break;
      case 3:
        this.popupLeftCommand = this.host.saveCommand;
        this.popupRightCommand = null;
        break;
      default:
        break;
    }

  }

  /**
   * direct true tests the outer item, false tests the resolved tab page, for the busy check.
   */
  private final boolean commandsAllowed(boolean direct) {
    boolean allowed = true;
    Actor page;
    if(direct) {
      page = this.getCurrentItem();
    } else {
      Actor current = this.getCurrentItem();
      page = resolveItem(current);
    }

    // Commands are blocked while type is nonzero, in active mode, while the page is busy, or
    // while a popup is shown.
    if(this.type > 0 || this.isActiveMode() || page != null && page.isBusy() || this.popupMode == 1) {
      allowed = false;
    }

    return allowed;
  }

  private final boolean pageCommandsAllowed() {
    return this.commandsAllowed(false);
  }

  /**
   * Only type-0 dispatchers with a page whose modeFlags bit 2 is clear show a context menu.
   */
  public final void openContextMenu() {
    Actor current = this.getCurrentItem();
    Actor page = resolveItem(current);
    if(this.type == 0 && page != null && !InputUtil.hasFlag(page.modeFlags, 2)) {
      // A page controlled by a MenuCache opens its own menu instead of the shared ones.
      if(page.controller instanceof MenuCache) {
        ((MenuCache)page.controller).open();
      } else {
        this.showContextMenu(page, null);
      }

      this.markDirty(FULL_REPAINT);
    }

  }

  public final void showContextMenu(Actor page, Menu menu) {
    this.showContextMenuAt(page, menu, -1, -1);
  }

  public final void showContextMenuAt(Actor page, Menu menu, int x, int y) {
    // Any open context menu is closed first, so at most one is shown.
    if(this.activeMenu != null) {
      this.activeMenu.close();
    }

    // With no page, nothing counts as focused, so the default or given origin is kept.
    boolean visible = page == null?false:this.isElementVisible(page, -1, -1);
    if(x == -1 && y == -1) {
      // Default origin is centred horizontally and a quarter of the way down: a width of 240 with
      // minWidth 160 gives x = 40.
      x = Application.screenWidth - Menu.minWidth >> 1;
      y = Application.screenHeight >> 2;
    }

    // place the menu at the focused element and pick the menu by its type
    if(visible) {
      // The focused element decides both the origin and which shared menu is used.
      short focus = page.focusIndex;
      short elemX = page.itemX[focus];
      int elemY = page.itemY[focus];
      short width = page.itemWidth[focus];
      int absX = Math.abs(elemX);
      int absY = Math.abs(elemY);
      // Example: element x 100, width 40 and scrollX 20 give 100 - 20 + 20 = 100; element y 300,
      // scrollY 250 and a content top of 30 give 80.
      x = absX - page.scrollX + (width > 0?width >> 1:0);
      y = absY - page.scrollY + Application.contentAreaTop;
      byte type = page.itemKinds[focus];
      byte subtype = page.itemStates[focus];
      if(InputUtil.isLinkElement(type, subtype)) {
        this.activeMenu = this.host.linkMenu;
      } else if(InputUtil.isTextElement(type, subtype)) {
        this.activeMenu = this.host.textMenu;
      } else {
        this.activeMenu = this.host.defaultMenu;
      }
    }

    // An explicit menu replaces the one chosen from the element type.
    if(menu != null) {
      this.activeMenu = menu;
    }

    // Falls back to the default menu when nothing else was chosen, including when activeMenu was
    // null before.
    if(this.activeMenu == null) {
      this.activeMenu = this.host.defaultMenu;
    }

    // The origin is set last, after the menu is chosen, and show gets this dispatcher as owner.
    this.activeMenu.originX = x;
    this.activeMenu.originY = y;
    this.activeMenu.show(this);
  }

  public final boolean isElementVisible(Actor page, int index, int top) {
    // index -1 means the focused element; top -1 means the current scroll position.
    if(index == -1) {
      index = page.focusIndex;
    }

    boolean visible = false;
    // Indices outside the element list are never visible.
    if(index < 0 || index >= page.elementCount) {
      return false;
    }

    if(top == -1) {
      top = page.scrollY;
    }

    // The tested window is the view height from the given top.
    int bottom = top + page.viewHeight;
    int fontId = InputUtil.lookupFont(page.font) != null?page.font:Application.font;
    int lineHeight = InputUtil.fontHeight(fontId);

    // start at the first element of the group
    while(InputUtil.isSameGroup(page, index, index - 1)) {
      --index;
    }

    // The intersection uses the same x and width for both boxes, so only the vertical overlap
    // matters; overlap[3] receives its height.
    int[] overlap = new int[4];

    // Each member of the group is tried in turn until one is visible enough or the group ends.
    do {
      int elemTop = Math.abs(page.itemY[index]);
      int elemBottom = page.itemHeight[index] < 0?Math.abs(page.itemHeight[index]) + lineHeight:page.itemHeight[index] + elemTop;
      int elemHeight = elemBottom - elemTop;
      if(InputUtil.intersects(10, top, 10, bottom - top, 10, elemTop, 10, elemBottom - elemTop, overlap)) {
        visible = overlap[3] >= Math.min(Math.min(lineHeight, elemHeight), elemHeight * 3 / 4);
      }
    } while(InputUtil.isSameGroup(page, index++, index) && !visible);

    return visible;
  }

  private void applyScriptOps(Actor page) {
    // The block starts 4 bytes after the element's data offset, with a 2-byte length followed by
    // the ops.
    int pos = page.dataOffsets[page.focusIndex];
    pos += 4;
    int length = InputUtil.readShort(page.data, pos);
    pos += 2;
    int end = pos + length;

    byte size;
    // each op is a code byte, a payload length byte and the payload
    for(; pos < end; pos += size) {
      // pos moves past the code and size bytes here, the payload is read at pos, and the loop step
      // then skips size bytes.
      byte op = page.data[pos++];
      size = page.data[pos++];
      switch(op) {
        case 101: {
          // restore the block's element sizes and move the following elements down
          int target = page.indexOfId(InputUtil.readShort(page.data, pos));
          // An unknown id skips the op and moves on to the next.
          if(target < 0) {
            break;
          }
          int offset = page.dataOffsets[target];
          // Clearing bit 1 marks the block shown; paintRegions and computeMove skip ahead over
          // type-14 blocks whose bit is set.
          page.data[offset] = (byte)InputUtil.clearFlag(page.data[offset], 1);

          // itemRefs of a block holds the index just past its last child, so only the children are
          // resized here.
          for(int i = target + 1; i < page.itemRefs[target]; ++i) {
            page.itemWidth[i] = page.initialWidth[i];
            page.itemHeight[i] = page.initialHeight[i];
          }

          // The block's own stored height is the shift; for example a height of 60 pushes every
          // later element and the content height down by 60.
          int shift = page.itemHeight[target];
          for(int i = page.itemRefs[target]; i < page.elementCount; ++i) {
            // Wrapped elements store y and bottom negated, so they move the other way.
            page.itemY[i] += page.itemY[i] < 0 ? -shift : shift;
            page.itemHeight[i] -= page.itemHeight[i] < 0 ? shift : 0;
          }

          // The content height grows by the same amount, so scroll clamping sees the new size.
          page.contentHeight += shift;
          break;
        }
        case 102: {
          int target;
          // Focus moves only to an element that can take it, and the selection follows.
          if((target = page.indexOfId(InputUtil.readShort(page.data, pos))) >= 0 && InputUtil.isFocusable(page.itemKinds[target], page.itemStates[target])) {
            page.selectedIndex = page.focusIndex = (short)target;
          }
          break;
        }
        case 104: {
          // hide the block's elements and move the following elements up
          int target = page.indexOfId(InputUtil.readShort(page.data, pos));
          if(target < 0) {
            break;
          }
          int offset = page.dataOffsets[target];
          // Setting bit 1 marks the block hidden, the reverse of op 101.
          page.data[offset] |= 1;

          for(int i = target + 1; i < page.itemRefs[target]; ++i) {
            page.itemWidth[i] = 0;
            page.itemHeight[i] = 0;
          }

          // The shift is negative, so later elements move up by the block's height and the content
          // shrinks.
          int shift = -page.itemHeight[target];
          for(int i = page.itemRefs[target]; i < page.elementCount; ++i) {
            // Wrapped elements store y and bottom negated, so they move the other way.
            page.itemY[i] += page.itemY[i] < 0 ? -shift : shift;
            page.itemHeight[i] -= page.itemHeight[i] < 0 ? shift : 0;
          }

          page.contentHeight += shift;
          break;
        }
        default:
          break;
      }
    }

    // Sets the target offset only; paintAnimated eases scrollY toward it. The element's top minus
    // 2 px is clamped so the view stays inside the content.
    page.offsetY = Math.abs(page.itemY[page.focusIndex]) - 2;
    if(page.offsetY + page.viewHeight > page.contentHeight) {
      page.offsetY = page.contentHeight - page.viewHeight;
    }

    if(page.offsetY < 0) {
      page.offsetY = 0;
    }

    this.repaintIfOwner();
  }

  private void toggleCheckbox(Actor page) {
    // itemRefs maps the element to its MenuItem entry in page.menuItems.
    short ref = page.itemRefs[page.focusIndex];
    MenuItem checkbox;
    // In active mode only checkboxes with a nonzero toggleMode can change.
    if((checkbox = (MenuItem)page.menuItems.elementAt(ref)).toggleMode != 0 || !this.isActiveMode()) {
      if(checkbox.checked == 0) {
        checkbox.checked = 1;
      } else {
        checkbox.checked = 0;
      }

      // activeIndex points at the focused entry only while the config is built and saved, then
      // goes back to its old value.
      short previous = page.activeIndex;
      page.activeIndex = page.focusIndex;

      // A failing config still leaves the checkbox toggled; the exception is swallowed.
      try {
        Config config;
        (config = Config.create(page, false)).apply();
        config.save();
      } catch (Exception e) {
        ;
      }

      page.activeIndex = previous;
      // Flag 2 makes paintAnimated repaint the whole page once.
      page.flags |= 2;
      page.offsetY = Math.abs(page.itemY[page.focusIndex]) - 2;
      if(page.offsetY + page.viewHeight > page.contentHeight) {
        page.offsetY = page.contentHeight - page.viewHeight;
      }

      if(page.offsetY < 0) {
        page.offsetY = 0;
      }

      this.repaintIfOwner();
    }
  }

  private void openFieldDialog(Actor page) {
    // The element's record decides which dialog opens from its input type; other types open
    // nothing.
    short ref = page.itemRefs[page.focusIndex];
    Record field = (Record)page.records.elementAt(ref);
    try {
      String type;
      // Decoding errors are swallowed and no dialog opens.
      if((type = InputUtil.decodeString(field.inputType)).equals("ext:uip")) {
        this.host.openDialog((byte)2);
        return;
      }

      if(type.equals("keyword")) {
        this.host.openDialog((byte)5);
      }
    } catch (Exception e) {
      ;
    }
  }

  private void handleFormClick(Actor page) {
    short ref = page.itemRefs[page.focusIndex];
    // Disabled buttons do nothing.
    if(((Record)page.records.elementAt(ref)).disabled) {
      return;
    } else {
      byte subtype;
      // Submit-like subtypes send the form using the page's submit method.
      if((subtype = page.itemStates[page.focusIndex]) == 4 || subtype == 28 || subtype == 9 || subtype == 8) {
        this.host.sendForm(null, page, InputUtil.getSubmitMethod(page));
      }

      // reset the fields of the form to their defaults
      if(subtype == 5) {
        ref = page.itemRefs[page.focusIndex];
        // Subtype 5 resets the form the button belongs to.
        int form = ((Record)page.records.elementAt(ref)).formIndex;
        int fieldCount = page.records.size();

        // The scan starts at the record whose index equals the form number and resets every later
        // record in the same form.
        for(int i = form; i < fieldCount; ++i) {
          Record field;
          if((field = (Record)page.records.elementAt(i)).formIndex == form) {
            try {
              // Saved defaults are copied over the current state and selection arrays, limited to
              // the current arrays' lengths.
              if(field.defaultState != null && field.state != null) {
                System.arraycopy(field.defaultState, 0, field.state, 0, field.state.length);
              }

              if(field.defaultSelection != null && field.selection != null) {
                System.arraycopy(field.defaultSelection, 0, field.selection, 0, field.selection.length);
              }
              // The text goes back to the decoded default value; a decoding error skips the rest
              // of this record's reset.
              field.text = InputUtil.decodeString(field.defaultValue);
              // Check boxes and radio buttons keep their initial state in defaultState[0].
              if((field.subtype == 2 || field.subtype == 3) && field.defaultState != null) {
                field.checked = field.defaultState[0];
              }
            } catch (Exception e) {
              ;
            }
          }
        }

        this.markDirty(FULL_REPAINT);
      }

    }
  }

  public final void findText(String text) {
    // Searches the resolved page, so on a tabbed item only the selected tab is searched.
    Actor current = this.getCurrentItem();
    Actor page = resolveItem(current);
    // Without focus in view, the search begins at the first visible element.
    short[] range = this.computeVisibleRange(page);
    int index = range[2];
    // When focus lies inside the visible range, the search starts just after it, so repeated calls
    // move on to later matches. The search runs forward to the last element without wrapping, is
    // case-sensitive and reads the display text (plain text and link text).
    if(page.focusIndex != -1 && page.focusIndex <= range[3] && page.focusIndex >= range[2]) {
      index = page.focusIndex + 1;
    }

    if(index < page.elementCount && index >= 0) {
      while(index < page.elementCount) {
        // Mode 2 reads the display text of text and link elements.
        String found = this.getTextAt(page, index, 2);
        if(found != null && found.indexOf(text) != -1) {
          page.focusIndex = (short)index;
          page.selectedIndex = page.focusIndex;
          // Moves the target offset to the element's top; paintAnimated then scrolls there.
          this.scrollVertically(page, Math.abs(page.itemY[index]));
          return;
        }

        ++index;
      }

    }
  }

  /**
   * All display text of the page, in element order.
   */
  public final String getFullText(Actor page) {
    return this.collectText(page, 2);
  }

  /**
   * Display text of the elements in the visible range.
   */
  public final String getScreenText(Actor page) {
    return this.collectText(page, 1);
  }

  /**
   * The text of the focused element's group.
   */
  public final String getSelectedText(Actor page) {
    return this.collectText(page, 0);
  }

  private final String collectText(Actor page, int mode) {
    // A null page means the resolved current page.
    if(page == null) {
      page = this.getCurrentItem();
      page = resolveItem(page);
    }

    // Mode 0 only reads text elements; the other modes read all display text.
    int textMode = mode == 0?0:2;
    int first = 0;
    int last = 0;
    if(mode == 0) {
      // Mode 0 starts from the focus and, when the page has line groups, widens to the whole
      // group.
      last = first = page.focusIndex;
      if(InputUtil.hasLineGroups(page)) {
        // Steps back while the previous element belongs to the same group, stopping at index 0.
        while(InputUtil.isSameGroup(page, first, first - 1) && --first >= 0) {
          ;
        }

        // Steps forward while the next element is in the same group, stopping at the element
        // count.
        while(InputUtil.isSameGroup(page, last, last + 1)) {
          ++last;
          if(last >= page.elementCount) {
            break;
          }
        }
      }
    } else if(mode == 1) {
      short[] range;
      // Mode 1 takes the first and last element of the visible range.
      first = (range = this.computeVisibleRange(page))[2];
      last = range[3];
    } else if(mode == 2) {
      // Mode 2 runs to elementCount inclusive; getTextAt returns null for that last index, so it
      // adds nothing.
      last = page.elementCount;
    }

    // Texts are appended with no separator between elements.
    StringBuffer buffer = new StringBuffer();
    int fontHeight = InputUtil.fontHeight(InputUtil.lookupFont(page.font) != null ? page.font : Application.font);

    try {
      while(first <= last) {
        // With line groups in mode 1, elements that have no size or lie outside the viewport are
        // skipped. A negative position marks an entry that spans |position| to |size| + fontHeight.
        int y = page.itemY[first];
        // The filter only applies with line groups in mode 1; otherwise every element in range is
        // read.
        if(!InputUtil.hasLineGroups(page) || mode != 1 || (y < 0 ? page.itemWidth[first] != 0 && InputUtil.intersects(0, page.scrollY, 1, page.viewHeight, 0, -y, 1, Math.abs(page.itemHeight[first]) + fontHeight + y)
            : page.itemWidth[first] > 0 && page.itemHeight[first] > 0 && InputUtil.intersects(page.scrollX, page.scrollY, page.viewWidth, page.viewHeight, page.itemX[first], y, page.itemWidth[first], page.itemHeight[first]))) {
          String text = this.getTextAt(page, first, textMode);
          if(text != null) {
            buffer.append(text);
          }
        }

        ++first;
      }
    } catch (Exception e) {
      // Any other failure ends the walk, keeping the text gathered so far.
      ;
    } catch (OutOfMemoryError e) {
      // Out of memory discards everything and returns null rather than partial text.
      buffer.setLength(0);
      return null;
    }
    return buffer.toString();
  }

  /**
   * mode 0 accepts text elements, mode 1 label types, mode 2 anything with display text; other
   * elements give null.
   */
  private String getTextAt(Actor page, int index, int mode) {
    if(page == null) {
      page = this.getCurrentItem();
      page = resolveItem(page);
    }

    if(page != null && index != -1 && index < page.elementCount) {
      byte type = page.itemKinds[index];
      byte subtype = page.itemStates[index];
      if(mode == 0 && !InputUtil.isTextElement(type, subtype)) {
        return null;
      } else if(mode == 1 && !InputUtil.isLabelType(type)) {
        return null;
      } else if(mode == 2 && !InputUtil.hasDisplayText(type, subtype)) {
        return null;
      } else {
        // The element data holds a 4-byte prefix for text elements, then colour, underline flags
        // and font key (12 bytes), then the char index; paintText reads the same layout.
        int offset = page.dataOffsets[index];

        try {
          if(InputUtil.isTextElement(type, subtype)) {
            offset += 4;
          }

          offset += 12;
          int textIndex = InputUtil.readInt(page.data, offset);
          // The index selects a char array in page.textChunks; any failure, including a bad index,
          // gives null.
          char[] chars = (char[])page.textChunks.elementAt(textIndex);
          String text = new String(chars, 0, chars.length);
          return text;
        } catch (Exception e) {
          return null;
        } catch (Throwable e) {
          return null;
        }
      }
    } else {
      return null;
    }
  }

  /**
   * Returns the raw bytes of an image element, or null when there are none.
   */
  public static byte[] getImageBytes(Actor page, int index) {
    return (byte[])getImageData(page, index, 1);
  }

  /**
   * Returns the URL of an image element, or null.
   */
  public static final String getImageUrl(Actor page, int index) {
    return (String)getImageData(page, index, 0);
  }

  /**
   * kind 1 asks for bytes and 0 for the URL. Only image links (kind 4, state 6), images (kind 6)
   * and form images (12/8) qualify.
   */
  private static final Object getImageData(Actor page, int index, int kind) {
    if(index == -1) {
      return null;
    } else if(page.itemKinds[index] == 4 && page.itemStates[index] == 6 || page.itemKinds[index] == 6 || page.itemKinds[index] == 12 && page.itemStates[index] == 8) {
      // Image links carry a 4-byte prefix before the index, the same layout paintImage reads.
      int offset = page.dataOffsets[index];

      try {
        // ensureLayout is called before the element data is read.
        page.ensureLayout();
        if(page.itemKinds[index] == 4) {
          offset += 4;
        }

        int refIndex = InputUtil.readInt(page.data, offset);
        // imageSlots maps the URL index to a slot in imageData.
        short slot = page.imageSlots[refIndex];
        if(kind == 1) {
          return (byte[])page.imageData.elementAt(slot);
        } else {
          // The URL is indexed by refIndex directly, while the bytes go through imageSlots; any
          // kind other than 0 or 1 gives null.
          return kind == 0?(String)page.imageUrls.elementAt(refIndex):null;
        }
      } catch (Exception e) {
        return null;
      }
    } else {
      return null;
    }
  }

  /**
   * Returns null for index -1 or a non-link element; otherwise a 5-entry array whose unread
   * entries stay null if decoding fails.
   */
  public static final Object[] getLinkInfo(Actor page, int index) {
    if(index == -1) {
      return null;
    } else if(page.itemKinds[index] != 4) {
      return null;
    } else {
      // Entries: 0 URL, 1 method as a Byte, 2 post context, 3 form index, 4 a second short value.
      Object[] info = new Object[5];
      int offset = page.dataOffsets[index];

      try {
        page.ensureLayout();
        // The element data holds a pointer into attributeData, not the link fields themselves.
        int pos = InputUtil.readInt(page.data, offset);
        // Seven bytes are skipped before the method byte.
        pos += 7;
        byte kind = page.attributeData[pos];
        pos++;
        info[1] = new Byte(kind);
        StringBuffer buffer = new StringBuffer(512);
        // Each string is a 2-byte length followed by that many bytes, read into the shared buffer,
        // which is then cleared.
        int length = InputUtil.readShort(page.attributeData, pos);
        pos += 2;
        InputUtil.readString(page.attributeData, pos, length, buffer);
        info[0] = buffer.toString();
        buffer.setLength(0);
        pos += length;
        length = InputUtil.readShort(page.attributeData, pos);
        pos += 2;
        InputUtil.readString(page.attributeData, pos, length, buffer);
        info[2] = buffer.toString();
        buffer.setLength(0);
        pos += length;
        // The form index is read as a signed short, so -1 survives as -1 for the form check in
        // handleCommand.
        short formIndex = (short)InputUtil.readShort(page.attributeData, pos);
        pos += 2;
        info[3] = new Integer(formIndex);
        short second = (short)InputUtil.readShort(page.attributeData, pos);
        info[4] = new Integer(second);
      } catch (Exception e) {
        ;
      }

      return info;
    }
  }

  /**
   * Writes one colour into every text element of the group that contains index.
   */
  public static void setItemColor(Actor page, int index, int value) {
    try {
      // Walks back to the first element of the group.
      while(index > 0 && InputUtil.isSameGroup(page, index, index - 1)) {
        --index;
      }

      while(true) {
        // A non-text element ends the walk without writing.
        if(index != -1 && InputUtil.isTextElement(page.itemKinds[index], page.itemStates[index])) {
          int offset = page.dataOffsets[index];
          // The colour sits 4 bytes into a text element's data, after its prefix, where paintText
          // reads it.
          offset += 4;
          if(page.data != null) {
            InputUtil.writeInt(page.data, offset, value);
          }

          // Moves on while the next element belongs to the same group.
          if(InputUtil.isSameGroup(page, index, index + 1)) {
            ++index;
            continue;
          }
        }

        return;
      }
    } catch (Exception e) {
      ;
    }
  }

  public static Object[] getFocusedLinkInfo(Actor page) {
    return getLinkInfo(page, page.focusIndex);
  }

  /**
   * Stores the text on the record of the focused element in the resolved page.
   */
  public final void setFieldValue(String value) {
    Actor page;
    short focus = (page = resolveItem(this.getCurrentItem())).focusIndex;
    short ref = page.itemRefs[focus];
    ((Record)page.records.elementAt(ref)).text = value;
  }

  /**
   * Opens a platform text editor for the focused field, or submits when the field is a submit
   * control.
   */
  private final void editTextField(Actor page) {
    short ref = page.itemRefs[page.focusIndex];
    Record field;
    // Submit fields send the form instead of opening the editor.
    if((field = (Record)page.records.elementAt(ref)).isSubmit) {
      this.host.sendForm(null, page, InputUtil.getSubmitMethod(page));
      return;
    }

    String type = null;
    try {
      type = InputUtil.decodeString(field.inputType);
    } catch (Exception e) {
      ;
    }

    String value;
    // A missing text opens as an empty box.
    if((value = field.text) == null) {
      value = "";
    }

    int maxLength;
    // The length limit is a big-endian short from attribute bytes 2 and 3; zero or less means 100.
    // Example: bytes 1 and 44 give 300.
    if((maxLength = (field.attributes[2] & 0xff) << 8 | field.attributes[3] & 0xff) <= 0) {
      maxLength = 100;
    }

    // The smaller of the field limit and the host limit is used, and longer text is cut to it.
    int size = Math.min(maxLength, this.host.maxTextLength);
    if(value.length() > size) {
      value = value.substring(0, size);
    }

    int inputMode = 0;
    // The numeric input type uses the phone number constraint as its base.
    if("ext:num".equals(type)) {
      inputMode = TextField.PHONENUMBER;
    }

    // The remaining constraint bits come from the field's attributes at offset 4.
    int constraints = inputMode | InputUtil.readInt(field.attributes, 4);
    // Element state 1 marks a password field.
    if(page.itemStates[page.focusIndex] == 1) {
      constraints |= TextField.PASSWORD;
    }

    // Read-only fields open with the uneditable modifier.
    int boxConstraints = constraints | (field.uneditable ? TextField.UNEDITABLE : 0);
    // TextBox throws IllegalArgumentException when the text is longer than size or does not
    // match the constraints.
    TextBox box = null;
    try {
      box = new TextBox(WebClient.messageStrings[101], value, size, boxConstraints);
    } catch (IllegalArgumentException e) {
      // drop the characters outside the accepted range and try again
      if((boxConstraints & 2) != 0) {
        StringBuffer buffer = new StringBuffer(value);
        for(int i = 0; i < buffer.length(); i++) {
          if(buffer.charAt(i) < '0' || buffer.charAt(i) > '9') {
            buffer.deleteCharAt(i);
            i--;
          }
        }

        String filtered = buffer.toString();
        box = new TextBox(WebClient.messageStrings[101], filtered, size, boxConstraints);
      }
    }

    // A text the constraints still reject opens as plain text (ANY) rather than not at all.
    if(box == null) {
      box = new TextBox(WebClient.messageStrings[101], value, size, boxConstraints & ~TextField.CONSTRAINT_MASK);
    }

    // The host is the command listener, so save, cancel, clear, insert and history all go back to
    // it.
    box.addCommand(this.host.saveCommand);
    box.addCommand(this.host.cancelCommand);
    box.addCommand(this.host.clearCommand);
    box.addCommand(this.host.insertCommand);
    box.addCommand(this.host.historyCommand);
    box.setCommandListener(this.host);
    // The text box replaces whatever the display was showing.
    this.host.display.setCurrent(box);
  }

    /**
     * Moves the selection of the given item one step in the given direction,
     * scrolling the item instead when no selectable entry is reachable.
     *
     * @param item      The menu item whose entries are navigated.
     * @param direction Direction to move: 1 = forward, -1 = backward.
     * @param atEnd     1 to pick the geometrically nearest entry, 0 to take the next selectable one.
     */
    private void adjustSelection(Actor item, int direction, int atEnd) {
        // An empty page is left alone unless the current item has a tab bar, which can still take
        // the focus.
        if (item.elementCount <= 0 && !getCurrentItem().hasTabBar()) {
            return;
        }
        // Starts from the page's current selection; -1 means nothing is selected yet.
        int index = item.selectedIndex;
        boolean retry = false;
        boolean wrapped = false;
        int stepCount = 0;
        short viewLength = item.viewHeight;
        Actor current = null;
        // linked is true when the outer item shows a tab bar that can take focus from the page.
        boolean linked = false;

        /* Effective font height (fall back to the default font when the item's font is missing). */
        int fontHeight = InputUtil.fontHeight(InputUtil.lookupFont(item.font) != null ? item.font : Application.font);

        // item is the page of the selected tab; the tab strip belongs to the current item.
        if (getCurrentItem().hasTabBar()) {
            // The tab strip belongs to the outer item, while item is the resolved tab page.
            linked = (current = getCurrentItem()).isTabBarVisible();
        }

        try {
            // A short pause before each selection step.
            InputUtil.pause(5L);

            if (linked) {
                // focusArea 1 with no selection means the linked menu holds focus. A forward step
                // from state 0 hands focus to it, and a backward step in state 1 is ignored.
                if (current.focusArea == 0 && index == -1 && direction == 1) {
                    // focusArea 1 puts the focus on the tab bar; the page keeps no selection while
                    // it has it.
                    current.focusArea = 1;
                    return;
                }
                if (current.focusArea == 1 && index == -1 && direction == -1) {
                    return;
                }
            }

            /* No selection yet: start at the first (or last) entry that is not of type 11 or 14. */
            if (index < 0 && (!linked || current.focusArea != 1 || direction != -1)) {
                // stepCount 1 makes the walk below accept this first entry rather than skip it.
                stepCount = 1;
                if (direction == 1) {
                    for (int i = 0; i < item.elementCount; i++) {
                        if (item.itemKinds[i] != 11 && item.itemKinds[i] != 14) {
                            index = i;
                            break;
                        }
                    }
                } else {
                    for (int i = item.elementCount - 1; i >= 0; i--) {
                        if (item.itemKinds[i] != 11 && item.itemKinds[i] != 14) {
                            index = i;
                            break;
                        }
                    }
                }
            }

            // Runs again only after a wrap (retry true), when the walk takes the first focusable
            // entry from the new end.
            do {
                scan: {
                    // Nothing to walk on an empty page or without a starting index.
                    if (item.elementCount != 0 && index != -1) {
                        int top = Math.abs(item.itemY[index]);
                        check: {
                            int side;
                            // The entry's bottom is y + height for plain entries and |height| +
                            // font height for wrapped ones; above the view gives side -1, below it
                            // side 1.
                            if ((item.itemY[index] >= 0 ? item.itemY[index] + item.itemHeight[index]
                                    : Math.abs(item.itemHeight[index]) + fontHeight) < item.scrollY) {
                                side = -1;
                            } else {
                                // Entries inside the view skip the jump and go straight to the
                                // walk.
                                if (top <= item.scrollY + viewLength) {
                                    break check;
                                }
                                side = 1;
                            }
                            /* Current entry is out of view: jump to a visible selectable entry. */
                            if (!retry) {
                                // Jumps only on the first pass; after a wrap the walk starts from
                                // the wrapped index.
                                stepCount = 1;
                                if (direction == 1) {
                                    for (int i = 0; i <= item.elementCount - 1; i++) {
                                        // When the entry is off the top (side -1), a forward
                                        // search only accepts entries after index. When it is off
                                        // the bottom (side 1), a backward search only accepts
                                        // entries before index.
                                        if (isElementVisible(item, i, -1) && item.itemKinds[i] != 11
                                                && item.itemKinds[i] != 14 && item.itemHeight[i] != 0
                                                && item.itemWidth[i] != 0 && (side != -1 || i > index)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                } else {
                                    for (int i = item.elementCount - 1; i >= 0; i--) {
                                        if (isElementVisible(item, i, -1) && item.itemKinds[i] != 11
                                                && item.itemKinds[i] != 14 && item.itemHeight[i] != 0
                                                && item.itemWidth[i] != 0 && (side != 1 || i < index)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                                // Steps back while moving onto index is blocked. stepCount 0 then
                                // means the resulting entry is taken as the selection directly.
                                while (InputUtil.isSameGroup(item, index, index - direction)) {
                                    index -= direction;
                                    stepCount = 0;
                                }
                                // The jump's result is taken directly when it changed the
                                // selection.
                                if (stepCount == 0 && index != item.selectedIndex) {
                                    item.selectedIndex = (short) index;
                                    return;
                                }
                            }
                        }

                        /* Reference edge and cross position of the current selection. */
                        int edge = 0;
                        int cross = 0;
                        // With atEnd 1, the walk picks by geometry from the selection's edge in
                        // the direction of travel and its left position.
                        if (item.elementCount != 0 && atEnd == 1 && item.selectedIndex >= 0) {
                            int pos;
                            // Wrapped entries store negated positions, so their edges come from
                            // the absolute values.
                            if ((pos = item.itemY[item.selectedIndex]) > 0) {
                                if (direction == 1) {
                                    edge = pos + item.itemHeight[item.selectedIndex];
                                } else {
                                    edge = pos;
                                }
                                cross = item.itemX[item.selectedIndex];
                            } else {
                                if (direction == 1) {
                                    edge = Math.abs(item.itemHeight[item.selectedIndex]);
                                } else {
                                    edge = Math.abs(pos);
                                }
                                cross = Math.abs(item.itemX[item.selectedIndex]);
                            }
                        }

                        // Best candidate so far: its index, its row position, and its horizontal
                        // distance from the selection.
                        int nearest = -1;
                        int nearestRow = -1;
                        int nearestDistance = -1;

                        /* Walk the entries, skipping blocked, empty or non-selectable ones. */
                        while (index >= 0 && index <= item.elementCount - 1) {
                            // Guarded again because elementCount is read on every step.
                            if (item.elementCount != 0) {
                                byte type = item.itemKinds[index];
                                byte subtype = item.itemStates[index];
                                short crossPos = item.itemX[index];
                                int pos = item.itemY[index];
                                short crossSize = item.itemWidth[index];
                                int size = item.itemHeight[index];
                                // stepCount starts at 0 when index is the old selection, so that
                                // entry is skipped and the next one is chosen. It starts at 1 when
                                // index came from a fresh search, so that entry is accepted.
                                if (stepCount++ > 0 && InputUtil.isFocusable(type, subtype) && crossSize != 0
                                        && size != 0) {
                                    if (atEnd == 0 || retry) {
                                        break scan;
                                    }
                                    int crossAbs = Math.abs(crossPos);
                                    if (direction == 1) {
                                        int start;
                                        // Forward: an entry whose top is at or below the edge is a
                                        // candidate. Example with the selection at x 40: a
                                        // candidate at x 38 (2 px) is taken at once; one at x 10
                                        // (30 px) is kept, and a later one at x 90 (50 px) returns
                                        // to x 10.
                                        if ((start = Math.abs(pos)) >= edge) {
                                            // A candidate on a new row after one was kept ends the
                                            // search with the kept one.
                                            if (start != nearestRow && nearestRow != -1) {
                                                index = nearest;
                                                break scan;
                                            }
                                            int distance;
                                            // Entries less than 5 px across from the selection are
                                            // taken at once.
                                            if ((distance = Math.abs(crossAbs - cross)) < 5) {
                                                break scan;
                                            }
                                            // A candidate no closer than the kept one ends the
                                            // search with the kept one.
                                            if (distance >= nearestDistance && nearestDistance != -1) {
                                                index = nearest;
                                                break scan;
                                            }
                                            nearestDistance = distance;
                                            nearestRow = start;
                                            nearest = index;
                                        }
                                    } else {
                                        int end;
                                        // Backward: the candidate's bottom must lie above the
                                        // edge, and the same nearest-in-row rule applies.
                                        if ((end = pos > 0 ? pos + size : Math.abs(size)) < edge) {
                                            if (end != nearestRow && nearestRow != -1) {
                                                index = nearest;
                                                break scan;
                                            }
                                            int distance;
                                            if ((distance = Math.abs(crossAbs - cross)) < 5) {
                                                break scan;
                                            }
                                            if (distance >= nearestDistance && nearestDistance != -1) {
                                                index = nearest;
                                                break scan;
                                            }
                                            nearestDistance = distance;
                                            nearestRow = end;
                                            nearest = index;
                                        }
                                    }
                                }
                                // Arguments are evaluated left to right, so the first is the old
                                // index and the second the stepped index. The empty body keeps
                                // stepping while the move is blocked.
                                while (InputUtil.isSameGroup(item, index, index += direction)) {
                                }
                            }
                        }
                        // When the walk ran off the end with a candidate kept, that candidate is
                        // used.
                        if (nearest != -1 && index != nearest && atEnd == 1) {
                            index = nearest;
                        }
                    }
                }

                // retry is cleared so the loop ends unless a wrap below sets it again.
                retry = false;
                // Landing in range returns focus from the tab bar to the page.
                if (index >= 0 && index <= item.elementCount - 1) {
                    if (linked) {
                        current.focusArea = 0;
                    }
                } else {
                    if (linked) {
                        // Running off the top with a selection first scrolls the page to the top,
                        // then a second press hands focus to the tab bar.
                        if (direction == -1) {
                            if (item.selectedIndex != -1) {
                                if (item.scrollY != 0) {
                                    item.offsetY = 0;
                                    item.scrollY = 0;
                                    return;
                                }
                                // Handing focus to the tab bar clears both the selection and its
                                // remembered value.
                                current.focusArea = 1;
                                item.selectedIndex = -1;
                                item.lastSelectedIndex = -1;
                                return;
                            }
                        } else if (current.focusArea == 1 && item.elementCount > 0) {
                            current.focusArea = 0;
                        }
                    }
                    /* Without the wrap flag (8) scroll by a quarter of the view instead. */
                    if (!InputUtil.hasFlag(item.flags, 8)) {
                        // Example: a view 200 px high scrolls 50 px toward the travel direction
                        // instead of moving the selection.
                        int increment = (viewLength >> 2) * direction;
                        scroll(item, 0, increment);
                        return;
                    }
                    // With the wrap flag the page jumps to its far end and the walk runs again
                    // from the wrapped index.
                    jumpToFarEnd(item);
                    retry = true;
                    // Wraps the index past either end, e.g. with 10 entries -1 becomes 9 and 10
                    // becomes 0. With elementCount 0 the modulo throws ArithmeticException, which the
                    // catch below absorbs.
                    index = (index + item.elementCount) % item.elementCount;
                    // The wrapped index is stored before the retry pass.
                    item.selectedIndex = (short) index;
                    wrapped = true;
                }
            } while (retry);

            // After a wrap, the visibility checks below are skipped because jumpToFarEnd has
            // already scrolled to the opposite end.
            if (wrapped) {
                // After a wrap, only a focusable entry becomes the selection.
                if (InputUtil.isFocusable(item.itemKinds[index], item.itemStates[index])) {
                    item.selectedIndex = (short) index;
                }
                return;
            }

            // Wrapped entries store negated y, so the top is the absolute value.
            int top = Math.abs(item.itemY[index]);
            int bottom;
            // A negative sum marks a wrapped entry, whose bottom is |height| + font height.
            if ((bottom = item.itemY[index] + item.itemHeight[index]) < 0) {
                bottom = Math.abs(item.itemHeight[index]) + fontHeight;
            }
            // An entry that is not visible enough is not selected yet; the page scrolls a quarter
            // view toward it and the next press tries again.
            if (!isElementVisible(item, index, -1)) {
                int increment = (viewLength >> 2) * direction;
                scroll(item, 0, increment);
                return;
            }
            // Entries cut off on the side of travel also scroll first, so the selection never
            // lands on a line that is out of view.
            if (Math.max(bottom - fontHeight, top) < item.scrollY && direction == -1
                    || Math.min(bottom, top + fontHeight) > item.scrollY + viewLength && direction == 1) {
                int increment = (viewLength >> 2) * direction;
                scroll(item, 0, increment);
                return;
            }
            // Non-focusable results leave the old selection in place.
            if (InputUtil.isFocusable(item.itemKinds[index], item.itemStates[index])) {
                item.selectedIndex = (short) index;
            }
            return;
        } catch (Exception e) {
            // Any exception ends the step quietly, possibly after a partial update.
            return;
        }
    }

    /**
     * Scrolls the item for a key press and updates the selection afterwards.
     *
     * @param context 1 to scroll by half a page.
     * @param code    Key code deciding the scroll direction.
     * @param item    Item being scrolled.
     */
    private void scrollByKey(int context, int code, Actor item) {
        // The start offset shows afterwards whether the scroll moved at all.
        int startOffset = item.offsetY;
        int pageHeight;
        int width;
        /* Kind 1023 is the full-screen node. */
        if (item.kind == 1023) {
            pageHeight = Application.screenHeight - InputUtil.fontHeight(Application.font);
            width = Application.screenWidth;
        } else {
            pageHeight = item.viewHeight;
            width = item.viewWidth;
            // context 1 halves the step in both directions.
            if (context == 1) {
                pageHeight >>= 1;
                width >>= 1;
            }
        }

        // Codes 1, 6, 50 and 56 scroll vertically; 2, 5, 52 and 54 horizontally; anything else
        // only runs the checks below.
        if (code != 1 && code != 6 && code != 50 && code != 56) {
            if (code == 2 || code == 5 || code == 52 || code == 54) {
                // Horizontal steps are the width minus one wide character. Example: width 240 with
                // a 12 px character gives 228, negative for 2 and 52.
                int delta = (width - InputUtil.charAdvance(Application.font, '\u56fd')) * (code != 2 && code != 52 ? 1 : -1);
                scroll(item, delta, 0);
            }
        } else {
            // Vertical steps keep one line of overlap. Example: view 200, font 16 and gap 2 give
            // 200 - 19 = 181, negative for 1 and 50.
            int delta = (pageHeight - (InputUtil.fontHeight(Application.font) + item.gap + 1)) * (code != 1 && code != 50 ? 1 : -1);
            scroll(item, 0, delta);
        }

        // When the focus is still visible at the new offset, it becomes the selection.
        if (item.focusIndex != -1 && item.offsetY != -1 && isElementVisible(item, item.focusIndex, item.offsetY)) {
            item.selectedIndex = item.focusIndex;
            // On free-scroll pages the cursor moves onto the newly selected element and shows its
            // hover image.
            if (item.isFreeScroll()) {
                item.posX = Math.abs(item.itemX[item.selectedIndex]);
                item.posY = Math.abs(item.itemY[item.selectedIndex]);
                item.nextState = 101;
            }
        }

        /* Scroll did not move: at either end select the first or last selectable entry. */
        if (startOffset == item.offsetY) {
            // Uses the same limit as scroll(), so offsetY equal to contentHeight - pageHeight means
            // the scroll is clamped at the bottom.
            pageHeight = item.kind != 1023 ? (int) item.viewHeight
                    : Application.screenHeight - Application.headerHeight;
            // At the top or bottom limit, up (1) selects the first focusable entry with a width
            // and down (6) the last; codes 50 and 56 do not.
            if (startOffset == 0 || startOffset == item.contentHeight - pageHeight) {
                if (code == 1) {
                    for (int i = 0; i < item.elementCount; i++) {
                        if (InputUtil.isFocusable(item.itemKinds[i], item.itemStates[i])
                                && item.itemWidth[i] != 0) {
                            item.lastSelectedIndex = item.selectedIndex = (short) i;
                            return;
                        }
                    }
                    return;
                }
                if (code == 6) {
                    for (int i = item.elementCount - 1; i >= 0; i--) {
                        if (InputUtil.isFocusable(item.itemKinds[i], item.itemStates[i])
                                && item.itemWidth[i] != 0) {
                            item.lastSelectedIndex = item.selectedIndex = (short) i;
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Jumps to the top when the item is scrolled past half its scrollable range,
     * otherwise to the bottom.
     *
     * @param item Item being scrolled.
     */
    private void jumpToFarEnd(Actor item) {
        // Pages that fit their view never move.
        if (item.contentHeight <= item.viewHeight) {
            return;
        }
        // Shift binds looser than minus, so this compares against (contentHeight - viewHeight) /
        // 2. Example: content 400, view 100 gives 150.
        if (item.scrollY >= item.contentHeight - item.viewHeight >> 1) {
            // Past half the range jumps to the top; otherwise to the bottom (clamped by scroll).
            scrollVertically(item, 0);
            return;
        }
        // Passing the content height asks scrollToPosition for the very bottom; scroll clamps the
        // rest.
        scrollToPosition(item, item.contentHeight);
    }

    /**
     * Scrolls so that the given vertical position is at the bottom of the view.
     *
     * @param item Item being scrolled.
     * @param y    Target vertical position.
     */
    public final void scrollToPosition(Actor item, int y) {
        // Example: y 400, view 100 and top 4 give an offset of 304.
        scrollVertically(item, y - item.viewHeight + item.top);
    }

    /**
     * Scrolls vertically to an absolute offset.
     *
     * @param item Item being scrolled.
     * @param y    Target vertical offset.
     */
    public final void scrollVertically(Actor item, int y) {
        // Converts an absolute target into a delta from the current offset; for example offset 100
        // and target 40 give -60.
        int delta = y - item.offsetY;
        scroll(item, 0, delta);
    }

    /**
     * Performs vertical scrolling by a given offset.
     * @param item Item being scrolled.
     * @param n Number of pixels to scroll (negative scrolls up).
     */
    private void scrollVerticalBy(Actor item, int n) {
        // Vertical scroll by a delta, used by computeMove.
        scroll(item, 0, n);
    }

    /**
     * Performs horizontal scrolling by a given offset.
     * @param item Item being scrolled.
     * @param n Number of pixels to scroll horizontally (negative scrolls left).
     */
    private void scrollHorizontalBy(Actor item, int n) {
        // Horizontal scroll by a delta, used by computeMove.
        scroll(item, n, 0);
    }

    /**
     * Moves the scroll offsets of the item by the given amounts, clamped to its content size.
     */
    private static void scroll(Actor item, int x, int y) {
        // Kind 1023 is clamped against the screen size instead of the view size.
        boolean fullScreenActive = (item.kind == 1023);
        if (x != 0) {
            // Only the target offsets move; paintAnimated eases scrollX and scrollY toward them.
            item.offsetX += x;
            int maxScroll = fullScreenActive ? Application.screenWidth : (int) item.viewWidth;
            int maxOffsetX;
            // Example: content 1000 and view 200 cap the offset at 800, so 900 becomes 800.
            if (item.offsetX > (maxOffsetX = item.contentWidth - maxScroll)) {
                item.offsetX = maxOffsetX;
            }
            // Content narrower than the view gives a negative cap, which this then raises to 0.
            if (item.offsetX < 0) {
                item.offsetX = 0;
            }
        }

        if (y != 0) {
            // Same clamping down the page, with the header height taken off in full-screen mode.
            item.offsetY += y;
            int maxScroll = fullScreenActive
                    ? Application.screenHeight - Application.headerHeight
                    : (int) item.viewHeight;
            int maxOffsetY;
            if (item.offsetY > (maxOffsetY = item.contentHeight - maxScroll)) {
                item.offsetY = maxOffsetY;
            }
            if (item.offsetY < 0) {
                item.offsetY = 0;
            }
        }
    }

    /**
     * Computes the visible line and entry range of an item, starting the scan near the
     * previous range in the direction of the last scroll.
     *
     * @param item Item to analyze.
     * @return {fromLineIndex, toLineIndex, fromItemIndex, toItemIndex}
     */
    private final short[] computeVisibleRange(Actor item) {
        // Each entry of lineStarts is a line's top y, and lineFirstElements maps a line to its
        // first element.
        short[] range = null;
        try {
            // The array exists before any read, so a failure later returns it partly filled.
            range = new short[4];
            short numItems = item.elementCount;
            short numLines = item.lineCount;
            int scanFrom = 0;
            int scanTo = numLines;
            int fromY = item.scrollY;
            int toY = item.scrollY + item.viewHeight;
            int firstLine = -1;
            int lastLine = -1;
            // The sign of the change since the last paint picks which way to widen the scan.
            int scrollDelta = item.scrollY - item.prevScroll;

            // With a range from the last paint the scan is narrowed around it; otherwise all lines
            // are scanned.
            if (item.rangeStart != -1 && item.rangeEnd != -1) {
                int linesPerView = InputUtil.fontHeight(Application.font);
                // Roughly the lines per view, e.g. viewHeight 200 and font height 18 give 10.
                linesPerView = item.viewHeight / (linesPerView + 2);
                if (scrollDelta > 0) {
                    scanFrom = item.rangeStart + (linesPerView >> 1);
                    scanTo = item.rangeEnd + linesPerView;
                } else if (scrollDelta < 0) {
                    // Scrolled up: 10 lines before the old start to 5 before the old end.
                    scanFrom = item.rangeStart - linesPerView;
                    scanTo = item.rangeEnd - (linesPerView >> 1);
                } else if (scrollDelta == 0) {
                    scanFrom = item.rangeStart;
                    scanTo = item.rangeEnd;
                }
                scanFrom = (scanFrom < 0 ? 0 : scanFrom);
            }
            // scanTo is capped at numLines - 1 because the loop reads lineStarts[i + 1].
            scanTo = (scanTo > numLines - 1 ? numLines - 1 : scanTo);

            // Stops as soon as both ends are found.
            for (int i = scanFrom; i < scanTo; i++) {
                // The first line is the one whose span contains the view's top.
                if (firstLine == -1 && item.lineStarts[i] <= fromY && item.lineStarts[i + 1] >= fromY) {
                    firstLine = i;      // Partially visible at first
                }
                if (i != numLines - 1) {
                    // The line after the one containing the view's bottom is taken as the last, so
                    // a partly visible line is included.
                    if (lastLine == -1 && item.lineStarts[i] <= toY && item.lineStarts[i + 1] >= toY) {
                        lastLine = i + 1;      // Partially visible at last
                    }
                } else if (lastLine == -1) {
                    // Reaching the final line with no end found makes it the last.
                    lastLine = i;
                }
                if (firstLine != -1 && lastLine != -1) {
                    break;
                }
            }

            // Unfound ends fall back to the first and last lines.
            range[0] = (short) (firstLine < 0 ? 0 : firstLine);
            range[1] = (short) (lastLine < 0 ? numLines - 1 : lastLine);
            // Negative first-element values are treated as element 0.
            range[2] = item.lineFirstElements[range[0]] < 0 ? (short) 0 : item.lineFirstElements[range[0]];
            // lastLine is never -1 here, because range[1] is then numLines - 1 and the first branch
            // applies.
            range[3] = (short) (range[1] >= numLines - 1 ? numItems - 1 : (int) item.lineFirstElements[lastLine]);
            // Negative last-element values fall back to the final element.
            range[3] = range[3] < 0 ? (short) (numItems - 1) : range[3];
            return range;
        } catch (Exception e) {
        }
        return range;
    }

    /**
     * Paints the vertical and horizontal scrollbars of the current item.
     *
     * @param g Graphics wrapper providing drawing primitives.
     */
    public final void paintPageScrollBars(Graphics2 g) {
        // Paints for the current outer item and its resolved page; nothing is drawn when either is
        // missing.
        Actor item = getCurrentItem();
        Actor activeItem = resolveItem(getCurrentItem());
        if (item == null || activeItem == null) {
            return;
        }
        // A tabbed item's page sits inside the outer item, so its top adds to the outer top.
        boolean nested = item != activeItem;
        int topPad = item.top;
        if (nested) {
            topPad += activeItem.top;
        }
        // The track colour is the custom colour when enabled, otherwise the page background, with
        // the no-colour value replaced by the default background.
        int color = Application.useCustomColor ? Application.colors[18]
                : -1140850689 == activeItem.bgColor ? Application.defaultBackground : activeItem.bgColor;
        short viewLength = activeItem.viewHeight;

        // The page itself carries the bar's scroll state.
        Actor scrollBar = activeItem;
        if (scrollBar == null) {
            scrollBar = resolveItem(getCurrentItem());
        }
        /* Vertical bar at the right edge. */
        if (scrollBar != null && !InputUtil.hasFlag(scrollBar.flags, 8)) {
            // Page flag 8 hides the vertical bar.
            int sbX = Application.screenWidth - Application.scrollBarWidth;
            // Tabbed pages shorter than their view use the view height, so the thumb fills the
            // track.
            int itemsHeight = scrollBar.contentHeight < viewLength && scrollBar.hasTabBar() ? (int) viewLength
                    : scrollBar.contentHeight;
            // The returned thumb length is kept for handleDrag's conversion.
            verticalThumbLength = drawScrollBar(g, sbX, topPad, Application.scrollBarWidth, viewLength, itemsHeight,
                    viewLength, scrollBar.scrollY, host, color, 0);
            // The track in press coordinates, for handleScrollBarPress and the thumb drag.
            scrollBar.trackY = (short) item.top;
            scrollBar.trackHeight = viewLength;
        }

        /* Horizontal bar at the bottom. */
        int barY = topPad + activeItem.height - Application.scrollBarWidth;
        // The horizontal bar appears only when the content is wider than the view.
        if (activeItem != null && activeItem.contentWidth > activeItem.viewWidth) {
            horizontalThumbLength = drawScrollBar(g, 0, barY, activeItem.viewWidth, Application.scrollBarWidth,
                    activeItem.contentWidth, activeItem.viewWidth, activeItem.scrollX, host, color, 1);
            // The track spans the view width from x 0, matching handleScrollBarPress's geometry.
            activeItem.trackX = 0;
            activeItem.trackWidth = activeItem.viewWidth;
        }
    }

    /**
     * Draws a proportional scrollbar indicating relative viewport ratio.
     *
     * <p>
     * Draws background track then a thumb proportional to the visible span.
     * </p>
     *
     * @param g Graphics instance.
     * @param x X origin.
     * @param y Y origin.
     * @param w Width.
     * @param h Height.
     * @param totalLength Full scrollable content length.
     * @param viewLength Visible portion length.
     * @param scrollOffset Current scroll offset.
     * @param color Background color.
     * @param orientation Drawing orientation (0=vertical, 1=horizontal).
     * @return The length of the thumb drawn, or 0 when only the track was filled.
     */
    private static int drawScrollBar(Graphics2 g, int x, int y, int w,
                                       int h, int totalLength,
                                       int viewLength, int scrollOffset,
                                       Application host, int color, int orientation) {
        // No thumb is drawn when the bar has no width or the content fits; only the track is
        // filled.
        if (w <= 0 || totalLength < viewLength) {
            g.setColor(color);
            g.graphics.fillRect(x, y, w, h);
            return 0;
        }
        // Example: h 200, view 200 and content 1000 give a 40 px thumb; offset 400 puts it (200 -
        // 40) * 400 / 800 = 80 px in.
        int thumbLength = Math.max(10, (1 == orientation ? w : h) * viewLength / totalLength);
        // A zero range is replaced by 1 to avoid dividing by zero.
        int thumbOffset = ((1 == orientation ? w : h) - thumbLength) * scrollOffset / ((totalLength - viewLength) == 0 ? 1 : (totalLength - viewLength));
        int thumbX = x, thumbY = y, thumbHeight = 0, thumbWidth = 0;
        if (0 == orientation) {
            thumbY += thumbOffset;
            thumbHeight = thumbLength;
            thumbWidth = w;
        } else if (1 == orientation) {
            thumbX += thumbOffset;
            thumbHeight = h;
            thumbWidth = thumbLength;
        }

        // Three shades from the colour table form the thumb gradient.
        int[] gradColors = new int[] { Application.colors[82], Application.colors[83], Application.colors[84] };

        /* Background. */
        g.pushState();
        g.setColor(color);
        // The horizontal track is widened by scrollBarWidth so it also covers the corner under the
        // vertical bar.
        g.graphics.fillRect(x, y, w + (1 == orientation ? Application.scrollBarWidth : (byte) 0), h);

        /* Foreground. */
        g.setColor(Application.colors[13]);
        // The thumb is filled in one colour, then overdrawn with a second colour shrunk by 1 px
        // vertically and horizontally, which leaves the corners in the first.
        g.graphics.fillRect(thumbX, thumbY, thumbWidth, thumbHeight);

        g.setColor(Application.colors[14]);
        g.graphics.fillRect(thumbX, thumbY + 1, thumbWidth, thumbHeight - 2);
        g.graphics.fillRect(thumbX + 1, thumbY, thumbWidth - 2, thumbHeight);

        // Thumbs wider than 4 px get a gradient; narrower ones get two shaded lines.
        if (thumbWidth > 4) {
            g.fillGradient(gradColors, thumbX + 1, thumbY + 1, thumbWidth - 2, thumbHeight - 2, false,
                    0 == orientation ? -1 : 1);
        } else {
            /* Narrow thumbs get two shaded lines instead of a gradient. */
            for (int i = 1; i <= 2; i++) {
                // The lines use the first two gradient shades, one per inner column or row.
                g.setColor(gradColors[i - 1]);
                if (0 == orientation) {
                    g.graphics.drawLine(thumbX + i, thumbY + 1, thumbX + i, thumbY + thumbHeight - 2);
                } else if (1 == orientation) {
                    g.graphics.drawLine(thumbX + 1, thumbY + i, thumbX + thumbWidth - 2, thumbY + 1);
                }
            }
        }
        g.popState();

        return thumbLength;
    }

    /**
     * Paints the header of the current item: its image, its title and, when enabled, a status label.
     *
     * @param g Graphics wrapper providing drawing primitives.
     */
    public final void paintTitleBar(Graphics2 g) {
        // Draws from the resolved page, so a tabbed item shows the selected tab's title and image.
        Actor item = resolveItem(getCurrentItem());
        int bottom = Application.headerBounds[1];
        int top = Application.headerBounds[0];
        // Nothing is drawn without a page or while the header height is zero.
        if (item != null && Application.headerHeight != 0) {
            int left;
            // The left margin is 4 px plus one wide character's advance.
            int x = left = 4 + InputUtil.charAdvance(Application.font, '\u987e');
            int height = bottom - top;
            if (item.image != null) {
                int width = item.image.getWidth();
                int imageHeight;
                // Short images are centred: height 30 and image 20 give an offset of 5.
                int offset = (imageHeight = item.image.getHeight()) >= height ? 0 : height - imageHeight >> 1;
                g.pushClip();
                g.graphics.setClip(left, top - 2, width + 1, height);
                g.graphics.drawImage(item.image, left, offset + top, Graphics.TOP | Graphics.LEFT);
                g.popClip();
                // The title starts 1 px after the image.
                x = left + (width + 1);
            }
            // The title area is the screen width minus the left margin and the title start.
            int textWidth = Application.screenWidth - left - x;
            int clipWidth = Application.screenWidth - x;
            String label;
            // The status label is the left softkey label (or the menu label when a menu is open),
            // drawn at the right edge while nothing is loading.
            if (Application.showStatusLabel && !Application.isLoading() && (label = labelFor(1)) != null) {
                int labelWidth = InputUtil.stringWidth(Application.font, label) + 4;
                g.pushState();
                g.setFont(Application.font);
                g.setColor(Application.colors[7]);
                g.drawText(label, Application.screenWidth - labelWidth + 2, top + 2, textWidth, height - 4, 1, 2, false);
                g.popState();
                // The label's width plus padding is taken from the title area.
                textWidth -= labelWidth;
                clipWidth -= labelWidth;
            }
            g.pushClip();
            g.graphics.setClip(x, top - 2, clipWidth, height);
            String title;
            // An empty title falls back to the host's default.
            if (InputUtil.isEmpty(title = item.getTitle())) {
                title = host.defaultTitle;
            }
            g.pushState();
            g.setColor(Application.colors[6]);
            g.setFont(InputUtil.lookupFont(Application.font));
            // The title is cut with dots to fit the remaining width.
            g.drawText(InputUtil.truncate(title, textWidth, Application.font, "...."), x, top + 2, textWidth,
                    height - 4, 1, 2, false);
            g.popState();
            g.popClip();
        }
    }

    /**
     * Paints the primary menu when it is open.
     *
     * @param g Graphics wrapper providing drawing primitives.
     */
    public final void paintMenu(Graphics2 g) {
        // Only an open primary menu is painted, with the default font.
        Menu menu;
        if ((menu = getPrimaryMenu()) == null) {
            return;
        }
        if (menu.state != Menu.STATE_OPENED) {
            return;
        }
        // Limits painting to the area above the status bar (the bottom of the content area).
        g.graphics.setClip(0, 0, Application.screenWidth, Application.contentAreaTop + Application.contentAreaHeight);
        g.pushState();
        g.setFont(InputUtil.lookupFont(Application.font));
        menu.paint(g);
        g.popState();
    }

    public final void paintContextMenu(Graphics2 gfx) {
        // Closed context menus are not painted.
        if (activeMenu == null || activeMenu.state == Menu.STATE_CLOSED) {
            return;
        }
        // Only the fully opened state is painted; other states draw nothing.
        final Menu overlayMenu = activeMenu;
        if (overlayMenu.state != Menu.STATE_OPENED) {
            return;
        }
        // The clip ends at the bottom of the content area, as in paintMenu.
        gfx.graphics.setClip(0, 0,
            Application.screenWidth, Application.contentAreaHeight + Application.contentAreaTop);
        gfx.pushState();
        gfx.setFont(InputUtil.lookupFont(Application.font));
        overlayMenu.paint(gfx);
        gfx.popState();
    }

    public final void paintCursor(Graphics2 gfx) {
        // Draws a frame around the selected element of the resolved page.
        Actor actor = resolveItem(getCurrentItem());
        short selectedIndex;
        if (actor == null || (selectedIndex = actor.selectedIndex) == -1) {
            return;
        }
        byte kind = actor.itemKinds[selectedIndex];
        byte subtype = actor.itemStates[selectedIndex];
        // Only focusable elements get the frame.
        if (InputUtil.isFocusable(kind, subtype)) {
            int[] bounds = new int[4];
            // measureElement widens the bounds for links and framed elements, so the frame sits
            // outside the element.
            measureElement(actor, selectedIndex, bounds);
            // The frame is skipped when the element is entirely outside the view.
            if (InputUtil.intersects(bounds[0], bounds[1], bounds[2], bounds[3],
                actor.scrollX, actor.scrollY, actor.viewWidth, actor.viewHeight)) {

                gfx.pushState();
                // Style 0 uses theme colours from the colour table.
                drawFrame(gfx, bounds[0], bounds[1], bounds[2], bounds[3], kind, subtype, 0);
                gfx.popState();
            }
        }
    }

    private void drawFrame(Graphics2 gfx, int x, int y, int w, int h, int kind, int subtype, int style) {
        // Frame
        final int[] frameColors;
        // Style 2 uses a fixed palette; the others take the frame colours from the colour table.
        if (style != 2) {
            frameColors = new int[]{
                Application.colors[8],
                Application.colors[9],
                Application.colors[10],
                Application.colors[10],
                Application.colors[10]
            };
        } else {
            frameColors = new int[]{
                0xe2e6eb, 0xbcc3cb, 0x212121, 0xbcc3cb, 0x212121
            };
        }
        {
            try
            {
                // Texture
                if (!(!Application.useTextures()
                      || InputUtil.hasOwnBackground(kind, subtype)))
                {
                    // The 16x16 texture is cached in imageCache[2] once built.
                    Image textureImage;
                    // The texture is built once, from the first caller's frameColors[0], and is
                    // reused by every later frame whatever style is.
                    if ((textureImage = Resources.imageCache[2]) == null)
                    {
                        Graphics textureGfx;
                        (textureGfx = (textureImage = Image.createImage(16, 16)).getGraphics()).setColor(frameColors[0]);
                        textureGfx.fillRect(0, 0, textureImage.getWidth(), textureImage.getHeight());

                        // InputUtil.makeTexture turns the plain square into the texture image.
                        textureImage = InputUtil.makeTexture(textureImage);
                        Resources.imageCache[2] = textureImage;
                    }

                    // A texture that could not be made leaves the frame without a fill.
                    if (textureImage != null)
                    {
                        gfx.pushClip();
                        // The fill is clipped 1 px inside the frame sides and 2 px inside top and
                        // bottom.
                        gfx.clipRect(x + 1, y + 2, w - 2, h - 4);

                        int textureY = y + 1;
                        // The texture is tiled across the inside in rows and columns.
                        while(textureY < y + 1 + h - 2)
                        {
                            int textureX = x + 1;
                            while(textureX < x + 1 + w - 2)
                            {
                                gfx.drawImage(textureImage, textureX, textureY, Graphics.LEFT | Graphics.TOP);
                                textureX += textureImage.getWidth();
                            }
                            textureY += textureImage.getHeight();
                        }

                        gfx.popClip();
                    }
                }

            }
            catch(Error ex) {}
        }

        {
            //outer
            gfx.setColor(frameColors[3]);
            //top
            gfx.drawLine(x + 3, y, x + (w - 4), y, true);
            //bottom
            gfx.drawLine(x + 3, (y + h) - 1, x + (w - 4), (y + h) - 1, true);
            //left
            gfx.drawLine(x, y + 3, x, y + (h - 4), true);
            //right
            gfx.drawLine((x + w) - 1, y + 3, (x + w) - 1, y + (h - 4), true);
        }
        {
            //inner
            gfx.setColor(frameColors[4]);
            //top
            gfx.drawLine(x + 3, y + 1, x + (w - 4), y + 1, true);
            //bottom
            gfx.drawLine(x + 3, (y + h) - 2, x + (w - 4), (y + h) - 2, true);
            //left
            gfx.drawLine(x + 1, y + 3, x + 1, y + (h - 4), true);
            //right
            gfx.drawLine((x + w) - 2, y + 3, (x + w) - 2, y + (h - 4), true);
        }

        //corners
        {
             // A 3x3 colour template for the top-left corner; drawCorner paints it.
             int[][] cornerColors;
             // Style 2 ends the template's last row in the first frame colour instead of the
             // third.
             if (style != 2) {
                cornerColors = new int[][]{{-1, frameColors[0], frameColors[1]},
                        {frameColors[0], frameColors[1], frameColors[2]}, {frameColors[1], frameColors[2], frameColors[2]}};
            } else {
                cornerColors = new int[][]{{-1, frameColors[0], frameColors[1]},
                        {frameColors[0], frameColors[1], frameColors[2]}, {frameColors[1], frameColors[2], frameColors[0]}};
            }

            // Style 1 clears two template cells next to the corner tip.
            if (style == 1)
            {
                cornerColors[1][0] = -1;
                cornerColors[0][1] = -1;
            }

            // cornerColors is kept as the template. Each corner gets a mirrored copy: rows flipped
            // for the bottom, columns flipped for the right, and both for the bottom right, so the
            // tip always faces outward.
            int[][] mirrored = new int[3][3];
            // The top-left corner uses the template unchanged.
            for(int r=0;r<cornerColors.length;r++){
                for(int c=0; c<cornerColors[r].length; c++){
                    mirrored[r][c] = cornerColors[r][c];
                }
            }
            //top left
            gfx.drawCorner(x, y, mirrored);
            //bottom left
            for(int r=0;r<cornerColors.length;r++){
                for(int c=0; c<cornerColors[r].length; c++){
                    mirrored[r][c] = cornerColors[2-r][c];
                }
            }
            // The bottom corners start 3 px above the bottom edge.
            gfx.drawCorner(x, (y + h) - 3, mirrored);

            //top right
            for(int r=0;r<cornerColors.length;r++){
                for(int c=0; c<cornerColors[r].length; c++){
                    mirrored[r][c] = cornerColors[r][2-c];
                }
            }
            // The right corners start 3 px left of the right edge.
            gfx.drawCorner((x + w) - 3, y, mirrored);

            //bottom right
            for(int r=0;r<cornerColors.length;r++){
                for(int c=0; c<cornerColors[r].length; c++){
                    mirrored[r][c] = cornerColors[2-r][2-c];
                }
            }
            // The bottom-right copy flips both rows and columns.
            gfx.drawCorner((x + w) - 3, (y + h) - 3, mirrored);
        }
    }


    private String labelFor(int usage)
    {
        // usage -1 asks for the right softkey label; any other value for the left.
        String text = null;

        // The right label always comes straight from the right command.
        if(usage == -1)
        {
            ImageRef image;
            // A command without a label leaves null.
            if((image = getRightCommand())!=null)            {
                text = image.getLabel();
            }
        } else {
            ImageRef image;
            if((image = getLeftCommand())!=null){
                text = image.getLabel();
            }

            // Because && binds before ||, an open activeMenu overrides the left label even while
            // loading. The primary menu only overrides it when not loading.
            if(!isLoading() && getPrimaryMenu() != null && getPrimaryMenu().state == Menu.STATE_OPENED
                || (activeMenu != null && activeMenu.state == Menu.STATE_OPENED))
            {
                // An open menu replaces the left label with a fixed button label.
                text = WebClient.buttonLabels[9];
            }
        }
        return text;
    }

    public final void paintStatusBar(Graphics2 gfx){
        // Text starts 4 px in and leaves 4 px on each side.
        int text_x = 4;
        int text_width = Application.screenWidth - 8;

        gfx.setFont(Application.font);
        // The text box is the font height plus 2 px above and below.
        int text_height = 2+2+InputUtil.fontHeight(gfx.getFontId());

        // Vertical centring: a 30 px bar and a 20 px box give text_y = top + 5.
        int text_y = Application.toolbarBounds[0] + ((Application.toolbarBounds[1] - Application.toolbarBounds[0])-text_height)/2;
        // An odd leftover adds its remainder when the box still clears the bar bottom by 2 px.
        if(text_y + text_height < Application.toolbarBounds[1]-2)
        {
            text_y += ((Application.toolbarBounds[1] - Application.toolbarBounds[0])-text_height) % 2;
        }
        // In uiStyle 2 the header is drawn as a strip at the bottom of the content area. It is
        // drawn only in active mode with popupMode 0; otherwise nothing is painted.
        if(Resources.uiStyle==2)
        {
            // In that style the strip is drawn only in active mode with no popup; otherwise
            // nothing is painted.
            if(!isActiveMode() || popupMode!=0)
            {
                return;
            }

            // The strip spans the full width at the bottom of the content area.
            text_x = 0;
            text_y = Application.contentAreaTop + Application.contentAreaHeight - text_height;
            text_width = Application.screenWidth;

            gfx.graphics.setClip(text_x, text_y, text_width, text_height);
            gfx.setColor(Application.colors[38]);
            gfx.graphics.fillRect(text_x, text_y, text_width, text_height);
        }
        // Drawing is clipped to the text box in both styles.
        gfx.graphics.setClip(text_x, text_y, text_width, text_height);
        gfx.pushState();

        // The default text colour; later steps override it per part.
        gfx.setColor(Application.colors[7]);

        {
            // The progress bar starts at the full text width and shrinks for the right label.
            int progress_width = text_width;
            String text_left = null;
            String text_right = null;

            // The clock is only drawn while nothing is loading.
            long time = System.currentTimeMillis();
            if(!isLoading())
            {
                // The clock text is refreshed at most once a minute.
                if(time - InputUtil.lastClockUpdate > 1000L * 60L)
                {
                    InputUtil.lastClockUpdate = time;
                    InputUtil.clockText = InputUtil.currentTime();
                }

                gfx.setColor(Application.colors[114]);
                gfx.drawText(InputUtil.clockText, text_x+ 2, text_y+2, text_width-2, text_height-2, 2, 2, false);
            }

            // The right label is always shown; the left one depends on the layout.
            text_right = labelFor(-1);
            // In compact layout the left label is dropped, unless labels are forced.
            text_left = Application.compactLayout && !Application.labelsForced() ? null : labelFor(1);

            // While loading, the left text becomes the progress label, or a default message when
            // there is none.
            if(popupMode!=1 && isLoading())
            {
                if(InputUtil.isNotEmpty(label))
                {
                    text_left = label;
                }
                if(InputUtil.isEmpty(text_left))
                {
                    text_left = WebClient.progressMessages[12];
                }

                // A busy load appends an activity indicator to the text.
                text_left += (pageLoad!=null && pageLoad.isBusy()) ? new String(Resources.busyIndicator()) : "";
            }

            if(text_right!=null && isLoading())
            {
                // While loading, the right label's width plus 9 px is taken off the progress bar
                // so the label fits beside it.
                progress_width -= (InputUtil.stringWidth(gfx.getFontId(),text_right)+9);
            }


            // The background image is 2 px taller than the text box.
            int bar_height = text_height+2;

            // The bar shows only while loading and outside popup mode.
            boolean indicatorVisible = isLoading() && popupMode != 1;

            if(indicatorVisible)
            {
                gfx.pushClip();

                Image progressBkgImage = null;
                // The background image is cached in imageCache[1] and rebuilt when its size
                // changes.
                if(Resources.imageCache[1]==null
                        || Resources.imageCache[1].getHeight()!=bar_height
                        || Resources.imageCache[1].getWidth()!=progress_width)
                {
                    Resources.imageCache[1] = progressBkgImage = Image.createImage(progress_width, bar_height);

                    Graphics2 imageGfx = new Graphics2(progressBkgImage.getGraphics());
                    {
                        imageGfx.fillGradient(new int[]{
                            Application.colors[127],
                        },0,0,progress_width,bar_height+2, false);
                    }
                } else {
                    progressBkgImage = Resources.imageCache[1];
                }

                Image progressImage = null;
                // The fill image is cached in imageCache[0] and rebuilt when its size changes.
                if(Resources.imageCache[0]==null
                        ||  Resources.imageCache[0].getHeight()!=text_height
                        ||  Resources.imageCache[0].getWidth()!=progress_width)
                {
                    Resources.imageCache[0] = null;
                    Resources.imageCache[0] = Image.createImage(progress_width, text_height);

                    progressImage = Resources.imageCache[0];

                    Graphics2 imageGfx = new Graphics2(progressImage.getGraphics());
                    {
                        imageGfx.fillGradient(new int[]{
                            Application.colors[126],
                        },0,0,progress_width,bar_height-2, false);
                    }
                } else {
                    progressImage = Resources.imageCache[0];
                }
                //progress image
                {

                    // The background is drawn first, clipped to the bar.
                    gfx.graphics.setClip(text_x, text_y, progress_width, text_height);
                    gfx.graphics.drawImage(progressBkgImage, text_x, text_y, Graphics.TOP | Graphics.LEFT);

                    // The fill width is progress_width * progress / progressMax. Multiplying
                    // first keeps integer precision. With a 200 px bar, progress 50 and
                    // progressMax 100, the fill is 100 - 4 = 96 px.
                    gfx.graphics.setClip(text_x+2, text_y+2, progress_width * progress / progressMax - 4, text_height-4);
                    gfx.graphics.drawImage(progressImage, text_x+2, text_y+2, Graphics.TOP | Graphics.LEFT);
                }

                // A 1 px outline is drawn around the bar.
                gfx.graphics.setColor(Application.colors[128]);
                gfx.graphics.setClip(text_x, text_y, progress_width, text_height);
                gfx.graphics.drawRect(text_x,text_y,progress_width-1,text_height-1);

                // The progress text sits 6 px into the bar.
                if(text_left!=null)
                {
                    gfx.setColor(Application.colors[125]);
                    gfx.drawText(text_left, text_x+6, text_y, progress_width-8, text_height, 1, 2, false);
                }

                gfx.popClip();

            } else {
                // Without the bar, the left label takes the width left after the right label.
                if(text_left!=null)
                {
                    int text_left_width = text_width - 2;
                    if(text_right!=null)
                    {
                        text_left_width -= InputUtil.stringWidth(gfx.getFontId(), text_right);
                    }
                    gfx.setColor(Application.colors[7]);
                    gfx.drawText(text_left, text_x + 3, text_y, text_left_width, text_height, 1, 2, false);
                }
            }

            // The right label is drawn last, over both layouts.
            if(text_right!=null)
            {
                gfx.setColor(Application.colors[7]);
                gfx.drawText(text_right, text_x, text_y, text_width-2, text_height, 3, 2, false);
            }
        }

        gfx.popState();
    }

    //NOTE: schedules the repaint thread for repainting
    public final void repaintIfActive()
    {
        // Only repaints while a load or active mode is running.
        if(!isActiveMode())
            return;

        // Flag 8 is the reason passed for this repaint.
        markDirty(8);
    }

    public final void requestFullRepaint() {
        // FULL_REPAINT (30, 0x1e) sets bits 2, 4, 8 and 16, which covers the flags used by
        // repaintIfOwner and repaintIfActive.
        markDirty(FULL_REPAINT);
    }

    public final void markDirty(int reason) {
        // Only the host's active dispatcher requests repaints; others return.
        if (host == null || host.getActiveDispatcher() != this) {
            return;
        }
        {
            // Reasons are ORed into the host flags, so several requests before a paint merge into
            // one.
            host.repaintFlags |= reason;
            host.requestRepaint();
        }
    }

    /**
     * Performs a synchronous repaint.
     */
    public final void flushRepaints() {
        // Does nothing after dispose, when host is null.
        if (host == null) {
            return;
        }
        host.serviceRepaints();
    }

    //NOTE: marks the screen dirty only if we are the active dispatcher
    public final void repaintIfOwner()
    {
        // Same checks as markDirty, with flag 2.
        if(host==null)
            return;

        if(host.getActiveDispatcher()!=this)
            return;

        markDirty(2);
    }


    final public void paintPopup(Graphics2 gfx)
    {
        // Nothing is drawn unless the popup is shown.
        if(popupMode!=1 || popupScreen==null)
        {
            return;
        }

        Actor displayScreen = popupScreen;

        // The title strip runs from the dialog top to the body top.
        int titleHeight = Application.dialogBodyTop - Application.dialogTop;
        int bodyHeight = Application.dialogHeight - titleHeight;
        int width = Application.dialogWidth;
        int x = 0;
        int y = Application.dialogTop;

        // All drawing is clipped to the dialog.
        gfx.graphics.setClip(x, y, Application.dialogWidth, Application.dialogHeight);

        {
            // The popup jumps straight to its offset, without easing.
            displayScreen.scrollY = displayScreen.offsetY;

            {
                // The origin is moved so popup content coordinates land in the body.
                gfx.setOrigin(x, -displayScreen.scrollY + Application.dialogBodyTop);

                // The popup always repaints fully.
                paintBounds(gfx, displayScreen, displayScreen.scrollX, displayScreen.scrollY, width, bodyHeight, true);

                String text = displayScreen.getTitle();
                // A popup without a title uses a default message.
                if(text==null)
                {
                    text = WebClient.messageStrings[32];
                }

                Resources.drawTitleBackground(gfx, x, y, width, titleHeight);

                gfx.setColor(Application.colors[6]);
                gfx.setFont(InputUtil.lookupFont(Resources.titleFontId));
                gfx.drawText(text, x + 4, y, width - 4, titleHeight, 1, 2, false);

                // A scroll marker appears only when the content is taller than the body.
                if(displayScreen.contentHeight>bodyHeight)
                {
                    int th = (Application.dialogHeight-titleHeight);
                    // Example: body 160, content 400 and scrollY 120 put the marker 160 * 120 /
                    // 240 = 80 px down.
                    int ty = ((th)*displayScreen.scrollY/(displayScreen.contentHeight -th));


                    gfx.setColor(0x696969);
                    gfx.drawArrow(x + width - 4, Application.dialogBodyTop+ty - 3, (byte) 1, false);
                }
            }

        }
    }


    public final void paintTabBar(Graphics2 gfx)
    {
        Actor actor;
        // Only items with a tab bar are painted.
        if((actor = getCurrentItem())==null
            || !actor.hasTabBar())
        {
            return;
        }

        // State and clip are saved so the finally block can restore them.
        gfx.pushState();

        gfx.pushClip();

        try
        {
            int top = Application.contentAreaTop;
            // The strip is one pixel taller than the tab bar.
            int screen_width = Application.screenWidth, height = 1 + Application.tabBarHeight;

            int y_offset = top;

            Image button_image = null;
            int top_line_colour = 0;
            int[] gradient_colors = null;
            int[] sectionbar_colors = null;

            final int TYPE_LINEAR = 0;
            final int TYPE_SOLID = 1;

            // The theme picks a gradient or a solid strip; other themes leave the colours null.
            switch (Settings.theme)
            {
            case TYPE_LINEAR:
                top_line_colour = 7454204;
                gradient_colors = new int[] {
                    3122170, 3055862, 3120625, 2856169, 2854881,
                    2722520, 2720722, 2653387, 2652355 };
                sectionbar_colors = new int[] {
                    2327001, 11873 };
                break;
            case TYPE_SOLID:
                top_line_colour = 1710876;
                gradient_colors = new int[] {
                    1710876 };
                sectionbar_colors = new int[] {
                    2369063, 0 };
                break;
            default:
            }

            Graphics2 stripGfx;
            (stripGfx = new Graphics2((button_image = Image.createImage(screen_width, height)).getGraphics())).fillGradient(gradient_colors, 0, 1, screen_width, height - 1, false);

            // A line in its own colour tops the strip.
            stripGfx.setColor(top_line_colour);
            stripGfx.drawLine(0, 0, screen_width, 0, true);

            // Section colours are drawn as lines at the bottom of the strip.
            if(sectionbar_colors!=null)
            {
                for(int ii = 0; ii < sectionbar_colors.length; ii++)
                {
                    stripGfx.setColor(sectionbar_colors[ii]);
                    stripGfx.drawLine(0, height - sectionbar_colors.length + ii, screen_width, height - sectionbar_colors.length + ii, true);
                }
            }

            // The strip is drawn from a fresh image on every paint.
            if(button_image!=null)
                gfx.graphics.drawImage(button_image, 0, y_offset, Graphics.TOP | Graphics.LEFT);

            // Buttons start one pixel below the top line.
            y_offset ++;
            int buttonsheight = Application.tabBarHeight-1;
            // 12 px on each side are kept for the arrows; the slots share the rest, as in
            // onRelease.
            int bar_width = screen_width - 24;
            int buttonwidth;

            // the middle slot takes the remainder of the width
            int buttonwidth_middle = (buttonwidth = bar_width/5) + bar_width%5;
            // Without children only the strip and arrows are drawn.
            if (actor.children != null)
            {
                Object[] tab;
                // Button indices at or beyond the child count leave their slot empty.
                int button_count = actor.children.size();
                int cx = 12;
                int icon_y = y_offset;
                int icon_x = 12;
                Image icon = null;
                // With tabId 3 the five slots show buttons 3, 1, 0, 2, 4 from left to right,
                // so button 0 always lands in the wider middle slot and the others spread outwards
                // by parity.
                int buttonIndex = actor.tabId;

                // Five slots, from left to right.
                for(int ii=0; ii<5; ii++){
                    int slot_width = ii==2 ? buttonwidth_middle:buttonwidth;
                    // The slot shows its button's icon, from the host cache when one is keyed
                    // there, else from the tab entry.
                    if (buttonIndex < button_count)
                    {
                        String iconKey;

                        tab = ((Object[])actor.children.elementAt(buttonIndex));
                        iconKey = (String)(tab[0]);

                        if(host.iconCache != null
                                && host.iconCache.containsKey((iconKey)))
                        {
                            icon = (Image)host.iconCache.get((iconKey));
                        } else {
                            icon = (Image)tab[1];
                        }

                        // Icons are centred in their slot.
                        icon_y = y_offset + (Math.max((buttonsheight - icon.getHeight()), 0)>>1);
                        icon_x = cx + (Math.max((slot_width - icon.getWidth()), 0)>>1);
                    }

                    // The selected button gets a box sized from its icon; pressState 1 switches
                    // its colours.
                    if(actor.selected==buttonIndex)
                    {
                        final boolean pressed = actor.pressState==1;

                        int box_cx = cx + (Math.max((slot_width - icon.getWidth()), 0)>>2);
                        int box_cy = y_offset + (Math.max((buttonsheight - icon.getHeight()), 0)>>2);
                        int box_ch = buttonsheight - (box_cy - y_offset) + 1;
                        int box_cw = icon.getWidth() + (icon_x - box_cx << 1);

                        gfx.pushClip();
                        gfx.graphics.setClip(box_cx, box_cy, box_cw, box_ch - 2);
                        gfx.graphics.setColor(Application.colors[pressed ? 135 : 136]);
                        gfx.graphics.fillRect(box_cx + 2, box_cy + 2, box_cw - 4, box_ch - 4);
                        gfx.graphics.setColor(Application.colors[pressed ? 133 : 146]);
                        gfx.drawRoundRect(box_cx, box_cy, box_cw, box_ch, 1, false);
                        gfx.graphics.setColor(Application.colors[pressed ? 134 : 145]);
                        gfx.drawRoundRect(box_cx + 1, box_cy + 1, box_cw - 2, box_ch - 2, 0, false);
                        gfx.popClip();
                    }

                    // The icon is drawn over the selection box.
                    if(icon!=null)
                        gfx.graphics.drawImage(icon, icon_x, icon_y, Graphics.TOP | Graphics.LEFT);

                    // Slots advance by their own widths, the middle one being wider.
                    cx += slot_width;

                    // odd slots count down to 1, then 0 and the even slots count up
                    buttonIndex = (buttonIndex&1)==1 && buttonIndex!=1 ? buttonIndex-2:buttonIndex==1 ? 0:(buttonIndex+2);
                }
            }

            // The arrows use a colour from the colour table.
            gfx.setColor(Application.colors[21]);

            // The arrows are centred on the strip, 8 px in from the left and at the right edge
            // minus 8.
            int arrow_y = top + (height >> 1);
            int arrow_x = screen_width + 0 - 4;
            gfx.drawArrow(8, arrow_y-4, (byte) 1, false);
            gfx.drawArrow(arrow_x-4, arrow_y-4, (byte) 0, false);
        }
        catch(Exception e){}
        finally
        {
            gfx.popClip();

            gfx.popState();
        }
    }

    //NOTE: returns true if the whole screen had to be repainted
    public final boolean paintAnimated(Graphics2 gfx)
    {
        // Returns true when the page was fully repainted.
        int origin_x;
        int origin_y;
        boolean nested;
        boolean repaintAll;

        // Nothing to paint without a current item.
        Actor outer = getCurrentItem();

        if(outer==null)
            return true;
        Actor page = resolveItem(getCurrentItem());

        if(page==null)
            return true;

        // A tabbed item paints its selected tab's page inside the outer item.
        nested = outer != page;

        //fit the screens to the visible area
        {
            // layoutMode 1 fits the outer item to the content area.
            if(outer.layoutMode==1)
            {
                outer.setBounds(0,Application.contentAreaTop,Application.screenWidth,Application.contentAreaHeight);
                // The root dispatcher uses the screen width and others the layout width.
                outer.fitContent(this== Resources.mainDispatcher
                                            ?(Application.screenWidth):(Application.layoutWidth),
                            Application.contentAreaHeight);

                // Content wider than the view is refit to leave room for the horizontal scroll
                // bar.
                if(outer.contentWidth>outer.viewWidth)
                {
                    outer.fitContent(-1,outer.viewHeight - Application.scrollBarWidth);
                }
            }

            // A nested page is fitted below the outer item's top.
            if(nested)
            if(page.layoutMode==1)
            {
                page.setViewSize(Application.screenWidth,Application.contentAreaHeight - page.top);
                page.fitContent(this== Resources.mainDispatcher
                                            ?(Application.screenWidth):(Application.layoutWidth),
                            Application.contentAreaHeight - page.top);

                if(page.contentWidth>page.viewWidth)
                {
                    page.fitContent(-1,Application.contentAreaHeight - page.top - Application.scrollBarWidth);
                }
            }
        }

        // The drawing origin is the outer item's position, plus the page's for a nested page.
        origin_x = outer.left;
        origin_y = outer.top;

        origin_x+=nested ? page.left:0;
        origin_y+=nested ? page.top:0;


        //decide whether everything has to be repainted

        if(repaintAll = ((page.offsetX!=page.scrollX || page.offsetY!=page.scrollY)
                || (page.selectedIndex==page.lastSelectedIndex && !page.isDragging())
                || ((page.selectedIndex==-1 || page.lastSelectedIndex==-1) && !page.isDragging())
                || InputUtil.hasFlag(page.flags, 8)
                || (type==7)
                || (InputUtil.hasFlag(page.flags, 2))
                || page.isDragging() && page.dragFrom==page.dragTo
                 || (page.isDragging() && page.lastPointerY==0)))
        {
            // Flag 2 requests a one-time full repaint and is cleared here.
            page.flags = (byte)(InputUtil.clearFlag(page.flags,2));
        }


        // Distance left between the shown position and the target offset.
        int dy = page.offsetY - page.scrollY;
        int dx = page.offsetX - page.scrollX;
        int dirY = dy<0 ? -1:1;
        int dirX = dx<0 ? -1:1;

        int distY = Math.abs(dy);
        int distX = Math.abs(dx);
        final int MIN_STEP = 6;
        int minStep = MIN_STEP;
        // While dragging, each step is at least as large as the pointer's movement plus 2, so
        // scrolling keeps up with the finger.
        if(page.isDragging())
        {
            {
                int moveX = Math.max(MIN_STEP, Math.abs(page.pointerX-page.lastPointerX));
                int moveY = Math.abs(page.pointerY-page.lastPointerY);

                minStep = Math.max(MIN_STEP, moveX);
                minStep = Math.max(minStep, moveY);

                minStep+=2;
            }
        }
        // Each frame covers half the remaining distance, plus a quarter when performance is above
        // 100, and never less than minStep. With performance 150 and 100 px to go the steps are 75,
        // then 18, then 6, and the last 1 px is snapped by the check below.
        int stepY = Math.max((distY >>1) + (Resources.performance > 100 ?(distY >>2):(0)), minStep);
        // Horizontal steps follow the same rule as vertical ones.
        int stepX = Math.max((distX >>1) + (Resources.performance > 100 ?(distX >>2):(0)), minStep);

        // Snaps to the target while panning, with animations off, when the rest is within one
        // step, or on fast devices when it is within half a view.
        if(panning
                || !Settings.animationsEnabled
                || Math.abs(distY) <= minStep
                || (Resources.performance>200 && Math.abs(distY) <= page.viewHeight >>1))
        {
            // Snapping copies the target exactly.
            page.scrollY = page.offsetY;
        }else{
            page.scrollY += dirY*stepY;
        }
        // Horizontal snapping follows the same rules as vertical.
        if(panning
                || !Settings.animationsEnabled
                || Math.abs(distX) <= minStep
                || (Resources.performance>200 && Math.abs(distX) <= page.viewWidth >>1))
        {
            page.scrollX = page.offsetX;
        }else{
            page.scrollX += dirX*stepX;
        }

        //draw changed screen portion
        {
            // The origin is moved so page coordinates draw at the screen position.
            gfx.setOrigin(origin_x - page.scrollX,origin_y-page.scrollY);
            try
            {
                // A partial repaint only redraws the cursor, the selection and the focus.
                paintBounds(gfx, page, page.scrollX, page.scrollY, page.viewWidth, page.viewHeight, repaintAll);
            }
            catch(Throwable e){}
            finally
            {
                if(page!=null)
                {
                    // Saved after every paint so the next paint can see what changed.
                    page.lastSelectedIndex = page.selectedIndex;
                    page.lastPointerX = page.pointerX;
                    page.lastPointerY = page.pointerY;
                }

                // Unfinished animation asks for another paint at once.
                if ((page != null && page.scrollY != page.offsetY
                        || page.scrollX != page.offsetX) && Settings.animationsEnabled) {
                    this.host.repaintFlags |= 0x1e;
                }
                // The host's after-paint work runs even when painting failed.
                host.afterPaint();
            }
        }
        return repaintAll;
    }

    private static void collectHits(Actor actor, Vector out, int index) {
        // Out-of-range indices add nothing.
        if (index >= 0 && index < actor.elementCount) {
            byte kind = actor.itemKinds[index];
            byte subtype = actor.itemStates[index];
            // A link split over a line group adds every visible piece, so the whole link repaints.
            if (InputUtil.hasLineGroups(actor) && InputUtil.isLinkPart(kind, subtype)) {
                int i;
                // walk back to the first element of the group, then collect the whole group
                for (i = index; i > 0 && InputUtil.isSameGroup(actor, i, i - 1); i--) {}
                // Collects the group members from its first up to the given index.
                for (; InputUtil.isSameGroup(actor, i, index); i++) {
                    int[] bounds = new int[4];
                    measureElement(actor, i, bounds);
                    if (InputUtil.intersects(bounds[0], bounds[1], bounds[2], bounds[3],
                        actor.scrollX, actor.scrollY, actor.viewWidth, actor.viewHeight)) {
                        out.addElement(bounds);
                    }
                }
                return;
            }
            // Other elements add their single measured rectangle if visible.
            int[] bounds = new int[4];
            measureElement(actor, index, bounds);
            if (InputUtil.intersects(bounds[0], bounds[1], bounds[2], bounds[3],
                actor.scrollX, actor.scrollY, actor.viewWidth, actor.viewHeight)) {
                out.addElement(bounds);
            }
            return;
        }
    }

    private static int[] measureElement(Actor actor, int i, int[] rect) {
        // Starts from the stored position and size; the branches below adjust them.
        int x = actor.itemX[i];
        int y = actor.itemY[i];
        int width = actor.itemWidth[i];
        int height = actor.itemHeight[i];
        byte type = actor.itemKinds[i];
        byte subtype = actor.itemStates[i];

        // Text elements carry 4 extra bytes before their fields.
        boolean linkText = InputUtil.isTextElement(type, subtype);

        // A negative width marks an element spanning the whole cell
        if (width < 0) {
            // Example: a wrapped element with y -100 and height -160 becomes x 0, y 100, the view
            // width, and height 60 plus one line.
            x = 0;
            y = Math.abs(y);
            width = actor.viewWidth;
            height = Math.abs(height) - y;

            int offset = actor.dataOffsets[i];
            if (linkText) {
                offset += 4;
            }
            // The font key sits 8 bytes into the element data, or 12 when the element is
            // link text.
            offset += 8;
            int fontKey = InputUtil.readInt(actor.data, offset);
            // The last line's height is added, read from the element's font.
            height += InputUtil.fontHeight(fontKey);
        }

        // Link text grows by 2 pixels on each side.
        if (linkText) {
            // Link text grows by 2 px on each side.
            width += 4;
            x -= 2;
        }

        // Rows of kind 44 and bookmark rows span the full row width.
        if (type == 44 || type == 12 && subtype == -120) {
            x = 0;
            width = Application.rowWidth;
            height++;
        }

        // Kind 27 starts 4 px further left.
        if (type == 27) {
            x -= 4;
        }

        // A supplied array receives the bounds; otherwise a new array is returned.
        if (rect != null) {
            rect[0] = x;
            rect[1] = y;
            rect[2] = width;
            rect[3] = height;
        }

        // Framed elements grow by 1 px on every side.
        if (InputUtil.isFramed(type, subtype)) {
            rect[0]--;
            rect[1]--;
            rect[2] += 2;
            rect[3] += 2;
        }

        // The return value is null whenever the caller passed an array.
        if (rect == null) {
            return new int[]{x, y, width, height};
        } else {
            return null;
        }
    }

    private final void paintRegions(Graphics2 g2, Actor actor, Vector regions, int flags) {
        // Nothing to paint without regions.
        if (regions == null || regions.size() == 0) return;
        // The layout is ensured before any data is read.
        actor.ensureLayout();

        // Without data the view is filled with the default background.
        if (actor.data == null) {
            g2.setColor(Application.defaultBackground);
            g2.fillRect(actor.scrollX, actor.scrollY, actor.viewWidth, actor.viewHeight, true);
            return;
        }

        // The range of lines and elements to paint is chosen below.
        int firstLine = 0;
        int lastLine = 0;

        int[] rect = new int[4];
        int[] clip = new int[4];

        // -1140850689 is treated as no colour, here and for per-item colours below. Night mode
        // also forces defaultBackground.
        int backgroundColor = (actor.bgColor == -1140850689 || Application.nightMode) ? Application.defaultBackground : actor.bgColor;

        // The regions are cleared first with the page background.
        g2.pushState();
        g2.setColor(backgroundColor);

        // Flag 4 clears only the first region, using Application.clearWidth as its width.
        if (InputUtil.hasFlag(flags, 4)) {
            // The clear width comes from Application.clearWidth.
            int[] region = (int[]) regions.elementAt(0);
            g2.fillRect(region[0], region[1], Application.clearWidth, region[3], true);
        } else {
            // Each region is cleared separately.
            int count = regions.size();
            for (int i = 0; i < count; i++) {
                int[] region = (int[]) regions.elementAt(i);
                g2.fillRect(region[0], region[1], region[2], region[3], true);
            }
        }
        g2.popState();

        int startRow, endRow;

        // The visible-range path also records rangeStart, rangeEnd and prevScroll on the actor.
        if (InputUtil.isWholeRange(actor)) {
            // Whole-range pages paint every line and element.
            firstLine = 0;
            lastLine = actor.lineCount - 1;
            startRow = 0;
            endRow = actor.elementCount - 1;
        } else {
            // Otherwise the visible range is recomputed and stored for the next scan.
            short[] visible = computeVisibleRange(actor);
            actor.prevScroll = actor.scrollY;
            firstLine = actor.rangeStart = visible[0];
            lastLine = actor.rangeEnd = visible[1];
            startRow = visible[2];
            endRow = visible[3];
        }

        // Line backgrounds are skipped in night mode.
        if (!Application.nightMode) {
            for (int i = firstLine; i <= lastLine; i++) {
                // Lines with the no-colour value keep the page background.
                int lineColor = actor.colors[i];
                if ((lineColor != -1140850689)) {
                    int top = actor.lineStarts[i];
                    int left = 0;
                    int width = actor.viewWidth;
                    // A line's extent runs to the next line's start; the last line runs to
                    // endOffset.
                    int height = (i == actor.lineCount - 1) ? (actor.endOffset - top) : (actor.lineStarts[i + 1] - top);

                    // Each line colour is drawn only where it overlaps a region.
                    for (int r = 0; r < regions.size(); r++) {
                        int[] region = (int[]) regions.elementAt(r);
                        boolean hit = InputUtil.intersects(region[0], region[1], region[2], region[3], left, top, width, height, clip);
                        if (hit) {
                            g2.setColor(lineColor);
                            g2.fillRect(clip[0], clip[1], clip[2], clip[3], true);
                        }
                    }
                }
            }
        }

        // The page font is set before the elements are drawn.
        g2.setFont(actor.font);
        g2.pushState();
        // Elements are painted from the first visible one to the last.
        int i = startRow;
        int count = regions.size();
        g2.pushState();
        try {
            rows:
            for (; i <= endRow; i++) {
                // The bounds array is reused for each element and zeroed first.
                rect[3] = 0;
                rect[2] = 0;
                rect[1] = 0;
                rect[0] = 0;
                measureElement(actor, i, rect);
                // Zero-sized elements are skipped.
                if (rect[2] == 0 || rect[3] == 0) {
                    continue;
                }

                boolean hit = false;
                int k = 0;
                // Each element is tested against every region.
                while (true) {
                    if (k < count) {
                        int[] region = (int[]) regions.elementAt(k);
                        // clip receives the overlap of the element and the region.
                        hit = InputUtil.intersects(rect, region, clip);
                        if (!hit) {
                            k++;
                            continue;
                        }
                        // Kind 14 is a block marker and draws nothing itself.
                        if (actor.itemKinds[i] != 14) {
                            // Each painter draws clipped to the overlap.
                            g2.setClip(clip[0], clip[1], clip[2], clip[3]);

                            int clipX = clip[0];
                            int clipY = clip[1];
                            int clipW = clip[2];
                            int clipH = clip[3];

                            try {
                                byte type = actor.itemKinds[i];
                                byte subtype = actor.itemStates[i];

                                // The element kind picks its painter.
                                if (type == 0) {
                                    paintText(i, actor, g2, host, clipX, clipY, clipW, clipH);
                                } else if (type == 4) {
                                    if (subtype == 0) {
                                        paintText(i, actor, g2, host, clipX, clipY, clipW, clipH);
                                    } else if (subtype == 6) {
                                        paintImage(g2, actor, i, flags);
                                    }
                                } else if (type == 6) {
                                    paintImage(g2, actor, i, flags);
                                } else if (type == 11) {
                                    // Kind 11 colour blocks are skipped in night mode.
                                    if (!Application.nightMode) {
                                        int offset = actor.dataOffsets[i];
                                        // A colour of -1 draws nothing.
                                        int color = InputUtil.readInt(actor.data, offset);
                                        if (color != -1) {
                                            g2.pushState();
                                            int left = actor.itemX[i];
                                            int top = actor.itemY[i];
                                            int width = actor.itemWidth[i];
                                            int height = actor.itemHeight[i];
                                            g2.setColor(color);
                                            g2.fillRect(left, top, width, height, true);
                                            g2.popState();
                                        }
                                    }
                                } else if (type == 27) {
                                    paintLines(g2, actor, i);
                                } else if (type == 44) {
                                    paintMenuItem((MenuItem) actor.menuItems.elementAt(actor.itemRefs[i]),
                                            i,
                                            actor,
                                            g2);
                                } else if (type == -120) {
                                    MenuCache.paintItem(g2, actor, i, host);
                                } else if (type == -121) {
                                    Permissions.paintItem(g2, actor, i, Application.colors[10], host);
                                } else if (type == -122 || type == -123) {
                                    // Hook-owned kinds are painted by the hook when it is a
                                    // Connection.
                                    if (hook != null) {
                                        if (hook instanceof Connection) {
                                            ((Connection) hook).paintHook(type, g2, actor, i);
                                        }
                                    }
                                } else if (type == 12) {
                                    if (subtype != 7) {
                                        // Form controls take their record through itemRefs.
                                        Record record = (Record) actor.records.elementAt(actor.itemRefs[i]);

                                        // The record subtype picks the control painter.
                                        switch (subtype) {
                                            case -120:
                                                paintTab(i, record, actor, g2);
                                                break;
                                            case 8: {
                                                paintImage(g2, actor, i, flags);
                                            }
                                            break;
                                            case 30:
                                            case 31:
                                                paintLabel(g2, actor, i);
                                                break;
                                            case 0:
                                            case 1: {
                                                // Text field: background, clipped or masked text, border
                                                String text = record.text;
                                                g2.pushState();
                                                int left = actor.itemX[i];
                                                int top = actor.itemY[i];
                                                int width = actor.itemWidth[i];
                                                int height = actor.itemHeight[i];
                                                g2.setColor(Application.colors[44]);
                                                g2.fillRect(left + 1, top + 1, width - 2, height - 2, true);
                                                if (text != null && text.length() > 0) {
                                                    g2.setColor(Application.colors[43]);
                                                    // The text is cut to fit with two dots appended.
                                                    int fit = InputUtil.fitLength(text, width - 10, actor.font);
                                                    String shown;
                                                    // Password fields always show a fixed mask.
                                                    if (subtype != 1) {
                                                        if (fit != text.length()) {
                                                            shown = InputUtil.concat(text.substring(0, fit), "..");
                                                        } else {
                                                            shown = text;
                                                        }
                                                    } else {
                                                        shown = "*********";
                                                    }
                                                    g2.setFont(actor.font);
                                                    g2.drawText(shown, left + 5, top, width - 10, height, 1, 2);
                                                }
                                                g2.setColor(Application.colors[40]);
                                                g2.drawRect(left, top, width, height);
                                                g2.popState();
                                            }
                                            break;
                                            case 14: {
                                                paintSelectBox(g2, actor, record, i);
                                            }
                                            break;
                                            case -121: {
                                                paintBrowseField(g2, actor, record, i);
                                            }
                                            break;
                                            case 3: {
                                                // record.checked picks between two image indexes, and
                                                // night mode uses a separate pair.
                                                if (!Application.nightMode) {
                                                    // Radio buttons draw one of two images for their
                                                    // checked state.
                                                    g2.drawImage(record.checked ? host.getImage(19) : host.getImage(18), actor.itemX[i], actor.itemY[i], 0);
                                                } else {
                                                    g2.drawImage(record.checked ? host.getImage(39) : host.getImage(38), actor.itemX[i], actor.itemY[i], 0);
                                                }
                                            }
                                            break;
                                            case 2: {
                                                if (!Application.nightMode) {
                                                    g2.drawImage(record.checked ? host.getImage(21) : host.getImage(20), actor.itemX[i], actor.itemY[i], 0);
                                                } else {
                                                    g2.drawImage(record.checked ? host.getImage(41) : host.getImage(40), actor.itemX[i], actor.itemY[i], 0);
                                                }
                                            }
                                            break;
                                            case 6:
                                            case 61:
                                            case 62:
                                                paintBrowseField(g2, actor, record, i);
                                                break;
                                            case 18: {
                                                paintWrappedText(g2, actor, record.text, i);
                                            }
                                            break;
                                            default: {
                                                paintButton(g2,
                                                        actor,
                                                        InputUtil.isEmpty(record.label) ? record.text : record.label,
                                                        i,
                                                        subtype);
                                            }
                                            break;
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                            }
                            // After painting, the next region is tried.
                            k++;
                            continue;
                        }
                    }

                    // Type 14 elements may jump ahead to the row stored in refs
                    if (hit) {
                        // A hidden block marker jumps to its end index, or ends the painting when
                        // that is -1.
                        if (actor.itemKinds[i] == 14 && (actor.data[actor.dataOffsets[i]] & 1) != 0) {
                            // The loop increment then lands on the element after the block.
                            if (actor.itemRefs[i] != -1) {
                                i = actor.itemRefs[i] - 1;
                                break;
                            }
                            // A hidden block without an end index stops all painting.
                            break rows;
                        }
                        break;
                    }
                    // A block marker that touches no region also skips its children.
                    if (actor.itemKinds[i] == 14) {
                        // A positive end index jumps past the block.
                        if (actor.itemRefs[i] > 0) {
                            i = actor.itemRefs[i] - 1;
                            break;
                        }
                        // A zero or negative end index stops the painting.
                        break rows;
                    }
                    break;
                }
            }
        } catch (Exception ex) {
        }
        g2.popState();

        g2.popState();
    }

    /**
     * When full is true, only the given rectangle is repainted. Otherwise the regions are the border
     * box and the hit areas of the selection, plus those of the focus when it differs.
     */
    private final void paintBounds(Graphics2 g2, Actor actor, int x, int y, int width, int height, boolean full) {
        // Regions are collected for this paint only and cleared afterwards.
        Vector regions = new Vector(10);
        // Flag 4 marks a full repaint.
        int flags = full == true ? 4 : 0;

        if (full) {
            regions.addElement(new int[]{x, y, width, height});
        } else {
            // The cursor region matches where paintPointer draws the cursor image, 6 px left and 2
            // px above the anchor.
            if (actor.isCursorVisible())
                regions.addElement(new int[]{actor.anchorX - 6, actor.anchorY - 2, 22, 22});

            // The current selection is always repainted.
            collectHits(actor, regions, actor.selectedIndex);
            // The element selected in the last frame is repainted too, which clears its old cursor frame.
            collectHits(actor, regions, actor.lastSelectedIndex);
            // The focus is repainted separately only when it differs from the selection.
            if (actor.focusIndex != actor.selectedIndex) {
                collectHits(actor, regions, actor.focusIndex);
            }
        }
        // Flag 2 is always added, and flag 4 only when full is true.
        paintRegions(g2, actor, regions, flags | 2);
        regions.removeAllElements();
    }

    /**
     * Reads its element data in order from dataOffsets: 4 skipped bytes when link text, then the
     * colour, underline flags, font key and char index, then an index into actor.wrapTables. An
     * index out of range, or a null entry, draws nothing. Any exception also ends the call
     * silently.
     */
    private static void paintText(int i, Actor actor, Graphics2 g2, Application host, int x, int y, int width, int height) {
        // Holds the font so it can be restored on exit.
        char[] chars = null;
        int[] breaks = null;
        Font font = null;

        try {
            boolean focus = false;
            int color = -1;

            // Fields are read in order from the element's data offset.
            int offset = actor.dataOffsets[i];
            byte type = actor.itemKinds[i];
            byte subtype = actor.itemStates[i];
            boolean linkText = InputUtil.isTextElement(type, subtype);
            boolean inside = false;
            boolean underline = false;
            int fontKey = -1;
            // The selection highlight uses the selected colours.
            boolean highlighted = (actor.selectedIndex != -1) && actor.selectedIndex == i;

            if (linkText) {
                offset += 4;
            }

            // The colour field may hold marker values replaced by theme colours.
            color = InputUtil.readInt(actor.data, offset);
            offset += 4;

            // Marker colours are replaced by theme colours
            if ((color != 260985 || actor.layoutMode != 1) && color != 13639824) {
                // Night mode forces the link colour; non-link text in night mode keeps its colour.
                if (color != -1577058305 && (!Application.nightMode || linkText)) {
                    if (color == -1560281089 || Application.nightMode && linkText) {
                        color = Application.colors[48];
                    }
                } else {
                    color = Application.colors[47];
                }
            }

            // Bit 1 of the flags word is the underline flag.
            underline = (InputUtil.readInt(actor.data, offset) & 0x01) == 0x01;
            offset += 4;
            fontKey = InputUtil.readInt(actor.data, offset);
            offset += 4;
            // Any element in the focused element's group is drawn as focused.
            focus = (i == actor.focusIndex || InputUtil.isSameGroup(actor, actor.focusIndex, i));
            int charIndex = InputUtil.readInt(actor.data, offset);
            offset += 4;

            if (actor.textChunks != null) {
                if (charIndex >= 0 && charIndex < actor.textChunks.size()) {
                    chars = (char[]) actor.textChunks.elementAt(charIndex);
                }
            }

            // The table index picks the wrap table with the line breaks.
            int tableIndex = InputUtil.readInt(actor.data, offset);

            breaks = null;
            // An out-of-range index leaves the breaks null, and nothing is drawn.
            if (tableIndex < actor.wrapTables.length && tableIndex >= 0) {
                breaks = (int[]) actor.wrapTables[tableIndex];
            }

            if (breaks == null) {
                return;
            }

            // The current font is saved before the element font is set.
            font = g2.getFont();
            int lineHeight = InputUtil.fontHeight(fontKey);
            if (InputUtil.lookupFont(fontKey) != null)
                g2.setFont(InputUtil.lookupFont(fontKey));

            int fillColor;
            // A focused element uses colors[22] when it is also the selected one, and
            // colors[12] otherwise. An unfocused element takes its colour through colorRef.
            if (focus) {
                // Focused selected text uses a separate fill colour.
                fillColor = (highlighted == true) ? Application.colors[22] : Application.colors[12];
            } else {
                fillColor = actor.colors[actor.colorRef[i]];
            }

            // In night mode only focused elements keep a fill.
            if (fillColor == -1140850689 || (!focus && Application.nightMode)) {
                fillColor = Application.defaultBackground;
            }

            // One entry or fewer means a single unbroken line.
            if (breaks.length <= 1) {
                // The line is tested against the paint area before it is drawn.
                inside = InputUtil.intersects(actor.itemX[i], actor.itemY[i],
                        actor.viewWidth, InputUtil.fontHeight(fontKey),
                        x, y, width, height);

                if (focus) {
                    g2.setColor(fillColor);
                    // The focus box is drawn, then filled 1 px inside.
                    g2.drawRect(actor.itemX[i] - 2, actor.itemY[i],
                            InputUtil.stringWidth(fontKey, chars) + 4,
                            lineHeight);
                    g2.fillRect(actor.itemX[i] - 1, actor.itemY[i],
                            InputUtil.stringWidth(fontKey, chars) + 2,
                            lineHeight, true);

                    if (focus) {
                        // Focused text in night mode that is also selected uses 3635230; other
                        // focused text uses colors[11].
                        color = (Application.nightMode && highlighted) ? 3635230 : Application.colors[11];
                    }
                }

                // Text colour is set after the fill.
                g2.setColor(color);

                if (inside) {
                    // Only lines that touch the paint area are drawn.
                    g2.drawChars(chars, 0, chars.length, actor.itemX[i], actor.itemY[i]);
                    // The underline runs at half the element's height.
                    if (underline)
                        g2.drawLine(actor.itemX[i],
                                actor.itemY[i] + (actor.itemHeight[i] >> 1),
                                actor.itemX[i] + actor.itemWidth[i] - 1,
                                actor.itemY[i] + (actor.itemHeight[i] >> 1),
                                true);
                }
            } else {
                // Wrapped text: breaks holds the line count followed by the line break offsets
                g2.setColor(color);
                // A negative itemRefs value adds an indent to the following lines.
                int indent = 0;
                if (actor.itemRefs[i] < 0) {
                    indent = -actor.itemRefs[i] - 1;
                }

                // Wrapped elements store their start point negated.
                int lineX = -actor.itemX[i];
                int lineY = -actor.itemY[i];
                // The last entry is the extra height for the first line advance.
                int extraLineByWrapper = breaks[breaks.length - 1];
                int start = 0;
                int lineWidth = 0;

                // breaks[0] is one more than the number of lines drawn. For example, breaks[0] of 3
                // draws two lines, ending at offsets breaks[1] and breaks[2].
                for (int k = 1; k < breaks[0]; k++) {
                    // Each wrapped line is tested against the paint area separately.
                    inside = InputUtil.intersects(lineX, lineY,
                            actor.viewWidth, InputUtil.fontHeight(fontKey),
                            x, y, width, height);
                    // The width of this line's characters sizes the focus box.
                    lineWidth = InputUtil.stringWidth(fontKey, chars, start, breaks[k] - start);
                    // Focus boxes are drawn only for lines in the paint area.
                    if (focus && inside) {
                        g2.setColor(fillColor);
                        g2.drawRect(lineX - 2, lineY, lineWidth + 4, lineHeight);
                        g2.fillRect(lineX - 1, lineY, lineWidth + 2, lineHeight, true);

                        if (focus) {
                            color = (Application.nightMode && highlighted) ? 3635230 : Application.colors[11];
                        }
                        g2.setColor(color);
                    }

                    if (inside) {
                        g2.drawChars(chars, start, breaks[k] - start, lineX, lineY);
                        if (underline) {
                            g2.drawLine(lineX, lineY + (lineHeight >> 1), lineX + lineWidth - 1, lineY + (lineHeight >> 1), true);
                        }
                    }

                    // The next line starts where this one ended.
                    start = breaks[k];
                    // Lines after the first start at the page indent plus the element indent.
                    lineX = Config.indent + indent;
                    // When the last breaks entry is not -1, it replaces the font height for the
                    // first line advance only, and is then cleared.
                    if (extraLineByWrapper != -1) {
                        lineY += (extraLineByWrapper + actor.gap);
                        extraLineByWrapper = -1;
                    } else {
                        lineY += (InputUtil.fontHeight(fontKey) + actor.gap);
                    }
                }
            }

            // The font is restored only when one was set.
            if (InputUtil.lookupFont(fontKey) != null) {
                g2.setFont(font);
            }
        } catch (Exception ex) {
            // An element that fails after its font was set still gives the font back.
            if (font != null) {
                g2.setFont(font);
            }
            return;
        }
    }

    private final void paintImage(Graphics2 painter, Actor page, int element, int renderFlags) {
        // State is saved so the finally block restores it.
        painter.pushState();
        try {
            Object[] stringEntry;
            // Image links carry 4 extra bytes before the URL index.
            int offset = page.dataOffsets[element];
            if (page.itemKinds[element] == 4) {
                offset += 4;
            }
            // The URL index is followed by the alt-text string.
            int urlIndex = InputUtil.readInt(page.data, offset);
            offset += 4;
            // The URL index maps to an image slot.
            short slot = page.imageSlots[urlIndex];
            int x = page.itemX[element];
            int y = page.itemY[element];
            int width = page.itemWidth[element];
            int height = page.itemHeight[element];
            // readString returns the string and its length.
            String altText = (String)(stringEntry = InputUtil.readString(page.data, offset))[0];
            ((Integer)stringEntry[1]).intValue();
            // Images with state -1 in layoutMode 0 draw no placeholder.
            boolean suppressPlaceholder = page.itemKinds[element] == 6 && page.itemStates[element] == -1 && page.layoutMode == 0;
            Image image = null;
            boolean hasData = false;
            // The image is drawn only when its slot is valid and the element still has its initial
            // size.
            if (slot >= 0 && page.images != null && slot < page.images.size() && page.itemWidth[element] == page.initialWidth[element] && page.itemHeight[element] == page.initialHeight[element]) {
                try {
                    // An empty URL is replaced by a key built from the page and the slot number.
                    String url = (String)page.imageUrls.elementAt(urlIndex);
                    // 0 decodes the image now, 1 requests it from the host, 2 skips loading
                    int loadMode = InputUtil.hasFlag(renderFlags, 2) ? (!Application.isLowMemory() && InputUtil.connectionState != -1 ? 1 : 0) : 2;
                    // The image is looked up in the host cache by its hashed URL, then in the
                    // page.
                    if (InputUtil.isEmpty(url)) {
                        url = InputUtil.concat(page.toString(), String.valueOf(slot));
                    }
                    // The hashed key is shared with the host's image request.
                    Long key = InputUtil.hashKey(url);
                    // A cached image wins over the page's stored one.
                    image = Application.cachedImage(key);
                    if (image == null) {
                        image = (Image)page.images.elementAt(slot);
                    }
                    // Loading runs only when the page's load and render passes match and no image
                    // is available.
                    if (loadMode != 2 && page.loadPass == page.renderPass && (this.host.imageMode != 2 || loadMode == 0) && image == null) {
                        if (page.imageData.elementAt(slot) != null) {
                            if (loadMode == 0) {
                                image = page.decodeImage(slot, element);
                            } else {
                                this.host.requestImage(page, key, element, slot);
                            }
                        }
                    }
                    // Records whether raw data exists, which picks the placeholder style below.
                    hasData = page.imageData.elementAt(slot) != null;
                }
                catch (Exception ignored) {
                }
            }
            // Broken or zero-sized images fall through to the placeholder.
            if (image != null && image != InputUtil.brokenImage && width > 0 && height > 0) {
                // Tiling pages repeat the image over the element.
                if (InputUtil.tilesBackground(page)) {
                    Image tile = image;
                    int tileWidth = tile.getWidth();
                    int tileHeight = tile.getHeight();
                    int clipX = painter.getClipX();
                    int clipY = painter.getClipY();
                    int clipWidth = painter.getClipWidth();
                    int clipHeight = painter.getClipHeight();
                    // small tiles are first repeated into a larger strip to cut down the number of draw calls
                    if (clipWidth * clipHeight / (tileWidth * tileHeight) > 500 && tileWidth * tileHeight < 625) {
                        // Example: a 240x300 clip with a 10x10 tile is 720 tiles, over 500, so the
                        // tile is first repeated into a 10x40 strip.
                        int stripWidth = tileWidth;
                        int stripHeight = tileHeight;
                        // The strip grows along the longer direction of the clip.
                        if (clipWidth / tileWidth > clipHeight / tileHeight) {
                            stripWidth = tileWidth << 2;
                        } else {
                            stripHeight = tileHeight << 2;
                        }
                        try {
                            // Strip building errors are swallowed and the original tile is used.
                            Image strip = Image.createImage(stripWidth, stripHeight);
                            Graphics graphics = strip.getGraphics();
                            for (int column = 0; column < stripWidth; column += tileWidth) {
                                for (int row = 0; row < stripHeight; row += tileHeight) {
                                    graphics.drawImage(tile, column, row, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            tile = strip;
                            tileWidth = stripWidth;
                            tileHeight = stripHeight;
                        }
                        catch (Throwable ignored) {
                        }
                    }
                    // A tile at least as large as the element is drawn once.
                    if (tileWidth >= width && tileHeight >= height) {
                        painter.drawImage(tile, x, y, Graphics.TOP | Graphics.LEFT);
                    } else {
                        // Otherwise the tile repeats across the element.
                        for (int tileY = y; tileY < y + height; tileY += tileHeight) {
                            for (int tileX = x; tileX < x + width; tileX += tileWidth) {
                                // Tiles outside the clip are skipped.
                                if (!InputUtil.intersects(clipX, clipY, clipWidth, clipHeight, tileX, tileY, tileWidth, tileHeight)) continue;
                                painter.drawImage(tile, tileX, tileY, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                } else {
                    // Non-tiled images draw once at the element position.
                    painter.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
                }
                // The caption goes only over a focused image wider than the screen minus the
                // scrollbar, with page flag 8 clear, layoutMode 1 and type 0.
                if (width > Application.screenWidth - Application.scrollBarWidth && !InputUtil.hasFlag(page.flags, 8) && page.layoutMode == 1 && element == page.focusIndex && this.type == 0) {
                    // The caption is clipped to the image.
                    painter.pushClip();
                    painter.clipRect(x, y, width, height);
                    String caption = WebClient.messageStrings[95];
                    painter.setColor(this.host.colors[10]);
                    InputUtil.prepareFonts();
                    painter.fillRect(x + 3, y + 3, InputUtil.stringWidth(0, caption) + 2, InputUtil.fontHeight(0) + 4, true);
                    painter.setColor(16777215);
                    painter.setFont(0);
                    painter.drawString(caption, x + 4, y + 4);
                    painter.popClip();
                }
            } else if ((!suppressPlaceholder || image != null && image != InputUtil.brokenImage) && width > 0 && height > 0) {
                // The placeholder uses two colours from the host table.
                int borderColor = this.host.colors[74];
                int textColor = this.host.colors[75];
                String text = InputUtil.isEmpty(altText) ? WebClient.messageStrings[22] : altText;
                // Images with data but no decoded picture get a filled box.
                if (hasData) {
                    painter.setColor(14474460);
                    painter.fillRect(x, y, width, height, true);
                } else {
                    // Images without data get a border, an optional icon and the alt text.
                    painter.setColor(borderColor);
                    painter.drawRect(x, y, width, height);
                    painter.setColor(textColor);
                    painter.setFont(0);
                    Image icon = null;
                    // The icon is shown only when the text is empty or leaves at least 16 px to
                    // spare. Icon 31 marks the pageLoad page's root item in active mode.
                    if (InputUtil.isEmpty(text) || width > InputUtil.stringWidth(0, text) + 16) {
                        icon = this.host.getImage(this.isActiveMode() && this.pageLoad != null && this.pageLoad.page == resolveItem(this.getCurrentItem()) ? 31 : 32);
                    }
                    // The icon shifts the text right by its width.
                    if (icon != null) {
                        painter.pushClip();
                        painter.clipRect(x, y, width - 2, height - 2);
                        painter.drawImage(icon, ++x, ++y, Graphics.TOP | Graphics.LEFT);
                        painter.popClip();
                        // The text area shrinks by the icon width.
                        x += icon.getWidth();
                        width -= icon.getWidth() + 1;
                    }
                    // The text is drawn inside the remaining area.
                    painter.drawText(text, x + 1, y, width - 3, height - 2, 1, 1);
                }
            }
        }
        catch (Exception ignored) {
        }
        finally {
            painter.popState();
        }
    }

    private final void paintTab(int element, Record field, Actor page, Graphics2 painter) {
        // Missing arguments draw nothing.
        if (element == -1 || field == null || field == null || page == null || painter == null) {
            return;
        }
        painter.pushState();
        try {
            // The bounds come from measureElement.
            int[] bounds = new int[4];
            measureElement(page, element, bounds);
            int x = bounds[0];
            int y = bounds[1];
            int width = bounds[2];
            int height = bounds[3];
            boolean isKeyword = false;
            // The inner box is 4 px in from each side.
            int innerWidth = width - 8;
            int innerHeight = height - 8;
            int innerX = x + 4;
            // Example: height 30 and inner height 22 give innerY = y + 16 - 1 - 11 = y + 4.
            int innerY = y + (height + 2) / 2 - 1 - innerHeight / 2;
            boolean focused = page.focusIndex == element;
            Image image = null;
            String kind = InputUtil.decodeString(field.inputType);
            String title = InputUtil.decodeString(field.content);
            // The input type picks the icon: one fixed image or the keyword icon.
            if (kind.equals("ext:uip")) {
                image = this.host.getImage(13);
            } else if (kind.equals("keyword")) {
                image = this.host.getKeywordIcon();
                // A missing keyword icon falls back to a fixed image.
                if (image == null || this.host.keywordIconId == -1) {
                    image = this.host.getImage(11);
                }
                isKeyword = true;
            }
            // Keyword tabs sit 2 px lower, others 2 px higher.
            if (isKeyword) {
                innerY += 2;
            } else {
                innerY -= 2;
            }
            int[] gradient = null;
            int[] textColors = null;
            int[] topLines = null;
            int[] bottomLines = null;
            // The theme picks the gradient and line colours; other themes leave them null.
            switch (Settings.theme) {
                case 0: {
                    if (isKeyword) {
                        gradient = new int[]{11119017, 10921638, 10592673, 10395294, 10132122, 9868950, 9408399, 9145227, 8750469, 8487297};
                        topLines = new int[]{13355980, 12040119};
                    } else {
                        gradient = new int[]{8224125, 7895160, 7500402, 7303023, 6974058, 6776679, 6513507, 6381921, 6316128, 6250335};
                        bottomLines = new int[]{5066061, 4276288};
                    }
                    textColors = new int[]{9605778, 16777215};
                    break;
                }
                case 1: {
                    if (isKeyword) {
                        topLines = new int[]{2369068, 1645085};
                        gradient = new int[]{1645085};
                    } else {
                        gradient = new int[]{1645085};
                        bottomLines = new int[]{723984};
                    }
                    textColors = new int[]{3554628, 723984};
                }
            }
            // The background gradient fills the whole element.
            painter.fillGradient(gradient, x, y, width, height, true);
            // Keyword tabs get lines at the top, others at the bottom.
            if (isKeyword) {
                for (int line = 0; line < topLines.length; ++line) {
                    painter.setColor(topLines[line]);
                    painter.drawLine(x, y + line, x + width - 1, y + line, true);
                }
            } else {
                for (int line = 0; line < bottomLines.length; ++line) {
                    painter.setColor(bottomLines[line]);
                    painter.drawLine(x, y + height - bottomLines.length + line, x + width - 1, y + height - bottomLines.length + line, true);
                }
            }
            // paintTabFace returns where the title text begins.
            int textX = paintTabFace(painter, image, innerX, innerY, innerWidth, innerHeight + 1, textColors[1]);
            // The focused tab gets a frame in style 1.
            if (focused) {
                drawFrame(painter, innerX, innerY, innerWidth, innerHeight + 1, page.itemKinds[element], page.itemStates[element], 1);
            }
            // The title is cut to fit the text area and gets ".." appended.
            int fit = InputUtil.fitLength(title, innerWidth - (textX - x), page.font);
            if (fit != title.length()) {
                title = InputUtil.concat(title.substring(0, fit), "..");
            }
            // The title is drawn after the frame.
            painter.setColor(textColors[0]);
            painter.setFont(page.font);
            painter.drawText(title, textX, innerY, innerWidth - (textX - x), innerHeight + 1, 1, 2);
        }
        catch (Exception ignored) {
        }
        finally {
            painter.popState();
        }
    }

    private static int paintTabFace(Graphics2 painter, Image icon, int x, int y, int width, int height, int background) {
        // State is saved so it can be restored at the end.
        painter.pushState();
        int[] border = null;
        // The theme picks the bevel colours; other themes leave them null.
        switch (Settings.theme) {
            case 0: {
                border = new int[]{5460819, 11645361, 13421772};
                break;
            }
            case 1: {
                border = new int[]{2105896, 1645085, 723984};
            }
        }
        // The face is filled inside a 1 px border.
        painter.setColor(background);
        painter.fillRect(x + 1, y + 2, width - 2, height - 4, true);
        // Text starts at the face's left edge unless an icon is drawn.
        int textX = x;
        try {
            if (icon != null) {
                painter.pushClip();
                painter.clipRect(x, y, width, height);
                // The shift binds below the subtraction, so this halves height minus the icon height.
                painter.drawImage(icon, x + 5, y + (height - icon.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                // Example: a 16 px icon gives a return value of x + 16 + 5 + 5 = x + 26.
                textX += icon.getWidth() + 5;
                icon.getWidth();
                painter.popClip();
            }
        }
        catch (Exception ignored) {
        }
        // The bevel is drawn over the face.
        painter.drawBevel(x, y, width, height, border);
        painter.popState();
        // The 5 px after the last item separate the text.
        return textX + 5;
    }

    private final void paintWrappedText(Graphics2 painter, Actor page, String text, int element) {
        // State and clip are saved and restored at the end.
        painter.pushState();
        int x = page.itemX[element];
        int y = page.itemY[element];
        int width = page.itemWidth[element];
        int height = page.itemHeight[element];
        // Lines are drawn until they pass the element's bottom.
        int bottom = page.itemY[element] + page.itemHeight[element];
        painter.pushClip();
        painter.clipRect(x, y, width, height);
        painter.setColor(this.host.colors[44]);
        painter.fillRect(x + 1, y + 1, width - 2, height - 2, true);
        // Empty text draws only the box.
        if (InputUtil.isNotEmpty(text)) {
            painter.setColor(this.host.colors[43]);
            int lineY = y + 2;
            String rest = text;
            int lineHeight = InputUtil.fontHeight(page.font);
            // Each pass draws one wrapped line.
            while (lineY <= bottom) {
                // wrapIndex finds where the line must break within the width.
                int cut = InputUtil.wrapIndex(rest, width - 5, null, page.font, true);
                String line = rest.substring(0, cut);
                painter.setFont(page.font);
                painter.drawText(line, x + 5, lineY, width - 5, lineHeight, 1, 2, true);
                // The loop ends when the whole rest fits.
                if (cut == rest.length()) {
                    break;
                }
                lineY += lineHeight;
                // The next pass starts after the break.
                rest = rest.substring(cut, rest.length());
            }
        }
        painter.setColor(this.host.colors[40]);
        // The border is drawn last, over the text.
        painter.drawRoundRect(x, y, width, height, 0, true);
        painter.popClip();
        painter.popState();
    }

    private final void paintBrowseField(Graphics2 painter, Actor page, Record field, int element) {
        painter.pushState();
        try {
            // The field area comes straight from the element's stored bounds.
            int x = page.itemX[element];
            int y = page.itemY[element];
            int width = page.itemWidth[element];
            int height = page.itemHeight[element];
            String text = field.text;
            String buttonLabel = WebClient.messageStrings[51];
            // The button is as wide as its label plus 4 px.
            int buttonWidth = InputUtil.stringWidth(page.font, buttonLabel) + 4;
            int[] colors = null;
            // Night mode has its own colour set.
            colors = Application.nightMode ? new int[]{2171691, 3487552, 5001050, 4935257, 4803929, 4738136, 3487809, 6185321} : new int[]{16777215, 9869722, 15592941, 15198183, 14408667, 14606046, 16777215, 5855577};
            // The button sits at the right edge.
            int buttonX = x + width - buttonWidth;
            int separatorX = buttonX - 1;
            painter.setColor(colors[0]);
            painter.fillRect(x + 1, y + 1, width - 2, height - 2, true);
            painter.setColor(colors[1]);
            painter.drawRect(x, y, width, height);
            // A line separates the text from the button.
            painter.drawLine(separatorX, y, separatorX, y + height - 1, true);
            if (text != null) {
                painter.setColor(this.host.colors[43]);
                // The text is clipped to the area left of the separator.
                painter.drawText(text, x + 1, y, separatorX - x - 1, height, 1, 2);
            }
            // The button face is a 4-colour gradient.
            painter.fillGradient(new int[]{colors[2], colors[3], colors[4], colors[5]}, buttonX, y + 1, buttonWidth - 2, height - 2, true);
            painter.setColor(colors[6]);
            painter.drawInnerRect(buttonX, y + 1, buttonWidth - 2, height - 3);
            painter.setColor(colors[7]);
            // The button label is drawn centred.
            painter.drawText(buttonLabel, buttonX, y, buttonWidth, height, 2, 2);
        }
        catch (Exception ignored) {
        }
        finally {
            painter.popState();
        }
    }

    private static void paintButton(Graphics2 painter, Actor page, String text, int element, int style) {
        // State is saved so it can be restored at the end.
        painter.pushState();
        int x = page.itemX[element];
        int y = page.itemY[element];
        int width = page.itemWidth[element];
        int height = page.itemHeight[element];
        // Optional colours follow the element's data offset.
        int offset = page.dataOffsets[element];
        int customText = -1;
        int customFill = -1;
        // optional custom text and fill colours, each behind its own presence byte
        if (page.data[offset++] == 1) {
            // A second presence byte guards the custom text colour.
            if (page.data[offset++] == 1) {
                customText = InputUtil.readInt(page.data, offset);
                offset += 4;
            }
            // A third presence byte guards the custom fill colour.
            if (page.data[offset++] == 1) {
                customFill = InputUtil.readInt(page.data, offset);
            }
        }
        // Night mode ignores the custom text colour.
        int textColor = Application.nightMode ? colorPalette[13] : (customText == -1 ? colorPalette[6] : customText);
        // A custom fill becomes a single-colour gradient.
        int[] fill = Application.nightMode ? new int[]{colorPalette[7], colorPalette[8], colorPalette[9], colorPalette[10]} : (customFill == -1 ? new int[]{colorPalette[0], colorPalette[1], colorPalette[2], colorPalette[3]} : new int[]{customFill});
        painter.fillGradient(fill, x + 1, y + 1, width - 3, height - 2, true);
        // The inner edge uses the custom fill when one is given.
        painter.setColor(Application.nightMode ? colorPalette[11] : (customFill == -1 ? colorPalette[4] : customFill));
        painter.drawInnerRect(x + 1, y + 1, width - 3, height - 3);
        painter.setColor(Application.nightMode ? colorPalette[12] : (customFill == -1 ? colorPalette[5] : customFill));
        painter.drawRect(x, y, width, height);
        // Tiling pages with style 9 draw no text.
        boolean tiled = InputUtil.tilesBackground(page);
        // Empty text draws only the button.
        if (InputUtil.isNotEmpty(text) && (!tiled || style != 9)) {
            painter.setColor(textColor);
            painter.drawText(text, x, y, width, height, 2, 2);
        }
        painter.popState();
    }

    private static void paintSelectBox(Graphics2 painter, Actor page, Record field, int element) {
        // State is saved so it can be restored at the end.
        painter.pushState();
        int[] colors = null;
        // Night mode has its own colour set.
        colors = Application.nightMode ? new int[]{2171691, 3487552, 5001050, 4935257, 4803929, 4738136, 3487809, 6185321, 5066844, 5399395} : new int[]{16777215, 9869722, 15592941, 15198183, 14408667, 14606046, 16777215, 4473924, 5855577, 16119285};
        int x = page.itemX[element];
        int y = page.itemY[element];
        int width = page.itemWidth[element];
        int height = page.itemHeight[element];
        int right = x + width;
        int bottom = y + height;
        // The drop-down button is 20 px wide at the right edge.
        int buttonX = right - 20;
        int buttonInnerX = buttonX + 1;
        int buttonInnerY = y + 1;
        int gradientHeight = height - 2;
        int highlightHeight = height - 3;
        // The arrow is centred in the button.
        int arrowX = buttonX + (right - buttonX >> 1);
        int arrowY = y + (bottom - y >> 1);
        arrowX--;
        arrowY += 3;
        painter.setColor(colors[0]);
        painter.fillRect(x + 1, y + 1, width - 2, height - 2, true);
        painter.setColor(colors[1]);
        painter.drawRect(x, y, width, height);
        painter.drawLine(buttonX, y, buttonX, y + height - 1, true);
        // The button face is a 4-colour gradient.
        painter.fillGradient(new int[]{colors[2], colors[3], colors[4], colors[5]}, buttonInnerX, buttonInnerY, 18, gradientHeight, true);
        painter.setColor(colors[6]);
        painter.drawInnerRect(buttonInnerX, buttonInnerY, 17, highlightHeight);
        painter.setColor(colors[9]);
        // The arrow is drawn as several line pairs.
        painter.drawLine(arrowX - 4, arrowY - 4, arrowX, arrowY, true);
        painter.drawLine(arrowX + 1 + 4, arrowY - 4, arrowX + 1, arrowY, true);
        painter.setColor(colors[7]);
        painter.drawLine(arrowX - 4, arrowY - 5, arrowX, arrowY - 1, true);
        painter.drawLine(arrowX + 1 + 4, arrowY - 5, arrowX + 1, arrowY - 1, true);
        painter.drawLine(arrowX - 3, arrowY - 5, arrowX, arrowY - 2, true);
        painter.drawLine(arrowX + 1 + 3, arrowY - 5, arrowX + 1, arrowY - 2, true);
        painter.drawLine(arrowX - 3, arrowY - 6, arrowX, arrowY - 3, true);
        painter.drawLine(arrowX + 1 + 3, arrowY - 6, arrowX + 1, arrowY - 3, true);
        String selected = null;
        // The shown text is the first selected option's label, read only while content[0] is 0 and
        // the selection is in range.
        if (field.content[0] == 0 && field.selection[0] >= 0 && field.selection[0] < field.options.size()) {
            selected = (String)((Object[])field.options.elementAt(field.selection[0]))[0];
        }
        if (selected != null && selected.length() > 0) {
            // The text is cut to fit left of the button.
            int fit = InputUtil.fitLength(selected, buttonX - x - 10, page.font);
            if (fit != selected.length()) {
                selected = InputUtil.concat(selected.substring(0, fit), "..");
            }
            painter.setColor(colors[8]);
            painter.setFont(page.font);
            painter.drawText(selected, x + 5, y, buttonX - x - 10, height, 1, 2);
        }
        painter.popState();
    }

    /**
     * Draws one menu item inside its cell: background, marker and label.
     * The selected item gets a gradient background.
     */
    public final void paintMenuItem(MenuItem item, int index, Actor container, Graphics2 g) {

        // Missing arguments draw nothing.
        if (index == -1 || container == null || g == null) {
            return;
        }

        // State is saved so it can be restored in the finally block.
        g.pushState();

        try {

            // retrieve the element bounds (form-cell coordinates)
            int boundsBuffer[] = new int[4];
            // The bounds come from measureElement.
            measureElement(container, index, boundsBuffer);

            int x = boundsBuffer[0];
            int y = boundsBuffer[1];
            int w = boundsBuffer[2];
            int h = boundsBuffer[3];

            String label = null;

            // compute the marker position on the right
            int markerX = x + w - 14;
            // Example: h 30 gives markerY = y + 13.
            int markerY = y + ((h - 4/* marker size */) >> 1);

            // The selected item uses the selected colours.
            int selected = ((container.selectedIndex == index) ? 1 : 0);

            int topLineColor = 0x00000000;

            int[] selectedGradient = null;
            int[] topHighlight = null;
            int[] bottomHighlight = null;

            int[] markerColors = null;
            int bottomLineColor = 0x00000000;
            int[] labelColors = null;

            // A null item draws no label.
            if (item != null)
            {
                label = item.text;
            }

            // Theme 1 leaves topHighlight null, so the top blend is skipped there, and its
            // bottomHighlight has a single entry.
            switch (Settings.theme) {
            // With a theme other than 0 or 1 the colour arrays stay null; the exception that
            // follows is caught and popState still runs.
            case 0:
                topLineColor = 0x00F7F7F7;
                bottomLineColor = 0x00B9B9B9;
                selectedGradient = new int[] { 0x001871DE, 0x00146AD7, 0x001164CD,
                        0x00105BC2, 0x000D53B6, 0x000A4BAB, 0x000743A0 };
                topHighlight = new int[] { 0x002A5496, 0x00589DF2 };
                bottomHighlight = new int[] { 0x000A51C4, 0x00002560 };
                labelColors = new int[] { 0x00000000, 0x00FFFFFF };
                markerColors = new int[] { 0x007D7D7D, 0x00C5D9F3 };
                break;
            case 1:
                topLineColor = 0x000B0C10;
                bottomLineColor = 0x001B1C1F;
                bottomHighlight = new int[] { 0x001B1C1F };
                selectedGradient = new int[] { 0x000D2960 };
                labelColors = new int[] { 0x0041474E, 0x0045659B };
                markerColors = new int[] { 0x00505051, 0x003A598F };
                break;
            }

            // The label uses the container's font.
            int fontId = container.font;

            // compute the width left for the text
            int maxTextWidth = (w - InputUtil
                    .stringWidth(fontId, "  ..")) - (14 + 4);

            // Selected items get the gradient; others a plain fill.
            if (selected != 0)
            {
                /*
                 * Selected item
                 */

                // redraw the background
                g.fillGradient(selectedGradient, x, y, w, h, true);

                // blend with the top area
                if (topHighlight != null) {
                    // The top blend lines run from the item's top.
                    for (int i = 0; i < topHighlight.length; i++) {
                        g.setColor(topHighlight[i]);
                        g.drawLine(x, y + i, x + w, y + i, true);
                    }
                }

                // blend with the bottom area
                if (bottomHighlight != null) {
                    // The bottom blend lines run upward from the item's bottom.
                    for (int i = bottomHighlight.length - 1, y1 = 0; i >= 0; i--, y1++) {
                        g.setColor(bottomHighlight[i]);
                        g.drawLine(x, y + h - 1 - y1, x + w, y + h - y1 - 1,
                                true);
                    }
                }

            }
            else
            {
                /*
                 * Plain item
                 */

                // clear the background
                g.setColor(host.colors[24]);
                // host.colors is the colour table.
                g.fillRect(x, y, w, h, true);

                // line at the top
                g.setColor(topLineColor);
                // Plain items get a top line.
                g.drawLine(x, y, x + w - 1, y, true);

                // line at the bottom
                g.setColor(bottomLineColor);
                // Plain items get a bottom line.
                g.drawLine(x, y + h - 1, x + w - 1, y + h - 1, true);
            }

            // draw the marker
            g.graphics.setColor(markerColors[(selected != 0) ? 1 : 0/* foreground */]);
            // The marker takes its colour from markerColors; style 0 draws marker kind 0 and any
            // other style draws kind 3.
            g.drawArrow(markerX, markerY, (item == null || item.style == 0) ? (byte) 0
                    : (byte) 3, true);

            // text color
            g.setColor(labelColors[(selected != 0) ? 1 : 0/* foreground */]);

            // The square at x + 4 and the label from x + 10 take their colour from labelColors,
            // and the label is wrapped to maxTextWidth.
            if (label != null) {

                // draw the petit square
                g.fillRect(x + 4, y + ((h - 2/* square size */) >> 1), 2, 2);

                // draw the text
                g.drawWrappedText(InputUtil.wrapText(label,
                        maxTextWidth, fontId, null), x + 10, y,
                        maxTextWidth, h, 1, 2);
            }

        } catch (Exception e) {
        } finally {
            g.popState();
        }
    }

    /**
     * Draws a text element of a form, with a toggle image in front of the
     * text when the element is a toggle.
     */
    private void paintLabel(Graphics2 g, Actor form, int index) {
        // save context
        g.pushState();

        // retrieve the element props
        short x = form.itemX[index];
        // The label area comes from the element's stored bounds.
        int y = form.itemY[index];
        short w = form.itemWidth[index];
        // The height is used to centre the toggle image.
        int h = form.itemHeight[index];

        // get element
        Record record = (Record) form.records.elementAt(form.itemRefs[index]);

        // selected item ?
        int selected = ((index == form.selectedIndex) ? 1 : 0);

        // room taken by the toggle image
        int toggleSize = (record.subtype == 31) ? 18
                : 0;

        // compute the Y position of the toggle image
        int toggleY = y + ((h - toggleSize) >> 1);

        // data
        Object[] cell = (Object[]) record.options.elementAt(0);
        // options[0] holds the text at 0 and, for subtype 31, a Boolean toggle state at 1.
        String text = (String) cell[0];

        // background fill color
        int fillColor = host.colors[10];

        // The selected background starts after the toggle image.
        if (selected != 0) {
            // draw background
            g.setColor(fillColor);
            // The fill leaves 2 px after the toggle image.
            g.fillRect(x + toggleSize + 2, y, w - toggleSize - 2, h, true);
        }

        // check for toggle status and draw it
        if (record.subtype == 31) {
            // toggleY centres the 18 px image; e.g. h 30 gives toggleY = y + 6.
            g.drawImage(((Boolean) cell[1]).booleanValue() ? host
                    .getImage(21/* switch on img */) : host
                    .getImage(20/* switch off img */), x, toggleY, Graphics.TOP | Graphics.LEFT);
        }

        // set the foreground
        g.setColor((selected != 0) ? host.colors[11/* foreground */]
                : host.colors[48/* foreground */]);

        // draw the text
        g.drawText(text, x + toggleSize + 4, y, w
                - toggleSize - 6, h, 1,
                2, true);

        // restore context
        g.popState();
    }

    /**
     * Draws the horizontal lines of a form element: count, drawing mode and
     * color are read from the form data.
     */
    private static void paintLines(Graphics2 g, Actor form, int index) {
        // save context
        g.pushState();

        // data offset
        int offset = form.dataOffsets[index];

        // retrieve the element props
        int lineCount = InputUtil.readInt(form.data, offset);
        // The element data holds three 4-byte ints in a row: line count, solid flag, colour.
        offset += 4;
        // The solid flag picks the stroke style.
        int solidFlag = InputUtil.readInt(form.data, offset);
        offset += 4;
        // The colour comes last.
        int color = InputUtil.readInt(form.data, offset);

        // retrieve the element props
        int y = form.itemY[index];
        // Lines run from x 0 to the element width.
        short w = form.itemWidth[index];

        // The colour is set once for all lines.
        g.setColor(color);

        // A count of zero or less draws nothing; solid flag 1 draws solid lines and any other value
        // dotted ones, one line per row from y.
        for (int i = 0; i < lineCount; i++) {
            // Each line sets its stroke style again.
            g.setStrokeStyle((solidFlag == 1) ? Graphics.SOLID
                    : Graphics.DOTTED);
            // One line per row, starting at the element's top.
            g.drawLine(0, y + i, w, y + i, true);
        }

        // restore context
        g.popState();
    }

    /**
     * Whether the type is positive.
     */
    private boolean hasSubWindowType() {
        // Only a positive type counts; zero and negative values give false.
        if (type > 0) return true;
        // Zero and negative types are not sub windows.
        return false;
    }

    /**
     * Public access to hasSubWindowType().
     */
    public final boolean isSubWindow() {
        // Same answer as hasSubWindowType.
        return hasSubWindowType();
    }

    /**
     * Draws the cursor image of the current form.
     */
    public final void paintPointer(Graphics2 g) {
        // Copies nextState into drawnCursorState before drawing, so computeMove reads the state
        // that was last shown; state 104 draws no cursor image.
        if (!Application.running) return;
        // Uses the resolved page.
        Actor form = resolveItem(getCurrentItem());
        if (form == null) return;
        // The state shown is copied before drawing, so computeMove reads it.
        form.drawnCursorState = form.nextState;
        // The anchor is where the cursor was last drawn (the partial repaint clears it there).
        form.anchorX = form.posX;
        form.anchorY = form.posY;
        // Only visible cursors are drawn.
        if (form.isCursorVisible()) {
            // State 104 draws no cursor image.
            if (form.drawnCursorState == 104) return;
            // The cursor state doubles as the host image index.
            g.drawImage(host.getImage(form.drawnCursorState), form.anchorX - 6, form.anchorY
                    - 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Moves the cursor of a form in the given direction (1 up, 2 left,
     * 5 right, 6 down). In mode 0 the elements hit by a query rect next to
     * the cursor are collected and the nearest one gets the focus, in mode 2
     * the element under the cursor gets it, and mode 1 moves the cursor
     * without looking for elements. Afterwards the cursor is clamped and the
     * view scrolled when needed. Returns 0 when nothing changed, 1 when
     * something did and 2 to leave the form at its top.
     */
    private byte computeMove(Actor form, int direction, int mode) {
        // cursor visible ?
        if (!form.isCursorVisible()) return 0;

        // The outer item holds the flag used at the top edge.
        Actor currentItem = getCurrentItem();

        // back up the previous position
        int backupX = form.posX;
        // The old position decides whether anything moved.
        int backupY = form.posY;

        // did the cursor position lie inside the view port before
        // the move ?
        boolean wasInView = false;

        // A cursor outside the view is recentred first; for example a 240x300 view scrolled to (0,
        // 500) puts it at (120, 650).
        if (!(wasInView = InputUtil.contains(form.posX,
                form.posY, form.scrollX, form.scrollY, form.viewWidth,
                form.viewHeight))) {
            // The unsigned shift halves the view size.
            form.posX = form.scrollX + (form.viewWidth >>> 1);
            form.posY = form.scrollY + (form.viewHeight >>> 1);
        }

        // At the very top, special rules handle leaving the page.
        if (form.posY == 0) {
            // In move-only mode up does nothing at the top.
            if (mode == 1 && direction == 1) return 0;
            // Whether the outer item is active changes the top-edge rules.
            boolean active = currentItem.isActive();
            // Up at the top edge may leave the page or switch to state 104.
            if (direction == 1) {
                if (active) {
                    if (form.drawnCursorState == 104) {
                        // Leaving needs at least two tabs.
                        if (host.tabs.size() < 2) return 0;
                        return 2;
                    } else if (currentItem.flag == 0) {
                        // The first up press switches to state 104 and sets the flag.
                        form.nextState = 104;
                        currentItem.flag = 1;
                        return 1;
                    } else return 0;
                } else {
                    // An inactive item leaves the page when there are at least two tabs.
                    if (host.tabs.size() < 2) return 0;
                    return 2;
                }
            } else if (direction == 6) {
                // Down at the top while active clears or uses the flag.
                if (currentItem.isActive()) {
                    // The first down press from state 104 only sets the flag.
                    if (currentItem.flag == 0
                            && form.drawnCursorState == 104) {
                        currentItem.flag = 1;
                        return 1;
                    } else currentItem.flag = 0;
                }
            }
        }

        // unset the highlight flag
        currentItem.flag = 0;

        // Leaving state 104 returns to state 100.
        if (form.drawnCursorState == 104) {
            form.nextState = 100;
            return 1;
        }

        // Errors below end the move quietly.
        try {
            // small deviation
            int stepX = (form.viewWidth >>> 4);
            // Example: view 240 wide gives a 15 px step; 300 high gives 18.
            int stepY = (form.viewHeight >>> 4);

            // larger deviation
            int scrollMarginX = (form.viewWidth >>> 3);
            // The margins are double the steps, for example 30 and 37.
            int scrollMarginY = (form.viewHeight >>> 3);

            // keep track whether something has changed
            boolean changed = false/* default */;

            // flush the state at first
            form.drawnCursorState = -1;

            // Mode 1 skips the element search.
            if (mode != 1) {

                // the query rect
                final int query[] = new int[4];

                // temporary hit list
                Vector hits = new Vector(10);

                // The mode picks the query rectangle.
                switch (mode)
                {
                    // Mode 0 queries a strip next to the cursor.
                    case 0:

                        switch (direction)
                        {
                            // Up or down queries a 2 px wide strip of height 2 * stepY above or
                            // below the cursor; e.g. posY 100 and stepY 20 query rows 60 to 100
                            // for up.
                            case 1:
                            case 6:

                                // set the query rect
                                /* qx = */query[0] = form.posX;
                                /* qy = */query[1] = form.posY
                                        + ((direction == 1) ? -(2 * stepY)
                                                : 0);
                                /* qw = */query[2] = 2;
                                /* qh = */query[3] = (2 * stepY);

                                break;

                            // Left or right queries a 2 px high strip beside the cursor.
                            case 2:
                            case 5:

                                // set the query rect
                                /* qx = */query[0] = form.posX
                                        - ((direction == 2) ? (2 * stepX)
                                                : 0);
                                /* qy = */query[1] = form.posY;
                                /* qw = */query[2] = (2 * stepX);
                                /* qh = */query[3] = 2;

                                break;
                        }

                        break;

                    // Mode 2 queries the single point under the cursor.
                    case 2:

                        // set the the query rect
                        /* qx = */query[0] = form.posX;
                        /* qy = */query[1] = form.posY;
                        /* qw = */query[2] = 1;
                        /* qh = */query[3] = 1;

                        break;
                }

                /*
                 * Build the list of hit elements
                 */

                // current position
                int x = 0;
                // Element bounds are read into these for each element.
                int y = 0;
                int width = 0;
                int height = 0;

                // for each element
                for (int i = 0; i < form.elementCount; i++) {

                    // element props
                    x = form.itemX[i];
                    // Positions and sizes come from the stored arrays.
                    y = form.itemY[i];
                    width = form.itemWidth[i];
                    height = form.itemHeight[i];

                    // hidden/invalid entry
                    if (width == 0/* invalid */|| height == 0/* invalid */) continue;

                    // element spread over several rows
                    if (x < 0 && InputUtil.isTextElement(form.itemKinds[i],
                            form.itemStates[i])) {
                        // retrieve the element
                        x = Math.abs(x);
                        // Wrapped elements add their indent.
                        if (form.itemRefs[i] < 0) {
                            x += -form.itemRefs[i] - 1;
                        }
                        // Wrapped elements store negated values.
                        y = Math.abs(y);
                        width = Math.abs(width);
                        height = Math.abs(height);

                        // The first row's font comes from the element data.
                        int dataOffset = form.dataOffsets[i];

                        // Text elements carry 4 extra bytes.
                        dataOffset += 4;

                        dataOffset += 4/* visual position */
                                + 4/* visual size */;

                        // retrieve the size of the first row
                        int firstRowHeight = InputUtil.fontHeight(InputUtil
                                .readInt(form.data, dataOffset));

                        // first row
                        int rowX = x;
                        // The first row runs from the start point to the right edge.
                        int rowY = y;
                        // The first row ends at the content width minus the margin.
                        int rowWidth = form.contentWidth - x - form.margin;
                        int rowHeight = firstRowHeight;
                        // Each row is a separate hit candidate.
                        if (InputUtil
                                .intersects(query[0], query[1], query[2], query[3],
                                        rowX, rowY, rowWidth, rowHeight)) {
                            hits.addElement(new int[] { i, rowX, rowY,
                                    rowWidth, rowHeight });
                        }

                        // second row
                        if ((height - y) > (firstRowHeight << 1)) {
                            // A middle row exists only when there is more than two lines of
                            // height.
                            rowX = form.margin;
                            rowY = y + (firstRowHeight + form.gap);
                            rowWidth = form.contentWidth - (form.margin << 1);
                            rowHeight = height - (y + firstRowHeight);
                            // The middle row spans the full content width.
                            if (InputUtil.intersects(query[0], query[1], query[2],
                                    query[3], rowX, rowY, rowWidth, rowHeight)) hits
                                    .addElement(new int[] { i, rowX, rowY,
                                            rowWidth, rowHeight });
                        }

                        // third row
                        rowX = form.margin;
                        // The last row starts at the margin and ends at the element's end point.
                        rowY = height;
                        rowWidth = width - form.margin;
                        rowHeight = firstRowHeight;
                        // The last row is the final candidate.
                        if (InputUtil
                                .intersects(query[0], query[1], query[2], query[3],
                                        rowX, rowY, rowWidth, rowHeight)) {
                            hits.addElement(new int[] { i, rowX, rowY,
                                    rowWidth, rowHeight });
                        }

                        continue;
                    }

                    // element ?
                    if (InputUtil.intersects(query[0], query[1], query[2], query[3], x, y,
                            width, height)) {

                        // A hidden block marker jumps to its end.
                        if (form.itemKinds[i] == 14
                                && (form.data[form.dataOffsets[i]] & 1) != 0) {
                            // A hidden block without an end index stops the search.
                            if (form.itemRefs[i] != -1) i = form.itemRefs[i]
                                    - 1/* index floor */;
                            else break;
                            continue;
                        }

                        // Only focusable elements become candidates.
                        if (InputUtil.isFocusable(form.itemKinds[i],
                                form.itemStates[i])) {
                            hits.addElement(new int[] { i, x, y, width,
                                    height });
                        }

                    } else {
                        // A block marker outside the query also skips its children.
                        if (form.itemKinds[i] == 14) {
                            // A zero or negative end index stops the search.
                            if (form.itemRefs[i] <= 0) break;
                            else i = form.itemRefs[i] - 1/* index floor */;
                            continue;
                        }
                    }
                }

                /* ------------------ build finished ------------------------------- */

                // keep track whether the cursor was moved
                int placed = 0/* default */;

                // The nearest candidate is tracked by its distance.
                int bestDistance = Integer.MAX_VALUE;
                int bestIndex = -1;

                // Hits are checked from the last one backward.
                int hitCount = hits.size();

                // Mode 2 selects the last hit, or clears the selection when there is none.
                if (mode == 2) {
                    // select the last hit element
                    if (hitCount > 0) {
                        // State 101 shows the cursor over an element.
                        form.selectedIndex = (short) ((int[]) hits.elementAt(hitCount - 1))[0];
                        form.nextState = 101;
                    } else {
                        // No hit shows state 100.
                        form.selectedIndex = -1;
                        form.nextState = 100;
                    }

                    placed = 1;

                } else if (mode == 0) {
                    // Later hits are preferred.
                    for (int i = hitCount - 1; i >= 0; i--) {

                        // visible element
                        int[] candidate = (int[]) hits.elementAt(i);

                        // on the element
                        if (InputUtil.contains(backupX, backupY,
                                candidate[1], candidate[2], candidate[3],
                                candidate[4])) {

                            // wasn't the at this position before
                            if (candidate[0] != form.selectedIndex) {
                                // set selection
                                form.selectedIndex = (short) candidate[0];
                                // Selecting a new element under the old cursor keeps placed at 0,
                                // so the placement block below still runs for this hit.
                                form.nextState = 101;

                                // previous selection
                                bestIndex = i;

                                break;
                            }

                            // whether we can move
                            boolean canMove = false/* yes / no */;

                            // move within the element
                            switch (direction) {
                            case 1:
                                // Moving inside the element needs room for a full step.
                                if ((form.posY - stepY) >= candidate[2]) {
                                    form.posY -= stepY;
                                    canMove = true;
                                }
                                break;
                            case 2:
                                if ((form.posX - stepX) >= candidate[1]) {
                                    form.posX -= stepX;
                                    canMove = true;
                                }
                                break;
                            case 5:
                                if ((form.posX + stepX) <= (candidate[1] + candidate[3])) {
                                    form.posX += stepX;
                                    canMove = true;
                                }
                                break;
                            case 6:
                                if ((form.posY + stepY) <= (candidate[2] + candidate[4])) {
                                    form.posY += stepY;
                                    canMove = true;
                                }
                                break;
                            }

                            // A move inside the element keeps its selection.
                            if (canMove) {
                                form.nextState = 101;
                                placed = 1;
                                break;
                            }

                        } else {
                            // Distances are taken from form.anchorX and form.anchorY; the smallest
                            // value wins.
                            switch (direction) {
                            case 1:
                                // Up picks the candidate with the smallest distance above the
                                // anchor.
                                if ((y = form.anchorY - candidate[2]) < bestDistance) {
                                    bestDistance = y;
                                    bestIndex = i;
                                }
                                break;
                            case 2:
                                // Left measures to the candidate's right edge.
                                if ((x = form.anchorX - (candidate[1] + candidate[3])) < bestDistance) {
                                    bestDistance = x;
                                    bestIndex = i;
                                }
                                break;
                            case 5:
                                if ((x = candidate[1] - form.anchorX) < bestDistance) {
                                    bestDistance = x;
                                    bestIndex = i;
                                }
                                break;
                            case 6:
                                if ((y = candidate[2] - form.anchorY) < bestDistance) {
                                    bestDistance = y;
                                    bestIndex = i;
                                }
                                break;
                            }
                        }
                    }
                }

                // The nearest candidate gets the focus and the cursor is placed on it.
                if ((placed == 0 && bestIndex != -1)
                        && bestIndex < hits.size()) {
                    // index
                    int[] hit = (int[]) hits.elementAt(bestIndex);

                    // set focus
                    form.selectedIndex = (short) hit[0];
                    // The cursor shows the focus state.
                    form.nextState = 101;

                    // adjust position according to
                    // previous position (if possible)
                    int edgeY = -1;
                    int edgeX = -1;
                    switch (direction) {
                    // The cursor goes to the query edge if that lies inside the hit, else just
                    // inside the hit's edge.
                    case 1:
                        // The query's top edge is tried first.
                        if (InputUtil.contains(form.posX,
                                (edgeY = query[1]), hit[1], hit[2], hit[3],
                                hit[4])) form.posY = edgeY;
                        else {
                            // Otherwise the cursor goes 2 px inside the hit's top and is kept
                            // within its sides.
                            form.posY = hit[2] + 2;
                            if (hit[1] > form.posX) form.posX = hit[1] + 2;
                            if ((hit[1] + hit[3]) < form.posX)
                                form.posX = hit[1] + hit[3] - 2;
                        }
                        break;
                    case 2:
                        if (InputUtil.contains((edgeX = query[0]),
                                form.posY, hit[1], hit[2], hit[3],
                                hit[4])) form.posX = edgeX;
                        else {
                            form.posX = hit[1] + 2;
                            if (hit[2] > form.posY) form.posY = hit[2];
                            if ((hit[2] + hit[4]) < form.posY)
                                form.posY = hit[2] + hit[4];
                        }
                        break;
                    case 5:
                        if (InputUtil.contains((edgeX = query[0] + query[2]),
                                form.posY, hit[1], hit[2], hit[3],
                                hit[4])) form.posX = edgeX;
                        else {
                            form.posX = hit[1] + hit[3] - 2;
                            if (hit[2] > form.posY) form.posY = hit[2];
                            if ((hit[2] + hit[4]) < form.posY)
                                form.posY = hit[2] + hit[4];
                        }
                        break;
                    case 6:
                        if (InputUtil.contains(form.posX,
                                (edgeY = query[1] + query[3]), hit[1], hit[2],
                                hit[3], hit[4])) form.posY = edgeY;
                        else {
                            // Down places the cursor 3 px above the hit's bottom.
                            form.posY = hit[2] + hit[4] - 3;
                            if (hit[1] > form.posX) form.posX = hit[1] + 2;
                            if ((hit[1] + hit[3]) < form.posX)
                                form.posX = hit[1] + hit[3] - 2;
                        }
                        break;
                    }
                }

                // something changed ?
                if (placed != 0 || bestIndex != -1) {
                    // Any selection or placement counts as a change.
                    changed = true;
                }

                // flush the hit list
                hits.removeAllElements();
            }

            // nothing found in that direction: drop the focus and move the cursor
            if (mode != 2
                    && (!changed || ((form.posX == backupX && form.posY == backupY) || (direction == 1 && form.posY >= backupY)
                            || (direction == 6 && form.posY <= backupY)
                            || (direction == 2 && form.posX >= backupX) || (direction == 5 && form.posX <= backupX)))) {
                // A failed move drops the focus and moves the cursor one step.
                form.selectedIndex = -1;
                form.nextState = 100;

                // Left and right move by one horizontal step.
                if (direction == 2 || direction == 5) {
                    form.posX += ((direction == 2) ? -1
                                    : 1) * stepX;
                }

                // Up and down move by one vertical step.
                if (direction == 1 || direction == 6) {
                    form.posY += ((direction == 1) ? -1
                                    : 1) * stepY;
                }
            }

            // max position in the working area
            int maxX = form.contentWidth - 4;

            // The cursor stays 4 px inside the content width.
            if (form.posX > maxX) form.posX = maxX;
            else if (form.posX < 0) form.posX = 0;

            // The vertical limit is the larger of the content and view heights minus 4.
            int maxY = Math.max(form.contentHeight, form.viewHeight)
                    - 4;

            // Negative positions become 0.
            if (form.posY > maxY) form.posY = maxY;
            else if (form.posY < 0) form.posY = 0;

            // scroll view port if required
            switch (direction) {
            case 1:
                // Scrolls by the cursor displacement once it enters the scrollMarginY band at the top
                // of the view, except near the content start.
                if (!(form.posY >= form.scrollY && (form.posY <= (scrollMarginY) || form.posY >= form.scrollY
                        + (scrollMarginY)))) {
                    // The scroll follows the cursor's displacement.
                    scrollVerticalBy(form, form.posY - backupY);
                }
                break;
            case 2:
                // Left scrolls once the cursor nears the view's left edge, except near the content
                // start.
                if (!(form.posX >= form.scrollX && (form.posX <= (scrollMarginX) || form.posX >= form.scrollX
                        + scrollMarginX))) {
                    scrollHorizontalBy(form, form.posX - backupX);
                }
                break;
            case 5:
                // Right scrolls once the cursor nears the view's right edge, except near the
                // content end.
                if (!(form.posX < (form.scrollX + form.viewWidth)
                        && (form.posX >= Math.max(form.contentWidth,
                                form.viewWidth)
                                - (scrollMarginX) || form.posX <= (form.scrollX
                                + form.viewWidth - scrollMarginX)))) {
                    scrollHorizontalBy(form, form.posX - backupX);
                }
                break;
            case 6:
                // Down scrolls once the cursor nears the view bottom, except near the content end.
                if (!(form.posY < (form.scrollY + form.viewHeight)
                        && (form.posY >= Math.max(form.contentHeight,
                                form.viewHeight)
                                - (scrollMarginY) || form.posY <= (form.scrollY
                                + form.viewHeight - scrollMarginY)))) {
                    scrollVerticalBy(form, form.posY - backupY);
                }
                break;
            }

        } catch (Exception e) {

        }

        // still at the same position ?
        if (wasInView && backupX == form.posX && backupY == form.posY) return 0;
        // Any change or a recentred cursor returns 1.
        return 1;
    }

    /**
     * Scrolls the view port of the actor to the given position.
     */
    public final void moveTo(Actor actor, int posX, int posY) {
        // Subtracts the actor offset first; e.g. posX 50 with offsetX 10 passes 40.
        scroll(actor, posX - actor.offsetX, posY - actor.offsetY);
    }

    /**
     * Scrolls the view port of the actor by the given amounts.
     */
    public final void moveBy(Actor actor, int dX, int dY) {
        // Moves the offsets by the given amounts, clamped by scroll.
        scroll(actor, dX, dY);
    }
}
