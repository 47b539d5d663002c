/*
 * Supplies the CallEventListener that should receive call events.
 */
package org.linphone.videoentry.legacy;

public interface CallListenerProvider {
    CallEventListener getCallListener();
}
