import java.util.Vector;

/**
 * Draws menu items and form elements, and moves the cursor and the focus
 * across a form.
 */
public final class CommandDispatcher
{
    private Application host = null;

    CommandDispatcher holder = null;

    Menu windowState = null;
    Vector windows;

    private byte progress = 0;
    byte stepOffset = 0;

    Object customData = null;
    byte[] buffer = null;

    private boolean busy = false;

    private int menuState = 0;

    private boolean transParent = false;

    private ImageRef highlight = null;

    /**
     * Draws one menu item inside its cell: background, marker and label.
     * The selected item gets a gradient background.
     */
    public final void paintItem(MenuItem templateItem, int index, Actor container, Graphics2 g) {

        if (index == -1 || container == null || g == null) {
            return;
        }

        // Paired with the restore in finally, so the saved state comes back even when drawing
        // throws and the exception is swallowed.
        g.save();

        try {

            // retrieve the element bounds (form-cell coordinates)
            int boundsBuffer[] = new int[4];
            // Fills boundsBuffer with x, y, width and height, in that order.
            measureElement(container, index, boundsBuffer);

            int x = boundsBuffer[0];
            int y = boundsBuffer[1];
            int w = boundsBuffer[2];
            int h = boundsBuffer[3];

            String label = null;

            // compute the marker position on the right
            int markerX = x + w - 14;
            // Centres the 4 px marker vertically; e.g. y 10 and h 20 give markerY = 10 + (16 >> 1)
            // = 18.
            int markerY = y + ((h - 4/* marker size */) >> 1);

            // Kept as 0 or 1 so it can index the two-entry colour arrays: entry 0 for plain items,
            // entry 1 for the selected one.
            int selectedItem = ((container.selected == index) ? 1 : 0);

            int shadowColor = 0x00000000;

            int[] activeBlur = null;
            int[] topHighlight = null;
            int[] bottomHightlight = null;

            int[] text = null;
            int highlight = 0x00000000;
            int[] markerColors = null;

            if (templateItem != null)
            {
                label = templateItem.text;
            }

            // Theme 1 leaves topHighlight null, so the top blend is skipped there, and its
            // bottomHightlight has a single entry.
            switch (Settings.theme) {
            case 0:
                shadowColor = 0x00F7F7F7;
                highlight = 0x00B9B9B9;
                activeBlur = new int[] { 0x001871DE, 0x00146AD7, 0x001164CD,
                        0x00105BC2, 0x000D53B6, 0x000A4BAB, 0x000743A0 };
                topHighlight = new int[] { 0x002A5496, 0x00589DF2 };
                bottomHightlight = new int[] { 0x000A51C4, 0x00002560 };
                markerColors = new int[] { 0x00000000, 0x00FFFFFF };
                text = new int[] { 0x007D7D7D, 0x00C5D9F3 };
                break;
            case 1:
                shadowColor = 0x000B0C10;
                highlight = 0x001B1C1F;
                bottomHightlight = new int[] { 0x001B1C1F };
                activeBlur = new int[] { 0x000D2960 };
                markerColors = new int[] { 0x0041474E, 0x0045659B };
                text = new int[] { 0x00505051, 0x003A598F };
                break;
            }

            // Text width is w minus the width of "  .." minus 18 (14 for the marker, 4 left
            // padding); e.g. w 120 with "  .." measuring 12 gives 90.
            int size = container.font;

            // compute the width left for the text
            int maxTextWidth = (w - Util
                    .measureText(size, "  ..")) - (14 + 4);

            if (selectedItem != 0)
            {
                /*
                 * Selected item
                 */

                // redraw the background
                g.fillGradient(activeBlur, x, y, w, h, true);

                // blend with the top area
                if (topHighlight != null) {
                    for (int i = 0; i < topHighlight.length; i++) {
                        g.setColor(topHighlight[i]);
                        g.drawLine(x, y + i, x + w, y + i, true);
                    }
                }

                // blend with the bottom area
                if (bottomHightlight != null) {
                    // Walks the array backwards, so the last entry lands on the bottom row; with
                    // theme 0, entry 1 goes on y + h - 1 and entry 0 on y + h - 2.
                    for (int i = bottomHightlight.length - 1, y1 = 0; i >= 0; i--, y1++) {
                        g.setColor(bottomHightlight[i]);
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
                g.setColor(host.images[24]);
                // host.images is used here as a colour table, not as images.
                g.fillRect(x, y, w, h, true);

                // line at the top
                g.setColor(shadowColor);
                g.drawLine(x, y, x + w - 1, y, true);

                // line at the bottom
                g.setColor(highlight);
                g.drawLine(x, y + h - 1, x + w - 1, y + h - 1, true);
            }

            // draw the marker
            g.graphics.setColor(text[(selectedItem != 0) ? 1 : 0/* foreground */]);
            // The marker takes its colour from the text array; style 0 draws marker kind 0 and any
            // other style draws kind 3.
            g.drawMarker(markerX, markerY, (templateItem.style == 0) ? (byte) 0
                    : (byte) 3, true);

            // text color
            g.setColor(markerColors[(selectedItem != 0) ? 1 : 0/* foreground */]);

            // The square at x + 4 and the label from x + 10 take their colour from markerColors,
            // and the label is wrapped to maxTextWidth.
            if (label != null) {

                // draw the petit square
                g.fillRect(x + 4, y + ((h - 2/* square size */) >> 1), 2, 2);

                // draw the text
                g.drawWrappedText(Util.wrapText(label,
                        maxTextWidth, size, null), x + 10, y,
                        maxTextWidth, h, 1, 2);
            }

        } catch (Exception e) {
        } finally {
            g.restore();
        }
    }

    /**
     * Draws a text element of a form, with a toggle image in front of the
     * text when the element is a toggle.
     */
    private void paintLabel(Graphics2 g, Actor form, int index) {
        // save context
        g.save();

        // retrieve the element props
        short x = form.xs[index];
        int y = form.ys[index];
        short w = form.widths[index];
        int h = form.heights[index];

        // get element
        Record e = (Record) form.children.elementAt(form.links[index]);

        // selected item ?
        int selectedItem = ((index == form.selected) ? 1 : 0);

        // drawable area
        int drawHeight = h;

        // room taken by the toggle image
        int buttonOrToggleHeight = (e.kind == 31) ? 18
                : 0;

        // compute the Y position of the toggle image
        int ty = y + ((drawHeight - buttonOrToggleHeight) >> 1);

        // data
        Object[] cell = (Object[]) e.values.elementAt(0);
        // values[0] holds the text at 0 and, for kind 31, a Boolean toggle state at 1.
        String text = (String) cell[0];

        // background fill color
        int fillColor = host.images[10];

        // The highlight starts 2 px right of the 18 px reserved for a toggle, so it never covers
        // the toggle image.
        if (selectedItem != 0) {
            // draw background
            g.setColor(fillColor);
            g.fillRect(x + buttonOrToggleHeight + 2, y, w - buttonOrToggleHeight - 2, h, true);
        }

        // check for toggle status and draw it
        if (e.kind == 31) {
            // ty centres the 18 px image; e.g. h 30 gives ty = y + 6.
            g.drawImage(((Boolean) cell[1]).booleanValue() ? host
                    .getImage(21/* switch on img */) : host
                    .getImage(20/* switch off img */), x, ty, 0x10 | 0x04);
        }

        // set the foreground
        g.setColor((selectedItem != 0) ? host.images[11/* foreground */]
                : host.images[48/* foreground */]);

        // draw the text
        g.drawText(text, x + buttonOrToggleHeight + 4, y, w
                - buttonOrToggleHeight - 6, h, 1,
                2, true);

        // restore context
        g.restore();
    }

    /**
     * Draws the horizontal lines of a form element: count, drawing mode and
     * color are read from the form data.
     */
    private static void paintLines(Graphics2 g, Actor form, int index) {
        // save context
        g.save();

        // data offset
        int doffset = form.dataOffsets[index];

        // retrieve the element props
        int lines = Util.readInt(form.data, doffset);
        // The element data holds three 4-byte ints in a row: line count, spacing flag, colour.
        doffset += 4;
        int space = Util.readInt(form.data, doffset);
        doffset += 4;
        int color = Util.readInt(form.data, doffset);

        // retrieve the element props
        int y = form.ys[index];
        short w = form.widths[index];

        g.setColor(color);

        // A count of zero or less draws nothing; spacing flag 1 selects mode 0 and any other value
        // mode 1, one line per row from y.
        for (int i = 0; i < lines; i++) {
            g.setMode((space == 1) ? 0x00
                    : 0x01);
            g.drawLine(0, y + i, w, y + i, true);
        }

        // restore context
        g.restore();
    }

    /**
     * Whether the step offset is positive.
     */
    private boolean hasPending() {
        // Only a positive offset counts; zero and negative values give false.
        if (stepOffset > 0) return true;
        return false;
    }

    /**
     * Public access to hasPending().
     */
    public final boolean isPending() {
        return hasPending();
    }

    /**
     * Draws the cursor image of the current form.
     */
    public final void paintCursor2(Graphics2 g) {
        // Copies nextState into pendingKind before drawing, so computeMove reads the state that
        // was last shown; kind 104 draws no cursor image.
        if (!Application.running) return;
        Actor form = resolveItem(getCurrentItem());
        form.pendingKind = form.nextState;
        if (form.isVisible()) {
            if (form.pendingKind == 104) return;
            g.drawImage(host.getImage(form.pendingKind), form.x - 6, form.y
                    - 2, 0x10 | 0x04);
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
        // window visible ?
        if (!form.isVisible()) return 0;

        Actor w = getCurrentItem();

        // back up the previous position
        int backupX = form.posX;
        int backupY = form.posY;

        // did the cursor position lie inside the view port before
        // the move ?
        boolean unsetAmbigious = false;

        // Records whether the cursor was inside the view port before the move; the final return
        // depends on it.
        if (!(unsetAmbigious = Util.pointInRect(form.posX,
                form.posY, form.scrollX, form.scrollY, form.viewWidth,
                form.viewHeight))) {
            // A cursor outside the view port is first moved to the view centre, so the move starts
            // from a visible point.
            form.posX = form.scrollX + (form.viewWidth >>> 1);
            form.posY = form.scrollY + (form.viewHeight >>> 1);
        }

        // At the top edge an up press first sets state 104 and flag 1; a second up press in state
        // 104 returns 2, but only with at least two screens.
        if (form.posY == 0) {
            if (mode == 1 && direction == 1) return 0;
            boolean initial = w.isActive();
            if (direction == 1) {
                if (initial) {
                    if (form.pendingKind == 104) {
                        if (host.screens.size() < 2) return 0;
                        return 2;
                    } else if (w.flag == 0) {
                        form.nextState = 104;
                        w.flag = 1;
                        return 1;
                    } else return 0;
                } else {
                    if (host.screens.size() < 2) return 0;
                    return 2;
                }
            } else if (direction == 6) {
                // Down in state 104 only sets the flag once and returns; any other case clears it
                // and moves normally.
                if (w.isActive()) {
                    if (w.flag == 0
                            && form.pendingKind == 104) {
                        w.flag = 1;
                        return 1;
                    } else w.flag = 0;
                }
            }
        }

        // unset the highlight flag
        w.flag = 0;

        // Any move made while in state 104 just leaves that state without moving the cursor.
        if (form.pendingKind == 104) {
            form.nextState = 100;
            return 1;
        }

        try {
            // small deviation
            int offsetX = (form.viewWidth >>> 4);
            int offsetY = (form.viewHeight >>> 4);

            // larger deviation
            int offsetX2 = (form.viewWidth >>> 3);
            int offsetY2 = (form.viewHeight >>> 3);

            // keep track whether something has changed
            boolean changed = false/* default */;

            // flush the state at first
            form.pendingKind = -1;

            // Mode 1 skips the search, so changed stays false and the fallback below always moves
            // the cursor freely.
            if (mode != 1) {

                // the query rect
                final int q[] = new int[4];

                // temporary hit list
                Vector hits = new Vector(10);

                switch (mode)
                {
                    case 0:

                        switch (direction)
                        {
                            // Up or down queries a 2 px wide strip of height 2 * offsetY above or
                            // below the cursor; e.g. posY 100 and offsetY 20 query rows 60 to 100
                            // for up.
                            case 1:
                            case 6:

                                // set the query rect
                                /* qx = */q[0] = form.posX;
                                /* qy = */q[1] = form.posY
                                        + ((direction == 1) ? -(2 * offsetY)
                                                : 0);
                                /* qw = */q[2] = 2;
                                /* qh = */q[3] = (2 * offsetY);

                                break;

                            case 2:
                            case 5:

                                // set the query rect
                                /* qx = */q[0] = form.posX
                                        - ((direction == 2) ? (2 * offsetX)
                                                : 0);
                                /* qy = */q[1] = form.posY;
                                /* qw = */q[2] = (2 * offsetX);
                                /* qh = */q[3] = 2;

                                break;
                        }

                        break;

                    // Mode 2 queries only the single pixel under the cursor.
                    case 2:

                        // set the the query rect
                        /* qx = */q[0] = form.posX;
                        /* qy = */q[1] = form.posY;
                        /* qw = */q[2] = 1;
                        /* qh = */q[3] = 1;

                        break;
                }

                /*
                 * Build the list of hit elements
                 */

                // current position
                int x = 0;
                int y = 0;
                int width = 0;
                int height = 0;

                // for each element
                for (int i = 0; i < form.childCount; i++) {

                    // element props
                    x = form.xs[i];
                    // Entries with zero width or height are skipped and never hit.
                    y = form.ys[i];
                    width = form.widths[i];
                    height = form.heights[i];

                    // hidden/invalid entry
                    if (width == 0/* invalid */|| height == 0/* invalid */) continue;

                    // element spread over several rows
                    if (x < 0 && Util.isVisibleType(form.types[i],
                            form.subtypes[i])) {
                        // retrieve the element
                        x = Math.abs(x);
                        // A negative x marks an element spread over rows; a negative link adds
                        // -link - 1 to its start.
                        if (form.links[i] < 0) {
                            x += -form.links[i] - 1;
                        }
                        y = Math.abs(y);
                        width = Math.abs(width);
                        height = Math.abs(height);

                        int ftoffset = form.dataOffsets[i];

                        // Skips 12 bytes in all to reach the encoded first-row height.
                        ftoffset += 4;

                        ftoffset += 4/* visual position */
                                + 4/* visual size */;

                        // retrieve the size of the first row
                        int firstRowLength = Util.decodeValue(Util
                                .readInt(form.data, ftoffset));

                        // first row
                        int tmpX = x;
                        int tmpY = y;
                        // The first row runs from x to the right content edge minus the margin.
                        int tmpW = form.contentWidth - x - form.margin;
                        int tmpH = firstRowLength;
                        if (Util
                                .fitsInBounds(q[0], q[1], q[2], q[3],
                                        tmpX, tmpY, tmpW, tmpH)) {
                            hits.addElement(new int[] { i, tmpX, tmpY,
                                    tmpW, tmpH });
                        }

                        // second row
                        if ((height - y) > (firstRowLength << 1)) {
                            // The middle row is tested only when height - y exceeds twice the
                            // first-row height.
                            tmpX = form.margin;
                            tmpY = y + (firstRowLength + form.gap);
                            tmpW = form.contentWidth - (form.margin << 1);
                            tmpH = firstRowLength - (y + firstRowLength);
                            if (Util.fitsInBounds(q[0], q[1], q[2],
                                    q[3], tmpX, tmpY, tmpW, tmpH)) hits
                                    .addElement(new int[] { i, tmpX, tmpY,
                                            tmpW, tmpH });
                        }

                        // third row
                        tmpX = form.margin;
                        // The last row starts at the margin; each matching row adds its own hit,
                        // so one element can appear up to three times.
                        tmpY = height;
                        tmpW = width - form.margin;
                        tmpH = firstRowLength;
                        if (Util
                                .fitsInBounds(q[0], q[1], q[2], q[3],
                                        tmpX, tmpY, tmpW, tmpH)) {
                            hits.addElement(new int[] { i, tmpX, tmpY,
                                    tmpW, tmpH });
                        }

                        // Spread elements never go through the selectable test below.
                        continue;
                    }

                    // element ?
                    if (Util.fitsInBounds(q[0], q[1], q[2], q[3], x, y,
                            width, height)) {

                        // A type 14 entry with bit 0 of its first data byte set that is hit
                        // resumes the scan at links[i]; links[i] must be greater than i for the
                        // scan to advance.
                        if (form.types[i] == 14
                                && (form.data[form.dataOffsets[i]] & 1) != 0) {
                            if (form.links[i] != -1) i = form.links[i]
                                    - 1/* index floor */;
                            else break;
                            continue;
                        }

                        if (Util.isSelectable(form.types[i],
                                form.subtypes[i])) {
                            hits.addElement(new int[] { i, x, y, width,
                                    height });
                        }

                    } else {
                        // A type 14 entry that is not hit skips to its link, and a link of zero or
                        // less ends the scan.
                        if (form.types[i] == 14) {
                            if (form.links[i] <= 0) break;
                            else i = form.links[i] - 1/* index floor */;
                            continue;
                        }
                    }
                }

                /* ------------------ build finished ------------------------------- */

                // keep track whether the cursor was moved
                int imposed = 0/* default */;

                // Only a strictly smaller distance replaces the best one, so on ties the later hit
                // wins.
                int bestDistance = Integer.MAX_VALUE;
                int bestIndex = -1;

                int hsize = hits.size();

                if (mode == 2) {
                    // select the last hit element
                    if (hsize > 0) {
                        // Mode 2 picks the last hit, which is the highest element index or its
                        // last row.
                        form.selected = (short) ((int[]) hits.elementAt(hsize - 1))[0];
                        form.nextState = 101;
                    } else {
                        form.selected = -1;
                        form.nextState = 100;
                    }

                    imposed = 1;

                } else if (mode == 0) {
                    // Hits are walked from last to first, so later elements take precedence.
                    for (int i = hsize - 1; i >= 0; i--) {

                        // visible element
                        int[] helement = (int[]) hits.elementAt(i);

                        // on the element
                        if (Util.pointInRect(backupX, backupY,
                                helement[1], helement[2], helement[3],
                                helement[4])) {

                            // wasn't the at this position before
                            if (helement[0] != form.selected) {
                                // set selection
                                form.selected = (short) helement[0];
                                // Selecting a new element under the old cursor keeps imposed at 0,
                                // so the placement block below still runs for this hit.
                                form.nextState = 101;

                                // previous selection
                                bestIndex = i;

                                // Stops at the first hit under the old cursor that is not yet
                                // selected.
                                break;
                            }

                            // whether we can move
                            boolean canMove = false/* yes / no */;

                            // move within the element
                            switch (direction) {
                            // Inside the already selected element the cursor steps by the small
                            // offset but never past the element edge.
                            case 1:
                                if ((form.posY - offsetY) >= helement[2]) {
                                    form.posY -= offsetY;
                                    canMove = true;
                                }
                                break;
                            case 2:
                                if ((form.posX - offsetX) >= helement[1]) {
                                    form.posX -= offsetX;
                                    canMove = true;
                                }
                                break;
                            case 5:
                                if ((form.posX + offsetX) <= (helement[1] + helement[3])) {
                                    form.posX += offsetX;
                                    canMove = true;
                                }
                                break;
                            case 6:
                                if ((form.posY + offsetY) <= (helement[2] + helement[4])) {
                                    form.posY += offsetY;
                                    canMove = true;
                                }
                                break;
                            }

                            if (canMove) {
                                form.nextState = 101;
                                imposed = 1;
                                break;
                            }

                        } else {
                            // Distances are taken from form.x and form.y, and may be negative; the
                            // smallest value wins.
                            switch (direction) {
                            case 1:
                                if ((y = form.y - helement[2]) < bestDistance) {
                                    bestDistance = y;
                                    bestIndex = i;
                                }
                                break;
                            case 2:
                                if ((x = form.x - (helement[1] + helement[3])) < bestDistance) {
                                    bestDistance = x;
                                    bestIndex = i;
                                }
                                break;
                            case 5:
                                if ((x = form.x - helement[1]) < bestDistance) {
                                    bestDistance = x;
                                    bestIndex = i;
                                }
                                break;
                            case 6:
                                if ((y = helement[2] - form.y) < bestDistance) {
                                    bestDistance = y;
                                    bestIndex = i;
                                }
                                break;
                            }
                        }
                    }
                }

                // The bestIndex check guards against an empty or shorter hit list.
                if ((imposed == 0 && bestIndex != -1)
                        && bestIndex < hits.size()) {
                    // index
                    int[] hit = (int[]) hits.elementAt(bestIndex);

                    // set focus
                    form.selected = (short) hit[0];
                    form.nextState = 101;

                    // adjust position according to
                    // previous position (if possible)
                    int ty = -1;
                    int tx = -1;
                    switch (direction) {
                    case 1:
                        // Keeps the query edge if it lies inside the hit; otherwise the cursor
                        // snaps 2 px inside the element.
                        if (Util.pointInRect(form.posX,
                                (ty = q[1]), hit[1], hit[2], hit[3],
                                hit[4])) form.posY = ty;
                        else {
                            form.posY = hit[2] + 2;
                            if (hit[1] > form.posX) form.posX = hit[1] + 2;
                            if ((hit[1] + hit[3]) < form.posX)
                                form.posX = hit[1] + hit[3] - 2;
                        }
                        break;
                    case 2:
                        if (Util.pointInRect((tx = q[0]),
                                form.posY, hit[1], hit[2], hit[3],
                                hit[4])) form.posX = tx;
                        else {
                            form.posX = hit[1] + 2;
                            if (hit[2] > form.posY) form.posY = hit[2];
                            if ((hit[2] + hit[4]) < form.posY)
                                form.posY = hit[2] + hit[4];
                        }
                        break;
                    case 5:
                        if (Util.pointInRect((tx = q[0] + q[2]),
                                form.posY, hit[1], hit[2], hit[3],
                                hit[4])) form.posX = tx;
                        else {
                            form.posX = hit[1] + hit[3] - 2;
                            if (hit[2] > form.posY) form.posY = hit[2];
                            if ((hit[2] + hit[4]) < form.posY)
                                form.posY = hit[2] + hit[4];
                        }
                        break;
                    case 6:
                        if (Util.pointInRect(form.posX,
                                (ty = q[1] + q[3]), hit[1], hit[2],
                                hit[3], hit[4])) form.posY = ty;
                        else {
                            // Going down, the cursor lands 3 px above the element bottom.
                            form.posY = hit[2] + hit[4] - 3;
                            if (hit[1] > form.posX) form.posX = hit[1] + 2;
                            if ((hit[1] + hit[3]) < form.posX)
                                form.posX = hit[1] + hit[3] - 2;
                        }
                        break;
                    }
                }

                // something changed ?
                if (imposed != 0 || bestIndex != -1) {
                    // A selection counts as a change even when the cursor itself stayed put.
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
                // Also taken when the cursor did not advance in the requested direction, so every
                // move in modes 0 and 1 makes progress.
                form.selected = -1;
                form.nextState = 100;

                if (direction == 2 || direction == 5) {
                    form.posX += ((direction == 2) ? -1
                                    : 1) * offsetX;
                }

                if (direction == 1 || direction == 6) {
                    form.posY += ((direction == 1) ? -1
                                    : 1) * offsetY;
                }
            }

            // max position in the working area
            int maxScrollX = form.contentWidth - 4;

            // Keeps the cursor 4 px inside the content; e.g. contentWidth 240 allows at most 236.
            if (form.posX > maxScrollX) form.posX = maxScrollX;
            else if (form.posX < 0) form.posX = 0;

            // Uses the view height when the content is shorter, so the cursor can still reach the
            // lower part of the view.
            int maxScrollY = Math.max(form.contentHeight, form.viewHeight)
                    - 4;

            if (form.posY > maxScrollY) form.posY = maxScrollY;
            else if (form.posY < 0) form.posY = 0;

            // scroll view port if required
            switch (direction) {
            case 1:
                // Scrolls by the cursor displacement once it enters the offsetY2 margin at the top
                // of the view, except near the content start.
                if (!(form.posY >= form.scrollY && (form.posY <= (offsetY2) || form.posY >= form.scrollY
                        + (offsetY2)))) {
                    scrollVerticalBy(form, form.posY - backupY);
                }
                break;
            case 2:
                if (!(form.posX >= form.scrollX && (form.posX <= (offsetX2) || form.posX >= form.scrollX
                        + offsetX2))) {
                    scrollHorizontalBy(form, form.posX - backupX);
                }
                break;
            case 5:
                if (!(form.posX < (form.scrollX + form.viewWidth)
                        && (form.posX >= Math.max(form.contentWidth,
                                form.viewWidth)
                                - (offsetX2) || form.posX <= (form.scrollX
                                + form.viewWidth - offsetX2)))) {
                    scrollHorizontalBy(form, form.posX - backupX);
                }
                break;
            case 6:
                // Scrolls down once the cursor nears the bottom of the view, except near the
                // content end.
                if (!(form.posY < (form.scrollY + form.viewHeight)
                        && (form.posY >= Math.max(form.contentHeight,
                                form.viewHeight)
                                - (offsetY2) || form.posY <= (form.scrollY
                                + form.viewHeight - offsetY2)))) {
                    scrollVerticalBy(form, form.posY - backupY);
                }
                break;
            }

        } catch (Exception e) {

        }

        // still at the same position ?
        if (unsetAmbigious && backupX == form.posX && backupY == form.posY) return 0;
        // An exception above leaves any fields it already changed; returns 0 only when the cursor
        // was in view and did not move.
        return 1;
    }

    /**
     * Scrolls the view port of the actor to the given position.
     */
    public final void moveTo(Actor actor, int posX, int posY) {
        applyScrollDelta(actor, posX, posY);
    }

    /**
     * Like moveTo, with the position taken minus the actor's offset.
     */
    public final void moveBy(Actor actor, int dX, int dY) {
        // Subtracts the actor offset first; e.g. dX 50 with offsetX 10 passes 40.
        applyScrollDelta(actor, dX - actor.offsetX, dY - actor.offsetY);
    }
}
