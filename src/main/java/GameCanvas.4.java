/*
 * Runs a card-and-pitch match screen on a Canvas. It also handles the text boxes, menus and option
 * lists drawn over it. Text boxes follow a fixed cycle: setText measures and positions the box,
 * paintMenu draws it whenever needsPaint is set, handleInput2 scrolls it or fires the left or
 * right action, and handleAction(1) closes it through refreshView, which restores the saved
 * layout. startGame2 loads a match through loadResources, update advances one frame of timers and
 * effects, and endGame frees everything again through releaseResources. Almost all state sits in
 * public fields that these methods share.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly every field is public and shared by the layout, input, drawing and game-loop methods, so
 * changing one field's meaning affects several methods at once.
 */
public class GameCanvas extends Canvas implements Runnable {
  public Game game;
  /**
   * loadResources reads instance.saveBuffer, so this must be assigned before a match is loaded.
   */
  public static GameCanvas instance;
  public int frameDelayMs = 10;
  public long startTime;
  public boolean finished;
  public boolean paused;
  public boolean needRedraw;
  public int selectedIndex2 = -1;
  public boolean running2;
  public boolean clearFlag;
  public boolean ready;
  /**
   * Shared drawing context used directly by drawPanel; it must be set before any drawing method
   * runs.
   */
  public static Graphics graphics;
  /**
   * Captured once at construction; nothing shown here updates these afterwards.
   */
  public int screenWidth = getWidth();
  public int screenHeight = getHeight();
  public boolean busy2;
  public int focusIndex3 = -1;
  public int dirX;
  public int dirY;
  public int prevStepX;
  public int downAxis;
  public int fireKey;
  public int cancelKey;
  public int lives;
  public int inputKey;
  public int coins;
  public int cooldownY;
  public int health;
  public int busy3;
  public int highlightFlag = 0;
  public int frameTick2;
  /**
   * Cycled through 0, 1 and 2 with wrap-around by handleInput2 on the difficulty screen
   * (layoutMode 2).
   */
  public int difficulty = 2;
  public byte[] textBytes;
  public int cellWidth;
  public int columnCount;
  public int cellCount;
  public String[] labels;
  public int boxWidth;
  public String title;
  public String[] helpLines;
  public int ammoMax;
  public int defense;
  public int cursorY2;
  public int jumpHeight;
  public int baseX;
  public int bulletX;
  public byte[] fontData;
  public Image spriteSheet;
  public byte[] frameData;
  public int hoverIndex;
  public boolean dirty;
  public int firstVisibleRow;
  public int selectedIndex;
  public String[][] menuItems;
  public int[][] cellValues;
  public int focusIndex;
  public int hoverIndex2;
  public int pressCount;
  public int bonusPoints;
  public int enemySpeed;
  public int enemyDamage;
  public int enemyRange;
  public int enemyRespawn;
  public String[] hintLines;
  public int firstLine;
  public int focusLine;
  public int hintTimer;
  public boolean defaultSound;
  public int layoutMode;
  public boolean needsPaint;
  public boolean layoutDone;
  public int potionCount;
  public int downAction;
  public int savedX;
  public int lastHitTime;
  public boolean defaultRedraw = true;
  public boolean leftHeldFlag;
  public boolean actionDone;
  public int[][] carFlags;
  public int[][] cellMaxCounts;
  public byte[] iconFrames;
  public Image numberSheet;
  public int endFlag;
  public boolean dirtyA;
  /**
   * One countdown per side, decremented once per update until it reaches zero.
   */
  public int[] flashTimers = { 0, 0 };
  public int frameCount = 0;
  public boolean cheatEnabled;
  public static int bonusScore;
  public static int battleMode;
  public int delay;
  public Sprite[] cars;
  public static Sprite[] heroes;
  public static Sprite[] awayPlayers;
  public static Sprite[][] allSlots;
  public Sprite currentScreen;
  public Sprite awayGoalie;
  public static Sprite activeCard;
  public static Sprite[] activeCars;
  public static Sprite[] benchPlayers;
  public static Random random;
  public byte actionFlag;
  public byte cpuScore;
  /**
   * Overwritten by loadResources from difficulty2, so these initial values only match the hardest
   * setting.
   */
  public int bobSpeedX = 10;
  public int bobSpeedY = 15;
  public static boolean hasWon;
  public static boolean hasLost;
  public static boolean crashed;
  public static Sprite activeItem;
  public boolean isFullscreen;
  public boolean isLandscape;
  /**
   * Per-side counters, zeroed by loadResources at the start of each match.
   */
  public static int[] dealCounts = new int[2];
  public int cooldown;
  public int dragStartY;
  public Sprite[] allPieces;
  public int menuRows;
  public int cpuTurns;
  public int currentSide;
  public boolean fadeOut = false;
  /**
   * Indexed by the side of arena.players[0]; loadResources compares randomInt(100) against the
   * entry to decide fadeOut.
   */
  public int[] difficultyDamage = {50, 80, 40, 20, 30, 20};
  public int clipY2;
  public boolean comboActive;
  public int menuChoice;
  public int bottomY;
  public Image cardImage;
  public Sprite focusCar;
  public Sprite hoverSprite = null;
  public Sprite focusSprite = null;
  public boolean initialized;
  public int fontColor;
  public int boxWidth2;
  public int lineHeight;
  public int clickX;
  public int clickY;
  public boolean backgroundDrawn;
  public int screenId;
  public String[] hints;
  public int animTotal;
  public boolean musicOn;
  public int currentScreen2;
  public boolean hasTitle;
  public boolean isMenu;
  public boolean clickable;
  public int difficulty2;
  public byte[] saveBuffer;
  public boolean cursorOn;
  public int deckSize;
  public boolean eventPending;
  public static int colorStepR;
  public static int ambientVolume;
  public static int colorStepB;
  public Image backImage;
  public Image cardsImage;
  public Image awayMarker;
  public byte[] mapBuffer;
  public Image minimapImage;
  public byte[] minimapData;
  public Arena arena;
  public static int animCode;
  public int animFrames;
  public static Sprite lastCar;
  public static Sprite cancelButton;
  public short[] lapFlags;
  public String[][] nameTable;
  public byte[][] flagTable;
  public byte colSeed;
  public static Sprite[] bossWeapons;
  public static boolean[] cacheLoaded;
  public Sprite[] otherSprites;

  // Vertical scroll bar: track, thumb scaled to value/maxValue, and the two arrow sprites
  public final void drawCell(int value, int maxValue, int x, int y, int height) {
    // When maxValue is zero or negative, nothing at all is drawn.
    if (maxValue > 0) {
      drawBox(x, y, cellWidth, height);
      // The track leaves room for an arrow sprite at each end plus a 1-pixel gap. With an arrow 6
      // px tall and height 60, y moves down 7 and the track is 46 px.
      y += getSpriteHeight(fontData, 3) + 1;
      height -= (getSpriteHeight(fontData, 3) * 2) + 2;

      int padding = 0;
      // Centres the 7-px-wide track inside the arrow sprite's width.
      x += (getSpriteWidth(fontData, 3) - 7) >> 1;

      // Black 5-px strip; the following insets of 2 px put the 3-px thumb inside it with a border
      // all round.
      fillRect(0, x + 1, y, 5, height);
      x += 2;
      y += 2;
      height -= 4;

      // The thumb is a quarter of the inner height, and its offset is scaled into the remaining
      // range. With an inner height of 40, the thumb is 10 px and moves over the first 30 px.
      int m = height >> 2;
      fillRect(0xffffff, x, y + scale(value, maxValue, height - m), 3, m);
      // These are frames 3 and 2, the same frames whose heights were reserved at the top and
      // bottom of the track.
      drawSpriteWithFlags(spriteSheet, 0, 0, 3, 0, fontData);
      drawSpriteWithFlags(spriteSheet, 0, 0, 2, 4, fontData);
    }
  }

  // Pitch outline with the formation's markers; on screens 509/510 also the bench row
  public final void drawPanel(int formation, int variant, int x, int y, int width, int height) {
    // Fills the pitch and draws the outer border inside the clip set to the panel.
    graphics.setClip(x, y, width, height);
    setColor(0x9835);
    graphics.fillRect(x, y, width - 1, height - 1);
    setColor(0xffffff);
    graphics.drawRect(x, y, width - 1, height - 1);
    // Penalty areas are half the width and a sixth of the height; goal areas are a quarter of the
    // width and a twelfth of the height. The centre circle has a diameter of width/4. For width
    // 160, the penalty box starts at x+40 and is 80 wide.
    graphics.drawRect(x + (width >> 2), y, width >> 1, height / 6);
    graphics.drawRect(x + ((3 * width) >> 3), y, width >> 2, height / 12);
    graphics.drawLine(x, y + (height >> 1), x + width, y + (height >> 1));
    graphics.drawRect(x + (width >> 2), y + height - height / 6, width >> 1, height / 6);
    graphics.drawRect(x + ((3 * width) >> 3), y + height - height / 12, width >> 2, height / 12);
    graphics.drawArc(x + ((3 * width) >> 3), y + (height >> 1) - (width >> 3), width >> 2, width >> 2, 0, 360);
    // Marker size, used below to centre each marker on its point.
    int width2 = getSpriteWidth(fontData, 24), height2 = getSpriteHeight(fontData, 24);
    int selected = selectedIndex;
    switch (screenId) {
      case 509:
      case 510: {
        // Home slots from 11 up to home.count are the bench, drawn as a row of sprites step pixels
        // apart.
        int step = getSpriteWidth(fontData, 30) + 1;
        // Centres the bench row under the pitch. With 5 bench slots, step 20 and width 160, the
        // row starts at x+30.
        drawBox(x + ((width - step * (arena.home.count - 11)) >> 1), y + height + 4, width, 0);
        for (int m = 11; m < arena.home.count; m++) {
          // Frame offset: 0 normal, 3 if the slot is free or unavailable, 1 if selected (or 2 if
          // selected and 3), and hover always forces 2.
          int j = 0;
          if (arena.isFree(arena.home.slots[m])) {
            j = 3;
          }
          if (arena.isUnavailable(arena.home.slots[m])) {
            j = 3;
          }
          if (m == selected) {
            j = j == 3 ? 2 : 1;
          }
          if (m == hoverIndex) {
            j = 2;
          }
          drawSpriteWithFlags(spriteSheet, (m - 11) * step, 0, 30 + j, 0, fontData);
        }
        // Selecting a bench slot also overlays a box with text: string 52 for slots 17 and above,
        // 53 otherwise, truncated to boxWidth2.
        if (selected >= 11) {
          drawBox(x, y, width, height);
          setTextStyle(1);
          drawText(truncateText(selected >= 17 ? readString(textBytes, 52, 0) : readString(textBytes, 53, 0), boxWidth2), 0, 0, fontColor, 2);
        }
        isFullscreen = true;
        break;
      }
      default:
        break;
    }
    // count walks the formation's points in order, and 10 - count maps them to home slots 10 down
    // to 0, so the first point drawn is slot 10.
    int count = 0;
    int spriteId = 0;
    for (int i = 0; i < pathPoints[formation].length; i++) {
      int j = 0;
      while (j < pathPoints[formation][i].length) {
        switch (screenId) {
          case 509:
          case 510:
            spriteId = 0;
            // Slot 0 skips the free/unavailable check, so it can only get frames 24, 25 or 26.
            if (10 - count > 0) {
              if (arena.isFree(arena.home.slots[10 - count])) {
                spriteId = 3;
              }
              if (arena.isUnavailable(arena.home.slots[10 - count])) {
                spriteId = 3;
              }
            }
            if (10 - count == selected) {
              spriteId = spriteId == 3 ? 2 : 1;
            }
            if (10 - count == hoverIndex) {
              spriteId = 2;
            }
            break;
          default:
            break;
        }
        // Each row of pathPoints holds consecutive x,y pairs on a 0–100 scale, read by the two
        // j++. Point (50, 25) on a 160×200 panel lands at x+80 and y+50, before being centred.
        drawSpriteFrame(spriteSheet, x + scale(pathPoints[formation][i][j++], 100, width) - (width2 >> 1),
            y + scale(pathPoints[formation][i][j++], 100, height) - (height2 >> 1), 24 + spriteId, fontData);
        count++;
      }
    }
  }

  public final void reset2() {
    // Sets boxWidth to 8 and marks the frame dirty before flushing it.
    boxWidth = 8;
    dirty = true;
    flushFrame();
  }

  public final void clearPages() {
    // Drops all page entries; addPageEntry treats a null cellValues as an empty list.
    firstVisibleRow = 0;
    menuItems = null;
    cellValues = null;
  }

  public final void addLine(int arg, String line) {
    // Stores a one-line entry whose other values are all zero.
    addPageWith(arg, new String[] { line }, 0, 0);
  }

  public final void addLines(int arg, String[] lines) {
    for (int i = 0; i < lines.length; ++i)
      addLine(arg, lines[i]);
  }

  public final void addLineWithMode(int arg, String line, int arg2) {
    addPageWith(arg, new String[] { line }, arg2, 0);
  }

  public final void addPage(int arg, String[] lines, int arg2) {
    // Only lines[0] is kept; the rest of the array is ignored.
    addPageEntry(arg, new String[] { lines[0] }, arg2, 0, 0, 0);
  }

  public final void addPageWith(int arg, String[] lines, int arg2, int arg3) {
    addPageEntry(arg, lines, arg2, arg3, 0, 0);
  }

  public final void addPageEntry(int arg, String[] lines, int arg2, int arg3, int arg4, int arg5) {
    // Grows the two parallel arrays by one entry each time, copying the old references. Entry i
    // pairs menuItems[i] with cellValues[i] = {arg, arg2, arg3, arg4, arg5}, so the two arrays
    // must only be changed together.
    int count = cellValues != null ? cellValues.length : 0;
    String[][] sls = new String[count + 1][];
    int[][] ints = new int[count + 1][];
    for (int i = 0; i < count; ++i) {
      ints[i] = cellValues[i];
      sls[i] = menuItems[i];
    }
    sls[count] = lines;
    ints[count] = new int[] { arg, arg2, arg3, arg4, arg5 };
    menuItems = sls;
    cellValues = ints;
  }

  public final int currentArg() {
    // Returns the third stored value (arg3) of the selected entry. For example, after
    // addPageWith(a, lines, b, c) it returns c. selectedIndex must index an existing entry.
    return cellValues[selectedIndex][2];
  }

  public final void showMenu(String[] menu, int canRepeat, int defaultButton) {
    clearLines();
    hintLines = menu;
    // A non-zero flag becomes action 1 for that key, and only action 1 closes the box in
    // handleAction. The raw values also go to setOptionValues.
    setText(0, canRepeat != 0 ? 1 : 0, defaultButton != 0 ? 1 : 0, canRepeat, defaultButton);
  }

  public final void showMessage(String[] message) {
    clearLines();
    hintLines = message;
    // Only a positive dirX (action 1 via downAction) closes a message.
    setText(0, 0, 1, 0, 4);
  }

  public final void showDialog(String[] message) {
    clearLines();
    hintLines = message;
    // Only a negative dirX (action 1 via potionCount) closes a dialog.
    setText(0, 1, 0, 3, 0);
  }

  public final void clearLines() {
    hintLines = null;
  }

  public final void layoutText() {
    focusIndex = 0;
    // The box takes the lower part of the screen. With screenHeight 320, it is 154 px tall and
    // starts at y 166, with a 4-px side margin.
    bonusPoints = (screenHeight - 12) >> 1;
    hoverIndex2 = screenHeight - bonusPoints;

    focusIndex = 4;
    pressCount = screenWidth - 8;
  }

  public final void setText(int layoutMode, int potionCount, int downAction, int optionX, int optionY) {
    this.layoutMode = layoutMode;
    // highlightFlag and the click position are saved here so that refreshView can restore them
    // when the box closes.
    frameTick2 = highlightFlag;
    highlightFlag = 2;
    this.firstLine = 0;
    this.firstLine = 0;
    this.focusLine = 0;

    this.potionCount = potionCount;
    this.downAction = downAction;
    savedX = clickX;
    lastHitTime = clickY;

    setOptionValues(optionX, optionY);
    // enemySpeed and enemyDamage are the inner x/y offsets; enemyRange and enemyRespawn are the
    // inner width and height, 12 px smaller than the box.
    enemySpeed = 6;
    enemyDamage = 6;
    enemyRange = pressCount - 12;
    enemyRespawn = bonusPoints - 12;
    switch (this.layoutMode) {
      case 0: {
        setTextStyle(1);
        // Wraps the text to the inner width. If all lines fit, all are shown; otherwise room is
        // kept for the two arrow sprites and the width narrows. With an inner height of 142,
        // lineHeight 14 and arrows 6 px tall, 15 lines give 9 visible.
        hintLines = wrapText(hintLines, enemyRange - 6);
        hintTimer = enemyRespawn / lineHeight;
        if (hintTimer >= hintLines.length)
          hintTimer = hintLines.length;
        else {
          hintTimer = ((enemyRespawn - (getSpriteHeight(fontData, 3) << 1)) / lineHeight);
          enemyRange -= 6;
        }

        int i = hintTimer * lineHeight;
        // Centres the visible lines vertically by adding half the unused height.
        enemyDamage += (enemyRespawn - i) >> 1;
        // If the text would run past the bottom of the screen, the box top is pulled up.
        if (hoverIndex2 + enemyDamage + enemyRespawn >= screenHeight)
          hoverIndex2 -= hoverIndex2 + enemyRespawn - screenHeight + 2;

        enemyRespawn = i;
        break;
      }
      case 1: {
        setTextStyle(1);
        // Lists are not wrapped. If the items don't fit, the box grows by the missing lines and
        // moves up by half of that growth. With 12 items and room for 10 at 14 px, it grows 28 px
        // and moves up 14.
        hintTimer = enemyRespawn / lineHeight;
        if (hintTimer >= hintLines.length) {
          hintTimer = hintLines.length;
        } else {
          hintTimer = enemyRespawn / lineHeight;
          enemyRange -= 6;
          int i = hintLines.length - hintTimer;
          bonusPoints += i * lineHeight;
          enemyRespawn += i * lineHeight;
          hoverIndex2 -= (i * lineHeight) >> 1;
          hintTimer = hintLines.length;
        }
        int diff = hintTimer * lineHeight;
        enemyDamage += (enemyRespawn - diff) >> 1;
        enemyDamage -= 4;
        enemyRespawn = diff;
        break;
      }
      default:
        break;
    }
    // These flags make paintMenu draw the new layout on its next call.
    layoutDone = true;
    needsPaint = true;
  }

  public final void refreshView() {
    if (bulletX == 3)
      requestRedraw(4, false);

    needsPaint = false;
    layoutDone = false;
    // Undoes setText: restores the saved option values and redraw flag, recomputes the default box
    // and restores highlightFlag.
    setOptionValues(savedX, lastHitTime);
    needRedraw = defaultRedraw;
    layoutText();
    highlightFlag = frameTick2;
  }

  public final boolean handleInput2() {
    switch (layoutMode) {
      case 2:
        // coins, cooldownY, health and busy3 hold the previous frame's input (copied in
        // waitAction), so an action fires only on the frame a key goes down, not while it is held.
        // Case 2 has no break and falls into case 0, so the difficulty screen also gets the button
        // and scroll handling.
        if (dirY != 0 && cooldownY == 0) {
          difficulty += dirY;
          // Wraps in both directions: stepping back from 0 gives 2, stepping past 2 gives 0. The
          // last text line is then rewritten as "< name >".
          if (difficulty < 0)
            difficulty = 2;
          else if (difficulty > 2)
            difficulty = 0;

          hintLines[hintLines.length - 1] = "< " + readStringArray(textBytes, 14)[difficulty] + " >";
          cursorOn = true;
          needsPaint = true;
        }
      case 0:
        if (dirX < 0 && coins == 0) {
          defaultSound = false;
          handleAction(potionCount);
        }
        if ((dirX > 0 && coins == 0) || (leftHeldFlag && downAxis == 1 && busy3 == 0)) {
          defaultSound = true;
          handleAction(downAction);
        }

        if (prevStepX < 0 && health == 0)
          if (firstLine > 0) {
            firstLine--;
            needRedraw = true;
            needsPaint = true;
          }
        // Scrolling stops once the last line is visible: firstLine never exceeds hintLines.length
        // - hintTimer.
        if (prevStepX > 0 && health == 0 && firstLine < hintLines.length - hintTimer) {
          firstLine++;
          needRedraw = true;
          needsPaint = true;
        }
        break;
      case 1:
        if (dirX < 0 && coins == 0) {
          defaultSound = false;
          handleAction(potionCount);
        }
        if (dirX > 0 && coins == 0) {
          defaultSound = true;
          handleAction(downAction);
        }

        if (prevStepX < 0 && health == 0) {
          // In list mode, the keys move the focused line instead of the window; paintMenu then
          // scrolls the window to keep the focused line visible.
          if (focusLine > 0) {
            focusLine--;
            needsPaint = true;
            clickY = 0;
            setOptionValues(0, 1);
          }
        }
        if (prevStepX > 0 && health == 0 && focusLine < hintLines.length - 1) {
          focusLine++;
          needsPaint = true;
          clickY = 0;
          setOptionValues(0, 1);
        }
        break;
    }
    // Always returns false in the shown code.
    return false;
  }

  public final void paintMenu() {
    if (!needsPaint)
      return;
    needsPaint = false;

    // Screen 21 keeps whatever is already drawn. Other screens get the back image, or a stepped
    // background when no image is loaded.
    if (currentScreen2 != 21) {
      if (backImage != null) {
        drawImageAt(backImage, 0, 0);
        backgroundDrawn = true;
      } else {
        colorStepR = 1;
        ambientVolume = 3;
        colorStepB = 4;
        drawBackground(0, screenHeight, 20, 0, 0, 0);
      }
    }
    // A black band spans the full width, from 4 px above the text to 4 px below it, with a
    // coloured 1-px line at each edge.
    fillRect(0, 0, hoverIndex2 + enemyDamage - 4, screenWidth, enemyRespawn + 8);
    fillRect(0xa1b240, 0, hoverIndex2 + enemyDamage - 4, screenWidth, 1);
    fillRect(0xa1b240, 0, hoverIndex2 + enemyDamage + enemyRespawn + 4, screenWidth, 1);
    if (hints != null) {
        drawSideLabels();
    }

    switch (layoutMode) {
      case 0:
      case 2:
        setTextStyle(1);
        drawBox(focusIndex + enemySpeed, hoverIndex2 + enemyDamage, enemyRange, enemyRespawn);
        for (int i = 0; i < hintTimer; i++)
          drawText(hintLines[firstLine + i], 0, i * lineHeight, fontColor, 32768);

        // Arrows appear only when there is more text above or below the visible window.
        if (firstLine > 0)
          drawSpriteWithFlags(spriteSheet, 0, -getSpriteHeight(fontData, 3), 3, 0, fontData);

        if (firstLine < hintLines.length - hintTimer) {
          drawSpriteWithFlags(spriteSheet, 0, getSpriteHeight(fontData, 2), 2, 4, fontData);
          return;
        }
        break;

      case 1:
        // Keeps the focused line inside the window. With hintTimer 5, focusLine 7 and firstLine 0,
        // firstLine becomes 3.
        if (firstLine > focusLine)
          firstLine = focusLine;
        else if (firstLine < focusLine - hintTimer + 1) {
          firstLine = focusLine - hintTimer + 1;
        }
        drawBox(focusIndex + enemySpeed, hoverIndex2 + enemyDamage, enemyRange, enemyRespawn);
        setTextStyle(2);
        for (int i = 0; i < hintTimer; i++) {
          setTextStyle(focusLine == firstLine + i ? 1 : 2);
          drawText(hintLines[firstLine + i], 0, i * lineHeight, fontColor, 0);
        }
        break;
    }
  }

  public final void handleAction(int arg) {
    // Only action 1 does anything: it closes the text box and sets actionDone, which ends the loop
    // in waitAction.
    switch (arg) {
      case 1:
        refreshView();
        actionDone = true;
        break;
      default:
        break;
    }
  }

  public final void waitAction() {
    actionDone = false;
    // Keeps calling tick() until something sets actionDone, normally handleAction(1).
    for (; !actionDone; tick());
    actionDone = false;
    // Shifts the input history: current values become the previous-frame values and the latest raw
    // inputs become current. handleInput2's press detection depends on this order.
    coins = dirX;
    cooldownY = dirY;
    health = prevStepX;
    busy3 = downAxis;
    dirX = fireKey;
    dirY = cancelKey;
    prevStepX = lives;
    downAxis = inputKey;
  }

  // === Startup & Teardown ---

  public final void startGame2() {
    setOptionValues(0, 0);
    reset2();
    // The menu background is dropped before System.gc() so its memory can be reclaimed before the
    // match assets load.
    backImage = null;
    System.gc();
    // isMenu is the opposite of hasTitle, and clickable follows isMenu.
    isMenu = !hasTitle;
    clickable = isMenu;
    arena.reset();
    resetMenuHistory();
    arena.setup(arena.players[0], arena.players[1]);
    // Two sides with four slots each: max count 1 and flag 0. update counts the flags down each
    // frame.
    cellMaxCounts = new int[2][4];
    carFlags = new int[2][4];

    for (int i = 0; i < 4; ++i) {
      cellMaxCounts[0][i] = 1;
      carFlags[0][i] = 0;
      cellMaxCounts[1][i] = 1;
      carFlags[1][i] = 0;
    }
    // The item icons are loaded before loadResources and loadAssets, and endGame drops them again.
    iconFrames = loadResourceBytes("/playItems.cor");
    numberSheet = loadImage("/playItems");

    loadResources();
    loadAssets();
    eventPending = true;
    initialized = true;
    requestRedraw(4, false);
    musicOn = false;
    animTotal = 0;
  }

  public final void endGame() {
    dirtyA = false;
    cheatEnabled = false;
    iconFrames = null;
    numberSheet = null;
    eventPending = false;
    // The players' state is saved from actionFlag and cpuScore before the assets and resources are
    // released.
    arena.players[0].state = actionFlag;
    arena.players[1].state = cpuScore;
    releaseAssets();
    releaseResources();
    cheatEnabled = false;
    hoverSprite = null;
    focusSprite = null;
    arena.release();
  }

  // === Main Update ---

  public final boolean update() {
    // Counts down to -1 and stops there: from 0 it becomes -1, and it stays at -1.
    if (cooldown >= 0)
      --cooldown;
    // The car flags freeze while crashed or hasWon is set; lapFlags and flashTimers keep counting
    // regardless.
    if (!crashed && !hasWon) {
      int i, j;
      for (i = 0; i < 2; i++) {
        for (j = 0; j < 4; j++)
          if (carFlags[i][j] > 0)
            --carFlags[i][j];
      }
    }
    int i = 0;
    for (; i < 2; i++) {
      if (lapFlags[i] > 0)
        --lapFlags[i];
      if (flashTimers[i] > 0)
        --flashTimers[i];
    }
    boolean flag = update2();
    ++frameCount;
    // frameCount is incremented first, so enemies spawn on every even-numbered frame, which is
    // every second update.
    if ((frameCount & 1) == 0)
      spawnEnemies();
    updateParticles();
    // animCode -1 means no animation. Once animFrames passes 26, the code is cleared, so an
    // animation started with animFrames at 0 lasts 27 updates.
    if (animCode != -1) {
      ++animFrames;
      if (animFrames > 26) {
        animCode = -1;
        animFrames = 0;
      }
    }
    cheatEnabled = true;
    updateCamera();
    updateEffects();
    // endFlag latches: once set, every later call returns true, because nothing here clears it.
    if (flag)
      endFlag = 1;
    if (endFlag != 0)
      return true;
    dirtyA = true;
    return false;
  }

  public final String formatTime(int totalSeconds) {
    // Builds mm:ss, padding each part to two digits without capping the minutes. 125 becomes
    // "02:05" and 6000 becomes "100:00".
    StringBuffer buf1 = new StringBuffer().append(totalSeconds / 60);
    String tmp = buf1.toString();
    String seg1 = tmp;
    buf1 = new StringBuffer().append(totalSeconds % 60);
    String str = buf1.toString();
    String seg2 = str;
    buf1 = new StringBuffer();
    seg1 = buf1.append(seg1.length() < 2 ? "0" + seg1 : seg1).append(":").toString();
    tmp = seg1;
    buf1 = new StringBuffer().append(seg2.length() < 2 ? "0" + seg2 : seg2);
    seg1 = buf1.toString();
    str = seg1;
    return tmp + str;
  }

  public final String[] replaceInAll(String[] str, String oldS, String newS) {
    // Returns a new array; the input array is left unchanged.
    String[] res = new String[str.length];
    for (int i = 0; i < res.length; i++)
      res[i] = replaceAll(str[i], oldS, newS);
    return res;
  }

  public final String replaceAll(String str, String oldS, String newS) {
    int i;
    // Each pass replaces the first remaining occurrence and searches again from the start. The
    // continue jumps to the while test, which ends the loop once indexOf returns -1.
    // replaceAll("a%b%", "%", "1") gives "a1b1".
    do {
      if ((i = str.indexOf(oldS)) < 0)
        continue;
      str = str.substring(0, i) + newS + (i + oldS.length() < str.length() ? str.substring(i + oldS.length(), str.length()) : "");
    } while (i >= 0);
    return str;
  }

  // === Resource Loading ---

  public final void loadResources() {
    random = new Random(System.currentTimeMillis());
    Sprite.init(this);
    fadeOut = false;
    // fadeOut can only be rolled when saveBuffer[2] is non-zero.
    if (instance.saveBuffer[2] != 0)
      fadeOut = randomInt(100) < difficultyDamage[arena.players[0].side];
    hasLost = false;
    heroes = new Sprite[11];
    awayPlayers = new Sprite[11];
    allSlots = new Sprite[2][];
    allSlots[0] = heroes;
    allSlots[1] = awayPlayers;
    lastCar = null;
    cancelButton = null;
    allPieces = new Sprite[23];
    arena.loaded = false;
    dragStartY = 0;
    // Side 0 means the local player is the home team. That side gets deckSize and the other side a
    // random value.
    if (arena.players[0].id == arena.home.id)
      currentSide = 0;
    else
      currentSide = 1;
    if (currentSide == 0) {
      menuRows = deckSize;
      cpuTurns = randomInt(6);
    } else {
      cpuTurns = deckSize;
      menuRows = randomInt(6);
    }
    actionFlag = 0;
    cpuScore = 0;
    // activeCard has id -1 and is the parent of all 22 pieces. allPieces holds the home pieces at
    // 0–10, the away pieces at 11–21 and activeCard at 22.
    activeCard = new Sprite(this, -1);
    activeCard.setPosition(150, 220);
    for (int i = 0; i < 11; i++) {
      heroes[i] = new Sprite(this, i);
      allPieces[i] = heroes[i];
      allPieces[i].parent = activeCard;
      awayPlayers[i] = new Sprite(this, i);
      allPieces[i + 11] = awayPlayers[i];
      allPieces[i + 11].parent = activeCard;
    }
    // Index 10 on each side is the piece that gets setSide, and handleSelect treats it specially.
    currentScreen = heroes[10];
    awayGoalie = awayPlayers[10];
    loadCars();
    placeCars(true);
    currentScreen.setSide(0);
    awayGoalie.setSide(1);
    allPieces[22] = activeCard;
    // Bob speeds by difficulty2: 0 gives (4, 5), 1 gives (6, 8), any other value gives (10, 15).
    if (difficulty2 == 0) {
      bobSpeedY = 5;
      bobSpeedX = 4;
    } else if (difficulty2 == 1) {
      bobSpeedY = 8;
      bobSpeedX = 6;
    } else {
      bobSpeedY = 15;
      bobSpeedX = 10;
    }
    menuChoice = -1;
    dealCounts[1] = dealCounts[0] = 0;
    beginCarRace(heroes, 0);
    beginCarRace(awayPlayers, 1);
    mapBuffer = loadResourceBytes("/marcadores.cor");
    // Reserves the marker height plus 1 at the top. For example, with screenHeight 320, a marker
    // 10 px tall and a frame 20 px tall, clipY2 is 11 and bottomY is 284.
    clipY2 = getSpriteHeight(mapBuffer, 0) + 1;
    minimapImage = loadImage("/varios");
    minimapData = loadResourceBytes("/varios.cor");
    bottomY = screenHeight - (clipY2 + getSpriteHeight(frameData, 0) + 4) - 1;
    colSeed = 0;
    applyDifficultyFlags();
    comboActive = false;
    resetRace();
  }

  public final void releaseResources() {
    cardsImage = null;
    awayMarker = null;
    mapBuffer = null;
    minimapImage = null;
    minimapData = null;
    allPieces = null;
    // Both slot rows are cleared before allSlots itself is dropped.
    allSlots[1] = allSlots[0] = null;
    awayPlayers = heroes = benchPlayers = activeCars = null;
    allSlots = null;
    cars = null;
    activeCard = null;
    awayGoalie = currentScreen = activeItem = focusCar = lastCar = cancelButton = null;
    cardImage = null;
    // Loops over the length of row 0 of nameTable, so both rows of nameTable and flagTable must be
    // at least that long.
    for (int i = 0; i < nameTable[0].length; i++) {
      nameTable[0][i] = nameTable[1][i] = null;
      flagTable[0][i] = flagTable[1][i] = 0;
    }

    // bossWeapons and cacheLoaded are cleared together, so cacheLoaded must be at least as long as
    // bossWeapons.
    for (int i = 0; i < bossWeapons.length; i++) {
      bossWeapons[i] = null;
      cacheLoaded[i] = false;
    }
    otherSprites = null;
    System.gc();
  }

  public final void handleSelect(boolean longHold) {
    // A long hold sets flags by choice: 0 and 2 set landscape; 1 and 3 set combo when selectable
    // and landscape otherwise; 4 sets combo.
    if (longHold) {
      switch (menuChoice) {
        case 0:
        case 2:
          isLandscape = true;
          break;
        case 1:
        case 3:
          if (isSelectable())
            comboActive = true;
          else
            isLandscape = true;
          break;
        case 4:
          comboActive = true;
          break;
      }
    }
    // Triggers when battleMode is 1, or when the card has a target and posY is strictly between
    // 110 and 330, or when the target is either index-10 piece and battleMode is 0.
    if (((battleMode == 1)
        || (((activeCard.target != null) && (activeCard.posY > 110) && (activeCard.posY < 330))
            || ((activeCard.target == currentScreen) || (activeCard.target == awayGoalie)) && (battleMode == 0)))) {
      // battleMode 2 stops the second and third trigger branches from firing again until it
      // changes.
      delay = 50;
      battleMode = 2;
      int ss = 5;
      // Choices outside 0–4 leave animCode unchanged and play sound 5.
      switch (menuChoice) {
        case 0:
          animCode = 1;
          ss = 6;
          break;
        case 1:
          animCode = 7;
          ss = 7;
          break;
        case 2:
          animCode = 8;
          break;
        case 3:
          animCode = 9;
          break;
        case 4:
          animCode = 10;
          break;
      }
      // Sounds 6 and 7 play only on a short press, while the other choices always play sound 5.
      // For example, choice 1 with a long hold sets animCode 7 but plays no sound.
      if ((ss != 6) && (ss != 7) || !longHold)
        playSound(ss);
    }
  }

}
