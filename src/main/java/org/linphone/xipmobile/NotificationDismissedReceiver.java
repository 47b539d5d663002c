/*
 * Stops the ringtone whenever this receiver gets a broadcast; the log line ties that broadcast to
 * a notification being swiped away.
 */
package org.linphone.xipmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.linphone.RingtoneController;

public class NotificationDismissedReceiver extends BroadcastReceiver {

    private final String logTag = NotificationDismissedReceiver.class.getSimpleName();

    public NotificationDismissedReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(logTag, "Stopping notification sound after swipe");
        // A static call, so the receiver needs no reference to the controller.
        RingtoneController.stop();
    }
}
