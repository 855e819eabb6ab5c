package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that loads a level map, keeps the per-slot message sprites in step with unit events and
 * paints every layer of a 240x320 frame.
 */
public final class GameCanvas2 extends BaseInputCanvas implements Runnable, FrameListener
{
	public static int[] sharedTable;

	public GameMidlet midlet;

	public Image offscreenImage;

	public boolean exitRequested;

	public String statusText;

	public boolean initialized = false;

	public InputStream resourceStream;

	public MixScreen currentScreen;

	// Strings
	public String[] strings = new String[297];

	// Messages
	public Vector messages;

	public Vector effects;

	// Fonts
	public Font baseFont;

	public Font buttonBack;

	public Font buttonSelect;

	public Font buttonOptions;

	public Font buttonStart;

	public Font bottomImage;

	/**
	 * Page navigation.
	 */
	public PageNavigator gameState;

	public boolean animating;

	public boolean keyHeld;

	public boolean paused;

	public boolean dirty;

	public MenuScreen2 controller;

	// States
	public int state;

	public int frameCounter;

	public int mode;

	public int level;

	public int phase2;

	public int drawFlags;

	// Images
	public Image[] flashImages = new Image[197];

	public Image backdrop;

	// Message sprites, one per slot
	public Sprite2[] hudSprites = new Sprite2[10];

	public Sprite2[] shieldSprites = new Sprite2[10];

	public Sprite2[] dartSprites = new Sprite2[10];

	public Sprite2[] mouthSprites = new Sprite2[10];

	public Sprite2[] mouthEndSprites = new Sprite2[10];

	public Sprite2[] flameSprites = new Sprite2[10];

	public Sprite2[] wingSprites = new Sprite2[10];

	public Sprite2[] wingTipSprites = new Sprite2[10];

	public Sprite2[] legSprites = new Sprite2[10];

	public Sprite2[] footSprites = new Sprite2[10];

	public Sprite2[] barsLeft = new Sprite2[10];

	public Sprite2[] barsRight = new Sprite2[10];

	public Sprite2[] barsShadow = new Sprite2[10];

	public Sprite2[] tailSprites = new Sprite2[10];

	public Sprite2[] hornSprites = new Sprite2[10];

	public Sprite2[] bodySprites = new Sprite2[10];

	public Sprite2 cursorSprite;

	public Sprite2 tailMarkerSprite;

	public Sprite2 defaultSprite;

	public Sprite2 highlightSprite;

	/**
	 * Current time, used for sprite timing.
	 */
	public long currentTime;

	public Point camera;

	public Unit activeSprite;

	/**
	 * Map objects: image index, position and image size.
	 */
	public int[][] hitBoxes;

	/**
	 * Parallax decoration: image index, position and image size.
	 */
	public int[][] mapDecor;

	/**
	 * Animated sprites of the map objects (null where there is none).
	 */
	public Sprite2[] objectSprites;

	/**
	 * Map height in pixels.
	 */
	public int mapHeight;

	/**
	 * Map width in pixels.
	 */
	public int mapWidth;

	/**
	 * -1 means no background image, so drawBackground fills the screen with backColor instead.
	 */
	public int backgroundIndex = -1;

	public int overlayIndex = -1;

	public boolean tiled;

	public int backColor;

	/**
	 * Per-slot palettes for the message sprites.
	 */
	public int[][] frameTables;

	// Cheater notice
	public boolean cheater;

	public int stage;

	/**
	 * Loads the current level's map from its resource file.
	 */
	public final void loadLevel()
	{
		// Palette group changes every three levels and cycles through six, e.g. level 7 gives 2
		// and level 20 gives 0.
		phase2 = level / 3 % 6;
		boolean[] found = new boolean[197];
		InputStream inp;
		DataInputStream stream;

		try
		{
			// Map files are numbered 1 to 18 and repeat, so level 18 loads the same file as level
			// 0.
			inp = this.midlet.getClass().getResourceAsStream("/spore/" +
					Integer.toString(1 + level % 18) + ".bin");
			stream = new DataInputStream(inp);
			// The reads below must follow the file layout exactly: size, background, tiled flag,
			// back colour, overlay, one ignored flag, then objects and decoration.
			this.mapWidth = (stream.readShort() * 100) / 100;
			this.mapHeight = (stream.readShort() * 100) / 100;
			backgroundIndex = stream.readShort();
			tiled = stream.readBoolean();
			backColor = stream.readInt();

			// Every image index read here must be below 197 or the found array overflows; -1
			// stands for no image.
			if (backgroundIndex != -1)
				found[backgroundIndex] = true;

			loadPhase();

			overlayIndex = stream.readShort();
			stream.readBoolean();

			if (overlayIndex != -1)
				found[overlayIndex] = true;

			int[][] mapHits = new int[stream.readShort()][];
			this.objectSprites = new Sprite2[mapHits.length];
			SpriteData dasher = null;
			SpriteData bug = null;

			for (int i = 0; i < mapHits.length; i++)
			{
				short type = stream.readShort();
				short animated = stream.readShort();
				int translate = (stream.readShort() * 100) / 100;
				int rotate = (stream.readShort() * 100) / 100;

				if (type != -1)
					found[type] = true;

				mapHits[i] = new int[3];
				mapHits[i][0] = type;
				mapHits[i][1] = translate;
				mapHits[i][2] = rotate;

				// Objects get animation only in mode 0; all objects of type 23 share one
				// SpriteData, and all of type 72 share another.
				if (animated != 0 && mode == 0)
				{
					switch (type)
					{
						case 23:
							if (dasher == null)
								dasher = new SpriteData(151, 71);
							this.objectSprites[i] = new Sprite2(dasher);
							this.objectSprites[i].animMode = 3;
							break;
						case 72:
							if (bug == null)
								bug = new SpriteData(152, 72);
							this.objectSprites[i] = new Sprite2(bug);
							this.objectSprites[i].animMode = 3;
							break;
						default:
							break;
					}
				}
			}
			loadPhase();

			int[][] obstacles = new int[stream.readShort()][];

			for (int i = 0; i < obstacles.length; i++)
			{
				short type = stream.readShort();
				/* Next value skipped. */
				stream.readShort();
				short translate = stream.readShort();
				short rotate = stream.readShort();

				if (type != -1)
					found[type] = true;

				obstacles[i] = new int[3];
				obstacles[i][0] = type;
				obstacles[i][1] = translate;
				obstacles[i][2] = rotate;
			}
			loadPhase();

			// Images this level does not use are released before any missing one is loaded, and
			// images already held are kept rather than reloaded.
			for (int i = 0; i < 197; i++)
			{
				if (this.flashImages[i] == null)
					continue;

				if (!found[i])
					this.flashImages[i] = null;
			}

			for (int i = 0; i < 197; i++)
			{
				if (this.flashImages[i] != null)
					continue;

				if (found[i])
					this.flashImages[i] = loadSporeImage(i);
			}
			loadPhase();

			// This step reads image sizes, so it must run after the load loop; each row is index,
			// x, y, width, height, with 0 size for index -1.
			this.hitBoxes = new int[mapHits.length][];

			for (int i = 0; i < mapHits.length; i++)
			{
				if (mapHits[i] != null)
				{
					int widht = 0;
					int height = 0;
					int index = mapHits[i][0];

					if (index != -1)
					{
						widht = this.flashImages[index].getWidth();
						height = this.flashImages[index].getHeight();
					}
					this.hitBoxes[i] = new int[]
					{
						index, mapHits[i][1], mapHits[i][2], widht, height
					};
				}
			}

			this.mapDecor = new int[obstacles.length][];
			for (int i = 0; i < obstacles.length; i++)
			{
				int width = 0;
				int height = 0;
				int index = obstacles[i][0];

				if (index != -1)
				{
					width = flashImages[index].getWidth();
					height = flashImages[index].getHeight();
				}
				this.mapDecor[i] = new int[]
				{
					obstacles[i][0], obstacles[i][1], obstacles[i][2], width, height
				};
			}
			loadPhase();
		}
		catch (IOException e)
		{
			// A read failure is reported and loading stops here, but the palette below is still
			// applied.
			AppBase.reportError();
		}
		int[] palette = readPalette(27 + phase2);
		controller.setColors(palette);
		loadPhase();
	}

	/**
	 * Handles unit events that create or remove message sprites.
	 */
	public final void handleEvent(Unit sender, int e, int arg)
	{
		int temp = 0;

		switch (e)
		{
			case 0:
			case 6:
				this.messages.removeAllElements();
				// Every slot (0..9) loses every part bit (0..11); event 0 stops here, while event
				// 6 goes on to register the sender.
				for (int i = 0; i < 10; i++)
					for (int j = 0; j < 12; j++)
						this.clearSlot(1 << j, i);

				this.cursorSprite = null;
				if (e == 0)
					return;
				break;
			case 1:
				break;
			case 2:
				// arg must be a single part bit, and the sender's variant is used as the slot
				// index.
				this.createSlot(arg, sender.variant);
				return;
			case 5:
				for (int i = 0; i < this.messages.size(); i++)
				{
					Unit unit = (Unit) this.messages.elementAt(i);

					// Stepping i back after a removal keeps the next element from being skipped.
					if (unit.kind == sender.kind)
						this.messages.removeElementAt(i--);
				}
				// falls through
			case 3:
				this.messages.removeElement(sender);
				// With other messages left, every part bit of this variant that no remaining
				// message holds is cleared, not only the sender's bits.
				if (!this.messages.isEmpty())
				{
					for (int i = 0; i < messages.size(); i++)
					{
						Unit unit = (Unit) this.messages.elementAt(i);

						for (int j = 0; j < 12; j++)
							if (unit.variant == sender.variant)
								if ((unit.flags & (1 << j)) != 0)
									temp |= (1 << j);
					}
					for (int i = 0; i < 12; i++)
						if ((temp & (1 << i)) == 0)
							this.clearSlot(1 << i, sender.variant);
				}
				else
					for (int i = 0; i < 12; i++)
						if ((sender.flags & (1 << i)) != 0)
							this.clearSlot(1 << i, sender.variant);
				return;
			case 4:
				for (int i = 0; i < this.messages.size(); i++)
				{
					Unit unit = (Unit) this.messages.elementAt(i);

					// The part stays if any other message of the same variant still holds it.
					if (!unit.equals(sender) && unit.variant == sender.variant && (unit.flags & arg) != 0)
						return;
				}
				this.clearSlot(arg, sender.variant);
				return;
			case 7:
				if (cursorSprite == null)
					this.cursorSprite = new Sprite2(168, 66);
				return;
			default:
				return;
		}

		// Reached by events 1 and 6, which create a slot for each of the sender's part bits and
		// then record the sender.
		for (int i = 0; i < 12; i++)
			if ((sender.flags & (1 << i)) != 0)
				this.createSlot(1 << i, sender.variant);
		this.messages.addElement(sender);
	}

	/**
	 * treat must be a single bit value; 512 and unknown values clear nothing.
	 */
	private void clearSlot(int treat, int heart)
	{
		switch (treat)
		{
			case 1:
				this.hudSprites[heart] = null;
				return;
			case 2:
				this.shieldSprites[heart] = null;
				return;
			case 4:
				this.dartSprites[heart] = null;
				return;
			case 8:
				this.mouthSprites[heart] = null;
				this.mouthEndSprites[heart] = null;
				return;
			case 16:
				flameSprites[heart] = null;
				return;
			case 32:
				this.wingSprites[heart] = null;
				this.wingTipSprites[heart] = null;
				this.legSprites[heart] = null;
				this.footSprites[heart] = null;
				return;
			case 64:
				this.barsLeft[heart] = null;
				return;
			case 128:
				this.barsRight[heart] = null;
				this.barsShadow[heart] = null;
				return;
			case 256:
				this.tailSprites[heart] = null;
				// The shared tail marker goes only when all ten tail slots are empty.
				for (int i = 0; i < 10; i++)
				{
					if (tailSprites[i] != null)
						return;
					if (i == 9)
						this.tailMarkerSprite = null;
				}
				break;
			case 1024:
				this.hornSprites[heart] = null;
				return;
			case 2048:
				this.bodySprites[heart] = null;
				break;
			default:
				break;
		}
	}

	private void createSlot(int treat, int heart)
	{
		// frameTables must have a row for every slot index passed in.
		int[] palette = this.frameTables[heart];

		switch (treat)
		{
			case 1:
				if (hudSprites[heart] == null)
				{
					hudSprites[heart] = new Sprite2(134, 39, palette);
					hudSprites[heart].animMode = 1;
					hudSprites[heart].period = 100;
					return;
				}
				break;
			case 2:
				if (shieldSprites[heart] == null)
				{
					shieldSprites[heart] = new Sprite2(133, 41, palette);
					shieldSprites[heart].animMode = 3;
					shieldSprites[heart].period = 250;
					return;
				}
				break;
			case 4:
				if (dartSprites[heart] == null)
				{
					dartSprites[heart] = new Sprite2(132, 45, palette);
					dartSprites[heart].animMode = 3;
					dartSprites[heart].period = 250;
					return;
				}
				break;
			case 8:
				// The presence of the end sprite decides whether both mouth sprites are created.
				if (mouthEndSprites[heart] == null)
				{
					mouthSprites[heart] = new Sprite2(145, 53, palette);
					mouthEndSprites[heart] = new Sprite2(146, 54, palette);
					return;
				}
				break;
			case 16:
				if (flameSprites[heart] == null)
				{
					flameSprites[heart] = new Sprite2(138, 46, palette);
					return;
				}
				break;
			case 32:
				if (wingSprites[heart] == null)
				{
					wingSprites[heart] = new Sprite2(141, 51, palette);
					wingTipSprites[heart] = new Sprite2(144, 50, palette);
					legSprites[heart] = new Sprite2(143, 49, palette);
					footSprites[heart] = new Sprite2(142, 52, palette);
					return;
				}
				break;
			case 64:
				if (barsLeft[heart] == null)
				{
					barsLeft[heart] = new Sprite2(131, 40, palette);
					barsLeft[heart].animMode = 3;
					barsLeft[heart].period = 250;
					return;
				}
				break;
			case 128:
				if (barsRight[heart] == null)
				{
					barsRight[heart] = new Sprite2(140, 47, palette);
					barsRight[heart].animMode = 3;
					barsRight[heart].period = 250;
					barsShadow[heart] = new Sprite2(139, 48, palette);
					barsShadow[heart].animMode = 3;
					barsShadow[heart].period = 250;
					return;
				}
				break;
			case 256:
				if (tailSprites[heart] == null)
				{
					tailSprites[heart] = new Sprite2(136, 42, palette);
					tailSprites[heart].animMode = 0;
					tailSprites[heart].period = 250;
					if (tailMarkerSprite == null)
					{
						// The tail marker is shared by all slots and uses no slot palette.
						tailMarkerSprite = new Sprite2(169, 69);
						tailMarkerSprite.period = 150;
						return;
					}
				}
				break;
			case 1024:
				if (hornSprites[heart] == null)
				{
					hornSprites[heart] = new Sprite2(135, 44, palette);
					hornSprites[heart].animMode = 3;
					hornSprites[heart].period = 250;
					return;
				}
				break;
			case 2048:
				if (bodySprites[heart] == null)
				{
					bodySprites[heart] = new Sprite2(137, 43, palette);
					bodySprites[heart].animMode = 3;
					bodySprites[heart].period = 250;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Draws four frames of a sprite around a point, turning with the frame counter.
	 */
	public final void drawOrbiters(Graphics g, Sprite2 sprite, int size, int x, int y)
	{
		// Angles run 0..255 per turn; each frame turns the group by 16, and the four sprites stay
		// 64 (a quarter turn) apart. For frameCounter 5: step 1, t starts at 208, frames 1, 5, 9
		// and 13.
		int step = frameCounter % 4;
		int frame = 0 + step;
		int t = 192 + 16 * step & 0xff;
		int count = 4;

		do
		{
			int tx = x + fromFixed(size * sinFixed(t) + 128);
			int ty = y + fromFixed(size * cosFixed(t) + 128);

			// Off the axes, the sprite is pushed out by half its size so that its inner edge sits
			// on the circle.
			if (t > 0 && t < 128)
				ty += sprite.height >> 1;
			else if (t != 0 && t != 128)
				ty -= sprite.height >> 1;

			if (t > 64 && t < 192)
				tx -= sprite.width >> 1;
			else if (t != 64 && t != 192)
				tx += sprite.width >> 1;
			sprite.draw(g, tx, ty, frame, 0, Graphics.HCENTER | Graphics.VCENTER);
			t = t + 64 & 0xff;
			frame += 4;
		} while (--count > 0);
	}

	/**
	 * Draws an edge arrow for a unit that is off screen.
	 */
	private void drawOffscreenMarker(Graphics g, Unit sender, int x, int y)
	{
		// A quarter of the unit's size serves as the margin for deciding that it is off screen.
		int size = sender.size >> 2;
		int subY;
		int subX;

		// The marker moves 2 pixels inward on every third frame.
		if (frameCounter % 3 == 0)
		{
			subY = 2;
			subX = 2;
		}
		else
		{
			subY = 0;
			subX = 0;
		}
		int sub2 = ((MenuScreen2) controller).leftImage.getHeight();
		int sub4 = controller.glowImage.getHeight() + 2;

		// Corners are tested before edges, so a unit past two edges gets the diagonal frame.
		if (x + size < 0 && y + size < sub2)
		{
			defaultSprite.draw(g, 0 + subX, sub2 + subY, 6, 0,
					Graphics.TOP | Graphics.LEFT);
		}
		else if (x - size > 240 && y + size < sub4)
		{
			defaultSprite.draw(g, 240 - defaultSprite.width - subX, sub4 + subY, 10, 0,
					Graphics.TOP | Graphics.LEFT);
		}
		else if (x + size < 0 && y - size > 320)
		{
			defaultSprite.draw(g, 0 + subX, 320 - defaultSprite.height - subY, 2, 0,
					Graphics.TOP | Graphics.LEFT);
		}
		else if (x - size > 240 && y - size > 320)
		{
			defaultSprite.draw(g, 240 - defaultSprite.width - subX, 320 - defaultSprite.height - subY, 14, 0,
					Graphics.TOP | Graphics.LEFT);
		}
		else if (x - size > 240)
		{
			defaultSprite.draw(g, 240 - defaultSprite.width - subX, y, 12, 0,
					Graphics.TOP | Graphics.LEFT);
		}
		else if (x + size < 0)
		{
			defaultSprite.draw(g, 0 + subX, y, 4, 0,
					Graphics.TOP | Graphics.LEFT);
		}
		else if (y - size > 320)
		{
			defaultSprite.draw(g, x, 320 - defaultSprite.height - subY, 0, 0,
					Graphics.TOP | Graphics.LEFT);
		}
		else if (y + size < 0 && x < ((MenuScreen2) controller).barLeft)
		{
			defaultSprite.draw(g, x, sub2 + subY, 8, 0,
					Graphics.TOP | Graphics.LEFT);
		}
		else if (y + size < 0 && x < ((MenuScreen2) controller).barRight)
		{
			defaultSprite.draw(g, x, sub2 + subY, 8, 0,
					Graphics.TOP | Graphics.LEFT);
		}
		else if (y + size < 0)
		{
			defaultSprite.draw(g, x, sub4 + subY, 8, 0,
					Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws a jittered line (zapper line).
	 */
	public final void drawJitteredLine(Graphics g, int x1, int y1, int x2, int y2)
	{
		// The endpoints stay exact, so consecutive lines still join; only the midpoint and quarter
		// points are jittered.
		int mx = ((x1 + x2) >> 1) + (randomBelow(5) - 2);
		int my = ((y1 + y2) >> 1) + (randomBelow(5) - 2);
		int qx1 = ((x1 + mx) >> 1) + (randomBelow(5) - 2);
		int qy1 = ((y1 + my) >> 1) + (randomBelow(5) - 2);
		int qx2 = ((mx + x2) >> 1) + (randomBelow(5) - 2);
		int qy2 = ((my + y2) >> 1) + (randomBelow(5) - 2);

		g.drawLine(x1, y1, qx1, qy1);
		g.drawLine(qx1, qy1, mx, my);
		g.drawLine(mx, my, qx2, qy2);
		g.drawLine(qx2, qy2, x2, y2);
	}

	private void drawBackground(Graphics g)
	{
		// Doubling and then halving keeps a 1x scroll; the decoration layer uses 1.5x.
		int fdx = fromFixed(this.camera.x * 2 >> 1);
		int fdy = fromFixed(this.camera.y * 2 >> 1);

		if (this.backgroundIndex == -1)
		{
			g.setColor(this.backColor);
			g.fillRect(0, 0, 240, 320);
		}
		else
		{
			Image background = this.flashImages[this.backgroundIndex];

			if (this.tiled)
			{
				// Java's % keeps the dividend's sign, so a positive remainder is moved back one
				// tile to start at or left of 0. Example: fdx -30 with width 100 gives 30, which
				// becomes -70.
				int xpadding = -fdx % background.getWidth();
				int ypadding = -fdy % background.getHeight();

				if (xpadding > 0)
					xpadding = xpadding - background.getWidth();
				if (ypadding > 0)
					ypadding = ypadding - background.getHeight();

				do
				{
					int x = xpadding;

					do
					{
						g.drawImage(background, x, ypadding, Graphics.TOP | Graphics.LEFT);
						x = x + background.getWidth();
					} while (x < 240);
					ypadding = ypadding + background.getHeight();
				} while (ypadding < 320);
			}
			else
				g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		}

		// Map objects
		while (fdx < 0)
			fdx += this.mapWidth;
		while (fdy < 0)
			fdy += this.mapHeight;
		fdx = fdx % this.mapWidth;
		fdy = fdy % this.mapHeight;

		for (int i = 0; i < this.hitBoxes.length; i++)
		{
			// Adding 120 and 160 puts the camera at the screen centre, and wrap picks the nearest
			// copy of the wrapping map.
			int screenX = wrap((this.hitBoxes[i][1] * 2 >> 1) - fdx + 120, this.mapWidth);
			int screenY = wrap((this.hitBoxes[i][2] * 2 >> 1) - fdy + 160, this.mapHeight);

			// An object is drawn if any part of its image box lies on screen.
			if (screenX > -this.hitBoxes[i][3] && screenX < 240
					&& screenY > -this.hitBoxes[i][4]
					&& screenY < 320)
			{
				int type = this.hitBoxes[i][0];
				Sprite2 custom = this.objectSprites[i];

				// Standard obstacle
				if (type != -1)
					g.drawImage(flashImages[type], screenX,
							screenY, Graphics.TOP | Graphics.LEFT);

				// Animated object (switches between its frames)
				if (custom != null)
				{
					if (custom.nextTime < this.currentTime)
					{
						// A triggered object steps its animation every 150 ms until it comes to
						// rest, then holds frame 1 for 10 s.
						if (custom.triggered)
						{
							custom.update();
							if (custom.toggle == 0 && custom.stopFrame == -1)
							{
								custom.toggle = 1;
								custom.nextTime = this.currentTime + 10000L;
								custom.triggered = false;
							}
							else
								custom.nextTime = this.currentTime + 150L;
						}
						else
						{
							if (custom.toggle == 1)
							{
								custom.toggle = 0;
								custom.nextTime = this.currentTime + 150L;
							}
							else if (custom.toggle == 0 && randomBelow(75) == 0)
							{
								custom.toggle = 1;
								custom.nextTime = this.currentTime + 150L;
							}
						}
					}
					custom.draw(g, screenX, screenY, custom.toggle, 0, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	private void drawTiledImage(Graphics g, Image image)
	{
		int fw = image.getWidth();
		int fh = image.getHeight();
		int fdx = fromFixed(this.camera.x * 3 >> 1);
		int fdy = fromFixed(this.camera.y * 3 >> 1);
		int ypadding = -fdy % fh;

		if (ypadding > 0)
			ypadding = ypadding - fh;

		do
		{
			int x = -fdx % fw;

			if (x > 0)
				x = x - fw;

			do
			{
				g.drawImage(image, x, ypadding, Graphics.TOP | Graphics.LEFT);
				x = x + fw;
			} while (x < 240);
			ypadding = ypadding + fh;
		} while (ypadding < 320);
	}

	private void drawDecor(Graphics g)
	{
		int fdx = fromFixed(this.camera.x * 3 >> 1);
		int fdy = fromFixed(this.camera.y * 3 >> 1);
		// Decoration scrolls at 1.5x, so it wraps over a 1.5x map size, e.g. width 400 gives 600.
		int tames = mapWidth * 3 >> 1;
		int priority = mapHeight * 3 >> 1;

		while (fdx < 0)
			fdx += tames;
		while (fdy < 0)
			fdy += priority;
		fdx = fdx % tames;
		fdy = fdy % priority;

		for (int i = 0; i < this.mapDecor.length; i++)
		{
			int screenX = wrap((this.mapDecor[i][1] * 3 >> 1) - fdx + 120, tames);
			int screenY = wrap((this.mapDecor[i][2] * 3 >> 1) - fdy + 160, priority);

			if (screenX > -this.mapDecor[i][3] && screenX < 240 && screenY > -this.mapDecor[i][4] && screenY < 320)
				g.drawImage(flashImages[this.mapDecor[i][0]], screenX, screenY, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Folds into about [-len/2, len/2], e.g. len 400 gives -250 to 150 and 260 to -140; only one
	 * length is added or removed.
	 */
	private static int wrap(int difference, int mapLength)
	{
		if (difference < -(mapLength >> 1))
			difference += mapLength;
		else if (difference > mapLength >> 1)
			difference -= mapLength;
		return difference;
	}

	public final void renderLayers(Graphics g, int flags)
	{
		System.currentTimeMillis();

		// The clip is reset because the layers below assume the full screen.
		g.setClip(0, 0, 240, 320);

		// In each else-if group, only the first matching flag paints; the order of the groups sets
		// the stacking order.
		if ((flags & 0x2) != 0)
			this.drawBackground(g);
		else if ((flags & 0x200000) != 0)
		{
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
		}
		else if ((flags & 0x100000) != 0)
			currentScreen.drawBackground(g);

		if ((flags & 0x2000) != 0)
			this.drawMessage(g);
		else if ((flags & 0x8000) != 0)
			this.drawTextPanel(g);

		if ((flags & 0x10) != 0)
		{
			this.drawSprites(g);
			activeSprite.render(camera);

			if (state == 8 && mode == 0 && activeSprite.behavior != 0)
			{
				int playerX = fromFixed(activeSprite.position.x - camera.x);
				int playerY = fromFixed(activeSprite.position.y - camera.y);
				int orbitRadius = activeSprite.radius << 1;

				// The ring radius is twice the unit radius, held to 9..77, e.g. radius 3 gives 9.
				if (orbitRadius < 9)
					orbitRadius = 9;
				else if (orbitRadius > 77)
					orbitRadius = 77;

				this.drawOrbiters(g, this.highlightSprite, orbitRadius, playerX, playerY);
			}
		}

		if ((flags & 0x40) != 0)
			this.currentScreen.paintContent(g);
		if ((flags & 0x20000) != 0)
			this.controller.paintForeground(g);

		if ((flags & 0x4) != 0)
			this.drawEffects(g);
		else if ((flags & 0x40000) != 0)
			this.currentScreen.paintMessage(g);

		if ((flags & 0x10000) != 0)
			drawPopups(g);
		if ((flags & 0x4000) != 0)
			this.drawSprites(g);
		if ((flags & 0x100) != 0)
			this.controller.paintHud(g);

		if ((flags & 0x400) != 0)
			this.gameState.currentPage.paint(g);
		else if ((flags & 0x8) != 0)
			this.controller.paintBackground(g);
		else if ((flags & 0x200) != 0)
			this.drawTitleBox(g);
		else if ((flags & 0x20) != 0)
			this.drawOverlay(g);

		if ((flags & 0x800) != 0)
			this.drawScenery(g);
		if ((flags & 0x80) != 0)
			this.drawHud(g);

		if ((flags & 0x1000) != 0)
		{
			g.drawImage(this.backdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
			this.baseFont.drawString(g, this.strings[123], 120, 1, 1);
			this.controller.paintOverlay(g);
		}
		if ((flags & 0x80000) != 0)
			this.baseFont.drawString(g, this.strings[146], 120, 160, 33);

		if (this.stage == 6 && this.cheater && this.mode == 0)
		{
			g.setClip(0, 0, 240, 320);
			this.buttonSelect.drawString(g, "CHEATER!", 0, 320, 36);
		}

		// The frame counter, which drives the orbiter turn and the marker jitter, advances only in
		// state 5 or while animating.
		if (this.state == 5 || this.animating)
			this.frameCounter++;

		// Draw flags are consumed by each render and must be set again for the next frame.
		this.drawFlags = 0;
	}
}
