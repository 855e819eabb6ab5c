/*
 * Runs one level of play: it places starting units around the player, spawns timed groups of units
 * from a fixed table, turns direction keys into a heading and applies the power-up the player
 * holds. It also draws the score, health and progress bar, and records stats and high scores when
 * a level ends or the player dies. Its methods share state through fields of super.game.
 * bonusPoints holds the time of the next spawn, spawnLimit the held power-up (-1 for none),
 * cursorPos the score on screen and rankIndex the high-score slot. The usual order is onEnter,
 * then onTransition(7) and onStateChange(7), then repeated onHide calls while alive.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class StageScreen extends MenuScreen2 {
    /**
     * Each row is {unit type, edge position code, group flag}. A flag of 0 means the next row
     * spawns in the same call; -1 ends the group. For example, rows 2 and 3 ({38,9,0} and
     * {38,7,-1}) always appear together.
     */
    public static final int[][] spawnTable = {{38, 8, -1}, {38, 12, -1}, {38, 9, 0}, {38, 7, -1}, {38, 4, 0}, {38, 12, -1}, {38, 8, 0}, {38, 4, 0}, {38, 12, 0}, {38, 0, -1}, {40, 4, 0}, {40, 12, -1}, {38, 6, 0}, {38, 10, 0}, {38, 2, 0}, {38, 14, -1}, {38, 7, 0}, {38, 8, 0}, {38, 9, -1}, {39, 4, -1}, {38, 8, -1}, {41, 6, -1}, {41, 10, -1}, {41, 2, -1}, {41, 14, -1}, {38, 0, -1}, {39, 12, -1}, {38, 7, 0}, {38, 0, 0}, {38, 9, -1}, {41, 8, 0}, {41, 4, 0}, {41, 12, 0}, {41, 0, -1}, {38, 1, 0}, {38, 0, 0}, {38, 15, -1}};
    /**
     * Shared as the armSprite of the optional extra unit made in placeStartUnits.
     */
    public Sprite2 hintSprite;
    public SpriteStrip progressBar;
    public int seed;
    /**
     * Index of the next spawnTable row to read; spawnWave wraps it back to 0 once it passes the
     * end.
     */
    public int spawnIndex;
    /**
     * Number of times the current spawn group is still to be repeated. It is (level >> 2) + 1, so
     * levels 0 to 3 give 1 and levels 4 to 7 give 2.
     */
    public int waves;

    public StageScreen(GameCanvas2 gameCanvas2) {
        super(gameCanvas2);
        // Pages 25 to 27 belong to this screen; initListScreens fills pages 25 and 26.
        super.firstIndex = 25;
        super.lastIndex = 27;
        this.hintSprite = new Sprite2(112, 70);
        this.hintSprite.frameDelay = 90;
        this.progressBar = new SpriteStrip(100, 4);
        this.spawnIndex = 0;
        this.waves = (gameCanvas2.level >> 2) + 1;
        initListScreens();
        // The only hint text id. paintOverlay reads it through pendingIndex and canLeave counts
        // against its length.
        super.tileRows[0] = new short[]{125};
    }

    /**
     * i is an event bit mask and i2 is the current page number. Confirm-type bits (131104 or 4128)
     * and the 262144/64 bits get page-specific handling; every other event goes to the superclass.
     */
    public final void handleEvent(int i, int i2) {
        if ((131104 & i) != 0 || (i & 4128) != 0) {
            // Page 26 is built with mode 9, so on the name-entry page the 4096 bit goes straight
            // to the page as typed input.
            if (super.controller.currentPage.mode == 9 && (i & 4096) != 0) {
                super.controller.currentPage.handleKeyInput(i);
                return;
            }
            switch (i2) {
                case 25:
                    super.overlay.queueRelease(25);
                    GameCanvas2 gameCanvas2 = super.game;
                    if (gameCanvas2.rankIndex >= 0) {
                        // Pre-fills the name field with the stored profile name. The input buffer
                        // must be at least as long as the name, or arraycopy throws
                        // ArrayIndexOutOfBoundsException.
                        System.arraycopy(super.game.display2.profileName.toCharArray(), 0, super.controller.pages[26].inputBuffers[0], 0, super.game.display2.profileName.length());
                        super.controller.showPage(26);
                        return;
                    }
                    super.controller.showPage(13);
                    super.controller.currentPage.leftSoftKey = 5;
                    super.controller.currentPage.rightSoftKey = 6;
                    return;
                case 26:
                    // trim drops the unused '\0' tail of the char buffer, since String.trim
                    // removes every char at or below a space.
                    super.game.display2.profileName = new String(super.controller.pages[26].inputBuffers[0]).trim();
                    // rankIndex must be a valid slot here; insertScore sets it in
                    // onTransition(11).
                    super.game.display2.topTimeNames[super.game.rankIndex] = super.game.display2.profileName;
                    super.game.display2.saveStats();
                    super.controller.showPage(13);
                    super.controller.currentPage.leftSoftKey = 5;
                    super.controller.currentPage.rightSoftKey = 6;
                    return;
                default:
                    super.handleEvent(i, i2);
                    return;
            }
        } else if ((i & 262144) == 0 && (i & 64) == 0) {
            super.handleEvent(i, i2);
        } else {
            switch (i2) {
                case 13:
                    // With right soft key 4 the page steps back; otherwise only the 64 bit ends
                    // play by switching the game to state 4.
                    if (super.controller.currentPage.rightSoftKey == 4) {
                        super.controller.goBack();
                        return;
                    } else if ((i & 64) != 0) {
                        super.game.setState(4);
                        return;
                    } else {
                        return;
                    }
                case 25:
                    // Same flow as the confirm branch above, but it runs only for the 64 bit.
                    if ((i & 64) != 0) {
                        super.overlay.queueRelease(25);
                        GameCanvas2 gameCanvas22 = super.game;
                        if (gameCanvas22.rankIndex >= 0) {
                            System.arraycopy(super.game.display2.profileName.toCharArray(), 0, super.controller.pages[26].inputBuffers[0], 0, super.game.display2.profileName.length());
                            super.controller.showPage(26);
                            return;
                        }
                        super.controller.showPage(13);
                        super.controller.currentPage.leftSoftKey = 5;
                        super.controller.currentPage.rightSoftKey = 6;
                        return;
                    }
                    return;
                default:
                    super.handleEvent(i, i2);
                    return;
            }
        }
    }

    public final void onStateChange(int i) {
        super.onStateChange(i);
        // Units are placed only after loadLevel, because placement checks distances against the
        // player's position.
        if (i == 7) {
            super.game.loadLevel();
            placeStartUnits();
        }
    }

    /**
     * State 7 starts play, state 10 finishes a level, and state 11 with rankIndex 0 records a game
     * over.
     */
    public final void onTransition(int i) {
        super.onTransition(i);
        if (i == 7) {
            super.game.audioController.releaseAll();
            this.hintSprite.lastFrameTime = 0L;
            // The first spawn comes 1000 ms after play starts.
            super.game.bonusPoints = super.game.currentTime + 1000L;
            // Chained assignment: counters[6] takes the saved bestScore, then cursorPos takes that
            // same value, so the shown score starts without counting up.
            super.game.cursorPos = super.game.display2.counters[6] = super.game.display2.bestScore;
            super.game.player.updateArmOffsets();
        } else if (i == 10) {
            super.game.sprites.removeAllElements();
            super.game.selectLast();
            super.game.display2.addStat(5, (int) super.game.currentTime, -1);
            // For each row, rowCounts keeps how much levelData changed since the last backup, and
            // the backup is then brought up to date.
            for (int i2 = 0; i2 < super.game.levelData.length; i2++) {
                super.game.rowCounts[i2] = super.game.levelData[i2] - super.game.levelBackup[i2];
                super.game.rowOffsets[i2] = 0;
                super.game.levelBackup[i2] = super.game.levelData[i2];
            }
            super.game.display2.difficulty = super.game.level + 1;
            // For example, health 12 gives a stored score of 5.
            super.game.display2.score = 17 - super.game.player.health;
            super.game.display2.bestScore = super.game.display2.counters[6];
            super.game.display2.saveStats();
            StringBuffer stringBuffer = new StringBuffer();
            GameCanvas2 gameCanvas24 = super.game;
            stringBuffer.append(gameCanvas24.strings[13]);
            // The centre text is strings[13] + (level + 1) + strings[14], so level 2 shows the
            // number 3.
            stringBuffer.append(Integer.toString(gameCanvas24.level + 1));
            stringBuffer.append(gameCanvas24.strings[14]);
            gameCanvas24.centerText = stringBuffer.toString();
            super.game.display2.savePrefs();
        } else if (i == 11 && super.game.rankIndex == 0) {
            GameCanvas2 gameCanvas23 = super.game;
            gameCanvas23.display2.addStat(5, (int) gameCanvas23.currentTime, -1);
            super.game.display2.addStat(0, super.game.level + 1, -1);
            GameCanvas2 gameCanvas25 = super.game;
            gameCanvas25.rankIndex = gameCanvas25.display2.insertScore(gameCanvas25.display2.counters[6], gameCanvas25.mode);
            super.game.display2.saveStats();
            super.game.display2.savePrefs();
        }
    }

    /**
     * Random x is 20 plus randomBelow(fromFixed(61440) - 40), and random y is 30 plus
     * randomBelow(fromFixed(75520) - 40). A unit is re-rolled until its squared distance from the
     * player reaches the square of twice their combined radii. Comparing squares avoids a square
     * root.
     */
    public final void placeStartUnits() {
        Unit unit = new Unit(super.game, 42, 20 + super.game.randomBelow(GameCanvas2.fromFixed(61440) - 40), 30 + super.game.randomBelow(GameCanvas2.fromFixed(75520) - 40));
        super.game.sprites.addElement(unit);
        // For example, radii 8 and 6 give i3 = 28 and a limit of 784.
        int i3 = (super.game.player.radius + unit.radius) << 1;
        int i4 = i3 * i3;
        // move the unit until it is far enough from the player
        while (true) {
            int dx = GameCanvas2.fromFixed(unit.position.x - super.game.player.position.x);
            int dy = GameCanvas2.fromFixed(unit.position.y - super.game.player.position.y);
            if (((dx * dx) + (dy * dy)) >= i4) {
                break;
            }
            unit.position = new Point(super.game.randomBelow(GameCanvas2.fromFixed(61440) - 40) + 20, super.game.randomBelow(GameCanvas2.fromFixed(75520) - 40) + 30);
        }
        // With no freeze active, the next spawn time moves halfway toward now. For example,
        // bonusPoints 2000 and currentTime 1000 give 1500.
        if (super.game.freezeUntil < super.game.currentTime) {
            super.game.bonusPoints += super.game.currentTime;
            super.game.bonusPoints >>= 1;
        }
        int i5 = 0;
        // Each element is cast to Unit, so sprites must hold only Units.
        for (int i6 = 0; i6 < super.game.sprites.size(); i6++) {
            if (((Unit) super.game.sprites.elementAt(i6)).behavior == 24) {
                i5 = 1;
            }
        }
        // The extra unit needs level 2 or more, a 0 from randomBelow(level >> 1) (which gets 1 at
        // levels 2 and 3 and 5 at level 10), and no unit already using behavior 24.
        if (super.game.level >= 2 && super.game.randomBelow(super.game.level >> 1) == 0 && i5 == 0) {
            int i;
            // Picks a type from 43 to 49; both 6 and the default give 49.
            switch (super.game.randomBelow(7)) {
                case 0:
                    i = 43;
                    break;
                case 1:
                    i = 44;
                    break;
                case 2:
                    i = 45;
                    break;
                case 3:
                    i = 46;
                    break;
                case 4:
                    i = 47;
                    break;
                case 5:
                    i = 48;
                    break;
                default:
                    i = 49;
                    break;
            }
            Unit unit2 = new Unit(super.game, i, 20 + super.game.randomBelow(GameCanvas2.fromFixed(61440) - 40), 30 + super.game.randomBelow(GameCanvas2.fromFixed(75520) - 40));
            // Type 43 uses unitSprites[0] and type 49 uses unitSprites[6].
            unit2.strip = super.game.unitSprites[i - 43];
            unit2.armSprite = this.hintSprite;
            super.game.sprites.addElement(unit2);
            int i7 = (super.game.player.radius + unit2.radius) << 1;
            int i8 = i7 * i7;
            while (true) {
                int dx = GameCanvas2.fromFixed(unit2.position.x - super.game.player.position.x);
                int dy = GameCanvas2.fromFixed(unit2.position.y - super.game.player.position.y);
                if (((dx * dx) + (dy * dy)) >= i8) {
                    break;
                }
                unit2.position = new Point(super.game.randomBelow(GameCanvas2.fromFixed(61440) - 40) + 20, super.game.randomBelow(GameCanvas2.fromFixed(75520) - 40) + 30);
            }
        }
        super.game.activeSprite = super.game.player;
        super.game.animating = false;
    }

    /**
     * i holds action bits and i2 direction bits. Nothing happens while a chase is active.
     */
    public final void onPress(int i, int i2) {
        if (!super.game.chaseActive) {
            // A fire bit uses the held power-up once and then clears it to -1.
            if ((i & 4128) != 0 && super.game.spawnLimit != -1) {
                applyPowerUp();
                super.game.spawnLimit = -1;
            }
            // diagonal keys also set the bits of both their directions
            if ((i2 & 256) != 0) {
                // 2570 includes bits 512 and 2048, so a 256 press counts as two of the direction
                // groups tested below.
                i2 |= 2570;
            } else if ((i2 & 1024) != 0) {
                i2 |= 8722;
            } else if ((i2 & 16384) != 0) {
                i2 |= 34828;
            } else if ((i2 & 65536) != 0) {
                i2 |= 40980;
            }
            // Angles use a 256-step circle, 32 per eighth. Worked example: a 256 press has bits
            // from groups 514 and 2056, so the angle becomes 160.
            if ((i2 & 514) != 0) {
                if ((i2 & 8208) != 0) {
                    super.game.player.angle = 224;
                } else if ((i2 & 2056) != 0) {
                    super.game.player.angle = 160;
                } else {
                    super.game.player.angle = 192;
                }
            } else if ((i2 & 8208) != 0) {
                if ((i2 & 32772) != 0) {
                    super.game.player.angle = 32;
                } else {
                    super.game.player.angle = 0;
                }
            } else if ((i2 & 32772) != 0) {
                if ((i2 & 2056) != 0) {
                    super.game.player.angle = 96;
                } else {
                    super.game.player.angle = 64;
                }
            } else if ((i2 & 2056) != 0) {
                super.game.player.angle = 128;
            }
            // 126750 is the four direction groups plus the four diagonal bits. Any direction sets
            // full speed; with no direction and speed above 2, the player turns toward its heading
            // three times.
            if ((i2 & 126750) != 0) {
                Unit unit = super.game.player;
                unit.speed = unit.maxSpeed;
            } else if (super.game.player.speed > 2) {
                super.game.player.turnTowardHeading();
                super.game.player.turnTowardHeading();
                super.game.player.turnTowardHeading();
            }
            // Keeps targetAngle equal to the angle just chosen, or unchanged when no direction was
            // pressed.
            super.game.player.targetAngle = super.game.player.angle;
        }
    }

    private void initListScreens() {
        // Page 25 is a seven-item list in mode 4 with soft keys 5 and 6. Page 26 is the mode-9
        // name-entry page that handleEvent treats as text input.
        super.controller.pages[25] = new ListScreen(super.game, (short) 50, new short[]{141, 71, 75, 76, 77, 130, 131}, (short) 5, (short) 6, 4);
        super.controller.pages[26] = new ListScreen(super.game, (short) 142, new short[]{144, 0}, (short) 5, (short) 4, 9);
        super.controller.pages[26].setTitleIndex((short) 143);
    }

    public final void setColors(int[] iArr) {
        loadResources(iArr);
        // The meter is dropped right after resources load, so this screen draws no meter.
        super.meter = null;
    }

    /**
     * While the player lives, a wave spawns once the time in bonusPoints has passed. At zero
     * health, saved progress and rankIndex are reset, the device may vibrate for 300 ms, and the
     * game moves to state 11 with all sprites cleared.
     */
    public final void onHide() {
        if (super.game.player.health > 0) {
            if (super.game.bonusPoints < super.game.currentTime) {
                spawnWave();
                return;
            }
        } else {
            super.game.display2.difficulty = 0;
            super.game.display2.score = 0;
            super.game.display2.bestScore = 0;
            super.game.rankIndex = 0;
            super.game.display2.savePrefs();
            if (super.game.display2.vibrateOn) {
                super.game.display.vibrate(300);
            }
            super.game.state = 11;
            super.game.sprites.removeAllElements();
        }
    }

    /**
     * Spawns rows from spawnIndex until a row whose flag is not 0. Each unit starts at full speed
     * on an edge point and faces inward. Then it either repeats the same group 1500 ms later or,
     * once waves reaches 0, moves on and waits 30000 ms.
     */
    private void spawnWave() {
        // The last table row ends with -1, so the do-while below never reads past the end once the
        // index is wrapped here.
        if (this.spawnIndex >= spawnTable.length) {
            this.spawnIndex = 0;
        }
        long next;
        do {
            int i4 = spawnTable[this.spawnIndex][0];
            Unit unit = new Unit(super.game, i4, 0, 0);
            unit.speed = unit.maxSpeed;
            // Edge codes pick x from fixed 0, 15360, 30720, 46080 or 61440, and y from 0, 37760 or
            // 75520. These are the same bounds placeStartUnits uses for its area.
            switch (spawnTable[this.spawnIndex][1]) {
                case 0:
                    unit.position = new Point(GameCanvas2.fromFixed(30720), GameCanvas2.fromFixed(75520));
                    unit.angle = 192;
                    unit.targetAngle = 192;
                    break;
                case 1:
                    unit.position = new Point(GameCanvas2.fromFixed(15360), GameCanvas2.fromFixed(75520));
                    unit.angle = 192;
                    unit.targetAngle = 192;
                    break;
                case 2:
                    unit.position = new Point(GameCanvas2.fromFixed(0), GameCanvas2.fromFixed(75520));
                    unit.angle = 224;
                    unit.targetAngle = 224;
                    break;
                case 4:
                    unit.position = new Point(GameCanvas2.fromFixed(0), GameCanvas2.fromFixed(37760));
                    unit.angle = 0;
                    unit.targetAngle = 0;
                    break;
                case 6:
                    unit.position = new Point(GameCanvas2.fromFixed(0), GameCanvas2.fromFixed(0));
                    unit.angle = 32;
                    unit.targetAngle = 32;
                    break;
                case 7:
                    unit.position = new Point(GameCanvas2.fromFixed(15360), GameCanvas2.fromFixed(0));
                    unit.angle = 64;
                    unit.targetAngle = 64;
                    break;
                case 8:
                    unit.position = new Point(GameCanvas2.fromFixed(30720), GameCanvas2.fromFixed(0));
                    unit.angle = 64;
                    unit.targetAngle = 64;
                    break;
                case 9:
                    unit.position = new Point(GameCanvas2.fromFixed(46080), GameCanvas2.fromFixed(0));
                    unit.angle = 64;
                    unit.targetAngle = 64;
                    break;
                case 10:
                    unit.position = new Point(GameCanvas2.fromFixed(61440), GameCanvas2.fromFixed(0));
                    unit.angle = 96;
                    unit.targetAngle = 96;
                    break;
                case 12:
                    unit.position = new Point(GameCanvas2.fromFixed(61440), GameCanvas2.fromFixed(37760));
                    unit.angle = 128;
                    unit.targetAngle = 128;
                    break;
                case 14:
                    unit.position = new Point(GameCanvas2.fromFixed(61440), GameCanvas2.fromFixed(75520));
                    unit.angle = 160;
                    unit.targetAngle = 160;
                    break;
                case 15:
                    unit.position = new Point(GameCanvas2.fromFixed(46080), GameCanvas2.fromFixed(75520));
                    unit.angle = 192;
                    unit.targetAngle = 192;
                    break;
                default:
                    break;
            }
            // Counts one spawn of type i4 in stat 2.
            super.game.display2.addStat(2, 1, i4);
            super.game.sprites.addElement(unit);
            next = spawnTable[this.spawnIndex][2];
            this.spawnIndex++;
        } while (next == 0L);
        // Worked example at level 4, where waves is 2. The first call spawns a group, drops waves
        // to 1 and rewinds. The second spawns it again, drops waves to 0, resets waves to 2 and
        // goes on to the next group.
        if (--this.waves > 0) {
            // step back to the first entry of this group so it is spawned again
            while (--this.spawnIndex > 0 && spawnTable[this.spawnIndex - 1][2] != -1) {
            }
            super.game.bonusPoints = super.game.currentTime + 1500L;
            return;
        }
        this.waves = (super.game.level >> 2) + 1;
        super.game.bonusPoints = super.game.currentTime + 30000L;
    }

    /**
     * Applies the effect picked by spawnLimit, from 0 to 6; any other value does nothing. onPress
     * clears spawnLimit afterwards.
     */
    private void applyPowerUp() {
        int i;
        if (super.game.spawnLimit == 0) {
            super.overlay.queueItem(14);
            // Blast radius shrinks with level, e.g. 60 at level 10.
            int i2 = 70 - super.game.level;
            int size = super.game.sprites.size();
            // Starts at 1, so element 0 is left out. Units with flag 8192 are also left unchanged.
            for (int i3 = 1; i3 < size; i3++) {
                Unit unit = (Unit) super.game.sprites.elementAt(i3);
                if ((unit.flags & 8192) == 0) {
                    int dx = GameCanvas2.fromFixed(super.game.player.position.x - unit.position.x);
                    int dy = GameCanvas2.fromFixed(super.game.player.position.y - unit.position.y);
                    if ((dx * dx) + (dy * dy) < i2 * i2) {
                        unit.mode = 1;
                    }
                }
            }
            // sixteen sprites fly out in a ring around the player
            int i4 = 8;
            int angle = 192;
            size = 16;
            do {
                int i6 = 16;
                // The anchor bits are the MIDP Graphics constants TOP 16, VCENTER 2, BOTTOM 32,
                // HCENTER 1, LEFT 4 and RIGHT 8. They are chosen from the angle, so each sprite is
                // anchored by the side facing the player.
                if (angle <= 0 || angle >= 128) {
                    if (angle == 0 || angle == 128) {
                        i6 = 2;
                    } else {
                        i6 = 32;
                    }
                }
                if (angle <= 64 || angle >= 192) {
                    if (angle == 64 || angle == 192) {
                        i = i6 | 1;
                    } else {
                        i = i6 | 4;
                    }
                } else {
                    i = i6 | 8;
                }
                i6 = GameCanvas2.sinFixed(angle);
                int cos = GameCanvas2.cosFixed(angle);
                Sprite2 sprite2 = new Sprite2(super.game.spriteSheet);
                sprite2.animMode = 0;
                // i4 runs from 8 to 23, giving frames 8 to 15 and then 0 to 7.
                sprite2.frame = i4 < 16 ? i4 : i4 - 16;
                sprite2.position = new Point(GameCanvas2.fromFixed(super.game.player.position.x - super.game.camera.x), GameCanvas2.fromFixed(super.game.player.position.y - super.game.camera.y));
                // Each sprite starts at the player's screen position and moves outward by the
                // blast radius along the sine and cosine of its angle.
                sprite2.position.moveTo(GameCanvas2.fromFixed(((super.game.player.position.x - super.game.camera.x) + (i2 * i6)) + 128), GameCanvas2.fromFixed(((super.game.player.position.y - super.game.camera.y) + (i2 * cos)) + 128), 5);
                sprite2.anchor = i;
                super.items.addElement(sprite2);
                // Sixteen steps of 16 cover the whole 256-step circle; & 255 wraps 240 + 16 back
                // to 0.
                angle = (angle + 16) & 255;
                i4++;
                size--;
            } while (size > 0);
            return;
        } else if (super.game.spawnLimit == 1) {
            super.overlay.queueItem(20);
            super.game.freezeUntil = super.game.currentTime + 7000L;
            return;
        } else if (super.game.spawnLimit == 2) {
            super.overlay.queueItem(22);
            super.game.spawnUntil = super.game.currentTime + 5000L;
            // Attaches 16 parts at angles 0, 16 and so on up to 240.
            for (int i7 = 0; i7 < 256; i7 += 16) {
                super.game.player.attachPart(0, 32768, i7, 1);
            }
            return;
        } else if (super.game.spawnLimit == 3) {
            super.overlay.queueItem(11);
            super.game.stealthUntil = super.game.currentTime + 7000L;
            // Runs only when respawnTimer is 0. The full size is kept in respawnTimer and the
            // player shrinks to a quarter, e.g. 40 becomes 10.
            if (super.game.player.respawnTimer == 0) {
                super.game.player.respawnTimer = super.game.player.size;
                super.game.player.size = super.game.player.size >> 2;
                super.game.player.updateArmOffsets();
                super.game.player.timers[11] = 1500L + super.game.currentTime;
                super.game.player.shake = -1;
                return;
            }
            return;
        } else if (super.game.spawnLimit == 4) {
            super.overlay.queueItem(19);
            super.game.rushUntil = super.game.currentTime + 3000L;
            return;
        } else if (super.game.spawnLimit == 5) {
            super.game.player.flags |= 65536;
            return;
        } else if (super.game.spawnLimit == 6) {
            Unit unit2 = super.game.player;
            int i2 = 100;
            super.game.effects.removeAllElements();
            Unit unit3 = unit2;
            // chain from unit to unit with a shrinking reach
            while (true) {
                // Each jump starts at the last unit hit and uses a reach 5 smaller than before,
                // starting at 100, so the chain has at most 20 units.
                unit2 = super.game.findNearest(unit3, i2 * i2, 33);
                if (unit2 != null) {
                    super.game.effects.addElement(unit2.position);
                    unit2.setTimer(1, 3000);
                    unit2.mode = 1;
                    i2 -= 5;
                    if (i2 <= 0) {
                        break;
                    }
                    unit3 = unit2;
                } else {
                    break;
                }
            }
            // When anything was hit, the player's position goes first, so effects holds the
            // chain's points in order from the player.
            if (super.game.effects.size() > 0) {
                super.game.effects.insertElementAt(super.game.player.position, 0);
                super.game.messageUntil = super.game.currentTime + 1000L;
                super.game.player.actionTime = super.game.currentTime + 10000L;
                super.overlay.queueItem(16);
            }
            // The effect sprite is reset whether or not anything was hit.
            super.game.fxSprite.frame = 0;
            super.game.fxSprite.setRange(0, super.game.fxSprite.idleFrame);
            return;
        } else {
            return;
        }
    }

    public final void onExit() {
        GameCanvas2 gameCanvas2 = super.game;
        int i = gameCanvas2.cursorPos;
        int i2 = super.game.display2.counters[6];
        GameCanvas2 gameCanvas22 = super.game;
        // Skips any score count-up still running, so the shown score matches the real one.
        if (i < i2) {
            gameCanvas22.cursorPos = super.game.display2.counters[6];
        }
        // Once bonusUntil has passed the frame time, the game returns to state 7; until then only
        // layers are drawn.
        if (super.game.bonusUntil < GameCanvas2.frameTime) {
            super.game.state = 7;
            return;
        }
        super.game.renderLayers(super.game.graphics, 518);
    }

    public final void paintBackground(Graphics graphics) {
        graphics.drawImage(super.leftImage, 0, 0, 20);
        // Percent of the level done. For example, at level 3 the divisor is 12, so frameCount3 6
        // gives 50; values past 100 are capped.
        int i = (super.game.frameCount3 * 100) / (6 * ((super.game.level >> 1) + 1));
        if (100 < i) {
            i = 100;
        }
        paintProgress(graphics, i);
        int i3 = super.game.display2.counters[6];
        GameCanvas2 gameCanvas22 = super.game;
        // the shown score counts up towards the real one
        if (gameCanvas22.cursorPos < i3) {
            // Each frame adds 1, then adds 10 or else 1 more when that does not overshoot. For
            // example, 100 toward 150 becomes 111, and 101 toward 103 becomes 103.
            gameCanvas22.cursorPos++;
            for (int i5 = 10; i5 >= 1; i5 /= 10) {
                if (gameCanvas22.cursorPos + i5 <= i3) {
                    gameCanvas22.cursorPos += i5;
                    break;
                }
            }
        }
        // Anchor 24 is TOP|RIGHT, so the score ends at x 238 just below the health strip.
        gameCanvas22.buttonBack.drawString(graphics, Integer.toString(gameCanvas22.cursorPos), 238, stripImage.getHeight() + 4, 24);
        if (super.game.spawnLimit != -1) {
            // Shows the held power-up's animated icon at the top left; anchor 20 is TOP|LEFT.
            super.game.unitSprites[super.game.spawnLimit].drawFrameAligned(graphics, 2, 1, super.game.frameCounter % super.game.unitSprites[super.game.spawnLimit].frameCount, 20);
        }
        // The fixed-point division keeps the fraction. For example, health 8 of 16 gives 50, where
        // plain integer division would give 0 before scaling.
        int healthPercent = GameCanvas2.fromFixed((GameCanvas2.toFixed(super.game.player.health) / super.game.player.maxHealth) * 100);
        i = (super.stripWidth * healthPercent) / 100;
        // The clip's width follows health, and its right edge is at 237. Five strip tiles, each
        // overlapping the next by a pixel, are drawn right-aligned (anchor 10 is RIGHT|VCENTER),
        // and only the clipped part shows.
        graphics.setClip(240 - i - 3, 0, i, 320);
        for (int i2 = 0; i2 < 5; i2++) {
            graphics.drawImage(stripImage, 240 - (i2 * (stripImage.getWidth() - 1)) - 3, endImage.getHeight() >> 1, 10);
        }
    }

    public final void paintOverlay(Graphics graphics) {
        // pendingIndex must be a valid index into tileRows[0], which here means 0.
        String str = super.game.strings[tileRows[0][super.game.pendingIndex]];
        char[] lines = super.game.buttonBack.wrapText(str, super.game.buttonBack.wrapWidth);
        super.game.buttonBack.drawChars(graphics, lines, 120, 160, 3);
    }

    public final void paintForeground(Graphics graphics) {
        for (int i = 0; i < this.items.size(); i++) {
            Sprite2 sprite2 = (Sprite2) this.items.elementAt(i);
            if (sprite2.position.status == 1) {
                Vector vector = this.items;
                vector.removeElementAt(i);
                // Steps back so the element that shifted into slot i is not skipped.
                i--;
            } else {
                sprite2.paint(graphics);
                sprite2.update();
                sprite2.position.step();
            }
        }
    }

    /**
     * Moves to the next hint and reports whether all hints are done. With one hint, -1 becomes 0
     * and returns false; a second call gives 1 and returns true.
     */
    public final boolean canLeave() {
        int i = super.game.pendingIndex + 1;
        super.game.pendingIndex = i;
        if (i < super.tileRows[0].length) {
            return false;
        }
        return true;
    }

    public final void onEnter() {
        super.game.pendingIndex = -1;
        // canLeave runs only on level 0 when the tutorial is not done. There it moves pendingIndex
        // to 0 and returns false, so the game shows the hint in state 8; every other case goes to
        // state 5.
        if (super.game.level != 0 || super.game.display2.tutorialDone || canLeave()) {
            super.game.state = 5;
        } else {
            super.game.state = 8;
        }
        this.waves = (super.game.level >> 2) + 1;
        this.seed = GameCanvas2.toFixed(1);
    }

    public final void onSoftKey(int i) {
        // Both sprite references are dropped whatever key i is.
        this.hintSprite = null;
        this.progressBar = null;
    }
}
