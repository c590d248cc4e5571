/*
 * Checks the three reasons logs are sent to the served server. A run.marker left from before gives
 * "unclean". The log-upload.on opt-in after a clean run gives "perf". A send-log.flag written
 * while the client runs gives "player". Each test plants files under the phone root, starts the
 * activity and waits for server.reports().
 */
package net.dalsatra.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.GameServer;
import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {

    @Test
    public void anUncleanLastRunSendsItsLogs() throws Exception {
        File root = Phone.root();
        // A run.marker present at start makes the report go out with the reason "unclean".
        StartTest.write(new File(root, "run.marker"), "");
        StartTest.write(new File(root, "log.txt"), "the last words\n");
        StartTest.write(new File(root, "java-crash.txt"), "java.lang.IllegalStateException\n");
        GameServer server = new Release().serve(root);
        try {
            Robolectric.buildActivity(GameActivity.class).setup();
            assertTrue(Phone.until(() -> !server.reports().isEmpty(), 60_000));
            GameServer.Report report = server.reports().get(0);
            assertEquals("unclean", report.reason());
            // Each header gives the file's size: "the last words\n" is 15 bytes.
            assertTrue(report.body().startsWith("=== the run before (log.txt, 15 bytes) ===\nthe last words\n"));
            // "java.lang.IllegalStateException\n" is 10 + 21 + 1 = 32 bytes.
            assertTrue(report.body().contains("=== Java (java-crash.txt, 32 bytes) ===\njava.lang.IllegalStateException\n"));
            // The marker and the Java crash file are deleted once sent, so the next start has
            // nothing left over to report.
            assertFalse(new File(root, "run.marker").exists());
            assertFalse(new File(root, "java-crash.txt").exists());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aCleanRunSendsItsPerformanceLinesOnce() throws Exception {
        File root = Phone.root();
        StartTest.write(new File(root, "userdata/log-upload.on"), "");
        StartTest.write(new File(root, "log.txt"), "[1] [perf] fps 60\n[2] chat\n[3] [hitch] 140 ms\n");
        GameServer server = new Release().serve(root);
        try {
            Robolectric.buildActivity(GameActivity.class).setup();
            // The appearance of perf-sent.txt marks the upload as done.
            assertTrue(Phone.until(() -> new File(root, "userdata/perf-sent.txt").isFile(), 60_000));
            assertEquals(1, server.reports().size());
            assertEquals("perf", server.reports().get(0).reason());
            assertTrue(server.reports().get(0).body().endsWith(" 2 lines) ===\n[1] [perf] fps 60\n[3] [hitch] 140 ms\n"));

            ActivityController<GameActivity> again = Robolectric.buildActivity(GameActivity.class).setup();
            assertTrue(Phone.until(() -> (Boolean) Phone.field(again.get(), "prepared"), 60_000));
            // The condition is never true, so this just waits 500 ms, giving the second start time
            // to send again.
            Phone.until(() -> false, 500);
            // Still one report: what perf-sent.txt recorded is not sent twice.
            assertEquals(1, server.reports().size());
        } finally {
            server.stop();
        }
    }

    @Test
    public void thePlayersRequestSendsTheLogsWhileTheClientRuns() throws Exception {
        File root = Phone.root();
        GameServer server = new Release().serve(root);
        try {
            Phone.start(null);
            assertTrue(Phone.until(() -> Phone.log(root).startsWith("start"), 60_000));
            // The flag is written while the client runs, and no restart is needed for it to be
            // noticed.
            StartTest.write(new File(root, "userdata/send-log.flag"), "");
            assertTrue(Phone.until(() -> !server.reports().isEmpty(), 60_000));
            assertEquals("player", server.reports().get(0).reason());
            assertTrue(server.reports().get(0).body().startsWith("=== this run (log.txt, "));
            // The flag is deleted after sending, so one request gives one report.
            assertFalse(new File(root, "userdata/send-log.flag").exists());
        } finally {
            server.stop();
        }
    }
}
