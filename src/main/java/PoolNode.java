/**
 * Pooled node of a doubly linked list. Each list starts with a head node that holds no entry;
 * the entries after it are kept in ascending key order where the callers insert by
 * findInsertPoint.
 */
public class PoolNode {

    /**
     * Before init() the pool is null and poolCount is 0, so acquire() then makes a new node.
     */
    private static PoolNode[] pool;
    private static int poolCount;

    PoolNode next;
    PoolNode prev;
    /** Item, skill or quest id. */
    int key;
    /** Amount or level. */
    int value;
    /** List or item type. */
    byte flag;

    private boolean pooled;

    /** Builds the node pool. */
    static void init() {
        pool = new PoolNode[256];
        poolCount = 0;
        for (int i = 0; i < pool.length; i++) {
            PoolNode node = new PoolNode();
            node.pooled = true;
            pool[poolCount++] = node;
        }
    }

    /** Takes a cleared node from the pool; a new one when the pool is empty. */
    static PoolNode acquire() {
        PoolNode node;
        if (poolCount > 0) {
            node = pool[--poolCount];
            pool[poolCount] = null;
        } else {
            node = new PoolNode();
        }
        node.pooled = false;
        node.reset();
        node.next = null;
        node.prev = null;
        return node;
    }

    /**
     * Gives the node back to the pool. Its links stay as they are, so a caller may still walk on
     * through next; acquire clears them.
     */
    void release() {
        // A node can be pushed only once per acquire; acquire clears the flag again.
        if (pooled) {
            return;
        }
        pooled = true;
        // Released before init(): init fills all 256 slots, so the pool grows to 512 and this node
        // becomes the 257th entry.
        if (pool == null) {
            init();
        }
        if (poolCount == pool.length) {
            PoolNode[] grown = new PoolNode[pool.length << 1];
            System.arraycopy(pool, 0, grown, 0, poolCount);
            pool = grown;
        }
        pool[poolCount++] = this;
    }

    /** Clears the entry fields. */
    void reset() {
        key = 0;
        value = 0;
        flag = 0;
    }

    /** Links node n right after this one. */
    void insertAfter(PoolNode n) {
        n.prev = this;
        n.next = next;
        if (next != null) {
            next.prev = n;
        }
        next = n;
    }

    /** Takes this node out of its list. */
    void unlink() {
        if (prev != null) {
            // The links are cleared afterwards, so a second unlink() changes nothing.
            prev.next = next;
        }
        if (next != null) {
            next.prev = prev;
        }
        prev = null;
        next = null;
    }

    /** The first node after this one with that key, or null. */
    PoolNode findByKey(int k) {
        for (PoolNode node = next; node != null; node = node.next) {
            if (node.key == k) {
                return node;
            }
        }
        return null;
    }

    /** The node to insert a new key after so that the keys after this one stay ascending. */
    PoolNode findInsertPoint(int k) {
        PoolNode node = this;
        // Using <= puts a new key after equal keys. With keys 2, 5, 5, 9, a new 5 goes after the
        // second 5, so equal keys keep their insertion order.
        while (node.next != null && node.next.key <= k) {
            node = node.next;
        }
        return node;
    }

    /** The i-th node counted from this one (0 = this), or null past the end. */
    PoolNode nodeAt(int i) {
        PoolNode node = this;
        while (i-- > 0 && node != null) {
            node = node.next;
        }
        return node;
    }

    /** Number of nodes from this one to the end of the list, this one included. */
    int size() {
        int n = 0;
        for (PoolNode node = this; node != null; node = node.next) {
            n++;
        }
        return n;
    }
}
