/*
 * A stateless singleton. refresh reads the engine's current call and mic state and the
 * remote-commands preference, then enables or disables the call screen's buttons. Without an
 * engine it changes nothing.
 */
package org.linphone;

import android.preference.PreferenceManager;

import com.came.videoentry.R;

import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.ui.XM_MuteMicButton;

/**
 * Sets the call screen's controls from the state of its call.
 */
public class UiStateManager {
    private static final UiStateManager instance = new UiStateManager();

    public static UiStateManager getInstance() {
        return instance;
    }

    /**
     * Answer works on a call that rings or that the far end has connected, until the user has taken
     * it; open door and aux work while there is a call and remote commands are allowed (the setting
     * the contact screens follow); mute shows whether the mic is off.
     */
    public void refresh(XM_VideoCallActivity screen) {
        Core core = LinphoneManager.getCore();
        if (core == null) {
            return;
        }
        Call call = core.getCurrentCall();
        Call.State state = call != null ? call.getState() : null;
        // Example: a call that is OutgoingRinging or Paused leaves answer disabled. One in
        // StreamsRunning enables it unless callInProgress shows the user has already answered.
        boolean answerable = state == Call.State.IncomingReceived || state == Call.State.IncomingEarlyMedia
                || state == Call.State.Connected || state == Call.State.StreamsRunning;
        // The preference defaults to true, so commands work until the setting is turned off.
        // Without a call they stay disabled.
        boolean commands = call != null && PreferenceManager.getDefaultSharedPreferences(screen)
                .getBoolean(screen.getString(R.string.can_send_remote_commands), true);
        screen.findViewById(R.id.Call).setEnabled(answerable && !XM_VideoCallActivity.callInProgress);
        screen.findViewById(R.id.Opendoor).setEnabled(commands);
        screen.findViewById(R.id.Aux).setEnabled(commands);
        ((XM_MuteMicButton) screen.findViewById(R.id.toggleMuteMic)).setMicMuted(!core.micEnabled());
    }
}
