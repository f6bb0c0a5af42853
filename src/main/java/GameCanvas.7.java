/*
 * Draws one frame of a top-down, isometric sports scene and its score bar onto a MIDP Canvas,
 * using the shared static Graphics. renderScene is the per-frame entry point and runs a fixed
 * order: tiled background, pitch markings, shadows, pass and shot aim bars, sprites, goal
 * overlays, falling particles, a black wipe, and drawHud last. Field positions are fixed point
 * with 8 fraction bits, and projectX/projectY turn them into pixels after subtracting the
 * dragBias/dragOffset scroll. Text drawing relies on setTextStyle, which caches the last style and
 * only swaps glyph sets or system fonts when the style changes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public
class GameCanvas extends Canvas implements Runnable {
public Game game;
public static GameCanvas instance;
public boolean running2;
public boolean paused;


public static Graphics graphics;
/**
 * Read once when the object is built, so the canvas size is what it reported at that moment.
 */
public int screenWidth = getWidth();

public int screenHeight = getHeight();

public Image backBuffer;
public int inputKey;

public int difficulty = 2;
public byte[] textBytes;
public byte[] tileData;

public static final int[] ROW_OFFSETS = {
                                         2, 5, 8, 10, -6
};
public int bottomBarY;
public int cursorColumn;public int panelY;


public int boxX;
public int boxY;
public int boxWidth;
public String[] messageLines;
public String title;
public String currentText;
public int healthMax;
public int ammo2;
public byte[] spriteSheetData;
public Image spriteSheet;
public byte[] iconFrames;
public static int frames;
public static int battleMode;
public static Player[] heroes;
public static Player[][] allSlots;
public static Player activeCard;
public static Player[] activeCars;
public byte actionFlag;
public byte cpuScore;
public static int bobY;
public static int activeIndex = 0;
public boolean hasPending;
public int cooldown;
public int timeLimit;
public int periodSeconds;
public int dragDy;
public int dragLimit;
public int dragBias;
public int dragOffset;
public Player[] allPieces;
public int currentSide;
public boolean fadeOut = false;
public int clipY2;
public int menuChoice;
public boolean dragging = false;
public int bottomY;
public Image cardImage;

public static int moveResult = 0;

public static boolean attacked = false;

/**
 * Thirty falling particles, each holding fixed-point x, y and z in slots 0, 1 and 2; they move and
 * respawn in renderScene when fadeOut is set.
 */
public int[][] particleData = new int[30][3];

public Image hudImage;
public Image ballShadowImage;
public Image cursorImage;
public byte[] goalData;
public Player focusItem;
public boolean hudVisible = false;
public Player hoverSprite = null;
public Player focusSprite = null;
public boolean ballMoving;
public int ballX;
public int ballY;
public int ballZ;
public boolean clipped;
public static int bobRadius;

/**
 * End point in field fixed point that drawSprite spreads the active player's action trail toward.
 */
public int targetX = 0;public int targetY = 0;public int targetZ = 0;

public boolean initialized;
public byte[] fontGlyphs;
public Image fontWhite;
public Image backgroundImage;
public Image gameOverImage;
public Image fontWhiteB;
public int fontColor;
/**
 * Style cache for setTextStyle; anything that swaps the glyph set or font without going through
 * setTextStyle leaves this value stale.
 */
public int lastSelected;
public int boxX2;
public int boxY2;
public int boxWidth2;
public int boxHeight2;
public Font font;
public Image dialogImage;
public byte[] glyphData;
/**
 * 1 after setFont selects a system Font, 2 after setGlyphSet selects a bitmap glyph image.
 */
public int fontType;
public int lineHeight;
public int charOffset;

public int charSpacing;
public int cellWidth2;
public Image cardsImage;
public Image awayMarker;
public byte[] mapBuffer;
public Image minimapImage;
public byte[] minimapData;
public Arena arena;
public int mode;
public byte[] cellStates;
/**
 * cellStates holds two rows of gridSize entries each: the first row at indices 0..gridSize-1 and
 * the second row right after it.
 */
public int gridSize;


public final void renderScene() {
fillRect(9024009, 0, clipY2, screenWidth, bottomY);

int imgWidth = cardImage.getWidth();
int imgHeight = cardImage.getHeight();

// Java's % keeps the sign, so with a 32-pixel tile and projectX(0,0) = -50 the remainder is -18
// and startX is -50. Tiles then fall at -50, -18, 14 and so on, and the loop's extra two tiles of
// margin still cover the whole screen.
int startX = -imgWidth + projectX(0, 0) % imgWidth;
int startY = -imgHeight + projectY(0, 0) % imgHeight;

clipTo(0, 0, screenWidth, screenHeight);

        for (int row = 0; row < screenHeight + imgHeight * 2; row += imgHeight) {
            for (int col = 0; col < screenWidth + imgWidth * 2; col += imgWidth) {
                graphics.drawImage(cardImage, startX + col, startY + row, 20);
            }
    }

clipped = true;

clipTo(0, 0, screenWidth, screenHeight);

//Chama a função pra desenhar o campo
drawOutline(0, 0, 300, 440);
// The field is 300 by 440 units and the halfway line sits at 220. The goal sprite frames below are
// centred on x = 38400, which is 150 units in fixed point.
drawLine(0, 220, 300, 220);

int halfH = getSpriteHeight(goalData, 3) >> 1;
// The shift binds looser than the minus, so this halves three quarters of the sprite width: a
// width of 40 gives (40 - 10) >> 1 = 15.
int halfW = getSpriteWidth(goalData, 3) - (getSpriteWidth(goalData, 3) >> 2) >> 1;

drawSpriteFrame(cursorImage, projectX(38400, 0) - halfW, projectY(38400, 0) - (halfH + (halfH >> 1)), 0, goalData);
drawSpriteFrame(cursorImage, projectX(38400, 0) - halfW, projectY(38400, 0) - (halfH + (halfH >> 1)), 1, goalData);

// A negative height draws the goal box outward, behind the line at y = 0, while the far goal uses
// +12 past y = 440.
drawOutline(130, 0, 40, -12);
drawOutline(130, 440, 40, 12);


clipTo(0, 0, screenWidth, screenHeight);
drawLine(4, 0, 0, 4);
drawLine(296, 0, 300, 4);
drawLine(4, 440, 0, 436);
drawLine(296, 440, 300, 436);
drawOutline(60, 0, 180, 90);
drawOutline(105, 0, 90, 35);
drawOutline(60, 350, 180, 90);
drawOutline(105, 405, 90, 35);

// Centre circle at (150, 220) units. The two partial arcs below are drawn around the penalty spots
// at 73 and 367 units, covering only the angles that lie outside the boxes.
graphics.drawArc(projectX(38400, 56320) - 75, projectY(38400, 56320) - 37, 150, 75, 0, 360);

graphics.fillArc(projectX(38400, 56320) - 4, projectY(38400, 56320) - 2, 8, 4, 0, 360);
graphics.drawArc(projectX(38400, 18688) - 75, projectY(38400, 18688) - 37, 150, 75, 175, 123);

graphics.fillArc(projectX(38400, 18688) - 4, projectY(38400, 18688) - 2, 8, 4, 0, 360);
graphics.drawArc(projectX(38400, 93952) - 75, projectY(38400, 93952) - 37, 150, 75, 352, 123);
graphics.fillArc(projectX(38400, 93952) - 4, projectY(38400, 93952) - 2, 8, 4, 0, 360);

drawBackground();

for (int k = 0; k < allPieces.length; k++) {
        // Pieces with a role of 0 or more always get a shadow. A piece with a negative role gets
        // one only when both of its possible clip rectangles are on screen.
        if (allPieces[k].role >= 0 || isInView(projectX(allPieces[k].x, allPieces[k].y) - 6, projectY(allPieces[k].x, allPieces[k].y) - 7, 13, 15) && isInView(projectX(allPieces[k].x, allPieces[k].y) - 10, projectY(allPieces[k].x, allPieces[k].y) - 11, 21, 23)) {
            drawSpriteStatus(allPieces[k], allPieces[k].role >= 0 ? 12 : 8);
                     }
    }

// A focused sprite takes priority over a hovered one. The branch below leaves out index 10 of
// either team's slots.
Player target = focusSprite != null ? focusSprite : hoverSprite;

if ((activeCard.passTarget != null) && target != null && target != allSlots[0][10] && target != allSlots[1][10]) {
        clipTo(0, 0, screenWidth, screenHeight);
// Subtracting z >> 8 lifts each end of the bar by the piece's height, so it links the drawn bodies
// rather than their ground points.
drawGradientBar(target.passQuality(activeCard.passTarget), projectX(activeCard.passTarget.x, activeCard.passTarget.y), projectY(activeCard.passTarget.x, activeCard.passTarget.y) - (activeCard.passTarget.z >> 8), projectX(target.x, target.y), projectY(target.x, target.y) - (target.z >> 8));
} else if (ballMoving) {
  clipTo(0, 0, screenWidth, screenHeight);
if (dragging) {
               int px = projectX(activeCard.x, activeCard.y);
int py = projectY(activeCard.x, activeCard.y) - (activeCard.z >> 8);
int ex = projectX(ballX, ballY);
int ey = projectY(ballX, ballY) - (ballZ >> 8);
if (activeCars == allSlots[currentSide]) {
moveResult = 5;
} else {
 // The goal mouth spans 130 to 170 units. The test asks whether the ball's x lies in that span but
 // outside bobY ± bobRadius.
 if (170 > ballX >> 8 && 130 < ballX >> 8 && (bobY - bobRadius > ballX >> 8 || bobY + bobRadius < ballX >> 8)) {
moveResult = 5;
} else {
moveResult = 0;
}
}

// Draws a full-quality bar across bobY - bobRadius to bobY + bobRadius, on the line that
// sideY(440) picks for the active team.
drawGradientBar(100, projectX((bobY - bobRadius) << 8, activeCars[activeIndex].sideY(440) << 8), projectY((bobY - bobRadius) << 8, activeCars[activeIndex].sideY(440) << 8), projectX((bobY + bobRadius) << 8, activeCars[activeIndex].sideY(440) << 8), projectY((bobY + bobRadius) << 8, activeCars[activeIndex].sideY(440) << 8));
// The value this block stores is the one still in moveResult once the branch ends. For the current
// side's slots it is 0 when the ball is inside the goal span but clear of bobY ± bobRadius, and 5
// in every other case.
if (activeCars == allSlots[currentSide]) {
  if (170 > ballX >> 8 && 130 < ballX >> 8 && (bobY - bobRadius > ballX >> 8 || bobY + bobRadius < ballX >> 8)) {
moveResult = 0;
} else {
moveResult = 5;
}
}else{
moveResult = 5;
}

// Here + binds tighter than >>, so the bar stops at (ex - px) >> (1 + cellWidth2). With cellWidth2
// = 0 it ends halfway to the ball; with 1 it ends a quarter of the way.
drawGradientBar(activeCard.aimQuality(ballX >> 8, ballY >> 8), px, py, px + ((ex - px) >> 1 + cellWidth2), py + ((ey - py) >> 1 + cellWidth2));
} else {
if ((activeCard.passTarget != null)) {
// While attacked is set and something is hovered, the aim bar starts from that hovered sprite
// instead of the active card.
if (attacked && hoverSprite != null) {
drawGradientBar(hoverSprite.aimQuality(ballX >> 8, ballY >> 8), projectX(hoverSprite.x, hoverSprite.y), projectY(hoverSprite.x, hoverSprite.y) - (hoverSprite.z >> 8), projectX(ballX, ballY), projectY(ballX, ballY) - (ballZ >> 8));
} else {
  drawGradientBar(activeCard.aimQuality(ballX >> 8, ballY >> 8), projectX(activeCard.x, activeCard.y), projectY(activeCard.x, activeCard.y) - (activeCard.z >> 8), projectX(ballX, ballY), projectY(ballX, ballY) -
(ballZ >> 8));
}
}

}}

// Sprites are drawn only after every shadow and aim bar, so they appear on top of them.
for (int k = 0; k < allPieces.length; k++) {
                     int pieceX = allPieces[k].x;
int pieceY = allPieces[k].y;
                    if (isInView(projectX(pieceX, pieceY), projectY(pieceX, pieceY), 12, 24)) {
drawSprite(allPieces[k]);
}
}

if ((activeCard.passTarget != null)) {
focusItem = activeCard.passTarget;
}
// Goal frames 2 and 3 redraw the far goal above the sprites. Frames 0 and 1 redraw the near goal
// only when the active card is behind the goal line, at posY < 0, so the goal covers it.
drawSpriteFrame(cursorImage, projectX(33280, 112640) - 15, projectY(38400, 112640) - (halfH) - 12, 2, goalData);
drawSpriteFrame(cursorImage, projectX(33280, 112640) - 15, projectY(38400, 112640) - (halfH) - 12, 3, goalData);
if (activeCard.posY < 0 && (activeCard.posX < 130 || activeCard.posY < -12)) {
drawSpriteFrame(cursorImage, projectX(38400, 0) - halfW, projectY(38400, 0) - (halfH + (halfH >> 1)), 0, goalData);
}
              if (activeCard.posY < 0 && activeCard.posX < 170) {
drawSpriteFrame(cursorImage, projectX(38400, 0) - halfW, projectY(38400, 0) - (halfH + (halfH >> 1)), 1, goalData);
}
if (fadeOut) {clipTo(0, 0, screenWidth, screenHeight);
setColor(14933726);
// Every frame a particle moves -4 units in x, +2 units in y and -8 units in z. Its screen height
// uses z >> 6, so it falls faster than it drifts.
for (int k = 0;k < particleData.length;k++) {particleData[k][0] -= 1024;
particleData[k][1] += 512;particleData[k][2] -= 2048;
int px = projectX(particleData[k][0], particleData[k] [1]);
int py = projectY(particleData[k][0], particleData[k][1]) - (particleData[k][2] >> 6);if (particleData[k][2] < 0) {
// When a particle reaches the ground it leaves a 2x2 dot and respawns 40 units up (10240). Its new
// x is (dragDy >> 8) - 20 + randomInt(100) and its new y is (dragLimit >> 8) - 50 +
// randomInt(100), and the whole sum is shifted into fixed point because << binds after +.
graphics.fillRect(px - 1, py - 1, 2, 2);particleData[k][0] = ((dragDy >> 8) + 30) - 50 + randomInt(100) << 8;                              particleData[k][1] = ((dragLimit >> 8) - 50) + randomInt(100) << 8;particleData[k][2] = 10240;} else {graphics.drawLine(px, py, px + 2, py - 4);
}
}
}
drawParticles();

// Slides a black panel over the play area. At 240 pixels wide each cooldown step is worth 80
// pixels: cooldown 6 gives width 0, cooldown 4 covers the left 160 pixels, and cooldown 3 covers
// everything and raises hasPending.
if (cooldown > 0) {
                     if (cooldown == 3) {
hasPending = true;
}
clipTo(0, 0, screenWidth, screenHeight);
int slide = -screenWidth + ((screenWidth << 1) / 6) * (6 - cooldown);
int w = screenWidth;
if (slide < 0) {
w += slide;
slide = 0;
}
if (slide + w > screenWidth) {
w -= screenWidth - (slide + w);
}
graphics.setColor(0x000000);
graphics.fillRect(slide, clipY2, w, bottomY);
}
clipTo(0, 0, screenWidth, screenHeight);
clipped  = false;
drawHud();
}

public final void drawSpriteStatus(Player sprite, int i) {
int px = projectX(sprite.x, sprite.y);
int py = projectY(sprite.x, sprite.y);

if (sprite.role < 0) {int frameIdx;
              // The frame grows with height, one frame per 2500 of z and capped at 3: z = 6000
              // gives frame 2.
              if ((frameIdx = sprite.z / 2500) >= 4) {
frameIdx = 3;
}
clipTo(px - 6, py - 7, 13, 15);
// Moving the strip left by 13 pixels per frame shows only the chosen 13x15 cell through the clip.
graphics.drawImage(ballShadowImage, px - 6 - 13 * frameIdx, py - 7, 20);
} else {
clipTo(px - 10, py - 11, 21, 23);
graphics.drawImage(hudImage, px - 10, py - 11, 20);
}
}

public final void drawSprite(Player sprite) {



// Names show only for pieces whose role is not -1, and then only for the focus item or when
// hudVisible is set.
int showMarker = sprite.role != -1 && (sprite == focusItem || hudVisible) ? 1 : 0;
sprite.animation.x = projectX(sprite.x, sprite.y);
sprite.animation.y = projectY(sprite.x, sprite.y) - (sprite.z >> 8);

    // Only one ring is drawn, and the first match wins: a player-controlled piece on the current
    // side, then the hovered sprite, then the focused one.
    if (sprite.controller == 1 && currentSide == sprite.team) {
        drawSpriteFrame(minimapImage, sprite.animation.x - (getSpriteWidth(minimapData, 4) >> 1), sprite.animation.y - (getSpriteHeight(minimapData, 4) >> 1), 4, minimapData);
    } else if (sprite == hoverSprite) {
      drawSpriteFrame(minimapImage, sprite.animation.x - (getSpriteWidth(minimapData, 5) >> 1), sprite.animation.y - (getSpriteHeight(minimapData, 5) >> 1), 5, minimapData);
    } else if (sprite == focusSprite) {
drawSpriteFrame(minimapImage, sprite.animation.x - (getSpriteWidth(minimapData, 6) >> 1), sprite.animation.y - (getSpriteHeight(minimapData, 6) >> 1), 6, minimapData);
}

if (sprite == activeCard && activeCard.actionFlags != 0) {
if ((activeCard.actionFlags & 0x40) != 0) {
    int frameSel;
    int modIdx;

    // frames & 3 runs 0, 1, 2, 3, and mapping 3 to 1 makes the effect play back and forth as 0, 1,
    // 2, 1.
    if ((modIdx = frames & 3) == 3) {
        frameSel = 1;
    } else {
      frameSel = modIdx;
    }
    int half = getSpriteWidth(sprite.effectFrames, 0 + frameSel) >> 1;
    drawSpriteFrame(sprite.effectImage, sprite.animation.x - half, sprite.animation.y - half, 0 + frameSel, sprite.effectFrames);
  } else if ((activeCard.actionFlags & 0x200) != 0 || (activeCard.actionFlags & 0x1000) != 0 || (activeCard.actionFlags & 0x800) != 0) {

    int frameSel;

    int modIdx;

              if ((modIdx = frames & 3) == 3) {
        frameSel = 1;
    } else {
      frameSel = modIdx;
    }

    int half = getSpriteWidth(sprite.effectFrames, 8 + frameSel) >> 1;

    drawSpriteFrame(sprite.effectImage, sprite.animation.x - half, sprite.animation.y - half, 8 + frameSel, sprite.effectFrames);
  } else {
    if ((activeCard.actionFlags & 0x400) != 0) {
        // The centre is taken from frame 16, while the frame drawn is 16 plus the sprite's
        // direction.
        int half = getSpriteWidth(sprite.effectFrames, 16) >> 1;

      drawSpriteFrame(sprite.effectImage, sprite.animation.x - half, sprite.animation.y - half, 16 + sprite.direction, sprite.effectFrames);
    } else {

      sprite.animation.paint(graphics);
    }
  }

} else {
  sprite.animation.paint(graphics);
}
// The label width adds up the marked icon plus a one-pixel gap, then the name if it is shown. The
// result centres the whole label 35 pixels above the sprite.
int nameWidth = 0;

if (sprite.marked) {
nameWidth += getSpriteWidth(minimapData, 2) + 1;
}

int totalWidth = nameWidth;

if (showMarker != 0) { totalWidth += textWidth(sprite.name);}

int labelX = sprite.animation.x - (totalWidth >> 1);
int labelY = sprite.animation.y - 35;

if (sprite.marked) {
                     drawSpriteFrame(minimapImage, labelX, labelY, 2, minimapData);
getSpriteWidth(minimapData, 2);}

if (showMarker != 0) {
setTextStyle(sprite.highlight > 0 ? 4 : 1);
setBoxRect(0, clipY2, screenWidth, bottomY);
drawText(sprite.name, sprite.animation.x - (totalWidth >> 1) + nameWidth, labelY - lineHeight, fontColor, 24576);
}

if (sprite.role != -1 && sprite == activeCard.receiver) {
// The receiver arrow sits above the label line. When no name is drawn it drops by one line height.
drawSpriteFrame(minimapImage, sprite.animation.x, sprite.animation.y - (showMarker != 0 ? 35 : 35 - lineHeight) - 8, 7, minimapData);
}

if (sprite == activeCard && activeCard.actionFlags != 0) {
       int trailKind = -1;

if ((activeCard.actionFlags & 0x40) != 0) {
                     trailKind = 3;
} else if ((activeCard.actionFlags & 0x200) != 0 || (activeCard.actionFlags & 0x1000) != 0 || (activeCard.actionFlags & 0x800) != 0) {
trailKind = 11;
}

// trail of particles from the player towards the action target
if (trailKind != -1) {
// Each step is a quarter of the gap, so the four particles sit at 0, 1/4, 1/2 and 3/4 of the way
// toward the target.
int stepX = (targetX - activeCard.x) >> 2; int stepY = (targetY - activeCard.y) >> 2;
int stepZ = (targetZ - activeCard.z) >> 2;int trailX = sprite.x; int trailY = sprite.y;       int trailZ = sprite.z;
                    for (int step = 0; step < 4; step++) {
instance.addAnimatedParticle(trailX, trailY, trailZ, 0, 0, 0, trailKind, 4, 1);
trailX += stepX;
trailY += stepY;trailZ += stepZ;
}
}
}

// Six particles burst outward with x and y speed signs of (-,-), (0,-), (+,-), (-,+), (0,+) and
// (+,+). Each non-zero speed has a magnitude of 256 plus randomInt(128).
if (sprite.boost > 25) {instance.addParticle(sprite.x + (instance.randomInt(5) << 8), sprite.y + (instance.randomInt(5) << 8), 0, -256 - instance.randomInt(128), -256 - instance.randomInt(128), 0, 16777088, -1);
instance.addParticle(sprite.x + (instance.randomInt(5) << 8), sprite.y + (instance.randomInt(5) << 8), 0, 0, -256 - instance.randomInt(128), 0, 16777088, -1);
instance.addParticle(sprite.x + (instance.randomInt(5) << 8), sprite.y + (instance.randomInt(5) << 8), 0, 256 + instance.randomInt(128), -256 - instance.randomInt(128), 0, 16777088, -1);
instance.addParticle(sprite.x + (instance.randomInt(5) << 8), sprite.y + (instance.randomInt(5) << 8), 0, -256 - instance.randomInt(128), 256 + instance.randomInt(128), 0, 16777088, -1);
instance.addParticle(sprite.x + (instance.randomInt(5) << 8), sprite.y + (instance.randomInt(5) << 8), 0, 0, 256 + instance.randomInt(128), 0, 16777088, -1);instance.addParticle(sprite.x + (instance.randomInt(5) << 8), sprite.y + (instance.randomInt(5) << 8), 0, 256 + instance.randomInt(128), 256 + instance.randomInt(128), 0, 16777088, -1);
}
if (sprite.role == 10 && sprite.diveTime > 0) {
                       // The trail runs backward against the velocity in quarter steps. At each of
                       // the four positions the inner loop adds four identical particles, lowered
                       // by 384 times the step number.
                       int dx = -(sprite.vx >> 2);int dy = -(sprite.vy >> 2);
int dz = -(sprite.vz >> 2);int sx = sprite.x;int sy = sprite.y;int sz     = sprite.z;for (int row= 0;row < 4;row++) {
for (int col = 0; col < 4; col++) {
instance.addAnimatedParticle(sx, sy, sz - 384 * row, 0, 0, 0, 11, 4, 1);}
sx += dx;
sy += dy;sz += dz;
}
}
}

public final void drawOutline(int x, int y, int w, int h) {
drawLine(x, y, x + w, y);
drawLine(x, y, x, y + h);drawLine(x + w, y, x + w, y + h);
drawLine(x, y + h, x + w, y + h);
}public final void drawLine(int x1, int y1, int x2, int y2) {
   // Arguments are whole field units. Shifting by 8 turns them into the same fixed point that
   // projectX/projectY expect.
   int sx1 = x1 << 8;
int sx2 = x2 << 8;
int sy1 = y1 << 8;
int sy2 = y2 << 8;
setColor(0xffffff);
graphics.drawLine(projectX(sx1, sy1), projectY(sx1, sy1), projectX(sx2, sy2), projectY(sx2, sy2));
}

// isometric projection of fixed-point (8-bit fraction) field coordinates to screen
public final int projectX(int x, int y) {
// Example: (38400, 0), which is 150 units along x, gives 115200 >> 9 = 225 here and 115200 >> 10 =
// 112 in projectY, each minus its scroll offset.
return ((x - y) * 3 >> 9) - dragBias;
}public final int projectY(int x, int y) {
return ((x + y) * 3 >> 10) - dragOffset;
}
public final void drawHud() {
// barRight is the width of a team badge and barLeft the width of the clock panel. x is what is
// left on each side for a team name once the clock is centred.
drawDialog();int barLeft = getSpriteWidth(mapBuffer, 1);
int barRight = getSpriteWidth(mapBuffer, 0);int clipY = clipY2;
int x = ((screenWidth - barLeft) >> 1) - barRight;
// The band with names and scores is redrawn only while initialized is set, and the flag is cleared
// at the end. A score change has to set it again.
if (initialized) {
setTextStyle(4);setBoxRect(0, 0, screenWidth, clipY);
fillRect(0, 0, 0, screenWidth, clipY);fillRect(0xffffff, 0, clipY - 1, screenWidth, 1);
setTextStyle(1);drawSpriteFrame(cardsImage, 0, 0, 0, mapBuffer);
setBoxRect(barRight + 2, 0, x - 4, clipY);
drawText(arena.teams[0].name, 0, 0, fontColor, 24584);
setTextStyle(4);
String label = new StringBuffer().append("").append(actionFlag).toString();
// Under these options the score also shows a running total in brackets. A current score of 2 with
// a previousScore of 1 gives "2 (3)".
if (mode != 4 && (arena.getMatchType() == 2 || (Arena.options == 1)) && (Arena.options & 0x01) == 0x01) {
label = new StringBuffer().append(actionFlag).append(" (").append(arena.teams[0].previousScore + actionFlag).append(")").toString();
}
drawText(label, 0, 0, fontColor, 24585);
setTextStyle(1);
drawSpriteFrame(awayMarker, screenWidth - barRight, 0, 0, mapBuffer);
setBoxRect(barRight + x + barLeft + 2, 0, (x - 4), clipY);
drawText(arena.teams[1].name, 0, 0, fontColor, 24585);
setTextStyle(4);
String label2 = new StringBuffer().append("").append(cpuScore).toString();
if (mode != 4 && (arena.getMatchType() == 2 || (Arena.options == 1)) && (Arena.options & 0x01) == 0x01) {
  label2 = new StringBuffer().append(cpuScore).append(" (").append(arena.teams[1].previousScore + cpuScore).append(")").toString();
}
drawText(label2, 0, 0, fontColor, 24584);
initialized  = false;
}
// remaining only becomes positive once frames passes timeLimit. It then drives the extra clock row
// and the switch to style 2.
int remaining = frames - (timeLimit);setTextStyle(1);
                     if (remaining > 0) {
         drawSpriteFrame(cardsImage, x + barRight, clipY - 4, 1, mapBuffer);
}drawSpriteFrame(cardsImage, x + barRight, 0, 1, mapBuffer);

setBoxRect(x + barRight + 2, 0, barLeft, clipY);setTextStyle(frames > (timeLimit ) ? 2 : 1);

// elapsed seconds before the current period starts
int bonus = 0;
// The offsets are whole periods in seconds: 2700 is 45 minutes, 5400 is 90, 6300 is 105 and 7200
// is 120.
switch (menuChoice) {
  case 0:
    bonus = 0;
    break;
                     case 1:
                       bonus = 2700;
    break;
case 2:
    bonus = 5400;
    break;
case 3:
    bonus = 6300;
    break;
case 4:
    bonus = 7200;
    break;
default:
    break;
}
int used = (frames < (timeLimit)) ? frames : (timeLimit);
// Frames are scaled to seconds and capped at the period length. With timeLimit 1000, periodSeconds
// 2700 and frames 500 this gives 1350, or 4050 once the menuChoice 1 offset is added. timeLimit
// must not be zero, or the division throws.
int spent = (used * (periodSeconds)) / (timeLimit);
drawText(new StringBuffer().append("").append(formatTime(bonus + spent)).toString(), 0, 0, fontColor, 24586);
setTextStyle(4);
                     if (remaining > 0) {
                     setBoxRect(x + barRight + 2, (lineHeight), barLeft, clipY);
drawText(new StringBuffer().append("").append(formatTime(remaining)).toString(), 0, 0, fontColor, 24586);
}

int sideX = 0;
int sideY = 0;
int sideW = 0;
int sideH = 0;

if (battleMode == 1) {int slotW = getSpriteWidth(spriteSheetData, 42);
int slotH =   getSpriteHeight(spriteSheetData, 42);
int stepW   = getSpriteWidth(spriteSheetData, 46);
int stepH   = getSpriteHeight(spriteSheetData, 44);
                     for (int i9 = 0; i9 < gridSize; i9++) {
                     // Each cell shows frame 45 plus its state, with the first side's states on
                     // the top row and the second side's on the row below.
                     drawSpriteFrame(spriteSheet, slotW + 4 + i9 * (4 + stepW), clipY2 + ((slotH - stepH) >> 1), 45 + cellStates[i9], spriteSheetData);
drawSpriteFrame(spriteSheet, slotW + 4 + i9 * (4 + stepW), clipY2 + slotH + ((slotH - stepH) >> 1), 45 + cellStates[i9 + gridSize], spriteSheetData);
}
// Badge frames 42 and 43 swap rows so that the current side's badge always sits on top.
if (currentSide == 0) {                             drawSpriteFrame(spriteSheet, 0, clipY2, 42, spriteSheetData);
drawSpriteFrame(spriteSheet, 0, clipY2 + slotH, 43, spriteSheetData);
} else {drawSpriteFrame(spriteSheet, 0, clipY2, 43, spriteSheetData);
drawSpriteFrame(spriteSheet, 0, clipY2 + slotH, 42, spriteSheetData);
}
// A white frame marks the top row when the active slot belongs to heroes, and the bottom row
// otherwise.
drawRect(0xffffff, 0, clipY2 + slotH * ((activeCars[activeIndex] == heroes[activeIndex]) ? 0 : 1), slotW, slotH);}

setTextStyle(1);
// Leaves the text box as a one-line strip centred at half the screen width, two lines above the
// bottom edge.
setBoxRect(screenWidth >> 2, screenHeight - (lineHeight << 1), screenWidth >> 1, lineHeight);


}

public final void setTextStyle(int style) {
// Skips all work when the style is unchanged, so this runs cheaply on every text draw.
if (lastSelected == style) {
return;
}lastSelected = style;
switch (style) {
case 1:
// Styles 1 to 4 are bitmap glyph sets that differ only in their image: 11-pixel lines, first glyph
// for character 32, and 1 pixel of spacing. They leave fontColor as it was.
setGlyphSet(fontWhite, fontGlyphs, 11, 32, 1);
return;
case 2:
setGlyphSet(backgroundImage, fontGlyphs, 11, 32, 1);
return;
case 3:
setGlyphSet(gameOverImage, fontGlyphs, 11, 32, 1);
return;
case 4:
setGlyphSet(fontWhiteB, fontGlyphs, 11, 32, 1);
return;
case 5:
setFont(loadFont());
fontColor = 2113640;
return;
case 6:
setFont(loadFont());
fontColor = 5798056;
return;
case 7:
setFont(loadFont());
fontColor = 16316664;
break;
default:
break;
}
}public final Font loadFont() {
   // Asks for a plain, small, proportional system font on each call. Styles 5 to 7 differ only in
   // the fontColor that follows.
   Font created;
return created = Font.getFont(Font.FACE_PROPORTIONAL, 0, Font.SIZE_SMALL);
}public final void setBoxRect(int x, int y, int w, int h) {
// Only stores the text box. Later drawText calls are what read it.
boxX2 = x;
boxY2 = y;
boxWidth2 = w;
boxHeight2 = h;
}public final void setFont(Font font) {
                     this.font  = font;
// Line height follows the chosen Font, unlike glyph sets, which pass in a fixed value.
lineHeight = font.getHeight();
fontType  = 1;
}public final void setGlyphSet(Image img, byte[] glyphs, int lineHeight, int offset, int spacing) {
// Also overwrites lineHeight, which the HUD uses to place its second clock row and the sprite
// labels.
dialogImage  = img;
glyphData   = glyphs;
this.lineHeight = lineHeight;charOffset = offset;
charSpacing  = spacing;fontType = 2;
}

}
