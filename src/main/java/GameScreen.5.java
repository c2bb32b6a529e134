import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends FullCanvas implements Runnable {
	private int keyState;
	private boolean effectDone;
	private int lastKey;
	private int bestTime;
	private int selectedInventoryId;
	private int stateTimer;
	private int frameCounter;
	private int menuIndex;
	private Image[] images;
	private int boardY;
	private Random random;
	private String message;
	private String bannerText;
	private int[] lineBreaks;
	private int cursor;
	private int gameState;
	private int bottomBarState;
	private int pendingStateAlt;
	private int dialogMode;
	private int energyCap;
	private int[] gradeTable;
	private int score;
	private int cursorCol;
	private int cursorRow;
	private int comboCount;
	private int animFrame;
	private int screenWidth;
	private int screenHeight;
	private int level2;
	private int cellOriginX;
	private int cellOriginY;
	private int[] chapterLimits;
	private int subState;
	private int[] ENEMY_MOVE_DX;
	private int[] ENEMY_MOVE_DY;
	private int[] itemIds;
	private static int[] enemyStats;
	private int flags;
	private static int[] slotPositions;
	private int choice;
	private int pageIndex;
	private int movePhase;
	private int[] choiceIds;
	private int[] choiceCounts;
	private int[] choiceFlags;
	private int activeSlot;
	private int bitIndex;
	private int effectBits;
	private int flagD;
	private static String[] introLines;
	private Font font;
	private Image[] iconImages;
	private String[] statusLabels;
	private String[] statusValues;
	private int bonusType;
	private int loadProgress;

	private void clearScreen(Graphics graphics) {
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	private void drawPiece(Graphics graphics, int x, int y, int z) {
		// Board coordinates are in half-pixels: x and y are doubled and offset by level2/boardY;
		// anchor 20 is TOP|LEFT.
		graphics.drawImage(images[x], level2 + ((y) << 1), boardY + ((z) << 1), 20);
	}

	private void drawTextLeft(Graphics graphics, String s, int z, int y) {
		// Draws with anchor LEFT|BOTTOM at the baseline, so the text sits with its baseline one
		// font baseline below the doubled row; the z argument is ignored.
		graphics.drawString(s, level2 + 0x14, boardY + ((y) << 1) + font.getBaselinePosition(), 4 | 0x40);
	}

	private void drawTextCentered(Graphics graphics, String s, int z) {
		graphics.drawString(s, level2 + 0x78, boardY + ((z) << 1) + font.getBaselinePosition(), 0x40 | 0x1);
	}

	private void drawFrame(Graphics graphics, int i, int j, int k, int l) {
		// All four values are board units and are doubled to pixels; the inner rectangle is inset
		// by one pixel, giving a two-pixel frame.
		i <<= 1; // x
		j <<= 1; // y
		k <<= 1; // w
		l <<= 1; // h
		graphics.drawRect(level2 + i + 1, boardY + j + 1, k - 1, l - 1);
		graphics.drawRect(level2 + i, boardY + j, k + 1, l + 1);
	}

	private void fillArea(Graphics graphics, int x, int z, int w, int h) {
		graphics.fillRect(level2 + ((x) << 1), boardY + ((z) << 1), w << 1, h << 1);
	}

	private static void applyColor(Graphics graphics, int r, int g, int b) {
		graphics.setColor(r, g, b);
	}

	private void drawTiles(Graphics graphics, int v, int w) {
		// Loops start at -1 so a partly visible row and column at the top-left are drawn;
		// drawBorder then masks everything outside the 120x120 board.
		for (int x = 0 - 1; x < 8; x++) {
			for (int y = 0 - 1; y < 8; y++) {
				drawPiece(graphics, getTileForDraw(v + y, w + x) + 1, (y << 4) + cellOriginX, (x << 4) + cellOriginY);
			}
		}
		drawBorder(graphics);
	}

	private void drawPattern(Graphics graphics, int v, int w, int startX) {
		// Every third row from startX is drawn, so stepping startX through 0..2 fills the board in
		// three passes.
		for (int x = startX - 1; x < 8; x += 3) {
			for (int y = 0 - 1; y < 8; y++) {
				drawPiece(graphics, getTileForDraw(v + y, w + x) + 1, (y << 4) + cellOriginX, (x << 4) + cellOriginY);
			}
		}
		// The cursor cell and the cell it moved from are redrawn every pass, so they stay visible
		// while the rest is only partly redrawn.
		drawPiece(graphics, getTileForDraw(v + cursorCol, w + cursorRow) + 1, (cursorCol << 4) + cellOriginX, (cursorRow << 4) + cellOriginY);
		drawPiece(graphics,
				getTileForDraw(v + (cursorCol - ENEMY_MOVE_DX[pageIndex]), w + cursorRow
						- ENEMY_MOVE_DY[pageIndex])
						+ 1, (cursorCol - ENEMY_MOVE_DX[pageIndex] << 4) + cellOriginX, (cursorRow
						- ENEMY_MOVE_DY[pageIndex] << 4)
						+ cellOriginY);
		drawBorder(graphics);
	}

	private void drawRing(Graphics graphics, int v, int w, int ring) {
		for (int x = ring - 1; x < 8 - ring; x++) {
			for (int y = ring - 1; y < 8 - ring; y++) {
				drawPiece(graphics, getTileForDraw(v + y, w + x) + 1, (y << 4) + cellOriginX, (x << 4) + cellOriginY);
			}
		}
		drawBorder(graphics);
	}

	private void drawStripes(Graphics graphics, int v, int w, int stripe, int style) {
		for (int x = 0 - 1; x < 8; x++) {
			for (int y = 0 - 1; y < 8; y++) {
				// (y + x + 2) % 6 gives diagonal bands 0..5; style 0 keeps cells above the
				// threshold and style 1 keeps those below 5 - stripe, so the two styles move in
				// opposite directions as stripe grows.
				if (((style == 0) && ((y + x + 2) % 6 > stripe)) || ((style == 1) && ((y + x + 2) % 6 < 5 - stripe))) {
					drawPiece(graphics, getTileForDraw(v + y, w + x) + 1, (y << 4) + cellOriginX, (x << 4) + cellOriginY);
				}
			}
		}
		drawBorder(graphics);
	}

	// Sets or clears the flag at bitIndex depending on whether the cell lies inside the ring
	private void drawGrid(Graphics graphics, int v, int w, int ring) {
		for (int x = 0 - 1; x < 8; x++) {
			for (int y = 0 - 1; y < 8; y++) {
				// Cells strictly within ring of the centre cell (3,3) count as inside; with ring 1
				// that is only (3,3) itself.
				if ((3 - ring < x) && (x < 3 + ring) && (3 - ring < y) && (y < 3 + ring)) {
					setFlag(bitIndex + 1 - 1);
				} else {
					flags &= ~(1 << bitIndex + 1 - 1);
				}
				drawPiece(graphics, getTileForDraw(v + y, w + x) + 1, (y << 4) + cellOriginX, (x << 4) + cellOriginY);
			}
		}
		drawBorder(graphics);
	}

	private void drawBorder(Graphics graphics) {
		graphics.setColor(0, 0, 0);
		// The four fills paint black above, below, left and right of the 120x120 board area, in
		// board units, covering tiles drawn past its edges.
		fillArea(graphics, 0 - level2, 0 - boardY, 120 + (level2 << 1), boardY);
		fillArea(graphics, 0 - level2, 120, 120 + (level2 << 1), boardY);
		fillArea(graphics, 0 - level2, 0, level2, 120);
		fillArea(graphics, 120, 0, level2, 120);
	}

	private void drawHeader(Graphics graphics) {
		int atkIdx = cellField(1);
		// Index 0 becomes 4 when flag 1 is set, and 1 becomes 5 when flag 2 is set; each check
		// sees the value left by the one before, so 3 with comboCount 3 ends as 1 and is not
		// checked again.
		if ((atkIdx == 0) && (getFlag(1) != 0)) {
			atkIdx = 4;
		}
		if ((atkIdx == 1) && (getFlag(2) != 0)) {
			atkIdx = 5;
		}
		if ((atkIdx == 3) && (comboCount == 3)) {
			atkIdx = 1;
		}
		graphics.drawImage(iconImages[63 + atkIdx], 0, boardY, 20);
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, boardY + iconImages[63 + atkIdx].getHeight(), 240, 240
				- iconImages[63 + atkIdx].getHeight());
		updateLabels();
		int offsetX = 0;
		if (energyCap > 0) {
			// Odd energyCap values shift right and even ones shift left by half, so the status bar
			// shakes while energyCap is positive.
			offsetX = (energyCap & 1) > 0 ? energyCap / 2 : -energyCap / 2;
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.drawImage(iconImages[62], 4 + offsetX, boardY, 20);
		graphics.drawString(statusLabels[1], 8 + offsetX, boardY + 2, 20);
		graphics.drawString(statusValues[1], 120 + 4 + offsetX, boardY + 2, 16 | 0x8);
		graphics.drawString(statusLabels[2], 132 + offsetX, boardY + 2, 20);
		graphics.drawString(statusValues[2], 8 + iconImages[62].getWidth() - 6 + offsetX, boardY + 2, 16 | 0x8);
	}

	private void drawUnits(Graphics graphics, int skip) {
		for (int j = 0; j < 3; j++) {
			int dx = 0;
			int dy = 0;
			// Ids 8 and up use the larger sprite, drawn 8 pixels up and left so it stays centred
			// on the slot.
			if (choiceIds[j] >= 8) {
				dx -= 8;
				dy -= 8;
			}
			if (j == skip) {
				dy += 4;
			}
			if ((choiceCounts[j] > 0) && (choiceFlags[j] == 0)) {
				drawBlock(graphics, 69 + enemyStats[(choiceIds[j] * 5) + 4], slotPositions[j << 1] + dx, slotPositions[(j << 1) + 1]
						+ dy);
			}
		}
	}

	private void drawSelection(Graphics graphics) {
		// Brightness pulses between about 160 and 255 using the first component of entry
		// (animFrame % 8) * 2 in gradeTable, which therefore holds values up to 100.
		int level = (int) (95 * gradeTable[(((animFrame % 8) << 1) << 1) + 0]) / 100 + 160;
		graphics.setColor(level, level, level);
		for (int j = 0; j < 3; j++) {
			if ((choiceCounts[j] > 0) && ((activeSlot == j) || (activeSlot == 3))) {
				if (choiceIds[j] < 8) {
					drawFrame(graphics, slotPositions[j << 1] - 1, slotPositions[(j << 1) + 1] - 1, 24 + 1, 32 + 1);
				} else {
					drawFrame(graphics, slotPositions[j << 1] - 1 - 8, slotPositions[(j << 1) + 1] - 1 - 8, 32 + 8 + 1, 32 + 8 + 1);
				}
			}
		}
	}

	private void drawCursor(Graphics graphics) {
		if (movePhase == 0) {
			// Sprite index is 61 + 2*pageIndex plus a walk frame that toggles every two ticks;
			// while moving, the sprite is drawn halfway (8 px) toward the next cell.
			drawBlock(graphics, 61 + (pageIndex << 1) + (animFrame / 2) % 2, (cursorCol << 4) + cellOriginX,
					(cursorRow << 4) + cellOriginY);
		} else {
			drawBlock(graphics, 61 + (pageIndex << 1) + (animFrame / 2) % 2,
					(cursorCol << 4) + (ENEMY_MOVE_DX[pageIndex] << 3) + cellOriginX, (cursorRow << 4)
							+ (ENEMY_MOVE_DY[pageIndex] << 3) + cellOriginY);
		}
	}

	private void drawEffects(Graphics graphics, int skip, int skip2, int t) {
		for (int j = 0; j < 3; j++) {
			if ((choiceCounts[j] > 0) && ((3 == skip2) || (j == skip2))) {
				if (skip == 0) {
					drawBlock(graphics, 81, slotPositions[j << 1] + 8, slotPositions[(j << 1) + 1]);
					if (t > 1) {
						drawBlock(graphics, 82, slotPositions[j << 1] + 8, slotPositions[(j << 1) + 1] + 0x10);
					}
				}
				if (skip == 1) {
					drawBlock(graphics, 83, slotPositions[j << 1] + 4, slotPositions[(j << 1) + 1] + 8);
				}
				if (skip == 2) {
					bonusType = 0;
					if (t < 7) {
						for (int k = 0; k < 8; k++) {
							// t is clamped to 0..5, so the burst radius shrinks from 40 to 0
							// pixels; entries with odd k step through gradeTable's direction
							// pairs.
							int z = (t <= 0 ? 0 : t);
							z = (z >= 5 ? 5 : z);
							int p = (int) (((5 - z) << 3) * gradeTable[((((k << 1) + 1) % 16) << 1) + 0]) / 100;
							int o = (int) (((5 - z) << 3) * gradeTable[((((k << 1) + 1) % 16) << 1) + 1]) / 100;
							if ((-4 < t) && (t <= 5)) {
								drawBlock(graphics, 84, slotPositions[j << 1] + 4 + p, slotPositions[(j << 1) + 1] + 8 + o);
							}
						}
					} else {
						for (int k = 0; k < 8; k++) {
							// Each of the 8 particles starts k ticks after t reaches 7 and travels
							// out for 7 ticks, up to 42 pixels at s = 7.
							int s = t - 7 - k;
							s = (s <= 0 ? 0 : s);
							s = (s >= 7 ? 7 : s);
							int p = (int) ((6 * s * gradeTable[(((k * 3 + t) % 16) << 1) + 0 + 0]) / 100);
							int o = (int) ((6 * s * gradeTable[(((k * 3 + t) % 16) << 1) + 0 + 1]) / 100);
							if ((t - 7 - k > 0) && (t - 7 - k <= 7)) {
								drawBlock(graphics, 84, slotPositions[j << 1] + 4 + p, slotPositions[(j << 1) + 1] + 8 + o);
							}
						}
					}
				}
				if (skip == 3) {
					bonusType = 0;
					for (int k = 0; k < 16; k++) {
						// This draws from nextSeededRandom, and bonusType is reset to 0 first, so
						// the horizontal pattern is the same on every frame.
						int p = nextSeededRandom(6) << 2;
						int o = (t - k) * 18;
						o = (o < 0 ? 0 : o);
						o = (o > 56 ? 56 : o);
						if ((-3 < t - k) && (t - k < 5)) {
							drawBlock(graphics, 85, slotPositions[j << 1] + p, o);
						}
					}
				}
				if (skip == 4) {
					for (int k = 0; k < 8; k++) {
						int p = k * 15;
						int o = (int) (6 * gradeTable[(((k << 1) + t * 3) % 16) << 1]) / 100 - (t << 3) + 120;
						drawBlock(graphics, 87 + ((k + t) % 2), p, o);
						drawBlock(graphics, 87 + ((k + t) % 2), p, o + 0x10);
					}
				}
				if (skip == 5) {
					for (int k = 0; k < 8; k++) {
						int p = k * 15;
						int o = (int) (6 * gradeTable[(((k << 1) + t * 3) % 16) << 1]) / 100 - (t << 3) + 120;
						for (int x = 0; x < (((k + t) % 3) + 1); x++) {
							drawBlock(graphics, 86, p, o - (6 * x));
						}
					}
				}
				if (skip == 6) {
					for (int k = 0; k < 7; k++) {
						int p = (k << 5) - k * 18;
						int o = k * 20;
						o = (k > 3) ? 120 - o : o;
						int z = 164 - (t * 15) - o;
						if ((z >= 0) && (z <= 64)) {
							drawBlock(graphics, 89, p, z);
						}
					}
				}
			}
		}
	}

	private void appendText(String s, int i) {
		if (i > 0) {
			// Keeps the text from lineBreaks[0] to the end of line i and appends s, then wraps
			// again.
			message = message.substring(lineBreaks[0], findLineEnd(i)) + s;
		} else {
			message = s;
		}
		message += bannerText;
		wrapText();
	}

	private void showMessage(String s, int i) {
		setText(s, i);
		dialogMode = 0x3c;
	}

	private void showPrompt(String s, int i) {
		choice = 0;
		setText(s, 10);
		dialogMode = 0x3d;
	}

	private void setText(String s, int i) {
		if (bottomBarState != 0) {
			pendingStateAlt = bottomBarState;
			bottomBarState = 0;
		}
		message = s;
		message += bannerText;
		lineBreaks[0] = 0;
		wrapText();
		cursor = i;
		animFrame = 0;
	}

	private void wrapText() {
		// Lines may be up to 240 pixels minus eight space widths; a line keeps growing past that
		// width while its next character is punctuation, so punctuation never starts a line.
		int nextLineWidth = 240 - 8 * font.stringWidth(" ");
		for (int line = 0; line < 3; line++) {
			// Each line starts where the previous one ended; only three lines are computed into
			// lineBreaks[1..3].
			lineBreaks[line + 1] = lineBreaks[line];
			while ((lineBreaks[line + 1] + 1 < message.length())
					&& ((font.stringWidth(message.substring(lineBreaks[line], lineBreaks[line + 1] + 1)) < nextLineWidth) || isPunctuation(message
							.charAt(lineBreaks[line + 1])))) {
				lineBreaks[line + 1]++;
			}
		}
	}

	// Punctuation
	private static boolean isPunctuation(char c) {
		boolean b = false;
		if ((c == 12290)/* ideographic full stop */|| (c == 44)/* comma */|| (c == 65292)/* fullwidth comma */
				|| (c == 33)/* exclamation */|| (c == 65281)/* fullwidth exclamation */|| (c == 63)/* question */
				|| (c == 65311)/* fullwidth question */) {
			b = true;
		}
		return b;
	}

	private String buildPadding() {
		String trailing = "";
		int width = 240 - 8 * font.stringWidth(" ");
		for (int i = width / font.stringWidth(" "); i >= 0; i--) {
			trailing += " ";
		}
		return trailing;
	}

	private int findLineEnd(int lines) {
		int nextLineWidth = 240 - 8 * font.stringWidth(" ");
		int end = 0;
		for (int line = 0; line < lines; line++) {
			int newend = end;
			// Scanning stops once only bannerText is left, so trailing padding does not count as
			// lines.
			if (!bannerText.startsWith(message.substring(end))) {
				while ((newend + 1 < message.length())
						&& ((font.stringWidth(message.substring(end, newend + 1)) < nextLineWidth) || isPunctuation(message.charAt(newend)))) {
					newend++;
				}
				end = newend;
			}
		}
		return end;
	}

	private void setFlag(int index) {
		flags |= 1 << index;
	}

	private int getFlag(int index) {
		return flags >> index & 1;
	}

	private int addScore(int i) {
		// Score is capped at 9999; the amount actually added is returned, and it is 0 once the cap
		// is reached.
		if (score + i > 9999) {
			i = 9999 - score;
		}
		score += i;
		return i;
	}

	private int addToQueue(int item) {
		boolean added = false;
		// Places the item in the first empty (0) slot; when all 20 are full the item is dropped
		// and 0 is returned.
		for (int index = 0; index < 20 && !added; index++) {
			if (itemIds[index] == 0) {
				itemIds[index] = item;
				added = true;
			}
		}
		// Sort ascending, keeping empty slots at the end
		for (int iteration = 1; iteration < 20; iteration++) {
			// Insertion sort where 0 counts as larger than any id, so nonzero ids end up ascending
			// and packed at the front.
			for (int index = iteration - 1; (index >= 0) && ((itemIds[index] > itemIds[index + 1]) || (itemIds[index] == 0)) && (itemIds[index + 1] > 0); index--) {
				int temp = itemIds[index];
				itemIds[index] = itemIds[index + 1];
				itemIds[index + 1] = temp;
			}
		}
		return added ? 1 : 0;
	}

	private void removeFromQueue(int item) {
		boolean removed = false;

		// After the first match is cleared, later entries shift one slot left so the list stays
		// packed; only the first occurrence is removed.
		for (int i = 0; i < 20; i++)
		{
			if (!removed)
			{
				if (itemIds[i] == item)
				{
					itemIds[i] = 0;
					removed = true;
				}
			} 
			else
			{
				itemIds[i - 1] = itemIds[i]; // Shift leftwards
				itemIds[i] = 0;
			}
		}
	}
	
	private void removeAtIndex(int index) {
		boolean removed = false;

		for (int i = 0; i < 20; i++)
		{
			if (!removed)
			{
				if (i == index)
				{
					itemIds[i] = 0;
					removed = true;
				}
			} 
			else
			{
				itemIds[i - 1] = itemIds[i]; // Shift leftwards
				itemIds[i] = 0;
			}
		}
	}

	private int countInQueue(int item) {
		int count = 0;
		for (int i = 0; i < 20; i++) {
			if (itemIds[i] == item) {
				count++;
			}
		}
		return count;
	}

	// for shared bit operations: getStatusBit(), setStatusBit(), clearStatusBit()
	private int getStatusBit(int bit) {
		return (flagD >> bit & 1);
	}

	private void setStatusBit(int bit) {
		flagD |= (1 << bit);
	}

	private void clearStatusBit(int bit) {
		flagD &= ~(1 << bit);
	}

	
	private int getEffectBit(int bit) {
		return (effectBits >> bit & 1);
	}

	private void setEffectBit(int bit) {
		effectBits |= (1 << bit);
	}

	private void clearEffectBit(int bit) {
		effectBits &= ~(1 << bit);
	}

	// Picks the n-th (random 1..8) enemy type enabled in the mask, wrapping around
	private void assignSlot(int slot) {
		// remaining is 1..8, so with one bit in the mask the same type is picked each time; the
		// mask must be nonzero or the loop would never end, hence the check.
		int remaining = randomBelow(8) + 1;
		int mask = cellField(3);
		int id = 0;
		if(mask > 0)
		{
			while (remaining > 0)
			{
				if ((mask >> id & 1) != 0)
				{
					choiceIds[slot] = id;
					remaining--;
				}
				id = (id + 1) % 8;
			}
			// enemyStats holds 5 values per type; the first is the starting count.
			choiceCounts[slot] = enemyStats[choiceIds[slot] * 5];
		}
	}

	private void setSlot(int index, int type) {
		// Always writes slot 1; index is ignored.
		choiceIds[1] = type;
		choiceCounts[1] = (int) enemyStats[choiceIds[1] * 5];
	}

	// Switches state and restarts the animation counter
	private void resetTurn(int i) {
		animFrame = 0;
		gameState = i;
		dialogMode = i;
	}
	
	
	private int randomBelow(int modulo)
	{
		// >>> 1 clears the sign bit so the result is in 0..modulo-1.
		return (random.nextInt() >>> 1) % modulo;
	}

	private int nextSeededRandom(int modulo)
	{
		// Linear congruential step kept in 0..65535; the same seed always yields the same
		// sequence.
		bonusType = (bonusType * 109 + 1021) % 65536;
		return (int)(bonusType % modulo);
	}

	private static String padLeft(int v, int n) {
		// Keeps the last n characters; values wider than n + 4 digits lose their leading digits.
		String trailing = "    " + v;
		return trailing.substring(trailing.length() - n, trailing.length());
	}

	private void loadImages2() {
		setProgress(0);
		try {
			setProgress(10);
			// Resource files are numbered from 0, so images[w] loads (w-1).png; images[0] stays
			// unset, matching the +1 that callers add to tile ids.
			for (int w = 1; w < 46; w++) {
				images[w] = Image.createImage("/" + (w - 1) + ".png");
			}
			setProgress(0x1e);
			for (int w = 46; w < 61; w++) {
				images[w] = Image.createImage("/" + (w - 1) + ".png");
			}
			setProgress(0x32);
			for (int w = 61; w < 69; w++) {
				images[w] = Image.createImage("/pl" + (w - 61) + ".png");
			}
			setProgress(70);
			for (int w = 69; w < 77; w++) {
				images[w] = Image.createImage("/en" + (w - 69) + ".png");
			}
			setProgress(100);
			for (int w = 77; w < 81; w++) {
				images[w] = Image.createImage("/bos" + (w - 77) + ".png");
			}
			setProgress(0x82);
			for (int w = 81; w < 92; w++) {
				images[w] = Image.createImage("/ef" + (w - 81) + ".png");
			}
			setProgress(150);
			loadImages3();
			setProgress(170);
			introLines = splitLines("/msg.txt", 0, -1);
			setProgress(200);
		} catch (Exception e) {
		}
	}

	private void setProgress(int i) {
		loadProgress = i;
		// serviceRepaints forces the progress bar to be drawn before loading continues on this
		// thread.
		this.repaint();
		this.serviceRepaints();
	}

}
