package unnamed;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas3 extends Canvas implements Runnable, PlayerListener {
    public static MIDlet midlet;
    public static Display display;
    public static long frameTime;
    public static long actionTime;
    public static boolean paused;
    public static boolean debugMode = false;
    public static int[] clipRect = new int[5];
    public static int[] bonusCounts2 = new int[5];
    public static int[] hitRect = new int[5];
    public static int[] deltaBuf = new int[3];
    public static int[] enemyY = new int[3];
    public static int[] anchorX = new int[3];
    public static int[] speeds = new int[3];
    private static final int[] levelUnlocks;
    public static byte[] textData;
    public static Image[] images;
    public static int cursorX2;
    public static int iconId;
    public static TextBlock currentPage;
    public static int[] bounds;
    public static Object[] argBuffer;
    public static short[] animationIds;
    public static boolean effectsEnabled;
    public static String[] hintLabels;
    public static boolean[] keyHeld;
    public static boolean confirmOpen;
    public static boolean dirty2;
    public static int titleIndex;
    public static int keyRepeat;
    public static int levelIndex2;
    public static int[] actionTimers;
    public static int selected;
    public static int[] cacheBuffer;
    public static int comboCount;
    public static TextBlock focusedActor;
    public static int cursorMode;
    public static TextBlock hintBox;
    public static int cursorIndex;
    public static boolean bossMode;
    public static int playerY;
    public static boolean hasCustomData;
    public static boolean hoverBlocked;
    public static boolean alertVisible;
    public static boolean dirty4;
    public static boolean helpOpen;
    public static int lives;
    public static int colCount;
    public static int countdownStart;
    public static int[] ghostPositions;
    public static int[] ghostStates;
    public static short[] layerWidths;
    public static short[] layerHeights;
    public static int tileWidth;
    public static int tileHeight;
    public static int shiftX;
    public static int shiftY;
    /**
     * Puzzle layers sit at indices 1, 6, 11, ..., so puzzle n uses index 1 + 5 * n in this array
     * and in the per-layer arrays.
     */
    public static byte[][] fileChunks;
    public static short lastKey;
    public static boolean debugOverlay;
    public static int pageIndex;
    public static Unit2[] actors;
    public static int[][][] routes;
    public static int cameraMinX;
    public static int firstActor;
    public static Unit2 player;
    public static int gridDepth;
    public static int alpha;
    public static int animFrame;
    public static int ammoCount;
    public static final int bonusLimit;
    public static final int scoreLimit;
    public static int priceDLC;
    public static int priceFull;
    public static int secondoffset;
    public static int fontSizeDefault;
    public static int coinCount;
    public static int bonusLevel;
    public static int[][][] frames;
    public static int boostTimer;
    public static int bonusScore;
    public static int creditsScroll;
    public static int creditsSpeed;
    public static int bonusBonus;
    public static int cameraTileY;
    public static int cameraMinXPx;
    public static int cameraMinYPx;
    public static int saveCounter;
    public static boolean[] collected;
    public static boolean[] activated;
    public static final int[] glyphIdsA;
    public static final int[][] glyphIdsB;
    public static final int[] cornerOrder;
    public static final int[] dirDeltaY;
    public static final int[] sideMarks;
    public static final int[] frameIds;
    public static final int[] frameIdsAlt;
    public static int paletteIndex;
    public static int projectileCount;
    public static int bombTimer;
    public static int explosionRadius;
    public static int activePuzzle;
    public static int moveTicks;
    public static int frameCounter;
    public static int[][] pieceTargets;
    public static int[] solverPieces;
    /**
     * Goal rotation (0..2) for each target of each puzzle; the puzzle is solved when hazardMap
     * equals it.
     */
    public static int[][] levelLayouts;
    /**
     * Current rotation (0..2) for each target; its entries are parallel to pieceTargets and
     * levelLayouts.
     */
    public static int[][] hazardMap;
    public static int bonusStarted;
    public static boolean bonusPending;
    public static boolean ladderOpen;
    public static boolean bonusLocked;
    public static boolean leverPulled;
    public static boolean inputLocked;
    public static boolean alarmOn;
    public static boolean exitRequested;
    public static boolean holdArmed;
    public static long holdStartMillis;
    public static boolean cheatEnabled;
    public static int[] ammoSlots;
    public static int[] healthSlots;
    public static int snapshotMoves;
    public static int[] scoreStats;
    public static int[][] blockGrid;
    public static int[][] blockHp;
    public static int[][] blockFlags;
    public static int[] spawnTable;
    public static TextBlock activeMenu;
    public static int levelIndex;

    private static void shufflePuzzles() {
        int puzzleCount = 0;
        for (int idx = 0; idx < actors.length; idx++) {
            if (actors[idx].kind == 22 && actors[idx].level != 0) {
                puzzleCount++;
            }
        }
        solverPieces = new int[puzzleCount];
        pieceTargets = new int[puzzleCount][];
        levelLayouts = new int[puzzleCount][];
        hazardMap = new int[puzzleCount][];
        int puzzleIdx = 0;
        for (int n = 0; n < actors.length; n++) {
            if (actors[n].kind == 22 && actors[n].level != 0) {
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
                if (actors[k].orderCode == 69 && actors[k].level == actors[solverPieces[p]].level) {
                    targetCount++;
                }
            }
            pieceTargets[p] = new int[targetCount];
            levelLayouts[p] = new int[targetCount];
            hazardMap[p] = new int[targetCount];
            int fill = 0;
            for (int k = 0; k < actors.length && fill < 4; k++) {
                if (actors[k].orderCode == 69 && actors[k].level == actors[solverPieces[p]].level) {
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
            if (actors[solverPieces[k]].level == puzzleIndex) {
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
        // Once the timer reaches 0, scrambleCells reloads it from projectileCount. If
        // projectileCount is 0, cells are re-scrambled on every tick.
        bombTimer = Math.max(0, bombTimer - ticks);
        if (0 != bombTimer) {
            return;
        }
        scrambleCells(false);
    }


    private static void paintPuzzle(Graphics graphics) {
        graphics.setColor(0x00ffff00);
        drawRoute(graphics, (int[][]) null);
        for (int puzzle = 0; puzzle < explosionRadius; puzzle++) {
            int base = 1 + 5 * puzzle;
            int originX = cameraMinXPx - bonusBonus << 16;
            int originY = cameraMinYPx - cameraTileY << 16;
            int worldX = ghostPositions[base] + originX;
            int worldY = ghostStates[base] + originY;
            int pixelWidth = layerWidths[base] << shiftX;
            int pixelHeight = layerHeights[base] << shiftY;
            clipRect[0] = worldX >> 16;
            clipRect[1] = worldY - 0 >> 16;
            clipRect[2] = worldX + pixelWidth >> 16;
            clipRect[3] = worldY + pixelHeight - 0 >> 16;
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
                            drawSprite(graphics, cmdIndex, ghostPositions[base] + (col + 1 << shiftX) >> 16, ghostStates[base] + (row + 1 << shiftY) - 0 >> 16);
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
        if (-1 == activePuzzle) {
            new StringBuffer().append("Invalid jumping puzzle coords: ").append(x >> 16).append(" ").append(y >> 16).toString();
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
            if (actors[k].orderCode == 3 && actors[k].level == level) {
                return routes[actors[k].pathId];
            }
        }
        return (int[][]) null;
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
        bombTimer = projectileCount;
        for (int idx = 0; idx < explosionRadius; idx++) {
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

    private static void setTickLimit(int count) {
        projectileCount = count;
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
        int y = pos[1] - 0 >> 16;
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
        // alarmOn makes repeated calls a no-op until unloadScene clears it; it is set only at the
        // end of a full load.
        if (alarmOn) {
            return;
        }
        setLoadProgress(0);
        System.out.println("SceneAction_Init()");
        bonusPending = true;
        ladderOpen = true;
        exitRequested = false;
        inputLocked = false;
        leverPulled = false;
        resetSelection();
        initDisplayScale();
        resetEffects();
        Thread.yield();
        logImageRefs();
        try {
            new StringBuffer().append("Loading level #").append(levelIndex2).toString();
            DataInputStream stream = openResourceStream("/Levels.bin", levelIndex2);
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
            loadObjects(stream1 = openResourceStream("Levels.bin", levelIndex2 + 26 + 1));
            stream1.close();
        } catch (Throwable ignored) {
        }
        initPuzzles();
        resetLevel();
        Thread.yield();
        resetGame();
        clearKeyState();
        // A single 50 ms update runs before the initial save.
        updateGame(50);
        Thread.yield();
        saveGame();
        frameTime = System.currentTimeMillis();
        alarmOn = true;
        if (DemoMode.isEnabled()) {
            System.out.println("start demo timer");
            DemoMode.startTimer();
            DemoMode.setPaused(false);
        }
    }

    private static void unloadScene() {
        if (!alarmOn) {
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
        alarmOn = false;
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
                    leverPulled = !leverPulled;
                    return;
                case 6:
                    spawnTable[levelIndex] = 3;
                    resetLevelTimer(levelIndex + 1);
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
        System.arraycopy(scoreStats, 0, healthSlots, 0, 6);
        System.arraycopy(player.pos, 0, ammoSlots, 0, 4);
        snapshotMoves = bonusStarted;
        return true;
    }

    private static void restoreSnapshot() {
        // Nothing is restored until a snapshot has been taken.
        if (!cheatEnabled) {
            return;
        }
        System.arraycopy(healthSlots, 0, scoreStats, 0, 6);
        System.arraycopy(ammoSlots, 0, player.pos, 0, 4);
        bonusStarted = snapshotMoves;
        player.setMode(0);
        player.syncScreen();
        resetLevel();
        new StringBuffer().append("m_Score[SCORE_Score] ").append(scoreStats[4]).toString();
        new StringBuffer().append("m_Score[SCORE_Enemies] ").append(scoreStats[1]).toString();
        new StringBuffer().append("m_Score[SCORE_Combos] ").append(scoreStats[2]).toString();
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
        activeMenu = createMenu(getTextSlot(101), getTextSlot(textId));
        return true;
    }

    private static void ensureStarted() {
        if (!isImageLoaded(0)) {
            addImageRef(0);
            loadAllImages();
        }
    }
}
