/*
 * Keeps at most one push message per call id in a map guarded by a single lock, so additions,
 * lookups and removals from different threads see a consistent map. An entry's validity is decided
 * once, when it is added, from XipCallHeaders.isLocalCall on the message, and getValidEntry then
 * filters on that flag. The missed-call decision reads only the close reason carried in the ending
 * message, not the cache.
 */
package org.linphone.cache;

import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

import org.linphone.push.CloseReason;
import org.linphone.push.XipCallHeaders;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessageCacheImpl implements RemoteMessageCache {

    private final Map<String,CacheEntry> entries = new HashMap<>();
    private static final String logTag = "RemoteMessageCacheImpl";
    /**
     * Static, so every instance shares this one lock even though each instance has its own map.
     */
    private static final Object lock = new Object();


    /**
     * Looks up by key through getEntry, which takes the same lock again; Java monitors are
     * reentrant, so calling this from inside addEntry does not deadlock.
     */
    private boolean containsEntry(CacheEntry entry){
        CacheEntry contained = getEntry(entry.getKey());
        if(contained != null) return true;
        return false;
    }

    @Override
    public CacheEntry getValidEntry(String callId) {
        CacheEntry entry = getEntry(callId);
        if(entry != null && entry.isValid()) return entry;
        return null;
    }

    @Override
    public CacheEntry getEntry(String callId){
        synchronized (lock){
            return entries.get(callId);
        }
    }

    @Override
    public boolean addEntry(String callId, RemoteMessage message) {
        synchronized (lock){
            CacheEntry currentEntry = new CacheEntry(callId,
                    XipCallHeaders.isLocalCall(message),
                    message);

            // A second add for the same call id is refused and the first message is kept; for
            // example, two pushes for call id X return true and then false.
            if(! containsEntry(currentEntry)){
                entries.put(callId, currentEntry);
                return true;
            }else{
                Log.w(logTag,"Cannot add to cache: already present!");
            }

            return false;
        }
    }

    @Override
    public boolean remove(String callId) {
        boolean removed = false;
        synchronized (lock){

            // Checks presence first so the return value tells whether anything was removed; an
            // unknown id returns false.
            CacheEntry entry = entries.get(callId);
            if(entry != null) {
                entries.remove(callId);
                removed = true;
            }
        }
        return removed;
    }

    /**
     * An ended call is missed unless it was answered.
     */
    @Override
    public boolean shouldLogMissedCall(String callId, RemoteMessage message) {
        // Any value other than ANSWERED that fromValue returns for the xip-closereason data field
        // counts as missed; callId is not consulted.
        return CloseReason.fromValue(message.getData().get("xip-closereason")) != CloseReason.ANSWERED;
    }
}
