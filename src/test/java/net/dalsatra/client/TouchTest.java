/*
 * Runs the touch controls against a running client with the phone's graphics. Events are built
 * with MotionEvent.obtain and handed to TouchControls, and each client.sent() returns the lines
 * sent since the previous call. client.say gives the client its state lines (ingame, overui,
 * autoattack, covered), which change how the same touch is sent. A single test walks through the
 * stick, the attack button, taps, a long press, a camera drag, a pinch and the auto-attack and
 * covered cases. The expected output of each step is checked before the next step starts.
 */
package net.dalsatra.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.Phone;

/**
 * On a 1200x540 view the client is 1200x540 too, so view and client pixels are the same.
 * The graphics are the phone's, so the art loads as it does in the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1200dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TouchTest {

    private TouchControls controls;
    /**
     * Set on each down and reused by every later event of that gesture, since MotionEvent needs
     * the gesture's down time.
     */
    private long downTime;

    /** One event, its pointers (id 0, 1, ...) at the x, y pairs, `after` ms past the gesture's start. */
    private void touch(int action, long after, float... xy) {
        // xy holds x, y pairs, so the pointer count is half its length.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = SystemClock.uptimeMillis();
        }
        // The trailing arguments are meta state 0, button state 0, precisions 1 and 1, then device
        // id, edge flags, source and flags all 0.
        controls.onTouchEvent(MotionEvent.obtain(downTime, downTime + after, action, properties.length,
                properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void theControlsDriveTheClient() throws Exception {
        // HUD art and radii of the mobile-ui module: a file in its folder before one in its zip,
        // then the packed art.
        File mods = new File(Phone.root(), "mods");
        String art = "mobile-ui/client/mobileui/mobileui/hud/";
        byte[] small = Files.readAllBytes(new File("src/main/assets/hud/stick_knob_up.png").toPath());
        // write is called first only to create the folders; the next line replaces its empty text
        // with the PNG bytes.
        StartTest.write(new File(mods, "mobile-ui/" + art + "attack_down.png"), "");
        Files.write(new File(mods, "mobile-ui/" + art + "attack_down.png").toPath(), small);
        // The zip's controls.txt sets the stick radius to 90.
        Files.write(new File(mods, "mobile-ui.zip").toPath(), Release.zip(art + "controls.txt", "stick_radius=90\n"));
        Client client = new Client();
        controls = (TouchControls) Phone.field(client.activity, "controls");
        client.say("ingame 1\n");
        Phone.idle(500);
        // The control points are sent once.
        String log = Phone.log(client.root);
        // The stick's centre, 180, 390, and the attack button's, 1050, 418.
        assertTrue(log.contains("\npoints 180 390 1050 418\n"));
        // The first and last index are the same, so the points line was sent once.
        assertEquals(log.indexOf("points"), log.lastIndexOf("points"));
        // Discards what was sent so far, so the steps below see only their own output.
        client.sent();
        assertEquals(90f, (Float) Phone.field(controls, "stickLayoutRadius"), 0f);
        // The folder's attack_down.png is the 64 px knob copied above; attackUp keeps the packed
        // art's 128 px.
        assertEquals(64, ((Bitmap) Phone.field(controls, "attackDown")).getWidth());
        assertEquals(128, ((Bitmap) Phone.field(controls, "attackUp")).getWidth());

        // The stick (at 180, 390 with radius 90) pushes and releases.
        touch(MotionEvent.ACTION_DOWN, 0, 225, 390);
        touch(MotionEvent.ACTION_MOVE, 20, 180, 570);
        touch(MotionEvent.ACTION_UP, 40, 180, 570);
        // The down 45 px right of centre is half the radius of 90, giving 0.5 across; the move to
        // 180 px below is two radii, giving 2 down; the up sends all zeros.
        assertEquals("stick 1 0.5 0\nstick 1 0 2\nstick 0 0 0\n", client.sent());

        // The attack button holds the attack key.
        touch(MotionEvent.ACTION_DOWN, 0, 1050, 418);
        touch(MotionEvent.ACTION_UP, 40, 1050, 418);
        // Down and up on the button press and release key 57.
        assertEquals("key 57 1\nkey 57 0\n", client.sent());

        // A tap clicks; a second one soon after is a double click.
        touch(MotionEvent.ACTION_DOWN, 0, 600, 200);
        touch(MotionEvent.ACTION_UP, 50, 600, 200);
        touch(MotionEvent.ACTION_DOWN, 100, 600, 200);
        touch(MotionEvent.ACTION_UP, 150, 600, 200);
        // The second down comes 50 ms after the first up, at the same point, and sends 5 where the
        // first sent 1.
        assertEquals("pointer 0 600 200\npointer 1 600 200\npointer 2 600 200\n"
                + "pointer 0 600 200\npointer 5 600 200\npointer 2 600 200\n", client.sent());

        // A long press over the game's UI becomes a left drag.
        client.say("ingame 1\noverui 1\n");
        touch(MotionEvent.ACTION_DOWN, 0, 600, 200);
        // Held for 500 ms, the touch turns into a drag; the up 50 px right sends 2 at the new
        // point.
        Phone.idle(500);
        touch(MotionEvent.ACTION_UP, 600, 650, 200);
        assertEquals("pointer 0 600 200\npointer 6 600 200\npointer 2 650 200\n", client.sent());

        // A drag elsewhere eases a camera turn: 100 px at the default 1.8 ends 180 px away.
        client.say("ingame 1\n");
        touch(MotionEvent.ACTION_DOWN, 0, 600, 200);
        touch(MotionEvent.ACTION_MOVE, 20, 700, 200);
        touch(MotionEvent.ACTION_UP, 40, 700, 200);
        Phone.idle(1000);
        String turn = client.sent();
        assertTrue(turn, turn.startsWith("pointer 0 600 200\npointer 3 600 200\npointer 0 "));
        // 100 px moved at 1.8 gives 180 px, so the eased turn ends at 600 + 180 = 780.
        assertTrue(turn, turn.endsWith("pointer 4 780 200\n"));

        // Two fingers spread to three times their span: log 3 / log 1.07 steps of 120 in wheel turns.
        touch(MotionEvent.ACTION_DOWN, 0, 500, 200);
        touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 10, 500, 200, 600, 200);
        touch(MotionEvent.ACTION_MOVE, 20, 500, 200, 800, 200);
        touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 30, 500, 200, 800, 200);
        touch(MotionEvent.ACTION_UP, 40, 500, 200);
        Phone.idle(2000);
        int wheel = 0;
        for (String line : client.sent().split("\n")) {
            wheel += line.startsWith("wheel ") ? Integer.parseInt(line.substring(6)) : 0;
        }
        // The span grows from 100 to 300 px, a factor of 3; ln 3 / ln 1.07 is about 16.24 steps,
        // times 120 about 1948, with a tolerance of 1.
        assertEquals(Math.round(Math.log(3) / Math.log(1.07) * 120), wheel, 1);

        // Auto-attack holds the key while the stick is idle.
        client.say("ingame 1\nautoattack 1\n");
        touch(MotionEvent.ACTION_DOWN, 0, 180, 390);
        touch(MotionEvent.ACTION_UP, 40, 180, 390);
        client.say("ingame 1\n");
        // Auto-attack alone presses and releases the key; the tap on the idle stick sends two zero
        // stick lines; leaving auto-attack presses and releases once more.
        assertEquals("key 57 1\nkey 57 0\nstick 0 0 0\nstick 0 0 0\nkey 57 1\nkey 57 0\n", client.sent());

        // A covered stick lets go, and a touch there goes to the game.
        touch(MotionEvent.ACTION_DOWN, 0, 225, 390);
        client.say("ingame 1\ncovered 1\n");
        touch(MotionEvent.ACTION_UP, 40, 225, 390);
        touch(MotionEvent.ACTION_DOWN, 0, 225, 390);
        // The down starts the stick; covering it sends the zero stick line, and the next down at
        // that spot goes to the game as pointer 0.
        assertEquals("stick 1 0.5 0\nstick 0 0 0\npointer 0 225 390\n", client.sent());
    }
}
