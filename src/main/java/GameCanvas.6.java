/*
 * Runs one match screen: each frame, updateFrame places a camera for each side from the ball,
 * updates both teams' actors, recomputes one player per team's target and picks which player
 * chases the ball. The other methods draw the bottom row of four charge buttons, dotted aiming
 * lines and colour gradients, and load or release the sprites and images for a match. The ball,
 * teams, lineup, phase and camera arrays are static and shared with the actors. loadMatchResources
 * must run before actors draw, because it attaches their animations. markButton and hudDirty set
 * the flags that refreshHud and drawButtons consume.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    public Game game;
    public boolean active;
    public boolean visible;
    public boolean ready;
    public static Graphics graphics;
    /**
     * Field initialisers run once at construction, so these keep the size the canvas reported
     * then.
     */
    public int screenW = getWidth();
    public int screenH = getHeight();
    public Image buffer;
    public int counter;
    public int highlightActive = 0;
    public int volume = 75;
    public int difficulty = 2;
    public byte[] spriteData;
    public int timer;
    public int tick;
    public int frame;
    public int delay;
    public int index;
    public int count;
    public int selectedButton;
    public Image buttonsImage;
    public byte[] buttonsData;
    public int[][] table;
    public int[][] charge;
    public int[][] maxCharge;
    public byte[] iconsData;
    public Image iconsImage;
    /**
     * Per team: a nonzero entry stops updateFrame from handing that team's chasing role to a new
     * player.
     */
    public int[] teamLock = {0, 0};
    public boolean hudDirty;
    public static int frameCounter;
    public static int phase;
    public static Actor[] homeTeam;
    public static Actor[] awayTeam;
    public static Actor[][] sides;
    public Actor homeKeeper;
    public Actor awayKeeper;
    public static Actor ball;
    public static int attackingSide;
    public static Actor[] lineup;
    public static Actor[] altLineup;
    public static int kickTargetX;
    public int readyCount = 0;
    public static int lineupIndex = 0;
    /**
     * Indexed by side 0 and 1 and rewritten on every updateFrame call.
     */
    public static int[] cameraX = new int[2];
    public static int[] cameraY = new int[2];
    public static int[] cameraZoom = new int[2];
    /**
     * Indexed by team; updateFrame uses column 1 as the lineup index of the player who receives
     * the ball once everyone is in place.
     */
    public static int[][] formationSlots = {{0, 0, 0, 0}, {0, 0, 0, 0}};
    /**
     * Per team; each sending-off lowers the number of ready players updateFrame waits for.
     */
    public static int[] sentOff = new int[2];
    public boolean highlighted;
    public Actor[] drawOrder;
    public int activeTeam;
    public int viewTop;
    /**
     * Indexed by zoomLevel; updateFrame gives entry 1 to the side of the team that is not active.
     */
    public int[] zoomOffsets = {-20, -10, 0};
    public int[] sideOffsets = {20, 20};
    public boolean kickoffPending = false;
    public boolean kickoffStarted = false;
    /**
     * The three button arrays are indexed by button 0 to 3.
     */
    public boolean[] buttonDirty = {false, false, false, false};
    public boolean[] buttonEmpty = {false, false, false, false};
    public boolean[] buttonPressed = {false, false, false, false};
    public int viewHeight;
    public Image cesped;
    /**
     * drawDottedLine reads five consecutive entries starting at paletteType, so paletteType must
     * stay between 0 and 5.
     */
    public static final int[] PALETTE = {35071, 4500223, 8965375, 13430527, 16777215, 16720675, 16733782, 16740464,
            16759996, 16777215};
    public static int paletteOffset = 0;
    public static int paletteType = 0;
    /**
     * Column 2 is set in loadMatchResources as a spread of 8.8 fixed-point values.
     */
    public int[][] particles = new int[30][3];
    public SpriteSet homeSprites;
    public SpriteSet awaySprites;
    public SpriteSet keeperSprites;
    public SpriteSet ballSprites;
    public Image shadowImage;
    public Image ballShadowImage;
    public Image goalImage;
    public byte[] goalData;
    public Actor selectedActor;
    public int[] awayColors;
    public boolean aiming;
    public int aimX;
    public int aimY;
    public int aimPower;
    public int loadCycle = 0;
    public Image loadingImage;
    public boolean fullRefill;
    public boolean partialRefill;
    public int setupMode;
    public byte[][] markerRamps;
    public int zoomLevel;
    public static int gradientStepR;
    public static int gradientStepG;
    public static int gradientStepB;
    public Image titleImage;
    public Image homeMarkers;
    public Image awayMarkers;
    public TeamData teamData;

    public final void updateFrame() {
        setupTeam(activeTeam, setupMode);
        // The active team's side takes the chosen zoom offset and the other side takes the middle
        // one, e.g. activeTeam 1 and zoomLevel 0 give sideOffsets {-10, -20}.
        sideOffsets[0] = activeTeam == 0 ? zoomOffsets[zoomLevel] : zoomOffsets[1];
        sideOffsets[1] = activeTeam == 0 ? zoomOffsets[1] : zoomOffsets[zoomLevel];
        // While a keeper holds the ball, both cameras use a fixed Y of 220 instead of the ball's.
        int ballY = ball.posY;
        if (ball.owner == homeKeeper || ball.owner == awayKeeper) {
            ballY = 220;
        }
        for (int side = 0; side < 2; side++) {
            // Ball X 150 gives 300 and 210 gives 310; integer division truncates toward zero.
            cameraX[side] = 300 + (ball.posX - 150) / 6;
            if (attackingSide == side) {
                cameraY[side] = 220 + ballY;
                // depth maps ballY 0 to 150 and 440 to 0, e.g. ballY 220 gives 75.
                int depth = (440 - ballY) * 150 / 440;
                if (sides[side] == altLineup) {
                    cameraZoom[side] = 140 + sideOffsets[side] + 10;
                    cameraY[side] = cameraY[side] - (250 - depth * 2);
                } else {
                    // The clamp runs before the offset. For ballY 220: cameraY 440, depth 75, so
                    // cameraY becomes -10 + 440 - 50 = 380 and zoom becomes 105 plus the side
                    // offset.
                    if (cameraY[side] > 620) {
                        cameraY[side] = 620;
                    }
                    cameraY[side] = -10 + cameraY[side] - (200 - depth * 2);
                    cameraZoom[side] = 30 + depth + sideOffsets[side];
                }
            } else {
                // The defending side mirrors the attacking one. X has no 300 base, Y is centred on
                // ballY - 220 and depth grows with ballY. For ballY 220: cameraY becomes 10 + 0 +
                // 50 = 60 and zoom becomes 30 + 52 plus the side offset.
                cameraX[side] = (ball.posX - 150) / 6;
                cameraY[side] = ballY - 220;
                int depth = ballY * 150 / 440;
                if (sides[side] == altLineup) {
                    cameraZoom[side] = 140 + sideOffsets[side] + 10;
                    cameraY[side] = cameraY[side] + (250 - depth * 2);
                } else {
                    if (cameraY[side] < -180) {
                        cameraY[side] = -180;
                    }
                    cameraY[side] = 10 + cameraY[side] + (200 - depth * 2);
                    cameraZoom[side] = 30 + depth * 7 / 10 + sideOffsets[side];
                }
            }
        }
        // A kick is pending when the current lineup actor is in state 10 or 11 and has arrived,
        // while either keeper is in mode -10.
        kickoffPending = (lineup[lineupIndex].state == 10 || lineup[lineupIndex].state == 11) && lineup[lineupIndex].arrived
                && (homeKeeper.mode == -10 || awayKeeper.mode == -10);
        if (kickoffPending) {
            aiming = true;
            // The aim starts at the kick target X and the actor's Y projected to 440, both in 8.8
            // fixed point, with power reset.
            aimX = kickTargetX << 8;
            aimY = lineup[lineupIndex].projectY(440) << 8;
            aimPower = 0;
            kickoffStarted = false;
        }
        // Only outfield indices 0 to 9 are updated here; keepers are handled through track below.
        // Once a home actor in state 13 or phase 8 and above is seen, each away actor at that
        // index and after has a positive state reset to 0 before it updates.
        boolean freezeAway = false;
        boolean freezeHome = false;
        for (int n = 0; n < 10; n++) {
            if (homeTeam[n].state == 13 || phase >= 8) {
                freezeAway = true;
            }
            homeTeam[n].update();
            if (freezeAway && awayTeam[n].state > 0) {
                awayTeam[n].state = 0;
            }
            awayTeam[n].update();
            // An away actor in state 13 raises both flags. freezeHome then blocks the home chaser
            // assignment further down.
            if (awayTeam[n].state == 13 || freezeHome) {
                freezeAway = true;
                freezeHome = true;
            }
        }
        homeKeeper.track(ball);
        awayKeeper.track(ball);
        highlighted = false;
        // one player of each team has its target recomputed per frame
        int slot = frameCounter % 10;
        if (slot == 0) {
            readyCount = 0;
        }
        Actor home = homeTeam[slot];
        home.targetX = home.computeTarget(false);
        home.targetY = home.computeTarget(true);
        if (home.state == 4 && home.arrived) {
            readyCount++;
        }
        Actor away = awayTeam[slot];
        away.targetX = away.computeTarget(false);
        away.targetY = away.computeTarget(true);
        if (away.state == 4 && away.arrived) {
            readyCount++;
        }
        int kicker = formationSlots[lineup[9].team][1];
        // All outfield players must be ready, e.g. 18 when each side has one player sent off. The
        // frame then returns to phase 0 and the kicker gets the ball.
        if (readyCount >= 20 - sentOff[0] - sentOff[1] && lineup[kicker].state == 4) {
            setPhase(0);
            ball.giveTo(lineup[kicker]);
        }
        // Outside phase 1, each team that does not hold the ball may get a new chaser. The nearest
        // player is looked up only in phase 0; in other phases nearest stays -1 and nothing
        // changes. A keeper holding the ball forces phase 0 instead.
        if (phase != 1) {
            if (ball.owner != homeKeeper && ball.owner != awayKeeper) {
                if (ball.owner == null || ball.owner.team != 0) {
                    int nearest = -1;
                    if (phase == 0) {
                        nearest = findNearestPlayer(homeTeam);
                    }
                    // The home chaser also waits while the ball owner is busy. The old chaser is
                    // cleared by resetting every non-negative state to 0, and negative states are
                    // left alone.
                    if (nearest != -1 && !freezeHome && teamLock[0] == 0 && (ball.owner == null || !ball.owner.busy)
                            && homeTeam[nearest].state == 0) {
                        for (int n = 0; n < 10; n++) {
                            if (homeTeam[n].state >= 0) {
                                homeTeam[n].state = 0;
                            }
                        }
                        homeTeam[nearest].state = 2;
                    }
                }
                if (ball.owner == null || ball.owner.team != 1) {
                    int nearest = -1;
                    if (phase == 0) {
                        nearest = findNearestPlayer(awayTeam);
                    }
                    // The away side resets only positive states and has no busy-owner check.
                    if (nearest != -1 && !freezeAway && teamLock[1] == 0 && awayTeam[nearest].state == 0) {
                        for (int n = 0; n < 10; n++) {
                            if (awayTeam[n].state > 0) {
                                awayTeam[n].state = 0;
                            }
                        }
                        awayTeam[nearest].state = 2;
                        return;
                    }
                }
            } else {
                setPhase(0);
            }
        }
    }

    // partial bubble sort by depth, at most two passes per call
    public final void sortByDepth() {
        int passes = 0;
        boolean swapped;
        do {
            passes++;
            swapped = false;
            for (int n = 0; n < 22; n++) {
                // Depth is screenX + screenY, and n + 1 reaches 22, so drawOrder needs at least 23
                // entries. Order left unfinished by the two passes is completed over later calls
                // if positions stay the same.
                if (drawOrder[n + 1].screenX + drawOrder[n + 1].screenY < drawOrder[n].screenX + drawOrder[n].screenY) {
                    swapped = true;
                    Actor tmp = drawOrder[n + 1];
                    drawOrder[n + 1] = drawOrder[n];
                    drawOrder[n] = tmp;
                }
            }
        } while (swapped && passes < 2);
    }

    public final void refreshHud() {
        // The flag is cleared before drawing, so one markButton or state change costs one redraw.
        if (!hudDirty) {
            return;
        }
        hudDirty = false;
        drawHud();
        drawButtons();
    }

    public final void markButton(int button, boolean pressed) {
        // Indices 0 to 3 mark one button, and any value of 4 or more marks all four; a negative
        // index is out of range.
        if (button < 4) {
            buttonDirty[button] = true;
            buttonPressed[button] = pressed;
            return;
        }
        buttonDirty[0] = true;
        buttonDirty[1] = true;
        buttonDirty[2] = true;
        buttonDirty[3] = true;
        buttonPressed[0] = pressed;
        buttonPressed[1] = pressed;
        buttonPressed[2] = pressed;
        buttonPressed[3] = pressed;
    }

    public final void drawButton(int button) {
        // Charge is divided by an eighth of the maximum in 8.8 fixed point, plus one: charge 50 of
        // 100 gives 12800 / 3200 + 1 = 5. A full charge gives 9, clamped to 8. A nonzero charge
        // needs a nonzero maximum.
        int level = charge[activeTeam][button] == 0 ? 0
                : (charge[activeTeam][button] << 8) / (maxCharge[activeTeam][button] << 8 >> 3) + 1;
        if (level > 8) {
            level = 8;
        }
        if (level < 0) {
            level = 0;
        }
        // An empty button that is already drawn as empty is not redrawn.
        if (level == 0 && buttonEmpty[button]) {
            return;
        }
        int width = frameWidth(buttonsData, 0);
        int height = frameHeight(buttonsData, 0);
        // Four buttons share five gaps, and any remainder rounds the gap up. Width 32 on a
        // 176-wide screen gives 48 / 5 = 9; 173 is not 176, so the gap becomes 10, and button 2
        // sits at x = 10 + 42 * 2 = 94.
        int gap = (screenW - width * 4) / 5;
        if (gap * 5 + width * 4 != screenW) {
            gap++;
        }
        int x = gap + (width + gap) * button;
        int y = screenH - (height + 8);
        y += 5;
        setClipArea(0, y, screenW - width, height);
        if (level != 0) {
            drawFrame(buttonsImage, x, 0, button, 0, buttonsData);
            // The fill icon (frame 4 + button) shows from the bottom up in eighths of the height:
            // with height 32, level 5 shows 7 * 4 = 28 pixels.
            drawFrameClipped(iconsImage, x, y, 4 + button, iconsData, 24576, x,
                    y + height - (level + 2) * (height >> 3), width, (level + 2) * (height >> 3));
            buttonEmpty[button] = false;
        } else {
            drawFrame(buttonsImage, x, 0, button, 0, buttonsData);
            // Frame 4 is laid over an empty button and frame 5 over a highlighted or pressed one.
            drawFrame(buttonsImage, x, 0, 4, 0, buttonsData);
            buttonEmpty[button] = true;
        }
        if (highlightActive != 0 && button == selectedButton) {
            drawFrame(buttonsImage, x, 0, 5, 0, buttonsData);
        }
        // The button's symbol (icon frame 12 + button) is always drawn last, on top.
        drawFrame(iconsImage, x, 0, 12 + button, 0, iconsData);
    }

    public final void drawButtonBackground(int button) {
        int width = frameWidth(buttonsData, 0);
        int height = frameHeight(buttonsData, 0);
        // Uses the same layout as drawButton, so the panel lines up with the button drawn over it.
        int gap = (screenW - width * 4) / 5;
        if (gap * 5 + width * 4 != screenW) {
            gap++;
        }
        int x = gap + (width + gap) * button;
        int y = screenH - (height + 8);
        setFillMode(1);
        y += 4;
        // The panel covers the button plus the gaps on both sides, from four pixels below the row
        // top to the screen bottom, with white one-pixel lines above it and on the last row.
        fillArea(8021368, (width + gap) * button, y, width + 2 * gap, screenH - y);
        fillArea(16777215, (width + gap) * button, y - 1, width + 2 * gap, 1);
        fillArea(16777215, (width + gap) * button, screenH - 1, width + 2 * gap, 1);
        y++;
        setClipArea(0, y, screenW - width, height);
        drawFrame(buttonsImage, x, 0, button, 0, buttonsData);
        if (buttonPressed[button]) {
            drawFrame(buttonsImage, x, 0, 5, 0, buttonsData);
        } else {
            drawFrame(buttonsImage, x, 0, 4, 0, buttonsData);
        }
        drawFrame(iconsImage, x, 0, 12 + button, 0, iconsData);
    }

    public final void drawButtons() {
        // fullRefill tops up all four charges on every call, and partialRefill only buttons 1 to
        // 3.
        if (fullRefill) {
            for (int n = 0; n < 4; n++) {
                charge[activeTeam][n] = maxCharge[activeTeam][n];
            }
        } else if (partialRefill) {
            for (int n = 1; n < 4; n++) {
                charge[activeTeam][n] = maxCharge[activeTeam][n];
            }
        }
        for (int n = 0; n < 4; n++) {
            // A dirty button is repainted with its pressed look once, then its flags are cleared,
            // so a press shows for one redraw.
            if (buttonDirty[n]) {
                drawButtonBackground(n);
                buttonDirty[n] = false;
                buttonPressed[n] = false;
            }
            drawButton(n);
        }
    }

    public final void setViewClip(int x, int y, int width, int height) {
        // The clip is reset to the view band before the intersection, so no drawing leaves the
        // band from viewTop down viewHeight rows.
        graphics.setClip(x, viewTop, screenW, viewHeight);
        graphics.clipRect(x, y, width, height);
    }

    public final boolean isVisible(int x, int y, int width, int height) {
        // Strict comparisons: a rectangle that only touches the screen edge or the view band
        // counts as not visible.
        if (x + width > 0 && x < screenW && y + height > viewTop && y < viewHeight + viewTop) {
            return true;
        }
        return false;
    }

    // dotted line with cycling palette colours, in 8.8 fixed point
    public final void drawDottedLine(int steps, int x0, int y0, int x1, int y1) {
        int divisor = steps;
        // Zero steps are treated as one to avoid dividing by zero.
        if (steps == 0) {
            divisor = 1;
        }
        int startX = x0 << 8;
        int endX = x1 << 8;
        int startY = y0 << 8;
        int endY = y1 << 8;
        int colorShift = 0;
        for (int step = 0; step <= divisor; step += 10) {
            graphics.setColor(PALETTE[paletteType + (paletteOffset + colorShift) % 5]);
            for (int dot = 0; dot < 5; dot++) {
                // Each dot sits at fraction min(dot + step, divisor) of the way along. With 23
                // steps the last group draws dots 20 to 23 and repeats 23. The per-step delta is
                // divided before multiplying, so it rounds down in 8.8.
                graphics.fillRect(startX + (endX - startX) / divisor * (dot + step > divisor ? divisor : dot + step) >> 8,
                        startY + (endY - startY) / divisor * (dot + step > divisor ? divisor : dot + step) >> 8, 2, 2);
            }
            // Java's remainder keeps the sign, so the shift runs 0, 4, 8, 7, 6, 5, 9 and on,
            // moving back one colour per group; paletteOffset++ then shifts the whole line per
            // call.
            colorShift = 5 + (colorShift - 1) % 5;
        }
        paletteOffset++;
    }

    public final void drawGradient(int y, int height, int bands, int red, int green, int blue) {
        int bandHeight;
        // Band height is rounded up when bands - 1 bands of the larger size still fit. Height 100
        // with 3 bands gives 34, 34 and a last band of 32.
        if (((bandHeight = height / bands) + 1) * (bands - 1) <= height) {
            bandHeight++;
        }
        for (int band = 0; band < bands - 1; band++) {
            fillArea((red << 16) + (green << 8) + blue, 0, y + band * bandHeight, screenW, bandHeight);
            // The static gradient steps must be set first. Channels are not clamped, so the steps
            // must keep each one within 0 to 255.
            red += gradientStepR;
            green += gradientStepG;
            blue += gradientStepB;
        }
        fillArea((red << 16) + (green << 8) + blue, 0, y + (bands - 1) * bandHeight, screenW,
                height - (bands - 1) * bandHeight);
    }

    public final void loadMatchResources() {
        titleImage = null;
        loadingImage = null;
        // The title and loading images are dropped before the match images load. Each
        // advanceLoading after a resource moves the loading display on.
        System.gc();
        showLoading(7);
        cesped = loadImage("/cesped3");
        // Any exception stops the remaining loads silently and leaves the later fields as they
        // were.
        try {
            SpriteSet.rampData = new byte[][]{{0, 0, -1}, {3, 1, 108}, {-84, 15, 17}, {111, 0, 0}, {100, -53, -11},
                    {60, -124, -58}, {-15, 92, 28}, {-65, 74, 23}};
            // each kit colour followed by a darker shade at three quarters
            int[] colors = new int[8];
            for (int n = 0; n < 4; n++) {
                int blue = teamData.kits[0].colors[n] & 0xff;
                int green = (teamData.kits[0].colors[n] & 0xff00) >> 8;
                int red = (teamData.kits[0].colors[n] & 0xff0000) >> 16;
                colors[2 * n] = teamData.kits[0].colors[n];
                // Each channel is scaled by 3 >> 2, e.g. 200 becomes 150.
                colors[2 * n + 1] = 3 * red >> 2 << 16 | 3 * green >> 2 << 8 | 3 * blue >> 2;
            }
            SpriteSet.palette = colors;
            SpriteSet.basePath = "/";
            // SpriteSet's static fields are set just before each build, and palette is swapped
            // between the home and away builds, so the order of these steps matters.
            homeSprites = new SpriteSet(0, 0);
            int[] homeColors = teamData.kits[0].colors;
            awayColors = teamData.kits[1].colors;
            int homeRed1 = (homeColors[1] & 0xff0000) >> 16;
            int awayRed1 = (awayColors[1] & 0xff0000) >> 16;
            int homeRed2 = (homeColors[2] & 0xff0000) >> 16;
            int awayRed2 = (awayColors[2] & 0xff0000) >> 16;
            int homeGreen1 = (homeColors[1] & 0xff00) >> 8;
            int awayGreen1 = (awayColors[1] & 0xff00) >> 8;
            int homeGreen2 = (homeColors[2] & 0xff00) >> 8;
            int awayGreen2 = (awayColors[2] & 0xff00) >> 8;
            int homeBlue1 = homeColors[1] & 0xff;
            int awayBlue1 = awayColors[1] & 0xff;
            int homeBlue2 = homeColors[2] & 0xff;
            int awayBlue2 = awayColors[2] & 0xff;
            // straightDiff compares colours 1 and 2 of the two kits directly, and crossDiff
            // compares them swapped. Identical kits give 0, below the threshold of 128.
            int straightDiff = Math.abs(homeRed1 - awayRed1) + Math.abs(homeGreen1 - awayGreen1)
                    + Math.abs(homeBlue1 - awayBlue1) + Math.abs(homeRed2 - awayRed2)
                    + Math.abs(homeGreen2 - awayGreen2) + Math.abs(homeBlue2 - awayBlue2);
            int crossDiff = Math.abs(homeRed1 - awayRed2) + Math.abs(homeGreen1 - awayGreen2)
                    + Math.abs(homeBlue1 - awayBlue2) + Math.abs(homeRed2 - awayRed1)
                    + Math.abs(homeGreen2 - awayGreen1) + Math.abs(homeBlue2 - awayBlue1);
            // kits too alike: the away team switches to its alternative colours
            if (straightDiff < 128 || crossDiff < 128) {
                awayColors = teamData.kits[1].altColors;
            }
            // Marker colours come from colours 1 and 3, taken after any swap, so away markers
            // follow the kit actually used.
            teamData.kits[0].markerColors[0] = homeColors[1];
            teamData.kits[0].markerColors[1] = homeColors[3];
            teamData.kits[1].markerColors[0] = awayColors[1];
            teamData.kits[1].markerColors[1] = awayColors[3];
            homeMarkers = null;
            awayMarkers = null;
            // The same marker data is loaded once per team and tinted with that team's colours.
            homeMarkers = createTintedImage(loadData("/marcadores.png"), markerRamps, teamData.kits[0].markerColors);
            awayMarkers = createTintedImage(loadData("/marcadores.png"), markerRamps, teamData.kits[1].markerColors);
            for (int n = 0; n < 4; n++) {
                int blue = awayColors[n] & 0xff;
                int green = (awayColors[n] & 0xff00) >> 8;
                int red = (awayColors[n] & 0xff0000) >> 16;
                colors[2 * n] = awayColors[n];
                colors[2 * n + 1] = 3 * red >> 2 << 16 | 3 * green >> 2 << 8 | 3 * blue >> 2;
            }
            SpriteSet.palette = colors;
            SpriteSet.basePath = "/";
            System.gc();
            awaySprites = new SpriteSet(0, 0);
            System.gc();
            // The away set takes the home set's frame and animation tables; only its images come
            // from the away palette.
            awaySprites.frameData = homeSprites.frameData;
            awaySprites.frameOffsetsX = homeSprites.frameOffsetsX;
            awaySprites.frameOffsetsY = homeSprites.frameOffsetsY;
            awaySprites.frameSizes = homeSprites.frameSizes;
            awaySprites.modules = homeSprites.modules;
            awaySprites.animations = homeSprites.animations;
            awaySprites.images = awaySprites.images;
            awaySprites.imageCount = awaySprites.imageCount;
            awaySprites.sequences = homeSprites.sequences;
            awaySprites.durations = homeSprites.durations;
            awaySprites.flags = homeSprites.flags;
            System.gc();
            // Outfield indices 0 to 9 get team sprites. Index 10 of both teams shares one keeper
            // set, built after rampData is cleared.
            for (int n = 0; n < 10; n++) {
                homeTeam[n].animation = new SpriteAnimation(homeSprites);
                homeTeam[n].animation.setAnimation(0);
                awayTeam[n].animation = new SpriteAnimation(awaySprites);
                awayTeam[n].animation.setAnimation(0);
            }
            SpriteSet.rampData = (byte[][]) null;
            advanceLoading();
            SpriteSet.basePath = "/goalie";
            keeperSprites = new SpriteSet(0, 0);
            homeTeam[10].animation = new SpriteAnimation(keeperSprites);
            homeTeam[10].animation.setAnimation(0);
            awayTeam[10].animation = new SpriteAnimation(keeperSprites);
            awayTeam[10].animation.setAnimation(0);
            advanceLoading();
            SpriteSet.basePath = "/ball";
            ballSprites = new SpriteSet(0, 0);
            ball.animation = new SpriteAnimation(ballSprites);
            ball.animation.setAnimation(0);
            ball.effectImage = loadImage("/bola_sfx");
            ball.effectData = loadData("/bola_sfx.cor");
            advanceLoading();
            goalImage = loadImage("/goal");
            advanceLoading();
            goalData = loadData("/goalCor.cor");
            advanceLoading();
            shadowImage = loadImage("/shadow");
            advanceLoading();
            ballShadowImage = loadImage("/ballShadow");
            advanceLoading();
            for (int n = 0; n < particles.length; n++) {
                // Spread over 0 to 40 in 8.8 fixed point: n = 15 gives 20 << 8 = 5120.
                particles[n][2] = n * 40 / particles.length << 8;
            }
        } catch (Exception e1) {}
        // Runs after the catch, so it is cleared even when loading fails.
        selectedActor = null;
    }

    public final void releaseMatchResources() {
        // loadCycle counts releases and wraps within 0 to 7.
        loadCycle++;
        loadCycle &= 7;
        // Every entry, keepers included, loses its animation and effect references so the
        // following gc can reclaim the sprite sets.
        if (homeTeam != null) {
            for (int n = 0; n < homeTeam.length; n++) {
                homeTeam[n].animation = null;
                homeTeam[n].effectImage = null;
                homeTeam[n].effectData = null;
            }
        }
        if (awayTeam != null) {
            for (int n = 0; n < awayTeam.length; n++) {
                awayTeam[n].animation = null;
                awayTeam[n].effectImage = null;
                awayTeam[n].effectData = null;
            }
        }
        ball.animation = null;
        homeSprites = null;
        awaySprites = null;
        keeperSprites = null;
        ballSprites = null;
        goalImage = null;
        shadowImage = null;
        ballShadowImage = null;
        System.gc();
    }
}
