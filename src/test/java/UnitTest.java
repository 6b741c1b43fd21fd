/*
 * Exercises Unit directly, without the game loop: setUp writes a tiny animation set 97 into Unit's
 * static tables before each test, and the tests then call update, setAnimation, the skill methods
 * and handleControl, reading the Unit's fields afterwards. The wall test also fills GameCanvas's
 * static map, actor list, key states and control actor, since handleControl reads its surroundings
 * from there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Unit rules the game rests on: action steps last their durations, a one-shot action finishes
 * while a looping one restarts, skills stay sorted, and a walking actor stops at a wall.
 */
public class UnitTest {

    /**
     * Every table below is sized 98 so that index 97 exists; each other index stays null, which
     * the missing-action case uses.
     */
    private static final int SET = 97;

    /** Set 97: three 8x8 modules, one frame each; action 0 shows frames 0, 1, 2 for 2, 1 and 3 ticks. */
    @Before
    public void setUp() {
        Unit.moduleRects = new short[98][];
        Unit.framePartOffsets = new short[98][];
        Unit.framePartData = new short[98][];
        Unit.actionStepStarts = new short[98][];
        Unit.stepFrames = new byte[98][];
        Unit.stepDurations = new byte[98][];
        Unit.stepDeltas = new byte[98][];
        // Read in fours, these are three 8x8 modules side by side at x 0, 8 and 16.
        Unit.moduleRects[SET] = new short[] {0, 0, 8, 8, 8, 0, 8, 8, 16, 0, 8, 8};
        // Each frame has one part of four shorts: frame f spans framePartData from offset f to
        // offset f + 1, and its first short names module 0, 1 or 2.
        Unit.framePartOffsets[SET] = new short[] {0, 4, 8, 12};
        Unit.framePartData[SET] = new short[] {0, -4, -8, 0, 1, -4, -8, 0, 2, -4, -8, 0};
        // Action 0 covers steps 0, 1 and 2, from start 0 up to the next start, 3.
        Unit.actionStepStarts[SET] = new short[] {0, 3};
        Unit.stepFrames[SET] = new byte[] {0, 1, 2};
        Unit.stepDurations[SET] = new byte[] {2, 1, 3};
        // All zero, so no step shifts the unit.
        Unit.stepDeltas[SET] = new byte[6];
    }

    private static void update(Unit unit, int times) {
        for (int i = 0; i < times; i++) {
            unit.update();
        }
    }

    @Test
    public void oneShotActionFinishesAfterItsDurations() {
        Unit unit = new Unit(SET, SET, -1);
        unit.setAnimation(0);
        unit.looping = false;
        // The durations add up to 2 + 1 + 3 = 6 ticks, so after 5 updates the last step is still
        // running and the 6th ends the action.
        update(unit, 5);
        assertFalse(unit.finished);
        update(unit, 1);
        assertTrue(unit.finished);
        update(unit, 4);
        assertTrue("it stays on its last step", unit.finished);

        unit.setAnimation(0);
        assertFalse("setAnimation restarts it", unit.finished);
        update(unit, 5);
        assertFalse(unit.finished);
        update(unit, 1);
        assertTrue(unit.finished);

        // Set 5 has only null tables in this setup.
        Unit missing = new Unit(5, 5, -1);
        missing.setAnimation(3);
        missing.looping = false;
        missing.update();
        assertTrue("an action without tables ends at once", missing.finished);
    }

    @Test
    public void loopingActionRestartsFromItsFirstStep() {
        Unit unit = new Unit(SET, SET, -1);
        unit.setAnimation(0);
        for (int pass = 0; pass < 2; pass++) {
            // AI state 1 waits for the end of the action, then goes idle.
            unit.attributes[0] = 1;
            update(unit, 5);
            assertEquals(1, unit.attributes[0]);
            update(unit, 1);
            // AI state 1 goes back to 0 on the 6th tick of each pass, so the second pass started
            // again from step 0.
            assertEquals("a pass lasts 2 + 1 + 3 ticks", 0, unit.attributes[0]);
        }
        assertFalse("a looping action never finishes", unit.finished);
    }

    @Test
    public void skillsStayInAscendingOrder() {
        Unit unit = new Unit(SET, SET, -1);
        // The head node, with key and value -1, comes before every skill node.
        unit.skillList = PoolNode.acquire();
        unit.skillList.key = -1;
        unit.skillList.value = -1;
        // Skills are added out of order so that the check below proves that they are sorted on
        // insertion.
        unit.addSkill(30, 1);
        unit.addSkill(5, 1);
        unit.addSkill(12, 1);
        unit.setSkillLevel(12, 3);

        assertEquals(3, unit.skillCount());
        assertTrue(unit.hasSkill(12));
        assertFalse(unit.hasSkill(7));
        PoolNode node = unit.skillList.next;
        assertEquals(5, node.key);
        assertEquals(12, node.next.key);
        assertEquals("teaching a held skill sets its level", 3, node.next.value);
        assertEquals(30, node.next.next.key);
    }

    @Test
    public void walkerStopsAtAWallTile() {
        // A 10 x 10 tile map whose collision layer blocks tile column 5 (x 80..95).
        GameCanvas.mapColumns = 10;
        GameCanvas.mapRows = 10;
        GameCanvas.collisionLayer = 0;
        GameCanvas.tileMap = new short[1][100];
        for (int i = 0; i < 100; i++) {
            // Tiles in column 5 (i % 10 == 5) are 1 and block; all others are -1.
            GameCanvas.tileMap[0][i] = (short) (i % 10 == 5 ? 1 : -1);
        }
        GameCanvas.actors = new Unit[0];
        GameCanvas.keyStates = new byte[20];
        GameCanvas.keyStates[4] = 1; // right held

        Unit walker = new Unit(SET, SET, -1);
        // With this box, the walker's right edge sits at posX + 6.
        walker.bounds = new short[] {-6, -10, 12, 12};
        walker.setPosition(40, 80);
        GameCanvas.controlActor = walker;
        walker.handleControl();
        // One control step moves the walker 4 px, from 40 to 44.
        assertEquals(44, walker.posX);
        assertEquals("walking right", 5, walker.facing);
        // Twenty more steps of 4 px would reach x 124; the wall tile starts at x 80, so the walker
        // stops at 73 with its edge at 79.
        for (int i = 0; i < 20; i++) {
            walker.handleControl();
        }
        assertEquals("box edge one pixel short of the wall", 79, walker.posX + 6);

        GameCanvas.keyStates[4] = 0;
        walker.handleControl();
        assertEquals("standing right", 1, walker.facing);
    }
}
