/*
 * Drives startup and the engine's life. setUp walks the launcher through the disclaimer, then the
 * account wizard, then initialize and the ready callback. initialize and shutdown bring the engine
 * up and down and attach or detach one core listener. That listener forwards call states to
 * whatever listener the provider returns at that moment. It also pushes the default account's
 * registration changes to the status notification, the dashboard, the wizard and the push service.
 * The app lifecycle hooks unregister the account in the background, register it again in the
 * foreground, and shut down on termination unless the ringer flag is set.
 */
package org.linphone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.came.videoentry.R;

import java.lang.ref.WeakReference;

import org.linphone.connection.ConnectionMode;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListener;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;
import org.linphone.notification2.RegistrationNotifier;
import org.linphone.videoentry.VE_ActivityDashboard;
import org.linphone.videoentry.VE_ActivityAutoConfiguration;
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
    /** The launcher reads this result as "start setup": it runs setUp again. */
    public static final int REQUEST_WIZARD = 300;
    /** The wizard's start screen (manual setup, the wizard, or later). */
    private static final int WIZARD_OPEN_START = 550;

    private static final String TAG = "CallManager";

    private final CallListenerProvider callListenerProvider;
    private final ContextProvider contextProvider;
    private final RegistrationNotifier registrationNotifier;
    private OnReadyListener onReadyListener;
    /** True while the full-screen ringer is shown (it brought the engine up for a pushed call). */
    private boolean ringerActivityActive = false;
    /** The launch (the launcher screen) that the auto-configuration wizard was offered to. */
    private WeakReference<Activity> wizardLaunch = new WeakReference<>(null);

    /**
     * A field, so shutdown removes the same listener object that initialize added.
     */
    private final CoreListener coreListener = new CoreListenerStub() {
        @Override
        public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
            // Looked up on every event rather than kept, so the provider may switch listeners
            // between calls. With none, the whole event is dropped, onCallEnded included.
            CallEventListener listener = callListenerProvider.getCallListener();
            if (listener == null) {
                return;
            }
            // For each event, onCallStarted comes before notifyCallState and onCallEnded after it.
            // A listener therefore sees start, then state, for IncomingReceived and OutgoingInit,
            // and state, then end, for Released.
            if (state == Call.State.IncomingReceived || state == Call.State.OutgoingInit) {
                listener.onCallStarted();
            }
            listener.notifyCallState(call, state, message);
            if (state == Call.State.Released) {
                listener.onCallEnded();
            }
        }

        /**
         * The account in use tells its registration state to the status notification, the
         * dashboard's icon and the push filter; once registered, its SIP URI goes to the push
         * service, and a local registration marks the Wi-Fi it went through as home.
         */
        @Override
        public void onRegistrationStateChanged(Core core, ProxyConfig proxyConfig, RegistrationState state,
                                               String message) {
            // Compared by reference: events from any account other than the default are ignored.
            if (proxyConfig != core.getDefaultProxyConfig()) {
                return;
            }
            Log.i(TAG, "Registration " + state + ": " + message);
            switch (state) {
                case Ok:
                    registrationNotifier.showGreenStatus(R.string.registration_ok);
                    break;
                case Failed:
                    registrationNotifier.showRedStatus(R.string.registration_failed);
                    break;
                case Progress:
                    registrationNotifier.showOrangeStatus(R.string.registration_progress);
                    break;
                case Cleared:
                    registrationNotifier.showWhiteStatus(R.string.registration_cleared);
                    break;
                // Any state not listed above, such as None, shows the offline status.
                default:
                    registrationNotifier.showOfflineStatus(R.string.registration_none);
            }
            VE_ActivityDashboard dashboard = VE_ActivityDashboard.instance;
            if (dashboard != null) {
                // The dashboard update is posted to the dashboard's UI thread, whereas the wizard
                // is called directly on this callback's thread.
                dashboard.runOnUiThread(() -> dashboard.updateRegistrationStatus(state));
            }
            VE_ActivityAutoConfiguration wizard = VE_ActivityAutoConfiguration.currentInstance;
            if (wizard != null) {
                wizard.onRegistrationStateChanged(state);
            }
            // Runs for every state of the default account, so any state other than Ok marks SIP as
            // not connected for the push service.
            VideoEntryFirebaseMessagingService.setSipConnected(state == RegistrationState.Ok);
            if (state == RegistrationState.Ok) {
                VideoEntryFirebaseMessagingService.storeSipUri(proxyConfig.getIdentityAddress().asStringUriOnly(),
                        contextProvider.getContext());
                // The Wi-Fi is stored as home only for an Ok registration made in CONN_LOCAL mode.
                if (LinphoneManager.connectionMode == ConnectionMode.CONN_LOCAL) {
                    VideoEntryApp.getConnectionService().storeCurrentWifiAsHome();
                }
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
     * settings prompts, back here); then, while no SIP account is configured, the
     * auto-configuration wizard, once a launch (the launcher comes back here from its result,
     * whatever it is); otherwise the engine, then the ready listener.
     */
    public void setUp(Activity activity) {
        // The preference defaults to true, so while it has never been written, the disclaimer is
        // always shown first.
        boolean disclaimerRequested = PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean(activity.getString(R.string.pref_disclaimer_request), true);
        if (disclaimerRequested) {
            Log.d(TAG, "Disclaimer not accepted yet");
            activity.startActivityForResult(new Intent(activity, VE_ActivityDisclaimer.class), REQUEST_DISCLAIMER);
            return;
        }
        // The weak reference remembers which launcher activity already got the wizard. When that
        // same activity returns here, the test fails and setUp goes on to initialize even with no
        // account. A new launcher instance is offered the wizard again. The weak reference also
        // does not keep a finished activity alive.
        if (!LinphoneManager.getInstance().isAccountConfigured() && wizardLaunch.get() != activity) {
            Log.d(TAG, "No SIP account configured");
            wizardLaunch = new WeakReference<>(activity);
            activity.startActivityForResult(new Intent(activity, VE_ActivityAutoConfiguration.class)
                    .putExtra("openmode", WIZARD_OPEN_START), REQUEST_WIZARD);
            return;
        }
        // The engine starts with the provider's context, not with the launcher activity.
        initialize(contextProvider.getContext());
        // The ready listener is called on every setUp that reaches this point. With none set,
        // nothing further opens.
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
        // Relies on initialize having created the core: if getCore returned null here, this line
        // would throw.
        LinphoneManager.getCore().addListener(coreListener);
    }

    /**
     * Stops listening and stops the engine: no account is registered any more, and no call rings
     * (the full-screen ringer that gives up on a pushed call lets it go here).
     */
    @Override
    public void shutdown() {
        Core core = LinphoneManager.getCore();
        if (core != null) {
            core.removeListener(coreListener);
        }
        // The two checks are separate. The listener is removed only if a core exists, and the
        // manager is shut down only if it was ever created, so shutdown can run before any
        // initialize.
        if (LinphoneManager.isInstanciated()) {
            LinphoneManager.getInstance().shutdown();
        }
        // These steps run even when no engine was running, so the push flag, the notification and
        // the ringtone are always reset.
        VideoEntryFirebaseMessagingService.setSipConnected(false);
        registrationNotifier.clearNotification();
        RingtoneController.stop();
    }

    @Override
    public void setRingerActivityActive(boolean active) {
        ringerActivityActive = active;
    }

    /**
     * The pushed call has ended elsewhere: no ringer is waiting for it any more.
     */
    public void reset() {
        // Same effect as setRingerActivityActive(false).
        ringerActivityActive = false;
    }

    /**
     * The account in use, or null while the engine is down or has none.
     */
    private static ProxyConfig getAccount() {
        Core core = LinphoneManager.getCore();
        return core != null ? core.getDefaultProxyConfig() : null;
    }

    /**
     * Back from the background: the account that was dropped there registers again, at the server
     * the connection choice gives now.
     */
    public void onAppForeground() {
        Log.d(TAG, "App in foreground");
        ProxyConfig account = getAccount();
        // Registers again only an account whose registration is disabled, as onAppBackground
        // leaves it. An account that still has registration enabled is left alone.
        if (account != null && !account.registerEnabled()) {
            LinphoneManager.getInstance().register("onAppForeground");
        }
    }

    /**
     * No screen is shown: the account unregisters, so the push service announces the calls (it
     * drops pushes while SIP is connected) and the full-screen ringer brings the app back.
     */
    public void onAppBackground() {
        Log.d(TAG, "App in background");
        ProxyConfig account = getAccount();
        if (account != null) {
            // enableRegister takes effect on the proxy config only once done() closes the edit
            // that edit() opened.
            account.edit();
            account.enableRegister(false);
            account.done();
        }
    }

    /**
     * Every screen is gone: the engine stops, unless the full-screen ringer still holds it.
     */
    public void onAppTerminated() {
        // While the ringer flag is set, termination leaves the engine running. Once reset or
        // setRingerActivityActive(false) clears the flag, the next call here shuts it down.
        if (!ringerActivityActive) {
            shutdown();
        }
    }
}
