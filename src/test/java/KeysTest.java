/*
 * Checks how key codes become action numbers, and how each updateKeyStates call turns pending key
 * events into a per-frame count in keyStates that goes negative for one frame after release.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class KeysTest {
   MainCanvas canvas;

   @Before
   public void setUp() throws Exception {
      canvas = Emulator.takeOver();
   }

   private int action(int keyCode) throws Exception {
      return ((Byte) Emulator.call("keyToAction", keyCode)).intValue();
   }

   @Test
   public void keysMapToActionsThroughSoftKeysDigitsAndGameActions() throws Exception {
      // Soft keys have negative codes. Digits follow the keypad layout, so '2' gives up (1) and
      // '5' gives fire (5).
      assertEquals(14, action(-1));
      assertEquals(13, action(-4));
      assertEquals(5, action('5'));
      assertEquals(1, action('2'));
      assertEquals(12, action('#'));
      // Digit keys leave gameActionKey false. The game-action codes below set it.
      assertFalse(MainCanvas.gameActionKey);
      assertEquals(1, action(Emulator.UP));
      assertEquals(2, action(Emulator.DOWN));
      assertEquals(3, action(Emulator.LEFT));
      assertEquals(4, action(Emulator.RIGHT));
      assertEquals(5, action(Emulator.FIRE));
      assertTrue(MainCanvas.gameActionKey);
      assertEquals(0, action('x'));
   }

   @Test
   public void aHeldKeyCountsFramesAndItsReleaseShowsNegativeForOneFrame() throws Exception {
      // A second press before any frame still leaves one event.
      canvas.keyPressed(Emulator.FIRE);
      canvas.keyPressed(Emulator.FIRE);
      assertEquals(1, MainCanvas.keyEvents[5]);
      Emulator.call("updateKeyStates");
      assertEquals(1, MainCanvas.keyStates[5]);
      assertTrue(MainCanvas.actionPressed);
      Emulator.call("updateKeyStates");
      assertEquals(2, MainCanvas.keyStates[5]);
      assertFalse(MainCanvas.actionPressed);
      // Two frames held, then release: the next frame shows -3, minus the held count minus one.
      // The frame after clears it to 0.
      canvas.keyReleased(Emulator.FIRE);
      Emulator.call("updateKeyStates");
      assertEquals(-3, MainCanvas.keyStates[5]);
      Emulator.call("updateKeyStates");
      assertEquals(0, MainCanvas.keyStates[5]);
   }

   @Test
   public void aTapWithinOneFrameIsStillSeenAndRecorded() throws Exception {
      // Press and release both arrive before a frame. The tap is kept, and the next frame still
      // reports it as -1 with actionPressed set.
      canvas.keyPressed('5');
      canvas.keyReleased('5');
      assertEquals(5, MainCanvas.tappedAction);
      Emulator.call("updateKeyStates");
      assertEquals(-1, MainCanvas.keyStates[5]);
      assertTrue(MainCanvas.actionPressed);
   }

   @Test
   public void aHeldSoftKeyDoesNotRepeat() throws Exception {
      // Although the key stays held, the second frame already shows -2, a one-frame release, and
      // no fresh event follows.
      canvas.keyPressed(Emulator.SOFT_RIGHT);
      Emulator.call("updateKeyStates");
      assertEquals(1, MainCanvas.keyStates[13]);
      Emulator.call("updateKeyStates");
      assertEquals(-2, MainCanvas.keyStates[13]);
      Emulator.call("updateKeyStates");
      Emulator.call("updateKeyStates");
      assertEquals(0, MainCanvas.keyStates[13]);
      assertEquals(0, MainCanvas.keyEvents[13]);
   }
}
