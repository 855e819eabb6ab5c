package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas2 extends BaseInputCanvas implements FrameListener, Runnable {
	public GameApp midlet;
	public boolean paused;
	public DataInputStream input;
	public int frameCount;
	public MixScreen currentScreen;
	public String[] strings = new String[297];
	public Vector sprites;
	public Font buttonSelect;
	public Font buttonBack;
	public Font buttonStart;
	public Font bottomImage;
	public PageNavigator gameState;
	public boolean keyHeld;
	public boolean dirty;
	public ItemQueue audioController;
	public int state;
	public int mode;
	public int frameCount4;
	public int bestStreak;
	public int level2;
	public boolean needsRestart;
	public boolean active;
	public boolean fireEnabled;
	public long bonusUntil;
	public long pauseStartTime;
	public long elapsedTime;
	public long lastInputTime;
	public Point camera;
	public Unit[] cursors;
	public Vector selectedIds;
	public int comboCount;
	public String defaultCode;
	public int bitPos;
	public int scrollIndex;
	public int rowCount;
	public boolean rowCountComputed;

	public final void keyPressed(int i) {
		switch (i) {
			case -7:
			case 7:
				enabledKeys |= 262144;
				break;
			case -6:
			case 6:
				enabledKeys |= 131072;
				break;
			case 35:
				enabledKeys |= 1048576;
				break;
			case 42:
				enabledKeys |= 524288;
				break;
			case 48:
				enabledKeys |= 128;
				break;
			case 49:
				enabledKeys |= 256;
				break;
			case 50:
				enabledKeys |= 512;
				break;
			case 51:
				enabledKeys |= 1024;
				break;
			case 52:
				enabledKeys |= 2048;
				break;
			case 53:
				enabledKeys |= 4096;
				break;
			case 54:
				enabledKeys |= 8192;
				break;
			case 55:
				enabledKeys |= 16384;
				break;
			case 56:
				enabledKeys |= 32768;
				break;
			case 57:
				enabledKeys |= 65536;
				break;
			default:
				if (i == -8 || i == 8) enabledKeys |= 64;
				switch (getGameAction(i)) {
					case 1:
						enabledKeys |= 2;
						break;
					case 2:
						enabledKeys |= 8;
						break;
					case 5:
						enabledKeys |= 16;
						break;
					case 6:
						enabledKeys |= 4;
						break;
					case 8:
						enabledKeys |= 32;
				}
		}
		// With fire enabled, this key is passed on at once and lastInputTime is left unchanged.
		if (fireEnabled && (enabledKeys & 262144) != 0) {
			inputBlocked = true;
			pressKey(262144);
			return;
		}
lastInputTime = System.currentTimeMillis();
		inputBlocked = false;
	}

	public final void keyReleased(int i) {
		int j = 0;
		switch (i) {
			case -7:
			case 7:
				j = 262144;
				break;
			case -6:
			case 6:
				j = 131072;
				break;
			case 35:
				j = 1048576;
				break;
			case 42:
				j = 524288;
				break;
			case 48:
				j = 128;
				break;
			case 49:
				j = 256;
				break;
			case 50:
				j = 512;
				break;
			case 51:
				j = 1024;
				break;
			case 52:
				j = 2048;
				break;
			case 53:
				j = 4096;
				break;
			case 54:
				j = 8192;
				break;
			case 55:
				j = 16384;
				break;
			case 56:
				j = 32768;
				break;
			case 57:
				j = 65536;
				break;
			default:
				if (i == -8 || i == 8) {
					j = 64;
				}
				// For codes -8 and 8, a game-action match overwrites the 64 bit. An unmapped key
				// passes 0 to pressKey.
				switch (getGameAction(i)) {
					case 1:
						j = 2;
						break;
					case 2:
						j = 8;
						break;
					case 5:
						j = 16;
						break;
					case 6:
						j = 4;
						break;
					case 8:
						j = 32;
				}
		}
		pressKey(j);
		keyHeld = false;
lastInputTime = System.currentTimeMillis();
	}

	public final void keyRepeated(int i) {
		keyHeld = true;
lastInputTime = System.currentTimeMillis();
	}

	private void clearStaleKeys() {
		// After 800 ms with no key event and no repeat, clears all keys if any bit of 0x1EF1E is
		// set. That mask covers the four directions and digits 1-4 and 6-9, but not fire, 0, 5,
		// the soft keys, * or #.
		if (lastInputTime + 800 < System.currentTimeMillis() && (enabledKeys & 0x1EF1E) != 0 && !keyHeld) enabledKeys = 0;
	}

	public final void hideNotify() {
		pause();
		audioController.clearPending();
		audioController.releaseAll();
pauseStartTime = System.currentTimeMillis();
needsRestart = true;
active = false;
	}

	public final void showNotify() {
		// The time spent sleeping here counts toward the pause length subtracted below.
		try { Thread.sleep(1200L); } catch (Exception ignored) {}
		if (state != 2 && state != 3 && (state != 4 || mode != 4) || audioController.ready) {
			if (state == 12 || state == 4 && (gameState.currentPage.pageId == 23 || gameState.currentPage.pageId == 12 && gameState.currentPage.subState == 6 || gameState.currentPage.pageId == 24))
				audioController.queueAction(26, true);
		} else audioController.queueAction(27, true);
		// Pushes timer deadlines forward by the hidden time so that time spent in the background
		// does not count in states 10 and 11.
		if (state == 10 || state == 11) {
bonusUntil += System.currentTimeMillis() - pauseStartTime;
elapsedTime += System.currentTimeMillis() - pauseStartTime;
		}
		// Clears keys that were held when the canvas was hidden, so they do not stay pressed.
		enabledKeys = 0;
		lastReleased = 0;
active = true;
		if (needsRestart) {
			needsRestart = false;
			if (midlet.thread == null) {
				midlet.thread = new Thread(this);
				midlet.thread.start();
			}
		}
		audioController.startThread();
	}

	/**
	 * Reads count bits, most significant first, from a buffer that holds one bit per byte,
	 * starting at bitPos and advancing it. Callers reset bitPos to 0 first.
	 */
	private int readBits(byte[] buffer, int count) {
		int value = 0;
		for (int i = count - 1; i >= 0; i--) {
			value |= buffer[bitPos++] << i;
		}
		return value;
	}

	/** Writes the {@code count} lowest bits of {@code value} to {@code buffer}, the counterpart of {@link #readBits(byte[], int)} */
	private void writeBits(byte[] buffer, int value, int count) {
		for (int i = count - 1; i >= 0; i--) {
			buffer[bitPos++] = (byte) ((value >> i) & 0x1);
		}
	}

	/**
	 * Packs the unit into 300 bits and writes them as 60 base-32 characters (0-9, then A-V). The
	 * bit layout must match what loadBoard reads: 4×2 light levels, 3×4 for variant/palette/style,
	 * 3×5 sizes, 15×16 cell masks, 2×7 arm values, one zero bit and a 10-bit checksum
	 * (8+12+15+240+14+1+10 = 300).
	 */
	public final String encodeBoard(Unit unit) {
		Vector parts = unit.parts;
		int flags = unit.flags;
		int variant = unit.variant;
		int paletteIndex = unit.paletteIndex;
		int style = unit.style;
		char[] boardCode = new char[60];
		int lightA = (flags & 4) != 0 ? 3 : (flags & 2) != 0 ? 2 : (flags & 1) != 0 ? 1 : 0;
		int lightB = (flags & 32) != 0 ? 3 : (flags & 16) != 0 ? 2 : (flags & 8) != 0 ? 1 : 0;
		int lightC = (flags & 256) != 0 ? 3 : (flags & 128) != 0 ? 2 : (flags & 64) != 0 ? 1 : 0;
		int lightD = (flags & 2048) != 0 ? 3 : (flags & 1024) != 0 ? 2 : (flags & 512) != 0 ? 1 : 0;
		Vector layerFlags = new Vector();

		if (state == 0) loadPhase();

		// Each light level 0-3 adds that many masks through case fall-through, highest first, so
		// level 2 adds 2 then 1. The list index later picks the cells slot, so its order must
		// match loadBoard's.
		switch (lightA) {
			case 3:
				layerFlags.addElement(new Integer(4));
			case 2:
				layerFlags.addElement(new Integer(2));
			case 1:
				layerFlags.addElement(new Integer(1));
				break;
		}
		switch (lightB) {
			case 3:
				layerFlags.addElement(new Integer(32));
			case 2:
				layerFlags.addElement(new Integer(16));
			case 1:
				layerFlags.addElement(new Integer(8));
				break;
		}
		switch (lightC) {
			case 3:
				layerFlags.addElement(new Integer(256));
			case 2:
				layerFlags.addElement(new Integer(128));
			case 1:
				layerFlags.addElement(new Integer(64));
				break;
		}
		switch (lightD) {
			case 3:
				layerFlags.addElement(new Integer(2048));
			case 2:
				layerFlags.addElement(new Integer(1024));
			case 1:
				layerFlags.addElement(new Integer(512));
				break;
		}

		Piece armA = (Piece) parts.elementAt(1);
		Piece torso = (Piece) parts.elementAt(0);
		Piece armB = (Piece) parts.elementAt(2);
		// Only five slots exist, so the four light levels together must not exceed 5. loadBoard
		// rejects codes whose levels sum to more.
		long[] cells = new long[]{0x0, 0x0, 0x0, 0x0, 0x0};
		for (int i = 0; i < layerFlags.size(); i++) {
			int mask = (Integer) layerFlags.elementAt(i);
			for (int j = 3; j < parts.size(); j++) {
				Piece part;
				if ((part = (Piece) parts.elementAt(j)).flag == mask) {
					// Each layer mask holds 16 row bits for each of the three root parts: bit row
					// + 16*col. A part with row 3 under parts[1] sets bit 19.
					int row = part.position >> 4;
					int col;
					for (col = 0; col < 3 && part.parent != (Piece) parts.elementAt(col); col++) ;
					cells[i] |= (long) (1 << row) << (col << 4);
				}
			}
		if (state == 0) loadPhase();
		}

		bitPos = 0;
		byte[] bits = new byte[300];
		writeBits(bits, lightA, 2);
		writeBits(bits, lightB, 2);
		writeBits(bits, lightC, 2);
		writeBits(bits, lightD, 2);
		writeBits(bits, variant, 4);
		writeBits(bits, paletteIndex, 4);
		writeBits(bits, style, 4);
		// Sizes are stored divided by 5 in 5 bits, so only multiples of 5 up to 155 survive. A
		// size of 47 comes back as 45.
		writeBits(bits, torso.size / 5, 5);
		writeBits(bits, armA.size / 5, 5);
		writeBits(bits, armB.size / 5, 5);
		for (int i = 0; i < 5; i++) {
			writeBits(bits, (int) ((cells[i] & 0xFFFF)), 16);
			writeBits(bits, (int) ((cells[i] >> 16) & 0xFFFF), 16);
			writeBits(bits, (int) ((cells[i] >> 32) & 0xFFFF), 16);
		}
		writeBits(bits, armA.value & 0xFFFF, 7);
		writeBits(bits, armB.value & 0xFFFF, 7);
		// Summed before the checksum is written. loadBoard recomputes the sum over the first 290
		// bits, which covers everything ahead of the checksum field.
		int checksum = 0;
		for (int i = 0; i < bits.length; i++) {
			checksum += powInt(bits[i], i);
		}
		// loadBoard rejects the code unless this bit reads back as 0.
		writeBits(bits, 0, 1);
		writeBits(bits, checksum, 10);

		int i = 0;
		// Five bits per character, first bit most significant: bits 1,0,1,1,0 give 22, written as
		// 'M'.
		for (int j = 0; j < bits.length; j += 5) {
			int value = 0;
			for (int k = 0; k < 5; k++) {
				if (bits[j + (4 - k)] == 1) {
					value |= (1 << k);
				}
			}
			if (value < 10) {
				boardCode[i] = (char) ('0' + value);
			} else {
				boardCode[i] = (char) ('A' + (value - 10));
			}
			i++;
			if (state == 0) loadPhase();
		}

		return new String(boardCode);
	}

	/**
	 * Rebuilds the unit's parts and light flags from a 60-character code. A code of another length
	 * is replaced by defaultCode. All checks run before the unit is touched, so on false the unit
	 * is left unchanged.
	 */
	public final boolean loadBoard(Unit unit, String string) {
		if (string.length() != 60) string = defaultCode;

		int bitOffset = 0;
		int computedChecksum = 0;
		byte[] bits = new byte[300];
		for (int j = 0; j < 60; j++) {
			// Character.digit accepts either letter case. It returns -1 for a character outside
			// base 32, and that sets all five bits to 1.
			int value = Character.digit(string.charAt(j), 32);
			for (int k = 4; k >= 0; k--) {
				bits[bitOffset] = (byte) (((value >> k) & 0x1));
				if (bitOffset < 290) {
					computedChecksum += powInt(bits[bitOffset], bitOffset);
				}
				bitOffset++;
			}
			if ((j & 1) == 0) loadPhase();
		}

		int[][] cells = new int[3][5];
		int[] size = new int[3];

		bitPos = 0;
		int tempLightA = readBits(bits, 2);
		int tempLightB = readBits(bits, 2);
		int tempLightC = readBits(bits, 2);
		int tempLightD = readBits(bits, 2);
		int tempVariant = readBits(bits, 4);
		int tempPaletteIndex = readBits(bits, 4);
		int tempStyle = readBits(bits, 4);
		for (int i2 = 0; i2 < 3; i2++) {
			size[i2] = readBits(bits, 5);
		}
		for (int i2 = 0; i2 < 5; i2++) {
			cells[0][i2] = readBits(bits, 16);
			cells[1][i2] = readBits(bits, 16);
			cells[2][i2] = readBits(bits, 16);
		}
		int tempArmA = readBits(bits, 7);
		int tempArmB = readBits(bits, 7);
		int i1 = readBits(bits, 1);

		int savedChecksum = readBits(bits, 10);
		// The range checks match the widths and limits used when encoding: arm values 0-100,
		// variant, palette and style below 10.
		if (savedChecksum != computedChecksum || tempLightA + tempLightB + tempLightC + tempLightD > 5 || tempVariant >= 10
			 || tempPaletteIndex >= 10 || tempStyle >= 10 || tempArmA < 0 || tempArmA > 100 || tempArmB < 0 || tempArmB > 100 || i1 != 0) {
			return false;
		}

		Vector vectorOfInts = new Vector();
		switch (tempLightA) {
			case 3:
				vectorOfInts.addElement(new Integer(4));
			case 2:
				vectorOfInts.addElement(new Integer(2));
			case 1:
				vectorOfInts.addElement(new Integer(1));
				break;
		}
		switch (tempLightB) {
			case 3:
				vectorOfInts.addElement(new Integer(32));
			case 2:
				vectorOfInts.addElement(new Integer(16));
			case 1:
				vectorOfInts.addElement(new Integer(8));
				break;
		}
		switch (tempLightC) {
			case 3:
				vectorOfInts.addElement(new Integer(256));
			case 2:
				vectorOfInts.addElement(new Integer(128));
			case 1:
				vectorOfInts.addElement(new Integer(64));
				break;
		}
		switch (tempLightD) {
			case 3:
				vectorOfInts.addElement(new Integer(2048));
			case 2:
				vectorOfInts.addElement(new Integer(1024));
			case 1:
				vectorOfInts.addElement(new Integer(512));
				break;
		}

		unit.flags = 0;
		unit.parts.removeAllElements();

		// Parts 0-2 are the roots, with parts 1 and 2 attached to part 0. Their order must match
		// encodeBoard, which reads torso, armA and armB from parts 0, 1 and 2.
		for (int i2 = 0; i2 < 3; i2++) {
			Piece piece;
			(piece = new Piece()).flag = 16384;
			piece.value = layout[i2][0];
			piece.position = layout[i2][1];
			piece.size = size[i2] * 5;
			if (i2 > 0) {
				piece.parent = (Piece) unit.parts.firstElement();
			}
			unit.parts.addElement(piece);
			loadPhase();
		}
		unit.armParts[0] = (Piece) unit.parts.elementAt(1);
		unit.armParts[1] = (Piece) unit.parts.elementAt(0);
		unit.armParts[2] = (Piece) unit.parts.elementAt(2);
		unit.armParts[0].value = tempArmA;
		unit.armParts[2].value = tempArmB;

		for (int i2 = 0; i2 < 3; i2++) {
			for (int j2 = 0; j2 < vectorOfInts.size(); j2++) {
				for (int i3 = 0; i3 < 16; i3++) {
					if (((cells[i2][j2] >> i3) & 0x1) != 0) {
						Piece piece;
						(piece = new Piece()).flag = ((Integer) vectorOfInts.elementAt(j2)).intValue();
						piece.position = i3 << 4;
						piece.parent = (Piece) unit.parts.elementAt(i2);
						unit.parts.addElement(piece);
						unit.flags |= piece.flag;
					}
				}
			}
			loadPhase();
		}

		unit.variant = tempVariant;
		unit.paletteIndex = tempPaletteIndex;
		unit.style = tempStyle;

		if ((unit.flags & 64) != 0) {
			unit.maxSpeed = fixedMultiply(unit.stats[0], 332);
		} else {
			unit.maxSpeed = unit.stats[0];
		}
		if (unit.behavior == 18 && (unit.flags & 128) != 0) {
			unit.turnSpeed <<= 1;
		}

		handleEvent(unit, 1, 0);
		unit.sortParts();
		unit.updateArmOffsets();
		return true;
	}

	/**
	 * Returns whether the id at {@code bossIdsIndex} in page 8's first row is among the selected ids.
	 */
	public final boolean isSelected(int bossIdsIndex) {
		// Throws NumberFormatException if a stored id is not a decimal integer.
		int bossId = Integer.parseInt(gameState.pages[8].values[0][bossIdsIndex]);
		for (int i = 0; i < selectedIds.size(); i++) {
			if (Integer.parseInt((String) selectedIds.elementAt(i)) == bossId) {
				return true;
			}
		}
		return false;
	}

	public static void drawCircle(Graphics graphics, int x, int y, int radius) {
		graphics.drawArc(x - radius, y - radius, radius << 1, radius << 1, 0, 360);
	}

	public static void fillCircle(Graphics graphics, int x, int y, int radius) {
		graphics.fillArc(x - radius, y - radius, radius << 1, radius << 1, 0, 360);
	}

	private static boolean isLanguageSupported(String string) {
		if (string == null) return false;
        return string.equals("pl") || string.equals("cz") || string.equals("pt") || string.equals("tr") || string.equals("ru") || string.equals("menu");
    }

	/**
	 * Creates the two selection cursors when there are no sprites.
	 */
	public final void initCursors() {
		if (sprites.isEmpty()) {
			selectLast();
			cursors = new Unit[2];
			for (int i = 0; i < 2; i++) {
				// Angles wrap at 256, so i<<7 gives 0 and 128, half the range apart.
				int offsetX = fromFixed(5 * sinFixed(i << 7));
				int offsetY = fromFixed(5 * cosFixed(i << 7));
				Unit cursor;
				(cursor = new Unit(this, 1, fromFixed(camera.x) + 120 + offsetX, fromFixed(camera.y) + 200 + offsetY)).variant = i;
				cursor.speed = cursor.maxSpeed << 2;
				cursor.angle = cursor.targetAngle = (i << 7) - 64 & 255;
				sprites.addElement(cursor);
				cursors[i] = cursor;
			}
		}
	}

	/**
	 * Removes the selection cursors.
	 */
	public final void removeCursors() {
		if (cursors != null) {
			for (int i = 0; i < 2; i++) {
				sprites.removeElement(cursors[i]);
			}
			cursors = null;
		}
	}

	public final void resetScroll() {
// Starts at 1 so drawScrollBar never divides by zero.
rowCount = 1;
scrollIndex = 0;
rowCountComputed = false;
	}
	
	/**
	 * The thumb is height/rowCount pixels tall, using integer division. With height 100 (98 after
	 * the border) and rowCount 4, it is 24 pixels tall, drawn at 24*scrollIndex. rowCount must be
	 * at least 1.
	 */
	private void drawScrollBar(Graphics graphics, int i, int height) {
		height -= 2;
		graphics.setColor(0xFFFFFF);
		graphics.drawRect(232, i + 1, 4, height);
		graphics.fillRect(232, i + 1 + scrollIndex * (height / rowCount), 4, height / rowCount);
	}

}
