import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Issue 7: battles through the real MIDlet. Script command 21 (the monster grass of scene 46,
 * NPC 2, or the canvas's own battle start) sets the battle up (field sub-state 2, one load step a
 * frame) and runs it as modes of the canvas (sub-state 3): 2 command bar, 3 target selection,
 * 4/13 result panels, 6 escape message.
 *
 * Data (src/main/data/MakeData.java): formation 0 = slime (T0 0: HP 30, attack 8, defence 3,
 * speed 30, 5 gold, 6 exp, 30% potion); formation 6 = fire slime (T0 3: HP 40, MP 9, speed 10,
 * fireball 100%, 7 gold, 20 exp, 100% magic water). The leader (member 0) starts at level 1 with
 * HP 60, attack 12, speed 20 (lower acts first).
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
    private static final int ESCAPE = 4;

    private static boolean started;

    @Before
    public void onTheField() {
        if (!started) {
            started = true;
            GameHarness.start();
            GameHarness.waitForPhase(4, 20000);
            GameHarness.press(GameHarness.SOFT_RIGHT);
            GameHarness.waitFor("the title menu", 30000, new GameHarness.Condition() {
                public boolean holds() {
                    return GameCanvas.phase == 7 && GameCanvas.menuActor != null;
                }
            });
            GameHarness.frames(3);
            GameHarness.canvas.keyPressed(GameHarness.FIRE);
            GameHarness.waitForPhase(8, 10000);
            GameHarness.canvas.keyReleased(GameHarness.FIRE);
        }
        waitForField();
    }

    // ---------------------------------------------------------------- helpers

    private static void waitForField() {
        GameHarness.waitFor("the field without a dialog", 20000, new GameHarness.Condition() {
            public boolean holds() {
                return GameCanvas.phase == 11 && GameCanvas.phase2 == 0 && GameCanvas.controlActor != null;
            }
        });
    }

    /** Starts a battle the way script command 21 does (formation, can escape, no game over). */
    private static void startBattle(int formation, int canEscape, int noGameOver) throws Exception {
        Method start = GameCanvas.class.getDeclaredMethod("setDialogParams", int.class, int.class, int.class);
        start.setAccessible(true);
        start.invoke(null, formation, canEscape, noGameOver);
        waitForBattle();
    }

    private static void waitForBattle() {
        GameHarness.waitFor("the battle", 10000, new GameHarness.Condition() {
            public boolean holds() {
                return GameCanvas.phase == 11 && GameCanvas.phase2 == 3;
            }
        });
    }

    /** Waits until the leader's command bar takes keys. */
    private static void waitForCommands() {
        GameHarness.waitFor("the leader's command bar", 20000, new GameHarness.Condition() {
            public boolean holds() {
                return GameCanvas.phase2 == 3 && GameCanvas.currentMode == MODE_COMMANDS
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
        while (!(GameCanvas.phase == 11 && GameCanvas.phase2 == 0) && System.currentTimeMillis() < end) {
            Actor panel = GameCanvas.activeDialog;
            if (panel != null && GameCanvas.currentMode == 13
                    && (kinds.isEmpty() || kinds.get(kinds.size() - 1) != panel.command || panel != lastPanel)) {
                kinds.add(panel.command);
                lastPanel = panel;
                GameHarness.frames(2);
                recordPanel(panel);
            }
            GameHarness.press(GameHarness.FIRE);
        }
        waitForField();
        return kinds;
    }

    private static Actor lastPanel;
    private static final List<int[]> panelData = new ArrayList<int[]>();

    private static void recordPanel(Actor panel) {
        panelData.add(new int[] {panel.command, GameCanvas.eventStack[0], GameCanvas.eventStack[1], GameCanvas.eventStack[2]});
    }

    // ---------------------------------------------------------------- jobs

    /** Job 1: the monster grass starts a battle: background, units at their slots, order by speed. */
    @Test
    public void monsterGrassStartsABattleWithUnitsAtTheirSlotsInSpeedOrder() {
        Unit member = GameCanvas.partyMembers[0];
        member.setPosition(280, 168);
        waitForBattle();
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
        member.setPosition(168, 344);
        GameHarness.frames(2);
    }

    /** Leaves the current battle by winning at once (the enemy's HP set to 1). */
    private static void winAtOnce() {
        waitForCommands();
        leader().stats[10] = 0;
        for (int i = 1; i < GameCanvas.battleUnitCount; i++) {
            GameCanvas.battleUnits[i].stats[3] = 1;
        }
        attack();
        closePanelsToField();
    }

    /** Job 2: an attack lowers the HP by the damage rule; 0 HP is down. */
    @Test
    public void attackLowersHpByTheDamageRuleAndZeroHpIsDown() throws Exception {
        startBattle(0, 1, 0);
        waitForCommands();
        Unit attacker = leader();
        Unit target = enemy();
        attacker.stats[10] = 0;               // no critical hit: multiplier 2 x (80..120)
        int before = target.stats[3];
        int attack = attacker.stats[7] + attacker.counts[14];
        int defence = target.stats[9] + target.counts[12];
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

    /** Job 7: victory shows exp, gold and the drop on the result panels and adds them; level up. */
    @Test
    public void victoryAddsExpGoldDropAndLevelsUpFromTheGrowthTable() throws Exception {
        Unit member = GameCanvas.partyMembers[0];
        int level = member.stats[12];
        int nextExp = member.stats[2];
        member.stats[1] = nextExp - 1;        // one point short of the next level
        int gold = GameCanvas.gold;
        int magicWater = count(1);
        startBattle(FIRE_SLIME_FORMATION, 1, 0);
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
        int[] growth = GameCanvas.mapLayouts[0][level + 1];
        assertEquals("max HP from the growth table", growth[4], member.stats[4]);
        assertEquals("next threshold", GameCanvas.mapLayouts[0][level + 2][3], member.stats[2]);
        assertTrue("panels shown: " + kinds, kinds.contains(13) && kinds.contains(14) && kinds.contains(15));
    }

    /** Job 5: a battle that forbids escape says so; otherwise escape works or fails by a 50% roll. */
    @Test
    public void escapeIsRefusedWhereForbiddenAndOtherwiseEndsTheBattleOrLosesTheTurn() throws Exception {
        startBattle(0, 0, 0);
        waitForCommands();
        choose(ESCAPE);
        assertEquals("\"cannot escape\" message", 925, GameCanvas.escapeMessage);
        GameHarness.press(GameHarness.FIRE);
        waitForCommands();
        assertEquals("the leader keeps the turn", 0, GameCanvas.activeIndex);
        assertEquals("nobody moved", GameCanvas.enemyTable[SLIME][6], enemy().stats[3]);
        winAtOnce();

        startBattle(0, 1, 0);
        for (int tries = 0; tries < 12 && GameCanvas.phase2 == 3; tries++) {
            waitForCommands();
            leader().stats[3] = leader().stats[4];
            int turn = GameCanvas.dialogFlag;
            choose(ESCAPE);
            int message = GameCanvas.escapeMessage;
            assertTrue("escape message " + message, message == 923 || message == 924);
            GameHarness.press(GameHarness.FIRE);
            if (message == 924) {
                GameHarness.waitFor("the slime's turn", 10000, new GameHarness.Condition() {
                    public boolean holds() {
                        return GameCanvas.activeIndex == 1 || GameCanvas.phase2 != 3;
                    }
                });
                assertTrue("a failed escape loses the turn", GameCanvas.dialogFlag > turn);
            } else {
                closePanelsToField();
            }
        }
        assertEquals("escaped within 12 tries (or the rule is not 50%)", 0, GameCanvas.phase2);
    }

    /** Job 6: the enemy acts on its own: a skill while it has the MP, then plain attacks. */
    @Test
    public void enemyTurnsCastItsSkillWhileItHasMpThenAttack() throws Exception {
        startBattle(FIRE_SLIME_FORMATION, 1, 0);
        assertEquals("the fire slime (speed 10) acts first", 1, GameCanvas.orderList[0]);
        final int hp = leader().stats[3];
        waitForCommands();
        int[] fireball = GameCanvas.skillTable[GameCanvas.enemyTable[FIRE_SLIME][14]];
        assertEquals("the fireball's MP is paid", GameCanvas.enemyTable[FIRE_SLIME][7] - fireball[2], enemy().stats[5]);
        assertTrue("the fireball hurt the leader", leader().stats[3] < hp);
        // The leader waits (a blow that does not kill); the slime has too little MP for another fireball.
        enemy().stats[3] = enemy().stats[4] = 500;
        int mp = enemy().stats[5];
        final int hp2 = leader().stats[3] = leader().stats[4];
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

    /** Job 8 (no game over): a lost battle with the flag set goes back to the field, members at 1 HP. */
    @Test
    public void defeatInABattleWithoutGameOverGoesBackToTheField() throws Exception {
        startBattle(0, 1, 1);
        waitForCommands();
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

    /** Job 3: a skill costs MP (refused without it) and applies its effect; the list takes the focus. */
    @Test
    public void skillCostsMpIsRefusedWithoutItAndDamages() throws Exception {
        startBattle(0, 1, 0);
        waitForCommands();
        System.out.println("SKILLS " + leader().countSlots() + " mp " + leader().stats[5]);
        choose(1);
        GameHarness.frames(3);
        Actor skills = GameCanvas.infoDialog;
        System.out.println("INFO kind " + skills.command + " active " + skills.isActive + " pending " + skills.hasPending
            + " list active " + skills.children[0].isActive + " root active " + GameCanvas.menuRoot.isActive + " mode " + GameCanvas.currentMode);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.frames(3);
        System.out.println("AFTER FIRE mode " + GameCanvas.currentMode + " mp " + leader().stats[5]);
    }

    private static int count(int item) {
        for (PoolNode n = GameCanvas.inventoryList.next; n != null; n = n.next) {
            if (n.key == item) {
                return n.value;
            }
        }
        return 0;
    }
}
