/*
 * Plays the story bosses on one new game whose random source is a FixedRandom answering 220 to
 * every draw, with textSpeed 0 and 999 HP. Each step places the hero with put and sets flags and
 * the region, and talk reads the first line of what the faced character says. win waits for the
 * fight, leaves the boss 1 HP, attacks and pages through the victory. The steps run by name, and
 * the last one ends back at the title after the ending.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 23 and 24, played in order on one new game with the game's random set: the king, a
 * guardian and its gate, the elder, then the final boss and the ending. A step puts the hero
 * where the story is and sets the story flags it needs.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
    /**
     * The facing value put takes for up, the same 3 that FrontEndTest reads as facing up.
     */
    static final int UP = 3;
    static Emulator game;

    @BeforeClass
    public static void start() throws Exception {
        game = Emulator.newGame();
        // Every random draw gives the same answer, so the fights play out the same way on each
        // run.
        game.set("random", new FixedRandom(220));
        game.set("textSpeed", 0);
        // 999 HP keeps the hero alive through every boss fight.
        game.set("maxHp", 999);
        game.set("hp", 999);
    }

    /** Talks to whoever the hero faces and returns the first line, then closes it. */
    static String talk() throws Exception {
        // The first Fire opens the talk, the message is read, and the second Fire closes it.
        game.press(Emulator.FIRE);
        String line = game.message();
        game.press(Emulator.FIRE);
        return line;
    }

    /** Wins the fight that is starting (the boss left with 1 HP) and pages through the victory. */
    static void win() throws Exception {
        // Each boss sits in enemy slot 1, so that is the HP set to 1 once dialogMode 31 is
        // reached.
        game.waitFor("dialogMode", 31, 5);
        ((int[]) game.get("enemyHp"))[1] = 1;
        // Two Fire presses choose the attack and carry it out.
        game.press(Emulator.FIRE);
        game.press(Emulator.FIRE);
        // Waits for nextState 40, then pages with Fire until it changes, which ends the victory.
        game.waitFor("nextState", 40, 10);
        while (game.getInt("nextState") == 40) {
            game.press(Emulator.FIRE);
        }
    }

    @Test
    public void step1Job23King() throws Exception {
        // Places the hero at 24,9 facing up, before the king.
        game.put(24, 9, UP);
        assertTrue(talk().startsWith("msg 59"));
        // flags is a bit set where flag n is 1 << n, so 2 is flag 1, 4 flag 2 and 8 flag 3; each
        // added flag moves the king to his next line, and all three start the fight.
        game.set("flags", 2);
        assertTrue("after flag 1", talk().startsWith("msg 60"));
        game.set("flags", 2 | 4);
        assertTrue(talk().startsWith("msg 61"));
        game.set("flags", 2 | 4 | 8);
        assertTrue("then the fight", talk().startsWith("msg 62"));
        game.waitFor("dialogMode", 31, 5);
        // Only slot 1 holds an enemy, id 7, while slots 0 and 2 are -1.
        assertArrayEquals("莎扎比亚", new int[] {-1, 7, -1}, (int[]) game.get("enemyIds"));
        // DOWN twice picks the flee row, which this fight refuses with msg 128.
        game.press(Emulator.DOWN);
        game.press(Emulator.DOWN);
        game.press(Emulator.FIRE);
        assertTrue("no fleeing", game.message().startsWith("msg 128"));
        game.waitFor("dialogMode", 31, 5);
        // UP twice returns to the first row before win.
        game.press(Emulator.UP);
        game.press(Emulator.UP);
        win();
        assertTrue(game.message().startsWith("msg 63"));
        game.press(Emulator.FIRE);
        // Winning sets flag 4, bit 16, and puts item 13, 恢复之书, in the first slot of the bag.
        assertEquals("flag 4", 16, game.getInt("flags") & 16);
        assertEquals("恢复之书", 13, ((int[]) game.get("inventory"))[0]);
        assertTrue(talk().startsWith("msg 64"));
    }

    @Test
    public void step2Job23Guardian() throws Exception {
        // Flags are cleared so that the guardian fights; region 3 at area 3,4 is a maze that
        // generateMaze builds from these fields.
        game.set("flags", 0);
        game.set("region", 3);
        game.set("areaX", 3);
        game.set("areaY", 4);
        game.call("generateMaze");
        game.put(3, 4, UP);
        assertTrue(talk().startsWith("msg 110"));
        game.waitFor("dialogMode", 31, 5);
        assertArrayEquals("波塞冬", new int[] {-1, 8, -1}, (int[]) game.get("enemyIds"));
        win();
        assertTrue(game.message().startsWith("msg 114"));
        game.press(Emulator.FIRE);
        game.waitFor("dialogMode", 10, 5);
        assertEquals("flag 1", 2, game.getInt("flags"));
        // After the win with flag 1 set, tile 3,3 is 20, the orb chest, and talking opens it for
        // item 10, 海神之牙.
        assertEquals("the orb chest appears", 20, game.call("getTile", 3, 3));
        assertTrue(talk().startsWith("msg 118"));
        assertEquals("海神之牙", 1, game.call("countItem", 10));

        // In area 6,3, tile 0,17 is 2 with flag 1 set and 14 once the flags are cleared and the
        // maze is built again.
        game.set("areaX", 6);
        game.set("areaY", 3);
        game.call("generateMaze");
        assertEquals("flag 1 opens the west passage", 2, game.call("getTile", 0, 17));
        game.set("flags", 0);
        game.call("generateMaze");
        assertEquals(14, game.call("getTile", 0, 17));
    }

    @Test
    public void step3Job23Elder() throws Exception {
        // Region 1 gets its tiles from loadLevelTiles rather than from generateMaze.
        game.set("region", 1);
        game.call("loadLevelTiles");
        game.put(17, 10, UP);
        // The elder follows the flags: none gives msg 80, flags 1 and 2 give msg 81, and all three
        // give msg 82.
        assertTrue(talk().startsWith("msg 80"));
        game.set("flags", 2 | 4);
        assertTrue(talk().startsWith("msg 81"));
        game.set("flags", 2 | 4 | 8);
        assertTrue(talk().startsWith("msg 82"));
    }

    @Test
    public void step4Job24FinalBossAndEnding() throws Exception {
        // Region 2 holds the final boss, faced from 17,11.
        game.set("region", 2);
        game.call("loadLevelTiles");
        game.put(17, 11, UP);
        assertTrue(talk().startsWith("msg 113"));
        game.waitFor("dialogMode", 31, 5);
        // The final boss is id 11, in slot 1.
        assertArrayEquals("路西法", new int[] {-1, 11, -1}, (int[]) game.get("enemyIds"));
        win();
        assertTrue(game.message().startsWith("msg 117"));
        // The win queues track 3 for the ending music.
        assertEquals("the ending music", 3, game.getInt("pendingTrack"));
        // Each Fire shows the next ending line, msg 32 through msg 38 in order.
        for (int line = 32; line <= 38; line++) {
            game.press(Emulator.FIRE);
            assertTrue(game.message().startsWith("msg " + line));
        }
        game.press(Emulator.FIRE);
        // After dialogMode 4 the game comes back to the title, and gold at 30 shows the new-game
        // values again.
        game.waitFor("dialogMode", 4, 2);
        game.waitFor("dialogMode", -1, 20);
        assertEquals("the game starts over", 30, game.getInt("gold"));
    }
}
