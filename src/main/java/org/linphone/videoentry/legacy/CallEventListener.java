/*
 * Adds call-state and plain-message notifications to the call start and end callbacks.
 */
package org.linphone.videoentry.legacy;

import org.linphone.core.Call;

public interface CallEventListener extends CallActions{
    void notifyCallState(Call call, Call.State cstate, String message);
    void notifyMessage(String message);

}
