/*
 * Checks pure helpers. Updater.tail and Updater.perfLines cut a log file to a byte limit under a
 * header line. SurfaceSizing.of picks the surface and render sizes from the view size, a height,
 * whether the screen may turn and a set of limits. SurfaceSizing.testFile reads a file that fixes
 * the view. Each case gives its inputs and the exact expected output.
 */
package net.dalsatra.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules the update and log jobs rest on. */
public class UpdateRulesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void tailTakesTheLastBytesUnderAHeader() throws Exception {
        File log = folder.newFile("log.txt");
        StartTest.write(log, "0123456789".repeat(20));
        // 200 bytes with a limit of 15 keep bytes 185 to 199, "567890123456789", and the header
        // counts both.
        assertEquals("=== run (log.txt, 200 bytes, the last 15) ===\n567890123456789\n", Updater.tail(log, "run", 15));
        // A limit equal to the size keeps everything and drops "the last" from the header.
        assertEquals("=== run (log.txt, 200 bytes) ===\n" + "0123456789".repeat(20) + "\n", Updater.tail(log, "run", 200));
        // A missing file gives an empty string.
        assertEquals("", Updater.tail(new File(folder.getRoot(), "missing.txt"), "run", 15));
    }

    @Test
    public void perfLinesAreCutAndCountedFromTheEnd() throws Exception {
        File log = folder.newFile("log.txt");
        String hitch = "[2] [hitch] " + "y".repeat(700);
        StartTest.write(log, "[1] [perf] a\nchat\n" + hitch + "\n[3] [perf-sum] z\n");
        // Only the tagged lines count, so "chat" is dropped. The hitch line is cut to 600
        // characters, and with the limit set to kept.length only the last 2 of the 3 tagged lines
        // fit.
        String kept = hitch.substring(0, 600) + "\n[3] [perf-sum] z\n";
        assertEquals("=== performance lines of the run before (log.txt, " + log.length()
                + " bytes, the last 2 of 3 lines) ===\n" + kept, Updater.perfLines(log, kept.length()));
        StartTest.write(log, "chat\n");
        // A log with no tagged lines gives an empty string.
        assertEquals("", Updater.perfLines(log, 1000));
    }

    /**
     * 1080x2400 upright with turning allowed becomes a turned 2400x1080 surface; the render height
     * stays 600 and its width is 600 × 2400 / 1080 = 1333.
     */
    @Test
    public void surfaceSizing() {
        // An upright phone is taken as landscape; with turning forbidden the default height is raised.
        assertSizing(SurfaceSizing.of(1080, 2400, 600, true, 600, 1080, 1000, 1360, 2_700_000), 2400, 1080, 1333, 600, true);
        // Without turning, the width is raised to 1360 and the height follows, 1360 × 2400 / 1080
        // = 3022; on the 1440x1080 tablet below, 600 high would be only 800 wide, so 1360 wide
        // gives 1020 high, while 700 is kept and gives 933 wide.
        assertSizing(SurfaceSizing.of(1080, 2400, 600, false, 600, 1080, 1000, 1360, 2_700_000), 1080, 2400, 1360, 3022, false);
        // A 4:3 tablet is too narrow at the default height, which is raised to reach 1360 wide...
        assertSizing(SurfaceSizing.of(1440, 1080, 600, true, 600, 1080, 1000, 1360, 2_700_000), 1440, 1080, 1360, 1020, false);
        // ...while a height the player chose is kept.
        assertSizing(SurfaceSizing.of(1440, 1080, 700, true, 600, 1080, 1000, 1360, 2_700_000), 1440, 1080, 933, 700, false);
    }

    private static void assertSizing(SurfaceSizing s, int surfaceW, int surfaceH, int renderW, int renderH, boolean turned) {
        // The flag is compared as 1 or 0, so all five values go through one array comparison.
        assertArrayEquals(new int[] {surfaceW, surfaceH, renderW, renderH, turned ? 1 : 0},
                new int[] {s.surfaceWidth, s.surfaceHeight, s.renderWidth, s.renderHeight, s.turned ? 1 : 0});
    }

    @Test
    public void surfaceTestFile() throws Exception {
        File test = new File(folder.getRoot(), "userdata/surface-test.txt");
        // No file gives null.
        assertNull(SurfaceSizing.testFile(folder.getRoot()));
        StartTest.write(test, "view 800 600\nnoturn\n");
        // The view's width and height, then 1 for noturn.
        assertArrayEquals(new int[] {800, 600, 1}, SurfaceSizing.testFile(folder.getRoot()));
        StartTest.write(test, "view wide 600\n");
        // A width that is not a number gives null.
        assertNull(SurfaceSizing.testFile(folder.getRoot()));
    }
}
