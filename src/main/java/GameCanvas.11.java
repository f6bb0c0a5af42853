/*
 * Runs the match logic drawn on this canvas. processScheduledEvents fires a table of scheduled
 * text events strictly in table order. spawnEnemies picks and casts actions for the side not in
 * control, weighting them by time, score and strength. A fixed pool of 60 particle slots is filled
 * by addParticle and addAnimatedParticle, advanced by updateParticles and drawn by drawParticles.
 * startRound and tryAdvanceRound step a series in which the two teams alternate turns. They set
 * hasLost and cooldown, which block spawnEnemies and processScheduledEvents while the series runs.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The overall <i>game engine</i>.
 */
public class GameCanvas extends Canvas implements Runnable {
    /**
     * Taken from the canvas size when the instance is built, so a later size change is not
     * reflected here.
     */
    public int screenWidth = getWidth(), screenHeight = getHeight();

    public Game game;
    public boolean running2;
    public boolean ready;
    public static Graphics graphics;
    public boolean dragging = false;
    public int focusIndex3 = -1;
    public int downAxis;
    public int lives;
    public int inputKey;
    public boolean gameOver;
    public byte[] textBytes, tileData;
    public int boxWidth;
    public int cursorX;
    public int baseX, cursorY2, jumpHeight;
    public int bonusPoints;
    public boolean defaultSound;
    public String[][] menuItems;
    public int hoverIndex2, ammo2, hintGap, combo;
    public boolean leftHeldFlag;
    public int[][] carFlags;
    public int sIndex;
    public int endFlag;
    public int[][] cellMaxCounts;
    public boolean dirtyA;

    public boolean cheatEnabled;

    /**
     * Static tick count that processScheduledEvents scales by dragDy and divides by timeLimit and
     * 60 to get elapsed time.
     */
    public static int frames;

    public static int battleMode;
    /**
     * processScheduledEvents reads indices 0 to 10 of both arrays, so each must hold at least 11
     * sprites; allSlots is indexed by side 0 or 1.
     */
    public static Sprite[] heroes, awayPlayers;
    public static Sprite[][] allSlots;
    public Sprite currentScreen, awayGoalie;
    public static Sprite activeCard;
    /**
     * activeTeam 0 means activeCars is heroes and 1 means awayPlayers; activeIndex picks the
     * sprite in activeCars whose team decides how boost is scaled.
     */
    public static int activeTeam, activeIndex = 0;
    public static Sprite[] activeCars;
    public static Random random;
    /**
     * Compared as scores: actionFlag counts for side 0 and cpuScore for side 1 when spawnEnemies
     * works out leading and lagging.
     */
    public byte actionFlag;
    public byte cpuScore;
    /**
     * While cooldown is positive, processScheduledEvents does nothing; dragStartY acts as a tick
     * for the spawn weights; timeLimit is a divisor and must be nonzero.
     */
    public int cooldown, dragStartY, timeLimit, dragDy, currentSide;

    public static boolean hasWon;
    public static boolean hasLost;

    public static boolean hasPaused;

    public boolean ballLost = false, actionQueued;
    public Panel effectGroup;
    public Sprite focusItem;
    public static int boost;

    public boolean initialized;
    public boolean hasTitle;
    public boolean isMenu;
    public boolean clickable;
    public int difficulty2;
    public int dirtyFlag;
    public Arena arena;

    /**
     * Parallel arrays indexed by effect slot, written together by setEffectPreset.
     */
    public static int[] effectLife, effectDx, effectDy, effectDz;
    public byte[] defaultFlags, enemyCooldownFlags;
    public static int animCode;
    public int hoverSlot;
    public int animFrames;
    /** Scheduled events: [0] done flag, [1] due time, [2] event id. */
    public short[][] dropTable;
    /**
     * dropCount counts calls that pass the gate in processScheduledEvents; dropRate holds the
     * elapsed time at the last fired event, so due times are measured from that moment.
     */
    public int dropCount, dropRate;

    public boolean exitOpen, exitLocked, lagging, leading;
    public Sprite[] otherSprites;
    /**
     * enemyLevel is clamped to 0..3; hitA rises by one on every gated spawnEnemies call and drives
     * the time part of the difficulty.
     */
    public int enemyLevel, density, otherSide, hitA;
    /** Chance tables indexed by difficulty level, enemy level and action; assigned in the static initializer. */
    public static final byte[][][] spawnChanceA, spawnChanceB, spawnChanceC;
    /**
     * Clamped to 0..2 and used as the first index into the spawn chance tables.
     */
    public int difficultyLevel;
    /**
     * Parallel 60-slot particle pool: enemyY is each slot's age, and a value above 0 marks the
     * slot live; enemyType, enemyDir and enemyFrame are x, y and height, with height in 1/256
     * units.
     */
    public int[] enemyX, enemyY, enemyHp, enemyType, enemyDir;
    public int[] enemyFrame, enemyTimer, enemySpeedList, enemyState;
    public int[] enemyTarget, enemyScore, enemyRange2, enemyColor, enemyDelay, enemyFlags;
    /**
     * activeEnemies counts turns taken in the series; deadEnemies and hitSpanRight are the turns
     * left for team 0 and team 1.
     */
    public int activeEnemies, deadEnemies, hitSpanRight;

    /**
     * One entry per turn, with -1 for a turn not yet taken; team 0 uses the first half and team 1
     * the second.
     */
    public byte[] cellStates;

    /**
     * Turns per side, used to index cellStates; it is reset to 1 for the one-turn extension.
     */
    public int gridSize;


    /**
     * Runs once per call only while endFlag is 0, no title is showing and cooldown has run out. It
     * checks the first unfired event and fires it when its condition holds. When all events have
     * fired, it only counts the call and lays out text.
     */
    public final void processScheduledEvents() {
        if (this.endFlag == 0 && !this.hasTitle && this.cooldown <= 0) {
            this.bonusPoints = this.screenHeight >> 1;
            // Splits the screen height into halves and a quarter: with height 320, bonusPoints is
            // 160 and hoverIndex2 is (320 - 160) >> 1 = 80.
            this.hoverIndex2 = this.screenHeight - this.bonusPoints >> 1;

            // find the first event that has not fired yet
            int index;
            // Only the first unfired entry is examined, so a later event can never fire before an
            // earlier one; when all are done, index equals the table length.
            for (index = 0; index < this.dropTable.length; index++) {
                if (this.dropTable[index][0] == 0) {
                    break;
                }
            }
            if (index < this.dropTable.length) {
                boolean trigger = false;
                // Integer division truncates at each step; timeLimit of zero would throw.
                int elapsed = (this.dragDy * frames) / this.timeLimit / 60;
                boolean due;
                // An event is due once its time has passed, counted from the last firing: due time
                // 5 with dropRate 10 needs elapsed of at least 15.
                due = this.dropTable[index][1] <= elapsed - this.dropRate;
                boolean consume = false;

                if (this.dropTable[index][2] == 172) {
                    // hold the event back while another player stands close to the target
                    int j = 0;
                    // Any sprite of either team whose 24-pixel box, shifted by 8, meets the
                    // target's box makes event 172 not due this call.
                    if (activeCard != null && activeCard.target != null) {
                        for (j = 0; j < 11; j++) {
                            if (this.heroes[j] != activeCard.target) {
                                if (this.rectsOverlap(this.heroes[j].pos.x - 8, this.heroes[j].pos.y - 8, 24, 24, activeCard.target.pos.x - 8, activeCard.target.pos.y - 8, 24, 24)) {
                                    due = false;
                                    break;
                                }
                                if (this.awayPlayers[j] != activeCard.target && this.rectsOverlap(this.awayPlayers[j].pos.x - 8, this.awayPlayers[j].pos.y - 8, 24, 24, activeCard.target.pos.x - 8, activeCard.target.pos.y - 8, 24, 24)) {
                                    due = false;
                                    break;
                                }
                            }
                        }
                    }

                }

                switch (this.dropTable[index][2]) {
                    case 168:
                        // After game over, event 168 is marked done without showing, so the next
                        // call moves on to the following entry.
                        if (this.gameOver) {
                            this.dropTable[index][0] = 1;
                            break;
                        }
                        // Fires on the gated call where dropCount is 40, which is the 41st, or as
                        // soon as hero 9 is active.
                        trigger = this.dropCount == 40 || this.heroes[9].active;
                        if (trigger) {
                            this.hoverSlot = -1;
                            animCode = -1;
                            this.dirtyA = true;
                            this.cheatEnabled = true;
                            this.flushFrame();
                        }
                        break;
                    case 169:
                        trigger = due;
                        break;
                    case 170:
                        trigger = due;
                        break;
                    case 171:
                        trigger = due;
                        break;
                    case 172:
                        // The first car flag is cleared so that tryCastSkill runs without it; it
                        // is restored from cellMaxCounts if the cast fails or the event is not
                        // due.
                        this.carFlags[this.currentSide][0] = 0;
                        consume = due && this.tryCastSkill(this.currentSide, (short) 0, true);
                        trigger = consume;
                        if (!trigger) {
                            this.carFlags[this.currentSide][0] = this.cellMaxCounts[this.currentSide][0];
                        }
                        break;
                    case 173:
                        trigger = due;
                        break;
                    case 174:
                        consume = due;
                        trigger = due;
                        break;
                    case 175:
                        // Waits for animCode to be 1 as well as for the due time; event 168 sets
                        // animCode to -1.
                        consume = due && animCode == 1;
                        trigger = consume;
                        break;
                }
                if (trigger) {
                    // Restarts the clock for the next entry, whose due time now counts from this
                    // moment.
                    this.dropRate = elapsed;
                    this.dropTable[index][0] = 1;


                    if (this.dropTable[index][2] == 168) {

                        this.showMenu(this.readStringArray(this.textBytes, this.dropTable[index][2]), 7, 6);
                        this.waitAction();
                        this.animFrames = 0;
                        // When defaultSound is false, hasTitle blocks every later call at the gate
                        // until something clears it, and the event is consumed.
                        this.hasTitle = !this.defaultSound;
                        if (!this.defaultSound) {
                            consume = true;
                        }
                    } else if (this.dropTable[index][2] == 172) {
                        this.showMenu(this.readStringArray(this.textBytes, this.dropTable[index][2]), 0, 32);
                        // leftHeldFlag is raised only while waitAction blocks on this menu.
                        this.leftHeldFlag = true;
                        this.waitAction();
                        this.leftHeldFlag = false;
                        this.resetMenuHistory();
                        this.sIndex = 0;
                        this.openScreen(501);

                    } else {
                        this.showMessage(this.readStringArray(this.textBytes, this.dropTable[index][2]));
                        this.waitAction();
                    }
                    this.initialized = true;
                    this.requestRedraw(4, false);
                    // Consuming clears the current side's first four car flags; clickable is
                    // cleared unless isMenu was set and the event is not 168, 174 or 175.
                    if (consume) {
                        for (int j = 0; j < 4; j++) {
                            this.carFlags[this.currentSide][j] = 0;
                        }
                        if (!this.isMenu || this.dropTable[index][2] == 168 || this.dropTable[index][2] == 174 || this.dropTable[index][2] == 175) {
                            this.clickable = false;
                        }
                        this.isMenu = false;
                    }
                }

            }
            // Counted on every gated call, fired or not, which is what the dropCount == 40 test of
            // event 168 relies on.
            this.dropCount++;
            this.layoutText();
        }
    }

    /**
     * Uses strict comparisons, so boxes that only share an edge do not overlap: (0,0,10,10) and
     * (10,0,10,10) give 10 < 10, which is false.
     */
    public final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x2 < x1 + w1 && x2 + w2 > x1 && y2 < y1 + h1 && y2 + h2 > y1;
    }



    /**
     * Restores the 25 default flags, then raises flag 9 for level 1 and flags 9 and 14 for level
     * 2; any other level keeps the defaults. Both arrays must hold at least 25 entries.
     */
    public final void applyDifficultyFlags() {
        int i = 0;
        for (int it = i; it < 25; it++) {
            this.enemyCooldownFlags[it] = this.defaultFlags[it];
        }
        switch (this.difficulty2) {
            case 0:
                return;
            case 1:
                this.enemyCooldownFlags[9] = 1;
                return;
            case 2:
                this.enemyCooldownFlags[14] = 1;
                this.enemyCooldownFlags[9] = 1;
                break;
            default:
                break;
        }
    }



    /**
     * Makes up to five random draws of an action for the side not in control and stops at the
     * first one that tryCastSkill accepts. It is skipped while a series or pause is active, since
     * startRound and tryAdvanceRound set hasLost.
     */
    public final void spawnEnemies() {
        if (!hasLost && !this.dragging && !this.ballLost && !hasWon && !hasPaused) {
            this.exitOpen = false;
            this.exitLocked = false;
            this.lagging = false;
            this.leading = false;


            this.otherSprites = allSlots[1 - this.currentSide];
            this.otherSide = 1 - this.currentSide;
            // Leading and lagging are judged from currentSide's view; equal scores set neither.
            if (this.currentSide == 0) {
                if (this.actionFlag > this.cpuScore) {
                    this.leading = true;
                }
                if (this.cpuScore > this.actionFlag) {
                    this.lagging = true;
                }
            } else {
                if (this.actionFlag > this.cpuScore) {
                    this.lagging = true;
                }
                if (this.cpuScore > this.actionFlag) {
                    this.leading = true;
                }
            }

            // difficulty grows with time, score difference and team strength
            this.hitA++;
            this.difficultyLevel = 0;
            // The time part rises one step every 45 calls: hitA of 100 gives 2, already the cap.
            this.difficultyLevel += this.hitA / 45;
            if (this.difficultyLevel < 0) {
                this.difficultyLevel = 0;
            }
            if (this.difficultyLevel > 2) {
                this.difficultyLevel = 2;
            }

            // The other side's score lead raises the level and its deficit lowers it; so does one
            // tenth of the team score gap. For example, level 2 with the other side 3 behind gives
            // -1, which is clamped to 0.
            if (this.otherSide == 0) {
                this.difficultyLevel += this.cpuScore - this.actionFlag;
            } else {
                this.difficultyLevel += this.actionFlag - this.cpuScore;
            }
            this.difficultyLevel += (this.arena.teams[1 - this.currentSide].getScore() - this.arena.teams[this.currentSide].getScore()) / 10;
            if (this.difficultyLevel < 0) {
                this.difficultyLevel = 0;
            }
            if (this.difficultyLevel > 2) {
                this.difficultyLevel = 2;
            }


            // At levels 0, 1 and 2 these are 26/26/130, 13/13/65 and 6/6/32. After the halvings
            // below, magicWeight is at least 2 and monsterweigt at least 3, so the modulo tests
            // never divide by zero.
            int spawnWeight = 26 >> this.difficultyLevel, monsterweigt = 26 >> this.difficultyLevel, magicWeight = 130 >> this.difficultyLevel;


            // With no focusItem, neither flag is set, and the first branch below picks nothing.
            if (this.focusItem != null) {
                if (this.focusItem.owner == this.otherSprites) {
                    this.exitOpen = true;
                } else {
                    this.exitLocked = true;
                }
            }


            // Scales the stat by 256/440: a stat of 220 gives 128, so cur_err is 4 and enemyLevel
            // is 2; a stat of 440 gives 256, so cur_err is 8 and the level of 4 is clamped to 3.
            this.enemyLevel = this.otherSprites[0].getStat(activeCard.power) << 8;
            this.enemyLevel /= 440;


            int cur_err = this.enemyLevel >> 5;
            this.enemyLevel >>= 6;
            if (this.enemyLevel < 0) {
                this.enemyLevel = 0;
            } else if (this.enemyLevel > 3) {
                this.enemyLevel = 3;
            }

            // Doubled when leading and halved when lagging; above 75, magicWeight is cut to a
            // quarter, so magic draws happen on more ticks.
            this.density = this.dragStartY * 50 / this.timeLimit;
            if (this.leading) {
                this.density <<= 1;
            }
            if (this.lagging) {
                this.density >>= 1;
            }
            if (this.density > 75) {
                magicWeight >>= 2;
            }
            if (this.enemyLevel == 3) {
                magicWeight >>= 1;
            }
            if (this.leading) {
                if (this.enemyLevel == 3) {
                    magicWeight >>= 1;
                }
                monsterweigt >>= 1;
            }


            boolean stat = false;
            int shura = 0;
            short spawner = 0;
            int chance = 0;

            // up to five draws for an action that succeeds
            while (!stat && shura < 5 && (activeCard.target != null || activeCard.target != allSlots[this.otherSide][10])) {
                // With bit 0x40 clear and exitLocked false, only exitOpen leads to draws; bit 0x40
                // or exitLocked sends the draw to table C instead.
                if (!this.exitLocked && (activeCard.flags & 0x40) == 0) {
                    if (this.exitOpen) {
                        if (this.dragStartY % monsterweigt == 0 || activeCard.target != null && activeCard.target.carried != null && activeCard.target.carried.kind == 5) {
                            int roll = Math.abs(random.nextInt()) % 5;
                            spawner = (short) (0 + roll);
                            // The multiplier parses as (difficultyLevel + 1) << 1, so it is 2, 4
                            // or 6 for levels 0, 1 and 2.
                            chance = spawnChanceB[this.difficultyLevel][this.enemyLevel][roll];
                            if (activeCard.target != null && activeCard.target.kind == 1
                                    && (activeCard.target.carried.kind == 5 || activeCard.target.carried.kind == 20)) {
                                chance *= this.difficultyLevel + 1 << 1;
                            }
                        }
                        // Checked after the table B draw, so when both apply, the table A action
                        // replaces it.
                        if (this.dragStartY % magicWeight == 0 || this.enemyLevel == 3) {
                            int roll = Math.abs(random.nextInt()) % 5;
                            spawner = (short) (5 + roll);
                            chance = spawnChanceA[this.difficultyLevel][this.enemyLevel][roll];
                            if (cur_err >= 7) {
                                chance *= this.difficultyLevel + 1 << 1;
                            }
                        }
                    }
                } else if (this.dragStartY % spawnWeight == 0 || (activeCard.flags & 0x40) != 0) {
                    int roll;
                    // With bit 0x40 set, the method returns at once unless enemyLevel is 0, and
                    // then always picks action 14.
                    if ((activeCard.flags & 0x40) != 0) {
                        if (this.enemyLevel != 0) {
                            return;
                        }
                        roll = 4;
                    } else {
                        roll = Math.abs(random.nextInt()) % 4;
                    }
                    spawner = (short) (10 + roll);
                    chance = spawnChanceC[this.difficultyLevel][this.enemyLevel][roll];
                }


                // The roll lies in 0..99, so a chance of 0 never casts and 100 or more always
                // tries the cast.
                if (Math.abs(random.nextInt() % 100) < chance && this.tryCastSkill(this.otherSide, spawner, false)) {
                    stat = true;
                    continue;
                }
                shura++;
            }
        }
    }


    /**
     * Claims the first free slot for a plain dot; when all 60 slots are live, the particle is
     * dropped.
     */
    public final void addParticle(int x, int y, int frame, int timer, int speedX, int speedY, int color, int num) {
        x--;
        y--;
        int dark_dead_ = 0;
        // A slot is free when its age is 0 or below.
        while (dark_dead_ < 60 && this.enemyY[dark_dead_] > 0) {
			dark_dead_ = dark_dead_ + 1;
		}
        if (dark_dead_ == 60) {
			return;
		}
        this.enemyX[dark_dead_] = 0;
        // The age becomes one above the free slot's value, so a slot cleared to 0 starts live at
        // age 1.
        this.enemyY[dark_dead_] = this.enemyY[dark_dead_] + 1;
        // After updateParticles, timer acts as x velocity, speedX as y velocity, speedY as height
        // velocity and num as height acceleration, at 25 per unit.
        this.enemyType[dark_dead_] = x;
        this.enemyDir[dark_dead_] = y;
        this.enemyFrame[dark_dead_] = frame;
        this.enemyTimer[dark_dead_] = timer;
        this.enemySpeedList[dark_dead_] = speedX;
        this.enemyState[dark_dead_] = speedY;
        this.enemyTarget[dark_dead_] = color;
        this.enemyScore[dark_dead_] = num;
        this.enemyRange2[dark_dead_] = 0;
        this.enemyDelay[dark_dead_] = 0;
        // A dot cycles through 4 frames, advancing every 15 ticks, and lives 5 updates: the update
        // that finds its age already at 5 frees it.
        this.enemyColor[dark_dead_] = 4;
        this.enemyFlags[dark_dead_] = 15;
        this.enemyHp[dark_dead_] = 5;
    }


    /**
     * Like addParticle, but the slot draws sprite frames starting at index, with no fill color and
     * no acceleration.
     */
    public final void addAnimatedParticle(int x, int y, int frame, int timer, int speedX, int speedY, int index, int color, int period) {
        x--;
        y--;
        int dark_dead_ = 0;
        while (dark_dead_ < 60 && this.enemyY[dark_dead_] > 0) {
			dark_dead_ = dark_dead_ + 1;
		}
        if (dark_dead_ == 60) {
			return;
		}
        this.enemyX[dark_dead_] = 1;
        this.enemyY[dark_dead_] = this.enemyY[dark_dead_] + 1;
        this.enemyType[dark_dead_] = x;
        this.enemyDir[dark_dead_] = y;
        this.enemyFrame[dark_dead_] = frame;
        this.enemyTimer[dark_dead_] = timer;
        this.enemySpeedList[dark_dead_] = speedX;
        this.enemyState[dark_dead_] = speedY;
        this.enemyTarget[dark_dead_] = 0;
        this.enemyScore[dark_dead_] = 0;
        this.enemyRange2[dark_dead_] = 0;
        this.enemyColor[dark_dead_] = color;
        this.enemyDelay[dark_dead_] = index;
        this.enemyFlags[dark_dead_] = period;
        // The lifetime is one full cycle of frames: 4 frames with period 3 live 12 ticks. period
        // must be nonzero for the modulo in updateParticles.
        this.enemyHp[dark_dead_] = color * period;
    }

    /** Moves live particles, ages them and steps their animation frame. */
    public final void updateParticles() {
        for (int i = 0; i < 60; i++) {
            if (this.enemyY[i] > 0) {
                // Applies the velocities first, then lets the height velocity change by 25 times
                // the acceleration for the next tick.
                this.enemyType[i] += this.enemyTimer[i];
                this.enemyDir[i] += this.enemySpeedList[i];
                this.enemyFrame[i] += this.enemyState[i];
                this.enemyState[i] += 25 * this.enemyScore[i];
                // The age is compared before it is incremented; reaching the lifetime sets it to
                // 0, which frees the slot.
                if (this.enemyY[i]++ >= this.enemyHp[i]) {
                    this.enemyY[i] = 0;
                }
                // Every period ticks, the frame offset advances and wraps to 0 once it reaches the
                // frame count.
                if (this.enemyY[i] % this.enemyFlags[i] == 0) {
                    this.enemyRange2[i] = this.enemyRange2[i] + 1;
                    if (this.enemyRange2[i] >= this.enemyColor[i]) {
                        this.enemyRange2[i] = 0;
                    }
                }
            }
        }
    }


    /**
     * Draws live slots only: type 1 as a sprite frame of activeCard and type 0 as a 3-pixel filled
     * circle. Each is raised on screen by its height shifted right by 8.
     */
    public final void drawParticles() {
        clipTo(0, 0, this.screenWidth, this.screenHeight);
        for (int i = 0; i < 60; i++) {
            graphics.setColor(this.enemyTarget[i]);
            if (this.enemyY[i] > 0) {
                if (this.enemyX[i] == 1) {
                    // Centers the sprite using half the width of frame 8 of activeCard.
                    int circleRad = getSpriteWidth(activeCard.frameData, 8) >> 1;
                    drawSpriteFrame(activeCard.image, screenX(this.enemyType[i], this.enemyDir[i]) - circleRad, screenY(this.enemyType[i], this.enemyDir[i]) - (this.enemyFrame[i] >> 8) - circleRad, this.enemyDelay[i] + this.enemyRange2[i], activeCard.frameData);
                } else if (this.enemyX[i] == 0) {
                    graphics.fillArc(screenX(this.enemyType[i], this.enemyDir[i]), screenY(this.enemyType[i], this.enemyDir[i]) - (this.enemyFrame[i] >> 8), 3, 3, 0, 360);
                }
            }
        }
    }


    /**
     * Fills the four effect arrays for one slot from a preset and marks dirtyFlag. An unknown
     * preset changes nothing, not even dirtyFlag.
     */
    public final void setEffectPreset(int index, int effect) {
        switch (effect) {
            case 0:
                this.dirtyFlag = 1;
                effectLife[index] = 0;
                effectDx[index] = 0;
                effectDy[index] = 0;
                effectDz[index] = 0;
                return;
            case 1:
                this.dirtyFlag = 1;
                effectLife[index] = 500;
                effectDx[index] = 0;
                effectDy[index] = 0;
                effectDz[index] = 0;
                return;
            case 2:
                this.dirtyFlag = 1;
                effectLife[index] = 0;
                effectDx[index] = -200;
                effectDy[index] = -100;
                effectDz[index] = 0;
                return;
            case 3:
                this.dirtyFlag = 1;
                effectLife[index] = 100;
                effectDx[index] = -300;
                effectDy[index] = 200;
                effectDz[index] = 0;
                return;
            case 4:
                this.dirtyFlag = 1;
                effectLife[index] = 100;
                effectDx[index] = 0;
                effectDy[index] = 500;
                effectDz[index] = 0;
                return;
            default:
                return;
        }
    }




    /**
     * Starts a series with 5 turns per side and a random first team. It resets the ten turn
     * results to -1, places activeCard and sets hasLost, so spawnEnemies stays idle.
     */
    public final void startRound() {
    	int roll;
        battleMode = 1; this.activeEnemies = 0; this.deadEnemies = this.hitSpanRight = 5;
        if ((roll = this.randomInt(256)) >= 128) {
            activeCars = this.heroes; activeTeam = 0;
        } else {
            activeCars = this.awayPlayers; activeTeam = 1;
        }
        this.cellStates = new byte[10];
        for (int i = 0; i < 10; i++) {
            this.cellStates[i] = -1;
        }
        activeCard.setPosition(150, 73);
        setState2(10); this.currentScreen.kind = awayGoalie.kind = 10; this.currentScreen.vx = this.awayGoalie.vx = 0;
        hasLost = true;
        boost = 5;
        // boost starts at 5. For the home team it becomes 2 on difficulty 0 and 10 on difficulty
        // 2; for the away team the scaling is reversed.
        if (this.arena.homeTeam == this.arena.teams[activeCars[GameCanvas.activeIndex].teamIndex]) {
            if (this.difficulty2 == 0) {
                boost /= 2;
            } else if (this.difficulty2 == 2) {
                boost *= 2;
            }
        } else {
            if (this.difficulty2 == 0) {
                boost *= 2;
            } else if (this.difficulty2 == 2) {
                boost /= 2;
            }
        }
    }

    /**
     * Switches to the other side for the next turn while neither side is out of reach;
     * otherwise ends the series.
     */
    public final void tryAdvanceRound() {
        // The series goes on while neither score leads by more than the other team's remaining
        // turns: actionFlag 3, cpuScore 0 and hitSpanRight 2 give 3 <= 2, which is false, so it
        // ends.
        if (this.actionFlag <= this.cpuScore + this.hitSpanRight && this.cpuScore <= this.actionFlag + this.deadEnemies) {
            // The cooldown keeps processScheduledEvents idle for the next 6 calls.
            this.cooldown = 6;
            this.actionQueued = true;
            this.activeEnemies = this.activeEnemies + 1;
            // Moves to the next sprite every two turns: the 3rd turn gives index 1, and the index
            // wraps after 10.
            activeIndex = (this.activeEnemies >> 1) % 10;
            activeCard.setPosition(150, 73);
            setState2(10); this.currentScreen.kind = awayGoalie.kind = 10; this.currentScreen.vx = this.awayGoalie.vx = 0;
            battleMode = 1;
            if (activeTeam == 0) {
                // Marks the turn just taken as played unless a result is already stored. With
                // gridSize 5, team 0 fills entries 0 to 4 and team 1 fills entries 5 to 9.
                if (this.cellStates[this.gridSize - this.deadEnemies] == -1) {
                    this.cellStates[this.gridSize - this.deadEnemies] = 0;
                }
                this.deadEnemies = this.deadEnemies - 1;
                activeCars = this.awayPlayers; activeTeam = 1;
            } else {
                if (this.cellStates[this.gridSize * 2 - this.hitSpanRight] == -1) {
                    this.cellStates[this.gridSize * 2 - this.hitSpanRight] = 0;
                }
                this.hitSpanRight = this.hitSpanRight - 1;
                activeCars = this.heroes; activeTeam = 0;
            }

            if (this.actionFlag <= this.cpuScore + this.hitSpanRight && this.cpuScore <= this.actionFlag + this.deadEnemies) {
                // both sides used up their turns: continue one turn at a time
                if (this.deadEnemies == 0 && this.hitSpanRight == 0) {
                    this.gridSize = this.deadEnemies = this.hitSpanRight = 1;
                    this.cellStates = null;
                    this.cellStates = new byte[2];
                    this.cellStates[1] = this.cellStates[0] = -1;
                }
                hasLost = true;
                boost = 5;
                if (this.arena.homeTeam == this.arena.teams[activeCars[GameCanvas.activeIndex].teamIndex]) {
                    if (this.difficulty2 == 0) {
                        boost /= 2;
                    } else if (this.difficulty2 == 2) {
                        boost *= 2;
                    }
                } else {
                    if (this.difficulty2 == 0) {
                        boost *= 2;
                    } else if (this.difficulty2 == 2) {
                        boost /= 2;
                    }
                }
            } else {
                // The series is decided, either after this turn's switch or before it, so control
                // passes to handleSelect.
                this.handleSelect(false);
            }
        } else {
            this.handleSelect(false);
        }
    }
}
