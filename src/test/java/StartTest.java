import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: the splash wrapper, and the game behind it. */
public class StartTest {
    @Test
    public void withoutPayloadTheWrapperEndsTheMidlet() throws Exception {
        // Constructing the emulator is enough; destroyed is already set.
        Emulator emulator = new Emulator("GameMidlet");
        assertTrue(emulator.destroyed);
        assertNull(emulator.screen());
    }
}
