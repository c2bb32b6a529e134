import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 游戏画布
final class GameScreen extends FullCanvas implements Runnable {
    private int phase;
    private boolean paused;
    private int keyState;
    private int delay;
    private int theta;
    private int boardX;
    private int screenWidth;
    private int screenHeight;
    private int offsetX;
    private int offsetY;
    private int roomRevealX;
    private int roomRevealY;
    private Image[] sprites;
    private int roomRevealTimer;
    private int messageTimer;
    private int mapYOffset;
    private int[] costs;
    private int[] techCosts;
    private int[] inventory;
    private int gold;
    private int comboCount;
    private int attackBonusMax;
    private int armorSlot;
    private int choice;
    private int cursorRow;
    private static String[] itemNames;
    private static String[] weaponNames;
    private static String[] armorNames;
    private static int[] deckSlots;
    private static int[] attackPrices;
    private static int[] armorPrices;
    private static int[] attackBonus;
    private static int[] armorBonus;
    private Image[] icons;
    private int scrollOffset;

    /**
     * This lists owned equipment in five visible rows, starting at scrollOffset. Rows past the
     * owned count draw only the empty frame. The selected row uses the tall highlight frame
     * icons[8], and the others use icons[9]. The tick icon icons[48] marks the equipped weapon
     * (attackBonusMax) or armor (6 + armorSlot).
     */
    private void paintSkillList(Graphics graphics) {
        drawTiledBackground(graphics);
        drawPanel(graphics);
        // The clip shows only the left half of icons[53], which holds two frames side by side.
        // paintInventory instead draws the image unshifted at x=10.
        graphics.setClip(10, this.offsetY + 10, this.icons[53].getWidth() / 2, this.icons[53].getHeight());
        graphics.drawImage(this.icons[53], 10 - (this.icons[53].getWidth() / 2), this.offsetY + 10, 20);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        int owned = countOwned();
        if (this.choice == 0) {
            this.scrollOffset = 0;
        }
        for (int row = this.scrollOffset; row < this.scrollOffset + 5; row++) {
            int slot;
            // When nothing is owned, no row is highlighted even if choice matches the row.
            if ((owned > 0) && (this.choice == row)) {
                if ((slot = findOwnedIndex(row)) < 0) {
                    continue;
                }
                // Each row advances by one frame height plus a 1-pixel gap. Visible row 2 with a
                // 20-pixel frame starts at offsetY + 60 + 40 + 2.
                int y = this.offsetY + 60 + ((row - this.scrollOffset) * this.icons[8].getHeight()) + row - this.scrollOffset;
                graphics.drawImage(this.icons[8], (this.screenWidth / 2) - 5, y, 17);
                // icons[34] is a 12-column strip with two rows. The clip exposes one cell, and the
                // image is shifted left by slot cell widths. The selected row shows the top half;
                // unselected rows below shift up by half the height to show the bottom half.
                graphics.setClip((this.screenWidth / 2) - (this.icons[8].getWidth() / 2) - 3, y + 2, this.icons[34].getWidth() / 12, this.icons[34].getHeight() / 2);
                graphics.drawImage(this.icons[34], ((this.screenWidth / 2) - (this.icons[8].getWidth() / 2) - 3) - ((this.icons[34].getWidth() / 12) * slot), y + 2, 20);
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                // Slots 0-5 index the weapon tables directly. Slots 6-11 index the armor tables
                // after subtracting 6.
                if (slot < 6) {
                    drawText(graphics, this.weaponNames[slot], 50, y + 5, 20);
                    drawText(graphics, new StringBuffer("攻击+").append(this.attackBonus[slot]).toString(), 140, y + 5, 20);
                    if (slot == this.attackBonusMax) {
                        graphics.setColor(255, 255, 255);
                        graphics.drawImage(this.icons[48], ((this.screenWidth / 2) - (this.icons[8].getWidth() / 2) - 3), (y + this.icons[8].getHeight()) - 4, 36);
                    }
                } else if (slot < 12) {
                    drawText(graphics, this.armorNames[slot - 6], 50, y + 5, 20);
                    drawText(graphics, new StringBuffer("防御+").append(this.armorBonus[slot - 6]).toString(), 140, y + 5, 20);
                    if (slot == 6 + this.armorSlot) {
                        graphics.setColor(255, 255, 255);
                        graphics.drawImage(this.icons[48], ((this.screenWidth / 2) - (this.icons[8].getWidth() / 2) - 3), (y + this.icons[8].getHeight()) - 4, 36);
                    }
                }
            } else {
                int y = this.offsetY + 60 + ((row - this.scrollOffset) * this.icons[9].getHeight()) + (row - this.scrollOffset);
                graphics.drawImage(this.icons[9], (this.screenWidth / 2) - 5, y, 17);
                if (owned > row) {
                    if ((slot = findOwnedIndex(row)) < 0) {
                        continue;
                    }
                    graphics.setClip((this.screenWidth / 2) - (this.icons[9].getWidth() / 2) - 3, y + 3, this.icons[34].getWidth() / 12, this.icons[34].getHeight() / 2);
                    graphics.drawImage(this.icons[34], ((this.screenWidth / 2) - (this.icons[9].getWidth() / 2) - 3) - ((this.icons[34].getWidth() / 12) * slot), (y + 3) - (this.icons[34].getHeight() / 2), 20);
                    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    if (slot < 6) {
                        drawShadowText(graphics, this.weaponNames[slot], 50, y + 6, 20);
                        drawShadowText(graphics, new StringBuffer("攻击+").append(this.attackBonus[slot]).toString(), 140, y + 6, 20);
                        if (slot == this.attackBonusMax) {
                            graphics.setColor(255, 255, 255);
                            graphics.drawImage(this.icons[48], ((this.screenWidth / 2) - (this.icons[9].getWidth() / 2) - 3), (y + this.icons[9].getHeight()) - 3, 36);
                        }
                    } else if (slot < 12) {
                        drawShadowText(graphics, this.armorNames[slot - 6], 50, y + 6, 20);
                        drawShadowText(graphics, new StringBuffer("防御+").append(this.armorBonus[slot - 6]).toString(), 140, y + 6, 20);
                        if (slot == 6 + this.armorSlot) {
                            graphics.setColor(255, 255, 255);
                            graphics.drawImage(this.icons[48], ((this.screenWidth / 2) - (this.icons[9].getWidth() / 2) - 3), (y + this.icons[9].getHeight()) - 3, 36);
                        }
                    }
                }
            }
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        }
        int progress = 0;
        int progressHeight = 0;
        // The thumb height is the visible fraction of the track. With a track height of 60 and 12
        // entries, the thumb is 25 pixels. Its top offset is scrollOffset/owned of the track, so
        // an offset of 7 puts it 35 pixels down. With five or fewer entries, the thumb fills the
        // whole track. owned is above 5 here, so the division cannot be by zero.
        if (owned > 5) {
            progressHeight = this.icons[45].getHeight() * 5 / owned;
            progress = this.icons[45].getHeight() * this.scrollOffset / owned;
        } else {
            progressHeight = this.icons[45].getHeight();
        }
        graphics.drawImage(this.icons[47], ((this.screenWidth / 2) - 4) + (this.icons[9].getWidth() / 2), this.offsetY + 58, 20);
        graphics.drawImage(this.icons[44], ((this.screenWidth / 2) - 3) + (this.icons[9].getWidth() / 2), this.offsetY + 65 + progress, 20);
        graphics.setClip(((this.screenWidth / 2) - 3) + (this.icons[9].getWidth() / 2), (this.offsetY + 65 + progress) + this.icons[44].getHeight(), this.icons[45].getWidth(), progressHeight);
        graphics.drawImage(this.icons[45], ((this.screenWidth / 2) - 3) + (this.icons[9].getWidth() / 2), (this.offsetY + 65 + progress) + this.icons[44].getHeight(), 20);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        // The bottom cap icons[46] sits right under the clipped thumb body, so it moves with
        // progressHeight.
        graphics.drawImage(this.icons[46], ((this.screenWidth / 2) - 3) + (this.icons[9].getWidth() / 2), (this.offsetY + 65 + progress) + this.icons[44].getHeight() + progressHeight, 20);
    }
    /**
     * The shop list shows five fixed rows of page comboCount from deckSlots, with five entries per
     * page. The list does not scroll, and the scrollbar is drawn full length. Entries below 6 are
     * weapons, and the rest are armor with their indices offset by 6.
     */
    private void paintDeck(Graphics graphics) {
        drawTiledBackground(graphics);
        drawPanel(graphics);
        if (this.choice == 0) {
            this.scrollOffset = 0;
        }
        graphics.setClip(10, this.offsetY + 10, this.icons[53].getWidth() / 2, this.icons[53].getHeight());
        graphics.drawImage(this.icons[53], 10 - (this.icons[53].getWidth() / 2), this.offsetY + 10, 20);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(74, 70, 59);
        // padLeft(gold, 4) keeps the gold figure at a fixed width so the "G" label does not shift.
        graphics.drawString(new StringBuffer("G  ").append(this.padLeft(this.gold, 4)).toString(), 40, this.offsetY + 45, 20);
        for (int row = 0; row < 5; row++) {
            if (row == this.choice) {
                int y = this.offsetY + 60 + ((row - this.scrollOffset) * this.icons[8].getHeight()) + row - this.scrollOffset;
                graphics.drawImage(this.icons[8], (this.screenWidth / 2) - 5, y, 17);
                graphics.setClip((this.screenWidth / 2) - (this.icons[8].getWidth() / 2) - 3, y + 2, this.icons[34].getWidth() / 12, this.icons[34].getHeight() / 2);
                graphics.drawImage(this.icons[34], ((this.screenWidth / 2) - (this.icons[8].getWidth() / 2) - 3) - ((this.icons[34].getWidth() / 12) * this.deckSlots[row + (this.comboCount * 5)]), y + 2, 20);
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                if (this.deckSlots[row + (this.comboCount * 5)] < 6) {
                    drawText(graphics, new StringBuffer(String.valueOf(this.weaponNames[this.deckSlots[row + (this.comboCount * 5)]])).append(" +").append(this.padLeft(this.attackBonus[this.deckSlots[row + (this.comboCount * 5)]], 2)).toString(), 50, y + 5, 20);
                    // Anchor 24 (TOP|RIGHT) right-aligns the price against the frame's right edge.
                    drawText(graphics, new StringBuffer(String.valueOf(this.padLeft(this.attackPrices[this.deckSlots[row + (this.comboCount * 5)]], 4))).append("G").toString(), ((this.screenWidth / 2) - 10) + (this.icons[8].getWidth() / 2), y + 5, 24);
                } else {
                    drawText(graphics, new StringBuffer(String.valueOf(this.armorNames[this.deckSlots[row + (this.comboCount * 5)] - 6])).append(" +").append(this.padLeft(this.armorBonus[this.deckSlots[row + (this.comboCount * 5)] - 6], 2)).toString(), 50, y + 5, 20);
                    drawText(graphics, new StringBuffer(String.valueOf(this.padLeft(this.armorPrices[this.deckSlots[row + (this.comboCount * 5)] - 6], 4))).append("G").toString(), ((this.screenWidth / 2) - 10) + (this.icons[8].getWidth() / 2), y + 5, 24);
                }
            } else {
                int y = this.offsetY + 60 + ((row - this.scrollOffset) * this.icons[9].getHeight()) + (row - this.scrollOffset);
                graphics.drawImage(this.icons[9], (this.screenWidth / 2) - 5, y, 17);
                graphics.setClip((this.screenWidth / 2) - (this.icons[9].getWidth() / 2) - 3, y + 3, this.icons[34].getWidth() / 12, this.icons[34].getHeight() / 2);
                graphics.drawImage(this.icons[34], ((this.screenWidth / 2) - (this.icons[9].getWidth() / 2) - 3) - ((this.icons[34].getWidth() / 12) * this.deckSlots[row + (this.comboCount * 5)]), (y + 3) - (this.icons[34].getHeight() / 2), 20);
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                if (this.deckSlots[row + (this.comboCount * 5)] < 6) {
                    drawShadowText(graphics, new StringBuffer(String.valueOf(this.weaponNames[this.deckSlots[row + (this.comboCount * 5)]])).append(" +").append(this.padLeft(this.attackBonus[this.deckSlots[row + (this.comboCount * 5)]], 2)).toString(), 50, y + 6, 20);
                    drawShadowText(graphics, new StringBuffer(String.valueOf(this.padLeft(this.attackPrices[this.deckSlots[row + (this.comboCount * 5)]], 4))).append("G").toString(), ((this.screenWidth / 2) - 10) + (this.icons[9].getWidth() / 2), y + 6, 24);
                } else {
                    drawShadowText(graphics, new StringBuffer(String.valueOf(this.armorNames[this.deckSlots[row + (this.comboCount * 5)] - 6])).append(" +").append(this.padLeft(this.armorBonus[this.deckSlots[row + (this.comboCount * 5)] - 6], 2)).toString(), 50, y + 6, 20);
                    drawShadowText(graphics, new StringBuffer(String.valueOf(this.padLeft(this.armorPrices[this.deckSlots[row + (this.comboCount * 5)] - 6], 4))).append("G").toString(), ((this.screenWidth / 2) - 10) + (this.icons[9].getWidth() / 2), y + 6, 24);
                }
            }
        }
        graphics.drawImage(this.icons[47], ((this.screenWidth / 2) - 4) + (this.icons[9].getWidth() / 2), this.offsetY + 58, 20);
        graphics.drawImage(this.icons[44], ((this.screenWidth / 2) - 3) + (this.icons[9].getWidth() / 2), this.offsetY + 65, 20);
        graphics.drawImage(this.icons[45], ((this.screenWidth / 2) - 3) + (this.icons[9].getWidth() / 2), this.offsetY + 65 + this.icons[44].getHeight(), 20);
        graphics.drawImage(this.icons[46], ((this.screenWidth / 2) - 3) + (this.icons[9].getWidth() / 2), (this.offsetY + 65 + this.icons[44].getHeight()) + this.icons[45].getHeight(), 20);
    }
    /**
     * This is the item list. inventory holds item ids, where 0 means empty. The icon strip
     * icons[35] has 14 columns and starts at id 1, which is why the code uses inventory[row] - 1.
     * itemNames is indexed by the raw id.
     */
    private void paintInventory(Graphics graphics) {
        drawTiledBackground(graphics);
        drawPanel(graphics);
        graphics.setClip(10, this.offsetY + 10, this.icons[53].getWidth() / 2, this.icons[53].getHeight());
        graphics.drawImage(this.icons[53], 10, this.offsetY + 10, 20);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        int used = findEmptySlot();
        graphics.drawImage(this.icons[43], 25, this.offsetY + 50, 20);
        graphics.setColor(255, 0, 0);
        // This draws one 2x3 red tick per filled slot at a 3-pixel pitch, so 20 items span 60
        // pixels.
        for (int dot = 0; dot < used; dot++) {
            graphics.fillRect(27 + (dot * 3), this.offsetY + 52, 2, 3);
        }
        graphics.setColor(0, 0, 0);
        // The capacity shown is the literal 20, independent of inventory.length.
        graphics.drawString(new StringBuffer(String.valueOf(used)).append("/").append(20).toString(), 100, this.offsetY + 45, 20);
        if (this.cursorRow == 0) {
            this.scrollOffset = 0;
        }
        for (int row = this.scrollOffset; row < this.scrollOffset + 5; row++) {
            if ((used > 0) && (this.cursorRow == row)) {
                int y = this.offsetY + 60 + ((row - this.scrollOffset) * this.icons[8].getHeight()) + row - this.scrollOffset;
                graphics.drawImage(this.icons[8], (this.screenWidth / 2) - 5, y, 17);
                graphics.setClip((this.screenWidth / 2) - (this.icons[8].getWidth() / 2) - 3, y + 2, this.icons[35].getWidth() / 14, this.icons[35].getHeight() / 2);
                graphics.drawImage(this.icons[35], ((this.screenWidth / 2) - (this.icons[8].getWidth() / 2) - 3) - ((this.icons[35].getWidth() / 14) * (this.inventory[row] - 1)), y + 2, 20);
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                drawText(graphics, this.itemNames[this.inventory[row]], 50, y + 5, 20);
            } else {
                int y = this.offsetY + 60 + ((row - this.scrollOffset) * this.icons[9].getHeight()) + (row - this.scrollOffset);
                graphics.drawImage(this.icons[9], (this.screenWidth / 2) - 5, y, 17);
                // Rows past the filled count show only the empty frame, so no id-0 icon is ever
                // drawn.
                if (used > row) {
                    graphics.setClip((this.screenWidth / 2) - (this.icons[9].getWidth() / 2) - 3, y + 3, this.icons[35].getWidth() / 14, this.icons[35].getHeight() / 2);
                    graphics.drawImage(this.icons[35], ((this.screenWidth / 2) - (this.icons[9].getWidth() / 2) - 3) - ((this.icons[35].getWidth() / 14) * (this.inventory[row] - 1)), (y + 3) - (this.icons[35].getHeight() / 2), 20);
                    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    drawShadowText(graphics, this.itemNames[this.inventory[row]], 50, y + 6, 20);
                }
            }
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        }
        int sbTop = 0;
        int sbBot = 0;
        if (used > 5) {
            sbBot = this.icons[45].getHeight() * 5 / used;
            sbTop = this.icons[45].getHeight() * this.scrollOffset / used;
        } else {
            sbBot = this.icons[45].getHeight();
        }
        graphics.drawImage(this.icons[47], ((this.screenWidth / 2) - 4) + (this.icons[9].getWidth() / 2), this.offsetY + 58, 20);
        graphics.drawImage(this.icons[44], ((this.screenWidth / 2) - 3) + (this.icons[9].getWidth() / 2), this.offsetY + 65 + sbTop, 20);
        graphics.setClip(((this.screenWidth / 2) - 3) + (this.icons[9].getWidth() / 2), (this.offsetY + 65 + sbTop) + this.icons[44].getHeight(), this.icons[45].getWidth(), sbBot);
        graphics.drawImage(this.icons[45], ((this.screenWidth / 2) - 3) + (this.icons[9].getWidth() / 2), (this.offsetY + 65 + sbTop) + this.icons[44].getHeight(), 20);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.drawImage(this.icons[46], ((this.screenWidth / 2) - 3) + (this.icons[9].getWidth() / 2), (this.offsetY + 65 + sbTop) + this.icons[44].getHeight() + sbBot, 20);
    }
    /**
     * This is the same list as paintInventory, but the header draws the first of five frames from
     * icons[38]. The condition is inverted, and a cursor row past the filled count falls to the
     * plain branch so that an empty slot is never highlighted.
     */
    private void paintInventoryPortrait(Graphics p) {
        drawTiledBackground(p);
        drawPanel(p);
        p.setClip(20, this.offsetY + 10, this.icons[38].getWidth() / 5, this.icons[38].getHeight());
        p.drawImage(this.icons[38], 20, this.offsetY + 10, 20);
        p.setClip(0, 0, this.screenWidth, this.screenHeight);
        int used = findEmptySlot();
        p.drawImage(this.icons[43], 25, this.offsetY + 50, 20);
        p.setColor(255, 0, 0);
        for (int dot = 0; dot < used; dot++) {
            p.fillRect(27 + (dot * 3), this.offsetY + 52, 2, 3);
        }
        p.setColor(0, 0, 0);
        p.drawString(new StringBuffer(String.valueOf(used)).append("/").append(20).toString(), 100, this.offsetY + 45, 20);
        if (this.cursorRow == 0) {
            this.scrollOffset = 0;
        }
        for (int row = this.scrollOffset; row < this.scrollOffset + 5; row++) {
            if ((used <= 0) || (this.cursorRow != row) || (used <= row)) {
                int y = this.offsetY + 60 + ((row - this.scrollOffset) * this.icons[9].getHeight()) + (row - this.scrollOffset);
                p.drawImage(this.icons[9], (this.screenWidth / 2) - 5, y, 17);
                if (used > row) {
                    p.setClip((this.screenWidth / 2) - (this.icons[9].getWidth() / 2) - 3, y + 3, this.icons[35].getWidth() / 14, this.icons[35].getHeight() / 2);
                    p.drawImage(this.icons[35], ((this.screenWidth / 2) - (this.icons[9].getWidth() / 2) - 3) - ((this.icons[35].getWidth() / 14) * (this.inventory[row] - 1)), (y + 3) - (this.icons[35].getHeight() / 2), 20);
                    p.setClip(0, 0, this.screenWidth, this.screenHeight);
                    drawShadowText(p, this.itemNames[this.inventory[row]], 50, y + 6, 20);
                }
            } else {
                int y = this.offsetY + 60 + ((row - this.scrollOffset) * this.icons[8].getHeight()) + row - this.scrollOffset;
                p.drawImage(this.icons[8], (this.screenWidth / 2) - 5, y, 17);
                p.setClip((this.screenWidth / 2) - (this.icons[8].getWidth() / 2) - 3, y + 2, this.icons[35].getWidth() / 14, this.icons[35].getHeight() / 2);
                p.drawImage(this.icons[35], ((this.screenWidth / 2) - (this.icons[8].getWidth() / 2) - 3) - ((this.icons[35].getWidth() / 14) * (this.inventory[row] - 1)), y + 2, 20);
                p.setClip(0, 0, this.screenWidth, this.screenHeight);
                drawText(p, this.itemNames[this.inventory[row]], 50, y + 5, 20);
            }
            p.setClip(0, 0, this.screenWidth, this.screenHeight);
        }
        int progress = 0;
        int progressHeight = 0;
        if (used > 5) {
            progressHeight = this.icons[45].getHeight() * 5 / used;
            progress = this.icons[45].getHeight() * this.scrollOffset / used;
        } else {
            progressHeight = this.icons[45].getHeight();
        }
        p.drawImage(this.icons[47], ((this.screenWidth / 2) - 4) + (this.icons[9].getWidth() / 2), this.offsetY + 58, 20);
        p.drawImage(this.icons[44], ((this.screenWidth / 2) - 3) + (this.icons[9].getWidth() / 2), this.offsetY + 65 + progress, 20);
        p.setClip(((this.screenWidth / 2) - 3) + (this.icons[9].getWidth() / 2), (this.offsetY + 65 + progress) + this.icons[44].getHeight(), this.icons[45].getWidth(), progressHeight);
        p.drawImage(this.icons[45], ((this.screenWidth / 2) - 3) + (this.icons[9].getWidth() / 2), (this.offsetY + 65 + progress) + this.icons[44].getHeight(), 20);
        p.setClip(0, 0, this.screenWidth, this.screenHeight);
        p.drawImage(this.icons[46], ((this.screenWidth / 2) - 3) + (this.icons[9].getWidth() / 2), (this.offsetY + 65 + progress) + this.icons[44].getHeight() + progressHeight, 20);
    }

    // Number of filled inventory slots before the first empty one
    private int findEmptySlot() {
        for (int slot = 0; slot < this.inventory.length; slot++) {
            if (this.inventory[slot] == 0) {
                return slot;
            }
        }
        return this.inventory.length;
    }

    // Number of owned weapons (0-5) and armors (6-11)
    private int countOwned() {
        int owned = 0;
        for (int i = 0; i < 12; i++) {
            if (i < 6) {
                if (getStatusBit(i) != 0) {
                    owned++;
                }
            } else if ((i < 12) && (getEffectBit(i - 6) != 0)) {
                owned++;
            }
        }
        return owned;
    }

    // Moves the inventory cursor with the up/down keys, wrapping around and keeping it visible
    private void moveInventoryCursor() {
        // Row 0 always shows from the top of the list, so any stale scroll offset is dropped
        // before the key is handled.
        if (this.cursorRow == 0) {
            this.scrollOffset = 0;
        }
        int used = findEmptySlot();
        if (this.keyState == 4096) {
            this.cursorRow--;
            if (this.cursorRow < 0) {
                // Wrapping up from the first row jumps to the last filled slot. With used 0 the
                // cursor stays at 0, and the scroll is set so that the last row sits at the bottom
                // of the window, e.g. cursorRow 11 gives scrollOffset 7 and shows rows 7 to 11.
                this.cursorRow = Math.max(used - 1, 0);
                this.scrollOffset = Math.max(this.cursorRow - 5 + 1, 0);
            }
            if (this.scrollOffset > this.cursorRow) {
                this.scrollOffset = this.cursorRow;
            }
        }
        if (this.keyState == 32768) {
            this.cursorRow++;
            // Wrapping down past the last filled slot returns to row 0 and resets the window to
            // the top. With used 0 every down press lands here and leaves the cursor at 0.
            if (this.cursorRow >= used) {
                this.cursorRow = 0;
                this.scrollOffset = this.cursorRow;
            }
            // The window holds five rows, so the cursor must stay inside scrollOffset to
            // scrollOffset+4. Stepping to row 5 from offset 0 moves the offset to 1.
            if (this.scrollOffset + 5 <= this.cursorRow) {
                this.scrollOffset = this.cursorRow - 5 + 1;
            }
        }
    }

    // Keeps the selected row within the five visible rows
    private void scrollToChoice() {
        if (this.scrollOffset > this.choice) {
            this.scrollOffset = this.choice;
        }
        if (this.scrollOffset + 5 <= this.choice) {
            this.scrollOffset = this.choice - 5 + 1;
        }
    }

    // Equipment index of the n-th owned item, or -1
    private int findOwnedIndex(int ordinal) {
        for (int i = 0; i < 12; i++) {
            if (i < 6) {
                if ((getStatusBit(i) != 0) && (--ordinal < 0)) {
                    return i;
                }
            } else if ((i < 12) && (getEffectBit(i - 6) != 0) && (--ordinal < 0)) {
                return i;
            }
        }
        return -1;
    }

}
