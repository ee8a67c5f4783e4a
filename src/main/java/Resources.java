/*
 * Loads a web page in a background thread and lays it out into a new Actor. The constructor
 * resolves the URL, registers the load with the host and the window, and starts the thread. run
 * then fetches the body over HttpConnection, following redirects and sending and storing cookies.
 * It decodes the charset, splits the HTML into tokens, fetches each distinct image once, and lays
 * the tokens out row by row into element, row, text and link tables that finish copies into the
 * page. The page is then handed to the event thread through callSerially and added to, or replaced
 * in, the window's history. The released flag, set by release, is checked between these steps so
 * that a cancelled load shows nothing.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * A page load under way, and the drawing resources shared by the painters.
 *
 * The load runs in its own thread: the page is fetched over HTTP (cookies, redirects, charset),
 * its images are fetched, the HTML is laid out into a new Actor at the window's width, and the
 * page is added to the window's history on the event thread. A failed load shows an error page.
 */
public class Resources implements Runnable {
    public static Image[] imageCache = new Image[4];
    public static int performance = 100;
    public static int titleFontId = 0;
    public static int uiStyle = 0;
    public static CommandDispatcher mainDispatcher = null;

    /** The cookies of every response, sent back with the following requests. */
    static CookieManager cookies = new CookieManager();

    // The HttpConnection being read; null between requests.
    public Object connection = null;
    // The history entry that the page takes the place of (a refresh); -1 adds it.
    int replaceIndex = -1;
    // The page being built.
    public Actor page = null;

    private Application host;
    private CommandDispatcher target;
    private String url;
    /**
     * postData and context both feed the POST body in run; method 1 means POST and any other value
     * means GET.
     */
    private Object postData;
    private int method;
    private Object context;
    /**
     * Set by release from another thread and polled by the load thread between steps and inside
     * the read loop; install also checks it, so a load cancelled after its thread ended still
     * shows nothing.
     */
    private boolean released = false;
    private boolean finished = false;

    // Response of the last fetch.
    private int responseCode;
    /**
     * contentType and finalUrl are set only from the last response of a redirect chain, so decode
     * and relative links use the URL the body really came from.
     */
    private String contentType;
    private String finalUrl;

    // ---- layout state
    private String base;
    /**
     * left and right are the text margins in pixels; gap is added below every row by newRow.
     */
    private int left, right, fontHeight, gap = 2;
    /**
     * x,y is the pen position; rowHeight is the tallest box on the current row; maxRight is the
     * rightmost box edge; lastSpacing is the block spacing already added since the last element.
     */
    private int x, y, rowHeight, maxRight, lastSpacing;
    /**
     * lastSpace is true after collapsed whitespace and at a row start, so leading blanks are
     * dropped; contentSeen stays false until the first element, so no spacing goes above the
     * page's first block.
     */
    private boolean rowUsed, lastSpace, contentSeen;
    /**
     * bold, italic and strike are nesting counts; linkPointer is the attribute offset of the open
     * link (-1 outside links); formIndex is the record index where the current form's controls
     * begin (-1 outside forms).
     */
    private int bold, italic, strike, linkPointer = -1, formIndex = -1;
    /**
     * elements holds int[9] boxes, rows holds {y, first element}, chunks holds char[] texts, wraps
     * holds wrap tables, records holds Records, and the three image vectors run in parallel by
     * index.
     */
    private Vector elements, rows, chunks, wraps, records, imageUrls, imageData, images;
    private ByteArrayOutputStream dataBytes, attributeBytes;
    private DataOutputStream data, attributes;
    /**
     * capture collects the raw text of the open title, textarea or option named by captureTag;
     * select is the open select, and chosen lists the indices of its options marked selected.
     */
    private StringBuffer capture;
    private String captureTag;
    private Record select;
    private Vector chosen;

    /**
     * All registration and the first progress step happen before the thread starts, so the window
     * shows the loading state at once and run sees every field set.
     */
    public Resources(Application host, CommandDispatcher target, String url, Object postData, int method, Object context) {
        this.host = host;
        this.target = target;
        // a relative URL (no scheme) is taken relative to the page shown
        Actor shown = target.getResolvedCurrentItem();
        this.url = url.indexOf(':') == -1 && shown != null && shown.location != null ? resolve(shown.location, url) : url;
        this.postData = postData;
        this.method = method;
        this.context = context;
        host.request = this;
        target.setPageLoad(this);
        target.setState(1);
        target.setProgress(WebClient.progressMessages[0], 0, 4);
        target.requestFullRepaint();
        new Thread(this).start();
    }

    /** Sends the form of the page's focused control (or form link) by GET or POST (method 1). */
    public static void submit(Application host, CommandDispatcher target, Actor page, int method, Object context) {
        // The link info gives the action at [0] and the form index at [3]; when it is null,
        // nothing is sent.
        Object[] link = InputUtil.formLinkInfo(page);
        if (link == null) {
            return;
        }
        String action = (String) link[0];
        String fields = InputUtil.encodeForm(page, ((Integer) link[3]).intValue());
        if (method == 1) {
            host.load(target, action, fields, 1, context);
        } else {
            int query = action.indexOf('?');
            host.load(target, (query == -1 ? action : action.substring(0, query)) + "?" + fields, null, 0, context);
        }
    }

    public static char[] busyIndicator() {
        return new char[0];
    }

    public static void drawTitleBackground(Graphics2 g, int x, int y, int w, int h) {
    }

    public boolean isBusy() {
        // Busy until the load is either cancelled or installed.
        return !this.released && !this.finished;
    }

    /** Cancels the load: nothing is shown, and the connection is closed. */
    public void release() {
        // The flag is set before the connection is closed, so the load thread, woken by the
        // failing read, sees it and returns without building an error page.
        this.released = true;
        closeConnection();
        // The host's request is cleared only if it is still this load, so a newer load that has
        // already registered itself stays.
        if (this.host.request == this) {
            this.host.request = null;
        }
    }

    private void closeConnection() {
        // Close failures are ignored, and the field is cleared in either case.
        try {
            if (this.connection != null) {
                ((HttpConnection) this.connection).close();
            }
        } catch (Throwable t) {
        }
        this.connection = null;
    }

    // ---------------------------------------------------------------- loading

    public void run() {
        Actor built;
        try {
            // Only a POST has a body: postData if set, else context; a String is sent as UTF-8, a
            // byte[] as it is, and anything else as an empty body.
            byte[] body = null;
            if (this.method == 1) {
                Object post = this.postData != null ? this.postData : this.context;
                body = post instanceof String ? utf8((String) post) : post instanceof byte[] ? (byte[]) post : null;
            }
            byte[] html = fetch(this.url, body == null ? new byte[0] : body, this.method == 1, true);
            // A cancel during the download stops here, before any decoding or layout.
            if (this.released) {
                return;
            }
            // fetch returns null only for a response code of 400 or more, and the error page shows
            // that code.
            if (html == null) {
                built = errorPage(WebClient.errorPageStrings[2] + " " + this.responseCode);
            } else {
                String location = this.finalUrl;
                // The final URL after redirects is the base for image sources and links, so
                // relative references resolve against the page actually served.
                String text = decode(html, this.contentType);
                Vector tokens = tokenize(text);
                fetchImages(tokens, location);
                if (this.released) {
                    return;
                }
                // Step 3 of 4 is shown before layout, which may take noticeable time on large
                // pages.
                this.target.setProgress(WebClient.progressMessages[3], 3, 4);
                this.target.repaintIfActive();
                built = layout(tokens, location);
            }
        } catch (Throwable t) {
            if (this.released) {
                return;
            }
            String message = t.getMessage();
            built = errorPage(WebClient.errorPageStrings[1] + " " + (message == null ? t.toString() : message));
        } finally {
            // The connection is closed on every path out of the try.
            closeConnection();
        }
        final Actor shown = built;
        // History and display are changed only on the event thread; the load thread ends once this
        // is queued.
        this.host.display.callSerially(new Runnable() {
            public void run() {
                install(shown);
            }
        });
    }

    // Runs on the event thread: the page joins the window's history and is shown.
    private void install(Actor shown) {
        // A release can arrive after run has queued this call, so the flag is checked again here.
        if (this.released) {
            return;
        }
        this.finished = true;
        if (this.host.request == this) {
            this.host.request = null;
        }
        // A valid replaceIndex replaces that history entry; a negative or out-of-range one appends
        // the page instead.
        if (this.replaceIndex >= 0 && this.replaceIndex < this.target.items.size()) {
            this.target.setItemAt(this.replaceIndex, shown);
        } else {
            this.target.addItem(shown);
        }
        this.target.activateItems();
        this.target.setState(0);
        this.target.refreshCommands();
        this.host.requestFullRepaint();
    }

    private Actor errorPage(String code) {
        String[] s = WebClient.errorPageStrings;
        // The error page is ordinary HTML made from errorPageStrings entries 0, 3, 4, 5 and 7,
        // with a link to the requested URL, and it goes through the same tokenize and layout path
        // as a fetched page.
        StringBuffer html = new StringBuffer("<title>").append(s[0]).append("</title><h1>").append(s[0]).append("</h1><p>")
                .append(escape(code)).append("</p><p>").append(s[3]).append("<br>").append(s[4]).append("</p><p>").append(s[5])
                .append("</p><a href=\"").append(escape(this.url)).append("\">").append(s[7]).append("</a>");
        return layout(tokenize(html.toString()), this.url);
    }

    /**
     * Escapes the characters that would end an attribute value or start a tag, so a message or URL
     * cannot break the generated markup; 'a"b' becomes 'a&quot;b'.
     */
    private static String escape(String s) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            out.append(c == '&' ? "&amp;" : c == '"' ? "&quot;" : c == '<' ? "&lt;" : String.valueOf(c));
        }
        return out.toString();
    }

    /**
     * Fetches url, following redirects; the body, or null for a response code of 400 or more.
     * Cookies are applied before the connection connects and read from every response.
     */
    private byte[] fetch(String u, byte[] post, boolean isPost, boolean progress) throws IOException {
        // Each hop opens a new connection and stores it in connection, so release can close
        // whichever one is in use.
        for (int hops = 0; ; hops++) {
            HttpConnection c = (HttpConnection) Connector.open(u);
            this.connection = c;
            try {
                c.setRequestMethod(isPost ? HttpConnection.POST : HttpConnection.GET);
                String hostName = hostOf(u);
                // Cookies are applied before the output stream is opened or the response code is
                // read, since either of these sends the request.
                cookies.applyCookies(hostName, pathOf(u), c);
                if (isPost) {
                    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = c.openOutputStream();
                    out.write(post);
                    out.close();
                }
                int code = c.getResponseCode();
                // Set-Cookie headers are stored for redirect responses too, so a cookie set on the
                // way is sent with the next hop.
                cookies.readSetCookies(hostName, c);
                String location = c.getHeaderField("Location");
                // At most 5 redirects are followed; a sixth 3xx response is taken as the final
                // one, and its body is read because its code is below 400.
                if (code >= 300 && code < 400 && location != null && hops < 5) {
                    // 307 and 308 repeat the request as it was; the others continue with a GET.
                    isPost = isPost && (code == 307 || code == 308);
                    u = resolve(u, location);
                    continue;
                }
                // These are stored only for the final response, which is what run reports and
                // decodes.
                this.responseCode = code;
                this.finalUrl = u;
                this.contentType = c.getType();
                if (code >= 400) {
                    return null;
                }
                // getLength is -1 when the server gives no length, and the buffer then starts at
                // 4096 bytes.
                int length = (int) c.getLength();
                InputStream in = c.openInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream(length > 0 ? length : 4096);
                byte[] buffer = new byte[2048];
                // Reading stops at end of stream, on a zero-length read, or as soon as the load is
                // released, which leaves a partial body that run then discards.
                for (int n; (n = in.read(buffer)) > 0 && !this.released; ) {
                    body.write(buffer, 0, n);
                    if (progress) {
                        // With no known length, the total is shown as twice what has arrived:
                        // after 10000 bytes the bar reads 10000 of 20000.
                        this.target.setProgress(WebClient.progressMessages[1], body.size(), length > 0 ? length : body.size() * 2);
                        this.target.repaintIfActive();
                    }
                }
                in.close();
                return body.toByteArray();
            } finally {
                // Every hop's connection is closed here, including redirects and error responses,
                // and the field is cleared for the next hop.
                c.close();
                this.connection = null;
            }
        }
    }

    // Fetches every image of the page once (unless images are off) and decodes it for its size.
    private void fetchImages(Vector tokens, String location) {
        // First pass: the distinct absolute URLs of every img and image-type input; second pass:
        // one fetch per URL.
        this.imageUrls = new Vector();
        this.imageData = new Vector();
        this.images = new Vector();
        for (int i = 0; i < tokens.size(); i++) {
            // Text tokens are Strings and have no attributes, so only Object[] tags are examined.
            Object[] tag = tokens.elementAt(i) instanceof Object[] ? (Object[]) tokens.elementAt(i) : null;
            String src = tag == null ? null : (String) ((Hashtable) tag[1]).get("src");
            if (src != null && ("img".equals(tag[0])
                    || "input".equals(tag[0]) && "image".equals(String.valueOf(((Hashtable) tag[1]).get("type")).toLowerCase()))) {
                String u = resolve(location, src);
                // Duplicates are dropped, so an image used twice is fetched once and image() finds
                // it by indexOf.
                if (!this.imageUrls.contains(u)) {
                    this.imageUrls.addElement(u);
                }
            }
        }
        int count = this.imageUrls.size();
        for (int i = 0; i < count; i++) {
            byte[] bytes = null;
            Image image = null;
            // With imageMode 1, or after a cancel, nothing is fetched, but null entries are still
            // added so every vector keeps the same index as imageUrls.
            if (this.host.imageMode != 1 && !this.released) {
                this.target.setProgress(WebClient.progressMessages[2], i, count);
                this.target.repaintIfActive();
                try {
                    bytes = fetch((String) this.imageUrls.elementAt(i), null, false, false);
                    // An error response gives null bytes and so no image.
                    image = bytes == null ? null : Image.createImage(bytes, 0, bytes.length);
                } catch (Throwable t) {
                    // A failed fetch or an undecodable image leaves both entries null, and the
                    // page load continues.
                    bytes = null;
                }
            }
            // Bytes are kept only for an image that decoded, so finish marks every other slot with
            // -1.
            this.imageData.addElement(image == null ? null : bytes);
            this.images.addElement(image);
        }
    }

    // ---------------------------------------------------------------- URLs and text

    /** ref resolved against base (absolute, host-absolute, query-only or relative, with dot segments). */
    static String resolve(String base, String ref) {
        // The fragment is removed first, so "#top" becomes empty and resolves to the base itself.
        ref = ref.trim();
        int hash = ref.indexOf('#');
        if (hash != -1) {
            ref = ref.substring(0, hash);
        }
        int colon = ref.indexOf(':');
        // A colon before any '/' or '?', and not at the start, marks an absolute reference such as
        // "mailto:x", which is returned as it is; in "a/b:c" the colon does not count.
        if (colon > 0 && ref.substring(0, colon).indexOf('/') == -1 && ref.substring(0, colon).indexOf('?') == -1) {
            return ref;
        }
        int hostStart = base.indexOf("://") + 3;
        int pathStart = base.indexOf('/', hostStart);
        if (pathStart == -1) {
            base += "/";
            pathStart = base.length() - 1;
        }
        if (ref.startsWith("//")) {
            return base.substring(0, hostStart - 2) + ref;
        }
        int query = base.indexOf('?');
        // The base path excludes the base query, which a relative reference never inherits.
        String path = query == -1 ? base.substring(pathStart) : base.substring(pathStart, query);
        if (ref.length() == 0) {
            return base;
        }
        if (ref.startsWith("?")) {
            return base.substring(0, pathStart) + path + ref;
        }
        if (!ref.startsWith("/")) {
            // A relative reference is joined to the base directory: path "/a/b" becomes "/a/"
            // followed by ref.
            ref = path.substring(0, path.lastIndexOf('/') + 1) + ref;
        }
        // drop "." and ".." segments
        Vector parts = new Vector();
        int end = ref.indexOf('?');
        String tail = end == -1 ? "" : ref.substring(end);
        // ref starts with '/' here, so segment 0 is what precedes it and is skipped; any query is
        // kept aside in tail and appended unchanged.
        String[] segments = InputUtil.split(end == -1 ? ref : ref.substring(0, end), "/");
        for (int i = 1; i < segments.length; i++) {
            String s = segments[i];
            // ".." removes the previous segment but never goes above the root.
            if ("..".equals(s)) {
                if (parts.size() > 0) {
                    parts.removeElementAt(parts.size() - 1);
                }
            } else if (!".".equals(s)) {
                parts.addElement(s);
            }
            if ((".".equals(s) || "..".equals(s)) && i == segments.length - 1) {
                parts.addElement("");
            }
        }
        StringBuffer out = new StringBuffer(base.substring(0, pathStart));
        for (int i = 0; i < parts.size(); i++) {
            out.append('/').append((String) parts.elementAt(i));
        }
        // If every segment was removed, the path is just "/".
        if (parts.size() == 0) {
            out.append('/');
        }
        return out.append(tail).toString();
    }

    private static String hostOf(String u) {
        int start = u.indexOf("://") + 3;
        int end = u.indexOf('/', start);
        return end == -1 ? u.substring(start) : u.substring(start, end);
    }

    private static String pathOf(String u) {
        int start = u.indexOf('/', u.indexOf("://") + 3);
        if (start == -1) {
            return "/";
        }
        int query = u.indexOf('?', start);
        return query == -1 ? u.substring(start) : u.substring(start, query);
    }

    private static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (Exception e) {
            // If UTF-8 is not supported, the platform default encoding is used.
            return s.getBytes();
        }
    }

    // The charset of the Content-Type, else of a meta tag; UTF-8, or ISO-8859-1 where that fails.
    private static String decode(byte[] body, String type) {
        String charset = charsetOf(type);
        try {
            if (charset == null) {
                // With no charset in the header, the first 1024 bytes, read as ISO-8859-1, are
                // searched for "charset=", which finds a meta tag's declaration.
                charset = charsetOf(new String(body, 0, Math.min(body.length, 1024), "ISO-8859-1"));
            }
            String text = new String(body, charset == null ? "UTF-8" : charset);
            // Only when no charset was declared does a replacement character after UTF-8 decoding
            // mean the body was not UTF-8, and it is then read as ISO-8859-1.
            return charset == null && text.indexOf('\ufffd') != -1 ? new String(body, "ISO-8859-1") : text;
        } catch (Exception e) {
            // An unsupported declared charset throws, and the platform default is used.
            return new String(body);
        }
    }

    private static String charsetOf(String s) {
        // The search ignores case, but the name is taken from the original string; 'text/html;
        // charset="utf-8"' gives "utf-8".
        int at = s == null ? -1 : s.toLowerCase().indexOf("charset=");
        if (at == -1) {
            return null;
        }
        int start = at + 8;
        while (start < s.length() && (s.charAt(start) == '"' || s.charAt(start) == '\'')) {
            start++;
        }
        int end = start;
        // The name runs over letters, digits, '-' and '_'; a char whose lower and upper case
        // differ counts as a letter, and the closing quote or ';' ends it.
        for (char c; end < s.length() && (Character.isDigit(c = s.charAt(end)) || Character.toLowerCase(c) != Character.toUpperCase(c)
                || c == '-' || c == '_'); ) {
            end++;
        }
        return end > start ? s.substring(start, end) : null;
    }

    /**
     * Parallel tables: the reference named entityNames[k] stands for entityChars[k]; names are
     * matched case-sensitively.
     */
    private static final String[] entityNames = {"amp", "lt", "gt", "quot", "apos", "nbsp", "copy", "reg", "middot",
        "laquo", "raquo", "ndash", "mdash", "hellip", "lsquo", "rsquo", "ldquo", "rdquo", "bull", "euro", "times", "deg"};
    private static final char[] entityChars = {'&', '<', '>', '"', '\'', '\u00a0', '\u00a9', '\u00ae', '\u00b7',
        '\u00ab', '\u00bb', '\u2013', '\u2014', '\u2026', '\u2018', '\u2019', '\u201c', '\u201d', '\u2022', '\u20ac', '\u00d7', '\u00b0'};

    /** s with its character references (&amp;name; &#n; &#xh;) replaced; unknown ones stay. */
    static String decodeEntities(String s) {
        if (s.indexOf('&') == -1) {
            return s;
        }
        StringBuffer out = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A reference needs a ';' within 10 characters after the '&' and a name of at least
            // one character; "&amp;" has its ';' 4 characters on.
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            if (semi > i + 1 && semi - i <= 10) {
                String name = s.substring(i + 1, semi);
                int code = -1;
                try {
                    if (name.charAt(0) == '#') {
                        // "&#x41;" and "&#65;" both give 'A'; a malformed number such as "&#x;"
                        // throws, is caught, and the text is kept.
                        code = name.length() > 1 && (name.charAt(1) == 'x' || name.charAt(1) == 'X')
                                ? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1));
                    } else {
                        for (int k = 0; k < entityNames.length; k++) {
                            if (entityNames[k].equals(name)) {
                                code = entityChars[k];
                            }
                        }
                    }
                } catch (NumberFormatException e) {
                }
                // Only codes 1 to 0xFFFF are replaced, so "&#0;", too-large codes and unknown
                // names like "&foo;" are copied as written.
                if (code > 0 && code < 0x10000) {
                    out.append((char) code);
                    i = semi;
                    continue;
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    // ---------------------------------------------------------------- HTML

    /**
     * Tokens of the HTML: text Strings (references decoded) and tags as Object[]{name, Hashtable
     * attributes}, names in lower case, "/name" for an end tag. Comments, declarations, scripts
     * and styles are dropped.
     */
    static Vector tokenize(String html) {
        Vector tokens = new Vector();
        // A lower-cased copy of the whole page is made only at the first script or style and
        // reused for later ones.
        String lower = null;
        int n = html.length();
        int i = 0;
        while (i < n) {
            char c = html.charAt(i);
            char next = i + 1 < n ? html.charAt(i + 1) : ' ';
            // A comment without "-->" swallows the rest of the page.
            if (c == '<' && html.startsWith("<!--", i)) {
                int end = html.indexOf("-->", i + 4);
                i = end == -1 ? n : end + 3;
            } else if (c == '<' && (next == '!' || next == '?')) {
                int end = html.indexOf('>', i);
                i = end == -1 ? n : end + 1;
            } else if (c == '<' && (next == '/' || Character.toLowerCase(next) != Character.toUpperCase(next))) {
                int at = next == '/' ? i + 2 : i + 1;
                int start = at;
                while (at < n && " \t\r\n/>".indexOf(html.charAt(at)) == -1) {
                    at++;
                }
                String name = html.substring(start, at).toLowerCase();
                Hashtable attrs = new Hashtable();
                // attributes up to the closing '>': name, name=value, name="value"
                while (at < n && html.charAt(at) != '>') {
                    char a = html.charAt(at);
                    // Whitespace and '/' between attributes are skipped, so "<br/>" yields the
                    // name "br" and no attributes.
                    if (a <= ' ' || a == '/') {
                        at++;
                        continue;
                    }
                    int nameStart = at;
                    while (at < n && " \t\r\n/>=".indexOf(html.charAt(at)) == -1) {
                        at++;
                    }
                    String attr = html.substring(nameStart, at).toLowerCase();
                    while (at < n && html.charAt(at) <= ' ') {
                        at++;
                    }
                    // An attribute without '=' gets the value "", which is why callers test such
                    // flags with containsKey.
                    String value = "";
                    if (at < n && html.charAt(at) == '=') {
                        at++;
                        while (at < n && html.charAt(at) <= ' ') {
                            at++;
                        }
                        char quote = at < n ? html.charAt(at) : ' ';
                        int valueStart;
                        // A quoted value may hold spaces and '>'; an unterminated quote runs to
                        // the end of the page.
                        if (quote == '"' || quote == '\'') {
                            valueStart = ++at;
                            while (at < n && html.charAt(at) != quote) {
                                at++;
                            }
                            value = html.substring(valueStart, at);
                            at++;
                        } else {
                            valueStart = at;
                            while (at < n && " \t\r\n>".indexOf(html.charAt(at)) == -1) {
                                at++;
                            }
                            value = html.substring(valueStart, at);
                        }
                    }
                    // With duplicate attributes, the first one wins.
                    if (!attrs.containsKey(attr)) {
                        attrs.put(attr, decodeEntities(value));
                    }
                }
                i = at + 1;
                // A script or style start tag is dropped along with everything up to the end of
                // its matching end tag, found case-insensitively: "<SCRIPT>x</Script>y" leaves
                // only "y".
                if (next != '/' && ("script".equals(name) || "style".equals(name))) {
                    lower = lower == null ? html.toLowerCase() : lower;
                    int end = lower.indexOf("</" + name, i);
                    end = end == -1 ? -1 : html.indexOf('>', end);
                    i = end == -1 ? n : end + 1;
                    continue;
                }
                tokens.addElement(new Object[]{next == '/' ? "/" + name : name, attrs});
            } else {
                // The search starts at i + 1, so a '<' that did not start a tag becomes part of
                // this text run instead of looping forever.
                int end = html.indexOf('<', i + 1);
                end = end == -1 ? n : end;
                tokens.addElement(decodeEntities(html.substring(i, end)));
                i = end;
            }
        }
        return tokens;
    }

    // Lays the tokens out into a new page at the window's width.
    private Actor layout(Vector tokens, String location) {
        // Every layout field is reset here, so the same load can lay out an error page after a
        // page it had already started.
        Actor p = new Actor();
        this.page = p;
        p.loaded = false;
        this.base = location;
        int width = Application.layoutWidth;
        this.left = 2;
        // The right margin leaves room for the scroll bar plus 2 pixels.
        this.right = width - Application.scrollBarWidth - 2;
        // Settings.fontSize is clamped to 0..2 before indexing FONT_SIZES.
        p.font = Config.FONT_SIZES[Math.max(0, Math.min(2, Settings.fontSize))];
        this.fontHeight = InputUtil.fontHeight(p.font);
        this.x = this.left;
        this.y = 2;
        this.rowHeight = 0;
        this.maxRight = 0;
        this.lastSpacing = 0;
        this.rowUsed = false;
        this.lastSpace = true;
        this.contentSeen = false;
        this.bold = this.italic = this.strike = 0;
        this.linkPointer = -1;
        this.formIndex = -1;
        this.elements = new Vector();
        this.rows = new Vector();
        // Row 0 starts at y 2 with element 0; wraps entry 0 is a placeholder, so a wrap index of 0
        // means unwrapped text.
        this.rows.addElement(new int[]{this.y, 0});
        this.chunks = new Vector();
        this.wraps = new Vector();
        this.wraps.addElement(new int[]{0});
        this.records = new Vector();
        // An error page built without fetchImages gets empty image vectors, and its images then
        // show as alt-text boxes.
        if (this.imageUrls == null) {
            this.imageUrls = new Vector();
            this.imageData = new Vector();
            this.images = new Vector();
        }
        this.dataBytes = new ByteArrayOutputStream();
        this.data = new DataOutputStream(this.dataBytes);
        this.attributeBytes = new ByteArrayOutputStream();
        this.attributes = new DataOutputStream(this.attributeBytes);
        this.capture = null;
        this.select = null;
        try {
            for (int i = 0; i < tokens.size(); i++) {
                Object token = tokens.elementAt(i);
                if (token instanceof String) {
                    text((String) token, p);
                } else {
                    tag((String) ((Object[]) token)[0], (Hashtable) ((Object[]) token)[1], p);
                }
            }
        } catch (IOException e) {
            // writes to memory do not fail
        }
        return finish(p, location);
    }

    private void tag(String name, Hashtable a, Actor p) throws IOException {
        // Inside a title, text area or option only its end counts (and, for an option, the next one).
        if (this.capture != null && !name.equals("/" + this.captureTag)
                && !("option".equals(this.captureTag) && ("option".equals(name) || "/select".equals(name)))) {
            return;
        }
        if ("title".equals(name) || "textarea".equals(name) || "option".equals(name)) {
            // A new option first finishes the previous one, then adds {label, value}; the value is
            // null when absent and endOption later fills it with the label.
            if ("option".equals(name) && this.select != null) {
                endOption();
                this.select.options.addElement(new Object[]{"", a.get("value")});
                if (a.containsKey("selected")) {
                    // For a single select the last option marked selected wins; chosen keeps them
                    // all for a multiple select.
                    this.select.selection[0] = this.select.options.size() - 1;
                    this.chosen.addElement(new Integer(this.select.selection[0]));
                }
            }
            // An option outside a select also captures text, which endOption then drops.
            this.capture = new StringBuffer();
            this.captureTag = name;
            if ("textarea".equals(name)) {
                this.select = null;
                Record r = field(18, a);
                r.text = "";
                int rowsWanted = InputUtil.parseInt((String) a.get("rows"));
                rowsWanted = rowsWanted > 0 ? rowsWanted : 3;
                // Height comes from rows, defaulting to 3 and capped at 6 lines: rows="10" gives 6
                // * fontHeight + 4.
                control(r, this.right - this.left, Math.min(rowsWanted, 6) * this.fontHeight + 4);
            }
            return;
        }
        if ("/title".equals(name)) {
            p.title = collapse(this.capture.toString()).trim();
            this.capture = null;
        } else if ("/textarea".equals(name)) {
            // The textarea's record is the last one added, by control at its start tag.
            Record r = (Record) this.records.lastElement();
            String value = this.capture.toString();
            // A single leading newline is dropped, as HTML does, and the text becomes the default
            // value used on reset.
            r.text = value.startsWith("\n") ? value.substring(1) : value;
            r.defaultValue = utf8(r.text);
            this.capture = null;
        } else if ("/option".equals(name)) {
            endOption();
        } else if ("select".equals(name)) {
            Record r = field(14, a);
            r.options = new Vector();
            r.selection = new int[1];
            // content[0] is 1 for a multiple select and 0 for a single one, which is what
            // Record.isMultipleChoice tests.
            r.content = new byte[]{(byte) (a.containsKey("multiple") ? 1 : 0)};
            this.select = r;
            this.chosen = new Vector();
        } else if ("/select".equals(name) && this.select != null) {
            endOption();
            Record r = this.select;
            this.select = null;
            // The width is the widest option label plus 32, at least 40 and at most the text
            // width.
            int w = 0;
            for (int k = 0; k < r.options.size(); k++) {
                w = Math.max(w, InputUtil.stringWidth(p.font, (String) ((Object[]) r.options.elementAt(k))[0]));
            }
            // With no option marked, selection[0] stays 0, so the first option is the default.
            r.defaultSelection = new int[]{r.selection[0]};
            if (r.content[0] != 0) {
                // a multiple choice starts with the options marked selected
                r.state = new boolean[r.options.size()];
                for (int k = 0; k < this.chosen.size(); k++) {
                    r.state[((Integer) this.chosen.elementAt(k)).intValue()] = true;
                }
                r.defaultState = new boolean[r.state.length];
                System.arraycopy(r.state, 0, r.defaultState, 0, r.state.length);
            }
            control(r, Math.min(Math.max(w + 32, 40), this.right - this.left), this.fontHeight + 4);
        } else if ("br".equals(name)) {
            newRow();
        } else if ("p".equals(name) || "/p".equals(name) || "ul".equals(name) || "/ul".equals(name) || "ol".equals(name)
                || "/ol".equals(name) || "table".equals(name) || "/table".equals(name) || "blockquote".equals(name)
                || "/blockquote".equals(name)) {
            // Block tags add half a line of space through spacing, which merges with neighbouring
            // spacing instead of adding to it.
            spacing(this.fontHeight >> 1);
        } else if (name.length() == 2 && name.charAt(0) == 'h' && name.charAt(1) >= '1' && name.charAt(1) <= '6') {
            // Headings are shown as bold text with spacing, not at a larger size.
            spacing(this.fontHeight >> 1);
            this.bold++;
        } else if (name.length() == 3 && name.startsWith("/h") && name.charAt(2) >= '1' && name.charAt(2) <= '6') {
            spacing(this.fontHeight >> 1);
            // Counters stop at zero, so a stray end tag cannot cancel the style of a later start
            // tag.
            this.bold = Math.max(0, this.bold - 1);
        } else if ("div".equals(name) || "/div".equals(name) || "tr".equals(name) || "/tr".equals(name) || "center".equals(name)
                || "/center".equals(name) || "dt".equals(name) || "dd".equals(name) || "/li".equals(name) || "/form".equals(name)) {
            // These tags only start a new row when the current one holds something, and add no
            // extra space.
            blockBreak();
            if ("/form".equals(name)) {
                this.formIndex = -1;
            }
        } else if ("li".equals(name)) {
            blockBreak();
            text("- ", p);
        } else if ("td".equals(name) || "th".equals(name)) {
            // Table cells are separated only by a space, so a table row flows as one line of text.
            text(" ", p);
        } else if ("hr".equals(name)) {
            spacing(2);
            // The rule's data is three ints; it is a kind 27 element 1 pixel high across the text
            // width, and the row is given a height of 3 before the next one starts.
            int offset = this.dataBytes.size();
            this.data.writeInt(1);
            this.data.writeInt(1);
            this.data.writeInt(0x808080);
            addElement(27, 0, 4, this.y + 1, this.right - this.left, 1, -1, offset);
            this.rowHeight = 3;
            newRow();
        } else if ("b".equals(name) || "strong".equals(name)) {
            this.bold++;
        } else if ("/b".equals(name) || "/strong".equals(name)) {
            this.bold = Math.max(0, this.bold - 1);
        } else if ("i".equals(name) || "em".equals(name)) {
            this.italic++;
        } else if ("/i".equals(name) || "/em".equals(name)) {
            this.italic = Math.max(0, this.italic - 1);
        } else if ("s".equals(name) || "strike".equals(name) || "del".equals(name)) {
            this.strike++;
        } else if ("/s".equals(name) || "/strike".equals(name) || "/del".equals(name)) {
            this.strike = Math.max(0, this.strike - 1);
        } else if ("a".equals(name) && a.get("href") != null) {
            // An a tag without href starts no link; the link record's pointer is attached to every
            // text and image until the end tag.
            this.linkPointer = linkRecord(0, resolve(this.base, (String) a.get("href")), -1);
        } else if ("/a".equals(name)) {
            this.linkPointer = -1;
        } else if ("img".equals(name)) {
            // Inside a link an image becomes an image link (kind 4, subtype 6) carrying the link
            // pointer; otherwise it is a plain image (kind 6).
            image(a, this.linkPointer >= 0 ? 4 : 6, this.linkPointer >= 0 ? 6 : 0, null);
        } else if ("form".equals(name)) {
            spacing(this.fontHeight >> 1);
            // The controls of this form are added at record indices from formIndex on, and their
            // records carry it.
            this.formIndex = this.records.size();
            String action = (String) a.get("action");
            // The method byte is 1 for POST and 0 otherwise; a missing or blank action submits to
            // the page's own URL.
            int pointer = linkRecord("post".equals(String.valueOf(a.get("method")).toLowerCase()) ? 1 : 0,
                    action == null || action.trim().length() == 0 ? this.base : resolve(this.base, action), this.formIndex);
            int offset = this.dataBytes.size();
            this.data.writeInt(pointer);
            // The form's element is added directly, with zero size, so it neither marks the row
            // used nor resets the block spacing.
            this.elements.addElement(new int[]{4, 1, this.x, this.y, 0, 0, -1, offset, this.rows.size() - 1});
        } else if ("input".equals(name)) {
            input(a, p);
        }
    }

    private void input(Hashtable a, Actor p) throws IOException {
        // A missing type becomes "null" and so falls through to the text-field branch.
        String type = String.valueOf(a.get("type")).toLowerCase();
        String value = (String) a.get("value");
        if ("hidden".equals(type)) {
            // A hidden field gets a record but no box or element.
            this.records.addElement(field(7, a));
        } else if ("checkbox".equals(type) || "radio".equals(type)) {
            Record r = field("radio".equals(type) ? 3 : 2, a);
            r.text = value;
            r.checked = a.containsKey("checked");
            // The initial checked state is kept as the default used on reset.
            r.defaultState = new boolean[]{r.checked};
            // The box takes the size of host image 20, or 12 by 12 when that image is missing.
            Image box = this.host.getImage(20);
            control(r, box == null ? 12 : box.getWidth(), box == null ? 12 : box.getHeight());
        } else if ("submit".equals(type) || "reset".equals(type)) {
            Record r = field("reset".equals(type) ? 5 : 4, a);
            // Without a value the caption is messageStrings entry 1 for reset and 0 for submit.
            r.text = r.label = value != null ? value : WebClient.messageStrings["reset".equals(type) ? 1 : 0];
            r.defaultValue = utf8(r.text);
            control(r, InputUtil.stringWidth(p.font, r.label) + 12, this.fontHeight + 6);
        } else if ("image".equals(type)) {
            // An image button is placed by image(), which adds its record and element of kind 12,
            // subtype 8.
            Record r = field(8, a);
            image(a, 12, 8, r);
        } else if (!"button".equals(type)) {
            Record r = field("password".equals(type) ? 1 : 0, a);
            int size = InputUtil.parseInt((String) a.get("size"));
            // The width is size characters of 'x' (16 by default) plus 10, clamped to 40..text
            // width; size 20 with a 6-pixel 'x' gives 130.
            int w = (size > 0 ? size : 16) * InputUtil.charAdvance(p.font, 'x') + 10;
            control(r, Math.min(Math.max(w, 40), this.right - this.left), this.fontHeight + 4);
        }
    }

    // A form control's record: name, value (and its default), maximum length.
    private Record field(int subtype, Hashtable a) {
        Record r = new Record();
        r.type = 12;
        r.subtype = (byte) subtype;
        r.formIndex = this.formIndex;
        r.name = (String) a.get("name");
        r.text = (String) a.get("value");
        // The default value is kept UTF-8 encoded and decoded again on reset.
        r.defaultValue = r.text == null ? null : utf8(r.text);
        r.attributes = new byte[8];
        int max = InputUtil.parseInt((String) a.get("maxlength"));
        // maxlength is stored big-endian in bytes 2 and 3; 300 gives [2]=1 and [3]=44. A missing
        // or out-of-range value leaves 0.
        if (max > 0 && max < 0x10000) {
            r.attributes[2] = (byte) (max >> 8);
            r.attributes[3] = (byte) max;
        }
        r.disabled = a.containsKey("disabled");
        // A control with an onchange script sends its form when changed (checkbox, radio, select).
        r.submitOnChange = a.containsKey("onchange");
        return r;
    }

    private void endOption() {
        // Sets the last option's label from the collapsed, trimmed captured text, and uses the
        // label as the value when none was given.
        if (this.capture != null && "option".equals(this.captureTag) && this.select != null && this.select.options.size() > 0) {
            Object[] option = (Object[]) this.select.options.lastElement();
            option[0] = collapse(this.capture.toString()).trim();
            if (option[1] == null) {
                option[1] = option[0];
            }
        }
        // Only an option capture is ended here; after </option> a following <option> or </select>
        // calls this again and finds nothing to do.
        if ("option".equals(this.captureTag)) {
            this.capture = null;
        }
    }

    // A link record in attributeData: 7 unused bytes, method, URL, post data, form index, 0.
    private int linkRecord(int kind, String link, int formIndex) throws IOException {
        // The pointer is the record's offset in attributeData; kind 0 is a plain link and 1 a POST
        // form, and writeUTF stores each string with a 2-byte length.
        int pointer = this.attributeBytes.size();
        this.attributes.write(new byte[7]);
        this.attributes.writeByte(kind);
        this.attributes.writeUTF(link);
        this.attributes.writeUTF("");
        this.attributes.writeShort(formIndex);
        this.attributes.writeShort(0);
        return pointer;
    }

    // Places a form control box; image buttons keep their image data.
    private void control(Record r, int w, int h) throws IOException {
        // placeBox may first start a new row, so the element gets the position after that.
        placeBox(w);
        this.records.addElement(r);
        int offset = this.dataBytes.size();
        // A control's data is a single zero byte; the element's ref is the index of its record.
        this.data.writeByte(0);
        addElement(12, r.subtype, this.x, this.y, w, h, this.records.size() - 1, offset);
        this.x += w + 3;
        this.rowHeight = Math.max(this.rowHeight, h);
        this.lastSpace = false;
    }

    // An image, image link (kind 4, subtype 6) or image button (kind 12, subtype 8).
    private void image(Hashtable a, int kind, int subtype, Record r) throws IOException {
        String src = (String) a.get("src");
        // The alt text is collapsed and trimmed, and is "" when absent.
        String alt = a.get("alt") != null ? collapse((String) a.get("alt")).trim() : "";
        // The image is found by its resolved URL in the list that fetchImages built.
        int index = src == null ? -1 : this.imageUrls.indexOf(resolve(this.base, src));
        Image image = index == -1 ? null : (Image) this.images.elementAt(index);
        int w, h;
        if (image != null) {
            w = image.getWidth();
            h = image.getHeight();
        } else {
            // Without a decoded image, the box uses the width and height attributes, else the alt
            // text (or messageStrings entry 22) in font 0 with 8 pixels of padding, capped at the
            // text width.
            int wanted = InputUtil.parseInt((String) a.get("width"));
            int high = InputUtil.parseInt((String) a.get("height"));
            String shown = alt.length() == 0 ? WebClient.messageStrings[22] : alt;
            w = wanted > 0 ? wanted : Math.min(InputUtil.stringWidth(0, shown) + 8, this.right - this.left);
            h = high > 0 ? high : InputUtil.fontHeight(0) + 4;
        }
        placeBox(w);
        int offset = this.dataBytes.size();
        if (kind == 4) {
            // An image link's data starts with the link pointer, followed by the image index and
            // the alt text.
            this.data.writeInt(this.linkPointer);
        }
        // An image missing from the list gets a new slot at the end, whose index is written here
        // before the slot is added.
        this.data.writeInt(index == -1 ? this.imageUrls.size() : index);
        if (index == -1) {
            // no source: an empty URL without data, so the alt text shows
            this.imageUrls.addElement("");
            this.imageData.addElement(null);
            this.images.addElement(null);
        }
        this.data.writeUTF(alt);
        // An image button's record is added before its element so that the element's ref is its
        // index.
        if (r != null) {
            this.records.addElement(r);
        }
        addElement(kind, subtype, this.x, this.y, w, h, r != null ? this.records.size() - 1 : -1, offset);
        this.x += w + 2;
        this.rowHeight = Math.max(this.rowHeight, h);
        this.lastSpace = false;
    }

    // A box w wide goes to the next row when it does not fit after what the row holds.
    private void placeBox(int w) {
        // The first box on a row is never moved, even when it is wider than the row.
        if (this.rowUsed && this.x + w > this.right) {
            newRow();
        }
    }

    private static String collapse(String s) {
        // Each run of whitespace or control characters becomes one space; "a \n\t b" gives "a b",
        // and the ends are not trimmed.
        StringBuffer out = new StringBuffer(s.length());
        boolean space = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c <= ' ') {
                if (!space) {
                    out.append(' ');
                }
                space = true;
            } else {
                out.append(c);
                space = false;
            }
        }
        return out.toString();
    }

    private int fontKey(Actor p) {
        // Bold adds 1 and italic adds 2 to the page font; strike goes to the text flags instead.
        return p.font | (this.bold > 0 ? 1 : 0) | (this.italic > 0 ? 2 : 0);
    }

    private void text(String raw, Actor p) throws IOException {
        // Inside a title, textarea or option, the raw text is kept for the end tag to use.
        if (this.capture != null) {
            this.capture.append(raw);
            return;
        }
        // Loose text inside a select that is not in an option is dropped.
        if (this.select != null) {
            return;
        }
        StringBuffer collapsed = new StringBuffer(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c <= ' ') {
                // The whitespace state carries over between tokens, so "a " followed by " b" gives
                // "a b" with one space.
                if (!this.lastSpace) {
                    collapsed.append(' ');
                }
                this.lastSpace = true;
            } else {
                collapsed.append(c);
                this.lastSpace = false;
            }
        }
        // place may call newRow, which sets lastSpace; restoring it keeps the state of this text's
        // own last character.
        boolean spaceAfter = this.lastSpace;
        place(collapsed.toString(), fontKey(p));
        this.lastSpace = spaceAfter;
    }

    // Places collapsed text at the current position, wrapping it by words.
    private void place(String s, int font) throws IOException {
        if (s.trim().length() == 0) {
            // a space between boxes takes room but makes no element
            this.x += s.length() * InputUtil.charAdvance(font, ' ');
            return;
        }
        // A first word that does not fit after what the row holds starts the next row.
        int first = this.rowUsed ? fitWords(s, 0, this.right - this.x, font, true) : 1;
        // A new row starts when nothing fits, or when only a leading space fits before a word that
        // does not; that leading space is then dropped.
        if (first == 0 || s.substring(0, first).trim().length() == 0 && first < s.length()) {
            newRow();
            s = s.trim().length() == 0 ? "" : s.substring(s.startsWith(" ") ? 1 : 0);
        }
        if (s.length() == 0) {
            return;
        }
        Vector ends = new Vector();
        // The first line gets what is left of the current row and later lines the full width; each
        // fitWords call moves forward by at least one character, so the loop ends.
        for (int start = 0, avail = this.right - this.x; start < s.length(); avail = this.right - this.left) {
            start = fitWords(s, start, avail, font, false);
            ends.addElement(new Integer(start));
        }
        int color = this.linkPointer >= 0 ? -1560281089 : -1577058305;
        // Flag 1 marks struck-through text.
        int flags = this.strike > 0 ? 1 : 0;
        if (this.linkPointer >= 0) {
            // A link is one element per row; its pieces share the link pointer (a line group).
            int start = 0;
            // Each line of a link is its own element, and a leading space is skipped by indenting
            // the box instead of drawing it.
            for (int k = 0; k < ends.size(); k++) {
                int end = ((Integer) ends.elementAt(k)).intValue();
                String piece = s.substring(start, end);
                String shown = piece.trim();
                if (k > 0) {
                    newRow();
                }
                if (shown.length() > 0) {
                    int indent = piece.startsWith(" ") ? InputUtil.charAdvance(font, ' ') : 0;
                    int offset = textRecord(color, flags, font, shown, 0);
                    addElement(4, 0, this.x + indent, this.y, InputUtil.stringWidth(font, shown), this.fontHeight, -1, offset);
                }
                this.x += InputUtil.stringWidth(font, piece);
                this.rowHeight = Math.max(this.rowHeight, this.fontHeight);
                start = end;
            }
            return;
        }
        int lines = ends.size();
        if (lines == 1) {
            int offset = textRecord(color, flags, font, s, 0);
            // Text that fits on one line is a single element whose data has wrap index 0.
            addElement(0, 0, this.x, this.y, InputUtil.stringWidth(font, s), this.fontHeight, -1, offset);
            this.x += InputUtil.stringWidth(font, s);
            this.rowHeight = Math.max(this.rowHeight, this.fontHeight);
            return;
        }
        // Wrapped text: one element over several rows, its box stored negated.
        int[] table = new int[lines + 2];
        // Table layout: [0] = lines + 1, [1..lines] the end index of each line, and [lines+1] the
        // first row's height, or -1 when that equals the font height; lines ending at 10, 20 and
        // 25 on a plain row give {4, 10, 20, 25, -1}.
        table[0] = lines + 1;
        for (int k = 0; k < lines; k++) {
            table[k + 1] = ((Integer) ends.elementAt(k)).intValue();
        }
        this.rowHeight = Math.max(this.rowHeight, this.fontHeight);
        table[lines + 1] = this.rowHeight == this.fontHeight ? -1 : this.rowHeight;
        int x0 = this.x;
        int y0 = this.y;
        int row0 = this.rows.size() - 1;
        // One row is started for each continuation line, each line high.
        for (int k = 1; k < lines; k++) {
            newRow();
            this.rowHeight = this.fontHeight;
        }
        // table[lines - 1] is the end of the second-to-last line, which is where the last line
        // starts; with the ends above it is 20, and x moves past characters 20 to 24.
        int lastStart = table[lines - 1];
        this.x = this.left + InputUtil.stringWidth(font, s.toCharArray(), lastStart, s.length() - lastStart);
        this.wraps.addElement(table);
        int offset = textRecord(color, flags, font, s, this.wraps.size() - 1);
        // A wrapped element stores its start and end points negated in place of a box (x0 = 50, y0
        // = 2 become -50, -2), and its ref from left and Config.indent.
        int[] element = addElement(0, 0, -x0, -y0, -this.x, -this.y, -(this.left - Config.indent + 1), offset);
        // The element belongs to the row of its first line, not to the row where it ends.
        element[8] = row0;
        // Wrapped text fills whole rows, so the full text width counts for the content width.
        this.maxRight = Math.max(this.maxRight, this.right);
    }

    // Text data: colour, flags, font, text chunk, wrap index (0 = one line); links add the pointer.
    private int textRecord(int color, int flags, int font, String text, int wrap) throws IOException {
        // Five ints, or six with the link pointer first: colour, flags, font, chunk index and wrap
        // index; the result is where they start in data.
        int offset = this.dataBytes.size();
        if (this.linkPointer >= 0) {
            this.data.writeInt(this.linkPointer);
        }
        this.data.writeInt(color);
        this.data.writeInt(flags);
        this.data.writeInt(font);
        this.chunks.addElement(text.toCharArray());
        this.data.writeInt(this.chunks.size() - 1);
        this.data.writeInt(wrap);
        return offset;
    }

    /**
     * The end of the row of s that starts at start and has avail pixels: after the last space
     * that fits, else as many characters as fit (at least one); with allowEmpty, start itself
     * when not even the first word fits.
     */
    static int fitWords(String s, int start, int avail, int font, boolean allowEmpty) {
        // Example with 6-pixel characters: "hello world" from 0 in 40 pixels overflows at 'w' and
        // returns 6, after the space; in 20 pixels it returns 3, or 0 with allowEmpty.
        int w = 0;
        int lastBreak = -1;
        for (int i = start; i < s.length(); i++) {
            char c = s.charAt(i);
            int cw = InputUtil.charAdvance(font, c);
            if (w + cw > avail) {
                // When the overflowing character is a space, the break falls after it, so the
                // space may hang past the edge.
                if (c == ' ') {
                    return i + 1;
                }
                if (lastBreak > start) {
                    return lastBreak;
                }
                // Without allowEmpty at least one character is always taken, even when it alone
                // overflows.
                return allowEmpty ? start : i > start ? i : i + 1;
            }
            w += cw;
            if (c == ' ') {
                lastBreak = i + 1;
            }
        }
        return s.length();
    }

    private int[] addElement(int kind, int state, int x, int y, int w, int h, int ref, int offset) {
        // An element is nine ints: kind, state, x, y, width, height, ref, data offset and row
        // index.
        int[] element = new int[]{kind, state, x, y, w, h, ref, offset, this.rows.size() - 1};
        this.elements.addElement(element);
        this.rowUsed = true;
        this.contentSeen = true;
        // A new element ends any run of block spacing, so the next block's spacing is counted in
        // full.
        this.lastSpacing = 0;
        // The negated end point of wrapped text is not a width, so it is left out of maxRight.
        if (w > 0) {
            this.maxRight = Math.max(this.maxRight, x + w);
        }
        return element;
    }

    private void newRow() {
        // An empty row still advances by one line height; every row is followed by gap pixels.
        this.y += (this.rowHeight > 0 ? this.rowHeight : this.fontHeight) + this.gap;
        this.rowHeight = 0;
        this.x = this.left;
        this.rowUsed = false;
        this.lastSpace = true;
        // The new row records its y and the index of the next element to be added.
        this.rows.addElement(new int[]{this.y, this.elements.size()});
    }

    private void blockBreak() {
        if (this.rowUsed) {
            newRow();
        }
    }

    // Space between blocks (paragraphs, headings, lists): the larger of two neighbours counts.
    private void spacing(int amount) {
        blockBreak();
        // Only the excess over spacing already given is added: </p> then <p>, each half a line,
        // add one half line in total; nothing is added before the first content.
        if (this.contentSeen && amount > this.lastSpacing) {
            this.y += amount - this.lastSpacing;
            this.lastSpacing = amount;
            ((int[]) this.rows.lastElement())[0] = this.y;
        }
    }

    // Copies the laid-out elements, rows and tables into the page's arrays.
    private Actor finish(Actor p, String location) {
        int n = this.elements.size();
        // The int tables are narrowed into the page's byte, short and int arrays, one entry per
        // element.
        p.elementCount = (short) n;
        p.newElements(n);
        for (int i = 0; i < n; i++) {
            int[] e = (int[]) this.elements.elementAt(i);
            p.itemKinds[i] = (byte) e[0];
            p.itemStates[i] = (byte) e[1];
            p.itemX[i] = (short) e[2];
            p.itemY[i] = e[3];
            p.itemWidth[i] = (short) e[4];
            p.itemHeight[i] = e[5];
            p.itemRefs[i] = (short) e[6];
            p.dataOffsets[i] = e[7];
            p.colorRef[i] = (short) e[8];
        }
        // The laid-out sizes are also kept as the initial sizes.
        p.initialWidth = new short[n];
        p.initialHeight = new int[n];
        System.arraycopy(p.itemWidth, 0, p.initialWidth, 0, n);
        System.arraycopy(p.itemHeight, 0, p.initialHeight, 0, n);
        p.data = this.dataBytes.toByteArray();
        p.attributeData = this.attributeBytes.toByteArray();
        p.textChunks = this.chunks;
        p.wrapTables = new Object[this.wraps.size()];
        this.wraps.copyInto(p.wrapTables);
        p.records = this.records;
        int lines = this.rows.size();
        p.lineCount = (short) lines;
        p.lineStarts = new int[lines + 1];
        p.lineFirstElements = new short[lines];
        p.colors = new int[lines];
        for (int l = 0; l < lines; l++) {
            int[] row = (int[]) this.rows.elementAt(l);
            p.lineStarts[l] = row[0];
            // A trailing empty row points at the last element; with no elements at all this gives
            // -1.
            p.lineFirstElements[l] = (short) Math.min(row[1], n - 1);
            p.colors[l] = -1140850689;
        }
        // The content ends below the last row, and lineStarts gets one extra entry marking that
        // end.
        p.endOffset = this.y + this.rowHeight;
        p.lineStarts[lines] = p.endOffset;
        p.contentHeight = p.endOffset + 4;
        // The content is at least as wide as the text area, plus 2.
        p.contentWidth = Math.max(this.maxRight, this.right) + 2;
        p.imageUrls = this.imageUrls;
        p.imageData = this.imageData;
        p.images = this.images;
        p.imageSlots = new short[this.imageUrls.size()];
        for (int i = 0; i < p.imageSlots.length; i++) {
            // Only images whose bytes were kept get a slot equal to their index; all others get
            // -1.
            p.imageSlots[i] = (short) (this.imageData.elementAt(i) != null ? i : -1);
        }
        p.gap = this.gap;
        // the view the page is shown in, as the painter fits it, so keys work before the first paint
        p.setBounds(0, Application.contentAreaTop, Application.screenWidth, Application.contentAreaHeight);
        p.fitContent(this.right + Application.scrollBarWidth + 2, Application.contentAreaHeight);
        p.location = location;
        p.target = location;
        p.layoutMode = 1;
        p.ensureLayout();
        p.loaded = true;
        // Cleared so that a later layout by this load, such as an error page, starts with fresh
        // vectors instead of adding to the ones this page now holds.
        this.imageUrls = null;
        return p;
    }
}
