/*
 * Boots to the title with sound off, opens the exit prompt and backs out on its default answer,
 * then confirms it to reach the exit screen. From there the right soft key must end the MIDlet
 * without any platform link request.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 11: the exit confirmation, the exit screen, and quitting without the link. */
public class ExitTest {
    @Test
    public void job11Exit() throws Exception {
        Emulator game = Emulator.boot(false);
        game.press(Emulator.FIRE);
        game.press(Emulator.LEFT);
        game.press(Emulator.FIRE);
        assertEquals(game.getInt("menuPageExit"), game.getInt("menuPage"));
        game.press(Emulator.FIRE);
        assertEquals("the default is no", 0, game.getInt("menuPage"));
        game.press(Emulator.FIRE);
        game.press(Emulator.LEFT);
        game.press(Emulator.FIRE);
        assertEquals("the exit screen", -4, game.getInt("dialogMode"));
        // The sleep gives the emulator time to report that the MIDlet was destroyed.
        game.press(Emulator.RIGHT_SOFT);
        Thread.sleep(500);
        assertTrue(game.destroyed);
        assertTrue("right soft quits without the link", game.links.isEmpty());
    }
}
