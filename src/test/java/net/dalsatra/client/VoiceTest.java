/*
 * Drives the voice recorder through files in userdata. The test writes a command to voice-rec.cmd;
 * the recorder deletes the file once taken and writes its state to voice-rec.state; a finished
 * recording lands in voice-rec.raw. The test checks that the microphone is asked for only once,
 * checks a recording's header and samples, and checks that a cancel or a pause of the game leaves
 * no recording.
 */
package net.dalsatra.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

    private File user;

    /** Gives the recorder a command and waits until it has taken it and its state begins with the word. */
    private void command(String command, String state) throws Exception {
        // The command counts as taken only when the file is gone and the state starts with the
        // expected word followed by a space.
        File file = new File(user, "voice-rec.cmd");
        StartTest.write(file, command + "\n");
        assertTrue(state, Phone.until(() -> {
            // The state file may not exist yet, so a failed read counts as not yet taken.
            try {
                return !file.exists() && StartTest.read(new File(user, "voice-rec.state")).startsWith(state + " ");
            } catch (Exception none) {
                return false;
            }
        }, 20_000));
        Phone.idle(50);
    }

    @Test
    public void theGameRecordsItsVoiceMessagesThroughFiles() throws Exception {
        Client client = new Client();
        user = new File(client.root, "userdata");
        File raw = new File(user, "voice-rec.raw");

        // Without the microphone, start asks for it once.
        command("start", "asking");
        assertTrue(Phone.until(() -> shadowOf(client.activity).getLastRequestedPermission() != null, 20_000));
        ShadowActivity.PermissionsRequest asked = shadowOf(client.activity).getLastRequestedPermission();
        // The request code 7421 is passed back below when the grant is reported.
        assertEquals(7421, asked.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
        command("start", "asking");
        // A second start while asking sends no new request: the last request is the same object.
        assertSame(asked, shadowOf(client.activity).getLastRequestedPermission());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        client.activity.onRequestPermissionsResult(7421, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // After the grant, the state returns to idle with both numbers at 0.
        assertEquals("idle 0 0\n", StartTest.read(new File(user, "voice-rec.state")));

        // Start, then stop: the M2P1 header, the rate in little-endian order, then 16-bit samples.
        command("start", "recording");
        // The pause lets some samples be recorded before the stop.
        Thread.sleep(100);
        command("stop", "idle");
        byte[] recording = Files.readAllBytes(raw.toPath());
        // After M2P1, the bytes 0x80 0x3e 0 0 read little-endian give 0x3e80, 16000.
        assertArrayEquals(new byte[] {'M', '2', 'P', '1', (byte) 0x80, 0x3e, 0, 0}, Arrays.copyOf(recording, 8));
        // An even length past the 8-byte header means at least one whole 16-bit sample.
        assertTrue(recording.length > 8 && recording.length % 2 == 0);

        // Cancelled or paused, nothing is kept.
        raw.delete();
        command("start", "recording");
        command("cancel", "idle");
        command("start", "recording");
        client.game.pause();
        // The pause removes the temporary file, and no raw file appears.
        assertTrue(Phone.until(() -> !new File(user, "voice-rec.raw.tmp").exists(), 20_000));
        assertFalse(raw.exists());
    }
}
