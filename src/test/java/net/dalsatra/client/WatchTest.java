/*
 * Drives a running GameActivity through the Client helper and checks that the activity acts on
 * each kind of request. Requests arrive either as files under userdata or as command lines passed
 * to client.say. The results are read from Robolectric's shadows, from the activity's private
 * fields and from files in the data root. The three parts run in order on one activity, and the
 * last one finishes it.
 */
package net.dalsatra.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class WatchTest {

    @Test
    public void theWatchActsOnWhatTheRunningClientAsks() throws Exception {
        Client client = new Client();
        GameActivity activity = client.activity;

        // Only the game's own pages are opened; the request file goes either way.
        File open = new File(client.root, "userdata/open-url.txt");
        // The assertions that follow rely on the activity acting within 250 ms of main-looper
        // time, which Phone.idle advances.
        StartTest.write(open, "https://aurelon.example/news\n");
        Phone.idle(250);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://aurelon.example/news", page.getDataString());
        // getNextStartedActivity has already consumed the first page's intent, so the null below
        // means this other host started nothing, even though its request file was still removed.
        StartTest.write(open, "https://elsewhere.example/\n");
        Phone.idle(250);
        assertFalse(open.exists());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // In game: the copy reaches the clipboard, the touch options the controls, and the
        // notification permission is asked for once.
        client.say("ingame 1\ncamera 250\nopacity 50\nautoattack 1\ncopy Meet me at the gate\n");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Meet me at the gate", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Object controls = Phone.field(activity, "controls");
        // The camera value is divided by 100: 250 gives a sensitivity of 2.5, compared exactly.
        assertEquals(2.5f, (Float) Phone.field(controls, "cameraSensitivity"), 0f);
        // The opacity percentage is scaled to 0–255: 50% of 255 is 127.5, which is stored as 128.
        assertEquals(128, Phone.field(controls, "opacity"));
        // autoattack 1 shows up only as this key line in what the client has sent back.
        assertTrue(client.sent().contains("key 57 1\n"));
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The test takes this marker file as the record that the permission was already asked for.
        assertTrue(new File(client.root, "userdata/notify-ask.done").isFile());

        // A clean exit with a restart request: the marker goes, RestartActivity gets the pid.
        StartTest.write(new File(client.root, "userdata/restart.flag"), "");
        // The restart flag is written before the exit line, so it is already present when exit 0
        // is handled.
        client.say("exit 0\n");
        assertTrue(activity.isFinishing());
        assertFalse(new File(client.root, "run.marker").exists());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(RestartActivity.class.getName(), restart.getComponent().getClassName());
        // The default of -1 makes a missing pid extra fail instead of matching.
        assertEquals(android.os.Process.myPid(), restart.getIntExtra("pid", -1));
    }
}
