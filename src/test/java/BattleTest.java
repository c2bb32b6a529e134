/*
 * Plays one emulated new game through a fixed series of fights. The name-sorted step methods each
 * start from the hero, gold, stats and bag the previous step left, so a step cannot run alone or
 * out of order. The shared FixedRandom is the game's random source. Steps that change its value
 * put 220 back before they end. Steps 1 to 6 drive fights with key presses. Steps 7 to 9 write
 * fight state straight into the canvas through fight() and endFight(), then check turn order,
 * damage, dodges and growth against worked numbers.
 */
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
    /**
     * Facing codes for Emulator.put, not key codes; the keys are Emulator.DOWN and Emulator.UP.
     */
    static final int DOWN = 0, UP = 3;
    static Emulator game;
    /**
     * The game holds this same object after start(), so a step that assigns its value field
     * changes every later roll at once.
     */
    static FixedRandom random = new FixedRandom(220);

    @BeforeClass
    public static void start() throws Exception {
        game = Emulator.newGame();
        // Replaces the game's random source before any fight, so every roll from here on is fixed.
        game.set("random", random);
        game.set("textSpeed", 0);
    }

    /**
     * Reads an int array field of the game canvas by name; the cast fails if the field holds
     * another type.
     */
    static int[] ints(String field) throws Exception {
        return (int[]) game.get(field);
    }

    /** Waits for the command menu of the fight, or the map; battle messages go at the fast speed. */
    static void waitForCommands() throws Exception {
        // At most 300 polls of 50 ms, about 15 seconds; on timeout it returns without failing, and
        // the caller's assertions report it.
        for (int i = 0; i < 300 && game.getInt("dialogMode") != 31 && game.getInt("dialogMode") != 10; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void step1Job25Encounter() throws Exception {
        // The first step down stays inside the town, so walk() must return true: no fight or
        // message cut it short.
        assertTrue("no fights in towns", game.walk("D"));
        // The town exit tile, facing down; the next step down leaves for the overworld.
        game.put(17, 27, DOWN);
        game.walk("D");
        game.waitFor("dialogMode", 10, 3);
        // With the fixed roll, one step right on the overworld starts a fight; walk() sees the
        // battle mode and returns false.
        assertFalse("a step on the overworld meets enemies", game.walk("R"));
        assertEquals(30, game.getInt("dialogMode"));
        waitForCommands();
        // Three enemy slots; -1 marks an empty one.
        assertArrayEquals("one 史莱姆 in the middle, the area's enemy", new int[] {-1, 0, -1}, ints("enemyIds"));
        assertArrayEquals(new int[] {-1, 20, -1}, ints("enemyHp"));
        assertEquals("battle music", 2, game.getInt("pendingTrack"));
    }

    @Test
    public void step2Job25Attack() throws Exception {
        game.press(Emulator.FIRE);
        // The first FIRE takes the first command and aims at the only living enemy, slot 1.
        assertEquals("the target", 1, game.getInt("target"));
        game.press(Emulator.FIRE);
        // Queue entries, as step 7 also shows: 0 to 2 are enemy slots, 3 is the hero and 4 an
        // empty turn.
        assertArrayEquals("the hero (AGI+1 = 11) before the slime (roll 6)", new int[] {3, 1, 4, 4},
                ints("actionQueue"));
        waitForCommands();
        // Hero damage is STR plus randomBelow(3) minus DEF: 20 + 2 - 5 = 17, so 20 HP drops to 3.
        assertEquals("20 - (STR 20 + 110 % 3 - DEF 5)", 3, ints("enemyHp")[1]);
        // Slime damage 15 + 0 - 12 = 3 takes the hero from 60 to 57.
        assertEquals("60 - (ATK 15 + 0 - DEF 12)", 57, game.getInt("hp"));
    }

    @Test
    public void step3Job25ItemAndSpell() throws Exception {
        // Slot order matters: using an item closes up the bag, so item 3 moves into slot 0 and
        // item 8 into slot 1.
        game.set("inventory", new int[] {1, 3, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        game.set("maxMp", 20);
        game.press(Emulator.DOWN);
        game.press(Emulator.FIRE);
        assertEquals("the bag", 52, game.getInt("dialogMode"));
        game.press(Emulator.FIRE);
        // An item goes ahead of every enemy whatever the agility rolls, as rollTurnOrder(1) shows
        // in step 7.
        assertEquals("an item goes first", 3, ints("actionQueue")[0]);
        waitForCommands();
        // The herb restores HP to the maximum of 60, and the slime's 3 damage leaves 57 again.
        assertEquals("the herb heals to the maximum, then the slime hits", 57, game.getInt("hp"));
        assertEquals("used up", 3, ints("inventory")[0]);
        // Down to item 3, which is refused with a message; the next FIRE closes it.
        game.press(Emulator.DOWN);
        game.press(Emulator.FIRE);
        game.press(Emulator.FIRE);
        assertTrue(game.message().startsWith("不能使用！"));
        game.press(Emulator.FIRE);
        // Down to item 8, the book; mp at this point is below its cost, so the game refuses.
        game.press(Emulator.DOWN);
        game.press(Emulator.FIRE);
        assertTrue("火焰之书 costs 8", game.message().startsWith("没有足够的法力！"));
        game.press(Emulator.FIRE);
        // One more than the cost of 8, so 1 is left after the cast.
        game.set("mp", 9);
        game.press(Emulator.FIRE);
        // Phase 2 is target choice: the spell is aimed like a plain attack.
        assertEquals("the spell picks a target", 2, game.getInt("battlePhase"));
        game.press(Emulator.FIRE);
        game.waitFor("dialogMode", 60, 5);
        // Waiting for this next state gives the rewards time to be applied, and step 4 reads them
        // at once.
        game.waitFor("nextState", 40, 5);
        assertEquals("the spell killed it", 0, ints("enemyHp")[1]);
        assertEquals(1, game.getInt("mp"));
        // Casting from the book doesn't remove it; it stays in slot 1.
        assertEquals("not used up", 8, ints("inventory")[1]);
    }

    @Test
    public void step4Job26Victory() throws Exception {
        // No wait here: step 3 already waited for the state after victory.
        assertEquals("victory music once", 4, game.getInt("pendingTrack"));
        assertEquals(1, game.getInt("trackRepeats"));
        // The roll 110 is below 20 * 600 / 60 = 200, so max HP grows from 60 to 63.
        assertEquals("110 < 20 * 600 / 60: max HP + 3", 63, game.getInt("maxHp"));
        assertEquals("and only max MP besides", 23, game.getInt("maxMp"));
        assertEquals(20, game.getInt("strength"));
        // The reward 20 / 15 is 1 by integer division, which takes the 30 gold the game started
        // with to 31.
        assertEquals("0 + 20 / 15 gold", 31, game.getInt("gold"));
        // At most five FIREs; a victory text longer than that would leave the box open and fail
        // the wait below.
        for (int page = 0; page < 5 && game.getInt("dialogMode") == 60; page++) {
            game.press(Emulator.FIRE);
        }
        game.waitFor("dialogMode", 10, 3);
        assertEquals("field music again", 1, game.getInt("pendingTrack"));
    }

    @Test
    public void step5Job25Flee() throws Exception {
        // Another step right meets another fight with the same fixed roll.
        assertFalse(game.walk("R"));
        waitForCommands();
        game.press(Emulator.DOWN);
        game.press(Emulator.DOWN);
        // Two downs reach the third command, flight.
        game.press(Emulator.FIRE);
        waitForCommands();
        assertEquals("110 % 20 = 10 fails", 31, game.getInt("dialogMode"));
        // A different fixed value lets the second try succeed; 220 is put back at the end of this
        // step.
        random.value = 200;
        game.press(Emulator.DOWN);
        game.press(Emulator.DOWN);
        game.press(Emulator.FIRE);
        game.waitFor("dialogMode", 10, 5);
        // Fleeing gives no rewards: gold and max HP keep their values from step 4.
        assertEquals("no rewards", 31, game.getInt("gold"));
        assertEquals(63, game.getInt("maxHp"));
        random.value = 220;
    }

    @Test
    public void step6Job26Defeat() throws Exception {
        assertFalse(game.walk("R"));
        waitForCommands();
        // HP 2 is below the slime's 3 damage, so its next hit ends the fight in defeat.
        game.set("hp", 2);
        // Attack and target: 17 damage leaves the 20 HP slime at 3, so it lives to strike back.
        game.press(Emulator.FIRE);
        game.press(Emulator.FIRE);
        game.waitFor("nextState", 39, 5);
        assertEquals("defeat music", 5, game.getInt("pendingTrack"));
        game.press(Emulator.FIRE);
        game.waitFor("dialogMode", 10, 5);
        // After defeat the hero is back on town A's exit tile with 1 HP.
        assertEquals("back in the last town", 0, game.getInt("region"));
        assertEquals(17, game.x());
        assertEquals(27, game.y());
        assertEquals(1, game.getInt("hp"));
        // Half of 31 by integer division is 15.
        assertEquals("half the gold", 15, game.getInt("gold"));
    }

    /** Sets up a fight with the loop held, then lets the loop run the given battle state. */
    static void fight(int[] enemies, int[] health, int[] queue, int state, int boss) throws Exception {
        game.set("hidden", true);
        game.set("enemyIds", enemies);
        game.set("enemyHp", health);
        game.set("actionQueue", queue);
        // Fresh dodge flags, one per queue entry, so no dodge from an earlier fight carries over.
        game.set("dodgeFlag", new int[4]);
        game.set("actionIndex", 0);
        game.set("choice", 0);
        game.set("target", 1);
        // Step 9 passes 1 here for the guardian fight; other callers pass 0.
        game.set("fightId", boss);
        // The caller's battle state, called through reflection while the loop is held.
        game.call("setState", state);
        // Set after setState, so whatever frame setState starts with is replaced.
        game.set("animFrame", 4);
        game.set("hidden", false);
    }

    /** Waits until the fight is back at its commands, then leaves it for the map. */
    static void endFight() throws Exception {
        // About 10 seconds of polls. A FIRE is pressed only for message boxes whose nextState is
        // 39 or more; other boxes are left to the game.
        for (int i = 0; i < 200 && game.getInt("dialogMode") != 31 && game.getInt("dialogMode") != 10; i++) {
            if (game.getInt("dialogMode") == 60 && game.getInt("nextState") >= 39) {
                game.press(Emulator.FIRE);
            }
            Thread.sleep(50);
        }
        game.set("hidden", true);
        // Forces the map state, whether or not the fight reached its commands in time.
        game.call("setState", 10);
        game.set("hidden", false);
    }

    @Test
    public void step7RulesOfTheTurnOrder() throws Exception {
        // The loop is held so no frame runs between writing the enemies and reading the queue.
        game.set("hidden", true);
        game.set("enemyIds", new int[] {0, -1, 2});
        game.set("agility", 10);
        game.call("rollTurnOrder", 0);
        // The empty slot 1 is dropped, and an empty turn 4 fills the end of the queue.
        assertArrayEquals("slime 110 % 15 + 1 = 6, ghost 110 % 20 + 1 = 11 ties the hero's 11 and"
                + " keeps the earlier place; no one in the empty slot",
                new int[] {2, 3, 0, 4}, ints("actionQueue"));
        game.call("rollTurnOrder", 1);
        // Only the hero moves to the front; the enemies keep their order from the first roll.
        assertArrayEquals("an item or spell goes first", new int[] {3, 2, 0, 4}, ints("actionQueue"));
        game.set("hidden", false);
    }

    @Test
    public void step8RulesOfDamageAndDodges() throws Exception {
        // 6 is the value FieldTest reads as no weapon equipped, so the attack is STR and the roll
        // alone.
        game.set("equippedWeapon", 6);
        game.set("strength", 20);
        fight(new int[] {-1, 11, -1}, new int[] {-1, 2500, -1}, new int[] {3, 4, 4, 4}, 34, 0);
        game.waitFor("dialogMode", 60, 2);
        // When STR + roll - DEF drops below 1, a small roll is used instead: 110 % 2 + 1 = 1, so
        // 2500 becomes 2499.
        assertEquals("20 + 110 % 3 - DEF 70 is under 1: 110 % 2 + 1", 2499, ints("enemyHp")[1]);
        endFight();

        game.set("equippedWeapon", 3);
        fight(new int[] {-1, 0, -1}, new int[] {-1, 100, -1}, new int[] {3, 4, 4, 4}, 34, 0);
        game.waitFor("dialogMode", 60, 2);
        // 20 + 25 + 110 % 5 (0) - 5 = 40 damage.
        assertEquals("the weapon adds 25: 45 + 110 % 5 - 5", 100 - 40, ints("enemyHp")[1]);
        endFight();

        game.set("equippedArmor", 1);
        game.set("hp", 60);
        fight(new int[] {-1, 0, -1}, new int[] {-1, 100, -1}, new int[] {1, 4, 4, 4}, 34, 0);
        game.waitFor("dialogMode", 60, 2);
        // The enemy's floor is a flat 1, not a roll: HP 60 drops to 59.
        assertEquals("ATK 15 + 0 - (DEF 12 + armour 6) is under 1: 1", 59, game.getInt("hp"));
        endFight();

        // A small value makes both dodge checks pass; the hero and the slime are both queued, and
        // neither HP changes.
        random.value = 10;
        fight(new int[] {-1, 0, -1}, new int[] {-1, 100, -1}, new int[] {3, 1, 4, 4}, 32, 0);
        game.waitFor("dialogMode", 31, 10);
        assertEquals("5 % 100 < 10: the slime dodges", 100, ints("enemyHp")[1]);
        assertEquals("and so does the hero", 59, game.getInt("hp"));
        endFight();
        random.value = 220;
    }

    @Test
    public void step9RulesOfGrowthAndGold() throws Exception {
        // Each stat starts just below its cap, so the guardian's growth crosses it.
        game.set("maxHp", 998);
        game.set("maxMp", 98);
        game.set("strength", 97);
        game.set("defense", 99);
        game.set("agility", 10);
        game.set("gold", 9990);
        // Enemy 8 is already at 0 HP with fightId 1, and state 38 runs the rewards straight away.
        fight(new int[] {-1, 8, -1}, new int[] {-1, 0, -1}, new int[] {4, 4, 4, 4}, 38, 1);
        game.waitFor("nextState", 40, 2);
        assertEquals("capped at 999", 999, game.getInt("maxHp"));
        assertEquals("the others at 99", 99, game.getInt("maxMp"));
        assertEquals(99, game.getInt("strength"));
        assertEquals(99, game.getInt("defense"));
        // Agility is far from any cap and ends at 13.
        assertEquals("a guardian raises every stat", 10 + 2 + 0 + 1, game.getInt("agility"));
        assertEquals("gold stops at 9999", 9999, game.getInt("gold"));
        endFight();
        // A second reward run at 9999 gold: the gold line is left out of the message.
        fight(new int[] {-1, 0, -1}, new int[] {-1, 0, -1}, new int[] {4, 4, 4, 4}, 38, 0);
        game.waitFor("nextState", 40, 2);
        assertFalse("no gold line at 9999", game.message().contains("金币"));
        endFight();
    }
}
