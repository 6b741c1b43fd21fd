import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas
        implements Runnable, GameConstants {

    static Stage stage;
    static Widget player = null;
    static Widget activeEvent = null;
    static Widget auxiliaryWidget = null;
    static Widget activeScript = null;

    static int cursor;
    static int cursorMin;
    static int cursorMax;

    static short battleFrame;

    static Entity controlActor = null;
    static PoolNode buffList = null;
    static PoolNode debuffList = null;
    static PoolNode enemyList = null;
    static PoolNode effectItems = null;
    static PoolNode bulletList = null;
    static PoolNode deadList = null;
    static PoolNode deckSlots = null;

    static int cursorRow = 0;
    static byte[] saveBuffer;
    static int gold = 0;
    static int lastKey = 0;
    static int aliveCount = 0;
    static int entityCount = 0;
    static short[] damageTable = null;
    static int selectedSlot = -1;
    static byte phase2 = 0;
    static int[] flagTable = new int[190];
    static Entity spriteSheet = null;
    static Entity[] partyMembers = null;
    static Entity[] playerUnits = null;
    static int pathStatus = 0;
    static int[][] itemTable;
    static int[][] enemyTable;
    static int[][] unitTable2;
    static boolean dirty = false;
    static int firstUnitIndex = 0;
    static int activeIndex = 0;
    static int[] cursorPath = new int[4];
    static int actionIndex = 0;
    static int actionCost = 0;
    static int actionFlags2 = 0;
    static int[] counterValues = new int[36];
    static int pendingSelect = -1;
    static int messageId;
    static String message = "";
    static int levelIndex = 0;
    static int[] activeIndices = new int[6];
    static int[] choiceIds;
    static int[] choiceCounts;
    static int lastResult;
    static byte soundId = 0;
    static int costAmount;
    static byte[] byteArgs = new byte[2];
    static boolean flagLayout = false;
    static int musicTrack;
    static int choiceCount;
    static int eventId = -1;

    // Scrolls the cursor through the list, or confirms / cancels the selection.
    static void stepMove(Widget actor) {
        Widget first = actor.children[0];
        Widget second = actor.children[1];

        if (first.moveState == 0) {
            first.moveState = -1;

            first.activate();

            // Moving the cursor advances cursorNode. nodeList, the first visible row, scrolls only
            // when moveFlag says the cursor left the visible window. The flag is cleared so it
            // acts only once.
            first.cursorNode = first.cursorNode.next;
            if (first.moveFlag) {
                first.moveFlag = false;
                first.nodeList = first.nodeList.next;
            }
            return;
        }
        if (first.moveState == 1) {
            first.activate();

            first.moveState = -1;
            first.cursorNode = first.cursorNode.prev;
            if (first.moveFlag) {
                first.moveFlag = false;
                first.nodeList = first.nodeList.prev;
            }
            return;
        }
        // Checks run in a fixed order and each handled event returns, so at most one state change
        // happens per call. A cancel (commandState 0) has priority over a confirm.
        if (first.commandState == 0) {
            first.commandState = -1;
            actor.close();

            actor.reset();
            setNextPhase((byte) 3);
            return;
        }
        if (second.commandState == 1) {
            second.commandState = -1;
            first.activate();
            return;
        }
        if (first.commandState == 1) {
            first.commandState = -1;
            // When a path restriction is active (cursorPath[1] >= 0), choosing any other action
            // cancels the path and closes the menu instead of running the action.
            if ((cursorPath[1] >= 0) && (first.cursorNode.id != cursorPath[1])) {
                cancelPathSelection();
                actor.close();

                actor.reset();
                return;
            }
            actionIndex = first.cursorNode.id;
            actionFlags2 = lookupAction(2, actionIndex);
            pathStatus = computePathStatus(actionFlags2);

            // A path status of 0 sends focus to the second widget instead of entering targeting
            // mode. Otherwise the cost is read from column 3 and targeting starts at the next
            // reachable unit.
            if (pathStatus == 0) {
                second.activate();
                return;
            }
            actionCost = itemTable[first.cursorNode.id][3];
            firstUnitIndex = nextReachableIndex(activeIndex, 1, true);
            setMode(3);
            actor.close();

            actor.reset();
            setNextPhase((byte) 3);
            return;
        }
    }

    static void stepAttack(Widget actor) {
        Widget first = actor.children[0];
        Widget second = actor.children[1];
        Widget third = actor.children[2];
        Widget fourth = actor.children[3];

        if (first.commandState == 0) {
            first.commandState = -1;

            actor.close();

            actor.reset();
            setNextPhase((byte) 3);
            return;
        }

        if (first.commandState == 1) {
            first.commandState = -1;

            second.activate();
            costAmount = getPrice(0, first.cursorNode.column, first.cursorNode.id);
            // The chosen quantity counter is reset to 0, so it starts at one unit. The shown
            // quantity is counter + 1.
            counterValues[second.index] = 0;
            return;
        }

        if (second.commandState == 0) {
            second.commandState = -1;

            first.activate();
            return;
        }

        if (second.commandState == 1) {
            second.commandState = -1;

            third.activate();
            return;
        }

        if (fourth.commandState == 1) {
            fourth.commandState = -1;

            first.activate();
            return;
        }

        if (first.moveState == 0) {
            first.moveState = -1;

            first.activate();

            first.cursorNode = first.cursorNode.next;
            if (first.moveFlag) {
                first.moveFlag = false;
                first.nodeList = first.nodeList.next;
            }
            return;
        }
        if (first.moveState == 1) {
            first.activate();

            first.moveState = -1;
            first.cursorNode = first.cursorNode.prev;
            if (first.moveFlag) {
                first.moveFlag = false;
                first.nodeList = first.nodeList.prev;
            }
            return;
        }

        if (second.moveState >= 0) {
            second.activate();

            int j = getPrice(0, first.cursorNode.column, first.cursorNode.id);
            // The total cost follows the quantity: moveState 0 adds one unit price and moveState 1
            // removes one. For example, a price of 50 with three steps up gives 200.
            costAmount += (second.moveState == 0) ? j : -j;
            second.moveState = -1;
            return;
        }

        if (third.pending == 1) {
            third.pending = 0;
            // A purchase needs the full cost in gold. Otherwise message 904 is shown with six
            // choices and nothing is bought.
            if (gold >= costAmount) {
                // The quantity added is counter + 1, which matches the value shown in
                // drawOptionValue.
                addItem(first.cursorNode.id, 5, counterValues[second.index] + 1);
                gold -= costAmount;
                lastResult = isOutOfBounds(first.cursorNode.column, first.cursorNode.id);
                first.activate();
                return;
            }
            messageId = 904;
            fourth.activate();
            fourth.slot = 6;
            choiceCount = 6;
            prepareSms();
            return;
        }

        if (third.pending == 2) {
            first.activate();
            return;
        }
    }

    private static void handleBackKey() {
        if (isKeyJustPressed(524288)) {
            setState(soundId);

            // Only phases 5 and 3 mark the state dirty when leaving with the back key.
            if ((phase2 == 5) || (phase2 == 3)) {
                dirty = true;
            }
            // Music resumes only when the toggle is on. Otherwise the back key leaves music
            // stopped.
            if (flagLayout) {
                playTrack(musicTrack);
            } else {
                stopMusic();
            }
        }
    }

    private static void assignModeSlot(Widget actor) {
        // counterValues[6] is the selected tab. Tab values map to item categories out of order (0
        // to 1, 1 to 2, 2 to 0). Any other value leaves slotCount as it was.
        switch (counterValues[6]) {
            case 0:
                actor.slotCount = countItems(1);
                break;
            case 1:
                actor.slotCount = countItems(2);
                break;
            case 2:
                actor.slotCount = countItems(0);
                break;
            case 3:
                actor.slotCount = countItems(4);
        }
    }

    private static void drawItemList(Graphics graphics, int x, int y, int mode, int offsetX, int offsetY, int dx, int dy, Widget actor) {
        Object o = null;

        drawScrollArrows(graphics, actor.children[0], 80, 169, 118, -1, -1, -1);
        if (!actor.children[1].isActive) {
            PoolNode node = actor.children[0].nodeList;
            int count = 0;
            for (; (count < actor.children[0].count); node = node.next, count++) {
                if (null == node) {
                    break;
                }

                int fg;
                int bg;
                // A row is highlighted only while the list has focus and the row is the selected
                // index counterValues[26] minus the scroll offset, which gives its on-screen
                // position.
                if (!actor.children[0].isActive ||
                    (count != (counterValues[26] - actor.children[0].offset))) {
                    fg = -1;
                    // Colors are ARGB ints: -1 is opaque white and -16777216 is opaque black.
                    bg = -16777216;

                    switch (mode) {
                        case 1:
                            // Items marked unusable in the current mode are drawn greyed, with the
                            // same color for text and outline. Mode 4 greys every row.
                            if (itemTable[node.id][4] == 1) {
                                fg = -4802890;
                                bg = -4802890;
                            }
                            break;
                        case 2:
                            if (unitTable2[node.id][12] < 0) {
                                fg = -4802890;
                                bg = -4802890;
                            }
                            break;
                        case 4:
                            fg = -4802890;
                            bg = -4802890;
                    }
                } else {
                    fg = -8942;
                    bg = -16777216;

                    switch (mode) {
                        case 1:
                            if (itemTable[node.id][4] == 1) {
                                fg = -7453851;
                                bg = -16777216;
                            }
                            break;
                        case 2:
                            if (unitTable2[node.id][12] < 0) {
                                fg = -7453851;
                                bg = -16777216;
                            }
                            break;
                        case 4:
                            fg = -7453851;
                            bg = -16777216;
                    }
                }
                drawOutlinedText(graphics, offsetX + node.id, x, y, 20, fg, bg);
                drawNumber(graphics, 0,
                        false, node.value, x + dx, y + dy, 17);
                // Rows are 22 pixels apart. This spacing matches drawBoxRows and the cursor math
                // in the other panels.
                y += 22;
            }
        }
        if (actor.children[0].isActive) {
            drawSpriteStrip(graphics, offsetY + actor.children[0].cursorNode.id,
                    120, 177, 17, 16248976, 10234122, 9, 3);
        }
    }

    static void drawDetailPanel(Graphics graphics, Widget actor, int x, int y) {
        drawFramedPanel(graphics, 2401697, false, x, y, 176, 173, 218, 218, 218, 218, 220, 219);

        Entity unit;
        int slotImage = (unit = playerUnits[activeScript.slot]).stats[25];
        Object o = null;

        drawPortrait(graphics, slotImage, x + 6, y + 7);
        if (unit.stats[20] == 0) {
            drawBoxRows(graphics, x + 6, y + 76, 110, 22, x + 6 + 93, y + 76, 70, 22, 2);
        }
        PoolNode node = actor.nodeList;
        int index = 0;
        // The loop stops at the visible count or at the end of the list, whichever comes first, so
        // a short list never reads past null.
        for (; (index < actor.count); node = node.next, index++) {
            if (null == node) {
                break;
            }
            int fg;
            int bg;
            if (index == (counterValues[actor.children[0].index] -
                    actor.children[0].offset)) {
                fg = -8942;
                bg = -16777216;
            } else {
                fg = -16777216;
                bg = -1;
            }
            drawOutlinedText(graphics, 442 + node.id, x + 6 + 55, y + 78 + 21 * index, 17, fg, bg);
            drawNumber(graphics, 0,
                    false, Math.max(enemyTable[node.id][2], 0), x + 161, y + 85 + 21 * index, 24);
        }
        drawScrollArrows(graphics, actor.children[0], 147, 196, 102, -1, -1, -1);
        drawSpriteStrip(graphics, 511 + actor.cursorNode.id,
                x + 90, y + 128, 17, 16248976, 10234122, 9, 0);
    }

    static void drawOptionValue(Graphics graphics, Widget actor) {
        drawFramedPanel(graphics, 2401697, false, 32, 74, 176, 173, 218, 218, 218, 218, 220, 219);
        drawBoxRows(graphics, 50, 89, 80, 22, 100, 89, 65, 22, 4);
        spriteSheet.drawFrame(graphics, 54, 50, 77, 0);
        drawNumber(graphics, 0, false,
                gold, 65, 78, 20);
        PoolNode node = actor.children[0].nodeList;
        int index;
        // At most four rows are drawn, matching the four box rows drawn above.
        for (index = 0; (index < 4) && (node != null); node = node.next, index++) {
            int y = 89 + 22 * index;
            int fg;
            int bg;
            if (index == (counterValues[actor.children[0].index] -
                    actor.children[0].offset)) {
                fg = -8942;
                bg = -16777216;
            } else {
                fg = -16777216;
                bg = -1;
            }
            drawOutlinedText(graphics, node.id + 0, 90, y + 2, 17, fg, bg);
            drawNumber(graphics, 0,
                    false, itemTable[node.id][0], 157, y + 7, 24);
        }
        drawScrollArrows(graphics, actor.children[0], 83, 177, 118, -1, -1, -1);
        if (actor.children[1].isActive) {
            // The quantity box follows the selected row. It uses the same 22-pixel spacing, moved
            // up 2 pixels.
            int y = 89 + 22 * (counterValues[actor.children[0].index] - actor.children[0].offset) - 2;
            drawOutlinedText(graphics, 933, 182, y + 0, 24, -16777216, -1);
            drawNumber(graphics, 0,
                    false, counterValues[29] + 1, 199, y + 7, 24);
            drawSpriteStrip(graphics, 948, 120, 184, 17, 16248976, 10234122, 9, 0);
        }
        if (actor.children[0].isActive) {
            drawSpriteStrip(graphics, 15 + actor.children[0].cursorNode.id,
                    120, 184, 17, 16248976, 10234122, 9, 3);
        }
    }

    static void drawSkillPanel(Graphics graphics, Widget actor) {
        Widget first = actor.children[0];

        drawFramedPanel(graphics, 2401697, false, 32, 74, 176, 173, 218, 218, 218, 218, 220, 219);
        Object o = null;

        drawBoxRows(graphics, 50, 89, 80, 22, 100, 89, 65, 22, 4);
        drawScrollArrows(graphics, first, 83, 174, 118, -1, -1, -1);
        PoolNode node = first.nodeList;
        for (int i = 0; i < first.count; i++) {
            int y = 89 + 22 * i;
            if (node == null) {
                break;
            }
            int fg;
            int bg;
            if (i == (counterValues[first.index] - first.offset)) {
                fg = -8942;
                bg = -16777216;
            } else {
                fg = -16777216;
                bg = -1;
            }
            drawOutlinedText(graphics, 0 + node.id, 90, y + 2, 17, fg, bg);
            drawNumber(graphics, 0,
                    false, node.value, 157, y + 7, 24);
            node = node.next;
        }
        drawSpriteStrip(graphics, 15 + first.cursorNode.id,
                120, 184, 17, 16248976, 10234122, 9, 3);
    }

    static void drawMainPage(Graphics graphics, Widget actor) {
        Widget first = actor.children[0];
        Widget second = actor.children[1];

        int tabX = 1;
        int tabY = 0;
        int tabW = 15;

        // Each tab gives the item list its mode and the text id bases used to label the rows and
        // the cursor description.
        switch (counterValues[6]) {
            case 0:
                tabX = 1;
                tabY = 0;
                tabW = 15;
                break;
            case 1:
                tabX = 2;
                tabY = 30;
                tabW = 191;
                break;
            case 2:
                tabX = 0;
                tabY = 352;
                tabW = 362;
                break;
            case 3:
                tabX = 4;
                tabY = 372;
                tabW = 385;
        }

        drawLeftTab(graphics, second);
        drawTabFrame(graphics, actor, first);
        // The tab-dependent values fill the mode and the two id offset parameters. The other
        // arguments are fixed layout positions.
        drawItemList(graphics, 82, 84, tabX, tabY, tabW, 105, 7, actor);
        drawSlotList(graphics, second);
        drawArrows(graphics, actor, 45, 249);
    }

    private static void drawTabFrame(Graphics graphics, Widget actor, Widget first) {
        if (actor.isActive || first.isActive) {
            drawFramedPanel(graphics, -15828336,
                    false, 39, 77 + counterValues[6] * 22, 40, 30, 209, 209, 209, 209, 212, 210);
            spriteSheet.drawFrame(graphics, 50 + counterValues[6], 51, 79 + counterValues[6] * 22, 0);
            spriteSheet.drawFrameAt(graphics, 51, 92 + counterValues[6] * 22, 61 + counterValues[6]);
        }
    }

    private static void drawLeftTab(Graphics graphics, Widget actor) {
        if (!actor.isActive) {
            drawBoxRows(graphics, 39, 82, 40, 22, 77, 82, 120, 22, 4);
            drawUnitRow(graphics, 51, 88,
                    0, 22, spriteSheet, 54, 4, 1, -1, 0);
        }
    }

    private static void drawSlotList(Graphics graphics, Widget actor) {
        if (actor.isActive) {
            // One row is drawn per level entry. findActor maps the row to a party member key, and
            // that key also picks the name text.
            for (int i = 0; i < levelIndex; i++) {
                int key = findActor(0, i, 12, 1);
                int y = 92 + 22 * i;
                drawFramedPanel(graphics, -15828336,
                        false, 56, y, 80, 22, 209, 209, 209, 209, 212, 210);
                int fg;
                int bg;
                if (i == counterValues[26]) {
                    fg = -8942;
                    bg = -16777216;
                } else {
                    fg = -16777216;
                    bg = -1;
                }
                drawOutlinedText(graphics, 1003 + key, 96, y + 0, 17, fg, bg);
            }
        }
    }

    private static void drawArrows(Graphics graphics, Widget actor, int x, int y) {
        int left = 0;
        int right = 0;

        // Each widget kind picks the soft-key icons. -1 hides an icon, because drawIcon skips
        // negative ids.
        switch (actor.kind) {
            case 6:
                left = 84;
                right = 92;
                if (actor.isActive) {
                    left = -1;
                    right = 92;
                }
                break;
            case 7:
            case 8:
            case 10:
            case 25:
            case 26:
            case 35:
                left = 84;
                right = 92;
                break;
            case 9:
                left = 84;
                right = 92;
                if (actor.isActive) {
                    left = 115;
                    right = 92;
                }
                break;
            case 11:
                left = 84;
                right = 92;
                if (actor.children[0].isActive) {
                    switch (counterValues[6]) {
                        case 0:
                            left = 84;
                            right = 92;
                            break;
                        case 1:
                            left = 243;
                            right = 92;
                            break;
                        case 2:
                            left = 242;
                            right = 92;
                            break;
                        case 3:
                            left = -1;
                            right = 92;
                    }
                }
                break;
            case 27:
                left = -1;
                right = 92;
        }
        drawIcon(graphics, left, x, y, 1);
        drawIcon(graphics, right, x + 122, y, 1);
    }

    private static void drawIcon(Graphics graphics, int icon, int x, int y, int kind) {
        // A negative icon id means nothing is drawn. The kind value picks text, a sprite frame, or
        // a positioned frame.
        if (icon >= 0) {
            switch (kind) {
                case 0:
                    drawOutlinedText(graphics, icon, x, y, 20, -8942, -16777216);
                    break;
                case 1:
                    spriteSheet.drawFrame(graphics, icon, x, y, 0);
                    break;
                case 2:
                    spriteSheet.drawFrameAt(graphics, x, y, icon);
            }
        }
    }

    static void updateShop(Widget actor) {
        Object o = null;
        int savedMode;
        // The party member is looked up through the current page in counterValues[3], so that
        // index must be valid before any branch runs.
        Entity unit = partyMembers[activeIndices[counterValues[3]]];

        Widget first = actor.children[0];
        Widget second = actor.children[1];
        Widget third = actor.children[2];
        Widget fourth = actor.children[3];
        Widget fifth = actor.children[4];

        // itemId and itemCost are read up front, before any branch below changes choiceIds, so the
        // purchase step uses the values from before the change.
        int itemId = choiceIds[counterValues[26]];
        int itemCost = unitTable2[itemId][12];

        if (first.commandState == 0) {
            first.commandState = -1;
            actor.exit();
            return;
        }

        if (second.commandState == 0) {
            second.commandState = -1;
            actor.setChild(0);
            actor.activeChild = 0;
            // Going back to the slot list rebuilds it through collectSlots, so its contents match
            // the current member.
            collectSlots(false);
            return;
        }

        if (fourth.commandState == 0) {
            fourth.commandState = -1;
            actor.setChild(1);
            actor.activeChild = 1;
            prepareMoves();
            return;
        }

        if (third.commandState == 1) {
            third.commandState = -1;
        }

        savedMode = counterValues[3];

        if (first.subCommand == 0) {
            changeSelection(3,
                    levelIndex, true, false, false, true);
            first.subCommand = -1;
        } else if (first.subCommand == 1) {
            changeSelection(3,
                    levelIndex, false, true, false, true);
            first.subCommand = -1;
        }

        // The slot list is rebuilt when the page changed or the first list moved. savedMode is
        // captured before changeSelection so a page change can be detected.
        if ((savedMode != counterValues[3]) || (first.moveState >= 0)) {
            first.moveState = -1;
            collectSlots(false);
            if (first.moveFlag) {
                first.moveFlag = false;
            }
        }

        if (second.moveState >= 0) {
            second.moveState = -1;
            if (second.moveFlag) {
                second.moveFlag = false;
            }
            prepareMoves();
        }

        if (first.selectIndex >= 0) {
            actor.setChild(1);
            actor.activeChild = 1;
            // slotCount starts at 1, so entry 0 is kept for the first row. Choosing row 0 takes
            // the unequip path below.
            second.slotCount = 1;
            actor.offset = 0;
            counterValues[26] = 0;
            second.offset = 0;
            // The scan starts at debuffList.next because the list head holds no entry. Matching
            // items must fit the current slot type (counterValues[4]) and be either unrestricted
            // (column 13 == 0) or tied to this party member, whose index is stored plus one.
            for (PoolNode node = debuffList.next; node != null; node = node.next) {
                if ((unitTable2[node.id][0] == counterValues[4]) &&
                        ((unitTable2[node.id][13] == 0) ||
                                (unitTable2[node.id][13] == (activeIndices[counterValues[3]] + 1)))) {
                    choiceIds[second.slotCount] = node.id;
                    choiceCounts[second.slotCount] = node.value;
                    second.slotCount++;
                }
            }
            prepareMoves();
        } else if (second.selectIndex >= 0) {
            int savedSlot = unit.stats[counterValues[4] + 14];
            // Any row above 0 is an item, so this opens the action widget instead of unequipping.
            if (counterValues[26] > 0) {
                counterValues[5] = 0;
                actor.setChild(3);
                actor.activeChild = 3;
                actor.isActive = false;
                return;
            }
            // The slot is cleared before the old item goes back to the inventory. computeUnitStats
            // only runs if something was actually removed (savedSlot >= 0).
            unit.stats[counterValues[4] + 14] = -1;
            if (savedSlot >= 0) {
                addItem(savedSlot, 2, 1);
                computeUnitStats(activeIndices[counterValues[3]]);
            }
            actor.setChild(0);
            actor.activeChild = 0;
            collectSlots(false);
        } else if (fourth.selectIndex == 0) {
            int savedSlot = unit.stats[counterValues[4] + 14];
            if (counterValues[26] > 0) {
                // The equip is refused when stats[12] is below the item's requirement in column
                // 11. A timed message (20 ticks) is shown instead, and nothing changes.
                if (unit.stats[12] < unitTable2[choiceIds[counterValues[26]]][11]) {
                    actor.setChild(2);
                    third.hasPending = true;
                    third.pendingTime = 20;
                    third.slot = -1;
                    actor.activeChild = 1;
                    actor.isActive = false;
                    messageId = 881;
                    return;
                }
                // Equipping the item that is already in the slot is a no-op, so the inventory
                // counts do not change.
                if (savedSlot != choiceIds[counterValues[26]]) {
                    unit.stats[counterValues[4] +
                            14] = choiceIds[counterValues[26]];
                    if (savedSlot >= 0) {
                        addItem(savedSlot, 2, 1);
                    }
                    // The new item is taken from the inventory only after the old one has been
                    // returned, so the net change is one item out and one item in.
                    addItem(choiceIds[counterValues[26]], 2, -1);

                    computeUnitStats(activeIndices[counterValues[3]]);
                }
                actor.setChild(0);
                actor.activeChild = 0;
            }
            collectSlots(false);
        } else if (fourth.selectIndex == 1) {
            actor.activeChild = 1;
            actor.isActive = false;
            // A negative column 12 means the item has no upgrade target, so itemCost is used as an
            // index only when it is >= 0.
            if (itemCost < 0) {
                actor.setChild(2);
                third.hasPending = true;
                third.pendingTime = 20;
                messageId = 937;
                third.slot = -1;
            } else if (gold >= unitTable2[itemCost][9]) {
                actor.setChild(4);
                fifth.hasPending = true;
                fifth.targetId = -1;
                actor.activeChild = 3;
                actor.isActive = false;
                // The confirm prompt is built from the upgrade target's price in column 9.
                message = new StringBuffer().append("所需").append(unitTable2[itemCost][9]).append("金？").toString();
            } else {
                actor.setChild(2);
                third.hasPending = true;
                third.pendingTime = 20;
                messageId = 904;
                third.slot = 6;
                eventId = 1046;
                choiceCount = 6;
                prepareSms();
            }
        }

        if (fifth.commandState == 1) {
            fifth.commandState = -1;
            actor.setChild(2);
            actor.isActive = false;
            third.hasPending = true;
            third.pendingTime = 20;
            messageId = 938;
            third.slot = -1;

            // Gold is only taken here, after the confirm widget returns commandState 1. The
            // earlier check only opened that widget once gold >= the price.
            gold -= unitTable2[itemCost][9];

            // One copy of the old item leaves the inventory and one copy of the upgraded item
            // joins it, so the total number of items stays the same.
            addItem(itemId, 2, -1);
            addItem(itemCost, 2, 1);

            // The slot being bought for now holds the upgraded item id, so the list entry changes
            // in place instead of being added again.
            choiceIds[counterValues[26]] = itemCost;
            // The entry stood for a stack of the old item; one of that stack has been upgraded, so
            // the stack count drops by one.
            choiceCounts[counterValues[26]]--;
            // If copies of the old item remain, they must stay listed: they are added to an
            // existing entry for the same id, or get a new entry appended at the end.
            if (choiceCounts[counterValues[26]] > 0) {
                int found = 0;
                // Index 0 is skipped because entry 0 is not filled from the item list; the scan
                // only covers entries 1 to slotCount - 1.
                for (int k = 1; k < second.slotCount; k++) {
                    if (choiceIds[k] == itemId) {
                        found = 1;
                        choiceCounts[k]++;
                        break;
                    }
                }
                if (found == 0) {
                    choiceIds[second.slotCount] = itemId;
                    // The appended entry takes the remaining count, for example 3 copies with one
                    // upgraded leaves 2. This must run before that count is reset to 1 below.
                    choiceCounts[second.slotCount] =
                            choiceCounts[counterValues[26]];
                    second.slotCount++;
                }
            }
            // The upgraded entry always represents exactly one item, whatever count the slot held
            // before.
            choiceCounts[counterValues[26]] = 1;
            prepareMoves();
        } else if (fifth.commandState == 0) {
            fifth.commandState = -1;
            actor.setChild(3);
            actor.isActive = false;
        }

        // Only the child chosen above gets focus. Branches that set isActive to false leave focus
        // with the message or confirm widget.
        if (actor.isActive) {
            actor.children[actor.activeChild].activate();
        }
    }

    static void drawHelpScreenRows(Graphics graphics, Widget actor) {
        int row = 0;
        int color = -1;
        int shadow = -16777216;

        drawBoxRows(graphics, 56, 92, 80, 22, 131, 92, 50, 22, levelIndex);
        for (int i = 0; i < levelIndex; i++) {
            int key = findActor(0, i, 12, 1);

            if (actor.isActive) {
                if (i == counterValues[actor.index]) {
                    color = -8942;
                    shadow = -16777216;
                } else {
                    color = -1;
                    shadow = -16777216;
                }
            }

            drawOutlinedText(graphics, 1003 + key, 96, 94 + 22 *
                    i, 17, color, shadow);

            if (partyMembers[key].flags[13] == 1) {
                drawIcon(graphics, 82, 141, 99 + 22 * i, 1);
            }
        }
        drawArrows(graphics, actor, 45, 249);
    }

    static void drawWidget(Graphics graphics, Widget actor) {
        actor.view.drawFrameAt(graphics, actor.pos[0], actor.pos[1], actor.frame);
    }

    static void updateMenu2(Widget actor) {
        Widget first = actor.children[0];
        Widget second = actor.children[1];
        Widget third = actor.children[2];
        Widget fourth = actor.children[3];

        // A pending result from the second child is handled first and stops this frame's input
        // processing.
        if (second.pending == 1) {
            second.pending = 0;
            setState((byte) 15);
            return;
        }
        if (second.pending == 2) {
            second.pending = 0;
            second.close();
            return;
        }
        // The menu has six entries, one for each case in the switch below.
        changeSelection(8,
                6, isKeyJustPressed(16388), isKeyJustPressed(258),
                isKeyJustPressed(264224), true);

        if (pendingSelect >= 0) {
            switch (pendingSelect) {
                case 0:
                    actor.parent.close();
                    break;
                case 1:
                    // Entry 1 opens directly only when flagTable[1] is 1. Otherwise it leads to
                    // the prompt with a single choice.
                    if (flagTable[1] == 1) {
                        first.activate();
                    } else {
                        third.activate();
                        choiceCount = 1;
                        third.targetId = 1019;
                        prepareSms();
                    }
                    break;
                case 2:
                    // The toggle state is kept in flagLayout, which handleBackKey reads when it
                    // decides whether to restart music.
                    flagLayout = !flagLayout;
                    if (flagLayout) {
                        playTrack(byteArgs[0]);
                    } else {
                        stopMusic();
                    }
                    break;
                case 3:
                    fourth.activate();
                    break;
                case 4:
                    // player is set to null after close so later code does not use the closed
                    // widget.
                    player.close();
                    player = null;
                    setState((byte) 6);
                    break;
                case 5:
                    second.targetId = 893;
                    second.activate();
            }
        }

        // The back key resets the selection counter so the menu opens at entry 0 next time.
        if (isKeyJustPressed(524288)) {
            counterValues[8] = 0;
            actor.exit();
        }
    }

    private static void clearLists() {
        // Every node after each list head goes back to its pool. Only the heads stay in place.
        for (PoolNode node = buffList.next; node != null; node = node.next) {
            node.release();
        }

        for (PoolNode node = debuffList.next; node != null; node = node.next) {
            node.release();
        }

        for (PoolNode node = enemyList.next; node != null; node = node.next) {
            node.release();
        }

        for (PoolNode node = effectItems.next; node != null; node = node.next) {
            node.release();
        }

        for (PoolNode node = bulletList.next; node != null; node = node.next) {
            node.release();
        }

        for (PoolNode node = deadList.next; node != null; node = node.next) {
            node.release();
        }

        for (PoolNode node = deckSlots.next; node != null; node = node.next) {
            node.release();
        }


        // The heads are unlinked only after all the release loops have run. Each loop reads
        // node.next after releasing that node.
        buffList.next = null;
        debuffList.next = null;
        enemyList.next = null;
        effectItems.next = null;
        bulletList.next = null;
        deadList.next = null;
        deckSlots.next = null;
    }
}
