import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MainCanvas extends Canvas implements Runnable {
    static byte[][] byteTables;
    static byte[][][] layerTables;
    static byte[] scratch;
    static byte[] progressBytes = new byte[252];
    static int gameState;
    static int selectedOption;
    static boolean singleOption;
    static byte pendingId = -1;
    static SpriteSet[] effectSprites;
    static byte[][] byteRows;
    static Actor[] actors;
    static SpriteSet[] sprites;
    static byte selectedItem;
    static byte[] markers = {-1, -1, -1};
    static int progressLevel = 0;
    static boolean active = true;
    static TextRenderer textRenderer;
    static int[] menuState = new int[6];
    static int[] intBuffer = new int[32];
    static int[] pair = new int[2];
    static String playerName;
    static byte settings;
    static byte gameOption = 2;
    static boolean dirty;
    private static int menuScroll;
    private static int menuVisibleRows = 4;
    static final byte[] settingsBuffer = new byte[1];
    static byte[] saveBuffer = null;
    public static boolean dialogOpen;
    public static int savedSelection;
    static byte saveHeader = 0;
    static byte[] keyStates;
    static long frameCount = 0L;
    static boolean firePressed;
    private static int timerValue;
    static String[] messages;
    static byte[] slotTable = {67, 10, 16, 66, 47, 70, 2, 0, 69, -56, 19, 66, 47, -56, 2, 70};

    // Moves the menu cursor up or down, wrapping around and keeping the visible window in range.
    private static void updateMenuSelection(boolean confirm) {
        if (confirm && firePressed && menuState[4] == -1) selectedItem = (byte) menuState[5];
        if (keyStates[1] < 0) {
            if (menuState[0] > 0) {
                menuState[0]--;
                // The window scrolls up by one only when the cursor leaves its top edge.
                menuScroll -= menuState[0] >= menuScroll ? 0 : 1;
            } else {
                // Moving up from the top wraps to the last item and shows the last page; with 10
                // items and 4 rows, the cursor goes to 9 and the scroll to 6.
                menuState[0] = menuState[1] - 1;
                menuScroll = menuState[1] - menuVisibleRows;
                // With fewer items than visible rows, the window stays at the top.
                if (menuScroll < 0) menuScroll = 0;
            }
        }
        if (keyStates[2] < 0) {
            if (menuState[0] < menuState[1] - 1) {
                menuState[0]++;
                menuScroll += menuState[0] >= menuScroll + menuVisibleRows ? 1 : 0;
                // Returning here keeps the wrap-to-top reset below from running.
                return;
            }
            menuState[0] = 0;
            menuScroll = 0;
        }
    }

    /**
     * Writes big-endian, so 0x1234 becomes 0x12 then 0x34.
     */
    private static void writeShort(short value, byte abyte0[], int offset) {
        abyte0[offset] = (byte) (value >>> 8);
        abyte0[offset + 1] = (byte) (value & 0xff);
    }

    private static void writeInt(int value, byte abyte0[], int offset) {
        abyte0[offset] = (byte) (value >>> 24);
        abyte0[offset + 1] = (byte) (value >>> 16);
        abyte0[offset + 2] = (byte) (value >>> 8);
        abyte0[offset + 3] = (byte) (value & 0xff);
    }

    /**
     * Masking with 0xff stops sign extension, so byte -1 contributes 255 rather than all ones.
     */
    static int readInt(byte abyte0[], int i) {
        return (abyte0[i] & 0xff) << 24 | (abyte0[i + 1] & 0xff) << 16 | (abyte0[i + 2] & 0xff) << 8 | (abyte0[i + 3] & 0xff);
    }

    private static void writeLong(long l, byte abyte0[], int offset) {
        abyte0[offset] = (byte) (int) (l >>> 56);
        abyte0[offset + 1] = (byte) (int) (l >>> 48);
        abyte0[offset + 2] = (byte) (int) (l >>> 40);
        abyte0[offset + 3] = (byte) (int) (l >>> 32);
        abyte0[offset + 4] = (byte) (int) (l >>> 24);
        abyte0[offset + 5] = (byte) (int) (l >>> 16);
        abyte0[offset + 6] = (byte) (int) (l >>> 8);
        abyte0[offset + 7] = (byte) (int) (l & 255L);
    }

    static long readLong(byte abyte0[], int i) {
        // Each byte is widened to long before the shift, because an int shift by 56 would shift by
        // only 24.
        return (long) (abyte0[i + 0] & 0xff) << 56 | (long) (abyte0[i + 1] & 0xff) << 48 | (long) (abyte0[i + 2] & 0xff) << 40 | (long) (abyte0[i + 3] & 0xff) << 32 | (long) (abyte0[i + 4] & 0xff) << 24 | (long) (abyte0[i + 5] & 0xff) << 16 | (long) (abyte0[i + 6] & 0xff) << 8 | (long) (abyte0[i + 7] & 0xff);
    }

    // Writes or reads the one-byte settings record.
    private static boolean syncSettings(boolean write, boolean checkOnly) {
        RecordStore recordstore = null;
        RecordEnumeration recordenumeration = null;
        try {
            // Suffix 1 keeps settings in a store separate from the game save, which uses suffix 0.
            recordstore = RecordStore.openRecordStore((new StringBuffer()).append("MiamiNights").append(1).toString(), true);
            recordenumeration = recordstore.enumerateRecords(null, null, false);
            // checkOnly wins over write, so a check never writes.
            if (!checkOnly && write) {
                settingsBuffer[0] = settings;
                if (recordenumeration.hasNextElement()) {
                    // The first record is overwritten in place, so the store keeps a single
                    // record.
                    recordstore.setRecord(recordenumeration.nextRecordId(), settingsBuffer, 0, settingsBuffer.length);
                } else {
                    recordstore.addRecord(settingsBuffer, 0, settingsBuffer.length);
                }
                return true;
            }
            try {
                // On an empty store this throws InvalidRecordIDException, which is reported as "no
                // settings" rather than an error.
                byte abyte0[] = recordstore.getRecord(recordenumeration.nextRecordId());
                if (abyte0.length < 1) return false;
                // settingsBuffer holds one byte, so a longer record makes this copy throw and the
                // method returns false.
                System.arraycopy(abyte0, 0, settingsBuffer, 0, abyte0.length);
                settings = settingsBuffer[0];
                if (!checkOnly) return true;
            } catch (InvalidRecordIDException invalidrecordidexception) {
                recordenumeration.reset();
                return false;
            }
        } catch (Exception exception) {
            return false;
        } finally {
            // The enumeration is destroyed before its store is closed, even on the early returns.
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
                Actor player = actors[0];
                saveBuffer[0] = saveHeader;
                saveBuffer[1] = gameOption;
                // Stats are cut to one byte each, so only values in -128..127 round-trip.
                for (int i = 0; i < Actor.statCount; i++) saveBuffer[2 + i] = (byte) player.stats[i];

                writeInt(player.position[0], saveBuffer, 49);
                writeInt(player.position[1], saveBuffer, 53);
                // stats[35] is stored again as a full int, because the byte copy above keeps only
                // its low 8 bits.
                writeInt(player.stats[35], saveBuffer, 57);
                saveBuffer[61] = (byte) progressLevel;
                writeLong(World.worldTime, saveBuffer, 62);
                for (int j = 0; j < 32; j++) saveBuffer[70 + j] = World.worldBytes[j];

                for (int k = 0; k < 16; k++) saveBuffer[102 + k] = World.zoneBytes[k];

                for (int l = 0; l < 39; l++) {
                    saveBuffer[118 + l] = Actor.entryLevels[l];
                    saveBuffer[157 + l] = Actor.entryValues[l];
                }

                for (int i1 = 0; i1 < 39; i1++) saveBuffer[196 + i1] = Actor.entryFlags[i1] ? (byte) 1 : (byte) 0;

                for (int l1 = 0; l1 < 16; l1++) writeLong(Actor.longValues[l1], saveBuffer, 235 + l1 * 8);

                // The short cast keeps the low 16 bits of each value.
                for (int j2 = 0; j2 < 46; j2++) writeShort((short) (int) Actor.shortValues[j2], saveBuffer, 363 + j2 * 2);

                for (int k3 = 0; k3 < player.extraBytes.length; k3++) saveBuffer[455 + k3] = player.extraBytes[k3];

                for (int l3 = 0; l3 < 64; l3++) {
                    // Timers beyond 64 are not saved. When there are fewer, the remaining slots
                    // keep whatever saveBuffer already held.
                    if (l3 < World.timers.length) writeLong(World.timers[l3], saveBuffer, 495 + l3 * 8);
                }

                for (int i4 = 0; i4 < 16; i4++) saveBuffer[1007 + i4] = (byte) Actor.counters[i4];

                for (int j4 = 0; j4 < 168; j4++) saveBuffer[1023 + j4] = (byte) Actor.gridValues[j4];

                writeInt(Actor.savedNumber, saveBuffer, 1191);
                for (int k4 = 0; k4 < 200; k4++) {
                    // Chars are cut to their low byte, and the text is cut at 200 characters with
                    // zero padding.
                    if (k4 < Actor.savedText.length()) saveBuffer[1195 + k4] = (byte) Actor.savedText.charAt(k4);
                    else saveBuffer[1195 + k4] = 0;
                }

                saveBuffer[1395] = Actor.savedByte;
                for (int l4 = 0; l4 < 252; l4++) saveBuffer[1396 + l4] = progressBytes[l4];

                for (int i5 = 0; i5 < 64; i5++) saveBuffer[1648 + i5] = unlockBytes[i5];

                for (int j5 = 0; j5 < 16; j5++) saveBuffer[1712 + j5] = slotTable[j5];

                for (int k5 = 0; k5 < 10; k5++) {
                    // Names longer than 10 characters are cut, and the unused slots are filled
                    // with -127.
                    if (k5 < playerName.length()) saveBuffer[1728 + k5] = (byte) playerName.charAt(k5);
                    else saveBuffer[1728 + k5] = -127;
                }

                // Each active actor takes an 89-byte block; at most 16 fit.
                int saved = 0;
                for (int i6 = 1; i6 < actors.length; i6++) {
                    Actor actor = actors[i6];
                    // The offset advances only for saved actors, so skipped slots leave no gap;
                    // byte 0 of each block stores the actor index instead.
                    int offset = 1738 + saved * 89;
                    if (actor == null || actor.state == null) continue;
                    // The seventeenth live actor makes the save fail with false before anything is
                    // written. 1738 + 16 * 89 = 3162 keeps all 16 blocks inside the 3172-byte
                    // record.
                    if (saved >= 16) return false;
                    saveBuffer[offset + 0] = (byte) i6;
                    if (actor.firstSet != null) {
                        for (int k6 = 0; k6 < 6; k6++) if (k6 < actor.firstSet.length) saveBuffer[offset + 1 + k6] = actor.firstSet[k6];

                    }
                    if (actor.secondSet != null) {
                        for (int l6 = 0; l6 < 6; l6++) if (l6 < actor.secondSet.length) saveBuffer[offset + 7 + l6] = actor.secondSet[l6];

                    }
                    if (actor.thirdSet != null) {
                        for (int i7 = 0; i7 < 6; i7++) if (i7 < actor.thirdSet.length) saveBuffer[offset + 13 + i7] = actor.thirdSet[i7];

                    }
                    for (int j7 = 0; j7 < 46; j7++) {
                        saveBuffer[offset + 19 + j7] = (byte) actor.stats[j7];
                        // The compound assignment narrows back to byte, so only the low 8 bits of
                        // the difference are kept; a stat of 500 is stored as 98 (500 - 402), and
                        // a result outside -128..127 wraps.
                        if (j7 == 1) saveBuffer[offset + 19 + j7] -= 402;
                    }

                    for (int k7 = 0; k7 < 21; k7++) saveBuffer[offset + 65 + k7] = actor.attributes[k7];

                    for (int l7 = 0; l7 < 3; l7++) saveBuffer[offset + 86 + l7] = actor.state[l7];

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
                byte abyte0[] = recordstore.getRecord(recordenumeration.nextRecordId());
                // Only a record of exactly 3172 bytes is read. A longer one makes the copy throw,
                // and the outer catch turns that into false.
                if (abyte0.length < 3172) return false;
                System.arraycopy(abyte0, 0, saveBuffer, 0, abyte0.length);
                if (checkOnly) return true;
                saveHeader = saveBuffer[0];
                gameOption = saveBuffer[1];
                // A full load restores only the header bytes and progressLevel; the rest stays in
                // saveBuffer for World to pick up after restored is set. A headerOnly load falls
                // through to the final return true.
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
        if (gameState == 16) {
            g.setColor(0);
            g.fillRect(0, 138, 130, 10);
        }
        Actor.drawBox(g, 2, 40, 125, 48, 0xFFFFFF, 0, 0);
        g.setColor(0x486FC);
        g.fillRect(3, 41, 123, 8);
        g.setColor(0xFFFFFF);
        // A single-option dialog always selects option 0.
        if (singleOption) selectedOption = 0;
        if (selectedOption == 1) g.setColor(0x486FC);
        g.fillRect(3, 78, 61, 9);
        if (selectedOption == 0) g.setColor(0x486FC);
        else g.setColor(0xFFFFFF);
        g.fillRect(65, 78, 61, 9);
        g.setColor(0);
        g.fillRect(2, 49, 125, 1);
        int i = 835, j = 276, k = 275;
        // States 6 and 23 use different title and button texts.
        if (6 == gameState || gameState == 23) {
            i = 41;
            j = 13;
            k = 14;
        }
        textRenderer.drawString(g, GLoftMMN.getText(i), 65, 41, 17, 0);
        if (Actor.dialogText != null) {
            String s = Actor.wrapText(Actor.dialogText, 116);
            if (Actor.dialogLength > 3) textRenderer.setStyle(0);
            textRenderer.drawString(g, s, 65, 50, 17, 1);
            textRenderer.resetStyle();
        }
        textRenderer.drawString(g, GLoftMMN.getText(j), 9, 79, 20, 1 - selectedOption);
        textRenderer.drawString(g, GLoftMMN.getText(k), 120, 79, 24, selectedOption);
        int l = 6;
        if (selectedOption == 0) l = 122;
        // The cursor shows for 8 of every 12 frames. It sits at x 122 for option 0 and x 6 for
        // option 1.
        if (frameCount % 12L < 8L) sprites[5].animation.drawFrame(g, 31, 0, l, 77, 0, 0, 0);
        // Left and right change the selection only after this frame's drawing, so the highlight
        // follows on the next frame.
        if (keyStates[3] < 0) selectedOption = 1;
        if (keyStates[4] < 0) selectedOption = 0;
        if (gameState == 23) {
            if (firePressed || keyStates[14] < 0) {
                if (selectedOption == 1) {
                    // The selection is restored before indexing messages, so the message shown
                    // follows the saved selection.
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
        } else if (firePressed && 6 != gameState) {
            // Masking reads the id as 0..255.
            Actor.answerDialog(Actor.dialogId & 0xFF, selectedOption == 1);
            Actor.dialogText = null;
            return;
        }
    }
}
