/*
 * Drives one shared game through the front end: the intro sound choice, loading and title, the
 * main menu with and without a save, options, help, about, a new game, pause, music and the input
 * rules. NAME_ASCENDING runs the steps by name, so the stepNN prefixes set the order, and step04
 * runs before step05 though it is written later. Each step starts from the screen, cursor and
 * values the step before left behind. The game is built once in start, and the steps read and
 * write its fields by name through get, getInt and set.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 2-5, 7-9, 16 and 17, played in order on one game: the intro, loading and title, the main
 * menu and its pages, a new game, pause and the music.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {
    /**
     * Shared by every step, so state carries from one test to the next; run alone, a step starts
     * on the wrong screen.
     */
    static Emulator game;

    @BeforeClass
    public static void start() throws Exception {
        // Built once for the whole class because of BeforeClass, by the class name BehindWrapper.
        game = new Emulator("BehindWrapper");
    }

    @Test
    public void step01Job2IntroSoundChoice() throws Exception {
        // Waiting for dialogMode -2 first makes the presses below land on the intro and not during
        // the boot.
        game.waitFor("dialogMode", -2, 5);
        game.waitForSoundChoice();
        game.press(Emulator.RIGHT);
        // RIGHT is not an answer at the choice, so introState stays 2.
        assertEquals("other keys wait at the choice", 2, game.introState());
        // Left soft answers with sound on, and introState moves to 3.
        game.press(Emulator.LEFT_SOFT);
        assertEquals(1, game.getInt("soundOn"));
        assertEquals("the slot animation", 3, game.introState());
        // Waiting for dialogMode 100 keeps the next step from pressing keys while the slot
        // animation runs.
        game.waitFor("dialogMode", 100, 10);
    }

    @Test
    public void step02Job3LoadingSaveProbeTitle() throws Exception {
        // dialogMode -1 is the title; the checks below read what loading left: the progress count,
        // every icon image set and the texts.
        game.waitFor("dialogMode", -1, 5);
        assertEquals(200, game.getInt("loadProgress"));
        for (Object image : (Object[]) game.get("iconImages")) {
            assertNotNull(image);
        }
        // 141 entries, with index 140 the last, so this checks both the count and the final text.
        assertEquals(141, ((String[]) game.get("texts")).length);
        assertEquals("msg 140", ((String[]) game.get("texts"))[140]);
        RecordStore store = RecordStore.openRecordStore("data", false);
        // The probe runs with no save yet, and a record of size 1666 shows it wrote only a header.
        assertEquals("the probe writes a header-only record", 1666, store.getRecordSize(1));
        store.closeRecordStore();
        // battlePhase 0 is what the later menu steps treat as having no save.
        assertEquals("no save", 0, game.getInt("battlePhase"));
        // Left soft toggles the sound on the title, 1 to 0 and back to 1, leaving it on for the
        // later steps.
        game.press(Emulator.LEFT_SOFT);
        assertEquals(0, game.getInt("soundOn"));
        game.press(Emulator.LEFT_SOFT);
        assertEquals(1, game.getInt("soundOn"));
        // Fire leaves the title for the main menu, dialogMode 1.
        game.press(Emulator.FIRE);
        assertEquals(1, game.getInt("dialogMode"));
    }

    @Test
    public void step03Job4MainMenu() throws Exception {
        assertEquals("on 开始游戏", 1, game.getInt("menuIndex"));
        game.press(Emulator.RIGHT);
        assertEquals(2, game.getInt("menuIndex"));
        // Traced from index 2, two LEFT presses give 1 and then 6: with no save, index 0 is passed
        // over and the cursor wraps to the last entry.
        game.press(Emulator.LEFT);
        game.press(Emulator.LEFT);
        assertEquals("继续游戏 is skipped without a save", 6, game.getInt("menuIndex"));
        // RIGHT from 6 wraps to 1, not 0, for the same reason.
        game.press(Emulator.RIGHT);
        assertEquals(1, game.getInt("menuIndex"));
        // Left soft toggles the sound in the main menu too, ending with it on.
        game.press(Emulator.LEFT_SOFT);
        assertEquals(0, game.getInt("soundOn"));
        game.press(Emulator.LEFT_SOFT);
        assertEquals(1, game.getInt("soundOn"));
    }

    @Test
    public void step05Job7Options() throws Exception {
        // step04 left the cursor on 1, so two RIGHT presses reach index 3, which Fire opens as the
        // settings page.
        game.press(Emulator.RIGHT);
        game.press(Emulator.RIGHT);
        game.press(Emulator.FIRE);
        assertEquals(game.getInt("menuPageSettings"), game.getInt("menuPage"));
        // The cursor starts on the sound row, and Fire turns it off.
        game.press(Emulator.FIRE);
        assertEquals("sound off", 0, game.getInt("soundOn"));
        game.press(Emulator.DOWN);
        assertEquals(1, game.getInt("choice"));
        // Each Fire on the second row moves textSpeed through the cycle 1 normal, 2 slow, 0 fast.
        assertEquals("normal", 1, game.getInt("textSpeed"));
        game.press(Emulator.FIRE);
        assertEquals("slow", 2, game.getInt("textSpeed"));
        game.press(Emulator.FIRE);
        assertEquals("fast", 0, game.getInt("textSpeed"));
        // A third Fire brings textSpeed back to 1; the cursor then goes up to switch the sound on
        // again, so the later steps hear music.
        game.press(Emulator.FIRE);
        game.press(Emulator.UP);
        game.press(Emulator.FIRE);
        assertEquals("sound on", 1, game.getInt("soundOn"));
        // Right soft leaves a page for menuPage 0 with the cursor kept, which the next step relies
        // on.
        game.press(Emulator.RIGHT_SOFT);
        assertEquals(0, game.getInt("menuPage"));
    }

    @Test
    public void step06Job8Help() throws Exception {
        // One RIGHT from the settings entry reaches the help entry.
        game.press(Emulator.RIGHT);
        game.press(Emulator.FIRE);
        assertEquals(game.getInt("menuPageHelp"), game.getInt("menuPage"));
        game.press(Emulator.UP);
        assertEquals("not above the first line", 0, game.getInt("scrollTop"));
        // last is the largest scrollTop, the help lines minus the lines that fit; for example 20
        // lines with 8 visible give 12.
        int last = ((String[]) game.get("helpLines")).length - game.getInt("visibleLines");
        // last + 1 presses, one more than needed, to show the scroll stops at last.
        for (int i = 0; i <= last; i++) {
            game.press(Emulator.DOWN);
        }
        assertEquals("not past the last page", last, game.getInt("scrollTop"));
        game.press(Emulator.RIGHT_SOFT);
        assertEquals(0, game.getInt("menuPage"));
    }

    @Test
    public void step07Job9About() throws Exception {
        // One more RIGHT from help reaches the about entry.
        game.press(Emulator.RIGHT);
        game.press(Emulator.FIRE);
        assertEquals(game.getInt("menuPageAbout"), game.getInt("menuPage"));
        int last = ((String[]) game.get("aboutLines")).length - game.getInt("visibleLines");
        game.press(Emulator.DOWN);
        game.press(Emulator.DOWN);
        // Two DOWN presses give 2, unless the text has fewer extra lines than that, hence min(2,
        // last).
        assertEquals(Math.min(2, last), game.getInt("scrollTop"));
        // Three UP presses, one more than the downs, show the scroll stops at 0.
        game.press(Emulator.UP);
        game.press(Emulator.UP);
        game.press(Emulator.UP);
        assertEquals(0, game.getInt("scrollTop"));
        game.press(Emulator.RIGHT_SOFT);
        assertEquals(0, game.getInt("menuPage"));
    }

    @Test
    public void step04Job4MenuWrapWithASave() throws Exception {
        // battlePhase 1 makes the menu act as if a save exists, without writing one.
        game.set("battlePhase", 1);
        // Brings the cursor back to 开始游戏 from wherever step03 left it.
        while (game.getInt("menuIndex") != 1) {
            game.press(Emulator.LEFT);
        }
        // With a save, LEFT from 1 stops on index 0, 继续游戏, and the next LEFT wraps to 6.
        game.press(Emulator.LEFT);
        assertEquals("继续游戏 is offered with a save", 0, game.getInt("menuIndex"));
        game.press(Emulator.LEFT);
        assertEquals(6, game.getInt("menuIndex"));
        game.press(Emulator.RIGHT);
        game.press(Emulator.RIGHT);
        assertEquals(1, game.getInt("menuIndex"));
        game.set("battlePhase", 0);
    }

    @Test
    public void step08Job5NewGame() throws Exception {
        // The about step left the cursor elsewhere, so LEFT is pressed until it is back on 开始游戏.
        while (game.getInt("menuIndex") != 1) {
            game.press(Emulator.LEFT);
        }
        game.press(Emulator.FIRE);
        assertEquals("the story", 2, game.getInt("dialogMode"));
        // Six Fire presses page on from the story until dialogMode 10 can be waited for.
        for (int i = 0; i < 6; i++) {
            game.press(Emulator.FIRE);
        }
        game.waitFor("dialogMode", 10, 2);
        // The new game starts in region 0 at 24,11 facing 3, with 30 gold, 60 of 60 HP, strength
        // 20, defense 12 and agility 10.
        assertEquals("town A", 0, game.getInt("region"));
        assertEquals(24, game.x());
        assertEquals(11, game.y());
        assertEquals("facing up", 3, game.getInt("facing"));
        assertEquals(30, game.getInt("gold"));
        assertEquals(60, game.getInt("hp"));
        assertEquals(60, game.getInt("maxHp"));
        assertEquals(20, game.getInt("strength"));
        assertEquals(12, game.getInt("defense"));
        assertEquals(10, game.getInt("agility"));
        // Track 0 must become current once the map is up before the player is checked.
        game.waitFor("currentTrack", 0, 2);
        assertTrue("town music plays", playing());
    }

    @Test
    public void step09Job16Pause() throws Exception {
        // Left soft pauses the game: hidden turns true and the player stops.
        game.press(Emulator.LEFT_SOFT);
        assertTrue((Boolean) game.get("hidden"));
        assertFalse("the music stops", playing());
        // Fire and right soft are pressed while paused to show that neither one resumes.
        game.press(Emulator.FIRE);
        game.press(Emulator.RIGHT_SOFT);
        assertTrue("only left soft resumes", (Boolean) game.get("hidden"));
        game.press(Emulator.LEFT_SOFT);
        assertFalse((Boolean) game.get("hidden"));
        // Resuming returns to dialogMode 10, the mode the game had before the pause.
        assertEquals(10, game.getInt("dialogMode"));
        assertTrue("the music restarts", playing());
        // The first hide is the splash canvas's, which the game absorbs (hideCount 1 -> 2).
        game.call("hideNotify");
        // Only after this second call does hidden turn true, and left soft then resumes as before.
        game.call("hideNotify");
        assertTrue("hiding the screen pauses", (Boolean) game.get("hidden"));
        game.press(Emulator.LEFT_SOFT);
        assertFalse((Boolean) game.get("hidden"));
    }

    @Test
    public void step10Job17MusicAndSound() throws Exception {
        // Key '0' toggles the sound: off stops the track, and on starts it again with currentTrack
        // still 0.
        game.press('0');
        assertEquals(0, game.getInt("soundOn"));
        assertFalse("sound off stops the track", playing());
        game.press('0');
        assertTrue("sound on restarts it", playing());
        assertEquals(0, game.getInt("currentTrack"));
        // After queueTrack(4, 1) has played, pendingTrack is -1 and trackRepeats 0, so the victory
        // track does not come again.
        game.call("queueTrack", 4, 1);
        game.waitFor("currentTrack", 4, 2);
        // Gives the game time to act past the switch before pendingTrack is read.
        Thread.sleep(500);
        assertEquals("the victory track is queued once", -1, game.getInt("pendingTrack"));
        assertEquals(0, game.getInt("trackRepeats"));
        // queueTrack(1, 0) leaves lastTrack 1 and trackRepeats above 1000, the count asserted for
        // a track that is queued again.
        game.call("queueTrack", 1, 0);
        game.waitFor("currentTrack", 1, 2);
        Thread.sleep(300);
        assertEquals("a scene track is queued again", 1, game.getInt("lastTrack"));
        assertTrue(game.getInt("trackRepeats") > 1000);
    }

    @Test
    public void step11RulesOfUpdateInput() throws Exception {
        // hidden stays set while this step calls updateInput by hand, and is cleared at the end.
        game.set("hidden", true);
        // A press and release before any updateInput still show on the next call: lastKey,
        // keyState and pressedKey all read 0x10000 for FIRE.
        game.call("keyPressed", (int) Emulator.FIRE);
        game.call("keyReleased", (int) Emulator.FIRE);
        game.call("updateInput");
        assertEquals("a released tap is latched once", 0x10000, game.getInt("lastKey"));
        assertEquals(0x10000, game.getInt("keyState"));
        assertEquals("press edge", 0x10000, game.getInt("pressedKey"));
        // A second call clears lastKey, so a tap is seen only once.
        game.call("updateInput");
        assertEquals(0, game.getInt("lastKey"));
        // DOWN is held across nine calls: keyState repeats on calls 1, 5 and 9, every fourth call,
        // while pressedKey has the edge only on the first.
        game.call("keyPressed", (int) Emulator.DOWN);
        int[] repeats = new int[9];
        int[] edges = new int[9];
        for (int i = 0; i < 9; i++) {
            game.call("updateInput");
            repeats[i] = game.getInt("keyState");
            edges[i] = game.getInt("pressedKey");
        }
        game.call("keyReleased", (int) Emulator.DOWN);
        assertArrayEquals("held: frames 1, 5 and 9",
                new int[] {0x8000, 0, 0, 0, 0x8000, 0, 0, 0, 0x8000}, repeats);
        assertArrayEquals("the edge only once", new int[] {0x8000, 0, 0, 0, 0, 0, 0, 0, 0}, edges);
        // Right soft held across two calls leaves lastKey 0.
        game.call("keyPressed", Emulator.RIGHT_SOFT);
        game.call("updateInput");
        game.call("updateInput");
        assertEquals("a soft key never repeats", 0, game.getInt("lastKey"));
        game.set("hidden", false);
    }

    /**
     * playing reads the playing field of whatever object soundPlayer holds, through Emulator.field
     * on that object's class.
     */
    static boolean playing() throws Exception {
        Object player = game.get("soundPlayer");
        return (Boolean) Emulator.field(player.getClass(), "playing").get(player);
    }
}
