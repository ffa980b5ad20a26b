import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The view on the city: viewX, viewY is the map point at the centre of the 130 x 130 screen.
 * Holds the city's zones, the touch the canvas received, and the offscreen screen buffer.
 */
final class Camera {
   /** The data page of city 0's zones; city n is page ZONE_PAGE + n. */
   static final int ZONE_PAGE = 6;
   static final int MAP_SIZE = 260;
   /**
    * 130 x 130 is the screen; the 65 in project and zoneAt is its half.
    */
   static final Image buffer = Image.createImage(130, 130);
   static final Graphics offscreen = buffer.getGraphics();
   static int viewX;
   static int viewY;
   static int touchX = -10000;
   static int touchY = -10000;
   static boolean touched;
   /** Per zone: id, centre x, centre y, half width, half height, question text id. */
   static short[][] zones;

   /** Loads a city's zones from its data page, a line "x y width height textId" a zone. */
   static void reset(int city) {
      byte[] page = GLoftMMN.getData(ZONE_PAGE + city);
      int[] numbers = new int[page.length / 2 + 1];
      int count = 0;
      int number = -1;
      // Runs one step past the end so a number that ends the page is still kept. Any non-digit,
      // '-' too, separates numbers.
      for(int i = 0; i <= page.length; i++) {
         if(i < page.length && page[i] >= '0' && page[i] <= '9') {
            number = (number < 0 ? 0 : number * 10) + page[i] - '0';
         } else if(number >= 0) {
            numbers[count++] = number;
            number = -1;
         }
      }
      // Every five numbers make a zone, whatever the line breaks; leftover numbers are dropped.
      zones = new short[count / 5][];
      for(int i = 0; i < zones.length; i++) {
         int n = i * 5;
         int halfWidth = numbers[n + 2] / 2;
         int halfHeight = numbers[n + 3] / 2;
         // Stored as centre and half size: x 10 with width 21 gives half width 10 and centre 20.
         // The id is the zone's order on the page and indexes Actor.counters, so a page holds at
         // most 16 zones.
         zones[i] = new short[]{(short) i, (short) (numbers[n] + halfWidth), (short) (numbers[n + 1] + halfHeight),
               (short) halfWidth, (short) halfHeight, (short) numbers[n + 4]};
      }
      viewX = MAP_SIZE / 2;
      viewY = MAP_SIZE / 2;
   }

   /** The screen point of a map point. */
   static void project(int x, int y, int[] screen) {
      screen[0] = x - viewX + 65;
      screen[1] = y - viewY + 65;
   }

   /** The zone that holds the screen point, or -1. */
   static int zoneAt(int[] screen) {
      for(int i = 0; i < zones.length; i++) {
         short[] zone = zones[i];
         int x = screen[0] + viewX - 65 - zone[1];
         int y = screen[1] + viewY - 65 - zone[2];
         // Bounds are inclusive: a zone of half width 10 takes 21 columns.
         if(Math.abs(x) <= zone[3] && Math.abs(y) <= zone[4]) {
            return i;
         }
      }
      return -1;
   }

   /** The zone under the touch point while the screen is touched, else under the given point. */
   static int hitTest(int[] screen) {
      return touched ? zoneAt(new int[]{touchX, touchY}) : zoneAt(screen);
   }

   static void draw(Graphics g, boolean drawMap, boolean drawActors) {
      g.setClip(0, 0, 130, 130);
      int[] xy = new int[2];
      if(drawMap) {
         g.setColor(0x3C6E3C);
         g.fillRect(0, 0, 130, 130);
         project(0, 0, xy);
         MainCanvas.layerArray[4].drawFrame(g, 0, 0, xy[0], xy[1], 0, 0, 0);
         for(int i = 0; i < zones.length; i++) {
            short[] zone = zones[i];
            project(zone[1] - zone[3], zone[2] - zone[4], xy);
            // An answered zone is grey, an open one yellow.
            g.setColor(Actor.counters[zone[0]] != 0 ? 0x9A9A9A : 0xFFE066);
            g.fillRect(xy[0], xy[1], zone[3] * 2, zone[4] * 2);
            g.setColor(0);
            g.drawRect(xy[0], xy[1], zone[3] * 2, zone[4] * 2);
         }
      }
      if(drawActors) {
         // Drawn last to first, so actor 0, the player, ends on top.
         for(int i = MainCanvas.actorList.length - 1; i >= 0; i--) {
            Actor actor = MainCanvas.actorList[i];
            if(actor != null && actor.images[15] != null) {
               int size = actor.images[15].getHeight();
               project(actor.position[0], actor.position[1], xy);
               // The position is the actor's feet: the bottom centre of the frame.
               g.drawRegion(actor.images[15], 0, 0, size, size, 0, xy[0], xy[1], Graphics.HCENTER | Graphics.BOTTOM);
            }
         }
      }
   }
}
