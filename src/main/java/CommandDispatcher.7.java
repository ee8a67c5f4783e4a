import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CommandDispatcher {
    private Browser host = null;
    View currentPanel = null;
    CommandDispatcher parent = null;
    CommandDispatcher childController = null;
    private Widget lastRenderer = null;
    private Widget hoverItem = null;
    View activeMenu = null;
    Vector items;
    private Hashtable registry = new Hashtable<>();
    Viewport display = null;
    private byte state = 0;
    byte count = 0;
    String label = null;
    int labelIndex = 0;
    private int scale = 1;
    Object attachment = null;
    byte[] buffer = null;
    private boolean busy = false;
    private int startX = 0;
    private byte actionCode;
    private int position = 0;
    private Object dropItem = null;
    public byte alignment = 0;
    private Widget highlightItem = null;
    private static int[] colorPalette = {15398647, 14872055, 14149879, 14084087, 16777215, 6334422, 1586291, 2895156, 2500654,
            2303275, 2369068, 2763827, 3487552, 5921634};

    /**
     * Draws an image element, tiled or plain, or a placeholder with alt text. Every exception is
     * swallowed, and the finally block always restores painter state.
     */
    private final void paintItem(Painter painter, Page page, int element, int renderFlags) {
        painter.save();
        try {
            Object[] stringEntry;
            int offset = page.elementOffsets[element];
            // Type 4 records hold 4 extra bytes before the url index.
            if (page.elementTypes[element] == 4) {
                offset += 4;
            }
            int urlIndex = Util.readInt(page.data, offset);
            offset += 4;
            short slot = page.imageSlots[urlIndex];
            int x = page.elementX[element];
            int y = page.elementY[element];
            int width = page.elementWidth[element];
            int height = page.elementHeight[element];
            String altText = (String)(stringEntry = Util.readString(page.data, offset))[0];
            ((Integer)stringEntry[1]).intValue();
            boolean suppressPlaceholder = page.elementTypes[element] == 6 && page.elementTargets[element] == -1 && page.layoutMode == 0;
            Image image = null;
            boolean hasData = false;
            // Images are looked up only for a valid slot with the element drawn at its source
            // size. Any other case falls through to the placeholder.
            if (slot >= 0 && page.images != null && slot < page.images.size() && page.elementWidth[element] == page.sourceWidth[element] && page.elementHeight[element] == page.sourceHeight[element]) {
                try {
                    String url = (String)page.imageUrls.elementAt(urlIndex);
                    // 0 decodes the image now, 1 requests it from the host, 2 skips loading
                    int loadMode = Util.hasFlag(renderFlags, 2) ? (!Browser.isLowMemory() && Util.connectionState != -1 ? 1 : 0) : 2;
                    // An empty url gets a key made from the page and slot, so each inline image
                    // still has its own cache key.
                    if (Util.isEmpty(url)) {
                        url = Util.concat(page.toString(), String.valueOf(slot));
                    }
                    Long key = Util.hashKey(url);
                    // The shared cache is checked before the page's own image vector.
                    image = Browser.cachedImage(key);
                    if (image == null) {
                        image = (Image)page.images.elementAt(slot);
                    }
                    // Loading starts only while loadPass matches renderPass and no image was
                    // found. With host imageMode 2, only the immediate decode is allowed.
                    if (loadMode != 2 && page.loadPass == page.renderPass && (this.host.imageMode != 2 || loadMode == 0) && image == null) {
                        if (page.imageData.elementAt(slot) != null) {
                            if (loadMode == 0) {
                                image = page.decodeImage(slot, element);
                            } else {
                                this.host.requestImage(page, key, element, slot);
                            }
                        }
                    }
                    // hasData is recorded even when nothing was decoded. It makes the placeholder
                    // a plain filled box instead of a frame with alt text.
                    hasData = page.imageData.elementAt(slot) != null;
                }
                catch (Exception ignored) {
                }
            }
            // brokenImage counts as missing and takes the placeholder path.
            if (image != null && image != Util.brokenImage && width > 0 && height > 0) {
                if (Util.tilesBackground(page)) {
                    Image tile = image;
                    int tileWidth = tile.getWidth();
                    int tileHeight = tile.getHeight();
                    int clipX = painter.getClipX();
                    int clipY = painter.getClipY();
                    int clipWidth = painter.getClipWidth();
                    int clipHeight = painter.getClipHeight();
                    // small tiles are first repeated into a larger strip to cut down the number of draw calls
                    if (clipWidth * clipHeight / (tileWidth * tileHeight) > 500 && tileWidth * tileHeight < 625) {
                        int stripWidth = tileWidth;
                        int stripHeight = tileHeight;
                        // The strip grows along the axis that needs more tiles across the clip.
                        if (clipWidth / tileWidth > clipHeight / tileHeight) {
                            stripWidth = tileWidth << 2;
                        } else {
                            stripHeight = tileHeight << 2;
                        }
                        try {
                            Image strip = Image.createImage(stripWidth, stripHeight);
                            Graphics graphics = strip.getGraphics();
                            for (int column = 0; column < stripWidth; column += tileWidth) {
                                for (int row = 0; row < stripHeight; row += tileHeight) {
                                    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                                    graphics.drawImage(tile, column, row, 20);
                                }
                            }
                            tile = strip;
                            tileWidth = stripWidth;
                            tileHeight = stripHeight;
                        }
                        catch (Throwable ignored) {
                        }
                    }
                    if (tileWidth >= width && tileHeight >= height) {
                        painter.drawImage(tile, x, y, 20);
                    } else {
                        for (int tileY = y; tileY < y + height; tileY += tileHeight) {
                            for (int tileX = x; tileX < x + width; tileX += tileWidth) {
                                // Edge tiles may extend past x + width or y + height. Only the
                                // painter clip bounds them.
                                if (!Util.intersects(clipX, clipY, clipWidth, clipHeight, tileX, tileY, tileWidth, tileHeight)) continue;
                                painter.drawImage(tile, tileX, tileY, 20);
                            }
                        }
                    }
                } else {
                    painter.drawImage(image, x, y, 20);
                }
                // The caption goes only over a focused image wider than the screen minus the
                // scrollbar, with page flag 8 clear, layoutMode 1 and count 0.
                if (width > Browser.screenWidth - Layout.scrollbarWidth && !Util.hasFlag(page.flags, 8) && page.layoutMode == 1 && element == page.focusIndex && this.count == 0) {
                    painter.saveClip();
                    painter.clipRect(x, y, width, height);
                    String caption = WebClient.messageStrings[95];
                    painter.setColor(this.host.colors[10]);
                    Util.prepareFonts();
                    // The box is offset 3 px from the corner and is 2 px wider and 4 px taller
                    // than the caption.
                    painter.fillRect(x + 3, y + 3, Util.textWidth(0, caption) + 2, Util.fontHeight(0) + 4, true);
                    painter.setColor(16777215);
                    painter.setFont(0);
                    painter.drawString(caption, x + 4, y + 4);
                    painter.restoreClip();
                }
            } else if ((!suppressPlaceholder || image != null && image != Util.brokenImage) && width > 0 && height > 0) {
                int borderColor = this.host.colors[74];
                int textColor = this.host.colors[75];
                String text = Util.isEmpty(altText) ? WebClient.messageStrings[22] : altText;
                if (hasData) {
                    painter.setColor(14474460);
                    painter.fillRect(x, y, width, height, true);
                } else {
                    painter.setColor(borderColor);
                    painter.drawRect(x, y, width, height);
                    painter.setColor(textColor);
                    painter.setFont(0);
                    Image icon = null;
                    // The icon is shown only when the text is empty or leaves at least 16 px to
                    // spare. Icon 31 marks the display page's root item in active mode.
                    if (Util.isEmpty(text) || width > Util.textWidth(this.host.font, text) + 16) {
                        icon = this.host.getIcon(this.isActiveMode() && this.display != null && this.display.page == findRoot(this.getCurrentItem()) ? 31 : 32);
                    }
                    if (icon != null) {
                        painter.saveClip();
                        painter.clipRect(x, y, width - 2, height - 2);
                        // The pre-increments move x and y by 1. Text then starts after the icon
                        // plus a 1 px gap, and width shrinks by the same amount.
                        painter.drawImage(icon, ++x, ++y, 20);
                        painter.restoreClip();
                        x += icon.getWidth();
                        width -= icon.getWidth() + 1;
                    }
                    painter.drawText(text, x + 1, y, width - 3, height - 2, 1, 1);
                }
            }
        }
        catch (Exception ignored) {
        }
        finally {
            painter.restore();
        }
    }

    /**
     * Draws a tab-style field. Kind "ext:uip" gets icon 13 and "keyword" gets the keyword icon or
     * icon 11. Other kinds get no icon.
     */
    private final void paintTab(int element, FormField field, Page page, Painter painter) {
        if (element == -1 || field == null || field == null || page == null || painter == null) {
            return;
        }
        painter.save();
        try {
            int[] bounds = new int[4];
            measureElement(page, element, bounds);
            int x = bounds[0];
            int y = bounds[1];
            int width = bounds[2];
            int height = bounds[3];
            boolean isKeyword = false;
            int innerWidth = width - 8;
            int innerHeight = height - 8;
            int innerX = x + 4;
            // Centres the inner box vertically. With y=0 and height=30, innerHeight is 22 and
            // innerY = 0 + 16 - 1 - 11 = 4, before the 2 px keyword shift.
            int innerY = y + (height + 2) / 2 - 1 - innerHeight / 2;
            boolean focused = page.focusIndex == element;
            Image image = null;
            String kind = Util.toText(field.kind);
            String title = Util.toText(field.content);
            if (kind.equals("ext:uip")) {
                image = this.host.getIcon(13);
            } else if (kind.equals("keyword")) {
                image = this.host.getKeywordIcon();
                if (image == null || this.host.keywordIconId == -1) {
                    image = this.host.getIcon(11);
                }
                isKeyword = true;
            }
            if (isKeyword) {
                innerY += 2;
            } else {
                innerY -= 2;
            }
            int[] gradient = null;
            int[] textColors = null;
            int[] topLines = null;
            int[] bottomLines = null;
            // Colours are set only for themes 0 and 1.
            switch (Theme.current) {
                case 0: {
                    if (isKeyword) {
                        gradient = new int[]{11119017, 10921638, 10592673, 10395294, 10132122, 9868950, 9408399, 9145227, 8750469, 8487297};
                        topLines = new int[]{13355980, 12040119};
                    } else {
                        gradient = new int[]{8224125, 7895160, 7500402, 7303023, 6974058, 6776679, 6513507, 6381921, 6316128, 6250335};
                        bottomLines = new int[]{5066061, 4276288};
                    }
                    textColors = new int[]{9605778, 16777215};
                    break;
                }
                case 1: {
                    if (isKeyword) {
                        topLines = new int[]{2369068, 1645085};
                        gradient = new int[]{1645085};
                    } else {
                        gradient = new int[]{1645085};
                        bottomLines = new int[]{723984};
                    }
                    textColors = new int[]{3554628, 723984};
                }
            }
            painter.fillGradient(gradient, x, y, width, height, true);
            // Keyword tabs get their accent lines at the top and other tabs at the bottom.
            if (isKeyword) {
                for (int line = 0; line < topLines.length; ++line) {
                    painter.setColor(topLines[line]);
                    painter.drawLine(x, y + line, x + width - 1, y + line, true);
                }
            } else {
                for (int line = 0; line < bottomLines.length; ++line) {
                    painter.setColor(bottomLines[line]);
                    painter.drawLine(x, y + height - bottomLines.length + line, x + width - 1, y + height - bottomLines.length + line, true);
                }
            }
            int textX = paintTabFace(painter, image, innerX, innerY, innerWidth, innerHeight + 1, textColors[1]);
            if (focused) {
                paintFocus(painter, innerX, innerY, innerWidth, innerHeight + 1, page.elementTypes[element], page.elementTargets[element], 1);
            }
            String fullTitle = title;
            // The title is cut to fit width - 10 and gets ".." appended.
            int fit = Util.fitLength(title, width - 10, page.font);
            if (fit != fullTitle.length()) {
                title = Util.concat(fullTitle.substring(0, fit), "..");
            }
            painter.setColor(textColors[0]);
            painter.setFont(page.font);
            painter.drawText(title, textX, innerY, innerWidth - (textX - x), innerHeight + 1, 1, 2);
        }
        catch (Exception ignored) {
        }
        finally {
            painter.restore();
        }
    }

    /**
     * Returns the x where text should start. With x=10 and a 16 px icon that is 10 + 5 + 16 + 5 =
     * 36, and without an icon it is x + 5.
     */
    private static int paintTabFace(Painter painter, Image icon, int x, int y, int width, int height, int background) {
        painter.save();
        int[] border = null;
        switch (Theme.current) {
            case 0: {
                border = new int[]{5460819, 11645361, 13421772};
                break;
            }
            case 1: {
                border = new int[]{2105896, 1645085, 723984};
            }
        }
        painter.setColor(background);
        painter.fillRect(x + 1, y + 2, width - 2, height - 4, true);
        int textX = x;
        try {
            Image image = icon;
            if (icon != null) {
                painter.saveClip();
                painter.clipRect(x, y, width, height);
                // The shift binds below the subtraction, so this halves height - imageHeight.
                painter.drawImage(image, x + 5, y + (height - image.getHeight() >> 1), 20);
                textX += image.getWidth() + 5;
                image.getWidth();
                painter.restoreClip();
            }
        }
        catch (Exception ignored) {
        }
        painter.drawBevel(x, y, width, height, border);
        painter.restore();
        return textX + 5;
    }

    private final void paintWrappedText(Painter painter, Page page, String text, int element) {
        painter.save();
        int x = page.elementX[element];
        int y = page.elementY[element];
        int width = page.elementWidth[element];
        int height = page.elementHeight[element];
        int bottom = page.elementY[element] + page.elementHeight[element];
        painter.saveClip();
        painter.clipRect(x, y, width, height);
        painter.setColor(this.host.colors[44]);
        painter.fillRect(x + 1, y + 1, width - 2, height - 2, true);
        if (Util.isNotEmpty(text)) {
            painter.setColor(this.host.colors[43]);
            int lineY = y + 2;
            String rest = text;
            int lineHeight = Util.fontHeight(page.font);
            // lineY grows on every pass, so the loop ends even if wrapIndex returns 0. The last
            // line may overhang bottom, and the clip cuts it off.
            while (lineY <= bottom) {
                int cut = Util.wrapIndex(rest, width - 5, null, page.font, true);
                String line = rest.substring(0, cut);
                painter.setFont(page.font);
                painter.drawTextLine(line, x + 5, lineY, width - 5, lineHeight, 1, 2, true, 1);
                if (cut == rest.length()) {
                    break;
                }
                lineY += lineHeight;
                rest = rest.substring(cut, rest.length());
            }
        }
        painter.setColor(this.host.colors[40]);
        // The border is drawn after the text so it stays on top.
        painter.drawRoundRect(x, y, width, height, 0, true);
        painter.restoreClip();
        painter.restore();
    }

    /**
     * Draws a text box with a button on the right labelled by message 51. The button is 4 px wider
     * than its label.
     */
    private final void paintHeader(Painter painter, Page page, FormField field, int element) {
        painter.save();
        try {
            int x = page.elementX[element];
            int y = page.elementY[element];
            int width = page.elementWidth[element];
            int height = page.elementHeight[element];
            String text = field.text;
            String buttonLabel = WebClient.messageStrings[51];
            int buttonWidth = Util.textWidth(page.font, buttonLabel) + 4;
            int[] colors = null;
            colors = Browser.darkTheme ? new int[]{2171691, 3487552, 5001050, 4935257, 4803929, 4738136, 3487809, 6185321} : new int[]{16777215, 9869722, 15592941, 15198183, 14408667, 14606046, 16777215, 5855577};
            int buttonX = x + width - buttonWidth;
            // The separator sits 1 px left of the button, and text is limited to the area left of
            // it.
            int separatorX = buttonX - 1;
            painter.setColor(colors[0]);
            painter.fillRect(x + 1, y + 1, width - 2, height - 2, true);
            painter.setColor(colors[1]);
            painter.drawRect(x, y, width, height);
            painter.drawLine(separatorX, y, separatorX, y + height - 1, true);
            if (text != null) {
                painter.setColor(this.host.colors[43]);
                painter.drawText(text, x + 1, y, separatorX - x - 1, height, 1, 2);
            }
            painter.fillGradient(new int[]{colors[2], colors[3], colors[4], colors[5]}, buttonX, y + 1, buttonWidth - 2, height - 2, true);
            painter.setColor(colors[6]);
            painter.drawInnerRect(buttonX, y + 1, buttonWidth - 2, height - 3);
            painter.setColor(colors[7]);
            painter.drawText(buttonLabel, buttonX, y, buttonWidth, height, 2, 2);
        }
        catch (Exception ignored) {
        }
        finally {
            painter.restore();
        }
    }

    private static void paintButton(Painter painter, Page page, String text, int element, int style) {
        painter.save();
        int x = page.elementX[element];
        int y = page.elementY[element];
        int width = page.elementWidth[element];
        int height = page.elementHeight[element];
        int offset = page.elementOffsets[element];
        int customText = -1;
        int customFill = -1;
        // optional custom text and fill colours, each behind its own presence byte
        if (page.data[offset++] == 1) {
            if (page.data[offset++] == 1) {
                customText = Util.readInt(page.data, offset);
                offset += 4;
            }
            if (page.data[offset++] == 1) {
                customFill = Util.readInt(page.data, offset);
            }
        }
        // Dark theme ignores custom colours. A custom fill becomes a single-colour gradient and
        // both border colours.
        int textColor = Browser.darkTheme ? colorPalette[13] : (customText == -1 ? colorPalette[6] : customText);
        int[] fill = Browser.darkTheme ? new int[]{colorPalette[7], colorPalette[8], colorPalette[9], colorPalette[10]} : (customFill == -1 ? new int[]{colorPalette[0], colorPalette[1], colorPalette[2], colorPalette[3]} : new int[]{customFill});
        painter.fillGradient(fill, x + 1, y + 1, width - 3, height - 2, true);
        painter.setColor(Browser.darkTheme ? colorPalette[11] : (customFill == -1 ? colorPalette[4] : customFill));
        painter.drawInnerRect(x + 1, y + 1, width - 3, height - 3);
        painter.setColor(Browser.darkTheme ? colorPalette[12] : (customFill == -1 ? colorPalette[5] : customFill));
        painter.drawRect(x, y, width, height);
        boolean tiled = Util.tilesBackground(page);
        // Text is skipped only for style 9 on pages that tile their background.
        if (Util.isNotEmpty(text) && (!tiled || style != 9)) {
            painter.setColor(textColor);
            painter.drawText(text, x, y, width, height, 2, 2);
        }
        painter.restore();
    }

    /**
     * Draws a select-style box with a 20 px button and a chevron on the right.
     */
    private static void paintArrowHeader(Painter painter, Page page, FormField field, int element) {
        painter.save();
        int[] colors = null;
        colors = Browser.darkTheme ? new int[]{2171691, 3487552, 5001050, 4935257, 4803929, 4738136, 3487809, 6185321, 5066844, 5399395} : new int[]{16777215, 9869722, 15592941, 15198183, 14408667, 14606046, 16777215, 4473924, 5855577, 16119285};
        int x = page.elementX[element];
        int y = page.elementY[element];
        int width = page.elementWidth[element];
        int height = page.elementHeight[element];
        int right = x + width;
        int bottom = y + height;
        int buttonX = right - 20;
        int buttonInnerX = buttonX + 1;
        int buttonInnerY = y + 1;
        int gradientHeight = height - 2;
        int highlightHeight = height - 3;
        // With x=0, width=100, y=0, height=20: buttonX is 80, arrowX = 80 + 10 - 1 = 89 and arrowY
        // = 10 + 3 = 13.
        int arrowX = buttonX + (right - buttonX >> 1);
        int arrowY = y + (bottom - y >> 1);
        arrowX--;
        arrowY += 3;
        painter.setColor(colors[0]);
        painter.fillRect(x + 1, y + 1, width - 2, height - 2, true);
        painter.setColor(colors[1]);
        painter.drawRect(x, y, width, height);
        painter.drawLine(buttonX, y, buttonX, y + height - 1, true);
        // The 18 px gradient fills the button without its 1 px separator line.
        painter.fillGradient(new int[]{colors[2], colors[3], colors[4], colors[5]}, buttonInnerX, buttonInnerY, 18, gradientHeight, true);
        painter.setColor(colors[6]);
        painter.drawInnerRect(buttonInnerX, buttonInnerY, 17, highlightHeight);
        painter.setColor(colors[9]);
        // The colors[9] pair is drawn one pixel below the three colors[7] pairs. Each side of the
        // chevron is mirrored around arrowX and arrowX + 1.
        painter.drawLine(arrowX - 4, arrowY - 4, arrowX, arrowY, true);
        painter.drawLine(arrowX + 1 + 4, arrowY - 4, arrowX + 1, arrowY, true);
        painter.setColor(colors[7]);
        painter.drawLine(arrowX - 4, arrowY - 5, arrowX, arrowY - 1, true);
        painter.drawLine(arrowX + 1 + 4, arrowY - 5, arrowX + 1, arrowY - 1, true);
        painter.drawLine(arrowX - 3, arrowY - 5, arrowX, arrowY - 2, true);
        painter.drawLine(arrowX + 1 + 3, arrowY - 5, arrowX + 1, arrowY - 2, true);
        painter.drawLine(arrowX - 3, arrowY - 6, arrowX, arrowY - 3, true);
        painter.drawLine(arrowX + 1 + 3, arrowY - 6, arrowX + 1, arrowY - 3, true);
        String selected = null;
        // A label shows only when content[0] is 0 and selection[0] indexes options. Each option is
        // an Object[] whose first entry is its label.
        if (field.content[0] == 0 && field.selection[0] >= 0 && field.selection[0] < field.options.size()) {
            selected = (String)((Object[])field.options.elementAt(field.selection[0]))[0];
        }
        if (selected != null && selected.length() > 0) {
            int fit = Util.fitLength(selected, buttonX - x - 10, page.font);
            if (fit != selected.length()) {
                selected = Util.concat(selected.substring(0, fit), "..");
            }
            painter.setColor(colors[8]);
            painter.setFont(page.font);
            painter.drawText(selected, x + 5, y, buttonX - x - 10, height, 1, 2);
        }
        painter.restore();
    }

}
