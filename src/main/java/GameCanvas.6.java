import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, ScreenLayout {
    static Level stage;
    static Actor rootActor = null;
    static Actor menuRoot = null;
    static Actor activeScript = null;
    static Actor enemyUnit = null;
    static int scrollX;
    static int scrollY;
    static short mapWidth;
    static short mapHeight;
    static short mapLayers;
    static int offsetX;
    static int offsetY;
    static int offsetZ;
    static short clipLeft;
    static short clipTop;
    static short clipRight;
    static short clipBottom;
    static short clipWidth;
    static short clipHeight;
    static Unit leaderUnit = null;
    static Unit targetUnit = null;
    static int selectedIndex = -1;
    static PoolNode pendingItems = null;
    static PoolNode spareList = null;
    static PoolNode itemList = null;
    static int cursorRow = 0;
    static byte[] dataBuffer;
    static int[] slotValues = new int[16];
    static byte[] slotTypes = new byte[16];
    static short[] slotIds = new short[16];
    static int slotCount = 0;
    static int pageIndex = 0;
    static short[] mapData = null;
    static int lastKey = -1;
    static int currentQueueIndex = 0;
    static int queueEnd = 0;
    static byte[] flags = new byte[64];
    static short[] counters = new short[64];
    static int[] commandArgs = new int[448];
    static int currentMusic = -1;
    static int cameraY = 0;
    static int selectedItem = -1;
    static int[] gameVars = new int[190];
    static Image[] enemyImages = null;
    static boolean[] enabledFlags = null;
    static int drawCount = 0;
    static Unit[] partyUnits = null;
    static Image badgeImage = null;
    static Unit background = null;
    static Unit[] playerUnits = null;
    static Unit[] enemyUnits = null;
    static Unit cursorSprite = null;
    static int pathStatus = 0;
    static Unit[] spriteList = new Unit[16];
    static int spriteCount = 0;
    static int[][] enemyTable;
    static int[][] itemTable;
    static int[][] skillTable;
    static int[][] formationTable;
    static int escapeMessage = 0;
    static int[] dialogQueue = new int[64];
    static int messageTimer = 0;
    static int lastQueueIndex = 0;
    static int eventIndex = 0;
    static int[] battleParams = null;
    static int turnPhase = 0;
    static int[] orderList = new int[6];
    static int enemyCount2;
    static int menuNext = 0;
    static Image backgroundImage2;
    static int chapterIndex = 0;
    static int dialogFlag = 0;
    static int activeIndex = 0;
    static int[] enemyImageIds = new int[3];
    static int inputMode = 0;
    static int[] cursorPath = new int[4];
    static int eventCount = 0;
    static int eventCursor = 0;
    static Unit focusSprite = null;
    static int actionType = 0;
    static int actionIndex = 0;
    static int waitTimer;
    static int inputPressed = 0;
    static int clipShift = 0;
    static int actionLength = 0;
    static int targetFlags = 0;
    static int speedTick = 0;
    static int[] counterValues = new int[36];
    static int pendingSelect = -1;
    static int state;
    static int playerCount = 0;
    static byte[] musicTracks = new byte[2];
    static boolean flagLayout = false;
    static int choiceCount;

    private static void runPhase() {
        switch (cameraY) {
            case 0:
                if (flagLayout) {
                    stopMusic();
                }
                dialogFlag = 0;
                enemyCount2 = activeIndex = 0;
                spriteCount = eventCount = eventCursor = 0;
                resetBattleState();
                System.gc();
                break;

            case 1:
                menuRoot = Actor.create();
                menuRoot.setAnimation(20);
                activeScript = Actor.create();
                activeScript.setAnimation(0);
                menuRoot.addChild(activeScript);
                enemyUnit = Actor.create();
                enemyUnit.setAnimation(21);
                menuRoot.active = true;
                menuRoot.visible = true;
                enemyUnit.active = false;
                enemyUnit.visible = false;
                Actor spwan = Actor.create();
                spwan.setAnimation(36);
                spwan.drawFlags = 1024;
                spwan.visible = false;
                spwan.active = false;
                menuRoot.addChild(spwan);
    
                break;

            case 2:
                for (int i = 0x0; i < dialogQueue.length; i++)
                    dialogQueue[i] = 0x0;
                gameVars[187] = 0;
                break;

            case 3: { // 把表中第4项为1的节点移到 itemList 后面
                // This walks pendingItems from the node after its head. behindItem is moved
                // forward before node is unlinked, so the loop never follows links from a node
                // that has already been detached.
                PoolNode behindItem = pendingItems.next;
                PoolNode behindDead = itemList;
                PoolNode node = behindItem;
                while (null != node) {
                    // A node stays in place unless column 4 of its itemTable row equals 1.
                    if (itemTable[node.key][4] != 1) {
                        node = behindItem = behindItem.next;
                        continue;
                    }    
                    behindItem = behindItem.next;
                    node.unlink();
                    node.prev = null;
                    node.next = null;
                    // Moved nodes are inserted one after another after itemList's head, so they
                    // keep the order they had in pendingItems.
                    behindDead.insertAfter(node);
                    behindDead = behindDead.next;
                    node = behindItem;
                }
                break;
            }

            case 4: {
                // 只加载本组敌人需要的图片，其余的释放
                for (int i = 0; i < 0x3; i++) {
                    // battleParams[2] selects the formation row. Columns 0 to 2 hold enemy ids,
                    // and a negative id means the slot is empty.
                    int enemyID = formationTable[battleParams[2]][0 + i];
                    if (enemyID >= 0)
                        enemyImageIds[i] = 41 + enemyTable[enemyID][1];
                    else
                        enemyImageIds[i] = -1;
                    System.out.println("enemyID: " + enemyID);
                }
    
                int resetID = 0;
                // 0x29 to 0x37 is the image index range 41 to 55, which is 41 plus enemyTable
                // column 1. Images this formation does not use are dropped so their memory can be
                // reclaimed.
                for (int k = 0x29; k <= 0x37; k++) {
                    // When the inner loop runs to the end, resetID becomes 3, which marks "not
                    // used by this formation".
                    for (resetID = 0; resetID < 0x3; resetID++)
                        if (enemyImageIds[resetID] == k)
                            break;
                    if (resetID < 0x3) {
                        if (null == enemyImages[k]) {
                            try {
                                // If loading fails, the slot stays null and the failure is only
                                // printed.
                                enemyImages[k] = Image.createImage("/png" + k);
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                    } else {
                        if (null != enemyImages[k])
                            enemyImages[k] = null;
                    }
                }
    
                break;
            }

            case 5:
                // This scans the six party members. Those with statusFlags[13] equal to 1 are
                // copied into battle units, up to three of them.
                for (int i = 0; i < 0x6; i++) {
                    Unit ch = partyUnits[i];
                    if (ch.statusFlags[0xd] == 0x1) {
                        // findFreeSlot's result is used directly as an index into playerUnits and
                        // the ally position tables.
                        int index = findFreeSlot();
                        Unit ghostOne = playerUnits[index];
                        for (int ghostSlot = 0x0; ghostSlot < 0xe; ghostSlot++)
                            ghostOne.statusFlags[ghostSlot] = 0x0;
                        // The battle image id is the party imageId plus 0x38. Case 6 uses the same
                        // offset to load that image.
                        ghostOne.imageId = ch.imageId + 0x38 - 0;
                        ghostOne.defaultImageId = ghostOne.imageId;
                        // When playerCount is 1 or less, the unit is placed at ally position 1
                        // whatever its slot is.
                        ghostOne.posX = ScreenLayout.allyX[playerCount > 0x1 ? index : 1];
                        ghostOne.posY = ScreenLayout.allyY[playerCount > 0x1 ? index : 1];
                        // copyFrom runs after the position and image are set. The counts, stats
                        // and effect fields written below come after it, so they win over the
                        // copied values.
                        ghostOne.copyFrom(ch);
                        for (int c = 0; c < 0x2c; c++)
                            ghostOne.counts[c] = 0;
                        // Bit 0 of stats[21] marks a unit that enters battle with stats[3] at or
                        // below zero. Case 6 uses this bit to pick pose 5.
                        if (ghostOne.stats[3] <= 0)
                            ghostOne.stats[21] |= 1;
                        else
                            ghostOne.stats[21] = 0;
                        // stats[25] records the party index this battle unit came from.
                        ghostOne.stats[25] = i;
                        ghostOne.stats[26] = ch.stats[26];
                        // The effect chain is shared with the party member rather than copied, so
                        // changes through one are seen by the other.
                        ghostOne.effectList.next = ch.effectList.next;
                        ghostOne.statusFlags[1] = 1;
                        ghostOne.stats[20] = 0;
                        ghostOne.stats[0x1b] = 0x3;
                        enemyCount2++;
                        // At most three party units are brought in, matching the break at three
                        // here.
                        if (enemyCount2 >= 3)
                            break;
                    }
                }
                break;

            case 6:
                for (int i = 0; i < 6; i++) {
                    Unit ch = partyUnits[i];
                    // This uses the same 0x38 offset as case 5. Images for party members without
                    // the flag are released.
                    int size = 0x38 + ch.imageId - 0;
                    if (ch.statusFlags[0xd] == 0x1) {
                        if (null == enemyImages[size]) {
                            try {
                                enemyImages[size] = Image.createImage("/png" + size);
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    else {
                        if (null != enemyImages[size])
                            enemyImages[size] = null;
                    }
                }
                // This loop runs over playerCount, not enemyCount2. It expects the images loaded
                // just above to be in place for each unit's imageId.
                for (int j = 0; j < playerCount; j++) {
                    Unit ghostOne = playerUnits[j];
                    ghostOne.setImage(enemyImages[ghostOne.imageId]);
                    if ((0x1 & ghostOne.stats[21]) != 0)
                        ghostOne.setPose(0x5);
                        
                    else if (ghostOne.stats[3] < ghostOne.stats[4] / 3)
                        ghostOne.setPose(0x6);
                    else
                        ghostOne.setPose(0x0);
                    ghostOne.setPosition(ghostOne.posX, ghostOne.posY);
                    ghostOne.dirty = true;
                }
                break;

            case 7:
                for (int i = 0; i < 0x3; i++) {
                    int enemyID = formationTable[battleParams[2]][0 + i];
                    // Enemies are placed after the party units, starting at index enemyCount2,
                    // which grows with each enemy added.
                    Unit enemy = playerUnits[enemyCount2];
                    for (int c = 0x0; c < 0xe; c++)
                        enemy.statusFlags[c] = 0x0;
                    if (enemyID >= 0) {
                        enemy.defaultImageId = 41 + enemyTable[enemyID][1];
                        enemy.imageId = enemy.defaultImageId;
                        enemy.setImage(enemyImages[41 + enemyTable[enemyID][1]]);
                        enemy.setPose(0x0);
                        enemy.statusFlags[1] = 1;
                        enemy.posX = ScreenLayout.enemyX[i];
                        enemy.posY = ScreenLayout.enemyY[i];
                        enemy.setPosition(enemy.posX, enemy.posY);
                        enemy.dirty = true;
                        enemy.stats = new int[28];
                        enemy.statusFlags[3] = 0x6;
                        // stats[0x1b] is 0 when column 0 of the enemy's row is 1, and 3 otherwise.
                        if (enemyTable[enemyID][0] == 0x1)
                            enemy.stats[0x1b] = 0x0;
                        else
                            enemy.stats[0x1b] = 0x3;
                        // Columns 6 and 7 each fill both the current and the maximum value, so
                        // enemies start full.
                        enemy.stats[3] = enemyTable[enemyID][6];
                        enemy.stats[4] = enemyTable[enemyID][6];
                        enemy.stats[5] = enemyTable[enemyID][7];
                        enemy.stats[6] = enemyTable[enemyID][7];
                        enemy.stats[7] = enemyTable[enemyID][8];
                        enemy.stats[8] = enemyTable[enemyID][9];
                        enemy.stats[9] = enemyTable[enemyID][10];
                        enemy.stats[13] = enemyTable[enemyID][13];
                        enemy.stats[24] = enemyTable[enemyID][25];
                        enemy.stats[14] = -0x1;
                        enemy.stats[15] = -0x1;
                        enemy.stats[16] = -0x1;
                        enemy.stats[17] = -0x1;
                        enemy.stats[18] = -0x1;
                        enemy.stats[19] = -0x1;
                        enemy.stats[26] = enemyTable[enemyID][24];
                        for (int c = 0x0; c < 0x2; c++)
                            if (enemyTable[enemyID][14 + c] > -0x1)
                                enemy.addEffect(enemyTable[enemyID][14 + c * 0x2], 0x1);
                        enemy.stats[20] = 0x1;
                        enemy.stats[21] = 0;  
                        enemy.stats[25] = enemyID;
                        enemyCount2++;
                    }
                }
                break;

            case 8:
                // The image is loaded only when enabledFlags[6] is false. Otherwise enemyImages[6]
                // must already be set.
                if (!enabledFlags[0x6])
                    try {
                    enemyImages[0x6] = Image.createImage("/png6");
                } catch (IOException ex) {
                }
    
                for (int c = 0; c < 6; c++) {
                    // This uses indices 0 to 5 of both enemyUnits and playerUnits, so both arrays
                    // need at least six entries.
                    enemyUnits[c].setImage(enemyImages[0x6]);
                    (enemyUnits[c]).visible = true;
                    (enemyUnits[c]).dirty = false;
                    (enemyUnits[c]).setPosition((playerUnits[c]).posX, (playerUnits[c]).posY);
                }
                if (null == cursorSprite) {
                    cursorSprite = new Unit(0x6, 0x6, -0x1);
                }
                cursorSprite.setImage(enemyImages[0x6]);
                cursorSprite.visible = true;
                cursorSprite.dirty = false;
                cursorSprite.setPosition(0x78, 0xa0);
                break;

            case 9:
                drawCount = 0;
                for (int c = 0; c < enemyCount2; c++)
                    addObject(playerUnits[c]);
                // Only the first enemyCount2 entries are cleared and filled, so entries past that
                // can hold data from an earlier battle.
                for (int c = 0; c < enemyCount2; c++)
                    orderList[c] = -0x1;
                // 按 stats[13] 从小到大排出行动顺序
                for (int c = 0; c < enemyCount2; c++) {
                    Unit cho = playerUnits[c];
                    int agi = cho.stats[13];
                    int index = c;
                    Unit compare;
                    int agi2;
                    // This is an insertion sort into orderList. A slot still holding -1 counts as
                    // Integer.MAX_VALUE, so a new unit stops there before any empty entry.
                    for (int c2 = 0; c2 < c; c2++) {
                        if (orderList[c2] >= 0) {
                            compare = playerUnits[orderList[c2]];
                            agi2 = compare.stats[13];
                        }
                        else {
                            agi2 = Integer.MAX_VALUE;
                        }
                        // The strict less-than keeps units with equal stats[13] in index order.
                        // Lower stats[13] acts first, so values {5, 2, 5} give the order 1, 0, 2.
                        if (agi < agi2) {
                            index = c2;
                            break;
                        }
                    }
                    // Entries from index up to c shift right by one to open the slot. This only
                    // works because orderList[c] was set to -1 in the loop above.
                    for (int c2 = c; c2 > index; c2--)
                        orderList[c2] = orderList[c2 - 0x1];
                    orderList[index] = c;
                }
                break;

            case 10: {
                GameCanvas.loadDataFile("/0.pak");
                byte[] bt_map;

                // The map image bytes come from the open pack file. They must be read before
                // closeDataFile is called.
                backgroundImage2 = Image.createImage(bt_map = readDataBlock(chapterIndex), 0, bt_map.length);
                GameCanvas.closeDataFile();
                if (null != background) {
                    background.release();
                    background = null;
                }
                if (null != badgeImage) {
                    badgeImage = null;
                }
                try {
                    // The chapter badge uses image number chapterIndex + 0x43.
                    badgeImage = Image.createImage("/png" + (chapterIndex + 0x43));
                    background = new
                    Unit((chapterIndex + 0x43), (chapterIndex + 0x43), 0x0, badgeImage, true);
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
                break;
            }

            case 11:
                dialogFlag = -0x1;
                // The unit that acts first is the head of the sorted orderList from case 9.
                activeIndex = orderList[0x0];
                focusSprite = playerUnits[activeIndex];
                setMode(0xc);
                setNextPhase((byte) 0x3);
                if (flagLayout)
                    playTrack(musicTracks[1]);
                else {
                    stopMusic();
                }
                break;

            default:
                break;
        }
        // Each call runs one setup step and moves to the next, so the steps run strictly in order
        // across calls.
        cameraY++;
    }

    private static boolean runQueue() {
        boolean keepGoing = true;
        boolean commandProcessed = false;
        while (keepGoing) {
            // Commands run only while their counter matches dialogFlag and the index is still
            // below queueEnd. Each command takes 7 ints in commandArgs.
            if ((counters[currentQueueIndex] == dialogFlag) && (currentQueueIndex < queueEnd)) {
                int offset = currentQueueIndex * 7;
                switch (flags[currentQueueIndex]) {
                    case 41: {
                        int side = -1;
                        switch (commandArgs[offset + 5]) {
                            case 0x0:
                                side = 0;
                                break;
                            case 0x1:
                                side = 2;
                                break;
                            default:
                                break;
                        }
                        // Argument 5 picks the side: 0 gives 0, 1 gives 2, and anything else gives
                        // -1, which never matches, so the queue stops there.
                        if (turnPhase == side) {
                            Level lf = Level.create();
                            lf.kind = 12;
                            lf.commandIndex = currentQueueIndex;
                            if (null == stage) {
                                lf.chainFlag = 0;
                                stage = lf;
                            } else {
                                lf.chainFlag = 1;
                                // If a stage already exists, the new level is added to the end of
                                // its chain instead of replacing it.
                                stage.tail().append(lf);
                            }
                            Level.turnSide = turnPhase;
                            currentQueueIndex++;
                            battleParams[3] = 0;
                            setMode(11);
                            commandProcessed = true;
                        } else {
                            keepGoing = false;
                        }
                        break;
                    }
                    case 42:
                        eventIndex = 0x0;
                        lastQueueIndex = 0x0;
                        queueEvent(4, 0x0);
                        switch (commandArgs[offset + 0x1]) {
                            case 0x0:
                                queueEvent(1, 0x0);
                                queueEvent(2, commandArgs[offset + 0x3]);
                                break;
                            case 0x1:
                                queueEvent(1, 0x1);
                                queueEvent(2, 0x0);
                                queueEvent(1, commandArgs[offset + 0x3]);
                                queueEvent(2, 0x0);
                                queueEvent(1, commandArgs[offset + 0x2]);
                                queueEvent(2, 0x0);
                                if (commandArgs[offset + 0x5] >= 0) {
                                    currentMusic = commandArgs[offset + 0x5];
                                }
                                break;
                            default:
                                break;
                        }
                        counterValues[0x10] = 0x0;
                        inputMode = 0x2;
                        currentQueueIndex++;
                        // Command 42 queues a full action script and then stops processing, so it
                        // can play before the next command runs.
                        keepGoing = false;
                        break;
                    case 43: {
                        Unit ch = GameCanvas.getUnit(commandArgs[offset + 0x1]);
                        ch.setPose(commandArgs[offset + 0x2]);
                        ch.setPosition(commandArgs[offset + 0x3], commandArgs[offset + 0x4]);
                        // spriteList holds 16 entries. A script with more than 16 of these
                        // commands would run past the end.
                        spriteList[spriteCount++] = ch;
                        currentQueueIndex++;
                        break;
                    }
                    case 44:
                        cursorPath[0] = commandArgs[offset + 0x1];
                        cursorPath[1] = commandArgs[offset + 0x3];
                        // The order here is deliberate: argument 3 goes into cursorPath[1] and
                        // argument 2 into cursorPath[2].
                        cursorPath[2] = commandArgs[offset + 0x2];
                        currentQueueIndex++;
                        break;
                    case 45:
                        cursorPath[3] = currentQueueIndex;
                        currentQueueIndex++;
                        break;
                    default:
                        break;
                }
            } else {
                keepGoing = false;
            }
        }
        return commandProcessed;
    }

    private static void beginPlayerTurn() {
        // The same reset is repeated below. Both loops set all four entries to -1.
        for (int c = 0x0; c < 0x4; c++) {
            cursorPath[c] = -0x1;
        }
        inputPressed = 0xff;
        currentMusic = -0x1;
        for (int c = 0x0; c < 0x4; c++) {
            cursorPath[c] = -0x1;
        }
        cursorRow = 0x50;
        speedTick = 0;
        stage = Level.create();
        stage.kind = 0xd;
        stage.chainFlag = 0x0;
        Level.turnSide = 0x1;
        focusSprite.clearState();
        clearTargets();
    
        // A unit with flag 0x38 gets menu row 6, and all others get row 5.
        if (focusSprite.hasFlag(0x38)) {
            menuRoot.row = 0x6;
        } else {
            menuRoot.row = 0x5;
        }
        setMode(0xb);
    }

    private static void openActionMenu() {
        Unit compoll = focusSprite;
        stage = Level.create();
        stage.kind = 0xa;
        stage.chainFlag = 0x0;
        stage.setup(activeIndex, 0x0, actionIndex, activeIndex, 0x1);
        if (compoll.counts[0x1] > 0x0) {
            stage.attachUnit(compoll);
        }
    }

    private static void updateMenu() {
        if (stage == null) {
            openActionMenu();
        } else {
            Level.finished = true;
            stage.update();
            // finished is set to true before update, so it stays true unless update clears it.
            if (Level.finished) {
                focusSprite.stats[0x16] = 0;
                setMode(0xa);
            }
        }
    }

    private static void finishAction() {
        inputPressed = 0xff;
        if (inputMode == 0x1) {
            planEnemyMove();
        }
        setMode(0x2);
        stage.close();
        stage = null;
    }

    private static void refreshSprites() {
        for (int m = 0; m < enemyCount2; m++) {
            Unit ch = playerUnits[m];
            ch.setPosition(ch.posX, ch.posY);
        }
    }

    private static void planEnemyMove() {
        int actionHero = -1;
        int actionCount = 0;
        int classes = 0;
        // rd is a roll from 0 to 100. Each skill's chance in column 15+2k is subtracted until rd
        // goes negative.
        int rd = randomRange(0, 100);
        Unit $ = focusSprite;
        int gens = $.countWeapons();
        if ($.counts[0x12] > 0) {
            classes = 0;
            actionCount = countAlive($.stats[0x14]);
        } else {
            // 按概率挑一个技能，技能消耗不够时跳过
            for (int k = 0; k < gens; k++) {
                int probability = enemyTable[focusSprite.stats[0x19]][15 + 2 * k];
                rd -= probability;
                if (rd < 0) {
                    int data = enemyTable[focusSprite.stats[0x19]][14 + 2 * k];
                    if ($.stats[5] >= skillTable[data][2]) {
                        classes = 1;
                        actionHero = k;
                        break;
                    } else {
                        rd += probability;
                    }
                }
            }
        }
        int se = 0x0;
        // se picks which side to target. It normally targets the side opposite stats[0x14], but
        // when counts[0x12] is set and more than one unit is alive it targets the unit's own side.
        if ($.stats[0x14] == 0) {
            if ($.counts[0x12] > 0x0 && actionCount > 0x1) {
                se = 0x0;
            } else {
                se = 0x1;
            }
        } else {
            if ($.counts[0x12] > 0x0 && actionCount > 0x1) {
                se = 0x1;
            } else {
                se = 0x0;
            }
        }
    
        // The target is a random index among the alive units on the chosen side.
        int targets = randomRange(0, countAlive(se));
        eventIndex = 0x0;
        lastQueueIndex = 0x0;
        switch (classes) {
            case 1:
                queueEvent(0x4, 0x0);
                queueEvent(0x1, 0x1);
                queueEvent(0x2, 0x0);
                queueEvent(0x1, actionHero);
                queueEvent(0x2, 0x0);
                queueEvent(0x1, targets);
                queueEvent(0x2, 0x0);
                break;
            case 0:
                queueEvent(0x4, 0x0);
                queueEvent(0x1, 0x0);
                queueEvent(0x2, 0x0);
                queueEvent(0x1, targets);
                queueEvent(0x2, 0x0);
                break;
            default:
                break;
        }
        counterValues[0x10] = 0x0;
    }

    private static void resetInputState() {
        inputPressed = 0xff;
        if (null != menuRoot && turnPhase == 0x2)
            menuRoot.stop();
        if (null != menuRoot && !menuRoot.active) {
            inputPressed &= ~0x4;
            clipShift = 0x0;
        }
    }

    static void handleUnitAction(Actor sprite) {
        boolean allowMove = true;
        switch (inputMode) {
            case 0:
                if (sprite.state == 0x1) {
                    sprite.state = 0;
                    sprite.children[0x1].play();
                    choiceCount = 0x6;
                    return;
                }
                changeSelection(sprite.slot, sprite.row, isKeyJustPressed(
                                         0x1010),
                                isKeyJustPressed(0x408), isKeyJustPressed(
                                         0x820),
                                true);
                break;
            case 1:
            case 2:
                inputPressed &= ~0x4;
                clipShift = 0x7;
                updateUnitDetail(sprite);    
                if (Actor.touchMode) {
                    pendingSelect = counterValues[sprite.slot];
                } else {
                    pendingSelect = -1;
                }
                allowMove = false;
                break;
            case 0x3:
                setMode(0x7);
                return;
            default:
                break;
        }
        if (pendingSelect >= 0x0) {
            // When a scripted step expects a certain choice (cursorPath[0]), any other choice
            // opens the confirm menu instead.
            if (cursorPath[0] >= 0x0 && pendingSelect != cursorPath[0]) {
                openConfirmMenu();
                return;
            }
            switch (pendingSelect) {
                case 3:
                    activeScript.setAnimation(29);
                    activeScript.play();
                    activeScript.children[0].play();
                    break;
                case 1: 
                    actionType = 1;
                    int weapons;
                    if ((weapons = focusSprite.countWeapons()) > 0) {
                        activeScript.setAnimation(28);
                        activeScript.targetIndex = activeIndex;
                        activeScript.play();
                        activeScript.visible = allowMove;
                    }
                    else {
                        state = 918;
                        activeScript.setAnimation(19);
                        activeScript.play();
                    }
                    break;
                case 0x2:
                    actionType = 0x2;
                    int cors;
                    if ((cors = itemList.size() - 0x1) > 0) {
                        activeScript.setAnimation(30);
                        activeScript.play();
                        activeScript.visible = allowMove;
                        activeScript.children[0].play();
                    } else {
                        state = 919;
                        activeScript.setAnimation(19);
                        activeScript.play();
                    }
                    break;
                case 0x0:
                    actionType = 0x0;
                    if (focusSprite.counts[0x12] > 0) {
                        int rem = 0x0;
                        targetFlags = 40;
                        if (countAlive(focusSprite.stats[0x14]) > 0x1)
                            rem = 0x1;
                        else
                            rem = 2;
                        targetFlags |= rem;
                    } else {
                        targetFlags = 34;
                    }
    
                    pathStatus = computeDamage(targetFlags);
                    menuNext = nextReachableIndex(activeIndex, 1, true);
                    actionLength = 1;
                    setMode(0x3);
                    break;
                case 0x4:
                    // A positive battleParams[0] means escaping can work, with about a 50% chance.
                    // Otherwise the escape always fails.
                    if (battleParams[0x0] > 0) {
                        if (randomRange(0, 100) >= 50) {
                            actionType = 3;
                            escapeMessage = 0x39b;
                        } else {
                            actionType = 4;
                            escapeMessage = 0x39C;
                        }
                        counterValues[sprite.slot] = 0;
                    } else {
                        actionType = 5;
                        escapeMessage = 0x39d;
                    }
                    messageTimer = 0x14;
                    setStage(0x1);
                    setMode(0x6);
                    break;
                case 5:
                    actionType = 0x1;
                    actionIndex = 56;
                    // Skill 56 costs the absolute value of its cost column, and it is paid from
                    // pageIndex instead of stats[5].
                    int cost = Math.abs(skillTable[actionIndex][2]);
                    if (pageIndex >= cost) {
                        targetFlags = calcPower(0x1, actionIndex);
                        pathStatus = computeDamage(targetFlags);
                        actionLength = skillTable[actionIndex][1];
                        menuNext = nextReachableIndex(activeIndex, 1, true);
                        setMode(0x3);
                    } else {
                        state = 904;
                        activeScript.setAnimation(19);
                        activeScript.play();
                        sprite.state = 0x1;
                        choiceCount = 0x6;
                        prepareSms();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private static void openConfirmMenu() {
        stage = Level.create();
        stage.kind = 0xc;
        stage.chainFlag = 0x0;
        stage.commandIndex = cursorPath[3];
        battleParams[3] = 0;
        Level.turnSide = 2;
        setMode(0xb);
    }

    // 从 from 起按 direction 循环查找 pathStatus 中置位的下一个单位
    private static int nextReachableIndex(int from, int direction,
                                      boolean wrap) {
        int counter = from;
        do {
            counter += direction;
            // Adding enemyCount2 before the modulo keeps the index non-negative when direction is
            // -1; with 3 units and counter -1 it gives (-1 + 3) % 3 = 2. enemyCount2 must be
            // non-zero or the division throws.
            counter = (counter + enemyCount2) % enemyCount2;
            // When wrap is false this returns -1 once the search comes back to the start. When
            // wrap is true it loops forever if no bit of pathStatus is set, so the caller must
            // keep at least one bit set.
            if (!wrap && counter == from)
                return -1;
        }
        while ((pathStatus & (1 << counter)) == 0);
        return counter;
    }

    static void handleUnitInput(Actor hand) {
        inputPressed &= ~0x4;
        switch (inputMode) {
            case 0:
                if (isKeyJustPressed(0x80000)) {
                    setMode(0x2);
                    return;
                }
                if (isKeyJustPressed(0x102))
                    menuNext = nextReachableIndex(menuNext,-1, true);
                else if (isKeyJustPressed(0x4004))
                    menuNext = nextReachableIndex(menuNext,1, true);
                break;
            case 1:
            case 2:
                clipShift = 0x7;
                updateUnitDetail(hand);
                if (Actor.touchMode)
                    menuNext = nextReachableIndex(menuNext, (counterValues[hand.slot]),
                                        true);
                break;
            default:
                break;
        }
        if (isKeyJustPressed(0x820) || Actor.touchMode) {
            if (cursorPath[2] >= 0x0) {
                if (menuNext != cursorPath[2]) {
                    openConfirmMenu();
                    return;
                }
            }
            switch (actionType) {
                case 0x1:
                    Unit porge = focusSprite;
                    PoolNode current = porge.effectList.findByKey(
                                                  actionIndex);
                    // A non-negative cost comes from stats[5], and a negative cost comes from
                    // pageIndex.
                    if (skillTable[actionIndex][2] >= 0)
                        porge.stats[0x5] -= skillTable[actionIndex][2];
                    else
                        pageIndex -= Math.abs(skillTable[actionIndex][2]);
                    // findByKey must return a node here, because the selected skill has to be in
                    // the unit's effect list.
                    ++current.value;
                    if (focusSprite.stats[0x14] == 0)
                        applyEnemyTrigger(porge.stats[0x19], current);
                    break;
                case 0x2:
                    addItem(actionIndex, 0x5, -0x1);
                    break;
                default:
                    break;
            }
            counterValues[0x10] = 0x0;
    
            stage = Level.create();
            stage.kind = 0x0;
            stage.chainFlag = 0x0;
            stage.setup(activeIndex, actionType, actionIndex,
                        menuNext,
                        actionLength);
            waitTimer = 0;
            setMode(0x8);
        }
    }

    private static void applyEnemyTrigger(int so, PoolNode hang) {
        int dis = 0;
        // Once the use count reaches column 0xa, the skill's key is replaced by the one in column
        // 9, and a message is queued for it.
        if ((dis = skillTable[hang.key][0xa]) >= 0 && skillTable[hang.key][0x9] >= 0) {
            if (hang.value >= dis) {
                dialogQueue[0] = 0x11;
                dialogQueue[1] = 0x1;
                dialogQueue[2] = so;
                dialogQueue[3] = hang.key;
                hang.key = skillTable[hang.key][0x9];
            }
        }
    }

    private static void clearSpriteFlags() {
        for (int m = 0; m < enemyCount2; m++) {
            Unit quick = playerUnits[m];
            quick.stats[0x16] = 0;
        }
    }

}
