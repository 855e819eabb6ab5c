package unnamed;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 extends BaseInputCanvas implements Runnable, FrameListener {
  public GameApp midlet;
  public boolean exitRequested;
  public GameData display2;
  public boolean initialized = false;
  public InputStream resourceStream;
  public int frameCount;
  public MixScreen currentScreen;
  public String levelName;
  public Vector messages, sprites, pendingItems, effects;
  public Font baseFont, buttonLeft, buttonRight, buttonSelect, buttonBack, buttonStart, buttonOptions,
               bottomImage;
  public PageNavigator gameState;
  public boolean animating, chaseActive, redrawPending, soundOn, vibrationOn;
  public MenuScreen2 controller;
  public ItemQueue audioController;
  public int currentState, state, lastInput, mode, level, phase2, bestStreak, cursorPos, phaseTime;
  public Image[] flashImages = new Image[197];
  public boolean paused;
  public int animFrame;
  public String[][] introText, helpText;
  public Image[] images;
  public long currentTime;
  public int frameIndex;
  public int[] rowOffsets, rowCounts, levelBackup, levelData;
  public Point camera;
  public Unit player, activeSprite;
  public int drawFlags, phaseLength, gauge, spawnLimit;
  public String defaultCode;
  public long bonusPoints;

  public final void setState(int newMode) {
    resetState();
    if(mode != newMode) {
      controller.onSoftKey(newMode);
      controller.clearItems();
      controller.ready = true;
      messages.removeAllElements();
      selectLast();

    }
    // The gauge refills only when entering mode 0 or 3 from a mode outside that pair. Switching
    // between 0 and 3 keeps the current value.
    if((newMode == 0 || newMode == 3) && mode != 0 && mode != 3) {
      gauge = 36;

    }
    // mode is assigned only after the checks above, because they compare against the previous
    // mode.
    mode = newMode;
    switch(mode) {
      case 0:
        state = 7;
        startLoading(56);
        break;
      case 1:
        state = 7;
        startLoading(107);
        gameState.buildMenuPage();
        break;
      case 2:
        startLoading(17);
        break;
      case 3:
        state = 6;
        startLoading(33);
        break;
      case 4:
        // ready was set to true above only if the mode changed. Re-entering mode 4 while the
        // controller is not ready keeps it as it is.
        if (controller.ready) {
          controller = null;
          controller = new MenuScreen2(this);
          audioController.releaseAll();
          audioController.queueAction(27, true);
          controller.initLevel();
        }
        if (state != 1) {
          gameState.buildMenuPage();
          gameState.buildSecondaryPage();
          gameState.resetToPage(0);

        }
        break;
    }
    // The secondary page is rebuilt after every mode switch, including modes whose case already
    // built it.
    gameState.buildSecondaryPage();
  }

  // Clears the scene lists and sets up the player board and counters for the given scene.
  public final void prepareScene(int id) {
    chaseActive = false;
    controller.items.removeAllElements();
    pendingItems.removeAllElements();
    messages.removeAllElements();
    effects.removeAllElements();
    activeSprite = null;
    handleEvent(player, 0, 0);
    switch (id) {
      case 0:
        // With no lives left, the board falls back to defaultCode and stats restart from 0.
        // Otherwise the player's saved nickname board is used.
        if (display2.lives == 0){
          loadBoard(player, defaultCode);
          display2.resetStats(0);
        }
        else
          loadBoard(player, display2.nickname);
        levelData = display2.totals;
        break;
      case 1:
        levelData = display2.counters;
        if (display2.difficulty == 0)
          display2.resetStats(1);
        break;
      case 2:
        audioController.releaseAll();
        controller.initLevel();
        resetState();
        gameState.buildMenuPage();
        break;
    }
    // Only scenes 0 and 1 set levelData, so the per-row arrays are rebuilt only for them. Scene 2
    // keeps the arrays from the previous scene.
    if (id == 0 || id == 1) {
      rowCounts = new int[levelData.length];
      rowOffsets = new int[levelData.length];
      levelBackup = new int[levelData.length];
      // levelData is the same array as display2.totals or display2.counters, so edits to it change
      // those stats. levelBackup is a separate copy taken here for later restores.
      System.arraycopy(levelData, 0, levelBackup, 0, levelData.length);
    }
  }

  private void stepLoading() {
    // One case runs per frame as frameCount advances, and the last case calls finishLoading. Any
    // other frame value does nothing.
    switch(frameCount) {
      case 0:
        clearImages();
        break;
      case 1:
        if (controller.ready) {
          controller = null;
          controller = new LevelScreen(this);

        }
        gameState.buildMenuPage();
        loadPhase();
        break;
      case 3:
        level = display2.lives;
        loadLevel();
        loadPhase();
        break;
      case 4:
        controller.initLevel();
        break;
      case 5:
        player.position = new Point(120, 160);
        player.angle = player.targetAngle = 0;
        player.aggressive = true;
        player.removable = false;
        player.target = null;
        player.respawnTimer = 0;
        // This adds to the board's existing size rather than setting it, so the result depends on
        // what loadBoard produced.
        player.size += level;
        player.updateArmOffsets();
        loadPhase();
        animating = false;
        bestStreak = 0;
        camera.x = 0;
        camera.y = 0;
        // totals must have at least six entries.
        cursorPos = display2.totals[5];
        break;
      case 6:
       finishLoading();
       break;
      default:
        break;
    }
  }

  private void stepMenu() {
    switch(frameCount) {
      case 0:
        camera.x = 0;
        camera.y = 0;
        loadPhase();
        messages.removeAllElements();
        activeSprite = null;
        clearImages();
        // All 197 slots of flashImages are cleared so that no images from the previous screen are
        // kept.
        for (int i = 0; i < 197; i++)
          flashImages[i] = null;
        loadPhase();
        break;
      case 1:
        if (controller.ready) {
          controller = null;
          controller = currentScreen = new MixScreen(this);

        }
        loadPhase();
        break;
      case 2:
        currentScreen.loadAssets();
        break;
      case 3:
        currentScreen.setBoard(player);
        loadPhase();
        currentScreen.initLayout();
        loadPhase();
        break;
      case 4:
        finishLoading();
        break;
      default:
        break;
    }
  }

  private void stepOptions() {
    switch(frameCount) {
      case 0:
        if (controller.ready) {
          controller = null;
          controller = new BattleScene(this);

        }
        loadPhase();
        break;
      case 1:
        // This cast needs controller to be a BattleScene by now. Frame 0 swaps one in only when
        // the old controller was ready.
        BattleScene levelScreen = (BattleScene) controller;
        if (introText != null) {
          levelScreen.introLines = new String[2][];
          BattleScene.copyStrings(introText, levelScreen.introLines);
          // Each text block is copied once and then dropped, so a later load does not copy it
          // again.
          introText = null;

        }
        loadPhase();
        if (helpText != null) {
          // helpLines gets 9 rows and introLines gets 2. copyStrings is given these exact sizes.
          levelScreen.helpLines = new String[9][];
          BattleScene.copyStrings(helpText, levelScreen.helpLines);
          helpText = null;

        }
        loadPhase();
        break;
      case 2:
        controller.update();
        loadPhase();
        break;
      case 3:
       finishLoading();
       break;
      default:
        break;
    }
  }

  private void stepGame() {
    switch(frameCount) {
      case 0:
        spawnLimit = -1;
        clearImages();
        break;
      case 1:
        if (controller.ready) {
          controller = null;
          controller = new StageScreen(this);

        } loadPhase();
        break;
      case 2:
        level = display2.difficulty;
        // Every three levels move phase2 up by one, wrapping after 5. For example, level 14 gives
        // 4 and level 18 gives 0.
        phase2 = (level / 3) % 6;
        if (level == 0) {
          loadBoard(player, defaultCode);
          currentScreen = new MixScreen(this);
          currentScreen.setBoard(player);
          currentScreen.randomizeBoard(5);
          // The MixScreen is only needed to randomize the board. It is dropped afterwards so
          // currentScreen stays null in game mode.
          currentScreen = null;
          loadPhase();
          player.flags |= 0x200;
          
          player.attachPart(0, 512, 224, 0);
          player.attachPart(0, 512, 32, 0);
          player.sortParts();
          loadPhase();
          // The generated starter board is stored as playerName, so later levels load this same
          // board instead of randomizing again.
          display2.playerName = encodeBoard(player);
        }
        else 
          loadBoard(player, display2.playerName);
        break;
      case 3:
        handleEvent(player, 7, 0);
        loadPhase();
        player.position = new Point(120, 160);
        player.angle = player.targetAngle = 0;
        player.aggressive = true;
        player.removable = false;
        player.target = null;
        player.respawnTimer = 0;
        player.maxHealth = 17;
        // Health starts below the 17 maximum by the stored score. It is not clamped, so a score
        // above 17 gives negative health.
        player.health = 17 - display2.score;
        // toFixed(1) / 2 is one half in the same scale, so maxSpeed is one and a half times
        // stats[0]. For example, stats[0] of 8.0 gives 12.0.
        player.maxSpeed = player.stats[0] + fixedMultiply(player.stats[0], toFixed(1) / 2);
        player.turnSpeed = 64;
        // bonusPoints holds a time 1000 units after currentTime, not a score.
        bonusPoints = currentTime + 1000L;
        loadPhase();
        break;
      case 4:
        finishLoading();
        break;
      default:
        break;
    }
  }

  private void loadFonts() { 
    int[] palette0 = readPalette(0);
    int[] palette1 = readPalette(1);
    int[] palette2 = readPalette(2);
    int[] palette3 = readPalette(3);
    loadPhase();
    buttonLeft = new Font(11, 86, 
    		"\u00a9\u00b4\u00c1\u00c7\u00c9\u00cd\u00d3\u00d6\u00da\u00dc\u00dd\u00e0\u00e1\u00e2\u00e3\u00e7\u00e9\u00ea\u00ed\u00f1\u00f3\u00f5\u00f6\u00fa\u00fc\u00fd\u0104\u0105\u0106\u0107\u010c\u010d\u010f\u0118\u0119\u011a\u011b\u011e\u011f\u0130\u0131\u0141\u0142\u0143\u0144\u0147\u0148\u0158\u0159\u015a\u015b\u015e\u015f\u0160\u0161\u0165\u016f\u0179\u017a\u017b\u017c\u017d\u017e"
        +  "\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f\u2018\u2019\u201d\u201e\u2026\u2122"
            + "!\"#%&'()*,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
        + "\u00b9\u00b2", 0xFFFFFFFF, palette1);
    // The palette variants share baseFont's glyphs and differ only in palette. baseFont must
    // already be loaded.
    buttonLeft.glyphs = baseFont.glyphs;
    loadPhase();
    buttonRight = new Font(11, 86, 
    		"\u00a9\u00b4\u00c1\u00c7\u00c9\u00cd\u00d3\u00d6\u00da\u00dc\u00dd\u00e0\u00e1\u00e2\u00e3\u00e7\u00e9\u00ea\u00ed\u00f1\u00f3\u00f5\u00f6\u00fa\u00fc\u00fd\u0104\u0105\u0106\u0107\u010c\u010d\u010f\u0118\u0119\u011a\u011b\u011e\u011f\u0130\u0131\u0141\u0142\u0143\u0144\u0147\u0148\u0158\u0159\u015a\u015b\u015e\u015f\u0160\u0161\u0165\u016f\u0179\u017a\u017b\u017c\u017d\u017e"
        +  "\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f\u2018\u2019\u201d\u201e\u2026\u2122"
            + "!\"#%&'()*,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
        + "\u00b9\u00b2", 0xFFFFFFFF, palette2);
    buttonRight.glyphs = baseFont.glyphs;
    loadPhase();
    buttonSelect = new Font(11, 86, 
    		"\u00a9\u00b4\u00c1\u00c7\u00c9\u00cd\u00d3\u00d6\u00da\u00dc\u00dd\u00e0\u00e1\u00e2\u00e3\u00e7\u00e9\u00ea\u00ed\u00f1\u00f3\u00f5\u00f6\u00fa\u00fc\u00fd\u0104\u0105\u0106\u0107\u010c\u010d\u010f\u0118\u0119\u011a\u011b\u011e\u011f\u0130\u0131\u0141\u0142\u0143\u0144\u0147\u0148\u0158\u0159\u015a\u015b\u015e\u015f\u0160\u0161\u0165\u016f\u0179\u017a\u017b\u017c\u017d\u017e"
        +  "\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f\u2018\u2019\u201d\u201e\u2026\u2122"
            + "!\"#%&'()*,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
        + "\u00b9\u00b2", 0xFFFFFFFF, palette3);  
    buttonSelect.glyphs = baseFont.glyphs;
    loadPhase();
    buttonBack = new Font(19, 87, 
    		"\u00a9\u00b4\u00c1\u00c7\u00c9\u00cd\u00d3\u00d6\u00da\u00dc\u00dd\u00e0\u00e1\u00e2\u00e3\u00e7\u00e9\u00ea\u00ed\u00f1\u00f3\u00f5\u00f6\u00fa\u00fc\u00fd\u0104\u0105\u0106\u0107\u010c\u010d\u010f\u0118\u0119\u011a\u011b\u011e\u011f\u0130\u0131\u0141\u0142\u0143\u0144\u0147\u0148\u0158\u0159\u015a\u015b\u015e\u015f\u0160\u0161\u0165\u016f\u0179\u017a\u017b\u017c\u017d\u017e"
        + "\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f\u2018\u2019\u201d\u201e\u2026\u2122"
            + "!\"#%&'()*,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
        + "\u00b9\u00b2", 0xFFFFFFFF);
    buttonStart = new Font(19, 87, 
    		"\u00a9\u00b4\u00c1\u00c7\u00c9\u00cd\u00d3\u00d6\u00da\u00dc\u00dd\u00e0\u00e1\u00e2\u00e3\u00e7\u00e9\u00ea\u00ed\u00f1\u00f3\u00f5\u00f6\u00fa\u00fc\u00fd\u0104\u0105\u0106\u0107\u010c\u010d\u010f\u0118\u0119\u011a\u011b\u011e\u011f\u0130\u0131\u0141\u0142\u0143\u0144\u0147\u0148\u0158\u0159\u015a\u015b\u015e\u015f\u0160\u0161\u0165\u016f\u0179\u017a\u017b\u017c\u017d\u017e"
        + "\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f\u2018\u2019\u201d\u201e\u2026\u2122"
            + "!\"#%&'()*,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
        + "\u00b9\u00b2", 0xFFFFFFFF, palette0);
    loadPhase();
    buttonBack.glyphs = baseFont.glyphs;
    // buttonStart ends up with baseFont's glyphs through buttonBack.
    buttonStart.glyphs = buttonBack.glyphs;
    loadPhase();
    bottomImage = new Font(73, 88, "\u00b4\u00c1\u00c3\u00c7\u00c9\u00cd\u00d3\u00da\u00dd\u0104\u0106\u010c\u0118\u011a\u011e\u0130" + "\ufefc\u0141\u0143\u0147\u0158\u015e\u0160\u0179\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042b\u042c\u042d\u042e\u042f" 
        + "!\"%'(),-.0123456789:ABCDEFGHIJKLMNOPQRSTUVWYZ", 0, palette0);
    // bottomImage borrows glyphs from buttonOptions, so buttonOptions must be loaded before this
    // runs.
    bottomImage.glyphs = buttonOptions.glyphs;
    bottomImage.spacing += 3;
    loadPhase();
  }
  
  public final void pause() {
    // Pausing happens only in states outside this list, and only when state matches currentState.
    // This stops a pause during a state change.
    if (state != 4 && state != 1 &&
        state != 0 && state != 2 &&
        state != 3 && state != 10 &&
        state != 13 && state != 12 &&
        state != 11 && state == currentState) {
      // The state is saved so resume can restore it.
      lastInput = currentState;
      audioController.deselectAll();
      if (state != 13) {
        paused = true;
        gameState.resetToPage(5);
      }
    }
  }

  public final void resume() {
    // A saved state of 4 resumes as state 5 rather than 4.
    if (lastInput == 4)
      state = 5;
    else
      state = lastInput;
    paused = false;
    // Audio stays deselected on resume while in mode 3.
    if (mode != 3)
       audioController.reselectAll();
  }

  public final Image loadImage(String key) {
      return renderImage(key, 42, 28, 0, false);
  }

  private Image renderImage(String key, int w, int h, int frame, boolean inactive) {
    Unit sprite = new Unit(this, 36, 0, 0);
    loadBoard(sprite, key);
    int padding = 4;
    if (inactive) {
      // Inactive images use a fixed small board size and a padding of 1.
      sprite.size = 4;
      padding = 1;
    }
    // The padding comes off both sides. For example, loadImage's 42x28 becomes a 38x24 image,
    // drawn from offset (-19, -12).
    w -= padding;
    h -= padding;
    Image image = Image.createImage(w, h);
    Graphics offscreen = image.getGraphics();
    offscreen.setColor(0);
    offscreen.fillRect(0, 0, w, h);
    // draw the board centred on the black image
    Point position = new Point(-(w >> 1), -(h >> 1));
    sprite.targetAngle = frame;
    sprite.drawParts(offscreen, position);
    // Called after drawing, once the temporary board is no longer needed.
    handleEvent(sprite, 3, 0);
    return image;
  }

  public final void releaseImages() {
    images = null;
  }

  public final void shutdown() {
    audioController.releaseAll();
    GameApp.shutdownGame();
  }
}
