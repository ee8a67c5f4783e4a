/*
 * Keeps an in-memory cookie jar for HTTP connections. readSetCookies parses each Set-Cookie
 * response header with parseSetCookie and files the results with storeCookies. applyCookies later
 * builds the Cookie request header through getCookieHeader and collectCookies. cookieStore is the
 * shared state: it maps a lower-case domain to a table of paths, and each path holds a Vector of
 * Cookie objects. Host cookies are filed under the bare host and domain cookies under a
 * leading-dot domain, which is why lookup visits both forms.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

public final class CookieManager {
    Hashtable cookieStore = new Hashtable();

    /**
     * Parses one Set-Cookie header value. Its first part is the cookie's name/value pair; the
     * path, domain, expires and max-age attributes apply to it, and other attributes, such as
     * Secure, HttpOnly or SameSite, are ignored. Returns null for empty input, and may return an
     * empty array.
     */
    public static Cookie[] parseSetCookie(String header, String defaultDomain) {
        if (InputUtil.isEmpty(header)) {
            return null;
        }
        // attrs only gathers the attribute values, which are copied onto the cookie built at the
        // end.
        Cookie attrs = new Cookie();
        String[] parts = InputUtil.split(header, ";");
        Vector names = new Vector(1);
        Vector values = new Vector(1);
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            int idx = part.indexOf("=");
            if (idx != -1) {
                String name = part.substring(0, idx);
                String value = part.substring(idx + 1, part.length());
                name = name == null ? "" : name.trim();
                value = value == null ? "" : value.trim();
                if (!InputUtil.isEmpty(name)) {
                    String key = name.toLowerCase();
                    if ("path".equals(key)) {
                        attrs.path = value;
                    } else if ("domain".equals(key)) {
                        attrs.domain = value;
                    } else if ("expires".equals(key)) {
                        attrs.expires = InputUtil.parseHttpDate(value);
                    } else if ("max-age".equals(key)) {
                        // Only a positive max-age is kept; zero or a negative value leaves
                        // maxAgeExpires at its default. Example: max-age=3600 gives now +
                        // 3,600,000 ms. The 1000L makes the product a long, so large values do not
                        // overflow int.
                        int maxAge = InputUtil.parseInt(value);
                        if (maxAge > 0) {
                            attrs.maxAgeExpires = System.currentTimeMillis() + maxAge * 1000L;
                        }
                    } else if (i == 0 && !"version".equals(key)) {
                        if (InputUtil.isNotEmpty(name)) {
                            names.addElement(name);
                            values.addElement(value);
                        }
                    }
                }
            } else if (i == 0 && InputUtil.isNotEmpty(part)) {
                names.addElement(part);
                values.addElement("");
            }
        }
        // A domain attribute is kept only if the request host matches it, stored with a leading
        // dot; otherwise the cookie is bound to the request host. Domains are kept in lower case.
        if (InputUtil.isEmpty(attrs.domain) || !domainMatches(defaultDomain, attrs.domain)) {
            attrs.domain = defaultDomain;
        } else if (attrs.domain.charAt(0) != '.') {
            attrs.domain = "." + attrs.domain;
        }
        // Ports are removed, so a request host "example.com:8080" stores cookies under
        // "example.com".
        attrs.domain = stripPort(attrs.domain).toLowerCase();
        if (InputUtil.isEmpty(attrs.path)) {
            attrs.path = "/";
        }
        // Only part 0 can add a name, so the array has length 0 or 1. A first part named path,
        // domain, expires or max-age is read as an attribute and yields no cookie.
        Cookie[] ret = new Cookie[names.size()];
        int i = 0;
        while (i < names.size()) {
            if (ret[i] == null) {
                ret[i] = new Cookie();
            }
            ret[i].domain = attrs.domain;
            ret[i].path = attrs.path;
            ret[i].expires = attrs.expires;
            ret[i].maxAgeExpires = attrs.maxAgeExpires;
            ret[i].name = (String) names.elementAt(i);
            ret[i].value = (String) values.elementAt(i);
            i++;
        }
        names.removeAllElements();
        values.removeAllElements();
        return ret;
    }

    private static boolean domainMatches(String host, String domain) {
        if (host == null || domain == null) {
            return false;
        }
        String h = stripPort(host).toLowerCase();
        String d = stripPort(domain).toLowerCase();
        if (d.startsWith(".")) {
            d = d.substring(1);
        }
        if (d.length() == 0) {
            return false;
        }
        return h.equals(d) || (d.indexOf('.') != -1 && h.endsWith("." + d));
    }

    private static String stripPort(String domain) {
        int colon = domain.indexOf(':');
        if (colon != -1) {
            domain = domain.substring(0, colon);
        }
        return domain;
    }

    /**
     * Each element of cookiesSet is a Cookie[] as returned by parseSetCookie. A cookie replaces
     * any earlier one with the same name under the same domain and path. A value of "deleted"
     * removes that earlier one and stores nothing. Domain and path tables are created on first use
     * and are not removed when emptied.
     */
    public final void storeCookies(Vector cookiesSet) {
        if (cookiesSet == null || cookiesSet.size() == 0) {
            return;
        }
        for (int i = 0; i < cookiesSet.size(); i++) {
            Cookie[] cookies = (Cookie[]) cookiesSet.elementAt(i);
            for (int j = 0; j < cookies.length; j++) {
                Cookie cookie = cookies[j];
                Hashtable paths = null;
                if (cookieStore.containsKey(cookie.domain)) {
                    paths = (Hashtable) cookieStore.get(cookie.domain);
                } else {
                    paths = new Hashtable();
                    cookieStore.put(cookie.domain, paths);
                }
                if (paths == null) {
                    continue;
                }
                Vector pathCookies = null;
                if (paths.isEmpty() || !paths.containsKey(cookie.path)) {
                    pathCookies = new Vector();
                    paths.put(cookie.path, pathCookies);
                } else {
                    pathCookies = (Vector) paths.get(cookie.path);
                }
                for (int k = 0; k < pathCookies.size(); k++) {
                    if (((Cookie) pathCookies.elementAt(k)).name.equals(cookie.name)) {
                        pathCookies.removeElementAt(k);
                        break;
                    }
                }
                if (!"deleted".equals(cookie.value)) {
                    pathCookies.addElement(cookie);
                }
            }
        }
    }

    /**
     * The host is lower-cased and stripped of its port to match the keys parseSetCookie stores,
     * and an empty path counts as "/".
     */
    public final String getCookieHeader(String host, String path) {
        Vector cookieList = new Vector();
        if (InputUtil.isEmpty(path)) {
            path = "/";
        }
        collectCookies(stripPort(host).toLowerCase(), path, cookieList);
        StringBuffer buf = new StringBuffer();
        int i = 0;
        while (i < cookieList.size()) {
            buf.append(((Cookie) cookieList.elementAt(i)).toString());
            ++i;
        }
        // Drops the final character of the joined text, so the header is well formed only if each
        // cookie's string form ends with a separator.
        if (buf.length() > 0) {
            buf.deleteCharAt(buf.length() - 1);
        }
        return buf.toString();
    }

    private void collectCookies(String domain, String path, Vector result) {
        String subDomain = domain;
        while (!cookieStore.isEmpty()) {
            Hashtable paths = (Hashtable) cookieStore.get(subDomain);
            if (paths != null && !paths.isEmpty()) {
                String curPath = path;
                // Walk up the path towards "/" collecting unexpired cookies
                while (true) {
                    if (paths.containsKey(curPath)) {
                        Vector pathCookies = (Vector) paths.get(curPath);
                        int i = 0;
                        while (i < pathCookies.size()) {
                            Cookie cookie = (Cookie) pathCookies.elementAt(i);
                            boolean accepted = true;
                            long now = System.currentTimeMillis();
                            // A set maxAgeExpires takes precedence over expires, and a cookie with
                            // both at zero never expires here.
                            if (cookie.maxAgeExpires > 0 && now - cookie.maxAgeExpires > 0) {
                                accepted = false;
                            } else if (cookie.maxAgeExpires == 0 && cookie.expires > 0 && now - cookie.expires > 0) {
                                accepted = false;
                            }
                            if (accepted) {
                                result.addElement(pathCookies.elementAt(i));
                            }
                            ++i;
                        }
                    }
                    if (curPath.equals("/")) {
                        break;
                    }
                    if (curPath.length() <= 1) {
                        break;
                    }
                    // 47 is the code of '/'. Example: "/a/b/c" steps to "/a/b", then "/a", then
                    // "/", which ends the walk once it has been checked. A path without '/' ends
                    // after one lookup.
                    int idx = curPath.lastIndexOf(47);
                    if (idx == -1) {
                        break;
                    }
                    curPath = idx == 0 ? "/" : curPath.substring(0, idx);
                }
            }
            // After the host itself comes "." + host, which holds the host's own domain cookies.
            if (subDomain.length() > 0 && subDomain.charAt(0) != '.') {
                subDomain = "." + subDomain;
                continue;
            }
            int idx = subDomain.indexOf('.', 1);
            if (idx == -1) {
                break;
            }
            subDomain = subDomain.substring(idx, subDomain.length());
        }
    }

    /**
     * Reads header fields at indices 0 to 15 and matches the key "set-cookie" in any case. Parsed
     * cookies are stored only after the scan. Any Throwable is swallowed, and nothing from this
     * response is stored in that case.
     */
    public final void readSetCookies(String domain, HttpConnection con) {
        Vector result = new Vector();
        try {
            int i = 0;
            while (i < 16) {
                String key = con.getHeaderFieldKey(i);
                if (key != null && key.length() != 0) {
                    if ("set-cookie".equals(key.toLowerCase())) {
                        String header = con.getHeaderField(i);
                        Cookie[] cookies = parseSetCookie(header, domain);
                        if (cookies != null) {
                            result.addElement(cookies);
                        }
                    }
                }
                ++i;
            }
            storeCookies(result);
        } catch (Throwable thr) {
            // ignore
        }
    }

    /**
     * Sets the Cookie header only when at least one cookie applies. With HttpConnection this has
     * to happen before the request is sent, and any failure is swallowed.
     */
    public final void applyCookies(String domain, String path, HttpConnection con) {
        try {
            String value = getCookieHeader(domain, path);
            if (InputUtil.isNotEmpty(value)) {
                con.setRequestProperty("Cookie", value);
            }
        } catch (Throwable e) {
            // ignore
        }
    }
}
