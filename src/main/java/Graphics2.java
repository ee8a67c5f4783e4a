import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing helper around a MIDP Graphics.
 *
 * The raw graphics field is never translated: it works in screen coordinates. Calls whose
 * trailing boolean is false do the same. Calls whose trailing boolean is true, or which have no
 * boolean, work in content coordinates, shifted by the origin that setOrigin(x, y) sets.
 * The clip always lives in the raw graphics; the clip getters and setters here take content
 * coordinates.
 */
public final class Graphics2 {

    private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

    /** The wrapped MIDP graphics, in screen coordinates. */
    public Graphics graphics;

    /** Content origin set by setOrigin. */
    private int originX;
    private int originY;

    /** pushState stack: colour, stroke, clip x, y, w, h per entry, plus the font. */
    private int[] states = new int[6 * 8];
    private Font[] fonts = new Font[8];
    private int stateDepth;

    /** pushClip stack: clip x, y, w, h per entry. */
    private int[] clips = new int[4 * 8];
    private int clipDepth;

    public Graphics2(Graphics graphics) {
        this.graphics = graphics;
    }

    private static int[] grow(int[] a, int need) {
        if (need <= a.length) {
            return a;
        }
        int[] b = new int[a.length * 2];
        System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }

    /** Saves colour, font, stroke style and clip. */
    public void pushState() {
        Graphics g = graphics;
        int i = stateDepth * 6;
        states = grow(states, i + 6);
        if (stateDepth >= fonts.length) {
            Font[] f = new Font[fonts.length * 2];
            System.arraycopy(fonts, 0, f, 0, fonts.length);
            fonts = f;
        }
        states[i] = g.getColor();
        states[i + 1] = g.getStrokeStyle();
        states[i + 2] = g.getClipX();
        states[i + 3] = g.getClipY();
        states[i + 4] = g.getClipWidth();
        states[i + 5] = g.getClipHeight();
        fonts[stateDepth++] = g.getFont();
    }

    /** Restores what the matching pushState saved. */
    public void popState() {
        if (stateDepth == 0) {
            return;
        }
        Graphics g = graphics;
        int i = --stateDepth * 6;
        g.setColor(states[i]);
        g.setStrokeStyle(states[i + 1]);
        g.setClip(states[i + 2], states[i + 3], states[i + 4], states[i + 5]);
        g.setFont(fonts[stateDepth]);
        fonts[stateDepth] = null;
    }

    /** Saves the clip. */
    public void pushClip() {
        Graphics g = graphics;
        int i = clipDepth++ * 4;
        clips = grow(clips, i + 4);
        clips[i] = g.getClipX();
        clips[i + 1] = g.getClipY();
        clips[i + 2] = g.getClipWidth();
        clips[i + 3] = g.getClipHeight();
    }

    /** Restores the clip saved by the matching pushClip. */
    public void popClip() {
        if (clipDepth == 0) {
            return;
        }
        int i = --clipDepth * 4;
        graphics.setClip(clips[i], clips[i + 1], clips[i + 2], clips[i + 3]);
    }

    /** Sets the content origin (it does not add to the previous one). */
    public void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    public void clipRect(int x, int y, int w, int h) {
        graphics.clipRect(x + originX, y + originY, w, h);
    }

    public void setClip(int x, int y, int w, int h) {
        graphics.setClip(x + originX, y + originY, w, h);
    }

    public int getClipX() {
        return graphics.getClipX() - originX;
    }

    public int getClipY() {
        return graphics.getClipY() - originY;
    }

    public int getClipWidth() {
        return graphics.getClipWidth();
    }

    public int getClipHeight() {
        return graphics.getClipHeight();
    }

    public void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    /** Stroke style for lines: Graphics.SOLID (0) or Graphics.DOTTED (1). */
    public void setStrokeStyle(int mode) {
        graphics.setStrokeStyle(mode == Graphics.DOTTED ? Graphics.DOTTED : Graphics.SOLID);
    }

    public void setFont(Font font) {
        graphics.setFont(font != null ? font : Font.getDefaultFont());
    }

    /** Selects a font by font id. */
    public void setFont(int id) {
        setFont(InputUtil.lookupFont(id));
    }

    public Font getFont() {
        return graphics.getFont();
    }

    /** The font id (see InputUtil) of the current font. */
    public int getFontId() {
        Font f = graphics.getFont();
        return f == null ? Application.font : f.getFace() | f.getStyle() | f.getSize();
    }

    /** Line with inclusive end points. */
    public void drawLine(int x1, int y1, int x2, int y2, boolean content) {
        int dx = content ? originX : 0;
        int dy = content ? originY : 0;
        graphics.drawLine(x1 + dx, y1 + dy, x2 + dx, y2 + dy);
    }

    public void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x + originX, y + originY, w, h);
    }

    public void fillRect(int x, int y, int w, int h, boolean content) {
        if (content) {
            x += originX;
            y += originY;
        }
        graphics.fillRect(x, y, w, h);
    }

    /** Outline covering exactly w by h pixels. */
    public void drawRect(int x, int y, int w, int h) {
        if (w > 0 && h > 0) {
            graphics.drawRect(x + originX, y + originY, w - 1, h - 1);
        }
    }

    /** Highlight outline just inside a button face: pixels x..x+w, y..y+h. */
    public void drawInnerRect(int x, int y, int w, int h) {
        graphics.drawRect(x + originX, y + originY, w, h);
    }

    /**
     * Outline covering exactly w by h pixels; corner 1 leaves out the four corner pixels, 0 draws
     * square corners.
     */
    public void drawRoundRect(int x, int y, int w, int h, int corner, boolean content) {
        if (w <= 0 || h <= 0) {
            return;
        }
        if (content) {
            x += originX;
            y += originY;
        }
        int c = corner > 0 && w > 2 && h > 2 ? 1 : 0;
        int r = x + w - 1;
        int b = y + h - 1;
        Graphics g = graphics;
        g.drawLine(x + c, y, r - c, y);
        g.drawLine(x + c, b, r - c, b);
        g.drawLine(x, y + c, x, b - c);
        g.drawLine(r, y + c, r, b - c);
    }

    /**
     * Frame of a bevelled face: colours[0] outlines it with cut corners, colours[1] is the second
     * row from the top and colours[2] the second row from the bottom.
     */
    public void drawBevel(int x, int y, int w, int h, int[] colours) {
        if (colours == null || w < 3 || h < 4) {
            return;
        }
        int colour = graphics.getColor();
        graphics.setColor(colours[0]);
        drawRoundRect(x, y, w, h, 1, true);
        graphics.setColor(colours[1]);
        drawLine(x + 1, y + 1, x + w - 2, y + 1, true);
        graphics.setColor(colours[2]);
        drawLine(x + 1, y + h - 2, x + w - 2, y + h - 2, true);
        graphics.setColor(colour);
    }

    /** Vertical gradient through the colours; one colour is a solid fill. */
    public void fillGradient(int[] colours, int x, int y, int w, int h, boolean content) {
        fillGradient(colours, x, y, w, h, content, -1);
    }

    /** Gradient through the colours, vertical (top to bottom) for dir -1, horizontal for dir 1. */
    public void fillGradient(int[] colours, int x, int y, int w, int h, boolean content, int dir) {
        if (w <= 0 || h <= 0) {
            return;
        }
        if (content) {
            x += originX;
            y += originY;
        }
        Graphics g = graphics;
        int colour = g.getColor();
        int segments = colours.length - 1;
        if (segments <= 0) {
            g.setColor(colours[0]);
            g.fillRect(x, y, w, h);
        } else {
            boolean horizontal = dir == 1;
            int n = horizontal ? w : h;
            for (int i = 0; i < n; i++) {
                int pos = n > 1 ? i * segments * 256 / (n - 1) : 0;
                int s = pos >> 8;
                int f = pos & 255;
                int a = colours[s < segments ? s : segments];
                int b = colours[s < segments ? s + 1 : segments];
                g.setColor(blend(a, b, f, 16) | blend(a, b, f, 8) | blend(a, b, f, 0));
                if (horizontal) {
                    g.drawLine(x + i, y, x + i, y + h - 1);
                } else {
                    g.drawLine(x, y + i, x + w - 1, y + i);
                }
            }
        }
        g.setColor(colour);
    }

    /** One channel of a and b mixed f/256 towards b. */
    private static int blend(int a, int b, int f, int shift) {
        a = a >> shift & 255;
        b = b >> shift & 255;
        return (a + ((b - a) * f >> 8)) << shift;
    }

    /** Pixel (x + col, y + row) takes c[row][col]; -1 leaves the pixel alone. */
    public void drawCorner(int x, int y, int[][] c) {
        Graphics g = graphics;
        int colour = g.getColor();
        x += originX;
        y += originY;
        for (int row = 0; row < c.length; row++) {
            int[] line = c[row];
            for (int col = 0; col < line.length; col++) {
                if (line[col] != -1) {
                    g.setColor(line[col]);
                    g.fillRect(x + col, y + row, 1, 1);
                }
            }
        }
        g.setColor(colour);
    }

    /**
     * Small triangle in the current colour with its box at (x, y): dir 0 points right and 1 left
     * (4 wide, 7 high), 2 up and 3 down (7 wide, 4 high).
     */
    public void drawArrow(int x, int y, byte dir, boolean content) {
        if (content) {
            x += originX;
            y += originY;
        }
        Graphics g = graphics;
        for (int i = 0; i < 4; i++) {
            switch (dir) {
                case 0:
                    g.drawLine(x + i, y + i, x + i, y + 6 - i);
                    break;
                case 1:
                    g.drawLine(x + 3 - i, y + i, x + 3 - i, y + 6 - i);
                    break;
                case 2:
                    g.drawLine(x + i, y + 3 - i, x + 6 - i, y + 3 - i);
                    break;
                default:
                    g.drawLine(x + i, y + i, x + 6 - i, y + i);
            }
        }
    }

    /** Anchor 0 counts as TOP | LEFT. */
    public void drawImage(Image image, int x, int y, int anchor) {
        if (image != null) {
            graphics.drawImage(image, x + originX, y + originY, anchor == 0 ? TOP_LEFT : anchor);
        }
    }

    /** Characters at (x, y), top-left anchored. */
    public void drawChars(char[] chars, int offset, int length, int x, int y) {
        graphics.drawChars(chars, offset, length, x + originX, y + originY, TOP_LEFT);
    }

    /** Plain text at (x, y), top-left anchored. */
    public void drawString(String s, int x, int y) {
        if (s != null) {
            graphics.drawString(s, x + originX, y + originY, TOP_LEFT);
        }
    }

    public void drawText(String s, int x, int y, int w, int h, int hAlign, int vAlign) {
        drawText(s, x, y, w, h, hAlign, vAlign, true);
    }

    /**
     * Text in a box, clipped to it. hAlign 1 left, 2 centre, 3 right; vAlign 1 top, 2 middle,
     * 3 bottom.
     */
    public void drawText(String s, int x, int y, int w, int h, int hAlign, int vAlign,
            boolean content) {
        if (s == null) {
            return;
        }
        if (content) {
            x += originX;
            y += originY;
        }
        Graphics g = graphics;
        Font font = g.getFont();
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        g.drawString(s, x + offset(w - font.stringWidth(s), hAlign),
                y + offset(h - font.getHeight(), vAlign), TOP_LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    /** Where a piece of the given slack sits for alignment 1 (start), 2 (centre) or 3 (end). */
    private static int offset(int slack, int align) {
        return align == 2 ? slack / 2 : align == 3 ? slack : 0;
    }

    /**
     * The lines of InputUtil.wrapText, one font height apart, the block aligned in the box like
     * drawText.
     */
    public void drawWrappedText(String[] lines, int x, int y, int w, int h, int hAlign, int vAlign) {
        int lineHeight = graphics.getFont().getHeight();
        int top = y + offset(h - lineHeight * lines.length, vAlign);
        for (int i = 0; i < lines.length; i++) {
            drawText(lines[i], x, top + i * lineHeight, w, lineHeight, hAlign, 1, true);
        }
    }

    /**
     * Row index of a list page (bookmarks, files, downloads): filled with colour when selected,
     * ruled below, first over second (second null: first alone, centred in the row). The state
     * stays pushed, with the colour of the last line, for the caller's extras and its popState.
     */
    public void drawRow(Actor page, int index, int colour, String first, String second) {
        int x = page.itemX[index];
        int y = page.itemY[index];
        int w = page.itemWidth[index];
        int h = page.itemHeight[index];
        int fh = InputUtil.fontHeight(page.font);
        boolean selected = page.selectedIndex == index;
        int[] c = Application.colors;
        pushState();
        setColor(selected ? colour : c[24]);
        fillRect(x, y, w, h, true);
        setColor(c[3]);
        drawLine(x, y + h - 1, x + w - 1, y + h - 1, true);
        setFont(page.font);
        setColor(selected ? c[11] : c[47]);
        if (second == null) {
            drawText(first, x + 4, y, w - 8, h, 1, 2);
        } else {
            drawText(first, x + 4, y + 2, w - 8, fh, 1, 1);
            setColor(selected ? c[11] : c[69]);
            drawText(second, x + 4, y + 3 + fh, w - 8, fh, 1, 1);
        }
    }
}
