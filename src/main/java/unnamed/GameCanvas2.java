/*
 * Runs the game on a fixed 240x320 canvas. A single thread in run either performs one staged
 * loading step per pass while state is 0, or, once at least 66 ms of frameTime have built up,
 * advances the current state, updates units through updateGame and draws through renderLayers,
 * whose bit flags pick the layers. Key presses collect as bits in enabledKeys, releases reach
 * lastReleased through the base class, and handleKeys interprets them for the current state.
 * Positions and speeds are fixed-point with 8 fractional bits, and angles use 256 steps per turn,
 * where angleBetween gives 64 toward larger y and 192 toward smaller y. Maps, palettes, strings
 * and images come from "/spore/" resources, unit looks travel as 60-character codes through
 * encodeBoard and loadBoard, and handleEvent keeps the per-variant message sprites in step with
 * the units registered in messages.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that loads a level map, keeps the per-slot message sprites in step with unit events and
 * paints every layer of a 240x320 frame.
 * Game canvas that turns released keys into actions for the current state, loads and drops art on
 * demand, and holds the round's timers and units.
 */
public final class GameCanvas2 extends BaseInputCanvas
        implements Runnable, FrameListener {

    // CRC-32 lookup table, built on first use
    public static int crcTable[];
    public GameApp midlet;
    public Display display;
    /**
     * When non-null, paint only copies this buffer to the screen; run creates it together with the
     * first fonts and points graphics at it, so every renderLayers call from the loop draws here.
     */
    public Image offscreenImage;
    /**
     * Graphics used by the run loop and loadPhase for renderLayers; paint replaces it with the
     * screen's Graphics only while no offscreen buffer exists.
     */
    public Graphics graphics;
    /**
     * True only while paint is running; the run loop skips its own repaint request when it sees it
     * set.
     */
    public boolean loaded;
    public boolean paused;
    /**
     * Holds prefs, language, stats and board codes; created in loading step 0 and read throughout
     * the later steps and states.
     */
    public GameData display2;
    /**
     * Value of the "language" application attribute read in loading step 0; in state 1 a null
     * here, a null message and no stored language together send the player to page 17.
     */
    public String playerName;
    /**
     * Language taken from the Force-Locale attribute or the device locale in loading step 0, or
     * null when neither yields a supported code.
     */
    public String message;
    /**
     * Set in loading step 11 when the NetworkFees-Text attribute equals "true".
     */
    public boolean initialized = false;

    /**
     * Language resource stream kept open between loadLanguage calls so that reading can resume at
     * menuIndex; resetLoadState drops it.
     */
    public InputStream resourceStream;
    public DataInputStream input;
    /**
     * Loader step counter: startLoading sets it to -1 for non-zero screens and run increments it
     * before each step, so the first step executed is 0.
     */
    public int frameCount;
    /**
     * MixScreen used by the 33 loader; generateName and stepGame create a temporary one and set
     * this back to null afterwards.
     */
    public MixScreen currentScreen;

    /**
     * Localised strings 0..296, filled in file order by loadLanguage; strings[55] and strings[137]
     * get their '%' placeholders filled once all of them are read.
     */
    public String[] strings = new String[297];

    public String levelName;
    /**
     * Units in play; updateGame updates and collides them, removes entries marked removable and
     * appends respawned ones.
     */
    public Vector sprites;
    // Messages
    public Vector messages;
    /**
     * Floating popups queued by addPopup as Object[4] {Integer sign, String text, moving Point,
     * Font}; drawPopups drops each one whose Point reports status 1.
     */
    public Vector pendingItems;
    /**
     * Points of a lightning chain that drawSprites draws pairwise while messageUntil is in the
     * future; the list is emptied once that time passes.
     */
    public Vector effects;
    public Random random;
    // Fonts
    public Font baseFont;
    /**
     * buttonDown, buttonLeft, buttonRight and buttonSelect share baseFont's glyph images and
     * differ in palette; buttonDown is made in run, the others in loadFonts.
     */
    public Font buttonDown;
    public Font buttonLeft;
    public Font buttonRight;
    public Font buttonSelect;
    public Font buttonBack;
    public Font buttonStart;
    public Font buttonOptions;
    /**
     * Large font made in loadFonts, sharing buttonOptions' glyphs with 3 extra pixels of letter
     * spacing.
     */
    public Font bottomImage;

    /**
     * Page navigation.
     */
    public PageNavigator gameState;
    /**
     * The run loop keeps going while true; once it is false the loop ends, shutting the game down
     * and saving the configuration.
     */
    public boolean running;
    /**
     * When true, renderLayers advances frameCounter and states 2 to 4 advance currentTime and call
     * updateGame; stepLoading clears it.
     */
    public boolean animating;
    /**
     * Set when the eaten count reaches the level limit or a behaviour-18 unit is lost; it swaps
     * the camera target, lets units shrink away in mode 1 and makes contacts involving behaviour 0
     * deal DAMAGE_VS_DRAGON to the non-player side.
     */
    public boolean chaseActive;
    /**
     * Set by handleKeys when the round is ended through the completed key sequence.
     */
    public boolean bonusEnabled;
    /**
     * Together with loadComplete, decoded from the MG_Impl attribute in loading step 11.
     */
    public boolean gameOver;
    public boolean loadComplete;

    /**
     * drawEffects lowers frameCount2 by 14 whenever currentTime is more than 100 ms past this
     * value, then moves it up to currentTime.
     */
    public long startTime;
    /**
     * Counter that decays toward 0 in state 5; while it is 64 or more the player's phase is 5 and
     * updateGame skips the nearest-target search.
     */
    public int frameCount2;
    /**
     * Set by keyRepeated and cleared by keyReleased; clearStaleKeys keeps held direction bits
     * while it is true.
     */
    public boolean keyHeld;
    /**
     * When true, eating a unit makes the player pick the nearest smaller unit in range as its next
     * target; cleared when none is found or when a behaviour-15 unit repels the player.
     */
    public boolean exitRequested;
    /**
     * resetState sets it; during a chase a positive streak together with this flag ends the chase
     * in updateGame.
     */
    public boolean dirty;
    public boolean dirty2;

    /**
     * Active screen object; loaders replace it only when its ready flag is set, and several casts
     * in this class expect a particular subclass for the current mode.
     */
    public MenuScreen2 controller;
    public ItemQueue audioController;
    /**
     * State the run loop last handled; when state differs, the next pass runs the transition code
     * and copies state here, and handleKeys runs only while both agree.
     */
    public int currentState;
    // States
    public int state;
    /**
     * State saved by startLoading and pause and restored by finishLoading and resume; the loop
     * sets it to -1 on entering any state other than 0, 4 and 13.
     */
    public int lastInput;
    public int phase;
    /**
     * Advanced by renderLayers in state 5 or while animating; its parity and remainders drive
     * blinking lines, marker pulses, orbiter rotation and the freeze skip.
     */
    public int frameCounter;
    public int tickCount;
    /**
     * Game mode set by setState (0 to 4); it picks the loader and many rules in updateGame and
     * resolveCollision, and starts at -1 so the first setState counts as a change.
     */
    public int mode;
    /**
     * Index into FrameListener.levelLimits; loadLevel reads map 1 + level % 18, so level 20 loads
     * map 3.
     */
    public int level;
    /**
     * Theme index level / 3 % 6, so level 7 gives 2; it picks palette 27 + phase2 for the
     * controller, and value 2 selects palette-swapped art in loadSprite.
     */
    public int phase2;
    /**
     * Units eaten this round; reaching FrameListener.levelLimits[level] starts the chase in
     * updateGame.
     */
    public int frameCount3;
    /**
     * Growth points; each time they reach player.size they are spent and the player grows by 14,
     * up to 65.
     */
    public int coins;
    /**
     * Current eating streak: raised for each kill inside the alert window, otherwise reset to 1.
     */
    public int frameCount4;
    /**
     * Highest streak this round, recorded through display2.addStat whenever it is beaten.
     */
    public int bestStreak;
    public int savedFlags;
    /**
     * Index into sequenceIndices choosing drawTextPanel's text; set to -1 when state 7 is left
     * with the fire key.
     */
    public int pendingIndex;
    public int scrollStep;
    public int sceneIndex;
    public int savedScore;
    public int cursorPos;
    /**
     * Count of page-8 preview images built so far, one per frame in state 4.
     */
    public int imagesLoaded;
    /**
     * Screen id given to startLoading; run's state-0 branch uses it to pick the step function: 0
     * or 164 runLoadStep, 17 stepOptions, 33 stepMenu, 56 stepLoading, 107 stepGame.
     */
    public int currentScreen2;
    /**
     * Layer flags that paint uses when it renders directly; paint and renderLayers reset it to 0
     * after drawing.
     */
    public int drawFlags;
    public int animFrame;

    /**
     * Sprite-sheet triplets, one slot per loadSprite case, filled on demand and released together
     * by clearImages.
     */
    public SpriteSheet smallButtons[] = new SpriteSheet[3];
    public SpriteSheet arrowButtons[] = new SpriteSheet[3];
    public SpriteSheet iconButtons[] = new SpriteSheet[3];
    public SpriteSheet iconButtons2[] = new SpriteSheet[3];
    public SpriteSheet shotButtons[] = new SpriteSheet[3];
    public SpriteSheet skillButtons[] = new SpriteSheet[3];
    public SpriteSheet bigButtons[] = new SpriteSheet[3];
    public SpriteSheet bigButtonsAlt[] = new SpriteSheet[3];

    public Image introImage;
    public Image outroImage;
    // Images
    public Image flashImages[] = new Image[197];
    public Image logoImage;
    public Image sideImage;
    public Image borderImage;
    public Image shadowImage;
    public Image highlightImage;
    /**
     * Top-bar image; its height is also how far drawHud moves that bar above the screen.
     */
    public Image backdrop;
    /**
     * Bottom-bar image; its height sets how far below the screen drawHud moves that bar.
     */
    public Image bottomBarImage;
    public Image digitImages[] = new Image[3];
    public Image letterImages[] = new Image[3];
    public Image backgroundImage;
    public Image frameImage;
    public Image titleImage;
    public Image hudImage;
    public Image menuImage;

    /**
     * Picks the second '%' value for strings[55]: strings[0] when true, otherwise strings[270]
     * prefixed with two pilcrow characters.
     */
    public boolean paintPending;
    /**
     * Set by hideNotify so the run thread returns and clears midlet.thread; showNotify then starts
     * a new thread.
     */
    public boolean needsRestart;
    /**
     * Set by showNotify; the next full frame waits 200 ms if the audio controller is ready, then
     * clears this and the ready flag.
     */
    public boolean active;
    public boolean autoPlay;
    /**
     * While true, handleKeys discards any release without the 0x40000 soft-key bit, keyPressed
     * queues that key at once, and state 4 draws with layer flags 524438.
     */
    public boolean fireEnabled;
    /**
     * First text row shown by drawTextPanel, kept within 0..rowCount-1 by handleKeys.
     */
    public int scrollIndex;
    /**
     * While true together with fireEnabled, each non-loading loop pass calls controller.onPause;
     * it also stops key 0 from scoring in name entry.
     */
    public boolean menuOpen;
    public boolean showHelp;
    public boolean scrollLocked;

    /**
     * Intro and help lines handed to the BattleScene by the 17 loader and then set to null.
     */
    public String introText[][];
    public String helpText[][];

    public SpriteSheet tileSheet;
    public SpriteSheet spriteSheet;
    public SpriteSheet iconSheet;
    public SpriteSheet menuSheet;
    public SpriteSheet dartSheet;
    public SpriteSheet flameSheet;
    public SpriteSheet roadSheet;
    public SpriteSheet panelSheet;
    public SpriteSheet bannerSheet;

    /**
     * Preview images built from board codes for page 8 of state 4, one per frame; imageNames holds
     * the matching codes.
     */
    public Image images[];
    public String imageNames[];

    /**
     * Unit animation strips filled by loadSprite cases 43..49; clearImages keeps them in mode 1.
     */
    public SpriteStrip unitSprites[] = new SpriteStrip[7];

    // Message sprites, one per slot
    public Sprite2 hudSprites[] = new Sprite2[10];
    /**
     * Like hudSprites above, each array has one slot per unit variant 0..9: createSlot fills the
     * arrays behind one flag bit and clearSlot nulls them again.
     */
    public Sprite2 shieldSprites[] = new Sprite2[10];
    public Sprite2 dartSprites[] = new Sprite2[10];
    public Sprite2 mouthSprites[] = new Sprite2[10];
    public Sprite2 mouthEndSprites[] = new Sprite2[10];
    public Sprite2 flameSprites[] = new Sprite2[10];
    public Sprite2 wingSprites[] = new Sprite2[10];
    public Sprite2 wingTipSprites[] = new Sprite2[10];
    public Sprite2 legSprites[] = new Sprite2[10];
    public Sprite2 footSprites[] = new Sprite2[10];
    public Sprite2 barsLeft[] = new Sprite2[10];
    public Sprite2 barsRight[] = new Sprite2[10];
    public Sprite2 barsShadow[] = new Sprite2[10];
    public Sprite2 tailSprites[] = new Sprite2[10];
    public Sprite2 hornSprites[] = new Sprite2[10];
    public Sprite2 bodySprites[] = new Sprite2[10];
    public Sprite2 titleLabel;
    /**
     * Created by event 7 and dropped by events 0 and 6 of handleEvent.
     */
    public Sprite2 cursorSprite;
    public Sprite2 titleSprite;
    public Sprite2 cursorSprite2;
    /**
     * loadingIcon, cloudSprite and roadSprite exist only during loading: startLoading creates them
     * and finishLoading drops them.
     */
    public Sprite2 loadingIcon;
    public Sprite2 cloudSprite;
    public Sprite2 roadSprite;
    public Sprite2 panelSprite;
    public Sprite2 fxSprite;
    /**
     * Shared marker created with the first tail slot of any variant and dropped by clearSlot once
     * every tail slot is empty.
     */
    public Sprite2 tailMarkerSprite;
    public Sprite2 iconSprite;
    public Sprite2 buttonSprite;
    /**
     * Arrow sprite whose frames drawOffscreenMarker picks by screen edge; loading step 9 also
     * assigns it to cursorSprite3.
     */
    public Sprite2 defaultSprite;
    public Sprite2 hudLayer;
    /**
     * Marker that drawOrbiters circles around the followed unit in state 8 and around nearestEnemy
     * when that unit is the player's target.
     */
    public Sprite2 highlightSprite;
    public Sprite2 cursorSprite3;
    public Sprite2 bannerSprites[] = new Sprite2[3];
    public Sprite2 dialogSprite;
    public Sprite2 dialogOverlay;
    public SpriteStrip currentStrip;
    /**
     * Soft-key icon frames copied from the current page each frame; 6 means no icon, and drawHud
     * sends the bottom bar away only when both are 6.
     */
    public short leftIcon;
    public short rightIcon;
    /**
     * Game clock in milliseconds; the run loop moves it forward by frameDelta, so it trails real
     * time by up to one loop pass.
     */
    public static long frameTime;
    /**
     * When frameTime passes this in state 2 the state advances and this moves 4100 ms ahead.
     */
    public long nextSpawnTime;
    /**
     * Blink timer for drawBanner: strings[124] shows while frameTime is below it.
     */
    public long bannerUntil;
    /**
     * Real time recorded at each pass that reaches the frame-timing check; its gap from frameTime
     * is the next frameDelta.
     */
    public long lastFrameTime;
    public long frameDelta;
    /**
     * Current time, used for sprite timing.
     */
    public long currentTime;
    /**
     * End of the streak window; kills before it extend frameCount4, and in mode 1 a running chase
     * ends the round once it passes.
     */
    public long alertUntil;
    /**
     * While in the future, updateGame steers the player toward player.target.
     */
    public long chaseUntil;
    /**
     * While in the future, units outside behaviours 0, 23 and 12 update only on one frame in four.
     */
    public long freezeUntil;
    /**
     * While in the future, frameIndex cycles 0..3 on each mode-1 update.
     */
    public long spawnUntil;
    /**
     * When this passes while player.respawnTimer holds a size, updateGame restores that size.
     */
    public long stealthUntil;
    /**
     * While in the future, behaviour-23 and 24 units in mode 1 home in on the player.
     */
    public long rushUntil;
    /**
     * While in the future, drawSprites flickers the lightning chain held in effects.
     */
    public long messageUntil;
    /**
     * Set 2000 ms ahead by early kills (level below 3, no chase, autoSave off) and cleared once a
     * kill during a chase sets autoSave.
     */
    public long hideUntil;
    /**
     * Timing for the end-of-round text in states 10 and 11; showNotify adds the time spent hidden
     * to it.
     */
    public long bonusUntil;
    /**
     * Time hideNotify ran; showNotify uses it to shift bonusUntil and elapsedTime by the time
     * spent hidden.
     */
    public long pauseStartTime;
    /**
     * Start of loading; loadPhase calls within 250 ms of it lower phaseLength instead of moving
     * the bar.
     */
    public long progressStart;
    public long elapsedTime;
    /**
     * Time of the last key event, used by clearStaleKeys.
     */
    public long lastInputTime;
    public int frameIndex;
    /**
     * Characters per keypad key 0..9 plus a single space at index 10; key 1 holds punctuation,
     * keys 2 to 9 the digit and then upper- and lower-case letters.
     */
    public char keypadChars[][];
    public int cellSizes[];
    public int colorTable[];
    public int scoreTable[];
    public int levelCounts[];
    /**
     * Fixed-point world position of the screen's top-left corner; a unit's screen x is
     * fromFixed(position.x - camera.x).
     */
    public Point camera;
    /**
     * Fixed-point anchor of the moving text in states 10 and 11 and of the title box.
     */
    public Point textAnchor;
    public Unit player;
    /**
     * Nearest smaller unit within the widened 55-pixel range, marked with orbiters while no chase
     * is active.
     */
    public Unit nearestEnemy;
    /**
     * Nearest smaller unit at any distance, recomputed on each updateGame pass.
     */
    public Unit nearestAny;
    /**
     * Unit the camera follows; drawSprites skips it so renderLayers can draw it last.
     */
    public Unit activeSprite;
    /**
     * The two units added by initCursors, removed by removeCursors.
     */
    public Unit cursors[];
    /**
     * Generated names and, in nameScores at the same index, their scores (0 or 36); name entry
     * adds at most up to 15 entries.
     */
    public Vector nameList;
    public Vector nameScores;
    public Vector selectedIds;
    /**
     * loadPhase calls counted since startLoading, starting from -1.
     */
    public int phaseTime;
    /**
     * Expected number of loadPhase calls, seeded with the screen id and lowered during the first
     * 250 ms.
     */
    public int phaseLength;
    /**
     * Extra expected loading steps: 16 for the first load, 36 when entering mode 0 or 3;
     * finishLoading resets it.
     */
    public int gauge;
    /**
     * Loading bar position in pixels, 0..totalProgress.
     */
    public int comboCount;
    /**
     * Distance in pixels that the loading sprites travel, set by startLoading.
     */
    public int totalProgress;
    /**
     * Next string index loadLanguage reads; kept between calls so reading can resume.
     */
    public int menuIndex;
    /**
     * Language whose reading paused after string 10 during the first load; loading step 5 resumes
     * it, and any other request discards the partial read.
     */
    public String tempLanguage;
    public boolean spawnBlocked;
    public int pointerCount;
    /**
     * Fixed-point bar positions eased by drawHud; both start just off screen.
     */
    public Point topBarPos;
    public Point bottomBarPos;
    /**
     * Fixed-point scroller advanced in states 11 and 12 and by drawHud; state 11 waits for it to
     * reach its target.
     */
    public Point barScroller;
    public Point fadeOut;
    /**
     * When true drawHud slides the top bar to y 0, when false fully above the screen; drawHud sets
     * it true exactly when the current page has a caption.
     */
    public boolean topBarHidden;
    /**
     * When true drawHud brings the bottom bar to rest with its bottom edge at 320, when false
     * below the screen; set whenever a soft-key icon is shown.
     */
    public boolean bottomBarHidden;
    /**
     * Rows of {buy URI, category URI, code} built from MG_PRODUCTS in loading step 11; blank URIs
     * become null.
     */
    public String productTable[][];
    public int productCount;
    /**
     * Map objects: image index, position and image size.
     */
    public int hitBoxes[][];
    /**
     * Parallax decoration: image index, position and image size.
     */
    public int mapDecor[][];
    /**
     * String ids drawTextPanel reads at pendingIndex.
     */
    public short sequenceIndices[];
    /**
     * Animated sprites of the map objects (null where there is none).
     */
    public Sprite2 objectSprites[];
    /**
     * Map height in pixels.
     */
    public int mapHeight;
    /**
     * Map width in pixels.
     */
    public int mapWidth;
    /**
     * Image id of the map background, or -1 for a flat fill with backColor.
     */
    public int backgroundIndex = -1;
    /**
     * Image id tiled over the map at 1.5 times the scroll speed, or -1 for none.
     */
    public int overlayIndex = -1;
    /**
     * When true the background image repeats across the screen; otherwise it is drawn once at the
     * top-left.
     */
    public boolean tiledFlag;
    public int backColor;
    /**
     * Board code of a fresh unit, built in loading step 6; loadBoard substitutes it for any code
     * that is not 60 characters long.
     */
    public String defaultCode;
    /**
     * Bit cursor shared by readBits and writeBits; each encode or decode sets it to 0 first.
     */
    public int bitPos;
    public String centerText;
    /**
     * Rows 0..50 read from 19.bin, each an int, two unsigned bytes and two unsigned shorts, with
     * entries 5 and 6 left at 0.
     */
    public int damageTable[][];
    /**
     * 38 rows of 19 bytes read from 20.bin in loading step 8.
     */
    public byte tileData[][];
    /**
     * Per-slot palettes for the message sprites.
     */
    public int frameTables[][];
    /**
     * Bonus bank: shrunken mode-1 units add 1000 each, and stepGame seeds it from currentTime.
     */
    public long bonusPoints;
    /**
     * Seven sprites built from resources 159..165 in loading step 9.
     */
    public Sprite2 ornaments[] = new Sprite2[7];
    public int pieceCounts[] = new int[3];
    // Cheater notice
    public boolean cheater;
    /**
     * Armed by the # key (0x100000) once the key sequence is complete; the next release decides
     * the action and disarms it.
     */
    public boolean pauseRequested;
    /**
     * Progress through FrameListener.cheatKeys on menu page 19; 6 means complete, which unlocks
     * the extra key actions and the on-screen notice.
     */
    public int savedStage;
    public boolean tafEnabled;
    public int debugLevel;
    public int cursorTargetY;
    /**
     * Requests a full-screen toggle on the next loop pass.
     */
    public boolean resizePending;
    public int rankIndex;
    public int selectedMode;
    public int spawnCount;
    public int debrisCount;
    /**
     * Last missile passed to trackProjectile.
     */
    public Unit projectile;
    public long captureTime;
    public boolean lockedOn;
    public boolean dropArena;
    public boolean purchased;
	public String statusText;
	/**
	 * Number of scroll positions of the text panel; 1 means the text fits and is drawn centred.
	 */
	public int rowCount;
	/**
	 * Keeps rowCount from being recomputed every frame; resetScroll clears it for new text.
	 */
	public boolean rowCountComputed;
   /**
    * Hit applied to the non-player side of a contact while chaseActive is set.
    */
   private static final int DAMAGE_VS_DRAGON = 10000;
   /**
    * Milliseconds added to currentTime for player.timers[11] whenever the player changes size.
    */
   private static final int DEFEAT_FADE_FRAMES = 1500;
   /**
    * Streak window after a kill with a streak above 1; ALERT_EXPIRY_MS applies when a kill reaches
    * the quota exactly.
    */
   private static final int ALERT_DURATION_MS = 2000;
   private static final int ALERT_EXPIRY_MS = 1000;
   /**
    * Speed bars: the frameDelay target is BAR_MAX_LENGTH minus 9 for each percent of maximum
    * speed.
    */
   private static final int BAR_MAX_LENGTH = 900;
   private static final int BAR_MAX_PERCENT = 100;
   private static final int BAR_ANIM_DIVISOR = 100;
   /**
    * Half the screen size, subtracted from the wrapped camera origin before tile checks.
    */
   private static final int WORLD_OFFSET_X = 120;
   private static final int WORLD_OFFSET_Y = 160;
   public int counter;
   /**
    * Set to -1 by the 107 loader; during a rush it lets every behaviour 23/24 unit chase, not only
    * kind 42.
    */
   public int spawnLimit;
    public boolean enabled;
    public InputStream inputStream;
    public Font extraFont;
    public boolean visible;
    public int kills;
    public int combo;
    public int accuracy;
    public int precision;
    public boolean redrawPending, soundOn, vibrationOn;
  /**
   * Per-row arrays set up by prepareScene; levelData refers to a display2 array directly while
   * levelBackup holds a copy taken at scene start.
   */
  public int[] rowOffsets, rowCounts, levelBackup, levelData;
    public Font headerFont;
    public Font menuFont;
    public Font labelFont;
    public Font textFont;
    public Image bannerImage;
    public Image overlayImage;
    public Image tipImage;
    public Image dialogImage;
    public Image dialogImage2;
    public Image dialogImage3;
    public long flashTime;
    public int drawMode;


    // Fixed-point helpers: values carry 8 fractional bits
    public static int toFixed(int i)
    {
        // Example: 3 becomes 768; values must stay within 2^23 in magnitude to survive the shift.
        return i << 8;
    }

    public static int fromFixed(int i)
    {
        // The arithmetic shift rounds toward negative infinity, so -1 (just below zero) gives -1
        // and 767 gives 2.
        return i >> 8;
    }

    /**
     * Moves the value half a unit (128) away from zero so a following fromFixed rounds to nearest:
     * 384 (1.5) becomes 512 and then 2, and -384 becomes -512 and then -2.
     */
    public static int roundOffset(int i)
    {
        if(fromFixed(i) >= 0)
            return i + 128;
        else
            return i - 128;
    }

    /**
     * Both operands carry 8 fractional bits, so the product is shifted back once: 512 * 768 >> 8 =
     * 1536, i.e. 2 * 3 = 6. The raw product must fit in an int.
     */
    public static int fixedMultiply(int value, int factor)
    {
        return(factor * value) >> 8;
    }

    /**
     * The numerator is pre-shifted to keep 8 fractional bits: fixedDivide(1, 2) = 128 (0.5), and
     * fixed inputs 768 / 512 give 384 (1.5). A zero den throws ArithmeticException.
     */
    private static int fixedDivide(int num, int den)
    {
        return(num << 8) / den;
    }

    /**
     * Long variant for fixedSqrt, whose pre-shifted numerator goes beyond int range.
     */
    private static long fixedDivideLong(long num, long den)
    {
        return (num << 8) / den;
    }

    // Newton iteration for the square root
    public static int fixedSqrt(int value)
    {
        // value is a plain integer; the iteration finds the root of value * 65536, i.e.
        // sqrt(value) with 8 fractional bits. Example: value 4 gives 1024 here, a first guess of
        // 640, then 524, 512, and it stays at 512 (2.0).
        long l = (long) value << 8;
        long l1 = l + 256L >> 1;
        for(int i = 0; i < 8; i++)
            l1 = l1 + fixedDivideLong(l, l1) >> 1;

        return (int)l1;
    }

    /**
     * Returns the index 0..63 of the FrameListener.TANGENT_TABLE entry closest to |value|; the
     * scan stops once the difference stops shrinking, so it relies on entries growing with the
     * index and keeps the earlier index on a tie.
     */
    private static int nearestAngleIndex(int value)
    {
        int retVal = 0;
        int bestDiff = 0x7fffffff;
        int absValue = Math.abs(value);
        for(int i = 0; i < 64; i++)
        {
            int diff = Math.abs(absValue - FrameListener.TANGENT_TABLE[i]);
            if(diff >= bestDiff)
                break;
            bestDiff = diff;
            retVal = i;
        }

        return retVal;
    }

    public static int cosFixed(int angle)
    {
        // Angles use 256 steps per turn; the mask wraps negative and large angles, so -24 reads
        // index 232.
        int cosIdx = angle & 0xff;
        return FrameListener.TRIG_TABLE[cosIdx];
    }

    public static int sinFixed(int angle)
    {
        // The subtraction binds before the mask, so the table is read a quarter turn (64 steps)
        // back: angle 0 reads index 64 and angle 64 reads index 0.
        int sinIdx = 64 - angle & 0xff;
        return FrameListener.TRIG_TABLE[sinIdx];
    }

    /**
     * Only the first '%' is replaced and text without one comes back unchanged: ("Level %", "3")
     * gives "Level 3".
     */
    public static String replaceFirstPercent(String text, String s)
    {
        int pos;
        if((pos = text.indexOf('%')) >= 0)
            return (new StringBuffer()).append(text.substring(0, pos)).append(s).append(text.substring(pos + 1)).toString();
        else
            return text;
    }

    /**
     * Each argument fills the leftmost '%' still present, so arguments land in order; those left
     * once no '%' remains are ignored, and a '%' inside an earlier argument is filled by a later
     * one. ("% of %", {"2", "5"}) gives "2 of 5".
     */
    public static String replacePercents(String text, String args[])
    {
        for(int i = 0; i < args.length; i++)
        {
            int pos;
            if((pos = text.indexOf('%')) >= 0)
                text = (new StringBuffer()).append(text.substring(0, pos)).append(args[i]).append(text.substring(pos + 1)).toString();
        }

        return text;
    }

    /**
     * Direction from p1 to p2 in 0..255. A purely vertical offset returns 64 when p2 has the
     * larger y, 192 when smaller and 0 for equal points; otherwise |dy| / |dx| is looked up as a
     * tangent and mirrored into the right quadrant.
     */
    public static int angleBetween(Point p1, Point p2)
    {
        int x1 = p1.x;
        int y1 = p1.y;
        int x2 = p2.x;
        int y2 = p2.y;
        int dx = 0;
        if((dx = Math.abs(x1 - x2)) == 0)
        {
            if(y2 > y1)
                return 64;
            if(y2 < y1)
                return 192;
            else
                return 0;
        }
        int dy = Math.abs(y1 - y2);
        int retVal = nearestAngleIndex(GameCanvas2.fixedDivide(dy, dx));
        // The first-quadrant index r maps to 256 - r for up-right (y2 <= y1), 128 + r for up-left
        // and 128 - r for down-left, and stays r for down-right; the final mask turns 256 into 0.
        if(x2 >= x1 && y2 <= y1)
            retVal = 256 - retVal;
        else
        if(x2 < x1 && y2 <= y1)
            retVal += 128;
        else
        if(x2 < x1 && y2 > y1)
            retVal = 128 - retVal;
        return retVal & 0xff;
    }

    /**
     * Both components lose their fractions before squaring, so (768, 1024), i.e. (3, 4), gives 9 +
     * 16 = 25 and then 1280 (5.0).
     */
    private static int vectorLength(int x, int y)
    {
        int val = fromFixed(x) * fromFixed(x) + fromFixed(y) * fromFixed(y);
        return fixedSqrt(val);
    }

    /**
     * Same quadrant mapping as angleBetween but from a velocity; a zero x component gives 192 for
     * negative y and 64 otherwise, including the zero vector.
     */
    private static int vectorAngle(int ux, int uy)
    {
        if(ux != 0)
        {
            int retAngle = nearestAngleIndex(fixedDivide(uy, ux));
            if(ux > 0 && uy <= 0)
                retAngle = 256 - retAngle;
            else
            if(ux < 0 && uy <= 0)
                retAngle = 128 + retAngle;
            else
            if(ux < 0 && uy > 0)
                retAngle = 128 - retAngle;
            return retAngle & 0xff;
        }
        if(uy < 0)
            return 192;
        return 64;
    }


    /**
     * Resolves one contact: each unit's velocity is split along a normal, the normal parts are
     * swapped, both are rescaled by mass ratio, speeds are clamped and the bodies separated.
     * dx and dy become the normal's cosine and sine after division by the root of distSq, which
     * must not be negative.
     */
    public static void collideBodies(Unit a, Unit b, int distSq, int dx, int dy)
    {
        // fleeing marks a unit already resolved this frame; updateGame clears it for every live
        // unit before the collision pass. The pair is skipped only when both are marked, and both
        // are marked afterwards.
        if(a.fleeing && b.fleeing)
        {
            return;
        } else
        {
            a.fleeing = true;
            b.fleeing = true;
            int vx_a = a.velocity.x;
            int vy_a = a.velocity.y;
            int vx_b = b.velocity.x;
            int vy_b = b.velocity.y;
            int dist = fixedSqrt(distSq);

            // A zero distSq gives a zero normal, which zeroes every projection and so both
            // velocities.
            int cosA = dist != 0 ? fixedDivide(toFixed(dx), dist) : 0;
            int sinA = dist != 0 ? fixedDivide(toFixed(dy), dist) : 0;
            // (cosA2, sinA2) is the normal turned a quarter turn, i.e. the tangent direction.
            int cosA2 = -sinA;
            int sinA2 = cosA;
            // visVal_a and visVal_b are the components along the normal, vaxis_a and vaxis_b those
            // along the tangent.
            int visVal_a = fixedMultiply(vx_a, cosA) + fixedMultiply(vy_a, sinA);
            int visVal_b = fixedMultiply(vx_b, cosA) + fixedMultiply(vy_b, sinA);
            int vaxis_a = fixedMultiply(vx_a, cosA2) + fixedMultiply(vy_a, sinA2);
            int vaxis_b = fixedMultiply(vx_b, cosA2) + fixedMultiply(vy_b, sinA2);
            // Each velocity is rebuilt from its own tangent part and the other body's normal part,
            // so the normal components are exchanged.
            vx_a = fixedMultiply(vaxis_a, cosA2) + fixedMultiply(visVal_b, sinA2);
            vy_a = fixedMultiply(visVal_b, sinA) + fixedMultiply(vaxis_a, sinA2);
            vx_b = fixedMultiply(vaxis_b, cosA2) + fixedMultiply(visVal_a, sinA2);
            vy_b = fixedMultiply(visVal_a, sinA) + fixedMultiply(vaxis_b, sinA2);

            // Mass is size times range, and each velocity is scaled by the other mass over its
            // own: masses 2 and 1 give factors 128 (0.5) for a and 512 (2.0) for b. Both products
            // must be non-zero for the divisions.
            int total_mass_a = toFixed(a.size * a.range);
            int total_mass_b = toFixed(b.size * b.range);
            int mass_ratio_a = fixedDivide(total_mass_b, total_mass_a);
            int mass_ratio_b = fixedDivide(total_mass_a, total_mass_b);
            vx_a = fixedMultiply(vx_a, mass_ratio_a);
            vy_a = fixedMultiply(vy_a, mass_ratio_a);
            vx_b = fixedMultiply(vx_b, mass_ratio_b);
            vy_b = fixedMultiply(vy_b, mass_ratio_b);

            a.targetAngle = vectorAngle(vx_a, vy_a);
            a.speed = vectorLength(vx_a, vy_a);
            // Speeds are clamped to 2..5120 fixed units, just under 0.01 up to 20 pixels; the
            // heading comes from the scaled velocity.
            if(a.speed < 2)
                a.speed = 2;
            else
            if(a.speed > 5120)
                a.speed = 5120;

            b.targetAngle = vectorAngle(vx_b, vy_b);
            b.speed = vectorLength(vx_b, vy_b);
            if(b.speed < 2)
                b.speed = 2;
            else
            if(b.speed > 5120)
                b.speed = 5120;

            // push both bodies apart around their midpoint
            int desired_dist = (a.radius + b.radius >> 1) + 1;
            int mid_x = a.position.x + b.position.x >> 1;
            int mid_y = a.position.y + b.position.y >> 1;
            int ang_b = angleBetween(a.position, b.position);
            b.position.x = mid_x + desired_dist * sinFixed(ang_b);
            b.position.y = mid_y + desired_dist * cosFixed(ang_b);
            ang_b += 128;
            a.position.x = mid_x + desired_dist * sinFixed(ang_b);
            a.position.y = mid_y + desired_dist * cosFixed(ang_b);
        }
    }

    /**
     * True when either unit has the given behaviour.
     */
    private static boolean bodiesOnLayer(Unit a, Unit b, int layer)
    {
        if(a.behavior != layer && b.behavior != layer)
            return false;
        return true;
    }

    /**
     * Reads "/spore/<name>.png" twice: the first pass counts bytes one at a time, the second fills
     * an array of exactly that size. Any exception, including the null stream of a missing
     * resource, and OutOfMemoryError give null.
     */
    private static byte[] readPngBytes(String name) {
        try
        {
            int fileSize = 0;

            InputStream in = GameApp.canvas.midlet.getClass().getResourceAsStream("/spore/" + (name + ".png"));
            while(in.read() != -1)
            {
                fileSize++;
            }
            in.close();
            in = GameApp.canvas.midlet.getClass().getResourceAsStream("/spore/" + (name + ".png"));
            byte[] data = new byte[fileSize];

            for(int n = 0; n < fileSize;)
            {
                n += in.read(data, n, fileSize - n);
            }
            in.close();
            return data;
        }
        catch(Exception ex)
        {
            return null;
        } catch (OutOfMemoryError ex) {
            return null;
        }
    }

    /**
     * i raised to j by repeated multiplication; j <= 0 gives 1. encodeBoard and loadBoard pass
     * bits 0 or 1, where it yields 1 for a set bit or for exponent 0 and 0 otherwise.
     */
    private static int powInt(int i, int j)
    {
        int k = 1;
        for(int l = 0; l < j; l++)
            k *= i;

        return k;
    }

    /**
     * Standard reflected CRC-32 table with polynomial 0xEDB88320, the form PNG chunk checksums
     * use.
     */
    private static void initCrcTable()
    {
        crcTable = new int[256];
        for(int i = 0; i < 256; i++)
        {
            int j = i;
            for(int k = 8; k > 0; k--)
                if((j & 1) == 1)
                    j = j >>> 1 ^ 0xedb88320;
                else
                    j >>>= 1;

            crcTable[i] = j;
        }

    }

    /**
     * Starts from all ones and processes j bytes from offset i; the result is not inverted, so
     * callers apply the final complement themselves.
     */
    static int crc32(byte byte0[], int i, int j)
    {
        int k = i;
        int l = -1;
        if(crcTable == null)
        {
            initCrcTable();
        }
        for(int i1 = j; i1-- != 0;)
            l = crcTable[(l ^ byte0[k++]) & 0xff] ^ l >>> 8;

        return l;
    }

    /**
     * Up to ten attempts to decode "/spore/<resId>.png", collecting garbage before each and
     * sleeping 100 ms after a failure; if all fail a 1x1 image is returned, so callers receive an
     * image either way.
     */
    public static Image loadSporeImage(int resId) {
        Image img = null;
        for(int i = 0; i < 10 && img == null; i++)
        {
            try
            {
                System.gc();
                String resName = "/spore/" + (resId + ".png");
                img = Image.createImage(resName);
            }
            catch(Throwable abberation)
            {
                System.gc();
                try
                {
                    Thread.sleep(100L);
                }
                catch(Exception ignored) { }
            }
        }
        if(img == null)
        {
            img = Image.createImage(1, 1);
        }
        return img;
    }

    // Replaces the PNG's PLTE chunk colours and recomputes the chunk CRC
    public static Image buildTintedImage(int resId, int colors[]){
        // Palette swap on the raw PNG bytes: find the PLTE chunk, overwrite its RGB triples with
        // colors, rewrite the chunk CRC, then decode with the same retry loop as loadSporeImage.
        byte rawData[] = readPngBytes(Integer.toString(resId));
        int palOffset = 0;
        for(int i = 0; i < rawData.length - 4; i++)
        {
            if(rawData[i + 0] == 80 && rawData[i + 1] == 76 && rawData[i + 2] == 84 && rawData[i + 3] == 69)
            {
                // PNG chunks are a 4-byte length, the type, the data and a CRC, so the length
                // starts four bytes before the type found here.
                palOffset = i - 4;
                break;
            }
        }

        int paletteLen = ((rawData[palOffset + 0] & 0xff) << 24) + ((rawData[palOffset + 1] & 0xff) << 16) + ((rawData[palOffset + 2] & 0xff) << 8) + ((rawData[palOffset + 3] & 0xff) << 0);
        int palDataStart = palOffset + 4 + 4;
        int palDataEnd = palDataStart + paletteLen;

        // Only as many colours as the palette holds are written; each 0xRRGGBB value becomes three
        // bytes, so 0x102030 writes 0x10, 0x20, 0x30.
        int loopEnd = Math.min(colors.length, paletteLen / 3);
        for(int n = 0; n < loopEnd; n++)
        {
            int idx = palDataStart + n * 3;
            int value = colors[n];

            rawData[idx++] = (byte)(value >> 16);
            rawData[idx++] = (byte)(value >> 8);
            rawData[idx++] = (byte)value;
        }
        // The CRC covers the four type bytes plus the data and is stored big-endian right after
        // the data.
        int crcVal = crc32(rawData, palDataStart - 4, paletteLen + 4);
        int crcVal2 = ~crcVal;
        rawData[palDataEnd + 0] = (byte)(crcVal2 >> 24);
        rawData[palDataEnd + 1] = (byte)(crcVal2 >> 16);
        rawData[palDataEnd + 2] = (byte)(crcVal2 >> 8);
        rawData[palDataEnd + 3] = (byte)(crcVal2 >> 0);
        Image img = null;
        for(int l = 0; l < 10 && img == null; l++)
        {
            try
            {
                System.gc();
                img = Image.createImage(rawData, 0, rawData.length);
            }
            catch(Throwable abberation)
            {
                System.gc();
                try
                {
                    Thread.sleep(100L);
                }
                catch(Exception ignored) { }
            }
        }

        if(img == null)
        {
            img = Image.createImage(1, 1);
        }
        return img;
    }


    /**
     * state starts at 1 so the first loop pass creates the fonts and starts the 164 loader; mode
     * -1 makes the first setState count as a mode change.
     */
    public GameCanvas2(GameApp app) {
        random = new Random();
        animating = true;
        currentState = 0;
        state = 1;
        frameTime = System.currentTimeMillis();
        lastFrameTime = System.currentTimeMillis();
        camera = new Point(0, 0);
        mode = -1;
        int tintColors[] = {
                0x4C2567, 0x3D1203, 0x291E58,
                0x00007B, 0x244604, 0xAC894C
        };
        this.midlet = app;
        display = GameApp.display;
        active = false;
        running = true;
        audioController = new ItemQueue(this);
        sprites = new Vector();
        messages = new Vector();
        effects = new Vector();
        pendingItems = new Vector();
        barScroller = new Point(0, 0);
        fadeOut = new Point(0, 0);
    }

    /**
     * Negative durations show as zero; the result is minutes, strings[145] as separator, then
     * two-digit seconds. 75000 ms gives 1, separator, 15; 5000 ms gives 0, separator, 05.
     */
    public final String formatTime(long millis) {
        millis = Math.max(0L, millis);
        int minutes = (int)(millis / 60000L);
        int seconds = (int)((millis - 60000 * minutes) / 1000L);
        String s = (new StringBuffer()).append(Integer.toString(minutes)).append(strings[145]).toString();
        if(seconds < 10)
            s = (new StringBuffer()).append(s).append("0").toString();
        s = (new StringBuffer()).append(s).append(Integer.toString(seconds)).toString();
        return s;
    }

    /**
     * Enters state 0 with the screen id doing double duty: currentScreen2 picks run's step
     * function and phaseLength is the expected count of loadPhase calls. phaseTime starts at -1 so
     * the first call shows no progress, and frameCount -1 makes the first step 0.
     */
    public final void startLoading(int screen) {
        lastInput = state;
        state = 0;
        currentScreen2 = screen;
        phaseLength = screen;
        phaseTime = -1;
        progressStart = System.currentTimeMillis();
        if(screen != 0)
        {
            frameCount = -1;
            if(screen != 16){
                audioController.releaseAll();
            }
        }

        barScroller.x = 0;

        // The loading sprites come from sheets that loadSprite loads on demand; each animates
        // every 150 ms in drawScenery.
        loadSprite(7);


        loadingIcon = new Sprite2(shotButtons[0]);
        loadingIcon.lastFrameTime = 0L;
        loadingIcon.frameDelay = 150;

        loadSprite(3);

        cloudSprite = new Sprite2(smallButtons[1]);
        cloudSprite.lastFrameTime = 0L;
        cloudSprite.frameDelay = 150;

        loadSprite(6);
        roadSprite = new Sprite2(roadSheet);
        roadSprite.lastFrameTime = 0L;
        roadSprite.frameDelay = 150;

        // Travel covers the screen width plus the two trailing sprites and 6 pixels, so at full
        // progress the cloud sprite's x is 246 plus half its width.
        totalProgress = 240 + loadingIcon.width + cloudSprite.width + 6;

    }

    /**
     * One visible step of the loading bar; it acts only in state 0, and loaders call it between
     * blocking pieces of work so the screen keeps moving.
     */
    public final void loadPhase() {
        if(state != 0)
            return;
        if(currentStrip != null){
            currentStrip = null;
        }
        // During the first 250 ms each call lowers the expected total instead of advancing, so
        // phaseTime and phaseLength + gauge still meet at the end.
        if(System.currentTimeMillis() > progressStart + 250L)
        {
            try{
                phaseTime++;
                // Progress is totalProgress times the completed fraction, in fixed point:
                // phaseTime 90 of 180 gives 23040 / 180 = 128 (0.5), and 300 * 128 >> 8 = 150. A
                // zero total throws and is ignored.
                comboCount = fromFixed(totalProgress * (toFixed(phaseTime) / (phaseLength + gauge)));
            }
            catch(Exception ignored) { }
            if(comboCount > totalProgress) {
                comboCount = totalProgress;
            }
            // Draws only the scenery layer and forces a synchronous repaint, because the caller
            // keeps the thread busy until its next call.
            renderLayers(graphics, 2048);
            repaint();
            serviceRepaints();
        }
        else
        {
            phaseLength--;
        }
    }

    public final void finishLoading()
    {
        // Debug output when the counted steps and the expected total differ.
        int total = phaseLength + gauge;
        if(phaseTime > total)
        {
            System.out.println("loading bar too short: is " + phaseLength + "(" + gauge + ")" + ", should be at " + phaseTime);
        }
        else if(phaseTime < total)
        {
            System.out.println("loading bar too long: is " + phaseLength + "(" + gauge + ")" + ", should be at " + phaseTime);
        }
        // Restores the state saved by startLoading and drops key bits gathered during loading.
        state = lastInput;
        gauge = 0;

        cloudSprite = null;
        roadSprite = null;

        loadingIcon = null;


        enabledKeys = 0;
        lastReleased = 0;
    }

    /**
     * Codes 6 to 9 select pl, cz, pt and tr; 10 and any other code select ru.
     */
    public final void setLanguage(short lang) {
        String loc;
        switch(lang){
            case 6:
                loc = "pl";
                break;
            case 7:
                loc = "cz";
                break;
            case 8:
                loc = "pt";
                break;
            case 9:
                loc = "tr";
                break;
            case 10:
            default:
                loc = "ru";
                break;
        }
        loadLanguage(loc);
    }

    /**
     * Resumable reader for "/spore/<lang>.bin": strings are read from menuIndex onward and the
     * stream survives between calls, so a paused read continues where it stopped.
     */
    private void loadLanguage(String lang)
    {
        // A request that does not pass the very string held in tempLanguage discards the paused
        // read and starts again from string 0.
        if(tempLanguage != null && lang != tempLanguage)
        {
            resetLoadState();
        }
        if(display2 != null)
        {
            // Already loaded: same language, strings present and nothing paused, so nothing is
            // read again.
            if(display2.language != null && display2.language.equals(lang) && strings[0] != null && tempLanguage == null)
                return;
            if(lang != "")
            {
                display2.language = lang;
            }
        }
        // An empty code reads the ru strings, while display2.language is left untouched for it.
        if(lang == "")
        {
            lang = "ru";
        }
        // Unsupported codes return without reading anything.
        if(!isLanguageSupported(lang))
        {
            return;
        }
        if(resourceStream == null)
        {
            resourceStream = midlet.getClass().getResourceAsStream("/spore/" + (lang + ".bin"));
            input = new DataInputStream(resourceStream);
        }
        try{
            while(menuIndex < 297)
            {
                strings[menuIndex] = input.readUTF();
                // The bar advances at indices 0, 18, ..., 288, i.e. 17 times over a full read.
                if(menuIndex % 18 == 0)
                {
                    loadPhase();
                }
                // During the first load (lastInput 1) reading pauses after string 10 and the
                // language is remembered in tempLanguage; loading step 5 calls back to read the
                // rest.
                if(menuIndex++ == 10)
                {
                    if(lastInput == 1)
                    {
                        tempLanguage = ((display2.language == null) ? "" : display2.language);
                        break;
                    }
                }

            }

            // After the last string the placeholders are filled: strings[55] takes the
            // MIDlet-Version property and one of two strings, strings[137] takes strings[129] and
            // strings[128]; then the reader state is cleared.
            if(menuIndex == 297)
            {
                if(strings[55] != null)
                {
                    String args[] = {ConfigReader.getAppProperty("MIDlet-Version"), paintPending ? strings[0] : (new StringBuffer()).append("\u00b6\u00b6").append(strings[270]).toString()};
                    strings[55] = replacePercents(strings[55], args);
                    strings[137] = replacePercents(strings[137], new String[] {
                            strings[129], strings[128]
                    });
                }
                resetLoadState();
            }
        }
        catch(IOException e)
        {
            // An I/O error keeps menuIndex and the stream, so a later call continues from the same
            // place.
            return;
        }
    }


    private void resetLoadState()
    {
        resourceStream = null;
        input = null;
        menuIndex = 0;
        tempLanguage = null;
    }


	/**
	 * Loads the current level's map from its resource file.
	 */
	public final void loadLevel()
	{
		// Theme for this level, e.g. level 7 gives 2; it selects the controller palette at the
		// end.
		phase2 = level / 3 % 6;
		// Marks every image id the map refers to, so the image cache can be trimmed to exactly
		// these.
		boolean[] found = new boolean[197];
		InputStream inp = null;
		DataInputStream stream;

		try
		{
			// Map resources 1.bin to 18.bin repeat, so level 18 loads 1.bin again.
			inp = this.midlet.getClass().getResourceAsStream("/spore/" +
					Integer.toString(1 + level % 18) + ".bin");
			stream = new DataInputStream(inp);
			// Header: width and height in pixels, background image id, tiled flag, fill colour,
			// then overlay id and an unused boolean.
			this.mapWidth = stream.readShort();
			this.mapHeight = stream.readShort();
			backgroundIndex = stream.readShort();
			tiledFlag = stream.readBoolean();
			backColor = stream.readInt();

			if (backgroundIndex != -1)
				found[backgroundIndex] = true;

			loadPhase();

			overlayIndex = stream.readShort();
			stream.readBoolean();

			if (overlayIndex != -1)
				found[overlayIndex] = true;

			// Object records: image id, animated flag, x and y; an id of -1 means no image.
			int[][] mapHits = new int[stream.readShort()][];
			this.objectSprites = new Sprite2[mapHits.length];
			SpriteSheet dasher = null;
			SpriteSheet bug = null;

			for (int i = 0; i < mapHits.length; i++)
			{
				short type = stream.readShort();
				short animated = stream.readShort();
				int x = stream.readShort();
				int y = stream.readShort();

				if (type != -1)
					found[type] = true;

				mapHits[i] = new int[3];
				mapHits[i][0] = type;
				mapHits[i][1] = x;
				mapHits[i][2] = y;

				// Objects get animation only in mode 0; all objects of type 23 share one
				// SpriteSheet, and all of type 72 share another.
				if (animated != 0 && mode == 0)
				{
					switch (type)
					{
						case 23:
							if (dasher == null)
								dasher = new SpriteSheet(151, 71);
							this.objectSprites[i] = new Sprite2(dasher);
							this.objectSprites[i].animMode = 3;
							break;
						case 72:
							if (bug == null)
								bug = new SpriteSheet(152, 72);
							this.objectSprites[i] = new Sprite2(bug);
							this.objectSprites[i].animMode = 3;
							break;
						default:
							break;
					}
				}
			}
			loadPhase();

			// Decoration records: image id, an unused short, x and y.
			int[][] obstacles = new int[stream.readShort()][];

			for (int i = 0; i < obstacles.length; i++)
			{
				short type = stream.readShort();
				/* Next value skipped. */
				stream.readShort();
				short x = stream.readShort();
				short y = stream.readShort();

				if (type != -1)
					found[type] = true;

				obstacles[i] = new int[3];
				obstacles[i][0] = type;
				obstacles[i][1] = x;
				obstacles[i][2] = y;
			}
			loadPhase();

			// Cached images this map does not use are dropped before the new ones load, so memory
			// from the old map can be reclaimed first.
			for (int i = 0; i < 197; i++)
			{
				if (this.flashImages[i] == null)
					continue;

				if (!found[i])
					this.flashImages[i] = null;
			}

			for (int i = 0; i < 197; i++)
			{
				if (this.flashImages[i] != null)
					continue;

				if (found[i])
					this.flashImages[i] = loadSporeImage(i);
			}
			loadPhase();

			// Rows become {image id, x, y, width, height}; an id of -1 gives a zero-size box.
			this.hitBoxes = new int[mapHits.length][];

			for (int i = 0; i < mapHits.length; i++)
			{
				if (mapHits[i] != null)
				{
					int width = 0;
					int height = 0;
					int index = mapHits[i][0];

					if (index != -1)
					{
						width = this.flashImages[index].getWidth();
						height = this.flashImages[index].getHeight();
					}
					this.hitBoxes[i] = new int[]
					{
						index, mapHits[i][1], mapHits[i][2], width, height
					};
				}
			}

			this.mapDecor = new int[obstacles.length][];
			for (int i = 0; i < obstacles.length; i++)
			{
				int width = 0;
				int height = 0;
				int index = obstacles[i][0];

				if (index != -1)
				{
					width = flashImages[index].getWidth();
					height = flashImages[index].getHeight();
				}
				this.mapDecor[i] = new int[]
				{
					obstacles[i][0], obstacles[i][1], obstacles[i][2], width, height
				};
			}
			loadPhase();
		}
		catch (IOException e)
		{
			// A read error is reported, but the palette is still applied afterwards.
			AppBase.reportError();
		}
		finally
		{
			try
			{
				if (inp != null)
					inp.close();
			}
			catch (IOException e)
			{
			}
		}
		int[] palette = readPalette(27 + phase2);
		controller.setColors(palette);
		loadPhase();
	}

	/**
	 * Handles unit events that create or remove message sprites.
	 */
	public final void handleEvent(Unit sender, int e, int arg)
	{
		int temp = 0;

		// Codes: 0 and 6 clear every slot (0 stops there, 6 then rebuilds the sender's), 1
		// rebuilds the sender's slots, 2 adds slot bit arg, 3 and 5 remove senders, 4 drops one
		// slot bit, 7 creates the cursor sprite.
		switch (e)
		{
			case 0:
			case 6:
				this.messages.removeAllElements();
				// Slot bits run from 1 << 0 to 1 << 11 for variants 0..9; clearSlot and createSlot
				// have no case for bit 512.
				for (int i = 0; i < 10; i++)
					for (int j = 0; j < 12; j++)
						this.clearSlot(1 << j, i);

				this.cursorSprite = null;
				if (e == 0)
					return;
				break;
			case 1:
				break;
			case 2:
				this.createSlot(arg, sender.variant);
				return;
			case 5:
				// Removes every registered unit of the sender's kind, then continues as event 3.
				for (int i = 0; i < this.messages.size(); i++)
				{
					Unit unit = (Unit) this.messages.elementAt(i);

					if (unit.kind == sender.kind)
						this.messages.removeElementAt(i--);
				}
				// falls through
			case 3:
				this.messages.removeElement(sender);
				// A slot survives only while some remaining unit of the sender's variant carries
				// its bit, and every other bit of that variant is cleared: sender flags 0x5 and a
				// remaining unit with 0x4 keep bit 4 and clear the rest, including bit 1. With no
				// units left only the sender's own bits are cleared.
				if (!this.messages.isEmpty())
				{
					for (int i = 0; i < messages.size(); i++)
					{
						Unit unit = (Unit) this.messages.elementAt(i);

						for (int j = 0; j < 12; j++)
							if (unit.variant == sender.variant)
								if ((unit.flags & (1 << j)) != 0)
									temp |= (1 << j);
					}
					for (int i = 0; i < 12; i++)
						if ((temp & (1 << i)) == 0)
							this.clearSlot(1 << i, sender.variant);
				}
				else
					for (int i = 0; i < 12; i++)
						if ((sender.flags & (1 << i)) != 0)
							this.clearSlot(1 << i, sender.variant);
				return;
			case 4:
				for (int i = 0; i < this.messages.size(); i++)
				{
					Unit unit = (Unit) this.messages.elementAt(i);

					// The bit survives when another unit of the same variant still has it.
					if (!unit.equals(sender) && unit.variant == sender.variant && (unit.flags & arg) != 0)
						return;
				}
				this.clearSlot(arg, sender.variant);
				return;
			case 7:
				if (cursorSprite == null)
					this.cursorSprite = new Sprite2(168, 66);
				return;
			default:
				return;
		}

		// Reached by events 1 and 6: one slot per flag bit of the sender, then the sender is
		// registered, appended without checking for an existing entry.
		for (int i = 0; i < 12; i++)
			if ((sender.flags & (1 << i)) != 0)
				this.createSlot(1 << i, sender.variant);
		this.messages.addElement(sender);
	}

	/**
	 * Nulls the sprites behind one slot bit for a variant; some bits own several arrays, e.g. 32
	 * clears wings, wing tips, legs and feet.
	 */
	private void clearSlot(int treat, int heart)
	{
		switch (treat)
		{
			case 1:
				this.hudSprites[heart] = null;
				return;
			case 2:
				this.shieldSprites[heart] = null;
				return;
			case 4:
				this.dartSprites[heart] = null;
				return;
			case 8:
				this.mouthSprites[heart] = null;
				this.mouthEndSprites[heart] = null;
				return;
			case 16:
				flameSprites[heart] = null;
				return;
			case 32:
				this.wingSprites[heart] = null;
				this.wingTipSprites[heart] = null;
				this.legSprites[heart] = null;
				this.footSprites[heart] = null;
				return;
			case 64:
				this.barsLeft[heart] = null;
				return;
			case 128:
				this.barsRight[heart] = null;
				this.barsShadow[heart] = null;
				return;
			case 256:
				this.tailSprites[heart] = null;
				// The shared tail marker goes only when the tail slot of every variant is empty.
				for (int i = 0; i < 10; i++)
				{
					if (tailSprites[i] != null)
						return;
					if (i == 9)
						this.tailMarkerSprite = null;
				}
				break;
			case 1024:
				this.hornSprites[heart] = null;
				return;
			case 2048:
				this.bodySprites[heart] = null;
				break;
			default:
				break;
		}
	}

	/**
	 * Creates the sprites behind one slot bit, tinted with the variant's palette from frameTables;
	 * a filled slot is left alone so repeated events do not restart its animation.
	 */
	private void createSlot(int treat, int heart)
	{
		int[] palette = this.frameTables[heart];

		switch (treat)
		{
			case 1:
				if (hudSprites[heart] == null)
				{
					hudSprites[heart] = new Sprite2(134, 39, palette);
					hudSprites[heart].animMode = 1;
					hudSprites[heart].frameDelay = 100;
					return;
				}
				break;
			case 2:
				if (shieldSprites[heart] == null)
				{
					shieldSprites[heart] = new Sprite2(133, 41, palette);
					shieldSprites[heart].animMode = 3;
					shieldSprites[heart].frameDelay = 250;
					return;
				}
				break;
			case 4:
				if (dartSprites[heart] == null)
				{
					dartSprites[heart] = new Sprite2(132, 45, palette);
					dartSprites[heart].animMode = 3;
					dartSprites[heart].frameDelay = 250;
					return;
				}
				break;
			case 8:
				// The pair is keyed on mouthEndSprites and both are created together.
				if (mouthEndSprites[heart] == null)
				{
					mouthSprites[heart] = new Sprite2(145, 53, palette);
					mouthEndSprites[heart] = new Sprite2(146, 54, palette);
					return;
				}
				break;
			case 16:
				if (flameSprites[heart] == null)
				{
					flameSprites[heart] = new Sprite2(138, 46, palette);
					return;
				}
				break;
			case 32:
				if (wingSprites[heart] == null)
				{
					wingSprites[heart] = new Sprite2(141, 51, palette);
					wingTipSprites[heart] = new Sprite2(144, 50, palette);
					legSprites[heart] = new Sprite2(143, 49, palette);
					footSprites[heart] = new Sprite2(142, 52, palette);
					return;
				}
				break;
			case 64:
				if (barsLeft[heart] == null)
				{
					barsLeft[heart] = new Sprite2(131, 40, palette);
					barsLeft[heart].animMode = 3;
					barsLeft[heart].frameDelay = 250;
					return;
				}
				break;
			case 128:
				if (barsRight[heart] == null)
				{
					barsRight[heart] = new Sprite2(140, 47, palette);
					barsRight[heart].animMode = 3;
					barsRight[heart].frameDelay = 250;
					barsShadow[heart] = new Sprite2(139, 48, palette);
					barsShadow[heart].animMode = 3;
					barsShadow[heart].frameDelay = 250;
					return;
				}
				break;
			case 256:
				if (tailSprites[heart] == null)
				{
					tailSprites[heart] = new Sprite2(136, 42, palette);
					tailSprites[heart].animMode = 0;
					tailSprites[heart].frameDelay = 250;
					// The shared tail marker is created once, with the first tail slot of any
					// variant.
					if (tailMarkerSprite == null)
					{
						tailMarkerSprite = new Sprite2(169, 69);
						tailMarkerSprite.frameDelay = 150;
						return;
					}
				}
				break;
			case 1024:
				if (hornSprites[heart] == null)
				{
					hornSprites[heart] = new Sprite2(135, 44, palette);
					hornSprites[heart].animMode = 3;
					hornSprites[heart].frameDelay = 250;
					return;
				}
				break;
			case 2048:
				if (bodySprites[heart] == null)
				{
					bodySprites[heart] = new Sprite2(137, 43, palette);
					bodySprites[heart].animMode = 3;
					bodySprites[heart].frameDelay = 250;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Draws four frames of a sprite around a point, turning with the frame counter.
	 */
	public final void drawOrbiters(Graphics g, Sprite2 sprite, int size, int x, int y)
	{
		// The phase advances each frame: the start angle moves by 16 and the frame index by 1,
		// repeating every four frames.
		int step = frameCounter % 4;
		int frame = 0 + step;
		// Example: frameCounter 6 gives step 2, start angle 224 and frames 2, 6, 10 and 14 for the
		// four orbiters, which sit 64 steps apart.
		int t = 192 + 16 * step & 0xff;
		int count = 4;

		do
		{
			// Offset is size times the table value, rounded by adding 128 before the fraction is
			// dropped.
			int tx = x + fromFixed(size * sinFixed(t) + 128);
			int ty = y + fromFixed(size * cosFixed(t) + 128);

			// The sprite shifts by half its height or width depending on the quarter it is in;
			// exactly on 0, 64, 128 and 192 the matching shift is skipped.
			if (t > 0 && t < 128)
				ty += sprite.height >> 1;
			else if (t != 0 && t != 128)
				ty -= sprite.height >> 1;

			if (t > 64 && t < 192)
				tx -= sprite.width >> 1;
			else if (t != 64 && t != 192)
				tx += sprite.width >> 1;
			sprite.draw(g, tx, ty, frame, 0, Graphics.HCENTER | Graphics.VCENTER);
			t = t + 64 & 0xff;
			frame += 4;
		} while (--count > 0);
	}

	/**
	 * Draws an edge arrow for a unit that is off screen.
	 */
	private void drawOffscreenMarker(Graphics g, Unit sender, int x, int y)
	{
		// A quarter of the unit's size is the margin by which it must be past an edge.
		int size = sender.size >> 2;
		int subY;
		int subX;

		// Every third frame the arrow moves 2 pixels inward, giving a pulse.
		if (frameCounter % 3 == 0)
		{
			subY = 2;
			subX = 2;
		}
		else
		{
			subY = 0;
			subX = 0;
		}
		// Top arrows sit below the controller's images so they do not cover the HUD.
		int sub2 = ((MenuScreen2) controller).leftImage.getHeight();
		int sub4 = controller.glowImage.getHeight() + 2;

		// Corners are tested before single edges; the frame passed picks the arrow: 6, 10, 2 and
		// 14 for corners, 12, 4, 0 and 8 for right, left, bottom and top. Nothing is drawn for a
		// unit inside the margins.
		if (x + size < 0 && y + size < sub2)
		{
			defaultSprite.draw(g, 0 + subX, sub2 + subY, 6, 0,
					Graphics.TOP | Graphics.LEFT);
		}
		else if (x - size > 240 && y + size < sub4)
		{
			defaultSprite.draw(g, 240 - defaultSprite.width - subX, sub4 + subY, 10, 0,
					Graphics.TOP | Graphics.LEFT);
		}
		else if (x + size < 0 && y - size > 320)
		{
			defaultSprite.draw(g, 0 + subX, 320 - defaultSprite.height - subY, 2, 0,
					Graphics.TOP | Graphics.LEFT);
		}
		else if (x - size > 240 && y - size > 320)
		{
			defaultSprite.draw(g, 240 - defaultSprite.width - subX, 320 - defaultSprite.height - subY, 14, 0,
					Graphics.TOP | Graphics.LEFT);
		}
		else if (x - size > 240)
		{
			defaultSprite.draw(g, 240 - defaultSprite.width - subX, y, 12, 0,
					Graphics.TOP | Graphics.LEFT);
		}
		else if (x + size < 0)
		{
			defaultSprite.draw(g, 0 + subX, y, 4, 0,
					Graphics.TOP | Graphics.LEFT);
		}
		else if (y - size > 320)
		{
			defaultSprite.draw(g, x, 320 - defaultSprite.height - subY, 0, 0,
					Graphics.TOP | Graphics.LEFT);
		}
		else if (y + size < 0 && x < ((MenuScreen2) controller).barLeft)
		{
			defaultSprite.draw(g, x, sub2 + subY, 8, 0,
					Graphics.TOP | Graphics.LEFT);
		}
		else if (y + size < 0 && x < ((MenuScreen2) controller).barRight)
		{
			defaultSprite.draw(g, x, sub2 + subY, 8, 0,
					Graphics.TOP | Graphics.LEFT);
		}
		else if (y + size < 0)
		{
			defaultSprite.draw(g, x, sub4 + subY, 8, 0,
					Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws a jittered line (zapper line).
	 */
	public final void drawJitteredLine(Graphics g, int x1, int y1, int x2, int y2)
	{
		// The line runs through its midpoint and two quarter points, each moved by -2..2 pixels at
		// random, so it changes shape every time it is drawn.
		int mx = ((x1 + x2) >> 1) + (randomBelow(5) - 2);
		int my = ((y1 + y2) >> 1) + (randomBelow(5) - 2);
		int qx1 = ((x1 + mx) >> 1) + (randomBelow(5) - 2);
		int qy1 = ((y1 + my) >> 1) + (randomBelow(5) - 2);
		int qx2 = ((mx + x2) >> 1) + (randomBelow(5) - 2);
		int qy2 = ((my + y2) >> 1) + (randomBelow(5) - 2);

		g.drawLine(x1, y1, qx1, qy1);
		g.drawLine(qx1, qy1, mx, my);
		g.drawLine(mx, my, qx2, qy2);
		g.drawLine(qx2, qy2, x2, y2);
	}

	/**
	 * Draws the background fill or image, then the map objects with their idle and triggered
	 * animations.
	 */
	private void drawBackground(Graphics g)
	{
		// The map layer scrolls at camera speed; the * 2 >> 1 factor is 1.
		int fdx = fromFixed(this.camera.x * 2 >> 1);
		int fdy = fromFixed(this.camera.y * 2 >> 1);

		if (this.backgroundIndex == -1)
		{
			g.setColor(this.backColor);
			g.fillRect(0, 0, 240, 320);
		}
		else
		{
			Image background = this.flashImages[this.backgroundIndex];

			if (this.tiledFlag)
			{
				// The first tile starts at or left of 0: fdx -30 with width 100 gives 30 and then
				// -70, so tiles sit at -70, 30, 130 and 230.
				int xpadding = -fdx % background.getWidth();
				int ypadding = -fdy % background.getHeight();

				if (xpadding > 0)
					xpadding = xpadding - background.getWidth();
				if (ypadding > 0)
					ypadding = ypadding - background.getHeight();

				do
				{
					int x = xpadding;

					do
					{
						g.drawImage(background, x, ypadding, Graphics.TOP | Graphics.LEFT);
						x = x + background.getWidth();
					} while (x < 240);
					ypadding = ypadding + background.getHeight();
				} while (ypadding < 320);
			}
			else
				g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		}

		// Map objects
		while (fdx < 0)
			fdx += this.mapWidth;
		while (fdy < 0)
			fdy += this.mapHeight;
		fdx = fdx % this.mapWidth;
		fdy = fdy % this.mapHeight;

		for (int i = 0; i < this.hitBoxes.length; i++)
		{
			// wrap picks the copy of each object nearest the view, so objects near the seam appear
			// on both sides.
			int screenX = wrap((this.hitBoxes[i][1] * 2 >> 1) - fdx + 120, this.mapWidth);
			int screenY = wrap((this.hitBoxes[i][2] * 2 >> 1) - fdy + 160, this.mapHeight);

			// An object is culled unless its image box overlaps the screen.
			if (screenX > -this.hitBoxes[i][3] && screenX < 240
					&& screenY > -this.hitBoxes[i][4]
					&& screenY < 320)
			{
				int type = this.hitBoxes[i][0];
				Sprite2 custom = this.objectSprites[i];

				// Standard obstacle
				if (type != -1)
					g.drawImage(flashImages[type], screenX,
							screenY, Graphics.TOP | Graphics.LEFT);

				// Animated object (switches between its frames)
				if (custom != null)
				{
					if (custom.lastFrameTime < this.currentTime)
					{
						// A triggered object plays through at 150 ms per frame; back at frame 0
						// with no stop frame it rests on frame 1 for 10 s.
						if (custom.triggered)
						{
							custom.update();
							if (custom.frame == 0 && custom.stopFrame == -1)
							{
								custom.frame = 1;
								custom.lastFrameTime = this.currentTime + 10000L;
								custom.triggered = false;
							}
							else
								custom.lastFrameTime = this.currentTime + 150L;
						}
						else
						{
							// An idle object shows frame 1 for 150 ms and returns to frame 0, with
							// a 1-in-75 chance per check of showing frame 1 again.
							if (custom.frame == 1)
							{
								custom.frame = 0;
								custom.lastFrameTime = this.currentTime + 150L;
							}
							else if (custom.frame == 0 && randomBelow(75) == 0)
							{
								custom.frame = 1;
								custom.lastFrameTime = this.currentTime + 150L;
							}
						}
					}
					custom.draw(g, screenX, screenY, custom.frame, 0, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	/**
	 * Tiles the image over the screen at 1.5 times camera speed; drawEffects calls it after the
	 * sprites are drawn.
	 */
	private void drawTiledImage(Graphics g, Image image)
	{
		int fw = image.getWidth();
		int fh = image.getHeight();
		int fdx = fromFixed(this.camera.x * 3 >> 1);
		int fdy = fromFixed(this.camera.y * 3 >> 1);
		int ypadding = -fdy % fh;

		if (ypadding > 0)
			ypadding = ypadding - fh;

		do
		{
			int x = -fdx % fw;

			if (x > 0)
				x = x - fw;

			do
			{
				g.drawImage(image, x, ypadding, Graphics.TOP | Graphics.LEFT);
				x = x + fw;
			} while (x < 240);
			ypadding = ypadding + fh;
		} while (ypadding < 320);
	}

	/**
	 * Decoration scrolls at 1.5 times camera speed, so its positions and wrap sizes are scaled by
	 * 1.5 too: a 400-pixel map wraps every 600 pixels.
	 */
	private void drawDecor(Graphics g)
	{
		int fdx = fromFixed(this.camera.x * 3 >> 1);
		int fdy = fromFixed(this.camera.y * 3 >> 1);
		int wrapWidth = mapWidth * 3 >> 1;
		int wrapHeight = mapHeight * 3 >> 1;

		while (fdx < 0)
			fdx += wrapWidth;
		while (fdy < 0)
			fdy += wrapHeight;
		fdx = fdx % wrapWidth;
		fdy = fdy % wrapHeight;

		for (int i = 0; i < this.mapDecor.length; i++)
		{
			int screenX = wrap((this.mapDecor[i][1] * 3 >> 1) - fdx + 120, wrapWidth);
			int screenY = wrap((this.mapDecor[i][2] * 3 >> 1) - fdy + 160, wrapHeight);

			if (this.mapDecor[i][0] != -1 && screenX > -this.mapDecor[i][3] && screenX < 240 && screenY > -this.mapDecor[i][4] && screenY < 320)
				g.drawImage(flashImages[this.mapDecor[i][0]], screenX, screenY, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Maps a difference to the nearer copy on a looping axis: length 1000 turns 700 into -300 and
	 * -600 into 400, while exactly 500 stays.
	 */
	private static int wrap(int difference, int mapLength)
	{
		if (difference < -(mapLength >> 1))
			difference += mapLength;
		else if (difference > mapLength >> 1)
			difference -= mapLength;
		return difference;
	}

	/**
	 * Each flag bit adds one layer in a fixed order; within each if/else chain only the first
	 * matching bit draws. State 5 passes 196766 (0x3009E): map background, sprites,
	 * controller.paintForeground, effects, popups, controller.paintBackground and the HUD.
	 */
	public final void renderLayers(Graphics g, int flags)
	{
		g.setClip(0, 0, 240, 320);

		if ((flags & 0x2) != 0)
			this.drawBackground(g);
		else if ((flags & 0x200000) != 0)
		{
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
		}
		else if ((flags & 0x100000) != 0)
			currentScreen.drawBackground(g);

		if ((flags & 0x2000) != 0)
			this.drawMessage(g);
		else if ((flags & 0x8000) != 0)
			this.drawTextPanel(g);

		if ((flags & 0x10) != 0)
		{
			this.drawSprites(g);
			// The followed unit is drawn after the others; in state 8 of mode 0 orbiters circle it
			// at twice its radius, clamped to 9..77.
			activeSprite.render(camera);

			if (state == 8 && mode == 0 && activeSprite.behavior != 0)
			{
				int playerX = fromFixed(activeSprite.position.x - camera.x);
				int playerY = fromFixed(activeSprite.position.y - camera.y);
				int orbitRadius = activeSprite.radius << 1;

				if (orbitRadius < 9)
					orbitRadius = 9;
				else if (orbitRadius > 77)
					orbitRadius = 77;

				this.drawOrbiters(g, this.highlightSprite, orbitRadius, playerX, playerY);
			}
		}

		if ((flags & 0x40) != 0)
			this.currentScreen.paintContent(g);
		if ((flags & 0x20000) != 0)
			this.controller.paintForeground(g);

		if ((flags & 0x4) != 0)
			this.drawEffects(g);
		else if ((flags & 0x40000) != 0)
			this.currentScreen.paintMessage(g);

		if ((flags & 0x10000) != 0)
			drawPopups(g);
		// A second drawSprites pass, which also moves the camera again.
		if ((flags & 0x4000) != 0)
			this.drawSprites(g);
		if ((flags & 0x100) != 0)
			this.controller.paintHud(g);

		if ((flags & 0x400) != 0)
			this.gameState.currentPage.paint(g);
		else if ((flags & 0x8) != 0)
			this.controller.paintBackground(g);
		else if ((flags & 0x200) != 0)
			this.drawTitleBox(g);
		else if ((flags & 0x20) != 0)
			this.drawOverlay(g);

		if ((flags & 0x800) != 0)
			this.drawScenery(g);
		if ((flags & 0x80) != 0)
			this.drawHud(g);

		if ((flags & 0x1000) != 0)
		{
			g.drawImage(this.backdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
			this.baseFont.drawString(g, this.strings[123], 120, 1, 1);
			this.controller.paintOverlay(g);
		}
		if ((flags & 0x80000) != 0)
			this.baseFont.drawString(g, this.strings[146], 120, 160, 33);

		// Notice drawn whenever the key sequence is complete in mode 0.
		if (this.savedStage == 6 && this.cheater && this.mode == 0)
		{
			g.setClip(0, 0, 240, 320);
			this.buttonSelect.drawString(g, "CHEATER!", 0, 320, 36);
		}

		// frameCounter counts rendered frames in state 5 or while animating, so everything keyed
		// to it follows the render rate.
		if (this.state == 5 || this.animating)
			this.frameCounter++;

		this.drawFlags = 0;
	}


	/**
	 * Round message over the map: a black strip of font height + 20 centred at y 160 and text
	 * centred around textAnchor, strings[171] in demo mode and strings[43] otherwise.
	 */
	private void drawMessage(Graphics g) {
		drawBackground(g);

		final int msgX = fromFixed(textAnchor.x);
		final int msgY = fromFixed(textAnchor.y);

		g.setClip(0, 0, 240, 320);

		// Dark strip for readability
		g.setColor(0x000000);
		g.fillRect(0, 160 - ((baseFont.height + 20) >> 1), 240, baseFont.height + 20);

		if (GameApp.demoMode) {
			int w = buttonOptions.stringWidth(strings[171]);
			buttonOptions.drawString(g, strings[171], msgX + ((240 - w) >> 1), msgY, 6);
		} else {
			int w = buttonOptions.stringWidth(strings[43]);
			buttonOptions.drawString(g, strings[43], msgX + ((240 - w) >> 1), msgY, 6);
		}
	}

	/**
	 * Shows strings[sequenceIndices[pendingIndex]] wrapped to the font's width, scrolling when it
	 * does not fit.
	 */
	private void drawTextPanel(final Graphics g) {
		g.drawImage(backgroundImage, 0, 0, 20);
		char[] text = buttonBack.wrapText(strings[sequenceIndices[pendingIndex]], buttonBack.wrapWidth);

		int yOffset = 1;
		int contentY = 160 - ((1 + buttonBack.lineHeight) >> 1);
		int h = 319 - baseFont.lineHeight;
		int visibleLines = h / buttonBack.lineHeight;
		int visibleHeight = visibleLines * buttonBack.lineHeight;

		// rowCount is the number of scroll positions: 20 lines of which 15 fit give 6 (indices
		// 0..5); text that fits when centred gives 1.
		if (!rowCountComputed) {
			int totalHeight = buttonBack.textHeight(text);

			if (contentY + (totalHeight >> 1) > 319 - baseFont.lineHeight)
				rowCount = totalHeight / buttonBack.lineHeight - visibleLines + 1;
			else
				rowCount = 1;
			rowCountComputed = true;
		}

		// Scrolling text is clipped to whole lines from the top with a bar at the right; otherwise
		// it is centred on the screen.
		if (rowCount > 1) {
			g.setClip(0, yOffset, 240, visibleHeight);
			buttonBack.drawChars(g, text, 116, yOffset - (scrollIndex * buttonBack.lineHeight), 17);
			drawScrollBar(g, yOffset, visibleHeight);
			g.setClip(0, 0, 240, 320);
		} else {
			buttonBack.drawChars(g, text, 120, contentY, 3);
		}
		drawBanner(g);
	}

	private void drawEffects(Graphics g) {
		// In play, frameCount2 loses 14 every 100 ms of game time and the player phase follows it:
		// 0 below 64, 5 otherwise.
		if (state == 5) {
			if (frameCount2 > 0) {
				if (currentTime - startTime > 100) {
					frameCount2 = Math.max(frameCount2 - 14, 0);
					startTime = currentTime;
				}
				if (frameCount2 < 64)
					player.phase = 0;
				else
					player.phase = 5;
			}
			// A hit fills the screen red for one frame, plays sound 8 unless timers[2] is still
			// running, vibrates 150 ms when display2.musicOn is set, then clears tookHit so each
			// hit shows once.
			if (player.tookHit) {
				g.setColor(0xff0000);
				g.fillRect(0, 0, 240, 320);
				if (player.timers[2] < currentTime)
					audioController.queueItem(8);
				if (display2.musicOn)
					display.vibrate(150);
				player.tookHit = false;
			}
		}
		// Overlay and decoration are painted over the sprites.
		if (overlayIndex != -1)
			drawTiledImage(g, flashImages[overlayIndex]);
		drawDecor(g);
	}

	private void drawSprites(Graphics g) {
		// The camera eases toward activeSprite first, so this frame's positions use the new
		// camera.
		updateCamera();
		Unit sprite;
		if (messageUntil > currentTime) {
			// The lightning chain is drawn on even frames only, which makes it flicker.
			if ((frameCounter & 1) == 0) {
				g.setColor(0xffff88);
				for (int i = 0; i < effects.size() - 1; i++) {
					Point from = (Point) effects.elementAt(i);
					Point to = (Point) effects.elementAt(i + 1);
					drawJitteredLine(g, fromFixed(from.x - camera.x), fromFixed(from.y - camera.y), fromFixed(to.x - camera.x), fromFixed(to.y - camera.y));
				}
			}
		} else {
			if (effects.size() > 0)
				effects.removeAllElements();
		}
		// Units are drawn from the end of the list to the start; removable ones and the followed
		// unit are skipped here.
		for (int i = sprites.size() - 1; i >= 0; i--) {
			sprite = (Unit) sprites.elementAt(i);
			if (!sprite.removable && !sprite.equals(activeSprite)) {
				// In play (mode 0, state 5), on-screen units and nearestAny get markers: an edge
				// arrow when the player has flag 0x400 and the unit is smaller, and orbiters
				// around nearestEnemy while no chase runs.
				if (mode == 0 && state == 5 && (sprite.aggressive || sprite.equals(nearestAny))) {
					final int dx = fromFixed(sprite.position.x - camera.x);
					final int dy = fromFixed(sprite.position.y - camera.y);
					if ((player.flags & 0x400) != 0 && sprite.size < player.size)
						drawOffscreenMarker(g, sprite, dx, dy);

					if (sprite.equals(nearestEnemy) && nearestEnemy.size < player.size && !chaseActive) {
						int r = sprite.radius << 1;
						if (r < 9)
							r = 9;
						Sprite2 mark = sprite != player.target ? cursorSprite3 : highlightSprite;
						drawOrbiters(g, mark, r, dx, dy);
					}
				}
				// Only units that placeSprite marked as on screen are rendered.
				if (sprite.aggressive)
					sprite.render(camera);
			}

		}

		// Advance transient sprites
		if (dialogSprite != null) {
			dialogSprite.update(currentTime);
			dialogOverlay.update(currentTime);
		}
		if (panelSprite != null)
			panelSprite.update(currentTime);
		if (fxSprite != null)
			fxSprite.update();
	}

	/**
	 * centerText wrapped to 228 pixels on a black band sized to the text, centred on textAnchor.
	 */
	private void drawTitleBox(Graphics g) {
		int x = fromFixed(textAnchor.x);
		int y = fromFixed(textAnchor.y);

		char[] wrappedText = buttonOptions.wrapText(centerText, 228);
		int height = buttonOptions.textHeight(wrappedText);

		g.setClip(0, 0, 240, 320);
		g.setColor(0x000000);
		g.fillRect(0, 160 - ((height >> 1) + 6), 240, height + 6 + 3);
		buttonOptions.drawChars(g, wrappedText, x + 120, y, 3);
	}

	/**
	 * State 2 shows introImage centred; state 3 shows outroImage at the top with the blinking
	 * banner.
	 */
	private void drawOverlay(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0x000000);

		if (state == 2 && introImage != null)
			g.drawImage(introImage, 120, 160, 3);
		else if (state == 3 && outroImage != null) {
			g.drawImage(outroImage, 120, 1, 17);
			drawBanner(g);
		}
	}

	/**
	 * Loading animation, drawn until the step count reaches the expected total; every part is
	 * placed relative to the bar position comboCount.
	 */
	private void drawScenery(Graphics g) {
		if (phaseTime < phaseLength + gauge) {
			g.setColor(0x000000);
			g.fillRect(0, 0, 240, 320);

			int baseX = comboCount;
			int carX;
			int offsetY;
			int offsetX;

			// The two earsXOffset points sit at angles 24 and -24, 7 units from the lead sprite,
			// and move with it.
			int earsXOffset = fromFixed(7 * sinFixed(24)) + baseX;
			int earsXOffset2 = fromFixed(7 * sinFixed(-24)) + baseX;
			offsetY = fromFixed(7 * cosFixed(24));
			int offsetY2 = fromFixed(7 * cosFixed(-24));
			roadSprite.draw(g, baseX, 160, roadSprite.frame, 0, 3);
			titleSprite.draw(g, earsXOffset, 160 + offsetY, 1, 0, 3);
			cursorSprite2.draw(g, earsXOffset, 160 + offsetY, 1, 0, 3);
			titleSprite.draw(g, earsXOffset2, 160 + offsetY2, 1, 0, 3);
			cursorSprite2.draw(g, earsXOffset2, 160 + offsetY2, 1, 0, 3);
			offsetX = fromFixed(sinFixed(0));
			offsetY = fromFixed(cosFixed(0));
			carX = baseX - loadingIcon.width;
			loadingIcon.draw(g, carX, 160, loadingIcon.frame, 0, 3);
			titleSprite.draw(g, carX + offsetX, 160 + offsetY, 4, 0, 3);
			cursorSprite2.draw(g, carX + offsetX, 160 + offsetY, 13, 0, 3);
			carX -= cloudSprite.width >> 1;
			cloudSprite.draw(g, carX, 160, cloudSprite.frame, 0, 3);
			titleSprite.draw(g, carX + offsetX, 160 + offsetY, 5, 0, 3);
			cursorSprite2.draw(g, carX + offsetX, 160 + offsetY, 13, 0, 3);

			if (strings[1] != null && display2.language != null)
				baseFont.drawString(g, strings[1], 119 + 1, 319, 33);

			// These sprites animate on real time because the game clock does not advance during
			// loading.
			long now = System.currentTimeMillis();

			cloudSprite.update(now);
			loadingIcon.update(now);

		}
	}

	private void drawHud(Graphics g) {
		g.setClip(0, 0, 240, 320);

		// Bar targets: top bar at 0 or fully above the screen, bottom bar with its bottom edge at
		// 320 or below it; moveTo runs only when the target changes.
		if (topBarHidden) {
			if (fromFixed(topBarPos.targetY) != 0)
				topBarPos.moveTo(0, 0, 3);
		} else {
			if (fromFixed(topBarPos.targetY) != -backdrop.getHeight())
				topBarPos.moveTo(0, -backdrop.getHeight(), 3);
		}

		if (bottomBarHidden) {
			if (fromFixed(bottomBarPos.targetY) != 320)
				bottomBarPos.moveTo(0, 320, 3);
		} else {
			if (fromFixed(bottomBarPos.targetY) != 320 + bottomBarImage.getHeight())
				bottomBarPos.moveTo(0, 320 + bottomBarImage.getHeight(), 3);
		}
		barScroller.advance(frameTime);
		topBarPos.step();
		bottomBarPos.step();

		// Recomputed after the move, so a caption change takes effect from the next frame.
		if (gameState.currentPage.captionId != 0)
			topBarHidden = true;
		else
			topBarHidden = false;

		int topBarY = fromFixed(topBarPos.y);

		// The top bar shows strings[146] while fireEnabled and the page caption otherwise; it is
		// skipped in states 6 and 7, on page mode 6 in state 4, and once fully hidden.
		if ((state != 4 || gameState.currentPage.mode != 6) && topBarY > -backdrop.getHeight() && state != 7 && state != 6) {
			g.drawImage(backdrop, 0, topBarY, 20);

			if (fireEnabled)
				baseFont.drawString(g, strings[146], 240 >> 1, 1 + topBarY, 1);
			else
				baseFont.drawString(g, strings[gameState.currentPage.captionId], 240 >> 1, 1 + topBarY, 1);
		}

		if (leftIcon != 6 || rightIcon != 6) {
			bottomBarHidden = true;

			if (state != 5 && state != 7 && state != 10 && state != 11)
				g.drawImage(bottomBarImage, 0, fromFixed(bottomBarPos.y), Graphics.BOTTOM | Graphics.LEFT);
			if (fireEnabled)
				buttonSprite.draw(g, 236, fromFixed(bottomBarPos.y) - 2, 2, 0, Graphics.BOTTOM | Graphics.RIGHT);
			else {
				// Icons above 6 come from the controller cast to LevelScreen, which must hold
				// then; frame (leftIcon - 6) * 3 - 1, so 7 gives 2 and 8 gives 5, uses
				// cursorSprite once player.actionTime has passed and keySprite before.
				if (leftIcon > 6) {
					LevelScreen level = (LevelScreen) controller;
					if (player.actionTime < currentTime)
						level.cursorSprite.draw(g, 4, fromFixed(bottomBarPos.y) - 2, ((leftIcon - 6) * 3) - 1, 0, Graphics.BOTTOM | Graphics.LEFT);
					else
						level.keySprite.draw(g, 4, fromFixed(bottomBarPos.y) - 2, ((leftIcon - 6) * 3) - 1, 0, Graphics.BOTTOM | Graphics.LEFT);
				} else if (leftIcon != 6)
					buttonSprite.draw(g, 4, fromFixed(bottomBarPos.y) - 2, leftIcon, 0, Graphics.BOTTOM | Graphics.LEFT);
				if (rightIcon != 6)
					buttonSprite.draw(g, 236, fromFixed(bottomBarPos.y) - 2, rightIcon, 0, Graphics.BOTTOM | Graphics.RIGHT);
			}
		} else
			bottomBarHidden = false;
	}

	/**
	 * Eases the screen centre toward activeSprite by a third of the x gap and a sixth of the y gap
	 * per call, so an x gap of 600 fixed units moves 200; state 8 aims the unit 120 pixels down
	 * instead of 160.
	 */
	private void updateCamera() {
		int targetX = camera.x + toFixed(240 >> 1);
		int targetY;

		if (state != 8)
			targetY = camera.y + toFixed(320 >> 1);
		else
			targetY = camera.y + toFixed(240 >> 1);

		if (activeSprite.position.x != targetX)
			camera.x += (activeSprite.position.x - targetX) / 3;
		if (activeSprite.position.y != targetY)
			camera.y += (activeSprite.position.y - targetY) / 6;

		// Mode 1 locks x to 0 and clamps y, applying the upper bound (1180 << 6) - toFixed(320)
		// last.
		if (mode == 1) {
			camera.x = 0;
			camera.y = Math.max(camera.y, 0);
			camera.y = Math.min(camera.y, (1180 << 6) - toFixed(320));
		}
	}

	/**
	 * Nothing is drawn before the first font exists unless paused; with the offscreen buffer the
	 * frame is copied, otherwise the layers in drawFlags are drawn straight to the screen.
	 */
	public final void paint(Graphics g) {
		if (baseFont == null && !paused)
			return;
		loaded = true;
		if (offscreenImage != null) {
			g.setClip(0, 0, 240, 320);
			g.drawImage(offscreenImage, 0, 0, 20);
		} else {
			graphics = g;
			renderLayers(graphics, drawFlags);
			drawFlags = 0;
		}
		loaded = false;
	}

	/**
	 * Steps 0 to 13 of the initial load, one per run loop pass; step 13 ends loading and steps
	 * without a case, such as 4, do nothing.
	 */
	private void runLoadStep() {

		switch (frameCount) {
		case 13:
			finishLoading();
			break;
		case 0:
			// Language priority: stored preference, then the Force-Locale or device-locale code
			// held in message, then the language attribute, then "" which reads ru.
			display2 = new GameData(this);
			display2.reset();
			display2.loadPrefs();

			System.out.println("Language = " + display2.language);

			if (!isLanguageSupported(display2.language)) {
				display2.language = null;
			}
			playerName = AppBase.getAttribute("language");
			if (playerName == null && display2.language == null) {
				message = AppBase.getAttribute("Force-Locale");
				String hint2 = message;

				// "auto-xx" tries the device locale first and falls back to xx: "auto-pt" gives pt
				// on an en-US device and tr on a tr-TR device.
				if (message != null && message.startsWith("auto-")) {
					message = System.getProperty("microedition.locale");

					if (message != null)
						message = message.substring(0, 2);
					if (!isLanguageSupported(message)) {
						message = hint2;

						message = message.substring(5);
					}
				}

				if (!isLanguageSupported(message))
					message = null;

				// With no usable forced code the device locale's first two letters are tried; a
				// forced "menu" leaves message null, so state 1 opens page 17 unless the language
				// attribute is set.
				if (message == null) {
					message = System.getProperty("microedition.locale");

					if (message != null)
						message = message.substring(0, 2);
				} else if (message.equals("menu"))
					message = null;

				if (!isLanguageSupported(message))
					message = null;

				if (message != null)
					message = message.substring(0, 2);
			}
			menuIndex = 0;

			if (isLanguageSupported(display2.language))
				loadLanguage(display2.language);
			else if (isLanguageSupported(message))
				loadLanguage(message);
			else if (isLanguageSupported(playerName))
				loadLanguage(playerName);
			else
				loadLanguage("");
			break;

		case 1:

			try {

				final InputStream is = midlet.getClass().getResourceAsStream("/spore/19.bin");
				final DataInputStream dis = new DataInputStream(is);
				// Each row is an int, two unsigned bytes and two unsigned shorts (10 bytes); a
				// read error leaves later rows null.
				damageTable = new int[51][];

				for (int i = 0; i < damageTable.length; ++i) {

					damageTable[i] = new int[7];
					damageTable[i][0] = dis.readInt();
					damageTable[i][1] = dis.readUnsignedByte();
					damageTable[i][2] = dis.readUnsignedByte();
					damageTable[i][3] = dis.readUnsignedShort();
					damageTable[i][4] = dis.readUnsignedShort();

					if ((i & 1) == 0) {
						loadPhase();
					}
				}
				dis.close();

			} catch (final IOException ex) {
			}

			break;

		case 2:
			display2.active = false;
			loadPhase();

			break;

		case 3: {

			backdrop = loadSporeImage(25);
			bottomBarImage = loadSporeImage(24);
			buttonSprite = new Sprite2(107, 85);

			loadPhase();

			topBarPos = new Point(0, -backdrop.getHeight());
			bottomBarPos = new Point(0, 320 + bottomBarImage.getHeight());
			loadPhase();
			gameState = new PageNavigator(this);

			controller = new MenuScreen2(this);

			loadPhase();

			initLayers();
		}
			break;
		case 4:
			break;
		case 5:
			loadPhase();
			System.out.println("loading tempLang " + tempLanguage);
			loadLanguage(tempLanguage);
			loadPhase();
			loadFonts();
			break;

		case 6:
			frameTables = new int[10][];
			for (int i = 0; i < 10; i++)
				frameTables[i] = readPalette(5 + i);

			player = new Unit(this, 0, 0, 0);
			loadPhase();

			defaultCode = encodeBoard(new Unit(this, 0, 0, 0));
			if (display2.nickname == null || display2.nickname == "")
				display2.nickname = defaultCode;
			if (display2.playerName == null || display2.playerName == "")
				display2.playerName = defaultCode;
			loadPhase();

			break;
		case 7:
			spriteSheet = new SpriteSheet(2, 93, readPalette(25));
			highlightSprite = new Sprite2(spriteSheet);
			loadPhase();
			break;
		case 8:
			try {

				final InputStream is = midlet.getClass().getResourceAsStream("/spore/20.bin");
				final DataInputStream dis = new DataInputStream(is);
				tileData = new byte[38][];

				for (int i = 0; i < tileData.length; ++i) {

					tileData[i] = new byte[19];
					for (int j = 0; j < 19; j++) {
						tileData[i][j] = dis.readByte();
					}

					if ((i & 1) == 0) {
						loadPhase();
					}
				}
				dis.close();

			} catch (final IOException ex) {
			}
			break;
		case 9:
			cursorSprite3 = defaultSprite;
			loadPhase();
			menuSheet = new SpriteSheet(114, 80);
			iconSprite = new Sprite2(menuSheet);
			loadPhase();

			panelSprite = new Sprite2(167, 68);
			panelSprite.frameDelay = 150;
			fxSprite = new Sprite2(153, 55);

			logoImage = loadSporeImage(12);
			loadPhase();

			for (int i = 0; i < 7; ++i)
				ornaments[i] = new Sprite2(159 + i, 58 + i);
			loadPhase();

			break;
		case 10:
			nameList = new Vector();
			nameScores = new Vector();
			loadPhase();
			if (!display2.loadStats()) {
				display2.initArrays();
				startLevel(2);
			}
			display2.loadCells();
			loadPhase();
			break;
		case 11:

			String tmpS;
			if ((tmpS = AppBase.getAttribute("ENABLE_TAF")) != null) {
				tafEnabled = tmpS.equals("true");
			}

			if ((tmpS = AppBase.getAttribute("NetworkFees-Text")) != null) {
				if (tmpS.equals("true")) {
					initialized = true;
				}
			}

			if ((tmpS = AppBase.getAttribute("MG_Impl")) == null) {
				loadComplete = false;
				gameOver = false;
			} else {
				if (tmpS.equals("static")) {
					loadComplete = true;
					gameOver = false;
				} else if (tmpS.equals("wap")) {
					loadComplete = false;
					gameOver = true;
				} else if (tmpS.equals("wapstatic")) {
					loadComplete = true;
					gameOver = true;
				} else {
					loadComplete = false;
					gameOver = false;
				}
			}

			loadPhase();
			productCount = 0;
			String products = AppBase.getAttribute("MG_PRODUCTS");
			char[] productCharList = null;
			if (products != null) {
				productCharList = products.toCharArray();
				for (int i = 0; i < productCharList.length; i++)
					if (productCharList[i] == ',' || i + 1 == productCharList.length)
						productCount++;
			}
			if (productCount != 0 && productCharList != null) {
				int last = 0;
				int index = 0;
				productTable = new String[productCount][];
				for (int i = 0; i < productCharList.length; i++) {
					if (productCharList[i] == ',' || i + 1 == productCharList.length) {

						int end = productCharList[i] == ',' ? i : i + 1;
						productTable[index] = new String[3];
						productTable[index][0] = AppBase.getAttribute("MG_BUYURI_" + String.valueOf(productCharList).substring(last, end));
						productTable[index][1] = AppBase.getAttribute("MG_CATURI_" + String.valueOf(productCharList).substring(last, end));
						productTable[index][2] = String.valueOf(productCharList).substring(last, end);
						if (productTable[index][0] != null && productTable[index][0].trim().length() == 0)
							productTable[index][0] = null;
						if (productTable[index][1] != null && productTable[index][1].trim().length() == 0)
							productTable[index][1] = null;
						index++;
						last = i + 1;
					}
				}

				// Drop products other than TET, SIM and HAP
				int deleted = 0;
				for (int i = 0; i < productTable.length;) {
					int start = i;
					boolean proceed;
					do {
						proceed = !productTable[i][2].equals("TET") && !productTable[i][2].equals("SIM") && !productTable[i][2].equals("HAP");
						if (proceed)
							deleted++;
						i++;
					} while (proceed && i < productTable.length);
					if (start + deleted < productTable.length)
						for (int j = start; j < productCount - deleted; j++)
							productTable[j] = productTable[j + deleted];
				}
				productCount -= deleted;
			}
			loadPhase();

			keypadChars = new char[11][];
			keypadChars[0] = new char[] { '0'};
			keypadChars[1] = new char[] { '1', '.', ',', '?', '!', '-', '\'', '`', '"', ':', ';', '+', '_', '=', '@', '#', '$', '%', '^', '&', '*', '(', ')', '{', '}', '[', ']', '<', '>', '/', '\\'};
			keypadChars[2] = new char[] { '2', 'A', 'B', 'C', 'a', 'b', 'c'};
			keypadChars[3] = new char[] { '3', 'D', 'E', 'F', 'd', 'e', 'f'};
			keypadChars[4] = new char[] { '4', 'G', 'H', 'I', 'g', 'h', 'i'};
			keypadChars[5] = new char[] { '5', 'J', 'K', 'L', 'j', 'k', 'l'};
			keypadChars[6] = new char[] { '6', 'M', 'N', 'O', 'm', 'n', 'o'};
			keypadChars[7] = new char[] { '7', 'P', 'Q', 'R', 'S', 'p', 'q', 'r', 's'};
			keypadChars[8] = new char[] { '8', 'T', 'U', 'V', 't', 'u', 'v'};
			keypadChars[9] = new char[] { '9', 'W', 'X', 'Y', 'Z', 'w', 'x', 'y', 'z'};
			keypadChars[10] = new char[] { ' '};
			loadPhase();
			gameState.initPages();

			break;

		case 12:
			audioController.loadItems();
			audioController.game = this;
			break;
		}
	}



   private void initLayers() {
      tileSheet = new SpriteSheet(2, 93);
      defaultSprite = new Sprite2(tileSheet);
      loadPhase();
      SpriteSheet hudSheet = new SpriteSheet(2, 93, readPalette(26));
      hudLayer = new Sprite2(hudSheet);
      loadPhase();
   }

   public final void updateGame() {
      int bestDist = 55;
      int bestAnyDist = Integer.MAX_VALUE;
      nearestEnemy = null;
      nearestAny = null;

      if (mode == 1) {

         // respawnTimer being nonzero marks active stealth. Clearing it makes the restore run once.
         if (stealthUntil < currentTime && player.respawnTimer != 0) {
            audioController.queueRelease(11);
            player.size = player.respawnTimer;
            player.respawnTimer = 0;
            player.updateArmOffsets();
            player.timers[11] = DEFEAT_FADE_FRAMES + currentTime;
            player.shake = 1;
         }

         if (spawnUntil > currentTime) {
            frameIndex = (frameIndex + 1) % 4;
         }

         if (chaseActive && alertUntil < currentTime) {
            state = 10;
            return;
         }
      } else if (mode == 0 && state == 5) {
         if ((player.flags & 0x400) != 0) {
            bestDist += 30;
         } else if ((player.flags & 0x200) != 0) {
            bestDist += 20;
         } else if ((player.flags & 0x100) != 0) {
            bestDist += 10;
         }
         bestDist *= bestDist;

         if (chaseUntil > currentTime) {
            player.hasDesiredAngle = false;
            if (player.target != null && !player.target.removable) {
               int angle = angleBetween(player.position, player.target.position);
               int angleDiff;
               // a zero angle is compared as a full turn
               if (Math.abs(angleDiff = player.targetAngle - (angle == 0 ? 256 : angle)) <= player.turnSpeed) {
                  player.targetAngle = angle;
               } else if ((angleDiff & 0xff) < 128) {
                  player.targetAngle -= player.turnSpeed;
               } else {
                  player.targetAngle += player.turnSpeed;
               }
            }
            player.targetAngle &= 0xFF;

            player.angle = player.targetAngle;

            if (frameCount4 > 0 && dirty) {
               chaseUntil = 0L;
               player.target = null;
               player.speed = Math.min(player.speed, player.maxSpeed);
            }
         } else {
            chaseUntil = 0L;
            player.target = null;
         }

         if (frameCount3 >= FrameListener.levelLimits[level]) {
            player.speed = player.maxSpeed;

            if (!chaseActive) {
               chaseActive = true;
               activeSprite = new Unit(this, 50, 0, 0);
               activeSprite.position = player.position.copy();
            }

            placeSprite(player);

            if (!player.aggressive) {
               state = 10;
               return;
            }
         }

         if (barsLeft[player.variant] != null || barsRight[player.variant] != null) {
            int barTarget = BAR_MAX_LENGTH
                  - Math.min(BAR_MAX_PERCENT, player.speed * BAR_MAX_PERCENT / player.maxSpeed) * (BAR_MAX_LENGTH / BAR_MAX_PERCENT);
            if (barsLeft[player.variant] != null && barsLeft[player.variant].frameDelay != barTarget) {
               barsLeft[player.variant].frameDelay += fromFixed(toFixed(barTarget - barsLeft[player.variant].frameDelay) / BAR_ANIM_DIVISOR);
            }
            if (barsRight[player.variant] != null && barsRight[player.variant].frameDelay != barTarget) {
               barsRight[player.variant].frameDelay += fromFixed(toFixed(barTarget - barsRight[player.variant].frameDelay) / BAR_ANIM_DIVISOR);
               barsShadow[player.variant].frameDelay = barsRight[player.variant].frameDelay;
            }
         }

         if (dartSprites[player.variant] != null
               && (player.flags & 4) != 0
               && player.actionTime < currentTime
               && dartSprites[player.variant].animMode == 0) {
            dartSprites[player.variant].animMode = 3;
            dartSprites[player.variant].lastFrameTime = currentTime;
         }

         if (player.timers[3] < currentTime && player.timers[3] != 0L) {
            audioController.queueRelease(17);
            player.timers[3] = 0L;
         }

         if (player.timers[2] < currentTime && player.timers[2] != 0L) {
            try {
               Thread.sleep(60L);
            } catch (Exception err) {
            }
            audioController.queueRelease(15);
            player.timers[2] = 0L;
         }

         if (player.timers[0] < currentTime && player.timers[0] != 0L) {
            audioController.queueRelease(18);
            player.timers[0] = 0L;
         }
      }

      int px = fromFixed(camera.x * 2 >> 1) % mapWidth;
      int py = fromFixed(camera.y * 2 >> 1) % mapHeight;
      if (px < 0) {
         px += mapWidth;
      }
      if (py < 0) {
         py += mapHeight;
      }

      int cx = px - WORLD_OFFSET_X;
      int cy = py - WORLD_OFFSET_Y;

      int spriteCount = sprites.size();
      for (int i = 0; i < spriteCount; ++i) {
         Unit sprite;
         sprite = (Unit) sprites.elementAt(i);

         if (sprite.target != null && sprite.target.removable) {
            sprite.target = null;
         }

         if (sprite.removable) {
            if (sprite.behavior != 18) {
               if (mode == 0) {
                  if (sprite.behavior == 13) {
                     frameCount3 = FrameListener.levelLimits[level];
                  } else if (sprite.behavior == 14) {
                     frameCount3 += FrameListener.levelLimits[level] / 18;

                     Unit owner = sprite.owner;
                     owner.companion = null;
                     owner.aimAngle--;

                     if (sprite.health <= 0) {
                        owner.health = owner.maxHealth;
                     }

                     owner.active = true;
                     owner.actionTime = currentTime + 3000L;
                     owner.target = player;
                     owner.targetDistance = 0;
                     owner.maxSpeed += 2;
                     owner.turnSpeed++;
                     sprite.spawnRing(4, -1);
                  }
               }

               sprites.removeElementAt(i--);
               --spriteCount;

               if (sprite.equals(activeSprite)) {
                  selectLast();
               }

               // respawning units come back at a random spot
               if ((sprite.flags & 0x1000) != 0) {
                  Unit spawned = new Unit(this, sprite.kind, randomBelow(mapWidth), randomBelow(mapHeight));
                  spawned.targetAngle = spawned.angle = randomBelow(256);
                  spawned.speed = spawned.maxSpeed;
                  sprites.addElement(spawned);
                  placeSprite(spawned);

                  if (spawned.aggressive) {
                     int angle = angleBetween(activeSprite.position, spawned.position);

                     spawned.position.x += (mapWidth >> 1) * sinFixed(angle);
                     spawned.position.y += (mapHeight >> 1) * cosFixed(angle);

                     placeSprite(spawned);
                  }

                  if (spawned.trail != null) {
                     for (int k = 0; k < spawned.trail.length; ++k) {
                        spawned.trail[k].x = spawned.position.x;
                        spawned.trail[k].y = spawned.position.y;
                     }
                  }
               }
            } else if ((sprite.flags & 0x1000) != 0) {
               sprite.removable = false;
               sprite.targetAngle = sprite.angle = randomBelow(256);
               sprite.position.x = toFixed(randomBelow(mapWidth));
               sprite.position.y = toFixed(randomBelow(mapHeight));
               placeSprite(sprite);
            } else {
               sprites.removeElementAt(i--);
               --spriteCount;

               if (sprite.equals(activeSprite)) {
                  selectLast();
               }

               state = 10;
               chaseActive = true;
            }
         } else {
            sprite.fleeing = false;
            if (mode == 0 && sprite.behavior != 0) {
               if ((sprite.flags & 0x2000) == 0) {
                  int dx = fromFixed(sprite.position.x - player.position.x);
                  int dy = fromFixed(sprite.position.y - player.position.y);
                  int distSq = dx * dx + dy * dy;

                  if (frameCount2 < 64
                        && sprite.size < player.size) {
                     if (distSq < bestDist) {
                        bestDist = distSq;
                        nearestEnemy = sprite;
                     }

                     if (distSq < bestAnyDist) {
                        bestAnyDist = distSq;
                        nearestAny = sprite;
                     }
                  }
               }

               if (chaseActive && sprite.behavior == 12 && sprite.owner != null) {
                  sprite.active = true;
               }
            }
         }
      }

      int spriteCount2 = sprites.size();
      for (int i = 0; i < spriteCount2; ++i) {
         Unit sprite = (Unit) sprites.elementAt(i);
         boolean frozen = false;

         if (mode == 1) {
            switch (sprite.behavior) {
               case 0:
                  break;
               case 23:
               case 24:
                  if (rushUntil > currentTime
                        && (sprite.kind == 42 || spawnLimit == -1)) {
                     if (sprite.position.targetX != player.position.x || sprite.position.targetY != player.position.y) {
                        if (sprite.position.travelTime == 0L) {
                           sprite.position.start(fromFixed(player.position.x), fromFixed(player.position.y), 910L, currentTime);
                        } else {
                           sprite.position.followTarget(player.position, currentTime);
                        }
                     }
                     sprite.position.advance(currentTime);
                  }
                  break;
               default:
                  if ((sprite.mode != 1 && !chaseActive) || --sprite.size != 0) {
                     break;
                  }
                  sprite.removable = true;

                  if (sprite.mode == 1) {
                     bonusPoints += 1000L;
                     display2.addStat(3, 1, sprite.kind);

                     Point pos = sprite.position.copy();
                     int offX = 15 * sinFixed(192);
                     int offY = 15 * cosFixed(192);
                     pos.moveTo(fromFixed(sprite.position.x + offX), fromFixed(sprite.position.y + offY), 25);
                     addPopup(2, Integer.toString(FrameListener.pointTable[sprite.kind - 38]), pos, buttonBack);
                  }
                  continue;
            }
         }
         if (freezeUntil > currentTime
               && sprite.behavior != 0
               && sprite.behavior != 23
               && sprite.behavior != 12
               && frameCounter % 4 != 0) {
            frozen = true;
         }

         if (!frozen) {
            if (!sprite.equals(player)
                  && (sprite.timers[0] > currentTime
                  || sprite.timers[5] > currentTime)
                  && (frameCounter & 1) == 0) {
               sprite.speed = 2;

               if (sprite.timers[3] < currentTime) {
                  sprite.targetAngle = (sprite.targetAngle + (randomBelow(64) - 32)) & 255;
                  sprite.angle = (sprite.angle + (randomBelow(64) - 32)) & 255;
               }
            }

            sprite.update(1);
         }
         if (mode == 0 && (sprite.flags & 0x2000) == 0) {
            checkTiles(sprite, cx, cy);
         }
         for (int j = i + 1; j < spriteCount2; ++j) {
            Unit other = (Unit) sprites.elementAt(j);
            if (!(mode == 0 && !other.aggressive) && !other.removable) {
               resolveCollision(sprite, other, spriteCount2);
            }
         }
         if (activeSprite.aggressive || sprite.equals(activeSprite)) {
            placeSprite(sprite);
         }
      }
   }

   private void resolveCollision(Unit sprite, Unit spawned, int spriteCount) {
      // Contact means the distance is below the sum of both radii.
      int radiusSum = spawned.radius + sprite.radius;
      int dx = fromFixed(sprite.position.x - spawned.position.x);
      int dy = fromFixed(sprite.position.y - spawned.position.y);
      int distSq = dx * dx + dy * dy;

      // an overflowed distance just slows both units down
      if (dx * dx >= 0 && dy * dy >= 0 && distSq >= 0) {
         int dist;
         int gap;
         if ((gap = (dist = fromFixed(fixedSqrt(distSq))) - radiusSum) < 200 || sprite.target == spawned || spawned.target == sprite) {
            sprite.considerTarget(spawned, gap);
            spawned.considerTarget(sprite, gap);
         }
         if (dist < radiusSum) {
            sprite.onCollide(spawned);
            spawned.onCollide(sprite);

            if (mode != 1) {
               if (chaseActive && bodiesOnLayer(sprite, spawned, 0) && !bodiesOnLayer(sprite, spawned, 16)
                     && !bodiesOnLayer(sprite, spawned, 1)) {
                  Unit spawned4 = sprite.equals(player) ? spawned : sprite;
                  spawned4.takeHit(DAMAGE_VS_DRAGON);
                  return;
               }

               if (bodiesOnLayer(sprite, spawned, 7)) {
                  if (!bodiesOnLayer(sprite, spawned, 12)) {
                     collideBodies(sprite, spawned, distSq, dx, dy);
                     return;
                  }
               } else {
                  Unit spawned2 = null;
                  Unit spawned3 = null;
                  boolean handled = false;
                  boolean touchSprite2 = false;

                  if (sprite.behavior != spawned.behavior) {
                     if (sprite.size > spawned.size) {
                        spawned2 = sprite;
                        spawned3 = spawned;
                     } else if (sprite.size < spawned.size) {
                        spawned2 = spawned;
                        spawned3 = sprite;
                     } else if (sprite.equals(player) && spawned == player.target) {
                        spawned2 = player;
                        spawned3 = spawned;
                     } else {
                        if (sprite.equals(player) || spawned.equals(player)) {
                           spawned2 = sprite.equals(player) ? spawned : sprite;
                           spawned3 = sprite.equals(player) ? sprite : spawned;
                           touchSprite2 = true;
                        }
                        handled = true;
                     }
                  } else {
                     handled = true;
                  }

                  if (handled) {
                     collideBodies(sprite, spawned, distSq, dx, dy);
                  }

                  // on attack contact
                  if (spawned2 != null && spawned3 != null) {
                     if ((spawned2.behavior == 17 && spawned3.behavior == 1)
                           || (spawned2.behavior == 13 && spawned3.behavior == 14)
                           || (spawned2.behavior == 13 && spawned3.behavior == 1)
                           || (spawned3.behavior == 9)
                           || (spawned3.behavior == 12)
                           || (spawned2.behavior == spawned3.behavior)) {
                        spawned2 = null;
                     } else if (spawned3.behavior == 13
                           && spawned3.aimAngle > 0) {
                        if (spawned2.behavior == 0) {
                           Unit tmp = spawned2;
                           spawned2 = spawned3;
                           spawned3 = tmp;
                        } else {
                           spawned3 = null;
                        }
                     } else if (spawned3.behavior == 15
                           && (spawned3.flags & 0x10) != 0) {
                        if (spawned2.equals(player)) {
                           chaseUntil = 0L;
                           exitRequested = false;
                        }
                        collideBodies(spawned2, spawned3, distSq, dx, dy);
                        spawned3 = null;
                     } else if (spawned2.behavior == 11
                           && spawned2.mode == 2) {
                        spawned3.takeHit(spawned2.damage);
                        collideBodies(spawned2, spawned3, distSq, dx, dy);
                        spawned2.mode = 0;
                        spawned2.speed = 2;
                     } else if (spawned2.behavior == 10
                           && spawned3.behavior == 11
                           && spawned3.mode == 2) {
                        spawned2.takeHit(spawned3.damage);
                        collideBodies(spawned2, spawned3, distSq, dx, dy);
                        spawned2.timers[5] = currentTime + 2500L;
                     } else if (bodiesOnLayer(spawned2, spawned3, 16)) {
                        spawned2.onCollide(spawned3);
                        spawned3.onCollide(spawned2);
                        spawned2 = null;
                        spawned3 = null;
                     }
                  }

                  if (spawned2 != null && spawned3 != null) {
                     if (spawned3.behavior == 0) {
                        boolean checkDirection = true;
                        int angle = angleBetween(player.position, spawned2.position);
                        int angle1;
                        if ((angle1 = 255 & (player.angle - angle)) < 64 || angle1 > 192) {
                           int counterDamage = 0;

                           if (player.timers[6] > currentTime) {
                              counterDamage += 4;
                              spawned2.setTimer(5, 2500);
                              audioController.queueItem(6);
                           }

                           if (player.timers[7] > currentTime) {
                              counterDamage += 10;

                              if (player.timers[6] <= currentTime) {
                                 audioController.queueItem(6);
                              }
                           }

                           if (counterDamage > 0) {
                              if (spawned2.behavior == 10) {
                                 counterDamage = 1;
                              }
                              spawned2.takeHit(counterDamage);
                              player.range <<= 1;
                              collideBodies(spawned2, player, distSq, dx, dy);
                              player.range >>= 1;
                              spawned2.angle = spawned2.targetAngle;
                              player.angle = player.targetAngle;

                              checkDirection = false;
                           }
                        }

                        if (checkDirection && !touchSprite2) {
                           if (spawned2.behavior != 6 || spawned2.cycle != 0) {
                              player.takeHit(Math.max(1, Math.min(12, spawned2.size / 9)));
                           }
                           if (spawned2.behavior == 11
                                 && player.timers[3] > currentTime) {
                              spawned2.takeHit(damageTable[34][2]);
                              spawned2.mode = 0;
                              spawned2.setTimer(5, 2500);
                           }
                           if ((player.flags & 0x10) != 0) {
                              player.timers[9] = currentTime + 3000L;
                              spawned2.takeHit(4);
                              player.range <<= 4;
                              player.velocity.x = fixedMultiply(2560, sinFixed(player.targetAngle));
                              player.velocity.y = fixedMultiply(2560, cosFixed(player.targetAngle));
                              collideBodies(spawned2, player, distSq, dx, dy);
                              player.range >>= 4;
                              spawned2.angle = spawned2.targetAngle;
                              player.angle = player.targetAngle;
                           }
                        }
                        if (player == spawned2.target
                              && spawned2.kind != 27) {
                           spawned2.speed = 2;
                           return;
                        }
                     } else {
                        if (spawned3.behavior == 18) {
                           spawned3.takeHit(Math.max(1, Math.min(12, spawned2.size / 9)));
                           return;
                        }
                        if (!touchSprite2) {
                           if (spawned2.behavior == 0) {
                              if (spawned2.target == spawned3) {
                                 spawned2.target = null;
                              }

                              display2.addStat(0, 1, spawned3.size);

                              if (!display2.autoSave
                                    && level < 3
                                    && chaseUntil < currentTime) {
                                 hideUntil = currentTime + 2000L;
                              } else if (chaseUntil > currentTime) {
                                 display2.autoSave = true;
                                 hideUntil = 0L;
                              }

                              if (level != 14) {
                                 frameCount3++;
                              }

                              if (alertUntil > currentTime && frameCount4 > 0) {
                                 frameCount4++;

                                 if (frameCount4 > bestStreak) {
                                    bestStreak = frameCount4;
                                    display2.addStat(2, frameCount4, frameCount4);
                                 }
                                 Point pos = player.position.copy();
                                 int offX = 40 * (sinFixed(128 + player.targetAngle) + 128);
                                 int offY = 40 * (cosFixed(128 + player.targetAngle) + 128);
                                 pos.moveTo(fromFixed(player.position.x + offX), fromFixed(player.position.y + offY), 25);
                                 Font font;
                                 if (frameCount4 < 5) {
                                    font = buttonBack;
                                 } else if (frameCount4 < 10) {
                                    font = buttonStart;
                                 } else {
                                    font = buttonDown;
                                 }
                                 addPopup(0, Integer.toString(frameCount4), pos, font);
                              } else {
                                 frameCount4 = 1;
                              }

                              if (player.size < 65) {
                                 int scale;
                                 scale = Math.max(1, spawned3.size / 3);
                                 int streakBonus;
                                 streakBonus = frameCount4 * fromFixed(toFixed(scale) / 20);
                                 scale += streakBonus;
                                 coins += scale;
                              }

                              if (coins >= player.size) {
                                 coins -= player.size;
                                 player.timers[11] = DEFEAT_FADE_FRAMES + currentTime;
                                 player.shake = 1;
                                 player.size = Math.min(65, player.size + 14);
                                 player.updateArmOffsets();
                                 audioController.queueItem(7);
                              }

                              if (frameCount4 > 1
                                    && frameCount3 < FrameListener.levelLimits[level]) {
                                 alertUntil = currentTime + ALERT_DURATION_MS;
                              } else if (frameCount3 == FrameListener.levelLimits[level]) {
                                 alertUntil = currentTime + ALERT_EXPIRY_MS;
                              }

                              audioController.queueItem(1);

                              Unit nextTarget = null;

                              if (exitRequested) {
                                 int range = 55;
                                 if ((player.flags & 0x200) != 0) {
                                    range += 20;
                                 } else if ((player.flags & 0x100) != 0) {
                                    range += 10;
                                 }

                                 int rangeSq = range * range;
                                 // The search covers the spriteCount entries passed in by the caller.
                                 for (int k = 0; k < spriteCount; k++) {
                                    Unit candidate = (Unit) sprites.elementAt(k);

                                    if (!candidate.equals(player)
                                          && !candidate.equals(spawned3)
                                          && !candidate.removable
                                          && candidate.size < player.size
                                          && (candidate.flags & 0x2000) == 0) {
                                       int candX = fromFixed(candidate.position.x - player.position.x);
                                       int candY = fromFixed(candidate.position.y - player.position.y);
                                       int candDistSq;
                                       if ((candDistSq = candX * candX + candY * candY) < rangeSq) {
                                          nextTarget = player.target = candidate;
                                          rangeSq = candDistSq;
                                       }
                                    }
                                 }
                              }

                              if (nextTarget == null) {
                                 chaseUntil = 0L;
                                 player.target = null;
                                 player.speed /= 3;
                                 exitRequested = false;
                              }
                           } else if (spawned2.behavior == 18) {
                              int scale = Math.max(1, spawned3.size >> 2);

                              if ((spawned2.flags & 0x400) != 0) {
                                 scale += 5;
                              } else if ((spawned2.flags & 0x200) != 0) {
                                 scale++;
                              }

                              if (spawned2.aggressive && !chaseActive) {
                                 audioController.queueItem(1);
                              }

                              spawned2.health = Math.min(spawned2.maxHealth, spawned2.health + scale);
                           }

                           if (spawned2.kind != spawned3.kind) {
                              if (spawned3.kind == 28) {
                                 spawned3.onCollide(spawned2);
                              }

                              spawned3.removable = true;

                              if (spawned3.timers[3] > currentTime) {
                                 spawned2.setTimer(0, 10000);
                                 Point pos = sprite.position.copy();
                                 int offX = 15 * sinFixed(192);
                                 int offY = 15 * cosFixed(192);
                                 pos.moveTo(fromFixed(sprite.position.x + offX), fromFixed(sprite.position.y + offY), 25);
                                 addPopup(2, strings[151], pos, buttonDown);
                              }

                              if (spawned3.equals(activeSprite)) {
                                 activeSprite = spawned2;
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
         return;
      }
      sprite.speed = 2;
      spawned.speed = 2;
   }



    /**
     * Finds the closest other unit within the given squared distance; each set bit of
     * {@code collisionChecks} excludes one kind of candidate.
     */
    public final Unit findNearest(Unit from, int minDistanceSq, int collisionChecks)
    {
        Unit nearest = null;
        int count = sprites.size();

        for (int i = 0; i < count; ++i) {
            Unit sprite = (Unit) this.sprites.elementAt(i);
            if (!sprite.equals(from) && !sprite.removable && ((collisionChecks & 1) == 0 || sprite.behavior != 0)) {
                if ((collisionChecks & 2) == 0 || sprite.kind != 36) {
                    if ((collisionChecks & 4) == 0 || sprite.kind != 37) {
                        if ((collisionChecks & 8) == 0 || sprite.size <= from.size) {
                            if ((collisionChecks & 16) == 0 || sprite.timers[0] <= this.currentTime) {
                                if ((collisionChecks & 32) == 0 || sprite.timers[1] <= this.currentTime) {
                                    if ((sprite.flags & 8192) == 0 || sprite.behavior == 13) {
                                        int dx = fromFixed(sprite.position.x - from.position.x);
                                        int dy = fromFixed(sprite.position.y - from.position.y);
                                        int distance;
                                        if ((distance = dx * dx + dy * dy) < minDistanceSq) {
                                            nearest = sprite;
                                            minDistanceSq = distance;
                                        }
                                    }

                                }
                            }
                        }
                    }
                }
            }
        }

        return nearest;
    }

    public final void addPopup(int sign, String text, Point position, Font font)
    {
        Object[] popup = new Object[4];
        popup[0] = new Integer(sign);
        popup[1] = text;
        popup[2] = position;
        popup[3] = font;
        this.pendingItems.addElement(popup);
    }

    private void drawPopups(Graphics g)
    {
        for (int index = 0; index < this.pendingItems.size(); ++index) {
            Object[] popup;
            int value = ((Integer) (popup = (Object[]) this.pendingItems.elementAt(index))[0]).intValue();
            String text = (String) popup[1];
            Point position = (Point) popup[2];
            Font font = (Font) popup[3];
            if (position.status == 1) {
                this.pendingItems.removeElementAt(index--);
            } else {
                int anchor;
                if (value == 0) {
                    if (index == this.pendingItems.size() - 1) {
                        String suffix = "";
                        if (Integer.parseInt(text) >= 15) {
                            suffix = "!!";
                        }

                        text = new StringBuffer().append(text).append(this.strings[44]).append(suffix).toString();
                    }

                    text = new StringBuffer().append("+").append(text).toString();
                    anchor = 36;
                } else {
                    anchor = 3;
                }
                font.drawString(g, text, fromFixed(position.x - this.camera.x), fromFixed(position.y - this.camera.y), anchor);
                position.step();
            }
        }
    }

    private void checkTiles(Unit unit, int xOffset, int yOffset)
    {
        int x = fromFixed(unit.position.x - this.camera.x) % mapWidth;
        int y = fromFixed(unit.position.y - this.camera.y) % mapHeight;

        if (x < 0) {
            x += mapWidth;
        }

        if (y < 0) {
            y += mapHeight;
        }

        for (int index = 0; index < this.hitBoxes.length; ++index) {
            Sprite2 sprite;
            if ((sprite = this.objectSprites[index]) != null) {
                int[] hitBox;
                int itemX = ((hitBox = this.hitBoxes[index])[1] * 2 >> 1) - xOffset;
                int itemY = (hitBox[2] * 2 >> 1) - yOffset;
                int width = hitBox[3];
                int height = hitBox[4];
                // Only the inner half of the box counts as a hit
                if (x + unit.radius > itemX + (width >> 2) && x - unit.radius < itemX + width - (width >> 2) && y + unit.radius > itemY + (height >> 2) && y - unit.radius < itemY + height - (height >> 2)) {
                    if (sprite.lastFrameTime < this.currentTime) {
                        sprite.triggered = true;
                    }

                    if (sprite.frame == sprite.frameCount - 1) {
                        if (unit.behavior == 1) {
                            if ((unit.flags & 4096) != 0) {
                                unit.removable = true;
                            }
                        } else {
                            unit.takeHit(15);
                        }
                    }
                }
            }
        }
    }

    public final void drawBanner(Graphics g)
    {
        if (this.bannerUntil > frameTime) {
            this.baseFont.drawString(g, this.strings[124], 120, 319, 33);
        } else if (this.bannerUntil < frameTime - 800L) {
            this.bannerUntil = frameTime + 800L;
        }

    }

    public final void run()
    {
        repaint();
        serviceRepaints();
        setFullScreenMode(true);

        while (true) {
            while (this.running) {
                if (this.needsRestart) {
                    this.midlet.thread = null;
                    return;
                }

                if (this.resizePending) {
                    setFullScreenMode(false);
                    serviceRepaints();
                    setFullScreenMode(true);
                    serviceRepaints();
                    this.resizePending = false;

                    try {
                        Thread.sleep(20L);
                    } catch (Exception ignored) {
                    }
                }

                if (this.state == 1 && this.baseFont == null) {
                    this.offscreenImage = Image.createImage(240, 320);
                    this.graphics = this.offscreenImage.getGraphics();
                    this.baseFont = new Font(11, 86,
                            "\u00a9\u00b4\u00c1\u00c7\u00c9\u00cd\u00d3\u00d6\u00da\u00dc\u00dd\u00e0\u00e1\u00e2\u00e3\u00e7\u00e9\u00ea\u00ed\u00f1\u00f3\u00f5\u00f6\u00fa\u00fc\u00fd\u0104\u0105\u0106\u0107\u010c\u010d\u010f\u0118\u0119\u011a\u011b\u011e\u011f\u0130\u0131\u0141\u0142\u0143\u0144\u0147\u0148\u0158\u0159\u015a\u015b\u015e\u015f\u0160\u0161\u0165\u016f\u0179\u017a\u017b\u017c\u017d\u017e\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f\u2018\u2019\u201d\u201e\u2026\u2122!\"#%&'()*,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz\u00b9\u00b2",
                            -1, readPalette(4));
                    this.baseFont.wrapWidth = 218;
                    this.buttonDown = new Font(11, 86,
                            "\u00a9\u00b4\u00c1\u00c7\u00c9\u00cd\u00d3\u00d6\u00da\u00dc\u00dd\u00e0\u00e1\u00e2\u00e3\u00e7\u00e9\u00ea\u00ed\u00f1\u00f3\u00f5\u00f6\u00fa\u00fc\u00fd\u0104\u0105\u0106\u0107\u010c\u010d\u010f\u0118\u0119\u011a\u011b\u011e\u011f\u0130\u0131\u0141\u0142\u0143\u0144\u0147\u0148\u0158\u0159\u015a\u015b\u015e\u015f\u0160\u0161\u0165\u016f\u0179\u017a\u017b\u017c\u017d\u017e\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f\u2018\u2019\u201d\u201e\u2026\u2122!\"#%&'()*,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz\u00b9\u00b2",
                            -1, readPalette(0));
                    this.buttonDown.wrapWidth = this.baseFont.wrapWidth;
                    this.buttonOptions = new Font(73, 88,
                            "\u00b4\u00c1\u00c3\u00c7\u00c9\u00cd\u00d3\u00da\u00dd\u0104\u0106\u010c\u0118\u011a\u011e\u0130\ufefc\u0141\u0143\u0147\u0158\u015e\u0160\u0179\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042b\u042c\u042d\u042e\u042f!\"%'(),-.0123456789:ABCDEFGHIJKLMNOPQRSTUVWYZ",
                            0);
                    this.buttonOptions.wrapWidth = this.baseFont.wrapWidth;
                    this.titleSprite = new Sprite2(116, 79);
                    this.cursorSprite2 = new Sprite2(115, 76);
                    this.gauge = 16;
                    startLoading(164);
                }

                if (this.state == 0) {
                    ++this.frameCount;
                    switch (this.currentScreen2) {
                        case 0:
                        case 164:
                            runLoadStep();
                            break;
                        case 17:
                            stepOptions();
                            break;
                        case 33:
                            stepMenu();
                            break;
                        case 56:
                            stepLoading();
                            break;
                        case 107:
                            stepGame();
                            break;
                    }

                    if (this.state == this.currentState) {
                        handleKeys();
                    }
                } else {
                    if (this.menuOpen && fireEnabled) {
                        controller.onPause();
                    }

                    if (this.currentState != this.state) {
                        if (this.currentState != 13 && this.state != 13) {
                            this.controller.onStateChange(this.currentState);
                            this.controller.onTransition(this.state);
                        }

                        this.drawFlags = 0;
                        if (this.state != 4 && this.state != 0 && this.state != 13) {
                            this.lastInput = -1;
                        }

                        if (this.state == 7) {
                            gameState.currentPage = new ListScreen(this, (short) 6, (short) 1);
                        } else if (this.state != 4 && this.state != 6 && this.state != 5 && this.state != 8 && this.state != 13) {
                            gameState.currentPage = new ListScreen(this, (short) 6, (short) 6);
                        }

                        this.currentState = this.state;
                    } else {
                        if (this.state == 0) {
                            continue;
                        }

                        // Advance the game clock only once a full frame interval has passed
                        frameDelta = lastFrameTime - frameTime;
                        lastFrameTime = System.currentTimeMillis();
                        if (frameDelta < 66L) {
                            continue;
                        }

                        frameTime += frameDelta;
                        this.leftIcon = gameState.currentPage.leftSoftKey;
                        this.rightIcon = gameState.currentPage.rightSoftKey;
                        switch (this.state) {
                            case 1:
                                setState(4);
                                if (this.playerName == null && this.message == null && (this.display2.language == null || this.display2.language.length() == 0)) {
                                    gameState.resetToPage(17);
                                    gameState.currentPage.rightSoftKey = 6;
                                } else {
                                    gameState.resetToPage(19);
                                }
                                break;
                            case 2:
                            case 3:
                                if (this.animating) {
                                    this.currentTime += frameDelta;
                                    updateGame();
                                }

                                renderLayers(this.graphics, 54);
                                if (frameTime > this.nextSpawnTime && this.state != 3) {
                                    this.nextSpawnTime = frameTime + 4100L;
                                    ++this.state;
                                    this.spawnBlocked = false;
                                } else if (this.spawnBlocked && this.state != 3) {
                                    this.state = 3;
                                }
                                break;
                            case 4:
                                if (this.animating) {
                                    this.currentTime += frameDelta;
                                    updateGame();
                                }

                                if (fireEnabled) {
                                    if (!this.animating) updateGame();
                                    renderLayers(this.graphics, 524438);
                                } else {
                                    if (this.lastInput == 6 && this.mode == 3) {
                                        renderLayers(this.graphics, 1049728);
                                    } else if ((this.lastInput == -1 || this.lastInput == 5) && gameState.currentPage.menuKind != 25 && gameState.currentPage.mode != 6) {
                                        if (this.lastInput == 5) {
                                            renderLayers(this.graphics, 1158);
                                        } else {
                                            renderLayers(this.graphics, 1174);
                                        }
                                    } else {
                                        renderLayers(this.graphics, 1154);
                                    }
                                }

                                // Load one pending image per frame
                                if (gameState.currentPage.mode == 8 && this.imagesLoaded < gameState.currentPage.itemCount) {
                                    if (this.imagesLoaded == 0) {
                                        repaint();
                                        serviceRepaints();
                                    }

                                    this.images[this.imagesLoaded] = loadImage(this.imageNames[this.imagesLoaded]);
                                    ++this.imagesLoaded;
                                }
                                break;
                            case 5:
                                this.currentTime += frameDelta;
                                renderLayers(this.graphics, 196766);
                                updateGame();
                                this.controller.onHide();
                                break;
                            case 6:
                                renderLayers(this.graphics, 1441984);
                                this.currentTime += frameDelta;
                                player.update(0);
                                if (player.position.x > this.camera.x - toFixed(80)) {
                                    this.camera.x += (player.position.x - (this.camera.x + toFixed(80))) / 6;
                                }

                                if (player.position.y > this.camera.y - toFixed(224)) {
                                    this.camera.y += (player.position.y - (this.camera.y + toFixed(224))) / 6;
                                }
                                break;
                            case 7:
                                this.audioController.releaseAll();
                                this.controller.onEnter();
                                break;
                            case 8:
                                renderLayers(this.graphics, 4246);
                                break;
                            case 9: {
                                renderLayers(this.graphics, 150);
                                int screenX = fromFixed(player.position.x - this.camera.x);
                                int screenY;
                                if ((screenY = fromFixed(player.position.y - this.camera.y)) > 0 && screenY < 320 && screenX > 0 && screenX < 240) {
                                    player.aggressive = true;
                                    this.activeSprite = player;
                                    this.state = 5;
                                    int count = this.sprites.size();

                                    for (int index = 0; index < count; ++index) {
                                        placeSprite((Unit) this.sprites.elementAt(index));
                                    }
                                }
                                break;
                            }
                            case 10:
                                if (this.bonusUntil > frameTime) {
                                    if (this.bonusUntil - 1400L < frameTime) {
                                        this.fadeOut.advance(frameTime);
                                    }

                                    this.textAnchor.step();
                                }

                                this.controller.onExit();
                                break;
                            case 11:
                                this.barScroller.advance(frameTime);
                                if (this.barScroller.x != this.barScroller.targetX) {
                                    renderLayers(this.graphics, 196758);
                                    break;
                                }

                                if (this.barScroller.x != 0) {
                                    this.barScroller.x = this.barScroller.targetX = toFixed(0);
                                    this.textAnchor = new Point(-240, 160);
                                    this.textAnchor.moveTo(0, 160, 6);
                                    this.bonusUntil = frameTime + 5600L;
                                }

                                if (this.textAnchor.x >= toFixed(240)) {
                                    if (this.mode == 0) {
                                        if (GameApp.demoMode) {
                                            shutdown();
                                        } else {
                                            setState(4);
                                        }
                                    } else {
                                        this.sprites.removeAllElements();
                                        this.effects.removeAllElements();
                                        selectLast();
                                        gameState.resetToPage(25);
                                        this.phase = 1;
                                        this.audioController.queueItem(25);
                                    }
                                } else {
                                    if (this.bonusUntil - 2800L < frameTime) {
                                        this.textAnchor.moveTo(480, 160, 8);
                                    }

                                    this.textAnchor.step();
                                }

                                renderLayers(this.graphics, 8192);
                                break;
                            case 12:
                                this.barScroller.advance(frameTime);
                                renderLayers(this.graphics, 32768);
                                break;
                            case 13:
                                return;
                        }

                        ++this.tickCount;
                        if (!this.loaded) {
                            repaint();
                            serviceRepaints();
                        }

                        if (this.state == this.currentState) {
                            handleKeys();
                            super.queueMode = true;
                            releaseKeys();
                            clearStaleKeys();
                        }

                        if (this.active) {
                            if (this.audioController.ready) {
                                try {
                                    Thread.sleep(200L);
                                } catch (Exception ignored) {
                                }
                            }

                            this.audioController.ready = false;
                            this.active = false;
                        }
                    }
                }
            }

            GameApp.shutdownGame();
            AppBase.saveConfig();
            return;
        }
    }

    public final int randomBelow(int bound)
    {
        if (bound != 0) {
            return (this.random.nextInt() >>> 1) % bound;
        }
        return 0;
    }

    /**
     * Marks whether a unit is on screen; a unit that drifted too far from the anchor is moved to a
     * random off-screen spot near it.
     */
    public final void placeSprite(Unit u)
    {
        if (this.mode == 1 && u.kind != 19 && u.kind != 38 && u.kind != 41) {
            if (u.position.x < 0 && !Unit.isOutsideFrontArc(u.angle)) {
                u.position.x = 61440;
            } else if (u.position.x > 61440 && !Unit.isEastArc(u.angle)) {
                u.position.x = 0;
            }

            if (u.position.y < 0 && !Unit.isNorthArc(u.angle)) {
                u.position.y = 75520;
            } else if (u.position.y > 75520 && !Unit.isWestArc(u.angle)) {
                u.position.y = 0;
            }
        }
        int width;
        int height;

        if (u.kind != 35) {
            if (u.strip != null) {
                width = u.strip.frameWidth;
                height = u.strip.frameHeight;
            } else if (u.sprite != null) {
                width = u.sprite.width;
                height = u.sprite.height;
            } else {
                width = height = u.size;
            }
        } else {
            height = 110;
            width = 110;
        }

        int halfWidth = width >> 1;
        int halfHeight = height >> 1;
        if (u.behavior == 1 || u.behavior == 12 || u.behavior == 8) {
            int tailX = fromFixed(u.trail[u.trail.length - 1].x - this.camera.x);
            int tailY;
            if ((tailY = fromFixed(u.trail[u.trail.length - 1].y - this.camera.y)) + halfHeight > 0 && tailY - halfHeight < 320 && tailX + halfWidth > 0
                    && tailX - halfWidth < 240) {
                u.aggressive = true;
                return;
            }
        }

        int screenX = fromFixed(u.position.x - this.camera.x);
        int screenY;
        if ((screenY = fromFixed(u.position.y - this.camera.y)) + (halfHeight + (halfHeight >> 1)) > 0 && screenY - (halfHeight + (halfHeight >> 1)) < 320
                && screenX + (halfWidth + (halfWidth >> 1)) > 0 && screenX - (halfWidth + (halfWidth >> 1)) < 240) {
            u.aggressive = true;
        } else {
            if (u.behavior == 9 || u.behavior == 19 || u.behavior == 22) {
                u.removable = true;
                return;
            }

            if (u.behavior == 18 && u.target != null) {
                return;
            }

            u.aggressive = false;
            int tx1 = 240;
            int ty1 = 320;
            Point newPoint = this.activeSprite.position;

            if (this.mode == 2 && u.behavior != 18) {
                BattleScene tween = (BattleScene) this.controller;
                int dx1 = fromFixed(u.position.x - tween.playerOne.position.x);
                int dy1 = fromFixed(u.position.y - tween.playerOne.position.y);
                int dist1 = dx1 * dx1 + dy1 * dy1;
                int dx2 = fromFixed(u.position.x - tween.playerTwo.position.x);
                int dy2 = fromFixed(u.position.y - tween.playerTwo.position.y);
                int dist2 = dx2 * dx2 + dy2 * dy2;
                int maxDist;
                int maxDistSq = (maxDist = Math.min(240, 320)) * maxDist;

                if (dist1 < maxDistSq || dist2 < maxDistSq) {
                    return;
                }

                if (randomBelow(2) == 0) {
                    newPoint = tween.playerOne.position;
                } else {
                    newPoint = tween.playerTwo.position;
                }
            }

            if (u.position.x > newPoint.x + toFixed(240) || u.position.x < newPoint.x - toFixed(240) || u.position.y > newPoint.y + toFixed(320)
                    || u.position.y < newPoint.y - toFixed(320)) {
                if (u.behavior == 18) {
                    if (u.kind == 36) {
                        u.target = ((BattleScene) this.controller).playerTwo;
                    } else {
                        u.target = ((BattleScene) this.controller).playerOne;
                    }
                }

                // Retry until the spot is off screen, widening the range every ten misses
                int attempts = 10;
                do {
                    int randX = toFixed(randomBelow(tx1 << 1) - tx1);
                    int randY = toFixed(randomBelow(ty1 << 1) - ty1);
                    u.position.x = newPoint.x + randX;
                    u.position.y = newPoint.y + randY;
                    int newX = fromFixed(u.position.x - this.camera.x);
                    int newY = fromFixed(u.position.y - this.camera.y);
                    u.aggressive = newY + halfHeight > 0 && newY - halfHeight < 320 && newX + halfWidth > 0 && newX - halfWidth < 240;
                    --attempts;
                    if (u.aggressive && attempts == 0) {
                        attempts = 10;
                        tx1 += tx1 >> 2;
                        ty1 += ty1 >> 2;
                    }
                } while (u.aggressive);

                if (u.trail != null) {
                    for (int index = 0; index < u.trail.length; ++index) {
                        u.trail[index].x = u.position.x;
                        u.trail[index].y = u.position.y;
                    }
                }
            }
        }

        if (u.kind == 27 && !u.aggressive && u.aimAngle > 0 && u.companion != null && u.companion.aggressive) {
            u.aggressive = true;
        }
    }


  public final void setState(int newMode) {
    resetState();
    if(mode != newMode) {
      controller.onSoftKey(newMode);
      controller.clearItems();
      controller.ready = true;
      messages.removeAllElements();
      selectLast();

    }
    if((newMode == 0 || newMode == 3) && mode != 0 && mode != 3) {
      gauge = 36;

    }
    mode = newMode;
    switch(mode) {
      case 0:
        state = 7;
        startLoading(56);
        break;
      case 1:
        state = 7;
        startLoading(107);
        gameState.buildMenuPage();
        break;
      case 2:
        startLoading(17);
        break;
      case 3:
        state = 6;
        startLoading(33);
        break;
      case 4:
        if (controller.ready) {
          controller = null;
          controller = new MenuScreen2(this);
          audioController.releaseAll();
          audioController.queueAction(27, true);
          controller.initLevel();
        }
        if (state != 1) {
          gameState.buildMenuPage();
          gameState.buildSecondaryPage();
          gameState.resetToPage(0);

        }
        break;
    }
    gameState.buildSecondaryPage();
  }

  // Clears the scene lists and sets up the player board and counters for the given scene.
  public final void prepareScene(int id) {
    chaseActive = false;
    controller.items.removeAllElements();
    pendingItems.removeAllElements();
    messages.removeAllElements();
    effects.removeAllElements();
    activeSprite = null;
    handleEvent(player, 0, 0);
    switch (id) {
      case 0:
        if (display2.lives == 0){
          loadBoard(player, defaultCode);
          display2.resetStats(0);
        }
        else
          loadBoard(player, display2.nickname);
        levelData = display2.totals;
        break;
      case 1:
        levelData = display2.counters;
        if (display2.difficulty == 0)
          display2.resetStats(1);
        break;
      case 2:
        audioController.releaseAll();
        controller.initLevel();
        resetState();
        gameState.buildMenuPage();
        break;
    }
    if (id == 0 || id == 1) {
      rowCounts = new int[levelData.length];
      rowOffsets = new int[levelData.length];
      levelBackup = new int[levelData.length];
      System.arraycopy(levelData, 0, levelBackup, 0, levelData.length);
    }
  }

  private void stepLoading() {
    switch(frameCount) {
      case 0:
        clearImages();
        break;
      case 1:
        if (controller.ready) {
          controller = null;
          controller = new LevelScreen(this);

        }
        gameState.buildMenuPage();
        loadPhase();
        break;
      case 3:
        level = display2.lives;
        loadLevel();
        loadPhase();
        break;
      case 4:
        controller.initLevel();
        break;
      case 5:
        player.position = new Point(120, 160);
        player.angle = player.targetAngle = 0;
        player.aggressive = true;
        player.removable = false;
        player.target = null;
        player.respawnTimer = 0;
        player.size += level;
        player.updateArmOffsets();
        loadPhase();
        animating = false;
        bestStreak = 0;
        camera.x = 0;
        camera.y = 0;
        cursorPos = display2.totals[5];
        break;
      case 6:
       finishLoading();
       break;
      default:
        break;
    }
  }

  private void stepMenu() {
    switch(frameCount) {
      case 0:
        camera.x = 0;
        camera.y = 0;
        loadPhase();
        messages.removeAllElements();
        activeSprite = null;
        clearImages();
        for (int i = 0; i < 197; i++)
          flashImages[i] = null;
        loadPhase();
        break;
      case 1:
        if (controller.ready) {
          controller = null;
          controller = currentScreen = new MixScreen(this);

        }
        loadPhase();
        break;
      case 2:
        currentScreen.loadAssets();
        break;
      case 3:
        currentScreen.setBoard(player);
        loadPhase();
        currentScreen.initLayout();
        loadPhase();
        break;
      case 4:
        finishLoading();
        break;
      default:
        break;
    }
  }

  private void stepOptions() {
    switch(frameCount) {
      case 0:
        if (controller.ready) {
          controller = null;
          controller = new BattleScene(this);

        }
        loadPhase();
        break;
      case 1:
        BattleScene levelScreen = (BattleScene) controller;
        if (introText != null) {
          levelScreen.introLines = new String[2][];
          BattleScene.copyStrings(introText, levelScreen.introLines);
          introText = null;

        }
        loadPhase();
        if (helpText != null) {
          levelScreen.helpLines = new String[9][];
          BattleScene.copyStrings(helpText, levelScreen.helpLines);
          helpText = null;

        }
        loadPhase();
        break;
      case 2:
        controller.update();
        loadPhase();
        break;
      case 3:
       finishLoading();
       break;
      default:
        break;
    }
  }

  private void stepGame() {
    switch(frameCount) {
      case 0:
        spawnLimit = -1;
        clearImages();
        break;
      case 1:
        if (controller.ready) {
          controller = null;
          controller = new StageScreen(this);

        } loadPhase();
        break;
      case 2:
        level = display2.difficulty;
        phase2 = (level / 3) % 6;
        if (level == 0) {
          loadBoard(player, defaultCode);
          currentScreen = new MixScreen(this);
          currentScreen.setBoard(player);
          currentScreen.randomizeBoard(5);
          currentScreen = null;
          loadPhase();
          player.flags |= 0x200;
          
          player.attachPart(0, 512, 224, 0);
          player.attachPart(0, 512, 32, 0);
          player.sortParts();
          loadPhase();
          display2.playerName = encodeBoard(player);
        }
        else 
          loadBoard(player, display2.playerName);
        break;
      case 3:
        handleEvent(player, 7, 0);
        loadPhase();
        player.position = new Point(120, 160);
        player.angle = player.targetAngle = 0;
        player.aggressive = true;
        player.removable = false;
        player.target = null;
        player.respawnTimer = 0;
        player.maxHealth = 17;
        player.health = 17 - display2.score;
        player.maxSpeed = player.stats[0] + fixedMultiply(player.stats[0], toFixed(1) / 2);
        player.turnSpeed = 64;
        bonusPoints = currentTime + 1000L;
        loadPhase();
        break;
      case 4:
        finishLoading();
        break;
      default:
        break;
    }
  }

  private void loadFonts() { 
    int[] palette0 = readPalette(0);
    int[] palette1 = readPalette(1);
    int[] palette2 = readPalette(2);
    int[] palette3 = readPalette(3);
    loadPhase();
    buttonLeft = new Font(11, 86, 
    		"\u00a9\u00b4\u00c1\u00c7\u00c9\u00cd\u00d3\u00d6\u00da\u00dc\u00dd\u00e0\u00e1\u00e2\u00e3\u00e7\u00e9\u00ea\u00ed\u00f1\u00f3\u00f5\u00f6\u00fa\u00fc\u00fd\u0104\u0105\u0106\u0107\u010c\u010d\u010f\u0118\u0119\u011a\u011b\u011e\u011f\u0130\u0131\u0141\u0142\u0143\u0144\u0147\u0148\u0158\u0159\u015a\u015b\u015e\u015f\u0160\u0161\u0165\u016f\u0179\u017a\u017b\u017c\u017d\u017e"
        +  "\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f\u2018\u2019\u201d\u201e\u2026\u2122"
            + "!\"#%&'()*,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
        + "\u00b9\u00b2", 0xFFFFFFFF, palette1);
    buttonLeft.glyphs = baseFont.glyphs;
    loadPhase();
    buttonRight = new Font(11, 86, 
    		"\u00a9\u00b4\u00c1\u00c7\u00c9\u00cd\u00d3\u00d6\u00da\u00dc\u00dd\u00e0\u00e1\u00e2\u00e3\u00e7\u00e9\u00ea\u00ed\u00f1\u00f3\u00f5\u00f6\u00fa\u00fc\u00fd\u0104\u0105\u0106\u0107\u010c\u010d\u010f\u0118\u0119\u011a\u011b\u011e\u011f\u0130\u0131\u0141\u0142\u0143\u0144\u0147\u0148\u0158\u0159\u015a\u015b\u015e\u015f\u0160\u0161\u0165\u016f\u0179\u017a\u017b\u017c\u017d\u017e"
        +  "\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f\u2018\u2019\u201d\u201e\u2026\u2122"
            + "!\"#%&'()*,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
        + "\u00b9\u00b2", 0xFFFFFFFF, palette2);
    buttonRight.glyphs = baseFont.glyphs;
    loadPhase();
    buttonSelect = new Font(11, 86, 
    		"\u00a9\u00b4\u00c1\u00c7\u00c9\u00cd\u00d3\u00d6\u00da\u00dc\u00dd\u00e0\u00e1\u00e2\u00e3\u00e7\u00e9\u00ea\u00ed\u00f1\u00f3\u00f5\u00f6\u00fa\u00fc\u00fd\u0104\u0105\u0106\u0107\u010c\u010d\u010f\u0118\u0119\u011a\u011b\u011e\u011f\u0130\u0131\u0141\u0142\u0143\u0144\u0147\u0148\u0158\u0159\u015a\u015b\u015e\u015f\u0160\u0161\u0165\u016f\u0179\u017a\u017b\u017c\u017d\u017e"
        +  "\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f\u2018\u2019\u201d\u201e\u2026\u2122"
            + "!\"#%&'()*,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
        + "\u00b9\u00b2", 0xFFFFFFFF, palette3);  
    buttonSelect.glyphs = baseFont.glyphs;
    loadPhase();
    buttonBack = new Font(19, 87, 
    		"\u00a9\u00b4\u00c1\u00c7\u00c9\u00cd\u00d3\u00d6\u00da\u00dc\u00dd\u00e0\u00e1\u00e2\u00e3\u00e7\u00e9\u00ea\u00ed\u00f1\u00f3\u00f5\u00f6\u00fa\u00fc\u00fd\u0104\u0105\u0106\u0107\u010c\u010d\u010f\u0118\u0119\u011a\u011b\u011e\u011f\u0130\u0131\u0141\u0142\u0143\u0144\u0147\u0148\u0158\u0159\u015a\u015b\u015e\u015f\u0160\u0161\u0165\u016f\u0179\u017a\u017b\u017c\u017d\u017e"
        + "\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f\u2018\u2019\u201d\u201e\u2026\u2122"
            + "!\"#%&'()*,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
        + "\u00b9\u00b2", 0xFFFFFFFF);
    buttonStart = new Font(19, 87, 
    		"\u00a9\u00b4\u00c1\u00c7\u00c9\u00cd\u00d3\u00d6\u00da\u00dc\u00dd\u00e0\u00e1\u00e2\u00e3\u00e7\u00e9\u00ea\u00ed\u00f1\u00f3\u00f5\u00f6\u00fa\u00fc\u00fd\u0104\u0105\u0106\u0107\u010c\u010d\u010f\u0118\u0119\u011a\u011b\u011e\u011f\u0130\u0131\u0141\u0142\u0143\u0144\u0147\u0148\u0158\u0159\u015a\u015b\u015e\u015f\u0160\u0161\u0165\u016f\u0179\u017a\u017b\u017c\u017d\u017e"
        + "\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f\u2018\u2019\u201d\u201e\u2026\u2122"
            + "!\"#%&'()*,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
        + "\u00b9\u00b2", 0xFFFFFFFF, palette0);
    loadPhase();
    buttonBack.glyphs = baseFont.glyphs;
    buttonStart.glyphs = buttonBack.glyphs;
    loadPhase();
    bottomImage = new Font(73, 88, "\u00b4\u00c1\u00c3\u00c7\u00c9\u00cd\u00d3\u00da\u00dd\u0104\u0106\u010c\u0118\u011a\u011e\u0130" + "\ufefc\u0141\u0143\u0147\u0158\u015e\u0160\u0179\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042b\u042c\u042d\u042e\u042f" 
        + "!\"%'(),-.0123456789:ABCDEFGHIJKLMNOPQRSTUVWYZ", 0, palette0);
    bottomImage.glyphs = buttonOptions.glyphs;
    bottomImage.letterSpacing += 3;
    loadPhase();
  }
  
  public final void pause() {
    if (state != 4 && state != 1 &&
        state != 0 && state != 2 &&
        state != 3 && state != 10 &&
        state != 13 && state != 12 &&
        state != 11 && state == currentState) {
      lastInput = currentState;
      audioController.deselectAll();
      if (state != 13) {
        paused = true;
        gameState.resetToPage(5);
      }
    }
  }

  public final void resume() {
    if (lastInput == 4)
      state = 5;
    else
      state = lastInput;
    paused = false;
    if (mode != 3)
       audioController.reselectAll();
  }

  public final Image loadImage(String key) {
      return renderImage(key, 42, 28, 0, false);
  }

  private Image renderImage(String key, int w, int h, int frame, boolean inactive) {
    Unit sprite = new Unit(this, 36, 0, 0);
    loadBoard(sprite, key);
    int padding = 4;
    if (inactive) {
      sprite.size = 4;
      padding = 1;
    }
    w -= padding;
    h -= padding;
    Image image = Image.createImage(w, h);
    Graphics offscreen = image.getGraphics();
    offscreen.setColor(0);
    offscreen.fillRect(0, 0, w, h);
    // draw the board centred on the black image
    Point position = new Point(-(w >> 1), -(h >> 1));
    sprite.targetAngle = frame;
    sprite.drawParts(offscreen, position);
    handleEvent(sprite, 3, 0);
    return image;
  }

  public final void releaseImages() {
    images = null;
  }

  public final void shutdown() {
    audioController.releaseAll();
    GameApp.shutdownGame();
  }


    private void handleKeys() {
        if (this.fireEnabled && (this.lastReleased & 0x40000) == 0x0) {
            this.enabledKeys = 0;
            this.lastReleased = 0;
            return;
        }
        this.pollKeys();
        switch (this.state) {
            case 3: {
                if ((this.lastReleased & 0x20) != 0x0) {
                    this.gameState.buildTitlePage();
                    this.gameState.resetToPage(0);
                }
                break;
            }
            case 4: {
                if (this.lastReleased != 0) {
                    this.controller.handleEvent(this.lastReleased, this.gameState.currentPage.menuKind);
                }
                if (this.gameState.currentPage.menuKind == 19) {
                    // a completed key sequence spawns a special unit
                    if (this.savedStage < 6) {
                        // A release that does not match the expected key leaves savedStage
                        // where it is. Only a matching key advances it, so stray presses between
                        // the steps do not restart the sequence.
                        if ((this.lastReleased & FrameListener.cheatKeys[this.savedStage]) != 0x0) {
                            ++this.savedStage;
                        }
                        if (this.savedStage == 6) {
                            final Unit unit = new Unit(this, 52, this.randomBelow(this.mapWidth), this.randomBelow(this.mapHeight));
                            final Unit unit2 = unit;
                            final Unit unit3 = unit;
                            final int nextInt = this.randomBelow(256);
                            unit2.angle = nextInt;
                            unit3.targetAngle = nextInt;
                            unit.speed = unit.maxSpeed;
                            this.sprites.addElement(unit);
                            this.selectByKind(52);
                        }
                        break;
                    }
                    break;
                }
                else {
                    if (this.savedStage == 6) {
                        if (this.pauseRequested && this.lastReleased != 0 && this.mode == 4) {
                            int int1 = 50;
                            final int size = this.nameList.size();
                            if ((this.lastReleased & 0x80000) != 0x0) {
                                int1 = 0;
                            }
                            else if ((this.lastReleased & 0x80) != 0x0 && !this.menuOpen) {
                                int1 = 36;
                            }
                            if (int1 != 50 && size < 15) {
                                String s;
                                do {
                                    s = this.generateName();
                                } while (this.nameList.contains(s));
                                this.nameList.addElement(s);
                                this.nameScores.addElement(new Integer(int1));
                                if (!GameApp.demoMode) {
                                    this.display2.saveCells();
                                }
                            }
                            this.pauseRequested = false;
                            break;
                        }
                        else if ((this.lastReleased & 0x100000) != 0x0 && this.mode == 4) {
                            this.pauseRequested = true;
                        }
                        break;
                    }
                    break;
                }
            }
            case 5: {
                this.controller.onPress(this.lastReleased, this.enabledKeys);
                if (this.savedStage == 6) {
                    if (this.pauseRequested && this.mode == 0 && this.lastReleased != 0) {
                        if ((this.lastReleased & 0x40000) != 0x0) {
                            this.bonusEnabled = true;
                            this.state = 10;
                        }
                        this.pauseRequested = false;
                    }
                    else if ((this.lastReleased & 0x100000) != 0x0) {
                        this.pauseRequested = true;
                    }
                }
                if ((this.lastReleased & 0x40) != 0x0 || (this.lastReleased & 0x40000) != 0x0) {
                    this.pause();
                    break;
                }
                break;
            }
            case 6: {
                this.controller.onPress(this.lastReleased, this.enabledKeys);
                break;
            }
            case 7: {
                if ((this.lastReleased & 0x1020) != 0x0) {
                    this.barScroller.x = toFixed(256);
                    this.barScroller.start(0, 0, 0L, frameTime);
                    this.pendingIndex = -1;
                    if (!this.display2.vibrateOn && !this.controller.canLeave()) {
                        this.state = 8;
                        break;
                    }
                    this.state = 9;
                    break;
                }
                else {
                    if ((this.lastReleased & 0x40) != 0x0 || (this.lastReleased & 0x40000) != 0x0) {
                        this.pause();
                        break;
                    }
                    if (this.savedStage == 6 && (this.lastReleased & 0x10) != 0x0) {
                        this.bonusEnabled = true;
                        this.state = 10;
                        break;
                    }
                    break;
                }
            }
            case 8: {
                if ((this.lastReleased & 0x20000) != 0x0) {
                    this.gameState.currentPage = new ListScreen(this, (short)5, (short)4);
                    if (this.controller.canLeave()) {
                        this.activeSprite = this.player;
                        this.state = 9;
                        break;
                    }
                    break;
                }
                else if ((this.lastReleased & 0x1020) != 0x0) {
                    this.gameState.currentPage = new ListScreen(this, (short)5, (short)4);
                    if (this.controller.canLeave()) {
                        this.activeSprite = this.player;
                        this.state = 9;
                        break;
                    }
                    break;
                }
                else {
                    if (((this.lastReleased & 0x40000) == 0x0 && (this.lastReleased & 0x40) == 0x0) || this.mode == 1) {
                        if (this.mode == 1 && (this.lastReleased & 0x40) != 0x0) {
                            this.activeSprite = this.player;
                            this.state = 9;
                        }
                        break;
                    }
                    if (this.pendingIndex > 0) {
                        this.controller.tickCooldown();
                        if (this.pendingIndex == 0) {
                            this.gameState.currentPage = new ListScreen(this, (short)5, (short)2);
                            break;
                        }
                        break;
                    }
                    else {
                        this.activeSprite = this.player;
                        this.state = 9;
                        break;
                    }
                }
            }
            case 10: {
                if ((this.lastReleased & 0x40) != 0x0 && this.mode != 2) {
                    this.bonusUntil = 0L;
                    this.audioController.queueRelease(24);
                }
                break;
            }
            case 12: {
                if ((this.lastReleased & 0x1020) != 0x0) {
                    this.controller.canLeave();
                    this.resetScroll();
                }
                else if ((this.lastReleased & 0x40) != 0x0) {
                    this.controller.tickCooldown();
                    this.resetScroll();
                }
                // scrollIndex stays in 0..rowCount-1, and scrolling is ignored for one page or
                // fewer. If both key groups arrive in one release, 0x202 wins. With a limit of 3
                // at index 2, a 0x8004 press gives 3, which is clamped back to 2.
                if (this.rowCount > 1) {
                    if ((this.lastReleased & 0x202) != 0x0) {
                        if (--this.scrollIndex < 0) {
                            this.scrollIndex = 0;
                        }
                        break;
                    }
                    if ((this.lastReleased & 0x8004) != 0x0 && ++this.scrollIndex == this.rowCount) {
                        this.scrollIndex = this.rowCount - 1;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        this.lastReleased = 0;
    }

    public final int getDirection(final int n) {
        if ((this.enabledKeys & 0x202) == 0x0 && (this.enabledKeys & 0x100) == 0x0 && (this.enabledKeys & 0x400) == 0x0) {
            if ((this.enabledKeys & 0x8004) == 0x0 && (this.enabledKeys & 0x4000) == 0x0 && (this.enabledKeys & 0x10000) == 0x0) {
                if ((this.enabledKeys & 0x808) != 0x0) {
                    return 128;
                }
                if ((this.enabledKeys & 0x2010) != 0x0) {
                    return 0;
                }
                return n;
            }
            else {
                if ((this.enabledKeys & 0x808) == 0x0 && (this.enabledKeys & 0x4000) == 0x0) {
                    if ((this.enabledKeys & 0x2010) == 0x0 && (this.enabledKeys & 0x10000) == 0x0) {
                        return 64;
                    }
                    return 32;
                }
                else {
                    return 96;
                }
            }
        }
        else {
            if ((this.enabledKeys & 0x808) == 0x0 && (this.enabledKeys & 0x100) == 0x0) {
                if ((this.enabledKeys & 0x2010) == 0x0 && (this.enabledKeys & 0x400) == 0x0) {
                    return 192;
                }
                return 224;
            }
            else {
                return 160;
            }
        }
    }

    public final void stepAngle() {
        final int diff = this.player.angle - ((this.player.desiredAngle == 0) ? 256 : this.player.desiredAngle);
        if (Math.abs(diff) <= this.player.turnSpeed) {
            this.player.angle = this.player.desiredAngle;
            this.player.hasDesiredAngle = false;
            this.player.speed = this.player.cycle;
        }
        else if ((0xFF & diff) < 128) {
            this.player.angle -= this.player.turnSpeed;
        }
        else {
            this.player.angle += this.player.turnSpeed;
        }
        this.player.angle &= 0xFF;
        this.player.targetAngle = this.player.angle;
    }

    public final void resetTimers() {
        final long currentTimeMillis = System.currentTimeMillis();
        this.nextSpawnTime = currentTimeMillis + 4100L;
        this.bannerUntil = currentTimeMillis + 800L;
    }

    public final void loadSprite(final int n) {
        switch (n) {
            case 2: {
                if (this.smallButtons[0] != null) {
                    break;
                }
                if (this.phase2 == 2) {
                    this.smallButtons[0] = new SpriteSheet(117, 24, this.readPalette(18));
                    break;
                }
                this.smallButtons[0] = new SpriteSheet(117, 24);
                break;
            }
            case 3: {
                if (this.smallButtons[1] != null) {
                    break;
                }
                if (this.phase2 == 2) {
                    this.smallButtons[1] = new SpriteSheet(118, 25, this.readPalette(18));
                    break;
                }
                this.smallButtons[1] = new SpriteSheet(118, 25);
                break;
            }
            case 4: {
                if (this.smallButtons[2] != null) {
                    break;
                }
                if (this.phase2 == 2) {
                    this.smallButtons[2] = new SpriteSheet(119, 26, this.readPalette(18));
                    break;
                }
                this.smallButtons[2] = new SpriteSheet(119, 26);
                break;
            }
            case 5: {
                if (this.dartSheet != null) {
                    break;
                }
                this.dartSheet = new SpriteSheet(124, 30);
                this.iconSheet = new SpriteSheet(113, 78);
                break;
            }
            case 6: {
                if (this.roadSheet != null) {
                    break;
                }
                this.roadSheet = new SpriteSheet(123, 37);
                break;
            }
            case 7: {
                if (this.shotButtons[0] != null) {
                    break;
                }
                this.shotButtons[0] = new SpriteSheet(125, 21);
                break;
            }
            case 8: {
                if (this.shotButtons[1] != null) {
                    break;
                }
                this.shotButtons[1] = new SpriteSheet(126, 22);
                break;
            }
            case 9: {
                if (this.shotButtons[2] != null) {
                    break;
                }
                this.shotButtons[2] = new SpriteSheet(127, 23);
                break;
            }
            case 10: {
                if (this.bigButtons[0] != null) {
                    break;
                }
                this.bigButtons[0] = new SpriteSheet(108, 81, this.readPalette(23));
                this.iconButtons[0] = new SpriteSheet(128, 31, this.readPalette(21));
                this.iconButtons2[0] = new SpriteSheet(128, 31, this.readPalette(22));
                this.bigButtonsAlt[0] = new SpriteSheet(108, 81, this.readPalette(24));
                break;
            }
            case 11: {
                if (this.bigButtons[1] != null) {
                    break;
                }
                this.bigButtons[1] = new SpriteSheet(109, 82, this.readPalette(23));
                this.iconButtons[1] = new SpriteSheet(129, 32, this.readPalette(21));
                this.iconButtons2[1] = new SpriteSheet(129, 32, this.readPalette(22));
                this.bigButtonsAlt[1] = new SpriteSheet(109, 82, this.readPalette(24));
                break;
            }
            case 12: {
                if (this.bigButtons[2] != null) {
                    break;
                }
                this.bigButtons[2] = new SpriteSheet(110, 83, this.readPalette(23));
                this.iconButtons[2] = new SpriteSheet(130, 33, this.readPalette(21));
                this.iconButtons2[2] = new SpriteSheet(130, 33, this.readPalette(22));
                this.bigButtonsAlt[2] = new SpriteSheet(110, 83, this.readPalette(24));
                break;
            }
            case 13: {
                if (this.dialogImage != null) {
                    break;
                }
                this.dialogImage = loadSporeImage(93);
                break;
            }
            case 14: {
                if (this.dialogImage2 != null) {
                    break;
                }
                this.dialogImage2 = loadSporeImage(92);
                break;
            }
            case 15: {
                if (this.dialogImage3 != null) {
                    break;
                }
                this.dialogImage3 = loadSporeImage(91);
                break;
            }
            case 16: {
                if (this.skillButtons[0] != null) {
                    break;
                }
                this.skillButtons[0] = new SpriteSheet(147, 34);
                break;
            }
            case 17: {
                if (this.skillButtons[1] != null) {
                    break;
                }
                this.skillButtons[1] = new SpriteSheet(148, 35);
                break;
            }
            case 18: {
                if (this.skillButtons[2] != null) {
                    break;
                }
                this.skillButtons[2] = new SpriteSheet(149, 36);
                break;
            }
            case 20: {
                if (this.dialogSprite != null) {
                    break;
                }
                this.dialogSprite = new Sprite2(157, 56);
                this.dialogSprite.animMode = 3;
                this.dialogSprite.frameDelay = 250;
                this.dialogOverlay = new Sprite2(158, 57);
                this.dialogOverlay.animMode = 3;
                this.dialogOverlay.frameDelay = 250;
                this.dialogOverlay.pivot = (this.dialogOverlay.height - 1 >> 1);
                break;
            }
            case 21: {
                if (this.arrowButtons[0] != null) {
                    break;
                }
                this.arrowButtons[0] = new SpriteSheet(120, 27);
                break;
            }
            case 22: {
                if (this.arrowButtons[1] != null) {
                    break;
                }
                this.arrowButtons[1] = new SpriteSheet(121, 28);
                break;
            }
            case 23: {
                if (this.arrowButtons[2] != null) {
                    break;
                }
                this.arrowButtons[2] = new SpriteSheet(122, 29);
                break;
            }
            case 24: {
                if (this.bannerImage != null) {
                    break;
                }
                this.bannerImage = loadSporeImage(95);
                break;
            }
            case 25: {
                if (this.overlayImage != null) {
                    break;
                }
                this.overlayImage = loadSporeImage(94);
                break;
            }
            case 26: {
                if (this.tipImage != null) {
                    break;
                }
                this.tipImage = loadSporeImage(96);
                break;
            }
            case 27: {
                if (this.flameSheet == null) {
                    this.flameSheet = new SpriteSheet(166, 65);
                }
            }
            case 28: {
                if (this.titleImage != null) {
                    break;
                }
                this.titleImage = loadSporeImage(77);
                break;
            }
            case 29: {
                if (this.bannerSprites[0] == null) {
                    this.bannerSprites[0] = new Sprite2(154, 73);
                }
                if (this.digitImages[0] != null) {
                    break;
                }
                if (this.phase2 == 2) {
                    this.digitImages[0] = this.buildTintedImage(14, this.readPalette(20));
                    break;
                }
                this.digitImages[0] = loadSporeImage(14);
                break;
            }
            case 30: {
                if (this.bannerSprites[1] == null) {
                    this.bannerSprites[1] = new Sprite2(155, 74);
                }
                if (this.digitImages[1] != null) {
                    break;
                }
                if (this.phase2 == 2) {
                    this.digitImages[1] = this.buildTintedImage(15, this.readPalette(20));
                    break;
                }
                this.digitImages[1] = loadSporeImage(15);
                break;
            }
            case 31: {
                if (this.bannerSprites[2] == null) {
                    this.bannerSprites[2] = new Sprite2(156, 75);
                }
                if (this.digitImages[2] != null) {
                    break;
                }
                if (this.phase2 == 2) {
                    this.digitImages[2] = this.buildTintedImage(16, this.readPalette(20));
                    break;
                }
                this.digitImages[2] = loadSporeImage(16);
                break;
            }
            case 32: {
                if (this.letterImages[0] == null) {
                    this.letterImages[0] = loadSporeImage(33);
                }
                if (this.shadowImage == null) {
                    this.shadowImage = loadSporeImage(36);
                    break;
                }
                break;
            }
            case 33: {
                if (this.letterImages[1] == null) {
                    this.letterImages[1] = loadSporeImage(34);
                }
                if (this.shadowImage == null) {
                    this.shadowImage = loadSporeImage(36);
                    break;
                }
                break;
            }
            case 34: {
                if (this.letterImages[2] == null) {
                    this.letterImages[2] = loadSporeImage(35);
                }
                if (this.shadowImage == null) {
                    this.shadowImage = loadSporeImage(36);
                    break;
                }
                break;
            }
            case 35: {
                if (this.bannerSheet != null) {
                    break;
                }
                this.bannerSheet = new SpriteSheet(150, 38);
                break;
            }
            case 42: {
                if (this.titleLabel != null) {
                    break;
                }
                this.titleLabel = new Sprite2(99, 90);
                break;
            }
            case 43: {
                if (this.unitSprites[0] != null) {
                    break;
                }
                this.unitSprites[0] = new SpriteStrip(5, 2);
                break;
            }
            case 44: {
                if (this.unitSprites[1] != null) {
                    break;
                }
                this.unitSprites[1] = new SpriteStrip(6, 8);
                break;
            }
            case 45: {
                if (this.unitSprites[2] != null) {
                    break;
                }
                this.unitSprites[2] = new SpriteStrip(7, 2);
                break;
            }
            case 46: {
                if (this.unitSprites[3] != null) {
                    break;
                }
                this.unitSprites[3] = new SpriteStrip(8, 3);
                break;
            }
            case 47: {
                if (this.unitSprites[4] != null) {
                    break;
                }
                this.unitSprites[4] = new SpriteStrip(9, 4);
                break;
            }
            case 48: {
                if (this.unitSprites[5] != null) {
                    break;
                }
                this.unitSprites[5] = new SpriteStrip(10, 4);
                break;
            }
            case 49: {
                if (this.unitSprites[6] != null) {
                    break;
                }
                this.unitSprites[6] = new SpriteStrip(45, 4);
                break;
            }
            case 52: {
                if (this.panelSheet != null) {
                    break;
                }
                this.panelSheet = new SpriteSheet(66, 94);
                break;
            }
            default: {
                break;
            }
        }
    }

    public final void clearImages() {
        for (int i = 0; i < 3; ++i) {
            this.smallButtons[i] = null;
            this.shotButtons[i] = null;
            this.arrowButtons[i] = null;
            this.iconButtons[i] = null;
            this.iconButtons2[i] = null;
            this.skillButtons[i] = null;
            this.digitImages[i] = null;
            this.bannerSprites[i] = null;
            this.bigButtons[i] = null;
            this.bigButtonsAlt[i] = null;
            this.letterImages[i] = null;
            this.freeMemory();
        }
        this.dartSheet = null;
        this.iconSheet = null;
        this.dialogImage = null;
        this.dialogImage2 = null;
        this.dialogImage3 = null;
        this.flameSheet = null;
        this.roadSheet = null;
        this.titleImage = null;
        this.bannerImage = null;
        this.overlayImage = null;
        this.tipImage = null;
        this.shadowImage = null;
        this.dialogSprite = null;
        this.dialogOverlay = null;
        this.titleLabel = null;
        this.panelSheet = null;
        this.freeMemory();
        if (this.mode != 1) {
            for (int j = 0; j < 7; ++j) {
                this.unitSprites[j] = null;
            }
        }
        this.freeMemory();
    }

    public final void selectUnits(final int n) {
        int n2 = 0;
        for (int size = this.sprites.size(), i = 0; i < size && n2 < n; ++i) {
            final Unit unit;
            if ((unit = (Unit)this.sprites.elementAt(i)).mode == 1 && !unit.hasActiveFlag(32) && !unit.removable && (unit.flags & 0x1000) == 0x0) {
                unit.removable = true;
                ++n2;
            }
        }
    }

    public final String generateName() {
        this.currentScreen = new MixScreen(this);
        final Unit unit = new Unit(this, 0, 0, 0);
        for (int i = 0; i < 5; ++i) {
            this.currentScreen.setBoard(unit);
            this.currentScreen.randomizeBoard(1);
            this.currentScreen.randomizeBoard(2);
        }
        this.currentScreen.randomizeBoard(4);
        this.currentScreen.randomizeBoard(3);
        this.currentScreen.randomizeBoard(5);
        this.currentScreen = null;
        return this.encodeBoard(unit);
    }

    public final void selectLast() {
        if (this.sprites.isEmpty()) {
            this.activeSprite = new Unit(this, 50, fromFixed(this.camera.x) + 120, fromFixed(this.camera.y) + 160);
            return;
        }
        this.activeSprite = (Unit)this.sprites.elementAt(this.randomBelow(this.sprites.size() - 1));
    }

    public final void selectByKind(final int n) {
        if (this.activeSprite.kind != n) {
            for (int i = 0; i < this.sprites.size(); ++i) {
                final Unit unit;
                if ((unit = (Unit)this.sprites.elementAt(i)).kind == n) {
                    this.activeSprite = unit;
                    return;
                }
            }
        }
    }

    public final void resetState() {
        this.stealthUntil = 0L;
        this.hideUntil = 0L;
        this.alertUntil = 0L;
        this.startTime = 0L;
        this.messageUntil = 0L;
        this.rushUntil = 0L;
        this.flashTime = 0L;
        this.freezeUntil = 0L;
        this.chaseUntil = 0L;
        this.spawnUntil = 0L;
        this.frameCount3 = 0;
        this.coins = 0;
        this.frameCount4 = 0;
        this.frameCount2 = 0;
        this.dirty = true;
        this.exitRequested = false;
        for (int i = 0; i < 10; ++i) {
            if (this.hudSprites[i] != null) {
                this.hudSprites[i].lastFrameTime = 0L;
            }
            if (this.shieldSprites[i] != null) {
                this.shieldSprites[i].lastFrameTime = 0L;
            }
            if (this.dartSprites[i] != null) {
                this.dartSprites[i].lastFrameTime = 0L;
            }
            if (this.barsLeft[i] != null) {
                this.barsLeft[i].lastFrameTime = 0L;
            }
            if (this.barsRight[i] != null) {
                this.barsRight[i].lastFrameTime = 0L;
            }
            if (this.barsShadow[i] != null) {
                this.barsShadow[i].lastFrameTime = 0L;
            }
            if (this.tailSprites[i] != null) {
                this.tailSprites[i].lastFrameTime = 0L;
            }
            if (this.hornSprites[i] != null) {
                this.hornSprites[i].lastFrameTime = 0L;
            }
            if (this.bodySprites[i] != null) {
                this.bodySprites[i].lastFrameTime = 0L;
            }
        }
        if (this.tailMarkerSprite != null) {
            this.tailMarkerSprite.lastFrameTime = 0L;
        }
        if (this.panelSprite != null) {
            this.panelSprite.lastFrameTime = 0L;
        }
        if (this.player != null) {
            // timers must hold at least 12 entries.
            for (int j = 0; j < 12; ++j) {
                this.player.timers[j] = 0L;
            }
            for (int l = 0; l < this.pieceCounts.length; ++l) {
                this.pieceCounts[l] = 0;
            }
            this.player.flags &= ~0x10000;
            this.player.health = 3;
            this.player.active = false;
            this.player.fleeing = false;
            this.player.growTime = 0L;
            this.player.dodgeTime = 0L;
            this.player.actionTime = 0L;
        }
        if (this.objectSprites != null) {
            for (int n = 0; n < this.objectSprites.length; ++n) {
                if (this.objectSprites[n] != null) {
                    this.objectSprites[n].lastFrameTime = 0L;
                }
            }
        }
    }

    public final void resetGame() {
        this.display2.resetStats(2);
        this.display2.reset();
        this.display2.savePrefs();
        this.startLevel(2);
        this.setState(4);
    }

    public final void startLevel(final int n) {
        this.player = new Unit(this, 0, 0, 0);
        this.placeUnit(this.player, 0, 0);
        if (n == 2) {
            this.nameList.removeAllElements();
            this.nameScores.removeAllElements();
            this.display2.saveCells();
        }
        this.display2.nickname = this.defaultCode;
        this.beginRound();
    }

    // Lets the loaders' dropped art be collected at once.
    public final void freeMemory() {
        System.gc();
    }

    // Puts the unit at pixel point (x, y) with its whole trail there.
    public final void placeUnit(Unit u, int x, int y) {
        u.position = new Point(x, y);
        for (int i = 0; i < u.trail.length; i++) {
            u.trail[i] = new Point(x, y);
        }
    }

    // Builds the new player's board from the nickname code.
    public final void beginRound() {
        loadBoard(this.player, this.display2.nickname);
    }

    // Counts the debris units released by bursts and formations.
    public final void addDebris(int count) {
        this.debrisCount += count;
    }

    // Keeps the last missile fired.
    public final void trackProjectile(Unit missile) {
        this.projectile = missile;
    }

    public final int[] readPalette(final int n) {
        try {
            final InputStream resourceAsStream = this.midlet.getClass().getResourceAsStream("/spore/0.bin");
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            for (int i = 0; i < n; ++i) {
                dataInputStream.skipBytes(dataInputStream.readUnsignedByte() * 3);
            }
            final int unsignedByte = dataInputStream.readUnsignedByte();
            final int[] array = new int[unsignedByte];
            for (int j = 0; j < unsignedByte; ++j) {
                array[j] = ((dataInputStream.readUnsignedByte() << 16) | (dataInputStream.readUnsignedByte() << 8) | dataInputStream.readUnsignedByte());
            }
            dataInputStream.close();
            return array;
        }
        catch (IOException ex) {
            return null;
        }
    }


	public final void keyPressed(int i) {
		switch (i) {
			case -7:
			case 7:
				enabledKeys |= 262144;
				break;
			case -6:
			case 6:
				enabledKeys |= 131072;
				break;
			case 35:
				enabledKeys |= 1048576;
				break;
			case 42:
				enabledKeys |= 524288;
				break;
			case 48:
				enabledKeys |= 128;
				break;
			case 49:
				enabledKeys |= 256;
				break;
			case 50:
				enabledKeys |= 512;
				break;
			case 51:
				enabledKeys |= 1024;
				break;
			case 52:
				enabledKeys |= 2048;
				break;
			case 53:
				enabledKeys |= 4096;
				break;
			case 54:
				enabledKeys |= 8192;
				break;
			case 55:
				enabledKeys |= 16384;
				break;
			case 56:
				enabledKeys |= 32768;
				break;
			case 57:
				enabledKeys |= 65536;
				break;
			default:
				if (i == -8 || i == 8) enabledKeys |= 64;
				switch (getGameAction(i)) {
					case 1:
						enabledKeys |= 2;
						break;
					case 2:
						enabledKeys |= 8;
						break;
					case 5:
						enabledKeys |= 16;
						break;
					case 6:
						enabledKeys |= 4;
						break;
					case 8:
						enabledKeys |= 32;
				}
		}
		if (fireEnabled && (enabledKeys & 262144) != 0) {
			queueMode = true;
			pressKey(262144);
			return;
		}
lastInputTime = System.currentTimeMillis();
		queueMode = false;
	}

	public final void keyReleased(int i) {
		int j = 0;
		switch (i) {
			case -7:
			case 7:
				j = 262144;
				break;
			case -6:
			case 6:
				j = 131072;
				break;
			case 35:
				j = 1048576;
				break;
			case 42:
				j = 524288;
				break;
			case 48:
				j = 128;
				break;
			case 49:
				j = 256;
				break;
			case 50:
				j = 512;
				break;
			case 51:
				j = 1024;
				break;
			case 52:
				j = 2048;
				break;
			case 53:
				j = 4096;
				break;
			case 54:
				j = 8192;
				break;
			case 55:
				j = 16384;
				break;
			case 56:
				j = 32768;
				break;
			case 57:
				j = 65536;
				break;
			default:
				if (i == -8 || i == 8) {
					j = 64;
				}
				switch (getGameAction(i)) {
					case 1:
						j = 2;
						break;
					case 2:
						j = 8;
						break;
					case 5:
						j = 16;
						break;
					case 6:
						j = 4;
						break;
					case 8:
						j = 32;
				}
		}
		pressKey(j);
		keyHeld = false;
lastInputTime = System.currentTimeMillis();
	}

	public final void keyRepeated(int i) {
		keyHeld = true;
lastInputTime = System.currentTimeMillis();
	}

	private void clearStaleKeys() {
		if (lastInputTime + 800 < System.currentTimeMillis() && (enabledKeys & 0x1EF1E) != 0 && !keyHeld) enabledKeys = 0;
	}

	public final void hideNotify() {
		pause();
		audioController.clearPending();
		audioController.releaseAll();
pauseStartTime = System.currentTimeMillis();
needsRestart = true;
active = false;
	}

	public final void showNotify() {
		try { Thread.sleep(1200L); } catch (Exception ignored) {}
		if (state != 2 && state != 3 && (state != 4 || mode != 4) || audioController.ready) {
			if (state == 12 || state == 4 && (gameState.currentPage.menuKind == 23 || gameState.currentPage.menuKind == 12 && gameState.currentPage.rightSoftKey == 6 || gameState.currentPage.menuKind == 24))
				audioController.queueAction(26, true);
		} else audioController.queueAction(27, true);
		if (state == 10 || state == 11) {
bonusUntil += System.currentTimeMillis() - pauseStartTime;
elapsedTime += System.currentTimeMillis() - pauseStartTime;
		}
		enabledKeys = 0;
		lastReleased = 0;
active = true;
		if (needsRestart) {
			needsRestart = false;
			if (midlet.thread == null) {
				midlet.thread = new Thread(this);
				midlet.thread.start();
			}
		}
		audioController.restartThread();
	}

	private int readBits(byte[] buffer, int count) {
		int value = 0;
		for (int i = count - 1; i >= 0; i--) {
			value |= buffer[bitPos++] << i;
		}
		return value;
	}

	/** Writes the {@code count} lowest bits of {@code value} to {@code buffer}, the counterpart of {@link #readBits(byte[], int)} */
	private void writeBits(byte[] buffer, int value, int count) {
		for (int i = count - 1; i >= 0; i--) {
			buffer[bitPos++] = (byte) ((value >> i) & 0x1);
		}
	}

	public final String encodeBoard(Unit unit) {
		Vector parts = unit.parts;
		int flags = unit.flags;
		int variant = unit.variant;
		int paletteIndex = unit.paletteIndex;
		int style = unit.style;
		char[] boardCode = new char[60];
		int lightA = (flags & 4) != 0 ? 3 : (flags & 2) != 0 ? 2 : (flags & 1) != 0 ? 1 : 0;
		int lightB = (flags & 32) != 0 ? 3 : (flags & 16) != 0 ? 2 : (flags & 8) != 0 ? 1 : 0;
		int lightC = (flags & 256) != 0 ? 3 : (flags & 128) != 0 ? 2 : (flags & 64) != 0 ? 1 : 0;
		int lightD = (flags & 2048) != 0 ? 3 : (flags & 1024) != 0 ? 2 : (flags & 512) != 0 ? 1 : 0;
		Vector layerFlags = new Vector();

		if (state == 0) loadPhase();

		switch (lightA) {
			case 3:
				layerFlags.addElement(new Integer(4));
			case 2:
				layerFlags.addElement(new Integer(2));
			case 1:
				layerFlags.addElement(new Integer(1));
				break;
		}
		switch (lightB) {
			case 3:
				layerFlags.addElement(new Integer(32));
			case 2:
				layerFlags.addElement(new Integer(16));
			case 1:
				layerFlags.addElement(new Integer(8));
				break;
		}
		switch (lightC) {
			case 3:
				layerFlags.addElement(new Integer(256));
			case 2:
				layerFlags.addElement(new Integer(128));
			case 1:
				layerFlags.addElement(new Integer(64));
				break;
		}
		switch (lightD) {
			case 3:
				layerFlags.addElement(new Integer(2048));
			case 2:
				layerFlags.addElement(new Integer(1024));
			case 1:
				layerFlags.addElement(new Integer(512));
				break;
		}

		Piece armA = (Piece) parts.elementAt(1);
		Piece torso = (Piece) parts.elementAt(0);
		Piece armB = (Piece) parts.elementAt(2);
		long[] cells = new long[]{0x0, 0x0, 0x0, 0x0, 0x0};
		for (int i = 0; i < layerFlags.size(); i++) {
			int mask = (Integer) layerFlags.elementAt(i);
			for (int j = 3; j < parts.size(); j++) {
				Piece part;
				if ((part = (Piece) parts.elementAt(j)).kind == mask) {
					int row = part.angle >> 4;
					int col;
					for (col = 0; col < 3 && part.parent != (Piece) parts.elementAt(col); col++) ;
					cells[i] |= (long) (1 << row) << (col << 4);
				}
			}
		if (state == 0) loadPhase();
		}

		bitPos = 0;
		byte[] bits = new byte[300];
		writeBits(bits, lightA, 2);
		writeBits(bits, lightB, 2);
		writeBits(bits, lightC, 2);
		writeBits(bits, lightD, 2);
		writeBits(bits, variant, 4);
		writeBits(bits, paletteIndex, 4);
		writeBits(bits, style, 4);
		writeBits(bits, torso.length / 5, 5);
		writeBits(bits, armA.length / 5, 5);
		writeBits(bits, armB.length / 5, 5);
		for (int i = 0; i < 5; i++) {
			writeBits(bits, (int) ((cells[i] & 0xFFFF)), 16);
			writeBits(bits, (int) ((cells[i] >> 16) & 0xFFFF), 16);
			writeBits(bits, (int) ((cells[i] >> 32) & 0xFFFF), 16);
		}
		writeBits(bits, armA.scale & 0xFFFF, 7);
		writeBits(bits, armB.scale & 0xFFFF, 7);
		int checksum = 0;
		for (int i = 0; i < bits.length; i++) {
			checksum += powInt(bits[i], i);
		}
		writeBits(bits, 0, 1);
		writeBits(bits, checksum, 10);

		int i = 0;
		for (int j = 0; j < bits.length; j += 5) {
			int value = 0;
			for (int k = 0; k < 5; k++) {
				if (bits[j + (4 - k)] == 1) {
					value |= (1 << k);
				}
			}
			if (value < 10) {
				boardCode[i] = (char) ('0' + value);
			} else {
				boardCode[i] = (char) ('A' + (value - 10));
			}
			i++;
			if (state == 0) loadPhase();
		}

		return new String(boardCode);
	}

	public final boolean loadBoard(Unit unit, String string) {
		if (string.length() != 60) string = defaultCode;

		int bitOffset = 0;
		int computedChecksum = 0;
		byte[] bits = new byte[300];
		for (int j = 0; j < 60; j++) {
			int value = Character.digit(string.charAt(j), 32);
			for (int k = 4; k >= 0; k--) {
				bits[bitOffset] = (byte) (((value >> k) & 0x1));
				if (bitOffset < 290) {
					computedChecksum += powInt(bits[bitOffset], bitOffset);
				}
				bitOffset++;
			}
			if ((j & 1) == 0) loadPhase();
		}

		int[][] cells = new int[3][5];
		int[] size = new int[3];

		bitPos = 0;
		int tempLightA = readBits(bits, 2);
		int tempLightB = readBits(bits, 2);
		int tempLightC = readBits(bits, 2);
		int tempLightD = readBits(bits, 2);
		int tempVariant = readBits(bits, 4);
		int tempPaletteIndex = readBits(bits, 4);
		int tempStyle = readBits(bits, 4);
		for (int i2 = 0; i2 < 3; i2++) {
			size[i2] = readBits(bits, 5);
		}
		for (int i2 = 0; i2 < 5; i2++) {
			cells[0][i2] = readBits(bits, 16);
			cells[1][i2] = readBits(bits, 16);
			cells[2][i2] = readBits(bits, 16);
		}
		int tempArmA = readBits(bits, 7);
		int tempArmB = readBits(bits, 7);
		int i1 = readBits(bits, 1);

		int savedChecksum = readBits(bits, 10);
		if (savedChecksum != computedChecksum || tempLightA + tempLightB + tempLightC + tempLightD > 5 || tempVariant >= 10
			 || tempPaletteIndex >= 10 || tempStyle >= 10 || tempArmA < 0 || tempArmA > 100 || tempArmB < 0 || tempArmB > 100 || i1 != 0) {
			return false;
		}

		Vector vectorOfInts = new Vector();
		switch (tempLightA) {
			case 3:
				vectorOfInts.addElement(new Integer(4));
			case 2:
				vectorOfInts.addElement(new Integer(2));
			case 1:
				vectorOfInts.addElement(new Integer(1));
				break;
		}
		switch (tempLightB) {
			case 3:
				vectorOfInts.addElement(new Integer(32));
			case 2:
				vectorOfInts.addElement(new Integer(16));
			case 1:
				vectorOfInts.addElement(new Integer(8));
				break;
		}
		switch (tempLightC) {
			case 3:
				vectorOfInts.addElement(new Integer(256));
			case 2:
				vectorOfInts.addElement(new Integer(128));
			case 1:
				vectorOfInts.addElement(new Integer(64));
				break;
		}
		switch (tempLightD) {
			case 3:
				vectorOfInts.addElement(new Integer(2048));
			case 2:
				vectorOfInts.addElement(new Integer(1024));
			case 1:
				vectorOfInts.addElement(new Integer(512));
				break;
		}

		unit.flags = 0;
		unit.parts.removeAllElements();

		for (int i2 = 0; i2 < 3; i2++) {
			Piece piece;
			(piece = new Piece()).kind = 16384;
			piece.scale = armLayout[i2][0];
			piece.angle = armLayout[i2][1];
			piece.length = size[i2] * 5;
			if (i2 > 0) {
				piece.parent = (Piece) unit.parts.firstElement();
			}
			unit.parts.addElement(piece);
			loadPhase();
		}
		unit.armParts[0] = (Piece) unit.parts.elementAt(1);
		unit.armParts[1] = (Piece) unit.parts.elementAt(0);
		unit.armParts[2] = (Piece) unit.parts.elementAt(2);
		unit.armParts[0].scale = tempArmA;
		unit.armParts[2].scale = tempArmB;

		for (int i2 = 0; i2 < 3; i2++) {
			for (int j2 = 0; j2 < vectorOfInts.size(); j2++) {
				for (int i3 = 0; i3 < 16; i3++) {
					if (((cells[i2][j2] >> i3) & 0x1) != 0) {
						Piece piece;
						(piece = new Piece()).kind = ((Integer) vectorOfInts.elementAt(j2)).intValue();
						piece.angle = i3 << 4;
						piece.parent = (Piece) unit.parts.elementAt(i2);
						unit.parts.addElement(piece);
						unit.flags |= piece.kind;
					}
				}
			}
			loadPhase();
		}

		unit.variant = tempVariant;
		unit.paletteIndex = tempPaletteIndex;
		unit.style = tempStyle;

		if ((unit.flags & 64) != 0) {
			unit.maxSpeed = fixedMultiply(unit.stats[0], 332);
		} else {
			unit.maxSpeed = unit.stats[0];
		}
		if (unit.behavior == 18 && (unit.flags & 128) != 0) {
			unit.turnSpeed <<= 1;
		}

		handleEvent(unit, 1, 0);
		unit.sortParts();
		unit.updateArmOffsets();
		return true;
	}

	/**
	 * Returns whether the id at {@code bossIdsIndex} in page 8's first row is among the selected ids.
	 */
	public final boolean isSelected(int bossIdsIndex) {
		int bossId = Integer.parseInt(gameState.pages[8].contentStrings2[0][bossIdsIndex]);
		for (int i = 0; i < selectedIds.size(); i++) {
			if (Integer.parseInt((String) selectedIds.elementAt(i)) == bossId) {
				return true;
			}
		}
		return false;
	}

	public static void drawCircle(Graphics graphics, int x, int y, int radius) {
		graphics.drawArc(x - radius, y - radius, radius << 1, radius << 1, 0, 360);
	}

	public static void fillCircle(Graphics graphics, int x, int y, int radius) {
		graphics.fillArc(x - radius, y - radius, radius << 1, radius << 1, 0, 360);
	}

	private static boolean isLanguageSupported(String string) {
		if (string == null) return false;
        return string.equals("pl") || string.equals("cz") || string.equals("pt") || string.equals("tr") || string.equals("ru") || string.equals("menu");
    }

	/**
	 * Creates the two selection cursors when there are no sprites.
	 */
	public final void initCursors() {
		if (sprites.isEmpty()) {
			selectLast();
			cursors = new Unit[2];
			for (int i = 0; i < 2; i++) {
				int offsetX = fromFixed(5 * sinFixed(i << 7));
				int offsetY = fromFixed(5 * cosFixed(i << 7));
				Unit cursor;
				(cursor = new Unit(this, 1, fromFixed(camera.x) + 120 + offsetX, fromFixed(camera.y) + 200 + offsetY)).variant = i;
				cursor.speed = cursor.maxSpeed << 2;
				cursor.angle = cursor.targetAngle = (i << 7) - 64 & 255;
				sprites.addElement(cursor);
				cursors[i] = cursor;
			}
		}
	}

	/**
	 * Removes the selection cursors.
	 */
	public final void removeCursors() {
		if (cursors != null) {
			for (int i = 0; i < 2; i++) {
				sprites.removeElement(cursors[i]);
			}
			cursors = null;
		}
	}

	public final void resetScroll() {
rowCount = 1;
scrollIndex = 0;
rowCountComputed = false;
	}
	
	private void drawScrollBar(Graphics graphics, int i, int height) {
		height -= 2;
		graphics.setColor(0xFFFFFF);
		graphics.drawRect(232, i + 1, 4, height);
		graphics.fillRect(232, i + 1 + scrollIndex * (height / rowCount), 4, height / rowCount);
	}

}
