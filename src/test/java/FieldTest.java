import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.List;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * A new game from the title, walking on the field of scene 46, talking to the villager,
 * his gift, the door to scene 47 and back, and the defaults of the game variables, all through
 * the real MIDlet and its keys.
 *
 * Scene 46 (src/main/data/MakeData.java): village map 0, 20 x 25 tiles (320 x 400 px, so the
 * camera runs over 0..80 on both axes); leader starts at (168, 344); villager = actor 0 at
 * (104, 184); house door trigger = actor 1 at (168, 72). Scene 47: house map 1, arrival at
 * (120, 256), exit trigger at (120, 296), back in scene 46 at (168, 120).
 */
public class FieldTest {

    private static final int VILLAGE = 46;
    private static final int HOUSE = 47;
    /** Script variables of scene 46: got the potions, last choice. */
    private static final int VAR_TALKED = 20;
    private static final int VAR_CHOICE = 21;
    /** Relative text ids of scene 46. */
    private static final int T_LATER = 0;
    private static final int T_HELLO = 1;
    private static final int T_ASK = 2;
    private static final int T_GOT = 5;
    private static final int T_REFUSE = 6;
    /** Global item id 0 = type-1 item 0, the potion. */
    private static final int POTION = 0;

    /** Where the leader stood when the field first appeared (the new game runs once per JVM). */
    private static boolean started;
    private static int arrivalX;
    private static int arrivalY;

    /** Starts a new game from the title once, then makes sure the field is idle. */
    @Before
    public void onTheField() {
        // JUnit makes a new instance for every test, so the flag is static and the new game runs
        // once. Each test then resets the variables it relies on.
        if (!started) {
            started = true;
            newGameFromTheTitle();
        }
        // A test that failed inside a conversation leaves its boxes open: close them.
        for (int i = 0; i < 10 && GameCanvas.phase == 11 && GameCanvas.subState == 1; i++) {
            GameHarness.press(GameHarness.FIRE);
        }
        GameHarness.waitForIdleField();
    }

    private static void newGameFromTheTitle() {
        GameHarness.newGame();
        // The start position is recorded here, because later tests move the leader.
        arrivalX = GameCanvas.controlActor.posX;
        arrivalY = GameCanvas.controlActor.posY;
    }

    // ---------------------------------------------------------------- helpers

    private static Unit leader() {
        return GameCanvas.partyMembers[0];
    }

    /** Puts the leader at x, y (between frames; no key is held, so nothing else moves him). */
    private static void place(int x, int y) {
        leader().setPosition(x, y);
        // Two frames let the game take in the new position, so the camera follows, before anyone
        // asserts.
        GameHarness.frames(2);
    }

    private static String sceneText(int relative) {
        // Scene text ids are relative to the scene's first text, which comes after the base texts.
        return GameCanvas.messageTexts[GameCanvas.textBaseCount + relative];
    }

    private static void waitForSubState(final int subState, final int stage) {
        GameHarness.waitFor("field sub-state " + subState + " screen " + stage, 5000, new GameHarness.Condition() {
            public boolean holds() {
                // The screen index only matters for the message box (sub-state 1).
                return GameCanvas.subState == subState && (subState != 1 || GameCanvas.stageIndex == stage);
            }
        });
    }

    /** Waits for the message box (field sub-state 1, screen 0) with the given scene text. */
    private static void waitForMessage(int relative) {
        waitForSubState(1, 0);
        assertEquals(sceneText(relative), GameCanvas.messageTexts[GameCanvas.messageTextId]);
    }

    /** Fire until the message closes (the first shows the rest of it if it is still typed). */
    private static void readMessage() {
        char[] message = GameCanvas.textChars;
        // The text buffer is replaced when the message closes. A first press may only finish the
        // typing, so up to 3 presses are allowed.
        for (int i = 0; i < 3 && GameCanvas.textChars == message; i++) {
            GameHarness.press(GameHarness.FIRE);
        }
        assertTrue("fire closes the message", GameCanvas.textChars != message);
    }

    /** Stands the leader right of the villager and presses fire. */
    private static void talkToVillager() {
        // The villager stands at (104, 184), so this is just to his right.
        place(118, 186);
        GameHarness.press(GameHarness.FIRE);
    }

    private static int potions() {
        // The list head is skipped and holds no item. No potion entry means 0.
        PoolNode node = GameCanvas.inventoryList.next;
        for (; node != null; node = node.next) {
            if (node.key == POTION) {
                return node.value;
            }
        }
        return 0;
    }

    // ---------------------------------------------------------------- new game

    @Test
    public void newGameLoadsTheVillageWithTheLeaderUnderControlAndTheHud() throws Exception {
        // New game: the title (7) hands over to the loading screen (8), whose steps 0..23 run
        // one a frame, none retried (a step that throws is retried on the next frame), and its
        // last step opens the field (11).
        List<Integer> phases = GameHarness.phasesSeen();
        int loading = phases.indexOf(8);
        // loading > 0 makes sure there is a phase before the loading screen to check.
        assertTrue("phases " + phases, loading > 0 && phases.get(loading - 1) == 7 && phases.get(loading + 1) == 11);
        List<Integer> steps = GameHarness.stepsSeen(8);
        for (int i = 1; i < steps.size(); i++) {
            assertTrue("the steps run in order: " + steps, steps.get(i) > steps.get(i - 1));
        }
        // 24 steps at one a frame; the limit of 40 leaves 16 frames of slack.
        assertTrue("no step was retried: " + GameHarness.framesIn(8) + " frames", GameHarness.framesIn(8) <= 40);

        assertEquals(VILLAGE, GameCanvas.focusIndex);
        assertEquals(0, GameCanvas.mapId);
        assertEquals(20, GameCanvas.mapColumns);
        assertEquals(25, GameCanvas.mapRows);
        assertEquals("actor 0 is the villager", 104, GameCanvas.actors[0].posX);
        assertEquals(184, GameCanvas.actors[0].posY);
        assertEquals("actor 1 is the house door", 72, GameCanvas.actors[1].posY);
        assertEquals("the leader starts on the path", 168, arrivalX);
        assertEquals(344, arrivalY);
        assertSame("the player steers the leader", leader(), GameCanvas.controlActor);
        assertTrue(leader().controlled);

        // The field's HUD: the menu bar (set 87, frame 1 while nothing is bought) at the bottom.
        Image screen = Image.createImage(240, 320);
        Graphics g = screen.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        Method drawHud = GameCanvas.class.getDeclaredMethod("drawHud", Graphics.class);
        drawHud.setAccessible(true);
        drawHud.invoke(null, g);
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 120, 301, 1, 1);
        // The alpha byte is masked off, so only the colour is compared.
        assertEquals("HUD bar's top line", 0x808080, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void newGameHasExperienceAndGoldFactorOneAndLevelCapTwenty() {
        assertEquals("experience factor", 1, GameCanvas.flagTable[0]);
        assertEquals("level cap", 20, GameCanvas.flagTable[3]);
        assertEquals("gold factor", 1, GameCanvas.flagTable[4]);
    }

    // ---------------------------------------------------------------- walking

    @Test
    public void arrowKeysWalkTheLeaderAndTheCameraFollows() {
        place(160, 200);
        GameHarness.hold(GameHarness.RIGHT, 5);
        assertTrue("walked right", leader().posX > 160);
        assertEquals(200, leader().posY);
        // The low two bits hold the direction: 0 up, 1 right, 2 down.
        assertEquals("faces right", 1, leader().facing & 3);
        // The camera centres the leader in the 240 x 320 view. For example, a leader at x 170
        // gives cameraX 50.
        assertEquals("camera follows", leader().posX - 120, GameCanvas.cameraX);
        assertEquals(leader().posY - 160, GameCanvas.cameraY);

        int x = leader().posX;
        GameHarness.hold(GameHarness.DOWN, 3);
        assertEquals(x, leader().posX);
        assertTrue("walked down", leader().posY > 200);
        assertEquals("faces down", 2, leader().facing & 3);
        assertEquals(leader().posY - 160, GameCanvas.cameraY);
    }

    @Test
    public void solidTilesStopTheLeaderWhoSlidesOnlyPastAFreeCorner() {
        // Under the house wall (rows 1-4 of columns 6-14): no free corner on either side.
        place(120, 110);
        GameHarness.hold(GameHarness.UP, 10);
        // The box's top is 10 px above posY, so a leader at y 90 touches the wall's edge at y 80.
        assertEquals("the box stops at the wall's bottom edge (y 80)", 90, leader().posY);
        assertEquals("no slide", 120, leader().posX);

        // The rocks at tiles (3, 8) and (4, 8) span x 48..80; the box (x 78..90) overlaps them by 2.
        place(84, 170);
        GameHarness.hold(GameHarness.UP, 16);
        // The box spans posX - 6 .. posX + 6. Sliding 2 px right, from 84 to 86, clears the rock's
        // edge at x 80.
        assertTrue("slid right past the rock's corner, x " + leader().posX, leader().posX >= 86);
        assertTrue("and went on up past the rocks, y " + leader().posY, leader().posY < 128);

        // Down onto the fence (tiles 2..7 of row 12, top at y 192) from the middle of it.
        place(72, 170);
        GameHarness.hold(GameHarness.DOWN, 10);
        // The box's bottom is posY + 2, so 189 puts it at 191, just above the fence top at 192.
        assertEquals("the box's bottom stops 1 px above the fence", 189, leader().posY);
        assertEquals(72, leader().posX);
    }

    @Test
    public void cameraStopsAtTheMapEdges() {
        place(130, 170);
        // 130 - 120 = 10 and 170 - 160 = 10, both inside the bounds.
        assertEquals(10, GameCanvas.cameraX);
        assertEquals(10, GameCanvas.cameraY);
        GameHarness.hold(GameHarness.LEFT, 5);
        // The leader walks 4 px a frame, so 5 frames take him from 130 to 110. The camera's -10 is
        // clamped to 0.
        assertEquals(110, leader().posX);
        assertEquals("the camera stops at the left edge", 0, GameCanvas.cameraX);
        GameHarness.hold(GameHarness.UP, 5);
        assertEquals(150, leader().posY);
        assertEquals("and at the top edge", 0, GameCanvas.cameraY);

        // Map 320 x 400 minus the 240 x 320 view: the camera's bound is (80, 80).
        place(280, 370);
        // 280 - 120 = 160 and 370 - 160 = 210 are both clamped to the bound of 80.
        assertEquals(80, GameCanvas.cameraX);
        assertEquals(80, GameCanvas.cameraY);
        GameHarness.hold(GameHarness.RIGHT, 6);
        // With the box's right edge at posX + 6, 297 puts it at 303.
        assertEquals("the box's right edge stops 1 px before the border wall (x 304)", 297, leader().posX);
        GameHarness.hold(GameHarness.DOWN, 5);
        // With the box's bottom at posY + 2, 381 puts it at 383.
        assertEquals("the box's bottom stops 1 px before the border wall (y 384)", 381, leader().posY);
        assertEquals(80, GameCanvas.cameraX);
        assertEquals(80, GameCanvas.cameraY);
    }

    // ---------------------------------------------------------------- talking

    @Test
    public void talkingTypesTheMessageAndTheChoiceChangesTheAnswer() {
        // This clears the gift flag so the villager makes his offer whatever ran before.
        GameCanvas.flagTable[VAR_TALKED] = 0;
        int before = potions();
        talkToVillager();
        waitForMessage(T_HELLO);
        int shown = GameCanvas.textLineEnd;
        assertTrue("the text is typed, not shown at once", shown < sceneText(T_HELLO).length());
        GameHarness.frames(2);
        assertTrue("typing goes on", GameCanvas.textLineEnd > shown);
        GameHarness.press(GameHarness.FIRE);
        assertEquals("fire shows the rest at once", 0, GameCanvas.textState);
        assertEquals("and the box stays", 1, GameCanvas.subState);
        readMessage();

        waitForSubState(1, 2);
        assertEquals(sceneText(T_ASK), GameCanvas.messageTexts[GameCanvas.choiceTitleId]);
        assertEquals("two options", 2, GameCanvas.choiceCount);
        // Counter 15 holds the choice cursor; 0 is the first option.
        assertEquals(0, GameCanvas.counterValues[15]);
        GameHarness.press(GameHarness.DOWN);
        assertEquals(1, GameCanvas.counterValues[15]);
        GameHarness.press(GameHarness.UP);
        assertEquals(0, GameCanvas.counterValues[15]);
        GameHarness.press(GameHarness.UP);
        assertEquals("up from the first wraps to the last", 1, GameCanvas.counterValues[15]);
        GameHarness.press(GameHarness.FIRE);
        // Option 1, the second option, is the refusal.
        assertEquals("the choice goes to its variable", 1, GameCanvas.flagTable[VAR_CHOICE]);

        waitForMessage(T_REFUSE);
        readMessage();
        waitForSubState(0, 0);
        assertEquals("refused: nothing given", before, potions());

        // Refused, so the next talk asks again (then refuse once more to end it).
        talkToVillager();
        waitForMessage(T_HELLO);
        readMessage();
        waitForSubState(1, 2);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        waitForMessage(T_REFUSE);
        readMessage();
        waitForSubState(0, 0);
    }

    // ---------------------------------------------------------------- events

    @Test
    public void theVillagerGivesThreePotionsOnce() {
        GameCanvas.flagTable[VAR_TALKED] = 0;
        int before = potions();
        talkToVillager();
        waitForMessage(T_HELLO);
        readMessage();
        waitForSubState(1, 2);
        // Fire on the first option accepts the gift.
        GameHarness.press(GameHarness.FIRE);
        waitForMessage(T_GOT);
        assertEquals("three potions in the inventory", before + 3, potions());
        readMessage();
        waitForSubState(0, 0);
        assertEquals(1, GameCanvas.flagTable[VAR_TALKED]);

        // Next time he only says goodbye: the IF around the offer skips its nested IFs as a
        // whole, even the one a stale "no" (choice 1) would make true.
        GameCanvas.flagTable[VAR_CHOICE] = 1;
        talkToVillager();
        waitForMessage(T_LATER);
        readMessage();
        // The extra frames give the script time to go on, if it were going to.
        GameHarness.frames(3);
        assertEquals("the script ended after one message", 0, GameCanvas.subState);
        assertEquals("given once", before + 3, potions());
    }

    @Test
    public void aMessageEndingInAColourCodeIsTypedToItsEndAndCloses() {
        GameCanvas.flagTable[VAR_TALKED] = 1;
        String later = sceneText(T_LATER);
        // The text is wrapped in colour codes so that it ends in one. The finally block restores
        // it, so other tests see the original text.
        GameCanvas.messageTexts[GameCanvas.textBaseCount + T_LATER] = "/r" + later + "/b";
        try {
            talkToVillager();
            waitForMessage(T_LATER);
            GameHarness.waitFor("the message typed to its end", 5000, new GameHarness.Condition() {
                public boolean holds() {
                    return GameCanvas.textState == 0;
                }
            });
            readMessage();
            waitForSubState(0, 0);
        } finally {
            GameCanvas.messageTexts[GameCanvas.textBaseCount + T_LATER] = later;
        }
        assertEquals("no frame failed", "", GameCanvas.errorMessage);
    }

    @Test
    public void aTimedPanToAnotherActorMovesTheCamerasMarkToIt() throws Exception {
        Unit villager = GameCanvas.actors[0];
        // Attribute 4 marks the actor that the camera follows.
        assertEquals("the camera follows the leader", 1, leader().attributes[4]);
        Method pan = GameCanvas.class.getDeclaredMethod("setCameraTarget", int.class, int.class, int.class,
                Unit.class, int.class);
        pan.setAccessible(true);
        try {
            pan.invoke(null, 2, 0, 0, villager, 4);     // as script command 11 (actor 0, 4 ticks)
            assertEquals("the leader's mark is cleared", 0, leader().attributes[4]);
            assertEquals("the villager is followed", 1, villager.attributes[4]);
        } finally {
            // This hands the camera back to the leader, since other tests expect it to follow him.
            pan.invoke(null, 2, 0, 0, leader(), 0);
        }
    }

    @Test
    public void theDoorLeadsIntoTheHouseAndBack() {
        // The spot is below the door trigger at (168, 72), so walking up reaches it.
        place(168, 110);
        GameHarness.hold(GameHarness.UP, 8);
        GameHarness.waitForScene(HOUSE);
        assertEquals(1, GameCanvas.mapId);
        assertEquals("exit trigger only", 1, GameCanvas.actors.length);
        assertSame(leader(), GameCanvas.controlActor);
        assertEquals("arrives at the given place", 120, leader().posX);
        assertEquals(256, leader().posY);
        assertEquals("facing up", 0, leader().facing & 3);

        // From y 256 to the exit trigger at y 296 is 40 px, which takes 10 frames at 4 px a frame.
        GameHarness.hold(GameHarness.DOWN, 12);
        GameHarness.waitForScene(VILLAGE);
        assertEquals(0, GameCanvas.mapId);
        assertEquals("back in front of the house, not at the start", 168, leader().posX);
        assertEquals(120, leader().posY);
        assertEquals("facing down", 2, leader().facing & 3);
        assertSame(leader(), GameCanvas.controlActor);

        // The door does not fire again while the leader walks away from it.
        GameHarness.hold(GameHarness.DOWN, 5);
        assertEquals(VILLAGE, GameCanvas.focusIndex);
        assertEquals("no scene change under way", 0, GameCanvas.subState);
        assertEquals(11, GameCanvas.phase);
    }
}
