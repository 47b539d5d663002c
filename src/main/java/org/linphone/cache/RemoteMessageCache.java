package org.linphone.cache;

import com.google.firebase.messaging.i0;

public interface RemoteMessageCache {

    public CacheEntry getValidEntry(String callId);

    public CacheEntry getEntry(String callId);

    public boolean addEntry(String callId, i0 message);

    public boolean remove(String callId);
}
