package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas3 extends Canvas
    implements Runnable, PlayerListener {

    public static MIDlet midlet;

    public static GameCanvas3 instance;

    public static Display display;

    public static long frameTime;

    public static long lastFrameTime;

    public static boolean paused;

    public static boolean dirty;

    public static boolean paused2;

    public static boolean[] flags = new boolean[21];

    public static int[] channelVolume = new int[8];

    public static int[] channelPan = new int[8];

    public static int[] slotCounts = new int[8];

    public static int pendingKey = 0;

    public static boolean running = true;

    public static boolean debugMode = false;

    public static int[] clipRect = new int[5];

    public static int[] bonusCounts2 = new int[5];

    public static int[] enemyY = new int[3];

    public static int[] anchorX = new int[3];

    public static int[] anchorY = new int[3];

    public static int[] enemyType = new int[3];

    public static Random random = new Random();

    public static String[] labels;

    public static String[] imageNames;

    public static byte[] textData;

    public static Image[] images;

    public static short[] frameOffsets;

    public static short[] drawCommands;

    public static short[] frameHeights;

    public static boolean imagesLoaded;

    public static int loadProgress2;

    public static int activeSlot;

    public static boolean gameOver;

    public static int cursorX2;

    public static int iconId;

    public static int cursorY2;

    public static int[] scores;

    public static TextBlock[] actorArray;

    public static TextBlock currentPage;

    public static Image[] frameImages;

    public static int[] bounds;

    public static Object[] fontHandles;

    public static Object[] argBuffer;

    public static short[] animationIds;

    public static short[][][] animationFrames;

    public static boolean confirmOpen;

    public static boolean dirty2;

    public static boolean cameraFollow;

    public static boolean dirty3;

    public static int[] actionCounts;

    public static int selected;

    public static int animTick;

    public static int gridDepth;

    public static int aimAngle;

    public static int bonusScore;

    public static int cameraTileY;

    public static int cameraMinXPx;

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
                    new StringBuffer().append("Loading image: ").append(imageNames[i]).toString();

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
            new StringBuffer().append("Unloading image: ").append(imageNames[loadedSlot]).toString();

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
        new StringBuffer().append("Unknown key: ").append(n).toString();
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
            loadProgress2 = TextRenderer.loadTextData(_data[0]);
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("Exception here: ").append(exception).toString());

            exception.printStackTrace();
        }

        // A negative result encodes a slot as -1 - slot with no language chosen yet; -3 preselects
        // slot 2 and opens the chooser. A non-negative result is applied directly.
        activeSlot = TextRenderer.findLanguage(-1);
        gameOver = true;

        if (activeSlot < 0) {
            activeSlot = -1 - activeSlot;
            gameOver = false;
        } else {
            TextRenderer.setLanguage(activeSlot);
        }

        // These are read for the preselected slot; Enter copies the chosen slot's values again.
        cursorX2 = scores[(activeSlot * 3) + 0];
        iconId = scores[(activeSlot * 3) + 1];
        cursorY2 = scores[(activeSlot * 3) + 2];

        if (!gameOver) {
            gotoStateQuick(2);

            // This blocks the calling thread, polling keys and repainting every 100 ms until Enter
            // in moveSelection sets gameOver.
            while (!gameOver) {
                processKeyEvents();
                repaintScreen();

                try {
                    Thread.sleep(100L);
                } catch (Exception exception1) {
                }
            }
        }

        GameScreen.game.hideNotify();
        GameScreen.game.showNotify();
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
        int app = (n4 / 2) - ((loadProgress2 * highlightHeight) / 2);

        for (int i = 0; i < loadProgress2; i++) {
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
                // Adding loadProgress2 before the % keeps the result non-negative, so Up from slot
                // 0 wraps to the last row. loadProgress2 must be above zero.
                activeSlot = (activeSlot - 1 + loadProgress2) % loadProgress2;

                break;
            }

            case 2: // Down
            {
                activeSlot = (activeSlot + 1) % loadProgress2;

                break;
            }

            case 4: // Enter
            {
                gameOver = true;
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

        new StringBuffer().append("Animations loaded: ").append(length).toString();
    }

}
