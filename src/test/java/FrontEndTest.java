/*
 * Tests of MainCanvas's menus, options, quit dialog and drawing helpers, run frame by frame by the
 * test itself. Emulator.takeOver stops the game's own loop; Emulator.tap feeds key presses, and
 * Emulator.get and Emulator.call reach private fields and methods by reflection. Drawing tests
 * point MainCanvas.graphics at a fresh 130 x 130 image and read pixels back. Game state is static
 * and lives on between tests, so several tests first set the values they depend on.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

public class FrontEndTest {
   @Before
   public void setUp() throws Exception {
      // The emulator starts only once, but every test stops the loop again so that no frame runs
      // unless the test calls it.
      Emulator.takeOver();
   }

   private static int pixel(Image image, int x, int y) {
      int[] rgb = new int[1];
      image.getRGB(rgb, 0, 1, x, y, 1, 1);
      // The alpha byte is masked off so colours compare as 0xRRGGBB.
      return rgb[0] & 0xFFFFFF;
   }

   @Test
   public void theMenuCursorWrapsBothWaysAndScrollsPastTheVisibleRows() throws Exception {
      Emulator.call("openMainMenu");
      // menu[1] holds the row count, 5 here; UP from row 0 wraps to row 4 and menuScroll moves to
      // 1.
      assertEquals(5, MainCanvas.menu[1]);
      Emulator.tap(Emulator.UP);
      assertEquals(4, MainCanvas.menu[0]);
      assertEquals(1, Emulator.get("menuScroll"));
      Emulator.tap(Emulator.UP);
      Emulator.tap(Emulator.UP);
      Emulator.tap(Emulator.UP);
      // Three more UPs reach row 1 with the scroll unchanged; the next UP to row 0 scrolls back to
      // 0.
      assertEquals(1, MainCanvas.menu[0]);
      assertEquals(1, Emulator.get("menuScroll"));
      Emulator.tap(Emulator.UP);
      assertEquals(0, Emulator.get("menuScroll"));
      Emulator.tap(Emulator.DOWN);
      Emulator.tap(Emulator.DOWN);
      Emulator.tap(Emulator.DOWN);
      Emulator.tap(Emulator.DOWN);
      // Four DOWNs from row 0 reach row 4 and scroll to 1; the fifth wraps to row 0 and resets the
      // scroll.
      assertEquals(4, MainCanvas.menu[0]);
      assertEquals(1, Emulator.get("menuScroll"));
      Emulator.tap(Emulator.DOWN);
      assertEquals(0, MainCanvas.menu[0]);
      assertEquals(0, Emulator.get("menuScroll"));
   }

   @Test
   public void theOptionsToggleAndTheirLabelsFollow() throws Exception {
      GLoftMMN.soundOn = true;
      MainCanvas.vibration = 0;
      MainCanvas.difficulty = 2;
      Emulator.call("openMainMenu");
      // The second menu row opens the options, state 3, and the labels are read after a further
      // frame.
      Emulator.tap(Emulator.DOWN);
      Emulator.tap(Emulator.FIRE);
      assertEquals(3, MainCanvas.gameState);
      Emulator.frame();
      assertEquals(": On", MainCanvas.menuLabels[0]);
      assertEquals(": Hard", MainCanvas.menuLabels[2]);
      Emulator.tap(Emulator.FIRE);
      assertFalse(GLoftMMN.soundOn);
      assertEquals(": Off", MainCanvas.menuLabels[0]);
      Emulator.tap(Emulator.DOWN);
      Emulator.tap(Emulator.FIRE);
      assertEquals(1, MainCanvas.vibration);
      assertEquals(": On", MainCanvas.menuLabels[1]);
      Emulator.tap(Emulator.DOWN);
      Emulator.tap(Emulator.FIRE);
      // Difficulty goes from 2 to 0, so a FIRE on Hard wraps to Easy.
      assertEquals(0, MainCanvas.difficulty);
      assertEquals(": Easy", MainCanvas.menuLabels[2]);
   }

   @Test
   public void leavingTheOptionsWritesTheSettingsRecordThatTheStartReadsBack() throws Exception {
      Emulator.call("drawOptionsMenu", 28, 1);
      // The state is forced to 3 so that SOFT_RIGHT leaves the options with the values set below.
      MainCanvas.gameState = 3;
      GLoftMMN.soundOn = false;
      MainCanvas.vibration = 1;
      MainCanvas.difficulty = 1;
      Emulator.tap(Emulator.SOFT_RIGHT);
      assertEquals(2, MainCanvas.gameState);
      GLoftMMN.soundOn = true;
      MainCanvas.vibration = 0;
      MainCanvas.difficulty = 2;
      // The values are changed again; state 0 makes the next frame run the start, which must read
      // back the values written earlier.
      MainCanvas.gameState = 0;
      Emulator.frame();
      assertEquals(1, MainCanvas.gameState);
      assertFalse(GLoftMMN.soundOn);
      assertEquals(1, MainCanvas.vibration);
      assertEquals(1, MainCanvas.difficulty);
   }

   @Test
   public void theQuitDialogReturnsOnNoAndEndsTheLoopOnYes() throws Exception {
      Emulator.call("openMainMenu");
      // UP from row 0 wraps to the quit row; the first FIRE answers no and returns to state 2,
      // while LEFT then FIRE picks option 1 and ends at state -1.
      Emulator.tap(Emulator.UP);
      Emulator.tap(Emulator.FIRE);
      assertEquals(6, MainCanvas.gameState);
      assertEquals("Quit the game?", Actor.dialogText);
      Emulator.tap(Emulator.FIRE);
      assertEquals(2, MainCanvas.gameState);
      Emulator.tap(Emulator.UP);
      Emulator.tap(Emulator.FIRE);
      Emulator.tap(Emulator.LEFT);
      assertEquals(1, MainCanvas.selectedOption);
      Emulator.tap(Emulator.FIRE);
      assertEquals(-1, MainCanvas.gameState);
   }

   @Test
   public void blendColorMixesEachChannelAndDrawGradientBandsBetweenTheColours() throws Exception {
      // The expected numbers: red and blue at 128 give 0x7F in each of those channels, white over
      // black at 255 gives 0xFE, and 0 gives the second colour exactly.
      assertEquals(0xFF7F007F, Emulator.call("blendColor", 0xFF0000, 0x0000FF, 128));
      assertEquals(0xFFFEFEFE, Emulator.call("blendColor", 0xFFFFFF, 0, 255));
      assertEquals(0x123456, Emulator.call("blendColor", 0xFFFFFF, 0x123456, 0));
      Image image = Image.createImage(130, 130);
      MainCanvas.graphics = image.getGraphics();
      Emulator.call("drawGradient", 0xFF0000, 0x0000FF);
      // Rows 0 and 120 are expected red and row 52 blue.
      assertEquals(0xFF0000, pixel(image, 10, 0));
      assertEquals(0x0000FF, pixel(image, 10, 52));
      assertEquals(0xFF0000, pixel(image, 10, 120));
   }

   @Test
   public void theTitleFadeFillsByProgressAndCompletesIntoTheMainMenu() throws Exception {
      Image image = Image.createImage(130, 130);
      MainCanvas.graphics = image.getGraphics();
      MainCanvas.graphics.setColor(0xFFFFFF);
      MainCanvas.graphics.fillRect(0, 0, 130, 130);
      // At 250 the fade is expected to blacken column 64 but not column 66 for side 0, and the
      // reverse for side 1; at 900 it reports done.
      assertEquals(false, Emulator.call("drawFade", 250, 0));
      assertEquals(0, pixel(image, 64, 10));
      assertEquals(0xFFFFFF, pixel(image, 66, 10));
      MainCanvas.graphics.setColor(0xFFFFFF);
      MainCanvas.graphics.fillRect(0, 0, 130, 130);
      assertEquals(false, Emulator.call("drawFade", 250, 1));
      assertEquals(0xFFFFFF, pixel(image, 64, 10));
      assertEquals(0, pixel(image, 66, 10));
      assertEquals(true, Emulator.call("drawFade", 900, 0));
      assertEquals(0, pixel(image, 129, 10));
      MainCanvas.gameState = 1;
      Emulator.tap(Emulator.FIRE);
      // Waits up to 100 frames, 20 ms apart, for the change into the main menu.
      for(int i = 0; i < 100 && MainCanvas.gameState == 1; i++) {
         Thread.sleep(20);
         Emulator.frame();
      }
      assertEquals(2, MainCanvas.gameState);
   }
}
