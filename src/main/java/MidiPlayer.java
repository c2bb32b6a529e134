/*
 * Plays one MIDI resource at a time. playTrack releases the previous player through stopTrack,
 * then loads the file picked by the track number (0 to 5, any other number a fallback). It
 * prefetches that file, sets its loop count and starts it when enabled. Every media error is
 * swallowed.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class MidiPlayer {
 private Player player;
 private boolean playing;
 private boolean enabled = true;
 
 public MidiPlayer() {}
 
 final void playTrack(int track, int loops) {
  // On the first call player is null, so the close in stopTrack throws and is caught.
  stopTrack();
  try {
        if (track == 0)
        {
            this.player = Manager.createPlayer(
			GameScreen.getResourceStream(this.getClass(),"/002_pass.mid"), "audio/midi");	
        } else
        if (track == 1)
        {
            this.player = Manager.createPlayer(
			GameScreen.getResourceStream(this.getClass(),"/004_pass.mid"), "audio/midi");
        } else
        if (track == 2)
        {
            this.player = Manager.createPlayer(
			GameScreen.getResourceStream(this.getClass(),"/005_pass.mid"), "audio/midi");
        } else
        if (track == 3)
        {
            this.player = Manager.createPlayer(
			GameScreen.getResourceStream(this.getClass(),"/006_pass.mid"), "audio/midi");
        } else
        if (track == 4)
        {
            this.player = Manager.createPlayer(
			GameScreen.getResourceStream(this.getClass(),"/007_pass.mid"), "audio/midi");
        } else			
        if (track == 5)
        {
            this.player = Manager.createPlayer(
			GameScreen.getResourceStream(this.getClass(),"/008_pass.mid"), "audio/midi");
        } else
		{
            this.player = Manager.createPlayer(
			GameScreen.getResourceStream(this.getClass(),"/sound4.mid"), "audio/midi");
        }
   player.prefetch();
   playing = false;
  }catch(Exception ex) {
  }
  
  try {
   // This runs even if loading failed, and a null player then throws here and is ignored.
   player.setLoopCount(loops);
  } catch(Exception ex) {
  }
  // When the enabled flag is off, tracks are loaded but never started.
  if(enabled && !playing) {
   try {
    player.start();
    playing = true;
   } catch (Exception ex) {
   }
  }
 }
 
 final void stopTrack() {
  // Stopping is skipped when disabled because such a player was never started, but close still
  // runs.
  if(enabled && playing) {
   try {
    player.stop();
    playing = false;
   } catch(Exception ex) {
   }
  }
  try {
   player.close();
   player = null;
   playing = false;
  } catch(Exception ex) {
  }
 }
}
