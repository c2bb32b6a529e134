import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Canvas that runs the game as a state machine: updateState dispatches on dialogMode, and each
 * case reads the one key event in keyState for this tick.
 */
final class GameScreen extends FullCanvas implements Runnable {

    private int phase;
    private boolean paused;
    private int lastKey;
    private int keyState;
    private int screenWidth;
    private int screenHeight;
    private int boardX;
    private int boardY;
    private int cellOriginX;
    private int offsetY;
    private int delay;
    private int animDelay;
    private int prevState;
    private int bestTime;
    private Image[] images;
    private Font font;
    private String message;
    private int[] lineBreaks;
    private int cursor;
    private int gameState;
    private int chapter;
    private int[] textDelays;
    private int count;
    private int delay2;
    private int animFrame;
    private int dialogMode;
    private int[] costs;
    private int[] dirDy;
    private int[] gradeTable;
    private int exitFlag;
    private int treasureCol;
    private int treasureRow;
    private int blockVariant;
    private int[] inventory;
    private int gold;
    private int areaX;
    private int areaY;
    private int cursorCol;
    private int ammo;
    private int cursorRow;
    private int speed;
    private int comboCount;
    private int armor;
    private int cursorMoved;
    private int battleFlag;
    private int maxHp;
    private int hits;
    private int enemyCount;
    private int deaths;
    private int cellSize;
    private int agility;
    private int cellPadding;
    private int activeSlot;
    private int statusBits;
    private int effectBits;
    private int attackBonusMax;
    private int armorSlot;
    private int enemyCount2;
    private int[] choiceIds;
    private int[] choiceCounts;
    private int[] choiceFlags;
    private int battlePhase;
    private int level;
    private int actionIndex;
    private int[] actionQueue;
    private int[] dodgeFlag;
    private int bitIndex;
    private int energyCap;
    private int battleState;
    private int choice;
    private int inventoryIndex;
    private int aboutPage;
    private static String[] itemNames;
    private static String[] weaponNames;
    private static String[] armorNames;
    private static int[] shopWeaponIds;
    private static int[] deckSlots;
    private static int[] itemPrices;
    private static int[] powerStats;
    private static int[] attackPrices;
    private static int[] armorPrices;
    private static int[] attackBonus;
    private static int[] armorBonus;
    private static String[] enemyNames;
    private static int[] enemyStats;
    private static int[] attackFrames;
    private static int[] warpPoints;
    private static String[] texts;
    private boolean exitRequested;
    private int flashPhase;
    private int eventId;
    private int eventIdB;
    private int eventIdC;
    private int eventIdD;
    private int eventIdE;
    private int eventIdF;
    private int eventIdG;
    private String bannerText;
    private byte[] flags;
    private int countdown;
    private int menuBusy;
    private int soundOn2;
    private boolean changed;
    private int bottomBarState;
    private int pendingStateAlt;
    private String prompt;

    /**
     * One game tick. Advances animFrame before handling keys, so animFrame-based timers count
     * ticks spent in the current state. Each case returns after its work, so a state change takes
     * effect on the next tick.
     */
    private void updateState() {
        animFrame++;
        updateKeys();
        // sound toggle works from any state
        if (this.keyState == 1) {
            // Flips between 0 and 1. Turning off saves progress; turning on while countdown is
            // non-negative clears menuBusy.
            soundOn2 = 1 - soundOn2;
            this.changed = true;
            if (soundOn2 == 0) saveProgress();
            if (soundOn2 == 1 && this.countdown >= 0) this.menuBusy = 0;
        }
        switch (this.dialogMode) {
            case -1:
                if (this.keyState == 65536) {
                    this.resetTurn(1);
                    this.resetSelection();
                }
                if (this.keyState == 131072) {
                    soundOn2 = 1 - soundOn2;
                    this.changed = true;
                    if (soundOn2 == 0) saveProgress();
                    if (soundOn2 == 1) this.menuBusy = 0;
                }
                return;
            case 1:
                if (this.eventId == 0) { handleMenuKey(); return; }
                if (this.eventId == this.eventIdC) { scrollHelpKey(); return; }
                if (this.eventId == this.eventIdB) { scrollCreditsKey(); return; }
                if (this.eventId == this.eventIdD) { handleSettingsKey(); return; }
                if (this.eventId == this.eventIdE) { handleYesNoKey(); return; }
                if (this.eventId == this.eventIdF) { handleOptionKey(); return; }
                if (this.eventId == this.eventIdG) { handleConfirmKey(); return; }
                return;
            case -4:
                if (this.keyState == 131072 || this.keyState == 65536) Splash.requestPlay();
                else if (this.keyState == 262144) Splash.requestSkip();
                if (Splash.updateEnding(true) == 0) { this.exitRequested = true; return; }
                return;
            case -2: {
                if (this.keyState == 131072 || this.keyState == 65536) Splash.requestPlay();
                else if (this.keyState == 262144) Splash.requestSkip();
                int result = Splash.update();
                if (result == 1) {
                    soundOn2 = 1;
                    this.changed = true;
                    this.menuBusy = 0;
                    return;
                } else if (result == 2) {
                    soundOn2 = 0;
                    this.changed = true;
                    saveProgress();
                    return;
                } else if (result == 3) {
                    this.resetTurn(100);
                    return;
                }
                return;
            }
            case 2:
                if (this.keyState == 2048 || this.keyState == 65536) {
                    if (animFrame < 42) animFrame = 42;
                    else animFrame = 42 + ((animFrame - 42) / 150 + 1) * 150;
                }
                // The sequence ends at animFrame 750. Until then the state only waits for skip
                // presses.
                if (animFrame < 750) return;
                comboCount = 0;
                this.loadLevelTiles();
                this.resetTurn(10);
                this.setMode(1);
                this.setWindow(0, 0);
                return;
            case 3:
                // Shows texts 32 through 38 one after another, one per pass. showMessage returns
                // here with mode 3 until level reaches 7, then moves on to state 4.
                if (level < 7) {
                    this.setPixelChannel(17, 10, 8);
                    this.showMessage(texts[32 + level], 3);
                    level++;
                    return;
                }
                this.resetTurn(4);
                return;
            case 4:
                if (animFrame > 100) { this.saveProgress(); this.resetState(); this.resetTurn(100); }
                return;
            case 5:
                // delay2 and count are set before and after unpackState. The restore code may use
                // count as a cursor, so it must start at zero.
                this.delay2 = 400;
                count = 0;
                this.unpackState();
                count = 0;
                this.resetTurn(10);
                this.setMode(1);
                // Areas 0 and 1 use window 0 and areas 2 and 3 use window 1. The four separate
                // checks are equivalent to that split.
                if (comboCount == 0) this.setWindow(0, 0);
                if (comboCount == 1) this.setWindow(0, 0);
                if (comboCount == 2) this.setWindow(1, 0);
                if (comboCount == 3) this.setWindow(1, 0);
                // Re-derives flags 1 to 3 from queued items 10 to 12 after loading, so a restored
                // game matches its inventory.
                for (int ai = 0; ai < 3; ai++)
                    if (this.countInQueue(ai + 10) != 0) this.setFlag(ai + 1);
                return;
            case 10: {
                boolean moved = false;
                // cursorMoved is 0 only when no step is in progress. The moved local stops the
                // step below from running on the same tick a new direction was chosen.
                if (cursorMoved == 0) {
                    moved = true;
                    if (this.keyState == 262144) {
                        choice = 0;
                        this.resetTurn(50);
                        this.setMode(2);
                    }
                    if (this.keyState == 65536) {
                        // Absolute tile of the cell the player faces: block index times 7 plus the
                        // offset inside the block, plus the direction delta from costs and dirDy
                        // indexed by armor.
                        int movedx = (cursorCol * 7 + cursorRow + costs[armor]);
                        int movedy = (ammo * 7 + speed + dirDy[armor]);

                        int tile = this.getTileForDraw(movedx, movedy);

                        // look for a scripted event on the tile in front of the player
                        int eventIndex = 35;
                        for (int i = 0; i < 35; ++i) {
                            // A record matches on area (field 0) and target tile (fields 2 and 3).
                            // Field 1 selects the kind: 0 is a plain message, 1 is scripted, 2
                            // opens a shop prompt.
                            if (comboCount == unpackField(i, 0) && movedx == unpackField(i, 2) && movedy == unpackField(i, 3)) {
                                eventIndex = i;
                                break;
                            }
                        }
                        if (eventIndex < 35) {
                            int special = unpackField(eventIndex, 4);
                            if (unpackField(eventIndex, 1) == 0) {
                                this.showMessage(texts[57 + special], 10);
                            }
                            if (unpackField(eventIndex, 1) == 1) {
                                if (special == 2) {
                                    // Message texts 57+special through +5 are staged by flags 1 to
                                    // 4, then by whether item 13 has been queued. Each stage shows
                                    // only once its earlier flags are set.
                                    if (this.getFlag(1) == 0) this.showMessage(texts[57 + special], 10);
                                    else if (this.getFlag(2) == 0) this.showMessage(texts[57 + special + 1], 10);
                                    else if (this.getFlag(3) == 0) this.showMessage(texts[57 + special + 2], 10);
                                    else if (this.getFlag(4) == 0) {
                                        // bitIndex 4 marks the next battle as the scripted fight.
                                        // The 30 after the message leads to state 30 instead of
                                        // back to walking.
                                        bitIndex = 4;
                                        this.showMessage(texts[57 + special + 3], 30);
                                    } else if (countInQueue(13) == 0) {
                                        this.showMessage(texts[57 + special + 4], 10);
                                        // inventory[19] non-zero means the last slot is used, so
                                        // the bag is full. The item is not given and text 105 is
                                        // appended instead.
                                        if (inventory[19] != 0) {
                                            this.appendText(texts[105], 9);
                                        } else {
                                            this.addToQueue(13);
                                        }
                                    } else {
                                        this.showMessage(texts[57 + special + 5], 10);
                                    }
                                }
                                if (special == 20) {
                                    if (getEffectBit(4) == 0) {
                                        this.showMessage(texts[57 + special], 10);
                                        this.setEffectBit(4);
                                        checkTriggers();
                                    } else {
                                        eventIndex = 35;
                                    }
                                }
                                if (special == 23) {
                                    if (this.getFlag(2) == 0) this.showMessage(texts[57 + special], 10);
                                    else if (getFlag(3) == 0) this.showMessage(texts[57 + special + 1], 10);
                                    else this.showMessage(texts[57 + special + 2], 10);
                                }
                                if (special == 32) {
                                    if (getFlag(6) == 0) {
                                        // The trade is offered only while items 3 to 6 are all
                                        // held. State 61 removes them when the player accepts with
                                        // aboutPage 1.
                                        if (countInQueue(3) > 0 && countInQueue(4) > 0 && countInQueue(5) > 0 && countInQueue(6) > 0) {
                                            this.aboutPage = 1;
                                            this.showPrompt(texts[57 + special], 10);
                                        } else {
                                            this.showMessage(texts[57 + special], 10);
                                        }
                                    } else if (getStatusBit(4) == 0) {
                                        this.showMessage(texts[57 + special + 1], 10);
                                        this.setStatusBit(4);
                                    } else {
                                        this.showMessage(texts[57 + special + 2], 10);
                                    }
                                }
                                if (special == 42) {
                                    if (countInQueue(14) == 0) {
                                        this.showMessage(texts[57 + special], 10);
                                        if (inventory[19] != 0) {
                                            this.appendText(texts[105], 3);
                                        } else {
                                            this.addToQueue(14);
                                        }
                                    } else {
                                        eventIndex = 35;
                                    }
                                }
                                if (special == 43) {
                                    if (this.getFlag(7) == 0) {
                                        this.setFlag(7);
                                        this.addScore(400);
                                        this.showMessage(texts[57 + special], 10);
                                        this.checkTriggers();
                                    } else {
                                        eventIndex = 35;
                                    }
                                }
                            }
                            if (unpackField(eventIndex, 1) == 2) {
                                this.choice = 0;
                                this.aboutPage = 2;
                                // Specials 18 and 27 open the weapon and armor shop (aboutPage 3);
                                // other shop events open the item shop (aboutPage 2).
                                if (special == 18 || special == 27) this.aboutPage = 3;
                                this.showPrompt(texts[57 + special], 10);
                            }
                        } else {
                            if (tile == 20) {
                                // A chest only holds an item when the faced block is this area's
                                // treasure block. The area flag keeps it from being collected
                                // again.
                                if (cursorCol == treasureCol && ammo == treasureRow) {
                                    if (getAreaFlag(areaX, areaY) == 0) {
                                        this.showMessage(new StringBuffer("你发现了 [").append(itemNames[blockVariant]).append("]").toString(), 10);
                                        if (inventory[19] != 0) {
                                            this.appendText(texts[105], 3);
                                        } else {
                                            this.addToQueue(blockVariant);
                                            this.setAreaFlag(areaX, areaY);
                                            // Redraws the chest as tile 21 at the block centre,
                                            // offset 3 inside a 7-tile block.
                                            this.setPixelChannel(7 * treasureCol + 3, 7 * treasureRow + 3, 21);
                                        }
                                    }
                                } else {
                                    if (areaX == 6 && areaY == 2) {
                                        this.showMessage(texts[108], 10);
                                        this.setStatusBit(5);
                                        this.setPixelChannel(31, 31, 21);
                                    }
                                    if (areaX == 3 && areaY == 0) {
                                        this.showMessage(texts[109], 10);
                                        this.setEffectBit(5);
                                        this.setPixelChannel(31, 3, 21);
                                    }
                                    if (areaX == 3 && areaY == 4 && countInQueue(10) == 0) {
                                        this.showMessage(texts[118], 10);
                                        if (inventory[19] != 0) {
                                            this.appendText(texts[105], 3);
                                        } else {
                                            addToQueue(10);
                                            this.setPixelChannel(3, 3, 21);
                                        }
                                    }
                                    if (areaX == 0 && areaY == 4 && countInQueue(11) == 0) {
                                        this.showMessage(texts[119], 10);
                                        if (inventory[19] != 0) {
                                            this.appendText(texts[105], 3);
                                        } else {
                                            addToQueue(11);
                                            this.setPixelChannel(3, 3, 21);
                                        }
                                    }
                                    if (areaX == 6 && areaY == 0 && countInQueue(12) == 0) {
                                        this.showMessage(texts[120], 10);
                                        if (inventory[19] != 0) {
                                            this.appendText(texts[105], 3);
                                        } else {
                                            addToQueue(12);
                                            this.setPixelChannel(31, 3, 21);
                                        }
                                    }
                                }
                            }
                            if (tile == 29) {
                                this.aboutPage = 0;
                                this.showPrompt(texts[101], 10);
                            }
                            if (tile == 37) {
                                if (countInQueue(14) > 0) {
                                    // The unlocked tile copies the tile below it, which clears the
                                    // blocking tile in one step.
                                    this.setPixelChannel(movedx, movedy, getTile(movedx, movedy + 1));
                                    this.showMessage(texts[103], 10);
                                } else {
                                    this.showMessage(texts[104], 10);
                                }
                            }
                            if (tile == 45) {
                                bitIndex = 1;
                                this.showMessage(texts[110], 30);
                            }
                            if (tile == 46) {
                                bitIndex = 2;
                                this.showMessage(texts[111], 30);
                            }
                            if (tile == 47) {
                                bitIndex = 3;
                                this.showMessage(texts[112], 30);
                            }
                            if (tile == 48) {
                                bitIndex = 5;
                                this.showMessage(texts[113], 30);
                            }
                        }
                    } else {
                        // lastKey maps to direction 3, 0, 1 or 2. That index selects the step in
                        // costs and dirDy.
                        if (this.lastKey == 4096) {
                            armor = 3;
                            cursorMoved = 1;
                        }
                        if (this.lastKey == 32768) {
                            armor = 0;
                            cursorMoved = 1;
                        }
                        if (this.lastKey == 8192) {
                            armor = 1;
                            cursorMoved = 1;
                        }
                        if (this.lastKey == 16384) {
                            armor = 2;
                            cursorMoved = 1;
                        }
                        if (cursorMoved == 1) {

                            int nx = (cursorCol * 7 + cursorRow + costs[armor]);
                            int ny = (ammo * 7 + speed + dirDy[armor]);

                            int tile = this.getTileForDraw(nx, ny);
                            // Tiles numbered 14 and above block movement, so the step is cancelled
                            // before it starts.
                            if (tile >= 14) {
                                cursorMoved = 0;
                            }
                        }
                    }
                }

                if (cursorMoved != 0 && !moved) {
                    cursorRow += costs[armor];
                    speed += dirDy[armor];
                    cursorMoved = 0;
                    int tile = this.getTileForDraw((cursorCol * 7 + cursorRow), (ammo * 7 + speed));

                    // Tiles 11 and 12, or passing row 28 outside area 3, start the warp in state
                    // 13. Because && binds tighter than ||, the row test applies only while
                    // comboCount is below 3.
                    if (tile == 11 || tile == 12 || comboCount < 3
                        && (ammo * 7 + speed) >= 28) {
                        this.resetTurn(13);
                        animFrame = 1;
                    } else if (cursorRow != -1 && cursorRow != 7 && speed != -1
                        && speed != 7) {
                        // random encounter
                        if ((comboCount > 1) && (this.randomBelow(10000) < 400)) {
                            bitIndex = 0;
                            this.resetTurn(30);
                            System.gc();
                        }
                    } else if ((cursorCol == 0 && cursorRow == -1)
                        || (cursorCol == 4 && cursorRow == 7) || ammo == 0
                        && speed == -1 || ammo == 4 && speed == 7) {
                        this.resetTurn(12);
                        animFrame = 1;
                    } else {
                        // For a block-to-block crossing, the offset is moved back by three steps.
                        // State 11 then slides it across over four frames.
                        cursorRow -= (costs[armor] * 3);
                        speed -= (dirDy[armor] * 3);
                        cursorMoved = 1;
                        this.resetTurn(11);
                        animFrame = 1;
                    }
                }
                return;
            }
            case 11:
                // Moves two tiles back per frame. On frame 4 one step is added back and the block
                // index changes, so the whole move totals 7 tiles, one full block.
                cursorRow -= (costs[armor] << 1);
                speed -= (dirDy[armor] << 1);
                if (animFrame == 4) {
                    cursorRow += costs[armor];
                    speed += dirDy[armor];
                    cursorCol += costs[armor];
                    ammo += dirDy[armor];
                    this.resetTurn(10);
                }
                return;
            case 12:
                if (animFrame == 6) {
                    // On frame 6, moves the offset back by 7 and the block back by 4, wrapping to
                    // the far side of a 5-block area. The area moves one step in the same
                    // direction.
                    cursorRow -= costs[armor] * 7;
                    speed -= dirDy[armor] * 7;
                    cursorCol -= (costs[armor] << 2);
                    ammo -= (dirDy[armor] << 2);
                    areaX += costs[armor];
                    areaY += dirDy[armor];
                    this.generateMaze();
                }
                if (animFrame == 10) this.resetTurn(10);
                return;
            case 13:
                if (animFrame == 6) {
                    if (comboCount == 3) {
                        armor = 3;
                        cursorCol = 2;
                        ammo = 3;
                        cursorRow = 3;
                        speed = 6;
                        // warpPoints pack area x, area y, block column, block row, offset x and
                        // offset y as 4-bit fields starting at bit 28. Leaving area 3 finds which
                        // warp's area matches the current one to pick the destination.
                        if (areaX == (warpPoints[0] >> 28 & 0xF) && areaY == (warpPoints[0] >> 24 & 0xF))
                            comboCount = 0;
                        if (areaX == (warpPoints[1] >> 28 & 0xF) && areaY == (warpPoints[1] >> 24 & 0xF))
                            comboCount = 1;
                        if (areaX == (warpPoints[2] >> 28 & 0xF) && areaY == (warpPoints[2] >> 24 & 0xF))
                            comboCount = 2;
                        this.loadLevelTiles();
                        if (comboCount < 2) {
                            battleFlag = comboCount;
                            this.setWindow(0, 0);
                        }
                    } else {
                        // Entering area 3 unpacks the player's position from this area's warp
                        // point.
                        areaX = (warpPoints[comboCount] >> 28 & 0xF);
                        areaY = (warpPoints[comboCount] >> 24 & 0xF);
                        cursorCol = (warpPoints[comboCount] >> 20 & 0xF);
                        ammo = (warpPoints[comboCount] >> 16 & 0xF);
                        cursorRow = (warpPoints[comboCount] >> 12 & 0xF);
                        speed = (warpPoints[comboCount] >> 8 & 0xF);
                        comboCount = 3;
                        this.generateMaze();
                        this.setWindow(1, 0);
                    }
                }
                if (animFrame == 10) this.resetTurn(10);
                return;
            case 14:
                // Post-increment: the tile is placed on the tick where level was 25, so it takes
                // 26 ticks after entering. bitIndex 1 to 3 then sets flags 1 to 3.
                if (level++ == 25) {
                    this.setPixelChannel((cursorCol * 7 + cursorRow + costs[armor]), (ammo * 7 + speed + dirDy[armor]), 20);
                    this.resetTurn(10);
                    this.setFlag(1 + (bitIndex - 1));
                }
                return;
            case 20: {
                if (prompt != null) {
                    if (handleInput() == 1) {
                        // Each area has 5 shop entries, so choice 0 to 4 plus comboCount times 5
                        // indexes the shop table.
                        int si = shopWeaponIds[choice + comboCount * 5];
                        addToQueue(si);
                        gold -= itemPrices[si];
                        this.showMessage("谢谢你！", 20);
                    }
                    return;
                }
                if (keyState == 4096 && choice > 0) choice--;
                if (keyState == 32768 && choice < 4) choice++;
                if (keyState == 65536) {
                    int s = shopWeaponIds[choice + comboCount * 5];
                    // Ids 8 and up are one-off items and cannot be bought twice.
                    if (s >= 8 && countInQueue(s) > 0) {
                        this.showMessage("已经出售了。", 20);
                    } else if (inventory[19] != 0) {
                        this.showMessage("你不能携带更多的物品！", 20);
                    } else if (itemPrices[s] <= gold) {
                        this.askConfirm(new StringBuffer("购买").append(itemNames[s]).append("？").toString());
                    } else {
                        this.showMessage("你没有足够的金币。", 20);
                    }
                }
                if (keyState == 262144) {
                    this.resetTurn(10);
                    this.setMode(1);
                }
                return;
            }
            case 21: {
                if (prompt != null) {
                    if (handleInput() == 1) {
                        int di = deckSlots[choice + comboCount * 5];
                        // deckSlots values 0 to 5 are weapons tracked in statusBits. Values 6 to
                        // 11 are armor tracked in effectBits as value minus 6.
                        if (di < 6) {
                            this.setStatusBit(di);
                            gold -= attackPrices[di];
                            this.showMessage("谢谢你！", 21);
                            return;
                        }
                        di = di - 6;
                        setEffectBit(di);
                        gold -= armorPrices[di];
                        this.showMessage("谢谢你！", 21);
                    }
                    return;
                }
                if (keyState == 4096 && choice > 0) choice--;
                if (keyState == 32768 && choice < 4) choice++;
                if (keyState == 65536) {
                    int di = deckSlots[choice + comboCount * 5];
                    if (di < 6) {
                        if (getStatusBit(di) > 0) {
                            this.showMessage("已经出售了。", 21);
                        } else if (attackPrices[di] <= gold) {
                            this.askConfirm(new StringBuffer("购买").append(weaponNames[di]).append("？").toString());
                        } else {
                            this.showMessage("你没有足够的金币。", 21);
                        }
                    } else {
                        di = di - 6;
                        if (getEffectBit(di) > 0) {
                            this.showMessage("已经出售了。", 21);
                        } else if (armorPrices[di] <= gold) {
                            this.askConfirm(new StringBuffer("购买").append(armorNames[di]).append("？").toString());
                        } else {
                            this.showMessage("你没有足够的金币。", 21);
                        }
                    }
                }
                if (keyState == 262144) {
                    this.resetTurn(10);
                    this.setMode(1);
                }
                return;
            }
            case 22: {
                if (this.prompt != null) {
                    if (this.handleInput() == 1) {
                        int slot = inventory[inventoryIndex];
                        this.removeAtIndex(inventoryIndex);
                        // Selling pays half the list price, rounded down.
                        this.addScore(itemPrices[slot] / 2);
                        this.showMessage("谢谢你！", 22);
                        choice = 0;
                        inventoryIndex = 0;
                    }
                    return;
                }
                this.scrollInventory();
                if (keyState == 262144) {
                    this.resetTurn(10);
                    this.setMode(1);
                }
                if (keyState == 65536) {
                    int slot = inventory[inventoryIndex];
                    // A price of 0 marks either the empty slot (id 0) or an item that cannot be
                    // sold.
                    if (itemPrices[slot] == 0) {
                        if (slot == 0) this.showMessage("没有物品可以出售！", 22);
                        else this.showMessage("你不能出售它！", 22);
                    } else {
                        this.askConfirm(new StringBuffer("出售").append(itemNames[slot]).append("？").toString());
                    }
                }
                return;
            }
            case 23:
            case 53: {
                if (prompt != null) {
                    if (handleInput() == 1) {
                        // Maps the visible row choice to the k-th owned slot, scanning weapons 0
                        // to 5 then armor 6 to 11. If fewer are owned, slot ends at 12 and nothing
                        // is sold.
                        int k = 0;
                        int slot = 0;
                        for (; slot < 12; slot++) {
                            if (slot < 6) { if (this.getStatusBit(slot) != 0) k++; }
                            else if (slot < 12) { if (this.getEffectBit(slot - 6) != 0) k++; }
                            if (k > choice) break;
                        }
                        if (slot < 6) {
                            this.clearStatusBit(slot);
                            this.addScore(attackPrices[slot] / 2);
                            this.showMessage("谢谢你！", 23);
                            choice = 0;
                        } else if (slot < 12) {
                            this.clearEffectBit(slot - 6);
                            this.addScore(armorPrices[slot - 6] / 2);
                            this.showMessage("谢谢你！", 23);
                            choice = 0;
                        }
                    }
                    return;
                }
                if (keyState == 262144) {
                    if (dialogMode == 53) { this.resetTurn(50); choice = 0; }
                    else { this.resetTurn(10); this.setMode(1); }
                }
                if (keyState == 4096) {
                    int k = 0;
                    int slot = 0;
                    for (; slot < 12; slot++) {
                        if (slot < 6) { if (this.getStatusBit(slot) != 0) k++; }
                        else if (slot < 12) { if (this.getEffectBit(slot - 6) != 0) k++; }
                        // Searches for the previous owned entry. choice becomes the last index
                        // found before the break, or 0 when nothing is owned.
                        if (k > choice - 1) break;
                    }
                    choice = k - 1;
                    if (k == 0) choice = 0;
                }
                if (keyState == 32768) {
                    int k = 0;
                    int slot = 0;
                    for (; slot < 12; slot++) {
                        if (slot < 6) { if (this.getStatusBit(slot) != 0) k++; }
                        else if (slot < 12) { if (this.getEffectBit(slot - 6) != 0) k++; }
                        if (k > choice + 1) break;
                    }
                    choice = k - 1;
                    if (k == 0) choice = 0;
                }
                this.clampScroll();
                if (keyState == 65536) {
                    // In the sell list, confirming with no weapons or armor does nothing. The
                    // equip list (53) shows the "you have none" message instead.
                    if (dialogMode == 23 && (statusBits + effectBits) == 0) return;
                    int k = 0;
                    int slot = 0;
                    for (; slot < 12; slot++) {
                        if (slot < 6) { if (this.getStatusBit(slot) != 0) k++; }
                        else if (slot < 12) { if (this.getEffectBit(slot - 6) != 0) k++; }
                        if (k > choice) break;
                    }
                    if (slot < 6) {
                        if (this.getStatusBit(slot) != 0) {
                            if (dialogMode == 53) {
                                // In the equip list, choosing the equipped item unequips it. 6
                                // means nothing is equipped and indexes the bonus arrays' extra
                                // entry.
                                if (attackBonusMax == slot) { attackBonusMax = 6; return; }
                                attackBonusMax = slot;
                            } else {
                                if (attackBonusMax == slot) this.showMessage("你不能出售已经装备的武器！", 23);
                                else if (attackPrices[slot] == 0) this.showMessage("你不能出售！", 23);
                                else this.askConfirm(new StringBuffer("出售").append(weaponNames[slot]).append("？").toString());
                            }
                        } else this.showMessage("你没有武器！", 53);
                    } else if (slot < 12) {
                        if (this.getEffectBit(slot - 6) != 0) {
                            if (dialogMode == 53) {
                                if (armorSlot == slot - 6) { armorSlot = 6; return; }
                                armorSlot = slot - 6;
                            } else {
                                if (armorSlot == slot - 6) this.showMessage("你不能出售已经装备的盔甲！", 23);
                                else if (armorPrices[slot - 6] == 0) this.showMessage("你不能出售！", 23);
                                else this.askConfirm(new StringBuffer("出售").append(armorNames[slot - 6]).append("？").toString());
                            }
                        } else this.showMessage("你没有盔甲！", 53);
                    }
                }
                return;
            }
            case 24:
                if (animFrame == 10) {
                    // Full heal of both pools: hits to maxHp and deaths to enemyCount, used as max
                    // mana.
                    hits = maxHp;
                    deaths = enemyCount;
                    this.showMessage(texts[102], 10);
                    this.gameState = 10;
                }
                return;
            case 30:
                if (animFrame == 1) this.setWindow(2, 0);
                if (animFrame > 4) {
                    int chance = this.randomBelow(100);
                    // Group size: 1 with 50% chance, 2 with 30%, 3 with 20%, capped by
                    // cellField(4).
                    if (chance < 50) enemyCount2 = 1;
                    else if (chance < 80) enemyCount2 = 2;
                    else enemyCount2 = 3;
                    if (cellField(4) < enemyCount2) enemyCount2 = cellField(4);
                    for (int ei = 0; ei < 3; ei++) {
                        choiceIds[ei] = -1;
                        choiceCounts[ei] = -1;
                        choiceFlags[ei] = 0;
                    }
                    // Random fights fill the middle slot for one enemy, the outer slots for two,
                    // and all three for three. Scripted fights (bitIndex 1 to 5) place a fixed
                    // enemy in slot 1.
                    if (bitIndex == 0) {
                        if (enemyCount2 == 1) assignSlot(1);
                        if (enemyCount2 == 2) { assignSlot(0); assignSlot(2); }
                        if (enemyCount2 == 3) { assignSlot(0); assignSlot(1); assignSlot(2); }
                    } else enemyCount2 = 3;
                    if (bitIndex == 1) setSlot(1, 8);
                    if (bitIndex == 2) setSlot(1, 9);
                    if (bitIndex == 3) setSlot(1, 10);
                    if (bitIndex == 4) setSlot(1, 7);
                    if (bitIndex == 5) setSlot(1, 11);
                    for (int fi = 0; fi < 4; fi++) dodgeFlag[fi] = 0;
                    activeSlot = 0;
                    this.setMode(0);
                    battlePhase = 0;
                    choice = 0;
                    this.showMessage(texts[127], 31);
                    this.gameState = 31;
                }
                return;
            case 31:
                for (int fi = 0; fi < 3; fi++) choiceFlags[fi] = 0;
                switch (battlePhase) {
                    case 0:
                        if (keyState == 4096 && choice > 0) choice--;
                        if (keyState == 32768 && choice < 2) choice++;
                        if (keyState == 65536) {
                            if (choice == 0) {
                                // Moves activeSlot to the first living enemy, wrapping around.
                                // This needs at least one choiceCounts entry above 0, or the loop
                                // never ends.
                                if (activeSlot > 2) activeSlot = 0;
                                while (choiceCounts[activeSlot] <= 0) {
                                    activeSlot++;
                                    if (activeSlot > 2) activeSlot = 0;
                                }
                                battlePhase = 1;
                                this.setMode(2);
                            }
                            if (choice == 1) {
                                inventoryIndex = 0;
                                this.setMode(2);
                                this.resetTurn(52);
                                battleState = 31;
                            }
                            if (choice == 2) {
                                // Fleeing is only possible in random fights. Scripted fights show
                                // text 128 instead.
                                if (bitIndex == 0) {
                                    this.setProgress(1);
                                    actionIndex = 0;
                                    this.resetTurn(32);
                                    this.setMode(0);
                                } else this.showMessage(texts[128], 31);
                            }
                        }
                        return;
                    case 1:
                    case 2:
                        if (keyState == 262144) {
                            battlePhase = 0;
                            this.setMode(0);
                        }
                        if (keyState == 8192 || keyState == 4096) {
                            // Left and right skip dead enemies. The selection stays put when no
                            // living enemy is on that side.
                            int ai = activeSlot - 1;
                            for (; ai >= 0 && choiceCounts[ai] <= 0; ai--) {}
                            if (ai >= 0) activeSlot = ai;
                        }
                        if (keyState == 16384 || keyState == 32768) {
                            int ai = activeSlot + 1;
                            for (; ai < 3 && choiceCounts[ai] <= 0; ai++) {}
                            if (ai < 3) activeSlot = ai;
                        }
                        if (keyState == 65536) {
                            this.setProgress(battlePhase - 1);
                            actionIndex = 0;
                            this.resetTurn(32);
                            this.setMode(0);
                        }
                        return;
                }
                return;
            case 32:
                // Loops while it only skips turns, so dead or empty actors are passed over in one
                // tick. It stops when a message moves the mode on.
                while (dialogMode == 32) {
                    if (hits <= 0) {
                        this.setMode(0);
                        this.setWindow(5, 1);
                        this.showMessage(texts[107], 39);
                        level = 0;
                        return;
                    }
                    if (choiceCounts[0] <= 0 && choiceCounts[1] <= 0 && choiceCounts[2] <= 0) {
                        this.setWindow(4, 1);
                        this.resetTurn(38);
                        return;
                    }
                    // Four actions per round (indices 0 to 3). After the last one, control returns
                    // to the command menu.
                    if (actionIndex > 3) {
                        choice = 0;
                        battlePhase = 0;
                        this.setMode(0);
                        this.resetTurn(31);
                        return;
                    }
                    int action = actionQueue[actionIndex];
                    // Action 3 is the player's turn and 0 to 2 are enemy slots. choice holds the
                    // command picked: 0 attack, 1 item, 2 flee.
                    if (action == 3) {
                        if (choice == 0) {
                            this.showMessage(texts[129], 33);
                            for (int ai = 0; ai < 3; ai++) {
                                dodgeFlag[ai] = 0;
                                if (choiceCounts[ai] > 0)
                                    if (activeSlot == ai || activeSlot == 3)
                                        if (this.randomBelow(100) < 10) dodgeFlag[ai] = 1;
                            }
                        }
                        if (choice == 1) this.showMessage(new StringBuffer(String.valueOf(texts[130])).append(itemNames[inventory[inventoryIndex]]).toString(), 35);
                        if (choice == 2) this.showMessage(texts[131], 37);
                    } else if (action <= 3 && choiceIds[action] >= 0 && choiceCounts[action] > 0) {
                        this.showMessage(new StringBuffer(String.valueOf(enemyNames[choiceIds[action]])).append(texts[132]).toString(), 33);
                        dodgeFlag[3] = 0;
                        if (this.randomBelow(100) < 10) dodgeFlag[3] = 1;
                    } else actionIndex++;
                    level = 0;
                }
                return;
            case 33: {
                int action = actionQueue[actionIndex];
                if (action > 3) {
                    this.resetTurn(34);
                } else if (action == 3) {
                    int ft = 0;
                    if (choice == 0)
                        if (attackBonusMax != 6) ft = 0;
                        else ft = 1;
                    // Item attacks use animation frames from index 2 up, by item id minus 8. Ids 8
                    // to 13 map to attackFrames 2 to 7.
                    if (choice == 1) ft = inventory[inventoryIndex] - 8 + 2;
                    // blink the targeted enemies during the last frames of the attack
                    if (level >= attackFrames[ft] - 4) {
                        for (int ai = 0; ai < 3; ai++)
                            if (choiceCounts[ai] > 0)
                                if (dodgeFlag[ai] == 0)
                                    if (3 == activeSlot || ai == activeSlot)
                                        choiceFlags[ai] = level % 2;
                    }
                    if (level == attackFrames[ft]) {
                        for (int ai = 0; ai < 3; ai++) choiceFlags[ai] = 0;
                        this.resetTurn(34);
                    }
                    if (animFrame > textDelays[chapter] && this.message != null) {
                        if (this.message.substring(lineBreaks[3], lineBreaks[3] + 1).equals(" ")) {
                            this.resetTurn(cursor);
                            if (bottomBarState != 0) this.setMode(bottomBarState);
                            this.message = null;
                        } else {
                            lineBreaks[0] = lineBreaks[3];
                            this.wrapText();
                            animFrame = 0;
                        }
                    }
                } else if (action < 3) {
                    // The enemy's shake counts down from 5 to 0 over five frames, unless the
                    // player dodged.
                    if (dodgeFlag[3] == 0) energyCap = 5 - level;
                    if (level == 5) {
                        energyCap = 0;
                        this.resetTurn(34);
                    }
                }
                level++;
                return;
            }
            case 34: {
                if (animFrame <= 3) return;
                int action = actionQueue[actionIndex];
                this.showMessage("", 32);
                if (action == 3) {
                    int mi = 0;
                    // Item spells cost mana from deaths, read from the odd entries of powerStats.
                    // The even entries hold power.
                    if (choice == 1) deaths -= powerStats[((inventory[inventoryIndex] - 8) << 1) + 1];
                    for (int ai = 0; ai < 3; ai++) {
                        if (choiceCounts[ai] > 0 && (activeSlot == ai || activeSlot == 3)) {
                            int damage = 0;
                            if (choice == 0 && (activeSlot == ai || activeSlot == 3)) {
                                if (dodgeFlag[ai] == 0) {
                                    int power = cellSize + attackBonus[attackBonusMax];
                                    // Damage is power plus a random 0 to power/10, minus enemy
                                    // defense (stat 2). For example power 30 against defense 12
                                    // gives 18 to 21. A result of 0 or less is replaced by 1 or 2.
                                    damage += (power + this.randomBelow(power / 10 + 1) - enemyStats[choiceIds[ai] * 5 + 2]);
                                    if (damage <= 0) damage = this.randomBelow(2) + 1;
                                }
                            }
                            if (choice == 1 && (activeSlot == ai || activeSlot == 3)) {
                                int power = cellSize + powerStats[(inventory[inventoryIndex] - 8) << 1];
                                damage += (power + this.randomBelow(power / 10 + 1));
                                if (damage <= 0) damage = this.randomBelow(2) + 1;
                                dodgeFlag[ai] = 0;
                            }
                            if (activeSlot != ai && activeSlot != 3 || dodgeFlag[ai] != 0) {
                                // Builds a multi-line result: each part keeps the text so far up
                                // to line mi times 3 and appends bannerText as the end marker.
                                this.message = new StringBuffer(String.valueOf(this.message.substring(lineBreaks[0], this.findLineEnd(mi * 3)))).append(enemyNames[choiceIds[ai]]).append(texts[135]).toString();
                                this.message = new StringBuffer(String.valueOf(this.message)).append(this.bannerText).toString();
                                mi++;
                            } else {
                                if (mi > 0)
                                    this.message = new StringBuffer(String.valueOf(this.message.substring(lineBreaks[0], this.findLineEnd(mi * 3)))).append(texts[133]).append(enemyNames[choiceIds[ai]]).append(damage).append("点伤害").toString();
                                else
                                    this.message = new StringBuffer(String.valueOf(texts[133])).append(enemyNames[choiceIds[ai]]).append(damage).append("点伤害").toString();
                                this.message = new StringBuffer(String.valueOf(this.message)).append(this.bannerText).toString();
                                mi++;
                                choiceCounts[ai] -= damage;
                                if (choiceCounts[ai] <= 0) {
                                    choiceCounts[ai] = 0;
                                    this.message = this.message.substring(lineBreaks[0], this.findLineEnd(mi * 3));
                                    this.message = new StringBuffer(String.valueOf(this.message)).append(enemyNames[choiceIds[ai]]).append(texts[134]).toString();
                                    this.message = new StringBuffer(String.valueOf(this.message)).append(this.bannerText).toString();
                                    mi++;
                                }
                            }
                        }
                    }
                    this.wrapText();
                    // When no enemy was affected, there is no message, so control goes straight
                    // back to the turn loop.
                    if (mi == 0) this.resetTurn(32);
                } else {
                    if (dodgeFlag[3] == 0) {
                        int power = enemyStats[choiceIds[action] * 5 + 1];
                        // Enemy damage is enemy attack (stat 1) plus up to a tenth of it, minus
                        // agility and the armor bonus, with at least 1 or 2.
                        int damage = power + this.randomBelow(power / 10 + 1) - (agility + armorBonus[armorSlot]);
                        if (damage <= 0) damage = this.randomBelow(2) + 1;
                        hits -= damage;
                        this.showMessage(new StringBuffer(String.valueOf(texts[136])).append("你").append(damage).append("点伤害").toString(), 32);
                        if (hits <= 0) {
                            hits = 0;
                            this.message = new StringBuffer(String.valueOf(this.message.substring(lineBreaks[0], lineBreaks[3]))).append(texts[137]).toString();
                            this.message = new StringBuffer(String.valueOf(this.message)).append(this.bannerText).toString();
                        }
                    } else this.showMessage(texts[138], 32);
                }
                actionIndex++;
                return;
            }
            case 35:
                if (inventory[inventoryIndex] == 1) {
                    this.showMessage("你恢复了生命！", 32);
                    this.removeAtIndex(inventoryIndex);
                    hits += 70;
                    if (hits > maxHp) hits = maxHp;
                } else if (inventory[inventoryIndex] == 2) {
                    this.showMessage("你已经完全恢复了！", 32);
                    this.removeAtIndex(inventoryIndex);
                    hits = maxHp;
                } else if (inventory[inventoryIndex] == 13) {
                    this.showMessage("你已经完全恢复了！", 32);
                    hits = maxHp;
                    // Item 13 is reusable: it costs mana but is not removed from inventory.
                    deaths -= powerStats[((inventory[inventoryIndex] - 8) << 1) + 1];
                } else {
                    this.resetTurn(33);
                    level = 0;
                }
                // When the item falls through to the attack animation, actionIndex is advanced
                // later by state 34.
                if (dialogMode != 33) {
                    actionIndex++;
                }
                return;
            case 37:
                // Fleeing succeeds half the time.
                if (this.randomBelow(20) < 10) this.resetTurn(40);
                else {
                    actionIndex++;
                    this.showMessage(texts[139], 32);
                }
                return;
            case 38: {
                this.setMode(0);
                this.showMessage(texts[140], 40);
                int mi = 1;
                int totalPower = 0;
                for (int ai = 0; ai < 3; ai++)
                    if (choiceIds[ai] >= 0) {
                        // Experience power is the first enemy's stat 0 plus a fifth of each
                        // other's. The level-up chance per 1000 is totalPower times 600 / maxHp.
                        if (totalPower == 0) totalPower = enemyStats[choiceIds[ai] * 5];
                        else totalPower += enemyStats[choiceIds[ai] * 5] / 5;
                    }
                if (this.randomBelow(1000) < totalPower * 600 / maxHp) {
                    int gain = 3 + this.randomBelow(2) + (bitIndex << 1);
                    maxHp += gain;
                    // Stats are capped (maxHp 999, others 99), and gain is reduced so the message
                    // shows what was actually added.
                    if (maxHp > 999) { gain -= maxHp - 999; maxHp = 999; }
                    if (gain > 0) {
                        this.appendText(new StringBuffer(String.valueOf(texts[122])).append(texts[121]).append(gain).toString(), 3);
                        mi++;
                    }
                    int roll = this.randomBelow(1000);
                    // Scripted fights force roll to 0 so every stat rises. In random fights each
                    // raised stat sets roll to 1000, so at most one of the later stats goes up.
                    if (bitIndex != 0) roll = 0;
                    if (roll < 300 && enemyCount < 99) {
                        gain = 3 + this.randomBelow(2) + bitIndex;
                        enemyCount += gain;
                        if (enemyCount > 99) { gain -= enemyCount - 99; enemyCount = 99; }
                        this.appendText(new StringBuffer(String.valueOf(texts[123])).append(texts[121]).append(gain).toString(), mi * 3);
                        mi++;
                        if (bitIndex == 0) roll = 1000;
                    }
                    if (roll < 600 && cellSize < 99) {
                        gain = 2 + this.randomBelow(2) + bitIndex;
                        cellSize += gain;
                        if (cellSize > 99) { gain -= cellSize - 99; cellSize = 99; }
                        this.appendText(new StringBuffer(String.valueOf(texts[124])).append(texts[121]).append(gain).toString(), mi * 3);
                        mi++;
                        if (bitIndex == 0) roll = 1000;
                    }
                    if (roll < 800 && agility < 99) {
                        gain = 2 + this.randomBelow(2) + bitIndex;
                        agility += gain;
                        if (agility > 99) { gain -= agility - 99; agility = 99; }
                        this.appendText(new StringBuffer(String.valueOf(texts[125])).append(texts[121]).append(gain).toString(), mi * 3);
                        mi++;
                        if (bitIndex == 0) roll = 1000;
                    }
                    if (roll < 1000 && cellPadding < 99) {
                        gain = 2 + this.randomBelow(2) + bitIndex;
                        cellPadding += gain;
                        if (cellPadding > 99) { gain -= cellPadding - 99; cellPadding = 99; }
                        this.appendText(new StringBuffer(String.valueOf(texts[126])).append(texts[121]).append(gain).toString(), mi * 3);
                        mi++;
                    }
                }
                // Gold stops accumulating from 9999. Loot is 0 or 1 plus a fifteenth of each
                // enemy's stat 0, and addScore returns the amount actually credited.
                if (gold < 9999) {
                    int loot = this.randomBelow(2);
                    for (int ai = 0; ai < 3; ai++)
                        if (choiceIds[ai] >= 0) loot += enemyStats[choiceIds[ai] * 5] / 15;
                    int coins;
                    if ((coins = this.addScore(loot)) > 0) {
                        this.message = new StringBuffer(String.valueOf(this.message.substring(lineBreaks[0], this.findLineEnd(mi * 3)))).append("得到").append(coins).append(" 金币").toString();
                        this.message = new StringBuffer(String.valueOf(this.message)).append(this.bannerText).toString();
                        mi++;
                    }
                }
                if (inventory[19] == 0 && this.randomBelow(100) < 10) {
                    int strongest = 0;
                    for (int ai = 0; ai < 3; ai++)
                        if (choiceIds[ai] >= 0 && choiceIds[ai] > strongest) strongest = choiceIds[ai];
                    int drop;
                    // A 10% drop chance. The highest enemy id decides the pool: item 1 only, items
                    // 1 to 2, or items 1 to 6.
                    if (strongest < 3) drop = 1;
                    else if (strongest < 6) drop = this.randomBelow(2) + 1;
                    else drop = this.randomBelow(6) + 1;
                    if (drop > 0) {
                        this.addToQueue(drop);
                        this.message = new StringBuffer(String.valueOf(this.message.substring(lineBreaks[0], this.findLineEnd(mi * 3)))).append("得到").append(itemNames[drop]).toString();
                        this.message = new StringBuffer(String.valueOf(this.message)).append(this.bannerText).toString();
                    }
                }
                this.wrapText();
                return;
            }
            case 39:
                if (animFrame > 5) {
                    areaX = (warpPoints[battleFlag] >> 28 & 0xF);
                    areaY = (warpPoints[battleFlag] >> 24 & 0xF);
                    comboCount = 3;
                    hits = 1;
                    // Losing halves gold and sends the player to the last town's warp with 1 HP.
                    // State 13 starts at frame 5, so the warp fires on the next frame.
                    gold /= 2;
                    this.resetTurn(13);
                    this.setMode(1);
                    animFrame = 5;
                }
                return;
            case 40:
                if (bitIndex == 5) {
                    this.showMessage(texts[117], 3);
                    this.setWindow(3, 0);
                    this.gameState = 3;
                } else {
                    if (comboCount < 2) {
                        this.setWindow(0, 0);
                    } else {
                        this.setWindow(1, 0);
                    }
                    this.resetTurn(10);
                    this.setMode(1);
                    if (bitIndex > 0 && bitIndex < 4) {
                        // 0x39 is 57, so scripted wins 1 to 3 show texts 114 to 116.
                        this.showMessage(texts[57 + (bitIndex - 1) + 0x39], 14);
                        this.gameState = 10;
                    }
                    if (bitIndex == 4) {
                        this.setFlag(1 + (bitIndex - 1));
                        this.showMessage(texts[63], 10);
                        this.gameState = 10;
                        if (inventory[19] != 0) {
                            this.appendText(texts[105], 9);
                        } else {
                            this.addToQueue(13);
                        }
                    }
                }
                level = 0;
                return;
            case 50:
                this.setMode(2);
                if (keyState == 4096) {
                    choice--;
                    if (choice < 0) choice = 5;
                }
                if (keyState == 32768) {
                    choice++;
                    if (choice > 5) choice = 0;
                }
                if (keyState == 262144) {
                    this.resetTurn(10);
                    this.setMode(1);
                }
                if (keyState == 65536) {
                    if (choice == 0) this.resetTurn(51);
                    if (choice == 1) { this.resetTurn(52); battleState = 50; inventoryIndex = 0; }
                    if (choice == 2) { this.resetTurn(53); choice = 0; }
                    if (choice == 3) { this.resetTurn(54); choice = 0; }
                    if (choice == 4) { this.resetTurn(55); choice = 0; }
                    if (choice == 5) { this.resetTurn(62); choice = 0; exitFlag = 0; this.setMode(0); }
                }
                return;
            case 51:
                if (keyState == 262144) { this.resetTurn(50); choice = 0; }
                return;
            case 52:
                this.scrollInventory();
                if (keyState == 262144) {
                    this.resetTurn(battleState);
                    choice = 0;
                    if (battleState == 31) this.setMode(0);
                }
                if (keyState != 65536) return;
                if (battleState == 31) {
                    if ((8 <= inventory[inventoryIndex]) && (inventory[inventoryIndex] <= 13)) {
                        // Spells need enough mana. Ids 8 and 9 pick one target and go back to
                        // state 31; ids 10 to 13 hit all (activeSlot 3).
                        if (powerStats[((inventory[inventoryIndex] - 8) << 1) + 1] > deaths) {
                            this.showMessage("没有足够的法力！", 52);
                        } else if (inventory[inventoryIndex] < 10) {
                            if (activeSlot > 2) activeSlot = 0;
                            while (choiceCounts[activeSlot] <= 0) {
                                activeSlot++;
                                if (activeSlot > 2) activeSlot = 0;
                            }
                            battlePhase = 2;
                            this.resetTurn(31);
                        } else {
                            activeSlot = 3;
                            this.setProgress(1);
                            actionIndex = 0;
                            this.resetTurn(32);
                            this.setMode(0);
                        }
                    } else if ((1 <= inventory[inventoryIndex]) && (inventory[inventoryIndex] <= 2)) {
                        activeSlot = 3;
                        this.setProgress(1);
                        actionIndex = 0;
                        this.resetTurn(32);
                        this.setMode(0);
                    } else {
                        this.showMessage("不能使用！", 52);
                    }
                }
                if (battleState != 50) return;
                if (inventory[inventoryIndex] == 1) {
                    this.showMessage("你恢复了生命！", 50);
                    this.removeAtIndex(inventoryIndex);
                    hits += 70;
                    if (hits > maxHp) hits = maxHp;
                    return;
                }
                if (inventory[inventoryIndex] == 2) {
                    this.showMessage("你已经完全恢复了！", 50);
                    this.removeAtIndex(inventoryIndex);
                    hits = maxHp;
                    return;
                }
                if (inventory[inventoryIndex] == 3) {
                    int gain = 2 + this.randomBelow(2);
                    maxHp += gain;
                    if (maxHp > 999) { gain -= maxHp - 999; maxHp = 999; }
                    this.showMessage(new StringBuffer(String.valueOf(texts[122])).append(texts[121]).append(gain).toString(), 50);
                    this.removeAtIndex(inventoryIndex);
                    return;
                }
                if (inventory[inventoryIndex] == 4) {
                    int gain = 2 + this.randomBelow(2);
                    cellSize += gain;
                    if (cellSize > 99) { gain -= cellSize - 99; cellSize = 99; }
                    this.showMessage(new StringBuffer(String.valueOf(texts[124])).append(texts[121]).append(gain).toString(), 50);
                    this.removeAtIndex(inventoryIndex);
                    return;
                }
                if (inventory[inventoryIndex] == 5) {
                    int gain = 2 + this.randomBelow(2);
                    agility += gain;
                    if (agility > 99) { gain -= agility - 99; agility = 99; }
                    this.showMessage(new StringBuffer(String.valueOf(texts[125])).append(texts[121]).append(gain).toString(), 50);
                    this.removeAtIndex(inventoryIndex);
                    return;
                }
                if (inventory[inventoryIndex] == 6) {
                    int gain = 2 + this.randomBelow(2);
                    cellPadding += gain;
                    if (cellPadding > 99) { gain -= cellPadding - 99; cellPadding = 99; }
                    this.showMessage(new StringBuffer(String.valueOf(texts[126])).append(texts[121]).append(gain).toString(), 50);
                    this.removeAtIndex(inventoryIndex);
                    return;
                }
                if (inventory[inventoryIndex] == 13) {
                    // This check always holds for id 13. It keeps the mana cost test the same as
                    // the battle one.
                    if (inventory[inventoryIndex] >= 8)
                        if (powerStats[((inventory[inventoryIndex] - 8) << 1) + 1] > deaths) {
                            this.showMessage("没有足够的法力！", 52);
                            return;
                        }
                    this.showMessage("你已经完全恢复了！", 52);
                    hits = maxHp;
                    deaths -= powerStats[((inventory[inventoryIndex] - 8) << 1) + 1];
                    return;
                }
                if (inventory[inventoryIndex] == 7) {
                    // The wing only works outside towns (areas 2 and up). It uses the town warp of
                    // battleFlag, then goes through the state 13 transition.
                    if (comboCount < 2) { this.showMessage("不能使用！", 52); return; }
                    this.removeAtIndex(inventoryIndex);
                    areaX = (warpPoints[battleFlag] >> 28 & 0xF);
                    areaY = (warpPoints[battleFlag] >> 24 & 0xF);
                    comboCount = 3;
                    this.setMode(1);
                    this.showMessage("使用了神圣之翼！", 13);
                    animFrame = 1;
                    return;
                }
                if (inventory[inventoryIndex] == 0) { this.showMessage("没有可使用的物品！", 52); return; }
                this.showMessage("不能使用！", 52);
                return;
            case 54:
                if (keyState == 4096) {
                    choice--;
                    if (choice < 0) choice = 0;
                }
                if (keyState == 32768) {
                    choice++;
                    if (choice > 1) choice = 1;
                }
                if (keyState == 65536) {
                    if (choice == 0) {
                        soundOn2 = 1 - soundOn2;
                        this.changed = true;
                        if (soundOn2 == 0) saveProgress();
                        if (soundOn2 == 1) this.menuBusy = 0;
                    }
                    // Cycles the text speed index 0, 1, 2 used with textDelays.
                    if (choice == 1) chapter = (chapter + 1) % 3;
                }
                if (keyState == 262144) { this.resetTurn(50); choice = 0; }
                return;
            case 55:
                if (keyState == 8192) {
                    choice--;
                    if (choice < 0) choice = 0;
                }
                if (keyState == 16384) {
                    choice++;
                    if (choice > 1) choice = 1;
                }
                if (keyState == 262144) { this.resetTurn(50); choice = 0; }
                if (keyState == 65536) {
                    if (choice == 0) {
                        this.setMode(0);
                        delay2 = 400;
                        count = 0;
                        choice = 2;
                        packState();
                        storeSave();
                        count = 0;
                        this.showMessage("游戏已保存", 50);
                        choice = 0;
                        bottomBarState = 2;
                    }
                    if (choice == 1) { this.resetTurn(50); choice = 0; }
                }
                return;
            case 60:
                // battle messages advance on their own, other messages wait for the key
                if (cursor <= 30 || cursor >= 40 || cursor == 39) {
                    if (keyState != 65536) return;
                } else if (animFrame <= textDelays[chapter]) return;
                // The message ends when only the bannerText end marker is left after the last
                // shown line. Otherwise the next page is wrapped.
                if (bannerText.startsWith(this.message.substring(lineBreaks[3], this.message.length() - 1))) {
                    this.resetTurn(cursor);
                    if (pendingStateAlt != 0) { this.setMode(pendingStateAlt); pendingStateAlt = 0; }
                    this.message = null;
                } else {
                    lineBreaks[0] = lineBreaks[3];
                    this.wrapText();
                    animFrame = 0;
                }
                return;
            case 61:
                // The yes/no choice is only active on the last page of text. A space at the page
                // break marks the end.
                if (!this.message.substring(lineBreaks[3], lineBreaks[3] + 1).equals(" ")) {
                    if (keyState == 65536) {
                        lineBreaks[0] = lineBreaks[3];
                        this.wrapText();
                        animFrame = 0;
                    }
                    return;
                }
                if (keyState == 8192) {
                    choice--;
                    if (choice < 0) choice = 0;
                }
                if (keyState == 16384) {
                    choice++;
                    if (choice > 1) choice = 1;
                }
                if (keyState != 65536) return;
                this.message = null;
                if (pendingStateAlt != 0) { this.setMode(pendingStateAlt); pendingStateAlt = 0; }
                if (choice == 0) {
                    // aboutPage picks the action on "yes": 0 is the inn, 1 the item trade, 2 the
                    // item shop, 3 the weapon shop. "No" opens selling for pages 2 and 3.
                    if (aboutPage == 0) this.resetTurn(24);
                    if (aboutPage == 1) {
                        this.setFlag(6);
                        this.removeFromQueue(3);
                        this.removeFromQueue(4);
                        this.removeFromQueue(5);
                        this.removeFromQueue(6);
                        if (inventory[19] != 0) {
                            this.showMessage(texts[105], 10);
                        } else {
                            this.setStatusBit(4);
                            this.showMessage(texts[90], 10);
                        }
                    }
                    if (aboutPage == 2) { choice = 0; this.resetTurn(20); this.setMode(2); }
                    if (aboutPage == 3) { choice = 0; this.resetTurn(21); this.setMode(2); }
                } else {
                    this.resetTurn(10);
                    if (aboutPage == 2) { inventoryIndex = 0; this.resetTurn(22); this.setMode(2); }
                    if (aboutPage == 3) { choice = 0; this.resetTurn(23); this.setMode(2); }
                }
                return;
            case 62:
                if (keyState == 8192) exitFlag = 1;
                if (keyState == 16384) exitFlag = 0;
                if (keyState == 65536) {
                    if (exitFlag == 1) {
                        this.saveProgress();
                        this.resetState();
                        this.resetTurn(100);
                    } else {
                        this.resetTurn(50);
                    }
                }
                return;
            case 100:
                if (animFrame == 2) {
                    // Loading happens on frame 2, so frame 1 can draw the loading screen first.
                    this.loadImages2();
                    this.resetState2();
                    this.loadSave();
                    this.resetTurn((-1));
                    battlePhase = 0;
                    flashPhase = 1;
                    // flags[22] comes from the save data. When set, the title menu starts on the
                    // second entry.
                    if (flags[22] != 0) {
                        battlePhase = 1;
                        flashPhase = 0;
                    }
                    choice = battlePhase;
                }
                return;
        }
    }
}
