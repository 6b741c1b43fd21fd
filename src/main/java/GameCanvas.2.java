import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, ScreenLayout {
    static Level stage;
    static Actor player = null;
    static Actor activeEvent = null;
    static Actor actorZ = null;
    static Actor activeScript = null;
    static Actor boss = null;
    static int cursor;
    static int cameraX;
    static int battleWidth;
    static int battleHeight;
    static short cameraX2;
    static short battleFrame;
    static int battleTick;
    static int battleStep;
    static int battleResult;
    static int cursorY;
    static short cursorY2;
    static Unit controlActor = null;
    static int gameMode = 0;
    static PoolNode buffList = null;
    static PoolNode debuffList = null;
    static PoolNode enemyList = null;
    static PoolNode effectItems = null;
    static PoolNode bulletList = null;
    static PoolNode deadList = null;
    static PoolNode deckSlots = null;
    static int cursorRow = 0;
    static Graphics screenGraphics = null;
    static int[] pendingArgs = new int[4];
    static int[] healthCurrent = new int[16];
    static int[] actorFlags = new int[16];
    static byte[] byteStats = new byte[16];
    static int eventTimer = 0;
    static int cardCost = 0;
    static int lastKey = 0;
    static int entityCount = 0;
    static int[] cardIds = null;
    static int[] cardCounts = null;
    static byte[] actionFlags = null;
    static int[] entityTypes = null;
    static int[] atkTable = null;
    static int[] defTable = null;
    static int[] entityLevels = null;
    static int[] commandStarts = null;
    static short[] argumentPool = null;
    static short[] argumentOffsets = null;
    static short[] damageTable = null;
    static short[] entityTileCounts = null;
    static int selectedSlot = -1;
    static int inputPressed = 0;
    static byte[] flags = new byte[64];
    static short[] counters = new short[64];
    static int[] animFrames = new int[448];
    static long frameTimeBase = 0L;
    static byte phase = 0;
    static int focusIndex = -1;
    static int[] flagTable = new int[190];
    static Unit[] actors = null;
    static Unit[] partyMembers = null;
    static int[] args = new int[8];
    static int[] optionOffsets;
    static int[] optionLevels;
    static int[] optionTypes;
    static boolean battleFlag;
    static int cutsceneTarget = 0;
    static int cutsceneStart = 0;
    static int cameraX3 = 0;
    static int cameraAngle = 0;
    static int[] cutscenePoints = new int[3];
    static int cutsceneSpeed;
    static int pendingAction = -1;
    static int pendingLabel = 0;
    static int chapterIndex = 0;
    static int[] counterValues = new int[36];
    static int currentChoice = 0;
    static int choiceLimit = 0;
    static byte[] byteArgs = new byte[2];
    static boolean flagLayout = false;
    static int choiceCount;

    private static boolean runCommand(int slot) {
        boolean keepGoing = false;
        Object heldTarget = null;
        Object heldNode = null;
        Object heldActor = null;
        int cmdPos = cardIds[slot];
        // cardIds holds the cursor relative to the slot's first command. Adding commandStarts
        // gives the absolute index into damageTable, which holds the command types, and into
        // argumentOffsets.
        int cmdIndex = commandStarts[slot] + cmdPos;
        short cmdType = damageTable[cmdIndex];
        // ScreenLayout.glyphWidths gives the argument count for each command type. The copies go
        // into args, which has 8 entries, so no command type may take more than 8 arguments.
        int argCount = ScreenLayout.glyphWidths[cmdType];
        short argStart = argumentOffsets[cmdIndex];
        for (int k = 0; k < argCount; k++) {
            args[k] = argumentPool[argStart + k];
        }
        switch (cmdType) {
            case 0: {
                int evalResult;
                if ((evalResult = evaluateCondition(args[0], args[1], args[2], args[3], args[4], args[5], args[6])) != 1) {
                    // When the condition is not 1, the cursor jumps to the earlier of the two
                    // indices found for command types 15 and 1. The target is stored relative to
                    // the slot start, and the increment at the end of this method then resumes
                    // execution just after the matched command.
                    int matchA = findMatchingIndex(slot, 0, 15);
                    int matchB = findMatchingIndex(slot, 0, 1);
                    if (matchA < matchB) {
                        cardIds[slot] = matchA - commandStarts[slot];
                    } else {
                        cardIds[slot] = matchB - commandStarts[slot];
                    }
                }
                // Returning true lets the next command run in the same update call, so conditions
                // never cost a frame.
                keepGoing = true;
                break;
            }
            case 1:
                keepGoing = true;
                break;
            case 2:
                releaseTarget(slot);
                keepGoing = false;
                break;
            case 3:
                applyVariableOp(args[0], args[1], args[2], args[3], args[4]);
                keepGoing = true;
                break;
            case 4:
                // The argument order is shuffled. args[0] goes to pendingArgs[2], which also
                // becomes focusIndex, and args[3] goes to pendingArgs[3].
                pendingArgs[2] = args[0];
                pendingArgs[3] = args[3];
                pendingArgs[0] = args[1];
                pendingArgs[1] = args[2];
                releaseTarget(slot);
                resetTimer();
                setNextPhase((byte) 6);
                focusIndex = pendingArgs[2];
                keepGoing = false;
                break;
            case 5:
                actorAction(args[0], args[1], args[2]);
                keepGoing = true;
                break;
            case 6: {
                int unitId;
                Unit unit;
                (unit = getActor(unitId = args[0])).stateValues[1] = (short) args[1];
                keepGoing = true;
                break;
            }
            case 7:
                // Times in script arguments are offsets from lastKey, so they become absolute
                // here.
                setViewport(lastKey + args[3], args[1], args[2], args[0]);
                setNextPhase((byte) 1);
                keepGoing = false;
                break;
            case 8:
                setActorParam(args[0], args[1], args[2]);
                setActorValue(args[0], 1, true);
                keepGoing = true;
                break;
            case 9:
                setSlot(slot, args[0], 0, 0);
                keepGoing = false;
                break;
            case 10:
                setCameraTarget(3, args[0], args[1], null, args[2]);
                if (args[2] != 0) {
                    // A non-zero wait argument parks the slot in state 6 until gameMode leaves 3.
                    // Otherwise the script continues immediately.
                    cardCounts[slot] = 6;
                    keepGoing = false;
                    break;
                }

                keepGoing = true;
                break;
            case 11:
                if (args[0] < 0) {
                    setCameraTarget(2, 0, 0, partyMembers[0], args[1]);
                } else {
                    setCameraTarget(2, 0, 0, actors[args[0]], args[1]);
                }

                if (args[1] != 0) {
                    cardCounts[slot] = 6;
                    keepGoing = false;
                    break;
                }

                keepGoing = true;
                break;
            case 12:
                setActorState(args[0], args[1], args[2] == 1);
                keepGoing = true;
                break;
            case 13: {
                int unitId;
                Unit unit;
                (unit = getActor(unitId = args[0])).stateValues[0] = 2;
                // The step per update is ceilDiv(distance, args[3]). startX and startY hold the
                // destination, not the origin, and the sign of the velocity follows the direction.
                int delta = ceilDiv(args[2], args[3]);
                switch (args[1]) {
                    case 0: //上
                        unit.startX = unit.posX;
                        unit.startY = unit.posY - args[2];
                        unit.velX = 0;
                        unit.velY = (short) (-delta);
                        break;
                    case 1: //右
                        unit.startX = unit.posX + args[2];
                        unit.startY = unit.posY;
                        unit.velX = (short) delta;
                        unit.velY = 0;
                        break;
                    case 2: //下
                        unit.startX = unit.posX;
                        unit.startY = unit.posY + args[2];
                        unit.velX = 0;
                        unit.velY = (short) delta;
                        break;
                    case 3: //左
                        unit.startX = unit.posX - args[2];
                        unit.startY = unit.posY;
                        unit.velX = (short) (-delta);
                        unit.velY = 0;
                        break;
                }
                keepGoing = false;
                break;
            }
            case 14: {
                int slotId = allocateSlot(args[0]);
                // The allocated slot id is kept in atkTable so state 1 can watch that slot's
                // health.
                atkTable[slot] = slotId;
                cardCounts[slot] = 1;
                keepGoing = false;
                break;
            }
            case 15:
                System.out.println("unhandle cmdType: " + cmdType);
                keepGoing = false;
                break;
            case 16:
                // The start and all three cutscene points are converted from offsets relative to
                // lastKey into absolute values.
                cutsceneStart = lastKey + args[1];
                cutsceneTarget = args[0];
                cutscenePoints[0] = lastKey + args[3];
                cutscenePoints[1] = lastKey + args[4];
                cutscenePoints[2] = lastKey + args[5];
                cutsceneSpeed = args[2];
                setStage(2);
                setNextPhase((byte) 1);
                keepGoing = false;
                break;
            case 17: {
                int index = toIndex(args[0]);
                int flag = args[1];
                int value = args[2];
                setActorFrameIndex(index, flag);
                if (flag == 1) {
                    if (value == 1) {
                        setActorSubIndex(index, value);
                    }
                } else {
                    setActorSubIndex(index, 0);
                }

                countParty();
                keepGoing = true;
                break;
            }
            case 18: {
                int unusedA = 0;
                int mode;
                switch (args[0]) {
                    case 0:
                        mode = 2;
                        break;
                    case 1:
                        setNextPhase((byte) 4);
                        mode = 1;
                        break;
                    case 2:
                        setNextPhase((byte) 4);
                        mode = 0;
                        break;
                    default:
                        mode = -1;
                        break;
                }
                int unusedB = 0;
                startTransition(mode, 2);
                keepGoing = false;
                break;
            }
            case 19: {
                // The mask turns the sign-extended short back into its unsigned 16 bit id before
                // the type lookup.
                int typeId = getIdType(args[0] & '\uffff');
                int idx;
                addItem(idx = getIdIndex(args[0]), typeId, args[1]);
                keepGoing = false;
                break;
            }
            case 20: {
                int unitIndex = args[0];
                int arg1 = args[1];
                int arg2 = args[2];
                Unit unit;
                (unit = partyMembers[unitIndex]).setOffset(arg1, arg2);
                keepGoing = false;
                break;
            }
            case 21:
                setDialogParams(args[0], args[1], args[2]);
                keepGoing = false;
                break;
            case 22:
                setState((byte) 6);
                keepGoing = false;
                break;
            case 23:
                setState((byte) 14);
                System.out.println("unhandle cmdType: " + cmdType);
                keepGoing = false;
                break;
            case 24:
                cameraX3 = lastKey + args[0];
                pendingLabel = args[1];
                setStage(1);
                setNextPhase((byte) 1);
                keepGoing = false;
                break;
            case 25: {
                int typeRaw;
                // The id is masked to unsigned 16 bits before both index and type are taken from
                // it. The item count is stored in flagTable[args[1]] for later conditions.
                int idx = getIdIndex(typeRaw = args[0] & '\uffff');
                int typeId = getIdType(typeRaw);
                flagTable[args[1]] = getItemCount(idx, typeId);
                keepGoing = false;
                break;
            }
            case 26: {
                int key = args[3];
                // This toggles the key in deckSlots. A present node is unlinked and returned to
                // the pool. An absent key gets a fresh node, inserted after the last node when
                // args[0] is 0, or otherwise at the sorted insert point.
                PoolNode node = deckSlots.findByKey(key);
                if (null == node) {
                    PoolNode fresh;
                    (fresh = PoolNode.acquire()).key = key;
                    PoolNode anchor;
                    if (args[0] == 0) {
                        // deckSlots must hold at least one node here, or there is no anchor to
                        // insert after.
                        anchor = deckSlots.nodeAt(deckSlots.size() - 1);
                    } else {
                        anchor = deckSlots.findInsertPoint(key);
                    }

                    anchor.insertAfter(fresh);
                } else {
                    node.unlink();
                    node.release();
                }

                keepGoing = false;
                break;
            }
            case 27:
                setSlotState(args[0], args[1], args[2], 0xffff & args[3]);
                keepGoing = false;
                break;
            case 28:
                setControlActor(args[0]);
                keepGoing = false;
                break;
            case 29:
                moveActor(args[0], args[1], args[2]);
                break;
            case 30:
                cursor = args[3];
                cameraX = 0;
                battleWidth = (args[0] % '\uffff' << 16) + args[1] % '\uffff';
                battleHeight = args[2];
                break;
            case 31:
                // Masking with 0xFFFF treats each short argument as unsigned before packing, so -1
                // and 0 give 0xFFFF0000.
                battleTick = ((65535 & args[0]) << 16) + (65535 & args[1]);
                battleStep = ((65535 & args[2]) << 16) + (65535 & args[3]);
                battleResult = args[4];
                cursorY = 0;
                break;
            case 32: {
                int unitId;
                Unit unit;
                (unit = getActor(unitId = args[0])).stateValues[5] = (short) args[1];
                keepGoing = true;
                break;
            }
            case 33: {
                int unitId;
                Unit unit;
                (unit = getActor(unitId = args[0])).velX = (short) args[1];
                unit.velY = (short) args[2];
                unit.rangeX = (short) args[3];
                unit.rangeY = (short) args[4];
                keepGoing = true;
                break;
            }
            case 34: {
                int unitId;
                Unit unit;
                (unit = getActor(unitId = args[0])).stateValues[6] = 1;
                unit.stateValues[8] = (short) args[1];
                unit.stateValues[7] = (short) args[2];
                // Mode 0 sets state 0, while modes 1 and 2 both set state 4. All modes anchor
                // start and last position at the current position.
                switch (unit.stateValues[7]) {
                    case 0:
                        unit.stateValues[0] = 0;
                        unit.startX = unit.posX;
                        unit.startY = unit.posY;
                        break;
                    case 1:
                        unit.stateValues[0] = 4;
                        unit.startX = unit.posX;
                        unit.startY = unit.posY;
                        break;
                    case 2:
                        unit.stateValues[0] = 4;
                        unit.startX = unit.posX;
                        unit.startY = unit.posY;
                }

                unit.lastX = unit.posX;
                unit.lastY = unit.posY;
                keepGoing = true;
                break;
            }
            case 35:
                moveActor(args[0], args[1], args[2]);
                keepGoing = true;
                break;
            case 36: {
                for (int k = 0; k < actors.length; k++) {
                    // This only changes units previously marked by command 34, whose
                    // stateValues[6] is 1.
                    if (actors[k].stateValues[6] == 1) {
                        actors[k].stateValues[1] = (short) args[0];
                    }
                }

                keepGoing = true;
                break;
            }
            case 37: {
                int unitId;
                Unit unit;
                (unit = getActor(unitId = args[0])).stateValues[11] = (short) args[1];
                unit.stateValues[10] = (short) args[2];
                // The sprite is switched to the new kind and locked, so the unit's own animation
                // updates do not override it.
                unit.sprite.setKind(unit.stateValues[11]);
                unit.sprite.stats[1] = 1;
                unit.sprite.locked = true;
                keepGoing = true;
                break;
            }
            case 38: {
                int unitId = args[0];
                int valueIndex = args[1];
                int flagIndex = args[2];
                Unit unit = getActor(unitId);
                flagTable[flagIndex] = unit.valueSlots[valueIndex];
                keepGoing = true;
                break;
            }
            case 39:
                setAnimValue(args[0], args[1], args[2]);
                keepGoing = true;
                break;
            case 40: {
                int unitId;
                Unit unit;
                optionOffsets = new int[(unit = getActor(unitId = args[0])).idCount];
                optionLevels = new int[optionOffsets.length];
                optionTypes = new int[optionOffsets.length];
                PoolNode node = bulletList;
                // ids holds pairs, with the id at 2j and its amount or level at 2j+1. Type 65
                // units add the items directly. Other units append nodes after bulletList,
                // advancing node so the list keeps the ids' order.
                for (int j = 0; j < optionOffsets.length; j++) {
                    if(unit.type == 65){
                        optionTypes[j] = getIdType(unit.ids[j << 1] & '\uffff');
                        optionOffsets[j] = getIdIndex(unit.ids[j << 1]);
                        optionLevels[j] = unit.ids[(j * 2) + 1];
                        addItem(optionOffsets[j],optionTypes[j],optionLevels[j]);
                    } else {
                        PoolNode lb;
                        (lb = PoolNode.acquire()).flag = (byte) getIdType(unit.ids[j << 1] & '\uffff');
                        lb.key = getIdIndex(unit.ids[j << 1]);
                        lb.value = unit.ids[(j << 1) + 1];
                        node.insertAfter(lb);
                        node = node.next;
                    }

                }

                currentChoice = 0;
                choiceLimit = optionOffsets.length;
                setNextPhase((byte) 5);
                // Type 65 units also advance pendingOffset by 2 and get a different menu actor
                // with a fixed priority.
                if(unit.type == 65){
                    unit.pendingOffset += 2;
                    player = Actor.create();
                    player.setKind(31);
                    player.priority = 36;
                    player.visible = true;
                    player.active = true;
                    player.floating = true;
                } else {
                    player = Actor.create();
                    player.setKind(24);
                    player.visible = true;
                    player.active = true;
                    player.floating = true;
                }

                keepGoing = false;
                break;
            }
            case 41: {

                flags[inputPressed] = (byte) cmdType;
                // animFrames stores 7 ints per entry. Since 448 / 7 = 64, this matches the 64
                // entries of flags and counters, so inputPressed must stay below 64.
                int base = inputPressed * 7;
                animFrames[base + 0] = args[0];
                animFrames[base + 1] = args[1];
                animFrames[base + 2] = args[2];
                // Commands 41 and 45 store the time relative to lastKey and seed the counter from
                // args[4]. They leave the seventh field untouched.
                animFrames[base + 3] = lastKey + args[3];
                animFrames[base + 4] = args[4];
                animFrames[base + 5] = args[5];
                counters[inputPressed] = (short) args[4];
                inputPressed++;
                break;
            }
            case 42: {
                int base = inputPressed * 7;
                flags[inputPressed] = (byte) cmdType;
                animFrames[base + 0] = args[0];
                animFrames[base + 1] = args[1];
                animFrames[base + 2] = args[2];
                animFrames[base + 3] = args[3];
                animFrames[base + 4] = args[4];
                animFrames[base + 5] = args[5];
                animFrames[base + 6] = args[6];
                // Commands 42, 43 and 44 seed the counter from args[0] instead.
                counters[inputPressed] = (short) args[0];
                inputPressed++;
                keepGoing = true;
                break;
            }
            case 43: {
                int base = inputPressed * 7;
                flags[inputPressed] = (byte) cmdType;
                animFrames[base + 0] = args[0];
                animFrames[base + 2] = args[2];
                animFrames[base + 1] = args[1];
                animFrames[base + 3] = args[3];
                animFrames[base + 4] = args[4];
                animFrames[base + 5] = args[5];
                counters[inputPressed] = (short) args[0];
                inputPressed++;
                keepGoing = true;
                break;
            }
            case 44: {
                int base = inputPressed * 7;
                flags[inputPressed] = (byte) cmdType;
                animFrames[base + 0] = args[0];
                animFrames[base + 1] = args[1];
                animFrames[base + 2] = args[2];
                animFrames[base + 3] = args[3];
                animFrames[base + 4] = args[4];
                animFrames[base + 5] = args[5];
                animFrames[base + 6] = args[6];
                counters[inputPressed] = (short) args[0];
                inputPressed++;
                keepGoing = true;
                break;
            }
            case 45: {
                flags[inputPressed] = (byte) cmdType;
                int base = inputPressed * 7;
                animFrames[base + 0] = args[0];
                animFrames[base + 1] = args[1];
                animFrames[base + 2] = args[2];
                animFrames[base + 3] = lastKey + args[3];
                animFrames[base + 4] = args[4];
                animFrames[base + 5] = args[5];
                counters[inputPressed] = (short) args[4];
                inputPressed++;
                keepGoing = true;
                break;
            }
            case 46:
                resetAnimTimers();
                keepGoing = true;
                break;
            case 47:
                chapterIndex = args[0];
                keepGoing = true;
                break;
            case 48: {
                int unitIndex = args[0];
                int valueIndex = args[1];
                int flagIndex = args[2];
                Unit unit = partyMembers[unitIndex];
                // Party members keep these values from offset 14 in valueSlots.
                flagTable[flagIndex] = unit.valueSlots[14 + valueIndex];
                keepGoing = true;
                break;
            }
            case 49: {
                int slotIndex = args[0];
                assignSlotItem(slotIndex, args[1], getIdIndex(args[2]), true);
                computeUnitStats(slotIndex);
                keepGoing = true;
                break;
            }
            case 50: {
                int unitId = args[0];
                int valueIndex = args[1];
                int flagIndex = args[2];
                Unit unit = getActor(unitId);
                flagTable[flagIndex] = unit.stateValues[valueIndex];
                keepGoing = true;
                break;
            }
            case 51: {
                int unitId = args[0];
                int valueIndex = args[1];
                int value = args[2];
                Unit unit;
                (unit = getActor(unitId)).stateValues[valueIndex] = (short) value;
                keepGoing = true;
                break;
            }
            case 52: {
                int first = args[0];
                int second = args[1];
                byteArgs[second] = (byte) first;
                // byteArgs[0] is always updated. The track only restarts immediately while
                // flagLayout is set and phase is 11.
                if (flagLayout && second == 0 && phase == 11) {
                    stopMusic();
                    playTrack(first);
                }

                keepGoing = true;
                break;
            }
            case 53:
                int option;
                switch (option = args[0]) {
                    case 0:
                        startNewGame2();
                        break;
                    case 1:
                        startNewGame();
                        startLevel(2);
                        break;
                    case 2:
                        startNewGame();
                        startLevel(1);
                        break;
                    case 3: {
                        startNewGame();
                        counterValues[1] = 1;
                        // Option 3 relies on player already having a first child after
                        // startNewGame.
                        player.children[0].setKind(7);
                        player.children[0].refresh();
                        break;
                    }
                    case 4:
                        player = Actor.create();
                        player.setKind(4);
                        player.floating = true;
                        player.refresh();
                        setNextPhase((byte) 5);
                        break;
                }

                keepGoing = false;
                break;
            case 54: {
                int choice;
                choiceCount = choice = args[0];
                player = Actor.create();
                player.kind = 31;
                player.setKind(36);
                player.floating = true;
                // The animation code is offset by the given choice from 1018.
                player.animCode = (short) (1018 + choice);
                player.refresh();
                prepareSms();
                setNextPhase((byte) 5);
                keepGoing = false;
                break;
            }
            case 55: {
                int unitId = args[0];
                int arg1 = args[1];
                int arg2 = args[2];
                Unit unit;
                (unit = getActor(unitId)).setPose(arg1, arg2);
                keepGoing = true;
                break;
            }
            case 56: {
                int flag;
                battleFlag = (flag = args[0]) == 1;
                keepGoing = true;
                break;
            }
            case 57:
                cameraX3 = lastKey + args[1];
                pendingAction = args[0];
                cameraAngle = 5;
                setStage(0);
                setNextPhase((byte) 1);
                keepGoing = false;
                break;
            default:
                System.out.println("unhandle cmdType: " + cmdType);
                keepGoing = false;
        }
        cardIds[slot]++;
        // After every command the cursor advances by one. Once it reaches the start of the next
        // slot's commands, the script is over: the slot is released and keepGoing is forced to
        // false, whatever the command returned. This also applies after a jump. commandStarts
        // therefore needs an entry one past the last slot.
        if (cardIds[slot] + commandStarts[slot] >= commandStarts[slot + 1]) {
            releaseTarget(slot);
            keepGoing = false;
        }
        return keepGoing;
    }

    private static void releaseTarget(int slot) {
        // Type 2 slots end in state 9 and must be left before they can re-arm. Other slots end in
        // state 8, and their interaction target is returned to its end frame unless its type is
        // 65.
        if (entityTypes[slot] == 2) {
            cardCounts[slot] = 9;
        } else {
            cardCounts[slot] = 8;
            if (null != controlActor && null != controlActor.target) {
                if (controlActor.target.type != 65) {
                    controlActor.target.setAnimation(controlActor.target.endFrame);
                }

                controlActor.target = null;
            }
        }

    }
    private static int commandLength(int index) {
        int unused = 0;
        int length;
        if (index == entityCount - 1) {
            // The last slot has no following start index, so its length runs to the end of
            // damageTable.
            length = damageTable.length - commandStarts[index];
        } else {
            length = commandStarts[index + 1] - commandStarts[index];
        }
        return length;
    }

    private static boolean checkTrigger(int slot) {
        boolean keepGoing = false;
        Object unused = null;
        switch (entityTypes[slot]) {
            case 0:
                keepGoing = true;
                break;
            case 1: {
                Unit unit;
                // Type 1 fires only with the control actor overlapping the unit's bounds, grown by
                // about 4 pixels on each side. Key mask 2080 must also be just pressed, and
                // stateValues[5] must be below 10. The unit becomes the target and, unless its
                // type is 65, turns toward the actor.
                if (null != controlActor && rectsOverlap((unit = getActor(entityTileCounts[slot])).posX + unit.bounds[0] - 1 - 4, unit.posY + unit.bounds[1] - 1 - 4, unit.bounds[2] + 8 + 1, unit.bounds[3] + 8 + 1, controlActor.posX + controlActor.bounds[0], controlActor.posY + controlActor.bounds[1], controlActor.bounds[2], controlActor.bounds[3]) && isKeyJustPressed(2080) && controlActor.stateValues[5] < 10) {
                    controlActor.target = unit;
                    if (controlActor.target.type != 65) {
                        unit.alignTo(controlActor.posX, controlActor.posY, 0);
                    }

                    keepGoing = true;
                }
                break;
            }
            case 2: {
                Unit unit;
                // Type 2 fires on overlap alone, with a 4 pixel margin and no key press.
                if (null != controlActor && rectsOverlap((unit = getActor(entityTileCounts[slot])).posX + unit.bounds[0] - 4, unit.posY + unit.bounds[1] - 4, unit.bounds[2] + 8, unit.bounds[3] + 8, controlActor.posX + controlActor.bounds[0], controlActor.posY + controlActor.bounds[1], controlActor.bounds[2], controlActor.bounds[3])) {
                    keepGoing = true;
                }
                break;
            }
        }
        return keepGoing;
    }

    private static void resetState(int slot) {
        cardIds[slot] = 0;
        // State -1 means waiting for the trigger again, with the cursor back at the first command.
        cardCounts[slot] = -1;
    }

    private static void updateAll() {
        // Scripts do not run at all while frameTimeBase is 1 or less.
        if (frameTimeBase <= 1L)
            return;
        for (int i = 0; i < entityCount; i++) {
            updateObject(i);
        }
    }

    private static int evaluateCondition(int leftKind, int leftA, int leftB, int op, int rightKind, int rightA, int rightB) {
        int unused = 0;
        int result;
        return result = applyOp(resolveOperand(leftKind, leftA, leftB), op, resolveOperand(rightKind, rightA, rightB));
    }

    /**
     * Kind 0 is a literal, kind 1 reads flagTable[a] and kind 2 is a random value from a and b.
     * Any other kind yields 0.
     */
    private static int resolveOperand(int kind, int a, int b) { //解析操作数
        int value = 0;
        switch (kind) {
            case 0:
                value = a;
                break;
            case 1:
                value = flagTable[a];
                break;
            case 2:
                value = randomRange(a, b);
                break;
        }

        return value;
    }



    /**
     * This drives one slot's state machine, held in cardCounts. State -1 waits for a trigger and 0
     * runs commands. States 1, 5 and 6 wait on a condition. States 7, 8 and 9 mean finished or
     * released. A state change that allows progress loops again in the same call; any state
     * without a case exits.
     */
    private static void updateObject(int slot) {
        outer:
        while (true) {
            boolean keepGoing = true;
            while (keepGoing) {
                switch (cardCounts[slot]) {
                    // A fired trigger moves straight to running commands without waiting for the
                    // next frame.
                    case -1:
                        if (checkTrigger(slot)) {
                            cardCounts[slot] = 0;
                            continue;
                        }
                        keepGoing = false;
                        continue;
                    case 0:
                        keepGoing = runCommand(slot);
                        continue;
                    case 1: {
                        // State 1 was set by command 14. It waits until that slot's health reaches
                        // zero or below, then clears its byte stat and resumes the script.
                        int actor = atkTable[slot];
                        if (healthCurrent[actor] <= 0) {
                            cardCounts[slot] = 0;
                            byteStats[actor] = 0;
                            continue outer;
                        }
                        keepGoing = false;
                        continue;
                    }
                    case 5: {
                        Unit unit;
                        // State 5 resumes once the chosen state value of the unit equals the level
                        // stored for this slot.
                        if ((unit = getActor(atkTable[slot])).stateValues[defTable[slot]] == entityLevels[slot]) {
                            cardCounts[slot] = 0;
                            continue outer;
                        }
                        keepGoing = false;
                        continue;
                    }
                    case 6: {
                        // State 6 was set by the camera commands when their wait argument was
                        // non-zero. It resumes as soon as gameMode is no longer 3.
                        if (gameMode != 3) {
                            cardCounts[slot] = 0;
                            continue outer;
                        }
                        keepGoing = false;
                        continue;
                    }
                    case 7:
                    case 8:
                        if (actionFlags[slot] == 1) {
                            // Only slots with actionFlags equal to 1 return to state -1 and can
                            // fire again. Others stay finished.
                            resetState(slot);
                        }
                        keepGoing = false;
                        continue;
                    // State 9 belongs to proximity-triggered slots. The slot stays here until the
                    // control actor's position leaves the unit's bounds, widened by 1 on each
                    // side. The target is then cleared and the slot drops to state 8, so standing
                    // still inside the area cannot fire the script repeatedly.
                    case 9: {
                        if (null != controlActor) {
                            Unit unit = getActor(entityTileCounts[slot]);
                            if (!rectContains(controlActor.posX, controlActor.posY, unit.posX + unit.bounds[0] - 1, unit.posY + unit.bounds[1] - 1, unit.bounds[2] + 2, unit.bounds[3] + 2)) {
                                cardCounts[slot] = 8;
                                if (null != controlActor && null != controlActor.target) {
                                    controlActor.target.setAnimation(controlActor.target.endFrame);
                                    controlActor.target = null;
                                }
                            }
                        }
                        keepGoing = false;
                        continue;
                    }
                    default:
                }
            }
            return;
        }
    }
}
