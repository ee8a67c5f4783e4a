/*
 * Builds and runs a popup menu tree: addItem links entries into circular rings of siblings under a
 * hidden root, show() opens it on a CommandDispatcher with a cancel soft key, and paint() draws
 * each open level from the outermost to the cursor's own, recording every drawn row's bounds. Key
 * presses and taps, through hitTest, move the cursor around a ring or between levels, and choosing
 * a leaf closes the menu before its command or action code goes to the host. updateSelectable()
 * enables or disables the entries of a level when show() opens the menu or moveLevel(1) enters a
 * submenu. close() restores the saved soft keys and must follow a show().
 */
import java.util.Stack;
import java.util.Vector;

public final class Menu {

  /**
   * Every entry made by addItem, in creation order, kept so clear() can unlink them all; the tree
   * itself lives in the child, next, prev and parent links.
   */
  private Vector items = null;

  private Application host = null;
  /**
   * Dispatcher given to show(); it is set only between show() and close(), and both
   * updateSelectable and close() read it.
   */
  private CommandDispatcher menuContext = null;

  /**
   * Soft-key commands the dispatcher had before show(), put back by close().
   */
  ImageRef savedLeftCommand = null;
  ImageRef savedRightCommand = null;

  /**
   * In mode -125 a key code's position in this string picks the sibling, so '0' selects the first
   * entry and '#' the twelfth; other modes use "123456789", where '1' is the first.
   */
  private static String keyChars = "0123456789*#";
  /**
   * Chooses numbering, key handling, dispatch and enabling rules: -125 draws no number prefixes
   * and sends command values through the dispatcher, while other modes send actionCode to the
   * host, via execute when mode >= 0 and executeOnItem when negative.
   */
  private byte mode = 0;

  byte state = Menu.STATE_CLOSED;

  /**
   * Hidden top of the tree, never drawn itself; entries added with a null parent become its
   * children.
   */
  private MenuItem root = null;

  /**
   * Highlighted entry; its chain of parents up to root decides which levels paint draws and which
   * ones pointerPressed tests.
   */
  private MenuItem cursor = null;

  /**
   * Set by updateSelectable when no sibling on the cursor's level is enabled; keyPressed then
   * accepts only going back or closing, and moveToSelectable returns at once, so its search for an
   * enabled entry never circles the ring without end.
   */
  private boolean noSelectable = false;

  /**
   * Where paint places the first level; -1 lets paintLevel choose from the screen and toolbar
   * geometry.
   */
  int originX = -1;
  int originY = -1;

  /**
   * Running position during paint: each paintLevel call reads it as its own origin and leaves it
   * where the next, deeper level should open.
   */
  private int posX = -1;
  private int posY = -1;

  /**
   * Cleared after the first help hint is shown, so each Menu shows at most one.
   */
  private boolean hintPending = true;

  /**
   * Recomputed in every paintLevel call from the current font, so this value matters only before
   * the first paint.
   */
  public static int minWidth = 60;

  public Menu(Application host) {
    // Capacity 40 and mode 0.
    this(40, 0, host);
  }

  /**
   * capacity only sizes the items vector; type becomes mode after narrowing to a byte.
   */
  public Menu(int capacity, int type, Application host, byte dummy) {
    this.items = new Vector(capacity);
    this.root = new MenuItem();
    this.host = host;
    this.mode = (byte) type;
    this.root.text = "root";
  }

  public Menu(int capacity, int type, Application host) {
    this(capacity, type, host, (byte) 0);
  }

  /**
   * Adds an entry with command 0, for modes that dispatch on actionCode.
   */
  public final MenuItem addItem(String label, byte action, MenuItem parent) {
    return addItem(label, 0, action, parent);
  }

  /**
   * Appends a new entry as the last child of parent, or of root when parent is null, and returns
   * it so it can be the parent of a submenu. Children form a circular doubly linked ring whose
   * first member is the parent's child. Example: adding C to a ring A, B sets B.next = C, A.prev =
   * C, C.prev = B and C.next = A.
   */
  public final MenuItem addItem(String label, int command, byte action, MenuItem parent) {
    MenuItem item = new MenuItem();
    item.text = label;
    item.command = command;
    item.actionCode = action;
    MenuItem actualParent = (parent == null) ? this.root : parent;
    item.parent = actualParent;
    MenuItem sibling = null;
    if (actualParent.child != null) {
      sibling = actualParent.child;
      // siblings form a ring; append after the last one
      while (true) {
        // The last sibling is the one whose next is the first child; sibling.parent is
        // actualParent here.
        if (sibling.next == sibling.parent.child) {
          sibling.next = item;
          actualParent.child.prev = item;
          item.prev = sibling;
          item.next = actualParent.child;
          break;
        }
        sibling = sibling.next;
      }
    } else {
      // First child: a ring of one that points at itself both ways.
      actualParent.child = item;
      item.next = item;
      item.prev = item;
    }
    this.items.addElement(item);
    return item;
  }

  /**
   * Draws the open levels from the outermost to the cursor's own. The cursor and its ancestors up
   * to root are pushed on a stack, so popping yields the top-level entry first. Each popped entry
   * is the highlighted one of its level, so the next level opens beside it, and only the last
   * level popped, the cursor's, is drawn as active.
   */
  public final void paint(Graphics2 g) {
    // Marks every entry as not laid out (left = -1). paintLevel lays out only the menus drawn this
    // frame, and hitTest skips entries still at -1.
    resetLayout(this.root);
    // Every frame starts from the origin; paintLevel then moves posX and posY level by level.
    this.posX = originX;
    this.posY = originY;

    Stack stack = new Stack();

    // With no cursor yet, the first top-level entry becomes the cursor.
    if (this.cursor == null) {
      this.cursor = this.root.child;
    }

    MenuItem item = this.cursor;
    do {
      stack.push(item);
    } while ((item = item.parent) != null && item != this.root);

    while (stack.size() != 0) {
      item = (MenuItem) stack.pop();
      boolean isActive = (stack.size() == 0);

      paintLevel(item, g, isActive);
    }
  }

  /**
   * Draws one level, the ring holding selectedItem, with selectedItem highlighted. It collects the
   * ring into list while measuring the widest label, fits the box on screen, draws frame, rows,
   * submenu arrows and scroll arrows, stores each drawn row's bounds for hitTest, and finally
   * leaves posX and posY where the next level should open.
   */
  private final void paintLevel(MenuItem selectedItem, Graphics2 g, boolean isActive) {
    if (selectedItem == null) {
      return;
    }
    MenuItem entry = selectedItem.parent.child;
    Vector list = new Vector(8);
    int font;
    int itemHeight = InputUtil.fontHeight(font = g.getFontId()) + 2;
    // Stays 99999 only if the loop never meets selectedItem, and then no row is highlighted.
    int selectedIndex = 99999;
    int menuWidth = 0;
    // Room for a one-digit number prefix such as "3.", added to each label in modes other than
    // -125.
    int numberWidth = InputUtil.stringWidth(font, "9.");

    do {
      int textWidth = InputUtil.stringWidth(font, entry.text);
      if (this.mode != -125) {
        textWidth += numberWidth;
      }
      if (entry.child != null) {
        // Space for the submenu arrow drawn at the right edge.
        textWidth += 7;
      }
      if (menuWidth < textWidth) {
        menuWidth = textWidth;
      }
      if (entry == selectedItem) {
        selectedIndex = list.size();
      }
      list.addElement(entry);
    } while ((entry = entry.next) != selectedItem.parent.child);

    // the menu is never narrower than this sample text
    minWidth = InputUtil.stringWidth(font, "Valerian Valeriana officinalis");

    if (menuWidth < minWidth) {
      menuWidth = minWidth;
    }
    // 10 pixels of horizontal padding, and one extra pixel per row.
    menuWidth += 10;
    itemHeight++;

    int count = list.size();
    int totalHeight = itemHeight * count;
    // The menu hangs from the top only when the host asks for it and is not full screen; otherwise
    // it sits above toolbarBounds[0], which bounds its bottom in both cases.
    boolean onTop = Application.menuOnTop && !Application.isFullScreen();
    int screenHeight = onTop ? Application.toolbarBounds[0] - 10 : Application.toolbarBounds[0];

    // Example: screenHeight 200 and itemHeight 20 give fitCount 10, so a scrolling level shows 9
    // rows and menuHeight (9 + 1) * 20 + 1 = 201; the spare row holds the two arrows, half a row
    // above the rows and half below.
    boolean scrolling = totalHeight > screenHeight;
    int fitCount = screenHeight / itemHeight;
    int visible = count;
    int menuHeight = totalHeight + 1;

    if (scrolling) {
      visible = fitCount - 1;
      menuHeight = (visible + 1) * itemHeight + 1;
      // Marks the level as scrolling so hitTest checks the arrow zones above and below its rows.
      selectedItem.parent.flags = 1;
    }

    if (onTop) {
      // A level with no origin gets a fixed start; a deeper level starts at its parent's
      // highlighted row and is pulled up when it would end below toolbarBounds[0] - 4.
      if (this.posY == -1) {
        this.posY = Application.contentAreaTop - 2;
      } else if (this.posY + menuHeight > Application.toolbarBounds[0] - 4) {
        this.posY = Application.toolbarBounds[0] - 4 - menuHeight - 2;
      }
      // On top, the first level is right-aligned; a deeper one opens leftwards from the parent's
      // left edge, which posX still holds, so its right edge lies 3 pixels past that edge.
      this.posX = (this.posX == -1) ? (Application.screenWidth - menuWidth) : (this.posX - (menuWidth - 2) + 1);
    } else {
      if (this.posY == -1) {
        // At the bottom, the first level sits just above the toolbar at x 2; deeper levels start
        // at the parent's highlighted row and at the parent's right edge less 2, set at the end of
        // paintLevel.
        this.posY = Application.toolbarBounds[0] - menuHeight - 2;
      } else if (this.posY + menuHeight > Application.toolbarBounds[0] - 4) {
        this.posY = Application.toolbarBounds[0] - 4 - menuHeight - 2;
      }
      if (this.posX == -1) {
        this.posX = 2;
      }
    }
    // Clamped to the right edge first, then to 0 on the left and top.
    if (this.posX + menuWidth > Application.screenWidth) {
      this.posX = Application.screenWidth - menuWidth + 1;
    }
    // A menu wider than the screen keeps its left edge (numbers, and taps, which need left >= 0).
    if (this.posX < 0) {
      this.posX = 0;
    }
    if (this.posY < 0) {
      this.posY = 0;
    }

    // Colors taken from host.colors at fixed indexes; the drawing below refers only to palette
    // positions, with isActive choosing between paired entries.
    int palette[] = {host.colors[2], host.colors[3], host.colors[4], host.colors[5],
        host.colors[45], host.colors[46], host.colors[67], host.colors[68],
        host.colors[69], host.colors[70], host.colors[71], host.colors[72],
        host.colors[73], host.colors[130], host.colors[131], host.colors[132],
        host.colors[169], host.colors[170], host.colors[171], host.colors[172],
        host.colors[173], host.colors[174], host.colors[175], host.colors[176],
        host.colors[177], host.colors[178], host.colors[103], host.colors[179],
        host.colors[180], host.colors[181], host.colors[182], host.colors[100]};

    // Background, inner border and double outer border; inactive levels use other background and
    // inner border colors.
    g.graphics.setColor(isActive ? palette[0] : palette[4]);
    g.graphics.fillRect(this.posX + 1, this.posY + 1, menuWidth - 2, menuHeight - 2);
    g.graphics.setColor(isActive ? palette[1] : palette[11]);
    g.drawRoundRect(this.posX + 1, this.posY + 1, menuWidth - 2, menuHeight - 2, 0, false);
    g.graphics.setColor(palette[2]);
    g.drawRoundRect(this.posX, this.posY, menuWidth, menuHeight, 1, false);
    g.drawRoundRect(this.posX, this.posY, menuWidth, menuHeight, 0, false);
    g.graphics.setColor(palette[31]);
    g.drawRoundRect(this.posX - 1, this.posY - 1, menuWidth + 2, menuHeight + 2, 1, false);

    // y of the highlighted entry, where a submenu opens
    int selectedY = this.posY;
    int firstRow = 0;
    if (scrolling) {
      // Arrow centered in the top half row; the rows then start half a row lower.
      int cx = this.posX + (menuWidth >> 1);
      int cy = this.posY + (itemHeight >> 2);
      g.setColor(isActive ? palette[7] : palette[8]);
      g.drawArrow(cx - 3, cy + 3, (byte) 2, false);
      this.posY += itemHeight >> 1;
      // The first shown row is chosen so that once the highlighted entry passes the last visible
      // row, it stays on that row. Example: selectedIndex 12 and visible 9 give firstRow = 4, so
      // rows 4 to 12 are shown.
      if (selectedIndex - (visible - 1) > 0) {
        firstRow = selectedIndex - (visible - 1);
      } else {
        firstRow = 0;
      }
    }
    // Number of the first shown row, as a character code: firstRow 4 gives '5', so numbers follow
    // list positions rather than screen rows, which matches the sibling index keyPressed derives
    // from a digit.
    int labelChar = firstRow + '1';
    // When not scrolling, visible is count and firstRow 0, so every entry is drawn; rows outside
    // the window keep left -1 from resetLayout, and hitTest skips them.
    for (int i = firstRow; i < visible + firstRow; i++) {

      MenuItem row = (MenuItem) list.elementAt(i);

      // These bounds are what hitTest reads until the next paint resets them.
      row.left = (short) this.posX;
      row.top = (short) this.posY;

      row.width = (short) menuWidth;
      row.height = (short) itemHeight;

      boolean isSelected = (i == selectedIndex);

      // A disabled entry is never highlighted even when selected, and then selectedY keeps the box
      // top.
      if (isSelected && row.enabled) {

        selectedY = this.posY;

        g.pushState();
        g.setColor(palette[3]);
        g.graphics.drawLine(this.posX + 3, this.posY + 2, (this.posX + menuWidth) - 4, this.posY + 2);

        // Highlight bar: a top line, a plain or gradient fill, and a bottom line, drawn between
        // pushState and popState.
        if (Application.plainFill) {
          g.graphics.fillRect(this.posX + 2, this.posY + 3, menuWidth - 4, itemHeight - 5);
        } else {
          g.fillGradient(
              new int[] { palette[3], palette[27], palette[28], palette[29], palette[30] },
              this.posX + 2,
              this.posY + 3,
              menuWidth - 4,
              itemHeight - 5,
              false);
        }
        g.setColor(palette[30]);
        g.graphics.drawLine(this.posX + 3, (this.posY + itemHeight) - 2, (this.posX + menuWidth) - 4,
            (this.posY + itemHeight) - 2);
        g.popState();
      }
      // Text color: disabled takes precedence over selected, and each has an inactive-level
      // variant.
      if (!row.enabled) {
        g.setColor(isActive ? palette[5] : palette[13]);
      } else if (isSelected) {
        g.setColor(isActive ? palette[6] : palette[26]);
      } else {
        g.setColor(isActive ? palette[7] : palette[8]);
      }

      String label;
      if (this.mode != -125) {
        // labelChar - '0' is the shown number, for example 5 for the entry at list position 4.
        String prefix = (labelChar - '0') + ".";
        label = InputUtil.concat(prefix, row.text);
      } else {
        label = row.text;
      }
      g.drawText(label, this.posX + 4, this.posY + 2, menuWidth - 3, itemHeight - 3, 1, 2, false);

      labelChar++;
      // Entries with children get an arrow in the 7 pixels reserved for it at the right edge.
      if (row.child != null) {
        int cx = this.posX + menuWidth - 6 + 1;
        int cy = this.posY + (itemHeight >> 1);
        g.pushState();
        g.setColor(isSelected ? palette[6] : (isActive ? palette[7] : palette[8]));
        g.drawArrow(cx - 4, cy - 4, (byte) 0, false);

        g.popState();
      }

      this.posY += itemHeight;
    }

    // Second arrow in the half row below the last shown row.
    if (scrolling) {
      int cx = this.posX + (menuWidth >> 1);
      int cy = this.posY + (itemHeight >> 2);
      g.setColor(isActive ? palette[7] : palette[8]);
      g.drawArrow(cx - 3, cy - 3, (byte) 3, false);
    }

    // Sets the origin of the next level: its top at the highlighted row, and at the bottom its
    // left at this box's right edge less 2; on top posX stays at this box's left edge, which the
    // next call reads to open leftwards.
    if (onTop) {
      this.posY = selectedY;
    } else {
      this.posY = selectedY;
      this.posX += menuWidth - 2;
    }
    list.removeAllElements();
  }

  /**
   * Finds the open level a tap falls in, testing the cursor's level first and then its ancestors
   * outward, and turns the result into a key action: 998 and 999 act like keys 1 and 6 (move up or
   * down), 1000 selects the entry hitTest already made the cursor, like key 8, and a miss on every
   * level closes the menu. 1001 and 10001 end here with no action.
   */
  public final void pointerPressed(int x, int y) {
    if (this.cursor == null) {
      return;
    }

    Vector levels = new Vector();
    MenuItem item = this.cursor;

    do {
      levels.addElement(item);
    } while ((item = item.parent) != null && item != this.root);

    int hit = -1;

    // Stops at the first level with a non-negative result, so a tap on a deeper level takes
    // precedence over the levels drawn beneath it.
    while (levels.size() != 0 && (hit = hitTest((MenuItem) levels.elementAt(0), x, y)) < 0) {
      levels.removeElementAt(0);
    }

    levels.removeAllElements();

    if (hit == -1) {
      close();
      return;
    }
    if (hit == 998) {
      keyPressed(1);
      return;
    }
    if (hit == 999) {
      keyPressed(6);
      return;
    }
    if (hit == 1000) {
      keyPressed(8);
    }
  }

  /**
   * Returns -1 for a miss, 998/999 for the scroll areas above/below a scrolling list,
   * 1000 for an enabled entry (which becomes the cursor), 1001 for a disabled one and
   * 10001 when a scroll area is hit while a submenu is open.
   */
  private final int hitTest(MenuItem item, int x, int y) {
    if (item == null) {
      return -1;
    }
    int result = -1;
    MenuItem firstSibling = item.parent.child;
    MenuItem entry = firstSibling;
    // Quick reject by column: once the first entry has bounds, x must lie between its left and
    // right edges, both inclusive, which every row of the level shares.
    if (firstSibling.left >= 0 && (x < entry.left || x > entry.left + entry.width)) {
      return -1;
    }
    boolean scrolls = (item.parent.flags == 1);
    boolean first = true;
    // Arrow zones are half a font height tall, just above the first drawn row and just below the
    // last drawn one.
    int zone = InputUtil.fontHeight(this.host.font) >> 1;
    do {
      if (entry.left >= 0) {
        if (scrolls) {
          if (first && y >= entry.top - zone && y < entry.top) {
            // When this level's submenu is drawn (its child has bounds), a tap on an arrow zone
            // returns 10001, which pointerPressed ignores.
            if (item.child != null && item.child.left >= 0) {
              return 10001;
            }
            return 998;
          }
          if (entry.next.left < 0 && y >= entry.top + entry.height && y < entry.top + entry.height + zone) {
            if (item.child != null && item.child.left >= 0) {
              return 10001;
            }
            return 999;
          }
          first = false;
        }
        // A tap on an enabled row makes it the cursor here, before pointerPressed acts on 1000,
        // and clears noSelectable.
        if (InputUtil.contains(x, y, entry.left, entry.top, entry.width, entry.height)) {
          if (entry.enabled) {
            result = 1000;
            this.cursor = entry;
            this.noSelectable = false;
            return result;
          }
          return 1001;
        }
      }
    } while ((entry = entry.next) != firstSibling);
    return result;
  }

  /**
   * Handles a key while the menu is open. With no selectable entry only 2, 42 and -7 do anything;
   * keypad keys pick a sibling by number and act on it at once, or in numbered modes 42 and 35
   * change level; other codes close, select, go back, enter or move. Every path that gets past the
   * early returns ends with requestRepaint.
   */
  public final void keyPressed(int key) {
    // A menu with no cursor can only close, and only when it is open.
    if (this.cursor == null) {
      if (this.state == Menu.STATE_OPENED) {
        this.close();
      }
      return;
    }
    boolean needRepaint = true;
    if (this.noSelectable) {
      if (key == 2 || key == 42) {
        this.moveLevel(-1);
        this.noSelectable = false;
      }
      if (-7 == key) {
        this.close();
        this.noSelectable = false;
      }
    } else if (KeyCodes.isKeypadKey(key)) {
      // In numbered modes, key codes 42 and 35 go up and down a level instead of choosing an
      // entry.
      if (this.mode != -125 && (key == 35 || key == 42)) {
        this.moveLevel(key == 42 ? -1 : 1);
      } else {
        Vector siblings = collectSiblings(this.cursor);
        // Index into the cursor's siblings in ring order, so in numbered modes '1' picks the first
        // entry. An unknown key, an index past the ring's end or a disabled entry returns without
        // any repaint request.
        int index = (this.mode == -125) ? keyChars.indexOf(key) : "123456789".indexOf(key);
        if (index == -1 || index >= siblings.size()) {
          return;
        }
        MenuItem chosen = (MenuItem) siblings.elementAt(index);
        if (!chosen.enabled) {
          return;
        }
        this.cursor = chosen;
        // Mode -125 posts the entry's command to the active dispatcher; other modes open a
        // submenu, or close and run a leaf's action unless that action is -128.
        if (this.mode == -125) {
          // Closing first restores the saved soft keys before the command or action is sent.
          this.close();
          this.host.getActiveDispatcher().postCommand(this.cursor.command);
        } else {
          byte action = this.cursor.actionCode;
          if (this.cursor.child == null) {
            this.close();
            if (action != -128) {
              if (this.mode >= 0) {
                this.host.execute(action);
              } else {
                this.host.executeOnItem(this.mode, action, null);
              }
            }
          } else {
            this.moveLevel(1);
          }
        }
        siblings.removeAllElements();
      }
    } else {
      byte action;
      switch (key) {
        case -7:
          this.close();
          break;
        case -6:
        case 8:
        case 53:
          // Select keys act on the current entry only when it is enabled; here mode -125 calls
          // invoke, where the digit path above used postCommand.
          if (cursor != null && cursor.enabled) {

            if (this.mode == -125) {
              this.close();
              this.host.getActiveDispatcher().invoke(this.cursor.command);
            } else {

              action = this.cursor.actionCode;

              if (this.cursor.child == null) {
                this.close();

                if (action != -128) {

                  if (this.mode >= 0) {
                    this.host.execute(action);
                  } else {
                    this.host.executeOnItem(this.mode, action, null);
                  }

                  // the first use of one of these actions shows a hint
                  if (this.mode == 0 && this.hintPending) {

                    // hintIndex indexes WebClient.helpHints, so this order must match that array. A
                    // hint is shown once per Menu, in mode 0 only.
                    int[] hintActions = {1, 11, 12, 14, 23, 21, 4, 28, 13};

                    boolean hasHint = false;
                    int hintIndex = -1;

                    // The first matching position is the hint index; for example action 23 gives
                    // index 4.
                    for (int i = 0; i < hintActions.length; i++) {
                      if (action == hintActions[i]) {
                        hasHint = true;
                        hintIndex = i;
                        break;
                      }
                    }
                    if (hasHint) {
                      this.host.showMessage(WebClient.helpHints[hintIndex]);
                      this.hintPending = false;
                    }
                  }
                }
              } else {

                this.moveLevel(1);
              }
            }
          }
          break;

        case 1:
        case 50:
          this.moveToSelectable(-1);
          // These moves set their own dirty bits: moveToSelectable always sets 0x10, and
          // moveLevel(1) sets it only when it enters a submenu.
          needRepaint = false;
          break;
        case 2:
        case 52:
          this.moveLevel(-1);
          break;
        case 5:
        case 54:
          this.moveLevel(1);
          needRepaint = false;
          break;
        case 6:
        case 56:
          this.moveToSelectable(1);
          needRepaint = false;
          break;
        default:
          break;
      }
    }
    // Branches that closed the menu, went back or selected rely on this 0x1e mark; the move cases
    // set their own bits instead.
    if (needRepaint) {

      this.host.repaintFlags |= 0x1e;
    }
    this.host.requestRepaint();
  }

  /**
   * Moves one level down (1) to the cursor's first child and reruns updateSelectable for that
   * ring, or up (-1) to the parent; going up from a top-level entry closes the whole menu. Other
   * directions, and 1 on an entry without children, change nothing.
   */
  private void moveLevel(int direction) {
    if (direction != -1 && direction != 1 || this.cursor == null) {
      return;
    }
    if (direction == 1) {
      if (this.cursor.child != null) {
        this.cursor = this.cursor.child;
        updateSelectable();

        this.host.repaintFlags |= 0x10;
      }
    } else if (direction == -1 && this.cursor.parent != null) {
      if (this.cursor.parent != this.root) {
        this.cursor = this.cursor.parent;
      } else {
        this.close();
        this.host.repaintFlags |= 0x1e;
      }
    }
  }

  /**
   * Steps the cursor around its ring, skipping disabled entries; the ring wraps, so moving past
   * the last entry lands on the first. The loop ends only because noSelectable is false, which
   * updateSelectable sets only when some sibling is enabled.
   */
  private void moveToSelectable(int direction) {
    if (this.noSelectable) {
      return;
    }
    if (direction != -1 && direction != 1 || this.cursor == null) {
      return;
    }
    do {
      if (direction == 1) {
        this.cursor = this.cursor.next;
        continue;
      }
      if (direction != -1) {
        continue;
      }
      this.cursor = this.cursor.prev;
    } while (!this.cursor.enabled);
    this.host.repaintFlags |= 0x10;
  }

  public final void close() {
    // Clears activeMenu only while it still points at this menu, so another menu set there stays
    // in place.
    this.state = Menu.STATE_CLOSED;

    // Restores the soft-key commands saved by show(). menuContext is cleared below, so close() must
    // follow a show(); clear() calls it only while the menu is opened.
    this.menuContext.setCommands(this.savedLeftCommand, this.savedRightCommand);

    if (this.menuContext.activeMenu == this) {
      this.menuContext.activeMenu = null;
    }
    this.menuContext = null;
  }

  /**
   * Opens the menu on dispatcher. The cursor returns to the first top-level entry on each show,
   * then updateSelectable moves it to the first enabled entry or sets noSelectable; menuContext
   * must be set before that call, which reads it.
   */
  public final void show(CommandDispatcher dispatcher) {
    this.menuContext = dispatcher;

    this.cursor = this.root.child;

    // Saved so close() can restore them; while the menu is open, the right command is cancel.
    this.savedLeftCommand = dispatcher.resolveLeftCommand();
    this.savedRightCommand = dispatcher.resolveRightCommand();

    dispatcher.setCommands(this.savedLeftCommand, this.host.cancelCommand);

    this.state = Menu.STATE_OPENED;

    updateSelectable();
  }

  /**
   * Resets the bounds of entry, its subtree and the rest of its ring after it; called on root it
   * covers the whole tree. Recursion goes through both child and next, so stack depth grows with
   * ring length as well as tree depth.
   */
  private final void resetLayout(MenuItem entry) {
    if (entry == null) {
      return;
    }
    if (entry.child != null) {
      resetLayout(entry.child);
    }
    if (entry.next != null && entry.next != entry.parent.child) {
      resetLayout(entry.next);
    }
    entry.width = -1;
    entry.height = -1;
    entry.top = -1;
    entry.left = -1;
  }

  /**
   * Closes the menu if open, then unlinks every created entry and empties root, so later addItem
   * calls start a new tree.
   */
  public final void clear() {
    if (this.state == Menu.STATE_OPENED) {
      close();
    }
    for (int i = 0; i < this.items.size(); i++) {
      MenuItem item = (MenuItem) this.items.elementAt(i);
      item.text = null;
      item.next = null;
      item.child = null;
      item.parent = null;
    }
    this.items.removeAllElements();
    this.root.child = null;
    this.state = Menu.STATE_CLOSED;
  }

  /**
   * Returns item's ring in order from the parent's first child, so index 0 is the first entry
   * added under that parent; item must have a parent, so root cannot be passed.
   */
  private static Vector collectSiblings(MenuItem item) {
    Vector siblings = new Vector(10);
    MenuItem entry = item.parent.child;
    do {
      siblings.addElement(entry);
      entry = entry.next;
    } while (entry != item.parent.child);
    return siblings;
  }

  /** Enables or disables the cursor's siblings and moves the cursor to the first enabled one. */
  private final void updateSelectable() {
    Vector cache = new Vector(10);
    Vector siblings = collectSiblings(this.cursor);
    // Current item of the dispatcher, possibly null; several rules below treat null as nothing
    // selected.
    Actor page = this.menuContext.getResolvedCurrentItem();
    for (int i = 0; i < siblings.size(); i++) {
      MenuItem currentSibling = (MenuItem) siblings.elementAt(i);

      // In each listed mode every sibling starts enabled and a rule keyed by command (mode -125)
      // or actionCode may turn it off, so entries without a rule stay enabled; in unlisted modes
      // enabled keeps its earlier value.
      switch (this.mode) {
        case -125:
          currentSibling.enabled = true;
          switch (currentSibling.command) {
            case -1012:
            case -1011:
            case -1009:
            case -1006:
            case -1005:
            case -1003:
            case -1002:
            case -1001:
              // These commands need a dispatcher with type 0 or less, not in active mode and not
              // in popup mode 1, and a current item that is not busy.
              if (this.menuContext.type > 0 || this.menuContext.isActiveMode()
                  || page != null && page.isBusy() || this.menuContext.popupMode == 1) {
                currentSibling.enabled = false;
              }
              break;
            case -1008:
              // -1008 also needs the file API.
              if (!Application.hasFileApi()) {
                currentSibling.enabled = false;
              }
              if (this.menuContext.type > 0 || this.menuContext.isActiveMode()
                  || page != null && page.isBusy() || this.menuContext.popupMode == 1) {
                currentSibling.enabled = false;
              }
              break;
            case -1007:
            case -1004:
              // Needs at least two tabs.
              if (this.host.tabs.size() <= 1) {
                currentSibling.enabled = false;
              }
              break;
            default:
              break;
          }
          break;

        case -122: {
          currentSibling.enabled = true;
          // The hook is read as a ContentPane. Example: state 1 disables action 10 but keeps 11
          // and 12; state -2 disables all five.
          byte viewState = ((ContentPane) this.host.getActiveDispatcher().hook).getSelectedState();
          switch (currentSibling.actionCode) {
            case 1:
            case 3:
            case 13:
              if (viewState == -2) {
                currentSibling.enabled = false;
              }
              break;
            case 10:
              if (viewState == -2 || viewState == 1 || viewState == 3) {
                currentSibling.enabled = false;
              }
              break;
            case 11:
            case 12:
              if (viewState == -2 || viewState == -1 || viewState == 0) {
                currentSibling.enabled = false;
              }
              break;
            default:
              break;
          }
          break;
        }

        case -121:
          currentSibling.enabled = true;
          switch (currentSibling.actionCode) {
            case 0:
            case 102: {
              // Here the hook is read as Permissions.
              Permissions permissions = (Permissions) this.host.getActiveDispatcher().hook;
              if (!permissions.isGranted()) {
                currentSibling.enabled = false;
              }
              break;
            }
            case 3: {
              Permissions permissions = (Permissions) this.host.getActiveDispatcher().hook;
              if (!permissions.isAvailable()) {
                currentSibling.enabled = false;
              }
              break;
            }
            case 103: {
              // The selected index maps through order to a position in records, and that record's
              // name must be non-empty.
              Actor current = this.host.getActiveDispatcher().getResolvedCurrentItem();
              short sel = current.selectedIndex;
              short recordIndex = current.order[sel];
              if (InputUtil.isEmpty(((Record) current.records.elementAt(recordIndex)).name)) {
                currentSibling.enabled = false;
              }
              break;
            }
            default:
              break;
          }
          break;

        case -120: {
          currentSibling.enabled = true;
          // -1 when there is no current item.
          short row = page == null ? -1 : page.selectedIndex;
          MenuItem bookmark = null;
          Record record;

          if (page != null && page.controller instanceof MenuCache
              && (record = ((MenuCache) page.controller).currentRecord()) != null
              && !InputUtil.hasFlag(record.flags[0], 2)) {
            // bookmark stays null unless there is a current record whose first flag lacks bit 2;
            // actions 6, 9 and 11 to 15 are then disabled.
            bookmark = MenuCache.findItem(record.id);
          }

          switch (currentSibling.actionCode) {
            case 4:
              // Needs at least one bookmark.
              if (MenuCache.bookmarks.size() <= 0) {
                currentSibling.enabled = false;
              }
              break;

            case 6:
            case 9:
              // Needs a selected row and a bookmark without flag 1.
              if (row == -1 || bookmark == null || InputUtil.hasFlag(bookmark.flags, 1)) {
                currentSibling.enabled = false;
              }
              break;

            case 7:
              // Needs a main window where findNextIndex(-1) finds an index.
              if (this.menuContext.isSubWindow() || this.menuContext.findNextIndex(-1) == -1) {
                currentSibling.enabled = false;
              }
              break;

            case 11:
            case 12:
            case 15:
              // The empty branch keeps the entry enabled; it needs a bookmark and a page with
              // entries.
              if (bookmark != null && page.count > 0) {
              } else {
                currentSibling.enabled = false;
              }
              break;

            case 13:
              // Ungrouped entries (group == -1) need row > 0, grouped ones need row > 1. Example:
              // with row 1, only an ungrouped entry stays enabled.
              if (bookmark != null
                  && page.count > 1
                  && ((bookmark.group != -1 || row > 0) && (bookmark.group == -1 || row > 1))) {
              } else {
                currentSibling.enabled = false;
              }
              break;

            // Enabled only when at least two entries exist and the selection is not the last of
            // page.count.
            case 14:
              if (bookmark != null
                  && page.count > 1
                  && row < (page.count - 1)) {
              } else {
                currentSibling.enabled = false;
              }
              break;

            default:
              break;
          }
          break;
        }

        case 0:
        case 1:
          currentSibling.enabled = true;
          switch (currentSibling.actionCode) {
            case -104:
              // Needs history in the dispatcher.
              if (!this.menuContext.hasHistory()) {
                currentSibling.enabled = false;
              }
              break;
            case 8:
              // Needs at least one saved item.
              if (Application.savedItems.size() <= 0) {
                currentSibling.enabled = false;
              }
              break;
            case 11:
              // 11 and 12 mirror each other, using findNextIndex(1) and findNextIndex(-1) outside
              // sub-windows.
              if (this.menuContext.isSubWindow() || this.menuContext.findNextIndex(1) == -1) {
                currentSibling.enabled = false;
              }
              break;
            case 12:
              if (this.menuContext.isSubWindow() || this.menuContext.findNextIndex(-1) == -1) {
                currentSibling.enabled = false;
              }
              break;
            case 14:
              // Needs a current item with a target, outside sub-windows.
              if (this.menuContext.isSubWindow() || page == null || page.target == null) {
                currentSibling.enabled = false;
              }
              break;
            case 21:
            case 22:
            case 24:
            case 25:
              if (this.host.tabs.size() <= 1) {
                currentSibling.enabled = false;
              }
              break;
            case 28: {
              // The selected link's first info element must be a String path that Paths.exists
              // accepts.
              Object[] info = page == null ? null : CommandDispatcher.getLinkInfo(page, page.selectedIndex);
              String path = null;

              if (info != null && info[0] instanceof String) {
                path = (String) info[0];
              }

              if (path == null || !Paths.exists(path)) {
                currentSibling.enabled = false;
              }
              break;
            }
            case 36: {
              // The selected item must hold an image, and either accessLevel is 0 or all of these
              // hold: featureFlag on, page flag 8 off, no active mode, and a stamp newer than tick
              // - interval. Example: tick 1000 and interval 300 accept stamp 701 but not 700.
              short sel = page == null ? -1 : page.selectedIndex;
              if (page != null && sel != -1) {
                byte type = page.itemKinds[sel];
                byte subtype = page.itemStates[sel];
                short stamp = page.stamps[sel];
                if (InputUtil.holdsImage(type, subtype)
                    && (page.accessLevel == 0
                        || Settings.featureFlag != 0
                            && !InputUtil.hasFlag(page.flags, 8)
                            && !this.menuContext.isActiveMode()
                            && stamp > Application.tick - Config.interval)) {
                } else {
                  currentSibling.enabled = false;
                }
              } else {
                currentSibling.enabled = false;
              }
              break;
            }
            case 47:
              if (page != null && page.selectedIndex != -1) {
                byte type = page.itemKinds[page.selectedIndex];
                byte subtype = page.itemStates[page.selectedIndex];
                // Accepts image items and non-image links only.
                if (!InputUtil.holdsImage(type, subtype) && !InputUtil.isNonImageLink(type, subtype)) {
                  currentSibling.enabled = false;
                }
              } else {
                currentSibling.enabled = false;
              }
              break;
            case 48:
              // Needs a selected item on a page whose location does not start with "ext:".
              if (page == null || page.location == null || page.selectedIndex == -1 || page.location.startsWith("ext:")) {
                currentSibling.enabled = false;
              }
              break;
            case 56:
              // Each of 56, 57 and 58 is turned off for a different fontSize value, so at most one
              // of them is disabled at a time.
              if (Settings.fontSize == 2) {
                currentSibling.enabled = false;
              }
              break;
            case 57:
              if (Settings.fontSize == 1) {
                currentSibling.enabled = false;
              }
              break;
            case 58:
              if (Settings.fontSize == 0) {
                currentSibling.enabled = false;
              }
              break;
            case 61:
              // Needs featureFlag on and a selected item that holds an image.
              if (Settings.featureFlag == 0 || page == null || page.selectedIndex == -1) {
                currentSibling.enabled = false;
              } else {
                byte type = page.itemKinds[page.selectedIndex];
                byte subtype = page.itemStates[page.selectedIndex];
                if (!InputUtil.holdsImage(type, subtype)) {
                  currentSibling.enabled = false;
                }
              }
              break;
            case 63: {
              // Unlike 48, any occurrence of "ext:" or "command/" in the location disables it, not
              // just a prefix.
              String path = page == null ? null : page.location;
              if (path == null
                  || path.indexOf("ext:") != -1
                  || path.indexOf("command/") != -1) {
                currentSibling.enabled = false;
              }
              break;
            }
            // At most one of 67 and 68 is disabled; with an operatingMode other than 0 or 1 both
            // stay enabled. 72 and 73 follow the same rule for chosenTheme.
            case 67:
              if (Settings.operatingMode == 0) {
                currentSibling.enabled = false;
              }
              break;
            case 68:
              if (Settings.operatingMode == 1) {
                currentSibling.enabled = false;
              }
              break;
            case 72:
              if (Settings.chosenTheme == 0) {
                currentSibling.enabled = false;
              }
              break;
            case 73:
              if (Settings.chosenTheme == 1) {
                currentSibling.enabled = false;
              }
              break;
            default:
              break;
          }
          break;

        default:
          break;
      }
    }
    // Moves the cursor to the first enabled sibling in ring order, even when it already sat on an
    // enabled one further along; if none is enabled the cursor stays and noSelectable is set.
    boolean noneEnabled = true;
    for (int j = 0; j < siblings.size(); j++) {
      if (!((MenuItem) siblings.elementAt(j)).enabled) {
        continue;
      }
      this.cursor = (MenuItem) siblings.elementAt(j);
      noneEnabled = false;
      break;
    }
    this.noSelectable = noneEnabled;
    siblings.removeAllElements();
  }

  /**
   * Values of state; keyPressed and clear compare against STATE_OPENED.
   */
  public static final byte
      STATE_CLOSED = 0,
      STATE_OPENED = 1;

}
