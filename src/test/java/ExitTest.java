import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * In its own JVM because it ends the MIDlet: the right soft key at the sound prompt,
 * then the title's exit entry.
 *
 * Exit calls IMARPG2.destroyApp, whose notifyDestroyed makes MicroEmulator destroy the MIDlet's
 * context and start its launcher; it calls System.exit only when started with --quit, which the
 * harness does not pass, so the test JVM lives on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExitTest {

    /**
     * The title menu's exit entry; pressing up from the first entry wraps round to it.
     */
    private static final int EXIT = 5;

    @Test
    public void a_rightSoftKeyAtTheSoundPromptLeavesTheMusicOff() {
        GameHarness.start();
        GameHarness.waitForPhase(4, 30000);

        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertFalse("music is off", GameCanvas.soundEnabled);
        // The key may return while the title is still loading, so either loading phase counts.
        assertTrue("the title loads", GameCanvas.phase == 6 || GameCanvas.phase == 5);
        GameHarness.waitForPhase(7, 30000);
        assertFalse(GameCanvas.soundEnabled);
        assertNull("no music was started", GameCanvas.midiPlayer);
    }

    @Test
    public void b_exitEntryDestroysTheMidlet() {
        GameHarness.toTitleMenu();
        GameHarness.press(GameHarness.UP);
        assertEquals("up from the first entry reaches exit", EXIT, GameCanvas.counterValues[0]);
        // The context exists before the exit, so its later disappearance shows that the host
        // destroyed the MIDlet.
        assertNotNull(MIDletBridge.getMIDletContext(IMARPG2.instance));

        // No frame follows the exit, so the key is not released (press() waits for frames).
        GameHarness.canvas.keyPressed(GameHarness.FIRE);
        GameHarness.waitFor("the host destroys the MIDlet", 5000, new GameHarness.Condition() {
            public boolean holds() {
                return MIDletBridge.getMIDletContext(IMARPG2.instance) == null;
            }
        });
        assertEquals("the exit step ran", 18, GameCanvas.phase);
        assertFalse("the game loop ends", GameCanvas.running);
        // The first pause lets any frame already under way finish; the second must then see no new
        // frame.
        GameHarness.sleep(200);
        long frames = GameCanvas.frameCounter;
        GameHarness.sleep(300);
        assertEquals("no more frames", frames, GameCanvas.frameCounter);
    }
}
