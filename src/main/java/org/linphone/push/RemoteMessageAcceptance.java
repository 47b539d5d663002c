/*
 * Decides whether an incoming FCM push should be handled, using a cache of earlier messages keyed
 * by the "fcm-notification-id" data field. While SIP is connected every message is refused.
 * Otherwise a local-call push passes only when no valid cache entry exists for its id, and a
 * remote-call push is checked against the cached entry.
 */
package org.linphone.push;

import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.linphone.cache.CacheEntry;
import org.linphone.cache.RemoteMessageCache;

public class RemoteMessageAcceptance implements RemoteMessageFilter {

    private RemoteMessageCache cache;

    public RemoteMessageAcceptance(RemoteMessageCache cache) {
        this.cache = cache;
    }

    @Override
    public boolean shouldAccept(boolean isSipConnected, RemoteMessage message) {
        Map<String, String> data = message.getData();
        if (isSipConnected) {
            Log.d( "RemoteMessageAcceptance","Discarding FCM message because SIP is connected");

            return false;
        }
        String id = data.get("fcm-notification-id");
        if (XipCallHeaders.isLocalCall(message)) {
            return cache.getValidEntry(id)==null;
        }else if (XipCallHeaders.isRemoteCall(message)) {
            CacheEntry entry = cache.getEntry(id);
            if (entry == null) {
                return true;
            } else if (entry.isValid()) {
                Log.w( "RemoteMessageAcceptance","Discarding incoming call notification for already terminated call event: id = " + id);
                return false;
            }

            // Reached only when an entry exists but is not valid. A parallel-call push is refused
            // unless the cached message was itself a parallel call.
            RemoteMessage incomingCall = entry.getMessage();
            if (XipCallHeaders.isParallelCall(message) && !XipCallHeaders.isParallelCall(incomingCall)) {
                Log.w( "RemoteMessageAcceptance","Discarding incoming call notification for sequential incoming call event: id = " + id);
                return false;
            }
            return true;
        }
        // A message whose xip-callstate is neither "0" nor "1" is refused.
        return false;
    }
}
