/*
 * Runs a five-phase editor for a Unit's slot parts, arm lengths, arm scales and three digit
 * fields. onPress receives key bitmasks, and paintContent, paintMessage and paintForeground redraw
 * the screen each frame. loadAssets, setBoard and initLayout must run before the first paint:
 * together they load the sprites, capture the board, pick the starting slot, fill counts and the
 * grid arrays, and choose the first phase. paintContent notices each phase change and calls
 * updatePhase, which slides the panels and rebuilds the controller's page. The inCode flag opens a
 * sliding message overlay that takes over key handling, and a fall effect, once half played, calls
 * randomizeBoard with the current phase.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is public and shared by three parts of the code: the key handler, the updatePhase
 * setup and the painters. The value of phase decides which of these reads a given field.
 */
public final class MixScreen extends MenuScreen2 {
    /**
     * One row per slot 0..11. Entry [0] is the starting and centre angle of a placed part, [1] is
     * the width of the allowed arc around it (256 is a full turn, 0 allows no turning), [2] is the
     * arm focused first, and [3] is a bitmask of the arms the part may hang from, bit i for arm i.
     */
    public int[][] slotTable;
    /**
     * Index 0..2 of the arm being edited. In phase 3 it also picks the counts entry that grows or
     * shrinks.
     */
    public int focus;
    /**
     * Phase 4 mode. When false, the horizontal keys move focus between arms; when true, held
     * horizontal keys change the focused arm's scale.
     */
    public boolean flipped;
    /**
     * Current slot 0..11. Phase 1 navigation keeps it equal to row * 3 + col.
     */
    public int slot;
    public int col;
    /**
     * Phase 5 cursor value 0..9, written into the field picked by selector on confirm.
     */
    public int digit;
    /**
     * Phase 5 row 0..2, standing for style, paletteIndex and variant in that order.
     */
    public int selector;
    /**
     * savedC, savedB and savedA copy board.variant, paletteIndex and style, and position the phase
     * 5 markers.
     */
    public int savedC;
    public int savedB;
    public int savedA;
    /**
     * Copy of board.flags taken in setBoard. slotState reads only this copy, so bits set on
     * board.flags afterwards do not change any slot state until setBoard runs again.
     */
    public int occupiedMask;
    /**
     * board.size as it was before initLayout forced 65. It is written back once the phases run
     * past 5.
     */
    public int savedSize;
    /**
     * Parts added for the current slot in phase 2, newest last. The undo key pops from it, and it
     * is cleared on entering phase 1.
     */
    public Vector pieceStack;
    /**
     * The part that phase 2 keys rotate and re-parent. It starts as a detached placeholder until
     * selectPiece finds a matching board part.
     */
    public Piece selectedPiece;
    public Sprite2 startSprite;
    public Sprite2 pieceSprite, blankPieceSprite;
    public Sprite2 altPieceSprite;
    public SpriteStrip separatorSprite;
    public SpriteSheet fallEffect;
    public boolean solved;
    public Unit board;
    /**
     * Phase meanings: 0 shows code messages, 1 the slot grid, 2 piece angle and arm, 3 arm
     * lengths, 4 arm scales, and 5 the three digit fields. A value of 6 or more ends editing.
     */
    public int phase;
    /**
     * The phase seen at the last paint. Setting it to -1 makes the next paint run updatePhase.
     */
    public int lastPhase;
    /**
     * Item id taken from the first code page and copied into every phase page that updatePhase
     * builds.
     */
    public int lastChar;
    /**
     * Length of each arm in steps of 5, so length = count * 5. Phase 3 keys keep the sum of the
     * counts fixed and never take a count below 1.
     */
    public int[] counts;
    /**
     * frameTime at which the scrolled text reached its end; drawTextAt resets the text 3000 ms
     * after it.
     */
    public long scrollStartTime;
    /**
     * frameTime at which the current label text started; scrolling waits 3000 ms after it.
     */
    public long textStartTime;
    /**
     * Set once drawTextAt has started the upward scroll, so moveTo is issued only once per reset.
     */
    public boolean textScrolled;
    /**
     * The four panels are sliding Points, read through GameCanvas2.fromFixed for pixel positions
     * and advanced with step() each paint.
     */
    public Point topPanel;
    public Point bottomPanel;
    public Point labelPanel;
    public Point messagePanel;
    public SpriteStrip barSprites;
    public SpriteStrip knobSprites;
    /**
     * Position in the current codeTable row while phase 0 messages are shown.
     */
    public int codeIndex;
    /**
     * String indices of the phase 0 messages, one row per difficulty value 0..2.
     */
    public int[][] codeTable;
    public Image barImage;
    public Image pointerImage;
    public Image sideImage;
    public Image footerImage;
    public Image markerImage;
    public Image topImage;
    public Image backgroundImage;
    /**
     * Slot group 0..3. Each group of three slots is drawn as one column of the grid.
     */
    public int row;
    /**
     * Y of the first grid line below the panel top: 3 plus half the piece sprite height.
     */
    public int rowOffset;
    public int[] colXs;
    public Point textTarget;
    /**
     * Y of each grid line from the panel top. Entry 0 is the header line holding the startSprite
     * frames.
     */
    public int[] rowYs;
    public Sprite2 cursor;
    /**
     * True while the message overlay is open. onPress then sends keys to paging and confirm or
     * back instead of to phase editing.
     */
    public boolean inCode;
    public String messageText;
    /**
     * Earliest frameTime for the next held-key rotation step in phase 2.
     */
    public long nextShakeTime;

    public MixScreen(GameCanvas2 owner) {
        super(owner);
        counts = new int[3];
        // Rows are indexed by slot number. Every mask in column [3] has at least one bit set, and
        // slot 5 is the only slot whose arc width is 0.
        slotTable = (new int[][] {{
                                          0, 96, 0, 1
                                  }, {
                                          0, 96, 0, 1
                                  }, {
                                          128, 256, 2, 7
                                  }, {
                                          64, 64, 1, 7
                                  }, {
                                          64, 96, 1, 7
                                  }, {
                                          0, 0, 1, 7
                                  }, {
                                          128, 96, 2, 4
                                  }, {
                                          64, 64, 1, 6
                                  }, {
                                          128, 96, 2, 4
                                  }, {
                                          0, 256, 0, 7
                                  }, {
                                          0, 256, 0, 7
                                  }, {
                                          128, 256, 0, 7
                                  }
        });
        codeTable = (new int[][] {{
                                          121
                                  }, {
                                          122
                                  }, {
                                          119
                                  }
        });
        pieceStack = new Vector();
        selectedPiece = new Piece();
        cursor = game.cursorSprite3;
        // speed works as the lowest phase reachable. updatePhase lifts any positive phase below it
        // up to speed, and backing under it pauses instead. Speed 0 is replaced with 5.
        if (game.display2.speed == 0)
            game.display2.speed = 5;
    }

    /**
     * Loads every image and sprite the painters use, calling game.loadPhase between groups of
     * loads. It must finish before initLayout, which reads pieceSprite.height.
     */
    public final void loadAssets() {
        backgroundImage = GameCanvas2.loadSporeImage(40);
        game.loadPhase();
        barImage = GameCanvas2.loadSporeImage(43);
        game.loadPhase();
        game.loadPhase();
        topImage = GameCanvas2.loadSporeImage(53);
        game.loadPhase();
        footerImage = GameCanvas2.loadSporeImage(63);
        game.loadPhase();
        game.loadPhase();
        markerImage = GameCanvas2.loadSporeImage(54);
        game.loadPhase();
        pointerImage = GameCanvas2.loadSporeImage(44);
        game.loadPhase();
        sideImage = GameCanvas2.loadSporeImage(101);
        game.loadPhase();
        game.loadPhase();
        startSprite = new Sprite2(111, 84);
        game.loadPhase();
        separatorSprite = new SpriteStrip(47, 3);
        game.loadPhase();
        game.loadPhase();
        barSprites = new SpriteStrip(42, 6);
        game.loadPhase();
        knobSprites = new SpriteStrip(48, 6);
        game.loadPhase();
        game.loadPhase();
        pieceSprite = new Sprite2(41, 91);
        // Both use the same sprite id as pieceSprite, with palettes from readPalette(15) and
        // readPalette(16). Phase 1 chooses among the three sprites by slotState.
        altPieceSprite = new Sprite2(41, 91, game.readPalette(15));
        blankPieceSprite = new Sprite2(41, 91, game.readPalette(16));
        game.loadPhase();
        fallEffect = new SpriteSheet(108, 81, game.readPalette(24));
        game.loadPhase();
    }

    /**
     * Drops the loaded images and sprites, detaches this screen from the game and, for key 2,
     * loads a level. Edits already written to board are not undone here.
     */
    public final void onSoftKey(int key) {
        backgroundImage = null;
        barImage = null;
        topImage = null;
        footerImage = null;
        markerImage = null;
        pointerImage = null;
        sideImage = null;
        startSprite = null;
        separatorSprite = null;
        barSprites = null;
        knobSprites = null;
        blankPieceSprite = null;
        fallEffect = null;
        game.currentScreen = null;
        if (key == 2) {
            game.loadLevel();
        }
    }

    /**
     * Call before initLayout. Moves slot forward cyclically to the next available slot. Example:
     * slot 0 and occupiedMask 0 leave slots 1 and 2 locked behind the empty slot 0, while slot 3
     * starts a group, so slot becomes 3. If solved is already true, the loop stops after one step.
     */
    public final void setBoard(Unit board) {
        this.board = board;
        occupiedMask = this.board.flags;
        savedSize = this.board.size;
        do
            slot = ++slot % 12;
        while (!solved && slotState(slot) != 0);
    }

    /**
     * Needs setBoard and loadAssets first. It poses the board, decides solved and the first phase,
     * and places the panels where updatePhase will slide them from.
     */
    public final void initLayout() {
        // Arm lengths are stored as multiples of 5; phase 3 and randomizeBoard keep them that way.
        counts[0] = board.armParts[0].length / 5;
        counts[1] = board.armParts[1].length / 5;
        counts[2] = board.armParts[2].length / 5;
        // A fixed editing pose. The previous size was saved in savedSize by setBoard.
        board.position = new Point(120, 160);
        board.angle = 192;
        board.targetAngle = 192;
        board.size = 65;
        board.updateArmOffsets();
        game.loadPhase();
        // Solved means no slot is available in occupiedMask, which blocks the fall effect in
        // onPress.
        solved = true;
        for (int i = 0; i < 12; i++)
            if (slotState(i) == 0) {
                solved = false;
                break;
            }

        // Difficulty from lives, for example: lives 2 gives 2 - 1 = 1, lives 4 gives 4 / 3 + 1 =
        // 2, and lives 9 gives 4. A value of 4 is past the three codeTable rows, so the code
        // messages are skipped and editing starts at phase speed.
        int difficulty = game.display2.lives / 3 == 0 ? game.display2.lives - 1 : game.display2.lives / 3 + 1;
        if (game.display2.vibrateOn || difficulty >= codeTable.length)
            phase = game.display2.speed;
        else
            phase = 0;
        game.loadPhase();
        // Forces updatePhase on the first paint, even if phase equals the previous run's value.
        lastPhase = -1;
        codeIndex = 0;
        if (rowYs == null) {
            rowYs = new int[4];
            colXs = new int[4];
            // Example: piece sprite height 30 gives rowOffset = 18 and rowYs = 18, 48, 78, 108;
            // colXs are always 22, 69, 116, 163. Both arrays are built once and kept across later
            // calls.
            int pieceHeight = pieceSprite.height;
            int rowSpacing = pieceHeight >> 1;
            rowOffset = 3 + rowSpacing;
            for (int i = 0; i < 4; i++)
                colXs[i] = 22 + i * 47;

            for (int i = 0; i < 4; i++)
                rowYs[i] = rowOffset + i * pieceHeight;

        }
        game.loadPhase();
        // The grid cursor follows slot; row is the group and col the place inside it.
        row = slot / 3;
        col = slot % 3;
        // Panels start outside their resting spots: the bottom panel at the screen bottom, the top
        // panel above the screen and the message panel to the right. updatePhase and toggleCode
        // slide them in with moveTo.
        bottomPanel = new Point(0, 320);
        game.loadPhase();
        topPanel = new Point(0, -90);
        game.loadPhase();
        messagePanel = new Point(213, 0);
        game.loadPhase();
        labelPanel = new Point(15, 183 + game.buttonBack.lineHeight);
        // textTarget marks the overlay's text origin, 27 px right of and 61 px below the message
        // panel; resetLabels moves it with the panel.
        textTarget = new Point(GameCanvas2.fromFixed(messagePanel.x) + 24 + 3, GameCanvas2.fromFixed(messagePanel.y) + 60 + 1);
    }

    public final void drawBackground(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.drawImage(backgroundImage, 0, 0, 20);
    }

    /**
     * Each frame this runs updatePhase once per phase change, advances the three sliding panels
     * one step, paints the top panel for the current phase, and then renders the board through the
     * game camera.
     */
    public final void paintContent(Graphics g) {
        if (lastPhase != phase) {
            updatePhase();
            lastPhase = phase;
        }
        topPanel.step();
        bottomPanel.step();
        messagePanel.step();
        // Pixel position of the sliding top panel. All phase drawing below is offset by it, so
        // content moves with the panel.
        int x = GameCanvas2.fromFixed(topPanel.x);
        int screenY = GameCanvas2.fromFixed(topPanel.y);
        g.setClip(0, 0, 240, 320);
        g.setColor(0x264150);
        g.fillRoundRect(9, screenY - 3, 196, 96, 8, 8);
        g.setColor(0x52A7D0);
        g.fillRoundRect(11, screenY - 1, 192, 92, 8, 8);
        g.setColor(0x396575);
        g.fillRoundRect(12, screenY, 190, 90, 8, 8);
        // Separator frame (phase - 1) >> 1: phases 1 and 2 use frame 0, phases 3 and 4 frame 1,
        // and phase 5 frame 2.
        if (phase > 0) {
            separatorSprite.drawFrameAligned(g, 240, 0, phase - 1 >> 1, 24);
        }
        // Frame i + 3 marks the focused arm, or every arm in phase 5; the other arms use frames
        // 0..2.
        for (int i = 0; i < 3; i++)
            if (i == focus || phase == 5)
                knobSprites.drawFrameAligned(g, 210, 224 - knobSprites.frameHeight + i * knobSprites.frameHeight, i + 3, 10);
            else
                knobSprites.drawFrameAligned(g, 210, 224 - knobSprites.frameHeight + i * knobSprites.frameHeight, i, 10);

        switch (phase) {
            case 2: // '\002'

                int textY = screenY + 6;
                game.baseFont.drawString(g, game.strings[88], 108, textY, 17);
                drawText(g, game.strings[94], textY, 84 - game.baseFont.lineHeight, 182, topPanel);
                g.setClip(0, 0, 240, 320);
                g.drawImage(pointerImage, 80, 320 - game.bottomBarImage.getHeight(), 3);
                // Left and right arrows 35 px either side of the focused arm's drawn position.
                int px = board.armParts[focus].drawX;
                int py = board.armParts[focus].drawY;
                cursor.draw(g, px - 35, py, 12, 0, 3);
                cursor.draw(g, px + 35, py, 4, 0, 3);
                int kx = 210 - knobSprites.frameWidth;
                int ky = 224 - knobSprites.frameHeight + focus * knobSprites.frameHeight;
                // The knob's up and down arrows appear only when the slot's mask allows at least
                // two arms. At the second set bit the code draws them, renders the board and
                // returns, so the render at the end is not repeated.
                int slotCount = 0;
                for (int i = 0; i < 3; i++)
                    if ((slotTable[slot][3] & 1 << i) != 0 && ++slotCount > 1) {
                        cursor.draw(g, kx, ky - 10, 8, 0, 10);
                        cursor.draw(g, kx, ky + 10, 0, 0, 10);
                        board.render(game.camera);
                        return;
                    }

                break;
            case 1: // '\001'

                // Columns are slot groups, with index running i * 3 + (j - 1) to match slot = row
                // * 3 + col. Row j = 0 holds startSprite frame i as the group header.
                int index = 0;
                for (int i = 0; i < 4; i++)
                    for (int j = 0; j < rowYs.length; j++)
                        if (j == 0)
                            startSprite.draw(g, x + colXs[i], screenY + rowYs[j], i, 0, 6);
                        else {
                            int state;
                            if ((state = slotState(index)) == 0)
                                blankPieceSprite.draw(g, x + colXs[i], screenY + rowYs[j], index, 0, 6);
                            else if (state == 2)
                                pieceSprite.draw(g, x + colXs[i], screenY + rowYs[j], index, 0, 6);
                            else
                                altPieceSprite.draw(g, x + colXs[i], screenY + rowYs[j], index, 0, 6);
                            index++;
                        }

                g.setColor(0x6B9AA5);
                // Half the space between neighbouring columns. Example: sprite width 37 and
                // spacing 47 give gap 5, so the lines fall at x offsets 64, 111 and 158.
                int gap = (colXs[1] - (colXs[0] + altPieceSprite.width)) >> 1;
                for (int i = 1; i < 4; i++)
                    g.drawLine(x + (colXs[i] - gap), screenY + rowOffset, x + (colXs[i] - gap), screenY + rowYs[rowYs.length - 1]);

                // X comes from colXs[row] and Y from rowYs[col + 1], because groups are columns.
                // Subtracting the panel's remaining distance to targetY, which is 0 here, keeps
                // the cursor on the sliding panel.
                game.drawOrbiters(g, cursor, pieceSprite.height >> 1, colXs[row] + (pieceSprite.width >> 1), rowYs[col + 1] - GameCanvas2.fromFixed(Math.abs(topPanel.targetY - topPanel.y)));
                break;

            case 3: // '\003'
                game.baseFont.drawString(g, game.strings[89], 108, screenY + 6, 1);
                // Centres the bar slightly left. Example: a bar image 140 px wide gives (240 -
                // 140) * 9 / 20 = 45.
                int left = (240 - barImage.getWidth()) * 9 / 20;
                int barLeft = x + left;
                for (int i = 0; i < 3; i++) {
                    int rowY = screenY + rowYs[i + 1];
                    barSprites.drawFrameAligned(g, barLeft, rowY, i, 10);
                    g.setColor(0xA8A500);
                    // The bar grows 7 px per count. The outline is drawn first, then a fill one
                    // pixel inside it.
                    g.drawRect(barLeft + 3, rowY - 3, 7 * counts[i], 6);
                    g.setColor(0xf9fc01);
                    g.fillRect(barLeft + 3 + 1, rowY - 3 + 1, 7 * counts[i] - 1, 5);
                    g.drawImage(barImage, x + left, screenY + rowYs[i + 1], 6);
                }

                // The cursor sits 3 px inside the end of the focused arm's bar.
                int tipX = barLeft + (counts[focus] * 7 - 3);
                int tipY = screenY + rowYs[focus + 1];
                game.drawOrbiters(g, cursor, 7, tipX, tipY - GameCanvas2.fromFixed(Math.abs(topPanel.targetY - topPanel.y)));
                int ox = board.armParts[focus].drawX;
                int oy = board.armParts[focus].drawY;
                cursor.draw(g, ox - 35, oy, 12, 0, 3);
                cursor.draw(g, ox + 35, oy, 4, 0, 3);
                int kx2 = 210 - knobSprites.frameWidth;
                int ky2 = 224 - knobSprites.frameHeight + focus * knobSprites.frameHeight;
                cursor.draw(g, kx2, ky2 - 10, 8, 0, 10);
                cursor.draw(g, kx2, ky2 + 10, 0, 0, 10);
                break;
            case 4: // '\004'
            {
                int titleY = screenY + 6;
                game.baseFont.drawString(g, game.strings[90], 108, titleY, 1);
                // String 92 is shown while a scale is being changed, 93 while the arm is being
                // chosen.
                int messageId = flipped ? 92 : 93;
                drawText(g, game.strings[messageId], titleY, 84 - game.baseFont.lineHeight, 182, topPanel);
                g.setClip(0, 0, 240, 320);
                if (flipped) {
                    // bouncing arrows above and below the arm being adjusted
                    int bounce = 10 + game.frameCounter % 4;
                    int armX = board.armParts[focus].drawX + 35;
                    int armY = board.armParts[focus].drawY;
                    cursor.draw(g, armX, armY - bounce, 8, 0, 3);
                    cursor.draw(g, armX, armY + bounce, 0, 0, 3);
                    break;
                }
                int partX = board.armParts[focus].drawX;
                int partY = board.armParts[focus].drawY;
                cursor.draw(g, partX - 35, partY, 12, 0, 3);
                cursor.draw(g, partX + 35, partY, 4, 0, 3);
                int knobX = 210 - knobSprites.frameWidth;
                int knobY = 224 - knobSprites.frameHeight + focus * knobSprites.frameHeight;
                cursor.draw(g, knobX, knobY - 10, 8, 0, 10);
                cursor.draw(g, knobX, knobY + 10, 0, 0, 10);
                break;
            }
            case 5: // '\005'
                game.baseFont.drawString(g, game.strings[91], 108, screenY + 6, 17);
                // Same horizontal offset as the phase 3 bars, so both phases line up.
                int right = (240 - barImage.getWidth()) * 9 / 20;
                g.drawImage(topImage, x + right + 3, screenY + rowYs[1], 6);
                // Ten swatches per row, 14 px apart, one per digit 0..9. The outline colour comes
                // from frameTables[i][24], and the fill from column 30 for the paletteIndex row
                // and column 31 for the variant row.
                for (int i = 0; i < 10; i++) {
                    g.setColor(game.frameTables[i][24]);
                    g.drawRect(x + right + i * 14 + 3, (screenY + rowYs[2]) - 3, 14, 6);
                    g.setColor(game.frameTables[i][30]);
                    g.fillRect(x + right + i * 14 + 3 + 1, (screenY + rowYs[2]) - 3 + 1, 12, 5);
                }

                for (int i = 0; i < 10; i++) {
                    g.setColor(game.frameTables[i][24]);
                    g.drawRect(x + right + i * 14 + 3, (screenY + rowYs[3]) - 3, 14, 6);
                    g.setColor(game.frameTables[i][31]);
                    g.fillRect(x + right + i * 14 + 3 + 1, (screenY + rowYs[3]) - 3 + 1, 12, 5);
                }

                for (int i = 0; i < 3; i++) {
                    barSprites.drawFrameAligned(g, x + right, screenY + rowYs[i + 1], i + 3, 10);
                    g.drawImage(barImage, x + right, screenY + rowYs[i + 1], 6);
                }

                int sx = x + right;
                int sy = screenY;
                // Markers show the stored values, and the orbiting cursor shows digit on the
                // selector row.
                g.drawImage(markerImage, sx + 14 * savedA, sy + rowYs[1], 6);
                g.drawImage(markerImage, sx + 14 * savedB, sy + rowYs[2], 6);
                g.drawImage(markerImage, sx + 14 * savedC, sy + rowYs[3], 6);
                int rowX2 = sx + (14 * digit + 10);
                int rowY2 = sy + rowYs[selector + 1];
                game.drawOrbiters(g, cursor, 7, rowX2, rowY2);
                break;
        }
        board.render(game.camera);
    }

    /**
     * Paints the bottom panel, with slot text in phase 1 and an arm diagram in phases 3 and 4,
     * then the sliding message panel. Message text is drawn only while inCode or while the panel's
     * hold is positive.
     */
    public final void paintMessage(Graphics g) {
        int left = 0;
        int screenY = GameCanvas2.fromFixed(bottomPanel.y);
        g.setColor(0x264150);
        g.fillRoundRect(9, screenY - 3, 222, 143, 8, 8);
        g.setColor(0x52A7D0);
        g.fillRoundRect(11, screenY - 1, 218, 141, 8, 8);
        g.setColor(0x396575);
        g.fillRoundRect(12, screenY, 216, 140, 8, 8);
        if (phase == 1) {
            left = 0;
            // The slot's title and description come from strings indexed by slot, so strings
            // 19..30 and 31..42 follow slot order.
            int textY = screenY + 3 + left;
            game.buttonBack.drawString(g, game.strings[19 + slot], 15, textY, 4);
            // The text area runs from below the title line to the top of the bottom bar. The
            // description passes through replaceFirstPercent with strings[129] before drawing.
            drawText(g, GameCanvas2.replaceFirstPercent(game.strings[31 + slot], game.strings[129]), textY, 320 - (textY + game.buttonBack.lineHeight + game.bottomBarImage.getHeight()), 210, bottomPanel);
            g.setClip(0, 0, 240, 320);
        } else if (phase == 3 || phase == 4) {
            g.setColor(0xffffff);
            // A white line from arm 0 to arm 2 underlies the arm circles.
            g.drawLine(board.armParts[0].drawX, board.armParts[0].drawY, board.armParts[2].drawX, board.armParts[2].drawY);
            for (int i = 0; i < 3; i++) {
                // The focused arm is drawn red while its scale is being changed, blue while only
                // focused, and the other arms white.
                if (flipped && i == focus) {
                    g.setColor(0xFF3615);
                } else if (i == focus) {
                    g.setColor(0x1424FF);
                } else {
                    g.setColor(0xffffff);
                }
                // Java precedence makes the radius (3 + count) >> 1, so a count of 7 gives 5.
                GameCanvas2.drawCircle(g, board.armParts[i].drawX, board.armParts[i].drawY, 3 + counts[i] >> 1);
            }

        }
        int msgY = GameCanvas2.fromFixed(messagePanel.y) + 60;
        int msgX = GameCanvas2.fromFixed(messagePanel.x) + 24;
        g.drawImage(sideImage, 213, GameCanvas2.fromFixed(messagePanel.y) + 60 + 3 + footerImage.getHeight(), 20);
        g.setColor(0x264150);
        g.fillRoundRect(msgX - 3, msgY - 3, 219, 206, 8, 8);
        g.setColor(0x52A7D0);
        g.fillRoundRect(msgX - 1, msgY - 1, 217, 202, 8, 8);
        g.setColor(0x396575);
        g.fillRoundRect(msgX, msgY, 216, 200, 8, 8);
        g.drawImage(footerImage, GameCanvas2.fromFixed(messagePanel.x), GameCanvas2.fromFixed(messagePanel.y) + 60 + 3, 20);
        if (inCode || messagePanel.hold > 0)
            if (160 + (game.buttonBack.textHeight(messageText.toCharArray()) >> 1) > 320 - game.bottomBarImage.getHeight()) {
                controller.currentPage.xOffset = GameCanvas2.fromFixed(messagePanel.x);
                controller.currentPage.paint(g);
            } else {
                game.buttonBack.drawChars(g, messageText.toCharArray(), 12 + GameCanvas2.fromFixed(messagePanel.x) + 120, 100 + GameCanvas2.fromFixed(messagePanel.y) + 60, 3);
            }
    }

    /**
     * Sets up what a newly entered phase needs: panel slides, default focus, saved fields and a
     * fresh controller page. While inCode it only builds the overlay's page and returns early,
     * which skips the shared page setup at the end.
     */
    private void updatePhase() {
        // A phase below the allowed minimum is raised to speed; phase 0 is left alone.
        if (phase > 0 && phase < game.display2.speed)
            phase = game.display2.speed;
        int difficulty = game.display2.lives / 3 == 0 ? game.display2.lives - 1 : game.display2.lives / 3 + 1;
        // Clamped at 0, so lives 0 (0 - 1 = -1) still indexes row 0.
        difficulty = Math.max(difficulty, 0);
        if (inCode) {
            if (phase == 0) {
                // The first code page shows the current difficulty's first string id and records
                // it in lastChar for the later pages.
                if (codeIndex == 0) {
                    controller.currentPage = new ListScreen(game, (short) 0, (short) 0, (short) 6, (short) 2, 2);
                    controller.currentPage.highlightColor = 0x6B9AA5;
                    controller.currentPage.itemIds[0] = (short) codeTable[difficulty][codeIndex];
                    controller.currentPage.labelWidthOffset = 24;
                    controller.currentPage.setText("*");
                    controller.currentPage.layout(controller.currentPage.itemIds.length);
                    lastChar = controller.currentPage.itemIds[0];
                } else {
                    controller.currentPage = new ListScreen(game, (short) 5, (short) 4);
                }
            } else {
                controller.currentPage = new ListScreen(game, (short) 6, (short) 4);
            }
            return;
        }
        switch (phase) {
            case 0: // '\0'
                // Entering phase 0 outside the overlay opens it straight away.
                toggleCode();
                controller.currentPage = new ListScreen(game, (short) 0, (short) 0, (short) 6, (short) 2, 5);
                break;
            case 1: // '\001'
                bottomPanel.moveTo(0, 180, 6);
                topPanel.moveTo(0, 0, 6);
                resetLabels();
                controller.currentPage = new ListScreen(game, (short) 0, (short) 0, (short) 5, (short) 1, 5);
                // Returning to the grid starts a new undo history for the next slot.
                pieceStack.removeAllElements();
                break;

            case 2: // '\002'
                // Coming from phase 1, focus is the slot's default arm. Coming from any other
                // phase, it is the arm the selected piece hangs from.
                if (lastPhase != 1) {
                    for (int i = 0; i < 3; i++)
                        if (board.armParts[i] == selectedPiece.parent) {
                            focus = i;
                            break;
                        }

                } else {
                    focus = slotTable[slot][2];
                }
                bottomPanel.moveTo(0, 320, 6);
                resetLabels();
                controller.currentPage = new ListScreen(game, (short) 0, (short) 0, (short) 5, (short) 4, 5);
                break;
            case 3: // '\003'
                if (game.display2.speed == 3) {
                    topPanel.moveTo(0, 0, 6);
                    controller.currentPage = new ListScreen(game, (short) 0, (short) 0, (short) 5, (short) 1, 5);
                } else {
                    controller.currentPage = new ListScreen(game, (short) 0, (short) 0, (short) 5, (short) 4, 5);
                }
                break;
            case 4: // '\004'
                flipped = false;
                bottomPanel.moveTo(0, 320, 6);
                controller.currentPage = new ListScreen(game, (short) 0, (short) 0, (short) 5, (short) 4, 5);
                break;
            case 5: // '\005'
                // Snapshot the board's three fields so the markers start at the current values.
                savedA = board.style;
                savedB = board.paletteIndex;
                savedC = board.variant;
                if (game.display2.speed == 5) {
                    topPanel.moveTo(0, 0, 6);
                    controller.currentPage = new ListScreen(game, (short) 0, (short) 0, (short) 3, (short) 1, 5);
                } else {
                    controller.currentPage = new ListScreen(game, (short) 0, (short) 0, (short) 3, (short) 4, 5);
                }
                break;
        }
        // Shared page setup for phases 1..5, run only outside the overlay.
        controller.currentPage.mode = 2;
        controller.currentPage.highlightColor = 0x6B9AA5;
        controller.currentPage.itemIds[0] = (short) lastChar;
        controller.currentPage.setText("*");
        controller.currentPage.layout(controller.currentPage.itemIds.length);
    }

    /**
     * pressed drives the one-shot actions, and held drives the repeating ones: phase 2 rotation
     * and phase 4 scaling.
     */
    public final void onPress(int pressed, int held) {
        if (inCode) {
            // Overlay confirm. In phase 0 it steps through the codeTable row; in later phases it
            // closes the overlay.
            if ((pressed & 0x100000) != 0 || (pressed & 0x20) != 0) {
                if (phase == 0) {
                    int difficulty = game.display2.lives / 3 == 0 ? game.display2.lives - 1 : game.display2.lives / 3 + 1;
                    difficulty = Math.max(difficulty, 0);
                    // Past the last message, phase becomes 1 and toggleCode closes the overlay.
                    // The page built right after that call is the one left in place.
                    if (++codeIndex >= codeTable[difficulty].length) {
                        phase++;
                        toggleCode();
                    }
                    controller.currentPage = new ListScreen(game, (short) 5, (short) 4);
                } else {
                    updatePhase();
                    toggleCode();
                }
                return;
            }
            // Overlay back. Outside phase 0 it closes the overlay. In phase 0, going before the
            // first message leaves the messages for phase 1.
            if ((pressed & 0x40000) != 0 || (pressed & 0x40) != 0) {
                if (phase != 0) {
                    toggleCode();
                    return;
                }
                if (--codeIndex < 0) {
                    phase++;
                    toggleCode();
                } else if (codeIndex == 0) {
                    controller.currentPage = new ListScreen(game, (short) 5, (short) 2);
                }
                return;
            }
            // Scrolls the overlay page, with viewIndex kept within 0..scrollRange.
            if ((pressed & 0x202) != 0) {
                controller.currentPage.viewIndex--;
                if (controller.currentPage.viewIndex < 0) {
                    controller.currentPage.viewIndex = 0;
                    return;
                }
            } else if ((pressed & 0x8004) != 0) {
                controller.currentPage.viewIndex++;
                if (controller.currentPage.viewIndex > controller.currentPage.scrollRange) {
                    controller.currentPage.viewIndex = controller.currentPage.scrollRange;
                    return;
                }
            }
        } else {
            switch (phase) {
                case 1: // '\001'
                    // Grid navigation wraps: col cycles through 0..2 and row through 0..3, and
                    // slot is recomputed each move.
                    if ((pressed & 0x202) != 0) {
                        col--;
                        if (col < 0) {
                            col = 2;
                        }
                        slot = row * 3 + col;
                        resetLabels();
                    } else if ((pressed & 0x8004) != 0) {
                        col++;
                        col %= 3;
                        slot = row * 3 + col;
                        resetLabels();
                    } else if ((pressed & 0x808) != 0) {
                        row--;
                        if (row < 0) {
                            row = 3;
                        }
                        slot = row * 3 + col;
                        resetLabels();
                    } else if ((pressed & 0x2010) != 0) {
                        row++;
                        row %= 4;
                        slot = row * 3 + col;
                        resetLabels();
                    }
                    // Only an available slot is taken; it gets a part at the slot's centre angle
                    // on its default arm and the slot's bit on board.flags. The method returns
                    // either way, so these bits never reach the phase-advance code below while in
                    // phase 1.
                    if ((pressed & 0x20000) != 0 || (pressed & 0x1020) != 0) {
                        int state;
                        if ((state = slotState(slot)) == 0) {
                            focus = slotTable[slot][2];
                            board.attachPart(focus, 1 << slot, slotTable[slot][0], 0);
                            board.flags |= 1 << slot;
                            game.handleEvent(board, 2, 1 << slot);
                            shiftPiece(0);
                            // selectPiece makes the new part selected and the first entry on
                            // pieceStack.
                            selectPiece();
                            phase++;
                        }
                        return;
                    }
                    break;

                case 2: // '\002'
                    // Steps focus until it reaches a set bit of the slot's arm mask. Every mask in
                    // slotTable has a bit set, so the loop ends; with a single bit it lands back
                    // on the same arm.
                    if ((pressed & 0x202) != 0) {
                        do {
                            focus--;
                            if (focus < 0) {
                                focus = 2;
                            }
                        } while ((slotTable[slot][3] & 1 << focus) == 0);
                        selectedPiece.parent = board.armParts[focus];
                    } else if ((pressed & 0x8004) != 0) {
                        do {
                            focus++;
                            focus %= 3;
                        } while ((slotTable[slot][3] & 1 << focus) == 0);
                        selectedPiece.parent = board.armParts[focus];
                    } else if ((pressed & 0x1020) != 0) {
                        // Adds another part on the same arm unless a second part already shares
                        // kind, angle and arm with the selected one. The new part is then turned
                        // by 16, 32, 48 and so on from its start, taking the first step the arc
                        // accepts; slot 5 accepts without turning.
                        if (!hasDuplicate()) {
                            board.attachPart(focus, 1 << slot, selectedPiece.angle, 0);
                            selectPiece();
                            for (int step = 16; !shiftPiece(step); step += 16)
                                ;
                        }
                    } else if ((pressed & 0x80) != 0) {
                        // Undo removes the newest added part. Once only the first part is left,
                        // undo leaves the slot: it goes back to phase 1 and removePiece drops
                        // every part of the slot and its flag bit.
                        if (pieceStack.size() > 1) {
                            board.parts.removeElement(pieceStack.lastElement());
                            pieceStack.removeElement(pieceStack.lastElement());
                            if (!pieceStack.isEmpty()) {
                                selectedPiece = (Piece) pieceStack.lastElement();
                                break;
                            }
                            selectedPiece = (Piece) board.parts.lastElement();
                        } else {
                            phase = 1;
                            removePiece();
                        }
                    }
                    break;

                case 3: // '\003'
                    if ((pressed & 0x202) != 0) {
                        focus--;
                        if (focus < 0) {
                            focus = 2;
                        }
                    } else if ((pressed & 0x8004) != 0) {
                        focus++;
                        focus %= 3;
                    } else if ((pressed & 0x808) != 0 || (pressed & 0x2010) != 0) {
                        // Example for focus 0: the neighbours are 2 and 1, so lo is 1 and hi is 2.
                        // With counts 6, 6, 6, 0x808 gives 4, 7, 7, and 0x2010 turns them back
                        // into 6, 6, 6. No count drops below 1, and the sum never changes.
                        int leftArm = focus == 0 ? 2 : focus - 1;
                        int rightArm = focus == 2 ? 0 : focus + 1;
                        int lo = Math.min(leftArm, rightArm);
                        int hi = Math.max(leftArm, rightArm);
                        if ((pressed & 0x808) != 0) {
                            if (counts[focus] > 1) {
                                counts[focus]--;
                                counts[lo]++;
                            }
                            if (counts[focus] > 1) {
                                counts[focus]--;
                                counts[hi]++;
                            }
                        } else {
                            if (counts[lo] > 1) {
                                counts[focus]++;
                                counts[lo]--;
                            }
                            if (counts[hi] > 1) {
                                counts[focus]++;
                                counts[hi]--;
                            }
                        }
                        // Arm lengths are rebuilt from counts before the offsets are recalculated.
                        board.armParts[focus].length = counts[focus] * 5;
                        board.armParts[lo].length = counts[lo] * 5;
                        board.armParts[hi].length = counts[hi] * 5;
                        board.updateArmOffsets();
                    } else if ((pressed & 0x1020) != 0) {
                        phase++;
                    }
                    break;
                case 4: // '\004'
                    if ((pressed & 0x202) != 0) {
                        // While a scale is being changed, focus is locked to the current arm.
                        if (!flipped) {
                            focus--;
                            if (focus < 0) {
                                focus = 2;
                            }
                        }
                    } else if ((pressed & 0x8004) != 0) {
                        if (!flipped) {
                            focus++;
                            focus %= 3;
                        }
                    } else if ((pressed & 0x1020) != 0) {
                        flipped = !flipped;
                    }
                    break;
                case 5: // '\005'
                    if ((pressed & 0x2010) != 0) {
                        // digit wraps within 0..9 and selector within 0..2.
                        digit++;
                        digit %= 10;
                    } else if ((pressed & 0x808) != 0) {
                        digit--;
                        if (digit < 0) {
                            digit = 9;
                        }
                    } else if ((pressed & 0x202) != 0) {
                        selector--;
                        if (selector < 0) {
                            selector = 2;
                        }
                    } else if ((pressed & 0x8004) != 0) {
                        selector++;
                        selector %= 3;
                    } else if ((pressed & 0x1020) != 0) {
                        // Confirm writes digit into the selected field. Changing paletteIndex or
                        // variant also sends event 6 for the board.
                        if (selector == 0) {
                            savedA = digit;
                            board.style = savedA;
                        } else if (selector == 1) {
                            savedB = digit;
                            board.paletteIndex = savedB;
                            game.handleEvent(board, 6, 0);
                        } else if (selector == 2) {
                            savedC = digit;
                            board.variant = savedC;
                            game.handleEvent(board, 6, 0);
                        }
                    }
                    break;

                default:
                    break;
            }
            // Advance works from any phase but 1, which returned above. Passing phase 5 restores
            // board.size and leaves the editor. With display2.hasSound set, speed becomes 3 after
            // a 5 and 1 otherwise; demo mode then shuts the game down, while normal play clears
            // hasSound and calls setState(0). Without hasSound, the game state becomes 5 and
            // barScroller starts from x 256.
            if ((pressed & 0x20000) != 0) {
                if (++phase >= 6) {
                    board.size = savedSize;
                    if (game.display2.hasSound) {
                        if (game.display2.speed == 5) {
                            game.display2.speed = 3;
                        } else {
                            game.display2.speed = 1;
                        }
                        if (GameApp.demoMode) {
                            System.out.println("Setting Demo OVer");
                            game.shutdown();
                        } else {
                            game.display2.hasSound = false;
                            game.setState(0);
                        }
                    } else {
                        game.state = 5;
                        game.barScroller.x = GameCanvas2.toFixed(256);
                        game.barScroller.start(0, 0, 0L, GameCanvas2.frameTime);
                    }
                }
            } else if ((pressed & 0x40000) != 0) {
                // Stepping back from phase 2 to phase 1 drops the slot's parts and its bit. Going
                // below speed returns to speed and pauses.
                phase--;
                if (phase == 1) {
                    removePiece();
                }
                if (phase < game.display2.speed) {
                    phase = game.display2.speed;
                    game.pause();
                }
            } else if ((pressed & 0x40) != 0) {
                game.pause();
            } else if ((pressed & 0x100000) != 0) {
                // Opening the overlay from phase 0 also moves the editing phase on to 1.
                toggleCode();
                if (phase == 0) {
                    phase++;
                }
            } else if ((pressed & 0x80000) != 0 && !solved && items.isEmpty()) {
                Sprite2 sprite;
                (sprite = new Sprite2(fallEffect)).position = board.position.copy();
                sprite.frameDelay = 80;
                sprite.lastFrameTime = game.currentTime;
                items.addElement(sprite);
                resetLabels();
            }
            switch (phase) {
                case 2: // '\002'
                    // At most one rotation step per 200 ms of frameTime: 0x808 adds 16 and 0x2010
                    // subtracts 16, each kept inside the slot's arc by shiftPiece. Any held key
                    // restarts the wait.
                    if (GameCanvas2.frameTime > nextShakeTime) {
                        if ((held & 0x808) != 0) {
                            shiftPiece(16);
                        } else if ((held & 0x2010) != 0) {
                            shiftPiece(-16);
                        }
                        if (held != 0) {
                            nextShakeTime = GameCanvas2.frameTime + 200L;
                        }
                    }
                    break;
                case 4: // '\004'
                    // Scaling acts only while flipped. Focus 1 moves arms 0 and 2 together, in the
                    // opposite sense to how the same key moves a single focused arm.
                    if ((held & 0x202) != 0) {
                        if (flipped) {
                            if (focus == 1) {
                                adjustSlider(0, 10);
                                adjustSlider(2, 10);
                            } else {
                                adjustSlider(focus, -10);
                            }
                        }
                    } else if ((held & 0x8004) != 0) {
                        if (flipped) {
                            if (focus == 1) {
                                adjustSlider(0, -10);
                                adjustSlider(2, -10);
                            } else {
                                adjustSlider(focus, 10);
                            }
                        }
                    }
                    break;
            }
        }
    }


    /**
     * Opening builds the overlay page, picks the text, wraps it to 213 px and slides the message
     * panel to x 0; the text is the current codeTable string in phase 0, otherwise strings[97 +
     * phase - 1]. Closing slides the panel back to 213 and reruns updatePhase for the current
     * phase.
     */
    private void toggleCode() {
        inCode = !inCode;
        if (inCode) {
            if (phase == 0) {
                controller.currentPage = new ListScreen(game, (short) 5, (short) 2);
                int difficulty = game.display2.lives / 3 == 0 ? game.display2.lives - 1 : game.display2.lives / 3 + 1;
                difficulty = Math.max(difficulty, 0);
                messageText = GameCanvas2.replaceFirstPercent(game.strings[codeTable[difficulty][codeIndex]], "*");
            } else {
                controller.currentPage = new ListScreen(game, (short) 6, (short) 4);
                messageText = game.strings[97 + (phase - 1)];
            }
            resetLabels();
            messageText = new String(game.buttonBack.wrapText(messageText, 213));
            messagePanel.moveTo(0, 0, 6);
        } else {
            messagePanel.moveTo(213, 0, 6);
            updatePhase();
        }
    }

    /**
     * An arm whose angle is 0 takes the delta reversed. Scale is clamped to 0..100 before the
     * offsets are recalculated; for example, 95 + 10 gives 100 and 5 - 10 gives 0.
     */
    private void adjustSlider(int arm, int delta) {
        if (board.armParts[arm].angle == 0) {
            delta = -delta;
        }

        board.armParts[arm].scale += delta;
        if (board.armParts[arm].scale < 0) {
            board.armParts[arm].scale = 0;
        } else if (board.armParts[arm].scale > 100) {
            board.armParts[arm].scale = 100;
        }

        board.updateArmOffsets();
    }

    // 2 = already placed, 1 = locked until the previous slot of its group is placed, 0 = available
    private int slotState(int index) {
        if ((occupiedMask & 1 << index) != 0) {
            return 2;
        } else {
            return index % 3 != 0 && (occupiedMask & 1 << index - 1) == 0 ? 1 : 0;
        }
    }

    /**
     * Scans board.parts from the end, selects the newest part whose kind is the current slot's
     * bit, pushes it on pieceStack and resorts the parts. If no part matches, nothing is pushed
     * and selectedPiece is left as element 0; an empty list leaves it unchanged.
     */
    private void selectPiece() {
        for (int i = board.parts.size() - 1; i >= 0; --i) {
            selectedPiece = (Piece) board.parts.elementAt(i);
            if (selectedPiece.kind == 1 << slot) {
                pieceStack.addElement(selectedPiece);
                board.sortParts();
                return;
            }
        }
    }

    /**
     * Counts parts matching the selected one in kind, angle and parent, with the selected part
     * itself included. A second match therefore means an identical copy already exists.
     */
    private boolean hasDuplicate() {
        int matches = 0;
        for (int i = 0; i < board.parts.size(); ++i) {
            Piece current;
            if ((current = (Piece) board.parts.elementAt(i)).kind == selectedPiece.kind &&
                current.angle == selectedPiece.angle &&
                current.parent == selectedPiece.parent &&
                ++matches > 1) {
                return true;
            }
        }
        return false;
    }

    // Rotates the selected piece by step if the new angle stays inside the slot's allowed arc
    private boolean shiftPiece(int step) {
        // Step 0 skips the arc checks and only wraps the angle into 0..255. Example [128, 96]: low
        // 80 and high 176, so 160 + 16 = 176 passes and 176 + 16 = 192 fails. Example [0, 96]
        // wraps: low 208 and high 48, and only angles 49..207 are refused. Width 0 makes low equal
        // high, so no branch turns the piece, yet the call returns true.
        if (step != 0) {
            int low = (slotTable[slot][0] - (slotTable[slot][1] >> 1) + 256) % 256;
            int high = slotTable[slot][0] + (slotTable[slot][1] >> 1) % 256;
            if (slotTable[slot][1] == 256) {
                selectedPiece.angle += step;
            } else if (low < high) {
                if ((selectedPiece.angle + step) % 256 < low || (selectedPiece.angle + step) % 256 > high) {
                    return false;
                }

                selectedPiece.angle += step;
            } else if (low > high) {
                if ((selectedPiece.angle + step) % 256 < low && (selectedPiece.angle + step) % 256 > high) {
                    return false;
                }

                selectedPiece.angle += step;
            }
        }

        selectedPiece.angle = (selectedPiece.angle + 256) % 256;
        return true;
    }

    /**
     * Called with the phase number, so each case randomises what that phase edits: 1 a slot, 2 the
     * slot's parts, 3 arm lengths, 4 arm scales and 5 the three digit fields. Other values do
     * nothing.
     */
    public final void randomizeBoard(int cheat) {
        switch (cheat) {
            case 1: // '\001'
                int next;
                // Counts the available slots other than the current one, so a retry is demanded
                // only when another choice exists.
                int others = 0;
                for (int i = 0; i < 12; i++)
                    if (i != slot && slotState(i) == 0)
                        others++;
                do {
                    // Probes forward from a random slot to the first available one, retrying while
                    // it equals the current slot and another available slot exists.
                    for (next = game.randomBelow(12); slotState(next) != 0; next = (next + 1) % 12)
                        ;
                } while (slot == next && others > 0);

                slot = next;
                row = slot / 3;
                col = slot % 3;
                // In game mode 3, only the grid cursor moves; no part is attached.
                if (game.mode == 3) {
                    break;
                }
                focus = slotTable[slot][2];
                board.attachPart(focus, 1 << slot, slotTable[slot][0], 0);
                board.flags |= 1 << slot;
                shiftPiece(0);
                selectPiece();
                break;
            case 2: // '\002'
                // count starts at -1, so it ends one below the number of removed parts; the retry
                // below compares it with the new part count.
                int count = -1;
                for (int i = 0; i < board.parts.size(); i++) {
                    Piece current;
                    if ((current = (Piece) board.parts.elementAt(i)).kind == 1 << slot) {
                        board.parts.removeElementAt(i--);
                        count++;
                    }
                }

                do {
                    int next2 = game.randomBelow(3);
                    if ((slotTable[slot][3] & 1 << next2) != 0) {
                        // Slot 5, whose arc width is 0, always gets one part; every other slot
                        // gets 1..4 parts.
                        if ((1 << slot & 0x20) != 0) {
                            next = 1;
                        } else {
                            next = 1 + game.randomBelow(4);
                        }
                        // Draws again when both the part count and the arm repeat the values
                        // already in use.
                        if (next == count && next2 == focus) {
                            continue;
                        }
                        focus = next2;
                        // Parts are laid 32 apart around the slot's centre. With centre 128, three
                        // parts start at 96 and give 96, 128 and 160; two parts get offset 16 and
                        // give 112 and 144; four parts give 80, 112, 144 and 176.
                        int offset = (next & 1) == 0 ? 16 : 0;
                        next2 = slotTable[slot][0] + offset + (next >> 1) * -32;
                        for (int i = 0; i < next; i++) {
                            board.attachPart(focus, 1 << slot, (next2 + 256) % 256, 0);
                            selectPiece();
                            shiftPiece(i * 32);
                        }
                        break;
                    }
                } while (true);
                break;
            case 3: // '\003'
                // Every count starts at 1 and 17 random increments follow, so the counts always
                // sum to 20.
                for (int i = 0; i < 3; i++)
                    counts[i] = 1;

                for (int i = 0; i < 17; i++) {
                    focus = game.randomBelow(3);
                    counts[focus]++;
                }

                for (int i = 0; i < 3; i++)
                    board.armParts[i].length = counts[i] * 5;

                board.updateArmOffsets();
                break;
            case 4:
                // Arms 0 and 2 each get 100 divided by 1..10: 100, 50, 33, 25, 20, 16, 14, 12, 11
                // or 10.
                board.armParts[0].scale = 100 / (1 + game.randomBelow(10));
                board.armParts[2].scale = 100 / (1 + game.randomBelow(10));
                board.updateArmOffsets();
                break;
            case 5:
                // Draws again until at least one of the three values differs from the board's
                // current ones.
                do {
                    savedA = game.randomBelow(10);
                    savedB = game.randomBelow(10);
                    savedC = game.randomBelow(10);
                } while (savedA == board.style && savedB == board.paletteIndex && savedC == board.variant);

                board.style = savedA;
                board.paletteIndex = savedB;
                // Setting digit and selector to the variant row puts the phase 5 cursor on the
                // last value changed.
                board.variant = digit = savedC;
                if (game.mode == 3) {
                    game.handleEvent(board, 6, 0);
                }

                selector = 2;
                break;
        }
    }

    /**
     * Removes every part of the current slot's kind, with i-- keeping the index on the element
     * that shifted down. It then clears the slot's bit on board.flags and sends event 4 with that
     * bit.
     */
    private void removePiece() {
        int bit = 1 << slot;

        for (int i = 0; i < board.parts.size(); ++i) {
            Piece current;
            if ((current = (Piece) board.parts.elementAt(i)).kind == bit) {
                board.parts.removeElementAt(i--);
            }
        }

        board.flags &= ~bit;
        game.handleEvent(board, 4, bit);
    }

    /**
     * Puts the scrolling text back at its start and restarts the 3000 ms wait in drawTextAt. In
     * phase 1 the label sits in the bottom panel; in the other phases it sits just under the top
     * panel's title line.
     */
    private void resetLabels() {
        textTarget.x = GameCanvas2.toFixed(GameCanvas2.fromFixed(messagePanel.x) + 24 + 3);
        textTarget.y = GameCanvas2.toFixed(GameCanvas2.fromFixed(messagePanel.y) + 60 + 1);
        if (phase == 1) {
            labelPanel.x = GameCanvas2.toFixed(15);
            labelPanel.y = GameCanvas2.toFixed(183 + game.buttonBack.lineHeight);
        } else {
            labelPanel.x = GameCanvas2.toFixed(17);
            labelPanel.y = GameCanvas2.toFixed(GameCanvas2.fromFixed(topPanel.y) + 3 + 3 + game.baseFont.lineHeight);
        }
        textStartTime = GameCanvas2.frameTime;
        textScrolled = false;
    }

    public final void onTransition(int id) {
        super.onTransition(id);
        switch (id) {
            // Transition 6 builds and shows the title page, marks the game as animating and copies
            // the player's flags into savedFlags. In mode 3 it also lays out the current screen
            // again.
            case 6: // '\006'
                controller.buildTitlePage();
                controller.showPage(0, true);
                game.animating = true;
                game.savedFlags = game.player.flags;
                if (game.mode == 3) {
                    game.currentScreen.initLayout();
                }
                break;
            default:
                break;
        }

    }

    /**
     * Draws each effect sprite at its world position minus the camera, using frame - 1. At half of
     * frameCount it calls randomizeBoard once, guarded by triggered. After frameDelay ms it moves
     * on one frame and removes the sprite once it passes frameCount.
     */
    public final void paintForeground(Graphics g) {
        for (int i = 0; i < items.size(); i++) {
            Sprite2 sprite = (Sprite2) items.elementAt(i);
            int screenX = GameCanvas2.fromFixed(sprite.position.x - game.camera.x);
            sprite.draw(g, screenX, GameCanvas2.fromFixed(sprite.position.y - game.camera.y), sprite.frame - 1, 0, 3);
            if (sprite.frame == sprite.frameCount >> 1 && !sprite.triggered) {
                randomizeBoard(phase);
                sprite.triggered = true;
            }
            if (game.currentTime - sprite.lastFrameTime > sprite.frameDelay) {
                if (++sprite.frame > sprite.frameCount) {
                    items.removeElementAt(i--);
                }
                sprite.lastFrameTime = game.currentTime;
            }
        }
    }

    /**
     * Scrolls and draws text using the shared labelPanel as the moving label position.
     */
    private void drawText(Graphics g, String text, int y, int height, int wrapWidth, Point point) {
        drawTextAt(g, text, y, height, wrapWidth, point, labelPanel);
    }

    /**
     * Draws wrapped text clipped to whole lines below yPos and scrolls any overflow. After 3000 ms
     * it slides labelPos up by the hidden height, waits 3000 ms once there, then resets. While
     * movingPoint is 50 or more raw units from its target in x or y, the text is drawn at the
     * first line below yPos and the scroll restarts.
     */
    private void drawTextAt(Graphics g, String text, int yPos, int textHeight, int wrapWidth, Point movingPoint, Point labelPos) {
        // While the overlay is open, the scroll state is frozen for every label except textTarget.
        boolean holdScroll = inCode && labelPos != textTarget;
        boolean isCloseEnough = Math.abs(movingPoint.y - movingPoint.targetY) < 50 &&
                                Math.abs(movingPoint.x - movingPoint.targetX) < 50;
        char[] wrapped = game.buttonBack.wrapText(text, wrapWidth);
        // Example with 14 px lines: height 84 shows 6 lines, and 9 wrapped lines overflow by 42
        // px, moved with duration argument 15 * 3 = 45.
        int visibleLines = textHeight / game.buttonBack.lineHeight;
        int totalLines = game.buttonBack.textHeight(wrapped) / game.buttonBack.lineHeight;
        int clipHeight = visibleLines * game.buttonBack.lineHeight;
        if (!holdScroll) {
            if (totalLines <= visibleLines || !isCloseEnough) {
                resetLabels();
            } else if (GameCanvas2.frameTime > textStartTime + 3000L) {
                int overflow = (totalLines - visibleLines) * game.buttonBack.lineHeight;
                if (!textScrolled) {
                    int scrollTime = 15 * (overflow / game.buttonBack.lineHeight);
                    labelPos.moveTo(GameCanvas2.fromFixed(labelPos.x), GameCanvas2.fromFixed(labelPos.y) - overflow, scrollTime);
                    textScrolled = true;
                }
                if (labelPos.y != labelPos.targetY) {
                    labelPos.step();
                    scrollStartTime = GameCanvas2.frameTime;
                } else if (GameCanvas2.frameTime > scrollStartTime + 3000L) {
                    resetLabels();
                }
            }
        }
        // The clip starts one line below yPos, leaving the title line free, and is a whole number
        // of lines tall.
        g.setClip(0, yPos + game.buttonBack.lineHeight, 240, clipHeight);
        boolean isMessage = movingPoint == messagePanel;
        int textX = GameCanvas2.fromFixed(labelPos.x);
        // Message panel text is shifted 95 px and anchored with 17 instead of 20; these match the
        // Graphics values HCENTER|TOP and TOP|LEFT.
        if (isMessage) {
            textX += 95;
        }
        int align = isMessage ? 17 : 20;
        if (isCloseEnough) {
            game.buttonBack.drawChars(g, wrapped, textX, GameCanvas2.fromFixed(labelPos.y), align);
        } else {
            game.buttonBack.drawChars(g, wrapped, textX, yPos + game.buttonBack.lineHeight, align);
        }
    }
}
