import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Shared game state for one canvas; every field and helper is static, so all callers see the same
 * tables and save buffers.
 */
public final class GameCanvas extends Canvas implements Runnable, ScreenLayout {

    static Actor player = null;
    
    static Actor activeEvent = null;
    
    static Actor actorZ = null;
    
    static Actor activeScript = null;

    static int cursor;

    static int cameraX;

    static int battleWidth;

    static PoolNode buffList = null;
    
    static PoolNode debuffList = null;
    
    static PoolNode enemyList = null;

    static PoolNode effectItems = null;

    static PoolNode deckSlots = null;

    static Graphics screenGraphics = null;

    /**
     * Four-entry scratch array; any reader must keep within these four entries.
     */
    static int[] pendingArgs = new int[4];

    /** Current value of each of the 16 counter slots. */
    static int[] healthCurrent = new int[16];
    
    /** Start value of each counter slot; its sign picks the counting direction. */
    static int[] actorFlags = new int[16];
    
    /** State of each counter slot; 0 means free, 1 means counting. */
    static byte[] byteStats = new byte[16];
    
    /** Index into flagTable that mirrors each counter slot, or -1. */
    static short[] shortStats = new short[16];

    static int pageIndex = 0;

    static int gold = 0;

    static int entityCount = 0;

    static int[] cardIds = null;

    static int[] cardCounts = null;

    static byte[] actionFlags = null;
    
    static int[] entityTypes = null;
    
    static int[] atkTable = null;
    
    static int[] defTable = null;
    
    static int[] entityLevels = null;

    /** Offset table into damageTable and argumentOffsets, one entry more than entityCount. */
    static int[] commandStarts = null;

    static short[] argumentPool = null;

    static short[] argumentOffsets = null;

    static short[] damageTable = null;

    static short[] entityTileCounts = null;

    static int selectedSlot = -1;

    static DataInputStream reader;

    static int focusIndex = -1;

    /**
     * 190 script flags. Flags 0 to 15 are stored in record 1, shared by all slots; flags 16 to 189
     * are stored per slot.
     */
    static int[] flagTable = new int[190];

    static Unit[] actors = null;
    static Unit[] partyMembers = null;

    static String errorMessage = "";

    static DataInputStream dataStream;

    /**
     * Both 8192-byte buffers are reused by every syncRecordStore call and zeroed at its start, so
     * their contents do not survive between calls.
     */
    static byte[] recordBuffer = new byte[8192];

    static byte[] saveBuffer2 = new byte[8192];

    static boolean battleFlag;

    static int[][] deckData;

    static int activeMap = -1;

    /**
     * Nine entries per equipment table, with -1 for an empty entry. They are saved as unsigned
     * shorts but read back through a byte cast.
     */
    static int[] equipWeapon = { -1, -1, -1, -1, -1, -1, -1, -1, -1 };
    static int[] equipArmor = { -1, -1, -1, -1, -1, -1, -1, -1, -1 };
    static int[] equipHelm = { -1, -1, -1, -1, -1, -1, -1, -1, -1 };
    static int[] equipAccessory = { -1, -1, -1, -1, -1, -1, -1, -1, -1 };
    static int[] equipShield = { -1, -1, -1, -1, -1, -1, -1, -1, -1 };
    static int[] equipBoots = { -1, -1, -1, -1, -1, -1, -1, -1, -1 };
    static int[] equipRing = { -1, -1, -1, -1, -1, -1, -1, -1, -1 };

    /**
     * Reads the block at focusIndex from 6.pak. Its fields come in fixed order: tile counts,
     * types, action flags, command lengths, command words, then argument words. Errors are only
     * printed, so on failure the tables can be left half built.
     */
    private static void loadPakData() {
        try {
            loadDataFile("/6.pak");
            seekDataBlock(focusIndex);
        	reader = dataStream;
            
            // entityCount sizes every per-entity array below; a zero count leaves them all empty.
            entityCount = readValue(reader,1);            
            cardIds = new int[entityCount];
            entityTypes = new int[entityCount];
            actionFlags = new byte[entityCount];
            atkTable = new int[entityCount];
            defTable = new int[entityCount];
            entityLevels = new int[entityCount];
            entityTileCounts = new short[entityCount];
            commandStarts = new int[entityCount + 1];
            cardCounts = new int[entityCount];
            selectedSlot = -1;
            for (int k = 0; k < entityCount; k++) {
                entityTileCounts[k] = (short)readValue(reader, 1);
            }
            for (int k = 0; k < entityCount; k++) {
                entityTypes[k] = readValue(reader, 0);
                // Type 4 marks the selected slot. If several entities have type 4, the last one
                // wins; if none does, selectedSlot stays -1.
                if (entityTypes[k] == 4) {
                    selectedSlot = k;
                    
                    cardCounts[selectedSlot] = 0;
                }
            }
            for (int k = 0; k < entityCount; k++) {
                actionFlags[k] = (byte)readValue(reader, 0);
            }            
            // Lengths are turned into running starts. For example, lengths 2, 3, 1 give
            // commandStarts 0, 2, 5 and a final total of 6, so entity k owns entries
            // commandStarts[k] up to commandStarts[k+1].
            int l = 0;
            for (int i1 = 0; i1 < entityCount; i1++) {
                commandStarts[i1] = l;
                l += readValue(reader, 1);
            }
            commandStarts[entityCount] = l;
            damageTable = new short[l];
            argumentOffsets = new short[l];
            for (int j1 = 0; j1 < l; j1++) {
                damageTable[j1] = (short)readValue(reader, 1);
            }
            // Each command's argument count comes from glyphWidths indexed by its damageTable
            // value. The argument offsets are running sums: widths 1, 2, 0 give offsets 0, 1, 3
            // and a pool of 3. The total is a short and wraps past 32767.
            short sos = 0;
            for (int j1 = 0; j1 < l; j1++) {
                argumentOffsets[j1] = sos;
                sos += ScreenLayout.glyphWidths[damageTable[j1]];
            }
            argumentPool = new short[sos];
            for (int k1 = 0; k1 < argumentPool.length; k1++) {
                argumentPool[k1] = (short)readValue(reader, 1);
            }
            
            // The stream is closed before resetState runs, so resetState reads nothing more from
            // the file.
            closeDataFile();
            reader = null;
            
            for (int i1 = 0; i1 < entityCount; i1++) {
                resetState(i1);
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Releases only the per-entity tables. The command and argument tables and entityCount are
     * kept.
     */
    private static void clearLoadedData() {
        cardIds = null;
        entityTypes = null;
        actionFlags = null;
        atkTable = null;
        defTable = null;
        entityLevels = null;
        entityTileCounts = null;
        commandStarts = null;
        cardCounts = null;
    }

    /**
     * Applies an assignment or arithmetic operation (codes 6 to 11) to flagTable[targetLvl].
     * The operand is a constant, another flag or a random value, chosen by operand.
     */
    private static void applyVariableOp(int targetLvl, int op, int operand, int argsIndex, int args) {
        // Any other operand code leaves value 0. With op 10 or 11 a zero value throws
        // ArithmeticException.
        short value = 0;
        switch (operand) {
            case 0:
                value = (short) argsIndex;
                break;
            case 1:
                // The flag, or random value, is cut to a short before use, so values beyond the
                // range -32768 to 32767 wrap.
                value = (short) flagTable[argsIndex];
                break;
            case 2:
                value = (short) randomRange(argsIndex, args);
                break;
        }
        // Op codes outside 6 to 11 leave the flag unchanged.
        switch (op) {
            case 6:
                flagTable[targetLvl] = value;
                break;
            case 7:
                flagTable[targetLvl] += value;
                break;
            case 8:
                flagTable[targetLvl] -= value;
                break;
            case 9:
                flagTable[targetLvl] *= value;
                break;
            case 10:
                flagTable[targetLvl] /= value;
                break;
            case 11:
                flagTable[targetLvl] %= value;
                break;
        }
    }

    /**
     * Saves (bSave) or loads the slot at index. Record 1 holds the slot summaries,
     * the first 16 flags and the equipment tables; each slot lives in record index + 2.
     * Returns 1 on failure, else 0.
     */
    private static int syncRecordStore(boolean bSave, int index) {
        int result = 0;
        RecordStore recordStore = null;
        RecordEnumeration rE = null;
        int id = 0;
        int index2 = index + 2;
        byte[] saveFData2 = recordBuffer;
        byte[] saveFData1 = saveBuffer2;
        // Zeroing both buffers first ensures unwritten tail bytes are saved as zero rather than
        // stale data from an earlier save.
        for (int i = 0; i < saveFData2.length; i++) {
            saveFData2[i] = 0;
        }
        for (int i = 0; i < saveFData1.length; i++) {
            saveFData1[i] = 0;
        }
        try {
            recordStore = RecordStore.openRecordStore("RPG2", true);
            // If opening the store fails, rE stays null. The next block then throws, the exception
            // is caught, and the call goes on with a null store.
            rE = recordStore.enumerateRecords(null, null, false);
        }
        catch (Exception exception) {
            exception.printStackTrace();
            errorMessage += exception.getMessage();
        }
        try {
            // On an empty store this creates record 1, which is 1024 bytes and holds the current
            // flags and equipment, followed by three zeroed 8192-byte slot records. That gives
            // record IDs 1 to 4, so only index 0 to 2 have a matching slot record.
            if (!rE.hasNextElement()) {
                // Layout of record 1: bytes 0 to 107 hold three 9-int summaries (108 bytes); the
                // 16 flags start at 108, then the seven 9-short equipment tables. 108 + 64 + 126 =
                // 298 bytes in all.
                int n = (100 + 8);
                for (int i = 0; i < 16; i++) {
                    writeInt(saveFData2, n, flagTable[0 + i]);
                    n += 4;
                }
                for (int i = 0; i < 9; i++) {
                    writeUnsignedShort(saveFData2, n, equipWeapon[i]);
                  n += 2;
                }
                for (int i = 0; i < 9; i++) {
                  writeUnsignedShort(saveFData2, n, equipArmor[i]);
                  n += 2;
                }
                for (int i = 0; i < 9; i++) {
                  writeUnsignedShort(saveFData2, n, equipHelm[i]);
                  n += 2;
                }
                for (int i = 0; i < 9; i++) {
                  writeUnsignedShort(saveFData2, n, equipAccessory[i]);
                  n += 2;
                }
                for (int i = 0; i < 9; i++) {
                  writeUnsignedShort(saveFData2, n, equipShield[i]);
                  n += 2;
                }
                for (int i = 0; i < 9; i++) {
                  writeUnsignedShort(saveFData2, n, equipBoots[i]);
                  n += 2;
                }
                for (int i = 0; i < 9; i++) {
                  writeUnsignedShort(saveFData2, n, equipRing[i]);
                  n += 2;
                }
                // Only the first 1024 bytes of the shared buffer are stored as record 1; the
                // layout needs 298 of them.
                recordStore.addRecord(saveFData2, 0, 1024);
                for (int ix = 1; ix < 4; ix++) {
                    recordStore.addRecord(saveFData1, 0, saveFData1.length);
                }
            }
            else {
                saveFData2 = recordStore.getRecord(1);
                // The summaries, flags and equipment are loaded only for index 0 to 2. On a save
                // the values are skipped but still read, so the offsets stay in step.
                if (index < 3) {
                    for (int i = 0; i < 3; i++) {
                        int offset = i * 9 * 4;
                        for (int k = 0; k < 9; k++) {
                            deckData[i][k] = readInt(saveFData2, offset);
                            offset += 4;
                        }
                    }
                    int n = (100 + 8);
                    for (int i = 0; i < 16; i++) {
                        if (!bSave) flagTable[0 + i] = readInt(saveFData2, n);
                        n += 4;
                    }
                    for (int i = 0; i < 9; i++) {
                      if (!bSave) equipWeapon[i] = (byte)readShort(saveFData2, n);
                      n += 2;
                    }
                    for (int i = 0; i < 9; i++) {
                      if (!bSave) equipArmor[i] = (byte)readShort(saveFData2, n);
                      n += 2;
                    }
                    for (int i = 0; i < 9; i++) {
                      if (!bSave) equipHelm[i] = (byte)readShort(saveFData2, n);
                      n += 2;
                    }
                    for (int i = 0; i < 9; i++) {
                      if (!bSave) equipAccessory[i] = (byte)readShort(saveFData2, n);
                      n += 2;
                    }
                    for (int i = 0; i < 9; i++) {
                      if (!bSave) equipShield[i] = (byte)readShort(saveFData2, n);
                      n += 2;
                    }
                    for (int i = 0; i < 9; i++) {
                      if (!bSave) equipBoots[i] = (byte)readShort(saveFData2, n);
                      n += 2;
                    }
                    for (int i = 0; i < 9; i++) {
                      if (!bSave) equipRing[i] = (byte)readShort(saveFData2, n);
                      n += 2;
                    }
                }
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        try {
            // On a negative index only record 1 is created or read; nothing is written.
            if (index >= 0) {
                if (bSave) {
                    int i5 = 0;
                    // Slot layout: the focus byte, entityCount, then five ints per entity, then 16
                    // counter slots of 14 bytes each, then flags 16 to 189, the party, the actors,
                    // four lists, gold, map, battle flag and deck. The load branch must read them
                    // in exactly this order.
                    saveFData1[i5++] = (byte)focusIndex;
                    writeInt(saveFData1, i5, entityCount);
                    i5 += 4;
                    for (int k = 0; k < entityCount; k++) {
                        writeInt(saveFData1, i5, cardIds[k]);
                        i5 += 4;
                        writeInt(saveFData1, i5, cardCounts[k]);
                        i5 += 4;
                        writeInt(saveFData1, i5, atkTable[k]);
                        i5 += 4;
                        writeInt(saveFData1, i5, defTable[k]);
                        i5 += 4;
                        writeInt(saveFData1, i5, entityLevels[k]);
                        i5 += 4;
                    }
                    for (int k = 0; k < 16; k++) {
                      writeInt(saveFData1, i5, (int)byteStats[k]);
                      i5 += 4;
                      writeInt(saveFData1, i5, healthCurrent[k]);
                      i5 += 4;
                      writeShort(saveFData1, i5, shortStats[k]);
                      i5 += 2;
                      writeInt(saveFData1, i5, actorFlags[k]);
                      i5 += 4;
                    }
                    for (int kx = 0; kx < 190; kx++) {
                        // Flags 0 to 15 are skipped here because record 1 holds them, so 174 ints
                        // are written.
                        if (kx >= 16) {
                            writeInt(saveFData1, i5, flagTable[kx]);
                            i5 += 4;
                        }
                    }
                    for (int i = 0; i < 6; i++) {
                        writeUnsignedShort(saveFData1, i5, partyMembers[i].kind);
                        i5 += 2;
                        writeShort(saveFData1, i5, partyMembers[i].posX);
                        i5 += 2;
                        writeShort(saveFData1, i5, partyMembers[i].posY);
                        i5 += 2;
                        for (int k = 0; k < partyMembers[i].stats.length; k++) {
                            writeInt(saveFData1, i5, partyMembers[i].stats[k]);
                            i5 += 4;
                        }
                        // The inventory head node is a sentinel; only the nodes after it are
                        // counted and written.
                        if (null != partyMembers[i].inventory.next) {
                            writeInt(saveFData1, i5, partyMembers[i].inventory.next.size());
                            i5 += 4;
                            PoolNode node;
                            for (node = partyMembers[i].inventory.next; node != null; node = node.next) {
                                writeInt(saveFData1, i5, node.id);
                                i5 += 4;
                                writeInt(saveFData1, i5, node.count);
                                i5 += 4;
                            }
                        }
                        else {
                            writeInt(saveFData1, i5, 0);
                            i5 += 4;
                        }
                        for (int k = 0; k < partyMembers[i].attributes.length; k++) {
                            writeShort(saveFData1, i5, partyMembers[i].attributes[k]);
                            i5 += 2;
                        }
                    }
                    // The actor count is written, but loading skips it and uses the current
                    // actors.length. Loading only lines up if the actor table has the same size
                    // and layout as when it was saved.
                    writeInt(saveFData1, i5, actors.length);
                    i5 += 4;
                    for (int i = 0; i < actors.length; i++) {
                        writeUnsignedShort(saveFData1, i5, actors[i].kind);
                        i5 += 2;
                        writeShort(saveFData1, i5, actors[i].posX);
                        i5 += 2;
                        writeShort(saveFData1, i5, actors[i].posY);
                        i5 += 2;
                        for (int k = 0; k < actors[i].attributes.length; k++) {
                            writeShort(saveFData1, i5, actors[i].attributes[k]);
                            i5 += 2;
                        }
                        writeUnsignedShort(saveFData1, i5, actors[i].pairCount);
                        i5 += 2;
                        for (int k = 0; k < actors[i].pairCount; k++) {
                            writeUnsignedShort(saveFData1, i5, actors[i].pairs[k * 2]);
                            i5 += 2;
                            writeUnsignedShort(saveFData1, i5, actors[i].pairs[(k * 2) + 1]);
                            i5 += 2;
                        }
                    }
                    
                    // The count comes from countItems with the list's type code (1 buffs, 2
                    // debuffs, 0 enemies, 4 items). If it differs from the number of nodes walked
                    // next, loading reads the wrong entries.
                    writeInt(saveFData1, i5, countItems(1));
                    i5 += 4;
                    for (PoolNode node = buffList.next; null != node; node = node.next) {
                        writeInt(saveFData1, i5, node.id);
                        i5 += 4;
                        
                        writeInt(saveFData1, i5, node.count);
                        i5 += 4;
                    }
                    writeInt(saveFData1, i5, countItems(2));
                    i5 += 4;
                    for (PoolNode node = debuffList.next; null != node; node = node.next) {
                        writeInt(saveFData1, i5, node.id);
                        i5 += 4;
                        writeInt(saveFData1, i5, node.count);
                        i5 += 4;
                    }
                    writeInt(saveFData1, i5, countItems(0));
                    i5 += 4;
                    for (PoolNode node = enemyList.next; null != node; node = node.next) {
                        writeInt(saveFData1, i5, node.id);
                        i5 += 4;
                        
                        writeInt(saveFData1, i5, node.count);
                        i5 += 4;
                    }
                    writeInt(saveFData1, i5, countItems(4));
                    i5 += 4;
                    for (PoolNode node = effectItems.next; null != node; node = node.next) {
                        writeInt(saveFData1, i5, node.id);
                        i5 += 4;
                        
                        writeInt(saveFData1, i5, node.count);
                        i5 += 4;
                    }
                    writeInt(saveFData1, i5, gold);
                    i5 += 4;
                    writeInt(saveFData1, i5, activeMap);
                    i5 += 4;
                    writeInt(saveFData1, i5, battleFlag ? 1 : 0);
                    i5 += 4;
                    // The deck is written as its size minus one entries, which treats the head
                    // node as a sentinel. Each entry is an id followed by a zero placeholder int
                    // that loading skips.
                    int ix = deckSlots.size() - 1;
                    writeInt(saveFData1, i5, ix);
                    i5 += 4;
                    PoolNode node = deckSlots.next;
                    for (int k = 0; k < ix; k++) {
                        writeInt(saveFData1, i5, node.id);
                        i5 += 4;
                        writeInt(saveFData1, i5, 0);
                        i5 += 4;
                        node = node.next;
                    }
                    // Writing past 8192 bytes would already have thrown
                    // ArrayIndexOutOfBoundsException, so this message is only set when the end
                    // lands exactly on 8192.
                    if (i5 >= 8192) {
                        errorMessage = "过长 " + i5;
                    }
                    // The whole 8192-byte buffer is stored, whatever length was actually used.
                    recordStore.setRecord(index2, saveFData1, 0, saveFData1.length);
                    // The slot summary counts saves in entry 0, holds the focus in entry 4, and
                    // holds three findActor results in entries 1 to 3. It is then copied into
                    // record 1 together with the current flags and equipment.
                    if (index < 3) {
                        // With index 0 to 2, deckData must have been filled by the read of record
                        // 1 above; a brand-new store skips that read.
                        deckData[index][0]++;
                        deckData[index][4] = focusIndex;
                        for (int k = 0; k < 3; k++) {
                            deckData[index][1 + k] = findActor(0, k, 12, 1);
                        }
                        int offset = index * 9 * 4;
                        for (int h = 0; h < 9; h++) {
                            writeInt(saveFData2, offset, deckData[index][h]);
                            offset += 4;
                        }
                        int n = (100 + 8);
                        for (int i = 0; i < 16; i++) {
                            writeInt(saveFData2, n, flagTable[0 + i]);
                            n += 4;
                        }
                        for (int i = 0; i < 9; i++) {
                          writeUnsignedShort(saveFData2, n, equipWeapon[i]);
                          n += 2;
                        }
                        for (int i = 0; i < 9; i++) {
                          writeUnsignedShort(saveFData2, n, equipArmor[i]);
                          n += 2;
                        }
                        for (int i = 0; i < 9; i++) {
                          writeUnsignedShort(saveFData2, n, equipHelm[i]);
                          n += 2;
                        }
                        for (int i = 0; i < 9; i++) {
                          writeUnsignedShort(saveFData2, n, equipAccessory[i]);
                          n += 2;
                        }
                        for (int i = 0; i < 9; i++) {
                          writeUnsignedShort(saveFData2, n, equipShield[i]);
                          n += 2;
                        }
                        for (int i = 0; i < 9; i++) {
                          writeUnsignedShort(saveFData2, n, equipBoots[i]);
                          n += 2;
                        }
                        for (int i = 0; i < 9; i++) {
                          writeUnsignedShort(saveFData2, n, equipRing[i]);
                          n += 2;
                        }
                        // Unlike creation, this rewrite stores only the first n (298) bytes as
                        // record 1.
                        recordStore.setRecord(1, saveFData2, 0, n);
                    }
                }
                else {
                    saveFData1 = recordStore.getRecord(index2);
                    int i5 = 0;
                    // A negative first byte marks an unused slot; a zeroed slot has byte 0, so it
                    // still counts as used. The tables then keep their current values.
                    if (saveFData1[0] >= 0) {
                        focusIndex = saveFData1[0];
                        i5++;
                        // The stored count overwrites entityCount, but the arrays are not resized.
                        // A count larger than the loaded tables throws.
                        entityCount = readInt(saveFData1, 1);
                        i5 += 4;
                        for (int k = 0; k < entityCount; k++) {
                            cardIds[k] = readInt(saveFData1, i5);
                            i5 += 4;
                            cardCounts[k] = readInt(saveFData1, i5);
                            i5 += 4;
                            atkTable[k] = readInt(saveFData1, i5);
                            i5 += 4;
                            defTable[k] = readInt(saveFData1, i5);
                            i5 += 4;
                            entityLevels[k] = readInt(saveFData1, i5);
                            i5 += 4;
                        }
                        for (int k = 0; k < 16; k++) {
                          byteStats[k] = (byte)readInt(saveFData1, i5);
                          i5 += 4;
                          healthCurrent[k] = readInt(saveFData1, i5);
                          i5 += 4;
                          shortStats[k] = readShort(saveFData1, i5);
                          i5 += 2;
                          actorFlags[k] = readInt(saveFData1, i5);
                          i5 += 4;
                        }
                        for (int kx = 16; kx < 190; kx++) {
                            // The byte cast keeps only -128 to 127 of each saved flag, although
                            // the save wrote full ints.
                            flagTable[kx] = (byte)readInt(saveFData1, i5);
                            i5 += 4;
                        }
                        for (int i = 0; i < 6; i++) {
                            partyMembers[i].kind = readShort(saveFData1, i5);
                            i5 += 2;
                            partyMembers[i].posX = readShort(saveFData1, i5);
                            i5 += 2;
                            partyMembers[i].posY = readShort(saveFData1, i5);
                            i5 += 2;
                            for (int k = 0; k < partyMembers[i].stats.length; k++) {
                                partyMembers[i].stats[k] = readInt(saveFData1, i5);
                                i5 += 4;
                            }
                            int ix = readInt(saveFData1, i5);
                            i5 += 4;
                            // Party inventory nodes are appended after the current head without
                            // clearing it, so loading into a party that already has items keeps
                            // those items.
                            PoolNode node = partyMembers[i].inventory;
                            for (int k = 0; k < ix; k++) {
                                PoolNode entry = PoolNode.acquire();
                                entry.id = readInt(saveFData1, i5);
                                i5 += 4;
                                
                                entry.count = readInt(saveFData1, i5);
                                i5 += 4;
                                node.insertAfter(entry);
                                node = node.next;
                            }
                            for (int k = 0; k < partyMembers[i].attributes.length; k++) {
                                partyMembers[i].attributes[k] = readShort(saveFData1, i5);
                                i5 += 2;
                            }
                        }
                        int s = 0;
                        // The stored actor count is skipped; the current table decides the count.
                        i5 += 4;
                        for (int i = 0; i < actors.length; i++) {
                          actors[i].kind = readShort(saveFData1, i5);
                          i5 += 2;
                          actors[i].posX = readShort(saveFData1, i5);
                          // The loaded position also becomes the actor's start position.
                          actors[i].startX = actors[i].posX;
                          i5 += 2;
                          actors[i].posY = readShort(saveFData1, i5);
                          actors[i].startY = actors[i].posY;
                          i5 += 2;
                          for (int k = 0; k < actors[i].attributes.length; k++) {
                            actors[i].attributes[k] = readShort(saveFData1, i5);
                            i5 += 2;
                          }
                          short pairCount = readShort(saveFData1, i5);
                          i5 += 2;
                          for (int k = 0; k < pairCount; k++) {
                            short first = readShort(saveFData1, i5);
                            i5 += 2;
                            short second = readShort(saveFData1, i5);
                            i5 += 2;
                            actors[i].addPair(first, second);
                          }
                        }
                        int ix = readInt(saveFData1, i5);
                        i5 += 4;
                        // Each list is extended from its head without being emptied first. The
                        // cast keeps the id as a short and the count as a byte.
                        PoolNode buffTail = buffList;
                        for (int k = 0; k < ix; k++) {
                            PoolNode entry = PoolNode.acquire();
                            entry.type = 1;
                            
                            entry.id = (short) readInt(saveFData1, i5);
                            i5 += 4;
                            
                            entry.count = (byte) readInt(saveFData1, i5);
                            i5 += 4;
                            buffTail.insertAfter(entry);
                            buffTail = entry;
                        }
                        ix = readInt(saveFData1, i5);
                        i5 += 4;
                        PoolNode debuffTail = debuffList;
                        for (int k = 0; k < ix; k++) {
                            PoolNode entry = PoolNode.acquire();
                            entry.type = 2;
                            
                            entry.id = (short) readInt(saveFData1, i5);
                            i5 += 4;
                            
                            entry.count = (byte) readInt(saveFData1, i5);
                            i5 += 4;
                            debuffTail.insertAfter(entry);
                            debuffTail = entry;
                        }
                        ix = readInt(saveFData1, i5);
                        i5 += 4;
                        PoolNode enemyTail = enemyList;
                        for (int k = 0; k < ix; k++) {
                            PoolNode entry = PoolNode.acquire();
                            entry.type = 0;
                            
                            entry.id = (short) readInt(saveFData1, i5);
                            i5 += 4;
                            
                            entry.count = (byte) readInt(saveFData1, i5);
                            i5 += 4;
                            enemyTail.insertAfter(entry);
                            enemyTail = entry;
                        }
                        ix = readInt(saveFData1, i5);
                        i5 += 4;
                        PoolNode itemTail = effectItems;
                        for (int k = 0; k < ix; k++) {
                            PoolNode entry = PoolNode.acquire();
                            entry.type = 4;
                            
                            entry.id = (short) readInt(saveFData1, i5);
                            i5 += 4;
                            
                            entry.count = (byte) readInt(saveFData1, i5);
                            i5 += 4;
                            itemTail.insertAfter(entry);
                            itemTail = entry;
                        }
                        gold = readInt(saveFData1, i5);
                        i5 += 4;
                        activeMap = readInt(saveFData1, i5);
                        i5 += 4;
                        // The map loads before the battle flag and deck are read, so loadMap sees
                        // the previous battleFlag and deck.
                        loadMap(activeMap);
                        battleFlag = (readInt(saveFData1, i5) > 0);
                        i5 += 4;
                        ix = readInt(saveFData1, i5); i5 += 4;
                        for (int k = 0; k < ix; k++) {
                            PoolNode entry = PoolNode.acquire();
                            entry.id = readInt(saveFData1, i5);
                            i5 += 4;
                            // Deck entries are placed by findInsertPoint instead of being
                            // appended, so their order is rebuilt rather than copied. The second
                            // i5 step skips the zero placeholder.
                            PoolNode slot = deckSlots.findInsertPoint(entry.id);
                            slot.insertAfter(entry);
                            i5 += 4;
                        }
                    }
                }
            }
            // Cleanup runs only inside this try, so an exception earlier in the block skips
            // closing the store.
            if (rE != null) {
                rE.destroy();
            }
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                }
                catch (RecordStoreException exception1) {
                    exception1.printStackTrace();
                }
            }
            System.gc();
        }
        catch (Exception exception) {
            exception.printStackTrace();
            errorMessage = exception.getMessage();
            result = 1;
        }
        return result;
    }

    /**
     * Sets counter slot index. digits 0 starts counting from energy and mirrors it to the linked
     * flag. Codes 1 to 3 set states 4, 3 and 1 without touching the value. Code 4 frees the slot
     * and unlinks it from its flag.
     */
    private static void setSlotState(int index, int digits, int data, int energy) {
        switch (digits) {
            case 0:
                healthCurrent[index] = energy;
                actorFlags[index] = energy;
                byteStats[index] = (byte)1;
                shortStats[index] = (short)data;
                
                // A negative link (-1) means the slot mirrors no flag.
                if (shortStats[index] >= 0)
                    flagTable[shortStats[index]] = actorFlags[index];
                break;
            case 1:
                byteStats[index] = (byte)4;
                shortStats[index] = (short)data;
            break;
            case 2:
                byteStats[index] = (byte)3;
                shortStats[index] = (short)data;
                break;
            case 3:
                // Resumes counting from the current value without resetting it.
                byteStats[index] = (byte)1;
                shortStats[index] = (short)data;
                break;
            case 4:
                byteStats[index] = 0;
                healthCurrent[index] = 0;
                shortStats[index] = -1;
                break;
        }
    }

    /** Counts every running slot one step towards zero (down for positive starts, else up). */
    private static void stepSlotAnimations() {
        // Only state 1 counts, and nothing stops at zero. For example, a start of 3 gives 2, 1, 0,
        // -1; a start of 0 counts up from 0.
        for (int i = 0; i < 16; i++) {
            if (byteStats[i] == 1) {
                if (actorFlags[i] > 0) {
                    healthCurrent[i]--;
                } else {
                    healthCurrent[i]++;
                }
                if (shortStats[i] >= 0)
                    flagTable[shortStats[i]] = healthCurrent[i];
            }
        }
    }

    /**
     * 0 clears the fixed slots 0 to 11, 1 clears the pool slots 12 to 15, and 2 clears all. Any
     * other code clears nothing.
     */
    private static void resetSlotRange(int valX) {
        int minNum = 0;
        int maxNum = 0;
        switch (valX) {
            case 0:
                minNum = 0;
                maxNum = 12;
                break;
            case 1:
                minNum = 12;
                maxNum = 16;
                break;
            case 2:
                minNum = 0;
                maxNum = 16;
                break;
        }
        for (int i = minNum; i < maxNum; ++i) {
            actorFlags[i] = 0;
            healthCurrent[i] = 0;
            byteStats[i] = 0;
            shortStats[i] = -1;
        }
    }

    /** Takes the first free slot among 12 to 15 and starts it at healthVal; -1 if none is free. */
    private static int allocateSlot(int healthVal) {
        for (int i = 0; i < 4; i++) {
            if (byteStats[12 + i] == 0) {
                byteStats[12 + i] = (byte)1;
                healthCurrent[12 + i] = healthVal;
                actorFlags[12 + i] = healthVal;
                return 12 + i;
            }
        }
        return -1;
    }
}
