/*
 * Drives the running game through its keys to check three things: SMS purchases are never granted
 * when the send fails, saving writes slot summaries and the flag table into the "RPG2" record
 * store, and loading from the title restores the saved state. The tests run in name order and
 * share one game, which onTheField starts on its first call; each test then brings itself to the
 * idle field. Stored records are read back with readInt. snapshot turns the restorable state into
 * one string, so the state before saving and after loading can be compared by plain equality.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * SMS purchases stay unpaid, saving (behind purchase 1), loading from the title, through
 * the real MIDlet and its keys.
 *
 * The MIDlet starts once for the class and plays one game: the purchase tests run first on an
 * unpaid game, then a test grants purchase 1 by its own call (flagTable[1] = 1) and saves, then the
 * title loads that save. Every test brings the game to where it starts on its own.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

    private static final int VILLAGE = 46;
    private static final int HOUSE = 47;

    /** Counter slot of the SMS product (the menus' counter slots are GameHarness's). */
    private static final int PRODUCT_CURSOR = 31;

    /** Purchase panel states: offer, confirm, failed. */
    private static final int OFFER = 0;
    private static final int CONFIRM = 1;
    private static final int FAILED = 6;

    /** A script variable of no scene (saved in the slot as an int). */
    private static final int SOME_VAR = 100;

    /**
     * Static so it survives across test instances, since JUnit builds a new instance for each
     * test; this is what makes the new game start only once for the class.
     */
    private static boolean gameStarted;

    // ---------------------------------------------------------------- purchases stay unpaid

    @Test
    public void a_newGameGrantsNoPurchase() {
        onTheField();
        // flagTable slots 0 to 8 hold the purchase state; a fresh game has factors of 1 in slots 0
        // and 4, a cap of 20 in slot 3 and zero elsewhere.
        assertEquals("experience factor x1", 1, GameCanvas.flagTable[0]);
        assertEquals("save not bought", 0, GameCanvas.flagTable[1]);
        assertEquals("menus not bought", 0, GameCanvas.flagTable[2]);
        assertEquals("level cap 20", 20, GameCanvas.flagTable[3]);
        assertEquals("gold factor x1", 1, GameCanvas.flagTable[4]);
        for (int k = 5; k <= 8; k++) {
            assertEquals("purchase " + k, 0, GameCanvas.flagTable[k]);
        }
        // findItem starts at head.next, treating the list head as a sentinel, so effectItems must
        // exist even when it holds no items.
        assertNull("no item 11", findItem(GameCanvas.effectItems, 11));
        assertNull("no item 12", findItem(GameCanvas.effectItems, 12));
        // Summing the five purchase slots read from record 1 makes any single nonzero one fail the
        // check.
        int[] stored = storedGameVars();
        assertEquals("record 1 holds no purchase either", 0, stored[1] + stored[2] + stored[5] + stored[7] + stored[8]);
    }

    @Test
    public void b_unpaidSaveEntryOffersPurchaseOneWhoseSmsFailsAndGrantsNothing() throws Exception {
        onTheField();
        // Forces the unpaid state, so the save entry opens the purchase panel instead of the
        // slots.
        GameCanvas.flagTable[1] = 0;
        int gold = GameCanvas.gold;
        Actor system = GameHarness.openSystemPage();
        GameHarness.chooseSystemEntry(GameHarness.ENTRY_SAVE);

        // On the system page, child 0 is the slot list (kind 4) and child 2 is the purchase panel
        // (kind 36); with purchase 1 unpaid, only the panel takes the focus.
        Actor save = system.children[0];
        Actor offer = system.children[2];
        assertEquals(4, save.kind);
        assertFalse("no save slots", save.isActive || save.isOpen);
        assertEquals("the purchase panel (kind 36)", 36, offer.kind);
        assertTrue("has the focus", offer.isActive && offer.isOpen);
        assertEquals("offers purchase 1 (text 1019)", 1019, offer.textId);
        assertEquals(1, GameCanvas.purchaseItem);

        buyAndFail(offer);
        assertEquals("nothing granted", 0, GameCanvas.flagTable[1]);
        assertEquals(gold, GameCanvas.gold);
        // Checking record 1 as well shows that the failed send wrote nothing to the store, not
        // just nothing to memory.
        assertEquals("record 1: still unpaid", 0, storedGameVars()[1]);

        // Backing out of the failed panel resets purchaseState to OFFER, which the next buyAndFail
        // call asserts on entry.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertFalse("back leaves the panel", offer.isActive || offer.isOpen);
        assertTrue("the system page has the focus again", system.isActive);
        assertEquals(OFFER, GameCanvas.purchaseState);
        GameHarness.closeMenus();
    }

    @Test
    public void c_fieldShopListsTheProductsAndEachSmsFails() throws Exception {
        onTheField();
        // A script turns the field shop on (flagTable[188] = 1): not a purchase.
        GameCanvas.flagTable[188] = 1;
        // Copies the first 16 flags, the range record 1 stores, so the end of the test can compare
        // both memory and the stored record against them.
        int[] before = Arrays.copyOf(GameCanvas.flagTable, 16);
        int gold = GameCanvas.gold;
        GameHarness.press(GameHarness.SOFT_RIGHT);
        Actor shop = GameCanvas.activeDialog;
        assertNotNull("the right soft key opens the shop", shop);
        assertEquals("kind 35", 35, shop.kind);
        assertEquals("seven products", 7, shop.itemCount);
        // Seven product ids, 1018 to 1024; descriptions sit 9 later (1027 to 1033) and panel texts
        // 18 later (1036 to 1042).
        for (int id = 1018; id <= 1024; id++) {
            assertNotNull("product name " + id, GameCanvas.messageTexts[id]);
            assertNotNull("product description " + (id + 9), GameCanvas.messageTexts[id + 9]);
            assertNotNull("panel text " + (id + 18), GameCanvas.messageTexts[id + 18]);
        }
        for (int id : new int[] {1051, 1052, 1053, 1063, 1115, 1116}) {
            assertNotNull("panel text " + id, GameCanvas.messageTexts[id]);
        }

        // Product 0 (experience x2), then product 6 (5000 gold, repeatable) by wrapping up.
        Actor panel = shop.children[0];
        // Fire on the first row opens child 0 as the panel for product 0, whose text id is 1018
        // plus the product index.
        GameHarness.press(GameHarness.FIRE);
        assertTrue(panel.isActive);
        assertEquals(1018, panel.textId);
        buyAndFail(panel);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue("back in the shop list", shop.isActive && !panel.isOpen);

        // From cursor 0, up wraps to 6, so the panel shows 1018 + 6 = 1024 and purchaseItem
        // becomes 6.
        GameHarness.press(GameHarness.UP);
        assertEquals("up from the first product wraps to the last", 6, GameCanvas.counterValues[PRODUCT_CURSOR]);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(1024, panel.textId);
        assertEquals(6, GameCanvas.purchaseItem);
        buyAndFail(panel);
        GameHarness.press(GameHarness.SOFT_RIGHT);

        // The second right press closes the shop itself; waiting for the idle field lets the
        // dialog clear before activeDialog is checked.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForIdleField();
        assertNull("back closes the shop", GameCanvas.activeDialog);
        assertEquals("no purchase granted", Arrays.toString(before),
                Arrays.toString(Arrays.copyOf(GameCanvas.flagTable, 16)));
        assertEquals("no gold granted", gold, GameCanvas.gold);
        // Both sides are 16 ints rendered by Arrays.toString, so equal strings mean every stored
        // flag matches the copy taken before.
        assertEquals("record 1 unchanged", Arrays.toString(before), Arrays.toString(storedGameVars()));
        // Turns the field shop off again, so later tests start on the field without it.
        GameCanvas.flagTable[188] = 0;
    }

    // ---------------------------------------------------------------- save

    @Test
    public void d_savingIntoASlotShowsItsSummaryAndWritesTheRecordStore() throws Exception {
        onTheField();
        // Saving in the house makes the summary's scene HOUSE (47), which differs from the village
        // where the game starts.
        enterTheHouse();
        // With purchase 1 granted, the save entry opens the slot list instead of the purchase
        // panel.
        GameCanvas.flagTable[1] = 1; // purchase 1, granted by the test itself
        Actor system = GameHarness.openSystemPage();
        GameHarness.chooseSystemEntry(GameHarness.ENTRY_SAVE);
        Actor save = system.children[0];
        assertEquals(4, save.kind);
        assertTrue("the save slots open", save.isActive);
        // Index 0 of a slot summary is its save count; it is read first so the increment by this
        // save can be checked.
        int count = GameCanvas.slotSummaries[0][0];

        saveIntoSlot(save, 0);
        assertFalse("the slots close after saving", save.isActive || save.isOpen);
        assertEquals("save count", count + 1, GameCanvas.slotSummaries[0][0]);
        assertEquals("scene", HOUSE, GameCanvas.slotSummaries[0][4]);
        assertEquals("first member (leader)", 0, GameCanvas.slotSummaries[0][1]);

        // The slot list shows it.
        GameHarness.chooseSystemEntry(GameHarness.ENTRY_SAVE);
        assertTrue(save.isActive);
        // Three frames draw the slot list; an empty errorMessage means none of them failed.
        GameHarness.frames(3);
        assertEquals("no frame failed drawing the slots", "", GameCanvas.errorMessage);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue(system.isActive);
        GameHarness.closeMenus();

        // Record store "RPG2": record 1 = summaries + flagTable, record 2 = slot 0.
        RecordStore store = RecordStore.openRecordStore("RPG2", false);
        try {
            // Record 1 holds three 36-byte slot summaries (9 ints each, so slot 1 starts at byte
            // 36), then flagTable from byte 108 in 4-byte ints; summary field k of slot 0 is at
            // 4k, so the scene (field 4) is at 16 and flagTable[1] at 112.
            assertEquals("record 1 + 3 slots", 4, store.getNumRecords());
            byte[] r1 = store.getRecord(1);
            assertEquals("slot 0 save count", count + 1, readInt(r1, 0));
            assertEquals("slot 0 member", 0, readInt(r1, 4));
            assertEquals("slot 0 scene", HOUSE, readInt(r1, 16));
            assertEquals("slot 1 empty", 0, readInt(r1, 36));
            assertEquals("flagTable[1] = purchase 1", 1, readInt(r1, 108 + 4));
            byte[] slot = store.getRecord(2);
            // The slot record stores the scene in its first byte; HOUSE (47) fits in a signed
            // byte, so the comparison holds.
            assertEquals("slot record begins with the scene", HOUSE, slot[0]);
            // Slot 1's record (record 3) must still be zero here because test e, which saves into
            // slot 1, runs after this one in name order.
            assertEquals("slot 1's record is still zero", 0, store.getRecord(3)[0] + readInt(store.getRecord(3), 1));
        } finally {
            store.closeRecordStore();
        }
    }

    // ---------------------------------------------------------------- load

    @Test
    public void e_loadFromTheTitleRestoresTheSavedGameAndAnEmptySlotCannotBeLoaded() throws Exception {
        onTheField();
        enterTheHouse();
        // Purchase 1 must be granted again, or the save entry would open the purchase panel.
        GameCanvas.flagTable[1] = 1; // purchase 1, granted by the test itself
        // The state to save: a place, gold, a variable and three more potions.
        leader().setPosition(100, 200);
        GameHarness.frames(2);
        GameCanvas.gold = 1234;
        // Variable 100 lies inside the 16 to 189 range that snapshot copies, so the comparison
        // covers it.
        GameCanvas.flagTable[SOME_VAR] = 300;
        addItem(0, 1, 3);
        // Taken after every change and before saving, so this string is exactly what slot 1 should
        // bring back.
        String saved = snapshot();
        int savedCount = GameCanvas.slotSummaries[1][0];
        Actor system = GameHarness.openSystemPage();
        GameHarness.chooseSystemEntry(GameHarness.ENTRY_SAVE);
        saveIntoSlot(system.children[0], 1);
        assertEquals(savedCount + 1, GameCanvas.slotSummaries[1][0]);

        // Play on: back to the village, spend, change the variable; then quit to the title.
        assertTrue("back on the system page", system.isActive);
        GameHarness.closeMenus();
        GameHarness.hold(GameHarness.DOWN, 14);
        GameCanvas.gold = 5;
        GameCanvas.flagTable[SOME_VAR] = 3;
        // Guards the final comparison: if the state had not changed since saving, equality after
        // loading would prove nothing.
        assertFalse("the game moved on", saved.equals(snapshot()));
        system = GameHarness.openSystemPage();
        GameHarness.chooseSystemEntry(GameHarness.ENTRY_TITLE);
        GameHarness.toTitleMenu();

        // The load entry: slot 2 is empty and is refused, slot 1 loads.
        GameHarness.chooseTitleEntry(GameHarness.TITLE_LOAD);
        Actor load = GameCanvas.menuActor.child(0);
        assertEquals("the load slots (kind 3)", 3, load.kind);
        assertEquals(HOUSE, GameCanvas.slotSummaries[1][4]);
        // Moves the load cursor down until it rests on slot 2.
        while (GameCanvas.counterValues[GameHarness.SLOT_CURSOR] != 2) {
            GameHarness.press(GameHarness.DOWN);
        }
        // A save count of 0 is what marks a slot as empty.
        assertEquals("slot 2 is empty", 0, GameCanvas.slotSummaries[2][0]);
        GameHarness.press(GameHarness.FIRE);
        assertEquals("an empty slot only says so (939)", 939, GameCanvas.messageId);
        assertFalse("no load question", load.children[0].isOpen);
        // The second fire dismisses the message; phase stays at 7 instead of moving to 11, the
        // field phase the load later waits for.
        GameHarness.press(GameHarness.FIRE);
        assertEquals("nothing loaded", 7, GameCanvas.phase);
        assertTrue(load.isActive);

        GameHarness.chooseSlotAndConfirm(load, 1);
        // The loaded game is ready once the field phase (11) is idle (subState 0) and someone is
        // being controlled; loading can take up to 30 seconds.
        GameHarness.waitFor("the loaded game on the field", 30000, new GameHarness.Condition() {
            public boolean holds() {
                return GameCanvas.phase == 11 && GameCanvas.subState == 0 && GameCanvas.controlActor != null;
            }
        });
        GameHarness.frames(2);
        assertEquals("scene, position, party, inventory, gold and variables as saved", saved, snapshot());
        assertSame("the player steers the leader", leader(), GameCanvas.controlActor);
        // flagTable[1] lies outside snapshot's 16 to 189 range, so it is checked on its own.
        assertEquals("purchase state stays", 1, GameCanvas.flagTable[1]);

        // The field goes on from there.
        GameHarness.hold(GameHarness.RIGHT, 4);
        // Four frames held right move the leader past the saved x of 100, while the scene stays
        // the house.
        assertTrue("walks on", leader().posX > 100);
        assertEquals(HOUSE, GameCanvas.focusIndex);
        assertEquals("no frame failed", "", GameCanvas.errorMessage);
    }

    /** Scene, leader's place, party, the four item lists, gold and script variables. */
    private static String snapshot() {
        // Only flags 16 to 189 go in, leaving out the 16 purchase slots; all six party members are
        // read, so each must be non-null.
        StringBuilder s = new StringBuilder();
        s.append("scene ").append(GameCanvas.focusIndex);
        s.append(" at ").append(leader().posX).append(',').append(leader().posY);
        s.append(" gold ").append(GameCanvas.gold);
        s.append("\nvars ").append(Arrays.toString(Arrays.copyOfRange(GameCanvas.flagTable, 16, 190)));
        for (int i = 0; i < 6; i++) {
            Unit m = GameCanvas.partyMembers[i];
            s.append("\nmember ").append(i).append(" kind ").append(m.sceneAction);
            s.append(" stats ").append(Arrays.toString(m.stats));
            s.append(" attrs ").append(Arrays.toString(m.attributes));
            s.append(" skills ").append(list(m.skillList));
        }
        s.append("\nitems ").append(list(GameCanvas.inventoryList)).append(list(GameCanvas.equipmentList))
                .append(list(GameCanvas.specialItemList)).append(list(GameCanvas.effectItems));
        return s.toString();
    }

    /**
     * The head is a sentinel and is skipped; each item prints as key x value, and a null head
     * gives "[]".
     */
    private static String list(PoolNode head) {
        StringBuilder s = new StringBuilder("[");
        for (PoolNode node = head == null ? null : head.next; node != null; node = node.next) {
            s.append(node.key).append('x').append(node.value).append(' ');
        }
        return s.append(']').toString();
    }

    /**
     * getDeclaredMethod finds GameCanvas's static addItem whatever its access, setAccessible lets
     * the call through, and invoke takes a null target because the method is static.
     */
    private static void addItem(int id, int type, int count) throws Exception {
        Method add = GameCanvas.class.getDeclaredMethod("addItem", int.class, int.class, int.class);
        add.setAccessible(true);
        add.invoke(null, id, type, count);
    }

    // ---------------------------------------------------------------- helpers: game

    /** Brings the game to the idle field: a new game from the title the first time. */
    private static void onTheField() {
        // Only the first call starts a new game, through title entry 0, waiting up to 30 seconds
        // for the field phase; later calls only close menus and wait for the idle field.
        if (!gameStarted) {
            gameStarted = true;
            GameHarness.toTitleMenu();
            GameHarness.chooseTitleEntry(0);
            GameHarness.waitForPhase(11, 30000);
        }
        GameHarness.closeMenus();
        GameHarness.waitForIdleField();
    }

    private static Unit leader() {
        return GameCanvas.partyMembers[0];
    }

    /** Walks the leader through the village's door into the house (scene 47). */
    private static void enterTheHouse() {
        // Test e runs after d, which ends in the house, so this early return skips the walk there.
        if (GameCanvas.focusIndex == HOUSE) {
            return;
        }
        // Places the leader just below the village door; holding up for eight frames walks him
        // through it.
        leader().setPosition(168, 110);
        GameHarness.frames(2);
        GameHarness.hold(GameHarness.UP, 8);
        GameHarness.waitFor("the house", 10000, new GameHarness.Condition() {
            public boolean holds() {
                return GameCanvas.focusIndex == HOUSE && GameCanvas.phase == 11 && GameCanvas.subState == 0
                        && GameCanvas.controlActor != null;
            }
        });
        GameHarness.frames(2);
    }

    private static void saveIntoSlot(Actor save, int slot) {
        GameHarness.chooseSlotAndConfirm(save, slot);
        // Two frames let the save finish and the menus settle before the caller asserts.
        GameHarness.frames(2);
    }

    /** Confirms the purchase panel twice; the SMS send fails and the panel ends on "failed". */
    private static void buyAndFail(Actor panel) {
        // The panel must start on the offer page, the state the right soft key leaves behind.
        assertEquals(OFFER, GameCanvas.purchaseState);
        GameHarness.frames(2);
        assertEquals("the offer draws", "", GameCanvas.errorMessage);
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertEquals("asks to confirm", CONFIRM, GameCanvas.purchaseState);
        GameHarness.press(GameHarness.SOFT_LEFT);
        // Waits for any state from 5 up as the end of the send, then requires exactly FAILED; the
        // message carries smsErrorText to show why.
        GameHarness.waitFor("the send to end", 5000, new GameHarness.Condition() {
            public boolean holds() {
                return GameCanvas.purchaseState >= 5;
            }
        });
        assertEquals("the SMS could not be sent: " + GameCanvas.smsErrorText, FAILED, GameCanvas.purchaseState);
        GameHarness.frames(2);
        assertNotNull("text 1053 (failed)", GameCanvas.messageTexts[1053]);
        assertTrue("the panel stays on failed", panel.isActive);
    }

    private static PoolNode findItem(PoolNode head, int id) {
        // head must be non-null; its own key is never compared.
        for (PoolNode node = head.next; node != null; node = node.next) {
            if (node.key == id) {
                return node;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- helpers: record store

    /** flagTable[0..15] as record 1 of "RPG2" holds them. */
    private static int[] storedGameVars() {
        // Any failure to open or read the store becomes an AssertionError naming the store, so a
        // test fails instead of erroring out.
        try {
            RecordStore store = RecordStore.openRecordStore("RPG2", false);
            try {
                byte[] r1 = store.getRecord(1);
                int[] vars = new int[16];
                for (int i = 0; i < 16; i++) {
                    // Flag i sits at byte 108 + 4i, after the three 36-byte slot summaries.
                    vars[i] = readInt(r1, 108 + 4 * i);
                }
                return vars;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            throw new AssertionError("record store RPG2: " + e);
        }
    }

    private static int readInt(byte[] b, int off) {
        // Big-endian: the first byte is not masked, so its sign lands in the top byte, while the
        // other three are masked to stop sign extension; bytes 0, 0, 0, 47 give 47.
        return (b[off] << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }
}
