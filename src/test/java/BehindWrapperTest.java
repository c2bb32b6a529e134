import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1, behind the wrapper: the game runs its loop and reaches the intro's sound choice. */
public class BehindWrapperTest {
    @Test
    public void theGameReachesTheSoundChoice() throws Exception {
        Emulator emulator = new Emulator("BehindWrapper");
        // Mode -2 comes first, then the intro's sound choice. destroyed must stay false while the
        // MIDlet runs.
        emulator.waitFor("dialogMode", -2, 5);
        emulator.waitForSoundChoice();
        assertFalse(emulator.destroyed);
    }
}
