package org.linphone;

import android.util.Log;

import org.linphone.core.Call;
import org.linphone.videoentry.legacy.CallEventListener;

/**
 * Receives the call events that CallManager forwards from the SIP engine ([calls] opens the call
 * screen from here). It is a plain object, not a screen: nothing starts or lays out a dialer, and
 * the events must find a listener whenever the engine runs, with or without a window.
 */
public class DialerActivity implements CallEventListener {
    private static final String TAG = "DialerActivity";
    private static final DialerActivity instance = new DialerActivity();

    public static DialerActivity getInstance() {
        return instance;
    }

    @Override
    public void notifyCallState(Call call, Call.State cstate, String message) {
        Log.d(TAG, "Call state " + cstate + ": " + message);
    }

    @Override
    public void notifyMessage(String message) {
        Log.d(TAG, "Message: " + message);
    }

    @Override
    public void onCallStarted() {
        Log.d(TAG, "Call started");
    }

    @Override
    public void onCallEnded() {
        Log.d(TAG, "Call ended");
    }
}
