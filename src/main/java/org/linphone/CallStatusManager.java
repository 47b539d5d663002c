package org.linphone;

/**
 * Whether a call is active (the call screen clears it when its call ends).
 */
public class CallStatusManager {
    private static final CallStatusManager instance = new CallStatusManager();
    private boolean callActive;

    public static CallStatusManager getInstance() {
        return instance;
    }

    public synchronized void setCallActive(boolean active) {
        callActive = active;
    }
}
