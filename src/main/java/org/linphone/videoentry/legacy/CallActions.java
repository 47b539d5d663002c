/*
 * Callbacks marking the start and the end of a call.
 */
package org.linphone.videoentry.legacy;

public interface CallActions {
    void onCallStarted();
    void onCallEnded();
}
