/**
 * One cookie. expires and maxAgeExpires are absolute times in ms, 0 when not set.
 */
public final class Cookie {
    public String name;
    public String value;
    public String domain;
    public String path;
    public long expires;
    public long maxAgeExpires;

    public Cookie() {
    }

    /** One Cookie header item with one trailing separator, e.g. "a=1;". */
    public String toString() {
        return name + "=" + (value == null ? "" : value) + ";";
    }
}
