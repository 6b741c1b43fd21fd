import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet starts, shows the canvas and its game thread runs the first phases. */
public class StartTest {

    @Test
    public void midletStartsAndRunsTheFirstPhase() {
        GameHarness.start();
        // Three frames are enough for the counter to reach 3 and for phase 0 to have ended.
        GameHarness.frames(3);
        assertTrue("the game loop paints frames", GameCanvas.frameCounter >= 3);
        assertTrue("phase 0 has moved on", GameCanvas.phase >= 1);
    }
}
