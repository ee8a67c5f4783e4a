import java.util.Calendar;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Static helpers: fonts and text measuring, rectangles, the big-endian element data, element type
 * rules, strings, cookies' dates and the startup steps.
 *
 * A font id is face | style | size with the MIDP Font constants (face 0/32/64, style bits 1/2/4,
 * size 0/8/16), so id 0 is the plain medium system font. Other ids have no font: lookupFont gives
 * null and the measuring helpers use Application.font instead.
 *
 * Element data (Actor.data at Actor.dataOffsets[i]): a link element (type 4) starts with 4 bytes
 * pointing to its link record; the pieces of one link share that pointer and form a line group.
 * Text (type 0, type 4 subtype 0) then holds colour, underline, font id, text chunk and wrap index,
 * 4 bytes each.
 */
public final class InputUtil {

    public static int connectionState = 0;

    /** Stands for an image that failed to decode; painters treat it as missing. */
    public static Image brokenImage;

    /** Status-bar clock text and the time it was last made. */
    public static String clockText = "";
    public static long lastClockUpdate;

    /** A release this close to the press (in px, both axes) is a tap. */
    private static int tapSlop = 20;

    private static final Font[] fonts = new Font[128];

    // ---- startup -------------------------------------------------------------------------

    public static void beginStartup() {
        reset();
    }

    public static void continueStartup() {
        prepareFonts();
    }

    public static void completeStartup() {
        try {
            if (brokenImage == null) {
                brokenImage = Image.createImage(1, 1);
            }
        } catch (Throwable t) {
        }
    }

    /** True when the browser's screen takes pointer (touch) events. */
    public static boolean readStartupFlag(Application app) {
        return app.hasPointerEvents();
    }

    /** A finger needs more slack for a tap than a stylus or mouse. */
    public static void applyStartupFlag(boolean touch) {
        tapSlop = touch ? 20 : 8;
    }

    /** Clears the transient state after a page is left or a window closed: the clock is redone. */
    public static void reset() {
        lastClockUpdate = 0L;
    }

    /** History limit minus one: 5 pages on small heaps, else 10. */
    public static int maxHistoryIndex() {
        return Runtime.getRuntime().totalMemory() < 1048576L ? 4 : 9;
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** "HH:MM" of the local time. */
    public static String currentTime() {
        Calendar c = Calendar.getInstance();
        int h = c.get(Calendar.HOUR_OF_DAY);
        int m = c.get(Calendar.MINUTE);
        return (h < 10 ? "0" : "") + h + (m < 10 ? ":0" : ":") + m;
    }

    // ---- fonts and text ------------------------------------------------------------------

    public static Font lookupFont(int id) {
        if ((id & ~0x7f) != 0 || (id & 0x60) == 0x60 || (id & 0x18) == 0x18) {
            return null;
        }
        Font f = fonts[id];
        if (f == null) {
            try {
                f = fonts[id] = Font.getFont(id & 0x60, id & 0x07, id & 0x18);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return f;
    }

    private static Font fontOrDefault(int id) {
        Font f = lookupFont(id);
        if (f == null && (f = lookupFont(Application.font)) == null) {
            f = Font.getDefaultFont();
        }
        return f;
    }

    public static void prepareFonts() {
        fontOrDefault(0).getHeight();
        fontOrDefault(Application.font).getHeight();
    }

    public static int fontHeight(int id) {
        return fontOrDefault(id).getHeight();
    }

    public static int charAdvance(int id, char c) {
        return fontOrDefault(id).charWidth(c);
    }

    public static int stringWidth(int id, String s) {
        return s == null ? 0 : fontOrDefault(id).stringWidth(s);
    }

    public static int stringWidth(int id, char[] s) {
        return s == null ? 0 : fontOrDefault(id).charsWidth(s, 0, s.length);
    }

    public static int stringWidth(int id, char[] s, int off, int len) {
        return s == null || len <= 0 ? 0 : fontOrDefault(id).charsWidth(s, off, len);
    }

    /** How many leading characters of s fit in width; s.length() when all fit. */
    public static int fitLength(String s, int width, int id) {
        if (s == null) {
            return 0;
        }
        Font f = fontOrDefault(id);
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            if ((w += f.charWidth(s.charAt(i))) > width) {
                return i;
            }
        }
        return s.length();
    }

    /** s when it fits in width, else its longest prefix that fits together with ellipsis. */
    public static String truncate(String s, int width, int id, String ellipsis) {
        if (s == null || stringWidth(id, s) <= width) {
            return s;
        }
        return s.substring(0, fitLength(s, width - stringWidth(id, ellipsis), id)) + ellipsis;
    }

    /**
     * End of the next line of s in width (a newline ends a line and is part of it). With words,
     * a line breaks after its last space when it has one. At least one character is taken.
     */
    public static int wrapIndex(String s, int width, Object unused, int id, boolean words) {
        if (s == null) {
            return 0;
        }
        Font f = fontOrDefault(id);
        int w = 0;
        int space = -1;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n') {
                return i + 1;
            }
            if ((w += f.charWidth(c)) > width) {
                return i == 0 ? 1 : words && space >= 0 ? space + 1 : i;
            }
            if (c == ' ') {
                space = i;
            }
        }
        return s.length();
    }

    /** The lines of s word-wrapped to width, for Graphics2.drawWrappedText. */
    public static String[] wrapText(String s, int width, int id, Object unused) {
        Vector lines = new Vector(4);
        while (s != null && s.length() > 0) {
            int cut = wrapIndex(s, width, null, id, true);
            String line = s.substring(0, cut);
            int end = line.length();
            while (end > 0 && (line.charAt(end - 1) == '\n' || line.charAt(end - 1) == ' ')) {
                end--;
            }
            lines.addElement(line.substring(0, end));
            s = s.substring(cut);
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    // ---- strings -------------------------------------------------------------------------

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static String concat(String a, String b) {
        return (a == null ? "" : a) + (b == null ? "" : b);
    }

    /** Null-safe name equality (radio groups). */
    public static boolean sameName(Object a, Object b) {
        return a == null || b == null ? a == b : decodeString(a).equals(decodeString(b));
    }

    /** A stored string (UTF-8 bytes, chars or a String) as a String; "" for null. */
    public static String decodeString(Object o) {
        if (o == null) {
            return "";
        }
        if (o instanceof byte[]) {
            byte[] b = (byte[]) o;
            StringBuffer out = new StringBuffer(b.length);
            readString(b, 0, b.length, out);
            return out.toString();
        }
        return o instanceof char[] ? new String((char[]) o) : o.toString();
    }

    /** The parts of s between separators, empty parts included. */
    public static String[] split(String s, String sep) {
        Vector parts = new Vector(4);
        if (s != null) {
            int from = 0;
            int at;
            while ((at = s.indexOf(sep, from)) != -1) {
                parts.addElement(s.substring(from, at));
                from = at + sep.length();
            }
            parts.addElement(s.substring(from));
        }
        String[] out = new String[parts.size()];
        parts.copyInto(out);
        return out;
    }

    /** A decimal number; -1 for bad input, Integer.MAX_VALUE for too many digits. */
    public static int parseInt(String s) {
        if (s == null || (s = s.trim()).length() == 0) {
            return -1;
        }
        try {
            return Integer.parseInt(s.charAt(0) == '+' ? s.substring(1) : s);
        } catch (NumberFormatException e) {
            for (int i = 0; i < s.length(); i++) {
                if (!Character.isDigit(s.charAt(i))) {
                    return -1;
                }
            }
            return Integer.MAX_VALUE;
        }
    }

    /**
     * An HTTP date (RFC 1123, RFC 850 or asctime, taken as GMT) in epoch ms; 0 when unreadable.
     * A date at or before 1970 gives 1, so it still counts as set (and expired).
     */
    public static long parseHttpDate(String date) {
        if (date == null) {
            return 0L;
        }
        int day = -1, month = -1, year = -1, h = 0, m = 0, sec = 0;
        String[] tokens = split(date.replace(',', ' ').replace('-', ' ').replace('\t', ' '), " ");
        try {
            for (int i = 0; i < tokens.length; i++) {
                String t = tokens[i];
                if (t.length() == 0) {
                    continue;
                }
                if (t.indexOf(':') != -1) {
                    String[] hms = split(t, ":");
                    h = Integer.parseInt(hms[0]);
                    m = Integer.parseInt(hms[1]);
                    sec = hms.length > 2 ? Integer.parseInt(hms[2]) : 0;
                } else if (Character.isDigit(t.charAt(0))) {
                    if (day == -1 && t.length() <= 2) {
                        day = Integer.parseInt(t);
                    } else if (year == -1) {
                        year = Integer.parseInt(t);
                    }
                } else if (month == -1 && t.length() >= 3) {
                    int at = "janfebmaraprmayjunjulaugsepoctnovdec".indexOf(t.substring(0, 3).toLowerCase());
                    if (at % 3 == 0) {
                        month = at / 3 + 1;
                    }
                }
            }
        } catch (Exception e) {
            return 0L;
        }
        if (year >= 0 && year < 70) {
            year += 2000;
        } else if (year >= 70 && year < 100) {
            year += 1900;
        }
        if (day < 1 || day > 31 || month < 1 || year < 1601 || h > 23 || m > 59 || sec > 60) {
            return 0L;
        }
        int y = month <= 2 ? year - 1 : year;
        int era = y / 400;
        int yoe = y - era * 400;
        int doy = (153 * (month + (month > 2 ? -3 : 9)) + 2) / 5 + day - 1;
        long days = era * 146097L + yoe * 365 + yoe / 4 - yoe / 100 + doy - 719468;
        long ms = (((days * 24 + h) * 60 + m) * 60 + sec) * 1000L;
        return ms > 0 ? ms : 1L;
    }

    /** A stable cache key for a URL (64-bit FNV-1a of its characters). */
    public static Long hashKey(String s) {
        long hash = 0xcbf29ce484222325L;
        for (int i = 0; s != null && i < s.length(); i++) {
            hash = (hash ^ s.charAt(i)) * 0x100000001b3L;
        }
        return new Long(hash);
    }

    // ---- flags and big-endian data -------------------------------------------------------

    public static boolean hasFlag(int v, int flag) {
        return (v & flag) != 0;
    }

    public static int clearFlag(int v, int flag) {
        return v & ~flag;
    }

    public static int readShort(byte[] b, int off) {
        return (b[off] & 0xff) << 8 | b[off + 1] & 0xff;
    }

    public static int readInt(byte[] b, int off) {
        return b[off] << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | b[off + 3] & 0xff;
    }

    public static void writeInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }

    /** Appends len UTF-8 bytes from off to out. */
    public static void readString(byte[] b, int off, int len, StringBuffer out) {
        int end = off + len;
        while (off < end) {
            int c = b[off++] & 0xff;
            if (c >= 0xe0 && off + 1 < end) {
                c = (c & 0x0f) << 12 | (b[off++] & 0x3f) << 6 | b[off++] & 0x3f;
            } else if (c >= 0xc0 && off < end) {
                c = (c & 0x1f) << 6 | b[off++] & 0x3f;
            }
            out.append((char) c);
        }
    }

    /** A string stored as a u16 length and UTF-8 bytes: {String, Integer offset after it}. */
    public static Object[] readString(byte[] b, int off) {
        int len = readShort(b, off);
        StringBuffer out = new StringBuffer(len);
        readString(b, off + 2, len, out);
        return new Object[]{out.toString(), new Integer(off + 2 + len)};
    }

    // ---- geometry ------------------------------------------------------------------------

    public static boolean contains(int px, int py, int x, int y, int w, int h) {
        return px >= x && py >= y && px < x + w && py < y + h;
    }

    public static boolean isTap(int x, int y, int x0, int y0) {
        return Math.abs(x - x0) <= tapSlop && Math.abs(y - y0) <= tapSlop;
    }

    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1 && w1 > 0 && h1 > 0 && w2 > 0 && h2 > 0;
    }

    /** Like intersects; out gets the overlap {x, y, w, h} (w, h are 0 when there is none). */
    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2, int[] out) {
        int x = Math.max(x1, x2);
        int y = Math.max(y1, y2);
        out[0] = x;
        out[1] = y;
        out[2] = Math.max(0, Math.min(x1 + w1, x2 + w2) - x);
        out[3] = Math.max(0, Math.min(y1 + h1, y2 + h2) - y);
        return intersects(x1, y1, w1, h1, x2, y2, w2, h2);
    }

    public static boolean intersects(int[] a, int[] b, int[] out) {
        return intersects(a[0], a[1], a[2], a[3], b[0], b[1], b[2], b[3], out);
    }

    /** A solid 16x16 tile made translucent, for the focus-frame texture; null if impossible. */
    public static Image makeTexture(Image solid) {
        try {
            int w = solid.getWidth();
            int h = solid.getHeight();
            int[] rgb = new int[w * h];
            solid.getRGB(rgb, 0, w, 0, 0, w, h);
            for (int i = 0; i < rgb.length; i++) {
                rgb[i] = rgb[i] & 0xffffff | 0x60000000;
            }
            return Image.createRGBImage(rgb, w, h, true);
        } catch (Throwable t) {
            return null;
        }
    }

    // ---- element types -------------------------------------------------------------------

    /** Links, form controls (not hidden ones), op blocks, list rows and special-page rows. */
    public static boolean isFocusable(byte type, byte subtype) {
        return type == 4 || type == 12 && subtype != 7 || type == 13 || type == 44 || type <= -120 && type >= -123;
    }

    /** A link without text (e.g. an image link): the link menu. */
    public static boolean isLinkElement(byte type, byte subtype) {
        return type == 4 && subtype != 0;
    }

    /** A text link: 4-byte link header, then colour, underline, font id and text. */
    public static boolean isTextElement(byte type, byte subtype) {
        return type == 4 && subtype == 0;
    }

    /** Any piece of a link (these carry the link pointer that groups them). */
    public static boolean isLinkPart(byte type, byte subtype) {
        return type == 4;
    }

    public static boolean isLabelType(byte type) {
        return type == 0;
    }

    public static boolean hasDisplayText(byte type, byte subtype) {
        return type == 0 || isTextElement(type, subtype);
    }

    /** Elements holding image data: image links, images and image buttons. */
    public static boolean holdsImage(byte type, byte subtype) {
        return type == 4 && subtype == 6 || type == 6 || type == 12 && subtype == 8;
    }

    /** Other links (text links). */
    public static boolean isNonImageLink(byte type, byte subtype) {
        return type == 4 && subtype != 6;
    }

    /** Form controls drawn with a border around their box (not images, hidden or full-row ones). */
    public static boolean isFramed(byte type, byte subtype) {
        return type == 12 && subtype != 2 && subtype != 3 && subtype != 7 && subtype != 8 && subtype != -120;
    }

    /** Elements that fill their own box, so no texture goes under the focus frame. */
    public static boolean hasOwnBackground(int type, int subtype) {
        return type == 12 || type == 44 || type == 6 || type == 4 && subtype == 6 || type <= -120 && type >= -123;
    }

    public static boolean hasLineGroups(Actor page) {
        return page != null && page.data != null && page.dataOffsets != null;
    }

    /** Elements a and b are pieces of one link; false for an index outside the elements. */
    public static boolean isSameGroup(Actor page, int a, int b) {
        if (page == null || a < 0 || b < 0 || a >= page.elementCount || b >= page.elementCount
                || page.itemKinds[a] != 4 || page.itemKinds[b] != 4 || page.data == null) {
            return false;
        }
        try {
            return a == b || readInt(page.data, page.dataOffsets[a]) == readInt(page.data, page.dataOffsets[b]);
        } catch (Exception e) {
            return false;
        }
    }

    /** Original (not fit-to-width) layouts may stack elements, e.g. a link over a colour box. */
    public static boolean allowsOverlap(Actor page) {
        return page.layoutMode != 1;
    }

    /** Layout mode 2 tiles the page's images as a background. */
    public static boolean tilesBackground(Actor page) {
        return page.layoutMode == 2;
    }

    /** No line index to narrow painting: every line and element is painted. */
    public static boolean isWholeRange(Actor page) {
        return page.lineStarts == null || page.lineFirstElements == null || page.lineCount <= 0;
    }

    // ---- forms ---------------------------------------------------------------------------

    private static Record focusedRecord(Actor page) {
        int i = page.selectedIndex >= 0 ? page.selectedIndex : page.focusIndex;
        try {
            return page.itemKinds[i] == 12 ? (Record) page.records.elementAt(page.itemRefs[i]) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The link record (CommandDispatcher.getLinkInfo: action URL, method, context, form index) of
     * the form of the focused control or form link; null if none.
     */
    static Object[] formLinkInfo(Actor page) {
        int index = page.selectedIndex >= 0 ? page.selectedIndex : page.focusIndex;
        Record r = focusedRecord(page);
        Object[] info = r == null && index >= 0 && index < page.elementCount
                ? CommandDispatcher.getLinkInfo(page, index) : null;
        int formIndex = r != null ? r.formIndex
                : info != null && info[3] instanceof Integer ? ((Integer) info[3]).intValue() : -1;
        // The form's link record is that of its zero-size anchor element.
        for (int i = 0; formIndex != -1 && i < page.elementCount; i++) {
            info = page.itemKinds[i] == 4 ? CommandDispatcher.getLinkInfo(page, i) : null;
            if (info != null && info[1] instanceof Byte && info[3] instanceof Integer
                    && ((Integer) info[3]).intValue() == formIndex) {
                return info;
            }
        }
        return null;
    }

    /** The method of the focused control's form, from the form's link record; 0 (GET) if none. */
    public static byte getSubmitMethod(Actor page) {
        Object[] info = formLinkInfo(page);
        return info == null ? 0 : ((Byte) info[1]).byteValue();
    }

    /**
     * The form's controls as an application/x-www-form-urlencoded body (UTF-8). Checked boxes,
     * selected options, text and hidden fields go in; of the submit buttons only the focused one.
     */
    public static String encodeForm(Actor page, int formIndex) {
        StringBuffer body = new StringBuffer();
        Record focused = focusedRecord(page);
        for (int i = 0; page.records != null && i < page.records.size(); i++) {
            Record r = (Record) page.records.elementAt(i);
            if (r == null || r.formIndex != formIndex || r.disabled || isEmpty(r.name)) {
                continue;
            }
            switch (r.subtype) {
                case 2:
                case 3:
                    if (r.checked) {
                        addPair(body, r.name, isEmpty(r.text) ? "on" : r.text);
                    }
                    break;
                case 14: {
                    boolean single = !r.isMultipleChoice();
                    for (int k = 0; r.options != null && k < r.options.size(); k++) {
                        if (single ? r.selection != null && r.selection.length > 0 && r.selection[0] == k
                                : k < r.state.length && r.state[k]) {
                            Object[] option = (Object[]) r.options.elementAt(k);
                            Object value = option.length > 1 && option[1] instanceof String ? option[1] : option[0];
                            addPair(body, r.name, decodeString(value));
                        }
                    }
                    break;
                }
                case 4:
                case 8:
                case 9:
                case 28:
                    if (r == focused) {
                        addPair(body, r.name, r.text);
                    }
                    break;
                case 5:
                case 30:
                case 31:
                case -120:
                case -121:
                    break;
                default:
                    addPair(body, r.name, r.text);
            }
        }
        return body.toString();
    }

    private static void addPair(StringBuffer body, String name, String value) {
        if (body.length() > 0) {
            body.append('&');
        }
        urlEncode(body, name);
        body.append('=');
        urlEncode(body, value);
    }

    /** Appends s form-encoded (UTF-8) to out; returns out. */
    static StringBuffer urlEncode(StringBuffer out, String s) {
        for (int i = 0; s != null && i < s.length(); i++) {
            int c = s.charAt(i);
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-_.*".indexOf(c) != -1) {
                out.append((char) c);
            } else if (c == ' ') {
                out.append('+');
            } else if (c < 0x80) {
                hex(out, c);
            } else if (c < 0x800) {
                hex(out, 0xc0 | c >> 6);
                hex(out, 0x80 | c & 0x3f);
            } else {
                hex(out, 0xe0 | c >> 12);
                hex(out, 0x80 | c >> 6 & 0x3f);
                hex(out, 0x80 | c & 0x3f);
            }
        }
        return out;
    }

    private static void hex(StringBuffer out, int b) {
        out.append('%').append("0123456789ABCDEF".charAt(b >> 4 & 15)).append("0123456789ABCDEF".charAt(b & 15));
    }
}
