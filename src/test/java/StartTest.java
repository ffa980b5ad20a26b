/*
 * Starts the MIDlet through the emulator and checks that its canvas thread keeps raising
 * frameCount, and that hideNotify halts the count and clears key events until showNotify resumes
 * it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
   @Test
   public void theMidletStartsTheCanvasWhoseThreadDrawsFramesPastStateZero() throws Exception {
      MainCanvas canvas = Emulator.start();
      assertSame(canvas, GLoftMMN.canvas);
      assertEquals(1, MainCanvas.gameState);
      assertNotNull(MainCanvas.backImage);
      assertEquals("Press a key", GLoftMMN.getString(9));
      long before = MainCanvas.frameCount;
      Thread.sleep(500);
      // More than three frames in half a second shows the loop runs by itself.
      assertTrue(MainCanvas.frameCount > before + 3);
   }

   @Test
   public void hideNotifyPausesTheFramesAndClearsTheKeysUntilShowNotify() throws Exception {
      MainCanvas canvas = Emulator.start();
      canvas.keyPressed(Emulator.UP);
      canvas.hideNotify();
      Thread.sleep(200);
      long paused = MainCanvas.frameCount;
      Thread.sleep(300);
      assertEquals(paused, MainCanvas.frameCount);
      assertEquals(0, MainCanvas.keyEvents[1]);
      canvas.showNotify();
      Thread.sleep(300);
      assertTrue(MainCanvas.frameCount > paused);
   }
}
