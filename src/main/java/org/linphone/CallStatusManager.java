/*
 * A singleton whose setCallActive records nothing, so calling it has no effect.
 */
package org.linphone;

/**
 * Told by the call screen when its call ends; nothing asks it.
 */
public class CallStatusManager {
    private static final CallStatusManager instance = new CallStatusManager();

    public static CallStatusManager getInstance() {
        return instance;
    }

    public void setCallActive(boolean active) {
    }
}
