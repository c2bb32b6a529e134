/*
 * Drives the splash sequence and the closing screen through static state. update() advances one
 * step per call; it returns 1 or 2 when play or skip is chosen, 3 once the rolling animation ends
 * and its images and player are released, and 0 otherwise. paint() draws whatever state update
 * left. updateEnding and paintEnding run the closing screen, whose play choice marks the link that
 * openLink later requests through the MIDlet.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class IntroScreen {

 private static boolean playRequested;

 public static void requestPlay() {
  playRequested = true;
 }
 private static boolean skipRequested;

 public static void requestSkip() {
  skipRequested = true;
 }
 private static boolean linkRequested = false;
 private static boolean linkOpened = false;
 private static Image softImage;
 private static Image logoImage;
 private static Image starImage;
 private static Image soundImage;
 private static Image frames[];
 private static Image lastImage;

 public static void requestLink() {
  linkRequested = true;
 }
 private static final String imagePaths[] = {
  "/standard/cmcc.png", "/standard/sp.png",
  "/standard/cp.png", "/standard/bg.png",
  "/standard/des0.png", "/standard/des1.png",
  "/standard/roll0.png",
  "/standard/roll1.png",
  "/standard/roll2.png"};
 private static int state = 0;
 private static int subState;
 private static int stateTimer;
 private static int elapsedTimer;
 private static int softKeyRows[] = new int[2];
 private static boolean blinkOn = false;
 private static int loadIndex;
 /**
  * These are millisecond countdowns, one per rolling slot. paint changes each slot's look as it
  * drops below 800 and 200, and rolling ends when the third slot, starting at 2000, reaches 0.
  */
 private static int slotTimers[] = new int[3];
 // image index each rolling slot settles on
 private static int slotFrames[] = {2, 0, 1};
 private static Player player;
 private static boolean musicOn;
 private static long startTime = 0L;
 private static long lastTime = 0L;
 private static long frameTime = 0L;
 private static int endingState = 0;
 private static void setSoftKeys(int left, int right) {
  softKeyRows[0] = left;
  softKeyRows[1] = right;
 }

 private static void drawSoftKeys(Graphics graphics, int w, int h) {
  if(softImage == null) {
   return;
  }
  // Band k of the strip is drawn with its top at h - 17k, so this bottom clip shows image rows
  // 17(k-1) to 17k. For k = 2 the top sits at h - 34 and rows 17 to 34 show, while k = 0 draws
  // nothing.
  graphics.setClip(0, h - 17, w, 17);
  graphics.drawImage(softImage, 0, h - softKeyRows[0] * 17, 20);
  graphics.drawImage(softImage, w, h - softKeyRows[1] * 17, 24);
  graphics.setClip(0, 0, w, h);
 }

 public static int update() {
  // The first call has lastTime 0, so frameTime is the whole clock value. State 0 ignores it, and
  // after that it is the gap since the previous call.
  startTime = System.currentTimeMillis();
  frameTime = startTime - lastTime;
  int result = 0;
  switch(state) {
  case 0: // load resources
   frames = new Image[imagePaths.length];
   setSoftKeys(0, 0);
   try {
    softImage = Image.createImage("/standard/soft.png");
    logoImage = Image.createImage("/standard/gamelogo.png");
    soundImage = Image.createImage("/standard/sound.png");
    starImage = Image.createImage("/standard/star.png");
    frames[0] = Image.createImage(imagePaths[0]);
    player = Manager
    .createPlayer(Runtime.getRuntime().getClass()
    .getResourceAsStream("/standard/sound.mid"), "audio/midi");
    player.realize();
    player.prefetch();
   } catch(Exception e) {
    e.printStackTrace();
   }
   elapsedTimer = 0;
   stateTimer = 0;
   subState = 0;
   slotTimers[0] = 1500;
   slotTimers[1] = 1000;
   slotTimers[2] = 2000;
   loadIndex = 1;
   state = 1;
   break;
  case 1: // load remaining images, then wait
   stateTimer += frameTime;
   // Only one image loads per call, and the 2000 ms wait counts from the start of loading, not its
   // end.
   if(loadIndex < imagePaths.length) {
    try {
     frames[loadIndex] = Image.createImage(imagePaths[loadIndex]);
    } catch(Exception e) {
     e.printStackTrace();
    }
    ++loadIndex;
    break;
   }
   if(stateTimer >= 2000) {
    loadIndex = 0;
    stateTimer = 0;
    state = 2;
    setSoftKeys(1, 2);
   }
   break;
  case 2: // wait for the sound choice
   // Both flags are cleared at the end of every update, so a request counts only if it arrives
   // before this call.
   if(playRequested) {
    musicOn = true;
    state = 3;
    setSoftKeys(0, 0);
    result = 1;
   } else if(skipRequested) {
    musicOn = false;
    state = 3;
    setSoftKeys(0, 0);
    result = 2;
   }
   break;
  case 3: // intro animation
   switch(subState) {
   case 0:
    elapsedTimer += frameTime;
    // This counts calls, not milliseconds, and paint slides the three images down 5 pixels per
    // call.
    stateTimer++;
    if(elapsedTimer > 100) {
     if(musicOn)
      try {
       player.start();
      } catch(Exception e) {
       e.printStackTrace();
      }
     musicOn = false;
     subState = 1;
    }
    break;
   case 1: // rolling
    for(int x = 0; x < 3; x++) {
     if(slotTimers[x] > 0) {
      // A timer may go below zero here and is set to exactly 0 on the next call. With 60 ms
      // frames, slot 2 reaches -40 after 34 calls and 0 on the 35th, which ends rolling.
      slotTimers[x] -= frameTime;
     } else {
      slotTimers[x] = 0;
     }
    }
    if(slotTimers[2] == 0) {
     subState = 2;
    }
    break;
   case 2: // hold, then release resources
    stateTimer += frameTime;
    // After this, state 0 means a later update call reloads everything from scratch.
    if(stateTimer > 3000) {
     softImage = null;
     logoImage = null;
     soundImage = null;
     starImage = null;
     for(int i = 0; i < frames.length; i++) {
      frames[i] = null;
     }
     frames = null;
     if(player != null) {
      player.close();
     }
     player = null;
     state = 0;
     System.gc();
     result = 3;
    }
    break;
   }
   break;
  }
  lastTime = startTime;
  playRequested = false;
  skipRequested = false;
  return result;
 }

 public static void paint(Graphics graphics, int w, int h) {
  int halfW = w >> 1;
  int halfH = h >> 1;
  graphics.setColor(0);
  graphics.fillRect(0, 0, w, h);
  switch(state) {
  // This case falls through, so state 2 draws the sound prompt and then the whole state 1 screen.
  case 2:
   graphics.drawImage(soundImage, halfW, h - 17, 33);
  case 1:
   graphics.drawImage(logoImage, halfW, halfH - 10, 33);
   graphics.drawImage(frames[0], halfW - 100, halfH, 20);
   for(int i = 0; i < 5; i++) {
    // Each 25-pixel cell clips the star image drawn 25 pixels to its left, so every cell shows the
    // image's columns 25 to 49.
    graphics.setClip(halfW + (i - 1) * 25 - 12, halfH + 10, 25, 20);
    if(i < 0) {
     graphics.drawImage(starImage, halfW + (i - 1) * 25 - 12, halfH + 10, 20);
    } else {
     graphics.drawImage(starImage, halfW + (i - 2) * 25 - 12, halfH + 10, 20);
    }
   }
   break;
  case 3:
   graphics.drawImage(frames[3], halfW, halfH, 3);
   switch(subState) {
   case 0:
    graphics.drawImage(frames[0], halfW - 52, halfH + stateTimer * 5, 3);
    graphics.drawImage(frames[4], halfW, halfH + stateTimer * 5, 3);
    graphics.drawImage(frames[5], w / 2 + 52, halfH + stateTimer * 5, 3);
    drawSoftKeys(graphics, w, h);
    return;
   case 1:
   case 2:
    // The flag toggles on each paint call, so the blink follows the paint rate.
    blinkOn = !blinkOn;
    for(int i = 0; i < 3; i++) {
     if(slotTimers[i] > 800) {
      if(blinkOn) {
       graphics.drawImage(frames[6], halfW + 52 * (i - 1), halfH - 9, 3);
      } else {
       graphics.drawImage(frames[7], halfW + 52 * (i - 1), halfH - 9, 3);
      }
     } else if(slotTimers[i] > 200) {
      if(blinkOn) {
       graphics.drawImage(frames[8], halfW + 52 * (i - 1), halfH - 9, 3);
      }
     } else {
      int offsetY = 0;
      // This is the settling bounce: t/50 of 3 gives 6, 2 gives -2, 1 gives 2 and 0 gives 0. At
      // exactly 200, t/50 is 4 and gives 8.
      if(slotTimers[i] / 50 == 2) {
       offsetY = -2;
      } else {
       offsetY = (slotTimers[i] / 50) << 1;
      }
      graphics.drawImage(frames[slotFrames[i]],
      halfW + 52 * (i - 1), halfH - 7 + offsetY, 3);
     }
    }
    drawSoftKeys(graphics, w, h);
    return;
   default:
    drawSoftKeys(graphics, w, h);
    return;
   }
  default:
   break;
  }
  drawSoftKeys(graphics, w, h);
 }

 public static int updateEnding(boolean finalFrame) {
  switch(endingState) {
  case 0:
   try {
    softImage = Image.createImage("/standard/soft.png");
    lastImage = Image.createImage("/standard/last.png");
   } catch(IOException e) {
    e.printStackTrace();
   }
   endingState = 1;
   setSoftKeys(3, 4);
   break;
  case 1:
   // Play also marks the link for openLink. Either choice drops both images and returns 0, while 1
   // means the closing screen is still up. endingState is never reset, so later calls skip
   // loading.
   if(playRequested) {
    linkRequested = true;
    softImage = null;
    lastImage = null;
    return 0;
   } else if(skipRequested) {
    softImage = null;
    lastImage = null;
    return 0;
   }
   break;
  }
  return 1;
 }

 public static void paintEnding(Graphics graphics, int w, int h) {
  graphics.setColor(0);
  graphics.fillRect(0, 0, w, h);
  switch(endingState) {
  case 1:
   if(lastImage != null) {
    graphics.drawImage(lastImage, w >> 1, 0, 17);
   }
   drawSoftKeys(graphics, w, h);
   break;
  }
 }

 public static void openLink(MIDlet midlet) {
  // This only acts after play was chosen on the closing screen, and a failed request is printed
  // and ignored.
  if(linkRequested) {
   try {
    midlet
    .platformRequest("http://portal.example/channel.do?url=http://games.example/wap/s.do?j=3channel");
   } catch(Exception e) {
    e.printStackTrace();
   }
  }
 }
}
