import java.lang.reflect.Method;
import javax.microedition.lcdui.Image;
import org.microemu.app.Headless;

/**
 * Starts MicroEmulator in-process as org.microemu.app.Headless does, on the game's device and with
 * its record stores in memory, the MIDlet loaded by the tests' own class loader; then lets a test
 * run the frames itself.
 */
final class Emulator {
   static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26, SOFT_LEFT = -1, SOFT_RIGHT = -4;
   static MainCanvas canvas;
   static Image screen;

   /** Starts the game and waits for its own thread to leave state 0. */
   static MainCanvas start() throws Exception {
      // One emulator per test run; later calls return the same canvas.
      if(canvas == null) {
         Headless.main(new String[]{"--usesystemclassloader", "--device", "device/device.xml", "GLoftMMN"});
         // Waits at most 100 x 50 ms, 5 s, and goes on even if the state never left 0.
         for(int i = 0; i < 100 && (GLoftMMN.canvas == null || MainCanvas.gameState < 1); i++) {
            Thread.sleep(50);
         }
         canvas = GLoftMMN.canvas;
         screen = Image.createImage(130, 130);
      }
      return canvas;
   }

   /** Starts the game, then ends its frame loop so that the test runs each frame. */
   static MainCanvas takeOver() throws Exception {
      start();
      MainCanvas.stop();
      // Lets the game thread leave its loop so that it no longer paints beside the test.
      Thread.sleep(300);
      // The host hid the canvas when the MIDlet ended; the test shows frames on its own screen.
      MainCanvas.paused = false;
      return canvas;
   }

   /** One frame as the loop runs it. */
   static void frame() {
      canvas.paint(screen.getGraphics());
   }

   /** Presses and releases a key over the frames that let every reader see it. */
   static void tap(int keyCode) {
      canvas.keyPressed(keyCode);
      frame();
      canvas.keyReleased(keyCode);
      frame();
      frame();
   }

   static Object get(String name) throws Exception {
      java.lang.reflect.Field field = MainCanvas.class.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(null);
   }

   static Object call(String name, Object... args) throws Exception {
      for(Method method : MainCanvas.class.getDeclaredMethods()) {
         // The first method with that name and argument count wins. int arguments arrive boxed,
         // and invoke unboxes them.
         if(method.getName().equals(name) && method.getParameterTypes().length == args.length) {
            method.setAccessible(true);
            return method.invoke(java.lang.reflect.Modifier.isStatic(method.getModifiers()) ? null : canvas, args);
         }
      }
      throw new NoSuchMethodException(name);
   }
}
