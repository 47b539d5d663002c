/*
 * Static helpers: a fixed set of hardware keys the screens swallow, and three scans of the
 * engine's current calls (all calls, calls filtered by state, and a match by remote URI).
 */
package org.linphone;

import android.view.KeyEvent;

import org.linphone.core.Call;
import org.linphone.core.Core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

	/** The engine's calls. */
	public static List<Call> getCalls(Core core) {
		// Returns a new mutable snapshot: editing it leaves the engine's calls unchanged, and
		// later state changes do not show in it.
		return new ArrayList<>(Arrays.asList(core.getCalls()));
	}

	/** The engine's calls that are in one of the given states. */
	public static List<Call> getCallsInState(Core core, List<Call.State> states) {
		List<Call> calls = new ArrayList<>();
		for (Call call : core.getCalls()) {
			// Membership is tested with contains, so an empty states list returns no calls.
			if (states.contains(call.getState())) calls.add(call);
		}
		return calls;
	}

	/**
	 * True when a new call or a transfer cannot go to this URI: it is empty, or a call with that
	 * party is already up.
	 */
	public static boolean isInvalidTarget(Core core, String uri) {
		if (uri == null || uri.isEmpty()) return true;
		for (Call call : core.getCalls()) {
			// Exact comparison of URI-only forms. For example, "sip:100@host" matches a call from
			// sip:100@host under any display name, but not one whose URI differs in case or port.
			if (uri.equals(call.getRemoteAddress().asStringUriOnly())) return true;
		}
		return false;
	}
}
