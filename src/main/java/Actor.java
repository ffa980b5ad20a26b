import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A person of the city, the player first, with the game tables that the save record holds
 * (static), and the dialog of the question on screen.
 */
final class Actor {
   static final int statCount = 47;
   /** Per size class (params[0]): 1 once load() has drawn an actor of that size. */
   static byte[] levelFlags = new byte[8];
   /** The look entries: the style of part 0 and of part 1 each one fits, and whether it is open. */
   static byte[] entryLevels = new byte[39];
   static byte[] entryValues = new byte[39];
   static boolean[] entryFlags = new boolean[39];
   static long[] longValues = new long[16];
   static int[] shortValues = new int[46];
   /** The answer given in each zone: 0 none, 1 yes, 2 no. */
   static int[] counters = new int[16];
   static int[] gridValues = new int[168];
   static int savedNumber;
   static String savedText = "";
   static byte savedByte;
   static String dialogText;
   static byte dialogId;
   static int dialogLength;
   /** [0] size class, [4] pose, [6]/[7] part 0 style and entry, [8]/[9] part 1 style and entry. */
   int[] params = new int[10];
   int[] position = new int[2];
   int[] stats = new int[statCount];
   byte[] extraBytes = new byte[40];
   byte[] state;
   byte[] firstSet;
   byte[] secondSet;
   byte[] thirdSet;
   byte[] attributes = new byte[21];
   Image[] images = new Image[16];

   /** A filled box with a 1 px border and, when shadow > 0, a black shadow that far down right. */
   static void drawBox(Graphics g, int x, int y, int width, int height, int fill, int border, int shadow) {
      if(shadow > 0) {
         g.setColor(0);
         g.fillRect(x + shadow, y + shadow, width, height);
      }
      g.setColor(fill);
      g.fillRect(x, y, width, height);
      g.setColor(border);
      // drawRect covers width + 1 pixels, so the border is drawn one short to stay on the fill.
      g.drawRect(x, y, width - 1, height - 1);
   }

   /** Breaks text at spaces into lines no wider than width in Layer's font. */
   static String wrapText(String text, int width) {
      StringBuffer out = new StringBuffer();
      int lineStart = 0;
      int i = 0;
      while(i < text.length()) {
         int end = i;
         while(end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n') {
            ++end;
         }
         String word = text.substring(i, end);
         // The first word of a line goes in unmeasured, so a word wider than width stands alone on
         // an over-wide line.
         if(out.length() > lineStart) {
            String line = out.toString().substring(lineStart);
            if(Layer.font.stringWidth(line + " " + word) > width) {
               out.append('\n');
               lineStart = out.length();
            } else {
               out.append(' ');
            }
         }
         out.append(word);
         if(end < text.length() && text.charAt(end) == '\n') {
            out.append('\n');
            lineStart = out.length();
         }
         // Skips the space or newline that ended the word. A run of spaces gives empty words, and
         // each is kept as one more space.
         i = end + 1;
      }
      return out.toString();
   }

   /** The first open entry of that part 0 style and part 1 style (-1 matches any), or -1. */
   static int findEntry(int level, int value) {
      for(int i = 0; i < entryFlags.length; i++) {
         if(entryFlags[i] && (level == -1 || entryLevels[i] == level) && (value == -1 || entryValues[i] == value)) {
            return i;
         }
      }
      return -1;
   }

   /** Keeps the answer of zone id; a yes opens one more look entry. */
   static void answerDialog(int id, boolean yes) {
      counters[id] = yes ? 1 : 2;
      if(yes) {
         // Zones 0..15 open entries 8..23; a second yes changes nothing.
         entryFlags[8 + id] = true;
      }
   }

   /**
   * Draws the actor's look into images[first..15]: a strip of 12 frames of size x size px, the
   * head in the colour of entry params[7], the body in that of entry params[9].
   */
   void load(int size, int first, boolean force) {
      // Sizes 7..22 map to classes 0..7: size 11 gives (11 - 7) / 2 = 2. The flag is per size, so
      // another actor of a size already drawn keeps its old images unless force is set.
      int sizeClass = (size - 7) / 2;
      if(levelFlags[sizeClass] != 0 && !force) {
         return;
      }
      // The top byte is alpha for createRGBImage: 0xFF makes the part opaque, and a colour of 0
      // leaves the pixel transparent.
      int head = 0xFF000000 | MainCanvas.ngsColors[params[7] & 7];
      int body = 0xFF000000 | MainCanvas.ngsColors[params[9] & 7];
      int radius = size / 4 + (params[6] & 1);
      int halfBody = size / 4 + (params[8] & 1);
      int width = size * 12;
      int[] rgb = new int[width * size];
      for(int frame = 0; frame < 12; frame++) {
         // Frames 0..3 give bob 0, 1, 0, 1 and leg spread +0, +0, +1, +1; the pattern repeats
         // every four frames.
         int bob = frame & 1;
         int legs = size / 6 + (frame >> 1 & 1);
         for(int y = 0; y < size; y++) {
            for(int x = 0; x < size; x++) {
               int dx = x - size / 2;
               int dy = y - radius - bob;
               int color = 0;
               if(dx * dx + dy * dy <= radius * radius) {
                  color = head;
               } else if(y > 2 * radius + bob && y < size - 2 && Math.abs(dx) <= halfBody) {
                  color = body;
               } else if(y >= size - 2 && Math.abs(dx) == legs) {
                  color = 0xFF202020;
               }
               rgb[y * width + frame * size + x] = color;
            }
         }
      }
      Image strip = Image.createRGBImage(rgb, width, size, true);
      // Every slot from first gets the whole strip, not one frame; each drawer crops the frame it
      // wants.
      for(int i = first; i < images.length; i++) {
         images[i] = strip;
      }
      levelFlags[sizeClass] = 1;
   }
}
