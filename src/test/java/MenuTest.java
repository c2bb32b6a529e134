/*
 * Plays the in-game menu on one new game in name order: status, items, equipment, settings, save,
 * back to the main menu, continue from the save and a new game over it. It then checks the save
 * record's rules directly. Most steps open the menu through open and back out with right soft, so
 * the next step starts on the map. Values set in one step are read by later ones: the weapons from
 * step3, the slow text from step4 and the record written in step5 come back in step7. The last
 * step calls packState, unpackState, loadSave and updateStatusValues by name rather than through
 * keys.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 27-32, 6 and the new game over a save (job 5), played in order on one game: the in-game
 * menu, status, items, equipment, settings, save, back to the main menu, continue.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Shared by every step, so the order of the step names is the order of play.
     */
    static Emulator game;

    @BeforeClass
    public static void start() throws Exception {
        // Starts on the map with the new-game values that step1 reads: 60 of 60 HP and 30 gold.
        game = Emulator.newGame();
    }

    /** Opens the menu and the entry at the given row. */
    static void open(int row) throws Exception {
        // Right soft opens the menu, dialogMode 50, on its first row; each DOWN then moves one row
        // before Fire opens it: 1 items, 2 equipment, 3 settings, 4 save.
        game.press(Emulator.RIGHT_SOFT);
        assertEquals(50, game.getInt("dialogMode"));
        for (int i = 0; i < row; i++) {
            game.press(Emulator.DOWN);
        }
        game.press(Emulator.FIRE);
    }

    @Test
    public void step1Job27MenuAndStatus() throws Exception {
        // UP from the first row wraps to row 5, the last, and DOWN wraps back to row 0, status.
        game.press(Emulator.RIGHT_SOFT);
        game.press(Emulator.UP);
        assertEquals("the rows wrap", 5, game.getInt("choice"));
        game.press(Emulator.DOWN);
        game.press(Emulator.FIRE);
        assertEquals("status", 51, game.getInt("dialogMode"));
        // The values are formatted strings: the level in three digits, HP as two numbers of width
        // 3, and gold padded to 4.
        String[] values = (String[]) game.get("statusValues");
        assertEquals("001", values[0]);
        assertEquals(" 60/ 60", values[1]);
        assertEquals("  30", values[6]);
        game.press(Emulator.RIGHT_SOFT);
        assertEquals(50, game.getInt("dialogMode"));
        // The first right soft returns from status to the menu, and the second from the menu to
        // the map, dialogMode 10.
        game.press(Emulator.RIGHT_SOFT);
        assertEquals(10, game.getInt("dialogMode"));
    }

    @Test
    public void step2Job28Items() throws Exception {
        // Items 1, 3, 7 and 10 fill the first four of the 20 slots, and 0 marks an empty slot.
        game.set("inventory", new int[] {1, 3, 7, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        // HP 5 shows the cap: 5 + 70 would be 75, but HP stops at the maximum of 60.
        game.set("hp", 5);
        open(1);
        assertEquals(52, game.getInt("dialogMode"));
        game.press(Emulator.FIRE);
        assertEquals("the herb heals 70, up to the maximum", 60, game.getInt("hp"));
        // Three more presses reach the seed, which raises maxHp by 2 or 3 from 60.
        game.press(Emulator.FIRE);
        game.press(Emulator.FIRE);
        game.press(Emulator.FIRE);
        int maxHp = game.getInt("maxHp");
        assertTrue("the seed adds 2 or 3", maxHp == 62 || maxHp == 63);
        // Items 1 and 3 are used up, and the wing and the orb refuse with 不能使用！, leaving 7 and 10
        // at the front.
        game.press(Emulator.FIRE);
        game.press(Emulator.FIRE);
        game.press(Emulator.FIRE);
        assertTrue(game.message().startsWith("不能使用！"));
        game.press(Emulator.FIRE);
        assertArrayEquals("the wing stays in a town; the orb was never usable",
                new int[] {7, 10}, java.util.Arrays.copyOf((int[]) game.get("inventory"), 2));
        // The bag is swapped for an empty one to show the no-items message, then put back so that
        // continue can later find item 7.
        int[] bag = (int[]) game.get("inventory");
        game.set("inventory", new int[20]);
        game.press(Emulator.FIRE);
        assertTrue(game.message().startsWith("没有可使用的物品！"));
        game.press(Emulator.FIRE);
        game.set("inventory", bag);
        game.press(Emulator.RIGHT_SOFT);
        assertEquals(50, game.getInt("dialogMode"));
        game.press(Emulator.RIGHT_SOFT);
    }

    @Test
    public void step3Job29Equip() throws Exception {
        // With ownedWeapons 3 and ownedArmor 1, the weapon list offers 木棒 on row 0 and 长剑 on row
        // 1, and the armor list offers 布衣.
        game.set("ownedWeapons", 3);
        game.set("ownedArmor", 1);
        open(2);
        assertEquals(53, game.getInt("dialogMode"));
        game.press(Emulator.FIRE);
        assertEquals("木棒 equipped", 0, game.getInt("equippedWeapon"));
        game.press(Emulator.DOWN);
        game.press(Emulator.FIRE);
        assertEquals("长剑 replaces it", 1, game.getInt("equippedWeapon"));
        // Fire on the worn 长剑 takes it off, which the game records as equippedWeapon 6.
        game.press(Emulator.FIRE);
        assertEquals("taken off", 6, game.getInt("equippedWeapon"));
        // After three more presses the weapon is 1 again and the armor is 0, 布衣; the save keeps
        // both for continue.
        game.press(Emulator.FIRE);
        game.press(Emulator.DOWN);
        game.press(Emulator.FIRE);
        assertEquals("布衣 equipped", 0, game.getInt("equippedArmor"));
        assertEquals(1, game.getInt("equippedWeapon"));
        game.press(Emulator.RIGHT_SOFT);
        game.press(Emulator.RIGHT_SOFT);
    }

    @Test
    public void step4Job30Settings() throws Exception {
        open(3);
        assertEquals(54, game.getInt("dialogMode"));
        // Fire on the sound row leaves soundOn at 1.
        game.press(Emulator.FIRE);
        assertEquals("sound on", 1, game.getInt("soundOn"));
        // One Fire on the second row gives textSpeed 2, slow, which continue later reads back from
        // the save.
        game.press(Emulator.DOWN);
        game.press(Emulator.FIRE);
        assertEquals("slow", 2, game.getInt("textSpeed"));
        game.press(Emulator.RIGHT_SOFT);
        game.press(Emulator.RIGHT_SOFT);
    }

    @Test
    public void step5Job31Save() throws Exception {
        // Row 4 opens save, dialogMode 55, and Fire writes the record.
        open(4);
        assertEquals(55, game.getInt("dialogMode"));
        game.press(Emulator.FIRE);
        assertTrue(game.message().startsWith("游戏已保存"));
        // Record 1 of the data store is read back, and byte 22 holds strength, 20.
        RecordStore store = RecordStore.openRecordStore("data", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertEquals("strength at byte 22", 20, record[22]);
        game.press(Emulator.FIRE);
        assertEquals(50, game.getInt("dialogMode"));
        game.press(Emulator.RIGHT_SOFT);
    }

    @Test
    public void step6Job32BackToTheMainMenu() throws Exception {
        // Gold 999 is set after the save, so continue can show the saved 30 instead.
        game.set("gold", 999);
        game.press(Emulator.RIGHT_SOFT);
        // UP wraps the menu to its last row, which opens the question, dialogMode 62.
        game.press(Emulator.UP);
        game.press(Emulator.FIRE);
        assertEquals(62, game.getInt("dialogMode"));
        // The question defaults to no, so Fire returns at once to the menu.
        game.press(Emulator.FIRE);
        assertEquals("the default is no", 50, game.getInt("dialogMode"));
        // The following presses open the question again and answer yes, returning to the title,
        // dialogMode -1.
        game.press(Emulator.UP);
        game.press(Emulator.FIRE);
        game.press(Emulator.LEFT);
        game.press(Emulator.FIRE);
        game.waitFor("dialogMode", -1, 5);
        // battlePhase 1 marks that the save was found, and gold back at 30 shows the state was
        // reset.
        assertEquals("a save exists", 1, game.getInt("battlePhase"));
        assertEquals("the game is reset", 30, game.getInt("gold"));
    }

    @Test
    public void step7Job6Continue() throws Exception {
        // Fire leaves the title; with a save, the main menu starts on index 0, 继续游戏.
        game.press(Emulator.FIRE);
        assertEquals("继续游戏 first", 0, game.getInt("menuIndex"));
        // Emptying the bag first shows that the items come from the save.
        game.set("inventory", new int[20]);
        game.press(Emulator.FIRE);
        game.waitFor("dialogMode", 10, 2);
        // Each value matches the save from step5: 30 gold, position 24,11, item 7 first, the
        // weapons from step3, slow text from step4 and the maxHp raised by the seed.
        assertEquals("the saved gold, not the unsaved", 30, game.getInt("gold"));
        assertEquals(24, game.x());
        assertEquals(11, game.y());
        assertEquals(7, ((int[]) game.get("inventory"))[0]);
        assertEquals(3, game.getInt("ownedWeapons"));
        assertEquals(1, game.getInt("equippedWeapon"));
        assertEquals(0, game.getInt("equippedArmor"));
        assertEquals(2, game.getInt("textSpeed"));
        assertTrue(game.getInt("maxHp") > 60);
    }

    @Test
    public void step8Job5NewGameOverASave() throws Exception {
        // The same keys as step6 return to the title.
        game.press(Emulator.RIGHT_SOFT);
        game.press(Emulator.UP);
        game.press(Emulator.FIRE);
        game.press(Emulator.LEFT);
        game.press(Emulator.FIRE);
        game.waitFor("dialogMode", -1, 5);
        // From index 0, RIGHT reaches 开始游戏, and with a save Fire asks for a confirmation page
        // first.
        game.press(Emulator.FIRE);
        game.press(Emulator.RIGHT);
        game.press(Emulator.FIRE);
        assertEquals("the confirmation", game.getInt("menuPageNewGame"), game.getInt("menuPage"));
        // RIGHT selects no, which returns to menuPage 0.
        game.press(Emulator.RIGHT);
        game.press(Emulator.FIRE);
        assertEquals("no returns", 0, game.getInt("menuPage"));
        // Fire opens the confirmation again, and Fire on the default yes starts the story,
        // dialogMode 2.
        game.press(Emulator.FIRE);
        game.press(Emulator.FIRE);
        assertEquals("yes, the default, starts the story", 2, game.getInt("dialogMode"));
    }

    @Test
    public void step9RulesOfTheSaveRecord() throws Exception {
        // hidden is set while the fields below are changed directly.
        game.set("hidden", true);
        // Nonzero values for every field and all 20 slots, so a field lost or zeroed on the round
        // trip fails its own assertion.
        int[] bag = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 1, 2, 3, 4, 5, 6};
        String[] fields = {"blockX", "blockY", "inBlockX", "inBlockY", "region", "facing",
            "lastTown", "maxHp", "hp", "maxMp", "mp", "strength", "defense",
            "agility", "gold", "ownedWeapons", "ownedArmor", "equippedWeapon", "equippedArmor", "textSpeed",
            "flags", "areaX", "areaY", "treasureX", "treasureY", "treasureItem"};
        int[] values = {4, 3, 2, 5, 3, 1, 1, 999, 777, 555, 333, 99, 88, 77, 9999, 63, 62, 5, 4, 2,
            127, 6, 4, 2, 3, 9};
        for (int i = 0; i < fields.length; i++) {
            game.set(fields[i], values[i]);
        }
        game.set("inventory", bag.clone());
        // packState writes the fields, they are all zeroed, and unpackState must bring each of
        // them back.
        game.call("packState");
        for (String field : fields) {
            game.set(field, 0);
        }
        game.set("inventory", new int[20]);
        game.call("unpackState");
        for (int i = 0; i < fields.length; i++) {
            assertEquals(fields[i], values[i], game.getInt(fields[i]));
        }
        assertArrayEquals(bag, (int[]) game.get("inventory"));

        // With the data store deleted, loadSave writes a fresh header into saveBlob: byte 0
        // becomes 'd' and byte 22 stays 0.
        RecordStore.deleteRecordStore("data");
        byte[] blob = (byte[]) game.get("saveBlob");
        java.util.Arrays.fill(blob, (byte) 0);
        game.call("loadSave");
        assertEquals("no record: the header is written", 'd', blob[0]);
        assertEquals("and no save is offered", 0, blob[22]);

        // The level comes from the sum maxHp + maxMp + strength + defense + agility: 100 + 40 + 20
        // + 20 + 20 = 200, and 200 / 20 - 4 = 6, shown as 006.
        game.set("maxHp", 100);
        game.set("maxMp", 40);
        game.set("strength", 20);
        game.set("defense", 20);
        game.set("agility", 20);
        game.call("updateStatusValues");
        assertEquals("level = sum / 20 - 4", "006", ((String[]) game.get("statusValues"))[0]);
    }
}
