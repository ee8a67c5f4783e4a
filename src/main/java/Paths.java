import javax.microedition.io.Connector;

/**
 * URL and file path checks.
 */
public final class Paths {

    /**
     * Whether Application.load can open url: http and https, the browser's own "t:" and "ext:"
     * pages, and relative URLs (no scheme). Other schemes (tel:, mailto:, ...) are not.
     */
    public static boolean isSupported(String url) {
        if (url == null) {
            return false;
        }
        String u = url.trim().toLowerCase();
        if (u.startsWith("http://") || u.startsWith("https://") || u.startsWith("t:") || u.startsWith("ext:")) {
            return true;
        }
        int colon = u.indexOf(':');
        for (int i = 0; i < colon; i++) {
            char c = u.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '+' || c == '-' || c == '.')) {
                return true;
            }
        }
        return colon <= 0;
    }

    /**
     * Whether the link target is there to open: a file:// URL of an existing file or directory
     * (false without JSR-75), or any other URL that load can fetch.
     */
    public static boolean exists(String path) {
        if (path == null || !path.toLowerCase().startsWith("file://")) {
            return isSupported(path);
        }
        FileConnectionWrapper file = null;
        try {
            file = new FileConnectionWrapper(path, Connector.READ);
            return file.exists();
        } catch (Throwable t) {
            return false;
        } finally {
            Permissions.closeQuietly(file);
        }
    }
}
