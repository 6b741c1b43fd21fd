/*
 * Drives the real MIDlet through GameHarness key presses and waits, then checks the outcome only
 * by reading GameCanvas's static fields: the phase, the phases and loading steps the harness
 * recorded, the counter slots, the message texts and the title menu Actor with its child entries.
 * Because the tests share one running game, each later test restores what it changes: it reopens
 * the menu with toTitleMenu, turns the music back on, leaves the help scrolled to the top and
 * closes every entry with the right soft key. The private helpers hold the checks repeated by most
 * tests: opening an entry, coming back to the menu and hearing the title music.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Start-up, sound prompt, title intro and menu, its entries (music, help, about, load)
 * and the pause, through the real MIDlet and its keys. Exit ends the MIDlet, so it is in
 * ExitTest (its own JVM), together with the right soft key at the sound prompt.
 *
 * The MIDlet starts once for the class: the first three tests follow the start-up in order
 * (names sort in that order); every later test starts from the idle title menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {

    /** Title menu entries (/2.pak labels 0..5). */
    private static final int NEW_GAME = 0;
    private static final int LOAD = 1;
    private static final int MUSIC = 2;
    private static final int HELP = 3;
    private static final int ABOUT = 4;
    private static final int EXIT = 5;

    /** Counter slots of the cursors: title menu, sound menu, help scroll. */
    private static final int MENU_CURSOR = 0;
    /**
     * Like MENU_CURSOR these index GameCanvas.counterValues; the sound cursor holds 0 for music on
     * (text 1067) and 1 for off (1068), as the music tests check.
     */
    private static final int SOUND_CURSOR = 32;
    private static final int HELP_SCROLL = 33;

    /** Frames of the start-up logo's action 0 (set 88 in MakeData). */
    private static final int LOGO_TICKS = 28;

    @Test
    public void a1_startShowsTheLogoThenFillsTheLoadingBarThenAsksForMusic() {
        GameHarness.start();
        // Waits at most 30 seconds for the sound prompt, the first phase that needs a key, so the
        // start-up phases before it have all been recorded.
        GameHarness.waitForPhase(4, 30000);

        // Cuts the record from the first phase 1 to the first phase 4, so earlier phases such as 0
        // are ignored: a record of 0, 1, 2, 3, 4 gives 1, 2, 3, 4.
        List<Integer> phases = GameHarness.phasesSeen();
        assertEquals("entering (1), logo (2), loading (3), sound prompt (4)",
                Arrays.asList(1, 2, 3, 4), phases.subList(phases.indexOf(1), phases.indexOf(4) + 1));
        // (The recorder may see a change a few frames late on a busy machine: hence the margins.)
        assertTrue("the logo plays its action (" + LOGO_TICKS + " frames) before the loading starts: "
                + GameHarness.framesIn(2) + " frames", GameHarness.framesIn(2) > LOGO_TICKS / 2);
        assertNull("the loading releases the logo", GameCanvas.mainSprite);
        // Loading steps recorded while the phase was 3, in the order they were seen.
        List<Integer> steps = GameHarness.stepsSeen(3);
        assertEquals("the loading bar starts empty: " + steps, 0, (int) steps.get(0));
        assertEquals("and fills in 10 steps: " + steps, 10, (int) steps.get(steps.size() - 1));
        // Strictly rising values prove that no step was shown twice and that none went backwards.
        for (int i = 1; i < steps.size(); i++) {
            assertTrue("each step once, in order: " + steps, steps.get(i) > steps.get(i - 1));
        }
        for (int id : new int[] {941, 915, 916}) {
            assertNotNull("text " + id + " of the sound prompt", GameCanvas.messageTexts[id]);
        }
        // Two more frames without a key must leave the game on the prompt.
        GameHarness.frames(2);
        assertEquals("the prompt stays up without a key", 4, GameCanvas.phase);
        assertEquals("no frame failed", "", GameCanvas.errorMessage);
    }

    @Test
    public void a2_leftSoftKeyAtTheSoundPromptPlaysTheTitleMusic() {
        GameHarness.start();
        // After a1 the prompt is still up, so this wait ends at once.
        GameHarness.waitForPhase(4, 30000);
        assertFalse(GameCanvas.soundEnabled);

        GameHarness.press(GameHarness.SOFT_LEFT);
        assertTrue("music is on", GameCanvas.soundEnabled);
        // Either phase is accepted because the game thread may already have left the loading phase
        // (6) for the intro (5) when this check runs.
        assertTrue("the title loads", GameCanvas.phase == 6 || GameCanvas.phase == 5);

        GameHarness.waitForPhase(5, 30000);
        assertTitleMusicPlays();
    }

    @Test
    public void a3_titleShowsATipThenScrollsTheIntroThenOpensTheMenu() {
        GameHarness.start();
        // Makes the test pass the prompt on its own when the game has not got beyond it yet.
        if (GameCanvas.phase <= 4) {
            GameHarness.waitForPhase(4, 30000);
            GameHarness.press(GameHarness.SOFT_LEFT);
        }
        // The intro: the backdrop scrolls up 5 px a frame to -237, then the title sprite plays.
        final List<Integer> ys = new ArrayList<Integer>();
        GameHarness.waitFor("the title menu", 30000, new GameHarness.Condition() {
            public boolean holds() {
                // Records the backdrop's y only in the intro and only when it changed, so ys holds
                // one entry for each position seen.
                if (GameCanvas.phase == 5 && (ys.isEmpty() || ys.get(ys.size() - 1) != GameCanvas.introImageY)) {
                    ys.add(GameCanvas.introImageY);
                }
                return GameCanvas.phase == 7;
            }
        });

        List<Integer> phases = GameHarness.phasesSeen();
        assertEquals("loading with a tip (6), intro (5), menu (7)",
                Arrays.asList(6, 5, 7), phases.subList(phases.indexOf(6), phases.indexOf(7) + 1));
        assertTrue("the tip is one of 1056..1061: " + GameCanvas.messageIndex,
                GameCanvas.messageIndex >= 1056 && GameCanvas.messageIndex <= 1061);
        assertNotNull(GameCanvas.messageTexts[GameCanvas.messageIndex]);
        for (int i = 1; i < ys.size(); i++) {
            // Several frames can pass between two polls, so a step is any positive multiple of 5;
            // the one exception is the last step, clamped to -237: 47 steps of 5 reach -235, and
            // the 48th stops at -237 instead of -240.
            int step = ys.get(i - 1) - ys.get(i);
            assertTrue("the intro scrolls up 5 px a frame: " + ys,
                    step > 0 && (step % 5 == 0 || ys.get(i) == -237));
        }
        assertEquals("the intro stops at -237", -237, GameCanvas.introImageY);
        // More than 48 frames in phase 5 shows that the intro went on after the scroll ended.
        assertTrue("after the scroll's 48 frames the title sprite plays its intro action: "
                + GameHarness.framesIn(5) + " frames", GameHarness.framesIn(5) > 48);
        assertTrue("then the title sprite loops its idle action", GameCanvas.hintSprite.looping);

        Actor menu = GameCanvas.menuActor;
        assertEquals("the title menu is an Actor of kind 1", 1, menu.kind);
        assertTrue("with the focus", menu.isActive);
        assertTrue("its 6 labels and 2 arrows come from /2.pak", GameCanvas.images.length >= 8);
        assertEquals("the cursor starts on the first entry", NEW_GAME, GameCanvas.counterValues[MENU_CURSOR]);

        GameHarness.press(GameHarness.DOWN);
        assertEquals("down moves to the next entry", LOAD, GameCanvas.counterValues[MENU_CURSOR]);
        GameHarness.press(GameHarness.UP);
        assertEquals("up moves back", NEW_GAME, GameCanvas.counterValues[MENU_CURSOR]);
        assertEquals("no frame failed", "", GameCanvas.errorMessage);
    }

    @Test
    public void b_titleMenuCursorWrapsAroundAtBothEnds() {
        GameHarness.toTitleMenu();
        // At most six presses bring the cursor back to the first entry from wherever an earlier
        // test left it.
        for (int i = 0; i < 6 && GameCanvas.counterValues[MENU_CURSOR] != NEW_GAME; i++) {
            GameHarness.press(GameHarness.UP);
        }
        GameHarness.press(GameHarness.UP);
        assertEquals("up on the first entry goes to the last", EXIT, GameCanvas.counterValues[MENU_CURSOR]);
        GameHarness.press(GameHarness.DOWN);
        assertEquals("down on the last entry goes to the first", NEW_GAME, GameCanvas.counterValues[MENU_CURSOR]);
        // The menu stays in phase 7 because only a choice leaves it.
        assertEquals("moving does not choose", 7, GameCanvas.phase);
    }

    @Test
    public void c_musicEntryTurnsTheMusicOffAndOn() {
        GameHarness.toTitleMenu();
        ensureMusicOn();
        Actor sound = openEntry(MUSIC, 32);
        Actor menu = GameCanvas.menuActor;

        // An earlier test may have left the sound cursor on 0; one press down moves it to 1.
        if (GameCanvas.counterValues[SOUND_CURSOR] != 1) {
            GameHarness.press(GameHarness.DOWN);
        }
        assertEquals("the cursor is on 1068 (off)", 1, GameCanvas.counterValues[SOUND_CURSOR]);
        GameHarness.press(GameHarness.FIRE);
        assertFalse("music is off", GameCanvas.soundEnabled);
        assertNull("the music stopped", GameCanvas.midiPlayer);
        assertBackOnTheMenu(menu, sound);

        // Reopening shows that the sound cursor lives in its counter slot and is not reset when
        // the entry opens.
        sound = openEntry(MUSIC, 32);
        assertEquals("the cursor stays where it was", 1, GameCanvas.counterValues[SOUND_CURSOR]);
        GameHarness.press(GameHarness.UP);
        assertEquals("the cursor is on 1067 (on)", 0, GameCanvas.counterValues[SOUND_CURSOR]);
        GameHarness.press(GameHarness.FIRE);
        assertTitleMusicPlays();
        assertBackOnTheMenu(menu, sound);
    }

    @Test
    public void c_musicEntryBackKeepsTheSetting() {
        GameHarness.toTitleMenu();
        ensureMusicOn();
        Actor sound = openEntry(MUSIC, 32);
        Actor menu = GameCanvas.menuActor;
        if (GameCanvas.counterValues[SOUND_CURSOR] != 1) {
            GameHarness.press(GameHarness.DOWN);
        }
        assertEquals("the cursor is on 1068 (off)", 1, GameCanvas.counterValues[SOUND_CURSOR]);
        // Backing out with the cursor on "off" must not apply it, so the music is expected to keep
        // playing.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertBackOnTheMenu(menu, sound);
        assertTitleMusicPlays();
    }

    @Test
    public void d_helpScrollsWithUpDownAndBackReturns() {
        GameHarness.toTitleMenu();
        Actor help = openEntry(HELP, 33);
        Actor menu = GameCanvas.menuActor;
        assertEquals("the help starts at its first line (1069)", 0, GameCanvas.counterValues[HELP_SCROLL]);

        // Holding a key repeats it, so three frames held scroll by more than one line.
        GameHarness.hold(GameHarness.DOWN, 3);
        int scrolled = GameCanvas.counterValues[HELP_SCROLL];
        assertTrue("holding down scrolls: " + scrolled, scrolled >= 2);
        GameHarness.press(GameHarness.UP);
        assertTrue("up scrolls back", GameCanvas.counterValues[HELP_SCROLL] < scrolled);

        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertBackOnTheMenu(menu, help);
    }

    @Test
    public void d_helpScrollStopsAtItsEnds() {
        GameHarness.toTitleMenu();
        Actor help = openEntry(HELP, 33);
        Actor menu = GameCanvas.menuActor;

        GameHarness.press(GameHarness.UP);
        assertEquals("up stops at the first line (1069)", 0, GameCanvas.counterValues[HELP_SCROLL]);
        GameHarness.hold(GameHarness.DOWN, 20);
        assertEquals("down stops with the last two lines (1087, 1088) on the screen",
                18, GameCanvas.counterValues[HELP_SCROLL]);
        assertSame("scrolling does not leave the help", help, menu.child(0));
        // The help keeps its scroll when it closes: leave it at the top for the later tests.
        GameHarness.hold(GameHarness.UP, 20);
        // Closes the help so that the next test starts from the menu.
        GameHarness.press(GameHarness.SOFT_RIGHT);
    }

    @Test
    public void e_aboutShowsUntilBack() {
        GameHarness.toTitleMenu();
        Actor about = openEntry(ABOUT, 34);
        Actor menu = GameCanvas.menuActor;
        // The about entry shows the ten texts 1089 to 1098, which must all be loaded.
        for (int id = 1089; id <= 1098; id++) {
            assertNotNull("about text " + id, GameCanvas.messageTexts[id]);
        }
        // Only the right soft key closes this entry; fire keeps it open and focused.
        GameHarness.press(GameHarness.FIRE);
        assertTrue("fire does not close it", about.isActive && menu.child(0) == about);

        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertBackOnTheMenu(menu, about);
    }

    @Test
    public void f_loadShowsThreeEmptySlotsAndBackReturns() {
        GameHarness.toTitleMenu();
        Actor load = openEntry(LOAD, 3);
        Actor menu = GameCanvas.menuActor;
        // The load entry lists three save slots, each with a summary row in
        // GameCanvas.slotSummaries.
        assertEquals("three slots", 3, load.itemCount);
        for (int slot = 0; slot < 3; slot++) {
            assertEquals("slot " + slot + " is empty (text 939)", 0, GameCanvas.slotSummaries[slot][0]);
        }

        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertBackOnTheMenu(menu, load);
    }

    @Test
    public void f_emptySlotIsNotLoaded() {
        GameHarness.toTitleMenu();
        Actor load = openEntry(LOAD, 3);
        // The load entry owns two children: the load question (0) and the message box (1).
        Actor question = load.child(0);
        Actor message = load.child(1);

        // Fire on the cursor's slot, which is empty, so the message box opens instead of the
        // question.
        GameHarness.press(GameHarness.FIRE);
        assertTrue("a message box opens", message.isActive && message.visible);
        assertEquals("saying the slot is empty", 939, GameCanvas.messageId);
        assertFalse("no load question", question.isOpen);
        GameHarness.press(GameHarness.FIRE);
        assertFalse("fire closes the message box", message.isActive || message.visible);
        assertTrue("the slots have the focus again", load.isActive);
        // Staying in phase 7 proves that no game was loaded.
        assertEquals("nothing was loaded", 7, GameCanvas.phase);
        GameHarness.press(GameHarness.SOFT_RIGHT);
    }

    @Test
    public void g_pauseStopsTheMusicAndRightSoftKeyResumes() {
        GameHarness.toTitleMenu();
        ensureMusicOn();
        // Moving the cursor off the first entry lets the check after the resume tell a kept cursor
        // from a reset one.
        GameHarness.press(GameHarness.DOWN);
        int cursor = GameCanvas.counterValues[MENU_CURSOR];

        // Hiding the canvas is what puts the game into the pause, phase 16.
        GameHarness.hideCanvas();
        GameHarness.waitForPhase(16, 5000);
        assertNull("the pause stops the music", GameCanvas.midiPlayer);
        GameHarness.showCanvas();
        // Fire and the left soft key are both pressed to show that the pause ignores them.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertEquals("only the right soft key leaves the pause", 16, GameCanvas.phase);

        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals("back on the title menu", 7, GameCanvas.phase);
        assertTrue(GameCanvas.menuActor.isActive);
        assertEquals("the cursor is where it was", cursor, GameCanvas.counterValues[MENU_CURSOR]);
        assertTitleMusicPlays();
        assertEquals("no frame failed", "", GameCanvas.errorMessage);
    }

    @Test
    public void g_pauseInsideAnEntryResumesInIt() {
        GameHarness.toTitleMenu();
        Actor help = openEntry(HELP, 33);
        Actor menu = GameCanvas.menuActor;
        // Scrolls the help before pausing so the resume can be checked against a line other than
        // the first.
        GameHarness.hold(GameHarness.DOWN, 3);
        int scroll = GameCanvas.counterValues[HELP_SCROLL];

        GameHarness.hideCanvas();
        GameHarness.waitForPhase(16, 5000);
        GameHarness.showCanvas();
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(7, GameCanvas.phase);
        assertSame("the help is still open", help, menu.child(0));
        assertEquals("at the same line", scroll, GameCanvas.counterValues[HELP_SCROLL]);

        // One press down after the resume must scroll further, which shows that the keys reach the
        // help and not the menu.
        GameHarness.press(GameHarness.DOWN);
        assertTrue("the keys go to the help", GameCanvas.counterValues[HELP_SCROLL] > scroll);
        // Closes the help, which keeps its scroll, before the next test.
        GameHarness.press(GameHarness.SOFT_RIGHT);
    }

    /** Chooses a title entry and checks that it opened as the menu's child of that kind. */
    private static Actor openEntry(int entry, int kind) {
        GameHarness.chooseTitleEntry(entry);
        Actor menu = GameCanvas.menuActor;
        // The entry must be the only child of the menu, the one checked by the later helpers.
        assertEquals("entry " + entry + " opens one child", 1, menu.childCount);
        Actor child = menu.child(0);
        assertEquals("of kind " + kind, kind, child.kind);
        // The focus moves from the menu to the entry when it opens.
        assertTrue("with the focus", child.isActive && child.visible && !menu.isActive);
        assertEquals("still on the title", 7, GameCanvas.phase);
        return child;
    }

    /** The entry closed, the menu has the focus again and has let go of the entry. */
    private static void assertBackOnTheMenu(final Actor menu, Actor entry) {
        // The entry is already closed right after the key that closed it.
        assertFalse("the entry closed", entry.isActive || entry.isOpen);
        // The menu drops the child only later, so this waits up to 2 seconds for its child count
        // to reach 0.
        GameHarness.waitFor("the menu lets go of the entry", 2000, new GameHarness.Condition() {
            public boolean holds() {
                return menu.childCount == 0;
            }
        });
        assertTrue("the menu has the focus again", menu.isActive);
        assertEquals(7, GameCanvas.phase);
        assertEquals("no frame failed", "", GameCanvas.errorMessage);
    }

    /** Turns the music on through the music entry if an earlier test left it off. */
    private static void ensureMusicOn() {
        if (!GameCanvas.soundEnabled) {
            openEntry(MUSIC, 32);
            // Cursor 0 is "music on"; from 1, one press up reaches it.
            if (GameCanvas.counterValues[SOUND_CURSOR] != 0) {
                GameHarness.press(GameHarness.UP);
            }
            GameHarness.press(GameHarness.FIRE);
            // Returns to the idle menu after the music entry has closed, so the caller starts as
            // it would have without the detour.
            GameHarness.toTitleMenu();
        }
        assertTitleMusicPlays();
    }

    private static void assertTitleMusicPlays() {
        assertTrue("music is on", GameCanvas.soundEnabled);
        // Track 0 is the title track.
        assertEquals("the title track (0) was asked for", 0, GameCanvas.musicTrack);
        assertNotNull("a MIDI player was made for it", GameCanvas.midiPlayer);
    }
}
