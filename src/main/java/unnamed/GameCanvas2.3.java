package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 extends BaseInputCanvas implements Runnable, FrameListener {
	public static int[] frameTable;
	public GameApp midlet;
	public Display display;
	public Image offscreenImage;
	public Graphics graphics;
	public boolean loaded;
	public boolean paused;
	public GameData display2;
	public String attributeLanguage;
	public String hint;
	public boolean initialized = false;
	public InputStream resourceStream;
	public int frameCount;
	public String[] strings = new String[297];

	public Vector sprites;
	public Vector effects;

	public Font baseFont;
	public Font buttonSelect;
	public Font buttonBack;
	public Font buttonStart;
	public Font buttonOptions;
	public Font bottomImage;
	public PageNavigator gameState;
	public boolean chaseActive;
	public boolean bonusEnabled;
	public boolean gameOver;
	public boolean loadComplete;
	public long startTime;
	public int frameCount2;
	public boolean keyHeld;
	public boolean exitRequested;
	public boolean dirty;
	public MenuScreen2 controller;
	public ItemQueue audioController;
	public int state;
	public int frameCounter;
	public int mode;
	public int pendingIndex;
	public int scrollStep;
	public int cursorPos;
	public int currentScreen2;

	public int lives;
	public int drawFlags;
	public Image introImage;
	public Image outroImage;
	public Image[] flashImages = new Image[197];
	public Image logoImage;
	public Image backdrop;
	public Image bottomBarImage;
	public Image backgroundImage;
	public boolean fireEnabled;
	public SpriteSheet spriteSheet;
	public SpriteSheet menuSheet;
	public Sprite2 titleSprite;
	public Sprite2 cursorSprite2;
	public Sprite2 cloudSprite;
	public Sprite2 carSprite;
	public Sprite2 roadSprite;
	public Sprite2 panelSprite;
	public Sprite2 fxSprite;
	public Sprite2 iconSprite;
	public Sprite2 buttonSprite;
	public Sprite2 defaultSprite;
	public Sprite2 highlightSprite;
	public Sprite2 cursorSprite3;
	public Sprite2 dialogSprite;
	public Sprite2 dialogOverlay;
	public short leftIcon;
	public short playerY;
	public static long frameTime;
	public long currentTime;
	public long messageUntil;
	public char[][] keypadChars;

	public Point camera;
	public Point textAnchor;

	public Unit player;

	public Unit nearestEnemy;
	public Unit nearestAny;

	public Unit activeSprite;

	public Vector nameList;

	public Vector nameScores;

	public int phaseTime;
	public int phaseLength;
	public int gauge;
	public int comboCount;

	public int menuIndex;

	public String tempLanguage;

	public Point topBarPos;

	public Point bottomBarPos;

	public Point barScroller;

	public boolean topBarHidden;

	public boolean bottomBarHidden;

	public String[][] productTable;
	public int productCount;

	public short[] sequenceIndices;

	public int overlayIndex = -1;

	public String defaultCode;
	public String centerText;

	public int[][] damageTable;
	public byte[][] tileData;
	public int[][] frameTables;

	public Sprite2 ornaments[] = new Sprite2[7];
	public boolean tafEnabled;

	public int scrollIndex;

	public int rowCount;

	public boolean rowCountComputed;

	private void drawMessage(Graphics g) {
		drawBackground(g);

		final int msgX = fromFixed(textAnchor.x);
		final int msgY = fromFixed(textAnchor.y);

		g.setClip(0, 0, 240, 320);

		// Dark strip for readability
		g.setColor(0x000000);
		// The strip is baseFont.height + 20 tall and centred on y = 160.
		g.fillRect(0, 160 - ((baseFont.height + 20) >> 1), 240, baseFont.height + 20);

		if (GameApp.demoMode) {
			int w = buttonOptions.measureText(strings[171]);
			// Centres the text horizontally. A width of 100 puts it at msgX + 70.
			buttonOptions.drawString(g, strings[171], msgX + ((240 - w) >> 1), msgY, 6);
		} else {
			int w = buttonOptions.measureText(strings[43]);
			buttonOptions.drawString(g, strings[43], msgX + ((240 - w) >> 1), msgY, 6);
		}
	}

	private void drawTextPanel(final Graphics g) {
		g.drawImage(backgroundImage, 0, 0, 20);
		char[] text = buttonBack.wrapText(strings[sequenceIndices[pendingIndex]], buttonBack.maxWidth);

		int yOffset = 1;
		// Centres a single line on y = 160.
		int contentY = 160 - ((1 + buttonBack.lineHeight) >> 1);
		int h = 319 - baseFont.lineHeight;
		int visibleLines = h / buttonBack.lineHeight;
		int visibleHeight = visibleLines * buttonBack.lineHeight;

		// rowCount is computed once and cached. It is not recomputed here when pendingIndex
		// changes, so rowCountComputed must be cleared for new text.
		if (!rowCountComputed) {
			int totalHeight = buttonBack.measureChars(text);

			if (contentY + (totalHeight >> 1) > 319 - baseFont.lineHeight)
				rowCount = totalHeight / buttonBack.lineHeight - visibleLines + 1;
			else
				rowCount = 1;
			rowCountComputed = true;
		}

		if (rowCount > 1) {
			g.setClip(0, yOffset, 240, visibleHeight);
			buttonBack.drawChars(g, text, 116, yOffset - (scrollIndex * buttonBack.lineHeight), 17);
			drawScrollBar(g, yOffset, visibleHeight);
			g.setClip(0, 0, 240, 320);
		} else {
			buttonBack.drawChars(g, text, 120, contentY, 3);
		}
		drawBanner(g);
	}

	private void drawEffects(Graphics g) {
		if (state == 5) {
			if (frameCount2 > 0) {
				// Drains 14 every time more than 100 ms has passed, and never goes below 0. From
				// 100 it steps to 86, 72 and then 58, which is when phase drops to 0.
				if (currentTime - startTime > 100) {
					frameCount2 = Math.max(frameCount2 - 14, 0);
					startTime = currentTime;
				}
				if (frameCount2 < 64)
					player.phase = 0;
				else
					player.phase = 5;
			}
			if (player.tookHit) {
				g.setColor(0xff0000);
				g.fillRect(0, 0, 240, 320);
				if (player.timers[2] < currentTime)
					audioController.queueItem(8);
				if (display2.musicOn)
					display.vibrate(150);
				// Clearing the flag means the red flash and vibration happen once per hit, not
				// every frame.
				player.tookHit = false;
			}
		}
		if (overlayIndex != -1)
			drawTiledImage(g, flashImages[overlayIndex]);
		drawDecor(g);
	}

	private void drawSprites(Graphics g) {
		updateCamera();
		Unit sprite;
		if (messageUntil > currentTime) {
			if ((frameCounter & 1) == 0) {
				g.setColor(0xffff88);
				// The segments are drawn only on even frames, so the chain flickers while the
				// message lasts. Once the message expires the points are discarded.
				for (int i = 0; i < effects.size() - 1; i++) {
					Point from = (Point) effects.elementAt(i);
					Point to = (Point) effects.elementAt(i + 1);
					drawJitteredLine(g, fromFixed(from.x - camera.x), fromFixed(from.y - camera.y), fromFixed(to.x - camera.x), fromFixed(to.y - camera.y));
				}
			}
		} else {
			if (effects.size() > 0)
				effects.removeAllElements();
		}
		// Walks back to front. Removable units and activeSprite are never drawn here.
		for (int i = sprites.size() - 1; i >= 0; i--) {
			sprite = (Unit) sprites.elementAt(i);
			if (!sprite.removable && !sprite.equals(activeSprite)) {
				if (mode == 0 && state == 5 && (sprite.aggressive || sprite.equals(nearestAny))) {
					final int dx = fromFixed(sprite.position.x - camera.x);
					final int dy = fromFixed(sprite.position.y - camera.y);
					if ((player.flags & 0x400) != 0 && sprite.size < player.size)
						drawOffscreenMarker(g, sprite, dx, dy);

					if (sprite.equals(nearestEnemy) && nearestEnemy.size < player.size && !chaseActive) {
						// The orbit radius is twice the unit's radius, with a minimum of 9. A
						// radius of 3 gives 9, and a radius of 6 gives 12.
						int r = sprite.radius << 1;
						if (r < 9)
							r = 9;
						Sprite2 mark = sprite != player.target ? cursorSprite3 : highlightSprite;
						drawOrbiters(g, mark, r, dx, dy);
					}
				}
				if (sprite.aggressive)
					sprite.render(camera);
			}

		}

		// Advance transient sprites
		if (dialogSprite != null) {
			dialogSprite.update(currentTime);
			dialogOverlay.update(currentTime);
		}
		if (panelSprite != null)
			panelSprite.update(currentTime);
		if (fxSprite != null)
			fxSprite.update();
	}

	private void drawTitleBox(Graphics g) {
		int x = fromFixed(textAnchor.x);
		int y = fromFixed(textAnchor.y);

		char[] wrappedText = buttonOptions.wrapText(centerText, 228);
		int height = buttonOptions.measureChars(wrappedText);

		g.setClip(0, 0, 240, 320);
		g.setColor(0x000000);
		// The box extends 6 above the text and 3 below it. A text height of 40 gives a box at y =
		// 134 that is 49 tall.
		g.fillRect(0, 160 - ((height >> 1) + 6), 240, height + 6 + 3);
		buttonOptions.drawChars(g, wrappedText, x + 120, y, 3);
	}

	private void drawOverlay(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0x000000);

		if (state == 2 && introImage != null)
			g.drawImage(introImage, 120, 160, 3);
		else if (state == 3 && outroImage != null) {
			g.drawImage(outroImage, 120, 1, 17);
			drawBanner(g);
		}
	}

	private void drawScenery(Graphics g) {
		// The scene is drawn only while phaseTime < phaseLength + gauge.
		if (phaseTime < phaseLength + gauge) {
			g.setColor(0x000000);
			g.fillRect(0, 0, 240, 320);

			int baseX = comboCount;
			int carX;
			int offsetY;
			int offsetX;

			int earsXOffset = fromFixed(7 * sinFixed(24)) + baseX;
			int earsXOffset2 = fromFixed(7 * sinFixed(-24)) + baseX;
			offsetY = fromFixed(7 * cosFixed(24));
			int offsetY2 = fromFixed(7 * cosFixed(-24));
			roadSprite.paint(g, baseX, 160, roadSprite.frame, 0, 3);
			titleSprite.paint(g, earsXOffset, 160 + offsetY, 1, 0, 3);
			cursorSprite2.paint(g, earsXOffset, 160 + offsetY, 1, 0, 3);
			titleSprite.paint(g, earsXOffset2, 160 + offsetY2, 1, 0, 3);
			cursorSprite2.paint(g, earsXOffset2, 160 + offsetY2, 1, 0, 3);
			offsetX = fromFixed(sinFixed(0));
			offsetY = fromFixed(cosFixed(0));
			carX = baseX - carSprite.width;
			carSprite.paint(g, carX, 160, carSprite.frame, 0, 3);
			titleSprite.paint(g, carX + offsetX, 160 + offsetY, 4, 0, 3);
			cursorSprite2.paint(g, carX + offsetX, 160 + offsetY, 13, 0, 3);
			carX -= cloudSprite.width >> 1;
			cloudSprite.paint(g, carX, 160, cloudSprite.frame, 0, 3);
			titleSprite.paint(g, carX + offsetX, 160 + offsetY, 5, 0, 3);
			cursorSprite2.paint(g, carX + offsetX, 160 + offsetY, 13, 0, 3);

			if (strings[1] != null && display2.language != null)
				baseFont.drawString(g, strings[1], 119 + 1, 319, 33);

			long now = System.currentTimeMillis();

			cloudSprite.update(now);
			carSprite.update(now);

		}
	}

	private void drawHud(Graphics g) {
		g.setClip(0, 0, 240, 320);

		if (topBarHidden) {
			// A new move is started only when the target differs, so an ongoing slide isn't
			// restarted every frame.
			if (fromFixed(topBarPos.target) != 0)
				topBarPos.moveTo(0, 0, 3);
		} else {
			if (fromFixed(topBarPos.target) != -backdrop.getHeight())
				topBarPos.moveTo(0, -backdrop.getHeight(), 3);
		}

		if (bottomBarHidden) {
			if (fromFixed(bottomBarPos.target) != 320)
				bottomBarPos.moveTo(0, 320, 3);
		} else {
			if (fromFixed(bottomBarPos.target) != 320 + bottomBarImage.getHeight())
				bottomBarPos.moveTo(0, 320 + bottomBarImage.getHeight(), 3);
		}
		barScroller.advance(frameTime);
		topBarPos.tick();
		bottomBarPos.tick();

		// The flag is set after this frame's move has been issued, so it takes effect on the next
		// call.
		if (gameState.currentPage.textIndex != 0)
			topBarHidden = true;
		else
			topBarHidden = false;

		int topBarY = fromFixed(topBarPos.y);

		if ((state != 4 || gameState.currentPage.kind != 6) && topBarY > -backdrop.getHeight() && state != 7 && state != 6) {
			g.drawImage(backdrop, 0, topBarY, 20);

			if (fireEnabled)
				baseFont.drawString(g, strings[146], 240 >> 1, 1 + topBarY, 1);
			else
				baseFont.drawString(g, strings[gameState.currentPage.textIndex], 240 >> 1, 1 + topBarY, 1);
		}

		// Icon value 6 means "no icon". A bar is drawn when either side has one.
		if (leftIcon != 6 || playerY != 6) {
			bottomBarHidden = true;

			if (state != 5 && state != 7 && state != 10 && state != 11)
				g.drawImage(bottomBarImage, 0, fromFixed(bottomBarPos.y), 20 | 16);
			if (fireEnabled)
				buttonSprite.paint(g, 236, fromFixed(bottomBarPos.y) - 2, 2, 0, 20 | 16 | 4);
			else {
				// Values above 6 pick frame (leftIcon - 6) * 3 - 1, so 7 gives frame 2 and 8 gives
				// frame 5. controller must be a LevelScreen here, or the cast throws.
				if (leftIcon > 6) {
					LevelScreen level = (LevelScreen) controller;
					if (player.actionTime < currentTime)
						level.cursorSprite.paint(g, 4, fromFixed(bottomBarPos.y) - 2, ((leftIcon - 6) * 3) - 1, 0, 20 | 16);
					else
						level.keySprite.paint(g, 4, fromFixed(bottomBarPos.y) - 2, ((leftIcon - 6) * 3) - 1, 0, 20 | 16);
				} else if (leftIcon != 6)
					buttonSprite.paint(g, 4, fromFixed(bottomBarPos.y) - 2, leftIcon, 0, 20 | 16);
				if (playerY != 6)
					buttonSprite.paint(g, 236, fromFixed(bottomBarPos.y) - 2, playerY, 0, 20 | 16 | 4);
			}
		} else
			bottomBarHidden = false;
	}

	private void updateCamera() {
		int targetX = camera.x + toFixed(240 >> 1);
		int targetY;

		// State 8 centres vertically on 240 >> 1 instead of 320 >> 1.
		if (state != 8)
			targetY = camera.y + toFixed(320 >> 1);
		else
			targetY = camera.y + toFixed(240 >> 1);

		if (activeSprite.position.x != targetX)
			camera.x += (activeSprite.position.x - targetX) / 3;
		if (activeSprite.position.y != targetY)
			camera.y += (activeSprite.position.y - targetY) / 6;

		// In mode 1 the camera is pinned to x = 0, and y is held within [0, (1180 << 6) -
		// toFixed(320)].
		if (mode == 1) {
			camera.x = 0;
			camera.y = Math.max(camera.y, 0);
			camera.y = Math.min(camera.y, (1180 << 6) - toFixed(320));
		}
	}

	public final void paint(Graphics g) {
		if (baseFont == null && !paused)
			return;
		// loaded is true only while paint runs.
		loaded = true;
		// When an offscreen image exists it is only copied to the screen. Otherwise the layers are
		// drawn directly and drawFlags is cleared, so the same layers aren't requested again.
		if (offscreenImage != null) {
			g.setClip(0, 0, 240, 320);
			g.drawImage(offscreenImage, 0, 0, 20);
		} else {
			graphics = g;
			renderLayers(graphics, drawFlags);
			drawFlags = 0;
		}
		loaded = false;
	}

	private void runLoadStep() {

		// Performs one loading step per frameCount value. Step 4 does nothing, and step 13 ends
		// loading.
		switch (frameCount) {
		case 13:
			finishLoading();
			break;
		case 0:
			display2 = new GameData(this);
			display2.reset();
			display2.loadPrefs();

			System.out.println("Language = " + display2.language);
			display2.language = "cz";

			if (!isLanguageSupported(display2.language)) {
				display2.language = null;
			}
			attributeLanguage = AppBase.getAttribute("language");
			if (attributeLanguage == null && display2.language == null) {
				hint = AppBase.getAttribute("Force-Locale");
				String hint2 = hint;

				// An "auto-xx" hint tries the device locale's first two letters first, then falls
				// back to the text after "auto-".
				if (hint != null && hint.startsWith("auto-")) {
					hint = System.getProperty("microedition.locale");

					if (hint != null)
						hint = hint.substring(0, 2);
					if (!isLanguageSupported(hint)) {
						hint = hint2;

						hint = hint.substring(5);
					}
				}

				if (!isLanguageSupported(hint))
					hint = null;

				if (hint == null) {
					hint = System.getProperty("microedition.locale");

					if (hint != null)
						hint = hint.substring(0, 2);
				} else if (hint.equals("menu"))
					hint = null;

				if (!isLanguageSupported(hint))
					hint = null;

				if (hint != null)
					hint = hint.substring(0, 2);
			}
			menuIndex = 0;

			// Preference order is the saved language, then the hint, then the application
			// attribute, then "".
			if (isLanguageSupported(display2.language))
				loadLanguage(display2.language);
			else if (isLanguageSupported(hint))
				loadLanguage(hint);
			else if (isLanguageSupported(attributeLanguage))
				loadLanguage(attributeLanguage);
			else
				loadLanguage("");
			break;

		case 1:

			try {

				final InputStream is = midlet.getClass().getResourceAsStream("/spore/19.bin");
				final DataInputStream dis = new DataInputStream(is);
				// Each of the 51 records is 10 bytes: an int, two unsigned bytes and two unsigned
				// shorts. Only slots 0..4 of each 7-slot row are filled, and slots 5 and 6 stay 0.
				damageTable = new int[51][];

				for (int i = 0; i < damageTable.length; ++i) {

					damageTable[i] = new int[7];
					damageTable[i][0] = (int) dis.readInt();
					damageTable[i][1] = ((int) dis.readUnsignedByte());
					damageTable[i][2] = ((int) dis.readUnsignedByte());
					damageTable[i][3] = ((int) dis.readUnsignedShort());
					damageTable[i][4] = ((int) dis.readUnsignedShort());

					// Reports progress every other record. A read error ends the loop and leaves
					// the remaining rows null.
					if ((i & 1) == 0) {
						loadPhase();
					}
				}

			} catch (final IOException ex) {
			}

			break;

		case 2:
			display2.active = false;
			loadPhase();

			break;

		case 3: {

			backdrop = loadSporeImage(25);
			bottomBarImage = loadSporeImage(24);
			buttonSprite = new Sprite2(107, 85);

			loadPhase();

			// The bar start positions depend on the image heights, so the images must be loaded
			// first.
			topBarPos = new Point(0, -backdrop.getHeight());
			bottomBarPos = new Point(0, 320 + bottomBarImage.getHeight());
			loadPhase();
			gameState = new PageNavigator(this);

			controller = new MenuScreen2(this);

			loadPhase();

			initLayers();
		}
			break;
		case 4:
			break;
		case 5:
			loadPhase();
			System.out.println("loading tempLang " + tempLanguage);
			loadLanguage(tempLanguage);
			loadPhase();
			loadFonts();
			break;

		case 6:
			frameTables = new int[10][];
			for (int i = 0; i < 10; i++)
				frameTables[i] = readPalette(5 + i);

			player = new Unit(this, 0, 0, 0);
			loadPhase();

			// A freshly built Unit supplies the default nickname and player name.
			defaultCode = encodeBoard(new Unit(this, 0, 0, 0));
			if (display2.nickname == null || display2.nickname == "")
				display2.nickname = defaultCode;
			if (display2.playerName == null || display2.playerName == "")
				display2.playerName = defaultCode;
			loadPhase();

			break;
		case 7:
			spriteSheet = new SpriteSheet(2, 93, readPalette(25));
			highlightSprite = new Sprite2(spriteSheet);
			loadPhase();
			break;
		case 8:
			try {

				final InputStream is = midlet.getClass().getResourceAsStream("/spore/20.bin");
				final DataInputStream dis = new DataInputStream(is);
				// 38 rows of 19 bytes each, 722 bytes in total.
				tileData = new byte[38][];

				for (int i = 0; i < tileData.length; ++i) {

					tileData[i] = new byte[19];
					for (int j = 0; j < 19; j++) {
						tileData[i][j] = dis.readByte();
					}

					if ((i & 1) == 0) {
						loadPhase();
					}
				}

			} catch (final IOException ex) {
			}
			break;
		case 9:
			cursorSprite3 = defaultSprite;
			loadPhase();
			menuSheet = new SpriteSheet(114, 80);
			iconSprite = new Sprite2(menuSheet);
			loadPhase();

			panelSprite = new Sprite2(167, 68);
			panelSprite.scrollSpeed = 150;
			fxSprite = new Sprite2(153, 55);

			logoImage = loadSporeImage(12);
			loadPhase();

			for (int i = 0; i < 7; ++i)
				ornaments[i] = new Sprite2(159 + i, 58 + i);
			loadPhase();

			break;
		case 10:
			nameList = new Vector();
			nameScores = new Vector();
			loadPhase();
			// Without saved stats, the arrays are initialised and level 2 is started before the
			// cells are loaded.
			if (!display2.loadStats()) {
				display2.initArrays();
				startLevel(2);
			}
			display2.loadCells();
			loadPhase();
			break;
		case 11:

			String tmpS;
			if ((tmpS = AppBase.getAttribute("ENABLE_TAF")) != null) {
				tafEnabled = tmpS.equals("true");
			}

			if ((tmpS = AppBase.getAttribute("NetworkFees-Text")) != null) {
				if (tmpS.equals("true")) {
					initialized = true;
				}
			}

			if ((tmpS = AppBase.getAttribute("MG_Impl")) == null) {
				loadComplete = false;
				gameOver = false;
			} else {
				// MG_Impl values map as follows: "static" sets loadComplete, "wap" sets gameOver,
				// and "wapstatic" sets both. Anything else clears both.
				if (tmpS.equals("static")) {
					loadComplete = true;
					gameOver = false;
				} else if (tmpS.equals("wap")) {
					loadComplete = false;
					gameOver = true;
				} else if (tmpS.equals("wapstatic")) {
					loadComplete = true;
					gameOver = true;
				} else {
					loadComplete = false;
					gameOver = false;
				}
			}

			loadPhase();
			productCount = 0;
			String products = AppBase.getAttribute("MG_PRODUCTS");
			char[] productCharList = null;
			if (products != null) {
				productCharList = products.toCharArray();
				// Counts one product per comma plus one for the final character. "TET,SIM" gives
				// 2. A trailing comma, as in "TET,", counts once, because the comma is also the
				// last character.
				for (int i = 0; i < productCharList.length; i++)
					if (productCharList[i] == ',' || i + 1 == productCharList.length)
						productCount++;
			}
			if (productCount != 0 && productCharList != null) {
				int last = 0;
				int count = 0;
				int index = 0;
				productTable = new String[productCount][];
				for (int i = 0; i < productCharList.length; i++) {
					if (productCharList[i] == ',' || i + 1 == productCharList.length) {

						// end stops before the comma, but on the last character it includes that
						// character. For "TET,SIM" this gives substrings [0,3) = "TET" and [4,7) =
						// "SIM".
						int end = productCharList[i] == ',' ? i : i + 1;
						productTable[index] = new String[3];
						productTable[index][0] = AppBase.getAttribute("MG_BUYURI_" + String.valueOf(productCharList).substring(last, end));
						productTable[index][1] = AppBase.getAttribute("MG_CATURI_" + String.valueOf(productCharList).substring(last, end));
						productTable[index][2] = String.valueOf(productCharList).substring(last, end);
						// Blank URIs are stored as null, so readers only need a null check.
						if (productTable[index][0] != null && productTable[index][0].trim().length() == 0)
							productTable[index][0] = null;
						if (productTable[index][1] != null && productTable[index][1].trim().length() == 0)
							productTable[index][1] = null;
						index++;
						last = i + 1;
					}
				}

				// Drop products other than TET, SIM and HAP
				int deleted = 0;
				for (int i = 0; i < productTable.length;) {
					int start = i;
					boolean proceed;
					do {
						proceed = !productTable[i][2].equals("TET") && !productTable[i][2].equals("SIM") && !productTable[i][2].equals("HAP");
						if (proceed)
							deleted++;
						i++;
					} while (proceed && i < productTable.length);
					if (start + deleted < productTable.length)
						for (int j = start; j < productCount - deleted; j++)
							productTable[j] = productTable[j + deleted];
				}
				productCount -= deleted;
			}
			loadPhase();

			keypadChars = new char[11][];
			keypadChars[0] = new char[] { '0'};
			keypadChars[1] = new char[] { '1', '.', ',', '?', '!', '-', '\'', '`', '"', ':', ';', '+', '_', '=', '@', '#', '$', '%', '^', '&', '*', '(', ')', '{', '}', '[', ']', '<', '>', '/', '\\'};
			keypadChars[2] = new char[] { '2', 'A', 'B', 'C', 'a', 'b', 'c'};
			keypadChars[3] = new char[] { '3', 'D', 'E', 'F', 'd', 'e', 'f'};
			keypadChars[4] = new char[] { '4', 'G', 'H', 'I', 'g', 'h', 'i'};
			keypadChars[5] = new char[] { '5', 'J', 'K', 'L', 'j', 'k', 'l'};
			keypadChars[6] = new char[] { '6', 'M', 'N', 'O', 'm', 'n', 'o'};
			keypadChars[7] = new char[] { '7', 'P', 'Q', 'R', 'S', 'p', 'q', 'r', 's'};
			keypadChars[8] = new char[] { '8', 'T', 'U', 'V', 't', 'u', 'v'};
			keypadChars[9] = new char[] { '9', 'W', 'X', 'Y', 'Z', 'w', 'x', 'y', 'z'};
			keypadChars[10] = new char[] { ' '};
			loadPhase();
			gameState.initPages();

			break;

		case 12:
			// audioController must already exist when this last step runs.
			audioController.loadItems();
			audioController.game = this;
			break;
		}
	}

}
