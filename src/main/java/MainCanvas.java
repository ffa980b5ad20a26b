/*
 * Drives a full-screen game canvas: run() repaints about every 66 ms and waits until paint() has
 * finished, and each paint runs drawState(), a switch on gameState that draws the current screen
 * and moves it on. Screens include loading, title, main menu, options, help, about, quit
 * confirmation, the look editor, the city, messages, the in-game menu and save confirmation. Key
 * callbacks write keyEvents, and updateKeyStates() copies it into keyStates once per frame after
 * drawing, so every screen reads the same snapshot. Menus share the menu array with itemIds,
 * iconIds and menuLabels, filled by resetMenu() and the open methods and drawn by drawMenu().
 * Settings and the saved game live in two record stores, read and written by syncSettings() and
 * syncGame().
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MainCanvas extends Canvas implements Runnable {
   static byte[][] dataBlocks;
   static byte[][][] tileData;
   static byte[] animIndex;
   static int[] rangeTable = new int[]{0, 25, -1, 1, 25, 35, -1, 1, 35, 40, -1, 2, 40, 100, -1, 2, 50, 100, 100, 2};
   /**
    * Written as is into bytes 1396..1647 of the game record.
    */
   static byte[] progressBytes = new byte[252];
   /**
    * Written as is into bytes 1648..1711 of the game record.
    */
   static byte[] unlockBytes = new byte[]{22, 16, 0, 0, 7, 2, 1, 3, 1, 0, 2, 5, -1, -1, -1, -1, -1, -1, -1, 0, 0, 4, 0, 6, 3, -1, -1, -1, -1, 18, 24, 6, 0, 8, 16, 4, 4, 1, 2, 5, 2, 1, 7, 1, 7, 7, 7, 1, -1, 0, 1, 5, 6, 5, 7, 6, 4, 4, 4, -1, -1, -1, -1, -1};
   static short[] shortBuffer;
   /**
    * Selects the branch drawState() runs; run() keeps looping only while it is 0 or more, so
    * stop() setting -1 ends the game.
    */
   static int gameState;
   /**
    * Choice in the yes/no dialog: 1 is the left button, which the left key selects, and 0 the
    * right one.
    */
   static int selectedOption;
   /**
    * Both flags are set by showNotify() and cleared at the end of every renderFrame(), so they
    * hold for exactly one frame after the canvas comes back.
    */
   static boolean needsRedraw;
   static boolean justShown;
   static byte selection = -1;
   static Sprite[] sprites;
   static Layer[] layerList;
   static Layer[][] layerTable;
   static byte[][] pageData;
   static byte[][] levelData2;
   static Actor[] actorList;
   static Sprite[] overlayList;
   static Layer[] layerArray;
   static Sprite[] uiSprites;
   static byte mode;
   static byte prevMode;
   static byte command;
   static byte lastAction;
   /**
    * Command to hand on as lastAction once the view reaches focusX/focusY; -1 when nothing waits.
    */
   static byte pendingCommand = -1;
   static byte selectedItem;
   static int optionCount;
   static int scrollY;
   static byte[] cursor = new byte[]{-1, -1, -1};
   /**
    * Map coordinates of the zone the view is gliding to or has reached; -1 when there is none.
    */
   static int focusX = -1;
   static int focusY = -1;
   static int progressLevel = 0;
   static int targetIndex = -1;
   static boolean firstRun = true;
   /**
    * Advanced once per drawState(); drawMenu() uses it to flicker the highlight bar.
    */
   static int animTick;
   /**
    * Milliseconds into the title fade; 0 means no fade has started, and the first released key
    * sets it to 1.
    */
   static int fadeTime;
   /**
    * One Layer does all text measuring and drawing; measure() reports through the static
    * Layer.textWidth and Layer.textHeight.
    */
   static Layer textRenderer;
   static int[] counters = new int[]{-1, -1, 1, 0, 0, 0, 0};
   static boolean dirty = false;
   static boolean loaded = false;
   static Image backImage;
   /**
    * Per menu row: itemIds holds the label's string id (226 after resetMenu), iconIds a frame of
    * layerArray[1] or -1, menuLabels an optional suffix appended to the label.
    */
   static int[] itemIds = new int[16];
   static int[] iconIds = new int[16];
   static String[] menuLabels = new String[16];
   /**
    * menu[0] is the selected row, menu[1] the row count, menu[2] the title string id and menu[3]
    * the subtitle string id; resetMenu sets menu[4] and menu[5] to -1.
    */
   static int[] menu = new int[6];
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
   static byte settings;
   static byte difficulty = 2;
   static boolean actionPending;
   static byte[] levelData = new byte[]{12, 11, 1, 18, 11, 1, 11, 10, 1, 11, 11, 1, 11, 9, 1, 11, 6, 5, 11, 7, 5, 11, 8, 4, 28, 9, 1, 28, 6, 5, 28, 7, 5, 28, 8, 4, 30, 9, 1, 30, 10, 1, 30, 6, 5, 30, 7, 5, 30, 8, 4, 31, 9, 1, 31, 6, 5, 31, 7, 5, 31, 8, 4, 6, 11, 1, 25, 1, 1, 25, 2, 1, 23, 3, 4, 23, 5, 4, 14, 4, 1, 14, 9, 1, 19, 4, 1};
   static boolean busyFlag;
   static boolean exitRequested2;
   static boolean exitRequested3;
   /**
    * menuScroll is the first row drawn, and menuVisibleRows how many rows fit at once before the
    * scroll arrows appear.
    */
   private static int menuScroll;
   private static int menuVisibleRows = 4;
   /**
    * The packed settings byte: bit 0 sound, bit 1 vibration, bits 2 and 3 difficulty.
    */
   static final byte[] settingsBuffer = new byte[1];
   /**
    * Created on the first syncGame() call and reused for every read and write of the 3172-byte
    * record.
    */
   static byte[] saveBuffer = null;
   public static boolean dialogOpen;
   public static int savedSelection;
   static byte vibration = 0;
   static Graphics graphics = null;
   private long frameStartTime;
   /**
    * Fifteen action slots each. keyEvents is changed by the key callbacks, keyStates is the
    * per-frame copy that screens read.
    */
   static byte[] keyStates;
   static byte[] keyEvents;
   static boolean paused = false;
   static boolean trackPaused = false;
   static long currentTime;
   private boolean initialized = false;
   /**
    * Counts rendered frames; drawBlinkingText() also advances it, so it moves two steps on frames
    * that call it.
    */
   static long frameCount = 0L;
   /**
    * Milliseconds since the previous rendered frame; showNotify() resets lastTickTime so time
    * spent hidden is not counted.
    */
   static long deltaTime = 0L;
   private static long lastTickTime = 0L;
   /**
    * Set by paint() so run() knows the requested repaint has happened.
    */
   private boolean frameDrawn;
   /**
    * Slot of the last key released after being held for only one update.
    */
   static int tappedAction;
   /**
    * True on the frame when the fire slot (5) is seen at 1 or -1, that is first pressed or tapped
    * and released.
    */
   static boolean actionPressed;
   static boolean gameActionKey;
   /**
    * Look-editor state: [2] is the part being edited (0 first, 1 second), [10] the chosen colour
    * entry, [11]..[14] the previewed values of player params 8, 9, 6 and 7.
    */
   static int[] menuState = new int[21];
   private static int loadStep;
   /**
    * Set to layerArray[0] during loading; its frames 1 and 2 are the corner and side decorations.
    */
   static Layer bgLayer;
   /**
    * Five images, each a 100-pixel-wide slice of data block 5.
    */
   static Image[] icons;
   static String[] messages;
   static boolean showIcons;
   static boolean confirmed;
   static String exitMessage;
   static boolean exitRequested;
   /**
    * Written as is into bytes 1712..1727 of the game record.
    */
   static byte[] slotTable = new byte[]{67, 10, 16, 66, 47, 70, 2, 0, 69, -56, 19, 66, 47, -56, 2, 70};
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
      MainCanvas.gameState = phase;
   }

   /**
    * Builds a new Layer from data block pageIndex into target[layerIndex], replacing whatever was
    * there. With transparent set, setArea() is called with the whole-area arguments, and only when
    * alphaBlend is also set does prepare() follow. A positive framesX is passed to load() and also
    * stored as frameSize.
    */
   static void loadPage(int pageIndex, Layer[] target, int layerIndex, boolean transparent, boolean alphaBlend, int framesX, boolean option) {
      byte[] data = GLoftMMN.getData(pageIndex);
      target[layerIndex] = new Layer();
      target[layerIndex].load(data, 0, framesX, option);
      if(transparent) {
         target[layerIndex].setArea(0, 0, -1, -1, 0);
      }

      if(transparent && alphaBlend) {
         target[layerIndex].prepare();
      }

      if(framesX > 0) {
         target[layerIndex].frameSize = framesX;
      }

   }

   // Blacks out the screen in proportion to progress (0..500); returns true once complete
   private static boolean drawFade(int progress, int direction) {
      graphics.setClip(0, 0, 130, 130);
      graphics.setColor(0);
      if(progress > 500) {
         progress = 500;
      }

      // Scales progress to 0..256; progress 250 gives 128, so direction 0 covers 130 * 128 >> 8 =
      // 65 columns from the left.
      int fraction = (progress << 8) / 500;
      int width;
      if(direction == 0) {
         graphics.fillRect(0, 0, 130 * fraction >> 8, 130);
      } else if(direction == 1) {
         // Width of the part not yet covered; at fraction 128 this is 65, so it fills x 65..129.
         width = 130 - (130 * fraction >> 8);
         graphics.fillRect(130 - width, 0, width, 130);
      }

      // True from 500 on; callers keep adding deltaTime to progress, so the clamp above holds the
      // full cover.
      if(progress >= 500) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Clears rows 0..count-1 to the default string id with no icon and no suffix. With
    * addBackOption one more row is added, carrying string 0 and icon 21: resetMenu(3, 0, true)
    * gives four rows, the last one this back row. menuScroll goes to 0, so defaultSelection should
    * lie in the first menuVisibleRows rows.
    */
   private static void resetMenu(int count, int defaultSelection, boolean addBackOption) {
      if(addBackOption) {
         ++count;
      }

      menuScroll = 0;
      menu[1] = count;
      menu[0] = defaultSelection;

      for(int i = 0; i < count; ++i) {
         itemIds[i] = 226;
         iconIds[i] = -1;
         menuLabels[i] = null;
      }

      if(addBackOption) {
         itemIds[count - 1] = 0;
         iconIds[count - 1] = 21;
      }

      menu[4] = -1;
      menu[5] = -1;
   }

   /**
    * Box width fits the widest of the title, the subtitle (when shown) and the row labels, each
    * with its icon's 12 px shift; only rows menuScroll..menuScroll+menuVisibleRows-1 are drawn.
    */
   private static void drawMenu(Graphics g, boolean titleOnly, boolean centerContent) {
      g.setClip(0, 0, 130, 130);
      int maxWidth = 0;

      // measure() leaves the text's width in Layer.textWidth
      for(int i = 0; i < menu[1]; ++i) {
         if(itemIds[i] >= 0) {
            String label = GLoftMMN.getString(itemIds[i]);
            if(menuLabels[i] != null) {
               label = (new StringBuffer()).append(label).append(menuLabels[i]).toString();
            }

            textRenderer.measure(label);
            int rowWidth = Layer.textWidth + (iconIds[i] != -1?12:0);
            if(rowWidth > maxWidth) {
               maxWidth = rowWidth;
            }
         }
      }

      if(!titleOnly) {
         textRenderer.measure(GLoftMMN.getString(menu[3]));
         if(Layer.textWidth > maxWidth) {
            maxWidth = Layer.textWidth;
         }
      }

      textRenderer.measure(GLoftMMN.getString(menu[2]));
      if(Layer.textWidth > maxWidth) {
         maxWidth = Layer.textWidth;
      }

      // Rows are 7/4 of a text line; a textHeight of 8 gives rows of 14 pixels.
      int itemHeight = Layer.textHeight * 7 / 4;
      int contentHeight;
      if(menuVisibleRows > menu[1]) {
         contentHeight = menu[1] * itemHeight;
      } else {
         contentHeight = menuVisibleRows * itemHeight;
      }

      // room for the scroll arrows
      if(menuVisibleRows < menu[1]) {
         contentHeight += 10;
      }

      // Content plus a 10-pixel title band, a 9-pixel subtitle band and 1 pixel. Three rows of 14
      // give 42 + 20 = 62; six rows with four visible give 56 + 10 + 20 = 86.
      int frameHeight = contentHeight + 10 + 9 + 1;
      // 24 pixels of width pay for the 12-pixel left margin before the labels and the space around
      // them.
      int frameWidth = maxWidth + 24;
      int frameX = (130 - frameWidth) / 2;
      // Centred on the 130-pixel screen, then raised 8 pixels.
      int frameY = (130 - frameHeight) / 2 - 8;
      // Anchors the box to the right centre of uiSprites[7], with its right edge 2 px past it.
      if(centerContent) {
         int[] coordinates = uiSprites[7].getAnchor(Graphics.VCENTER | Graphics.RIGHT);
         frameY = coordinates[1];
         frameX = coordinates[0] - frameWidth + 2;
      }

      // With titleOnly the outer box, subtitle and rows are skipped and only the title band is
      // drawn.
      if(!titleOnly) {
         Actor.drawBox(g, frameX, frameY, frameWidth, frameHeight, 16758678, 16777215, 0);
      }

      int regionWidth = frameWidth - 2;
      g.setColor(16777215);
      if(titleOnly) {
         Actor.drawBox(g, frameX, frameY, regionWidth + 1, 10, 16777215, 16777215, 0);
      } else {
         g.fillRect(frameX + 1, frameY + 1, regionWidth, 10);
      }

      textRenderer.drawString(g, GLoftMMN.getString(menu[2]), frameX + regionWidth / 2, frameY + 1, Graphics.TOP | Graphics.HCENTER, 1);
      if(!titleOnly) {
         g.setColor(13083291);
         g.fillRect(frameX + 1, frameY + 10, regionWidth, 9);
         textRenderer.drawString(g, GLoftMMN.getString(menu[3]), frameX + regionWidth / 2, frameY + 10 + 1, Graphics.TOP | Graphics.HCENTER, 0);
         int i;
         if(menuVisibleRows < menu[1]) {
            // up arrow, highlighted when there are items above
            if(menuScroll > 0) {
               g.setColor(16711680);
            } else {
               g.setColor(13083291);
            }

            int arrowX = frameX + regionWidth / 2;
            int arrowY = frameY + 10 + 9 + 1;

            for(i = 0; i < 5; i += 2) {
               g.drawLine(arrowX, arrowY, arrowX + i, arrowY++);
               arrowX--;
            }

            // down arrow, highlighted when there are items below
            if(menuScroll + menuVisibleRows < menu[1]) {
               g.setColor(16711680);
            } else {
               g.setColor(13083291);
            }

            arrowX = frameX + regionWidth / 2;
            arrowY = frameY + frameHeight - 3;

            // The same triangle built upwards from the bottom edge, so it points down.
            for(i = 0; i < 5; i += 2) {
               g.drawLine(arrowX, arrowY, arrowX + i, arrowY--);
               arrowX--;
            }
         }

         if(menuVisibleRows < menu[1]) {
            // Pushes the rows down by half of the 10 pixels reserved for the arrows, clear of the
            // top arrow.
            frameY += 5;
         }

         g.setColor(16768665);
         // The bar shows one colour for 6 of every 8 ticks and the other for 2.
         if(animTick % 8 < 6) {
            g.setColor(16775323);
         }

         // Drawn relative to menuScroll, so menu[0] must lie inside the visible window or the
         // bar lands outside the list.
         g.fillRect(frameX + 1, frameY + 10 + 9 + (menu[0] - menuScroll) * itemHeight, regionWidth, itemHeight);
         // Draws at most menuVisibleRows rows, fewer when the list ends first.
         int lastVisible = menuScroll + menuVisibleRows;
         if(lastVisible > menu[1]) {
            lastVisible = menu[1];
         }

         for(i = menuScroll; i < lastVisible; ++i) {
            int itemY = frameY + 10 + 9 + (i - menuScroll) * itemHeight;
            String itemLabel = GLoftMMN.getString(itemIds[i]);
            if(menuLabels[i] != null) {
               itemLabel = (new StringBuffer()).append(itemLabel).append(menuLabels[i]).toString();
            }

            // The label moves a further 12 px right when the row has an icon.
            textRenderer.drawString(g, itemLabel, frameX + 1 + 11 + (iconIds[i] != -1?12:0), itemY + 1, Graphics.TOP | Graphics.LEFT, 1);
            // icon 26 blinks
            if(iconIds[i] != -1 && (iconIds[i] != 26 || frameCount % 4L < 2L)) {
               layerArray[1].drawFrame(g, iconIds[i], 0, frameX + 1, itemY - 2, 0, 0, 0);
            }
         }

      }
   }

    // Moves the menu cursor up or down, wrapping around and keeping the visible window in range.
    private static void updateMenuSelection(boolean confirm) {
        if (confirm && actionPressed && menu[4] == -1) selectedItem = (byte) menu[5];
        // Keys act on the frame they are seen released (negative in keyStates). Up from row 0
        // wraps to the last row: with 6 rows and 4 visible, menu[0] becomes 5 and menuScroll 2,
        // showing rows 2..5.
        if (keyStates[1] < 0) {
            if (menu[0] > 0) {
                menu[0]--;
                // Scrolls back one row only when the cursor has left the top of the window.
                menuScroll -= menu[0] >= menuScroll ? 0 : 1;
            } else {
                menu[0] = menu[1] - 1;
                menuScroll = menu[1] - menuVisibleRows;
                if (menuScroll < 0) menuScroll = 0;
            }
        }
        if (keyStates[2] < 0) {
            if (menu[0] < menu[1] - 1) {
                menu[0]++;
                // Moving from row 3 to 4 with menuScroll 0 and four visible rows makes 4 >= 0 + 4,
                // so the window scrolls by one; the return skips the wrap below.
                menuScroll += menu[0] >= menuScroll + menuVisibleRows ? 1 : 0;
                return;
            }
            // Down from the last row wraps to the top of the list.
            menu[0] = 0;
            menuScroll = 0;
        }
    }

    /**
     * Big-endian: the high byte goes first.
     */
    private static void writeShort(short value, byte buffer[], int offset) {
        buffer[offset] = (byte) (value >>> 8);
        buffer[offset + 1] = (byte) (value & 0xff);
    }

    /**
     * Big-endian, most significant byte at offset.
     */
    private static void writeInt(int value, byte buffer[], int offset) {
        buffer[offset] = (byte) (value >>> 24);
        buffer[offset + 1] = (byte) (value >>> 16);
        buffer[offset + 2] = (byte) (value >>> 8);
        buffer[offset + 3] = (byte) (value & 0xff);
    }

    static int readInt(byte buffer[], int i) {
        // Each byte is masked to 0..255 before shifting so a negative byte does not smear ones
        // into the higher bits; bytes FF 00 00 01 read back as 0xFF000001.
        return (buffer[i] & 0xff) << 24 | (buffer[i + 1] & 0xff) << 16 | (buffer[i + 2] & 0xff) << 8 | (buffer[i + 3] & 0xff);
    }

    /**
     * Big-endian, eight bytes from offset.
     */
    private static void writeLong(long value, byte buffer[], int offset) {
        buffer[offset] = (byte) (value >>> 56);
        buffer[offset + 1] = (byte) (value >>> 48);
        buffer[offset + 2] = (byte) (value >>> 40);
        buffer[offset + 3] = (byte) (value >>> 32);
        buffer[offset + 4] = (byte) (value >>> 24);
        buffer[offset + 5] = (byte) (value >>> 16);
        buffer[offset + 6] = (byte) (value >>> 8);
        buffer[offset + 7] = (byte) (value & 255L);
    }

    static long readLong(byte buffer[], int i) {
        // Each byte is widened to long before shifting, since an int shift of 56 or 48 would lose
        // the upper bytes.
        return (long) (buffer[i + 0] & 0xff) << 56 | (long) (buffer[i + 1] & 0xff) << 48 | (long) (buffer[i + 2] & 0xff) << 40 | (long) (buffer[i + 3] & 0xff) << 32 | (long) (buffer[i + 4] & 0xff) << 24 | (long) (buffer[i + 5] & 0xff) << 16 | (long) (buffer[i + 6] & 0xff) << 8 | (long) (buffer[i + 7] & 0xff);
    }

    // Writes or reads the one-byte settings record.
    private static boolean syncSettings(boolean write, boolean checkOnly) {
        RecordStore recordstore = null;
        RecordEnumeration recordenumeration = null;
        try {
            recordstore = RecordStore.openRecordStore((new StringBuffer()).append("MiamiNights").append(1).toString(), true);
            recordenumeration = recordstore.enumerateRecords(null, null, false);
            if (!checkOnly && write) {
                settingsBuffer[0] = settings;
                if (recordenumeration.hasNextElement()) {
                    recordstore.setRecord(recordenumeration.nextRecordId(), settingsBuffer, 0, settingsBuffer.length);
                } else {
                    recordstore.addRecord(settingsBuffer, 0, settingsBuffer.length);
                }
                return true;
            }
            try {
                // nextRecordId() throws InvalidRecordIDException when the enumeration has no
                // record, which the inner catch turns into false.
                byte record[] = recordstore.getRecord(recordenumeration.nextRecordId());
                if (record.length < 1) return false;
                System.arraycopy(record, 0, settingsBuffer, 0, record.length);
                settings = settingsBuffer[0];
                if (!checkOnly) return true;
            } catch (InvalidRecordIDException invalidrecordidexception) {
                recordenumeration.reset();
                return false;
            }
        } catch (Exception exception) {
            return false;
        } finally {
            if (recordenumeration != null) recordenumeration.destroy();
            if (recordstore != null) try {
                recordstore.closeRecordStore();
            } catch (RecordStoreException recordstoreexception) {
            }
        }
        return true;
    }

    // Writes or reads the saved game record (3172 bytes).
    private static boolean syncGame(boolean write, boolean checkOnly, boolean headerOnly) {
        RecordStore recordstore = null;
        RecordEnumeration recordenumeration = null;
        try {
            if (saveBuffer == null) saveBuffer = new byte[3172];
            recordstore = RecordStore.openRecordStore((new StringBuffer()).append("MiamiNights").append(0).toString(), true);
            recordenumeration = recordstore.enumerateRecords(null, null, false);
            if (!checkOnly && write) {
                Actor player = actorList[0];
                saveBuffer[0] = vibration;
                saveBuffer[1] = difficulty;
                // Layout: 0 vibration, 1 difficulty, then the player's first Actor.statCount stats
                // from 2, with the position at 49 and 53, stats[35] at 57, progressLevel at 61 and
                // the world time at 62..69.
                for (int i = 0; i < Actor.statCount; i++) saveBuffer[2 + i] = (byte) player.stats[i];

                writeInt(player.position[0], saveBuffer, 49);
                writeInt(player.position[1], saveBuffer, 53);
                writeInt(player.stats[35], saveBuffer, 57);
                saveBuffer[61] = (byte) progressLevel;
                writeLong(World.worldTime, saveBuffer, 62);
                // World bytes at 70..101 and zone bytes at 102..117, followed by the 39 entry
                // levels at 118, values at 157 and flags at 196 as 0 or 1.
                for (int i = 0; i < 32; i++) saveBuffer[70 + i] = World.worldBytes[i];

                for (int i = 0; i < 16; i++) saveBuffer[102 + i] = World.zoneBytes[i];

                for (int i = 0; i < 39; i++) {
                    saveBuffer[118 + i] = Actor.entryLevels[i];
                    saveBuffer[157 + i] = Actor.entryValues[i];
                }

                for (int i = 0; i < 39; i++) saveBuffer[196 + i] = Actor.entryFlags[i] ? (byte) 1 : (byte) 0;

                // Sixteen longs at 235..362, then 46 shorts at 363..454, each cast to short first.
                for (int i = 0; i < 16; i++) writeLong(Actor.longValues[i], saveBuffer, 235 + i * 8);

                for (int i = 0; i < 46; i++) writeShort((short) Actor.shortValues[i], saveBuffer, 363 + i * 2);

                for (int i = 0; i < player.extraBytes.length; i++) saveBuffer[455 + i] = player.extraBytes[i];

                // Up to 64 timers of 8 bytes at 495..1006; slots past World.timers.length keep
                // whatever saveBuffer held before.
                for (int i = 0; i < 64; i++) {
                    if (i < World.timers.length) writeLong(World.timers[i], saveBuffer, 495 + i * 8);
                }

                for (int i = 0; i < 16; i++) saveBuffer[1007 + i] = (byte) Actor.counters[i];

                for (int i = 0; i < 168; i++) saveBuffer[1023 + i] = (byte) Actor.gridValues[i];

                writeInt(Actor.savedNumber, saveBuffer, 1191);
                for (int i = 0; i < 200; i++) {
                    // Characters are cast to byte, so only their low 8 bits are kept; unused
                    // places up to 200 are zero.
                    if (i < Actor.savedText.length()) saveBuffer[1195 + i] = (byte) Actor.savedText.charAt(i);
                    else saveBuffer[1195 + i] = 0;
                }

                saveBuffer[1395] = Actor.savedByte;
                for (int i = 0; i < 252; i++) saveBuffer[1396 + i] = progressBytes[i];

                for (int i = 0; i < 64; i++) saveBuffer[1648 + i] = unlockBytes[i];

                for (int i = 0; i < 16; i++) saveBuffer[1712 + i] = slotTable[i];

                for (int i = 0; i < 10; i++) {
                    // The name takes 10 bytes at 1728, and unused places are filled with -127.
                    if (i < playerName.length()) saveBuffer[1728 + i] = (byte) playerName.charAt(i);
                    else saveBuffer[1728 + i] = -127;
                }

                // Each active actor takes an 89-byte block; at most 16 fit.
                int saved = 0;
                for (int i = 1; i < actorList.length; i++) {
                    Actor actor = actorList[i];
                    // The block offset counts only actors already written, so skipped actors leave
                    // no gaps: the third one written starts at 1738 + 2 * 89 = 1916.
                    int offset = 1738 + saved * 89;
                    if (actor == null || actor.state == null) continue;
                    // A 17th active actor makes the call fail before anything is stored.
                    if (saved >= 16) return false;
                    // Block layout: 0 actor index, 1..6 firstSet, 7..12 secondSet, 13..18
                    // thirdSet, 19..64 stats, 65..85 attributes, 86..88 state.
                    saveBuffer[offset + 0] = (byte) i;
                    if (actor.firstSet != null) {
                        for (int j = 0; j < 6; j++) if (j < actor.firstSet.length) saveBuffer[offset + 1 + j] = actor.firstSet[j];

                    }
                    if (actor.secondSet != null) {
                        for (int j = 0; j < 6; j++) if (j < actor.secondSet.length) saveBuffer[offset + 7 + j] = actor.secondSet[j];

                    }
                    if (actor.thirdSet != null) {
                        for (int j = 0; j < 6; j++) if (j < actor.thirdSet.length) saveBuffer[offset + 13 + j] = actor.thirdSet[j];

                    }
                    for (int j = 0; j < 46; j++) {
                        saveBuffer[offset + 19 + j] = (byte) actor.stats[j];
                        // createActors() gives resident i stats[1] = 402 + i. For i = 3, 405 is
                        // cast to the byte -107, and -107 - 402 = -509 is cast back to 3, so the
                        // byte holds the index.
                        if (j == 1) saveBuffer[offset + 19 + j] -= 402;
                    }

                    for (int j = 0; j < 21; j++) saveBuffer[offset + 65 + j] = actor.attributes[j];

                    for (int j = 0; j < 3; j++) saveBuffer[offset + 86 + j] = actor.state[j];

                    saved++;
                }

                if (recordenumeration.hasNextElement()) {
                    recordstore.setRecord(recordenumeration.nextRecordId(), saveBuffer, 0, saveBuffer.length);
                } else {
                    recordstore.addRecord(saveBuffer, 0, saveBuffer.length);
                }
                return true;
            }
            try {
                byte record[] = recordstore.getRecord(recordenumeration.nextRecordId());
                if (record.length < 3172) return false;
                System.arraycopy(record, 0, saveBuffer, 0, record.length);
                // The main menu uses this path only to learn whether a full-size save exists.
                if (checkOnly) return true;
                vibration = saveBuffer[0];
                difficulty = saveBuffer[1];
                if (!headerOnly) {
                    progressLevel = saveBuffer[61];
                    World.restored = true;
                    return true;
                }
            } catch (InvalidRecordIDException invalidrecordidexception) {
                recordenumeration.reset();
                return false;
            }
        } catch (Exception exception) {
            return false;
        } finally {
            if (recordenumeration != null) recordenumeration.destroy();
            if (recordstore != null) try {
                recordstore.closeRecordStore();
            } catch (RecordStoreException recordstoreexception) {
            }
        }
        return true;
    }

    private static void drawConfirmDialog(Graphics g) {
        // In state 16 a black strip is also filled at y 138..147, below the 130-pixel area drawn
        // elsewhere.
        if (gameState == 16) {
            g.setColor(0);
            g.fillRect(0, 138, 130, 10);
        }
        Actor.drawBox(g, 2, 40, 125, 48, 0xFFFFFF, 0, 0);
        g.setColor(0x486FC);
        g.fillRect(3, 41, 123, 8);
        g.setColor(0xFFFFFF);
        // On the first frame after the canvas is shown again, the dialog falls back to option 0.
        if (justShown) selectedOption = 0;
        // The highlight colour goes to the left button when 1 is chosen and to the right one when
        // 0 is chosen.
        if (selectedOption == 1) g.setColor(0x486FC);
        g.fillRect(3, 78, 61, 9);
        if (selectedOption == 0) g.setColor(0x486FC);
        else g.setColor(0xFFFFFF);
        g.fillRect(65, 78, 61, 9);
        g.setColor(0);
        g.fillRect(2, 49, 125, 1);
        int titleId = 835, yesId = 276, noId = 275;
        // The quit (6) and save (23) dialogs use a different title and button strings from the
        // zone questions.
        if (6 == gameState || gameState == 23) {
            titleId = 41;
            yesId = 13;
            noId = 14;
        }
        textRenderer.drawString(g, GLoftMMN.getString(titleId), 65, 41, Graphics.TOP | Graphics.HCENTER, 0);
        if (Actor.dialogText != null) {
            String s = Actor.wrapText(Actor.dialogText, 116);
            // Questions longer than three lines, as counted by askZone(), are drawn in style 0.
            if (Actor.dialogLength > 3) textRenderer.setStyle(0);
            textRenderer.drawString(g, s, 65, 50, Graphics.TOP | Graphics.HCENTER, 1);
            textRenderer.resetStyle();
        }
        textRenderer.drawString(g, GLoftMMN.getString(yesId), 9, 79, Graphics.TOP | Graphics.LEFT, 1 - selectedOption);
        textRenderer.drawString(g, GLoftMMN.getString(noId), 120, 79, Graphics.TOP | Graphics.RIGHT, selectedOption);
        int cursorX = 6;
        // The blinking cursor, shown 8 of every 12 frames, sits at the right edge for choice 0 and
        // at the left for 1.
        if (selectedOption == 0) cursorX = 122;
        if (frameCount % 12L < 8L) uiSprites[5].animation.drawFrame(g, 31, 0, cursorX, 77, 0, 0, 0);
        // Arrow keys are read after drawing, so a change shows on the next frame.
        if (keyStates[3] < 0) selectedOption = 1;
        if (keyStates[4] < 0) selectedOption = 0;
        // Save dialog: on fire or slot 14, yes restores selectedOption and shows
        // messages[savedSelection]. That moves the state to 9, where drawState() writes the save.
        // No only closes the dialog, and state 23 then returns to the in-game menu.
        if (gameState == 23) {
            if (actionPressed || keyStates[14] < 0) {
                if (selectedOption == 1) {
                    selectedOption = savedSelection;
                    dialogOpen = false;
                    showMessage(messages[selectedOption]);
                    return;
                } else {
                    selectedOption = savedSelection;
                    dialogOpen = false;
                    Actor.dialogText = null;
                }
            }
        } else if (actionPressed && 6 != gameState) {
            Actor.answerDialog(Actor.dialogId & 0xFF, selectedOption == 1);
            Actor.dialogText = null;
            return;
        }
    }

    private static void vibrate(int durationMs) {
        // Vibrates only when the option is on (1); any exception from the display is ignored.
        if (MainCanvas.vibration != 1) {
            return;
        }

        try {
            Display display = Display.getDisplay(GLoftMMN.instance);
            display.vibrate(durationMs);
        } catch (Exception exception) {
            return;
        }
    }

    MainCanvas() {
        // Fifteen slots cover the action numbers 0..14 that keyToAction() returns; state 0 makes
        // the first frame load everything.
        keyStates = new byte[15];
        keyEvents = new byte[15];
        setPhase(0);

    }

    public final void hideNotify() {
        // Keys are cleared so a key held or released while hidden does not act on return; a
        // playing track is paused and flagged for showNotify().
        paused = true;
        clearKeyStates();
        if (GLoftMMN.currentTrack >= 0 && GLoftMMN.isTrackPlaying(GLoftMMN.currentTrack)) {
            GLoftMMN.pauseTrack(GLoftMMN.currentTrack);
            trackPaused = true;
        }
    }

    public final void showNotify() {
        if (trackPaused) {
            trackPaused = false;
            GLoftMMN.prepareTrack(GLoftMMN.currentTrack);
            GLoftMMN.playTrack(GLoftMMN.currentTrack);
        }
        needsRedraw = true;
        MainCanvas.paused = false;
        justShown = true;
        // Without this reset the first frame after return would carry the whole hidden time in
        // deltaTime, jumping fades and World.update().
        lastTickTime = System.currentTimeMillis();
    }

    static void stop() {
        MainCanvas.gameState = -1;
    }

    public final void run() {
        // Frames run at one per 66 ms at most. While paused no repaint is asked for, but the loop
        // still paces itself. An elapsed time outside 0..999 ms, as after a clock change, skips
        // the wait. When gameState goes below 0 the loop ends and the app is destroyed.
        this.setCommandListener(null);
        this.setFullScreenMode(true);
        this.initialized = true;

        while (MainCanvas.gameState >= 0) {
            this.frameStartTime = System.currentTimeMillis();

            if (!paused) {
                this.frameDrawn = false;
                this.repaint();

                // wait until paint() has run for this frame
                while (!this.frameDrawn) {
                    Thread.yield();
                }
            }

            long elapsed = System.currentTimeMillis() - this.frameStartTime;
            if (elapsed < 1000L && elapsed >= 0L) {
                while (System.currentTimeMillis() - this.frameStartTime < 66L) {
                    Thread.yield();
                }
            }
        }

        GLoftMMN.instance.destroyApp(true);
    }

    public final void paint(Graphics graphics) {
        this.renderFrame(graphics);
        // Set even when renderFrame() returns early, so run() never waits forever for a frame.
        this.frameDrawn = true;
    }

    private void renderFrame(Graphics graphics) {
        // The system can paint before run() has set up full-screen mode; such frames draw nothing.
        if (!initialized) {
            return;
        }

        if (paused) {
            return;
        }

        currentTime = System.currentTimeMillis();
        deltaTime = currentTime - lastTickTime;
        lastTickTime = currentTime;

        frameCount++;

        try {
            MainCanvas.graphics = graphics;
            drawState();

            // After the screen is drawn, black 1-pixel columns at x 0 and x 129 cover rows 0..128.
            MainCanvas.graphics.setColor(0);
            MainCanvas.graphics.setClip(0, 0, 1, 129);
            MainCanvas.graphics.fillRect(0, 0, 1, 129);
            MainCanvas.graphics.setClip(129, 0, 1, 129);
            MainCanvas.graphics.fillRect(129, 0, 1, 129);
        } catch (Exception exception) {
            // An exception only loses the rest of this frame; the key update below still runs.
            exception.printStackTrace();
        }

        updateKeyStates();
        GLoftMMN.afterFrame();

        needsRedraw = false;
        justShown = false;
    }

    // Key state: 0 = up, positive = held frames, negative = just released
    protected final void keyPressed(int keyCode) {
        byte action = keyToAction(keyCode);
        // Repeated press events while a key is already held are ignored. A release not yet seen is
        // dropped, so the new press starts at 1; the count stops at 126 so the byte cannot
        // overflow.
        if (MainCanvas.keyEvents[action] > 0) {
            return;
        }

        if (MainCanvas.keyEvents[action] < 0) {
            MainCanvas.keyEvents[action] = 0;
        }

        if (MainCanvas.keyEvents[action] < 126) {
            MainCanvas.keyEvents[action]++;
        }
    }

    protected final void keyReleased(int keyCode) {
        byte action = keyToAction(keyCode);
        if (MainCanvas.keyEvents[action] > 0) {
            if (MainCanvas.keyEvents[action] == 1) {
                MainCanvas.tappedAction = action;
            }
            // Negating keeps the held count so the next update sees a release; a key held only one
            // frame also records its action in tappedAction.
            MainCanvas.keyEvents[action] *= -1;
        }
    }

    private byte keyToAction(int keyCode) {
        // gameActionKey ends true only when the key came through a game action.
        MainCanvas.gameActionKey = false;

        // Slots: 1 up, 2 down, 3 left, 4 right, 5 fire, 6..12 the digits 0, 1, 3, 7, 9 and the *
        // and # keys, 13 and 14 the two groups of codes below, 0 anything else.
        switch (keyCode) {
            case -1:
            case -21:
            case 21:
                return 14;

            case -4:
            case -22:
            case 22:
                return 13;

            case '5':
                return 5;

            default:
                int gameAction;
                // Codes are compared by absolute value, so a negative code such as -50 also maps
                // like the character '2' to slot 1.
                int key = Math.abs(keyCode);

                switch (key) {
                    case '#':
                        return 12;
                    case '*':
                        return 11;
                    case '0':
                        return 6;
                    case '1':
                        return 7;
                    case '2':
                        return 1;
                    case '3':
                        return 8;
                    case '4':
                        return 3;
                    case '6':
                        return 4;
                    case '7':
                        return 9;
                    case '8':
                        return 2;
                    case '9':
                        return 10;
                    default:
                        // getGameAction() can throw for codes it does not know, which maps the key
                        // to 0.
                        try {
                            if ((gameAction = this.getGameAction(keyCode)) == UP) {
                                MainCanvas.gameActionKey = true;
                                return 1;
                            }

                            if (gameAction == LEFT) {
                                MainCanvas.gameActionKey = true;
                                return 3;
                            }

                            if (gameAction == RIGHT) {
                                MainCanvas.gameActionKey = true;
                                return 4;
                            }

                            if (gameAction == DOWN) {
                                MainCanvas.gameActionKey = true;
                                return 2;
                            }

                            if (gameAction != FIRE) {
                                return 0;
                            }

                            MainCanvas.gameActionKey = true;
                            return 5;
                        } catch (Exception exception) {
                            return 0;
                        }
                }
        }
    }

    private static void updateKeyStates() {
        for (int index = 0; index < 15; index++) {
            // The snapshot is taken before advancing, so readers see this frame's state, while
            // keyEvents keeps collecting events for the next.
            keyStates[index] = keyEvents[index];

            if (index == 5) {
                actionPressed = false;
                // Pressing fire gives 1, which the snapshot shows and actionPressed reports; the
                // next update makes it 2 and actionPressed false. A tap released before the update
                // arrives as -1 and is reported as well.
                if (keyEvents[index] == 1 || keyEvents[index] == -1) {
                    actionPressed = true;
                }
            }

            if (keyEvents[index] == 0) continue;

            if (keyEvents[index] < 0) {
                // A release stays visible in keyStates for one frame and then the slot returns to
                // 0.
                keyEvents[index] = 0;
            } else if (keyEvents[index] < 126) {
                keyEvents[index]++;
                if (index >= 13) {
                    // Slots 13 and 14 are negated right after their first counted frame, so the
                    // next snapshot shows a release even while the key is held, and each press
                    // acts once.
                    keyEvents[index] *= -1;
                }
            }
        }
    }

    private static void clearKeyStates() {
        for (int index = 0; index < 15; ++index) {
            keyStates[index] = 0;
            keyEvents[index] = 0;
        }
    }

    private static void drawActor(Graphics target, int x, int y) {
        // Draws frame 86 of uiSprites[17] behind the preview, then the player sprite at x and y in
        // 8.8 fixed point with the player's image 15.
        uiSprites[17].animation.drawFrame(target, 86, 0, x, y, 0, 0, 0);
        Sprite sprite;
        (sprite = sprites[0]).x = x << 8;
        sprite.y = y << 8;
        sprite.animation.image = actorList[0].images[15];
        sprite.draw(target);
        sprite.update();
        if (sprite.isAnimationFinished()) {
            // animIndex[0] cycles through the animation ids stored after it
            animIndex[0]++;
            // animIndex starts as {0, 0, 1, 2}: after each finished animation the index steps 1,
            // 2, 0, … and plays animations 1, 2, 0 in turn.
            animIndex[0] %= animIndex.length - 1;
            sprite.setAnimation(animIndex[animIndex[0] + 1]);
        }

    }

	/**
	 * Rebuilds the player's look preview for menu row level - 1, with level 0 redrawing the
	 * current look. It changes the first part's style and entry (params 6 and 7) when menuState[2]
	 * is 0, otherwise the second part's (params 8 and 9). It records the preview in
	 * menuState[11..14] and loads the player, then restores params 6..9, so the confirmed look
	 * changes only when state 7 copies menuState back.
	 */
	private static void refreshLevel(int level)
	{
		Actor player=actorList[0];
	
		// params[0] of 3 gives size 13 and sizeClass 3.
		int size = 2 * player.params[0] + 7;
		int sizeClass = (size - 7) / 2;
		
		// Saved before any edit so they can be put back after load(); the entries are kept as
		// 0..255, so a stored -1 comes back as 255.
		int prevFirstLevel = player.params[6];
		int prevSecondLevel = player.params[8];
		int prevFirstEntry = player.params[7] & 0xff;
		int prevSecondEntry = player.params[9] & 0xff;
		
		
		if(level > 0)
		{
			if((command <= 64 ) && (command >= 62 ))
			{
				player.params[4] = (level-1);
			}
			else
			{
				if(menuState[2] == 0)
				{
					// Command 42 means the left or right key chose colour entry menuState[10];
					// otherwise Actor.findEntry() picks one for the style and the old entry is
					// kept when it returns -1.
					if(command == 42)
						player.params[7] = menuState[10];
					else 
					{
						int entry;
						if((entry = Actor.findEntry((level - 1), -1)) != -1)
						{
							player.params[7] = entry;
						}
					}
					player.params[6] = (level - 1);
				}
				else
				{
					if(command == 42)
						player.params[9] = menuState[10];
					else
					{
						int entry;
						if((entry = Actor.findEntry(-1, (level - 1))) != -1)
						{
							player.params[9] = entry;
						}
					}
					player.params[8] = (level - 1);
				}
			}
		}
		menuState[11] = player.params[8];
		menuState[12] = player.params[9] & 0xFF;
		menuState[13] = player.params[6];
		menuState[14] = player.params[7] & 0xFF;
		
		// Clears the size class's level flag and the camera, then sets frameImages to null on
		// every layer in layerTable before the player loads again.
		Actor.levelFlags[sizeClass] = 0;
		Camera.reset(0);
		int i;
		int j;
		for (i=0;i<layerTable.length;i++)
		{
			if(layerTable[i] != null)
			{
				for (j=0;j<layerTable[i].length;j++)
				{
					if(layerTable[i][j] != null)
					{
						if(layerTable[i][j].frameImages != null)
						{
							layerTable[i][j].frameImages = null;
						}
					}
				}
			}
		}
		
		player.load(size, 0, true);
		
		player.params[6] = prevFirstLevel;
		player.params[8] = prevSecondLevel;
		player.params[7] = prevFirstEntry;
		player.params[9] = prevSecondEntry;
	}
	/**
	 * Handles the view and zone focus each city frame. While gliding (command 1, outside state 18)
	 * the view moves 11 pixels toward focusX/focusY or snaps onto it when closer. Otherwise a
	 * touch, or the player's position falling in a zone, hit-tests the zones. A zone other than
	 * the current focus becomes the new focus, with pendingCommand saving the current command and
	 * lastAction 1 starting the glide.
	 */
	private static void handleTouch(Actor actor)
	{
		int xyPos[]={0,0};
		Camera.project(actor.position[0], actor.position[1], xyPos);
		short zone[] = null;
		
		if(gameState != 18 && command == 1)
		{
			int dx = focusX - Camera.viewX;
			int dy = focusY - Camera.viewY;
			int distanceSquared = dx * dx + dy * dy;
			int distance;
			distance = GLoftMMN.sqrt(distanceSquared);
			// On arrival lastAction takes the pending command, so state 8 sees lastAction 2 after
			// a glide started while walking and opens the zone's question.
			if(distance < 11)
			{
				Camera.viewX = focusX;
				Camera.viewY = focusY;
				// pendingCommand holds -1 when no command is pending. Arriving hands the pending command
				// on as lastAction and clears it.
				if(pendingCommand == -1)
				{
					lastAction = 0;
				}
				else 
				{
					lastAction = pendingCommand;
				}
				pendingCommand = -1;
				return;
			}
			else
			{
				// move the view towards the focus point by 11 pixels (8.8 fixed point)
				int dyNorm;
				int dxNorm;
				// Scales the offset to a length of 256, then 11 pixels. For dx 30 and dy 40,
				// distance 50 gives 7680 / 50 = 153, times 11 is 1683, and 1683 >> 8 = 6; likewise
				// dy moves by 8.
				dxNorm = (dx << 8)/distance;
				dyNorm = (dy << 8)/distance;
				
				dxNorm *= 11;
				dyNorm *= 11;
				Camera.viewX += dxNorm >> 8;
				Camera.viewY += dyNorm >> 8;
				return;
			}
		}
		// Commands 20 and 67 leave touch and zone hits unhandled.
		if(command != 20 && command != 67)
		{
			int zoneId = Camera.zoneAt(xyPos);
			if ((Camera.touched) || zoneId != -1)
			{
				int clickArea;
				if((clickArea = Camera.hitTest(xyPos)) != -1)
				{
					// The zone already in focus is ignored, so standing in a reached zone does not
					// open it again.
					if( !((zone = Camera.zones[clickArea])[1] == focusX && zone[2] == focusY))
					{
						focusX = zone[1];focusY = zone[2];
						
						pendingCommand = command;
						lastAction = 1;
					}
				}
				
				if(Camera.touched)
				{
					// Moves the touch off screen to mark it used; state 8 then clears
					// Camera.touched.
					Camera.touchX = -10000;
					Camera.touchY = -10000;					
					if(zone != null)
					{
						// A touched zone moves the view straight onto it, so the glide started
						// above arrives on the next frame; a touch outside every zone drops the
						// focus.
						focusX = zone[1];
						focusY = zone[2];
						Camera.viewX = focusX;
						Camera.viewY = focusY;
					}
					else
					{
						focusY=focusX=-1;
					}
					
					if(command == 0)
					{
						Camera.draw(graphics, true, true);
					}
				}
			}
		}
	}
	/**
	 * Returns true only when item 3 is chosen with action pressed. Passing reset as 1 resets
	 * the menu and does not apply a choice.
	 */
	private static boolean drawOptionsMenu(int firstTextId, int reset)
	{
		int row;
		graphics.setClip(0, 0, 130, 130);
		needsRedraw = true;
		// Reset lays out the title firstTextId, the subtitle firstTextId + 1, rows firstTextId +
		// 2..4 and a back row with firstTextId + 10. The press that opened the menu is not applied
		// in that call.
		if(reset == 1)
		{
			resetMenu(3, 0, true);
			menu[2] = firstTextId + 0;
			menu[3] = firstTextId + 1;
			
			for (row=0; row < 3; row++)
			{
				itemIds[row] = (firstTextId + row) + 2;
			}
			itemIds[3] = firstTextId + 10;
			menu[5] = -1;
		}
		// The choice acts on the row selected before this frame's key movement, since
		// updateMenuSelection() runs afterwards.
		row = menu[0];
		if(!((reset == 1) || !actionPressed))
		{
			if(gameState == 19)
			{
				// Over the game (state 19) the background picture is drawn full screen before a
				// change is applied.
				graphics.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
			if(row == 0)
			{
				GLoftMMN.soundOn =
					!GLoftMMN.soundOn;
				// Switching sound on plays sound 5 only for the menu whose texts start at 28; any
				// other toggle stops the sound.
				if(GLoftMMN.soundOn  && firstTextId == 0x1c)
					GLoftMMN.playSound(5);
				else
					GLoftMMN.stopSound();
			}
			else if(row == 1)
			{
				// vibration toggles between 0 and 1, and difficulty cycles through 0, 1 and 2.
				vibration = (byte)((vibration + 1) % 2);					
				if(vibration == 1)
					vibrate(1000);
			}
			else if(row == 2)
			{
				// Changing difficulty also clears actionPending.
				difficulty = (byte)((difficulty + 1) % 3);
				
				actionPending = false;
			}
			else if(row == 3)
			{
				return true;
			}
		}
		// String firstTextId+5 is shown when the setting is on and firstTextId+6 when it is off.
		int textOffset = 6;
		if (GLoftMMN.soundOn)
			textOffset = 5;
		menuLabels[0] = new StringBuffer().append(": ").append(GLoftMMN.getString((firstTextId + textOffset))).toString();
		textOffset = 6;
		if (vibration == 1)
			textOffset = 5;
		menuLabels[1] = new StringBuffer().append(": ").append(GLoftMMN.getString((firstTextId + textOffset))).toString();
		// The difficulty text is firstTextId + 7 + difficulty: 28 with difficulty 2 gives string
		// 37.
		menuLabels[2] = new StringBuffer().append(": ").append(GLoftMMN.getString(((firstTextId + 7) + difficulty))).toString();
		// needsRedraw was forced true above, so the background picture is drawn on every call when
		// it exists.
		if(((reset == 1) || needsRedraw) && backImage != null)
			graphics.drawImage(backImage, 65, 65, Graphics.HCENTER | Graphics.VCENTER);
		updateMenuSelection(false);
		drawMenu(graphics, false, false);
		return false;
	}
	private static void drawFooter(boolean bottomLeft)
	{
		// Frame 2 of bgLayer goes at the bottom left only when asked; frame 1 is always placed in
		// the bottom right corner using its own size.
		if(bottomLeft)
			bgLayer.drawFrame(graphics, 2, 0, 130 - bgLayer.frameHeights[2], 0);
		bgLayer.drawFrame(graphics, 1, 130 - bgLayer.frameWidths[1], 130 - bgLayer.frameHeights[1], 0);
	}
	/**
	 * Mixes the RGB channels with alpha (0..256) as the weight of color1; the result is always
	 * opaque. 0xFF0000 and 0x0000FF at 128 give 0xFF7F007F. The red sum can pass the int range and
	 * turn negative, but the mask after the shift keeps only that channel's 8 bits. Values of
	 * alpha at 0 or below return color2, and 256 or above return color1.
	 */
	private static int blendColor(int color1, int color2, int alpha)
	{
		int mask = 0xff0000;
		int result = 0xff000000;
		if(alpha <= 0)
			return color2;
		if(alpha >= 256)
			return color1;
		// blend each RGB channel separately
		do
		{
			if(mask <= 0)
				break;
			result |= (color1 & mask) * alpha + (color2 & mask) * (256 - alpha) >> 8 & mask;
			mask >>= 8;
		} while(true);
		return result;
	}
	private static void drawGradient(int toColor, int fromColor)
	{
		// Thirty-four bands of 3 pixels cover y 0..101. Band 0 gets weight 256 (pure toColor) and
		// band 17, at y 51, weight 0 (pure fromColor), so fromColor shows in the middle and fades
		// toward toColor above and below it.
		for(int row = 0; row < 34; row++)
		{
			int d;
			if(row < 17)
				d = 17 - row;
			else
				d = row - 17;
			int blend = blendColor(toColor, fromColor, (d << 8) / 17);
			graphics.setColor(blend);
			graphics.fillRect(0, row * 3, 130, 3);

		}
		graphics.setColor(toColor);
		graphics.fillRect(0, 102, 130, 28);
	}
	private static void drawSideSprites()
	{
		// Frames 2 and 1 of bgLayer at the left and right edges, y 58.
		bgLayer.paintFrame(graphics, 2, 0, 58, 0, 0, 0);
		bgLayer.paintFrame(graphics, 1, 129, 58, 0, 0, 0);
	}
	private static void drawBlinkingText(int msgIdx, int posX, int posY, int align)
	{
		// Visible on 6 of every 12 calls, each call advancing frameCount by one.
		frameCount++;
		if(frameCount % 12L < 6L)
			return;
		String msg = GLoftMMN.getString(msgIdx);
		if(align != 129)
			if("EN".compareTo("DE") == 0 || "EN".compareTo("SP") == 0)
				msg = Actor.wrapText(msg, 85);
			else
			if("EN".compareTo("FR") == 0)
				msg = Actor.wrapText(msg, 80);
			else
				msg = Actor.wrapText(msg, 76);
		// The red box is the text's size plus 10 each way, placed from posX/posY by the anchor
		// flags. Text 60 by 8 centred at (65, 105) gives a 70 by 18 box at (30, 96).
		textRenderer.measure(msg);
		int w = Layer.textWidth + 10;
		int h = Layer.textHeight + 10;
		if((align & Graphics.HCENTER) != 0)
			posX -= w >> 1;
		else
		if((align & Graphics.RIGHT) != 0)
			posX -= w;
		if((align & Graphics.VCENTER) != 0)
			posY -= h >> 1;
		else
		if((align & Graphics.BOTTOM) != 0)
			posY -= h;
		graphics.setColor(16711680);
		graphics.fillRect(posX, posY, w, h);
		textRenderer.drawString(graphics, msg, posX + w / 2, posY + 5, Graphics.TOP | Graphics.HCENTER, 0);
	}
	private static void drawImageScreen(int imgIdx, boolean bottomLeft)
	{
		// Draws into Camera.offscreen by swapping the static graphics and putting it back at the
		// end; callers then copy Camera.buffer to the screen. The caption is string 17 + imgIdx,
		// wrapped at 97 and set on the bottom edge.
		Graphics g = graphics;
		graphics = Camera.offscreen;
		drawGradient(0, 136);
		graphics.drawImage(icons[imgIdx], 65, 0, Graphics.TOP | Graphics.HCENTER);
		String msg = GLoftMMN.getString(17 + imgIdx);
		msg = Actor.wrapText(msg, 97);
		textRenderer.drawString(graphics, msg, 65, 130, Graphics.BOTTOM | Graphics.HCENTER, 0);
		drawFooter(bottomLeft);
		graphics = g;
	}
	private static void drawHelpScreen(boolean bottomLeft)
	{
		Graphics g = graphics;
		graphics = Camera.offscreen;
		drawGradient(0, 0xfe8a11);
		graphics.drawImage(icons[3], 65, 0, Graphics.TOP | Graphics.HCENTER);
		// Lines go 10 pixels apart from y 54; when the wrapped text has a line break, the lines
		// after it move down one more line.
		int textY = 54;
		String helpText = GLoftMMN.getString(25);
		textRenderer.drawString(graphics, helpText, 65, textY, Graphics.TOP | Graphics.HCENTER, 0);
		textY += 10;
		helpText = GLoftMMN.getString(20);
		if("EN".compareTo("SP") == 0)
			helpText = Actor.wrapText(helpText, 78);
		else
			helpText = Actor.wrapText(helpText, 104);
		textRenderer.drawString(graphics, helpText, 65, textY, Graphics.TOP | Graphics.HCENTER, 0);
		textY += 10;
		if(helpText.indexOf('\n') != -1)
		{
			textY += 10;
			if("EN".compareTo("SP") == 0)
				textY += 10;
		}
		helpText = GLoftMMN.getString(21);
		textRenderer.drawString(graphics, helpText, 65, textY, Graphics.TOP | Graphics.HCENTER, 0);
		textY += 10;
		helpText = GLoftMMN.getString(22);
		textRenderer.drawString(graphics, helpText, 65, textY, Graphics.TOP | Graphics.HCENTER, 0);
		textY += 10;
		helpText = GLoftMMN.getString(24);
		textRenderer.drawString(graphics, helpText, 65, textY, Graphics.TOP | Graphics.HCENTER, 0);
		drawFooter(bottomLeft);
		graphics = g;
	}
	private static void drawAboutScreen(boolean bottomLeft)
	{
		// Same offscreen drawing as the other info pages; the title sits 10 pixels below icon 4
		// and the remaining lines at y 54, 64 and 74.
		Graphics g = graphics;
		graphics = Camera.offscreen;
		drawGradient(0, 136);
		graphics.drawImage(icons[4], 65, 0, Graphics.TOP | Graphics.HCENTER);
		String msg = GLoftMMN.getString(47);
		textRenderer.drawString(graphics, msg, 65, icons[4].getHeight() + 10, Graphics.TOP | Graphics.HCENTER, 0);
		msg = GLoftMMN.getString(25);
		textRenderer.drawString(graphics, msg, 65, 54, Graphics.TOP | Graphics.HCENTER, 0);
		msg = GLoftMMN.getString(26);
		textRenderer.drawString(graphics, msg, 65, 64, Graphics.TOP | Graphics.HCENTER, 0);
		msg = Actor.wrapText(GLoftMMN.getString(27), 78);
		textRenderer.drawString(graphics, msg, 65, 74, Graphics.TOP | Graphics.HCENTER, 0);
		drawFooter(bottomLeft);
		graphics = g;
	}
	/**
	 * Marks the exit and keeps the reason text before destroying the app; an exception on the way
	 * is ignored.
	 */
	private static void quitApp(String reason)
	{
		try
		{			
			exitRequested = true;
			exitMessage = reason;
			GLoftMMN.instance.destroyApp(true);
			GLoftMMN.instance = null;
		}
		catch(Exception _ex) { }
	}

   /** Runs one frame of the current state. */
   private static void drawState() {
      ++animTick;
      Graphics g = graphics;
      switch(gameState) {
      case 0:
         // Loads what the screens draw, the settings and the saved game's header.
         try {
            // Pages 0..2 load with transparency and blending, 3 and 4 without. Page 0 becomes
            // bgLayer, page 3 the preview sprite and page 2 all 18 UI sprites; uiSprites[7] is
            // placed at (114, 14) in 8.8 fixed point for drawMenu() to anchor to.
            layerArray = new Layer[5];
            for(int page = 0; page < layerArray.length; page++) {
               loadPage(page, layerArray, page, page < 3, page < 3, 0, false);
            }
            layerTable = new Layer[][]{layerArray};
            bgLayer = layerArray[0];
            sprites = new Sprite[]{new Sprite(layerArray[3])};
            uiSprites = new Sprite[18];
            for(int i = 0; i < uiSprites.length; i++) {
               uiSprites[i] = new Sprite(layerArray[2]);
            }
            uiSprites[7].x = 114 << 8;
            uiSprites[7].y = 14 << 8;
            byte[] data = GLoftMMN.getData(5);
            Image pictures = Image.createImage(data, 0, data.length);
            icons = new Image[5];
            for(int i = 0; i < icons.length; i++) {
               icons[i] = Image.createImage(pictures, i * 100, 0, 100, pictures.getHeight(), 0);
            }
            data = GLoftMMN.getData(7);
            backImage = Image.createImage(data, 0, data.length);
            textRenderer = new Layer();
            animIndex = new byte[]{0, 0, 1, 2};
            // Reads only vibration and difficulty from the save.
            syncGame(false, false, true);
            // The settings record is read last, so the options as last left win over the save's.
            if(syncSettings(false, false)) {
               // Unpacks the settings byte: 11 (binary 1011) means sound on, vibration 1,
               // difficulty 2.
               GLoftMMN.soundOn = (settings & 1) != 0;
               vibration = (byte) (settings >> 1 & 1);
               difficulty = (byte) (settings >> 2 & 3);
            }
         } catch(Exception exception) {
            // Loading ends the app on any exception.
            quitApp(exception.toString());
            return;
         }
         fadeTime = 0;
         GLoftMMN.playTrack(0);
         setPhase(1);
         break;
      case 1:
         // Title: a key starts the fade into the main menu.
         g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
         // Once a key started it, the fade gains deltaTime each frame and opens the main menu 500
         // ms later.
         if(fadeTime > 0) {
            fadeTime += deltaTime;
            if(drawFade(fadeTime, 0)) {
               openMainMenu();
            }
         } else {
            drawBlinkingText(9, 65, 105, Graphics.HCENTER | Graphics.VCENTER);
            // Any released key starts the fade.
            for(int i = 0; i < keyStates.length; i++) {
               if(keyStates[i] < 0) {
                  fadeTime = 1;
               }
            }
         }
         break;
      case 2:
         g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
         updateMenuSelection(false);
         drawMenu(g, false, false);
         drawFooter(true);
         if(actionPressed || keyStates[14] < 0) {
            // Dispatches on the selected row's string id, so the handling does not depend on which
            // rows exist: 3 new game, 4 continue, 5 options, 6 help, 7 about, the rest quit. Slot
            // 14 confirms like fire.
            switch(itemIds[menu[0]]) {
            case 3:
               openLook();
               break;
            case 4:
               // Continue builds fresh actors and enters the city only when the full read
               // succeeds.
               createActors();
               if(syncGame(false, false, false)) {
                  enterCity();
               }
               break;
            case 5:
               drawOptionsMenu(28, 1);
               setPhase(3);
               break;
            case 6:
               selectedItem = 0;
               setPhase(4);
               break;
            case 7:
               setPhase(5);
               break;
            default:
               openDialog(10);
               setPhase(6);
            }
         } else if(keyStates[13] < 0) {
            // Slot 13 goes back to the title without a fade.
            fadeTime = 0;
            setPhase(1);
         }
         break;
      case 3:
      case 19:
         // Options, from the main menu (3) or over the game (19).
         if(drawOptionsMenu(28, 0) || keyStates[13] < 0) {
            // Settings are packed back into one byte and stored both ways out of the options,
            // whether by the back row or slot 13.
            settings = (byte) ((GLoftMMN.soundOn ? 1 : 0) | vibration << 1 | difficulty << 2);
            syncSettings(true, false);
            if(gameState == 3) {
               openMainMenu();
            } else {
               openGameMenu();
            }
         }
         break;
      case 4:
         // Help: three picture pages, then the help text.
         if(selectedItem < 3) {
            drawImageScreen(selectedItem, false);
         } else {
            drawHelpScreen(false);
         }
         g.drawImage(Camera.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
         drawSideSprites();
         if(keyStates[3] < 0) {
            // Four pages, 0..3: left adds 3 mod 4, so page 0 goes back to 3; right or fire go
            // forward.
            selectedItem = (byte) ((selectedItem + 3) % 4);
         }
         if(keyStates[4] < 0 || actionPressed) {
            selectedItem = (byte) ((selectedItem + 1) % 4);
         }
         if(keyStates[13] < 0) {
            openMainMenu();
         }
         break;
      case 5:
         drawAboutScreen(false);
         g.drawImage(Camera.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
         if(keyStates[13] < 0) {
            openMainMenu();
         }
         break;
      case 6:
         g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
         drawConfirmDialog(g);
         // The quit dialog's choice is handled here: 1, the left button, stops the loop; 0 returns
         // to the main menu.
         if(actionPressed) {
            Actor.dialogText = null;
            if(selectedOption == 1) {
               stop();
            } else {
               openMainMenu();
            }
         }
         break;
      case 7:
         // The look screen: up/down pick the style, left/right the colour entry, fire confirms.
         g.setColor(0x202040);
         g.fillRect(0, 0, 130, 130);
         drawActor(g, 12, 60);
         int row = menu[0];
         updateMenuSelection(false);
         // A new row previews its style at once.
         if(menu[0] != row) {
            command = 0;
            refreshLevel(menu[0] + 1);
         }
         if(keyStates[3] < 0 || keyStates[4] < 0) {
            // Left steps back by length - 1, which is -1 modulo the length, so from entry 0 it
            // goes to the last one. Entries whose flag is false are skipped.
            int step = keyStates[4] < 0 ? 1 : Actor.entryFlags.length - 1;
            do {
               menuState[10] = (menuState[10] + step) % Actor.entryFlags.length;
            } while(!Actor.entryFlags[menuState[10]]);
            command = 42;
            refreshLevel(menu[0] + 1);
         }
         drawMenu(g, false, true);
         drawSideSprites();
         drawFooter(true);
         if(actionPressed || keyStates[14] < 0) {
            Actor player = actorList[0];
            // Confirming the first part commits params 6 and 7 and moves to the second part under
            // subtitle 48. Confirming the second commits params 8 and 9, stores params 6..9 into
            // extraBytes, which hold the saved look, and enters the city.
            if(menuState[2] == 0) {
               player.params[6] = menuState[13];
               player.params[7] = menuState[14];
               menuState[2] = 1;
               lookMenu(48);
            } else {
               player.params[8] = menuState[11];
               player.params[9] = menuState[12];
               for(int i = 0; i < 4; i++) {
                  player.extraBytes[i] = (byte) player.params[6 + i];
               }
               enterCity();
            }
         } else if(keyStates[13] < 0) {
            openMainMenu();
         }
         break;
      case 8:
         // The city: the arrows walk, a zone reached or touched is glided to and asks its question.
         World.update(deltaTime);
         Actor player = actorList[0];
         // While walking (command 2), each held arrow moves 2 map units per frame within
         // 0..MAP_SIZE. The view follows so the projected player stays inside 24..106: a projected
         // x of 110 moves viewX by 4.
         if(command == 2) {
            int[] xy = new int[2];
            player.position[0] = Math.max(0, Math.min(Camera.MAP_SIZE, player.position[0] + (keyStates[4] > 0 ? 2 : 0) - (keyStates[3] > 0 ? 2 : 0)));
            player.position[1] = Math.max(0, Math.min(Camera.MAP_SIZE, player.position[1] + (keyStates[2] > 0 ? 2 : 0) - (keyStates[1] > 0 ? 2 : 0)));
            Camera.project(player.position[0], player.position[1], xy);
            Camera.viewX += Math.max(0, xy[0] - 106) - Math.max(0, 24 - xy[0]);
            Camera.viewY += Math.max(0, xy[1] - 106) - Math.max(0, 24 - xy[1]);
         }
         handleTouch(player);
         // A touch counts once: handleTouch has moved a handled touch off the screen.
         if(Camera.touchX == -10000) {
            Camera.touched = false;
         }
         // A zone hit while walking starts the glide (command 1); arriving gives lastAction 2,
         // which returns to walking and opens the zone's question.
         if(command == 2 && lastAction == 1) {
            command = 1;
            lastAction = 0;
         } else if(command == 1 && lastAction == 2) {
            command = 2;
            lastAction = 0;
            askZone();
         }
         Camera.draw(g, true, true);
         drawFooter(false);
         // Checked against state 8 because askZone() may already have switched to the question
         // this frame.
         if(keyStates[13] < 0 && gameState == 8) {
            openGameMenu();
         }
         break;
      case 9:
         // A message over the city until a key.
         Camera.draw(g, true, true);
         Actor.drawBox(g, 10, 50, 110, 30, 0xFFFFFF, 0, 2);
         textRenderer.drawString(g, Actor.wrapText(message, 100), 65, 65, Graphics.HCENTER | Graphics.VCENTER, 1);
         // Clears the message and any dialog text before going back to the city.
         if(actionPressed || keyStates[13] < 0 || keyStates[14] < 0) {
            message = null;
            Actor.dialogText = null;
            setPhase(8);
         }
         break;
      case 16:
         Camera.draw(g, true, true);
         drawConfirmDialog(g);
         // drawConfirmDialog() clears the text once a zone question is answered, which ends this
         // state.
         if(Actor.dialogText == null) {
            setPhase(8);
         }
         break;
      case 18:
         // The in-game menu: save, options, main menu.
         Camera.draw(g, true, true);
         updateMenuSelection(false);
         drawMenu(g, false, false);
         if(actionPressed || keyStates[14] < 0) {
            // Row 0 asks whether to save and keeps the row for the message afterwards; row 1 opens
            // the options over the game (state 19); row 2 returns to the main menu.
            if(menu[0] == 0) {
               savedSelection = menu[0];
               dialogOpen = true;
               openDialog(11);
               setPhase(23);
            } else if(menu[0] == 1) {
               drawOptionsMenu(28, 1);
               setPhase(19);
            } else {
               openMainMenu();
            }
         } else if(keyStates[13] < 0) {
            setPhase(8);
         }
         break;
      case 23:
         Camera.draw(g, true, true);
         drawConfirmDialog(g);
         // Yes in the save dialog moved the state to 9 through showMessage(); the save is written
         // then, and a failure replaces the message with string 40 before it is drawn.
         if(gameState == 9) {
            if(!syncGame(true, false, false)) {
               message = GLoftMMN.getString(40);
            }
         } else if(!dialogOpen) {
            setPhase(18);
         }
         break;
      }
   }

   /** Shows the text in a box over the city until a key (state 9). */
   private static void showMessage(String text) {
      message = text;
      setPhase(9);
   }

   /** Sets up the yes/no dialog with the question of text id. */
   private static void openDialog(int textId) {
      // dialogLength starts at one line; askZone() adds one per line break.
      Actor.dialogText = GLoftMMN.getString(textId);
      Actor.dialogLength = 1;
      selectedOption = 0;
   }

   /** The main menu; the continue row only when a save is found. */
   private static void openMainMenu() {
      // The store is read again each time, so the continue row appears as soon as a save exists.
      boolean saved = syncGame(false, true, false);
      resetMenu(saved ? 6 : 5, 0, false);
      int row = 0;
      // Adds string ids 3..8 in order, leaving out 4 when there is no save: then the rows are 3,
      // 5, 6, 7, 8.
      for(int id = 3; id <= 8; id++) {
         if(id != 4 || saved) {
            itemIds[row++] = id;
         }
      }
      menu[2] = 1;
      menu[3] = 2;
      GLoftMMN.playTrack(0);
      setPhase(2);
   }

   /**
    * Builds the in-game menu of three rows (strings 16, 5, 23) under title 15; messages[0], string
    * 12, is what state 23 shows after choosing to save.
    */
   private static void openGameMenu() {
      resetMenu(3, 0, false);
      itemIds[0] = 16;
      itemIds[1] = 5;
      itemIds[2] = 23;
      menu[2] = 15;
      menu[3] = 2;
      messages = new String[]{GLoftMMN.getString(12), null, null};
      setPhase(18);
   }

   /** The player and a resident for each zone of the city, as a new game has them. */
   private static void createActors() {
      Camera.reset(0);
      // Actor 0 is the player; actor i stands for zone i - 1. Zone fields used are [0] the id, [1]
      // and [2] the position with [4] taken off y, and [5] the question's string id.
      actorList = new Actor[1 + Camera.zones.length];
      for(int i = 0; i < actorList.length; i++) {
         Actor actor = actorList[i] = new Actor();
         actor.params[0] = 3;
         if(i > 0) {
            short[] zone = Camera.zones[i - 1];
            actor.position[0] = zone[1];
            actor.position[1] = zone[2] - zone[4];
            actor.state = new byte[]{(byte) zone[0], 0, 0};
            // Each resident's look comes from its index: i = 5 gives {1, 5, 3, 8, 0, 0}.
            actor.firstSet = new byte[]{(byte) (i % 4), (byte) i, (byte) (i * 3 % 4), (byte) (i + 3), 0, 0};
            // The 402 offset is taken off again when syncGame() writes stats[1].
            actor.stats[1] = 402 + i;
         }
      }
      actorList[0].position[0] = actorList[0].position[1] = Camera.MAP_SIZE / 2;
   }

   /** New game: the actors, the name, World's tables, then the look screen. */
   private static void openLook() {
      createActors();
      World.reset();
      playerName = GLoftMMN.getString(49);
      menuState[2] = 0;
      menuState[10] = 0;
      lookMenu(46);
      setPhase(7);
   }

   /** The look menu of one part: a row a style, the subtitle naming the part. */
   private static void lookMenu(int subtitle) {
      // Rows are styles 42..45 under title 39; refreshLevel(1) previews the first style.
      resetMenu(4, 0, false);
      for(int i = 0; i < 4; i++) {
         itemIds[i] = 42 + i;
      }
      menu[2] = 39;
      menu[3] = subtitle;
      command = 0;
      refreshLevel(1);
   }

   /** Into the city, the looks drawn from the player's extraBytes and the residents' firstSet. */
   private static void enterCity() {
      World.update(0L);
      // The look params come from the player's extraBytes and each resident's firstSet; size 2 *
      // params[0] + 7 is 13 for the params[0] of 3 that createActors() sets.
      for(int i = 0; i < actorList.length; i++) {
         Actor actor = actorList[i];
         byte[] look = i == 0 ? actor.extraBytes : actor.firstSet;
         for(int p = 0; p < 4; p++) {
            actor.params[6 + p] = look[p];
         }
         actor.load(2 * actor.params[0] + 7, 0, true);
      }
      Camera.viewX = actorList[0].position[0];
      Camera.viewY = actorList[0].position[1];
      // The game starts walking with the view on the player, no pending command and no touch.
      command = 2;
      pendingCommand = -1;
      Camera.touched = false;
      // A zone the player stands on counts as already reached.
      int zone = Camera.zoneAt(new int[]{65, 65});
      focusX = zone < 0 ? -1 : Camera.zones[zone][1];
      focusY = zone < 0 ? -1 : Camera.zones[zone][2];
      // The track is paused while in the city.
      GLoftMMN.pauseTrack(GLoftMMN.currentTrack);
      setPhase(8);
   }

   /** Opens the question of the zone the view has arrived at (state 16). */
   private static void askZone() {
      // Matches the focus point to a zone, marks the zone visited in World, opens its question and
      // counts the wrapped lines: text with two line breaks gives a dialogLength of 3.
      for(int i = 0; i < Camera.zones.length; i++) {
         short[] zone = Camera.zones[i];
         if(zone[1] == focusX && zone[2] == focusY) {
            World.visit(zone[0]);
            openDialog(zone[5]);
            Actor.dialogId = (byte) zone[0];
            String lines = Actor.wrapText(Actor.dialogText, 116);
            for(int c = 0; c < lines.length(); c++) {
               if(lines.charAt(c) == '\n') {
                  ++Actor.dialogLength;
               }
            }
            setPhase(16);
         }
      }
   }

   protected final void pointerPressed(int x, int y) {
      // Only stored here; handleTouch() uses the point on the next city frame and then marks it
      // used.
      Camera.touchX = x;
      Camera.touchY = y;
      Camera.touched = true;
   }
}
