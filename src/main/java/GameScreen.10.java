import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class GameScreen extends FullCanvas implements Runnable {
    private int gameState;
    private int nextState;
    private int stateTimer;
    private int keyCode;
    private int screenWidth;
    private int screenHeight;
    private int originX;
    private int originY;
    private Image[] sprites;
    private Font font;
    private Random random;
    private String statusText;
    private int[] keyBuffer;
    private int playerX;
    private int playerY;
    private int playerDir;
    private int moveStep;
    private int stage;
    private int frameCount;
    private int enemyCount;
    private int[] waveTable;
    private int[] mapCells;
    private int[] targetPos;
    private int cursorX;
    private int cursorY;
    private int turnCount;
    private int[] enemyIds;
    private int enemyIndex;
    private int timeLimit;
    private int attack;
    private int defense;
    private int speed;
    private int playerLevel;
    private int lives;
    private int moveRange;
    private int experience;
    private int potions;
    private int gold;
    private int kills;
    private int hp;
    private int maxHp;
    private int damage;
    private int enemyHp;
    private int mp;
    private int enemyAttack;
    private int enemyDefense;
    private int selectedItem;
    private int itemCursor;
    private int shopCursor;
    // 6 means no weapon equipped
    private int equippedWeapon;
    // 6 means no armor equipped
    private int equippedArmor;
    private int chapter;
    private int[] itemIds;
    private int[] itemCounts;
    private int[] itemPrices;
    private static String[] menuLabels;
    private int battleTurn;
    private int battlePhase;
    private int battleTimer;
    private int[] effectX;
    private int[] effectY;
    private int effectCount;
    private int shakeX;
    private int shakeY;
    private int menuIndex;
    private int menuPage;
    private int menuTimer;
    private static String[] weaponNames;
    private static String[] armorNames;
    private static int[] weaponAttack;
    private static int[] armorDefense;
    private static String[] itemNames;
    private int bootStage;
    private String bannerText;
    private int bannerScroll;
    private Image[] uiImages;
    private int scrollOffset;
    private static String[] stringTable;
    private static byte[] data;
    private int chunkSize;
    private long chunkLimit;
    private static long elapsedMillis;
    private static MIDlet midlet;
    private Image splashImage;

    // RC4 / SHA-1 decryption fields
    private byte payloadMagic = 2;
    private final byte[] rc4State = new byte[256];
    private int loopCount;
    private int loopLimit;
    private int sha1H0;
    private int sha1H1;
    private int sha1H2;
    private int sha1H3;
    private int sha1H4;
    private long decodeKey;
    private int sha1Pending;
    private byte[] sha1Block;
    private int[] sha1Words;

    // Resource and time helpers only work once this is at least 1
    private static int hideCount;

    // Key-check values: verifyKey{A,B,C} compare hashString(string) - elapsedMillis against these
    private static int checksumKeyA = 995417835;

    private static long checksumKeyB = 1402502940;

    private static long checksumKeyC = 466668252;

    // Paints the equipment panel: weapon/armor list
    private void paintMenuPanel(Graphics graphics) {
        this.drawTiledBackground(graphics);
        this.drawPanel(graphics);
        graphics.setClip(20, originY + 10, uiImages[38].getWidth() / 5, uiImages[38].getHeight());
        // This shifts the strip left by four frame widths, so the clip shows its fifth frame.
        graphics.drawImage(uiImages[38], 20 - (uiImages[38].getWidth() / 5 << 2), originY + 10, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int ownedCount = this.countOwned();
        if (menuIndex == 0) {
            this.scrollOffset = 0;
        }
        // Five rows are visible starting at scrollOffset. Rows beyond the owned count draw an
        // empty slot frame.
        for (int row = this.scrollOffset; row < this.scrollOffset + 5; row++) {
            // The highlighted row is drawn with the selected frame, image 8, and the others with
            // image 9.
            if (ownedCount > 0 && menuIndex == row) {
                int itemIndex;
                if ((itemIndex = this.findOwnedIndex(row)) < 0) {
                    continue;
                }
                int rowY = originY + 60 + (row - this.scrollOffset) * uiImages[8].getHeight() + row - this.scrollOffset;
                graphics.drawImage(uiImages[8], screenWidth / 2 - 5, rowY, 17);
                graphics.setClip(screenWidth / 2 - uiImages[8].getWidth() / 2 - 3, rowY + 2, uiImages[34].getWidth() / 12,
                        uiImages[34].getHeight() / 2);
                // The icon sheet has 12 columns: indexes 0 to 5 are weapons and 6 to 11 are armor.
                // The clip shows only the column for itemIndex.
                graphics.drawImage(uiImages[34], screenWidth / 2 - uiImages[8].getWidth() / 2 - 3 - uiImages[34].getWidth() / 12 * itemIndex, rowY + 2, 20);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if (itemIndex < 6) {
                    drawText(graphics, weaponNames[itemIndex], 50, rowY + 5, 20);
                    drawText(graphics, "\u653b\u51fb+" + weaponAttack[itemIndex], 140, rowY + 5, 20);
                    if (itemIndex == this.equippedWeapon) {
                        graphics.setColor(255, 255, 255);
                        graphics.drawImage(this.uiImages[48], screenWidth / 2 - uiImages[8].getWidth() / 2 - 3, rowY + uiImages[8].getHeight() - 4, 36);
                    }
                } else if (itemIndex < 12) {
                    drawText(graphics, armorNames[itemIndex - 6], 50, rowY + 5, 20);
                    drawText(graphics, "\u9632\u5fa1+" + armorDefense[itemIndex - 6], 140, rowY + 5, 20);
                    // Armor indexes are offset by 6, so an equippedArmor of 6, meaning none, gives
                    // 12, which never matches a listed item.
                    if (itemIndex == 6 + this.equippedArmor) {
                        graphics.setColor(255, 255, 255);
                        graphics.drawImage(this.uiImages[48], screenWidth / 2 - uiImages[8].getWidth() / 2 - 3, rowY + uiImages[8].getHeight() - 4, 36);
                    }
                }
            } else {
                int rowY = originY + 60 + (row - this.scrollOffset) * uiImages[9].getHeight() + (row - this.scrollOffset);
                graphics.drawImage(uiImages[9], screenWidth / 2 - 5, rowY, 17);
                if (ownedCount > row) {
                    int itemIndex;
                    if ((itemIndex = this.findOwnedIndex(row)) < 0) {
                        continue;
                    }
                    graphics.setClip(screenWidth / 2 - uiImages[9].getWidth() / 2 - 3, rowY + 3, uiImages[34].getWidth() / 12,
                            uiImages[34].getHeight() / 2);
                    graphics.drawImage(uiImages[34], screenWidth / 2 - uiImages[9].getWidth() / 2 - 3 - uiImages[34].getWidth() / 12 * itemIndex,
                            rowY + 3 - uiImages[34].getHeight() / 2, 20);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    if (itemIndex < 6) {
                        drawShadowText(graphics, weaponNames[itemIndex], 50, rowY + 6, 20);
                        drawShadowText(graphics, "\u653b\u51fb+" + weaponAttack[itemIndex], 140, rowY + 6, 20);
                        if (itemIndex == this.equippedWeapon) {
                            graphics.setColor(255, 255, 255);
                            graphics.drawImage(this.uiImages[48], screenWidth / 2 - uiImages[9].getWidth() / 2 - 3, rowY + uiImages[9].getHeight() - 3, 36);
                        }
                    } else if (itemIndex < 12) {
                        drawShadowText(graphics, armorNames[itemIndex - 6], 50, rowY + 6, 20);
                        drawShadowText(graphics, "\u9632\u5fa1+" + armorDefense[itemIndex - 6], 140, rowY + 6, 20);
                        if (itemIndex == 6 + this.equippedArmor) {
                            graphics.setColor(255, 255, 255);
                            graphics.drawImage(this.uiImages[48], screenWidth / 2 - uiImages[9].getWidth() / 2 - 3, rowY + uiImages[9].getHeight() - 3, 36);
                        }
                    }
                }
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }

        // Scroll bar: the thumb shrinks and moves when more than five items are owned
        int barOffset = 0;
        int barHeight;
        if (ownedCount > 5) {
            // The thumb height is the visible fraction of the track. For example, with a 100-pixel
            // track and 10 items it is 100 * 5 / 10 = 50 and moves 10 pixels per scrolled row.
            barHeight = uiImages[45].getHeight() * 5 / ownedCount;
            barOffset = uiImages[45].getHeight() * this.scrollOffset / ownedCount;
        } else {
            barHeight = uiImages[45].getHeight();
        }
        graphics.drawImage(uiImages[47], screenWidth / 2 - 4 + uiImages[9].getWidth() / 2, originY + 58, 20);
        graphics.drawImage(uiImages[44], screenWidth / 2 - 3 + uiImages[9].getWidth() / 2, originY + 65 + barOffset, 20);
        graphics.setClip(screenWidth / 2 - 3 + uiImages[9].getWidth() / 2, originY + 65 + barOffset + uiImages[44].getHeight(), uiImages[45].getWidth(), barHeight);
        graphics.drawImage(uiImages[45], screenWidth / 2 - 3 + uiImages[9].getWidth() / 2, originY + 65 + barOffset + uiImages[44].getHeight(), 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(uiImages[46], screenWidth / 2 - 3 + uiImages[9].getWidth() / 2, originY + 65 + barOffset + uiImages[44].getHeight() + barHeight, 20);
    }

    // Paints the framed box at the bottom of the screen used for menus
    private void paintBackground(Graphics graphics) {
        graphics.setColor(206, 166, 103);
        // The box size comes from the corner and edge images. The 240 offsets assume a screen 240
        // pixels wide.
        int boxWidth = this.uiImages[17].getWidth() + this.uiImages[49].getWidth() + this.uiImages[18].getWidth();
        int boxHeight = this.uiImages[17].getHeight() + this.uiImages[51].getHeight() + this.uiImages[19].getHeight();
        graphics.fillRect(0, this.originY + 240 - boxHeight, boxWidth, boxHeight);
        graphics.drawImage(this.uiImages[17], 0, this.originY + 240 - boxHeight, 20);
        graphics.drawImage(this.uiImages[18], 240, this.originY + 240 - boxHeight, 24);
        graphics.drawImage(this.uiImages[19], 0, this.originY + 240, 36);
        graphics.drawImage(this.uiImages[20], 240, this.originY + 240, 40);
        graphics.drawImage(this.uiImages[49], 0 + this.uiImages[17].getWidth(), this.originY + 240 - boxHeight, 20);
        graphics.drawImage(this.uiImages[50], 0, this.originY + 240 - boxHeight + this.uiImages[17].getHeight(), 20);
        graphics.drawImage(this.uiImages[51], 240, this.originY + 240 - boxHeight + this.uiImages[18].getHeight(), 24);
        graphics.drawImage(this.uiImages[52], 0 + this.uiImages[19].getWidth(), this.originY + 240, 36);
        graphics.setColor(0, 0, 0);
    }

    private void paintMainButtons(Graphics graphics) {
        this.paintBackground(graphics);

        for (int button = 0; button < 3; ++button) {
            if (button == this.menuIndex) {
                graphics.drawImage(this.uiImages[59], 17, this.originY + 160 + button * this.uiImages[59].getHeight() + button, 20);
                graphics.setColor(0, 0, 0);
                graphics.drawString(menuLabels[button], 17 + this.uiImages[59].getWidth() / 2, this.originY + 160 + button * this.uiImages[59].getHeight() + button + 1, 17);
            } else {
                graphics.drawImage(this.uiImages[60], 17, this.originY + 160 + button * this.uiImages[59].getHeight() + button, 20);
                graphics.setColor(74, 70, 59);
                graphics.drawString(menuLabels[button], 17 + this.uiImages[59].getWidth() / 2, this.originY + 160 + button * this.uiImages[59].getHeight() + button + 2, 17);
            }
        }

        // The panel image sits at the top edge of the bottom box, whose height repeats the sum
        // used in paintBackground.
        graphics.drawImage(this.uiImages[61], this.uiImages[60].getWidth() + 25, this.originY + 240 - this.uiImages[17].getHeight() - this.uiImages[51].getHeight() - this.uiImages[19].getHeight(), 20);
    }

    // Paints the item list with a pulsing highlight on the selected slot
    private void paintResultPanel(Graphics graphics) {
        this.paintBackground(graphics);
        graphics.drawImage(this.uiImages[59], 17, this.originY + 160, 20);
        graphics.setColor(0, 0, 0);
        graphics.drawString(menuLabels[0], 17 + this.uiImages[59].getWidth() / 2, this.originY + 160 + 1, 17);
        graphics.drawImage(this.uiImages[61], this.uiImages[60].getWidth() + 25, this.originY + 240 - this.uiImages[17].getHeight() - this.uiImages[51].getHeight() - this.uiImages[19].getHeight(), 20);
        int row = 0;
        // Index (frameCount % 8) * 4 walks waveTable in steps of 4 over indices 0 to 28, which
        // then gets scaled by 95% and offset by 160. For example, a table value of 80 gives a grey
        // level of 236.
        int pulse = this.waveTable[this.frameCount % 8 << 1 << 1] * 95 / 100 + 160;

        // Only slots with a count above zero are listed, and rows are packed so empty slots leave
        // no gap.
        for (int slot = 0; slot < 3; ++slot) {
            if (this.itemCounts[slot] > 0) {
                if (slot != this.selectedItem) {
                    graphics.setColor(74, 70, 59);
                } else {
                    graphics.setColor(pulse, pulse, pulse);
                }

                graphics.drawString(itemNames[this.itemIds[slot]], this.uiImages[60].getWidth() + 35, this.originY + 160 + 1 + row * this.uiImages[59].getHeight() + row, 20);
                ++row;
            }
        }

    }

    // Resets all game-state buffers to initial values and drops the loaded images
    private void resetState() {
        this.keyBuffer = new int[4];
        this.playerX = 0;
        this.playerY = 0;
        this.playerDir = 1;
        this.moveStep = 0;
        this.stage = 1;
        this.frameCount = 0;
        this.enemyCount = 0;
        this.mapCells = new int[400];
        this.targetPos = new int[2];
        this.cursorX = 0;
        this.cursorY = 0;
        this.turnCount = 0;
        this.enemyIds = new int[20];
        this.enemyIndex = 0;
        this.timeLimit = 30;
        this.attack = 6;
        this.defense = 3;
        this.speed = 3;
        this.playerLevel = 1;
        this.lives = 3;
        this.moveRange = 4;
        this.experience = 0;
        this.potions = 3;
        this.gold = 0;
        this.kills = 0;
        this.hp = 60;
        this.maxHp = 60;
        this.damage = 0;
        this.enemyHp = 0;
        this.mp = 20;
        this.enemyAttack = 12;
        this.enemyDefense = 10;
        this.selectedItem = 0;
        this.itemCursor = 0;
        this.shopCursor = 0;
        // A value of 6 marks no weapon equipped, because only 0 to 5 are weapons.
        this.equippedWeapon = 6;
        this.equippedArmor = 6;
        this.chapter = 1;
        this.itemIds = new int[3];
        this.itemCounts = new int[3];
        this.itemPrices = new int[3];
        this.battleTurn = 0;
        this.battlePhase = 0;
        this.battleTimer = 0;
        this.effectX = new int[4];
        this.effectY = new int[4];
        this.effectCount = 0;
        this.shakeX = 0;
        this.shakeY = 0;
        this.menuIndex = 0;
        this.menuPage = 0;
        this.menuTimer = 0;
        this.bannerScroll = 0;
        this.bootStage = 0;

        // The image arrays keep their length, and only their entries are cleared so they can be
        // collected.
        for (int index = 0; index < this.sprites.length; ++index) {
            this.sprites[index] = null;
        }

        for (int index = 0; index < this.uiImages.length; ++index) {
            this.uiImages[index] = null;
        }

        System.gc();
    }

    // Initialises RC4 state from a raw key (standard KSA)
    private void initRc4Key(byte[] key) {
        for (int index = 0; index < 256; ++index) {
            rc4State[index] = (byte) index;
        }

        int swapIndex = 0;

        for (int index = 0; index < 256; ++index) {
            // The key repeats cyclically over the 256 state bytes. A zero-length key makes the
            // modulo throw.
            swapIndex = swapIndex + rc4State[index] + key[index % key.length] & 255;
            byte temp = rc4State[index];
            rc4State[index] = rc4State[swapIndex];
            rc4State[swapIndex] = temp;
        }

        // Resetting the stream indices here means each new key starts its keystream from the
        // beginning.
        loopCount = 0;
        loopLimit = 0;
    }

    // Starts at 147, then for each byte from the last to the first multiplies by 147 and xors the byte in
    private static final int hashString(String text) {
        byte[] bytes = text.getBytes();
        int hash = 147;

        try {
            int length = bytes.length;
            while (length > 0) {
                length--;
                // The multiply wraps in 32 bits. Bytes are signed, so values above 127 xor in as
                // negative numbers.
                hash = hash * 147 ^ bytes[length];
            }
            return hash;
        } catch (Exception e) {
            return hash;
        }
    }

    public static long currentTimeMillisIfEnabled() {
        // Until markStarted has run once, this returns 0 instead of the clock.
        return hideCount >= 1 ? System.currentTimeMillis() : 0L;
    }

    public static InputStream getResourceStream(Class owner, String name) {
        // Until markStarted has run, no stream is returned and callers get null.
        if (hideCount >= 1) {
            if (owner != null) {
                return owner.getResourceAsStream(name);
            } else {
                // A class-relative lookup would resolve a bare name against the String class's
                // package, so a leading slash makes it absolute.
                if (!name.startsWith("/")) {
                    name = "/" + name;
                }

                return "".getClass().getResourceAsStream(name);
            }
        } else {
            return null;
        }
    }

    // Decodes a scrambled string: each char has 1 subtracted and is then xored with its position
    private String unscrambleString(String text) {
        char[] chars = new char[text.length()];
        text.getChars(0, text.length(), chars, 0);
        int position = 0;

        for (int index = 0; index < chars.length; ++index) {
            // The subtraction binds tighter than the xor. For example, 'c' at position 2 becomes
            // ('c' - 1) ^ 2.
            chars[index] = (char) (chars[index] - 1 ^ position++);
        }

        return new String(chars);
    }

    // RC4 encrypt/decrypt
    private void rc4Crypt(byte[] source, int sourceOffset, byte[] target, int targetOffset, int length) {
        // The two RC4 indices are kept in fields, so consecutive calls continue one keystream
        // instead of restarting it.
        int stateI = this.loopCount;
        int stateJ = this.loopLimit;

        for (int index = 0; index < length; ++index) {
            stateI = stateI + 1 & 255;
            stateJ = stateJ + rc4State[stateI] & 255;
            byte temp = rc4State[stateI];
            rc4State[stateI] = rc4State[stateJ];
            rc4State[stateJ] = temp;
            target[targetOffset + index] = (byte) (source[sourceOffset + index]
                    ^ rc4State[rc4State[stateI] + rc4State[stateJ] & 255]);
        }

        this.loopCount = stateI;
        this.loopLimit = stateJ;
    }

    // Resets SHA-1 state for a new computation
    private final void resetSha1State() {
        this.sha1H0 = 1732584193;
        this.sha1H1 = -271733879;
        this.sha1H2 = -1732584194;
        this.sha1H3 = 271733878;
        this.sha1H4 = 0;
        this.decodeKey = 0L;
        this.sha1Pending = 0;
        this.sha1H4 = -1009589776;
        this.sha1Block = new byte[64];
        this.sha1Words = new int[80];
    }

    // Writes an int in big-endian order into a byte array at the given offset
    private static void writeIntBigEndian(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) (value >>> 24);
        buffer[offset + 1] = (byte) (value >>> 16);
        buffer[offset + 2] = (byte) (value >>> 8);
        buffer[offset + 3] = (byte) value;
    }

    // SHA-1 compression: processes one 64-byte block
    private void sha1ProcessBlock(byte[] block, int offset) {
        int[] words = this.sha1Words;

        int index = 0;
        while (index < 16) {
            // The first byte is not masked, because its sign bits are shifted out by the 24-bit
            // shift anyway.
            words[index] = block[offset] << 24 | (block[offset + 1] & 255) << 16 | (block[offset + 2] & 255) << 8 | block[offset + 3] & 255;
            index++;
            offset += 4;
        }

        for (int round = 16; round < 80; ++round) {
            // This is the message schedule: each word is the xor of four earlier words, rotated
            // left by one.
            int mixed = words[round - 3] ^ words[round - 8] ^ words[round - 14] ^ words[round - 16];
            words[round] = mixed << 1 | mixed >>> 31;
        }

        int a = this.sha1H0;
        int b = this.sha1H1;
        int c = this.sha1H2;
        int d = this.sha1H3;
        int e = this.sha1H4;
        int round;

        for (round = 0; round < 20; ++round) {
            int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + words[round] + 1518500249;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        for (; round < 40; ++round) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[round] + 1859775393;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        for (; round < 60; ++round) {
            int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + words[round] - 1894007588;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        for (; round < 80; ++round) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[round] - 899497514;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        this.sha1H0 += a;
        this.sha1H1 += b;
        this.sha1H2 += c;
        this.sha1H3 += d;
        this.sha1H4 += e;
        // decodeKey counts hashed bits, 512 per block, and sha1Finish uses it for the length
        // field.
        this.decodeKey += 512L;
    }

    private final void sha1Finish(byte[] output, int offset) {
        byte[] block = this.sha1Block;
        if (block != null) {
            int position = this.sha1Pending;
            // Bits already processed plus the pending bytes times 8 give the message length that
            // SHA-1 appends in the padding.
            long bitLength = this.decodeKey + (position << 3);
            block[position++] = (byte) -128;
            // If the 0x80 marker leaves no room for the 8-byte length before byte 64, this block
            // is zero-filled and flushed, and the length goes into a fresh block.
            if (position > 56) {
                while (position < 64) {
                    block[position++] = (byte) 0;
                }

                this.sha1ProcessBlock(block, 0);
                position = 0;
            }

            while (position < 56) {
                block[position++] = (byte) 0;
            }

            writeIntBigEndian(block, 56, (int) (bitLength >> 32));
            writeIntBigEndian(block, 60, (int) bitLength);
            this.sha1ProcessBlock(block, 0);
            // Dropping the buffers means a second finish skips padding and only re-emits the
            // stored hash words. A further sha1Update needs resetSha1State first.
            this.sha1Block = null;
            this.sha1Words = null;
        }

        writeIntBigEndian(output, offset, this.sha1H0);
        writeIntBigEndian(output, offset + 4, this.sha1H1);
        writeIntBigEndian(output, offset + 8, this.sha1H2);
        writeIntBigEndian(output, offset + 12, this.sha1H3);
        writeIntBigEndian(output, offset + 16, this.sha1H4);
    }

    private final byte[] sha1Digest() {
        byte[] digest = new byte[20];
        this.sha1Finish(digest, 0);
        return digest;
    }

    // Feeds additional data into the SHA-1 state machine
    private final void sha1Update(byte[] input, int offset, int length) {
        // A partly filled block is topped up first. If the input cannot fill it, the bytes fall
        // through to the copy below.
        if (this.sha1Pending > 0) {
            int free = 64 - this.sha1Pending;
            if (length >= free) {
                System.arraycopy(input, offset, this.sha1Block, this.sha1Pending, free);
                this.sha1ProcessBlock(this.sha1Block, 0);
                this.sha1Pending = 0;
                offset += free;
                length -= free;
            }
        }

        // Whole 64-byte blocks are hashed straight from the input without copying. Only the tail
        // under 64 bytes is buffered.
        for (; length >= 64; length -= 64) {
            this.sha1ProcessBlock(input, offset);
            offset += 64;
        }

        System.arraycopy(input, offset, this.sha1Block, this.sha1Pending, length);
        this.sha1Pending += length;
    }

    public static Displayable currentDisplayable() {
        // The result is null when nothing is shown or when markStarted has not yet run.
        return Display.getDisplay(midlet).getCurrent() == null ? null : hideCount < 1 ? null : Display.getDisplay(midlet).getCurrent();
    }

    private void markStarted() {
        ++hideCount;
    }

    // Reads an int in big-endian order from a byte array
    private static int readIntBigEndian(byte[] buffer, int offset) {
        return (buffer[offset] & 255) << 24 | (buffer[offset + 1] & 255) << 16 | (buffer[offset + 2] & 255) << 8 | buffer[offset + 3] & 255;
    }

    // Decrypts and verifies a payload using RC4 + SHA-1 integrity check
    private byte[] decryptPayload(byte[] key, byte[] encrypted) {
        int length = encrypted.length;
        // The payload must be at least 36 bytes: an 8-byte header, an 8-byte length and marker,
        // and a 20-byte digest. Its first byte must equal payloadMagic, or an
        // IllegalArgumentException is thrown.
        if (length >= 36 && encrypted[0] == payloadMagic) {
            this.resetSha1State();
            // The RC4 key is the SHA-1 of header bytes 1 to 7 followed by the raw key, so the same
            // key gives a different stream for each header.
            this.sha1Update(encrypted, 1, 7);
            this.sha1Update(key, 0, key.length);
            byte[] keyDigest = this.sha1Digest();
            this.initRc4Key(keyDigest);
            byte[] decrypted = new byte[length - 8];
            // Everything after the 8-byte header is decrypted. The last 20 decrypted bytes are the
            // digest, not content.
            this.rc4Crypt(encrypted, 8, decrypted, 0, length - 8);
            this.resetSha1State();
            // The check digest covers the plain header and the decrypted body without its trailing
            // 20 bytes. Any change to header or body makes the comparison fail.
            this.sha1Update(encrypted, 0, 8);
            // For example, with length 100 the decrypted array holds 92 bytes. The digest is taken
            // over the header plus decrypted bytes 0 to 71 and compared with bytes 72 to 91.
            this.sha1Update(decrypted, 0, length - 28);
            byte[] checkDigest = this.sha1Digest();

            for (int index = 0; index < 20; ++index) {
                if (checkDigest[index] != decrypted[length - 28 + index]) {
                    throw new IllegalArgumentException();
                }
            }

            // The first decrypted int sets the result size, and the second must be -1. Only length
            // - 36 bytes are copied from offset 8, so any remaining bytes of the result stay zero.
            int resultLength = readIntBigEndian(decrypted, 0);
            int marker = readIntBigEndian(decrypted, 4);
            byte[] result = new byte[resultLength];
            if (marker == -1) {
                System.arraycopy(decrypted, 8, result, 0, length - 36);
                return result;
            } else {
                throw new IllegalArgumentException();
            }
        } else {
            throw new IllegalArgumentException();
        }
    }

    // Builds the 16-byte key from obfuscated strings then calls decryptPayload
    private byte[] loadPayload() {
        try {
            byte[] key = new byte[16];
            System.arraycopy(unscrambleString("f:625g85").getBytes(), 0, key, 0, 8);
            System.arraycopy(unscrambleString("c63h7he8").getBytes(), 0, key, 8, 8);
            return this.decryptPayload(key, data);
        } catch (Exception e) {
            return null;
        }
    }

    // Decodes data into stringTable and splashImage
    private void loadImages() {
        try {
            data = this.loadPayload();
            int offset = 0;

            // Each table entry is the decimal text of a big-endian int read from the payload, four
            // bytes per entry. The first 80 bytes therefore allow at most 20 entries before the
            // image data begins.
            for (int index = 0; index < stringTable.length; ++index) {
                stringTable[index] = "" + ((data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255);
                offset += 4;
            }

            // The image is decoded from byte 80 to the end. A payload that failed to load leaves
            // data null, and the resulting exception ends the MIDlet in the catch.
            this.splashImage = Image.createImage(data, 80, data.length - 80);
            data = null;
            if (this.splashImage == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            data = null;
            midlet.notifyDestroyed();
        }

    }

    private static final void DrawEffect(Graphics g, String str, int x, int y) {
        g.setColor(0);
        // A black outline is made by drawing one pixel up, left, right and down, with the white
        // text drawn last on top.
        g.drawString(str, x, y - 1, 20);
        g.drawString(str, x - 1, y, 20);
        g.drawString(str, x + 1, y, 20);
        g.drawString(str, x, y + 1, 20);

        g.setColor(16777215);
        g.drawString(str, x, y, 20);
    }

    public void launchGame() throws Exception {
        ((MC) midlet).resumeGame();
        ((MC) midlet).showGame();
    }

    private void onIdle() {
    }

    public GameScreen(MIDlet dlet) {
        this.chunkSize = 64;
        this.chunkLimit = 2048L;
        elapsedMillis = 0L;
        midlet = dlet;
        // The payload is decoded before the canvas is shown, so a failure ends the MIDlet before
        // any painting.
        loadImages();
        Display.getDisplay(midlet).setCurrent(this);
    }

    public void startThread() {
        new Thread(this).start();
    }

    public static boolean verifyKeyB() {
        // This returns true when the hash of entry 3 minus elapsedMillis differs from the stored
        // value, and false only on an exact match.
        return checksumKeyB != (long) hashString(stringTable[3]) - elapsedMillis;
    }

    public static boolean verifyKeyA() {
        // This returns true on a mismatch with checksumKeyA, comparing 32-bit int arithmetic. The
        // other checks widen to long first.
        return checksumKeyA != hashString(stringTable[0]) - elapsedMillis;
    }

    public static boolean verifyKeyC() {
        // This uses table entry 15, so stringTable needs at least 16 entries.
        return checksumKeyC != (long) hashString(stringTable[15]) - elapsedMillis;
    }
}
