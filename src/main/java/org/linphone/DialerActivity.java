/*
 * A singleton call event listener. notifyCallState stops the ringtone on Connected or Released. On
 * Released it raises the missed-call count when the call was missed and writes the call log to the
 * database. onCallStarted opens the call screen, or the main screen first when none exists.
 */
package org.linphone;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.linphone.core.Call;
import org.linphone.videoentry.legacy.CallEventListener;

/**
 * Receives the call events that CallManager forwards from the SIP engine: a call that starts opens
 * the call screen, the ringing stops once a call is answered or ends, and every finished call goes
 * to the history. It is a plain object, not a screen: nothing starts or lays out a dialer, and the
 * events must find a listener whenever the engine runs, with or without a window.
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
        // Connected stops ringing for calls in both directions; Released covers every end of a
        // call, answered or not.
        if (cstate == Call.State.Connected || cstate == Call.State.Released) {
            RingtoneController.stop();
        }
        if (cstate == Call.State.Released) {
            // the call's log: In, Out or Missed in the history (its insert refreshes the open lists);
            // a missed one raises the lost-call count
            if (call.getCallLog().getStatus() == Call.Status.Missed && LinphoneActivity.isInstantiated()) {
                LinphoneActivity.instance().refreshCallLogs();
            }
            // Built with the application context, so logging does not depend on any screen being
            // open.
            new ContactDatabase(VideoEntryApp.getAppContext())
                    .insertCallLog(new CallRecord(call.getRemoteAddress()), call.getCallLog());
        }
    }

    @Override
    public void notifyMessage(String message) {
        Log.d(TAG, "Message: " + message);
    }

    /**
     * An incoming or outgoing call: the call screen opens, over the lock screen, unless it is open
     * already (it then shows the new call). The call screen works with the main screen: when a
     * pushed call comes in with no main screen open (the full-screen ringer brought the engine up),
     * the main screen opens first and opens the call screen (see LinphoneActivity.onCreate).
     */
    @Override
    public void onCallStarted() {
        XM_VideoCallActivity screen = XM_VideoCallActivity.getInstance();
        // A screen that is finishing or destroyed counts as absent, so a call after the last call
        // screen closed still opens a new one.
        if (screen == null || screen.isFinishing() || screen.isDestroyed()) {
            Context context = VideoEntryApp.getAppContext();
            // With the main screen alive, the call screen opens directly. Otherwise the main
            // screen opens, and its onCreate calls back here after setting its instance, which
            // then picks the call screen.
            Class<?> next = LinphoneActivity.isInstantiated() ? XM_VideoCallActivity.class : LinphoneActivity.class;
            // NEW_TASK is needed because the application context is not an activity.
            context.startActivity(new Intent(context, next).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    @Override
    public void onCallEnded() {
        Log.d(TAG, "Call ended");
    }
}
