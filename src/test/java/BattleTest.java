import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Battles through the real MIDlet. Script command 21 (the monster grass of scene 46,
 * NPC 2, or the canvas's own battle start) sets the battle up (field sub-state 2, one load step a
 * frame) and runs it as modes of the canvas (sub-state 3): 2 command bar, 3 target selection,
 * 4/13 result panels, 6 escape message.
 *
 * Data (src/main/data/MakeData.java): formation 0 = slime (T0 0: HP 30, attack 8, defence 3,
 * speed 30, 5 gold, 6 exp, 30% potion); formation 6 = fire slime (T0 3: HP 40, MP 9, speed 10,
 * fireball 100%, 7 gold, 20 exp, 100% magic water). The leader (member 0) starts at level 1 with
 * HP 60, attack 12, speed 20 (lower acts first), and knows 重击 (T3 0: 3 MP, damage 20) and 疾风斩
 * (T3 7: 6 MP, damage 35, 2 turns of effect 36) from the setup script (cmd 20); 伤药 (T2 4: +40 HP,
 * column 4 = 1) is a battle item. Purchases stay unpaid: the SMS cannot be sent here.
 */
public class BattleTest {

    private static final int SLIME = 0;
    private static final int FIRE_SLIME_FORMATION = 6;
    private static final int FIRE_SLIME = 3;
    /** Battle modes. */
    private static final int MODE_COMMANDS = 2;
    private static final int MODE_TARGET = 3;
    /** Command bar entries. */
    private static final int ATTACK = 0;
    private static final int SKILL = 1;
    private static final int ITEM = 2;
    private static final int ESCAPE = 4;
    /** Skills (T3) and the battle item 伤药 (T2 4). */
    private static final int HEAVY_BLOW = 0;
    private static final int SWIFT_SLASH = 7;
    private static final int SALVE = 4;

    /**
     * A new game is started only once per run, or again after a game over leaves the field phase.
     */
    private static boolean started;

    @Before
    public void onTheField() {
        if (!started || GameCanvas.phase != 11) {
            started = true;
            GameHarness.newGame();            // at first, and after the game over
        }
        GameHarness.waitForIdleField();
    }

    // ---------------------------------------------------------------- helpers

    /** Starts a battle the way script command 21 does (formation, can escape, no game over). */
    private static void startBattle(int formation, int canEscape, int noGameOver) throws Exception {
        // Private in the canvas, so it is reached through reflection.
        Method start = GameCanvas.class.getDeclaredMethod("startBattle", int.class, int.class, int.class);
        start.setAccessible(true);
        start.invoke(null, formation, canEscape, noGameOver);
        waitForBattle();
    }

    private static void waitForBattle() {
        GameHarness.waitFor("the battle", 10000, new GameHarness.Condition() {
            public boolean holds() {
                return GameCanvas.phase == 11 && GameCanvas.subState == 3;
            }
        });
    }

    /** Waits until the leader's command bar takes keys. */
    private static void waitForCommands() {
        GameHarness.waitFor("the leader's command bar", 20000, new GameHarness.Condition() {
            public boolean holds() {
                return GameCanvas.subState == 3 && GameCanvas.currentMode == MODE_COMMANDS
                        && GameCanvas.inputMode == 0 && GameCanvas.activeIndex == 0
                        && GameCanvas.menuRoot != null && GameCanvas.menuRoot.isActive;
            }
        });
    }

    private static int cursor(Actor menu) {
        return GameCanvas.counterValues[menu.counterSlot];
    }

    /** Moves the command bar's cursor to the entry and confirms it. */
    private static void choose(int entry) {
        // At most 8 moves; the assert below reports a cursor that never reached the entry.
        for (int i = 0; i < 8 && cursor(GameCanvas.menuRoot) != entry; i++) {
            GameHarness.press(GameHarness.RIGHT);
        }
        assertEquals("command bar cursor", entry, cursor(GameCanvas.menuRoot));
        GameHarness.press(GameHarness.FIRE);
    }

    /** Attacks the first enemy: attack command, target selection, fire. */
    private static void attack() {
        choose(ATTACK);
        GameHarness.waitFor("the target selection", 5000, new GameHarness.Condition() {
            public boolean holds() {
                return GameCanvas.currentMode == MODE_TARGET;
            }
        });
        // Index 0 is the leader, so 1 is the first enemy.
        assertEquals("the cursor starts on the enemy", 1, GameCanvas.targetIndex);
        GameHarness.press(GameHarness.FIRE);
    }

    private static Unit leader() {
        return GameCanvas.battleUnits[0];
    }

    private static Unit enemy() {
        return GameCanvas.battleUnits[1];
    }

    /** Presses fire through the result panels until the field is back; returns the panel kinds seen. */
    private static List<Integer> closePanelsToField() {
        List<Integer> kinds = new ArrayList<Integer>();
        long end = System.currentTimeMillis() + 30000;
        while (!(GameCanvas.phase == 11 && GameCanvas.subState == 0) && System.currentTimeMillis() < end) {
            Actor panel = GameCanvas.activeDialog;
            if (panel != null && GameCanvas.currentMode == 13
                    && (kinds.isEmpty() || kinds.get(kinds.size() - 1) != panel.kind || panel != lastPanel)) {
                kinds.add(panel.kind);
                lastPanel = panel;
                GameHarness.frames(2);
                recordPanel(panel);
            }
            GameHarness.press(GameHarness.FIRE);
        }
        GameHarness.waitForIdleField();
        return kinds;
    }

    private static Actor lastPanel;
    private static final List<int[]> panelData = new ArrayList<int[]>();

    private static void recordPanel(Actor panel) {
        panelData.add(new int[] {panel.kind, GameCanvas.eventStack[0], GameCanvas.eventStack[1], GameCanvas.eventStack[2]});
    }

    /**
     * Walks right along row 10 onto the monster grass (tile (17, 10)) with the arrow key held
     * until the battle starts.
     */
    private static void walkRightOntoTheGrass() {
        GameHarness.canvas.keyPressed(GameHarness.RIGHT);
        GameHarness.waitFor("the grass to start a battle", 10000, new GameHarness.Condition() {
            public boolean holds() {
                return GameCanvas.subState != 0;
            }
        });
        GameHarness.canvas.keyReleased(GameHarness.RIGHT);
        waitForBattle();
    }

    /**
     * The monster grass starts a battle: background, units at their slots, order by speed.
     * After it the leader stands beside the grass, where no battle starts, until he walks back on.
     */
    @Test
    public void monsterGrassStartsABattleWithUnitsAtTheirSlotsInSpeedOrder() {
        Unit member = GameCanvas.partyMembers[0];
        // 216 = 13 × 16 + 8, the middle of tile 13; 168 is the middle of row 10.
        member.setPosition(216, 168);         // tile (13, 10), west of the grass
        GameHarness.frames(2);
        walkRightOntoTheGrass();
        assertTrue("the battle background is loaded", GameCanvas.backgroundImage != null && GameCanvas.background != null);
        assertEquals("leader and slime", 2, GameCanvas.battleUnitCount);
        assertEquals("party side", 0, leader().stats[20]);
        assertEquals(ScreenLayout.allyX[1], leader().posX);
        assertEquals(ScreenLayout.allyY[1], leader().posY);
        assertEquals("enemy side", 1, enemy().stats[20]);
        assertEquals(SLIME, enemy().stats[25]);
        assertEquals(ScreenLayout.enemyX[0], enemy().posX);
        assertEquals(ScreenLayout.enemyY[0], enemy().posY);
        assertEquals("slime HP from T0 column 6", GameCanvas.enemyTable[SLIME][6], enemy().stats[3]);
        assertEquals("the leader copies the member's HP", member.stats[3], leader().stats[3]);
        // Lower speed (stats[13]) acts first: leader 20 before slime 30.
        assertEquals(0, GameCanvas.orderList[0]);
        assertEquals(1, GameCanvas.orderList[1]);
        waitForCommands();

        winAtOnce();
        GameHarness.frames(60);
        assertEquals("standing still, no new battle starts", 0, GameCanvas.subState);
        // 248 = 15 × 16 + 8.
        assertEquals("the leader stands beside the grass, tile (15, 10)", 248, member.posX);
        assertEquals(168, member.posY);
        walkRightOntoTheGrass();              // walking back on starts the next one
        winAtOnce();
        member.setPosition(168, 344);
        GameHarness.frames(2);
    }

    /** Leaves the current battle by winning at once (the enemy's HP set to 1). */
    private static void winAtOnce() {
        waitForCommands();
        leader().stats[10] = 0;
        for (int i = 1; i < GameCanvas.battleUnitCount; i++) {
            // HP 1, so any blow that lands ends the battle.
            GameCanvas.battleUnits[i].stats[3] = 1;
        }
        attack();
        closePanelsToField();
    }

    /** An attack lowers the HP by the damage rule; 0 HP is down. */
    @Test
    public void attackLowersHpByTheDamageRuleAndZeroHpIsDown() throws Exception {
        startBattle(0, 1, 0);
        waitForCommands();
        Unit attacker = leader();
        Unit target = enemy();
        attacker.stats[10] = 0;               // no critical hit: multiplier 2 x (80..120)
        int before = target.stats[3];
        int attack = attacker.stats[7] + attacker.effects[14];
        int defence = target.stats[9] + target.effects[12];
        // For example, attack 12 against defence 3 with no effects: 24 × 160 / 203 = 18, halved to
        // 9; 24 × 240 / 203 = 28, halved to 14.
        int least = (attack << 1) * 160 / (200 + defence) >> 1;
        int most = (attack << 1) * 240 / (200 + defence) >> 1;
        attack();
        GameHarness.waitFor("the slime's HP to drop", 10000, new GameHarness.Condition() {
            public boolean holds() {
                return enemy().stats[3] < GameCanvas.enemyTable[SLIME][6];
            }
        });
        int damage = before - target.stats[3];
        assertTrue("damage " + damage + " within " + least + ".." + most, damage >= least && damage <= most);
        assertEquals("still up", 0, target.stats[21] & 1);

        // The slime answers; then a blow bigger than its HP leaves it at 0 and down.
        waitForCommands();
        // The HP is set to 1 so the next blow is bigger than the slime's HP.
        target.stats[3] = 1;
        attack();
        GameHarness.waitFor("the slime down", 10000, new GameHarness.Condition() {
            public boolean holds() {
                return (enemy().stats[21] & 1) != 0;
            }
        });
        assertEquals("HP clamps at 0", 0, target.stats[3]);
        closePanelsToField();
    }

    /** Victory shows exp, gold and the drop on the result panels and adds them; level up. */
    @Test
    public void victoryAddsExpGoldDropAndLevelsUpFromTheGrowthTable() throws Exception {
        Unit member = GameCanvas.partyMembers[0];
        int level = member.stats[12];
        int nextExp = member.stats[2];
        // The 20 exp of the fire slime must then cross the threshold.
        member.stats[1] = nextExp - 1;        // one point short of the next level
        int gold = GameCanvas.gold;
        int magicWater = count(1);
        startBattle(FIRE_SLIME_FORMATION, 1, 0);
        // Max HP is raised too, so the HP is not cut back to the old maximum.
        leader().stats[3] = leader().stats[4] = 500;   // survives the fireball
        waitForCommands();
        enemy().stats[3] = 1;
        leader().stats[10] = 0;
        attack();
        panelData.clear();
        List<Integer> kinds = closePanelsToField();
        int[] table = GameCanvas.enemyTable[FIRE_SLIME];
        assertEquals("gold", gold + table[3], GameCanvas.gold);
        assertEquals("drop added", magicWater + 1, count(1));
        assertEquals("level up", level + 1, member.stats[12]);
        assertEquals("exp", nextExp - 1 + table[5], member.stats[1]);
        // Row level + 1 holds the stats of the new level; column 3 of the row after it holds the
        // next exp threshold.
        int[] growth = GameCanvas.growthTable[0][level + 1];
        assertEquals("max HP from the growth table", growth[4], member.stats[4]);
        assertEquals("next threshold", GameCanvas.growthTable[0][level + 2][3], member.stats[2]);
        assertTrue("panels shown: " + kinds, kinds.contains(13) && kinds.contains(14) && kinds.contains(15));
    }

    /** A battle that forbids escape says so; otherwise escape works or fails by a 50% roll. */
    @Test
    public void escapeIsRefusedWhereForbiddenAndOtherwiseEndsTheBattleOrLosesTheTurn() throws Exception {
        startBattle(0, 0, 0);
        waitForCommands();
        choose(ESCAPE);
        assertEquals("\"cannot escape\" message", 925, GameCanvas.messageTextId);
        GameHarness.press(GameHarness.FIRE);
        waitForCommands();
        assertEquals("the leader keeps the turn", 0, GameCanvas.activeIndex);
        // Full HP shows that no turn passed.
        assertEquals("nobody moved", GameCanvas.enemyTable[SLIME][6], enemy().stats[3]);
        winAtOnce();

        startBattle(0, 1, 0);
        // At 50%, twelve failures in a row happen once in 4096 runs.
        for (int tries = 0; tries < 12 && GameCanvas.subState == 3; tries++) {
            waitForCommands();
            // Refilled so that the slime's answers cannot end the battle by defeat.
            leader().stats[3] = leader().stats[4];
            int turn = GameCanvas.battleTurn;
            choose(ESCAPE);
            int message = GameCanvas.messageTextId;
            assertTrue("escape message " + message, message == 923 || message == 924);
            GameHarness.press(GameHarness.FIRE);
            if (message == 924) {
                GameHarness.waitFor("the slime's turn", 10000, new GameHarness.Condition() {
                    public boolean holds() {
                        return GameCanvas.activeIndex == 1 || GameCanvas.subState != 3;
                    }
                });
                assertTrue("a failed escape loses the turn", GameCanvas.battleTurn > turn);
            } else {
                closePanelsToField();
            }
        }
        assertEquals("escaped within 12 tries (or the rule is not 50%)", 0, GameCanvas.subState);
    }

    /** The enemy acts on its own: a skill while it has the MP, then plain attacks. */
    @Test
    public void enemyTurnsCastItsSkillWhileItHasMpThenAttack() throws Exception {
        startBattle(FIRE_SLIME_FORMATION, 1, 0);
        // Speed 10 is below the leader's 20, so the slime has already acted when the command bar
        // first opens.
        assertEquals("the fire slime (speed 10) acts first", 1, GameCanvas.orderList[0]);
        final int hp = leader().stats[3];
        waitForCommands();
        int[] fireball = GameCanvas.skillTable[GameCanvas.enemyTable[FIRE_SLIME][14]];
        // MP 9 from T0 column 7, less the fireball's cost in skill column 2.
        assertEquals("the fireball's MP is paid", GameCanvas.enemyTable[FIRE_SLIME][7] - fireball[2], enemy().stats[5]);
        assertTrue("the fireball hurt the leader", leader().stats[3] < hp);
        // The leader waits (a blow that does not kill); the slime has too little MP for another fireball.
        enemy().stats[3] = enemy().stats[4] = 500;
        int mp = enemy().stats[5];
        final int hp2 = leader().stats[3] = leader().stats[4];
        leader().stats[11] = 0;               // no evasion: the slime's blow lands
        attack();
        GameHarness.waitFor("the slime's second turn", 20000, new GameHarness.Condition() {
            public boolean holds() {
                return leader().stats[3] < hp2;
            }
        });
        waitForCommands();
        assertEquals("a plain attack costs no MP", mp, enemy().stats[5]);
        winAtOnce();
    }

    /** A lost battle with the flag set goes back to the field, members at 1 HP. */
    @Test
    public void defeatInABattleWithoutGameOverGoesBackToTheField() throws Exception {
        startBattle(0, 1, 1);
        waitForCommands();
        // The slime survives the leader's blow, and the leader, at 1 HP without defence, falls to
        // the slime's answer.
        enemy().stats[3] = enemy().stats[4] = 500;
        leader().stats[3] = 1;
        leader().stats[9] = 0;
        attack();
        List<Integer> kinds = closePanelsToField();
        assertTrue("the defeat panel: " + kinds, kinds.contains(16));
        assertEquals("the leader is up again with 1 HP", 1, GameCanvas.partyMembers[0].stats[3]);
        assertEquals(0, GameCanvas.partyMembers[0].stats[21] & 1);
        GameCanvas.partyMembers[0].stats[3] = GameCanvas.partyMembers[0].stats[4];
    }

    /** A skill costs MP (refused without it), hurts by the skill rule and leaves its timed effect. */
    @Test
    public void skillCostsMpIsRefusedWithoutItAndAppliesDamageAndATimedEffect() throws Exception {
        startBattle(0, 1, 0);
        waitForCommands();
        final Unit caster = leader();
        assertTrue("the setup script taught 林风 重击 and 疾风斩", caster.hasSkill(HEAVY_BLOW) && caster.hasSkill(SWIFT_SLASH));
        enemy().stats[3] = enemy().stats[4] = 500;
        enemy().stats[7] = 0;                 // the slime's blows do no harm
        caster.stats[10] = 0;                 // no critical hit

        // Too little MP for 重击: message 920, nothing paid, the leader keeps the turn.
        caster.stats[5] = GameCanvas.skillTable[HEAVY_BLOW][2] - 1;
        Actor skills = openSkillList();
        assertEquals("the cursor starts on 重击", HEAVY_BLOW, skills.cursorNode.key);
        GameHarness.press(GameHarness.FIRE);
        assertEquals("\"not enough MP\"", 920, GameCanvas.messageId);
        assertEquals(MODE_COMMANDS, GameCanvas.currentMode);
        assertEquals("nothing paid", GameCanvas.skillTable[HEAVY_BLOW][2] - 1, caster.stats[5]);
        GameHarness.waitFor("the skill list to get the focus back", 5000, new GameHarness.Condition() {
            public boolean holds() {
                return GameCanvas.infoDialog.children[0].isActive;
            }
        });
        GameHarness.press(GameHarness.SOFT_RIGHT);
        waitForCommands();

        // Enough MP for 疾风斩 (cost 6, damage 35, 2 turns of effect 36).
        caster.stats[5] = 10;
        skills = openSkillList();
        GameHarness.press(GameHarness.DOWN);
        assertEquals("down: 疾风斩", SWIFT_SLASH, skills.cursorNode.key);
        GameHarness.press(GameHarness.FIRE);
        assertEquals("the skill's target selection", MODE_TARGET, GameCanvas.currentMode);
        assertEquals("on the enemy", 1, GameCanvas.targetIndex);
        int[] skill = GameCanvas.skillTable[SWIFT_SLASH];
        // Skill damage follows the attack rule, with magic stats[8] plus the skill's damage in
        // place of attack.
        int power = caster.stats[8] + skill[4] + caster.effects[16];
        int defence = enemy().stats[9] + enemy().effects[12];
        int least = (power << 1) * 160 / (200 + defence) >> 1;
        int most = (power << 1) * 240 / (200 + defence) >> 1;
        GameHarness.press(GameHarness.FIRE);
        assertEquals("the MP is paid", 10 - skill[2], caster.stats[5]);
        GameHarness.waitFor("the skill to hit", 10000, new GameHarness.Condition() {
            public boolean holds() {
                return enemy().stats[3] < 500;
            }
        });
        int damage = 500 - enemy().stats[3];
        assertTrue("damage " + damage + " within " + least + ".." + most, damage >= least && damage <= most);
        // Column 6 names the timed effect (36), column 7 its turns. The live value sits 18 lower,
        // at 18.
        assertEquals("effect 36 for its turns", skill[7], enemy().effects[skill[6]]);
        assertEquals("its live value", skill[7], enemy().effects[skill[6] - 18]);
        // The slime's turn uses up one turn of the effect.
        waitForCommands();
        // The slime's turn start (tickEffects) takes off one turn.
        assertEquals("one turn left", skill[7] - 1, enemy().effects[skill[6]]);
        assertEquals(skill[7] - 1, enemy().effects[skill[6] - 18]);
        // A later turn: the list takes the focus again and the back key returns to the command bar.
        openSkillList();
        GameHarness.press(GameHarness.SOFT_RIGHT);
        winAtOnce();
    }

    /** Opens the skill list from the command bar and waits until its list has the focus. */
    private static Actor openSkillList() {
        choose(SKILL);
        GameHarness.waitFor("the skill list with the focus", 5000, new GameHarness.Condition() {
            public boolean holds() {
                Actor skills = GameCanvas.infoDialog;
                return skills.kind == 28 && skills.isOpen && skills.childCount > 0 && skills.children[0].isActive;
            }
        });
        return GameCanvas.infoDialog;
    }

    /** A battle item (伤药, T2 4: +40 HP) is used on the leader and leaves the inventory. */
    @Test
    public void aBattleItemHealsTheMemberAndIsUsedUp() throws Exception {
        Method add = GameCanvas.class.getDeclaredMethod("addItem", int.class, int.class, int.class);
        add.setAccessible(true);
        // Arguments as the shop passes them: item, amount and a third flag.
        add.invoke(null, SALVE, 1, 1);        // one 伤药 bought
        final int owned = count(SALVE);
        startBattle(0, 1, 0);
        waitForCommands();
        enemy().stats[7] = 0;
        enemy().stats[3] = enemy().stats[4] = 500;
        leader().stats[3] = 10;
        assertEquals("the battle item list holds it", owned, countIn(GameCanvas.itemList, SALVE));
        choose(ITEM);
        GameHarness.waitFor("the item list with the focus", 5000, new GameHarness.Condition() {
            public boolean holds() {
                Actor items = GameCanvas.infoDialog;
                return items.kind == 30 && items.isOpen && items.children[0].isActive;
            }
        });
        Actor list = GameCanvas.infoDialog.children[0];
        // The list order is not fixed, so the cursor moves down to the salve.
        for (int i = 0; i < 8 && list.cursorNode.key != SALVE; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        assertEquals(SALVE, list.cursorNode.key);
        GameHarness.press(GameHarness.FIRE);
        assertEquals("the item's target selection", MODE_TARGET, GameCanvas.currentMode);
        assertEquals("on the leader", 0, GameCanvas.targetIndex);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the salve to heal", 10000, new GameHarness.Condition() {
            public boolean holds() {
                return leader().stats[3] > 10;
            }
        });
        // Below max HP, so the full +40 of column 6 applies.
        assertEquals("healed by T2 column 6", 10 + GameCanvas.itemTable[SALVE][6], leader().stats[3]);
        assertEquals("used up", owned - 1, countIn(GameCanvas.itemList, SALVE));
        winAtOnce();
        assertEquals("gone after the battle too", owned - 1, count(SALVE));
    }

    /** The revive offer (text 1026) fails to send, so the game-over screen leads to the title. */
    @Test
    public void defeatOffersTheReviveWhichFailsThenGameOverLeadsToTheTitle() throws Exception {
        startBattle(0, 1, 0);
        waitForCommands();
        enemy().stats[3] = enemy().stats[4] = 500;
        // Attack 200 against defence 0 kills the 1-HP leader.
        enemy().stats[7] = 200;
        leader().stats[3] = 1;
        leader().stats[9] = 0;
        leader().stats[11] = 0;               // no evasion: the slime's blow lands
        attack();
        GameHarness.waitFor("the revive offer", 20000, new GameHarness.Condition() {
            public boolean holds() {
                return GameCanvas.currentMode == 14 && GameCanvas.activeDialog != null
                        && GameCanvas.activeDialog.kind == 36;
            }
        });
        assertEquals("purchase 8: revive", 1026, GameCanvas.activeDialog.textId);
        sendTheOfferAndSeeItFail();
        assertEquals("not granted", 0, GameCanvas.flagTable[8]);
        long end = System.currentTimeMillis() + 20000;
        while (GameCanvas.phase == 11 && System.currentTimeMillis() < end) {
            if (GameCanvas.currentMode == 13 && GameCanvas.activeDialog != null) {
                GameHarness.press(GameHarness.FIRE);
            } else {
                GameHarness.frames(1);
            }
        }
        assertEquals("the game-over screen", 14, GameCanvas.phase);
        // The game-over screen draws this text, so it must exist.
        assertTrue("its text 947 exists (drawString(null) would throw)", GameCanvas.messageTexts[947] != null);
        GameHarness.frames(3);
        assertEquals("it waits for a key", 14, GameCanvas.phase);
        GameHarness.press(GameHarness.KEY_7);
        GameHarness.waitFor("the title", 30000, new GameHarness.Condition() {
            public boolean holds() {
                return GameCanvas.phase == 7;
            }
        });
    }

    /** Presses confirm twice on an open purchase panel; the SMS cannot go out here, so it ends on "failed". */
    private static void sendTheOfferAndSeeItFail() {
        // Two confirms: one to accept the offer, one to send.
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitFor("the sending to fail", 5000, new GameHarness.Condition() {
            public boolean holds() {
                // State 6 is the failed send.
                return GameCanvas.purchaseState == 6;
            }
        });
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue("the panel is closed", GameCanvas.activeDialog == null || GameCanvas.activeDialog.kind != 36);
    }

    /** At level index 19 with the cap (flagTable[3]) at 20 a win gives no exp and offers purchase 3, whose SMS fails. */
    @Test
    public void aMemberAtTheLevelCapGainsNoExpAndTheCapOfferFails() throws Exception {
        Unit member = GameCanvas.partyMembers[0];
        int level = member.stats[12];
        int exp = member.stats[1];
        assertEquals("cap purchase not bought", 20, GameCanvas.flagTable[3]);
        // The offer shows only while flag 14 is 0; it is set to 1 when the offer is shown.
        GameCanvas.flagTable[14] = 0;         // the offer was not shown yet (kept in record 1)
        member.stats[12] = 19;                // shown level 20
        // A fire slime of level 20: without the cap the full 20 exp would come (no level-gap cut).
        int[] slime = GameCanvas.enemyTable[FIRE_SLIME];
        int slimeLevel = slime[2];
        // The level is set equal to the member's so no level-gap cut applies. The shared table is
        // restored in finally.
        slime[2] = 19;
        try {
            startBattle(FIRE_SLIME_FORMATION, 1, 0);
            leader().stats[3] = leader().stats[4] = 500;
            waitForCommands();
            enemy().stats[3] = 1;
            leader().stats[10] = 0;
            attack();
            GameHarness.waitFor("the cap offer", 20000, new GameHarness.Condition() {
                public boolean holds() {
                    return GameCanvas.currentMode == 15 && GameCanvas.activeDialog != null
                            && GameCanvas.activeDialog.kind == 36;
                }
            });
            assertEquals("purchase 3: level cap", 1021, GameCanvas.activeDialog.textId);
            assertEquals("shown once", 1, GameCanvas.flagTable[14]);
            sendTheOfferAndSeeItFail();
            closePanelsToField();
            assertEquals("the cap stays", 20, GameCanvas.flagTable[3]);
            assertEquals("no level", 19, member.stats[12]);
            assertEquals("no exp", exp, member.stats[1]);
        } finally {
            member.stats[12] = level;
            slime[2] = slimeLevel;
        }
    }

    private static int countIn(PoolNode list, int item) {
        // Starts after the sentinel head.
        for (PoolNode n = list.next; n != null; n = n.next) {
            if (n.key == item) {
                return n.value;
            }
        }
        return 0;
    }

    private static int count(int item) {
        return countIn(GameCanvas.inventoryList, item);
    }
}
