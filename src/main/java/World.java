/**
 * The city's clock and per-zone records. After syncGame has read a save it sets restored, and the
 * next update() takes the rest of the record back, the mirror of what syncGame writes.
 */
final class World {
   static long worldTime;
   static byte[] worldBytes = new byte[32];
   /** Per zone: how often the player has arrived there. */
   static byte[] zoneBytes = new byte[16];
   /** Per zone: the world time of the last arrival. */
   static long[] timers = new long[64];
   static boolean restored;

   /** A new game's world and Actor tables: entries 0..7 open, one for each style and colour. */
   static void reset() {
      worldTime = 0L;
      worldBytes = new byte[32];
      zoneBytes = new byte[16];
      timers = new long[64];
      Actor.counters = new int[16];
      for(int i = 0; i < Actor.entryFlags.length; i++) {
         Actor.entryLevels[i] = (byte) (i % 4);
         // Entry i gets part 0 style i % 4 and part 1 style i / 2 % 4: entry 5 gets 1 and 2.
         Actor.entryValues[i] = (byte) (i / 2 % 4);
         Actor.entryFlags[i] = i < 8;
      }
      restored = false;
   }

   static void update(long elapsed) {
      // The record is taken back before time advances, so this frame's elapsed is added to the
      // saved time.
      if(restored) {
         restored = false;
         restore(MainCanvas.saveBuffer);
      }
      worldTime += elapsed;
   }

   /** Marks an arrival at a zone. */
   static void visit(int zone) {
      // The count is a byte: the 128th arrival reads as -128.
      ++zoneBytes[zone];
      timers[zone] = worldTime;
   }

   private static void restore(byte[] save) {
      Actor player = MainCanvas.actorList[0];
      for(int i = 0; i < Actor.statCount; i++) {
         // Each stat is one signed byte here, -128..127. Stat 35 is then read whole from its own
         // int.
         player.stats[i] = save[2 + i];
      }
      player.position[0] = MainCanvas.readInt(save, 49);
      player.position[1] = MainCanvas.readInt(save, 53);
      player.stats[35] = MainCanvas.readInt(save, 57);
      worldTime = MainCanvas.readLong(save, 62);
      System.arraycopy(save, 70, worldBytes, 0, 32);
      System.arraycopy(save, 102, zoneBytes, 0, 16);
      System.arraycopy(save, 118, Actor.entryLevels, 0, 39);
      System.arraycopy(save, 157, Actor.entryValues, 0, 39);
      for(int i = 0; i < 39; i++) {
         Actor.entryFlags[i] = save[196 + i] != 0;
      }
      for(int i = 0; i < 16; i++) {
         Actor.longValues[i] = MainCanvas.readLong(save, 235 + i * 8);
      }
      for(int i = 0; i < 46; i++) {
         // Big-endian pairs, sign extended: 0xFF 0xFE gives -2.
         Actor.shortValues[i] = (short) ((save[363 + i * 2] & 0xFF) << 8 | save[364 + i * 2] & 0xFF);
      }
      System.arraycopy(save, 455, player.extraBytes, 0, player.extraBytes.length);
      for(int i = 0; i < 64 && i < timers.length; i++) {
         // 64 timers of 8 bytes fill bytes 495..1006, so the counters start at 1007.
         timers[i] = MainCanvas.readLong(save, 495 + i * 8);
      }
      for(int i = 0; i < 16; i++) {
         Actor.counters[i] = save[1007 + i];
      }
      for(int i = 0; i < 168; i++) {
         Actor.gridValues[i] = save[1023 + i];
      }
      Actor.savedNumber = MainCanvas.readInt(save, 1191);
      StringBuffer text = new StringBuffer();
      // Ends at a 0 byte or after 200 bytes; each byte becomes one char 0..255.
      for(int i = 0; i < 200 && save[1195 + i] != 0; i++) {
         text.append((char) (save[1195 + i] & 0xFF));
      }
      Actor.savedText = text.toString();
      Actor.savedByte = save[1395];
      System.arraycopy(save, 1396, MainCanvas.progressBytes, 0, 252);
      System.arraycopy(save, 1648, MainCanvas.unlockBytes, 0, 64);
      System.arraycopy(save, 1712, MainCanvas.slotTable, 0, 16);
      StringBuffer name = new StringBuffer();
      // A byte of -127 ends the name before ten bytes.
      for(int i = 0; i < 10 && save[1728 + i] != -127; i++) {
         name.append((char) (save[1728 + i] & 0xFF));
      }
      MainCanvas.playerName = name.toString();
      // The blocks of the other actors, each led by its index, until a block names none.
      for(int block = 0; block < 16; block++) {
         // Each block is 89 bytes: the index, three sets of 6, 46 stats, 21 attributes and 3 state
         // bytes.
         int offset = 1738 + block * 89;
         int index = save[offset];
         // Index 0, the player, or an index without an actor ends the blocks.
         if(index < 1 || index >= MainCanvas.actorList.length || MainCanvas.actorList[index] == null) {
            break;
         }
         Actor actor = MainCanvas.actorList[index];
         // An actor without a set skips its 6 bytes; at most 6 are copied.
         if(actor.firstSet != null) {
            System.arraycopy(save, offset + 1, actor.firstSet, 0, Math.min(6, actor.firstSet.length));
         }
         if(actor.secondSet != null) {
            System.arraycopy(save, offset + 7, actor.secondSet, 0, Math.min(6, actor.secondSet.length));
         }
         if(actor.thirdSet != null) {
            System.arraycopy(save, offset + 13, actor.thirdSet, 0, Math.min(6, actor.thirdSet.length));
         }
         for(int j = 0; j < 46; j++) {
            actor.stats[j] = save[offset + 19 + j];
         }
         actor.stats[1] += 402;
         System.arraycopy(save, offset + 65, actor.attributes, 0, 21);
         actor.state = new byte[3];
         System.arraycopy(save, offset + 86, actor.state, 0, 3);
      }
   }
}
