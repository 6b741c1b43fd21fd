import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, ScreenLayout {

    static Actor player = null;
    static Actor screenActor = null;
    static Actor activeScript = null;
    static int cursor;
    static int cameraX;
    static int battleWidth;
    static Unit focusUnit = null;
    static byte[] saveBuffer;
    static byte[] byteStats = new byte[16];
    static int gold = 0;
    static int[] entityTypes = null;
    static int entityCount = -1;
    static long frameCounter = 0L;

    // 图块精灵图集
    static Unit atlas = null;
    static Unit[] partyMembers = null;
    static int targetCount = 0;
    static Unit[] iconSprites = null;
    static int[][] itemTable;
    // 技能数据表，列 2 为消耗
    static int[][] enemyTable;
    static int[][] npcTable;
    // 装备数据表，列 9 为价格，列 11 为等级限制，列 12 为升级后的编号
    static int[][] unitTable2;
    static int targetIndex = 0;
    static int targetSide = 0;
    static int skillMenuMode = 0;
    static int[] battleFlags = new int[4];
    static Unit castingUnit = null;
    static int selectedSkill = 0;
    static int skillAnimation = 0;
    static int targetMode = 0;
    static int[] counterValues = new int[36];
    static int pendingSelect = -1;
    static int messageId;
    static String message = "";
    static int levelIndex = 0;
    static int[] activeIndices = new int[6];
    static int itemCount2;
    static int[] itemDeltas = new int[8];
    static int[] itemKinds = new int[8];
    static int[] choiceIds;
    static int choiceCount;
    static int eventId = -1;

    // 收集所选装备槽位中物品的属性加成
    static void collectSlots(boolean mirror) {
        itemCount2 = 0;
        int slot;
        // Nothing is collected when the chosen slot holds a negative id, which marks it empty;
        // itemCount2 stays 0 and no bonus icons are drawn.
        if ((slot = partyMembers[activeIndices[counterValues[3]]].stats[counterValues[4] + 14]) > -1) {
            // The outer loop over kinds 1 to 7 orders the collected bonuses by attribute kind
            // rather than by column position in the table row.
            for (int level = 1; level < 8; level++) {
                // Columns 1, 3, 5 and 7 of an equipment row hold an attribute kind, and the column
                // right after each holds its amount, so one item carries at most four bonuses.
                for (int j = 1; j <= 7; j += 2) {
                    // A kind that appears twice in a row is collected twice. itemDeltas has only
                    // eight entries, so more than eight matches would overflow it.
                    if (unitTable2[slot][j] == level) {
                        // With mirror set, the amounts are negated so the same slots can show what
                        // is lost on unequipping; for example, a bonus of 5 is stored as -5.
                        itemDeltas[itemCount2] = mirror ? -unitTable2[slot][j + 1] : unitTable2[slot][j + 1];
                        itemKinds[itemCount2] = level;
                        itemCount2++;
                    }
                }
            }
        }
    }


    static void drawUnitScreen(Graphics graphics, Actor actor) {
        int unitIndex = activeIndices[counterValues[3]];
        Actor first = actor.subActors[0];
        Actor second = actor.subActors[1];
        Actor third = actor.subActors[3];
        Actor fourth = actor.subActors[4];
        drawPortrait(graphics, unitIndex, 38, 80);
        drawGauge(graphics, partyMembers[unitIndex].stats[12], 38, 150, 55, 20);
        drawBoxRows(graphics, 95, 83, 22, 22, 110, 83, 93, 22, 4);
        drawScrollArrows(graphics, first, 80, 173, 152, 39, 89, 112);
        drawScrollArrows(graphics, second, 80, 173, 152, 39, 89, 112);
        drawSkillRow(graphics, unitIndex, first, second, third, fourth);
        drawLevelButtons(graphics, third);
        drawArrows(graphics, actor, 45, 249);
    }

    private static void drawLevelButtons(Graphics graphics, Actor actor) {
        int unused = 0;
        int unusedB = 0;
        if (actor.active) {
            drawFramedPanel(graphics, -15452590, false, 75, 180, 85, 50, 224, 224, 224, 224, 226, 225);
            for (int row = 0; row < 2; row++) {
                int fill = -1;
                int text = -16777216;
                int y = 185 + 22 * row;
                if (counterValues[5] == row) {
                    fill = -8942;
                    text = -16777216;
                }
                drawOutlinedText(graphics, 909 + row, 120, y, 17, fill, text);
            }
        }
    }

    private static void drawSkillRow(Graphics graphics, int unitIndex, Actor actor1, Actor actor2, Actor actor3, Actor actor4) {
        int fillColor = -1;
        int textColor = -16777216;
        if (!actor2.active && !actor3.active && !actor4.active) {
            for (int row = 0; row < 4; row++) {
                int y = 83 + 22 * row + 2;
                // Equipment slots start at stats index 14. Adding the scroll offset and the row
                // maps each visible row to its slot; for example, offset 1 and row 2 read
                // stats[17].
                int unitItem = partyMembers[activeIndices[counterValues[3]]].stats[14 + actor1.scrollOffset + row];
                atlas.drawFrame(graphics, 117 + actor1.scrollOffset + row, 97, y, 0);
                // The highlighted row is the selection counter minus the scroll offset, so the
                // highlight follows the cursor as the list scrolls.
                if (counterValues[4] - actor1.scrollOffset == row) {
                    if (actor1.active) {
                        fillColor = -8942;
                        textColor = -16777216;
                        if (unitItem > -1) {
                            drawOutlinedString(graphics,
                                    new StringBuffer().append(unitTable2[unitItem][11] + 1).append("\u7ea7\u53ef\u7528").toString(),
                                    120, 224, 17, 16248976, 10234122);
                            drawItemSlots(graphics);
                        }
                    }
                } else {
                    fillColor = -1;
                    textColor = -16777216;
                }
                if (unitItem > -1) {
                    drawOutlinedText(graphics, unitItem + 30, 118, y, 20, fillColor, textColor);
                } else {
                    drawOutlinedText(graphics, 901, 118, y, 20, fillColor, textColor);
                }
            }
        } else {
            if (actor2.active) {
                drawItemSlots(graphics);
            }
            for (int row = 0; row < 4; row++) {
                // Drawing stops at the last real choice, so a list shorter than four rows leaves
                // the remaining rows blank.
                if (row >= actor2.itemCount) {
                    return;
                }
                int itemId = choiceIds[row + actor2.scrollOffset];
                int level = partyMembers[unitIndex].stats[12];
                if (counterValues[26] - actor2.scrollOffset == row) {
                    fillColor = -8942;
                    textColor = -16777216;
                    // Choice 0 is the unequip entry. It has no table row, so the level check and
                    // level hint are skipped for it.
                    if (counterValues[26] != 0) {
                        // When the unit's level is below the item's requirement, the highlighted
                        // row takes a different fill colour to show the item cannot be equipped.
                        if (level < unitTable2[itemId][11]) {
                            fillColor = -7453851;
                            textColor = -16777216;
                        }
                        if (actor2.active) {
                            drawOutlinedString(graphics,
                                    new StringBuffer().append(unitTable2[choiceIds[counterValues[26]]][11] + 1).append("\u7ea7\u53ef\u7528")
                                            .toString(), 120, 224, 17, 16248976, 10234122);
                        }
                    }
                } else {
                    fillColor = -1;
                    textColor = -16777216;
                    // The same level check greys out non-selected rows, again skipping the unequip
                    // entry at position 0.
                    if (row + actor2.scrollOffset != 0 && level < unitTable2[itemId][11]) {
                        fillColor = -4802890;
                        textColor = -4802890;
                    }
                }
                int y = 83 + 22 * row + 2;
                // Position 0 is always drawn as the unequip label instead of an item name.
                if (row + actor2.scrollOffset == 0) {
                    drawOutlinedString(graphics, "\u5378\u4e0b", 118, y, 20, fillColor, textColor);
                } else {
                    drawOutlinedText(graphics, choiceIds[row + actor2.scrollOffset] + 30, 118, y, 20, fillColor, textColor);
                }
            }
        }
    }

    private static void drawScrollArrows(Graphics graphics, Actor actor, int upY, int downY, int arrowX, int leftX, int rightX, int arrowY) {
        if (actor.active) {
            // An argument of -1 turns off one group of arrows, either the vertical pair or the
            // horizontal pair.
            if (upY != -1 && downY != -1 && arrowX != -1) {
                if (actor.scrollOffset > 0) {
                    drawArrow(graphics, arrowX, upY, 0);
                }
                // The down arrow shows only while rows remain below the visible window; for
                // example, 6 items with 4 visible rows allow offsets up to 2.
                if (actor.scrollOffset < actor.itemCount - actor.visibleRows) {
                    drawArrow(graphics, arrowX, downY, 1);
                }
            }
            // The left and right arrows show only when there is more than one member to switch
            // between.
            if (leftX != -1 && rightX != -1 && arrowY != -1 && levelIndex > 1) {
                drawArrow(graphics, leftX, arrowY, 2);
                drawArrow(graphics, rightX, arrowY, 3);
            }
        }
    }

    private static void drawArrow(Graphics graphics, int x, int y, int type) {
        // The frame counter modulo 4 makes arrows bob by 2 pixels, staying still for two frames
        // and shifted for the next two.
        int phase = (int) (frameCounter % 4L);
        switch (type) {
            case 0:
                atlas.drawFrame(graphics, 40, x, y - (phase < 2 ? 0 : 2), 0);
                return;
            case 1:
                atlas.drawFrame(graphics, 40, x, y - (phase < 2 ? 0 : 2), 3);
                return;
            case 2:
                atlas.drawFrame(graphics, 39, x - (phase < 2 ? 0 : 2), y, 3);
                return;
            case 3:
                atlas.drawFrame(graphics, 39, x + (phase < 2 ? 0 : 2), y, 0);
                break;
            default:
                break;
        }
    }

    private static void drawBoxRows(Graphics graphics, int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2, int rows) {
        for (int row = 0; row < rows; row++) {
            drawFramedPanel(graphics, -15452590, false, x2, y2 + row * h2, w2, h2, 224, 224, 224, 224, 226, 225);
            drawFramedPanel(graphics, -15828336, false, x1, y1 + row * h1, w1, h1, 209, 209, 209, 209, 212, 210);
        }
    }

    private static void drawItemSlots(Graphics graphics) {
        for (int i = 0; i < itemCount2; i++) {
            // Bonus icons are laid out three per row, 52 pixels apart. Entries 3 and later all go
            // on a second row 18 pixels lower, so a third row would overlap it.
            int col = i % 3 * 52;
            int rowOffset = i / 3 == 0 ? 0 : 18;
            // Attribute kinds run from 1 to 7, and the icon frame is 178 plus the kind minus 1.
            drawIcon(graphics, 178 + itemKinds[i] - 1, 47 + col, 184 + rowOffset, 1);
            // The sign of the value chooses between the gain icon and the loss icon. The magnitude
            // is always passed as a positive number to drawNumber.
            if (itemDeltas[i] > 0) {
                drawIcon(graphics, 196, 62 + col, 186 + rowOffset, 1);
                drawNumber(graphics, 197, false, itemDeltas[i], 72 + col, 184 + rowOffset, 20);
            } else {
                drawIcon(graphics, 185, 62 + col, 186 + rowOffset, 1);
                drawNumber(graphics, 186, false, -itemDeltas[i], 72 + col, 184 + rowOffset, 20);
            }
        }
    }

    static void updateUnitMenu(Actor actor) {
        PoolNode head = actor.subActors[0].listHead;

        // An action result of 0 on the page list means back was pressed. It is cleared to -1 so it
        // is handled only once, and the menu closes.
        if (actor.subActors[0].actionResult == 0) {
            actor.subActors[0].actionResult = -1;
            actor.complete();
            return;
        }

        if (actor.active) {
            // A member with no entries closes the menu immediately, since the cursor code below
            // would follow a null node.
            if (head == null) {
                actor.complete();
                return;
            }

            actor.subActors[0].reset();
        }

        // The member counter is sampled before and after the switch keys are handled, so the list
        // is rebuilt only when the member actually changed.
        int before = counterValues[28];

        // A secondary result of 0 or 1 comes from the two switch keys in handleListInput and steps
        // the member backward or forward with wrapping.
        if (actor.subActors[0].secondaryResult == 0) {
            changeSelection(actor.slot, levelIndex, true, false, false, true);
            actor.subActors[0].secondaryResult = -1;
        } else if (actor.subActors[0].secondaryResult == 1) {
            changeSelection(actor.slot, levelIndex, false, true, false, true);
            actor.subActors[0].secondaryResult = -1;
        }

        int after = counterValues[28];

        if (before != after) {
            counterValues[26] = 0;
            actor.itemCount = partyMembers[activeIndices[after]].countSlots();
            actor.subActors[0].itemCount = partyMembers[activeIndices[after]].countSlots();
            actor.subActors[0].visibleRows = 2;
            actor.subActors[0].scrollOffset = 0;
            // The list head starts at the node after the sentinel, so the sentinel itself is never
            // shown.
            actor.subActors[0].listHead = partyMembers[activeIndices[after]].nodeList.next;
            actor.subActors[0].cursorNode = actor.subActors[0].listHead;
        }

        if (actor.subActors[0].moveCommand == 0) {
            actor.subActors[0].moveCommand = -1;
            actor.subActors[0].cursorNode = actor.subActors[0].cursorNode.next;
            // The list head moves only when handleListInput scrolled the window. Otherwise the
            // cursor moves within the visible rows.
            if (actor.subActors[0].pendingShift) {
                actor.subActors[0].listHead = actor.subActors[0].listHead.next;
                actor.subActors[0].pendingShift = false;
                return;
            }
        } else if (actor.subActors[0].moveCommand == 1) {
            actor.subActors[0].moveCommand = -1;
            actor.subActors[0].cursorNode = actor.subActors[0].cursorNode.prev;
            if (actor.subActors[0].pendingShift) {
                actor.subActors[0].listHead = actor.subActors[0].listHead.prev;
                actor.subActors[0].pendingShift = false;
            }
        }
    }

    static void drawUnitDetail(Graphics graphics, Actor actor, int x, int y) {
        // The actual party index is looked up from the selection counter, so the portrait and
        // stats match the member being shown.
        int unitIndex = findActor(0, counterValues[28], 12, 1);
        Unit unit = partyMembers[unitIndex];
        drawPortrait(graphics, unitIndex, x + 6, y + 7);
        drawNameTag(graphics, unitIndex, x + 62, y + 8);
        drawGauge(graphics, unit.stats[12], x + 62, y + 30, 70, 20);
        drawBoxRows(graphics, x + 6, y + 76, 110, 22, x + 6 + 93, y + 76, 70, 22, 2);
        drawMemberInfo(graphics, unit, x + 62, y + 51);
        drawAbilityList(graphics, actor, x, y);
        drawArrows(graphics, actor, 45, 249);
    }

    private static void drawAbilityList(Graphics graphics, Actor actor, int x, int y) {
        Object unused = null;
        Actor page;
        if ((page = actor.subActors[0]).itemCount > 0) {
            int fill = -1;
            int text = -16777216;
            PoolNode node = page.listHead;
            int index = 0;
            // Drawing stops at the visible row count or at the end of the list, whichever comes
            // first.
            for (; index < page.visibleRows && null != node; node = node.next, index++) {
                if (page.active) {
                    if (index == counterValues[page.slot] - page.scrollOffset) {
                        fill = -8942;
                        text = -16777216;
                    } else {
                        fill = -16777216;
                        text = -1;
                    }
                }
                drawOutlinedText(graphics, 442 + node.key, x + 11, y + 78 + 21 * index, 20, fill, text);
                // Column 2 of a skill row is its cost. A negative cost means payment in gold, so
                // negatives are shown as 0 here.
                drawNumber(graphics, 0, false, Math.max(enemyTable[node.key][2], 0), x + 161, y + 85 + 21 * index, 24);
            }
            if (page.active && page.cursorNode != null) {
                drawWrappedText(graphics, 511 + page.cursorNode.key, x + 90, y + 128, 17, 16248976, 10234122, 9, 3);
            }
            drawScrollArrows(graphics, page, 148, 192, x + 80, 39, 89, 112);
        }
    }


    private static void drawPortrait(Graphics graphics, int index, int x, int y) {
        drawFramedPanel(graphics, -15828336, false, x, y, 54, 70, 209, 209, 209, 209, 212, 210);
        iconSprites[index].drawSprite(graphics, x + 3, y + 3, 3);
    }

    private static void drawNameTag(Graphics graphics, int index, int x, int y) {
        drawFramedPanel(graphics, -15828336, false, x, y, 70, 22, 209, 209, 209, 209, 212, 210);
        drawOutlinedText(graphics, 1003 + index, x + 35, y + 1, 17, -16777216, -1);
    }

    private static void drawGauge(Graphics graphics, int index, int x, int y, int w, int h) {
        drawFramedPanel(graphics, -15828336, false, x, y, w, h, 209, 209, 209, 209, 212, 210);
        atlas.drawSprite(graphics, x + 9, y + 3, 23);
        drawNumber(graphics, 0, false, index + 1, x + 47, y + 6, 24);
    }

    private static void drawHpStats(Graphics graphics, int unitIndex) {
        int unused = 0;
        atlas.drawSprite(graphics, 95, 136, 13);
        atlas.drawFrame(graphics, 37, 136, 138, 0);
        atlas.drawFrame(graphics, 44, 150, 142, 0);
        atlas.drawFrame(graphics, 44, 174, 142, 2);
        atlas.drawFrame(graphics, 34, 169, 134, 0);
        drawNumber(graphics, 0, false, partyMembers[unitIndex].stats[3], 168, 134, 24);
        drawNumber(graphics, 0, false, partyMembers[unitIndex].stats[4], 177, 134, 20);
        // The bar width is 42 pixels scaled by current over maximum; for example, 30 of 60 gives
        // 21. A maximum of 0 throws an ArithmeticException.
        int barWidth = 42 * partyMembers[unitIndex].stats[3] / partyMembers[unitIndex].stats[4];
        graphics.setColor(16617109);
        graphics.drawLine(153, 144, 153 + barWidth, 144);
        graphics.setColor(15140874);
        graphics.drawLine(153, 145, 153 + barWidth, 145);
    }

    private static void drawMpStats(Graphics graphics, int unitIndex) {
        int unused = 0;
        atlas.drawSprite(graphics, 95, 151, 14);
        atlas.drawFrame(graphics, 38, 136, 154, 0);
        atlas.drawFrame(graphics, 44, 150, 158, 0);
        atlas.drawFrame(graphics, 44, 174, 158, 2);
        atlas.drawFrame(graphics, 34, 169, 150, 0);
        drawNumber(graphics, 0, false, partyMembers[unitIndex].stats[5], 168, 150, 24);
        drawNumber(graphics, 0, false, partyMembers[unitIndex].stats[6], 177, 150, 20);
        // This works the same way as the HP bar, using stats 5 and 6. A maximum of 0 also throws
        // here.
        int barWidth = 42 * partyMembers[unitIndex].stats[5] / partyMembers[unitIndex].stats[6];
        graphics.setColor(9427184);
        graphics.drawLine(153, 160, 153 + barWidth, 160);
        graphics.setColor(551408);
        graphics.drawLine(153, 161, 153 + barWidth, 161);
    }

    static void updateItemMenu(Actor actor) {
        Actor list = actor.subActors[0];
        Actor messageBox = actor.subActors[3];
        Actor confirm = actor.subActors[2];
        Actor memberPicker = actor.subActors[1];
        Actor priceDialog = actor.subActors[4];
        // The parent's own move command is cleared each frame, because only the sub-lists act on
        // moves.
        actor.moveCommand = -1;
        int unused = 0;
        if (memberPicker.moveCommand != -1) {
            if (memberPicker.moveCommand == 0) {
                memberPicker.moveCommand = -1;
                memberPicker.reset();
                return;
            }
            if (memberPicker.moveCommand == 1) {
                memberPicker.moveCommand = -1;
                memberPicker.reset();
                return;
            }
        }
        if (list.moveCommand == 0) {
            list.moveCommand = -1;
            list.reset();
            list.cursorNode = list.cursorNode.next;
            if (list.pendingShift) {
                list.pendingShift = false;
                list.listHead = list.listHead.next;
            }
            return;
        }
        if (list.moveCommand == 1) {
            list.reset();
            list.moveCommand = -1;
            list.cursorNode = list.cursorNode.prev;
            if (list.pendingShift) {
                list.pendingShift = false;
                list.listHead = list.listHead.prev;
            }
            return;
        }
        int previousTab = counterValues[actor.slot];
        // The four item tabs cycle with wrapping off, and switching tabs rebuilds the list before
        // anything else runs this frame.
        int tab = changeSelection(actor.slot, 4, isKeyJustPressed(16388), isKeyJustPressed(258), isKeyJustPressed(264224), false);
        if (previousTab != tab) {
            fillItemList(tab, list);
            return;
        }
        // A pending pointer selection rebuilds the list first, and an empty result leaves
        // everything unchanged.
        if (pendingSelect >= 0) {
            rebuildList(list);
            if (list.itemCount <= 0) {
                return;
            }
            list.reset();
            counterValues[26] = 0;
            list.scrollOffset = 0;
            fillItemList(tab, list);
            return;
        }
        if (list.actionResult == 1) {
            int itemId = list.cursorNode.key;
            list.actionResult = -1;
            switch (tab) {
                case 0:
                    actor.args[0] = 1;
                    actor.args[1] = list.cursorNode.key;
                    actor.args[3] = 0;
                    // A usable item with column 4 equal to 0 opens the member picker. Any other
                    // value shows a message instead of applying the item.
                    if (itemTable[list.cursorNode.key][4] == 0) {
                        memberPicker.reset();
                        counterValues[26] = 0;
                        list.scrollOffset = 0;
                        return;
                    }
                    messageId = 882;
                    messageBox.reset();
                    messageBox.timer = 20;
                    messageBox.followUp = -1;
                    return;
                case 1:
                    {
                        actor.args[0] = 2;
                        actor.args[3] = 1;
                        int upgradeId;
                        // A negative upgrade id in column 12 means the equipment has no upgrade.
                        if ((upgradeId = unitTable2[itemId][12]) < 0) {
                            messageId = 937;
                            messageBox.reset();
                            messageBox.timer = 20;
                            messageBox.followUp = -1;
                            return;
                        }
                        // The price is that of the upgraded item in column 9. Gold is checked
                        // here, but it is deducted only after the price dialog is confirmed.
                        if (gold >= unitTable2[upgradeId][9]) {
                            confirm.textId = -1;
                            priceDialog.reset();
                            message = new StringBuffer().append("\u6240\u9700").append(unitTable2[upgradeId][9]).append("\u91d1\uff1f")
                                    .toString();
                            return;
                        }
                        messageId = 904;
                        messageBox.reset();
                        messageBox.timer = 20;
                        messageBox.followUp = 6;
                        eventId = 1046;
                        choiceCount = 6;
                        showPrompt();
                        return;
                    }
                case 2:
                    actor.args[0] = 0;
                    actor.args[3] = 1;
                    // Facings 0 to 3 map to idle animations 19 to 22, so the leader stops walking
                    // before the item takes effect.
                    if (partyMembers[0].facing >= 0 && partyMembers[0].facing <= 3) {
                        partyMembers[0].setAnimation(partyMembers[0].facing + 19);
                        partyMembers[0].moving = false;
                    }
                    // Attribute 5 at 10 or more blocks using this kind of item, and nothing is
                    // consumed in that case.
                    if (partyMembers[0].attributes[5] >= 10) {
                        messageId = 1055;
                        messageBox.reset();
                        messageBox.timer = 20;
                        messageBox.followUp = -1;
                        return;
                    }
                    partyMembers[0].applyItem(npcTable[itemId][0], 1);
                    adjustInventory(itemId, 0, -1);
                    player.deactivate();
                    return;
                case 3:
                    actor.args[0] = 4;
                    break;
                default:
                    break;
            }
            return;
        }
        if (list.actionResult == 0) {
            list.actionResult = -1;
        }
        if (memberPicker.actionResult == 0) {
            memberPicker.actionResult = -1;
            list.reset();
            rebuildList(list);
            fillItemList(tab, list);
            return;
        }
        if (memberPicker.actionResult == 1) {
            actor.args[2] = findActor(0, counterValues[memberPicker.slot], 12, 1);
            memberPicker.actionResult = -1;
            confirm.mode = 2;
            confirm.reset();
            confirm.textId = 912;
            return;
        }
        if (confirm.actionResult == 1) {
            int unusedIndex = 0;
            switch (actor.args[3]) {
                case 0:
                    {
                        Unit member = partyMembers[actor.args[2]];
                        if (canUse(actor.args[1], member)) {
                            useItem(actor.args[1], member);
                            int outcome;
                            // An item is used up only when the roll succeeds. A failed roll shows
                            // a message and leaves the inventory unchanged.
                            if ((outcome = rollSuccess()) == 0) {
                                messageId = 940;
                            } else {
                                messageId = 942;
                                refreshStats(member);
                                adjustInventory(list.cursorNode.key, 1, -1);
                                fillItemList(tab, list);
                            }
                        }
                        messageBox.reset();
                        messageBox.timer = 20;
                        messageBox.followUp = -1;
                        break;
                    }
                default:
                    break;
            }
            confirm.actionResult = -1;
            return;
        }
        if (confirm.actionResult == 0) {
            confirm.actionResult = -1;
        }
        if (priceDialog.actionResult == 1) {
            int itemId = list.cursorNode.key;
            switch (actor.args[3]) {
                case 1:
                    {
                        int upgradeId = unitTable2[itemId][12];
                        messageId = 938;
                        // The upgrade swaps the old item for the new one in inventory group 2
                        // after paying the upgrade price.
                        gold -= unitTable2[upgradeId][9];
                        adjustInventory(itemId, 2, -1);
                        adjustInventory(upgradeId, 2, 1);
                        fillItemList(tab, list);
                        messageBox.reset();
                        messageBox.timer = 20;
                        messageBox.followUp = -1;
                        break;
                    }
                default:
                    break;
            }
            priceDialog.actionResult = -1;
            return;
        }
        priceDialog.actionResult = -1;
        if (isKeyJustPressed(524288)) {
            counterValues[actor.slot] = 0;
            fillItemList(0, list);
            actor.complete();
        }
    }

    // 处理列表的滚动、切换与返回按键
    static void handleListInput(Actor actor) {
        if (actor.scrollKeys != null) {
            int previous = counterValues[actor.slot];
            int selection;
            // The new selection compared with the old one gives the move direction, which the
            // owner later uses to step its cursor node.
            if ((selection = changeSelection(actor.slot, actor.itemCount, isKeyJustPressed(actor.scrollKeys[0]),
                    isKeyJustPressed(actor.scrollKeys[1]), isKeyJustPressed(actor.scrollKeys[2]), actor.wrap)) > previous) {
                actor.moveCommand = 0;
                // When the cursor passes the bottom of the window, the window scrolls one row and
                // pendingShift tells the owner to advance its list head as well.
                if (counterValues[actor.slot] - actor.scrollOffset >= actor.visibleRows) {
                    actor.scrollOffset++;
                    actor.pendingShift = true;
                }
                actor.complete();
                Actor.dirty = true;
            } else if (selection < previous) {
                actor.moveCommand = 1;
                // When the cursor passes the top of the window, the window scrolls up one row.
                if (counterValues[actor.slot] < actor.scrollOffset) {
                    actor.scrollOffset--;
                    actor.pendingShift = true;
                }
                actor.complete();
                Actor.dirty = true;
            }
            // A pointer selection acts as a confirm. It sets action result 1 and records the
            // chosen index.
            if (pendingSelect > -1) {
                actor.deactivate();
                actor.actionResult = 1;
                actor.selectedIndex = pendingSelect;
                Actor.dirty = true;
            }
        }
        if (actor.switchKeys != null) {
            for (int i = 0; i < 2; i++) {
                if (isKeyJustPressed(actor.switchKeys[i])) {
                    actor.secondaryResult = i;
                    actor.complete();
                    Actor.dirty = true;
                    return;
                }
            }
        }
        // The back key resets the selection and the scroll, and reports action result 0 to the
        // owner.
        if (isKeyJustPressed(524288)) {
            actor.complete();
            counterValues[actor.slot] = 0;
            actor.scrollOffset = 0;
            actor.actionResult = 0;
            Actor.dirty = true;
        }
    }

    static void updateSkillMenu(Actor actor) {
        int confirmed = 0;
        Actor list = actor.subActors[0];
        Actor messageBox = actor.subActors[1];
        switch (skillMenuMode) {
            case 0:
                if (actor.exitRequest == 1) {
                    actor.exitRequest = 0;
                    actor.deactivate();
                    actor.hide();
                    setState((byte) 3);
                    screenActor.exitRequest = 1;
                    return;
                }
                if (list.actionResult == 0) {
                    list.actionResult = -1;
                    actor.deactivate();
                    actor.hide();
                    setState((byte) 3);
                    return;
                }
                if (list.actionResult == 1) {
                    list.actionResult = -1;
                    confirmed = 1;
                }
                if (confirmed == 0) {
                    if (list.moveCommand == 0) {
                        list.moveCommand = -1;
                        actor.cursorNode = actor.cursorNode.next;
                        if (list.pendingShift) {
                            list.pendingShift = false;
                            actor.listHead = actor.listHead.next;
                        }
                    } else if (list.moveCommand == 1) {
                        list.moveCommand = -1;
                        actor.cursorNode = actor.cursorNode.prev;
                        if (list.pendingShift) {
                            list.pendingShift = false;
                            actor.listHead = actor.listHead.prev;
                        }
                    }
                    if (actor.active) {
                        list.reset();
                    }
                }
                break;
            case 1:
            case 2:
                handlePointer(actor);
                if (Actor.tapped) {
                    pendingSelect = counterValues[actor.slot];
                    // A tap selects by index, so the cursor node is found again from the list
                    // head.
                    actor.cursorNode = actor.listHead.nodeAt(pendingSelect);
                    confirmed = 1;
                }
                break;
            default:
                break;
        }
        if (confirmed != 0) {
            selectedSkill = actor.cursorNode.key;
            int cost = enemyTable[selectedSkill][2];
            PoolNode lockedNode = castingUnit.nodeList.nodeAt(battleFlags[1] + 1);
            // While battleFlags[1] is 0 or more, only the skill at that position in the caster's
            // list may be picked. Any other choice is rejected.
            if (battleFlags[1] >= 0 && actor.cursorNode.key != lockedNode.key) {
                rejectSelection();
                return;
            }
            // 负的消耗值表示以金钱支付
            if (cost < 0) {
                // The cost is negated to compare it with gold; for example, a cost of -50 needs at
                // least 50 gold.
                if (gold >= Math.abs(cost)) {
                    targetMode = resolveTargetMode(1, selectedSkill);
                    targetCount = countTargets(targetMode);
                    skillAnimation = enemyTable[selectedSkill][1];
                    targetIndex = pickTarget(targetSide, 1, true);
                    actor.deactivate();
                    actor.hide();
                    enterPhase(3);
                    return;
                }
                messageId = 904;
                messageBox.reset();
                messageBox.timer = 15;
                actor.exitRequest = 1;
                return;
            }
            // A non-negative cost is paid from stat 5, the MP shown by drawMpStats.
            if (castingUnit.stats[5] >= cost) {
                targetMode = resolveTargetMode(1, selectedSkill);
                targetCount = countTargets(targetMode);
                skillAnimation = enemyTable[selectedSkill][1];
                targetIndex = pickTarget(targetSide, 1, true);
                actor.deactivate();
                actor.hide();
                enterPhase(3);
                return;
            }
            messageId = 920;
            messageBox.reset();
        }
    }
}
