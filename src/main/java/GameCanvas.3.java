/*
 * Draws the game's menu and overlay screens, either as a full repaint or as a small per-frame
 * update. drawMenu is the entry point. When dirty is set it clears the flag and paints, in
 * back-to-front order, the background, header boxes, message box, footer, tooltip, stats grid and
 * labels, then the body chosen by menuMode. Otherwise it only redraws a pending tooltip or side
 * labels and advances the scrolling text of the selected row. The helpers share mutable fields:
 * boxX2..boxHeight2 describe the current box, and animFrame2, animSpeed and animCount size
 * drawTiledPanel. A full mode-1 redraw must run before the incremental path uses them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

    public Game game;
    public boolean running2;
    public boolean clearFlag;
    public boolean firePressed;
    public boolean ready;
    /**
     * Read once when the object is built, so later changes to the canvas size are not seen by
     * these two fields.
     */
    public int screenWidth = getWidth();
    public int screenHeight = getHeight();
    public boolean started;
    public int pendingKey = -1;
    public int frameCounter;
    public byte[] textBytes;
    public static final int[] STEP_TABLE = {2, 5, 8, 10, -6};
    public int colorStepB;
    public String[] softLabels;
    public boolean softLabelsSplit;
    public String[] bottomLabels;
    public int bottomBarY;
    public int cursorColumn;
    public int boxX;
    public int boxY;
    public int menuMode;
    public int listX;
    public int bulletCount;
    public int contentWidth;
    public int contentHeight;
    public int comboCount;
    public int cursorY;
    public int cellWidth2;
    public int cellHeight;
    public int borderWidth;
    public int headerY;
    public int headerHeight;
    public String[] messageLines;
    public String title;
    public boolean dirty2;
    public boolean confirmed;
    public boolean locked;
    public int infoY;
    public int previewWidth;
    public int previewHeight;
    public int blinkTick;
    public String[] helpLines;
    public int animFrame;
    public String currentText;
    public int ammoMax;
    public int cursorY2;
    public int healthMax;
    public int tooltipScroll;
    public int tooltipTextWidth;
    public boolean tooltipPending;
    public int jumpHeight;
    public int rightHintScroll;
    public int ammo2;
    public boolean labelsPending;
    public int animFrame2;
    public int animSpeed;
    public int animCount;
    public int gap;
    public int sIndex;
    public boolean hasFooter;
    public int doorX;
    public int doorIndex;
    public int chestIndex;
    public int footerY;
    public int footerWidth;
    public int footerHeight;
    public boolean boxShown;
    public String[] dayLabels;
    public String[] altDayLabels;
    public String[] endingLines;
    public boolean hasScrollbar;
    public int creditsY;
    public int creditsSpeed;
    public Image badgeImage;
    public int buttonX;
    public int buttonY;
    public int bannerX;
    public int buttonSpacing;
    public boolean hasButton;
    public boolean bossDefeated;
    public int visibleCount;
    /**
     * Vertical step between list rows: row n is drawn n * bossPhase below cursorY.
     */
    public int bossPhase;
    /**
     * Horizontal text offset of the selected row's scrolling text. It decreases by 2 per update
     * and resets to cellWidth2 once the whole text has passed.
     */
    public int bossTimer;
    /**
     * Index of the item whose scrolling state is current; drawMenuRow restarts the scroll when
     * selectedIndex differs from it.
     */
    public int bossX;
    /**
     * Countdown before scrolling starts: 15 when the text is too wide, -1 when it fits and must
     * not scroll, 0 while scrolling.
     */
    public int bossY;
    /**
     * Pixel width of the selected row's text. Scrolling restarts once bossTimer falls below its
     * negative.
     */
    public int bossDir;
    public int bulletX;
    public boolean bulletActive;
    public int choiceCount;
    public byte[] fontData;
    public Image spriteSheet;
    public Image frameImage;
    public byte[] frameData;
    public byte[] iconData;
    public Image fontImage;
    public int mapOffsetX;
    /**
     * Hovered row index, or negative when nothing is hovered; the value 5000 makes the button
     * banner use hoverFallback instead of a row.
     */
    public int hoverIndex;
    public int hoverFallback;
    public int[] actionArgs;
    /**
     * Requests a full repaint on the next drawMenu call; without it only the incremental updates
     * run.
     */
    public boolean dirty;
    public int firstVisibleRow;
    public int selectedIndex;
    /**
     * One row per menu entry, with several text parts. cellValues is parallel: column 0 holds flag
     * bits, column 2 the chosen text part, column 3 an item reference.
     */
    public String[][] menuItems;
    public int[][] cellValues;
    public int fontColor;
    /**
     * Current box shared by the drawing helpers. Code here overwrites these fields between panels,
     * so each panel must be drawn right after its fields are set.
     */
    public int boxX2;
    public int boxY2;
    public int boxWidth2;
    public int boxHeight2;
    public int lineHeight;
    public boolean backgroundDrawn;
    public int screenId;
    public String[] hints;
    public int deckSize;
    /**
     * Static settings that drawColorBands is called with when no backImage exists.
     */
    public static int gradientMode;
    public static int gradientStart;
    public static int gradientEnd;
    public Image backImage;
    public Arena arena;
    /**
     * Rows are picked by an item reference from cellValues column 3; column 5 plus 4 gives the
     * preview overlay frame.
     */
    public static final byte[][] ICON_INDEX;

    public final void drawMenu() {
        // Incremental path: touches only the parts flagged as pending, and the scrolling row, and
        // leaves the rest of the screen as drawn.
        if (!dirty) {
            if (tooltipPending) {
                tooltipPending = false;
                drawTooltip();
            }
            if (labelsPending) {
                labelsPending = false;
                if (hints != null) {
                    drawSideLabels();
                }
            }
            // Бегущая строка выбранного пункта меню
            if (menuMode == 1 && (bossY == 0 || bossY > 0 && --bossY == 0)) {
                // Example: bossDir 100 gives 51 steps of 2 before bossTimer is -102. It then
                // restarts at cellWidth2 and the text re-enters from the right.
                if ((bossTimer -= 2) < -bossDir) {
                    bossTimer = cellWidth2;
                    bossY = 0;
                }
                // Converts the item index to an on-screen row. mapOffsetX keeps the frame set
                // chosen by the last full mode-1 draw.
                drawMenuRow(bossX - firstVisibleRow, mapOffsetX);
            }
            return;
        }
        // A full repaint covers the tooltip and side labels, so their pending flags are cleared
        // too.
        dirty = false;
        tooltipPending = false;
        labelsPending = false;

        // bulletX 3 and negative values skip the background, leaving whatever was already painted.
        if (bulletX >= 0 && bulletX != 3) {
            if (backImage != null) {
                drawImageAt(backImage, 0, 0);
                backgroundDrawn = true;
            } else {
                gradientMode = 1;
                gradientStart = 3;
                gradientEnd = 4;
                drawColorBands(0, screenHeight, 20, 0, 0, 0);
            }
        }

        if (hints != null) {
            drawSideLabels();
        }

        if (hasScrollbar) {
            drawTabs();
        }

        // Header with two right-sized panels: the left one shows the group name for the current
        // level, the right one shows the step within that group.
        if (locked) {
            setPaint(1);
            fillBox(0, infoY, screenWidth, gap);


            // The 15-entry table maps Arena.level 0..14 to a group 0..5, so levels outside that
            // range go out of bounds. For example, level 4 maps to group 1.
            String label = readStringArray(textBytes, 167)[new int[]{0, 0, 1, 1, 1, 1, 1, 1, 2, 2, 3, 3, 4, 4, 5}[Arena.level]];
            String space = " ";
            int labelWidth = textWidth(label);
            int spaceWidth = textWidth(space);
            // Panel width is both text widths plus 12 of padding.
            boxWidth2 = labelWidth + spaceWidth + 12;
            drawTiledPanel(boxX2, boxY2, boxWidth2, boxHeight2, 12);

            setPaint(2);
            // Each piece is shifted by half the other's width, so the label and value sit side by
            // side as one centred pair.
            drawText(label, -spaceWidth >> 1, 0, fontColor, 10);

            setPaint(1);
            drawText(space, labelWidth >> 1, 0, fontColor, 10);

            String leftText = (new StringBuffer()).append(readString(textBytes, 137, 0)).append(" ").toString();
            // Same index as the group table: level 4 gives "3/6", the third of the six levels 2..7
            // in group 1.
            String rightText = new String[]{"1/2", "2/2", "1/6", "2/6", "3/6", "4/6", "5/6", "6/6", "1/2", "2/2", "1/2", "2/2", "1/2", "2/2", "1/1"}[Arena.level];

            int leftWidth = textWidth(leftText);
            int rightWidth = textWidth(rightText);
            boxWidth2 = leftWidth + rightWidth + 12;
            // Right-aligns the second panel against the screen edge.
            boxX2 = screenWidth - boxWidth2;
            drawTiledPanel(boxX2, boxY2, boxWidth2, boxHeight2, 12);

            setPaint(2);
            drawText(leftText, -rightWidth >> 1, 0, fontColor, 10);

            setPaint(1);
            drawText(rightText, leftWidth >> 1, 0, fontColor, 10);
        }

        if (helpLines != null) {
            setPaint(screenId == 502 ? 4 : 1);
            fillBox(0, animFrame, screenWidth, helpLines.length * lineHeight);
            drawLines(helpLines, 0, 0, fontColor, 10);
        }

        // Message box with an optional title line, the message lines, and optional player sprites
        // and level header.
        if (messageLines != null) {
            fillBox(0, headerY, screenWidth, headerHeight);
            fillRect(1714215, boxX2, boxY2, boxWidth2, boxHeight2);
            fillRect(10596928, boxX2, boxY2, boxWidth2, 1);
            fillRect(10596928, boxX2, boxY2 + boxHeight2 - 1, boxWidth2, 1);
            int col;
            int drawIndex;
            if (title != null) {
                setPaint(6);
                {
                    // The title takes one line, 4 pixels below the box top.
                    boxY2 += 4;
                    boxHeight2 = lineHeight;
                }


                drawText(title, 0, 0, fontColor, 10);
                setPaint(1);


                // Moves the box below the title plus 4 pixels, so the body lines start under it.
                boxY2 += boxHeight2 + 4;
                boxHeight2 = lineHeight;
            }

            setPaint(1);
            if (messageLines.length == 1) {
                drawText(messageLines[0], 0, 0, fontColor, 10);
            } else if (title == null) {
                drawLines(messageLines, 0, 0, fontColor, 10);
                setPaint(4);
                drawText(messageLines[1], 0, 0, fontColor, 10);
            } else {
                drawLines(messageLines, 0, 0, fontColor, 10);
            }

            if (confirmed) {
                col = (screenWidth >> 1) - getSpriteWidth(fontData, 42) - 4;
                int centerY = headerY + (headerHeight >> 1);
                drawIndex = messageLines[0].length() > messageLines[2].length() ? (col - (textWidth(messageLines[0]) >> 1)) : (col - (textWidth(messageLines[2]) >> 1));
                int frameLeft, frameRight;
                // The two frames swap depending on whether the local player is players[0]. The
                // frame drawn above centre is always the one for players[0].
                if (arena.players[0] == arena.player) {
                    frameLeft = 42;
                    frameRight = 43;
                } else {
                    frameLeft = 43;
                    frameRight = 42;
                }
                drawSpriteFrame(spriteSheet, drawIndex, centerY - 2 - getSpriteHeight(fontData, 42), frameLeft, fontData);
                drawSpriteFrame(spriteSheet, drawIndex, centerY + 2, frameRight, fontData);
            }

            if (dirty2) {
                fillBox(0, headerY + headerHeight + 1, screenWidth, gap);
                fillRect(10596928, boxX2, boxY2 + boxHeight2, boxWidth2, 1);

                String levelLabel = (new StringBuffer()).append(readString(textBytes, 136, 0)).append(" ").toString();
                // Shows the 0-based Arena.level as a 1-based number.
                String levelValue = (new StringBuffer()).append("").append(Arena.level + 1).toString();
                int levelLabelWidth = textWidth(levelLabel);
                int levelValueWidth = textWidth(levelValue);
                boxWidth2 = levelLabelWidth + levelValueWidth + 12;

                drawTiledPanel(boxX2, boxY2, boxWidth2, boxHeight2, 12);

                setPaint(2);
                drawText(levelLabel, -levelValueWidth >> 1, 0, fontColor, 10);
                setPaint(1);
                drawText(levelValue, levelLabelWidth >> 1, 0, fontColor, 10);

                String countLabel = (new StringBuffer()).append(readString(textBytes, 137, 0)).append(" ").toString();
                String countValue = new String[]{"1/2", "2/2", "1/6", "2/6", "3/6", "4/6", "5/6", "6/6", "1/2", "2/2", "1/2", "2/2", "1/2", "2/2", "1/1"}[Arena.level];
                int countLabelWidth = textWidth(countLabel);
                int countValueWidth = textWidth(countValue);
                boxWidth2 = countLabelWidth + countValueWidth + 12;
                boxX2 = screenWidth - boxWidth2;
                drawTiledPanel(boxX2, boxY2, boxWidth2, boxHeight2, 12);

                setPaint(2);
                drawText(countLabel, -countValueWidth >> 1, 0, fontColor, 10);
                setPaint(1);
                drawText(countValue, countLabelWidth >> 1, 0, fontColor, 10);
            }
        }

        if (hasFooter) {
            drawPanel(deckSize, -1, doorX, doorIndex, 59, 78);
        }

        if (badgeImage != null) {
            // Right-aligned 4 pixels from the edge, with its bottom on the list's bottom edge
            // (bulletCount + contentHeight).
            drawImageAt(badgeImage, screenWidth - badgeImage.getWidth() - 4, bulletCount + contentHeight - badgeImage.getHeight());
        }

        if (currentText != null) {
            drawTooltip();
        }

        if (boxShown) {
            drawStatsGrid(chestIndex, footerY, footerWidth, footerHeight);
        }

        if (hasButton && bossDefeated && hoverIndex >= 0) {
            // The value 5000 in hoverIndex selects hoverFallback; otherwise the hovered row's item
            // reference is used for the text.
            short itemRef = (short) (hoverIndex == 5000 ? hoverFallback : cellValues[hoverIndex][3]);
            fillBox(buttonX, buttonY - gap - 4, bannerX, gap);
            drawTiledPanel(boxX2, boxY2, boxWidth2, boxHeight2, 12);
            drawText(getText(itemRef), 0, 0, fontColor, 24586);
        }

        if (bottomLabels != null) {
            setPaint(2);
            int col = textWidth(bottomLabels[0]);
            // Box width is both label widths plus 12, right-aligned on the bottom bar.
            int drawIndex = col + textWidth(bottomLabels[1]) + 12;
            fillBox(screenWidth - drawIndex, bottomBarY, drawIndex, gap);
            // Widened by animCount so the panel's right cap extends past the box.
            drawTiledPanel(boxX2, boxY2, boxWidth2 + animCount, boxHeight2, 12);

            drawText(bottomLabels[0], 4, 0, fontColor, 8);
            setPaint(1);
            drawText(bottomLabels[1], 8 + col, 0, fontColor, 8);

        }

        switch (menuMode) {
            default:
                break;
            case 1: {
                // Keeps the selection inside the visible window. Example: visibleCount 4,
                // selectedIndex 7, firstVisibleRow 2 gives 2 < 4, so the window moves to rows
                // 4..7.
                if (!bulletActive) {
                    if (firstVisibleRow > selectedIndex) {
                        firstVisibleRow = selectedIndex;
                    } else if (firstVisibleRow < selectedIndex - visibleCount + 1) {
                        firstVisibleRow = selectedIndex - visibleCount + 1;
                    }
                } else {
                    // While bulletActive is set, the selected row is pinned to the top.
                    firstVisibleRow = selectedIndex;
                }
                mapOffsetX = 0;
                // Chooses the panel frame set: bulletX 0 or 1 uses frames 6..8, 2 or 3 uses
                // 12..14, and anything else uses 0..2.
                switch (bulletX) {
                    case 0:
                    case 1:
                        mapOffsetX = 6;
                        break;
                    case 2:
                    case 3:
                        mapOffsetX = 12;
                        break;
                    default:
                        break;
                }
                // Left cap width, middle tile width, right cap width and tile height.
                // drawTiledPanel and later incremental updates read them.
                animFrame2 = getSpriteWidth(fontData, mapOffsetX);
                animSpeed = getSpriteWidth(fontData, mapOffsetX + 1);
                animCount = getSpriteWidth(fontData, mapOffsetX + 2);
                gap = getSpriteHeight(fontData, mapOffsetX + 1);
                if (softLabels != null) {
                    setPaint(2);
                    int leftWidth = textWidth(softLabels[0]);
                    int rightWidth = textWidth(softLabels[1]);
                    // Either both soft labels share one left panel, or they are split: one at
                    // listX and one right-aligned to listX + contentWidth - borderWidth.
                    if (!softLabelsSplit) {
                        fillBox(0, bulletCount - gap - 4, leftWidth + rightWidth + 12, gap);
                        drawTiledPanel(boxX2 - animFrame2, boxY2, boxWidth2 + animFrame2, boxHeight2, mapOffsetX);
                        drawText(softLabels[0], 4, 0, fontColor, 8);
                        setPaint(1);
                        drawText(softLabels[1], 8 + leftWidth, 0, fontColor, 8);
                    } else {
                        setPaint(1);
                        fillBox(listX, bulletCount - gap - 4, leftWidth + 12, gap);
                        drawTiledPanel(boxX2, boxY2, boxWidth2, boxHeight2, mapOffsetX);
                        drawText(softLabels[0], 0, 0, fontColor, 10);
                        fillBox(listX + contentWidth - borderWidth - (rightWidth + 12), bulletCount - gap - 4, rightWidth + 12, gap);
                        drawTiledPanel(boxX2, boxY2, boxWidth2, boxHeight2, mapOffsetX);
                        drawText(softLabels[1], 0, 0, fontColor, 10);
                    }
                }
                setPaint(1);
                // Requires firstVisibleRow + visibleCount to be no more than menuItems.length.
                for (int row = 0; row < visibleCount; row++) {
                    drawMenuRow(row, mapOffsetX);
                }
                if (screenId != 500) {
                    fillBox(listX, bulletCount - 4, contentWidth, contentHeight + 8);
                    // The up arrow appears only when rows are hidden above, the down arrow only
                    // when rows remain below.
                    if (firstVisibleRow > 0) {
                        drawSpriteWithFlags(spriteSheet, 0, 0, 5, 2, fontData);
                    }
                    if (firstVisibleRow + visibleCount < menuItems.length) {
                        drawSpriteWithFlags(spriteSheet, 0, 0, 4, 6, fontData);
                    }
                }
                // Draws left and right arrows on each side of the 59 by 78 area.
                if (choiceCount == 80) {
                    int arrowWidth = getSpriteWidth(fontData, 0);
                    fillBox(doorX, doorIndex, 59, 78);
                    drawSpriteWithFlags(spriteSheet, -2 - arrowWidth, 0, 0, 8, fontData);
                    drawSpriteWithFlags(spriteSheet, 2 + arrowWidth, 0, 1, 9, fontData);
                    return;
                }
                break;
            }

            case 2: {
                setPaint(1);

                fillBox(comboCount, cursorY, cellWidth2, cellHeight);
                fillRect(12135, boxX2, boxY2, boxWidth2, boxHeight2);

                for (int pulse = 0; pulse < visibleCount; pulse++) {

                    // Each row shows the text part chosen by its own column 2 value.
                    drawText(menuItems[pulse + firstVisibleRow][cellValues[firstVisibleRow + pulse][2]], 2, pulse * bossPhase, fontColor, 0);
                }
                // The last argument range lets drawCell place the scroll marker between row 0 and
                // the last window start.
                drawCell(firstVisibleRow, menuItems.length - visibleCount, cursorColumn, boxX, boxY);

                break;
            }

            case 3: {
                int iconBase;
                // Rows are spaced one pixel more than the height of frame 54.
                int drawIndex = getSpriteHeight(fontData, 54) + 1;
                int phase = 0;
                for (; phase < menuItems.length; phase++) {
                    // Four-frame set from 54: +1 when selected, +2 when column 0 is non-zero. For
                    // example, a selected, flagged row uses frame 57.
                    iconBase = selectedIndex == phase ? 1 : 0;
                    if (cellValues[phase][0] != 0) {
                        iconBase += 2;
                    }
                    drawSpriteFrame(spriteSheet, listX, buttonY + phase * drawIndex, 54 + iconBase, fontData);
                }


                // Blinks the preview: on even ticks the picture and overlay are drawn, on odd
                // ticks a filled rectangle is drawn instead.
                if ((blinkTick & 1) == 0) {
                    // Base picture is sIndex when the selected row's column 0 is zero, else frame
                    // 19; the overlay frame comes from ICON_INDEX.
                    drawSpriteFrame(fontImage, buttonX, buttonY, cellValues[selectedIndex][0] == 0 ? sIndex : 19, iconData);
                    drawSpriteFrame(fontImage, buttonX, buttonY, 4 + ICON_INDEX[cellValues[selectedIndex][3]][5], iconData);
                } else
                    fillRect(0xFFFFFF, buttonX, buttonY, previewWidth, previewHeight);

                fillBox(buttonX, bulletCount, previewWidth, previewHeight + (buttonY - bulletCount) * 2);
                drawSpriteWithFlags(spriteSheet, 0, 0, 5, 2, fontData);
                drawSpriteWithFlags(spriteSheet, 0, 0, 4, 6, fontData);
                drawTooltip();
                break;
            }

            case 5: {
                // Centres the 59-wide panel in the list: contentWidth 159 gives an offset of 50.
                // The top is 78 + 12 above bulletCount.
                int drawIndex = listX + (contentWidth - 59 >> 1);
                int phase = bulletCount - 78 - 12;
                drawPanel(deckSize, -1, drawIndex, phase, 59, 78);
                int stepMask = getSpriteHeight(fontData, 3);
                fillBox(buttonX, buttonY - 4 - stepMask, bannerX, stepMask);
                drawSpriteWithFlags(spriteSheet, 0, 0, 3, 10, fontData);
                // Moves the shared box down by its height plus 8 plus buttonSpacing before the
                // second button sprite is drawn.
                boxY2 += boxHeight2 + 8 + buttonSpacing;
                drawSpriteWithFlags(spriteSheet, 0, 0, 2, 10, fontData);
                int pulse = getSpriteWidth(fontData, 0);
                fillBox(drawIndex, phase, 59, 78);
                drawSpriteWithFlags(spriteSheet, -2 - pulse, 0, 0, 8, fontData);
                drawSpriteWithFlags(spriteSheet, 2 + pulse, 0, 1, 9, fontData);
                break;
            }

            case 6: {
                String label = readStringArray(textBytes, 167)[new int[]{0, 0, 1, 1, 1, 1, 1, 1, 2, 2, 3, 3, 4, 4, 5}[Arena.level]];
                setPaint(2);
                fillBox(0, headerY - gap, textWidth(label) + 8, gap);
                drawTiledPanel(boxX2, boxY2, boxWidth2, boxHeight2, 12);
                drawText(label, 0, 0, fontColor, 10);

                setPaint(1);
                boxWidth2 = textWidth(readString(textBytes, 50, 0)) + 8;
                boxX2 = screenWidth - boxWidth2;
                drawTiledPanel(boxX2, boxY2, boxWidth2, boxHeight2, 12);
                drawText(readString(textBytes, 50, 0), 0, 0, fontColor, 10);

                setPaint(2);
                fillBox(0, bulletCount - gap - 4, textWidth(readString(textBytes, 51, 0)) + 8, gap);
                drawTiledPanel(boxX2, boxY2, boxWidth2, boxHeight2, 12);
                drawText(readString(textBytes, 51, 0), 0, 0, fontColor, 10);

                setPaint(1);
                for (int phase = 0; phase < visibleCount; phase++) {

                    int drawIndex = phase * bossPhase;
                    // A row whose first part is a single space is a spacer and gets no panel or
                    // text.
                    if (!menuItems[firstVisibleRow + phase][0].equals(" ")) {
                        drawTiledPanel(comboCount, cursorY + drawIndex, cellWidth2, cellHeight, 12);
                        int textSpace = cellWidth2 - 8;
                        String line = menuItems[firstVisibleRow + phase][0];
                        if (menuItems[firstVisibleRow + phase].length > 1) {
                            int firstWidth = textWidth(menuItems[firstVisibleRow + phase][0]);
                            int middleWidth = textWidth(menuItems[firstVisibleRow + phase][1]);
                            int lastWidth = textWidth(menuItems[firstVisibleRow + phase][2]);
                            // Обе крайние части укорачиваются поровну, чтобы строка влезла в ячейку
                            int overflow = firstWidth + middleWidth + lastWidth + (textWidth(" ") << 1) - textSpace >> 1;
                            line = (new StringBuffer()).append(fitText(menuItems[firstVisibleRow + phase][0], firstWidth - overflow)).append(" ")
                                    .append(menuItems[firstVisibleRow + phase][1]).append(" ")
                                    .append(fitText(menuItems[firstVisibleRow + phase][2], lastWidth - overflow)).toString();
                        }
                        // Flag 0x20 in column 0 switches the row to paint 4.
                        setPaint((cellValues[firstVisibleRow + phase][0] & 0x20) != 0 ? 4 : 1);
                        fillBox(comboCount + 4, cursorY + drawIndex, textSpace, cellHeight);
                        drawText(line, 0, 0, fontColor, 10);
                    }
                }
                drawCell(firstVisibleRow, menuItems.length - visibleCount, cursorColumn, boxX, boxY);

                break;
            }

            case 7: {

                int drawStart;
                setPaint(1);


                for (int phase = 0; phase < visibleCount; phase++) {

                    int drawIndex = phase * bossPhase;
                    if (!menuItems[firstVisibleRow + phase][0].equals(" ")) {
                        drawStart = 0;

                        // One-part rows wider than the cell are clipped to cellWidth2 and recorded
                        // for the scrolling tooltip. The last such visible row overwrites earlier
                        // ones.
                        if (menuItems[firstVisibleRow + phase].length == 1) {
                            int drawSize = textWidth(menuItems[firstVisibleRow + phase][0]);
                            if (drawSize > cellWidth2) {
                                drawSize = cellWidth2;
                                currentText = menuItems[firstVisibleRow + phase][0];
                                // The scroll starts a quarter screen width to the right, at this
                                // row's y and listX + 4.
                                tooltipScroll = screenWidth >> 2;
                                tooltipTextWidth = drawSize;
                                cursorY2 = cursorY + drawIndex;
                                ammoMax = listX + 4;
                                healthMax = drawSize;
                                drawStart = tooltipScroll;
                            }
                            // The panel starts off-screen by the left cap width, so only its body
                            // and right cap show, sized to the drawn text.
                            drawTiledPanel(-animFrame2, cursorY + drawIndex, animFrame2 + comboCount + drawSize, cellHeight, 12);
                            fillBox(listX + 4, cursorY + drawIndex, drawSize, cellHeight);
                        } else {
                            fillBox(comboCount + 4, cursorY + drawIndex, cellWidth2, cellHeight);
                        }
                        setPaint((cellValues[firstVisibleRow + phase][0] & 0x20) != 0 ? 4 : 1);


                        drawText(menuItems[phase + firstVisibleRow][0], drawStart, 0, fontColor, 24584);
                        if (menuItems[phase + firstVisibleRow].length > 1) {
                            // The second part, when present, is drawn 4 pixels in from the
                            // opposite anchor.
                            drawText(menuItems[phase + firstVisibleRow][1], -4, 0, fontColor, 9);
                        }
                    }
                }

                drawCell(firstVisibleRow, menuItems.length - visibleCount, cursorColumn, boxX, boxY);

                break;
            }

            case 8:
                layoutTitle();
                break;
        }

    }

    /**
     * Рисует полосу вкладок
     */
    public final void drawTabs() {

        // Four tabs share the width with equal spacing. The gaps are creditsSpeed wide and the
        // five margins split the remaining width.
        fillBox(0, creditsY, screenWidth - creditsSpeed, 30);
        int sectorWidth = (screenWidth - creditsSpeed * 4) / 5;
        for (int idx = 0; idx < 4; idx++) {
            // Example: screenWidth 240, creditsSpeed 20 gives sectorWidth 32 and tabs at 32, 84,
            // 136 and 188.
            int xPos = sectorWidth + (creditsSpeed + sectorWidth) * idx;
            drawSpriteWithFlags(frameImage, xPos, 0, idx, 0, frameData);
            drawSpriteWithFlags(frameImage, xPos, 0, 4, 0, frameData);
            // Only the tab matching sIndex gets the extra highlight frame 5 on top of its frames.
            if (sIndex == idx)
                drawSpriteWithFlags(frameImage, xPos, 0, 5, 0, frameData);
        }

        drawSpriteFrame(fontImage, buttonX, cursorY, sIndex, iconData);
        drawSpriteFrame(fontImage, buttonX, cursorY, 4 + ICON_INDEX[cellValues[selectedIndex][3]][5], iconData);
    }

    /**
     * Рисует сетку статистики предмета
     */
    public final void drawStatsGrid(int x, int y, int width, int height) {
        // The local copy shadows the field; a negative selection gives itemIndex -1 and blank
        // cells.
        int selectedIndex = this.selectedIndex;
        short itemIndex = (selectedIndex < 0) ? -1 : arena.player.itemIds[selectedIndex];

        if (itemIndex >= 0) {
            // Six values from Arena.itemPart, taken in part order 4, 3, 2, 1, 0, 5 to match the
            // column order.
            endingLines = new String[]{
                    ((new StringBuffer()).append("").append(Arena.itemPart(itemIndex, 4))).toString(),
                    ((new StringBuffer()).append("").append(Arena.itemPart(itemIndex, 3))).toString(),
                    ((new StringBuffer()).append("").append(Arena.itemPart(itemIndex, 2))).toString(),
                    ((new StringBuffer()).append("").append(Arena.itemPart(itemIndex, 1))).toString(),
                    ((new StringBuffer()).append("").append(Arena.itemPart(itemIndex, 0))).toString(),
                    ((new StringBuffer()).append("").append(Arena.itemPart(itemIndex, 5))).toString()
            };
        } else {
            endingLines = new String[]{" ", " ", " ", " ", " ", " "};
        }

        setPaint(1);
        // Column width is the width of "WWW" less 5. Seven equal gaps surround the six columns:
        // width 200 with columns 25 wide gives gaps of 7.
        int rowWidth = textWidth("WWW") - 5;
        int rowHeight = lineHeight;
        int xPos = x + (width - rowWidth * 6) / 7;
        int yPos = y + gap / 3;
        fillBox(x, y, width, gap);
        drawTiledPanel(boxX2, boxY2, boxWidth2, boxHeight2, 12);
        setPaint(1);
        int xStep = rowWidth + (xPos - x);

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 6; col++) {
                fillBox(xPos + xStep * col, yPos + rowHeight * row, rowWidth, lineHeight);
                // Row 0 shows the first two characters of each dayLabels entry, so every entry
                // needs at least two characters.
                if (row == 0) {
                    setPaint(1);
                    drawText(dayLabels[col].substring(0, 2), 0, 0, fontColor, 10);
                } else if (row == 1) {
                    setPaint(4);
                    // Without a hover, row 1 shows the item values and row 2 stays empty. With a
                    // hover, row 1 shows altDayLabels and row 2 the values.
                    drawText(hoverIndex < 0 ? endingLines[col] : altDayLabels[col], 0, 0, fontColor, 10);
                } else if (hoverIndex >= 0) {
                    setPaint(4);
                    drawText(endingLines[col], 0, 0, fontColor, 10);
                }
            }
        }
    }

    /**
     * Рисует тултип при наведении
     */
    public final void drawTooltip() {
        // Three layouts keyed by screenId. Screen 501 scrolls only when the text is wider than the
        // current box.
        if (screenId == 501) {
            drawTiledPanel(comboCount, cursorY, cellWidth2, cellHeight, 12);
            fillBox(comboCount + 4, cursorY, cellWidth2 - 8, cellHeight);
            setPaint(1);
            int drawStart = tooltipTextWidth > boxWidth2 ? tooltipScroll : 0;
            drawText(currentText, drawStart, 0, fontColor, 24584);
        } else if (screenId == 422) {
            // Uses the row position captured in menu mode 7: cursorY2, the start x ammoMax and the
            // clipped width healthMax.
            drawTiledPanel(-animFrame2, cursorY2, animFrame2 + comboCount + tooltipTextWidth, cellHeight, 12);
            setPaint(1);
            fillBox(ammoMax, cursorY2, healthMax, cellHeight);
            drawText(currentText, tooltipScroll, 0, fontColor, 24584);
        } else {
            setPaint(4);
            fillBox(ammoMax, cursorY2, healthMax, lineHeight);
            fillRect(0, boxX2, boxY2, boxWidth2, boxHeight2);
            drawText(currentText, tooltipScroll, 0, fontColor, 24584);
        }
    }

    /**
     * Рисует боковые метки
     */
    public final void drawSideLabels() {
        setPaint(6);
        // The right-hand hint occupies jumpHeight pixels at the right edge; the left hint fills
        // the rest, less 4-pixel margins. Requires hints to be non-null.
        int bx = jumpHeight - 8;
        fillBox(screenWidth - jumpHeight + 8, 0, bx, lineHeight);
        if (hints.length > 1) {
            fillRect(colorStepB, screenWidth - jumpHeight + 4, 0, jumpHeight, boxHeight2);
            // Each hint is offset by its own scroll value: rightHintScroll for the right hint,
            // ammo2 for the left.
            drawText(hints[1], rightHintScroll, 0, fontColor, 24585);
        }

        setPaint(5);
        int by = screenWidth - jumpHeight - 4;
        fillBox(4, 0, by, lineHeight);
        if (hints[0] != null) {
            fillRect(0, 0, 0, screenWidth - jumpHeight + 4, boxHeight2);
            drawText(hints[0], ammo2, 0, fontColor, 24584);
        }
    }

    /**
     * Рисует строку меню
     */
    public final void drawMenuRow(int idx, int frame) {
        // idx is the on-screen row, so the item index is firstVisibleRow + idx.
        int y = idx * bossPhase;
        boolean isSelected = (firstVisibleRow + idx == selectedIndex && !bulletActive);

        setPaint(isSelected ? 1 : 2);
        if (!isSelected && (cellValues[firstVisibleRow + idx][0] & 0x20) != 0) {
            setPaint(4);
        }

        // Unselected rows are shifted 6 pixels left, so the selected row stands out.
        int footLeft = isSelected ? 0 : -6;
        int maxLeft = cellWidth2;
        // Text space is the cell less both borders. It is reduced further by a right-hand value
        // plus 4, or a flag sprite plus 4.
        int menuPaint2Height = maxLeft - borderWidth * 2;
        if (menuItems.length > 1 && (cellValues[idx][0] & 0x80000000) != 0) {
            menuPaint2Height -= textWidth(menuItems[idx][1]) + 4;
        } else if ((cellValues[idx][0] & 0x10) != 0) {
            menuPaint2Height -= getSpriteWidth(fontData, 16) + 4;
        }

        drawTiledPanel(comboCount + footLeft, cursorY + y, maxLeft, cellHeight, frame);

        // Side arrows appear only on the selected row when it has several parts, or when
        // actionArgs exist with a non-zero choiceCount.
        if ((cellValues[idx][0] & 0x80000000) == 0 && isSelected && (menuItems[firstVisibleRow + idx].length > 1 || (actionArgs != null && choiceCount != 0))) {
            fillBox(comboCount, cursorY + y, 0, cellHeight);
            drawSpriteWithFlags(spriteSheet, 0, 0, 0, 10, fontData);
            drawSpriteWithFlags(spriteSheet, cellWidth2, 0, 1, 10, fontData);
        }
        int textIndex = cellValues[firstVisibleRow + idx][2];
        if ((cellValues[idx][0] & 0x80000000) != 0)
            textIndex = 0;

        // Новый выбранный пункт: длинный текст пойдёт бегущей строкой после паузы
        if (bossX != selectedIndex && isSelected) {
            bossX = selectedIndex;
            bossTimer = 0;
            bossDir = textWidth(menuItems[firstVisibleRow + idx][textIndex]);
            if (bossDir > menuPaint2Height) {
                bossY = 15;
            } else {
                bossY = -1;
            }
        }

        // Any of these bits puts an icon beside the text, with the frame index taken from the top
        // byte of column 0.
        if ((cellValues[firstVisibleRow + idx][0] & 0x3f000000) != 0) {
            fillBox(comboCount + footLeft + borderWidth, cursorY + y, 1, cellHeight);
            drawSpriteWithFlags(spriteSheet, -4, 0, (cellValues[firstVisibleRow + idx][0] >> 24) & 0xFF, 9, fontData);
        }
        // On screens 509 and 510, paint goes by hover first, then selection.
        if (screenId == 509 || screenId == 510) {
            if (hoverIndex == firstVisibleRow + idx) {
                setPaint(4);
            } else {
                if (selectedIndex == firstVisibleRow + idx)
                    setPaint(1);
                else
                    setPaint(2);
            }
        }


        fillBox(comboCount + footLeft + borderWidth, cursorY + y, menuPaint2Height, cellHeight);
        // Only the selected row uses the scroll offset; other rows draw from the start.
        drawText(menuItems[firstVisibleRow + idx][textIndex], isSelected ? bossTimer : 0, 0, fontColor, 24584);


        int drawRight = maxLeft - borderWidth * 2;
        // Stores the full inner width in the shared box width before the right-side markers are
        // drawn.
        boxWidth2 = drawRight;

        if ((cellValues[firstVisibleRow + idx][0] & 0x40000000) != 0) {
            // The sprite is picked by the first row's chosen part (0..5), not this row's.
            int offsetn = new int[]{20, 21, 19, 22, 18, 23}[cellValues[0][2]];

            drawSpriteWithFlags(spriteSheet, 0, 0, offsetn, 9, fontData);
        } else if ((cellValues[firstVisibleRow + idx][0] & 0x10) != 0)
            drawSpriteWithFlags(spriteSheet, 0, 0, 28, 9, fontData);

        if ((cellValues[firstVisibleRow + idx][0] & 0x80000000) != 0)
            drawText(menuItems[firstVisibleRow + idx][1], 0, 0, fontColor, 24585);

        // Draws this row's actionArgs entry as a number at the right of the row.
        if (actionArgs != null)
            drawText(((new StringBuffer()).append("").append(actionArgs[firstVisibleRow + idx]).toString()), 0, 0, fontColor, 9);
    }

    /**
     * Рисует тайловую панель
     */
    public final void drawTiledPanel(int x, int y, int width, int height, int frame) {
        // Width left for middle tiles after both caps. midCount rounds up: width 100 with caps 6
        // and 6 and tiles 10 gives 88, so 9 tiles. animSpeed must be non-zero.
        int tileCount = (width - animFrame2 - animCount);
        int midCount = tileCount / animSpeed;
        if (tileCount % animSpeed != 0) ++midCount;
        // Frames come as a group of three from frame: left cap, then frame + 1 for the middle,
        // then frame + 2 for the right cap.
        drawSpriteRegion(spriteSheet, 0, 0, frame, fontData, 16, x, y, width, height);
        for (int c = 0; c < midCount; ++c) {
            // Each middle tile starts after the left cap, at an offset that scale computes from
            // its index, the tile count and the span.
            drawSpriteRegion(spriteSheet, scale(c, midCount, tileCount) + animFrame2, 0, frame + 1, fontData, 16, x, y, width, height);
        }
        drawSpriteRegion(spriteSheet, 0, 0, frame + 2, fontData, 17, x, y, width, height);
    }
}
