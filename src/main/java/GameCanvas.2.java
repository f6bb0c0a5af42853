/*
 * Turns each tick's direction input into menu navigation for several list-style screens, with
 * boxWidth choosing the handler, and then scrolls the shown text. Each call reads the direction
 * fields dirX, dirY and prevStepX and the repeat latches health and cooldownY. It then moves
 * selectedIndex or firstVisibleRow, cycles the per-row options kept in cellValues, and raises the
 * dirty flags. A left or right press while coins is 0 usually ends handling at once: bossMaxHp
 * gets a result value and true is returned, so the marquee and hint scrolling at the end are
 * skipped for that tick. Every other path falls through to that scrolling and returns false.
 */
import javax.microedition.lcdui.Canvas;

public class GameCanvas extends Canvas implements Runnable {
    public Game game;
    public boolean running;
    public boolean paused;
    public boolean ready;
    public boolean active;
    /**
     * Read once when the canvas is built. It is where the marquee restarts, and a third of it is
     * where new text first appears.
     */
    public int screenWidth = getWidth();
    public int focusIndex3 = -1;
    public int dirX;
    public int dirY;
    public int prevStepX;
    public int downAxis;
    /**
     * Left and right only count while this is 0; every confirm and back branch checks it.
     */
    public int coins;
    /**
     * Latch for dirY. A vertical option change or onTick call happens only while it is 0, and the
     * fadeLevel counter clears it once the same direction has been held long enough.
     */
    public int cooldownY;
    /**
     * Latch for prevStepX. A selection or scroll step is applied only while it is 0, and the
     * fadeTarget counter clears it once the same step has been held long enough.
     */
    public int health;
    public int busy3;
    public int lastKey;
    public byte[] textBytes;
    public static final int[] ROW_OFFSETS = {2, 5, 8, 10, -6};
    public int boxWidth;
    public int cellWidth2;
    public int blinkTick;
    public String currentText;
    public int defense;
    public int cursorX;
    public boolean inventoryOpen;
    public int cursorY2;
    public int jumpHeight;
    public int baseX;
    public int ammo2;
    public int combo;
    public int hintGap;
    public boolean animating;
    public boolean facingLeft;
    public int sIndex;
    public boolean hasScrollbar;
    public boolean hasButton;
    public int visibleCount;
    public int bossMaxHp;
    public int bossX;
    public int bossY;
    public int bulletX;
    public boolean bulletActive;
    /**
     * Copied into bossMaxHp on a left press. explosionFrame is the matching value for a right
     * press, where the branch uses it.
     */
    public int backState;
    public int explosionFrame;
    public int choiceCount;
    public int[] actionArgs;
    public boolean dirty;
    /**
     * fadeLevel and fadeTarget count how many ticks dirY and prevStepX have matched their latches.
     * They reach 7, clear the latch and drop back to 6, so they never grow past 7.
     */
    public int fadeLevel;
    public int fadeTarget;
    public int firstVisibleRow;
    public int selectedIndex;
    public String[][] menuItems;
    /**
     * Per-row columns. Column 0 packs a limit in bits 16 to 23 and, in case 3, a zero word means
     * the row confirms directly. Column 1 goes to bossMaxHp when the row's option changes. Column
     * 2 is the row's option index into menuItems[row]. Column 3 is the id for tryCastSkill and
     * getDescription. Column 4, when positive, is a textBytes offset for the row's text.
     */
    public int[][] cellValues;
    public boolean dirtyA;
    public boolean cheatEnabled;
    public int currentSide;
    public static boolean[] keyHeld = new boolean[2];
    public Sprite hoverSprite = null;
    public Sprite focusSprite = null;
    public boolean ballMoving;
    public boolean initialized;
    public int clickX;
    public int clickCount;
    public int screenId;
    public String[] hints;
    public boolean clickable;
    public FightingCircle arena;
    /**
     * Read at indices 0, 5, 10 and 15 for tabs 0 to 3, five entries per tab. A positive entry lets
     * a selection change in that tab call tryCastSkill.
     */
    public byte[] defaultFlags;

    /**
     * Must run once per tick, because the repeat counters and scroll offsets move one step per
     * call, so key-repeat delay and scroll speed are counted in calls. A boxWidth value with no
     * case goes straight to the scrolling and returns false.
     */
    public final boolean handleInput() {
        switch (boxWidth) {
            // Plain confirm/back screen: only left and right are handled, so up and down do
            // nothing here.
            case 0: {
                if (dirX != 0 && coins == 0) {
                    bossMaxHp = dirX > 0 ? explosionFrame : backState;
                    return true;
                }
                break;
            }
            case 1: {
                // held keys repeat: after 6 ticks the previous value is cleared
                if (prevStepX == 0) {
                    fadeTarget = 0;
                } else if (prevStepX == health) {
                    fadeTarget++;
                    if (fadeTarget > 6) {
                        health = 0;
                        fadeTarget--;
                    }
                }
                if (dirY == 0) {
                    fadeLevel = 0;
                } else if (dirY == cooldownY) {
                    fadeLevel++;
                    if (fadeLevel > 6) {
                        cooldownY = 0;
                        fadeLevel--;
                    }
                }
                if (health == 0 && prevStepX != 0) {
                    // bulletActive picks clamping, which suits paged lists, over wrap-around.
                    selectedIndex += prevStepX;
                    if (bulletActive) {
                        // The clamp range is 0 to length - visibleCount so the last page stays
                        // full. With 5 items and 3 visible, moving down from 2 stays at 2.
                        if (selectedIndex < 0) {
                            selectedIndex = 0;
                        } else if (selectedIndex > menuItems.length - visibleCount) {
                            selectedIndex = menuItems.length - visibleCount;
                        }
                    } else {
                        // Wrap-around: up from 0 goes to length - 1, and down past the end goes
                        // back to 0.
                        if (selectedIndex < 0) {
                            selectedIndex = menuItems.length - 1;
                        } else if (selectedIndex >= menuItems.length) {
                            selectedIndex = 0;
                        }
                    }
                    dirty = true;
                    // Screen 501 tries the newly selected row's skill, using column 3, as soon as
                    // the cursor lands on it.
                    if (screenId == 501) {
                        tryCastSkill(currentSide, (short) cellValues[selectedIndex][3], true);
                    }
                    // When bulletX is 3, every selection or option change also raises dirtyA and
                    // cheatEnabled and calls requestRedraw(4, false).
                    if (bulletX == 3) {
                        dirtyA = true;
                        cheatEnabled = true;
                        requestRedraw(4, false);
                    }
                }
                // The text refresh runs only while a marquee text is already shown. dirty is not
                // cleared here, so this can also run on ticks with no move. Screens with a button,
                // or screen 401, show the skill description; the others show the row's textBytes
                // string at column 4.
                if (dirty && (hasButton || screenId == 401) && currentText != null) {
                    currentText = getDescription((short) cellValues[selectedIndex][3]);
                    // Resetting the width and start position restarts the marquee a third of the
                    // screen in.
                    cursorX = textWidth(currentText);
                    defense = screenWidth / 3;
                } else if (dirty && currentText != null && cellValues[selectedIndex][4] > 0) {
                    currentText = readString(textBytes, cellValues[selectedIndex][4], 0);
                    cursorX = textWidth(currentText);
                    defense = screenWidth / 3;
                }
                // Up or down on a row with more than one option cycles column 2 with wrap-around,
                // unless the screen has a scrollbar. It resets bossX and bossY to -1, returns the
                // row's column 1 value through bossMaxHp, and exits with true.
                if (!hasScrollbar && dirY != 0 && cooldownY == 0 && menuItems[selectedIndex].length > 1) {
                    bossY = -1;
                    bossX = -1;
                    cellValues[selectedIndex][2] += dirY;
                    if (cellValues[selectedIndex][2] < 0) {
                        cellValues[selectedIndex][2] = menuItems[selectedIndex].length - 1;
                    } else if (cellValues[selectedIndex][2] == menuItems[selectedIndex].length) {
                        cellValues[selectedIndex][2] = 0;
                    }
                    bossMaxHp = cellValues[selectedIndex][1];
                    dirty = true;
                    if (bulletX == 3) {
                        dirtyA = true;
                        cheatEnabled = true;
                        requestRedraw(4, false);
                    }
                    return true;
                } else if (dirY != 0 && cooldownY == 0 && (actionArgs != null || hasScrollbar || choiceCount == 80)) {
                    onTick(choiceCount);
                    dirty = true;
                }
                // Right with explosionFrame 0 advances the row's option instead of leaving. Only
                // the upper wrap is checked because this path only adds one.
                if (dirX > 0 && coins == 0) {
                    if (explosionFrame == 0) {
                        cellValues[selectedIndex][2]++;
                        if (cellValues[selectedIndex][2] == menuItems[selectedIndex].length) {
                            cellValues[selectedIndex][2] = 0;
                        }
                        bossMaxHp = cellValues[selectedIndex][1];
                        dirty = true;
                    } else {
                        bossMaxHp = explosionFrame;
                    }
                    if (bulletX == 3) {
                        dirtyA = true;
                        cheatEnabled = true;
                        requestRedraw(4, false);
                    }
                    return true;
                } else if (dirX < 0 && coins == 0) {
                    // Back also sets initialized and calls requestRedraw(4, false) before
                    // returning.
                    bossMaxHp = backState;
                    initialized = true;
                    requestRedraw(4, false);
                    return true;
                }
                // Bits 16 to 23 of column 0. The mask keeps the value between 0 and 255, so
                // clickCount is used exactly when that byte is 0. Example: 0x00050000 gives 5.
                int maxPrice = (cellValues[selectedIndex][0] >> 16) & 0xff;
                if (maxPrice <= 0) {
                    maxPrice = clickCount;
                }
                setOptionValues(clickX, maxPrice);
                break;
            }
            // Scroll-only view: up and down move firstVisibleRow with no cursor, so only the
            // prevStepX repeat counter is kept.
            case 2: {
                if (prevStepX == 0) {
                    fadeTarget = 0;
                } else if (prevStepX == health) {
                    fadeTarget++;
                    if (fadeTarget > 6) {
                        health = 0;
                        fadeTarget--;
                    }
                }
                if (dirX > 0 && coins == 0) {
                    bossMaxHp = explosionFrame;
                    return true;
                } else if (dirX < 0 && coins == 0) {
                    bossMaxHp = backState;
                    return true;
                }
                // firstVisibleRow stays between 0 and length - visibleCount. If the list is
                // shorter than visibleCount, the upper bound is negative and the view never
                // scrolls down.
                if (prevStepX < 0 && health == 0 && firstVisibleRow > 0) {
                    firstVisibleRow--;
                    dirty = true;
                    if (boxWidth == 7) {
                        currentText = null;
                    }
                }
                if (prevStepX > 0 && health == 0 && firstVisibleRow < menuItems.length - visibleCount) {
                    firstVisibleRow++;
                    dirty = true;
                    if (boxWidth == 7) {
                        currentText = null;
                    }
                }
                break;
            }
            // List of arena.player's items, with left and right handled as on screen 0.
            case 5: {
                if (prevStepX == 0) {
                    fadeTarget = 0;
                } else if (prevStepX == health) {
                    fadeTarget++;
                    if (fadeTarget > 6) {
                        health = 0;
                        fadeTarget--;
                    }
                }
                if (dirY == 0) {
                    fadeLevel = 0;
                } else if (dirY == cooldownY) {
                    fadeLevel++;
                    if (fadeLevel > 6) {
                        cooldownY = 0;
                        fadeLevel--;
                    }
                }
                if (dirX != 0 && coins == 0) {
                    bossMaxHp = dirX > 0 ? explosionFrame : backState;
                    // Only the back choice marks initialized and calls requestRedraw.
                    if (bossMaxHp == backState) {
                        initialized = true;
                        requestRedraw(4, false);
                    }
                    return true;
                }
                if (prevStepX != 0 && health == 0) {
                    // prevStepX is subtracted here, so the selection moves the other way from the
                    // other list screens, wrapping over itemCount.
                    selectedIndex -= prevStepX;
                    if (selectedIndex < 0) {
                        selectedIndex = arena.player.itemCount - 1;
                    } else if (selectedIndex >= arena.player.itemCount) {
                        selectedIndex = 0;
                    }
                    dirty = true;
                }
                // Vertical input always goes to onTick(80) here, whatever choiceCount holds.
                if (dirY != 0 && cooldownY == 0) {
                    onTick(80);
                    dirty = true;
                }
                break;
            }
            case 6:
            // Same scrolling view as case 2, but only boxWidth 7 drops the marquee text whenever
            // the view scrolls.
            case 7: {
                if (prevStepX == 0) {
                    fadeTarget = 0;
                } else if (prevStepX == health) {
                    fadeTarget++;
                    if (fadeTarget > 6) {
                        health = 0;
                        fadeTarget--;
                    }
                }
                if (dirX > 0 && coins == 0) {
                    bossMaxHp = explosionFrame;
                    return true;
                } else if (dirX < 0 && coins == 0) {
                    bossMaxHp = backState;
                    return true;
                }
                if (prevStepX < 0 && health == 0 && firstVisibleRow > 0) {
                    firstVisibleRow--;
                    dirty = true;
                    if (boxWidth == 7) {
                        currentText = null;
                    }
                }
                if (prevStepX > 0 && health == 0 && firstVisibleRow < menuItems.length - visibleCount) {
                    firstVisibleRow++;
                    dirty = true;
                    if (boxWidth == 7) {
                        currentText = null;
                    }
                }
                break;
            }
            // Tabbed list: sIndex is the current tab, and downAxis values 1 to 4 choose a new one.
            case 3: {
                // A dirX of 2 clears downAxis, so no tab switch happens on that tick.
                if (dirX == 2) {
                    downAxis = 0;
                }
                // A pending downAxis while busy3 is 0 uses up the case's handling. If not
                // clickable and between 1 and 4, the tab becomes downAxis - 1, the screen is
                // reopened, and the selected row's skill is tried. Either way, handling ends here
                // and goes to the scrolling.
                if (downAxis != 0 && busy3 == 0) {
                    if (!clickable && downAxis > 0 && downAxis < 5) {
                        playMidi(8, 1);
                        requestRedraw(sIndex, false);
                        sIndex = downAxis - 1;
                        setScreen(true);
                        openScreen(screenId);
                        hoverSprite = null;
                        focusSprite = null;
                        tryCastSkill(currentSide, (short) cellValues[selectedIndex][3], true);
                        requestRedraw(sIndex, true);
                    }
                    break;
                }
                if (prevStepX == 0) {
                    fadeTarget = 0;
                } else if (prevStepX == health) {
                    fadeTarget++;
                    if (fadeTarget > 6) {
                        health = 0;
                        fadeTarget--;
                    }
                }
                if (dirY == 0) {
                    fadeLevel = 0;
                } else if (dirY == cooldownY) {
                    fadeLevel++;
                    if (fadeLevel > 6) {
                        cooldownY = 0;
                        fadeLevel--;
                    }
                }
                // Vertical input goes to onTick. The tryCastSkill call after it is gated by the
                // current tab's defaultFlags entry.
                if (!clickable && dirY != 0 && cooldownY == 0) {
                    playMidi(8, 1);
                    requestRedraw(sIndex, false);
                    onTick(choiceCount);
                    hoverSprite = null;
                    focusSprite = null;
                    ballMoving = false;
                    switch (sIndex) {
                        case 0:
                            if (defaultFlags[0] > 0) {
                                tryCastSkill(currentSide, (short) cellValues[selectedIndex][3], true);
                            }
                            break;
                        case 1:
                            if (defaultFlags[5] > 0) {
                                tryCastSkill(currentSide, (short) cellValues[selectedIndex][3], true);
                            }
                            break;
                        case 2:
                            if (defaultFlags[10] > 0) {
                                tryCastSkill(currentSide, (short) cellValues[selectedIndex][3], true);
                            }
                            break;
                        case 3:
                            if (defaultFlags[15] > 0) {
                                tryCastSkill(currentSide, (short) cellValues[selectedIndex][3], true);
                            }
                    }
                    requestRedraw(sIndex, true);
                    break;
                }
                if (dirX > 0 && coins == 0) {
                    // A zero column 0 means a direct confirm. After bossMaxHp is set, blinkTick
                    // runs from 1 to 4, each round calling setState(3) and sleep(50), which holds
                    // up this thread before it returns true.
                    if (cellValues[selectedIndex][0] == 0) {
                        if (explosionFrame == 0) {
                            bossMaxHp = cellValues[selectedIndex][1];
                            dirty = true;
                        } else {
                            bossMaxHp = explosionFrame;
                        }
                        blinkTick = 1;
                        while (blinkTick < 5) {
                            setState(3);
                            sleep(50);
                            blinkTick++;
                        }
                        blinkTick = 0;
                        return true;
                    } else {
                        // A nonzero column 0 only marks initialized; the confirm itself happens at
                        // the end of this case.
                        initialized = true;
                    }
                } else if (dirX < 0 && coins == 0) {
                    // Left only redraws the tab here; the back result is returned at the end of
                    // this case.
                    requestRedraw(sIndex, false);
                }
                if (prevStepX != 0 && health == 0) {
                    playMidi(8, 1);
                    selectedIndex += prevStepX;
                    if (selectedIndex < 0) {
                        selectedIndex = menuItems.length - 1;
                    } else if (selectedIndex >= menuItems.length) {
                        selectedIndex = 0;
                    }
                    // The row's first menu string becomes the marquee text.
                    currentText = menuItems[selectedIndex][0];
                    cursorX = textWidth(currentText);
                    // The marquee starts at cellWidth2 / 6 only when the text is wider than the
                    // cell less 8; otherwise it starts at 0. Example: cellWidth2 60 and width 70
                    // is more than 52, giving 10.
                    defense = cursorX > cellWidth2 - 8 ? cellWidth2 / 6 : 0;

                    dirty = true;
                    dirtyA = true;
                    cheatEnabled = true;
                    hoverSprite = null;
                    focusSprite = null;
                    ballMoving = false;
                    switch (sIndex) {
                        case 0:
                            if (defaultFlags[0] > 0) {
                                tryCastSkill(currentSide, (short) cellValues[selectedIndex][3], true);
                            }
                            break;
                        case 1:
                            if (defaultFlags[5] > 0) {
                                tryCastSkill(currentSide, (short) cellValues[selectedIndex][3], true);
                            }
                            break;
                        case 2:
                            if (defaultFlags[10] > 0) {
                                tryCastSkill(currentSide, (short) cellValues[selectedIndex][3], true);
                            }
                            break;
                        case 3:
                            if (defaultFlags[15] > 0) {
                                tryCastSkill(currentSide, (short) cellValues[selectedIndex][3], true);
                            }
                    }
                }
                // These flags and updateCamera run on every pass that gets this far, whether or
                // not anything moved.
                dirty = true;
                dirtyA = true;
                cheatEnabled = true;
                updateCamera();

                int maxPrice = (cellValues[selectedIndex][0] >> 16) & 0xff;
                if (maxPrice <= 0) {
                    maxPrice = clickCount;
                }
                setOptionValues(clickX, maxPrice);

                // then the same confirm/back handling as screen 0
                if (dirX != 0 && coins == 0) {
                    bossMaxHp = dirX > 0 ? explosionFrame : backState;
                    return true;
                }
                break;
            }
        }
        // scroll the marquee text
        if (currentText != null) {
            // Every call that gets here moves the marquee 2 to the left. Once its right edge,
            // defense + cursorX, drops below 0, it restarts at screenWidth. Example: cursorX 40
            // and defense -42 gives -2, so it restarts.
            defense -= 2;
            if (defense + cursorX < 0) {
                defense = screenWidth;
            }
            inventoryOpen = true;
        }
        // Hints scroll only when there is more than one, and only after hintGap has counted down
        // below 0.
        if (hints != null && hints.length > 1) {
            if (hintGap < 0) {
                // jumpHeight scrolls only while baseX is at least cursorY2 - 8, and restarts at
                // screenWidth.
                if (baseX >= cursorY2 - 8) {
                    jumpHeight -= 2;
                    if (jumpHeight + baseX < 0) {
                        jumpHeight = screenWidth;
                    }
                    animating = true;
                }
                // ammo2 scrolls while facingLeft is set, and restarts at half the screen width.
                if (facingLeft) {
                    ammo2 -= 2;
                    if (ammo2 + combo < 0) {
                        ammo2 = screenWidth >> 1;
                    }
                    animating = true;
                }
            } else {
                hintGap--;
            }
        }
        // No confirm or back was taken this tick.
        return false;
    }

}
