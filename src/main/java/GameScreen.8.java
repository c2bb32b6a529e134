import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends FullCanvas implements Runnable {
    private int gameState;
    private boolean running;
    private int keyState;
    private int keyCode;
    private int cursorX;
    private int cursorY;
    private int frameCounter;
    private int screenWidth;
    private int screenHeight;
    private int offsetX;
    private int offsetY;
    private Font font;
    private int scrollX;
    private int scrollY;
    private int chapter;
    private int[] mapData;
    private int playerX;
    private int playerY;
    private boolean hidden;
    private int[] buffer;
    private int gold;
    private int maxHp;
    private int hits;
    private int enemyCount;
    private int deaths;
    private int cellSize;
    private int agility2;
    private int agility;
    private int[] choiceIds;
    private int[] actionQueue;
    private int choice;
    private static String[] menuLabels;
    private static int[] enemyStats;
    private String statusText;
    private MidiPlayer menuController;
    private int countdown;
    private int lastKeyAction;
    private int endTick;
    private int menuBusy;
    private int soundOn2;
    private boolean changed;
    private int bottomBarState;
    private Image[] iconImages;
    private Font boldFont;
    private String[] leftLabels;
    private String[] itemNames2;
    private String prompt;
    private int answer;
    private int resourceMode;
    private int timeMode;
    private static int hideCount = 0;

    // Stores one byte into the grid that packs four cells into each int, ten ints per row.
    private void setPixelChannel(int x, int y, int channelValue) {
        // Every seventh cell is skipped by adding x/7, so x=6 maps to packed column 6 and x=7 maps
        // to column 8; the same spacing applies to rows.
        int pixelIndex = (x + x / 7) / 4;
        int rowIndex = y + y / 7;
        int subPixelX = (x + x / 7) % 4;
        // Each int holds four byte-wide cells and each row spans ten ints; x/y values whose spaced
        // index passes the buffer length throw ArrayIndexOutOfBoundsException.
        int packedPixel = this.buffer[pixelIndex + rowIndex * 10];
        if (subPixelX == 0) {
            // Cell 0 is the top byte; the mask keeps the other three cells and the shift drops any
            // bits of channelValue above eight.
            packedPixel = (packedPixel & 0xFFFFFF) + (channelValue << 24 & 0xFF000000);
        }
        if (subPixelX == 1) {
            packedPixel = (packedPixel & 0xFF00FFFF) + (channelValue << 16 & 0xFF0000);
        }
        if (subPixelX == 2) {
            packedPixel = (packedPixel & 0xFFFF00FF) + (channelValue << 8 & 0xFF00);
        }
        if (subPixelX == 3) {
            packedPixel = (packedPixel & 0xFFFFFF00) + (channelValue & 0xFF);
        }
        // Only the selected byte changes; the other three cells of the int are written back
        // unchanged.
        this.buffer[pixelIndex + rowIndex * 10] = packedPixel;
    }

    // Orders the three enemy slots and the player (slot 3) by a random initiative roll; 4 marks an empty place.
    private void rankSlots(int bonus) {
        // scores[i] of 0 means "not in the queue"; the selection loop below never picks a slot
        // whose score is zero or less.
        int[] scores = new int[4];
        for (int i = 0; i < 3; ++i) {
            if (choiceIds[i] < 0) {
                scores[i] = 0;
                continue;
            }
            // Enemy roll is 1..(agility + enemy stat) inclusive, so a living enemy always scores
            // at least 1 and always gets a place in the queue.
            scores[i] = randomBelow(agility + enemyStats[choiceIds[i] * 5 + 3]) + 1;
        }
        // The player's score is fixed at agility + 1, so an enemy beats the player only when its
        // roll is higher.
        scores[3] = agility + 1;
        if (bonus > 0) {
            // Any positive bonus makes the player's score larger than any roll an enemy can
            // plausibly get, so the player acts first.
            scores[3] = 0xFFFF;
        }
        for (int i = 0; i < 4; ++i) {
            int best = 4;
            for (int j = 0; j < 4; ++j) {
                // On a tie the earlier slot keeps the place, because a later slot replaces best
                // only when its score is strictly greater.
                if (scores[j] <= 0 || (best <= 3 && scores[best] >= scores[j])) continue;
                best = j;
            }
            actionQueue[i] = best;
            // Once every slot is used, best stays at 4 and the remaining queue entries are filled
            // with 4.
            if (best >= 4) continue;
            // Zeroing the chosen score removes that slot from later passes, so no slot is queued
            // twice.
            scores[best] = 0;
        }
    }

    private void resetState2() {
        // The player object is created on first use; later calls keep it and only set changed.
        if (this.menuController == null) {
            this.menuController = new MidiPlayer();
        } else {
            this.changed = true;
        }
        // -1 in countdown, lastKeyAction and endTick marks "unset".
        this.countdown = -1;
        this.menuBusy = 0;
        this.lastKeyAction = -1;
        this.endTick = -1;
    }

    private void setWindow(int countdown, int endTick) {
        this.countdown = countdown;
        // An endTick of 0 means no end; it is stored as Integer.MAX_VALUE so comparisons against
        // it never expire.
        if (endTick == 0) {
            endTick = Integer.MAX_VALUE;
        }
        this.endTick = endTick;
    }

    private void saveProgress() {
        // Any exception from stopping the track is ignored so hiding the screen cannot fail.
        try {
            this.menuController.stopTrack();
        }
        catch (Exception e) {
        }
    }

    protected final void hideNotify() {
        // When hideCount is 1, one hide notification is absorbed and the counter moves to 2; later
        // calls take the normal path.
        if (hideCount == 1) {
            ++hideCount;
            return;
        }
        // The hidden flag makes this run once until it is cleared, so the track is not stopped
        // twice.
        if (!this.hidden) {
            if (this.soundOn2 == 1) {
                this.saveProgress();
                // menuBusy is set only when sound was on, so a track that was never playing is not
                // marked.
                this.menuBusy = 1;
            }
            this.hidden = true;
        }
    }

    protected final void showNotify() {
    }

    /**
     * The start and end arguments are not used; the whole resource is read and split.
     */
    private static String[] splitLines(String text, int start, int end) {
        byte[] bytes = GameScreen.readResource(text, 0, -1);
        // Decoding starts at byte 3, so the first three bytes of the resource are never part of a
        // line.
        int token = 3;
        Vector collected = new Vector(5);
        for (int index = 0; index < bytes.length; ++index) {
            // A CR is taken as the first byte of a CRLF pair; the loop's ++ and the += 2 move past
            // the LF, and the next line starts after it.
            if (bytes[index] == 13) {
                collected.addElement(GameScreen.decodeUtf8(bytes, token, index));
                token = index += 2;
                continue;
            }
            // A bare LF also ends a line. Text after the last line break is never added, so a file
            // with no trailing break loses its last line.
            if (bytes[index] != 10) continue;
            collected.addElement(GameScreen.decodeUtf8(bytes, token, index));
            token = index + 1;
        }
        String[] result = new String[collected.size()];
        for (int index = 0; index < result.length; ++index) {
            result[index] = (String)collected.elementAt(index);
        }
        collected.removeAllElements();
        return result;
    }

    private static byte[] readResource(String resourceName, int startOffset, int endMarker) {
        // Reads go through a fixed 5120-byte chunk; the output grows as needed, so larger
        // resources still load in full.
        byte[] chunk = new byte[5120];
        Object allBytes = null;
        long randomTag = 0L;
        Object channel = null;
        Random rng = new Random(GameScreen.currentTimeMillisIfEnabled());
        Class anchor = rng.getClass();
        Class streamRef = anchor;
        Object cacheRef = null;
        Object anchorHolder = null;
        InputStream input = GameScreen.getResourceStream(streamRef, resourceName);
        try {
            int available;
            // startOffset bytes are skipped before reading; skip may skip fewer than asked.
            input.skip(startOffset);
            // available() may return 0 for resource streams, so 1024 is used as the initial output
            // size.
            if ((available = input.available()) <= 0) {
                available = 1024;
            }
            int total = 0;
            ByteArrayOutputStream output = new ByteArrayOutputStream(available);
            while ((available = input.read(chunk)) > 0) {
                output.write(chunk, 0, available);
                // With endMarker != -1, reading stops once exactly endMarker - startOffset bytes
                // are read; if a chunk passes that count, the loop runs to the end of the stream.
                if (endMarker != -1 && (total += available) == endMarker - startOffset) break;
            }
            byte[] result = output.toByteArray();
            output.close();
            input.close();
            return result;
        }
        catch (Exception exception) {
            // Any read failure, including a missing resource, returns null, and callers get no
            // partial data.
            return null;
        }
    }

    private static String decodeUtf8(byte[] bytes, int start, int end) {
        String decoded = null;
        try {
            // end is exclusive, so the decoded length is end - start bytes.
            decoded = new String(bytes, start, end - start, "UTF-8");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // If decoding threw, decoded is still null here and toString throws NullPointerException.
        return decoded.toString();
    }

    private void setMode(int state) {
        this.bottomBarState = state;
    }

    private void loadImages3() {
        // Icons that fail to load stay null; later drawImage calls on those indexes will throw.
        for (int i = 0; i < this.iconImages.length; ++i) {
            try {
                // Icons load from /add/add0.png, /add/add1.png, ... in array order, and the draw
                // code relies on those fixed indexes.
                this.iconImages[i] = Image.createImage(new StringBuffer().append("/add/add").append(i).append(".png").toString());
                continue;
            }
            catch (Exception exception) {
            }
        }
    }

    private void drawBackground(Graphics g) {
        g.setColor(14728323);
        // The frame assumes a 240x240 play area whose top edge is offsetY.
        g.fillRect(0, this.offsetY, 240, 240);
        // Anchor 20 is TOP|LEFT, 24 is TOP|RIGHT, 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, so the
        // four corner images sit in the four corners.
        g.drawImage(this.iconImages[0], 0, this.offsetY, 20);
        g.drawImage(this.iconImages[1], 240, this.offsetY, 24);
        g.drawImage(this.iconImages[2], 0, this.offsetY + 240, 36);
        g.drawImage(this.iconImages[3], 240, this.offsetY + 240, 40);
        g.drawImage(this.iconImages[4], this.iconImages[0].getWidth(), this.offsetY, 20);
        g.drawImage(this.iconImages[5], 0, this.offsetY + this.iconImages[0].getHeight(), 20);
        g.drawImage(this.iconImages[6], 240, this.offsetY + this.iconImages[1].getHeight(), 24);
        g.drawImage(this.iconImages[7], this.iconImages[2].getWidth(), this.offsetY + 240, 36);
    }

    private void drawTiledBackground(Graphics g) {
        this.clearScreen(g);
        g.setClip(0, this.offsetY, 240, 240);
        int tileWidth = this.iconImages[16].getWidth();
        int tileHeight = this.iconImages[16].getHeight();
        // The +1 and the inclusive loops draw extra tiles so partial tiles reach the right and
        // bottom edges; the clip trims them.
        int columnCount = 240 / tileWidth + 1;
        int rowCount = 240 / tileHeight + 1;
        for (int row = 0; row <= rowCount; ++row) {
            for (int column = 0; column <= columnCount; ++column) {
                // Tiles are placed from y=0, not offsetY, so the tiling stays fixed on screen and
                // only the clip follows offsetY.
                g.drawImage(this.iconImages[16], column * tileWidth, row * tileHeight, 20);
            }
        }
    }

    private void drawPanel(Graphics g) {
        g.setColor(224, 188, 131);
        int bodyWidth = this.iconImages[2].getWidth() + this.iconImages[26].getWidth() + this.iconImages[31].getWidth();
        int bodyHeight = this.iconImages[26].getHeight() + this.iconImages[30].getHeight() + this.iconImages[1].getHeight();
        int totalHeight = this.iconImages[29].getHeight() + this.iconImages[27].getHeight() + this.iconImages[28].getHeight() + this.iconImages[2].getHeight();
        // The panel is centred vertically on the play area: its top sits half its total height
        // above offsetY + 120.
        int topY = this.offsetY + 120 - totalHeight / 2;
        g.fillRect(120 - bodyWidth / 2, topY + 23, bodyWidth, bodyHeight);
        g.drawImage(this.iconImages[28], 120 - bodyWidth / 2, topY, 20);
        g.drawImage(this.iconImages[1], 120 + bodyWidth / 2, topY + 23, 24);
        int sideY = topY + this.iconImages[28].getHeight();
        g.drawImage(this.iconImages[27], 120 - bodyWidth / 2, sideY, 20);
        g.drawImage(this.iconImages[32], 120 - bodyWidth / 2 + this.iconImages[27].getWidth(), sideY, 20);
        g.drawImage(this.iconImages[27], 120 - bodyWidth / 2, sideY, 20);
        g.drawImage(this.iconImages[29], 120 - bodyWidth / 2, sideY + this.iconImages[27].getHeight(), 20);
        g.drawImage(this.iconImages[2], 120 - bodyWidth / 2, sideY + this.iconImages[27].getHeight() + this.iconImages[29].getHeight(), 20);
        g.drawImage(this.iconImages[30], 120 + bodyWidth / 2, sideY + this.iconImages[1].getHeight() - 7, 24);
        g.drawImage(this.iconImages[26], 120 + bodyWidth / 2, sideY + this.iconImages[1].getHeight() - 7 + this.iconImages[30].getHeight(), 24);
        g.drawImage(this.iconImages[31], 120 - bodyWidth / 2 + this.iconImages[2].getWidth(), this.offsetY + 120 - totalHeight / 2 + 23 + bodyHeight, 36);
    }

    private void drawFrame(Graphics g) {
        g.setColor(206, 166, 103);
        int bodyWidth = this.iconImages[17].getWidth() + this.iconImages[21].getWidth() + this.iconImages[18].getWidth();
        int bodyHeight = this.iconImages[17].getHeight() + this.iconImages[23].getHeight() + this.iconImages[19].getHeight();
        g.fillRect(120 - bodyWidth / 2, this.offsetY + 120 - bodyHeight / 2, bodyWidth, bodyHeight);
        g.drawImage(this.iconImages[17], 120 - bodyWidth / 2, this.offsetY + 120 - bodyHeight / 2, 20);
        g.drawImage(this.iconImages[18], 120 + bodyWidth / 2, this.offsetY + 120 - bodyHeight / 2, 24);
        g.drawImage(this.iconImages[19], 120 - bodyWidth / 2, this.offsetY + 120 + bodyHeight / 2, 36);
        g.drawImage(this.iconImages[20], 120 + bodyWidth / 2, this.offsetY + 120 + bodyHeight / 2, 40);
        g.drawImage(this.iconImages[21], 120 - bodyWidth / 2 + this.iconImages[17].getWidth(), this.offsetY + 120 - bodyHeight / 2, 20);
        g.drawImage(this.iconImages[22], 120 - bodyWidth / 2, this.offsetY + 120 - bodyHeight / 2 + this.iconImages[17].getHeight(), 20);
        g.drawImage(this.iconImages[23], 120 + bodyWidth / 2, this.offsetY + 120 - bodyHeight / 2 + this.iconImages[18].getHeight(), 24);
        g.drawImage(this.iconImages[24], 120 - bodyWidth / 2 + this.iconImages[19].getWidth(), this.offsetY + 120 + bodyHeight / 2, 36);
    }

    private void drawText(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(this.boldFont);
        g.setColor(0, 0, 0);
        g.drawString(text, x, y, anchor);
        g.setFont(this.font);
    }

    private static void drawShadowText(Graphics g, String text, int x, int y, int anchor) {
        g.setColor(250, 223, 180);
        g.drawString(text, x + 1, y, anchor);
        g.setColor(74, 70, 59);
        g.drawString(text, x, y, anchor);
        g.setColor(0, 0, 0);
    }

    private static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor) {
        g.setColor(255, 244, 153);
        for (int dx = -1; dx <= 1; ++dx) {
            for (int dy = -1; dy <= 1; ++dy) {
                g.drawString(text, x + dx, y + dy, 17);
            }
        }
        g.setColor(0, 0, 0);
        g.drawString(text, x, y, 17);
    }

    private void drawMenu(Graphics g, boolean selected) {
        this.drawTiledBackground(g);
        this.drawPanel(g);
        // The clip shows one fifth of the strip image; the x shift of one frame width selects
        // frame 1.
        g.setClip(20, this.offsetY + 10, this.iconImages[38].getWidth() / 5, this.iconImages[38].getHeight());
        g.drawImage(this.iconImages[38], 20 - this.iconImages[38].getWidth() / 5, this.offsetY + 10, 20);
        String hitsText = new StringBuffer().append(this.leftLabels[1]).append(GameScreen.padLeft(this.hits, 3)).append("/").append(GameScreen.padLeft(this.maxHp, 3)).toString();
        String deathsText = new StringBuffer().append(this.leftLabels[2]).append(GameScreen.padLeft(this.deaths, 3)).append("/").append(GameScreen.padLeft(this.enemyCount, 3)).toString();
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(0, 0, 0);
        g.drawString(hitsText, 120 - this.iconImages[37].getWidth() / 2, this.offsetY + 45, 20);
        g.drawString(deathsText, 120 + this.iconImages[37].getWidth() / 2, this.offsetY + 45, 24);
        int top = this.offsetY + 45 + this.font.getHeight();
        // Exactly six menu rows are drawn, so menuLabels must hold at least six entries.
        for (int i = 0; i < 6; ++i) {
            // The highlighted row is drawn only while selected is false.
            if (i == this.choice && !selected) {
                // Rows are spaced one image height plus one pixel apart.
                g.drawImage(this.iconImages[36], this.screenWidth / 2, top + i * this.iconImages[37].getHeight() + i, 17);
                this.drawText(g, menuLabels[i], this.screenWidth / 2, top + i * this.iconImages[37].getHeight() + i + 3, 17);
                continue;
            }
            g.drawImage(this.iconImages[37], this.screenWidth / 2, top + i * this.iconImages[37].getHeight() + i, 17);
            GameScreen.drawShadowText(g, menuLabels[i], this.screenWidth / 2, top + i * this.iconImages[37].getHeight() + i + 4, 17);
        }
    }

    private void updateLabels() {
        // The level is the stat sum divided by 20, minus 4; for example a sum of 200 gives level
        // 6.
        int level = (this.maxHp + this.enemyCount + this.cellSize + this.agility2 + this.agility) / 20 - 4;
        String padded = new StringBuffer().append("0000").append(level).toString();
        // The level is padded to three digits by prefixing zeros and keeping the last three, so 6
        // becomes "006".
        this.itemNames2[0] = padded.substring(padded.length() - 3, padded.length());
        this.itemNames2[1] = new StringBuffer().append(GameScreen.padLeft(this.hits, 3)).append("/").append(GameScreen.padLeft(this.maxHp, 3)).toString();
        this.itemNames2[2] = new StringBuffer().append(GameScreen.padLeft(this.deaths, 3)).append("/").append(GameScreen.padLeft(this.enemyCount, 3)).toString();
        this.itemNames2[3] = GameScreen.padLeft(this.cellSize, 4);
        this.itemNames2[4] = GameScreen.padLeft(this.agility2, 4);
        this.itemNames2[5] = GameScreen.padLeft(this.agility, 4);
        this.itemNames2[6] = GameScreen.padLeft(this.gold, 4);
    }

    private void drawStats(Graphics g) {
        this.drawTiledBackground(g);
        this.drawPanel(g);
        g.setClip(20, this.offsetY + 10, this.iconImages[38].getWidth() / 5, this.iconImages[38].getHeight());
        // The same five-frame strip as the menu, shifted by three frame widths to show frame 3.
        g.drawImage(this.iconImages[38], 20 - this.iconImages[38].getWidth() / 5 * 3, this.offsetY + 10, 20);
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.updateLabels();
        g.setColor(0, 0, 0);
        int rightX = this.screenWidth / 2 + this.iconImages[40].getWidth() / 2;
        g.drawImage(this.iconImages[42], this.screenWidth / 2 - this.iconImages[40].getWidth() / 2, this.offsetY + 55, 20);
        // Rows 0..2 use background image 41; later rows use image 40.
        for (int row = 0; row < this.leftLabels.length; ++row) {
            if (row > 2) {
                g.drawImage(this.iconImages[40], rightX, this.offsetY + 55 + row * this.iconImages[40].getHeight() + row, 24);
                g.drawString(this.leftLabels[row], rightX - this.iconImages[40].getWidth() + 25, this.offsetY + 57 + row * this.iconImages[40].getHeight() + row, 20);
                g.drawString(this.itemNames2[row], rightX - 5, this.offsetY + 57 + row * this.iconImages[40].getHeight() + row, 24);
                g.setClip(rightX - this.iconImages[40].getWidth() + 2, this.offsetY + 57 + row * this.iconImages[40].getHeight() + row, this.iconImages[39].getWidth() / 7, this.iconImages[39].getHeight());
                // The icon sheet has seven frames across; the row number picks the frame shown
                // through the clip.
                g.drawImage(this.iconImages[39], rightX - this.iconImages[40].getWidth() + 2 - row * this.iconImages[39].getWidth() / 7, this.offsetY + 57 + row * this.iconImages[40].getHeight() + row, 20);
            } else {
                g.drawImage(this.iconImages[41], rightX, this.offsetY + 55 + row * this.iconImages[40].getHeight() + row, 24);
                g.drawString(this.leftLabels[row], rightX - this.iconImages[41].getWidth() + 25, this.offsetY + 57 + row * this.iconImages[41].getHeight() + row, 20);
                g.drawString(this.itemNames2[row], rightX - 5, this.offsetY + 57 + row * this.iconImages[41].getHeight() + row, 24);
                g.setClip(rightX - this.iconImages[41].getWidth() + 2, this.offsetY + 57 + row * this.iconImages[41].getHeight() + row, this.iconImages[39].getWidth() / 7, this.iconImages[39].getHeight());
                g.drawImage(this.iconImages[39], rightX - this.iconImages[41].getWidth() + 2 - row * this.iconImages[39].getWidth() / 7, this.offsetY + 57 + row * this.iconImages[41].getHeight() + row, 20);
            }
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
        }
    }

    private void drawSettings(Graphics g) {
        this.drawTiledBackground(g);
        this.drawPanel(g);
        g.setClip(20, this.offsetY + 10, this.iconImages[38].getWidth() / 5, this.iconImages[38].getHeight());
        // Shifting by two frame widths shows frame 2 of the header strip.
        g.drawImage(this.iconImages[38], 20 - (this.iconImages[38].getWidth() / 5 << 1), this.offsetY + 10, 20);
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        // choice picks which of the two settings rows is highlighted: the bold row uses drawText
        // and the other uses shadow text.
        if (this.choice == 0) {
            g.drawImage(this.iconImages[8], this.screenWidth / 2, 130, 3);
            g.drawImage(this.iconImages[9], this.screenWidth / 2, 200, 3);
            g.setClip(this.screenWidth / 2 - this.iconImages[8].getWidth() / 2 + 2, 129 - this.iconImages[33].getHeight() / 4, this.iconImages[33].getWidth() / 2, this.iconImages[33].getHeight() / 2);
            g.drawImage(this.iconImages[33], this.screenWidth / 2 - this.iconImages[8].getWidth() / 2 + 2, 129 - this.iconImages[33].getHeight() / 4, 20);
            g.setClip(this.screenWidth / 2 - this.iconImages[9].getWidth() / 2 + 2, 200 - this.iconImages[33].getHeight() / 4, this.iconImages[33].getWidth() / 2, this.iconImages[33].getHeight() / 2);
            g.drawImage(this.iconImages[33], this.screenWidth / 2 - this.iconImages[8].getWidth() / 2 + 2 - this.iconImages[33].getWidth() / 2, 200 - this.iconImages[33].getHeight() / 4 - this.iconImages[33].getHeight() / 2, 20);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            this.drawText(g, "\u58f0\u97f3", this.screenWidth / 2 - 50 + 20, 139, 33);
            if (this.soundOn2 == 0) {
                this.drawText(g, "\u5173", this.screenWidth / 2 + 50 + 20, 139, 33);
            }
            if (this.soundOn2 == 1) {
                this.drawText(g, "\u5f00", this.screenWidth / 2 + 50 + 20, 139, 33);
            }
            GameScreen.drawShadowText(g, "\u6218\u6597\u4fe1\u606f", this.screenWidth / 2 - 50 + 20, 210, 33);
            // chapter here chooses one of three displayed speed labels, values 0..2; other values
            // draw no label.
            if (this.chapter == 0) {
                GameScreen.drawShadowText(g, "\u5feb", this.screenWidth / 2 + 50 + 20, 210, 33);
            }
            if (this.chapter == 1) {
                GameScreen.drawShadowText(g, "\u6b63\u5e38", this.screenWidth / 2 + 50 + 20, 210, 33);
            }
            if (this.chapter == 2) {
                GameScreen.drawShadowText(g, "\u6162", this.screenWidth / 2 + 50 + 20, 210, 33);
            }
        }
        if (this.choice == 1) {
            g.drawImage(this.iconImages[8], this.screenWidth / 2, 200, 3);
            g.drawImage(this.iconImages[9], this.screenWidth / 2, 130, 3);
            g.setClip(this.screenWidth / 2 - this.iconImages[9].getWidth() / 2 + 2, 130 - this.iconImages[33].getHeight() / 4, this.iconImages[33].getWidth() / 2, this.iconImages[33].getHeight() / 2);
            g.drawImage(this.iconImages[33], this.screenWidth / 2 - this.iconImages[8].getWidth() / 2 + 2, 130 - this.iconImages[33].getHeight() / 4 - this.iconImages[33].getHeight() / 2, 20);
            g.setClip(this.screenWidth / 2 - this.iconImages[8].getWidth() / 2 + 2, 199 - this.iconImages[33].getHeight() / 4, this.iconImages[33].getWidth() / 2, this.iconImages[33].getHeight() / 2);
            g.drawImage(this.iconImages[33], this.screenWidth / 2 - this.iconImages[8].getWidth() / 2 + 2 - this.iconImages[33].getWidth() / 2, 199 - this.iconImages[33].getHeight() / 4, 20);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            GameScreen.drawShadowText(g, "\u58f0\u97f3", this.screenWidth / 2 - 50 + 20, 140, 33);
            if (this.soundOn2 == 0) {
                GameScreen.drawShadowText(g, "\u5173", this.screenWidth / 2 + 50 + 20, 140, 33);
            }
            if (this.soundOn2 == 1) {
                GameScreen.drawShadowText(g, "\u5f00", this.screenWidth / 2 + 50 + 20, 140, 33);
            }
            this.drawText(g, "\u6218\u6597\u4fe1\u606f", this.screenWidth / 2 - 50 + 20, 209, 33);
            if (this.chapter == 0) {
                this.drawText(g, "\u5feb", this.screenWidth / 2 + 50 + 20, 209, 33);
            }
            if (this.chapter == 1) {
                this.drawText(g, "\u6b63\u5e38", this.screenWidth / 2 + 50 + 20, 209, 33);
            }
            if (this.chapter == 2) {
                this.drawText(g, "\u6162", this.screenWidth / 2 + 50 + 20, 209, 33);
            }
        }
    }

    private void drawConfirm(Graphics g) {
        // With no prompt set, nothing is drawn, which also hides the dialog after an answer.
        if (this.prompt == null) {
            return;
        }
        this.drawFrame(g);
        g.setColor(0, 0, 0);
        g.drawString(this.prompt, this.screenWidth / 2, this.offsetY + 120 - 10, 33);
        // answer is 1 for the first option and -1 for the second; the current choice is drawn with
        // an outline.
        if (this.answer == 1) {
            GameScreen.drawOutlinedText(g, "\u662f", this.screenWidth / 2 - 20, this.offsetY + 120 + 10, 17);
            g.drawString("/", this.screenWidth / 2, this.offsetY + 120 + 10, 17);
            g.drawString("\u5426", this.screenWidth / 2 + 20, this.offsetY + 120 + 10, 17);
        } else if (this.answer == -1) {
            g.drawString("\u662f", this.screenWidth / 2 - 20, this.offsetY + 120 + 10, 17);
            g.drawString("/", this.screenWidth / 2, this.offsetY + 120 + 10, 17);
            GameScreen.drawOutlinedText(g, "\u5426", this.screenWidth / 2 + 20, this.offsetY + 120 + 10, 17);
        }
    }

    private void showMessage(String prompt) {
        this.prompt = prompt;
        // Each new prompt starts with the first option selected.
        this.answer = 1;
    }

    /**
     * Returns 0 while the dialog is open and returns the chosen answer (1 or -1) on the key whose
     * state is 65536, which also closes the dialog.
     */
    private int handleInput() {
        if (this.keyState == 8192) {
            this.answer = 1;
        }
        if (this.keyState == 16384) {
            this.answer = -1;
        }
        if (this.keyState == 65536) {
            this.prompt = null;
            return this.answer;
        }
        return 0;
    }
}
