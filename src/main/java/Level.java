/**
 * One node of the battle action tree (the canvas's <code>stage</code>).
 *
 * A node runs the canvas start handler of its eventType once, then the update handler of that
 * type every frame, then its children. The handlers live in GameCanvas; this class only keeps
 * the tree, the pool and the run rules:
 *
 * status: 0 pending, 1 running, 3 done. A pending node with mode 0 starts by itself on its first
 * update; with mode 1 it waits until its owner sets status 1 (updateMoveSequence does this for
 * the strike children, the sibling chain does it for the next node). A node created with status 3
 * is inactive and counts as done until someone sets it to 1.
 *
 * ready: signal from the member units to the owner's handler. 1 (hit) is posted on the first
 * frame all members have ended their one-shot animation; once the owner has answered it with 3,
 * 2 (end) is posted when the node itself is done. A creator may preset it (queueTurnResult
 * sets 1 so the hit is reported at once).
 */
final class Level
{
    /** Nodes the pool builds at init(); it grows when a battle needs more. */
    private static final int POOL_SIZE = 48;

    /** Free nodes and how many of them are in use. */
    private static Level[] pool;
    /**
     * Free nodes sit in pool[0..poolCount-1]; create() pops from the top and free() pushes onto
     * it.
     */
    private static int poolCount;

    /**
     * Set true by the canvas before stage.update(); update() clears it while any node of the
     * stage still has work, so it stays true only on the frame the whole tree is done.
     */
    static boolean finished;

    /** Battle mode the canvas switches to once the stage finishes (closeScreen). */
    static int nextMode;

    /** Dispatch type: picks the start and update handler (see begin() and advance()). */
    int eventType;
    /** 0: starts on its own; 1: waits for status 1 from its owner or the chain. */
    int mode;
    /** Script command index of a text node (x7 into the canvas commandArgs). */
    int commandIndex;

    /** Action: acting unit, kind (0 attack, 1 skill, 2 item, 6 counter), skill or item id, target, count. */
    int sourceIndex;
    int kind;
    int actionId;
    int targetSlot;
    int count;
    /** Unit this node acts on. */
    int unitIndex;

    /** 0 pending, 1 running, 3 done. */
    int status;
    /** 1 hit, 2 end, 3 answered by the owner. */
    int ready;
    /** Sub-step of the handlers. */
    int phase;
    /** Frames since the start handler ran; the update handler sees 0 on its first call. */
    int step;
    /** Copy of the canvas equipBonus results (44 entries). */
    int[] stats;

    Level[] children;
    int childCount;
    Unit[] members;
    int memberCount;
    Level parent;

    /** Next node of the sibling chain; it starts once this one and all its children are done. */
    private Level next;
    /** The start handler has run. */
    private boolean started;
    /** Signals posted so far: 0 none, 1 hit, 2 end. */
    private int posted;
    /** The node is back in the pool. */
    private boolean pooled;

    /**
     * Arrays start with 44 stats, 8 children and 4 members; children and members double when full.
     */
    private Level() {
        stats = new int[44];
        children = new Level[8];
        members = new Unit[4];
    }

    /**
     * Builds the node pool. Called once while the game loads (loadStartupStep step 1).
     */
    static void init() {
        pool = new Level[POOL_SIZE];
        for (int i = 0; i < POOL_SIZE; i++) {
            Level node = new Level();
            node.pooled = true;
            pool[i] = node;
        }
        poolCount = POOL_SIZE;
    }

    /**
     * Takes a cleared node from the pool: pending (status 0), mode 0, no children or members.
     * A new node is made when the pool is empty.
     */
    static Level create() {
        // create() may come before init(); the pool is then built on first use.
        if (pool == null) {
            init();
        }
        Level node;
        if (poolCount > 0) {
            node = pool[--poolCount];
            // The slot is nulled so the pool keeps no reference to a node in use.
            pool[poolCount] = null;
        } else {
            // With the pool empty, the node is made here and joins the pool when freed, so the
            // pool can grow past 48.
            node = new Level();
        }
        node.clear();
        return node;
    }

    /** Resets every field to the state create() promises. */
    private void clear() {
        eventType = 0;
        mode = 0;
        commandIndex = 0;
        sourceIndex = 0;
        kind = 0;
        actionId = 0;
        targetSlot = 0;
        count = 0;
        unitIndex = 0;
        status = 0;
        ready = 0;
        phase = 0;
        step = 0;
        for (int i = 0; i < 44; i++) {
            stats[i] = 0;
        }
        // Slots past childCount are always null, so only the used ones need clearing.
        for (int i = 0; i < childCount; i++) {
            children[i] = null;
        }
        childCount = 0;
        for (int i = 0; i < memberCount; i++) {
            members[i] = null;
        }
        memberCount = 0;
        parent = null;
        next = null;
        started = false;
        posted = 0;
        pooled = false;
    }

    /**
     * Sets the action: acting unit, action kind, skill/item id, target unit and target count.
     */
    void setup(int source, int actionKind, int actionId, int targetSlot, int targetCount) {
        sourceIndex = source;
        kind = actionKind;
        this.actionId = actionId;
        this.targetSlot = targetSlot;
        count = targetCount;
    }

    /**
     * Adds a child and makes this node its parent. The array grows as needed, so a handler may
     * keep adding children while the tree runs.
     */
    void addChild(Level child) {
        if (childCount == children.length) {
            // Doubling from the current length: 8 children grow to 16, then 32. The length is
            // never 0, so the shift never gives an empty array.
            Level[] grown = new Level[childCount << 1];
            System.arraycopy(children, 0, grown, 0, childCount);
            children = grown;
        }
        children[childCount++] = child;
        child.parent = this;
    }

    /**
     * Adds a unit whose animation this node watches (finishWhenAllDone, the ready signal).
     */
    void addUnit(Unit unit) {
        if (memberCount == members.length) {
            Unit[] grown = new Unit[memberCount << 1];
            System.arraycopy(members, 0, grown, 0, memberCount);
            members = grown;
        }
        members[memberCount++] = unit;
    }

    /**
     * Puts a node at the end of this node's sibling chain. It waits there (status 0) until
     * every node before it is done.
     */
    void append(Level node) {
        // Any node of the chain leads to the same tail, so appending through a later node still
        // extends the whole chain.
        tail().next = node;
    }

    /**
     * Returns the last node of the sibling chain that starts here.
     */
    Level tail() {
        Level node = this;
        while (node.next != null) {
            node = node.next;
        }
        return node;
    }

    /**
     * True when every child is done (status 3); a node without children is complete.
     */
    boolean isComplete() {
        for (int i = 0; i < childCount; i++) {
            if (children[i].status != 3) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs the stage for one frame: the first node of the sibling chain that still has work,
     * with its children. Clears finished while any node of the chain is not done.
     */
    void update() {
        // tick() comes first, so a node that ends on this frame no longer clears finished.
        tick();
        if (busyChain()) {
            finished = false;
        }
    }

    /**
     * Steps the chain that starts here. A node whose turn comes is started (status 0 to 1), but
     * only on the frame after its predecessor ended, so one key press cannot close two texts.
     */
    private void tick() {
        Level node = this;
        while (node.next != null && !node.busy()) {
            node = node.next;
            // This is what starts a mode-1 node in a chain. A node created with status 3 is not
            // busy, so it is passed over without ever being set to 1.
            if (node.status == 0) {
                node.status = 1;
            }
        }
        // When every node is done, this is the last node of the chain; running it still steps its
        // children.
        node.run();
    }

    /**
     * One frame of one node: start once, update, then the children. A type without an update
     * handler ends when all its children are done.
     */
    private void run() {
        // A mode-1 node stays pending here until the owner or the chain sets status 1.
        if (status == 0 && mode == 0) {
            status = 1;
        }
        boolean handled = true;
        if (status == 1) {
            if (!started) {
                started = true;
                step = 0;
                // A creator that preset ready (queueTurnResult) has posted the hit already.
                if (ready != 0) {
                    posted = 1;
                }
                begin();
            }
            handled = advance();
            // Incremented after advance(), so the update handler sees step 0 on the same frame
            // begin() ran.
            step++;
        }
        // Children only tick once the start handler has run, so a pending node holds its children
        // back. A done node keeps stepping them.
        if (started) {
            // childCount may grow while the loop runs; new children start on this frame.
            for (int i = 0; i < childCount; i++) {
                children[i].tick();
            }
            // A type with an update handler is never ended here; setting its status 3 is left to
            // the handler.
            if (!handled && status == 1 && isComplete()) {
                status = 3;
            }
            // Signals come after the children ticked, so members finished on this frame can post
            // hit at once.
            signal();
        }
    }

    /**
     * Posts the ready signals: hit when all member animations ended, end when the node is done
     * and the owner has answered the hit.
     */
    private void signal() {
        if (posted == 0) {
            // A node without members never posts hit on its own, so it can only reach end if a
            // creator preset ready.
            if (memberCount > 0 && membersFinished()) {
                ready = 1;
                posted = 1;
            }
        } else if (posted == 1) {
            // End needs both the owner's answer (3) and status 3; until then ready keeps whatever
            // the owner set.
            if (ready == 3 && status == 3) {
                ready = 2;
                posted = 2;
            }
        }
    }

    /** True when every member has ended its one-shot animation. */
    private boolean membersFinished() {
        for (int i = 0; i < memberCount; i++) {
            if (!members[i].finished) {
                return false;
            }
        }
        return true;
    }

    /** True while this node or one of its children (with their chains) is not done. */
    private boolean busy() {
        if (status != 3) {
            return true;
        }
        for (int i = 0; i < childCount; i++) {
            // busyChain rather than busy: the queued chain of a child also counts as work of this
            // node.
            if (children[i].busyChain()) {
                return true;
            }
        }
        return false;
    }

    /** True while any node of the chain that starts here has work left. */
    private boolean busyChain() {
        for (Level node = this; node != null; node = node.next) {
            if (node.busy()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Start handler of the type. Types 1 and 6 have no creator in the canvas; 7 and 11 have no
     * start handler.
     */
    private void begin() {
        switch (eventType) {
            case 0:
                GameCanvas.queueStrikeEffects(this);
                break;
            case 1:
                GameCanvas.placeUnitInFormation(this);
                break;
            case 2:
                GameCanvas.startPanelSlide();
                break;
            case 3:
                GameCanvas.queueSetPose(this);
                break;
            case 4:
                GameCanvas.updateUnitState(this);
                break;
            case 5:
                GameCanvas.queueTurnResult(this);
                break;
            case 6:
                GameCanvas.finishHit(this);
                break;
            case 8:
                GameCanvas.queueSpriteAction(this);
                break;
            case 9:
                GameCanvas.updateDeathState(this);
                break;
            case 10:
                GameCanvas.applyCounterDamage(this);
                break;
            case 12:
                GameCanvas.startBattleMessage(this);
                break;
            case 13:
                GameCanvas.queueWait(this);
                break;
            case 14:
                GameCanvas.openQueuedDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Update handler of the type; false when the type has none (9, 11, 13: the node then ends
     * with its children).
     */
    private boolean advance() {
        switch (eventType) {
            case 0:
                GameCanvas.updateMoveSequence(this);
                return true;
            case 1:
            case 3:
            case 4:
            case 6:
            case 8:
                GameCanvas.finishWhenAllDone(this);
                return true;
            case 2:
                GameCanvas.slidePanel(this);
                return true;
            case 5:
                GameCanvas.updateAttackSequence(this);
                return true;
            case 7:
                GameCanvas.queueDrawCommands(this);
                return true;
            case 10:
                GameCanvas.checkRetreat(this);
                return true;
            case 12:
                GameCanvas.updateBattleMessage(this);
                return true;
            case 14:
                GameCanvas.advanceQueuedDialogs(this);
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns this node, its children and the rest of its sibling chain to the pool.
     */
    void release() {
        Level node = this;
        while (node != null) {
            // next is saved first because free() clears it.
            Level following = node.next;
            node.free();
            node = following;
        }
    }

    /** Returns one node and its children (with their chains) to the pool. */
    private void free() {
        // A node reachable twice, as a child and through a chain, is pushed to the pool only once.
        if (pooled) {
            return;
        }
        pooled = true;
        for (int i = 0; i < childCount; i++) {
            // Each child goes back together with its own sibling chain.
            children[i].release();
            children[i] = null;
        }
        childCount = 0;
        for (int i = 0; i < memberCount; i++) {
            members[i] = null;
        }
        memberCount = 0;
        // Other fields are left as they are; create() clears them when the node is taken again.
        parent = null;
        next = null;
        if (poolCount == pool.length) {
            Level[] grown = new Level[poolCount << 1];
            System.arraycopy(pool, 0, grown, 0, poolCount);
            pool = grown;
        }
        pool[poolCount++] = this;
    }
}
