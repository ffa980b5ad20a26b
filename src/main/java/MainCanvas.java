import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Runnable {
   static byte[][] dataBlocks;
   static byte[][][] tileData;
   static byte[] animIndex;
   static int[] rangeTable = new int[]{0, 25, -1, 1, 25, 35, -1, 1, 35, 40, -1, 2, 40, 100, -1, 2, 50, 100, 100, 2};
   static byte[] stateBuffer = new byte[252];
   static byte[] layoutTable = new byte[]{22, 16, 0, 0, 7, 2, 1, 3, 1, 0, 2, 5, -1, -1, -1, -1, -1, -1, -1, 0, 0, 4, 0, 6, 3, -1, -1, -1, -1, 18, 24, 6, 0, 8, 16, 4, 4, 1, 2, 5, 2, 1, 7, 1, 7, 7, 7, 1, -1, 0, 1, 5, 6, 5, 7, 6, 4, 4, 4, -1, -1, -1, -1, -1};
   static short[] shortBuffer;
   static int phase;
   static int subPhase;
   static boolean active;
   static boolean pending;
   static byte selection = -1;
   static Sprite[] sprites;
   static Layer[] layerList;
   static Layer[][] layerTable;
   static byte[][] pageData;
   static byte[][] levelData2;
   static FrameSet[] actorList;
   static Sprite[] overlayList;
   static Layer[] layerArray;
   static Sprite[] actors2;
   static byte mode;
   static byte prevMode;
   static byte command;
   static byte lastAction;
   static byte lastKey = -1;
   static byte selectedIndex;
   static int optionCount;
   static int scrollY;
   static byte[] cursor = new byte[]{-1, -1, -1};
   static int focusX = -1;
   static int focusIndex = -1;
   static int counter = 0;
   static int targetIndex = -1;
   static boolean firstRun = true;
   static int animTick;
   static int stepCount;
   static Layer textRenderer;
   static int[] counters = new int[]{-1, -1, 1, 0, 0, 0, 0};
   static boolean dirty = false;
   static boolean loaded = false;
   static Image bufferImage;
   /**
    * Parallel per-row menu arrays: text id, icon frame (-1 for none) and an optional suffix
    * appended to the text; 16 rows at most, back row included.
    */
   static int[] itemIds = new int[16];
   static int[] iconIds = new int[16];
   static String[] menuLabels = new String[16];
   /**
    * Menu state used by resetMenu and drawMenu: [0] selected row, [1] row count including any back
    * row, [2] title text id, [3] subtitle text id; resetMenu sets [4] and [5] to -1.
    */
   static int[] cursor2 = new int[6];
   static int[] textPositions = null;
   static int[] ngsColors = new int[]{16754176, 16777215, 0, 16725317, 16741375, 37119, 61440, 16776960};
   static int flagCounter;
   static boolean flagA;
   static boolean flagB;
   static boolean dirtyFlag;
   static int[] pageStack = new int[32];
   static int maxIndex;
   static int[] history = new int[64];
   static int[] counters2 = new int[2];
   static String playerName;
   static String message;
   static byte hintLevel;
   static byte difficulty = 2;
   static boolean optionFlag;
   static byte[] levelData = new byte[]{12, 11, 1, 18, 11, 1, 11, 10, 1, 11, 11, 1, 11, 9, 1, 11, 6, 5, 11, 7, 5, 11, 8, 4, 28, 9, 1, 28, 6, 5, 28, 7, 5, 28, 8, 4, 30, 9, 1, 30, 10, 1, 30, 6, 5, 30, 7, 5, 30, 8, 4, 31, 9, 1, 31, 6, 5, 31, 7, 5, 31, 8, 4, 6, 11, 1, 25, 1, 1, 25, 2, 1, 23, 3, 4, 23, 5, 4, 14, 4, 1, 14, 9, 1, 19, 4, 1};
   static boolean busyFlag;
   static boolean exitRequested2;
   static boolean exitRequested3;
   private static int menuScroll;
   /**
    * Number of menu rows drawMenu shows at once; longer menus scroll and get arrows.
    */
   private static int frameSkip = 4;
   static final byte[] lockBuffer = new byte[1];
   static byte[] ownerData = null;
   public static boolean debugMode;
   public static int defaultOption;
   static byte redRange = 0;
   static Graphics graphics = null;
   private long startTime;
   static byte[] recordData;
   static byte[] tempData;
   static boolean waiting = false;
   static boolean keyLock = false;
   static long currentTime;
   private boolean initialized = false;
   static long frameTime = 0L;
   static long lastFrameTime = 0L;
   private static long lastTickTime = 0L;
   private boolean started;
   static int timerValue;
   static boolean paused;
   static boolean fadeOut;
   static int[] menuState = new int[21];
   private static int loadStep;
   static Layer bgLayer;
   static Image[] icons;
   static String[] labels;
   static boolean showIcons;
   static boolean confirmed;
   static String openAddress;
   static byte[] headerBytes = new byte[]{67, 10, 16, 66, 47, 70, 2, 0, 69, -56, 19, 66, 47, -56, 2, 70};
   /**
    * Records of 23 ints each, with unused trailing slots set to -1.
    */
   static int[] tableData = new int[]{41, 10, 71, 13, 64, 71, 80, 98, 130, 148, 160, 194, 201, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
         43, 10, 128, 9, 13, 64, 80, 85, 97, 101, 128, 136, 137, 146, 160, 192, 194, 195, 200, 201, -1, -1, -1, 45,
         10, 97, 9, 13, 64, 80, 97, 101, 136, 137, 146, 160, 192, 194, 195, 200, 201, -1, -1, -1, -1, -1, 47, 10, 1,
         1, 10, 12, 13, 64, 70, 71, 80, 82, 85, 98, 101, 132, 200, -1, -1, -1, -1, -1, -1, 49, 10, 86, 10, 70, 81,
         85, 86, 98, 101, 128, 136, 137, 147, 163, 194, 196, 197, 200, 201, -1, -1, -1, 51, 10, 13, 13, 64, 80, 97,
         101, 137, 146, 192, 194, 196, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 53, 10, 13, 13, 64, 80, 97, 131, 136,
         146, 160, 192, 194, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 55, 10, 9, 9, 13, 64, 81, 96, 101, 131, 136,
         137, 146, 160, 192, 194, 196, 201, -1, -1, -1, -1, -1, 57, 10, 13, 13, 8, 64, 81, 98, 101, 136, 137, 147,
         160, 192, 194, 196, 201, -1, -1, -1, -1, -1, -1, 61, 10, 13, 4, 13, 64, 71, 81, 97, 101, 135, 136, 137, 145,
         146, 193, 194, 196, 197, 201, -1, -1, -1, 65, 10, 199, 12, 13, 64, 80, 97, 136, 137, 146, 160, 192, 194,
         196, 199, 201, -1, -1, -1, -1, -1, -1, 67, 10, 10, 10, 4, 13, 64, 71, 81, 82, 97, 147, 160, 192, 194, 196,
         200, -1, -1, -1, -1, -1, -1, 69, 10, 200, 1, 10, 64, 81, 82, 85, 98, 128, 136, 137, 146, 160, 194, 196, 197,
         200, 201, -1, -1, -1};
   /**
    * Records of 22 ints each, with unused trailing slots set to -1.
    */
   static int[] secondaryTable = new int[]{2, 0, 0, 13, 70, 80, 82, 86, 97, 100, 101, 136, 144, 145, 148, 162, 163, 192, 196, -1, -1, -1, 6,
         6, 5, 6, 10, 64, 70, 71, 80, 82, 98, 101, 148, 194, 201, -1, -1, -1, -1, -1, -1, -1, 9, 81, 6, 9, 13, 81,
         97, 100, 101, 148, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 14, 100, 13, 98, 100, 148, 194, 197, -1,
         -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 16, 66, 5, 9, 13, 66, 72, 80, 83, 97, 100, 101, 136,
         144, 148, 160, 192, 194, 197, -1, -1, -1, 19, 66, 5, 9, 13, 66, 72, 80, 83, 97, 100, 101, 136, 144, 148,
         160, 192, 194, 197, -1, -1, -1, 29, 132, 4, 13, 64, 81, 101, 132, 134, 136, 137, 148, 162, 194, 196, 197,
         -1, -1, -1, -1, -1, -1, 30, 81, 4, 13, 64, 81, 101, 132, 134, 136, 137, 148, 162, 194, 196, 197, -1, -1, -1,
         -1, -1, -1, 32, 136, 4, 9, 13, 64, 80, 97, 100, 136, 148, 160, 194, 198, 201, -1, -1, -1, -1, -1, -1, -1,
         33, 101, 1, 13, 12, 12, 80, 97, 100, 101, 135, 136, 148, 162, 194, -1, -1, -1, -1, -1, -1, -1};

   static void setPhase(int phase) {
      MainCanvas.phase = phase;
   }

   /**
    * Replaces whatever was in target[layerIndex] with a new Layer built from the page's data.
    */
   static void loadPage(int pageIndex, Layer[] target, int layerIndex, boolean transparent, boolean alphaBlend, int framesX, boolean option) {
      byte[] data = GLoftMMN.getData(pageIndex);
      target[layerIndex] = new Layer();
      target[layerIndex].load(data, 0, framesX, option);
      if(transparent) {
         target[layerIndex].setArea(0, 0, -1, -1, 0);
      }

      // prepare() runs only on transparent layers, after their setArea call.
      if(transparent && alphaBlend) {
         target[layerIndex].prepare();
      }

      // A frameSize of zero or less keeps whatever load() set.
      if(framesX > 0) {
         target[layerIndex].frameSize = framesX;
      }

   }

   // Blacks out the screen in proportion to progress (0..500); returns true once complete
   private static boolean drawGauge(int start, int direction) {
      graphics.setClip(0, 0, 130, 130);
      graphics.setColor(0);
      // Clamping keeps the filled width at 130 or less.
      if(start > 500) {
         start = 500;
      }

      // Progress as a fraction of 256; for example, 250 gives 128, which fills 130*128>>8 = 65 px.
      int percent = (start << 8) / 500;
      graphics.fillRect(0, 0, 130 * percent >> 8, 130);
      int half;
      if(direction == 0) {
         graphics.fillRect(0, 0, 130 * percent >> 8, 130);
      } else if(direction == 1) {
         // Width of the part not yet covered; at percent 128 this is 65, so it fills x 65..129.
         half = 130 - (130 * percent >> 8);
         graphics.fillRect(130 - half, 0, half, 130);
      }

      if(start >= 500) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * The count passed in must leave room for the back row: count+1 must be 16 or less when
    * addBackOption is set.
    */
   private static void resetMenu(int count, int defaultSelection, boolean addBackOption) {
      if(addBackOption) {
         ++count;
      }

      menuScroll = 0;
      cursor2[1] = count;
      cursor2[0] = defaultSelection;

      for(int i = 0; i < count; ++i) {
         // Each row starts with text id 226, no icon and no suffix until the caller overwrites it.
         itemIds[i] = 226;
         iconIds[i] = -1;
         menuLabels[i] = null;
      }

      if(addBackOption) {
         // The back row is always the last row.
         itemIds[count - 1] = 0;
         iconIds[count - 1] = 21;
      }

      cursor2[4] = -1;
      cursor2[5] = -1;
   }

   /**
    * Box width fits the widest of the title, the subtitle (when shown) and the row labels; only
    * rows menuScroll..menuScroll+frameSkip-1 are drawn.
    */
   private static void drawMenu(Graphics g, boolean titleOnly, boolean centerContent) {
      g.setClip(0, 0, 130, 130);
      int maxWidth = 0;

      // measure() leaves the text's width in Layer.textWidth
      for(int i = 0; i < cursor2[1]; ++i) {
         // Rows with negative text ids are left out of the width measurement.
         if(itemIds[i] >= 0) {
            String label = GLoftMMN.getText(itemIds[i]);
            if(menuLabels[i] != null) {
               label = (new StringBuffer()).append(label).append(menuLabels[i]).toString();
            }

            textRenderer.measure(label);
            if(Layer.textWidth > maxWidth) {
               maxWidth = Layer.textWidth;
            }
         }
      }

      if(!titleOnly) {
         textRenderer.measure(GLoftMMN.getText(cursor2[3]));
         if(Layer.textWidth > maxWidth) {
            maxWidth = Layer.textWidth;
         }
      }

      textRenderer.measure(GLoftMMN.getText(cursor2[2]));
      if(Layer.textWidth > maxWidth) {
         maxWidth = Layer.textWidth;
      }

      // Rows are 1.75 text heights tall; for example, a text height of 8 gives 14.
      int itemHeight = Layer.textHeight * 7 / 4;
      int contentHeight;
      // For example, with 6 rows, 4 visible and a row height of 14: 56, plus 10 for the arrows,
      // gives 66.
      if(frameSkip > cursor2[1]) {
         contentHeight = cursor2[1] * itemHeight;
      } else {
         contentHeight = frameSkip * itemHeight;
      }

      // room for the scroll arrows
      if(frameSkip < cursor2[1]) {
         contentHeight += 10;
      }

      // Adds the 10 px title band, the 9 px subtitle band and a 1 px border; 66 becomes 86.
      int frameHeight = contentHeight + 10 + 9 + 1;
      // Covers the 1 px border and the 11 px text indent on the left, with matching space on the
      // right.
      int frameWidth = maxWidth + 24;
      int frameX = 0 + (130 - frameWidth) / 2;
      // Centred on the 130 px screen, then raised 8 px.
      int frameY = (130 - frameHeight) / 2 - 8;
      // Anchors the box to anchor 10 of actors2[7], with its right edge 2 px past the anchor x.
      if(centerContent) {
         int[] coordinates = actors2[7].getAnchor(10);
         frameY = coordinates[1];
         frameX = coordinates[0] - frameWidth + 2;
      }

      if(!titleOnly) {
         FrameSet.drawBox(g, frameX, frameY, frameWidth, frameHeight, 16758678, 16777215, 0);
      }

      int regionWidth = frameWidth - 2;
      g.setColor(16777215);
      if(titleOnly) {
         FrameSet.drawBox(g, frameX, frameY, regionWidth + 1, 10, 16777215, 16777215, 0);
      } else {
         g.fillRect(frameX + 1, frameY + 1, regionWidth, 10);
      }

      // Anchor 17 is Graphics.HCENTER|TOP.
      textRenderer.drawText(g, GLoftMMN.getText(cursor2[2]), frameX + regionWidth / 2, frameY + 1, 17, 1);
      if(!titleOnly) {
         g.setColor(13083291);
         g.fillRect(frameX + 1, frameY + 10, regionWidth, 9);
         textRenderer.drawText(g, GLoftMMN.getText(cursor2[3]), frameX + regionWidth / 2, frameY + 10 + 1, 17, 0);
         int i;
         if(frameSkip < cursor2[1]) {
            // up arrow, highlighted when there are items above
            if(menuScroll > 0) {
               g.setColor(16711680);
            } else {
               g.setColor(13083291);
            }

            int arrowX = frameX + regionWidth / 2;
            int arrowY = frameY + 10 + 9 + 1;

            // Rows 1, 3 and 5 px wide, each one row lower and 1 px further left, form a small
            // triangle.
            for(i = 0; i < 5; i += 2) {
               g.drawLine(arrowX, arrowY, arrowX + i, arrowY++);
               arrowX--;
            }

            // down arrow, highlighted when there are items below
            if(menuScroll + frameSkip < cursor2[1]) {
               g.setColor(16711680);
            } else {
               g.setColor(13083291);
            }

            arrowX = frameX + regionWidth / 2;
            arrowY = frameY + frameHeight - 3;

            for(i = 0; i < 5; i += 2) {
               g.drawLine(arrowX, arrowY, arrowX + i, arrowY--);
               arrowX--;
            }
         }

         if(frameSkip < cursor2[1]) {
            // Pushes the rows down by half of the 10 px reserved for the arrows, clearing the up
            // arrow.
            frameY += 5;
         }

         g.setColor(16768665);
         // The highlight colour alternates, using the second colour for 6 of every 8 ticks.
         if(animTick % 8 < 6) {
            g.setColor(16775323);
         }

         // Drawn relative to menuScroll, so cursor2[0] must lie inside the visible window or the
         // bar lands outside the list.
         g.fillRect(frameX + 1, frameY + 10 + 9 + (cursor2[0] - menuScroll) * itemHeight, regionWidth, itemHeight);
         int lastVisible = menuScroll + frameSkip;
         if(lastVisible > cursor2[1]) {
            lastVisible = cursor2[1];
         }

         for(i = menuScroll; i < lastVisible; ++i) {
            int itemY = frameY + 10 + 9 + (i - menuScroll) * itemHeight;
            String itemLabel = GLoftMMN.getText(itemIds[i]);
            if(menuLabels[i] != null) {
               itemLabel = (new StringBuffer()).append(itemLabel).append(menuLabels[i]).toString();
            }

            // Anchor 20 is TOP|LEFT; the label moves a further 12 px right when the row has an
            // icon.
            textRenderer.drawText(g, itemLabel, frameX + 1 + 11 + (iconIds[i] != -1?12:0), itemY + 1, 20, 1);
            // icon 26 blinks
            if(iconIds[i] != -1 && (iconIds[i] != 26 || frameTime % 4L < 2L)) {
               layerArray[1].drawFrame(g, iconIds[i], 0, frameX + 1, itemY - 2, 0, 0, 0);
            }
         }

      }
   }

}
