/** Applies and saves a changed setting. */
public class Config {
    public static int registryMode = 0;
    public static int indent = 0;
    public static int interval = 0;

    public static Config create(Actor page, boolean defaults) {
        return new Config();
    }

    public void apply() {
    }

    public void save() {
    }
}
