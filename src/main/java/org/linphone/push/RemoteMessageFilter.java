/*
 * Contract for deciding whether an FCM message should be processed, given the SIP connection
 * state.
 */
package org.linphone.push;

import com.google.firebase.messaging.RemoteMessage;

public interface RemoteMessageFilter {
    boolean shouldAccept(boolean isSipConnected, RemoteMessage message);
}
