import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class CommandDispatcher {

    private Application host = null;

    Menu currentPanel = null;

    CommandDispatcher parent = null;
    CommandDispatcher childController = null;
    Menu activeMenu = null;
    Vector items;

    private Hashtable attributeMap = new Hashtable();

    Resources display = null;

    private byte state = 0;

    byte count = 0;

    String label = null;

    int color = 0;

    LayoutNode hook = null;

    Object attachment = null;

    byte[] buffer = null;

    private boolean dirty = false;

    private boolean dirty2 = false;

    private boolean animationsDisabled = false;

    private int startX = 0;
    private int startY = 0;

    private int hoverIndex = 0;

    private byte actionCode;

    private byte fillIndex = -1;
    private byte colorIndex = -1;

    private Object dropItem = null;

    public byte alignment = 0;


    /**
     * With a rect it fills rect and returns null; with a null rect it returns a new {x, y, width,
     * height}.
     */
    private static int[] measureElement(Actor actor, int i, int[] rect) {
        int x = actor.left[i];
        int y = actor.top[i];
        int width = actor.width[i];
        int height = actor.height[i];
        byte type = actor.type[i];
        byte subtype = actor.subtype[i];

        boolean checked = InputUtil.isCheckable(type, subtype);

        // A negative width marks an element spanning the whole cell
        if (width < 0) {
            // y and height come in negated here. For example, top -10 and height -40 give y 10 and
            // height 30, plus the height of the font read from the data.
            x = 0;
            y = Math.abs(y);
            width = actor.cell;
            height = Math.abs(height) - y;

            int offset = actor.dataOffset[i];
            if (checked) {
                offset += 4;
            }
            // The font key sits 8 bytes into the element data, or 12 when the element is
            // checkable.
            offset += 8;
            int fontSize = InputUtil.readInt(actor.data, offset);
            height += InputUtil.fontHeight(fontSize);
        }

        // Checkable elements grow by 2 pixels on each side.
        if (checked) {
            width += 4;
            x -= 2;
        }

        // These elements span the full row width and get one extra pixel of height.
        if (type == 44 || type == 12 && subtype == -120) {
            x = 0;
            width = Application.rowWidth;
            height++;
        }

        if (type == 27) {
            x -= 4;
        }

        if (rect != null) {
            rect[0] = x;
            rect[1] = y;
            rect[2] = width;
            rect[3] = height;
        }

        // Framed elements grow by one pixel on every side.
        if (InputUtil.isFramed(type, subtype)) {
            rect[0]--;
            rect[1]--;
            rect[2] += 2;
            rect[3] += 2;
        }

        if (rect == null) {
            return new int[]{x, y, width, height};
        } else {
            return null;
        }
    }

    private final void paintRegions(Graphics2 g2, Actor actor, Vector regions, int flags) {
        if (regions == null || regions.size() == 0) return;
        actor.ensureLayout();

        if (actor.data == null) {
            g2.setFill(Application.colorNone);
            g2.fillRect(actor.clipX, actor.clipY, actor.cell, actor.clipHeight, true);
            return;
        }

        int startIndex = 0;
        int endIndex = 0;

        int[] rect = new int[4];
        int[] clip = new int[4];

        // -1140850689 is treated as no colour, here and for per-item colours below. High contrast
        // also forces colorNone.
        int backgroundColor = (actor.bgColor == -1140850689 || Application.highContrast) ? Application.colorNone : actor.bgColor;

        g2.push();
        g2.setFill(backgroundColor);

        // Flag 4 clears only the first region, using Application.boxSize as its width.
        if (InputUtil.hasFlag(flags, 4)) {
            int[] region = (int[]) regions.elementAt(0);
            g2.fillRect(region[0], region[1], Application.boxSize, region[3], true);
        } else {
            int count = regions.size();
            for (int i = 0; i < count; i++) {
                int[] region = (int[]) regions.elementAt(i);
                g2.fillRect(region[0], region[1], region[2], region[3], true);
            }
        }
        g2.pop();

        int startRow, endRow;

        // The visible-range path also records firstIndex, lastIndex and lastClipY on the actor.
        if (InputUtil.isWholeRange(actor)) {
            startIndex = 0;
            endIndex = actor.itemCount - 1;
            startRow = 0;
            endRow = actor.rowCount - 1;
        } else {
            short[] visible = computeVisibleRange(actor);
            actor.lastClipY = actor.clipY;
            startIndex = actor.firstIndex = visible[0];
            endIndex = actor.lastIndex = visible[1];
            startRow = visible[2];
            endRow = visible[3];
        }

        if (!Application.highContrast) {
            for (int i = startIndex; i <= endIndex; i++) {
                int colorRef = actor.colors[i];
                if ((colorRef != -1140850689)) {
                    int top = actor.offsets[i];
                    int left = 0;
                    int height = actor.cell;
                    // An item's extent runs to the next item's offset; the last item runs to
                    // endOffset.
                    int width = (i == actor.itemCount - 1) ? (actor.endOffset - top) : (actor.offsets[i + 1] - top);

                    for (int r = 0; r < regions.size(); r++) {
                        int[] region = (int[]) regions.elementAt(r);
                        boolean hit = InputUtil.intersects(region[0], region[1], region[2], region[3], left, top, height, width, clip);
                        if (hit) {
                            g2.setFill(colorRef);
                            g2.fillRect(clip[0], clip[1], clip[2], clip[3], true);
                        }
                    }
                }
            }
        }

        g2.setStroke(actor.palette);
        g2.push();
        int i = startRow;
        int count = regions.size();
        // Exceptions are caught outside the row loop, so end and pop still run when a row throws.
        // The rows after it are not painted.
        g2.begin();
        try {
            rows:
            for (; i <= endRow; i++) {
                rect[3] = 0;
                rect[2] = 0;
                rect[1] = 0;
                rect[0] = 0;
                measureElement(actor, i, rect);
                // Elements with zero width or height are skipped.
                if (rect[2] == 0 || rect[3] == 0) {
                    continue;
                }

                boolean hit = false;
                int k = 0;
                while (true) {
                    if (k < count) {
                        int[] region = (int[]) regions.elementAt(k);
                        hit = InputUtil.intersects(rect, region, clip);
                        if (!hit) {
                            k++;
                            continue;
                        }
                        // An element that meets several regions is painted once per region, each
                        // time clipped to that intersection. Type 14 elements are never painted;
                        // they only steer the row loop.
                        if (actor.type[i] != 14) {
                            g2.setClip(clip[0], clip[1], clip[2], clip[3]);

                            int clipX = clip[0];
                            int clipY = clip[1];
                            int clipW = clip[2];
                            int clipH = clip[3];

                            try {
                                byte type = actor.type[i];
                                byte subtype = actor.subtype[i];

                                if (type == 0) {
                                    paintItem(i, actor, g2, host, clipX, clipY, clipW, clipH);
                                } else if (type == 4) {
                                    if (subtype == 0) {
                                        paintItem(i, actor, g2, host, clipX, clipY, clipW, clipH);
                                    } else if (subtype == 6) {
                                        paintItem(g2, actor, i, flags);
                                    }
                                } else if (type == 6) {
                                    paintItem(g2, actor, i, flags);
                                } else if (type == 11) {
                                    if (!Application.highContrast) {
                                        int offset = actor.dataOffset[i];
                                        int color = InputUtil.readInt(actor.data, offset);
                                        if (color != -1) {
                                            g2.push();
                                            int left = actor.left[i];
                                            int top = actor.top[i];
                                            int width = actor.width[i];
                                            int height = actor.height[i];
                                            g2.setFill(color);
                                            g2.fillRect(left, top, width, height, true);
                                            g2.pop();
                                        }
                                    }
                                } else if (type == 27) {
                                    paintLines(g2, actor, i);
                                } else if (type == 44) {
                                    paintItem((MenuEntry) actor.menuItems.elementAt(actor.refs[i]),
                                            i,
                                            actor,
                                            g2);
                                } else if (type == -120) {
                                    MenuCache.paintItem(g2, actor, i, host);
                                } else if (type == -121) {
                                    Permissions.paintItem(g2, actor, i, host.intTable[10], host);
                                } else if (type == -122 || type == -123) {
                                    // Type -122 and -123 elements paint only when hook is a
                                    // Connection.
                                    if (hook != null) {
                                        if (hook instanceof Connection) {
                                            ((Connection) hook).paintHook(type, g2, actor, i);
                                        }
                                    }
                                } else if (type == 12) {
                                    // Subtype 7 paints nothing.
                                    if (subtype != 7) {
                                        short recIndex = actor.refs[i];
                                        Record record = (Record) actor.records.elementAt(recIndex);

                                        switch (subtype) {
                                            case -120:
                                                paintTab(i, record, actor, g2);
                                                break;
                                            case 8: {
                                                paintItem(g2, actor, i, flags);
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
                                                g2.push();
                                                int left = actor.left[i];
                                                int top = actor.top[i];
                                                int width = actor.width[i];
                                                int height = actor.height[i];
                                                g2.setFill(host.intTable[44]);
                                                // The fill is inset by one pixel so the border drawn
                                                // afterwards sits on the edge.
                                                g2.fillRect(left + 1, top + 1, width - 2, height - 2, true);
                                                if (text != null && text.length() > 0) {
                                                    g2.setFill(host.intTable[43]);
                                                    int fit = InputUtil.fitLength(text, width - 10, actor.palette);
                                                    String shown;
                                                    // Subtype 1 always shows the same fixed mask
                                                    // whatever the text length. Other text is cut to fit
                                                    // width minus 10, and ".." is appended when cut.
                                                    if (subtype != 1) {
                                                        if (fit != text.length()) {
                                                            shown = InputUtil.concat(text.substring(0, fit), "..");
                                                        } else {
                                                            shown = text;
                                                        }
                                                    } else {
                                                        shown = "*********";
                                                    }
                                                    g2.setStroke(actor.palette);
                                                    g2.drawText(shown, left + 5, top, width - 10, height, 1, 2);
                                                }
                                                g2.setFill(host.intTable[40]);
                                                g2.drawRect(left, top, width, height);
                                                g2.pop();
                                            }
                                            break;
                                            case 14: {
                                                paintGroupHeader(g2, actor, record, i);
                                            }
                                            break;
                                            case -121: {
                                                paintHeader(g2, actor, record, i);
                                            }
                                            break;
                                            case 3: {
                                                // record.flag picks between two image indexes, and
                                                // high contrast uses a separate pair.
                                                if (!Application.highContrast) {
                                                    g2.drawImage(record.flag ? host.getImage(19) : host.getImage(18), actor.left[i], actor.top[i], 0);
                                                } else {
                                                    g2.drawImage(record.flag ? host.getImage(39) : host.getImage(38), actor.left[i], actor.top[i], 0);
                                                }
                                            }
                                            break;
                                            case 2: {
                                                if (!Application.highContrast) {
                                                    g2.drawImage(record.flag ? host.getImage(21) : host.getImage(20), actor.left[i], actor.top[i], 0);
                                                } else {
                                                    g2.drawImage(record.flag ? host.getImage(41) : host.getImage(40), actor.left[i], actor.top[i], 0);
                                                }
                                            }
                                            break;
                                            case 6:
                                            case 61:
                                            case 62:
                                                paintHeader(g2, actor, record, i);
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
                            k++;
                            continue;
                        }
                    }

                    // Type 14 elements may jump ahead to the row stored in refs
                    if (hit) {
                        // A type 14 element that meets a region and has bit 0 of its first data
                        // byte set jumps to the row in refs. The loop's increment lands on that
                        // row, so refs of 20 sets i to 19. A refs of -1 ends all rows.
                        if (actor.type[i] == 14 && (actor.data[actor.dataOffset[i]] & 1) != 0) {
                            if (actor.refs[i] != -1) {
                                i = actor.refs[i] - 1;
                                break;
                            }
                            break rows;
                        }
                        break;
                    }
                    // A type 14 element that misses every region skips ahead the same way when
                    // refs is positive. Otherwise painting stops at this row.
                    if (actor.type[i] == 14) {
                        if (actor.refs[i] > 0) {
                            i = actor.refs[i] - 1;
                            break;
                        }
                        break rows;
                    }
                    break;
                }
            }
        } catch (Exception ex) {
        }
        g2.end();

        g2.pop();
    }

    /**
     * When s is true, only the given rectangle is repainted. Otherwise the regions are the border
     * box and the hit areas of the selection, plus those of the focus when it differs.
     */
    private final void paintBounds(Graphics2 g2, Actor actor, int x, int y, int width, int height, boolean s) {
        Vector regions = new Vector(10);
        int flags = s == true ? 4 : 0;

        if (s) {
            regions.addElement(new int[]{x, y, width, height});
        } else {
            if (actor.hasBorder())
                regions.addElement(new int[]{actor.anchorX - 6, actor.anchorY - 2, 22, 22});

            collectHits(actor, regions, actor.selection);
            if (actor.focusIndex != actor.selection) {
                collectHits(actor, regions, actor.focusIndex);
            }
        }
        // Flag 2 is always added, and flag 4 only when s is true.
        paintRegions(g2, actor, regions, flags | 2);
        regions.removeAllElements();
    }

    /**
     * Reads its element data in order from dataOffset: 4 skipped bytes when checkable, then the
     * colour, underline flags, font key and char index, then an index into actor.intTable. An
     * index out of range, or a null entry, draws nothing. Any exception also ends the call
     * silently.
     */
    private static void paintItem(int i, Actor actor, Graphics2 g2, Application host, int x, int y, int width, int height) {
        char[] chars = null;
        int[] rect = null;

        try {
            boolean focus = false;
            int color = -1;

            int offset = actor.dataOffset[i];
            byte type = actor.type[i];
            byte subtype = actor.subtype[i];
            boolean checked = InputUtil.isCheckable(type, subtype);
            boolean inside = false;
            boolean underline = false;
            int alignment = -1;
            boolean highlighted = (actor.selected != -1) && actor.selected == i;

            if (checked) {
                offset += 4;
            }

            color = InputUtil.readInt(actor.data, offset);
            offset += 4;

            // Marker colours are replaced by theme colours
            if ((color != 260985 || actor.mode != 1) && color != 13639824) {
                if (color != -1577058305 && (!Application.highContrast || checked)) {
                    if (color == -1560281089 || Application.highContrast && checked) {
                        color = host.intTable[48];
                    }
                } else {
                    color = host.intTable[47];
                }
            }

            underline = (InputUtil.readInt(actor.data, offset) & 0x01) == 0x01;
            offset += 4;
            alignment = InputUtil.readInt(actor.data, offset);
            offset += 4;
            focus = (i == actor.focusIndex || InputUtil.isSameFocus(actor, actor.focusIndex, i));
            int charIndex = InputUtil.readInt(actor.data, offset);
            offset += 4;

            if (actor.chars != null) {
                if (charIndex >= 0 && charIndex < actor.chars.size()) {
                    chars = (char[]) actor.chars.elementAt(charIndex);
                }
            }

            int index = InputUtil.readIndex(actor.data, offset);

            rect = null;
            if (index < actor.intTable.length && index >= 0) {
                rect = (int[]) actor.intTable[index];
            }

            if (rect == null) {
                return;
            }

            Font font = g2.getFont();
            int height2 = InputUtil.fontHeight(alignment);
            if (InputUtil.fontFor(alignment) != null)
                g2.setFont(InputUtil.fontFor(alignment));

            int fillColor;
            // A focused element uses intTable[22] when it is also the selected one, and
            // intTable[12] otherwise. An unfocused element takes its colour through colorRef.
            if (focus) {
                fillColor = (highlighted == true) ? host.intTable[22] : host.intTable[12];
            } else {
                fillColor = actor.colors[actor.colorRef[i]];
            }

            // In high contrast only focused elements keep a fill.
            if (fillColor == -1140850689 || (!focus && Application.highContrast)) {
                fillColor = Application.colorNone;
            }

            // A single-line element is drawn only when it lies inside the clip given by x, y,
            // width and height.
            if (rect.length <= 1) {
                inside = InputUtil.isInside(actor.left[i], actor.top[i],
                        actor.cell, InputUtil.fontHeight(alignment),
                        x, y, width, height);

                if (focus) {
                    g2.setFill(fillColor);
                    g2.drawRect(actor.left[i] - 2, actor.top[i],
                            InputUtil.textWidth(alignment, chars) + 4,
                            height2);
                    g2.fillRect(actor.left[i] - 1, actor.top[i],
                            InputUtil.textWidth(alignment, chars) + 2,
                            height2, true);

                    if (focus) {
                        // Focused text in high contrast that is also selected uses 3635230; other
                        // focused text uses intTable[11].
                        color = (Application.highContrast && highlighted) ? 3635230 : host.intTable[11];
                    }
                }

                g2.setFill(color);

                if (inside) {
                    g2.drawChars(chars, 0, chars.length, actor.left[i], actor.top[i]);
                    if (underline)
                        g2.drawLine(actor.left[i],
                                actor.top[i] + (actor.height[i] >> 1),
                                actor.left[i] + actor.width[i] - 1,
                                actor.top[i] + (actor.height[i] >> 1),
                                true);
                }
            } else {
                // Wrapped text: rect holds the line count followed by the line break offsets
                g2.setFill(color);
                int indent = 0;
                // A negative refs encodes an extra indent for continuation lines. A refs of -3
                // gives an indent of 2.
                if (actor.refs[i] < 0) {
                    indent = -actor.refs[i] - 1;
                }

                int x2 = -actor.left[i];
                int y2 = -actor.top[i];
                int extraLineByWrapper = rect[rect.length - 1];
                int start = 0;
                int length = 0;

                // rect[0] is one more than the number of lines drawn. For example, rect[0] of 3
                // draws two lines, ending at offsets rect[1] and rect[2].
                for (int k = 1; k < rect[0]; k++) {
                    inside = InputUtil.isInside(x2, y2,
                            actor.cell, InputUtil.fontHeight(alignment),
                            x, y, width, height);
                    length = InputUtil.textWidth(alignment, chars, start, rect[k] - start);
                    if (focus && inside) {
                        g2.setFill(fillColor);
                        g2.drawRect(x2 - 2, y2, length + 4, height2);
                        g2.fillRect(x2 - 1, y2, length + 2, height2, true);

                        if (focus) {
                            color = host.intTable[11];
                        }
                        g2.setFill(color);
                    }

                    if (inside) {
                        g2.drawChars(chars, start, rect[k] - start, x2, y2);
                        if (underline) {
                            g2.drawLine(x2, y2 + (height2 >> 1), x2 + length - 1, y2 + (height2 >> 1), true);
                        }
                    }

                    start = rect[k];
                    // Every line after the first starts at Config.indent plus that indent.
                    x2 = Config.indent + indent;
                    // When the last rect entry is not -1, it replaces the font height for the
                    // first line advance only, and is then cleared.
                    if (extraLineByWrapper != -1) {
                        y2 += (extraLineByWrapper + actor.lineGap);
                        extraLineByWrapper = -1;
                    } else {
                        y2 += (InputUtil.fontHeight(alignment) + actor.lineGap);
                    }
                }
            }

            // The font is restored only when a font was set for this key.
            if (InputUtil.fontFor(alignment) != null) {
                g2.setFont(font);
            }
        } catch (Exception ex) {
            return;
        }
    }


}
