/*
 * Acts only on ACTION_SCREEN_OFF. The public ringtoneAllowed flag is shared state: this receiver
 * clears it, and other code reads it and sets it again.
 */
package org.linphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The power key silences a ringing call: when the screen goes off the ringing stops, and it does
 * not start again for this call (the call screen allows it again when the call ends).
 */
public class ScreenOffReceiver extends BroadcastReceiver {
    /**
     * Starts true; this receiver only ever sets it to false.
     */
    public static boolean ringtoneAllowed = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            RingtoneController.stop();
            ringtoneAllowed = false;
        }
    }
}
