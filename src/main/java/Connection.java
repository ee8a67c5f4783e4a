import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * A download: the target of a link fetched over HTTP and written into a file of the phone through
 * FileConnectionWrapper. After a pause it asks for the rest (a Range request) and writes it where
 * the file ends (openOutputAt); a server that sends the whole body again makes it start over.
 * The download list (ContentPane) is a Connection too, because the painter hands the rows of a
 * window to that window's hook.
 */
public class Connection extends LayoutNode implements Runnable {
    String url;
    // file URL of the saved target
    String path;
    // bytes in the file, and the whole length (-1 unknown)
    long received;
    long size = -1;
    // -1 waiting, 0 downloading, 1 paused, 2 error, 3 done
    byte state = 1;
    // the server answered a Range request or announced "Accept-Ranges: bytes"
    boolean resumable;
    // the thread doing the transfer; a paused or replaced thread stops at its next block
    private Thread thread;

    /** True while this transfer waits for its answer or is receiving. */
    public boolean isConnected() {
        return this.state == -1 || this.state == 0;
    }

    /** Starts (or resumes) the transfer. */
    synchronized void start() {
        this.state = -1;
        this.thread = new Thread(this);
        this.thread.start();
    }

    /** Stops the transfer after the block it is reading; the file keeps what it got. */
    synchronized void pause() {
        this.state = 1;
        this.thread = null;
    }

    public void run() {
        Thread me = Thread.currentThread();
        HttpConnection http = null;
        InputStream in = null;
        OutputStream out = null;
        FileConnectionWrapper file = null;
        try {
            long offset;
            synchronized (this) {
                offset = this.received;
            }
            http = (HttpConnection) Connector.open(this.url);
            if (offset > 0) {
                http.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            int code = http.getResponseCode();
            if (code != HttpConnection.HTTP_OK && code != HttpConnection.HTTP_PARTIAL) {
                throw new Exception(String.valueOf(code));
            }
            if (code == HttpConnection.HTTP_OK) {
                offset = 0;
            }
            long length = http.getLength();
            synchronized (this) {
                if (this.thread != me) {
                    return;
                }
                file = new FileConnectionWrapper(this.path, Connector.READ_WRITE);
                if (offset == 0 && file.exists()) {
                    file.delete();
                }
                if (!file.exists()) {
                    file.create();
                }
                this.resumable = code == HttpConnection.HTTP_PARTIAL || "bytes".equals(http.getHeaderField("Accept-Ranges"));
                this.size = length < 0 ? -1 : offset + length;
                this.received = offset;
                this.state = 0;
            }
            out = offset > 0 ? file.openOutputAt(offset) : file.openOutput();
            in = http.openInputStream();
            byte[] buffer = new byte[2048];
            int n;
            repaint();
            while ((n = in.read(buffer)) != -1) {
                synchronized (this) {
                    if (this.thread != me) {
                        return;
                    }
                    out.write(buffer, 0, n);
                    this.received += n;
                }
                repaint();
            }
            out.flush();
            synchronized (this) {
                if (this.thread == me) {
                    this.state = 3;
                    this.size = this.received;
                    this.thread = null;
                    WebClient.browser.showMessage(WebClient.fileManagerStrings[38]);
                }
            }
        } catch (Throwable t) {
            synchronized (this) {
                if (this.thread == me) {
                    this.state = 2;
                    this.thread = null;
                }
            }
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
                if (http != null) {
                    http.close();
                }
            } catch (Throwable t) {
            }
            Permissions.closeQuietly(file);
            // the list's rows are read by the painter: lay them out again on the event thread
            WebClient.browser.display.callSerially(new Runnable() {
                public void run() {
                    ContentPane.refresh();
                }
            });
        }
    }

    /** Only the download list's rows show a download's progress. */
    private static void repaint() {
        if (WebClient.browser != null && ContentPane.shown != null) {
            WebClient.browser.requestFullRepaint();
        }
    }

    /**
     * Paints this download's row at element index: the file name, then its state, the bytes
     * received and, when the length is known, a progress bar. A selected row is filled.
     */
    public void paintHook(int type, Graphics2 g, Actor page, int index) {
        int x = page.itemX[index];
        int y = page.itemY[index];
        int w = page.itemWidth[index];
        int fh = InputUtil.fontHeight(page.font);
        String[] s = WebClient.downloadStrings;
        String label = this.state == -1 ? s[7] : this.state == 0 ? s[28] : this.state == 1 ? s[8] : this.state == 2 ? s[10] : s[9];
        String line = label + " " + (this.received >> 10) + "/" + (this.size < 0 ? "?" : String.valueOf(this.size >> 10)) + " KB";
        String name = this.path.substring(this.path.lastIndexOf('/') + 1);
        g.drawRow(page, index, Application.colors[12], name, line);
        // the bar fills what the first line (the name) leaves free
        int barX = x + 10 + InputUtil.stringWidth(page.font, name);
        int barW = x + w - 6 - barX;
        if (type == -122 && this.size > 0 && barW > 8) {
            g.drawRect(barX, y + 4, barW, fh - 4);
            g.fillRect(barX, y + 4, (int) (barW * this.received / this.size), fh - 4, true);
        }
        g.popState();
    }
}
