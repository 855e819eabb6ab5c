package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas3 extends Canvas implements Runnable, PlayerListener {

  public static MIDlet midlet;
	public static GameCanvas3 instance;
	public static Display 		display;

	public static long 		frameTime;
	/** Number of frames processed since the game was initialised. */
	public static long 		lastFrameTime;

	public static boolean 	paused;
	public static boolean 	dirty;
	/** Set when the main loop should end and the MIDlet be destroyed. */
	public static boolean 	paused2;

	// ===========================================================================
	// KEYS
	// ===========================================================================

	public static boolean[] flags     = new boolean[21];
	public static int[]     channelVolume  = new int[8];
	public static int[]     channelPitch  = new int[8];
	public static int[]     channelPan  = new int[8];
	public static int[]     slotCounts  = new int[8];

	public static int pendingKey = 0;
	public static int mode2 		 = 0;

	public static int frameRate  = 50;
  public static boolean debugMode = false;

  public static int[] groupStats = new int[5];
  public static int[] groupRecords = new int[5];
  public static int[] rowValues = new int[3];
  public static int[] rowTargets = new int[3];
  public static int[] rowOffsets = new int[3];
  public static int[] rowLimits = new int[3];

  public static Random random = new Random();
  public static String[] imageNames;
  public static byte[] resourceBytes;
  public static Image[] images;

	public static int activeSlot;
  public static int[] counters;
  public static int[] offsets;
  public static Object[] objects;

	public static boolean musicEnabled;
	public static boolean effectsEnabled;

  public static int[] values;
  public static boolean ready;
  /** Id of the mission currently played. */
  public static int levelIndex2;
  public static boolean active;
  public static int[] results;
  public static boolean visible;
  public static int selection;
  public static int position;

  public static TextBlock focusedActor;
  public static TextBlock hintBox;

  public static int state;
  public static int cursorX;
  public static int cursorY;
  public static int messageWidth;

  public static int[] killCounts;
  public static int[] hitCounts;
  public static int[] flagCounts;

  public static short counter;
  public static Image[] backgroundImages;
  public static int[] xs;
  public static int[] ys;
  public static int[] types;
  public static int tick;
  public static int lives;
  public static int score;
  public static int bonus;
  public static int timer;
  public static int[] activeIndices;
  public static int mode;
  public static int screenHeight;
  public static int layerCount;
  public static int[][][] layers;
  public static int gravity;

	public static int scrollX;
	public static int scrollY;
	public static int scrollV;
	public static int logoCount;
	public static int savedState;
	public static int savedOffsetY;
	public static int windowWidth;
  public static int bonus2;
  public static int coinCount;
  public static int bonusScore;
  public static int bonusBonus;
  public static int saveCounter;
  public static int ghostCount;

  public static boolean[] slotEnabled;
  public static boolean[] slotUnlocked;
  public static boolean[] slotCompleted;
  public static final int[][] glyphIds;
  public static int[][] loopData;
  public static boolean bonusLocked;
  public static TextBlock titleText;
  public static int[][] grid;

	public static boolean renderEnabled;  // Vibra

  public static int[][] spawnPoints;
  /** Colour palettes, one array of RGB values per palette. */
  public static int[][] auraGrid;
  /** Image cache per palette. */
  public static Image[][] findTarget;

  public static int[] missionIds;
  public static int[] missionIndexById;
  public static int[] missionParents;
  public static int[] missionSpeeds;
  public static int[] missionRewards;
  public static int[] missionTargets;
  public static int[] missionPriorities;
  public static int[] missionLevels;
  public static boolean[] missionLocked;
  public static int[][] missionStarts;
  public static int[][] missionEvents;
  public static int[][] missionScripts;
  public static int[][] missionGoals;

  public static int missionProgress;
  /** Current mission/level index (into levelLayout / missionSlotProgress). */
  public static int levelIndex;
  public static int[] missionGroupCounts;
  public static int[] missionSlotProgress;
  public static int[][] levelLayout;

  public static int[] bonusIds;
  public static int[] bonusValues;
  public static int[] bonusCounts;
  public static int[] bonusScores;

  public static Vector texts2;
  public static int lineCount2;
  public static int firstVisibleLine;
  public static int lastVisibleLine;
	public static int cursorLine;
  public static int lineHeightOffset;
  /** True when the message lines do not fit and must be scrolled. */
  public static boolean sceneChanged;

  public static long lastHideTime;

  private static void loadPalettes(DataInputStream stream) throws IOException {
    auraGrid = new int[stream.readShort()][];
    
    for (int i = 0; i < auraGrid.length; ++i) {
      int resourceLoadSize = stream.readInt();
      // The size is in bytes, 3 per colour, so 768 bytes give 256 colours.
      auraGrid[i] = new int[resourceLoadSize / 3];
      
      for (int j = 0; j < resourceLoadSize/3; ++j) {
        int r = stream.readUnsignedByte();
        int g = stream.readUnsignedByte();
        int b = stream.readUnsignedByte();
        // Packs the colour as 0xRRGGBB; for example r=0x12, g=0x34, b=0x56 gives 0x123456.
        auraGrid[i][j] = (r << 16) + (g << 8) + (b << 0);
      }
    }
    new StringBuffer().append("Palettes loaded: ").append(auraGrid.length).toString();
  }

  static private void allocImageCache() {
    // Holds one slot per palette per image. auraGrid and images must be set first.
    findTarget = new Image[auraGrid.length][];

    for (int i = 0; i < findTarget.length; ++i) {
      findTarget[i] = new Image[images.length];
    }
  }
  
  /**
   * Drops every cached recolouring, then points palette 0 at the base images themselves.
   */
  static private void copyBaseImages() {
  	unloadAllImages();
  	for (int i = 0; i < findTarget[0].length; ++i) {
  		findTarget[0][i] = images[i];
  	}
  }
  
  /** 
   * @param i - id of the image
   * @param paletteId - index of the proper palette
   */
  static private void ensureImageLoaded(int i, int paletteId) {
    if (null != findTarget[paletteId][i]) {
    	return;
    }
    
    // base colors are passed by default
    if (paletteId == 0) {
    	// Row 0 is filled by copyBaseImages and is never loaded here.
    	return;
    }
    
    // A failed load stores null, so the next call tries again.
    findTarget[paletteId][i] = loadImageResource(imageNames[i], paletteId);
  }

  static private void unloadImage (int i, int paletteId) {
  	findTarget[paletteId][i] = null;
  }
  
  static private void unloadAllImages() {
  	for (int i = 0; i < findTarget.length; ++i) {
  		for (int j = 0; j < findTarget[i].length; ++j) {
      	unloadImage (j, i);
  		}
  	}
  }
  
  /** 
   * @param resId - name of the resource
   * @param paletteId - index of the proper palette
   */
  static private Image loadImageResource (String resId, int paletteId) {
    Image image = null;
    try {
      InputStream stream = null;
      image = Image.createImage(
        (stream = new PaletteImageStream (instance.getClass().getResourceAsStream(resId), auraGrid[paletteId]))
      );
      try {
        stream.close();
      } catch (Exception ex) {
      }
    } catch (IOException e) {
      return null;
    }
    return image;
  }

  /**
   * Returns to the first mission of setting 0; getCurrentMissionId then needs a non-empty row 0.
   */
  private static void resetMissionState() {
    levelIndex = 0;
    missionProgress = 0;
    missionSlotProgress = new int[5];
    
    for (int i = 0; i < 5; ++i) {
      missionSlotProgress[i] = 0;
    }
    
    levelIndex2 = getCurrentMissionId();
  }
  
  // RMS: mission
  private static void loadMissionState(DataInputStream stream) throws IOException {
    // Only the low 8 bits of the stored int are kept.
    levelIndex = (byte)stream.readInt();
    missionProgress = (byte)stream.readInt();
    // The read order must match saveMissionState: int, int, then the int array.
    missionSlotProgress = readIntArray(stream);
    
    new StringBuffer().append("Load RMS | m_GameplotCurrentSetting = ").append(levelIndex).toString();
    new StringBuffer().append("Load RMS | m_GameplotCurrentProgress = ").append(missionProgress).toString();
    
    // level data must be already on-hand
    try {
      // Needs levelLayout loaded. On any failure, such as an out-of-range saved index, the mission
      // id falls back to 0.
      levelIndex2 = getCurrentMissionId();
    } catch (Exception ex) {
      ex.toString();
      levelIndex2 = 0;
    }
  }

  // RMS: mission
  private static void saveMissionState(DataOutputStream stream) throws IOException {
    // loadMissionState reads these fields back in this order.
    stream.writeInt((int)levelIndex);
    stream.writeInt(missionProgress);
    writeIntArray(stream, missionSlotProgress);
    
    new StringBuffer().append("Save RMS | m_GameplotCurrentSetting = ").append(levelIndex).toString();
    new StringBuffer().append("Save RMS | m_GameplotCurrentProgress = ").append(missionProgress).toString();
  }

	/**
	 * The field order per mission must match the data exactly: id, reward, speed, parent, level,
	 * target, priority, locked flag, then the start, event, script and goal arrays.
	 */
	private static void loadMissions(DataInputStream stream) throws IOException {	
		missionProgress = 0;
		missionGroupCounts = new int[5];
		levelLayout = new int[5][];
		missionSlotProgress = new int[5];
		
    for (int i = 0; i < 5; ++i) {
      missionGroupCounts[i] = 0;
      missionSlotProgress[i] = 0;
    }
    
		final int missionCount = stream.readShort();
    // Mission ids index this table, so every id in the data must be 0..25.
    missionIndexById = new int[26];
    
    missionIds = new int[missionCount];
    missionLevels = new int[missionCount];
    missionParents = new int[missionCount];

    missionTargets = new int[missionCount];
    missionSpeeds = new int[missionCount];
    missionRewards = new int[missionCount];
    
    missionStarts = new int[missionCount][];
    missionEvents = new int[missionCount][];
    missionScripts = new int[missionCount][];
    missionGoals = new int[missionCount][];
    missionLocked = new boolean[missionCount];
    missionPriorities = new int[missionCount];

		for (int i = 0; i < missionCount; ++i) {
			missionIds[i] = stream.readInt();
			missionIndexById[missionIds[i]] = i;
      missionRewards[i] = stream.readInt();
      missionSpeeds[i] = stream.readShort();
      missionParents[i] = stream.readInt();
			missionLevels[i] = stream.readShort();
      missionTargets[i] = stream.readShort();
      missionPriorities[i] = stream.readShort();
      missionLocked[i] = stream.readBoolean();
      
      // Groups are missionLevels mod 5; the counts size the levelLayout rows.
      missionGroupCounts[missionLevels[i] % 5]++;
      missionStarts[i] = readIntArray (stream);
      missionEvents[i] = readIntArray (stream);

      // The short gives a number of script entries, each two ints. For example, 3 entries read 6
      // ints.
      int[] eventscripts = new int[stream.readShort() << 1];

    	for (int j = 0; j < eventscripts.length; ++j) {
    		eventscripts[j] = stream.readInt(); 
    	}
    	missionGoals[i] = readIntArray (stream);
				
			missionScripts[i] = eventscripts;
		}
		
		levelIndex = 0;
		int [] fill = new int[missionGroupCounts.length];

		for (int i = 0; i < 5; ++i) {
			fill[i] = 0;
			levelLayout[i] = new int[missionGroupCounts[i]];
		}
		
		// fill holds the next free slot of each group, so each row lists its mission ids in file
		// order.
		for (int i = 0; i < missionCount; ++i) {
			levelLayout[missionLevels[i] % 5][fill[missionLevels[i]]] = missionIds[i];
			fill[missionLevels[i]]++;
		}
		
		new StringBuffer().append("Missions loaded: ").append(missionCount).toString();
	}

  /**
   * These getters take a mission id, not an array index, and map it through missionIndexById.
   */
  private static int getMissionReward(int i) {
    return missionRewards[missionIndexById[i]];
  }
  
  private static int getMissionSpeed(int i) {
    return missionSpeeds[missionIndexById[i]];
  }
  
  private static int[] getMissionStart(int i) {
    return missionStarts[missionIndexById[i]];
  }
  
  private static int[] getMissionEvents(int i) {
    return missionEvents[missionIndexById[i]];
  }
  
  private static int[] getMissionScript(int i) {
    return missionScripts[missionIndexById[i]];
  }

  private static int[] getMissionGoals(int i) {
    return missionGoals[missionIndexById[i]];
  }
  
  private static int getCurrentMissionTarget() {
    return missionTargets[missionIndexById[getCurrentMissionId()]];
  }
  
  private static int getMissionPriority(int i) {
    return missionPriorities[missionIndexById[i]];
  }

  private static boolean isCurrentMissionLocked() {
    return missionLocked[missionIndexById[getCurrentMissionId()]];
  }
	
  /**
   * On finishing the last mission of a setting this returns to the menu at setting 0; otherwise it
   * starts the next mission's scene. Both paths call saveGame.
   */
  public static void advanceMission () {
    setActive();
    boolean levelCompleted = false;
    ++missionProgress; 
    // Progress equal to the row length means every mission of the setting is done.
    levelCompleted |= missionProgress >= levelLayout[levelIndex].length;
    
  	if (levelCompleted) {
  		startMenu();
    	missionProgress = 0;
   		missionSlotProgress[levelIndex] = 0;
      levelIndex = 0;
  	}
    else {
   		missionSlotProgress[levelIndex]++;
    	setScene(levelLayout[levelIndex][missionProgress]);
    }
    saveGame();
  }
  
  /**
   * The setting is taken mod 5, so 7 selects setting 2.
   */
  public static void selectMission(int setting) {
  	levelIndex = (setting % 5);
  	// Progress is set to -1 so that the next advanceMission moves to mission 0 and slot progress
  	// 0. Until then getCurrentMissionId would index -1.
  	missionSlotProgress[levelIndex] = -1;
  	missionProgress = -1; 
  }

  public static int getCurrentSetting() {
    return levelIndex;
  }

  // text id for each mission setting
  private static int settingTitleId(int setting) {
    switch (setting) {
      case 0:
        return 95;
      case 1:
        return 96;
      case 2:
        return 97;
      case 3:
        return 98;
      case 4:
        return 99;
      default:
        return 84;
    }
  }
  
  /**
   * Valid only while missionProgress is inside the current row; unlike getMissionAt it has no
   * bounds check.
   */
  private static int getCurrentMissionId() {
    return levelLayout[levelIndex][missionProgress];
  }
  
  /**
   * Returns -1 for any setting or progress out of range instead of throwing.
   */
  private static int getMissionAt(int setting, int progress) {
  	if (setting >= levelLayout.length || setting < 0) {
  		return -1;
  	}
  	
  	if (progress >= levelLayout[setting].length || progress < 0) {
  		return -1;
  	}
  	
  	return levelLayout[setting][progress];
  }

	private static void loadBonuses(DataInputStream stream) throws IOException {
		final int userObjectCount = stream.readShort();
		
		bonusCounts = new int[userObjectCount];
		bonusIds    = new int[userObjectCount];
		bonusValues  = new int[userObjectCount];
		bonusScores = new int[userObjectCount];
		
		for (int i = 0; i < bonusCounts.length; ++i) {
      bonusScores[i] = stream.readInt();
		  bonusCounts[i] = stream.readShort();
		  bonusIds[i]  = stream.readInt();
		  bonusValues[i]  = stream.readInt();
		}	
	}
	
	/**
	 * Builds the summary of per-group hits, kills and flags against the thresholds 200, 40 and 10.
	 * Text 124 is chosen when a threshold is met and 125 otherwise. The text is wrapped to 208 px.
	 */
	static private void layoutMessages() {
		final int titleScale = GameCanvas3.getFontHeight(0);
		int kills = 0;
		int action = 0;
    int current = 0;
		
		for (int i = 0; i < 5; ++i) {
			kills += sumKills(i);
			action += sumHits(i);
      current += flagsLabel(i);
		}

		TextBlock chunk1 = getTextSlot(118);
		
    TextBlock chunk2 = action >= 200 ? getTextSlot(124) : getTextSlot(125);
		TextBlock chunk3 = chunk1.append("200").append(getTextSlot(119)).append(chunk2);
    TextBlock chunk4 = chunk3.append("\n").append(getTextSlot(123)).append(new StringBuffer().append("").append(action).toString());
    
    TextBlock chunk5 = kills >= 40 ? getTextSlot(124) : getTextSlot(125);
    TextBlock chunk6 = chunk4.append("\n\n40").append(getTextSlot(122)).append(chunk5);
    TextBlock chunk7 = chunk6.append("\n").append(getTextSlot(123)).append(new StringBuffer().append("").append(kills).append("\n\n").toString());
    
    TextBlock chunk8 = current >= 10 ? getTextSlot(124) : getTextSlot(125);
    TextBlock chunk9 = chunk7.append(getTextSlot(120)).append("10").append(getTextSlot(121)).append(chunk8);
    TextBlock chunk10 = chunk9.append("\n").append(getTextSlot(123)).append(new StringBuffer().append("").append(current).toString());
		
		texts2 = wrapText(chunk10, 0, 208);
		lineCount2 = texts2.size();
		
		int count = 0;
		for (int i = 0; i < texts2.size(); ++i) {
			// Lines of kind 0 are counted as empty; only these are shrunk below.
			if (0 == ((TextBlock) texts2.elementAt(i)).kind) {
      	++count;
      }
		}
		
		lineHeightOffset = titleScale;
		
    // shrink the empty lines until the text fits, else it gets scrolled
    while (lineHeightOffset >= 4) {
    	// The panel is 253 px tall. For example, with a font height of 16 and 20 lines, 4 of them
    	// empty: 16*16 + 4*16 = 320, and even at an empty-line height of 4 it is 272, so the loop
    	// ends at 3 with scrolling on.
    	sceneChanged = 253 < 
    			(lineCount2 - count) * titleScale + count * lineHeightOffset;
    	
    	if (sceneChanged) {
    		--lineHeightOffset;
    	} else {
    		break;
    	}
    }

		if (sceneChanged) {
	    firstVisibleLine = 0;
	    // The window holds as many full lines as fit in 253 px, for example 15 lines at a font
	    // height of 16.
	    lastVisibleLine = Math.min(lineCount2, firstVisibleLine + 253 / titleScale);
		}
	}
	
	static private void clearMessages() {	
		texts2 = null;
		setMenuItems (null);
	}
	
	static private void paintMessages(Graphics graphics) {
		drawPanel(graphics, getTextSlot(57));
    drawFrame(graphics, 14, 41, 211, 253, 0x0b0bff);
		
		if (!sceneChanged) {
			paintMessageLines(graphics);
		} else { 
      paintScrolledMessages(graphics);
		}

		drawHeaders(graphics, null, getTextSlot(27));
	}
	
	static private void paintMessageLines(Graphics graphics) {		
		final int titleScale = GameCanvas3.getFontHeight(0);
		int size = 0;
		
		for (int i = 0; i < lineCount2; ++i) {
			TextBlock string = (TextBlock) texts2.elementAt(i);
			if (0 == string.kind) {
				// Each empty line takes only lineHeightOffset px, so every later line moves up by
				// the difference.
				size += titleScale - lineHeightOffset;
			}
			else {
				drawText(string, 0, 12, 42 + i * titleScale - size, 20);
			}
		}
	}

	static private void paintScrolledMessages(Graphics graphics) {
    final int titleScale = GameCanvas3.getFontHeight(0);

		int lowerLimit = lineCount2 - (lastVisibleLine - firstVisibleLine);
		
		for (int __lineIndex = firstVisibleLine; __lineIndex < lastVisibleLine; ++__lineIndex) {
			TextBlock string = (TextBlock) texts2.elementAt(__lineIndex);
      drawText(string, 0, 12, 42 + (__lineIndex - firstVisibleLine) * titleScale, 20);
		}

		// lowerLimit is the largest first line the window can reach, so the thumb runs 0..249 px.
		// For example, 20 lines with a 15-line window gives lowerLimit 5, and first line 5 maps to
		// 249. It is positive here, because scrolling is only chosen when the lines need more than
		// 253 px.
		drawScrollBar(graphics, 224, 41, 5, 249, firstVisibleLine * 249 / lowerLimit);
	}
  
  /**
   * Key 0 scrolls up and key 2 scrolls down, one line per press. Keys 8 to 10 return to state 13.
   */
  private static void scrollMessages(int key) {
    switch (key) {
      case 0:
      	// The cursor always starts at the window edge, so each press moves the window by exactly
      	// one line until an end is reached.
      	cursorLine = firstVisibleLine;
        if (cursorLine > 0) {
        	--cursorLine;
          if (cursorLine < firstVisibleLine) {
          	--firstVisibleLine;
          	--lastVisibleLine;
          }
        }
        break;
      case 2:
      	cursorLine = lastVisibleLine - 1;
        if (cursorLine < lineCount2 - 1) {
        	++cursorLine;
          if (cursorLine >= lastVisibleLine) {
            ++firstVisibleLine;
            ++lastVisibleLine;
          }
        }
        break;
      case 8:
      case 9:
      case 10:
        gotoStateQuick(13);
        restoreMenu ();
        break;
    }
  }
  
  public static int getBonusScore(int i) {
    if (i >= bonusScores.length || i < 0) {
      return -1;
    }
    return bonusScores[i];
  }

	/**
	 * Sets the static instance that the static helpers use, so this must run before initGame.
	 */
	public GameCanvas3(MIDlet midlet) {
		setFullScreenMode(true);
		GameCanvas3.instance = this;
		GameCanvas3.midlet   = midlet;
		GameCanvas3.display = AppBase.getDisplay();
		GameCanvas3.display.setCurrent(this);
		
		DemoMode.enable(midlet);
	}

	/**
	 * The sections of /bin.all are read strictly in file order, so these calls must keep this
	 * order. State 1 is painted before the bulk loads. loadSavedGame comes after loadMissions
	 * because mission state indexes levelLayout.
	 */
	static public void  initGame () throws IOException {
		loadSettings();
		
		DataInputStream stream = new DataInputStream (instance.getClass().getResourceAsStream("/bin.all"));
		
		loadPalettes	(stream);
		loadFonts			(stream);
		
		loadMenu			(stream);
		gotoState(1);
		repaintScreen();
		saveSettings();

	  loadSpriteData  (stream);
		allocImageCache	 ();
		
		loadAnimations	(stream);
		loadSounds			(stream);
		loadObjectTable (stream);
		loadEffects     (stream);
		
		loadMissions		(stream);
		readLevelData   (stream);
		loadStory				(stream);
		loadBonuses			(stream);
		loadKeyframes		(stream);
		
		resetStats    			 ();
    
		stream.close();
		resetState  ();
		loadSavedGame ();

		{
			frameTime  = System.currentTimeMillis(); 
			lastFrameTime = 0;
		}

		requestImage(26);
		requestImage(1);
		loadAllImages ();

		focusedActor = null;
		cursorX = 72;
		cursorY = 25;
		messageWidth = 26;
		changeState(6, false, false, true);
	}
	
  public static void setPaused2(boolean flag) {
    // Ignored once exit has been requested. Pausing also calls handleSound(true).
    if (paused2) {
      return;
    }
    paused = flag;
    if (paused) {
      handleSound (true);
    }
  }
  
  public static void resetKeys () {
  	clearKeyState ();
  }
  
  public static void resetFrameTimer () {
  	frameTime = System.currentTimeMillis();
  }
  
	public final void runGameLoop() {
		run();
	}
  
  public static void requestExit () {
    bonusLocked = false;
    paused2 = true;
  }
	
	public final void run () {		
    while (!paused2) {
    	
      // dirty is the pause state seen on the previous pass, so these actions run only on a change.
      // Entering a pause clears keys. Leaving a pause resets the clock so the paused time is not
      // taken as one frame.
      if (paused != dirty) {
        if (paused) {
        	resetKeys();
        } else {
        	resetFrameTimer();
        }
        dirty = paused;
      }

    	if (paused) {
    		try {
    			Thread.sleep(200);
    		} catch (Exception ex) {}
    		
        // Keeps the clock current so the first frame after a pause starts from now.
        frameTime  = System.currentTimeMillis();
        continue;
      }
      
      long frameTime2;
      int deltaTime;

      // Yields until at least frameRate ms have passed; 50 ms gives at most 20 frames per second.
      do {
      	Thread.yield();
      	frameTime2 = System.currentTimeMillis();
      	deltaTime = (int) (frameTime2 - frameTime);
      } while (deltaTime < frameRate);
      
      // a frame took too long, 
      // so we need to clamp it to avoid
      // _really_ messed up calculations
      //
      if (deltaTime > 200) {
      	deltaTime = 200;
      }
      frameTime  = frameTime2;
      
      lastFrameTime += 1;
      
      updateState  (deltaTime);
      processKeyEvents();
      
      if (DemoMode.isActive() && DemoMode.isOver()) {
      	System.out.println("demo over ....");
      	this.setPaused2(true);
      	DemoMode.end();

      	focusedActor = getTextSlot(230);
      	cursorX = 222;
      	cursorY = 226;
      	messageWidth = 225;
      	gotoStateQuick (6);
      }
      
			repaintScreen();
    }
    // Reached only after requestExit or an exit through setPaused2 ends the loop.
    midlet.notifyDestroyed();
	}
		
	public final void paint(Graphics graphics) {
		ScreenPainter.begin(graphics);
		paintState(graphics);
	}
  
  public final void hideNotify() {
    setPaused2(true);
    clearKeyState();
    lastHideTime = System.currentTimeMillis(); 
    
    stopPlayingSounds();
  }	
  
  public final void showNotify() {
    setPaused2(false);
    lastHideTime = System.currentTimeMillis(); 
  }
  
  // ===========================================================================
  // KEYBOARD PROCESSING
  // ===========================================================================
  
  public final void keyPressed (int i) {
  	
  	// Key codes 8 and -8 are both remapped to -22 before mapping, so they give the same key id.
  	if (i == -8 || i == 8) {
  		i = -22;
  	}
  	
  	int keyId = mapKeyCode(i);
  	
  	if (-1 == keyId) {
  		return;
  	}
  	
    // Once the demo is over, key 7 opens DemoMode.label and exits, and key 8 only exits.
    if (keyId == 7 &&
     		DemoMode.isActive() && DemoMode.isOver()) {
    	try {
    		midlet.platformRequest(DemoMode.label);
    	} catch (Exception ex) {}
    	requestExit();
    }
    
    if (keyId == 8 &&
    		DemoMode.isActive() && DemoMode.isOver()) {
    	requestExit();
    }

  	pressKey(keyId, i);
  }

  public final void keyReleased(int i) {
  	int keyId = mapKeyCode(i);
  	
  	if (-1 == keyId) {
  		return;
  	}
  	releaseKey (keyId, i);
  }
  
  // ===========================================================================
  // KEYS
  // ===========================================================================
  
  static private void clearKeyState() {
		for (int i = 0; i < flags.length; ++i) {
			flags[i] = false;
		}

		pendingKey = mode2 = 0;
	}
  
  /**
   * flags holds the keys currently down. Up to 8 presses are queued per frame; further presses
   * still set the flag but are not queued.
   */
  static private void pressKey(int id, int keyCode) {
  	flags[id] = true;
  	if (pendingKey < channelVolume.length) {
  		channelVolume[pendingKey] = id;
  		channelPan[pendingKey]    = keyCode;
    	++pendingKey;
  	}
	}

  static private void releaseKey(int id, int keyCode) {
  	flags[id] = false;
  	// Queues up to 8 releases per frame, in the same way as presses.
  	if (mode2 < channelPitch.length) {
  		channelPitch[mode2] = id;
  		slotCounts[mode2]  = keyCode;
  		++mode2;
  	}
	}

	static private void processKeyEvents() {
		// Presses are dispatched before releases, so a key pressed and released within one frame
		// is still seen. Both queues are emptied after.
		for (int i = 0; i != pendingKey; ++i) {
			dispatchKey(channelVolume[i], channelPan[i]);
		}

		for (int i = 0; i != mode2; ++i) {
			handleTick(channelPitch[i]);
		}
    
    pendingKey  = 0;
    mode2 = 0;
  }
  
	static private void repaintScreen () {
		instance.repaint();
		// Blocks until the pending paint has finished.
		instance.serviceRepaints();
	}
	
	static private void loadSavedGame() {
		DataInputStream stream = openRecord("simpsons2");
		if (null == stream) {
			return;
		}
		
		try {
			byte saveVersionCode = stream.readByte();
			
		  // Only a record tagged 22 is loaded. Any other tag leaves the state from resetState, and
		  // a read error resets it again.
		  if (22 == saveVersionCode) {
		  	loadState(stream);
		  }

			stream.close();
		} catch (Exception ex) {
			ex.toString();
			resetState  ();
		}
	}
	
	static private void saveGame() {
    // Nothing is saved in demo mode, and write errors are ignored.
    if (DemoMode.isActive()) {
    	System.out.println("Save Game featured disabled in demo");
      return;
    }		
    
    try {
      ByteArrayOutputStream byteOut =  new ByteArrayOutputStream();
      DataOutputStream out =  new DataOutputStream(byteOut);

      out.writeByte(22);
    	saveState(out);
     	writeRecord("simpsons2", byteOut);
		}
    catch (Exception ex) {
		}
	}
	
	/**
	 * The record holds a language slot byte, the vibra, effects and music flags, and a version
	 * byte. A version other than 0, or any read error, restores the defaults with activeSlot -1.
	 */
	static private void loadSettings() {
		DataInputStream stream = openRecord("simpsons2_s");
		if (null == stream) {
			return;
		}
		
		try {
			activeSlot = stream.readByte();
			renderEnabled  = stream.readBoolean();
			effectsEnabled = stream.readBoolean();
			musicEnabled   = stream.readBoolean();
			
			byte settingsVersion = stream.readByte();
			
			if (settingsVersion == 0) {
				stream.close();
			}
			else {
				throw new Exception();
			}
		}
		catch (Exception ex) {
			activeSlot = -1;
			renderEnabled  = false;
			effectsEnabled = false;
			musicEnabled   = false;
		}
		
		new StringBuffer().append("LoadSettings: m_StringsLangIndex = ").append(activeSlot).toString();
		new StringBuffer().append("LoadSettings: m_IsVibraEnabled   = ").append(renderEnabled).toString();
		new StringBuffer().append("LoadSettings: m_IsMusicEnabled   = ").append(musicEnabled).toString();
		new StringBuffer().append("LoadSettings: m_IsEffectsEnabled = ").append(effectsEnabled).toString();

    // CHEATS
    String value = null;
    boolean enableCheats = false;
    // Cheats are on only when the application property equals "on" after trimming.
    if ((value = midlet.getAppProperty("Enable-Cheats")) != null) {
      if (value.trim().equals("on")) {
      	enableCheats = true;
      }
    }
    debugMode = enableCheats;
    new StringBuffer().append("cheats: ").append(debugMode).toString();
	}
	
	static private void saveSettings() {
    new StringBuffer().append("SaveSettings: m_StringsLangIndex = ").append(activeSlot).toString();
    new StringBuffer().append("SaveSettings: m_IsVibraEnabled   = ").append(renderEnabled).toString();
    new StringBuffer().append("SaveSettings: m_IsMusicEnabled   = ").append(musicEnabled).toString();
    new StringBuffer().append("SaveSettings: m_IsEffectsEnabled = ").append(effectsEnabled).toString();
    try {
    	ByteArrayOutputStream byteOut =  new ByteArrayOutputStream();
    	DataOutputStream      out     =  new DataOutputStream(byteOut);
      
      out.writeByte   ((byte)activeSlot);
      out.writeBoolean(renderEnabled);
      out.writeBoolean(effectsEnabled);
      out.writeBoolean(musicEnabled);
      
      out.writeByte(0); // version 0
      writeRecord("simpsons2_s", byteOut);
    } catch (Exception ex) {
    }
	}
	
	static private void setClipRect (final Graphics graphics, final int[] bounds) {
		// bounds holds x1, y1, x2, y2; for example {10,20,50,60} becomes a 40x40 clip at 10,20.
		graphics.setClip(bounds[0],  bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
	}
	
	/**
	 * Each store holds a single record with id 1. Returns null when the store or record is missing
	 * or any error occurs. Opening with create=true leaves an empty store behind when none
	 * existed.
	 */
	static private DataInputStream openRecord (String recordId) {
		new StringBuffer().append("LoadFromRMS: ").append(recordId).toString();
		try {
			RecordStore store = RecordStore.openRecordStore(recordId, true);
			
			byte[] data = null;
			try {
				data = store.getRecord(1);
			} catch (Exception ex) {}
			store.closeRecordStore();
			if (null == data) {
				return null;
			}
			return new DataInputStream(new ByteArrayInputStream(data));
		} catch (Exception ex) {
		}
		return null;
	}
	
	/**
	 * Replaces the store's contents with one record built from byteStream. Any failure is ignored,
	 * so a save can be lost without notice.
	 */
	static private void writeRecord (String recordId, ByteArrayOutputStream byteStream) {
		new StringBuffer().append("SaveToRMS: ").append(recordId).toString();
		try {
			byte[] data = byteStream.toByteArray();
			try {
  			// Deleting the whole store makes the next addRecord get record id 1 again, which is
  			// the only id openRecord reads.
  			RecordStore.deleteRecordStore(recordId);
  		} catch (Exception ex) {}

      RecordStore recstore = RecordStore.openRecordStore(recordId, true);
      recstore.addRecord(data, 0, data.length);
      recstore.closeRecordStore();
    } catch (Exception ex) {
    }	  
	}
}
