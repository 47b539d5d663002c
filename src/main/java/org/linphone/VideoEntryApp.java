/*
 * Builds the app's shared services once in onCreate and hands them out through static getters,
 * which throw IllegalStateException while their field is still null, except the message cache,
 * which is created on first use. The app is also the LifecycleListener of the
 * ActivityLifecycleTracker it registers. When the first activity starts, all activities stop, or
 * all are destroyed, it updates the static inBackground flag and passes the event to the call
 * manager. onCreate then starts Firebase, fetches the push token, sets up ringtones, registers a
 * connectivity receiver and installs the service locator's service.
 */
package org.linphone;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.came.videoentry.R;
import com.google.firebase.FirebaseApp;

import org.linphone.cache.RemoteMessageCache;
import org.linphone.cache.RemoteMessageCacheImpl;
import org.linphone.connection.ConnectionModeSelector;
import org.linphone.connection.ConnectionPolicy;
import org.linphone.notification2.RegistrationNotification;
import org.linphone.plx.service.ServiceLocator;
import org.linphone.plx.impl.PlxServiceImpl;
import org.linphone.videoentry.legacy.ContextProvider;
import org.linphone.videoentry.legacy.lifecycle.ActivityLifecycleTracker;
import org.linphone.videoentry.legacy.lifecycle.LifecycleListener;
import org.linphone.xipmobile.LinphoneBroadcastReceiver;

import support.startup.StartupInitializer;

public final class VideoEntryApp extends Application implements LifecycleListener {

    private static String TAG = "VE_App";
    private static VideoEntryApp instance;
    private static Context appContext;
    private static CallManager linphoneInteractor;
    private static RemoteMessageCache linphoneRepository;
    private static ConnectionPolicy connectionService;
    /**
     * Starts as true, so until the first activity starts the app counts as backgrounded. The
     * lifecycle callbacks below write it, and isControlledByLinphoneInteractor returns it.
     */
    public static boolean inBackground = true;

    public static VideoEntryApp getInstance() {
        return instance;
    }

    /**
     * Whether the plant is in building mode, where entry panels and cameras cannot be called, as the
     * Wi-Fi door unit wizard last received it.
     */
    public boolean isBuildingMode() {
        // Reads false when the key has never been stored.
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.pref_building_mode_key), false);
    }

    /**
     * Whether the call layer holds the registration as it is: while the app is in the background it
     * keeps the account unregistered (pushes announce the calls), so LinphoneBroadcastReceiver does
     * not register it.
     */
    public boolean isControlledByLinphoneInteractor() {
        return inBackground;
    }

    public static Context getAppContext() {
        if(appContext != null) {
            return appContext;
        }
        // Throwing here makes a call made before onCreate fail at once, rather than handing a null
        // context to the caller.
        throw new IllegalStateException("App context is null! This shall never happen!");
    }

    public static ConnectionPolicy getConnectionService() {
        if(connectionService != null) {
            return connectionService;
        }
        throw new IllegalStateException("Connection service is null! This shall never happen!");
    }

    public static CallManager getLinphoneInteractor() {
        if(linphoneInteractor != null) {
            return linphoneInteractor;
        }
        throw new IllegalStateException("Linphone interactor is null! This shall never happen!");
    }

    public static RemoteMessageCache getLinphoneRepository() {
        // Creates an instance lazily if this is called before onCreate has run; onCreate assigns a
        // fresh instance of its own regardless.
        if(linphoneRepository == null) {
            linphoneRepository = new RemoteMessageCacheImpl();
        }
        return linphoneRepository;
    }

    @Override
    public void onFirstActivityStarted(ActivityLifecycleTracker activityLifecycleTracker) {
        Log.d(TAG, "App entered foreground");
        inBackground = false;
        // Push notifications still on screen are cleared as soon as any activity of the app
        // becomes visible.
        VideoEntryFirebaseMessagingService.cancelAllNotifications(this);
        if(linphoneInteractor != null) {
            linphoneInteractor.onAppForeground();
        } else {
            Log.e(TAG, "App entered Foreground state but linphone interactor is null!");
        }
    }

    @Override
    public void onAllActivitiesDestroyed(ActivityLifecycleTracker activityLifecycleTracker) {
        Log.d(TAG, "App destroyed!!!");
        if(linphoneInteractor != null) {
            Log.d(TAG, "App destroyed call app terminated on linphone");
            linphoneInteractor.onAppTerminated();
        } else {
            Log.e(TAG, "App destroyed but linphone interactor is null! WEIRD O.o");
        }
    }

    @Override
    public void onAllActivitiesStopped(ActivityLifecycleTracker activityLifecycleTracker) {
        Log.d(TAG, "App entered background");
        inBackground = true;
        if(linphoneInteractor != null) {
            linphoneInteractor.onAppBackground();
        } else {
            Log.e(TAG, "App entered Background state but linphone interactor is null!");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before the services are built, because the context provider passed to them
        // calls getAppContext, which throws while appContext is null.
        instance = this;
        appContext = getApplicationContext();

        // One provider instance is shared by the connection service and the interactor
        ContextProvider contextProvider;
        connectionService = new ConnectionModeSelector(
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE),
                PreferenceManager.getDefaultSharedPreferences(appContext),
                contextProvider = VideoEntryApp::getAppContext
        );

        linphoneInteractor = new CallManager(
                DialerActivity::getInstance,
                contextProvider,
                new RegistrationNotification()
        );

        // Replaces any cache that getLinphoneRepository created earlier.
        linphoneRepository = new RemoteMessageCacheImpl();

        // Registered only after linphoneInteractor is assigned, so the foreground, background and
        // termination callbacks find it set.
        registerActivityLifecycleCallbacks(new ActivityLifecycleTracker(this));

        // Firebase must be initialized before the push token is requested on the following lines.
        FirebaseApp.initializeApp(appContext);
        StartupInitializer.init(appContext);
        VideoEntryFirebaseMessagingService.fetchPushToken(appContext);

        RingtoneController.init();

        // A network change registers the account again, at the server the connection choice then
        // gives (manifest receivers no longer get this broadcast).
        registerReceiver(new LinphoneBroadcastReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Installed last, after the call and connection services exist.
        ServiceLocator.setService(new PlxServiceImpl());
    }
}
