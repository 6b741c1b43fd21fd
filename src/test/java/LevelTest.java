/*
 * Tests Level, a pooled tree of battle action nodes, by stepping it one frame at a time without
 * the running MIDlet. Each test builds nodes with Level.create, links them with addChild or
 * tail().append and calls frame, which runs one update and reports whether the whole tree ended.
 * In the assertions, status 3 goes with isComplete being true. The last test releases a tree and
 * checks that later creations hand back the same nodes with their fields reset.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The battle action tree: completion, the sibling chain and the pool. Type 11 has no handler
 * (a plain group); types 13 and 2 run the canvas's queueWait, startPanelSlide and slidePanel.
 */
public class LevelTest {

    @Before
    public void setUp() {
        // Runs before every test, so each test starts from whatever state Level.init sets up;
        // releasedTreeIsHandedOutAgainCleared relies on the pool handing back only nodes it used
        // itself.
        Level.init();
    }

    /** One canvas frame: finished is set before update() and read after it. */
    private static boolean frame(Level stage) {
        // A node that is still running clears the flag during update, so a false result means the
        // tree needs more frames.
        Level.finished = true;
        stage.update();
        return Level.finished;
    }

    /**
     * Compares by identity, because the pool test checks for the very same objects, not equal
     * ones.
     */
    private static boolean contains(Level[] nodes, Level node) {
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] == node) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void parentEndsOnlyAfterItsPendingChild() {
        Level root = Level.create();
        root.eventType = 11;
        Level child = Level.create();
        child.eventType = 11;
        child.mode = 1;
        root.addChild(child);

        // A mode 1 child waits for its owner, and holds the parent open meanwhile.
        assertFalse(frame(root));
        assertFalse(frame(root));
        // Nothing has advanced the mode 1 child on its own, so the test sets its status to 1
        // directly.
        assertEquals(0, child.status);
        assertFalse(root.isComplete());
        assertEquals(1, root.status);

        child.status = 1;
        assertTrue(frame(root));
        assertEquals(3, child.status);
        assertTrue(root.isComplete());
        assertEquals(3, root.status);
    }

    @Test
    public void waitNodeRunsTheFadeChildToTheEnd() {
        Level root = Level.create();
        root.eventType = 13;
        // slidePanel ends its child at step 5: six frames in all.
        for (int i = 0; i < 5; i++) {
            assertFalse(frame(root));
            // The panel moves 10 pixels a frame from 132: 122 after the first frame, 82 after the
            // fifth.
            assertEquals(132 - 10 * (i + 1), GameCanvas.statusPanelX);
        }
        // The sixth frame puts the panel at 80 and ends the node.
        assertTrue(frame(root));
        assertEquals(1, root.childCount);
        assertEquals(2, root.children[0].eventType);
        assertEquals(80, GameCanvas.statusPanelX);
        assertEquals(3, root.status);
    }

    @Test
    public void chainRunsInOrder() {
        Level first = Level.create();
        first.eventType = 2;
        Level second = Level.create();
        second.eventType = 2;
        second.mode = 1;
        Level third = Level.create();
        third.eventType = 11;
        third.mode = 1;
        first.tail().append(second);
        first.tail().append(third);
        // tail walks to the last node of the chain, so appending twice through tail builds first,
        // second, third.
        assertSame(third, first.tail());

        // Frames 1 to 6 run only the first type 2 node, and the mode 1 successor waits at status
        // 0.
        for (int i = 0; i < 6; i++) {
            assertFalse(frame(first));
            assertEquals(0, second.status);
        }
        assertEquals(3, first.status);
        // The next node starts on the frame after its predecessor ended.
        assertFalse(frame(first));
        assertEquals(1, second.status);
        assertEquals(1, second.step);
        // Frames 8 to 12 finish the second node; on frame 13 the plain group third node completes
        // at once and the chain reports finished.
        for (int i = 0; i < 5; i++) {
            assertFalse(frame(first));
        }
        assertEquals(3, second.status);
        assertEquals(0, third.status);
        assertTrue(frame(first));
        assertEquals(3, third.status);
    }

    @Test
    public void releasedTreeIsHandedOutAgainCleared() {
        Level root = Level.create();
        root.eventType = 11;
        Level[] used = new Level[5];
        used[0] = root;
        for (int i = 0; i < 3; i++) {
            Level child = Level.create();
            child.setup(1, 2, 3, 4, 5);
            child.status = 3;
            child.ready = 2;
            child.stats[7] = 9;
            root.addChild(child);
            used[1 + i] = child;
        }
        Level next = Level.create();
        root.append(next);
        used[4] = next;
        // Releasing the root also returns its three children and its appended successor, five
        // nodes in all.
        root.release();

        for (int i = 0; i < used.length; i++) {
            Level again = Level.create();
            // Checks membership only; it does not check that the five returned nodes are distinct.
            assertTrue(contains(used, again));
            assertEquals(0, again.status);
            assertEquals(0, again.ready);
            assertEquals(0, again.childCount);
            assertEquals(0, again.stats[7]);
            assertEquals(0, again.count);
            assertSame(again, again.tail());
        }
    }
}
