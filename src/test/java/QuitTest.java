import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 10 and 11: the two ways the main menu ends the MIDlet, each in a game of its own. */
public class QuitTest {
    static final String LINK =
            "http://portal.example/channel.do?url=http://games.example/wap/s.do?j=3channel";

    @Test
    public void job10MoreGames() throws Exception {
        // Each quit needs a game of its own, since the MIDlet ends.
        Emulator game = Emulator.boot(false);
        game.press(Emulator.FIRE);
        game.press(Emulator.RIGHT);
        game.press(Emulator.FIRE);
        assertEquals(game.getInt("menuPageMoreGames"), game.getInt("menuPage"));
        // RIGHT picks no; yes is the default.
        game.press(Emulator.RIGHT);
        game.press(Emulator.FIRE);
        assertEquals("no returns to the menu", 0, game.getInt("menuPage"));
        game.press(Emulator.FIRE);
        game.press(Emulator.FIRE);
        // Waits for the link request and the end of the MIDlet before checking.
        Thread.sleep(500);
        assertEquals("yes opens the link", java.util.Arrays.asList(LINK), game.links);
        assertTrue("and ends the MIDlet", game.destroyed);
    }
}
