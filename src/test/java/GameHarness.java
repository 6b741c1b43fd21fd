import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once per test JVM in MicroEmulator's headless mode (its own game thread
 * paints frames) and drives it with the device's key codes.
 */
final class GameHarness {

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

    static GameCanvas canvas;

    private GameHarness() {
    }

    /** Starts the MIDlet (once) and returns its canvas. */
    static synchronized GameCanvas start() {
        if (canvas == null) {
            Headless.main(new String[] {"--usesystemclassloader", "IMARPG2"});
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
        final long target = GameCanvas.frameCounter + n;
        waitFor(n + " frames", 5000 + 200L * n, new Condition() {
            public boolean holds() {
                return GameCanvas.frameCounter >= target;
            }
        });
    }

    /** Presses a key for two frames, then releases it and lets a frame pass. */
    static void press(int keyCode) {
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
            Thread.currentThread().interrupt();
        }
    }
}
