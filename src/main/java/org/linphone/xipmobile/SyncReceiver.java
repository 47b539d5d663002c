package org.linphone.xipmobile;

import android.content.Context;
import android.content.Intent;

/**
 * Allows external components communicate with the list via sync messages that are broadcasted by the system
 */
public class SyncReceiver extends android.content.BroadcastReceiver {

    private ListRefreshListener listener;

    /**
     * The listener is kept for the receiver's lifetime. Every broadcast delivered here, whatever
     * its action, calls refresh with no check on the intent.
     */
    public SyncReceiver(ListRefreshListener listener) {
        super();
        this.listener = listener;
    }

    /**
     * Action to take when a broadcasted message is received
     *
     * @param context The Context in which the receiver is running.
     * @param intent  The Intent being received.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Refresh the list
        listener.refresh();
    }
}
