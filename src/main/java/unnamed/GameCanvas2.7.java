package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Game canvas that turns released keys into actions for the current state, loads and drops art on
 * demand, and holds the round's timers and units.
 */
public final class GameCanvas2 extends BaseInputCanvas implements Runnable, FrameListener
{
    public static int[] frameTable;
    public GameApp midlet;
    public boolean paused;
    public GameData display2;
    public String playerName;
    public InputStream resourceStream;
    public int tickCount;
    public MixScreen currentScreen;
    public Vector sprites;
    public Vector messages;
    public GameFont headerFont;
    public GameFont menuFont;
    public GameFont labelFont;
    public GameFont textFont;
    public PageNavigator gameState;
    public boolean pendingFlag;
    public boolean cheatScreenRequested;
    public boolean readyFlag;
    public boolean doneFlag;
    public long lastUpdateTime;
    public int skipFrames;
    public boolean started;
    public boolean exitRequested;
    public boolean dirty;
    public boolean finished;
    public MenuScreen2 controller;
    public ItemQueue audioController;
    public int state;
    public int mode;
    public int phase;
    public int score;
    public int coins;
    public int bonusCount;
    public int offsetX;
    public int offsetY;
    public int pendingIndex;
    public int selection;
    public SpriteSheet[] smallButtons = new SpriteSheet[3];
    public SpriteSheet[] iconButtons = new SpriteSheet[3];
    public SpriteSheet[] tintedIcons = new SpriteSheet[3];
    public SpriteSheet[] tintedIconsAlt = new SpriteSheet[3];
    public SpriteSheet[] defaultShotButtons = new SpriteSheet[3];
    public SpriteSheet[] arrowButtons = new SpriteSheet[3];
    public SpriteSheet[] bigButtons = new SpriteSheet[3];
    public SpriteSheet[] largeButtons = new SpriteSheet[3];
    public Image titleImage;
    public Image bannerImage;
    public Image overlayImage;
    public Image tipImage;
    public Image[] dialImages = new Image[3];
    public Image[] panelImages = new Image[3];
    public Image dialogImage;
    public Image dialogImage2;
    public Image dialogImage3;
    public Image panelFrameImage;
    public boolean fireEnabled;
    public boolean menuOpen;
    public SpriteSheet toggleSprite2;
    public SpriteSheet toggleSprite;
    public SpriteSheet iconSprite;
    public SpriteSheet bigSprite;
    public SpriteSheet tipSprite;
    public SpriteSheet badgeSprite;
    public SpriteStrip[] spriteStrips = new SpriteStrip[7];
    public Sprite2[] hudSprites = new Sprite2[10];
    public Sprite2[] shieldSprites = new Sprite2[10];
    public Sprite2[] dartSprites = new Sprite2[10];
    public Sprite2[] barsLeft = new Sprite2[10];
    public Sprite2[] barsRight = new Sprite2[10];
    public Sprite2[] barsShadow = new Sprite2[10];
    public Sprite2[] tailSprites = new Sprite2[10];
    public Sprite2[] hornSprites = new Sprite2[10];
    public Sprite2[] bodySprites = new Sprite2[10];
    public Sprite2 buttonSprite;
    public Sprite2 panelSprite;
    public Sprite2 frameSprite;
    public Sprite2[] dialSprites = new Sprite2[3];
    public Sprite2 dialogSprite;
    public Sprite2 dialogOverlay;
    public static long lastFrameTime;
    public long longTimerEnd;
    public long shortTimerEnd;
    public long pauseTime;
    public long effectTime;
    public long hintTime;
    public long flashTime;
    public long messageTime;
    public long shakeTime;
    public long freezeTime;
    public long comboTime;
    public long spawnTime;
    public long bonusUntil;
    public Point camera;
    public Unit player;
    public Unit selectedUnit;
    public Vector nameList;
    public Vector nameScores;
    public int drawMode;
    public Point transition;
    public Sprite2[] objectSprites;
    public int mapHeight;
    public int mapWidth;
    public String defaultCode;
    public int[] cooldowns = new int[3];
    public boolean cheatKeyArmed;
    /**
     * Counts matched steps of the key sequence, from 0 to 6. The value 6 means the sequence is
     * complete and unlocks the extra key handling.
     */
    public int cheatProgress;
    public int scrollIndex;
    public int scrollLimit;

    private void handleKeys() {
        // While fireEnabled is set, any release without bit 0x40000 is dropped and the held mask
        // is cleared too, so no state below sees that input.
        if (this.fireEnabled && (this.lastReleased & 0x40000) == 0x0) {
            this.enabledKeys = 0;
            this.lastReleased = 0;
            return;
        }
        this.pollKeys();
        switch (this.state) {
            case 3: {
                if ((this.lastReleased & 0x20) != 0x0) {
                    this.gameState.buildTitlePage();
                    this.gameState.resetToPage(0);
                }
                break;
            }
            case 4: {
                if (this.lastReleased != 0) {
                    this.controller.handleEvent(this.lastReleased, this.gameState.currentPage.menuKind);
                }
                if (this.gameState.currentPage.menuKind == 19) {
                    // a completed key sequence spawns a special unit
                    if (this.cheatProgress < 6) {
                        // A release that does not match the expected key leaves cheatProgress
                        // where it is. Only a matching key advances it, so stray presses between
                        // the steps do not restart the sequence.
                        if ((this.lastReleased & FrameListener.cheatKeys[this.cheatProgress]) != 0x0) {
                            ++this.cheatProgress;
                        }
                        if (this.cheatProgress == 6) {
                            // The unit gets a random position inside the map, a random heading in
                            // 0..255, and full speed. It is then made the selected unit.
                            final Unit unit = new Unit(this, 52, this.randomBelow(this.mapWidth), this.randomBelow(this.mapHeight));
                            final Unit unit2 = unit;
                            final Unit unit3 = unit;
                            final int nextInt = this.randomBelow(256);
                            unit2.angle = nextInt;
                            unit3.targetAngle = nextInt;
                            unit.speed = unit.maxSpeed;
                            this.sprites.addElement(unit);
                            this.selectByKind(52);
                        }
                        break;
                    }
                    break;
                }
                else {
                    if (this.cheatProgress == 6) {
                        // Once the sequence is complete, bit 0x100000 in mode 4 arms this branch,
                        // and the next non-empty release consumes it. That release adds a name
                        // only for 0x80000 (score 0) or 0x80 with the menu closed (score 36). Any
                        // other key just disarms.
                        if (this.cheatKeyArmed && this.lastReleased != 0 && this.mode == 4) {
                            int int1 = 50;
                            final int size = this.nameList.size();
                            if ((this.lastReleased & 0x80000) != 0x0) {
                                int1 = 0;
                            }
                            else if ((this.lastReleased & 0x80) != 0x0 && !this.menuOpen) {
                                int1 = 36;
                            }
                            // The list is capped at 15 names. A new name is regenerated until it
                            // differs from every stored one, so the list never holds duplicates.
                            if (int1 != 50 && size < 15) {
                                String s;
                                do {
                                    s = this.generateName();
                                } while (this.nameList.contains(s));
                                this.nameList.addElement(s);
                                this.nameScores.addElement(new Integer(int1));
                                if (!GameApp.demoMode) {
                                    this.display2.saveCells();
                                }
                            }
                            this.cheatKeyArmed = false;
                            break;
                        }
                        else if ((this.lastReleased & 0x100000) != 0x0 && this.mode == 4) {
                            this.cheatKeyArmed = true;
                        }
                        break;
                    }
                    break;
                }
            }
            case 5: {
                this.controller.onPress(this.lastReleased, this.enabledKeys);
                if (this.cheatProgress == 6) {
                    if (this.cheatKeyArmed && this.mode == 0 && this.lastReleased != 0) {
                        if ((this.lastReleased & 0x40000) != 0x0) {
                            // The same 0x40000 release also reaches the pause test below in this
                            // pass.
                            this.cheatScreenRequested = true;
                            this.state = 10;
                        }
                        this.cheatKeyArmed = false;
                    }
                    else if ((this.lastReleased & 0x100000) != 0x0) {
                        this.cheatKeyArmed = true;
                    }
                }
                if ((this.lastReleased & 0x40) != 0x0 || (this.lastReleased & 0x40000) != 0x0) {
                    this.pause();
                    break;
                }
                break;
            }
            case 6: {
                this.controller.onPress(this.lastReleased, this.enabledKeys);
                break;
            }
            case 7: {
                if ((this.lastReleased & 0x1020) != 0x0) {
                    this.transition.x = toFixed(256);
                    this.transition.animate(0, 0, 0L, lastFrameTime);
                    // -1 makes the back key in state 8 skip the cooldown branch and go straight to
                    // state 9.
                    this.pendingIndex = -1;
                    // canLeave() runs only when vibrateOn is false, because of short-circuit
                    // evaluation. With vibrateOn set, state 9 is entered without calling it.
                    if (!this.display2.vibrateOn && !this.controller.canLeave()) {
                        this.state = 8;
                        break;
                    }
                    this.state = 9;
                    break;
                }
                else {
                    if ((this.lastReleased & 0x40) != 0x0 || (this.lastReleased & 0x40000) != 0x0) {
                        this.pause();
                        break;
                    }
                    if (this.cheatProgress == 6 && (this.lastReleased & 0x10) != 0x0) {
                        this.cheatScreenRequested = true;
                        this.state = 10;
                        break;
                    }
                    break;
                }
            }
            case 8: {
                // Bit 0x20000 and bits 0x1020 lead to the same result: the list page is rebuilt,
                // and state 9 follows only if canLeave() agrees.
                if ((this.lastReleased & 0x20000) != 0x0) {
                    this.gameState.currentPage = new ListScreen(this, (short)5, (short)4);
                    if (this.controller.canLeave()) {
                        this.selectedUnit = this.player;
                        this.state = 9;
                        break;
                    }
                    break;
                }
                else if ((this.lastReleased & 0x1020) != 0x0) {
                    this.gameState.currentPage = new ListScreen(this, (short)5, (short)4);
                    if (this.controller.canLeave()) {
                        this.selectedUnit = this.player;
                        this.state = 9;
                        break;
                    }
                    break;
                }
                else {
                    // In mode 1 the back keys never reach the cooldown branch. Only 0x40 leaves to
                    // state 9 there.
                    if (((this.lastReleased & 0x40000) == 0x0 && (this.lastReleased & 0x40) == 0x0) || this.mode == 1) {
                        if (this.mode == 1 && (this.lastReleased & 0x40) != 0x0) {
                            this.selectedUnit = this.player;
                            this.state = 9;
                        }
                        break;
                    }
                    if (this.pendingIndex > 0) {
                        this.controller.tickCooldown();
                        // pendingIndex is read again after tickCooldown(), so a change made by
                        // that call decides whether the list page is rebuilt.
                        if (this.pendingIndex == 0) {
                            this.gameState.currentPage = new ListScreen(this, (short)5, (short)2);
                            break;
                        }
                        break;
                    }
                    else {
                        this.selectedUnit = this.player;
                        this.state = 9;
                        break;
                    }
                }
            }
            case 10: {
                if ((this.lastReleased & 0x40) != 0x0 && this.mode != 2) {
                    this.bonusUntil = 0L;
                    this.audioController.queueRelease(24);
                }
                break;
            }
            case 12: {
                if ((this.lastReleased & 0x1020) != 0x0) {
                    this.controller.canLeave();
                    this.resetScroll();
                }
                else if ((this.lastReleased & 0x40) != 0x0) {
                    this.controller.tickCooldown();
                    this.resetScroll();
                }
                // scrollIndex stays in 0..scrollLimit-1, and scrolling is ignored for one page or
                // fewer. If both key groups arrive in one release, 0x202 wins. With a limit of 3
                // at index 2, a 0x8004 press gives 3, which is clamped back to 2.
                if (this.scrollLimit > 1) {
                    if ((this.lastReleased & 0x202) != 0x0) {
                        if (--this.scrollIndex < 0) {
                            this.scrollIndex = 0;
                        }
                        break;
                    }
                    if ((this.lastReleased & 0x8004) != 0x0 && ++this.scrollIndex == this.scrollLimit) {
                        this.scrollIndex = this.scrollLimit - 1;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        // Each release is handled in exactly one pass. Clearing it here stops the next frame from
        // acting on it again.
        this.lastReleased = 0;
    }

    /**
     * Maps the held keys to a heading on the 256-step circle, or returns n when no direction key
     * is held. The groups giving 192 and 64 are tested before the groups giving 128 and 0, so
     * holding one of each gives the midpoint. For example, 0x8004 with 0x808 gives 96 and 0x202
     * with 0x2010 gives 224. Bits 0x4000, 0x10000, 0x100 and 0x400 give those diagonals on their
     * own.
     */
    public final int getDirection(final int n) {
        if ((this.enabledKeys & 0x202) == 0x0 && (this.enabledKeys & 0x100) == 0x0 && (this.enabledKeys & 0x400) == 0x0) {
            if ((this.enabledKeys & 0x8004) == 0x0 && (this.enabledKeys & 0x4000) == 0x0 && (this.enabledKeys & 0x10000) == 0x0) {
                if ((this.enabledKeys & 0x808) != 0x0) {
                    return 128;
                }
                if ((this.enabledKeys & 0x2010) != 0x0) {
                    return 0;
                }
                return n;
            }
            else {
                if ((this.enabledKeys & 0x808) == 0x0 && (this.enabledKeys & 0x4000) == 0x0) {
                    if ((this.enabledKeys & 0x2010) == 0x0 && (this.enabledKeys & 0x10000) == 0x0) {
                        return 64;
                    }
                    return 32;
                }
                else {
                    return 96;
                }
            }
        }
        else {
            if ((this.enabledKeys & 0x808) == 0x0 && (this.enabledKeys & 0x100) == 0x0) {
                if ((this.enabledKeys & 0x2010) == 0x0 && (this.enabledKeys & 0x400) == 0x0) {
                    return 192;
                }
                return 224;
            }
            else {
                return 160;
            }
        }
    }

    public final void stepAngle() {
        // Angles are bytes on a 256-step circle, and a desiredAngle of 0 is treated as 256 so the
        // difference stays negative near the wrap. With angle 250, desired 0 and turnSpeed 4, diff
        // is -6, so the angle snaps to 0. With turnSpeed 2, (0xFF & -6) is 250, which is at least
        // 128, so the angle rises to 252. With angle 5 and desired 250, diff is -245 and (0xFF &
        // -245) is 11, so the angle falls through 0 toward 250.
        final int diff = this.player.angle - ((this.player.desiredAngle == 0) ? 256 : this.player.desiredAngle);
        if (Math.abs(diff) <= this.player.turnSpeed) {
            this.player.angle = this.player.desiredAngle;
            this.player.hasDesiredAngle = false;
            // Reaching the desired heading ends the turn, and only then is speed restored from
            // cycle.
            this.player.speed = this.player.cycle;
        }
        else if ((0xFF & diff) < 128) {
            this.player.angle -= this.player.turnSpeed;
        }
        else {
            this.player.angle += this.player.turnSpeed;
        }
        // Keeps angle in 0..255 after a step past either end, for example 2 - 4 becomes 254.
        this.player.angle &= 0xFF;
        this.player.targetAngle = this.player.angle;
    }

    /**
     * Both deadlines count from the same instant: 4100 ms and 800 ms ahead.
     */
    public final void resetTimers() {
        final long currentTimeMillis = System.currentTimeMillis();
        this.longTimerEnd = currentTimeMillis + 4100L;
        this.shortTimerEnd = currentTimeMillis + 800L;
    }

    /**
     * Loads the art for one id only if it is missing, so repeated calls are cheap. clearImages()
     * is the only place shown that drops it again. In phase 2 some entries are built with a
     * palette instead of their plain form.
     */
    public final void loadSprite(final int n) {
        switch (n) {
            case 2: {
                if (this.smallButtons[0] != null) {
                    break;
                }
                if (this.phase == 2) {
                    this.smallButtons[0] = new SpriteSheet(117, 24, this.readPalette(18));
                    break;
                }
                this.smallButtons[0] = new SpriteSheet(117, 24);
                break;
            }
            case 3: {
                if (this.smallButtons[1] != null) {
                    break;
                }
                if (this.phase == 2) {
                    this.smallButtons[1] = new SpriteSheet(118, 25, this.readPalette(18));
                    break;
                }
                this.smallButtons[1] = new SpriteSheet(118, 25);
                break;
            }
            case 4: {
                if (this.smallButtons[2] != null) {
                    break;
                }
                if (this.phase == 2) {
                    this.smallButtons[2] = new SpriteSheet(119, 26, this.readPalette(18));
                    break;
                }
                this.smallButtons[2] = new SpriteSheet(119, 26);
                break;
            }
            case 5: {
                if (this.toggleSprite != null) {
                    break;
                }
                this.toggleSprite = new SpriteSheet(124, 30);
                this.toggleSprite2 = new SpriteSheet(113, 78);
                break;
            }
            case 6: {
                if (this.bigSprite != null) {
                    break;
                }
                this.bigSprite = new SpriteSheet(123, 37);
                break;
            }
            case 7: {
                if (this.defaultShotButtons[0] != null) {
                    break;
                }
                this.defaultShotButtons[0] = new SpriteSheet(125, 21);
                break;
            }
            case 8: {
                if (this.defaultShotButtons[1] != null) {
                    break;
                }
                this.defaultShotButtons[1] = new SpriteSheet(126, 22);
                break;
            }
            case 9: {
                if (this.defaultShotButtons[2] != null) {
                    break;
                }
                this.defaultShotButtons[2] = new SpriteSheet(127, 23);
                break;
            }
            case 10: {
                if (this.bigButtons[0] != null) {
                    break;
                }
                this.bigButtons[0] = new SpriteSheet(108, 81, this.readPalette(23));
                this.tintedIcons[0] = new SpriteSheet(128, 31, this.readPalette(21));
                this.tintedIconsAlt[0] = new SpriteSheet(128, 31, this.readPalette(22));
                this.largeButtons[0] = new SpriteSheet(108, 81, this.readPalette(24));
                break;
            }
            case 11: {
                if (this.bigButtons[1] != null) {
                    break;
                }
                this.bigButtons[1] = new SpriteSheet(109, 82, this.readPalette(23));
                this.tintedIcons[1] = new SpriteSheet(129, 32, this.readPalette(21));
                this.tintedIconsAlt[1] = new SpriteSheet(129, 32, this.readPalette(22));
                this.largeButtons[1] = new SpriteSheet(109, 82, this.readPalette(24));
                break;
            }
            case 12: {
                if (this.bigButtons[2] != null) {
                    break;
                }
                this.bigButtons[2] = new SpriteSheet(110, 83, this.readPalette(23));
                this.tintedIcons[2] = new SpriteSheet(130, 33, this.readPalette(21));
                this.tintedIconsAlt[2] = new SpriteSheet(130, 33, this.readPalette(22));
                this.largeButtons[2] = new SpriteSheet(110, 83, this.readPalette(24));
                break;
            }
            case 13: {
                if (this.dialogImage != null) {
                    break;
                }
                this.dialogImage = loadSporeImage(93);
                break;
            }
            case 14: {
                if (this.dialogImage2 != null) {
                    break;
                }
                this.dialogImage2 = loadSporeImage(92);
                break;
            }
            case 15: {
                if (this.dialogImage3 != null) {
                    break;
                }
                this.dialogImage3 = loadSporeImage(91);
                break;
            }
            case 16: {
                if (this.arrowButtons[0] != null) {
                    break;
                }
                this.arrowButtons[0] = new SpriteSheet(147, 34);
                break;
            }
            case 17: {
                if (this.arrowButtons[1] != null) {
                    break;
                }
                this.arrowButtons[1] = new SpriteSheet(148, 35);
                break;
            }
            case 18: {
                if (this.arrowButtons[2] != null) {
                    break;
                }
                this.arrowButtons[2] = new SpriteSheet(149, 36);
                break;
            }
            case 20: {
                if (this.dialogSprite != null) {
                    break;
                }
                this.dialogSprite = new Sprite2(157, 56);
                this.dialogSprite.align = 3;
                this.dialogSprite.scale = 250;
                this.dialogOverlay = new Sprite2(158, 57);
                this.dialogOverlay.align = 3;
                this.dialogOverlay.scale = 250;
                // Centre of the overlay height, rounded down. A height of 21 gives 10.
                this.dialogOverlay.pivot = (this.dialogOverlay.height - 1 >> 1);
                break;
            }
            case 21: {
                if (this.iconButtons[0] != null) {
                    break;
                }
                this.iconButtons[0] = new SpriteSheet(120, 27);
                break;
            }
            case 22: {
                if (this.iconButtons[1] != null) {
                    break;
                }
                this.iconButtons[1] = new SpriteSheet(121, 28);
                break;
            }
            case 23: {
                if (this.iconButtons[2] != null) {
                    break;
                }
                this.iconButtons[2] = new SpriteSheet(122, 29);
                break;
            }
            case 24: {
                if (this.bannerImage != null) {
                    break;
                }
                this.bannerImage = loadSporeImage(95);
                break;
            }
            case 25: {
                if (this.overlayImage != null) {
                    break;
                }
                this.overlayImage = loadSporeImage(94);
                break;
            }
            case 26: {
                if (this.tipImage != null) {
                    break;
                }
                this.tipImage = loadSporeImage(96);
                break;
            }
            // There is no break here, so a request for 27 also loads titleImage through case 28.
            case 27: {
                if (this.iconSprite == null) {
                    this.iconSprite = new SpriteSheet(166, 65);
                }
            }
            case 28: {
                if (this.titleImage != null) {
                    break;
                }
                this.titleImage = loadSporeImage(77);
                break;
            }
            case 29: {
                if (this.dialSprites[0] == null) {
                    this.dialSprites[0] = new Sprite2(154, 73);
                }
                if (this.dialImages[0] != null) {
                    break;
                }
                if (this.phase == 2) {
                    this.dialImages[0] = this.buildTintedImage(14, this.readPalette(20));
                    break;
                }
                this.dialImages[0] = loadSporeImage(14);
                break;
            }
            case 30: {
                if (this.dialSprites[1] == null) {
                    this.dialSprites[1] = new Sprite2(155, 74);
                }
                if (this.dialImages[1] != null) {
                    break;
                }
                if (this.phase == 2) {
                    this.dialImages[1] = this.buildTintedImage(15, this.readPalette(20));
                    break;
                }
                this.dialImages[1] = loadSporeImage(15);
                break;
            }
            case 31: {
                if (this.dialSprites[2] == null) {
                    this.dialSprites[2] = new Sprite2(156, 75);
                }
                if (this.dialImages[2] != null) {
                    break;
                }
                if (this.phase == 2) {
                    this.dialImages[2] = this.buildTintedImage(16, this.readPalette(20));
                    break;
                }
                this.dialImages[2] = loadSporeImage(16);
                break;
            }
            case 32: {
                if (this.panelImages[0] == null) {
                    this.panelImages[0] = loadSporeImage(33);
                }
                // The three panel ids share one frame image, and whichever panel loads first
                // creates it.
                if (this.panelFrameImage == null) {
                    this.panelFrameImage = loadSporeImage(36);
                    break;
                }
                break;
            }
            case 33: {
                if (this.panelImages[1] == null) {
                    this.panelImages[1] = loadSporeImage(34);
                }
                if (this.panelFrameImage == null) {
                    this.panelFrameImage = loadSporeImage(36);
                    break;
                }
                break;
            }
            case 34: {
                if (this.panelImages[2] == null) {
                    this.panelImages[2] = loadSporeImage(35);
                }
                if (this.panelFrameImage == null) {
                    this.panelFrameImage = loadSporeImage(36);
                    break;
                }
                break;
            }
            case 35: {
                if (this.badgeSprite != null) {
                    break;
                }
                this.badgeSprite = new SpriteSheet(150, 38);
                break;
            }
            case 42: {
                if (this.buttonSprite != null) {
                    break;
                }
                this.buttonSprite = new Sprite2(99, 90);
                break;
            }
            case 43: {
                if (this.spriteStrips[0] != null) {
                    break;
                }
                this.spriteStrips[0] = new SpriteStrip(5, 2);
                break;
            }
            case 44: {
                if (this.spriteStrips[1] != null) {
                    break;
                }
                this.spriteStrips[1] = new SpriteStrip(6, 8);
                break;
            }
            case 45: {
                if (this.spriteStrips[2] != null) {
                    break;
                }
                this.spriteStrips[2] = new SpriteStrip(7, 2);
                break;
            }
            case 46: {
                if (this.spriteStrips[3] != null) {
                    break;
                }
                this.spriteStrips[3] = new SpriteStrip(8, 3);
                break;
            }
            case 47: {
                if (this.spriteStrips[4] != null) {
                    break;
                }
                this.spriteStrips[4] = new SpriteStrip(9, 4);
                break;
            }
            case 48: {
                if (this.spriteStrips[5] != null) {
                    break;
                }
                this.spriteStrips[5] = new SpriteStrip(10, 4);
                break;
            }
            case 49: {
                if (this.spriteStrips[6] != null) {
                    break;
                }
                this.spriteStrips[6] = new SpriteStrip(45, 4);
                break;
            }
            case 52: {
                if (this.tipSprite != null) {
                    break;
                }
                this.tipSprite = new SpriteSheet(66, 94);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Drops the loaded art so loadSprite() rebuilds it on the next request. The sprite strips
     * survive in mode 1.
     */
    public final void clearImages() {
        for (int i = 0; i < 3; ++i) {
            this.smallButtons[i] = null;
            this.defaultShotButtons[i] = null;
            this.iconButtons[i] = null;
            this.tintedIcons[i] = null;
            this.tintedIconsAlt[i] = null;
            this.arrowButtons[i] = null;
            this.dialImages[i] = null;
            this.dialSprites[i] = null;
            this.bigButtons[i] = null;
            this.largeButtons[i] = null;
            this.panelImages[i] = null;
            this.freeMemory();
        }
        this.toggleSprite = null;
        this.toggleSprite2 = null;
        this.dialogImage = null;
        this.dialogImage2 = null;
        this.dialogImage3 = null;
        this.iconSprite = null;
        this.bigSprite = null;
        this.titleImage = null;
        this.bannerImage = null;
        this.overlayImage = null;
        this.tipImage = null;
        this.panelFrameImage = null;
        this.dialogSprite = null;
        this.dialogOverlay = null;
        this.buttonSprite = null;
        this.tipSprite = null;
        this.freeMemory();
        if (this.mode != 1) {
            for (int j = 0; j < 7; ++j) {
                this.spriteStrips[j] = null;
            }
        }
        this.freeMemory();
    }

    /**
     * Marks at most n units as removable, scanning in list order. A unit is eligible only with
     * status 1, no lock, no 0x1000 flag, and not already marked. If n is 0 or less, nothing is
     * marked.
     */
    public final void selectUnits(final int n) {
        int n2 = 0;
        for (int size = this.sprites.size(), i = 0; i < size && n2 < n; ++i) {
            final Unit unit;
            if ((unit = (Unit)this.sprites.elementAt(i)).status == 1 && !unit.lockState && !unit.removable && (unit.flags & 0x1000) == 0x0) {
                unit.removable = true;
                ++n2;
            }
        }
    }

    /**
     * Uses a temporary MixScreen and unit to build a random board, then encodes it as the name.
     * currentScreen is overwritten and left null afterwards.
     */
    public final String generateName() {
        this.currentScreen = new MixScreen(this);
        final Unit unit = new Unit(this, 0, 0, 0);
        for (int i = 0; i < 5; ++i) {
            this.currentScreen.setBoard(unit);
            this.currentScreen.randomizeBoard(1);
            this.currentScreen.randomizeBoard(2);
        }
        this.currentScreen.randomizeBoard(4);
        this.currentScreen.randomizeBoard(3);
        this.currentScreen.randomizeBoard(5);
        this.currentScreen = null;
        return this.encodeBoard(unit);
    }

    public final void selectLast() {
        // With no sprites, a new kind-50 unit is placed 120 and 160 pixels past the camera origin.
        // It is selected but not added to sprites.
        if (this.sprites.isEmpty()) {
            this.selectedUnit = new Unit(this, 50, fromFixed(this.camera.x) + 120, fromFixed(this.camera.y) + 160);
            return;
        }
        this.selectedUnit = (Unit)this.sprites.elementAt(this.randomBelow(this.sprites.size() - 1));
    }

    /**
     * Requires a selected unit. Nothing changes if it already has this kind or no unit of the kind
     * exists; otherwise the first match in list order is taken.
     */
    public final void selectByKind(final int n) {
        if (this.selectedUnit.kind != n) {
            for (int i = 0; i < this.sprites.size(); ++i) {
                final Unit unit;
                if ((unit = (Unit)this.sprites.elementAt(i)).kind == n) {
                    this.selectedUnit = unit;
                    return;
                }
            }
        }
    }

    /**
     * Zeroes the round timers, counters and per-sprite frame times so the next round starts from
     * fresh clocks. The player keeps its object but returns to 3 health, inactive, with no pending
     * attack.
     */
    public final void resetState() {
        this.effectTime = 0L;
        this.hintTime = 0L;
        this.comboTime = 0L;
        this.lastUpdateTime = 0L;
        this.messageTime = 0L;
        this.shakeTime = 0L;
        this.flashTime = 0L;
        this.freezeTime = 0L;
        this.pauseTime = 0L;
        this.spawnTime = 0L;
        this.score = 0;
        this.coins = 0;
        this.bonusCount = 0;
        this.skipFrames = 0;
        this.dirty = true;
        this.exitRequested = false;
        for (int i = 0; i < 10; ++i) {
            if (this.hudSprites[i] != null) {
                this.hudSprites[i].frameTime = 0L;
            }
            if (this.shieldSprites[i] != null) {
                this.shieldSprites[i].frameTime = 0L;
            }
            if (this.dartSprites[i] != null) {
                this.dartSprites[i].frameTime = 0L;
            }
            if (this.barsLeft[i] != null) {
                this.barsLeft[i].frameTime = 0L;
            }
            if (this.barsRight[i] != null) {
                this.barsRight[i].frameTime = 0L;
            }
            if (this.barsShadow[i] != null) {
                this.barsShadow[i].frameTime = 0L;
            }
            if (this.tailSprites[i] != null) {
                this.tailSprites[i].frameTime = 0L;
            }
            if (this.hornSprites[i] != null) {
                this.hornSprites[i].frameTime = 0L;
            }
            if (this.bodySprites[i] != null) {
                this.bodySprites[i].frameTime = 0L;
            }
        }
        if (this.frameSprite != null) {
            this.frameSprite.frameTime = 0L;
        }
        if (this.panelSprite != null) {
            this.panelSprite.frameTime = 0L;
        }
        if (this.player != null) {
            // qualityTimers must hold at least 12 entries.
            for (int j = 0; j < 12; ++j) {
                this.player.qualityTimers[j] = 0L;
            }
            for (int l = 0; l < this.cooldowns.length; ++l) {
                this.cooldowns[l] = 0;
            }
            this.player.flags &= ~0x10000;
            this.player.health = 3;
            this.player.active = false;
            this.player.attacking = false;
            this.player.chargeTime = 0L;
            this.player.stunTime = 0L;
            this.player.attackTime = 0L;
        }
        if (this.objectSprites != null) {
            for (int n = 0; n < this.objectSprites.length; ++n) {
                if (this.objectSprites[n] != null) {
                    this.objectSprites[n].frameTime = 0L;
                }
            }
        }
    }

    /**
     * Stats are reset and prefs saved before the level starts, so the new round reads the cleared
     * values.
     */
    public final void resetGame() {
        this.display2.resetStats(2);
        this.display2.reset();
        this.display2.savePrefs();
        this.startLevel(2);
        this.setState(4);
    }

    /**
     * Always creates a new player at the origin. Level 2 also wipes the stored names and scores
     * and saves that empty list. beginRound() runs last so it sees the new player and nickname.
     */
    public final void startLevel(final int n) {
        this.player = new Unit(this, 0, 0, 0);
        this.placeUnit(this.player, 0, 0);
        if (n == 2) {
            this.nameList.removeAllElements();
            this.nameScores.removeAllElements();
            this.display2.saveCells();
        }
        this.display2.nickname = this.defaultCode;
        this.beginRound();
    }

    /**
     * The file is a run of records, each a count byte followed by that many 3-byte colours. Record
     * n is reached by skipping the n records before it, so n = 0 reads the first one. A failed or
     * truncated read yields null rather than a partial array.
     */
    public final int[] readPalette(final int n) {
        try {
            final InputStream resourceAsStream = this.midlet.getClass().getResourceAsStream("/spore/0.bin");
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            for (int i = 0; i < n; ++i) {
                dataInputStream.skipBytes(dataInputStream.readUnsignedByte() * 3);
            }
            final int unsignedByte = dataInputStream.readUnsignedByte();
            final int[] array = new int[unsignedByte];
            for (int j = 0; j < unsignedByte; ++j) {
                // Packs three bytes as 0xRRGGBB. For example, 0x12, 0x34 and 0x56 give 0x123456.
                array[j] = ((dataInputStream.readUnsignedByte() << 16) | (dataInputStream.readUnsignedByte() << 8) | dataInputStream.readUnsignedByte());
            }
            return array;
        }
        catch (IOException ex) {
            return null;
        }
    }
}
