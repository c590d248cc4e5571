/*
 * Checks engine updates. serveEngine publishes the given bytes as the manifest's "native" entry,
 * with the app's Java fingerprint and build 2. logged searches log lines under one tag. The test
 * serves a built library and checks that the client loaded it from files/engine. It then stops the
 * server and runs the Updater directly, to check that the kept engine is named even offline.
 */
package net.dalsatra.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.GameServer;
import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    /** A release whose engine is the bytes, for the app's fingerprint and a newer build. */
    static GameServer serveEngine(File root, byte[] engine) throws Exception {
        Release release = new Release();
        // The fingerprint is read from the asset file in src/main/assets and trimmed of its line
        // end, so the entry matches the app under test.
        release.manifest.put("native", release.add("client/android/engine/libmetin2client.so", engine)
                .put("fingerprint", StartTest.read(new File("src/main/assets/java-fingerprint.txt")).trim())
                .put("build", 2));
        return release.serve(root);
    }

    static boolean logged(String line) {
        // The match is by prefix, so callers pass only the start of a log line.
        return ShadowLog.getLogsForTag("Metin2").stream().anyMatch(log -> log.msg.startsWith(line));
    }

    @Test
    public void aNewerEngineIsDownloadedLoadedAndKeptForOfflineStarts() throws Exception {
        File root = Phone.root();
        GameServer server = serveEngine(root, Files.readAllBytes(new File("target/native/libmetin2client.so").toPath()));
        File downloaded = new File(RuntimeEnvironment.getApplication().getFilesDir(), "engine/libmetin2client.so");

        Phone.start(null);
        assertTrue(Phone.until(() -> Phone.log(root).startsWith("start"), 60_000));
        // The line goes on with details after " ("; only the part up to the path is checked.
        assertTrue(logged("engine: " + downloaded + " ("));

        server.stop();
        // The progress listener ignores every update. With the server stopped, run() must report
        // OFFLINE and still return the engine downloaded before.
        Updater.Result offline = new Updater(RuntimeEnvironment.getApplication(), root, (label, done, total) -> { }).run();
        assertEquals(Updater.OFFLINE, offline.state);
        assertEquals(downloaded, offline.engine);
    }
}
