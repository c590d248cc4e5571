/*
 * Translates an Android key code into the scan code the native client reads, or 0 for keys it
 * leaves to the system. Contiguous runs of Android codes (A to Z, the digit row 1 to 9, the number
 * pad, F1 to F10) are mapped by table index or by offset. Every other key is matched one by one in
 * the switch. It keeps no state and is only used through its static method.
 */
package net.dalsatra.client;

import android.view.KeyEvent;

/**
 * Android key codes to the DirectInput scan codes the native client reads.
 */
final class Keys {

	/* Scan codes of A to Z, in the order of the Android key codes. */
	private static final int[] LETTERS = { 30, 48, 46, 32, 18, 33, 34, 35, 23, 36, 37, 38, 50,
			49, 24, 25, 16, 19, 31, 20, 22, 47, 17, 45, 21, 44 };

	/* Scan codes of the number pad's 0 to 9. */
	private static final int[] NUMPAD = { 82, 79, 80, 81, 75, 76, 77, 71, 72, 73 };

	/**
	 * Never instantiated: the class holds only a static table lookup.
	 */
	private Keys() {
	}

	/* The scan code, or 0 for a key that stays with the system (volume and the like). */
	static int fromAndroid(int keyCode) {
		// Android's codes for A to Z are consecutive, so the offset from KEYCODE_A indexes LETTERS
		// directly: A gives LETTERS[0] = 30 and Z gives LETTERS[25] = 44.
		if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) {
			return LETTERS[keyCode - KeyEvent.KEYCODE_A];
		}
		// The digit row: 1 to 9 are 2 to 10, and 0 is 11.
		if (keyCode >= KeyEvent.KEYCODE_1 && keyCode <= KeyEvent.KEYCODE_9) {
			// KEYCODE_3 is 2 past KEYCODE_1, so it gives 2 + 2 = 4. KEYCODE_0 comes before
			// KEYCODE_1 in Android's numbering, so it misses this range and is handled in the
			// switch.
			return keyCode - KeyEvent.KEYCODE_1 + 2;
		}
		if (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9) {
			// Number pad 5 is 5 past KEYCODE_NUMPAD_0 and gives NUMPAD[5] = 76.
			return NUMPAD[keyCode - KeyEvent.KEYCODE_NUMPAD_0];
		}
		// F1 to F10 are 59 to 68; F11 and F12 follow at 87.
		if (keyCode >= KeyEvent.KEYCODE_F1 && keyCode <= KeyEvent.KEYCODE_F10) {
			// F5 is 4 past F1 and gives 4 + 59 = 63.
			return keyCode - KeyEvent.KEYCODE_F1 + 59;
		}
		// The keys left over do not line up with their scan codes as a run, so each one is listed
		// with its value.
		switch (keyCode) {
			case KeyEvent.KEYCODE_0: return 11;
			case KeyEvent.KEYCODE_F11: return 87;
			case KeyEvent.KEYCODE_F12: return 88;
			/* The phone's Back key is Escape. */
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_ESCAPE: return 1;
			case KeyEvent.KEYCODE_MINUS: return 12;
			case KeyEvent.KEYCODE_EQUALS: return 13;
			case KeyEvent.KEYCODE_DEL: return 14;
			case KeyEvent.KEYCODE_TAB: return 15;
			case KeyEvent.KEYCODE_LEFT_BRACKET: return 26;
			case KeyEvent.KEYCODE_RIGHT_BRACKET: return 27;
			case KeyEvent.KEYCODE_ENTER: return 28;
			case KeyEvent.KEYCODE_CTRL_LEFT: return 29;
			case KeyEvent.KEYCODE_SEMICOLON: return 39;
			case KeyEvent.KEYCODE_APOSTROPHE: return 40;
			case KeyEvent.KEYCODE_GRAVE: return 41;
			case KeyEvent.KEYCODE_SHIFT_LEFT: return 42;
			case KeyEvent.KEYCODE_BACKSLASH: return 43;
			case KeyEvent.KEYCODE_COMMA: return 51;
			case KeyEvent.KEYCODE_PERIOD: return 52;
			case KeyEvent.KEYCODE_SLASH: return 53;
			case KeyEvent.KEYCODE_SHIFT_RIGHT: return 54;
			case KeyEvent.KEYCODE_NUMPAD_MULTIPLY: return 55;
			case KeyEvent.KEYCODE_ALT_LEFT: return 56;
			case KeyEvent.KEYCODE_SPACE: return 57;
			case KeyEvent.KEYCODE_CAPS_LOCK: return 58;
			case KeyEvent.KEYCODE_NUM_LOCK: return 69;
			case KeyEvent.KEYCODE_NUMPAD_SUBTRACT: return 74;
			case KeyEvent.KEYCODE_NUMPAD_ADD: return 78;
			case KeyEvent.KEYCODE_NUMPAD_DOT: return 83;
			case KeyEvent.KEYCODE_NUMPAD_ENTER: return 156;
			case KeyEvent.KEYCODE_CTRL_RIGHT: return 157;
			case KeyEvent.KEYCODE_NUMPAD_DIVIDE: return 181;
			case KeyEvent.KEYCODE_ALT_RIGHT: return 184;
			case KeyEvent.KEYCODE_MOVE_HOME: return 199;
			case KeyEvent.KEYCODE_DPAD_UP: return 200;
			case KeyEvent.KEYCODE_PAGE_UP: return 201;
			case KeyEvent.KEYCODE_DPAD_LEFT: return 203;
			case KeyEvent.KEYCODE_DPAD_RIGHT: return 205;
			case KeyEvent.KEYCODE_MOVE_END: return 207;
			case KeyEvent.KEYCODE_DPAD_DOWN: return 208;
			case KeyEvent.KEYCODE_PAGE_DOWN: return 209;
			case KeyEvent.KEYCODE_INSERT: return 210;
			case KeyEvent.KEYCODE_FORWARD_DEL: return 211;
			// Any unlisted key gives 0. KeyboardTest expects nothing to be sent for volume up, so
			// callers must treat 0 as a key they do not pass on.
			default: return 0;
		}
	}
}
