/*
 * Game canvas for a Java ME (MIDP) device. It keeps almost all game state in public fields,
 * reports a fixed 176x204 screen, and runs the game loop on its own thread. The constructor stores
 * the owning Game and publishes itself through the static instance field. run() loads assets, sets
 * running2 and then calls tick until finished is true; after that it stops music, saves and
 * destroys the MIDlet. showNotify and hideNotify ignore visibility changes until running2 is set:
 * hideNotify pauses and saves the pointer state, and showNotify clears input and asks for redraws.
 * The static initializer fills lookup tables shared by every instance.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas implements Runnable {

   public Game game;
   /**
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
   public int selectedIndex2 = -1;
   public int counter;
   /**
    * Becomes true only in run, after loadAssets2 has returned. Until then showNotify and
    * hideNotify return at once, so a show or hide during loading changes nothing.
    */
   public boolean running2;
   /**
    * Set by hideNotify once it has saved the pointer state. While it stays true, later hides keep
    * the first saved values instead of overwriting them.
    */
   public boolean clearFlag;
   /**
    * Chooses how the visibility callbacks act. When true, hiding sets ready and stops music. When
    * false, showing sets both needRedraw and needRepaint.
    */
   public boolean firePressed;
   public boolean ready;
   public static Graphics graphics;
   /**
    * Field initializers run after the Canvas constructor and before the constructor body, and
    * getWidth/getHeight are overridden below. So these always hold 176 and 204, whatever the real
    * display size is.
    */
   public int screenWidth = getWidth();
   public int screenHeight = getHeight();
   public Image backBuffer;
   public boolean busy2;
   public int cursorX2;
   public int cursorY3;
   public int lastKey;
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
   public int score;
   public boolean busy3;
   public boolean keyLocked;
   public boolean softKeysShown;
   public int highlightFlag = 0;
   public int frameTick2;
   public int volume = 75;
   public int difficulty = 2;
   public boolean musicOn3 = true;
   public boolean hintsOn = true;
   public boolean gameOver;
   public byte[] textBytes;
   public byte[] tileData;
   public int cardCount;
   public static final int[] ROW_OFFSETS = { 2, 5, 8, 10, -6 };
   public boolean blinkPhase;
   public int cellWidth;
   public int columnCount;
   public int cellCount;
   public String[] labels;
   public boolean centeredLabels;
   public String[] bottomLabels;
   public int bottomBarY;
   public int cursorColumn;
   public int boxX;
   public int boxY;
   public int boxWidth;
   public int boxHeight;
   public int bulletCount;
   public int contentWidth;
   public int contentHeight;
   public int comboCount;
   public int cursorY;
   public int cellWidth2;
   public int rowHeight;
   public int borderWidth;
   public int scrollPos;
   public int ammo;
   public int fuel;
   public int headerY;
   public int headerHeight;
   public String[] messageLines;
   public String title;
   public boolean dirty2;
   public boolean confirmed;
   public boolean locked;
   public int infoY;
   public int frameTick;
   public int cameraX;
   public int blinkTick;
   public String[] helpLines;
   public int animFrame;
   public String currentText;
   public int ammoMax;
   public int healthMax;
   public int attackPower;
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
   public int creditsIndex;
   public Image badgeImage;
   public int buttonX;
   public int buttonY;
   public int bannerX;
   public int bannerY;
   public boolean hasButton;
   public boolean bossDefeated;
   public int visibleCount;
   public int bossMaxHp;
   public int bossPhase;
   public int bossTimer;
   public int bossX;
   public int bossY;
   public int bossDir;
   public int bulletX;
   public int bulletY;
   public boolean bulletActive;
   public int backState;
   public int explosionFrame;
   public int choiceCount;
   public byte[] fontData;
   public Image spriteSheet;
   public Image frameImage;
   public byte[] frameData;
   public byte[] iconData;
   public Image fontImage;
   public byte[] icoStatData;
   public Image icoStatImage;
   public int mapOffsetX;
   public int hoverIndex;
   public int hoverFallback;
   public boolean mapVisible;
   public int[] actionArgs;
   public boolean musicPlaying;
   public boolean dirty;
   public int lastColor;
   public int fadeLevel;
   public int fadeTarget;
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
   public int pathIndex;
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
   public boolean cursorOn;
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
   public int[] moveCounts = { 0, 0 };
   public int frameCount = 0;
   public boolean pauseRequested = false;
   public boolean cheatEnabled;
   /**
    * Static fields from here on belong to the class, not to a canvas. They keep their values when
    * a new GameCanvas is built, and the constructor never resets them.
    */
   public static int bonusScore;
   public static int frames;
   public static int battleMode;
   public static boolean allyFlag;
   public static boolean enemyFlag;
   public static boolean cameraFollow;
   public int choice;
   public int delay;
   public Actor[] sprites;
   public static Actor[] heroes;
   public static Actor[] reserves;
   public static Actor[][] allSlots;
   public Actor currentScreen;
   public Actor awayGoalie;
   public static Actor activeCard;
   public static int activeTeam;
   public static Actor[] activeCars;
   public static Actor[] benchPlayers;
   public static int gameTick;
   public static Random random;
   public byte actionFlag;
   public byte actionMode;
   public static int bestScore;
   public static int bobY;
   public int bobSpeedX = 10;
   public int bobSpeedY = 15;
   public static boolean hasWon;
   public static boolean hasLost;
   public static boolean hasPaused;
   public int menuIndex = 0;
   public int langIndex;
   public static int currentLevel;
   public static int spawnY;
   public static boolean crashed;
   public static Actor pointerSprite;
   public static byte pressCode;
   public static boolean debugMode = false;
   public static int frameSkip = 0;
   public static int activeIndex = 0;
   public boolean isFullscreen;
   public boolean isLandscape;
   public static int[] lastX = new int[2];
   public static int[] lastY = new int[2];
   public static int[] slotLabelX = new int[2];
   public static int[][] formationSlots = { { 0, 0, 0, 0 }, { 0, 0, 0, 0 } };
   public static int[] dealCounts = new int[2];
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
   public Actor[] allPieces;
   public int menuRows;
   public int cpuTurns;
   public int currentSide;
   public boolean fadeOut = false;
   public int[] difficultyDamage = { 50, 80, 40, 20, 30, 20 };
   public int clipY2;
   public boolean comboActive;
   public int menuChoice;
   public int extraLives = 0;
   public int gameSpeed = 0;
   public static boolean[] keyHeld = new boolean[2];
   public static boolean[] overtook = new boolean[2];
   public static int[] lapBest = new int[2];
   public int bulletCooldown;
   public int enemyCooldown;
   public int[] hitOffsets = { -20, -10, 0 };
   public int[] hitSpread = { 20, 20 };
   public boolean dragging = false;
   public boolean ballLost = false;
   /**
    * These three four-element arrays start all false.
    */
   public boolean[] keyStates = { false, false, false, false };
   public boolean[] buttonStates = { false, false, false, false };
   /**
    * showNotify loops over indices 0 to 3 of this array, so it must keep at least four entries or
    * that loop throws ArrayIndexOutOfBoundsException.
    */
   public boolean[] fireStates = { false, false, false, false };
   public int bottomY;
   public Image cardImage;
   public static final int[] palette = { 35071, 4500223, 8965375, 13430527, 16777215, 16720675, 16733782, 16740464,
           16759996, 16777215 };
   public static int paletteShift = 0;
   public static int moveResult = 0;
   public static boolean attacked = false;
   public int[][] particleData = new int[30][3];
   public Kit effectGroup;
   public Kit awayKit;
   public Kit goalieKit;
   public Kit ballKit;
   public Image hudImage;
   public Image ballShadowImage;
   public Image cursorImage;
   public byte[] goalData;
   public Actor focusItem;
   public Actor focusCar;
   public int[] formationSlotsList;
   public boolean hudVisible = false;
   public Actor hoverSprite = null;
   public Actor focusSprite = null;
   public boolean ballMoving;
   public int ballX;
   public int ballY;
   public int ballZ;
   public boolean clipped;
   public int frameIndex = 0;
   public static int boost;
   public int hudX = 0;
   public int hudY = 0;
   public int hudW = 0;
   public boolean initialized;
   /**
    * Set in the constructor: one row of three byte values, with the FONT_BG and FONT_FG arrays
    * below holding one int each.
    */
   public byte[][] FONT_WIDTHS;
   public int[] FONT_BG;
   public int[] FONT_FG;
   public byte[] fontData2;
   public Image fontWhite;
   public Image backgroundImage;
   public Image gameOverImage;
   public Image fontWhiteB;
   public Image pauseImage;
   public Image creditsImage;
   public int fontColor;
   public int lastSelected;
   public int bgColor;
   public int boxX2;
   public int boxY2;
   public int boxWidth2;
   public int boxHeight2;
   public Font font;
   public Image dialogImage;
   public byte[] glyphData;
   public int fontType;
   public int lineHeight;
   public int charOffset;
   public int charSpacing;
   public short[] lineCounts;
   public Random random2;
   public short[] tileTypes;
   public static long lastSoundTime;
   public Player[] musicPlayers;
   /**
    * Starts at -1 in the constructor. hideNotify copies it, together with hoverCol, into
    * selectedIndex2 and counter.
    */
   public int cursorState;
   public int hoverCol;
   public int clickedIndex;
   public int clickX;
   public int clickY;
   public int clickCount;
   public boolean backgroundDrawn;
   public int maxSlots;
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
   public int currentScreen2;
   public int imageState;
   public int soundIndex;
   public Image mapImage;
   public boolean hasTitle;
   public boolean isMenu;
   public boolean clickable;
   public boolean mapFlushed;
   public int gravity;
   public int difficulty2;
   public int[] counters;
   public int roundCount;
   public int roundLimit;
   public int lastScroll;
   public int scrollSpeed;
   public String langCode;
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
   public boolean cursorOn2;
   public int bufferX;
   public int bufferY;
   public boolean bufferDirty;
   public byte[][] cellTable;
   public int cellCount2;
   public byte[] minimapDataBytes;
   public String langPrefix;
   public int langIndex2;
   public String statusText;
   public String resultText;
   public boolean soundReady;
   public boolean busy;
   public int clearColor;
   public int pendingValue;
   public int frameIndex2;
   public byte[] recordData;
   /**
    * Filled once in the static initializer as six rows of three. In every row the values rise from
    * left to right, for example 500, 675, 1010.
    */
   public static int[][] difficultyTimes;
   public int[] levelCounts;
   public int[] levelScores;
   public int[] levelCoins;
   public int[][] bonusTable;
   public short[] itemIds;
   public short[] itemSlots;
   public int deckSize;
   public int dirtyFlag;
   public int teamSize;
   public int[] bonuses;
   public boolean eventPending;
   public static int colorStepR;
   public static int ambientVolume;
   public static int colorStepB;
   public Image backImage;
   public Image cardsImage;
   public Image awayMarker;
   public byte[] cellStates;
   public Image minimapImage;
   public byte[] minimapData;
   public Arena arena;
   public int mode;
   public int[] crcTable;
   public boolean crcReady;
   /**
    * Final but not initialized here; the static block assigns it a 4 by 7 array of zeros.
    */
   public static final int[][] levelCosts;
   public static int[] effectLife;
   public static int[] effectDx;
   public static int[] effectDy;
   public static int[] effectDz;
   public String[] logLines;
   public int[][] logCounts;
   public boolean[] foundFlags;
   public int foundCount;
   public int[] ammoCounts;
   public boolean[] flags;
   public int[] pendingIds;
   public int pendingId;
   public byte[] defaultFlags;
   public byte[] enemyCooldownFlags;
   public static int hoverCar;
   public int keyState;
   public int hoverSlot;
   public static Actor lastCar;
   public static Actor cancelButton;
   public int loadedCount;
   /**
    * Only the outer array is final. The constructor creates it with three null rows, and each row
    * can still be replaced with its own int array.
    */
   public final int[][] effects;
   /**
    * Assigned in the static block: 25 rows of eight bytes. bossWeapons, cacheLoaded, defaultFlags
    * and enemyCooldownFlags are also created with 25 entries.
    */
   public static final byte[][] ICON_INDEX;
   public short[] lapFlags;
   public String[][] nameTable;
   public byte[][] flagTable;
   public byte rowSeed;
   public byte colSeed;
   public static Actor[] bossWeapons;
   public static boolean[] cacheLoaded;
   public short[][] spriteTable;
   public int dropCount;
   public int dropRate;
   public byte dropKind;
   public boolean dropActive;
   public int dropTimer;
   public boolean exitOpen;
   public boolean exitLocked;
   public boolean lagging;
   public boolean leading;
   public Actor[] otherSprites;
   public int enemyLevel;
   public int density;
   public int otherSide;
   public int hitA;
   /**
    * Each of the three tables is 3 by 4 by 5. All entries lie between 0 and 100, which fits the
    * byte range up to 127.
    */
   public static final byte[][][] spawnChanceA;
   public static final byte[][][] spawnChanceB;
   public static final byte[][][] spawnChanceC;
   public int difficultyLevel;
   /**
    * This array and the fourteen that follow are all created with 60 entries in the constructor,
    * so one index reaches the same slot in each. Any array added to this set needs the same
    * length.
    */
   public int[] enemyX;
   public int[] enemyY;
   public int[] enemyHp;
   public int[] enemyType;
   public int[] enemyDir;
   public int[] enemyFrame;
   public int[] enemyTimer;
   public int[] enemySpeedList;
   public int[] enemyState;
   public int[] enemyTarget;
   public int[] enemyScore;
   public int[] enemyRange2;
   public int[] enemyColor;
   public int[] enemyDelay;
   public int[] enemyFlags;
   public int activeEnemies;
   public int deadEnemies;
   public int hitSpanRight;
   public byte[] cellStates2;
   public int gridSize;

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
	  int[] shades = { 11656848, 14674569, 11656848, 13424759, 10210703, 14933142, 12046467, 12638865 };
	  initialized = false;
	  FONT_WIDTHS = new byte[][] { { -8, -8, -8 } };
	  FONT_BG = new int[] { 10526880 };
	  FONT_FG = new int[] { 16316416 };
	  (new byte[1][])[0] = new byte[] { -8, -8, -8 };
	  (new int[1])[0] = 2113640;
	  (new int[1])[0] = 5798056;
	  (new int[1])[0] = 2639944;
	  (new int[1])[0] = 6324352;
	  lastSelected = -1;
	  bgColor = 2117632;
	  random2 = new Random();
	  // 512 short entries, all zero at first.
	  tileTypes = new short[512];
	  cursorState = -1;
	  clickedIndex = -1;
	  maxSlots = 2;
	  historyPos = 0;
	  // Sixteen rows of two ints, with historyPos starting at row 0.
	  historyData = new int[16][2];
	  currentScreen2 = 0;
	  gravity = 23;
	  counters = new int[5];
	  lastScroll = 0;
	  scrollSpeed = 10;
	  langCode = "";
	  deaths = 10;
	  combo2 = 1;
	  saveBuffer = new byte[5];
	  // Two rows of three bytes, in which -1 and 0 alternate in opposite order.
	  cellTable = new byte[][] { { -1, 0, -1 }, { 0, -1, 0 } };
	  byte[][] path = { { 0, 0, -1 }, { 3, 1, 108 }, { -84, 15, 17 }, { 111, 0, 0 }, { 100, -53, -11 }, { 60, -124, -58 }, { -15, 92, 28 }, { -65, 74, 23 } };
	  int[] colors = { 16777215, 16772352, 16751616, 13632002, 9717506, 7733281, 8065181, 473220, 1817840, 19476, 6338307, 5460819, 9803157, 0 };
	  byte[] pair = { 3, 1 };
	  langPrefix = "/";
	  langIndex2 = -1;
	  soundReady = true;
	  busy = true;
	  dirtyFlag = 0;
	  bonuses = new int[40];
	  arena = null;
	  crcTable = new int[256];
	  crcReady = false;
	  // logLines, logCounts and foundFlags are all sized 24, so one index fits all three.
	  logLines = new String[24];
	  logCounts = new int[24][2];
	  foundFlags = new boolean[24];
	  ammoCounts = new int[2];
	  flags = new boolean[5];
	  pendingIds = new int[3];
	  // 25 entries, the same as the number of ICON_INDEX rows.
	  defaultFlags = new byte[25];
	  enemyCooldownFlags = new byte[25];
	  keyState = -1;
	  hoverSlot = 0;
	  effects = new int[3][];
	  lapFlags = new short[2];
	  nameTable = new String[2][3];
	  flagTable = new byte[2][3];
	  // Eight rows of three shorts. The third column rises by one per row, from 168 to 175.
	  spriteTable = new short[][] { { 0, 0, 168 }, { 0, 2, 169 }, { 0, 5, 170 }, { 0, 5, 171 }, { 0, 0, 172 }, { 0, 5, 173 }, { 0, 5, 174 }, { 0, 5, 175 } };
	  dropActive = false;
	  exitOpen = false;
	  exitLocked = false;
	  lagging = false;
	  leading = false;
	  difficultyLevel = 0;
	  // Each per-enemy array gets 60 zeroed slots here. A second construction reallocates them,
	  // which discards any earlier contents.
	  enemyX = new int[60];
	  enemyY = new int[60];
	  enemyHp = new int[60];
	  enemyType = new int[60];
	  enemyDir = new int[60];
	  enemyFrame = new int[60];
	  enemyTimer = new int[60];
	  enemySpeedList = new int[60];
	  enemyState = new int[60];
	  enemyTarget = new int[60];
	  enemyScore = new int[60];
	  enemyRange2 = new int[60];
	  enemyColor = new int[60];
	  enemyDelay = new int[60];
	  enemyFlags = new int[60];
	  gridSize = 5;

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
    if (!this.running2)
      return;
    this.paused = false;
    // fireKey, inputKey, lives and cancelKey are zeroed on every show, so no key value carries
    // over from before the hide.
    this.fireKey = 0;
    this.inputKey = 0;
    this.lives = 0;
    this.cancelKey = 0;

    // Calls requestRedraw with the constant 4 and each of the four fireStates values, in order
    // from index 0 to 3.
    for (int i = 0; i < 4; i++)
      requestRedraw(4, fireStates[i]);
    // Set on every accepted show; nothing else shown here sets it.
    initialized = true;
    // When firePressed is true, no redraw is forced here; hideNotify has already set ready and
    // stopped music for that case.
    if (!firePressed) {
      this.needRedraw = true;
      this.needRepaint = true;
    }

    // Set last, after input is cleared and redraws are requested.
    this.running = true;
  }

  /**
   * Canvas calls this when the canvas is hidden. Like showNotify, it returns at once until
   * running2 is true.
   */
  public final void hideNotify() {
    if (!this.running2)
      return;
    this.paused = true;
    // remember the pending pointer position so it can be handled after resuming
    if (!this.clearFlag && this.highlightFlag != 4) {
      this.selectedIndex2 = this.cursorState;
      this.counter = this.hoverCol;
      this.clearFlag = true;
    }

    // Only when firePressed is true: sets ready and stops music.
    if (this.firePressed) {
      this.ready = true;
      stopMusic();
    }
  }

  // Main loop: runs frames until finished, then releases resources and exits.
  public final void run()
  {
    // Asks the VM to collect garbage before and after loadAssets2. This is only a request, so the
    // free memory that results is not guaranteed.
    System.gc();
    loadAssets2();
    System.gc();

    // Set only after loading, which opens the visibility callbacks.
    this.running2 = true;

    // Each pass is one call to tick. The loop itself never waits, so any frame pacing has to come
    // from tick.
    while (!this.finished) {
      tick();
    }

    // Music is stopped and data is saved before notifyDestroyed, because that call tells the
    // application manager the MIDlet is now destroyed. The cast requires the Game object to be a
    // MIDlet subclass; otherwise it throws ClassCastException.
    stopMusic();
    saveData();
    ((MIDlet) this.game).notifyDestroyed();
  }

  static {
    int[] colorTable = { 5664772, 9616904, 6976257, 9212672, 3039764, 5608448, 6383883, 8555522, 1663504, 3641856, 12562960,
            8811008, 8366848, 6451712, 10667040, 8952832 };
    boost = 5;
    // Six rows of three times; each row rises from left to right.
    difficultyTimes = new int[][] { { 500, 675, 1010 }, { 375, 500, 750 }, { 200, 275, 415 }, { 400, 525, 790 }, { 415, 550, 825 },
            { 340, 450, 680 } };
    colorStepR = 1;
    ambientVolume = 3;
    colorStepB = 4;
    // A zeroed 4 by 7 table.
    levelCosts = new int[4][7];
    // Four parallel arrays of two entries each, all zero.
    effectLife = new int[2];
    effectDx = new int[2];
    effectDy = new int[2];
    effectDz = new int[2];
    // Starts at -1, while lastCar and cancelButton start null.
    hoverCar = -1;
    lastCar = null;
    cancelButton = null;
    // 25 rows of eight signed bytes; -1 appears only in the third column.
    ICON_INDEX = new byte[][] { { 1, 1, -1, 1, 0, 2, 5, 10 }, { 1, 1, -1, 1, 0, 11, 5, 20 }, { 1, 2, -1, 1, 0, 11, 5, 20 },
            { 1, 2, 9, 1, 0, 2, 5, 25 }, { 1, 1, 5, 1, 0, 2, 5, 20 }, { 1, 1, -1, 1, 1, 3, 1, 20 },
            { 1, 2, -1, 1, 1, 3, 1, 20 }, { 1, 4, 20, 1, 1, 8, 2, 20 }, { 1, 3, 17, 1, 1, 9, 2, 20 },
            { 1, 7, 35, 1, 1, 10, 1, 70 }, { 1, 2, -1, 1, 2, 1, 2, 2 }, { 1, 2, -1, 1, 2, 1, 6, 15 },
            { 1, 2, -1, 1, 2, 1, 6, 20 }, { 1, 5, 10, 1, 2, 1, 1, 30 }, { 1, 5, 30, 1, 2, 0, 2, 70 },
            { 0, 0, 17, 1, 3, 4, 1, 30 }, { 1, 3, 21, 1, 3, 6, 1, 100 }, { 0, 3, 17, 1, 3, 6, 2, 100 },
            { 0, 0, 17, 1, 3, 4, 1, 30 }, { 0, 4, 15, 1, 3, 2, 1, 70 }, { 1, 6, 15, 1, 3, 4, 2, 70 },
            { 1, 3, 12, 1, 3, 5, 1, 100 }, { 1, 4, 17, 1, 3, 5, 5, 100 }, { 1, 9, 21, 1, 3, 6, 1, 100 },
            { 1, 1, 9, 3, 3, 4, 1, 100 } };
    // 25 null slots, the same as new Actor[25] would give. The length matches the number of
    // ICON_INDEX rows.
    bossWeapons = new Actor[] { null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null };
    // 25 false entries, the same length as bossWeapons.
    cacheLoaded = new boolean[] { false, false, false, false, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false, false, false, false, false, false };
    // In every group, the first two rows of spawnChanceA are all zero.
    spawnChanceA = new byte[][][] { { { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 25, 0, 0, 0 }, { 15, 10, 25, 25, 5 } },
            { { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 15, 0, 0, 0 }, { 25, 10, 100, 25, 35 } },
            { { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 25, 0, 0, 0 }, { 100, 10, 100, 100, 100 } } };
    // spawnChanceB uses the same 3 by 4 by 5 shape as spawnChanceA.
    spawnChanceB = new byte[][][] { { { 25, 25, 25, 25, 10 }, { 25, 25, 25, 25, 25 }, { 25, 50, 50, 25, 25 }, { 25, 50, 75, 25, 10 } },
            { { 25, 25, 25, 25, 10 }, { 25, 25, 25, 25, 25 }, { 35, 35, 50, 25, 25 }, { 25, 25, 75, 25, 10 } },
            { { 25, 25, 25, 25, 10 }, { 25, 25, 25, 25, 25 }, { 50, 25, 50, 25, 25 }, { 25, 15, 75, 25, 10 } } };
    // In spawnChanceC, the last column of every row is 100.
    spawnChanceC = new byte[][][] { { { 25, 5, 50, 75, 100 }, { 25, 15, 10, 50, 100 }, { 25, 15, 10, 25, 100 }, { 25, 15, 10, 0, 100 } },
            { { 80, 50, 50, 75, 100 }, { 80, 50, 65, 50, 100 }, { 80, 50, 50, 25, 100 }, { 80, 0, 50, 0, 100 } },
            { { 100, 75, 25, 75, 100 }, { 100, 75, 100, 50, 100 }, { 100, 75, 75, 25, 100 }, { 100, 0, 100, 0, 100 } } };
  }

}
