package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas3 extends Canvas implements Runnable, PlayerListener {
    public static MIDlet midlet;
    public static GameCanvas3 instance;
    public static long frameTime;
    public static long lastFrameTime;
    public static boolean paused2;
    public static int[] slotCounts = new int[8];
    public static boolean debugMode = false;
    public static int[] bonusCounts2 = new int[5];
    public static int[] deltaBuf = new int[3];
    public static int[] enemyY = new int[3];
    public static int[] anchorX = new int[3];
    public static int[] anchorY = new int[3];
    public static int[] enemyType = new int[3];
    public static int[] speeds = new int[3];
    private static final int[] levelUnlocks;
    public static byte[] textData;
    public static Image[] images;
    public static short[] frameOffsets;
    public static boolean imagesLoaded;
    public static int cursorX2;
    public static int[] scores;
    public static Image[] frameImages;
    public static short[] animationIds;
    public static short[][][] animationFrames;
    public static boolean demoPlaying;
    public static boolean musicEnabled;
    public static boolean effectsEnabled;
    public static boolean confirmOpen;
    public static boolean dirty2;
    public static int levelIndex2;
    public static boolean cameraFollow;
    public static boolean dirty3;
    public static int[] actionTimers;
    public static int[] actionCounts;
    public static int pointerX;
    public static boolean active;
    public static int bonusTimer2;
    public static int bonusHits;
    public static int selected;
    public static int scrollOffset;
    public static boolean changed;
    public static boolean completed;
    public static int comboCount;
    public static int cursorX3;
    public static int bonus2;
    public static int cursorY3;
    public static int cameraY5;
    public static int savedTop;
    public static int cameraX;
    public static int cursorMode;
    public static Vector effectList;
    public static int lineCount;
    public static int cursorIndex;
    public static int fadeAlpha;
    public static int endLine;
    public static int cursorX;
    public static boolean hasCustomData;
    public static int[] customData;
    public static int shiftX;
    public static int pendingSceneTick;
    public static short animBase;
    public static short ammo2;
    public static short animIndex;
    public static byte[] saveData;
    public static short[] bonusValues2;
    public static Image[] backgroundImages;
    public static int pageIndex;
    public static Unit2[] actors;
    public static int[][][] routes;
    public static int[] hitBoxes;
    public static int cameraMinX;
    public static int firstActor;
    public static int lastActor;
    public static int[] activeIndices;
    public static Unit2 player;
    public static boolean flashing;
    public static Vector commandQueue;
    public static boolean allCleared;
    public static boolean allWon;
    public static int comboTimer;
    public static boolean muted;
    public static int difficulty;
    public static int bonusActor;
    public static int animTick;
    public static int checkpointIndex;
    public static int coinCount2;
    public static int gridDepth;
    public static boolean activityPending;
    public static int ballX;
    public static int actorIndex;
    public static int ballVx;
    public static int ballVy;
    public static int hoverState;
    public static int[][] obstacleMap;
    public static int cameraX2;
    public static int aimAngle;
    public static int alpha;
    public static int animFrame;
    public static int bounceCount;
    public static int cooldown2;
    public static int cameraY;
    public static int ammoCount;
    public static int bestScore;
    public static int bonusTimer;
    public static int animStep;
    public static final int bonusLimit;
    public static final int fontSizeDefault;
    public static int coinCount;
    public static int bonusLevel;
    public static int bonusDelay;
    public static int alphaLevel;
    public static int bonusState;
    public static int batteryCount;
    public static int bonusTarget;
    public static int actorY;
    public static int enemyCount;
    public static int cooldown;
    public static int ammo;
    public static int bombCount;
    public static int bonusCount;
    public static int bossHp;
    public static int gemPoints;
    public static int hpCurrent;
    public static int escortActor;
    public static int itemTimer;
    public static int enemyTimer;
    public static int backupActor;
    public static int jumpTimer;
    public static int fallTimer;
    public static int climbTimer;
    public static int boostTimer;
    public static int dashTimer;
    public static int bonusScore;
    public static int bonusTotal;
    public static int bonusTotal2;
    public static int cameraX3;
    public static int cameraY2;
    public static int cameraMinXPx;
    public static int[][] sceneTable;
    public static boolean exitRequested;
    public static boolean cheatEnabled;
    public static int[][] blockGrid;
    public static int[][] blockFlags;
    public static int[][] blockTimers;
    public static int bulletCount;
    public static int bombRadius;
    public static int bombDamage;
    public static int pickupRadius;
    public static int cameraOffset;
    public static int lootCount;
    public static int lootTimer;
    public static int lootTotal;
    public static int[] lootTable;
    public static int[][][] levelMaps;
    public static Scene currentScene;
    public static int backgroundImage;
    public static int bossTimer;
    public static int bossHpMax;
    public static int[][] enemyPaths;
    public static boolean bossActive;
    public static int elapsedMs;
    public static int enemyFireTimer;
    public static int[] effectTypes;
    public static int[] effectLayers;
    public static int[][] effectSlots;
    public static long lastHideTime;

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
        final Panel textSlot;
        final int n;
        final int n2 = getStringWidth(0, textSlot = getTextSlot(21)) + (n = getFontHeight(0) * 3 / 2);
        graphics.setColor(0);
        graphics.fillRoundRect(120 - n2 / 2, 184 - n / 2, n2, n, n, n);
        showText(textSlot, 0, 120, 184, 3);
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
                closeMenu3();
                return;
            }
            case 13: {
                closePause();
                return;
            }
            case 14: {
                closeTitle();
                return;
            }
            case 15: {
                closeMessages();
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
                onResultKey(n);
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
                sumKills(n);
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

    private static void handleSound(final boolean b) {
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
        new StringBuffer().append("Effects loeaded: ").append(count).toString();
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

    private static void setActorSpeed(final int n, final int n2) {
        actors[n].takeDamage(n2);
    }

    /**
     * A running timer is never overwritten. It must reach zero before it can be set again.
     */
    private static void setTimer(final int n, final int n2) {
        if (actionTimers[n] > 0) {
            new StringBuffer().append("Error: Timer ").append(n).append(" is already set").toString();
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

    private static void setTileX(final int n) {
        bonusActor = n;
    }

    private static void restartLevel() {
        loadLevel(levelIndex2);
    }

    /**
     * The state and pending key are cleared before deciding. When all levels are complete and the
     * setting is 0, results start and startLevel is not called. Otherwise sound 12 may play and
     * startLevel runs. Stats are saved on both paths.
     */
    private static void endLevel() {
        clearSnapshot();
        requestState(-1);
        setPendingKey(-1);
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

    private static void setMusicEnabled(final boolean holdPosition) {
        Unit2.setHoldPosition(holdPosition);
    }

    private static void setEffectsEnabled(final boolean paused) {
        Unit2.setPaused(paused);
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

    private static void setPaused3(final boolean b) {
        setOption(b);
    }

    private static void resetLevelTimer(final int missionBoss) {
        selectMission(missionBoss);
        advanceMission();
    }

    private static boolean hasSound(final int n) {
        return isStatComplete(n);
    }

    private static void setMusicActive(final boolean escaping) {
        Unit2.setEscaping(escaping);
    }

    private static void updateActor(final int n) {
        actors[n].completeBuild();
    }

    private static boolean isSoundFinished(final int escapeCount) {
        return hasFlag(escapeCount);
    }

    private static void playSoundEffect(final int tickLimit) {
        setTickLimit(tickLimit);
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
            copyArray(customData, array);
            hasCustomData = true;
            return;
        }
        hasCustomData = false;
    }

    private static void setPendingKey(final int pageIndex) {
        GameCanvas3.pageIndex = pageIndex;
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

    private static void setMusicVolume(final int fallbackRange) {
        Unit2.fallbackRange = fallbackRange;
    }

    private static void setSfxEnabled(final boolean autoHeal) {
        Unit2.setAutoHeal(autoHeal);
    }

    /**
     * Alternates sounds 29 and 30 by counter parity. The counter moves only while effects are
     * enabled.
     */
    public static void toggleSound() {
        if (effectsEnabled) {
            requestSound((Unit2.tickCounter++ & 0x1) == 0x0 ? 29 : 30);
        }
    }
}
