/*
 * Drives the running MIDlet with GameHarness key presses and checks the field menus by reading
 * GameCanvas's shared static state: the counterValues cursors, the activeDialog actor tree, the
 * inventory lists and the member stats. Each test starts on the idle field through onTheField.
 * Pages are reached as children of the pause actor, and their lists and questions as children of
 * the page. Game state carries from test to test within one game: the potions taken in the items
 * test and the equipment moved in the equipment test stay that way. The z test leaves the game on
 * the title, so the run order set by the method names matters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The field menus (pause-menu root kind 5 with its pages 6..11, the quest journal kind
 * 27), through the real MIDlet and its keys.
 *
 * Data (src/main/data/MakeData.java): a new game's scene-46 setup gives once (var 24) member 1
 * (苏雨) to the party list (not the active party), equipment 0 (木剑), 2 (布衣) and 6 (木杖, 苏雨 only), field item 0
 * (旧地图), key item 0, skills (林风 0 重击 and 7 疾风斩, 苏雨 1 治疗术) and the quest log entries
 * 0, 1, 2 (texts 714..716); the villager gives 3
 * potions. Growth table T1 level 1: 林风 HP 60 MP 10 attack 12 magic 4 defence 8; 苏雨 HP 45 MP 30
 * attack 6 magic 12 defence 5.
 *
 * The tests run in name order; the last one goes back to the title, and the next @Before starts a
 * new game again.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /** Counter slots: pause tab, status member, item category, item list / member picker, yes/no, system entry. */
    private static final int TAB = 1;
    /**
     * The values below index GameCanvas.counterValues, where each menu keeps its cursor.
     */
    private static final int STATUS_MEMBER = 2;
    private static final int CATEGORY = 6;
    private static final int SYSTEM_ENTRY = 8;
    private static final int ITEM_CURSOR = 26;
    private static final int YES_NO = 23;
    private static final int PARTY_ROW = 7;
    private static final int QUEST_TAB = 12;
    private static final int QUEST_PAGE = 13;
    private static final int SKILLS_MEMBER = 28;

    /** Pause tabs and the page kind each one shows. */
    private static final int[] PAGE_OF_TAB = {6, 7, 8, 11, 9, 10};
    /**
     * Indices into PAGE_OF_TAB: for example, tab 3 shows page kind 11 and tab 4 shows page kind 9.
     */
    private static final int STATUS_TAB = 0;
    private static final int SKILLS_TAB = 2;
    private static final int ITEMS_TAB = 3;
    private static final int PARTY_TAB = 4;
    private static final int SYSTEM_TAB = 5;

    /** System entries. */
    private static final int ENTRY_SAVE = 1;
    private static final int ENTRY_MUSIC = 2;
    private static final int ENTRY_TITLE = 4;
    private static final int ENTRY_QUIT = 5;

    /** Script variables of scene 46: got the potions; the new-game gifts were given. */
    private static final int VAR_TALKED = 20;
    /**
     * Indices into GameCanvas.flagTable; onTheField waits for VAR_STARTED to be 1, so the gifts
     * are in the lists before any test reads them.
     */
    private static final int VAR_STARTED = 24;
    private static final int POTION = 0;

    // ---------------------------------------------------------------- set-up

    /** Brings the game to the idle field of a new game (starts one when the game is elsewhere). */
    @Before
    public void onTheField() {
        // Any phase other than the field (for example the title left behind by the z test) starts
        // a new game from the title's first entry.
        GameHarness.start();
        if (GameCanvas.phase != 11) {
            GameHarness.toTitleMenu();
            GameHarness.chooseTitleEntry(0);
            GameHarness.waitForPhase(11, 30000);
        }
        // Backs out of up to ten open dialogs that an earlier failed test may have left on the
        // field.
        for (int i = 0; i < 10 && GameCanvas.phase == 11 && GameCanvas.activeDialog != null; i++) {
            GameHarness.press(GameHarness.SOFT_RIGHT);
        }
        GameHarness.waitFor("the idle field of a new game", 20000, new GameHarness.Condition() {
            public boolean holds() {
                return GameCanvas.phase == 11 && GameCanvas.subState == 0 && GameCanvas.controlActor != null
                        && GameCanvas.flagTable[VAR_STARTED] == 1;
            }
        });
        // Two more frames let the field settle before the first key press.
        GameHarness.frames(2);
    }

    private static Unit member(int i) {
        // partyMembers is indexed by member id; the pages map a cursor row to an id through
        // activeIndices.
        return GameCanvas.partyMembers[i];
    }

    private static Actor openPause() {
        // The assertions read activeDialog right after the key press, which works because press
        // has already let two frames pass.
        GameHarness.press(GameHarness.SOFT_LEFT);
        Actor pause = GameCanvas.activeDialog;
        assertNotNull("the left soft key opens the pause menu", pause);
        assertEquals(5, pause.kind);
        return pause;
    }

    /** Opens the pause menu, goes to the tab and gives its page the focus. */
    private static Actor openPage(int tab) {
        Actor pause = openPause();
        // The tabs wrap at six, so six right presses always reach the tab, and the loop stops
        // early once it is there.
        for (int i = 0; i < 6 && GameCanvas.counterValues[TAB] != tab; i++) {
            GameHarness.press(GameHarness.RIGHT);
        }
        // The pause menu holds only the current tab's page, always as its first child.
        Actor page = pause.children[0];
        assertEquals(PAGE_OF_TAB[tab], page.kind);
        GameHarness.press(GameHarness.FIRE);
        assertTrue("the page has the focus", page.isActive && !pause.isActive);
        return page;
    }

    private static void closeMenus() {
        // Bounded at six presses so that a dialog that will not close fails in the wait below, not
        // in an endless loop.
        for (int i = 0; i < 6 && GameCanvas.activeDialog != null; i++) {
            GameHarness.press(GameHarness.SOFT_RIGHT);
        }
        GameHarness.waitFor("the field again", 5000, new GameHarness.Condition() {
            public boolean holds() {
                return GameCanvas.activeDialog == null && GameCanvas.subState == 0;
            }
        });
    }

    /**
     * The head is a sentinel and carries no entry; the entries start at head.next.
     */
    private static List<Integer> keys(PoolNode head) {
        List<Integer> keys = new ArrayList<Integer>();
        for (PoolNode n = head.next; n != null; n = n.next) {
            keys.add(n.key);
        }
        return keys;
    }

    /**
     * Returns the value of the first node with the key (the amount held), or 0 when the key is
     * absent.
     */
    private static int count(PoolNode head, int key) {
        for (PoolNode n = head.next; n != null; n = n.next) {
            if (n.key == key) {
                return n.value;
            }
        }
        return 0;
    }

    /** Talks to the villager and takes his potions (once per game). */
    private static void takeThePotions() {
        // The villager gives potions once per game, so later callers keep the potions already in
        // the bag.
        if (GameCanvas.flagTable[VAR_TALKED] != 0) {
            return;
        }
        // Puts the leader on the spot from which fire starts the villager's talk.
        member(0).setPosition(118, 186);
        GameHarness.frames(2);
        GameHarness.press(GameHarness.FIRE);
        // Gives up after 20 presses; the potion count assertion below then fails if the talk never
        // finished.
        for (int i = 0; i < 20 && GameCanvas.flagTable[VAR_TALKED] == 0; i++) {
            GameHarness.press(GameHarness.FIRE);   // reads the messages, "收下" is the first choice
        }
        // More messages may follow the one that set the variable; these presses close them.
        for (int i = 0; i < 10 && GameCanvas.subState != 0; i++) {
            GameHarness.press(GameHarness.FIRE);
        }
        GameHarness.waitFor("the field after the talk", 5000, new GameHarness.Condition() {
            public boolean holds() {
                return GameCanvas.subState == 0;
            }
        });
        // The count of exactly 3 assumes that no potion was used before this call.
        assertEquals(3, count(GameCanvas.inventoryList, POTION));
    }

    // ---------------------------------------------------------------- open and close

    @Test
    public void a_leftSoftOpensThePauseMenuOverTheStillFieldTabsSwitchAndBackCloses() {
        Unit leader = member(0);
        int x = leader.posX;
        int y = leader.posY;
        Actor pause = openPause();
        assertEquals("the field hands its keys to the menu", 5, GameCanvas.subState);
        assertTrue(pause.isActive && pause.visible);
        assertEquals("the first tab", 0, GameCanvas.counterValues[TAB]);
        assertEquals("one page at a time", 1, pause.childCount);
        assertEquals("the status page is shown", 6, pause.children[0].kind);
        assertTrue(pause.children[0].visible && !pause.children[0].isActive);

        // t % 6 runs 1 to 5 and then 0, so the sixth press checks that the tab wraps back to the
        // first, the status page of kind 6.
        for (int t = 1; t <= 6; t++) {
            GameHarness.press(GameHarness.RIGHT);
            assertEquals("right: next tab, wrapping", t % 6, GameCanvas.counterValues[TAB]);
            assertEquals(1, pause.childCount);
            assertEquals("tab " + t % 6, PAGE_OF_TAB[t % 6], pause.children[0].kind);
        }
        GameHarness.press(GameHarness.LEFT);
        // Left from tab 0 lands on tab 5, whose page is the system page of kind 10.
        assertEquals("left from the first tab wraps to the last", 5, GameCanvas.counterValues[TAB]);
        assertEquals(10, pause.children[0].kind);
        GameHarness.frames(2);
        // errorMessage stays empty while nothing has gone wrong in drawing, so two frames on the
        // last tab prove that the pages drew.
        assertEquals("every page drew", "", GameCanvas.errorMessage);

        // Fire gives the page the focus, back returns it to the tab strip.
        Actor page = pause.children[0];
        GameHarness.press(GameHarness.FIRE);
        assertTrue(page.isActive && !pause.isActive);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue("back from a page: the tab strip", pause.isActive && !page.isActive);
        assertSame("the menu is still open", pause, GameCanvas.activeDialog);
        // The arrow presses went to the menu, so the leader stayed where he was before the menu
        // opened.
        assertEquals("the arrows did not walk the leader", x, leader.posX);
        assertEquals(y, leader.posY);

        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("the menu closed", 5000, new GameHarness.Condition() {
            public boolean holds() {
                return GameCanvas.activeDialog == null && GameCanvas.subState == 0;
            }
        });

        // The field goes on: the leader walks again.
        leader.setPosition(168, 344);
        // Puts the leader on a known spot; holding up for six frames must lower posY below 344.
        GameHarness.frames(2);
        GameHarness.hold(GameHarness.UP, 6);
        assertTrue("the leader walks after the menu closed", leader.posY < 344);
        assertEquals(11, GameCanvas.phase);
    }

    @Test
    public void a_thePauseMenusFrameShowsItsCornersAndSideEdges() {
        // A black 240 by 320 image, the game's screen size, so any drawn colour shows against it.
        Image screen = Image.createImage(240, 320);
        Graphics g = screen.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        GameCanvas.drawPauseMenu(g);
        int[] pixel = new int[1];
        // The masks drop the alpha byte that getRGB returns, leaving the RGB value to compare.
        screen.getRGB(pixel, 0, 1, 33, 57, 1, 1);
        assertEquals("the tab strip's top-left corner (teal)", 0x30A0A0, pixel[0] & 0xFFFFFF);
        screen.getRGB(pixel, 0, 1, 33, 160, 1, 1);
        assertEquals("the panel's left edge (blue)", 0x5080E0, pixel[0] & 0xFFFFFF);
    }

    // ---------------------------------------------------------------- status

    @Test
    public void b_statusShowsEachListedMemberAndLeftRightSwitchMembers() {
        assertEquals("the leader and 苏雨 are listed", 2, GameCanvas.activeCount);
        assertEquals("only the leader is in the active party", 1, GameCanvas.readyCount);
        Actor status = openPage(STATUS_TAB);
        assertEquals(0, GameCanvas.counterValues[STATUS_MEMBER]);
        // The status cursor is a row in the listed members; activeIndices turns the row into a
        // partyMembers index.
        Unit shown = member(GameCanvas.activeIndices[GameCanvas.counterValues[STATUS_MEMBER]]);
        assertSame("the leader first", member(0), shown);
        // level 1 (stats[12] = level index), HP, MP, attack, magic, defence of T1 level 1
        assertEquals(0, shown.stats[12]);
        // stats 3 and 4 hold current and maximum HP (the items test fills HP by copying 4 into 3);
        // 5 and 6 hold current and maximum MP.
        assertEquals(60, shown.stats[4]);
        assertEquals(10, shown.stats[6]);
        assertEquals(12, shown.stats[7]);
        assertEquals(4, shown.stats[8]);
        assertEquals(8, shown.stats[9]);

        GameHarness.press(GameHarness.RIGHT);
        assertEquals(1, GameCanvas.counterValues[STATUS_MEMBER]);
        shown = member(GameCanvas.activeIndices[1]);
        assertSame("right: 苏雨", member(1), shown);
        assertEquals(0, shown.stats[12]);
        assertEquals(45, shown.stats[3]);
        assertEquals(45, shown.stats[4]);
        assertEquals(30, shown.stats[5]);
        assertEquals(30, shown.stats[6]);
        assertEquals(6, shown.stats[7]);
        assertEquals(12, shown.stats[8]);
        assertEquals(5, shown.stats[9]);
        GameHarness.frames(2);
        assertEquals("the page drew her", "", GameCanvas.errorMessage);

        GameHarness.press(GameHarness.RIGHT);
        assertEquals("right from the last member wraps", 0, GameCanvas.counterValues[STATUS_MEMBER]);
        GameHarness.press(GameHarness.LEFT);
        assertEquals("left from the first wraps to the last", 1, GameCanvas.counterValues[STATUS_MEMBER]);
        assertTrue("the page keeps the focus", status.isActive);

        // Back leaves the page for the tab strip and resets the member cursor to row 0.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals("leaving starts the page at the leader again", 0, GameCanvas.counterValues[STATUS_MEMBER]);
        assertTrue(GameCanvas.activeDialog.isActive);
        closeMenus();
    }

    // ---------------------------------------------------------------- items

    /** From the item page: fire on the category, fire on the item under the cursor. */
    private static void useItemOn(Actor items, int memberRow) {
        // The item page's children: 0 the item list, 1 the member picker, 2 the yes/no question, 3
        // the result message.
        Actor list = items.children[0];
        Actor picker = items.children[1];
        Actor question = items.children[2];
        GameHarness.press(GameHarness.FIRE);
        assertTrue("the category's list has the focus", list.isActive);
        GameHarness.press(GameHarness.FIRE);
        assertTrue("a usable item asks for the member", picker.isActive);
        // No bound on the presses: the row must exist in the picker, that is, the member must be
        // listed.
        while (GameCanvas.counterValues[ITEM_CURSOR] != memberRow) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
        assertTrue("asks to use it", question.isActive);
        assertEquals(912, question.textId);
        // The yes/no cursor counts yes as 0, so left presses reach it.
        while (GameCanvas.counterValues[YES_NO] != 0) {
            GameHarness.press(GameHarness.LEFT);
        }
        GameHarness.press(GameHarness.FIRE);
        assertTrue("a message tells the result", items.children[3].isOpen);
    }

    private static void waitForMessageGone(final Actor items) {
        GameHarness.waitFor("the message to close", 5000, new GameHarness.Condition() {
            public boolean holds() {
                return !items.children[3].isOpen;
            }
        });
        assertTrue("the item page has the focus again", items.isActive);
    }

    @Test
    public void c_itemsListTheFourCategoriesAndAPotionHealsAHurtMemberOnly() {
        takeThePotions();
        Actor items = openPage(ITEMS_TAB);
        Actor list = items.children[0];
        // Ordered like the categories 0 to 3, so heads[c] is the bag that category c lists.
        PoolNode[] heads = {GameCanvas.inventoryList, GameCanvas.equipmentList, GameCanvas.specialItemList,
            GameCanvas.effectItems};
        assertEquals("potions", "[0]", keys(heads[0]).toString());
        assertEquals("木剑, 布衣 and 木杖", "[0, 2, 6]", keys(heads[1]).toString());
        assertEquals("旧地图", "[0]", keys(heads[2]).toString());
        assertEquals("a key item", "[0]", keys(heads[3]).toString());
        for (int c = 1; c < 4; c++) {
            GameHarness.press(GameHarness.DOWN);
            assertEquals(c, GameCanvas.counterValues[CATEGORY]);
            // The list shows its bag from the first real node, heads[c].next, not from the
            // sentinel.
            assertSame("category " + c + " lists its inventory", heads[c].next, list.listHead);
            GameHarness.frames(1);
        }
        // Down on the last category keeps the cursor at 3; the categories do not wrap.
        GameHarness.press(GameHarness.DOWN);
        assertEquals("the last category stays", 3, GameCanvas.counterValues[CATEGORY]);
        for (int c = 2; c >= 0; c--) {
            GameHarness.press(GameHarness.UP);
            assertSame(heads[c].next, list.listHead);
        }
        assertEquals("", GameCanvas.errorMessage);

        // A potion on the leader at full HP: no effect, and it stays.
        Unit leader = member(0);
        // HP at its maximum, so the potion has no effect and stays in the bag.
        leader.stats[3] = leader.stats[4];
        useItemOn(items, 0);
        assertEquals("没有效果", 940, GameCanvas.messageId);
        assertEquals("not used up", 3, count(heads[0], POTION));
        assertEquals(leader.stats[4], leader.stats[3]);
        waitForMessageGone(items);

        // On the hurt leader: +50 HP, one potion fewer.
        leader.stats[3] = 5;
        useItemOn(items, 0);
        assertEquals("使用成功", 942, GameCanvas.messageId);
        assertEquals("healed by 50", 55, leader.stats[3]);
        assertEquals(2, count(heads[0], POTION));
        waitForMessageGone(items);

        // On 苏雨 (row 1 of the picker): up to her maximum only.
        Unit su = member(1);
        // From 10 HP: 10 + 50 = 60 would pass her maximum of 45, so HP stops at 45; the potions go
        // 3, 3, 2, 1 over the three uses.
        su.stats[3] = 10;
        useItemOn(items, 1);
        assertEquals(942, GameCanvas.messageId);
        assertEquals(45, su.stats[3]);
        assertEquals(1, count(heads[0], POTION));
        waitForMessageGone(items);
        closeMenus();
    }

    // ---------------------------------------------------------------- equipment

    /** Equipment page (kind 7): counters 3 member, 4 slot, 26 piece (row 0 = unequip), 5 action. */
    private static final int EQUIP_TAB = 1;
    /**
     * The equipment page's counters, read like those above through counterValues; slot 0 is the
     * weapon and slot 1 the armour.
     */
    private static final int EQUIP_MEMBER = 3;
    private static final int EQUIP_SLOT = 4;
    private static final int EQUIP_ACTION = 5;
    /** Equipment ids (T7): 木剑 attack +5, 布衣 defence +4, 木杖 magic +8 worn by 苏雨 only. */
    private static final int WOOD_SWORD = 0;
    private static final int CLOTH = 2;
    private static final int STAFF = 6;

    /** On the slot list: moves to the slot and opens its pieces (the ids offered, row 0 unequips). */
    private static List<Integer> openSlot(Actor page, int slot) {
        // The equipment page's children: 0 the slot list, 1 the pieces, 3 the equip / upgrade
        // actions.
        Actor slots = page.children[0];
        Actor pieces = page.children[1];
        assertTrue("the slot list has the focus", slots.isActive);
        // The two loops move the cursor down or up to the slot from either side.
        while (GameCanvas.counterValues[EQUIP_SLOT] < slot) {
            GameHarness.press(GameHarness.DOWN);
        }
        while (GameCanvas.counterValues[EQUIP_SLOT] > slot) {
            GameHarness.press(GameHarness.UP);
        }
        GameHarness.press(GameHarness.FIRE);
        assertTrue("the pieces for the slot have the focus", pieces.isActive);
        assertEquals(0, GameCanvas.counterValues[ITEM_CURSOR]);
        List<Integer> offered = new ArrayList<Integer>();
        // Row 0 is the unequip entry, so the ids on offer are read from rows 1 onwards of
        // choiceIds.
        for (int row = 1; row < pieces.itemCount; row++) {
            offered.add(GameCanvas.choiceIds[row]);
        }
        return offered;
    }

    /** On the open piece list: picks the piece and chooses "装备". */
    private static void equip(Actor page, int id) {
        Actor pieces = page.children[1];
        Actor actions = page.children[3];
        // Row 0 is the unequip entry; the pieces follow.
        do {
            GameHarness.press(GameHarness.DOWN);
        } while (GameCanvas.choiceIds[GameCanvas.counterValues[ITEM_CURSOR]] != id
                && GameCanvas.counterValues[ITEM_CURSOR] < pieces.itemCount - 1);
        assertEquals(id, GameCanvas.choiceIds[GameCanvas.counterValues[ITEM_CURSOR]]);
        GameHarness.press(GameHarness.FIRE);
        assertTrue("equip / upgrade is asked", actions.isActive);
        // Action 0 is "装备", so fire equips without moving the cursor.
        assertEquals(0, GameCanvas.counterValues[EQUIP_ACTION]);
        GameHarness.press(GameHarness.FIRE);
        assertTrue("back on the slot list", page.children[0].isActive);
    }

    @Test
    public void d_equippingChangesStatsUnequippingReturnsThePieceAndAnotherMembersPieceIsNotOffered() {
        assertEquals("木杖 is worn by member 1 (苏雨) only", 2, GameCanvas.equipTable[STAFF][13]);
        assertEquals("木剑, 布衣, 木杖", "[0, 2, 6]", keys(GameCanvas.equipmentList).toString());
        Unit leader = member(0);
        Unit su = member(1);
        // stats 14 to 19 hold what is worn in each slot, -1 when empty: 14 the weapon and 15 the
        // armour, as asserted below.
        for (int s = 14; s <= 19; s++) {
            assertEquals("nothing worn", -1, leader.stats[s]);
        }
        Actor pause = openPause();
        while (GameCanvas.counterValues[TAB] != EQUIP_TAB) {
            GameHarness.press(GameHarness.RIGHT);
        }
        Actor page = pause.children[0];
        assertEquals(7, page.kind);
        GameHarness.press(GameHarness.FIRE);
        assertEquals("", GameCanvas.errorMessage);
        assertTrue("the page hands the focus to its slot list", page.children[0].isActive && !pause.isActive);
        assertEquals(0, GameCanvas.counterValues[EQUIP_MEMBER]);
        assertSame(member(0), member(GameCanvas.activeIndices[GameCanvas.counterValues[EQUIP_MEMBER]]));

        // 林风's weapon: 木剑 only, 苏雨's 木杖 is not offered to him.
        assertEquals("[0]", openSlot(page, 0).toString());
        equip(page, WOOD_SWORD);
        assertEquals(WOOD_SWORD, leader.stats[14]);
        // Attack rises from the level 1 value of 12 by the sword's 5; the piece leaves the bag.
        assertEquals("attack 12 + 5", 17, leader.stats[7]);
        assertEquals("out of the bag", "[2, 6]", keys(GameCanvas.equipmentList).toString());
        GameHarness.frames(2);
        assertEquals("the page drew", "", GameCanvas.errorMessage);

        // The armour slot: 布衣.
        assertEquals("[2]", openSlot(page, 1).toString());
        equip(page, CLOTH);
        assertEquals(CLOTH, leader.stats[15]);
        assertEquals("defence 8 + 4", 12, leader.stats[9]);
        assertEquals(17, leader.stats[7]);
        assertEquals("[6]", keys(GameCanvas.equipmentList).toString());

        // Row 0 of the weapon's list unequips: the sword goes back to the bag, attack drops back.
        assertEquals("[]", openSlot(page, 0).toString());
        // Fire on row 0 unequips at once, without the action list, and the focus goes back to the
        // slot list.
        GameHarness.press(GameHarness.FIRE);
        assertEquals(-1, leader.stats[14]);
        assertEquals(12, leader.stats[7]);
        assertEquals("the armour stays", 12, leader.stats[9]);
        // The sword comes back to the bag; the test expects it before 6, the order of the ids.
        assertEquals("[0, 6]", keys(GameCanvas.equipmentList).toString());
        assertTrue(page.children[0].isActive);

        // Right: 苏雨, whose weapon list offers 木剑 and her 木杖.
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(1, GameCanvas.counterValues[EQUIP_MEMBER]);
        assertEquals("[0, 6]", openSlot(page, 0).toString());
        equip(page, STAFF);
        assertEquals(STAFF, su.stats[14]);
        // Magic rises from 12 by the staff's 8.
        assertEquals("magic 12 + 8", 20, su.stats[8]);
        assertEquals("attack unchanged", 6, su.stats[7]);
        assertEquals("[0]", keys(GameCanvas.equipmentList).toString());
        GameHarness.frames(2);
        assertEquals("", GameCanvas.errorMessage);

        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue("back: the tab strip", GameCanvas.activeDialog.isActive);
        closeMenus();
    }

    // ---------------------------------------------------------------- skills

    @Test
    public void e_skillsListTheMembersSkillsWithCostsAndDescriptions() {
        Actor pause = openPause();
        while (GameCanvas.counterValues[TAB] != SKILLS_TAB) {
            GameHarness.press(GameHarness.RIGHT);
        }
        Actor skills = pause.children[0];
        assertEquals(8, skills.kind);
        Actor list = skills.children[0];
        GameHarness.press(GameHarness.FIRE);
        assertTrue("the skill list has the focus", list.isActive);
        assertEquals("林风: 重击, 疾风斩", "[0, 7]", keys(member(0).skillList).toString());
        assertEquals(2, list.itemCount);
        // cursorNode is the skill under the cursor; it starts at the first skill, id 0.
        assertEquals(0, list.cursorNode.key);
        // MP costs (T3 column 2) and descriptions (511 + id) the page shows
        assertEquals(3, GameCanvas.skillTable[0][2]);
        assertEquals(6, GameCanvas.skillTable[7][2]);
        assertEquals("全力一击，伤害较高", GameCanvas.messageTexts[511]);
        assertEquals("快速斩击一名敌人", GameCanvas.messageTexts[518]);

        GameHarness.press(GameHarness.DOWN);
        assertEquals(1, GameCanvas.counterValues[ITEM_CURSOR]);
        assertEquals("down: the next skill", 7, list.cursorNode.key);
        GameHarness.press(GameHarness.DOWN);
        // Down on the last skill keeps the cursor there; the list does not wrap.
        assertEquals("the last skill stays", 7, list.cursorNode.key);

        GameHarness.press(GameHarness.RIGHT);
        assertEquals("right: the next member", 1, GameCanvas.counterValues[SKILLS_MEMBER]);
        // Switching member rebuilds the list from that member's skills and puts the cursor back on
        // the first.
        assertEquals("苏雨: 治疗术", 1, list.listHead.key);
        assertSame(list.listHead, list.cursorNode);
        assertEquals(1, list.itemCount);
        assertEquals(0, GameCanvas.counterValues[ITEM_CURSOR]);
        assertEquals(4, GameCanvas.skillTable[1][2]);
        GameHarness.frames(2);
        assertEquals("the page drew", "", GameCanvas.errorMessage);
        GameHarness.press(GameHarness.LEFT);
        assertEquals("left: back to 林风", 0, GameCanvas.counterValues[SKILLS_MEMBER]);
        assertEquals(0, list.listHead.key);

        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue("back: the tab strip", pause.isActive);
        closeMenus();
    }

    // ---------------------------------------------------------------- party

    @Test
    public void f_membersJoinAndLeaveTheActivePartyButTheLeaderStays() {
        Actor party = openPage(PARTY_TAB);
        Actor message = party.children[0];
        Unit su = member(1);
        // attributes[13] is 1 while a member is in the active party; readyCount follows it.
        assertEquals(0, su.attributes[13]);
        GameHarness.press(GameHarness.DOWN);
        assertEquals(1, GameCanvas.counterValues[PARTY_ROW]);
        GameHarness.press(GameHarness.FIRE);
        assertEquals("苏雨 joins", 1, su.attributes[13]);
        assertEquals(2, GameCanvas.readyCount);
        GameHarness.press(GameHarness.FIRE);
        assertEquals("and leaves", 0, su.attributes[13]);
        assertEquals(1, GameCanvas.readyCount);

        // Row 0 is the leader; fire on him is refused with message 945.
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        assertEquals("the leader stays", 1, member(0).attributes[13]);
        assertEquals(1, GameCanvas.readyCount);
        assertTrue("and a message says why", message.isActive);
        assertEquals(945, GameCanvas.messageId);
        // Fire closes the message and returns the focus to the party list.
        GameHarness.press(GameHarness.FIRE);
        assertTrue(party.isActive && !message.isActive);

        // Someone able to fight must stay: with the leader down, 苏雨 cannot leave.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(2, GameCanvas.readyCount);
        Unit leader = member(0);
        int hp = leader.stats[3];
        // Down to 0 HP the leader cannot fight, so she is the last one able to, and she may not
        // leave (message 946).
        leader.stats[3] = 0;
        try {
            GameHarness.press(GameHarness.FIRE);
            assertEquals("苏雨 stays", 1, su.attributes[13]);
            assertEquals(946, GameCanvas.messageId);
            GameHarness.press(GameHarness.FIRE);
        } finally {
            // Restores the HP even when an assertion above fails, so later tests do not see a
            // downed leader.
            leader.stats[3] = hp;
        }
        // With the message closed and the leader at his HP again, the same row now removes her.
        GameHarness.press(GameHarness.FIRE);
        assertEquals("with the leader up she can leave", 0, su.attributes[13]);
        assertEquals(1, GameCanvas.readyCount);
        assertEquals("", GameCanvas.errorMessage);
        closeMenus();
    }

    // ---------------------------------------------------------------- system

    @Test
    public void g_systemTogglesMusicOffersTheUnboughtSaveAndAsksBeforeQuitting() {
        // flagTable[1] stays 0 while saving is not bought.
        assertEquals("saving is not bought", 0, GameCanvas.flagTable[1]);
        Actor system = openPage(SYSTEM_TAB);
        chooseSystemEntry(ENTRY_MUSIC);
        boolean music = GameCanvas.soundEnabled;
        // Two presses toggle the music and back, so the setting ends as it was.
        GameHarness.press(GameHarness.FIRE);
        assertEquals("the music toggles", !music, GameCanvas.soundEnabled);
        GameHarness.press(GameHarness.FIRE);
        assertEquals("and back", music, GameCanvas.soundEnabled);

        // Save, not bought: the purchase offer for item 1, whose sending fails.
        chooseSystemEntry(ENTRY_SAVE);
        Actor offer = system.children[2];
        assertFalse("no save slots", system.children[0].isOpen);
        assertTrue("the purchase panel", offer.isActive && offer.kind == 36);
        assertEquals(1019, offer.textId);
        assertEquals(0, GameCanvas.purchaseState);
        // The left soft key moves the purchase through its states: 1 asks to confirm, and the
        // second press sends.
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertEquals("asks to confirm", 1, GameCanvas.purchaseState);
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitFor("the send to end", 5000, new GameHarness.Condition() {
            public boolean holds() {
                return GameCanvas.purchaseState >= 5;
            }
        });
        // The test expects the send to fail, state 6, and the flag to stay unpaid.
        assertEquals("failed", 6, GameCanvas.purchaseState);
        assertEquals("unpaid", 0, GameCanvas.flagTable[1]);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue("back on the system page", system.isActive && !offer.isOpen);

        // Quit asks yes/no (text 893); no keeps the game.
        chooseSystemEntry(ENTRY_QUIT);
        Actor question = system.children[1];
        assertTrue(question.isActive);
        assertEquals(893, question.textId);
        // Right moves to no, column 1 of the yes/no question.
        while (GameCanvas.counterValues[YES_NO] != 1) {
            GameHarness.press(GameHarness.RIGHT);
        }
        GameHarness.press(GameHarness.FIRE);
        GameHarness.frames(2);
        assertTrue("no: the system page again", system.isActive && !question.isOpen);
        assertEquals(11, GameCanvas.phase);
        closeMenus();
    }

    @Test
    public void z_systemBackToTitleReturnsToTheTitleMenu() {
        openPage(SYSTEM_TAB);
        chooseSystemEntry(ENTRY_TITLE);
        // Choosing the entry closes the menu at once; the title follows later.
        assertNull("the menu closed", GameCanvas.activeDialog);
        // Named z_ so it runs last; the game is left on the title and the next @Before starts a
        // new game.
        GameHarness.waitForPhase(7, 20000);
        assertTrue(GameCanvas.menuActor.isActive);
    }

    // ---------------------------------------------------------------- quest journal

    @Test
    public void i_key7ListsTheQuestLogAndScrollsItsPages() {
        // The journal lists the quest log entries 0 to 2 that the new game's setup gave.
        assertEquals("[0, 1, 2]", keys(GameCanvas.questList).toString());
        for (int id = 714; id <= 716; id++) {
            assertFalse("quest text " + id, GameCanvas.messageTexts[id].startsWith("文本"));
        }
        GameHarness.press(GameHarness.KEY_7);
        Actor journal = GameCanvas.activeDialog;
        assertNotNull("key 7 opens the journal", journal);
        assertEquals(27, journal.kind);
        assertEquals(5, GameCanvas.subState);
        assertEquals("three entries", 3, journal.itemCount);
        // Tab 0 shows the current quest, so up presses move the journal there first.
        while (GameCanvas.counterValues[QUEST_TAB] != 0) {
            GameHarness.press(GameHarness.UP);
        }
        GameHarness.frames(2);
        assertEquals("the current quest drew", "", GameCanvas.errorMessage);

        // The log: the other entries, one a page, right/left scroll without wrapping.
        GameHarness.press(GameHarness.DOWN);
        assertEquals(1, GameCanvas.counterValues[QUEST_TAB]);
        // Sets the page directly so the scroll below starts from page 0 whatever the journal kept.
        GameCanvas.counterValues[QUEST_PAGE] = 0;
        // The log tab shows the two entries other than the current one, one a page: pages 0 and 1,
        // with no wrap at either end.
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(1, GameCanvas.counterValues[QUEST_PAGE]);
        GameHarness.press(GameHarness.RIGHT);
        assertEquals("the last page stays", 1, GameCanvas.counterValues[QUEST_PAGE]);
        GameHarness.frames(2);
        assertEquals("", GameCanvas.errorMessage);
        GameHarness.press(GameHarness.LEFT);
        assertEquals(0, GameCanvas.counterValues[QUEST_PAGE]);
        GameHarness.press(GameHarness.LEFT);
        assertEquals(0, GameCanvas.counterValues[QUEST_PAGE]);

        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("the journal closed", 5000, new GameHarness.Condition() {
            public boolean holds() {
                return GameCanvas.activeDialog == null && GameCanvas.subState == 0;
            }
        });
    }

    private static void chooseSystemEntry(int entry) {
        // Bounded at six down presses, but fire is pressed even if the entry was not reached.
        for (int i = 0; i < 6 && GameCanvas.counterValues[SYSTEM_ENTRY] != entry; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
    }
}
