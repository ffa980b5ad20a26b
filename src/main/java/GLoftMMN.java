import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it shows MainCanvas and runs its thread, and holds what the canvas
 * asks of the phone: text by id, data pages, and the MMAPI players of the music tracks and sounds.
 */
public class GLoftMMN extends MIDlet {
   static GLoftMMN instance;
   static MainCanvas canvas;
   static boolean soundOn = true;
   static int currentTrack = -1;
   /** Tracks 0..3, then sounds 4..15; every one plays the silent placeholder /sound.wav. */
   private static final Player[] players = new Player[16];
   private static String[] texts;

   public GLoftMMN() {
      instance = this;
   }

   protected void startApp() {
      if(canvas == null) {
         canvas = new MainCanvas();
         Display.getDisplay(this).setCurrent(canvas);
         // Only the first start makes the canvas and its thread; a start after a pause shows the
         // same canvas again.
         new Thread(canvas).start();
      } else {
         Display.getDisplay(this).setCurrent(canvas);
      }
   }

   protected void pauseApp() {
      if(currentTrack >= 0) {
         pauseTrack(currentTrack);
      }
   }

   public void destroyApp(boolean unconditional) {
      MainCanvas.stop();
      stopSound();
      notifyDestroyed();
   }

   /** The text of an id from /text.txt, a line `id=text` each; "" for an id it does not hold. */
   static String getString(int id) {
      if(texts == null) {
         // Ids must be 0..999. A larger one throws, and so does text before '=' that is not a
         // number. A later line with the same id wins.
         texts = new String[1000];
         String all;
         try {
            all = new String(getResource("/text.txt"), "UTF-8");
         } catch(java.io.UnsupportedEncodingException e) {
            all = new String(getResource("/text.txt"));
         }
         int start = 0;
         while(start < all.length()) {
            int end = all.indexOf('\n', start);
            if(end < 0) {
               end = all.length();
            }
            // trim also drops the '\r' of CRLF lines and the text's own trailing spaces.
            String line = all.substring(start, end).trim();
            int eq = line.indexOf('=');
            // Lines without '=' or with nothing before it are skipped.
            if(eq > 0) {
               texts[Integer.parseInt(line.substring(0, eq))] = line.substring(eq + 1);
            }
            start = end + 1;
         }
      }
      return id >= 0 && id < texts.length && texts[id] != null ? texts[id] : "";
   }

   /** A data page's bytes: the resource /pages/N. */
   static byte[] getData(int page) {
      return getResource("/pages/" + page);
   }

   private static byte[] getResource(String name) {
      try {
         InputStream in = GLoftMMN.class.getResourceAsStream(name);
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] chunk = new byte[4096];
         int n;
         // A missing resource yields a null stream; the exception this causes becomes the
         // RuntimeException below.
         while((n = in.read(chunk)) > 0) {
            out.write(chunk, 0, n);
         }
         in.close();
         return out.toByteArray();
      } catch(Exception e) {
         throw new RuntimeException("missing resource " + name);
      }
   }

   /** Integer square root, rounded down. */
   static int sqrt(int value) {
      int root = 0;
      // Sets the root bit by bit from the top: 50 gives 4, then 6, then 7, since 7 * 7 = 49 <= 50.
      // A negative value gives 0.
      for(int bit = 1 << 15; bit > 0; bit >>= 1) {
         int next = root | bit;
         if(next * next <= value) {
            root = next;
         }
      }
      return root;
   }

   static boolean isTrackPlaying(int track) {
      return players[track] != null && players[track].getState() == Player.STARTED;
   }

   static void pauseTrack(int track) {
      try {
         if(players[track] != null) {
            players[track].stop();
         }
      } catch(Exception e) {
      }
   }

   /** Creates and prefetches the track's player once; a phone without audio keeps none. */
   static void prepareTrack(int track) {
      // Also ignores -1, which currentTrack holds before any track was played.
      if(track < 0 || players[track] != null) {
         return;
      }
      try {
         // Catches Throwable, so a phone without MMAPI leaves the slot null and later calls do
         // nothing.
         Player player = Manager.createPlayer(GLoftMMN.class.getResourceAsStream("/sound.wav"), "audio/x-wav");
         player.prefetch();
         players[track] = player;
      } catch(Throwable e) {
      }
   }

   /** Makes the track current and, with sound on, plays it looping. */
   static void playTrack(int track) {
      currentTrack = track;
      // A track already playing is not restarted. With sound off it still becomes current.
      if(soundOn && !isTrackPlaying(track)) {
         prepareTrack(track);
         try {
            if(players[track] != null) {
               players[track].setLoopCount(-1);
               players[track].start();
            }
         } catch(Exception e) {
         }
      }
   }

   static void playSound(int sound) {
      if(soundOn) {
         prepareTrack(sound);
         try {
            if(players[sound] != null) {
               players[sound].start();
            }
         } catch(Exception e) {
         }
      }
   }

   /** Stops every track and sound. */
   static void stopSound() {
      for(int i = 0; i < players.length; i++) {
         pauseTrack(i);
      }
   }

   /** Closes the sound players that have played to their end. */
   static void afterFrame() {
      // Starts at 4, so the looping tracks keep their players. A closed sound gets a new player on
      // its next playSound.
      for(int i = 4; i < players.length; i++) {
         if(players[i] != null && players[i].getState() != Player.STARTED) {
            players[i].close();
            players[i] = null;
         }
      }
   }
}
