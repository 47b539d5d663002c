package org.linphone.cache;

import com.google.firebase.messaging.i0;

public class CacheEntry {

    private final String key;
    private final boolean valid;
    private final i0 message;
    private final long timestamp;

    public CacheEntry(String key, boolean valid, i0 message) {
        this.key = key;
        this.valid = valid;
        this.message = message;
        this.timestamp = System.currentTimeMillis();
    }

    public String getKey() {
        return key;
    }

    public i0 getMessage() {
        return message;
    }

    public boolean isValid() {
        return valid;
    }
}
