package org.linphone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.came.videoentry.R;

import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListener;
import org.linphone.core.CoreListenerStub;
import org.linphone.notification2.RegistrationNotifier;
import org.linphone.videoentry.VE_ActivityDisclaimer;
import org.linphone.videoentry.legacy.CallEventListener;
import org.linphone.videoentry.legacy.CallListenerProvider;
import org.linphone.videoentry.legacy.ContextProvider;

/**
 * The app's call layer. It takes the launcher from its first start to the engine (setUp), brings
 * the SIP engine up and down through LinphoneManager, and forwards the engine's call events to the
 * listener that the CallListenerProvider gives.
 */
public class CallManager implements SetupInteractor {

    /**
     * Told when the engine is up, so the main screen can open.
     */
    public interface OnReadyListener {
        void onReady(CallManager callManager);
    }

    /** The launcher reads this result as "back from the disclaimer". */
    public static final int REQUEST_DISCLAIMER = 1000;

    private static final String TAG = "CallManager";

    private final CallListenerProvider callListenerProvider;
    private final ContextProvider contextProvider;
    private final RegistrationNotifier registrationNotifier;
    private OnReadyListener onReadyListener;
    /** True while the full-screen ringer is shown (it brought the engine up for a pushed call). */
    private boolean ringerActivityActive = false;

    private final CoreListener coreListener = new CoreListenerStub() {
        @Override
        public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
            CallEventListener listener = callListenerProvider.getCallListener();
            if (listener == null) {
                return;
            }
            if (state == Call.State.IncomingReceived || state == Call.State.OutgoingInit) {
                listener.onCallStarted();
            }
            listener.notifyCallState(call, state, message);
            if (state == Call.State.Released) {
                listener.onCallEnded();
            }
        }
    };

    public CallManager(CallListenerProvider callListenerProvider, ContextProvider contextProvider,
                       RegistrationNotifier registrationNotifier) {
        this.callListenerProvider = callListenerProvider;
        this.contextProvider = contextProvider;
        this.registrationNotifier = registrationNotifier;
    }

    public void setOnReadyListener(OnReadyListener listener) {
        onReadyListener = listener;
    }

    /**
     * One step of the first start, run by the launcher when its permissions are settled: the
     * disclaimer while it is not accepted (the launcher goes on from its result, through its
     * settings prompts, back here); otherwise the engine, then the ready listener.
     */
    public void setUp(Activity activity) {
        boolean disclaimerRequested = PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean(activity.getString(R.string.pref_disclaimer_request), true);
        if (disclaimerRequested) {
            Log.d(TAG, "Disclaimer not accepted yet");
            activity.startActivityForResult(new Intent(activity, VE_ActivityDisclaimer.class), REQUEST_DISCLAIMER);
            return;
        }
        // The auto-configuration wizard ([autoconfig]) comes in here: while no SIP account is
        // configured it is started for result 300, once per launch.
        initialize(contextProvider.getContext());
        if (onReadyListener != null) {
            onReadyListener.onReady(this);
        }
    }

    /**
     * Starts the engine (if it is not up) and listens to its calls.
     */
    @Override
    public void initialize(Context context) {
        LinphoneManager.getInstance().initialize();
        LinphoneManager.getCore().addListener(coreListener);
    }

    /**
     * Stops listening and stops the engine.
     */
    @Override
    public void shutdown() {
        Core core = LinphoneManager.getCore();
        if (core != null) {
            core.removeListener(coreListener);
        }
        if (LinphoneManager.isInstanciated()) {
            LinphoneManager.getInstance().shutdown();
        }
    }

    @Override
    public void setRingerActivityActive(boolean active) {
        ringerActivityActive = active;
    }

    /**
     * The pushed call has ended elsewhere: no ringer is waiting for it any more.
     */
    public void reset() {
        ringerActivityActive = false;
    }

    public void onAppForeground() {
        Log.d(TAG, "App in foreground");
    }

    public void onAppBackground() {
        Log.d(TAG, "App in background");
    }

    /**
     * Every screen is gone: the engine stops, unless the full-screen ringer still holds it.
     */
    public void onAppTerminated() {
        if (!ringerActivityActive) {
            shutdown();
        }
    }
}
