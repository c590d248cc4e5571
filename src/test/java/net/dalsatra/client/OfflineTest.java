/*
 * Starts the game activity while the update server cannot be reached. Release.serve writes the
 * server's url into the data root, and stopping the server at once leaves that url pointing at a
 * closed port. With game data already on the phone, the client starts anyway and the launcher line
 * says so. Without data, the launcher reports a failure. A tap after a server comes up on the same
 * port then downloads the data and prepares the game.
 */
package net.dalsatra.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.GameServer;
import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

    @Test
    public void withTheServerDownTheDataOnThePhoneStarts() throws Exception {
        File root = Phone.root();
        // Serving and stopping at once leaves only the written url, with nothing listening there.
        new Release().serve(root).stop();
        StartTest.write(new File(root, "pack/index.dev"), "data\n");

        ActivityController<GameActivity> game = Phone.start(null);

        assertTrue(Phone.until(() -> Phone.log(root).startsWith("start"), 60_000));
        Phone.idle(200);
        assertEquals("The server cannot be reached – starting with the data on the phone…",
                Phone.field(Phone.field(game.get(), "launcher"), "line"));
    }

    @Test
    public void withoutDataTheLauncherFailsAndATapRetries() throws Exception {
        File root = Phone.root();
        Release release = new Release();
        GameServer down = release.serve(root);
        // The port is kept so the later server answers at the url already written.
        int port = down.port();
        down.stop();

        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        assertTrue(Phone.until(() -> Phone.failure(game.get()) != null, 60_000));
        assertTrue(Phone.failure(game.get()).startsWith("The server cannot be reached, and the game data is not downloaded yet."));

        // A server on the saved port makes the retry succeed; a click on the launcher view is the
        // retry.
        GameServer server = new GameServer(release.folder, port);
        try {
            ((View) Phone.field(game.get(), "launcher")).performClick();
            assertTrue(Phone.until(() -> (Boolean) Phone.field(game.get(), "prepared"), 60_000));
            assertNull(Phone.failure(game.get()));
            assertTrue(new File(root, "pack/index.dev").isFile());
        } finally {
            server.stop();
        }
    }
}
