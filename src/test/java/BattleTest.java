import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 25 and 26, played in order on one new game with the game's random set: a random fight,
 * attack, items and a spell, victory, flight and defeat. randomBelow(m) is 110 % m here unless a
 * step sets another value.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    static final int DOWN = 0, UP = 3;
    static Emulator game;
    static FixedRandom random = new FixedRandom(220);

    @BeforeClass
    public static void start() throws Exception {
        game = Emulator.newGame();
        game.set("random", random);
        game.set("chapter", 0);
    }

    static String message() throws Exception {
        return String.valueOf(game.get("message"));
    }

    static int[] ints(String field) throws Exception {
        return (int[]) game.get(field);
    }

    /** Waits for the command menu of the fight, or the map; battle messages go at the fast speed. */
    static void waitForCommands() throws Exception {
        for (int i = 0; i < 300 && game.getInt("dialogMode") != 31 && game.getInt("dialogMode") != 10; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void step1Job25Encounter() throws Exception {
        assertTrue("no fights in towns", game.walk("D"));
        game.put(17, 27, DOWN);
        game.walk("D");
        game.waitFor("dialogMode", 10, 3);
        assertFalse("a step on the overworld meets enemies", game.walk("R"));
        assertEquals(30, game.getInt("dialogMode"));
        waitForCommands();
        assertArrayEquals("one 史莱姆 in the middle, the area's enemy", new int[] {-1, 0, -1}, ints("choiceIds"));
        assertArrayEquals(new int[] {-1, 20, -1}, ints("choiceCounts"));
        assertEquals("battle music", 2, game.getInt("pendingTrack"));
    }

    @Test
    public void step2Job25Attack() throws Exception {
        game.press(Emulator.FIRE);
        assertEquals("the target", 1, game.getInt("activeSlot"));
        game.press(Emulator.FIRE);
        assertArrayEquals("the hero (AGI+1 = 11) before the slime (roll 6)", new int[] {3, 1, 4, 4},
                ints("actionQueue"));
        waitForCommands();
        assertEquals("20 - (STR 20 + 110 % 3 - DEF 5)", 3, ints("choiceCounts")[1]);
        assertEquals("60 - (ATK 15 + 0 - DEF 12)", 57, game.getInt("hits"));
    }

    @Test
    public void step3Job25ItemAndSpell() throws Exception {
        game.set("inventory", new int[] {1, 3, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        game.set("enemyCount", 20);
        game.press(Emulator.DOWN);
        game.press(Emulator.FIRE);
        assertEquals("the bag", 52, game.getInt("dialogMode"));
        game.press(Emulator.FIRE);
        assertEquals("an item goes first", 3, ints("actionQueue")[0]);
        waitForCommands();
        assertEquals("the herb heals to the maximum, then the slime hits", 57, game.getInt("hits"));
        assertEquals("used up", 3, ints("inventory")[0]);
        game.press(Emulator.DOWN);
        game.press(Emulator.FIRE);
        game.press(Emulator.FIRE);
        assertTrue(message().startsWith("不能使用！"));
        game.press(Emulator.FIRE);
        game.press(Emulator.DOWN);
        game.press(Emulator.FIRE);
        assertTrue("火焰之书 costs 8", message().startsWith("没有足够的法力！"));
        game.press(Emulator.FIRE);
        game.set("deaths", 9);
        game.press(Emulator.FIRE);
        assertEquals("the spell picks a target", 2, game.getInt("battlePhase"));
        game.press(Emulator.FIRE);
        game.waitFor("dialogMode", 60, 5);
        game.waitFor("cursor", 40, 5);
        assertEquals("the spell killed it", 0, ints("choiceCounts")[1]);
        assertEquals(1, game.getInt("deaths"));
        assertEquals("not used up", 8, ints("inventory")[1]);
    }

    @Test
    public void step4Job26Victory() throws Exception {
        assertEquals("victory music once", 4, game.getInt("pendingTrack"));
        assertEquals(1, game.getInt("trackRepeats"));
        assertEquals("110 < 20 * 600 / 60: max HP + 3", 63, game.getInt("maxHp"));
        assertEquals("and only max MP besides", 23, game.getInt("enemyCount"));
        assertEquals(20, game.getInt("cellSize"));
        assertEquals("0 + 20 / 15 gold", 31, game.getInt("gold"));
        for (int page = 0; page < 5 && game.getInt("dialogMode") == 60; page++) {
            game.press(Emulator.FIRE);
        }
        game.waitFor("dialogMode", 10, 3);
        assertEquals("field music again", 1, game.getInt("pendingTrack"));
    }

    @Test
    public void step5Job25Flee() throws Exception {
        assertFalse(game.walk("R"));
        waitForCommands();
        game.press(Emulator.DOWN);
        game.press(Emulator.DOWN);
        game.press(Emulator.FIRE);
        waitForCommands();
        assertEquals("110 % 20 = 10 fails", 31, game.getInt("dialogMode"));
        random.value = 200;
        game.press(Emulator.DOWN);
        game.press(Emulator.DOWN);
        game.press(Emulator.FIRE);
        game.waitFor("dialogMode", 10, 5);
        assertEquals("no rewards", 31, game.getInt("gold"));
        assertEquals(63, game.getInt("maxHp"));
        random.value = 220;
    }

    @Test
    public void step6Job26Defeat() throws Exception {
        assertFalse(game.walk("R"));
        waitForCommands();
        game.set("hits", 2);
        game.press(Emulator.FIRE);
        game.press(Emulator.FIRE);
        game.waitFor("cursor", 39, 5);
        assertEquals("defeat music", 5, game.getInt("pendingTrack"));
        game.press(Emulator.FIRE);
        game.waitFor("dialogMode", 10, 5);
        assertEquals("back in the last town", 0, game.getInt("comboCount"));
        assertEquals(17, game.getInt("agility") * 7 + game.getInt("cursorRow"));
        assertEquals(27, game.getInt("ammo") * 7 + game.getInt("speed"));
        assertEquals(1, game.getInt("hits"));
        assertEquals("half the gold", 15, game.getInt("gold"));
    }
}
