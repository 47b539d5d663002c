package org.linphone;

import android.view.KeyEvent;

/**
 * Key filter of the app's screens, and helpers over the SIP engine's calls.
 */
public class KeyUtils {

	/**
	 * True for the hardware keys that the screens consume: those that would start the phone's own
	 * call handling (CALL, ENDCALL) or leave the screen for another one (SEARCH, MENU) while a
	 * door-entry call or list is shown. BACK, volume and all other keys go on to the screen.
	 */
	public static boolean isInterceptedKey(int keyCode) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_CALL:
			case KeyEvent.KEYCODE_ENDCALL:
			case KeyEvent.KEYCODE_SEARCH:
			case KeyEvent.KEYCODE_MENU:
				return true;
			default:
				return false;
		}
	}
}
