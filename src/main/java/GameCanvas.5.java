/*
 * Runs the match logic of a ball game drawn on a Java ME canvas: starting rounds, placing and
 * labelling both sides' players, moving the ball, handling restarts and easing the camera. Most
 * state lives in static fields that the instance methods and the static setState2 share. update2
 * is the per-tick driver. It applies pending player removals and the reset or re-place requests
 * raised by isLandscape and isFullscreen, then either counts down a restart (battleMode 4 and
 * above) or advances open play and checks where the ball left the field. The begin* methods enter
 * a restart by saving battleMode in langIndex and setting delay, and update2 restores that mode
 * when delay runs out; updateCamera turns the resulting ball and focus positions into screen
 * offsets.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    public Game game;
    /** Shared canvas instance. */
    public static GameCanvas instance;
    public boolean playing;
    public int phase;
    public long startTime;
    public int selectedIndex2 = -1;
    public int counter;
    public boolean leaveHandled;
    public boolean running2;
    public boolean ready;
    public boolean initialized;
    public static Graphics graphics;
    /**
     * Read once when the object is built, so a later change in canvas size does not reach these
     * two fields.
     */
    public int screenWidth = this.getWidth();
    public int screenHeight = this.getHeight();
    public boolean busy2;
    public int fireKey;
    public int coins;
    public int busy3;
    public int highlightFlag = 0;
    public int frameTick2;
    public int volume = 75;
    public int difficulty = 2;

    public static final int[] ROW_OFFSETS = { 2, 5, 8, 10, -6 };

    public int cursorColumn;
    public int boxX;
    public int boxY;
    public int boxWidth;
    public int boxHeight;
    public int bulletCount;
    public int contentWidth;
    public int cellWidth2;
    public String title;
    public String[] helpLines;
    public int animFrame;
    public int combo;
    public int hintGap;
    public Image spriteSheet;
    public boolean dirty;
    public int[][] carFlags;
    public byte[] iconFrames;
    /**
     * Two per-side timers, both cleared by resetRound.
     */
    public int[] flashTimers = { 0, 0 };
    public static int bonusScore;
    public static int frames;
    public static int battleMode;
    public static boolean allyFlag;
    public static boolean enemyFlag;
    public static boolean cameraFollow;
    public int choice;
    public int delay;
    public Sprite[] cars;
    public static Sprite[] heroes;
    public static Sprite[] awayPlayers;
    /**
     * Indexed by side (0 or 1); update2 reads entry 10 of each side for the end-line checks and
     * goal-area restarts, and setState2 touches only entries 0–9 of heroes and awayPlayers.
     */
    public static Sprite[][] allSlots;
    public Sprite currentScreen;
    public Sprite awayGoalie;
    public static Sprite activeCard;
    public static int activeTeam;
    public static Sprite[] activeCars;
    public static Sprite[] benchPlayers;
    public static int gameTick;
    public static Random random;
    public byte actionFlag;
    public byte cpuScore;
    public static int bestScore;
    public static int bestPlayTime;
    /**
     * Steps added each open-play tick to bestScore and bestPlayTime; the sign flips when the value
     * drifts more than 20 from 150.
     */
    public int bobSpeedX = 10;
    public int bobSpeedY = 15;
    public static boolean hasWon;
    public static boolean hasLost;
    public static boolean hasPaused;
    public int langIndex;
    public static int currentLevel;
    public static int spawnY;
    public static boolean crashed;
    public static Sprite activeItem;
    public static byte activeKind;
    public static boolean debugMode = false;
    public static int activeIndex = 0;
    public boolean isFullscreen;
    public boolean isLandscape;
    /**
     * For each side, four player indices chosen by assignSlots; beginSwap reads entry 2.
     */
    public static int[][] formationSlots = { { 0, 0, 0, 0 }, { 0, 0, 0, 0 } };
    public static int[] dealCounts = new int[2];
    /**
     * Per side, the index of a player that update2 removes on its next call; -1 means nothing is
     * pending.
     */
    public static int[] lastPressed = { -1, -1 };
    public boolean hasPending;
    public int cooldown;
    public boolean actionQueued;
    public int timeLimit;
    public int dragStartY;
    public int dragDx;
    public int dragDy;
    public static int dragTotal;
    public int dragSpeed;
    public int dragAccel;
    public int dragLimit;
    public int dragBias;
    public int dragOffset;
    public int menuRows;
    public int cpuTurns;
    public int currentSide;
    public boolean comboActive;
    public int menuChoice;
    /**
     * beginReturn stores the ball's x and y here at the moment it went out, and update2 reuses
     * them when the restart expires.
     */
    public int extraLives = 0;
    public int gameSpeed = 0;
    public static boolean[] keyHeld = new boolean[2];
    public static boolean[] overtook = new boolean[2];
    public static int[] lapBest = new int[2];
    /**
     * Fixed-point x and y saved by beginSwap; the camera aims at them while delay runs in mode 10,
     * and update2 places the ball there when that mode ends.
     */
    public int bulletCooldown;
    public int enemyCooldown;
    public boolean dragging = false;
    public boolean ballLost = false;
    public Sprite focusItem;
    public Sprite focusCar;
    public Sprite hoverSprite = null;
    public Sprite focusSprite = null;
    public boolean ballMoving;
    public int ballX;
    public int ballY;
    public static int boost;
    public boolean goalScored;
    public int screenId;
    public int difficulty2;
    public int deckSize;
    public Arena arena;
    public int mode;
    public static int animCode;
    public int hoverSlot;
    public int animFrames;
    public static Sprite lastCar;
    public short[] lapFlags;
    public String[][] nameTable;
    public byte[][] flagTable;
    public byte rowSeed;
    public int hitA;
    public int difficultyLevel;
    public int deadEnemies;
    public int hitSpanRight;
    public byte[] cellStates;
    public int gridSize;

    /**
     * Prepares the next round. menuChoice is incremented before it is read, so a call that finds
     * it at 0 sets up case 1 (animCode 14, timeLimit 600, dragDy 2700). Values above 4 leave
     * animCode at -1 and keep the previous timeLimit.
     */
    public final void resetRound() {
        this.difficultyLevel = 0;
        this.hitA = 0;
        this.hasPending = false;
        this.cooldown = 0;
        this.dragging = false;
        this.ballLost = false;
        this.actionQueued = false;
        this.menuChoice++;
        animCode = -1;
        this.hoverSlot = -1;
        this.animFrames = 0;
        bonusScore = 0;
        switch (this.menuChoice) {
        case 0:
            animCode = 13;
            break;
        case 1:
            animCode = 14;
            break;
        case 2:
            animCode = 11;
            break;
        case 3:
            animCode = 12;
            break;
        case 4:
            animCode = 15;
            break;
        default:
            break;
        }
        // timeLimit is the open-play frame count after which update2 may call handleSelect(false).
        // Case 4 instead starts bonusScore at 60, so updateCamera skips its opening pan, and
        // queues an action straight away.
        switch (this.menuChoice) {
        case 0:
        case 1:
            this.timeLimit = 600;
            this.dragDy = 2700;
            break;
        case 2:
        case 3:
            this.timeLimit = 200;
            this.dragDy = 900;
            break;
        case 4:
            bonusScore = 60;
            this.cooldown = 6;
            this.actionQueued = true;
            this.timeLimit = 10000000;
            break;
        default:
            break;
        }
        dragTotal = -1;
        hasWon = true;
        hasPaused = true;
        gameTick = -1;
        focusCar = null;
        activeCard.setPosition(150, 220);
        // Even menuChoice values give side 0 the ball, odd values give side 1.
        activeTeam = this.menuChoice & 1;
        activeCars = allSlots[activeTeam];
        // placeCars reads currentSide and deckSize, so both must be set before a round starts.
        placeCars(true);
        this.currentScreen.setSide(0);
        this.awayGoalie.setSide(1);
        this.currentScreen.state = 0;
        this.awayGoalie.state = 0;
        frames = 0;
        battleMode = 0;
        bestScore = 150;
        bestPlayTime = 150;
        crashed = false;
        debugMode = false;
        activeKind = 0;
        this.dragSpeed = 0;
        allyFlag = false;
        enemyFlag = false;
        allyFlag = false;
        // Clears per-side flags; carFlags must be at least 2 by 4 and lapFlags at least 2 long.
        for (int i = 0; i < 2; i++) {
            for (int y = 0; y < 4; y++) {
                carFlags[i][y] = 0;
            }
            lapFlags[i] = 0;
        }
        if (this.menuChoice == 4) {
            startRound();
        }
        this.ballMoving = false;
        this.flashTimers[1] = 0;
        this.flashTimers[0] = 0;
        // Random extra time before the open-play limit is reached. With timeLimit 600, nextInt() %
        // 60 lies in -59..59, its absolute value in 0..59, so dragDx falls in 120..179. timeLimit
        // must be at least 10 here, or the modulus divides by zero.
        this.dragDx = Math.abs(random.nextInt() % (this.timeLimit / 10)) + 120;
        // The loop length comes from row 0, so row 1 of both tables must be at least as long.
        for (int i = 0; i < this.nameTable[0].length; i++) {
            this.nameTable[0][i] = this.nameTable[1][i] = null;
            this.flagTable[0][i] = this.flagTable[1][i] = 0;
        }
    }

    /**
     * Returns false when the two sides' scores (actionFlag for side 0, cpuScore for side 1) count
     * as level. In mode 4 or arena state 3 this is a plain comparison; in arena state 1, or when
     * bit 0 of Arena.flags is clear, the answer is always true. Otherwise each score gets its
     * player's index added, and a tie is broken by doubling terms: with scores 1 and 2 and indices
     * 2 and 1, the sums 3 and 3 tie, then 1+4 and 4+1 tie again, so false is returned.
     */
    public final boolean canAdvance() {
        if (this.mode == 4 || this.arena.getState() == 3) {
            if (this.actionFlag == this.cpuScore) {
                return false;
            }
            return true;
        } else {
            if (this.arena.getState() == 1) {
                return true;
            }
            if ((Arena.flags & 1) == 0) {
                return true;
            }
            Player2 player1 = this.arena.players[0];
            Player2 player2 = this.arena.players[1];
            int i = this.actionFlag + player1.index;
            int j = this.cpuScore + player2.index;
            if (i == j) {
                i = this.actionFlag + player1.index * 2;
                j = this.cpuScore * 2 + player2.index;
            }
            if (i == j) {
                return false;
            }
            return true;
        }
    }

    /**
     * Builds labels from each arena player's list of eleven name ids. Entry 0 goes to
     * currentScreen or awayGoalie and entries 1–10 go to heroes or awayPlayers 0–9; each stats row
     * holds six values from Arena.statOf with the id itself in slot 6.
     */
    public final void loadCars() {
        String names[] = new String[11];
        String names2[] = new String[11];
        int stats[][] = new int[11][7];
        int stats2[][] = new int[11][7];
        for (int i = 0; i < 11; i++) {
            names[i] = Arena.nameOf(this.arena.players[0].nameIds[i]);
            names2[i] = Arena.nameOf(this.arena.players[1].nameIds[i]);

            for (int y = 0; y < 6; y++) {
                stats[i][y] = Arena.statOf(this.arena.players[0].nameIds[i], y);
                stats2[i][y] = Arena.statOf(this.arena.players[1].nameIds[i], y);
            }
            stats[i][6] = this.arena.players[0].nameIds[i];
            stats2[i][6] = this.arena.players[1].nameIds[i];
        }

        for (int i = 0; i < 10; i++) {
            heroes[i].setLabel(names[i + 1], stats[i + 1], 0);
            awayPlayers[i].setLabel(names2[i + 1], stats2[i + 1], 1);
        }

        this.currentScreen.setLabel(names[0], stats[0], 0);
        this.awayGoalie.setLabel(names2[0], stats2[0], 1);
    }

    /**
     * Fills formationSlots[def] with four in-play player indices, searching from 8, 9, 5 and 2 in
     * turn and wrapping modulo 10 past any removed player (state -3). The second pick also skips
     * the first, so if 8 is removed and 9 is in play, slot 0 becomes 9 and slot 1 moves on to 0.
     * At least two of players 0–9 must be in play, or the searches never end.
     */
    public final void assignSlots(Sprite[] p, int def) {

        int pflag = 8;
        while (p[pflag].state == -3) {
            pflag = (pflag + 1) % 10;
        }
        formationSlots[def][0] = pflag;
        pflag = 9;
        while (p[pflag].state == -3 || pflag == formationSlots[def][0]) {
            pflag = (pflag + 1) % 10;
        }

        formationSlots[def][1] = pflag;

        pflag = 5;
        while (p[pflag].state == -3) {
            pflag = (pflag + 1) % 10;
        }
        formationSlots[def][2] = pflag;

        pflag = 2;
        while (p[pflag].state == -3) {
            pflag = (pflag + 1) % 10;
        }
        formationSlots[def][3] = pflag;
    }

    /** Sets the state of every field player of both sides that is still in play (-3 means removed). */
    public static final void setState2(int state) {
        for (int z = 0; z < 10; z++) {
            if (heroes[z].state != -3) {
                heroes[z].state = state;
            }
            if (awayPlayers[z].state != -3) {
                awayPlayers[z].state = state;
            }
            // State 4 also clears active on all twenty players, removed ones included.
            if (state == 4) {
                heroes[z].active = false;
                awayPlayers[z].active = false;
            }
        }
    }

    /**
     * Returns the index (0–9) of the player with non-negative state closest to the ball, or -1
     * when none qualifies or every distance is 10000 or more. Strict comparison means a tie keeps
     * the lower index.
     */
    public final int findNearest(Sprite[] p) {
        int pat = -1;
        int bestpower = 10000;
        for (int i = 0; i < 10; i++) {
            if (p[i].state < 0) {
                continue;
            }
            int k = activeCard.distanceTo(p[i]);
            if (k < bestpower) {
                bestpower = k;
                pat = i;
            }
        }

        return pat;
    }

    /**
     * Starts a 30-tick restart in mode 4 for side p. When it expires, update2 puts the ball at the
     * nearest corner and gives play to p.
     */
    public final void beginCarRace(Sprite[] p) {
        playSound(5);

        animCode = 5;
        this.langIndex = battleMode;
        this.cars = p;
        battleMode = 4;
        this.delay = 30;
        allyFlag = true;
        cameraFollow = true;
        lastCar = activeCard.hitBy;
    }

    /** Starts the restart after the ball left over a side line. @param quick When true, plays the sound and sets the delay. */
    public final void beginReturn(Sprite[] p, boolean quick) {
        // quick is false only when the caller plays its own sound; the delay then keeps whatever
        // value it already had.
        if (quick) {
            playSound(5);
            animCode = 4;
            this.delay = 30;
        }
        this.langIndex = battleMode;
        this.cars = p;
        battleMode = 5;
        allyFlag = true;
        // update2 uses this x to choose the side line (0 or 302) and this y as the restart height.
        this.extraLives = activeCard.x;
        this.gameSpeed = activeCard.y;
        // enemyFlag is raised only when the exit x lies strictly between 0 and 300 and the exit y
        // is below 0 or above 220.
        if (this.extraLives > 0 && this.extraLives < 300 && (this.gameSpeed < 0 || this.gameSpeed > 220)) {
            enemyFlag = true;
        }
        lastCar = activeCard.hitBy;
    }

    /**
     * Starts a 15-tick restart. With flag true it enters mode 9 and sets boost from 5: when the
     * arena's active player owns the side of the player at activeIndex, difficulty2 0 halves it to
     * 2 and difficulty2 2 doubles it to 10, and for the other side the two cases swap. With flag
     * false it enters mode 8.
     */
    public final void beginSelect(Sprite[] p, boolean flag) {
        playSound(5);

        this.langIndex = battleMode;
        this.cars = p;
        this.delay = 15;
        if (flag) {
            animCode = 3;
            activeCars = this.cars;
            battleMode = 9;
            ballLost = true;
            boost = 5;
            if (this.arena.activePlayer == this.arena.players[activeCars[activeIndex].side]) {
                if (difficulty2 == 0) {
                    boost >>= 1;
                } else if (difficulty2 == 2) {
                    boost <<= 1;
                }
            } else if (difficulty2 == 0) {
                boost <<= 1;
            } else if (difficulty2 == 2) {
                boost >>= 1;
            }
        } else {
            animCode = 2;
            battleMode = 8;
        }

    }

    /**
     * Eases the camera toward the current point of interest and derives the screen offsets
     * (dragBias/dragOffset) from it.
     */
    public final void updateCamera() {

        // The pan target is chosen in priority order, and only the first matching case applies.
        int j;
        int tx;

        // During the first 60 ticks of a round the x target rises linearly from 0 to 150 << 8; at
        // bonusScore 30 it is 30 * 256 * 150 / 60 = 19200, which is 75 << 8. At bonusScore 0 or 1
        // the eased values snap to the target so the pan starts without lag, and at 59 the queued
        // action is set.
        if (bonusScore < 60) {
            j = (bonusScore << 8) * 150 / 60;
            tx = activeCard.fixedY;
            if (bonusScore <= 1) {
                dragAccel = j;
                dragLimit = tx;
                dragBias = (dragAccel - dragLimit) * 3 >> 9;
                dragOffset = (dragAccel + dragLimit) * 3 >> 10;
            }
            if (bonusScore == 59) {
                this.cooldown = 6;
                this.actionQueued = true;
            }
        } else if (hasLost) {
            j = activeCard.fixedX;
            tx = 9344;
        } else if (battleMode == 9 || this.currentScreen.state == 10 || this.awayGoalie.state == 10) {
            j = activeCard.fixedX;
            tx = activeCars[0].toScreen(404) << 8;
        } else if (focusCar != null && focusCar.state == 4) {
            j = focusCar.fixedX;
            tx = focusCar.fixedY;
        } else if (this.screenId == 501
                && (this.hoverSprite != null || this.focusSprite != null)) {
            if (this.hoverSprite != null) {
                j = this.hoverSprite.fixedX;
                tx = this.hoverSprite.fixedY;
            } else {
                j = this.focusSprite.fixedX;
                tx = this.focusSprite.fixedY;
            }
        } else if (this.screenId == 501 && this.ballMoving) {
            j = this.ballX;
            tx = this.ballY;
        } else if (activeCard.target != null) {
            // Aims ahead of the ball in the direction the target faces; facing is scaled by 32
            // into the angle units used by Sprite.sin and Sprite.cos.
            j = activeCard.fixedX + (Sprite.sin(32 * (activeCard.target.facing - 2)) << 2);
            tx = activeCard.fixedY + (Sprite.cos(32 * (activeCard.target.facing - 2)) << 2);
        } else if (delay > 0 && battleMode == 10) {
            j = bulletCooldown;
            tx = enemyCooldown;
        } else {

            j = activeCard.fixedX;
            tx = activeCard.fixedY;

        }
        // Easing along x: a gap above 10 first closes by a quarter, then a gap still above 5
        // closes by a fifth, and a smaller gap moves one unit per tick. A gap of 100 becomes 75
        // and then 60 in one call.
        if (java.lang.Math.abs(j - dragAccel) > 10) {
            dragAccel += j - dragAccel >> 2;
        }
        if (java.lang.Math.abs(j - dragAccel) > 5) {
            dragAccel += (j - dragAccel) / 5;
        } else {
            if (j > dragAccel) {
                dragAccel++;
            }
            if (j < dragAccel) {
                dragAccel--;
            }
        }
        // Easing along y closes a third of a large gap, a fifth of a medium one, or one unit.
        if (java.lang.Math.abs(tx - dragLimit) > 10) {
            dragLimit += (tx - dragLimit) / 3;
        } else if (java.lang.Math.abs(tx - dragLimit) > 5) {
            dragLimit += (tx - dragLimit) / 5;
        } else {
            if (tx > dragLimit) {
                dragLimit++;
            }
            if (tx < dragLimit) {
                dragLimit--;
            }
        }

        if (dragAccel < 0) {
            dragAccel = 0;
        }
        if (dragLimit < 0) {
            dragLimit = 0;
        }
        // Projects the fixed-point camera point onto the screen and then centres it: with both
        // values at 150 << 8 = 38400, dragBias is 0 and dragOffset is 76800 * 3 >> 10 = 225,
        // before half the screen size is taken off each.
        dragBias = (dragAccel - dragLimit) * 3 >> 9;
        dragOffset = (dragAccel + dragLimit) * 3 >> 10;
        dragBias -= screenWidth >> 1;
        dragOffset -= screenHeight >> 1;

    }

    /**
     * The formation row for the side given by currentSide is switched to deckSize, and the other
     * side keeps its row. Each formation row si lists x, y pairs, which are mirrored as 100 minus
     * the value before scale; players 9 down to 0 take the pairs in order with si as their row, so
     * the pairs of a formation must total exactly ten.
     */
    public final void placeCars(boolean first) {
        if (currentSide == 0) {
            this.menuRows = this.deckSize;
        } else {
            this.cpuTurns = this.deckSize;
        }
        int si = 0;
        int pi = 0;

        for (int i = 9; i >= 0; i--) {
            heroes[i].place(scale(100 - this.formations[this.menuRows][si][pi], 100, 300),
                    scale(100 - this.formations[this.menuRows][si][pi + 1], 200, 440), (byte) si, 0,
                    first);

            pi += 2;
            if (pi >= this.formations[this.menuRows][si].length) {
                si++;
                pi = 0;
            }
        }

        si = 0;
        pi = 0;
        for (int i = 9; i >= 0; i--) {
            awayPlayers[i].place(scale(100 - this.formations[this.cpuTurns][si][pi], 100, 300),
                    scale(100 - this.formations[this.cpuTurns][si][pi + 1], 200, 440), (byte) si, 1,
                    first);

            pi += 2;
            if (pi >= this.formations[this.cpuTurns][si].length) {
                si++;
                pi = 0;
            }
        }
    }

    /**
     * One game tick. Returns comboActive in every path except an active restart, which returns
     * false.
     */
    public final boolean update2() {
        // Hover and focus targets are cleared each tick unless dirty keeps them.
        if (!this.dirty) {
            this.hoverSprite = null;
            this.focusSprite = null;
            this.ballMoving = false;
        }
        keyHeld[1] = keyHeld[0] = overtook[1] = overtook[0] = false;

        // Applies removals queued in lastPressed: the player is marked -3, the Arena slot row for
        // a human side gets column 7 set to 2, the four formation slots are chosen again and
        // dealCounts counts the removal.
        for (int j = 0; j < 2; j++) {
            if (lastPressed[j] >= 0) {
                allSlots[j][lastPressed[j]].state = -3;
                if (this.arena.players[j].isHuman()) {
                    int row = Arena.findRow(allSlots[j][lastPressed[j]].type);
                    if (row != -1) {
                        Arena.slotTable[row][7] = 2;
                    }
                }
                lastPressed[j] = -1;
                assignSlots(allSlots[j], j);
                dealCounts[j]++;
            }
        }
        if (this.isLandscape) {
            resetRound();
            this.isLandscape = false;
        }
        // Re-places and relabels both sides, then passes the arena the elapsed share of the round
        // scaled to 50; with dragStartY 300 and timeLimit 600 that is 25.
        if (this.isFullscreen) {
            placeCars(false);
            loadCars();
            this.arena.simulate(this.arena.players[0], this.arena.players[1], this.dragStartY * 50 / this.timeLimit,
                    this.actionFlag, this.cpuScore);
            this.isFullscreen = false;
        }
        if (battleMode == 2) {
            if (--this.delay == 0) {
                handleSelect(true);
            }
            this.ballLost = false;
            this.dragging = false;
        }
        // Modes 2 and 3 freeze play; mode 2 only counts down until handleSelect(true) runs.
        if (battleMode == 3 || battleMode == 2) {
            return this.comboActive;
        }
        if (activeCars != null) {
            benchPlayers = activeCars;
        }
        // Restart modes: the ball keeps moving but stays clamped, and nothing else in open play
        // runs until delay reaches 0.
        if (battleMode >= 4) {
            this.delay--;

            activeCard.step();
            // keep the ball inside the playing area
            if (activeCard.x < -30) {
                activeCard.fixedX = -30 << 8;
            }
            if (activeCard.x > 330) {
                activeCard.fixedX = 330 << 8;
            }
            if (activeCard.y < -30) {
                activeCard.fixedY = -30 << 8;
            }
            if (activeCard.y > 470) {
                activeCard.fixedY = 470 << 8;
            }
            if (activeCard.y < -3) {
                activeCard.fixedY = -9 << 8;
            }
            if (activeCard.y > 443) {
                activeCard.fixedY = 443 << 8;
            }

            // In mode 7 a ball outside x 134–167 has its last horizontal step undone and its
            // horizontal speed cleared.
            if (battleMode == 7) {
                if (activeCard.x <= 133 || activeCard.x > 167) {
                    activeCard.fixedX -= activeCard.velX;

                    activeCard.velX = 0;
                }
            } else if (activeCard.toScreen(activeCard.y) > 443 && activeCard.velX > 0
                    && Math.abs(activeCard.x - 130) < 6 || activeCard.velX < 0 && Math.abs(activeCard.x - 170) < 6) {
                if (activeCard.power >> 8 < 32) {
                    activeCard.velX = activeCard.velX >> 3;
                }
            }
            if (battleMode >= 8) {
                activeItem.refresh(true);
                activeItem.age++;
            }
            // battleMode goes back to the mode saved in langIndex before the mode just ended is
            // handled, and a saved mode of 1 also calls restartPlay.
            if (this.delay <= 0) {
                int previousMode = battleMode;
                battleMode = this.langIndex;
                clearSelections();
                switch (previousMode) {
                case 4:
                    // The ball goes to the nearest corner: at x 80 and y 460 it is placed at (0,
                    // 439).
                    currentLevel = activeCard.x < 150 ? 0 : 299;
                    spawnY = activeCard.y < 220 ? 0 : 439;
                    activeCard.setPosition(currentLevel, spawnY);
                    setState2(8);
                    activeCars = this.cars;
                    if (this.langIndex == 1) {
                        restartPlay();
                    }
                    break;
                // The side opposite cars takes the restart on the side line the ball crossed.
                case 5:
                    currentLevel = this.extraLives < 150 ? 0 : 302;
                    if (this.cars == heroes) {
                        activeCars = awayPlayers;
                    } else {
                        activeCars = heroes;
                    }
                    if (activeCard.y < 0) {
                        activeCard.y = 1;
                    }
                    if (activeCard.y >= 440) {
                        activeCard.y = 440 - 1;
                    }
                    activeCard.setPosition(currentLevel, this.gameSpeed);
                    setState2(6);
                    if (this.langIndex == 1) {
                        restartPlay();
                    }
                    break;
                // The ball goes to x 150 in the half it was in, and control passes to the children
                // of activeItem.
                case 6:
                    activeCard.setPosition(150, activeCard.y > 220 ? 405 : 35);
                    setState2(-6);
                    activeItem.state = -6;
                    benchPlayers = activeCars = activeItem.children;
                    activeCard.target = activeItem;
                    if (this.langIndex == 1) {
                        restartPlay();
                    }
                    break;

                // choice holds dragTotal from the goal check. A value of 0 adds to actionFlag and
                // gives the kick-off to awayPlayers; any other value adds to cpuScore and gives it
                // to heroes. dragSpeed starts at plus or minus 65 and is brought one step nearer
                // to 0 each open-play tick.
                case 7:
                    addMessage(activeCard.type, this.choice);
                    this.focusCar = this.focusItem;
                    this.actionQueued = false;
                    if (this.choice == 0) {
                        this.actionFlag++;
                        gameTick = 0;
                        activeCars = awayPlayers;
                        this.dragSpeed = 65;
                        this.rowSeed = 0;
                        if (hasLost) {
                            cellStates[this.gridSize - this.deadEnemies] = 1;
                        }
                    } else {
                        this.cpuScore++;
                        gameTick = 1;
                        activeCars = heroes;
                        this.dragSpeed = -65;
                        this.rowSeed = 0;
                        if (hasLost) {
                            cellStates[this.gridSize * 2 - this.hitSpanRight] = 1;
                        }
                    }
                    activeCard.setPosition(150, 220);
                    setState2(4);
                    this.currentScreen.state = 0;
                    this.awayGoalie.state = 0;
                    hasWon = true;
                    hasPaused = true;
                    if (this.langIndex == 1) {
                        restartPlay();
                    }
                    this.goalScored = true;
                    break;

                // The saved mode is already restored, so a ball more than 64 away from activeItem
                // just resumes that mode; otherwise activeItem takes the ball and play returns to
                // mode 0.
                case 8:
                    if (activeCard.distanceTo(activeItem) > 16 * 4) {
                        break;
                    }
                    activeCard.setPosition(activeItem.x, activeItem.y);
                    setState2(0);
                    activeItem.state = 13;
                    activeItem.frame = 23;
                    activeItem.age = 0;
                    crashed = true;
                    battleMode = 0;
                    break;

                case 9:
                    activeCars = this.cars;
                    activeCars[activeIndex].active = false;
                    activeCard.setPosition(150, activeCars[activeIndex].toScreen(367));
                    setState2(10);
                    this.currentScreen.state = 10;
                    this.awayGoalie.state = 10;
                    this.currentScreen.age = 0;
                    this.awayGoalie.age = 0;
                    battleMode = 0;
                    break;

                // The angle falls by 32 per row from 192 at row 0, and the ball goes back to the
                // point saved by beginSwap.
                case 10:
                    activeItem.angle = 192 - activeItem.row * 32;
                    activeCard.setPosition(bulletCooldown >> 8, enemyCooldown >> 8);
                    setState2(-7);
                    break;

                default:
                    break;
                }
            }
            return false;
        }
        bonusScore++;
        this.dragStartY++;
        // The frame count used for the time limit advances only while heroes[0] is not in state 4
        // and neither dragging nor ballLost is set; every 300 frames both lapBest values are
        // redrawn.
        if ((heroes[0].state != 4)
                && (!this.dragging && !this.ballLost)) {
            frames++;
            if (frames % 300 == 0) {
                lapBest[0] = Math.abs(randomInt(4));
                lapBest[1] = Math.abs(randomInt(4));
            }
        }
        // With step 10, bestScore goes 150, 160, 170, 180, where the gap of 30 flips the sign, so
        // it swings between 120 and 180; step 15 for bestPlayTime gives the same range.
        bestScore += this.bobSpeedX;
        if (java.lang.Math.abs(bestScore - 150) > 20) {
            this.bobSpeedX = -this.bobSpeedX;
        }
        bestPlayTime += this.bobSpeedY;
        if (java.lang.Math.abs(bestPlayTime - 150) > 20) {
            this.bobSpeedY = -this.bobSpeedY;
        }
        activeCard.step();

        updateState();
        // Inside the end lines the only exit is over a side line at x below 0 or above 302.
        if (activeCard.y >= 0 && activeCard.y < 440) {
            if (activeCard.x < 0 || activeCard.x > 302) {
                beginReturn(benchPlayers, true);
            }
        } else {

            // Past an end line. dragTotal defaults to the side that scores at the bottom end, g is
            // the bounce-back height 439 << 8 = 112384, and pp is the entry-10 sprite of the side
            // defending that end.
            dragTotal = 1 - activeTeam;

            int g = 112384;

            Sprite pp;

            if (activeCard.y < 0) {
                dragTotal = activeTeam;
                g = 0;
                pp = allSlots[0][10];
            } else {
                pp = allSlots[1][10];
            }
            // ball crossed the end line between the posts
            boolean f = activeCard.x >= 150 - 23 && activeCard.x <= 150 + 23
                    && activeCard.power >> 8 < 32;

            // Outside the posts: for each end, if the side defending it holds benchPlayers the
            // attackers get a corner; otherwise the defenders get a 10-tick mode 6 restart from
            // their entry-10 sprite.
            if (!f) {

                if (activeCard.y <= 220) {
                    if (allSlots[1 - activeTeam] == benchPlayers) {
                        beginCarRace(allSlots[activeTeam]);
                    } else {
                        playSound(5);
                        animCode = 4;
                        this.langIndex = battleMode;
                        battleMode = 6;
                        this.delay = 10;
                        activeItem = allSlots[1 - activeTeam][10];
                        allyFlag = true;
                        enemyFlag = true;
                        lastCar = activeCard.hitBy;
                    }
                } else {

                    if (allSlots[activeTeam] == benchPlayers) {
                        beginCarRace(allSlots[1 - activeTeam]);
                    } else {
                        playSound(5);
                        animCode = 4;
                        this.langIndex = battleMode;
                        battleMode = 6;
                        this.delay = 10;
                        activeItem = allSlots[activeTeam][10];

                        allyFlag = true;
                        enemyFlag = true;
                        lastCar = activeCard.hitBy;
                    }
                }

            } else {
                // A slow ball between x 131 and 170 scores unless pp is blocking within 20 px, in
                // which case the ball is sent back out at x 150 with random values. On a goal,
                // sound 1 plays when the scoring side matches currentSide and sound 2 otherwise.
                if (activeCard.x > 130 && activeCard.x <= 170 && activeCard.power >> 8 <= 29) {
                    if (pp.blockTimer > 0 && java.lang.Math.abs(activeCard.x - pp.x) < 20) {
                        activeCard.spawn(150, activeCard.y < 220 ? 110 : 330, 2048,
                                GameCanvas.instance.arena.nextRandom() % 25, GameCanvas.instance.arena.nextRandom() & 1,
                                false, 0);
                        pp.blockTimer = 0;
                    } else {

                        int i = 2;

                        if (currentSide == 0 && dragTotal == 0) {
                            i = 1;
                        }

                        if (currentSide != 0 && dragTotal == 1) {
                            i = 1;
                        }

                        playSound(i);

                        animCode = 0;
                        lastCar = activeCard.hitBy;
                        this.langIndex = battleMode;
                        choice = dragTotal;
                        battleMode = 7;
                        this.delay = 9;
                    }
                } else {
                    // Any other ball past the line is put back on it and its vertical speed is
                    // reversed at 65 percent: a velY of 1000 becomes -650.
                    activeCard.fixedY = g;
                    activeCard.velY = -(activeCard.velY * 65) / 100;
                }

            }
        }

        if (this.rowSeed > 0) {
            this.rowSeed--;
        }
        // Once open-play frames pass timeLimit plus dragDx (600 + 150 = 750, for example),
        // handleSelect(false) runs only while the ball is between y 90 and 350.
        if (battleMode == 0 && frames > this.timeLimit + this.dragDx) {
            if (activeCard.y > 90 && activeCard.y < 350) {
                handleSelect(false);
            }
        }
        if (this.dragSpeed < 0) {
            this.dragSpeed++;
        } else if (this.dragSpeed > 0) {
            this.dragSpeed--;
        }
        return this.comboActive;
    }

    /**
     * Starts a 40-tick mode 10 restart for the side opposite player, only while the ball is
     * outside the middle band of y 110 to 330. The item becomes the player in that side's
     * formation slot 2, and player's fixed position is saved for the camera and for placing the
     * ball when the mode ends.
     */
    public final void beginSwap(Sprite player) {

        if (!(activeCard.y > 110 && activeCard.y < 330)) {
            playSound(5);
            animCode = 6;
            int side = 1 - player.side;
            this.langIndex = battleMode;
            battleMode = 10;
            this.cars = allSlots[side];

            activeCars = this.cars;
            activeItem = this.cars[formationSlots[side][2]];
            bulletCooldown = player.fixedX;
            enemyCooldown = player.fixedY;

            delay = 40;
            crashed = true;
            debugMode = false;
            lastCar = player;
        }

    }

}
