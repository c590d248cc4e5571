/*
 * Follows an app update from the manifest to the installer's answers. A release whose manifest
 * lists a newer APK is served, and the activity starts. Once preparation has ended, the APK must
 * be in update/metin2.apk and an installer session must be open for this package. The activity
 * then receives three answers as INSTALLED intents: one asking for the player's consent, one
 * blocked by policy, and one with no status, which must count as a failure.
 */
package net.dalsatra.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.GameServer;
import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    @Test
    public void aNewerAppIsHandedToTheInstallerAndItsAnswersReachTheLauncher() throws Exception {
        File root = Phone.root();
        Release release = new Release();
        byte[] apk = "the next version of the app".getBytes(StandardCharsets.UTF_8);
        // Release.add stores the bytes under that path and returns the file's JSON entry. The
        // entry gets versionCode 2 and becomes the manifest's "apk".
        release.manifest.put("apk", release.add("client/android/app.apk", apk).put("versionCode", 2));
        GameServer server = release.serve(root);
        try {
            ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
            // The name passed is that of the preparation thread. The checks below need its
            // download and installer session to be complete.
            StartTest.join("Metin2-prepare");
            assertArrayEquals(apk, Files.readAllBytes(new File(root, "update/metin2.apk").toPath()));
            PackageInstaller installer = RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller();
            // Index 0: the update's session is expected to be the only one open.
            PackageInstaller.SessionInfo session = installer.getAllSessions().get(0);
            assertEquals("net.dalsatra.client", session.getAppPackageName());

            // The installer asks for the player's confirmation: its screen is started.
            Intent consent = new Intent("android.content.pm.action.CONFIRM_INSTALL");
            game.newIntent(new Intent("net.dalsatra.client.INSTALLED")
                    .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                    .putExtra(Intent.EXTRA_INTENT, consent));
            // assertSame requires that the very Intent from EXTRA_INTENT is started, not a copy of
            // it.
            assertSame(consent, shadowOf(game.get()).getNextStartedActivity());

            game.newIntent(new Intent("net.dalsatra.client.INSTALLED")
                    .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_BLOCKED)
                    .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "install blocked by policy"));
            // Only the message's opening is checked. The EXTRA_STATUS_MESSAGE text may follow it
            // or not.
            assertTrue(Phone.failure(game.get()).startsWith("Your phone's security setting blocked the update."));

            // The installer's answer to a failed session comes back with no status (Robolectric's
            // installer sets none): an answer without a status counts as a failure.
            shadowOf(installer).setSessionFails(session.getSessionId());
            // Whatever the installer started for the failed session is taken from the application
            // and handed to the activity, as if the system had delivered it.
            game.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            assertTrue(Phone.failure(game.get()).startsWith("The update could not be installed"));
        } finally {
            // The server is stopped even when an assertion fails, so later tests do not find it
            // still running.
            server.stop();
        }
    }
}
