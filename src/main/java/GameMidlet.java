/*
 * Starts the game: the first startApp passes the MIDlet to a new GameScreen, and each later start
 * goes to startGame, which shows one shared GameScreen running on its own thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
 public static GameMidlet instance;
 private static GameScreen screen;
 private boolean paused;
 
 public final void startApp() {
  if(startCount == 0) {
   new GameScreen(this).startThread();
   ++startCount;
  } else {
   startGame();
  }
 }
 
 public final void pauseApp() {
  paused = true;
 }
 
 public final void destroyApp(boolean unconditional) {
 }
 
 public void activate() {
  paused = false;
  instance = this;
 }
 
 public void startGame() {
  // Skipped while paused, until activate clears the flag, and once the first screen exists.
  if(!paused && screen == null) {
   screen = new GameScreen();
   Display.getDisplay(this).setCurrent(screen);
   new Thread(screen).start();
  }
 }
 
 public void resumeGame() {
  activate();
 }
 public void showGame() {
  startGame();
 }
 public static int startCount = 0;
}
