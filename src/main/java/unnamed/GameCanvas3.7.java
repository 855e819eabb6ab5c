package unnamed;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * All shown state is static, so every method works on the same shared fields whichever instance is
 * used.
 */
final public class GameCanvas3 extends Canvas
        implements Runnable, PlayerListener {

    public static MIDlet midlet;
    public static GameCanvas3 instance;
    public static long lastTick;
    public static boolean paused;
    public static boolean[] flags = new boolean[21];
    public static int[] stateValues = new int[8];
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
    public static Image[] images;
    public static int iconId;
    public static int[] refCounts;
    public static Panel[] actorArray;
    public static Panel textPanel;
    public static Object[] resources;
    public static short[][][] spriteData;
    public static boolean demoPlaying;
    public static boolean musicEnabled;
    public static boolean effectsEnabled;
    public static Player[] players;
    public static int[] soundIds;
    public static Thread thread;
    public static Object lock;
    public static boolean ready;
    public static int cameraX4;
    public static int cameraY3;
    public static int cameraTargetX;
    public static int levelIndex2;
    public static int[] rowOffsets;
    public static boolean active;
    public static int bonusTimer2;
    public static int selected;
    public static boolean suspended;
    public static int[] boardState;
    /**
     * Current menu item ids. comboCount is the focused index, cursorX3 the first visible row and
     * missCount the exclusive end of the visible rows.
     */
    public static int[] cacheBuffer;
    public static int comboCount;
    public static int cursorX3;
    public static int missCount;
    public static int bonus2;
    public static int cursorY3;
    public static Panel focusedActor;
    public static int[] laneSpeeds;
    public static int cameraY5;
    public static int savedTop;
    public static int cameraX;
    public static int cursorMode;
    public static Panel hintBox;
    public static Vector effectList;
    public static int lineCount;
    public static int cursorIndex;
    public static int fadeAlpha;
    public static int endLine;
    public static boolean bossMode;
    public static int[] cameraY4;
    /**
     * cursorX selects the branch in handleScene. cursorY and messageWidth are the left and right
     * soft key text ids, with -1 meaning none.
     */
    public static int cursorX;
    public static int cursorY;
    public static int messageWidth;
    public static int playerY;
    public static boolean hoverBlocked;
    public static boolean alertVisible;
    public static boolean dirty4;
    public static boolean helpOpen;
    public static int lives;
    public static int colCount;
    public static int countdownStart;
    public static short levelId;
    public static Actor[] actors;
    public static boolean muted;
    public static int currentState;
    public static int sceneTimer;
    public static int storyIndex;
    public static int sceneIndex;
    public static int stateTimer;
    public static int progressValue;
    public static int statCount;
    public static int snapshotSize;
    public static int flagCount;
    public static int refreshCount;
    public static int missionIndex;
    public static int settingsVersion;
    public static boolean bonusLocked;
    public static int[][] cells;
    public static int[][] cellFlags;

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
                        setActorSpeed(70, 100);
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
                        setActorSpeed(64, 100);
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
                        setActorSpeed(59, 100);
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
                            if ((cameraX4 & 1) == 0) {
                                playClip(38);
                            } else {
                                playClip(39);
                            }
                            cameraX4++;
                            break;

                        case 111:
                            if ((cameraY3 & 1) == 0) {
                                playClip(40);
                            } else {
                                playClip(41);
                            }
                            cameraY3++;
                            break;

                        case 112:
                            if ((cameraTargetX & 1) == 0) {
                                playClip(36);
                            } else {
                                playClip(37);
                            }
                            cameraTargetX++;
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
        if (DemoController.isEnabled()) {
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
        if (DemoController.isEnabled()) {
            items = replaceValue(items, 58, 224);
        }
        setMenuItems(items);
        // setMenuItems has just reset focus and scroll, so this loop must run after it. It looks
        // up the last chosen id in the new list and puts the focus and scroll top back on it.
        for (int i = 0; i < cacheBuffer.length; i++) {
            if (bonus2 == cacheBuffer[i]) {
                comboCount = i;
                cursorX3 = cursorY3;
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
        drawPanel(graphics, (Panel) null);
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
                    hintBox = new Panel("The Simpsons 2 Demo\n").append(actorArray[62]);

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
        Panel txt;
        int yl = ytop, col;
        for (int i = cursorX3; i < missCount; i++, yl += txth) {
            txt = getTextSlot(cacheBuffer[i]);
            col = comboCount == i ? off : on;
            if (comboCount == i) {
            }
            drawListItem(g, txt, xtop, yl, w, txth, col, 0);
        }
    }

    private static void drawListItem(Graphics g, Panel txt, int xtop, int ytop, int w, int h,
            int colback, int focus) {
        g.setColor(colback);
        g.fillRect(xtop, ytop, w, h);
        // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, so the text is centred in the row.
        drawText(txt, focus, xtop + w / 2, ytop + h / 2, 3);
    }

    private static void drawHeaders(Graphics g, Panel textTop, Panel textBot) {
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
            cursorY3 = cursorX3;
            bonus2 = cacheBuffer[comboCount];
            return bonus2;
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

    private static void drawPanel(Graphics g, Panel text) {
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
        laneSpeeds = cacheBuffer;
        cameraY5 = comboCount;
        savedTop = cursorX3;
        cameraX = missCount;
    }

    private static void restoreMenu() {
        cacheBuffer = laneSpeeds;
        comboCount = cameraY5;
        cursorX3 = savedTop;
        missCount = cameraX;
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

    private static void showText(Panel e, int fnt, int minY, int maxY) {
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
            drawText((Panel) effectList.elementAt(i), f, x, y + (i - fadeAlpha) * h, Graphics.TOP | Graphics.HCENTER);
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
        setMenuItems(cameraY4);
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
        // cameraY4 itself, so that field changes too. Music is checked before effects.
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

    private static void openTextScene(Panel contents) {
        bonusLocked = true;
        // The previous bonusTimer2 is kept in playerY and put back by leaveScene. Opening a second
        // text scene before leaving overwrites it with 6.
        playerY = bonusTimer2;
        bonusTimer2 = 6; // text scene
        focusedActor = null;
        cursorX = -1;
        cursorY = 22;
        messageWidth = -1;
        GameCanvas3.hintBox = contents;
        drawSoftKeys();
    }

    private static void leaveScene() {
        bonusTimer2 = playerY;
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
            drawText((Panel) effectList.elementAt(row), 0, 240 / 2, ty - (lineCount * h) / 2 + (row - fadeAlpha) * h, Graphics.TOP | Graphics.HCENTER);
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
                    if (DemoController.isEnabled()) {
                        System.out.println("yes demo over");
                        DemoController.end();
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
                    if (DemoController.isEnabled()) {
                        System.out.println("no demo over");
                        gotoStateQuick(13);
                    } else {
                        gotoStateQuick(3);
                    }
                }
                break;

            case 66:
                if (arg0 == 25) {
                    if (DemoController.isEnabled()) {
                        System.out.println("yes demo over");
                        DemoController.end();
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
                    gotoScene(3);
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
                    gotoScene(3);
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
                        midlet.platformRequest(DemoController.label);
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

}
