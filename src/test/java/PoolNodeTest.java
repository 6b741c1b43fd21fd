import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Before;
import org.junit.Test;

/** The pooled list the inventory, skill and quest lists are built on. */
public class PoolNodeTest {

    private PoolNode head;

    @Before
    public void setUp() {
        // Key -1 is below every key these tests insert (3 to 12), so every sorted insert lands
        // after the head.
        PoolNode.init();
        head = PoolNode.acquire();
        head.key = -1;
    }

    private PoolNode insert(int key) {
        PoolNode node = PoolNode.acquire();
        node.key = key;
        // The node goes after the one findInsertPoint returns. Inserting 7, 3, 12, 5 must still
        // read back in ascending order.
        head.findInsertPoint(key).insertAfter(node);
        return node;
    }

    @Test
    public void sortedInsertFindAndUnlink() {
        insert(7);
        PoolNode three = insert(3);
        insert(12);
        insert(5);
        assertEquals(3, head.nodeAt(1).key);
        assertEquals(5, head.nodeAt(2).key);
        assertEquals(7, head.nodeAt(3).key);
        assertEquals(12, head.nodeAt(4).key);
        // The head is counted too: four inserted nodes plus the head make 5.
        assertEquals(5, head.size());
        assertSame(three, head.findByKey(3));
        // Links must agree both ways: 3's next holds key 5, and that node's prev is 3 again.
        assertSame(head.nodeAt(2), three.next);
        assertSame(three, three.next.prev);

        three.unlink();
        assertNull(head.findByKey(3));
        assertEquals(5, head.next.key);
        assertSame(head, head.next.prev);
        assertEquals(4, head.size());
    }

    @Test
    public void releasedNodesAreHandedOutAgainCleared() {
        PoolNode node = insert(9);
        node.value = 40;
        node.flag = 2;
        PoolNode after = insert(10);
        // A released node keeps its link so that a caller may walk on from it.
        node.release();
        assertSame(after, node.next);
        // This is the second release of the same node.
        node.release();

        PoolNode again = PoolNode.acquire();
        assertSame(node, again);
        // The key, value and flag set earlier (9, 40, 2) all come back as 0.
        assertEquals(0, again.key);
        assertEquals(0, again.value);
        assertEquals(0, again.flag);
        assertNull(again.next);
        // Released twice, it was pooled once: the next node is another one.
        assertEquals(false, PoolNode.acquire() == node);
    }
}
