/*
 * Serves fixed pages from an in-memory map over HTTP on the loopback address, and logs every
 * request for later assertions. Tests fill pages and headers, point the MIDlet at url(path), and
 * then read the logs. One handler takes every path: it reads the body, logs the request, and
 * answers with the page or a 404.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** Test helper: a small HTTP server on 127.0.0.1 serving fixed pages and recording the requests. */
public class LocalServer {
    public final HttpServer server;
    public final Map<String, String> pages = new HashMap<String, String>();
    /**
     * Flat name and value pairs, added in order to the response for that path.
     */
    public final Map<String, String[]> headers = new HashMap<String, String[]>();
    /**
     * requests, bodies and cookies each gain one entry per request, so equal indexes belong to the
     * same request.
     */
    public final List<String> requests = new ArrayList<String>();
    public final List<String> bodies = new ArrayList<String>();
    public final List<String> cookies = new ArrayList<String>();

    public LocalServer() throws Exception {
        // Port 0 lets the system pick a free port; url reads the port that was bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) {
                try {
                    String path = ex.getRequestURI().toString();
                    InputStream in = ex.getRequestBody();
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    for (int n; (n = in.read(buf)) > 0;) b.write(buf, 0, n);
                    // The handler runs on the server's thread; requests() locks the same monitor
                    // while copying.
                    synchronized (LocalServer.this) {
                        requests.add(ex.getRequestMethod() + " " + path);
                        bodies.add(b.toString("UTF-8"));
                        // String.valueOf logs "null" when the request had no Cookie header.
                        cookies.add(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
                    }
                    // Pages are looked up without the query, but the request is logged with it.
                    String p = path.indexOf('?') >= 0 ? path.substring(0, path.indexOf('?')) : path;
                    String page = pages.get(p);
                    String[] h = headers.get(p);
                    if (h != null) for (int i = 0; i + 1 < h.length; i += 2) ex.getResponseHeaders().add(h[i], h[i + 1]);
                    byte[] body = (page == null ? "not found" : page).getBytes("UTF-8");
                    // Only added when the headers for that path did not set one, and never on a
                    // 404.
                    if (page != null && !ex.getResponseHeaders().containsKey("Content-Type")) ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
                    // The length is the UTF-8 byte count of the body, not its character count.
                    ex.sendResponseHeaders(page == null ? 404 : 200, body.length);
                    OutputStream out = ex.getResponseBody();
                    out.write(body);
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        server.start();
    }

    public String url(String path) { return "http://127.0.0.1:" + server.getAddress().getPort() + path; }

    /**
     * A copy, so callers can iterate while new requests arrive.
     */
    public synchronized List<String> requests() { return new ArrayList<String>(requests); }

    public void stop() { server.stop(0); }
}
