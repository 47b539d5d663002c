/*
 * Two callback interfaces for call screens: raw state changes, and the display updates that
 * CallListActivity derives from each state change and delivers right after it.
 */
package org.linphone;

import org.linphone.core.Call;

/**
 * What a call screen hears of the engine's calls (CallListActivity receives them from the engine
 * and passes them on).
 */
public class CallListeners {

    /**
     * A call changed state.
     */
    public interface CallEventListener {
        void onCallStateChanged(Call call, Call.State state, String message);
    }

    /**
     * A call changed in what the call list shows of it: its state, its media encryption and the
     * token the parties compare when it is encrypted (null when none).
     */
    public interface CallUpdateListener {
        void onCallUpdate(Call call, boolean encrypted, String authenticationToken);
    }
}
