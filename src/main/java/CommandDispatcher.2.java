import java.util.Hashtable;
import java.util.Vector;

public final class CommandDispatcher {

    private Application host = null;

    Menu primaryMenu = null;

    CommandDispatcher prevDispatcher = null;

    CommandDispatcher nextDispatcher = null;

    private ImageRef lastRenderer = null;

    Menu activeMenu = null;

    Vector items;

    private Hashtable attributeMap = new Hashtable();

    /** Interaction state; 1 and 3 are the active modes. */
    private byte state = 0;

    byte loadState = 0;

    int color = 0;

    private int scale = 1;

    /** When set, keys and softkey commands go to this node first. */
    LayoutNode hook = null;

    Object attachment = null;

    /** True while the vertical scrollbar thumb is being dragged. */
    private boolean dirty = false;

    /** True while the horizontal scrollbar thumb is being dragged. */
    private boolean dirty2 = false;

    /** True while a drag pans the content. */
    private boolean panning = false;

    /** Point where the current drag started. */
    private int startX = 0;
    private int startY = 0;

    private static long lastTime = 0L;

    /** Last drag point seen. */
    private int hoverIndex = 0;
    private int posY = 0;

    /** Set to 1 once a swipe has been turned into a key press during this drag. */
    private byte actionCode;

    private int baseline = 0;

    private int bottom = 0;

    /** True once the drag has moved more than 20 pixels from its start. */
    private boolean dragMoved = false;

    /**
     * Pending values passed to resumeAction on save; -1 and null mean none. Cleared after save,
     * discard, cancel or close.
     */
    private byte fillIndex = -1;
    private byte colorIndex = -1;
    private Object hoverItem2 = null;

    /**
     * Values passed to resumeAction on discard.
     */
    private byte dropIndex = -1;
    private byte dropTarget = -1;
    private Object dropItem = null;

    /**
     * Value 1 routes keys and softkey commands past the hook and script. Save sets 2; discard,
     * cancel and close reset it to 0.
     */
    private byte flags = 0;

    /**
     * Mode 1 limits keys to navigation, softkey and select keys and makes a drag pan activeScreen.
     * It is left through a save, discard, cancel or close command.
     */
    public byte alignment = 0;

    private Actor activeScreen = null;

    public final void handleDrag(int dx, int dy) {
        if (alignment == 1) {
            if (panning) {
                int deltaY;
                // In this mode only vertical panning of the active screen happens, and the swipe
                // and scrollbar logic is skipped. The scroll amount is the finger's vertical move
                // with its sign reversed.
                boolean up = (deltaY = dy - posY) < 0;
                int distance = Math.abs(deltaY);
                coastScroll(activeScreen, 0, distance * (up ? 1 : -1));
            }
            hoverIndex = dx;
            posY = dy;
            markDirty(30);
            return;
        }

        // Sticky: once set, it stays true for the rest of the drag.
        dragMoved = dragMoved || Math.abs(dx - startX) > 20
                   || Math.abs(dy - startY) > 20;

        Actor item = resolveItem(getCurrentItem());

        if (dirty) {
            int deltaY;
            // Nothing to do when there is no movement along the bar's axis or when the content
            // fits.
            if ((deltaY = dy - posY) == 0) return;
            if (item.contentHeight <= item.visibleHeight) return;
            int track = item.trackHeight - baseline;
            // Maps thumb travel to content travel in proportion. With content 1000, visible 200
            // and a usable track of 200, a 20 px drag scrolls 20 * 800 / 200 = 80 px.
            int scroll = deltaY * (item.contentHeight - item.visibleHeight) / track;
            coastScroll(item, 0, scroll);
        } else if (dirty2) {
            int deltaX;
            if ((deltaX = dx - hoverIndex) == 0) return;
            if (item.contentWidth <= item.visibleWidth) return;
            int track = item.trackWidth - bottom;
            int scroll = deltaX * (item.contentWidth - item.visibleWidth) / track;
            coastScroll(item, scroll, 0);
        } else if (panning) {
            // Deltas are the last point minus the new point, so a downward drag gives a negative
            // vertical scroll.
            int deltaY = posY - dy;
            int deltaX = hoverIndex - dx;
            int moveX = dx - startX;
            // The swipe test below needs more than a quarter of the screen width horizontally
            // (over 60 px on a 240 px screen) and at most 40 px vertically. actionCode limits it
            // to once per drag. Moving right sends 55, moving left 57.
            int moveY = Math.abs(dy - startY);
            byte action = (byte) (moveX > 0 ? 55 : 57);
            // A wide, flat swipe becomes a single key press instead of a scroll.
            if (Math.abs(moveX) > Application.screenWidth >> 2 && moveY <= 40 && actionCode == 0) {
                dispatch(action, 0);
                actionCode = 1;
                return;
            }
            // After a swipe has fired, the rest of the drag no longer scrolls.
            if (actionCode != 1) {
                coastScroll(item, deltaX, deltaY);
            }
        }

        // The last point is updated only here, after the scroll, so early returns keep the
        // previous reference point.
        repaintIfOwner();
        hoverIndex = dx;
        posY = dy;
    }

    /**
     * Handles a press on a scrollbar: part 0 is the vertical bar, part 1 the horizontal one.
     * A press beside the thumb scrolls by one step, a press on the thumb starts dragging it.
     */
    private void updateScrollState(int dx, int dy, byte part) {
        // Scrollbar presses need pointer support.
        if (Application.pointerMode <= 0) return;
        Actor item = resolveItem(getCurrentItem());

        if (part == 0) {
            if (item.contentHeight <= item.visibleHeight) return;

            short barY = item.trackY;
            short viewH = item.trackHeight;
            int contentH = item.contentHeight;

            // Thumb length is proportional to the visible share, with a minimum of 10 px. Its
            // offset maps scrollY onto the free track. With track 200 and content 1000 the thumb
            // is 40 px, and scrollY 400 places it at 400 * 160 / 800 = 80.
            int thumbH = viewH * viewH / contentH;
            if (thumbH < 10) thumbH = 10;
            int thumbY = item.scrollY * (viewH - thumbH) / (contentH - viewH);

            // A press exactly on the thumb's top edge counts as above it. Above the thumb sends a
            // key-50 step and below it a key-56 step; only a press inside the thumb starts a drag.
            if (dy <= barY + thumbY) {
                scrollByKey(0, 50, item);
                repaintIfOwner();
            }
            else if (dy >= barY + thumbY + thumbH) {
                scrollByKey(0, 56, item);
                repaintIfOwner();
            } else if (dy >= barY + thumbY && dy < barY + thumbY + thumbH) {
                dirty = true;
            }
        }

        if (part == 1) {
            if (item.contentWidth <= item.visibleWidth) return;

            short barX = item.trackX;
            short viewW = item.trackWidth;
            short maxOffset = viewW;
            short viewW2 = viewW;

            int thumbW = viewW * viewW2 / item.contentWidth;
            if (thumbW < 10) thumbW = 10;
            int thumbX = item.scrollX * (viewW2 - thumbW) / (item.contentWidth - maxOffset);

            // Same rule for the horizontal bar with keys 52 and 54. Here everything between the
            // thumb edges starts a drag.
            if (dx <= barX + thumbX) {
                scrollByKey(0, 52, item);
                repaintIfOwner();
            }
            else if (dx >= barX + thumbX + thumbW) {
                scrollByKey(0, 54, item);
                repaintIfOwner();
            } else {
                dirty2 = true;
            }
        }
    }

    /**
     * Selects the topmost selectable item under the point. If it is already selected,
     * it is activated unless toggle is set.
     */
    private final void highlightHit(Actor item, int dx, int dy, boolean toggle) {
        int[] hitTargeted;
        if ((hitTargeted = findHitItems(item, dx, dy)) == null) return;

        // Scans from the last hit, the topmost item, downward. Only the first selectable hit is
        // considered. If it is not yet selected it only becomes selected, so activation takes a
        // second tap on the same item.
        for (int i = hitTargeted.length - 1; i >= 0; i--) {
            int ix = hitTargeted[i];
            if (ix == -1) continue;
            if (!InputUtil.isSelectable(item.itemTypes[ix], item.itemSubtypes[ix]))
                continue;

            if (item.selectedIndex != ix) {
                item.selectedIndex = (short) ix;
                return;
            }

            if (!toggle)
                dispatch(8, 0);
            break;
        }
    }

    /** Returns the indices of the visible items under the point, or null if there are none. */
    private final int[] findHitItems(Actor item, int dx, int dy) {
        // A point below the content cannot hit anything.
        if (dy > item.contentHeight) {
            return null;
        }
        short[] bounds = computeVisibleRange(item);
        int firstItem = bounds[2];
        short lastItem = bounds[3];
        int[] hitTargeted = null;
        Vector hits = new Vector(4);

        for (int idx = firstItem; idx <= lastItem; idx++) {
            short ix = item.itemX[idx];
            int iy = item.itemY[idx];
            short iw = item.itemWidth[idx];
            int ih = item.itemHeight[idx];
            if (iw == 0 || ih == 0) continue;

            if (iw > 0 && ih > 0) {
                if (InputUtil.contains(dx, dy, ix, iy, iw, ih)) {
                    hits.addElement(new Integer(idx));
                    // Without overlap the scan stops at the first hit, so the result holds at most
                    // one index.
                    if (!InputUtil.allowsOverlap(item)) break;
                }
            } else {
                // Text that wraps over several lines: negative values hold the start and end points.
                int lineHeight = InputUtil.getLineHeight(item.font);
                int qx0 = -ix;
                int qy0 = -iy;
                int qx1 = -iw;
                int qy1 = -ih;
                int outerLeft = 0;
                // A negative ref holds a left indent. It shifts both x values and is the left edge
                // a point must lie right of.
                if (item.itemRefs[idx] < 0) {
                    int l = -item.itemRefs[idx];
                    outerLeft = l;
                    qx0 += l;
                    qx1 += l;
                }
                // With start point (qx0, qy0), end point (qx1, qy1) and one line height below
                // each, a point hits in three cases. It lies in the rows from qy0 to qy1 and right
                // of the left edge. It lies on the first line at or right of the start. It lies on
                // the last line at or left of the end and right of the left edge.
                if (dy <= qy1 + lineHeight && dy >= qy0) {
                    if (dy >= qy0 - lineHeight && dy <= qy1 && dx > outerLeft) {
                        hits.addElement(new Integer(idx));
                    } else if (dy >= qy0 && dy <= qy0 + lineHeight && dx >= qx0) {
                        hits.addElement(new Integer(idx));
                    } else if (dy >= qy1 && dy <= qy1 + lineHeight && dx <= qx1 && dx > outerLeft) {
                        hits.addElement(new Integer(idx));
                    }
                }
            }
        }
        // Never returns an empty array: no hits give null.
        if (hits.size() > 0) {
            hitTargeted = new int[hits.size()];
            for (int j = 0; j < hitTargeted.length; j++)
                hitTargeted[j] = ((Integer) hits.elementAt(j)).intValue();
        }
        hits.removeAllElements();
        return hitTargeted;
    }

    /** Presses the left or right softkey when the point lies on its label. */
    private void autoScroll(int dx, int dy) {
        // Points strictly between the two softkey bounds are ignored.
        if (dy < Application.softkeyBounds[0] && dy > Application.softkeyBounds[1])
            return;

        // The right half matches the right label, which must lie within its width plus 2 px of the
        // right edge. A 40 px label on a 240 px screen needs dx over 198. The left label uses the
        // same margin from the left edge.
        if (dx > Application.screenWidth >> 1) {
            String label = labelFor(-1);
            if (label != null) {
                int rw = InputUtil.stringWidth(host.font, label);
                if (dx > Application.screenWidth - rw - 2)
                    dispatch(-7, 0);
            }
            return;
        }
        String label = labelFor(1);
        if (label != null && dx < InputUtil.stringWidth(host.font, label) + 2) {
            dispatch(-6, 0);
        }
    }

    public final boolean isActiveMode() {
        return state == 1 || state == 3;
    }

    private boolean isEditing() {
        return state == 1;
    }

    public final void postCommand(int cmd) {
        dispatch(cmd, 0);
    }

    /**
     * Dispatches a key, first to the tab bar of the current item, then to the hook,
     * then to the item's script, and else to the panel itself.
     */
    public final void dispatch(int command, int repeatCount) {
        Actor item;
        // Tab bar keys are considered only once the item is loaded, outside mode 1, and while
        // neither menu is open.
        if ((item = resolveItem(getCurrentItem())).isLoaded() && alignment != 1) {
            Actor current = getCurrentItem();
            Menu menu = getPrimaryNode();
            boolean handled = false;
            if (current != null && current.hasTabBar() && current.isTabBarVisible()
                    && current.tabs != null
                    && (activeMenu == null || activeMenu.mode != 1)
                    && (menu == null || menu.mode != 1)) {
                // Keys 2 and 52 move one tab back and keys 5 and 54 one tab on, only while focus
                // is on the tab bar. In an active mode the key is consumed without moving.
                if ((command == 2 || command == 5 || command == 52 || command == 54)
                        && current.focusArea == 1) {
                    if (!isActiveMode()) {
                        moveGroupSelection(current, command != 5 && command != 54 ? -1 : 1);
                        host.repaint();
                    }
                    handled = true;
                }
            }
            if (handled) {
                return;
            }
        }

        // flags 1 sends keys straight to handleCommand, bypassing both hook and script. The hook
        // takes precedence over the script.
        if (hook != null && flags != 1) {
            hook.handleKey(command);
            return;
        }

        if (item != null && item.hasScript() && flags != 1) {
            item.script.handleKey(command);
            return;
        }

        handleCommand(command, repeatCount);
    }

    public final void invoke(int command) {
        handleCommand(command, 0);
    }

    private void handleCommand(int command, int repeatCount) {
        Actor item = alignment == 1 ? activeScreen : getResolvedCurrentItem();

        Menu menu;
        // An open menu takes every key before any filter, and the primary menu comes first.
        if ((menu = getPrimaryNode()) != null && menu.mode == 1) {
            menu.handleKey(command);
            return;
        }

        if (activeMenu != null && activeMenu.mode == 1) {
            activeMenu.handleKey(command);
            return;
        }

        // In this mode only navigation, softkey and select keys are accepted.
        if (alignment == 1 && command != 1 && command != 6 && command != 2 && command != 5
                && command != -6 && command != -7 && command != 8 && command != 50
                && command != 52 && command != 53 && command != 54 && command != 56) {
            return;
        }

        // Set only for keys that pass the mode filter.
        Application.interacted = true;

        switch (command) {
            // Codes guarded by canScrollForward fall through with no effect when it refuses.
            case -1021:
                if (canScrollForward()) {
                    host.execute((byte) 62);
                    return;
                }
                break;
            case -1020:
                if (canScrollForward()) {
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
                // Acts only when the last softkey command is the host's or the hook's select
                // command.
                if (lastRenderer != host.selectCommand
                        && (hook == null || lastRenderer != hook.selectCommand)) {
                    break;
                }
                dispatchAction(lastRenderer);
                return;
            case -1013:
                host.execute((byte) -100);
                return;
            case -1012:
                if (canScrollForward()) {
                    host.toggleBasicMode();
                    return;
                }
                break;
            case -1011:
                if (canScrollForward()) {
                    host.toggleColorMode();
                    return;
                }
                break;
            case -1010:
                ensureVisible(item);
                host.repaint();
                return;
            case -1009:
                if (canScrollForward()) {
                    host.execute((byte) 30);
                    return;
                }
                break;
            case -1008:
                if (canScrollForward()) {
                    host.execute((byte) 44);
                    return;
                }
                break;
            case -1007:
                host.execute((byte) 24);
                return;
            case -1006:
                if (canScrollForward()) {
                    host.execute((byte) 5);
                    return;
                }
                break;
            case -1005:
                if (canScrollForward()) {
                    host.execute((byte) 13);
                    return;
                }
                break;
            case -1004:
                host.execute((byte) 22);
                return;
            case -1003:
                if (canScrollForward()) {
                    host.execute((byte) 4);
                    return;
                }
                break;
            case -1002:
                if (canScrollForward()) {
                    host.execute((byte) 28);
                    return;
                }
                break;
            case -1001:
                if (canScrollForward()) {
                    host.execute((byte) 2);
                    return;
                }
                break;
            case -11:
                // Acts only on the second repeat while the right softkey shows the delete command.
                if (getRightImage() == host.deleteCommand && repeatCount == 2) {
                    host.execute((byte) 12);
                    return;
                }
                break;
            case -8:
                host.execute((byte) 24);
                return;
            case -7:
                dispatchAction(getRightImage());
                return;
            case -6:
                dispatchAction(getLeftImage());
                return;
            case 1:
            case 2:
            case 5:
            case 6:
                // In free scroll the view repaints only when computeMove reports 1 or 2. Otherwise
                // keys 2 and 5 go to scrollByKey as 1 and 6, and keys 1 and 6 move the selection
                // by -1 and +1.
                if (item.isFreeScroll() && alignment == 0) {
                    byte move;
                    if ((move = computeMove(item, command, repeatCount)) == 1 || move == 2) {
                        repaintIfOwner();
                    }
                    return;
                }
                if (command != 2 && command != 5) {
                    adjustSelection(item, command != 1 && command != 50 ? 1 : -1, repeatCount);
                } else {
                    scrollByKey(repeatCount, command == 2 ? 1 : 6, item);
                }
                repaintIfOwner();
                return;
            case 8:
            case 53:
                {
                    short index = item.selectedIndex;
                    if (isLineVisible(item, -1, -1)) {
                        byte itemType = item.itemTypes[index];
                        byte subtype = item.itemSubtypes[index];
                        switch (itemType) {
                            case 4:
                                {
                                    // Link: [url, method, post context, form index]
                                    Object[] link = getLinkInfo(item);
                                    String url = (String) link[0];
                                    byte method = (Byte) link[1];
                                    int formIndex = (Integer) link[3];
                                    if (subtype == 0) {
                                        // Subtype 0 links are recolored before being followed.
                                        setItemColor(item, item.selectedIndex, 13639824);
                                    }
                                    // A link tied to a form submits that form instead of loading
                                    // the URL. An unsupported URL runs host action 102 instead of
                                    // loading.
                                    if (formIndex != -1) {
                                        host.sendForm(null, item, method);
                                        return;
                                    }
                                    if (url != null && !Paths.isSupported(url)) {
                                        host.execute((byte) 102);
                                        return;
                                    }
                                    host.load(this, url, null, method, link[2]);
                                    return;
                                }
                            case 12:
                                switch (subtype) {
                                    case -121:
                                        host.cancelForm();
                                        return;
                                    case -120:
                                        handleFormCommand(item);
                                        return;
                                    case 0:
                                    case 1:
                                    case 18:
                                        openTextBox(item);
                                        return;
                                    case 2:
                                        {
                                            // Check box
                                            short recordIndex = item.itemRefs[item.selectedIndex];
                                            Record record;
                                            if ((record = (Record) item.formControls.elementAt(recordIndex)) != null
                                                    && !record.disabled) {
                                                // Disabled boxes ignore the press. With
                                                // submitOnChange, the form is sent right after the
                                                // change.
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
                                            if ((record = (Record) item.formControls.elementAt(recordIndex)) != null
                                                    && !record.disabled) {
                                                // Pressing a radio button that is already checked
                                                // changes nothing. Other buttons are cleared only
                                                // when they are radio buttons of the same form and
                                                // name.
                                                if (!record.checked) {
                                                    record.checked = true;
                                                    int size = item.formControls.size();
                                                    for (int i = 0; i < size; i++) {
                                                        Record other;
                                                        if ((other = (Record) item.formControls.elementAt(i)).type == 12
                                                                && other.subtype == 3
                                                                && i != recordIndex
                                                                && other.formId == record.formId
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
                                        submitForm(item);
                                        return;
                                    case 6:
                                    case 61:
                                    case 62:
                                        host.openUrlEntry();
                                        return;
                                    case 14:
                                        {
                                            short recordIndex = item.itemRefs[item.selectedIndex];
                                            Record record = (Record) item.formControls.elementAt(recordIndex);
                                            host.openSelectList(record);
                                            return;
                                        }
                                    case 30:
                                        host.executeOnItem((byte) 99, (byte) -128, getResolvedCurrentItem());
                                        return;
                                    case 31:
                                        {
                                            short recordIndex = item.itemRefs[item.selectedIndex];
                                            Object[] option = (Object[]) ((Record) item.formControls.elementAt(recordIndex)).options.elementAt(0);
                                            // Flips the boolean at option[1] of the first option.
                                            option[1] = new Boolean(!((Boolean) option[1]).booleanValue());
                                            repaintIfOwner();
                                            return;
                                        }
                                    default:
                                        return;
                                }
                            case 13:
                                activateItem(item);
                                break;
                            case 44:
                                activateWidget(item);
                                return;
                            default:
                                break;
                        }
                    }
                    return;
                }
            case 35:
                host.execute((byte) 120);
                break;
            case 42:
                if (canScrollForward()) {
                    host.execute((byte) 14);
                    return;
                }
                break;
            case 48:
                if (canScrollForward()) {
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
                // In free scroll, keys 52 and 54 are dropped when the item cannot scroll
                // horizontally, while 50 and 56 still scroll. Outside free scroll, 52 and 54
                // scroll and 50 and 56 move the selection.
                if (item.isFreeScroll() && alignment == 0) {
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
                // canScroll(true) holds.
                if (canScroll(true)) {
                    host.execute((byte) 12);
                    return;
                }
                break;
            case 57:
                if (canScroll(true)) {
                    host.execute((byte) 11);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /** Passes a softkey command to the hook or the item's script if there is one, else handles it here. */
    private void dispatchAction(ImageRef renderer) {
        // A null command does nothing. In mode 1 or with flags 1, the hook and script are skipped.
        if (renderer == null) return;

        Actor item = resolveItem(getCurrentItem());
        if (hook != null && flags != 1 && alignment != 1) {
            hook.handleCommand(renderer);
            return;
        }
        if (item != null && item.hasScript() && flags != 1 && alignment != 1) {
            item.script.handleCommand(renderer);
            return;
        }
        handleAction(renderer);
    }

    public final void handleAction(ImageRef renderer) {
        Menu menu = getPrimaryNode();

        // Commands other than save, cancel, discard and close are matched in order, the first
        // match wins, and all of them end with markDirty.
        if (renderer != host.saveCommand && renderer != host.cancelCommand
                && renderer != host.discardCommand && renderer != host.closeCommand) {
            if (menu != null && renderer == host.selectCommand) {
                menu.open(this);
            } else if (renderer == host.sendCommand) {
                host.execute((byte) 12);
                // After sending, the softkeys show only the select command.
                setImages(host.selectCommand, null);
            } else if (renderer == host.hideCommand) {
                host.getPopup().hide();
                host.repaint();
            } else if (renderer == host.resetCommand) {
                setState(0);
            } else if (renderer == host.sendItemCommand) {
                host.executeOnItem((byte) 99, (byte) -128, resolveItem(getCurrentItem()));
            } else if (renderer == host.reportCommand) {
                host.executeOnItem((byte) 100, (byte) -128, resolveItem(getCurrentItem()));
                host.showMessage(WebClient.settingsStrings[25]);
                host.getPopup().hide();
                host.repaint();
            } else if (renderer == host.nextGroupCommand) {
                moveGroupSelection(getCurrentItem(), 1);
            } else if (renderer == host.optionsCommand) {
                host.showOptions();
            } else if (renderer == host.optionsCommand) {
                host.getPopup().hide();
                host.repaint();
            } else if (renderer.action != -1 && renderer.action != -128) {
                host.execute((byte) renderer.action);
            }
            markDirty(30);
            return;
        }

        // Save sets flags 2 and resumes with the pending fill, color and hover values. Discard
        // sets 0 and resumes with the drop values. Cancel and close only set 0. All four then
        // leave mode 1 and clear the pending values, but not the drop values.
        if (renderer == host.saveCommand) {
            flags = 2;
            host.resumeAction(fillIndex, colorIndex, hoverItem2);
        } else if (renderer != host.cancelCommand && renderer != host.closeCommand) {
            if (renderer == host.discardCommand) {
                flags = 0;
                host.resumeAction(dropIndex, dropTarget, null);
            }
        } else {
            flags = 0;
        }
        alignment = 0;
        fillIndex = -1;
        colorIndex = -1;
        hoverItem2 = null;
        markDirty(30);
    }

    public final void openMainMenu() {
        host.execute((byte) 1);
    }

    /** Moves the tab selection one step in the given direction, following the host's tab order. */
    private void moveGroupSelection(Actor item, int dir) {
        Actor g = item == null ? getCurrentItem() : item;
        byte pos = 0;
        int mlen = host.selectionOrder.length;
        int size = g.tabs.size();
        for (int i = 0; i < mlen; i++) {
            if (host.selectionOrder[i] == g.selectedTab) {
                // Wraps around the host's tab order. When the neighbour names a tab this item
                // lacks, it jumps to the far end instead. With order 0..6, three tabs and tab 2
                // selected, moving right finds 3, which is too high, so it takes the entry at 2 -
                // 2 = 0. Moving left from tab 0 finds 6 and takes the entry at 0 + 2, which is tab
                // 2. If the selected tab is not in the order, tab 0 is chosen.
                if ((pos = host.selectionOrder[(i + dir + mlen) % mlen]) > size - 1) {
                    pos = host.selectionOrder[i - dir * (size - 1)];
                }
                break;
            }
        }
        setSelection(g, pos);
        markDirty(30);
    }

    public final void setSelection(Actor item, int val) {
        // Order matters: the tooltip and images follow the new selection.
        assignSlot(item, val);
        showTooltip(resolveItem(getCurrentItem()));
        refreshImages();
    }

    /**
     * Selects a tab and, when there are more than five tabs, slides the first visible one
     * so that the selection stays in view.
     */
    public final void assignSlot(Actor item, int val) {
        // Values beyond the last tab are ignored.
        if (item != null && val <= item.tabs.size() - 1) {
            item.selectedTab = (byte) val;
            byte firstVisible;
            if ((firstVisible = item.firstVisibleTab) >= 0 && item.isTabBarVisible() && item.tabs.size() > 5) {
                byte[] sm = host.selectionOrder;
                int mlen = sm.length;
                int mi = -1;
                int pos = -1;
                for (int i = 0; i < mlen; i++) {
                    if (sm[i] == val) {
                        pos = i;
                    } else if (sm[i] == firstVisible) {
                        mi = i;
                    }
                    if (mi != -1 && pos != -1) {
                        break;
                    }
                }
                // The five visible tabs cover five positions of the selection order, starting at
                // the first visible one. A selection before that window becomes its first entry. A
                // selection more than four positions after it becomes its last entry: first
                // visible at position 2 and selection at 8 make the window start at position 4.
                if (pos < mi) {
                    item.firstVisibleTab = sm[pos];
                    return;
                }
                if (pos - 4 > mi) {
                    item.firstVisibleTab = sm[pos - 4];
                }
            }
        }
    }

    public final void showTooltip(Actor item) {
        Actor g = item == null ? resolveItem(getCurrentItem()) : item;
        // Only the first startup action is loaded, with this item as context. Nothing is loaded
        // when the list is null or empty.
        if (g.startupActions != null && g.startupActions.size() != 0) {
            String txt = (String) g.startupActions.elementAt(0);
            host.load(this, "t:slp:" + txt, null, 0, g);
        }
    }

}
