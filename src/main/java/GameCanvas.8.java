import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, ScreenLayout {
    static Level stage;
    static Actor player = null;
    static Actor secondActor = null;
    static Actor thirdActor = null;
    static Actor fourthActor = null;
    static Actor fifthActor = null;
    static int cursor;
    static int cameraX2;
    static int cameraY;
    static short battleSpeed;
    static short tickDelay;
    static short tickLimit;
    static int battleFrame;
    static int scrollX;
    static int scrollY;
    static short frameDelay;
    static int selectedIndex = -1;
    static Asset primaryAsset = null;
    static Asset secondaryAsset = null;
    static int lastAction = 0;
    static byte[] keyState;
    static Graphics screenGraphics = null;
    static int[] pendingArgs = new int[4];
    static byte[] byteStats = new byte[16];
    static short[] shortStats = new short[16];
    static int[] animFrames = new int[448];
    static int currentMusic = -1;
    static Unit[] playerUnits = null;
    static Unit[] enemyUnits = null;
    static Unit cursorSprite = null;
    static int[][] itemTable;
    static int[][] enemyTable;
    static int introDone = 0;
    static int cameraX3 = 0;
    static int cameraY2 = 0;
    static int cameraZoom = 0;
    static int cameraAngle = 0;
    static int[] eventStack = new int[64];
    static int firstUnitIndex = 0;
    static Unit activeSprite = null;
    static int actionType = 0;
    static int actionIndex = 0;
    static int actionTimer;
    static int[] drawCommands = new int[80];
    static int clipMask = 0;
    static int clipShift = 0;
    static int resultCode = 0;
    static int[] slotOffsets = new int[]{5, 8, 10, 8, 5, 0, 4, 6, 4, 0};
    static byte endingState;
    static int[] equipBonus = new int[44];

    // A non-negative currentMusic forces a hit and fixes the damage to that value.
    private static void resolveAttack(int sourceIndex, int targetIndex, int kind, int itemIndex) {
        boolean missed = false;
        boolean critical = false;
        Unit attacker = playerUnits[sourceIndex];
        Unit target = playerUnits[targetIndex];
        int hitRoll = randomRange(0, 100);
        int critRoll = randomRange(0, 100);
        if (currentMusic >= 0) {
            hitRoll = 100;
            critRoll = 0;
        }

        // A hit misses when the roll is below the target's evasion (byteStats[11] plus
        // shortStats[15]), capped at 99 so a roll of 99 always hits; a positive shortStats[19] on
        // activeSprite drops evasion to 0, so the attack never misses.
        if (hitRoll < Math.min(99, activeSprite.shortStats[19] > 0 ? 0 : target.byteStats[11] + target.shortStats[15])) {
            missed = true;
            equipBonus[1] = 0;
        }

        int baseMultiplier;
        // A crit roll below the attacker's crit chance (byteStats[10] plus shortStats[13], capped
        // at 99) gives multiplier 3, or 4 when the target's byteStats[20] is 1; otherwise the
        // multiplier is 2.
        if (critRoll < Math.min(99, attacker.byteStats[10] + attacker.shortStats[13])) {
            baseMultiplier = 3;
            critical = true;
            if (target.byteStats[20] == 1) {
                baseMultiplier = 4;
            }
        } else {
            baseMultiplier = 2;
            resultCode = 0;
        }

        // The random 80..120 scales the multiplier into hundredths, so a normal hit gets 160..240
        // and a crit 240..360 before the divide by 200 plus defense.
        baseMultiplier *= randomRange(80, 120);
        switch (kind) {
            case 0:
                int damage;
                if (!missed) {
                    if (critical) {
                        resultCode = 2;
                    }

                    // Shift binds looser than addition, so attack (byteStats[7] plus
                    // shortStats[14]) is doubled before the multiply, and the final shift halves
                    // the result. Example: attack 20, multiplier 200, defense 0 gives 40 * 200 /
                    // 200 >> 1 = 20.
                    damage = (attacker.byteStats[7] + attacker.shortStats[14] << 1) * baseMultiplier / (200 + target.byteStats[9] + target.shortStats[12]) >> 1;
                    equipBonus[1] = damage;
                } else {
                    resultCode = 1;
                }
                break;
            case 1:
                applyToUnit(actionIndex, target);
                // applyToUnit fills equipBonus[1] with the base amount; a negative column 2 in
                // enemyTable keeps that amount unscaled and reports result 4.
                damage = equipBonus[1];
                if (enemyTable[actionIndex][2] < 0) {
                    equipBonus[1] = damage;
                    resultCode = 4;
                } else {
                    if (damage > 0) {
                        // Same formula as a plain hit, but with byteStats[8] plus shortStats[16]
                        // plus the base amount as attack; a base of 0 or less skips the scaling.
                        damage = (attacker.byteStats[8] + damage + attacker.shortStats[16] << 1) * baseMultiplier / (200 + target.byteStats[9] + target.shortStats[12]) >> 1;
                        equipBonus[1] = damage;
                    }

                    if (critical && equipBonus[1] > 0) {
                        resultCode = 2;
                    } else {
                        resultCode = 4;
                    }
                }
                break;
            case 2:
                loadModifiers(itemIndex, target);
                resultCode = 3;
                break;
            case 6:
                resultCode = 0;
                resetCombatState();
                // This splits an amount by percent: byteStats[22] times shortStats[21] over 100,
                // e.g. 40 and 25 give 10.
                equipBonus[1] = attacker.byteStats[22] * attacker.shortStats[21] / 100;
        }

        // This runs after every branch, so a fixed value overrides even a miss or a zero result.
        if (currentMusic >= 0) {
            equipBonus[1] = currentMusic;
        }

    }

    static void updateUnitState(Level level) {
        int unitIndex = level.slot;
        Unit unit = playerUnits[unitIndex];
        unit.alive = false;
        // The outcome code from queueTurnResult picks the pose: 0, 2 and 4 use pose 3 only when an
        // amount was applied; 1 uses pose 4; 3 uses pose 0. Code 5 leaves busy untouched.
        switch(unit.byteStats[23]) {
            case 0:
            case 2:
            case 4:
                if (unit.byteStats[22] > 0) {
                    unit.setAnimation(3);
                } else {
                    unit.setAnimation(0);
                }

                unit.alive = false;
                unit.busy = false;
                break;
            case 1:
                unit.setAnimation(4);
                unit.alive = false;
                unit.busy = false;
                break;
            case 3:
                unit.setAnimation(0);
                unit.alive = false;
                unit.busy = false;
                break;
            case 5:
                unit.setAnimation(3);
                unit.alive = false;
        }

        level.addUnit(unit);
    }

    static void queueWait(Level level) {
        Level child = null;
        (child = Level.create()).init(level.sourceIndex, level.kind, level.targetIndex, level.slot, level.count);
        child.eventType = 2;
        child.mode = 0;
        level.addChild(child);
    }

    static void queueStrikeEffects(Level level) {
        int i = 0;
        Level child = null;
        (child = Level.create()).init(level.sourceIndex, level.kind, level.targetIndex, level.slot, level.count);
        child.eventType = 3;
        child.mode = 0;
        child.phase = 0;
        level.phase = 0;
        level.addChild(child);

        // Three type 8 children and three type 5 children are added, and all start finished
        // (status 3), so children 1 to 3 and 4 to 6 line up with the slots updateMoveSequence
        // walks.
        for(i = 0; i < 3; ++i) {
            (child = Level.create()).init(level.sourceIndex, level.kind, level.targetIndex, level.slot, level.count);
            child.eventType = 8;
            child.mode = 1;
            child.status = 3;
            level.addChild(child);
        }

        for(i = 0; i < 3; ++i) {
            (child = Level.create()).init(level.sourceIndex, level.kind, level.targetIndex, 1, level.count);
            child.eventType = 5;
            child.mode = 1;
            child.status = 3;
            level.addChild(child);
        }

    }

    static void updateMoveSequence(Level level) {
        // This expects at least four children here; kinds 1 and 2 also use children 4 to 6, so it
        // relies on the layout built by queueStrikeEffects.
        Level child1 = level.children[0];
        Level child2 = level.children[1];
        Level child3 = level.children[2];
        Level child4 = level.children[3];
        Level child5 = null;
        Level child6 = null;
        boolean complete = false;
        switch (level.phase) {
            case 0:
                if (child1.ready == 1) {
                    child1.ready = 3;
                    switch (level.kind) {
                        case 0:
                            child2.status = 3;
                            child3.status = 3;
                            child4.status = 3;
                            int index = level.slot;
                            // A count of 0 means all the slots the unit's side allows.
                            if (level.count == 0) {
                                level.count = slotLimit(playerUnits[index].byteStats[20]);
                            }

                            // nextReachableIndex can return a negative index once slots run out;
                            // later steps are then skipped, but the loop still counts them.
                            for(int i = 0; i < level.count; ++i) {
                                if (index >= 0) {
                                    Level child7 = null;
                                    (child7 = Level.create()).init(level.sourceIndex, level.kind, level.targetIndex, index, 1);
                                    child7.eventType = 5;
                                    child7.mode = 0;
                                    child7.unitIndex = index;
                                    level.addChild(child7);
                                }

                                index = nextReachableIndex(index, 1, true);
                            }
                            break;
                        case 1:
                        case 2:
                            int slotIndex = level.slot;
                            if (level.count == 0) {
                                // With no fixed count, child 2 gets slot -1, which phase 2 reads
                                // as a request to start every pending strike effect.
                                child2.slot = -1;
                                child2.status = 1;
                                child3.status = 3;
                                child4.status = 3;
                            }

                            int moveCount;
                            if (level.count == 0) {
                                moveCount = 3;
                            } else {
                                moveCount = level.count;
                            }

                            // The move count never exceeds the side's slot limit, and the loop
                            // reads children 1 to 3 and 4 to 6, so the limit must stay at 3 or
                            // less.
                            moveCount = Math.min(moveCount, slotLimit(playerUnits[slotIndex].byteStats[20]));
                            int activeSlot = level.slot;

                            for(int i = 0; i < moveCount; ++i) {
                                child5 = level.children[4 + i];
                                child6 = level.children[1 + i];
                                if (activeSlot >= 0) {
                                    child6.status = 1;
                                    child6.slot = activeSlot;
                                    child5.status = 0;
                                } else {
                                    child6.status = 3;
                                    child5.status = 3;
                                }

                                activeSlot = nextReachableIndex(activeSlot, 1, true);
                            }
                    }
                }

                // Ready 1 and ready 2 are separate signals from child 1; both are set to 3 once
                // handled so each is acted on only once.
                if (child1.ready == 2) {
                    child1.ready = 3;
                    switch (level.kind) {
                        case 0:
                            level.phase = 1;
                            break;
                        case 1:
                        case 2:
                            level.phase = 2;
                    }
                }
                break;
            case 1:
                if (level.isComplete()) {
                    complete = true;
                }
                break;
            case 2:
                int occupied = level.slot;

                for(int i = 0; i < 3; ++i) {
                    child2 = level.children[1 + i];
                    child5 = level.children[4 + i];
                    if (child2.ready == 1) {
                        child2.ready = 3;
                        // Slot -1 starts every remaining effect child among indices 4 and 5 that
                        // isn't already finished.
                        if (child2.slot == -1) {
                            for(int j = 4; j < 6; ++j) {
                                if (level.children[j].status != 3) {
                                    level.children[j].status = 1;
                                }
                            }
                        } else {
                            // This reuses the existing effect child and re-initialises it for the
                            // current slot instead of adding a new one.
                            Level child9 = child5;
                            child9.init(level.sourceIndex, level.kind, level.targetIndex, occupied, 1);
                            child9.unitIndex = occupied;
                            child9.status = 1;
                        }
                    }

                    occupied = nextReachableIndex(occupied, 1, true);
                }

                if (level.isComplete()) {
                    // Pending entries in eventStack start an extra type 14 child, and phase 3
                    // waits for it before the sequence finishes.
                    if (eventStack[1] > 0) {
                        level.phase = 3;
                        child5 = Level.create();
                        child5.eventType = 14;
                        child5.mode = 0;
                        level.addChild(child5);
                    } else {
                        complete = true;
                    }
                }
                break;
            case 3:
                if (level.isComplete()) {
                    complete = true;
                }
        }

        if (complete) {
            level.status = 3;
        }

    }

    static void finishWhenAllDone(Level level) {
        // With no members, allBusy stays true and the level finishes at once.
        boolean allBusy = true;

        for(int i = 0; i < level.memberCount; ++i) {
            Unit unit = level.members[i];
            if (!unit.busy) {
                allBusy = false;
                break;
            }
        }

        if (allBusy) {
            level.status = 3;
        }

    }

    static void updateAttackSequence(Level level) {
        Level child1 = level.children[0];
        Level child2 = null;
        switch (level.phase) {
            case 0:
                if (child1.ready == 1) {
                    child1.ready = 3;
                    child2 = Level.create();
                    child2.init(level.sourceIndex, level.kind, level.targetIndex, level.slot, level.count);
                    child2.eventType = 7;
                    child2.unitIndex = level.unitIndex;
                    child2.mode = 0;
                    // All 44 entries of stats are handed down so the child sees the same results
                    // as its parent.
                    System.arraycopy(level.stats, 0, child2.stats, 0, 44);
                    level.addChild(child2);
                    level.phase = 1;
                }
                break;
            case 1:
                if ((child2 = level.children[1]).status == 3) {
                    level.phase = 2;
                }
                break;
            case 2:
                if (level.isComplete()) {
                    // The saved results are put back into equipBonus before applyModifiers reads
                    // them.
                    System.arraycopy(level.stats, 0, equipBonus, 0, 44);
                    Unit attacker = playerUnits[level.unitIndex];
                    applyModifiers(attacker);
                    attacker.refresh();
                    (child2 = Level.create()).unitIndex = child1.unitIndex;
                    child2.eventType = 9;
                    child2.mode = 0;
                    level.addChild(child2);
                    level.phase = 3;
                }
                break;
            case 3:
                if (level.isComplete()) {
                    Unit target = playerUnits[level.unitIndex];
                    // A counter is only queued when the unit is still alive (byteStats[3] above 0)
                    // and has a positive amount in both shortStats[21] and byteStats[22], when
                    // this isn't already a counter (kind 6), and when targetIndex isn't 56. Source
                    // and slot are swapped so the counter strikes back.
                    if (target.byteStats[3] > 0 && target.shortStats[21] > 0 && target.byteStats[22] > 0 && level.kind != 6 && level.targetIndex != 56) {
                        (child2 = Level.create()).init(level.slot, 6, level.targetIndex, level.sourceIndex, 1);
                        child2.eventType = 5;
                        child2.unitIndex = level.sourceIndex;
                        child2.mode = 0;
                        enemyUnits[level.unitIndex].setAnimation(13);
                        enemyUnits[level.unitIndex].alive = false;
                        level.addChild(child2);
                        level.phase = 4;
                    } else {
                        level.status = 3;
                    }
                }
                break;
            case 4:
                if (level.isComplete()) {
                    level.status = 3;
                }
        }

    }

    static void queueTurnResult(Level level) {
        int attackerIndex = level.sourceIndex;
        int actionKind = level.kind;
        int targetIndex = level.targetIndex;
        int unitIndex = level.unitIndex;
        Unit unit = playerUnits[unitIndex];
        Level child = null;
        resolveAttack(attackerIndex, unitIndex, actionKind, targetIndex);
        // equipBonus is shared scratch space, so the results are copied at once, before another
        // resolveAttack overwrites them.
        System.arraycopy(equipBonus, 0, level.stats, 0, 44);
        // byteStats[23] holds the outcome code and byteStats[22] the amount; other handlers branch
        // on both.
        unit.byteStats[23] = resultCode;
        unit.byteStats[22] = equipBonus[1];
        Level root = Level.create();
        root.init(level.sourceIndex, level.kind, level.targetIndex, level.slot, level.count);
        root.unitIndex = level.unitIndex;
        root.mode = 0;
        root.ready = 1;
        System.arraycopy(equipBonus, 0, root.stats, 0, 44);
        child = root;
        switch (unit.byteStats[23]) {
            case 0:
            case 1:
            case 2:
                child = root;
                child.eventType = 4;
                level.addChild(child);
                break;
            case 3:
                child = root;
                child.eventType = 4;
                // For these outcomes the child is reparented to the level's own parent.
                child.parent = level.parent;
                level.addChild(child);
                break;
            case 4:
                if (equipBonus[1] > 0) {
                    child = root;
                    child.eventType = 4;
                    level.addChild(child);
                } else if (equipBonus[2] > 0 || equipBonus[10] > 0 || equipBonus[3] > 0 || equipBonus[11] > 0) {
                    child = root;
                    child.eventType = 4;
                    child.parent = level.parent;
                    level.addChild(child);
                } else {
                    child = root;
                    child.eventType = 4;
                    child.parent = level.parent;
                    level.addChild(child);
                }
        }

        level.phase = 0;
    }

    // Each draw command takes five ints: x, y, value and two drawing parameters.
    static void queueDrawCommands(Level level) {
        int base = 0;
        int unitIndex = level.unitIndex;
        int step = level.step;
        Unit unit = playerUnits[unitIndex];
        int x = unit.posX - 10;
        // slotOffsets is indexed by step, so step has to stay within 0..9; the values lift the
        // number up and back down over the steps.
        int y = unit.posY - 70 - slotOffsets[step];
        switch (unit.byteStats[23]) {
            case 0:
                // actionTimer counts queued commands; drawCommands holds 80 ints, so at most 16
                // commands fit before the index runs past the end.
                base = actionTimer * 5;
                drawCommands[base + 0] = x;
                drawCommands[base + 1] = y;
                drawCommands[base + 2] = -unit.byteStats[22];
                drawCommands[base + 3] = 130;
                drawCommands[base + 4] = 0;
                ++actionTimer;
                break;
            case 1:
                base = actionTimer * 5;
                drawCommands[base + 0] = x - 35;
                drawCommands[base + 1] = y;
                drawCommands[base + 2] = 0;
                drawCommands[base + 3] = 177;
                drawCommands[base + 4] = 3;
                ++actionTimer;
                break;
            case 2:
                base = actionTimer * 5;
                drawCommands[base + 0] = x - 35;
                drawCommands[base + 1] = y;
                drawCommands[base + 2] = 0;
                drawCommands[base + 3] = 176;
                drawCommands[base + 4] = 3;
                ++actionTimer;
                base = actionTimer * 5;
                drawCommands[base + 0] = x;
                drawCommands[base + 1] = y;
                drawCommands[base + 2] = -unit.byteStats[22];
                drawCommands[base + 3] = 142;
                drawCommands[base + 4] = 0;
                ++actionTimer;
                break;
            case 3:
                // Each gain is a flat part plus a percent of a maximum: stats[2] plus stats[10]%
                // of byteStats[4], and stats[3] plus stats[11]% of byteStats[6]. Example: 5 plus
                // 10% of 120 gives 17.
                int mpGain = level.stats[2] + level.stats[10] * unit.byteStats[4] / 100;
                int hpGain = level.stats[3] + level.stats[11] * unit.byteStats[6] / 100;
                if (mpGain != 0) {
                    base = actionTimer * 5;
                    drawCommands[base + 0] = x;
                    drawCommands[base + 1] = y - 10;
                    drawCommands[base + 2] = mpGain;
                    drawCommands[base + 3] = 166;
                    drawCommands[base + 4] = 0;
                    ++actionTimer;
                }

                if (hpGain != 0) {
                    base = actionTimer * 5;
                    drawCommands[base + 0] = x;
                    drawCommands[base + 1] = y;
                    drawCommands[base + 2] = hpGain;
                    drawCommands[base + 3] = 154;
                    drawCommands[base + 4] = 0;
                    ++actionTimer;
                }
                break;
            case 4:
                int mpDelta = level.stats[2] + level.stats[10] * unit.byteStats[4] / 100;
                int hpDelta = level.stats[3] + level.stats[11] * unit.byteStats[6] / 100;
                if (mpDelta != 0) {
                    base = actionTimer * 5;
                    drawCommands[base + 0] = x;
                    drawCommands[base + 1] = y - 10;
                    drawCommands[base + 2] = mpDelta;
                    drawCommands[base + 3] = 166;
                    drawCommands[base + 4] = 0;
                    ++actionTimer;
                }

                if (hpDelta != 0) {
                    base = actionTimer * 5;
                    drawCommands[base + 0] = x;
                    drawCommands[base + 1] = y;
                    drawCommands[base + 2] = hpDelta;
                    drawCommands[base + 3] = 154;
                    drawCommands[base + 4] = 0;
                    ++actionTimer;
                }

                if (level.stats[1] > 0) {
                    base = actionTimer * 5;
                    drawCommands[base + 0] = x;
                    drawCommands[base + 1] = y;
                    drawCommands[base + 2] = -level.stats[1];
                    drawCommands[base + 3] = 130;
                    drawCommands[base + 4] = 0;
                    ++actionTimer;
                }
                break;
            case 5:
                int damage = unit.shortStats[9];
                base = actionTimer * 5;
                drawCommands[base + 0] = x;
                drawCommands[base + 1] = y;
                drawCommands[base + 2] = damage;
                // Positive values use the gain style (166) and the rest use the damage style
                // (130).
                drawCommands[base + 3] = damage > 0 ? 166 : 130;
                drawCommands[base + 4] = 0;
                ++actionTimer;
        }

        if (level.step >= 9) {
            level.status = 3;
        }

    }

    static void checkRetreat(Level level) {
        if (level.isComplete()) {
            // Exactly two children gets one more type 9 child added; the level finishes on the
            // next completed pass once the count has changed.
            if (level.childCount == 2) {
                Level reset = null;
                (reset = Level.create()).unitIndex = level.slot;
                reset.eventType = 9;
                reset.mode = 0;
                level.addChild(reset);
            } else {
                level.status = 3;
            }
        }
    }

    static void queueSetPose(Level level) {
        Unit unit = playerUnits[level.sourceIndex];
        unit.alive = false;
        unit.busy = false;
        switch (level.kind) {
            case 0:
                unit.setAnimation(1);
                break;
            case 1:
            case 2:
                unit.setAnimation(2);
        }

        level.addUnit(unit);
    }

    static void queueSpriteAction(Level level) {
        int spriteIndex = 0;
        switch (level.kind) {
            case 1:
                spriteIndex = enemyTable[level.targetIndex][12];
                break;
            case 2:
                spriteIndex = itemTable[level.targetIndex][11];
        }

        // A positive count animates the enemy unit in this slot; otherwise the shared cursorSprite
        // plays the effect.
        if (level.count > 0) {
            Unit enemy = enemyUnits[level.slot];
            enemy.setAnimation(spriteIndex);
            enemy.alive = false;
            enemy.busy = false;
            level.addUnit(enemy);
        } else {
            Unit enemy = cursorSprite;
            enemy.setAnimation(spriteIndex);
            enemy.alive = false;
            enemy.busy = false;
            level.addUnit(enemy);
        }

    }

    static void updateDeathState(Level level) {
        int index = level.unitIndex;
        Unit unit = playerUnits[index];
        unit.posX0 = unit.posX;
        unit.prevPosY = unit.posY;
        // Health at or below 0 is clamped to 0, byteStats[5] is cleared, and bit 0 of
        // byteStats[21] marks the unit down.
        if (unit.byteStats[3] <= 0) {
            unit.byteStats[3] = 0;
            unit.byteStats[5] = 0;
            unit.setAnimation(5);
            unit.byteStats[21] |= 1;
            unit.alive = false;
            if (unit.byteStats[20] == 1) {
                unit.actorFlags[1] = 0;
                enemyUnits[index].setAnimation(36);
                enemyUnits[index].alive = false;
            }
        } else {
            unit.alive = true;
            // On side 0, a unit at or below a third of its maximum (byteStats[4]) uses pose 6.
            // Example: max 90, health 30 or less.
            if (unit.byteStats[20] == 0 && unit.byteStats[3] <= unit.byteStats[4] / 3) {
                unit.setAnimation(6);
            } else {
                unit.setAnimation(0);
            }
        }

    }

    static void updateFadeTimer(Level level) {
        clipShift = 7;
        if (level.step >= 5) {
            level.status = 3;
            lastAction = 80;
        } else {
            lastAction -= 10;
        }

    }

    static void resetTimers() {
        lastAction = 132;
        clipShift = 7;
    }

    static void advanceMusic(Level level) {
        player.clear();
        if (player == null) {
            --eventStack[1];
            if (eventStack[1] > 0) {
                player = Actor.create();
                player.setFrame(eventStack[eventStack[1] - 1 + 0]);
                player.visible = true;
                player.start();
            } else {
                level.status = 3;
            }
        }

    }

    static void startMusic() {
        player = Actor.create();
        player.setFrame(eventStack[eventStack[1] - 1 + 0]);
        player.visible = true;
        player.start();
    }

    static void startTransition(Level level) {
        int base = level.index * 7;
        cameraX3 = animFrames[base + 3];
        cameraZoom = animFrames[base + 1];
        cameraAngle = animFrames[base + 2];
        cameraY2 = animFrames[base + 0];
        loadText(animFrames[base + 3], 200, 3);
        clipShift = 3;
    }

    static void updateIntro(Level level) {
        clipMask = 256;
        clipShift = 3;
        boolean pressed = isKeyJustPressed(2080);
        int flags = advanceText(pressed);
        if (pressed) {
            if (flags == 0) {
                introDone = 1;
                level.status = 3;

                for(int i = 0; i < level.childCount; ++i) {
                    level.children[i].status = 1;
                }
            } else {
                introDone = 0;
            }
        }

    }

    static void applyCounterDamage(Level level) {
        if (level.sourceIndex == level.slot && activeSprite.shortStats[9] != 0) {
            activeSprite.byteStats[3] += activeSprite.shortStats[9];
            activeSprite.byteStats[23] = 5;
            activeSprite.byteStats[22] = -activeSprite.shortStats[9];
            // The counter change can't take the unit below 1 health.
            activeSprite.byteStats[3] = Math.max(activeSprite.byteStats[3], 1);
            Level child = null;
            (child = Level.create()).eventType = 7;
            child.mode = 0;
            child.unitIndex = level.slot;
            level.addChild(child);
            (child = Level.create()).eventType = 4;
            child.mode = 0;
            child.slot = level.slot;
            level.addChild(child);
        }

    }

    static void finishHit(Level level) {
        Unit attacker = level.members[0];
        attacker.byteStats[23] = 0;
        // byteStats[22] holds the amount computed earlier; subtracting here is what applies it.
        attacker.byteStats[3] -= attacker.byteStats[22];
        attacker.setAnimation(level.targetIndex);
        attacker.alive = false;
        attacker.busy = false;
    }

    static void placeUnitInFormation(Level level) {
        Unit source = playerUnits[level.sourceIndex];
        int x = 0;
        int y = 0;
        source.setAnimation(0);
        source.alive = false;
        switch (level.kind) {
            case 0:
                source.alive = false;
                source.busy = false;
                break;
            case 1:
            case 2:
                source.alive = false;
                source.busy = false;
        }

        int count = 0;
        switch (actionType) {
            case 0:
                int index = firstUnitIndex;
                int i = 0;

                // The loop stops at the first negative index, so count can end up 0 when
                // firstUnitIndex is negative or level.count is 0, and the divide below would then
                // fail.
                while(i < level.count) {
                    if (index < 0) {
                        break;
                    }

                    Unit unit = playerUnits[index];
                    x += unit.posX;
                    y += unit.posY;
                    ++count;
                    index = nextReachableIndex(index, 1, true);
                    ++i;
                }

                x /= count;
                y /= count;
                if (activeSprite.byteStats[20] == 0) {
                    // Offset by 50 toward the side opposite the active unit.
                    x += 50;
                } else {
                    x -= 50;
                }
                break;
            case 1:
            case 2:
                x = source.posX;
                y = source.posY;
        }

        source.setPosition(x, y);
        level.addUnit(source);
    }

    private static void releaseResources2() {
        // stage.update() clears allFinished when any level is still running; resources are
        // released only after a pass in which everything has finished.
        Level.allFinished = true;
        stage.update();
        if (Level.allFinished) {
            clearSpriteFlags();
            refreshSprites();
            resetCombatState();
            setMode(7);
            stage.release();
            stage = null;
        }

    }

    private static void playEndingTheme() {
        switch (endingState) {
            case 0:
                stepTransition(4);
                break;
            case 1:
            case 2:
                stepTransition(10);
                break;
            case 3:
                stepTransition(15);
        }

    }
}
