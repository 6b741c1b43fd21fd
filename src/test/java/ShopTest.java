/*
 * Exercises the scene-46 shopkeeper dialog and chest in the running game by pressing keys and
 * reading GameCanvas's static state. Before each test, onTheField starts one game for the class on
 * first use and backs out of any dialog a failed test left open, so each test begins on the idle
 * field. Helpers open the shop, move the root cursor and run a whole trade (row, quantity, yes)
 * while asserting the price shown. held and the price helpers read the bag lists and item tables
 * that a trade should change. Tests set gold themselves or read it first, then compare the bag and
 * gold against those values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The shop and the chest of scene 46 (script command 40), through the real MIDlet and
 * its keys: buying with and without enough gold, selling, opening the chest once, leaving the
 * shop.
 *
 * Scene 46 (src/main/data/MakeData.java): NPC 3 = shopkeeper at (40, 264) selling 药水, 魔法水,
 * 木剑, 布衣 (global ids 0, 1, then equipment 0 and 2); NPC 4 = chest (type 65) at (40, 328)
 * holding 大药水 x2, 皮帽 (equipment 4) x1 and 100 gold; variable 30 marks it opened. Shop
 * dialog: root kind 24 (counter 18: 0 buy, 1 sell, 2 leave) with children 0 = buy list (kind 25)
 * and 1 = sell list (kind 26), both on counter 17; their children: 0 = quantity picker (counter
 * 29), 1 = yes/no (counter 23, 0 = yes), and on the buy list 2 = timed message with the
 * purchase offer.
 */
public class ShopTest {

    private static final int SHOPKEEPER = 3;
    private static final int CHEST = 4;
    private static final int VAR_CHEST_OPENED = 30;
    private static final int T_CHEST_EMPTY = 7;
    private static final int VILLAGE = 46;
    private static final int HOUSE = 47;
    /** Item types (PoolNode.flag): 1 items, 2 equipment, 3 gold. */
    private static final int ITEM = 1;
    private static final int GEAR = 2;
    private static final int GOLD = 3;
    private static final int POTION = 0;
    private static final int ETHER = 1;
    private static final int BIG_POTION = 3;
    private static final int WOODEN_SWORD = 0;
    private static final int CLOTHES = 2;
    private static final int CAP = 4;
    /** Root entries. */
    private static final int BUY = 0;
    private static final int SELL = 1;
    private static final int LEAVE = 2;
    /** "not enough gold", and the purchase offered with it: item 6, the 5000-gold pack. */
    private static final int NO_GOLD = 904;
    private static final int GOLD_PACK = 6;

    /**
     * Static, so it survives JUnit's new instance for each test; the game starts only once.
     */
    private static boolean started;

    @Before
    public void onTheField() {
        if (!started) {
            started = true;
            GameHarness.newGame();
        }
        // A test that failed inside a dialog leaves it open: back out of it.
        for (int i = 0; i < 20 && GameCanvas.phase == 11 && GameCanvas.subState != 0; i++) {
            Actor dialog = GameCanvas.activeDialog;
            boolean advance = GameCanvas.subState == 1 || (dialog != null && dialog.kind == 31);
            GameHarness.press(advance ? GameHarness.FIRE : GameHarness.SOFT_RIGHT);
        }
        GameHarness.waitForIdleField();
    }

    // ---------------------------------------------------------------- helpers

    private static Unit leader() {
        return GameCanvas.partyMembers[0];
    }

    /** Puts the leader at x, y and presses fire (talks to whoever stands next to him). */
    private static void talkFrom(int x, int y) {
        leader().setPosition(x, y);
        // Two frames let the new position take effect before fire looks for someone to talk to.
        GameHarness.frames(2);
        GameHarness.press(GameHarness.FIRE);
    }

    /** Talks to the shopkeeper from his right and waits for the shop's root menu. */
    private static Actor openShop() {
        talkFrom(54, 268);
        waitForDialog(24);
        return GameCanvas.activeDialog;
    }

    private static void waitForDialog(final int kind) {
        // A dialog counts as open once subState is 5 and the active dialog has the wanted kind; it
        // times out after 5 seconds.
        GameHarness.waitFor("dialog kind " + kind, 5000, new GameHarness.Condition() {
            public boolean holds() {
                Actor dialog = GameCanvas.activeDialog;
                return GameCanvas.subState == 5 && dialog != null && dialog.kind == kind;
            }
        });
    }

    private static void waitForFocus(final String what, final Actor widget) {
        GameHarness.waitFor(what + " has the focus", 5000, new GameHarness.Condition() {
            public boolean holds() {
                // Polls the widget's focus flag; widget is final so the anonymous class can read
                // it.
                return widget.isActive;
            }
        });
    }

    private static void waitForTheField() {
        GameHarness.waitFor("the field", 5000, new GameHarness.Condition() {
            public boolean holds() {
                // The field is back when subState is 0 and no dialog remains.
                return GameCanvas.subState == 0 && GameCanvas.activeDialog == null;
            }
        });
    }

    /** Moves the root's cursor to the entry with down presses (it wraps), then presses fire. */
    private static void choose(int entry) {
        // There are three entries and the cursor wraps, so three presses reach any of them; from
        // 0, LEAVE (2) takes two. The assert catches a cursor that never arrives.
        for (int i = 0; i < 3 && GameCanvas.counterValues[18] != entry; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        assertEquals(entry, GameCanvas.counterValues[18]);
        GameHarness.press(GameHarness.FIRE);
    }

    /** Answers the open yes/no question with yes. */
    private static void answerYes(Actor question) {
        waitForFocus("the yes/no question", question);
        // Counter 23 is 0 for yes; one left press moves it from no to yes.
        if (GameCanvas.counterValues[23] != 0) {
            GameHarness.press(GameHarness.LEFT);
        }
        assertEquals("yes is chosen", 0, GameCanvas.counterValues[23]);
        GameHarness.press(GameHarness.FIRE);
    }

    /** Confirms the list's row, picks the quantity with up presses and answers yes. */
    private static void trade(Actor list, int quantity, int unitPrice) {
        // Fire on the row opens the picker at one, showing the unit price; each up press adds one,
        // so quantity 2 at 20 takes one press and shows 40. Fire then asks yes/no, and the list
        // regains the focus when the trade is done.
        GameHarness.press(GameHarness.FIRE);
        Actor picker = list.children[0];
        waitForFocus("the quantity picker", picker);
        assertEquals("one at first", 1, GameCanvas.counterValues[29]);
        assertEquals("the price of one", unitPrice, GameCanvas.costAmount);
        for (int q = 1; q < quantity; q++) {
            GameHarness.press(GameHarness.UP);
        }
        assertEquals(quantity, GameCanvas.counterValues[29]);
        assertEquals("the price follows the quantity", quantity * unitPrice, GameCanvas.costAmount);
        GameHarness.press(GameHarness.FIRE);
        answerYes(list.children[1]);
        waitForFocus("the list", list);
    }

    private static int held(int type, int key) {
        // Any type other than ITEM reads the equipment list; an item not held gives 0.
        PoolNode head = type == ITEM ? GameCanvas.inventoryList : GameCanvas.equipmentList;
        for (PoolNode node = head.next; node != null; node = node.next) {
            if (node.key == key) {
                return node.value;
            }
        }
        return 0;
    }

    private static int size(PoolNode head) {
        // Subtracts the sentinel head from the node count.
        return head.size() - 1;
    }

    private static int buyPrice(int type, int key) {
        // Items keep their buy price in column 0 of itemTable, equipment in column 9 of
        // equipTable.
        return type == ITEM ? GameCanvas.itemTable[key][0] : GameCanvas.equipTable[key][9];
    }

    private static int sellPrice(int type, int key) {
        // Sell prices sit in the next column: 1 for items, 10 for equipment.
        return type == ITEM ? GameCanvas.itemTable[key][1] : GameCanvas.equipTable[key][10];
    }

    /** Leaves the open shop by its "leave" entry (from the root). */
    private static void leave(Actor root) {
        waitForFocus("the shop menu", root);
        choose(LEAVE);
        waitForTheField();
    }

    // ---------------------------------------------------------------- buying

    @Test
    public void theBuyListShowsTheShopkeepersGoodsAndBuyingTakesThePriceAndAddsThem() {
        // Fixed gold makes the totals exact: two potions at 20 leave 960, then a sword at 50
        // leaves 910.
        GameCanvas.gold = 1000;
        int potions = held(ITEM, POTION);
        int swords = held(GEAR, WOODEN_SWORD);
        Actor root = openShop();
        choose(BUY);
        Actor list = root.children[0];
        assertEquals(25, list.kind);
        waitForFocus("the buy list", list);

        // The goods of the shopkeeper's list, in its order, each with its buy price.
        int[][] goods = {{ITEM, POTION}, {ITEM, ETHER}, {GEAR, WOODEN_SWORD}, {GEAR, CLOTHES}};
        assertEquals(goods.length, list.itemCount);
        // The buy list has no sentinel: listHead is already the first good, and the walk ends on
        // null after the fourth.
        PoolNode node = list.listHead;
        for (int[] good : goods) {
            assertEquals(good[0], node.flag);
            assertEquals(good[1], node.key);
            node = node.next;
        }
        assertNull(node);
        assertEquals(20, buyPrice(ITEM, POTION));
        assertEquals(50, buyPrice(GEAR, WOODEN_SWORD));
        assertSame("the cursor is on the first row", list.listHead, list.cursorNode);
        // lastResult shows how many of the row under the cursor are held, and it follows the
        // trade.
        assertEquals("the count held of the row under the cursor", potions, GameCanvas.lastResult);

        trade(list, 2, 20);
        assertEquals("two potions added", potions + 2, held(ITEM, POTION));
        assertEquals("their price taken", 960, GameCanvas.gold);
        assertEquals(potions + 2, GameCanvas.lastResult);

        // Equipment is priced from its own table and goes to the equipment bag.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.DOWN);
        assertEquals(2, GameCanvas.counterValues[17]);
        assertEquals(WOODEN_SWORD, list.cursorNode.key);
        assertEquals(GEAR, list.cursorNode.flag);
        trade(list, 1, 50);
        assertEquals(swords + 1, held(GEAR, WOODEN_SWORD));
        assertEquals(910, GameCanvas.gold);

        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertFalse("the back key closes the list", list.isOpen);
        leave(root);
    }

    @Test
    public void withoutEnoughGoldTheGoldPackIsOfferedButItsSmsFailsAndNothingChanges() {
        // 10 gold is below the potion's price of 20, so buying one must fail.
        GameCanvas.gold = 10;
        int potions = held(ITEM, POTION);
        Actor root = openShop();
        choose(BUY);
        Actor list = root.children[0];
        waitForFocus("the buy list", list);
        GameHarness.press(GameHarness.FIRE);                  // 药水, 20 gold
        waitForFocus("the quantity picker", list.children[0]);
        GameHarness.press(GameHarness.FIRE);                  // one
        answerYes(list.children[1]);

        // Child 2 of the buy list is the timed message; its followUp names the purchase to offer
        // next.
        final Actor message = list.children[2];
        GameHarness.waitFor("the message", 2000, new GameHarness.Condition() {
            public boolean holds() {
                return message.isOpen;
            }
        });
        assertEquals("\"not enough gold\"", NO_GOLD, GameCanvas.messageId);
        assertEquals("金钱不足", GameCanvas.messageTexts[NO_GOLD]);
        assertEquals("with the gold pack to follow", GOLD_PACK, message.followUp);
        assertEquals(10, GameCanvas.gold);
        assertEquals(potions, held(ITEM, POTION));

        // Fire moves the message on to its child, the purchase panel, with text id 1018 + 6 =
        // 1024.
        GameHarness.press(GameHarness.FIRE);
        final Actor offer = message.children[0];
        assertEquals(36, offer.kind);
        waitForFocus("the purchase offer", offer);
        assertEquals(1018 + GOLD_PACK, offer.textId);
        assertEquals(GOLD_PACK, GameCanvas.purchaseItem);
        assertEquals(0, GameCanvas.purchaseState);

        GameHarness.press(GameHarness.SOFT_LEFT);             // 点播
        assertEquals("the confirm page", 1, GameCanvas.purchaseState);
        GameHarness.press(GameHarness.SOFT_LEFT);             // 发送
        GameHarness.waitFor("the sending to fail", 5000, new GameHarness.Condition() {
            public boolean holds() {
                return GameCanvas.purchaseState == 6;
            }
        });
        // One back press closes both the failed panel and the message and returns the focus to the
        // buy list.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        waitForFocus("the buy list", list);
        assertFalse(offer.isOpen);
        assertFalse(message.isOpen);
        assertEquals("unpaid: no 5000 gold", 10, GameCanvas.gold);
        assertEquals("nothing bought", potions, held(ITEM, POTION));

        // This press closes the buy list, so leave starts from the root.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        leave(root);
    }

    // ---------------------------------------------------------------- selling

    @Test
    public void theSellListShowsTheBagAndSellingRemovesTheItemAndPaysItsSellPrice() {
        GameCanvas.gold = 1000;
        Actor root = openShop();
        choose(BUY);
        Actor buyList = root.children[0];
        waitForFocus("the buy list", buyList);
        GameHarness.press(GameHarness.DOWN);                  // 魔法水
        // Buys two ethers at 40 each, so at least two are held for selling below.
        trade(buyList, 2, 40);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        waitForFocus("the shop menu", root);
        int ethers = held(ITEM, ETHER);
        int gold = GameCanvas.gold;

        choose(SELL);
        Actor list = root.children[1];
        assertEquals(26, list.kind);
        waitForFocus("the sell list", list);
        // The bag: the items, then the equipment, each with its count.
        int rows = size(GameCanvas.inventoryList) + size(GameCanvas.equipmentList);
        assertEquals(rows, list.itemCount);
        int row = 0;
        int etherRow = -1;
        for (PoolNode head : new PoolNode[] {GameCanvas.inventoryList, GameCanvas.equipmentList}) {
            for (PoolNode node = head.next; node != null; node = node.next, row++) {
                // The sell list mirrors the bag row by row in the ownedItemKeys, ownedItemTypes
                // and ownedItemCounts arrays.
                assertEquals(node.key, GameCanvas.ownedItemKeys[row]);
                assertEquals(node.flag, GameCanvas.ownedItemTypes[row]);
                assertEquals(node.value, GameCanvas.ownedItemCounts[row]);
                if (node.flag == ITEM && node.key == ETHER) {
                    etherRow = row;
                }
            }
        }
        assertTrue(etherRow >= 0);
        assertEquals("sold for half the price", 20, sellPrice(ITEM, ETHER));

        // The cursor starts on row 0, so etherRow down presses reach the ether row.
        for (int i = 0; i < etherRow; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        assertEquals(etherRow, GameCanvas.counterValues[17]);
        trade(list, 1, 20);
        assertEquals("one taken out of the bag", ethers - 1, held(ITEM, ETHER));
        assertEquals("its sell price paid", gold + 20, GameCanvas.gold);
        // The row stays while ethers remain.
        assertEquals(rows, list.itemCount);

        // Selling all that is left removes the row.
        trade(list, ethers - 1, 20);
        assertEquals(0, held(ITEM, ETHER));
        assertEquals(gold + 20 * ethers, GameCanvas.gold);
        assertEquals("the row is gone", rows - 1, list.itemCount);
        for (int i = 0; i < list.itemCount; i++) {
            assertFalse(GameCanvas.ownedItemTypes[i] == ITEM && GameCanvas.ownedItemKeys[i] == ETHER);
        }

        GameHarness.press(GameHarness.SOFT_RIGHT);
        leave(root);
    }

    // ---------------------------------------------------------------- the chest

    @Test
    public void theChestShowsEachItemGivesThemAllAndStaysOpenEvenAfterTheSceneReloads() {
        // Clearing variable 30 makes the chest act as unopened, even if another run already opened
        // it.
        GameCanvas.flagTable[VAR_CHEST_OPENED] = 0;
        Unit chest = GameCanvas.actors[CHEST];
        assertEquals(65, chest.type);
        assertEquals("shut", 0, chest.sceneAction);
        int bigPotions = held(ITEM, BIG_POTION);
        int caps = held(GEAR, CAP);
        int gold = GameCanvas.gold;

        // (56, 330) stands beside the chest at (40, 328), so fire talks to it.
        talkFrom(56, 330);
        waitForDialog(31);
        assertEquals("the lid opens", 1, chest.sceneAction);
        // Everything is granted when the lid opens, before any page is read.
        assertEquals("everything is in the bag at once", bigPotions + 2, held(ITEM, BIG_POTION));
        assertEquals(caps + 1, held(GEAR, CAP));
        assertEquals(gold + 100, GameCanvas.gold);

        // One item a page: type, index within its table, count.
        int[][] pages = {{ITEM, BIG_POTION, 2}, {GEAR, CAP, 1}, {GOLD, -1, 100}};
        // Three pages, one per good; currentChoice advances with each fire.
        assertEquals(pages.length, GameCanvas.choiceLimit);
        for (int i = 0; i < pages.length; i++) {
            assertEquals(i, GameCanvas.currentChoice);
            assertEquals("page " + i + " type", pages[i][0], GameCanvas.optionTypes[i]);
            // The gold page has no item id to compare.
            if (pages[i][0] != GOLD) {
                assertEquals("page " + i + " item", pages[i][1], GameCanvas.optionIds[i]);
            }
            assertEquals("page " + i + " count", pages[i][2], GameCanvas.optionLevels[i]);
            assertEquals("the chest's page is shown", 31, GameCanvas.activeDialog.kind);
            GameHarness.press(GameHarness.FIRE);
        }
        waitForTheField();
        // Closing the last page sets variable 30, which makes the chest empty from now on.
        assertEquals(1, GameCanvas.flagTable[VAR_CHEST_OPENED]);

        // Opened once: it only says it is empty, and gives nothing more.
        talkFrom(56, 330);
        GameHarness.waitFor("the message", 5000, new GameHarness.Condition() {
            public boolean holds() {
                return GameCanvas.subState == 1 && GameCanvas.stageIndex == 0;
            }
        });
        // The second talk shows only the chest-empty text, at textBaseCount + 7.
        assertEquals(GameCanvas.messageTexts[GameCanvas.textBaseCount + T_CHEST_EMPTY],
                GameCanvas.messageTexts[GameCanvas.messageTextId]);
        // Two presses move the message on and close it.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        waitForTheField();
        assertEquals(bigPotions + 2, held(ITEM, BIG_POTION));
        assertEquals(caps + 1, held(GEAR, CAP));
        assertEquals(gold + 100, GameCanvas.gold);

        // Into the house and back: the village is loaded again and the chest is still open.
        leader().setPosition(168, 110);
        GameHarness.frames(2);
        GameHarness.hold(GameHarness.UP, 8);
        GameHarness.waitForScene(HOUSE);
        GameHarness.hold(GameHarness.DOWN, 12);
        GameHarness.waitForScene(VILLAGE);
        // Reads actors[CHEST] afresh instead of reusing chest, so it checks what the reloaded
        // scene put in that slot.
        assertEquals("still open", 1, GameCanvas.actors[CHEST].sceneAction);
    }

    // ---------------------------------------------------------------- leaving

    @Test
    public void leavingTheShopByItsEntryOrTheBackKeyReturnsToTheField() {
        int gold = GameCanvas.gold;
        Actor root = openShop();
        // The goods are in spareList while the shop is open and are released on leaving.
        assertTrue("the goods are listed", GameCanvas.spareList.next != null);
        leave(root);
        assertNull("the goods are let go", GameCanvas.spareList.next);
        assertEquals(gold, GameCanvas.gold);

        // The second opening leaves by the back key instead of the leave entry.
        openShop();
        GameHarness.press(GameHarness.SOFT_RIGHT);
        waitForTheField();
        assertNull(GameCanvas.spareList.next);

        // A shopkeeper with one good lets it go too.
        Unit shopkeeper = GameCanvas.actors[SHOPKEEPER];
        int goods = shopkeeper.pairCount;
        // One good only; restored in finally so later tests see the full list even if this part
        // fails.
        shopkeeper.pairCount = 1;
        try {
            leave(openShop());
        } finally {
            shopkeeper.pairCount = goods;
        }
        assertNull("the one good is let go", GameCanvas.spareList.next);
        assertEquals("no frame failed", "", GameCanvas.errorMessage);

        // The player walks again.
        assertSame(leader(), GameCanvas.controlActor);
        int x = leader().posX;
        GameHarness.hold(GameHarness.RIGHT, 3);
        assertTrue("walked right", leader().posX > x);
    }
}
