/*
 * Plays one new game through town, shops, overworld and treasure steps. The step names fix their
 * order, and each step goes on from the position, bag, gold and ownership bits the previous one
 * left; for example, the 30 gold left after the inn is then spent in the shops. Steps mostly place
 * the hero with put(), drive the game by key presses and read canvas fields through reflection.
 * The last three call game methods directly to check the rules of the bag, the flags, the event
 * table and the message box. groups() flood-fills a room's tiles to check that generated maze
 * rooms are connected.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 12-15 and 18-22, played in order on one new game: walking, talking, the inn, the shops,
 * travel, the minimap, treasure and the trade. A step may put the hero where its job is. The
 * game's random is set so that no fight interrupts a walk (randomBelow(10000) is 5000).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldTest {
    /**
     * Facing codes for Emulator.put, not key codes.
     */
    static final int DOWN = 0, LEFT = 1, RIGHT = 2, UP = 3;
    static Emulator game;

    @BeforeClass
    public static void start() throws Exception {
        game = Emulator.newGame();
        game.set("random", new FixedRandom(10000));
    }

    /**
     * A 20-slot bag in the game's layout: items first, zeros after. More than 20 items throws
     * IndexOutOfBoundsException.
     */
    static int[] bag(int... items) {
        int[] bag = new int[20];
        System.arraycopy(items, 0, bag, 0, items.length);
        return bag;
    }

    /** The groups of walkable tiles (below 14) that one 7x7 room of the current map holds. */
    static int groups(int left, int top) throws Exception {
        // Each walkable tile starts with its own label, index + 1; walls get 0 and never join
        // anything.
        int[] group = new int[49];
        for (int i = 0; i < 49; i++) {
            group[i] = (Integer) game.call("getTile", left + i % 7, top + i / 7) < 14 ? i + 1 : 0;
        }
        // Repeats until a full pass changes nothing: each tile passes its label to any neighbour
        // with a larger one, so every connected area ends with its smallest label.
        for (boolean joined = true; joined; ) {
            joined = false;
            for (int i = 0; i < 49; i++) {
                // Above, below, left and right. Left and right become -1 at a room edge so a row
                // doesn't wrap into the next, and indices outside 0 to 48 are skipped.
                for (int j : new int[] {i - 7, i + 7, i % 7 > 0 ? i - 1 : -1, i % 7 < 6 ? i + 1 : -1}) {
                    if (group[i] != 0 && j >= 0 && j < 49 && group[j] > group[i]) {
                        group[j] = group[i];
                        joined = true;
                    }
                }
            }
        }
        int count = 0;
        for (int i = 0; i < 49; i++) {
            // A tile still holding its own label is the smallest in its group, so counting them
            // counts groups: two lone tiles at 0 and 2 keep labels 1 and 3, giving 2; a room with
            // no walkable tile gives 0.
            count += group[i] == i + 1 ? 1 : 0;
        }
        return count;
    }

    @Test
    public void step01Job12Walk() throws Exception {
        game.walk("U");
        assertEquals("one tile per tap", 10, game.y());
        // The second tap reaches 9; the third is blocked by the king.
        game.walk("U U");
        assertEquals("the king's tile blocks", 9, game.y());
        assertEquals("but the hero turns", UP, game.getInt("facing"));
        // Down to y 13 and left to x 21, still in block row 1, which covers tiles 7 to 13.
        game.walk("D4 L3");
        assertEquals(21, game.x());
        assertEquals(1, game.getInt("blockY"));
        // One more step down enters block row 2 at y 14 = 2 * 7 + 0.
        game.walk("D");
        assertEquals("the next block", 2, game.getInt("blockY"));
        assertEquals(14, game.y());
    }

    @Test
    public void step02Job15Talk() throws Exception {
        // A townsperson stands above (9, 12); facing left from the same tile there is no one.
        game.put(9, 12, UP);
        game.press(Emulator.FIRE);
        assertEquals(60, game.getInt("dialogMode"));
        assertTrue(game.message().startsWith("msg 57"));
        game.press(Emulator.FIRE);
        assertEquals("FIRE closes the box", 10, game.getInt("dialogMode"));
        game.put(9, 12, LEFT);
        game.press(Emulator.FIRE);
        assertEquals("no one there", 10, game.getInt("dialogMode"));
    }

    @Test
    public void step03Job18Inn() throws Exception {
        // Max MP 10 and HP 1 make the full restore visible.
        game.set("maxMp", 10);
        game.set("hp", 1);
        game.put(23, 16, UP);
        game.press(Emulator.FIRE);
        assertTrue(game.message().startsWith("msg 101"));
        // RIGHT picks the second answer, which declines the stay and leaves HP at 1.
        game.press(Emulator.RIGHT);
        game.press(Emulator.FIRE);
        assertEquals("no returns", 10, game.getInt("dialogMode"));
        assertEquals(1, game.getInt("hp"));
        // Talk again and accept with the default answer.
        game.press(Emulator.FIRE);
        game.press(Emulator.FIRE);
        game.waitFor("dialogMode", 60, 3);
        assertTrue(game.message().startsWith("msg 102"));
        assertEquals(60, game.getInt("hp"));
        assertEquals(10, game.getInt("mp"));
        assertEquals("free", 30, game.getInt("gold"));
        game.press(Emulator.FIRE);
    }

    @Test
    public void step04Job19ItemShop() throws Exception {
        game.put(23, 25, UP);
        game.press(Emulator.FIRE);
        // The second FIRE chooses buying from the shop menu.
        game.press(Emulator.FIRE);
        assertEquals("buying", 20, game.getInt("dialogMode"));
        game.press(Emulator.FIRE);
        assertEquals("购买药草？", game.get("prompt"));
        // The herb costs 5: 30 gold becomes 25.
        game.press(Emulator.FIRE);
        assertEquals(25, game.getInt("gold"));
        assertArrayEquals(bag(1), (int[]) game.get("inventory"));
        assertTrue(game.message().startsWith("谢谢你！"));
        game.press(Emulator.FIRE);
        // Two downs reach an item costing more than the 25 left.
        game.press(Emulator.DOWN);
        game.press(Emulator.DOWN);
        game.press(Emulator.FIRE);
        assertTrue(game.message().startsWith("你没有足够的金币。"));
        game.press(Emulator.FIRE);
        // Holding book 8 makes the shop refuse the same book.
        game.set("inventory", bag(1, 8));
        game.press(Emulator.DOWN);
        game.press(Emulator.DOWN);
        game.press(Emulator.FIRE);
        assertTrue("a book once", game.message().startsWith("已经出售了。"));
        game.press(Emulator.FIRE);
        // A full bag refuses the herb even though 25 gold would pay for it.
        game.set("inventory", bag(1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1));
        game.press(Emulator.UP);
        game.press(Emulator.FIRE);
        assertTrue(game.message().startsWith("你不能携带更多的物品！"));
        game.press(Emulator.FIRE);
        game.press(Emulator.RIGHT_SOFT);
        assertEquals(10, game.getInt("dialogMode"));

        // Selling the herb pays half of 5, which is 2 by integer division: 25 becomes 27.
        game.set("inventory", bag(1, 10));
        game.press(Emulator.FIRE);
        game.press(Emulator.RIGHT);
        game.press(Emulator.FIRE);
        assertEquals("selling", 22, game.getInt("dialogMode"));
        game.press(Emulator.FIRE);
        game.press(Emulator.FIRE);
        assertEquals("half price", 27, game.getInt("gold"));
        // Item 10, now first in the bag, cannot be sold.
        game.press(Emulator.FIRE);
        game.press(Emulator.FIRE);
        assertTrue(game.message().startsWith("你不能出售它！"));
        game.press(Emulator.FIRE);
        // An empty bag gives its own message instead of a list.
        game.set("inventory", bag());
        game.press(Emulator.FIRE);
        assertTrue(game.message().startsWith("没有物品可以出售！"));
        game.press(Emulator.FIRE);
        game.press(Emulator.RIGHT_SOFT);
        assertEquals(10, game.getInt("dialogMode"));
    }

    @Test
    public void step05Job20GearShop() throws Exception {
        game.put(25, 25, UP);
        game.press(Emulator.FIRE);
        game.press(Emulator.FIRE);
        assertEquals(21, game.getInt("dialogMode"));
        // 木棒 costs 10 (27 to 17) and sets bit value 1 of ownedWeapons without equipping it.
        game.press(Emulator.FIRE);
        game.press(Emulator.FIRE);
        assertEquals("木棒 owned", 1, game.getInt("ownedWeapons"));
        assertEquals("not equipped", 6, game.getInt("equippedWeapon"));
        assertEquals(17, game.getInt("gold"));
        // Buying it again is refused because it is owned.
        game.press(Emulator.FIRE);
        game.press(Emulator.FIRE);
        assertTrue(game.message().startsWith("已经出售了。"));
        game.press(Emulator.FIRE);
        game.press(Emulator.DOWN);
        game.press(Emulator.DOWN);
        game.press(Emulator.FIRE);
        assertTrue(game.message().startsWith("你没有足够的金币。"));
        game.press(Emulator.FIRE);
        game.press(Emulator.RIGHT_SOFT);

        // Ownership as bits; equippedWeapon 1 is the weapon with bit value 2.
        game.set("ownedWeapons", 1 | 2 | 16);
        game.set("equippedWeapon", 1);
        game.press(Emulator.FIRE);
        game.press(Emulator.RIGHT);
        game.press(Emulator.FIRE);
        assertEquals(23, game.getInt("dialogMode"));
        game.press(Emulator.FIRE);
        game.press(Emulator.FIRE);
        // Half of 10 is 5: 17 + 5 = 22, and bit value 1 leaves ownedWeapons.
        assertEquals("木棒 sold at half price", 22, game.getInt("gold"));
        assertEquals(2 | 16, game.getInt("ownedWeapons"));
        // The list now starts at the equipped weapon, which is refused.
        game.press(Emulator.FIRE);
        game.press(Emulator.FIRE);
        assertTrue(game.message().startsWith("你不能出售已经装备的武器！"));
        game.press(Emulator.FIRE);
        // The weapon with bit value 16 can never be sold.
        game.press(Emulator.DOWN);
        game.press(Emulator.FIRE);
        assertTrue(game.message().startsWith("你不能出售！"));
        game.press(Emulator.FIRE);
        game.press(Emulator.RIGHT_SOFT);
        assertEquals(10, game.getInt("dialogMode"));
    }

    @Test
    public void step06Job13Travel() throws Exception {
        // The exit tile; one step down leads to overworld area (6, 3), tile (17, 17).
        game.put(17, 27, DOWN);
        game.walk("D");
        game.waitFor("dialogMode", 10, 3);
        assertEquals("the overworld", 3, game.getInt("region"));
        assertEquals(6, game.getInt("areaX"));
        assertEquals(3, game.getInt("areaY"));
        assertEquals("on the entrance tile", 17, game.x());
        assertEquals(17, game.y());
        // Takes the track already playing or the queued one, since the change may not have been
        // applied yet.
        assertEquals("field music", 1, game.getInt("lastTrack") == 1 ? 1 : game.getInt("pendingTrack"));
        // Up, then down, steps back onto the entrance and into town.
        game.walk("U");
        game.walk("D");
        game.waitFor("dialogMode", 10, 3);
        assertEquals("town A again", 0, game.getInt("region"));
        assertEquals(17, game.x());
        assertEquals(27, game.y());
        assertEquals("the respawn town", 0, game.getInt("lastTown"));
        game.walk("D");
        game.waitFor("dialogMode", 10, 3);
        assertEquals(3, game.getInt("region"));
    }

    @Test
    public void step07Job14Minimap() throws Exception {
        // After 1.5 seconds of standing still the minimap shows in the 70x70 box at (160, 200) of
        // the 240x320 screen; more than 100 pixels of its colour count as shown.
        Thread.sleep(1500);
        assertTrue("shown after standing still", game.countPixels(0xFFE080, 160, 200, 70, 70) > 100);
        game.press(Emulator.UP);
        Thread.sleep(300);
        assertEquals("a key hides it", 0, game.countPixels(0xFFE080, 160, 200, 70, 70));
    }

    @Test
    public void step08Job12AreaChange() throws Exception {
        // From y 33, two steps down cross the bottom edge of the 35-tile area, five rooms of 7,
        // and arrive at y 0 below.
        game.put(17, 33, DOWN);
        game.walk("D D");
        game.waitFor("dialogMode", 10, 3);
        assertEquals("the area below", 4, game.getInt("areaY"));
        assertEquals(6, game.getInt("areaX"));
        assertEquals(0, game.y());
        // The 25 rooms of this generated area must each form one connected group of walkable
        // tiles.
        for (int room = 0; room < 25; room++) {
            assertEquals("room " + room + "'s paths join up", 1, groups(room % 5 * 7, room / 5 * 7));
        }
        // Going back up lands on the bottom row, y 34.
        game.walk("U");
        game.waitFor("dialogMode", 10, 3);
        assertEquals(3, game.getInt("areaY"));
        assertEquals(34, game.y());
    }

    @Test
    public void step09Job21Treasure() throws Exception {
        game.set("inventory", bag());
        // Facing the closed chest at (31, 3).
        game.put(31, 4, UP);
        game.press(Emulator.FIRE);
        assertTrue(game.message().startsWith("你发现了 [力量肉丸]"));
        game.press(Emulator.FIRE);
        assertArrayEquals(bag(4), (int[]) game.get("inventory"));
        // Tile 21 is the opened chest, so another FIRE only closes the box.
        assertEquals("open", 21, game.call("getTile", 31, 3));
        game.press(Emulator.FIRE);
        assertEquals("once", 10, game.getInt("dialogMode"));

        // Area (6, 2) is generated directly instead of walked to; put() then faces the hero toward
        // the tile at (31, 31).
        game.set("areaX", 6);
        game.set("areaY", 2);
        game.call("generateMaze");
        game.put(31, 30, DOWN);
        game.press(Emulator.FIRE);
        assertTrue(game.message().startsWith("msg 108"));
        game.press(Emulator.FIRE);
        assertEquals("太阳之剑 owned", 32, game.getInt("ownedWeapons") & 32);

        // Reloads region 0 to face town A's locked door at (10, 23).
        game.set("region", 0);
        game.call("loadLevelTiles");
        game.put(10, 22, DOWN);
        game.press(Emulator.FIRE);
        assertTrue("locked", game.message().startsWith("msg 104"));
        game.press(Emulator.FIRE);
        game.set("inventory", bag(4, 14));
        game.press(Emulator.FIRE);
        assertTrue("the skull key opens it", game.message().startsWith("msg 103"));
        game.press(Emulator.FIRE);
        // Through the opened door; put() then fixes the spot in front of the next chest.
        game.walk("D D L");
        game.put(9, 24, DOWN);
        game.press(Emulator.FIRE);
        assertTrue(game.message().startsWith("msg 77"));
        game.press(Emulator.FIRE);
        assertEquals("白银铠甲 owned", 16, game.getInt("ownedArmor") & 16);
    }

    @Test
    public void step10Job22Trade() throws Exception {
        // Region 1, facing right from (24, 17) toward the trader on (25, 17), the entry step 12
        // finds.
        game.set("region", 1);
        game.call("loadLevelTiles");
        game.put(24, 17, RIGHT);
        // Items 3, 4 and 5 are only three of the four wanted, so only the talk line shows.
        game.set("inventory", bag(3, 4, 5));
        game.press(Emulator.FIRE);
        assertEquals("without the four items only the line", 60, game.getInt("dialogMode"));
        assertTrue(game.message().startsWith("msg 89"));
        game.press(Emulator.FIRE);
        // With 3 to 6 all present the trade question opens; the herb in slot 0 is left alone.
        game.set("inventory", bag(1, 3, 4, 5, 6));
        game.press(Emulator.FIRE);
        assertEquals(61, game.getInt("dialogMode"));
        game.press(Emulator.FIRE);
        assertTrue(game.message().startsWith("msg 90"));
        assertArrayEquals("the four are traded", bag(1), (int[]) game.get("inventory"));
        assertEquals("for 白银之剑", 16, game.getInt("ownedWeapons") & 16);
        game.press(Emulator.FIRE);
        // Talking again gives another line, so the trade happens only once.
        game.press(Emulator.FIRE);
        assertTrue("once", game.message().startsWith("msg 91"));
        game.press(Emulator.FIRE);
    }

    @Test
    public void step11RulesOfTheBag() throws Exception {
        game.set("inventory", bag(5, 9));
        // addItem returns 1 on success and keeps the bag sorted: 2 goes before 5 and 9.
        assertEquals(1, game.call("addItem", 2));
        assertArrayEquals("kept sorted", bag(2, 5, 9), (int[]) game.get("inventory"));
        // Add a second 5, then remove one, leaving a single 5.
        game.call("addItem", 5);
        game.call("removeItem", 5);
        assertArrayEquals("the first one goes, the rest close up", bag(2, 5, 9),
                (int[]) game.get("inventory"));
        assertEquals(1, game.call("countItem", 9));
        assertEquals(0, game.call("countItem", 7));
        int[] full = bag(1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1);
        // A clone, so the comparison below uses an untouched copy.
        game.set("inventory", full.clone());
        assertEquals("a full bag takes nothing", 0, game.call("addItem", 2));
        assertArrayEquals(full, (int[]) game.get("inventory"));
    }

    @Test
    public void step12RulesOfTheFlagsAndTheEventTable() throws Exception {
        game.set("areaFlags", new int[2]);
        // With two words of area flags, area (4, 4) lands in the second word, as asserted below.
        game.call("setAreaFlag", 4, 4);
        assertEquals(1, game.call("getAreaFlag", 4, 4));
        assertEquals("each area its own", 0, game.call("getAreaFlag", 3, 4));
        assertEquals("area (4,4) is bit 0 of the second word", 1, ((int[]) game.get("areaFlags"))[1]);
        game.set("flags", 0);
        // setFlag(3) sets bit 3, so flags becomes 8.
        game.call("setFlag", 3);
        assertEquals(1, game.call("getFlag", 3));
        assertEquals(0, game.call("getFlag", 2));
        assertEquals(8, game.getInt("flags"));

        int person = -1;
        // Scans the 35 event entries for one in region 1 at (25, 17), keeping the last match.
        for (int i = 0; i < 35; i++) {
            if ((Integer) game.call("eventField", i, 0) == 1 && (Integer) game.call("eventField", i, 2) == 25
                    && (Integer) game.call("eventField", i, 3) == 17) {
                person = i;
            }
        }
        assertEquals("town B's trader is scripted", 1, game.call("eventField", person, 1));
        assertEquals("text 57 + 32", 32, game.call("eventField", person, 4));
        // Index 35 is past the last entry and reads 0.
        assertEquals("the end marker reads as nothing", 0, game.call("eventField", 35, 0));
    }

    @Test
    public void step13RulesOfTheMessageBox() throws Exception {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 60; i++) {
            text.append("word ");
        }
        // 60 repetitions of "word " give 300 characters, more than one page.
        game.call("showMessage", text.toString(), 10);
        int pages = 0;
        // Stops after 20 pages, so a box that never closes fails instead of looping forever.
        while (game.getInt("dialogMode") == 60 && pages < 20) {
            int start = ((int[]) game.get("lineBreaks"))[0];
            game.press(Emulator.FIRE);
            // After each FIRE the page's first line break must move forward, unless the box has
            // closed.
            assertTrue("each page goes on", game.getInt("dialogMode") != 60
                    || ((int[]) game.get("lineBreaks"))[0] > start);
            pages++;
        }
        assertTrue("several pages", pages > 1);
        assertEquals("then it closes", 10, game.getInt("dialogMode"));
    }
}
