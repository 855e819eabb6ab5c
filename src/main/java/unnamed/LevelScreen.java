/*
 * LevelScreen runs the in-level screen on top of MenuScreen2: it turns key input into player
 * steering and abilities, draws the background meters, the foreground effects and the level intro
 * strip, and drives the menu pages 12, 22, 23 and 24 that it builds in initButtons. All state is
 * shared through super.game and its display2 data object, so each handler reads and writes the
 * same player, timers and counters. Transition 7 must run before paintHud, because it loads
 * stepImages, arrowImage, timerBar and slideOffset and fills tileRows through loadLevelTable.
 * paintOverlay, canLeave and tickCooldown then walk tileRows or the bonus sequence through
 * game.pendingIndex. onSoftKey and onStateChange drop the loaded images again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelScreen extends MenuScreen2 {
  /**
   * Last key-state mask within 0x1ef1e that onPress saw; onPress compares it with keyCode to match
   * a press to its release.
   */
  public int heldKey;
  /**
   * Set to currentTime + 800 on each such press; a matching keyCode seen before this time starts
   * the ability timers.
   */
  public long holdUntil;
  public Sprite2 keySprite;
  public Sprite2 cursorSprite;
  public Sprite2 bannerSprite;
  public SpriteStrip timerBar;
  public Image arrowImage;
  /**
   * Kept in 0..255 and moved by 85 per paintBackground call, so a full fade in or out takes three
   * frames (0, 85, 170, 255).
   */
  public int fadeAlpha;
  /**
   * Holds three or four images, loaded on transition 7; null until then and after onSoftKey or a
   * state-7 change.
   */
  public Image[] stepImages;
  /**
   * Offset of the step strip; paintHud reads it through fromFixed and advances it with step() on
   * every frame.
   */
  public Point slideOffset;

  public LevelScreen(GameCanvas2 game) {
    super(game);
    // Page range for this screen, set before any page is built.
    firstIndex = 22;
    lastIndex = 25;
    // The banner is loaded here and may be dropped later by onSoftKey; paintBackground reloads it
    // when it is needed.
    loadBanner();
    cursorSprite = new Sprite2(41, 91);
    // Same frame ids as cursorSprite, drawn with palette 15 from the game.
    keySprite = new Sprite2(41, 91, game.readPalette(15));
    // Fills controller.pages 12, 22, 23 and 24, which the handlers below index directly.
    initButtons();
  }

  public final void handleEvent(int keyState, int menuKind) {
    // Bits 0x20000 or 0x1020 form the confirm group handled in the else branch; bits 0x40000 or
    // 0x40 form the step group; with neither set, the event goes to the base class unchanged.
    if ((keyState & 0x20000) == 0 && (keyState & 0x1020) == 0) {
      if ((keyState & 0x40000) == 0 && (keyState & 0x40) == 0)
        super.handleEvent(keyState, menuKind);
      else
        switch (menuKind) {
        default:
          super.handleEvent(keyState, menuKind);
          return;
        case 24:
          controller.goBack();
          return;
        case 12:
          // On page 12 a right soft key of 4 means back; only bit 0x40 then sets state 4, and with
          // just 0x40000 the break ends the call with no action.
          if (controller.currentPage.rightSoftKey == 4) {
            controller.goBack();
            return;
          }
          if ((keyState & 0x40) != 0) {
            super.game.setState(4);
            return;
          }
          break;
        case 22:
          if ((keyState & 0x40) != 0) {
            // game.phase counts the steps through page 22; reaching 2 leaves the screen: state 3
            // when hasSound is set, state 12 (assigned directly, without setState) in bonus mode,
            // otherwise state 0.
            if (++super.game.phase >= 2) {
              if (super.game.display2.hasSound)
                super.game.setState(3);
              else if (super.game.bonusEnabled)
                super.game.state = 12;
              else
                super.game.setState(0);
              return;
            }
            // Any page after the first shows right soft key 4.
            controller.pages[22].rightSoftKey = 4;
          } else {
            // Stepping back clamps phase at 0, and the right key reads 6 only on phase 0; for
            // example phase 1 goes to 0 and the key becomes 6.
            if (--super.game.phase < 0)
              super.game.phase = 0;
            controller.pages[22].rightSoftKey = (short) (super.game.phase != 0 ? 4 : 6);
          }
          return;
        }
    } else {
      // On a page in mode 9, keys with bit 0x1000 are passed on as typed input instead of a menu
      // action.
      if (controller.currentPage.mode == 9 && (keyState & 0x1000) != 0) {
        controller.currentPage.handleKeyInput(keyState);
        return;
      }

      switch (menuKind) {
      default:
        super.handleEvent(keyState, menuKind);
        return;

      case 24:
        super.game.setState(4);
        return;

      case 12:
        // Only a page 12 showing right key 6 opens page 24, which then gets soft keys 3 and 4.
        if (controller.currentPage.rightSoftKey == 6) {
          controller.showPage(24);
          controller.currentPage.leftSoftKey = 3;
          controller.currentPage.rightSoftKey = 4;
        }
        return;

      case 22:
        // Preferences are saved on every confirm on page 22, before phase advances.
        super.game.display2.savePrefs();
        if (++super.game.phase >= 2) {
          if (super.game.display2.hasSound) {
            super.game.setState(3);
          } else if (super.game.bonusEnabled) {
            super.game.state = 12;
          } else {
            super.game.setState(0);
          }
        } else {
          controller.pages[22].rightSoftKey = 4;
        }
        return;

      case 23:
        // The text typed on page 23 is trimmed and stored both as profileName and in highNames at
        // rankIndex, which canLeave or tickCooldown set from insertScore.
        super.game.display2.profileName = new String(controller.pages[23].inputBuffers[0]).trim();
        GameData gameData;
        (gameData = super.game.display2).highNames[super.game.rankIndex] = gameData.profileName;
        super.game.display2.saveStats();
        super.game.display2.savePrefs();
        controller.showPage(12);
        controller.currentPage.leftSoftKey = 5;
        controller.currentPage.rightSoftKey = 6;
        return;
      }
    }
  }

  public final void onStateChange(int state) {
    super.onStateChange(state);
    // Images are freed on state 7 unless the game state is 4, in which case they are kept.
    if (state == 7 && super.game.state != 4) {
      stepImages = null;
      timerBar = null;
      arrowImage = null;
    }
  }

  public final void onTransition(int type) {
    super.onTransition(type);
    switch (type) {
    case 5:
      // The first matching flag wins, in the order 4, 0x20, 0x100, 0x800. With none set,
      // leftSoftKey is left unchanged.
      overlay.queueAction(28 + super.game.phase2, true);
      if ((super.game.player.flags & 4) != 0)
        controller.currentPage.leftSoftKey = 7;
      else if ((super.game.player.flags & 0x20) != 0)
        controller.currentPage.leftSoftKey = 8;
      else if ((super.game.player.flags & 0x100) != 0)
        controller.currentPage.leftSoftKey = 9;
      else if ((super.game.player.flags & 0x800) != 0)
        controller.currentPage.leftSoftKey = 10;
      break;
    case 7:
      if (stepImages == null) {
        int count = 3;
        int offset = -1;
        // When phase2 is above 0 and level is a multiple of 3, a fourth image is loaded ahead of
        // the usual three; for example with phase2 1 and level 3, the ids are 81, 82, 83 and 84,
        // and with level 1 they are 82, 83 and 84.
        if (super.game.phase2 > 0 && super.game.level % 3 == 0) {
          count++;
          offset--;
        }
        stepImages = new Image[count];
        for (int step = 0; step < count; step++)
          stepImages[step] = GameCanvas2.loadSporeImage(82 + super.game.phase2 + offset++);

        arrowImage = GameCanvas2.loadSporeImage(89);
        timerBar = new SpriteStrip(90, 3);
        timerBar.intervalMs = 100;
        // (320 - height) >> 1 centres the strip vertically on the 320-pixel screen, because the
        // shift binds after the subtraction.
        slideOffset = new Point(0, 320 - stepImages[0].getHeight() >> 1);
        if (super.game.phase2 > 0 && super.game.level % 3 == 0)
          slideOffset.moveTo(-stepImages[0].getWidth(), 320 - stepImages[0].getHeight() >> 1, 12);
        // Must follow the image loading, because paintOverlay and canLeave read the tileRows it
        // fills.
        loadLevelTable();
      }
      break;
    case 10:
      super.game.nearestAny = null;
      super.game.sprites.removeAllElements();
      super.game.selectLast();
      GameData gameData;
      (gameData = super.game.display2).addStat(4, (int)super.game.currentTime, -1);
      // The first spawn in onExit is due 1200 ms from now, and spawnCount caps spawns at two.
      super.game.elapsedTime = GameCanvas2.frameTime + 1200L;
      super.game.spawnCount = 0;
      // after the last level the game restarts in bonus mode
      if (super.game.level + 1 == 18) {
        // canLeave walks this list through pendingIndex while the state is 12; it has two entries
        // with vibration and three without.
        if (super.game.display2.hasVibration)
          super.game.sequenceIndices = (new short[] {
              126, 127
          });
        else
          super.game.sequenceIndices = (new short[] {
              126, 120, 127
          });
        super.game.bonusEnabled = true;
        super.game.chaseActive = false;
        gameData = super.game.display2;
        // Phase, level and lives all go back to zero before the bonus run starts.
        super.game.phase2 = 0;
        super.game.level = 0;
        gameData.lives = 0;
        super.game.display2.hasVibration = true;
        controller.buildTitlePage();
        String s = super.game.display2.nickname;
        // nickname is read as six rows of ten characters into page 24, so it needs at least 60
        // characters or charAt throws.
        for (int row = 0; row < 6; row++) {
          controller.pages[24].inputBuffers[row] = new char[10];
          for (int col = 0; col < 10; col++)
            controller.pages[24].inputBuffers[row][col] = s.charAt(row * 10 + col);

        }

        super.game.startLevel(0);
        // The nickname is added with a zero score only once; a name already in nameList is skipped
        // and nothing is saved.
        if (!super.game.nameList.contains(s)) {
          super.game.nameList.addElement(s);
          super.game.nameScores.addElement(new Integer(0));
          super.game.display2.saveCells();
        }
      }
      // Each row count is the gain since the last backup (for example levelData 12 with backup 8
      // gives 4), except row 2, which takes bestStreak; the backup is then refreshed so the next
      // level counts from here.
      for (int j = 0; j < super.game.levelData.length; j++) {
        if (j == 2)
          super.game.rowCounts[j] = super.game.bestStreak;
        else
          super.game.rowCounts[j] = super.game.levelData[j] - super.game.levelBackup[j];
        super.game.rowOffsets[j] = 0;
        super.game.levelBackup[j] = super.game.levelData[j];
      }

      if (super.game.bonusEnabled) {
        if (GameApp.demoMode)
          super.game.display2.speed = 1;
        else
          super.game.display2.speed = 5;
        super.game.centerText = super.game.strings[102];
      } else {
        // hasSound becomes true in phase 0 or when the next level number is a multiple of 3, which
        // later makes handleEvent choose state 3.
        if (super.game.phase2 == 0 || (super.game.level + 1) % 3 == 0)
          super.game.display2.hasSound = true;
        // Stores the one-based level number.
        super.game.display2.lives = super.game.level + 1;
        if (GameApp.demoMode)
          super.game.centerText = (new StringBuffer()).append(super.game.strings[172]).append(super.game.strings[14]).toString();
        else {
          // Outside demo mode stats are saved here and again below, so they are saved twice.
          super.game.display2.saveStats();
          super.game.centerText = (new StringBuffer()).append(super.game.strings[13]).append(Integer.toString(super.game.level + 1)).append(super.game.strings[14]).toString();
        }
      }
      super.game.display2.saveStats();
      super.game.display2.savePrefs();
      break;
    }
  }

  public final void initLevel() {
    super.game.sprites.removeAllElements();
    super.game.clearImages();
    // The camera is offset by half of the 240 by 320 screen in fixed-point units, which centres
    // the player.
    super.game.player.position = new Point(120, 160);
    super.game.camera.x = super.game.player.position.x - GameCanvas2.toFixed(120);
    super.game.camera.y = super.game.player.position.y - GameCanvas2.toFixed(160);
    super.game.activeSprite = super.game.player;
    // Each of the 38 unit kinds takes its count for this level from tileData; a zero or negative
    // count spawns nothing.
    for (int i = 0; i < 38; i++) {
      int tileCount;
      if ((tileCount = super.game.tileData[i][super.game.level]) > 0 && i != 27) {
        // Positive counts other than kind 27 are scaled through fromFixed(count * 550) and kept at
        // least 1; kind 27 keeps its raw count.
        tileCount = Math.max(1, GameCanvas2.fromFixed(tileCount * 550));
      }
      for (int j = 0; j < tileCount; j++) {
        Unit unit;
        (unit = new Unit(super.game, i, super.game.randomBelow(super.game.mapWidth), super.game.randomBelow(super.game.mapHeight))).angle = unit.targetAngle = super.game.randomBelow(256);
        unit.speed = 2;
        super.game.sprites.addElement(unit);
        super.game.placeSprite(unit);
        if (unit.aggressive) {
          // push aggressive units half a map away from the player
          int angle;
          angle = GameCanvas2.angleBetween(super.game.player.position, unit.position);
          // sin is used for x and cos for y, matching angleBetween's convention elsewhere in the
          // game.
          unit.position.x += (super.game.mapWidth >> 1) * GameCanvas2.sinFixed(angle);
          unit.position.y += (super.game.mapHeight >> 1) * GameCanvas2.cosFixed(angle);
          if ((unit.flags & 0x40) != 0) {
            // Units with flag 0x40 have every trail point moved to the new position, so the trail
            // does not stretch from the old spot.
            for (int k = 0; k < unit.trail.length; k++) {
              unit.trail[k].x = unit.position.x;
              unit.trail[k].y = unit.position.y;
            }

          }
        }
      }

      // This call sits inside the kind loop, so it runs once for each kind.
      super.game.loadPhase();
    }

  }

  public final void onPress(int keyState, int keyCode) {
    if ((keyState & 0x1ef1e) != 0) {
      if (keyState != heldKey)
        heldKey = keyState;
      holdUntil = super.game.currentTime + 800L;
    }
    // releasing the held key within 800 ms starts ability timers 6 and 7
    if ((keyCode & 0x1ef1e) != 0 && keyCode == heldKey) {
      heldKey = keyCode;
      if (holdUntil > super.game.currentTime) {
        // Flag 1 enables timer 6 and resets the player's HUD frame; flag 2 enables timer 7; each
        // runs for 1500 ms and only starts again once it has expired.
        if ((super.game.player.flags & 1) != 0 && super.game.player.timers[6] < super.game.currentTime) {
          super.game.player.timers[6] = super.game.currentTime + 1500L;
          super.game.hudSprites[super.game.player.variant].frame = 0;
        }
        if ((super.game.player.flags & 2) != 0 && super.game.player.timers[7] < super.game.currentTime)
          super.game.player.timers[7] = super.game.currentTime + 1500L;
      }
    }
    // While a reverse turn is pending, each call only steps the angle.
    if (super.game.player.hasDesiredAngle) {
      super.game.stepAngle();
      return;
    }
    if (super.game.chaseActive)
      return;
    // Normal steering runs only when timers 3 and 5 have both expired; a running timer 3 leads to
    // the tap-out branch, and a running timer 5 leads to the random wobble.
    if (super.game.player.timers[3] <= super.game.currentTime && super.game.player.timers[5] <= super.game.currentTime) {
      boolean steeringLocked = super.game.player.hasActiveFlag(32);
      // A press clears exitRequested and marks dirty; the matching keyCode below turns dirty into
      // exitRequested, so a full press-and-release arms the lock-on.
      if ((keyState & 0x1020) != 0) {
        super.game.exitRequested = false;
        super.game.dirty = true;
      }
      // A weapon fires only once actionTime has passed; each ability branch in fireWeapon pushes
      // actionTime 10 s ahead.
      if (((keyState & 0x20000) != 0 || (keyState & 0x80) != 0) && super.game.player.actionTime < super.game.currentTime)
        fireWeapon();
      if ((keyCode & 0x1020) != 0) {
        if (super.game.dirty)
          super.game.exitRequested = true;
        if (steeringLocked)
          super.game.player.active = false;
      }
      // The player locks onto nearestEnemy only when it is larger, and it keeps an existing
      // target.
      if (super.game.exitRequested && super.game.nearestEnemy != null
          && super.game.player.size > super.game.nearestEnemy.size) {
        if (super.game.player.target == null)
          super.game.player.target = super.game.nearestEnemy;
        int targetAngle = GameCanvas2.angleBetween(super.game.player.position, super.game.player.target.position);
        // Flag 0x80 snaps straight to the target; otherwise speed doubles only within a quarter
        // turn (64) of it, for example angle 10 and target 250 give (10 - 250) & 0xff = 16, which
        // boosts.
        if ((super.game.player.flags & 0x80) != 0) {
          super.game.player.targetAngle = targetAngle;
          super.game.player.angle = targetAngle;
          super.game.player.speed = super.game.player.maxSpeed << 1;
        } else if ((0xff & (super.game.player.angle - targetAngle)) < 64
            || (0xff & (super.game.player.angle - targetAngle)) > 192)
          super.game.player.speed = super.game.player.maxSpeed << 1;
        else
          super.game.player.decelerate();
        // A 2 s alert starts only if none is running and the key was armed; chaseUntil copies it,
        // and paintBackground ends the chase once it expires.
        if (super.game.alertUntil < super.game.currentTime && super.game.dirty)
          super.game.alertUntil = super.game.currentTime + 2000L;
        super.game.chaseUntil = super.game.alertUntil;
        super.game.dirty = false;
      }
      if (!steeringLocked) {
        int direction = super.game.getDirection(super.game.player.angle);
        if (super.game.player.timers[0] > super.game.currentTime) {
          // reversed controls
          if ((keyCode & 0x808) != 0 || (keyCode & 0x2010) != 0 || (keyCode & 0x202) != 0
              || (keyCode & 0x8004) != 0 || (keyCode & 0x100) != 0 || (keyCode & 0x400) != 0
              || (keyCode & 0x4000) != 0 || (keyCode & 0x10000) != 0)
            direction = 0xff & direction - 128;
        } else if (super.game.player.angle == (0xff & direction - 128)) {
          super.game.player.hasDesiredAngle = true;
          super.game.player.desiredAngle = direction;
          super.game.player.cycle = super.game.player.speed;
          super.game.player.speed = 0;
        }
        if (super.game.player.angle != direction) {
          int diff;
          // The turn takes the shorter way; for example angle 10, direction 250 and turnSpeed 4
          // give diff -240, and -240 & 0xff = 16 < 128, so the angle drops to 6.
          if (Math.abs(diff = super.game.player.angle - direction) <= super.game.player.turnSpeed)
            super.game.player.angle = direction;
          else if ((0xff & diff) < 128)
            super.game.player.angle -= super.game.player.turnSpeed;
          else
            super.game.player.angle += super.game.player.turnSpeed;
          super.game.player.angle = 0xff & super.game.player.angle;
        }
        // A direction key in keyCode cancels any chase and target, then turns toward the heading
        // three times in one call.
        if ((keyCode & 0x1ef1e) != 0) {
          super.game.chaseUntil = 0L;
          super.game.player.target = null;
          super.game.player.turnTowardHeading();
          super.game.player.turnTowardHeading();
          super.game.player.turnTowardHeading();
          return;
        }
        // Speed decays by 0.96 per call (toFixed(960) / 1000), but not below 2, unless a chase is
        // running or the player is fleeing.
        if (super.game.player.speed > 2 && super.game.chaseUntil < super.game.currentTime && !super.game.player.fleeing) {
          super.game.player.speed = Math.max(
              GameCanvas2.fixedMultiply(super.game.player.speed, GameCanvas2.toFixed(960) / 1000), 2);
          return;
        }
      }
    } else if (super.game.player.timers[3] > super.game.currentTime) {
      // Each tap while timer 3 runs marks the tutorial done, cuts 200 ms off the timer and shakes
      // the angle and position by randomBelow(10) - 4; it also vibrates when musicOn is set.
      if ((keyState & 0x1020) != 0) {
        super.game.display2.tutorialDone = true;
        super.game.hideUntil = 0L;
        super.game.player.timers[3] -= 200L;
        super.game.player.angle = 0xff & super.game.player.angle + (super.game.randomBelow(10) - 4);
        super.game.player.position.x += GameCanvas2.toFixed(super.game.randomBelow(10) - 4);
        super.game.player.position.y += GameCanvas2.toFixed(super.game.randomBelow(10) - 4);
        if (super.game.display2.musicOn) {
          super.game.display.vibrate(150);
          return;
        }
      }
    } else if (super.game.player.timers[5] > super.game.currentTime && (super.game.frameCounter & 1) == 0) {
      // The wobble runs on even frames only, turning both angles by randomBelow(64) - 32.
      super.game.player.targetAngle = 0xff & super.game.player.targetAngle + (super.game.randomBelow(64) - 32);
      super.game.player.angle = 0xff & super.game.player.angle + (super.game.randomBelow(64) - 32);
    }
  }

  private void initButtons() {
    // Page 22 is the one handleEvent steps through with game.phase; pages 12 and 23 are shown at
    // the end of the bonus run, and page 24 gets the nickname rows from transition 10.
    controller.pages[22] = new ListScreen(super.game, (short)50, new short[] {
      71, 72, 73, 74, 130, 131
    }, (short)5, (short)6, 4);
    controller.pages[12] = new ListScreen(super.game, (short)132, new short[10], (short)5, (short)4, 7);
    controller.pages[23] = new ListScreen(super.game, (short)142, new short[] {
      144, 0
    }, (short)3, (short)6, 9);
    // Page 23 takes the typed name in its input buffer 0, which canLeave prefills with
    // profileName.
    controller.pages[23].setTitleIndex((short)143);
    controller.pages[24] = new ListScreen(super.game, (short)0, (short)5, (short)6, 6);
    controller.pages[24].imageSpecs = new short[1][];
    controller.pages[24].imageSpecs[0] = (new short[] {
      64, 1
    });
  }

  public final void setColors(int[] colors) {
    loadResources(colors);
  }

  public final void onHide() {
    // The same damageTable[1][3] threshold is the zero point of the size meter; at or below it the
    // state becomes 11, after a 300 ms vibration when musicOn is set.
    if (super.game.player.size <= super.game.damageTable[1][3]) {
      if (super.game.display2.musicOn)
        super.game.display.vibrate(300);
      super.game.state = 11;
    }
  }

  public final void onEnter() {
    super.game.renderLayers(super.game.graphics, 390);
  }

  public final void onExit() {
    // While bonusUntil is still ahead, units spawn and move; afterwards the scene keeps rendering
    // only if display2.active is set and overlay item 24 has a nonzero state, and only for up to
    // 2800 ms past bonusUntil.
    if (super.game.bonusUntil < GameCanvas2.frameTime)
      if (super.game.display2.active && (!super.game.display2.active || overlay.items[24].state != 0)
          && super.game.bonusUntil >= GameCanvas2.frameTime - 2800L)
        super.game.renderLayers(super.game.graphics, 16902);
      else {
        // Page 22 is reset to phase 0 with right key 6, which matches handleEvent's rule for the
        // first page.
        controller.resetToPage(22);
        controller.pages[22].rightSoftKey = 6;
        super.game.phase = 0;
        if (super.game.rowCounts[5] > 0)
          overlay.queueItem(25);
      }
    else {
      // Spawns come 1200 ms apart, counted from the elapsedTime set on transition 10, at an x
      // offset of randomBelow(240) - 120 and a y offset of randomBelow(80) above the active
      // sprite.
      if (super.game.elapsedTime < GameCanvas2.frameTime && super.game.spawnCount < 2) {
        super.game.elapsedTime += 1200L;
        super.game.spawnCount++;
        int offsetX = super.game.randomBelow(240) - 120;
        int offsetY = super.game.randomBelow(80);
        Unit unit;
        (unit = new Unit(super.game, 50, GameCanvas2.fromFixed(super.game.activeSprite.position.x) + offsetX, GameCanvas2.fromFixed(super.game.activeSprite.position.y) - offsetY)).spawnRing(16, super.game.randomBelow(11));
      }
      // Every sprite turns, updates one step and is placed again on each call.
      for (int j = 0; j < super.game.sprites.size(); j++) {
        Unit unit;
        (unit = (Unit)super.game.sprites.elementAt(j)).turnTowardHeading();
        unit.update(1);
        super.game.placeSprite(unit);
      }

      super.game.renderLayers(super.game.graphics, 16902);
    }
  }

  public final void paintBackground(Graphics g) {
    int highlight = 0;
    // During an alert the bar is highlighted when frameCount4 is positive; once the alert has
    // expired, a running chase ends, the target is dropped and speed halves.
    if (super.game.alertUntil > super.game.currentTime) {
      if (super.game.frameCount4 > 0)
        highlight = 1;
    } else {
      if (super.game.chaseUntil > super.game.currentTime) {
        super.game.chaseUntil = 0L;
        super.game.player.target = null;
        super.game.player.speed >>= 1;
      }
      super.game.exitRequested = false;
      super.game.frameCount4 = 0;
    }
    g.drawImage(super.leftImage, 0, 0, 20);
    // Only on levels where level % 3 is 2 does the meter frame move once per interval: it goes up
    // when it equals 2 and down otherwise.
    if (super.game.level % 3 == 2 && super.meter.lastFrameTime < super.game.currentTime) {
      super.meter.frame += super.meter.frame == super.game.level % 3 ? 1 : -1;
      super.meter.lastFrameTime = super.game.currentTime + super.meter.intervalMs;
    }
    super.meter.drawFrameAligned(g, 0, 0, super.meter.frame, 20);
    // The percent is capped at 100; for example 30 of a limit of 60 gives 50.
    paintProgress(g, Math.min(super.game.frameCount3 * 100 / FrameListener.levelLimits[super.game.level], 100));
    if (highlight != 0 || fadeAlpha > 0) {
      g.setClip(barLeft, 0, barWidth, 320);
      int x = barLeft;
      if (highlight != 0)
        fadeAlpha = Math.min(fadeAlpha + 85, 255);
      else
        fadeAlpha = Math.max(fadeAlpha - 85, 0);
      // The cursor image is tiled across the bar from barLeft to barRight, and is drawn at least
      // once.
      do
        g.drawImage(cursorImage, x, 2 + (stripe.frameHeight >> 1), 6);
      while ((x += cursorImage.getWidth()) < barRight);
    }
    g.setClip(0, 0, 240, 320);
    // size meter: up to five cells, the last one partly filled
    // Percent of the way from the threshold damageTable[1][3] up to size 65, turned into whole
    // cells by integer division. For example, 50 percent gives 250 / 100 = 2 cells and 100 percent
    // gives 5. A size below the threshold gives a negative count, so no cell is drawn and cell
    // stays 0.
    int fullCells = GameCanvas2.fromFixed(GameCanvas2.toFixed(super.game.player.size - super.game.damageTable[1][3]) / (65 - super.game.damageTable[1][3]) * 100) * 5 / 100;
    int cell;
    for (cell = 0; cell < fullCells; cell++)
      g.drawImage(stripImage, 240 - (stripImage.getWidth() - 1) * cell - 3, endImage.getHeight() >> 1, 10);

    int partialPercent;
    // The partial cell shows coins as a percent of size and is clipped to its right part; for
    // example a 20-pixel strip at 50 percent gives min(17, 10) = 10 pixels.
    if (fullCells < 5 && (partialPercent = GameCanvas2.fromFixed(GameCanvas2.toFixed(super.game.coins) / super.game.player.size * 100)) > 0) {
      int partialWidth = Math.min(stripImage.getWidth() - 3, partialPercent * stripImage.getWidth() / 100);
      int cellX = 240 - (stripImage.getWidth() - 1) * cell - 3;
      g.setClip(cellX - partialWidth, 0, partialWidth, 320);
      g.drawImage(stripImage, cellX, endImage.getHeight() >> 1, 10);
      g.setClip(0, 0, 240, 320);
    }
    // The banner is drawn bottom-centred while hideUntil is ahead.
    if (super.game.hideUntil > super.game.currentTime) {
      if (bannerSprite == null)
        loadBanner();
      bannerSprite.draw(g, 120, 320, bannerSprite.frame, 0, 33);
      bannerSprite.update(super.game.currentTime);
    }
  }

  public final void paintForeground(Graphics g) {
    for (int i = 0; i < items.size(); i++) {
      Sprite2 sprite2;
      // Item positions are world coordinates; subtracting the camera gives screen pixels, and
      // anchor 3 centres the frame.
      int screenX = GameCanvas2.fromFixed((sprite2 = (Sprite2)items.elementAt(i)).position.x - super.game.camera.x);
      int screenY;
      sprite2.draw(g, screenX, screenY = GameCanvas2.fromFixed(sprite2.position.y - super.game.camera.y), sprite2.frame - 1, 0, 3);
      // When the active sprite's centre falls inside an icon-sheet item's box, startTime is reset
      // and frameCount2 rises by 19, capped at 255.
      if (sprite2.key.equals(super.game.iconSheet)) {
        int activeX = GameCanvas2.fromFixed(super.game.activeSprite.position.x - super.game.camera.x);
        int activeY = GameCanvas2.fromFixed(super.game.activeSprite.position.y - super.game.camera.y);
        if (activeX >= screenX - (sprite2.width >> 1) && activeX <= screenX + (sprite2.width >> 1) && activeY >= screenY - (
        sprite2.height >> 1) && activeY <= screenY + (sprite2.height >> 1)) {
          super.game.startTime = super.game.currentTime;
          super.game.frameCount2 = Math.min(super.game.frameCount2 + 19, 255);
        }
      }
      // An item is removed once its frame passes frameCount; i-- keeps the next element from being
      // skipped.
      if (super.game.currentTime - sprite2.lastFrameTime > sprite2.frameDelay) {
        if (++sprite2.frame > sprite2.frameCount)
          items.removeElementAt(i--);
        sprite2.lastFrameTime = super.game.currentTime;
      }
    }

  }

  /** onSoftKey drops the banner, so paintBackground loads it again when it is next shown. */
  private void loadBanner() {
    bannerSprite = new Sprite2(170, 89);
    bannerSprite.frameDelay = 250;
    bannerSprite.animMode = 3;
  }

  public final void onSoftKey(int label) {
    stepImages = null;
    timerBar = null;
    arrowImage = null;
    super.meter = null;
    bannerSprite = null;
    // Stats are reloaded for every label except 3.
    if (label != 3) {
      super.game.display2.loadStats();
    }
  }

  private void fireWeapon() {
    // Flag 0x800 is checked first, then 4, 0x100 and 0x20; only the first set flag acts.
    if ((super.game.player.flags & 0x800) != 0) {
      super.game.player.active = true;
      super.game.player.actionTime = super.game.currentTime + 10000L;
      overlay.queueItem(19);
      int size = super.game.sprites.size();
      for (int k = 0; k < size; k++) {
        Unit unit;
        // Units with behavior 1 turn to face and target the player; units with behavior 7 that are
        // inactive are woken now.
        if ((unit = (Unit)super.game.sprites.elementAt(k)).behavior == 1) {
          unit.target = super.game.player;
          unit.angle = unit.targetAngle = GameCanvas2.angleBetween(unit.position, super.game.player.position);
        } else if (unit.behavior == 7 && !unit.active) {
          unit.active = true;
          unit.actionTime = super.game.currentTime;
        }
      }

    } else {
      if ((super.game.player.flags & 4) != 0) {
        Unit source = super.game.player;
        int radius = 100;
        int power = 2;
        super.game.effects.removeAllElements();
        Unit unit;
        // chain from unit to unit, shrinking the search radius each step
        while ((unit = super.game.findNearest(source, radius * radius, 33)) != null) {
          super.game.effects.addElement(unit.position);
          unit.setTimer(1, 3000);
          unit.takeHit(power);
          source = unit;
          radius -= 5;
          power <<= 1;
          if (radius <= 0)
            break;
        }

        if (super.game.effects.size() > 0) {
          // The player position is put at the front, so the effects list runs as a path from the
          // player through each unit hit.
          super.game.effects.insertElementAt(super.game.player.position, 0);
          super.game.messageUntil = super.game.currentTime + 1000L;
          overlay.queueItem(16);
        }
        // The 10 s cooldown applies even when no unit was hit.
        super.game.player.actionTime = super.game.currentTime + 10000L;
        super.game.dartSprites[super.game.player.variant].animMode = 0;
        super.game.fxSprite.frame = 0;
        super.game.fxSprite.setRange(0, super.game.fxSprite.idleFrame);
        return;
      }
      if ((super.game.player.flags & 0x100) != 0) {
        // The freeze lasts 6 s, with the usual 10 s cooldown.
        super.game.freezeUntil = super.game.currentTime + 6000L;
        super.game.player.actionTime = super.game.currentTime + 10000L;
        overlay.queueItem(20);
        return;
      }
      if ((super.game.player.flags & 0x20) != 0) {
        super.game.player.active = true;
        super.game.player.actionTime = super.game.currentTime + 10000L;
        super.game.player.range = 3;
        super.game.player.updateArmOffsets();
        overlay.queueItem(9);
      }
    }
  }

  private void loadLevelTable() {
    // tileRows[0] holds string indices for paintOverlay, and tileRows[1] holds the kinds that
    // canLeave passes to selectByKind, paired by position.
    switch (super.game.level) {
    case 0:
      tileRows[0] = (new short[] {
        109, 103, 104
      });
      tileRows[1] = (new short[] {
        0, 1, 1
      });
      break;

    case 1:
      tileRows[0] = (new short[] {
        107, 108, 105, 106
      });
      tileRows[1] = (new short[] {
        2, 2, 1, 1
      });
      break;

    case 2:
      // In demo mode level 2 shows a combined list of seven hints instead of two.
      if (GameApp.demoMode) {
        tileRows[0] = (new short[] {
          109, 103, 104, 107, 105, 112, 113
        });
        tileRows[1] = (new short[] {
          0, 1, 1, 2, 1, 24, 13
        });
      } else {
        tileRows[0] = (new short[] {
          112, 113
        });
        tileRows[1] = (new short[] {
          24, 13
        });
      }
      break;

    case 5:
      tileRows[0] = (new short[] {
        110
      });
      tileRows[1] = (new short[] {
        29
      });
      break;

    case 9:
      tileRows[0] = (new short[] {
        115
      });
      tileRows[1] = (new short[] {
        32
      });
      break;

    case 10:
      tileRows[0] = (new short[] {
        116
      });
      tileRows[1] = (new short[] {
        21
      });
      break;

    case 11:
      tileRows[0] = (new short[] {
        117
      });
      tileRows[1] = (new short[] {
        21
      });
      break;

    case 12:
      tileRows[0] = (new short[] {
        114
      });
      tileRows[1] = (new short[] {
        10
      });
      break;

    case 14:
      tileRows[0] = (new short[] {
        111
      });
      tileRows[1] = (new short[] {
        27
      });
      break;

    case 17:
      tileRows[0] = (new short[] {
        118
      });
      tileRows[1] = (new short[] {
        20
      });
      break;

    default:
      // Levels without hints get null rows, so canLeave outside state 12 allows leaving at once.
      tileRows[1] = null;
      tileRows[0] = null;
      break;
    }
  }

  public final void paintOverlay(Graphics g) {
    // The hint for pendingIndex is wrapped and drawn centred just above the bottom bar.
    String s = super.game.strings[tileRows[0][super.game.pendingIndex]];
    char[] lines = super.game.buttonBack.wrapText(s, super.game.buttonBack.wrapWidth);
    super.game.buttonBack.drawChars(g, lines, 120, 320 - super.game.bottomBarImage.getHeight(), 33);
  }

  public final void paintHud(Graphics g) {
    slideOffset.step();
    int width = stepImages[0].getWidth();
    int count = stepImages.length;
    int stripWidth = width * 3;
    // Three image widths are centred on the 240-pixel screen, and the clip hides any fourth image
    // until it slides in.
    int left = 240 - stripWidth >> 1;
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    g.setClip(left, 0, stripWidth, 320);
    for (int ix = 0; ix < count; ix++)
      g.drawImage(stepImages[ix], GameCanvas2.fromFixed(slideOffset.x) + left + width * ix,
          GameCanvas2.fromFixed(slideOffset.y), 20);

    // The revealed part grows with level % 3; for example level 4 shows the first image plus two
    // thirds of the arrow width plus 2.
    int right = left + width + ((super.game.level % 3) + 1) * (arrowImage.getWidth() / 3) + 2;
    // With four images, one more width is revealed, shifted by the slide offset.
    if (count == 4)
      right += width + GameCanvas2.fromFixed(slideOffset.x);
    g.setClip(left, 0, right - left, 320);
    for (int step = 0; step < count; step++) {
      int x = GameCanvas2.fromFixed(slideOffset.x) + left + width * step;
      // Each later step, and each higher phase2, raises the arrow by half its height.
      int y = GameCanvas2.fromFixed(slideOffset.y) - (320 - stepImages[0].getHeight()) + 240
          - (super.game.phase2 + step) * (arrowImage.getHeight() >> 1);
      // In phase 0, and in phase 1 with four images, the first step gets no arrow; in every other
      // case all steps get one.
      if ((super.game.phase2 == 0 || super.game.phase2 == 1 && count == 4) && step > 0
          || super.game.phase2 == 1 && count == 3 || super.game.phase2 > 1) {
        g.drawImage(arrowImage, x, y, 20);
        // Only the last drawn step animates the timer bar; the others show frame 0.
        if (step == count - 1) {
          timerBar.drawFrame(g, x, y + (timerBar.frameHeight >> 1), 24);
          timerBar.advanceTime(GameCanvas2.frameTime);
        } else {
          timerBar.drawFrameAligned(g, x, y + (timerBar.frameHeight >> 1), 0, 24);
        }
      }
    }

    g.setClip(0, 0, 240, 320);
    if (GameApp.demoMode)
      super.game.buttonBack.drawString(g, super.game.strings[165], 30, 40, 20);
    else
      super.game.buttonBack.drawString(g, (new StringBuffer()).append(super.game.strings[59 + super.game.phase2]).append(Integer.toString(super.game.level + 1)).toString(), 30, 40, 20);
    super.game.drawBanner(g);
  }

  public final boolean canLeave() {
    if (super.game.state != 12) {
      // Outside state 12 each call moves to the next hint and returns false to stay; after the
      // last hint both rows are cleared and leaving is allowed.
      if (tileRows[1] != null && ++super.game.pendingIndex < tileRows[1].length) {
        super.game.selectByKind(tileRows[1][super.game.pendingIndex]);
        return false;
      }
      tileRows[1] = null;
      tileRows[0] = null;
      return true;
    }
    // In state 12 the bonus sequence ends after its last entry, the total is ranked, and a placing
    // score opens page 23 with profileName copied into its buffer, which must be at least as long
    // as the name.
    if (++super.game.pendingIndex >= super.game.sequenceIndices.length) {
      super.game.bonusEnabled = false;
      super.game.rankIndex = super.game.display2.insertScore(super.game.display2.totals[5], super.game.mode);
      if (super.game.rankIndex >= 0) {
        System.arraycopy(super.game.display2.profileName.toCharArray(), 0, controller.pages[23].inputBuffers[0], 0, super.game.display2.profileName.length());
        controller.showPage(23);
      } else {
        controller.showPage(12);
        controller.currentPage.leftSoftKey = 5;
        controller.currentPage.rightSoftKey = 6;
      }
    }
    return true;
  }

  public final void tickCooldown() {
    super.tickCooldown();
    if (super.game.state != 12) {
      // Outside state 12 the current hint kind is selected again.
      super.game.selectByKind(tileRows[1][super.game.pendingIndex]);
      return;
    }
    // Ends the bonus run as canLeave does, but does not copy the name, and it sets soft keys 5 and
    // 6 on whichever page is shown.
    int total = super.game.display2.totals[5];
    super.game.bonusEnabled = false;
    super.game.rankIndex = super.game.display2.insertScore(total, super.game.mode);
    if (super.game.rankIndex >= 0)
      controller.showPage(23);
    else
      controller.showPage(12);

    controller.currentPage.leftSoftKey = 5;
    controller.currentPage.rightSoftKey = 6;
  }
}
