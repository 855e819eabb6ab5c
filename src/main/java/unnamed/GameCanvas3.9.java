package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas whose game state is held in static fields. Dialogs, pausing, route hopping, shooting and
 * the bonus scene all share this state.
 */
public final class GameCanvas3
extends Canvas
implements Runnable,
PlayerListener {
    public static MIDlet midlet;
    public static long lastFrameTime;
    public static boolean paused2;
    /**
     * In the bonus scene, key[3], key[1], key[0] and key[2] move the cursor toward lower x, higher
     * x, lower y and higher y.
     */
    public static boolean[] key = new boolean[21];
    public static int[] anim = new int[8];
    public static int[] timers = new int[8];
    public static boolean open = true;
    public static boolean suspended = false;
    public static int[] scratch = new int[5];
    public static int[] direction = new int[3];
    public static int[] aimPoint = new int[3];
    public static int[] workPoint = new int[3];
    public static int[] spareVector = new int[3];
    public static String[] texts;
    public static byte[] rawData;
    public static Image[] images;
    public static short[] spriteInfo;
    public static short[] frameInfo;
    public static int loadProgress;
    public static int loadTarget;
    public static int currentState;
    public static int previousState;
    public static int[] levelData;
    public static TextBlock titleText;
    public static int[] levelOffsets;
    public static Object[] cachedObjects;
    public static Object[] resourceSlots;
    public static short[] animationIds;
    public static boolean levelFinished;
    public static boolean soundOn;
    public static String[] menuLabels;
    public static String[] statusLines;
    public static Player[] players;
    public static boolean[] playerReady;
    public static boolean soundSuspended;
    public static boolean vibrationOn;
    public static int musicVolume;
    public static int currentTrack;
    public static int loopCount;
    public static int[] lineWidths;
    public static int menuCursor;
    public static int transitionState;
    public static int menuSize;
    public static boolean messageAcknowledged;
    public static int[] activeMenu;
    public static int pauseSelection;
    public static int menuScroll;
    public static int cameraX;
    public static int cameraY;
    public static int cameraTarget;
    public static boolean hintShown;
    public static boolean tutorialDone;
    public static int elapsedTime;
    public static int[] layerOriginX;
    public static int[] layerOriginY;
    public static short[] tileMap;
    public static int tileWidth;
    public static int tileHeight;
    public static int tileShiftX;
    public static int tileShiftY;
    public static short mapId;
    public static byte gameMode;
    public static int score;
    public static Unit2[] actors;
    public static int[][][] routePatterns;
    public static int mapColumns;
    public static int mapRows;
    public static int layerCount;
    public static Unit2 player;
    /**
     * Each entry is an Object[]: [0] title TextBlock or null, [1] Integer sprite id (-1 selects
     * 840), [2] body TextBlock, [3] wrapped lines Vector filled lazily by paintMenu2, [4] Boolean
     * hold-until-key flag, [5] Boolean layout flag.
     */
    public static Vector dialogQueue;
    public static Object[] currentDialog;
    public static Vector currentLines;
    /**
     * 0 means the current dialog is finished; Integer.MAX_VALUE means it is held until dismissed.
     */
    public static int dialogTimer;
    public static int dialogScroll;
    public static boolean dialogOnTop;
    public static int visibleLines;
    public static boolean paused;
    public static int[] pauseMenu;
    public static int sceneResult;
    public static int routeState;
    public static int bonusSpawnerId;
    public static int bonusCounter;
    public static int hitStreak;
    public static boolean itemEnabled;
    public static boolean flashToggle;
    public static int targetTile;
    public static int verticalSpeed;
    public static int routeProgress;
    public static int routeLength;
    public static int tileDirection;
    public static int[][] route;
    /**
     * Crosshair position in 16.16 fixed point, in screen pixels before the camera offset is
     * applied.
     */
    public static int crosshairX;
    public static int crosshairY;
    public static int shooterId;
    public static int itemId;
    public static int aimTargetId;
    public static int fireCooldown;
    public static int chargeTime;
    public static int shootAnimLength;
    public static int itemTimer;
    public static int crosshairMinY;
    public static int crosshairMaxY;
    public static int crosshairMinX;
    public static int crosshairMaxX;
    public static int shotsFired;
    public static final int crosshairOffsetX;
    public static final int crosshairOffsetY;
    public static int[] bulletPower;
    public static int[] bulletOffsets;
    public static int[] bulletRanges;
    /**
     * Needs at least four entries, because recordHit indexes it by uid & 3. -1 marks an empty
     * slot.
     */
    public static int[] hitIds;
    public static int[] hitCounts;
    public static int bulletSerial;
    public static int bonusCooldown;
    public static int bonusDelay;
    public static int bonusLevel;
    public static int bonusState;
    public static int bonusAimTarget;
    public static int bonusTargetId;
    public static int bonusCursorX;
    public static int bonusCursorY;
    public static int bonusSpawned;
    public static boolean bonusVisible;
    public static int frameTicks;
    public static int keyRepeat;
    public static int routesStarted;
    public static boolean gameRunning;
    public static boolean pauseLocked;
    public static int[][] soundTable;
    public static int[] pauseMenuItems;
    public static SceneData sceneData;
    public static int[][] hitTable;

    private static void enqueueCommand(TextBlock head, TextBlock tail, int initialPage) {
        int index;
        // timed entries stay ahead of the untimed ones
        for (index = 0; index < dialogQueue.size() && ((Boolean)((Object[])dialogQueue.elementAt(index))[4]).booleanValue(); ++index) {
        }
        GameCanvas3.insertDialog(index, head, tail, initialPage, true);
        // When a dialog is showing and the newest entry has flag [4] false, the timer is zeroed so
        // the next advanceQueue drops the current dialog and takes the front of the queue.
        if (null != currentDialog && !((Boolean)((Object[])dialogQueue.lastElement())[4]).booleanValue()) {
            GameCanvas3.dialogTimer = 0;
        }
    }

    private static boolean isQueueEmpty() {
        return dialogQueue.isEmpty();
    }

    private static boolean isCurrentTimed() {
        if (currentDialog == null) {
            return false;
        }
        return (Boolean)currentDialog[4];
    }

    /**
     * Drives the dialog queue; call once per frame with the elapsed time. A dialogTimer of 0 means
     * the current entry is over, so the next queued entry is pulled in. Entries whose flag [4] is
     * true get Integer.MAX_VALUE, which never counts down, so they stay until a key or
     * enqueueCommand sets the timer to 0. Other entries last 2000 time units. Returns true while
     * such a held entry is showing.
     */
    private static boolean advanceQueue(int elapseTime) {
        if (0 == dialogTimer) {
            currentDialog = null;
            currentLines = null;
            dialogScroll = 0;
            if (!dialogQueue.isEmpty()) {
                currentDialog = (Object[])dialogQueue.firstElement();
                dialogQueue.removeElementAt(0);
                dialogTimer = GameCanvas3.isCurrentTimed() ? Integer.MAX_VALUE : 2000;
            }
        }
        if (dialogTimer == Integer.MAX_VALUE) {
            return true;
        }
        // Clamped at 0 so that the next call switches entries instead of going negative.
        dialogTimer = Math.max(0, dialogTimer - elapseTime);
        return false;
    }

    /**
     * Returns true when the key was consumed by a held dialog. Key 0 scrolls up, key 2 scrolls
     * down, keys 4 and 7 page down or dismiss at the last page, and key 8 clears every dialog.
     */
    private static boolean handleSoftKey(int keyCode) {
        if (!GameCanvas3.isCurrentTimed() || null == currentLines) {
            return false;
        }
        switch (keyCode) {
            case 0: {
                if (dialogScroll <= 0) break;
                --dialogScroll;
                break;
            }
            case 2: {
                if (dialogScroll + visibleLines >= currentLines.size()) break;
                ++dialogScroll;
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
                } else if (dialogScroll + visibleLines < currentLines.size()) {
                    ++dialogScroll;
                } else {
                    dialogTimer = 0;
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
                if (dialogScroll + visibleLines >= currentLines.size() && GameCanvas3.isQueueEmpty()) break;
                GameCanvas3.clearDialogs();
            }
        }
        return true;
    }

    private static void paintMenu2(Graphics g) {
        try {
            if (currentDialog == null) {
                return;
            }
            boolean bl = (Boolean)currentDialog[4];
            boolean bl2 = (Boolean)currentDialog[5];
            int startIndex = dialogScroll;
            int iconId = bl ? (bl2 ? 838 : 836) : 839;
            int descriptionInset = bl2 ? 11 : 0;
            int descriptionInset2 = bl ? 109 : 120 + descriptionInset;
            int listInset = bl ? 103 : 135 + descriptionInset;
            int n4;
            if ((n4 = ((Integer)currentDialog[1]).intValue()) == -1) {
                n4 = 840;
            }
            int n5 = dialogOnTop && !bl ? -252 : 0;
            int n6 = bl ? 115 : 179;
            int lineX = listInset + descriptionInset;
            int lineY = bl ? 257 : 257 + n5;
            if (n4 == -1) {
                lineX = listInset - 23;
                n6 = 225;
            }
            Vector lines = (Vector)currentDialog[3];
            if (null == lines) {
                // The body is wrapped to width n6 once and cached in slot [3], so later frames
                // reuse the same lines.
                currentDialog[3] = lines = GameCanvas3.wrapText((TextBlock)currentDialog[2], 0, n6);
            }
            int n7 = lines.size();
            int rowHeight = GameCanvas3.getFontHeight(0);
            // A 48-pixel text area, so a 12-pixel font gives 4 rows.
            visibleLines = 48 / rowHeight;
            if (n4 != -1) {
                GameCanvas3.drawSprite(g, n4, 18, 277 + n5);
            }
            if (-1 != iconId) {
                GameCanvas3.drawSprite(g, iconId, descriptionInset2 + descriptionInset, 281 + n5);
            }
            if (currentDialog[0] != null) {
                GameCanvas3.drawText((TextBlock)currentDialog[0], 0, descriptionInset2 + descriptionInset, 251, 3);
            }
            int end = Math.min(startIndex + visibleLines, n7);
            int n10 = startIndex;
            while (n10 < end) {
                GameCanvas3.drawText((TextBlock)lines.elementAt(n10), 0, lineX, lineY + (n10 - startIndex) * rowHeight, 17);
                ++n10;
            }
            if (bl) {
                if (n7 > visibleLines) {
                    // The bar offset maps the scroll position onto 0..40 px. With 10 lines and 4
                    // visible, scroll 3 gives 3 * 40 / 6 = 20. It only runs when n7 >
                    // visibleLines, so the divisor is never zero.
                    GameCanvas3.drawScrollBar(g, 166 + descriptionInset, 261 + n5, 6, 40, startIndex * 40 / (n7 - visibleLines));
                    if (DemoMode.isEnabled() && DemoMode.isOver()) {
                        GameCanvas3.drawHeaders(g, GameCanvas3.getTextSlot(226), GameCanvas3.getTextSlot(225));
                    } else if (startIndex + visibleLines < n7) {
                        GameCanvas3.drawHeaders(g, GameCanvas3.getTextSlot(23), GameCanvas3.getTextSlot(34));
                    } else {
                        GameCanvas3.drawHeaders(g, GameCanvas3.getTextSlot(22), null);
                    }
                }
                if (DemoMode.isEnabled() && DemoMode.isOver()) {
                    GameCanvas3.drawHeaders(g, GameCanvas3.getTextSlot(226), GameCanvas3.getTextSlot(225));
                } else {
                    boolean bl3 = startIndex + visibleLines >= n7;
                    TextBlock textBlock = bl3 ? GameCanvas3.getTextSlot(22) : GameCanvas3.getTextSlot(23);
                    // On the last page with an empty queue only the left label is shown, matching
                    // case 8 of handleSoftKey, which does nothing in that state.
                    TextBlock textBlock2 = bl3 & GameCanvas3.isQueueEmpty() ? null : GameCanvas3.getTextSlot(34);
                    GameCanvas3.drawHeaders(g, textBlock, textBlock2);
                }
            }
            // Set only after a paint has finished; handleSoftKey ignores keys while this is null,
            // so keys do nothing until the held dialog has been drawn once.
            currentLines = lines;
            return;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    private static boolean updatePauseState() {
        GameCanvas3.gameRunning = !paused;
        // Selection 40 leaves activeMenu as it is; any other selection shows the pause menu only
        // while paused.
        switch (pauseSelection) {
            case 40: {
                break;
            }
            default: {
                GameCanvas3.activeMenu = paused ? pauseMenu : null;
                break;
            }
        }
        return paused;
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
        GameCanvas3.paused = pause;
        pauseSelection = -1;
        if (!GameCanvas3.paused) {
            GameCanvas3.restoreMenu();
        } else {
            GameCanvas3.openMenu();
            pauseMenu = pauseMenuItems;
            if (DemoMode.isEnabled()) {
                // In demo mode, value 41 in the pause menu is replaced with 38, and the demo timer
                // is stopped while paused.
                pauseMenu = GameCanvas3.replaceValue(pauseMenu, 41, 38);
                System.out.println("..pause timer");
                DemoMode.setPaused(true);
            }
            GameCanvas3.setMenuItems(pauseMenu);
        }
        GameCanvas3.clearKeyState();
        GameCanvas3.refreshScreen();
        transitionState = 13;
        return true;
    }

    private static boolean onPauseKey(int keyCode) {
        System.out.println(new StringBuffer().append("ScenePausekeypressed ").append(keyCode).toString());
        // Keys 8, 9 and 10 pause. Other keys only report the current pause state.
        if (keyCode == 8 || keyCode == 9 || keyCode == 10) {
            return GameCanvas3.setPaused(true);
        }
        return paused;
    }

    private static void snapViewport() {
        GameCanvas3.focusOn(GameCanvas3.player.pos[0], GameCanvas3.player.pos[1]);
        int n = GameCanvas3.currentLayer();
        // Snaps the player to the middle of a two-tile cell measured from the layer origin. With
        // tileWidth 16, origin 0 and x 50: 50 % 32 = 18, so x becomes 50 - 18 + 16 = 48.
        int n2 = (GameCanvas3.player.pos[0] - GameCanvas3.layerOriginX[n]) % (GameCanvas3.tileWidth << 1);
        int n3 = (GameCanvas3.player.pos[1] - GameCanvas3.layerOriginY[n]) % (GameCanvas3.tileHeight << 1);
        GameCanvas3.player.pos[0] = GameCanvas3.player.pos[0] - n2 + GameCanvas3.tileWidth;
        GameCanvas3.player.pos[1] = GameCanvas3.player.pos[1] - n3 + GameCanvas3.tileHeight;
        GameCanvas3.player.syncScreen();
        targetTile = Integer.MIN_VALUE;
        GameCanvas3.tileDirection = GameCanvas3.directionIndex(GameCanvas3.tileAt(GameCanvas3.player.pos[0], GameCanvas3.player.pos[1]));
        Unit2.setHoldPosition(false);
        Unit2.setAutoHeal(true);
        GameCanvas3.setDifficulty(0);
    }

    private static void resetHover() {
        targetTile = Integer.MIN_VALUE;
        Unit2 found;
        // A spawn is attempted only when the player's lastTile is 0. A spawned object of kind 18
        // completes its build at once.
        if (GameCanvas3.player.lastTile == 0 && null != (found = GameCanvas3.player.spawn(GameCanvas3.player.screenX, GameCanvas3.player.screenY, GameCanvas3.player.stats[2], 0, 0)) && 18 == found.kind) {
            found.onBuildCompleted();
        }
    }

    /**
     * Always returns false. State 0 moves to 1 on its first tick. State 5 follows the current
     * route, and the remaining states hop.
     */
    private static boolean updateScroll(int elapseTime) {
        int n;
        switch (routeState) {
            case 0: {
                routeState = 1;
                break;
            }
            case 5: {
                n = GameCanvas3.interpolate(0, GameCanvas3.player.pos[2], 0, GameCanvas3.routeLength, GameCanvas3.routeLength - GameCanvas3.routeProgress);
                GameCanvas3.player.pos[2] = n;
                // Distance is moveSpeed per 1000 time units. Clamping to routeLength makes the
                // equality test below fire exactly once, at the end of the route.
                GameCanvas3.routeProgress += GameCanvas3.player.moveSpeed * elapseTime / 1000;
                if (GameCanvas3.routeProgress > GameCanvas3.routeLength) {
                    GameCanvas3.routeProgress = GameCanvas3.routeLength;
                }
                GameCanvas3.moveAlongRoute(GameCanvas3.player.pos, GameCanvas3.route, GameCanvas3.routeProgress);
                GameCanvas3.player.syncScreen();
                if (GameCanvas3.routeProgress == GameCanvas3.routeLength) {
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
     * already following a route (routeState 4 or less).
     */
    private static boolean tryPlaceRoute(int keyCode) {
        if (GameCanvas3.tileDirection != 0 || routeState > 4) {
            return false;
        }
        targetTile = Unit2.tileFromKey(keyCode);
        if (targetTile == Integer.MIN_VALUE) {
            return false;
        }
        GameCanvas3.route = GameCanvas3.findPathPattern(GameCanvas3.directionFromKey(keyCode));
        // The end point is shifted by the same offset startRoute will apply, so the tile test
        // checks where the route will actually end. A layer tile of 1 rejects the move.
        int n = GameCanvas3.route[GameCanvas3.route.length - 1][0];
        int n2 = GameCanvas3.route[GameCanvas3.route.length - 1][1];
        int n3 = GameCanvas3.player.pos[0] - GameCanvas3.route[0][0];
        int n4 = GameCanvas3.player.pos[1] - GameCanvas3.route[0][1];
        if (GameCanvas3.getLayerTile(n + n3 >> GameCanvas3.tileShiftX, n2 + n4 >> GameCanvas3.tileShiftY) == 1) {
            targetTile = Integer.MIN_VALUE;
            return false;
        }
        GameCanvas3.startRoute(GameCanvas3.route);
        return true;
    }

    private static void advanceRoute() {
        switch (routeState) {
            case 1: {
                routeState = 4;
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
        switch (routeState) {
            case 1: {
                GameCanvas3.verticalSpeed = 4587520;
                routeState = 4;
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
                        GameCanvas3.startRoute(GameCanvas3.route);
                    } else {
                        routeState = 1;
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
        GameCanvas3.routeProgress = 0;
        GameCanvas3.route = newRoute;
        GameCanvas3.routeLength = GameCanvas3.routeTotalLength(newRoute);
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
        routeState = 5;
        // The sound is requested only for the first route started while routesStarted was zero.
        if (GameCanvas3.routesStarted++ == 0 && !GameCanvas3.isSoundPlaying(12)) {
            GameCanvas3.requestSound(12);
        }
    }

    private static void finishRoute() {
        GameCanvas3.resetHover();
        GameCanvas3.finishLevel(-1);
        // Uses division here where tryPlaceRoute shifts by tileShiftX. The two agree when tile
        // sizes are powers of two.
        switch (GameCanvas3.getLayerTile(GameCanvas3.player.pos[0] / GameCanvas3.tileWidth, GameCanvas3.player.pos[1] / GameCanvas3.tileHeight)) {
            case 9: {
                GameCanvas3.finishLevel(0);
                break;
            }
            default: {
                GameCanvas3.focusOn(GameCanvas3.player.pos[0], GameCanvas3.player.pos[1]);
            }
        }
    }

    private static void initShootingScene() {
        // 7864320 and 10485760 are 120 and 160 px in 16.16.
        GameCanvas3.crosshairX = 7864320;
        GameCanvas3.crosshairY = 10485760;
        GameCanvas3.player.setMode(0);
        GameCanvas3.shooterId = GameCanvas3.findNearestObject(1, GameCanvas3.player.uid).uid;
        GameCanvas3.fireCooldown = 0;
        GameCanvas3.resetTimers();
        GameCanvas3.bulletSerial = 0;
        int n = 0;
        while (n < GameCanvas3.hitIds.length) {
            GameCanvas3.hitIds[n] = -1;
            GameCanvas3.hitCounts[n] = -1;
            ++n;
        }
        GameCanvas3.bulletPower[0] = 10;
        GameCanvas3.bulletPower[1] = 10;
        GameCanvas3.bulletPower[2] = 10;
        GameCanvas3.bulletOffsets[0] = 0;
        GameCanvas3.bulletOffsets[1] = 10;
        GameCanvas3.bulletOffsets[2] = 20;
        GameCanvas3.bulletRanges[0] = 750;
        GameCanvas3.bulletRanges[1] = 1500;
        GameCanvas3.bulletRanges[2] = 3000;
        Unit2 shooter = GameCanvas3.actors[GameCanvas3.shooterId];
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
        GameCanvas3.actors[GameCanvas3.shooterId].setMode(0);
        GameCanvas3.setLevel(GameCanvas3.computeScore());
        new StringBuffer().append("Shooting score = ").append(GameCanvas3.computeScore()).toString();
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
        GameCanvas3.crosshairMaxX = 240 - n - GameCanvas3.crosshairOffsetX;
        GameCanvas3.crosshairMinX = n - GameCanvas3.crosshairOffsetX;
        GameCanvas3.crosshairMaxY = 303 - n2 - GameCanvas3.crosshairOffsetY;
        GameCanvas3.crosshairMinY = n2 - GameCanvas3.crosshairOffsetY;
    }

    private static boolean updateShooting(int elapseTime) {
        if (GameCanvas3.itemId != -1 && !GameCanvas3.actors[GameCanvas3.itemId].isAvailable()) {
            GameCanvas3.itemTimer -= elapseTime;
            if (GameCanvas3.itemTimer <= 0) {
                GameCanvas3.resetTimeout();
            }
        }
        if (GameCanvas3.actors[GameCanvas3.shooterId].modeTimer >= GameCanvas3.shootAnimLength) {
            GameCanvas3.actors[GameCanvas3.shooterId].setMode(0);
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
        int n2 = Unit2.readInput();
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
        if (routeState < 1) {
            return;
        }
        int n2 = (GameCanvas3.crosshairX >> 16) + GameCanvas3.crosshairOffsetX;
        int n3 = (GameCanvas3.crosshairY >> 16) + GameCanvas3.crosshairOffsetY;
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
     * slot 1 and replace each other. hitStreak is updated only on a repeat hit: a second hit on
     * the same uid sets it to 2.
     */
    public static void recordHit(int uid) {
        if (uid == -1) {
            return;
        }
        int slot = uid & 3;
        if (GameCanvas3.hitIds[slot] == uid) {
            GameCanvas3.hitStreak = ++GameCanvas3.hitCounts[slot];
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
            new StringBuffer().append("Bullet: ").append(bullet).toString();
            return;
        }
        bullet.launchAt(originSlot, GameCanvas3.vecAngle(GameCanvas3.direction), n, level, GameCanvas3.bulletRanges[level % 3], GameCanvas3.bulletPower[level % 3], GameCanvas3.bulletOffsets[level % 3], 458752, targetSlot, serial);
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
        fireBullet(GameCanvas3.shooterId, GameCanvas3.aimTargetId, GameCanvas3.aimPoint, n, GameCanvas3.bulletSerial++);
        GameCanvas3.actors[GameCanvas3.shooterId].setMode(5);
        GameCanvas3.actors[GameCanvas3.shooterId].modeTimer = 0;
        GameCanvas3.chargeTime = -1;
    }

    private static void resetTimeout() {
        GameCanvas3.itemTimer = 10000 + GameCanvas3.randomBelow(10000);
        if (GameCanvas3.itemId != -1 && GameCanvas3.itemEnabled) {
            GameCanvas3.actors[GameCanvas3.itemId].resumePath();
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
        GameCanvas3.bonusSpawned = 0;
        GameCanvas3.bonusCooldown = 0;
        GameCanvas3.bonusAimTarget = -1;
        GameCanvas3.bonusState = 0;
        GameCanvas3.bonusSpawnerId = GameCanvas3.findNearestObject(6, GameCanvas3.player.uid).uid;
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
        GameCanvas3.setBonus(GameCanvas3.bonusSpawned);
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
            if (GameCanvas3.key[3]) {
                GameCanvas3.bonusCursorX = Math.max(n2 << 16, GameCanvas3.bonusCursorX - n);
            } else if (GameCanvas3.key[1]) {
                GameCanvas3.bonusCursorX = Math.min((240 - n2) << 16, GameCanvas3.bonusCursorX + n);
            } else if (GameCanvas3.key[0]) {
                GameCanvas3.bonusCursorY = Math.max(n3 << 16, GameCanvas3.bonusCursorY - n);
            } else if (GameCanvas3.key[2]) {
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
        ++GameCanvas3.bonusSpawned;
        return true;
    }
}
