import javax.microedition.lcdui.Image;

/** A page load under way, and the drawing resources shared by the painters. */
public class Resources {
    public static Image[] imageCache = new Image[4];
    public static int performance = 100;
    public static int titleFontId = 0;
    public static int uiStyle = 0;
    public static CommandDispatcher mainDispatcher = null;

    public Object connection = null;
    public Actor page = null;

    public Resources(Application host, CommandDispatcher target, String url, Object postData, int method, Object context) {
    }

    public static void submit(Application host, CommandDispatcher target, Actor page, int method, Object context) {
    }

    public static char[] busyIndicator() {
        return new char[0];
    }

    public static void drawTitleBackground(Graphics2 g, int x, int y, int w, int h) {
    }

    public boolean isBusy() {
        return false;
    }

    public void release() {
    }
}
