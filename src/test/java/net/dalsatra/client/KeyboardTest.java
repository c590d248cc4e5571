package net.dalsatra.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Insets;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInputMethodManager;

import stubs.Phone;

/** On a 1200x540 view the client is 1200x540 too, so view and client pixels are the same. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1200dp-h540dp-land-mdpi")
public class KeyboardTest {

    @Test
    public void keysAndTheSoftKeyboardTypeIntoTheClient() throws Exception {
        Client client = new Client();
        GameActivity activity = client.activity;
        View view = (View) Phone.field(activity, "view");

        // Hardware keys: a letter, a Ctrl shortcut (no character), Back as Escape; volume stays with the system.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C, 0, KeyEvent.META_CTRL_ON));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // A down gives "key 30 1" plus its character 97, and A up gives "key 30 0". Ctrl+C gives
        // "key 46 1" with no char line. Back gives "key 1 1", and volume up adds nothing.
        assertEquals("key 30 1\nchar 97\nkey 30 0\nkey 46 1\nkey 1 1\n", client.sent());

        // The game captures text: the soft keyboard opens, and what it sends is typed.
        ShadowInputMethodManager keyboard = shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE));
        // "field 300" places the text field at y 300. The slide checks further down use that
        // value.
        client.say("text 1\nfield 300\n");
        assertTrue(keyboard.isSoftInputVisible());
        InputConnection input = view.onCreateInputConnection(new EditorInfo());
        // Each character of "hé" becomes one char line with its code point: 104, then 233.
        input.commitText("hé", 1);
        // Deleting two characters becomes two Backspace presses, each sent as key 14 down, char 8,
        // key 14 up.
        input.deleteSurroundingText(2, 0);
        // The Done action becomes Enter: key 28 down, char 13, key 28 up.
        input.performEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("char 104\nchar 233\nkey 14 1\nchar 8\nkey 14 0\nkey 14 1\nchar 8\nkey 14 0\nkey 28 1\nchar 13\nkey 28 0\n",
                client.sent());

        // Closed by the player, it opens again on a tap near the text field.
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        assertFalse(keyboard.isSoftInputVisible());
        View controls = (View) Phone.field(activity, "controls");
        long now = SystemClock.uptimeMillis();
        // The tap lands at (600, 310), 10 pixels below the field at 300, with the up 50 ms after
        // the down.
        controls.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 600, 310, 0));
        controls.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 600, 310, 0));
        Phone.idle(500);
        assertTrue(keyboard.isSoftInputVisible());

        // The view slides up so the field is in the middle of what the keyboard leaves, at most by its height.
        View root = (View) view.getParent();
        root.dispatchApplyWindowInsets(ime(200));
        // 540 high with a 200 keyboard leaves 340, whose middle is 170. The field at 300 is moved
        // by 170 - 300 = -130.
        assertEquals(170 - 300, view.getTranslationY(), 0f);
        client.say("text 1\nfield 500\n");
        // The field at 500 would need 170 - 500 = -330, but the move is capped at the keyboard's
        // height, so -200.
        assertEquals(-200, view.getTranslationY(), 0f);
        root.dispatchApplyWindowInsets(ime(0));
        // Once the keyboard's inset is 0, the view returns to translation 0.
        assertEquals(0, view.getTranslationY(), 0f);
    }

    private static WindowInsets ime(int height) {
        // Only the IME type is set, with height as its bottom inset.
        return new WindowInsets.Builder().setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, height)).build();
    }
}
