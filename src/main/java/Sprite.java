import javax.microedition.lcdui.Graphics;

/**
 * A figure drawn from a Layer at x, y (8.8 fixed point). Animation n plays the layer's frames
 * n*4 .. n*4+3, one a frame.
 */
final class Sprite {
   static final int FRAMES_PER_ANIMATION = 4;
   Layer animation;
   int x;
   int y;
   private int current;
   private int step;

   Sprite(Layer animation) {
      this.animation = animation;
   }

   void setAnimation(int id) {
      current = id;
      step = 0;
   }

   void update() {
      if(step < FRAMES_PER_ANIMATION) {
         ++step;
      }
   }

   boolean isAnimationFinished() {
      return step >= FRAMES_PER_ANIMATION;
   }

   void draw(Graphics g) {
      // After four updates the frame stays on n*4+3. Animation 2 shows 8, 9, 10, 11, then 11
      // again, and then counts as finished.
      int frame = current * FRAMES_PER_ANIMATION + Math.min(step, FRAMES_PER_ANIMATION - 1);
      // Drops the 8 fraction bits: 0x1280 draws at 18.
      animation.drawFrame(g, frame, 0, x >> 8, y >> 8, 0, 0, 0);
   }

   /** The point of the current frame's box that a Graphics anchor (e.g. 10, VCENTER|RIGHT) names. */
   int[] getAnchor(int anchor) {
      // Frame 0's size stands for every frame.
      int w = animation.frameWidths[0];
      int h = animation.frameHeights[0];
      int ax = x >> 8;
      int ay = y >> 8;
      if((anchor & Graphics.HCENTER) != 0) {
         ax += w / 2;
      } else if((anchor & Graphics.RIGHT) != 0) {
         ax += w;
      }
      if((anchor & Graphics.VCENTER) != 0) {
         ay += h / 2;
      } else if((anchor & Graphics.BOTTOM) != 0) {
         ay += h;
      }
      return new int[]{ax, ay};
   }
}
