import javax.microedition.lcdui.Graphics;

/**
 * A dialog widget: menu, page, list, yes/no prompt, message box or purchase panel. The logic of
 * each widget lives in the canvas's static handlers; update() and draw(g) dispatch on the kind
 * given to setType (the field kind).
 *
 * Flags: visible = may be drawn, isOpen = open (a closed prompt is not drawn), isActive =
 * has the input focus. Only one widget of a tree has the focus; update() hands the input down to
 * the open child that holds it, so a parent's handler runs only while its children are idle.
 *
 * Kinds (draw handler / update handler):
 * 1 title menu, 3/4 load/save slots, 5 pause menu root, 6..11 pause pages (status, equipment,
 * skills, party, system, items), 13..18 battle result panels, 19 message box, 20 battle command
 * bar, 21 battle target cursor, 24 shop root, 25/26 shop buy/sell lists, 27 quest journal,
 * 28/29/30 battle skill list, battle shop, battle item list, 31 chest contents, 32/33/34 sound,
 * help, about, 35 purchase menu, 36 purchase panel, 39 yes/no question. Child widgets only:
 * 2 list (run by handleListInput, drawn by its owner), 12 timed message with a purchase offer,
 * 22 yes/no on the canvas message string, 23 sprite.
 */
public class Actor
{
    /** Key masks: down/8, up/2, fire/5/left soft, right/6, left/4. */
    private static final int KEY_NEXT = 16388;
    private static final int KEY_PREV = 258;
    private static final int KEY_CONFIRM = 264224;
    private static final int KEY_RIGHT = 4112;
    private static final int KEY_LEFT = 1032;

    /** Actors built by init(); the pool grows past this when a screen needs more. */
    private static final int POOL_SIZE = 40;

    /** Free actors, used as a stack. */
    private static Actor[] pool;
    private static int poolCount;

    /** Set by handleListInput after any list change (a redraw request). */
    static boolean dirty;
    /** Argument of eventType. */
    static int eventParam;
    /** Set by the canvas dispatchEvent just before handleEvent(); cleared when consumed. */
    static boolean eventPending;
    /** Scripted/AI input event: 4 start, 1 select eventParam, 2 confirm. */
    static int eventType;
    /** While true, drawState sub-state 5 does not draw the player dialog. */
    static boolean hidden;
    /** Set by handleEvent() on a confirm event; the canvas clears it every battle frame. */
    static boolean confirmed;

    /** Kind id; drives the update and draw dispatch. */
    int kind;
    /** Index into the canvas counterValues used as the cursor of this menu/list. */
    int counterSlot;
    /** Number of selectable entries. */
    int itemCount;
    /** Entry count of the battle command bar (5 or 6). */
    int optionCount;
    /** Rows shown in the window. */
    int visibleRows;
    /** First visible row. */
    int scrollOffset;
    /** First node drawn. */
    PoolNode listHead;
    /** Node under the cursor. */
    PoolNode cursorNode;
    /** Set by a list: 0 moved next, 1 moved previous, -1 consumed. */
    int moveCommand;
    /** The window scrolled, so the owner must move its list head too. */
    boolean pendingShift;
    /** Result for the owner: 1 confirm/done, 0 back, -1 consumed. */
    int result;
    /** Answer of a yes/no prompt: 1 yes, 2 no, 0 none. */
    int answer;
    /** Member switch of a list: 0 next, 1 previous, -1 consumed. */
    int secondaryResult;
    /** Entry chosen by confirm (-1 = none). */
    int selectIndex;
    /** Text id shown by the widget (-1 = none). */
    int textId;
    /** Countdown in frames. */
    int timer;
    /** Purchase item offered when a timed message ends (-1 none); caster index on the skill list. */
    int followUp;
    /** Step of the timed message (1 = purchase offer open). */
    int phase;
    /** Battle command bar: 1 = open the purchase child on the next update. */
    int state;
    /** Battle skill list: 1 = close on the next update. */
    int exitRequest;
    /** Scratch parameters of the items page (action, item, member, mode). */
    int[] args;
    /** Key masks {next, previous, confirm} of a list; null = not a list. */
    int[] scrollKeys;
    /** Key masks {next member, previous member}. */
    int[] switchKeys;
    /** The cursor wraps around. */
    boolean wrap;
    /** Panel rectangle x, y, w, h. */
    int[] bounds;
    /** Sprite drawn by the sprite widget. */
    Unit view;
    /** Frame drawn by the sprite widget. */
    int frame;
    /** Flag word of the battle purchase child. */
    int drawFlags;
    /** Child page that the equipment page gives the focus back to. */
    int activeChild;

    /** Child widgets. */
    Actor[] children = new Actor[5];
    int childCount;
    /** Owner; the focus goes back to it. */
    Actor parent;

    /** Open. */
    boolean isOpen;
    /** Has the input focus. */
    boolean isActive;
    /** Drawn. */
    boolean visible;
    /** Top-level dialog held in the canvas player field (activeDialog). */
    boolean isRoot;

    /** In the pool. */
    private boolean pooled;

    /**
     * Builds the pool (loadStartupStep step 1).
     */
    static void init()
    {
        pool = new Actor[POOL_SIZE];
        poolCount = 0;
        for(int i = 0; i < POOL_SIZE; i++)
        {
            Actor actor = new Actor();
            // Actors in the pool are marked so that release() on one of them does nothing.
            actor.pooled = true;
            pool[poolCount++] = actor;
        }
    }

    /**
     * Takes a cleared actor from the pool, or a new one when the pool is empty.
     */
    static Actor create()
    {
        Actor actor;
        if(poolCount > 0)
        {
            actor = pool[--poolCount];
            // The slot is nulled so the stack holds no reference to an actor in use.
            pool[poolCount] = null;
        }
        else
        {
            actor = new Actor();
        }
        // pooled is cleared here and not in clear(), so create() is the only place that marks an
        // actor as in use.
        actor.pooled = false;
        actor.clear();
        return actor;
    }

    /**
     * Returns this actor and its children to the pool and takes it out of its owner. The fields
     * are cleared by create(), so a handler that goes on writing after a close does no harm.
     */
    void release()
    {
        // A pooled actor is never pushed twice, so releasing an actor a second time, or one still
        // in the pool, does nothing.
        if(pooled)
            return;
        // The owner drops this actor before the children are released, so the owner's childCount
        // and later indices are already right when this actor reaches the pool.
        if(null != parent)
            parent.detach(this);
        releaseChildren();
        pooled = true;
        // release() can run before init(); init() then builds the full pool of 40 first, and the
        // push below grows it to 80 to make room for this actor.
        if(null == pool)
            init();
        // The pool doubles when full, e.g. 40 slots become 80, and it never shrinks.
        if(poolCount == pool.length)
        {
            Actor[] grown = new Actor[pool.length << 1];
            System.arraycopy(pool, 0, grown, 0, poolCount);
            pool = grown;
        }
        pool[poolCount++] = this;
    }

    private void releaseChildren()
    {
        // Walking from the last child down keeps the remaining indices valid while children are
        // released.
        for(int i = childCount - 1; i >= 0; i--)
        {
            Actor child = children[i];
            // The link is cut first so the child does not detach itself from this array.
            child.parent = null;
            child.release();
        }
        // Slots past childCount still hold the released actors; child(), update() and draw() never
        // read past childCount.
        childCount = 0;
    }

    /**
     * Full reset for an actor taken from the pool. Unlike setType(), it also resets textId to -1,
     * bounds, args, view, the flags and the owner link. The children array keeps whatever length
     * addChild grew it to.
     */
    private void clear()
    {
        kind = 0;
        counterSlot = 0;
        optionCount = 0;
        listHead = null;
        cursorNode = null;
        textId = -1;
        timer = 0;
        args = null;
        resetState();
        bounds = null;
        view = null;
        frame = 0;
        drawFlags = 0;
        activeChild = 0;
        for(int i = 0; i < children.length; i++)
            children[i] = null;
        childCount = 0;
        parent = null;
        isOpen = false;
        isActive = false;
        visible = false;
        isRoot = false;
    }

    /** Clears the counts, the results and the keys of a list or menu. */
    private void resetState()
    {
        itemCount = 0;
        visibleRows = 0;
        scrollOffset = 0;
        moveCommand = -1;
        pendingShift = false;
        result = -1;
        answer = 0;
        secondaryResult = -1;
        selectIndex = -1;
        followUp = -1;
        phase = 0;
        state = 0;
        exitRequest = 0;
        scrollKeys = null;
        switchKeys = null;
        wrap = false;
    }

    /**
     * Appends a child and makes this actor its owner.
     */
    void addChild(Actor child)
    {
        // The array grows by 4 when full, e.g. a sixth child turns 5 slots into 9.
        if(childCount == children.length)
        {
            Actor[] grown = new Actor[childCount + 4];
            System.arraycopy(children, 0, grown, 0, childCount);
            children = grown;
        }
        // The child is not taken out of a previous owner's array; call removeChild on that owner
        // first.
        children[childCount++] = child;
        child.parent = this;
    }

    /**
     * Removes child i (nothing happens when there is no such child); the later children move up.
     */
    void removeChild(int i)
    {
        // An out-of-range index is ignored.
        if(i < 0 || i >= childCount)
            return;
        // Only the link is cut: the removed child is not returned to the pool, and every later
        // child's index drops by one.
        children[i].parent = null;
        for(int j = i; j < childCount - 1; j++)
            children[j] = children[j + 1];
        children[--childCount] = null;
    }

    private void detach(Actor child)
    {
        for(int i = 0; i < childCount; i++)
        {
            if(children[i] == child)
            {
                removeChild(i);
                return;
            }
        }
    }

    /**
     * Child i, or null when there is none.
     */
    Actor child(int i)
    {
        return i >= 0 && i < childCount ? children[i] : null;
    }

    /**
     * Sets the kind and builds the widget for it: cursor slot, counts, keys, bounds and child
     * widgets. The old children go back to the pool, so an actor can be given a new kind (the
     * battle info dialog is). textId stays as the caller set it; pages are shown at once (under
     * the tab strip) and result panels are marked as the player dialog.
     */
    void setType(int kind)
    {
        // The old children go back to the pool before new ones are added, so child indices restart
        // at 0.
        releaseChildren();
        this.kind = kind;
        // resetState() leaves textId, bounds, args and view alone, so those keep what a previous
        // kind set unless the case below sets them.
        resetState();
        timer = timerFor(kind);
        Actor list;
        switch(kind)
        {
            case 1:
                counterSlot = 0;
                itemCount = 6;
                break;
            case 2:
                scrollKeys = new int[] {KEY_NEXT, KEY_PREV, KEY_CONFIRM};
                break;
            case 3:
            case 4:
                counterSlot = 14;
                itemCount = 3;
                addWidget(39);
                addWidget(19);
                break;
            case 5:
                counterSlot = 1;
                itemCount = 6;
                break;
            case 6:
                counterSlot = 2;
                showPage();
                break;
            case 7:
                counterSlot = 3;
                activeChild = 0;
                // The add order fixes the indices child(i) returns: 0 list on slot 4, 1 list on
                // slot 26, 2 timed message, 3 list on slot 5, 4 yes/no. Five children exactly fill
                // the starting array.
                list = addList(4, 6, 4);
                list.switchKeys = new int[] {KEY_RIGHT, KEY_LEFT};
                addList(26, 1, 4);
                addWidget(12);
                addList(5, 2, 2);
                addWidget(22);
                GameCanvas.collectStatDeltas(false);
                showPage();
                break;
            case 8:
                counterSlot = 28;
                list = addList(26, 0, 2);
                list.switchKeys = new int[] {KEY_RIGHT, KEY_LEFT};
                // Skills cannot be used from the field menu, so the list has no confirm key.
                list.scrollKeys[2] = 0;
                // switchKeys are set before filling, and fillSkillPage reads the member from this
                // page's counter 28.
                fillSkillPage(list);
                showPage();
                break;
            case 9:
                counterSlot = 7;
                addWidget(19);
                showPage();
                break;
            case 10:
                counterSlot = 8;
                itemCount = 6;
                addWidget(4);
                addWidget(39);
                addWidget(36);
                addWidget(33);
                showPage();
                break;
            case 11:
                counterSlot = 6;
                itemCount = 4;
                args = new int[4];
                addList(26, 0, 4);
                // The second list shows one row per active member, so the whole party fits in its
                // window.
                addList(26, GameCanvas.activeCount, GameCanvas.activeCount);
                addWidget(39);
                addWidget(12);
                addWidget(22);
                showPage();
                break;
            case 12:
                addWidget(36);
                break;
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                // Result panels are always the player dialog; closing one releases it.
                isRoot = true;
                // The height fits two text lines plus 16 pixels, e.g. 2 * 12 + 16 = 40 with a
                // 12-pixel font.
                bounds = new int[] {20, ScreenLayout.levelUpPanelY, 200, 2 * ScreenLayout.fontHeight + 16};
                break;
            case 20:
                counterSlot = 16;
                optionCount = 5;
                break;
            case 21:
                counterSlot = 30;
                // The target cursor starts on the first target every time this kind is set.
                GameCanvas.counterValues[counterSlot] = 0;
                break;
            case 22:
            case 39:
                // Kinds 22 and 39 share counter 23, as 25/26 share 17 and 35/36 share 31. Widgets
                // on one slot share one cursor.
                counterSlot = 23;
                itemCount = 2;
                break;
            case 23:
                bounds = new int[4];
                break;
            case 24:
                counterSlot = 18;
                itemCount = 3;
                addWidget(25);
                addWidget(26);
                break;
            case 25:
                counterSlot = 17;
                visibleRows = 4;
                // size() - 1 leaves out the head node, whose next is the first entry.
                itemCount = GameCanvas.spareList.size() - 1;
                listHead = GameCanvas.spareList.next;
                cursorNode = listHead;
                addQuantity();
                addWidget(39);
                addWidget(12);
                break;
            case 26:
                counterSlot = 17;
                visibleRows = 4;
                addQuantity();
                addWidget(39);
                break;
            case 27:
                counterSlot = 12;
                itemCount = GameCanvas.questList.size() - 1;
                break;
            case 28:
                counterSlot = 24;
                visibleRows = 2;
                Unit caster = GameCanvas.activeSprite;
                listHead = caster.skillList.next;
                cursorNode = listHead;
                itemCount = caster.skillCount();
                addList(counterSlot, itemCount, 2);
                addWidget(12);
                // The inner list shares counter 24 with this menu, so the cursor is put back on
                // the first skill after the list is built.
                GameCanvas.counterValues[counterSlot] = 0;
                break;
            case 29:
                // fillShopGoods() runs before the list head is read, since it may be what fills
                // spareList.
                list = addList(27, fillShopGoods(), 4);
                list.listHead = GameCanvas.spareList.next;
                list.cursorNode = list.listHead;
                GameCanvas.counterValues[27] = 0;
                // The quantity picker allows up to 99.
                addQuantity().itemCount = 99;
                addWidget(39);
                addWidget(12);
                break;
            case 30:
                list = addList(25, GameCanvas.itemList.size() - 1, 4);
                list.listHead = GameCanvas.itemList.next;
                list.cursorNode = list.listHead;
                GameCanvas.counterValues[25] = 0;
                addWidget(19);
                break;
            case 32:
                counterSlot = 32;
                itemCount = 2;
                break;
            case 33:
                counterSlot = 33;
                itemCount = 19;
                break;
            case 35:
                counterSlot = 31;
                itemCount = 7;
                scrollKeys = new int[] {KEY_NEXT, KEY_PREV, KEY_CONFIRM};
                wrap = true;
                addWidget(36);
                addWidget(12);
                break;
            case 36:
                counterSlot = 31;
                break;
            default:
                break;
        }
    }

    /** Frames a timed widget waits: 20 for the timed message, 36 for one-shot and chest steps. */
    private static int timerFor(int kind)
    {
        switch(kind)
        {
            case 12:
                return 20;
            case 19:
            case 31:
                return 36;
            default:
                return 0;
        }
    }

    /** A pause page is shown under the tab strip before it gets the focus. */
    private void showPage()
    {
        visible = true;
        isOpen = true;
    }

    private Actor addWidget(int kind)
    {
        Actor widget = create();
        widget.setType(kind);
        addChild(widget);
        return widget;
    }

    private Actor addList(int slot, int count, int rows)
    {
        Actor list = addWidget(2);
        list.counterSlot = slot;
        list.itemCount = count;
        list.visibleRows = rows;
        return list;
    }

    /** Quantity picker (counter 29): up/right add one, down/left take one away. */
    private Actor addQuantity()
    {
        Actor list = addList(29, 0, 1);
        // Slot 0 is the mask handleListInput treats as "next", so putting up and right there makes
        // them raise the count.
        list.scrollKeys[0] = KEY_PREV | KEY_RIGHT;
        list.scrollKeys[1] = KEY_NEXT | KEY_LEFT;
        return list;
    }

    /** Loads the skill list of the member selected in counter 28. */
    private void fillSkillPage(Actor list)
    {
        int[] counters = GameCanvas.counterValues;
        // Counter 26 is the list cursor. It goes back to the first skill even when nobody is
        // active; in that case the list keeps its count of 0 from addList.
        counters[26] = 0;
        if(GameCanvas.activeCount <= 0)
            return;
        // A member index left over from a larger party falls back to the first member, e.g. index
        // 3 with 2 active members becomes 0.
        if(counters[counterSlot] >= GameCanvas.activeCount)
            counters[counterSlot] = 0;
        Unit member = GameCanvas.partyMembers[GameCanvas.activeIndices[counters[counterSlot]]];
        itemCount = member.skillCount();
        list.itemCount = itemCount;
        list.listHead = member.skillList.next;
        list.cursorNode = list.listHead;
    }

    /**
     * Fills the battle shop's goods into the shop list (spareList) once per battle: the items
     * usable in battle (item table column 4 = 1) that have a price. cleanupBattle frees them.
     * Returns the number of goods.
     */
    private static int fillShopGoods()
    {
        PoolNode head = GameCanvas.spareList;
        // Goods are filled only while spareList is empty, so later opens in the same battle reuse
        // the nodes already there.
        if(null == head.next)
        {
            int[][] table = GameCanvas.itemTable;
            PoolNode tail = head;
            for(int id = 0; id < table.length; id++)
            {
                // Column 0 is the price, so items without a price are left out.
                if(table[id][4] == 1 && table[id][0] > 0)
                {
                    PoolNode node = PoolNode.acquire();
                    node.flag = 1;
                    node.key = id;
                    node.value = table[id][0];
                    // Appending at the tail keeps the goods in item table order.
                    tail.insertAfter(node);
                    tail = node;
                }
            }
        }
        return head.size() - 1;
    }

    /**
     * Shows the widget and gives it the focus; its owner loses the focus. A fresh choice starts
     * (selectIndex -1) and a timed widget restarts its countdown.
     */
    void open()
    {
        visible = true;
        isOpen = true;
        isActive = true;
        selectIndex = -1;
        // The countdown restarts on every open, e.g. 36 frames for a message box.
        timer = timerFor(kind);
        // Only the direct owner loses the focus. Its other children keep their flags, and update()
        // gives input to the first open one that holds the focus.
        if(null != parent)
            parent.isActive = false;
    }

    /**
     * Switches to child i: the answers the other children left behind are dropped and child i is
     * opened with the focus.
     */
    void setChild(int i)
    {
        // Every child, child i included, drops its previous answer, so the owner cannot read a
        // stale choice from another child.
        for(int j = 0; j < childCount; j++)
            children[j].selectIndex = -1;
        children[i].open();
    }

    /**
     * Closes the widget and gives the focus back to its owner. A root closes for good: when it is
     * the canvas's player dialog, the player is released.
     */
    void finish()
    {
        isActive = false;
        isOpen = false;
        // With no owner the widget is a root, and closeRoot runs instead.
        if(null != parent)
            parent.isActive = true;
        else
            closeRoot();
    }

    /**
     * Leaves a page or list and gives the focus back to its owner; the widget stays open (a page
     * is still shown under the tab strip). On a root it closes the dialog as finish() does.
     */
    void exit()
    {
        isActive = false;
        if(null != parent)
            parent.isActive = true;
        else
        {
            // Without an owner the widget closes here, as finish() does.
            isOpen = false;
            closeRoot();
        }
    }

    /**
     * Hides the widget after it closed.
     */
    void hide()
    {
        visible = false;
    }

    private void closeRoot()
    {
        // Only the dialog held in activeDialog is released. Any other root is just marked as no
        // longer root.
        if(GameCanvas.activeDialog == this)
            GameCanvas.releaseActiveDialog();
        isRoot = false;
    }

    /**
     * Consumes the pending scripted input event: start puts the cursor on the first entry, select
     * moves it to eventParam, confirm picks the entry under it and sets confirmed.
     */
    void handleEvent()
    {
        if(!eventPending)
            return;
        // Each event is read once, by the first widget whose handleEvent runs after the dispatch.
        eventPending = false;
        switch(eventType)
        {
            case 4:
                GameCanvas.counterValues[counterSlot] = 0;
                confirmed = false;
                break;
            case 1:
                GameCanvas.counterValues[counterSlot] = eventParam;
                break;
            case 2:
                // The chosen entry is whatever the cursor holds at confirm, so a select event must
                // come first to pick a different entry.
                selectIndex = GameCanvas.counterValues[counterSlot];
                confirmed = true;
                break;
            default:
                break;
        }
    }

    /**
     * One frame of logic. While an open child holds the focus (itself or further down), the
     * input goes to it; otherwise the update handler of this kind runs.
     */
    void update()
    {
        // Children are checked in array order; the first open one that holds the focus gets this
        // frame's input, and the return keeps this widget's own handler from running on the same
        // input.
        for(int i = 0; i < childCount; i++)
        {
            Actor child = children[i];
            if(child.isOpen && child.holdsFocus())
            {
                child.update();
                return;
            }
        }
        switch(kind)
        {
            case 1:
                GameCanvas.updateTitleMenu(this);
                break;
            case 2:
                GameCanvas.handleListInput(this);
                break;
            case 3:
            case 4:
                GameCanvas.updateSaveSlots(this);
                break;
            case 5:
                GameCanvas.updatePauseMenu(this);
                break;
            case 6:
                GameCanvas.updateStatusPage(this);
                break;
            case 7:
                GameCanvas.updateEquipPage(this);
                break;
            case 8:
                GameCanvas.updateSkillPage(this);
                break;
            case 9:
                GameCanvas.updatePartyPage(this);
                break;
            case 10:
                GameCanvas.updateSystemPage(this);
                break;
            case 11:
                GameCanvas.updateItemPage(this);
                break;
            case 12:
                GameCanvas.updateTimedPrompt(this);
                break;
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                GameCanvas.updateResultPanel(this);
                break;
            case 19:
                GameCanvas.updateMessageBox(this);
                break;
            case 20:
                GameCanvas.updateCommandBar(this);
                break;
            case 21:
                GameCanvas.updateTargetCursor(this);
                break;
            case 22:
            case 39:
                GameCanvas.updateYesNo(this);
                break;
            case 24:
                GameCanvas.updateShopMenu(this);
                break;
            case 25:
                GameCanvas.updateBuyList(this);
                break;
            case 26:
                GameCanvas.updateSellList(this);
                break;
            case 27:
                GameCanvas.updateQuestJournal(this);
                break;
            case 28:
                GameCanvas.updateSkillMenu(this);
                break;
            case 29:
                GameCanvas.updateBattleShop(this);
                break;
            case 30:
                GameCanvas.updateBattleItems(this);
                break;
            case 31:
                GameCanvas.updateChestContents(this);
                break;
            case 32:
                GameCanvas.updateSoundMenu(this);
                break;
            case 33:
                GameCanvas.updateHelp(this);
                break;
            case 34:
                GameCanvas.updateAbout(this);
                break;
            case 35:
                GameCanvas.updatePurchaseMenu(this);
                break;
            case 36:
                GameCanvas.updateSms(this);
                break;
            default:
                break;
        }
    }

    /** True when this widget or one of its open children has the focus. */
    private boolean holdsFocus()
    {
        // Closed children are not searched, so focus left on a widget inside a closed subtree does
        // not count.
        if(isActive)
            return true;
        for(int i = 0; i < childCount; i++)
        {
            if(children[i].isOpen && children[i].holdsFocus())
                return true;
        }
        return false;
    }

    /**
     * Draws this widget with the draw handler of its kind, then its open, visible children.
     * Panel handlers that take an origin get the 176x173 panel position (32, 74).
     */
    void draw(Graphics g)
    {
        // Kinds 2 and 21 have no case here, so those widgets draw nothing themselves.
        switch(kind)
        {
            case 1:
                GameCanvas.drawTitleMenu(g);
                break;
            case 3:
            case 4:
                GameCanvas.drawSaveSlots(g);
                break;
            case 5:
                GameCanvas.drawPauseMenu(g);
                break;
            case 6:
                GameCanvas.drawStatusPage(g, this);
                break;
            case 7:
                GameCanvas.drawEquipPage(g, this);
                break;
            case 8:
                GameCanvas.drawSkillPage(g, this, 32, 74);
                break;
            case 9:
                GameCanvas.drawPartyPage(g, this);
                break;
            case 10:
                GameCanvas.drawSystemPage(g, this);
                break;
            case 11:
                GameCanvas.drawItemPage(g, this);
                break;
            case 12:
            case 19:
                GameCanvas.drawMessage(g);
                break;
            case 13:
                GameCanvas.drawRewardPanel(g, this);
                break;
            case 14:
                GameCanvas.drawExpPanel(g, this);
                break;
            case 15:
                GameCanvas.drawLevelUpPanel(g, this);
                break;
            case 16:
                GameCanvas.drawDefeatPanel(g, this);
                break;
            case 17:
                GameCanvas.drawSkillUpPanel(g, this);
                break;
            case 18:
                GameCanvas.drawSkillLearnedPanel(g, this);
                break;
            case 20:
                GameCanvas.drawCommandBar(g, this);
                break;
            case 22:
                GameCanvas.drawYesNo(g);
                break;
            case 23:
                // The sprite widget draws nothing until a view is set.
                if(null != view)
                    GameCanvas.drawWidget(g, this);
                break;
            case 24:
                GameCanvas.drawShopMenu(g);
                break;
            case 25:
                GameCanvas.drawBuyList(g, this);
                break;
            case 26:
                GameCanvas.drawSellList(g, this);
                break;
            case 27:
                GameCanvas.drawQuestJournal(g, this);
                break;
            case 28:
                GameCanvas.drawSkillMenu(g, this, 32, 74);
                break;
            case 29:
                GameCanvas.drawBattleShop(g, this);
                break;
            case 30:
                GameCanvas.drawBattleItems(g, this);
                break;
            case 31:
                GameCanvas.drawChestContents(g);
                break;
            case 32:
                GameCanvas.drawSoundMenu(g);
                break;
            case 33:
                GameCanvas.drawHelp(g);
                break;
            case 34:
                GameCanvas.drawAbout(g);
                break;
            case 35:
                GameCanvas.drawPurchaseMenu(g, this);
                break;
            case 36:
                GameCanvas.drawPurchasePanel(g, this);
                break;
            case 39:
                GameCanvas.drawYesNoQuestion(g, this);
                break;
            default:
                break;
        }
        // Children are drawn after their owner, so they appear on top. A child is drawn only when
        // both visible and isOpen are set.
        for(int i = 0; i < childCount; i++)
        {
            Actor child = children[i];
            if(child.visible && child.isOpen)
                child.draw(g);
        }
    }
}
