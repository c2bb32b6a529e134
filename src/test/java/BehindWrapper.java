import java.lang.reflect.Field;
import javax.microedition.midlet.MIDlet;

/**
 * Test MIDlet: begins the game where the splash wrapper hands over (../shared/host.md), with
 * hideCount at 1, then GameMidlet.resumeGame() and showGame(), as launchGame() does.
 */
public class BehindWrapper extends MIDlet {
    protected void startApp() {
        try {
            // hideCount is static on GameScreen, so it is set with a null target, at 1 as the
            // wrapper leaves it, before any GameMidlet exists.
            Field hideCount = GameScreen.class.getDeclaredField("hideCount");
            hideCount.setAccessible(true);
            hideCount.setInt(null, 1);
        } catch (Exception e) {
            // A missing field stops the test at once instead of starting the game in the wrong
            // state.
            throw new RuntimeException(e);
        }
        GameMidlet game = new GameMidlet();
        game.resumeGame();
        game.showGame();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
