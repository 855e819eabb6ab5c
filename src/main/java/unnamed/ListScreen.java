/*
 * Draws and drives one menu or list screen on a fixed 240x320 canvas, with the layout chosen by
 * mode: text-field forms, wrapped scrolling text, score tables, a key pad of character pairs,
 * paged image cards, an image carousel and a product chooser. The constructors run init, which
 * sizes the per-row arrays, picks the two fonts and calls layout to work out the row height, list
 * bounds, visible row count and scroll range. activate loads images and resets per-mode state
 * before the screen is shown. paint runs every frame; it reads that state and also advances the
 * cursor-blink, key-repeat and text-scroll timers against GameCanvas2.frameTime. onKey handles
 * navigation, paging and option toggles, while handleKeyInput edits inputBuffers through nextChar,
 * advanceCursor and resetCursor. The setters for title, header image and texts call layout again,
 * because they change the vertical space.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// menu/list screen (scrollable text list, image list, key pad, cards)
public final class ListScreen implements FrameListener {
	/**
	 * Owning canvas; it supplies the fonts, strings, images, frame counters and the active
	 * controller.
	 */
	public GameCanvas2 game;
	public ItemQueue audioController;
	/**
	 * Compared with fixed values such as 0, 7, 9, 12, 36, 39, 41 to 43, 46, 54 and 70 to pick
	 * per-screen behaviour. When it is 0, list labels come from currentTexts and paint draws a
	 * description of the selected row below the list.
	 */
	public int menuKind;
	/**
	 * Layout selector: paint handles 0 to 4 and 6 to 10, and mode 5 draws only the scrollbar and
	 * header image.
	 */
	public int mode;
	/**
	 * Sub-case inside a mode; every constructor passes -1 to init.
	 */
	public int variant;
	/**
	 * In mode 10, which of the two option lines is highlighted: 0 for the first, 1 for the second.
	 */
	public int choiceIndex;
	public int itemStyle;
	/**
	 * Highlighted row. In mode 9 it follows inputCursorY and points at a row near the active
	 * field, not at the field itself.
	 */
	public int selectedItem;
	/**
	 * Index into inputBuffers of the field being edited. -1 means the option row under the last
	 * field.
	 */
	public int inputCursorY;
	/**
	 * Number of rows. In modes 2 and 3 it is the number of wrapped text lines, set by layout.
	 */
	public int itemCount;
	/**
	 * First visible row; the scrolling modes keep it within 0..scrollRange.
	 */
	public int viewIndex;
	public int cursorCol;
	public int cursorRow;
	/**
	 * Key bit of the character still being cycled, or -1 when none is pending; pressing a
	 * different key commits the pending character first.
	 */
	public int lastKey;
	/**
	 * Position in game.keypadChars for the current key. The key pad resets it to -1, so the first
	 * press lands on index 0.
	 */
	public int cursorCycle;
	/**
	 * Character column in the active buffer; in the key pad it is a column within the cursor row.
	 */
	public int inputCursorX;
	/**
	 * Page of 7 cards within the current group of up to 4 pages.
	 */
	public int pageIndex;
	/**
	 * Number of the first page in the current group; it moves in steps of 4.
	 */
	public int maxViewIndex;
	public int entryCount;
	public int highlightColor;
	/**
	 * Horizontal shift of the mode 2/3 text and of the scrollbar.
	 */
	public int xOffset;
	/**
	 * Subtracted from the font wrap width when mode 2/3 text is wrapped.
	 */
	public int labelWidthOffset;
	/**
	 * Passed to controller.scrollTo when card paging crosses into another group of four pages.
	 */
	public int listTarget;
	/**
	 * Top and bottom of the list area; layout sets both, and listEndY is snapped so the span holds
	 * whole rows.
	 */
	public int listTopY;
	public int listEndY;
	public int scrollThumbHeight;
	public int visibleCount;
	/**
	 * Number of rows hidden below the view when the list is at its top, or 0 when everything fits.
	 */
	public int scrollRange;
	public int rowHeight;
	public int listHeight;
	/**
	 * Top of the drawn rows, centred inside listTopY..listEndY when there are fewer rows than fit.
	 */
	public int contentTop;
	/**
	 * Extra scroll position that up/down move in variants 30 and 31 while the list can scroll.
	 */
	public int scrollOffset;
	public Image headerImage;
	/**
	 * Each timer holds an absolute time that is compared with GameCanvas2.frameTime; they are not
	 * durations.
	 */
	public long scoresTimer;
	public long keyAccelTimer;
	public long cursorTimer;
	public long scrollTimer;
	/**
	 * Blink phase; while true, the character under the input cursor is left out.
	 */
	public boolean cursorOn;
	/**
	 * Set once the mode 4 count-up has finished; after that paint stops changing game.rowOffsets.
	 */
	public boolean scoresAnimating;
	/**
	 * True only on frames where 100 ms have passed, so each scrolling text moves one pixel per
	 * tick and not per frame.
	 */
	public boolean animRunning;
	public short leftSoftKey;
	public short rightSoftKey;
	public short captionId;
	/**
	 * String index of the title; 0 means no title.
	 */
	public short header1;
	public String headerText;
	/**
	 * Per-row pause countdown for scrolling text. A positive value means paused for that many
	 * ticks, and 0 means scrolling.
	 */
	public byte[] detailsReverse;
	/**
	 * Per-row pixel offset of text that is too wide or too tall for its space.
	 */
	public int[] secondaryScroll;
	/**
	 * String indices of the rows. In mode 9, ids 0 and -1 mark 16-char and 64-char text fields
	 * instead of labels.
	 */
	public short[] itemIds;
	public String[] currentTexts;
	/**
	 * Columns of entry data, indexed [column][entry]; the length of column 0 is the entry count.
	 */
	public String[][] contentStrings2;
	/**
	 * Per row, the index into itemData[row] of the option now shown, or a value parsed from entry
	 * data.
	 */
	public int[] itemValues;
	/**
	 * Key pad grid positions, filled by init in mode 6.
	 */
	public int[] labelY;
	public int[] colX;
	/**
	 * Per row, string ids of the selectable options; null or empty means the row has no options.
	 */
	public short[][] itemData;
	/**
	 * Image specs as {image id, frame count}; an id of -1 means no image.
	 */
	public short[][] imageSpecs;
	/**
	 * Editable character buffers, one per field (mode 9) or per key pad row (mode 6); '\0' marks
	 * an empty cell.
	 */
	public char[][] inputBuffers;
	public Image[] labelImages;
	public SpriteStrip[] labelStrips;
	public Font font;
	public Font highlightFont;

	/**
	 * Screen with no caption and no items, built in mode 5.
	 */
	public ListScreen(GameCanvas2 game, short leftKind, short rightKind) {
		init(game, (short) 0, new short[0], leftKind, rightKind, 5, -1);
	}

	public ListScreen(GameCanvas2 game, short caption, short leftKind, short rightKind, int screenMode) {
		init(game, caption, new short[0], leftKind, rightKind, screenMode, -1);
	}

	public ListScreen(GameCanvas2 game, short caption, short[] ids, short leftKind, short rightKind, int screenMode) {
		init(game, caption, ids, leftKind, rightKind, screenMode, -1);
	}

	/**
	 * Single-item form, used by the text modes that read only itemIds[0].
	 */
	public ListScreen(GameCanvas2 game, short caption, short id, short leftKind, short rightKind, int screenMode) {
		init(game, caption, new short[] {id}, leftKind, rightKind, screenMode, -1);
	}

	/**
	 * Shared setup. Every array indexed by row is sized here before layout runs, so layout and
	 * paint can index them by row.
	 */
	private void init(GameCanvas2 game, short caption, short[] ids, short leftKind, short rightKind, int screenMode,
			int variant) {
		this.game = game;
		audioController = game.audioController;
		captionId = caption;
		itemIds = ids;
		mode = screenMode;
		this.variant = variant;
		int length;
		// When variant is 25 the arrays are sized from StringTable.names (the leaderboard rows)
		// instead of ids.
		if (variant == 25) {
			length = StringTable.names.length;
		} else {
			length = itemIds.length;
		}
		itemData = new short[length][];
		itemValues = new int[length];
		imageSpecs = new short[0][];
		leftSoftKey = leftKind;
		rightSoftKey = rightKind;
		// Modes 0, 2, 5 and 10 use baseFont and buttonDown; modes 1, 3, 4, 6, 7, 8 and 9 use
		// buttonBack and buttonStart; any other mode leaves the fonts unset.
		if ((screenMode != 0) && (screenMode != 2) && (screenMode != 5) && (screenMode != 10)) {
			if ((screenMode == 6) || (screenMode == 7) || (screenMode == 4) || (screenMode == 9)
					|| (screenMode == 1) || (screenMode == 3) || (screenMode == 8)) {
				font = game.buttonBack;
				highlightFont = game.buttonStart;
			}
		} else {
			font = game.baseFont;
			highlightFont = game.buttonDown;
		}
		// The score table scrolls long names per row, so it needs one offset and one pause counter
		// for each row.
		if (screenMode == 7) {
			secondaryScroll = new int[length];
			detailsReverse = new byte[length];
		}
		// Key pad grid: 5 columns at x 57, 95, ..., 209 and 6 rows at y 90, 118, ..., 230. Each
		// row buffer holds 10 chars, two per cell, all starting as '0'.
		if (screenMode == 6) {
			colX = new int[5];
			labelY = new int[6];
			for (int col = 0; col < 5; col++) {
				colX[col] = 57 + (col * 38);
			}

			for (int row = 0; row < 6; row++) {
				labelY[row] = 90 + (row * 28);
			}

			inputBuffers = new char[6][];
			for (int row = 0; row < 6; row++) {
				inputBuffers[row] = new char[10];
				for (int col = 0; col < 10; col++) {
					inputBuffers[row][col] = '0';
				}

			}

			lastKey = -1;
			cursorCycle = -1;
		} else if (screenMode == 9) {
			int fieldCount = 0;
			int fieldKinds[] = new int[length];
			for (int i = 0; i < length; i++) {
				if (itemIds[i] == 0 || itemIds[i] == -1) {
					fieldKinds[fieldCount++] = itemIds[i];
				}
			}

			inputBuffers = new char[fieldCount][];
			for (int i = 0; i < fieldCount; i++) {
				if (fieldKinds[i] == -1) {
					inputBuffers[i] = new char[64];
				} else {
					inputBuffers[i] = new char[16];
				}
			}

			lastKey = -1;
			cursorCycle = 0;
		}
		highlightColor = 0xffffff;
		// layout reads the font chosen above, so it has to run last.
		layout(length);
	}

	/**
	 * Draws one frame. Clips are set and reset around every region, so each branch starts from a
	 * full-screen clip or the list clip.
	 */
	public final void paint(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		// After 2 s with no new press, the pending character is committed and the cursor moves on.
		// The cursor then blinks, 150 ms on and 300 ms off.
		if (mode == 6 || mode == 9) {
			if (keyAccelTimer < GameCanvas2.frameTime && lastKey != -1) {
				nextChar();
				keyAccelTimer = GameCanvas2.frameTime + 2000L;
			}
			if (cursorTimer < GameCanvas2.frameTime) {
				cursorOn = !cursorOn;
				cursorTimer = GameCanvas2.frameTime + (cursorOn ? 150 : 300);
			}
		}
		// The scroll state exists only where some text may scroll, so the 100 ms tick runs only
		// then.
		if (secondaryScroll != null) {
			if (scrollTimer < GameCanvas2.frameTime) {
				animRunning = true;
				scrollTimer = GameCanvas2.frameTime + 100L;
			} else {
				animRunning = false;
			}
		}
		// When the list can scroll, content moves up by whole rows; for example rowHeight 20 and
		// viewIndex 3 shift it up by 60 px.
		int listY = scrollRange > 0 ? (contentTop - (rowHeight * viewIndex)) : contentTop;
		if (mode != 10) {
			paintScrollbar(graphics);
		}
		// Header image centred 6 px above the rows, framed by two offset rectangles that give a
		// thick yellow border.
		if (headerImage != null && mode != 10) {
			int imageY = contentTop - headerImage.getHeight() - 6;
			graphics.drawImage(headerImage, 240 / 2, imageY, 17);
			graphics.setColor(0xf7f700);
			graphics.drawRect((240 / 2) - (headerImage.getWidth() >> 1) - 2, imageY - 1,
					headerImage.getWidth() + 3,
					headerImage.getHeight() + 1);
			graphics.drawRect((240 / 2) - (headerImage.getWidth() >> 1) - 1, imageY - 2,
					headerImage.getWidth() + 1,
					headerImage.getHeight() + 3);
		}
		switch (mode) {
			case 0:
			case 9: {
				int fieldIndex = 0;
				// titleSpace is the height left once the backdrop, bottom bar, a 3 px margin and
				// every row are taken. layout uses the same formula to decide whether to allocate
				// the single scroll slot read below.
				int titleHeight = font.textHeight(font.wrapText(game.strings[header1], font.wrapWidth));
				int titleSpace = 320 - game.backdrop.getHeight() - game.bottomBarImage.getHeight()
						- 3
						- (rowHeight * itemIds.length);
				if (header1 != 0 || headerText != null) { // has title
					String title = header1 != 0 ? game.strings[header1] : headerText;
					if (currentTexts != null) {
						title = GameCanvas2.replacePercents(title, currentTexts);
					}
					if (titleHeight > titleSpace) { // title taller than its space: scroll it
						graphics.setClip(0, game.backdrop.getHeight(), 240, titleSpace);
						font.drawChars(
								graphics,
								font.wrapText(title, font.wrapWidth),
								117,
								game.backdrop.getHeight() - secondaryScroll[0],
								17);
						// Cycle: scroll 1 px per tick until the end of the text fits, pause 5
						// ticks, jump back to 0, pause 5 ticks again, then the countdown ends with
						// the offset at 0 and scrolling starts over.
						if (animRunning) {
							if (detailsReverse[0] > 0) { // pausing
								if (--detailsReverse[0] == 0 && secondaryScroll[0] != 0) { // pause ended: restart scroll
									secondaryScroll[0] = 0;
									detailsReverse[0] = 5;
								}
							} else {
								secondaryScroll[0]++;
							}
						}
						// pause when the end is reached
						if (detailsReverse[0] == 0 && (titleHeight - secondaryScroll[0]) < titleSpace) {
							detailsReverse[0] = 5;
						}
					} else { // everything fits
						font.drawChars(
								graphics,
								font.wrapText(title, font.wrapWidth),
								240 / 2,
								contentTop,
								33);
					}
				}
				// Variants 32 and 33 show a fixed note under the backdrop; layout already added
				// its height to listTopY.
				if (mode == 0 && variant == 32) {
					char chars[] = game.baseFont.wrapText(game.strings[170], game.baseFont.wrapWidth);
					game.baseFont.drawChars(graphics, chars, 240 / 2, game.backdrop.getHeight() + 1, 17);
				} else if (mode == 0 && variant == 33) {
					char chars[] = game.baseFont.wrapText(game.strings[169], game.baseFont.wrapWidth);
					game.baseFont.drawChars(graphics, chars, 240 / 2, game.backdrop.getHeight() + 1, 17);
				}
				graphics.setClip(0, contentTop, 240, listHeight);
				// fieldIndex has to match the buffer of the first visible row, so fields scrolled
				// above the view are counted first.
				if (mode == 9) { // count the text fields above the visible rows
					for (int row = 0; row < viewIndex; row++) {
						if (itemIds[row] == 0 || itemIds[row] == -1) {
							fieldIndex++;
						}
					}
				}
				// Drawing rows; viewIndex + visibleCount never passes itemCount, because layout
				// caps visibleCount.
				for (int row = viewIndex; row < (viewIndex + visibleCount); row++) {
					int rowY = listY + (rowHeight * row);
					// Field box: yellow for the active field, and for every field in variant 15,
					// otherwise white.
					if (mode == 9 && (itemIds[row] == 0 || itemIds[row] == -1)) { // text field
						String text = "";
						if (variant != 15 && fieldIndex != inputCursorY) {
							graphics.setColor(0xffffff);
						} else {
							graphics.setColor(0xfffc00);
						}
						int boxWidth = 234;
						int boxX = 3;
						// Narrows the box by 13 px and moves it 6 px right, so it stays clear of
						// the scrollbar at x 232.
						if (scrollRange > 0) { // reserve space for scrollbar
							boxWidth -= 13;
							boxX += 6;
						}
						graphics.fillRect(boxX, rowY - 1, boxWidth, rowHeight);
						// Only non-empty cells are collected, so the measured width ignores '\0'
						// gaps.
						int maxChars = itemIds[row] == 0 ? 16 : 64;
						for (int c = 0; c < maxChars; c++) {
							if (inputBuffers[fieldIndex][c] != '\0') {
								text = text + (new Character(inputBuffers[fieldIndex][c]).toString());
							}
						}

						// In variants 16 and 17 field 1 shows an '@' before its text; it is added
						// here only so the width includes it.
						if (variant == 16 && fieldIndex == 1 || variant == 17 && fieldIndex == 1) {
							text = text + "@";
						}
						int textWidth;
						// Masked fields (field 2 in variants 16 and 17, and every field in variant
						// 18) are measured as one asterisk per character of the trimmed text.
						if (variant == 16 && fieldIndex == 2 || variant == 17 && fieldIndex == 2 || variant == 18) { // masked
							char masked[] = new char[text.trim().length()];
							for (int c = 0; c < masked.length; c++) {
								masked[c] = '*';
							}

							textWidth = font.charsWidth(masked, 0);
						} else {
							textWidth = font.stringWidth(text.trim());
						}
						boolean atDrawn = false;
						int offsetX = 0;
						int textX;
						// Wider text is right-aligned so its end, where typing happens, stays
						// visible. For example boxWidth 234 and textWidth 250 give textX 3 + 234 -
						// 250 = -13.
						if (textWidth > boxWidth) {
							textX = ((240 - boxWidth) >> 1) + boxWidth - textWidth;
						} else {
							textX = (240 - textWidth) >> 1;
						}
						if (mode == 0 && variant == 25) { // leaderboard
							graphics.setClip(0, 0, 240, 320);
						} else {
							graphics.setClip((240 - boxWidth) >> 1, rowY, boxWidth, rowHeight);
						}
						// After drawing the '@', c-- makes the loop visit cell 0 again, so the
						// prefix takes no buffer slot.
						int glyph = font.glyphIndex('@');
						for (int c = 0; c < maxChars; c++) {
							boolean masked = false;
							if (!atDrawn && c == 0
									&& (variant == 16 && fieldIndex == 1 || variant == 17 && fieldIndex == 1)) {
								font.drawString(graphics, "@", textX + offsetX, rowY, 0x14);
								offsetX += ((SpriteSheet) font).srcWidth[0][glyph] + font.letterSpacing;
								atDrawn = true;
								c--;
							} else {
								// The masked character under the cursor is drawn in clear, so the
								// one just typed can be read.
								if (!cursorOn || c != inputCursorX || fieldIndex != inputCursorY) { // cursor blink
									char ch = inputBuffers[fieldIndex][c];
									if ((variant == 16 && fieldIndex == 2 || variant == 17 && fieldIndex == 2
											|| variant == 18)
											&& ch != '\0' && (c != inputCursorX || fieldIndex != inputCursorY)) {
										ch = '*';
										masked = true;
									}
									font.drawChars(graphics, new char[] {ch}, textX + offsetX, rowY, 0x14);
								}
								// The pen moves by the source width of the glyph. An unknown glyph
								// (-1, such as '\0') moves it by half a space.
								glyph = masked ? font.glyphIndex('*') : font.glyphIndex(inputBuffers[fieldIndex][c]);
								offsetX += (glyph == -1 ? font.spaceWidth >> 1
										: ((SpriteSheet) font).srcWidth[0][glyph]) + font.letterSpacing;
							}
						}

						graphics.setClip(0, 0, 240, 320);
						// Black outline, drawn with the clip one pixel shorter so the box of the
						// last row does not spill past the list.
						if (variant != 15) {
							graphics.setClip(0, contentTop, 240, listHeight - 1);
							graphics.setColor(0);
							graphics.drawRect(boxX, rowY - 1, boxWidth, rowHeight);
							graphics.setClip(0, contentTop, 240, listHeight);
						}
						fieldIndex++;
					} else {
						String label;
						// Labels come from currentTexts for menuKind 0, for 54, and for 9 on ids
						// 173 and 0. Otherwise the label is the string of the id, followed by
						// string 175 and the current option of the row.
						if (menuKind != 0 && menuKind != 54
								&& (menuKind != 9 || itemIds[row] != 173 && itemIds[row] != 0)) {
							label = game.strings[itemIds[row]];
							if (itemData[row] != null && itemData[row].length > 0) {
								label = label + game.strings[175] + game.strings[itemData[row][itemValues[row]]];
							}
						} else {
							label = currentTexts[row];
						}
						// Rows with options get bouncing arrows (hudLayer frames 4 left and 12
						// right, moving by tickCount % 4); other rows get still arrows with the
						// frames swapped.
						if (row == selectedItem) { // selected item with arrows
							int leftFrame;
							int rightFrame;
							int arrowShift;
							if (menuKind != 54 && itemData[row] != null && itemData[row].length > 0) {
								leftFrame = 4;
								rightFrame = 12;
								arrowShift = game.tickCount % 4;
							} else {
								leftFrame = 12;
								rightFrame = 4;
								arrowShift = 0;
							}
							// Leaderboard rows are two font lines tall (layout doubles rowHeight),
							// with the name above the label.
							if (mode == 0 && variant == 25) { // leaderboard
								highlightFont.drawString(graphics, StringTable.names[row], 30, rowY, 0x14);
								highlightFont.drawString(graphics, StringTable.labels[row], 30,
										rowY + highlightFont.lineHeight, 0x14);
							} else {
								char chars[] = label.toCharArray();
								int labelWidth = font.charsWidth(chars, 0);
								int arrowY = rowY + (font.textHeight(chars) >> 1);
								highlightFont.drawString(graphics, label, 240 / 2, rowY, 17);
								game.hudLayer.draw(graphics, ((240 - labelWidth) >> 1) - 10 - arrowShift,
										arrowY, leftFrame, 0, 3);
								game.hudLayer.draw(graphics, ((240 + labelWidth) >> 1) + 10 + arrowShift,
										arrowY, rightFrame, 0, 3);
							}
						} else if (mode == 0 && variant == 25) { // leaderboard
							font.drawString(graphics, StringTable.names[row], 30, rowY, 0x14);
							font.drawString(graphics, StringTable.labels[row], 30, rowY + font.lineHeight, 0x14);
						} else {
							font.drawString(graphics, label, 240 / 2, rowY, 17);
						}
						// Checkmark after the label for id 184, or for id 223 when
						// game.isSelected(game.scrollStep), in menuKinds 36 and 39 while the menu
						// is open and something is selected.
						if (game.menuOpen && (menuKind == 36 || menuKind == 39) && !game.selectedIds.isEmpty()
								&& (itemIds[row] == 184 || itemIds[row] == 223 && game.isSelected(game.scrollStep))) {
							graphics.setClip(0, 0, 240, 320);
							int labelWidth = font.stringWidth(label);
							graphics.drawImage(((BattleScene) game.controller).checkmarkImage,
									(240 + labelWidth) >> 1, rowY, 0x14);
							graphics.setClip(0, contentTop, 240, listHeight);
						}
					}
				}

				graphics.setClip(0, 0, 240, 320);
				// The description is the string right after the id of the selected row. It sits
				// one row below the list and is moved up if it would reach the button sprite; for
				// example textY 250, height 60 and maxY 290 give y 230.
				if (menuKind == 0) { // description of the selected entry
					char chars[] = game.baseFont.wrapText(game.strings[itemIds[selectedItem] + 1],
							game.baseFont.wrapWidth);
					int textHeight = game.baseFont.textHeight(chars);
					int textY = contentTop + (rowHeight * (itemCount + 1));
					int maxY = 320 - game.buttonSprite.height - 3;
					int y = textY + textHeight < maxY ? textY : maxY - textHeight;
					game.baseFont.drawChars(graphics, chars, 240 / 2, y, 17);
					return;
				}
				break;
			}

			// Image carousel: image, side arrows and a two-line caption (string 65 +
			// selectedItem), centred as one block between listTopY and listEndY plus one line.
			case 1: {
				int imageWidth = labelImages[selectedItem].getWidth();
				int blockHeight = labelImages[selectedItem].getHeight() + (font.lineHeight << 1) + 3;
				int arrowAnim = game.tickCount % 4;
				// Block centring: with listTopY 40, listEndY 280, lineHeight 20 and blockHeight
				// 100, the image starts at 40 + (300 - 40 - 100)/2 = 120.
				int imageStartY = listTopY + ((listEndY + font.lineHeight - listTopY - blockHeight) >> 1);
				game.hudLayer.draw(graphics, ((240 - imageWidth) >> 1) - 10 - arrowAnim,
						imageStartY + (labelImages[selectedItem].getHeight() >> 1), 4, 0, 17);
				graphics.drawImage(labelImages[selectedItem], 240 / 2, imageStartY, 17);
				game.hudLayer.draw(graphics, ((240 + imageWidth) >> 1) + 10 + arrowAnim,
						imageStartY + (labelImages[selectedItem].getHeight() >> 1), 12, 0, 17);
				int textY = imageStartY + (labelImages[selectedItem].getHeight() + 3);
				graphics.setClip(0, textY, 240, font.lineHeight << 1);
				font.drawString(graphics, game.strings[65 + selectedItem], 240 / 2, textY, 1);
				return;
			}

			// Wrapped text scrolled by whole lines through listY; layout turned its line count
			// into itemCount.
			case 2:
			case 3: {
				String text = game.strings[itemIds[0]];
				if (currentTexts != null) {
					text = GameCanvas2.replacePercents(text, currentTexts);
				}
				char chars[] = font.wrapText(text, font.wrapWidth - labelWidthOffset);
				graphics.setClip(0, contentTop, 240, listHeight);
				font.drawChars(graphics, chars, 240 / 2 + xOffset, listY, 17);
				// paint toggles cursorOn only in modes 6 and 9, so here string 124 shows at the
				// bottom while cursorOn is true.
				if (cursorOn) {
					graphics.setClip(0, contentTop, 240, 320);
					font.drawString(graphics, game.strings[124], 240 / 2, 319, 33);
					return;
				}
				break;
			}

			case 4:
			case 7: {
				// Count-up: per tick each row adds 1, then the largest of 100, 10 or 1 that does
				// not overshoot. For example target 250 goes 0, 101, 202, 213, 224. The time row
				// is set at once, and after scoresTimer every row jumps to its target.
				if (mode == 4 && !scoresAnimating) { // count the scores up
					int shownTotal = 0;
					int targetTotal = 0;
					boolean timeUp = false;
					if (GameCanvas2.frameTime >= scoresTimer) {
						timeUp = true;
					}
					for (int row = 0; row < itemIds.length; row++) {
						int target = game.mode == 0 ? game.rowCounts[row] : game.levelData[row];
						if ((game.mode == 1 && row == 5) || (game.mode == 0 && row == 4)) {
							game.rowOffsets[row] = target;
						} else if (game.rowOffsets[row] < target) {
							if (timeUp) {
								game.rowOffsets[row] = target;
								continue;
							}
							game.rowOffsets[row]++;
							for (int step = 100; step >= 1; step /= 10) {
								if (game.rowOffsets[row] + step <= target) {
									game.rowOffsets[row] += step;
									break;
								}
							}
						}
						targetTotal += target;
						shownTotal += game.rowOffsets[row];
					}

					// Finishing flips scoresAnimating, so queueRelease(25) is called once per
					// activation.
					if (targetTotal == shownTotal || timeUp) {
						scoresAnimating = true;
						audioController.queueRelease(25);
					}
				}
				// Mode 7 shows high scores or top times by menuKind 12. Mode 4 picks its values
				// and caption from game.phase.
				int values[] = null;
				if (mode == 7) {
					values = menuKind == 12 ? game.display2.highScores : game.display2.topTimes;
				} else if (game.phase == 0) {
					captionId = 78;
					values = game.rowOffsets;
				} else if (game.phase == 1) {
					captionId = 79;
					if (game.mode == 0) {
						values = game.levelData;
					} else {
						values = game.rowOffsets;
					}
				}
				for (int row = 0; row < itemIds.length; row++) {
					graphics.setClip(0, contentTop, 240, listHeight);
					int rowY = listY + (rowHeight * row);
					if (mode == 4) {
						font.drawString(graphics, game.strings[itemIds[row]], 30, rowY, 0x14);
					} else {
						// The row at game.rankIndex is drawn in highlightFont.
						if (game.rankIndex == row) {
							highlightFont.drawString(graphics, Integer.toString(row + 1) + ". ", 30, rowY, 0x14);
						} else {
							font.drawString(graphics, Integer.toString(row + 1) + ". ", 30, rowY, 0x14);
						}
						String name = menuKind == 12 ? game.display2.highNames[row]
								: game.display2.topTimeNames[row];
						// The name column runs from after a "00. " rank to 3 px before a
						// five-digit value that ends at x 210; longer names scroll with the same
						// pause cycle as the title.
						int nameEnd = 210 - font.stringWidth("00000") - 3;
						int nameX = 30 + font.stringWidth("00. ");
						int nameWidth = font.stringWidth(name);
						graphics.setClip(nameX, contentTop, nameEnd - nameX, listHeight);
						if (animRunning) {
							if (detailsReverse[row] > 0) { // pausing
								if (--detailsReverse[row] == 0) {
									secondaryScroll[row] = 0;
								}
							} else {
								secondaryScroll[row]++;
							}
						}
						if (nameWidth > nameEnd - nameX) { // too wide: scroll the name
							if (detailsReverse[row] == 0 && nameX - secondaryScroll[row] + nameWidth < nameEnd) {
								detailsReverse[row] = 5;
							}
							nameX -= secondaryScroll[row];
						}
						if (game.rankIndex == row) {
							highlightFont.drawString(graphics, name, nameX, rowY, 0x14);
						} else {
							font.drawString(graphics, name, nameX, rowY, 0x14);
						}
					}
					graphics.setClip(0, contentTop, 240, listHeight);
					// The time row (row 4 when game.mode is 0, row 5 when it is 1) goes through
					// formatTime; other values are drawn as plain integers.
					if (mode == 4 && ((game.mode == 0 && row == 4) || (game.mode == 1 && row == 5))) {
						font.drawString(graphics, game.formatTime((long) values[row]), 210, rowY, 0x18);
					} else if (mode == 7 && game.rankIndex == row) {
						highlightFont.drawString(graphics, Integer.toString(values[row]), 210, rowY, 0x18);
					} else {
						font.drawString(graphics, Integer.toString(values[row]), 210, rowY, 0x18);
					}
					graphics.setClip(0, 0, 240, 320);
				}
				break;
			}

			// Key pad: each cell shows its two buffer chars, cell col holding chars 2*col and
			// 2*col+1, drawn at the same point with anchors 0xa and 6.
			case 6: // key pad
				graphics.setColor(0x2c3a4c);
				graphics.fillRect(0, 0, 240, 320);
				graphics.drawImage(labelImages[0], 0, 0, 20);
				for (int row = 0; row < 6; row++) {
					for (int col = 0; col < 5; col++) {
						char high = inputBuffers[row][col << 1];
						char low = inputBuffers[row][(col << 1) + 1];
						String highText = new Character(high).toString();
						String lowText = new Character(low).toString();
						// In variant 2 the cell under the cursor blinks only the char at
						// inputCursorX (even for the first char, odd for the second) and is
						// overlaid with labelImages[1].
						if (variant == 2 && row == cursorRow && col == cursorCol) {
							if (!cursorOn || (inputCursorX % 2) != 0) {
								font.drawString(graphics, highText, colX[col], labelY[row], 0xa);
							}
							if (!cursorOn || (inputCursorX % 2) != 1) {
								font.drawString(graphics, lowText, colX[col], labelY[row], 6);
							}
							graphics.drawImage(labelImages[1], colX[col], labelY[row], 3);
						} else if (high == '0' && low == '0') {
							font.drawString(graphics, ".", colX[col], labelY[row], 0xa);
							font.drawString(graphics, ".", colX[col], labelY[row], 6);
						} else {
							font.drawString(graphics, highText, colX[col], labelY[row], 0xa);
							font.drawString(graphics, lowText, colX[col], labelY[row], 6);
						}
					}

				}

				// y = (320 + 230 + 14) / 2 = 282, halfway between the last row and the bottom
				// edge.
				if (variant == 1) {
					font.drawString(graphics, currentTexts[0], 240 / 2, (320 + labelY[5] + 14) >> 1, 3);
					return;
				}
				break;

			// Cards: a title followed by page numbers for the current group, then up to 7 image
			// cards.
			case 8: { // cards
				if (header1 != 0 && header1 != -1) {
					String title = game.strings[header1];
					char[] headerChars = title.toCharArray();
					int pageCount;
					// Page count is ceil(entries / 7), capped at 4. Variants 3 and 11 keep the
					// full list in memory, so they subtract the pages before the group; for
					// example 40 entries in group 4 give min(6 - 4, 4) = 2.
					if (variant != 11 && variant != 3) {
						pageCount = Math.min((entryCount + 6) / 7, 4);
					} else {
						pageCount = Math.min((entryCount + 6) / 7 - maxViewIndex, 4);
					}
					for (int page = 0; page < pageCount; page++) {
						title = title + " " + Integer.toString(page + maxViewIndex + 1);
					}

					// The full title with all page numbers is measured for centring, then drawn
					// piece by piece so the current page can be highlighted.
					int titleWidth = font.stringWidth(title);
					int titleY = game.backdrop.getHeight() + 2;
					font.drawChars(graphics, headerChars, (240 - titleWidth) >> 1, titleY, 0x14);
					int labelAnchorX = font.charsWidth(headerChars, 0);
					int arrowY = titleY + (font.textHeight(headerChars) >> 1);
					for (int page = 0; page < pageCount; page++) {
						String pageLabel = " " + Integer.toString(page + maxViewIndex + 1);
						if (pageIndex == page) {
							highlightFont.drawString(graphics, pageLabel, ((240 - titleWidth) >> 1) + labelAnchorX,
									titleY, 0x14);
							if ((page + maxViewIndex) != 0) {
								game.hudLayer.draw(graphics, ((240 - titleWidth) >> 1) - 2, arrowY, 4, 0, 10);
							}
							// There is a next page when this is not the last shown page. Variants
							// 3 and 11 also count pages beyond the group; for others, exactly 28
							// loaded entries (a full group) lets onKey ask the controller for
							// more.
							boolean hasNext = false;
							if (variant != 11 && variant != 3) {
								if (pageIndex != pageCount - 1 || entryCount == 28) {
									hasNext = true;
								}
							} else if (pageIndex != pageCount - 1
									|| pageIndex == 3 && (pageIndex + maxViewIndex + 1) * 7 < entryCount) {
								hasNext = true;
							}
							if (hasNext) {
								game.hudLayer.draw(graphics, ((240 + titleWidth) >> 1) + 2, arrowY, 12, 0, 6);
							}
						} else {
							font.drawString(graphics, pageLabel, ((240 - titleWidth) >> 1) + labelAnchorX,
									titleY, 0x14);
						}
						labelAnchorX += font.stringWidth(pageLabel);
					}
				}

				graphics.setClip(0, contentTop, 240, listHeight);
				// Row 0 with no image shows string 1 in the middle of the screen, as for an empty
				// list.
				for (int row = viewIndex; row < (viewIndex + visibleCount); row++) {
					if (game.images[row] == null) {
						if (row == 0) {
							font.drawString(graphics, game.strings[1], 240 / 2, 160, 3);
						}
					} else {
						int width = game.images[row].getWidth();
						int height = game.images[row].getHeight();
						int centerY = listY + (rowHeight * row) + 14;
						// With the menu open, images sit at x 205 with two text lines to their
						// left; otherwise they are centred with no text.
						if (game.menuOpen) {
							graphics.drawImage(game.images[row], 205, centerY, 3);
							if (variant == 8) {
								// Variant 8 frames each card green when itemData[row][0] is 184,
								// red otherwise.
								graphics.setColor(itemData[row][0] == 184 ? 0x2bf035 : 0xed1717);
								graphics.drawRect(205 - (width >> 1) + 1, centerY - (height >> 1), width - 2, height);
								graphics.drawRect(205 - (width >> 1), centerY - (height >> 1) + 1, width, height - 2);
								int entry = (pageIndex * 7) + row;
								// A non-blank column 10 adds an icon that bobs by the absolute
								// cosine of frameTime / 4, shifted right by 6.
								if (contentStrings2[10][entry].trim().length() > 0) { // bouncing marker
									BattleScene scene = (BattleScene) game.controller;
									int iconX = 205 + (scene.iconImage.getWidth() >> 2);
									int iconY = centerY - (Math.abs(GameCanvas2.cosFixed(
											(int) (GameCanvas2.frameTime >> 2))) >> 6);
									graphics.drawImage(scene.iconImage, iconX, iconY, 0x24);
								}
							} else if (row != selectedItem) {
								graphics.setColor(0x63a5bd);
								graphics.drawRect(205 - (width >> 1) + 1, centerY - (height >> 1), width - 2, height);
								graphics.drawRect(205 - (width >> 1), centerY - (height >> 1) + 1, width, height - 2);
							}
							String firstLine = currentTexts[row].substring(0, currentTexts[row].indexOf('\u00b6'));
							String secondLine = currentTexts[row].substring(currentTexts[row].indexOf('\u00b6') + 1);
							int textX = 7;
							int textWidth = Math.max(font.stringWidth(firstLine), font.stringWidth(secondLine));
							graphics.setClip(7, 0, 170, 320);
							if (animRunning) {
								if (detailsReverse[row] > 0) { // pausing
									if (--detailsReverse[row] == 0) {
										secondaryScroll[row] = 0;
									}
								} else {
									secondaryScroll[row]++;
								}
							}
							// Text wider than the 170 px box (x 7..177) scrolls with the same
							// 5-tick pause cycle as the names.
							if (textWidth > 170) { // too wide: scroll the text
								if (detailsReverse[row] == 0 && 7 - secondaryScroll[row] + textWidth < 177) {
									detailsReverse[row] = 5;
								}
								textX = 7 - secondaryScroll[row];
							}
							// Variant 7 keeps its first line still and scrolls only the second.
							int firstX = variant == 7 ? 7 : textX;
							Font rowFont = row != selectedItem ? font : highlightFont;
							rowFont.drawString(graphics, firstLine, firstX, centerY + 2, 0x24);
							rowFont.drawString(graphics, secondLine, textX, centerY + rowFont.lineHeight - 3, 0x24);
							graphics.setClip(0, 0, 240, 320);
						} else {
							graphics.drawImage(game.images[row], 240 / 2, centerY, 3);
							if (row != selectedItem) {
								graphics.setColor(0x63a5bd);
								graphics.drawRect((240 / 2) - (width >> 1) + 1, centerY - (height >> 1), width - 2,
										height);
								graphics.drawRect((240 / 2) - (width >> 1), centerY - (height >> 1) + 1, width,
										height - 2);
							}
						}
					}
				}

				graphics.setClip(0, 0, 240, 320);
				// Yellow frame around the selected card, at x 205 with the menu open, otherwise
				// centred.
				if (game.images[selectedItem] != null) {
					int frameX;
					if (game.menuOpen) {
						frameX = 205;
					} else {
						frameX = 240 / 2;
					}
					graphics.setColor(0xf7f700);
					graphics.drawRect(frameX - (game.images[selectedItem].getWidth() >> 1) - 2,
							listY + (rowHeight * selectedItem) + 1, game.images[selectedItem].getWidth() + 3,
							game.images[selectedItem].getHeight() + 1);
					graphics.drawRect(frameX - (game.images[selectedItem].getWidth() >> 1) - 1,
							listY + (rowHeight * selectedItem), game.images[selectedItem].getWidth() + 1,
							game.images[selectedItem].getHeight() + 3);
				}
				// Variant 3 checks entries by absolute index, page (pageIndex + maxViewIndex)
				// times 7 plus the row.
				if (game.menuOpen && variant == 3) {
					for (int row = viewIndex; row < (viewIndex + visibleCount); row++) {
						int entry = ((pageIndex + maxViewIndex) * 7) + row;
						if (game.images[row] != null && game.isSelected(entry)) {
							int centerY = listY + (rowHeight * row) + 14;
							graphics.drawImage(((BattleScene) game.controller).checkmarkImage, 205, centerY, 0x24);
						}
					}

				}
				break;
			}

			// Product chooser: image, description (string itemIds[3 * selectedItem + 1]) and up to
			// two option lines, which lines holds in order.
			case 10: { // product choice
				Vector lines = new Vector();
				int blockHeight = 0 + labelImages[selectedItem].getHeight();
				lines.addElement(font.wrapText(game.strings[itemIds[(selectedItem * 3) + 1]], 230));
				// After game over, option 0 (string 152) appears when productTable entry 0 exists,
				// and option 1 (string itemIds[3 * selectedItem + 2]) when entry 1 exists or
				// loading finished. Otherwise only option 1 is listed.
				if (game.gameOver) {
					if (game.productTable[selectedItem][0] != null) {
						lines.addElement(font.wrapText(game.strings[152], 218));
					}
					if (game.productTable[selectedItem][1] != null || game.loadComplete) {
						lines.addElement(font.wrapText(game.strings[itemIds[(selectedItem * 3) + 2]], 218));
					}
				} else {
					lines.addElement(font.wrapText(game.strings[itemIds[(selectedItem * 3) + 2]], 218));
				}

				for (int line = 0; line < lines.size(); line++) {
					blockHeight += font.textHeight((char[]) lines.elementAt(line));
				}

				// The block is centred between listTopY and listEndY but never starts above
				// listTopY.
				int imageY = Math.max(listTopY, (listTopY + listEndY - blockHeight) >> 1);
				int arrowShift = game.tickCount % 4;
				int lineIndex = 0;
				graphics.drawImage(labelImages[selectedItem], 240 / 2, imageY, 17);
				int imageHeight = labelImages[selectedItem].getHeight();
				if (game.productCount > 1) {
					int imageWidth = labelImages[selectedItem].getWidth();
					game.hudLayer.draw(graphics, ((240 - imageWidth) >> 1) - 10 - arrowShift,
							imageY + (imageHeight >> 1), 4, 0, 3);
					game.hudLayer.draw(graphics, ((240 + imageWidth) >> 1) + 10 + arrowShift,
							imageY + (imageHeight >> 1), 12, 0, 3);
				}
				// lineIndex counts the lines drawn, so it ends up as the index in lines of option
				// 1 whether or not option 0 is present.
				int textY = imageY + imageHeight;
				lineIndex++;
				char description[] = (char[]) lines.elementAt(0);
				font.drawChars(graphics, description, 240 / 2, textY, 17);
				textY += font.textHeight(description);
				if (game.gameOver) {
					if (game.productTable[selectedItem][0] != null) {
						lineIndex++;
						char option[] = (char[]) lines.elementAt(1);
						int optionHeight = highlightFont.textHeight(option);
						if (choiceIndex == 0) {
							highlightFont.drawChars(graphics, option, 240 / 2, textY, 17);
							int optionWidth = highlightFont.charsWidth(option, 0);
							game.hudLayer.draw(graphics, ((240 - optionWidth) >> 1) - 10,
									textY + (optionHeight >> 1), 12, 0, 3);
							game.hudLayer.draw(graphics, ((240 + optionWidth) >> 1) + 10,
									textY + (optionHeight >> 1), 4, 0, 3);
						} else {
							font.drawChars(graphics, option, 240 / 2, textY, 17);
						}
						textY += optionHeight;
					}
					// Neither entry 1 nor a finished load means there is no second option to draw.
					if (game.productTable[selectedItem][1] == null && !game.loadComplete) {
						break;
					}
					char option[] = (char[]) lines.elementAt(lineIndex);
					if (choiceIndex != 0) {
						highlightFont.drawChars(graphics, option, 240 / 2, textY, 17);
						int optionWidth = highlightFont.charsWidth(option, 0);
						int arrowY = textY + (highlightFont.textHeight(option) >> 1);
						game.hudLayer.draw(graphics, ((240 - optionWidth) >> 1) - 10, arrowY, 12, 0, 3);
						game.hudLayer.draw(graphics, ((240 + optionWidth) >> 1) + 10, arrowY, 4, 0, 3);
						return;
					}
					font.drawChars(graphics, option, 240 / 2, textY, 17);
					return;
				}
				// Before game over, the single option is shown highlighted, with inward arrows.
				char option[] = (char[]) lines.elementAt(1);
				highlightFont.drawChars(graphics, option, 240 / 2, textY, 17);
				int optionWidth = highlightFont.charsWidth(option, 0);
				int arrowY = textY + (highlightFont.textHeight(option) >> 1);
				game.hudLayer.draw(graphics, ((240 - optionWidth) >> 1) - 10, arrowY, 12, 0, 3);
				game.hudLayer.draw(graphics, ((240 + optionWidth) >> 1) + 10, arrowY, 4, 0, 3);
				break;
			}

			default:
				break;
		}
	}

	/**
	 * Recomputes the vertical layout from the font, title, header image and count. It resets
	 * viewIndex and, except in mode 10, the selection, so every setter that calls it moves the
	 * view to the top.
	 */
	public final void layout(int count) {
		if (mode != 10) {
			selectedItem = 0;
		}
		viewIndex = 0;
		itemCount = count;
		// Card rows are at least 28 px, or two lines if taller; leaderboard rows are doubled to
		// hold two lines.
		rowHeight = mode == 8 ? Math.max(28, font.lineHeight << 1) : font.lineHeight; // cards
		if (mode == 0 && variant == 25) { // leaderboard
			rowHeight <<= 1;
		}

		// listTopY grows in order: backdrop + 2, then 37 for a header image, then the variant
		// note, then the title.
		listTopY = game.backdrop.getHeight() + 2;
		if (headerImage != null && mode != 10) {
			listTopY += 37;
		}
		if (mode == 0 && variant == 32) {
			listTopY += 1 + game.baseFont.textHeight(game.baseFont.wrapText(game.strings[170], game.baseFont.wrapWidth));
		} else if (mode == 0 && variant == 33) {
			listTopY += 1 + game.baseFont.textHeight(game.baseFont.wrapText(game.strings[169], game.baseFont.wrapWidth));
		}
		// A title that does not fit takes all of titleSpace and gets the one-slot scroll state
		// that paint reads. Cards leave 1.5 title heights, for example 30 px for a 20 px title.
		if (header1 != 0 && mode != 10) { // has title
			if (font.textHeight(font.wrapText(game.strings[header1], font.wrapWidth))
					> 320 - game.backdrop.getHeight() - game.bottomBarImage.getHeight() - 3
							- (rowHeight * itemIds.length)) { // title taller than its space
				listTopY += 320 - game.backdrop.getHeight() - game.bottomBarImage.getHeight() - 3
						- (rowHeight * itemIds.length);
				secondaryScroll = new int[1];
				detailsReverse = new byte[1];
			} else if (mode == 8) { // cards
				listTopY += font.textHeight(font.wrapText(game.strings[header1], font.wrapWidth)) * 3 >> 1;
			} else {
				listTopY += font.textHeight(font.wrapText(game.strings[header1], font.wrapWidth));
			}
		}
		listEndY = 320 - game.bottomBarImage.getHeight();
		// The variant 22 screen keeps room at the bottom for the tallest of the row descriptions,
		// so none overlaps the list.
		if (mode == 0 && variant == 22) { // room for the tallest description
			int maxHeight = 0;
			for (int i = 0; i < itemIds.length; i++) {
				int height = game.baseFont.textHeight(game.baseFont.wrapText(
						game.strings[itemIds[i] + 1], game.baseFont.wrapWidth));
				if (height > maxHeight) {
					maxHeight = height;
				}
			}

			listEndY -= maxHeight;
		}
		// Modes 2 and 3 count wrapped lines: text 190 px tall at rowHeight 19 gives itemCount 10.
		if (mode == 2 || mode == 3) {
			String text = game.strings[itemIds[0]];
			if (currentTexts != null) {
				text = GameCanvas2.replacePercents(text, currentTexts);
			}
			itemCount = font.textHeight(font.wrapText(text, font.wrapWidth - labelWidthOffset)) / rowHeight;
		}
		// Only whole rows are shown. For example a 205 px span at rowHeight 20 shows 10 rows, adds
		// 5 >> 1 = 2 to listTopY, and with 14 items gives scrollRange 4 and a thumb of 200 / 5 =
		// 40 px.
		if (mode != 10) {
			visibleCount = (listEndY - listTopY) / rowHeight;
			scrollRange = (itemCount - visibleCount) > 0 ? itemCount - visibleCount : 0;
			listTopY += ((listEndY - listTopY) % rowHeight) >> 1;
			listEndY = listTopY + (visibleCount * rowHeight);
			scrollThumbHeight = Math.max(1, (listEndY - listTopY) / (scrollRange + 1));
			visibleCount = Math.min(visibleCount, itemCount);
			listHeight = visibleCount * rowHeight;
		}
		// In mode 10 listHeight is not recomputed, so contentTop uses whatever value it already
		// holds.
		contentTop = listTopY + ((listEndY - listTopY - listHeight) >> 1);
	}

	/**
	 * Prepares the screen for display: loads images from imageSpecs, restarts the text-scroll
	 * pauses and sets up per-mode state, then shows the selection from the top.
	 */
	public final void activate() {
		labelImages = new Image[imageSpecs.length];
		labelStrips = new SpriteStrip[imageSpecs.length];
		for (int i = 0; i < imageSpecs.length; i++) {
			// An entry with more than one frame is also wrapped in a SpriteStrip with that many
			// frames.
			if (imageSpecs[i] != null && imageSpecs[i][0] != -1) {
				labelImages[i] = GameCanvas2.loadSporeImage(imageSpecs[i][0]);
				if (imageSpecs[i][1] > 1) {
					labelStrips[i] = new SpriteStrip(labelImages[i], imageSpecs[i][1]);
				}
			}
		}

		// Every scrolling text starts with a 5-tick pause before it moves.
		if (detailsReverse != null) {
			for (int i = 0; i < detailsReverse.length; i++) {
				detailsReverse[i] = 5;
			}

		}
		switch (mode) {
			case 0:
				// The language screen rebuilds each label through the character map of the new
				// font; for each char the last matching map entry wins.
				if (variant == 22) { // lang-select
					int length = itemIds.length;
					font = game.buttonOptions;
					highlightFont = game.bottomImage;
					currentTexts = new String[length];
					for (int i = 0; i < length; i++) {
						char chars[] = game.strings[itemIds[i]].toCharArray();
						for (int j = 0; j < chars.length; j++) {
							char ch = chars[j];
							// The language comes from display2.language, else game.message, else
							// playerName.
							String language = "??";
							if (game.display2.language != null) {
								language = game.display2.language;
							} else if (game.message != null) {
								language = game.message;
							} else if (game.playerName != null) {
								language = game.playerName;
							}
							if (language.equals("tr")) { // Turkish dotless and dotted i
								if (ch == '\u0131') {
									chars[j] = 'I';
									continue;
								}
								if (ch == 'i') {
									chars[j] = '\u0130';
									continue;
								}
							}
							for (int k = 0; k < font.charMapFrom.length; k++) {
								if (ch == font.charMapFrom[k]) {
									chars[j] = font.charMapTo[k];
								}
							}

						}

						currentTexts[i] = new String(chars);
					}

					layout(length);
				} else if (variant == 20 || variant == 21) {
					int length = contentStrings2[0].length;
					currentTexts = new String[length];
					itemValues = new int[length];
					for (int i = 0; i < length; i++) {
						currentTexts[i] = contentStrings2[1][i];
						itemValues[i] = Integer.parseInt(contentStrings2[0][i]);
					}

					layout(length);
				}
				if (secondaryScroll != null) {
					for (int i = 0; i < secondaryScroll.length; i++) {
						secondaryScroll[i] = 0;
					}

				}
				break;

			// The carousel has one position per image spec.
			case 1:
				itemCount = imageSpecs.length;
				break;

			case 2:
			case 3:
				layout(itemCount);
				break;

			// The count-up is cut short 8 s after activation.
			case 4:
				scoresAnimating = false;
				scoresTimer = GameCanvas2.frameTime + 8000L;
				break;

			// The key pad cursor starts at the top-left cell. The soft keys depend on the variant
			// and on game.mode.
			case 6:
				inputCursorX = 0;
				cursorCol = 0;
				cursorRow = 0;
				if (variant != 0 && variant != 1) {
					leftSoftKey = 3;
					if (game.mode != 0) {
						rightSoftKey = 4;
					}
					break;
				}
				if (game.mode == 0) {
					leftSoftKey = 5;
					rightSoftKey = 6;
					break;
				}
				leftSoftKey = 6;
				rightSoftKey = 4;
				break;

			// Stats are reloaded, then blank names show as "...". Names are filled when game.mode
			// is 0, times otherwise.
			case 7:
				game.display2.readStats(true);
				for (int i = 0; i < 10; i++) {
					if (game.mode == 0) {
						if (game.display2.highNames[i].equals("")) {
							game.display2.highNames[i] = "...";
						}
					} else if (game.display2.topTimeNames[i].equals("")) {
						game.display2.topTimeNames[i] = "...";
					}
				}
				break;

			// Cards start on the first page of the first group; loadPage loads the entries and
			// sets the title.
			case 8:
				pageIndex = 0;
				maxViewIndex = 0;
				loadPage();
				break;

			// Forms start on the first field with the cursor after its text. Variant 15 moves to
			// the last filled line instead.
			case 9:
				selectedItem = 0;
				inputCursorY = 0;
				resetCursor();
				if (variant == 15) {
					seekLastField();
				}
				break;

			// setHeaderImage runs layout, which in mode 10 keeps selectedItem, so the chosen
			// product survives activation.
			case 10:
				itemCount = game.productCount;
				setHeaderImage(labelImages[selectedItem]);
				break;

			default:
				break;
		}
		viewIndex = 0;
		ensureVisible();
	}

	/**
	 * Drops the loaded images. The arrays must already be sized by activate.
	 */
	public final void releaseImages() {
		for (int i = 0; i < imageSpecs.length; i++) {
			labelImages[i] = null;
			labelStrips[i] = null;
		}

	}

	/**
	 * Scrolls by at most one row per call, except at the ends. For example, with 5 visible rows
	 * and viewIndex 0, moving the selection to row 4 gives 4 - 0 > 3, so viewIndex becomes 1 and a
	 * row stays visible below the selection.
	 */
	private void ensureVisible() {
		if (visibleCount < itemCount) {
			if (selectedItem == 0) {
				viewIndex = 0;
			} else if (selectedItem == (itemCount - 1)) {
				viewIndex = selectedItem - (visibleCount - 1);
			} else if ((selectedItem - viewIndex) > (visibleCount - 2)) {
				viewIndex++;
			} else if (viewIndex > (selectedItem - 1)) {
				viewIndex--;
			}
		}
	}

	/**
	 * Key bits: 0x202 up, 0x8004 down, 0x808 left, 0x2010 right. break navigate goes to the
	 * vertical selection and option toggles at the end; a plain break goes to the left/right
	 * selection code after the switch.
	 */
	public final void onKey(int keys) {
		navigate: {
			switch (mode) {
				case 0:
					break navigate;
				case 1:
					break;
				case 2:
				case 3:
				case 4:
				case 7:
					// In the text and score modes up and down only scroll the view, clamped to
					// 0..scrollRange.
					if ((keys & 0x202) != 0) { // scroll up
						if (--viewIndex < 0) {
							viewIndex = 0;
							return;
						}
						return;
					}
					if ((keys & 0x8004) != 0 && ++viewIndex > scrollRange) { // scroll down
						viewIndex = scrollRange;
						return;
					}
					return;
				case 8:
					// Previous page. Variants other than 3 and 11 hold one group at a time, so
					// leaving its first page sets game.animFrame to the first entry of the
					// previous group and asks the controller to reload.
					if ((keys & 0x808) != 0) { // previous page
						if (variant != 3 && variant != 11) {
							if (pageIndex > 0) {
								pageIndex--;
								loadPage();
								break navigate;
							}
							// Moving back a group lands on its last page (pageIndex 3).
							if (maxViewIndex > 0 && game.menuOpen) {
								pageIndex = 3;
								maxViewIndex -= 4;
								game.animFrame = maxViewIndex * 7;
								game.controller.scrollTo(listTarget);
							}
							break navigate;
						}
						if (pageIndex > 0) {
							pageIndex--;
							loadPage();
							break navigate;
						}
						if (maxViewIndex > 0) {
							pageIndex = 3;
							maxViewIndex -= 4;
							loadPage();
						}
						break navigate;
					}
					// Next page, within the loaded entries. With exactly 28 loaded and fewer than
					// 998 pages reached, the controller is asked for the next group; variants 3
					// and 11 step through absolute pages and wrap pageIndex 3 into the next group.
					if ((keys & 0x2010) != 0) { // next page
						if (variant != 3 && variant != 11) {
							if (pageIndex < (entryCount - 1) / 7) {
								pageIndex++;
								loadPage();
							} else if (entryCount == 28 && maxViewIndex + pageIndex < 998 && game.menuOpen) {
								pageIndex = 0;
								maxViewIndex += 4;
								game.animFrame = maxViewIndex * 7;
								game.controller.scrollTo(listTarget);
							}
						} else if (pageIndex + maxViewIndex < (entryCount - 1) / 7) {
							if (pageIndex < 3) {
								pageIndex++;
							} else {
								pageIndex = 0;
								maxViewIndex += 4;
							}
							loadPage();
						}
					}
					break navigate;
				// Up and down switch between the two option lines, then the choice is forced onto
				// one that exists, for example to 1 when productTable entry 0 is null.
				case 10:
					if ((keys & 0x8004) == 0 && (keys & 0x202) == 0) {
						break;
					}
					choiceIndex = ++choiceIndex % 2;
					if (game.productTable[selectedItem][0] == null) {
						choiceIndex = 1;
						break;
					}
					if (game.productTable[selectedItem][1] == null && !game.loadComplete) {
						choiceIndex = 0;
					}
					break;
				default:
					return;
			}
			// Left and right move the selection with wraparound; the modulo means itemCount must
			// not be 0.
			if ((keys & 0x808) == 0 && (keys & 0x2010) == 0) {
				return;
			}
			if ((keys & 0x808) != 0) {
				if (--selectedItem < 0) {
					selectedItem = itemCount - 1;
				}
				ensureVisible();
			} else if ((keys & 0x2010) != 0) {
				selectedItem = ++selectedItem % itemCount;
				ensureVisible();
			}
			// Switching products updates the header image (layout keeps the selection in mode 10),
			// selects the first option that exists and refreshes the soft keys.
			int selected = selectedItem;
			if (mode == 10 && game.productCount > 1) { // product choice
				setHeaderImage(labelImages[selectedItem]);
				selectedItem = selected;
				if (game.productTable[selectedItem][0] == null) {
					choiceIndex = 1;
				} else {
					choiceIndex = 0;
				}
				updateSoftKeys();
			}
			return;
		}
		// Vertical movement wraps at both ends. Left or right on a row with options toggles a
		// stored preference, chosen by the row's id.
		if ((keys & 0x202) != 0) {
			if (--selectedItem < 0) {
				selectedItem = itemCount - 1;
			}
			ensureVisible();
		} else if ((keys & 0x8004) != 0) {
			selectedItem = ++selectedItem % itemCount;
			ensureVisible();
		} else if (((keys & 0x2010) != 0 || (keys & 0x808) != 0) && mode == 0 && itemData.length > selectedItem
				&& itemData[selectedItem] != null) { // toggle an option
			// Each toggle is saved at once and copied into pages[7].itemValues (slot 0 for
			// sound, slot 1 for vibration).
			switch (itemIds[selectedItem]) {
				case 2:
					game.display2.musicOn = !game.display2.musicOn;
					if (game.display2.musicOn) {
						audioController.queueItem(9);
						game.gameState.pages[7].itemValues[0] = 1;
					} else {
						// Turning music off during game.mode 4 also makes the queueRelease(27)
						// call.
						if (game.mode == 4) {
							audioController.queueRelease(27);
						}
						game.gameState.pages[7].itemValues[0] = 0;
					}
					game.display2.savePrefs();
					break;
				case 52:
					game.display2.vibrateOn = !game.display2.vibrateOn;
					game.gameState.pages[7].itemValues[1] = game.display2.vibrateOn ? 1 : 0;
					game.display2.savePrefs();
					if (game.display2.vibrateOn) {
						game.display.vibrate(500);
					}
					break;
				case 123:
					game.display2.hasHint = !game.display2.hasHint;
					game.display2.savePrefs();
					break;
				default:
					break;
			}
		}
		// In menuKind 7, rows 0 and 1 get left soft key 6 and every other row gets 3.
		if (menuKind == 7) {
			if (selectedItem != 0 && selectedItem != 1) {
				leftSoftKey = 3;
				return;
			}
			leftSoftKey = 6;
		}
	}

	/**
	 * Text entry and cursor moves. Navigation bits are handled first and return; digit-like bits
	 * then go to the multi-tap code, where repeated presses of one key cycle through
	 * game.keypadChars.
	 */
	public final void handleKeyInput(int key) {
		if (mode == 6) { // key pad
			// Key pad movement wraps; left and right also move to the previous or next row when
			// they pass the row's edge.
			if ((key & 2) != 0) {
				if (--cursorRow < 0) {
					cursorRow = 5;
				}
				resetCursor();
				return;
			}
			if ((key & 4) != 0) {
				cursorRow = ++cursorRow % 6;
				resetCursor();
				return;
			}
			if ((key & 8) != 0) {
				if (--cursorCol < 0) {
					cursorCol = 4;
					if (--cursorRow < 0) {
						cursorRow = 5;
					}
				}
				resetCursor();
				return;
			}
			if ((key & 0x10) != 0) {
				if (++cursorCol == 5) {
					cursorCol = 0;
					if (++cursorRow == 6) {
						cursorRow = 0;
					}
				}
				resetCursor();
				return;
			}
			// Clearing resets the pair to "00" and drops any pending character.
			if ((key & 0x40) != 0) { // clear the pair
				inputCursorX = cursorCol << 1;
				inputBuffers[cursorRow][inputCursorX] = '0';
				inputBuffers[cursorRow][inputCursorX + 1] = '0';
				cursorCycle = -1;
				lastKey = -1;
				keyAccelTimer = GameCanvas2.frameTime + 2000L;
				return;
			}
		} else {
			// Up in a form. Variant 15 ignores it. Variants 30 and 31 move scrollOffset while the
			// list can scroll; other screens go to the previous field, wrapping to the option row
			// or to the last field.
			if ((key & 2) != 0) {
				if (variant == 15) {
					return;
				}
				// From the first field, up reaches the option row only when the last row is a
				// non-field with options.
				if (variant != 31 && variant != 30 || scrollRange <= 0) {
					if (--inputCursorY < 0) {
						if (inputCursorY == -1
								&& itemData[itemIds.length - 1] != null
								&& itemIds[itemIds.length - 1] != 0
								&& itemIds[itemIds.length - 1] != -1) {
							selectedItem = itemIds.length - 1;
							ensureVisible();
							return;
						}
						inputCursorY = inputBuffers.length - 1;
					}
					// Maps the field to a row: walk until inputCursorY fields are passed, then
					// step back to a non-field row. For example ids {5, 0, 7, -1} with
					// inputCursorY 1 give selectedItem 2, the row just above field 1.
					selectedItem = 0;
					int field = 0;
					while (field < inputCursorY) {
						if (itemIds[selectedItem] == 0 || itemIds[selectedItem] == -1) {
							field++;
						}
						selectedItem++;
					}
					while (selectedItem >= itemIds.length || itemIds[selectedItem] == 0
							|| itemIds[selectedItem] == -1) {
						selectedItem--;
					}
					ensureVisible();
					resetCursor();
					return;
				}
				if (--scrollOffset < 0) {
					scrollOffset++;
				}
				return;
			}
			// Down in a form: the next field, then the option row if there is one, else back to
			// the first field.
			if ((key & 4) != 0) {
				if (variant == 15) {
					return;
				}
				if (variant != 31 && variant != 30 || scrollRange <= 0) {
					if (++inputCursorY <= inputBuffers.length - 1) {
						selectedItem = 0;
						int field = 0;
						while (field < inputCursorY) {
							if (itemIds[selectedItem] == 0 || itemIds[selectedItem] == -1) {
								field++;
							}
							selectedItem++;
						}
						while (selectedItem >= itemIds.length || itemIds[selectedItem] == 0
								|| itemIds[selectedItem] == -1) {
							selectedItem--;
						}
					} else if (itemData[itemIds.length - 1] != null
							&& itemIds[itemIds.length - 1] != 0
							&& itemIds[itemIds.length - 1] != -1) {
						inputCursorY = -1;
						selectedItem = itemIds.length - 1;
					} else {
						inputCursorY = 0;
						selectedItem = 0;
					}
					ensureVisible();
					resetCursor();
					return;
				}
				// scrollOffset stops at itemCount - visibleCount.
				if (++scrollOffset == itemCount - visibleCount + 1) {
					scrollOffset--;
				}
				return;
			}
			// There, left and right toggle hasLocked for item 293 in menuKinds 41 and 43 and copy
			// it into itemValues. Key 0x40 calls gameState.goBack.
			if (inputCursorY == -1) { // on the option row below the fields
				if ((key & 0x10) == 0 && (key & 8) == 0) {
					if ((key & 0x40) != 0) {
						game.gameState.goBack();
					}
				} else if ((menuKind == 41 || menuKind == 43) && itemIds[selectedItem] == 293) {
					game.display2.hasLocked = !game.display2.hasLocked;
					itemValues[selectedItem] = game.display2.hasLocked ? 1 : 0;
					return;
				}
				return;
			}
			// Right advances only from a filled cell, so no gaps are left inside a field.
			if ((key & 0x10) != 0) {
				if (inputBuffers[inputCursorY][inputCursorX] != '\0') {
					nextChar();
				}
				return;
			}
			// Delete first clamps the cursor to the last cell of fixed-length fields: cell 9 for
			// menuKind 42, cell 15 for menuKind 43 field 4 and for menuKind 9 field 0.
			if ((key & 8) != 0 || (key & 0x40) != 0) { // delete
				if (menuKind == 42 && inputCursorX >= 9) {
					inputCursorX = 9;
				} else if (menuKind == 43 && inputCursorY == 4 && inputCursorX >= 15
						|| menuKind == 9 && inputCursorY == 0 && inputCursorX >= 15) {
					inputCursorX = 15;
				}
				// Deleting on an empty cell first steps back one. Past the start of a variant 15
				// line, the cursor moves to the end of the line above. On the first line the
				// cursor stays at 0, and key 0x40 calls gameState.goBack instead.
				if (inputBuffers[inputCursorY][inputCursorX] == '\0' && --inputCursorX < 0) {
					boolean stayOnField = true;
					if (mode == 9 && variant == 15) {
						if (--inputCursorY < 0) {
							inputCursorY = 0;
						} else {
							stayOnField = false;
							inputCursorX = 15;
							resetCursor();
						}
					}
					if (stayOnField) {
						inputCursorX = 0;
						if ((key & 0x40) != 0) {
							game.gameState.goBack();
							return;
						}
					}
				}
				inputBuffers[inputCursorY][inputCursorX] = '\0';
				// Variant 15 pulls the current line up when it fits after the previous line plus a
				// space. For example "HELLO" and "WORLD" give 16 - 5 = 11 > 5, so the line above
				// becomes "HELLO WORLD".
				if (mode == 9 && variant == 15 && inputCursorY > 0) { // pull the line up if it fits
					String previous = new String(inputBuffers[inputCursorY - 1]).trim();
					String current = new String(inputBuffers[inputCursorY]).trim();
					if (16 - previous.length() > current.length()) {
						inputBuffers[inputCursorY - 1][previous.length()] = ' ';
						System.arraycopy(current.toCharArray(), 0, inputBuffers[inputCursorY - 1],
								previous.length() + 1, current.length());
						inputBuffers[inputCursorY] = new char[16];
						resetCursor();
					}
				}
				// Deleting at cell 4 or 7 of a menuKind 42 field, where advanceCursor writes '/',
				// also clears the cell before it and moves the cursor there.
				if (menuKind == 42 && (inputCursorX == 4 || inputCursorX == 7)) {
					inputBuffers[inputCursorY][--inputCursorX] = '\0';
				}
				cursorCycle = 0;
				lastKey = -1;
				return;
			}
		}
		// The bits map to -1 for 128, 0 to 8 for 256 through 65536, and 9 for 1048576 in variant
		// 15 only; the ++ below turns these into keypadChars indices 0 to 10.
		int keyIndex = -1;
		switch (key) {
			case 128:
				break;
			case 256:
				keyIndex = 0;
				break;
			case 512:
				keyIndex = 1;
				break;
			case 1024:
				keyIndex = 2;
				break;
			case 2048:
				keyIndex = 3;
				break;
			case 4096:
				keyIndex = 4;
				break;
			case 8192:
				keyIndex = 5;
				break;
			case 16384:
				keyIndex = 6;
				break;
			case 32768:
				keyIndex = 7;
				break;
			case 65536:
				keyIndex = 8;
				break;
			case 1048576:
				if (variant == 15) {
					keyIndex = 9;
					break;
				}
				return;
			default:
				return;
		}
		// The pending character is committed before cycling when key 128 is pressed, when key 256
		// is pressed on the key pad, or when the key differs from the last one.
		if ((++keyIndex == 0 || mode == 6 && keyIndex == 1 || key != lastKey) && lastKey != -1) {
			nextChar();
		}
		keyAccelTimer = GameCanvas2.frameTime + 2000L;
		// Each press of the same key moves one step around its character list, wrapping at its
		// length.
		cursorCycle = ++cursorCycle % game.keypadChars[keyIndex].length;
		// On the key pad a lowercase letter sends the cycle back to index 0.
		if (mode == 6 && game.keypadChars[keyIndex][cursorCycle] >= 'a'
				&& game.keypadChars[keyIndex][cursorCycle] <= 'z') {
			cursorCycle = 0;
		}
		// Variant 15 word wrap, applied when typing at the start of a line whose previous line
		// ends in a non-space; keyIndex < 10 leaves out the 1048576 key.
		if (mode == 9 && variant == 15 && keyIndex < 10
				&& inputCursorY > 0 && inputCursorX == 0
				&& inputBuffers[inputCursorY][inputCursorX] != ' '
				&& inputBuffers[inputCursorY - 1][15] != ' ') { // move the last word of the previous line down
			// The word after the last space moves down. For example "GOOD MORNING SAM" keeps "GOOD
			// MORNING " and moves "SAM" to the current line, with the cursor at 3.
			String line = new String(inputBuffers[inputCursorY - 1]);
			int lastSpace = line.lastIndexOf(32);
			if (lastSpace > -1 && lastSpace < 15) {
				String tail = line.substring(lastSpace + 1, 16);
				String head = line.substring(0, lastSpace + 1);
				char[] tailChars = tail.toCharArray();
				char[] headChars = head.toCharArray();
				inputBuffers[inputCursorY - 1] = new char[16];
				inputBuffers[inputCursorY] = new char[16];
				System.arraycopy(headChars, 0, inputBuffers[inputCursorY - 1], 0, headChars.length);
				System.arraycopy(tailChars, 0, inputBuffers[inputCursorY], 0, tailChars.length);
				inputCursorX = inputBuffers[inputCursorY].length - 1;
				while (inputCursorX > 0 && inputBuffers[inputCursorY][inputCursorX - 1] == '\0') {
					inputCursorX--;
				}
			}
		}
		if (mode == 6) { // key pad
			inputBuffers[cursorRow][inputCursorX] = game.keypadChars[keyIndex][cursorCycle];
		} else {
			// menuKind 42 and 70 take only the first char of each key and advance at once, up to
			// cell 9. For 42, advanceCursor also inserts '/' at cells 4 and 7.
			if (menuKind == 42) {
				if (inputCursorX != 10) {
					inputBuffers[inputCursorY][inputCursorX] = game.keypadChars[keyIndex][0];
					advanceCursor(10);
				}
				return;
			}
			// Other single-char fields also write the key's first char and advance at once:
			// menuKind 43 field 4, menuKind 9 field 0, and menuKind 46 field 0 (variant -4) or
			// field 1 (variant -5).
			if (keyIndex >= 0 && menuKind == 43 && inputCursorY == 4 || menuKind == 9 && inputCursorY == 0) {
				inputBuffers[inputCursorY][inputCursorX] = game.keypadChars[keyIndex][0];
				nextChar();
				return;
			}
			if (keyIndex >= 0 && menuKind == 46
					&& (variant == -4 && inputCursorY == 0 || variant == -5 && inputCursorY == 1)) {
				inputBuffers[inputCursorY][inputCursorX] = game.keypadChars[keyIndex][0];
				nextChar();
				return;
			}
			if (keyIndex >= 0 && (menuKind == 9 && inputCursorY == 0 || menuKind == 70)) {
				if (menuKind == 70) {
					if (inputCursorX != 10) {
						inputBuffers[inputCursorY][inputCursorX] = game.keypadChars[keyIndex][0];
						advanceCursor(10);
						return;
					}
				} else {
					inputBuffers[inputCursorY][inputCursorX] = game.keypadChars[keyIndex][0];
					nextChar();
				}
				return;
			}
			// keyIndex 1 is key 256. Fields 0 and 1 in variants 16 and 17 cycle only through the
			// chars of ".-_+1"; elsewhere this key shows the char one before the cycle, for
			// example index 4 of 5 when the cycle is 0.
			if (keyIndex == 1) {
				int charIndex;
				if (keyIndex == 1 && (variant == 17 && (inputCursorY == 0 || inputCursorY == 1)
						|| variant == 16 && (inputCursorY == 0 || inputCursorY == 1))) {
					String allowed = ".-_+1";
					while (allowed.indexOf(game.keypadChars[1][cursorCycle]) == -1) {
						cursorCycle = ++cursorCycle % game.keypadChars[1].length;
					}
					charIndex = cursorCycle;
				} else {
					charIndex = (cursorCycle - 1 + game.keypadChars[keyIndex].length)
							% game.keypadChars[keyIndex].length;
				}
				inputBuffers[inputCursorY][inputCursorX] = game.keypadChars[keyIndex][charIndex];
			} else {
				inputBuffers[inputCursorY][inputCursorX] = game.keypadChars[keyIndex][cursorCycle];
			}
		}
		// Remembered so that a different key, or the 2 s timeout, commits this character.
		lastKey = key;
	}

	/**
	 * Advances with limit 0, which means the capacity of the field: cell 15 or 63.
	 */
	private void nextChar() {
		advanceCursor(0);
	}

	/**
	 * Moves the input cursor one cell right and clamps or wraps it at the field's end; the pending
	 * key is dropped.
	 */
	private void advanceCursor(int limit) {
		inputCursorX++;
		// Finds the row of the active field by counting ids 0 and -1, so the field's capacity can
		// be read from its id.
		int itemIndex = -1;
		for (int i = 0; i < itemIds.length; i++) {
			if (itemIds[i] == 0 || itemIds[i] == -1) {
				itemIndex++;
				if (itemIndex == inputCursorY) {
					itemIndex = i;
					break;
				}
			}
		}

		// Date-style fields: typing into cell 3 moves the cursor to 4, which gets '/', and the
		// cursor ends on 5.
		if (menuKind == 42 && (inputCursorX == 4 || inputCursorX == 7)) {
			inputBuffers[inputCursorY][inputCursorX++] = '/';
		}
		// An explicit limit allows cells up to limit - 1; the key pad allows 0 to 9 in each row.
		int maxX = limit - 1;
		if (mode == 6) { // key pad
			maxX = 9;
		} else if (limit == 0) {
			maxX = itemIds[itemIndex] == 0 ? 15 : 63;
		}
		// Past the end, the key pad goes to the next row, and variant 15 to the next line or to
		// the last cell of the final line; other fields stay on their last cell.
		if (inputCursorX > maxX) {
			if (mode == 6) { // key pad
				inputCursorX = 0;
				cursorRow = ++cursorRow % 6;
			} else if (variant == 15) { // continue on the next line
				if (++inputCursorY > inputBuffers.length - 1) {
					inputCursorY = inputBuffers.length - 1;
					inputCursorX = inputBuffers[inputCursorY].length - 1;
				} else {
					resetCursor();
				}
			} else {
				inputCursorX = maxX;
			}
		}
		// Keeps the key pad cell in step with the character column, two chars per cell.
		cursorCol = inputCursorX >> 1;
		if (mode == 6) { // key pad
			cursorCycle = -1;
		} else {
			cursorCycle = 0;
		}
		lastKey = -1;
	}

	/**
	 * Puts the cursor just after the last non-empty cell (on the last cell if the buffer is full)
	 * and restarts the blink and repeat timers. For example "AB" in a 16-char buffer gives column
	 * 2.
	 */
	private void resetCursor() {
		if (inputCursorY == -1) {
			return;
		}
		if (mode == 6) { // key pad
			inputCursorX = cursorCol << 1;
			cursorCycle = -1;
		} else {
			// Scanning back from the end over '\0' cells skips any empty cells inside the text.
			inputCursorX = inputBuffers[inputCursorY].length - 1;
			while (inputCursorX > 0 && inputBuffers[inputCursorY][inputCursorX - 1] == '\0') {
				inputCursorX--;
			}
			cursorCycle = 0;
		}
		cursorOn = false;
		cursorTimer = GameCanvas2.frameTime + 300L;
		lastKey = -1;
		keyAccelTimer = GameCanvas2.frameTime + 2000L;
	}

	private void seekLastField() {
		for (int i = 0; i < inputBuffers.length; i++) {
			if (new String(inputBuffers[i]).trim().length() > 0) {
				inputCursorY++;
				if (inputCursorY < inputBuffers.length) {
					continue;
				}
				inputCursorY--;
				break;
			}

			if (inputCursorY > 0) {
				inputCursorY--;
				break;
			}
		}
		// The cursor goes after the trimmed text, and a full line moves it back one; for example a
		// length of 16 gives column 15.
		inputCursorX = new String(inputBuffers[inputCursorY]).trim().length();
		if (inputCursorX >= 15) {
			inputCursorX--;
		}
	}

	/**
	 * Scrollbar track 4 px wide at x 232 + xOffset; the thumb position is computed in fixed point.
	 */
	private void paintScrollbar(Graphics graphics) {
		if (scrollRange > 0) {
			int barX = 232 + xOffset;
			graphics.clipRect(0, listTopY, 240, listEndY - listTopY + 1);
			graphics.setColor(highlightColor);
			graphics.drawRect(barX, listTopY, 4, listEndY - listTopY);
			// At the last position the thumb is pinned so it ends flush with the track, whatever
			// the rounding. For example a 200 px track with scrollRange 4 puts viewIndex 2 at top
			// + 80.
			int thumbY = scrollRange != viewIndex ? (listTopY +
					GameCanvas2.fromFixed(
							viewIndex * (GameCanvas2.toFixed(listEndY - listTopY)
									/ (scrollRange + 1)))) : (listEndY - scrollThumbHeight);
			graphics.fillRect(barX, thumbY, 4, scrollThumbHeight);
			graphics.setClip(0, 0, 240, 320);
		}
	}

	/**
	 * Because the layout is recomputed, the view and, outside mode 10, the selection go back to
	 * the top.
	 */
	public final void setHeaderImage(Image image) {
		headerImage = image;
		layout(itemCount);
	}

	/**
	 * 0 means no title; the row space is recomputed through layout.
	 */
	public final void setTitleIndex(short titleIdx) {
		header1 = titleIdx;
		layout(itemCount);
	}

	public final void setText(String text) {
		String texts[] = new String[1];
		texts[0] = text;
		setTexts(texts);
	}

	/**
	 * Null entries are stored as the text "null".
	 */
	public final void setTexts(String titles[]) {
		currentTexts = new String[titles.length];
		for (int i = 0; i < titles.length; i++) {
			if (titles[i] != null) {
				currentTexts[i] = titles[i];
			} else {
				currentTexts[i] = "null";
			}
		}

	}

	/**
	 * Replaces the buffer with a new one of the given size holding desc; a desc longer than size
	 * makes arraycopy throw, and a null desc leaves the buffer unchanged.
	 */
	public final void setInputText(int target, String desc, int size) {
		if (desc != null) {
			inputBuffers[target] = new char[size];
			System.arraycopy(desc.toCharArray(), 0, inputBuffers[target], 0, desc.length());
		}
	}

	/**
	 * Loads the entries of the current page into game.images, game.imageNames and currentTexts,
	 * then sets the title, which runs layout and selects the first card.
	 */
	public final void loadPage() {
		if (game.images != null) {
			game.releaseImages();
		}
		// Keeps the total at 999 pages of 7, which is 6993 entries. For example animFrame 6986
		// with 28 entries gives 7014 / 7 = 1002, so only 6993 - 6986 = 7 entries are kept.
		if ((game.animFrame + contentStrings2[0].length) / 7 > 999) { // keep at most 999 pages
			int count = 6993 - game.animFrame;
			String trimmed[][] = new String[contentStrings2.length][];
			for (int i = 0; i < contentStrings2.length; i++) {
				trimmed[i] = new String[count];
				System.arraycopy(contentStrings2[i], 0, trimmed[i], 0, count);
			}

			contentStrings2 = new String[trimmed.length][];
			BattleScene.copyStrings(trimmed, contentStrings2);
		}
		entryCount = contentStrings2[0].length;
		// Variants 3 and 11 index the whole list by absolute page; the others index within the
		// loaded group.
		int first;
		if (variant != 11 && variant != 3) {
			first = pageIndex * 7;
		} else {
			first = (pageIndex + maxViewIndex) * 7;
		}
		// Up to 7 cards per page; for example 20 entries on page 2 start at 14 and give 6 cards.
		itemCount = Math.min(7, entryCount - first);
		game.imageNames = new String[itemCount];
		currentTexts = new String[itemCount];
		game.images = new Image[itemCount];
		game.imagesLoaded = 0;
		// Variants 7 and 8 build their own texts. Variants 3, 4, 5, 6, 9, 10 and 11 take image
		// names from column 4 and texts from columns 2 and 3 when the menu is open; any other
		// variant leaves the page arrays empty.
		if (variant != 3 && variant != 6 && variant != 5 && variant != 4 && variant != 9 && variant != 10
				&& variant != 11) {
			// Variant 7 text is "#" plus column 8 and a period on the first line, and column 3 on
			// the second.
			if (variant == 7) {
				System.arraycopy(contentStrings2[4], first, game.imageNames, 0, itemCount);
				for (int i = 0; i < itemCount; i++) {
					int entry = first + i;
					currentTexts[i] = "#" + contentStrings2[8][entry] + "."
							+ (new Character('\u00b6').toString()) + contentStrings2[3][entry];
				}

			} else if (variant == 8) {
				itemValues = new int[itemCount];
				itemData = new short[itemCount][];
				for (int i = 0; i < itemCount; i++) {
					int entry = first + i;
					int firstId = Integer.parseInt(contentStrings2[3][entry]);
					int secondId = Integer.parseInt(contentStrings2[4][entry]);
					int thirdId = Integer.parseInt(contentStrings2[5][entry]);
					// Columns 3-5 are compared with the controller's selectedIndex. itemValues
					// takes whichever of columns 3 and 4 is not the selected one. itemData holds
					// 184 where column 5, or column 3, matches.
					itemValues[i] = ((MenuScreen2) game.controller).selectedIndex == firstId ? secondId : firstId;
					game.imageNames[i] = contentStrings2[2][entry];
					currentTexts[i] = game.strings[((MenuScreen2) game.controller).selectedIndex == firstId ? 243
							: 244];
					currentTexts[i] = currentTexts[i] + (new Character('\u00b6').toString())
							+ contentStrings2[0][entry];
					itemData[i] = new short[2];
					itemData[i][0] = ((MenuScreen2) game.controller).selectedIndex == thirdId ? (short) 184
							: (short) 0;
					itemData[i][1] = ((MenuScreen2) game.controller).selectedIndex == firstId ? (short) 184
							: (short) 0;
				}

			}
		} else {
			System.arraycopy(contentStrings2[4], first, game.imageNames, 0, itemCount);
			if (game.menuOpen) {
				for (int i = 0; i < itemCount; i++) {
					currentTexts[i] = contentStrings2[2][first + i] + (new Character('\u00b6').toString())
							+ contentStrings2[3][first + i];
				}

			}
		}
		// A single page with no earlier group needs no title; otherwise string 214 is shown with
		// the page numbers.
		if (entryCount <= 7 && maxViewIndex <= 0) {
			setTitleIndex((short) 0);
		} else {
			setTitleIndex((short) 214);
		}
	}

	/**
	 * The left soft key is 6 when the selected product has neither option and loading is
	 * unfinished, and 3 otherwise.
	 */
	public final void updateSoftKeys() {
		if (!game.loadComplete && game.productTable[selectedItem][0] == null
				&& game.productTable[selectedItem][1] == null) {
			leftSoftKey = 6;
		} else {
			leftSoftKey = 3;
		}
	}

}
