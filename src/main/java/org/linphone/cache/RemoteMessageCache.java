/*
 * Contract for a per-call store of push messages: entries are looked up, added and removed by call
 * id, and the message that ends a call decides whether it is logged as missed.
 */
package org.linphone.cache;

import com.google.firebase.messaging.RemoteMessage;

public interface RemoteMessageCache {

    public CacheEntry getValidEntry(String callId);

    public CacheEntry getEntry(String callId);

    public boolean addEntry(String callId, RemoteMessage message);

    public boolean remove(String callId);

    /**
     * Whether the call that this call-ended message closes is a missed call.
     */
    public boolean shouldLogMissedCall(String callId, RemoteMessage message);
}
