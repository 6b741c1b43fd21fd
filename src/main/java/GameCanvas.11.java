import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, ScreenLayout
{
    static Level stage;
    static Actor player = null;
    static Actor activeEvent = null;
    static Actor actorZ = null;
    static int cameraX;
    static PoolNode buffList = null;
    static PoolNode debuffList = null;
    static PoolNode bulletList = null;
    static PoolNode deckSlots = null;
    static int cursorRow = 0;
    static int gold = 0;
    static int eventTimer = 0;
    static int featureFlags = 0;
    static int cardCost = 0;
    static int entityCount = 0;
    static int cardIds[] = null;
    static int cardCounts[] = null;
    static int selectedSlot = -1;
    static long frameCounter = 0L;
    static Unit spriteSheet = null;
    static Unit partyMembers[] = null;
    static Unit iconSprites[] = null;
    static Image images[] = null;
    static int cacheCount = 0;
    static int itemTable[][];
    static int unitTable2[][];
    static boolean dirty = false;
    static int deckData[][];
    static int eventStack[] = new int[64];
    static int counterValues[] = new int[36];
    static int pendingSelect = -1;
    static int messageId;
    static int activeIndices[] = new int[6];
    static int itemCount2;
    static int itemDeltas[] = new int[8];
    static int itemKinds[] = new int[8];
    static int choiceIds[];
    static int effectXs[];
    static int effectYs[];
    static int choiceCounts[];
    static int lastResult;
    static int costAmount;
    static Image backdrop;
    static Unit hintSprite;
    static boolean flagLayout = false;
    static int choiceCount;

    static void drawMenuPanel(Graphics graphics, Actor actor)
    {
        for(int i = 0; i < 6; i++)
        {
            drawFramedPanel(graphics, -15828336, false, 66, 88 + 25 * i, 110, 22, 209, 209, 209, 209, 212, 210);
        }

        drawUnitRow(graphics, 95, 93, 0, 25, spriteSheet, 26, 6, 1, actor.active ? counterValues[8] : -1, 6);
        int i = flagLayout ? 103 : 105;
        if(actor.active && counterValues[8] == 2)
            i--;
        spriteSheet.drawSprite(graphics, i, 133, 143, 0);
        drawArrows(graphics, actor, 45, 249);
    }

    private static void prepareMoves()
    {
        itemCount2 = 0;
        // The current row comes from the selected member's stats, offset by 14 from the chosen
        // column.
        int i = partyMembers[activeIndices[counterValues[3]]].stats[counterValues[4] + 14];
        int j = -1;
        // Index 0 of choiceIds is never used here; a counter of 0 or less means nothing is picked,
        // so the slot list is gathered instead of a diff.
        if(counterValues[26] > 0)
            j = choiceIds[counterValues[26]];
        if(j == -1)
            collectSlots(true);
        else
            collectStatDiffs(i, j);
    }

    // Records, per stat kind, how the value changes when switching from row i to row j
    private static void collectStatDiffs(int i, int j)
    {
        // Same row means no change, so no deltas are recorded and itemCount2 stays 0 from the
        // caller.
        if(i == j)
            return;
        // Stat kinds 1 to 7 are checked; each row keeps up to four kind/value pairs in columns
        // 1-2, 3-4, 5-6 and 7-8.
        for(int k = 1; k < 8; k++)
        {
            int l = 0;
            int i1 = 0;
            for(int m = 1; m <= 7; m += 2)
            {
                // A negative i means no current row, so every old value counts as 0 and the deltas
                // equal the new row's values.
                if(i >= 0 && unitTable2[i][m] == k)
                    l = unitTable2[i][m + 1];
                if(unitTable2[j][m] == k)
                    i1 = unitTable2[j][m + 1];
            }

            if(l != i1)
            {
                // Only kinds whose value differs are stored, as new minus old; going from 3 to 5
                // stores +2.
                itemDeltas[itemCount2] = i1 - l;
                itemKinds[itemCount2] = k;
                itemCount2++;
            }
        }
    }


    static void handleTurnInput(Actor actor)
    {
        Actor sub0 = actor.children[0];
        Actor sub1 = actor.children[1];
        if(sub0.result == 1)
        {
            sub0.result = 0;
            if(actor.command == 3)
            {
                // Images are freed before entering the battle state so it can load its own.
                releaseImages();
                cardCost = deckData[counterValues[14]][4];
                eventTimer = 3;
                actor.finish();
                setState((byte)10);
                activeEvent.close();
            } else
            if(actor.command == 4)
            {
                syncRecordStore(true, counterValues[14]);
                // After saving, the dialog closes instead of starting a battle, so the chosen
                // slot's data stays as it was.
                actor.finish();
            }
        } else
        if(sub0.result == 2)
        {
            sub0.result = 0;
            counterValues[23] = 0;
        } else
        {
            applySelectionLimits(14, 3, isKeyJustPressed(16388), isKeyJustPressed(258), isKeyJustPressed(264224), true);
            if(pendingSelect >= 0)
            {
                if(actor.command == 3)
                {
                    // An empty deck slot cannot be used and only shows a message.
                    if(deckData[counterValues[14]][0] > 0)
                    {
                        sub0.open();
                        sub0.textId = 894;
                    } else
                    {
                        sub1.open();
                        messageId = 939;
                    }
                } else
                if(actor.command == 4)
                {
                    sub0.open();
                    // Saving over an empty slot and over a used slot show different confirmation
                    // texts.
                    if(deckData[counterValues[14]][0] == 0)
                        sub0.textId = 896;
                    else
                        sub0.textId = 895;
                }
            } else
            if(isKeyJustPressed(524288))
                actor.finish();
        }
    }

    static void drawCardGrid(Graphics graphics)
    {
        drawFramedPanel(graphics, 2401697, false, 32, 74, 176, 173, 218, 218, 218, 218, 220, 219);
        for(int i = 0; i < 3; i++)
        {
            int k;
            int top;
            int width;
            int height;
            int color;
            if(i == counterValues[14])
            {
                k = 48;
                top = 65;
                width = 144;
                height = 59;
                color = -8942;
            } else
            {
                k = 50;
                top = 67;
                width = 140;
                height = 55;
                color = -1;
            }
            // Rows are 57 pixels apart; the selected row is drawn 2 pixels larger on each side to
            // stand out.
            int l = top + i * 57;
            drawFramedPanel(graphics, 2401697, false, k, l + 10, width, height, 209, 209, 209, 209, 226, 225);
            if(deckData[i][0] > 0)
            {
                graphics.setClip(0, 0, 240, 320);
                drawOutlinedText(graphics, deckData[i][4] + 949, 120, l + 44, 17, color, -16777216);
                // The first icon is always drawn, even when its id is 0; the other two only when
                // set.
                for(int i1 = 1; i1 <= 3; i1++)
                    if(deckData[i][i1] > 0 || i1 == 1)
                        iconSprites[deckData[i][i1]].drawAnchored(graphics, 63 + (i1 - 1) * 40, 82 + i * 58, 2);

            } else
            {
                drawOutlinedText(graphics, 939, k + 20, l + 20, 0, color, -16777216);
            }
        }

    }

    static void drawBackdrop(Graphics graphics)
    {
        fillTiled(graphics, -16777216, 0, 0, 240, 320);
        if(backdrop != null)
            graphics.drawImage(backdrop, 0, -237, 0);
        // The hint sprite is drawn only when cacheCount holds this exact value.
        if(cacheCount == -237)
            hintSprite.drawAt(graphics, -120, -177);
        if(activeEvent.active)
        {
            // The frame counter modulo 4 flips the arrows by 2 pixels every two frames, moving
            // them apart and back for a bob.
            int i = (int)(frameCounter % 4L);
            graphics.drawImage(images[6], 120, 303 + (i >= 2 ? 2 : 0), 3);
            graphics.drawImage(images[7], 120, 263 - (i >= 2 ? 2 : 0), 3);
        }
        graphics.drawImage(images[counterValues[0]], 120, 283, 3);
    }



    static void handleMenuInput(Actor actor)
    {
        Actor sub;
        if(hintSprite != null)
            hintSprite.update();
        if(actor.childCount > 0)
        {
            sub = actor.child(0);
            // A result of 2 skips any action, but the child is still released below in every case.
            if(sub.result != 2)
            if(sub.result == 1)
            {
                switch(counterValues[actor.counterIndex])
                {
                default:
                    break;

                case 1:
                    eventTimer = 3;
                    setState((byte)10);
                    break;
                }
            }
            sub.release();
            return;
        }
        applySelectionLimits(0, 6, isKeyJustPressed(16388), isKeyJustPressed(258), isKeyJustPressed(264224), true);
        // Each menu choice returns at once, so only one action runs per frame.
        switch(pendingSelect)
        {
        case 0:
            featureFlags = 6;
            eventTimer = 0;
            actor.finish();
            setState((byte)8);
            // Images are freed after the state change is requested, before this menu closes.
            releaseImages();
            actor.close();
            return;

        case 1:
            sub = Actor.acquire();
            sub.setType(3);
            actor.addChild(sub);
            sub.open();
            return;

        case 2:
            sub = Actor.acquire();
            sub.setType(32);
            actor.addChild(sub);
            sub.open();
            return;

        case 3:
            sub = Actor.acquire();
            sub.setType(33);
            actor.addChild(sub);
            sub.open();
            return;

        case 4:
            sub = Actor.acquire();
            sub.setType(34);
            actor.addChild(sub);
            sub.open();
            return;

        case 5:
            setState((byte)15);
            return;
        }
    }

    static void drawShopPage(Graphics graphics, Actor actor)
    {
        PoolNode node = deckSlots.next;
        drawFramedPanel(graphics, 2401697, false, 32, 74, 176, 173, 218, 218, 218, 218, 220, 219);
        drawFramedPanel(graphics, 883343, false, 32, 56, 176, 25, 214, 214, 214, 214, 216, 219);
        drawFramedPanel(graphics, 883343, false, 32, 245, 176, 25, 214, 214, 214, 214, 216, 219);
        drawIcon(graphics, 83, 107, 60, 1);
        for(int i = 0; i < 2; i++)
            drawFramedPanel(graphics, -15828336, false, 35, 89 + i * 80, 25, 70, 209, 209, 209, 209, 212, 210);

        drawFramedPanel(graphics, -15452590, false, 60, 84, 140, 160, 224, 224, 224, 224, 226, 225);
        drawUnitRow(graphics, 40, 96, 0, 80, spriteSheet, 40, 2, 1, counterValues[12], 2);
        switch(counterValues[12])
        {
        case 0:
            // Keys of 41 and above have no description text, so the fallback text is shown.
            if(actor.itemCount > 0 && node.key < 41)
                drawWrappedText(graphics, 714 + node.key, 65, 89, 20, -1, 0, 7, -1);
            else
                drawWrappedText(graphics, 900, 65, 89, 20, -1, 0, 7, 0);
            break;

        case 1:
            int j;
            // The first node is not counted as a page, so with 4 items the pager shows pages out
            // of 3.
            if((j = actor.itemCount - 1) > 0)
            {
                drawWrappedText(graphics, 714 + node.nodeAt(counterValues[13] + 1).key, 65, 89, 20, -1, 0, 7, 0);
                drawOutlinedString(graphics, (new StringBuffer()).append("(").append(counterValues[13] + 1).append("/").append(j).append(")").toString(), 120, 247, 17, -1, -16777216);
                if(j > 1)
                    drawScrollArrows(graphics, actor, -1, -1, -1, 57, 203, 160);
            } else
            {
                drawWrappedText(graphics, 900, 65, 89, 20, -1, -16777216, 7, 0);
                drawOutlinedString(graphics, "(1/1)", 120, 247, 17, -1, -16777216);
            }
            break;
        }
        drawArrows(graphics, actor, 45, 249);
    }

    static void updateSelection(Actor actor)
    {
        applySelectionLimits(12, 2, isKeyJustPressed(16388), isKeyJustPressed(258), false, false);
        if(counterValues[12] > 0) {
            int i = actor.itemCount - 1;
            PoolNode node = deckSlots.next;
            // Paging is enabled only when the first node has a description and there is at least
            // one page.
            if(node.key < 41 && i > 0)
                applySelectionLimits(13, i, isKeyJustPressed(4112), isKeyJustPressed(1032), false, false);
        }
        if(isKeyJustPressed(524288))
            actor.finish();
    }

    private static void drawInfoPanel(Graphics graphics, Actor actor, boolean side)
    {
        int i;
        int icon;
        int j;
        if(side)
        {
            i = lastResult;
            icon = 86;
            // Text ids are the key plus 15 for flag 1 and plus 191 otherwise.
            j = actor.cursorNode.key + (actor.cursorNode.flag == 1 ? 15 : 191);
        } else
        {
            i = choiceCounts[counterValues[17]];
            icon = 87;
            j = effectXs[counterValues[17]] + (effectYs[counterValues[17]] == 1 ? 15 : 191);
        }
        drawFramedPanel(graphics, 2401697, false, 32, 74, 176, 173, 218, 218, 218, 218, 220, 219);
        drawFramedPanel(graphics, 883343, false, 32, 56, 176, 25, 214, 214, 214, 214, 216, 219);
        drawFramedPanel(graphics, 883343, false, 32, 245, 176, 25, 214, 214, 214, 214, 216, 219);
        drawIcon(graphics, icon, 52, 60, 1);
        drawBoxRows(graphics, 50, 89, 80, 22, 100, 89, 65, 22, 4);
        drawOutlinedString(graphics, (new StringBuffer()).append("\u73B0\u6709\uFF1A").append(i).toString(), 122, 57, 20, 16248976, 10234122);
        drawScrollArrows(graphics, actor, 83, 177, 118, -1, -1, -1);
        if(actor.active)
            drawWrappedText(graphics, j, 120, 184, 17, 16248976, 10234122, 9, 3);
        if(actor.children[0].active)
        {
            // The quantity row is placed at the cursor's position in the visible window, 22 pixels
            // per row.
            int l = 89 + 22 * (counterValues[17] - actor.scrollOffset);
            drawOutlinedText(graphics, 933, 182, l + 0, 24, -16777216, -1);
            drawNumber(graphics, 0, false, counterValues[29], 199, l + 6, 24);
            drawWrappedText(graphics, 948, 120, 184, 17, 16248976, 10234122, 9, 0);
        }
        spriteSheet.drawSprite(graphics, 54, 97, 250, 0);
        drawNumber(graphics, 0, false, gold, 112, 250, 20);
        drawArrows(graphics, actor, 45, 249);
    }

    /**
     * Picks column 0 or 1 of the item table for type 1, or column 9 or 10 of the unit table for
     * type 2; other types give 0.
     */
    private static int lookupCardValue(int i, int j, int k)
    {
        int l = 0;
        switch(j)
        {
        case 1:
            if(i == 0)
                l = itemTable[k][0];
            else
                l = itemTable[k][1];
            break;

        case 2:
            if(i == 0)
                l = unitTable2[k][9];
            else
                l = unitTable2[k][10];
            break;
        }
        return l;
    }


    static void drawStatsA(Graphics graphics, Actor actor)
    {
        drawFramedPanel(graphics, -15828336, false, actor.bounds[0], actor.bounds[1], actor.bounds[2], actor.bounds[3], 209, 209, 209, 209, 212, 210);
        int i = actor.bounds[1] + 5;
        drawOutlinedText(graphics, 921, 120, i, 17, 15921042, 10364424);
        i += ScreenLayout.fontHeight;
        drawOutlinedText(graphics, eventStack[2] + 1003, 95, i, 24, 15921042, 10364424);
        drawOutlinedText(graphics, 926, 125, i, 17, 15921042, 10364424);
        drawOutlinedNumber(graphics, eventStack[1], 195, i, 24, 15921042, 10364424);
    }

    static void drawStatsB(Graphics graphics, Actor actor)
    {
        drawFramedPanel(graphics, -15828336, false, actor.bounds[0], actor.bounds[1], actor.bounds[2], actor.bounds[3], 209, 209, 209, 209, 212, 210);
        int i = ScreenLayout.rowX + 5;
        drawOutlinedText(graphics, 921, 120, i, 17, 15921042, 10364424);
        i += ScreenLayout.fontHeight;
        drawOutlinedText(graphics, 929, 125, i, 17, 15921042, 10364424);
        drawOutlinedText(graphics, eventStack[2] + 1003, 95, i, 24, 15921042, 10364424);
        drawOutlinedNumber(graphics, eventStack[1], 157, i, 20, 15921042, 10364424);
        drawOutlinedText(graphics, 931, 175, i, 20, 15921042, 10364424);
    }

    static void drawStatsC(Graphics graphics, Actor actor)
    {
        drawFramedPanel(graphics, -15828336, false, actor.bounds[0], actor.bounds[1], actor.bounds[2], actor.bounds[3], 209, 209, 209, 209, 212, 210);
        int i = actor.bounds[1] + 5;
        drawOutlinedText(graphics, eventStack[2] + 1003, 110, i, 24, 15921042, 10364424);
        drawOutlinedText(graphics, 930, 130, i, 20, 15921042, 10364424);
        i += ScreenLayout.fontHeight;
        drawOutlinedText(graphics, 442 + eventStack[3], 120, i, 17, 15921042, 10364424);
    }

    static void drawRestPanel(Graphics graphics, Actor actor)
    {
        drawFramedPanel(graphics, -15828336, false, actor.bounds[0], actor.bounds[1], actor.bounds[2], actor.bounds[3], 209, 209, 209, 209, 212, 210);
        drawOutlinedText(graphics, 922, 120, 150, 17, 15921042, 10364424);
    }

    static void drawLevelPanel(Graphics graphics, Actor actor)
    {
        int i = actor.bounds[1];
        drawFramedPanel(graphics, -15828336, false, actor.bounds[0], i, actor.bounds[2], actor.bounds[3], 209, 209, 209, 209, 212, 210);
        drawOutlinedText(graphics, 1003 + eventStack[2], 100, i + 5, 17, 15921042, 10364424);
        drawOutlinedText(graphics, 1011, 138, i + 5, 20, 15921042, 10364424);
        drawOutlinedText(graphics, 442 + eventStack[3], 135, i + 5 + ScreenLayout.fontHeight, 24, 15921042, 10364424);
        drawOutlinedText(graphics, 1012, 138, i + 5 + ScreenLayout.fontHeight, 20, 15921042, 10364424);
    }

    static void drawRewardPanel(Graphics graphics, Actor actor) {
        int i = actor.bounds[0];
        drawFramedPanel(graphics, -15828336, false, i, actor.bounds[1], actor.bounds[2], actor.bounds[3], 209, 209, 209, 209, 212, 210);
        int j = actor.bounds[1] + 5;
        drawOutlinedText(graphics, 921, 120, j, 17, 15921042, 10364424);
        switch(eventStack[0])
        {
        case 0:
            j += ScreenLayout.fontHeight;
            drawOutlinedText(graphics, eventStack[2] + 352, 125, j, 17, 15921042, 10364424);
            drawOutlinedText(graphics, 927, i + 15, j, 20, 15921042, 10364424);
            drawOutlinedText(graphics, 933, 175, j, 17, 15921042, 10364424);
            drawOutlinedNumber(graphics, eventStack[1], 190, j, 17, 15921042, 10364424);
            break;

        case 1:
            j += ScreenLayout.fontHeight;
            drawOutlinedText(graphics, eventStack[2] + 0, 125, j, 17, 15921042, 10364424);
            drawOutlinedText(graphics, 927, i + 15, j, 20, 15921042, 10364424);
            drawOutlinedText(graphics, 933, 175, j, 17, 15921042, 10364424);
            drawOutlinedNumber(graphics, eventStack[1], 190, j, 17, 15921042, 10364424);
            break;

        case 2:
            j += ScreenLayout.fontHeight;
            drawOutlinedText(graphics, eventStack[2] + 30, 125, j, 17, 15921042, 10364424);
            drawOutlinedText(graphics, 927, i + 15, j, 20, 15921042, 10364424);
            drawOutlinedText(graphics, 933, 175, j, 17, 15921042, 10364424);
            drawOutlinedNumber(graphics, eventStack[1], 190, j, 17, 15921042, 10364424);
            break;

        case 3:
            j += ScreenLayout.fontHeight;
            drawOutlinedText(graphics, 928, i + 13, j, 20, 15921042, 10364424);
            drawOutlinedNumber(graphics, eventStack[1], 162, j, 24, 15921042, 10364424);
            drawOutlinedText(graphics, 932, 165, j, 20, 15921042, 10364424);
            break;

        case 4:
            j += ScreenLayout.fontHeight;
            drawOutlinedText(graphics, eventStack[2] + 372, 125, j, 17, 15921042, 10364424);
            drawOutlinedText(graphics, 927, i + 15, j, 20, 15921042, 10364424);
            drawOutlinedText(graphics, 933, 175, j, 17, 15921042, 10364424);
            drawOutlinedNumber(graphics, eventStack[1], 190, j, 17, 15921042, 10364424);
            break;
        }
    }

    static void drawCardSelect(Graphics graphics)
    {
        drawFramedPanel(graphics, 2401697, false, 80, 110, 80, 70, 218, 218, 218, 218, 220, 219);
        drawIcon(graphics, 86, 115, 119, 1);
        drawIcon(graphics, 87, 115, 139, 1);
        drawIcon(graphics, 108, 115, 159, 1);
        spriteSheet.drawSprite(graphics, 49, 93, 119 + counterValues[18] * 20, 0);
    }

    static void handleSlotInput(Actor actor)
    {
        applySelectionLimits(18, actor.itemCount, isKeyJustPressed(16388), isKeyJustPressed(258), isKeyJustPressed(2080), true);
        if(pendingSelect > -1)
        {
            counterValues[17] = 0;
            switch(pendingSelect)
            {
            case 0:
                actor.children[pendingSelect].open();
                actor.children[pendingSelect].scrollOffset = 0;
                actor.children[pendingSelect].cursorNode = bulletList.next;
                actor.children[pendingSelect].rowNode = bulletList.next;
                // The held count for the first list node is shown as soon as the list opens.
                lastResult = getSlotValue(actor.children[pendingSelect].cursorNode.flag, actor.children[pendingSelect].cursorNode.key);
                break;

            case 1:
                // The effect list opens only when it has entries.
                actor.children[pendingSelect].itemCount = collectEffects();
                if(actor.children[pendingSelect].itemCount > 0)
                {
                    actor.children[pendingSelect].open();
                    actor.children[pendingSelect].scrollOffset = 0;
                }
                break;

            case 2:
                actor.finish();
                clearSlots();
                break;
            }
        }
        if(isKeyJustPressed(524288))
        {
            actor.finish();
            clearSlots();
        }
    }

    /**
     * Returns how many of the given key are held: flag 1 looks in the buff list, flag 2 in the
     * debuff list, and anything else or an absent key gives 0.
     */
    private static int getSlotValue(byte byte0, int i)
    {
        int j = 0;
        if(byte0 == 1)
        {
            PoolNode temp = buffList.findByKey(i);
            if(temp != null)
                j = temp.value;
        } else
        if(byte0 == 2)
        {
            PoolNode temp = debuffList.findByKey(i);
            if(temp != null)
                j = temp.value;
        }
        return j;
    }

    // Releases every node hanging off the bullet list and detaches them
    private static void clearSlots()
    {
        // The list must hold at least one node: bulletList.next and its successor are read before
        // any null check.
        PoolNode prev = bulletList.next;
        PoolNode curr = prev.next;
        while(true)
        {
            prev.release();
            prev = curr;
            // The loop stops with prev on the last node, which is released after the loop so every
            // node is freed exactly once.
            if(curr.next == null)
                break;
            curr = curr.next;
        }

        prev.release();
        // Detaching the head last means later code sees an empty list rather than released nodes.
        bulletList.next = null;
    }

    static void drawLeftSlots(Graphics graphics, Actor actor)
    {
        drawInfoPanel(graphics, actor, true);
        PoolNode curr = actor.rowNode;
        for(int i = 0; i < 4; i++)
        {
            if(null == curr)
                return;
            int y = 89 + 22 * i + 0;
            int textColor = -16777216;
            int outlineColor = -1;
            int textOffset = curr.flag == 1 ? 0 : 30;
            // Flag 1 prices come from the item table, all other flags from the unit table.
            int price = curr.flag == 1 ? itemTable[curr.key][0] : unitTable2[curr.key][9];
            if(counterValues[17] == actor.scrollOffset + i)
            {
                textColor = -8942;
                outlineColor = -16777216;
            }
            drawOutlinedText(graphics, curr.key + textOffset, 90, y, 17, textColor, outlineColor);
            drawNumber(graphics, 0, false, price, 158, y + 7, 24);
            curr = curr.next;
        }
    }

    static void drawRightSlots(Graphics graphics, Actor actor)
    {
        drawInfoPanel(graphics, actor, false);
        for(int i = 0; i < 4; i++)
        {
            // Rows stop at the end of the effect list, so a short list draws fewer than four rows.
            if(i + actor.scrollOffset >= actor.itemCount)
                return;
            int y = 89 + 22 * i + 0;
            int key = effectXs[actor.scrollOffset + i];
            int textOffset = 0;
            int price = 0;
            int textColor = -16777216;
            int outlineColor = -1;
            switch(effectYs[actor.scrollOffset + i])
            {
            case 1:
                textOffset = 0;
                price = itemTable[key][1];
                break;

            case 2:
                textOffset = 30;
                price = unitTable2[key][10];
                break;
            }
            if(counterValues[17] - actor.scrollOffset == i)
            {
                textColor = -8942;
                outlineColor = -16777216;
            }
            drawOutlinedText(graphics, key + textOffset, 90, y, 17, textColor, outlineColor);
            drawNumber(graphics, 0, false, price, 158, y + 7, 24);
        }

    }

    static void handleBuyInput(Actor actor)
    {
        Actor sub0 = actor.children[0];
        Actor sub1 = actor.children[1];
        Actor sub2;
        // A pending state of 1 on the message box is acknowledged here by resetting it to -1, so
        // it is handled once.
        if((sub2 = actor.children[2]).pendingState == 1)
            sub2.pendingState = -1;
        if(sub1.result == 2)
            sub1.result = 0;
        else if(sub1.result == 1)
        {
            sub1.result = 0;
            // Gold is only taken when the full cost is covered; otherwise the purchase is dropped
            // and a prompt is shown, with nothing added.
            if(gold >= costAmount)
            {
                addItem(actor.cursorNode.key, actor.cursorNode.flag, counterValues[actor.children[0].counterIndex]);
                gold -= costAmount;
                lastResult = getSlotValue(actor.cursorNode.flag, actor.cursorNode.key);
            } else
            {
                sub2.open();
                sub2.delay = 20;
                messageId = 904;
                choiceCount = 6;
                prepareSms();
                sub2.nextStep = 6;
            }
        } else if(sub0.pendingState == 1)
        {
            sub0.pendingState = -1;
            if(counterValues[29] > 0)
            {
                actor.active = false;
                actor.setPhase(1);
                sub1.enabled = true;
            }
        } else
        if(sub0.moveDir != 0 && actor.children[0].moveDir != 1)
        {
            if(isKeyJustPressed(264224))
            {
                // Stock at or above 99 blocks buying and shows a message instead of opening the
                // quantity picker.
                if(lastResult < 99)
                {
                    // The picker allows buying up to a stock of 99 plus one extra step, so with 90
                    // held the picker range is 10.
                    sub0.itemCount = 99 - lastResult + 1;
                    sub0.open();
                    costAmount = lookupCardValue(0, actor.cursorNode.flag, actor.cursorNode.key);
                    counterValues[29] = 1;
                    actor.selectIndex = 0;
                    return;
                }
                messageId = 914;
                sub2.open();
                sub2.delay = 20;
                sub2.nextStep = -1;
                choiceCount = 6;
                prepareSms();
            }
            if(isKeyJustPressed(524288))
            {
                actor.enabled = false;
                actor.activate();
                dirty = true;
                return;
            }
            int i = counterValues[actor.counterIndex];
            int j = applySelectionLimits(actor.counterIndex, actor.itemCount, isKeyJustPressed(16388), isKeyJustPressed(258), isKeyJustPressed(2080), false);
            // A lower index after the selection step means the cursor moved up, so the linked
            // cursor walks back one node; the visible window scrolls only when the cursor leaves
            // its top.
            if(i > j)
            {
                actor.cursorNode = actor.cursorNode.prev;
                if(j < actor.scrollOffset)
                {
                    actor.scrollOffset--;
                    actor.rowNode = actor.rowNode.prev;
                }
                lastResult = getSlotValue(actor.cursorNode.flag, actor.cursorNode.key);
            } else
            if(i < j)
            {
                actor.cursorNode = actor.cursorNode.next;
                // Scrolling down happens only once the cursor passes the last visible row, keeping
                // rowNode as the first drawn node.
                if(j - actor.scrollOffset >= actor.visibleRows)
                {
                    actor.scrollOffset++;
                    actor.rowNode = actor.rowNode.next;
                }
                lastResult = getSlotValue(actor.cursorNode.flag, actor.cursorNode.key);
            }
        } else
        {
            if(counterValues[29] == 0)
                counterValues[29] = 1;
            sub0.open();
            int k = lookupCardValue(0, actor.cursorNode.flag, actor.cursorNode.key);
            // The price of one unit is added or subtracted depending on the quantity picker's
            // direction, so costAmount tracks quantity times unit price; three steps up from a
            // price of 5 gives 15.
            costAmount += actor.children[0].moveDir != 0 ? -k : k;
            // Clearing moveDir to -1 marks this adjustment as consumed, so the next frame goes
            // back to normal list navigation instead of repeating the cost change.
            sub0.moveDir = -1;
        }
    }

}
