import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once per test JVM in MicroEmulator's headless mode (its own game thread
 * paints frames) and drives it with the device's key codes.
 */
final class GameHarness {

    /**
     * The device's key codes for the arrows, fire and the two soft keys, passed straight to
     * keyPressed. A number key sends its character, so KEY_7 is 55.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int KEY_7 = '7';

    interface Condition {
        boolean holds();
    }

    /**
     * Set by the first start() and shared by every test in this JVM. It is null until the MIDlet
     * has shown its canvas.
     */
    static GameCanvas canvas;

    private GameHarness() {
    }

    /** Starts the MIDlet (once) and returns its canvas. */
    static synchronized GameCanvas start() {
        return start(new String[0]);
    }

    /**
     * Starts the MIDlet (once) with more host arguments before the MIDlet's name, e.g.
     * {"--rms", "file"}, which overrides the "--rms memory" Headless puts first.
     */
    static synchronized GameCanvas start(String... hostArgs) {
        // Only the first call starts the MIDlet. Later calls return the same canvas and ignore
        // their hostArgs.
        if (canvas == null) {
            // The recorder starts before Headless.main so that the start-up phases are in the
            // history.
            startRecorder();
            List<String> args = new ArrayList<String>();
            // The MIDlet has to come from the tests' class loader, or IMARPG2 and GameCanvas read
            // here would be a separate copy of those classes.
            args.add("--usesystemclassloader");
            // the game's screen size, as in the README's start command
            args.add("--resizableDevice");
            args.add("240");
            args.add("320");
            // Host arguments go after the device options and before the MIDlet's class name, which
            // must come last.
            args.addAll(java.util.Arrays.asList(hostArgs));
            args.add("IMARPG2");
            Headless.main(args.toArray(new String[0]));
            // The canvas becomes current some time after Headless.main returns. IMARPG2.instance
            // is null until then, hence the first check before getDisplay.
            waitFor("the canvas is shown", 10000, new Condition() {
                public boolean holds() {
                    return IMARPG2.instance != null
                            && Display.getDisplay(IMARPG2.instance).getCurrent() instanceof GameCanvas;
                }
            });
            canvas = (GameCanvas) Display.getDisplay(IMARPG2.instance).getCurrent();
        }
        return canvas;
    }

    /** Waits until the condition holds; fails the test after the timeout. */
    static void waitFor(String what, long timeoutMs, Condition condition) {
        // The condition is tested before the clock, so one that already holds passes even with a
        // zero timeout.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what + " (phase " + GameCanvas.phase + ")");
            }
            sleep(10);
        }
    }

    /** Waits for the given phase. */
    static void waitForPhase(final int phase, long timeoutMs) {
        waitFor("phase " + phase, timeoutMs, new Condition() {
            public boolean holds() {
                return GameCanvas.phase == phase;
            }
        });
    }

    /** Lets n frames pass. */
    static void frames(int n) {
        // The target is fixed now, so frames painted during the wait count. The timeout grows with
        // n: 2 frames allow 5400 ms.
        final long target = GameCanvas.frameCounter + n;
        waitFor(n + " frames", 5000 + 200L * n, new Condition() {
            public boolean holds() {
                return GameCanvas.frameCounter >= target;
            }
        });
    }

    /** Presses a key for two frames, then releases it and lets a frame pass. */
    static void press(int keyCode) {
        // The key stays down for two frames so that a frame sees it. Two more frames after the
        // release let its effect show before the caller asserts.
        canvas.keyPressed(keyCode);
        frames(2);
        canvas.keyReleased(keyCode);
        frames(2);
    }

    /** Holds a key for n frames. */
    static void hold(int keyCode, int n) {
        canvas.keyPressed(keyCode);
        frames(n);
        canvas.keyReleased(keyCode);
        frames(2);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the caller instead of swallowing it.
            Thread.currentThread().interrupt();
        }
    }

    // ----- what the game went through since the MIDlet started

    /** {phase, loadStep, frameCounter} each time the phase or its load step changed. */
    private static final List<int[]> history = new ArrayList<int[]>();
    /**
     * Starting at -1 makes the first sample a change, so the history opens with the state at
     * start-up.
     */
    private static int sampledPhase = -1;
    private static int sampledStep = -1;

    /**
     * Samples the phase and the load step every millisecond from before the MIDlet starts, so
     * that a test can look back at the start-up. Frames are about 55 ms apart, but on a busy
     * machine two paints can follow each other closely: a one-frame state may be missed, and a
     * change may be seen a frame or two late.
     */
    private static void startRecorder() {
        // Samples every millisecond for as long as the JVM lives. As a daemon it does not keep the
        // JVM from exiting after the tests.
        Thread recorder = new Thread("phase recorder") {
            public void run() {
                while (true) {
                    sample();
                    GameHarness.sleep(1);
                }
            }
        };
        recorder.setDaemon(true);
        recorder.start();
    }

    /** Records the current phase and load step if they changed (also before every look back). */
    private static void sample() {
        // The recorder thread and the test thread both sample. One lock covers the list and the
        // last-sampled pair.
        synchronized (history) {
            int p = GameCanvas.phase;
            int s = GameCanvas.loadStep;
            if (p != sampledPhase || s != sampledStep) {
                // Stored as an int like the rest of the entry; frameCounter fits while it stays
                // below 2^31.
                history.add(new int[] {p, s, (int) GameCanvas.frameCounter});
                sampledPhase = p;
                sampledStep = s;
            }
        }
    }

    /** The phases the game went through, in order (a phase that lasted on counts once). */
    static List<Integer> phasesSeen() {
        List<Integer> phases = new ArrayList<Integer>();
        // Samples first, so the current state counts even if the recorder has not run since it
        // changed.
        sample();
        synchronized (history) {
            for (int[] h : history) {
                // The right side is an int, so the Integer unboxes and the comparison is by value.
                // A load step change within one phase adds no entry.
                if (phases.isEmpty() || phases.get(phases.size() - 1) != h[0]) {
                    phases.add(h[0]);
                }
            }
        }
        return phases;
    }

    /** The load steps seen during the first visit of the phase, in order. */
    static List<Integer> stepsSeen(int phase) {
        List<Integer> steps = new ArrayList<Integer>();
        sample();
        synchronized (history) {
            for (int[] h : history) {
                if (h[0] == phase) {
                    steps.add(h[1]);
                } else if (!steps.isEmpty()) {
                    // A later visit of the same phase is left out once another phase has been
                    // seen.
                    break;
                }
            }
        }
        return steps;
    }

    /** Frames the first visit of the phase lasted (-1 while it has not ended). */
    static int framesIn(int phase) {
        int start = -1;
        sample();
        synchronized (history) {
            for (int[] h : history) {
                // Counts from the frame the phase was first recorded to the frame the next phase
                // was. For example, entered at 40 and left at 95 gives 55. Both ends can be a
                // frame or two late.
                if (h[0] == phase && start < 0) {
                    start = h[2];
                } else if (h[0] != phase && start >= 0) {
                    return h[2] - start;
                }
            }
        }
        // Also -1 when the phase was never seen.
        return -1;
    }

    // ----- title

    /**
     * Brings the game to the title menu with no entry open: passes the sound prompt with the
     * left soft key (music on) if it is still ahead, leaves a pause and backs out of an entry.
     */
    static void toTitleMenu() {
        start();
        // Phases up to 4 lead to the sound prompt, and the left soft key answers it with music on.
        if (GameCanvas.phase <= 4) {
            waitForPhase(4, 30000);
            press(SOFT_LEFT);
        }
        // Phase 16 is a pause, and the right soft key leaves it.
        if (GameCanvas.phase == 16) {
            press(SOFT_RIGHT);
        }
        waitForPhase(7, 30000);
        // Back out of an open entry (a message box in it closes by itself after 36 frames).
        long end = System.currentTimeMillis() + 10000;
        while (GameCanvas.menuActor.childCount > 0 && System.currentTimeMillis() < end) {
            press(SOFT_RIGHT);
        }
        waitFor("the title menu with no entry open", 5000, new Condition() {
            public boolean holds() {
                return GameCanvas.phase == 7 && GameCanvas.menuActor.isActive
                        && GameCanvas.menuActor.childCount == 0;
            }
        });
    }

    /**
     * Starts a new game from the title menu's first entry (music off at the sound prompt if it is
     * still ahead) and waits for the idle field.
     */
    static void newGame() {
        start();
        // Music off is chosen here, before toTitleMenu, whose own prompt branch would choose music
        // on.
        if (GameCanvas.phase <= 4) {
            waitForPhase(4, 30000);
            press(SOFT_RIGHT);
        }
        toTitleMenu();
        chooseTitleEntry(0);
        waitForIdleField();
    }

    /** Moves the title menu's cursor to the entry with down presses, then presses fire. */
    static void chooseTitleEntry(int entry) {
        // Counter 0 is the title cursor. At most six down presses are made, and fire is pressed
        // even if the entry was not reached.
        for (int i = 0; i < 6 && GameCanvas.counterValues[0] != entry; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    // ----- field menus (pause menu, system page, save/load slots)

    /** Counter slots: pause tabs, system page, save/load slots, yes/no. */
    static final int TAB_CURSOR = 1;
    static final int SYSTEM_CURSOR = 8;
    static final int SLOT_CURSOR = 14;
    static final int YES_NO_CURSOR = 23;

    /** Pause tab 5 = system page (kind 10); its entries. */
    static final int SYSTEM_TAB = 5;
    static final int ENTRY_SAVE = 1;
    static final int ENTRY_TITLE = 4;

    /** Title entry "load". */
    static final int TITLE_LOAD = 1;

    /** Waits for the field with the player in control. */
    static void waitForIdleField() {
        waitFor("the idle field", 20000, new Condition() {
            public boolean holds() {
                return GameCanvas.phase == 11 && GameCanvas.subState == 0 && GameCanvas.controlActor != null;
            }
        });
        // Two frames more so the test's first key falls on a settled field.
        frames(2);
    }

    /** Waits for the idle field of the given scene. */
    static void waitForScene(final int scene) {
        waitFor("scene " + scene + " on the field", 10000, new Condition() {
            public boolean holds() {
                return GameCanvas.phase == 11 && GameCanvas.subState == 0 && GameCanvas.focusIndex == scene
                        && GameCanvas.controlActor != null;
            }
        });
        frames(2);
    }

    /** Backs out of any open menu on the field. */
    static void closeMenus() {
        // At most eight back presses. It stops as soon as no dialog is open or the phase leaves
        // the field.
        for (int i = 0; i < 8 && GameCanvas.phase == 11 && GameCanvas.activeDialog != null; i++) {
            press(SOFT_RIGHT);
        }
    }

    /** Opens the pause menu with the left soft key and goes to the system tab's page. */
    static Actor openSystemPage() {
        press(SOFT_LEFT);
        Actor pause = GameCanvas.activeDialog;
        assertNotNull("the left soft key opens the pause menu", pause);
        assertEquals(5, pause.kind);
        // Left wraps from the first tab to the last, so from tab 0 one press reaches the system
        // tab.
        while (GameCanvas.counterValues[TAB_CURSOR] != SYSTEM_TAB) {
            press(LEFT);
        }
        // The pause menu holds only the current tab's page, as children[0].
        Actor system = pause.children[0];
        assertEquals("the system page", 10, system.kind);
        press(FIRE);
        assertTrue("the system page has the focus", system.isActive);
        return system;
    }

    static void chooseSystemEntry(int entry) {
        while (GameCanvas.counterValues[SYSTEM_CURSOR] != entry) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Picks the slot in an open save/load list and answers yes. */
    static void chooseSlotAndConfirm(Actor slots, int slot) {
        while (GameCanvas.counterValues[SLOT_CURSOR] != slot) {
            press(DOWN);
        }
        press(FIRE);
        Actor question = slots.children[0];
        assertTrue("a yes/no question opens", question.isActive);
        // Yes is entry 0 of the question.
        while (GameCanvas.counterValues[YES_NO_CURSOR] != 0) {
            press(LEFT);
        }
        press(FIRE);
    }

    // ----- pause

    /** Shows another screen over the game, as an incoming call does (the canvas gets hideNotify). */
    static void hideCanvas() {
        // Any other displayable hides the canvas; the Form's title plays no part.
        Display.getDisplay(IMARPG2.instance).setCurrent(new Form("call"));
        waitFor("the canvas is hidden", 5000, new Condition() {
            public boolean holds() {
                return !canvas.isShown();
            }
        });
    }

    /** Shows the game again (showNotify) and lets it paint. */
    static void showCanvas() {
        Display.getDisplay(IMARPG2.instance).setCurrent(canvas);
        waitFor("the canvas is shown", 5000, new Condition() {
            public boolean holds() {
                return canvas.isShown();
            }
        });
        // Two frames so the game has painted after showNotify.
        frames(2);
    }
}
