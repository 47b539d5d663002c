package org.linphone.xipmobile;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.linphone.LinphoneManager;
import org.linphone.VideoEntryApp;

/**
 * External component that delivers broadcasted messages from Android
 */
public class LinphoneBroadcastReceiver extends android.content.BroadcastReceiver {
	private static final String TAG = LinphoneBroadcastReceiver.class.getSimpleName();

	// Receive the broadcasted Intent
	@Override
    public void onReceive(Context context, Intent intent) {
        // Registration is skipped while the linphone interactor controls it. The string passed to
        // register names this receiver as the requester.
        if (!VideoEntryApp.getInstance().isControlledByLinphoneInteractor()) {
            // Register linphone unless the linphone interactor controls it
            LinphoneManager.getInstance().register("XM_LinphoneBroadcastReceiver");
        } else {
            Log.d(TAG, "Not register linphone. Is under control of linphoneInteractor");
        }
	}
}
