import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CommandDispatcher {

    private Application host = null;
    Menu currentPanel = null;
    CommandDispatcher childController = null;
    Menu activeMenu = null;
    private Hashtable attributeMap = new Hashtable();
    Resources display = null;
    private byte state = 0;
    byte count = 0;
    String label = null;
    int color = 0;
    private int progressMax = 1;
    Object attachment = null;
    private boolean suspended = false;
    private boolean animationsDisabled = false;
    private int startX = 0;
    private int hoverIndex = 0;
    private byte actionCode;
    private int level = 0;
    private Object userData = null;
    public byte alignment = 0;
    private Actor activeScreen = null;

    public final void paintOverlay2(Graphics2 gfx) {
        if (activeMenu == null || activeMenu.state == 0) {
            return;
        }
        final Menu overlayMenu = activeMenu;
        // Only a menu in state 1 is painted. The clip covers everything from the screen top to the
        // bottom of the content area.
        if (overlayMenu.state != 1) {
            return;
        }
        gfx.graphics.setClip(0, 0,
            Application.screenWidth, Application.contentHeight + Application.contentTop);
        gfx.pushState();
        gfx.setFont(InputUtil.fontForId(Resources.baseFontId));
        overlayMenu.paint(gfx);
        gfx.popState();
    }

    public final void paintCursor(Graphics2 gfx) {
        CommandDispatcher dispatcher = this;
        Actor actor = resolveItem(dispatcher.getCurrentItem());
        short selectedIndex;
        // -1 means nothing is selected, so no cursor is drawn.
        if ((selectedIndex = actor.selectedIndex) == -1) {
            return;
        }
        byte tag = actor.elementTypes[selectedIndex];
        byte flags = actor.elementFlags[selectedIndex];
        if (InputUtil.isFocusable(tag, flags)) {
            int[] bounds = new int[4];
            measureElement(actor, selectedIndex, bounds);
            // The focus frame is drawn only when the element overlaps the visible area.
            if (InputUtil.intersects(bounds[0], bounds[1], bounds[2], bounds[3],
                actor.scrollX, actor.scrollY, actor.viewWidth, actor.viewHeight)) {

                gfx.pushState();
                drawFrame(gfx, bounds[0], bounds[1], bounds[2], bounds[3], tag, flags, 0);
                gfx.popState();
            }
        }
    }

    private void drawFrame(Graphics2 gfx, int x, int y, int w, int h, int secondaryTag, int secondaryFlags, int i) {
        // Frame
        final int[] frameColors;
        if (i != 2) {
            frameColors = new int[]{
                Resources.colors[8],
                Resources.colors[9],
                Resources.colors[10],
                Resources.colors[10],
                Resources.colors[10]
            };
        } else {
            frameColors = new int[]{
                0xe2e6eb, 0xbcc3cb, 0x212121, 0xbcc3cb, 0x212121
            };
        }
        {
            // An Error from image creation, such as running out of memory, only drops the texture.
            // The frame edges and corners are still drawn.
            try
            {
                // Texture
                if (!(!Application.useTextures()
                      || InputUtil.hasOwnBackground(secondaryTag, secondaryFlags)))
                {
                    Image textureImage;
                    // The texture is built once, from the first caller's frameColors[0], and is
                    // reused by every later frame whatever i is.
                    if ((textureImage = Resources.imageCache[2]) == null)
                    {
                        Graphics textureGfx;
                        (textureGfx = (textureImage = Image.createImage(16, 16)).getGraphics()).setColor(frameColors[0]);
                        textureGfx.fillRect(0, 0, textureImage.getWidth(), textureImage.getHeight());

                        textureImage = InputUtil.makeTexture(textureImage);
                        Resources.imageCache[2] = textureImage;
                    }

                    if (textureImage != null)
                    {
                        gfx.pushClip();
                        // Tiles start at y + 1, but the clip starts one row lower and stops two
                        // rows short of the bottom, so the texture stays inside the inner edge
                        // lines.
                        gfx.clipRect(x + 1, y + 2, w - 2, h - 4);

                        int textureY = y + 1;
                        while(textureY < y + 1 + h - 2)
                        {
                            int textureX = x + 1;
                            while(textureX < x + 1 + w - 2)
                            {
                                gfx.drawImage(textureImage, textureX, textureY, Graphics.LEFT | Graphics.TOP);
                                textureX += textureImage.getWidth();
                            }
                            textureY += textureImage.getHeight();
                        }

                        gfx.popClip();
                    }
                }

            }
            catch(Error ex) {}
        }

        {
            //outer
            gfx.setColor(frameColors[3]);
            //top
            gfx.drawLine(x + 3, y, x + (w - 4), y, true);
            //bottom
            gfx.drawLine(x + 3, (y + h) - 1, x + (w - 4), (y + h) - 1, true);
            //left
            gfx.drawLine(x, y + 3, x, y + (h - 4), true);
            //right
            gfx.drawLine((x + w) - 1, y + 3, (x + w) - 1, y + (h - 4), true);
        }
        {
            //inner
            gfx.setColor(frameColors[4]);
            //top
            gfx.drawLine(x + 3, y + 1, x + (w - 4), y + 1, true);
            //bottom
            gfx.drawLine(x + 3, (y + h) - 2, x + (w - 4), (y + h) - 2, true);
            //left
            gfx.drawLine(x + 1, y + 3, x + 1, y + (h - 4), true);
            //right
            gfx.drawLine((x + w) - 2, y + 3, (x + w) - 2, y + (h - 4), true);
        }

        //corners
        {
             // Each corner is a 3x3 colour grid drawn by drawCorner. Edge lines start and stop 3
             // px from each end, leaving room for these grids.
             int[][] starColors;
             if (i != 2) {
                starColors = new int[][]{{-1, frameColors[0], frameColors[1]},
                        {frameColors[0], frameColors[1], frameColors[2]}, {frameColors[1], frameColors[2], frameColors[2]}};
            } else {
                // The only difference from the other style is the cell farthest from the tip,
                // which uses frameColors[0].
                starColors = new int[][]{{-1, frameColors[0], frameColors[1]},
                        {frameColors[0], frameColors[1], frameColors[2]}, {frameColors[1], frameColors[2], frameColors[0]}};
            }

            // Style 1 blanks the two cells next to the tip as well.
            if (i == 1)
            {
                starColors[1][0] = -1;
                starColors[0][1] = -1;
            }

            // starColors is kept as the template. Each corner gets a mirrored copy: rows flipped
            // for the bottom, columns flipped for the right, and both for the bottom right, so the
            // tip always faces outward.
            int[][] tStarColors = new int[3][3];
            for(int r=0;r<starColors.length;r++){
                for(int c=0; c<starColors[r].length; c++){
                    tStarColors[r][c] = starColors[r][c];
                }
            }
            //top left
            gfx.drawCorner(x, y, tStarColors);
            //bottom left
            for(int r=0;r<starColors.length;r++){
                for(int c=0; c<starColors[r].length; c++){
                    tStarColors[r][c] = starColors[2-r][c];
                }
            }
            gfx.drawCorner(x, (y + h) - 3, tStarColors);

            //top right
            for(int r=0;r<starColors.length;r++){
                for(int c=0; c<starColors[r].length; c++){
                    tStarColors[r][c] = starColors[r][2-c];
                }
            }
            gfx.drawCorner((x + w) - 3, y, tStarColors);

            //bottom right
            for(int r=0;r<starColors.length;r++){
                for(int c=0; c<starColors[r].length; c++){
                    tStarColors[r][c] = starColors[2-r][2-c];
                }
            }
            gfx.drawCorner((x + w) - 3, (y + h) - 3, tStarColors);
        }
    }


    private String labelFor(int usage)
    {
        String text_usage = null;

        if(usage == -1)
        {
            ImageRef image;
            if((image = getLeftImage())!=null)            {
                text_usage = image.getLabel();
            }
        } else {
            ImageRef image;
            if((image = getRightImage())!=null){
                text_usage = image.getLabel();
            }

            // Because && binds before ||, an open activeMenu overrides the right label even while
            // editing. The primary node only overrides it when not editing.
            if(!isEditing() && getPrimaryNode() != null && getPrimaryNode().state == 1
                || (activeMenu != null && activeMenu.state == 1))
            {
                text_usage = WebClient.buttonLabels[9];
            }
        }
        return text_usage;
    }

    public final void paintHeader(Graphics2 gfx){
        int text_x = 4;
        int text_width = Application.screenWidth - 8;

        gfx.selectFont(Resources.baseFontId);
        int text_height = 2+2+InputUtil.fontHeight(InputUtil.fontOf(gfx.getFontId()));

        // This centres the text in the status bar. An odd leftover pixel is added below when it
        // still fits. With a 0..20 bar and a 15 px text block, text_y goes from 2 to 3.
        int text_y = Application.statusBarRange[0] + ((Application.statusBarRange[1] - Application.statusBarRange[0])-text_height)/2;
        if(text_y + text_height < Application.statusBarRange[1]-2)
        {
            text_y += ((Application.statusBarRange[1] - Application.statusBarRange[0])-text_height) % 2;
        }
        // In uiStyle 2 the header is drawn as a strip at the bottom of the content area. It is
        // drawn only in active mode with alignment 0; otherwise nothing is painted.
        if(Resources.uiStyle==2)
        {
            if(!isActiveMode() || alignment!=0)
            {
                return;
            }

            text_x = 0;
            text_y = Application.contentTop + Application.contentHeight - text_height;
            text_width = Application.screenWidth;

            gfx.graphics.setClip(text_x, text_y, text_width, text_height);
            gfx.setColor(Resources.colors[38]);
            gfx.graphics.fillRect(text_x, text_y, text_width, text_height);
        }
        gfx.graphics.setClip(text_x, text_y, text_width, text_height);
        gfx.pushState();

        gfx.setColor(Resources.colors[7]);

        {
            int text_right_margin = text_width;
            String text_center = null;
            String text_right = null;

            long time = System.currentTimeMillis();
            if(!isEditing())
            {
                // The clock text is refreshed at most once every 60 000 ms. Between refreshes the
                // stored text is drawn.
                if(time - InputUtil.lastClockUpdate > 1000L * 60L)
                {
                    InputUtil.lastClockUpdate = time;
                    InputUtil.clockText = InputUtil.currentTime();
                }

                gfx.setColor(Resources.colors[114]);
                gfx.drawString(InputUtil.clockText, text_x+ 2, text_y+2, text_width-2, text_height-2, 2, 2, false);
            }

            text_right = labelFor(-1);
            // In compact layout the centre label is dropped, unless labels are forced.
            text_center = Application.compactLayout && !Application.labelsForced() ? null : labelFor(1);

            if(alignment!=1 && isEditing())
            {
                if(InputUtil.hasText(label))
                {
                    text_center = label;
                }
                if(InputUtil.isEmpty(text_center))
                {
                    text_center = WebClient.progressMessages[12];
                }

                text_center += (display!=null && display.isBusy()) ? new String(Resources.busyIndicator()) : "";
            }

            if(text_right!=null && isEditing())
            {
                // While editing, the right label's width plus 9 px is taken off the progress bar
                // so the label fits beside it.
                text_right_margin -= (InputUtil.stringWidth(InputUtil.fontOf(gfx.getFontId()),text_right)+9);
            }


            int bar_height = text_height+2;

            boolean indicatorVisible = isEditing() && alignment != 1;

            if(indicatorVisible)
            {
                gfx.pushClip();

                Image progressBkgImage = null;
                // The progress images are cached by size only. A colour change shows only once the
                // bar's width or height changes and the image is rebuilt.
                if(Resources.imageCache[1]==null
                        || Resources.imageCache[1].getHeight()!=bar_height
                        || Resources.imageCache[1].getWidth()!=text_right_margin)
                {
                    Resources.imageCache[1] = progressBkgImage = Image.createImage(text_right_margin, bar_height);

                    Graphics2 gfx3 = new Graphics2(progressBkgImage.getGraphics());
                    {
                        gfx3.fillGradient(new int[]{
                            Resources.colors[127],
                        },0,0,text_right_margin,bar_height+2, false);
                    }
                } else {
                    progressBkgImage = Resources.imageCache[1];
                }

                Image progressImage = null;
                if(Resources.imageCache[0]==null
                        ||  Resources.imageCache[0].getHeight()!=text_height
                        ||  Resources.imageCache[0].getWidth()!=text_right_margin)
                {
                    Resources.imageCache[0] = null;
                    Resources.imageCache[0] = Image.createImage(text_right_margin, text_height);

                    progressImage = Resources.imageCache[0];

                    Graphics2 gfx3 = new Graphics2(progressImage.getGraphics());
                    {
                        gfx3.fillGradient(new int[]{
                            Resources.colors[126],
                        },0,0,text_right_margin,bar_height-2, false);
                    }
                } else {
                    progressImage = Resources.imageCache[0];
                }
                //progress image
                {

                    gfx.graphics.setClip(text_x, text_y, text_right_margin, text_height);
                    gfx.graphics.drawImage(progressBkgImage, text_x, text_y, Graphics.TOP | Graphics.LEFT);

                    // The fill width is text_right_margin * color / progressMax. Multiplying first
                    // keeps integer precision. With a 200 px bar, color 50 and progressMax 100,
                    // the fill is 100 - 4 = 96 px.
                    gfx.graphics.setClip(text_x+2, text_y+2, text_right_margin * color / progressMax - 4, text_height-4);
                    gfx.graphics.drawImage(progressImage, text_x+2, text_y+2, Graphics.TOP | Graphics.LEFT);
                }

                gfx.graphics.setColor(Resources.colors[128]);
                gfx.graphics.setClip(text_x, text_y, text_right_margin, text_height);
                gfx.graphics.drawRect(text_x,text_y,text_right_margin-1,text_height-1);

                if(text_center!=null)
                {
                    gfx.setColor(Resources.colors[125]);
                    gfx.drawString(text_center, text_x+6, text_y, text_right_margin-8, text_height, 1, 2, false);
                }

                gfx.popClip();

            } else {
                if(text_center!=null)
                {
                    int text_center_width = text_width - 2;
                    if(text_right!=null)
                    {
                        text_center_width -= InputUtil.stringWidth(InputUtil.fontOf(gfx.getFontId()), text_right);
                    }
                    gfx.setColor(Resources.colors[7]);
                    gfx.drawString(text_center, text_x + 3, text_y, text_center_width, text_height, 1, 2, false);
                }
            }

            if(text_right!=null)
            {
                gfx.setColor(Resources.colors[7]);
                gfx.drawString(text_right, text_x, text_y, text_width-2, text_height, 3, 2, false);
            }
        }

        gfx.popState();
    }

    //NOTE: schedules the repaint thread for repainting
    public final void repaintIfActive()
    {
        if(!isActiveMode())
            return;

        markDirty(8);
    }

    public final void requestFullRepaint() {
        // 30 (0x1e) sets bits 2, 4, 8 and 16, which covers the flags used by repaintIfOwner and
        // repaintIfActive.
        markDirty(30);
    }

    /**
     * Flags are ORed into the host's pending set, and only while this dispatcher is the active
     * one; otherwise the call is ignored.
     */
    public final void markDirty(int reason) {
        if (host == null || host.getActiveDispatcher() != this) {
            return;
        }
        {
            ((Application) host).repaintFlags |= reason;
            host.requestRepaint();
        }
    }

    /**
     * Performs a synchronous repaint.
     */
    public final void flushRepaints() {
        if (host == null) {
            return;
        }
        host.serviceRepaints();
    }

    //NOTE: marks the screen dirty only if we are the active dispatcher
    public final void repaintIfOwner()
    {
        if(host==null)
            return;

        if(host.getActiveDispatcher()!=this)
            return;

        markDirty(2);
    }


    final public void paintScrollBar(Graphics2 gfx)
    {
        if(alignment!=1 || activeScreen==null)
        {
            return;
        }

        Actor displayScreen = activeScreen;

        int h = Application.dialogBodyTop - Application.dialogTop;
        int height = Application.dialogHeight - h;
        int width = Application.dialogWidth;
        int x = 0;
        int y = Application.dialogTop;

        gfx.graphics.setClip(x, y, Application.dialogWidth, Application.dialogHeight);

        {
            // The dialog view jumps straight to its target with no scroll animation.
            displayScreen.scrollY = displayScreen.targetScrollY;

            {
                gfx.translate(x, -displayScreen.scrollY + Application.dialogBodyTop);

                paintBounds(gfx, displayScreen, displayScreen.scrollX, displayScreen.scrollY, width, height, true);

                String text = displayScreen.getTitle();
                if(text==null)
                {
                    text = WebClient.messageStrings[32];
                }

                Resources.drawTitleBackground(gfx, x, y, width, h);

                gfx.setColor(Resources.colors[6]);
                gfx.setFont(InputUtil.fontForId(Resources.titleFontId));
                gfx.drawString(text, x + 4, y, width - 4, h, 1, 2, false);

                if(displayScreen.contentHeight>Application.dialogHeight)
                {
                    int th = (Application.dialogHeight-h);
                    // The thumb position is th * scrollY / (contentHeight - th). The check above
                    // keeps the divisor positive. With th 180, contentHeight 360 and scrollY 90,
                    // ty is 90.
                    int ty = ((th)*displayScreen.scrollY/(displayScreen.contentHeight -th));


                    gfx.setColor(0x696969);
                    gfx.drawArrow(x + 0+width-2+1, Application.dialogBodyTop+ty - 3, (byte) 1, false);
                }
            }

        }
    }


    public final void paintButtons(Graphics2 gfx)
    {
        final CommandDispatcher self = this;

        Actor actor;
        if((actor = getCurrentItem())==null
            || !actor.hasButtonBar())
        {
            return;
        }

        gfx.pushState();

        gfx.pushClip();

        try
        {
            int h = Application.contentTop;
            int width = Application.screenWidth, height = 1 + Application.toolbarHeight;
            int theme = Settings.theme;

            int y_offset = h;
            int screen_width = width;

            Image button_image = null;
            int top_line_colour = 0;
            int[] gradient_colors = null;
            int[] sectionbar_colors = null;

            final int TYPE_LINEAR = 0;
            final int TYPE_SOLID = 1;

            switch (theme)
            {
            case TYPE_LINEAR:
                top_line_colour = 7454204;
                gradient_colors = new int[] {
                    3122170, 3055862, 3120625, 2856169, 2854881,
                    2722520, 2720722, 2653387, 2652355 };
                sectionbar_colors = new int[] {
                    2327001, 11873 };
                break;
            case TYPE_SOLID:
                top_line_colour = 1710876;
                gradient_colors = new int[] {
                    1710876 };
                sectionbar_colors = new int[] {
                    2369063, 0 };
                break;
            default:
            }

            Graphics2 gfx2;
            (gfx2 = new Graphics2((button_image = Image.createImage(screen_width, height)).getGraphics())).fillGradient(gradient_colors, 0, 1, screen_width, height - 1, false);

            gfx2.setColor(top_line_colour);
            gfx2.drawLine(0, 0, screen_width, 0, true);

            if(sectionbar_colors!=null)
            {
                for(int ii = 0; ii < sectionbar_colors.length; ii++)
                {
                    gfx2.setColor(sectionbar_colors[ii]);
                    // Section bar colours fill the last rows of the image, one row each. With two
                    // colours these are rows height-2 and height-1.
                    gfx2.drawLine(0, height - sectionbar_colors.length + ii, screen_width, height - sectionbar_colors.length + ii, true);
                }
            }

            if(button_image!=null)
                gfx.graphics.drawImage(button_image, 0, y_offset, Graphics.TOP | Graphics.LEFT);

            // Icons start below the one-pixel top line.
            y_offset ++;
            int buttonsheight = Application.toolbarHeight-1;
            // Twelve pixels are kept on each side for the scroll arrows; cx starts at 12. With a
            // 240 px screen, bar_width is 216, the outer slots get 43 each and the middle slot
            // gets 43 + 1 = 44.
            int bar_width = screen_width - 24;
            int buttonwidth;

            // the middle slot takes the remainder of the width
            int buttonwidth_middle = (buttonwidth = bar_width/5) + bar_width%5;
            if (actor.buttons != null)
            {
                Object[] extra_array;
                int button_count = actor.buttons.size();
                int cx = 12;
                int alt_cy = y_offset;
                int alt_cx = 12;
                Image cbuttons = null;
                // With firstButton 3 the five slots show buttons 3, 1, 0, 2, 4 from left to right,
                // so button 0 always lands in the wider middle slot and the others spread outwards
                // by parity.
                int buttonIndex = actor.firstButton;

                for(int ii=0; ii<5; ii++){
                    int d_buttonwidth = ii==2 ? buttonwidth_middle:buttonwidth;
                    if (buttonIndex < button_count)
                    {
                        String icon;

                        extra_array = ((Object[])actor.buttons.elementAt(buttonIndex));
                        icon = (String)(extra_array[0]);

                        if(self.host.iconCache != null
                                && self.host.iconCache.containsKey((icon)))
                        {
                            cbuttons = (Image)self.host.iconCache.get((icon));
                        } else {
                            cbuttons = (Image)extra_array[1];
                        }

                        alt_cy = y_offset + (Math.max((buttonsheight - cbuttons.getHeight()), 0)>>1);
                        alt_cx = cx + (Math.max((d_buttonwidth - cbuttons.getWidth()), 0)>>1);
                    }

                    if(actor.focusedButton==buttonIndex)
                    {
                        final boolean pressed = actor.pressState==1;

                        // The box starts halfway between the slot edge and the icon (>>2 against
                        // >>1 for the icon). box_cw widens the icon by that gap on both sides.
                        // With a 43 px slot and a 24 px icon, the icon sits 9 px in, the box 4 px
                        // in, and the box is 24 + 2*5 = 34 px wide.
                        int box_cx = cx + (Math.max((d_buttonwidth - cbuttons.getWidth()), 0)>>2);
                        int box_cy = y_offset + (Math.max((buttonsheight - cbuttons.getHeight()), 0)>>2);
                        int box_ch = buttonsheight - (box_cy - y_offset) + 1;
                        int box_cw = cbuttons.getWidth() + (alt_cx - box_cx << 1);

                        gfx.pushClip();
                        gfx.graphics.setClip(box_cx, box_cy, box_cw, box_ch - 2);
                        gfx.graphics.setColor(self.host.palette[pressed ? 135 : 136]);
                        gfx.graphics.fillRect(box_cx + 2, box_cy + 2, box_cw - 4, box_ch - 4);
                        gfx.graphics.setColor(self.host.palette[pressed ? 133 : 146]);
                        gfx.drawRoundRect(box_cx, box_cy, box_cw, box_ch, 1, false);
                        gfx.graphics.setColor(self.host.palette[pressed ? 134 : 145]);
                        gfx.drawRoundRect(box_cx + 1, box_cy + 1, box_cw - 2, box_ch - 2, 0, false);
                        gfx.popClip();
                    }

                    if(cbuttons!=null)
                        gfx.graphics.drawImage(cbuttons, alt_cx, alt_cy, Graphics.TOP | Graphics.LEFT);

                    cx += d_buttonwidth;

                    // odd slots count down to 1, then 0 and the even slots count up
                    buttonIndex = (buttonIndex&1)==1 && buttonIndex!=1 ? buttonIndex-2:buttonIndex==1 ? 0:(buttonIndex+2);
                }
            }

            gfx.setColor(self.host.palette[21]);

            // The arrows sit inside the 12 px margins that are left free of buttons.
            int arrow_y = h + (height >> 1);
            int arrow_x = screen_width + 0 - 4;
            gfx.drawArrow(8, arrow_y-4, (byte) 1, false);
            gfx.drawArrow(arrow_x-4, arrow_y-4, (byte) 0, false);
        }
        catch(Exception e){}
        finally
        {
            // These pops pair with the pushes before the try, so they run even when drawing fails.
            gfx.popClip();

            gfx.popState();
        }
    }

    //NOTE: returns true if the whole screen had to be repainted
    public final boolean paintAnimated(Graphics2 gfx)
    {
        int origin_x;
        int origin_y;
        boolean changed;
        boolean repaintAll;

        Actor last_displayScreen = getCurrentItem();

        // A missing item returns true, so the caller treats the frame as a full repaint.
        if(last_displayScreen==null)
            return true;
        Actor displayScreen = resolveItem(getCurrentItem());

        if(displayScreen==null)
            return true;

        changed = last_displayScreen != displayScreen;

        //fit the screens to the visible area
        {
            if(last_displayScreen.getLayoutMode()==1)
            {
                last_displayScreen.setBounds(0,Application.contentTop,Application.screenWidth,Application.contentHeight);
                // The main dispatcher lays out to the full screen width; any other dispatcher uses
                // Application.layoutWidth.
                last_displayScreen.fitContent(this== Resources.mainDispatcher
                                            ?(Application.screenWidth):(Application.layoutWidth),
                            Application.contentHeight);

                // When the content is still wider than the view after fitting, it is fitted again
                // with the horizontal scroll bar's height taken off the view.
                if(last_displayScreen.contentWidth>last_displayScreen.viewWidth)
                {
                    last_displayScreen.fitContent(-1,last_displayScreen.viewHeight - Application.scrollBarSize);
                }
            }

            if(changed)
            if(displayScreen.getLayoutMode()==1)
            {
                displayScreen.setViewSize(Application.screenWidth,Application.contentHeight - displayScreen.top);
                displayScreen.fitContent(this== Resources.mainDispatcher
                                            ?(Application.screenWidth):(Application.layoutWidth),
                            Application.contentHeight - displayScreen.top);

                if(displayScreen.contentWidth>displayScreen.viewWidth)
                {
                    displayScreen.fitContent(-1,Application.contentHeight - displayScreen.top - Application.scrollBarSize);
                }
            }
        }

        origin_x = last_displayScreen.left;
        origin_y = last_displayScreen.top;

        // When the resolved item differs from the current one, its offset is added to the current
        // one's, so it is drawn relative to its container.
        origin_x+=changed ? displayScreen.left:0;
        origin_y+=changed ? displayScreen.top:0;


        //decide whether everything has to be repainted

        if(repaintAll = ((displayScreen.targetScrollX!=displayScreen.scrollX || displayScreen.targetScrollY!=displayScreen.scrollY)
                || (displayScreen.selectedIndex==displayScreen.lastSelectedIndex && !displayScreen.isDragging())
                || ((displayScreen.selectedIndex==-1 || displayScreen.lastSelectedIndex==-1) && !displayScreen.isDragging())
                || InputUtil.hasFlag(displayScreen.flags, 8)
                || (count==7)
                || (InputUtil.hasFlag(displayScreen.flags, 2))
                || displayScreen.isDragging() && displayScreen.dragFrom==displayScreen.dragTo
                 || (displayScreen.isDragging() && displayScreen.lastPointerY==0)))
        {
            // Flag 2 forces a single full repaint. It is cleared here so the next frame can go
            // back to a partial repaint.
            displayScreen.flags = (byte)(InputUtil.clearFlag(displayScreen.flags,2));
        }


        int dy = displayScreen.targetScrollY - displayScreen.scrollY;
        int dx = displayScreen.targetScrollX - displayScreen.scrollX;
        int z_gradient = dy<0 ? -1:1;
        int z_gradient2 = dx<0 ? -1:1;
        short h = displayScreen.viewHeight;
        short w = displayScreen.viewWidth;

        int dy_comp = Math.abs(dy);
        int dx_comp = Math.abs(dx);
        final int AU = 6;
        int dy_d = AU;
        // While dragging, the minimum step grows to the pointer travel since the last frame plus
        // 2, so the scroll keeps up with the finger.
        if(displayScreen.isDragging())
        {
            {
                final int cx = displayScreen.lastPointerX;
                final int cx2 = displayScreen.pointerX;
                final int cy = displayScreen.lastPointerY;
                final int cy2 = displayScreen.pointerY;
                int dcx = Math.max(AU, Math.abs(cx2-cx));
                int dcy = Math.abs(cy2-cy);

                dy_d = Math.max(AU, dcx);
                dy_d = Math.max(dy_d, dcy);

                dy_d+=2;
            }
        }
        // Each frame covers half the remaining distance, plus a quarter when performance is above
        // 100, and never less than dy_d. With performance 150 and 100 px to go the steps are 75,
        // then 18, then 6, and the last 1 px is snapped by the check below.
        int z_rate = Math.max((dy_comp >>1) + (Resources.performance > 100 ?(dy_comp >>2):(0)), dy_d);
        int z_rate2 = Math.max((dx_comp >>1) + (Resources.performance > 100 ?(dx_comp >>2):(0)), dy_d);

        // The scroll snaps straight to the target when animation is off, when the rest fits in one
        // minimum step, or on a fast device (performance above 200) when it is within half the
        // view.
        if(animationsDisabled
                || !Settings.animationsEnabled
                || Math.abs(dy_comp) <= dy_d
                || (Resources.performance>200 && Math.abs(dy_comp) <= h >>1))
        {
            displayScreen.scrollY = displayScreen.targetScrollY;
        }else{
            displayScreen.scrollY += z_gradient*z_rate;
        }
        if(animationsDisabled
                || !Settings.animationsEnabled
                || Math.abs(dx_comp) <= dy_d
                || (Resources.performance>200 && Math.abs(dx_comp) <= w >>1))
        {
            displayScreen.scrollX = displayScreen.targetScrollX;
        }else{
            displayScreen.scrollX += z_gradient2*z_rate2;
        }

        //draw changed screen portion
        {
            gfx.translate(origin_x - displayScreen.scrollX,origin_y-displayScreen.scrollY);
            try
            {
                paintBounds(gfx, displayScreen, displayScreen.scrollX, displayScreen.scrollY, displayScreen.viewWidth, displayScreen.viewHeight, repaintAll);
            }
            catch(Throwable e){}
            finally
            {
                if(displayScreen!=null)
                {
                    // These values are stored in finally so the next frame's repaintAll test
                    // compares against this frame, even if painting threw.
                    displayScreen.lastSelectedIndex = displayScreen.selectedIndex;
                    displayScreen.lastPointerX = displayScreen.pointerX;
                    displayScreen.lastPointerY = displayScreen.pointerY;
                }

                // Setting the 0x1e flags again keeps frames coming until both axes reach their
                // targets. Those are the same bits requestFullRepaint sets.
                if ((displayScreen != null && displayScreen.scrollY != displayScreen.targetScrollY
                        || displayScreen.scrollX != displayScreen.targetScrollX) && Settings.animationsEnabled) {
                    ((Application) this.host).repaintFlags |= 0x1e;
                }
                host.afterPaint();
            }
        }
        return repaintAll;
    }

    private static void collectBounds(Actor actor, Vector vector, int index) {
        // An index outside the element range adds nothing.
        if (index >= 0 && index < actor.elementCount) {
            byte tag = actor.elementTypes[index];
            byte flags = actor.elementFlags[index];
            if (InputUtil.isGrouping(actor) && InputUtil.isLinkPart(tag, flags)) {
                int i;
                // walk back to the first element of the group, then collect the whole group
                for (i = index; i > 0 && InputUtil.sameGroup(actor, i, i - 1); i--) {}
                for (; InputUtil.sameGroup(actor, i, index); i++) {
                    int[] bounds = new int[4];
                    measureElement(actor, i, bounds);
                    if (InputUtil.intersects(bounds[0], bounds[1], bounds[2], bounds[3],
                        actor.scrollX, actor.scrollY, actor.viewWidth, actor.viewHeight)) {
                        vector.addElement(bounds);
                    }
                }
                return;
            }
            int[] bounds = new int[4];
            measureElement(actor, index, bounds);
            if (InputUtil.intersects(bounds[0], bounds[1], bounds[2], bounds[3],
                actor.scrollX, actor.scrollY, actor.viewWidth, actor.viewHeight)) {
                vector.addElement(bounds);
            }
            return;
        }
    }


}
