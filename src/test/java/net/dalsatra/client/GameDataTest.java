/*
 * Checks the game data download. The first test serves a release with one mod. It compares the
 * pack files, the mod and its sha256 file, the server list, and the launcher's title and notes
 * with what was served. A second Updater run must then only check, and must delete unlisted and
 * partial files. The second test signs the manifest with a fresh EC key, which must be refused
 * before any pack folder is made.
 */
package net.dalsatra.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.GameServer;
import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class GameDataTest {

    @Test
    public void aFreshInstallDownloadsTheReleaseAndASecondRunNothing() throws Exception {
        File root = Phone.root();
        Release release = new Release();
        // The mod is a zip holding a single controls.txt. Its entry is named "mobile-ui", and the
        // checks below expect it stored under that name in mods/.
        JSONObject module = release.add("client/android/mods/mobile-ui.zip", Release.zip("controls.txt", "stick_radius=90\n"));
        release.manifest.put("mods", new JSONArray().put(module.put("name", "mobile-ui")));
        GameServer server = release.serve(root);
        try {
            ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
            // prepared is a private field read by reflection. The test waits up to 60 seconds for
            // it to become true.
            assertTrue(Phone.until(() -> (Boolean) Phone.field(game.get(), "prepared"), 60_000));
            Phone.idle(200);

            // None of these four files is added by the test, so they come from what Release holds
            // from the start.
            for (String name : new String[] {"00a1.bin", "00b2.bin", "index.dev", "manifest.bin"}) {
                assertArrayEquals(Files.readAllBytes(release.file("client/android/pack/" + name).toPath()),
                        Files.readAllBytes(new File(root, "pack/" + name).toPath()));
            }
            assertArrayEquals(Files.readAllBytes(release.file("client/android/mods/mobile-ui.zip").toPath()),
                    Files.readAllBytes(new File(root, "mods/mobile-ui.zip").toPath()));
            // The sidecar must hold the digest exactly as the manifest entry lists it.
            assertEquals(module.getString("sha256"), StartTest.read(new File(root, "mods/mobile-ui.zip.sha256")));
            // The server list is the manifest's "servers" object, pretty-printed with an indent of
            // 2.
            assertEquals(release.manifest.getJSONObject("servers").toString(2), StartTest.read(new File(root, "userdata/serverlist.json")));
            Object launcher = Phone.field(game.get(), "launcher");
            assertEquals("Aurelon2 – Dawn", Phone.field(launcher, "title"));
            assertEquals(release.manifest.getString("notes"), Phone.field(launcher, "notes"));

            // A second run downloads nothing, and deletes a file no longer listed and a leftover part.
            StartTest.write(new File(root, "pack/00ff.bin"), "old");
            StartTest.write(new File(root, "pack/00a1.bin.part"), "half");
            List<String> shown = new ArrayList<>();
            // The Updater runs here on the test's own thread, outside the activity. The listener
            // records each label it is given.
            new Updater(RuntimeEnvironment.getApplication(), root, (label, done, total) -> shown.add(label)).run();
            // Only the checking label appears, so nothing was downloaded again.
            assertEquals(List.of("Checking for updates…"), shown);
            assertFalse(new File(root, "pack/00ff.bin").exists());
            assertFalse(new File(root, "pack/00a1.bin.part").exists());
            // Deleting 00a1.bin.part must leave the finished 00a1.bin in place.
            assertTrue(new File(root, "pack/00a1.bin").isFile());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aManifestSignedWithAnotherKeyIsRefused() throws Exception {
        File root = Phone.root();
        KeyPairGenerator keys = KeyPairGenerator.getInstance("EC");
        keys.initialize(256);
        // The private key passed here signs the manifest instead of the key Release would use.
        GameServer server = new Release().serve(root, keys.generateKeyPair().getPrivate());
        try {
            ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
            assertTrue(Phone.until(() -> Phone.failure(game.get()) != null, 60_000));
            assertTrue(Phone.failure(game.get()).contains("the signature of the update list is invalid"));
            // No pack folder: a refused list stops the update before any file is written.
            assertFalse(new File(root, "pack").exists());
        } finally {
            server.stop();
        }
    }
}
