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

public final class GameCanvas3 extends Canvas implements Runnable, PlayerListener {
	public static MIDlet midlet;
	public static GameCanvas3 instance;
	public static Display display;
	public static long frameTime;
	public static long lastFrameTime;
	public static boolean paused;
	public static boolean dirty;
	public static boolean paused2;
	public static boolean flags[] = new boolean[21];
	public static int rowValues[] = new int[8];
	public static int colValues[] = new int[8];
	public static int stepValues[] = new int[8];
	public static int limitValues[] = new int[8];
	public static int pendingKey = 0;
	public static int mode = 0;
	public static boolean running = true;
	public static int frameRate = 50;
	public static boolean debugMode = false;
	public static int slotIds[] = new int[5];
	public static int slotCounts[] = new int[5];
	public static int slotTimers[] = new int[5];
	public static int corner[] = new int[3];
	public static int scratchVec[] = new int[3];
	public static int cornerOrigin[] = new int[3];
	public static int midPoint[] = new int[3];
	public static int edgePoint[] = new int[3];
	public static int tempVec[] = new int[3];
	public static Random random = new Random();
	// Sine of the first quadrant in 16.16 fixed point, sampled at equal angle steps
	private static final int levelUnlocks[] = {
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
	static {
		int scaleTable[] = {
			65536, 65536, 131072, 393216, 
			1572864, 7864320, 47185920, 330301440, 
			-1652555776
		};
		// 32, the number of segments between the 33 table entries.
		curveMax = levelUnlocks.length - 1;
	}
	public static int pendingKey2;
	public static int loadProgress;
	public static String labels[];
	public static String imageNames[];
	public static byte textData[];
	public static Image images[];
	public static short frameOffsets[];
	public static short drawCommands[];
	public static short frameHeights[];
	public static boolean imagesLoaded;
	public static int loadProgress2;
	public static int activeSlot = 0;
	public static boolean gameOver;
	public static int cursorX2;
	public static int iconId;
	public static int cursorY2;
	public static int scores[];
	public static Panel actorArray[];
	public static Panel currentPage = new Panel("");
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
	public static Object lock = new Object();
	public static int elapsedBonus = -1;
	public static boolean fadeOut;
	public static boolean dragging;
	public static boolean confirmOpen;
	public static boolean dirty2;
	public static int cameraX4 = 0;
	public static int cameraY3 = 0;
	public static int cameraTargetX = 0;
	public static int levelIndex2;
	public static boolean cameraFollow;
	public static boolean dirty3;
	public static int actionTimers[] = new int[16];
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
	public static int cacheBuffer[];
	public static int comboCount;
	public static int cursorX3;
	public static int missCount;
	public static int bonus2;
	public static int cursorY3;
	public static Panel focusedActor;
	public static int laneSpeeds[];
	public static int cameraY5;
	public static int savedTop;
	public static int cameraX;
	public static int cursorMode = 4000;
	public static Panel hintBox;
	public static Vector effectList;
	public static int lineCount;
	public static int cursorIndex;
	public static int fadeAlpha;
	public static int endLine;
	public static boolean bossMode;
	public static int maxCrossY[] = {
		220
	};
	public static int cursorX;
	public static int cursorY;
	public static int messageWidth;
	public static int playerY;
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
	public static int pageIndex = -1;
	public static int collisionGrid[][];
	public static Unit2 actors[];
	public static int actorPaths[][][];
	public static int hitBoxes[];
	public static int cameraMinX;
	public static int firstActor;
	public static int hudCol;
	public static int activeIndices[];
	public static Unit2 activeUnit;
	public static boolean flashing;
	public static Vector commandQueue = new Vector();
	public static Object cachedObjects[];
	public static Vector currentList;
	public static int commandTimer;
	public static int dialogPriority;
	public static boolean allCleared;
	public static boolean allWon;
	public static int comboTimer;
	public static boolean muted;
	public static int comboTable[];
	public static int currentState;
	public static int difficulty;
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
	public static final int unitBase = Unit2.baseValue();
	public static final int unitScaledSeven = Unit2.scaled(458752);
	public static int keyMap[] = new int[3];
	public static int shotOffsets[] = new int[3];
	public static int shotRanges[] = new int[3];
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
	public static int pressure;
	public static int gravity;
	public static int enemyCount;
	public static int frameIndex;
	public static int comboStreak;
	public static int savedZ;
	public static int pauseTimer;
	public static int frames[][][] = new int[4][2][5];
	public static int minimapCells[] = new int[25];
	public static int minimapSeen[] = new int[25];
	public static int bonus;
	public static int combo;
	public static int chestCount;
	public static int keyCount;
	public static int cooldown;
	public static int ammo;
	public static int bombCount;
	public static int bulletXs[];
	public static int bulletYs[] = new int[3];
	public static int bonusCount;
	public static int bossHp;
	public static int fireRate;
	public static boolean hasFired;
	public static int gemPoints;
	public static int hpCurrent;
	public static int manaCurrent;
	public static int candidates[] = new int[12];
	public static int candidateCount;
	public static int escortActor;
	public static int itemTimer;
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
	public static int projectileCount;
	public static int bombTimer;
	public static int explosionRadius;
	public static int activePuzzle;
	public static int moveTicks;
	public static int frameCounter;
	public static int pieceTargets[][];
	public static int solverPieces[];
	public static int levelLayouts[][];
	public static int hazardMap[][];
	public static int bonusStarted;
	public static boolean bonusPending;
	public static boolean ladderOpen;
	public static boolean bonusLocked;
	public static boolean leverPulled;
	public static boolean inputLocked;
	public static boolean alarmOn = false;
	public static boolean exitRequested = false;
	public static boolean holding;
	public static long holdStartMillis;
	public static boolean cheatEnabled;
	public static int ammoSlots[] = new int[4];
	public static int healthSlots[] = new int[6];
	public static int snapshotMoves;
	public static Panel confirmBox = new Panel();
	public static Panel rightActor = new Panel();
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
	public static int rocketSpeed;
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
	public static int spawnTable[];
	public static int difficulty2;
	public static Panel activeMenu;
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
	public static int backgroundImage;
	public static int bossTimer;
	public static int bossHpMax;
	public static int enemyPaths[][];
	public static boolean scoreVisible;
	public static int elapsedMs;
	public static int enemyFireTimer;
	public static boolean renderEnabled = true;
	public static int effectTypes[];
	public static int effectLayers[];
	public static int effectSlots[][];
	public static int auraGrid[][];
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
	public static boolean sceneChanged;
	public static long lastHideTime = System.currentTimeMillis();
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
	 * computeVector hands its result back through pendingKey2 and loadProgress, so both are read
	 * straight after the call; each call overwrites them.
	 */
	private static void setFromAngle(int[] dst, int angle, int mag) {
		computeVector(angle, mag);
		dst[0] = pendingKey2;
		dst[1] = loadProgress;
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
			// yields levelUnlocks[1] = 3215.
			to = 102944 * (i + 1) / curveMax;
			if (s >= from && s <= to) {
				return interpolate(levelUnlocks[i],
				levelUnlocks[i + 1],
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
		int nFrom = fixedMul(x, levelUnlocks[0]) -
		fixedMul(y, levelUnlocks[curveMax]);
		int nTo = nFrom;
		for (int i = 0; i < curveMax; i++) {
			nTo = fixedMul(x, levelUnlocks[i + 1]) -
			fixedMul(y, levelUnlocks[curveMax - 1 - i]);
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
	 * Writes length*cos into pendingKey2 and length*sin into loadProgress.
	 */
	private static void computeVector(int angle, int length) {
		pendingKey2 = fixedMul(length, cosFixed(angle));
		loadProgress = fixedMul(length, sinFixed(angle));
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
}
