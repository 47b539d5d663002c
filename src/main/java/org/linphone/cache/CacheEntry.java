/*
 * Immutable record of one cached push message keyed by call id, holding a validity flag fixed at
 * construction and the creation time in milliseconds.
 */
package org.linphone.cache;

import com.google.firebase.messaging.RemoteMessage;

public class CacheEntry {

    private final String key;
    private final boolean valid;
    private final RemoteMessage message;
    private final long timestamp;

    public CacheEntry(String key, boolean valid, RemoteMessage message) {
        this.key = key;
        this.valid = valid;
        this.message = message;
        // Creation time is taken once here, and nothing in the class reads it back.
        this.timestamp = System.currentTimeMillis();
    }

    public String getKey() {
        return key;
    }

    public RemoteMessage getMessage() {
        return message;
    }

    public boolean isValid() {
        return valid;
    }
}
