import java.util.Hashtable;

/**
 * Scrolling, selection and scrollbar/header painting for the items of a menu node.
 */
public final class CommandDispatcher {
    private Application app = null;

    Menu currentPanel = null;

    CommandDispatcher parent = null;

    CommandDispatcher childController = null;

    Menu activeMenu = null;

    private Hashtable attributeMap = new Hashtable();

    private byte state = 0;

    int color = 0;

    private int scale = 1;

    Object attachment = null;

    byte[] buffer = null;

    private boolean dirty = false;

    private boolean dirty2 = false;

    private boolean animationsDisabled = false;

    private int startY = 0;

    private static long lastTime = 0L;

    private int hoverIndex = 0;

    /** Thumb length of the vertical scrollbar drawn last. */
    private int verticalThumbSize = 0;

    /** Thumb length of the horizontal scrollbar drawn last. */
    private int horizontalThumbSize = 0;

    private byte tag = -1;

    private Actor activeScreen = null;

    private static int[] colorPalette = { 15398647, 14872055, 14149879, 14084087, 16777215, 6334422, 1586291,
            2895156, 2500654, 2303275, 2369068, 2763827, 3487552, 5921634 };

    /**
     * Moves the selection of the given item one step in the given direction,
     * scrolling the item instead when no selectable entry is reachable.
     *
     * @param item      The menu item whose entries are navigated.
     * @param direction Direction to move: 1 = forward, -1 = backward.
     * @param atEnd     1 to pick the geometrically nearest entry, 0 to take the next selectable one.
     */
    private void adjustSelection(Actor item, int direction, int atEnd) {
        // Items with a linked menu go on even with no entries, so the linked menu can take over
        // navigation. Otherwise an empty item is left unchanged.
        if (item.itemCount <= 0 && !item.hasLinkedMenu()) {
            return;
        }
        int j = item.selectedIndex;
        boolean retry = false;
        boolean wrapped = false;
        int stepCount = 0;
        short viewLength = item.viewLength;
        Actor current = null;
        boolean linked = false;

        /* Effective font height (fall back to the default font when the item's font is missing). */
        int fontHeight = InputUtil.fontHeight(InputUtil.lookupFont(item.fontRef) != null ? item.fontRef : app.defaultFont);

        if (item.hasLinkedMenu()) {
            // current stays null unless the item has a linked menu, and every later use of current
            // is guarded by linked.
            linked = (current = getCurrentItem()).isOpen() && current.isActive();
        }

        try {
            InputUtil.pause(5L);

            if (linked) {
                // navState 1 with no selection means the linked menu holds focus. A forward step
                // from state 0 hands focus to it, and a backward step in state 1 is ignored.
                if (current.navState == 0 && j == -1 && direction == 1) {
                    current.navState = 1;
                    return;
                }
                if (current.navState == 1 && j == -1 && direction == -1) {
                    return;
                }
            }

            /* No selection yet: start at the first (or last) entry that is not of type 11 or 14. */
            if (j < 0 && (!linked || current.navState != 1 || direction != -1)) {
                stepCount = 1;
                if (direction == 1) {
                    for (int i = 0; i < item.itemCount; i++) {
                        if (item.typeCodes[i] != 11 && item.typeCodes[i] != 14) {
                            j = i;
                            break;
                        }
                    }
                } else {
                    for (int i = item.itemCount - 1; i >= 0; i--) {
                        if (item.typeCodes[i] != 11 && item.typeCodes[i] != 14) {
                            j = i;
                            break;
                        }
                    }
                }
            }

            do {
                scan: {
                    // A negative position marks an entry whose extent is taken as |size| +
                    // fontHeight instead of position + size. The same rule recurs below.
                    if (item.itemCount != 0 && j != -1) {
                        int top = Math.abs(item.positions[j]);
                        check: {
                            int side;
                            if ((item.positions[j] >= 0 ? item.positions[j] + item.sizes[j]
                                    : Math.abs(item.sizes[j]) + fontHeight) < item.scrollOffset) {
                                side = -1;
                            } else {
                                if (top <= item.scrollOffset + viewLength) {
                                    break check;
                                }
                                side = 1;
                            }
                            /* Current entry is out of view: jump to a visible selectable entry. */
                            if (!retry) {
                                stepCount = 1;
                                if (direction == 1) {
                                    for (int i = 0; i <= item.itemCount - 1; i++) {
                                        // When the entry is off the top (side -1), a forward
                                        // search only accepts entries after j. When it is off the
                                        // bottom (side 1), a backward search only accepts entries
                                        // before j.
                                        if (isLineVisible(item, i, -1) && item.typeCodes[i] != 11
                                                && item.typeCodes[i] != 14 && item.sizes[i] != 0
                                                && item.crossSizes[i] != 0 && (side != -1 || i > j)) {
                                            j = i;
                                            break;
                                        }
                                    }
                                } else {
                                    for (int i = item.itemCount - 1; i >= 0; i--) {
                                        if (isLineVisible(item, i, -1) && item.typeCodes[i] != 11
                                                && item.typeCodes[i] != 14 && item.sizes[i] != 0
                                                && item.crossSizes[i] != 0 && (side != 1 || i < j)) {
                                            j = i;
                                            break;
                                        }
                                    }
                                }
                                // Steps back while moving onto j is blocked. stepCount 0 then
                                // means the resulting entry is taken as the selection directly.
                                while (InputUtil.isBlockedMove(item, j, j - direction)) {
                                    j -= direction;
                                    stepCount = 0;
                                }
                                if (stepCount == 0 && j != item.selectedIndex) {
                                    item.selectedIndex = (short) j;
                                    return;
                                }
                            }
                        }

                        /* Reference edge and cross position of the current selection. */
                        int edge = 0;
                        int cross = 0;
                        // With atEnd 1, forward moves measure from the bottom of the current
                        // selection and backward moves from its top. The cross position breaks
                        // ties between entries on the same row.
                        if (item.itemCount != 0 && atEnd == 1 && item.selectedIndex >= 0) {
                            int pos;
                            if ((pos = item.positions[item.selectedIndex]) > 0) {
                                if (direction == 1) {
                                    edge = pos + item.sizes[item.selectedIndex];
                                } else {
                                    edge = pos;
                                }
                                cross = item.crossPositions[item.selectedIndex];
                            } else {
                                if (direction == 1) {
                                    edge = Math.abs(item.sizes[item.selectedIndex]);
                                } else {
                                    edge = Math.abs(pos);
                                }
                                cross = Math.abs(item.crossPositions[item.selectedIndex]);
                            }
                        }

                        int nearest = -1;
                        int nearV = -1;
                        int nearH = -1;

                        /* Walk the entries, skipping blocked, empty or non-selectable ones. */
                        while (j >= 0 && j <= item.itemCount - 1) {
                            if (item.itemCount != 0) {
                                byte type = item.typeCodes[j];
                                byte subtype = item.subtypeCodes[j];
                                short crossPos = item.crossPositions[j];
                                int pos = item.positions[j];
                                short crossSize = item.crossSizes[j];
                                int size = item.sizes[j];
                                // stepCount starts at 0 when j is the old selection, so that entry
                                // is skipped and the next one is chosen. It starts at 1 when j
                                // came from a fresh search, so that entry is accepted.
                                if (stepCount++ > 0 && InputUtil.isSelectableType(type, subtype) && crossSize != 0
                                        && size != 0) {
                                    if (atEnd == 0 || retry) {
                                        break scan;
                                    }
                                    int crossAbs = Math.abs(crossPos);
                                    if (direction == 1) {
                                        int start;
                                        if ((start = Math.abs(pos)) >= edge) {
                                            // The first candidate past the edge fixes the nearest
                                            // row. Once a candidate on a different row appears,
                                            // the best entry recorded so far is taken.
                                            if (start != nearV && nearV != -1) {
                                                j = nearest;
                                                break scan;
                                            }
                                            int distance;
                                            // An entry within 5 pixels of the reference cross
                                            // position is accepted at once. Otherwise the entry
                                            // with the smallest cross distance on the nearest row
                                            // wins.
                                            if ((distance = Math.abs(crossAbs - cross)) < 5) {
                                                break scan;
                                            }
                                            if (distance >= nearH && nearH != -1) {
                                                j = nearest;
                                                break scan;
                                            }
                                            nearH = distance;
                                            nearV = start;
                                            nearest = j;
                                        }
                                    } else {
                                        int end;
                                        if ((end = pos > 0 ? pos + size : Math.abs(size)) < edge) {
                                            if (end != nearV && nearV != -1) {
                                                j = nearest;
                                                break scan;
                                            }
                                            int distance;
                                            if ((distance = Math.abs(crossAbs - cross)) < 5) {
                                                break scan;
                                            }
                                            if (distance >= nearH && nearH != -1) {
                                                j = nearest;
                                                break scan;
                                            }
                                            nearH = distance;
                                            nearV = end;
                                            nearest = j;
                                        }
                                    }
                                }
                                // Arguments are evaluated left to right, so the first is the old j
                                // and the second the stepped j. The empty body keeps stepping
                                // while the move is blocked.
                                while (InputUtil.isBlockedMove(item, j, j += direction)) {
                                }
                            }
                        }
                        // The walk ran off either end after recording a candidate, so that
                        // candidate is used.
                        if (nearest != -1 && j != nearest && atEnd == 1) {
                            j = nearest;
                        }
                    }
                }

                retry = false;
                if (j >= 0 && j <= item.itemCount - 1) {
                    if (linked) {
                        current.navState = 0;
                    }
                } else {
                    // A backward step past the first entry first resets the scroll to the top.
                    // Only when already at the top does it clear the selection and give focus to
                    // the linked menu.
                    if (linked) {
                        if (direction == -1) {
                            if (item.selectedIndex != -1) {
                                if (item.scrollOffset != 0) {
                                    item.offsetY = 0;
                                    item.scrollOffset = 0;
                                    return;
                                }
                                current.navState = 1;
                                item.selectedIndex = -1;
                                item.lastSelected = -1;
                                return;
                            }
                        } else if (current.navState == 1 && item.itemCount > 0) {
                            current.navState = 0;
                        }
                    }
                    /* Without the wrap flag (8) scroll by a quarter of the view instead. */
                    if (!InputUtil.hasFlag(item.styleFlags, 8)) {
                        // Example: viewLength 200 scrolls by 50 per step, negative when moving
                        // backward.
                        int increment = (viewLength >> 2) * direction;
                        scroll(item, 0, increment);
                        return;
                    }
                    ensureVisible(item);
                    retry = true;
                    // Wraps the index past either end, e.g. with 10 entries -1 becomes 9 and 10
                    // becomes 0. With itemCount 0 the modulo throws ArithmeticException, which the
                    // catch below absorbs.
                    j = (j + item.itemCount) % item.itemCount;
                    item.selectedIndex = (short) j;
                    wrapped = true;
                }
            } while (retry);

            // After a wrap, the visibility checks below are skipped because ensureVisible has
            // already scrolled to the opposite end.
            if (wrapped) {
                if (InputUtil.isSelectableType(item.typeCodes[j], item.subtypeCodes[j])) {
                    item.selectedIndex = (short) j;
                }
                return;
            }

            int top = Math.abs(item.positions[j]);
            int bottom;
            if ((bottom = item.positions[j] + item.sizes[j]) < 0) {
                bottom = Math.abs(item.sizes[j]) + fontHeight;
            }
            // An entry that is not visible yet is brought into view by scrolling rather than being
            // selected.
            if (!isLineVisible(item, j, -1)) {
                int increment = (viewLength >> 2) * direction;
                scroll(item, 0, increment);
                return;
            }
            // An entry less than one font height into the view in the direction of travel also
            // scrolls the view instead of being selected.
            if (Math.max(bottom - fontHeight, top) < item.scrollOffset && direction == -1
                    || Math.min(bottom, top + fontHeight) > item.scrollOffset + viewLength && direction == 1) {
                int increment = (viewLength >> 2) * direction;
                scroll(item, 0, increment);
                return;
            }
            if (InputUtil.isSelectableType(item.typeCodes[j], item.subtypeCodes[j])) {
                item.selectedIndex = (short) j;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Scrolls the item for a key press and updates the selection afterwards.
     *
     * @param context 1 to scroll by half a page.
     * @param swipe   Key code deciding the scroll direction.
     * @param item    Item being scrolled.
     */
    private void updateScroll(int context, int swipe, Actor item) {
        int one = item.offsetY;
        int two;
        int width;
        /* Kind 1023 is the full-screen node. */
        if (item.kind == 1023) {
            // The full-screen node always pages by a whole screen less one line, ignoring context.
            two = Application.screenHeight - InputUtil.fontHeight(app.defaultFont);
            width = Application.screenWidth;
        } else {
            two = item.viewLength;
            width = item.viewBreadth;
            if (context == 1) {
                two >>= 1;
                width >>= 1;
            }
        }

        // Codes 1 and 50 scroll vertically backward, 6 and 56 forward. Codes 2 and 52 scroll
        // horizontally backward, 5 and 54 forward. Any other code only runs the selection update
        // below.
        if (swipe != 1 && swipe != 6 && swipe != 50 && swipe != 56) {
            if (swipe == 2 || swipe == 5 || swipe == 52 || swipe == 54) {
                // One character advance of the default font is kept as overlap between horizontal
                // pages.
                int n = (width - InputUtil.charAdvance(app.defaultFont, '\u56fd')) * (swipe != 2 && swipe != 52 ? 1 : -1);
                scroll(item, n, 0);
            }
        } else {
            // Keeps one line plus gap as overlap, e.g. view 200, font height 16 and gap 2 give a
            // step of 181.
            int n = (two - (InputUtil.fontHeight(app.defaultFont) + item.gap + 1)) * (swipe != 1 && swipe != 50 ? 1 : -1);
            scroll(item, 0, n);
        }

        // The focused entry becomes the selection only if it is visible after the scroll.
        if (item.focusIndex != -1 && item.offsetY != -1 && isLineVisible(item, item.focusIndex, item.offsetY)) {
            item.selectedIndex = (short) item.focusIndex;
            if (item.needsRefresh()) {
                item.hitX = Math.abs(item.crossPositions[item.selectedIndex]);
                item.hitY = Math.abs(item.positions[item.selectedIndex]);
                item.stage = 101;
            }
        }

        /* Scroll did not move: at either end select the first or last selectable entry. */
        if (one == item.offsetY) {
            // Uses the same limit as scroll(), so offsetY equal to contentLength - two means the
            // scroll is clamped at the bottom.
            two = item.kind != 1023 ? (int) item.viewLength
                    : Application.screenHeight - (Application.fullHeight - Application.statusHeight);
            if (one == 0 || one == item.contentLength - two) {
                if (swipe == 1) {
                    for (int i = 0; i < item.itemCount; i++) {
                        if (InputUtil.isSelectableType(item.typeCodes[i], item.subtypeCodes[i])
                                && item.crossSizes[i] != 0) {
                            item.lastSelected = item.selectedIndex = (short) i;
                            return;
                        }
                    }
                    return;
                }
                if (swipe == 6) {
                    for (int i = item.itemCount - 1; i >= 0; i--) {
                        if (InputUtil.isSelectableType(item.typeCodes[i], item.subtypeCodes[i])
                                && item.crossSizes[i] != 0) {
                            item.lastSelected = item.selectedIndex = (short) i;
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
    private void ensureVisible(Actor item) {
        if (item.contentLength <= item.viewLength) {
            return;
        }
        // Shift binds looser than minus, so this compares against (contentLength - viewLength) /
        // 2. Example: content 400, view 100 gives 150.
        if (item.scrollOffset >= item.contentLength - item.viewLength >> 1) {
            scrollVertically(item, 0);
            return;
        }
        scrollToPosition(item, item.contentLength);
    }

    /**
     * Scrolls so that the given vertical position is at the bottom of the view.
     *
     * @param item Item being scrolled.
     * @param y    Target vertical position.
     */
    public final void scrollToPosition(Actor item, int y) {
        // Example: y 400, view 100 and margin 4 give an offset of 304.
        scrollVertically(item, y - item.viewLength + item.margin);
    }

    /**
     * Scrolls vertically to an absolute offset.
     *
     * @param item Item being scrolled.
     * @param y    Target vertical offset.
     */
    public final void scrollVertically(Actor item, int y) {
        int one = y - item.scrollOffset;
        scroll(item, 0, one);
    }

    /**
     * Performs vertical scrolling by a given offset.
     * @param item Item being scrolled.
     * @param n Number of pixels to scroll (negative scrolls up).
     */
    private void scrollVerticalBy(Actor item, int n) {
        scroll(item, 0, n);
    }

    /**
     * Performs horizontal scrolling by a given offset.
     * @param item Item being scrolled.
     * @param n Number of pixels to scroll horizontally (negative scrolls left).
     */
    private void scrollHorizontalBy(Actor item, int n) {
        scroll(item, n, 0);
    }

    /**
     * Moves the scroll offsets of the item by the given amounts, clamped to its content size.
     */
    private static void scroll(Actor item, int x, int y) {
        boolean fullScreenActive = (item.kind == 1023);
        if (x != 0) {
            item.offsetX += x;
            int maxScroll = fullScreenActive ? Application.panelWidth : (int) item.viewBreadth;
            int maxOffsetX;
            // The upper clamp runs before the lower one. When content is shorter than the view,
            // the maximum is negative and the offset still ends at 0.
            if (item.offsetX > (maxOffsetX = item.contentBreadth - maxScroll)) {
                item.offsetX = maxOffsetX;
            }
            if (item.offsetX < 0) {
                item.offsetX = 0;
            }
        }

        if (y != 0) {
            item.offsetY += y;
            int maxScroll = fullScreenActive
                    ? Application.screenHeight - (Application.fullHeight - Application.statusHeight)
                    : (int) item.viewLength;
            int maxOffsetY;
            if (item.offsetY > (maxOffsetY = item.contentLength - maxScroll)) {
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
        short[] s = null;
        try {
            s = new short[4];
            short numItems = item.itemCount;
            short numLines = item.lineCount;
            int four = 0;
            int five = numLines;
            int fromY = item.scrollOffset;
            int toY = item.scrollOffset + item.viewLength;
            int one = -1;
            int two = -1;
            // The sign of the scroll since the last range picks the direction in which the search
            // window is shifted.
            int carry = item.scrollOffset - item.prevScroll;

            if (item.rangeStart != -1 && item.rangeEnd != -1) {
                int k = InputUtil.fontHeight(app.defaultFont);
                // k approximates the lines per view, e.g. viewLength 200 and font height 18 give
                // 10.
                k = item.viewLength / (k + 2);
                if (carry > 0) {
                    four = item.rangeStart + (k >> 1);
                    five = item.rangeEnd + k;
                } else if (carry < 0) {
                    four = item.rangeStart - k;
                    five = item.rangeEnd - (k >> 1);
                } else if (carry == 0) {
                    four = item.rangeStart;
                    five = item.rangeEnd;
                }
                four = (four < 0 ? 0 : four);
                // five is capped at numLines - 1 because the loop reads lineStarts[i + 1].
                five = (five > numLines - 1 ? numLines - 1 : five);
            }

            for (int i = four; i < five; i++) {
                if (one == -1 && item.lineStarts[i] <= fromY && item.lineStarts[i + 1] >= fromY) {
                    one = i;      // Partially visible at first
                }
                if (i != numLines - 1) {
                    if (two == -1 && item.lineStarts[i] <= toY && item.lineStarts[i + 1] >= toY) {
                        two = i + 1;      // Partially visible at last
                    }
                } else if (two == -1) {
                    two = i;
                }
                if (one != -1 && two != -1) {
                    break;
                }
            }

            // A bound not found inside the window falls back to the first or last line.
            s[0] = (short) (one < 0 ? 0 : one);
            s[1] = (short) (two < 0 ? numLines - 1 : two);
            s[2] = item.lineEnds[s[0]] < 0 ? (short) 0 : item.lineEnds[s[0]];
            // two is never -1 here, because s[1] is then numLines - 1 and the first branch
            // applies.
            s[3] = (short) (s[1] >= numLines - 1 ? numItems - 1 : (int) item.lineEnds[two]);
            s[3] = s[3] < 0 ? (short) (numItems - 1) : s[3];
            return s;
        } catch (Exception e) {
        }
        // After an exception this returns the partially filled array, or null if it was never
        // allocated.
        return s;
    }

    /**
     * Paints the vertical and horizontal scrollbars of the current item.
     *
     * @param g Graphics wrapper providing drawing primitives.
     */
    public final void paintItems(Graphics2 g) {
        Actor item = getCurrentItem();
        Actor activeItem = resolveItem(getCurrentItem());
        if (item == null || activeItem == null) {
            return;
        }
        boolean two = item != activeItem;
        int topPad = item.margin;
        if (two) {
            topPad += activeItem.margin;
        }
        int color = Application.useCustomColor ? app.colors[18]
                : -1140850689 == activeItem.color ? Application.defaultColor : activeItem.color;
        short viewLength = activeItem.viewLength;

        Actor scrollBar = activeItem;
        if (scrollBar == null) {
            scrollBar = resolveItem(getCurrentItem());
        }
        /* Vertical bar at the right edge. */
        if (scrollBar != null && !InputUtil.hasFlag(scrollBar.displayFlags, 8)) {
            int sbX = Application.panelWidth - Application.borderWidth;
            byte scrollBarWidth = Application.borderWidth;
            // A linked item shorter than its view is treated as exactly one view long, so the
            // thumb fills the track.
            int itemsHeight = scrollBar.contentLength < viewLength && scrollBar.hasLinkedMenu() ? (int) viewLength
                    : scrollBar.contentLength;
            int posY = scrollBar.scrollOffset;
            verticalThumbSize = drawProgressBar(g, sbX, topPad, scrollBarWidth, viewLength, itemsHeight,
                    viewLength, posY, app, color, 0);
        }

        /* Horizontal bar at the bottom. */
        int offsetY = topPad + activeItem.bottomPad - Application.borderWidth;
        if (activeItem != null && activeItem.contentBreadth > activeItem.viewBreadth) {
            horizontalThumbSize = drawProgressBar(g, 0, offsetY, activeItem.viewBreadth, Application.borderWidth,
                    activeItem.contentBreadth, activeItem.viewBreadth, activeItem.extraLength, app, color, 1);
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
    private static int drawProgressBar(Graphics2 g, int x, int y, int w,
                                       int h, int totalLength,
                                       int viewLength, int scrollOffset,
                                       Application app, int color, int orientation) {
        // Content shorter than the view gets a plain track and a thumb length of 0.
        if (w <= 0 || totalLength < viewLength) {
            g.setColor(color);
            g.graphics.fillRect(x, y, w, h);
            return 0;
        }
        // The thumb is proportional but at least 10 pixels, e.g. track 200, view 200 and total 800
        // give 50.
        int hNew = Math.max(10, (1 == orientation ? w : h) * viewLength / totalLength);
        // Maps offset 0..(total - view) onto 0..(track - thumb), e.g. (200 - 50) * 600 / 600 = 150
        // at the end. The divisor is forced to 1 when both lengths are equal.
        int yNew = ((1 == orientation ? w : h) - hNew) * scrollOffset / ((totalLength - viewLength) == 0 ? 1 : (totalLength - viewLength));
        int newX = x, newY = y, hInner = 0, wInner = 0;
        if (0 == orientation) {
            newY += yNew;
            hInner = hNew;
            wInner = w;
        } else if (1 == orientation) {
            newX += yNew;
            hInner = h;
            wInner = hNew;
        }

        g.pushState();
        int[] gradColors = new int[] { app.colors[82], app.colors[83], app.colors[84] };

        /* Background. */
        g.pushState();
        g.setColor(color);
        // The horizontal track is widened by borderWidth so it also covers the corner under the
        // vertical bar.
        g.graphics.fillRect(x, y, w + (1 == orientation ? Application.borderWidth : (byte) 0), h);

        /* Foreground. */
        g.setColor(app.colors[13]);
        g.graphics.fillRect(newX, newY, wInner, hInner);

        g.setColor(app.colors[14]);
        // Together, the two inset rectangles leave only the four corner pixels in the outer color,
        // rounding the thumb.
        g.graphics.fillRect(newX, newY + 1, wInner, hInner - 2);
        g.graphics.fillRect(newX + 1, newY, wInner - 2, hInner);

        if (wInner > 4) {
            g.drawGradient(gradColors, newX + 1, newY + 1, wInner - 2, hInner - 2, false,
                    0 == orientation ? -1 : 1);
        } else {
            /* Narrow thumbs get two shaded lines instead of a gradient. */
            for (int i = 1; i <= 2; i++) {
                g.setColor(gradColors[i - 1]);
                if (0 == orientation) {
                    g.graphics.drawLine(newX + i, newY + 1, newX + i, newY + hInner - 2);
                } else if (1 == orientation) {
                    g.graphics.drawLine(newX + 1, newY + i, newX + wInner - 2, newY + 1);
                }
            }
        }
        g.popState();

        return hNew;
    }

    /**
     * Paints the header of the current item: its image, its title and, when enabled, a status label.
     *
     * @param g Graphics wrapper providing drawing primitives.
     */
    public final void paintHeader(Graphics2 g) {
        Actor item = resolveItem(getCurrentItem());
        int bottom = Application.headerBounds[1];
        int top = Application.headerBounds[0];
        if (item != null && Application.headerHeight != 0) {
            int left;
            int x = left = 4 + InputUtil.charAdvance(app.defaultFont, '\u987e');
            int height = bottom - top;
            if (item.image != null) {
                int width = item.image.getWidth();
                int imageHeight;
                // Centers a shorter image, e.g. height 30 and image 20 give an offset of 5. Shift
                // binds looser than minus.
                int offset = (imageHeight = item.image.getHeight()) >= height ? 0 : height - imageHeight >> 1;
                g.saveClip();
                g.graphics.setClip(left, top - 2, width + 1, height);
                // Anchor 20 is TOP | LEFT in MIDP Graphics.
                g.graphics.drawImage(item.image, left, offset + top, 20);
                g.restoreClip();
                x = left + (width + 1);
            }
            // The title width is reduced by the left inset on both sides.
            int textWidth = Application.panelWidth - left - x;
            int clipWidth = Application.panelWidth - x;
            String label;
            if (Application.showStatusLabel && !Application.isEditing() && (label = labelFor(1)) != null) {
                int labelWidth = InputUtil.stringWidth(InputUtil.resolveFont(g.getFont()), label) + 4;
                g.pushState();
                g.useFont(app.defaultFont);
                g.setColor(app.colors[7]);
                g.drawText(label, Application.panelWidth - labelWidth + 2, top + 2, textWidth, height - 4, 1, 2, false);
                g.popState();
                // The label occupies the right end of the header, so the title width and clip
                // shrink by its width.
                textWidth -= labelWidth;
                clipWidth -= labelWidth;
            }
            g.saveClip();
            g.graphics.setClip(x, top - 2, clipWidth, height);
            String title;
            if (InputUtil.isEmpty(title = item.getTitle())) {
                title = app.defaultTitle;
            }
            g.pushState();
            g.setColor(app.colors[6]);
            g.setFont(InputUtil.lookupFont(app.defaultFont));
            g.drawText(InputUtil.truncate(title, textWidth, app.defaultFont, "...."), x, top + 2, textWidth,
                    height - 4, 1, 2, false);
            g.popState();
            g.restoreClip();
        }
    }

    /**
     * Paints the primary menu node when it is in display mode 1.
     *
     * @param g Graphics wrapper providing drawing primitives.
     */
    public final void paintMenu(Graphics2 g) {
        Menu menu;
        if ((menu = getPrimaryNode()) == null) {
            return;
        }
        if (menu.displayMode != 1) {
            return;
        }
        // Limits painting to the area above headerTop + headerHeight.
        g.graphics.setClip(0, 0, Application.panelWidth, Application.headerTop + Application.headerHeight);
        g.pushState();
        g.setFont(InputUtil.lookupFont(app.defaultFont));
        menu.paint(g);
        g.popState();
    }
}
