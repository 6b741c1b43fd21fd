/*
 * Runs the game twice, each time in its own child JVM, with both runs sharing one temporary
 * user.home, so the second run finds the record store files the first run wrote. Each child's
 * "probe key=value" lines are parsed into a map, and values are compared within a run and across
 * the two runs. The "save" run must come before the "load" run. The temporary folder, which also
 * holds the child logs, is deleted in the finally block.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The purchase state (record 1) and a save survive a restart. Two real starts of the
 * MIDlet, one after the other, each in its own JVM (RestartProbe) with MicroEmulator's file record
 * store in a temporary user.home: the first grants purchase 1 by its own call, saves into slot 1
 * and ends; the second reports what it finds after start-up and loads the slot.
 */
public class RestartTest {

    private static final int VILLAGE = 46;
    private static final long CHILD_TIMEOUT_S = 90;

    @Test
    public void purchaseStateAndSaveSurviveARestart() throws Exception {
        // This folder becomes user.home for both children, so the record store outlives the first
        // JVM.
        Path home = Files.createTempDirectory("restart-home");
        try {
            Map<String, String> first = runProbe(home, "save");
            assertEquals("a first start finds purchase 1 unpaid", "0", first.get("startVar1"));
            assertEquals("run 1 saved in the village", String.valueOf(VILLAGE), first.get("scene"));
            assertTrue("the file record store holds RPG2", rpg2Exists(home.toFile()));

            Map<String, String> second = runProbe(home, "load");
            assertEquals("flagTable[1] restored from record 1 at start-up", "1", second.get("startVar1"));
            // The save count is compared across the two runs: the count the first run reported
            // after saving must appear in the second run's load list.
            assertEquals("the load list shows slot 1's save count", first.get("saveCount"), second.get("slot1Count"));
            assertEquals("the load list shows slot 1's scene", String.valueOf(VILLAGE), second.get("slot1Scene"));
            assertEquals("slot 0 is empty", "0", second.get("slot0Count"));
            assertEquals("slot 2 is empty", "0", second.get("slot2Count"));
            assertEquals("the load list draws", "[]", second.get("listError"));
            assertEquals("loaded scene", String.valueOf(VILLAGE), second.get("loadedScene"));
            assertEquals("loaded gold", String.valueOf(RestartProbe.GOLD), second.get("loadedGold"));
            assertEquals("loaded variable", "77", second.get("loadedVar"));
            assertEquals("purchase 1 still granted", "1", second.get("loadedVar1"));
            assertEquals("no frame failed", "[]", second.get("loadError"));
        } finally {
            deleteTree(home.toFile());
        }
    }

    /** Runs RestartProbe in a child JVM with the given user.home; returns its "probe k=v" lines. */
    private static Map<String, String> runProbe(Path home, String mode) throws Exception {
        // The log lives inside home, so deleteTree removes it with everything else.
        File out = home.resolve("probe-" + mode + ".log").toFile();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The child reuses this JVM's class path so that RestartProbe and the game classes
        // resolve.
        ProcessBuilder pb = new ProcessBuilder(java, "-Djava.awt.headless=true", "-Duser.home=" + home,
                "-cp", System.getProperty("java.class.path"), "RestartProbe", mode);
        pb.redirectErrorStream(true).redirectOutput(out);
        Process p = pb.start();
        boolean ended;
        try {
            ended = p.waitFor(CHILD_TIMEOUT_S, TimeUnit.SECONDS);
        } finally {
            // This runs even when waitFor is interrupted, so a hung child is killed rather than
            // left running after the test. The kill then waits up to 10 s.
            if (p.isAlive()) {
                p.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
            }
        }
        // The output is read before the assertions so that a failure message carries the last 60
        // lines.
        List<String> lines = Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
        String log = mode + " run:\n" + String.join("\n", tail(lines, 60));
        assertTrue("timed out after " + CHILD_TIMEOUT_S + " s; " + log, ended);
        // This is reached only when ended is true, because the assertion above throws first, so
        // exitValue never meets a running process.
        assertEquals("exit code; " + log, 0, p.exitValue());
        Map<String, String> report = new HashMap<String, String>();
        for (String line : lines) {
            if (line.startsWith("probe ")) {
                int eq = line.indexOf('=');
                // Index 6 skips "probe ", and the split is made at the first '='. For example,
                // "probe loadedGold=1234" yields key "loadedGold" and value "1234". A repeated key
                // keeps its last value.
                report.put(line.substring(6, eq), line.substring(eq + 1));
            }
        }
        return report;
    }

    private static List<String> tail(List<String> lines, int n) {
        return lines.subList(Math.max(0, lines.size() - n), lines.size());
    }

    /** The file record store keeps "RPG2" under user.home/.microemulator/suite-<name>/. */
    private static boolean rpg2Exists(File home) {
        // listFiles gives null when the folder is missing, which is then treated as no suites.
        File[] suites = new File(home, ".microemulator").listFiles();
        for (File suite : suites == null ? new File[0] : suites) {
            String[] names = suite.list();
            if (names != null && Arrays.asList(names).contains("RPG2.rs")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Children are removed before their folder, because a folder must be empty to be deleted.
     */
    private static void deleteTree(File f) throws IOException {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        Files.deleteIfExists(f.toPath());
    }
}
