package unnamed;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.media.MediaException;
import javax.microedition.rms.RecordStore;

public final class GameCanvas3 extends Canvas implements Runnable, PlayerListener {
	public static MIDlet midlet;
	public static GameCanvas3 instance;
	public static Display display;
	public static long frameTime;
	/** Number of frames processed since the game was initialised. */
	public static long frameCount;
	public static boolean paused;
	public static boolean wasPaused;
	/** Set when the main loop should end and the MIDlet be destroyed. */
	public static boolean quitRequested;
	// ===========================================================================
	// KEYS
	// ===========================================================================
	//Mapa de teclas pressionadas
	/**
	 * In the bonus scene, key[3], key[1], key[0] and key[2] move the cursor toward lower x, higher
	 * x, lower y and higher y.
	 */
	public static boolean flags[] = new boolean[21];
	public static int rowValues[] = new int[8];
	public static int colValues[] = new int[8];
	public static int stepValues[] = new int[8];
	public static int limitValues[] = new int[8];
	public static int pendingKey = 0;
	public static int mode = 0;
	public static boolean running = true;
	/**
	 * Starts at 50. The arrays below all hold three entries each, so index 0 to 2 is the valid
	 * range.
	 */
	public static int frameRate = 50;
	public static boolean debugMode = false;
	public static int slotIds[] = new int[5];
	public static int releasedKeyCodes[] = new int[8];
	public static int slotTimers[] = new int[5];
	public static int corner[] = new int[3];
	public static int scratchVec[] = new int[3];
	public static int cornerOrigin[] = new int[3];
	public static int midPoint[] = new int[3];
	public static int edgePoint[] = new int[3];
	public static int tempVec[] = new int[3];
	public static Random random = new Random();
	// Sine of the first quadrant in 16.16 fixed point, sampled at equal angle steps
	private static final int sineTable[] = {
		0, 3215, 6423, 9616, 
		12785, 15923, 19024, 22078, 
		25079, 28020, 30893, 33692, 
		36409, 39039, 41575, 44011, 
		46340, 48558, 50660, 52639, 
		54491, 56212, 57797, 59243, 
		60547, 61705, 62714, 63571, 
		64276, 64826, 65220, 65457, 
		65536
	};
	private static final int curveMax;
	public static int vecX;
	public static int vecY;
	public static String labels[];
	public static String imageNames[];
	public static byte textData[];
	// Resource arrays
	public static Image images[];
	public static short frameOffsets[];
	public static short drawCommands[];
	public static short frameHeights[];
	public static boolean imagesLoaded;
	public static int languageCount;
	public static int activeSlot = -1;
	public static boolean languageChosen;
	public static int cursorX2;
	public static int iconId;
	public static int cursorY2;
	public static int scores[];
	public static TextBlock actorArray[];
	public static TextBlock currentPage = new TextBlock("");
	public static Image frameImages[];
	public static int bounds[];
	public static Object fontHandles[];
	public static Object argBuffer[] = new Object[4];
	public static short animationIds[];
	public static short animationFrames[][][];
	public static boolean musicEnabled = true;
	public static boolean effectsEnabled = false;
	public static boolean inputLocked2 = false;
	public static boolean audioReady;
	public static String hintLabels[];
	public static String hintTexts[];
	public static Player players[];
	public static int animIndex2[];
	public static boolean keyHeld[];
	public static boolean keyPressedEdge[];
	public static Thread gameThread;
	/**
	 * Guards the pending request and the players between the sound thread, callers and player
	 * events.
	 */
	public static Object lock = new Object();
	/**
	 * Index of the pending sound request. -1 means none is pending.
	 */
	public static int elapsedBonus = -1;
	/**
	 * In level 1, fadeOut, dragging and confirmOpen together hold the state of a step machine
	 * driven by events 40 to 48. Opening events 40, 43 and 46 need fadeOut and clear it. Closing
	 * events need dragging (41, 44, 47) or confirmOpen (42, 45, 48), and all of them except 48 set
	 * fadeOut back to true. An event that arrives in the wrong state is ignored. The field default
	 * is false, so fadeOut must be set to true before any opening event has an effect.
	 */
	public static boolean fadeOut;
	public static boolean dragging;
	public static boolean confirmOpen;
	public static boolean dirty2;
	public static int event110Plays = 0;
	public static int event111Plays = 0;
	public static int event112Plays = 0;
	/** Id of the mission currently played. */
	/**
	 * Selects the case in handleKey. Values 9 and 12, negatives and anything above 25 have no
	 * case, so every event is ignored while levelIndex2 holds one of them.
	 */
	public static int levelIndex2;
	public static boolean cameraFollow;
	public static boolean dirty3;
	/**
	 * One countdown per event slot, decreased by dt in updateFrame. A value at or below 0 means
	 * the slot is idle.
	 */
	public static int actionTimers[] = new int[16];
	// pairs of (elapsed time, interval) for periodic actions
	public static int actionCounts[] = new int[32];
	public static int pointerX;
	public static boolean active = false;
	public static int bonusTimer2 = -1;
	public static int bonusHits = -1;
	public static int selected = -1;
	public static int scrollOffset;
	public static boolean changed;
	public static boolean completed;
	public static int boardState[] = {
		58, 40, 52, 53, 
		56, 38
	};
	/**
	 * Current menu item ids. comboCount is the focused index, cursorX3 the first visible row and
	 * missCount the exclusive end of the visible rows.
	 */
	public static int cacheBuffer[];
	public static int comboCount;
	public static int cursorX3;
	public static int missCount;
	public static int lastChosenId;
	public static int lastChosenTop;
	public static TextBlock focusedActor;
	public static int savedMenuItems[];
	public static int savedFocus;
	public static int savedScrollTop;
	public static int savedRowEnd;
	public static int cursorMode = 4000;
	public static TextBlock hintBox;
	public static Vector effectList;
	public static int lineCount;
	public static int cursorIndex;
	public static int fadeAlpha;
	public static int endLine;
	public static boolean bossMode;
	public static int maxCrossY[] = {
		220
	};
	/**
	 * cursorX selects the branch in handleScene. cursorY and messageWidth are the left and right
	 * soft key text ids, with -1 meaning none.
	 */
	public static int cursorX;
	public static int cursorY;
	public static int messageWidth;
	public static int modeBeforeText;
	// Sprite ids of the direction arrow, one per heading
	public static final int fixedTable[] = {
		673, 675, 671, 676, 
		674, 678, 672, 677
	};
	public static boolean hasCustomData = false;
	public static boolean hoverBlocked = false;
	public static boolean alertVisible = false;
	public static boolean dirty4 = false;
	public static boolean helpOpen = false;
	public static int customData[] = new int[4];
	public static int lives = 0;
	public static int colCount = 0;
	public static int countdownStart = 0;
	public static int layerOffsetsX[];
	public static int layerOffsetsY[];
	public static short layerWidths[];
	public static short layerHeights[];
	public static int tileWidth;
	public static int tileHeight;
	public static int shiftX;
	public static int shiftY;
	public static byte layerData[][];
	public static short mapCols;
	public static short mapRows;
	public static short layerCount;
	public static short tileCols;
	public static short tileRows;
	public static short tileTotal;
	public static byte tileFlags[];
	public static short tileIds[];
	public static Image tileImages[];
	public static boolean mapLoaded;
	public static boolean mapDirty;
	public static byte mapType;
	public static int shownRoute = -1;
	public static int collisionGrid[][];
	//Unidades da cena
	/**
	 * Level 25 reads actors[33], actors[38] and actors[41]. While that level runs, the array must
	 * be non-null, hold at least 42 entries and have those three slots filled, or handleKey
	 * throws.
	 */
	/**
	 * Indexed by actor number throughout the level scripts. Every index a script passes to
	 * actors[...] must exist in the array for the current level.
	 */
	public static Unit2 actors[];
	public static int actorPaths[][][];
	public static int hitBoxes[];
	public static int cameraMinX;
	public static int firstActor;
	public static int hudCol;
	public static int activeIndices[];
	public static Unit2 activeUnit;
	public static boolean flashing;
	/**
	 * Each entry is an Object[]: [0] title TextBlock or null, [1] Integer sprite id (-1 selects
	 * 840), [2] body TextBlock, [3] wrapped lines Vector filled lazily by paintMenu2, [4] Boolean
	 * hold-until-key flag, [5] Boolean layout flag.
	 */
	public static Vector commandQueue = new Vector();
	public static Object cachedObjects[];
	public static Vector currentList;
	/**
	 * 0 means the current dialog is finished; Integer.MAX_VALUE means it is held until dismissed.
	 */
	public static int commandTimer;
	public static int dialogPriority;
	public static boolean allCleared;
	public static boolean allWon;
	public static int comboTimer;
	public static boolean muted;
	public static int comboTable[];
	public static int currentState;
	//Estado do minigame de lancamento
	public static int difficulty;
	//Indice da unidade lancada
	public static int bonusActor;
	public static int animTick;
	public static int countdown;
	public static int checkpointIndex;
	public static int coinCount2;
	public static int gridDepth;
	public static boolean activityPending;
	public static boolean crosshairHeld;
	public static int ballX;
	public static int actorIndex;
	public static int ballVx;
	public static int ballVy;
	public static int hoverState;
	public static int obstacleMap[][];
	public static int cameraX2;
	public static int aimAngle;
	public static int alpha;
	public static int animFrame;
	public static int bounceCount;
	public static int cooldown2;
	public static int cameraY;
	public static int ammoCount;
	public static int rapidFireTimer;
	public static int crossLimit;
	public static int bestScore;
	public static int bonusTimer;
	public static int animStep;
	public static int coinCount3;
	public static final int unitBase = Unit2.baseOffset();
	public static final int unitScaledSeven = Unit2.toScreenOffset(458752);
	public static int keyMap[] = new int[3];
	public static int shotOffsets[] = new int[3];
	public static int shotRanges[] = new int[3];
	/**
	 * Needs at least four entries, because recordHit indexes it by uid & 3. -1 marks an empty
	 * slot.
	 */
	public static int hitIds[] = new int[4];
	public static int hitCounts[] = new int[4];
	public static int coinCount;
	public static int bonusLevel;
	public static int bonusDelay;
	public static int alphaLevel;
	public static int bonusState;
	public static int batteryCount;
	public static int bonusTarget;
	public static int actionCounter;
	public static int actorY;
	public static int attackCooldown;
	public static boolean bonusActive;
	/**
	 * Unit steps along +x, -x, +y and -y, with 65536 being 1.0 in 16.16.
	 */
	public static final int[][] directionVectors = {
		{
			65536, 0
		}, {
			-65536, 0
		}, {
			0, 65536
		}, {
			0, -65536
		}
	};
	public static int particleCount;
	public static int particleLife;
	//Forca acumulada do lancamento (ponto fixo 16.16)
	public static int pressure;
	public static int gravity;
	public static int pauseTimer;
	public static int frames[][][] = new int[4][2][5];
	public static int minimapCells[] = new int[25];
	public static int minimapSeen[] = new int[25];
	public static int bonus;
	public static int particleSpread;
	//Angulo atual da mira
	public static int chestCount;
	//Alcance exibido da mira
	public static int keyCount;
	//Indice do alvo travado
	public static int cooldown;
	public static int ammo;
	//Fase da mira: 0 procura, 1 puxa, 2 lanca
	public static int bombCount;
	public static int bulletXs[];
	public static int bulletYs[] = new int[3];
	public static int bonusCount;
	public static int lockScreenX;
	public static int lockScreenY;
	public static boolean hasFired;
	public static int gemPoints;
	//Limite superior do angulo da mira
	public static int aimAngleMax;
	//Limite inferior do angulo da mira
	public static int aimAngleMin;
	public static int candidates[] = new int[12];
	public static int candidateCount;
	public static int escortActor;
	public static int itemTimer;
	//Indice da unidade que mira
	public static int enemyTimer;
	public static int backupActor;
	public static int jumpTimer;
	public static int fallTimer;
	public static int climbTimer;
	public static boolean hasBackup;
	public static int boostTimer;
	public static int dashTimer;
	public static int bonusScore;
	public static int bonusTotal;
	public static Unit2 dialogLayer;
	public static boolean confirmShown;
	public static int bonusTotal2;
	public static int hudX;
	public static int creditsScroll;
	public static int creditsSpeed;
	public static int bytesRead;
	public static int cameraX3;
	public static int cameraY2;
	public static int bonusBonus;
	public static int cameraTileY;
	public static int cameraMinXPx;
	public static int cameraMinYPx;
	public static int saveCounter;
	public static int settingsVersion;
	public static boolean scrollActive;
	public static int sceneTable[][];
	public static int bonusHint;
	public static int mapHeight;
	public static int scrollTarget;
	public static int scrollRate;
	public static boolean collected[];
	public static int tileAnim[][][];
	public static boolean activated[];
	public static boolean itemCollected[];
	public static final int glyphIdsA[] = {
		-1, 924, 919, 914, 
		929, 925, 920, 915, 
		930, -1
	};
	public static final int glyphIdsB[][] = {
		{
			-1, 927, 922, 917, 
			932, -1
		}, {
			-1, 947, 945, 943, 
			949, -1
		}, {
			-1, 955, 953, 951, 
			957, -1
		}, {
			-1, 938, 936, 934, 
			940, -1
		}
	};
	public static final int cornerOrder[] = {
		2, 4, 1, 3
	};
	public static final int dirDeltaY[] = {
		6, 8, 5, 7
	};
	public static final int sideMarks[] = {
		9, 9, 9, 6
	};
	public static final int frameIds[] = {
		0, 1, 2
	};
	public static final int frameIdsAlt[] = {
		3, 4, 5
	};
	public static int paletteIndex = 0;
	public static int scrambleInterval;
	public static int scrambleTimer;
	public static int puzzleLayerCount;
	public static boolean enemyVisible;
	public static boolean exitAvailable;
	public static int cameraRoute[][];
	public static int cameraRouteTime;
	public static int cameraRouteDuration;
	public static int activePuzzle;
	public static int moveTicks;
	public static int frameCounter;
	public static int pieceTargets[][];
	public static int solverPieces[];
	/**
	 * Goal rotation (0..2) for each target of each puzzle; the puzzle is solved when hazardMap
	 * equals it.
	 */
	public static int levelLayouts[][];
	/**
	 * Current rotation (0..2) for each target; its entries are parallel to pieceTargets and
	 * levelLayouts.
	 */
	public static int hazardMap[][];
	public static int bonusStarted;
	public static boolean bonusPending;
	public static boolean ladderOpen;
	public static boolean bonusLocked;
	public static boolean godMode;
	public static boolean inputLocked;
	public static boolean sceneLoaded = false;
	public static boolean exitRequested = false;
	public static boolean holding;
	public static long holdStartMillis;
	public static boolean cheatEnabled;
	public static int savedPlayerPos[] = new int[4];
	public static int savedScoreStats[] = new int[6];
	public static int savedBonusStarted;
	public static TextBlock confirmBox = new TextBlock();
	public static TextBlock rightActor = new TextBlock();
	public static int frameDelay;
	public static int statCount;
	public static int mineCount;
	public static int mineTimer;
	public static int statScore;
	public static int spawnPattern[];
	public static int baseCount;
	public static int currentCount = 0;
	public static int exitTimer = 0;
	public static int hitStreak = 0;
	public static int modeBeforeStats;
	public static int energyLevel;
	public static int energyMax;
	public static int energyCells[];
	public static int shieldCells[];
	public static int coreHp;
	public static int blockGrid[][];
	public static int blockHp[][];
	public static int blockColors[][];
	public static int blockFlags[][];
	public static int blockTimers[][];
	/**
	 * Per-level progress: 0 locked, 1 unlocked, 3 complete.
	 */
	public static int spawnTable[];
	public static int difficulty2;
	public static TextBlock activeMenu;
	public static int bufferA[] = {
		54, 55, 42
	};
	public static int bufferB[] = {
		39, 60, 57, 40, 
		52, 41
	};
	public static int menuBuffer[] = {
		74, 75
	};
	public static int bulletCount;
	public static int bombRadius;
	public static int bombDamage;
	public static int pickupRadius;
	public static int cameraOffset;
	public static int lootCount;
	public static int lootTimer;
	public static int lootTotal;
	public static int lootTable[];
	/**
	 * Per story, one entry per step, each holding four ints read by loadStory.
	 */
	public static int levelMaps[][][];
	public static Scene currentScene = new Scene(240, 320) {
		public final Image loadImage(String name) {
			try {
				// The resource name is lowercased and given a ".png" suffix.
				InputStream is = GameCanvas3.midlet.getClass().getResourceAsStream(new StringBuffer()
					.append(name.toLowerCase()).append(".png").toString());
				// A missing resource or an IOException yields null instead of an exception.
				if (null == is) {
					return null;
				} else
					return Image.createImage(is);
			} catch (IOException e) {
				return null;
			}
		}
		public final void drawBackground(Graphics g) {
			g.setColor(4158375);
			// The fill covers the same 240 x 320 area given to the Scene constructor.
			g.fillRect(0, 0, 240, 320);
		}
	};
	public static int backgroundImage;
	public static int bossTimer;
	public static int bossHpMax;
	public static int enemyPaths[][];
	public static boolean scoreVisible;
	public static int elapsedMs;
	public static int enemyFireTimer;
	// Vibra
	public static boolean vibraEnabled = true;
	public static int effectTypes[];
	public static int effectLayers[];
	public static int effectSlots[][];
	/** Colour palettes, one array of RGB values per palette. */
	public static int auraGrid[][];
	/** Image cache per palette. */
	public static Image findTarget[][];
	public static int frameCountsA[];
	public static int frameCountsB[];
	public static int frameDurations[];
	public static int frameOffsetsX[];
	public static int frameOffsetsY[];
	public static int frameFlags[];
	public static int frameAnchors[];
	public static int frameSizes[];
	public static boolean frameVisible[];
	public static int missionStarts[][];
	public static int missionEvents[][];
	public static int missionScripts[][];
	public static int missionGoals[][];
	public static int missionProgress;
	/** Current mission/level index (into levelLayout / missionSlotProgress). */
	public static int levelIndex;
	public static int missionGroupCounts[];
	public static int missionSlotProgress[];
	public static int levelLayout[][];
	public static int bonusIds[];
	public static int bonusValues[];
	public static int bonusCounts[];
	public static int bonusScores[];
	public static Vector eventListeners;
	public static int lineCount2;
	public static int firstVisibleLine;
	public static int lastVisibleLine;
	public static int cursorLine;
	public static int lineHeightOffset;
	/** True when the message lines do not fit and must be scrolled. */
	public static boolean sceneChanged;
	/**
	 * Holds a System.currentTimeMillis() value. The sound retry in updateFrame waits more than
	 * 3000 ms past it.
	 */
	public static long lastHideTime = System.currentTimeMillis();

    public static int[] pressedKeyIds = new int[8];

    public static int[] pressedKeyCodes = new int[8];

    public static int[] clipRect = new int[5];

    public static int[] bonusCounts2 = new int[5];

    //Vetor auxiliar de posicao
    public static int[] enemyY = new int[3];

    public static int[] anchorX = new int[3];

    public static int[] anchorY = new int[3];

    public static int[] enemyType = new int[3];
    public static int[] releasedKeyIds = new int[8];
    public static int[] speeds = new int[3];
    public static boolean demoPlaying;
    public static int[] priorities;
    public static javax.microedition.lcdui.Image[] backgroundImages;
    public static boolean debugOverlay;
    public static boolean initialized = false;
    public static int[] stateValues = new int[8];
    public static int[] slotValues = new int[3];
    public static int[] slotTargets = new int[3];
    public static int[] slotSteps = new int[3];
    public static short[] tileData;
    public static Image[] sprites;
    public static boolean stateChanged;
    public static int tickCount;
    public static byte[] levelData;
    public static boolean actorsReady;
    public static int worldOffset;
    public static boolean waitingForInput;
    public static int progressValue;
    public static int focusTarget;
    public static int restartCount;
    public static int endDelay;
    public static int laneCount;
    public static int[][] actorData;
    public static boolean timersFrozen;
    public static int[][] clipData;
    public static int[][] stepTable;

    public static boolean isController;
    public static int[] orientation = new int[3];
    public static boolean submenuSelecting;
    public static byte[] saveData;
    public static boolean levelEnded;
    public static int menuIndex;
    public static int menuLength;
    public static int[][] levelMap;
    public static long lastTick;
    public static boolean firstRun = true;
    public static boolean started = false;
    public static int[] primaryValues = new int[5];
    public static int[] secondaryValues = new int[5];
    public static int[] offsetsX = new int[3];
    public static int[] offsetsY = new int[3];
    public static int[] widths = new int[3];
    public static int[] heights = new int[3];
    public static int[] timers = new int[3];
    public static int progress;
    public static byte[] resourceData;
    public static int[] refCounts;
    public static TextBlock textPanel;
    public static Object[] resources;
    public static short[][][] spriteData;
    public static int[] soundIds;
    public static Thread thread;
    public static boolean ready;
  public static int[] rowOffsets = new int[3];
    public static boolean suspended = false;
    public static short levelId;
    public static int sceneTimer;
    public static int storyIndex;
    public static int sceneIndex;
    public static int stateTimer;
    public static int snapshotSize;
    public static int flagCount;
    public static int refreshCount;
    public static int missionIndex;
    public static int[][] cells;
    public static int[][] cellFlags;
    public static int[] counters = new int[8];
    public static int[] rectBuf = new int[5];
    public static int[] clipBuf = new int[5];
    public static int[] areaBuf = new int[5];
    public static int[] startPoint = new int[3];
    public static int[] endPoint = new int[3];
    public static int[] tempPoint = new int[3];
    //Vetor auxiliar de posicao
    public static int[] deltaBuf = new int[3];
    public static short[] frameHeight;
    public static boolean optionFlag;
    public static int[] ghostPositions;
    public static int[] ghostStates;
    /**
     * Puzzle layers sit at indices 1, 6, 11, ..., so puzzle n uses index 1 + 5 * n in this array
     * and in the per-layer arrays.
     */
    public static byte[][] fileChunks;
    public static short bgScrollX;
    public static short animBase;
    public static short ammo2;
    public static short animIndex;
    public static short lastKey;
    public static short[] bonusValues2;
    public static boolean audioMuted;
    public static byte routeSpeed;
    //Trajetos indexados por pathId
    public static int[][][] routes;
    public static Unit2 player;
    public static int[] anim = new int[8];
    public static boolean open = true;
    public static int[] scratch = new int[5];
    public static int[] direction = new int[3];
    public static int[] aimPoint = new int[3];
    public static int[] workPoint = new int[3];
    public static int[] spareVector = new int[3];
    public static String[] texts;
    public static byte[] rawData;
    public static short[] spriteInfo;
    public static short[] frameInfo;
    public static int loadTarget;
    public static int previousState;
    public static TextBlock titleText;
    public static int[] levelOffsets;
    public static Object[] resourceSlots;
    public static boolean levelFinished;
    public static boolean soundOn;
    public static String[] menuLabels;
    public static String[] statusLines;
    public static boolean[] playerReady;
    public static boolean soundSuspended;
    public static boolean vibrationOn;
    public static int musicVolume;
    public static int currentTrack;
    public static int loopCount;
    public static int[] lineWidths;
    public static int menuCursor;
    public static int menuSize;
    public static boolean messageAcknowledged;
    public static int pauseSelection;
    public static int menuScroll;
    public static int cameraTarget;
    public static boolean hintShown;
    public static boolean tutorialDone;
    public static int elapsedTime;
    public static short[] tileMap;
    public static short mapId;
    public static byte gameMode;
    public static int score;
    public static int[][][] routePatterns;
    public static int mapColumns;
    public static int[] pauseMenu;
    public static int sceneResult;
    public static int bonusCounter;
    public static boolean flashToggle;
    public static int targetTile;
    public static int verticalSpeed;
    public static int tileDirection;
    /**
     * Crosshair position in 16.16 fixed point, in screen pixels before the camera offset is
     * applied.
     */
    public static int crosshairX;
    public static int crosshairY;
    public static int itemId;
    public static int aimTargetId;
    public static int fireCooldown;
    public static int chargeTime;
    public static int shootAnimLength;
    public static int crosshairMinY;
    public static int crosshairMaxY;
    public static int crosshairMinX;
    public static int crosshairMaxX;
    public static int shotsFired;
    public static int bulletSerial;
    public static int bonusCooldown;
    public static int bonusAimTarget;
    public static int bonusTargetId;
    public static int bonusCursorX;
    public static int bonusCursorY;
    public static boolean bonusVisible;
    public static int frameTicks;
    public static int keyRepeat;
    public static int routesStarted;
    public static boolean gameRunning;
    public static boolean pauseLocked;
    public static int[][] soundTable;
    public static int[][] hitTable;
    public static long startTime;
    public static long lastTime;
    public static boolean stopped;
    public static int[] recordIds = new int[8];
    public static int[] recordValues = new int[8];
    public static int[] recordFlags = new int[8];
    public static int volumeLevel = 50;
    public static short[] shortValues;
    public static int viewX;
    public static int viewY;
    public static int viewMode;
    public static int[] tableData;
    public static int stateIndex;
    public static boolean redraw;
    public static int[] rowData;
    public static int rowCount;
    public static boolean loaded;
    public static int tileCount;
    public static int[] animData;
    public static int animTimer;
    public static int menuCount;
    public static int subMode;
    public static int nextMode;
    public static int hitCount;
    public static int roundIndex;
    public static int roundCount;
    public static int stageIndex;
    public static int stageCount;
    public static int itemIndex;
    public static int itemCount;
    public static int messageIndex;
    public static int messageTimer;
    public static int aimTimer;
    public static int savedX;
    public static int savedY;
    public static int pressureStep; //Variacao da forca por segundo
    public static int anchorActor;
    public static int savedScrollX;
    public static int savedScrollY;
    public static int savedZoom;
    public static int exitDelay;
    public static int scrollX;
    public static int scrollY;
    public static int zoom;
    public static int[][] clipTable;
    public static int[][] missionTable;
    public static long actionTime;
    public static int[] hitRect = new int[5];
    public static int titleIndex;
    public static int priceDLC;
    public static int priceFull;
    public static int secondoffset;
    public static boolean holdArmed;
    public static int[] scoreStats;

    public static int pointX;

    public static int pointY;

    public static int actorSlots[];

    public static int minXPx;

    public static int minYPx;

    public static int maxXPx;

    public static int maxYPx;

    public static int scrollSpeed;

    public static int shakeTimer;

    public static int flashTimer;

    public static int hintTimer;

    public static int hintIndex;

    public static int hintCount;

    public static int menuTop;

    public static int menuBottom;
    public static int pendingSceneTick;
    public static int lastActor;
    public static boolean bossActive;
	public static int mode2 		 = 0;

  public static int[] groupStats = new int[5];
  public static int[] groupRecords = new int[5];
  public static int[] rowTargets = new int[3];
  public static int[] rowLimits = new int[3];
  public static byte[] resourceBytes;
  public static int[] offsets;
  public static Object[] objects;

  public static int[] values;
  public static int[] results;
  public static boolean visible;
  public static int selection;
  public static int position;

  public static int state;

  public static int[] killCounts;
  public static int[] flagCounts;

  public static short counter;
  public static int[] xs;
  public static int[] ys;
  public static int[] types;
  public static int tick;
  public static int timer;
  public static int screenHeight;
  public static int[][][] layers;
	public static int scrollV;
	public static int logoCount;
	public static int savedState;
	public static int savedOffsetY;
	public static int windowWidth;
  public static int ghostCount;

  public static boolean[] slotEnabled;
  public static boolean[] slotUnlocked;
  public static boolean[] slotCompleted;
  public static int[][] loopData;
  public static int[][] grid;

  public static int[][] spawnPoints;

  public static int[] missionIds;
  public static int[] missionIndexById;
  public static int[] missionParents;
  public static int[] missionSpeeds;
  public static int[] missionRewards;
  public static int[] missionTargets;
  public static int[] missionPriorities;
  public static int[] missionLevels;
  public static boolean[] missionLocked;

  public static Vector texts2;
	static {
		int scaleTable[] = {
			65536, 65536, 131072, 393216, 
			1572864, 7864320, 47185920, 330301440, 
			-1652555776
		};
		// 32, the number of segments between the 33 table entries.
		curveMax = sineTable.length - 1;
	}
	static {
		int neighbours[][] = {
			{
				1, 0
			}, {
				-1, 0
			}, {
				0, 1
			}, {
				0, -1
			}, {
				1, 1
			}, {
				-1, 1
			}, {
				1, -1
			}, {
				-1, -1
			}
		};
	}
	private static int nextRandomInt() {
		return random.nextInt();
	}
	/**
	 * Uniform value in [0, limit). A limit of 0 or below yields 0.
	 */
	public static int randomBelow(int limit) {
		if (limit > 0) {
			int r;
			int v;
			do {
				// Clearing the sign bit leaves 0 to 2^31 - 1.
				r = nextRandomInt() & 0x7FFFFFFF;
				v = r % limit;
			} while (r - v + limit - 1 < 0);
			return v;
		} else
			return 0;
	}
	public static int sign(int x) {
		if (x > 0) {
			return 1;
		} else if (x < 0) {
			return -1;
		} else
			return 0;
	}
	/**
	 * Result is in [0, mod) for positive mod. For example -5 and 3 give 1 where % alone gives -2.
	 */
	private static int positiveMod(int value, int mod) {
		int r = value % mod;
		return (r < 0) ? r + mod : r;
	}
	/**
	 * Maps t linearly from [fromT, toT] onto [from, to] without clamping, so t outside the range
	 * extrapolates. The long product keeps dv*(t - fromT) from overflowing, and the division
	 * truncates toward zero. For example interpolate(0, 100, 0, 10, 5) = 50.
	 */
	private static int interpolate(int from, int to, int fromT, int toT, int t) {
		int dv = to - from;
		int dt = toT - fromT;
		// A zero span returns from instead of dividing by zero.
		return ((dv == 0) || (dt == 0)) ? from : from + (int)(((long) dv *
		(t - fromT)) / dt);
	}
	/**
	 * Smallest n with 2^n >= value, and 0 for value <= 1. For example 5 gives 3 and 8 gives 3.
	 */
	private static int ceilLog2(int value) {
		int n = 0;
		for (int p = 1; p < value; p *= 2) n++;
		return n;
	}
	/**
	 * Computes a + b/c in 16.16. toFixed(c) must be nonzero, so c = 0, and any c whose shift
	 * overflows, makes fixedDiv throw.
	 */
	private static int fixedAddRatio(int a, int b, int c) {
		return toFixed(a) + fixedDiv(toFixed(b), toFixed(c));
	}
	// Converts to 16.16 fixed point; values that overflow become 0
	private static int toFixed(int value) {
		long r = ((long) value << 16);
		return (r <= 0x7fffffffL) && (r >= -2147483648L) ? (int) r : 0;
	}
	/**
	 * The arithmetic shift floors, so -98304 (-1.5) gives -2.
	 */
	private static int fixedToInt(int value) {
		return value >> 16;
	}
	/**
	 * Out-of-range values become 0 rather than saturating.
	 */
	private static int clampToInt(long r) {
		return (r <= 0x7fffffffL) && (r >= -2147483648L) ? (int) r : 0;
	}
	/**
	 * Adding 1 << 15 rounds half up before the shift. For example 98304 (1.5) times 131072 (2.0)
	 * gives 196608 (3.0). A result outside int range becomes 0.
	 */
	public static int fixedMul(int a, int b) {
		return clampToInt(((long) a * b + (1 << 15)) >> 16);
	}
	/**
	 * A zero b throws ArithmeticException and an overflowing quotient becomes 0. For example 65536
	 * / 131072 gives 32768 (0.5).
	 */
	private static int fixedDiv(int a, int b) {
		return clampToInt(((long) a << 16) / b);
	}
	public static int approxDistance(int[] a, int[] b) {
		int dx = a[0] - b[0];
		int dy = a[1] - b[1];
		return approxHypot(dx, dy);
	}
	/**
	 * Larger component plus 5/16 of the smaller one, built from shifts. For example 30 and 40 give
	 * 49 against a true 50.
	 */
	private static int approxHypot(int dx, int dy) {
		if (dx < 0) dx = -dx;
		if (dy < 0) dy = -dy;
		int smaller = (dy < dx) ? dy : dx;
		return dx + dy - (smaller >> 1) - (smaller >> 2) + (smaller >> 4);
	}
	public static void copyVec2(int[] dst, int[] src) {
		dst[0] = src[0];
		dst[1] = src[1];
	}
	public static void copyVec3(int[] dst, int[] src) {
		dst[0] = src[0];
		dst[1] = src[1];
		dst[2] = src[2];
	}
	/**
	 * dst may be the same array as a or b, since each slot is read only before its own write.
	 */
	public static void addVec2(int[] dst, int[] a, int[] b) {
		dst[0] = a[0] + b[0];
		dst[1] = a[1] + b[1];
	}
	public static void subVec2(int[] dst, int[] a, int[] b) {
		dst[0] = a[0] - b[0];
		dst[1] = a[1] - b[1];
	}
	public static void scaleVec2(int[] dst, int[] src, int s) {
		dst[0] = fixedMul(src[0], s);
		dst[1] = fixedMul(src[1], s);
	}
	/**
	 * computeVector hands its result back through vecX and vecY, so both are read
	 * straight after the call; each call overwrites them.
	 */
	private static void setFromAngle(int[] dst, int angle, int mag) {
		computeVector(angle, mag);
		dst[0] = vecX;
		dst[1] = vecY;
	}
	/**
	 * Inverse of setFromAngle's direction: (65536, 0) gives 0 and (0, 65536) gives 102944.
	 */
	private static int vecAngle(int[] v) {
		int a = atan2Fixed(v[0], v[1]);
		// Adding a full turn lifts the signed result into [0, 411776).
		return (411776 + a) % 411776;
	}
	private static int vecLength(int[] v) {
		return approxHypot(v[0], v[1]);
	}
	public static void lerpVec2(int[] dst, int[] a, int[] b, int fromT, int toT, int t) {
		for (int i = 0; i < 2; i++) {
			dst[i] = interpolate(a[i], b[i], fromT, toT, t);
		}
	}
	// Angles are fixed point with a full turn of 411776 (2*pi in 16.16)
	public static int sinFixed(int angle) {
		// Fold into the first quadrant: the second half turn is the first one negated, and the
		// second quarter mirrors the first. For example 300000 becomes 94112 with sign -1.
		int s = positiveMod(angle, 411776);
		int sign = 1;
		if (s > 205888) {
			s -= 205888;
			sign = -1;
		}
		if (s > 102944) s = 205888 - s;
		int from = 0;
		int to = 0;
		for (int i = 0; i < curveMax; i++) {
			// 102944 / 32 = 3217 exactly, so each segment spans 3217. For example angle 3217
			// yields sineTable[1] = 3215.
			to = 102944 * (i + 1) / curveMax;
			if (s >= from && s <= to) {
				return interpolate(sineTable[i],
				sineTable[i + 1],
				from,
				to,
				s) * sign;
			}
			from = to;
		}
		// Not reached, because the folded angle always lies in [0, 102944] and the last segment
		// ends at 102944.
		return 0;
	}
	public static int cosFixed(int angle) {
		return sinFixed(angle + 102944);
	}
	/**
	 * Throws ArithmeticException where the cosine is 0, as at a quarter turn.
	 */
	private static int tanFixed(int angle) {
		return fixedDiv(sinFixed(angle), cosFixed(angle));
	}
	/**
	 * Throws ArithmeticException where the sine is 0, as at angle 0.
	 */
	private static int cotFixed(int angle) {
		return fixedDiv(cosFixed(angle), sinFixed(angle));
	}
	/**
	 * Returns the angle of the vector whose horizontal component is the first argument and
	 * vertical component the second. For example (65536, 0) gives 0, (0, 65536) gives the quarter
	 * turn 102944, and (-65536, 0) gives the half turn 205888. Results lie between minus and plus
	 * a half turn.
	 */
	public static int atan2Fixed(int y, int x) {
		// A zero vector has no direction, so Integer.MIN_VALUE is returned as a marker and not as
		// an angle.
		if ((y == 0) && (x == 0)) return 0x80000000;
		// Mirror both components into the first quadrant and record in resSign and resOffset how
		// to map the folded angle back.
		int resSign = -1;
		int resOffset = 102944;
		if(y < 0){
			resSign = 1;
			y = -y;
		}
		if(x < 0){
			resSign = -resSign;
			resOffset = -resOffset;
			x = -x;
		}
		// The expression x*sin(t) - y*cos(t) is -y at t = 0 and x at a quarter turn, and it is
		// zero where tan(t) = y/x. The index curveMax-1-i reads cos(t) as the sine of the
		// complementary angle.
		int nFrom = fixedMul(x, sineTable[0]) -
		fixedMul(y, sineTable[curveMax]);
		int nTo = nFrom;
		for (int i = 0; i < curveMax; i++) {
			nTo = fixedMul(x, sineTable[i + 1]) -
			fixedMul(y, sineTable[curveMax - 1 - i]);
			// The first segment whose ends bracket zero holds the root. Interpolating at 0 places
			// it linearly inside that segment's 3217-wide angle span.
			if ((nFrom <= 0) && (nTo >= 0)) {
				int resFrom = resOffset + (resSign * 102944 * i / curveMax);
				int resTo = resOffset + (resSign * 102944 * (i + 1) / curveMax);
				return interpolate(resFrom, resTo, nFrom, nTo, 0);
			}
			nFrom = nTo;
		}
		return 0x80000000;
	}
	/**
	 * Result lies in (-205888, 205888]. For example 300000 gives -111776.
	 */
	private static int wrapAngleSigned(int angle) {
		int r = positiveMod(angle, 411776);
		return (r > 205888) ? r - 411776 : r;
	}
	public static int normalizeAngle(int angle) {
		return positiveMod(angle, 411776);
	}
	/**
	 * Shortest signed turn from b to a. For example angleDiff(10000, 400000) = 21776.
	 */
	public static int angleDiff(int a, int b) {
		return wrapAngleSigned(a - b);
	}
	/**
	 * Converts an angle to steps of range per turn. Signed truncates toward zero and does not
	 * wrap. Unsigned rounds to the nearest step and wraps into [0, range), so with range 8 an
	 * angle of 411776 gives 0. The product angle * range is int arithmetic and must stay below
	 * 2^31, which allows a range up to about 5215 for a normalized angle.
	 */
	public static int scaleAngle(int angle, int range, boolean signed) {
		if (signed) {
			return angle * range / 411776;
		} else
			return ((angle * range + 205888) / 411776) % range;
	}
	/**
	 * Writes length*cos into vecX and length*sin into vecY.
	 */
	private static void computeVector(int angle, int length) {
		vecX = fixedMul(length, cosFixed(angle));
		vecY = fixedMul(length, sinFixed(angle));
	}
	/**
	 * Rectangles are {left, top, right, bottom}. The overlap is written to result even when empty,
	 * and result may be null. Shared edges alone do not count as intersecting.
	 */
	private static boolean rectIntersects(int[] a, int[] b, int[] result) {
		int left = Math.max(a[0], b[0]);
		int top = Math.max(a[1], b[1]);
		int right = Math.min(a[2], b[2]);
		int bottom = Math.min(a[3], b[3]);
		if (result != null) {
			result[0] = left;
			result[1] = top;
			result[2] = right;
			result[3] = bottom;
		}
		return (left < right) && (top < bottom);
	}
	private static int redOf(int rgb) {
		return (rgb >> 16) & 0xff;
	}
	private static int greenOf(int rgb) {
		return (rgb >> 8) & 0xff;
	}
	private static int blueOf(int rgb) {
		return (rgb >> 0) & 0xff;
	}
	/**
	 * Each channel is masked to 8 bits and no alpha is kept, so out-of-range channel values wrap.
	 */
	private static int packRgb(int r, int g, int b) {
		return ((r & 0xff) << 16) | ((g & 0xff) << 8) | ((b & 0xff) << 0);
	}
	/**
	 * Channels are interpolated separately. For example black to white at t = 1 of 2 gives
	 * 0x7F7F7F.
	 */
	private static int lerpColor(int c0, int c1, int fromT, int toT, int t) {
		int r = interpolate(redOf(c0), redOf(c1), fromT, toT, t);
		int g = interpolate(greenOf(c0), greenOf(c1), fromT, toT, t);
		int b = interpolate(blueOf(c0), blueOf(c1), fromT, toT, t);
		return packRgb(r, g, b);
	}
	// True unless all four rectangle corners lie strictly on the same side of the line (a, b, c)
	private static boolean lineCrossesRect(int[] line, int[] origin, int height, int width) {
		int sideSum = 0;
		for (int i = 0; i < 4; i++) {
			// Bit 0 of i picks the width offset and bit 1 the height offset, visiting all four
			// corners. Height comes before width in the parameters.
			corner[0] = origin[0] + ((i & 1) == 0 ? 0 : width);
			corner[1] = origin[1] + ((i & 2) == 0 ? 0 : height);
			// A corner exactly on the line scores 0, so touching counts as crossing. The shared
			// static corner is overwritten on every call.
			sideSum += sign(fixedMul(line[0], corner[0]) + fixedMul(line[1], corner[1]) + line[2]);
		}
		return Math.abs(sideSum) != 4;
	}
	/**
	 * Writes into the shared cornerOrigin and doubles the half sizes into full ones.
	 */
	private static boolean lineCrossesCenteredRect(int[] line, int[] center, int halfHeight, int halfWidth) {
		cornerOrigin[0] = center[0] - halfWidth;
		cornerOrigin[1] = center[1] - halfHeight;
		return lineCrossesRect(line, cornerOrigin, halfHeight * 2, halfWidth * 2);
	}
	// Builds the line through a point along a direction as coefficients (a, b, c)
	private static void lineThroughPoint(int[] point, int[] dir, int[] line) {
		// The normal (dy, -dx) is perpendicular to the direction.
		line[0] = dir[1];
		line[1] = -dir[0];
		line[2] = fixedMul(line[0], point[0]) + fixedMul(line[1], point[1]);
		// Negating makes the point satisfy a*x + b*y + c = 0. For example point (0, 65536) with
		// direction (65536, 0) gives (0, -65536, 65536).
		line[2] = -line[2];
	}
	/**
	 * The first call reads the name table from resource into labels. Later calls reuse the table
	 * and ignore resource. A failed read leaves labels null, so the next call tries again. index
	 * must fall within labels, and instance must be set.
	 */
	private static DataInputStream openIndexedResource(String resource, int index) {
		if (null == labels) {
			DataInputStream in = new DataInputStream(
			instance.getClass().getResourceAsStream(resource));
			if (null == in) return null;
			try {
				labels = readStringArray(in);
				in.close();
			} catch (Exception e) {
				return null;
			}
		}
		return new DataInputStream(
		instance.getClass().getResourceAsStream(labels[index]));
	}
	/**
	 * Layout is an int length followed by that many bytes. readFully throws EOFException if the
	 * stream ends early.
	 */
	private static byte[] readByteArray(DataInputStream in) throws IOException {
		byte[] buf = new byte[in.readInt()];
		in.readFully(buf);
		return buf;
	}
	private static String[] readStringArray(DataInputStream in) throws IOException {
		// The count is a signed short, so at most 32767 strings, each in readUTF's length-prefixed
		// form.
		String[] buf = new String[in.readShort()];
		for (int i = 0; i < buf.length; i++) {
			buf[i] = in.readUTF();
		}
		return buf;
	}
	private static short[] readShortArray(DataInputStream in) throws IOException {
		// Same layout as readStringArray, with 16-bit values.
		short[] buf = new short[in.readShort()];
		for (int i = 0; i < buf.length; i++) {
			buf[i] = in.readShort();
		}
		return buf;
	}

    private static short[][] readFrameTable(
            DataInputStream inputstream)
            throws IOException {
        // A negative count read from the stream throws NegativeArraySizeException.
        short[][] result = new short[inputstream.readShort()][];

        for (int i = 0; i < result.length; i++) {
            result[i] = readShortArray(inputstream);
        }
        return result;
    }

    private static int[] readIntArray(
            DataInputStream inputstream)
            throws IOException {
        int[] result = new int[inputstream.readShort()];

        for (int i = 0; i < result.length; i++) {
            result[i] = inputstream.readInt();
        }
        return result;
    }

    private static void writeIntArray(
            DataOutputStream outputstream,
            int[] data)
            throws IOException {
        // Lengths are written as shorts, so arrays must stay under 32768 entries to read back
        // correctly.
        outputstream.writeShort(data.length);
        for (int i = 0; i < data.length; i++) {
            outputstream.writeInt(data[i]);
        }
    }

    private static int[][] readIntMatrix(
            DataInputStream inputstream)
            throws IOException {
        int[][] result = new int[inputstream.readShort()][];

        for (int i = 0; i < result.length; i++) {
            result[i] = readIntArray(inputstream);
        }
        return result;
    }

    private static void writeIntMatrix(
            DataOutputStream outputstream,
            int[][] data)
            throws IOException {
        outputstream.writeShort(data.length);
        for (int i = 0; i < data.length; i++) {
            writeIntArray(outputstream, data[i]);
        }
    }

    /**
     * Load meta data of sprites
     * 
     * @param dataInputStream source stream
     * @throws IOException
     */
    private static final void loadSpriteData(DataInputStream dataInputStream) throws IOException {
        int i;
        int index = 0;

        // Clearing the flag makes the next loadImages pass rescan every slot.
        imagesLoaded = false;

        // read in sprite sheet layouts
        frameOffsets = new short[
                (i = dataInputStream.readShort()) + 1];
        // frameOffsets has one more entry than there are subframes: entry 0 stays 0 and entry i is
        // where subframe i-1's commands end. frameHeights stores four shorts per subframe: x
        // origin, y origin, width, height. Two subframes ending at 3 and 7 give offsets {0, 3, 7}
        // and seven command words.
        frameHeights = new short[i * 4];

        for (i = 1;
                i <= (frameOffsets.length - 1);
                i++) {
            frameHeights[index++] = dataInputStream.readShort();
            frameHeights[index++] = dataInputStream.readShort();
            frameHeights[index++] = dataInputStream.readShort();
            frameHeights[index++] = dataInputStream.readShort();
            frameOffsets[i] = dataInputStream.readShort();
        }

        // read in sprite sheet draw commands
        drawCommands = new short[frameOffsets[frameOffsets.length
                - 1]];

        for (i = 0; i < drawCommands.length; i++) {
            drawCommands[i] = dataInputStream.readShort();
        }

        // There are 54 fixed image slots. textData holds a reference count per slot, and an Image
        // is created only for slots whose count is above zero. The image names follow the commands
        // in the stream.
        textData = new byte[54];
        images = new Image[54];
        imageNames = readStringArray(dataInputStream);
    }

    /**
     * Increase reference count for this sprite image
     * 
     * @param slotCount image index
     */
    private static final void addImageRef(int slotCount) {
        // Only the step from 0 to 1 marks images as needing a load; nothing is created here.
        if (textData[slotCount]++ == 0) {
            imagesLoaded = false;
        }
    }

    /**
     * Load all images
     */
    private static final void loadAllImages() {
        loadImages(false);
    }

    private static void loadImages(boolean flag) {
        // Nothing is done until loadSpriteData or addImageRef has cleared the flag.
        if (imagesLoaded) {
            return;
        }
        // Loop through loaded images to create Image objects
        int progress = 300;
        // 70000 / 100 / 54 = 12, so progress climbs from 300 to 300 + 54 * 12 = 948. It is
        // reported only when flag is set.
        int incr = (1000 * 70) / 100 / textData.length;
        try {
            for (int i = 0; i < textData.length; i++) {
                progress += incr;
                if (flag) {
                    setLoadProgress(progress);
                }
                // Slots that already hold an image are skipped, so a later call creates only what
                // is still missing.
                if ((textData[i] > 0) && (null == images[i])) {
                    // Load the image as a resource if not yet loaded
                    try {
                        images[i] = Image.createImage(imageNames[i]);
                    } catch (Throwable throwable) {
                        // One retry is made. If it also throws an Exception, the loop ends with
                        // imagesLoaded still false, so the next call resumes.
                        images[i] = Image.createImage(imageNames[i]);
                    }
                    // Yields after each image so other threads can run during a long load.
                    Thread.yield();
                }
            }
            imagesLoaded = true;
        } catch (Exception exception) {
        }
    }

    /**
     * Decrement sprite image reference count
     * 
     * @param loadedSlot
     */
    private static final void releaseImage(int loadedSlot) {
        // A zero count returns at once, so extra releases never drive the count negative.
        if (textData[loadedSlot] == 0) {
            return;
        }

        if (--textData[loadedSlot] == 0) {
            // The Image is dropped only when the last reference goes, and imagesLoaded is left
            // unchanged.
            images[loadedSlot] = null;
        }
    }

    /**
     * Log sprite tileset information to console
     */
    private static final void logImageRefs() {
        int i = 0;
        while (i < textData.length) {
            if (0 != textData[i]) {
                new StringBuffer().append("Tileset ").append(i).append("(").append(imageNames[i]).append("): ").append(textData[i])
                        .toString();
            }

            i++;
        }
    }

    /**
     * Check if specific image is loaded
     * 
     * @param imageId
     * @return
     */
    private static final boolean isImageLoaded(int imageId) {
        // This tests the reference count, not the images slot, so it is true before the image has
        // been created.
        if (0 != textData[imageId]) {
            return true;
        }
        return false;
    }

    /**
     * Compute the bounding rectangle of a sprite subframe
     * 
     * @param subframeIndex index of the subframe to draw
     * @param x             destination x
     * @param y             destination y
     * @param result        result container
     * @param commandFlags  drawing command flags
     */
    private static final void computeSpriteRect(int subframeIndex, int x, int y, int[] result,
            int commandFlags) {
        subframeIndex *= 4;

        int calcX = frameHeights[subframeIndex++];
        int calcY = frameHeights[subframeIndex++];
        short width = frameHeights[subframeIndex++];
        short height = frameHeights[subframeIndex];

        // Bit 1 mirrors the x origin. With origin -4 and width 10 the frame covers -4..5 around x;
        // flipped, calcX is -(-4 + 10 - 1) = -5, so it covers -5..4. Bit 2 does the same for y.
        if (0 != (commandFlags & 1)) {
            calcX = -((calcX + width) - 1);
        }

        if (0 != (commandFlags & 2)) {
            calcY = -((calcY + height) - 1);
        }

        x += calcX;
        y += calcY;

        // Holds left and top, then right and bottom as exclusive edges.
        result[0] = x;
        result[1] = y;
        result[2] = x + width;
        result[3] = y + height;
    }

    /**
     * Get origin X of specified subframe
     * 
     * @param subframeIndex subframe index
     * @return origin X
     */
    private static final short getSpriteX(int subframeIndex) {
        return frameHeights[(subframeIndex * 4) + 0];
    }

    /**
     * Get origin Y of specified subframe
     * 
     * @param subframeIndex subframe index
     * @return origin Y
     */
    private static final short getSpriteY(int subframeIndex) {
        return frameHeights[(subframeIndex * 4) + 1];
    }

    /**
     * Get width of specified subframe
     * 
     * @param subframeIndex subframe index
     * @return width
     */
    private static final short getSpriteWidth(int subframeIndex) {
        return frameHeights[(subframeIndex * 4) + 2];
    }

    /**
     * Get height of specified subframe
     * 
     * @param subframeIndex subframe index
     * @return height
     */
    public static final short getSpriteHeight(int subframeIndex) {
        return frameHeights[(subframeIndex * 4) + 3];
    }

    /**
     * Draws a sprite subframe by processing its draw commands
     * 
     * @param g             graphics destination
     * @param subframeIndex subframe to draw
     * @param x             destination x
     * @param y             destination y
     * @return true if everything went fine, false otherwise
     */
    public static final boolean drawSprite(Graphics g, int subframeIndex, int x, int y) {
        return drawSpriteCommands(g, subframeIndex, x, y, 0);
    }

    private static boolean drawSpriteCommands(Graphics g, int subframeIndex, int x, int y,
            int commandFlags) {
        int dX = 0;
        int dY = 0;
        int c = 0;
        int end;

        // clipRect and bonusCounts2 are shared static buffers, so drawing must happen on one
        // thread at a time.
        computeSpriteRect(subframeIndex, x, y, clipRect,
                commandFlags);

        bonusCounts2[0] = g.getClipX();
        bonusCounts2[1] = g.getClipY();
        bonusCounts2[2] = bonusCounts2[0] + g.getClipWidth();
        bonusCounts2[3] = bonusCounts2[1] + g.getClipHeight();

        // draw only if the subframe intersects the clipping region
        if ((Math.max(clipRect[0],
                bonusCounts2[0]) < Math.min(clipRect[2],
                        bonusCounts2[2])) && (Math.max(clipRect[1],
                                bonusCounts2[1]) < Math.min(clipRect[3],
                                        bonusCounts2[3]))) {
            // Commands of subframe s run from drawCommands[frameOffsets[s]] up to, but not
            // including, frameOffsets[s + 1].
            end = frameOffsets[subframeIndex + 1];
            subframeIndex = frameOffsets[subframeIndex];

            while (subframeIndex != end) {
                // Each command word holds the opcode in its low 8 bits and an operand in the high
                // bits. For opcode 0 that operand is the image slot, so 0x0300 draws from
                // images[3]. Opcodes not handled below consume no operand words, so any such
                // opcode in the data must carry none, or the rest of the stream is misread.
                switch ((c = drawCommands[subframeIndex++]) & 255) {
                    case 0: { // draw image region
                        Image spriteSheet = images[c >> 8];

                        // A missing sheet aborts the whole draw, and the false is passed up
                        // through every nesting level.
                        if (null == spriteSheet) {
                            return false;
                        }

                        // The region size comes from the computed rectangle, so it is exactly the
                        // subframe's width and height. Flag bit 1 maps to transform 2
                        // (TRANS_MIRROR) and bit 2 to 1 (TRANS_MIRROR_ROT180). With both set the
                        // XOR gives 3, TRANS_ROT180, which equals flipping both axes. Anchor 20 is
                        // TOP | LEFT.
                        g.drawRegion(spriteSheet,
                                drawCommands[subframeIndex++],
                                drawCommands[subframeIndex++],
                                clipRect[2] - clipRect[0],
                                clipRect[3] - clipRect[1],
                                ((0 != (commandFlags & 1)) ? 2 : 0) ^ ((0 != (commandFlags & 2)) ? 1 : 0),
                                clipRect[0], clipRect[1], 20);

                        break;
                    }

                    case 1: { // flip horizontally
                        // Flips toggle for all later commands of this subframe and are passed to
                        // nested ones.
                        commandFlags ^= 1;

                        break;
                    }

                    case 2: { // flip vertically
                        commandFlags ^= 2;

                        break;
                    }

                    case 3: { // translate
                        // The offset replaces the previous one rather than adding to it, and is
                        // mirrored on flipped axes. It moves nested subframes, lines and shapes,
                        // while image regions are placed from the rectangle computed above.
                        if (0 != (commandFlags & 1)) {
                            dX = -drawCommands[subframeIndex++];
                        } else {
                            dX = drawCommands[subframeIndex++];
                        }

                        if (0 != (commandFlags & 2)) {
                            dY = -drawCommands[subframeIndex++];
                        } else {
                            dY = drawCommands[subframeIndex++];
                        }

                        break;
                    }

                    case 4: { // draw another subframe unless hidden
                        if (0 == (commandFlags & 4)) {
                            if (!drawSpriteCommands(g,
                                    drawCommands[subframeIndex++],
                                    x + dX, y + dY, commandFlags)) {
                                return false;
                            }
                        } else {
                            // A hidden subframe still consumes its operand, so the next command is
                            // read at the right position.
                            subframeIndex++;
                        }

                        break;
                    }

                    case 5: { // show or hide following subframes depending on time
                        // Operands are read left to right as phase, period and modulus. Following
                        // nested subframes show only while (frameTime / period) % modulus equals
                        // phase: with 0, 100, 2 they show during the first 100 of every 200 time
                        // units.
                        if (drawCommands[subframeIndex++] == ((frameTime / drawCommands[subframeIndex++]) % drawCommands[subframeIndex++])) {
                            // -5 is ~4, so this clears only the hide bit and keeps both flip bits.
                            commandFlags &= -5;
                        } else {
                            commandFlags |= 4;
                        }

                        break;
                    }

                    case 10: { // draw line
                        g.drawLine(x + dX, y + dY, x + dX
                                + ((0 == (commandFlags & 1)) ? drawCommands[subframeIndex++]
                                        : (-drawCommands[subframeIndex++])),
                                y + dY + ((0 == (commandFlags & 2)) ? drawCommands[subframeIndex++]
                                        : (-drawCommands[subframeIndex++])));

                        break;
                    }

                    case 11:
                    case 12:
                    case 13:
                    case 14: {
                        int width = drawCommands[subframeIndex++];
                        int height = drawCommands[subframeIndex++];

                        // On a flipped axis the shape is moved back by its own size, so it extends
                        // to the other side of the origin.
                        int ii = x + dX + ((0 == (commandFlags & 1)) ? 0 : (-width));
                        int jj = y + dY + ((0 == (commandFlags & 2)) ? 0 : (-height));

                        switch (c & 255) {
                            // filled rectangle
                            case 11: {
                                g.fillRect(ii, jj, width, height);

                                break;
                            }

                            // rectangle outline
                            case 12: {
                                g.drawRect(ii, jj, width, height);

                                break;
                            }

                            // filled oval
                            case 13: {
                                g.fillArc(ii, jj, width, height, 0, 360);

                                break;
                            }

                            // oval outline
                            case 14: {
                                g.drawArc(ii, jj, width, height, 0, 360);

                                break;
                            }

                            default: {
                                break;
                            }
                        }

                        break;
                    }

                    case 6: // set color
                    {
                        // The colour is split over two shorts, and the low one is masked because a
                        // short sign-extends. For example, 0x00FF and 0x8000 give 0xFF8000.
                        g.setColor((drawCommands[subframeIndex++] << 16)
                                | (drawCommands[subframeIndex++] & 65535));

                        break;
                    }

                    default:
                        break;
                }
            }
        }

        return true;
    }

    private static int mapKeyCode(int n) {
        // While running is set, digits 2, 4, 5, 6 and 8 act as up, left, fire, right and down, the
        // same codes getGameAction yields below. Otherwise they fall through to the digit codes.
        if (running) {
            switch (n) {
                case '2':
                    return 0;
                case '4':
                    return 3;
                case '5':
                    return 4;
                case '6':
                    return 1;
                case '8':
                    return 2;
                default:
                    break;
            }
        }

        switch (n) {
            case -8:
                return 9;
            case -7:
                return 8;
            case -6:
                return 7;
            // '#' gives 6 and '*' gives 5. Digits 0 to 9 give 11 to 20, so '7' gives 18.
            case 35:
                return 6;
            case 42:
                return 5;
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                return 11 + (n - 48);
            default:
                break;
        }

        // getGameAction throws IllegalArgumentException for codes that are not valid keys. Those
        // keys, and keys with no game action, return -1.
        try {
            switch (((Canvas) instance).getGameAction(n)) {
                case Canvas.UP:
                    return 0;
                case Canvas.LEFT:
                    return 3;
                case Canvas.RIGHT:
                    return 1;
                case Canvas.DOWN:
                    return 2;
                case Canvas.FIRE:
                    return 4;
                default:
                    break;
            }
        } catch (IllegalArgumentException illegalArgumentException) {
        }
        return -1;
    }

    private static final void loadMenu(DataInputStream dataInputStream) throws IOException {
        int length;

        initTextSlots();
        // scores holds three shorts per language, later copied into cursorX2, iconId and cursorY2.
        scores = new int[(length = (dataInputStream.readShort())) * 3];

        for (int i = 0; i < scores.length; i++) {
            scores[i] = dataInputStream.readShort();
        }

        byte[][] _data = new byte[length = (dataInputStream.readShort())][];

        for (int j = 0; j < _data.length; j++) {
            _data[j] = readByteArray(dataInputStream);
        }

        System.out.println(new StringBuffer().append("Text Header:").append(_data[0]).toString());

        try {
            languageCount = TextRenderer.loadTextData(_data[0]);
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("Exception here: ").append(exception).toString());

            exception.printStackTrace();
        }

        // A negative result encodes a slot as -1 - slot with no language chosen yet; -3 preselects
        // slot 2 and opens the chooser. A non-negative result is applied directly.
        activeSlot = TextRenderer.findLanguage(activeSlot);
        languageChosen = true;

        if (activeSlot < 0) {
            activeSlot = -1 - activeSlot;
            languageChosen = false;
        } else {
            TextRenderer.setLanguage(activeSlot);
        }

        // These are read for the preselected slot; Enter copies the chosen slot's values again.
        cursorX2 = scores[(activeSlot * 3) + 0];
        iconId = scores[(activeSlot * 3) + 1];
        cursorY2 = scores[(activeSlot * 3) + 2];

        if (!languageChosen) {
            gotoStateQuick(2);

            // This blocks the calling thread, polling keys and repainting every 100 ms until Enter
            // in moveSelection sets languageChosen.
            while (!languageChosen) {
                processKeyEvents();
                repaintScreen();

                try {
                    Thread.sleep(100L);
                } catch (Exception exception1) {
                }
            }
        }

        LoaderScreen.game.hideNotify();
        LoaderScreen.game.showNotify();
        TextRenderer.setLanguage(activeSlot);
        TextRenderer.loadTextGroup(2);
        TextRenderer.loadTextGroup(1);
        getTextSlot(62);
        // appendVersion returns a new block with %1 replaced by the MIDlet-Version property, and
        // that block replaces slot 62.
        actorArray[62] = appendVersion(actorArray[62]);
    }

    private static final void drawMenu(Graphics graphics) {
        int n  = graphics.getClipX();
        int n2 = graphics.getClipY();
        int n3 = graphics.getClipWidth();
        int n4 = graphics.getClipHeight();

        graphics.setColor(0);
        graphics.fillRect(n, n2, n3, n4);

        int highlightHeight = getFontHeight(0) + 4;
        // Rows are the font height plus 4 pixels, and the list is centred vertically. A clip
        // height of 320 with 4 rows of 20 puts the first row at 160 - 40 = 120.
        int app = (n4 / 2) - ((languageCount * highlightHeight) / 2);

        for (int i = 0; i < languageCount; i++) {
            if (i == activeSlot) {
                graphics.setColor(0xffffff);
                // A 172-pixel bar, centred horizontally, marks the selected row.
                graphics.fillRect(n + ((n3 - 172) / 2), n2 + app + (i * highlightHeight), 172, highlightHeight);
            }

            // Anchor 3 centres the text both horizontally and vertically in drawText.
            drawText(TextRenderer.getGroupText(i, 0, currentPage), 0,
                    (n + (n3 / 2)), (n2 + app + (i
                            * highlightHeight)) + (highlightHeight / 2),
                    3);
        }
    }

    private static final void moveSelection(int action) {
        switch (action) {
            case 0: // Up
            {
                // Adding languageCount before the % keeps the result non-negative, so Up from slot
                // 0 wraps to the last row. languageCount must be above zero.
                activeSlot = (activeSlot - 1 + languageCount) % languageCount;

                break;
            }

            case 2: // Down
            {
                activeSlot = (activeSlot + 1) % languageCount;

                break;
            }

            case 4: // Enter
            {
                languageChosen = true;
                cursorX2 = scores[(activeSlot * 3) + 0];
                iconId = scores[(activeSlot * 3) + 1];
                cursorY2 = scores[(activeSlot * 3) + 2];
                // scores is dropped after a choice, so no slot values can be read from it
                // afterwards.
                scores = null;
            }
        }
    }

    private static TextBlock getTextSlot(int id) {
        return TextRenderer.getText(id, (actorArray[id]));
    }

    private static void initTextSlots() {
        // There are 231 slots, each starting as an empty block, so getTextSlot never passes null.
        actorArray = new TextBlock[231];

        for (int i = 0; i < actorArray.length; i++) {
            actorArray[i] = new TextBlock("");
        }
    }

    private static final TextBlock appendVersion(TextBlock originalBlock) {
        TextBlock versionBlock = new TextBlock((midlet
                .getAppProperty("MIDlet-Version")));

        if (null == versionBlock) {
            versionBlock = new TextBlock("1.0");
        }

        return formatWith(originalBlock, versionBlock);
    }

    private static final void loadFonts(DataInputStream dataInputStream) throws IOException {
        TextRenderer.setTarget(RenderTarget.current());
        System.out.println("In Font Init 1111111111111111111");

        // Stream layout: a source count, then for each source a UTF name without extension, a
        // short that must be 1, and an int length followed by that many font table bytes.
        short numberOfSourceFile = dataInputStream.readShort();
        System.out.println(new StringBuffer().append("In Font Init SourceCount:").append(numberOfSourceFile).toString());

        Image[] sourceImages = new Image[numberOfSourceFile];
        String[] imageFileName = new String[numberOfSourceFile];
        byte[][] _fontTables = new byte[numberOfSourceFile][];

        // load the fonts
        for (int i = 0; i < numberOfSourceFile; i++) {
            // File name
            imageFileName[i] = new StringBuffer().append(dataInputStream.readUTF()).append(".").append("png").toString();
            System.out.println(new StringBuffer().append("Source Font File Name[").append(i).append("]:").append(imageFileName[i]).toString());

            sourceImages[i] = Image.createImage(imageFileName[i]);
            System.out.println(new StringBuffer().append("Source Font File Name[").append(i).append("]:").append(imageFileName[i]).toString());

            // Any other value aborts loading with IOException.
            if (1 != dataInputStream.readShort()) {
                throw new IOException();
            }

            // Get the font table
            _fontTables[i] = new byte[dataInputStream.readInt()];
            dataInputStream.readFully(_fontTables[i]);
        }

        // load the available subfonts
        short numberofSubFonts = dataInputStream.readShort();

        frameImages = new Image[numberofSubFonts];
        fontHandles = new Object[numberofSubFonts];
        bounds = new int[numberofSubFonts];

        // Each sub-font gives a source index and a subframe, where -1 means the whole source
        // image.
        for (int j = 0; j < numberofSubFonts; j++) {
            int index = dataInputStream.readInt();

            int subframe = dataInputStream.readInt();

            // bounds maps each sub-font to its source font and is used again below to group the
            // sub-fonts.
            bounds[j] = index;

            if ((-1) == subframe) {
                frameImages[j] = toImage(sourceImages[index]);
            } else {
                frameImages[j] = toImage(loadImageResource(imageFileName[index], subframe));
            }
        }

        // Create a font handle for each sub-font
        for (int i = 0; i < numberOfSourceFile; i++) {
            Object fontHandle = null;

            for (int k = 0; k < numberofSubFonts; k++) {
                if (bounds[k] == i) {
                    // The first sub-font of a source creates the font from its table. Later ones
                    // derive from it, which is why useFont must select that font before
                    // deriveFont.
                    if (null == fontHandle) {
                        // This is the first sub-font of this source font
                        fontHandle = TextRenderer.createFont(frameImages[k], _fontTables[i]);
                        fontHandles[k] = fontHandle;

                        continue;
                    }

                    TextRenderer.useFont(fontHandle);
                    fontHandles[k] = TextRenderer.deriveFont(frameImages[k]);
                }
            }
        }
    }

    private static final int getFontHeight(int fontId) {
        // The requested font stays selected in TextRenderer afterwards.
        TextRenderer.useFont(fontHandles[fontId]);

        return TextRenderer.fontHeight();
    }

    private static final int getStringWidth(int fontId, TextBlock _textblock) {
        TextRenderer.useFont(fontHandles[fontId]);

        return TextRenderer.stringWidth(_textblock);
    }

    /**
     * Arrange the string in the best way to wrap it into lines of specified width,
     * using given font
     * 
     * @param sourceText source text
     * @param fontId     font id
     * @param lineWidth  line width
     * @return Vector of wrapped lines
     */
    private static final Vector wrapText(TextBlock sourceText, int fontId, int lineWidth) {
        Vector result = new Vector();

        int firstSpace = 0; // Start of the current line

        int thisSpace = 0; // Last space index
        int curwidth = 0; // Line width in pixels
        short sLength = sourceText.length; // Source text length
        int i = firstSpace;

        // Use requested font
        TextRenderer.useFont(fontHandles[fontId]);

        char just_wrapped_char = '\n';
        boolean wrapped = false;

        // i runs up to sLength inclusive, and the end counts as '\n', so the final line is always
        // emitted. Empty text gives one empty line, and text ending in '\n' gives a trailing empty
        // line.
        while (i <= sLength) {
            just_wrapped_char = '\n';
            wrapped = false;

            // Keep reading chars from the source string
            if (i < sLength) {
                just_wrapped_char = sourceText.charAt(i);
            }

            // Remember the most recent space
            if (just_wrapped_char == ' ') {
                thisSpace = i;
            }

            // Line break or too many chars in the line
            if (just_wrapped_char == '\n') {
                wrapped = true; // Wrap to a new line
            } else {
                curwidth += TextRenderer.substringWidth(sourceText, i, 1);

                if (curwidth > lineWidth) {
                    wrapped = true; // Wrap to a new line
                }
            }

            // Wrap text into a string
            if (wrapped) {
                // No space to break at: break at the current char
                if (thisSpace == firstSpace || just_wrapped_char == '\n') {
                    thisSpace = i;
                }

                if (thisSpace != firstSpace) {
                    i = thisSpace; // Rewind to the last space
                }

                // Skip the 'return' or 'space' character
                if (just_wrapped_char == '\n' || just_wrapped_char == ' ') {
                    i++;
                }

                // Add the string to the list
                result.addElement((sourceText.substring(firstSpace, thisSpace)).copy());

                firstSpace = i;
                thisSpace = firstSpace;
                curwidth = 0;
            } else {
                // Advance to the next char
                i++;
            }
        }

        return result;
    }

    private static final void drawText(TextBlock text, int fontId, int x, int y, int anchor) {
        // Width is capped at 240 for positioning, so wider text is aligned as if it were 240
        // pixels wide.
        int width = Math.min(240, getStringWidth(fontId, text));
        int height = getFontHeight(fontId);

        // Anchor bits follow Graphics: 1 HCENTER, 8 RIGHT, 2 VCENTER, 32 BOTTOM. The text is then
        // drawn from its top-left corner (20).
        if ((anchor & 1) != 0) {
            x -= width / 2;
        }

        if ((anchor & 8) != 0) {
            x -= width;
        }

        if ((anchor & 2) != 0) {
            y -= height / 2;
        }

        if ((anchor & 32) != 0) {
            y -= height;
        }

        // Use requested font
        TextRenderer.useFont(fontHandles[fontId]);
        TextRenderer.drawString(text, x, y, 20);
    }

    private static final void drawTextLines(Graphics g, Vector lines, int fontId, int x,
            int y, int anchor) {
        int lineHeight = getFontHeight(fontId);
        int fullHeight = lines.size() * lineHeight;

        // drawText centres each line on its own y, so the block moves up by half its height less
        // half a line. Three 10-pixel lines centred on y get line centres at y-10, y and y+10.
        if ((anchor & 2) != 0) {
            y -= fullHeight / 2;
            y += lineHeight / 2;
        }

        // This puts the bottom of the last line on y.
        if ((anchor & 32) != 0) {
            y -= fullHeight;
            y += lineHeight;
        }

        for (int i = 0; i < lines.size(); i++) {
            drawText((TextBlock) lines.elementAt(i), fontId, x,
                    y + (i * lineHeight), anchor);
        }
    }

    private static TextBlock formatText(TextBlock source, Object[] arguments, int count) {
        TextBlock result = new TextBlock("").append(source);
        TextBlock key;

        // With no arguments the text comes back as a new block without substitution.
        if (null == arguments) {
            return result;
        }

        // Replace the first occurrence of each key %n in the source with the
        // corresponding argument (turn argument into a string representation if needed)
        for (int i = count - 1; i >= 0; i--) {
            key = new TextBlock(new StringBuffer().append("%").append(i + 1).toString());

            int start;

            if ((start = result.indexOf(key, 0)) >= 0) {
                TextBlock left = result.substring(start + key.length, result.length);
                TextBlock arg;

                if (null == arguments[i]) {
                    arg = new TextBlock("null");
                } else {
                    if (arguments[i] instanceof TextBlock) {
                        arg = ((TextBlock) arguments[i]);
                    } else {
                        arg = new TextBlock(arguments[i].toString());
                    }
                }

                result = result.substring(0, start)
                        .append(arg).append(left);
            }
        }

        return result;
    }

    /**
     * Format specified text and substitute keys with given replacement argument
     * 
     * @param source source text
     * @param arg    replacement argument
     * @return formatted text
     */
    private static final TextBlock formatWith(TextBlock source, Object arg) {
        // argBuffer must already hold at least one slot. It is shared, so calls must not overlap.
        argBuffer[0] = arg;

        return formatText(source, argBuffer, 1);
    }

    /**
     * Returns the given image unchanged.
     * 
     * @param sourceImage image to process
     * @return the same image
     */
    private static Image toImage(Image sourceImage) {
        return sourceImage;
    }

    private static final void loadAnimations(DataInputStream dataInputStream) throws IOException {
        int length;

        animationIds = new short[length = dataInputStream.readShort()];
        animationFrames = new short[length][][];

        for (int i = 0; i < length; i++) {
            // animationIds and animationFrames are parallel arrays; in the stream each id is
            // followed by its frame table.
            animationIds[i] = dataInputStream.readShort();

            // Load animation frames
            animationFrames[i] = readFrameTable(dataInputStream);
        }

    }

    private static void loadSounds(DataInputStream stream) throws IOException {
        try {
            // The count is read as a signed short, so it can be at most 32767.
            int count = stream.readShort();
            hintLabels = new String[count];
            hintTexts = new String[count];
            players = new javax.microedition.media.Player[count];
            priorities = new int[count];
            keyHeld = new boolean[count];
            keyPressedEdge = new boolean[count];

            // Load objects info
            for (int i = 0; i < players.length; i++) {
                // Each record holds the resource path, content type, priority, release-when-done
                // flag and music flag, in that order. A read failure is swallowed and leaves the
                // later entries null or false.
                hintLabels[i] = stream.readUTF();
                hintTexts[i] = stream.readUTF();
                priorities[i] = stream.readInt();
                keyHeld[i] = stream.readBoolean();
                keyPressedEdge[i] = stream.readBoolean();
            }
        } catch (Exception e) {
        }

        // Stop all sounds
        stopAllSounds(false);

        // Create thread that plays each requested sound
        gameThread = new Thread(new Runnable() {
            public final void run() {
                // The loop only sees gameThread set to null after its next wake-up, because it
                // blocks in wait() while holding the lock.
                while (null != GameCanvas3.gameThread) {
                    synchronized (GameCanvas3.lock) {
                        try {
                            GameCanvas3.lock.wait();
                            // playSound runs while this thread holds the lock. stopPlayingSounds,
                            // stopAllSounds and playerUpdate therefore block until it returns.
                            GameCanvas3.playSound(GameCanvas3.elapsedBonus);
                            // Resetting to -1 reopens the single request slot, because
                            // requestSound drops every request while the slot holds another value.
                            // A wake-up while the slot is still -1 reaches playSound and is
                            // rejected by its range check.
                            GameCanvas3.elapsedBonus = -1;
                        } catch (Exception e) {
                        }
                    }
                }
            }
        });

        gameThread.start();
    }

    private static boolean prepareSound(int num) {
        // A cached player is reused as it is.
        if (null != players[num]) {
            return true;
        }
        // An entry with an empty path or content type cannot be played and is never cached.
        if ((hintLabels[num].length() == 0) || (hintTexts[num].length() == 0)) {
            return false;
        }
        try {
            // hintLabels gives the resource path and hintTexts the content type passed to
            // Manager.createPlayer.
            final javax.microedition.media.Player snd = javax.microedition.media.Manager.createPlayer(instance.getClass().getResourceAsStream(hintLabels[num]), hintTexts[num]);

            // All player events go to the shared canvas, so instance must be set before any sound
            // is prepared.
            snd.addPlayerListener(instance);
            snd.realize();

            javax.microedition.media.control.VolumeControl cv = (javax.microedition.media.control.VolumeControl) (
                    (javax.microedition.media.Controllable) snd).getControl("javax.microedition.media.control.VolumeControl");
            if (null != cv) {
                // 100 is the top of the VolumeControl level range.
                cv.setLevel(100);
            }

            // The player is stored before the state check, so every later call takes the early
            // return above without checking state again.
            players[num] = snd;

            return (snd.getState() >= javax.microedition.media.Player.REALIZED);

        } catch (Exception e) {
        }
        return false;
    }

    private static void releaseSound(int num) {
        if (null == players[num]) {
            return;
        }
        try {
            // Errors from close are ignored. The slot is cleared either way, so the next play
            // creates a new player.
            players[num].close();
        } catch (Exception ex) {
        }
        players[num] = null;
    }

    private static void releaseAllSounds() {
        for (int i = 0; i < players.length; i++) {
            releaseSound(i);
        }
    }

    private static void stopAllSounds(boolean isMenu) {
        synchronized (GameCanvas3.lock) {
            try {
                for (int i = 0; i < players.length; ++i) {
                    javax.microedition.media.Player snd = players[i];
                    // With isMenu true nothing is stopped, but the lock is still taken.
                    if ((null != snd) && (!isMenu)) {
                        snd.stop();
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    public static void requestSound(int soundIndex) {
        // Only one request can be pending at a time. A new request is dropped, not queued, until
        // the sound thread has taken the previous one.
        if (elapsedBonus != -1) {
            return;
        }
        // Entries flagged in keyPressedEdge obey the music setting, and all other entries obey the
        // effects setting.
        if (keyPressedEdge[soundIndex] && !musicEnabled) {
            return;
        }
        if (!keyPressedEdge[soundIndex] && !effectsEnabled) {
            return;
        }

        synchronized (lock) {
            // The index is written and notify is sent under the lock, so the sound thread reads
            // the value only after its wait() returns.
            elapsedBonus = soundIndex;
            lock.notify();
        }
    }

    public static void playSound(int num) {
        if (inputLocked2 || !demoPlaying || ((num < 0) || (num >= players.length))) {
            return;
        }

        // A request only plays if its priority is strictly higher than the priority of the sound
        // already playing. Equal priority also returns, so num itself is never STARTED past this
        // point.
        if ((-1 != findPlayingSound()) && (priorities[num] <= (priorities[findPlayingSound()]))) {
            return;
        }

        try {
            // Release every other loaded sound
            int loaded = 0;
            for (int i = 0; i < players.length; i++) {
                if (null != players[i]) {
                    loaded++;
                    // The counter is at least 1 right after each increment, so every cached player
                    // except num is closed here, and afterwards only the requested sound stays
                    // loaded. With slots 2 and 5 cached and num 5, slot 2 is released and slot 5
                    // is kept.
                    if ((loaded >= 1) && (i != num)) {
                        releaseSound(i);
                        loaded--;
                    }
                }
            }

            if (!prepareSound(num)) {
                return;
            }

            javax.microedition.media.Player snd = players[num];

            // Stop all other playing sounds before playing this one
            for (int i = 0; i < players.length; i++) {
                javax.microedition.media.Player e = players[i];
                if (((null != e) && (e != snd)) && (e.getState() == javax.microedition.media.Player.STARTED)) {
                    e.stop();
                }
            }

            // This plays the sound once. The loop count must be set while the player is not
            // started, which the priority check above ensures for num.
            snd.setLoopCount(1);
            snd.prefetch();
            // Rewinds a cached player so that a repeated sound starts from the beginning instead
            // of its last position.
            snd.setMediaTime(0);
            snd.start();

        } catch (Throwable th) {
        }
    }

    private static void stopPlayingSounds() {

        synchronized (GameCanvas3.lock) {
            // players stays null until loadSounds has allocated it.
            if (players == null) {
                return;
            }
            // Clears any pending request so the sound thread cannot start it after this stop.
            elapsedBonus = -1;

            try {
                for (int i = 0; i < players.length; i++) {
                    javax.microedition.media.Player snd = players[i];
                    if ((null != snd) && (snd.getState() == javax.microedition.media.Player.STARTED)) {
                        snd.stop();
                    }
                }
            } catch (MediaException me) {
            }
        }
    }

    private static int findPlayingSound() {
        // Scans from the highest index down, so when several players are started the highest index
        // wins. Returns -1 when none is started.
        for (int i = players.length - 1; i >= 0; i--) {
            javax.microedition.media.Player snd = players[i];
            if ((null != snd) && (snd.getState() == javax.microedition.media.Player.STARTED)) {
                return i;
            }
        }
        return -1;
    }

    public static boolean isSoundPlaying(int num) {
        // There is no range check here, so num must be a valid index.
        javax.microedition.media.Player snd = players[num];
        if (null == snd) {
            return false;
        }
        if (snd.getState() == javax.microedition.media.Player.STARTED) {
            return true;
        }
        return false;
    }

    public final void playerUpdate(javax.microedition.media.Player player, final String what, final Object data) {
        synchronized (lock) {
            // This compares by reference. It matches because the player passes the PlayerListener
            // event constants, and equal string literals are interned.
            if ("endOfMedia" == what) {
                try {
                    player.stop();
                } catch (javax.microedition.media.MediaException me) {
                }
            }
            if (("endOfMedia" == what) || ("stopped" == what)) {
                for (int i = 0; i < keyHeld.length; i++) {
                    // Only sounds marked in keyHeld are closed once they end or stop, while the
                    // others stay cached for replay. Only the first slot holding this player is
                    // released.
                    if (keyHeld[i] && (players[i] == player)) {
                        releaseSound(i);
                        break;
                    }
                }
            }
        }
    }

    private static void resetSceneState() {
        // -1 marks that no level is set, and initScene falls to its default branch for it.
        levelIndex2 = -1;
        cameraFollow = false;
        dirty3 = false;
    }

    private static void setScene(int level) {
        gotoState(0);
        repaintScreen();
        System.out.println("scene_none");
        // Level -1 only resets the display state and leaves sounds, images and the snapshot as
        // they are.
        if (-1 == level) {
            return;
        }
        cameraFollow = true;
        exitRequested = false;
        pointerX = -1;

        // Sounds are stopped before the players are closed.
        stopPlayingSounds();
        releaseAllSounds();
        releaseImage(0);
        // The snapshot is cleared only when the level actually changes, so re-entering the same
        // level keeps it.
        if (GameCanvas3.levelIndex2 != level) {
            clearSnapshot();
        }
        GameCanvas3.levelIndex2 = level;
        changeState(10, false, false, true);
        changeState(9, true, true, false);
    }

    private static void resetGame() {
        Unit2.setAutoHeal(false);

        debugOverlay = true;

        // Every action timer and count starts at zero on each reset.
        for (int i = 0; i < actionTimers.length; i++) {
            actionTimers[i] = 0;
        }
        for (int i = 0; i < actionCounts.length; i++) {
            actionCounts[i] = 0;
        }

        // The countdown is reset before the level setup runs.
        resetCountdown();
        initScene();
        // When exitRequested is set at this point, a countdown of 120000 starts and waiting is
        // switched on.
        if (exitRequested) {
            startCountdown(120000);
            setWaiting(true);
        }

        cameraFollow = false;
        finishLevel();
        restoreSnapshot();
        chooseNextScene();

        // This runs last, so anything still playing or pending after setup is stopped and the
        // request slot is cleared.
        stopPlayingSounds();
    }

    private static void initScene() {
        // Sets up the level held in levelIndex2. cheatEnabled selects an alternate setup in most
        // cases, and unlisted levels, including -1, change nothing.
        switch (levelIndex2) {
            case 6: {
                if (!cheatEnabled) {
                    setActorActive(76, true);
                    setActorAngle(0, 270);
                    setState(3);
                    setBonusActor(28);
                    setActorAngle(28, 270);
                    setActorActive(3, true);
                    break;
                }
                setActorActive(69, true);
                setActorActive(68, true);
                setActorActive(85, true);
                setActorActive(86, true);
                setActorFrame(85, 4);
                setActorFrame(86, 4);
                showProgress(1);
                moveCamera(86, false);
                break;
            }
            case 1: {
                if (!cheatEnabled) {
                    fadeOut = true;
                    dragging = false;
                    confirmOpen = true;
                    startRoute(getActor(22).pathId, 15000, 0);
                    setActorActive(29, true);
                    setActorActive(30, true);
                } else {
                    fadeOut = true;
                    dragging = false;
                    confirmOpen = true;
                }
                setMute(true);
                break;
            }
            case 9: {
                setActorActive(5, true);
                setActorActive(6, true);
                focusOn(18, 0);
                setState(2);
                setTimer(1, 1000);
                setTimer(2, 2000);
                setActorAngle(0, 90);
                break;
            }
            case 20: {
                moveCamera(41, false);
                moveCamera(44, false);
                setScrambleInterval(2500);
                setActorActive(37, true);
                setActorActive(44, true);
                setActorActive(43, true);
                moveCamera(48, false);
                setActorAngle(0, 270);
                startRoute(getActor(43).pathId, 15000, 0);
                setMute(true);
                break;
            }
            case 2: {
                setActorAngle(0, 180);
                setActorActive(30, true);
                setActorActive(37, true);
                moveCamera(41, false);
                moveCamera(44, false);
                moveCamera(47, false);
                moveCamera(50, false);
                startRoute(getActor(36).pathId, 15000, 0);
                setMute(true);
                break;
            }
            case 7: {
                if (!cheatEnabled) {
                    setActorActive(56, true);
                    setActorAngle(0, 270);
                    setActorActive(58, true);
                    setActorActive(59, true);
                    setActorActive(57, true);
                    break;
                }
                setActorActive(28, true);
                setActorActive(47, true);
                setActorActive(53, true);
                setActorFrame(47, 4);
                setActorFrame(53, 4);
                showProgress(4);
                break;
            }
            case 25: {
                setTowerPaused(false);
                setTimer(0, 3000);
                // Each satisfied hasSound check below overwrites the custom data, so the last
                // satisfied check decides it. When check 4 holds, it ends up null.
                setCustomData(actors[2].pos);
                if (isStatComplete(1)) {
                    showProgress(2);
                    setActorActive(3, true);
                    setActorActive(4, true);
                    setCustomData(actors[1].pos);
                } else {
                    setActorActive(1, true);
                    setActorActive(3, true);
                    setActorActive(4, true);
                }
                if (isStatComplete(2)) {
                    showProgress(1);
                    setActorActive(3, false);
                    setActorActive(4, true);
                    setCustomData(actors[3].pos);
                }
                if (isStatComplete(3)) {
                    showProgress(3);
                    setActorActive(4, false);
                    setCustomData(actors[4].pos);
                }
                if (isStatComplete(4)) {
                    setCustomData(null);
                }
                if (isStatComplete(4)) {
                    markExit();
                    showProgress(4);
                    showProgress(5);
                    showProgress(6);
                    showProgress(7);
                    showProgress(8);
                    setActorActive(1, true);
                    setActorActive(3, true);
                    setActorActive(4, true);
                    setActorActive(2, true);
                    moveCamera(110, false);
                    moveCamera(111, false);
                    moveCamera(112, false);
                    setTimer(2, 1000);
                    setTowerEscape(true);
                    setActorActive(20, true);
                    setActorActive(21, true);
                    setActorActive(22, true);
                    setActorActive(23, true);
                }
                break;
            }
            case 17: {
                if (!cheatEnabled) {
                    setActorActive(1, true);
                    setActorActive(10, true);
                    focusOn(4, 0);
                    setActorAngle(1, 270);
                    setActorAngle(0, 180);
                    setState(4);
                    setActorActive(5, false);
                    setActorActive(6, false);
                    setActorActive(7, false);
                    setActorActive(8, false);
                    setTimer(1, 2000);
                    clearKeyState();
                    break;
                }
                setActorActive(14, true);
                setActorActive(15, true);
                setActorActive(1, true);
                setActorActive(10, true);
                break;
            }
            case 0: {
                if (!cheatEnabled) {
                    setActorActive(38, true);
                    setActorActive(39, true);
                    setActorActive(40, true);
                    setActorActive(41, true);
                    setLevelTime(10000);
                    setTimer(1, 1000);
                    setTimer(9, 5000);
                    setActorActive(1, true);
                    setActorActive(2, true);
                    focusOn(7, 0);
                    setActorAngle(0, 90);
                    setState(2);
                    break;
                }
                setActorActive(16, true);
                setActorActive(24, true);
                setActorActive(25, true);
                setActorActive(1, true);
                setActorActive(2, true);
                break;
            }
            case 14: {
                if (!cheatEnabled) {
                    setActorActive(60, true);
                    setActorAngle(0, 270);
                    setState(3);
                    setBonusActor(1);
                    setActorAngle(1, 270);
                    break;
                }
                setActorActive(48, true);
                setActorActive(49, true);
                break;
            }
            case 8: {
                if (!cheatEnabled) {
                    setActorActive(55, true);
                    setActorAngle(0, 270);
                    setActorActive(56, true);
                    setActorActive(57, true);
                    break;
                }
                setActorActive(16, true);
                setActorActive(18, true);
                setActorActive(58, true);
                setActorActive(59, true);
                setActorFrame(58, 4);
                setActorFrame(59, 4);
                showProgress(3);
                break;
            }
            case 16: {
                if (!cheatEnabled) {
                    setActorActive(16, true);
                    setActorActive(82, true);
                    setActorActive(83, true);
                    setActorAngle(0, 270);
                    break;
                }
                setActorActive(60, true);
                setActorActive(61, true);
                setActorActive(66, true);
                setActorActive(1, true);
                break;
            }
            case 3: {
                if (!cheatEnabled) {
                    setActorActive(1, true);
                    focusOn(4, 0);
                    setActorAngle(1, 200);
                    setActorAngle(0, 270);
                    setState(4);
                    setActorActive(5, false);
                    setActorActive(6, false);
                    setActorActive(7, false);
                    setActorActive(8, false);
                    setTimer(1, 2000);
                    setTimer(4, 500);
                    clearKeyState();
                } else {
                    setState(-1);
                }
                setMute(true);
                break;
            }
            case 18: {
                if (!cheatEnabled) {
                    setActorActive(1, true);
                    setActorActive(50, true);
                    setActorActive(25, true);
                    setActorActive(53, true);
                    focusOn(4, 0);
                    setActorAngle(1, 200);
                    setActorAngle(0, 270);
                    setState(4);
                    setActorActive(5, false);
                    setActorActive(6, false);
                    setActorActive(7, false);
                    setActorActive(8, false);
                    setTimer(1, 2000);
                    clearKeyState();
                    break;
                }
                setActorActive(1, true);
                setActorActive(25, true);
                setActorActive(53, true);
                setActorActive(3, true);
                setActorActive(9, true);
                setActorActive(10, true);
                break;
            }
            case 10: {
                setActorActive(1, true);
                setActorActive(16, true);
                setActorActive(15, true);
                focusOn(4, 0);
                setState(1);
                setActorActive(2, true);
                break;
            }
            case 11: {
                if (!cheatEnabled) {
                    setActorActive(1, true);
                    setActorActive(40, true);
                    setActorActive(39, true);
                    focusOn(4, 0);
                    setState(1);
                    setActorActive(2, true);
                    setActorActive(21, true);
                    setDamageOverride(15);
                    // The timer starts only if it is not already running, so repeating this setup
                    // does not restart it.
                    if (!isTimerRunning(4)) {

                        setTimer(4, 2000);
                    }
                    break;
                }
                setActorActive(24, true);
                setActorActive(25, true);
                showProgress(1);
                break;
            }
            case 23: {
                setActorActive(1, true);
                setActorAngle(1, 180);
                setActorAngle(0, 180);
                setActorActive(2, true);
                setActorActive(3, true);
                focusOn(4, 0);
                setState(1);
                break;
            }
            case 15: {
                if (!cheatEnabled) {
                    setActorActive(29, true);
                    setActorAngle(0, 270);
                    setState(3);
                    setBonusActor(1);
                    setActorAngle(1, 270);
                    dirty2 = true;
                    break;
                }
                setActorActive(47, true);
                setActorActive(51, true);
                setActorFrame(47, 4);
                setActorFrame(51, 4);
                showProgress(1);
                break;
            }
            case 4: {
                if (!cheatEnabled) {
                    setActorActive(55, true);
                    setTimer(6, 3000);
                    setActorActive(1, true);
                    focusOn(4, 0);
                    setActorAngle(1, 270);
                    setActorAngle(0, 270);
                    setState(4);
                    setActorActive(5, false);
                    setActorActive(6, false);
                    setActorActive(7, false);
                    setActorActive(8, false);
                    setTimer(1, 2000);
                    clearKeyState();
                    break;
                }
                setActorActive(20, true);
                setActorActive(1, true);
                setActorActive(27, true);
                // The timer starts only if it is not already running, so repeating this setup does
                // not restart it.
                if (!isTimerRunning(3)) {

                    setTimer(3, 2000);
                    break;
                }
                break;
            }
            case 24: {
                setActorActive(1, true);
                setActorActive(39, true);
                setActorActive(2, true);
                setActorActive(3, true);
                setActorAngle(0, 270);
                focusOn(4, 0);
                setState(1);
                setDamageOverride(20);
                break;
            }
            case 19: {
                setActorActive(1, true);
                setActorActive(21, true);
                focusOn(4, 0);
                setActorAngle(1, 270);
                setActorAngle(0, 270);
                setState(4);
                setActorActive(5, false);
                setActorActive(6, false);
                setActorActive(7, false);
                setActorActive(8, false);
                setTimer(1, 2000);
                clearKeyState();
                break;
            }
            case 21: {
                setScrambleInterval(2000);
                moveCamera(41, false);
                moveCamera(44, false);
                moveCamera(47, false);
                moveCamera(50, false);
                moveCamera(53, false);
                setActorActive(45, true);
                startRoute(getActor(45).pathId, 15000, 0);
                setActorActive(59, true);
                setActorAngle(0, 270);
                setMute(true);
                break;
            }
            case 22: {
                setActorAngle(0, 180);
                moveCamera(41, false);
                moveCamera(44, false);
                moveCamera(47, false);
                moveCamera(50, false);
                setScrambleInterval(1500);
                setActorActive(50, true);
                setActorActive(32, true);
                startRoute(getActor(32).pathId, 15000, 0);
                setMute(true);
                break;
            }
            case 5: {
                if (!cheatEnabled) {
                    setActorActive(1, true);
                    focusOn(4, 0);
                    setState(1);
                    setActorActive(2, true);
                    setTimer(5, 1000);
                    setTimer(6, 2000);
                    break;
                }
                showProgress(1);
                showProgress(2);
                setActorActive(1, true);
                setActorActive(26, true);
                setActorActive(28, true);
                // The timer starts only if it is not already running, so repeating this setup does
                // not restart it.
                if (!isTimerRunning(0)) {

                    setTimer(0, 4000);
                    break;
                }
                break;
            }
            case 13: {
                if (!cheatEnabled) {
                    setActorActive(66, true);
                    setActorAngle(0, 270);
                    setState(3);
                    setBonusActor(47);
                    setActorAngle(47, 270);
                    break;
                }
                setActorActive(68, true);
                setActorActive(69, true);
                setActorFrame(68, 4);
                setActorFrame(69, 4);
                showProgress(1);
                setActorActive(53, true);
                setActorActive(54, true);
                break;
            }
            default: {
                break;
            }
        }
    }

    private static void chooseNextScene() {
        pointerX = -1;
        // Settings 1 and 4 both map to 16. Any value not listed leaves pointerX at -1.
        switch (getCurrentSetting()) {
            case 0: {
                pointerX = 17;
                break;
            }
            case 1: {
                pointerX = 16;
                break;
            }
            case 4: {
                pointerX = 16;
                break;
            }
            case 2: {
                pointerX = 15;
                break;
            }
            case 3: {
                pointerX = 13;
                break;
            }
            default: {
                break;
            }
        }
    }

    private static void updateFrame(int dt) {
        // This runs before the timersFrozen check, so the sound request is retried even while
        // timers are frozen. It waits until more than 3000 ms of wall-clock time have passed since
        // lastHideTime. It also requires pointerX to be other than -1, getStepWait() to be
        // positive, and that sound not to be playing already.
        if (-1 != pointerX && getStepWait() > 0 && !isSoundPlaying(pointerX)
                && System.currentTimeMillis() - lastHideTime > 3000L) {
            requestSound(pointerX);
        }
        // Frozen timers skip everything below: the countdowns, updateScene, the periodic actions
        // and the per-level checks. No events fire until this flag is cleared.
        if (timersFrozen) {
            return;
        }
        // There are sixteen countdown slots, so actionTimers must hold at least 16 entries. A slot
        // at or below zero is idle and is skipped, so it neither counts down further nor fires
        // again.
        for (int i2 = 0; i2 < 16; ++i2) {
            if (actionTimers[i2] <= 0) continue;
            actionTimers[i2] = actionTimers[i2] - dt;
            // The event fires only on the frame a running slot reaches zero or below. Any
            // overshoot past zero is discarded, not carried into the next run: 100 with dt=130
            // fires once and leaves -30. triggerEvent receives the slot index as its id.
            if (actionTimers[i2] <= 0) {
                triggerEvent(i2);
            }
        }
        // updateScene runs after this frame's countdown events and before the periodic actions and
        // the per-level checks. Moving it changes which of these steps see the others' changes
        // within the same frame.
        updateScene(dt);
        // fire each periodic action at every multiple of its interval passed during this frame
        for (int i3 = 0; i3 < actionCounts.length; i3 += 2) {
            // An interval of 0 marks an unused pair, and this test also keeps the modulo below
            // from dividing by zero. scatter.length must be even, because each pair is read at i3
            // and i3 + 1.
            if (0 == actionCounts[i3 + 1]) continue;
            int n = actionCounts[i3 + 1];
            int v = actionCounts[i3 + 0];
            int w = actionCounts[i3 + 0] + dt;
            // j starts at the first multiple of n strictly above the old elapsed time v and runs
            // up to the new elapsed time w inclusive, so each multiple fires exactly once across
            // frames. With n=500, v=400 and dt=1200, w is 1600 and the action fires for 500, 1000
            // and 1500. The next frame starts from v=1600, so its first j is 2000. A multiple that
            // lands exactly on w fires now and is not repeated next frame, because the start is
            // strictly above v. Elapsed time 0 itself never fires.
            for (int j = v - v % n + n; j <= w; j += n) {
                // The second argument is the elapsed multiple j, not the interval n, so handlers
                // match absolute times such as 500 or 1500. A handler time that is not a multiple
                // of the pair's interval is never passed in. With n=1000, for example, a case for
                // 500 never runs.
                handleAction(i3 / 2, j);
                // n was read before this loop, so stepping keeps using the old interval even if
                // the handler changed it. Only an interval left at 0 stops the remaining multiples
                // of this frame.
                if (0 != actionCounts[i3 + 1]) continue;
                break;
            }
            // Elapsed time still advances by the full dt when the loop broke early, so multiples
            // dropped after the interval went to 0 are not replayed later.
            actionCounts[i3 + 0] += dt;
        }
        // Each check below fires when isActorNear(0, n, 10) holds for an active actor n.
        // Clearing n inside the branch makes a check fire once. Checks run in source order, so
        // activating the next actor of a chain lets a later check fire in the same frame. In level
        // 1, reaching 59 activates 16, and 16 is tested a few lines later, so both can fire in one
        // frame.
        switch (levelIndex2) {
            case 1:
                if (isActorVisible(59) && isActorNear(0, 59, 10)) {
                    setActorActive(16, true);
                    focusOn(60, 120);
                    setActorActive(59, false);
                }
                // Actor 49 is cleared in the same branch, so slot 5 is armed only once. When the
                // slot expires, triggerEvent's level-1 case with id 5 activates actors 37 and 40.
                if (hasActorFlag(42, 2) && isActorNear(0, 49, 26) && isActorVisible(49)) {
                    setActorActive(49, false);
                    setTimer(5, 2000);
                }
                if (isActorVisible(16) && isActorNear(0, 16, 10)) {
                    focusOn(17, 120);
                    setActorActive(16, false);
                }
                if (isActorVisible(61) && isActorNear(0, 61, 10)) {
                    setActorActive(18, true);
                    focusOn(63, 120);
                    setActorActive(61, false);
                }
                if (isActorVisible(18) && isActorNear(0, 18, 10)) {
                    focusOn(19, 120);
                    setActorActive(18, false);
                }
                if (isActorVisible(62) && isActorNear(0, 62, 10)) {
                    setActorActive(12, true);
                    focusOn(58, 120);
                    setActorActive(62, false);
                    // When slot 3 expires, triggerEvent's level-1 case with id 3 plays clip 25.
                    setTimer(3, 500);
                }
                if (isActorVisible(12) && isActorNear(0, 12, 10)) {
                    focusOn(13, 120);
                    setActorActive(12, false);
                }
                break;
            case 2:
                // Chain 10, then 12, then 14. Each next actor is tested later in this same frame,
                // so all three steps can fire at once.
                if (isActorVisible(10) && isActorNear(0, 10, 10)) {
                    setActorActive(10, false);
                    setActorActive(12, true);
                    playSound(11, 120);
                }
                if (isActorVisible(12) && isActorNear(0, 12, 10)) {
                    setActorActive(12, false);
                    setActorActive(14, true);
                    playSound(13, 120);
                }
                if (isActorVisible(14) && isActorNear(0, 14, 10)) {
                    focusOn(15, 120);
                    setActorActive(14, false);
                }
                if (isActorVisible(17) && isActorNear(0, 17, 10)) {
                    focusOn(18, 120);
                    setActorActive(17, false);
                    setActorActive(19, true);
                    setActorActive(28, false);
                }
                if (isActorVisible(19) && isActorNear(0, 19, 10)) {
                    focusOn(20, 120);
                    setActorActive(19, false);
                    setActorActive(21, true);
                }
                if (isActorVisible(21) && isActorNear(0, 21, 10)) {
                    focusOn(22, 120);
                    setActorActive(21, false);
                }
                if (isActorVisible(24) && isActorNear(0, 24, 10)) {
                    focusOn(25, 120);
                    setActorActive(24, false);
                    setActorActive(26, true);
                }
                if (isActorVisible(26) && isActorNear(0, 26, 10)) {
                    focusOn(27, 120);
                    setActorActive(26, false);
                }
                break;
            case 20:
                // Actors 11 and 66 are alternative triggers with the same effect: both clear 10
                // and activate 13.
                if (isActorVisible(11) && isActorNear(0, 11, 10)) {
                    playSound(12, 120);
                    setActorActive(11, false);
                    setActorActive(10, false);
                    setActorActive(13, true);
                }
                if (isActorVisible(66) && isActorNear(0, 66, 10)) {
                    playSound(12, 120);
                    setActorActive(66, false);
                    setActorActive(10, false);
                    setActorActive(13, true);
                }
                // Reaching 13 also clears 11 and 12, so the alternative branch above can no longer
                // fire afterwards.
                if (isActorVisible(13) && isActorNear(0, 13, 10)) {
                    playSound(14, 120);
                    setActorActive(11, false);
                    setActorActive(12, false);
                    setActorActive(13, false);
                    setActorActive(15, true);
                }
                if (isActorVisible(15) && isActorNear(0, 15, 10)) {
                    playSound(16, 120);
                    setActorActive(14, false);
                    setActorActive(15, false);
                }
                // Actors 18 and 68 are alternative triggers. Either one activates 20, which is
                // tested just below in the same frame.
                if (isActorVisible(18) && isActorNear(0, 18, 10)) {
                    playSound(19, 120);
                    setActorActive(18, false);
                    setActorActive(20, true);
                }
                if (isActorVisible(68) && isActorNear(0, 68, 10)) {
                    playSound(19, 120);
                    setActorActive(68, false);
                    setActorActive(20, true);
                }
                if (isActorVisible(20) && isActorNear(0, 20, 10)) {
                    playSound(21, 120);
                    setActorActive(20, false);
                    setActorActive(22, true);
                }
                if (isActorVisible(22) && isActorNear(0, 22, 10)) {
                    playSound(23, 120);
                    setActorActive(22, false);
                    setActorActive(24, true);
                }
                if (isActorVisible(24) && isActorNear(0, 24, 10)) {
                    playSound(25, 120);
                    setActorActive(24, false);
                }
                if (isActorVisible(27) && isActorNear(0, 27, 10)) {
                    playSound(29, 120);
                    setActorActive(30, true);
                    setActorActive(31, true);
                    setActorActive(32, true);
                }
                if (isActorVisible(28) && isActorNear(0, 28, 10)) {
                    playSound(29, 120);
                    setActorActive(30, true);
                    setActorActive(31, true);
                    setActorActive(32, true);
                }
                if (isActorVisible(69) && isActorNear(0, 69, 10)) {
                    playSound(29, 120);
                    setActorActive(30, true);
                    setActorActive(31, true);
                    setActorActive(32, true);
                }
                if (isActorVisible(30) && isActorNear(0, 30, 10)) {
                    playSound(33, 120);
                    setActorActive(34, true);
                    setActorActive(36, true);
                }
                if (isActorVisible(31) && isActorNear(0, 31, 10)) {
                    playSound(33, 120);
                    setActorActive(34, true);
                    setActorActive(36, true);
                }
                if (isActorVisible(32) && isActorNear(0, 32, 10)) {
                    playSound(33, 120);
                    setActorActive(34, true);
                    setActorActive(36, true);
                }
                if (isActorVisible(34) && isActorNear(0, 34, 10)) {
                    playSound(35, 120);
                }
                if (isActorVisible(36) && isActorNear(0, 36, 10)) {
                    playSound(35, 120);
                }
                break;
            case 21:
                if (isActorVisible(11) && isActorNear(0, 11, 10)) {
                    setActorActive(11, false);
                    playSound(12, 120);
                }
                if (isActorVisible(22) && isActorNear(0, 22, 10)) {
                    focusOn(23, 120);
                    setActorActive(22, false);
                    setActorActive(24, true);
                    setActorActive(25, true);
                }
                // Actor 24 opens both 27 and 30. Actor 30 is tested later in this frame. Actors 24
                // and 25 both focus on 26.
                if (isActorVisible(24) && isActorNear(0, 24, 10)) {
                    focusOn(26, 120);
                    setActorActive(24, false);
                    setActorActive(27, true);
                    setActorActive(30, true);
                }
                if (isActorVisible(25) && isActorNear(0, 25, 10)) {
                    focusOn(26, 120);
                    setActorActive(25, false);
                }
                if (isActorVisible(30) && isActorNear(0, 30, 10)) {
                    focusOn(31, 120);
                    setActorActive(30, false);
                }
                break;
            case 22:
                if (isActorVisible(14) && isActorNear(0, 14, 10)) {
                    playSound(15, 120);
                    setActorActive(14, false);
                    setActorActive(16, true);
                }
                if (isActorVisible(16) && isActorNear(0, 16, 10)) {
                    playSound(17, 120);
                    setActorActive(16, false);
                }
                if (isActorVisible(20) && isActorNear(0, 20, 10)) {
                    playSound(21, 120);
                    setActorActive(20, false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * id is the index of the actionTimers slot that just expired. Its meaning depends on
     * levelIndex2, and ids or levels not listed do nothing. The id tests use separate ifs on an
     * id that does not change, so at most one branch per call matches.
     */
    private static void triggerEvent(int id) {
        switch (levelIndex2){
            case 0:
                if (id==0) {
                    setActorActive(26, true);
                    setState(-1);
                    // Actor 26 is activated before its pathId is read. Actor 0 is moved to fixed
                    // coordinates and then restarted on that path. The later branches that call
                    // setActorPos and restartActor keep the same order.
                    setActorPos(0, 160, 256);
                    playSound(0, 120);
                    restartActor(0, getActor(26).pathId);
                    setActorActive(16, true);
                    setActorActive(24, true);
                    setActorActive(25, true);
                    resetLanes();
                }
                if (id==1) {
                    setActorActive(3, true);
                }
                if (id==9) {
                    playClip(11);
                    // Slot 10 is armed only when it is idle. An id-9 event while slot 10 is still
                    // counting therefore leaves its remaining time unchanged, and clip 19 is not
                    // pushed later.
                    if (!isTimerRunning(10)) {
                        setTimer(10, 1000);
                    }
                }
                if (id==10) {
                    playClip(19);
                }
                if (id==11) {
                    setActorActive(30, true);
                    setActorActive(31, true);
                    setActorActive(29, true);
                }
                break;
            case 1:
                if (id==2) {
                    playClip(20);
                    playClip(21);
                    playClip(22);
                    playClip(23);
                    playClip(24);
                }
                if (id==3) {
                    playClip(25);
                }
                if (id==4) {
                    setActorActive(31, true);
                    setActorActive(32, true);
                }
                if (id==5) {
                    setActorActive(37, true);
                    setActorActive(40, true);
                }
                if (id==6) {
                    setActorActive(34, true);
                    setActorActive(36, true);
                }
                if (id==7) {
                    playClip(8);
                }
                break;
            case 2:
                break;
            case 3:
                // Levels 3, 4, 17, 18 and 19 use the same meaning for id 1, which activates actor
                // 5, and for id 2, which calls restartLevel.
                if (id==1) {
                    setActorActive(5, true);
                }
                if (id==2) {
                    restartLevel();
                }
                if (id==4) {
                    playClip(34);
                    playClip(26);
                    playClip(27);
                    playClip(28);
                }
                if (id==0) {
                    setActorActive(27, true);
                    setActorActive(28, true);
                    setActorActive(31, true);
                    setActorActive(32, true);
                }
                if (id==3) {
                    setActorActive(37, true);
                    setActorActive(38, true);
                }
                break;
            case 4:
                if (id==1) {
                    setActorActive(5, true);
                }
                if (id==2) {
                    restartLevel();
                }
                if (id==3) {
                    setActorActive(25, true);
                    setActorActive(26, true);
                }
                if (id==0) {
                    setActorActive(29, true);
                    setActorActive(31, true);
                }
                if (id==4) {
                    setActorActive(35, true);
                    setActorActive(36, true);
                    setActorActive(37, true);
                }
                if (id==5) {
                    setActorActive(38, true);
                    setActorActive(40, true);
                    setActorActive(42, true);
                }
                if (id==6) {
                    setActorActive(54, true);
                }
                break;
            case 5:
                if (id==1) {
                    setActorActive(21, true);
                    setState(-1);
                    playSound(0, 120);
                    restartActor(0, getActor(21).pathId);
                }
                if (id==0) {
                    setActorActive(25, true);
                    setActorActive(27, true);
                }
                if (id==2) {
                    setActorActive(32, true);
                    setActorActive(33, true);
                    setActorActive(34, true);
                }
                if (id==3) {
                    setActorActive(36, true);
                    setActorActive(38, true);
                }
                if (id==4) {
                    setActorActive(39, true);
                    setActorActive(40, true);
                }
                if (id==5) {
                    playClip(32);
                }
                if (id==6) {
                    playClip(15);
                }
                break;
            case 6:
                if (id==2) {
                    setActorActive(20, true);
                    setActorPos(0, 156, 2943);
                    playSound(0, 120);
                    restartActor(0, getActor(20).pathId);
                }
                if (id==3) {
                    setActorActive(62, true);
                    setActorPos(0, 205, 889);
                    playSound(0, 120);
                    restartActor(0, getActor(62).pathId);
                    setActorActive(28, false);
                }
                if (id==4) {
                    setActorActive(73, true);
                }
                break;
            case 7:
                if (id==2) {
                    setActorActive(41, true);
                    setActorPos(0, 124, 2705);
                    playSound(0, 120);
                    restartActor(0, getActor(41).pathId);
                }
                if (id==3) {
                    setActorActive(46, true);
                    setActorPos(0, 154, 815);
                    playSound(0, 120);
                    restartActor(0, getActor(46).pathId);
                }
                if (id==0) {
                    setActorActive(50, true);
                    setActorActive(52, true);
                }
                break;
            case 8:
                if (id==2) {
                    setActorActive(25, true);
                    setActorPos(0, 271, 3025);
                    playSound(0, 120);
                    restartActor(0, getActor(25).pathId);
                }
                if (id==3) {
                    setState(-1);
                    setActorActive(49, true);
                    setActorPos(0, 208, 832);
                    playSound(0, 120);
                    restartActor(0, getActor(49).pathId);
                }
                if (id==0) {
                    setActorActive(50, true);
                    setActorActive(26, true);
                    setActorActive(52, true);
                }
                break;
            case 9:
                if (id==0) {
                    endLevel();
                }
                if (id==1) {
                    playClip(33);
                    setActorActive(28, true);
                }
                if (id==2) {
                    playClip(18);
                }
                break;
            case 10:
                if (id==1) {
                    endLevel();
                }
                if (id==0) {
                    setActorActive(25, true);
                    setState(-1);
                    playSound(0, 120);
                    restartActor(0, getActor(25).pathId);
                    setActorActive(28, true);
                    setActorActive(31, true);
                    setActorActive(32, true);
                    setTimer(2, 2000);
                }
                if (id==2) {
                    setActorActive(29, true);
                    setActorActive(30, true);
                    setActorActive(33, true);
                }
                if (id==3) {
                    setActorActive(34, true);
                    setActorActive(36, true);
                    setActorActive(38, true);
                }
                if (id==4) {
                    setActorActive(41, true);
                    setActorActive(43, true);
                    setActorActive(45, true);
                }
                break;
            case 11:
                if (id==1) {
                    setActorActive(22, true);
                    setState(-1);
                    playSound(0, 120);
                    restartActor(0, getActor(22).pathId);
                    showProgress(1);
                }
                if (id==0) {
                    setActorActive(30, true);
                    setActorActive(29, true);
                }
                if (id==2) {
                    setActorActive(32, true);
                    setActorActive(33, true);
                }
                if (id==3) {
                    playClip(12);
                    setActorActive(45, true);
                }
                if (id==4) {
                    playClip(12);
                }
                break;
            case 13:
                if (id==2) {
                    setActorActive(50, true);
                    setActorPos(0, 184, 2224);
                    playSound(0, 120);
                    restartActor(0, getActor(50).pathId);
                }
                if (id==3) {
                    setActorActive(59, true);
                    setActorActive(56, true);
                    setActorActive(57, true);
                    setActorActive(62, true);
                }
                if (id==1) {
                    setActorActive(65, true);
                    setActorPos(0, 182, 542);
                    playSound(0, 120);
                    restartActor(0, getActor(65).pathId);
                }
                break;
            case 14:
                if (id==2) {
                    setActorActive(54, true);
                    setActorPos(0, 151, 742);
                    playSound(0, 120);
                    restartActor(0, getActor(54).pathId);
                }
                if (id==3) {
                    setActorActive(55, true);
                    setActorActive(56, true);
                    setActorActive(57, true);
                    setActorActive(58, true);
                }
                break;
            case 15:
                if (id==2) {
                    setActorActive(19, true);
                    setActorPos(0, 176, 2763);
                    playSound(0, 120);
                    restartActor(0, getActor(19).pathId);
                    moveCamera(60, true);
                }
                if (id==3) {
                    setActorActive(54, true);
                    setActorPos(0, 228, 1029);
                    playSound(0, 120);
                    restartActor(0, getActor(54).pathId);
                }
                if (id==0) {
                    setActorActive(59, true);
                    setActorActive(63, true);
                    setActorActive(60, true);
                    setActorActive(64, true);
                }
                if (id==1) {
                    setActorActive(79, true);
                    setActorActive(73, true);
                    setActorActive(77, true);
                    setActorActive(75, true);
                }
                if (id==4) {
                    setActorActive(68, true);
                    setActorActive(70, true);
                }
                break;
            case 16:
                if (id==1) {
                    setActorActive(67, true);
                    setState(-1);
                    moveCamera(46, false);
                    setActorPos(0, 66, 139);
                    playSound(0, 120);
                    restartActor(0, getActor(67).pathId);
                }
                if (id==0) {
                    setActorActive(45, true);
                    setActorActive(44, true);
                    setActorActive(46, true);
                    setActorActive(47, true);
                }
                if (id==2) {
                    setActorActive(39, true);
                    setActorActive(41, true);
                }
                if (id==3) {
                    setActorActive(35, true);
                    setActorActive(55, true);
                    setActorActive(51, true);
                    setActorActive(53, true);
                }
                if (id==4) {
                    focusOn(4, 120);
                    setActorActive(2, true);
                    setActorActive(3, true);
                    setActorActive(21, true);
                }
                if (id==5) {
                    setActorActive(72, true);
                    setActorActive(73, true);
                    setActorActive(70, true);
                    setActorActive(71, true);
                }
                break;
            case 17:
                if (id==1) {
                    setActorActive(5, true);
                }
                if (id==2) {
                    restartLevel();
                }
                if (id==3) {
                    playSound(0, 180);
                }
                if (id==0) {
                    setActorActive(21, true);
                }
                break;
            case 18:
                if (id==1) {
                    setActorActive(5, true);
                }
                if (id==2) {
                    restartLevel();
                }
                if (id==3) {
                    setActorActive(49, true);
                    setState(-1);
                    setActorActive(21, false);
                    playSound(0, 120);
                    restartActor(0, getActor(49).pathId);
                }
                if (id==0) {
                    setActorActive(12, true);
                    setActorActive(13, true);
                    setActorActive(17, true);
                    setActorActive(18, true);
                }
                if (id==4) {
                    setActorActive(34, true);
                    setActorActive(35, true);
                    setActorActive(36, true);
                }
                if (id==5) {
                    setActorActive(42, true);
                    setActorActive(39, true);
                    setActorActive(41, true);
                }
                if (id==6) {
                    setActorActive(55, true);
                }
                if (id==7) {
                    setActorActive(54, true);
                }
                break;
            case 19:
                if (id==1) {
                    setActorActive(5, true);
                }
                if (id==2) {
                    restartLevel();
                }
                if (id==3) {
                    setActorActive(26, true);
                    playSound(0, 120);
                    restartActor(0, getActor(26).pathId);
                }
                break;
            case 20:
                if (id==0) {
                    setActorActive(52, true);
                    setActorActive(57, true);
                    setActorActive(58, true);
                    setActorActive(55, true);
                }
                break;
            case 21:
                if (id==0) {
                    setActorActive(51, true);
                    setActorActive(53, true);
                    setActorActive(55, true);
                }
                if (id==1) {
                    endLevel();
                }
                break;
            case 22:
                if (id==0) {
                    setActorActive(40, true);
                    setActorActive(39, true);
                    setActorActive(41, true);
                    setActorActive(42, true);
                }
                if (id==1) {
                    setActorActive(22, true);
                }
                break;
            case 23:
                if (id==1) {
                    setActorActive(52, true);
                    setState(-1);
                    playSound(0, 120);
                    restartActor(0, getActor(52).pathId);
                    setActorActive(34, true);
                    setActorActive(35, true);
                    setActorActive(38, true);
                    setActorActive(42, true);
                    setActorActive(40, true);
                    // As in level 0, slot 0 is armed only when idle, so a repeated id-1 event does
                    // not restart its countdown.
                    if (!isTimerRunning(0)) {
                        setTimer(0, 2000);
                    }
                }
                if (id==0) {
                    setActorActive(37, true);
                    setActorActive(41, true);
                    setActorActive(36, true);
                    setActorActive(39, true);
                }
                if (id==2) {
                    setActorActive(43, true);
                    setActorActive(48, true);
                    setActorActive(50, true);
                    setActorActive(45, true);
                    setActorActive(46, true);
                }
                break;
            case 24:
                if (id==1) {
                    setActorActive(37, true);
                    setState(-1);
                    playSound(0, 120);
                    restartActor(0, getActor(37).pathId);
                    showProgress(1);
                    setActorActive(23, true);
                    setActorActive(24, true);
                }
                if (id==2) {
                    setActorActive(27, true);
                    setActorActive(29, true);
                }
                if (id==0) {
                    setActorActive(32, true);
                    setActorActive(34, true);
                    setActorActive(36, true);
                }
                break;
            case 25:
                // Ids 1 and 3 both end the level.
                if (id==1) {
                    endLevel();
                }
                if (id==0) {
                    playClip(35);
                    playClip(13);
                }
                if (id==2) {
                    playClip(31);
                }
                if (id==3) {
                    endLevel();
                }
                break;
            default:
                break;
        }
    }

    /**
     * typeIndex is the pair index in scatter (i3 / 2). interval receives the elapsed multiple j,
     * not the pair's interval. Only pair 3 in levels 1 and 20 reacts: it calls focusOn at 500,
     * then stopFocus and clearTimerValue at 1500. Multiples not listed, such as 1000 with an
     * interval of 500, fall through and do nothing.
     */
    private static void handleAction(int typeIndex, int interval) {
        switch (levelIndex2){
            case 1:
                switch (typeIndex) {
                    case 3:
                        switch (interval) {
                            case 500: {
                                focusOn(0, 120);
                                break;
                            }
                            case 1500: {
                                stopFocus();
                                // If this leaves the pair's interval at 0, updateFrame stops
                                // firing further multiples for this pair in the current frame.
                                clearTimerValue(typeIndex);
                                break;
                            }
                        }
                        break;
                }
                break;
            case 20:
                switch (typeIndex) {
                    case 3:
                        switch (interval) {
                            case 500: {
                                focusOn(0, 120);
                                break;
                            }
                            case 1500: {
                                stopFocus();
                                clearTimerValue(typeIndex);
                                break;
                            }
                        }
                        break;
                }
                break;
            default:
                break;
        }
    }

    // Per-level script: reacts to the given actor, activates the next actors of the chain and schedules timers.
    public static void onTileChanged(final int levelIndex) {
        // The switch picks the script by levelIndex2. The parameter levelIndex is only used as an
        // index into actors and compared with actor numbers. A levelIndex2 value with no case here
        // (12, or anything above 25) does nothing.
        switch (levelIndex2) {
            case 8: {
                if (levelIndex == 1) {
                    showProgress(2);
                }
                if (levelIndex == 48) {
                    collectActor(47);
                }
                if (levelIndex == 24) {
                    stopLaunch(true);
                    // Timers 2 and 3 are only set when not already running. Repeated events from
                    // the same actor therefore call setTimer once per run, while stopLaunch(true)
                    // is still called every time.
                    if (!isTimerRunning(2)) {
                        setTimer(2, 2000);
                    }
                }
                if (levelIndex == 42) {
                    stopLaunch(true);
                    if (!isTimerRunning(3)) {
                        setTimer(3, 2000);
                    }
                }
                break;
            }
            case 7: {
                if (levelIndex == 1) {
                    showProgress(2);
                }
                if (levelIndex == 13) {
                    collectActor(18);
                }
                if (levelIndex == 26) {
                    stopLaunch(true);
                    if (!isTimerRunning(2)) {
                        setTimer(2, 2000);
                    }
                }
                if (levelIndex == 42) {
                    stopLaunch(true);
                    if (!isTimerRunning(3)) {
                        setTimer(3, 2000);
                    }
                }
                break;
            }
            case 6: {
                if (levelIndex == 28) {
                    setActorActive(3, true);
                }
                if (levelIndex == 18) {
                    stopLaunch(true);
                    if (!isTimerRunning(2)) {
                        setTimer(2, 2000);
                    }
                }
                if (levelIndex == 61) {
                    stopLaunch(true);
                    // Actor 68 is activated by the same event that pauses and arms timer 3. This
                    // is the only trigger in this level that does all three.
                    setActorActive(68, true);
                    if (!isTimerRunning(3)) {
                        setTimer(3, 2000);
                    }
                }
                if (levelIndex == 6) {
                    collectActor(66);
                }
                break;
            }
            case 5: {
                // Precondition for every case that reads actors[levelIndex].kind: actors is
                // non-null and levelIndex is within its bounds. Otherwise the read throws before
                // any chain step runs.
                if (actors[levelIndex].kind != 2) {
                    break;
                }
                // Each test reads the flags as they are at that moment, top to bottom, in a single
                // pass. One call can pass through several stages only if their prerequisites
                // already hold. An event from any kind-2 actor re-checks every stage from the
                // start.
                if (hasActorFlag(2, 2) && !hasActorFlag(3, 2)) {
                    // The !hasActorFlag guard means setActorActive runs only for actors that do
                    // not yet carry flag 2. Repeat events therefore leave actors that already have
                    // the flag alone.
                    setActorActive(3, true);
                }
                if (hasActorFlag(3, 2) && !hasActorFlag(18, 2)) {
                    setActorActive(18, true);
                }
                if (hasActorFlag(3, 2) && hasActorFlag(18, 2)) {
                    if (!hasActorFlag(5, 2)) {
                        setActorActive(5, true);
                    }
                    if (!hasActorFlag(6, 2)) {
                        setActorActive(6, true);
                    }
                }
                if (hasActorFlag(5, 2) && hasActorFlag(6, 2)) {
                    if (!hasActorFlag(7, 2)) {
                        setActorActive(7, true);
                    }
                    if (!hasActorFlag(8, 2)) {
                        setActorActive(8, true);
                    }
                }
                if (hasActorFlag(7, 2) && hasActorFlag(8, 2)) {
                    if (!hasActorFlag(9, 2)) {
                        setActorActive(9, true);
                    }
                    if (!hasActorFlag(10, 2)) {
                        setActorActive(10, true);
                    }
                    if (!hasActorFlag(11, 2)) {
                        setActorActive(11, true);
                    }
                }
                if (hasActorFlag(9, 2) && hasActorFlag(10, 2) && hasActorFlag(11, 2)) {
                    if (!hasActorFlag(12, 2)) {
                        setActorActive(12, true);
                    }
                    if (!hasActorFlag(13, 2)) {
                        setActorActive(13, true);
                    }
                    if (!hasActorFlag(14, 2)) {
                        setActorActive(14, true);
                    }
                }
                if (hasActorFlag(12, 2) && hasActorFlag(13, 2) && hasActorFlag(14, 2)) {
                    if (!hasActorFlag(15, 2)) {
                        setActorActive(15, true);
                    }
                    if (!hasActorFlag(16, 2)) {
                        setActorActive(16, true);
                    }
                }
                if (hasActorFlag(15, 2) && hasActorFlag(16, 2)) {
                    if (!hasActorFlag(20, 2)) {
                        setActorActive(20, true);
                    }
                    if (!hasActorFlag(19, 2)) {
                        setActorActive(19, true);
                    }
                }
                // Level-complete test: all 17 actors of the chain (2, 3, 18, 5 through 16, 20, 19)
                // must carry flag 2. Only then is clip 16 played and timer 1 armed.
                if (hasActorFlag(2, 2) && hasActorFlag(3, 2) && hasActorFlag(18, 2) && hasActorFlag(5, 2) && hasActorFlag(6, 2) && hasActorFlag(7, 2) && hasActorFlag(8, 2) && hasActorFlag(9, 2) && hasActorFlag(10, 2) && hasActorFlag(11, 2) && hasActorFlag(12, 2) && hasActorFlag(13, 2) && hasActorFlag(14, 2) && hasActorFlag(15, 2) && hasActorFlag(16, 2) && hasActorFlag(20, 2) && hasActorFlag(19, 2)) {
                    playClip(16);
                    // Once the level is complete, every later kind-2 event passes the test above
                    // again. The isTimerRunning check stops each of those events from calling
                    // setTimer(1, ...) a second time while the timer runs.
                    if (!isTimerRunning(1)) {
                        setTimer(1, 4000);
                    }
                    break;
                }
                break;
            }
            case 4: {
                if (levelIndex == 5) {
                    setActorActive(6, true);
                }
                if (levelIndex == 6) {
                    setActorActive(7, true);
                }
                if (levelIndex == 7) {
                    setActorActive(8, true);
                }
                if (levelIndex == 8) {
                    setActorActive(14, true);
                }
                if (levelIndex == 14) {
                    setActorActive(16, true);
                }
                if (levelIndex == 16) {
                    setActorActive(15, true);
                }
                if (levelIndex == 15) {
                    // Actor 52 is activated first, and its pathId is then passed to restartActor
                    // for actor 0. A change to which actor is activated here must change both
                    // numbers together.
                    setActorActive(52, true);
                    playSound(0, 120);
                    // getActor(52) is read after setActorActive(52, true), so restartActor
                    // receives the pathId as it is after activation.
                    restartActor(0, getActor(52).pathId);
                    // setState(-1) comes last, after the sound, path restart and progress display
                    // for this event.
                    setState(-1);
                    showProgress(1);
                }
                if (levelIndex == 0) {
                    setTimer(2, 3000);
                    break;
                }
                break;
            }
            case 3: {
                if (levelIndex == 5) {
                    setActorActive(6, true);
                }
                if (levelIndex == 6) {
                    setActorActive(7, true);
                }
                if (levelIndex == 7) {
                    setActorActive(8, true);
                }
                if (levelIndex == 8) {
                    setActorActive(14, true);
                }
                if (levelIndex == 14) {
                    setActorActive(16, true);
                }
                if (levelIndex == 16) {
                    setActorActive(15, true);
                }
                if (levelIndex == 15) {
                    setActorActive(42, true);
                    // This differs from level 4 only in using actor 42 as the path source and in
                    // this setActorPos call on actor 0 before its path is restarted.
                    setActorPos(0, 45, 255);
                    playSound(0, 120);
                    restartActor(0, getActor(42).pathId);
                    setState(-1);
                }
                if (levelIndex == 0) {
                    setTimer(2, 3000);
                    break;
                }
                break;
            }
            case 2: {
                // In levels 1, 2, 20, 21 and 22 the only scripted reaction is restartLevel when
                // actor 0 is reported.
                if (levelIndex == 0) {
                    restartLevel();
                }
                break;
            }
            case 1: {
                if (levelIndex == 0) {
                    restartLevel();
                    break;
                }
                break;
            }
            case 0: {
                // Actor 0 triggers restartLevel, but the code does not return. The tests below
                // still run for the same call.
                if (levelIndex == 0) {
                    restartLevel();
                }
                if (levelIndex == 3) {
                    // Actor 3 activates 17 and 5 without a flag check. These two are the entry
                    // pair of the chain below.
                    setActorActive(17, true);
                    setActorActive(5, true);
                }
                if (levelIndex == 38) {
                    // removeActor(38) must leave actors[38] non-null, because the kind test below
                    // reads it for this same call.
                    removeActor(38);
                    startActorAnim(39);
                    startActorAnim(40);
                    startActorAnim(41);
                }
                // Only kind-2 actors advance the chain. The direct triggers above run for any
                // kind.
                if (actors[levelIndex].kind != 2) {
                    break;
                }
                if (hasActorFlag(17, 2) && hasActorFlag(5, 2)) {
                    if (!hasActorFlag(20, 2)) {
                        setActorActive(20, true);
                    }
                    if (!hasActorFlag(18, 2)) {
                        setActorActive(18, true);
                    }
                }
                if (hasActorFlag(20, 2) && hasActorFlag(18, 2)) {
                    if (!hasActorFlag(23, 2)) {
                        setActorActive(23, true);
                    }
                    if (!hasActorFlag(22, 2)) {
                        setActorActive(22, true);
                    }
                }
                if (hasActorFlag(23, 2) && hasActorFlag(22, 2)) {
                    if (!hasActorFlag(21, 2)) {
                        setActorActive(21, true);
                    }
                    if (!hasActorFlag(4, 2)) {
                        setActorActive(4, true);
                    }
                }
                if (hasActorFlag(21, 2) && hasActorFlag(4, 2)) {
                    if (!hasActorFlag(19, 2)) {
                        setActorActive(19, true);
                    }
                    if (!hasActorFlag(42, 2)) {
                        setActorActive(42, true);
                    }
                }
                if (hasActorFlag(19, 2) && hasActorFlag(42, 2)) {
                    if (!hasActorFlag(43, 2)) {
                        setActorActive(43, true);
                    }
                    if (!hasActorFlag(49, 2)) {
                        setActorActive(49, true);
                    }
                }
                if (hasActorFlag(43, 2) && hasActorFlag(49, 2)) {
                    if (!hasActorFlag(48, 2)) {
                        setActorActive(48, true);
                    }
                    if (!hasActorFlag(46, 2)) {
                        setActorActive(46, true);
                    }
                }
                if (hasActorFlag(48, 2) && hasActorFlag(46, 2)) {
                    if (!hasActorFlag(44, 2)) {
                        setActorActive(44, true);
                    }
                    if (!hasActorFlag(47, 2)) {
                        setActorActive(47, true);
                    }
                }
                if (hasActorFlag(44, 2) && hasActorFlag(47, 2)) {
                    if (!hasActorFlag(45, 2)) {
                        setActorActive(45, true);
                    }
                    if (!hasActorFlag(50, 2)) {
                        setActorActive(50, true);
                    }
                }
                // The completion test covers all 19 chain actors, including actor 3, which starts
                // the chain.
                if (hasActorFlag(3, 2) && hasActorFlag(4, 2) && hasActorFlag(5, 2) && hasActorFlag(17, 2) && hasActorFlag(20, 2) && hasActorFlag(18, 2) && hasActorFlag(23, 2) && hasActorFlag(22, 2) && hasActorFlag(19, 2) && hasActorFlag(21, 2) && hasActorFlag(42, 2) && hasActorFlag(43, 2) && hasActorFlag(49, 2) && hasActorFlag(48, 2) && hasActorFlag(46, 2) && hasActorFlag(44, 2) && hasActorFlag(47, 2) && hasActorFlag(50, 2) && hasActorFlag(45, 2)) {
                    // This setTimer has no isTimerRunning guard. It is called again on every
                    // kind-2 event after all 19 flags are set.
                    setTimer(0, 1000);
                    break;
                }
                break;
            }
            case 9: {
                if (levelIndex == 0) {
                    restartLevel();
                }
                // Actor 28 seeds the chain with 9 and 11 before the kind test. This happens
                // whatever kind actor 28 has.
                if (levelIndex == 28) {
                    if (!hasActorFlag(9, 2)) {
                        setActorActive(9, true);
                    }
                    if (!hasActorFlag(11, 2)) {
                        setActorActive(11, true);
                    }
                }
                if (actors[levelIndex].kind != 2) {
                    break;
                }
                if (hasActorFlag(9, 2) && hasActorFlag(11, 2)) {
                    if (!hasActorFlag(31, 2)) {
                        setActorActive(31, true);
                    }
                    if (!hasActorFlag(29, 2)) {
                        setActorActive(29, true);
                    }
                }
                if (hasActorFlag(31, 2) && hasActorFlag(29, 2)) {
                    if (!hasActorFlag(33, 2)) {
                        setActorActive(33, true);
                    }
                    if (!hasActorFlag(10, 2)) {
                        setActorActive(10, true);
                    }
                }
                if (hasActorFlag(33, 2) && hasActorFlag(10, 2)) {
                    if (!hasActorFlag(30, 2)) {
                        setActorActive(30, true);
                    }
                    if (!hasActorFlag(27, 2)) {
                        setActorActive(27, true);
                    }
                }
                // Stages here are not all pairs. 30 and 27 unlock only 12, and 12 alone unlocks 34
                // and 32. The same narrowing happens at 2, 3 and then 1.
                if (hasActorFlag(30, 2) && hasActorFlag(27, 2) && !hasActorFlag(12, 2)) {
                    setActorActive(12, true);
                }
                if (hasActorFlag(12, 2)) {
                    if (!hasActorFlag(34, 2)) {
                        setActorActive(34, true);
                    }
                    if (!hasActorFlag(32, 2)) {
                        setActorActive(32, true);
                    }
                }
                if (hasActorFlag(34, 2) && hasActorFlag(32, 2)) {
                    if (!hasActorFlag(35, 2)) {
                        setActorActive(35, true);
                    }
                    if (!hasActorFlag(37, 2)) {
                        setActorActive(37, true);
                    }
                }
                if (hasActorFlag(35, 2) && hasActorFlag(37, 2)) {
                    if (!hasActorFlag(36, 2)) {
                        setActorActive(36, true);
                    }
                    if (!hasActorFlag(38, 2)) {
                        setActorActive(38, true);
                    }
                }
                if (hasActorFlag(36, 2) && hasActorFlag(38, 2)) {
                    if (!hasActorFlag(2, 2)) {
                        setActorActive(2, true);
                    }
                    if (!hasActorFlag(3, 2)) {
                        setActorActive(3, true);
                    }
                }
                if (hasActorFlag(2, 2) && hasActorFlag(3, 2) && !hasActorFlag(1, 2)) {
                    setActorActive(1, true);
                }
                if (hasActorFlag(1, 2)) {
                    if (!hasActorFlag(14, 2)) {
                        setActorActive(14, true);
                    }
                    if (!hasActorFlag(22, 2)) {
                        setActorActive(22, true);
                    }
                }
                if (hasActorFlag(14, 2) && hasActorFlag(22, 2)) {
                    if (!hasActorFlag(15, 2)) {
                        setActorActive(15, true);
                    }
                    if (!hasActorFlag(4, 2)) {
                        setActorActive(4, true);
                    }
                }
                if (hasActorFlag(15, 2) && hasActorFlag(4, 2)) {
                    if (!hasActorFlag(21, 2)) {
                        setActorActive(21, true);
                    }
                    if (!hasActorFlag(16, 2)) {
                        setActorActive(16, true);
                    }
                    if (!hasActorFlag(17, 2)) {
                        setActorActive(17, true);
                    }
                }
                // Unlike the other levels, only the last stage (15, 16, 17) and its two
                // prerequisites (4, 21) are tested, not the whole chain. Timer 0 is re-armed on
                // every qualifying event.
                if (hasActorFlag(15, 2) && hasActorFlag(16, 2) && hasActorFlag(17, 2) && hasActorFlag(4, 2) && hasActorFlag(21, 2)) {
                    setTimer(0, 2000);
                    break;
                }
                break;
            }
            case 10: {
                if (levelIndex == 0) {
                    restartLevel();
                }
                if (actors[levelIndex].kind != 2) {
                    break;
                }
                // Actor 2 alone opens the chain here, with no partner flag needed.
                if (hasActorFlag(2, 2)) {
                    if (!hasActorFlag(3, 2)) {
                        setActorActive(3, true);
                    }
                    if (!hasActorFlag(21, 2)) {
                        setActorActive(21, true);
                    }
                }
                if (hasActorFlag(3, 2) && hasActorFlag(21, 2)) {
                    if (!hasActorFlag(5, 2)) {
                        setActorActive(5, true);
                    }
                    if (!hasActorFlag(6, 2)) {
                        setActorActive(6, true);
                    }
                }
                if (hasActorFlag(5, 2) && hasActorFlag(6, 2)) {
                    if (!hasActorFlag(7, 2)) {
                        setActorActive(7, true);
                    }
                    if (!hasActorFlag(8, 2)) {
                        setActorActive(8, true);
                    }
                    if (!hasActorFlag(9, 2)) {
                        setActorActive(9, true);
                    }
                }
                if (hasActorFlag(7, 2) && hasActorFlag(9, 2) && hasActorFlag(8, 2)) {
                    if (!hasActorFlag(10, 2)) {
                        setActorActive(10, true);
                    }
                    if (!hasActorFlag(11, 2)) {
                        setActorActive(11, true);
                    }
                }
                if (hasActorFlag(10, 2) && hasActorFlag(11, 2)) {
                    if (!hasActorFlag(12, 2)) {
                        setActorActive(12, true);
                    }
                    if (!hasActorFlag(13, 2)) {
                        setActorActive(13, true);
                    }
                    if (!hasActorFlag(14, 2)) {
                        setActorActive(14, true);
                    }
                }
                if (hasActorFlag(12, 2) && hasActorFlag(13, 2) && hasActorFlag(14, 2)) {
                    if (!hasActorFlag(17, 2)) {
                        setActorActive(17, true);
                    }
                    if (!hasActorFlag(18, 2)) {
                        setActorActive(18, true);
                    }
                    if (!hasActorFlag(19, 2)) {
                        setActorActive(19, true);
                    }
                }
                if (hasActorFlag(17, 2) && hasActorFlag(19, 2) && hasActorFlag(18, 2)) {
                    if (!hasActorFlag(24, 2)) {
                        setActorActive(24, true);
                    }
                    if (!hasActorFlag(22, 2)) {
                        setActorActive(22, true);
                    }
                    if (!hasActorFlag(20, 2)) {
                        setActorActive(20, true);
                    }
                    if (!hasActorFlag(23, 2)) {
                        setActorActive(23, true);
                    }
                    // setMute(false) runs on every kind-2 event for as long as 17, 19 and 18 all
                    // carry flag 2. It is not limited to the first time.
                    setMute(false);
                }
                // 20 actors must carry flag 2. Then timer 0 is armed and progress steps 1, 2 and 3
                // are all shown in the same call.
                if (hasActorFlag(2, 2) && hasActorFlag(3, 2) && hasActorFlag(21, 2) && hasActorFlag(5, 2) && hasActorFlag(6, 2) && hasActorFlag(7, 2) && hasActorFlag(8, 2) && hasActorFlag(9, 2) && hasActorFlag(10, 2) && hasActorFlag(11, 2) && hasActorFlag(12, 2) && hasActorFlag(13, 2) && hasActorFlag(14, 2) && hasActorFlag(17, 2) && hasActorFlag(18, 2) && hasActorFlag(19, 2) && hasActorFlag(20, 2) && hasActorFlag(24, 2) && hasActorFlag(23, 2) && hasActorFlag(22, 2)) {
                    setTimer(0, 1000);
                    showProgress(1);
                    showProgress(2);
                    showProgress(3);
                    break;
                }
                break;
            }
            case 11: {
                // Actor 40 arms timer 3 at most once per run, before the restart check and the
                // kind test.
                if (levelIndex == 40 && !isTimerRunning(3)) {
                    setTimer(3, 2000);
                }
                if (levelIndex == 0) {
                    restartLevel();
                }
                // Both kind 2 and kind 21 advance this chain. Other kinds skip it entirely.
                if (actors[levelIndex].kind == 2 || actors[levelIndex].kind == 21) {
                    if (hasActorFlag(21, 2) && hasActorFlag(2, 2)) {
                        if (!hasActorFlag(5, 2)) {
                            setActorActive(5, true);
                        }
                        if (!hasActorFlag(3, 2)) {
                            setActorActive(3, true);
                        }
                    }
                    if (hasActorFlag(5, 2) && hasActorFlag(3, 2)) {
                        if (!hasActorFlag(7, 2)) {
                            setActorActive(7, true);
                        }
                        if (!hasActorFlag(6, 2)) {
                            setActorActive(6, true);
                        }
                        if (!hasActorFlag(8, 2)) {
                            setActorActive(8, true);
                        }
                    }
                    if (hasActorFlag(7, 2) && hasActorFlag(8, 2) && hasActorFlag(6, 2)) {
                        if (!hasActorFlag(9, 2)) {
                            setActorActive(9, true);
                        }
                        if (!hasActorFlag(10, 2)) {
                            setActorActive(10, true);
                        }
                    }
                    if (hasActorFlag(9, 2) && hasActorFlag(10, 2)) {
                        if (!hasActorFlag(12, 2)) {
                            setActorActive(12, true);
                        }
                        if (!hasActorFlag(13, 2)) {
                            setActorActive(13, true);
                        }
                        if (!hasActorFlag(11, 2)) {
                            setActorActive(11, true);
                        }
                    }
                    if (hasActorFlag(12, 2) && hasActorFlag(13, 2) && hasActorFlag(11, 2)) {
                        if (!hasActorFlag(14, 2)) {
                            setActorActive(14, true);
                        }
                        if (!hasActorFlag(17, 2)) {
                            setActorActive(17, true);
                        }
                    }
                    if (hasActorFlag(17, 2) && hasActorFlag(14, 2)) {
                        if (!hasActorFlag(16, 2)) {
                            setActorActive(16, true);
                        }
                        if (!hasActorFlag(23, 2)) {
                            setActorActive(23, true);
                        }
                        if (!hasActorFlag(18, 2)) {
                            setActorActive(18, true);
                        }
                    }
                    if (hasActorFlag(16, 2) && hasActorFlag(18, 2) && hasActorFlag(23, 2)) {
                        if (!hasActorFlag(19, 2)) {
                            setActorActive(19, true);
                        }
                        if (!hasActorFlag(20, 2)) {
                            setActorActive(20, true);
                        }
                    }
                    // Besides the 19 chain actors, the completion test also needs actors 40 and
                    // 45. That makes 21 flags in all, and neither of these two is activated by
                    // this chain.
                    if (hasActorFlag(2, 2) && hasActorFlag(21, 2) && hasActorFlag(3, 2) && hasActorFlag(5, 2) && hasActorFlag(6, 2) && hasActorFlag(7, 2) && hasActorFlag(8, 2) && hasActorFlag(9, 2) && hasActorFlag(10, 2) && hasActorFlag(11, 2) && hasActorFlag(12, 2) && hasActorFlag(13, 2) && hasActorFlag(14, 2) && hasActorFlag(16, 2) && hasActorFlag(17, 2) && hasActorFlag(18, 2) && hasActorFlag(19, 2) && hasActorFlag(40, 2) && hasActorFlag(45, 2) && hasActorFlag(20, 2) && hasActorFlag(23, 2)) {
                        setTimer(1, 1000);
                        break;
                    }
                    break;
                }
                break;
            }
            case 13: {
                if (levelIndex == 45) {
                    collectActor(52);
                }
                if (levelIndex == 24) {
                    // Timer 1 is armed before pausing and before actors 53 and 54 are activated.
                    // The timer check keeps repeat events from calling setTimer again while it
                    // runs.
                    if (!isTimerRunning(1)) {
                        setTimer(1, 2000);
                    }
                    stopLaunch(true);
                    setActorActive(53, true);
                    setActorActive(54, true);
                    break;
                }
                break;
            }
            case 14: {
                if (levelIndex == 16) {
                    collectActor(43);
                    break;
                }
                break;
            }
            case 15: {
                if (levelIndex == 27) {
                    collectActor(55);
                }
                // dirty2 is cleared before pausing. Only the first event from actor 3 or 11 after
                // dirty2 is set pauses and arms timer 2; later ones skip this block.
                if (dirty2 && (levelIndex == 3 || levelIndex == 11)) {
                    dirty2 = false;
                    stopLaunch(true);
                    if (!isTimerRunning(2)) {
                        setTimer(2, 2000);
                    }
                }
                // Level 11 hits actor 3 for 100 on every event, whether or not the dirty2 block
                // above ran.
                if (levelIndex == 11) {
                    damageActor(3, 100);
                    break;
                }
                break;
            }
            case 16: {
                if (levelIndex == 0) {
                    restartLevel();
                }
                if (levelIndex == 15) {
                    // removeActor(15) must leave actors[15] non-null, because the kind test below
                    // reads it for this same call.
                    removeActor(15);
                    startActorAnim(83);
                    startActorAnim(82);
                    startActorAnim(16);
                }
                if (actors[levelIndex].kind != 2) {
                    break;
                }
                // Three actors (2, 3, 21) open this chain. Each later stage needs all three actors
                // of the stage before it.
                if (hasActorFlag(2, 2) && hasActorFlag(3, 2) && hasActorFlag(21, 2)) {
                    if (!hasActorFlag(5, 2)) {
                        setActorActive(5, true);
                    }
                    if (!hasActorFlag(6, 2)) {
                        setActorActive(6, true);
                    }
                    if (!hasActorFlag(7, 2)) {
                        setActorActive(7, true);
                    }
                }
                if (hasActorFlag(5, 2) && hasActorFlag(6, 2) && hasActorFlag(7, 2)) {
                    if (!hasActorFlag(8, 2)) {
                        setActorActive(8, true);
                    }
                    if (!hasActorFlag(9, 2)) {
                        setActorActive(9, true);
                    }
                    if (!hasActorFlag(10, 2)) {
                        setActorActive(10, true);
                    }
                }
                if (hasActorFlag(8, 2) && hasActorFlag(9, 2) && hasActorFlag(10, 2)) {
                    if (!hasActorFlag(11, 2)) {
                        setActorActive(11, true);
                    }
                    if (!hasActorFlag(12, 2)) {
                        setActorActive(12, true);
                    }
                    if (!hasActorFlag(13, 2)) {
                        setActorActive(13, true);
                    }
                }
                if (hasActorFlag(11, 2) && hasActorFlag(12, 2) && hasActorFlag(13, 2)) {
                    if (!hasActorFlag(14, 2)) {
                        setActorActive(14, true);
                    }
                    if (!hasActorFlag(33, 2)) {
                        setActorActive(33, true);
                    }
                    if (!hasActorFlag(34, 2)) {
                        setActorActive(34, true);
                    }
                }
                if (hasActorFlag(14, 2) && hasActorFlag(33, 2) && hasActorFlag(34, 2)) {
                    if (!hasActorFlag(17, 2)) {
                        setActorActive(17, true);
                    }
                    if (!hasActorFlag(18, 2)) {
                        setActorActive(18, true);
                    }
                    if (!hasActorFlag(19, 2)) {
                        setActorActive(19, true);
                    }
                }
                if (hasActorFlag(17, 2) && hasActorFlag(18, 2) && hasActorFlag(19, 2)) {
                    if (!hasActorFlag(20, 2)) {
                        setActorActive(20, true);
                    }
                    if (!hasActorFlag(24, 2)) {
                        setActorActive(24, true);
                    }
                    if (!hasActorFlag(22, 2)) {
                        setActorActive(22, true);
                    }
                }
                if (hasActorFlag(20, 2) && hasActorFlag(24, 2) && hasActorFlag(22, 2)) {
                    if (!hasActorFlag(23, 2)) {
                        setActorActive(23, true);
                    }
                    if (!hasActorFlag(32, 2)) {
                        setActorActive(32, true);
                    }
                    if (!hasActorFlag(25, 2)) {
                        setActorActive(25, true);
                    }
                }
                if (hasActorFlag(23, 2) && hasActorFlag(32, 2) && hasActorFlag(25, 2)) {
                    if (!hasActorFlag(26, 2)) {
                        setActorActive(26, true);
                    }
                    if (!hasActorFlag(27, 2)) {
                        setActorActive(27, true);
                    }
                    if (!hasActorFlag(28, 2)) {
                        setActorActive(28, true);
                    }
                }
                if (hasActorFlag(26, 2) && hasActorFlag(27, 2) && hasActorFlag(28, 2)) {
                    if (!hasActorFlag(29, 2)) {
                        setActorActive(29, true);
                    }
                    if (!hasActorFlag(30, 2)) {
                        setActorActive(30, true);
                    }
                    if (!hasActorFlag(31, 2)) {
                        setActorActive(31, true);
                    }
                }
                // 30 actors must carry flag 2 before timer 1 is armed. This setTimer is not
                // guarded and repeats on every later kind-2 event.
                if (hasActorFlag(2, 2) && hasActorFlag(3, 2) && hasActorFlag(21, 2) && hasActorFlag(5, 2) && hasActorFlag(6, 2) && hasActorFlag(7, 2) && hasActorFlag(8, 2) && hasActorFlag(9, 2) && hasActorFlag(10, 2) && hasActorFlag(11, 2) && hasActorFlag(12, 2) && hasActorFlag(13, 2) && hasActorFlag(14, 2) && hasActorFlag(33, 2) && hasActorFlag(34, 2) && hasActorFlag(17, 2) && hasActorFlag(18, 2) && hasActorFlag(19, 2) && hasActorFlag(20, 2) && hasActorFlag(24, 2) && hasActorFlag(22, 2) && hasActorFlag(23, 2) && hasActorFlag(32, 2) && hasActorFlag(25, 2) && hasActorFlag(26, 2) && hasActorFlag(27, 2) && hasActorFlag(28, 2) && hasActorFlag(29, 2) && hasActorFlag(30, 2) && hasActorFlag(31, 2)) {
                    setTimer(1, 1000);
                    break;
                }
                break;
            }
            case 17: {
                if (levelIndex == 5) {
                    setActorActive(6, true);
                }
                if (levelIndex == 6) {
                    setActorActive(7, true);
                    // Actor 6 both continues the fixed sequence (7) and, once only, activates
                    // actor 18 if it lacks flag 2.
                    if (!hasActorFlag(18, 2)) {
                        setActorActive(18, true);
                    }
                }
                if (levelIndex == 7) {
                    setActorActive(8, true);
                }
                if (levelIndex == 8) {
                    setActorActive(11, true);
                }
                if (levelIndex == 11) {
                    setActorActive(13, true);
                }
                if (levelIndex == 13) {
                    // The sequence runs 5, 6, 7, 8, 11, 13, 12 here. Actor 12 ends it by arming
                    // timer 3 and calling setState(-1).
                    setActorActive(12, true);
                    setMute(false);
                }
                if (levelIndex == 12) {
                    setTimer(3, 1000);
                    setState(-1);
                }
                if (levelIndex == 0) {
                    setTimer(2, 3000);
                    break;
                }
                break;
            }
            case 18: {
                if (levelIndex == 5) {
                    setActorActive(6, true);
                }
                if (levelIndex == 6) {
                    setActorActive(7, true);
                }
                if (levelIndex == 7) {
                    setActorActive(8, true);
                }
                if (levelIndex == 8) {
                    setActorActive(14, true);
                }
                if (levelIndex == 14) {
                    setActorActive(16, true);
                }
                if (levelIndex == 16) {
                    setActorActive(15, true);
                }
                if (levelIndex == 0) {
                    setTimer(2, 3000);
                }
                // Actors 50 and 54 each arm their own timer (7 and 6). They are also two of the
                // four flags that decide completion below.
                if (levelIndex == 50) {
                    setTimer(7, 2000);
                }
                if (levelIndex == 54) {
                    setTimer(6, 2000);
                }
                // The fixed-sequence triggers above run for any kind. Only kind 2 or 21 reaches
                // the completion test.
                if (actors[levelIndex].kind != 2 && actors[levelIndex].kind != 21) {
                    break;
                }
                // All of 15, 50, 54 and 55 must carry flag 2. Timer 3 is then set again on every
                // qualifying event.
                if (hasActorFlag(15, 2) && hasActorFlag(50, 2) && hasActorFlag(54, 2) && hasActorFlag(55, 2)) {
                    setTimer(3, 2000);
                    break;
                }
                break;
            }
            case 19: {
                if (levelIndex == 5) {
                    setActorActive(6, true);
                }
                if (levelIndex == 6) {
                    setActorActive(7, true);
                    // Same side activation as level 17, but for actor 25. Here the sequence ends
                    // at actor 15, which arms timer 3.
                    if (!hasActorFlag(25, 2)) {
                        setActorActive(25, true);
                    }
                }
                if (levelIndex == 7) {
                    setActorActive(8, true);
                }
                if (levelIndex == 8) {
                    setActorActive(14, true);
                }
                if (levelIndex == 14) {
                    setActorActive(16, true);
                }
                if (levelIndex == 16) {
                    setActorActive(15, true);
                }
                if (levelIndex == 15) {
                    setTimer(3, 2000);
                }
                if (levelIndex == 0) {
                    setTimer(2, 3000);
                    break;
                }
                break;
            }
            case 25: {
                // Level 25 has no kind test, so every reported actor re-evaluates the chain. The
                // stages are groups of four, for example 20 to 23 unlock 29 to 32.
                if (hasActorFlag(20, 2) && hasActorFlag(21, 2) && hasActorFlag(22, 2) && hasActorFlag(23, 2)) {
                    if (!hasActorFlag(29, 2)) {
                        setActorActive(29, true);
                    }
                    if (!hasActorFlag(30, 2)) {
                        setActorActive(30, true);
                    }
                    if (!hasActorFlag(31, 2)) {
                        setActorActive(31, true);
                    }
                    if (!hasActorFlag(32, 2)) {
                        setActorActive(32, true);
                    }
                }
                if (hasActorFlag(29, 2) && hasActorFlag(30, 2) && hasActorFlag(31, 2) && hasActorFlag(32, 2)) {
                    if (!hasActorFlag(5, 2)) {
                        setActorActive(5, true);
                    }
                    if (!hasActorFlag(6, 2)) {
                        setActorActive(6, true);
                    }
                    if (!hasActorFlag(13, 2)) {
                        setActorActive(13, true);
                    }
                    if (!hasActorFlag(14, 2)) {
                        setActorActive(14, true);
                    }
                }
                if (hasActorFlag(5, 2) && hasActorFlag(6, 2) && hasActorFlag(13, 2) && hasActorFlag(14, 2)) {
                    if (!hasActorFlag(25, 2)) {
                        setActorActive(25, true);
                    }
                    if (!hasActorFlag(26, 2)) {
                        setActorActive(26, true);
                    }
                    if (!hasActorFlag(27, 2)) {
                        setActorActive(27, true);
                    }
                    if (!hasActorFlag(28, 2)) {
                        setActorActive(28, true);
                    }
                }
                if (hasActorFlag(25, 2) && hasActorFlag(26, 2) && hasActorFlag(27, 2) && hasActorFlag(28, 2)) {
                    if (!hasActorFlag(7, 2)) {
                        setActorActive(7, true);
                    }
                    if (!hasActorFlag(8, 2)) {
                        setActorActive(8, true);
                    }
                    if (!hasActorFlag(15, 2)) {
                        setActorActive(15, true);
                    }
                    if (!hasActorFlag(16, 2)) {
                        setActorActive(16, true);
                    }
                }
                if (hasActorFlag(7, 2) && hasActorFlag(8, 2) && hasActorFlag(15, 2) && hasActorFlag(16, 2)) {
                    if (!hasActorFlag(17, 2)) {
                        setActorActive(17, true);
                    }
                    if (!hasActorFlag(18, 2)) {
                        setActorActive(18, true);
                    }
                    if (!hasActorFlag(19, 2)) {
                        setActorActive(19, true);
                    }
                    if (!hasActorFlag(24, 2)) {
                        setActorActive(24, true);
                    }
                }
                if (hasActorFlag(17, 2) && hasActorFlag(18, 2) && hasActorFlag(19, 2) && hasActorFlag(24, 2)) {
                    if (!hasActorFlag(9, 2)) {
                        setActorActive(9, true);
                    }
                    if (!hasActorFlag(10, 2)) {
                        setActorActive(10, true);
                    }
                    if (!hasActorFlag(11, 2)) {
                        setActorActive(11, true);
                    }
                    if (!hasActorFlag(12, 2)) {
                        setActorActive(12, true);
                    }
                }
                if (hasActorFlag(9, 2) && hasActorFlag(10, 2) && hasActorFlag(11, 2) && hasActorFlag(12, 2)) {
                    // Unguarded: timer 3 is set again on every event once 9 through 12 all carry
                    // flag 2.
                    setTimer(3, 3000);
                }
                // Here the restart check for actor 0 runs after the chain, unlike the other
                // levels, where it comes first.
                if (levelIndex == 0) {
                    restartLevel();
                    break;
                }
                break;
            }
            case 24: {
                if (levelIndex == 0) {
                    restartLevel();
                }
                if (actors[levelIndex].kind != 2) {
                    break;
                }
                // Levels 24 and 23 open with the same pair (3 and 2), which unlocks 5 and 21. Each
                // stage then needs both actors of the one before it.
                if (hasActorFlag(3, 2) && hasActorFlag(2, 2)) {
                    if (!hasActorFlag(5, 2)) {
                        setActorActive(5, true);
                    }
                    if (!hasActorFlag(21, 2)) {
                        setActorActive(21, true);
                    }
                }
                if (hasActorFlag(5, 2) && hasActorFlag(21, 2)) {
                    if (!hasActorFlag(7, 2)) {
                        setActorActive(7, true);
                    }
                    if (!hasActorFlag(6, 2)) {
                        setActorActive(6, true);
                    }
                }
                if (hasActorFlag(7, 2) && hasActorFlag(6, 2)) {
                    if (!hasActorFlag(9, 2)) {
                        setActorActive(9, true);
                    }
                    if (!hasActorFlag(8, 2)) {
                        setActorActive(8, true);
                    }
                }
                if (hasActorFlag(9, 2) && hasActorFlag(8, 2)) {
                    if (!hasActorFlag(10, 2)) {
                        setActorActive(10, true);
                    }
                    if (!hasActorFlag(11, 2)) {
                        setActorActive(11, true);
                    }
                }
                if (hasActorFlag(10, 2) && hasActorFlag(11, 2)) {
                    if (!hasActorFlag(12, 2)) {
                        setActorActive(12, true);
                    }
                    if (!hasActorFlag(13, 2)) {
                        setActorActive(13, true);
                    }
                }
                if (hasActorFlag(12, 2) && hasActorFlag(13, 2)) {
                    if (!hasActorFlag(14, 2)) {
                        setActorActive(14, true);
                    }
                    if (!hasActorFlag(15, 2)) {
                        setActorActive(15, true);
                    }
                }
                if (hasActorFlag(14, 2) && hasActorFlag(15, 2)) {
                    if (!hasActorFlag(16, 2)) {
                        setActorActive(16, true);
                    }
                    if (!hasActorFlag(17, 2)) {
                        setActorActive(17, true);
                    }
                }
                if (hasActorFlag(16, 2) && hasActorFlag(17, 2)) {
                    if (!hasActorFlag(18, 2)) {
                        setActorActive(18, true);
                    }
                    if (!hasActorFlag(19, 2)) {
                        setActorActive(19, true);
                    }
                }
                // 18 flags must be set for completion here.
                if (hasActorFlag(2, 2) && hasActorFlag(3, 2) && hasActorFlag(21, 2) && hasActorFlag(5, 2) && hasActorFlag(6, 2) && hasActorFlag(7, 2) && hasActorFlag(8, 2) && hasActorFlag(9, 2) && hasActorFlag(10, 2) && hasActorFlag(11, 2) && hasActorFlag(12, 2) && hasActorFlag(13, 2) && hasActorFlag(14, 2) && hasActorFlag(15, 2) && hasActorFlag(16, 2) && hasActorFlag(17, 2) && hasActorFlag(18, 2) && hasActorFlag(19, 2)) {
                    setTimer(1, 1000);
                    break;
                }
                break;
            }
            case 23: {
                if (levelIndex == 0) {
                    restartLevel();
                }
                if (actors[levelIndex].kind != 2) {
                    break;
                }
                if (hasActorFlag(3, 2) && hasActorFlag(2, 2)) {
                    if (!hasActorFlag(5, 2)) {
                        setActorActive(5, true);
                    }
                    if (!hasActorFlag(21, 2)) {
                        setActorActive(21, true);
                    }
                }
                if (hasActorFlag(5, 2) && hasActorFlag(21, 2)) {
                    if (!hasActorFlag(7, 2)) {
                        setActorActive(7, true);
                    }
                    if (!hasActorFlag(6, 2)) {
                        setActorActive(6, true);
                    }
                }
                if (hasActorFlag(7, 2) && hasActorFlag(6, 2)) {
                    if (!hasActorFlag(9, 2)) {
                        setActorActive(9, true);
                    }
                    if (!hasActorFlag(10, 2)) {
                        setActorActive(10, true);
                    }
                    if (!hasActorFlag(8, 2)) {
                        setActorActive(8, true);
                    }
                }
                if (hasActorFlag(9, 2) && hasActorFlag(10, 2) && hasActorFlag(8, 2)) {
                    if (!hasActorFlag(12, 2)) {
                        setActorActive(12, true);
                    }
                    if (!hasActorFlag(13, 2)) {
                        setActorActive(13, true);
                    }
                    if (!hasActorFlag(11, 2)) {
                        setActorActive(11, true);
                    }
                }
                if (hasActorFlag(12, 2) && hasActorFlag(13, 2) && hasActorFlag(11, 2)) {
                    if (!hasActorFlag(14, 2)) {
                        setActorActive(14, true);
                    }
                    if (!hasActorFlag(23, 2)) {
                        setActorActive(23, true);
                    }
                    if (!hasActorFlag(25, 2)) {
                        setActorActive(25, true);
                    }
                }
                if (hasActorFlag(14, 2) && hasActorFlag(23, 2) && hasActorFlag(25, 2)) {
                    if (!hasActorFlag(17, 2)) {
                        setActorActive(17, true);
                    }
                    if (!hasActorFlag(18, 2)) {
                        setActorActive(18, true);
                    }
                    if (!hasActorFlag(19, 2)) {
                        setActorActive(19, true);
                    }
                }
                if (hasActorFlag(17, 2) && hasActorFlag(18, 2) && hasActorFlag(19, 2)) {
                    if (!hasActorFlag(20, 2)) {
                        setActorActive(20, true);
                    }
                    if (!hasActorFlag(24, 2)) {
                        setActorActive(24, true);
                    }
                    if (!hasActorFlag(22, 2)) {
                        setActorActive(22, true);
                    }
                }
                if (hasActorFlag(20, 2) && hasActorFlag(24, 2) && hasActorFlag(22, 2)) {
                    if (!hasActorFlag(26, 2)) {
                        setActorActive(26, true);
                    }
                    if (!hasActorFlag(27, 2)) {
                        setActorActive(27, true);
                    }
                    if (!hasActorFlag(29, 2)) {
                        setActorActive(29, true);
                    }
                    if (!hasActorFlag(30, 2)) {
                        setActorActive(30, true);
                    }
                }
                // 25 flags must be set for completion here. Progress step 1 is shown in the same
                // call that arms timer 1.
                if (hasActorFlag(2, 2) && hasActorFlag(3, 2) && hasActorFlag(21, 2) && hasActorFlag(5, 2) && hasActorFlag(6, 2) && hasActorFlag(7, 2) && hasActorFlag(8, 2) && hasActorFlag(9, 2) && hasActorFlag(10, 2) && hasActorFlag(11, 2) && hasActorFlag(12, 2) && hasActorFlag(13, 2) && hasActorFlag(14, 2) && hasActorFlag(23, 2) && hasActorFlag(25, 2) && hasActorFlag(17, 2) && hasActorFlag(18, 2) && hasActorFlag(19, 2) && hasActorFlag(20, 2) && hasActorFlag(24, 2) && hasActorFlag(22, 2) && hasActorFlag(26, 2) && hasActorFlag(27, 2) && hasActorFlag(29, 2) && hasActorFlag(30, 2)) {
                    setTimer(1, 1000);
                    showProgress(1);
                    break;
                }
                break;
            }
            case 22: {
                if (levelIndex == 0) {
                    restartLevel();
                    break;
                }
                break;
            }
            case 21: {
                if (levelIndex == 0) {
                    restartLevel();
                    break;
                }
                break;
            }
            case 20: {
                if (levelIndex == 0) {
                    restartLevel();
                    break;
                }
                break;
            }
        }
    }

    // Level script: reacts to event j in the current level; i identifies the source that raised it.
    public static void handleKey(int i, int j)
    {
    	// Within each case every event number is tested by one branch only, so the order of the if
    	// blocks inside a case does not change the result. The blocks are plain ifs, not else-if,
    	// so a new branch that reuses a number already tested in that case would run as well.
    	// There is no default case: an event not listed for the current level does nothing. Levels
    	// 0 to 5, 10, 11 and 16 to 24 never look at i. Levels 6, 7, 8, 13, 14, 15 and 25 gate some
    	// events on i, and there the same number from a different source has no effect.
    	switch(levelIndex2){
    	
    		// Level 0 ends on event 43. Events 40, 41 and 42 each switch a group of actors. Timer
    		// 11 is started only once while it runs.
    		case 0:
                if(40 == j){
                    setActorActive(38, false);
                    setActorActive(39, false);
                    setActorActive(40, false);
                    setActorActive(41, false);
                    setActorActive(27, true);
                    setActorActive(28, true);
                    setActorActive(32, true);
                    // The timer is started only while isTimerRunning(11) is false, so a repeated
                    // event 40 leaves a running timer alone. Most timer starts in this method use
                    // the same guard. The unguarded ones run again on every occurrence of their
                    // event.
                    if(!isTimerRunning(11))
                        setTimer(11, 2000);
                }
                if(41 == j)
                {
                    setActorActive(16, false);
                    setActorActive(24, false);
                    setActorActive(25, false);
                    setActorActive(33, true);
                    setActorActive(34, true);
                    setActorActive(35, true);
                }
                if(42 == j)
                    setActorActive(36, true);
                if(43 == j)
                    endLevel();
    			break;
    		
    		// Level 1 ends on event 49. Events 40 to 48 are gated by the three state flags
    		// described at the field declarations. The other events act unconditionally.
    		case 1:
                if(100 == j)
                    setTimer(4, 2000);
                if(60 == j)
                {
                    setActorActive(43, true);
                    setActorActive(33, true);
                    // Unguarded: runs on every event 60, whatever the state of timer 6.
                    setTimer(6, 2000);
                }
                if(61 == j)
                {
                    setActorActive(29, false);
                    setActorActive(30, false);
                    setActorActive(31, false);
                    setActorActive(32, false);
                    setActorActive(39, true);
                    setActorActive(38, true);
                    // Unguarded: runs on every event 61, whatever the state of timer 5.
                    setTimer(5, 2000);
                    setActorActive(35, true);
                    setActorActive(41, true);
                }
                if(62 == j)
                {
                    setActorActive(33, false);
                    setActorActive(34, false);
                    setActorActive(36, false);
                    setActorActive(43, false);
                    setActorActive(44, true);
                    // Every angle passed to setActorAngle in this method is 0, 90, 180 or 270, and
                    // every setActorFrame call uses frame 4.
                    setActorAngle(44, 0);
                }
                if(63 == j)
                {
                    setActorActive(37, false);
                    setActorActive(38, false);
                    setActorActive(39, false);
                    setActorActive(40, false);
                    setActorActive(35, false);
                    setActorActive(41, false);
                }
                if(40 == j && fadeOut)
                {
                    // focusOn and playSound always receive 120 as their second argument in this
                    // method. Only the first argument changes between branches.
                    focusOn(64, 120);
                    fadeOut = false;
                    dragging = true;
                    setActorActive(59, true);
                    // Unguarded, but reachable only while fadeOut is true, and the branch clears
                    // fadeOut. Another event 40 cannot set timer 2 again until a closing event has
                    // restored fadeOut.
                    setTimer(2, 500);
                    setActorActive(45, true);
                    setActorAngle(45, 90);
                }
                if(41 == j && dragging)
                {
                    focusOn(0, 120);
                    fadeOut = true;
                    dragging = false;
                }
                // Also calls resetLanes after switching off actors 60, 64 and 44.
                if(42 == j && confirmOpen)
                {
                    focusOn(0, 120);
                    confirmOpen = false;
                    dragging = false;
                    fadeOut = true;
                    setActorActive(60, false);
                    setActorActive(64, false);
                    setActorActive(44, false);
                    resetLanes();
                }
                // Opening event: it sets dragging and confirmOpen together, so both closing paths,
                // 44 and 45, become possible.
                if(43 == j && fadeOut)
                {
                    fadeOut = false;
                    dragging = true;
                    confirmOpen = true;
                    setActorActive(10, true);
                    setActorActive(61, true);
                    setActorActive(15, true);
                    focusOn(10, 120);
                    setActorActive(46, true);
                    setActorAngle(46, 180);
                }
                if(44 == j && dragging)
                {
                    setActorActive(44, false);
                    focusOn(0, 120);
                    fadeOut = true;
                    dragging = false;
                    confirmOpen = false;
                }
                // Actor 45 was switched on by event 40. It is swapped here for actor 47 at angle 0
                // before the lanes are reset.
                if(45 == j && confirmOpen)
                {
                    setActorActive(45, false);
                    setActorActive(47, true);
                    setActorAngle(47, 0);
                    focusOn(0, 120);
                    confirmOpen = false;
                    dragging = false;
                    fadeOut = true;
                    setActorActive(10, false);
                    setActorActive(63, false);
                    resetLanes();
                }
                if(46 == j && fadeOut)
                {
                    setActorActive(48, true);
                    setActorAngle(48, 0);
                    setActorActive(11, true);
                    setActorActive(62, true);
                    setActorActive(49, true);
                    setActorActive(20, true);
                    setActorActive(27, true);
                    focusOn(11, 120);
                    fadeOut = false;
                    dragging = true;
                    confirmOpen = true;
                }
                if(47 == j && dragging)
                {
                    focusOn(0, 120);
                    fadeOut = true;
                    dragging = false;
                    confirmOpen = false;
                    // Actor 42 is switched on only while its flag 2 is clear. The flag and camera
                    // state are already reset above, whatever the outcome of this check.
                    if(!hasActorFlag(42, 2))
                        setActorActive(42, true);
                }
                // This is the one closing event that clears only confirmOpen. It leaves fadeOut
                // and dragging as they were, unlike 42 and 45.
                if(48 == j && confirmOpen)
                {
                    focusOn(0, 120);
                    confirmOpen = false;
                    setActorActive(11, false);
                    setActorActive(58, false);
                    setActorActive(1, true);
                    setActorActive(23, true);
                    setActorActive(25, true);
                    setActorActive(46, false);
                    setActorActive(47, false);
                    resetLanes();
                    setActorActive(24, true);
                }
                if(49 == j)
                    endLevel();
                if(50 == j)
                    setActorActive(26, true);
    			break;
    		
    		// Level 2 ends on event 54. Event 35 hits actor 0 for 5000, as do levels 20 and 22.
    		case 2:
                if(35 == j)
                    damageActor(0, 5000);
                // Events 40, 41 and 42 are an open, close and finish group. 40 passes true to
                // moveCamera(41) and false to moveCamera(40). 41 swaps the two back and undoes
                // actor 10. 42 passes false for camera 42 and calls resetLanes. The opening event
                // plays a non-zero sound id and the others play sound 0. The same shape repeats
                // for 43 to 45 and 46 to 48, and for 49 to 51 without resetLanes.
                if(j == 40)
                {
                    setActorActive(10, true);
                    moveCamera(41, true);
                    moveCamera(40, false);
                    playSound(1, 120);
                }
                if(j == 41)
                {
                    setActorActive(10, false);
                    moveCamera(41, false);
                    moveCamera(40, true);
                    playSound(0, 120);
                }
                if(j == 42)
                {
                    moveCamera(42, false);
                    playSound(0, 120);
                    setActorActive(14, false);
                    setActorActive(28, true);
                    resetLanes();
                }
                if(j == 43)
                {
                    setActorActive(17, true);
                    moveCamera(44, true);
                    moveCamera(43, false);
                    playSound(16, 120);
                }
                if(j == 44)
                {
                    setActorActive(17, false);
                    moveCamera(44, false);
                    moveCamera(43, true);
                    playSound(0, 120);
                }
                if(j == 45)
                {
                    moveCamera(45, false);
                    playSound(0, 120);
                    resetLanes();
                }
                if(j == 46)
                {
                    setActorActive(24, true);
                    setActorActive(32, true);
                    setActorActive(46, true);
                    moveCamera(47, true);
                    moveCamera(46, false);
                    playSound(23, 120);
                }
                if(j == 47)
                {
                    setActorActive(24, false);
                    setActorActive(32, false);
                    moveCamera(47, false);
                    moveCamera(46, true);
                    playSound(0, 120);
                }
                if(j == 48)
                {
                    moveCamera(48, false);
                    playSound(0, 120);
                    setActorActive(29, true);
                    resetLanes();
                }
                if(j == 49)
                {
                    setActorActive(38, true);
                    setActorActive(39, true);
                    playSound(45, 120);
                    moveCamera(49, false);
                    moveCamera(50, true);
                }
                if(j == 50)
                {
                    moveCamera(50, false);
                    moveCamera(49, true);
                    playSound(0, 120);
                }
                if(j == 51)
                {
                    moveCamera(51, false);
                    playSound(0, 120);
                    setActorActive(29, false);
                    setActorActive(40, true);
                    setActorActive(41, true);
                }
                if(j == 52)
                {
                    setActorActive(38, false);
                    setActorActive(39, false);
                    setActorActive(44, true);
                    setActorActive(43, true);
                }
                if(j == 53)
                {
                    setActorActive(42, true);
                    setActorActive(47, true);
                }
                // Actor 31 is switched on by event 105 only while its flag 2 is clear. This level
                // has no matching 106.
                if(j == 105 && !hasActorFlag(31, 2))
                    setActorActive(31, true);
                if(j == 54)
                    endLevel();
    			break;
    		
    		// Level 3 ends on event 44. Event 42 switches on the next group before switching off
    		// actors 25 to 32.
    		case 3:
                if(j == 40)
                {
                    setActorActive(25, true);
                    setActorActive(26, true);
                    setActorActive(29, true);
                    setActorActive(30, true);
                    resetLanes();
                    if(!isTimerRunning(0))
                        setTimer(0, 4000);
                }
                if(j == 41)
                {
                    setActorActive(33, true);
                    setActorActive(34, true);
                }
                if(j == 42)
                {
                    setActorActive(35, true);
                    setActorActive(36, true);
                    setActorActive(39, true);
                    setActorActive(40, true);
                    if(!isTimerRunning(3))
                        setTimer(3, 4000);
                    setActorActive(25, false);
                    setActorActive(26, false);
                    setActorActive(29, false);
                    setActorActive(30, false);
                    setActorActive(27, false);
                    setActorActive(28, false);
                    setActorActive(31, false);
                    setActorActive(32, false);
                }
                if(j == 43)
                {
                    setActorAngle(1, 270);
                    setActorActive(41, true);
                    setActorActive(43, true);
                }
                if(j == 44)
                    endLevel();
    			break;
    		// Level 4 ends on event 48. The branches are not in numeric order, which does not
    		// matter because each number appears once.
    		case 4:
    			if(41 == j)
    			{
    				setActorActive(44, true);
    				setActorActive(45, true);
    			}
    			if(42 == j)
    			{
    				setActorActive(47, true);
    				setActorActive(46, true);
    				setActorActive(20, false);
    				setActorActive(27, false);
    				setActorActive(25, false);
    				setActorActive(26, false);
    			}
    			if(43 == j)
    			{
    				setActorActive(28, true);
    				setActorActive(30, true);
    				if(!isTimerRunning(0))
    					setTimer(0, 4000);
    				setActorActive(44, false);
    				setActorActive(45, false);
    			}
    			if(44 == j)
    			{
    				setActorActive(46, false);
    				setActorActive(47, false);
    				setActorActive(48, true);
    				setActorActive(49, true);
    			}
    			if(45 == j)
    			{
    				setActorActive(32, true);
    				setActorActive(33, true);
    				setActorActive(34, true);
    				if(!isTimerRunning(4))
    					setTimer(4, 2000);
    				setActorActive(28, false);
    				setActorActive(30, false);
    				setActorActive(29, false);
    				setActorActive(31, false);
    			}
    			if(47 == j)
    			{
    				setActorActive(43, true);
    				setActorActive(39, true);
    				setActorActive(41, true);
    				setActorActive(53, true);
    				if(!isTimerRunning(5))
    					setTimer(5, 2000);
    			}
    			if(j == 48)
    				endLevel();
    			if(46 == j)
    			{
    				setActorActive(50, true);
    				setActorActive(51, true);
    				setActorActive(32, false);
    				setActorActive(33, false);
    				setActorActive(34, false);
    				setActorActive(35, false);
    				setActorActive(36, false);
    				setActorActive(37, false);
    			}
    			if(40 == j)
    			{
    				setActorActive(20, true);
    				resetLanes();
    				setActorActive(27, true);
    				if(!isTimerRunning(3))
    					setTimer(3, 2000);
    			}
    			break;
    		// Level 5 ends on event 45. Event 40 resets the lanes before showing progress 1 and 2.
    		case 5:
    			if(40 == j)
    			{
    				resetLanes();
    				showProgress(1);
    				showProgress(2);
    				setActorActive(26, true);
    				setActorActive(28, true);
    				if(!isTimerRunning(0))
    					setTimer(0, 4000);
    			}
    			if(41 == j)
    			{
    				setActorActive(22, true);
    				setActorActive(23, true);
    			}
    			if(43 == j)
    			{
    				setActorActive(29, true);
    				setActorActive(30, true);
    				if(!isTimerRunning(2))
    					setTimer(2, 4000);
    			}
    			if(42 == j)
    				setActorActive(24, true);
    			if(j == 45)
    				endLevel();
    			if(j == 46)
    				setActorActive(31, true);
    			if(44 == j)
    			{
    				setActorActive(35, true);
    				setActorActive(37, true);
    				// Two independent timers start here, 3 with 4000 and 4 with 6000. Each is left
    				// alone if it is already running, so a repeated event 44 can start one without
    				// the other.
    				if(!isTimerRunning(3))
    					setTimer(3, 4000);
    				if(!isTimerRunning(4))
    					setTimer(4, 6000);
    			}
    			break;
    		// Level 6 ends on event 110. Events 58 and 86 need source 0, and every other event
    		// here is accepted from any source.
    		case 6:   			
    			if(j == 54)
    			{
    				setActorActive(7, true);
    				setActorActive(82, true);
    			}
    			if(j == 55)
    			{
    				setActorActive(5, false);
    				removeActor(15);
    				removeActor(19);
    				playClip(4);
    			}
    			if(j == 56)
    			{
    				removeActor(16);
    				setActorActive(7, false);
    				setActorActive(10, false);
    			}
    			if(j == 57)
    			{
    				setActorActive(17, true);
    				setActorActive(18, true);
    				setActorActive(83, true);
    				setActorActive(82, false);
    			}
    			// Only source 0 lifts the pause and hides actor 76.
    			if(i == 0 && j == 58)
    			{
    				// Every call that passes false to stopLaunch in this method is guarded by i ==
    				// 0. Calls passing true come from any source or from sources 1 or 47.
    				stopLaunch(false);
    				setActorActive(76, false);
    			}
    			if(j == 59)
    			{
    				removeActor(22);
    				setActorActive(87, true);
    			}
    			if(j == 60)
    			{
    				setActorActive(23, true);
    				setActorActive(24, true);
    				setActorActive(83, false);
    			}

    			if(j == 61)
    				removeActor(29);
    			if(j == 62)
    			{
    				setActorActive(27, true);
    				setActorActive(26, true);
    				setActorActive(25, true);
    				setActorActive(22, false);
    				setActorActive(87, false);
    			}
    			if(j == 63)
    			{
    				removeActor(30);
    				setActorActive(88, true);
    			}
    			if(j == 64)
    			{
    				removeActor(32);
    				setActorActive(24, false);
    				setActorActive(23, false);
    			}
    			if(j == 65)
    			{
    				removeActor(31);
    				removeActor(33);
    				setActorActive(29, false);
    			}
    			if(j == 66)
    			{
    				removeActor(34);
    				removeActor(35);
    				setActorActive(30, false);
    				setActorActive(84, true);
    				setActorActive(88, false);
    			}
    			if(j == 67)
    			{
    				setActorActive(27, false);
    				setActorActive(26, false);
    				setActorActive(25, false);
    			}
    			if(j == 68)
    			{
    				removeActor(36);
    				removeActor(37);
    				removeActor(38);
    				setActorActive(31, false);
    				setActorActive(32, false);
    				setActorActive(33, false);
    			}
    			if(j == 77)
    			{
    				setActorActive(50, true);
    				setActorAngle(50, 180);
    				setActorActive(49, true);
    				setActorAngle(49, 180);
    			}
    			if(j == 69)
    			{
    				setActorActive(34, false);
    				setActorActive(35, false);
    			}
    			if(j == 70)
    			{
    				removeActor(42);
    				removeActor(41);
    				removeActor(43);
    			}
    			if(j == 71)
    			{
    				setActorActive(44, true);
    				setActorActive(84, false);
    				setActorActive(89, true);
    			}
    			if(j == 72)
    			{
    				setActorActive(36, false);
    				setActorActive(37, false);
    				setActorActive(38, false);
    			}
    			if(j == 73)
    			{
    				setActorActive(43, false);
    				setActorActive(42, false);
    				setActorActive(41, false);
    				setActorActive(89, false);
    			}
    			if(j == 74)
    			{
    				removeActor(47);
    				removeActor(48);
    			}
    			if(j == 75)
    			{
    				removeActor(45);
    				removeActor(46);
    			}
    			if(j == 76)
    			{
    				setActorActive(51, true);
    				setActorActive(52, true);
    			}
    			// Events 78 and 79 both remove actors 57, 58 and 59 and switch off 54 and 55.
    			// Whichever arrives first clears that group, and the second repeats the same
    			// calls.
    			if(j == 78)
    			{
    				setActorActive(51, false);
    				setActorActive(52, false);
    				setActorActive(47, false);
    				setActorActive(48, false);
    				removeActor(57);
    				removeActor(58);
    				removeActor(59);
    				setActorActive(55, false);
    				setActorActive(54, false);
    			}
    			if(j == 79)
    			{
    				setActorActive(50, false);
    				setActorActive(49, false);
    				setActorActive(45, false);
    				setActorActive(46, false);
    				setActorActive(55, false);
    				setActorActive(54, false);
    				removeActor(57);
    				removeActor(58);
    				removeActor(59);
    			}
    			if(j == 80)
    			{
    				setActorActive(53, true);
    				setActorActive(90, true);
    			}
    			if(j == 81)
    				removeActor(56);
    			if(j == 82)
    			{
    				setActorActive(53, false);
    				setActorActive(90, false);
    			}
    			if(j == 83)
    				setActorActive(56, false);
    			if(j == 84)
    			{
    				setActorActive(61, true);
    				setActorActive(91, true);
    			}
    			if(j == 85)
    			{
    				setActorActive(59, false);
    				setActorActive(57, false);
    				setActorActive(58, false);
    				setActorActive(67, false);
    			}
    			// Only source 0 runs this end-of-section group. Actor 91, switched on by event 84,
    			// is switched off at the end.
    			if(j == 86 && i == 0)
    			{
    				resetLanes();
    				// Every call to setState(-1) in this method sits behind an i == 0 test (levels
    				// 6, 7, 13, 14 and 15). In each place it comes with resetLanes, and usually
    				// with a showProgress call and frame 4 on a pair of actors.
    				setState(-1);
    				setActorActive(69, true);
    				setActorActive(85, true);
    				setActorActive(86, true);
    				setActorFrame(85, 4);
    				setActorFrame(86, 4);
    				showProgress(1);
    				moveCamera(86, false);
    				playClip(7);
    				setActorActive(91, false);
    			}
    			// Events 105 and 106 form a pair used in several levels. 105 switches the listed
    			// actors on only while their flag 2 is clear, so an actor carrying that flag keeps
    			// its current state. 106 switches the same actors off without any check.
    			if(j == 106)
    			{
    				setActorActive(66, false);
    				setActorActive(6, false);
    			}
    			if(j == 105)
    			{
    				if(!hasActorFlag(66, 2))
    					setActorActive(66, true);
    				if(!hasActorFlag(6, 2))
    					setActorActive(6, true);
    			}
    			if(j == 40)
    			{
    				removeActor(8);
    				removeActor(2);
    				setActorActive(77, true);
    			}
    			if(j == 41)
    			{
    				removeActor(1);
    				setActorActive(78, true);
    			}
    			if(j == 42)
    			{
    				setActorActive(9, true);
    				setActorActive(3, false);
    			}
    			if(j == 43)
    			{
    				setActorActive(2, false);
    				setActorActive(8, false);
    				removeActor(11);
    				setActorActive(79, true);
    			}
    			if(j == 45)
    			{
    				setActorActive(1, false);
    				setActorActive(9, false);
    				setActorActive(78, false);
    				playClip(6);
    			}
    			if(j == 46)
    				removeActor(4);
    			if(j == 44)
    			{
    				setActorActive(63, true);
    				setActorActive(64, true);
    				setActorActive(65, true);
    				setActorActive(77, false);
    			}
    			if(j == 47)
    			{
    				setActorActive(11, false);
    				setActorActive(80, true);
    			}
    			if(j == 49)
    				setActorActive(12, true);
    			if(j == 48)
    			{
    				setActorActive(63, false);
    				setActorActive(64, false);
    				setActorActive(65, false);
    				setActorActive(79, false);
    			}
    			if(j == 50)
    			{
    				setActorActive(12, false);
    				setActorActive(4, false);
    				setActorActive(14, true);
    				setActorAngle(14, 180);
    				setActorActive(13, true);
    				setActorAngle(13, 180);
    				removeActor(5);
    			}
    			if(j == 51)
    			{
    				setActorActive(14, false);
    				setActorActive(13, false);
    			}
    			if(j == 52)
    			{
    				setActorActive(4, false);
    				removeActor(10);
    				setActorActive(80, false);
    			}
    			if(j == 107)
    			{
    				setActorActive(70, true);
    				setActorActive(71, true);
    				setActorActive(72, true);
    				if(!isTimerRunning(4))
    					setTimer(4, 4000);
    			}
    			if(j == 108)
    			{
    				setActorActive(75, true);
    			}
    			if(j == 109)
    				setActorActive(74, true);
    			if(j == 110)
    				endLevel();
    			break;
    		
    		// Level 7 ends on event 75 from source 0 only. Events 70, 73, 74, 98 and 119 also need
    		// source 0.
    		case 7:   	
    			if(j == 106)
    			{
    				setActorActive(18, false);
    				setActorActive(13, false);
    			}
    			if(j == 105)
    			{
    				if(!hasActorFlag(18, 2))
    					setActorActive(18, true);
    				if(!hasActorFlag(13, 2))
    					setActorActive(13, true);
    			}
    			if(j == 40)
    			{
    				removeActor(2);
    				setActorActive(58, false);
    				setActorActive(59, false);
    				setActorActive(57, false);
    			}
    			if(j == 41)
    			{
    				removeActor(3);
    				setActorActive(4, true);
    				setActorAngle(4, 180);
    				setActorActive(5, true);
    				setActorAngle(5, 180);
    			}
    			if(j == 42)
    			{
    				setActorActive(4, false);
    				setActorActive(5, false);
    				setActorActive(3, false);
    				removeActor(7);
    			}
    			if(j == 43)
    			{
    				setActorActive(2, false);
    				removeActor(6);
    			}
    			if(j == 44)
    			{
    				setActorActive(6, false);
    				setActorActive(8, true);
    				setActorAngle(8, 180);
    				setActorActive(9, true);
    				setActorAngle(9, 180);
    			}
    			if(j == 45)
    			{
    				setActorActive(7, false);
    				removeActor(10);
    			}
    			if(j == 46)
    			{
    				setActorActive(8, false);
    				setActorActive(9, false);
    				setActorActive(11, true);
    			}
    			if(j == 47)
    				removeActor(12);
    			if(j == 48)
    			{
    				setActorActive(10, false);
    				setActorActive(11, false);
    			}
    			if(j == 49)
    			{
    				setActorActive(12, false);
    				setActorActive(14, true);
    				setActorActive(15, true);
    			}
    			if(j == 50)
    			{
    				setActorActive(13, false);
    				setActorActive(14, false);
    				setActorActive(15, false);
    				setActorActive(16, true);
    			}
    			if(j == 51)
    			{
    				setActorActive(21, false);
    				setActorActive(22, false);
    				setActorActive(19, true);
    				setActorActive(20, true);
    			}
    			if(j == 52)
    			{
    				setActorActive(19, false);
    				setActorActive(20, false);
    				setActorActive(21, true);
    				setActorActive(22, true);
    				setActorAngle(21, 180);
    				setActorAngle(22, 180);
    			}
    			if(j == 53)
    			{
    				setActorActive(19, false);
    				setActorActive(20, false);
    				setActorActive(21, false);
    				setActorActive(22, false);
    				setActorActive(16, false);
    			}
    			if(j == 54)
    			{
    				removeActor(44);
    				setActorActive(45, true);
    				removeActor(30);
    				setActorActive(16, false);
    				setActorActive(56, false);
    			}
    			if(j == 55)
    				setActorActive(26, true);
    			if(j == 56)
    			{
    				setActorActive(44, false);
    				setActorActive(30, false);
    				removeActor(29);
    				removeActor(27);
    			}
    			if(j == 57)
    				setActorActive(17, true);
    			if(j == 59)
    				removeActor(31);
    			if(j == 60)
    			{
    				setActorActive(32, true);
    				setActorAngle(32, 180);
    				setActorActive(33, true);
    				setActorAngle(33, 180);
    				setActorActive(17, false);
    			}
    			if(j == 61)
    				removeActor(34);
    			if(j == 62)
    			{
    				setActorActive(29, false);
    				setActorActive(32, false);
    				setActorActive(33, false);
    			}
    			if(j == 64)
    			{
    				setActorActive(31, false);
    				removeActor(35);
    			}
    			if(j == 65)
    			{
    				removeActor(37);
    				removeActor(36);
    			}
    			if(j == 66)
    				setActorActive(38, true);
    			if(j == 67)
    			{
    				setActorActive(37, false);
    				setActorActive(35, false);
    				setActorActive(36, false);
    			}
    			// Progress 1 is shown only while actor 38 is visible. In this level actor 38 is
    			// switched on by event 66.
    			if(j == 71 && isActorVisible(38))
    				showProgress(1);
    			if(j == 68)
    			{
    				setActorActive(39, true);
    				setActorAngle(39, 180);
    				setActorActive(40, true);
    				setActorAngle(40, 180);
    				removeActor(43);
    			}
    			if(j == 69)
    			{
    				setActorActive(39, false);
    				setActorActive(40, false);
    				setActorActive(42, true);
    			}
    			// Only source 0 reaches this branch. Source 0 also triggers events 73, 74 and 75
    			// below, and 75 ends the level.
    			if(i == 0 && j == 70)
    			{
    				setState(-1);
    				setActorActive(28, true);
    				setActorActive(47, true);
    				setActorActive(53, true);
    				setActorFrame(47, 4);
    				setActorFrame(53, 4);
    				showProgress(4);
    				resetLanes();
    			}
    			// Unlike the other pause calls, this one takes event 72 from any source. Source 0
    			// lifts it with event 119 below.
    			if(j == 72)
    				stopLaunch(true);
    			if(i == 0 && j == 73)
    				setActorActive(48, true);
    			if(i == 0 && j == 74)
    			{
    				setActorActive(49, true);
    				setActorActive(51, true);
    				setActorActive(54, true);
    				setActorActive(55, true);
    				if(!isTimerRunning(0))
    					setTimer(0, 2000);
    			}
    			if(i == 0 && j == 75)
    				endLevel();
    			if(i == 0 && j == 119)
    				stopLaunch(false);
    			if(i == 0 && j == 98)
    			{
    				// Event 98 from source 0 and event 99 in level 8 use the same three steps:
    				// setState(3), setBonusActor(1), then angle 270 for actor 1.
    				setState(3);
    				setBonusActor(1);
    				setActorAngle(1, 270);
    			}
    			break;
    		// Most events in level 8 need i != 0. Only 110, 99 and 88 require i == 0, and 112,
    		// 113, 114, 107 and 106 are accepted from any source. Event 40 from source 0, for
    		// example, does nothing here.
    		case 8:
    			// Only source 0 starts this group. It switches on actors 16, 18, 58 and 59, with
    			// frame 4 on the last two.
    			if(j == 110 && i == 0)
    			{
    				setActorActive(16, true);
    				setActorActive(18, true);
    				setActorActive(58, true);
    				setActorActive(59, true);
    				setActorFrame(58, 4);
    				setActorFrame(59, 4);
    				showProgress(3);
    				resetLanes();
    			}
    			// Progress 1 is shown only while actor 38 is visible. In this level actor 38 is
    			// switched on by event 43 from a nonzero source.
    			if(j == 111 && i != 0)
    			{
    				if(isActorVisible(38))
    					showProgress(1);
    			}
    			if(j == 112)
    			{
    				setActorActive(53, true);
    				setActorActive(28, true);
    				setActorActive(51, true);
    				if(!isTimerRunning(0))
    					setTimer(0, 2000);
    			}
    			if(j == 113)
    			{
    				setActorActive(16, false);
    				setActorActive(18, false);
    				setActorActive(23, true);
    			}
    			if(j == 114)
    				setActorActive(54, true);
    			// Only source 0 switches to state 3 here. Progress 4 is shown before the tile and
    			// angle of actor 1 are set.
    			if(j == 99 && i == 0)
    			{
    				setState(3);
    				showProgress(4);
    				setBonusActor(1);
    				setActorAngle(1, 270);
    			}
    			if(j == 107)
    				endLevel();
    			// Only source 0 lifts the pause here, and actors 56 and 57 are hidden with it.
    			if(i == 0 && j == 88)
    			{
    				stopLaunch(false);
    				setActorActive(56, false);
    				setActorActive(57, false);
    			}
    			// This event and every numbered event from 41 to 67 below are ignored when they
    			// come from source 0.
    			if(i != 0 && j == 40)
    			{
    				removeActor(2);
    				setActorActive(4, true);
    				setActorActive(5, true);
    			}
    			if(i != 0 && j == 41)
    			{
    				removeActor(3);
    				setActorActive(4, false);
    				setActorActive(5, false);
    				setActorActive(8, true);
    				setActorActive(9, true);
    			}
    			if(i != 0 && j == 42)
    			{
    				setActorActive(2, false);
    				removeActor(7);
    			}
    			if(i != 0 && j == 43)
    			{
    				setActorActive(3, false);
    				removeActor(6);
    				setActorActive(38, true);
    			}
    			// Event 70 in this level comes from a nonzero source, unlike level 7, where event
    			// 70 needs source 0.
    			if(i != 0 && j == 70)
    			{
    				setActorActive(8, false);
    				setActorActive(9, false);
    			}
    			if(i != 0 && j == 44)
    			{
    				setActorActive(6, false);
    				setActorActive(7, false);
    			}
    			if(i != 0 && j == 45)
    			{
    				removeActor(10);
    				removeActor(12);
    			}
    			if(i != 0 && j == 46)
    			{
    				removeActor(13);
    				setActorActive(11, true);
    			}
    			if(i != 0 && j == 47)
    			{
    				setActorActive(12, false);
    				setActorActive(10, false);
    				setActorActive(21, true);
    				setActorAngle(21, 180);
    				setActorActive(22, true);
    				setActorAngle(22, 180);
    				setActorActive(19, true);
    				setActorActive(20, true);
    				setActorActive(24, true);
    			}
    			if(i != 0 && j == 48)
    			{
    				setActorActive(13, false);
    				setActorActive(19, false);
    				setActorActive(20, false);
    				setActorActive(21, false);
    				setActorActive(22, false);
    				setActorActive(41, true);
    			}
    			if(i != 0 && j == 49)
    			{
    				setActorActive(55, false);
    				removeActor(30);
    				removeActor(45);
    				removeActor(44);
    			}
    			if(i != 0 && j == 50)
    			{
    				setActorActive(46, true);
    				setActorActive(40, true);
    				setActorActive(39, true);
    			}
    			if(i != 0 && j == 52)
    			{
    				setActorActive(30, false);
    				setActorActive(45, false);
    				setActorActive(44, false);
    			}
    			if(i != 0 && j == 54)
    			{
    				setActorActive(46, false);
    				setActorActive(40, false);
    				setActorActive(39, false);
    				setActorActive(32, true);
    				setActorAngle(32, 180);
    				setActorActive(33, true);
    				setActorAngle(33, 180);
    			}
    			if(i != 0 && j == 55)
    			{
    				removeActor(31);
    				removeActor(34);
    				setActorActive(32, false);
    				setActorActive(33, false);
    			}
    			if(i != 0 && j == 56)
    				removeActor(35);
    			if(i != 0 && j == 57)
    			{
    				removeActor(27);
    				removeActor(29);
    			}
    			if(i != 0 && j == 58)
    				setActorActive(17, true);
    			if(i != 0 && j == 59)
    			{
    				setActorActive(27, false);
    				setActorActive(29, false);
    			}
    			if(i != 0 && j == 60)
    				setActorActive(17, false);
    			if(i != 0 && j == 61)
    			{
    				removeActor(37);
    				removeActor(36);
    			}
    			if(i != 0 && j == 62)
    			{
    				setActorActive(29, false);
    				setActorActive(32, false);
    				setActorActive(33, false);
    			}
    			if(i != 0 && j == 64)
    			{
    				setActorActive(35, false);
    				setActorActive(14, true);
    				setActorAngle(14, 180);
    				setActorActive(15, true);
    				setActorAngle(15, 180);
    			}
    			if(i != 0 && j == 65)
    			{
    				setActorActive(37, false);
    				setActorActive(36, false);
    			}
    			if(i != 0 && j == 66)
    			{
    				removeActor(43);
    				setActorActive(42, true);
    			}
    			if(i != 0 && j == 67)
    			{
    				setActorActive(14, false);
    				setActorActive(15, false);
    			}
    			// Event 105 acts only for a source other than 0, while 106 below acts for every
    			// source, so a source-0 105 leaves actors 47 and 48 as they are.
    			if(i != 0 && j == 105)
    			{
    				if(!hasActorFlag(48, 2))
    					removeActor(48);
    				if(!hasActorFlag(47, 2))
    					setActorActive(47, true);
    			}
    			if(j == 106)
    			{
    				setActorActive(48, false);
    				setActorActive(47, false);
    			}
    			break;
    		
    		// Level 10 ends on event 47. Its timer starts are unguarded.
    		case 10:
                if(j == 40)
                    setActorActive(47, true);
                if(j == 41)
                    setActorActive(48, true);
                if(j == 42)
                {
                    setActorActive(35, true);
                    setActorActive(37, true);
                    setActorActive(39, true);
                    // Unguarded: runs on every event 42, unlike the guarded timer starts in the
                    // other levels.
                    setTimer(3, 2000);
                    setActorActive(28, false);
                    setActorActive(29, false);
                    setActorActive(30, false);
                    setActorActive(31, false);
                    setActorActive(32, false);
                    setActorActive(33, false);
                }
                if(j == 43)
                {
                    setActorActive(40, true);
                    setActorActive(42, true);
                    setActorActive(44, true);
                    // Unguarded: runs on every event 43, whatever the state of timer 4.
                    setTimer(4, 2000);
                }
                // Actors 47 and 48 were switched on by events 40 and 41. This event switches both
                // off again and brings in actor 27.
                if(j == 44)
                {
                    setActorActive(27, true);
                    setActorActive(47, false);
                    setActorActive(48, false);
                }
                if(j == 45)
                    setActorActive(26, true);
                if(j == 46)
                    setActorActive(46, true);
                if(j == 47)
                    endLevel();
        		break;
    		
    		// Level 11 ends on event 45. Timers 0 and 2 start only if they are not already
    		// running.
    		case 11:
                if(j == 40)
                {
                    setActorActive(24, true);
                    setActorActive(25, true);
                    resetLanes();
                }
                if(j == 41)
                {
                    setActorActive(26, true);
                    setActorActive(27, true);
                }
                if(j == 42)
                {
                    setActorActive(31, true);
                    setActorActive(28, true);
                    if(!isTimerRunning(0))
                        setTimer(0, 2000);
                }
                if(j == 43)
                {
                    // Timers 0 and 2 are started by different events, each only if not already
                    // running.
                    setActorActive(34, true);
                    setActorActive(35, true);
                    if(!isTimerRunning(2))
                        setTimer(2, 2000);
                }
                if(j == 44)
                {
                    setActorActive(36, true);
                    setActorActive(37, true);
                    setActorActive(38, true);
                }
                if(j == 45)
                    endLevel();
    			break;
    		
    		// Level 13 ends on event 102 from source 0 only. Events 88, 100 and 101 also need
    		// source 0, and event 90 needs source 47.
    		case 13:
    			 if(j == 40)
    	                setActorActive(1, true);
    	         if(j == 112)
    	         {
    	                setActorActive(3, true);
    	                setActorAngle(3, 180);
    	                setActorActive(4, true);
    	                setActorAngle(4, 180);
    	                setActorActive(5, true);
    	                setActorAngle(5, 180);
    	         }
    	         if(j == 41)
    	         {
    	                setActorActive(3, false);
    	                setActorActive(4, false);
    	                setActorActive(5, false);
    	         }
    	         if(j == 42)
    	         {
    	                setActorActive(6, true);
    	                setActorActive(7, true);
    	                setActorActive(8, true);
    	         }
    	         if(j == 43)
    	        	 setActorActive(1, false);
    	         if(j == 44)
    	         {
    	                removeActor(10);
    	                removeActor(11);
    	         }
    	         if(j == 45)
    	         {
    	                setActorActive(6, false);
    	                setActorActive(7, false);
    	                setActorActive(8, false);
    	         }
    	         if(j == 46)
    	         {
    	                setActorActive(14, true);
    	                setActorAngle(14, 180);
    	                setActorActive(15, true);
    	                setActorAngle(15, 180);
    	                setActorActive(16, true);
    	                setActorAngle(16, 180);
    	                setActorActive(12, true);
    	         }
    	         if(j == 47)
    	         {
    	                setActorActive(10, false);
    	                setActorActive(11, false);
    	         }
    	         if(j == 48)
    	         {
    	                setActorActive(17, true);
    	                setActorActive(18, true);
    	                setActorActive(19, true);
    	                setActorActive(13, true);
    	         }
    	         if(j == 49)
    	         {
    	                setActorActive(14, false);
    	                setActorActive(15, false);
    	                setActorActive(16, false);
    	                setActorActive(12, false);
    	         }
    	         if(j == 50)
    	         {
    	                setActorActive(17, false);
    	                setActorActive(18, false);
    	                setActorActive(19, false);
    	                setActorActive(13, false);
    	         }
    	         if(j == 51)
    	                removeActor(40);
    	         if(j == 52)
    	                setActorActive(40, false);
    	         if(j == 53 && !hasActorFlag(20, 2))
    	                setActorActive(20, true);
    	         if(j == 54)
    	         {
    	                removeActor(22);
    	                removeActor(23);
    	                removeActor(21);
    	         }
    	         if(j == 55)
    	                setActorActive(25, true);
    	         if(j == 58)
    	         {
    	                setActorActive(25, false);
    	                setActorActive(21, false);
    	                setActorActive(22, false);
    	                setActorActive(23, false);
    	         }
    	         if(j == 57)
    	                setActorActive(26, true);
    	         if(j == 59)
    	                removeActor(46);
    	         if(j == 60)
    	                setActorActive(26, false);
    	         if(j == 61)
    	                setActorActive(27, true);
    	         if(j == 62)
    	         {
    	                setActorActive(27, false);
    	                setActorActive(46, false);
    	                setActorActive(51, true);
    	         }
    	         if(j == 63)
    	                setActorActive(39, true);
    	         if(j == 64)
    	         {
    	                setActorActive(66, false);
    	                removeActor(37);
    	         }
    	         if(j == 65)
    	                setActorActive(28, true);
    	         if(j == 66)
    	                setActorActive(37, false);
    	         if(j == 67)
    	                removeActor(43);
    	         if(j == 71)
    	                removeActor(2);
    	         if(j == 68)
    	         {
    	                setActorActive(28, false);
    	                removeActor(9);
    	         }
    	         if(j == 69)
    	                setActorActive(29, true);
    	         if(j == 70)
    	                removeActor(44);
    	         if(j == 72)
    	         {
    	                setActorActive(43, false);
    	                setActorActive(2, false);
    	         }
    	         if(j == 73)
    	                setActorActive(29, false);
    	         if(j == 74)
    	                setActorActive(30, true);
    	         if(j == 75)
    	         {
    	                setActorActive(44, false);
    	                setActorActive(9, false);
    	                setActorActive(31, true);
    	                setActorAngle(3, 180);
    	                setActorActive(32, true);
    	                setActorAngle(4, 180);
    	                setActorActive(33, true);
    	                setActorAngle(4, 180);
    	         }
    	         if(j == 81)
    	                setActorActive(30, false);
    	         if(j == 76)
    	         {
    	                removeActor(42);
    	                removeActor(38);
    	         }
    	         if(j == 77)
    	         {
    	                setActorActive(31, false);
    	                setActorActive(32, false);
    	                setActorActive(33, false);
    	         }
    	         if(j == 78)
    	                removeActor(41);
    	         if(j == 79)
    	         {
    	                setActorActive(34, true);
    	                setActorActive(35, true);
    	                setActorActive(36, true);
    	         }
    	         if(j == 105)
    	         {
    	                if(!hasActorFlag(52, 2))
    	                       setActorActive(52, true);
    	                if(!hasActorFlag(45, 2))
    	                       setActorActive(45, true);
    	         }
    	         if(j == 106)
    	         {
    	                setActorActive(52, false);
    	                setActorActive(45, false);
    	         }
    	         if(j == 80)
    	                setActorActive(24, true);
    	         // Only source 0 triggers this. Event 101 from source 0 starts the next group, and
    	         // 102 from source 0 ends the level.
    	         if(j == 100 && i == 0)
    	         {
    	                setState(-1);
    	                setActorActive(68, true);
    	                setActorActive(69, true);
    	                setActorFrame(68, 4);
    	                setActorFrame(69, 4);
    	                showProgress(1);
    	                resetLanes();
    	         }
    	         // Only source 47 pauses here and starts timer 2. The pause is lifted by event 88
    	         // from source 0 further down.
    	         if(j == 90 && i == 47)
    	         {
    	                stopLaunch(true);
    	                if(!isTimerRunning(2))
    	                       setTimer(2, 2000);
    	         }
    	         if(i == 0 && j == 88)
    	                stopLaunch(false);
    	         if(j == 101 && i == 0)
    	         {
    	                setActorActive(64, true);
    	                setActorActive(63, true);
    	                setActorActive(55, true);
    	                setActorActive(60, true);
    	                setActorActive(61, true);
    	                setActorActive(58, true);
    	                if(!isTimerRunning(3))
    	                       setTimer(3, 2000);
    	         }
    	         if(j == 102 && i == 0)
    	                endLevel();
    			break;
    		// Level 14 ends on event 77, which also switches off actor 60 first. Events 74, 75 and
    		// 76 need source 0, and 73 needs source 1.
    		case 14:
    			if(j == 40)
                    removeActor(2);
                if(j == 41)
                {
                    removeActor(4);
                    setActorActive(29, true);
                }
                if(j == 42)
                {
                    setActorActive(3, true);
                    setActorAngle(3, 0);
                }
                if(j == 43)
                    removeActor(5);
                if(j == 44)
                {
                    setActorActive(2, false);
                    removeActor(6);
                }
                if(j == 45)
                {
                    removeActor(8);
                    removeActor(7);
                    removeActor(9);
                }
                if(j == 46)
                {
                    setActorActive(4, false);
                    setActorActive(3, false);
                    setActorActive(29, false);
                }
                if(j == 47)
                {
                    setActorActive(6, false);
                    setActorActive(5, false);
                    setActorActive(13, true);
                }
                if(j == 48)
                {
                    setActorActive(45, true);
                    setActorAngle(45, 180);
                    setActorActive(44, true);
                    setActorAngle(44, 180);
                }
                // Events 37 and 38 reuse actors 44 to 47 from event 48. 37 turns 44 and 45 to 270
                // and 46 and 47 to 180, and 38 switches 46 and 47 off.
                if(j == 37)
                {
                    setActorActive(47, true);
                    setActorAngle(45, 270);
                    setActorActive(46, true);
                    setActorAngle(44, 270);
                    setActorAngle(46, 180);
                    setActorAngle(47, 180);
                }
                if(j == 38)
                {
                    setActorActive(47, false);
                    setActorActive(46, false);
                }
                if(j == 49)
                {
                    setActorActive(7, false);
                    setActorActive(8, false);
                    setActorActive(9, false);
                    setActorActive(40, true);
                    setActorActive(15, true);
                    setActorAngle(15, 0);
                }
                if(j == 50)
                    setActorActive(13, false);
                if(j == 51)
                {
                    setActorActive(44, false);
                    setActorActive(45, false);
                }
                if(j == 52)
                {
                    setActorActive(14, false);
                    removeActor(17);
                    setActorActive(40, false);
                }
                if(j == 53)
                {
                    removeActor(18);
                    removeActor(19);
                    removeActor(20);
                }
                if(j == 54)
                    removeActor(23);
                if(j == 55)
                    removeActor(24);
                if(j == 56)
                    removeActor(25);
                if(j == 57)
                {
                    setActorActive(18, false);
                    setActorActive(19, false);
                    setActorActive(20, false);
                    setActorActive(23, false);
                    setActorActive(26, true);
                }
                if(j == 58)
                    setActorActive(24, false);
                if(j == 59)
                {
                    setActorActive(25, false);
                    removeActor(27);
                }
                if(j == 60)
                    setActorActive(26, false);
                if(j == 61)
                    removeActor(30);
                if(j == 62)
                {
                    setActorActive(27, false);
                    removeActor(31);
                }
                if(j == 63)
                    setActorActive(41, true);
                if(j == 64)
                {
                    setActorActive(31, false);
                    setActorActive(34, true);
                    setActorAngle(34, 0);
                }
                if(j == 65)
                {
                    setActorActive(36, true);
                    setActorActive(38, true);
                }
                // Event 66 turns actors 36 and 38 to 90. Event 67 below sets actor 38 back to 0
                // and switches 36 off.
                if(j == 66)
                {
                    setActorActive(41, false);
                    setActorActive(34, false);
                    setActorActive(37, true);
                    setActorActive(39, true);
                    setActorAngle(36, 90);
                    setActorAngle(38, 90);
                }
                if(j == 67)
                {
                    setActorActive(37, false);
                    setActorActive(39, false);
                    setActorActive(36, false);
                    setActorAngle(38, 0);
                }
                if(j == 68)
                {
                    setActorActive(38, false);
                    removeActor(28);
                }
                if(j == 69)
                    removeActor(42);
                if(j == 70)
                    setActorActive(35, true);
                if(j == 72)
                {
                    setActorActive(42, false);
                    setActorActive(48, true);
                    setActorActive(49, true);
                }
               
                if(j == 105)
                {
                    if(!hasActorFlag(43, 2))
                        setActorActive(43, true);
                    if(!hasActorFlag(16, 2))
                        setActorActive(16, true);
                }
                if(j == 106)
                {
                    setActorActive(43, false);
                    setActorActive(16, false);
                }
                // Only source 1 pauses here. Timer 2 is started only if it is not already running.
                if(j == 73 && i == 1)
                {
                    stopLaunch(true);
                    if(!isTimerRunning(2))
                        setTimer(2, 2000);
                }
                // Only source 0 reaches this, and actor 35 is switched off after the lanes are
                // reset. Events 75 and 76 below also require source 0.
                if(j == 74 && i == 0)
                {
                    setState(-1);
                    resetLanes();
                    setActorActive(35, false);
                    showProgress(1);
                }
                if(j == 75 && i == 0)
                {
                    setActorActive(50, true);
                    setActorActive(51, true);
                    setActorActive(52, true);
                    setActorActive(59, true);
                    if(!isTimerRunning(3))
                        setTimer(3, 2000);
                }
                if(j == 76 && i == 0)
                {
                    setActorActive(48, false);
                    setActorActive(49, false);
                    setActorActive(53, true);
                }
                if(j == 77)
                {
                    setActorActive(60, false);
                    endLevel();
                }
                
    			break;
    		// Level 15 ends on event 83. Event 60 and event 76 need source 0, and event 75 needs
    		// source 1.
    		case 15:
    			if(j == 40)
                    removeActor(2);
                if(j == 41)
                {
                    setActorActive(10, true);
                    setActorActive(12, true);
                }
                if(j == 42)
                {
                    setActorActive(2, false);
                    removeActor(15);
                    removeActor(56);
                }
                if(j == 43)
                {
                    removeActor(9);
                    removeActor(8);
                    removeActor(7);
                    setActorActive(10, false);
                    setActorActive(12, false);
                }
                if(j == 44)
                    setActorActive(36, true);
                if(j == 45)
                {
                    setActorActive(38, true);
                    setActorActive(56, false);
                    setActorActive(15, false);
                }
                // Actors 36 and 38 are turned to 90 here, and event 47 below switches off 36, 37
                // and 39.
                if(j == 46)
                {
                    setActorAngle(36, 90);
                    setActorAngle(38, 90);
                    setActorActive(37, true);
                    setActorActive(39, true);
                }
                if(j == 47)
                {
                    setActorActive(37, false);
                    setActorActive(39, false);
                    setActorActive(36, false);
                }
                if(j == 48)
                {
                    removeActor(14);
                    setActorActive(38, false);
                    setActorActive(28, true);
                }
                if(j == 49)
                {
                    removeActor(16);
                    setActorActive(38, false);
                }
                if(j == 50)
                {
                    setActorActive(4, true);
                    setActorActive(5, true);
                    setActorAngle(4, 180);
                    setActorAngle(5, 180);
                }
                // Actors 4 and 5 were turned to 180 by event 50. This event turns them to 270.
                if(j == 51)
                {
                    setActorActive(48, true);
                    setActorActive(41, true);
                    setActorAngle(48, 180);
                    setActorAngle(41, 180);
                    setActorAngle(4, 270);
                    setActorAngle(5, 270);
                }
                if(j == 52)
                {
                    setActorActive(48, false);
                    setActorActive(41, false);
                    setActorActive(16, false);
                    removeActor(23);
                }
                if(j == 53)
                    removeActor(49);
                if(j == 54)
                {
                    setActorActive(14, false);
                    setActorActive(28, false);
                    removeActor(50);
                }
                if(j == 55)
                {
                    setActorActive(49, false);
                    removeActor(24);
                }
                if(j == 56)
                    setActorActive(50, false);
                if(j == 57)
                {
                    setActorActive(17, false);
                    removeActor(18);
                }
                if(j == 58)
                {
                    setActorActive(13, true);
                    setActorActive(23, false);
                    setActorActive(24, false);
                }
                if(j == 59)
                {
                    removeActor(3);
                    setActorActive(20, true);
                    removeActor(11);
                    setActorActive(13, false);
                    removeActor(25);
                }
                if(i == 0 && j == 60)
                {
                    stopLaunch(false);
                    setActorActive(3, false);
                    setActorActive(29, false);
                }
                if(j == 64)
                    removeActor(32);
                if(j == 65)
                {
                    removeActor(52);
                    removeActor(53);
                    removeActor(42);
                }
                if(j == 66)
                {
                    removeActor(30);
                    removeActor(33);
                    setActorActive(32, false);
                }
                if(j == 67)
                    removeActor(31);
                if(j == 68)
                    removeActor(44);
                if(j == 69)
                {
                    removeActor(22);
                    removeActor(26);
                    removeActor(34);
                }
                if(j == 70)
                {
                    removeActor(43);
                    removeActor(45);
                }
                // Events 71 and 74 both remove actor 46, so either one is enough.
                if(j == 71)
                    removeActor(46);
                if(j == 74)
                    removeActor(46);
                if(j == 105)
                {
                    if(!hasActorFlag(55, 2))
                        setActorActive(55, true);
                    if(!hasActorFlag(55, 2))
                        setActorActive(27, true);
                }
                if(j == 106)
                {
                    setActorActive(55, false);
                    setActorActive(27, false);
                }
                // Only source 0 calls setState(-1) here. The matching frame and progress setup is
                // done by event 75 from source 1 below.
                if(j == 76 && i == 0)
                {
                    setState(-1);
                    resetLanes();
                }
                // Only source 1 pauses here. Source 0 lifts the pause through event 60 above.
                if(j == 75 && i == 1)
                {
                    stopLaunch(true);
                    setActorActive(47, true);
                    setActorActive(51, true);
                    setActorFrame(47, 4);
                    setActorFrame(51, 4);
                    showProgress(1);
                    if(!isTimerRunning(3))
                        setTimer(3, 2000);
                }
                if(j == 77)
                {
                    setActorActive(58, true);
                    setActorActive(57, true);
                    setActorActive(62, true);
                    setActorActive(61, true);
                    if(!isTimerRunning(0))
                        setTimer(0, 4000);
                }
                if(j == 78)
                {
                    setActorActive(65, true);
                    setActorActive(66, true);
                }
                if(j == 79)
                {
                    setActorActive(72, true);
                    setActorActive(78, true);
                    setActorActive(74, true);
                    setActorActive(76, true);
                    if(!isTimerRunning(1))
                        setTimer(1, 2000);
                }
                if(j == 80)
                    setActorActive(67, true);
                if(j == 82)
                {
                    setActorActive(71, true);
                    setActorActive(69, true);
                    setActorActive(80, true);
                    if(!isTimerRunning(4))
                        setTimer(4, 2000);
                }
                if(j == 83)
                    endLevel();
    			break;
    		// Level 16 ends on event 52. Event 43 switches on a new group before switching off
    		// actors 39 to 50.
    		case 16:
    			if(j == 40)
                {
                    setActorActive(48, true);
                    setActorActive(49, true);
                    setActorActive(50, true);
                    if(!isTimerRunning(0))
                        setTimer(0, 2000);
                }
                if(j == 41)
                {
                    setActorActive(40, true);
                    setActorActive(42, true);
                    setActorActive(43, true);
                    if(!isTimerRunning(2))
                        setTimer(2, 2000);
                }
                if(j == 42)
                {
                    setActorActive(38, true);
                    setActorActive(37, true);
                }
                if(j == 43)
                {
                    setActorActive(36, true);
                    setActorActive(56, true);
                    setActorActive(54, true);
                    setActorActive(52, true);
                    if(!isTimerRunning(3))
                        setTimer(3, 2000);
                    setActorActive(39, false);
                    setActorActive(40, false);
                    setActorActive(41, false);
                    setActorActive(42, false);
                    setActorActive(43, false);
                    setActorActive(44, false);
                    setActorActive(45, false);
                    setActorActive(46, false);
                    setActorActive(47, false);
                    setActorActive(48, false);
                    setActorActive(49, false);
                    setActorActive(50, false);
                }
                if(j == 44)
                    setActorActive(57, true);
                if(j == 45)
                {
                    moveCamera(45, false);
                    setActorActive(37, false);
                    setActorActive(38, false);
                    setActorActive(59, true);
                }
                if(j == 46)
                {
                    moveCamera(46, false);
                    setActorActive(59, false);
                    setActorActive(58, true);
                    setActorActive(15, true);
                    playSound(0, 120);
                    // getActor(58) is dereferenced, so actor 58 must exist in this level or this
                    // line throws. Its value is read after actor 58 was switched on above, and is
                    // passed to restartActor for actor 0.
                    restartActor(0, getActor(58).pathId);
                    setActorActive(1, true);
                    setActorActive(35, false);
                    setActorActive(36, false);
                    setActorActive(51, false);
                    setActorActive(52, false);
                    setActorActive(55, false);
                    setActorActive(56, false);
                    setActorActive(53, false);
                    setActorActive(54, false);
                }
                if(j == 47)
                {
                    // setState(1) is paired with timer 4 at 1000, the shortest duration set
                    // anywhere in this method. The timer is started only if not already running.
                    setState(1);
                    if(!isTimerRunning(4))
                        setTimer(4, 1000);
                    setActorAngle(0, 0);
                    setActorActive(57, false);
                    moveCamera(47, false);
                }
                if(j == 48)
                {
                    setActorActive(60, true);
                    setActorActive(61, true);
                }
                if(j == 49)
                {
                    setActorActive(66, true);
                    resetLanes();
                }
                if(j == 50)
                {
                    setActorActive(68, true);
                    setActorActive(69, true);
                    setActorActive(78, true);
                    setActorActive(79, true);
                    if(!isTimerRunning(5))
                        setTimer(5, 2000);
                }
                if(j == 51)
                {
                    setActorActive(60, false);
                    setActorActive(61, false);
                    setActorActive(81, true);
                }
                if(j == 52)
                    endLevel();
    			break;
    		// Level 17 ends on event 44.
    		case 17:
    			if(j == 40)
                {
                    setActorActive(14, true);
                    setActorActive(15, true);
                    resetLanes();
                }
                if(j == 41)
                    setActorActive(23, true);
                if(j == 42)
                    setActorActive(16, true);
                if(j == 43)
                {
                    setActorActive(17, true);
                    setActorActive(20, true);
                    setActorActive(22, true);
                    if(!isTimerRunning(0))
                        setTimer(0, 4000);
                }
                if(j == 44)
                    endLevel();
    			break;
    		// Level 18 ends on event 47. Event 45 undoes the actors switched on by event 40.
    		case 18:
    			if(j == 40)
                {
                    setActorActive(3, true);
                    setActorActive(9, true);
                    setActorActive(10, true);
                    resetLanes();
                }
                if(j == 41)
                {
                    setActorActive(2, true);
                    setActorActive(11, true);
                    setActorActive(19, true);
                    setActorActive(31, true);
                    if(!isTimerRunning(0))
                        setTimer(0, 2000);
                }
                if(j == 42)
                {
                    setActorActive(32, true);
                    setActorActive(33, true);
                    setActorActive(37, true);
                    if(!isTimerRunning(4))
                        setTimer(4, 2000);
                }
                if(j == 43)
                {
                    setActorActive(38, true);
                    setActorActive(40, true);
                    setActorActive(43, true);
                    if(!isTimerRunning(5))
                        setTimer(5, 2000);
                }
                if(j == 44)
                {
                    setActorActive(46, true);
                    setActorActive(45, true);
                    setActorActive(44, true);
                }
                if(j == 45)
                {
                    setActorActive(3, false);
                    setActorActive(9, false);
                    setActorActive(10, false);
                }
                if(j == 46)
                    setActorActive(47, true);
                if(j == 47)
                    endLevel();
    			break;
    		// Level 19 has a single event: 40 ends the level.
    		case 19:
    			if(j == 40)
                    endLevel();
    			break;
    		// Level 20 ends on event 55.
    		case 20:
    			if(35 == j)
    	            damageActor(0, 5000);
    	        // Same open, close and finish groups as level 2: 40 to 42, 43 to 45 and 47 to 48.
    	        // Each close event swaps back the camera flags its opening event set.
    	        if(j == 40)
    	        {
    	            setActorActive(11, true);
    	            setActorActive(66, true);
    	            moveCamera(41, true);
    	            moveCamera(40, false);
    	            playSound(10, 120);
    	        }
    	        if(j == 41)
    	        {
    	            setActorActive(11, false);
    	            setActorActive(66, false);
    	            moveCamera(41, false);
    	            moveCamera(40, true);
    	            playSound(0, 120);
    	        }
    	        if(j == 42)
    	        {
    	            moveCamera(42, false);
    	            playSound(0, 120);
    	            resetLanes();
    	        }
    	        if(j == 43)
    	        {
    	            setActorActive(18, true);
    	            setActorActive(68, true);
    	            setActorActive(38, true);
    	            setActorActive(45, true);
    	            moveCamera(44, true);
    	            moveCamera(43, false);
    	            playSound(17, 120);
    	        }
    	        if(j == 44)
    	        {
    	            setActorActive(18, false);
    	            setActorActive(68, false);
    	            setActorActive(38, false);
    	            moveCamera(44, false);
    	            moveCamera(43, true);
    	            playSound(0, 120);
    	        }
    	        if(j == 45)
    	        {
    	            playSound(0, 120);
    	            moveCamera(45, false);
    	            setActorActive(74, true);
    	            setActorActive(77, true);
    	            setActorActive(76, true);
    	            resetLanes();
    	            setActorActive(39, true);
    	            setActorFrame(39, 4);
    	            setActorActive(47, true);
    	            setActorFrame(47, 4);
    	        }
    	        if(j == 46)
    	        {
    	            setActorActive(71, true);
    	            setActorActive(72, true);
    	            setActorActive(73, true);
    	            setActorActive(70, true);
    	        }
    	        if(j == 47)
    	        {
    	            setActorActive(74, false);
    	            playSound(75, 120);
    	            moveCamera(47, false);
    	            moveCamera(48, true);
    	        }
    	        if(j == 48)
    	        {
    	            playSound(0, 120);
    	            moveCamera(48, false);
    	            moveCamera(47, true);
    	        }
    	        // Actor 9 is switched on by event 105 only while its flag 2 is clear.
    	        if(j == 105 && !hasActorFlag(9, 2))
    	            setActorActive(9, true);
    	        // Actors 64 and 63 are switched on here only without flag 2, but event 51 below
    	        // switches both off without checking the flag.
    	        if(j == 49)
    	        {
    	            if(!hasActorFlag(64, 2))
    	                setActorActive(64, true);
    	            if(!hasActorFlag(63, 2))
    	                setActorActive(63, true);
    	        }
    	        if(j == 50)
    	        {
    	            setActorActive(48, true);
    	            setActorActive(49, true);
    	        }
    	        // Each of actors 62, 61 and 60 is checked on its own, so any mix of them may stay
    	        // off.
    	        if(j == 51)
    	        {
    	            if(!hasActorFlag(62, 2))
    	                setActorActive(62, true);
    	            if(!hasActorFlag(61, 2))
    	                setActorActive(61, true);
    	            if(!hasActorFlag(60, 2))
    	                setActorActive(60, true);
    	            setActorActive(64, false);
    	            setActorActive(63, false);
    	        }
    	        if(j == 52)
    	        {
    	            setActorActive(48, false);
    	            setActorActive(49, false);
    	            setActorActive(50, true);
    	            setActorActive(51, true);
    	        }
    	        if(j == 53)
    	        {
    	            setActorActive(56, true);
    	            setActorActive(53, true);
    	            setActorActive(54, true);
    	            setActorActive(59, true);
    	            if(!isTimerRunning(0))
    	                setTimer(0, 2000);
    	        }
    	        if(j == 54)
    	        {
    	            setActorActive(65, true);
    	            setActorActive(67, true);
    	        }
    	        if(j == 55)
    	            endLevel();
    	        break;			
    		case 21:
    			// Same open, close and finish groups as level 2: 40 to 42, 43 to 45 and 46 to 48.
    			// The finish events 42 and 45 also call resetLanes and switch on further actors.
    			if(j == 40)
    	        {
    	            setActorActive(11, true);
    	            moveCamera(41, true);
    	            moveCamera(40, false);
    	            playSound(10, 120);
    	            setActorActive(9, false);
    	            setActorActive(46, false);
    	        }
    	        if(j == 41)
    	        {
    	            setActorActive(11, false);
    	            moveCamera(41, false);
    	            moveCamera(40, true);
    	            playSound(0, 120);
    	        }
    	        if(j == 42)
    	        {
    	            moveCamera(42, false);
    	            playSound(0, 120);
    	            resetLanes();
    	            setActorActive(65, true);
    	            setActorActive(66, true);
    	            setActorActive(67, true);
    	            setActorActive(64, true);
    	            setActorActive(68, true);
    	            setActorFrame(68, 4);
    	            setActorActive(69, true);
    	            setActorFrame(69, 4);
    	            setActorActive(70, true);
    	            setActorActive(71, true);
    	        }
    	        if(j == 43)
    	        {
    	            playSound(20, 120);
    	            moveCamera(43, false);
    	            moveCamera(44, true);
    	        }
    	        if(j == 44)
    	        {
    	            playSound(0, 120);
    	            moveCamera(44, false);
    	            moveCamera(43, true);
    	        }
    	        if(j == 45)
    	        {
    	            moveCamera(45, false);
    	            playSound(0, 120);
    	            setActorActive(42, true);
    	            resetLanes();
    	        }
    	        if(j == 46)
    	        {
    	            setActorActive(22, true);
    	            moveCamera(47, true);
    	            moveCamera(46, false);
    	            playSound(21, 120);
    	        }
    	        if(j == 47)
    	        {
    	            setActorActive(22, false);
    	            moveCamera(47, false);
    	            moveCamera(46, true);
    	            playSound(0, 120);
    	        }
    	        if(j == 48)
    	        {
    	            moveCamera(48, false);
    	            playSound(0, 120);
    	        }
    	        if(j == 60)
    	        {
    	            resetLanes();
    	            setActorActive(63, true);
    	            setActorActive(40, true);
    	            setActorActive(41, true);
    	        }
    	        if(j == 49)
    	        {
    	            setActorActive(72, true);
    	            setActorActive(73, true);
    	            setActorActive(74, true);
    	        }
    	        if(j == 50)
    	        {
    	            setActorActive(63, false);
    	            setActorActive(40, false);
    	            setActorActive(41, false);
    	        }
    	        if(j == 54)
    	        {
    	            setActorActive(48, true);
    	            setActorActive(47, true);
    	            setActorActive(49, true);
    	        }
    	        if(j == 55)
    	        {
    	            setActorActive(50, true);
    	            setActorActive(54, true);
    	            setActorActive(52, true);
    	            // Unguarded: runs on every event 55, whatever the state of timer 0.
    	            setTimer(0, 2000);
    	            setActorActive(56, true);
    	            setActorActive(57, true);
    	            setActorActive(75, true);
    	        }
    	        if(j == 56)
    	        {
    	            setActorActive(58, true);
    	            setActorPos(0, 223, 1155);
    	            playSound(0, 120);
    	            // Actor 0 is given position (223, 1155) before restartActor runs. As in level
    	            // 16, getActor(58) must not return null, and its value is read after actor 58
    	            // is switched on.
    	            restartActor(0, getActor(58).pathId);
    	        }
    	        // Actor 61 is switched on by event 105 only while its flag 2 is clear.
    	        if(j == 105 && !hasActorFlag(61, 2))
    	            setActorActive(61, true);
    	        // Unguarded: runs on every event 57, whatever the state of timer 1.
    	        if(j == 57)
    	            setTimer(1, 2000);
    	        if(j == 80)
    	        {
    	            setActorActive(9, true);
    	            setActorActive(46, true);
    	        }
    	        break;
    		// Level 22 ends on event 56.
    		case 22:
    			 if(35 == j)
    	                damageActor(0, 5000);
    	            // Events 43 to 45, 46 to 48 and 49 to 51 follow the camera group pattern of
    	            // level 2. Event 35 sets actor 0's speed as in levels 2 and 20.
    	            if(j == 40)
    	            {
    	                setActorActive(23, true);
    	                setActorActive(49, true);
    	                if(!isTimerRunning(1))
    	                    setTimer(1, 2000);
    	            }
    	            if(j == 42)
    	                resetLanes();
    	            if(j == 43)
    	            {
    	                setActorActive(14, true);
    	                setActorActive(27, true);
    	                setActorActive(33, true);
    	                moveCamera(44, true);
    	                moveCamera(43, false);
    	                playSound(1, 120);
    	            }
    	            if(j == 44)
    	            {
    	                setActorActive(14, false);
    	                setActorActive(27, false);
    	                moveCamera(44, false);
    	                moveCamera(43, true);
    	                playSound(0, 120);
    	            }
    	            if(j == 45)
    	            {
    	                moveCamera(45, false);
    	                playSound(0, 120);
    	                resetLanes();
    	                setActorActive(55, true);
    	                setActorActive(56, true);
    	                setActorActive(57, true);
    	                setActorActive(58, true);
    	                setActorActive(59, true);
    	            }
    	            if(j == 46)
    	            {
    	                setActorActive(26, true);
    	                setActorFrame(26, 4);
    	                setActorActive(25, true);
    	                setActorFrame(25, 4);
    	                moveCamera(47, true);
    	                moveCamera(46, false);
    	                playSound(18, 120);
    	            }
    	            if(j == 47)
    	            {
    	                moveCamera(47, false);
    	                moveCamera(46, true);
    	                playSound(0, 120);
    	            }
    	            if(j == 48)
    	            {
    	                moveCamera(48, false);
    	                playSound(0, 120);
    	                resetLanes();
    	            }
    	            if(j == 49)
    	            {
    	                setActorActive(20, true);
    	                setActorActive(24, true);
    	                setActorActive(34, true);
    	                moveCamera(50, true);
    	                moveCamera(49, false);
    	                playSound(19, 120);
    	            }
    	            if(j == 50)
    	            {
    	                setActorActive(20, false);
    	                setActorActive(24, false);
    	                moveCamera(50, false);
    	                moveCamera(49, true);
    	                playSound(0, 120);
    	            }
    	            if(j == 51)
    	            {
    	                moveCamera(41, false);
    	                playSound(0, 120);
    	                setActorActive(35, true);
    	                setActorActive(36, true);
    	                resetLanes();
    	            }
    	            if(j == 52)
    	                setActorActive(47, true);
    	            if(j == 53)
    	            {
    	                setActorActive(46, true);
    	                setActorActive(45, true);
    	            }
    	            if(j == 54)
    	            {
    	                setActorActive(37, true);
    	                setActorActive(38, true);
    	                setActorActive(43, true);
    	                setActorActive(44, true);
    	                if(!isTimerRunning(0))
    	                    setTimer(0, 2000);
    	            }
    	            if(j == 55)
    	            {
    	                setActorActive(48, true);
    	                setActorActive(12, true);
    	                setActorAngle(12, 90);
    	                setActorActive(13, true);
    	            }
    	            if(j == 56)
    	                endLevel();
    	            break;
    		// Level 23 ends on event 44. Event 42 undoes actors 28 and 31 from event 40.
    		case 23:
    			if(j == 40)
                {
                    setActorActive(28, true);
                    setActorActive(31, true);
                    moveCamera(40, false);
                }
                if(j == 41)
                {
                    setActorActive(44, true);
                    setActorActive(47, true);
                    setActorActive(49, true);
                    setActorActive(51, true);
                    if(!isTimerRunning(2))
                        setTimer(2, 2000);
                    setActorActive(34, false);
                    setActorActive(35, false);
                    setActorActive(36, false);
                    setActorActive(37, false);
                    setActorActive(38, false);
                    setActorActive(39, false);
                    setActorActive(40, false);
                    setActorActive(41, false);
                    setActorActive(42, false);
                }
                if(j == 42)
                {
                    setActorActive(28, false);
                    setActorActive(31, false);
                    setActorActive(32, true);
                    setActorActive(33, true);
                }
                if(j == 43)
                {
                    setActorActive(53, true);
                    setActorActive(54, true);
                }
                if(j == 44)
                    endLevel();
    			break;
    		// Level 24 ends on event 43. Timers 2 and 0 start only if not already running.
    		case 24:
    			if(j == 40)
                {
                    setActorActive(30, true);
                    setActorActive(28, true);
                    if(!isTimerRunning(2))
                        setTimer(2, 2000);
                }
                if(j == 41)
                {
                    setActorActive(25, true);
                    setActorActive(26, true);
                }
                if(j == 42)
                {
                    setActorActive(31, true);
                    setActorActive(33, true);
                    setActorActive(35, true);
                    if(!isTimerRunning(0))
                        setTimer(0, 2000);
                    setActorActive(38, true);
                }
                if(j == 43)
                    endLevel();
    			break;
    		// Level 25 acts only on sound state. It changes no actors.
    		case 25:
    			// This return leaves handleKey at once, so level 25 handles source 0 only. Each of
    			// 110, 111 and 112 mutes only when isSoundFinished accepts the level value of its
    			// actor (38, 41 or 33), read fresh on every event. No branch in this method passes
    			// false to setMuted.
    			if(i != 0)
    	            return;
    	        // The three checks differ only in the event number and the actor whose level value
    	        // is tested.
    	        if(j == 110 && hasFlag(actors[38].variant))
    	            setMuted(true);
    	        if(j == 111 && hasFlag(actors[41].variant))
    	            setMuted(true);
    	        if(j == 112 && hasFlag(actors[33].variant))
    	        {
    	            setMuted(true);
    	        }
    	        break;
    	}
    }

    /**Handles a key release in the current level; only level 25 reacts to it.
    
    @param keyPressed the index of the key released.
     */
    public static void onKeyRelease(int keyPressed) {
        // Delegate the processing to the level handler
        switch (levelIndex2) {
            case 0:
                break;

            case 1:
                break;

            case 2:
                break;

            case 3:
                break;

            case 4:
                break;

            case 5:
                break;

            case 6:
                break;

            case 7:
                break;

            case 8:
                break;

            case 9:
                break;

            case 10:
                break;

            case 11:
                break;

            case 13:
                break;

            case 14:
                break;

            case 15:
                break;

            case 16:
                break;

            case 17:
                break;

            case 18:
                break;

            case 19:
                break;

            case 20:
                break;

            case 21:
                break;

            case 22:
                break;

            case 23:
                break;

            case 24:
                break;

            case 25:
                // Only key 0 in level 25 reacts. It clears dirty4 through setMuted.
                if (keyPressed == 0) {
                    setMuted(false);
                }
                break;

        }
    }

    /**Reacts to a scene event in the current level.
    
    @param event the kind of event.
    
    @param component the first extra parameter of the event.
    
    @param extra the second extra parameter of the event.
     */
    public static void onSceneEvent(int event, int component, int extra) {
        // Delegate the processing to the level handler
        switch (levelIndex2) {
            case 0:
                break;

            case 1:
                break;

            case 2:
                break;

            case 3:
                break;

            case 4:
                break;

            case 5:
                break;

            case 6:
                break;

            case 7:
                break;

            case 8:
                break;

            case 9:
                break;

            case 10:
                break;

            case 11:
                break;

            case 13:
                break;

            case 14:
                break;

            case 15:
                break;

            case 16:
                break;

            case 17:
                break;

            case 18:
                break;

            case 19:
                break;

            case 20:
                // Event 3 on any of the listed components runs the same one-off sequence. The
                // steps differ in order and targets from level to level.
                if (event == 3) {
                    if (component == 71 || component == 72 || component == 73) {
                        damageActor(70, 100);
                        setActorActive(39, false);
                        setActorActive(47, false);
                        setActorActive(77, false);
                        setActorActive(76, false);
                        moveCamera(48, false);
                        playSound(0, 120);
                        showProgress(2);
                    }
                }
                break;

            case 21:
                if (event == 3) {
                    if (component == 65 || component == 66 || component == 67) {
                        damageActor(64, 100);
                        setActorActive(68, false);
                        setActorActive(69, false);
                        setActorActive(70, false);
                        setActorActive(71, false);
                        showProgress(2);
                        moveCamera(43, false);
                        playSound(0, 120);
                    }
                }
                break;

            case 22:
                if (event == 3) {
                    if (component == 55 || component == 56 || component == 58 || component == 57) {
                        damageActor(59, 100);
                        setActorActive(25, false);
                        setActorActive(26, false);
                        setActorActive(60, true);
                        moveCamera(46, false);
                        playSound(0, 120);
                        showProgress(2);
                        moveCamera(47, false);
                        moveCamera(45, false);
                    }
                }
                break;

            case 23:
                break;

            case 24:
                break;

            case 25:
                if (event == 5) {
                    // alternate between two clips on each interaction
                    switch (extra) {
                        // Each counter's parity picks one of two clips in turn. "& 1" still
                        // alternates if the counter wraps to negative values.
                        case 110:
                            if ((event110Plays & 1) == 0) {
                                playClip(38);
                            } else {
                                playClip(39);
                            }
                            event110Plays++;
                            break;

                        case 111:
                            if ((event111Plays & 1) == 0) {
                                playClip(40);
                            } else {
                                playClip(41);
                            }
                            event111Plays++;
                            break;

                        case 112:
                            if ((event112Plays & 1) == 0) {
                                playClip(36);
                            } else {
                                playClip(37);
                            }
                            event112Plays++;
                            break;

                    }
                }
                break;

        }
    }

    private static void resetState() {
        active = false;
        resetSceneState();
        resetMissionState();
        initStats();
        clearAllFlags();
        clearSnapshot();
    }

    /**
     * Must read fields in the same order that saveState writes them.
     */
    private static void loadState(DataInputStream input) throws IOException {
        active = input.readBoolean();
        loadMissionState(input);
        loadStats(input);
        readFlags(input);
    }

    private static void saveState(DataOutputStream output) throws IOException {
        output.writeBoolean(active);
        saveMissionState(output);
        saveStats(output);
        writeFlags(output);
    }

    /**
     * True in demo mode or when no game is active.
     */
    private static boolean canContinue() {
        if (DemoMode.isEnabled()) {
            return true;
        }
        if (!active) {
            return true;
        }
        return false;
    }

    private static void setActive() {
        active = true;
    }

    private static void clearActive() {
        active = false;
    }

    private static void openMenu() {
        muted = false;
        int[] items = boardState;
        if (canContinue()) {
            // Item 54 stays in the menu only while a game is active outside demo mode.
            items = removeValue(items, 54);
        }
        // removeValue always returns a new array, so the in-place replaceValue below never alters
        // boardState itself.
        items = removeValue(items, 56);
        if (DemoMode.isEnabled()) {
            items = replaceValue(items, 58, 224);
        }
        setMenuItems(items);
        // setMenuItems has just reset focus and scroll, so this loop must run after it. It looks
        // up the last chosen id in the new list and puts the focus and scroll top back on it.
        for (int i = 0; i < cacheBuffer.length; i++) {
            if (lastChosenId == cacheBuffer[i]) {
                comboCount = i;
                cursorX3 = lastChosenTop;
            }
        }
        if (!isImageLoaded(0)) {
            addImageRef(0);
            loadAllImages();
        }
    }

    private static void clearItems() {
        setMenuItems(null);
    }

    private static void decrementTimer(int milliseconds) {
        if (cursorMode > 0) {
            // Clamped so the timer never goes below zero.
            cursorMode = Math.max(0, cursorMode - milliseconds);
        }
    }

    private static void drawScene(Graphics graphics) {
        // While the timer runs, only the overlay on black is drawn.
        if (cursorMode > 0) {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, 240, 320);
            drawOverlay(graphics);
            return;
        }
        drawPanel(graphics, null);
        drawBox(graphics, 33, 58, 174, 258);
        drawHeaders(graphics, getTextSlot(22), null);
    }

    private static void drawScrollBar(Graphics graphics, int startX, int startY, int width, int height, int index) {
        short curHeight = getSpriteHeight(879);
        short curHeight2 = getSpriteHeight(880);
        int innerLength = height - curHeight - curHeight2;
        // At least one middle segment is always drawn, even when the two end caps already fill the
        // height. With end caps of 8 and a middle sprite of 10, a height of 247 leaves 231, giving
        // 23 + 1 = 24 segments. Sprite 881 must have a nonzero height.
        int repeat = Math.max(0, innerLength) / getSpriteHeight(881) + 1;
        int xMiddle = (startX + width / 2);
        int tempInconstantDrawingPositionTop = (startY + curHeight / 2);
        int tempInconstantDrawingPositionBottom = (tempInconstantDrawingPositionTop + repeat * getSpriteHeight(881));
        int amount = (tempInconstantDrawingPositionBottom - tempInconstantDrawingPositionTop);
        // paint the tube
        for (int i = 0, y = tempInconstantDrawingPositionTop + getSpriteHeight(881) / 2;
                i < repeat; i++, y += getSpriteHeight(881)) {
            drawSprite(graphics, 881, xMiddle, y);
        }
        // paint the top and bottom ends of the tube
        drawSprite(graphics, 879, xMiddle, tempInconstantDrawingPositionTop - curHeight / 2);
        drawSprite(graphics, 880, xMiddle, tempInconstantDrawingPositionBottom + curHeight2 / 2 - 1);
        short curHeight3 = getSpriteHeight(882);
        // paint the slider; 65536 is 1 in 16.16
        drawSprite(graphics, 882, xMiddle, tempInconstantDrawingPositionTop + (((amount - curHeight3) * ((65536 * index) / height)) >> 16) + curHeight3 / 2);
    }

    private static void onSceneKey(int keyPressed) {
        // any key skips the timed screen
        if (cursorMode > 0) {
            cursorMode = 0;
            return;
        }
        switch (navigate(keyPressed)) {
            case 38:
                {

                    focusedActor = getTextSlot(38);
                    cursorX = 66;
                    cursorY = 25;
                    messageWidth = 26;
                    gotoStateQuick(6);
                    break;
                }
            case 40:
                saveMenu();
                gotoStateQuick(5);
                break;

            case 52:
                saveMenu();
                {
                    focusedActor = getTextSlot(52);
                    hintBox = getTextSlot(61);
                    gotoStateQuick(4);
                    break;
                }
            case 53:
                saveMenu();
                {
                    focusedActor = getTextSlot(53);
                    hintBox = new TextBlock("The Simpsons 2 Demo\n").append(actorArray[62]);

                    gotoStateQuick(4);
                    break;
                }
            case 56:
                {
                    focusedActor = getTextSlot(56);
                    cursorX = 69;
                    cursorY = 25;
                    messageWidth = 26;
                    gotoStateQuick(6);
                    break;
                }
            case 58:
            case 224:
                saveMenu();
                gotoStateQuick(12);
                break;

            default:
                // key 9 opens the quit question
                if (keyPressed == 9) {
                    focusedActor = getTextSlot(38);
                    cursorX = 65;
                    cursorY = 25;
                    messageWidth = 26;
                    gotoStateQuick(6);
                }
                break;

        }
    }

    private static void setMenuItems(int[] items) {
        cacheBuffer = items;
        comboCount = 0;
        cursorX3 = 0;
        missCount = 0;
    }

    private static void drawBox(Graphics graphics, int x, int y, int width, int height) {
        drawList(graphics, x, y, width, height, 0x00FF00, 0x0000FF);
    }

    private static void drawList(Graphics g, int x, int y, int w, int h, int off, int on) {
        if (null == cacheBuffer) {
            return;
        }
        int txth = getFontHeight(0);
        // Shows as many rows as fit, up to the list length, and centres them vertically. With h
        // 258, a 16 pixel font and 5 items, that is 5 rows and 80 pixels, starting at y + 129 -
        // 40.
        int inc = Math.min(h / txth, cacheBuffer.length);
        int totalh = inc * txth;
        int xtop = x;
        int ytop = y + h / 2 - totalh / 2;
        drawFrame(g, xtop, ytop, w, totalh, on);
        // paint the entries
        missCount = Math.min(cursorX3 + inc, cacheBuffer.length);
        TextBlock txt;
        int yl = ytop, col;
        for (int i = cursorX3; i < missCount; i++, yl += txth) {
            txt = getTextSlot(cacheBuffer[i]);
            col = comboCount == i ? off : on;
            if (comboCount == i) {
            }
            drawListItem(g, txt, xtop, yl, w, txth, col, 0);
        }
    }

    private static void drawListItem(Graphics g, TextBlock txt, int xtop, int ytop, int w, int h,
            int colback, int focus) {
        g.setColor(colback);
        g.fillRect(xtop, ytop, w, h);
        // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, so the text is centred in the row.
        drawText(txt, focus, xtop + w / 2, ytop + h / 2, 3);
    }

    private static void drawHeaders(Graphics g, TextBlock textTop, TextBlock textBot) {
        if (null != textTop) {
            drawText(textTop, 0, 4, 320, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (null != textBot) {
            drawText(textBot, 0, 236, 320, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * key handler that maps actions to directions for the list items
     */
    private static int navigate(int keyPressed) {
        // Returns -1 when nothing is chosen, 42 for the back keys 8, 9 and 10, and the item id on
        // the confirm keys 4 and 7. On confirm it also remembers the id and the scroll top so
        // openMenu can restore them.
        if (null == cacheBuffer || 0 == cacheBuffer.length) {
            return -1;
        }
        // missCount is filled in by drawList, so keys are ignored until the list has been drawn at
        // least once.
        if (0 == missCount) {
            return -1;
        }
        if (keyPressed == 2) {
            comboCount++;
        } else if (keyPressed == 0) {
            comboCount--;
        } else if (keyPressed == 4 || keyPressed == 7) {
            lastChosenTop = cursorX3;
            lastChosenId = cacheBuffer[comboCount];
            return lastChosenId;
        } else if (keyPressed == 8 || keyPressed == 9 || keyPressed == 10) {
            return 42;
        }

        if (comboCount < 0) {
            comboCount = 0;
        } else if (comboCount > cacheBuffer.length - 1) {
            comboCount = cacheBuffer.length - 1;
        }
        if (comboCount < cursorX3) {
            cursorX3 = comboCount;
        }
        // Scrolls down so the focused row becomes the last visible one. With top 0, missCount 5
        // and comboCount 5, the top becomes 5 - (5 - 0 - 1) = 1. missCount is the value from the
        // last drawList call, so it is stale until the list is drawn again.
        if (comboCount >= missCount) {
            cursorX3 = comboCount - (missCount - cursorX3 - 1);
        }
        return -1;
    }

    private static int[] removeValue(int[] list, int value) {
        int i, skip = 0;
        // Two passes remove every copy of value. The first sizes the result, so a list of only
        // that value gives an empty array.
        for (int j = 0; j < list.length; j++) {
            if (value != list[j]) {
                skip++;
            }
        }
        int[] ret = new int[skip];
        skip = 0;
        for (i = 0; i < list.length; i++) {
            if (value != list[i]) {
                ret[skip++] = list[i];
            }
        }
        return ret;
    }

    private static int[] replaceValue(int[] list, int value, int newValue) {
        // Works in place and returns the same array.
        for (int i = 0; i < list.length; i++) {
            if (value == list[i]) {
                list[i] = newValue;
            }
        }
        return list;
    }

    private static void drawPanel(Graphics g, TextBlock text) {
        g.setColor(0x3F73A7);
        g.fillRect(0, 0, 240, 320);
        drawOverlay(g);
        if (null != text) {
            drawFrame(g, 25, 10, 183, 12, 0x0B0BFF);
            drawText(text, 0, 116, 16, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private static void drawOverlay(Graphics g) {
        if (!isImageLoaded(0)) {
            return;
        }
        drawSprite(g, 1090, 120, 160);
        // optional icon on top
        if (-1 != iconId) {
            drawSprite(g, iconId, 120, 160);
        }
    }

    /**
     * One saved menu only: a second saveMenu overwrites the first before it is restored.
     */
    private static void saveMenu() {
        savedMenuItems = cacheBuffer;
        savedFocus = comboCount;
        savedScrollTop = cursorX3;
        savedRowEnd = missCount;
    }

    private static void restoreMenu() {
        cacheBuffer = savedMenuItems;
        comboCount = savedFocus;
        cursorX3 = savedScrollTop;
        missCount = savedRowEnd;
    }

    private static void drawFrame(Graphics g, int x, int y, int w, int h, int back) {
        int margin = getFrameMargin();
        g.setColor(back);
        g.fillRect(x - margin, y - margin, w + 2 * margin, h + 2 * margin);
        short i;
        // Edge tiles start one corner width in and step by that width, so sprite 870 must have a
        // nonzero width or the loop never ends. The corners are drawn last, over the ends of the
        // edge tiles.
        for (int xl = i = getSpriteWidth(870); xl < w; xl += i) {
            drawSprite(g, 871, x + xl, y);
            drawSprite(g, 877, x + xl, y + h - 1);
        }

        short i2 = getSpriteHeight(870);
        for (int yl = getSpriteHeight(870); yl < h; yl += i2) {
            drawSprite(g, 875, x, y + yl);
            drawSprite(g, 876, x + w, y + yl);
        }
        drawSprite(g, 870, x, y);
        drawSprite(g, 873, x, y + h - 1);
        drawSprite(g, 872, x + w, y);
        drawSprite(g, 874, x + w, y + h - 1);
    }

    private static int getFrameMargin() {
        // The background margin is a quarter of the corner width: a width of 12 gives 3 pixels on
        // each side.
        return getSpriteWidth(870) / 4;
    }

    private static void drawSoftKeys() {
        showText(hintBox, 0, 212,
                (null == focusedActor) ? 269 : 252);
    }

    private static void onSoftKey(int keyPressed) {
        // flags[0] takes priority over flags[2].
        if (flags[0]) {
            moveToScene(0);
            return;
        }
        if (flags[2]) {
            moveToScene(2);
        }
    }

    private static void clearLines() {
        effectList = null;
        hintBox = null;
    }

    private static void drawResult(Graphics graphics) {
        drawPanel(graphics, focusedActor);
        drawFrame(graphics, 10, 38, 219, 257, 0x3F73A7);
        drawLines(graphics, 0, 115, 40);
        // slider position along the 247 pixel bar
        int nSteps, step;
        // nSteps is the number of lines that do not fit in the window, and step maps the scroll
        // offset onto the 247 pixel bar. With 30 lines and 20 visible, nSteps is 10, and fadeAlpha
        // 5 gives 247 * 5 / 10 = 123. When everything fits, 123 keeps the slider centred.
        if ((nSteps = lineCount - (endLine - fadeAlpha)) > 0) {
            step = 247 * fadeAlpha / nSteps;
        } else {
            step = 123;
        }
        // draw the scroll bar only if the text does not fit
        if (bossMode) {
            drawScrollBar(graphics, 226, 44, 5, 247, step);
        }
        // draw the soft keys
        drawHeaders(graphics, null, getTextSlot(27));
    }

    private static void moveToScene(int keyPressed) {
        // Back keys leave only when they did not scroll the text. The saved menu is restored after
        // the state change, so it is what remains afterwards.
        if (moveCursor(keyPressed, false))
        {
            return;
        } else if (keyPressed == 8 || keyPressed == 9 || keyPressed == 10) {
            gotoStateQuick(selected);
            restoreMenu();
        }
    }

    private static void showText(TextBlock e, int fnt, int minY, int maxY) {
        effectList = wrapText(e, fnt, minY);
        lineCount = effectList.size();
        fadeAlpha = 0;
        // endLine is exclusive and the window starts at line 0. maxY is a height in pixels: 252
        // with a 14 pixel font gives 18 rows. bossMode is set only when the text has more lines
        // than that.
        endLine = Math.min(lineCount, fadeAlpha + maxY / getFontHeight(fnt));
        bossMode = lineCount > maxY / getFontHeight(fnt);
    }

    private static void drawLines(Graphics g, int f, int x, int y) {
        int h = getFontHeight(f);
        for (int i = fadeAlpha; i < endLine; i++) {
            drawText((TextBlock) effectList.elementAt(i), f, x, y + (i - fadeAlpha) * h, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * When first is false, the cursor is first placed on the edge of the visible window, so each
     * press scrolls the window by exactly one line. Returns true only if the window moved. At the
     * top or bottom it returns false, so the caller can treat the key as something else.
     */
    private static boolean moveCursor(int keyPressed, boolean first) {
        if (keyPressed == 2) {
            if (!first) {
                cursorIndex = endLine - 1;
            }
            if (cursorIndex < lineCount - 1) {
                cursorIndex++;
                if (cursorIndex >= endLine) {
                    fadeAlpha++;
                    endLine++;
                }
                return true;
            }
        } else if (keyPressed == 0) {
            if (!first) {
                cursorIndex = fadeAlpha;
            }
            if (cursorIndex > 0) {
                cursorIndex--;
                if (cursorIndex < fadeAlpha) {
                    fadeAlpha--;
                    endLine--;
                }
                return true;
            }
        }
        return false;
    }

    private static void reloadItems() {
        setMenuItems(maxCrossY);
        cacheBuffer = updateFlags(cacheBuffer);
    }

    private static void clearMenuItems() {
        setMenuItems(null);
    }

    private static void drawHelp(Graphics graphics) {
        drawPanel(graphics, getTextSlot(40));
        drawBox(graphics, 15, 81, 185, 73);
        drawHeaders(graphics, getTextSlot(36), getTextSlot(27));
    }

    private static void handleMenuKey2(int keyPressed) {
        int opt = navigate(keyPressed);
        switch (opt) {
            // back to the previous state
            case 42:
                gotoStateQuick(selected);
                restoreMenu();
                break;

            // Choosing item 0 moves through the settings C, D, E and back to C. updateFlags then
            // relabels item 0 with the id that leads to the next step: 219 after C, 218 after D,
            // 220 after E.
            case 218:
                openSceneE();
                cacheBuffer = updateFlags(cacheBuffer);
                break;
            case 219:
                openSceneD();
                cacheBuffer = updateFlags(cacheBuffer);
                break;
            case 220:
                openSceneC();
                cacheBuffer = updateFlags(cacheBuffer);
                break;

        }
        // confirm key: persist the settings
        if (keyPressed == 4 || keyPressed == 7) {
            saveSettings();
        }
    }

    private static void openSceneC() {
        demoPlaying = true;
        musicEnabled = true;
        effectsEnabled = false;
        stopAllSounds(demoPlaying);
        if (musicEnabled && muted) {
            requestSound(0);
        } else {
            requestSound(11);
        }
    }

    private static void openSceneD() {
        demoPlaying = true;
        musicEnabled = false;
        effectsEnabled = true;
        stopAllSounds(demoPlaying);
        stopPlayingSounds();
        if (effectsEnabled) {
            requestSound(11);
        } else if (!muted) {
            requestSound(0);
        }
    }

    private static void openSceneE() {
        demoPlaying = false;
        musicEnabled = false;
        effectsEnabled = false;
        stopAllSounds(demoPlaying);
    }

    /**
     *@param items the menu items
     *@return the menu list with updated values
     */
    private static int[] updateFlags(int[] items) {
        // Rewrites item 0 in place and needs a non-empty array. In reloadItems the array is
        // maxCrossY itself, so that field changes too. Music is checked before effects.
        if (musicEnabled) {
            items[0] = 219;
        } else if (effectsEnabled) {
            items[0] = 218;
        } else {
            items[0] = 220;
        }
        return items;
    }

    private static void refreshSoftKeys() {
        hintBox = getTextSlot(cursorX);
        drawSoftKeys();
    }

    private static void openTextScene(TextBlock contents) {
        bonusLocked = true;
        // The previous bonusTimer2 is kept in modeBeforeText and put back by leaveScene. Opening a second
        // text scene before leaving overwrites it with 6.
        modeBeforeText = bonusTimer2;
        bonusTimer2 = 6; // text scene
        focusedActor = null;
        cursorX = -1;
        cursorY = 22;
        messageWidth = -1;
        GameCanvas3.hintBox = contents;
        drawSoftKeys();
    }

    private static void leaveScene() {
        bonusTimer2 = modeBeforeText;
        bonusLocked = false;
        clearLines();
    }

    private static void clearScene() {
        clearLines();
    }

    private static void drawMenu2(Graphics g) {
        int h;
        // Question 72 is drawn on plain black with no panel or frame.
        if (cursorX == 72) {
            g.setColor(0x000000);
            g.fillRect(0, 0, 240, 320);
        } else {
            drawPanel(g, focusedActor);
            int x = 9;
            int y = 22;
            int w = 221;
            int hh = 254;
            drawFrame(g, x, y + 17, w, hh, 0x0B0BFF);
        }
        h = getFontHeight(0);
        // The text block is centred on the whole line count, not the visible window, and moves up
        // 6 pixels when there is no title.
        int ty = 159 - (null == focusedActor ? 6 : 0);
        for (int row = fadeAlpha; row < endLine; row++) {
            drawText((TextBlock) effectList.elementAt(row), 0, 240 / 2, ty - (lineCount * h) / 2 + (row - fadeAlpha) * h, Graphics.TOP | Graphics.HCENTER);
        }
        drawHeaders(g, (cursorY != -1) ? getTextSlot(cursorY) : null,
                (messageWidth != -1) ? getTextSlot(messageWidth) : null);
    }

    private static void onSoftKeyPressed(int keyPressed) {
        System.out.println("SceneAskkeypressed " + keyPressed);
        if (keyPressed == 7 || keyPressed == 4) {
            // left soft key
            handleScene(cursorY);
        } else if (keyPressed == 8 || keyPressed == 9 || keyPressed == 10) {
            // right soft key
            handleScene(messageWidth);
        }
    }

    /**
     * cursorX picks the question being answered, and arg0 is the text id of the pressed soft key.
     * Id 25 counts as the confirming answer, and cursorY and messageWidth hold the left and right
     * soft key ids.
     */
    private static void handleScene(int arg0) {
        switch (cursorX) {
            // Set by openTextScene. Only the left soft key (22) leaves.
            case -1:
                if (arg0 == 22) {
                    leaveScene();
                }
                break;

            case 65:
                if (arg0 == 25) {
                    if (DemoMode.isEnabled()) {
                        System.out.println("yes demo over");
                        DemoMode.end();
                        stopPlayingSounds();
                        focusedActor = getTextSlot(230);
                        cursorX = 222;
                        cursorY = 226;
                        messageWidth = 225;
                        gotoStateQuick(6);

                    } else {
                        requestExit();
                    }
                } else {
                    if (DemoMode.isEnabled()) {
                        System.out.println("no demo over");
                        gotoStateQuick(13);
                    } else {
                        gotoStateQuick(3);
                    }
                }
                break;

            case 66:
                if (arg0 == 25) {
                    if (DemoMode.isEnabled()) {
                        System.out.println("yes demo over");
                        DemoMode.end();
                        stopPlayingSounds();
                        focusedActor = getTextSlot(230);
                        cursorX = 222;
                        cursorY = 226;
                        messageWidth = 225;
                        gotoStateQuick(6);

                    } else {
                        requestExit();
                    }
                } else {
                    gotoStateQuick(3);
                }
                break;

            case 67:
                if (arg0 == 25) {
                    beginStory(0);
                } else {
                    gotoStateQuick(12);
                }
                break;

            case 68:
                if (arg0 == 25) {
                    gotoState(3);
                } else {
                    gotoStateQuick(13);
                }
                break;

            case 69:
                if (arg0 == 25) {
                    try {
                        // The address is read from the application property. Any failure is
                        // ignored, and exit is requested either way.
                        final String child = midlet.getAppProperty("MoreGames_WAP_URI");
                        midlet.platformRequest(child);
                    } catch (final Exception e) {
                        // just drop the event
                    }
                    requestExit();
                } else {
                    gotoStateQuick(3);
                }
                break;

            case 72:
                demoPlaying = (arg0 == 25);
                // If both sound options are off, music follows the answer. Otherwise a "no" turns
                // both off, and a "yes" keeps the current choice.
                if (!musicEnabled && !effectsEnabled) {
                    musicEnabled = demoPlaying;
                } else if (!demoPlaying) {
                    effectsEnabled = musicEnabled = false;
                }
                // Settings are saved before stopAllSounds applies demoPlaying.
                saveSettings();
                stopAllSounds(demoPlaying);
                gotoStateQuick(18);
                break;

            case 73:
                if (arg0 == 25) {
                    muted = false;

                    // begin game
                    clearAndRefresh();
                    bonusTimer2 = 9;
                    clearSnapshot();

                    selectMission(0);
                    advanceMission();
                } else {
                    gotoStateQuick(13);
                }
                break;
            case 77:
                if (arg0 == 25) {
                    gotoState(3);
                } else {
                    resumeGame();
                }
                break;

            // Reached from the demo-over question set up in cases 65 and 66. Every answer exits,
            // and 226 opens DemoController.label first.
            case 222:
                // demo over scene
                System.out.println("demo over scene");
                stopPlayingSounds();
                if (arg0 == 226) {
                    try {
                        midlet.platformRequest(DemoMode.label);
                    } catch (Exception e) {
                        // just drop the event
                    }
                }
                requestExit();
                midlet.notifyDestroyed();
                break;

        }
    }

    /**
    Controls the waiting state.
    
    @param enabled true if must set to waiting, false otherwise.
     */
    private static void setWaiting(boolean enabled) {
        if (enabled) {
            hoverBlocked = true;
            lives = 0;
        } else {
            hoverBlocked = false;
            // 200 * 10 gives a 2000 ms wait.
            lives = 200 * 10;
        }
    }

    /**
    Resets the countdown timer and stops it.
     */
    private static void resetCountdown() {
        lives = 0;
        hoverBlocked = false;
        colCount = 0;
        countdownStart = 0;
        alertVisible = false;
    }

    /**
    Starts the countdown timer.
    
    @param time the time in milliseconds.
     */
    private static void startCountdown(int time) {
        countdownStart = time;
        colCount = time;
        alertVisible = true;
        helpOpen = false;
    }

    /**
    Stops the countdown timer.
     */
    private static void stopCountdown() {
        alertVisible = false;
        countdownStart = 0;
        colCount = 0;
        helpOpen = false;
    }

    /**
     * Sets the {@link #dirty4} flag.
     * @param enabled the new value.
     */
    public static void setMuted(boolean enabled) {
        GameCanvas3.dirty4 = enabled;
    }

    /**Updates the game's pause and countdown states.
    
    @param deltaTime the elapsed time between updates, in milliseconds.
     */
    private static void updateCountdown(int deltaTime) {
        if (helpOpen) {
            resumeGame();
        }
        // lives counts down only while positive, so it can end slightly below zero. Disabling the
        // wait in setWaiting sets it to 2000 ms.
        if (lives > 0) {
            lives -= deltaTime;
        }
        if (alertVisible) {
            colCount -= deltaTime;
        }
        // check whether the time is up
        if (colCount < 0) {
            if (alertVisible) {
                // While any kind-2 actor lacks flag bit 2, the return keeps alertVisible set and
                // colCount negative. The check then repeats every tick, and helpOpen makes the
                // next tick call resumeGame first.
                if (4 != currentState) {
                    for (int alti = 0; alti < actors.length; alti++) {
                        if (actors[alti].kind == 2 && (actors[alti].flags & 2) == 0) {
                            helpOpen = true;
                            return;
                        }
                    }
                }
                alertVisible = false;
            } else {
                resumeGame();
            }
            colCount = 0;
        }

    }

    private static void paintScreen(Graphics g) {
        drawGround(g);
        drawText(getTextSlot(85), 0, 240, 21, 10);
        // While a dialog entry is marked open, only the ground and top text are drawn.
        if (isDialogOpen()) return;
        drawHeaders(g, null, getTextSlot(28));
        // State 3 hides the health bar.
        switch (currentState) {
            case 3:
                break;
            default:
                drawHealthBar(g);
                break;
        }
        if (hoverBlocked || lives > 0) {
            drawTimer(g);
        }
        if (alertVisible) drawPowerMeter(g);
        if (dirty4) drawSprite(g, 851, 120, 169);
        if (hasCustomData && getCurrentSetting() == 0 && bonusTimer2 == 9) {
            drawDirectionIcon(g);
        }
        drawInfoPanel(g);
    }

    private static void drawClipped(Graphics g, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight, int overTile, int damageTile) {
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedWidth = g.getClipWidth();
        // The clip is restored at the end so later drawing is not cut by clipRect. clipRect
        // intersects with the current clip rather than replacing it.
        int savedHeight = g.getClipHeight();
        if (overTile >= 0) {
            drawSprite(g, overTile, x, y);
        }
        // Only the damage sprite is clipped. The base sprite above is drawn whole.
        g.clipRect(clipX, clipY, clipWidth, clipHeight);
        drawSprite(g, damageTile, x, y);
        g.setClip(savedClipX, savedClipY, savedWidth, savedHeight);
    }

    private static void drawGround(Graphics g) {
        short w = getSpriteWidth(842);
        for (int i = 0; i < 240; i += w) {
            drawSprite(g, 842, i, 313);
        }
    }

    private static void drawHealthBar(Graphics g) {
        short w = getSpriteWidth(847);
        int power1 = 0;
        if (player.hitPoints <= 0) power1 = 0;
        else
            power1 = w * (player.hitPoints + 15) / (player.stats[4] + 15);
        drawClipped(g, 112, 314, 157 - w / 2 - 45, 309, power1, 10, 847, 848);
        drawSprite(g, 826, 67, 314);
    }

    private static void drawDirectionIcon(Graphics g) {
        // 205888 is pi in 16.16 fixed point, turning the angle around
        int angle = atan2Fixed(customData[0] - player.pos[0], customData[1] - player.pos[1]) + 205888;
        angle = scaleAngle(angle, fixedTable.length, false);
        drawSprite(g, fixedTable[angle], 120, 22);
    }

    private static boolean drawInfoPanel(Graphics g) {
        if (Unit2.pendingCmd == -1) return false;
        effectList = wrapText(getTextSlot(settingTitleId((Unit2.pendingCmd))), 0, 221);
        drawFrame(g, 9, 10, 221, 24, isLevelUnlocked((Unit2.pendingCmd)) ? 0x05EB16 : 0xDF0000);
        drawTextLines(g, effectList, 0, 119, 22, 3);
        if (isLevelUnlocked((Unit2.pendingCmd))) {
            drawFrame(g, 9, 64, 221, 207, 0x0B0BF9);
            effectList = wrapText(formatWith(getTextSlot(78), getTextSlot(settingTitleId((Unit2.pendingCmd))).append("")), 0, 221);
            drawTextLines(g, effectList, 0, 119, 167, 3);
            drawHeaders(g, getTextSlot(22), null);
        }
        return true;
    }

    private static void drawTimer(Graphics g) {
        int total = baseCount + Unit2.iconId;
        String s = "" + currentCount + "/" + total + " ";
        TextBlock msg = new TextBlock(s);
        getStringWidth(0, msg);
        int half = total / 2;
        // The colour runs red to yellow over the first half of total and yellow to green over the
        // second. For example, total=10 and current=7 blend yellow to green at 2 of 5.
        int c = lerpColor(currentCount < half ? 0xFF0000 : 0xFFFF00, currentCount < half ? 0xFFFF00 : 0x00FF00, 0,
                currentCount < half ? half : total - half, currentCount < half ? currentCount : currentCount - half);
        drawFrame(g, 69 - getHudOffset(), 8, 34, 6, c);
        drawText(msg, 0, 86, 11, 3);
    }

    private static void drawPowerMeter(Graphics g) {
        String s = formatTime(colCount, true, true);
        TextBlock msg = new TextBlock(s);
        int mw = countdownStart;
        int half = mw / 2;
        // This uses the same two-stage blend as drawTimer, measured against countdownStart.
        int c = lerpColor(colCount < half ? 0xFF0000 : 0xFFFF00, colCount < half ? 0xFFFF00 : 0x00FF00, 0,
                colCount < half ? half : mw - half, colCount < half ? colCount : colCount - half);
        drawFrame(g, 169 + 28, 8, 31, 6, c);
        drawText(msg, 0, 184 + 28, 11, 3);
    }

    private static void loadLevel(DataInputStream file, int[] levels) throws IOException {
        file.readShort();
        bgScrollX = file.readShort();
        animBase = file.readShort();
        ammo2 = file.readShort();
        animIndex = file.readShort();
        lastKey = file.readShort();
        mapRows = file.readShort();
        // The map origin is shifted back by half a tile. For example, a 16 px tile moves it 8 px.
        bgScrollX -= (ammo2 >> 1);
        animBase -= (animIndex >> 1);
        bonusValues2 = readShortArray(file);
        saveData = new byte[lastKey * mapRows];
        file.readFully(saveData);
        // Tile ids are unsigned bytes, so 256 slots cover every id.
        backgroundImages = new Image[0x100];
        for (int i = 0; i < levels.length; ++i) {
            Thread.yield();
            // Progress spreads 0..300 over the image groups. With 3 groups it goes 100, 200, 300.
            setLoadProgress((i + 1) * 300 / levels.length);
            addImageRef(levels[i]);
            loadAllImages();
            Image staging = null;
            for (int o = 0; o < saveData.length; ++o) {
                int id = saveData[o] & 0xff;
                short cmdOffset;
                if ((cmdOffset = bonusValues2[id]) != -1) {
                    int cmd = cmdOffset & 0xffff;
                    if (null == backgroundImages[id]) {
                        // One staging image is reused until a tile draws into it successfully. A
                        // failed draw leaves it for the next tile and its slot empty, to be
                        // retried with the next group.
                        if (null == staging)
                            staging = Image.createImage(ammo2, animIndex);
                        if (drawSpriteCommands(staging.getGraphics(), cmd, -getSpriteX(cmd), -getSpriteY(cmd), 8)) {
                            backgroundImages[id] = staging;
                            staging = null;
                        }
                    }
                }
            }
            releaseImage(levels[i]);
        }
        Thread.yield();
        // Tile sizes are stored pre-scaled by 16. The shifts are their base-2 exponents, rounded
        // up.
        tileWidth = file.readInt() << 4;
        tileHeight = file.readInt() << 4;
        shiftX = ceilLog2(tileWidth);
        shiftY = ceilLog2(tileHeight);
        byte layerCount;
        ghostPositions = new int[layerCount = file.readByte()];
        ghostStates = new int[layerCount];
        layerWidths = new short[layerCount];
        layerHeights = new short[layerCount];
        fileChunks = new byte[layerCount][];
        for (int i = 0; i < layerCount; ++i) {
            short posX = file.readShort();
            short posY = file.readShort();
            ghostPositions[i] = posX << 16;
            ghostStates[i] = posY << 16;
            layerWidths[i] = file.readShort();
            layerHeights[i] = file.readShort();
            // A layer of zero width or height gets no chunk and keeps a null entry.
            if (layerWidths[i] > 0 && layerHeights[i] > 0) {
                fileChunks[i] = new byte[layerWidths[i] * layerHeights[i]];
                file.readFully(fileChunks[i]);
            }
        }
    }

    private static void unloadLevel() {
        backgroundImages = null;
        saveData = null;
        bonusValues2 = null;
        fileChunks = null;
        ghostPositions = null;
        ghostStates = null;
        layerWidths = null;
        layerHeights = null;
    }

    private static void drawTileLayer(Graphics g, int layerIx) {
        switch (layerIx) {
            case 0: {
                // The visible tile range comes from the clip rectangle and is clamped to the map.
                // One extra column and row cover partially visible tiles.
                int tx0 = Math.max(0, (g.getClipX() - bgScrollX) / ammo2);
                int ty0 = Math.max(0, (g.getClipY() - animBase) / animIndex);
                int tx1 = Math.min(lastKey, tx0 + (g.getClipWidth() + ammo2 - 1) / ammo2 + 1);
                int ty1 = Math.min(mapRows, ty0 + (g.getClipHeight() + animIndex - 1) / animIndex + 1);
                short x0 = bgScrollX, y0 = animBase;
                int index, x = x0 + tx0 * ammo2, y;
                for (int ty = ty0; ty < ty1; ty++) {
                    index = ty * lastKey + tx0;
                    x = x0 + tx0 * ammo2;
                    y = y0 + ty * animIndex;
                    for (int tx = tx0; tx < tx1; tx++) {
                        int value = saveData[index] & 0xff;
                        if (backgroundImages[value] != null) {
                            // Anchor 20 is TOP|LEFT.
                            g.drawImage(backgroundImages[value], x, y, 20);
                        } else {
                            try {
                                g.drawImage(backgroundImages[value], x, y, 20);
                            } catch (Exception e) {
                                // A missing image is painted as a black 16x16 square.
                                g.setColor(0);
                                g.fillRect(x, y, 16, 16);
                            }
                        }
                        index++;
                        x += ammo2;
                    }
                }
                break;
            }
        }
    }

    public static int getLayerTile(int tx, int ty) {
        if (tx >= 0 && ty >= 0 && tx < layerWidths[0] && ty < layerHeights[0]) {
            return fileChunks[0][ty * layerWidths[0] + tx];
        }
        // Cells outside layer 0 read as code 1, which isTileBlocked treats as solid.
        return 1;
    }

    public static void setLayerTile(int tx, int ty, int value) {
        if (tx < 0 || ty < 0 || tx >= layerWidths[0] || ty >= layerHeights[0]) {
            return;
        }
        fileChunks[0][ty * layerWidths[0] + tx] = (byte) value;
    }

    private static void replaceTile(int prev, int newVal) {
        for (int i = 0; i < fileChunks[0].length; i++)
            if (fileChunks[0][i] == prev)
                fileChunks[0][i] = (byte) newVal;
    }

    private static void stampLayer(int index) {
        if (index >= fileChunks.length) return;
        // Layer positions are 16.16 fixed point, and shifting by the tile-size exponent turns them
        // into cell coordinates. The copy is not clipped, so the stamped rectangle must fit inside
        // layer 0.
        int cox = ghostPositions[index] >> shiftX;
        int coy = ghostStates[index] >> shiftY;
        int w = layerWidths[index];
        int h = layerHeights[index];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++)
                fileChunks[0][(y + coy) * layerWidths[0] + x + cox] = fileChunks[index][y * layerWidths[index] + x];
        }
    }

    public static boolean isTileBlocked(int px, int py) {
        if (px < 0 || py < 0 || px >= layerWidths[0] || py >= layerHeights[0]) {
            routeSpeed = 2;
            return true;
        }
        routeSpeed = fileChunks[0][py * layerWidths[0] + px];
        // routeSpeed keeps the code of the last probed tile, and 2 for outside the map. Codes 1, 3
        // and 4 always block, 5 blocks only while debugOverlay is set, and 2 blocks unless
        // audioMuted is set. Every other code is passable.
        switch (routeSpeed) {
            case 1:
            case 3:
            case 4:
                return true;
            case 5:
                return debugOverlay;
            case 2:
                return !audioMuted;
        }
        return false;
    }

    private static int[][] readRoute(DataInputStream file) throws IOException {
        int[][] r = new int[file.readByte()][5];
        for (int i = 0; i < r.length; ++i) {
            // Each point is {x, y, height, cumulative length, marker}, with x and y in 16.16.
            // Height is never read from the file, so it stays 0.
            r[i][0] = file.readShort() << 16;
            r[i][1] = file.readShort() << 16;
            r[i][4] = file.readUnsignedByte();
        }
        computeRouteLengths(r);
        return r;
    }

    private static void computeRouteLengths(int[][] route) {
        int dist = 0;
        boolean backward = false;
        // route[0][3] stays 0 and each later point holds the cumulative length up to it. After a
        // point marked 100, every following point repeats the same length.
        for (int i = 1; i < route.length; ++i) {
            // from a point marked 100 on, the distance no longer grows
            if (100 == route[i][4])
                backward = true;
            if (!backward) {
                subVec2(deltaBuf, route[i], route[i - 1]);
                dist += vecLength(deltaBuf);
            }
            route[i][3] = dist;
        }
    }

    public static void moveAlongRoute(int[] out, int[][] route, int target) {
        for (int i = 1; i < route.length; ++i) {
            // This picks the first segment whose end reaches target. A target past the total
            // length leaves out untouched.
            if (target <= route[i][3]) {
                lerpVec2(out, route[i - 1], route[i], route[i - 1][3], route[i][3], target);
                return;
            }
        }
    }

    public static int distanceAlongRoute(int[][] route, int target) {
        for (int i = 1; i < route.length; ++i) {
            if (target <= route[i][3]) {
                subVec2(anchorX, route[i], route[i - 1]);
                return vecAngle(anchorX);
            }
        }
        // Integer.MIN_VALUE is the result when target lies past the last point.
        return 0x80000000;
    }

    public static int routeTotalLength(int[][] route) {
        return route[route.length - 1][3];
    }

    public static int[][] getRoute(int at) {
        if (at >= 0 && at < routes.length) {
            return routes[at];
        }
        return null;
    }

    public static void positionOnRoute(int[][] route, int distance, int[] pos) {
        // This interpolates straight between the first and last points only, ignoring intermediate
        // points.
        int last = route.length - 1;
        int total = routeTotalLength(route);
        Unit2.scratchA[0] = route[0][0];
        Unit2.scratchA[1] = route[0][1];
        Unit2.scratchB[0] = route[last][0];
        Unit2.scratchB[1] = route[last][1];
        lerpVec2(pos, Unit2.scratchA, Unit2.scratchB, 0, total, distance);
    }

    private static void drawDashedSegment(Graphics g, int[] a, int[] b, int phase) {
        int ax = a[0] >> 16;
        // The screen y is ground y minus height, both in 16.16 before the shift.
        int ay = a[1] - a[2] >> 16;
        int bx = b[0] >> 16;
        int by = b[1] - b[2] >> 16;
        int dx = Math.abs(bx - ax);
        int dy = Math.abs(by - ay);
        int sx = sign(bx - ax);
        int sy = sign(by - ay);
        // Markers are 6 px apart and the offset cycles with phase. For example, phase 1024 gives
        // (1024 >> 7) % 6 = 2. Each loop runs only when its divisor is positive, so a zero-length
        // segment draws nothing.
        int phase2 = (phase >> 7) % 6;
        if (dx > dy) {
            for (int i = phase2; i < dx; i += 6) {
                int px = ax + sx * i;
                int py = ay + sy * i * dy / dx;
                g.drawLine(px, py - 1, px, py + 1);
                g.drawLine(px - 1, py, px + 1, py);
            }
        } else {
            for (int i = phase2; i < dy; i += 6) {
                int px = ax + sx * i * dx / dy;
                int py = ay + sy * i;
                g.drawLine(px, py - 1, px, py + 1);
                g.drawLine(px - 1, py, px + 1, py);
            }
        }
    }

    private static void drawRoute(Graphics g, int[][] route) {
        int[][] r;
        if (route != null) {
            r = route;
        } else {
            if (shownRoute == -1) return;
            r = routes[shownRoute];
        }
        // A route taken from shownRoute skips its first segment. A route that is passed in is drawn
        // whole.
        for (int i = route == null ? 1 : 0; i < r.length - 1; ++i)
            drawDashedSegment(g, r[i], r[i + 1], getStepWait());
    }

    private static void loadObjectTable(DataInputStream file) throws IOException {
        collisionGrid = new int[file.readShort()][8];
        for (int i = 0; i < collisionGrid.length; ++i) {
            collisionGrid[i][0] = file.readInt();
            collisionGrid[i][1] = file.readInt();
            collisionGrid[i][2] = file.readInt();
            collisionGrid[i][3] = file.readInt();
            collisionGrid[i][4] = file.readShort();
            collisionGrid[i][5] = file.readShort();
            collisionGrid[i][6] = file.readInt();
            collisionGrid[i][7] = file.readInt();
        }
    }

    private static void loadObjects(DataInputStream file) throws IOException {
        // hitBoxes starts as the identity mapping and is later overwritten as a sort buffer.
        actors = new Unit2[file.readUnsignedByte()];
        hitBoxes = new int[actors.length];
        flashing = isCurrentMissionLocked();
        cameraMinX = -1;
        firstActor = -1;
        hudCol = 0;
        for (int i = 0; i < actors.length; ++i) {
            int typeId = file.readUnsignedByte();
            // stats[0] of the type row picks the actor kind. The row array is shared by all actors
            // of that type.
            Unit2 o = createObject(collisionGrid[typeId][0]);
            actors[i] = o;
            o.subtype = typeId;
            o.uid = i;
            o.stats = collisionGrid[typeId];
            o.screenX = file.readShort();
            o.screenY = file.readShort();
            o.variant = file.readShort();
            o.pathId = file.readByte();
            hitBoxes[i] = i;
        }
        // The first actor in the file is always the player.
        player = actors[0];
        "Objects loaded: ".concat(String.valueOf(actors.length));
        routes = new int[file.readShort()][][];
        for (int i = 0; i < routes.length; ++i) {
            routes[i] = readRoute(file);
        }
        "Routes loaded: ".concat(String.valueOf(routes.length));
        int actives = 0;
        // Globals are reset before any initState, so state set up by one actor is not wiped by a
        // later reset.
        Unit2.resetGlobals();
        for (int i = 0; i < actors.length; ++i) {
            actors[i].initState();
            if (actors[i].hasFlags(8, 0))
                actives++;
        }
        // Two passes size activeIndices exactly to the actors flagged 8.
        activeIndices = new int[actives];
        int jx = 0;
        for (int i = 0; i < actors.length; ++i) {
            if (actors[i].hasFlags(8, 0)) {
                activeIndices[jx++] = i;
            }
        }
        player.setSelected(true);
    }

    private static void clearObjects() {
        routes = null;
        player = null;
        actors = null;
        hitBoxes = null;
        activeIndices = null;
    }

    public static void linkObject(int ix) {
        if (cameraMinX == -1) {
            firstActor = ix;
            cameraMinX = ix;
            hudCol++;
            return;
        }
        // cameraMinX is the list head, firstActor the tail and hudCol the member count. Without
        // flashing, actors are just appended at the tail in call order.
        if (!flashing) {
            actors[firstActor].nextIndex = ix;
            actors[ix].prevIndex = firstActor;
            firstActor = ix;
            hudCol++;
            return;
        }
        if (ix < cameraMinX) {
            actors[cameraMinX].prevIndex = ix;
            actors[ix].nextIndex = cameraMinX;
            cameraMinX = ix;
            hudCol++;
            return;
        }
        if (ix > firstActor) {
            actors[firstActor].nextIndex = ix;
            actors[ix].prevIndex = firstActor;
            firstActor = ix;
            hudCol++;
            return;
        }
        int lx;
        // When flashing is set, the list stays sorted by actor index (uid equals the index given
        // in loadObjects). The tail and head shortcuts above skip this walk. An index already in
        // the list is found here and returns without changing hudCol.
        for (lx = cameraMinX; lx != -1; lx = actors[lx].nextIndex)
            if (ix <= actors[lx].uid) {
                break;
            }
        if (lx == ix) return;
        if (lx == -1) {
            actors[firstActor].nextIndex = ix;
            actors[ix].prevIndex = cameraMinX;
            firstActor = ix;
        } else {
            if (actors[lx].prevIndex != -1)
                actors[actors[lx].prevIndex].nextIndex = ix;
            actors[ix].prevIndex = actors[lx].prevIndex;
            actors[ix].nextIndex = lx;
            actors[lx].prevIndex = ix;
        }
        hudCol++;
    }

    public static void unlinkObject(int ix) {
        Unit2 o = actors[ix];
        if (o.nextIndex != -1 || o.prevIndex != -1)
            --hudCol;
        if (ix == cameraMinX) {
            cameraMinX = o.nextIndex;
        }
        if (ix == firstActor) {
            firstActor = o.prevIndex;
        }
        if (o.nextIndex != -1) {
            actors[o.nextIndex].prevIndex = o.prevIndex;
        }
        if (o.prevIndex != -1) {
            actors[o.prevIndex].nextIndex = o.nextIndex;
        }
        o.nextIndex = -1;
        o.prevIndex = -1;
    }

    private static void broadcastEvent(int event) {
        // nextIndex is read after tick returns, so an actor that unlinks itself inside tick leaves
        // nextIndex at -1 and ends the walk there.
        for (int i = cameraMinX; i != -1; i = actors[i].nextIndex)
            actors[i].tick(event);
    }

    private static void drawObjects(Graphics g, int layer) {
        // hitBoxes is reused as a scratch buffer of linked indices. It holds one slot per actor,
        // so n never exceeds its length. The XOR swap always works on two distinct slots.
        if (2 == layer) { /* bubble sort the linked objects by altitude */
            int n = 0;
            for (int i = cameraMinX; i != -1; i = actors[i].nextIndex)
                hitBoxes[n++] = i;
            boolean swapped = true;
            while (swapped) {
                swapped = false;
                for (int i = 0; i < n - 1; ++i) {
                    if (actors[hitBoxes[i]].altitude > actors[hitBoxes[i + 1]].altitude) {
                        hitBoxes[i] ^= hitBoxes[i + 1];
                        hitBoxes[i + 1] ^= hitBoxes[i];
                        hitBoxes[i] ^= hitBoxes[i + 1];
                        swapped = true;
                    }
                }
            }
            // Only linked actors with stats[7] == 4 draw here, in rising altitude order, so higher
            // ones paint over lower ones.
            for (int i = 0; i < n; ++i)
                if (actors[hitBoxes[i]].stats[7] == 4)
                    actors[hitBoxes[i]].paint(g);
            return;
        }
        if (0 == layer) {
            // Layer 0 ignores the linked list and paints every actor with stats[7] == 1 in array
            // order.
            for (int i = 0; i < actors.length; ++i)
                if (actors[i].stats[7] == 1)
                    actors[i].paint(g);
            return;
        }
    }

    private static Unit2 createObject(int kind) {
        return new Unit2(kind);
    }

    public static Unit2 findObjectByKind(int kind) {
        for (int i = 0; i < actors.length; i++) {
            Unit2 a;
            // Only actors that report not available are matched here, while findNearestObject
            // matches available ones.
            if (!(a = actors[i]).isAvailable())
                if (a.kind == kind)
                    return a;
        }
        return null;
    }

    public static Unit2 findObjectByType(int type) {
        for (int i = 0; i < actors.length; ++i) {
            Unit2 o;
            if (!(o = actors[i]).isAvailable()) {
                if (o.subtype == type)
                    return o;
            }
        }
        return null;
    }

    private static Unit2 findNearestObject(int type, int distanceInPx) {
        int bestDist = Integer.MAX_VALUE;
        Unit2 result = null;
        for (int i = 0; i < actors.length; ++i) {
            Unit2 a;
            if ((a = actors[i]).subtype == type)
                if (a.isAvailable()) {
                    // distanceInPx is used as the index of the actor to measure from.
                    int dist = actors[distanceInPx].distanceTo(actors[i]);
                    if (dist < bestDist) {
                        bestDist = dist;
                        result = actors[i];
                    }
                }
        }
        return result;
    }

    private static void initDisplayScale() {
        // Lines per 48 px. For example, a 16 px font gives 3.
        comboTimer = 48 / getFontHeight(0);
    }

    private static void resetUi() {
        clearDialogs();
    }

    private static boolean isDialogOpen() {
        if (cachedObjects == null) return false;
        // Slot 4 is the override flag set in insertDialog.
        return (Boolean) cachedObjects[4];
    }

    private static void clearDialogs() {
        cachedObjects = null;
        currentList = null;
        commandTimer = 0;
        dialogPriority = 0;
        commandQueue.removeAllElements();
    }

    private static void insertDialog(int at, TextBlock step, TextBlock body, int duration, boolean override) {
        // Entry layout: 0 step, 1 duration, 2 body, 3 unused, 4 override flag, 5 allWon at insert
        // time.
        Object[] entry = new Object[6];
        entry[0] = step;
        entry[2] = body;
        entry[1] = new Integer(duration);
        entry[4] = new Boolean(override);
        entry[5] = new Boolean(allWon);
        commandQueue.insertElementAt(entry, at);
    }

    private static void addDialog(TextBlock command, TextBlock detail, int duration) {
        insertDialog(commandQueue.size(), command, detail, duration, false);
    }

    private static void enqueueCommand(TextBlock head, TextBlock tail, int initialPage) {
        int index;
        // timed entries stay ahead of the untimed ones
        for (index = 0; index < commandQueue.size() && ((Boolean)((Object[])commandQueue.elementAt(index))[4]).booleanValue(); ++index) {
        }
        GameCanvas3.insertDialog(index, head, tail, initialPage, true);
        // When a dialog is showing and the newest entry has flag [4] false, the timer is zeroed so
        // the next advanceQueue drops the current dialog and takes the front of the queue.
        if (null != cachedObjects && !((Boolean)((Object[])commandQueue.lastElement())[4]).booleanValue()) {
            GameCanvas3.commandTimer = 0;
        }
    }

    private static boolean isQueueEmpty() {
        return commandQueue.isEmpty();
    }

    private static boolean isCurrentTimed() {
        if (cachedObjects == null) {
            return false;
        }
        return (Boolean)cachedObjects[4];
    }

    /**
     * Drives the dialog queue; call once per frame with the elapsed time. A commandTimer of 0 means
     * the current entry is over, so the next queued entry is pulled in. Entries whose flag [4] is
     * true get Integer.MAX_VALUE, which never counts down, so they stay until a key or
     * enqueueCommand sets the timer to 0. Other entries last 2000 time units. Returns true while
     * such a held entry is showing.
     */
    private static boolean advanceQueue(int elapseTime) {
        if (0 == commandTimer) {
            cachedObjects = null;
            currentList = null;
            dialogPriority = 0;
            if (!commandQueue.isEmpty()) {
                cachedObjects = (Object[])commandQueue.firstElement();
                commandQueue.removeElementAt(0);
                commandTimer = GameCanvas3.isCurrentTimed() ? Integer.MAX_VALUE : 2000;
            }
        }
        if (commandTimer == Integer.MAX_VALUE) {
            return true;
        }
        // Clamped at 0 so that the next call switches entries instead of going negative.
        commandTimer = Math.max(0, commandTimer - elapseTime);
        return false;
    }

    /**
     * Returns true when the key was consumed by a held dialog. Key 0 scrolls up, key 2 scrolls
     * down, keys 4 and 7 page down or dismiss at the last page, and key 8 clears every dialog.
     */
    private static boolean handleSoftKey(int keyCode) {
        if (!GameCanvas3.isCurrentTimed() || null == currentList) {
            return false;
        }
        switch (keyCode) {
            case 0: {
                if (dialogPriority <= 0) break;
                --dialogPriority;
                break;
            }
            case 2: {
                if (dialogPriority + comboTimer >= currentList.size()) break;
                ++dialogPriority;
                break;
            }
            case 4: 
            case 7: {
                System.out.println("soft1 message");
                if (DemoMode.isEnabled() && DemoMode.isOver()) {
                    try {
                        // Exceptions from the platform request are ignored so the exit below still
                        // runs.
                        midlet.platformRequest(DemoMode.label);
                    }
                    catch (Exception exception) {}
                    GameCanvas3.requestExit();
                } else if (dialogPriority + comboTimer < currentList.size()) {
                    ++dialogPriority;
                } else {
                    commandTimer = 0;
                }
                messageAcknowledged = true;
                break;
            }
            case 8: {
                System.out.println("soft2 message");
                if (DemoMode.isEnabled() && DemoMode.isOver()) {
                    GameCanvas3.requestExit();
                    break;
                }
                // Key 8 does nothing when the last page is visible and nothing else is queued.
                if (dialogPriority + comboTimer >= currentList.size() && GameCanvas3.isQueueEmpty()) break;
                GameCanvas3.clearDialogs();
            }
        }
        return true;
    }

    private static void paintMenu2(Graphics g) {
        try {
            if (cachedObjects == null) {
                return;
            }
            boolean bl = (Boolean)cachedObjects[4];
            boolean bl2 = (Boolean)cachedObjects[5];
            int startIndex = dialogPriority;
            int iconId = bl ? (bl2 ? 838 : 836) : 839;
            int descriptionInset = bl2 ? 11 : 0;
            int descriptionInset2 = bl ? 109 : 120 + descriptionInset;
            int listInset = bl ? 103 : 135 + descriptionInset;
            int n4;
            if ((n4 = ((Integer)cachedObjects[1]).intValue()) == -1) {
                n4 = 840;
            }
            int n5 = allCleared && !bl ? -252 : 0;
            int n6 = bl ? 115 : 179;
            int lineX = listInset + descriptionInset;
            int lineY = bl ? 257 : 257 + n5;
            if (n4 == -1) {
                lineX = listInset - 23;
                n6 = 225;
            }
            Vector lines = (Vector)cachedObjects[3];
            if (null == lines) {
                // The body is wrapped to width n6 once and cached in slot [3], so later frames
                // reuse the same lines.
                cachedObjects[3] = lines = GameCanvas3.wrapText((TextBlock)cachedObjects[2], 0, n6);
            }
            int n7 = lines.size();
            int rowHeight = GameCanvas3.getFontHeight(0);
            // A 48-pixel text area, so a 12-pixel font gives 4 rows.
            comboTimer = 48 / rowHeight;
            if (n4 != -1) {
                GameCanvas3.drawSprite(g, n4, 18, 277 + n5);
            }
            if (-1 != iconId) {
                GameCanvas3.drawSprite(g, iconId, descriptionInset2 + descriptionInset, 281 + n5);
            }
            if (cachedObjects[0] != null) {
                GameCanvas3.drawText((TextBlock)cachedObjects[0], 0, descriptionInset2 + descriptionInset, 251, 3);
            }
            int end = Math.min(startIndex + comboTimer, n7);
            int n10 = startIndex;
            while (n10 < end) {
                GameCanvas3.drawText((TextBlock)lines.elementAt(n10), 0, lineX, lineY + (n10 - startIndex) * rowHeight, 17);
                ++n10;
            }
            if (bl) {
                if (n7 > comboTimer) {
                    // The bar offset maps the scroll position onto 0..40 px. With 10 lines and 4
                    // visible, scroll 3 gives 3 * 40 / 6 = 20. It only runs when n7 >
                    // comboTimer, so the divisor is never zero.
                    GameCanvas3.drawScrollBar(g, 166 + descriptionInset, 261 + n5, 6, 40, startIndex * 40 / (n7 - comboTimer));
                    if (DemoMode.isEnabled() && DemoMode.isOver()) {
                        GameCanvas3.drawHeaders(g, GameCanvas3.getTextSlot(226), GameCanvas3.getTextSlot(225));
                    } else if (startIndex + comboTimer < n7) {
                        GameCanvas3.drawHeaders(g, GameCanvas3.getTextSlot(23), GameCanvas3.getTextSlot(34));
                    } else {
                        GameCanvas3.drawHeaders(g, GameCanvas3.getTextSlot(22), null);
                    }
                }
                if (DemoMode.isEnabled() && DemoMode.isOver()) {
                    GameCanvas3.drawHeaders(g, GameCanvas3.getTextSlot(226), GameCanvas3.getTextSlot(225));
                } else {
                    boolean bl3 = startIndex + comboTimer >= n7;
                    TextBlock textBlock = bl3 ? GameCanvas3.getTextSlot(22) : GameCanvas3.getTextSlot(23);
                    // On the last page with an empty queue only the left label is shown, matching
                    // case 8 of handleSoftKey, which does nothing in that state.
                    TextBlock textBlock2 = bl3 & GameCanvas3.isQueueEmpty() ? null : GameCanvas3.getTextSlot(34);
                    GameCanvas3.drawHeaders(g, textBlock, textBlock2);
                }
            }
            // Set only after a paint has finished; handleSoftKey ignores keys while this is null,
            // so keys do nothing until the held dialog has been drawn once.
            currentList = lines;
            return;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    private static boolean updatePauseState() {
        GameCanvas3.gameRunning = !muted;
        // Selection 40 leaves cacheBuffer as it is; any other selection shows the pause menu only
        // while paused.
        switch (pauseSelection) {
            case 40: {
                break;
            }
            default: {
                GameCanvas3.cacheBuffer = muted ? pauseMenu : null;
                break;
            }
        }
        return muted;
    }

    private static boolean setPaused(boolean pause) {
        if (DemoMode.isEnabled() && !pause) {
            System.out.println("resume timer demo");
            DemoMode.setPaused(false);
        }
        // The lock only refuses pausing; resuming always goes through. The demo timer above is
        // resumed before this check.
        if (pause && GameCanvas3.pauseLocked) {
            return false;
        }
        GameCanvas3.muted = pause;
        pauseSelection = -1;
        if (!GameCanvas3.muted) {
            GameCanvas3.restoreMenu();
        } else {
            GameCanvas3.saveMenu();
            pauseMenu = bufferB;
            if (DemoMode.isEnabled()) {
                // In demo mode, value 41 in the pause menu is replaced with 38, and the demo timer
                // is stopped while paused.
                pauseMenu = GameCanvas3.replaceValue(pauseMenu, 41, 38);
                System.out.println("..pause timer");
                DemoMode.setPaused(true);
            }
            GameCanvas3.loadTileSet();
        }
        GameCanvas3.clearKeyState();
        GameCanvas3.repaintScreen();
        bonusTimer2 = 13;
        return true;
    }

    private static boolean onPauseKey(int keyCode) {
        System.out.println(new StringBuffer().append("ScenePausekeypressed ").append(keyCode).toString());
        // Keys 8, 9 and 10 pause. Other keys only report the current pause state.
        if (keyCode == 8 || keyCode == 9 || keyCode == 10) {
            return GameCanvas3.setPaused(true);
        }
        return muted;
    }

    private static void snapViewport() {
        GameCanvas3.focusOn(GameCanvas3.player.uid, 0);
        int n = GameCanvas3.activePuzzleIndex();
        // Snaps the player to the middle of a two-tile cell measured from the layer origin. With
        // tileWidth 16, origin 0 and x 50: 50 % 32 = 18, so x becomes 50 - 18 + 16 = 48.
        int n2 = (GameCanvas3.player.pos[0] - GameCanvas3.ghostPositions[n]) % (GameCanvas3.tileWidth << 1);
        int n3 = (GameCanvas3.player.pos[1] - GameCanvas3.ghostStates[n]) % (GameCanvas3.tileHeight << 1);
        GameCanvas3.player.pos[0] = GameCanvas3.player.pos[0] - n2 + GameCanvas3.tileWidth;
        GameCanvas3.player.pos[1] = GameCanvas3.player.pos[1] - n3 + GameCanvas3.tileHeight;
        GameCanvas3.player.syncScreen();
        targetTile = Integer.MIN_VALUE;
        GameCanvas3.tileDirection = GameCanvas3.directionIndex(GameCanvas3.cellAt(GameCanvas3.player.pos[0], GameCanvas3.player.pos[1]));
        Unit2.setIdleAllowed(true);
        Unit2.setAutoHeal(true);
        GameCanvas3.setDifficulty(0);
    }

    private static void resetHover() {
        targetTile = Integer.MIN_VALUE;
        Unit2 found;
        // Only when the player's lastTile is 0: a pickup (kind 18) that the landing player touches
        // is collected.
        if (GameCanvas3.player.lastTile == 0 && null != (found = GameCanvas3.player.spawnChild(GameCanvas3.player.screenX, GameCanvas3.player.screenY, GameCanvas3.player.stats[2], 0, 0)) && 18 == found.kind) {
            found.collect();
        }
    }

    /**
     * Always returns false. State 0 moves to 1 on its first tick. State 5 follows the current
     * route, and the remaining states hop.
     */
    private static boolean updateScroll(int elapseTime) {
        int n;
        switch (difficulty) {
            case 0: {
                difficulty = 1;
                break;
            }
            case 5: {
                n = GameCanvas3.interpolate(0, GameCanvas3.player.pos[2], 0, GameCanvas3.ballVy, GameCanvas3.ballVy - GameCanvas3.ballVx);
                GameCanvas3.player.pos[2] = n;
                // Distance is moveSpeed per 1000 time units. Clamping to ballVy makes the
                // equality test below fire exactly once, at the end of the route.
                GameCanvas3.ballVx += GameCanvas3.player.moveSpeed * elapseTime / 1000;
                if (GameCanvas3.ballVx > GameCanvas3.ballVy) {
                    GameCanvas3.ballVx = GameCanvas3.ballVy;
                }
                GameCanvas3.moveAlongRoute(GameCanvas3.player.pos, GameCanvas3.obstacleMap, GameCanvas3.ballVx);
                GameCanvas3.player.syncScreen();
                if (GameCanvas3.ballVx == GameCanvas3.ballVy) {
                    GameCanvas3.player.setMode(0);
                    GameCanvas3.finishRoute();
                }
                break;
            }
            default: {
                if (0 == GameCanvas3.tileDirection) {
                    GameCanvas3.updateRouteMove(elapseTime);
                    break;
                }
                GameCanvas3.advanceRoute();
            }
        }
        return false;
    }

    /**
     * Only accepted while the player is on the ground between hops (tileDirection 0) and not
     * already following a route (difficulty 4 or less).
     */
    private static boolean tryPlaceRoute(int keyCode) {
        if (GameCanvas3.tileDirection != 0 || difficulty > 4) {
            return false;
        }
        targetTile = Unit2.angleForDirection(keyCode);
        if (targetTile == Integer.MIN_VALUE) {
            return false;
        }
        GameCanvas3.obstacleMap = GameCanvas3.findPatterns(GameCanvas3.remapDirection(keyCode));
        // The end point is shifted by the same offset startRoute will apply, so the tile test
        // checks where the route will actually end. A layer tile of 1 rejects the move.
        int n = GameCanvas3.obstacleMap[GameCanvas3.obstacleMap.length - 1][0];
        int n2 = GameCanvas3.obstacleMap[GameCanvas3.obstacleMap.length - 1][1];
        int n3 = GameCanvas3.player.pos[0] - GameCanvas3.obstacleMap[0][0];
        int n4 = GameCanvas3.player.pos[1] - GameCanvas3.obstacleMap[0][1];
        if (GameCanvas3.getLayerTile(n + n3 >> GameCanvas3.shiftX, n2 + n4 >> GameCanvas3.shiftY) == 1) {
            targetTile = Integer.MIN_VALUE;
            return false;
        }
        GameCanvas3.startRoute(GameCanvas3.obstacleMap);
        return true;
    }

    private static void advanceRoute() {
        switch (difficulty) {
            case 1: {
                difficulty = 4;
                break;
            }
            case 4: {
                GameCanvas3.addEffect(GameCanvas3.currentSpeed(), GameCanvas3.player.pos, null);
                GameCanvas3.startRoute(GameCanvas3.patternsAt(GameCanvas3.player.pos[0], GameCanvas3.player.pos[1]));
                GameCanvas3.player.applyTick(5);
            }
        }
    }

    /**
     * Hop cycle. State 1 launches a hop with a speed of 4587520 (70.0 in 16.16) and heals 2
     * points, capped at stats[4]. State 4 applies gravity until the player lands.
     */
    private static void updateRouteMove(int elapseTime) {
        int n;
        switch (difficulty) {
            case 1: {
                GameCanvas3.verticalSpeed = 4587520;
                difficulty = 4;
                GameCanvas3.player.setMode(4);
                GameCanvas3.player.hitPoints = Math.min(GameCanvas3.player.hitPoints + 2, GameCanvas3.player.stats[4]);
                GameCanvas3.advancePuzzleTile();
                if (!GameCanvas3.isSoundPlaying(24)) {
                    GameCanvas3.requestSound(24);
                    break;
                }
                break;
            }
            case 4: {
                n = GameCanvas3.fixedAddRatio(0, elapseTime, 1000);
                // gravity in 16.16 fixed point
                GameCanvas3.verticalSpeed += GameCanvas3.fixedMul(-3276800, n);
                GameCanvas3.player.pos[2] += GameCanvas3.fixedMul(GameCanvas3.verticalSpeed, n);
                // On landing, a move chosen in the air with tryPlaceRoute starts its route.
                // Otherwise the state goes back to 1 and the next tick hops again.
                if (GameCanvas3.player.pos[2] < 0) {
                    GameCanvas3.player.pos[2] = 0;
                    if (targetTile != Integer.MIN_VALUE) {
                        GameCanvas3.startRoute(GameCanvas3.obstacleMap);
                    } else {
                        difficulty = 1;
                    }
                }
                GameCanvas3.player.syncScreen();
            }
        }
    }

    /**
     * Rewrites the points of newRoute in place so that its first point lands on the player. For
     * player (100,40) and a route starting at (10,10), (90,30) is added to every point. Callers
     * must pass an array that may be modified.
     */
    private static void startRoute(int[][] newRoute) {
        GameCanvas3.ballVx = 0;
        GameCanvas3.obstacleMap = newRoute;
        GameCanvas3.ballVy = GameCanvas3.routeTotalLength(newRoute);
        // The starting vertical speed is the negated current height, whatever the player's height
        // is when the route begins.
        GameCanvas3.verticalSpeed = - GameCanvas3.player.pos[2];
        GameCanvas3.player.setMode(3);
        int n = GameCanvas3.player.pos[0] - newRoute[0][0];
        int n2 = GameCanvas3.player.pos[1] - newRoute[0][1];
        int n3 = 0;
        while (n3 < newRoute.length) {
            newRoute[n3][0] = newRoute[n3][0] + n;
            newRoute[n3][1] = newRoute[n3][1] + n2;
            ++n3;
        }
        direction[0] = newRoute[newRoute.length - 1][0] - newRoute[0][0];
        direction[1] = newRoute[newRoute.length - 1][1] - newRoute[0][1];
        GameCanvas3.player.pos[3] = GameCanvas3.vecAngle(direction);
        difficulty = 5;
        // The sound is requested only for the first route started while routesStarted was zero.
        if (GameCanvas3.routesStarted++ == 0 && !GameCanvas3.isSoundPlaying(12)) {
            GameCanvas3.requestSound(12);
        }
    }

    private static void finishRoute() {
        GameCanvas3.resetHover();
        GameCanvas3.setState(-1);
        // Uses division here where tryPlaceRoute shifts by shiftX. The two agree when tile
        // sizes are powers of two.
        switch (GameCanvas3.getLayerTile(GameCanvas3.player.pos[0] / GameCanvas3.tileWidth, GameCanvas3.player.pos[1] / GameCanvas3.tileHeight)) {
            case 9: {
                GameCanvas3.setState(0);
                break;
            }
            default: {
                GameCanvas3.focusOn(GameCanvas3.player.uid, 0);
            }
        }
    }

    private static void initShootingScene() {
        // 7864320 and 10485760 are 120 and 160 px in 16.16.
        GameCanvas3.crosshairX = 7864320;
        GameCanvas3.crosshairY = 10485760;
        GameCanvas3.player.setMode(0);
        GameCanvas3.alpha = GameCanvas3.findNearestObject(1, GameCanvas3.player.uid).uid;
        GameCanvas3.fireCooldown = 0;
        GameCanvas3.resetTimers();
        GameCanvas3.bulletSerial = 0;
        int n = 0;
        while (n < GameCanvas3.hitIds.length) {
            GameCanvas3.hitIds[n] = -1;
            GameCanvas3.hitCounts[n] = -1;
            ++n;
        }
        GameCanvas3.keyMap[0] = 10;
        GameCanvas3.keyMap[1] = 10;
        GameCanvas3.keyMap[2] = 10;
        GameCanvas3.shotOffsets[0] = 0;
        GameCanvas3.shotOffsets[1] = 10;
        GameCanvas3.shotOffsets[2] = 20;
        GameCanvas3.shotRanges[0] = 750;
        GameCanvas3.shotRanges[1] = 1500;
        GameCanvas3.shotRanges[2] = 3000;
        Unit2 shooter = GameCanvas3.actors[GameCanvas3.alpha];
        int n2 = shooter.stats[1] + shooter.mode;
        GameCanvas3.shootAnimLength = GameCanvas3.animationIds[n2];
        GameCanvas3.aimTargetId = -1;
        GameCanvas3.shotsFired = 0;
        GameCanvas3.chargeTime = -1;
        Unit2 item = GameCanvas3.findObjectByType(42);
        if (item != null) {
            GameCanvas3.itemId = item.uid;
            // The item reappears after 10000 to 19999 time units. This countdown runs only while
            // the item is not available.
            GameCanvas3.itemTimer = 10000 + GameCanvas3.randomBelow(10000);
        } else {
            GameCanvas3.itemId = -1;
        }
        GameCanvas3.computeBounds();
        GameCanvas3.setDifficulty(1);
        GameCanvas3.setWaiting(true);
    }

    private static void endShootingScene() {
        GameCanvas3.actors[GameCanvas3.alpha].setMode(0);
        GameCanvas3.setLevel(GameCanvas3.computeScore());
        GameCanvas3.setBonus(GameCanvas3.shotsFired);
        GameCanvas3.setWaiting(false);
    }

    /**
     * Limits the crosshair so its sprite stays inside a 240 by 303 area once the draw offsets are
     * added back in paintCrosshair.
     */
    private static void computeBounds() {
        int n = GameCanvas3.getSpriteWidth(683) >> 1;
        int n2 = GameCanvas3.getSpriteHeight(683) >> 1;
        GameCanvas3.crosshairMaxX = 240 - n - GameCanvas3.unitBase;
        GameCanvas3.crosshairMinX = n - GameCanvas3.unitBase;
        GameCanvas3.crosshairMaxY = 303 - n2 - GameCanvas3.unitScaledSeven;
        GameCanvas3.crosshairMinY = n2 - GameCanvas3.unitScaledSeven;
    }

    private static boolean updateShooting(int elapseTime) {
        if (GameCanvas3.itemId != -1 && !GameCanvas3.actors[GameCanvas3.itemId].isAvailable()) {
            GameCanvas3.itemTimer -= elapseTime;
            if (GameCanvas3.itemTimer <= 0) {
                GameCanvas3.resetTimeout();
            }
        }
        if (GameCanvas3.actors[GameCanvas3.alpha].modeTimer >= GameCanvas3.shootAnimLength) {
            GameCanvas3.actors[GameCanvas3.alpha].setMode(0);
        }
        // -1 means no charge is in progress. startCharge sets it to 0, and shooting or a cooldown
        // release sets it back to -1.
        if (GameCanvas3.chargeTime >= 0) {
            GameCanvas3.chargeTime += elapseTime;
        }
        GameCanvas3.fireCooldown = Math.max(0, GameCanvas3.fireCooldown - elapseTime);
        GameCanvas3.moveCrosshair(elapseTime);
        GameCanvas3.updateTimers(elapseTime);
        return false;
    }

    private static boolean moveCrosshair(int elapseTime) {
        int n2 = Unit2.headingFromKeys();
        // Integer.MIN_VALUE from readInput means no direction is held. The speed 6553600 is 100 px
        // per 1000 time units in 16.16, so 50 units move the crosshair 5 px (327680).
        int n3 = Integer.MIN_VALUE == n2 ? 0 : 6553600 * elapseTime / 1000;
        int n4 = GameCanvas3.fixedMul(n3, GameCanvas3.cosFixed(n2));
        int n5 = GameCanvas3.fixedMul(n3, GameCanvas3.sinFixed(n2));
        GameCanvas3.crosshairX += n4;
        GameCanvas3.crosshairY += n5;
        // The bounds are kept in pixels, so they are shifted into 16.16 before clamping.
        GameCanvas3.crosshairX = Math.max(GameCanvas3.crosshairMinX << 16, Math.min(GameCanvas3.crosshairMaxX << 16, GameCanvas3.crosshairX));
        GameCanvas3.crosshairY = Math.max(GameCanvas3.crosshairMinY << 16, Math.min(GameCanvas3.crosshairMaxY << 16, GameCanvas3.crosshairY));
        int n6 = GameCanvas3.getSpriteWidth(683) >> 1;
        Unit2 target;
        // Kinds 2, 16, 17 and 23 can always be aimed at. Kind 21 can be aimed at only when its
        // mode is not 0.
        if ((target = GameCanvas3.findActor((GameCanvas3.crosshairX >> 16) - GameCanvas3.getCameraOffsetX(), (GameCanvas3.crosshairY >> 16) - GameCanvas3.getCameraOffsetY(), n6 << 16, 8, 3)) != null && (target.kind == 2 || target.kind == 16 || target.kind == 17 || target.kind == 23 || target.kind == 21 && target.mode != 0)) {
            GameCanvas3.aimTargetId = target.uid;
        } else {
            GameCanvas3.aimTargetId = -1;
        }
        return false;
    }

    private static void paintCrosshair(Graphics g) {
        if (difficulty < 1) {
            return;
        }
        int n2 = (GameCanvas3.crosshairX >> 16) + GameCanvas3.unitBase;
        int n3 = (GameCanvas3.crosshairY >> 16) + GameCanvas3.unitScaledSeven;
        if (GameCanvas3.aimTargetId == -1) {
            GameCanvas3.drawSprite(g, 683, n2, n3);
        } else {
            GameCanvas3.drawSprite(g, 684, n2, n3);
        }
        if (GameCanvas3.chargeTime > 1500) {
            GameCanvas3.drawSprite(g, 819, 220, 20);
        } else if (GameCanvas3.chargeTime > 1000) {
            GameCanvas3.drawSprite(g, 818, 220, 20);
        } else if (GameCanvas3.chargeTime >= 0) {
            GameCanvas3.drawSprite(g, 817, 220, 20);
        }
        GameCanvas3.drawCounter(g, null);
    }

    private static boolean startCharge(int keyCode) {
        if (keyCode != 4) {
            return false;
        }
        GameCanvas3.chargeTime = 0;
        return true;
    }

    private static boolean releaseCharge(int keyCode) {
        if (keyCode != 4) {
            return false;
        }
        // A release during the cooldown throws the charge away instead of queueing a shot.
        if (GameCanvas3.fireCooldown > 0) {
            GameCanvas3.chargeTime = -1;
            return true;
        }
        GameCanvas3.shoot();
        return true;
    }

    /**
     * Tracks repeated hits in four slots chosen by the low two bits of uid, so uids 5 and 9 share
     * slot 1 and replace each other. countdown is updated only on a repeat hit: a second hit on
     * the same uid sets it to 2.
     */
    public static void recordHit(int uid) {
        if (uid == -1) {
            return;
        }
        int slot = uid & 3;
        if (GameCanvas3.hitIds[slot] == uid) {
            GameCanvas3.countdown = ++GameCanvas3.hitCounts[slot];
            return;
        }
        GameCanvas3.hitIds[slot] = uid;
        GameCanvas3.hitCounts[slot] = 1;
    }

    /**
     * level % 3 picks one of the three tiers set up in initShootingScene. When no free bullet
     * object of type 4 exists, the shot is silently lost.
     */
    public static void fireBullet(int originSlot, int targetSlot, int[] targetPos, int level, int serial) {
        GameCanvas3.direction[0] = targetPos[0] - GameCanvas3.actors[originSlot].pos[0];
        GameCanvas3.direction[1] = targetPos[1] - GameCanvas3.actors[originSlot].pos[1];
        int n = GameCanvas3.approxHypot(GameCanvas3.direction[0], GameCanvas3.direction[1]);
        Unit2 bullet = GameCanvas3.findObjectByType(4);
        if (null == bullet) {
            return;
        }
        bullet.launchAt(originSlot, GameCanvas3.vecAngle(GameCanvas3.direction), n, level, GameCanvas3.shotRanges[level % 3], GameCanvas3.keyMap[level % 3], GameCanvas3.shotOffsets[level % 3], 458752, targetSlot, serial);
    }

    /**
     * Charge tiers: more than 1500 gives level 2, more than 1000 gives level 1, otherwise level 0.
     * The same thresholds pick the gauge sprite in paintCrosshair.
     */
    private static void shoot() {
        ++GameCanvas3.shotsFired;
        GameCanvas3.fireCooldown = 1000;
        int n = 0;
        if (GameCanvas3.chargeTime > 1500) {
            n = 2;
        } else if (GameCanvas3.chargeTime > 1000) {
            n = 1;
        }
        // Checks the target's kind again at firing time. Unlike moveCrosshair, kind 21 is accepted
        // here whatever its mode.
        if (GameCanvas3.aimTargetId != -1 && ((GameCanvas3.actors[GameCanvas3.aimTargetId].kind != 2 && GameCanvas3.actors[GameCanvas3.aimTargetId].kind != 16 && GameCanvas3.actors[GameCanvas3.aimTargetId].kind != 21 && GameCanvas3.actors[GameCanvas3.aimTargetId].kind != 17 && GameCanvas3.actors[GameCanvas3.aimTargetId].kind != 23 ? 0 : 1) == 0)) {
            GameCanvas3.aimTargetId = -1;
        }
        // Converts the crosshair from screen pixels to world coordinates, then back to 16.16 for
        // fireBullet.
        int n2 = - GameCanvas3.getCameraOffsetX() + (GameCanvas3.crosshairX >> 16);
        int n3 = - GameCanvas3.getCameraOffsetY() + (GameCanvas3.crosshairY >> 16);
        GameCanvas3.aimPoint[0] = n2 << 16;
        GameCanvas3.aimPoint[1] = n3 << 16;
        fireBullet(GameCanvas3.alpha, GameCanvas3.aimTargetId, GameCanvas3.aimPoint, n, GameCanvas3.bulletSerial++);
        GameCanvas3.actors[GameCanvas3.alpha].setMode(5);
        GameCanvas3.actors[GameCanvas3.alpha].modeTimer = 0;
        GameCanvas3.chargeTime = -1;
    }

    private static void resetTimeout() {
        GameCanvas3.itemTimer = 10000 + GameCanvas3.randomBelow(10000);
        if (GameCanvas3.itemId != -1 && GameCanvas3.activityPending) {
            GameCanvas3.actors[GameCanvas3.itemId].respawnOnPath();
            GameCanvas3.playClip(10);
            return;
        }
    }

    /**
     * Zero shots gives 0 to avoid dividing by zero. With a mission target of 8, 10 shots and a
     * spawnCount of 0, the score is 100 * 8 / 10 = 80.
     */
    private static int computeScore() {
        if (GameCanvas3.shotsFired == 0) {
            return 0;
        }
        return 100 * GameCanvas3.getCurrentMissionTarget() / (GameCanvas3.shotsFired + Unit2.spawnCount);
    }

    private static void initBonusScene() {
        if (GameCanvas3.bonusLevel == 0) {
            GameCanvas3.bonusLevel = 1;
        }
        GameCanvas3.bonusDelay = 3000;
        GameCanvas3.attackCooldown = 0;
        GameCanvas3.bonusCooldown = 0;
        GameCanvas3.bonusAimTarget = -1;
        GameCanvas3.bonusState = 0;
        GameCanvas3.bonusActor = GameCanvas3.findNearestObject(6, GameCanvas3.player.uid).uid;
        GameCanvas3.findNearestObject(7, GameCanvas3.player.uid).setMode(1);
        GameCanvas3.player.setMode(0);
        GameCanvas3.bonusCursorX = 7864320;
        GameCanvas3.bonusCursorY = 10485760;
        GameCanvas3.bonusVisible = true;
        GameCanvas3.resetTimers();
        GameCanvas3.setDifficulty(2);
        GameCanvas3.setWaiting(true);
    }

    private static void endBonusScene() {
        GameCanvas3.findNearestObject(7, GameCanvas3.player.uid).setMode(0);
        GameCanvas3.setLevel(GameCanvas3.computeAccuracy());
        GameCanvas3.setBonus(GameCanvas3.attackCooldown);
        GameCanvas3.setWaiting(false);
    }

    private static boolean updateBonus(int elapseTime) {
        GameCanvas3.updateTimers(elapseTime);
        if (GameCanvas3.bonusCooldown > 0) {
            GameCanvas3.bonusCooldown -= elapseTime;
        }
        GameCanvas3.bonusVisible = true;
        // The cursor is visible unless flashToggle was set since the last update, and the flag is
        // consumed here.
        GameCanvas3.bonusVisible = !GameCanvas3.flashToggle;
        GameCanvas3.flashToggle = false;
        switch (GameCanvas3.bonusState) {
            case 0: {
                GameCanvas3.updateBonusTimer(elapseTime);
                break;
            }
            case 1: {
                GameCanvas3.updateBonusAim(elapseTime);
            }
        }
        return false;
    }

    private static void updateBonusTimer(int elapseTime) {
        if (GameCanvas3.bonusDelay > 0) {
            GameCanvas3.bonusDelay -= elapseTime;
            if (GameCanvas3.bonusDelay <= 0) {
                GameCanvas3.spawnBonusTarget();
                GameCanvas3.bonusState = 1;
            }
        }
    }

    private static void updateBonusAim(int elapseTime) {
        if (GameCanvas3.bonusTargetId != -1 && 0 == (GameCanvas3.actors[GameCanvas3.bonusTargetId].flags & 1)) {
            // The cursor step is 3840 per time unit in 16.16, so 1000 units move about 58.6 px.
            // Only one direction applies per tick, in the order left, right, up, down.
            int n = 60 * elapseTime << 6;
            int n2 = GameCanvas3.getSpriteWidth(683) >> 1;
            int n3 = GameCanvas3.getSpriteHeight(683) >> 1;
            int n4 = GameCanvas3.bonusCursorX;
            int n5 = GameCanvas3.bonusCursorY;
            if (GameCanvas3.flags[3]) {
                GameCanvas3.bonusCursorX = Math.max(n2 << 16, GameCanvas3.bonusCursorX - n);
            } else if (GameCanvas3.flags[1]) {
                GameCanvas3.bonusCursorX = Math.min((240 - n2) << 16, GameCanvas3.bonusCursorX + n);
            } else if (GameCanvas3.flags[0]) {
                GameCanvas3.bonusCursorY = Math.max(n3 << 16, GameCanvas3.bonusCursorY - n);
            } else if (GameCanvas3.flags[2]) {
                GameCanvas3.bonusCursorY = Math.min((305 - n3) << 16, GameCanvas3.bonusCursorY + n);
            }
            int n6 = (GameCanvas3.bonusCursorX >> 16) - GameCanvas3.getCameraOffsetX() + 0;
            int n7 = (GameCanvas3.bonusCursorY >> 16) - GameCanvas3.getCameraOffsetY() + 10;
            int n8 = GameCanvas3.getLayerTile((n6 << 16) / GameCanvas3.tileWidth, (n7 << 16) / GameCanvas3.tileHeight);
            // A move onto layer tile 1 is undone and the aim is cleared.
            if (n8 == 1) {
                GameCanvas3.bonusCursorX = n4;
                GameCanvas3.bonusCursorY = n5;
                GameCanvas3.bonusAimTarget = -1;
            }
            Unit2 target;
            if ((target = GameCanvas3.findActor(n6, n7, n2 << 16, 0, 3)) != null) {
                if (target.kind != 2 && target.kind != 16 && target.kind != 23 && target.kind != 17) {
                    GameCanvas3.bonusAimTarget = -1;
                    return;
                }
                GameCanvas3.bonusAimTarget = target.uid;
                return;
            }
            GameCanvas3.bonusAimTarget = -1;
            return;
        }
        // Once the target is gone or its flag bit 1 is set, the scene waits another 3000 units
        // before the next spawn.
        GameCanvas3.bonusState = 0;
        GameCanvas3.bonusTargetId = -1;
        GameCanvas3.bonusDelay = 3000;
    }

    private static void paintBonus(Graphics g) {
        if (GameCanvas3.bonusState == 1) {
            if (GameCanvas3.bonusAimTarget == -1) {
                GameCanvas3.drawSprite(g, 683, GameCanvas3.bonusCursorX >> 16, GameCanvas3.bonusCursorY >> 16);
            } else {
                GameCanvas3.drawSprite(g, 684, GameCanvas3.bonusCursorX >> 16, GameCanvas3.bonusCursorY >> 16);
            }
        }
        GameCanvas3.drawCounter(g, null);
    }

    private static boolean onBonusKey(int keyCode) {
        switch (keyCode) {
            case 4: {
                switch (GameCanvas3.bonusState) {
                    case 1: {
                        if (GameCanvas3.aimAndFire(GameCanvas3.bonusAimTarget)) {
                            GameCanvas3.bonusAimTarget = -1;
                        }
                        GameCanvas3.bonusState = 0;
                        GameCanvas3.bonusDelay = 3000;
                        return false;
                    }
                    default: {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Reuses a pooled type-53 object and places it at the current route point with full hit
     * points. It returns false and changes nothing when none is free.
     */
    private static boolean spawnBonusTarget() {
        Unit2 target = GameCanvas3.findObjectByType(53);
        if (null == target) {
            return false;
        }
        int[] nArray = GameCanvas3.currentRoute();
        target.pos[0] = nArray[0];
        target.pos[1] = nArray[1];
        target.syncScreen();
        // Clears flag bits 2 and 4 left over from the object's previous use.
        target.flags &= ~2;
        target.flags &= ~4;
        target.hitPoints = target.stats[4];
        target.counter = 0;
        target.targetUid = -1;
        target.setSelected(true);
        target.setMode(0);
        GameCanvas3.bonusTargetId = target.uid;
        GameCanvas3.onSceneEvent(0, target.uid, 0);
        ++GameCanvas3.attackCooldown;
        return true;
    }

    //Mira a unidade selecionada no ponto indicado ou no alvo informado
    private static boolean aimAndFire(int actorref)
    {
        // The timer is rearmed even when no unit is aimed.
        aimTimer = 3000;
        if (bonusTargetId == -1)
        {
            return false;
        }
        Unit2 aimed = actors[bonusTargetId];
        int ihat[] = currentRoute();

        // If a unit is found near the second point of the launched unit's route, the call ends
        // with true and no goal is set.
        if (null != findActor(ihat[0], ihat[1], aimed.stats[2], 8, 3))
        {
            return true;
        }
        aimed.flags |= 4;

        // bonusCursorX and bonusCursorY are 16.16. The whole-pixel part is shifted by the camera and 10 pixels
        // down, then turned back into 16.16 for the goal.
        int x = ((bonusCursorX >> 16) - getCameraOffsetX()) + 0;
        int y = ((bonusCursorY >> 16) - getCameraOffsetY()) + 10;

        x = x << 16;
        y = y << 16;
        Unit2.scratchF[0] = x;
        Unit2.scratchF[1] = y;
        if (actorref != -1)
        {
            aimed.assignTarget(actorref);
        }
        else
        {
            aimed.setGoal(Unit2.scratchF);
        }
        aimed.setSelected(true);

        return true;
    }

    /**
     * This is the second point ([1]) of the launched unit's route.
     */
    private static int[] currentRoute()
    {
        return routes[actors[bonusActor].pathId][1];
    }

    private static int computeAccuracy()
    {
        if (attackCooldown == 0)
        {
            return 0;
        }
        // This is a percentage, guarded only against attackCooldown being zero. For example,
        // target 6, attackCooldown 8 and spawnCount 2 give 60.
        return getCurrentMissionTarget() * 100 / (attackCooldown + Unit2.spawnCount);
    }

    private static void startLevel2()
    {
        anchorActor = -1;
        player.setMode(0);
        actors[bonusActor].setSelected(false);
        // Pressure starts at 20.0, midway in its 0 to 40.0 swing, and rises at 80.0 per second.
        pressure = 0x140000;
        pressureStep = 0x500000;
        // retreatActor and resetPlayerActor put the launched unit back at this saved spot.
        savedX = player.pos[0];
        savedY = player.pos[1];
        resetTimers();
        exitDelay = -1;
        setTowerHold(false);
        playClip(1);
        bonusActive = true;
        // These are restored when state 5 ends in updateState2.
        savedScrollX = scrollX;
        savedScrollY = scrollY;
        savedZoom = zoom;
    }

    private static void resetPlayerActor()
    {
        Unit2 actor3 = actors[bonusActor];
        // -3 is ~2, so only bit 2 is cleared. The same pattern clears 0x40 with -65 and 0x100 with
        // -257.
        actor3.flags &= -3;
        actor3.setMode(0);
        actor3.pos[0] = savedX;
        actor3.pos[1] = savedY;
        actor3.hitPoints = actor3.stats[4];
        setDifficulty(0);
    }

    private static void retreatActor()
    {
        Unit2 actor3 = actors[bonusActor];
        actor3.flags &= -3;
        actor3.setMode(0);
        actor3.hitPoints = actor3.stats[4];
        actor3.setSelected(false);
        // With an anchor, both the player and the launched unit move to it. Otherwise the unit
        // returns to the saved spot and the player follows.
        if (anchorActor != -1)
        {
            player.setPosFrom(actors[anchorActor].pos);
            player.syncScreen();
            actors[bonusActor].setPosFrom(actors[anchorActor].pos);
        }
        else
        {
            actor3.pos[0] = savedX;
            actor3.pos[1] = savedY;
            player.setPosFrom(actor3.pos);
        }
        focusOnSprite(bonusActor, 0, 0, -50);
    }

    private static boolean updateState2(int dt)
    {
        switch (difficulty)
        {
            default:
                break;

            case 2:
                // This uses the same 60.0 per second as the base launch speed; reaching zero ends
                // the flight through destroyActor.
                actors[bonusActor].moveSpeed -= (dt * 0x3c0000) >> 10;

                if (actors[bonusActor].moveSpeed <= 0)
                {
                    destroyActor();
                }
                break;

            // dt is in milliseconds and >>10 divides by 1024, close to one second. With the step
            // at 0x500000 (80.0 per second), 100 ms adds 512000, about 7.8. The product fits in an
            // int only while dt stays under 410.
            case 4:
                //A forca oscila entre 0 e 0x280000
                pressure += (pressureStep * dt) >> 10;

                if (pressure > 0x280000)
                {
                    pressure = 0x280000;
                    pressureStep = -pressureStep;
                }

                if (pressure < 0)
                {
                    pressure = 0;
                    pressureStep = -pressureStep;
                }
                break;

            case 5:
                if (player.mode == 11)
                {
                    break;
                }

                // Selects the launched unit on the frame where the player's mode timer would reach
                // zero.
                if (player.modeTimer - dt <= 0)
                {
                    actors[bonusActor].setSelected(true);
                }

                updateTimers(dt);
                if (!steerPlayer(dt))
                {
                    // This is only armed when not already counting, so the 500 ms are not
                    // restarted on every frame after steering ends. startLevel2 leaves it at -1.
                    if (exitDelay <= 0)
                    {
                        exitDelay = 500;
                    }
                }

                if (exitDelay > 0)
                {
                    exitDelay -= dt;
                    // On expiry the minigame returns to state 1 and the scroll and zoom saved by
                    // startLevel2 come back.
                    if (exitDelay <= 0)
                    {
                        difficulty = 1;
                        retreatActor();
                        scrollX = savedScrollX;
                        scrollY = savedScrollY;
                        zoom = savedZoom;
                        exitDelay = 0;
                    }
                }
                break;
        }
        return false;
    }

    private static boolean handleBackKey(int type)
    {
        // Only event type 4 is handled; every other type is returned as false.
        if (type != 4)
        {
            return false;
        }

        // State 1 waits. Type 4 here moves it to 4, where pressure swings. A second type 4
        // launches and moves it to 5, where the unit is steered. Both changes need player mode 0
        // or 12, but the sound and timer reset in state 1 run regardless.
        switch (difficulty)
        {
            case 1:
                {
                    if (player.mode == 0 || player.mode == 12)
                    {
                        difficulty = 4;
                    }
                    resetTimers();
                    playClip(2);
                    return true;
                }

            case 4:
                if (player.mode == 0 || player.mode == 12)
                {
                    player.pushMode(11);
                    launchActor();
                    actors[bonusActor].setSelected(false);
                    difficulty = 5;
                }
                return true;
        }
        return false;
    }

    private static void paintState2(Graphics g)
    {
        switch (difficulty)
        {
            case 4:
                paintHud(g);
                break;

            case 5:
                drawCounter(g, null);
                break;

            case 1:
                drawSprite(g, 851, 120, 0xa9);
                break;

            default:
                break;
        }
    }

    //Desenha a barra de forca com o marcador na altura correspondente
    private static void paintHud(Graphics g)
    {
        short sprite = getSpriteHeight(821);
        short top = getSpriteHeight(822);
        // Bar height in pixels is proportional to pressure over its 0x280000 maximum. Half
        // pressure on a 60-pixel sprite gives 30.
        int height = (pressure * sprite) / 0x280000;
        int arrowHeight = top >> 1;
        drawClipped(g, 228, 273, 225, 243 - height + sprite, 7, sprite, 820, 821);
        drawSprite(g, 822, 228, 243 - height + sprite - arrowHeight);
    }

    private static void launchActor()
    {
        Unit2 actor3;
        if (anchorActor != -1)
        {
            actor3 = actors[anchorActor];
        }
        else
        {
            actor3 = null;
        }

        Unit2 actor2 = actors[bonusActor];
        if (actor3 != null)
        {
            player.setPosFromUnit(actor3);
        }
        player.setAngle(actor2.pos[3]);
        actor2.setPosFromUnit(player);
        //Gira pi/8 para posicionar a unidade ao lado do jogador
        actor2.pos[3] += 0x6488;
        // Places the unit 20.0 units (0x140000) from the player, then restores the angle so only
        // the position carries the offset.
        setFromAngle(deltaBuf, actor2.pos[3], 0x140000);
        addVec2(actor2.pos, deltaBuf, player.pos);
        actor2.pos[3] -= 0x6488;
        actor2.syncScreen();
        actors[bonusActor].resetRider();
        // Launch speed is 60.0 plus the charged pressure, so it runs from 60.0 to 100.0. State 2
        // takes off 60.0 per second, so the unit stops after roughly one to one and two-thirds
        // seconds.
        actor2.moveSpeed = 0x3c0000 + pressure;
        focusOnSprite(bonusActor, 140, 0, -50);
    }

    private static boolean steerPlayer(int dt)
    {
        Unit2 actor2 = actors[bonusActor];
        // Returning false ends steering, and updateState2 then starts the 500 ms exit delay.
        if (0 != (actor2.flags & 1))
        {
            return false;
        }
        if (2 == actor2.mode)
        {
            return false;
        }
        if (!Unit2.noRideTarget())
        {
            return true;
        }
        int limit = (0x280000 * dt) >> 10;
        copyVec2(deltaBuf, actor2.pos);
        //Com |sen| abaixo de sen(45 graus) as teclas movem no eixo vertical
        if (Math.abs(sinFixed(actor2.pos[3])) < 46340)
        {
            if (flags[0])
            {
                deltaBuf[1] -= limit;
            }
            else if (flags[2])
            {
                deltaBuf[1] += limit;
            }
        }
        else
        if (flags[3])
        {
            deltaBuf[0] -= limit;
        }
        else
        if (flags[1])
        {
            deltaBuf[0] += limit;
        }
        if (actor2.pos[0] == deltaBuf[0] && actor2.pos[1] == deltaBuf[1])
        {
            return true;
        }
        subVec2(enemyY, deltaBuf, player.pos);
        // The step is rejected when the direction from the player to the new spot is more than
        // 0x6488 off the player's facing. The unit keeps its place and steering goes on.
        if (Math.abs(angleDiff(Math.abs(vecAngle(enemyY)), player.pos[3])) > 0x6488)
        {
            return true;
        } else
        {
            copyVec2(actor2.pos, deltaBuf);
            actor2.syncScreen();
            return true;
        }
    }

    /** The launch's brake (true: the unit slows to a stop) or its end at once (false: back to the start). */
    private static void endLaunch(boolean flag)
    {
        if (flag)
        {
            difficulty = 2;
        }
        else
        {
            difficulty = 1;
            destroyActor();
            retreatActor();
        }
    }

    private static void destroyActor()
    {
        actors[bonusActor].moveSpeed = 0;
        actors[bonusActor].setMode(0);
        // Scene event 6 is raised only while the unit's flag 2 is clear.
        if ((actors[bonusActor].flags & 2) == 0)
        {
            onSceneEvent(6, bonusActor, 0);
        }
    }

    //Prepara os tipos de unidade, índices e contadores exibidos para a fase secundária
    private static void initBattle()
    {
        hasBackup = false;
        bonusScore = 0;
        bonusTotal = 0;
        pickWingmen(); //Seleciona as unidades dos tipos 65 e 35 e a unidade que mira
        collectCandidates(); //Guarda ate 12 unidades do tipo 8 ainda indisponiveis
        // spawnParticle spreads offsets across particleSpread*distance, centred on zero. Since particleSpread is
        // twice tan(0x323d), particles stay within plus or minus tan(0x323d) times their range.
        particleSpread = tanFixed(0x323d) << 1;
        keyCount = 0x960000;
        cooldown = -1;
        bombCount = 0;
        lockScreenX = 0x780000;
        lockScreenY = 0xa00000;
        hasFired = false;
        ammo = -1;
        int shipRoute[][] = routes[actors[enemyTimer].pathId];
        // The initial aim follows the first segment of the aiming unit's route. The limits below
        // allow 0x1d999 above and 0x10000 below that heading.
        chestCount = atan2Fixed(shipRoute[1][0] - shipRoute[0][0], shipRoute[1][1] - shipRoute[0][1]);
        aimAngleMax = chestCount + 0x1d999;
        aimAngleMin = chestCount - 0x10000;
        boostTimer = 0;
        // Exactly 25 particles are used, so minimapCells and minimapSeen need at least that many
        // entries.
        for (int i = 0; i < 25; i++)
        {
            spawnParticle(i);
        }

        buildQueue(); //Monta a fila com as unidades de orderCode 3 cujo level coincide com o das unidades escolhidas
        switchEscort();
        resetTimers();
        setDifficulty(1);
        setWaiting(true);
    }

    private static void pickWingmen()
    {
        jumpTimer = -1;
        fallTimer = -1;
        backupActor = -1;
        Unit2 actor3;
        if ((actor3 = findObjectByType(65)) != null)
        {
            actor3.setSelected(true);
            jumpTimer = actor3.uid;
        }
        Unit2 actor2;
        if ((actor2 = findObjectByType(65)) != null)
        {
            actor2.setSelected(true);
            fallTimer = actor2.uid;
        }
        if (jumpTimer == -1)
        {
            Unit2 actor1 = findObjectByType(35);
            actor1.setSelected(true);
            backupActor = actor1.uid;
        }
        if (backupActor != -1)
        {
            // hasBackup is true only when the type 35 unit has level 0.
            hasBackup = actors[backupActor].variant == 0;
        }
        else
        {
            hasBackup = false;
        }
        Unit2 actor;
        if ((actor = findObjectByType(41)) != null)
        {
            escortActor = actor.uid;
            // The escort comes back 10 to 20 s later.
            dashTimer = 10000 + randomBelow(10000);
        }
        else
        {
            escortActor = -1;
        }
        enemyTimer = findNearestObject(12, player.uid).uid;
        actors[enemyTimer].flags |= 0x40;
        actors[enemyTimer].setMode(0);
    }

    private static void buildQueue()
    {
        int count = 0;
        // Queue entries are units with nonzero level and orderCode 3 whose level matches a chosen
        // unit.
        for (int i = 0; i < actors.length; i++)
        {
            if (actors[i].variant == 0 || actors[i].subtype != 3)
            {
                continue;
            }
            if (fallTimer != -1 && actors[fallTimer].variant == actors[i].variant)
            {
                count++;
            }
            else
            if (jumpTimer != -1 && actors[jumpTimer].variant == actors[i].variant)
            {
                count++;
            }
            else
            if (backupActor != -1 && actors[backupActor].variant == actors[i].variant)
            {
                count++;
            }
        }

        // Both passes take an actor once, however many chosen units share its level.
        bulletXs = new int[count];
        for (int i = 0; i < bulletXs.length; i++)
        {
            bulletXs[i] = -1;
        }
        int slot = 0;
        for (int i = 0; i < actors.length; i++)
        {
            if (actors[i].variant == 0 || actors[i].subtype != 3)
            {
                continue;
            }
            if (fallTimer != -1 && actors[fallTimer].variant == actors[i].variant)
            {
                bulletXs[slot++] = actors[i].uid;
            }
            else
            if (jumpTimer != -1 && actors[jumpTimer].variant == actors[i].variant)
            {
                bulletXs[slot++] = actors[i].uid;
            }
            else
            if (backupActor != -1 && actors[backupActor].variant == actors[i].variant)
            {
                bulletXs[slot++] = actors[i].uid;
            }
        }

    }

    private static void collectCandidates()
    {
        candidateCount = 0;
        for (int i = 0; i < actors.length; i++)
        {
            Unit2 actor1;
            if ((actor1 = actors[i]).kind != 8 || actor1.subtype == 40 || actor1.isAvailable())
            {
                continue;
            }
            // There are at most 12 entries, so candidates needs room for that many.
            candidates[candidateCount++] = actor1.uid;
            if (candidateCount >= 12)
            {
                return;
            }
        }

    }

    private static void endBattle()
    {
        actors[enemyTimer].flags &= -65;
        setLevel(getProgressPercent());
        setBonus(bonusTotal);
        setWaiting(false);
        stopCountdown();
    }

    private static boolean updateBattle(int dt)
    {
        updateTimers(dt);
        // With a backup, new units are sent on the 3000 ms timer set by switchEscort. Otherwise a
        // new one is sent once the last thrown unit raises flag 1.
        if (hasBackup)
        {
            climbTimer -= dt;
            if (climbTimer < 0)
            {
                switchEscort();
            }
        }
        else if (ammo != -1 && (actors[ammo].flags & 1) != 0)
        {
            switchEscort();
        }

        bonusScore += dt;
        // bonusScore cycles through 0 to 1000 ms.
        if (bonusScore > 1000)
        {
            bonusScore = 0;
        }

        // Thanks to short-circuit evaluation, dashTimer only counts down while the escort exists
        // and is unavailable.
        if (escortActor != -1 && !actors[escortActor].isAvailable() && (dashTimer -= dt) <= 0)
        {
            respawnEscort();
        }

        if (boostTimer > 0)
        {
            boostTimer -= dt;
        }

        switch (bombCount)
        {
            case 0:
                steerTurret(dt);
                break;

            case 1:
                updateShot(dt);
                break;

            case 2:
                updateLock(dt);
                break;
        }

        // From here on dt is a distance at 60.0 units per second in 16.16. For 100 ms,
        // 0x3c0000*100>>10 is 384000, about 5.9 units.
        dt = (0x3c0000 * dt) >> 10;

        for (int i = 0; i < 25; i++)
        {
            minimapCells[i] -= dt;
            if (minimapCells[i] > 0xa0000)
            {
                // The sideways offset shrinks by the same fraction dt/distance as the range, so
                // each particle drifts along its ray toward the apex. The branch condition keeps
                // the divisor above 0xa0000, so it is never zero.
                minimapSeen[i] = fixedMul(minimapSeen[i], 0x10000 - fixedDiv(dt, minimapCells[i]));
            }
            else
            {
                spawnParticle(i);
            }
        }
        return false;
    }

    private static void paintBattle(Graphics g)
    {
        if (-1 == enemyTimer)
        {
            return;
        }

        // The forward axis (cos, sin) and the perpendicular axis (-sin, cos) turn each particle's
        // range and offset into screen coordinates.
        deltaBuf[0] = cosFixed(chestCount);
        deltaBuf[1] = sinFixed(chestCount);
        enemyY[0] = -sinFixed(chestCount);
        enemyY[1] = cosFixed(chestCount);
        int shipRoute[][] = routes[actors[enemyTimer].pathId];

        g.setColor(boostTimer > 0 ? 0xff0000 : 0xffffff);
        // The origin is the end of the aiming route; index 2 is height, which is subtracted from
        // y.
        g.translate(getCameraOffsetX() + (shipRoute[shipRoute.length - 1][0] >> 16),
                    getCameraOffsetY() + ((shipRoute[shipRoute.length - 1][1] - shipRoute[shipRoute.length - 1][2]) >> 16));
        for (int i = 0; i < 25; i++)
        {
            if (minimapCells[i] > keyCount)
            {
                continue;
            }
            int x = fixedToInt(fixedMul(deltaBuf[0], minimapCells[i]) + fixedMul(enemyY[0], minimapSeen[i]));
            int y = fixedToInt(fixedMul(deltaBuf[1], minimapCells[i]) + fixedMul(enemyY[1], minimapSeen[i]));
            g.drawLine(x, y - 1, x, y + 1);
            g.drawLine(x - 1, y, x + 1, y);
        }

        // Resets the translation to zero, whatever it was before.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        if (2 == bombCount)
        {
            g.translate(getCameraOffsetX(), getCameraOffsetY());
            if (hasFired)
            {
                g.setColor(0xff0000);
            }
            else
            {
                g.setColor(65280);
            }
            drawRoute(g, frames[bonus]);
            g.translate(-getCameraOffsetX(), -getCameraOffsetY());
        }
        if (enemyTimer != -1)
        {
            // Flag 0x40 is dropped only for this paint. The camera shift applies to this call
            // alone, syncScreen recomputes the screen position, and the flag is set back.
            actors[enemyTimer].flags &= -65;
            actors[enemyTimer].screenX += getCameraOffsetX();
            actors[enemyTimer].screenY += getCameraOffsetY();
            actors[enemyTimer].paint(g);
            actors[enemyTimer].syncScreen();
            actors[enemyTimer].flags |= 0x40;
        }
        drawCounter(g, null);
    }

    private static boolean handleFireKey(int type)
    {
        if (4 != type)
        {
            return false;
        }
        switch (bombCount)
        {
            case 0:
                if (-1 == cooldown)
                {
                    return true;
                }
                // The pull starts from the target's current position, and bonusCount measures how
                // far it has come.
                copyVec3(bulletYs, actors[cooldown].pos);
                bonusCount = 0;
                actors[cooldown].setGrabbed(true);
                actors[cooldown].flags &= -257;
                bombCount = 1;
                return true;

            case 2:
                launchShot();
                return true;
        }
        return false;
    }

    private static void launchShot()
    {
        // This counts throws; endBattle passes the total to setBonus.
        bonusTotal++;
        actors[cooldown].setAngle(chestCount);
        actors[cooldown].setMode(3);
        actors[cooldown].pos[2] = 10;
        actors[cooldown].flags &= -257;
        actors[cooldown].moveSpeed = actors[cooldown].stats[6];
        actors[cooldown].setPath(frames[bonus]);
        actors[cooldown].counter = 0;
        // ammo keeps the last thrown unit.
        ammo = cooldown;
        bombCount = 0;
        keyCount = 0x960000;
        cooldown = -1;
        hasFired = false;
        actors[enemyTimer].pushMode(5);
        countdown = 0;
        // This cycles through frames 0 to 3, so frames needs at least 4 entries.
        bonus = (bonus + 1) % 4;
    }

    private static void spawnParticle(int index)
    {
        int distance = randomBelow(0x960000);
        int maxDrift = fixedMul(particleSpread, distance);
        minimapCells[index] = distance;
        minimapSeen[index] = randomBelow(maxDrift) - (maxDrift >> 1);
    }

    //Procura a primeira unidade dentro do alcance e do cone da mira
    private static void findTarget()
    {
        int lastTarget = cooldown;
        cooldown = -1;
        int route[][] = routes[actors[enemyTimer].pathId];
        for (int i = 0; i < actors.length; i++)
        {
            // A target must be available, have flag 2 clear and be within 150.0 of the aiming
            // unit. It must also be either kind 8 in mode 0 or 1, or kind 2 while the boost timer
            // runs. The first match in actor order wins, not the nearest.
            if (!actors[i].isAvailable() ||
                actors[i].kind == 8 &&
                actors[i].mode != 0 &&
                actors[i].mode != 1 ||
                actors[i].kind != 8 &&
                actors[i].kind != 2 ||
                (actors[i].flags & 2) != 0 ||
                actors[i].kind == 2 &&
                boostTimer <= 0 ||
                actors[enemyTimer].distanceTo(actors[i]) > 0x960000)
            {
                continue;
            }
            subVec2(deltaBuf, actors[i].pos, route[route.length - 1]);
            int angle = vecAngle(deltaBuf);
            // The cone half-width is 25722, slightly narrower than 0x6488.
            if (Math.abs(angleDiff(angle, chestCount)) <= 25722)
            {
                cooldown = i;
                break;
            }
        }

        // For an unchanged target, only its mode 1 mark is renewed and the stored screen position
        // is kept. Kind 2 units never have their mode changed here.
        if (cooldown == lastTarget)
        {
            if (cooldown != -1 && actors[cooldown].kind != 2)
            {
                actors[cooldown].setMode(1);
            }
            return;
        }
        if (-1 != lastTarget && actors[lastTarget].kind != 2)
        {
            actors[lastTarget].setMode(0);
        }
        if (-1 != cooldown)
        {
            if (actors[cooldown].kind != 2)
            {
                actors[cooldown].setMode(1);
            }
            // The target's screen position is kept in 16.16 and set only when the lock changes.
            lockScreenX = getCameraOffsetX() + (actors[cooldown].pos[0] >> 16);
            lockScreenY = getCameraOffsetY() + ((actors[cooldown].pos[1] - actors[cooldown].pos[2]) >> 16);
            lockScreenX <<= 16;
            lockScreenY <<= 16;
        }
    }

    private static void steerTurret(int dt)
    {
        if (flags[1])
        {
            // The turn rate is 0xc8f5 per second, clamped to the limits set in initBattle. For
            // non-negative dt, the unsigned shift gives the same result as the signed one in
            // updateLock.
            chestCount = Math.min(aimAngleMax, chestCount + (0xc8f5 * dt >>> 10));
        }
        else
        if (flags[3])
        {
            chestCount = Math.max(aimAngleMin, chestCount - (0xc8f5 * dt >>> 10));
        }
        findTarget();
        if (-1 != cooldown)
        {
            // The lock sound plays on every frame a target is held, not only when the lock
            // changes.
            playClip(27);
        }
        actors[enemyTimer].setAngle(chestCount);
    }

    //Puxa o alvo travado ate a unidade que mira
    private static void updateShot(int dt)
    {
        int shipRoute[][] = routes[actors[enemyTimer].pathId];
        Unit2 actor3;
        (actor3 = actors[cooldown]).faceTowards(shipRoute[shipRoute.length - 1]);
        int distance = approxDistance(actor3.pos, actors[enemyTimer].pos);
        dt = (actors[enemyTimer].stats[6] * dt) >> 10;
        // Kind 2 targets are pulled twice as fast.
        bonusCount += actor3.kind != 2 ? dt : dt << 1;

        // On arrival, kind 2 takes damage equal to its hit points. orderCode 40 grants a boost for
        // stats[5] ms, which makes kind 2 targetable. Anything else moves to phase 2 for throwing.
        if (bonusCount >= distance)
        {
            planRoute();
            bonusCount = distance;
            bombCount = 2;
            actors[enemyTimer].pushMode(7);
            if (actor3.kind == 2)
            {
                actor3.applyHit(actor3.hitPoints);
                addEffect(0, actor3.pos, null);
                bonusCount = 0;
                bombCount = 0;
                keyCount = 0x960000;
                return;
            }
            if (actor3.subtype == 40)
            {
                actor3.setSelected(false);
                bombCount = 0;
                boostTimer = actor3.stats[5];
                keyCount = 0x960000;
                startCountdown(boostTimer);
                playClip(30);
                return;
            }
            playClip(28);
        }
        lerpVec2(actor3.pos, bulletYs, shipRoute[shipRoute.length - 1], 0, distance, bonusCount);
        actor3.syncScreen();
        int tileType = getLayerTile(actor3.tilePos[0], actor3.tilePos[1]);
        // Tiles 1 and 5 end the pull at once by setting progress to the full distance. A kind 8
        // unit on tile 5 is lost and a new one is sent.
        if ((actor3.kind == 2 || actor3.kind == 8) && (tileType == 1 || tileType == 5))
        {
            bonusCount = distance;
        }

        if (actor3.kind == 8 && tileType == 5)
        {
            addEffect(0, actor3.pos, null);
            actor3.setSelected(false);
            bonusCount = 0;
            bombCount = 0;
            keyCount = 0x960000;
            planRoute();
            switchEscort();
            return;
        }

        // This limits drawn particles to the remaining distance, capped at the 150.0 range.
        keyCount = Math.min(0x960000, actor3.distanceToPoint(shipRoute[shipRoute.length - 1]));
    }

    private static void updateLock(int dt)
    {
        if (flags[1])
        {
            chestCount = Math.min(aimAngleMax, chestCount + ((0xc8f5 * dt) >> 10));
        }
        else
        if (flags[3])
        {
            chestCount = Math.max(aimAngleMin, chestCount - ((0xc8f5 * dt) >> 10));
        }
        actors[enemyTimer].setAngle(chestCount);
        planRoute();
    }

    private static int pickNextRoute()
    {
        int keylevel = -1;
        if (fallTimer != -1)
        {
            // With two picked type 65 units, one is chosen by coin flip and put in mode 2. The
            // backup unit is only a fallback and gets no mode change.
            if (randomBelow(2) == 1)
            {
                keylevel = fallTimer;
            }
            else
            {
                keylevel = jumpTimer;
            }
        }
        else
        if (jumpTimer != -1)
        {
            keylevel = jumpTimer;
        }
        if (keylevel != -1)
        {
            actors[keylevel].pushMode(2);
        }
        else
        {
            keylevel = backupActor;
        }
        // Scans the queue from a random start, wrapping round, for a route of the same level. If
        // none is found, the chosen unit's own path is used.
        int index = randomBelow(bulletXs.length);
        int level = actors[keylevel].variant;
        int route = -1;
        for (int i = 0; i < bulletXs.length; i++)
        {
            if (actors[bulletXs[index]].variant == level)
            {
                route = bulletXs[index];
                break;
            }
            index++;
            index %= bulletXs.length;
        }

        if (route != -1)
        {
            return actors[route].pathId;
        }
        else
        {
            return actors[keylevel].pathId;
        }
    }

    private static void switchEscort()
    {
        ammo = -1;
        // Starts at a random candidate and wraps round, taking the first one not yet available. If
        // all are available, nothing is sent and ammo stays -1.
        int candidate = randomBelow(candidateCount);
        int i;
        for (i = 0; i < candidateCount && actors[candidates[candidate]].isAvailable(); i++)
        {
            candidate++;
            candidate %= candidateCount;
        }

        if (i == candidateCount)
        {
            return;
        }
        itemTimer = candidates[candidate];
        Unit2 slot = actors[itemTimer];
        int originalPath = slot.pathId;
        // The path is swapped only for followPath and then restored, so the unit keeps its own
        // pathId. It starts at the first point of the new path.
        slot.pathId = pickNextRoute();
        slot.followPath();
        slot.pathId = originalPath;
        slot.setPosFrom(slot.path[0]);
        slot.syncScreen();
        slot.flags &= -3;
        slot.setMode(0);
        if (hasBackup)
        {
            // With a backup, the unit gets a slow 15.0 speed and a 3000 ms timer. Otherwise it
            // moves at the aiming unit's stats[6] speed.
            slot.moveSpeed = 0xf0000;
            climbTimer = 3000;
        }
        else
        {
            slot.moveSpeed = actors[enemyTimer].stats[6];
        }
        slot.flags |= 0x100;
        slot.setSelected(true);
    }

    private static void respawnEscort()
    {
        dashTimer = 10000 + randomBelow(10000);
        // The timer is rearmed to 10 to 20 s even when nothing resumes.
        if (escortActor == -1 || !activityPending)
        {
            return;
        }
        actors[escortActor].respawnOnPath();
        playClip(29);
    }

    private static void shufflePuzzles() {
        // Tile puzzle k is layer 1 + 5k, as findPuzzleAt counts them.
        puzzleLayerCount = (fileChunks.length + 3) / 5;
        int puzzleCount = 0;
        for (int idx = 0; idx < actors.length; idx++) {
            if (actors[idx].kind == 22 && actors[idx].variant != 0) {
                puzzleCount++;
            }
        }
        solverPieces = new int[puzzleCount];
        pieceTargets = new int[puzzleCount][];
        levelLayouts = new int[puzzleCount][];
        hazardMap = new int[puzzleCount][];
        int puzzleIdx = 0;
        for (int n = 0; n < actors.length; n++) {
            if (actors[n].kind == 22 && actors[n].variant != 0) {
                // The actor's counter records which puzzle slot it owns, in the same order as
                // solverPieces.
                actors[n].counter = puzzleIdx;
                solverPieces[puzzleIdx++] = actors[n].uid;
            }
        }
        for (int p = 0; p < solverPieces.length; p++) {
            int targetCount = 0;
            for (int k = 0; k < actors.length && targetCount < 4; k++) {
                // actors[solverPieces[p]] uses the uid as an index, so this relies on uid matching
                // the actor's position in actors. At most 4 targets are taken per puzzle.
                if (actors[k].subtype == 69 && actors[k].variant == actors[solverPieces[p]].variant) {
                    targetCount++;
                }
            }
            pieceTargets[p] = new int[targetCount];
            levelLayouts[p] = new int[targetCount];
            hazardMap[p] = new int[targetCount];
            int fill = 0;
            for (int k = 0; k < actors.length && fill < 4; k++) {
                if (actors[k].subtype == 69 && actors[k].variant == actors[solverPieces[p]].variant) {
                    pieceTargets[p][fill++] = actors[k].uid;
                }
            }
            // The shift is 1 or 2, never 0. With three targets and shiftA 2, the goals start as
            // [2, 0, 1] before the six random swaps.
            int shiftA = randomBelow(2) + 1;
            int shiftB = randomBelow(2) + 1;
            for (int m = 0; m < levelLayouts[p].length; m++) {
                levelLayouts[p][m] = (m + shiftA) % 3;
                hazardMap[p][m] = (m + shiftB) % 3;
            }
            for (int m = 0; m < 6; m++) {
                int idxA = randomBelow(levelLayouts[p].length);
                int idxB = randomBelow(levelLayouts[p].length);
                int tmp = levelLayouts[p][idxA];
                levelLayouts[p][idxA] = levelLayouts[p][idxB];
                levelLayouts[p][idxB] = tmp;
            }
            for (int m = 0; m < 6; m++) {
                int idxA = randomBelow(hazardMap[p].length);
                int idxB = randomBelow(hazardMap[p].length);
                int tmp = hazardMap[p][idxA];
                hazardMap[p][idxA] = hazardMap[p][idxB];
                hazardMap[p][idxB] = tmp;
            }
            // make sure the start state is not already solved
            int m;
            // This loop stops at the first index where goal and current differ; reaching the end
            // means the shuffle produced an already solved puzzle.
            for (m = 0; m < levelLayouts[p].length && levelLayouts[p][m] == hazardMap[p][m]; m++) {
            }
            if (m == levelLayouts[p].length) {
                for (int n = 0; n < levelLayouts[p].length; n++) {
                    // Each goal is set to one step behind the current value, so every piece
                    // differs. For example, current 0 gives goal 2 and current 1 gives goal 0.
                    levelLayouts[p][n] = (hazardMap[p][n] - 1 + 3) % 3;
                }
            }
            for (int n = 0; n < hazardMap[p].length; n++) {
                int frameIdx = hazardMap[p][n];
                int actorIdx = pieceTargets[p][n];
                actors[actorIdx].setMode(frameIds[frameIdx]);
            }
        }
        for (int p = 0; p < solverPieces.length; p++) {
            for (int k = 0; k < pieceTargets[p].length; k++) {
                new StringBuffer().append("").append(pieceTargets[p][k]).toString();
            }
            for (int k = 0; k < levelLayouts[p].length; k++) {
                new StringBuffer().append("").append(levelLayouts[p][k]).toString();
            }
            for (int k = 0; k < hazardMap[p].length; k++) {
                new StringBuffer().append("").append(hazardMap[p][k]).toString();
            }
        }
    }

    private static void advancePuzzleTile() {
        int puzzleIndex = GameCanvas3.activePuzzleIndex();
        int solverIdx = -1;
        int pieceIdx = -1;
        for (int k = 0; k < solverPieces.length; k++) {
            if (actors[solverPieces[k]].variant == puzzleIndex) {
                solverIdx = k;
                break;
            }
        }
        if (solverIdx == -1) {
            return;
        }
        int[] targets = pieceTargets[solverIdx];
        int playerCellX = player.pos[0] - ghostPositions[puzzleIndex] >> GameCanvas3.shiftX;
        int playerCellY = player.pos[1] - ghostStates[puzzleIndex] >> GameCanvas3.shiftY;
        for (int k = 0; k < targets.length; k++) {
            int actorIdx = targets[k];
            int cellX = actors[actorIdx].pos[0] - ghostPositions[puzzleIndex] >> GameCanvas3.shiftX;
            int cellY = actors[actorIdx].pos[1] - ghostStates[puzzleIndex] >> GameCanvas3.shiftY;
            // Pieces occupy 2x2 cells, so the player and a piece match when they share the same
            // 2x2 block. With no break here, the last matching target is used.
            if (cellX / 2 == playerCellX / 2 && cellY / 2 == playerCellY / 2) {
                pieceIdx = k;
            }
        }
        if (pieceIdx == -1) {
            return;
        }
        playClip(14);
        // Rotation steps 0, 1, 2 and wraps, so a piece at 2 goes back to 0; the new value is then
        // compared against the goal array below.
        hazardMap[solverIdx][pieceIdx] = ++hazardMap[solverIdx][pieceIdx] % 3;
        actors[targets[pieceIdx]].setMode(GameCanvas3.frameIds[hazardMap[solverIdx][pieceIdx]]);
        actors[targets[pieceIdx]].pushMode(GameCanvas3.frameIdsAlt[hazardMap[solverIdx][pieceIdx]]);
        int k;
        for (k = 0; k < hazardMap[solverIdx].length && hazardMap[solverIdx][k] == levelLayouts[solverIdx][k];k++) {}
        if (k == hazardMap[solverIdx].length) {
            requestSound(12);
            onSceneEvent(3, targets[pieceIdx] , 0);
            return;
        }
        onSceneEvent(4, targets[pieceIdx], 0);

    }


    public static int[] getRotations(int puzzle) {
        // This returns the live goal array, so writes through it change the solve check.
        return levelLayouts[puzzle];
    }

    private static void tickCountdown(int ticks) {
        // Move time is counted only while frameCounter is not -1; resetPuzzle sets it to -1.
        if (frameCounter != -1) {
            moveTicks += ticks;
        }
        // Once the timer reaches 0, scrambleCells reloads it from scrambleInterval. If
        // scrambleInterval is 0, cells are re-scrambled on every tick.
        scrambleTimer = Math.max(0, scrambleTimer - ticks);
        if (0 != scrambleTimer) {
            return;
        }
        scrambleCells(false);
    }


    private static void paintPuzzle(Graphics graphics) {
        graphics.setColor(0x00ffff00);
        drawRoute(graphics, null);
        for (int puzzle = 0; puzzle < puzzleLayerCount; puzzle++) {
            int base = 1 + 5 * puzzle;
            int originX = cameraMinXPx - bonusBonus << 16;
            int originY = cameraMinYPx - cameraTileY << 16;
            int worldX = ghostPositions[base] + originX;
            int worldY = ghostStates[base] + originY;
            int pixelWidth = layerWidths[base] << shiftX;
            int pixelHeight = layerHeights[base] << shiftY;
            clipRect[0] = worldX >> 16;
            clipRect[1] = worldY >> 16;
            clipRect[2] = worldX + pixelWidth >> 16;
            clipRect[3] = worldY + pixelHeight >> 16;
            bonusCounts2[0] = 0;
            bonusCounts2[1] = 0;
            // The screen rectangle is 240 x 320, stored as corners; hitRect receives the overlap.
            bonusCounts2[2] = 240;
            bonusCounts2[3] = 320;

            if (rectIntersects(clipRect, bonusCounts2, hitRect)) {
                // The rectangles hold pixels while shiftX includes the 16 fraction bits, so this
                // shift turns pixels into cells. For example, with shiftX 20, a 37 px offset gives
                // cell 37 >> 4 = 2.
                int clipLeft = hitRect[0] - clipRect[0] >> shiftX - 16;
                int clipTop = hitRect[1] - clipRect[1] >> shiftY - 16;
                // The start is rounded down to an even cell so each 2x2 piece is drawn from its
                // top-left cell and never half skipped.
                int startCol = clipLeft - clipLeft % 2;
                int startRow = clipTop - clipTop % 2;
                int endCol = Math.min(hitRect[2] - clipRect[0] >> shiftX - 16, layerWidths[base] - 1);
                int endRow = Math.min(hitRect[3] - clipRect[1] >> shiftY - 16, layerHeights[base] - 1);
                for (int row = startRow; row <= endRow; row += 2) {
                    for (int col = startCol; col <= endCol; col += 2) {
                        byte cell;
                        int cmdIndex;
                        int[] cmds;
                        cmdIndex = (cmds = isPieceCell(cell = fileChunks[base][row * layerWidths[base] + col]) ? glyphIdsB[paletteIndex] : glyphIdsA)[directionIndex(cell)];

                        if (-1 != cmdIndex) {
                            // The glyph is placed at col + 1 and row + 1, the centre of the 2x2
                            // block.
                            drawSprite(graphics, cmdIndex, ghostPositions[base] + (col + 1 << shiftX) >> 16, ghostStates[base] + (row + 1 << shiftY) >> 16);
                        }
                    }
                }
            }
        }
    }

    public static void findPuzzleAt(int x, int y) {
        activePuzzle = -1;
        for (int idx = 1; idx < fileChunks.length; idx += 5) {
            int minY = (ghostStates[idx] >> 16) - 1;
            int minX = ghostPositions[idx] >> 16;
            // Bounds are inclusive on both sides, and the top edge is extended by one pixel.
            int maxX = ghostPositions[idx] + tileWidth * layerWidths[idx] >> 16;
            int maxY = ghostStates[idx] + tileHeight * layerHeights[idx] >> 16;
            if (x >> 16 >= minX && y >> 16 >= minY && x >> 16 <= maxX && y >> 16 <= maxY) {
                // For example, idx 11 gives puzzle 2. activePuzzle stays -1 when no puzzle
                // contains the point.
                activePuzzle = (idx - 1) / 5;
                break;
            }
        }
    }

    /**
     * This is the per-layer base index of the active puzzle, not the puzzle number.
     */
    private static int activePuzzleIndex() {
        return 1 + 5 * activePuzzle;
    }

    private static int puzzleBase(int puzzle) {
        return 1 + 5 * puzzle;
    }

    /**
     * This requires activePuzzle to be set and (x, y) to lie inside that puzzle, since col and row
     * are not range checked.
     */
    private static int cellAt(int x, int y) {
        int puzzle = activePuzzleIndex();
        int dx = x - ghostPositions[puzzle];
        int dy = y - ghostStates[puzzle];
        int col = dx / tileWidth;
        int row = dy / tileHeight;
        return fileChunks[puzzle][row * layerWidths[puzzle] + col];
    }

    private static boolean isPieceCell(int cell) {
        if (4 != (cell & 0x3f) && 5 != (cell & 0x3f)) {
            return false;
        } else {
            return true;
        }
    }

    // rotation is kept in the two top bits of a cell
    private static int rotationOf(int cell) {
        return (cell & 192) >> 6;
    }

    private static int directionIndex(int cell) {
        switch (cell & 0x3f) {
            case 4:
                return cornerOrder[rotationOf(cell)];
            case 5:
                return dirDeltaY[rotationOf(cell)];
            case 9:
                return 0;
            case 10:
                return 1;
            case 11:
                return 2;
            case 12:
                return 3;
            case 13:
                return 4;
            case 30:
                return 6;
            case 31:
                return 5;
            case 32:
                return 8;
            case 33:
                return 7;
            default:
                return 9;
        }
    }

    private static int currentSpeed() {
        return sideMarks[paletteIndex];
    }

    private static int[][] findPatterns(int level) {
        if (4 >= level && 1 <= level) {
            playClip(22);
        }
        // Level 1-4 and 5-8 each play their own clip, even when no route is found below.
        if (8 >= level && 5 <= level) {
            playClip(23);
        }
        // The first actor with orderCode 3 on this level supplies the route; null is returned if
        // there is none.
        for (int k = 0; k < actors.length; k++) {
            if (actors[k].subtype == 3 && actors[k].variant == level) {
                return routes[actors[k].pathId];
            }
        }
        return null;
    }

    private static int[][] patternsAt(int x, int y) {
        // The cell's direction index is passed on as the level number.
        return findPatterns(directionIndex(cellAt(x, y)));
    }

    private static void resetPuzzle() {
        scrambleCells(true);
        moveTicks = 0;
        frameCounter = -1;
    }

    private static int remapDirection(int direction) {
        switch (direction) {
            case 0:
                return 4;
            case 1:
                return 1;
            case 2:
                return 3;
            case 3:
                return 2;
            default:
                return 9;
        }
    }

    private static void scrambleCells(boolean keepCurrent) {
        // Every scramble restarts the countdown.
        scrambleTimer = scrambleInterval;
        for (int idx = 0; idx < puzzleLayerCount; idx++) {
            int base = GameCanvas3.puzzleBase(idx); //5*idx+1
            for (int row = 0; row < layerHeights[base]; row += 2) {
                for (int col = 0; col < layerWidths[base]; col += 2) {
                    byte cell;
                    if (isPieceCell(cell = fileChunks[base][row * layerWidths[base] + col])) {
                        int dir = -1;
                        if (keepCurrent) {
                            // The stored direction is read from the cell right of the top-left
                            // one. The last k whose table entry matches wins.
                            int current = directionIndex(fileChunks[base][row * layerWidths[base] + col + 1]);
                            for (int k = 0; k < cornerOrder.length; k++) {
                                if (cornerOrder[k] == current || dirDeltaY[k] == current) {
                                    dir = k;
                                }
                            }
                        } else {
                            // This tries the rotations after the current one, in order, and keeps
                            // the first that canRotateCell accepts. If every one is blocked, the
                            // loop ends on k = length - 1, which is the current rotation again.
                            for (int k = 0; k < cornerOrder.length && !canRotateCell(dir = (rotationOf(cell) + k + 1) % cornerOrder.length, base, col, row); k++) {
                            }
                        }
                        // -193 is ~0xC0, so only the two rotation bits are replaced. For example,
                        // cell 0x04 with dir 2 becomes 0x84.
                        byte newCell = (byte) (cell & -193 | dir << 6);
                        // A piece spans a 2x2 block of cells, and all four cells must carry the
                        // same byte, because other code reads the piece from any of its cells.
                        fileChunks[base][(row + 0) * layerWidths[base] + (col + 0)] = newCell;
                        fileChunks[base][(row + 0) * layerWidths[base] + (col + 1)] = newCell;
                        fileChunks[base][(row + 1) * layerWidths[base] + (col + 0)] = newCell;
                        fileChunks[base][(row + 1) * layerWidths[base] + (col + 1)] = newCell;
                    }
                }
            }
        }
    }

    private static boolean canRotateCell(int dir, int base, int col, int row) {
        int x = col * tileWidth + ghostPositions[base];
        int y = row * tileHeight + ghostStates[base];
        // The tile two cells away in the direction named by cornerOrder[dir] is checked; tile
        // value 1 blocks the rotation.
        switch (cornerOrder[dir]) {
            case 1:
                x += 2 * tileWidth;
                break;
            case 2:
                x -= 2 * tileWidth;
                break;
            case 3:
                y += 2 * tileHeight;
                break;
            case 4:
                y -= 2 * tileHeight;
                break;
            default:
                break;
        }
        if (getLayerTile(x >> shiftX, y >> shiftY) == 1) {
            return false;
        }
        return true;
    }

    private static void setScrambleInterval(int count) {
        scrambleInterval = count;
    }

    public static Unit2 findActor(int x, int y, int radius, int flags, int mode) {
        // Bit 0 of mode selects the chained search; both searches return the first match or null.
        if ((mode & 1) != 0) {
            return findActorInList(x, y, radius, flags, mode);
        }
        for (int idx = 0; idx < actors.length; idx++) {
            Unit2 unit;
            if ((unit = actors[idx]).hasFlags(flags, mode) && unit.isNear(x, y, radius)) {
                return unit;
            }
        }
        return null;
    }

    private static Unit2 findActorInList(int x, int y, int radius, int flags, int mode) {
        // This walks the chain from firstActor through prevIndex until -1, instead of array order.
        for (int idx = firstActor; idx != -1; idx = actors[idx].prevIndex) {
            Unit2 unit;
            if ((unit = actors[idx]).hasFlags(flags, mode) && unit.isNear(x, y, radius)) {
                return unit;
            }
        }
        return null;
    }

    /**
     * Checks whether the position lies inside the visible screen area.
     */
    private static boolean isInView(int[] pos) {
        int x = pos[0] >> 16;
        int y = pos[1] >> 16;
        int minX = -getCameraOffsetX();
        int minY = -getCameraOffsetY();
        // Position is in 16.16; edges count as visible.
        if (x >= minX && y >= minY && x <= minX + 240 && y <= minY + 320) {
            return true;
        } else {
            return false;
        }
    }


    private static void loadScene() {
        // sceneLoaded makes repeated calls a no-op until unloadScene clears it; it is set only at the
        // end of a full load.
        if (sceneLoaded) {
            return;
        }
        setLoadProgress(0);
        System.out.println("SceneAction_Init()");
        bonusPending = true;
        ladderOpen = true;
        exitRequested = false;
        inputLocked = false;
        godMode = false;
        resetSelection();
        initDisplayScale();
        resetEffects();
        Thread.yield();
        logImageRefs();
        try {
            DataInputStream stream = openIndexedResource("/Levels.bin", levelIndex2);
            int[] missionStart = getMissionStart(levelIndex2);
            int[] missionEvents = getMissionEvents(levelIndex2);
            int[] missionScript = getMissionScript(levelIndex2);
            int[] missionGoals = getMissionGoals(levelIndex2);
            loadLevel(stream, missionStart);
            stream.close();
            Thread.yield();
            for (int k = 0; k < missionEvents.length; k++) {
                addImageRef(missionEvents[k]);
            }
            setLoadProgress(300);
            loadImages(true);
            copyBaseImages();
            // missionScript holds pairs, so its length is expected to be even.
            for (int k = 0; k < missionScript.length; k += 2) {
                ensureImageLoaded(missionScript[k], missionScript[k + 1]);
            }
            if (effectsEnabled) {
                for (int k = 0; k < missionGoals.length; k++) {
                    prepareSound(missionGoals[k]);
                }
            }
            DataInputStream stream1;
            // Object data for a level is stored 27 entries after its level entry.
            loadObjects(stream1 = openIndexedResource("Levels.bin", levelIndex2 + 26 + 1));
            stream1.close();
        } catch (Throwable ignored) {
        }
        shufflePuzzles();
        resetPuzzle();
        Thread.yield();
        resetGame();
        // FIRE still held from the press that chose this level: handleTick swallows its release.
        completed = flags[4];
        clearKeyState();
        // A single 50 ms update runs before the initial save.
        updateGame(50);
        Thread.yield();
        saveGame();
        frameTime = System.currentTimeMillis();
        sceneLoaded = true;
        if (DemoMode.isEnabled()) {
            System.out.println("start demo timer");
            DemoMode.startTimer();
            DemoMode.setPaused(false);
        }
    }

    private static void unloadScene() {
        if (!sceneLoaded) {
            return;
        }
        resetActivity();
        clearObjects();
        unloadLevel();
        resetUi();
        clearSelection();
        resetEffects();
        unloadAllImages();
        for (int k = 0; k < getMissionEvents(levelIndex2).length; k++) {
            releaseImage(getMissionEvents(levelIndex2)[k]);
        }
        logImageRefs();
        for (int k = 0; k < getMissionGoals(levelIndex2).length; k++) {
            releaseSound(getMissionGoals(levelIndex2)[k]);
        }
        stopPlayingSounds();
        sceneLoaded = false;
    }

    private static void updateGame(int delta) {
        // Short-circuit order matters: once one stage reports a lock, the later stages are not run
        // this frame.
        bonusLocked = updatePauseState() || advanceQueue(delta) || updateCurrentState(delta);
        updateFrame(delta);
        // updateFrame always runs, while world updates run only when nothing locked the frame.
        if (!bonusLocked) {
            broadcastEvent(delta);
            updateCamera(delta);
            tickCountdown(delta);
            updateEffects(delta);
            updateCountdown(delta);
        }
    }

    private static void paintScene(Graphics graphics) {
        if (bonusPending) {
            graphics.translate(getCameraOffsetX() - graphics.getTranslateX(), getCameraOffsetY() - graphics.getTranslateY());
            if (ladderOpen) {
                // World layers are clipped to 305 px high; the full 320 px clip is restored for
                // the overlay drawn after.
                graphics.setClip(graphics.getClipX(), graphics.getClipY(), 240, 305);
                // Layers are drawn back to front, so tile layer 2 and its effects cover the
                // objects.
                drawTileLayer(graphics, 0);
                paintPuzzle(graphics);
                paintEffects(graphics, 0);
                drawObjects(graphics, 0);
                drawObjects(graphics, 2);
                drawTileLayer(graphics, 2);
                paintEffects(graphics, 2);
            }
            // The camera translation is undone before screen-space drawing.
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            paintCurrentState(graphics);
            graphics.setClip(graphics.getClipX(), graphics.getClipY(), 240, 320);
            if (ladderOpen) {
                paintScreen(graphics);
            }
            paintMenu2(graphics);
        }
    }

    private static void handleKeyPressed(int key) {
        // Pause, scroll and soft keys take priority. inputLocked blocks only gameplay keys, not
        // the debug keys below.
        if (onPauseKey(key)) {
            return;
        }
        if (checkPendingScroll()) {
            return;
        }
        if (handleSoftKey(key)) {
            return;
        }
        if (!inputLocked) {
            if (handleKey(key)) {
                return;
            }
            if (player.onKeyPress(key)) {
                return;
            }
        }
        if (debugMode) {
            switch (key) {
                case 5:
                    godMode = !godMode;
                    return;
                case 6:
                    spawnTable[levelIndex] = 3;
                    startMission(levelIndex + 1);
                    return;
                case 11:
                    if (!holdArmed) {
                        holdStartMillis = frameTime;
                        holdArmed = true;
                    }
                    return;
                default:
                    break;
            }
        }
    }

    private static void handleKeyReleased(int key) {
        if (debugMode && key == 11 && holdArmed) {
            // Key 11 must be held for more than 1024 ms of frameTime to end the level.
            if (frameTime - holdStartMillis > 1024L) {
                endLevel();
            }
            holdArmed = false;
            return;
        }
        if (!inputLocked) {
            if (handleSecondaryKey(key)) {
                return;
            }
            if (player.onKeyRelease(key)) {
                return;
            }
        }
    }

    private static boolean saveSnapshot() {
        cheatEnabled = true;
        // 6 stat entries and 4 position entries are saved; restoreSnapshot copies the same counts
        // back.
        System.arraycopy(scoreStats, 0, savedScoreStats, 0, 6);
        System.arraycopy(player.pos, 0, savedPlayerPos, 0, 4);
        savedBonusStarted = bonusStarted;
        return true;
    }

    private static void restoreSnapshot() {
        // Nothing is restored until a snapshot has been taken.
        if (!cheatEnabled) {
            return;
        }
        System.arraycopy(savedScoreStats, 0, scoreStats, 0, 6);
        System.arraycopy(savedPlayerPos, 0, player.pos, 0, 4);
        bonusStarted = savedBonusStarted;
        player.setMode(0);
        player.syncScreen();
        resetPuzzle();
    }

    private static void clearSnapshot() {
        cheatEnabled = false;
    }



    private static boolean unlockMenu() {
        int slot;
        int textId;
        if (spawnTable[2] == 1) {
            slot = 2;
            textId = 97;
        } else if (spawnTable[3] == 1) {
            slot = 3;
            textId = 98;
        } else if (spawnTable[4] == 1) {
            slot = 4;
            textId = 99;
        } else {
            return false;
        }
        // Marking the slot 2 means it is offered once; slots are checked in order 2, 3, 4.
        spawnTable[slot] = 2;
        activeMenu = formatWith(getTextSlot(101), getTextSlot(textId));
        return true;
    }

    private static void ensureStarted() {
        if (!isImageLoaded(0)) {
            addImageRef(0);
            loadAllImages();
        }
    }

    private static void paintStats(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        if ((frameDelay == 6 || frameDelay == 5))
        {
            if (isImageLoaded(0))
                drawSprite(graphics, 1090, 120, 160);
            // State 5 waits 8000 ticks with music on and 4000 with it off before playing sound 31
            // and moving to state 2.
            if (frameDelay == 5 && (cursorMode / (musicEnabled ? 8000 : 4000)) >= 1)
            {
                requestSound(31);
                frameDelay = 2;
            }
        } else
        {
            if (frameDelay == 2)
            {
                if (isImageLoaded(0))
                    drawSprite(graphics, 1090, 120, 160);
                drawFrame(graphics, 10, 10, 220, 13, 723967);
                drawText(getTextSlot(214), 0, 120, 16, 3);
            } else
            {
                drawPanel(graphics, getTextSlot(103));
            }
            drawFrame(graphics, 9, 39, 221, 254, 5478310);
            int y = 58;
            int x1 = 11;
            int x2 = 229;
            // each bit of energyLevel enables one row of the statistics table
            if ((energyLevel & 4) != 0)
            {
                drawText(getTextSlot(105), 0, x1, y, 6);
                drawText(new TextBlock(formatTime(statCount, true, true)), 0, x2, y, 10);
                y += 13;
            }
            // The bonus row also stays hidden while its value is 0, even with the bit set.
            if ((energyLevel & 0x100) != 0 && scoreStats[3] != 0)
            {
                drawText(confirmBox, 0, x1, y, 6);
                drawText(new TextBlock((new StringBuffer()).append("").append(scoreStats[3]).toString()), 0, x2, y, 10);
                y += 13;
            }
            if ((energyLevel & 0x10) != 0)
            {
                drawText(getTextSlot(107), 0, x1, y, 6);
                drawText(new TextBlock((new StringBuffer()).append("").append(mineCount).append("/").append(mineTimer).toString()), 0, x2, y, 10);
                y += 13;
            }
            if ((energyLevel & 8) != 0)
            {
                drawText(getTextSlot(106), 0, x1, y, 6);
                drawText(new TextBlock((new StringBuffer()).append("").append(scoreStats[1]).toString()), 0, x2, y, 10);
                y += 13;
            }
            if ((energyLevel & 0x20) != 0)
            {
                drawText(getTextSlot(108), 0, x1, y, 6);
                drawText(new TextBlock((new StringBuffer()).append("").append(scoreStats[2]).toString()), 0, x2, y, 10);
                y += 13;
            }
            // This fixed extra gap separates the first group of rows from the score rows, whether
            // or not any row above was drawn.
            y += 13;
            if ((energyLevel & 0x40) != 0)
            {
                drawText(getTextSlot(110), 0, x1, y, 6);
                drawText(new TextBlock((new StringBuffer()).append("").append(scoreStats[4]).toString()), 0, x2, y, 10);
                y += 13;
            }
            if ((energyLevel & 0x80) != 0)
            {
                drawText(getTextSlot(111), 0, x1, y, 6);
                drawText(new TextBlock((new StringBuffer()).append("").append(statScore).toString()), 0, x2, y, 10);
                y += 26;
            }
            if ((energyLevel & 0x200) != 0)
            {
                int h = getFontHeight(0);
                // The rating line is pulled up so its vertical centre stays no lower than 293,
                // leaving room for the soft-key headers below.
                if ((y + h / 2) > 293)
                    y = (293 - h / 2) - 1;
                // The rating is drawn twice, one pixel apart horizontally.
                for (int dy = -1; dy <= 0; dy++)
                    drawText(rightActor, 0, 120 + dy, y, 3);

            }
            // With no level selected through startMessage, only the single header is shown.
            if (energyMax == -1)
            {
                drawHeaders(graphics, getTextSlot(37), null);
            } else
            {
                drawHeaders(graphics, getTextSlot(35), getTextSlot(27));
            }
        }
    }

    private static void handleKeyPress(int key)
    {
        switch (frameDelay)
        {
        case 1:
            if (key == 7)
                returnToMenu();
            break;

        case 2:
            if (key == 7)
            {
                frameDelay = 6;
                cursorMode = 0;
            }
            break;

        case 3:
            // In the message state, keys 4 and 7 close it and key 8 returns to the menu.
            if (key == 4 || key == 7)
                cancelPause();
            if (key == 8)
                returnToMenu();
            break;

        case 4:
            if (key == 7)
                exitToTitle();
            break;

        default:
            break;
        }
    }

    private static void advanceTimer(int ticks)
    {
        switch (frameDelay)
        {
        case 5:
            // cursorMode >> 10 == 1 holds for 1024 to 2047, so sound 18 is requested on every tick
            // in that range while music is on.
            if (musicEnabled && cursorMode >> 10 == 1)
                requestSound(18);
            cursorMode += ticks;
            break;

        default:
            // Counting stops once 4000 is reached, so cursorMode stays below 4000 + ticks.
            if ((cursorMode / 4000) < 1)
                cursorMode += ticks;
            break;

        case 6:
            // showGameOver sets frameDelay to 0, so this fires on only one tick. State 6 is
            // entered from state 2 with cursorMode reset to 0, giving 4000 ticks before it fires.
            if ((cursorMode / 4000) >= 1)
                showGameOver();
            cursorMode += ticks;
            break;
        }
    }

    private static void startLevel()
    {
        frameDelay = 4;
        // The current bonusTimer2 is kept in modeBeforeStats and written back by returnToMenu,
        // exitToTitle and cancelPause.
        modeBeforeStats = bonusTimer2;
        bonusTimer2 = 11;
        showCurrentStats();
        energyLevel = 192;
        // A run at difficulty 0 shows the time row; any other difficulty shows the bonus row
        // instead.
        if (difficulty2 != 0)
            energyLevel = 0x100 | energyLevel;
        else
            energyLevel = 4 | energyLevel;
        // For difficulties other than 1 and 2, confirmBox keeps whatever label it already held.
        if (difficulty2 == 2)
            confirmBox = getTextSlot(112);
        if (difficulty2 == 1)
            confirmBox = getTextSlot(113);
    }

    private static void startMenu()
    {
        frameDelay = 1;
        markLevelVisited();
        modeBeforeStats = bonusTimer2;
        bonusTimer2 = 11;
        energyMax = -1;
        showLevelStats();
        energyLevel = 764;
    }

    private static void startResults()
    {
        cursorMode = 0;
        frameDelay = 5;
        bonusTimer2 = 11;
        changeState(11, false, true, false);
        energyMax = -1;
        energyLevel = 764;
        showTotalStats();
    }

    public static void startMessage(int maxEnergy)
    {
        frameDelay = 3;
        modeBeforeStats = bonusTimer2;
        bonusTimer2 = 11;
        energyMax = maxEnergy;
        // levelIndex is swapped for the duration of showLevelStats so it reads the requested
        // level, then restored. energyMax keeps that level and, being other than -1, makes
        // cancelPause select a mission.
        int savedLevel = levelIndex;
        energyLevel = 764;
        levelIndex = maxEnergy;
        showLevelStats();
        levelIndex = savedLevel;
    }

    private static void returnToMenu()
    {
        bonusTimer2 = modeBeforeStats;
        if (levelIndex == 0 && allLevelsComplete())
        {
            setScene(getCurrentMissionId());
        } else
        {
            frameDelay = 0;
            energyMax = -1;
            setScene(getCurrentMissionId());
        }
    }

    private static void exitToTitle()
    {
        bonusTimer2 = modeBeforeStats;
        frameDelay = 0;
        energyMax = -1;
        advanceMission();
    }

    private static void showGameOver()
    {
        frameDelay = 0;
        energyMax = -1;
        gotoState(3);
        selected = -1;
    }

    private static void cancelPause()
    {
        frameDelay = 0;
        bonusTimer2 = modeBeforeStats;
        // A mission is selected only when the stats screen was opened by startMessage.
        if (energyMax != -1)
        {
            selectMission(Unit2.pendingCmd);
            energyMax = -1;
            advanceMission();
        }
    }

    private static void resetStats()
    {
        energyMax = -1;
        scoreStats = new int[6];
        initStats();
    }

    private static void saveLevelStats()
    {
        if (levelIndex < 0)
            return;
        // Per level and mission, these keep the best value seen rather than the latest.
        if (scoreStats[4] > blockFlags[levelIndex][missionProgress])
            blockFlags[levelIndex][missionProgress] = scoreStats[4];
        if (exitTimer > blockColors[levelIndex][missionProgress])
            blockColors[levelIndex][missionProgress] = exitTimer;
        if (hitStreak > blockHp[levelIndex][missionProgress])
            blockHp[levelIndex][missionProgress] = hitStreak;
        // Bits gathered this run are added to the level's set and never cleared here.
        shieldCells[levelIndex] |= scoreStats[0];
        if (missionProgress >= 0)
            blockGrid[levelIndex][missionProgress] = scoreStats[5];
    }

    private static void markLevelVisited()
    {
        // spawnTable holds 0 locked, 1 unlocked and 3 complete. The next level is raised only from
        // 0, so a completed level is not downgraded. Levels stop at index 4.
        spawnTable[levelIndex] = 3;
        if (levelIndex + 1 < 5 && spawnTable[levelIndex + 1] == 0)
            spawnTable[levelIndex + 1] = 1;
    }

    private static void finishLevel()
    {
        if (getCurrentSetting() != 0)
            coreHp = Unit2.collectableMask();
        else
            coreHp = 0;
        // Collected bits move from shieldCells to energyCells, so one bit is never set in both for
        // a level.
        energyCells[levelIndex] |= coreHp;
        shieldCells[levelIndex] &= ~coreHp;
        scoreStats[0] = 0;
        scoreStats[5] = 0;
        // -1 is the same "no value" marker initStats uses.
        blockGrid[getCurrentSetting()][missionProgress] = -1;
        baseCount = countAchievements(2);
        currentCount = exitTimer = hitStreak = 0;
        setLevel(0);
        setBonus(0);
    }

    public static void recordEvent(int index)
    {
        switch (actors[index].kind)
        {
        case 2:
        // Kinds 2 and 21 count toward both totals; kind 16 counts only toward exitTimer.
        case 21:
            exitTimer++;
            currentCount++;
            return;

        case 16:
            exitTimer++;
            break;
        }
    }

    public static void addEventScore(int index)
    {
        scoreStats[0] |= actors[index].bitMask();
    }

    private static void initStats()
    {
        spawnTable = new int[levelLayout.length];
        energyCells = new int[levelLayout.length];
        shieldCells = new int[levelLayout.length];
        blockGrid = new int[levelLayout.length][];
        blockHp = new int[levelLayout.length][];
        blockTimers = new int[levelLayout.length][];
        blockColors = new int[levelLayout.length][];
        blockFlags = new int[levelLayout.length][];
        for (int i = 0; i < levelLayout.length; i++)
        {
            shieldCells[i] = 0;
            energyCells[i] = 0;
            spawnTable[i] = 0;
            blockGrid[i] = new int[levelLayout[i].length];
            blockFlags[i] = new int[levelLayout[i].length];
            blockHp[i] = new int[levelLayout[i].length];
            blockTimers[i] = new int[levelLayout[i].length];
            blockColors[i] = new int[levelLayout[i].length];
            for (int j = 0; j < levelLayout[i].length; j++)
            {
                // blockGrid starts at -1 for every mission, meaning no value recorded; the other
                // tables start at 0.
                blockGrid[i][j] = -1;
                blockFlags[i][j] = 0;
                blockHp[i][j] = 0;
                blockTimers[i][j] = 0;
                blockColors[i][j] = 0;
            }

        }

        // Level 1 is unlocked from the start, so levelLayout needs at least two entries.
        // isLevelUnlocked also treats level 1 as always unlocked.
        spawnTable[1] = 1;
    }

    private static void loadStats(DataInputStream stream)
        throws IOException
    {
        // Reads must stay in exactly the order saveStats writes, or every later table is misread.
        shieldCells = readIntArray(stream);
        blockGrid = readIntMatrix(stream);
        blockFlags = readIntMatrix(stream);
        blockHp = readIntMatrix(stream);
        blockTimers = readIntMatrix(stream);
        blockColors = readIntMatrix(stream);
        energyCells = readIntArray(stream);
        spawnTable = readIntArray(stream);
    }

    private static void saveStats(DataOutputStream stream)
        throws IOException
    {
        writeIntArray(stream, shieldCells);
        writeIntMatrix(stream, blockGrid);
        writeIntMatrix(stream, blockFlags);
        writeIntMatrix(stream, blockHp);
        writeIntMatrix(stream, blockTimers);
        writeIntMatrix(stream, blockColors);
        writeIntArray(stream, energyCells);
        writeIntArray(stream, spawnTable);
    }

    private static void addStepWait(int value)
    {
        // Only counts while bonusTimer2 is 9, the value set when play resumes from the pause menu.
        if (bonusTimer2 == 9)
        {
            // The scene opens only while the counter is still 0, so with positive values it runs
            // at most once per run.
            if (scoreStats[5] == 0 && getCurrentSetting() == 0 && unlockMenu())
            {
                openTextScene(activeMenu);
            }
            scoreStats[5] += value;
        }
    }

    private static void showLevelStats()
    {
        int shield = shieldCells[levelIndex];
        mineCount = Unit2.bitCount(shield);
        int energy = energyCells[levelIndex];
        mineTimer = Unit2.bitCount(energy);
        scoreStats[1] = 0;
        statCount = 0;
        scoreStats[2] = 0;
        statScore = 0;
        scoreStats[4] = 0;
        for (int i = 0; i < blockGrid[levelIndex].length; i++)
            statCount += blockGrid[levelIndex][i];

        for (int i = 0; i < blockColors[levelIndex].length; i++)
            scoreStats[1] += blockColors[levelIndex][i];

        for (int i = 0; i < blockHp[levelIndex].length; i++)
            scoreStats[2] += blockHp[levelIndex][i];

        // statScore is the summed mission priority for the level, the target that
        // chooseRatingLabel compares scoreStats[4] against.
        for (int i = 0; i < blockFlags[levelIndex].length; i++)
            statScore += getMissionPriority(getMissionAt(levelIndex, i));

        for (int i = 0; i < blockFlags[levelIndex].length; i++)
            scoreStats[4] += blockFlags[levelIndex][i];

        chooseRatingLabel();
    }

    private static void showCurrentStats()
    {
        int level = levelIndex;
        int mission = missionProgress;
        statScore = getMissionPriority(getCurrentMissionId());
        if (difficulty2 == 0)
            blockFlags[level][mission] = ((100 * (statScore << 10)) / blockGrid[level][mission]);
        mineCount = Unit2.bitCount(scoreStats[0]);
        mineTimer = Unit2.bitCount(coreHp);
        scoreStats[1] = exitTimer;
        scoreStats[2] = hitStreak;
        scoreStats[4] = blockFlags[level][mission];
        statCount = blockGrid[level][mission];
        chooseRatingLabel();
    }

    private static void showTotalStats()
    {
        int shieldsUnion = 0;
        // Level 0 is left out of both unions, although the summed totals below include it.
        for (int i = 1; i < shieldCells.length; i++)
            shieldsUnion |= shieldCells[i];

        mineCount = Unit2.bitCount(shieldsUnion);
        int energyUnion = 0;
        for (int i = 1; i < energyCells.length; i++)
            energyUnion |= energyCells[i];

        mineTimer = Unit2.bitCount(energyUnion);
        statCount = 0;
        for (int level = 0; level < blockGrid.length; level++)
        {
            for (int mission = 0; mission < blockGrid[level].length; mission++)
                statCount += blockGrid[level][mission];

        }

        scoreStats[1] = 0;
        for (int level = 0; level < blockColors.length; level++)
        {
            for (int mission = 0; mission < blockColors[level].length; mission++)
                scoreStats[1] += blockColors[level][mission];

        }

        scoreStats[2] = 0;
        for (int level = 0; level < blockHp.length; level++)
        {
            for (int mission = 0; mission < blockHp[level].length; mission++)
                scoreStats[2] += blockHp[level][mission];

        }

        scoreStats[4] = 0;
        for (int level = 0; level < blockFlags.length; level++)
        {
            for (int mission = 0; mission < blockFlags[level].length; mission++)
                scoreStats[4] += blockFlags[level][mission];

        }

        statScore = 0;
        for (int level = 0; level < blockFlags.length; level++)
        {
            for (int mission = 0; mission < blockFlags[level].length; mission++)
                statScore += getMissionPriority(getMissionAt(level, mission));

        }

        chooseRatingLabel();
    }

    private static void chooseRatingLabel()
    {
        // There are three bands relative to the target in statScore. Below target gives slot 117,
        // above 1.5x target gives 115, and anything else gives 116. With a target of 10, a score
        // of 9 gives 117, 10 to 15 give 116 and 16 gives 115, because 3 * 10 / 2 is 15 in integer
        // division.
        if (statScore > scoreStats[4])
            rightActor = getTextSlot(117);
        else
        if (3 * statScore / 2 < scoreStats[4])
            rightActor = getTextSlot(115);
        else
            rightActor = getTextSlot(116);
        // Slot 114 is placed in front of the chosen band text, so the band lookup must run first.
        rightActor = getTextSlot(114).append(rightActor);
    }

    public static boolean isStatComplete(int i)
    {
        (new StringBuffer()).append("_SettingID = ").append(i).append(" m_StatisticsSettingsComplete[_SettingID] = ").append(spawnTable[i]).toString();
        if (spawnTable[i] == 3)
            return true;
        return false;
    }

    public static boolean isLevelUnlocked(int i)
    {
        if (i == 1)
            return true;
        if (spawnTable[i] >= 1)
            return true;
        return false;
    }

    private static boolean allLevelsComplete()
    {
        // Level 0 is not required for completion.
        for (int i = 1; i < blockGrid.length; i++)
            if (!isStatComplete(i))
                return false;

        return true;
    }

    public static boolean hasFlag(int i)
    {
        int shieldsUnion = 0;
        // Unlike showTotalStats, this union includes level 0.
        for (int j = 0; j < shieldCells.length; j++)
            shieldsUnion |= shieldCells[j];

        if ((shieldsUnion & Unit2.bitFor(i)) != 0)
            return true;
        return false;
    }

    private static void incrementCombo()
    {
        hitStreak++;
    }

    private static void setLevel(int score)
    {
        (new StringBuffer()).append("SetLevel score = ").append(score).toString();
        scoreStats[4] = score;
        blockFlags[levelIndex][missionProgress] = score;
    }

    private static void setDifficulty(int difficulty)
    {
        difficulty2 = difficulty;
    }

    private static void setBonus(int bonus)
    {
        scoreStats[3] = bonus;
    }

    private static int sumKills(int i)
    {
        int sum = 0;
        for (int j = 0; j < blockHp[i].length; j++)
            sum += blockHp[i][j];

        return sum;
    }

    private static int sumHits(int i)
    {
        int sum = 0;
        for (int j = 0; j < blockColors[i].length; j++)
            sum += blockColors[i][j];

        return sum;
    }

    private static int flagsLabel(int i)
    {
        int shield = shieldCells[i];
        return Unit2.bitCount(shield);
    }

    private static int getStepWait()
    {
        return scoreStats[5];
    }

    public static int countAchievements(int kind)
    {
        int count = 0;
        for (int i = 0; i < actors.length; i++)
            if (actors[i].kind == kind)
                count++;

        return count;
    }

    private static String formatTime(int ms, boolean withMinutes, boolean withSeconds)
    {
        String text = "";
        if (withMinutes)
        {
            int part;
            // For example, 125000 ms gives "02:05". Minutes are not capped, so 6000000 gives
            // "100:00". Without minutes the seconds are not reduced modulo 60, so 125000 gives
            // "125".
            if ((part = ms / 60000) < 10)
                text = (new StringBuffer()).append(text).append("0").toString();
            text = (new StringBuffer()).append(text).append(part).toString();
            if (withSeconds)
                text = (new StringBuffer()).append(text).append(":").toString();
            ms %= 60000;
        }
        if (withSeconds)
        {
            int part;
            if ((part = ms / 1000) < 10)
                text = (new StringBuffer()).append(text).append("0").toString();
            text = (new StringBuffer()).append(text).append(part).toString();
        }
        return text;
    }

    private static void loadAchievementData()
    {
        setMenuItems(bufferA);
        if (canContinue() && getCurrentSetting() != -1)
            cacheBuffer = removeValue(cacheBuffer, 54);
    }

    private static void clearPending()
    {
        setMenuItems(null);
    }

    private static void paintMenu3(Graphics graphics)
    {
        drawPanel(graphics, getTextSlot(58));
        drawBox(graphics, 19, 81, 202, 72);
        drawHeaders(graphics, getTextSlot(32), getTextSlot(27));
    }

    private static void handleMenuKey(int code)
    {
        switch (navigate(code))
        {
        case 42:
            gotoStateQuick(3);
            break;

        case 54:
            loadSavedGame();
            setScene(levelIndex2);
            break;

        case 55:
            if (canContinue())
            {
                beginStory(0);
            } else
            {
                focusedActor = getTextSlot(55);
                cursorX = 67;
                cursorY = 25;
                messageWidth = 26;
                gotoStateQuick(6);
            }
            break;

        default:
            break;
        }
    }

    private static void loadTileSet()
    {
        int buffer[] = bufferB;
        // Exactly one of items 60 and 57 is removed, depending on whether the setting is 0.
        if (getCurrentSetting() == 0)
            buffer = removeValue(buffer, 60);
        if (getCurrentSetting() != 0)
            buffer = removeValue(buffer, 57);
        setMenuItems(buffer);
    }

    private static void clearAndRefresh()
    {
        setMenuItems(null);
        restoreMenu();
    }

    private static void paintPause(Graphics graphics)
    {
        drawPanel(graphics, getTextSlot(59));
        drawBox(graphics, 33, 58, 174, 258);
        drawHeaders(graphics, getTextSlot(32), getTextSlot(27));
    }

    private static void handlePauseKey(int code)
    {
        switch (navigate(code))
        {
        case 38:
            focusedActor = getTextSlot(38);
            cursorX = 65;
            cursorY = 25;
            messageWidth = 26;
            gotoStateQuick(6);
            break;

        case 60:
            bonusTimer2 = 6;
            focusedActor = getTextSlot(60);
            cursorX = 73;
            cursorY = 25;
            messageWidth = 26;
            refreshSoftKeys();
            break;

        case 41:
            bonusTimer2 = 6;
            focusedActor = getTextSlot(0x29);
            cursorX = 68;
            cursorY = 25;
            messageWidth = 26;
            refreshSoftKeys();
            break;

        case 40:
            saveMenu();
            gotoStateQuick(5);
            break;

        case 52:
            saveMenu();
            focusedActor = getTextSlot(52);
            hintBox = getTextSlot(61);
            gotoStateQuick(4);
            break;

        case 57:
            saveMenu();
            gotoStateQuick(15);
            break;

        case 39:
        case 42:
            completed = true;
            muted = false;
            if (DemoMode.isEnabled())
            {
                System.out.println("..resume timer");
                DemoMode.setPaused(false);
            }
            clearAndRefresh();
            // 9 is the value addStepWait checks before counting.
            bonusTimer2 = 9;
            break;
        }
    }

    public static void resumeGame()
    {
        resumeOrLoad();
        bonusTimer2 = 14;
    }

    private static void resumeOrLoad()
    {
        if (DemoMode.isEnabled())
            DemoMode.end();
        else
            setMenuItems(menuBuffer);
    }

    private static void clearPendingAll()
    {
        setMenuItems(null);
    }

    private static void paintTitle(Graphics graphics)
    {
        paintScene(graphics);
        drawFrame(graphics, 25, 10, 190, 25, 255);
        drawText(getTextSlot(76), 0, 120, 22, 3);
        drawBox(graphics, 25, 84, 189, 39);
        drawGround(graphics);
        drawHeaders(graphics, getTextSlot(22), null);
    }

    private static void handleTitleKey(int code)
    {
        switch (navigate(code))
        {
        case 75:
            bonusTimer2 = 6;
            focusedActor = getTextSlot(41);
            cursorX = 77;
            cursorY = 25;
            messageWidth = 26;
            refreshSoftKeys();
            break;

        case 74:
            setScene(levelIndex2);
            break;
        }
    }

    private static void beginStory(int bulletCount)
    {
        GameCanvas3.bulletCount = bulletCount;
        // A story with no steps ends at once without entering state 16.
        if (levelMaps[GameCanvas3.bulletCount].length > 0)
        {
            gotoState(16);
        } else
        {
            endStory();
        }
    }

    private static void loadStory(DataInputStream stream)
        throws IOException
    {
        System.out.println("story init");
        gotoState(0);
        repaintScreen();
        // The story format is a short story count; per story a short step count; per step an int,
        // a short, an int and a boolean.
        levelMaps = new int[stream.readShort()][][];
        for (int i = 0; i < levelMaps.length; i++)
        {
            levelMaps[i] = new int[stream.readShort()][];
            for (int j = 0; j < levelMaps[i].length; j++)
            {
                levelMaps[i][j] = new int[4];
                levelMaps[i][j][0] = stream.readInt();
                levelMaps[i][j][1] = stream.readShort();
                levelMaps[i][j][2] = stream.readInt();
                // The short for field 1 is always read, even when the flag then replaces it with
                // cursorY2, so the stream stays aligned. Field 3 of each step is never read and
                // stays 0.
                if (stream.readBoolean())
                    levelMaps[i][j][1] = cursorY2;
            }

        }

    }

    private static void startStory()
    {
        bombRadius = -1;
        bombDamage = 0;
        System.out.println("story init");
        setScene(0, true);
    }

    private static void releaseBuffers()
    {
        effectList = null;
        lootTable = null;
    }

    private static void tickStory(int value)
    {
        // A step index other than -1 is pending and is shown before any timing advances.
        if (bombDamage != -1)
        {
            setScene(bombDamage, true);
        } else
        if (bombRadius < levelMaps[bulletCount].length)
        {
            pickupRadius += value;
            // cameraOffset is pickupRadius scaled by lootTotal as a 16.16 fixed-point factor. For
            // example, pickupRadius 500 and lootTotal 131072 (2.0) give 1000.
            cameraOffset = (pickupRadius * lootTotal) >> 16;
            // When the step's duration in lootTimer is reached, the next step is shown. Once the
            // index passes the last step, the story ends.
            if (pickupRadius >= lootTimer)
                setScene(bombRadius + 1, false);
        } else
        {
            endStory();
        }
    }

    private static void endStory()
    {
        // Only story 0 has a follow-up; other stories end with no scene change.
        switch (bulletCount)
        {
        case 0:
            resetState();
            setScene(levelIndex2);
            break;
        }
    }

    private static void paintScene2(final Graphics graphics) {
        // Nothing is drawn once the scene index is past the last row.
        if (bombRadius >= levelMaps[bulletCount].length) {
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        final int n;
        // Column 1 of the row is a sprite id, or -1 for none.
        if ((n = levelMaps[bulletCount][bombRadius][1]) != -1) {
            drawSprite(graphics, levelMaps[bulletCount][bombRadius][1], 119, 76);
        }
        if (null == effectList) {
            return;
        }
        setClipRect(graphics, lootTable);
        drawTextLines(graphics, effectList, 0, 120, 300 - cameraOffset, 1);
        graphics.setClip(0, 0, 240, 320);
        drawHeaders(graphics, getTextSlot(23), getTextSlot(34));
    }

    private static void advanceScene(final int n) {
        // These keys only queue the next scene. Keys 8 and 9 jump past the last row at once.
        if (n == 7 || n == 4 || n == 10) {
            setScene(bombRadius + 1, false);
        }
        if (n == 8 || n == 9) {
            setScene(levelMaps[bulletCount].length, true);
        }
    }

    /**
     * With b false, only a move to a scene at most one step away is queued in bombDamage, and only
     * up to one past the last row; nothing else changes. With b true the switch happens at once
     * and bombDamage goes back to -1. Index -1 means no scene. The row count means past the last
     * scene, where no text is laid out.
     */
    private static void setScene(final int bombDamage, final boolean b) {
        if (!b) {
            if (Math.abs(bombDamage - bombRadius) <= 1 && bombDamage <= levelMaps[bulletCount].length) {
                GameCanvas3.bombDamage = bombDamage;
            }
            return;
        }
        GameCanvas3.bombDamage = bombDamage;
        if (bombDamage == -1) {
            return;
        }
        if (bombRadius >= levelMaps[bulletCount].length) {
            return;
        }
        // When both rows hold the same image id in column 2, the loaded image is kept, so nothing
        // is released and reloaded between them.
        if (bombRadius != -1 && bombDamage < levelMaps[bulletCount].length && levelMaps[bulletCount][bombRadius][2] == levelMaps[bulletCount][bombDamage][2]) {
            bombRadius = bombDamage;
            GameCanvas3.bombDamage = -1;
        }
        else {
            // The old scene's image reference is dropped before the new one is added.
            if (bombRadius != -1) {
                releaseImage(levelMaps[bulletCount][bombRadius][2]);
            }
            bombRadius = bombDamage;
            GameCanvas3.bombDamage = -1;
            if (bombRadius < levelMaps[bulletCount].length) {
                addImageRef(levelMaps[bulletCount][bombRadius][2]);
                loadAllImages();
            }
        }
        if (bombRadius >= levelMaps[bulletCount].length) {
            return;
        }
        // The text area starts at 180 plus half a font height and ends at 300. With a font height
        // of 20 it starts at 190, which leaves 110 pixels.
        lootTable = new int[] { 0, 135 + getFontHeight(0) / 2 + 45, 240, 300 };
        effectList = wrapText(getTextSlot(levelMaps[bulletCount][bombRadius][0]), 0, 240);
        pickupRadius = 0;
        final int n;
        // The scroll distance is all wrapped lines plus the visible height, so the last line can
        // leave the area. 10 lines of 20 pixels give 200 + 110 = 310.
        lootCount = effectList.size() * getFontHeight(0) + (n = lootTable[3] - lootTable[1]);
        // This is a 16.16 speed that crosses the visible height in 4000: (110 << 16) / 4000 =
        // 1802. The visible height must be positive, or this is zero and the next division throws.
        lootTotal = (n << 16) / 4000;
        // This is the time to scroll the whole text: (310 << 16) / 1802 = 11274. The shift
        // overflows once lootCount reaches 32768.
        lootTimer = (lootCount << 16) / lootTotal;
        tickStory(0);
    }

    private static void updateMenu() {
        currentScene.open();
    }

    /**
     * When the scene stops running, the state goes back to 3 without unloadScene.
     */
    private static void confirmMenu() {
        if (!currentScene.running) {
            gotoStateQuick(3);
            return;
        }
        currentScene.update();
    }

    private static void paintMenu(final Graphics graphics) {
        currentScene.paint(graphics);
    }

    /**
     * Key 9 returns to state 3 without unloadScene. Other keys go to the scene with n2.
     */
    private static void menuKey(int n, final int n2) {
        if ((n = n) == 9) {
            gotoStateQuick(3);
            return;
        }
        currentScene.keyPressed(n2);
    }

    /**
     * Each path row has five columns, and only the first two come from the stream. A negative
     * count throws NegativeArraySizeException.
     */
    private static void loadKeyframes(final DataInputStream dataInputStream) throws IOException {
        enemyPaths = new int[dataInputStream.readShort()][5];
        int i = 0;
        while (i < enemyPaths.length) {
            enemyPaths[i][0] = dataInputStream.readInt();
            enemyPaths[i][1] = dataInputStream.readInt();
            ++i;
        }
        computeRouteLengths(enemyPaths);
    }

    /**
     * The state is set to 10 before setLoadProgress so that call repaints.
     */
    private static void startLevel3() {
        muted = false;
        bossActive = false;
        backgroundImage = getMissionSpeed(levelIndex2);
        bossTimer = getMissionReward(levelIndex2);
        bossHpMax = 0;
        if (bossTimer != -1) {
            addImageRef(bossTimer);
            loadAllImages();
        }
        stopPlayingSounds();
        releaseAllSounds();
        bonusTimer2 = 10;
        setLoadProgress(0);
    }

    private static void setLoadProgress(final int bossHpMax) {
        GameCanvas3.bossHpMax = bossHpMax;
        // Sound pointerX is requested again only while cameraFollow is set and the sound is not
        // already playing.
        if (pointerX != -1 && cameraFollow && !isSoundPlaying(pointerX)) {
            requestSound(pointerX);
        }
        // Only repaints while in state 10.
        if (bonusTimer2 == 10) {
            repaintScreen();
        }
    }

    /**
     * The width is the text width plus 1.5 font heights. Text 100 wide with a font height of 16
     * gives a 124 by 24 box centred on (120, 184). A corner size equal to the height rounds the
     * ends fully.
     */
    private static void paintPanel(final Graphics graphics) {
        final TextBlock textSlot;
        final int n;
        final int n2 = getStringWidth(0, textSlot = getTextSlot(21)) + (n = getFontHeight(0) * 3 / 2);
        graphics.setColor(0);
        graphics.fillRoundRect(120 - n2 / 2, 184 - n / 2, n2, n, n, n);
        drawText(textSlot, 0, 120, 184, 3);
    }

    /**
     * There are three looks. With bossActive set, the progress bar is drawn on black. With no
     * bossTimer image, the intro bar is drawn without clearing. Otherwise the screen is cleared
     * and clearOverlay sets bossTimer to -1, so the next paint takes the intro-bar branch.
     */
    private static void paintTransition(final Graphics graphics) {
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        if (bossActive) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            if (backgroundImage != -1) {
                drawSprite(graphics, backgroundImage, clipWidth >> 1, clipHeight >> 1);
            }
            paintProgressBar(graphics);
            return;
        }
        if (bossTimer == -1) {
            if (backgroundImage != -1) {
                drawSprite(graphics, backgroundImage, clipWidth >> 1, clipHeight >> 1);
            }
            paintIntroBar(graphics);
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, clipWidth, clipHeight);
        if (backgroundImage != -1) {
            drawSprite(graphics, backgroundImage, clipWidth >> 1, clipHeight >> 1);
        }
        clearOverlay();
    }

    private static void paintProgressBar(final Graphics graphics) {
        graphics.setColor(16776960);
        // This is a yellow frame, and the fill sits 2 pixels inside it.
        graphics.fillRect(29, 300, 183, 8);
        final int n;
        // bossHpMax runs from 0 to 1000 over a 179-pixel bar, so 500 gives 89. The colour goes
        // from red at 0 to green at 1000.
        final int n2 = 179 * (n = bossHpMax) / 1000;
        graphics.setColor(lerpColor(16711680, 65280, 0, 1000, n));
        graphics.fillRect(31, 302, n2, 4);
    }

    private static void paintIntroBar(final Graphics graphics) {
        paintProgressBar(graphics);
    }

    private static void setLoadingScreen() {
        bossActive = true;
    }

    private static void clearOverlay() {
        bossTimer = -1;
    }

    private static void loadIntro() {
        try {
            Image.createImage("/simpsons2/carrier.png");
        }
        catch (Exception ex) {}
        frameTime = System.currentTimeMillis();
        enemyFireTimer = 0;
        effectList = wrapText(getTextSlot(215), 0, 226);
    }

    private static void advanceIntro() {
        releaseImage(1);
    }

    private static void tickIntro(final int n) {
        elapsedMs += n;
        // a new caption every 4 seconds
        if ((elapsedMs - n) / 4000 != elapsedMs / 4000) {
            ++enemyFireTimer;
            if (enemyFireTimer > 0 && enemyFireTimer <= 2) {
                effectList = wrapText(getTextSlot(215 + enemyFireTimer), 0, 226);
            }
        }
    }

    private static void paintIntro(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        // From 12000 on, the intro leaves for state 3 from paint.
        switch (elapsedMs / 4000) {
            case 0: {
                drawSprite(graphics, cursorX2, 120, 160);
                break;
            }
            case 1: {
                drawSprite(graphics, 1093, 120, 160);
                break;
            }
            case 2: {
                drawSprite(graphics, 1095, 120, 160);
                break;
            }
            default: {
                gotoState(3);
                break;
            }
        }
        // Captions stop after the third.
        if (enemyFireTimer <= 2) {
            drawTextLines(graphics, effectList, 0, 120, 321, 33);
        }
    }

    private static void enterState(final int n) {
        switch (n) {
            case 3: {
                openMenu();
                return;
            }
            case 4: {
                drawSoftKeys();
                return;
            }
            case 5: {
                reloadItems();
                return;
            }
            case 6: {
                refreshSoftKeys();
                return;
            }
            case 9: {
                loadScene();
                return;
            }
            case 10: {
                startLevel3();
                return;
            }
            case 11: {
                ensureStarted();
                return;
            }
            case 12: {
                loadAchievementData();
                return;
            }
            case 13: {
                loadTileSet();
                return;
            }
            case 14: {
                resumeOrLoad();
                return;
            }
            case 15: {
                layoutMessages();
                return;
            }
            case 16: {
                startStory();
                return;
            }
            case 17: {
                updateMenu();
                return;
            }
            case 18: {
                loadIntro();
                break;
            }
            default: {
                break;
            }
        }
    }

    private static void exitState(final int n) {
        switch (n) {
            case 3: {
                clearItems();
                return;
            }
            case 4: {
                clearLines();
                return;
            }
            case 5: {
                clearMenuItems();
                return;
            }
            case 6: {
                clearScene();
                return;
            }
            case 9: {
                unloadScene();
                return;
            }
            case 10: {
                return;
            }
            case 12: {
                clearPending();
                return;
            }
            case 13: {
                clearAndRefresh();
                return;
            }
            case 14: {
                clearPendingAll();
                return;
            }
            case 15: {
                clearMessages();
                return;
            }
            case 16: {
                releaseBuffers();
                return;
            }
            case 17: {
                return;
            }
            case 18: {
                advanceIntro();
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Runs only once 3000 ms have passed since lastHideTime. scrollOffset counts the steps: at 0
     * sound 1 is requested, at 1 it waits for that sound to stop, and after that sound 7 is
     * requested again whenever it is not playing.
     */
    private static void updateSoundTimer() {
        if (musicEnabled && System.currentTimeMillis() - lastHideTime >= 3000L) {
            if (scrollOffset == 0) {
                requestSound(1);
                ++scrollOffset;
                return;
            }
            if (scrollOffset == 1) {
                if (!isSoundPlaying(1)) {
                    ++scrollOffset;
                }
                return;
            }
            if (!isSoundPlaying(7)) {
                requestSound(7);
            }
        }
    }

    /**
     * A queued state change is applied before the current state's tick, so the tick runs in the
     * new state.
     */
    private static void updateState(final int n) {
        if (bonusHits != -1) {
            changeState(bonusHits, changed, true, true);
        }
        switch (bonusTimer2) {
            case 3: {
                decrementTimer(n);
                updateSoundTimer();
                return;
            }
            case 4: {
                if (!muted) {
                    updateSoundTimer();
                }
                onSoftKey(n);
                return;
            }
            // While muted is set, states 5 and 12 do nothing.
            case 5:
            case 12: {
                if (!muted) {
                    updateSoundTimer();
                    return;
                }
                break;
            }
            case 6: {
                if ((cursorX == 65 || cursorX == 67) && !muted) {
                    updateSoundTimer();
                    return;
                }
                break;
            }
            case 9: {
                handleSceneUpdate(n);
                return;
            }
            case 11: {
                advanceTimer(n);
                break;
            }
            case 16: {
                updateSoundTimer();
                tickStory(n);
                return;
            }
            case 17: {
                confirmMenu();
                if (!muted) {
                    updateSoundTimer();
                    return;
                }
                break;
            }
            case 18: {
                tickIntro(n);
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * States 0 and 1 fall through to the panel drawn after the switch. Every other state returns.
     */
    private static void paintState(final Graphics graphics) {
        switch (bonusTimer2) {
            case 0: {
                break;
            }
            case 1: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                break;
            }
            case 2: {
                drawMenu(graphics);
                return;
            }
            case 3: {
                drawScene(graphics);
                return;
            }
            case 4: {
                drawResult(graphics);
                return;
            }
            case 5: {
                drawHelp(graphics);
                return;
            }
            case 6: {
                drawMenu2(graphics);
                return;
            }
            case 9: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                paintScene(graphics);
                return;
            }
            case 10: {
                paintTransition(graphics);
                return;
            }
            case 11: {
                paintStats(graphics);
                return;
            }
            case 12: {
                paintMenu3(graphics);
                return;
            }
            case 13: {
                paintPause(graphics);
                return;
            }
            case 14: {
                paintTitle(graphics);
                return;
            }
            case 15: {
                paintMessages(graphics);
                return;
            }
            case 16: {
                paintScene2(graphics);
                return;
            }
            case 17: {
                paintMenu(graphics);
                return;
            }
            case 18: {
                paintIntro(graphics);
                return;
            }
            default: {
                return;
            }
        }
        paintPanel(graphics);
    }

    private static void dispatchKey(final int n, final int n2) {
        switch (bonusTimer2) {
            case 2: {
                moveSelection(n);
                return;
            }
            case 3: {
                onSceneKey(n);
                return;
            }
            case 4: {
                moveToScene(n);
                return;
            }
            case 5: {
                handleMenuKey2(n);
                return;
            }
            case 6: {
                onSoftKeyPressed(n);
                return;
            }
            case 9: {
                handleKeyPressed(n);
                return;
            }
            case 11: {
                handleKeyPress(n);
                return;
            }
            case 12: {
                handleMenuKey(n);
                return;
            }
            case 13: {
                handlePauseKey(n);
                return;
            }
            case 14: {
                handleTitleKey(n);
                return;
            }
            case 15: {
                scrollMessages(n);
                return;
            }
            case 16: {
                advanceScene(n);
                return;
            }
            case 17: {
                menuKey(n, n2);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * A set completed flag consumes one call and is then cleared. Otherwise only state 9 handles
     * the call.
     */
    private static void handleTick(final int n) {
        if (completed) {
            completed = false;
            return;
        }
        switch (bonusTimer2) {
            case 9: {
                handleKeyReleased(n);
                break;
            }
        }
    }

    private static void onSystemPause(final boolean b) {
        switch (bonusTimer2) {
            case 9: {
                setPaused(b);
                break;
            }
            case 10: {
                setLoadingScreen();
            }
        }
    }

    /**
     * Applies or queues a state change. With b2 false the target and flag are only stored, and
     * updateState applies them on its next call through this method with b and b2 true. b decides
     * whether unloadScene runs before the old state is left.
     */
    private static void changeState(final int bonusHits, final boolean changed, final boolean b, final boolean b2) {
        if (!b2) {
            GameCanvas3.bonusHits = bonusHits;
            GameCanvas3.changed = changed;
            return;
        }
        // Cleared first so the queued change is not applied a second time on the next tick.
        GameCanvas3.bonusHits = -1;
        if (b) {
            unloadScene();
        }
        final int bonusTimer2;
        // Any state other than 10 is exited before the new one is entered. State 10 is exited only
        // after the switch.
        if ((bonusTimer2 = GameCanvas3.bonusTimer2) != 10) {
            exitState(bonusTimer2);
        }
        // selected keeps the state being left.
        selected = GameCanvas3.bonusTimer2;
        // the new state is entered while the old one is still current
        enterState(bonusHits);
        GameCanvas3.bonusTimer2 = bonusHits;
        if (bonusTimer2 == 10) {
            exitState(bonusTimer2);
        }
    }

    private static void gotoState(final int n) {
        changeState(n, false, true, true);
    }

    private static void gotoStateQuick(final int n) {
        changeState(n, false, false, true);
    }

    /**
     * Reads a count, then an effect type and a layer for each entry. The 16 slots start all zero,
     * which reads as effect 0 in use, so resetEffects must run before the first update or paint.
     */
    private static void loadEffects(final DataInputStream dataInputStream) throws IOException {
        final short count;
        effectTypes = new int[count = dataInputStream.readShort()];
        effectLayers = new int[count];
        for (int i = 0; i < count; ++i) {
            effectTypes[i] = dataInputStream.readInt();
            effectLayers[i] = dataInputStream.readInt();
        }
        effectSlots = new int[16][5];
    }

    private static void resetEffects() {
        int i = 0;
        while (i < effectSlots.length) {
            removeEffect(i);
            ++i;
        }
    }

    /**
     * A slot is in use while index 3 holds an effect id. It is freed once its animation has run
     * out.
     */
    private static void updateEffects(final int n) {
        for (int i = 0; i < 16; ++i) {
            final int[] array = effectSlots[i];
            if (-1 != array[3]) {
                if (!stepEffect(array, n)) {
                    removeEffect(i);
                }
            }
        }
    }

    /**
     * Pass 0 draws layer-1 effects and pass 2 draws layer-4 ones. Any other pass draws nothing.
     */
    private static void paintEffects(final Graphics graphics, final int n) {
        final int n2;
        if (0 == n) {
            n2 = 1;
        }
        else {
            if (2 != n) {
                return;
            }
            n2 = 4;
        }
        int i = 0;
        while (i < 16) {
            final int[] array = effectSlots[i];
            if (-1 != array[3] && n2 == effectLayers[array[3]]) {
                final int n3 = effectTypes[array[3]];
                final short[][] array2 = animationFrames[n3];
                final short n4 = animationIds[n3];
                if (0 == array2.length || 0 == array2[0].length) {
                    return;
                }
                // Elapsed time is scaled to a frame. 260 elapsed of a 500-long animation with 10
                // frames picks frame 260 * 10 / 500 = 5.
                final short n5 = array2[0][array[4] * array2[0].length / n4];
                if (-1 == n5) {
                    return;
                }
                drawSprite(graphics, n5, array[0], array[1]);
            }
            ++i;
        }
    }

    /**
     * Takes the first free slot of the 16 and returns its index, or -1 when all are in use. The
     * position arrives in 16.16 and is stored in pixels, with y raised by the height in index 2.
     * The actor's uid is later used as an index into actors, so it must equal the actor's slot.
     */
    public static final int addEffect(final int n, final int[] array, final Unit2 unit2) {
        int i = 0;
        while (i < 16) {
            final int[] array2 = effectSlots[i];
            if (-1 == array2[3]) {
                array2[3] = n;
                array2[4] = 0;
                array2[0] = array[0] >> 16;
                array2[1] = array[1] - array[2] >> 16;
                if (null != unit2) {
                    array2[2] = unit2.uid;
                }
                else {
                    array2[2] = -1;
                }
                return i;
            }
            ++i;
        }
        return -1;
    }

    private static void removeEffect(final int n) {
        if (n == -1) {
            return;
        }
        effectSlots[n][3] = -1;
    }

    /**
     * Follows the tracked actor, then adds the tick. When the animation length is reached, the
     * time is clamped to its last value and false tells the caller to free the slot.
     */
    private static boolean stepEffect(final int[] array, final int n) {
        if (-1 != array[2]) {
            array[0] = actors[array[2]].pos[0] >> 16;
            array[1] = actors[array[2]].pos[1] - actors[array[2]].pos[2] >> 16;
        }
        final int n2;
        if ((n2 = array[4] + n) >= animationIds[effectTypes[array[3]]]) {
            array[4] = animationIds[effectTypes[array[3]]] - 1;
            return false;
        }
        array[4] = n2;
        return true;
    }

    private static void setActorActive(final int n, final boolean selected) {
        actors[n].setSelected(selected);
    }

    private static boolean isActorVisible(final int n) {
        return 0 == (actors[n].flags & 0x1);
    }

    private static boolean hasActorFlag(final int n, final int n2) {
        return 0 != (actors[n].flags & n2);
    }

    private static Unit2 getActor(final int n) {
        return actors[n];
    }

    private static void setActorPos(final int n, final int n2, final int n3) {
        actors[n].placeAt(n2, n3);
    }

    private static boolean isActorNear(final int n, final int n2, final int n3) {
        // n3 is in pixels and is shifted to 16.16 to match distanceTo. Values from 32768 up
        // overflow.
        return actors[n].distanceTo(actors[n2]) < n3 << 16;
    }

    /**
     * 205888 is pi in 16.16, since pi * 65536 is about 205887. 90 degrees gives 90 * 205888 / 180
     * = 102944. The product overflows int beyond about 10430 degrees either way.
     */
    private static void setActorAngle(final int n, final int n2) {
        // degrees to 16.16 fixed-point radians
        actors[n].setAngle(n2 * 205888 / 180);
    }

    private static void damageActor(final int actor, final int damage) {
        actors[actor].applyHit(damage);
    }

    /**
     * A running timer is never overwritten. It must reach zero before it can be set again.
     */
    private static void setTimer(final int n, final int n2) {
        if (actionTimers[n] > 0) {
            return;
        }
        actionTimers[n] = n2;
    }

    private static boolean isTimerRunning(final int n) {
        return actionTimers[n] > 0;
    }

    /**
     * Each index owns two entries, 2n and 2n + 1.
     */
    private static void clearTimerValue(final int n) {
        final int n2 = n * 2;
        actionCounts[n2 + 0] = 0;
        actionCounts[n2 + 1] = 0;
    }

    private static void playSound(final int n, final int n2) {
        focusOn(n, n2);
    }

    private static void moveCamera(final int n, final boolean b) {
        int n3;
        // d is n, or -n when b is false. replaceTile gets -d and d.
        final int n2 = -(n3 = (b ? n : (-n)));
        replaceTile(n2, n3);
    }

    private static void requestState(final int n) {
        setState(n);
    }

    private static void setBonusActor(final int n) {
        bonusActor = n;
    }

    private static void restartLevel() {
        loadLevel(levelIndex2);
    }

    /**
     * Starts level n again on the next tick. Scripts call this from inside the units' update, so the
     * running level must not be unloaded at once.
     */
    private static void loadLevel(int n) {
        levelIndex2 = n;
        changeState(9, true, true, false);
    }

    /**
     * The state and pending key are cleared before deciding. When all levels are complete and the
     * setting is 0, results start and startLevel is not called. Otherwise sound 12 may play and
     * startLevel runs. Stats are saved on both paths.
     */
    private static void endLevel() {
        clearSnapshot();
        requestState(-1);
        setShownRoute(-1);
        if (allLevelsComplete() && getCurrentSetting() == 0) {
            startResults();
            clearActive();
            saveLevelStats();
            return;
        }
        if (effectsEnabled && !isSoundPlaying(12)) {
            requestSound(12);
        }
        if (getCurrentSetting() == 0) {
            setDifficulty(0);
        }
        saveLevelStats();
        startLevel();
    }

    private static void markExit() {
        exitRequested = true;
    }

    private static void showProgress(final int n) {
        stampLayer(n);
    }

    /**
     * Does nothing for -1 or for an actor with flag 0x2. A path id other than -1 replaces the
     * actor's path before it starts following it.
     */
    private static void restartActor(final int pathId, final int pathId2) {
        if (pathId == -1) {
            return;
        }
        if ((actors[pathId].flags & 0x2) != 0x0) {
            return;
        }
        if (pathId2 != -1) {
            actors[pathId].pathId = pathId2;
        }
        final int pathId3 = actors[pathId].pathId;
        actors[pathId].moveSpeed = actors[pathId].stats[6];
        actors[pathId].setMode(1);
        actors[pathId].followPath();
        // The id read before followPath is put back, so it stays even if followPath changes it.
        actors[pathId].pathId = pathId3;
        actors[pathId].flags |= 256;
    }

    private static void setTowerHold(final boolean holdPosition) {
        Unit2.setIdleAllowed(!holdPosition);
    }

    private static void setTowerPaused(final boolean paused) {
        Unit2.setRunning(!paused);
    }

    /**
     * Ignored while cameraFollow is set. dirty3 is true only for the duration of the applyTriggers
     * call.
     */
    public static void playClip(final int n) {
        if (cameraFollow) {
            return;
        }
        dirty3 = true;
        applyTriggers(n, true);
        dirty3 = false;
    }

    private static void stopLaunch(final boolean b) {
        endLaunch(b);
    }

    private static void startMission(final int missionBoss) {
        selectMission(missionBoss);
        advanceMission();
    }

    private static void setTowerEscape(final boolean escaping) {
        Unit2.setEscaping(escaping);
    }

    private static void collectActor(final int n) {
        actors[n].collect();
    }

    private static void setLevelTime(final int alphaLevel) {
        GameCanvas3.alphaLevel = alphaLevel;
    }

    private static void startRoute(final int n, final int n2, final int n3) {
        if (n != -1 && !cheatEnabled) {
            followRoute(routes[n], n2, n3);
            return;
        }
    }

    private static void setCustomData(final int[] array) {
        if (array != null) {
            copyVec2(customData, array);
            hasCustomData = true;
            return;
        }
        hasCustomData = false;
    }

    private static void setShownRoute(final int shownRoute) {
        GameCanvas3.shownRoute = shownRoute;
    }

    /**
     * Actors with flag 0x1 are launched, those with 0x2 only gain flag 1024, and the rest are
     * selected. The first matching flag wins.
     */
    private static void removeActor(final int n) {
        if ((actors[n].flags & 0x1) != 0x0) {
            actors[n].launch();
            return;
        }
        if ((actors[n].flags & 0x2) != 0x0) {
            actors[n].flags |= 1024;
            return;
        }
        actors[n].setSelected(true);
    }

    private static void setMute(final boolean activityPending) {
        GameCanvas3.activityPending = activityPending;
    }

    private static void resetLanes() {
        saveSnapshot();
    }

    private static void startActorAnim(final int timerInitialized) {
        actors[timerInitialized].pushMode(1);
    }

    private static void setActorFrame(final int mode, final int n) {
        actors[mode].setMode(n);
    }

    private static void setDamageOverride(final int damage) {
        Unit2.damageOverride = damage;
    }

    private static void setTowerAutoHeal(final boolean autoHeal) {
        Unit2.setAutoHeal(autoHeal);
    }

    /**
     * Alternates sounds 29 and 30 by counter parity. The counter moves only while effects are
     * enabled.
     */
    public static void toggleSound() {
        if (effectsEnabled) {
            requestSound((Unit2.flipCount++ & 0x1) == 0x0 ? 29 : 30);
        }
    }

  private static void loadPalettes(DataInputStream stream) throws IOException {
    auraGrid = new int[stream.readShort()][];
    
    for (int i = 0; i < auraGrid.length; ++i) {
      int resourceLoadSize = stream.readInt();
      // The size is in bytes, 3 per colour, so 768 bytes give 256 colours.
      auraGrid[i] = new int[resourceLoadSize / 3];
      
      for (int j = 0; j < resourceLoadSize/3; ++j) {
        int r = stream.readUnsignedByte();
        int g = stream.readUnsignedByte();
        int b = stream.readUnsignedByte();
        // Packs the colour as 0xRRGGBB; for example r=0x12, g=0x34, b=0x56 gives 0x123456.
        auraGrid[i][j] = (r << 16) + (g << 8) + (b << 0);
      }
    }
  }

  static private void allocImageCache() {
    // Holds one slot per palette per image. auraGrid and images must be set first.
    findTarget = new Image[auraGrid.length][];

    for (int i = 0; i < findTarget.length; ++i) {
      findTarget[i] = new Image[images.length];
    }
  }
  
  /**
   * Drops every cached recolouring, then points palette 0 at the base images themselves.
   */
  static private void copyBaseImages() {
  	unloadAllImages();
  	for (int i = 0; i < findTarget[0].length; ++i) {
  		findTarget[0][i] = images[i];
  	}
  }
  
  /** 
   * @param i - id of the image
   * @param paletteId - index of the proper palette
   */
  static private void ensureImageLoaded(int i, int paletteId) {
    if (null != findTarget[paletteId][i]) {
    	return;
    }
    
    // base colors are passed by default
    if (paletteId == 0) {
    	// Row 0 is filled by copyBaseImages and is never loaded here.
    	return;
    }
    
    // A failed load stores null, so the next call tries again.
    findTarget[paletteId][i] = loadImageResource(imageNames[i], paletteId);
  }

  static private void unloadImage (int i, int paletteId) {
  	findTarget[paletteId][i] = null;
  }
  
  static private void unloadAllImages() {
  	for (int i = 0; i < findTarget.length; ++i) {
  		for (int j = 0; j < findTarget[i].length; ++j) {
      	unloadImage (j, i);
  		}
  	}
  }
  
  /** 
   * @param resId - name of the resource
   * @param paletteId - index of the proper palette
   */
  static private Image loadImageResource (String resId, int paletteId) {
    Image image = null;
    try {
      InputStream stream = null;
      image = Image.createImage(
        (stream = new PaletteImageStream (instance.getClass().getResourceAsStream(resId), auraGrid[paletteId]))
      );
      try {
        stream.close();
      } catch (Exception ex) {
      }
    } catch (IOException e) {
      return null;
    }
    return image;
  }

  /**
   * Returns to the first mission of setting 0; getCurrentMissionId then needs a non-empty row 0.
   */
  private static void resetMissionState() {
    levelIndex = 0;
    missionProgress = 0;
    missionSlotProgress = new int[5];
    
    for (int i = 0; i < 5; ++i) {
      missionSlotProgress[i] = 0;
    }
    
    levelIndex2 = getCurrentMissionId();
  }
  
  // RMS: mission
  private static void loadMissionState(DataInputStream stream) throws IOException {
    // Only the low 8 bits of the stored int are kept.
    levelIndex = (byte)stream.readInt();
    missionProgress = (byte)stream.readInt();
    // The read order must match saveMissionState: int, int, then the int array.
    missionSlotProgress = readIntArray(stream);
    
    
    // level data must be already on-hand
    try {
      // Needs levelLayout loaded. On any failure, such as an out-of-range saved index, the mission
      // id falls back to 0.
      levelIndex2 = getCurrentMissionId();
    } catch (Exception ex) {
      ex.toString();
      levelIndex2 = 0;
    }
  }

  // RMS: mission
  private static void saveMissionState(DataOutputStream stream) throws IOException {
    // loadMissionState reads these fields back in this order.
    stream.writeInt(levelIndex);
    stream.writeInt(missionProgress);
    writeIntArray(stream, missionSlotProgress);
    
  }

	/**
	 * The field order per mission must match the data exactly: id, reward, speed, parent, level,
	 * target, priority, locked flag, then the start, event, script and goal arrays.
	 */
	private static void loadMissions(DataInputStream stream) throws IOException {	
		missionProgress = 0;
		missionGroupCounts = new int[5];
		levelLayout = new int[5][];
		missionSlotProgress = new int[5];
		
    for (int i = 0; i < 5; ++i) {
      missionGroupCounts[i] = 0;
      missionSlotProgress[i] = 0;
    }
    
		final int missionCount = stream.readShort();
    // Mission ids index this table, so every id in the data must be 0..25.
    missionIndexById = new int[26];
    
    missionIds = new int[missionCount];
    missionLevels = new int[missionCount];
    missionParents = new int[missionCount];

    missionTargets = new int[missionCount];
    missionSpeeds = new int[missionCount];
    missionRewards = new int[missionCount];
    
    missionStarts = new int[missionCount][];
    missionEvents = new int[missionCount][];
    missionScripts = new int[missionCount][];
    missionGoals = new int[missionCount][];
    missionLocked = new boolean[missionCount];
    missionPriorities = new int[missionCount];

		for (int i = 0; i < missionCount; ++i) {
			missionIds[i] = stream.readInt();
			missionIndexById[missionIds[i]] = i;
      missionRewards[i] = stream.readInt();
      missionSpeeds[i] = stream.readShort();
      missionParents[i] = stream.readInt();
			missionLevels[i] = stream.readShort();
      missionTargets[i] = stream.readShort();
      missionPriorities[i] = stream.readShort();
      missionLocked[i] = stream.readBoolean();
      
      // Groups are missionLevels mod 5; the counts size the levelLayout rows.
      missionGroupCounts[missionLevels[i] % 5]++;
      missionStarts[i] = readIntArray (stream);
      missionEvents[i] = readIntArray (stream);

      // The short gives a number of script entries, each two ints. For example, 3 entries read 6
      // ints.
      int[] eventscripts = new int[stream.readShort() << 1];

    	for (int j = 0; j < eventscripts.length; ++j) {
    		eventscripts[j] = stream.readInt(); 
    	}
    	missionGoals[i] = readIntArray (stream);
				
			missionScripts[i] = eventscripts;
		}
		
		levelIndex = 0;
		int [] fill = new int[missionGroupCounts.length];

		for (int i = 0; i < 5; ++i) {
			fill[i] = 0;
			levelLayout[i] = new int[missionGroupCounts[i]];
		}
		
		// fill holds the next free slot of each group, so each row lists its mission ids in file
		// order.
		for (int i = 0; i < missionCount; ++i) {
			levelLayout[missionLevels[i] % 5][fill[missionLevels[i] % 5]] = missionIds[i];
			fill[missionLevels[i] % 5]++;
		}
		
	}

  /**
   * These getters take a mission id, not an array index, and map it through missionIndexById.
   */
  private static int getMissionReward(int i) {
    return missionRewards[missionIndexById[i]];
  }
  
  private static int getMissionSpeed(int i) {
    return missionSpeeds[missionIndexById[i]];
  }
  
  private static int[] getMissionStart(int i) {
    return missionStarts[missionIndexById[i]];
  }
  
  private static int[] getMissionEvents(int i) {
    return missionEvents[missionIndexById[i]];
  }
  
  private static int[] getMissionScript(int i) {
    return missionScripts[missionIndexById[i]];
  }

  private static int[] getMissionGoals(int i) {
    return missionGoals[missionIndexById[i]];
  }
  
  private static int getCurrentMissionTarget() {
    return missionTargets[missionIndexById[getCurrentMissionId()]];
  }
  
  private static int getMissionPriority(int i) {
    return missionPriorities[missionIndexById[i]];
  }

  private static boolean isCurrentMissionLocked() {
    return missionLocked[missionIndexById[getCurrentMissionId()]];
  }
	
  /**
   * On finishing the last mission of a setting this returns to the menu at setting 0; otherwise it
   * starts the next mission's scene. Both paths call saveGame.
   */
  public static void advanceMission () {
    setActive();
    boolean levelCompleted = false;
    ++missionProgress; 
    // Progress equal to the row length means every mission of the setting is done.
    levelCompleted |= missionProgress >= levelLayout[levelIndex].length;
    
  	if (levelCompleted) {
  		startMenu();
    	missionProgress = 0;
   		missionSlotProgress[levelIndex] = 0;
      levelIndex = 0;
  	}
    else {
   		missionSlotProgress[levelIndex]++;
    	setScene(levelLayout[levelIndex][missionProgress]);
    }
    saveGame();
  }
  
  /**
   * The setting is taken mod 5, so 7 selects setting 2.
   */
  public static void selectMission(int setting) {
  	levelIndex = (setting % 5);
  	// Progress is set to -1 so that the next advanceMission moves to mission 0 and slot progress
  	// 0. Until then getCurrentMissionId would index -1.
  	missionSlotProgress[levelIndex] = -1;
  	missionProgress = -1; 
  }

  public static int getCurrentSetting() {
    return levelIndex;
  }

  // text id for each mission setting
  private static int settingTitleId(int setting) {
    switch (setting) {
      case 0:
        return 95;
      case 1:
        return 96;
      case 2:
        return 97;
      case 3:
        return 98;
      case 4:
        return 99;
      default:
        return 84;
    }
  }
  
  /**
   * Valid only while missionProgress is inside the current row; unlike getMissionAt it has no
   * bounds check.
   */
  private static int getCurrentMissionId() {
    return levelLayout[levelIndex][missionProgress];
  }
  
  /**
   * Returns -1 for any setting or progress out of range instead of throwing.
   */
  private static int getMissionAt(int setting, int progress) {
  	if (setting >= levelLayout.length || setting < 0) {
  		return -1;
  	}
  	
  	if (progress >= levelLayout[setting].length || progress < 0) {
  		return -1;
  	}
  	
  	return levelLayout[setting][progress];
  }

	private static void loadBonuses(DataInputStream stream) throws IOException {
		final int userObjectCount = stream.readShort();
		
		bonusCounts = new int[userObjectCount];
		bonusIds    = new int[userObjectCount];
		bonusValues  = new int[userObjectCount];
		bonusScores = new int[userObjectCount];
		
		for (int i = 0; i < bonusCounts.length; ++i) {
      bonusScores[i] = stream.readInt();
		  bonusCounts[i] = stream.readShort();
		  bonusIds[i]  = stream.readInt();
		  bonusValues[i]  = stream.readInt();
		}	
	}
	
	/**
	 * Builds the summary of per-group hits, kills and flags against the thresholds 200, 40 and 10.
	 * Text 124 is chosen when a threshold is met and 125 otherwise. The text is wrapped to 208 px.
	 */
	static private void layoutMessages() {
		final int titleScale = GameCanvas3.getFontHeight(0);
		int kills = 0;
		int action = 0;
    int current = 0;
		
		for (int i = 0; i < 5; ++i) {
			kills += sumKills(i);
			action += sumHits(i);
      current += flagsLabel(i);
		}

		TextBlock chunk1 = getTextSlot(118);
		
    TextBlock chunk2 = action >= 200 ? getTextSlot(124) : getTextSlot(125);
		TextBlock chunk3 = chunk1.append("200").append(getTextSlot(119)).append(chunk2);
    TextBlock chunk4 = chunk3.append("\n").append(getTextSlot(123)).append(new StringBuffer().append("").append(action).toString());
    
    TextBlock chunk5 = kills >= 40 ? getTextSlot(124) : getTextSlot(125);
    TextBlock chunk6 = chunk4.append("\n\n40").append(getTextSlot(122)).append(chunk5);
    TextBlock chunk7 = chunk6.append("\n").append(getTextSlot(123)).append(new StringBuffer().append("").append(kills).append("\n\n").toString());
    
    TextBlock chunk8 = current >= 10 ? getTextSlot(124) : getTextSlot(125);
    TextBlock chunk9 = chunk7.append(getTextSlot(120)).append("10").append(getTextSlot(121)).append(chunk8);
    TextBlock chunk10 = chunk9.append("\n").append(getTextSlot(123)).append(new StringBuffer().append("").append(current).toString());
		
		texts2 = wrapText(chunk10, 0, 208);
		lineCount2 = texts2.size();
		
		int count = 0;
		for (int i = 0; i < texts2.size(); ++i) {
			// Lines of kind 0 are counted as empty; only these are shrunk below.
			if (0 == ((TextBlock) texts2.elementAt(i)).kind) {
      	++count;
      }
		}
		
		lineHeightOffset = titleScale;
		
    // shrink the empty lines until the text fits, else it gets scrolled
    while (lineHeightOffset >= 4) {
    	// The panel is 253 px tall. For example, with a font height of 16 and 20 lines, 4 of them
    	// empty: 16*16 + 4*16 = 320, and even at an empty-line height of 4 it is 272, so the loop
    	// ends at 3 with scrolling on.
    	sceneChanged = 253 < 
    			(lineCount2 - count) * titleScale + count * lineHeightOffset;
    	
    	if (sceneChanged) {
    		--lineHeightOffset;
    	} else {
    		break;
    	}
    }

		if (sceneChanged) {
	    firstVisibleLine = 0;
	    // The window holds as many full lines as fit in 253 px, for example 15 lines at a font
	    // height of 16.
	    lastVisibleLine = Math.min(lineCount2, firstVisibleLine + 253 / titleScale);
		}
	}
	
	static private void clearMessages() {	
		texts2 = null;
		setMenuItems (null);
	}
	
	static private void paintMessages(Graphics graphics) {
		drawPanel(graphics, getTextSlot(57));
    drawFrame(graphics, 14, 41, 211, 253, 0x0b0bff);
		
		if (!sceneChanged) {
			paintMessageLines(graphics);
		} else { 
      paintScrolledMessages(graphics);
		}

		drawHeaders(graphics, null, getTextSlot(27));
	}
	
	static private void paintMessageLines(Graphics graphics) {		
		final int titleScale = GameCanvas3.getFontHeight(0);
		int size = 0;
		
		for (int i = 0; i < lineCount2; ++i) {
			TextBlock string = (TextBlock) texts2.elementAt(i);
			if (0 == string.kind) {
				// Each empty line takes only lineHeightOffset px, so every later line moves up by
				// the difference.
				size += titleScale - lineHeightOffset;
			}
			else {
				drawText(string, 0, 12, 42 + i * titleScale - size, 20);
			}
		}
	}

	static private void paintScrolledMessages(Graphics graphics) {
    final int titleScale = GameCanvas3.getFontHeight(0);

		int lowerLimit = lineCount2 - (lastVisibleLine - firstVisibleLine);
		
		for (int __lineIndex = firstVisibleLine; __lineIndex < lastVisibleLine; ++__lineIndex) {
			TextBlock string = (TextBlock) texts2.elementAt(__lineIndex);
      drawText(string, 0, 12, 42 + (__lineIndex - firstVisibleLine) * titleScale, 20);
		}

		// lowerLimit is the largest first line the window can reach, so the thumb runs 0..249 px.
		// For example, 20 lines with a 15-line window gives lowerLimit 5, and first line 5 maps to
		// 249. It is positive here, because scrolling is only chosen when the lines need more than
		// 253 px.
		drawScrollBar(graphics, 224, 41, 5, 249, firstVisibleLine * 249 / lowerLimit);
	}
  
  /**
   * Key 0 scrolls up and key 2 scrolls down, one line per press. Keys 8 to 10 return to state 13.
   */
  private static void scrollMessages(int key) {
    switch (key) {
      case 0:
      	// The cursor always starts at the window edge, so each press moves the window by exactly
      	// one line until an end is reached.
      	cursorLine = firstVisibleLine;
        if (cursorLine > 0) {
        	--cursorLine;
          if (cursorLine < firstVisibleLine) {
          	--firstVisibleLine;
          	--lastVisibleLine;
          }
        }
        break;
      case 2:
      	cursorLine = lastVisibleLine - 1;
        if (cursorLine < lineCount2 - 1) {
        	++cursorLine;
          if (cursorLine >= lastVisibleLine) {
            ++firstVisibleLine;
            ++lastVisibleLine;
          }
        }
        break;
      case 8:
      case 9:
      case 10:
        gotoStateQuick(13);
        restoreMenu ();
        break;
    }
  }
  
  public static int getBonusScore(int i) {
    if (i >= bonusScores.length || i < 0) {
      return -1;
    }
    return bonusScores[i];
  }

	/**
	 * Sets the static instance that the static helpers use, so this must run before initGame.
	 */
	public GameCanvas3(MIDlet midlet) {
		setFullScreenMode(true);
		GameCanvas3.instance = this;
		GameCanvas3.midlet   = midlet;
		GameCanvas3.display = AppBase.getDisplay();
		GameCanvas3.display.setCurrent(this);
		
		DemoMode.enable(midlet);
	}

	/**
	 * The sections of /bin.all are read strictly in file order, so these calls must keep this
	 * order. State 1 is painted before the bulk loads. loadSavedGame comes after loadMissions
	 * because mission state indexes levelLayout.
	 */
	static public void  initGame () throws IOException {
		loadSettings();
		
		DataInputStream stream = new DataInputStream (instance.getClass().getResourceAsStream("/bin.all"));
		
		loadPalettes	(stream);
		loadFonts			(stream);
		
		loadMenu			(stream);
		gotoState(1);
		repaintScreen();
		saveSettings();

	  loadSpriteData  (stream);
		allocImageCache	 ();
		
		loadAnimations	(stream);
		loadSounds			(stream);
		loadObjectTable (stream);
		loadEffects     (stream);
		
		loadMissions		(stream);
		readLevelData   (stream);
		loadStory				(stream);
		loadBonuses			(stream);
		loadKeyframes		(stream);
		
		resetStats    			 ();
    
		stream.close();
		resetState  ();
		loadSavedGame ();

		{
			frameTime  = System.currentTimeMillis(); 
			frameCount = 0;
		}

		addImageRef(26);
		addImageRef(1);
		loadAllImages ();

		focusedActor = null;
		cursorX = 72;
		cursorY = 25;
		messageWidth = 26;
		changeState(6, false, false, true);
	}
	
  public static void setLoopPaused(boolean flag) {
    // Ignored once exit has been requested. Pausing also calls onSystemPause(true).
    if (quitRequested) {
      return;
    }
    paused = flag;
    if (paused) {
      onSystemPause (true);
    }
  }
  
  public static void resetKeys () {
  	clearKeyState ();
  }
  
  public static void resetFrameTimer () {
  	frameTime = System.currentTimeMillis();
  }
  
	public final void runGameLoop() {
		run();
	}
  
  public static void requestExit () {
    bonusLocked = false;
    quitRequested = true;
  }
	
	public final void run () {		
    while (!quitRequested) {
    	
      // wasPaused is the pause state seen on the previous pass, so these actions run only on a change.
      // Entering a pause clears keys. Leaving a pause resets the clock so the paused time is not
      // taken as one frame.
      if (paused != wasPaused) {
        if (paused) {
        	resetKeys();
        } else {
        	resetFrameTimer();
        }
        wasPaused = paused;
      }

    	if (paused) {
    		try {
    			Thread.sleep(200);
    		} catch (Exception ex) {}
    		
        // Keeps the clock current so the first frame after a pause starts from now.
        frameTime  = System.currentTimeMillis();
        continue;
      }
      
      long frameTime2;
      int deltaTime;

      // Yields until at least frameRate ms have passed; 50 ms gives at most 20 frames per second.
      do {
      	Thread.yield();
      	frameTime2 = System.currentTimeMillis();
      	deltaTime = (int) (frameTime2 - frameTime);
      } while (deltaTime < frameRate);
      
      // a frame took too long, 
      // so we need to clamp it to avoid
      // _really_ messed up calculations
      //
      if (deltaTime > 200) {
      	deltaTime = 200;
      }
      frameTime  = frameTime2;
      
      frameCount += 1;
      
      updateState  (deltaTime);
      processKeyEvents();
      
      if (DemoMode.isEnabled() && DemoMode.isOver()) {
      	System.out.println("demo over ....");
      	this.setLoopPaused(true);
      	DemoMode.end();

      	focusedActor = getTextSlot(230);
      	cursorX = 222;
      	cursorY = 226;
      	messageWidth = 225;
      	gotoStateQuick (6);
      }
      
			repaintScreen();
    }
    // Reached only after requestExit or an exit through setLoopPaused ends the loop.
    midlet.notifyDestroyed();
	}
		
	public final void paint(Graphics graphics) {
		ScreenPainter.begin(graphics);
		paintState(graphics);
	}
  
  public final void hideNotify() {
    setLoopPaused(true);
    clearKeyState();
    lastHideTime = System.currentTimeMillis(); 
    
    stopPlayingSounds();
  }	
  
  public final void showNotify() {
    setLoopPaused(false);
    lastHideTime = System.currentTimeMillis(); 
  }
  
  // ===========================================================================
  // KEYBOARD PROCESSING
  // ===========================================================================
  
  public final void keyPressed (int i) {
  	
  	// Key codes 8 and -8 are both remapped to -22 before mapping, so they give the same key id.
  	if (i == -8 || i == 8) {
  		i = -22;
  	}
  	
  	int keyId = mapKeyCode(i);
  	
  	if (-1 == keyId) {
  		return;
  	}
  	
    // Once the demo is over, key 7 opens DemoMode.label and exits, and key 8 only exits.
    if (keyId == 7 &&
     		DemoMode.isEnabled() && DemoMode.isOver()) {
    	try {
    		midlet.platformRequest(DemoMode.label);
    	} catch (Exception ex) {}
    	requestExit();
    }
    
    if (keyId == 8 &&
    		DemoMode.isEnabled() && DemoMode.isOver()) {
    	requestExit();
    }

  	pressKey(keyId, i);
  }

  public final void keyReleased(int i) {
  	int keyId = mapKeyCode(i);
  	
  	if (-1 == keyId) {
  		return;
  	}
  	releaseKey (keyId, i);
  }
  
  // ===========================================================================
  // KEYS
  // ===========================================================================
  
  static private void clearKeyState() {
		for (int i = 0; i < flags.length; ++i) {
			flags[i] = false;
		}

		pendingKey = mode2 = 0;
	}
  
  /**
   * flags holds the keys currently down. Up to 8 presses are queued per frame; further presses
   * still set the flag but are not queued.
   */
  static private void pressKey(int id, int keyCode) {
  	flags[id] = true;
  	if (pendingKey < pressedKeyIds.length) {
  		pressedKeyIds[pendingKey] = id;
  		pressedKeyCodes[pendingKey]    = keyCode;
    	++pendingKey;
  	}
	}

  static private void releaseKey(int id, int keyCode) {
  	flags[id] = false;
  	// Queues up to 8 releases per frame, in the same way as presses.
  	if (mode2 < releasedKeyIds.length) {
  		releasedKeyIds[mode2] = id;
  		releasedKeyCodes[mode2]  = keyCode;
  		++mode2;
  	}
	}

	static private void processKeyEvents() {
		// Presses are dispatched before releases, so a key pressed and released within one frame
		// is still seen. Both queues are emptied after.
		// A handler that clears the queues (clearKeyState) ends these loops.
		for (int i = 0; i < pendingKey; ++i) {
			dispatchKey(pressedKeyIds[i], pressedKeyCodes[i]);
		}

		for (int i = 0; i < mode2; ++i) {
			handleTick(releasedKeyIds[i]);
		}
    
    pendingKey  = 0;
    mode2 = 0;
  }
  
	static private void repaintScreen () {
		instance.repaint();
		// Blocks until the pending paint has finished.
		instance.serviceRepaints();
	}
	
	static private void loadSavedGame() {
		DataInputStream stream = openRecord("simpsons2");
		if (null == stream) {
			return;
		}
		
		try {
			byte saveVersionCode = stream.readByte();
			
		  // Only a record tagged 22 is loaded. Any other tag leaves the state from resetState, and
		  // a read error resets it again.
		  if (22 == saveVersionCode) {
		  	loadState(stream);
		  }

			stream.close();
		} catch (Exception ex) {
			ex.toString();
			resetState  ();
		}
	}
	
	static private void saveGame() {
    // Nothing is saved in demo mode, and write errors are ignored.
    if (DemoMode.isEnabled()) {
    	System.out.println("Save Game featured disabled in demo");
      return;
    }		
    
    try {
      ByteArrayOutputStream byteOut =  new ByteArrayOutputStream();
      DataOutputStream out =  new DataOutputStream(byteOut);

      out.writeByte(22);
    	saveState(out);
     	writeRecord("simpsons2", byteOut);
		}
    catch (Exception ex) {
		}
	}
	
	/**
	 * The record holds a language slot byte, the vibra, effects and music flags, and a version
	 * byte. A version other than 0, or any read error, restores the defaults with activeSlot -1.
	 */
	static private void loadSettings() {
		DataInputStream stream = openRecord("simpsons2_s");
		// With no record yet the defaults stay, and the cheat property below is still read.
		if (null != stream)
		try {
			activeSlot = stream.readByte();
			vibraEnabled  = stream.readBoolean();
			effectsEnabled = stream.readBoolean();
			musicEnabled   = stream.readBoolean();
			
			byte settingsVersion = stream.readByte();
			
			if (settingsVersion == 0) {
				stream.close();
			}
			else {
				throw new Exception();
			}
		}
		catch (Exception ex) {
			activeSlot = -1;
			vibraEnabled  = false;
			effectsEnabled = false;
			musicEnabled   = false;
		}
		

    // CHEATS
    String value = null;
    boolean enableCheats = false;
    // Cheats are on only when the application property equals "on" after trimming.
    if ((value = midlet.getAppProperty("Enable-Cheats")) != null) {
      if (value.trim().equals("on")) {
      	enableCheats = true;
      }
    }
    debugMode = enableCheats;
	}
	
	static private void saveSettings() {
    try {
    	ByteArrayOutputStream byteOut =  new ByteArrayOutputStream();
    	DataOutputStream      out     =  new DataOutputStream(byteOut);
      
      out.writeByte   ((byte)activeSlot);
      out.writeBoolean(vibraEnabled);
      out.writeBoolean(effectsEnabled);
      out.writeBoolean(musicEnabled);
      
      out.writeByte(0); // version 0
      writeRecord("simpsons2_s", byteOut);
    } catch (Exception ex) {
    }
	}
	
	static private void setClipRect (final Graphics graphics, final int[] bounds) {
		// bounds holds x1, y1, x2, y2; for example {10,20,50,60} becomes a 40x40 clip at 10,20.
		graphics.setClip(bounds[0],  bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
	}
	
	/**
	 * Each store holds a single record with id 1. Returns null when the store or record is missing
	 * or any error occurs. Opening with create=true leaves an empty store behind when none
	 * existed.
	 */
	static private DataInputStream openRecord (String recordId) {
		try {
			RecordStore store = RecordStore.openRecordStore(recordId, true);
			
			byte[] data = null;
			try {
				data = store.getRecord(1);
			} catch (Exception ex) {}
			store.closeRecordStore();
			if (null == data) {
				return null;
			}
			return new DataInputStream(new ByteArrayInputStream(data));
		} catch (Exception ex) {
		}
		return null;
	}
	
	/**
	 * Replaces the store's contents with one record built from byteStream. Any failure is ignored,
	 * so a save can be lost without notice.
	 */
	static private void writeRecord (String recordId, ByteArrayOutputStream byteStream) {
		try {
			byte[] data = byteStream.toByteArray();
			try {
  			// Deleting the whole store makes the next addRecord get record id 1 again, which is
  			// the only id openRecord reads.
  			RecordStore.deleteRecordStore(recordId);
  		} catch (Exception ex) {}

      RecordStore recstore = RecordStore.openRecordStore(recordId, true);
      recstore.addRecord(data, 0, data.length);
      recstore.closeRecordStore();
    } catch (Exception ex) {
    }	  
	}

    /**
     * Switches the minigame: -1 is normal play, 0 route hopping, 1 shooting, 2 bonus, 3 launch and
     * 4 battle. A mode that has started ends here; the new one starts on its first tick (phase 0),
     * after the script that chose it has set it up (setBonusActor, findPuzzleAt).
     */
    public static void setState(int n) {
        if (difficulty != 0) {
            switch (currentState) {
                case 1:
                    endShootingScene();
                    break;
                case 2:
                    endBonusScene();
                    break;
                case 3:
                    // The launched unit goes back to its saved spot and the units aim again.
                    resetPlayerActor();
                    bonusActive = false;
                    break;
                case 4:
                    endBattle();
                    break;
            }
        }
        currentState = n;
        difficulty = 0;
    }

    /** The running minigame's tick; true locks the rest of the frame. */
    private static boolean updateCurrentState(int dt) {
        if (difficulty == 0) {
            // Route hopping's own tick then moves phase 0 to 1; the other modes start in phase 1.
            switch (currentState) {
                case 0:
                    snapViewport();
                    break;
                case 1:
                    initShootingScene();
                    difficulty = 1;
                    break;
                case 2:
                    initBonusScene();
                    difficulty = 1;
                    break;
                case 3:
                    startLevel2();
                    difficulty = 1;
                    break;
                case 4:
                    initBattle();
                    difficulty = 1;
                    break;
            }
        }
        switch (currentState) {
            case 0:
                return updateScroll(dt);
            case 1:
                return updateShooting(dt);
            case 2:
                return updateBonus(dt);
            case 3:
                return updateState2(dt);
            case 4:
                return updateBattle(dt);
        }
        return false;
    }

    /** The started minigame's screen-space paint. Route hopping is painted by the player unit. */
    private static void paintCurrentState(Graphics g) {
        if (difficulty == 0) {
            return;
        }
        switch (currentState) {
            case 1:
                paintCrosshair(g);
                break;
            case 2:
                paintBonus(g);
                break;
            case 3:
                paintState2(g);
                break;
            case 4:
                paintBattle(g);
                break;
        }
    }

    /** Key press for the running minigame; true when it used the key. */
    private static boolean handleKey(int key) {
        switch (currentState) {
            case 0:
                return tryPlaceRoute(key);
            case 1:
                return startCharge(key);
            case 2:
                return onBonusKey(key);
            case 3:
                return handleBackKey(key);
            case 4:
                return handleFireKey(key);
        }
        return false;
    }

    /** Key release for the running minigame: shooting fires on release. */
    private static boolean handleSecondaryKey(int key) {
        if (currentState == 1) {
            return releaseCharge(key);
        }
        return false;
    }

    /** The minigame clock, drawn by drawCounter, runs from each minigame start. */
    private static void resetTimers() {
        elapsedTime = 0;
    }

    private static void updateTimers(int dt) {
        elapsedTime += dt;
    }

    /** The minigame clock at the top of the screen, after label when there is one. */
    private static void drawCounter(Graphics g, TextBlock label) {
        TextBlock text = new TextBlock(formatTime(elapsedTime, true, true));
        drawText(label == null ? text : label.append(text), 0, 150, 11, 3);
    }

    /**
     * The throw route of the battle: from the end of the aiming unit's route, 150.0 along the aim
     * angle. It shows red (hasFired) when it ends on a wall tile.
     */
    private static void planRoute() {
        int shipRoute[][] = routes[actors[enemyTimer].pathId];
        int route[][] = frames[bonus];
        copyVec3(route[0], shipRoute[shipRoute.length - 1]);
        setFromAngle(deltaBuf, chestCount, 0x960000);
        addVec2(route[1], route[0], deltaBuf);
        route[1][2] = route[0][2];
        hasFired = getLayerTile(route[1][0] / tileWidth, route[1][1] / tileHeight) == 1;
        computeRouteLengths(route);
    }

    /** The battle score, as computeScore is for shooting: the mission target per throw. */
    private static int getProgressPercent() {
        if (bonusTotal == 0) {
            return 0;
        }
        return 100 * getCurrentMissionTarget() / (bonusTotal + Unit2.spawnCount);
    }

    /** State 9's tick: the level, and the play time that addStepWait counts. */
    private static void handleSceneUpdate(int dt) {
        updateGame(dt);
        addStepWait(dt);
    }

    /**
     * The camera keeps the focused actor (with an offset) in the middle of the 240 x 305 world
     * view. A speed of 0 jumps there; otherwise it pans at speed px per second, and keys wait
     * until it arrives (checkPendingScroll).
     */
    public static void focusOn(int n, int speed) {
        focusOnSprite(n, speed, 0, 0);
    }

    private static void focusOnSprite(int n, int speed, int dx, int dy) {
        cameraTarget = n;
        scrollSpeed = speed;
        viewX = dx;
        viewY = dy;
        scrollActive = speed != 0;
    }

    /** Back to the player at once. */
    private static void stopFocus() {
        focusOn(player.uid, 0);
    }

    /** Pans the camera along route in duration ms, starting start ms in, then back to the focus. */
    private static void followRoute(int[][] route, int duration, int start) {
        cameraRoute = route;
        cameraRouteDuration = duration;
        cameraRouteTime = start;
        scrollActive = true;
    }

    private static boolean checkPendingScroll() {
        return scrollActive;
    }

    private static void updateCamera(int dt) {
        int x;
        int y;
        if (cameraRoute != null) {
            cameraRouteTime += dt;
            if (cameraRouteTime >= cameraRouteDuration) {
                cameraRoute = null;
                scrollActive = false;
                return;
            }
            moveAlongRoute(tempVec, cameraRoute, (int) ((long) routeTotalLength(cameraRoute) * cameraRouteTime / cameraRouteDuration));
        } else {
            copyVec2(tempVec, actors[cameraTarget].pos);
        }
        x = (tempVec[0] >> 16) + viewX - 120;
        y = (tempVec[1] >> 16) + viewY - 152;
        // The view stays on the map where the map is large enough.
        x = Math.max(bgScrollX, Math.min(bgScrollX + lastKey * ammo2 - 240, x));
        y = Math.max(animBase, Math.min(animBase + mapRows * animIndex - 305, y));
        if (scrollActive && cameraRoute == null) {
            int step = scrollSpeed * dt / 1000;
            // Each axis moves at most step toward the target; the pan ends once both are there.
            x = Math.max(cameraX3 - step, Math.min(cameraX3 + step, x));
            y = Math.max(cameraY2 - step, Math.min(cameraY2 + step, y));
            scrollActive = x != cameraX3 || y != cameraY2;
        }
        cameraX3 = x;
        cameraY2 = y;
    }

    /** The world-to-screen translation. */
    public static int getCameraOffsetX() {
        return -cameraX3;
    }

    public static int getCameraOffsetY() {
        return -cameraY2;
    }

    /** The kill counter's frame stays centred on its text at x 86. */
    private static int getHudOffset() {
        return 0;
    }

    /**
     * The clip table of /bin.all: a short clip count, then per clip a byte entry count and per
     * entry three shorts: head text id (-1 none), portrait sprite (-1 the default one) and body
     * text id.
     */
    private static void readLevelData(DataInputStream stream) throws IOException {
        clipTable = new int[stream.readShort()][];
        for (int i = 0; i < clipTable.length; i++) {
            clipTable[i] = new int[stream.readByte() * 3];
            for (int j = 0; j < clipTable[i].length; j++) {
                clipTable[i][j] = stream.readShort();
            }
        }
    }

    /**
     * Clip n's messages go to the dialog queue: held until a key when hold is set, otherwise shown
     * for 2000 ms each.
     */
    private static void applyTriggers(int n, boolean hold) {
        int clip[] = clipTable[n];
        for (int i = 0; i < clip.length; i += 3) {
            TextBlock head = clip[i] == -1 ? null : getTextSlot(clip[i]);
            if (hold) {
                enqueueCommand(head, getTextSlot(clip[i + 2]), clip[i + 1]);
            } else {
                addDialog(head, getTextSlot(clip[i + 2]), clip[i + 1]);
            }
        }
    }

    /** The save game's flag block. */
    private static void readFlags(DataInputStream input) throws IOException {
        for (int i = 0; i < recordFlags.length; i++) {
            recordFlags[i] = input.readInt();
        }
    }

    private static void writeFlags(DataOutputStream output) throws IOException {
        for (int i = 0; i < recordFlags.length; i++) {
            output.writeInt(recordFlags[i]);
        }
    }

    private static void clearAllFlags() {
        for (int i = 0; i < recordFlags.length; i++) {
            recordFlags[i] = 0;
        }
    }

    /** At level load: normal play, the camera on the player. */
    private static void resetSelection() {
        currentState = -1;
        difficulty = 0;
        cameraRoute = null;
        focusOn(0, 0);
    }

    /** At level unload the minigame just stops: its units are already gone. */
    private static void clearSelection() {
        currentState = -1;
    }

    /** At level unload: the item respawn that a level's script switched on ends with it. */
    private static void resetActivity() {
        activityPending = false;
    }

    /** Per frame, before the units update: enemyVisible is set again by each enemy on screen. */
    private static void updateScene(int dt) {
        enemyVisible = false;
    }
}
