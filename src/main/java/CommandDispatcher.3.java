import java.util.Hashtable;
import javax.microedition.lcdui.TextBox;

/**
 * Routes soft-key popups, context menus, form element actions and text lookups for the current
 * page.
 */
public final class CommandDispatcher {
  private Application host;
  Menu currentPanel;
  CommandDispatcher parent;
  CommandDispatcher childController;
  private ImageRef lastRenderer;
  Menu activeMenu;

  private Hashtable attributeMap = new Hashtable();
  Resources display;

  private byte state;
  byte count;

  String label;
  int color;
  Object attachment;

  private boolean hasPending;
  private boolean isActive;

  private boolean dirty;
  private boolean dirty2;

  private boolean animationsDisabled;

  private int startX;
  private int startY;
  private static long lastTime;
  private int hoverIndex;
  private byte actionCode;

  private byte fillIndex = -1;
  private byte colorIndex = -1;
  private Object hoverItem2;
  private byte dropIndex = -1;
  private byte dropTarget = -1;
  private Object dropItem;

  private byte flags;
  public byte alignment;

  private Actor activeScreen;

  private ImageRef highlightItem;
  private ImageRef rightCommand;
  private static int[] colorPalette;


  /**
   * Runs a state machine on flags: 0 records the request and opens the popup, 2 resets to 0, and 1
   * leaves everything unchanged. Returns true only when a popup was opened.
   */
  public final boolean beginInput(byte type, byte subtype, Object item) {
    boolean started = false;
    if (this.flags == 0) {
      this.fillIndex = type;
      this.colorIndex = subtype;
      this.hoverItem2 = item;
      this.dropIndex = (byte)-1;
      this.dropTarget = (byte)-1;
      this.dropItem = null;
    }

    if (this.flags == 0) {
      started = true;
      this.flags = 1;
      this.showMenuAt(this.softKeyLabels(type, subtype), 0, 0);
    } else if (this.flags == 2) {
      this.flags = 0;
    }

    return started;
  }

  private final String[] softKeyLabels(int type, int subtype) {
    String[] labels = null;
    switch(type) {
      case -127: {
        int lowSpace = 1;

        try {
          // The second label is added when less than 5120 bytes are free, and also when the
          // free-space check throws.
          lowSpace = Settings.getAvailableSpace(Settings.storeNames[3]) < 5120?1:0;
        } catch (Exception e) {
          ;
        }

        labels = new String[lowSpace != 0?2:1];
        if(this.host.request != null && ((Connection)this.host.request.connection).isConnected()) {
          labels[0] = WebClient.fileManagerStrings[40];
        } else {
          labels[0] = WebClient.messageStrings[30];
        }

        if(lowSpace != 0) {
          labels[1] = WebClient.messageStrings[13];
        }
        break;
      }
      case -122:
        labels = new String[]{WebClient.fileManagerStrings[39]};
        break;
      case -120:
        switch(subtype) {
          case 4:
            labels = new String[]{WebClient.bookmarkStrings[28]};
            break;
          case 12:
            labels = new String[]{WebClient.bookmarkStrings[25]};
            break;
          case 33:
          case 34:
            labels = new String[]{WebClient.bookmarkStrings[32]};
            break;
          default:
            ;
        }
        break;
      case 49:
        labels = new String[]{WebClient.messageStrings[73]};
        break;
      case 52:
        labels = new String[]{WebClient.messageStrings[94]};
        break;
      case 60:
        labels = new String[]{WebClient.messageStrings[18]};
        break;
      default:
        labels = new String[]{WebClient.messageStrings[49]};
    }

    return labels;
  }

  public final void showMenu(String[] labels) {
    this.showMenuAt(labels, 1, 1);
  }

  public final void showMenuAt(String[] labels, int keys, int style) {
    // alignment is 1 while a popup is shown, so requests made during that time are dropped.
    if(this.alignment != 1) {
      Actor screen = new Actor();
      this.host.fillMenu(screen, labels, style);
      if(this.activeScreen != null) {
        this.activeScreen.setVisible(false);
        this.activeScreen = null;
      }

      this.applyScreen(screen, keys);
    }
  }

  public final void applyScreen(Actor screen, int keys) {
    int height = Application.maxPopupHeight;
    // Sets all ten low update bits so the whole popup redraws.
    screen.updateMask = 1023;
    this.activeScreen = screen;
    this.alignment = 1;
    // keep the popup between a quarter of the screen and the maximum height
    if(screen.contentHeight < Application.maxPopupHeight) {
      // Example: with screenHeight 320 and maxPopupHeight 200, content 50 becomes 80, 150 stays
      // 150, and anything from 200 up uses 200.
      int clamped = screen.contentHeight;
      if(screen.contentHeight < Application.screenHeight >> 2) {
        clamped = Application.screenHeight >> 2;
      }

      if(clamped > Application.maxPopupHeight) {
        clamped = Application.maxPopupHeight;
      }

      height = clamped;
    }

    int offset = Application.popupTop - Application.contentTop;
    // The top edge works out to popupTop.
    screen.setBounds(0, offset + Application.contentTop, Application.canvasWidth, height);
    // 0 is select/back, 1 back only, 2 select/cancel, 3 ok only; any other value keeps the
    // previous soft keys.
    switch(keys) {
      case 0:
        this.highlightItem = this.host.selectSoftKey;
        this.rightCommand = this.host.backSoftKey;
        break;
      case 1:
        this.highlightItem = null;
        this.rightCommand = this.host.backSoftKey;
        break;
      case 2:
        this.highlightItem = this.host.selectSoftKey;
        this.rightCommand = this.host.cancelSoftKey;
        break;
      case 3:
        this.highlightItem = this.host.okSoftKey;
        this.rightCommand = null;
        break;
      default:
        break;
    }

  }

  private final boolean canScroll(boolean direct) {
    boolean allowed = true;
    Actor page;
    if(direct) {
      page = this.getCurrentItem();
    } else {
      Actor current = this.getCurrentItem();
      page = resolveItem(current);
    }

    // Scrolling is blocked while count is nonzero, in active mode, while the page is busy, or
    // while a popup is shown.
    if(this.count > 0 || this.isActiveMode() || page.isBusy() || this.alignment == 1) {
      allowed = false;
    }

    return allowed;
  }

  private final boolean canScrollForward() {
    return this.canScroll(false);
  }

  public final void activateFocused() {
    Actor current = this.getCurrentItem();
    Actor page = resolveItem(current);
    // Elements whose mode flags have bit 2 set never open a menu; MenuCache controllers open their
    // own.
    if(this.count == 0 && page != null && !InputUtil.hasFlag(page.modeFlags, 2)) {
      if(page.controller instanceof MenuCache) {
        ((MenuCache)page.controller).open();
      } else {
        this.showScreen(page, (Menu)null);
      }

      this.markDirty(30);
    }

  }

  public final void showScreen(Actor page, Menu menu) {
    this.showScreenAt(page, menu, -1, -1);
  }

  public final void showScreenAt(Actor page, Menu menu, int x, int y) {
    // Any open menu is closed first, but it stays in activeMenu and is reused when nothing below
    // replaces it.
    if(this.activeMenu != null) {
      this.activeMenu.close();
    }

    boolean visible = page == null?false:this.isLineVisible(page, -1, -1);
    if(x == -1 && y == -1) {
      // Default origin is centred horizontally and a quarter of the way down: a width of 240 with
      // menuWidth 160 gives x = 40.
      x = Application.screenWidth - Menu.menuWidth >> 1;
      y = Application.screenHeight >> 2;
    }

    // place the menu at the focused element and pick the menu by its type
    if(visible) {
      short focus = page.focusIndex;
      short elemX = page.elemX[focus];
      int elemY = page.elemY[focus];
      short width = page.elemWidth[focus];
      // Element positions may be stored negated, so only the magnitude is used; y becomes a screen
      // coordinate by removing the scroll and adding the content offset.
      int absX = Math.abs(elemX);
      int absY = Math.abs(elemY);
      x = absX + (width > 0?width >> 1:0);
      y = absY - page.scrollY + Application.contentOffsetY;
      byte type = page.elemTypes[focus];
      byte subtype = page.elemSubtypes[focus];
      if(InputUtil.isLinkElement(type, subtype)) {
        this.activeMenu = this.host.linkMenu;
      } else if(InputUtil.isTextElement(type, subtype)) {
        this.activeMenu = this.host.textMenu;
      } else {
        this.activeMenu = this.host.defaultMenu;
      }
    }

    // An explicit menu overrides the choice made from the element type.
    if(menu != null) {
      this.activeMenu = menu;
    }

    if(this.activeMenu == null) {
      this.activeMenu = this.host.defaultMenu;
    }

    this.activeMenu.originX = x;
    this.activeMenu.originY = y;
    this.activeMenu.show(this);
  }

  /**
   * An index of -1 means the focused element, and a top of -1 means the current scroll position.
   */
  public final boolean isLineVisible(Actor page, int index, int top) {
    if(index == -1) {
      index = page.focusIndex;
    }

    boolean visible = false;
    if(index < 0 || index >= page.elementCount) {
      return false;
    }

    if(top == -1) {
      top = page.scrollY;
    }

    int bottom = top + page.viewHeight;
    int fontId = InputUtil.getFont(page.fontId) != null?page.fontId:this.host.defaultFontId;
    int lineHeight = InputUtil.getFontHeight(fontId);

    // start at the first element of the group
    while(InputUtil.isSameGroup(page, index, index - 1)) {
      --index;
    }

    int[] overlap = new int[4];

    do {
      int elemTop = Math.abs(page.elemY[index]);
      // A negative height marks the element's bottom line by its top, so one line height is added
      // to reach the bottom edge.
      int elemBottom = page.elemHeight[index] < 0?Math.abs(page.elemHeight[index]) + lineHeight:page.elemHeight[index] + elemTop;
      int elemHeight = elemBottom - elemTop;
      if(InputUtil.rangesOverlap(10, top, 10, bottom - top, 10, elemTop, 10, elemBottom - elemTop, overlap)) {
        // An element counts as visible when enough of it shows: with a 16 px line, a 40 px element
        // needs 16 px showing and a 12 px element needs 9 px.
        visible = overlap[3] >= Math.min(Math.min(lineHeight, elemHeight), elemHeight * 3 / 4);
      }
    } while(InputUtil.isSameGroup(page, index++, index) && !visible);

    return visible;
  }

  private void applyScriptOps(Actor page) {
    // The op block sits 4 bytes into the focused element's layout and starts with a 2-byte length.
    int pos = page.elemOffsets[page.focusIndex];
    pos += 4;
    int length = InputUtil.readShort(page.layoutData, pos);
    pos += 2;
    int end = pos + length;

    byte size;
    // each op is a code byte, a payload length byte and the payload
    for(; pos < end; pos += size) {
      byte op = page.layoutData[pos++];
      size = page.layoutData[pos++];
      switch(op) {
        case 101: {
          // restore the block's element sizes and move the following elements down
          int target = page.indexOfId(InputUtil.readShort(page.layoutData, pos));
          int offset = page.elemOffsets[target];
          page.layoutData[offset] = (byte)InputUtil.clearFlag(page.layoutData[offset], 1);

          // elemRefs of a block holds the index just past its last child, so only the children are
          // resized here.
          for(int i = target + 1; i < page.elemRefs[target]; ++i) {
            page.elemWidth[i] = page.initialWidth[i];
            page.elemHeight[i] = page.initialHeight[i];
          }

          int shift = page.elemHeight[target];
          // Elements after the block move by the block's own height, and contentHeight moves by
          // the same amount so scroll limits stay right.
          for(int i = page.elemRefs[target]; i < page.elementCount; ++i) {
            page.elemY[i] += shift;
          }

          page.contentHeight += shift;
          break;
        }
        case 102: {
          int target;
          // Focus moves only when the id resolves to an element that can take focus.
          if((target = page.indexOfId(InputUtil.readShort(page.layoutData, pos))) >= 0 && InputUtil.isFocusable(page.elemTypes[target], page.elemSubtypes[target])) {
            page.selectedIndex = page.focusIndex = (short)target;
          }
          break;
        }
        case 104: {
          // hide the block's elements and move the following elements up
          int target = page.indexOfId(InputUtil.readShort(page.layoutData, pos));
          int offset = page.elemOffsets[target];
          page.layoutData[offset] |= 1;

          for(int i = target + 1; i < page.elemRefs[target]; ++i) {
            page.elemWidth[i] = 0;
            page.elemHeight[i] = 0;
          }

          int shift = -page.elemHeight[target];
          for(int i = page.elemRefs[target]; i < page.elementCount; ++i) {
            page.elemY[i] += shift;
          }

          page.contentHeight += shift;
          break;
        }
        default:
          break;
      }
    }

    short viewHeight = page.viewHeight;
    // Scroll to 2 px above the focused element, then clamp to [0, contentHeight - viewHeight]; the
    // lower clamp runs last, so content shorter than the view scrolls to 0.
    page.scrollTarget = page.elemY[page.focusIndex] - 2;
    if(page.scrollTarget + viewHeight > page.contentHeight) {
      page.scrollTarget = page.contentHeight - viewHeight;
    }

    if(page.scrollTarget < 0) {
      page.scrollTarget = 0;
    }

    this.repaintIfOwner();
  }

  private void toggleCheckbox(Actor page) {
    short ref = page.elemRefs[page.focusIndex];
    MenuItem checkbox;
    if((checkbox = (MenuItem)page.checkboxes.elementAt(ref)).toggleMode != 0 || !this.isActiveMode()) {
      if(checkbox.checked == 0) {
        checkbox.checked = 1;
      } else {
        checkbox.checked = 0;
      }

      // activeIndex points at the checkbox only while the config is built and saved, then goes
      // back to its old value; save failures are ignored.
      short previous = page.activeIndex;
      page.activeIndex = page.focusIndex;

      try {
        Config config;
        (config = Config.create(page, false)).apply();
        config.save();
      } catch (Exception e) {
        ;
      }

      short viewHeight = page.viewHeight;
      page.activeIndex = previous;
      page.dirtyFlags |= 2;
      page.scrollTarget = page.elemY[page.focusIndex] - 2;
      if(page.scrollTarget + viewHeight > page.contentHeight) {
        page.scrollTarget = page.contentHeight - viewHeight;
      }

      if(page.scrollTarget < 0) {
        page.scrollTarget = 0;
      }

      this.repaintIfOwner();
    }
  }

  private void handleLinkAction(Actor page) {
    short ref = page.elemRefs[page.focusIndex];
    Record field = (Record)page.formFields.elementAt(ref);
    try {
      String type;
      // "ext:uip" opens dialog 2 and "keyword" opens dialog 5; decoding errors are ignored.
      if((type = InputUtil.decodeString(field.inputType)).equals("ext:uip")) {
        this.host.openDialog((byte)2);
        return;
      }

      if(type.equals("keyword")) {
        this.host.openDialog((byte)5);
      }
    } catch (Exception e) {
      ;
    }
  }

  private void handleFormClick(Actor page) {
    short ref = page.elemRefs[page.focusIndex];
    if(((Record)page.formFields.elementAt(ref)).disabled) {
      return;
    } else {
      byte subtype;
      // Subtypes 4, 28, 9 and 8 submit the form.
      if((subtype = page.elemSubtypes[page.focusIndex]) == 4 || subtype == 28 || subtype == 9 || subtype == 8) {
        this.host.submitForm(null, page, InputUtil.encodeForm(page));
      }

      // reset the fields of the form to their defaults
      if(subtype == 5) {
        ref = page.elemRefs[page.focusIndex];
        int form = ((Record)page.formFields.elementAt(ref)).formIndex;
        int fieldCount = page.formFields.size();

        // The scan starts at the list index equal to the form index, so any field of this form
        // stored before that index is not reset.
        for(int i = form; i < fieldCount; ++i) {
          Record field;
          if((field = (Record)page.formFields.elementAt(i)).formIndex == form) {
            try {
              if(field.defaultState != null && field.state != null) {
                // Copies only as many entries as state holds; any failure skips the rest of that
                // field's reset and moves to the next field.
                System.arraycopy(field.defaultState, 0, field.state, 0, field.state.length);
              }

              field.selection = field.defaultSelection;
              field.value = InputUtil.decodeString(field.defaultValue);
            } catch (Exception e) {
              ;
            }
          }
        }

        this.markDirty(30);
      }

    }
  }

  public final void findText(String text) {
    Actor current = this.getCurrentItem();
    Actor page = resolveItem(current);
    short[] range = this.computeVisibleRange(page);
    int index = range[2];
    // When focus lies inside the visible range, the search starts just after it, so repeated calls
    // move on to later matches. The search runs forward to the last element without wrapping and
    // is case-sensitive.
    if(page.focusIndex != -1 && page.focusIndex <= range[3] && page.focusIndex >= range[2]) {
      index = page.focusIndex + 1;
    }

    if(index < page.elementCount && index >= 0) {
      while(index < page.elementCount) {
        String found = this.getTextAt(page, index, 0);
        if(found != null && found.indexOf(text) != -1) {
          page.focusIndex = (short)index;
          page.selectedIndex = page.focusIndex;
          this.scrollVertically(page, Math.abs(page.elemY[index]));
          return;
        }

        ++index;
      }

    }
  }

  public final String getFullText(Actor page) {
    return this.collectText(page, 2);
  }

  public final String getFocusedText(Actor page) {
    return this.collectText(page, 1);
  }

  public final String getCurrentLineText(Actor page) {
    return this.collectText(page, 0);
  }

  private final String collectText(Actor page, int mode) {
    if(page == null) {
      page = this.getCurrentItem();
      page = resolveItem(page);
    }

    // Modes: 0 is the focused line group with text elements only, 1 is the visible range, and 2 is
    // the whole page with display text.
    int textMode = mode == 0?0:2;
    int first = 0;
    int last = 0;
    if(mode == 0) {
      last = first = page.focusIndex;
      if(InputUtil.hasLineGroups(page)) {
        while(InputUtil.isSameGroup(page, first, first - 1) && --first >= 0) {
          ;
        }

        while(InputUtil.isSameGroup(page, last, last + 1)) {
          ++last;
          if(last >= page.elementCount) {
            break;
          }
        }
      }
    } else if(mode == 1) {
      short[] range;
      first = (range = this.computeVisibleRange(page))[2];
      last = range[3];
    } else if(mode == 2) {
      // The inclusive loop reaches elementCount itself, where getTextAt returns null.
      last = page.elementCount;
    }

    StringBuffer buffer = new StringBuffer();

    try {
      while(first <= last) {
        // With line groups in mode 1, elements that have no size or lie outside the viewport are
        // skipped.
        if(!InputUtil.hasLineGroups(page) || mode != 1 || page.elemWidth[first] > 0 && page.elemHeight[first] > 0 && InputUtil.rectsIntersect(page.scrollX, page.scrollY, page.viewWidth, page.viewHeight, page.elemX[first], page.elemY[first], page.elemWidth[first], page.elemHeight[first])) {
          String text = this.getTextAt(page, first, textMode);
          if(text != null) {
            buffer.append(text);
          }
        }

        ++first;
      }
    } catch (Exception e) {
      ;
    } catch (OutOfMemoryError e) {
      buffer.setLength(0);
      return null;
    }
    return buffer.toString();
  }

  private String getTextAt(Actor page, int index, int mode) {
    if(page == null) {
      page = this.getCurrentItem();
      page = resolveItem(page);
    }

    if(page != null && index != -1 && index < page.elementCount) {
      byte type = page.elemTypes[index];
      byte subtype = page.elemSubtypes[index];
      if(mode == 0 && !InputUtil.isTextElement(type, subtype)) {
        return null;
      } else if(mode == 1 && !InputUtil.isLabelType(type)) {
        return null;
      } else if(mode == 2 && !InputUtil.hasDisplayText(type, subtype)) {
        return null;
      } else {
        int offset = page.elemOffsets[index];

        try {
          // Text elements carry 4 extra header bytes before the chunk index at offset 12.
          if(InputUtil.isTextElement(type, subtype)) {
            offset += 4;
          }

          offset += 12;
          int textIndex = InputUtil.readInt(page.layoutData, offset);
          char[] chars = (char[])page.textChunks.elementAt(textIndex);
          String text = new String(chars, 0, chars.length);
          return text;
        } catch (Exception e) {
          return null;
        } catch (Throwable e) {
          return null;
        }
      }
    } else {
      return null;
    }
  }

  public static byte[] getBytesAt(Actor page, int index) {
    return (byte[])getValueAt(page, index, 1);
  }

  public static final String getStringAt(Actor page, int index) {
    return (String)getValueAt(page, index, 0);
  }

  private static final Object getValueAt(Actor page, int index, int kind) {
    if(index == -1) {
      return null;
    } else if(page.elemTypes[index] == 4 && page.elemSubtypes[index] == 6 || page.elemTypes[index] == 6 || page.elemTypes[index] == 12 && page.elemSubtypes[index] == 8) {
      int offset = page.elemOffsets[index];

      try {
        page.ensureData();
        if(page.elemTypes[index] == 4) {
          offset += 4;
        }

        int refIndex = InputUtil.readInt(page.layoutData, offset);
        short resource = page.resourceRefs[refIndex];
        if(kind == 1) {
          return (byte[])page.resourceData.elementAt(resource);
        } else {
          // The URL is indexed by refIndex directly, while the bytes go through resourceRefs; any
          // kind other than 0 or 1 gives null.
          return kind == 0?(String)page.resourceUrls.elementAt(refIndex):null;
        }
      } catch (Exception e) {
        return null;
      }
    } else {
      return null;
    }
  }

  /**
   * Returns the first string, kind byte, second string and two shorts in slots 0, 1, 2, 3 and 4;
   * on a read error the array comes back partly filled.
   */
  public static final Object[] getItemInfo(Actor page, int index) {
    if(index == -1) {
      return null;
    } else if(page.elemTypes[index] != 4) {
      return null;
    } else {
      Object[] info = new Object[5];
      int offset = page.elemOffsets[index];

      try {
        page.ensureData();
        int pos = InputUtil.readInt(page.layoutData, offset);
        pos += 7;
        byte kind = page.attributeData[pos];
        pos++;
        info[1] = new Byte(kind);
        StringBuffer buffer = new StringBuffer(512);
        int length = InputUtil.readShort(page.attributeData, pos);
        pos += 2;
        InputUtil.readString(page.attributeData, pos, length, buffer);
        info[0] = buffer.toString();
        buffer.setLength(0);
        pos += length;
        length = InputUtil.readShort(page.attributeData, pos);
        pos += 2;
        InputUtil.readString(page.attributeData, pos, length, buffer);
        info[2] = buffer.toString();
        buffer.setLength(0);
        pos += length;
        short first = (short)InputUtil.readShort(page.attributeData, pos);
        pos += 2;
        info[3] = new Integer(first);
        short second = (short)InputUtil.readShort(page.attributeData, pos);
        info[4] = new Integer(second);
      } catch (Exception e) {
        ;
      }

      return info;
    }
  }

  /**
   * Writes the value 4 bytes into every text element of the index's line group, starting from the
   * group's first element and stopping at the first element that is not text.
   */
  public static void setAttributeAt(Actor page, int index, int value) {
    try {
      while(index > 0 && InputUtil.isSameGroup(page, index, index - 1)) {
        --index;
      }

      while(true) {
        if(index != -1 && InputUtil.isTextElement(page.elemTypes[index], page.elemSubtypes[index])) {
          int offset = page.elemOffsets[index];
          offset += 4;
          if(page.layoutData != null) {
            InputUtil.writeInt(page.layoutData, offset, value);
          }

          if(InputUtil.isSameGroup(page, index, index + 1)) {
            ++index;
            continue;
          }
        }

        return;
      }
    } catch (Exception e) {
      ;
    }
  }

  public static Object[] getFocusedItemInfo(Actor page) {
    return getItemInfo(page, page.focusIndex);
  }

  public final void setFieldValue(String value) {
    Actor page;
    short focus = (page = resolveItem(this.getCurrentItem())).focusIndex;
    short ref = page.elemRefs[focus];
    ((Record)page.formFields.elementAt(ref)).value = value;
  }

  private final void editTextField(Actor page) {
    short ref = page.elemRefs[page.focusIndex];
    Record field;
    // A submit field submits the form instead of opening an editor.
    if((field = (Record)page.formFields.elementAt(ref)).isSubmit) {
      this.host.submitForm(null, page, InputUtil.encodeForm(page));
      return;
    }

    String type = null;
    try {
      type = InputUtil.decodeString(field.inputType);
    } catch (Exception e) {
      ;
    }

    String value;
    if((value = field.value) == null) {
      value = "";
    }

    int maxLength;
    // The maximum length is a big-endian unsigned short in attributes[2..3], for example 0x01,
    // 0x2C gives 300; zero falls back to 100.
    if((maxLength = (field.attributes[2] & 0xff) << 8 | field.attributes[3] & 0xff) <= 0) {
      maxLength = 100;
    }

    if(value.length() > maxLength) {
      value = value.substring(0, maxLength);
    }

    int inputMode = 0;
    if("ext:num".equals(type)) {
      inputMode = 3;
    }

    // In MIDP TextField terms, 3 is PHONENUMBER, 0x10000 is PASSWORD and 131072 (0x20000) is
    // UNEDITABLE; the remaining bits come from the field's attributes at offset 4.
    int constraints = inputMode | InputUtil.readInt(field.attributes, 4);
    // Subtype 1 adds the PASSWORD flag.
    if(page.elemSubtypes[page.focusIndex] == 1) {
      constraints |= 0x10000;
    }

    int boxConstraints = constraints | (field.uneditable ? 131072 : 0);
    // TextBox throws IllegalArgumentException when the text is longer than this size or does not
    // match the constraints.
    int size = Math.min(maxLength, this.host.maxTextLength);
    TextBox box = null;
    try {
      box = new TextBox(WebClient.messageStrings[101], value, size, boxConstraints);
    } catch (IllegalArgumentException e) {
      // drop the characters outside the accepted range and try again
      if((boxConstraints & 2) != 0) {
        StringBuffer buffer = new StringBuffer(value);
        for(int i = 0; i < buffer.length(); i++) {
          if(buffer.charAt(i) < '\u001e' || buffer.charAt(i) > '\'') {
            buffer.deleteCharAt(i);
            i--;
          }
        }

        String filtered = buffer.toString();
        box = new TextBox(WebClient.messageStrings[101], filtered, size, boxConstraints);
      }
    }

    box.addCommand(this.host.saveCommand);
    box.addCommand(this.host.cancelCommand);
    box.addCommand(this.host.clearCommand);
    box.addCommand(this.host.insertCommand);
    box.addCommand(this.host.menuCommand);
    box.setCommandListener(this.host);
    this.host.display.setCurrent(box);
  }


  static {
    colorPalette = new int[]{15398647, 14872055, 14149879, 14084087, 16777215, 6334422, 1586291, 2895156, 2500654, 2303275, 2369068, 2763827, 3487552, 5921634};
  }

}
