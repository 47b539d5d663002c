/*
 * Runs the app's single SIP engine. getInstance builds the manager lazily on the app context, and
 * initialize creates and starts the Core with an account read from the default preferences. A
 * main-thread Runnable then calls iterate every 20 ms so the engine's events get delivered. The
 * class lock guards the core field, which getCore, initialize, shutdown and register all read or
 * replace. shutdown clears both core and instance, so the next getInstance returns a new manager
 * that needs initialize again. Each registration picks its server from the connection mode
 * reported at that moment, and the call-screen helpers act on the current call's camera and mic.
 */
package org.linphone;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.came.videoentry.R;

import org.linphone.connection.ConnectionMode;
import org.linphone.core.Address;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.Factory;
import org.linphone.core.ProxyConfig;
import org.linphone.videoentry.DiscoveredDevice;
import org.linphone.videoentry.WizardAccount;

/**
 * The SIP manager: owns the engine. It creates and starts the Core with the account that the
 * preferences describe, and keeps it iterating on the main thread until it is shut down.
 */
public class LinphoneManager {

    /**
     * A call target: the text to dial and the name to show.
     */
    public interface AddressType {
        CharSequence getText();

        String getDisplayedName();
    }

    /**
     * What the auto-configuration wizard gathered makes no account.
     */
    public static class ConfigurationException extends Exception {
        public ConfigurationException(String message) {
            super(message);
        }
    }

    private static final String TAG = "LinphoneManager";
    /** The engine delivers its events to the listeners when it iterates: this often. */
    private static final long ITERATE_INTERVAL_MS = 20;

    /**
     * Guarded by the class lock through the synchronized static methods, and set back to null by
     * shutdown.
     */
    private static LinphoneManager instance;
    /** Set while the call screen is in the background with the own camera turned off for that. */
    private static boolean cameraPaused;

    /** The connection (local or remote) the connection service chose last. */
    public static ConnectionMode connectionMode;

    private final Context context;
    private final SharedPreferences preferences;
    /**
     * Bound to the main looper, so the iterator and every engine event it delivers run on the UI
     * thread, whichever thread called initialize.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Core core;

    /**
     * A self-rescheduling loop: each run iterates once and posts itself again after
     * ITERATE_INTERVAL_MS. Once getCore returns null after shutdown it stops reposting, so the
     * loop ends even if a run was already executing when removeCallbacks was called.
     */
    private final Runnable iterator = new Runnable() {
        @Override
        public void run() {
            // Reads through getCore, under the class lock, rather than the field, so a concurrent
            // shutdown is seen.
            Core running = getCore();
            if (running != null) {
                running.iterate();
                handler.postDelayed(this, ITERATE_INTERVAL_MS);
            }
        }
    };

    private LinphoneManager(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Only creates the manager: the engine stays down until initialize is called.
     */
    public static synchronized LinphoneManager getInstance() {
        if (instance == null) {
            instance = new LinphoneManager(VideoEntryApp.getAppContext());
        }
        return instance;
    }

    /**
     * True from the first getInstance until shutdown.
     */
    public static synchronized boolean isInstanciated() {
        return instance != null;
    }

    /**
     * The engine, or null while it is not started.
     */
    public static synchronized Core getCore() {
        return instance != null ? instance.core : null;
    }

    /**
     * Also false while a Core object exists but is not running.
     */
    public static boolean isCoreRunning() {
        Core running = getCore();
        return running != null && running.isRunning();
    }

    /**
     * Refreshes the cached public mode. getServerAddress calls this on every registration, while
     * isCloudEnabled only reads whatever was cached last.
     */
    public static void updateConnectionMode() {
        connectionMode = VideoEntryApp.getConnectionService().getConnectionMode();
    }

    /**
     * Creates and starts the engine with the configured account, and starts iterating it. Does
     * nothing while the engine is up.
     */
    public void initialize() {
        // This is the same lock getCore takes, so no other thread sees the core until it is
        // created, given its account and started.
        synchronized (LinphoneManager.class) {
            if (core != null) {
                return;
            }
            core = Factory.instance().createCore(null, null, context);
            // Called while the lock is held because addConfiguredAccount works directly on the
            // core field.
            addConfiguredAccount();
            core.start();
        }
        // Posted after the lock is released. The early return above keeps a second call from
        // starting a second loop.
        handler.post(iterator);
        Log.i(TAG, "SIP engine started");
    }

    /**
     * Stops the engine (its calls end and its account unregisters) and drops this manager:
     * getInstance makes a new one.
     */
    public void shutdown() {
        // The core is detached under the lock and stopped outside it, so getCore already returns
        // null to every caller before stop runs.
        Core stopped;
        synchronized (LinphoneManager.class) {
            stopped = core;
            core = null;
            // Clears the singleton only if it is still this manager, so shutting down an older
            // manager does not drop a newer one.
            if (instance == this) {
                instance = null;
            }
        }
        // Removes a pending iterator run. A run that is not removed finds getCore null on its next
        // check and stops.
        handler.removeCallbacks(iterator);
        if (stopped != null) {
            stopped.stop();
            Log.i(TAG, "SIP engine stopped");
        }
    }

    /**
     * Registers the configured account again: it is made anew from the preferences, at the server
     * that the connection choice gives now. Does nothing while the engine is down.
     *
     * @param requester who asks, for the log
     */
    public void register(String requester) {
        synchronized (LinphoneManager.class) {
            if (core == null) {
                Log.d(TAG, requester + " asks to register: the engine is down");
                return;
            }
            Log.i(TAG, requester + " asks to register");
            // The old proxy configs and credentials are dropped first; otherwise each call would
            // add another account beside the previous one.
            core.clearProxyConfig();
            core.clearAllAuthInfo();
            addConfiguredAccount();
        }
    }

    /**
     * Configures the account that the auto-configuration wizard gathered: writes the preferences
     * the account is made from (the SIP user name and password, the device's address as the local
     * domain, the remote proxy) and those of the plant (its keycode, type and power mode, and
     * whether the remote service is used), stores the current Wi-Fi as home (the wizard runs on the
     * home LAN), then registers it. While the engine is down, it registers once the engine starts.
     *
     * @param flag the wizard passes false; nothing tells its meaning, and it changes nothing
     * @throws ConfigurationException when there is no user name or no device address
     */
    public void applyWizardConfiguration(DiscoveredDevice device, WizardAccount account, boolean flag)
            throws ConfigurationException {
        // Checked before anything is written, so a rejected configuration leaves the stored
        // account unchanged.
        if (account.getAddress().isEmpty() || device.getAddress().isEmpty()) {
            throw new ConfigurationException("No SIP user name or no device address");
        }
        // commit writes synchronously. The register call below then reads these values back
        // through addConfiguredAccount.
        preferences.edit()
                .putString(context.getString(R.string.pref_username_key), account.getAddress())
                .putString(context.getString(R.string.pref_passwd_key), account.getPassword())
                .putString(context.getString(R.string.pref_domain_key), device.getAddress())
                .putString(context.getString(R.string.pref_proxy_key), account.getRemoteProxy())
                .putString(context.getString(R.string.pref_keycode_key), account.getKeycode())
                .putString(context.getString(R.string.pref_plant_type), account.getPlantTypeText())
                .putString(context.getString(R.string.pref_plant_mode), account.getDeviceTypeText())
                .putBoolean(context.getString(R.string.pref_enable_came_connect_key), account.isRemoteEnabled())
                .commit();
        VideoEntryApp.getConnectionService().storeCurrentWifiAsHome();
        register("applyWizardConfiguration");
    }

    /**
     * Whether the preferences hold an account: a user name, and a local domain or a remote proxy.
     */
    public boolean isAccountConfigured() {
        // Example: user "1001" with an empty domain and a non-empty proxy counts as configured;
        // with both domain and proxy empty it does not.
        return !preferences.getString(context.getString(R.string.pref_username_key), "").isEmpty()
                && !(preferences.getString(context.getString(R.string.pref_domain_key), "").isEmpty()
                && preferences.getString(context.getString(R.string.pref_proxy_key), "").isEmpty());
    }

    /**
     * The account that the preferences hold (the auto-configuration wizard writes them): identity
     * sip:username@domain with its password, registering at getServerAddress. Without a local
     * domain the remote proxy stands for it. None while the username or both are missing.
     */
    private void addConfiguredAccount() {
        String username = preferences.getString(context.getString(R.string.pref_username_key), "");
        String password = preferences.getString(context.getString(R.string.pref_passwd_key), "");
        String domain = preferences.getString(context.getString(R.string.pref_domain_key), "");
        String proxy = preferences.getString(context.getString(R.string.pref_proxy_key), "");
        // With an empty domain and proxy P, the identity becomes sip:user@P. Because domain now
        // equals P, getServerAddress also returns P in either connection mode.
        if (domain.isEmpty()) {
            domain = proxy;
        }
        Factory factory = Factory.instance();
        Address identity = factory.createAddress("sip:" + username + "@" + domain);
        // The null check also covers a string the factory could not turn into an address.
        if (username.isEmpty() || domain.isEmpty() || identity == null) {
            Log.w(TAG, "No SIP account configured");
            return;
        }
        // User id, ha1 and realm are left null, so the credentials are tied only to the username,
        // password and domain.
        core.addAuthInfo(factory.createAuthInfo(username, null, password, null, null, domain));
        ProxyConfig proxyConfig = core.createProxyConfig();
        // Changes to a proxy config go between edit and done.
        proxyConfig.edit();
        proxyConfig.setIdentityAddress(identity);
        proxyConfig.setServerAddr(getServerAddress(domain, proxy));
        proxyConfig.enableRegister(true);
        proxyConfig.done();
        core.addProxyConfig(proxyConfig);
        // Made the default so that outgoing calls go through this account.
        core.setDefaultProxyConfig(proxyConfig);
    }

    /**
     * The registrar of the account, as the connection service chooses now: the local server, named
     * by the domain, or the remote proxy.
     */
    private String getServerAddress(String domain, String proxy) {
        // The mode is read again on every registration, so a register after a network change can
        // switch between the local server and the remote proxy.
        updateConnectionMode();
        Log.i(TAG, "Connection mode " + connectionMode);
        return connectionMode == ConnectionMode.CONN_REMOTE ? proxy : domain;
    }

    /**
     * Calls the target: its text (a call code or SIP user name, see addressOf) through the engine,
     * with the engine's default video. The call's events reach CallManager's listener. A caller with
     * a call in progress (the call screen switching cameras) has ended that call itself; extra has
     * no use here. Nothing is called while the engine is down or the text is no address.
     */
    public void callContact(AddressType target, boolean callInProgress, boolean extra) {
        Core running = getCore();
        Address address = addressOf(target.getText().toString());
        // addressOf returns null while the engine is down, and the short-circuit then keeps
        // running from being dereferenced. A failed invite is logged the same way as a bad
        // address.
        if (address == null || running.inviteAddressWithParams(address, running.createCallParams(null)) == null) {
            Log.w(TAG, "Cannot call " + target.getText());
        }
    }

    /**
     * The SIP address of a call code or SIP user name at the account's domain (the configured
     * domain, see addConfiguredAccount), or of an address written in full; null while the engine
     * is down or when there is none.
     */
    public Address addressOf(String target) {
        Core running = getCore();
        return running != null ? running.interpretUrl(target) : null;
    }

    /**
     * Whether the account registers through the remote (cloud) proxy, as the connection service
     * chose last: the dashboard shows the cloud icons then, the home icons otherwise.
     */
    public boolean isCloudEnabled() {
        return connectionMode == ConnectionMode.CONN_REMOTE;
    }

    public boolean isLandscape() {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Null without an engine or without a current call; the camera helpers below all start from
     * this.
     */
    private static Call currentCall() {
        Core running = getCore();
        return running != null ? running.getCurrentCall() : null;
    }

    /**
     * The call screen goes to the background and stays open: the current call's own camera stops
     * sending until the screen is back (onActivityResumed).
     */
    public static void onActivityPaused(Activity activity, String tag) {
        Call call = currentCall();
        // A finishing screen is closing rather than pausing, so its camera is not marked to come
        // back. The flag is also false when the camera was already off, so onActivityResumed will
        // not turn on a camera the user switched off.
        cameraPaused = !activity.isFinishing() && call != null && call.cameraEnabled();
        if (cameraPaused) {
            Log.d(TAG, tag + " in the background: own camera off");
            call.enableCamera(false);
        }
    }

    /**
     * The call screen is back: the own camera that onActivityPaused turned off sends again.
     */
    public static void onActivityResumed(Activity activity) {
        Call call = currentCall();
        // The call may have ended while the screen was away; the flag is cleared either way.
        if (cameraPaused && call != null) {
            call.enableCamera(true);
        }
        cameraPaused = false;
    }

    /**
     * Turns the current call's own camera on or off; whether it is on now (false without a call).
     */
    public boolean toggleCamera() {
        Call call = currentCall();
        if (call == null) {
            return false;
        }
        // Reads the state back after the change because enableCamera keeps the camera off on a
        // device without one, where toggling on returns false.
        enableCamera(call, !call.cameraEnabled());
        return call.cameraEnabled();
    }

    /**
     * The call sends the own camera's video, or stops; a device without a camera sends none.
     */
    public void enableCamera(Call call, boolean enable) {
        call.enableCamera(enable && isCameraAvailable());
    }

    /**
     * Whether the engine has video on (captured or shown).
     */
    public boolean isVideoEnabled() {
        Core running = getCore();
        return running != null && running.videoEnabled();
    }

    public boolean isCameraAvailable() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /**
     * The call screen's call has ended: the next call starts with the mic on, whatever this call's
     * mute button left, and no camera waits to be turned on again.
     */
    public void onCallEnded() {
        Core running = getCore();
        if (running != null) {
            running.enableMic(true);
        }
        cameraPaused = false;
    }
}
