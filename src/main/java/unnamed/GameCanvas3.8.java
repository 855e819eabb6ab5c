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
    public static long frameTime;
    public static long lastFrameTime;
    public static boolean paused;
    public static boolean dirty;
    public static int[] counters = new int[8];
    public static int mode = 0;
    public static boolean running = true;
    public static int[] rectBuf = new int[5];
    public static int[] clipBuf = new int[5];
    public static int[] areaBuf = new int[5];
    public static int[] startPoint = new int[3];
    public static int[] endPoint = new int[3];
    public static int[] midPoint = new int[3];
    public static int[] tempPoint = new int[3];
    public static int[] anchorX = new int[3];
    public static int[] deltaBuf = new int[3];
    public static String[] imageNames;
    public static byte[] textData;
    public static short[] drawCommands;
    public static short[] frameHeight;
    public static boolean imagesLoaded;
    public static int loadProgress2;
    public static int activeSlot;
    public static int cursorX2;
    public static int cursorY2;
    public static short[] animationIds;
    public static boolean[] keyPressedEdge;
    public static boolean confirmOpen;
    public static boolean optionFlag;
    public static int[] actionCounts;
    public static int bonusTimer2;
    public static int selected;
    public static Vector effectList;
    public static int lineCount;
    public static int cursorIndex;
    public static int playerY;
    // Sprite ids of the direction arrow, one per heading
    public static final int[] fixedTable;
    public static boolean hasCustomData;
    public static boolean hoverBlocked;
    public static boolean alertVisible;
    public static boolean overlayVisible;
    public static int[] customData;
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
    public static byte[][] fileChunks;
    public static short bgScrollX;
    public static short animBase;
    public static short ammo2;
    public static short animIndex;
    public static short lastKey;
    public static short mapRows;
    public static byte[] saveData;
    public static short[] bonusValues2;
    public static Image[] backgroundImages;
    public static boolean audioMuted;
    public static boolean debugOverlay;
    public static byte routeSpeed;
    public static int pageIndex;
    public static int[][] collisionGrid;
    public static Actor[] actors;
    public static int[][][] routes;
    public static int[] hitBoxes;
    public static int cameraMinX;
    public static int firstActor;
    public static int hudCol;
    public static int[] activeIndices;
    public static Actor player;
    public static boolean flashing;
    public static Vector commandQueue;
    public static Object[] cachedObjects;
    public static Vector currentList;
    public static int commandTimer;
    public static int dialogPriority;
    public static boolean allWon;
    public static int comboTimer;
    public static int currentState;
    public static int animTick;
    public static int gridDepth;
    public static int[] keyMap;
    public static int baseCount;
    public static int currentCount;
    public static int[][] lookupTable;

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
        if (overlayVisible) drawSprite(g, 851, 120, 169);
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
        if (player.health <= 0) power1 = 0;
        else
            power1 = w * (player.health + 15) / (player.stats[4] + 15);
        drawClipped(g, 112, 314, 157 - w / 2 - 45, 309, power1, 10, 847, 848);
        drawSprite(g, 826, 67, 314);
    }

    private static void drawDirectionIcon(Graphics g) {
        // 205888 is pi in 16.16 fixed point, turning the angle around
        int angle = atan2Fixed(customData[0] - player.state[0], customData[1] - player.state[1]) + 205888;
        angle = scaleAngle(angle, fixedTable.length, false);
        drawSprite(g, fixedTable[angle], 120, 22);
    }

    private static boolean drawInfoPanel(Graphics g) {
        if (Actor.pendingCmd == -1) return false;
        effectList = wrapText(getTextSlot(getSoundId((Actor.pendingCmd))), 0, 221);
        drawFrame(g, 9, 10, 221, 24, isLevelUnlocked((Actor.pendingCmd)) ? 0x05EB16 : 0xDF0000);
        drawTextPanel(g, effectList, 0, 119, 22, 3);
        if (isLevelUnlocked((Actor.pendingCmd))) {
            drawFrame(g, 9, 64, 221, 207, 0x0B0BF9);
            effectList = wrapText(formatWith(getTextSlot(78), getTextSlot(getSoundId((Actor.pendingCmd))).withText("")), 0, 221);
            drawTextPanel(g, effectList, 0, 119, 167, 3);
            drawHeaders(g, getTextSlot(22), null);
        }
        return true;
    }

    private static void drawTimer(Graphics g) {
        int total = baseCount + Actor.iconId;
        String s = "" + currentCount + "/" + total + " ";
        Panel msg = new Panel(s);
        getStringWidth(0, msg);
        int half = total / 2;
        // The colour runs red to yellow over the first half of total and yellow to green over the
        // second. For example, total=10 and current=7 blend yellow to green at 2 of 5.
        int c = blendColor(currentCount < half ? 0xFF0000 : 0xFFFF00, currentCount < half ? 0xFFFF00 : 0x00FF00, 0,
                currentCount < half ? half : total - half, currentCount < half ? currentCount : currentCount - half);
        drawFrame(g, 69 - getHudOffset(), 8, 34, 6, c);
        drawText(msg, 0, 86, 11, 3);
    }

    private static void drawPowerMeter(Graphics g) {
        String s = formatTime(colCount, true, true);
        Panel msg = new Panel(s);
        int mw = countdownStart;
        int half = mw / 2;
        // This uses the same two-stage blend as drawTimer, measured against countdownStart.
        int c = blendColor(colCount < half ? 0xFF0000 : 0xFFFF00, colCount < half ? 0xFFFF00 : 0x00FF00, 0,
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
        fileChunks = (byte[][]) null;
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
                            index = ty * lastKey + tx0 + 3;
                            int tile = saveData[index] & 0xff;
                            try {
                                g.drawImage(backgroundImages[tile], x, y, 20);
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
        if (index > fileChunks.length) return;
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
        return (int[][]) null;
    }

    public static void positionOnRoute(int[][] route, int distance, int[] pos) {
        // This interpolates straight between the first and last points only, ignoring intermediate
        // points.
        int last = route.length - 1;
        int total = routeTotalLength(route);
        Actor.scratchA[0] = route[0][0];
        Actor.scratchA[1] = route[0][1];
        Actor.scratchB[0] = route[last][0];
        Actor.scratchB[1] = route[last][1];
        lerpVec2(pos, Actor.scratchA, Actor.scratchB, 0, total, distance);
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
            if (pageIndex == -1) return;
            r = routes[pageIndex];
        }
        // A route taken from pageIndex skips its first segment. A route that is passed in is drawn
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
        actors = new Actor[file.readUnsignedByte()];
        hitBoxes = new int[actors.length];
        flashing = isCurrentMissionLocked();
        cameraMinX = -1;
        firstActor = -1;
        hudCol = 0;
        for (int i = 0; i < actors.length; ++i) {
            int typeId = file.readUnsignedByte();
            // stats[0] of the type row picks the actor kind. The row array is shared by all actors
            // of that type.
            Actor o = createObject(collisionGrid[typeId][0]);
            actors[i] = o;
            o.orderCode = typeId;
            o.uid = i;
            o.stats = collisionGrid[typeId];
            o.screenX = file.readShort();
            o.screenY = file.readShort();
            o.level = file.readShort();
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
        Actor.resetGlobals();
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
        routes = (int[][][]) null;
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
        Actor o = actors[ix];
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

    private static Actor createObject(int kind) {
        return new Actor(kind);
    }

    public static Actor findObjectByKind(int kind) {
        for (int i = 0; i < actors.length; i++) {
            Actor a;
            // Only actors that report not available are matched here, while findNearestObject
            // matches available ones.
            if (!(a = actors[i]).isAvailable())
                if (a.kind == kind)
                    return a;
        }
        return null;
    }

    public static Actor findObjectByType(int type) {
        for (int i = 0; i < actors.length; ++i) {
            Actor o;
            if (!(o = actors[i]).isAvailable()) {
                if (o.orderCode == type)
                    return o;
            }
        }
        return null;
    }

    private static Actor findNearestObject(int type, int distanceInPx) {
        int bestDist = Integer.MAX_VALUE;
        Actor result = null;
        for (int i = 0; i < actors.length; ++i) {
            Actor a;
            if ((a = actors[i]).orderCode == type)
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

    private static void insertDialog(int at, Panel step, Panel body, int duration, boolean override) {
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

    private static void addDialog(Panel command, Panel detail, int duration) {
        insertDialog(commandQueue.size(), command, detail, duration, false);
    }
}
