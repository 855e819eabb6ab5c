package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 extends BaseInputCanvas
        implements Runnable, FrameListener {

    // CRC-32 lookup table, built on first use
    public static int crcTable[];
    public GameApp midlet;
    public Display display;
    public Image offscreenImage;
    public Graphics graphics;
    public boolean loaded;
    public boolean paused;
    public GameData display2;
    public String playerName;
    public String message;
    public boolean initialized = false;

    public InputStream resourceStream;
    public DataInputStream input;
    public int frameCount;
    public MixScreen currentScreen;

    /**
     * loadLanguage reads exactly this many strings.
     */
    public String[] strings = new String[297];

    public String levelName;
    public Vector sprites;
    public Vector messages;
    public Vector pendingItems;
    public Vector effects;
    public Random random;
    public TextFont baseFont;
    public TextFont buttonDown;
    public TextFont buttonLeft;
    public TextFont buttonRight;
    public TextFont buttonSelect;
    public TextFont buttonBack;
    public TextFont buttonStart;
    public TextFont buttonOptions;
    public TextFont bottomImage;

    public PageNavigator gameState;
    public boolean running;
    public boolean animating;
    public boolean chaseActive;
    public boolean bonusEnabled;
    public boolean gameOver;
    public boolean loadComplete;

    public long startTime;
    public int frameCount2;
    public boolean keyHeld;
    public boolean exitRequested;
    public boolean dirty;
    public boolean dirty2;

    public MenuScreen2 controller;
    public ItemQueue audioController;
    public int currentState;
    public int state;
    public int lastInput;
    public int phase;
    public int frameCounter;
    public int tickCount;
    public int mode;
    public int level;
    public int phase2;
    public int frameCount3;
    public int coins;
    public int frameCount4;
    public int bestStreak;
    public int level2;
    public int pendingIndex;
    public int scrollStep;
    public int sceneIndex;
    public int savedScore;
    public int cursorPos;
    public int lives;
    public int currentScreen2;
    public int drawFlags;
    public int animFrame;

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
    public Image flashImages[] = new Image[197];
    public Image logoImage;
    public Image sideImage;
    public Image borderImage;
    public Image shadowImage;
    public Image highlightImage;
    public Image backdrop;
    public Image bottomBarImage;
    public Image digitImages[] = new Image[3];
    public Image letterImages[] = new Image[3];
    public Image backgroundImage;
    public Image frameImage;
    public Image titleImage;
    public Image hudImage;
    public Image menuImage;

    public boolean paintPending;
    public boolean needsRestart;
    public boolean wrapAround;
    public boolean autoPlay;
    public boolean fireEnabled;
    public int scrollIndex;
    public boolean menuOpen;
    public boolean showHelp;
    public boolean scrollLocked;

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

    public Image images[];
    public String imageNames[];

    public SpriteStrip unitSprites[] = new SpriteStrip[7];

    public Sprite2 hudSprites[] = new Sprite2[10];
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
    public Sprite2 cursorSprite;
    public Sprite2 titleSprite;
    public Sprite2 cursorSprite2;
    public Sprite2 loadingIcon;
    public Sprite2 cloudSprite;
    public Sprite2 roadSprite;
    public Sprite2 panelSprite;
    public Sprite2 fxSprite;
    public Sprite2 tailMarkerSprite;
    public Sprite2 iconSprite;
    public Sprite2 buttonSprite;
    public Sprite2 defaultSprite;
    public Sprite2 hudLayer;
    public Sprite2 highlightSprite;
    public Sprite2 cursorSprite3;
    public Sprite2 bannerSprites[] = new Sprite2[3];
    public Sprite2 dialogSprite;
    public Sprite2 dialogOverlay;
    public SpriteStrip currentStrip;
    public short languageCode;
    public short playerY;
    public static long frameTime;
    public long nextSpawnTime;
    public long bannerUntil;
    public long lastFrameTime;
    public long frameDelta;
    public long currentTime;
    public long alertUntil;
    public long chaseUntil;
    public long freezeUntil;
    public long spawnUntil;
    public long stealthUntil;
    public long rushUntil;
    public long messageUntil;
    public long hideUntil;
    public long bonusUntil;
    public long pauseStartTime;
    public long progressStart;
    public long elapsedTime;
    public long lastInputTime;
    public int frameIndex2;
    public char keypadChars[][];
    public int cellSizes[];
    public int colorTable[];
    public int scoreTable[];
    public int levelCounts[];
    public Point origin;
    public Point anchorPoint;
    public Unit player;
    public Unit nearestEnemy;
    public Unit nearestAny;
    public Unit activeSprite;
    public Unit cursors[];
    public Vector nameList;
    public Vector nameScores;
    public Vector selectedIds;
    public int phaseTime;
    public int phaseLength;
    public int gauge;
    public int comboCount;
    public int totalProgress;
    public int menuIndex;
    public String tempLanguage;
    public boolean spawnBlocked;
    public int pointerCount;
    public Point topBarPos;
    public Point bottomBarPos;
    public Point dragStart;
    public Point dragEnd;
    public boolean topBarHidden;
    public boolean bottomBarHidden;
    public String productTable[][];
    public int productCount;
    public int hitBoxes[][];
    public int mapDecor[][];
    public short sequenceIndices[];
    public Sprite2 objectSprites[];
    public int mapHeight;
    public int mapWidth;
    public int backgroundIndex = -1;
    public int overlayIndex = -1;
    public boolean tiledFlag;
    public int backColor;
    public String defaultCode;
    public int bitPos;
    public String centerText;
    public int damageTable[][];
    public byte tileData[][];
    public int frameTables[][];
    public long bonusPoints;
    public Sprite2 ornaments[] = new Sprite2[7];
    public int pieceCounts[] = new int[3];
    public boolean cheater;
    public boolean pauseRequested;
    public int savedStage;
    public boolean tafEnabled;
    public int debugLevel;
    public int cursorTargetY;
    public boolean resizePending;


    // Fixed-point helpers: values carry 8 fractional bits
    public static int toFixed(int i)
    {
        return i << 8;
    }

    public static int fromFixed(int i)
    {
        return i >> 8;
    }

    public static int roundOffset(int i)
    {
        if(fromFixed(i) >= 0)
            return i + 128;
        else
            return i - 128;
    }

    /**
     * Both in 8-bit fixed point: 1.5 (384) times 2.0 (512) gives 768 (3.0). The product is an int
     * and overflows past 2^31.
     */
    public static int fixedMultiply(int value, int factor)
    {
        return(factor * value) >> 8;
    }

    /**
     * 3.0 / 2.0 is (768 << 8) / 512 = 384 (1.5). A zero den throws ArithmeticException; num of
     * 2^23 or more overflows the shift.
     */
    private static int fixedDivide(int num, int den)
    {
        return(num << 8) / den;
    }

    private static long fixedDivideLong(long num, long den)
    {
        return (num << 8) / den;
    }

    // Newton iteration for the square root
    public static int fixedSqrt(int value)
    {
        long l = (long) value << 8;
        long l1 = l + 256L >> 1;
        // Only eight steps run, so precision depends on how near the start estimate, half the
        // shifted input, lies to the root.
        for(int i = 0; i < 8; i++)
            l1 = l1 + fixedDivideLong(l, l1) >> 1;

        return (int)l1;
    }

    /**
     * Returns an index 0..63. The scan stops at the first entry that is no closer, so it finds the
     * nearest entry only if the table values rise steadily.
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

    /**
     * Angles use 256 steps per turn: 64 is a quarter, 128 a half. The mask wraps any int,
     * negatives included.
     */
    public static int cosFixed(int angle)
    {
        int cosIdx = angle & 0xff;
        return FrameListener.TRIG_TABLE[cosIdx];
    }

    public static int sinFixed(int angle)
    {
        // Parsed as (64 - angle) & 0xff, a quarter-turn shift into the same table; angle 0 reads
        // index 64.
        int sinIdx = 64 - angle & 0xff;
        return FrameListener.TRIG_TABLE[sinIdx];
    }

    /**
     * Only the first '%' is replaced; text without one comes back unchanged.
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
     * Each argument fills the leftmost remaining '%': extra arguments are dropped, extra '%' stay,
     * and a '%' inside an argument is taken by the next one.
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
     * Angle from p1 to p2 in 0..255: 64 when p2 has the same x and a larger y, 192 for a smaller
     * y, 0 for identical points.
     */
    public static int angleBetween(Point p1, Point p2)
    {
        int x1 = p1.x;
        int y1 = p1.y;
        int x2 = p2.x;
        int y2 = p2.y;
        int dx = 0;
        // Equal x is handled apart because dy / dx would divide by zero.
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
        // The ratio is 8-bit fixed point, e.g. dy 1, dx 2 gives 128 (0.5); dy must stay below 2^23
        // or the shift overflows.
        int retVal = nearestAngleIndex(GameCanvas2.fixedDivide(dy, dx));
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
     * Fractional bits are dropped before squaring, so components under 1.0 count as 0. x 3.0
     * (768), y 4.0 (1024) give 9 + 16 = 25, length 1280 (5.0).
     */
    private static int vectorLength(int x, int y)
    {
        int val = fromFixed(x) * fromFixed(x) + fromFixed(y) * fromFixed(y);
        return fixedSqrt(val);
    }

    /**
     * Same quadrant folding as angleBetween, on signed components; a zero vector gives 64.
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
     * vis_a_a and vis_a_b become the normal's cosine and sine after division by the root of
     * b_density, which must not be negative.
     */
    public static void collideBodies(Unit a, Unit b, int b_density, int vis_a_a, int vis_a_b)
    {
        // Unless both are already fleeing, both get marked, so a pair that is already marked is
        // not resolved again.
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
            int a_density = fixedSqrt(b_density);

            // A zero b_density gives a zero normal, which zeroes every projection and so both
            // velocities.
            int fixedA = a_density != 0 ? fixedDivide(toFixed(vis_a_a), a_density) : 0;
            int fixedB = a_density != 0 ? fixedDivide(toFixed(vis_a_b), a_density) : 0;
            int cosA = fixedA;
            int sinA = fixedB;
            int cosA2 = -sinA;
            int sinA2 = cosA;
            int visVal_a = fixedMultiply(vx_a, cosA) + fixedMultiply(vy_a, sinA);
            int visVal_b = fixedMultiply(vx_b, cosA) + fixedMultiply(vy_b, sinA);
            int vaxis_a = fixedMultiply(vx_a, cosA2) + fixedMultiply(vy_a, sinA2);
            int vaxis_b = fixedMultiply(vx_b, cosA2) + fixedMultiply(vy_b, sinA2);
            // Each unit keeps its own tangential part (vaxis) and takes the other's normal part
            // (visVal), as in an equal-mass elastic collision.
            vx_a = fixedMultiply(vaxis_a, cosA2) + fixedMultiply(visVal_b, sinA2);
            vy_a = fixedMultiply(visVal_b, sinA) + fixedMultiply(vaxis_a, sinA2);
            vx_b = fixedMultiply(vaxis_b, cosA2) + fixedMultiply(visVal_a, sinA2);
            vy_b = fixedMultiply(visVal_a, sinA) + fixedMultiply(vaxis_b, sinA2);

            // Mass is size * range; a zero product makes fixedDivide divide by zero. Example:
            // masses 2 and 1 halve a's velocity and double b's.
            int total_mass_a = toFixed(a.size * a.range);
            int total_mass_b = toFixed(b.size * b.range);
            int mass_ratio_a = fixedDivide(total_mass_b, total_mass_a);
            int mass_ratio_b = fixedDivide(total_mass_a, total_mass_b);
            vx_a = fixedMultiply(vx_a, mass_ratio_a);
            vy_a = fixedMultiply(vy_a, mass_ratio_a);
            vx_b = fixedMultiply(vx_b, mass_ratio_b);
            vy_b = fixedMultiply(vy_b, mass_ratio_b);

            // Speed is clamped to 2..5120 in 8-bit fixed point (about 0.008 to 20.0), so it never
            // drops to zero after a hit.
            a.targetAngle = vectorAngle(vx_a, vy_a);
            a.speed = vectorLength(vx_a, vy_a);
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
            // b goes on the a-to-b angle from the midpoint, a on the opposite side (angle + 128,
            // half a turn).
            int ang_b = angleBetween(a.position, b.position);
            b.position.x = mid_x + desired_dist * sinFixed(ang_b);
            b.position.y = mid_y + desired_dist * cosFixed(ang_b);
            ang_b += 128;
            a.position.x = mid_x + desired_dist * sinFixed(ang_b);
            a.position.y = mid_y + desired_dist * cosFixed(ang_b);
        }
    }

    private static boolean bodiesOnLayer(Unit a, Unit b, int layer)
    {
        if(a.behavior != layer && b.behavior != layer)
            return false;
        return true;
    }

    /**
     * The resource is read twice, first to count its bytes, then into an array of that exact size.
     * Any exception or OutOfMemoryError, a missing resource included, yields null.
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
            in = GameApp.canvas.midlet.getClass().getResourceAsStream("/spore/" + (name + ".png"));
            byte[] data = new byte[fileSize];

            for(int n = 0; n < fileSize;)
            {
                n += in.read(data, n, fileSize - n);
            }
            return data;
        }
        catch(Exception ex)
        {
            return null;
        } catch (OutOfMemoryError ex) {
            return null;
        }
    }

    private static int powInt(int i, int j)
    {
        int k = 1;
        for(int l = 0; l < j; l++)
            k *= i;

        return k;
    }

    /**
     * Reflected CRC-32 table for polynomial 0xEDB88320, the one PNG chunks use.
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
     * Covers j bytes from offset i, register starting at all ones, returned without the final
     * inversion; callers apply ~ themselves.
     */
    private static int crc32(byte byte0[], int i, int j)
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
     * Up to ten tries, each after a GC and, on failure, a 100 ms pause, since createImage can fail
     * on low memory. Never returns null: the last resort is a 1x1 image.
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
        byte rawData[] = readPngBytes(Integer.toString(resId));
        int palOffset = 0;
        for(int i = 0; i < rawData.length - 4; i++)
        {
            // These bytes spell the chunk type "PLTE"; the chunk starts four bytes earlier at its
            // length field.
            if(rawData[i + 0] == 80 && rawData[i + 1] == 76 && rawData[i + 2] == 84 && rawData[i + 3] == 69)
            {
                palOffset = i - 4;
                break;
            }
        }

        // Big-endian data length. Chunk layout: length, type, data, then a 4-byte CRC.
        int paletteLen = (rawData[palOffset + 0] << 24) + (rawData[palOffset + 1] << 16) + (rawData[palOffset + 2] << 8) + (rawData[palOffset + 3] << 0);
        int palDataStart = palOffset + 4 + 4;
        int palDataEnd = palDataStart + paletteLen;

        // Three bytes (R, G, B) per entry from 0xRRGGBB colours; surplus colours are ignored, and
        // entries beyond colors.length keep their file values.
        int loopEnd = Math.min(colors.length, paletteLen / 3);
        for(int n = 0; n < loopEnd; n++)
        {
            int idx = palDataStart + n * 3;
            int value = colors[n];

            rawData[idx++] = (byte)(value >> 16);
            rawData[idx++] = (byte)(value >> 8);
            rawData[idx++] = (byte)value;
        }
        // The CRC covers type and data but not the length and is stored big-endian right after the
        // data, so the edited chunk still checks out.
        int crcVal = crc32(rawData, palDataStart - 4, paletteLen + 4);
        int crcVal2 = ~crcVal;
        rawData[palDataEnd + 0] = (byte)(crcVal2 >> 24);
        rawData[palDataEnd + 1] = (byte)(crcVal2 >> 16);
        rawData[palDataEnd + 2] = (byte)(crcVal2 >> 8);
        rawData[palDataEnd + 3] = (byte)(crcVal2 >> 0);
        Image img = null;
        // Same retry and 1x1 fallback as loadSporeImage.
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


    public GameCanvas2(GameApp app) {
        random = new Random();
        animating = true;
        currentState = 0;
        state = 1;
        frameTime = System.currentTimeMillis();
        lastFrameTime = System.currentTimeMillis();
        origin = new Point(0, 0);
        mode = -1;
        int tintColors[] = {
                0x4C2567, 0x3D1203, 0x291E58,
                0x00007B, 0x244604, 0xAC894C
        };
        this.midlet = app;
        display = GameApp.display;
        wrapAround = false;
        running = true;
        audioController = new ItemQueue(this);
        sprites = new Vector();
        messages = new Vector();
        effects = new Vector();
        pendingItems = new Vector();
        dragStart = new Point(0, 0);
        dragEnd = new Point(0, 0);
    }

    /**
     * Clamped at zero; minutes unpadded, seconds two digits, joined by strings[145], which must
     * already be loaded. 125000 ms gives "2", separator, "05".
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
     * Saves state in lastInput and sets state 0, which loadPhase requires. phaseTime starts at -1
     * so the first drawn step counts as 0.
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
            // Only non-zero screens other than 16 release audio.
            if(screen != 16){
                audioController.releaseAll();
            }
        }

        dragStart.x = 0;

        loadSprite(7);


        loadingIcon = new Sprite2(shotButtons[0]);
        loadingIcon.startTime = 0L;
        loadingIcon.alpha = 150;

        loadSprite(3);

        cloudSprite = new Sprite2(smallButtons[1]);
        cloudSprite.startTime = 0L;
        cloudSprite.alpha = 150;

        loadSprite(6);
        roadSprite = new Sprite2(roadSheet);
        roadSprite.startTime = 0L;
        roadSprite.alpha = 150;

        totalProgress = 240 + loadingIcon.width + cloudSprite.width + 6;

    }

    public final void loadPhase() {
        if(state != 0)
            return;
        if(currentStrip != null){
            currentStrip = null;
        }
        // Steps in the first 250 ms are not drawn; they shrink phaseLength instead of advancing
        // phaseTime, so phaseTime still ends equal to phaseLength + gauge.
        if(System.currentTimeMillis() > progressStart + 250L)
        {
            try{
                phaseTime++;
                // Fraction done in 8-bit fixed point: totalProgress 300, phaseTime 5, total 10
                // gives 1280 / 10 = 128 (0.5), so 150. A zero total throws and is swallowed,
                // leaving comboCount unchanged.
                comboCount = fromFixed(totalProgress * (toFixed(phaseTime) / (phaseLength + gauge)));
            }
            catch(Exception ignored) { }
            if(comboCount > totalProgress) {
                comboCount = totalProgress;
            }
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
        int total = phaseLength + gauge;
        if(phaseTime > total)
        {
            System.out.println("loading bar too short: is " + phaseLength + "(" + gauge + ")" + ", should be at " + phaseTime);
        }
        else if(phaseTime < total)
        {
            System.out.println("loading bar too long: is " + phaseLength + "(" + gauge + ")" + ", should be at " + phaseTime);
        }
        // Restores the state saved by startLoading and clears the loading sprites and inherited
        // key fields.
        state = lastInput;
        gauge = 0;

        cloudSprite = null;
        roadSprite = null;

        loadingIcon = null;


        enabledKeys = 0;
        lastReleased = 0;
    }

    /**
     * Codes 6 to 9 map to their locale; 10 and any other code fall back to "ru".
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
     * Strings load in resumable steps: the stream and menuIndex persist between calls until all
     * 297 are read.
     */
    private void loadLanguage(String lang)
    {
        // A partial load kept for another language is dropped so reading restarts at index 0.
        if(tempLanguage != null && lang != tempLanguage)
        {
            resetLoadState();
        }
        if(display2 != null)
        {
            if(display2.language != null && display2.language.equals(lang) && strings[0] != null && tempLanguage == null)
                return;
            if(lang != "")
            {
                display2.language = lang;
            }
        }
        if(lang == "")
        {
            lang = "ru";
        }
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
            int counter = 0;
            // Every 18th string (0, 18, ..., 288) advances the loading bar, 17 steps in all.
            while(menuIndex < 297)
            {
                strings[menuIndex] = input.readUTF();
                if(menuIndex % 18 == 0)
                {
                    loadPhase();
                }
                // Compared before incrementing, so with lastInput 1 reading stops after indices 0
                // to 10, and tempLanguage marks the load as partial for a later call.
                if(menuIndex++ == 10)
                {
                    if(lastInput == 1)
                    {
                        tempLanguage = ((display2.language == null) ? "" : display2.language);
                        break;
                    }
                }

            }

            // Placeholders are filled only once all 297 strings are in.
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
}
