/*
 * Plays a new game through the emulator, reaching the city (state 8) before each test. It checks
 * that a save restores each written value, that handleTouch moves the view to the focus and then
 * runs the pending command, that touching a zone asks and records a question, and that
 * refreshLevel reports a choice. Emulator.tap feeds keys, Emulator.call reaches methods by name,
 * and results are read from static fields.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class PlayTest {
   MainCanvas canvas;

   /** New game, both parts of the look chosen with fire, into the city. */
   @Before
   public void setUp() throws Exception {
      canvas = Emulator.takeOver();
      Emulator.call("openLook");
      assertEquals(7, MainCanvas.gameState);
      Emulator.tap(Emulator.FIRE);
      Emulator.tap(Emulator.FIRE);
      assertEquals(8, MainCanvas.gameState);
   }

   @Test
   public void saveThenContinueBringsBackEachBlockTheSaveWrites() throws Exception {
      // Sets one marked value for each saved block: player stats and position, clock, name, a
      // second actor and a counter.
      Actor player = MainCanvas.actorList[0];
      player.stats[3] = 7;
      player.stats[35] = 100000;
      player.position[0] = 100;
      player.position[1] = 120;
      World.worldTime = 123456789L;
      MainCanvas.playerName = "Sam";
      MainCanvas.actorList[2].stats[1] = 450;
      MainCanvas.actorList[2].stats[5] = 9;
      Actor.counters[1] = 2;
      // The right soft key opens state 18, fire opens state 23, and left then fire saves.
      Emulator.tap(Emulator.SOFT_RIGHT);
      assertEquals(18, MainCanvas.gameState);
      Emulator.tap(Emulator.FIRE);
      assertEquals(23, MainCanvas.gameState);
      Emulator.tap(Emulator.LEFT);
      Emulator.tap(Emulator.FIRE);
      assertEquals("Game saved.", MainCanvas.message);

      // Opening the look screen resets stats and the clock to zero, so the later values can only
      // come from the save.
      Emulator.call("openLook");
      assertEquals(0, MainCanvas.actorList[0].stats[3]);
      assertEquals(0L, World.worldTime);
      // With a save present, menu entry 1 holds item 4. Down then fire continues from it.
      Emulator.call("openMainMenu");
      assertEquals(4, MainCanvas.itemIds[1]);
      Emulator.tap(Emulator.DOWN);
      Emulator.tap(Emulator.FIRE);

      assertEquals(8, MainCanvas.gameState);
      player = MainCanvas.actorList[0];
      assertEquals(7, player.stats[3]);
      assertEquals(100000, player.stats[35]);
      assertEquals(100, player.position[0]);
      assertEquals(120, player.position[1]);
      // The clock only has to land within 5000 of the saved time.
      assertTrue(World.worldTime >= 123456789L && World.worldTime < 123456789L + 5000);
      assertEquals("Sam", MainCanvas.playerName);
      assertEquals(450, MainCanvas.actorList[2].stats[1]);
      assertEquals(9, MainCanvas.actorList[2].stats[5]);
      assertEquals(2, Actor.counters[1]);
   }

   @Test
   public void handleTouchGlidesElevenPixelsAFrameAndArrivingHandsOnThePendingCommand() throws Exception {
      MainCanvas.command = 1;
      MainCanvas.focusX = Camera.viewX + 30;
      MainCanvas.focusY = Camera.viewY + 40;
      MainCanvas.pendingCommand = 2;
      Emulator.call("handleTouch", MainCanvas.actorList[0]);
      // The focus starts 30 and 40 off the view. One call leaves 24 and 32 to go, and four more
      // reach it exactly.
      assertEquals(MainCanvas.focusX - 24, Camera.viewX);
      assertEquals(MainCanvas.focusY - 32, Camera.viewY);
      for(int i = 0; i < 4; i++) {
         Emulator.call("handleTouch", MainCanvas.actorList[0]);
      }
      assertEquals(MainCanvas.focusX, Camera.viewX);
      assertEquals(MainCanvas.focusY, Camera.viewY);
      // On arrival the pending command becomes lastAction and pendingCommand drops to -1.
      assertEquals(2, MainCanvas.lastAction);
      assertEquals(-1, MainCanvas.pendingCommand);
   }

   @Test
   public void aTouchedZoneAsksItsQuestionAndTheAnswerIsKept() throws Exception {
      short[] zone = Camera.zones[3];
      int[] xy = new int[2];
      // Zone entries 1 and 2 hold the point projected to screen so the pointer lands on zone 3.
      Camera.project(zone[1], zone[2], xy);
      canvas.pointerPressed(xy[0], xy[1]);
      Emulator.frame();
      Emulator.frame();
      // After two frames the touch is consumed and dialog state 16 shows the string named by zone
      // entry 5, with zoneBytes[3] set.
      assertFalse(Camera.touched);
      assertEquals(16, MainCanvas.gameState);
      assertEquals(3, Actor.dialogId);
      assertEquals(GLoftMMN.getString(zone[5]), Actor.dialogText);
      assertEquals(1, World.zoneBytes[3]);
      // Left then fire answers. counters[3] and entryFlags[11] keep the answer.
      Emulator.tap(Emulator.LEFT);
      Emulator.tap(Emulator.FIRE);
      assertEquals(8, MainCanvas.gameState);
      assertEquals(1, Actor.counters[3]);
      assertTrue(Actor.entryFlags[11]);
   }

   @Test
   public void refreshLevelReportsTheChoiceAndLeavesTheParamsAsTheyWere() throws Exception {
      Actor player = MainCanvas.actorList[0];
      int[] params = {3, 0, 0, 0, 0, 0, 1, 2, 3, 4};
      System.arraycopy(params, 0, player.params, 0, 10);
      MainCanvas.menuState[2] = 0;
      MainCanvas.command = 0;
      // With menuState[2] and command at 0, level 3 fills slots 13 and 14 with 2 and findEntry(2,
      // -1), and slots 11 and 12 with 3 and 4.
      Emulator.call("refreshLevel", 3);
      assertEquals(2, MainCanvas.menuState[13]);
      assertEquals(Actor.findEntry(2, -1), MainCanvas.menuState[14]);
      assertEquals(3, MainCanvas.menuState[11]);
      assertEquals(4, MainCanvas.menuState[12]);
      // With menuState[2] at 1, slot 12 copies menuState[10] (5).
      MainCanvas.menuState[2] = 1;
      MainCanvas.menuState[10] = 5;
      MainCanvas.command = 42;
      Emulator.call("refreshLevel", 2);
      assertEquals(1, MainCanvas.menuState[11]);
      assertEquals(5, MainCanvas.menuState[12]);
      MainCanvas.command = 63;
      Emulator.call("refreshLevel", 4);
      // Command 63 at level 4 sets params[4] and slot 11 to 3. Every other param keeps its value.
      assertEquals(3, player.params[4]);
      assertEquals(3, MainCanvas.menuState[11]);
      assertArrayEquals(new int[]{3, 0, 0, 0, 3, 0, 1, 2, 3, 4}, player.params);
      assertNotNull(player.images[15]);
   }
}
