package unnamed;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 extends BaseInputCanvas implements Runnable, FrameListener
{
    public GameApp midlet;
    public Image offscreenImage;
    public Graphics graphics;
    public boolean loaded;
    public boolean enabled;
    public GameData display2;
    public String playerName;
    public String message;
    public InputStream inputStream;
    public int frameCount;
    public String[] strings = new String[297];
    public Vector sprites;
    public Vector messages;
    public Vector pendingItems;
    public Vector effects;
    public Random random;
    public Font baseFont;
    public Font buttonDown;
    public Font buttonStart;
    public Font buttonOptions;
    public Font extraFont;
    public PageNavigator gameState;
    public boolean running;
    public boolean animating;
    public boolean visible;
    public MenuScreen2 controller;
    public ItemQueue audioController;
    public int currentState;
    public int state;
    public int menuSelection;
    public int phase;
    public int tickCount;
    public int mode;
    public int level;
    public int currentScreen2;
    public int lives;
    public int scrollOffset;
    public boolean needsRestart;
    public boolean active;
    public boolean fired;
    public int kills;
    public boolean menuOpen;
    public Image[] images;
    public String[] imageNames;
    public Sprite2 titleSprite;
    public Sprite2 cursorSprite2;
    public short leftIcon;
    public short playerY;
    public static long frameTime;
    public long nextSpawnTime;
    public long bannerUntil;
    public long lastFrameTime;
    public long frameDelta;
    public long currentTime;
    public long bonusUntil;
    public int combo;
    public Point camera;
    public Point textAnchor;
    public Unit player;
    public Unit activeSprite;
    public int accuracy;
    public int gauge;
    public int precision;
    public boolean spawnBlocked;
    public Point barScroller;
    public Point fadeOut;
    public int[][] hitBoxes;
    public Sprite2[] objectSprites;
    public int mapHeight;
    public int mapWidth;
    public boolean resizePending;

    /**
     * Finds the closest other unit within the given squared distance; each set bit of
     * {@code collisionChecks} excludes one kind of candidate.
     */
    public final Unit findNearest(Unit from, int minDistanceSq, int collisionChecks)
    {
        Unit nearest = null;
        int count = sprites.size();

        for (int i = 0; i < count; ++i) {
            Unit sprite = (Unit) this.sprites.elementAt(i);
            if (!sprite.equals(from) && !sprite.removable && ((collisionChecks & 1) == 0 || sprite.behavior != 0)) {
                if ((collisionChecks & 2) == 0 || sprite.kind != 36) {
                    if ((collisionChecks & 4) == 0 || sprite.kind != 37) {
                        if ((collisionChecks & 8) == 0 || sprite.size <= from.size) {
                            if ((collisionChecks & 16) == 0 || sprite.timers[0] <= this.currentTime) {
                                if ((collisionChecks & 32) == 0 || sprite.timers[1] <= this.currentTime) {
                                    // Units with flag 8192 are skipped unless their behavior is
                                    // 13.
                                    if ((sprite.flags & 8192) == 0 || sprite.behavior == 13) {
                                        int dx = fromFixed(sprite.position.x - from.position.x);
                                        int dy = fromFixed(sprite.position.y - from.position.y);
                                        int distance;
                                        // The strict comparison keeps the earlier unit on ties.
                                        // Shrinking the limit makes later units need to be
                                        // strictly closer. The result is null when nothing is
                                        // nearer than the starting limit.
                                        if ((distance = dx * dx + dy * dy) < minDistanceSq) {
                                            nearest = sprite;
                                            minDistanceSq = distance;
                                        }
                                    }

                                }
                            }
                        }
                    }
                }
            }
        }

        return nearest;
    }

    public final void addPopup(int sign, String text, Point position, Font font)
    {
        Object[] popup = new Object[4];
        popup[0] = new Integer(sign);
        popup[1] = text;
        popup[2] = position;
        popup[3] = font;
        this.pendingItems.addElement(popup);
    }

    private void drawPopups(Graphics g)
    {
        for (int index = 0; index < this.pendingItems.size(); ++index) {
            Object[] popup;
            // Layout of a popup is {Integer sign, String text, Point position, Font font}, as
            // built in addPopup.
            int value = ((Integer) (popup = (Object[]) this.pendingItems.elementAt(index))[0]).intValue();
            String text = (String) popup[1];
            Point position = (Point) popup[2];
            Font font = (Font) popup[3];
            if (position.phase == 1) {
                // The post-decrement keeps index on the element that slides into the removed slot.
                this.pendingItems.removeElementAt(index--);
            } else {
                int anchor;
                // With sign 0 the text must be a decimal integer, or parseInt throws. Only the
                // newest popup gets the strings[44] suffix, plus "!!" from 15 upward.
                if (value == 0) {
                    if (index == this.pendingItems.size() - 1) {
                        String suffix = "";
                        if (Integer.parseInt(text) >= 15) {
                            suffix = "!!";
                        }

                        text = new StringBuffer().append(text).append(this.strings[44]).append(suffix).toString();
                    }

                    text = new StringBuffer().append("+").append(text).toString();
                    // Anchor 36 equals Graphics BOTTOM|LEFT, and anchor 3 below equals
                    // HCENTER|VCENTER.
                    anchor = 36;
                } else {
                    anchor = 3;
                }
                font.drawString(g, text, fromFixed(position.x - this.camera.x), fromFixed(position.y - this.camera.y), anchor);
                position.tick();
            }
        }
    }

    private void checkTiles(Unit unit, int xOffset, int yOffset)
    {
        // Java's % keeps the sign of the dividend, so negative results are shifted back into
        // range. For example, -10 % 240 gives -10, which becomes 230. mapWidth and mapHeight must
        // be nonzero.
        int x = fromFixed(unit.position.x - this.camera.x) % mapWidth;
        int y = fromFixed(unit.position.y - this.camera.y) % mapHeight;

        if (x < 0) {
            x += mapWidth;
        }

        if (y < 0) {
            y += mapHeight;
        }

        // objectSprites must be at least as long as hitBoxes. Entries in a hit box are read as [1]
        // x, [2] y, [3] width, [4] height.
        for (int index = 0; index < this.hitBoxes.length; ++index) {
            Sprite2 sprite;
            if ((sprite = this.objectSprites[index]) != null) {
                int[] hitBox;
                int hitArea = ((hitBox = this.hitBoxes[index])[1] * 2 >> 1) - xOffset;
                int itemY = (hitBox[2] * 2 >> 1) - yOffset;
                int width = hitBox[3];
                int height = hitBox[4];
                // Only the inner half of the box counts as a hit
                if (x + unit.radius > hitArea + (width >> 2) && x - unit.radius < hitArea + width - (width >> 2) && y + unit.radius > itemY + (height >> 2) && y - unit.radius < itemY + height - (height >> 2)) {
                    // Triggering waits until the sprite's cooldown has passed. Damage below does
                    // not depend on it.
                    if (sprite.cooldownUntil < this.currentTime) {
                        sprite.triggered = true;
                    }

                    // Damage lands only on the sprite's last frame. Behavior 1 units are removed
                    // instead, and only when they carry flag 4096.
                    if (sprite.frame == sprite.frameCount - 1) {
                        if (unit.behavior == 1) {
                            if ((unit.flags & 4096) != 0) {
                                unit.removable = true;
                            }
                        } else {
                            unit.takeHit(15);
                        }
                    }
                }
            }
        }
    }

    public final void drawBanner(Graphics g)
    {
        // This blinks the banner 800 ms on and 800 ms off. It is hidden while bannerUntil lies
        // within the last 800 ms, then re-armed. x 120 centres it on the 240 px screen, and anchor
        // 33 equals Graphics BOTTOM|HCENTER.
        if (this.bannerUntil > frameTime) {
            this.baseFont.drawString(g, this.strings[124], 120, 319, 33);
        } else if (this.bannerUntil < frameTime - 800L) {
            this.bannerUntil = frameTime + 800L;
        }

    }

    public final void run()
    {
        repaint();
        serviceRepaints();
        setFullScreenMode(true);

        while (true) {
            while (this.running) {
                // This returns without calling shutdownGame or saveConfig. Only a normal exit from
                // the running loop does both.
                if (this.needsRestart) {
                    this.midlet.thread = null;
                    return;
                }

                // Toggling full screen off and on, with a repaint after each, forces the canvas to
                // lay out again at its new size.
                if (this.resizePending) {
                    setFullScreenMode(false);
                    serviceRepaints();
                    setFullScreenMode(true);
                    serviceRepaints();
                    this.resizePending = false;

                    try {
                        Thread.sleep(20L);
                    } catch (Exception ignored) {
                    }
                }

                // baseFont being null marks the one-time setup of the 240 by 320 back buffer,
                // fonts and title sprites. Later passes in state 1 skip it.
                if (this.state == 1 && this.baseFont == null) {
                    this.offscreenImage = Image.createImage(240, 320);
                    this.graphics = this.offscreenImage.getGraphics();
                    this.baseFont = new Font(11, 86,
                            "\u00a9\u00b4\u00c1\u00c7\u00c9\u00cd\u00d3\u00d6\u00da\u00dc\u00dd\u00e0\u00e1\u00e2\u00e3\u00e7\u00e9\u00ea\u00ed\u00f1\u00f3\u00f5\u00f6\u00fa\u00fc\u00fd\u0104\u0105\u0106\u0107\u010c\u010d\u010f\u0118\u0119\u011a\u011b\u011e\u011f\u0130\u0131\u0141\u0142\u0143\u0144\u0147\u0148\u0158\u0159\u015a\u015b\u015e\u015f\u0160\u0161\u0165\u016f\u0179\u017a\u017b\u017c\u017d\u017e\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f\u2018\u2019\u201d\u201e\u2026\u2122!\"#%&'()*,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz\u00b9\u00b2",
                            -1, getPalette(4));
                    this.baseFont.wrapWidth = 218;
                    this.buttonDown = new Font(11, 86,
                            "\u00a9\u00b4\u00c1\u00c7\u00c9\u00cd\u00d3\u00d6\u00da\u00dc\u00dd\u00e0\u00e1\u00e2\u00e3\u00e7\u00e9\u00ea\u00ed\u00f1\u00f3\u00f5\u00f6\u00fa\u00fc\u00fd\u0104\u0105\u0106\u0107\u010c\u010d\u010f\u0118\u0119\u011a\u011b\u011e\u011f\u0130\u0131\u0141\u0142\u0143\u0144\u0147\u0148\u0158\u0159\u015a\u015b\u015e\u015f\u0160\u0161\u0165\u016f\u0179\u017a\u017b\u017c\u017d\u017e\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f\u2018\u2019\u201d\u201e\u2026\u2122!\"#%&'()*,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz\u00b9\u00b2",
                            -1, getPalette(0));
                    // Both secondary fonts wrap at the same 218 px width as baseFont.
                    this.buttonDown.wrapWidth = this.baseFont.wrapWidth;
                    this.buttonOptions = new Font(73, 88,
                            "\u00b4\u00c1\u00c3\u00c7\u00c9\u00cd\u00d3\u00da\u00dd\u0104\u0106\u010c\u0118\u011a\u011e\u0130\ufefc\u0141\u0143\u0147\u0158\u015e\u0160\u0179\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042b\u042c\u042d\u042e\u042f!\"%'(),-.0123456789:ABCDEFGHIJKLMNOPQRSTUVWYZ",
                            0);
                    this.buttonOptions.wrapWidth = this.baseFont.wrapWidth;
                    this.titleSprite = new Sprite2(116, 79);
                    this.cursorSprite2 = new Sprite2(115, 76);
                    this.gauge = 16;
                    startLoading(164);
                }

                if (this.state == 0) {
                    ++this.frameCount;
                    switch (this.currentScreen2) {
                        case 0:
                        case 164:
                            runLoadStep();
                            break;
                        case 17:
                            stepOptions();
                            break;
                        case 33:
                            stepMenu();
                            break;
                        case 56:
                            stepLoading();
                            break;
                        case 107:
                            stepGame();
                            break;
                    }

                    // Keys are handled only if the screen step left the state unchanged.
                    if (this.state == this.currentState) {
                        handleKeys();
                    }
                } else {
                    if (this.menuOpen && fired) {
                        controller.onPause();
                    }

                    // A state change takes a whole pass of its own. The controller hears about
                    // leaving and entering, except around state 13, and no frame runs until the
                    // next pass.
                    if (this.currentState != this.state) {
                        if (this.currentState != 13 && this.state != 13) {
                            this.controller.onStateChange(this.currentState);
                            this.controller.onTransition(this.state);
                        }

                        this.scrollOffset = 0;
                        if (this.state != 4 && this.state != 0 && this.state != 13) {
                            this.menuSelection = -1;
                        }

                        if (this.state == 7) {
                            gameState.currentPage = new ListScreen(this, (short) 6, (short) 1);
                        } else if (this.state != 4 && this.state != 6 && this.state != 5 && this.state != 8 && this.state != 13) {
                            gameState.currentPage = new ListScreen(this, (short) 6, (short) 6);
                        }

                        this.currentState = this.state;
                    } else {
                        if (this.state == 0) {
                            continue;
                        }

                        // Advance the game clock only once a full frame interval has passed
                        frameDelta = lastFrameTime - frameTime;
                        // This must come after the delta is computed. frameDelta is measured from
                        // frameTime to the timestamp of the previous pass, not the current one.
                        // For example, frameTime 1000 and a previous pass at 1070 give a delta of
                        // 70, so the frame runs and frameTime becomes 1070.
                        lastFrameTime = System.currentTimeMillis();
                        // Passes under 66 ms loop straight back without sleeping. This caps frames
                        // at about fifteen per second, and state changes above are still handled
                        // on every pass.
                        if (frameDelta < 66L) {
                            continue;
                        }

                        frameTime += frameDelta;
                        this.leftIcon = gameState.currentPage.leftSoftKey;
                        this.playerY = gameState.currentPage.rightSoftKey;
                        switch (this.state) {
                            case 1:
                                setState(4);
                                if (this.playerName == null && this.message == null && (this.display2.profileName == null || this.display2.profileName.length() == 0)) {
                                    gameState.resetToPage(17);
                                    gameState.currentPage.rightSoftKey = 6;
                                } else {
                                    gameState.resetToPage(19);
                                }
                                break;
                            case 2:
                            case 3:
                                // currentTime is the game clock. It advances only while animating,
                                // unlike frameTime.
                                if (this.animating) {
                                    this.currentTime += frameDelta;
                                    updateGame();
                                }

                                renderLayers(this.graphics, 54);
                                // Every 4100 ms, state 2 steps to 3. spawnBlocked switches to 3 at
                                // once.
                                if (frameTime > this.nextSpawnTime && this.state != 3) {
                                    this.nextSpawnTime = frameTime + 4100L;
                                    ++this.state;
                                    this.spawnBlocked = false;
                                } else if (this.spawnBlocked && this.state != 3) {
                                    this.state = 3;
                                }
                                break;
                            case 4:
                                if (this.animating) {
                                    this.currentTime += frameDelta;
                                    updateGame();
                                }

                                if (fired) {
                                    updateGame();
                                    renderLayers(this.graphics, 524438);
                                } else {
                                    if (this.menuSelection == 6 && this.mode == 3) {
                                        renderLayers(this.graphics, 1049728);
                                    } else if ((this.menuSelection == -1 || this.menuSelection == 5) && gameState.currentPage.currentField != 25 && gameState.currentPage.mode != 6) {
                                        if (this.menuSelection == 5) {
                                            renderLayers(this.graphics, 1158);
                                        } else {
                                            renderLayers(this.graphics, 1174);
                                        }
                                    } else {
                                        renderLayers(this.graphics, 1154);
                                    }
                                }

                                // Load one pending image per frame
                                if (gameState.currentPage.mode == 8 && this.lives < gameState.currentPage.itemCount) {
                                    if (this.lives == 0) {
                                        repaint();
                                        serviceRepaints();
                                    }

                                    this.images[this.lives] = loadImage(this.imageNames[this.lives]);
                                    ++this.lives;
                                }
                                break;
                            case 5:
                                this.currentTime += frameDelta;
                                renderLayers(this.graphics, 196766);
                                updateGame();
                                this.controller.onHide();
                                break;
                            case 6:
                                renderLayers(this.graphics, 1441984);
                                this.currentTime += frameDelta;
                                player.update(0);
                                if (player.position.x > this.camera.x - toFixed(80)) {
                                    // The camera closes a sixth of the gap each frame. A 60 px gap
                                    // moves it 10 px.
                                    this.camera.x += (player.position.x - (this.camera.x + toFixed(80))) / 6;
                                }

                                if (player.position.y > this.camera.y - toFixed(224)) {
                                    this.camera.y += (player.position.y - (this.camera.y + toFixed(224))) / 6;
                                }
                                break;
                            case 7:
                                this.audioController.releaseAll();
                                this.controller.onEnter();
                                break;
                            case 8:
                                renderLayers(this.graphics, 4246);
                                break;
                            case 9: {
                                renderLayers(this.graphics, 150);
                                int screenX = fromFixed(player.position.x - this.camera.x);
                                int screenY;
                                // The player must be strictly inside the 240 by 320 screen.
                                // activeSprite is set before placeSprite, which reads its
                                // position.
                                if ((screenY = fromFixed(player.position.y - this.camera.y)) > 0 && screenY < 320 && screenX > 0 && screenX < 240) {
                                    player.aggressive = true;
                                    this.activeSprite = player;
                                    this.state = 5;
                                    int count = this.sprites.size();

                                    for (int index = 0; index < count; ++index) {
                                        placeSprite((Unit) this.sprites.elementAt(index));
                                    }
                                }
                                break;
                            }
                            case 10:
                                if (this.bonusUntil > frameTime) {
                                    // Fading runs during the last 1400 ms of the bonus.
                                    if (this.bonusUntil - 1400L < frameTime) {
                                        this.fadeOut.animate(frameTime);
                                    }

                                    this.textAnchor.advance();
                                }

                                this.controller.onExit();
                                break;
                            case 11:
                                this.barScroller.animate(frameTime);
                                if (this.barScroller.x != this.barScroller.targetX) {
                                    renderLayers(this.graphics, 196758);
                                    break;
                                }

                                // This branch runs once, because it leaves barScroller.x at
                                // toFixed(0). The text then slides in from -240 to 0.
                                if (this.barScroller.x != 0) {
                                    this.barScroller.x = this.barScroller.targetX = toFixed(0);
                                    this.textAnchor = new Point(-240, 160);
                                    this.textAnchor.moveTo(0, 160, 6);
                                    this.bonusUntil = frameTime + 5600L;
                                }

                                if (this.textAnchor.x >= toFixed(240)) {
                                    if (this.mode == 0) {
                                        if (GameApp.demoMode) {
                                            shutdown();
                                        } else {
                                            setState(4);
                                        }
                                    } else {
                                        this.sprites.removeAllElements();
                                        this.effects.removeAllElements();
                                        selectLast();
                                        gameState.resetToPage(25);
                                        this.phase = 1;
                                        this.audioController.queueItem(25);
                                    }
                                } else {
                                    // 2800 ms into the 5600 ms window the text starts sliding out
                                    // to 480. The state ends once it passes 240.
                                    if (this.bonusUntil - 2800L < frameTime) {
                                        this.textAnchor.moveTo(480, 160, 8);
                                    }

                                    this.textAnchor.advance();
                                }

                                renderLayers(this.graphics, 8192);
                                break;
                            case 12:
                                this.barScroller.animate(frameTime);
                                renderLayers(this.graphics, 32768);
                                break;
                            case 13:
                                return;
                        }

                        ++this.tickCount;
                        if (!this.loaded) {
                            repaint();
                            serviceRepaints();
                        }

                        if (this.state == this.currentState) {
                            handleKeys();
                            super.inputHandled = true;
                            releaseKeys();
                            clearStaleKeys();
                        }

                        // When audio was flagged ready, the loop pauses 200 ms before clearing
                        // both flags.
                        if (this.active) {
                            if (this.audioController.ready) {
                                try {
                                    Thread.sleep(200L);
                                } catch (Exception ignored) {
                                }
                            }

                            this.audioController.ready = false;
                            this.active = false;
                        }
                    }
                }
            }

            // The game is shut down before the configuration is saved.
            GameApp.shutdownGame();
            AppBase.saveConfig();
            return;
        }
    }

    public final int random(int bound)
    {
        if (bound != 0) {
            // The unsigned shift clears the sign bit, so the result lies in 0 to bound minus one.
            // A bound of 0 returns 0 instead of dividing by zero.
            return (this.random.nextInt() >>> 1) % bound;
        }
        return 0;
    }

    /**
     * Marks whether a unit is on screen; a unit that drifted too far from the anchor is moved to a
     * random off-screen spot near it.
     */
    public final void placeSprite(Unit u)
    {
        // In mode 1, positions wrap across the world bounds 61440 and 75520 only when the arc test
        // for that edge returns false.
        if (this.mode == 1 && u.kind != 19 && u.kind != 38 && u.kind != 41) {
            if (u.position.x < 0 && !Unit.isOutsideFrontArc(u.angle)) {
                u.position.x = 61440;
            } else if (u.position.x > 61440 && !Unit.isEastArc(u.angle)) {
                u.position.x = 0;
            }

            if (u.position.y < 0 && !Unit.isNorthArc(u.angle)) {
                u.position.y = 75520;
            } else if (u.position.y > 75520 && !Unit.isWestArc(u.angle)) {
                u.position.y = 0;
            }
        }
        int width;
        int height;

        // Size comes from strip first, then sprite, then size. Kind 35 is always treated as 110 by
        // 110.
        if (u.kind != 35) {
            if (u.strip != null) {
                width = u.strip.width;
                height = u.strip.height;
            } else if (u.sprite != null) {
                width = u.sprite.width;
                height = u.sprite.height;
            } else {
                width = height = u.size;
            }
        } else {
            height = 110;
            width = 110;
        }

        int halfWidth = width >> 1;
        int halfHeight = height >> 1;
        // For these behaviors the last trail point alone can make the unit visible, so trail must
        // be non-null and non-empty for them.
        if (u.behavior == 1 || u.behavior == 12 || u.behavior == 8) {
            int tailX = fromFixed(u.trail[u.trail.length - 1].x - this.camera.x);
            int tailY;
            if ((tailY = fromFixed(u.trail[u.trail.length - 1].y - this.camera.y)) + halfHeight > 0 && tailY - halfHeight < 320 && tailX + halfWidth > 0
                    && tailX - halfWidth < 240) {
                u.aggressive = true;
                return;
            }
        }

        int screenX = fromFixed(u.position.x - this.camera.x);
        int screenY;
        // A unit counts as on screen with a margin of one and a half times its half size. For
        // example, width 40 gives halfWidth 20 and a 30 px margin on each side.
        if ((screenY = fromFixed(u.position.y - this.camera.y)) + (halfHeight + (halfHeight >> 1)) > 0 && screenY - (halfHeight + (halfHeight >> 1)) < 320
                && screenX + (halfWidth + (halfWidth >> 1)) > 0 && screenX - (halfWidth + (halfWidth >> 1)) < 240) {
            u.aggressive = true;
        } else {
            // Behaviors 9, 19 and 22 are dropped instead of relocated once they leave the screen.
            if (u.behavior == 9 || u.behavior == 19 || u.behavior == 22) {
                u.removable = true;
                return;
            }

            if (u.behavior == 18 && u.target != null) {
                return;
            }

            u.aggressive = false;
            int tx1 = 240;
            int ty1 = 320;
            Point newPoint = this.activeSprite.position;

            // In mode 2 the controller must be a BattleScene. A unit within 240 px of either
            // player stays put (maxDist is min(240, 320), squared 57600). Otherwise it is anchored
            // on one player chosen at random.
            if (this.mode == 2 && u.behavior != 18) {
                BattleScene tween = (BattleScene) this.controller;
                int dx1 = fromFixed(u.position.x - tween.playerOne.position.x);
                int dy1 = fromFixed(u.position.y - tween.playerOne.position.y);
                int dist1 = dx1 * dx1 + dy1 * dy1;
                int dx2 = fromFixed(u.position.x - tween.playerTwo.position.x);
                int dy2 = fromFixed(u.position.y - tween.playerTwo.position.y);
                int dist2 = dx2 * dx2 + dy2 * dy2;
                int maxDist;
                int maxDistSq = (maxDist = Math.min(240, 320)) * maxDist;

                if (dist1 < maxDistSq || dist2 < maxDistSq) {
                    return;
                }

                if (random(2) == 0) {
                    newPoint = tween.playerOne.position;
                } else {
                    newPoint = tween.playerTwo.position;
                }
            }

            // Relocation happens only when the unit is more than 240 px across or 320 px down from
            // the anchor. Closer off-screen units just keep aggressive false.
            if (u.position.x > newPoint.x + toFixed(240) || u.position.x < newPoint.x - toFixed(240) || u.position.y > newPoint.y + toFixed(320)
                    || u.position.y < newPoint.y - toFixed(320)) {
                // This cast needs a BattleScene controller in any mode once a behavior 18 unit is
                // relocated. Kind 36 is aimed at playerTwo and every other kind at playerOne.
                if (u.behavior == 18) {
                    if (u.kind == 36) {
                        u.target = ((BattleScene) this.controller).playerTwo;
                    } else {
                        u.target = ((BattleScene) this.controller).playerOne;
                    }
                }

                // Retry until the spot is off screen, widening the range every ten misses
                int attempts = 10;
                // Each try picks a spot within plus or minus tx1 and ty1 of the anchor. After ten
                // tries that still land on screen, the range grows by a quarter: 240 becomes 300,
                // then 375. The loop ends only once a try lands off screen, using the plain half
                // size without the wider margin.
                do {
                    int randX = toFixed(random(tx1 << 1) - tx1);
                    int randY = toFixed(random(ty1 << 1) - ty1);
                    u.position.x = newPoint.x + randX;
                    u.position.y = newPoint.y + randY;
                    int newX = fromFixed(u.position.x - this.camera.x);
                    int newY = fromFixed(u.position.y - this.camera.y);
                    u.aggressive = newY + halfHeight > 0 && newY - halfHeight < 320 && newX + halfWidth > 0 && newX - halfWidth < 240;
                    --attempts;
                    if (u.aggressive && attempts == 0) {
                        attempts = 10;
                        tx1 += tx1 >> 2;
                        ty1 += ty1 >> 2;
                    }
                } while (u.aggressive);

                // The trail is collapsed onto the new position so it does not stretch back to
                // where the unit used to be.
                if (u.trail != null) {
                    for (int index = 0; index < u.trail.length; ++index) {
                        u.trail[index].x = u.position.x;
                        u.trail[index].y = u.position.y;
                    }
                }
            }
        }

        // A kind 27 unit with a positive aimAngle stays active while its companion is on screen.
        if (u.kind == 27 && !u.aggressive && u.aimAngle > 0 && u.companion != null && u.companion.aggressive) {
            u.aggressive = true;
        }
    }
}
