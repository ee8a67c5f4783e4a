import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The startup screen. State 1 shows the startup steps from WebClient.startupStrings while the
 * browser prepares; state 2 means startup is over, and the canvas hands the display to the browser
 * canvas half a second after it has been painted (so the startup screen is seen), and whenever it is
 * shown again.
 */
public class BrowserCanvas extends Canvas implements Runnable {
    private WebClient midlet = null;

    int state = 0;
    boolean autoLoad = false;

    // Index of the step being run, 0..STEPS.length; set by the browser while it starts.
    private int step = 0;

    // startupStrings entries shown as the steps: configuration data, dynamic data, entering.
    private static final int[] STEPS = {2, 3, 6};

    public BrowserCanvas(WebClient midlet) {
        this.midlet = midlet;
    }

    /**
     * 1 shows the startup steps; 2 ends startup and shows the browser canvas.
     */
    public void enterState(int newState) {
        this.state = newState;
        if (newState == 1) {
            this.step = 0;
            repaint();
        } else if (newState == 2) {
            this.step = STEPS.length;
            repaint();
        }
    }

    /** Marks startup step n as running and repaints. */
    void setStep(int n) {
        this.step = n;
        repaint();
        serviceRepaints();
    }

    /** Runs after a state-2 paint, in its own thread: the startup screen stays half a second. */
    public void run() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }
        if (isShown()) {
            handOver();
        }
    }

    private void handOver() {
        if (WebClient.browser != null && this.midlet != null && this.midlet.display != null) {
            this.midlet.display.setCurrent(WebClient.browser);
        }
    }

    protected void showNotify() {
        // After startup this canvas only stands in for the browser, for example when a resume
        // makes it current again: its next paint hands over.
        repaint();
    }

    protected void keyPressed(int keyCode) {
        if (this.state != 1) {
            handOver();
        }
    }

    protected void pointerPressed(int x, int y) {
        keyPressed(0);
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        Font font = Font.getDefaultFont();
        int fh = font.getHeight();
        g.setFont(font);
        g.setColor(0x1F3A5F);
        g.fillRect(0, 0, w, h);

        // Title band
        g.setColor(0x2D5A8E);
        g.fillRect(0, 0, w, fh + 8);
        g.setColor(0xFFFFFF);
        g.drawString(WebClient.startupStrings[0], w >> 1, 4, Graphics.TOP | Graphics.HCENTER);

        int y = fh + 16;
        g.setColor(0xDDE6F0);
        g.drawString(WebClient.startupStrings[10] + WebClient.startupStrings[1], 6, y, Graphics.TOP | Graphics.LEFT);
        y += fh + 8;

        for (int i = 0; i < STEPS.length; i++) {
            String text = WebClient.startupStrings[STEPS[i]].trim();
            // Done steps are white, the running one yellow, waiting ones grey.
            g.setColor(i < this.step ? 0xFFFFFF : (i == this.step ? 0xFFD24A : 0x7F8FA3));
            g.fillRect(8, y + (fh >> 1) - 2, 4, 4);
            g.drawString(text, 18, y, Graphics.TOP | Graphics.LEFT);
            y += fh + 4;
        }

        // Progress bar
        int barW = w - 24;
        int barY = y + 6;
        g.setColor(0x7F8FA3);
        g.drawRect(12, barY, barW, 8);
        g.setColor(0x7CC4FF);
        g.fillRect(14, barY + 2, (barW - 3) * Math.min(this.step, STEPS.length) / STEPS.length, 5);

        g.setColor(0xAFBFD3);
        // startupStrings[12] is a long sentence; its first words ("Please Wait") fit any width.
        g.drawString(WebClient.startupStrings[12].substring(0, 11),
                w >> 1, h - fh - 4, Graphics.TOP | Graphics.HCENTER);
        if (this.state == 2 && this.midlet != null && this.midlet.display != null) {
            new Thread(this).start();
        }
    }
}
