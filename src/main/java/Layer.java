import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A strip of equal frames cut from one PNG data page, and the game's text drawing with MIDP's
 * Font. Text measures are static: measure() leaves them in textWidth and textHeight.
 */
final class Layer {
   static int textWidth;
   static int textHeight;
   /** Text colours by the drawString colour argument: 0 light, 1 dark. */
   private static final int[] TEXT_COLORS = new int[]{0xFFFFFF, 0x000000};
   private static final Font DEFAULT_FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
   static Font font = DEFAULT_FONT;
   Image image;
   /** One image per frame, cut from image on first use; null until then. */
   Image[] frameImages;
   int frameSize;
   int[] frameWidths;
   int[] frameHeights;

   /**
    * Reads the PNG at offset; frames are frameSize wide, or as wide as the image is high when
    * frameSize is 0 or less. cacheFrames cuts the frames at once.
    */
   void load(byte[] data, int offset, int frameSize, boolean cacheFrames) {
      // The PNG runs from offset to the end of data.
      image = Image.createImage(data, offset, data.length - offset);
      this.frameSize = frameSize > 0 ? frameSize : image.getHeight();
      // Columns past the last whole frame are dropped: 100 px wide with 16 px frames gives 6
      // frames. At least one frame is kept.
      int count = Math.max(1, image.getWidth() / this.frameSize);
      frameWidths = new int[count];
      frameHeights = new int[count];
      for(int i = 0; i < count; i++) {
         frameWidths[i] = this.frameSize;
         frameHeights[i] = image.getHeight();
      }
      // Frames cut earlier belong to the old image.
      frameImages = null;
      if(cacheFrames) {
         prepare();
      }
   }

   /** Makes the pixels of the given colour inside the area transparent; -1 sizes run to the edge. */
   void setArea(int x, int y, int width, int height, int color) {
      int w = image.getWidth();
      int h = image.getHeight();
      int[] rgb = new int[w * h];
      image.getRGB(rgb, 0, w, 0, 0, w, h);
      // x and y are not clamped; the caller keeps them inside the image.
      int right = width < 0 ? w : Math.min(w, x + width);
      int bottom = height < 0 ? h : Math.min(h, y + height);
      for(int row = y; row < bottom; row++) {
         for(int col = x; col < right; col++) {
            // Matches on RGB only, whatever the alpha, and the match becomes fully transparent.
            if((rgb[row * w + col] & 0xFFFFFF) == color) {
               rgb[row * w + col] = 0;
            }
         }
      }
      image = Image.createRGBImage(rgb, w, h, true);
      // Cleared so the next draw cuts the frames from the new image.
      frameImages = null;
   }

   /** Cuts every frame of image into frameImages. */
   void prepare() {
      frameImages = new Image[frameWidths.length];
      for(int i = 0; i < frameImages.length; i++) {
         frameImages[i] = Image.createImage(image, i * frameSize, 0, frameWidths[i], frameHeights[i], 0);
      }
   }

   /** Draws a frame with its top-left corner, or its anchor point, at x + offsetX, y + offsetY. */
   void drawFrame(Graphics g, int frame, int transform, int x, int y, int anchor, int offsetX, int offsetY) {
      if(frameImages == null) {
         prepare();
      }
      Image img = frameImages[frame];
      g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x + offsetX, y + offsetY,
            anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
   }

   void drawFrame(Graphics g, int frame, int x, int y, int anchor) {
      drawFrame(g, frame, 0, x, y, anchor, 0, 0);
   }

   /** Draws a frame centred on x, y. */
   void paintFrame(Graphics g, int frame, int x, int y, int transform, int offsetX, int offsetY) {
      drawFrame(g, frame, transform, x, y, Graphics.HCENTER | Graphics.VCENTER, offsetX, offsetY);
   }

   /** Leaves the width of the widest line and the height of all lines in textWidth, textHeight. */
   void measure(String text) {
      textWidth = 0;
      textHeight = 0;
      int start = 0;
      // There is at least one line, even for "". A trailing '\n' counts one more empty line, so
      // "a\n" measures two lines high.
      do {
         int end = text.indexOf('\n', start);
         if(end < 0) {
            end = text.length();
         }
         textWidth = Math.max(textWidth, font.substringWidth(text, start, end - start));
         textHeight += font.getHeight();
         start = end + 1;
      } while(start <= text.length());
   }

   /** Draws the lines of text, split at '\n', as one block placed by the Graphics anchor. */
   void drawString(Graphics g, String text, int x, int y, int anchor, int color) {
      measure(text);
      int lineHeight = font.getHeight();
      // Any anchor without BOTTOM or VCENTER, BASELINE included, puts the block's top at y.
      if((anchor & Graphics.BOTTOM) != 0) {
         y -= textHeight;
      } else if((anchor & Graphics.VCENTER) != 0) {
         y -= textHeight / 2;
      }
      g.setFont(font);
      g.setColor(TEXT_COLORS[color & 1]);
      // Each line is aligned on x by itself, so HCENTER centres every line.
      int horizontal = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
      int start = 0;
      do {
         int end = text.indexOf('\n', start);
         if(end < 0) {
            end = text.length();
         }
         g.drawSubstring(text, start, end - start, x, y, (horizontal == 0 ? Graphics.LEFT : horizontal) | Graphics.TOP);
         y += lineHeight;
         start = end + 1;
      } while(start <= text.length());
   }

   void setStyle(int style) {
      // font is static: the style holds for every Layer and for Actor.wrapText until resetStyle.
      font = Font.getFont(Font.FACE_PROPORTIONAL, style, Font.SIZE_SMALL);
   }

   void resetStyle() {
      font = DEFAULT_FONT;
   }
}
