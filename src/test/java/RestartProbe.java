/**
 * One start of the real MIDlet with MicroEmulator's file record store, for RestartTest (run in a
 * child JVM whose user.home is a temporary folder). Prints "key=value" lines and exits 0 when done.
 *
 * Both modes report the purchase state after start-up (flagTable[1]), then
 * save: a new game; grants purchase 1 by its own call, sets gold and a variable, saves into slot 1
 * through the pause menu; the JVM then ends.
 * load: reports the slot summaries in the load list, loads slot 1 and reports the loaded game.
 */
public final class RestartProbe {

    static final int SLOT = 1;
    static final int GOLD = 1234;
    /** A script variable of no scene (saved in the slot). */
    static final int SOME_VAR = 100;

    public static void main(String[] args) {
        try {
            GameHarness.start("--rms", "file");
            GameHarness.waitForPhase(4, 30000);
            GameHarness.press(GameHarness.SOFT_RIGHT); // music off: no synthesizer to start
            GameHarness.toTitleMenu();
            // This is reported before the mode branch, so both runs give startVar1. RestartTest
            // expects 0 from the save run and 1 from the load run.
            report("startVar1", GameCanvas.flagTable[1]);
            // A missing argument throws here and ends in exit code 1. Any mode other than "save"
            // loads.
            if ("save".equals(args[0])) {
                save();
            } else {
                load();
            }
            // The flush comes before exit so that every probe line reaches the log file
            // RestartTest reads.
            System.out.flush();
            // System.exit ends the JVM even while emulator threads still run.
            System.exit(0);
        } catch (Throwable t) {
            // Any failure, including a failed check, prints its trace to the same output and exits
            // 1. RestartTest shows that output in its message.
            t.printStackTrace();
            System.exit(1);
        }
    }

    private static void save() {
        GameHarness.chooseTitleEntry(0);
        GameHarness.waitForPhase(11, 30000);
        GameHarness.waitForIdleField();
        GameCanvas.flagTable[1] = 1; // purchase 1, granted by the probe itself
        GameCanvas.gold = GOLD;
        GameCanvas.flagTable[SOME_VAR] = 77;
        report("scene", GameCanvas.focusIndex);
        Actor system = GameHarness.openSystemPage();
        GameHarness.chooseSystemEntry(GameHarness.ENTRY_SAVE);
        Actor slots = system.children[0];
        check("the save slots open", slots.kind == 4 && slots.isActive);
        // The count is taken before saving, and the save must raise it by exactly one.
        int count = GameCanvas.slotSummaries[SLOT][0];
        GameHarness.chooseSlotAndConfirm(slots, SLOT);
        GameHarness.frames(2);
        check("saved", GameCanvas.slotSummaries[SLOT][0] == count + 1);
        report("saveCount", GameCanvas.slotSummaries[SLOT][0]);
        // The file record store writes each record as it is set: the JVM ends here (as a phone
        // ends the application); ExitTest covers the title's exit entry.
    }

    private static void load() {
        GameHarness.chooseTitleEntry(GameHarness.TITLE_LOAD);
        Actor slots = GameCanvas.menuActor.child(0);
        check("the load slots (kind 3)", slots.kind == 3 && slots.isActive);
        GameHarness.frames(3);
        // The brackets show an empty message as "[]" and a null one as "[null]". RestartTest
        // expects "[]".
        report("listError", "[" + GameCanvas.errorMessage + "]");
        // Slots 0 to 2 are read. Index 0 of a summary is its save count, and index 4 is its scene.
        for (int i = 0; i < 3; i++) {
            report("slot" + i + "Count", GameCanvas.slotSummaries[i][0]);
            report("slot" + i + "Scene", GameCanvas.slotSummaries[i][4]);
        }
        GameHarness.chooseSlotAndConfirm(slots, SLOT);
        GameHarness.waitFor("the loaded game on the field", 30000, new GameHarness.Condition() {
            public boolean holds() {
                return GameCanvas.phase == 11 && GameCanvas.subState == 0 && GameCanvas.controlActor != null;
            }
        });
        GameHarness.frames(2);
        report("loadedScene", GameCanvas.focusIndex);
        report("loadedGold", GameCanvas.gold);
        report("loadedVar", GameCanvas.flagTable[SOME_VAR]);
        report("loadedVar1", GameCanvas.flagTable[1]);
        report("loadError", "[" + GameCanvas.errorMessage + "]");
    }

    private static void report(String key, Object value) {
        System.out.println("probe " + key + "=" + value);
    }

    private static void check(String what, boolean holds) {
        if (!holds) {
            throw new AssertionError(what + " (phase " + GameCanvas.phase + ")");
        }
    }
}
