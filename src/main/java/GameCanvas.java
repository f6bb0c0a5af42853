/*
 * Game canvas for a Java ME (MIDP) device. It keeps almost all game state in public fields,
 * reports a fixed 176x204 screen, and runs the game loop on its own thread. The constructor stores
 * the owning Game and publishes itself through the static instance field. run() loads assets, sets
 * assetsLoaded and then calls tick until finished is true; after that it stops music, saves and
 * destroys the MIDlet. showNotify and hideNotify ignore visibility changes until assetsLoaded is set:
 * hideNotify pauses and saves the pointer state, and showNotify clears input and asks for redraws.
 * The static initializer fills lookup tables shared by every instance.
 */

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {

   public Game game;
   /**
    * Shared canvas instance.
    * Assigned as the last step of the constructor, so it always refers to the most recently
    * constructed canvas; building a second canvas replaces it.
    */
   public static GameCanvas instance;
   public boolean running;
   public int frameDelayMs = 10;
   public int phase;
   public long startTime;
   public boolean finished;
   public boolean paused;
   public boolean needRedraw;
   public boolean needRepaint;
   /**
    * Starts at -1 and receives a copy of cursorState when hideNotify saves the pointer state.
    */
   public int savedCursor = -1;
   public int counter;
   /**
    * Becomes true only in run, after loadAssets has returned. Until then showNotify and
    * hideNotify return at once, so a show or hide during loading changes nothing.
    */
   public boolean assetsLoaded;
   /**
    * Set by hideNotify once it has saved the pointer state. While it stays true, later hides keep
    * the first saved values instead of overwriting them.
    */
   public boolean pointerSaved;
   /**
    * Chooses how the visibility callbacks act. When true, hiding sets ready and stops music. When
    * false, showing sets both needRedraw and needRepaint.
    */
   public boolean introDone;
   public boolean ready;
  /**
   * Shared drawing context used directly by drawPanel; it must be set before any drawing method
   * runs.
   */
   public static Graphics graphics;
   /**
    * Field initializers run after the Canvas constructor and before the constructor body, and
    * getWidth/getHeight are overridden below. So these always hold 176 and 204, whatever the real
    * display size is. Steps 60 and 40 reduce screenHeight by heightTrim, and each adds it back after
    * its selection.
    */
   public int screenWidth = getWidth();
   public int screenHeight = getHeight();
   public Image backBuffer;
   /** The image paint draws into; it keeps its pixels between frames. */
   public Image screenImage;
   public boolean busy2;
   public int cursorX2;
   public int cursorY3;
   public int lastKey;
	/**
	 * Chooses the paintScreen branch; the starting -1 matches no case, so nothing is drawn until
	 * it changes.
	 */
   public int paintState = -1;
   public int softKey;
   public int leftRight;
   public int upDown;
   public int numKey;
   public int softKeyRaw;
   public int leftRightKey;
   public int upDownKey;
   public int numKeyRaw;
    /**
     * Last frame's soft key: a soft-key press only counts while this is 0; every confirm and back
     * branch checks it.
     */
   public int prevSoftKey;
    /**
     * Latch for leftRight. An option change or stepValue call happens only while it is 0, and the
     * leftRightHeld counter clears it once the same direction has been held long enough.
     */
   public int prevLeftRight;
    /**
     * Latch for upDown. A selection or scroll step is applied only while it is 0, and the
     * upDownHeld counter clears it once the same step has been held long enough.
     */
   public int prevUpDown;
   public int prevNumKey;
   public boolean busy3;
   public boolean keyLocked;
   public boolean softKeysShown;
   public int highlightFlag = 0;
   public int savedHighlight;
   public int volume = 75;
   /**
    * Cycled through 0, 1 and 2 with wrap-around by handleTextBox on the volume screen
    * (layoutMode 2).
    * Indexes both the label array from textBytes entry 14 and the volume table {20, 45, 75} in
    * step 40, so it must stay within 0 to 2; the default 2 pairs with the default volume 75.
    */
   public int volumeLevel = 2;
   public boolean musicEnabled = true;
   public boolean hintsOn = true;
   public boolean gameOver;
    /**
     * Text resource passed to the Arena constructor and read by readString when drawDialog builds
     * its lines.
     */
   public byte[] textBytes;
   public byte[] cardTexts;
   public int cardCount;
   public static final int[] ROW_OFFSETS = { 2, 5, 8, 10, -6 };
   public boolean blinkPhase;
   public int scrollBarWidth;
   public int columnCount;
   public int cellCount;
   public String[] labels;
   public boolean centeredLabels;
   public String[] bottomLabels;
   public int bottomBarY;
   public int scrollBarX;
   public int scrollBarY;
   public int scrollBarHeight;
   public int menuLayout;
   public int listLeft;
   public int listTop;
   public int contentWidth;
   public int contentHeight;
   public int rowX;
   public int cursorY;
   public int listWidth;
   public int rowHeight;
   public int borderWidth;
   public int scrollPos;
   public int ammo;
   public int fuel;
   public int headerY;
   public int headerHeight;
   public String[] messageLines;
   public String title;
   public boolean levelShown;
   public boolean confirmed;
   public boolean stageShown;
   public int infoY;
   public int cardWidth;
   public int cardHeight;
   public int blinkTick;
   public String[] helpLines;
   public int animFrame;
   public String marqueeText;
   public int marqueeX;
   public int marqueeY;
   public int marqueeWidth;
   public int marqueeScroll;
   public int marqueeTextWidth;
   public boolean marqueeDirty;
   public int rightHintArea;
   public int rightHintOffset;
   public int rightHintWidth;
   public int leftHintOffset;
   public int leftHintWidth;
   public int hintDelay;
   public boolean hintsDirty;
   public boolean leftHintScrolls;
   public int leftCapWidth;
   public int tileWidth;
   public int rightCapWidth;
   public int gap;
   public int tabIndex;
   public boolean pitchShown;
   public int pitchX;
   public int pitchY;
   public int footerX;
   public int footerY;
   public int footerWidth;
   public int footerHeight;
   public boolean statsShown;
   public String[] statLabels;
   public String[] hoverStats;
   public String[] selectedStats;
   public boolean hasTabs;
   public int tabsY;
   public int tabWidth;
   public int tabHeight;
   public Image badgeImage;
   public int detailX;
   public int detailY;
   public int detailWidth;
   public int detailGap;
   public boolean hasButton;
   public boolean hoverBanner;
   public int visibleCount;
   public int menuResult;
    /**
     * Vertical step between list rows: row n is drawn n * rowStep below cursorY.
     */
   public int rowStep;
    /**
     * Horizontal text offset of the selected row's scrolling text. It decreases by 2 per update
     * and resets to listWidth once the whole text has passed.
     */
   public int rowScrollX;
    /**
     * Index of the item whose scrolling state is current; drawMenuRow restarts the scroll when
     * selectedIndex differs from it.
     */
   public int rowScrollItem;
    /**
     * Countdown before scrolling starts: 15 when the text is too wide, -1 when it fits and must
     * not scroll, 0 while scrolling.
     */
   public int rowScrollWait;
    /**
     * Pixel width of the selected row's text. Scrolling restarts once rowScrollX falls below its
     * negative.
     */
   public int rowTextWidth;
   public int menuStyle;
   public int bulletY;
   public boolean pageMode;
    /**
     * Copied into menuResult on a left press. confirmCode is the matching value for a right
     * press, where the branch uses it.
     */
   public int backCode;
   public int confirmCode;
   public int stepMode;
   public byte[] formItemsData;
   public Image formItemsImage;
   public Image iconCardsImage;
   public byte[] iconCardsData;
   public byte[] miniCardData;
   public Image miniCardImage;
   public byte[] statIconData;
   public Image statIconImage;
   public int rowFrame;
    /**
     * Hovered row index, or negative when nothing is hovered; the value 5000 makes the button
     * banner use hoverFallback instead of a row.
     */
   public int swapIndex;
   public int hoverFallback;
   public boolean mapVisible;
   public int[] rowNumbers;
   public boolean musicPlaying;
    /**
     * Requests a full repaint on the next drawMenu call; without it only the incremental updates
     * run.
     */
   public boolean dirty;
   public int lastColor;
    /**
     * leftRightHeld and upDownHeld count how many ticks leftRight and upDown have matched their latches.
     * They reach 7, clear the latch and drop back to 6, so they never grow past 7.
     */
   public int leftRightHeld;
   public int upDownHeld;
   /**
    * Eleven groups of four rows each. Every row holds an even count of values, from two up to
    * twelve, and the last row of every group is the same two values.
    */
   public byte[][][] pathPoints = { { { 41, 24, 61, 24 }, { 18, 48, 41, 53, 61, 53, 85, 47 }, { 18, 74, 41, 78, 61, 78, 85, 74 },
           { 50, 92 } }, { { 50, 19 }, { 18, 43, 41, 50, 61, 50, 85, 43 }, { 12, 72, 31, 78, 50, 78, 69, 78, 89, 72 }, { 50, 92 } },
           { { 50, 19 }, { 12, 43, 31, 50, 50, 50, 69, 50, 89, 43 }, { 18, 72, 41, 78, 61, 78, 85, 72 }, { 50, 92 } },
           { { 41, 24, 61, 24 }, { 26, 46, 50, 54, 71, 46 }, { 12, 71, 31, 77, 50, 77, 69, 77, 89, 71 }, { 50, 92 } },
           { { 29, 22, 50, 22, 72, 22 }, { 28, 55, 50, 52, 72, 55 }, { 19, 77, 42, 79, 62, 79, 86, 77 }, { 50, 92 } },
           { { 28, 25, 50, 22, 72, 25 }, { 19, 52, 42, 55, 62, 55, 86, 52 }, { 29, 77, 50, 77, 72, 77 }, { 50, 92 } },
           { { 41, 24, 61, 24 }, { 12, 45, 31, 54, 50, 46, 69, 54, 89, 45 }, { 29, 77, 50, 77, 72, 77 }, { 50, 92 } },
           { { 18, 24, 41, 22, 61, 22, 85, 24 }, { 41, 47, 61, 51 }, { 18, 72, 41, 76, 61, 76, 85, 72 }, { 50, 92 } },
           { { 50, 19 }, { 26, 46, 50, 54, 71, 46 }, { 12, 71, 28, 77, 45, 78, 55, 78, 72, 77, 89, 71 }, { 50, 92 } },
           { { 12, 20, 31, 24, 50, 26, 69, 24, 89, 20 }, { 29, 45, 50, 45, 72, 45 }, { 41, 77, 61, 77 }, { 50, 92 } },
           { { 19, 25, 42, 22, 62, 22, 86, 25 }, { 28, 55, 50, 52, 72, 55 }, { 29, 77, 50, 77, 72, 77 }, { 50, 92 } } };
   public int topIndex;
   public int selectedIndex;
    /**
     * One row per menu entry, with several text parts. cellValues is parallel: column 0 holds flag
     * bits, column 2 the chosen text part, column 3 an item reference.
     */
   public String[][] menuItems;
    /**
     * Per-row columns. Column 0 packs a limit in bits 16 to 23 and, in case 3, a zero word means
     * the row confirms directly. Column 1 goes to menuResult when the row's option changes. Column
     * 2 is the row's option index into menuItems[row]. Column 3 is the id for tryCastSkill and
     * cardDescription. Column 4, when positive, is a textBytes offset for the row's text.
     */
   public int[][] cellValues;
   public int textBoxX;
   public int textBoxY;
   public int textBoxWidth;
   public int textBoxHeight;
   public int innerX;
   public int innerY;
   public int innerWidth;
   public int innerHeight;
   public String[] hintLines;
   public int firstLine;
   public int focusLine;
   public int visibleLines;
   public boolean answeredYes;
   public int layoutMode;
   public boolean needsPaint;
   public boolean layoutDone;
   public int backAction;
   public int confirmAction;
   public int savedLeftLabel;
   public int savedRightLabel;
   public boolean defaultRedraw = true;
   public boolean key1Confirms;
   public boolean actionDone;
	/**
	 * Per-side running cooldown for each skill category, indexed by SKILL_TABLE[skill][4]; a
	 * category can be cast only while its entry is 0.
	 */
   public int[][] skillCooldowns;
	/**
	 * Holds the value skillCooldowns was given when the cooldown last started.
	 */
   public int[][] cooldownLengths;
   public byte[] playItemsData;
   public Image playItemsImage;
   public int matchEndLatch;
   public boolean sceneDirty;
   /**
    * Per team: a nonzero entry stops updateTeams from handing that team's chasing role to a new
    * player.
    */
   public int[] chaseLock = { 0, 0 };
   public int frameCount = 0;
   public boolean pauseRequested = false;
   public boolean hudStale;
   /**
    * Static fields from here on belong to the class, not to a canvas. They keep their values when
    * a new GameCanvas is built, and the constructor never resets them.
    */
   public static int periodTicks;
    /**
     * Static tick count that processScheduledEvents scales by periodSeconds and divides by timeLimit and
     * 60 to get elapsed time.
     */
   public static int frames;
   public static int matchPhase;
   public static boolean restartPending;
   public static boolean goalKickPending;
   public static boolean cornerPending;
   public int goalSide;
   public int delay;
   public Actor[] restartTeam;
    /**
     * processScheduledEvents reads indices 0 to 10 of both arrays, so each must hold at least 11
     * sprites; lineups is indexed by side 0 or 1.
     */
   public static Actor[] homeTeam;
   public static Actor[] awayTeam;
   /**
    * Indexed by side (0 or 1); updateMatch reads entry 10 of each side for the end-line checks and
    * goal-area restarts, and setOutfieldState touches only entries 0–9 of homeTeam and awayTeam.
    * Units indexed [side][slot]; findTarget scans slots 0-9 only, slot 10 is reached by direct
    * reference, and adjustRage includes it only when wide.
    */
   public static Actor[][] lineups;
   public Actor homeGoalie;
   public Actor awayGoalie;
   public static Actor matchBall;
    /**
     * activeTeam 0 means ballTeam is homeTeam and 1 means awayTeam; takerIndex picks the
     * sprite in ballTeam whose team decides how boost is scaled.
     */
   public static int activeTeam;
   public static Actor[] ballTeam;
   public static Actor[] lastBallTeam;
   public static int lastGoalSide;
   public static Random random;
   /**
    * drawDialog case 0 shows homeScore and awayScore as one line in the form "homeScore -
    * awayScore".
    * Compared as scores: homeScore counts for side 0 and awayScore for side 1 when cpuCastSkill
    * works out leading and lagging.
    */
   public byte homeScore;
   public byte awayScore;
   // The shoot-out's scored kicks of side 0 and side 1, kept out of the match score.
   public byte[] kicks;
   public static int keeperGuess;
   public static int shotAim;
   /**
    * Overwritten by loadResources from matchDifficulty, so these initial values only match the hardest
    * setting.
    * Steps added each open-play tick to keeperGuess and shotAim; the sign flips when the value
    * drifts more than 20 from 150.
    */
   public int guessStep = 10;
   public int aimStep = 15;
   public static boolean kickOffPending;
   public static boolean inShootout;
   public static boolean kickOffWait;
   public int readyCount = 0;
   public int savedPhase;
   public static int restartX;
   public static int restartY;
   public static boolean freeKickPending;
   public static Actor restartTaker;
   public static byte pressCode;
   public static boolean debugMode = false;
   public static int frameSkip = 0;
   public static int takerIndex = 0;
   public boolean lineupChanged;
   public boolean nextPeriod;
    /**
     * Indexed by side 0 and 1 and rewritten on every updateTeams call.
     */
   public static int[] teamAnchorX = new int[2];
   public static int[] teamAnchorY = new int[2];
   public static int[] teamSpread = new int[2];
   /**
    * For each side, four player indices chosen by assignSlots; beginOffside reads entry 2.
    * Indexed by team; updateTeams uses column 1 as the lineup index of the player who receives
    * the ball once everyone is in place.
    */
   public static int[][] formationSlots = { { 0, 0, 0, 0 }, { 0, 0, 0, 0 } };
   /**
    * Per-side counters, zeroed by loadResources at the start of each match.
    * Per team; each sending-off lowers the number of ready players updateTeams waits for.
    */
   public static int[] sentOffCounts = new int[2];
    /**
     * Per side, the index of a player that updateMatch removes on its next call; -1 means nothing is
     * pending.
     */
   public static int[] pendingSendOff = { -1, -1 };
   public boolean wipeCovered;
    /**
     * While wipeTimer is positive, processScheduledEvents does nothing; matchTicks acts as a tick
     * for the card-choice periods; timeLimit is a divisor and must be nonzero.
     */
   public int wipeTimer;
   public boolean wipeQueued;
   public int timeLimit;
   public int matchTicks;
   public int addedTime;
   public int periodSeconds;
   public static int scoringSide;
   public int dragSpeed;
   public int camX;
   public int camY;
   public int scrollX;
   public int scrollY;
   public Actor[] allPieces;
   public int homeFormation;
   public int awayFormation;
   public int currentSide;
   public boolean raining = false;
  /**
   * Indexed by the side of arena.matchSides[0]; loadResources compares randomInt(100) against the
   * entry to decide raining.
   */
   public int[] rainChance = { 50, 80, 40, 20, 30, 20 };
   public int viewY;
   public boolean matchOver;
   public int periodIndex;
    /**
     * beginThrowIn stores the ball's x and y here at the moment it went out, and updateMatch reuses
     * them when the restart expires.
     */
   public int outX = 0;
   public int outY = 0;
   public static boolean[] keyHeld = new boolean[2];
   public static boolean[] overtook = new boolean[2];
   public static int[] lapBest = new int[2];
    /**
     * Fixed-point x and y saved by beginOffside; the camera aims at them while delay runs in mode 10,
     * and updateMatch places the ball there when that mode ends.
     */
   public int offsideX;
   public int offsideY;
    /**
     * Indexed by spreadLevel; updateTeams gives entry 1 to the side of the team that is not active.
     */
   public int[] spreadByLevel = { -20, -10, 0 };
   public int[] sideSpread = { 20, 20 };
   public boolean penaltyReady = false;
   public boolean penaltyPending = false;
   /**
    * The three button arrays are indexed by button 0 to 3.
    * These three four-element arrays start all false.
    */
   public boolean[] buttonDirty = { false, false, false, false };
   public boolean[] buttonDrawnEmpty = { false, false, false, false };
   /**
    * showNotify loops over indices 0 to 3 of this array, so it must keep at least four entries or
    * that loop throws ArrayIndexOutOfBoundsException.
    */
   public boolean[] buttonPressed = { false, false, false, false };
   public int viewH;
   public Image grassImage;
    /**
     * drawDottedLine reads five consecutive entries starting at aimPalette, so aimPalette must
     * stay between 0 and 5.
     */
   public static final int[] palette = { 35071, 4500223, 8965375, 13430527, 16777215, 16720675, 16733782, 16740464,
           16759996, 16777215 };
   public static int paletteShift = 0;
	/**
	 * Set by tryCastSkill to 0 or 5 from each skill's distance or position test, even when
	 * checkOnly is true.
	 */
   public static int aimPalette = 0;
   public static boolean volleyAim = false;
   /**
    * Column 2 is set in loadMatchResources as a spread of 8.8 fixed-point values.
    * Thirty falling particles, each holding fixed-point x, y and z in slots 0, 1 and 2; they move and
    * respawn in renderScene when raining is set.
    */
   public int[][] rainDrops = new int[30][3];
   public Kit homeKit;
   public Kit awayKit;
   public Kit goalieKit;
   public Kit ballKit;
   public Image shadowImage;
   public Image ballShadowImage;
   public Image goalImage;
   public byte[] goalData;
   public Actor lastHolder;
   public Actor goalScorer;
   public int[] awayColors;
   public boolean hudVisible = false;
   public Actor hoverSprite = null;
   public Actor focusSprite = null;
   public boolean ballMoving;
	/**
	 * Ball destination from tryCastSkill, in whole units until a successful check shifts it to
	 * 8-bit fixed point.
	 */
   public int ballX;
   public int ballY;
   public int ballZ;
   public boolean clipped;
   public int frameIndex = 0;
   public static int boost;
/**
 * End point in field fixed point that drawSprite spreads the active player's action trail toward.
 */
   public int trailEndX = 0;
   public int trailEndY = 0;
   public int trailEndZ = 0;
   public boolean scoreDirty;
   /**
    * Set in the constructor: one row of three byte values, with the FONT_BG and FONT_FG arrays
    * below holding one int each.
    */
   public byte[][] FONT_WIDTHS;
   public int[] FONT_BG;
   public int[] FONT_FG;
   public byte[] fontGlyphs;
   public Image fontWhite;
   public Image fontGrey;
   public Image fontRed;
   public Image fontYellow;
   public Image pauseImage;
   public Image creditsImage;
   public int fontColor;
/**
 * Style cache for setTextStyle; anything that swaps the glyph set or font without going through
 * setTextStyle leaves this value stale.
 */
   public int textStyle;
   public int bgColor;
    /**
     * Current box shared by the drawing helpers. Code here overwrites these fields between panels,
     * so each panel must be drawn right after its fields are set.
     */
   public int areaX;
   public int areaY;
   public int areaWidth;
   public int areaHeight;
   public Font font;
   public Image glyphImage;
   public byte[] glyphData;
/**
 * 1 after setFont selects a system Font, 2 after setGlyphSet selects a bitmap glyph image.
 */
   public int fontType;
    /**
     * Dialog boxes are lineHeight + 12 pixels tall for one line and 2 * lineHeight + 12 for two.
     */
   public int lineHeight;
   public int charOffset;
   public int charSpacing;
   public short[] lineCounts;
   public Random rng;
   public short[] tileTypes;
   public static long lastSoundTime;
   public Player[] musicPlayers;
   /**
    * Starts at -1 in the constructor. hideNotify copies it, together with hoverCol, into
    * savedCursor and counter.
    */
   public int cursorState;
   public int hoverCol;
   public int clickedIndex;
   public int leftKeyLabel;
   public int rightKeyLabel;
   public int defaultRightLabel;
   public boolean backgroundDrawn;
   public int heightTrim;
   public int historyPos;
   public int[][] historyData;
   public int screenId;
   public String[] hints;
   public boolean menuDone;
   public String[] creditNames;
   public String[] creditRoles;
   public byte[] animData;
   public int animIndex;
   public int animTicks;
   public int animTotal;
   public boolean musicOn;
   public boolean inCardPhase;
   public int pieceCount;
   public int screenStep;
   public int barY;
   public int barX;
   public Image barImage;
   public boolean tutorialOff;
   public boolean cardMenuLocked;
   public boolean tabKeysLocked;
   public boolean mapFlushed;
   public int gravity;
   public int matchDifficulty;
   public int[] counters;
   public int roundCount;
   public int roundLimit;
   public int lastScroll;
   public int scrollSpeed;
   public String managerName;
   public int bestTime;
   public int inputY;
   public int ammo3;
   public int inputCount;
   public int deaths;
   public int combo2;
   public boolean inputReady;
   public int cursorRow;
   public int cursorCol;
   public int cursorWidth;
   public int cursorHeight;
   public byte[] saveBuffer;
   public int focusIndex2;
   public int colCount;
   public boolean redrawBackground;
   public int bufferX;
   public int bufferY;
   public boolean careerLoaded;
   public byte[][] recolorKeys;
   public int spreadLevel;
   public byte[] langTable;
   public String langPrefix;
   public int languageIndex;
   public String moreGamesMode;
   public String moreGamesUrl;
   public boolean soundReady;
   public boolean playStopped;
   public int clearColor;
   public int loadTotal;
   public int loadProgress;
    /**
     * Each positive value v at index i selects expenseTable[i][v - 1] in updateFinances;
     * resetFinances sizes it to six entries.
     */
   public byte[] expenseLevels;
   /**
    * Filled once in the static initializer as six rows of three. In every row the values rise from
    * left to right, for example 500, 675, 1010.
    */
   public static int[][] expenseTable;
    /**
     * resetFinances sets the defaults {50, 100, 200, 10}, which updateFinances uses as multipliers
     * of fanCount.
     */
   public int[] incomeRates;
   public int[] incomeItems;
   public int[] expenseItems;
    /**
     * Two rows of three ints; updateFinances counts column 0 of a row only when column 1 of that
     * row is positive.
     */
   public int[][] bonusTable;
   public short[] itemIds;
   public short[] itemSlots;
   public int formationId;
    /**
     * Set to 1 whenever selectTeam loads a team from the grid; saved and restored with the rest
     * of the record.
     */
   public int dirtyFlag;
   public int fanCount;
   public int[] bonuses;
   public boolean matchActive;
    /**
     * Static settings that drawGradient is called with when no backImage exists.
     */
   public static int colorStepR;
   public static int colorStepG;
   public static int colorStepB;
   public Image backImage;
   public Image cardsImage;
   public Image awayMarker;
   public byte[] scoreboardData;
   public Image miscImage;
   public byte[] miscData;
   public Arena arena;
   public int mode;
    // crcTable: 256-entry CRC-32 lookup table
   public int[] crcTable;
    /**
     * False until initCrcTable has filled crcTable; updateCrc checks it so that the table is built
     * lazily on first use.
     */
   public boolean crcReady;
   /**
    * Only the outer reference is final; loadCareer overwrites every element from the saved record.
    * Final but not initialized here; the static block assigns it a 4 by 7 array of zeros.
    */
   public static final int[][] levelCosts;
    /**
     * Parallel arrays indexed by effect slot, written together by setEffectPreset.
     */
   public static int[] effectLife;
   public static int[] effectDx;
   public static int[] effectDy;
   public static int[] effectDz;
    /**
     * goalScorers, goalScores and scoredByUs are parallel arrays filled by logGoal, with one
     * slot per stored event.
     */
   public String[] goalScorers;
   public int[][] goalScores;
   public boolean[] scoredByUs;
    /**
     * Counts every event passed to logGoal, so it can exceed the 24 slots that clearGoalLog
     * allocates.
     */
   public int goalCount;
    /**
     * Running totals for sides 0 and 1, copied into goalScores after each event.
     */
   public int[] goalTotals;
   public boolean[] flags;
   public int[] pendingIds;
   public int pendingId;
   /**
    * Read at indices 0, 5, 10 and 15 for tabs 0 to 3, five entries per tab. A positive entry lets
    * a selection change in that tab call tryCastSkill.
    * Per-skill availability for currentSide (ownedCards) and the other side
    * (cpuCards); a skill is considered only when its entry is positive.
    */
   public byte[] ownedCards;
   public byte[] cpuCards;
    /**
     * Selects the content of drawDialog; -1 draws nothing.
     */
   public static int dialogId;
    /**
     * Last dialogId seen by drawDialog, so that dialogFrame restarts only when a different dialog
     * is requested.
     */
   public int shownDialog;
   public int dialogFrame;
   public static Actor dialogPlayer;
   public static Actor offender;
   public int loadedCount;
   /**
    * Banner slots, each null or {x, y, phase, counter, skill id}.
    * Only the outer array is final. The constructor creates it with three null rows, and each row
    * can still be replaced with its own int array.
    */
   public final int[][] castBanners;
   /**
    * Rows are picked by an item reference from cellValues column 3; column 5 plus 4 gives the
    * preview overlay frame.
    * Per-skill table: column 4 is the category 0-3, column 6 holds cast bits (1: holder casts, 2:
    * found target casts), column 7 is the unsigned base cooldown.
    * Assigned in the static block: 25 rows of eight bytes. targetCache, cacheLoaded, ownedCards
    * and cpuCards are also created with 25 entries.
    */
   public static final byte[][] SKILL_TABLE;
	/**
	 * Per-side lock for skill 24: castable only while 0, and casting sets it to 65.
	 */
   public short[] adrenalineTimers;
   public String[][] nameTable;
   public byte[][] flagTable;
   public byte rowSeed;
   public byte colSeed;
	/**
	 * Last target found per skill for currentSide; cacheLoaded marks valid entries, cached nulls
	 * included.
	 */
   public static Actor[] targetCache;
   public static boolean[] cacheLoaded;
    /** Scheduled events: [0] done flag, [1] due time, [2] event id. */
   public short[][] tutorialEvents;
    /**
     * tutorialTicks counts calls that pass the gate in processScheduledEvents; lastEventTime holds the
     * elapsed time at the last fired event, so due times are measured from that moment.
     */
   public int tutorialTicks;
   public int lastEventTime;
   public byte dropKind;
   public boolean dropActive;
   public int dropTimer;
   public boolean cpuAttacks;
   public boolean cpuDefends;
   public boolean lagging;
   public boolean leading;
   public Actor[] otherSprites;
    /**
     * ballZone is clamped to 0..3; ticksSinceCast rises by one on every gated cpuCastSkill call and drives
     * the time part of the difficulty.
     */
   public int ballZone;
   public int timePressure;
   public int otherSide;
   public int ticksSinceCast;
   /**
    * Chance tables indexed by difficulty level, ball zone and card; assigned in the static initializer.
    * Each of the three tables is 3 by 4 by 5. All entries lie between 0 and 100, which fits the
    * byte range up to 127.
    */
   public static final byte[][][] shotChances;
   public static final byte[][][] passChances;
   public static final byte[][][] duelChances;
    /**
     * Clamped to 0..2 and used as the first index into the card chance tables.
     */
   public int difficultyLevel;
   /**
    * Parallel 60-slot particle pool: particleAge is each slot's age, and a value above 0 marks the
    * slot live; particleX, particleY and particleZ are x, y and height, with height in 1/256
    * units.
    * This array and the fourteen that follow are all created with 60 entries in the constructor,
    * so one index reaches the same slot in each. Any array added to this set needs the same
    * length.
    */
   public int[] particleKind;
   public int[] particleAge;
   public int[] particleLife;
   public int[] particleX;
   public int[] particleY;
   public int[] particleZ;
   public int[] particleVx;
   public int[] particleVy;
   public int[] particleVz;
   public int[] particleColor;
   public int[] particleAccel;
   public int[] particleFrame;
   public int[] particleFrameCount;
   public int[] particleBaseFrame;
   public int[] particlePeriod;
    /**
     * kicksTaken counts turns taken in the series; homeKicksLeft and awayKicksLeft are the turns
     * left for team 0 and team 1.
     */
   public int kicksTaken;
   public int homeKicksLeft;
   public int awayKicksLeft;
    /**
     * One entry per turn, with -1 for a turn not yet taken; team 0 uses the first half and team 1
     * the second.
     */
   public byte[] kickResults;
   /**
    * kickResults holds two rows of kicksPerSide entries each: the first row at indices 0..kicksPerSide-1 and
    * the second row right after it.
    * Turns per side, used to index kickResults; it is reset to 1 for the one-turn extension.
    */
   public int kicksPerSide;
    public TeamData teamData;
public int panelY;
	public boolean loaded;
    public boolean colorDirty, layoutSplit;
    public int cameraX2;
    /** Set by screen step 10 while it loads: the loading box sits low on the screen. */
    public boolean loadingShown;
	public int lastFocusLine, lastSide, maxLines, menuTop, menuLeft, itemCount, pageIndex, scrollStep;
    public boolean soundOn;
    public int totalPlayed;
    public int totalWon;

   /**
    * Overrides Canvas.getWidth so that every caller, including the field initializers above, gets
    * 176 instead of the device's width. Being final, it cannot be overridden again.
    */
   public final int getWidth()
   {
     return 176;
   }

   /**
    * Fixed height of 204, overriding Canvas.getHeight in the same way as the width.
    */
   public final int getHeight()
   {
     return 204;
   }

   /**
    * Field initializers such as screenWidth and the arrays above run before this body. The body
    * then sets the remaining fields and, last of all, stores the parent Game and publishes this
    * canvas through instance.
    */
   public GameCanvas(Game parent)
   {
	  scoreDirty = false;
	  FONT_WIDTHS = new byte[][] { { -8, -8, -8 } };
	  FONT_BG = new int[] { 10526880 };
	  FONT_FG = new int[] { 16316416 };
	  textStyle = -1;
	  bgColor = 2117632;
	  rng = new Random();
	  // 512 short entries, all zero at first.
	  tileTypes = new short[512];
	  cursorState = -1;
	  clickedIndex = -1;
	  heightTrim = 2;
	  historyPos = 0;
	  // Sixteen rows of two ints, with historyPos starting at row 0.
	  historyData = new int[16][2];
	  screenStep = 0;
	  gravity = 23;
	  counters = new int[5];
	  lastScroll = 0;
	  scrollSpeed = 10;
	  managerName = "";
	  deaths = 10;
	  combo2 = 1;
	  saveBuffer = new byte[5];
	  // Two rows of three bytes, in which -1 and 0 alternate in opposite order.
	  recolorKeys = new byte[][] { { -1, 0, -1 }, { 0, -1, 0 } };
	  langPrefix = "/";
	  languageIndex = -1;
	  soundReady = true;
	  playStopped = true;
	  dirtyFlag = 0;
	  bonuses = new int[40];
	  arena = null;
	  crcTable = new int[256];
	  crcReady = false;
	  // goalScorers, goalScores and scoredByUs are all sized 24, so one index fits all three.
	  goalScorers = new String[24];
	  goalScores = new int[24][2];
	  scoredByUs = new boolean[24];
	  goalTotals = new int[2];
	  flags = new boolean[5];
	  pendingIds = new int[3];
	  // 25 entries, the same as the number of SKILL_TABLE rows.
	  ownedCards = new byte[25];
	  cpuCards = new byte[25];
	  // A new career owns every card in play (SKILL_TABLE column 0); the career save keeps them.
	  for (int i = 0; i < 25; i++)
	    ownedCards[i] = SKILL_TABLE[i][0];
	  shownDialog = -1;
	  dialogFrame = 0;
	  castBanners = new int[3][];
	  adrenalineTimers = new short[2];
	  nameTable = new String[2][3];
	  flagTable = new byte[2][3];
	  // Eight rows of three shorts. The third column rises by one per row, from 168 to 175.
	  tutorialEvents = new short[][] { { 0, 0, 168 }, { 0, 2, 169 }, { 0, 5, 170 }, { 0, 5, 171 }, { 0, 0, 172 }, { 0, 5, 173 }, { 0, 5, 174 }, { 0, 5, 175 } };
	  dropActive = false;
	  cpuAttacks = false;
	  cpuDefends = false;
	  lagging = false;
	  leading = false;
	  difficultyLevel = 0;
	  // Each particle array gets 60 zeroed slots here. A second construction reallocates them,
	  // which discards any earlier contents.
	  particleKind = new int[60];
	  particleAge = new int[60];
	  particleLife = new int[60];
	  particleX = new int[60];
	  particleY = new int[60];
	  particleZ = new int[60];
	  particleVx = new int[60];
	  particleVy = new int[60];
	  particleVz = new int[60];
	  particleColor = new int[60];
	  particleAccel = new int[60];
	  particleFrame = new int[60];
	  particleFrameCount = new int[60];
	  particleBaseFrame = new int[60];
	  particlePeriod = new int[60];
	  kicksPerSide = 5;
	  menuDone = true;

	  // Done after every allocation above, so anything reached through instance or game afterwards
	  // sees fully built arrays.
	  this.game = parent;
	  instance = this;
    }


   /**
    * Canvas calls this when the canvas becomes visible. It returns at once until run has finished
    * loading.
    */
   public final void showNotify()
  {
    if (!this.assetsLoaded)
      return;
    this.paused = false;
    // softKeyRaw, numKeyRaw, upDownKey and leftRightKey are zeroed on every show, so no key value carries
    // over from before the hide.
    this.softKeyRaw = 0;
    this.numKeyRaw = 0;
    this.upDownKey = 0;
    this.leftRightKey = 0;

    // Calls markButton with the constant 4 and each of the four buttonPressed values, in order
    // from index 0 to 3.
    for (int i = 0; i < 4; i++)
      markButton(4, buttonPressed[i]);
    // Set on every accepted show; nothing else shown here sets it.
    scoreDirty = true;
    // When introDone is true, no redraw is forced here; hideNotify has already stopped music
    // for that case.
    if (!introDone) {
      this.needRedraw = true;
      this.needRepaint = true;
    }

    // The music that hideNotify stopped plays again, unless music is off (playMidi checks it).
    if (this.ready) {
      this.ready = false;
      playMidi(0, 0);
    }
    // Set last, after input is cleared and redraws are requested.
    this.running = true;
  }

  /**
   * Canvas calls this when the canvas is hidden. Like showNotify, it returns at once until
   * assetsLoaded is true.
   */
  public final void hideNotify() {
    if (!this.assetsLoaded)
      return;
    this.paused = true;
    // remember the pending pointer position so it can be handled after resuming
    if (!this.pointerSaved && this.highlightFlag != 4) {
      this.savedCursor = this.cursorState;
      this.counter = this.hoverCol;
      this.pointerSaved = true;
    }

    // Only when introDone is true: stops music, and sets ready when the looping music (track 0)
    // was playing outside a match (step 21 has no music), so showNotify starts only that again.
    if (this.introDone) {
      if (screenStep != 21 && musicPlayers != null && musicPlayers[0] != null && musicPlayers[0].getState() == Player.STARTED)
        this.ready = true;
      stopMusic();
    }
  }

  // Main loop: runs frames until finished, then releases resources and exits.
  public final void run()
  {
    // Asks the VM to collect garbage before and after loadAssets. This is only a request, so the
    // free memory that results is not guaranteed.
    System.gc();
    loadAssets();
    System.gc();

    // Set only after loading, which opens the visibility callbacks.
    this.assetsLoaded = true;

    // Each pass is one call to tick. The loop itself never waits, so any frame pacing has to come
    // from tick.
    while (!this.finished) {
      tick();
    }

    // Music is stopped and data is saved before notifyDestroyed, because that call tells the
    // application manager the MIDlet is now destroyed.
    stopMusic();
    saveSettings();
    this.game.notifyDestroyed();
  }

  static {
    int[] colorTable = { 5664772, 9616904, 6976257, 9212672, 3039764, 5608448, 6383883, 8555522, 1663504, 3641856, 12562960,
            8811008, 8366848, 6451712, 10667040, 8952832 };
    boost = 5;
    // Six rows of three times; each row rises from left to right.
    expenseTable = new int[][] { { 500, 675, 1010 }, { 375, 500, 750 }, { 200, 275, 415 }, { 400, 525, 790 }, { 415, 550, 825 },
            { 340, 450, 680 } };
    colorStepR = 1;
    colorStepG = 3;
    colorStepB = 4;
    // A zeroed 4 by 7 table.
    levelCosts = new int[4][7];
    // Four parallel arrays of two entries each, all zero.
    effectLife = new int[2];
    effectDx = new int[2];
    effectDy = new int[2];
    effectDz = new int[2];
    // Starts at -1, while dialogPlayer and offender start null.
    dialogId = -1;
    dialogPlayer = null;
    offender = null;
    // 25 rows of eight signed bytes; -1 appears only in the third column.
    SKILL_TABLE = new byte[][] { { 1, 1, -1, 1, 0, 2, 5, 10 }, { 1, 1, -1, 1, 0, 11, 5, 20 }, { 1, 2, -1, 1, 0, 11, 5, 20 },
            { 1, 2, 9, 1, 0, 2, 5, 25 }, { 1, 1, 5, 1, 0, 2, 5, 20 }, { 1, 1, -1, 1, 1, 3, 1, 20 },
            { 1, 2, -1, 1, 1, 3, 1, 20 }, { 1, 4, 20, 1, 1, 8, 2, 20 }, { 1, 3, 17, 1, 1, 9, 2, 20 },
            { 1, 7, 35, 1, 1, 10, 1, 70 }, { 1, 2, -1, 1, 2, 1, 2, 2 }, { 1, 2, -1, 1, 2, 1, 6, 15 },
            { 1, 2, -1, 1, 2, 1, 6, 20 }, { 1, 5, 10, 1, 2, 1, 1, 30 }, { 1, 5, 30, 1, 2, 0, 2, 70 },
            { 0, 0, 17, 1, 3, 4, 1, 30 }, { 1, 3, 21, 1, 3, 6, 1, 100 }, { 0, 3, 17, 1, 3, 6, 2, 100 },
            { 0, 0, 17, 1, 3, 4, 1, 30 }, { 0, 4, 15, 1, 3, 2, 1, 70 }, { 1, 6, 15, 1, 3, 4, 2, 70 },
            { 1, 3, 12, 1, 3, 5, 1, 100 }, { 1, 4, 17, 1, 3, 5, 5, 100 }, { 1, 9, 21, 1, 3, 6, 1, 100 },
            { 1, 1, 9, 3, 3, 4, 1, 100 } };
    // 25 null slots, the same as new Actor[25] would give. The length matches the number of
    // SKILL_TABLE rows.
    targetCache = new Actor[] { null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null };
    // 25 false entries, the same length as targetCache.
    cacheLoaded = new boolean[] { false, false, false, false, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, false, false, false, false };
    // In every group, the first two rows of shotChances are all zero.
    shotChances = new byte[][][] { { { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 25, 0, 0, 0 }, { 15, 10, 25, 25, 5 } },
            { { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 15, 0, 0, 0 }, { 25, 10, 100, 25, 35 } },
            { { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 25, 0, 0, 0 }, { 100, 10, 100, 100, 100 } } };
    // passChances uses the same 3 by 4 by 5 shape as shotChances.
    passChances = new byte[][][] { { { 25, 25, 25, 25, 10 }, { 25, 25, 25, 25, 25 }, { 25, 50, 50, 25, 25 }, { 25, 50, 75, 25, 10 } },
            { { 25, 25, 25, 25, 10 }, { 25, 25, 25, 25, 25 }, { 35, 35, 50, 25, 25 }, { 25, 25, 75, 25, 10 } },
            { { 25, 25, 25, 25, 10 }, { 25, 25, 25, 25, 25 }, { 50, 25, 50, 25, 25 }, { 25, 15, 75, 25, 10 } } };
    // In duelChances, the last column of every row is 100.
    duelChances = new byte[][][] { { { 25, 5, 50, 75, 100 }, { 25, 15, 10, 50, 100 }, { 25, 15, 10, 25, 100 }, { 25, 15, 10, 0, 100 } },
            { { 80, 50, 50, 75, 100 }, { 80, 50, 65, 50, 100 }, { 80, 50, 50, 25, 100 }, { 80, 0, 50, 0, 100 } },
            { { 100, 75, 25, 75, 100 }, { 100, 75, 100, 50, 100 }, { 100, 75, 75, 25, 100 }, { 100, 0, 100, 0, 100 } } };
  }


/*
 * Turns each tick's direction input into menu navigation for several list-style screens, with
 * menuLayout choosing the handler, and then scrolls the shown text. Each call reads the direction
 * fields softKey, leftRight and upDown and the repeat latches prevUpDown and prevLeftRight. It then moves
 * selectedIndex or topIndex, cycles the per-row options kept in cellValues, and raises the
 * dirty flags. A left or right press while prevSoftKey is 0 usually ends handling at once: menuResult
 * gets a result value and true is returned, so the marquee and hint scrolling at the end are
 * skipped for that tick. Every other path falls through to that scrolling and returns false.
 */

    /**
     * Must run once per tick, because the repeat counters and scroll offsets move one step per
     * call, so key-repeat delay and scroll speed are counted in calls. A menuLayout value with no
     * case goes straight to the scrolling and returns false.
     */
    public final boolean handleInput() {
        switch (menuLayout) {
            // Plain confirm/back screen: only left and right are handled, so up and down do
            // nothing here.
            case 0: {
                if (softKey != 0 && prevSoftKey == 0) {
                    menuResult = softKey > 0 ? confirmCode : backCode;
                    return true;
                }
                break;
            }
            case 1: {
                // held keys repeat: after 6 ticks the previous value is cleared
                if (upDown == 0) {
                    upDownHeld = 0;
                } else if (upDown == prevUpDown) {
                    upDownHeld++;
                    if (upDownHeld > 6) {
                        prevUpDown = 0;
                        upDownHeld--;
                    }
                }
                if (leftRight == 0) {
                    leftRightHeld = 0;
                } else if (leftRight == prevLeftRight) {
                    leftRightHeld++;
                    if (leftRightHeld > 6) {
                        prevLeftRight = 0;
                        leftRightHeld--;
                    }
                }
                if (prevUpDown == 0 && upDown != 0) {
                    // pageMode picks clamping, which suits paged lists, over wrap-around.
                    selectedIndex += upDown;
                    if (pageMode) {
                        // The clamp range is 0 to length - visibleCount so the last page stays
                        // full. With 5 items and 3 visible, moving down from 2 stays at 2; a list
                        // shorter than the page stays at 0.
                        if (selectedIndex > menuItems.length - visibleCount) {
                            selectedIndex = menuItems.length - visibleCount;
                        }
                        if (selectedIndex < 0) {
                            selectedIndex = 0;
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
                    // When menuStyle is 3, every selection or option change also raises sceneDirty and
                    // hudStale and calls markButton(4, false).
                    if (menuStyle == 3) {
                        sceneDirty = true;
                        hudStale = true;
                        markButton(4, false);
                    }
                }
                // The text refresh runs only while a marquee text is already shown. dirty is not
                // cleared here, so this can also run on ticks with no move. Screens with a button,
                // or screen 401, show the skill description; the others show the row's textBytes
                // string at column 4.
                if (dirty && (hasButton || screenId == 401) && marqueeText != null) {
                    marqueeText = cardDescription((short) cellValues[selectedIndex][3]);
                    // Resetting the width and start position restarts the marquee a third of the
                    // screen in.
                    marqueeTextWidth = textWidth(marqueeText);
                    marqueeScroll = screenWidth / 3;
                } else if (dirty && marqueeText != null && cellValues[selectedIndex][4] > 0) {
                    marqueeText = readString(textBytes, cellValues[selectedIndex][4], 0);
                    marqueeTextWidth = textWidth(marqueeText);
                    marqueeScroll = screenWidth / 3;
                }
                // Up or down on a row with more than one option cycles column 2 with wrap-around,
                // unless the screen has a scrollbar. It resets rowScrollItem and rowScrollWait to -1, returns the
                // row's column 1 value through menuResult, and exits with true.
                if (!hasTabs && leftRight != 0 && prevLeftRight == 0 && menuItems[selectedIndex].length > 1) {
                    rowScrollWait = -1;
                    rowScrollItem = -1;
                    cellValues[selectedIndex][2] += leftRight;
                    if (cellValues[selectedIndex][2] < 0) {
                        cellValues[selectedIndex][2] = menuItems[selectedIndex].length - 1;
                    } else if (cellValues[selectedIndex][2] == menuItems[selectedIndex].length) {
                        cellValues[selectedIndex][2] = 0;
                    }
                    menuResult = cellValues[selectedIndex][1];
                    dirty = true;
                    if (menuStyle == 3) {
                        sceneDirty = true;
                        hudStale = true;
                        markButton(4, false);
                    }
                    return true;
                } else if (leftRight != 0 && prevLeftRight == 0 && (rowNumbers != null || hasTabs || stepMode == 80)) {
                    stepValue(stepMode);
                    dirty = true;
                }
                // Right with confirmCode 0 advances the row's option instead of leaving. Only
                // the upper wrap is checked because this path only adds one.
                if (softKey > 0 && prevSoftKey == 0) {
                    if (confirmCode == 0) {
                        cellValues[selectedIndex][2]++;
                        if (cellValues[selectedIndex][2] == menuItems[selectedIndex].length) {
                            cellValues[selectedIndex][2] = 0;
                        }
                        menuResult = cellValues[selectedIndex][1];
                        dirty = true;
                    } else {
                        menuResult = confirmCode;
                    }
                    if (menuStyle == 3) {
                        sceneDirty = true;
                        hudStale = true;
                        markButton(4, false);
                    }
                    return true;
                } else if (softKey < 0 && prevSoftKey == 0) {
                    // Back also sets scoreDirty and calls markButton(4, false) before
                    // returning.
                    menuResult = backCode;
                    scoreDirty = true;
                    markButton(4, false);
                    return true;
                }
                // Bits 16 to 23 of column 0. The mask keeps the value between 0 and 255, so
                // defaultRightLabel is used exactly when that byte is 0. Example: 0x00050000 gives 5.
                int rightLabel = (cellValues[selectedIndex][0] >> 16) & 0xff;
                if (rightLabel <= 0) {
                    rightLabel = defaultRightLabel;
                }
                setSoftKeyLabels(leftKeyLabel, rightLabel);
                break;
            }
            // Scroll-only view: up and down move topIndex with no cursor, so only the
            // upDown repeat counter is kept.
            case 2: {
                if (upDown == 0) {
                    upDownHeld = 0;
                } else if (upDown == prevUpDown) {
                    upDownHeld++;
                    if (upDownHeld > 6) {
                        prevUpDown = 0;
                        upDownHeld--;
                    }
                }
                if (softKey > 0 && prevSoftKey == 0) {
                    menuResult = confirmCode;
                    return true;
                } else if (softKey < 0 && prevSoftKey == 0) {
                    menuResult = backCode;
                    return true;
                }
                // topIndex stays between 0 and length - visibleCount. If the list is
                // shorter than visibleCount, the upper bound is negative and the view never
                // scrolls down.
                if (upDown < 0 && prevUpDown == 0 && topIndex > 0) {
                    topIndex--;
                    dirty = true;
                    if (menuLayout == 7) {
                        marqueeText = null;
                    }
                }
                if (upDown > 0 && prevUpDown == 0 && topIndex < menuItems.length - visibleCount) {
                    topIndex++;
                    dirty = true;
                    if (menuLayout == 7) {
                        marqueeText = null;
                    }
                }
                break;
            }
            // List of arena.current's items, with left and right handled as on screen 0.
            case 5: {
                if (upDown == 0) {
                    upDownHeld = 0;
                } else if (upDown == prevUpDown) {
                    upDownHeld++;
                    if (upDownHeld > 6) {
                        prevUpDown = 0;
                        upDownHeld--;
                    }
                }
                if (leftRight == 0) {
                    leftRightHeld = 0;
                } else if (leftRight == prevLeftRight) {
                    leftRightHeld++;
                    if (leftRightHeld > 6) {
                        prevLeftRight = 0;
                        leftRightHeld--;
                    }
                }
                if (softKey != 0 && prevSoftKey == 0) {
                    menuResult = softKey > 0 ? confirmCode : backCode;
                    // Only the back choice marks scoreDirty and calls markButton.
                    if (menuResult == backCode) {
                        scoreDirty = true;
                        markButton(4, false);
                    }
                    return true;
                }
                if (upDown != 0 && prevUpDown == 0) {
                    // upDown is subtracted here, so the selection moves the other way from the
                    // other list screens, wrapping over itemCount.
                    selectedIndex -= upDown;
                    if (selectedIndex < 0) {
                        selectedIndex = arena.current.squadSize - 1;
                    } else if (selectedIndex >= arena.current.squadSize) {
                        selectedIndex = 0;
                    }
                    dirty = true;
                }
                // Vertical input always goes to stepValue(80) here, whatever stepMode holds.
                if (leftRight != 0 && prevLeftRight == 0) {
                    stepValue(80);
                    dirty = true;
                }
                break;
            }
            case 6:
            // Same scrolling view as case 2, but only menuLayout 7 drops the marquee text whenever
            // the view scrolls.
            case 7: {
                if (upDown == 0) {
                    upDownHeld = 0;
                } else if (upDown == prevUpDown) {
                    upDownHeld++;
                    if (upDownHeld > 6) {
                        prevUpDown = 0;
                        upDownHeld--;
                    }
                }
                if (softKey > 0 && prevSoftKey == 0) {
                    menuResult = confirmCode;
                    return true;
                } else if (softKey < 0 && prevSoftKey == 0) {
                    menuResult = backCode;
                    return true;
                }
                if (upDown < 0 && prevUpDown == 0 && topIndex > 0) {
                    topIndex--;
                    dirty = true;
                    if (menuLayout == 7) {
                        marqueeText = null;
                    }
                }
                if (upDown > 0 && prevUpDown == 0 && topIndex < menuItems.length - visibleCount) {
                    topIndex++;
                    dirty = true;
                    if (menuLayout == 7) {
                        marqueeText = null;
                    }
                }
                break;
            }
            // Tabbed list: tabIndex is the current tab, and numKey values 1 to 4 choose a new one.
            case 3: {
                // A softKey of 2 clears numKey, so no tab switch happens on that tick.
                if (softKey == 2) {
                    numKey = 0;
                }
                // A pending numKey while prevNumKey is 0 uses up the case's handling. If not
                // tabKeysLocked and between 1 and 4, the tab becomes numKey - 1, the screen is
                // reopened, and the selected row's skill is tried. Either way, handling ends here
                // and goes to the scrolling.
                if (numKey != 0 && prevNumKey == 0) {
                    if (!tabKeysLocked && numKey > 0 && numKey < 5) {
                        playMidi(8, 1);
                        markButton(tabIndex, false);
                        tabIndex = numKey - 1;
                        markRedraw(true);
                        openScreen(screenId);
                        hoverSprite = null;
                        focusSprite = null;
                        tryCastSkill(currentSide, (short) cellValues[selectedIndex][3], true);
                        markButton(tabIndex, true);
                    }
                    break;
                }
                if (upDown == 0) {
                    upDownHeld = 0;
                } else if (upDown == prevUpDown) {
                    upDownHeld++;
                    if (upDownHeld > 6) {
                        prevUpDown = 0;
                        upDownHeld--;
                    }
                }
                if (leftRight == 0) {
                    leftRightHeld = 0;
                } else if (leftRight == prevLeftRight) {
                    leftRightHeld++;
                    if (leftRightHeld > 6) {
                        prevLeftRight = 0;
                        leftRightHeld--;
                    }
                }
                // Vertical input goes to stepValue. The tryCastSkill call after it is gated by the
                // current tab's ownedCards entry.
                if (!tabKeysLocked && leftRight != 0 && prevLeftRight == 0) {
                    playMidi(8, 1);
                    markButton(tabIndex, false);
                    stepValue(stepMode);
                    hoverSprite = null;
                    focusSprite = null;
                    ballMoving = false;
                    switch (tabIndex) {
                        case 0:
                            if (ownedCards[0] > 0) {
                                tryCastSkill(currentSide, (short) cellValues[selectedIndex][3], true);
                            }
                            break;
                        case 1:
                            if (ownedCards[5] > 0) {
                                tryCastSkill(currentSide, (short) cellValues[selectedIndex][3], true);
                            }
                            break;
                        case 2:
                            if (ownedCards[10] > 0) {
                                tryCastSkill(currentSide, (short) cellValues[selectedIndex][3], true);
                            }
                            break;
                        case 3:
                            if (ownedCards[15] > 0) {
                                tryCastSkill(currentSide, (short) cellValues[selectedIndex][3], true);
                            }
                    }
                    markButton(tabIndex, true);
                    break;
                }
                if (softKey > 0 && prevSoftKey == 0) {
                    // A zero column 0 means a direct confirm. After menuResult is set, blinkTick
                    // runs from 1 to 4, each round calling setState(3) and sleep(50), which holds
                    // up this thread before it returns true.
                    if (cellValues[selectedIndex][0] == 0) {
                        if (confirmCode == 0) {
                            menuResult = cellValues[selectedIndex][1];
                            dirty = true;
                        } else {
                            menuResult = confirmCode;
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
                        // A nonzero column 0 only marks scoreDirty; the confirm itself happens at
                        // the end of this case.
                        scoreDirty = true;
                    }
                } else if (softKey < 0 && prevSoftKey == 0) {
                    // Left only redraws the tab here; the back result is returned at the end of
                    // this case.
                    markButton(tabIndex, false);
                }
                if (upDown != 0 && prevUpDown == 0) {
                    playMidi(8, 1);
                    selectedIndex += upDown;
                    if (selectedIndex < 0) {
                        selectedIndex = menuItems.length - 1;
                    } else if (selectedIndex >= menuItems.length) {
                        selectedIndex = 0;
                    }
                    // The row's first menu string becomes the marquee text.
                    marqueeText = menuItems[selectedIndex][0];
                    marqueeTextWidth = textWidth(marqueeText);
                    // The marquee starts at listWidth / 6 only when the text is wider than the
                    // cell less 8; otherwise it starts at 0. Example: listWidth 60 and width 70
                    // is more than 52, giving 10.
                    marqueeScroll = marqueeTextWidth > listWidth - 8 ? listWidth / 6 : 0;

                    dirty = true;
                    sceneDirty = true;
                    hudStale = true;
                    hoverSprite = null;
                    focusSprite = null;
                    ballMoving = false;
                    switch (tabIndex) {
                        case 0:
                            if (ownedCards[0] > 0) {
                                tryCastSkill(currentSide, (short) cellValues[selectedIndex][3], true);
                            }
                            break;
                        case 1:
                            if (ownedCards[5] > 0) {
                                tryCastSkill(currentSide, (short) cellValues[selectedIndex][3], true);
                            }
                            break;
                        case 2:
                            if (ownedCards[10] > 0) {
                                tryCastSkill(currentSide, (short) cellValues[selectedIndex][3], true);
                            }
                            break;
                        case 3:
                            if (ownedCards[15] > 0) {
                                tryCastSkill(currentSide, (short) cellValues[selectedIndex][3], true);
                            }
                    }
                }
                // These flags and updateCamera run on every pass that gets this far, whether or
                // not anything moved.
                dirty = true;
                sceneDirty = true;
                hudStale = true;
                updateCamera();

                int rightLabel = (cellValues[selectedIndex][0] >> 16) & 0xff;
                if (rightLabel <= 0) {
                    rightLabel = defaultRightLabel;
                }
                setSoftKeyLabels(leftKeyLabel, rightLabel);

                // then the same confirm/back handling as screen 0
                if (softKey != 0 && prevSoftKey == 0) {
                    menuResult = softKey > 0 ? confirmCode : backCode;
                    return true;
                }
                break;
            }
        }
        // scroll the marquee text
        if (marqueeText != null) {
            // Every call that gets here moves the marquee 2 to the left. Once its right edge,
            // marqueeScroll + marqueeTextWidth, drops below 0, it restarts at screenWidth. Example: marqueeTextWidth 40
            // and marqueeScroll -42 gives -2, so it restarts.
            marqueeScroll -= 2;
            if (marqueeScroll + marqueeTextWidth < 0) {
                marqueeScroll = screenWidth;
            }
            marqueeDirty = true;
        }
        // Hints scroll only when there is more than one, and only after hintDelay has counted down
        // below 0.
        if (hints != null && hints.length > 1) {
            if (hintDelay < 0) {
                // rightHintOffset scrolls only while rightHintWidth is at least rightHintArea - 8, and restarts at
                // screenWidth.
                if (rightHintWidth >= rightHintArea - 8) {
                    rightHintOffset -= 2;
                    if (rightHintOffset + rightHintWidth < 0) {
                        rightHintOffset = screenWidth;
                    }
                    hintsDirty = true;
                }
                // leftHintOffset scrolls while leftHintScrolls is set, and restarts at half the screen width.
                if (leftHintScrolls) {
                    leftHintOffset -= 2;
                    if (leftHintOffset + leftHintWidth < 0) {
                        leftHintOffset = screenWidth >> 1;
                    }
                    hintsDirty = true;
                }
            } else {
                hintDelay--;
            }
        }
        // No confirm or back was taken this tick.
        return false;
    }

/*
 * Draws the game's menu and overlay screens, either as a full repaint or as a small per-frame
 * update. drawMenu is the entry point. When dirty is set it clears the flag and paints, in
 * back-to-front order, the background, header boxes, message box, footer, tooltip, stats grid and
 * labels, then the body chosen by menuLayout. Otherwise it only redraws a pending tooltip or side
 * labels and advances the scrolling text of the selected row. The helpers share mutable fields:
 * areaX..areaHeight describe the current box, and leftCapWidth, tileWidth and rightCapWidth size
 * drawTiledPanel. A full mode-1 redraw must run before the incremental path uses them.
 */

    public final void drawMenu() {
        // Incremental path: touches only the parts flagged as pending, and the scrolling row, and
        // leaves the rest of the screen as drawn.
        if (!dirty) {
            if (marqueeDirty) {
                marqueeDirty = false;
                drawTooltip();
            }
            if (hintsDirty) {
                hintsDirty = false;
                if (hints != null) {
                    drawSideLabels();
                }
            }
            // Marquee of the selected menu row
            if (menuLayout == 1 && (rowScrollWait == 0 || rowScrollWait > 0 && --rowScrollWait == 0)) {
                // Example: rowTextWidth 100 gives 51 steps of 2 before rowScrollX is -102. It then
                // restarts at listWidth and the text re-enters from the right.
                if ((rowScrollX -= 2) < -rowTextWidth) {
                    rowScrollX = listWidth;
                    rowScrollWait = 0;
                }
                // Converts the item index to an on-screen row. rowFrame keeps the frame set
                // chosen by the last full mode-1 draw.
                drawMenuRow(rowScrollItem - topIndex, rowFrame);
            }
            return;
        }
        // A full repaint covers the tooltip and side labels, so their pending flags are cleared
        // too.
        dirty = false;
        marqueeDirty = false;
        hintsDirty = false;

        // menuStyle 3 and negative values skip the background, leaving whatever was already painted.
        if (menuStyle >= 0 && menuStyle != 3) {
            if (backImage != null) {
                drawImageAt(backImage, 0, 0);
                backgroundDrawn = true;
            } else {
                colorStepR = 1;
                colorStepG = 3;
                colorStepB = 4;
                drawGradient(0, screenHeight, 20, 0, 0, 0);
                backgroundDrawn = true;
            }
        }

        if (hints != null) {
            drawSideLabels();
        }

        if (hasTabs) {
            drawTabs();
        }

        // Header with two right-sized panels: the left one shows the group name for the current
        // level, the right one shows the step within that group.
        if (stageShown) {
            setTextStyle(1);
            setBoxRect(0, infoY, screenWidth, gap);


            // The 15-entry table maps Arena.level 0..14 to a group 0..5, so levels outside that
            // range go out of bounds. For example, level 4 maps to group 1.
            String label = readStringArray(textBytes, 167)[new int[]{0, 0, 1, 1, 1, 1, 1, 1, 2, 2, 3, 3, 4, 4, 5}[Arena.level]];
            String space = " ";
            int labelWidth = textWidth(label);
            int spaceWidth = textWidth(space);
            // Panel width is both text widths plus 12 of padding.
            areaWidth = labelWidth + spaceWidth + 12;
            drawTiledPanel(areaX, areaY, areaWidth, areaHeight, 12);

            setTextStyle(2);
            // Each piece is shifted by half the other's width, so the label and value sit side by
            // side as one centred pair.
            drawText(label, -spaceWidth >> 1, 0, fontColor, 10);

            setTextStyle(1);
            drawText(space, labelWidth >> 1, 0, fontColor, 10);

            String leftText = readString(textBytes, 137, 0) + " ";
            // Same index as the group table: level 4 gives "3/6", the third of the six levels 2..7
            // in group 1.
            String rightText = new String[]{"1/2", "2/2", "1/6", "2/6", "3/6", "4/6", "5/6", "6/6", "1/2", "2/2", "1/2", "2/2", "1/2", "2/2", "1/1"}[Arena.level];
            // A finished season: out at the stage of its last match, or champions after the final.
            if (arena.seasonDone) {
                leftText = "";
                rightText = readString(textBytes, Arena.level == 14 && Arena.find(arena.cupTeams, arena.current) >= 0 ? 94 : 140, 0);
            }

            int leftWidth = textWidth(leftText);
            int rightWidth = textWidth(rightText);
            areaWidth = leftWidth + rightWidth + 12;
            // Right-aligns the second panel against the screen edge.
            areaX = screenWidth - areaWidth;
            drawTiledPanel(areaX, areaY, areaWidth, areaHeight, 12);

            setTextStyle(2);
            drawText(leftText, -rightWidth >> 1, 0, fontColor, 10);

            setTextStyle(1);
            drawText(rightText, leftWidth >> 1, 0, fontColor, 10);
        }

        if (helpLines != null) {
            setTextStyle(screenId == 502 ? 4 : 1);
            setBoxRect(0, animFrame, screenWidth, helpLines.length * lineHeight);
            drawLines(helpLines, 0, 0, fontColor, 10);
        }

        // Message box with an optional title line, the message lines, and optional player sprites
        // and level header.
        if (messageLines != null) {
            setBoxRect(0, headerY, screenWidth, headerHeight);
            fillRect(1714215, areaX, areaY, areaWidth, areaHeight);
            fillRect(10596928, areaX, areaY, areaWidth, 1);
            fillRect(10596928, areaX, areaY + areaHeight - 1, areaWidth, 1);
            int col;
            int drawIndex;
            if (title != null) {
                setTextStyle(6);
                {
                    // The title takes one line, 4 pixels below the box top.
                    areaY += 4;
                    areaHeight = lineHeight;
                }


                drawText(title, 0, 0, fontColor, 10);
                setTextStyle(1);


                // Moves the box below the title plus 4 pixels, so the body lines start under it.
                areaY += areaHeight + 4;
                areaHeight = lineHeight * messageLines.length;
            }

            setTextStyle(1);
            if (messageLines.length == 1) {
                drawText(messageLines[0], 0, 0, fontColor, 10);
            } else if (title == null) {
                drawLines(messageLines, 0, 0, fontColor, 10);
                setTextStyle(4);
                drawText(messageLines[1], 0, 0, fontColor, 10);
            } else {
                drawLines(messageLines, 0, 0, fontColor, 10);
            }

            if (confirmed) {
                col = (screenWidth >> 1) - getSpriteWidth(formItemsData, 42) - 4;
                int centerY = headerY + (headerHeight >> 1);
                drawIndex = messageLines[0].length() > messageLines[2].length() ? (col - (textWidth(messageLines[0]) >> 1)) : (col - (textWidth(messageLines[2]) >> 1));
                int topFrame, bottomFrame;
                // The two frames swap depending on whether the local player is matchSides[0]. The
                // frame drawn above centre is always the one for matchSides[0].
                if (arena.matchSides[0] == arena.current) {
                    topFrame = 42;
                    bottomFrame = 43;
                } else {
                    topFrame = 43;
                    bottomFrame = 42;
                }
                drawSpriteFrame(formItemsImage, drawIndex, centerY - 2 - getSpriteHeight(formItemsData, 42), topFrame, formItemsData);
                drawSpriteFrame(formItemsImage, drawIndex, centerY + 2, bottomFrame, formItemsData);
            }

            if (levelShown) {
                setBoxRect(0, headerY + headerHeight + 1, screenWidth, gap);
                fillRect(10596928, areaX, areaY + areaHeight, areaWidth, 1);

                String levelLabel = readString(textBytes, 136, 0) + " ";
                // Shows the 0-based Arena.level as a 1-based number.
                String levelValue = "" + (Arena.level + 1);
                int levelLabelWidth = textWidth(levelLabel);
                int levelValueWidth = textWidth(levelValue);
                areaWidth = levelLabelWidth + levelValueWidth + 12;

                drawTiledPanel(areaX, areaY, areaWidth, areaHeight, 12);

                setTextStyle(2);
                drawText(levelLabel, -levelValueWidth >> 1, 0, fontColor, 10);
                setTextStyle(1);
                drawText(levelValue, levelLabelWidth >> 1, 0, fontColor, 10);

                String countLabel = readString(textBytes, 137, 0) + " ";
                String countValue = new String[]{"1/2", "2/2", "1/6", "2/6", "3/6", "4/6", "5/6", "6/6", "1/2", "2/2", "1/2", "2/2", "1/2", "2/2", "1/1"}[Arena.level];
                int countLabelWidth = textWidth(countLabel);
                int countValueWidth = textWidth(countValue);
                areaWidth = countLabelWidth + countValueWidth + 12;
                areaX = screenWidth - areaWidth;
                drawTiledPanel(areaX, areaY, areaWidth, areaHeight, 12);

                setTextStyle(2);
                drawText(countLabel, -countValueWidth >> 1, 0, fontColor, 10);
                setTextStyle(1);
                drawText(countValue, countLabelWidth >> 1, 0, fontColor, 10);
            }
        }

        if (pitchShown) {
            drawPanel(formationId, -1, pitchX, pitchY, 59, 78);
        }

        if (badgeImage != null) {
            // Right-aligned 4 pixels from the edge, with its bottom on the list's bottom edge
            // (listTop + contentHeight).
            drawImageAt(badgeImage, screenWidth - badgeImage.getWidth() - 4, listTop + contentHeight - badgeImage.getHeight());
        }

        if (marqueeText != null) {
            drawTooltip();
        }

        if (statsShown) {
            drawStatsGrid(footerX, footerY, footerWidth, footerHeight);
        }

        if (hasButton && hoverBanner && swapIndex >= 0) {
            // The value 5000 in swapIndex selects hoverFallback; otherwise the hovered row's item
            // reference is used for the text.
            short itemRef = (short) (swapIndex == 5000 ? hoverFallback : cellValues[swapIndex][3]);
            setBoxRect(detailX, detailY - gap - 4, detailWidth, gap);
            drawTiledPanel(areaX, areaY, areaWidth, areaHeight, 12);
            drawText(cardName(itemRef), 0, 0, fontColor, 24586);
        }

        if (bottomLabels != null) {
            setTextStyle(2);
            int col = textWidth(bottomLabels[0]);
            // Box width is both label widths plus 12, right-aligned on the bottom bar.
            int drawIndex = col + textWidth(bottomLabels[1]) + 12;
            setBoxRect(screenWidth - drawIndex, bottomBarY, drawIndex, gap);
            // Widened by rightCapWidth so the panel's right cap extends past the box.
            drawTiledPanel(areaX, areaY, areaWidth + rightCapWidth, areaHeight, 12);

            drawText(bottomLabels[0], 4, 0, fontColor, 8);
            setTextStyle(1);
            drawText(bottomLabels[1], 8 + col, 0, fontColor, 8);

        }

        switch (menuLayout) {
            default:
                break;
            case 1: {
                // Keeps the selection inside the visible window. Example: visibleCount 4,
                // selectedIndex 7, topIndex 2 gives 2 < 4, so the window moves to rows
                // 4..7.
                if (!pageMode) {
                    if (topIndex > selectedIndex) {
                        topIndex = selectedIndex;
                    } else if (topIndex < selectedIndex - visibleCount + 1) {
                        topIndex = selectedIndex - visibleCount + 1;
                    }
                } else {
                    // While pageMode is set, the selected row is pinned to the top.
                    topIndex = selectedIndex;
                }
                rowFrame = 0;
                // Chooses the panel frame set: menuStyle 0 or 1 uses frames 6..8, 2 or 3 uses
                // 12..14, and anything else uses 0..2.
                switch (menuStyle) {
                    case 0:
                    case 1:
                        rowFrame = 6;
                        break;
                    case 2:
                    case 3:
                        rowFrame = 12;
                        break;
                    default:
                        break;
                }
                // Left cap width, middle tile width, right cap width and tile height.
                // drawTiledPanel and later incremental updates read them.
                leftCapWidth = getSpriteWidth(formItemsData, rowFrame);
                tileWidth = getSpriteWidth(formItemsData, rowFrame + 1);
                rightCapWidth = getSpriteWidth(formItemsData, rowFrame + 2);
                gap = getSpriteHeight(formItemsData, rowFrame + 1);
                if (labels != null) {
                    setTextStyle(2);
                    int leftWidth = textWidth(labels[0]);
                    int rightWidth = textWidth(labels[1]);
                    // Either both soft labels share one left panel, or they are split: one at
                    // listLeft and one right-aligned to listLeft + contentWidth - borderWidth.
                    if (!centeredLabels) {
                        setBoxRect(0, listTop - gap - 4, leftWidth + rightWidth + 12, gap);
                        drawTiledPanel(areaX - leftCapWidth, areaY, areaWidth + leftCapWidth, areaHeight, rowFrame);
                        drawText(labels[0], 4, 0, fontColor, 8);
                        setTextStyle(1);
                        drawText(labels[1], 8 + leftWidth, 0, fontColor, 8);
                    } else {
                        setTextStyle(1);
                        setBoxRect(listLeft, listTop - gap - 4, leftWidth + 12, gap);
                        drawTiledPanel(areaX, areaY, areaWidth, areaHeight, rowFrame);
                        drawText(labels[0], 0, 0, fontColor, 10);
                        setBoxRect(listLeft + contentWidth - borderWidth - (rightWidth + 12), listTop - gap - 4, rightWidth + 12, gap);
                        drawTiledPanel(areaX, areaY, areaWidth, areaHeight, rowFrame);
                        drawText(labels[1], 0, 0, fontColor, 10);
                    }
                }
                setTextStyle(1);
                // Requires topIndex + visibleCount to be no more than menuItems.length.
                for (int row = 0; row < visibleCount; row++) {
                    drawMenuRow(row, rowFrame);
                }
                if (screenId != 500) {
                    setBoxRect(listLeft, listTop - 4, contentWidth, contentHeight + 8);
                    // The up arrow appears only when rows are hidden above, the down arrow only
                    // when rows remain below.
                    if (topIndex > 0) {
                        drawSpriteWithFlags(formItemsImage, 0, 0, 5, 2, formItemsData);
                    }
                    if (topIndex + visibleCount < menuItems.length) {
                        drawSpriteWithFlags(formItemsImage, 0, 0, 4, 6, formItemsData);
                    }
                }
                // Draws left and right arrows on each side of the 59 by 78 area.
                if (stepMode == 80) {
                    int arrowWidth = getSpriteWidth(formItemsData, 0);
                    setBoxRect(pitchX, pitchY, 59, 78);
                    drawSpriteWithFlags(formItemsImage, -2 - arrowWidth, 0, 0, 8, formItemsData);
                    drawSpriteWithFlags(formItemsImage, 2 + arrowWidth, 0, 1, 9, formItemsData);
                    return;
                }
                break;
            }

            case 2: {
                setTextStyle(1);

                setBoxRect(rowX, cursorY, listWidth, rowHeight);
                fillRect(12135, areaX, areaY, areaWidth, areaHeight);

                for (int pulse = 0; pulse < visibleCount; pulse++) {

                    // Each row shows the text part chosen by its own column 2 value.
                    drawText(menuItems[pulse + topIndex][cellValues[topIndex + pulse][2]], 2, pulse * rowStep, fontColor, 0);
                }
                // The last argument range lets drawScrollBar place the scroll marker between row 0 and
                // the last window start.
                drawScrollBar(topIndex, menuItems.length - visibleCount, scrollBarX, scrollBarY, scrollBarHeight);

                break;
            }

            case 3: {
                int iconBase;
                // The rows and the picture are absolute: the tooltip's text left its box as the clip.
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // Rows are spaced one pixel more than the height of frame 54.
                int drawIndex = getSpriteHeight(formItemsData, 54) + 1;
                int phase = 0;
                for (; phase < menuItems.length; phase++) {
                    // Four-frame set from 54: +1 when selected, +2 when column 0 is non-zero. For
                    // example, a selected, flagged row uses frame 57.
                    iconBase = selectedIndex == phase ? 1 : 0;
                    if (cellValues[phase][0] != 0) {
                        iconBase += 2;
                    }
                    drawSpriteFrame(formItemsImage, listLeft, detailY + phase * drawIndex, 54 + iconBase, formItemsData);
                }


                // Blinks the preview: on even ticks the picture and overlay are drawn, on odd
                // ticks a filled rectangle is drawn instead.
                if ((blinkTick & 1) == 0) {
                    // Base picture is tabIndex when the selected row's column 0 is zero, else frame
                    // 19; the overlay frame comes from SKILL_TABLE.
                    drawSpriteFrame(miniCardImage, detailX, detailY, cellValues[selectedIndex][0] == 0 ? tabIndex : 19, miniCardData);
                    drawSpriteFrame(miniCardImage, detailX, detailY, 4 + SKILL_TABLE[cellValues[selectedIndex][3]][5], miniCardData);
                } else
                    fillRect(0xFFFFFF, detailX, detailY, cardWidth, cardHeight);

                setBoxRect(detailX, listTop, cardWidth, cardHeight + (detailY - listTop) * 2);
                drawSpriteWithFlags(formItemsImage, 0, 0, 5, 2, formItemsData);
                drawSpriteWithFlags(formItemsImage, 0, 0, 4, 6, formItemsData);
                drawTooltip();
                break;
            }

            case 5: {
                // Centres the 59-wide panel in the list: contentWidth 159 gives an offset of 50.
                // The top is 78 + 12 above listTop.
                int drawIndex = listLeft + (contentWidth - 59 >> 1);
                int phase = listTop - 78 - 12;
                drawPanel(formationId, -1, drawIndex, phase, 59, 78);
                int arrowHeight = getSpriteHeight(formItemsData, 3);
                setBoxRect(detailX, detailY - 4 - arrowHeight, detailWidth, arrowHeight);
                drawSpriteWithFlags(formItemsImage, 0, 0, 3, 10, formItemsData);
                // Moves the shared box down by its height plus 8 plus detailGap before the
                // second button sprite is drawn.
                areaY += areaHeight + 8 + detailGap;
                drawSpriteWithFlags(formItemsImage, 0, 0, 2, 10, formItemsData);
                int pulse = getSpriteWidth(formItemsData, 0);
                setBoxRect(drawIndex, phase, 59, 78);
                drawSpriteWithFlags(formItemsImage, -2 - pulse, 0, 0, 8, formItemsData);
                drawSpriteWithFlags(formItemsImage, 2 + pulse, 0, 1, 9, formItemsData);
                break;
            }

            case 6: {
                String label = readStringArray(textBytes, 167)[new int[]{0, 0, 1, 1, 1, 1, 1, 1, 2, 2, 3, 3, 4, 4, 5}[Arena.level]];
                setTextStyle(2);
                setBoxRect(0, headerY - gap, textWidth(label) + 8, gap);
                drawTiledPanel(areaX, areaY, areaWidth, areaHeight, 12);
                drawText(label, 0, 0, fontColor, 10);

                setTextStyle(1);
                areaWidth = textWidth(readString(textBytes, 50, 0)) + 8;
                areaX = screenWidth - areaWidth;
                drawTiledPanel(areaX, areaY, areaWidth, areaHeight, 12);
                drawText(readString(textBytes, 50, 0), 0, 0, fontColor, 10);

                setTextStyle(2);
                setBoxRect(0, listTop - gap - 4, textWidth(readString(textBytes, 51, 0)) + 8, gap);
                drawTiledPanel(areaX, areaY, areaWidth, areaHeight, 12);
                drawText(readString(textBytes, 51, 0), 0, 0, fontColor, 10);

                setTextStyle(1);
                for (int phase = 0; phase < visibleCount; phase++) {

                    int drawIndex = phase * rowStep;
                    // A row whose first part is a single space is a spacer and gets no panel or
                    // text.
                    if (!menuItems[topIndex + phase][0].equals(" ")) {
                        drawTiledPanel(rowX, cursorY + drawIndex, listWidth, rowHeight, 12);
                        int textSpace = listWidth - 8;
                        String line = menuItems[topIndex + phase][0];
                        if (menuItems[topIndex + phase].length > 1) {
                            int firstWidth = textWidth(menuItems[topIndex + phase][0]);
                            int middleWidth = textWidth(menuItems[topIndex + phase][1]);
                            int lastWidth = textWidth(menuItems[topIndex + phase][2]);
                            // Both outer parts are shortened equally so that the line fits the cell
                            int overflow = firstWidth + middleWidth + lastWidth + (textWidth(" ") << 1) - textSpace >> 1;
                            line = truncateText(menuItems[topIndex + phase][0], firstWidth - overflow) + " "
                                    + menuItems[topIndex + phase][1] + " "
                                    + truncateText(menuItems[topIndex + phase][2], lastWidth - overflow);
                        }
                        // Flag 0x20 in column 0 switches the row to paint 4.
                        setTextStyle((cellValues[topIndex + phase][0] & 0x20) != 0 ? 4 : 1);
                        setBoxRect(rowX + 4, cursorY + drawIndex, textSpace, rowHeight);
                        drawText(line, 0, 0, fontColor, 10);
                    }
                }
                drawScrollBar(topIndex, menuItems.length - visibleCount, scrollBarX, scrollBarY, scrollBarHeight);

                break;
            }

            case 7: {

                int drawStart;
                setTextStyle(1);


                for (int phase = 0; phase < visibleCount; phase++) {

                    int drawIndex = phase * rowStep;
                    if (!menuItems[topIndex + phase][0].equals(" ")) {
                        drawStart = 0;

                        // One-part rows wider than the cell are clipped to listWidth and recorded
                        // for the scrolling tooltip. The last such visible row overwrites earlier
                        // ones.
                        if (menuItems[topIndex + phase].length == 1) {
                            int drawSize = textWidth(menuItems[topIndex + phase][0]);
                            if (drawSize > listWidth) {
                                drawSize = listWidth;
                                marqueeText = menuItems[topIndex + phase][0];
                                // The scroll starts a quarter screen width to the right, at this
                                // row's y and listLeft + 4.
                                marqueeScroll = screenWidth >> 2;
                                marqueeTextWidth = drawSize;
                                marqueeY = cursorY + drawIndex;
                                marqueeX = listLeft + 4;
                                marqueeWidth = drawSize;
                                drawStart = marqueeScroll;
                            }
                            // The panel starts off-screen by the left cap width, so only its body
                            // and right cap show, sized to the drawn text.
                            drawTiledPanel(-leftCapWidth, cursorY + drawIndex, leftCapWidth + rowX + drawSize, rowHeight, 12);
                            setBoxRect(listLeft + 4, cursorY + drawIndex, drawSize, rowHeight);
                        } else {
                            setBoxRect(rowX + 4, cursorY + drawIndex, listWidth, rowHeight);
                        }
                        setTextStyle((cellValues[topIndex + phase][0] & 0x20) != 0 ? 4 : 1);


                        drawText(menuItems[phase + topIndex][0], drawStart, 0, fontColor, 24584);
                        if (menuItems[phase + topIndex].length > 1) {
                            // The second part, when present, is drawn 4 pixels in from the
                            // opposite anchor.
                            drawText(menuItems[phase + topIndex][1], -4, 0, fontColor, 9);
                        }
                    }
                }

                drawScrollBar(topIndex, menuItems.length - visibleCount, scrollBarX, scrollBarY, scrollBarHeight);

                break;
            }

            case 8:
                drawLoadingBox();
                break;
        }

    }

    /**
     * Draws the tab bar
     */
    public final void drawTabs() {

        // Four tabs share the width with equal spacing. The gaps are tabWidth wide and the
        // five margins split the remaining width.
        setBoxRect(0, tabsY, screenWidth - tabWidth, 30);
        int sectorWidth = (screenWidth - tabWidth * 4) / 5;
        for (int idx = 0; idx < 4; idx++) {
            // Example: screenWidth 240, tabWidth 20 gives sectorWidth 32 and tabs at 32, 84,
            // 136 and 188.
            int xPos = sectorWidth + (tabWidth + sectorWidth) * idx;
            drawSpriteWithFlags(iconCardsImage, xPos, 0, idx, 0, iconCardsData);
            drawSpriteWithFlags(iconCardsImage, xPos, 0, 4, 0, iconCardsData);
            // Only the tab matching tabIndex gets the extra highlight frame 5 on top of its frames.
            if (tabIndex == idx)
                drawSpriteWithFlags(iconCardsImage, xPos, 0, 5, 0, iconCardsData);
        }

        drawSpriteFrame(miniCardImage, detailX, cursorY, tabIndex, miniCardData);
        drawSpriteFrame(miniCardImage, detailX, cursorY, 4 + SKILL_TABLE[cellValues[selectedIndex][3]][5], miniCardData);
    }

    /**
     * Draws the item's stats grid
     */
    public final void drawStatsGrid(int x, int y, int width, int height) {
        // The local copy shadows the field; a negative selection gives playerId -1 and blank
        // cells.
        int selectedIndex = this.selectedIndex;
        short playerId = (selectedIndex < 0) ? -1 : arena.current.squad[selectedIndex];

        if (playerId >= 0) {
            // Six values from Arena.playerStat, taken in part order 4, 3, 2, 1, 0, 5 to match the
            // column order.
            selectedStats = new String[]{
                    "" + Arena.playerStat(playerId, 4),
                    "" + Arena.playerStat(playerId, 3),
                    "" + Arena.playerStat(playerId, 2),
                    "" + Arena.playerStat(playerId, 1),
                    "" + Arena.playerStat(playerId, 0),
                    "" + Arena.playerStat(playerId, 5)
            };
        } else {
            selectedStats = new String[]{" ", " ", " ", " ", " ", " "};
        }

        setTextStyle(1);
        // Column width is the width of "WWW" less 5. Seven equal gaps surround the six columns:
        // width 200 with columns 25 wide gives gaps of 7.
        int colWidth = textWidth("WWW") - 5;
        int rowHeight = lineHeight;
        int xPos = x + (width - colWidth * 6) / 7;
        int yPos = y + gap / 3;
        setBoxRect(x, y, width, gap);
        drawTiledPanel(areaX, areaY, areaWidth, areaHeight, 12);
        setTextStyle(1);
        int xStep = colWidth + (xPos - x);

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 6; col++) {
                setBoxRect(xPos + xStep * col, yPos + rowHeight * row, colWidth, lineHeight);
                // Row 0 shows the first two characters of each statLabels entry, so every entry
                // needs at least two characters.
                if (row == 0) {
                    setTextStyle(1);
                    drawText(statLabels[col].substring(0, 2), 0, 0, fontColor, 10);
                } else if (row == 1) {
                    setTextStyle(4);
                    // Without a hover, row 1 shows the item values and row 2 stays empty. With a
                    // hover, row 1 shows hoverStats and row 2 the values.
                    drawText(swapIndex < 0 ? selectedStats[col] : hoverStats[col], 0, 0, fontColor, 10);
                } else if (swapIndex >= 0) {
                    setTextStyle(4);
                    drawText(selectedStats[col], 0, 0, fontColor, 10);
                }
            }
        }
    }

    /**
     * Draws the tooltip of the hovered row
     */
    public final void drawTooltip() {
        // Three layouts keyed by screenId. Screen 501 scrolls only when the text is wider than the
        // current box.
        if (screenId == 501) {
            drawTiledPanel(rowX, cursorY, listWidth, rowHeight, 12);
            setBoxRect(rowX + 4, cursorY, listWidth - 8, rowHeight);
            setTextStyle(1);
            int drawStart = marqueeTextWidth > areaWidth ? marqueeScroll : 0;
            drawText(marqueeText, drawStart, 0, fontColor, 24584);
        } else if (screenId == 422) {
            // Uses the row position captured in menu mode 7: marqueeY, the start x marqueeX and the
            // clipped width marqueeWidth.
            drawTiledPanel(-leftCapWidth, marqueeY, leftCapWidth + rowX + marqueeTextWidth, rowHeight, 12);
            setTextStyle(1);
            setBoxRect(marqueeX, marqueeY, marqueeWidth, rowHeight);
            drawText(marqueeText, marqueeScroll, 0, fontColor, 24584);
        } else {
            setTextStyle(4);
            setBoxRect(marqueeX, marqueeY, marqueeWidth, lineHeight);
            fillRect(0, areaX, areaY, areaWidth, areaHeight);
            drawText(marqueeText, marqueeScroll, 0, fontColor, 24584);
        }
    }

    /**
     * Draws the side labels
     */
    public final void drawSideLabels() {
        setTextStyle(6);
        // The right-hand hint occupies rightHintArea pixels at the right edge; the left hint fills
        // the rest, less 4-pixel margins. Requires hints to be non-null.
        int rightWidth = rightHintArea - 8;
        setBoxRect(screenWidth - rightHintArea + 8, 0, rightWidth, lineHeight);
        if (hints.length > 1) {
            fillRect(cellCount, screenWidth - rightHintArea + 4, 0, rightHintArea, areaHeight);
            // Each hint is offset by its own scroll value: rightHintOffset for the right hint,
            // leftHintOffset for the left.
            drawText(hints[1], rightHintOffset, 0, fontColor, 24585);
        }

        setTextStyle(5);
        int leftWidth = screenWidth - rightHintArea - 4;
        setBoxRect(4, 0, leftWidth, lineHeight);
        if (hints[0] != null) {
            fillRect(0, 0, 0, screenWidth - rightHintArea + 4, areaHeight);
            drawText(hints[0], leftHintOffset, 0, fontColor, 24584);
        }
    }

    /**
     * Draws a menu row
     */
    public final void drawMenuRow(int idx, int frame) {
        // idx is the on-screen row, so the item index is topIndex + idx.
        int y = idx * rowStep;
        boolean isSelected = (topIndex + idx == selectedIndex && !pageMode);

        setTextStyle(isSelected ? 1 : 2);
        if (!isSelected && (cellValues[topIndex + idx][0] & 0x20) != 0) {
            setTextStyle(4);
        }

        // Unselected rows are shifted 6 pixels left, so the selected row stands out.
        int shiftX = isSelected ? 0 : -6;
        int rowWidth = listWidth;
        // Text space is the cell less both borders. It is reduced further by a right-hand value
        // plus 4, or a flag sprite plus 4.
        int textSpace = rowWidth - borderWidth * 2;
        if (menuItems[topIndex + idx].length > 1 && (cellValues[topIndex + idx][0] & 0x80000000) != 0) {
            textSpace -= textWidth(menuItems[topIndex + idx][1]) + 4;
        } else if ((cellValues[topIndex + idx][0] & 0x10) != 0) {
            textSpace -= getSpriteWidth(formItemsData, 16) + 4;
        }

        drawTiledPanel(rowX + shiftX, cursorY + y, rowWidth, rowHeight, frame);

        // Side arrows appear only on the selected row when it has several parts, or when
        // rowNumbers exist with a non-zero stepMode.
        if ((cellValues[topIndex + idx][0] & 0x80000000) == 0 && isSelected && (menuItems[topIndex + idx].length > 1 || (rowNumbers != null && stepMode != 0))) {
            setBoxRect(rowX, cursorY + y, 0, rowHeight);
            drawSpriteWithFlags(formItemsImage, 0, 0, 0, 10, formItemsData);
            drawSpriteWithFlags(formItemsImage, listWidth, 0, 1, 10, formItemsData);
        }
        int textIndex = cellValues[topIndex + idx][2];
        if ((cellValues[topIndex + idx][0] & 0x80000000) != 0)
            textIndex = 0;

        // A newly selected row: a long text scrolls as a marquee after a pause
        if (rowScrollItem != selectedIndex && isSelected) {
            rowScrollItem = selectedIndex;
            rowScrollX = 0;
            rowTextWidth = textWidth(menuItems[topIndex + idx][textIndex]);
            if (rowTextWidth > textSpace) {
                rowScrollWait = 15;
            } else {
                rowScrollWait = -1;
            }
        }

        // Any of these bits puts an icon beside the text, with the frame index taken from the top
        // byte of column 0.
        if ((cellValues[topIndex + idx][0] & 0x3f000000) != 0) {
            setBoxRect(rowX + shiftX + borderWidth, cursorY + y, 1, rowHeight);
            drawSpriteWithFlags(formItemsImage, -4, 0, (cellValues[topIndex + idx][0] >> 24) & 0xFF, 9, formItemsData);
        }
        // On screens 509 and 510, paint goes by hover first, then selection.
        if (screenId == 509 || screenId == 510) {
            if (swapIndex == topIndex + idx) {
                setTextStyle(4);
            } else {
                if (selectedIndex == topIndex + idx)
                    setTextStyle(1);
                else
                    setTextStyle(2);
            }
        }


        setBoxRect(rowX + shiftX + borderWidth, cursorY + y, textSpace, rowHeight);
        // Only the selected row uses the scroll offset; other rows draw from the start.
        drawText(menuItems[topIndex + idx][textIndex], isSelected ? rowScrollX : 0, 0, fontColor, 24584);


        int fullWidth = rowWidth - borderWidth * 2;
        // Stores the full inner width in the shared box width before the right-side markers are
        // drawn.
        areaWidth = fullWidth;

        if ((cellValues[topIndex + idx][0] & 0x40000000) != 0) {
            // The sprite is picked by the first row's chosen part (0..5), not this row's.
            int iconFrame = new int[]{20, 21, 19, 22, 18, 23}[cellValues[0][2]];

            drawSpriteWithFlags(formItemsImage, 0, 0, iconFrame, 9, formItemsData);
        } else if ((cellValues[topIndex + idx][0] & 0x10) != 0)
            drawSpriteWithFlags(formItemsImage, 0, 0, 28, 9, formItemsData);

        if ((cellValues[topIndex + idx][0] & 0x80000000) != 0)
            drawText(menuItems[topIndex + idx][1], 0, 0, fontColor, 24585);

        // Draws this row's rowNumbers entry as a number at the right of the row.
        if (rowNumbers != null)
            drawText("" + rowNumbers[topIndex + idx], 0, 0, fontColor, 9);
    }

    /**
     * Draws a tiled panel
     */
    public final void drawTiledPanel(int x, int y, int width, int height, int frame) {
        // Width left for middle tiles after both caps. midCount rounds up: width 100 with caps 6
        // and 6 and tiles 10 gives 88, so 9 tiles. tileWidth must be non-zero.
        int tileCount = (width - leftCapWidth - rightCapWidth);
        int midCount = tileCount / tileWidth;
        if (tileCount % tileWidth != 0) ++midCount;
        // Frames come as a group of three from frame: left cap, then frame + 1 for the middle,
        // then frame + 2 for the right cap.
        drawSpriteRegion(formItemsImage, 0, 0, frame, formItemsData, 16, x, y, width, height);
        for (int c = 0; c < midCount; ++c) {
            // Each middle tile starts after the left cap, at an offset that scale computes from
            // its index, the tile count and the span.
            drawSpriteRegion(formItemsImage, scale(c, midCount, tileCount) + leftCapWidth, 0, frame + 1, formItemsData, 16, x, y, width, height);
        }
        drawSpriteRegion(formItemsImage, 0, 0, frame + 2, formItemsData, 17, x, y, width, height);
    }

/*
 * Runs a card-and-pitch match screen on a Canvas. It also handles the text boxes, menus and option
 * lists drawn over it. Text boxes follow a fixed cycle: openTextBox measures and positions the box,
 * paintTextBox draws it whenever needsPaint is set, handleTextBox scrolls it or fires the left or
 * right action, and handleAction(1) closes it through closeTextBox, which restores the saved
 * layout. startMatch loads a match through loadResources, update advances one frame of timers and
 * effects, and endMatch frees everything again through releaseResources. Almost all state sits in
 * public fields that these methods share.
 */

  // Vertical scroll bar: track, thumb scaled to value/maxValue, and the two arrow sprites
  public final void drawScrollBar(int value, int maxValue, int x, int y, int height) {
    // When maxValue is zero or negative, nothing at all is drawn.
    if (maxValue > 0) {
      setBoxRect(x, y, scrollBarWidth, height);
      // The track leaves room for an arrow sprite at each end plus a 1-pixel gap. With an arrow 6
      // px tall and height 60, y moves down 7 and the track is 46 px.
      y += getSpriteHeight(formItemsData, 3) + 1;
      height -= (getSpriteHeight(formItemsData, 3) * 2) + 2;

      int padding = 0;
      // Centres the 7-px-wide track inside the arrow sprite's width.
      x += (getSpriteWidth(formItemsData, 3) - 7) >> 1;

      // Black 5-px strip; the following insets of 2 px put the 3-px thumb inside it with a border
      // all round.
      fillRect(0, x + 1, y, 5, height);
      x += 2;
      y += 2;
      height -= 4;

      // The thumb is a quarter of the inner height, and its offset is scaled into the remaining
      // range. With an inner height of 40, the thumb is 10 px and moves over the first 30 px.
      int thumbHeight = height >> 2;
      fillRect(0xffffff, x, y + scale(value, maxValue, height - thumbHeight), 3, thumbHeight);
      // These are frames 3 and 2, the same frames whose heights were reserved at the top and
      // bottom of the track.
      drawSpriteWithFlags(formItemsImage, 0, 0, 3, 0, formItemsData);
      drawSpriteWithFlags(formItemsImage, 0, 0, 2, 4, formItemsData);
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
    int markerWidth = getSpriteWidth(formItemsData, 24), markerHeight = getSpriteHeight(formItemsData, 24);
    int selected = selectedIndex;
    switch (screenId) {
      case 509:
      case 510: {
        // Home slots from 11 up to current.squadSize are the bench, drawn as a row of sprites step pixels
        // apart.
        int step = getSpriteWidth(formItemsData, 30) + 1;
        // Centres the bench row under the pitch. With 5 bench slots, step 20 and width 160, the
        // row starts at x+30.
        setBoxRect(x + ((width - step * (arena.current.squadSize - 11)) >> 1), y + height + 4, width, 0);
        for (int m = 11; m < arena.current.squadSize; m++) {
          // Frame offset: 0 normal, 3 if the slot is free or unavailable, 1 if selected (or 2 if
          // selected and 3), and hover always forces 2.
          int j = 0;
          if (arena.isInjured(arena.current.squad[m])) {
            j = 3;
          }
          if (arena.isSuspended(arena.current.squad[m])) {
            j = 3;
          }
          if (m == selected) {
            j = j == 3 ? 2 : 1;
          }
          if (m == swapIndex) {
            j = 2;
          }
          drawSpriteWithFlags(formItemsImage, (m - 11) * step, 0, 30 + j, 0, formItemsData);
        }
        // Selecting a bench slot also overlays a box with text: string 52 for slots 17 and above,
        // 53 otherwise, truncated to areaWidth.
        if (selected >= 11) {
          setBoxRect(x, y, width, height);
          setTextStyle(1);
          drawText(truncateText(selected >= 17 ? readString(textBytes, 52, 0) : readString(textBytes, 53, 0), areaWidth), 0, 0, fontColor, 2);
        }
        lineupChanged = true;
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
              if (arena.isInjured(arena.current.squad[10 - count])) {
                spriteId = 3;
              }
              if (arena.isSuspended(arena.current.squad[10 - count])) {
                spriteId = 3;
              }
            }
            if (10 - count == selected) {
              spriteId = spriteId == 3 ? 2 : 1;
            }
            if (10 - count == swapIndex) {
              spriteId = 2;
            }
            break;
          default:
            break;
        }
        // Each row of pathPoints holds consecutive x,y pairs on a 0–100 scale, read by the two
        // j++. Point (50, 25) on a 160×200 panel lands at x+80 and y+50, before being centred.
        drawSpriteFrame(formItemsImage, x + scale(pathPoints[formation][i][j++], 100, width) - (markerWidth >> 1),
            y + scale(pathPoints[formation][i][j++], 100, height) - (markerHeight >> 1), 24 + spriteId, formItemsData);
        count++;
      }
    }
  }

  public final void showLoading() {
    // Sets menuLayout to 8 and marks the frame dirty before flushing it.
    menuLayout = 8;
    dirty = true;
    flushFrame();
  }

  public final void clearPages() {
    // Drops all page entries; addPageEntry treats a null cellValues as an empty list.
    topIndex = 0;
    menuItems = null;
    cellValues = null;
  }

  public final void addLine(int rowBits, String line) {
    // Stores a one-line entry whose other values are all zero.
    addPageWith(rowBits, new String[] { line }, 0, 0);
  }

  public final void addLines(int rowBits, String[] lines) {
    for (int i = 0; i < lines.length; ++i)
      addLine(rowBits, lines[i]);
  }

  public final void addLineWithMode(int rowBits, String line, int result) {
    addPageWith(rowBits, new String[] { line }, result, 0);
  }

  public final void addPage(int rowBits, String[] lines, int result) {
    // Only lines[0] is kept; the rest of the array is ignored.
    addPageEntry(rowBits, new String[] { lines[0] }, result, 0, 0, 0);
  }

  public final void addPageWith(int rowBits, String[] lines, int result, int option) {
    addPageEntry(rowBits, lines, result, option, 0, 0);
  }

  public final void addPageEntry(int rowBits, String[] lines, int result, int option, int itemId, int textOffset) {
    // Grows the two parallel arrays by one entry each time, copying the old references. Entry i
    // pairs menuItems[i] with cellValues[i] = {rowBits, result, option, itemId, textOffset}, so
    // the two arrays must only be changed together.
    int count = cellValues != null ? cellValues.length : 0;
    String[][] sls = new String[count + 1][];
    int[][] ints = new int[count + 1][];
    for (int i = 0; i < count; ++i) {
      ints[i] = cellValues[i];
      sls[i] = menuItems[i];
    }
    sls[count] = lines;
    ints[count] = new int[] { rowBits, result, option, itemId, textOffset };
    menuItems = sls;
    cellValues = ints;
  }

  public final int currentArg() {
    // Returns the third stored value (option) of the selected entry. For example, after
    // addPageWith(a, lines, b, c) it returns c. selectedIndex must index an existing entry.
    return cellValues[selectedIndex][2];
  }

  public final void showQuestion(String[] menu, int leftLabel, int rightLabel) {
    clearLines();
    hintLines = menu;
    // A non-zero flag becomes action 1 for that key, and only action 1 closes the box in
    // handleAction. The raw values also go to setSoftKeyLabels.
    openTextBox(0, leftLabel != 0 ? 1 : 0, rightLabel != 0 ? 1 : 0, leftLabel, rightLabel);
  }

  public final void showMessage(String[] message) {
    clearLines();
    hintLines = message;
    // Only a positive softKey (action 1 via confirmAction) closes a message.
    openTextBox(0, 0, 1, 0, 4);
  }

  public final void showDialog(String[] message) {
    clearLines();
    hintLines = message;
    // Only a negative softKey (action 1 via backAction) closes a dialog.
    openTextBox(0, 1, 0, 3, 0);
  }

  public final void clearLines() {
    hintLines = null;
  }

  public final void layoutText() {
    textBoxX = 0;
    // The box takes the lower part of the screen. With screenHeight 320, it is 154 px tall and
    // starts at y 166, with a 4-px side margin.
    textBoxHeight = (screenHeight - 12) >> 1;
    textBoxY = screenHeight - textBoxHeight;

    textBoxX = 4;
    textBoxWidth = screenWidth - 8;
  }

  public final void openTextBox(int layoutMode, int backAction, int confirmAction, int leftLabel, int rightLabel) {
    this.layoutMode = layoutMode;
    // highlightFlag and the click position are saved here so that closeTextBox can restore them
    // when the box closes.
    savedHighlight = highlightFlag;
    highlightFlag = 2;
    this.firstLine = 0;
    this.firstLine = 0;
    this.focusLine = 0;

    this.backAction = backAction;
    this.confirmAction = confirmAction;
    savedLeftLabel = leftKeyLabel;
    savedRightLabel = rightKeyLabel;

    setSoftKeyLabels(leftLabel, rightLabel);
    // innerX and innerY are the inner x/y offsets; innerWidth and innerHeight are the
    // inner width and height, 12 px smaller than the box.
    innerX = 6;
    innerY = 6;
    innerWidth = textBoxWidth - 12;
    innerHeight = textBoxHeight - 12;
    switch (this.layoutMode) {
      case 0: {
        setTextStyle(1);
        // Wraps the text to the inner width. If all lines fit, all are shown; otherwise room is
        // kept for the two arrow sprites and the width narrows. With an inner height of 142,
        // lineHeight 14 and arrows 6 px tall, 15 lines give 9 visible.
        hintLines = wrapText(hintLines, innerWidth - 6);
        visibleLines = innerHeight / lineHeight;
        if (visibleLines >= hintLines.length)
          visibleLines = hintLines.length;
        else {
          visibleLines = ((innerHeight - (getSpriteHeight(formItemsData, 3) << 1)) / lineHeight);
          innerWidth -= 6;
        }

        int i = visibleLines * lineHeight;
        // Centres the visible lines vertically by adding half the unused height.
        innerY += (innerHeight - i) >> 1;
        // If the text would run past the bottom of the screen, the box top is pulled up.
        if (textBoxY + innerY + innerHeight >= screenHeight)
          textBoxY -= textBoxY + innerY + innerHeight - screenHeight + 2;

        innerHeight = i;
        break;
      }
      case 1: {
        setTextStyle(1);
        // Lists are not wrapped. If the items don't fit, the box grows by the missing lines and
        // moves up by half of that growth. With 12 items and room for 10 at 14 px, it grows 28 px
        // and moves up 14.
        visibleLines = innerHeight / lineHeight;
        if (visibleLines >= hintLines.length) {
          visibleLines = hintLines.length;
        } else {
          visibleLines = innerHeight / lineHeight;
          innerWidth -= 6;
          int i = hintLines.length - visibleLines;
          textBoxHeight += i * lineHeight;
          innerHeight += i * lineHeight;
          textBoxY -= (i * lineHeight) >> 1;
          visibleLines = hintLines.length;
        }
        int textHeight = visibleLines * lineHeight;
        innerY += (innerHeight - textHeight) >> 1;
        innerY -= 4;
        innerHeight = textHeight;
        break;
      }
      default:
        break;
    }
    // These flags make paintTextBox draw the new layout on its next call.
    layoutDone = true;
    needsPaint = true;
  }

  public final void closeTextBox() {
    if (menuStyle == 3)
      markButton(4, false);

    needsPaint = false;
    layoutDone = false;
    // Undoes openTextBox: restores the saved option values and redraw flag, recomputes the default box
    // and restores highlightFlag.
    setSoftKeyLabels(savedLeftLabel, savedRightLabel);
    needRedraw = defaultRedraw;
    layoutText();
    highlightFlag = savedHighlight;
  }

  public final boolean handleTextBox() {
    switch (layoutMode) {
      case 2:
        // prevSoftKey, prevLeftRight, prevUpDown and prevNumKey hold the previous frame's input (copied in
        // waitAction), so an action fires only on the frame a key goes down, not while it is held.
        // Case 2 has no break and falls into case 0, so the volume screen also gets the button
        // and scroll handling.
        if (leftRight != 0 && prevLeftRight == 0) {
          volumeLevel += leftRight;
          // Wraps in both directions: stepping back from 0 gives 2, stepping past 2 gives 0. The
          // last text line is then rewritten as "< name >".
          if (volumeLevel < 0)
            volumeLevel = 2;
          else if (volumeLevel > 2)
            volumeLevel = 0;

          hintLines[hintLines.length - 1] = "< " + readStringArray(textBytes, 14)[volumeLevel] + " >";
          redrawBackground = true;
          needsPaint = true;
        }
      case 0:
        if (softKey < 0 && prevSoftKey == 0) {
          answeredYes = false;
          handleAction(backAction);
        }
        if ((softKey > 0 && prevSoftKey == 0) || (key1Confirms && numKey == 1 && prevNumKey == 0)) {
          answeredYes = true;
          handleAction(confirmAction);
        }

        if (upDown < 0 && prevUpDown == 0)
          if (firstLine > 0) {
            firstLine--;
            needRedraw = true;
            needsPaint = true;
          }
        // Scrolling stops once the last line is visible: firstLine never exceeds hintLines.length
        // - visibleLines.
        if (upDown > 0 && prevUpDown == 0 && firstLine < hintLines.length - visibleLines) {
          firstLine++;
          needRedraw = true;
          needsPaint = true;
        }
        break;
      case 1:
        if (softKey < 0 && prevSoftKey == 0) {
          answeredYes = false;
          handleAction(backAction);
        }
        if (softKey > 0 && prevSoftKey == 0) {
          answeredYes = true;
          handleAction(confirmAction);
        }

        if (upDown < 0 && prevUpDown == 0) {
          // In list mode, the keys move the focused line instead of the window; paintTextBox then
          // scrolls the window to keep the focused line visible.
          if (focusLine > 0) {
            focusLine--;
            needsPaint = true;
            rightKeyLabel = 0;
            setSoftKeyLabels(0, 1);
          }
        }
        if (upDown > 0 && prevUpDown == 0 && focusLine < hintLines.length - 1) {
          focusLine++;
          needsPaint = true;
          rightKeyLabel = 0;
          setSoftKeyLabels(0, 1);
        }
        break;
    }
    // Always returns false in the shown code.
    return false;
  }

  public final void paintTextBox() {
    if (!needsPaint)
      return;
    needsPaint = false;

    // Screen 21 keeps whatever is already drawn. Other screens get the back image, or a stepped
    // background when no image is loaded.
    if (screenStep != 21) {
      if (backImage != null) {
        drawImageAt(backImage, 0, 0);
        backgroundDrawn = true;
      } else {
        colorStepR = 1;
        colorStepG = 3;
        colorStepB = 4;
        drawGradient(0, screenHeight, 20, 0, 0, 0);
        backgroundDrawn = true;
      }
    }
    // A black band spans the full width, from 4 px above the text to 4 px below it, with a
    // coloured 1-px line at each edge.
    fillRect(0, 0, textBoxY + innerY - 4, screenWidth, innerHeight + 8);
    fillRect(0xa1b240, 0, textBoxY + innerY - 4, screenWidth, 1);
    fillRect(0xa1b240, 0, textBoxY + innerY + innerHeight + 4, screenWidth, 1);
    if (hints != null) {
        drawSideLabels();
    }

    switch (layoutMode) {
      case 0:
      case 2:
        setTextStyle(1);
        setBoxRect(textBoxX + innerX, textBoxY + innerY, innerWidth, innerHeight);
        for (int i = 0; i < visibleLines; i++)
          drawText(hintLines[firstLine + i], 0, i * lineHeight, fontColor, 32768);

        // Arrows appear only when there is more text above or below the visible window.
        if (firstLine > 0)
          drawSpriteWithFlags(formItemsImage, 0, -getSpriteHeight(formItemsData, 3), 3, 0, formItemsData);

        if (firstLine < hintLines.length - visibleLines) {
          drawSpriteWithFlags(formItemsImage, 0, getSpriteHeight(formItemsData, 2), 2, 4, formItemsData);
          return;
        }
        break;

      case 1:
        // Keeps the focused line inside the window. With visibleLines 5, focusLine 7 and firstLine 0,
        // firstLine becomes 3.
        if (firstLine > focusLine)
          firstLine = focusLine;
        else if (firstLine < focusLine - visibleLines + 1) {
          firstLine = focusLine - visibleLines + 1;
        }
        setBoxRect(textBoxX + innerX, textBoxY + innerY, innerWidth, innerHeight);
        setTextStyle(2);
        for (int i = 0; i < visibleLines; i++) {
          setTextStyle(focusLine == firstLine + i ? 1 : 2);
          drawText(hintLines[firstLine + i], 0, i * lineHeight, fontColor, 0);
        }
        break;
    }
  }

  public final void handleAction(int action) {
    // Only action 1 does anything: it closes the text box and sets actionDone, which ends the loop
    // in waitAction.
    switch (action) {
      case 1:
        closeTextBox();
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
    // inputs become current. handleTextBox's press detection depends on this order.
    prevSoftKey = softKey;
    prevLeftRight = leftRight;
    prevUpDown = upDown;
    prevNumKey = numKey;
    softKey = softKeyRaw;
    leftRight = leftRightKey;
    upDown = upDownKey;
    numKey = numKeyRaw;
  }

  // === Startup & Teardown ---

  public final void startMatch() {
    setSoftKeyLabels(0, 0);
    showLoading();
    // The menu background is dropped before System.gc() so its memory can be reclaimed before the
    // match assets load.
    backImage = null;
    System.gc();
    // cardMenuLocked is the opposite of tutorialOff, and tabKeysLocked follows cardMenuLocked.
    cardMenuLocked = !tutorialOff;
    tabKeysLocked = cardMenuLocked;
    arena.reset();
    resetMenuHistory();
    arena.setup(arena.matchSides[0], arena.matchSides[1]);
    // Two sides with four slots each: max count 1 and flag 0. update counts the flags down each
    // frame.
    cooldownLengths = new int[2][4];
    skillCooldowns = new int[2][4];

    for (int i = 0; i < 4; ++i) {
      cooldownLengths[0][i] = 1;
      skillCooldowns[0][i] = 0;
      cooldownLengths[1][i] = 1;
      skillCooldowns[1][i] = 0;
    }
    // The item icons are loaded before loadResources and loadMatchResources, and endMatch drops them again.
    playItemsData = loadResourceBytes("/playItems.cor");
    playItemsImage = loadImage("/playItems");

    loadResources();
    loadMatchResources();
    matchActive = true;
    scoreDirty = true;
    markButton(4, false);
    musicOn = false;
    animTotal = 0;
  }

  public final void endMatch() {
    sceneDirty = false;
    hudStale = false;
    playItemsData = null;
    playItemsImage = null;
    matchActive = false;
    // The players' state is saved from homeScore and awayScore before the assets and resources are
    // released.
    arena.matchSides[0].score = homeScore;
    arena.matchSides[1].score = awayScore;
    // After each of the club's matches its players still hurt are injured and those sent off
    // (updateMatch) suspended, for the matches left in [8], which count down and then end the status;
    // and the balance takes the club's income less its expenses (updateFinances).
    for (int i = 0; i < 11; i++) {
      int row = Arena.indexOf(lineups[currentSide][i].personId);
      if (row >= 0 && lineups[currentSide][i].condition == 2 && Arena.playerData[row][7] == 0)
        Arena.playerData[row][7] = 1;
    }
    for (int i = 0; i < 30; i++) {
      short[] row = Arena.playerData[i];
      if (row[8] > 0 && --row[8] == 0)
        row[7] = 0;
      else if (row[7] != 0 && row[8] == 0)
        row[8] = (short) (row[7] == 2 ? 1 : 1 + randomInt(3));
    }
    fanCount = arena.current.stats[0];
    updateFinances();
    arena.balance += incomeItems[0] + incomeItems[2] + incomeItems[3] - expenseItems[0];
    releaseMatchResources();
    releaseResources();
    hudStale = false;
    hoverSprite = null;
    focusSprite = null;
    arena.release();
  }

  // === Main Update ---

  public final boolean update() {
    // Counts down to -1 and stops there: from 0 it becomes -1, and it stays at -1.
    if (wipeTimer >= 0)
      --wipeTimer;
    // The skill cooldowns freeze while freeKickPending or kickOffPending is set; adrenalineTimers
    // and chaseLock keep counting regardless.
    if (!freeKickPending && !kickOffPending) {
      int i, j;
      for (i = 0; i < 2; i++) {
        for (j = 0; j < 4; j++)
          if (skillCooldowns[i][j] > 0)
            --skillCooldowns[i][j];
      }
    }
    int i = 0;
    for (; i < 2; i++) {
      if (adrenalineTimers[i] > 0)
        --adrenalineTimers[i];
      if (chaseLock[i] > 0)
        --chaseLock[i];
    }
    boolean matchEnded = updateMatch();
    ++frameCount;
    // frameCount is incremented first, so the computer side picks its cards on every
    // even-numbered frame, which is every second update.
    if ((frameCount & 1) == 0)
      cpuCastSkill();
    updateParticles();
    // dialogId -1 means no animation. Once dialogFrame passes 26, the code is cleared, so an
    // animation started with dialogFrame at 0 lasts 27 updates.
    if (dialogId != -1) {
      ++dialogFrame;
      if (dialogFrame > 26) {
        dialogId = -1;
        dialogFrame = 0;
      }
    }
    hudStale = true;
    updateCamera();
    updateBanners();
    // matchEndLatch latches: once set, every later call returns true, because nothing here clears it.
    if (matchEnded)
      matchEndLatch = 1;
    if (matchEndLatch != 0)
      return true;
    sceneDirty = true;
    return false;
  }

  public final String formatTime(int totalSeconds) {
    // Builds mm:ss, padding each part to two digits without capping the minutes. 125 becomes
    // "02:05" and 6000 becomes "100:00".
    String minutes = "" + totalSeconds / 60;
    String seconds = "" + totalSeconds % 60;
    return (minutes.length() < 2 ? "0" + minutes : minutes) + ":" + (seconds.length() < 2 ? "0" + seconds : seconds);
  }

  public final String[] replaceInAll(String[] lines, String oldS, String newS) {
    // Returns a new array; the input array is left unchanged.
    String[] res = new String[lines.length];
    for (int i = 0; i < res.length; i++)
      res[i] = replaceAll(lines[i], oldS, newS);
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
    Actor.init(this);
    raining = false;
    // raining can only be rolled when saveBuffer[2] is non-zero.
    if (instance.saveBuffer[2] != 0)
      raining = randomInt(100) < rainChance[arena.matchSides[0].side];
    inShootout = false;
    homeTeam = new Actor[11];
    awayTeam = new Actor[11];
    lineups = new Actor[2][];
    lineups[0] = homeTeam;
    lineups[1] = awayTeam;
    dialogPlayer = null;
    offender = null;
    allPieces = new Actor[23];
    arena.loaded = false;
    matchTicks = 0;
    // Side 0 means the local player is the home team. That side gets formationId and the other side a
    // random value.
    if (arena.matchSides[0].id == arena.current.id)
      currentSide = 0;
    else
      currentSide = 1;
    if (currentSide == 0) {
      homeFormation = formationId;
      awayFormation = randomInt(6);
    } else {
      awayFormation = formationId;
      homeFormation = randomInt(6);
    }
    homeScore = 0;
    awayScore = 0;
    kicks = new byte[2];
    // matchBall has id -1 and is the parent of all 22 pieces. allPieces holds the home pieces at
    // 0–10, the away pieces at 11–21 and matchBall at 22.
    matchBall = new Actor(this, -1);
    matchBall.setPosition(150, 220);
    for (int i = 0; i < 11; i++) {
      homeTeam[i] = new Actor(this, i);
      allPieces[i] = homeTeam[i];
      allPieces[i].parent = matchBall;
      awayTeam[i] = new Actor(this, i);
      allPieces[i + 11] = awayTeam[i];
      allPieces[i + 11].parent = matchBall;
    }
    // Index 10 on each side is the piece that gets setSide, and endPeriod treats it specially.
    homeGoalie = homeTeam[10];
    awayGoalie = awayTeam[10];
    labelPlayers();
    placeTeams(true);
    homeGoalie.setSide(0);
    awayGoalie.setSide(1);
    allPieces[22] = matchBall;
    // Bob speeds by matchDifficulty: 0 gives (4, 5), 1 gives (6, 8), any other value gives (10, 15).
    if (matchDifficulty == 0) {
      aimStep = 5;
      guessStep = 4;
    } else if (matchDifficulty == 1) {
      aimStep = 8;
      guessStep = 6;
    } else {
      aimStep = 15;
      guessStep = 10;
    }
    periodIndex = -1;
    sentOffCounts[1] = sentOffCounts[0] = 0;
    assignSlots(homeTeam, 0);
    assignSlots(awayTeam, 1);
    scoreboardData = loadResourceBytes("/marcadores.cor");
    // Reserves the marker height plus 1 at the top. For example, with screenHeight 320, a marker
    // 10 px tall and a frame 20 px tall, viewY is 11 and viewH is 284.
    viewY = getSpriteHeight(scoreboardData, 0) + 1;
    miscImage = loadImage("/varios");
    miscData = loadResourceBytes("/varios.cor");
    viewH = screenHeight - (viewY + getSpriteHeight(iconCardsData, 0) + 4) - 1;
    colSeed = 0;
    setupCpuCards();
    matchOver = false;
    startPeriod();
  }

  public final void releaseResources() {
    cardsImage = null;
    awayMarker = null;
    scoreboardData = null;
    miscImage = null;
    miscData = null;
    allPieces = null;
    // Both slot rows are cleared before lineups itself is dropped.
    lineups[1] = lineups[0] = null;
    awayTeam = homeTeam = lastBallTeam = ballTeam = null;
    lineups = null;
    restartTeam = null;
    matchBall = null;
    awayGoalie = homeGoalie = restartTaker = goalScorer = dialogPlayer = offender = null;
    grassImage = null;
    // Loops over the length of row 0 of nameTable, so both rows of nameTable and flagTable must be
    // at least that long.
    for (int i = 0; i < nameTable[0].length; i++) {
      nameTable[0][i] = nameTable[1][i] = null;
      flagTable[0][i] = flagTable[1][i] = 0;
    }

    // targetCache and cacheLoaded are cleared together, so cacheLoaded must be at least as long as
    // targetCache.
    for (int i = 0; i < targetCache.length; i++) {
      targetCache[i] = null;
      cacheLoaded[i] = false;
    }
    otherSprites = null;
    System.gc();
  }

  public final void endPeriod(boolean delayDone) {
    // Once the delay is done, the period decides: 0 and 2 set nextPeriod; 1 and 3 set matchOver
    // when there is a winner and nextPeriod otherwise; 4 sets matchOver.
    if (delayDone) {
      switch (periodIndex) {
        case 0:
        case 2:
          nextPeriod = true;
          break;
        case 1:
        case 3:
          if (hasWinner())
            matchOver = true;
          else
            nextPeriod = true;
          break;
        case 4:
          matchOver = true;
          break;
      }
    }
    // Triggers when matchPhase is 1, or when the ball has a holder and y is strictly between
    // 110 and 330, or when the holder is either keeper and matchPhase is 0.
    if (((matchPhase == 1)
        || (((matchBall.holder != null) && (matchBall.y > 110) && (matchBall.y < 330))
            || ((matchBall.holder == homeGoalie) || (matchBall.holder == awayGoalie)) && (matchPhase == 0)))) {
      // matchPhase 2 stops the second and third trigger branches from firing again until it
      // changes.
      delay = 50;
      matchPhase = 2;
      int soundId = 5;
      // Periods outside 0–4 leave dialogId unchanged and play sound 5.
      switch (periodIndex) {
        case 0:
          dialogId = 1;
          soundId = 6;
          break;
        case 1:
          dialogId = 7;
          soundId = 7;
          break;
        case 2:
          dialogId = 8;
          break;
        case 3:
          dialogId = 9;
          break;
        case 4:
          dialogId = 10;
          break;
      }
      // Sounds 6 and 7 play only before the delay, while the other periods always play sound 5.
      // For example, period 1 with the delay done sets dialogId 7 but plays no sound.
      if ((soundId != 6) && (soundId != 7) || !delayDone)
        playSound(soundId);
    }
  }

/*
 * Runs the match logic of a ball game drawn on a Java ME canvas: starting rounds, placing and
 * labelling both sides' players, moving the ball, handling restarts and easing the camera. Most
 * state lives in static fields that the instance methods and the static setOutfieldState share. updateMatch
 * is the per-tick driver. It applies pending player removals and the reset or re-place requests
 * raised by nextPeriod and lineupChanged, then either counts down a restart (matchPhase 4 and
 * above) or advances open play and checks where the ball left the field. The begin* methods enter
 * a restart by saving matchPhase in savedPhase and setting delay, and updateMatch restores that mode
 * when delay runs out; updateCamera turns the resulting ball and focus positions into screen
 * offsets.
 */

    /**
     * Prepares the next round. periodIndex is incremented before it is read, so a call that finds
     * it at 0 sets up case 1 (dialogId 14, timeLimit 600, periodSeconds 2700). Values above 4 leave
     * dialogId at -1 and keep the previous timeLimit.
     */
    public final void startPeriod() {
        this.difficultyLevel = 0;
        this.ticksSinceCast = 0;
        this.wipeCovered = false;
        this.wipeTimer = 0;
        this.penaltyReady = false;
        this.penaltyPending = false;
        this.wipeQueued = false;
        this.periodIndex++;
        dialogId = -1;
        this.shownDialog = -1;
        this.dialogFrame = 0;
        periodTicks = 0;
        switch (this.periodIndex) {
        case 0:
            dialogId = 13;
            break;
        case 1:
            dialogId = 14;
            break;
        case 2:
            dialogId = 11;
            break;
        case 3:
            dialogId = 12;
            break;
        case 4:
            dialogId = 15;
            break;
        default:
            break;
        }
        // timeLimit is the open-play frame count after which updateMatch may call endPeriod(false).
        // Case 4 instead starts periodTicks at 60, so updateCamera skips its opening pan, and
        // queues an action straight away.
        switch (this.periodIndex) {
        case 0:
        case 1:
            this.timeLimit = 600;
            this.periodSeconds = 2700;
            break;
        case 2:
        case 3:
            this.timeLimit = 200;
            this.periodSeconds = 900;
            break;
        case 4:
            periodTicks = 60;
            this.wipeTimer = 6;
            this.wipeQueued = true;
            this.timeLimit = 10000000;
            break;
        default:
            break;
        }
        scoringSide = -1;
        kickOffPending = true;
        kickOffWait = true;
        lastGoalSide = -1;
        goalScorer = null;
        matchBall.setPosition(150, 220);
        // Even periodIndex values give side 0 the ball, odd values give side 1.
        activeTeam = this.periodIndex & 1;
        ballTeam = lineups[activeTeam];
        // placeTeams reads currentSide and formationId, so both must be set before a round starts.
        placeTeams(true);
        this.homeGoalie.setSide(0);
        this.awayGoalie.setSide(1);
        this.homeGoalie.state = 0;
        this.awayGoalie.state = 0;
        frames = 0;
        matchPhase = 0;
        keeperGuess = 150;
        shotAim = 150;
        freeKickPending = false;
        debugMode = false;
        pressCode = 0;
        this.dragSpeed = 0;
        restartPending = false;
        goalKickPending = false;
        cornerPending = false;
        // Clears per-side flags; skillCooldowns must be at least 2 by 4 and adrenalineTimers at least 2 long.
        for (int i = 0; i < 2; i++) {
            for (int y = 0; y < 4; y++) {
                skillCooldowns[i][y] = 0;
            }
            adrenalineTimers[i] = 0;
        }
        if (this.periodIndex == 4) {
            startShootout();
        }
        this.ballMoving = false;
        this.chaseLock[1] = 0;
        this.chaseLock[0] = 0;
        // Random extra time before the open-play limit is reached. With timeLimit 600, nextInt() %
        // 60 lies in -59..59, its absolute value in 0..59, so addedTime falls in 120..179. timeLimit
        // must be at least 10 here, or the modulus divides by zero.
        this.addedTime = Math.abs(random.nextInt() % (this.timeLimit / 10)) + 120;
        // The loop length comes from row 0, so row 1 of both tables must be at least as long.
        for (int i = 0; i < this.nameTable[0].length; i++) {
            this.nameTable[0][i] = this.nameTable[1][i] = null;
            this.flagTable[0][i] = this.flagTable[1][i] = 0;
        }
    }

    /**
     * Returns false when the two sides' scores (homeScore for side 0, awayScore for side 1) count
     * as level. In mode 4 or arena state 3 this is a plain comparison; in arena state 1, or when
     * bit 0 of Arena.secondLeg is clear, the answer is always true. Otherwise each score gets its
     * player's previousScore added, and a tie is broken by doubling terms: with scores 1 and 2 and previous
     * scores 2 and 1, the sums 3 and 3 tie, then 1+4 and 4+1 tie again, so false is returned.
     */
    public final boolean hasWinner() {
        if (this.mode == 4 || this.arena.getMatchType() == 3) {
            if (this.homeScore == this.awayScore) {
                return false;
            }
            return true;
        } else {
            if (this.arena.getMatchType() == 1) {
                return true;
            }
            if ((Arena.secondLeg & 1) == 0) {
                return true;
            }
            Player2 player1 = this.arena.matchSides[0];
            Player2 player2 = this.arena.matchSides[1];
            int homeTotal = this.homeScore + player1.previousScore;
            int awayTotal = this.awayScore + player2.previousScore;
            if (homeTotal == awayTotal) {
                homeTotal = this.homeScore + player1.previousScore * 2;
                awayTotal = this.awayScore * 2 + player2.previousScore;
            }
            if (homeTotal == awayTotal) {
                return false;
            }
            return true;
        }
    }

    /**
     * Builds labels from each arena player's list of eleven name ids. Entry 0 goes to
     * homeGoalie or awayGoalie and entries 1–10 go to homeTeam or awayTeam 0–9; each stats row
     * holds six values from Arena.playerStat with the id itself in slot 6.
     */
    public final void labelPlayers() {
        String homeNames[] = new String[11];
        String awayNames[] = new String[11];
        int homeStats[][] = new int[11][7];
        int awayStats[][] = new int[11][7];
        for (int i = 0; i < 11; i++) {
            homeNames[i] = Arena.nameOf(this.arena.matchSides[0].fieldedIds[i]);
            awayNames[i] = Arena.nameOf(this.arena.matchSides[1].fieldedIds[i]);

            for (int y = 0; y < 6; y++) {
                homeStats[i][y] = Arena.playerStat(this.arena.matchSides[0].fieldedIds[i], y);
                awayStats[i][y] = Arena.playerStat(this.arena.matchSides[1].fieldedIds[i], y);
            }
            homeStats[i][6] = this.arena.matchSides[0].fieldedIds[i];
            awayStats[i][6] = this.arena.matchSides[1].fieldedIds[i];
        }

        for (int i = 0; i < 10; i++) {
            homeTeam[i].assignPlayer(homeNames[i + 1], homeStats[i + 1], 0);
            awayTeam[i].assignPlayer(awayNames[i + 1], awayStats[i + 1], 1);
        }

        this.homeGoalie.assignPlayer(homeNames[0], homeStats[0], 0);
        this.awayGoalie.assignPlayer(awayNames[0], awayStats[0], 1);
    }

    /**
     * Fills formationSlots[side] with four in-play player indices, searching from 8, 9, 5 and 2 in
     * turn and wrapping modulo 10 past any removed player (state -3). The second pick also skips
     * the first, so if 8 is removed and 9 is in play, slot 0 becomes 9 and slot 1 moves on to 0.
     * At least two of players 0–9 must be in play, or the searches never end.
     */
    public final void assignSlots(Actor[] team, int side) {

        int pick = 8;
        while (team[pick].state == -3) {
            pick = (pick + 1) % 10;
        }
        formationSlots[side][0] = pick;
        pick = 9;
        while (team[pick].state == -3 || pick == formationSlots[side][0]) {
            pick = (pick + 1) % 10;
        }

        formationSlots[side][1] = pick;

        pick = 5;
        while (team[pick].state == -3) {
            pick = (pick + 1) % 10;
        }
        formationSlots[side][2] = pick;

        pick = 2;
        while (team[pick].state == -3) {
            pick = (pick + 1) % 10;
        }
        formationSlots[side][3] = pick;
    }

    /** Sets the state of every field player of both sides that is still in play (-3 means removed). */
    public static final void setOutfieldState(int state) {
        for (int z = 0; z < 10; z++) {
            if (homeTeam[z].state != -3) {
                homeTeam[z].state = state;
            }
            if (awayTeam[z].state != -3) {
                awayTeam[z].state = state;
            }
            // State 4 also clears active on all twenty players, removed ones included.
            if (state == 4) {
                homeTeam[z].active = false;
                awayTeam[z].active = false;
            }
        }
    }

    /**
     * Returns the index (0–9) of the player with non-negative state closest to the ball, or -1
     * when none qualifies or every distance is 10000 or more. Strict comparison means a tie keeps
     * the lower index.
     */
    public final int findNearest(Actor[] team) {
        int nearest = -1;
        int bestDist = 10000;
        for (int i = 0; i < 10; i++) {
            if (team[i].state < 0) {
                continue;
            }
            int dist = matchBall.distanceTo(team[i]);
            if (dist < bestDist) {
                bestDist = dist;
                nearest = i;
            }
        }

        return nearest;
    }

    /**
     * Starts a 30-tick restart in mode 4 for the given team. When it expires, updateMatch puts the
     * ball at the nearest corner and gives play to that team.
     */
    public final void beginCorner(Actor[] team) {
        playSound(5);

        dialogId = 5;
        this.savedPhase = matchPhase;
        this.restartTeam = team;
        matchPhase = 4;
        this.delay = 30;
        restartPending = true;
        cornerPending = true;
        dialogPlayer = matchBall.hitBy;
    }

    /** Starts the restart after the ball left over a side line. @param quick When true, plays the sound and sets the delay. */
    public final void beginThrowIn(Actor[] team, boolean quick) {
        // quick is false only when the caller plays its own sound; the delay then keeps whatever
        // value it already had.
        if (quick) {
            playSound(5);
            dialogId = 4;
            this.delay = 30;
        }
        this.savedPhase = matchPhase;
        this.restartTeam = team;
        matchPhase = 5;
        restartPending = true;
        // updateMatch uses this x to choose the side line (0 or 302) and this y as the restart height.
        this.outX = matchBall.x;
        this.outY = matchBall.y;
        // goalKickPending is raised only when the exit x lies strictly between 0 and 300 and the exit y
        // is below 0 or above 220.
        if (this.outX > 0 && this.outX < 300 && (this.outY < 0 || this.outY > 220)) {
            goalKickPending = true;
        }
        dialogPlayer = matchBall.hitBy;
    }

    /**
     * Starts a 15-tick restart. With penalty true it enters mode 9 and sets boost from 5: when the
     * arena's active player owns the side of the player at takerIndex, matchDifficulty 0 halves it to
     * 2 and matchDifficulty 2 doubles it to 10, and for the other side the two cases swap. With penalty
     * false it enters mode 8.
     */
    public final void beginFoul(Actor[] team, boolean penalty) {
        playSound(5);

        this.savedPhase = matchPhase;
        this.restartTeam = team;
        this.delay = 15;
        if (penalty) {
            dialogId = 3;
            ballTeam = this.restartTeam;
            matchPhase = 9;
            penaltyPending = true;
            boost = 5;
            if (this.arena.current == this.arena.matchSides[ballTeam[takerIndex].side]) {
                if (matchDifficulty == 0) {
                    boost >>= 1;
                } else if (matchDifficulty == 2) {
                    boost <<= 1;
                }
            } else if (matchDifficulty == 0) {
                boost <<= 1;
            } else if (matchDifficulty == 2) {
                boost >>= 1;
            }
        } else {
            dialogId = 2;
            matchPhase = 8;
        }

    }

    /**
     * Eases the camera toward the current point of interest and derives the screen offsets
     * (scrollX/scrollY) from it.
     */
    public final void updateCamera() {

        // The pan target is chosen in priority order, and only the first matching case applies.
        int focusX;
        int focusY;

        // During the first 60 ticks of a round the x target rises linearly from 0 to 150 << 8; at
        // periodTicks 30 it is 30 * 256 * 150 / 60 = 19200, which is 75 << 8. At periodTicks 0 or 1
        // the eased values snap to the target so the pan starts without lag, and at 59 the queued
        // action is set.
        if (periodTicks < 60) {
            focusX = (periodTicks << 8) * 150 / 60;
            focusY = matchBall.fixedY;
            if (periodTicks <= 1) {
                camX = focusX;
                camY = focusY;
                scrollX = (camX - camY) * 3 >> 9;
                scrollY = (camX + camY) * 3 >> 10;
            }
            if (periodTicks == 59) {
                this.wipeTimer = 6;
                this.wipeQueued = true;
            }
        } else if (inShootout) {
            focusX = matchBall.fixedX;
            focusY = 9344;
        } else if (matchPhase == 9 || this.homeGoalie.state == 10 || this.awayGoalie.state == 10) {
            focusX = matchBall.fixedX;
            focusY = ballTeam[0].toSideY(404) << 8;
        } else if (goalScorer != null && goalScorer.state == 4) {
            focusX = goalScorer.fixedX;
            focusY = goalScorer.fixedY;
        } else if (this.screenId == 501
                && (this.hoverSprite != null || this.focusSprite != null)) {
            if (this.hoverSprite != null) {
                focusX = this.hoverSprite.fixedX;
                focusY = this.hoverSprite.fixedY;
            } else {
                focusX = this.focusSprite.fixedX;
                focusY = this.focusSprite.fixedY;
            }
        } else if (this.screenId == 501 && this.ballMoving) {
            focusX = this.ballX;
            focusY = this.ballY;
        } else if (matchBall.holder != null) {
            // Aims ahead of the ball in the direction the holder faces; facing is scaled by 32
            // into the angle units used by Actor.sin and Actor.cos.
            focusX = matchBall.fixedX + (Actor.sin(32 * (matchBall.holder.facing - 2)) << 2);
            focusY = matchBall.fixedY + (Actor.cos(32 * (matchBall.holder.facing - 2)) << 2);
        } else if (delay > 0 && matchPhase == 10) {
            focusX = offsideX;
            focusY = offsideY;
        } else {

            focusX = matchBall.fixedX;
            focusY = matchBall.fixedY;

        }
        // Easing along x: a gap above 10 first closes by a quarter, then a gap still above 5
        // closes by a fifth, and a smaller gap moves one unit per tick. A gap of 100 becomes 75
        // and then 60 in one call.
        if (java.lang.Math.abs(focusX - camX) > 10) {
            camX += focusX - camX >> 2;
        }
        if (java.lang.Math.abs(focusX - camX) > 5) {
            camX += (focusX - camX) / 5;
        } else {
            if (focusX > camX) {
                camX++;
            }
            if (focusX < camX) {
                camX--;
            }
        }
        // Easing along y closes a third of a large gap, a fifth of a medium one, or one unit.
        if (java.lang.Math.abs(focusY - camY) > 10) {
            camY += (focusY - camY) / 3;
        } else if (java.lang.Math.abs(focusY - camY) > 5) {
            camY += (focusY - camY) / 5;
        } else {
            if (focusY > camY) {
                camY++;
            }
            if (focusY < camY) {
                camY--;
            }
        }

        if (camX < 0) {
            camX = 0;
        }
        if (camY < 0) {
            camY = 0;
        }
        // Projects the fixed-point camera point onto the screen and then centres it: with both
        // values at 150 << 8 = 38400, scrollX is 0 and scrollY is 76800 * 3 >> 10 = 225,
        // before half the screen size is taken off each.
        scrollX = (camX - camY) * 3 >> 9;
        scrollY = (camX + camY) * 3 >> 10;
        scrollX -= screenWidth >> 1;
        scrollY -= screenHeight >> 1;

    }

    /**
     * The formation row for the side given by currentSide is switched to formationId, and the other
     * side keeps its row. Each formation row lists x, y pairs, which are mirrored as 100 minus
     * the value before scale; players 9 down to 0 take the pairs in order, with the formation row
     * as their row, so the pairs of a formation must total exactly ten.
     */
    public final void placeTeams(boolean first) {
        if (currentSide == 0) {
            this.homeFormation = this.formationId;
        } else {
            this.awayFormation = this.formationId;
        }
        int row = 0;
        int col = 0;

        for (int i = 9; i >= 0; i--) {
            homeTeam[i].place(scale(100 - this.pathPoints[this.homeFormation][row][col], 100, 300),
                    scale(100 - this.pathPoints[this.homeFormation][row][col + 1], 200, 440), (byte) row, 0,
                    first);

            col += 2;
            if (col >= this.pathPoints[this.homeFormation][row].length) {
                row++;
                col = 0;
            }
        }

        row = 0;
        col = 0;
        for (int i = 9; i >= 0; i--) {
            awayTeam[i].place(scale(100 - this.pathPoints[this.awayFormation][row][col], 100, 300),
                    scale(100 - this.pathPoints[this.awayFormation][row][col + 1], 200, 440), (byte) row, 1,
                    first);

            col += 2;
            if (col >= this.pathPoints[this.awayFormation][row].length) {
                row++;
                col = 0;
            }
        }
    }

    /**
     * One game tick. Returns matchOver in every path except an active restart, which returns
     * false.
     */
    public final boolean updateMatch() {
        // Hover and focus targets are cleared each tick unless dirty keeps them.
        if (!this.dirty) {
            this.hoverSprite = null;
            this.focusSprite = null;
            this.ballMoving = false;
        }
        keyHeld[1] = keyHeld[0] = overtook[1] = overtook[0] = false;

        // Applies removals queued in pendingSendOff: the player is marked -3, the Arena slot row for
        // a human side gets column 7 set to 2, the four formation slots are chosen again and
        // sentOffCounts counts the removal.
        for (int j = 0; j < 2; j++) {
            if (pendingSendOff[j] >= 0) {
                lineups[j][pendingSendOff[j]].state = -3;
                if (this.arena.matchSides[j].isHuman()) {
                    int row = Arena.indexOf(lineups[j][pendingSendOff[j]].personId);
                    if (row != -1) {
                        Arena.playerData[row][7] = 2;
                    }
                }
                pendingSendOff[j] = -1;
                assignSlots(lineups[j], j);
                sentOffCounts[j]++;
            }
        }
        if (this.nextPeriod) {
            startPeriod();
            this.nextPeriod = false;
        }
        // Re-places and relabels both sides, then passes the arena the elapsed share of the round
        // scaled to 50; with matchTicks 300 and timeLimit 600 that is 25.
        if (this.lineupChanged) {
            placeTeams(false);
            labelPlayers();
            this.arena.simulate(this.arena.matchSides[0], this.arena.matchSides[1], this.matchTicks * 50 / this.timeLimit,
                    this.homeScore, this.awayScore);
            this.lineupChanged = false;
        }
        if (matchPhase == 2) {
            if (--this.delay == 0) {
                endPeriod(true);
            }
            this.penaltyPending = false;
            this.penaltyReady = false;
        }
        // Modes 2 and 3 freeze play; mode 2 only counts down until endPeriod(true) runs.
        if (matchPhase == 3 || matchPhase == 2) {
            return this.matchOver;
        }
        if (ballTeam != null) {
            lastBallTeam = ballTeam;
        }
        // Restart modes: the ball keeps moving but stays clamped, and nothing else in open play
        // runs until delay reaches 0.
        if (matchPhase >= 4) {
            this.delay--;

            matchBall.step();
            // keep the ball inside the playing area
            if (matchBall.x < -30) {
                matchBall.fixedX = -30 << 8;
            }
            if (matchBall.x > 330) {
                matchBall.fixedX = 330 << 8;
            }
            if (matchBall.y < -30) {
                matchBall.fixedY = -30 << 8;
            }
            if (matchBall.y > 470) {
                matchBall.fixedY = 470 << 8;
            }
            if (matchBall.y < -3) {
                matchBall.fixedY = -3 << 8;
            }
            if (matchBall.y > 443) {
                matchBall.fixedY = 443 << 8;
            }

            // In mode 7 a ball outside x 134–167 has its last horizontal step undone and its
            // horizontal speed cleared.
            if (matchPhase == 7) {
                if (matchBall.x <= 133 || matchBall.x > 167) {
                    matchBall.fixedX -= matchBall.velX;

                    matchBall.velX = 0;
                }
            } else if (matchBall.toSideY(matchBall.y) > 443 && (matchBall.velX > 0
                    && Math.abs(matchBall.x - 130) < 6 || matchBall.velX < 0 && Math.abs(matchBall.x - 170) < 6)) {
                if (matchBall.z >> 8 < 32) {
                    matchBall.velX = matchBall.velX >> 3;
                }
            }
            if (matchPhase >= 8) {
                restartTaker.walkToBall(true);
                restartTaker.age++;
            }
            // matchPhase goes back to the mode saved in savedPhase before the mode just ended is
            // handled, and a saved mode of 1 also calls advanceShootout.
            if (this.delay <= 0) {
                int previousMode = matchPhase;
                matchPhase = this.savedPhase;
                clearSelections();
                switch (previousMode) {
                case 4:
                    // The ball goes to the nearest corner: at x 80 and y 460 it is placed at (0,
                    // 439).
                    restartX = matchBall.x < 150 ? 0 : 299;
                    restartY = matchBall.y < 220 ? 0 : 439;
                    matchBall.setPosition(restartX, restartY);
                    setOutfieldState(8);
                    ballTeam = this.restartTeam;
                    if (this.savedPhase == 1) {
                        advanceShootout();
                    }
                    break;
                // The side opposite restartTeam takes the restart on the side line the ball crossed.
                case 5:
                    restartX = this.outX < 150 ? 0 : 302;
                    if (this.restartTeam == homeTeam) {
                        ballTeam = awayTeam;
                    } else {
                        ballTeam = homeTeam;
                    }
                    if (outY < 0) {
                        outY = 1;
                    }
                    if (outY >= 440) {
                        outY = 440 - 1;
                    }
                    matchBall.setPosition(restartX, this.outY);
                    setOutfieldState(6);
                    if (this.savedPhase == 1) {
                        advanceShootout();
                    }
                    break;
                // The ball goes to x 150 in the half it was in, and control passes to the owner team
                // of restartTaker.
                case 6:
                    matchBall.setPosition(150, matchBall.y > 220 ? 405 : 35);
                    setOutfieldState(-6);
                    restartTaker.state = -6;
                    lastBallTeam = ballTeam = restartTaker.ownLineup;
                    matchBall.holder = restartTaker;
                    if (this.savedPhase == 1) {
                        advanceShootout();
                    }
                    break;

                // goalSide holds scoringSide from the goal check. A value of 0 adds to homeScore (in a
                // shoot-out to kicks[0]) and gives the kick-off to awayTeam; any other value adds to
                // awayScore (kicks[1]) and gives it to homeTeam. dragSpeed starts at plus or minus 65
                // and is brought one step nearer to 0 each open-play tick.
                case 7:
                    logGoal(matchBall.personId, this.goalSide);
                    this.goalScorer = this.lastHolder;
                    this.wipeQueued = false;
                    if (this.goalSide == 0) {
                        if (inShootout) this.kicks[0]++; else this.homeScore++;
                        lastGoalSide = 0;
                        ballTeam = awayTeam;
                        this.dragSpeed = 65;
                        this.rowSeed = 0;
                        if (inShootout) {
                            kickResults[this.kicksPerSide - this.homeKicksLeft] = 1;
                        }
                    } else {
                        if (inShootout) this.kicks[1]++; else this.awayScore++;
                        lastGoalSide = 1;
                        ballTeam = homeTeam;
                        this.dragSpeed = -65;
                        this.rowSeed = 0;
                        if (inShootout) {
                            kickResults[this.kicksPerSide * 2 - this.awayKicksLeft] = 1;
                        }
                    }
                    matchBall.setPosition(150, 220);
                    setOutfieldState(4);
                    this.homeGoalie.state = 0;
                    this.awayGoalie.state = 0;
                    kickOffPending = true;
                    kickOffWait = true;
                    if (this.savedPhase == 1) {
                        advanceShootout();
                    }
                    this.scoreDirty = true;
                    break;

                // The saved mode is already restored, so a ball more than 64 away from restartTaker
                // just resumes that mode; otherwise restartTaker takes the ball and play returns to
                // mode 0.
                case 8:
                    if (matchBall.distanceTo(restartTaker) > 16 * 4) {
                        break;
                    }
                    matchBall.setPosition(restartTaker.x, restartTaker.y);
                    setOutfieldState(0);
                    restartTaker.state = 13;
                    restartTaker.frame = 23;
                    restartTaker.age = 0;
                    freeKickPending = true;
                    matchPhase = 0;
                    break;

                case 9:
                    ballTeam = this.restartTeam;
                    ballTeam[takerIndex].active = false;
                    matchBall.setPosition(150, ballTeam[takerIndex].toSideY(367));
                    setOutfieldState(10);
                    this.homeGoalie.state = 10;
                    this.awayGoalie.state = 10;
                    this.homeGoalie.age = 0;
                    this.awayGoalie.age = 0;
                    matchPhase = 0;
                    break;

                // The angle falls by 32 per row from 192 at row 0, and the ball goes back to the
                // point saved by beginOffside.
                case 10:
                    restartTaker.angle = 192 - restartTaker.row * 32;
                    matchBall.setPosition(offsideX >> 8, offsideY >> 8);
                    setOutfieldState(-7);
                    break;

                default:
                    break;
                }
            }
            return false;
        }
        periodTicks++;
        this.matchTicks++;
        // The frame count used for the time limit advances only while homeTeam[0] is not in state 4
        // and neither penaltyReady nor penaltyPending is set; every 300 frames both lapBest values are
        // redrawn.
        if ((homeTeam[0].state != 4)
                && (!this.penaltyReady && !this.penaltyPending)) {
            frames++;
            if (frames % 300 == 0) {
                lapBest[0] = Math.abs(randomInt(4));
                lapBest[1] = Math.abs(randomInt(4));
            }
        }
        // With step 10, keeperGuess goes 150, 160, 170, 180, where the gap of 30 flips the sign, so
        // it swings between 120 and 180; step 15 for shotAim gives the same range.
        keeperGuess += this.guessStep;
        if (java.lang.Math.abs(keeperGuess - 150) > 20) {
            this.guessStep = -this.guessStep;
        }
        shotAim += this.aimStep;
        if (java.lang.Math.abs(shotAim - 150) > 20) {
            this.aimStep = -this.aimStep;
        }
        matchBall.step();

        updateTeams();
        // Inside the end lines the only exit is over a side line at x below 0 or above 302.
        if (matchBall.y >= 0 && matchBall.y < 440) {
            if (matchBall.x < 0 || matchBall.x > 302) {
                beginThrowIn(lastBallTeam, true);
            }
        } else {

            // Past an end line. scoringSide defaults to the side that scores at the bottom end, bounceY is
            // the bounce-back height 439 << 8 = 112384, and keeper is the entry-10 sprite of the side
            // defending that end.
            scoringSide = 1 - activeTeam;

            int bounceY = 112384;

            Actor keeper;

            if (matchBall.y < 0) {
                scoringSide = activeTeam;
                bounceY = 0;
                keeper = lineups[1 - activeTeam][10];
            } else {
                keeper = lineups[activeTeam][10];
            }
            // ball crossed the end line between the posts
            boolean betweenPosts = matchBall.x >= 150 - 23 && matchBall.x <= 150 + 23
                    && matchBall.z >> 8 < 32;

            // Outside the posts: for each end, if the side defending it holds lastBallTeam the
            // attackers get a corner; otherwise the defenders get a 10-tick mode 6 restart from
            // their entry-10 sprite.
            if (!betweenPosts) {

                if (matchBall.y <= 220) {
                    if (lineups[1 - activeTeam] == lastBallTeam) {
                        beginCorner(lineups[activeTeam]);
                    } else {
                        playSound(5);
                        dialogId = 4;
                        this.savedPhase = matchPhase;
                        matchPhase = 6;
                        this.delay = 10;
                        restartTaker = lineups[1 - activeTeam][10];
                        restartPending = true;
                        goalKickPending = true;
                        dialogPlayer = matchBall.hitBy;
                    }
                } else {

                    if (lineups[activeTeam] == lastBallTeam) {
                        beginCorner(lineups[1 - activeTeam]);
                    } else {
                        playSound(5);
                        dialogId = 4;
                        this.savedPhase = matchPhase;
                        matchPhase = 6;
                        this.delay = 10;
                        restartTaker = lineups[activeTeam][10];

                        restartPending = true;
                        goalKickPending = true;
                        dialogPlayer = matchBall.hitBy;
                    }
                }

            } else {
                // A slow ball between x 131 and 170 scores unless keeper is blocking within 20 px, in
                // which case the ball is sent back out at x 150 with random values. On a goal,
                // sound 1 plays when the scoring side matches currentSide and sound 2 otherwise.
                if (matchBall.x > 130 && matchBall.x <= 170 && matchBall.z >> 8 <= 29) {
                    if (keeper.blockTimer > 0 && java.lang.Math.abs(matchBall.x - keeper.x) < 20) {
                        matchBall.strike(150, matchBall.y < 220 ? 110 : 330, 2048,
                                GameCanvas.instance.arena.nextRandom() % 25, GameCanvas.instance.arena.nextRandom() & 1,
                                false, 0);
                        keeper.blockTimer = 0;
                    } else {

                        int soundId = 2;

                        if (currentSide == 0 && scoringSide == 0) {
                            soundId = 1;
                        }

                        if (currentSide != 0 && scoringSide == 1) {
                            soundId = 1;
                        }

                        playSound(soundId);

                        dialogId = 0;
                        dialogPlayer = matchBall.hitBy;
                        this.savedPhase = matchPhase;
                        goalSide = scoringSide;
                        matchPhase = 7;
                        this.delay = 9;
                    }
                } else {
                    // Any other ball past the line is put back on it and its vertical speed is
                    // reversed at 65 percent: a velY of 1000 becomes -650.
                    matchBall.fixedY = bounceY;
                    matchBall.velY = -(matchBall.velY * 65) / 100;
                }

            }
        }

        if (this.rowSeed > 0) {
            this.rowSeed--;
        }
        // Once open-play frames pass timeLimit plus addedTime (600 + 150 = 750, for example),
        // endPeriod(false) runs only while the ball is between y 90 and 350.
        if (matchPhase == 0 && frames > this.timeLimit + this.addedTime) {
            if (matchBall.y > 90 && matchBall.y < 350) {
                endPeriod(false);
            }
        }
        if (this.dragSpeed < 0) {
            this.dragSpeed++;
        } else if (this.dragSpeed > 0) {
            this.dragSpeed--;
        }
        return this.matchOver;
    }

    /**
     * Starts a 40-tick mode 10 restart for the side opposite player, only while the ball is
     * outside the middle band of y 110 to 330. The item becomes the player in that side's
     * formation slot 2, and player's fixed position is saved for the camera and for placing the
     * ball when the mode ends.
     */
    public final void beginOffside(Actor player) {

        if (!(matchBall.y > 110 && matchBall.y < 330)) {
            playSound(5);
            dialogId = 6;
            int side = 1 - player.side;
            this.savedPhase = matchPhase;
            matchPhase = 10;
            this.restartTeam = lineups[side];

            ballTeam = this.restartTeam;
            restartTaker = this.restartTeam[formationSlots[side][2]];
            offsideX = player.fixedX;
            offsideY = player.fixedY;

            delay = 40;
            freeKickPending = true;
            debugMode = false;
            dialogPlayer = player;
        }

    }

/*
 * Runs one match screen: each frame, updateTeams places a camera for each side from the ball,
 * updates both teams' actors, recomputes one player per team's target and picks which player
 * chases the ball. The other methods draw the bottom row of four charge buttons, dotted aiming
 * lines and colour gradients, and load or release the sprites and images for a match. The ball,
 * teams, lineup, phase and camera arrays are static and shared with the actors. loadMatchResources
 * must run before actors draw, because it attaches their animations. markButton and hudStale set
 * the flags that refreshHud and drawButtons consume.
 */

    public final void updateTeams() {
        setSpreadLevel(currentSide, matchDifficulty);
        // The human side takes the chosen spread offset and the other side takes the middle one,
        // e.g. currentSide 1 and spreadLevel 0 give sideSpread {-10, -20}.
        sideSpread[0] = currentSide == 0 ? spreadByLevel[spreadLevel] : spreadByLevel[1];
        sideSpread[1] = currentSide == 0 ? spreadByLevel[1] : spreadByLevel[spreadLevel];
        // While a keeper holds the ball, both cameras use a fixed Y of 220 instead of the ball's.
        int ballY = matchBall.y;
        if (matchBall.holder == homeGoalie || matchBall.holder == awayGoalie) {
            ballY = 220;
        }
        for (int side = 0; side < 2; side++) {
            // Ball X 150 gives 300 and 210 gives 310; integer division truncates toward zero.
            teamAnchorX[side] = 300 + (matchBall.x - 150) / 6;
            if (activeTeam == side) {
                teamAnchorY[side] = 220 + ballY;
                // depth maps ballY 0 to 150 and 440 to 0, e.g. ballY 220 gives 75.
                int depth = (440 - ballY) * 150 / 440;
                if (lineups[side] == lastBallTeam) {
                    teamSpread[side] = 140 + sideSpread[side] + 10;
                    teamAnchorY[side] = teamAnchorY[side] - (250 - depth * 2);
                } else {
                    // The clamp runs before the offset. For ballY 220: teamAnchorY 440, depth 75,
                    // so teamAnchorY becomes -10 + 440 - 50 = 380 and teamSpread becomes 105 plus
                    // the side spread.
                    if (teamAnchorY[side] > 620) {
                        teamAnchorY[side] = 620;
                    }
                    teamAnchorY[side] = -10 + teamAnchorY[side] - (200 - depth * 2);
                    teamSpread[side] = 30 + depth + sideSpread[side];
                }
            } else {
                // The defending side mirrors the attacking one. X has no 300 base, Y is centred on
                // ballY - 220 and depth grows with ballY. For ballY 220: teamAnchorY becomes
                // 10 + 0 + 50 = 60 and teamSpread becomes 30 + 52 plus the side spread.
                teamAnchorX[side] = (matchBall.x - 150) / 6;
                teamAnchorY[side] = ballY - 220;
                int depth = ballY * 150 / 440;
                if (lineups[side] == lastBallTeam) {
                    teamSpread[side] = 140 + sideSpread[side] + 10;
                    teamAnchorY[side] = teamAnchorY[side] + (250 - depth * 2);
                } else {
                    if (teamAnchorY[side] < -180) {
                        teamAnchorY[side] = -180;
                    }
                    teamAnchorY[side] = 10 + teamAnchorY[side] + (200 - depth * 2);
                    teamSpread[side] = 30 + depth * 7 / 10 + sideSpread[side];
                }
            }
        }
        // A kick is pending when the current lineup actor is in state 10 or 11 and has arrived,
        // while either keeper is in mode -10.
        penaltyReady = (ballTeam[takerIndex].state == 10 || ballTeam[takerIndex].state == 11) && ballTeam[takerIndex].arrived
                && (homeGoalie.mode == -10 || awayGoalie.mode == -10);
        if (penaltyReady) {
            ballMoving = true;
            // The aim starts at the kick target X and the actor's Y projected to 440, both in 8.8
            // fixed point, with power reset.
            ballX = shotAim << 8;
            this.ballY = ballTeam[takerIndex].toSideY(440) << 8;
            ballZ = 0;
            penaltyPending = false;
        }
        // Only outfield indices 0 to 9 are updated here; keepers are handled through track below.
        // Once a home actor in state 13 or phase 8 and above is seen, each away actor at that
        // index and after has a positive state reset to 0 before it updates.
        boolean freezeAway = false;
        boolean freezeHome = false;
        for (int n = 0; n < 10; n++) {
            if (homeTeam[n].state == 13 || matchPhase >= 8) {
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
        homeGoalie.track(matchBall);
        awayGoalie.track(matchBall);
        wipeCovered = false;
        // one player of each team has its target recomputed per frame
        int slot = periodTicks % 10;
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
        int kicker = formationSlots[ballTeam[9].side][1];
        // All outfield players must be ready, e.g. 18 when each side has one player sent off. The
        // frame then returns to phase 0 and the kicker gets the ball.
        if (readyCount >= 20 - sentOffCounts[0] - sentOffCounts[1] && ballTeam[kicker].state == 4) {
            setOutfieldState(0);
            matchBall.giveTo(ballTeam[kicker]);
        }
        // Outside phase 1, each team that does not hold the ball may get a new chaser. The nearest
        // player is looked up only in phase 0; in other phases nearest stays -1 and nothing
        // changes. A keeper holding the ball forces phase 0 instead.
        if (matchPhase != 1) {
            if (matchBall.holder != homeGoalie && matchBall.holder != awayGoalie) {
                if (matchBall.holder == null || matchBall.holder.side != 0) {
                    int nearest = -1;
                    if (matchPhase == 0) {
                        nearest = findNearest(homeTeam);
                    }
                    // The home chaser also waits while the ball owner is busy. The old chaser is
                    // cleared by resetting every non-negative state to 0, and negative states are
                    // left alone.
                    if (nearest != -1 && !freezeHome && chaseLock[0] == 0 && (matchBall.holder == null || !matchBall.holder.busy)
                            && homeTeam[nearest].state == 0) {
                        for (int n = 0; n < 10; n++) {
                            if (homeTeam[n].state >= 0) {
                                homeTeam[n].state = 0;
                            }
                        }
                        homeTeam[nearest].state = 2;
                    }
                }
                if (matchBall.holder == null || matchBall.holder.side != 1) {
                    int nearest = -1;
                    if (matchPhase == 0) {
                        nearest = findNearest(awayTeam);
                    }
                    // The away side resets only positive states and has no busy-owner check.
                    if (nearest != -1 && !freezeAway && chaseLock[1] == 0 && awayTeam[nearest].state == 0) {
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
                setOutfieldState(0);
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
                // Depth is depthX + depthY, and n + 1 reaches 22, so allPieces needs at least 23
                // entries. Order left unfinished by the two passes is completed over later calls
                // if positions stay the same.
                if (allPieces[n + 1].depthX + allPieces[n + 1].depthY < allPieces[n].depthX + allPieces[n].depthY) {
                    swapped = true;
                    Actor tmp = allPieces[n + 1];
                    allPieces[n + 1] = allPieces[n];
                    allPieces[n] = tmp;
                }
            }
        } while (swapped && passes < 2);
    }

    public final void refreshHud() {
        // The flag is cleared before drawing, so one markButton or state change costs one redraw.
        if (!hudStale) {
            return;
        }
        hudStale = false;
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
        int level = skillCooldowns[currentSide][button] == 0 ? 0
                : (skillCooldowns[currentSide][button] << 8) / (cooldownLengths[currentSide][button] << 8 >> 3) + 1;
        if (level > 8) {
            level = 8;
        }
        if (level < 0) {
            level = 0;
        }
        // An empty button that is already drawn as empty is not redrawn.
        if (level == 0 && buttonDrawnEmpty[button]) {
            return;
        }
        int width = getSpriteWidth(iconCardsData, 0);
        int height = getSpriteHeight(iconCardsData, 0);
        // Four buttons share five gaps, and any remainder rounds the gap up. Width 32 on a
        // 176-wide screen gives 48 / 5 = 9; 173 is not 176, so the gap becomes 10, and button 2
        // sits at x = 10 + 42 * 2 = 94.
        int gap = (screenWidth - width * 4) / 5;
        if (gap * 5 + width * 4 != screenWidth) {
            gap++;
        }
        int x = gap + (width + gap) * button;
        int y = screenHeight - (height + 8);
        y += 5;
        setBoxRect(0, y, screenWidth - width, height);
        if (level != 0) {
            drawSpriteWithFlags(iconCardsImage, x, 0, button, 0, iconCardsData);
            // The fill icon (frame 4 + button) shows from the bottom up in eighths of the height:
            // with height 32, level 5 shows 7 * 4 = 28 pixels.
            drawSpriteRegion(playItemsImage, x, y, 4 + button, playItemsData, 24576, x,
                    y + height - (level + 2) * (height >> 3), width, (level + 2) * (height >> 3));
            buttonDrawnEmpty[button] = false;
        } else {
            drawSpriteWithFlags(iconCardsImage, x, 0, button, 0, iconCardsData);
            // Frame 4 is laid over an empty button and frame 5 over a highlighted or pressed one.
            drawSpriteWithFlags(iconCardsImage, x, 0, 4, 0, iconCardsData);
            buttonDrawnEmpty[button] = true;
        }
        if (highlightFlag != 0 && button == tabIndex) {
            drawSpriteWithFlags(iconCardsImage, x, 0, 5, 0, iconCardsData);
        }
        // The button's symbol (icon frame 12 + button) is always drawn last, on top.
        drawSpriteWithFlags(playItemsImage, x, 0, 12 + button, 0, playItemsData);
    }

    public final void drawButtonBackground(int button) {
        int width = getSpriteWidth(iconCardsData, 0);
        int height = getSpriteHeight(iconCardsData, 0);
        // Uses the same layout as drawButton, so the panel lines up with the button drawn over it.
        int gap = (screenWidth - width * 4) / 5;
        if (gap * 5 + width * 4 != screenWidth) {
            gap++;
        }
        int x = gap + (width + gap) * button;
        int y = screenHeight - (height + 8);
        setTextStyle(1);
        y += 4;
        // The panel covers the button plus the gaps on both sides, from four pixels below the row
        // top to the screen bottom, with white one-pixel lines above it and on the last row.
        fillRect(8021368, (width + gap) * button, y, width + 2 * gap, screenHeight - y);
        fillRect(16777215, (width + gap) * button, y - 1, width + 2 * gap, 1);
        fillRect(16777215, (width + gap) * button, screenHeight - 1, width + 2 * gap, 1);
        y++;
        setBoxRect(0, y, screenWidth - width, height);
        drawSpriteWithFlags(iconCardsImage, x, 0, button, 0, iconCardsData);
        if (buttonPressed[button]) {
            drawSpriteWithFlags(iconCardsImage, x, 0, 5, 0, iconCardsData);
        } else {
            drawSpriteWithFlags(iconCardsImage, x, 0, 4, 0, iconCardsData);
        }
        drawSpriteWithFlags(playItemsImage, x, 0, 12 + button, 0, playItemsData);
    }

    public final void drawButtons() {
        // cardMenuLocked tops up all four charges on every call, and tabKeysLocked only buttons 1
        // to 3.
        if (cardMenuLocked) {
            for (int n = 0; n < 4; n++) {
                skillCooldowns[currentSide][n] = cooldownLengths[currentSide][n];
            }
        } else if (tabKeysLocked) {
            for (int n = 1; n < 4; n++) {
                skillCooldowns[currentSide][n] = cooldownLengths[currentSide][n];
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
        // band from viewY down viewH rows.
        graphics.setClip(x, viewY, screenWidth, viewH);
        graphics.clipRect(x, y, width, height);
    }

    public final boolean isVisible(int x, int y, int width, int height) {
        // Strict comparisons: a rectangle that only touches the screen edge or the view band
        // counts as not visible.
        if (x + width > 0 && x < screenWidth && y + height > viewY && y < viewH + viewY) {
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
            graphics.setColor(palette[aimPalette + (paletteShift + colorShift) % 5]);
            for (int dot = 0; dot < 5; dot++) {
                // Each dot sits at fraction min(dot + step, divisor) of the way along. With 23
                // steps the last group draws dots 20 to 23 and repeats 23. The per-step delta is
                // divided before multiplying, so it rounds down in 8.8.
                graphics.fillRect(startX + (endX - startX) / divisor * (dot + step > divisor ? divisor : dot + step) >> 8,
                        startY + (endY - startY) / divisor * (dot + step > divisor ? divisor : dot + step) >> 8, 2, 2);
            }
            // Java's remainder keeps the sign, so the shift runs 0, 4, 8, 7, 6, 5, 9 and on,
            // moving back one colour per group; paletteShift++ then shifts the whole line per
            // call.
            colorShift = 5 + (colorShift - 1) % 5;
        }
        paletteShift++;
    }

    public final void drawGradient(int y, int height, int bands, int red, int green, int blue) {
        int bandHeight;
        // Band height is rounded up when bands - 1 bands of the larger size still fit. Height 100
        // with 3 bands gives 34, 34 and a last band of 32.
        if (((bandHeight = height / bands) + 1) * (bands - 1) <= height) {
            bandHeight++;
        }
        for (int band = 0; band < bands - 1; band++) {
            fillRect((red << 16) + (green << 8) + blue, 0, y + band * bandHeight, screenWidth, bandHeight);
            // The static gradient steps must be set first. Channels are not clamped, so the steps
            // must keep each one within 0 to 255.
            red += colorStepR;
            green += colorStepG;
            blue += colorStepB;
        }
        fillRect((red << 16) + (green << 8) + blue, 0, y + (bands - 1) * bandHeight, screenWidth,
                height - (bands - 1) * bandHeight);
    }

    public final void loadMatchResources() {
        backImage = null;
        pauseImage = null;
        // The title and loading images are dropped before the match images load. Each
        // stepLoading after a resource moves the loading display on.
        System.gc();
        startLoading(7);
        grassImage = loadImage("/cesped3");
        // Any exception stops the remaining loads silently and leaves the later fields as they
        // were.
        try {
            Kit.rampData = new byte[][]{{0, 0, -1}, {3, 1, 108}, {-84, 15, 17}, {111, 0, 0}, {100, -53, -11},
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
            Kit.palette = colors;
            Kit.basePath = "/";
            // SpriteSet's static fields are set just before each build, and palette is swapped
            // between the home and away builds, so the order of these steps matters.
            homeKit = new Kit(0, 0);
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
            cardsImage = null;
            awayMarker = null;
            // The same marker data is loaded once per team and tinted with that team's colours.
            cardsImage = loadRecoloredImage(loadResourceBytes("/marcadores.png"), recolorKeys, teamData.kits[0].markerColors);
            awayMarker = loadRecoloredImage(loadResourceBytes("/marcadores.png"), recolorKeys, teamData.kits[1].markerColors);
            for (int n = 0; n < 4; n++) {
                int blue = awayColors[n] & 0xff;
                int green = (awayColors[n] & 0xff00) >> 8;
                int red = (awayColors[n] & 0xff0000) >> 16;
                colors[2 * n] = awayColors[n];
                colors[2 * n + 1] = 3 * red >> 2 << 16 | 3 * green >> 2 << 8 | 3 * blue >> 2;
            }
            Kit.palette = colors;
            Kit.basePath = "/";
            System.gc();
            awayKit = new Kit(0, 0);
            System.gc();
            // The away set takes the home set's frame and animation tables; only its images come
            // from the away palette.
            awayKit.frameData = homeKit.frameData;
            awayKit.frameOffsetsX = homeKit.frameOffsetsX;
            awayKit.frameOffsetsY = homeKit.frameOffsetsY;
            awayKit.frameSizes = homeKit.frameSizes;
            awayKit.modules = homeKit.modules;
            awayKit.animations = homeKit.animations;
            awayKit.images = awayKit.images;
            awayKit.imageCount = awayKit.imageCount;
            awayKit.sequences = homeKit.sequences;
            awayKit.durations = homeKit.durations;
            awayKit.flags = homeKit.flags;
            System.gc();
            // Outfield indices 0 to 9 get team sprites. Index 10 of both teams shares one keeper
            // set, built after rampData is cleared.
            for (int n = 0; n < 10; n++) {
                homeTeam[n].animation = new SpriteAnimation(homeKit);
                homeTeam[n].animation.setAnimation(0);
                awayTeam[n].animation = new SpriteAnimation(awayKit);
                awayTeam[n].animation.setAnimation(0);
            }
            Kit.rampData = (byte[][]) null;
            stepLoading();
            Kit.basePath = "/goalie";
            goalieKit = new Kit(0, 0);
            homeTeam[10].animation = new SpriteAnimation(goalieKit);
            homeTeam[10].animation.setAnimation(0);
            awayTeam[10].animation = new SpriteAnimation(goalieKit);
            awayTeam[10].animation.setAnimation(0);
            stepLoading();
            Kit.basePath = "/ball";
            ballKit = new Kit(0, 0);
            matchBall.animation = new SpriteAnimation(ballKit);
            matchBall.animation.setAnimation(0);
            matchBall.effectImage = loadImage("/bola_sfx");
            matchBall.effectData = loadResourceBytes("/bola_sfx.cor");
            stepLoading();
            goalImage = loadImage("/goal");
            stepLoading();
            goalData = loadResourceBytes("/goalCor.cor");
            stepLoading();
            shadowImage = loadImage("/shadow");
            stepLoading();
            ballShadowImage = loadImage("/ballShadow");
            stepLoading();
            for (int n = 0; n < rainDrops.length; n++) {
                // Spread over 0 to 40 in 8.8 fixed point: n = 15 gives 20 << 8 = 5120.
                rainDrops[n][2] = n * 40 / rainDrops.length << 8;
            }
        } catch (Exception e1) {}
        // Runs after the catch, so it is cleared even when loading fails.
        lastHolder = null;
    }

    public final void releaseMatchResources() {
        // frameIndex counts releases and wraps within 0 to 7.
        frameIndex++;
        frameIndex &= 7;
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
        matchBall.animation = null;
        homeKit = null;
        awayKit = null;
        goalieKit = null;
        ballKit = null;
        goalImage = null;
        shadowImage = null;
        ballShadowImage = null;
        System.gc();
    }

/*
 * Draws one frame of a top-down, isometric sports scene and its score bar onto a MIDP Canvas,
 * using the shared static Graphics. renderScene is the per-frame entry point and runs a fixed
 * order: tiled background, pitch markings, shadows, pass and shot aim bars, sprites, goal
 * overlays, falling particles, a black wipe, and drawHud last. Field positions are fixed point
 * with 8 fraction bits, and projectX/projectY turn them into pixels after subtracting the
 * scrollX/scrollY scroll. Text drawing relies on setTextStyle, which caches the last style and
 * only swaps glyph sets or system fonts when the style changes.
 */


public final void renderScene() {
fillRect(9024009, 0, viewY, screenWidth, viewH);

int imgWidth = grassImage.getWidth();
int imgHeight = grassImage.getHeight();

// Java's % keeps the sign, so with a 32-pixel tile and projectX(0,0) = -50 the remainder is -18
// and startX is -50. Tiles then fall at -50, -18, 14 and so on, and the loop's extra two tiles of
// margin still cover the whole screen.
int startX = -imgWidth + projectX(0, 0) % imgWidth;
int startY = -imgHeight + projectY(0, 0) % imgHeight;

setViewClip(0, 0, screenWidth, screenHeight);

        for (int row = 0; row < screenHeight + imgHeight * 2; row += imgHeight) {
            for (int col = 0; col < screenWidth + imgWidth * 2; col += imgWidth) {
                graphics.drawImage(grassImage, startX + col, startY + row, 20);
            }
    }

clipped = true;

setViewClip(0, 0, screenWidth, screenHeight);

// Draws the pitch
drawOutline(0, 0, 300, 440);
// The field is 300 by 440 units and the halfway line sits at 220. The goal sprite frames below are
// centred on x = 38400, which is 150 units in fixed point.
drawLine(0, 220, 300, 220);

int halfH = getSpriteHeight(goalData, 3) >> 1;
// The shift binds looser than the minus, so this halves three quarters of the sprite width: a
// width of 40 gives (40 - 10) >> 1 = 15.
int halfW = getSpriteWidth(goalData, 3) - (getSpriteWidth(goalData, 3) >> 2) >> 1;

drawSpriteFrame(goalImage, projectX(38400, 0) - halfW, projectY(38400, 0) - (halfH + (halfH >> 1)), 0, goalData);
drawSpriteFrame(goalImage, projectX(38400, 0) - halfW, projectY(38400, 0) - (halfH + (halfH >> 1)), 1, goalData);

// A negative height draws the goal box outward, behind the line at y = 0, while the far goal uses
// +12 past y = 440.
drawOutline(130, 0, 40, -12);
drawOutline(130, 440, 40, 12);


setViewClip(0, 0, screenWidth, screenHeight);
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

drawCornerFlags();

for (int k = 0; k < allPieces.length; k++) {
        // Pieces with a role of 0 or more always get a shadow. A piece with a negative role gets
        // one only when both of its possible clip rectangles are on screen.
        if (allPieces[k].role >= 0 || isVisible(projectX(allPieces[k].fixedX, allPieces[k].fixedY) - 6, projectY(allPieces[k].fixedX, allPieces[k].fixedY) - 7, 13, 15) && isVisible(projectX(allPieces[k].fixedX, allPieces[k].fixedY) - 10, projectY(allPieces[k].fixedX, allPieces[k].fixedY) - 11, 21, 23)) {
            drawShadow(allPieces[k], allPieces[k].role >= 0 ? 12 : 8);
                     }
    }

// A focused sprite takes priority over a hovered one. The branch below leaves out index 10 of
// either team's slots.
Actor target = focusSprite != null ? focusSprite : hoverSprite;

if ((matchBall.holder != null) && target != null && target != lineups[0][10] && target != lineups[1][10]) {
        setViewClip(0, 0, screenWidth, screenHeight);
// Subtracting z >> 8 lifts each end of the bar by the piece's height, so it links the drawn bodies
// rather than their ground points.
drawDottedLine(target.distanceTo(matchBall.holder), projectX(matchBall.holder.fixedX, matchBall.holder.fixedY), projectY(matchBall.holder.fixedX, matchBall.holder.fixedY) - (matchBall.holder.z >> 8), projectX(target.fixedX, target.fixedY), projectY(target.fixedX, target.fixedY) - (target.z >> 8));
} else if (ballMoving) {
  setViewClip(0, 0, screenWidth, screenHeight);
if (penaltyReady) {
               int px = projectX(matchBall.fixedX, matchBall.fixedY);
int py = projectY(matchBall.fixedX, matchBall.fixedY) - (matchBall.z >> 8);
int aimX = projectX(ballX, ballY);
int aimY = projectY(ballX, ballY) - (ballZ >> 8);
if (ballTeam == lineups[currentSide]) {
aimPalette = 5;
} else {
 // The goal mouth spans 130 to 170 units. The test asks whether the ball's x lies in that span but
 // outside shotAim ± boost.
 if (170 > ballX >> 8 && 130 < ballX >> 8 && (shotAim - boost > ballX >> 8 || shotAim + boost < ballX >> 8)) {
aimPalette = 5;
} else {
aimPalette = 0;
}
}

// Draws a full-quality bar across shotAim - boost to shotAim + boost, on the line that
// toSideY(440) picks for the active team.
drawDottedLine(100, projectX((shotAim - boost) << 8, ballTeam[takerIndex].toSideY(440) << 8), projectY((shotAim - boost) << 8, ballTeam[takerIndex].toSideY(440) << 8), projectX((shotAim + boost) << 8, ballTeam[takerIndex].toSideY(440) << 8), projectY((shotAim + boost) << 8, ballTeam[takerIndex].toSideY(440) << 8));
// The value this block stores is the one still in aimPalette once the branch ends. For the current
// side's slots it is 0 when the ball is inside the goal span but clear of shotAim ± boost, and 5
// in every other case.
if (ballTeam == lineups[currentSide]) {
  if (170 > ballX >> 8 && 130 < ballX >> 8 && (shotAim - boost > ballX >> 8 || shotAim + boost < ballX >> 8)) {
aimPalette = 0;
} else {
aimPalette = 5;
}
}else{
aimPalette = 5;
}

// Here + binds tighter than >>, so the bar stops at (aimX - px) >> (1 + matchDifficulty). With matchDifficulty
// = 0 it ends halfway to the ball; with 1 it ends a quarter of the way.
drawDottedLine(matchBall.distanceTo(ballX >> 8, ballY >> 8), px, py, px + ((aimX - px) >> 1 + matchDifficulty), py + ((aimY - py) >> 1 + matchDifficulty));
} else {
if ((matchBall.holder != null)) {
// While volleyAim is set and something is hovered, the aim bar starts from that hovered sprite
// instead of the active card.
if (volleyAim && hoverSprite != null) {
drawDottedLine(hoverSprite.distanceTo(ballX >> 8, ballY >> 8), projectX(hoverSprite.fixedX, hoverSprite.fixedY), projectY(hoverSprite.fixedX, hoverSprite.fixedY) - (hoverSprite.z >> 8), projectX(ballX, ballY), projectY(ballX, ballY) - (ballZ >> 8));
} else {
  drawDottedLine(matchBall.distanceTo(ballX >> 8, ballY >> 8), projectX(matchBall.fixedX, matchBall.fixedY), projectY(matchBall.fixedX, matchBall.fixedY) - (matchBall.z >> 8), projectX(ballX, ballY), projectY(ballX, ballY) -
(ballZ >> 8));
}
}

}}

// Sprites are drawn only after every shadow and aim bar, so they appear on top of them.
for (int k = 0; k < allPieces.length; k++) {
                     int pieceX = allPieces[k].fixedX;
int pieceY = allPieces[k].fixedY;
                    if (isVisible(projectX(pieceX, pieceY), projectY(pieceX, pieceY), 12, 24)) {
drawSprite(allPieces[k]);
}
}

if ((matchBall.holder != null)) {
lastHolder = matchBall.holder;
}
// Goal frames 2 and 3 redraw the far goal above the sprites. Frames 0 and 1 redraw the near goal
// only when the active card is behind the goal line, at y < 0, so the goal covers it.
drawSpriteFrame(goalImage, projectX(33280, 112640) - 15, projectY(38400, 112640) - halfH - 12, 2, goalData);
drawSpriteFrame(goalImage, projectX(33280, 112640) - 15, projectY(38400, 112640) - halfH - 12, 3, goalData);
if (matchBall.y < 0 && (matchBall.x < 130 || matchBall.y < -12)) {
drawSpriteFrame(goalImage, projectX(38400, 0) - halfW, projectY(38400, 0) - (halfH + (halfH >> 1)), 0, goalData);
}
              if (matchBall.y < 0 && matchBall.x < 170) {
drawSpriteFrame(goalImage, projectX(38400, 0) - halfW, projectY(38400, 0) - (halfH + (halfH >> 1)), 1, goalData);
}
if (raining) {setViewClip(0, 0, screenWidth, screenHeight);
setColor(14933726);
// Every frame a particle moves -4 units in x, +2 units in y and -8 units in z. Its screen height
// uses z >> 6, so it falls faster than it drifts.
for (int k = 0;k < rainDrops.length;k++) {rainDrops[k][0] -= 1024;
rainDrops[k][1] += 512;rainDrops[k][2] -= 2048;
int px = projectX(rainDrops[k][0], rainDrops[k] [1]);
int py = projectY(rainDrops[k][0], rainDrops[k][1]) - (rainDrops[k][2] >> 6);if (rainDrops[k][2] < 0) {
// When a particle reaches the ground it leaves a 2x2 dot and respawns 40 units up (10240). Its new
// x is (camX >> 8) - 20 + randomInt(100) and its new y is (camY >> 8) - 50 +
// randomInt(100), and the whole sum is shifted into fixed point because << binds after +.
graphics.fillRect(px - 1, py - 1, 2, 2);rainDrops[k][0] = ((camX >> 8) + 30) - 50 + randomInt(100) << 8;                              rainDrops[k][1] = ((camY >> 8) - 50) + randomInt(100) << 8;rainDrops[k][2] = 10240;} else {graphics.drawLine(px, py, px + 2, py - 4);
}
}
}
drawParticles();

// Slides a black panel over the play area. At 240 pixels wide each wipeTimer step is worth 80
// pixels: wipeTimer 6 gives width 0, wipeTimer 4 covers the left 160 pixels, and wipeTimer 3 covers
// everything and raises wipeCovered.
if (wipeTimer > 0) {
                     if (wipeTimer == 3) {
wipeCovered = true;
}
setViewClip(0, 0, screenWidth, screenHeight);
int slide = -screenWidth + ((screenWidth << 1) / 6) * (6 - wipeTimer);
int w = screenWidth;
if (slide < 0) {
w += slide;
slide = 0;
}
if (slide + w > screenWidth) {
w += screenWidth - (slide + w);
}
graphics.setColor(0x000000);
graphics.fillRect(slide, viewY, w, viewH);
}
setViewClip(0, 0, screenWidth, screenHeight);
clipped  = false;
drawHud();
}

public final void drawShadow(Actor sprite, int i) {
int px = projectX(sprite.fixedX, sprite.fixedY);
int py = projectY(sprite.fixedX, sprite.fixedY);

if (sprite.role < 0) {int frameIdx;
              // The frame grows with height, one frame per 2500 of z and capped at 3: z = 6000
              // gives frame 2.
              if ((frameIdx = sprite.z / 2500) >= 4) {
frameIdx = 3;
}
setViewClip(px - 6, py - 7, 13, 15);
// Moving the strip left by 13 pixels per frame shows only the chosen 13x15 cell through the clip.
graphics.drawImage(ballShadowImage, px - 6 - 13 * frameIdx, py - 7, 20);
} else {
setViewClip(px - 10, py - 11, 21, 23);
graphics.drawImage(shadowImage, px - 10, py - 11, 20);
}
}

public final void drawSprite(Actor sprite) {



// Names show only for pieces whose role is not -1, and then only for the focus item or when
// hudVisible is set.
int showName = sprite.role != -1 && (sprite == lastHolder || hudVisible) ? 1 : 0;
sprite.animation.x = projectX(sprite.fixedX, sprite.fixedY);
sprite.animation.y = projectY(sprite.fixedX, sprite.fixedY) - (sprite.z >> 8);

    // Only one ring is drawn, and the first match wins: a player-controlled piece on the current
    // side, then the hovered sprite, then the focused one.
    if (sprite.controller == 1 && currentSide == sprite.side) {
        drawSpriteFrame(miscImage, sprite.animation.x - (getSpriteWidth(miscData, 4) >> 1), sprite.animation.y - (getSpriteHeight(miscData, 4) >> 1), 4, miscData);
    } else if (sprite == hoverSprite) {
      drawSpriteFrame(miscImage, sprite.animation.x - (getSpriteWidth(miscData, 5) >> 1), sprite.animation.y - (getSpriteHeight(miscData, 5) >> 1), 5, miscData);
    } else if (sprite == focusSprite) {
drawSpriteFrame(miscImage, sprite.animation.x - (getSpriteWidth(miscData, 6) >> 1), sprite.animation.y - (getSpriteHeight(miscData, 6) >> 1), 6, miscData);
}

if (sprite == matchBall && matchBall.actionFlags != 0) {
if ((matchBall.actionFlags & 0x40) != 0) {
    int frameSel;
    int modIdx;

    // frames & 3 runs 0, 1, 2, 3, and mapping 3 to 1 makes the effect play back and forth as 0, 1,
    // 2, 1.
    if ((modIdx = frames & 3) == 3) {
        frameSel = 1;
    } else {
      frameSel = modIdx;
    }
    int half = getSpriteWidth(sprite.effectData, 0 + frameSel) >> 1;
    drawSpriteFrame(sprite.effectImage, sprite.animation.x - half, sprite.animation.y - half, 0 + frameSel, sprite.effectData);
  } else if ((matchBall.actionFlags & 0x200) != 0 || (matchBall.actionFlags & 0x1000) != 0 || (matchBall.actionFlags & 0x800) != 0) {

    int frameSel;

    int modIdx;

              if ((modIdx = frames & 3) == 3) {
        frameSel = 1;
    } else {
      frameSel = modIdx;
    }

    int half = getSpriteWidth(sprite.effectData, 8 + frameSel) >> 1;

    drawSpriteFrame(sprite.effectImage, sprite.animation.x - half, sprite.animation.y - half, 8 + frameSel, sprite.effectData);
  } else {
    if ((matchBall.actionFlags & 0x400) != 0) {
        // The centre is taken from frame 16, while the frame drawn is 16 plus the sprite's
        // direction.
        int half = getSpriteWidth(sprite.effectData, 16) >> 1;

      drawSpriteFrame(sprite.effectImage, sprite.animation.x - half, sprite.animation.y - half, 16 + sprite.direction, sprite.effectData);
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
nameWidth += getSpriteWidth(miscData, 2) + 1;
}

int totalWidth = nameWidth;

if (showName != 0) { totalWidth += textWidth(sprite.name);}

int labelX = sprite.animation.x - (totalWidth >> 1);
int labelY = sprite.animation.y - 35;

if (sprite.marked) {
                     drawSpriteFrame(miscImage, labelX, labelY, 2, miscData);
getSpriteWidth(miscData, 2);}

if (showName != 0) {
setTextStyle(sprite.highlight > 0 ? 4 : 1);
setBoxRect(0, viewY, screenWidth, viewH);
drawText(sprite.name, sprite.animation.x - (totalWidth >> 1) + nameWidth, labelY - lineHeight, fontColor, 24576);
}

if (sprite.role != -1 && sprite == matchBall.receiver) {
// The receiver arrow sits above the label line. When no name is drawn it drops by one line height.
drawSpriteFrame(miscImage, sprite.animation.x, sprite.animation.y - (showName != 0 ? 35 : 35 - lineHeight) - 8, 7, miscData);
}

if (sprite == matchBall && matchBall.actionFlags != 0) {
       int trailKind = -1;

if ((matchBall.actionFlags & 0x40) != 0) {
                     trailKind = 3;
} else if ((matchBall.actionFlags & 0x200) != 0 || (matchBall.actionFlags & 0x1000) != 0 || (matchBall.actionFlags & 0x800) != 0) {
trailKind = 11;
}

// trail of particles from the player towards the action target
if (trailKind != -1) {
// Each step is a quarter of the gap, so the four particles sit at 0, 1/4, 1/2 and 3/4 of the way
// toward the target.
int stepX = (trailEndX - matchBall.fixedX) >> 2; int stepY = (trailEndY - matchBall.fixedY) >> 2;
int stepZ = (trailEndZ - matchBall.z) >> 2;int trailX = sprite.fixedX; int trailY = sprite.fixedY;       int trailZ = sprite.z;
                    for (int step = 0; step < 4; step++) {
instance.addAnimatedParticle(trailX, trailY, trailZ, 0, 0, 0, trailKind, 4, 1);
trailX += stepX;
trailY += stepY;trailZ += stepZ;
}
}
}

// Six particles burst outward with x and y speed signs of (-,-), (0,-), (+,-), (-,+), (0,+) and
// (+,+). Each non-zero speed has a magnitude of 256 plus randomInt(128).
if (sprite.boost > 25) {instance.addParticle(sprite.fixedX + (instance.randomInt(5) << 8), sprite.fixedY + (instance.randomInt(5) << 8), 0, -256 - instance.randomInt(128), -256 - instance.randomInt(128), 0, 16777088, -1);
instance.addParticle(sprite.fixedX + (instance.randomInt(5) << 8), sprite.fixedY + (instance.randomInt(5) << 8), 0, 0, -256 - instance.randomInt(128), 0, 16777088, -1);
instance.addParticle(sprite.fixedX + (instance.randomInt(5) << 8), sprite.fixedY + (instance.randomInt(5) << 8), 0, 256 + instance.randomInt(128), -256 - instance.randomInt(128), 0, 16777088, -1);
instance.addParticle(sprite.fixedX + (instance.randomInt(5) << 8), sprite.fixedY + (instance.randomInt(5) << 8), 0, -256 - instance.randomInt(128), 256 + instance.randomInt(128), 0, 16777088, -1);
instance.addParticle(sprite.fixedX + (instance.randomInt(5) << 8), sprite.fixedY + (instance.randomInt(5) << 8), 0, 0, 256 + instance.randomInt(128), 0, 16777088, -1);instance.addParticle(sprite.fixedX + (instance.randomInt(5) << 8), sprite.fixedY + (instance.randomInt(5) << 8), 0, 256 + instance.randomInt(128), 256 + instance.randomInt(128), 0, 16777088, -1);
}
if (sprite.role == 10 && sprite.diveTime > 0) {
                       // The trail runs backward against the velocity in quarter steps. At each of
                       // the four positions the inner loop adds four identical particles, lowered
                       // by 384 times the step number.
                       int dx = -(sprite.velX >> 2);int dy = -(sprite.velY >> 2);
int dz = -(sprite.velZ >> 2);int sx = sprite.fixedX;int sy = sprite.fixedY;int sz     = sprite.z;for (int row= 0;row < 4;row++) {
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
return ((x - y) * 3 >> 9) - scrollX;
}public final int projectY(int x, int y) {
return ((x + y) * 3 >> 10) - scrollY;
}
public final void drawHud() {
// badgeWidth is the width of a team badge and clockWidth the width of the clock panel. x is what is
// left on each side for a team name once the clock is centred.
drawDialog();int clockWidth = getSpriteWidth(scoreboardData, 1);
int badgeWidth = getSpriteWidth(scoreboardData, 0);int clipY = viewY;
int x = ((screenWidth - clockWidth) >> 1) - badgeWidth;
// The band with names and scores is redrawn only while scoreDirty is set, and the flag is cleared
// at the end. A score change has to set it again.
if (scoreDirty) {
setTextStyle(4);setBoxRect(0, 0, screenWidth, clipY);
fillRect(0, 0, 0, screenWidth, clipY);fillRect(0xffffff, 0, clipY - 1, screenWidth, 1);
setTextStyle(1);drawSpriteFrame(cardsImage, 0, 0, 0, scoreboardData);
setBoxRect(badgeWidth + 2, 0, x - 4, clipY);
String homeText = "" + homeScore;
// Under these options the score also shows a running total in brackets. A current score of 2 with
// a previousScore of 1 gives "2 (3)".
if (mode != 4 && (arena.getMatchType() == 2 || (Arena.secondLeg == 1)) && (Arena.secondLeg & 0x01) == 0x01) {
homeText = homeScore + " (" + (arena.matchSides[0].previousScore + homeScore) + ")";
}
// The name is shortened to leave the score its room in the box.
drawText(truncateText(arena.matchSides[0].name, x - 8 - textWidth(homeText)), 0, 0, fontColor, 24584);
setTextStyle(4);
drawText(homeText, 0, 0, fontColor, 24585);
setTextStyle(1);
graphics.setClip(0, 0, screenWidth, screenHeight);
drawSpriteFrame(awayMarker, screenWidth - badgeWidth, 0, 0, scoreboardData);
setBoxRect(badgeWidth + x + clockWidth + 2, 0, (x - 4), clipY);
String awayText = "" + awayScore;
if (mode != 4 && (arena.getMatchType() == 2 || (Arena.secondLeg == 1)) && (Arena.secondLeg & 0x01) == 0x01) {
  awayText = awayScore + " (" + (arena.matchSides[1].previousScore + awayScore) + ")";
}
drawText(truncateText(arena.matchSides[1].name, x - 8 - textWidth(awayText)), 0, 0, fontColor, 24585);
setTextStyle(4);
drawText(awayText, 0, 0, fontColor, 24584);
scoreDirty  = false;
}
// overtime only becomes positive once frames passes timeLimit. It then drives the extra clock row
// and the switch to style 2.
int overtime = frames - timeLimit;setTextStyle(1);
// The clock panel and, below, the kick marks are drawn outside the boxes whose text left the clip.
graphics.setClip(0, 0, screenWidth, screenHeight);
                     if (overtime > 0) {
         drawSpriteFrame(cardsImage, x + badgeWidth, clipY - 4, 1, scoreboardData);
}drawSpriteFrame(cardsImage, x + badgeWidth, 0, 1, scoreboardData);

setBoxRect(x + badgeWidth + 2, 0, clockWidth, clipY);setTextStyle(frames > (timeLimit ) ? 2 : 1);

// elapsed seconds before the current period starts
int periodStart = 0;
// The offsets are whole periods in seconds: 2700 is 45 minutes, 5400 is 90, 6300 is 105 and 7200
// is 120.
switch (periodIndex) {
  case 0:
    periodStart = 0;
    break;
                     case 1:
                       periodStart = 2700;
    break;
case 2:
    periodStart = 5400;
    break;
case 3:
    periodStart = 6300;
    break;
case 4:
    periodStart = 7200;
    break;
default:
    break;
}
int used = (frames < timeLimit) ? frames : timeLimit;
// Frames are scaled to seconds and capped at the period length. With timeLimit 1000, periodSeconds
// 2700 and frames 500 this gives 1350, or 4050 once the periodIndex 1 offset is added. timeLimit
// must not be zero, or the division throws.
int spent = (used * periodSeconds) / timeLimit;
drawText(formatTime(periodStart + spent), 0, 0, fontColor, 24586);
setTextStyle(4);
                     if (overtime > 0) {
                     setBoxRect(x + badgeWidth + 2, lineHeight, clockWidth, clipY);
drawText(formatTime(overtime), 0, 0, fontColor, 24586);
}

int sideX = 0;
int sideY = 0;
int sideW = 0;
int sideH = 0;

graphics.setClip(0, 0, screenWidth, screenHeight);
if (matchPhase == 1) {int slotW = getSpriteWidth(formItemsData, 42);
int slotH =   getSpriteHeight(formItemsData, 42);
int markWidth   = getSpriteWidth(formItemsData, 46);
int markHeight   = getSpriteHeight(formItemsData, 44);
                     for (int kick = 0; kick < kicksPerSide; kick++) {
                     // Each cell shows frame 45 plus its state, with the first side's states on
                     // the top row and the second side's on the row below.
                     drawSpriteFrame(formItemsImage, slotW + 4 + kick * (4 + markWidth), viewY + ((slotH - markHeight) >> 1), 45 + kickResults[kick], formItemsData);
drawSpriteFrame(formItemsImage, slotW + 4 + kick * (4 + markWidth), viewY + slotH + ((slotH - markHeight) >> 1), 45 + kickResults[kick + kicksPerSide], formItemsData);
}
// Badge frames 42 and 43 swap rows so that the current side's badge always sits on top.
if (currentSide == 0) {                             drawSpriteFrame(formItemsImage, 0, viewY, 42, formItemsData);
drawSpriteFrame(formItemsImage, 0, viewY + slotH, 43, formItemsData);
} else {drawSpriteFrame(formItemsImage, 0, viewY, 43, formItemsData);
drawSpriteFrame(formItemsImage, 0, viewY + slotH, 42, formItemsData);
}
// A white frame marks the top row when the active slot belongs to homeTeam, and the bottom row
// otherwise.
drawRect(0xffffff, 0, viewY + slotH * ((ballTeam[takerIndex] == homeTeam[takerIndex]) ? 0 : 1), slotW, slotH);}

setTextStyle(1);
// Leaves the text box as a one-line strip centred at half the screen width, two lines above the
// bottom edge.
setBoxRect(screenWidth >> 2, screenHeight - (lineHeight << 1), screenWidth >> 1, lineHeight);


}

public final void setTextStyle(int style) {
// Skips all work when the style is unchanged, so this runs cheaply on every text draw.
if (textStyle == style) {
return;
}textStyle = style;
switch (style) {
case 1:
// Styles 1 to 4 are bitmap glyph sets that differ only in their image: 11-pixel lines, first glyph
// for character 32, and 1 pixel of spacing. They leave fontColor as it was.
setGlyphSet(fontWhite, fontGlyphs, 11, 32, 1);
return;
case 2:
setGlyphSet(fontGrey, fontGlyphs, 11, 32, 1);
return;
case 3:
setGlyphSet(fontRed, fontGlyphs, 11, 32, 1);
return;
case 4:
setGlyphSet(fontYellow, fontGlyphs, 11, 32, 1);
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
areaX = x;
areaY = y;
areaWidth = w;
areaHeight = h;
}public final void setFont(Font font) {
                     this.font  = font;
// Line height follows the chosen Font, unlike glyph sets, which pass in a fixed value.
lineHeight = font.getHeight();
fontType  = 1;
}public final void setGlyphSet(Image img, byte[] glyphs, int lineHeight, int offset, int spacing) {
// Also overwrites lineHeight, which the HUD uses to place its second clock row and the sprite
// labels.
glyphImage  = img;
glyphData   = glyphs;
this.lineHeight = lineHeight;charOffset = offset;
charSpacing  = spacing;fontType = 2;
}

/*
 * Drives the game's screen flow as a numbered step machine and paints the matching canvas frames.
 * Each call of runScreenStep handles one screenStep value, moving from a selection in ML_lang (60)
 * through the sound prompt (40), resource loading (10) and steps 11 and 12 to the in-match loop
 * (21), then back to 12 when a match ends. Loading progress is shared state: startLoading sets
 * the total in loadTotal, each stepLoading raises loadProgress and calls setState(2), and
 * paintScreen case 2 draws a bar that fills in proportion. Settings persist in the record
 * "uefa07p", whose first byte is a checksum written by saveSettings and checked by loadSettings.
 */

	/**
	 * Reduces the MoreGames_Impl property to off, static, wap or wapstatic, then loads saved
	 * settings, sounds and text. For example, "WAPStatic" is lowercased to "wapstatic", and if
	 * MoreGames_WAP_URI is only spaces the trimmed value is empty, so the mode drops to static.
	 */
	public final void readMoreGamesSettings()
	{
		moreGamesMode = game.getAppProperty("MoreGames_Impl");
		if (moreGamesMode == null)
		{
			moreGamesMode = "off";
		}
		else
		{
			moreGamesMode = moreGamesMode.toLowerCase();
			if (!moreGamesMode.equals("static") && !moreGamesMode.equals("wap") && !moreGamesMode.equals("wapstatic"))
			{
				moreGamesMode = "off";
			}
			else
			{
				moreGamesUrl = game.getAppProperty("MoreGames_WAP_URI");
				// A wap mode needs both soundReady and a non-blank URI; without them wap turns off
				// and wapstatic falls back to static.
				if (moreGamesMode.equals("wap") && (!soundReady || moreGamesUrl == null || moreGamesUrl.trim().equals("")))
				{
					moreGamesMode = "off";
				}
				if (moreGamesMode.equals("wapstatic") && (!soundReady || moreGamesUrl == null || moreGamesUrl.trim().equals("")))
				{
					moreGamesMode = "static";
				}
			}
		}
		// A stepLoading between each load keeps the progress bar moving during the slow steps.
		stepLoading();
		loadSettings();
		stepLoading();
		loadSounds(new String[]{"/m0.mid", "/m1.mid", "/m2.mid", "/m3.mid", "/m4.mid", "/s0.mid", "/s1.mid", "/s2.mid", "/s3.mid", "/clin.mid"});
		stepLoading();
		layoutText();
		stepLoading();
	}

	/**
	 * Case 0 jumps to 60, so the normal order is 60, 40, 10, 11, 12, 20, 21; most cases set the
	 * next step before they break.
	 */
	public final void runScreenStep()
	{
		switch (screenStep)
		{
			case 0:
				screenStep = 60;
				break;
			case 10:
				setSoftKeyLabels(0, 0);
				loadingShown = true;
				flushFrame();
				setState(1);
				// The total of 6 matches the six stepLoading calls below; after three of them
				// loadProgress is 3, half of loadTotal.
				startLoading(6);

				// careerLoaded makes startCareer and loadCareer run only on the first visit to step 10.
				if (!careerLoaded)
				{
					careerLoaded = true;
					startCareer();
					loadCareer();
				}
				
				// each resource step advances the loading bar
				stepLoading();
				// Each resource is loaded only while its field is null, so a later pass through
				// step 10 reuses what is already held.
				if (backImage == null)
				{
					backImage = loadImage("/backmain");
				}
				stepLoading();
				if (formItemsData == null)
				{
					formItemsData = loadResourceBytes("/formItems.cor");
				}
				if (formItemsImage == null)
				{
					formItemsImage = loadImage("/formItems");
				}
				if (iconCardsData == null)
				{
					iconCardsData = loadResourceBytes("/iconCards.cor");
				}
				if (iconCardsImage == null)
				{
					iconCardsImage = loadImage("/iconCards");
				}
				if (miniCardData == null)
				{
					miniCardData = loadResourceBytes("/miniCards.cor");
				}
				if (miniCardImage == null)
				{
					miniCardImage = loadImage("/miniCards");
				}
				if (statIconData == null)
				{
					statIconData = loadResourceBytes("/icoJugStat.cor");
				}
				if (statIconImage == null)
				{
					statIconImage = loadImage("/icoJugStat");
				}
				
				stepLoading();
				stepLoading();
				stepLoading();
				stepLoading();
				loadingShown = false;

				// Reads sizes only after the loads above: width of sprite 3 and height of sprite 7
				// in formItemsData, and sprite 0 of iconCardsData and miniCardData; the sprite 36 results are
				// discarded.
				scrollBarWidth = getSpriteWidth(formItemsData, 3);
				columnCount = getSpriteHeight(formItemsData, 7);
				getSpriteWidth(formItemsData, 36);
				getSpriteHeight(formItemsData, 36);

				tabWidth = getSpriteWidth(iconCardsData, 0);
				tabHeight = getSpriteHeight(iconCardsData, 0);

				cardWidth = getSpriteWidth(miniCardData, 0);
				cardHeight = getSpriteHeight(miniCardData, 0);

				screenStep = 11;
				break;
			
			case 11:
				setSoftKeyLabels(0, 0);
				if (musicPlaying)
				{
					playMidi(0, 0);
				}
				resetMenuHistory();
				openScreen(0);
				screenStep = 12;
				break;
			case 12:			
				setSoftKeyLabels(0, 0);
				clearColor = 0;
				setState(0);
				prepareMatch();
				screenStep = 20;
				break;
			case 20:
				if (gameOver)
				{
					tutorialOff = false;
				}
				startMatch();
				setSoftKeyLabels(26, 32);
				matchEndLatch = 0;
				tutorialTicks = 0;
				lastEventTime = 0;
				// Clears only the first column of every tutorialEvents row.
				for (int i = 0; i < tutorialEvents.length; i++)
				{
					tutorialEvents[i][0] = 0;
				}
				screenStep++;
				break;
			case 21:
			{
				int i = 0;
				// Empties targetCache and cacheLoaded on every tick of the match step.
				for (int k = 0; k < targetCache.length; k++)
				{
					targetCache[k] = null;
					cacheLoaded[k] = false;
				}
				playStopped = false;
				// i becomes 1 only when wipeTimer is -1, in matchPhase 7 or in mode 0 while
				// homeTeam[0].state is 4 and no action is queued; playStopped is set in mode 7, in that
				// mode 0 case and in every other mode.
				switch (matchPhase)
				{
				case 7:
					i = wipeTimer == -1 ? 1 : 0;
					playStopped = true;
					break;
				case 0:
					if (homeTeam[0].state == 4 && !wipeQueued)
					{
						i = wipeTimer == -1 ? 1 : 0;
						playStopped = true;
					}
					break;
				default:
					i = 0;
					playStopped = true;
					break;
				}
				if (i != 0)
				{
					setSoftKeyLabels(0, 35);
				}
				else if (!penaltyPending && !penaltyReady)
				{ 
					if (dialogFrame == 0 && !playStopped)
					{
						setSoftKeyLabels(26, cardMenuLocked ? 0 : 32);
					}
					else
					{
						setSoftKeyLabels(0, 0);
					}
				}
				else
				{
					if (penaltyReady)
					{
						setSoftKeyLabels(26, ballTeam == lineups[currentSide] ? 36 : 37);
					}
					else
					{
						setSoftKeyLabels(26, 0);
					}
				}
			 	
				// A negative key with no select press, nothing pending and no animation opens
				// screen 500 and ends this tick.
				if (softKey < 0 && prevSoftKey == 0 && i == 0 && dialogFrame == 0)
				{
					resetMenuHistory();
					openScreen(500);
					break;
				}
				// While penaltyPending holds, a positive key is thrown away, so none of the branches
				// below react to it.
				if (penaltyPending && softKey > 0)
				{
					prevSoftKey = 0;
					softKey = 0;
				}
				if (softKey > 0 && prevSoftKey == 0)
				{
					// Setting wipeQueued stops the matchPhase 0 check above from choosing i = 1
					// again on later ticks.
					if (i != 0)
					{
						wipeTimer = 6;
						periodTicks = 60;
						wipeQueued = true;
					}
					else if (penaltyReady)
					{
						// When shotAim and keeperGuess differ by more than boost, adjustRage handles
						// the rage; otherwise both homeGoalie and awayGoalie get 30 directly.
						if (Math.abs(shotAim - keeperGuess) > boost)
						{
							adjustRage(0, (byte) 30, (byte) 30, true);
						}
						else
						{
							this.homeGoalie.rage = awayGoalie.rage = 30;
						}
						ballTeam[takerIndex].state = 11;
						ballTeam[takerIndex].timer = 0;
						this.homeGoalie.timer = 0;
						awayGoalie.timer = 0;
						penaltyReady = false;
						penaltyPending = false;
						ballMoving = false;
					}
					else if (dialogFrame == 0 && !playStopped && !cardMenuLocked)
					{
						resetMenuHistory();
						tabIndex = 0;
						openScreen(501);
						break;
					}	
				}
				// With numKey at 1, screen 501 opens with tabIndex 0; when not tabKeysLocked, numKey 2 to 4
				// map to tabIndex 1 to 3 (3 gives 2); numKey 8 toggles hudVisible.
				if (contentWidth == 0 && !playStopped && !cardMenuLocked)
				{
					if (numKey == 1)
					{
						resetMenuHistory();
						tabIndex = 0;
						openScreen(501);
						break;
					}
					if (!tabKeysLocked)
					{
						if (numKey == 2)
						{
							resetMenuHistory();
							tabIndex = 1;
							openScreen(501);
							break;
						}
						if (numKey == 3)
						{
							resetMenuHistory();
							tabIndex = 2;
							openScreen(501);
							break;
						}
						if (numKey == 4)
						{
							resetMenuHistory();
							tabIndex = 3;
							openScreen(501);
							break;
						}
					}
					if (numKey == 8)
					{
						hudVisible = !hudVisible;
					}
				}
				// Exceptions from matchFrame are swallowed, so the end-of-match check below
				// still runs on that tick.
				try
				{
					matchFrame();
				}
				catch (Exception e)
				{
				}
				// A nonzero matchEndLatch or a true update() ends the match, opens screen 502 and
				// returns to step 12.
				if (matchEndLatch != 0 || update())
				{
					endMatch();
					setSoftKeyLabels(0, 0);
					resetMenuHistory();
					openScreen(502);
					// The career takes the result and moves to the next fixture, and is saved; the
					// shoot-out's winner gets one goal more, as Arena gives it in the other matches.
					arena.recordResult(homeScore + (kicks[0] > kicks[1] ? 1 : 0), awayScore + (kicks[1] > kicks[0] ? 1 : 0));
					saveCareer();
					screenStep = 12;
				}
				break;
			}
			
			// Falls through into 36 in the same call, so contentHeight goes 4 to 3 at once; three
			// more calls reach 0 and the fifth call sets finished.
			case 35:
				stopMusic();
				contentHeight = 4;
				screenStep++;
			case 36:
				if (contentHeight != 0)
				{
					contentHeight--;
					break;
				}
				finished = true;
				break;
			
			case 40:
				screenHeight -= heightTrim;
				if (backImage == null)
				{
					backImage = loadImage("/backMain");
				}
				redrawBackground = true;
				showQuestion(new String[] { readString(textBytes, 117, 0), " ", "< " + readStringArray(textBytes, 14)[volumeLevel] + " >" }, (1 << 0) | (1 << 1) | (1 << 2), 6);
				layoutMode = 2;
				waitAction();
				screenHeight += heightTrim;
				musicEnabled = answeredYes;
				// Maps volumeLevel 0, 1, 2 to volume 20, 45, 75.
				volume = new int[] { 20, 45, 75 }[volumeLevel];
				clearColor = 0;
				setState(0);
				clearColor = 0;
				setState(0);
				playMidi(0, 0);
				introDone = true;
				screenStep = 10;
				break;
			
			case 60:
				backgroundDrawn = true;
				screenHeight -= heightTrim;
				if (backImage == null)
				{
					backImage = loadImage("/backMain");
				}
				// The ML_lang data is read only here: five lines become hintLines, and the line
				// the user leaves focused picks langPrefix.
				langTable = loadTextData("ML_lang");
				languageIndex = 0;
				clearLines();
				layoutText();

				hintLines = new String[5];
				for (int i = 0; i < hintLines.length; i++)
				{
					hintLines[i] = readString(langTable, i, 0);
				}

				setSoftKeyLabels(0, 0);
				openTextBox(1, 0, 1, 0, 1);
				focusLine = languageIndex;
				waitAction();
				languageIndex = focusLine;
				// Builds the prefix from column 2 of the chosen line; an entry xx gives "/xx_".
				langPrefix = "/" + readString(langTable, languageIndex, 2) + "_";
				langTable = null;
				screenHeight += heightTrim;
				setSoftKeyLabels(0, 0);
				clearColor = 0;
				setState(0);
				clearColor = 0;
				setState(0);
				
				textBytes = loadTextData("Textos");
				cardTexts = loadTextData("Cartas");
				// An empty managerName is filled from textBytes entry 107.
				if (managerName.length() == 0)
				{
					managerName = readString(textBytes, 107, 0);
				}
				
				backgroundDrawn = true;
				screenStep = 40;
				break;
			default:
				break;
		}
	}

	/**
	 * Plays a round with the current homeScore and awayScore and stores those values in
	 * arena.scores before they are replaced by the players' new scores, so the order of these
	 * lines matters.
	 */
	public final void playOutMatch()
	{
		arena.playRound(arena.matchSides[0], arena.matchSides[1], 0, homeScore, awayScore);
		arena.scores[0] = homeScore;
		arena.scores[1] = awayScore;
		homeScore = arena.matchSides[0].score;
		awayScore = arena.matchSides[1].score;
		arena.roundDone = true;
	}
	
	public final void onScreen41()
	{
		switch (screenStep)
		{
			case 41:
				redrawBackground = true;
				break;
			default:
				break;
		}
	}

	/**
	 * With highlightFlag 4 it clears the screen and draws the lines of textBytes entry 98.
	 * Otherwise it shows a pending backBuffer once and then drops it, repaints the background once
	 * per redrawBackground using color bands when there is no backImage, and copies the geometry of
	 * matchBall into the hud fields.
	 */
	public final void paintFrame()
	{
		if (highlightFlag == 4)
		{
			fillRect(0, 0, 0, screenWidth, screenHeight);
			setBoxRect(0, 0, screenWidth, screenHeight);
			setTextStyle(1);
			drawLines(readStringArray(textBytes, 98), 0, 0, fontColor, 10);
			backgroundDrawn = true;
			drawSoftKeyLabels();
		}
		else
		{
			if (backBuffer != null)
			{
				drawImageCentered(backBuffer);
				backBuffer = null;
				System.gc();
			}
			if (redrawBackground)
			{
				redrawBackground = false;
				if (backImage != null)
				{
					drawImageAt(backImage, 0, 0);
				}
				else
				{
					colorStepR = 1;
					colorStepG = 3;
					colorStepB = 4;
					drawGradient(0, screenHeight, 20, 0, 0, 0);
					backgroundDrawn = true;
				}
			}
			if (sceneDirty)
			{
				sceneDirty = false;
				// An overlay on the match (menuStyle 3) lies over the match frame, drawn again here
				// with the selected card's preview; the soft-key labels go back over it.
				if (!menuDone && menuStyle == 3)
				{
					renderScene();
					refreshHud();
					drawBanners();
					backgroundDrawn = true;
				}
			}
			applyPendingRedraw();
			if (matchBall != null)
			{
				trailEndX = matchBall.x;
				trailEndY = matchBall.y;
				trailEndZ = matchBall.width;
			}
			if (!layoutDone)
			{
				drawMenu();
			}
			paintTextBox();
			drawSoftKeyLabels();
		}
	}

	public final void paintScreen()
	{
		switch (paintState)
		{
			case 0:
				fillRect(clearColor, 0, 0, screenWidth, screenHeight);
				break;
			case 1:
				drawLoadingBox();
				break;
			case 2:
				if (running)
				{
					fillRect(0, 0, 0, screenWidth, screenHeight);
					backgroundDrawn = true;
					drawSoftKeyLabels();
					running = false;
					ready = false;
				}

				// the lower half of the image is the filled bar, drawn up to the progress width
				int width = barImage.getWidth();
				int fillWidth = scale(loadProgress, loadTotal, width);
				drawImageClipped(barImage, 0, 0, barImage.getWidth(), barImage.getHeight() >> 1, barX, barY);
				if (fillWidth > 0)
				{
					drawImageClipped(barImage, 0, barImage.getHeight() >> 1, fillWidth, barImage.getHeight() >> 1, barX, barY);
				}

				if (textBytes != null && readStringArray(textBytes, 95) != null)
				{
					setBoxRect(0, barY, screenWidth, 1);
					drawText(readString(textBytes, 95, 0), 0, -lineHeight, fontColor, 2);
				}
				break;
			case 3:
				dirty = true;
				drawMenu();
				break;
			default:
				break;
		}
	}

	/**
	 * Sizes the box as half the bar image height plus lineHeight plus 24. While loadingShown is set,
	 * the box is centred a sixth of the screen above the bottom: with screenHeight 320 and
	 * areaHeight 40, areaY = 320 - 53 - 20 = 247.
	 */
	public final void drawLoadingBox()
	{
		setTextStyle(1);
		int boxHeight = 0;
		boxHeight += barImage.getHeight() >> 1;
		boxHeight += lineHeight + 24;
		setBoxRect(0, (screenHeight - boxHeight) >> 1, screenWidth, boxHeight);
		if (loadingShown)
		{
			areaHeight -= 0;
			areaY = screenHeight - (screenHeight / 6) - (areaHeight >> 1);
		}
		fillRect(0, areaX, areaY, areaWidth, areaHeight);

		// Draws one-pixel lines along the top and bottom edges of the box.
		fillRect(10596928, areaX, areaY, areaWidth, 1);
		fillRect(10596928, areaX, areaY + areaHeight - 1, areaWidth, 1);
		
		barY = areaY + ((areaHeight - (barImage.getHeight() >> 1)) >> 1);

		if (readStringArray(textBytes, 95) != null)
		{
			drawText(readString(textBytes, 95, 0), 0, (1 << 4), fontColor, 2);
			// With title text present, the bar moves below it instead of being centred in the box.
			barY = areaY + 0 + lineHeight + (1 << 4);
		}

		// Centres the bar horizontally: screenWidth 240 with an image 200 wide gives 20.
		barX = (screenWidth - barImage.getWidth()) >> 1;
	}

	/**
	 * A missing record, or one whose checksum fails, is replaced by a fresh saveSettings of the
	 * current fields. The fields must be read in the same order saveSettings writes them, and an
	 * exception partway through leaves the earlier fields already updated.
	 */
	public final void loadSettings()
	{
		byte[] b;
		if ((b = accessRecord(null, "uefa07p")) == null)
		{
			saveSettings();
			return;
		}
		try
		{
			DataInputStream d = new DataInputStream(new ByteArrayInputStream(b, 0, b.length));
			// first byte holds the sum of all following bytes
			byte sum = 0;
			// The sum wraps as a byte: two following bytes of 100 give 200, which is stored as
			// -56.
			for (int i = 1; i < b.length; i++)
			{
				sum += b[i];
			}
			if (sum != d.readByte())
			{
				saveSettings();
				return;
			}
			musicEnabled = d.readByte() != 0;
			gameOver = d.readByte() != 0;
			volumeLevel = d.readInt();
			volume = d.readInt();
			hintsOn = d.readByte() != 0;
			languageIndex = d.readByte();
			dropKind = d.readByte();
			for (int i = 0; i < saveBuffer.length; i++)
			{
				saveBuffer[i] = d.readByte();
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Writes the layout: checksum byte, musicEnabled, gameOver, volumeLevel and volume as ints,
	 * hintsOn, languageIndex, dropKind, then saveBuffer, for 14 bytes plus saveBuffer's length.
	 * writeByte keeps only the low 8 bits of languageIndex.
	 */
	public final void saveSettings()
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		int i;
		try
		{
			// placeholder for the checksum, filled in below
			d.writeByte(0);
			d.writeByte(musicEnabled ? 1 : 0);
			d.writeByte(gameOver ? 1 : 0);
			d.writeInt(volumeLevel);
			d.writeInt(volume);
			d.writeByte(hintsOn ? 1 : 0);
			d.writeByte(languageIndex);
			d.writeByte(dropKind);
			for (i = 0; i < saveBuffer.length; i++)
			{
				d.writeByte(saveBuffer[i]);
			}
			byte[] bytes = b.toByteArray();
			byte sum = 0;
			for (i = 1; i < bytes.length; i++)
			{
				sum += bytes[i];
			}
			bytes[0] = sum;
			accessRecord(bytes, "uefa07p");
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Resets progress to 0 of value and clears running.
	 */
	public final void startLoading(int value)
	{
		running = false;
		loadTotal = value;
		loadProgress = 0;
		setState(2);
	}

	public final void stepLoading()
	{
		loadProgress = 1 + loadProgress;
		setState(2);
	}

/*
 * Holds the game's shared state on a Canvas and saves and restores it. loadCareer and saveCareer read
 * and write a single record as a fixed sequence of fields behind a one-byte sum. newCareer builds
 * the Arena and picks the starting team through selectTeam. updateFinances derives totals from
 * the arrays that resetFinances sets up. loadRecoloredImage swaps PNG palette colours and
 * recomputes that chunk's CRC with the table-driven CRC-32 helpers. clearGoalLog, logGoal and
 * drawDialog keep a short event log and draw an animated, vertically centred message box, with
 * arena as the main collaborator throughout.
 */

    /**
     * Before calling this, flags, counters, expenseLevels, incomeRates, bonusTable,
     * bonuses, pendingIds (3) and ownedCards (25) must already be allocated, because their loops use
     * the existing lengths. incomeItems, expenseItems, itemIds, itemSlots and the cup and group
     * lists are reallocated here instead.
     */
    public final void loadCareer() {
        byte[] data;
        // accessRecord is called with null to read the record back; when nothing is stored, the
        // current state is written to create it.
        if ((data = accessRecord(null, "uefa07")) == null) {
            saveCareer();
            return;
        }
        try {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data, 0, data.length));
            // The first byte holds the sum of all following bytes
            byte checksum = 0;
            for (int i = 1; i < data.length; i++) {
                checksum += data[i];
            }
            // On a mismatch the stored record is replaced by the current in-memory state. For
            // example, three payload bytes of 100 sum to 300, which wraps to 44 in a byte.
            if (checksum != stream.readByte()) {
                saveCareer();
                return;
            }
            byte options = stream.readByte();
            inputReady = (options & 1) != 0;
            soundOn = (options & 2) != 0;
            // The current team's two stats are read before that team is known, and they are
            // assigned once teamById has resolved it below.
            int stat0 = stream.readInt();
            int stat1 = stream.readInt();
            mode = stream.readInt();
            for (int i = 0; i < flags.length; i++) {
                flags[i] = stream.readByte() != 0;
            }
            totalPlayed = stream.readInt();
            totalWon = stream.readInt();
            roundCount = stream.readInt();
            roundLimit = stream.readInt();
            managerName = stream.readUTF();
            inputY = stream.readInt();
            ammo3 = stream.readInt();
            inputCount = stream.readInt();
            deaths = stream.readInt();
            combo2 = stream.readInt();
            bestTime = stream.readInt();
            loadedCount = stream.readInt();
            cursorRow = stream.readInt();
            cursorCol = stream.readInt();
            cursorWidth = stream.readInt();
            cursorHeight = stream.readInt();
            for (int i = 0; i < counters.length; i++) {
                counters[i] = stream.readInt();
            }
            Arena.teamPickMode = stream.readInt();
            arena.balance = stream.readInt();
            arena.matchDay = stream.readInt();
            arena.formation = stream.readInt();
            arena.cupMode = stream.readBoolean();
            // Written as an int by saveCareer and narrowed back to a byte here.
            arena.rank = (byte) stream.readInt();
            arena.tier = stream.readInt();
            arena.current = arena.teamById(stream.readInt());
            arena.current.stats[0] = stat0;
            arena.current.stats[1] = stat1;
            colCount = stream.readInt();
            dirtyFlag = stream.readInt();
            focusIndex2 = stream.readInt();
            arena.seasonDone = stream.readByte() != 0;
            Arena.season = stream.readInt();
            arena.teams = new Player2[stream.readInt()];
            for (int i = 0; i < arena.teams.length; i++) {
                arena.teams[i] = arena.teamById(stream.readInt());
                arena.teams[i].group = stream.readByte();
                arena.teams[i].wins = stream.readByte();
                arena.teams[i].draws = stream.readByte();
                arena.teams[i].losses = stream.readByte();
                arena.teams[i].goalsFor = stream.readByte();
                arena.teams[i].goalsAgainst = stream.readByte();
                arena.teams[i].points = stream.readByte();
                arena.teams[i].position = stream.readByte();
            }
            // Each transfer is replayed: the player moves from whichever team holds him now to the
            // recorded team. The move is skipped when no team holds him or he is already there.
            Arena.transfers = new int[stream.readInt()][2];
            for (int i = 0; i < Arena.transfers.length; i++) {
                Arena.transfers[i][0] = stream.readInt();
                Arena.transfers[i][1] = stream.readInt();
                Player2 oldTeam = arena.teamOfPlayer((short) Arena.transfers[i][0]);
                Player2 newTeam = arena.teamById(Arena.transfers[i][1]);
                if (oldTeam != null && oldTeam.id != newTeam.id) {
                    oldTeam.removeMember(Arena.transfers[i][0]);
                    newTeam.addMember(Arena.transfers[i][0]);
                }
            }
            arena.current.squadSize = 0;
            // Always 30 slots, where -1 marks an empty slot; squadSize counts the slots that are
            // not -1.
            for (int i = 0; i < 30; i++) {
                arena.current.squad[i] = (short) stream.readInt();
                if (arena.current.squad[i] != -1) {
                    arena.current.squadSize++;
                }
            }
            // Attribute blocks exist only for slots holding an id of 0 or more, matching the
            // condition saveCareer uses when emitting them.
            for (int i = 0; i < 30; i++) {
                short playerId;
                if ((playerId = arena.current.squad[i]) >= 0) {
                    Arena.playerData[i][6] = playerId;
                    Arena.setAttribute(playerId, 0, stream.readByte());
                    Arena.setAttribute(playerId, 1, stream.readByte());
                    Arena.setAttribute(playerId, 2, stream.readByte());
                    Arena.setAttribute(playerId, 3, stream.readByte());
                    Arena.playerData[i][7] = stream.readByte();
                    Arena.playerData[i][8] = stream.readByte();
                    Arena.setText(playerId, stream.readUTF());
                } else {
                    Arena.playerData[i][6] = -1;
                }
            }
            formationId = stream.readInt();
            incomeItems = new int[4];
            for (int i = 0; i < incomeItems.length; i++) {
                incomeItems[i] = stream.readInt();
            }
            expenseItems = new int[4];
            for (int i = 0; i < expenseItems.length; i++) {
                expenseItems[i] = stream.readInt();
            }
            for (int i = 0; i < expenseLevels.length; i++) {
                expenseLevels[i] = stream.readByte();
            }
            for (int i = 0; i < incomeRates.length; i++) {
                incomeRates[i] = stream.readInt();
            }
            for (int i = 0; i < bonusTable.length; i++) {
                bonusTable[i][0] = stream.readInt();
                bonusTable[i][1] = stream.readInt();
                bonusTable[i][2] = stream.readInt();
            }
            itemIds = new short[stream.readInt()];
            for (int i = 0; i < itemIds.length; i++) {
                itemIds[i] = stream.readShort();
            }
            itemSlots = new short[stream.readInt()];
            for (int i = 0; i < itemSlots.length; i++) {
                itemSlots[i] = stream.readShort();
            }
            for (int i = 0; i < bonuses.length; i++) {
                bonuses[i] = stream.readInt();
            }
            for (int i = 0; i < levelCosts.length; i++) {
                for (int j = 0; j < levelCosts[i].length; j++) {
                    levelCosts[i][j] = stream.readInt();
                }
            }
            for (int i = 0; i < arena.fixtures.length; i++) {
                arena.fixtures[i] = stream.readShort();
            }
            for (int i = 0; i < arena.results.length; i++) {
                arena.results[i] = stream.readShort();
            }
            for (int i = 0; i < Arena.playerFlags.length; i++) {
                Arena.playerFlags[i] = stream.readByte();
            }
            pendingId = stream.readInt();
            pendingIds[0] = stream.readInt();
            pendingIds[1] = stream.readInt();
            pendingIds[2] = stream.readInt();
            // The counts and the team ids of the cup and group lists are stored in single bytes,
            // so they come back intact only within the signed byte range.
            byte cupCount = stream.readByte();
            byte groupCount = stream.readByte();
            arena.cupTeams = new Player2[cupCount];
            arena.cupScores = new byte[cupCount];
            arena.groupTeams = new Player2[groupCount];
            arena.groupScores = new byte[groupCount];
            for (int i = 0; i < cupCount; i++) {
                arena.cupTeams[i] = arena.teamById(stream.readByte());
                arena.cupScores[i] = stream.readByte();
            }
            for (int i = 0; i < groupCount; i++) {
                arena.groupTeams[i] = arena.teamById(stream.readByte());
                arena.groupScores[i] = stream.readByte();
            }
            for (int i = 0; i < 25; i++) {
                ownedCards[i] = stream.readByte();
            }
            // Lets the arena recompute its derived state from everything just restored.
            arena.sync();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * The field order here must mirror loadCareer exactly; adding, removing or reordering a field on
     * one side breaks every later read on the other.
     */
    public final void saveCareer() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // Placeholder for the checksum, filled in once all data is written
            out.writeByte(0);
            byte flagBits;
            // Music sets bit 1 and sound sets bit 2, so both enabled gives 3.
            out.writeByte((byte) ((flagBits = (byte) (inputReady ? 1 : 0)) | (byte) (soundOn ? 2 : 0)));
            out.writeInt(arena.current.stats[0]);
            out.writeInt(arena.current.stats[1]);
            out.writeInt(mode);
            for (int i = 0; i < flags.length; i++) {
                out.writeByte(flags[i] ? 1 : 0);
            }
            out.writeInt(totalPlayed);
            out.writeInt(totalWon);
            out.writeInt(roundCount);
            out.writeInt(roundLimit);
            out.writeUTF(managerName);
            out.writeInt(inputY);
            out.writeInt(ammo3);
            out.writeInt(inputCount);
            out.writeInt(deaths);
            out.writeInt(combo2);
            out.writeInt(bestTime);
            out.writeInt(loadedCount);
            out.writeInt(cursorRow);
            out.writeInt(cursorCol);
            out.writeInt(cursorWidth);
            out.writeInt(cursorHeight);
            for (int i = 0; i < counters.length; i++) {
                out.writeInt(counters[i]);
            }
            out.writeInt(Arena.teamPickMode);
            out.writeInt(arena.balance);
            out.writeInt(arena.matchDay);
            out.writeInt(arena.formation);
            out.writeBoolean(arena.cupMode);
            out.writeInt(arena.rank);
            out.writeInt(arena.tier);
            out.writeInt(arena.current.id);
            out.writeInt(colCount);
            out.writeInt(dirtyFlag);
            out.writeInt(focusIndex2);
            out.writeByte(arena.seasonDone ? 1 : 0);
            out.writeInt(Arena.season);
            out.writeInt(arena.teams.length);
            for (int i = 0; i < arena.teams.length; i++) {
                out.writeInt(arena.teams[i].id);
                out.writeByte(arena.teams[i].group);
                out.writeByte(arena.teams[i].wins);
                out.writeByte(arena.teams[i].draws);
                out.writeByte(arena.teams[i].losses);
                out.writeByte(arena.teams[i].goalsFor);
                out.writeByte(arena.teams[i].goalsAgainst);
                out.writeByte(arena.teams[i].points);
                out.writeByte(arena.teams[i].position);
            }
            out.writeInt(Arena.transfers.length);
            for (int i = 0; i < Arena.transfers.length; i++) {
                out.writeInt(Arena.transfers[i][0]);
                out.writeInt(Arena.transfers[i][1]);
            }
            // Slots at or beyond squadSize are written as -1 whatever they hold.
            for (int i = 0; i < 30; i++) {
                if (i < arena.current.squadSize) {
                    out.writeInt(arena.current.squad[i]);
                } else {
                    out.writeInt(-1);
                }
            }
            for (int i = 0; i < 30; i++) {
                short playerId;
                if (i < arena.current.squadSize && (playerId = arena.current.squad[i]) >= 0) {
                    int index = Arena.indexOf(arena.current.squad[i]);
                    out.writeByte(Arena.attributeOf(playerId, 0));
                    out.writeByte(Arena.attributeOf(playerId, 1));
                    out.writeByte(Arena.attributeOf(playerId, 2));
                    out.writeByte(Arena.attributeOf(playerId, 3));
                    out.writeByte(Arena.playerData[index][7]);
                    out.writeByte(Arena.playerData[index][8]);
                    out.writeUTF(Arena.nameOf(playerId));
                }
            }
            out.writeInt(formationId);
            for (int i = 0; i < incomeItems.length; i++) {
                out.writeInt(incomeItems[i]);
            }
            for (int i = 0; i < expenseItems.length; i++) {
                out.writeInt(expenseItems[i]);
            }
            for (int i = 0; i < expenseLevels.length; i++) {
                out.writeByte(expenseLevels[i]);
            }
            for (int i = 0; i < incomeRates.length; i++) {
                out.writeInt(incomeRates[i]);
            }
            for (int i = 0; i < bonusTable.length; i++) {
                out.writeInt(bonusTable[i][0]);
                out.writeInt(bonusTable[i][1]);
                out.writeInt(bonusTable[i][2]);
            }
            out.writeInt(itemIds.length);
            for (int i = 0; i < itemIds.length; i++) {
                out.writeShort(itemIds[i]);
            }
            out.writeInt(itemSlots.length);
            for (int i = 0; i < itemSlots.length; i++) {
                out.writeShort(itemSlots[i]);
            }
            for (int i = 0; i < bonuses.length; i++) {
                out.writeInt(bonuses[i]);
            }
            for (int i = 0; i < levelCosts.length; i++) {
                for (int j = 0; j < levelCosts[i].length; j++) {
                    out.writeInt(levelCosts[i][j]);
                }
            }
            for (int i = 0; i < arena.fixtures.length; i++) {
                out.writeShort(arena.fixtures[i]);
            }
            for (int i = 0; i < arena.results.length; i++) {
                out.writeShort(arena.results[i]);
            }
            for (int i = 0; i < Arena.playerFlags.length; i++) {
                out.writeByte(Arena.playerFlags[i]);
            }
            out.writeInt(pendingId);
            out.writeInt(pendingIds[0]);
            out.writeInt(pendingIds[1]);
            out.writeInt(pendingIds[2]);
            // A null cup or group list is saved as a count of 0, so loadCareer later restores it as
            // an empty array rather than null.
            int cupCount = 0;
            int groupCount = 0;
            if (arena.cupTeams != null) {
                cupCount = arena.cupTeams.length;
            }
            if (arena.groupTeams != null) {
                groupCount = arena.groupTeams.length;
            }
            out.writeByte(cupCount);
            out.writeByte(groupCount);
            for (int k = 0; k < cupCount; k++) {
                out.writeByte(arena.cupTeams[k].id);
                out.writeByte(arena.cupScores[k]);
            }
            for (int k = 0; k < groupCount; k++) {
                out.writeByte(arena.groupTeams[k].id);
                out.writeByte(arena.groupScores[k]);
            }
            for (int k = 0; k < 25; k++) {
                out.writeByte(ownedCards[k]);
            }
            // The sum covers every byte after the first one, using the same wrapping byte addition
            // as loadCareer, and is stored in the first byte.
            byte[] data = bytes.toByteArray();
            byte checksum = 0;
            for (int k = 1; k < data.length; k++) {
                checksum += data[k];
            }
            data[0] = checksum;
            // The same accessRecord call with a non-null array stores the record under the same
            // name that loadCareer reads.
            accessRecord(data, "uefa07");
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Gives the finance arrays fresh sizes and defaults; loadCareer relies on expenseLevels,
     * incomeRates and bonusTable being allocated by this or another caller before it runs.
     */
    public final void resetFinances() {
        expenseLevels = new byte[6];
        incomeItems = new int[4];
        expenseItems = new int[4];
        incomeRates = new int[]{50, 100, 200, 10};
        bonusTable = new int[2][3];
        itemIds = new short[0];
        itemSlots = new short[0];
        formationId = 0;
    }

    /**
     * With fanCount 10 and the default incomeRates: slot 2 gets 10*100/2 + 10*200/4 + 10*50/4 =
     * 500 + 500 + 125 = 1125. Slot 3 gets 10/2*10 = 50, and since fanCount is halved first, 11
     * also gives 50. Slots incomeItems[1], expenseItems[1] and expenseItems[3] are not touched here.
     */
    public final void updateFinances() {
        incomeItems[0] = (bonusTable[0][1] > 0 ? bonusTable[0][0] : 0) + (bonusTable[1][1] > 0 ? bonusTable[1][0] : 0);
        incomeItems[2] = fanCount * incomeRates[1] / 2 + fanCount * incomeRates[2] / 4 + fanCount * incomeRates[0] / 4;
        incomeItems[3] = fanCount / 2 * incomeRates[3];
        expenseItems[0] = 0;
        for (int i = 0; i < expenseLevels.length; i++) {
            // A expenseLevels value of 1 picks column 0 of that row of expenseTable; values of 0
            // or below add nothing.
            if (expenseLevels[i] > 0) {
                expenseItems[0] += expenseTable[i][expenseLevels[i] - 1];
            }
        }
        expenseItems[2] = 0;
    }

    public final void newCareer() {
        arena = new Arena(instance, textBytes);
        arena.start();
        // Decrementing before selectTeam means a count of 1 becomes 0, which takes the new-stage
        // path. A count of 0 becomes -1, which loads a team without resetting the pending ids.
        Arena.teamPickMode--;
        selectTeam(0);
        // Runs after selectTeam, so the finance arrays are reset once the team is chosen.
        resetFinances();
    }

    public final void selectTeam(int slot) {
        boolean newStage;
        // Only at 0 or -1 is the current team replaced by grid[tier][slot] and loaded.
        if ((newStage = Arena.teamPickMode == 0) || Arena.teamPickMode == -1) {
            arena.current = arena.grid[arena.tier][slot];
            arena.manageTeam(arena.current);
            dirtyFlag = 1;
        }
        if (newStage && newStage) {
            pendingIds[0] = -1;
            pendingIds[1] = -1;
            pendingIds[2] = -1;
            // The pending ids are cleared and a fresh bonus is chosen only at 0, the new-stage
            // case.
            pendingId = arena.bestPlayer(arena.current);
        }
        arena.rebuild();
        arena.sync();
        int rating = arena.current.rating();
        // Lower rank numbers go with higher ratings; for example, a rating of 52 falls below 58
        // and gives rank 2, while 65 or above gives rank 0.
        if (rating < 45) {
            arena.rank = 4;
        } else if (rating < 50) {
            arena.rank = 3;
        } else if (rating < 58) {
            arena.rank = 2;
        } else if (rating < 65) {
            arena.rank = 1;
        } else {
            arena.rank = 0;
        }
    }

    // Finds the PNG "PLTE" chunk, replaces matching palette entries and rewrites the chunk's CRC
    public final Image loadRecoloredImage(byte[] data, byte[][] colorSet, int[] colorSetValues) {
        // The search starts at offset 32, past the PNG signature and the start of the header
        // chunk, and looks for the chunk type bytes.
        int pos = 32;

        while (data[pos] != 80 || data[pos + 1] != 76 || data[pos + 2] != 84
                || data[pos + 3] != 69) {
            ++pos;
        }
        // i marks the chunk type, which the CRC must cover together with the palette data.
        int i = pos;
        pos += 4;
        // The length is taken from the two low bytes of the big-endian length field, unsigned
        // (a PLTE holds at most 768 bytes).
        int dataLen = data[pos - 5] & 255 | data[pos - 6] << 8;

        // Each palette entry is three bytes; it is compared only on the upper four bits of each
        // channel, so 0x3A matches a key of 0x35. The first matching entry of colorSet wins, and
        // colorSet needs at least as many rows as colorSetValues has entries.
        for (int offset = 0; offset < dataLen; offset += 3) {
            boolean replaced = false;

            for (int entry = 0; !replaced && entry < colorSetValues.length; entry++) {
                if ((data[pos + offset] & 0xF0) == (colorSet[entry][0] & 0xF0)
                        && (data[pos + offset + 1] & 0xF0) == (colorSet[entry][1] & 0xF0)
                        && (data[pos + offset + 2] & 0xF0) == (colorSet[entry][2] & 0xF0)) {
                    // A colorSetValues entry of 0x12AB34 writes red 0x12, green 0xAB and blue
                    // 0x34.
                    data[pos + offset] = (byte) (colorSetValues[entry] >> 16 & 255); // Red
                    data[pos + offset + 1] = (byte) (colorSetValues[entry] >> 8 & 255); // Green
                    data[pos + offset + 2] = (byte) (colorSetValues[entry] & 255); // Blue
                    replaced = true;
                }
            }
        }

        pos += dataLen;
        // The CRC is computed over the type and data (dataLen + 4 bytes) and stored big-endian
        // straight after the data. The byte array is modified in place before the image is
        // decoded.
        int checksum = computeCrc(data, i, dataLen + 4);
        data[pos] = (byte) ((checksum & 0xFF000000) >> 24);
        data[pos + 1] = (byte) ((checksum & 0x00FF0000) >> 16);
        data[pos + 2] = (byte) ((checksum & 0x0000FF00) >> 8);
        data[pos + 3] = (byte) (checksum & 255);
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Table-driven byte-at-a-time CRC update; the index is the low byte of checksum XORed with
     * each data byte, and the shift uses >>> so no sign bits enter from the left.
     */
    public final int updateCrc(int checksum, byte[] data, int offset, int length) {
        int i = 0;

        if (!crcReady) {
            initCrcTable();
        }

        for (i = 0; i < length; ++i) {
            checksum = crcTable[(checksum ^ data[offset + i]) & 255] ^ checksum >>> 8;
        }

        return checksum;
    }

    public final int computeCrc(byte[] data, int offset, int length) {
        // Starting from -1 and inverting the result gives the standard CRC-32 value that PNG
        // decoders check.
        return updateCrc(-1, data, offset, length) ^ -1;
    }

    // Builds the table for the reflected CRC-32 polynomial 0xEDB88320
    public final void initCrcTable() {
        // Expects crcTable to already hold 256 slots; each slot is the CRC of its index byte,
        // found by eight shift-and-conditional-XOR rounds.
        for (int i = 0; i < 256; ++i) {
            int c = i;

            for (int j = 0; j < 8; ++j) {
                if ((c & 1) == 1) {
                    c = -306674912 ^ c >>> 1;
                } else {
                    c >>>= 1;
                }
            }

            crcTable[i] = c;
        }

        crcReady = true;
    }

    public static final void clearSelections() {
        // Assumes homeTeam and awayTeam each hold at least 11 sprites.
        for (int i = 0; i < 11; ++i) {
            homeTeam[i].selected = false;
            awayTeam[i].selected = false;
        }
    }

    /**
     * scoredByUs is not allocated here and must already hold at least as many slots as
     * goalScores.
     */
    public final void clearGoalLog() {
        goalScorers = new String[24];
        goalScores = new int[24][2];
        goalCount = 0;
        goalTotals = new int[2];
    }

    /**
     * side must be 0 or 1. After events on sides 0, 1 and 0, the stored scores read 1-0, 1-1 and
     * 2-1.
     */
    public final void logGoal(int id, int side) {
        goalTotals[side]++;
        // Beyond 24 events the counters and the arena log still advance, but nothing further is
        // stored.
        if (goalCount < goalScores.length) {
            goalScorers[goalCount] = Arena.nameOf(id);
            goalScores[goalCount][0] = goalTotals[0];
            goalScores[goalCount][1] = goalTotals[1];
            // Marks whether the event belongs to the side held in currentSide.
            scoredByUs[goalCount] = side == currentSide;
        }

        arena.logEvent(id);
        goalCount++;
    }

    public final void drawDialog() {
        // The frame counter restarts only when a different dialog code arrives, so repeated calls
        // with the same code continue the animation.
        if (shownDialog != dialogId) {
            dialogFrame = 0;
        }
        shownDialog = dialogId;
        int boxHeight = 0;
        String[] lines = null;
        int showOffender = 0;
        boolean showPlayer = false;
        setTextStyle(7);
        switch (dialogId) {
            case -1:
                break;
            case 0:
                boxHeight = (lineHeight << 1) + 12;
                lines = new String[2];
                lines[0] = readString(textBytes, 112, dialogId);
                lines[1] = inShootout ? kicks[0] + " - " + kicks[1] : homeScore + " - " + awayScore;
                showPlayer = true;
                break;
            case 1:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                String text = readString(textBytes, 112, dialogId);
                // Text narrower than the screen gets a one-line box; anything wider is wrapped and
                // given a two-line box.
                if (screenWidth > textWidth(text)) {
                    boxHeight = lineHeight + 12;
                    lines = new String[1];
                    lines[0] = text;
                } else {
                    boxHeight = (lineHeight << 1) + 12;
                    lines = wrapLine(text, screenWidth);
                }
                break;
            case 2:
            case 3:
                boxHeight = lineHeight + 12;
                lines = new String[1];
                lines[0] = readString(textBytes, 112, dialogId);
                showPlayer = true;
                showOffender = 1;
                break;
            // Case 6 falls through to cases 4 and 5, so it differs from them only by also drawing
            // dialogPlayer.
            case 6:
                showPlayer = true;
            case 4:
            case 5:
                boxHeight = lineHeight + 12;
                lines = new String[1];
                lines[0] = readString(textBytes, 112, dialogId);
                break;
            default:
                boxHeight = (lineHeight << 1) + 12;
                break;
        }

        if (dialogId != -1) {
            // The box grows during the first frames and shrinks during the last ones
            int shownHeight = dialogFrame < 4 ? boxHeight >> 4 - dialogFrame
                    : dialogFrame > 22 ? boxHeight >> 4 - (26 - dialogFrame) : boxHeight;

            setTextStyle(7);
            setBoxRect(0, 0, screenWidth, screenHeight);
            // (screenHeight - shownHeight) >> 1 centres the box; on a 208-pixel screen with 40
            // shown, it spans rows 84 to 124, where one-pixel lines in colour 16777215 are drawn.
            fillRect(0, 0, screenHeight - shownHeight >> 1, screenWidth, shownHeight);
            fillRect(16777215, 0, screenHeight - shownHeight >> 1, screenWidth, 1);
            fillRect(16777215, 0, screenHeight + shownHeight >> 1, screenWidth, 1);
            // Narrowing the box to the band before drawLines keeps the text positioned inside the
            // shown height.
            setBoxRect(0, screenHeight - shownHeight >> 1, screenWidth, shownHeight);
            drawLines(lines, 0, 0, fontColor, 24586);
            if (showPlayer) {
                // Placed from the full boxHeight rather than the animated height, and likewise for
                // offender.
                drawNameBanner(dialogPlayer, screenWidth, boxHeight, false);
            }

            if (showOffender != 0) {
                drawNameBanner(offender, 0, boxHeight, true);
            }
        }
    }

/*
 * Decides whether each side may use a skill, and partly draws the match. tryCastSkill checks a
 * skill against possession of matchBall, category cooldowns and positions. It uses findTarget to
 * pick a unit or sets a ball destination, and on a real cast it starts the category cooldown and
 * hands off to Actor.useSkill. findTarget scans a side's field slots with per-skill range,
 * direction and ranking rules, and caches its answer for currentSide in targetCache and
 * cacheLoaded; tryCastSkill clears that entry when a currentSide check fails. Opponent casts queue a banner in
 * castBanners, and updateBanners moves each banner one step per call. drawNameBanner draws a unit's name
 * banner with one status icon, and adjustRage and resetRage keep the per-slot rage counters of
 * both sides.
 */

	/**
	 * Draws the player's name at y = (screenHeight + boxHeight) / 2 + 8 with at most one icon, by
	 * priority: condition 3 or state -3, then condition 2, then cautioned.
	 */
	public final void drawNameBanner(Actor player, int edgeX, int boxHeight, boolean fromLeft) {
		if (player == null)
			return;
		setTextStyle(1);
		// Width is name plus 12 pixels plus the icon's width, computed first so the frame and clip
		// both match it.
		int width = textWidth(player.name) + 12;
		if (player.condition == 3 || player.state == -3) {
			width += getSpriteWidth(statIconData, 2);
		} else if (player.condition == 2) {
			width += getSpriteWidth(statIconData, 1);
		} else if (player.cautioned) {
			width += getSpriteWidth(statIconData, 0);
		}
		// slide offset while the banner opens and closes
		int slide = dialogFrame < 4 ? width >> 4 - dialogFrame
				: dialogFrame > 22 ? width >> 4 - (26 - dialogFrame) : width;
		// With fromLeft the banner starts at -width and the offset is negated, so x = -width + slide
		// enters from the left; otherwise x = edgeX - slide.
		if (fromLeft) {
			slide *= -1;
			edgeX = -width;
		}

		// Clip is reset to the whole screen for the frame, then narrowed to the banner body so the
		// text stays inside it.
		setClip(0, 0, screenWidth, screenHeight);
		fillRect(0, edgeX - slide,
				(screenHeight + boxHeight >> 1) + 8,
				width, lineHeight);
		fillRect(0xffffff, edgeX - slide,
				(screenHeight + boxHeight >> 1) + 8 - 1,
				width, 1);
		fillRect(0xffffff, edgeX - slide,
				(screenHeight + boxHeight >> 1) + 8 + lineHeight,
				width, 1);
		setClip(edgeX - slide,
				(screenHeight + boxHeight >> 1) + 8, width,
				lineHeight);
		int iconX;
		// The icon follows the name on a left-entering banner and sits at the left edge otherwise.
		if (fromLeft) {
			drawText(player.name, 4, 0, fontColor, 24584);
			iconX = edgeX - slide + 8 + textWidth(player.name);
		} else {
			drawText(player.name, -4, 0, fontColor, 24585);
			iconX = edgeX - slide + 4;
		}
		int iconY = (screenHeight + boxHeight >> 1) + 8;
		if (player.condition == 3 || player.state == -3) {
			drawSpriteFrame(statIconImage, iconX, iconY, 2, statIconData);
		} else if (player.condition == 2) {
			drawSpriteFrame(statIconImage, iconX, iconY, 1, statIconData);
		} else if (player.cautioned) {
			drawSpriteFrame(statIconImage, iconX, iconY, 0, statIconData);
		}
	}

	public void onPointerDragged(int x, int y) {
	}

	/**
	 * Left/right on a screen that has no options in its rows: 80 turns the formation, the skill
	 * screen changes tab, and a screen with rowNumbers changes the selected row's number.
	 */
	public void stepValue(int kind) {
		if (kind == 80) {
			formationId = (formationId + leftRight + pathPoints.length) % pathPoints.length;
			arena.formation = formationId;
		} else if (screenId == 501) {
			tabIndex = (tabIndex + leftRight) & 3;
			markRedraw(true);
			openScreen(501);
		} else if (rowNumbers != null) {
			rowNumbers[selectedIndex] += leftRight;
		}
	}

	/**
	 * Adds gainSelf to side and gainOther to the opposite side over slots 0-9, or 0-10 when wide,
	 * capping each at 45; only the upper limit is enforced.
	 */
	public final void adjustRage(int side, byte gainSelf, byte gainOther, boolean wide) {
		for (int i = 0, l = wide ? 11 : 10; i < l; i++) {
			lineups[side][i].rage += gainSelf;
			if (lineups[side][i].rage > 45) {
				lineups[side][i].rage = 45;
			}
			lineups[1 - side][i].rage += gainOther;
			if (lineups[1 - side][i].rage > 45) {
				lineups[1 - side][i].rage = 45;
			}
		}
	}

	public final void resetRage() {
		for (int i = 0; i < 11; i++) {
			lineups[0][i].rage = 0;
			lineups[1][i].rage = 0;
		}
	}

	/**
	 * Takes the first free slot, starting at x = screenWidth with phase and counter 0 from the new
	 * array; with every slot in use nothing is queued.
	 */
	public final void addBanner(int skillType) {
		for (int i = 0; i < castBanners.length; i++) {
			if ((castBanners[i]) == null) {
				(castBanners[i]) = new int[5];
				(castBanners[i][0]) = screenWidth;
				(castBanners[i][1]) = 18;
				// skill effect slot.
				(castBanners[i][4]) = skillType;
				return;
			}
		}
	}

	public final void updateBanners() {
		for (int i = 0; i < castBanners.length; i++) {
			if (castBanners[i] == null)
				continue;
			switch (castBanners[i][2]) {
				case 0: {
					// slide in from the right edge.
					castBanners[i][0] = screenWidth - ((interpolate(castBanners[i][3], 4, cardWidth + 4)));
					// Counter goes 1..5; at 5 it resets and phase 1 begins, so the slide lasts
					// five calls.
					if ((++castBanners[i][3]) > 4) {
						(castBanners[i][3]) = 0;
						castBanners[i][2]++;
					}
				}
					break;
				case 1: {
					// stay.
					if ((++castBanners[i][3]) > 10) {
						(castBanners[i][3]) = 0;
						// Reached after eleven calls, since the counter must pass 10.
						castBanners[i][2]++;
					}
				}
					break;
				case 2: {
					// completed.
					castBanners[i] = null;
				}
					break;

				default: {
				}
			}
		}

		// One compaction pass moves each gap one slot toward the end: {null, A, B} becomes {A, B,
		// null}, but {null, null, A} only becomes {null, A, null}.
		for (int i = 0; i < castBanners.length - 1; i++) {
			if ((castBanners[i]) == null) {
				(castBanners[i]) = (castBanners[i + 1]);
				(castBanners[i + 1]) = null;
			}
		}
	}

	/**
	 * cardDescription reads the same index with last argument 2 instead of 0.
	 */
	public final String cardName(short index) {
		return readString(cardTexts, index, 0);
	}

	public final String cardDescription(short index) {
		return readString(cardTexts, index, 2);
	}

	/**
	 * With checkOnly the skill is only evaluated, though aimPalette, ball, hover and focus fields
	 * still change; otherwise a pass starts the category cooldown and performs the cast.
	 */
	public final boolean tryCastSkill(int side, short skillId, boolean checkOnly) {
		boolean ally = (side == currentSide);
		boolean castOk = false;
		// Cleared first so a failing check leaves no stale ball move or attack mark.
		volleyAim = false;
		ballMoving = false;
		if (homeTeam[0].state == 4) {
			return false;
		}
		byte[] cards = ally ? ownedCards : cpuCards;
		if ((cards[skillId] > 0)) {
			Actor caster = null;
			Actor skillTarget = null;
			// sideHasBall is true when side itself holds matchBall, otherHasBall when the other side does;
			// both are false with no holder.
			boolean sideHasBall = matchBall.holder != null && matchBall.holder.side == side;
			boolean otherHasBall = matchBall.holder != null && matchBall.holder.side != side;
			switch (SKILL_TABLE[skillId][4]) {
				case 0: {
					if ((matchPhase == 0 && skillCooldowns[side][0] == 0) && !goalKickPending) {
						if (sideHasBall) {
							skillTarget = findTarget(matchBall.holder, side, skillId);
							// Without a target the current side picks a ball spot: skills 1-2 aim
							// at x 150, side y 367; skill 3 crosses the centre line (holder x 100
							// gives 225); skill 4 uses slot 10.
							if (skillTarget == null && ally) {
								aimPalette = 5;
								switch (skillId) {
									case 1:
									case 2: {
										ballMoving = true;
										ballX = 150;
										ballY = lineups[side][0].toSideY(367);
										ballZ = 0;
									}
										break;
									case 3: {
										ballMoving = true;
										ballX = matchBall.holder.x < 150
												? 150 + 75
												: 150 - 75;
										ballY = matchBall.holder.y;
										ballZ = 0;
									}
										break;
									case 4:
										skillTarget = lineups[side][10];
										break;

									default:
										break;
								}
							} else if (matchBall.holder != null && skillTarget != null) {
								// A target within 110 (12100 squared) gives aimPalette 0,
								// otherwise 5.
								if (matchBall.holder.distanceSq(skillTarget) < 110 * 110)
									aimPalette = 0;
								else
									aimPalette = 5;
							}
							// Success stands even without a target or fallback; the checks below
							// withdraw it for particular skills.
							castOk = true;
						}
						if (skillId == 3 && skillTarget == null && matchBall.holder != null && matchBall.holder.state == 9) {
							castOk = false;
							ballMoving = false;
						}
						// Short-circuiting reads holder only when skillTarget is set, which here means
						// holder exists.
						if (skillId == 2
								&& (skillTarget == null || (Math.abs(150 - matchBall.holder.x) < 45 || matchBall.holder.toSideY(matchBall.holder.y) < 50 + 225))) {
							castOk = false;
							ballMoving = false;
							skillTarget = null;
						}
						if (skillId == 4 && matchBall.holder != null && matchBall.holder.action == 3) {
							castOk = false;
							ballMoving = false;
							skillTarget = null;
						}
						if (ally) {
							focusSprite = skillTarget;
						}
					}
				}
					break;
				case 1: {
					// Category 1 is refused while cornerPending is set, matchPhase is not 0, its
					// cooldown runs, or the holder is in state 7 or action 3.
					if (cornerPending || (matchBall.holder != null && matchBall.holder.state == 7)
							|| (matchPhase != 0 || skillCooldowns[side][1] != 0
							|| (matchBall.holder != null && matchBall.holder.action == 3))) {
						break;
					}
					int minSideY = -1;
					// the skill needs the own side to hold the ball.
					boolean enhace = false;
					castOk = true;
					switch (skillId) {
						case 5:
						case 9: {
							minSideY = 330;
							enhace = true;
							// Close means matchBall within 110 of x 150, side-relative y 440.
							if (matchBall.distanceTo(150, lineups[side][0].toSideY(440)) < 110) {
								aimPalette = 0;
							} else {
								aimPalette = 5;
							}
						}
							break;
						case 6: {
							minSideY = 110;
							enhace = true;
							if (matchBall.holder != null) {
								int dx = matchBall.holder.x - 150;
								int dy = matchBall.holder.toSideY(matchBall.holder.y) - 440;
								// Offset length from (150, 440): dy shifted up 10 bits divided by
								// the angle's sine, or |dx| when the sine is 0 and the offset is
								// horizontal.
								int dist = Actor.sin(Actor.atan2(dy, dx));
								if (dist == 0) {
									dist = Math.abs(dx);
								} else {
									dist = Math.abs((dy << 10) / dist);
								}
								if (matchBall.holder.goalDistance() <= 176 && dist >= 110) {
									aimPalette = 0;
								} else {
									aimPalette = 5;
								}
							} else {
								aimPalette = 0;
							}
						}
							break;
						case 7:
						case 8: {
							if (skillId == 7) {
								if (matchBall.toSideY(matchBall.y) < 427) {
									aimPalette = 0;
								} else {
									aimPalette = 5;
								}
							}
							caster = findTarget(matchBall, side, skillId);
							minSideY = 330;
							if (ally && caster != null) {
								hoverSprite = caster;
							}
							// After shifting out 8 bits, any speed below 3328 fails the cast.
							if ((matchBall.speed >> 8) <= 12) {
								castOk = false;
							}
							if (skillId != 7) {
								if (matchBall.toSideY(matchBall.y) > 427) {
									aimPalette = 0;
								} else {
									aimPalette = 5;
								}
							}
							volleyAim = true;
						}
							break;
						default:
							break;
					}
					if (enhace && !sideHasBall) {
						castOk = false;
					}
					// With a threshold, an opposing cast needs the holder's side-relative y at
					// least minSideY (330 or 110); with no holder a found target is required.
					if ((minSideY > 0) && castOk) {
						if (matchBall.holder != null) {
							if (!ally && matchBall.holder.toSideY(matchBall.holder.y) < minSideY) {
								castOk = false;
							} else if (ally) {

							}
						} else {
							if (caster == null) {
								// has no target.
								castOk = false;
							}
						}
					}
					// Only the current side moves the ball; skill 5 shifts it 15 away from the
					// opponent's slot 10.
					if (castOk && ally) {
						ballMoving = true;
						ballX = 150;
						ballY = lineups[side][0].toSideY(440);
						ballZ = 0;
						if (skillId == 5) {
							if (lineups[1 - side][10].x > ballX) {
								ballX -= 15;
							} else {
								ballX += 15;
							}
						}
					}
				}
					break;
				case 2: {
					boolean enhace = true;
					// Any unit of either side in a listed state blocks category 2; the break
					// leaves only the inner loop, and later passes stop at once since enhace stays
					// false.
					for (int i = 0; i < 10 + 1; i++) {
						for (int j = 0; j < 2; j++) {
							if (!enhace) {
								break;
							}
							switch (lineups[j][i].state) {
								case 9:
								case 15:
								case 13:
								case 10:
								case 8:
								case 7:
								case 6:
								case 11:
								case 4: {
									enhace = false;
								}
									break;
								case -6:
								case -7: {
									enhace = false;
								}
									break;

								default:
									break;
							}
						}
					}
					enhace = enhace && (matchPhase == 0 && skillCooldowns[side][2] == 0);
					if (enhace) {
						switch (skillId) {
							case 10: {
								if (!sideHasBall) {
									caster = findTarget(matchBall, side, skillId);
									if (ally) {
										focusSprite = caster;
									}
									if (caster != null) {
										castOk = true;
										aimPalette = 0;
									}
								}
							}
								break;
							case 11: {
								if (!sideHasBall) {
									caster = findTarget(matchBall, side, skillId);
									if (ally) {
										focusSprite = caster;
									}
									skillTarget = matchBall.holder;
									if (caster != null) {
										castOk = true;
										// Close is under 17 (289 squared) here and under 27 (729)
										// for skill 12.
										if (caster.distanceSq(matchBall) < 289) {
											aimPalette = 0;
										} else {
											aimPalette = 5;
										}
									}
								}
							}
								break;
							case 12: {
								if (!sideHasBall && (matchPhase == 0)) {
									caster = findTarget(matchBall, side, skillId);
									if (ally) {
										hoverSprite = caster;
									}
									skillTarget = matchBall;
									if (caster != null) {
										castOk = true;
										if (caster.distanceSq(matchBall) < 729) {
											aimPalette = 0;
										} else {
											aimPalette = 5;
										}
									}
								}
							}
								break;
							case 13: {
								// Needs side holding matchBall, holder's side-relative y under
								// 220.
								castOk = sideHasBall && matchBall.holder.toSideY((matchBall.holder).y) < 50 + 170;
							}
								break;
							case 14: {
								caster = lineups[side][10];
								if (ally) {
									hoverSprite = caster;
								}
								castOk = !sideHasBall;
							}
								break;

							default:
								break;
						}
					}
				}
					break;
				case 3: {
					if (matchPhase == 0 && skillCooldowns[side][3] == 0) {
						switch (skillId) {
							case 16: {
								// ballTeam is compared with side's array by reference, so the
								// cast needs another array active.
								castOk = !(matchPhase != 0) && restartPending && ballTeam != lineups[side];
							}
								break;
							case 17:
							case 20: {
								caster = findTarget(matchBall, side, skillId);
								if (ally) {
									focusSprite = caster;
								}
								castOk = caster != null;
							}
								break;
							case 21: {
								if (otherHasBall) {
									castOk = true;
								}
							}
								break;
							case 22: {
								if (otherHasBall) {
									skillTarget = findTarget(matchBall.holder, side, skillId);
									if (ally) {
										hoverSprite = skillTarget;
									}
									castOk = true;
								}
							}
								break;
							case 23: {
								castOk = otherHasBall && matchBall.holder.toSideY((matchBall.holder).y) > 220;
							}
								break;
							case 24: {
								castOk = (adrenalineTimers[side] == 0);
							}
								break;
							default:
								break;
						}
					}
				}
					break;
				default:
					break;
			}
			if (castOk) {
				// x 150 becomes 38400; a failed check leaves the ball in whole units.
				if (ballMoving) {
					// to fixed point.
					ballX <<= 8;
					ballY <<= 8;
					ballZ <<= 8;
				}
				if (!checkOnly) {
					if (ally) {
						ticksSinceCast = 0;
					}
					// Cooldown is twice the unsigned table value: a stored 30 gives 60.
					skillCooldowns[side][SKILL_TABLE[skillId][4]] = (SKILL_TABLE[skillId][7] & 255) << 1;
					cooldownLengths[side][SKILL_TABLE[skillId][4]] = skillCooldowns[side][SKILL_TABLE[skillId][4]];
					// Only the opponent's casts raise a banner.
					if (side != currentSide) {
						addBanner(skillId);
					}
					if (skillId == 24) {
						adrenalineTimers[side] = (128 >> 1) + 1;
						castOk = true;
					} else if (skillId == 16) {
						if (matchPhase == 0 && restartPending) {
							beginThrowIn(lineups[1 - side], false);
						}
					} else if (((SKILL_TABLE[skillId][6] & 1) != 0)) {
						castOk = matchBall.holder.useSkill(skillId, skillTarget);
					} else if (((SKILL_TABLE[skillId][6] & 2) != 0)) {
						if (caster != null) {
							castOk = caster.useSkill(skillId, skillTarget);
						}
					}
				}
			} else if (ally) {
				// If cacheLoaded is already set, findTarget for currentSide will now return this
				// null.
				targetCache[skillId] = null;
			}
		}
		return castOk;
	}

	/**
	 * Scans slots 0-9 of side searchSide, or both sides while searchSide is -1, ranking candidates by mode;
	 * currentSide results are cached and reused while cacheLoaded is set.
	 */
	public final Actor findTarget(Actor src, int side, int skillId) {
		int originX = 0;
		int originY = 0;
		// minimum distance from the centre line.
		int minFromCentre = 0;
		int minDist = 0;
		int distance = 0;
		// -1: behind the origin, 0: anywhere, 1: ahead of it.
		int direction = 0;
		int searchSide = -1;
		// 1: first match, 2: nearest, 4: farthest, 8: deepest, 16: shallowest.
		int mode = 1;
		Actor bestTarget = null;
		// Opposing-side searches keep each skill's distance limit; currentSide drops it unless the
		// skill sets limitRange, as skill 2 does.
		boolean limitRange = (side != currentSide);
		if (side == currentSide && cacheLoaded[skillId]) {
			return targetCache[skillId];
		}
		// Unlisted skills keep origin (0, 0), both sides, any direction and first match.
		switch (skillId) {
			case 0: {
				originX = src.x;
				originY = src.y;
				minDist = 27;
				distance = 55;
				searchSide = side;
				mode = 2;
			}
				break;
			case 1: {
				originX = src.x;
				originY = src.y;
				minDist = 55;
				distance = 110;
				searchSide = side;
				direction = 1;
				mode = 8;
			}
				break;
			case 2: {
				// Skill 2 measures from x 150, side y 440; in state 9 it seeks the deepest unit up
				// to 300, otherwise the nearest up to 165.
				originX = 150;
				originY = src.toSideY(440);
				minDist = 0;
				if (src.state == 9) {
					distance = 300;
					mode = 8;
				} else {
					distance = 165;
					mode = 2;
				}
				searchSide = side;
				limitRange = true;
			}
				break;
			case 3: {
				originX = src.x;
				originY = src.y;
				minDist = 37;
				distance = 187;
				minFromCentre = 38;
				direction = 1;
				searchSide = side;
				mode = 8;
			}
				break;
			case 4: {
				originX = src.x;
				originY = src.y;
				minDist = 27;
				distance = 110;
				direction = -1;
				searchSide = side;
				if (src.state == 9) {
					// The break skips the reset to nearest below, so state 9 takes the farthest.
					mode = 4;
					break;
				}
				mode = 2;
			}
				break;
			case 7:
			case 8: {
				originX = src.x;
				originY = src.y;
				minDist = 0;
				distance = 55;
				searchSide = side;
				mode = 2;
			}
				break;
			case 10: {
				originX = src.x;
				originY = src.y;
				minDist = 0;
				distance = 110;
				direction = -1;
				searchSide = side;
				mode = 2;
			}
				break;
			case 11: {
				originX = src.x;
				originY = src.y;
				minDist = 0;
				distance = 27;
				searchSide = side;
				mode = 2;
			}
				break;
			case 12: {
				originX = src.x;
				originY = src.y;
				minDist = 0;
				distance = 55;
				searchSide = side;
				mode = 2;
			}
				break;
			case 17:
			case 20: {
				// No geometry: the loop returns the first unit with condition 2 (skill 17) or
				// cautioned (skill 20).
				searchSide = side;
			}
				break;
			case 19: {
				return null;
			}
			case 22: {
				originX = src.x;
				originY = src.y;
				minDist = 0;
				distance = 880;
				searchSide = side;
				mode = 8;
			}
				break;
			default:
				break;
		}
		if (!limitRange) {
			// Replaces the skill's own limit for currentSide searches.
			distance = 112640;
		}
		int bestValue = 0;
		// Nearest and shallowest accept only values below 3520; farthest and deepest accept
		// anything above -1.
		switch (mode) {
			case 2: {
				bestValue = 3520;
			}
				break;
			case 4: {
				bestValue = -1;
			}
				break;
			case 8: {
				bestValue = -1;
			}
				break;
			case 16: {
				bestValue = 3520;
			}
				break;
			default:
				break;
		}
		for (int i = 0; i < 2; i++) {
			if (searchSide == -1 || searchSide == i) {
				for (int j = 0; j < 10; j++) {
					// category 0 skips units already targeted by the first five skills.
					boolean eligible = !(SKILL_TABLE[skillId][4] == 0
							&& (lineups[i][j] == targetCache[0]
							|| lineups[i][j] == targetCache[1]
							|| lineups[i][j] == targetCache[2]
							|| lineups[i][j] == targetCache[3]
							|| lineups[i][j] == targetCache[4]));

					if (eligible && (src != lineups[i][j]) && lineups[i][j].state != -3) {
						switch (skillId) {
							case 17: {
								if (lineups[i][j].condition == 2) {
									return lineups[i][j];
								}
							}
								break;
							case 20: {
								if (lineups[i][j].cautioned) {
									return lineups[i][j];
								}
							}
								break;

							default: {
								Actor candidate = null;
								int dx = lineups[i][j].x - originX;
								int dy = lineups[i][j].y - originY;
								// distance from the origin through the angle's sine.
								int dist = Actor.sin(Actor.atan2(dy, dx));
								if (dist == 0) {
									dist = Math.abs(dx);
								} else {
									dist = Math.abs((dy << 10) / dist);
								}

								// forwardY is measured from src's side, or slot 0 of side when src is
								// matchBall; with src null it is 0 and passes every direction.
								int forwardY = src == null ? 0
										: src != matchBall
												? src.toSideY(lineups[i][j].y) - src.toSideY(originY)
												: lineups[side][0].toSideY(lineups[i][j].y)
														- lineups[side][0].toSideY(originY);
								// With skill 0 (minDist 27, distance 55) a unit at 40 qualifies, one at
								// 20 or 60 does not; it must also be minFromCentre away from x 150.
								if (dist >= minDist && dist <= distance && Math.abs(150 - lineups[i][j].x) >= minFromCentre) {
									switch (direction) {
										case -1: {
											if (forwardY <= 0) {
												candidate = lineups[i][j];
											}
										}
											break;
										case 0: {
											candidate = lineups[i][j];
										}
											break;
										case 1: {
											if (forwardY >= 0) {
												candidate = lineups[i][j];
											}
										}
											break;

										default:
											break;
									}
								}

								if (candidate != null) {
									switch (mode) {
										case 1: {
											// This return skips the cache write below, as do those
											// for skills 17 and 20.
											return candidate;
										}
										case 2: {
											if (dist < bestValue) {
												bestTarget = candidate;
												bestValue = dist;
											}
										}
											break;
										case 4: {
											if (dist > bestValue) {
												bestTarget = candidate;
												bestValue = dist;
											}
										}
											break;
										case 8: {
											// Depth uses each unit's own side-relative y, not forwardY.
											if (lineups[i][j].toSideY((lineups[i][j]).y) > bestValue) {
												bestTarget = candidate;
												bestValue = ((lineups[i][j]).toSideY((lineups[i][j]).y));
											}
										}
											break;
										case 16: {
											if ((lineups[i][j]).toSideY((lineups[i][j]).y) < bestValue) {
												bestTarget = candidate;
												bestValue = (lineups[i][j]).toSideY((lineups[i][j]).y);
											}
										}
											break;
										default:
											break;
									}
								}
							}
								break;
						}
					}
				}
			}
		}
		// Drops a target over 150 from src, because ranking measured from the fixed point.
		if (skillId == 2 && bestTarget != null && limitRange) {
			int dx = bestTarget.x - src.x;
			int dy = bestTarget.y - src.y;
			int dist = Actor.sin(Actor.atan2(dy, dx));
			if (dist == 0) {
				dist = Math.abs(dx);
			} else {
				dist = Math.abs((dy << 10) / dist);
			}
			if (dist > 150) {
				bestTarget = null;
			}
		}
		if (side == currentSide) {
			targetCache[skillId] = bestTarget;
			cacheLoaded[skillId] = true;
		}
		return bestTarget;
	}

/*
 * Runs the match logic drawn on this canvas. processScheduledEvents fires a table of scheduled
 * text events strictly in table order. cpuCastSkill picks and casts actions for the side not in
 * control, weighting them by time, score and strength. A fixed pool of 60 particle slots is filled
 * by addParticle and addAnimatedParticle, advanced by updateParticles and drawn by drawParticles.
 * startShootout and advanceShootout step a series in which the two teams alternate turns. They set
 * inShootout and wipeTimer, which block cpuCastSkill and processScheduledEvents while the series runs.
 */

    /**
     * Runs once per call only while matchEndLatch is 0, no title is showing and wipeTimer has run out. It
     * checks the first unfired event and fires it when its condition holds. When all events have
     * fired, it only counts the call and lays out text.
     */
    public final void processScheduledEvents() {
        if (this.matchEndLatch == 0 && !this.tutorialOff && this.wipeTimer <= 0) {
            this.textBoxHeight = this.screenHeight >> 1;
            // Splits the screen height into halves and a quarter: with height 320, textBoxHeight is
            // 160 and textBoxY is (320 - 160) >> 1 = 80.
            this.textBoxY = this.screenHeight - this.textBoxHeight >> 1;

            // find the first event that has not fired yet
            int index;
            // Only the first unfired entry is examined, so a later event can never fire before an
            // earlier one; when all are done, index equals the table length.
            for (index = 0; index < this.tutorialEvents.length; index++) {
                if (this.tutorialEvents[index][0] == 0) {
                    break;
                }
            }
            if (index < this.tutorialEvents.length) {
                boolean trigger = false;
                // Integer division truncates at each step; timeLimit of zero would throw.
                int elapsed = (this.periodSeconds * frames) / this.timeLimit / 60;
                boolean due;
                // An event is due once its time has passed, counted from the last firing: due time
                // 5 with lastEventTime 10 needs elapsed of at least 15.
                due = this.tutorialEvents[index][1] <= elapsed - this.lastEventTime;
                boolean consume = false;

                if (this.tutorialEvents[index][2] == 172) {
                    // hold the event back while another player stands close to the target
                    int j = 0;
                    // Any sprite of either team whose 24-pixel box, shifted by 8, meets the
                    // target's box makes event 172 not due this call.
                    if (matchBall != null && matchBall.holder != null) {
                        for (j = 0; j < 11; j++) {
                            if (this.homeTeam[j] != matchBall.holder) {
                                if (this.rectsOverlap(this.homeTeam[j].x - 8, this.homeTeam[j].y - 8, 24, 24, matchBall.holder.x - 8, matchBall.holder.y - 8, 24, 24)) {
                                    due = false;
                                    break;
                                }}
                                if (this.awayTeam[j] != matchBall.holder && this.rectsOverlap(this.awayTeam[j].x - 8, this.awayTeam[j].y - 8, 24, 24, matchBall.holder.x - 8, matchBall.holder.y - 8, 24, 24)) {
                                    due = false;
                                    break;
                                }

                        }
                    }

                }

                switch (this.tutorialEvents[index][2]) {
                    case 168:
                        // After game over, event 168 is marked done without showing, so the next
                        // call moves on to the following entry.
                        if (this.gameOver) {
                            this.tutorialEvents[index][0] = 1;
                            break;
                        }
                        // Fires on the gated call where tutorialTicks is 40, which is the 41st, or as
                        // soon as home player 9 is active.
                        trigger = this.tutorialTicks == 40 || this.homeTeam[9].active;
                        if (trigger) {
                            this.shownDialog = -1;
                            dialogId = -1;
                            this.sceneDirty = true;
                            this.hudStale = true;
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
                        // The first skill cooldown is cleared so that tryCastSkill runs without it; it
                        // is restored from cooldownLengths if the cast fails or the event is not
                        // due.
                        this.skillCooldowns[this.currentSide][0] = 0;
                        consume = due && this.tryCastSkill(this.currentSide, (short) 0, true);
                        trigger = consume;
                        if (!trigger) {
                            this.skillCooldowns[this.currentSide][0] = this.cooldownLengths[this.currentSide][0];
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
                        // Waits for dialogId to be 1 as well as for the due time; event 168 sets
                        // dialogId to -1.
                        consume = due && dialogId == 1;
                        trigger = consume;
                        break;
                }
                if (trigger) {
                    // Restarts the clock for the next entry, whose due time now counts from this
                    // moment.
                    this.lastEventTime = elapsed;
                    this.tutorialEvents[index][0] = 1;


                    if (this.tutorialEvents[index][2] == 168) {

                        this.showQuestion(this.readStringArray(this.textBytes, this.tutorialEvents[index][2]), 7, 6);
                        this.waitAction();
                        this.dialogFrame = 0;
                        // When answeredYes is false, tutorialOff blocks every later call at the gate
                        // until something clears it, the event is consumed and hints are turned off
                        // (Options can turn them on again).
                        this.tutorialOff = !this.answeredYes;
                        if (!this.answeredYes) {
                            consume = true;
                            hintsOn = false;
                        }
                    } else if (this.tutorialEvents[index][2] == 172) {
                        this.showQuestion(this.readStringArray(this.textBytes, this.tutorialEvents[index][2]), 0, 32);
                        // key1Confirms is raised only while waitAction blocks on this menu.
                        this.key1Confirms = true;
                        this.waitAction();
                        this.key1Confirms = false;
                        this.resetMenuHistory();
                        this.tabIndex = 0;
                        this.openScreen(501);

                    } else {
                        this.showMessage(this.readStringArray(this.textBytes, this.tutorialEvents[index][2]));
                        this.waitAction();
                    }
                    this.scoreDirty = true;
                    this.markButton(4, false);
                    // Consuming clears the current side's first four skill cooldowns; tabKeysLocked is
                    // cleared unless cardMenuLocked was set and the event is not 168, 174 or 175.
                    if (consume) {
                        for (int j = 0; j < 4; j++) {
                            this.skillCooldowns[this.currentSide][j] = 0;
                        }
                        if (!this.cardMenuLocked || this.tutorialEvents[index][2] == 168 || this.tutorialEvents[index][2] == 174 || this.tutorialEvents[index][2] == 175) {
                            this.tabKeysLocked = false;
                        }
                        this.cardMenuLocked = false;
                    }
                }

            }
            // Counted on every gated call, fired or not, which is what the tutorialTicks == 40 test of
            // event 168 relies on.
            this.tutorialTicks++;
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
    public final void setupCpuCards() {
        int i = 0;
        for (int it = i; it < 25; it++) {
            this.cpuCards[it] = this.ownedCards[it];
        }
        switch (this.matchDifficulty) {
            case 0:
                return;
            case 1:
                this.cpuCards[9] = 1;
                return;
            case 2:
                this.cpuCards[14] = 1;
                this.cpuCards[9] = 1;
                break;
            default:
                break;
        }
    }



    /**
     * Makes up to five random draws of an action for the side not in control and stops at the
     * first one that tryCastSkill accepts. It is skipped while a series or pause is active, since
     * startShootout and advanceShootout set inShootout.
     */
    public final void cpuCastSkill() {
        if (!inShootout && !this.penaltyReady && !this.penaltyPending && !kickOffPending && !kickOffWait) {
            this.cpuAttacks = false;
            this.cpuDefends = false;
            this.lagging = false;
            this.leading = false;


            this.otherSprites = lineups[1 - this.currentSide];
            this.otherSide = 1 - this.currentSide;
            // Leading and lagging are judged from currentSide's view; equal scores set neither.
            if (this.currentSide == 0) {
                if (this.homeScore > this.awayScore) {
                    this.leading = true;
                }
                if (this.awayScore > this.homeScore) {
                    this.lagging = true;
                }
            } else {
                if (this.homeScore > this.awayScore) {
                    this.lagging = true;
                }
                if (this.awayScore > this.homeScore) {
                    this.leading = true;
                }
            }

            // difficulty grows with time, score difference and team strength
            this.ticksSinceCast++;
            this.difficultyLevel = 0;
            // The time part rises one step every 45 calls: ticksSinceCast of 100 gives 2, already the cap.
            this.difficultyLevel += this.ticksSinceCast / 45;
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
                this.difficultyLevel += this.homeScore - this.awayScore;
            } else {
                this.difficultyLevel += this.awayScore - this.homeScore;
            }
            this.difficultyLevel += (this.arena.matchSides[1 - this.currentSide].rating() - this.arena.matchSides[this.currentSide].rating()) / 10;
            if (this.difficultyLevel < 0) {
                this.difficultyLevel = 0;
            }
            if (this.difficultyLevel > 2) {
                this.difficultyLevel = 2;
            }


            // At levels 0, 1 and 2 these are 26/26/130, 13/13/65 and 6/6/32. After the halvings
            // below, shotPeriod is at least 2 and passPeriod at least 3, so the modulo tests
            // never divide by zero.
            int duelPeriod = 26 >> this.difficultyLevel, passPeriod = 26 >> this.difficultyLevel, shotPeriod = 130 >> this.difficultyLevel;


            // With no lastHolder, neither flag is set, and the first branch below picks nothing.
            if (this.lastHolder != null) {
                if (this.lastHolder.ownLineup == this.otherSprites) {
                    this.cpuAttacks = true;
                } else {
                    this.cpuDefends = true;
                }
            }


            // Scales the castDone by 256/440: a castDone of 220 gives 128, so depthEighths is 4 and ballZone
            // is 2; a castDone of 440 gives 256, so depthEighths is 8 and the level of 4 is clamped to 3.
            this.ballZone = this.otherSprites[0].toSideY(matchBall.y) << 8;
            this.ballZone /= 440;


            int depthEighths = this.ballZone >> 5;
            this.ballZone >>= 6;
            if (this.ballZone < 0) {
                this.ballZone = 0;
            } else if (this.ballZone > 3) {
                this.ballZone = 3;
            }

            // Doubled when leading and halved when lagging; above 75, shotPeriod is cut to a
            // quarter, so magic draws happen on more ticks.
            this.timePressure = this.matchTicks * 50 / this.timeLimit;
            if (this.leading) {
                this.timePressure <<= 1;
            }
            if (this.lagging) {
                this.timePressure >>= 1;
            }
            if (this.timePressure > 75) {
                shotPeriod >>= 2;
            }
            if (this.ballZone == 3) {
                shotPeriod >>= 1;
            }
            if (this.leading) {
                if (this.ballZone == 3) {
                    shotPeriod >>= 1;
                }
                passPeriod >>= 1;
            }


            boolean castDone = false;
            int drawTries = 0;
            short pickedSkill = 0;
            int chance = 0;

            // up to five draws for an action that succeeds
            while (!castDone && drawTries < 5 && (matchBall.holder == null || matchBall.holder != lineups[this.otherSide][10])) {
                // With bit 0x40 clear and cpuDefends false, only cpuAttacks leads to draws; bit 0x40
                // or cpuDefends sends the draw to table C instead.
                if (!this.cpuDefends && (matchBall.actionFlags & 0x40) == 0) {
                    if (this.cpuAttacks) {
                        if (this.matchTicks % passPeriod == 0 || matchBall.holder != null && matchBall.holder.animation != null && matchBall.holder.animation.kind == 5) {
                            int roll = Math.abs(random.nextInt() % 5);
                            pickedSkill = (short) (0 + roll);
                            // The multiplier parses as (difficultyLevel + 1) << 1, so it is 2, 4
                            // or 6 for levels 0, 1 and 2.
                            chance = passChances[this.difficultyLevel][this.ballZone][roll];
                            if (matchBall.holder != null && matchBall.holder.state == 1
                                    && (matchBall.holder.animation.kind == 5 || matchBall.holder.animation.kind == 20)) {
                                chance *= this.difficultyLevel + 1 << 1;
                            }
                        }
                        // Checked after the table B draw, so when both apply, the table A action
                        // replaces it.
                        if (this.matchTicks % shotPeriod == 0 || this.ballZone == 3) {
                            int roll = Math.abs(random.nextInt() % 5);
                            pickedSkill = (short) (5 + roll);
                            chance = shotChances[this.difficultyLevel][this.ballZone][roll];
                            if (depthEighths >= 7) {
                                chance *= this.difficultyLevel + 1 << 1;
                            }
                        }
                    }
                } else if (this.matchTicks % duelPeriod == 0 || (matchBall.actionFlags & 0x40) != 0) {
                    int roll;
                    // With bit 0x40 set, the method returns at once unless ballZone is 0, and
                    // then always picks action 14.
                    if ((matchBall.actionFlags & 0x40) != 0) {
                        if (this.ballZone != 0) {
                            return;
                        }
                        roll = 4;
                    } else {
                        roll = Math.abs(random.nextInt() % 4);
                    }
                    pickedSkill = (short) (10 + roll);
                    chance = duelChances[this.difficultyLevel][this.ballZone][roll];
                }


                // The roll lies in 0..99, so a chance of 0 never casts and 100 or more always
                // tries the cast.
                if (Math.abs(random.nextInt() % 100) < chance && this.tryCastSkill(this.otherSide, pickedSkill, false)) {
                    castDone = true;
                    continue;
                }
                drawTries++;
            }
        }
    }


    /**
     * Claims the first free slot for a plain dot; when all 60 slots are live, the particle is
     * dropped.
     */
    public final void addParticle(int x, int y, int z, int velX, int velY, int velZ, int color, int accel) {
        x--;
        y--;
        int freeSlot = 0;
        // A slot is free when its age is 0 or below.
        while (freeSlot < 60 && this.particleAge[freeSlot] > 0) {
			freeSlot = freeSlot + 1;
		}
        if (freeSlot == 60) {
			return;
		}
        this.particleKind[freeSlot] = 0;
        // The age becomes one above the free slot's value, so a slot cleared to 0 starts live at
        // age 1.
        this.particleAge[freeSlot] = this.particleAge[freeSlot] + 1;
        // After updateParticles, velX acts as x velocity, velY as y velocity, velZ as height
        // velocity and accel as height acceleration, at 25 per unit.
        this.particleX[freeSlot] = x;
        this.particleY[freeSlot] = y;
        this.particleZ[freeSlot] = z;
        this.particleVx[freeSlot] = velX;
        this.particleVy[freeSlot] = velY;
        this.particleVz[freeSlot] = velZ;
        this.particleColor[freeSlot] = color;
        this.particleAccel[freeSlot] = accel;
        this.particleFrame[freeSlot] = 0;
        this.particleBaseFrame[freeSlot] = 0;
        // A dot cycles through 4 frames, advancing every 15 ticks, and lives 5 updates: the update
        // that finds its age already at 5 frees it.
        this.particleFrameCount[freeSlot] = 4;
        this.particlePeriod[freeSlot] = 15;
        this.particleLife[freeSlot] = 5;
    }


    /**
     * Like addParticle, but the slot draws sprite frames starting at firstFrame, with no fill color
     * and no acceleration.
     */
    public final void addAnimatedParticle(int x, int y, int z, int velX, int velY, int velZ, int firstFrame, int frameSpan, int period) {
        x--;
        y--;
        int freeSlot = 0;
        while (freeSlot < 60 && this.particleAge[freeSlot] > 0) {
			freeSlot = freeSlot + 1;
		}
        if (freeSlot == 60) {
			return;
		}
        this.particleKind[freeSlot] = 1;
        this.particleAge[freeSlot] = this.particleAge[freeSlot] + 1;
        this.particleX[freeSlot] = x;
        this.particleY[freeSlot] = y;
        this.particleZ[freeSlot] = z;
        this.particleVx[freeSlot] = velX;
        this.particleVy[freeSlot] = velY;
        this.particleVz[freeSlot] = velZ;
        this.particleColor[freeSlot] = 0;
        this.particleAccel[freeSlot] = 0;
        this.particleFrame[freeSlot] = 0;
        this.particleFrameCount[freeSlot] = frameSpan;
        this.particleBaseFrame[freeSlot] = firstFrame;
        this.particlePeriod[freeSlot] = period;
        // The lifetime is one full cycle of frames: 4 frames with period 3 live 12 ticks. period
        // must be nonzero for the modulo in updateParticles.
        this.particleLife[freeSlot] = frameSpan * period;
    }

    /** Moves live particles, ages them and steps their animation frame. */
    public final void updateParticles() {
        for (int i = 0; i < 60; i++) {
            if (this.particleAge[i] > 0) {
                // Applies the velocities first, then lets the height velocity change by 25 times
                // the acceleration for the next tick.
                this.particleX[i] += this.particleVx[i];
                this.particleY[i] += this.particleVy[i];
                this.particleZ[i] += this.particleVz[i];
                this.particleVz[i] += 25 * this.particleAccel[i];
                // The age is compared before it is incremented; reaching the lifetime sets it to
                // 0, which frees the slot.
                if (this.particleAge[i]++ >= this.particleLife[i]) {
                    this.particleAge[i] = 0;
                }
                // Every period ticks, the frame offset advances and wraps to 0 once it reaches the
                // frame count.
                if (this.particleAge[i] % this.particlePeriod[i] == 0) {
                    this.particleFrame[i] = this.particleFrame[i] + 1;
                    if (this.particleFrame[i] >= this.particleFrameCount[i]) {
                        this.particleFrame[i] = 0;
                    }
                }
            }
        }
    }


    /**
     * Draws live slots only: type 1 as a sprite frame of matchBall and type 0 as a 3-pixel filled
     * circle. Each is raised on screen by its height shifted right by 8.
     */
    public final void drawParticles() {
        setViewClip(0, 0, this.screenWidth, this.screenHeight);
        for (int i = 0; i < 60; i++) {
            graphics.setColor(this.particleColor[i]);
            if (this.particleAge[i] > 0) {
                if (this.particleKind[i] == 1) {
                    // Centers the sprite using half the width of frame 8 of matchBall.
                    int halfWidth = getSpriteWidth(matchBall.effectData, 8) >> 1;
                    drawSpriteFrame(matchBall.effectImage, projectX(this.particleX[i], this.particleY[i]) - halfWidth, projectY(this.particleX[i], this.particleY[i]) - (this.particleZ[i] >> 8) - halfWidth, this.particleBaseFrame[i] + this.particleFrame[i], matchBall.effectData);
                } else if (this.particleKind[i] == 0) {
                    graphics.fillArc(projectX(this.particleX[i], this.particleY[i]), projectY(this.particleX[i], this.particleY[i]) - (this.particleZ[i] >> 8), 3, 3, 0, 360);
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
     * results to -1, places matchBall and sets inShootout, so cpuCastSkill stays idle.
     */
    public final void startShootout() {
    	int roll;
        matchPhase = 1; this.kicksTaken = takerIndex = 0; this.homeKicksLeft = this.awayKicksLeft = kicksPerSide = 5;
        if ((roll = this.randomInt(256)) >= 128) {
            ballTeam = this.homeTeam; activeTeam = 0;
        } else {
            ballTeam = this.awayTeam; activeTeam = 1;
        }
        nextTaker();
        this.kickResults = new byte[10];
        for (int i = 0; i < 10; i++) {
            this.kickResults[i] = -1;
        }
        matchBall.setPosition(150, 73);
        setOutfieldState(10); this.homeGoalie.state = awayGoalie.state = 10; this.homeGoalie.velX = this.awayGoalie.velX = 0;
        inShootout = true;
        boost = 5;
        // boost starts at 5. For the home team it becomes 2 on difficulty 0 and 10 on difficulty
        // 2; for the away team the scaling is reversed.
        if (this.arena.current == this.arena.matchSides[ballTeam[GameCanvas.takerIndex].side]) {
            if (this.matchDifficulty == 0) {
                boost /= 2;
            } else if (this.matchDifficulty == 2) {
                boost *= 2;
            }
        } else {
            if (this.matchDifficulty == 0) {
                boost *= 2;
            } else if (this.matchDifficulty == 2) {
                boost /= 2;
            }
        }
    }

    /** A sent-off player takes no kick: the side's next player still on the pitch does. */
    static void nextTaker() {
        while (ballTeam[takerIndex].state == -3) takerIndex = (takerIndex + 1) % 10;
    }

    /**
     * Switches to the other side for the next turn while neither side is out of reach;
     * otherwise ends the series.
     */
    public final void advanceShootout() {
        // The series goes on while neither side's scored kicks lead by more than the other team's
        // remaining turns: kicks 3 and 0 with awayKicksLeft 2 give 3 <= 2, which is false, so it
        // ends.
        if (this.kicks[0] <= this.kicks[1] + this.awayKicksLeft && this.kicks[1] <= this.kicks[0] + this.homeKicksLeft) {
            // The wipeTimer keeps processScheduledEvents idle for the next 6 calls.
            this.wipeTimer = 6;
            this.wipeQueued = true;
            this.kicksTaken = this.kicksTaken + 1;
            // Moves to the next sprite every two turns: the 3rd turn gives index 1, and the index
            // wraps after 10.
            takerIndex = (this.kicksTaken >> 1) % 10;
            matchBall.setPosition(150, 73);
            setOutfieldState(10); this.homeGoalie.state = awayGoalie.state = 10; this.homeGoalie.velX = this.awayGoalie.velX = 0;
            matchPhase = 1;
            if (activeTeam == 0) {
                // Marks the turn just taken as played unless a result is already stored. With
                // kicksPerSide 5, team 0 fills entries 0 to 4 and team 1 fills entries 5 to 9.
                if (this.kickResults[this.kicksPerSide - this.homeKicksLeft] == -1) {
                    this.kickResults[this.kicksPerSide - this.homeKicksLeft] = 0;
                }
                this.homeKicksLeft = this.homeKicksLeft - 1;
                ballTeam = this.awayTeam; activeTeam = 1;
            } else {
                if (this.kickResults[this.kicksPerSide * 2 - this.awayKicksLeft] == -1) {
                    this.kickResults[this.kicksPerSide * 2 - this.awayKicksLeft] = 0;
                }
                this.awayKicksLeft = this.awayKicksLeft - 1;
                ballTeam = this.homeTeam; activeTeam = 0;
            }
            nextTaker();

            if (this.kicks[0] <= this.kicks[1] + this.awayKicksLeft && this.kicks[1] <= this.kicks[0] + this.homeKicksLeft) {
                // both sides used up their turns: continue one turn at a time
                if (this.homeKicksLeft == 0 && this.awayKicksLeft == 0) {
                    this.kicksPerSide = this.homeKicksLeft = this.awayKicksLeft = 1;
                    this.kickResults = null;
                    this.kickResults = new byte[2];
                    this.kickResults[1] = this.kickResults[0] = -1;
                }
                inShootout = true;
                boost = 5;
                if (this.arena.current == this.arena.matchSides[ballTeam[GameCanvas.takerIndex].side]) {
                    if (this.matchDifficulty == 0) {
                        boost /= 2;
                    } else if (this.matchDifficulty == 2) {
                        boost *= 2;
                    }
                } else {
                    if (this.matchDifficulty == 0) {
                        boost *= 2;
                    } else if (this.matchDifficulty == 2) {
                        boost /= 2;
                    }
                }
            } else {
                // The series is decided, either after this turn's switch or before it, so control
                // passes to endPeriod.
                this.endPeriod(false);
            }
        } else {
            this.endPeriod(false);
        }
    }

  // === Host: frames, keys and painting ===

  /**
   * One pass of the main loop: shifts the key levels as waitAction does, then runs the open text
   * box, the open menu or the current screen step, paints, and sleeps the rest of frameDelayMs.
   */
  public final void tick() {
    long start = System.currentTimeMillis();
    // While the canvas is hidden (hideNotify) the game stands still until showNotify.
    if (paused) {
      sleep(frameDelayMs);
      return;
    }
    prevSoftKey = softKey;
    prevLeftRight = leftRight;
    prevUpDown = upDown;
    prevNumKey = numKey;
    softKey = softKeyRaw;
    leftRight = leftRightKey;
    upDown = upDownKey;
    numKey = numKeyRaw;
    if (layoutDone) {
      handleTextBox();
    } else if (!menuDone) {
      if (handleInput())
        menuAction(menuResult);
    } else {
      runScreenStep();
    }
    flushFrame();
    sleep((int) (frameDelayMs - (System.currentTimeMillis() - start)));
  }

  /**
   * Paints into the screen image, which keeps its pixels between frames because the menus redraw
   * only what changed, then shows it. A state set by setState is painted once; otherwise the
   * current frame is.
   */
  public final void paint(Graphics g) {
    if (screenImage == null) {
      screenImage = Image.createImage(screenWidth, screenHeight);
      graphics = screenImage.getGraphics();
    }
    graphics.setClip(0, 0, screenWidth, screenHeight);
    if (paintState >= 0) {
      paintScreen();
      paintState = -1;
    } else {
      paintFrame();
    }
    g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Soft keys and fire set softKeyRaw (-1 back, 1 confirm), left/right set leftRightKey, up/down set
   * upDownKey and a digit sets numKeyRaw; each stays set while the key is held.
   */
  public final void keyPressed(int code) {
    lastKey = code;
    switch (code) {
      case -6:
        softKeyRaw = -1;
        break;
      case -7:
      case -5:
        softKeyRaw = 1;
        break;
      case -3:
        leftRightKey = -1;
        break;
      case -4:
        leftRightKey = 1;
        break;
      case -1:
        upDownKey = -1;
        break;
      case -2:
        upDownKey = 1;
        break;
      default:
        if (code >= 48 && code <= 57)
          numKeyRaw = code - 48;
    }
  }

  public final void keyReleased(int code) {
    if (code == -5 || code == -6 || code == -7)
      softKeyRaw = 0;
    else if (code == -3 || code == -4)
      leftRightKey = 0;
    else if (code == -1 || code == -2)
      upDownKey = 0;
    else if (code >= 48 && code <= 57)
      numKeyRaw = 0;
  }

  /** Paints paint state n (0 clear, 1 title, 2 loading bar, 3 menu) now. */
  public final void setState(int n) {
    paintState = n;
    flushFrame();
  }

  public final void flushFrame() {
    repaint();
    serviceRepaints();
  }

  public final void sleep(int ms) {
    if (ms > 0) {
      try {
        Thread.sleep(ms);
      } catch (InterruptedException e) {
      }
    }
  }

  /**
   * Start-up: the glyph fonts and the loading-bar image, then the bar while the settings, sounds
   * and text layout load.
   */
  public final void loadAssets() {
    fontGlyphs = loadResourceBytes("/font.dat");
    fontWhite = loadImage("/font1");
    fontGrey = loadImage("/font2");
    fontRed = loadImage("/font3");
    fontYellow = loadImage("/font4");
    barImage = loadImage("/bar");
    setState(1);
    startLoading(4);
    readMoreGamesSettings();
  }

  // === Drawing ===

  public final void setColor(int rgb) {
    graphics.setColor(rgb);
  }

  /** Solid fill in screen coordinates; it opens the clip to the whole screen first. */
  public final void fillRect(int rgb, int x, int y, int w, int h) {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(rgb);
    graphics.fillRect(x, y, w, h);
  }

  public final void drawRect(int rgb, int x, int y, int w, int h) {
    graphics.setColor(rgb);
    graphics.drawRect(x, y, w - 1, h - 1);
  }

  public final void drawImageAt(Image img, int x, int y) {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
  }

  public final void drawImageCentered(Image img) {
    drawImageAt(img, (screenWidth - img.getWidth()) >> 1, (screenHeight - img.getHeight()) >> 1);
  }

  /** Draws the part (sx, sy, w, h) of img with its top-left at (x, y). */
  public final void drawImageClipped(Image img, int sx, int sy, int w, int h, int x, int y) {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.drawRegion(img, sx, sy, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
  }

  /** Sets the clip and the text box together. */
  public final void setClip(int x, int y, int w, int h) {
    graphics.setClip(x, y, w, h);
    setBoxRect(x, y, w, h);
  }

  // A .cor frame table: u16 frame count, then u16 x, y, w, h of each frame in its sheet.
  public final int corValue(byte[] cor, int frame, int field) {
    int i = 2 + (frame << 3) + (field << 1);
    return (cor[i] & 255) << 8 | cor[i + 1] & 255;
  }

  public final int getSpriteWidth(byte[] cor, int frame) {
    return corValue(cor, frame, 2);
  }

  public final int getSpriteHeight(byte[] cor, int frame) {
    return corValue(cor, frame, 3);
  }

  /** Draws a frame with its top-left at (x, y), inside the current clip. */
  public final void drawSpriteFrame(Image img, int x, int y, int frame, byte[] cor) {
    graphics.drawRegion(img, corValue(cor, frame, 0), corValue(cor, frame, 1), corValue(cor, frame, 2),
        corValue(cor, frame, 3), 0, x, y, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Draws a frame placed in the box of setBoxRect: dx/dy are added after the anchor bits 1 right,
   * 2 h-centre, 4 bottom, 8 v-centre; the bits 0xE000 clip it to the box.
   */
  public final void drawSpriteWithFlags(Image img, int dx, int dy, int frame, int anchor, byte[] cor) {
    clipForAnchor(anchor);
    int w = getSpriteWidth(cor, frame), h = getSpriteHeight(cor, frame);
    drawSpriteFrame(img, anchorX(w, anchor) + dx, anchorY(h, anchor) + dy, frame, cor);
  }

  /**
   * Draws a frame with only the region (rx, ry, rw, rh) showing. Flags 16 and 17 place it at dx/dy
   * from the region's left or right edge; other flags take dx/dy as screen coordinates.
   */
  public final void drawSpriteRegion(Image img, int dx, int dy, int frame, byte[] cor, int flags, int rx, int ry, int rw,
      int rh) {
    int x = dx, y = dy;
    if (flags == 16 || flags == 17) {
      x = (flags == 17 ? rx + rw - getSpriteWidth(cor, frame) : rx) + dx;
      y = ry + dy;
    }
    graphics.setClip(rx, ry, rw, rh);
    drawSpriteFrame(img, x, y, frame, cor);
    graphics.setClip(0, 0, screenWidth, screenHeight);
  }

  public final void clipForAnchor(int anchor) {
    if ((anchor & 0xE000) != 0)
      graphics.setClip(areaX, areaY, areaWidth, areaHeight);
    else
      graphics.setClip(0, 0, screenWidth, screenHeight);
  }

  public final int anchorX(int w, int anchor) {
    return (anchor & 1) != 0 ? areaX + areaWidth - w : (anchor & 2) != 0 ? areaX + ((areaWidth - w) >> 1) : areaX;
  }

  public final int anchorY(int h, int anchor) {
    return (anchor & 4) != 0 ? areaY + areaHeight - h : (anchor & 8) != 0 ? areaY + ((areaHeight - h) >> 1) : areaY;
  }

  /** Draws text in the current style inside the box of setBoxRect, with drawSpriteWithFlags' anchors. */
  public final void drawText(String s, int dx, int dy, int rgb, int anchor) {
    clipForAnchor(anchor);
    int x = anchorX(textWidth(s), anchor) + dx, y = anchorY(lineHeight, anchor) + dy;
    if (fontType == 1) {
      graphics.setFont(font);
      graphics.setColor(rgb);
      graphics.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
      return;
    }
    for (int i = 0; i < s.length(); i++) {
      int c = (s.charAt(i) - charOffset) * 3;
      if (c < 0 || c + 2 >= glyphData.length)
        c = 0;
      int w = glyphData[c + 2] & 255;
      graphics.drawRegion(glyphImage, (glyphData[c] & 255) << 8 | glyphData[c + 1] & 255, 0, w, lineHeight, 0, x, y,
          Graphics.TOP | Graphics.LEFT);
      x += w + charSpacing;
    }
  }

  /** Draws lines lineHeight apart; the vertical anchor bits place the whole block in the box. */
  public final void drawLines(String[] lines, int dx, int dy, int rgb, int anchor) {
    int top = anchorY(lines.length * lineHeight, anchor) - areaY + dy;
    for (int i = 0; i < lines.length; i++)
      drawText(lines[i], dx, top + i * lineHeight, rgb, anchor & ~12);
  }

  public final int textWidth(String s) {
    if (fontType == 1)
      return font.stringWidth(s);
    int w = 0;
    for (int i = 0; i < s.length(); i++) {
      int c = (s.charAt(i) - charOffset) * 3;
      w += (c < 0 || c + 2 >= glyphData.length ? glyphData[2] : glyphData[c + 2] & 255) + charSpacing;
    }
    return w;
  }

  /** Shortens s until it fits maxWidth pixels, ending it with "..". */
  public final String truncateText(String s, int maxWidth) {
    if (textWidth(s) <= maxWidth)
      return s;
    int n = s.length();
    while (n > 0 && textWidth(s.substring(0, n) + "..") > maxWidth)
      n--;
    return s.substring(0, n) + "..";
  }

  /** Word-wraps one line to maxWidth pixels in the current style. */
  public final String[] wrapLine(String s, int maxWidth) {
    java.util.Vector out = new java.util.Vector();
    String line = "";
    int i = 0;
    while (i < s.length()) {
      int j = s.indexOf(' ', i);
      if (j < 0)
        j = s.length();
      String word = s.substring(i, j);
      String next = line.length() == 0 ? word : line + " " + word;
      if (line.length() > 0 && textWidth(next) > maxWidth) {
        out.addElement(line);
        next = word;
      }
      line = next;
      i = j + 1;
    }
    if (line.length() > 0 || out.size() == 0)
      out.addElement(s.length() > 0 && line.length() == 0 ? s : line);
    String[] r = new String[out.size()];
    out.copyInto(r);
    return r;
  }

  /** Wraps every line with the style-1 font into one flat list; a blank line stays as it is. */
  public final String[] wrapText(String[] lines, int maxWidth) {
    setTextStyle(1);
    java.util.Vector out = new java.util.Vector();
    for (int i = 0; i < lines.length; i++) {
      String[] w = lines[i].trim().length() == 0 ? new String[] { lines[i] } : wrapLine(lines[i], maxWidth);
      for (int k = 0; k < w.length; k++)
        out.addElement(w[k]);
    }
    String[] r = new String[out.size()];
    out.copyInto(r);
    return r;
  }

  /** Stores the soft-key label ids (text entries, 0 = none); a change is drawn by drawSoftKeyLabels. */
  public final void setSoftKeyLabels(int left, int right) {
    if (left != leftKeyLabel || right != rightKeyLabel) {
      leftKeyLabel = left;
      rightKeyLabel = right;
      softKeysShown = false;
    }
  }

  /** Draws the soft-key labels in the bottom line after they change or the background was redrawn. */
  public final void drawSoftKeyLabels() {
    if (softKeysShown && !backgroundDrawn || textBytes == null)
      return;
    softKeysShown = true;
    backgroundDrawn = false;
    setTextStyle(7);
    int y = screenHeight - lineHeight;
    fillRect(0, 0, y, screenWidth, lineHeight);
    setBoxRect(2, y, screenWidth - 4, lineHeight);
    if (leftKeyLabel != 0)
      drawText(readString(textBytes, leftKeyLabel, 0), 0, 0, fontColor, 0);
    if (rightKeyLabel != 0)
      drawText(readString(textBytes, rightKeyLabel, 0), 0, 0, fontColor, 1);
  }

  /** After the canvas is shown again, the whole menu, background and labels are redrawn. */
  public final void applyPendingRedraw() {
    if (needRepaint) {
      needRepaint = false;
      dirty = true;
      redrawBackground = true;
      softKeysShown = false;
    }
  }

  // === Numbers ===

  public final int scale(int value, int max, int range) {
    return value * range / max;
  }

  public final int interpolate(int step, int steps, int total) {
    return step * total / steps;
  }

  public final int randomInt(int n) {
    return rng.nextInt(n);
  }

  // === Resources ===

  public final byte[] loadResourceBytes(String path) {
    try {
      java.io.InputStream in = getClass().getResourceAsStream(path);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[1024];
      for (int n; (n = in.read(buf)) > 0;)
        out.write(buf, 0, n);
      in.close();
      return out.toByteArray();
    } catch (Exception e) {
      return null;
    }
  }

  public final Image loadImage(String name) {
    try {
      return Image.createImage(name + ".png");
    } catch (Exception e) {
      return null;
    }
  }

  /** A text table of the chosen language (langPrefix is "/" until one is chosen). */
  public final byte[] loadTextData(String name) {
    return loadResourceBytes(langPrefix + name);
  }

  /**
   * Text tables are UTF-8 lines, one entry a line, with the parts of an entry split by '|'.
   * Returns the parts of an entry, or null for an empty or missing entry or table.
   */
  public final String[] readStringArray(byte[] table, int entry) {
    if (table == null)
      return null;
    int start = 0;
    for (int i = 0; i < entry; i++) {
      while (start < table.length && table[start] != '\n')
        start++;
      start++;
    }
    int end = start;
    while (end < table.length && table[end] != '\n')
      end++;
    if (end > start && table[end - 1] == '\r')
      end--;
    if (end <= start)
      return null;
    String line;
    try {
      line = new String(table, start, end - start, "UTF-8");
    } catch (Exception e) {
      line = new String(table, start, end - start);
    }
    java.util.Vector parts = new java.util.Vector();
    for (int i = 0, j; i <= line.length(); i = j + 1) {
      j = line.indexOf('|', i);
      if (j < 0)
        j = line.length();
      parts.addElement(line.substring(i, j));
    }
    String[] r = new String[parts.size()];
    parts.copyInto(r);
    return r;
  }

  public final String readString(byte[] table, int entry, int part) {
    String[] parts = readStringArray(table, entry);
    return parts == null || part >= parts.length ? "" : parts[part];
  }

  /** Reads record 1 of the store when data is null (null if none), else stores data there. */
  public final byte[] accessRecord(byte[] data, String name) {
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore(name, true);
      if (data == null)
        return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
      if (rs.getNumRecords() > 0)
        rs.setRecord(1, data, 0, data.length);
      else
        rs.addRecord(data, 0, data.length);
      return data;
    } catch (Exception e) {
      return null;
    } finally {
      try {
        rs.closeRecordStore();
      } catch (Exception e) {
      }
    }
  }

  // === Sound ===

  /** Prepares one MMAPI player per MIDI file; a machine without sound leaves the slots null. */
  public final void loadSounds(String[] names) {
    musicPlayers = new Player[names.length];
    for (int i = 0; i < names.length; i++) {
      try {
        musicPlayers[i] = Manager.createPlayer(getClass().getResourceAsStream(names[i]), "audio/midi");
        musicPlayers[i].realize();
      } catch (Throwable e) {
        musicPlayers[i] = null;
      }
    }
  }

  /** Plays sound n at the chosen volume, looping for count 0, unless music is off. */
  public final void playMidi(int n, int count) {
    stopMusic();
    if (!musicEnabled || musicPlayers == null || n >= musicPlayers.length || musicPlayers[n] == null)
      return;
    try {
      Player p = musicPlayers[n];
      VolumeControl v = (VolumeControl) p.getControl("VolumeControl");
      if (v != null)
        v.setLevel(volume);
      p.setLoopCount(count == 0 ? -1 : count);
      p.start();
      musicPlaying = true;
    } catch (Throwable e) {
    }
  }

  public final void playSound(int n) {
    playMidi(n, 1);
  }

  /** Stops every player; musicPlaying stays set, so the menus (step 11) start their music again. */
  public final void stopMusic() {
    for (int i = 0; musicPlayers != null && i < musicPlayers.length; i++) {
      try {
        if (musicPlayers[i] != null)
          musicPlayers[i].stop();
      } catch (Throwable e) {
      }
    }
  }

  // === Menus and the flow between screens ===

  /** The career's base for a new game: the competition, the team and its finances. */
  public final void startCareer() {
    newCareer();
  }

  public final void resetMenuHistory() {
    historyPos = 0;
  }

  /** Called before a tab switch reopens the screen in place: the whole screen is redrawn. */
  public final void markRedraw(boolean redraw) {
    dirty = redraw;
    redrawBackground = redraw;
  }

  // Result codes that menu rows and keys leave in menuResult.
  public static final int MENU_SELECT = 1, MENU_BACK = 2, MENU_PLAY = 10, MENU_OPTIONS = 12, MENU_HELP = 13,
      MENU_MORE = 14, MENU_EXIT = 15, MENU_MUSIC = 20, MENU_VOLUME = 21, MENU_HINTS = 22, MENU_RESUME = 30,
      MENU_QUIT = 31, MENU_CAREER = 40, MENU_STANDINGS = 41, MENU_RESULTS = 42, MENU_FORMATION = 43,
      MENU_LINEUP = 44, MENU_FINANCES = 45, MENU_NEW = 46, MENU_TEAM = 47, MENU_SWAP = 48, MENU_CAST = 50;

  /**
   * Opens menu screen id: 0 first menu, 1 options, 2 help, 3 more games, 500 pause, 502 end of
   * the match. Rows carry their result code in column 1 and the text entry of their description in
   * column 4.
   */
  public final void openScreen(int id) {
    screenId = id;
    menuDone = false;
    menuLayout = 1;
    menuStyle = 0;
    pageMode = false;
    hasTabs = false;
    stageShown = false;
    pitchShown = false;
    statsShown = false;
    hasButton = false;
    confirmed = false;
    levelShown = false;
    helpLines = null;
    messageLines = null;
    title = null;
    labels = null;
    bottomLabels = null;
    badgeImage = null;
    rowNumbers = null;
    stepMode = 0;
    swapIndex = -1;
    marqueeText = null;
    hints = new String[] { readString(textBytes, 43, 0) };
    confirmCode = MENU_SELECT;
    backCode = MENU_BACK;
    leftKeyLabel = 2;
    defaultRightLabel = 1;
    clearPages();
    switch (id) {
      case 0:
        leftKeyLabel = 0;
        backCode = 0;
        addLineWithMode(0, readString(textBytes, 11, 0), MENU_PLAY);
        addLineWithMode(0, readString(textBytes, 42, 0), MENU_CAREER);
        addLineWithMode(0, readString(textBytes, 12, 0), MENU_OPTIONS);
        addLineWithMode(0, readString(textBytes, 13, 0), MENU_HELP);
        if (!moreGamesMode.equals("off"))
          addLineWithMode(0, readString(textBytes, 155, 0), MENU_MORE);
        addLineWithMode(0, readString(textBytes, 10, 0), MENU_EXIT);
        break;
      case 1: {
        // Option rows cycle their parts with left/right or the right soft key.
        confirmCode = 0;
        defaultRightLabel = 20;
        hints[0] = readString(textBytes, 12, 0);
        addPageWith(0, optionRow(46, readStringArray(textBytes, 14)), MENU_VOLUME, volumeLevel);
        String[] onOff = { readString(textBytes, 18, 0), readString(textBytes, 19, 0) };
        addPageWith(0, optionRow(17, onOff), MENU_MUSIC, musicEnabled ? 0 : 1);
        addPageWith(0, optionRow(156, onOff), MENU_HINTS, hintsOn ? 0 : 1);
        break;
      }
      case 2: {
        // The help text is the lines of entries 118 to 124.
        java.util.Vector lines = new java.util.Vector();
        for (int entry = 118; entry <= 124; entry++) {
          String[] parts = readStringArray(textBytes, entry);
          for (int i = 0; i < parts.length; i++)
            lines.addElement(parts[i]);
          lines.addElement(" ");
        }
        String[] text = new String[lines.size()];
        lines.copyInto(text);
        hints[0] = readString(textBytes, 13, 0);
        openTextView(text);
        break;
      }
      case 3:
        hints[0] = readString(textBytes, 155, 0);
        openTextView(readStringArray(textBytes, 157));
        break;
      case 500:
        menuStyle = 3;
        backCode = MENU_RESUME;
        leftKeyLabel = 27;
        hints[0] = readString(textBytes, 26, 0);
        addLineWithMode(0, readString(textBytes, 27, 0), MENU_RESUME);
        addLineWithMode(0, readString(textBytes, 12, 0), MENU_OPTIONS);
        addLineWithMode(0, readString(textBytes, 30, 0), MENU_LINEUP);
        addLineWithMode(0, readString(textBytes, 29, 0), MENU_QUIT);
        break;
      case 10:
        // The career: the stage header, the next fixture and the club's screens.
        stageShown = true;
        hints[0] = arena.current.name;
        addLineWithMode(0, readString(textBytes, 87, 0) + ": " + arena.matchSides[arena.matchSides[0] == arena.current ? 1 : 0].name, MENU_PLAY);
        addLineWithMode(0, readString(textBytes, 50, 0), MENU_STANDINGS);
        addLineWithMode(0, readString(textBytes, 51, 0), MENU_RESULTS);
        addLineWithMode(0, readString(textBytes, 31, 0), MENU_FORMATION);
        addLineWithMode(0, readString(textBytes, 30, 0), MENU_LINEUP);
        addLineWithMode(0, readString(textBytes, 159, 0), MENU_FINANCES);
        addLineWithMode(0, readString(textBytes, 41, 0), MENU_NEW);
        break;
      case 11: {
        // The group table, or the ties of the current knockout round (after the season, its last).
        menuLayout = 7;
        hints[0] = readString(textBytes, 50, 0);
        boolean group = Arena.level >= 2 && Arena.level < 8;
        Player2[] teams = group ? arena.table(arena.current.group) : arena.seasonDone ? arena.groupTeams : arena.pairs(Arena.level);
        for (int i = 0; i < teams.length; i++) {
          // A spacer row between two ties.
          if (!group && i > 0 && (i & 1) == 0)
            addLine(0, " ");
          addPageEntry(teams[i] == arena.current ? 0x20 : 0, group ? new String[] { (i + 1) + ". " + teams[i].name, "" + teams[i].points }
              : new String[] { teams[i].name }, 0, 0, 0, 0);
        }
        break;
      }
      case 12:
        // The club's fixtures with their results, home side first.
        menuLayout = 6;
        hints[0] = readString(textBytes, 51, 0);
        for (int l = 0; l < 15; l++) {
          if (arena.fixtures[l] < 0)
            continue;
          String other = arena.teamById(arena.fixtures[l]).name, score = arena.results[l] < 0 ? "-" : (arena.results[l] >> 8) + " - " + (arena.results[l] & 255);
          if ((l & 1) != 0 && arena.results[l] >= 0)
            score = (arena.results[l] & 255) + " - " + (arena.results[l] >> 8);
          addPageEntry(0, (l & 1) == 0 ? new String[] { arena.current.name, score, other } : new String[] { other, score, arena.current.name }, 0, 0, 0, 0);
        }
        if (menuItems == null)
          addLine(0, " ");
        break;
      case 13:
        // The formation chooser: left/right change it (stepValue), up/down walk the squad's values.
        menuLayout = 5;
        statsShown = true;
        stepMode = 80;
        hints[0] = readString(textBytes, 31, 0);
        addLine(0, " ");
        break;
      case 509:
      case 510:
        // Line-up (509) and substitutions in a match (510): the squad in slot order beside the
        // pitch; confirming two rows swaps them.
        pitchShown = true;
        statsShown = true;
        confirmCode = MENU_SWAP;
        hints[0] = readString(textBytes, 30, 0);
        for (int i = 0; i < arena.current.squadSize; i++)
          addLine(i < 11 ? 0 : 0x20, Arena.nameOf(arena.current.squad[i]));
        break;
      case 14:
        menuLayout = 7;
        hints[0] = readString(textBytes, 159, 0);
        fanCount = arena.current.stats[0];
        updateFinances();
        addPageEntry(0, new String[] { readString(textBytes, 66, 0), "" + arena.balance }, 0, 0, 0, 0);
        addPageEntry(0, new String[] { readString(textBytes, 67, 0), "" + (incomeItems[0] + incomeItems[2] + incomeItems[3]) }, 0, 0, 0, 0);
        addPageEntry(0, new String[] { readString(textBytes, 68, 0), "" + expenseItems[0] }, 0, 0, 0, 0);
        break;
      case 15:
        // A new career: the clubs of the current tier.
        hints[0] = readString(textBytes, 41, 0);
        for (int i = 0; i < arena.grid[arena.tier].length; i++)
          addLineWithMode(0, arena.grid[arena.tier][i].name, MENU_TEAM);
        break;
      case 501: {
        // The skill cards of tab tabIndex (category SKILL_TABLE[id][4]) over the match: tabs on top,
        // the name and description marquee, the card rows at the left and the picture of the
        // selected one at the right. Column 0 marks a card not owned or refused now; confirming
        // one gives code 0, so only usable cards are cast (MENU_CAST).
        menuLayout = 3;
        menuStyle = 3;
        hasTabs = true;
        confirmCode = 0;
        backCode = MENU_RESUME;
        hints[0] = readString(textBytes, 125 + tabIndex, 0);
        for (short c = 0; c < 25; c++)
          if (SKILL_TABLE[c][4] == tabIndex)
            addPageEntry(ownedCards[c] > 0 && tryCastSkill(currentSide, c, true) ? 0 : 1,
                new String[] { cardName(c) + ": " + cardDescription(c) }, MENU_CAST, 0, c, 0);
        setTextStyle(1);
        visibleCount = menuItems.length;
        tabsY = lineHeight + 2;
        rowX = 4;
        listWidth = screenWidth - 8;
        rowHeight = lineHeight + 4;
        cursorY = tabsY + tabHeight + 2;
        listTop = cursorY + rowHeight + 2;
        detailY = listTop + getSpriteHeight(formItemsData, 4) + 2;
        listLeft = (screenWidth - getSpriteWidth(formItemsData, 54) - cardWidth - 12) >> 1;
        detailX = listLeft + getSpriteWidth(formItemsData, 54) + 12;
        marqueeText = menuItems[0][0];
        marqueeTextWidth = textWidth(marqueeText);
        marqueeScroll = 0;
        leftCapWidth = getSpriteWidth(formItemsData, 12);
        tileWidth = getSpriteWidth(formItemsData, 13);
        rightCapWidth = getSpriteWidth(formItemsData, 14);
        break;
      }
      case 502:
        // The final score (after a shoot-out, its kicks in brackets) between the two team names;
        // any key leads back to the first menu.
        menuLayout = 0;
        hints = null;
        leftKeyLabel = 0;
        title = readString(textBytes, 102, 0);
        messageLines = new String[] { arena.matchSides[0].name, homeScore + " - " + awayScore + (inShootout ? " (" + kicks[0] + " - " + kicks[1] + ")" : ""), arena.matchSides[1].name };
        headerHeight = 4 * lineHeight + 20;
        headerY = (screenHeight - headerHeight) >> 1;
        backCode = MENU_SELECT;
        break;
    }
    selectedIndex = 0;
    topIndex = 0;
    if (menuItems != null && id != 501)
      layoutList();
    if (id == 509 || id == 510)
      layoutLineup();
    if (id == 13) {
      // The pitch under the title, the squad values below it between the two arrows.
      listTop = 78 + 12 + lineHeight + 8;
      footerY = listTop + 24;
      detailX = footerX;
      detailWidth = footerWidth;
      detailY = footerY;
      detailGap = 3 * lineHeight + 2;
    }
    if (id == 501)
      tryCastSkill(currentSide, (short) cellValues[0][3], true);
    rowScrollItem = -1;
    rowScrollWait = -1;
    setSoftKeyLabels(leftKeyLabel, defaultRightLabel);
    dirty = true;
    // An overlay on the match (menuStyle 3) keeps the match frame behind it, redrawn by paintFrame.
    redrawBackground = menuStyle != 3;
    if (menuStyle == 3) {
      sceneDirty = true;
      hudStale = true;
      markButton(4, false);
    }
  }

  /** One row per value: the label of text entry label followed by each value. */
  public final String[] optionRow(int label, String[] values) {
    String[] row = new String[values.length];
    for (int i = 0; i < values.length; i++)
      row[i] = readString(textBytes, label, 0) + ": " + values[i];
    return row;
  }

  /** Sizes and centres the rows of a list from the panel frames of formItems. */
  public final void layoutList() {
    setTextStyle(1);
    int panelFrame = menuStyle < 2 ? 6 : 12;
    rowHeight = getSpriteHeight(formItemsData, panelFrame + 1);
    rowStep = rowHeight + 4;
    visibleCount = menuItems.length < 6 ? menuItems.length : 6;
    listWidth = 140;
    borderWidth = getSpriteWidth(formItemsData, panelFrame) + 2;
    rowX = (screenWidth - listWidth + 6) >> 1;
    cursorY = (screenHeight - visibleCount * rowStep) >> 1;
    listLeft = rowX - 6;
    contentWidth = listWidth + 6;
    contentHeight = visibleCount * rowStep;
    listTop = cursorY;
    leftCapWidth = getSpriteWidth(formItemsData, panelFrame);
    tileWidth = getSpriteWidth(formItemsData, panelFrame + 1);
    rightCapWidth = getSpriteWidth(formItemsData, panelFrame + 2);
    gap = rowHeight;
    // Headers above the list, the scroll bar at its right, and the squad values below it.
    infoY = lineHeight + 4;
    headerY = cursorY - gap - 6;
    scrollBarX = rowX + listWidth + 2;
    scrollBarY = cursorY;
    scrollBarHeight = contentHeight;
    statLabels = readStringArray(textBytes, 158);
    hoverStats = statLabels;
    footerWidth = screenWidth - 8;
    footerHeight = gap;
    footerX = 4;
    footerY = screenHeight - 4 * lineHeight - 6;
    detailX = rowX;
    detailWidth = listWidth;
    detailY = cursorY + 12;
    detailGap = 0;
  }

  /** The line-up list at the left, the pitch of the formation at the right. */
  public final void layoutLineup() {
    visibleCount = 6;
    listWidth = 100;
    rowX = 10;
    listLeft = 4;
    contentWidth = listWidth + 6;
    cursorY = lineHeight + 8;
    listTop = cursorY;
    contentHeight = visibleCount * rowStep;
    pitchX = screenWidth - 63;
    pitchY = cursorY;
    footerY = cursorY + contentHeight + 6;
  }

  /** A scrolling text view (layout 2) of the given lines, wrapped to its width. */
  public final void openTextView(String[] text) {
    menuLayout = 2;
    setTextStyle(1);
    listWidth = screenWidth - 24;
    String[] lines = wrapText(text, listWidth - 6);
    for (int i = 0; i < lines.length; i++)
      addLine(0, lines[i]);
    rowStep = lineHeight;
    visibleCount = lines.length < 12 ? lines.length : 12;
    rowHeight = visibleCount * lineHeight + 4;
    rowX = 8;
    cursorY = (screenHeight - rowHeight) >> 1;
    scrollBarX = rowX + listWidth + 2;
    scrollBarY = cursorY;
    scrollBarHeight = rowHeight;
    confirmCode = MENU_BACK;
    leftKeyLabel = 2;
    defaultRightLabel = 0;
  }

  /** Acts on the result code a menu left: opens the next screen, goes back, or starts the action. */
  public final void menuAction(int code) {
    switch (code) {
      case MENU_SELECT:
        if (screenId == 502) {
          // Back through the loading step 10, which reloads the menus' back image, and step 11,
          // which starts their music and opens the first menu.
          closeMenu();
          screenStep = 10;
          return;
        }
        menuAction(cellValues[selectedIndex][1]);
        return;
      case MENU_BACK:
        if (screenId == 13 || screenId == 509)
          saveCareer();
        if (historyPos > 0) {
          historyPos--;
          openScreen(historyData[historyPos][0]);
          selectedIndex = historyData[historyPos][1];
        }
        return;
      case MENU_PLAY:
        closeMenu();
        return;
      case MENU_OPTIONS:
      case MENU_HELP:
        pushScreen(code == MENU_OPTIONS ? 1 : 2);
        return;
      case MENU_MORE:
        if (moreGamesMode.startsWith("wap"))
          try {
            game.platformRequest(moreGamesUrl);
          } catch (Exception e) {
          }
        if (!moreGamesMode.equals("wap"))
          pushScreen(3);
        return;
      case MENU_EXIT:
        closeMenu();
        screenStep = 35;
        return;
      case MENU_MUSIC:
        musicEnabled = cellValues[selectedIndex][2] == 0;
        if (musicEnabled)
          playMidi(0, 0);
        else
          stopMusic();
        break;
      case MENU_VOLUME:
        volumeLevel = cellValues[selectedIndex][2];
        volume = new int[] { 20, 45, 75 }[volumeLevel];
        if (musicEnabled)
          playMidi(0, 0);
        break;
      case MENU_HINTS:
        hintsOn = cellValues[selectedIndex][2] == 0;
        break;
      case MENU_CAREER:
        pushScreen(10);
        return;
      case MENU_STANDINGS:
      case MENU_RESULTS:
      case MENU_FORMATION:
      case MENU_FINANCES:
      case MENU_NEW:
        pushScreen(new int[] { 11, 12, 13, 509, 14, 15 }[code - MENU_STANDINGS]);
        return;
      case MENU_LINEUP:
        pushScreen(screenStep == 21 ? 510 : 509);
        return;
      case MENU_TEAM:
        Arena.teamPickMode = 0;
        selectTeam(selectedIndex);
        saveCareer();
        historyPos--;
        openScreen(10);
        return;
      case MENU_SWAP:
        if (swapIndex < 0) {
          swapIndex = selectedIndex;
          hoverStats = statsOf(arena.current.squad[swapIndex]);
        } else {
          short id = arena.current.squad[swapIndex];
          arena.current.squad[swapIndex] = arena.current.squad[selectedIndex];
          arena.current.squad[selectedIndex] = id;
          menuItems[swapIndex] = new String[] { Arena.nameOf(arena.current.squad[swapIndex]) };
          menuItems[selectedIndex] = new String[] { Arena.nameOf(id) };
          // In a match the eleven takes the swap too; updateMatch relabels the pitch (labelPlayers).
          if (screenStep == 21)
            System.arraycopy(arena.current.squad, 0, arena.current.fieldedIds, 0, 11);
          swapIndex = -1;
          arena.sync();
          saveCareer();
        }
        dirty = true;
        return;
      case MENU_CAST:
        // The human side plays the selected card; its category's button empties and refills.
        tryCastSkill(currentSide, (short) cellValues[selectedIndex][3], false);
      case MENU_RESUME:
        closeMenu();
        scoreDirty = true;
        sceneDirty = true;
        hudStale = true;
        markButton(4, false);
        return;
      case MENU_QUIT:
        // The match left is played out from its score (playOutMatch) and recorded.
        playOutMatch();
        endMatch();
        arena.recordResult(homeScore, awayScore);
        saveCareer();
        closeMenu();
        screenStep = 10;
        return;
      default:
        return;
    }
    saveSettings();
  }

  /** The six values drawStatsGrid shows for a player, in its column order. */
  public final String[] statsOf(short id) {
    String[] v = new String[6];
    for (int i = 0; i < 6; i++)
      v[i] = "" + Arena.playerStat(id, new int[] { 4, 3, 2, 1, 0, 5 }[i]);
    return v;
  }

  /** Opens a screen that the back key returns from. */
  public final void pushScreen(int id) {
    historyData[historyPos][0] = screenId;
    historyData[historyPos][1] = selectedIndex;
    historyPos++;
    openScreen(id);
  }

  /** Leaves the menus; the screen steps run again. */
  public final void closeMenu() {
    menuDone = true;
    contentWidth = 0;
    menuLayout = 8;
    marqueeText = null;
    hints = null;
    setSoftKeyLabels(0, 0);
  }

  // === Match ===

  /** The human side's formation spread follows the difficulty: zoom offset mode (0..2) of spreadByLevel. */
  public final void setSpreadLevel(int side, int mode) {
    spreadLevel = mode < 0 ? 0 : mode > 2 ? 2 : mode;
  }

  /**
   * Before a match: the two sides of the current fixture, their kits for loadMatchResources, and
   * the tutorial, which runs while hints are on.
   */
  public final void prepareMatch() {
    arena.beginRound();
    arena.sync();
    teamData = new TeamData();
    for (int i = 0; i < 2; i++) {
      System.arraycopy(arena.matchSides[i].kit, 0, teamData.kits[i].colors, 0, 4);
      System.arraycopy(arena.matchSides[i].kit, 4, teamData.kits[i].altColors, 0, 4);
    }
    tutorialOff = !hintsOn;
  }

  /**
   * One match frame before update(): the tutorial events, the end of a shoot-out kick that was
   * neither scored nor put out of play (saved, caught or stopped), then the drawing.
   */
  public final void matchFrame() {
    processScheduledEvents();
    Actor taker = ballTeam[takerIndex];
    if (matchPhase == 1 && taker.state == 0 && taker.age > 0 && (matchBall.holder != null || matchBall.speed == 0 || matchBall.y > 110))
      advanceShootout();
    sortByDepth();
    renderScene();
    refreshHud();
    drawBanners();
  }

  /** The banners of the other side's casts (castBanners, slid by updateBanners): the card's picture. */
  public final void drawBanners() {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    for (int i = 0; i < castBanners.length; i++)
      if (castBanners[i] != null) {
        drawSpriteFrame(miniCardImage, castBanners[i][0], castBanners[i][1], SKILL_TABLE[castBanners[i][4]][4], miniCardData);
        drawSpriteFrame(miniCardImage, castBanners[i][0], castBanners[i][1], 4 + SKILL_TABLE[castBanners[i][4]][5], miniCardData);
      }
  }

  /** The corner flags, drawn over the pitch lines and under the players. */
  public final void drawCornerFlags() {
    for (int i = 0; i < 4; i++) {
      int x = projectX((i & 1) * 300 << 8, (i >> 1) * 440 << 8), y = projectY((i & 1) * 300 << 8, (i >> 1) * 440 << 8);
      setColor(0xffffff);
      graphics.drawLine(x, y, x, y - 12);
      setColor(0xf0c81e);
      graphics.fillRect(x + 1, y - 12, 4, 3);
    }
  }
}
