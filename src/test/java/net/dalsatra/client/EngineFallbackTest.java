/*
 * Serves a release whose engine is a few bytes of text rather than a library. The client must
 * still start, on the engine packed in the app, and the downloaded file must be gone from
 * files/engine.
 */
package net.dalsatra.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.GameServer;
import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class EngineFallbackTest {

    @Test
    public void aDownloadedEngineThatDoesNotLoadIsDeletedAndThePackedOneUsed() throws Exception {
        File root = Phone.root();
        GameServer server = EngineTest.serveEngine(root, "not an engine".getBytes(StandardCharsets.UTF_8));
        try {
            Phone.start(null);
            // A "start" line shows that the client came up despite the bad download.
            assertTrue(Phone.until(() -> Phone.log(root).startsWith("start"), 60_000));
            assertTrue(EngineTest.logged("engine: the one packed in the application"));
            // The rejected file is deleted, not just passed over, so a later start cannot pick it
            // up again.
            assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "engine/libmetin2client.so").exists());
        } finally {
            server.stop();
        }
    }
}
