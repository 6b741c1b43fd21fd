import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The dialog widgets: focus between owner and child, the player dialog's release, the kind
 * dispatch into the canvas handlers and the pool. Kinds used: 3 load slots (yes/no and message
 * children), 5 pause root, 6 status page, 19 message box (updateMessageBox), 32 sound menu
 * (updateSoundMenu, counter 32), 33 help (updateHelp, counter 33).
 */
public class ActorTest {

    private static final int DOWN = 2;
    /**
     * Indices into keyStates.
     */
    private static final int FIRE = 5;

    @Before
    public void setUp() {
        Actor.init();
        GameCanvas.keyStates = new byte[20];
        GameCanvas.activeDialog = null;
        // The tests read counters 32 and 33 as the number of times a handler has run.
        GameCanvas.counterValues[32] = 0;
        GameCanvas.counterValues[33] = 0;
    }

    @Test
    public void finishAndExitGiveTheFocusBack() {
        Actor slots = Actor.create();
        slots.setType(3);
        slots.open();
        // Kind 3 builds its yes/no child when the type is set.
        Actor question = slots.children[0];
        question.open();
        assertTrue(question.isActive);
        assertFalse(slots.isActive);

        // A prompt that is answered closes.
        question.finish();
        assertFalse(question.isActive);
        assertFalse(question.isOpen);
        assertTrue(slots.isActive);

        // A page that is left stays open under its root.
        Actor root = Actor.create();
        root.setType(5);
        Actor page = Actor.create();
        page.setType(6);
        root.addChild(page);
        page.open();
        assertFalse(root.isActive);
        page.exit();
        assertTrue(root.isActive);
        assertFalse(page.isActive);
        assertTrue(page.isOpen);
        assertTrue(page.visible);
    }

    @Test
    public void updateRunsTheHandlerOfTheFocusedWidget() {
        Actor help = Actor.create();
        help.setType(33);
        help.open();
        // The key stays set, so the sound menu sees it on the next update too.
        GameCanvas.keyStates[DOWN] = 1;
        help.update();
        assertEquals(1, GameCanvas.counterValues[33]);

        // With an open, focused child, the child's handler gets the input instead.
        Actor sound = Actor.create();
        sound.setType(32);
        help.addChild(sound);
        sound.open();
        help.update();
        assertEquals(1, GameCanvas.counterValues[32]);
        // Unchanged: the owner's handler did not run while its child had the focus.
        assertEquals(1, GameCanvas.counterValues[33]);
    }

    @Test
    public void closingThePlayerDialogReleasesIt() {
        Actor message = Actor.create();
        message.setType(19);
        message.isRoot = true;
        message.open();
        GameCanvas.activeDialog = message;

        // Without the fire key the message stays, and so does the player dialog.
        message.update();
        assertSame(message, GameCanvas.activeDialog);
        GameCanvas.keyStates[FIRE] = 1;
        message.update();
        assertNull(GameCanvas.activeDialog);
        assertFalse(message.isRoot);
    }

    @Test
    public void releasedWidgetsAreHandedOutAgainCleared() {
        Actor owner = Actor.create();
        owner.setType(5);
        Actor slots = Actor.create();
        slots.setType(3);
        owner.addChild(slots);
        Actor question = slots.children[0];
        // Set here so the test can see the pool reset it to -1.
        slots.textId = 894;
        slots.open();

        slots.release();
        assertEquals(0, owner.childCount);
        Actor again = Actor.create();
        // The widget released last is the first handed out.
        assertSame(slots, again);
        assertEquals(0, again.kind);
        assertEquals(-1, again.textId);
        assertEquals(0, again.childCount);
        assertFalse(again.visible);
        assertNull(again.parent);
        // The children went back to the pool with their owner.
        Actor[] next = {Actor.create(), Actor.create()};
        assertTrue(next[0] == question || next[1] == question);
        assertNull(question.parent);
    }
}
