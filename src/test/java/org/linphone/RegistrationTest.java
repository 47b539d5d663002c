/*
 * Drives the app's SIP account through Robolectric. setUp stores an account (user, password, local
 * domain, remote proxy) in the default preferences and puts the phone on mobile data. Each test
 * then starts the engine, either by opening the main screen or through serverChosen. The helpers
 * share the app, its preferences and the shadowed connectivity and Wi-Fi services. A test must
 * change the network with onNetwork before the engine starts, because that is when the server is
 * picked. Assertions read the engine's default proxy config, the status notification posted under
 * id 1, the dashboard's status icon and a static flag of the push service.
 */
package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import androidx.test.core.app.ApplicationProvider;

import com.came.videoentry.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;
import org.linphone.videoentry.VE_ActivityDashboard;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The account's registration as a user meets it: the server the connection choice picks, the status notification,
 * the dashboard's icon, the settings button, the app going to the background and back, a network change.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppScreens.PlatformTabHost.class, AppScreens.PlatformTabSpec.class, AppScreens.PlatformParent.class,
        AppScreens.PlatformTabActivity.class, AppScreens.NoSdkSandbox.class})
public class RegistrationTest {
    // LOCAL and REMOTE are the server addresses that setUp's domain and proxy preferences lead to,
    // so comparing getServerAddr with them tells which side the connection choice took.
    private static final String LOCAL = "sip:intercom.local";
    private static final String REMOTE = "sip:cloud.example";

    private Application app;
    private SharedPreferences prefs;
    private ConnectivityManager connectivity;

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // commit, not apply, so the values are written before any engine in the same test reads
        // them.
        prefs.edit().putString(app.getString(R.string.pref_username_key), "001000000001")
                .putString(app.getString(R.string.pref_passwd_key), "secret")
                .putString(app.getString(R.string.pref_domain_key), "intercom.local")
                .putString(app.getString(R.string.pref_proxy_key), "cloud.example").commit();
        // Every test starts on mobile data with a fresh WifiInfo, so a test that wants Wi-Fi must
        // call onNetwork itself.
        onNetwork(ConnectivityManager.TYPE_MOBILE, null);
    }

    @After
    public void stopEngine() {
        // Runs after every test, whether it passed or failed, so the next setUp finds no open
        // screen and no running engine.
        AppScreens.closeAll();
        VideoEntryApp.getLinphoneInteractor().shutdown();
    }

    private void onNetwork(int type, String ssid) {
        // Marks a network of the given type as active and connected; the type alone decides
        // between the Wi-Fi and mobile cases in the code under test.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        // The Wi-Fi connection info is replaced even for mobile data, so a name from an earlier
        // call never lingers; with a null ssid the new WifiInfo keeps the shadow's default SSID.
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (ssid != null) {
            shadowOf(info).setSSID(ssid);
        }
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    private void cameConnect(boolean enabled) {
        // Only writes the preference; the choice changes at the next engine start, as in
        // serverChosen.
        prefs.edit().putBoolean(app.getString(R.string.pref_enable_came_connect_key), enabled).commit();
    }

    /** The main screen, opened as Android does, with the engine's events delivered. */
    private LinphoneActivity openMainScreen() {
        // Events from the engine are only delivered once the main looper runs, so the returned
        // screen already shows the registration result.
        LinphoneActivity main = AppScreens.launch(new Intent(app, LinphoneActivity.class));
        iterate();
        return main;
    }

    /** Lets the main thread run long enough for the engine to deliver its events. */
    private static void iterate() {
        // Advances the fake clock by 100 ms and runs every main-thread task that falls due in that
        // window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static ProxyConfig account() {
        return LinphoneManager.getCore().getDefaultProxyConfig();
    }

    /** The account's server, after the engine started with what the preferences and the network say now. */
    private static String serverChosen() {
        // Starts, reads and shuts down, so each call sees the preferences and network as they are
        // at that moment and leaves no engine running for the next call.
        VideoEntryApp.getLinphoneInteractor().initialize(ApplicationProvider.getApplicationContext());
        iterate();
        String server = account().getServerAddr();
        VideoEntryApp.getLinphoneInteractor().shutdown();
        return server;
    }

    private void assertStatus(String text, int icon, int color, int dashboardIcon) {
        // The status notification is looked up under id 1; its text, small icon and accent color
        // are all checked against one expected state.
        Notification status = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1);
        assertEquals(text, status.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(icon, status.getSmallIcon().getResId());
        assertEquals(app.getColor(color), status.color);
        // Reads the dashboard through its static instance, so the main screen must have been
        // opened first.
        ImageView shown = VE_ActivityDashboard.instance.findViewById(R.id.vestatus);
        // getCreatedFromResId compares the resource the drawable was loaded from, not its pixels.
        assertEquals(dashboardIcon, shadowOf(shown.getDrawable()).getCreatedFromResId());
    }

    private static boolean pushesDropped() {
        // Read by reflection, so renaming the field breaks this helper; while registered it is
        // true, when registration fails or is cleared it is false.
        return ReflectionHelpers.getStaticField(VideoEntryFirebaseMessagingService.class, "sipConnected");
    }

    @Test
    public void theAccountRegistersGreenAndARefusalTurnsItRed() {
        openMainScreen();

        assertEquals(RegistrationState.Ok, account().getState());
        assertStatus("001000000001: connected", R.drawable.status_level_green_l, R.color.brightGreen,
                R.drawable.ve_home_registered_green);
        assertTrue(pushesDropped());
        assertEquals("sip:001000000001@intercom.local",
                app.getSharedPreferences("pushPrefs", Context.MODE_PRIVATE).getString("sipUri", ""));

        // the network changes, and the registrar refuses the account when it registers again
        LinphoneManager.getCore().refuseRegistrations(true);
        // The broadcast makes the app register again; with the core refusing, the state goes from
        // Ok to Failed and the status turns red.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        iterate();

        assertEquals(RegistrationState.Failed, account().getState());
        assertStatus("001000000001: connection failed", R.drawable.status_level_red_l, R.color.brightRed,
                R.drawable.ve_home_failed_red);
        assertFalse(pushesDropped());
    }

    @Test
    public void theSettingsButtonUnregistersBeforeOpeningTheSettings() {
        openMainScreen();

        // The click works synchronously: the assertion below sees Cleared before the looper is
        // run.
        VE_ActivityDashboard.instance.findViewById(R.id.settingsButton).performClick();

        assertEquals(RegistrationState.Cleared, account().getState());
        // The settings screen must have been started by the same click.
        assertEquals(LinphonePreferencesActivity.class.getName(), AppScreens.nextStarted().getComponent().getClassName());
        // The notification and icon follow the Cleared state only after the looper delivers it.
        iterate();
        assertStatus("001000000001: disconnected", R.drawable.status_level_white_l, R.color.grey,
                R.drawable.ve_home_cleared_white);
    }

    @Test
    public void theConnectionChoiceNamesTheServerTheAccountRegistersAt() {
        // Location permissions are granted so the app can read the Wi-Fi name;
        // ConnectionModeSelectorTest shows what happens without them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        String homeKey = app.getString(R.string.pref_home_wifi_name_key);

        // without CameConnect the account registers locally; on Wi-Fi, that Wi-Fi becomes home
        cameConnect(false);
        onNetwork(ConnectivityManager.TYPE_WIFI, "Home");
        assertEquals(LOCAL, serverChosen());
        // contains, not equals, because the name may be stored quoted, as with "\"Home\"" in the
        // background test.
        assertTrue(prefs.getString(homeKey, "").contains("Home"));

        // with CameConnect: local on the home Wi-Fi, remote on another one
        cameConnect(true);
        // The network is still the Home Wi-Fi from above, which is now stored as home, so even
        // with CameConnect the choice is local.
        assertEquals(LOCAL, serverChosen());
        onNetwork(ConnectivityManager.TYPE_WIFI, "Guest");
        // On Guest the choice goes remote, and the next line proves Guest did not replace the
        // stored home.
        assertEquals(REMOTE, serverChosen());
        assertTrue(prefs.getString(homeKey, "").contains("Home"));

        // no local domain: the remote proxy is the account's domain and its server
        prefs.edit().remove(app.getString(R.string.pref_domain_key)).commit();
        // initialize is called directly, not through serverChosen, so the identity and the server
        // can both be read before shutdown.
        VideoEntryApp.getLinphoneInteractor().initialize(app);
        // With no domain, the identity takes the proxy as its domain: "001000000001" and
        // "cloud.example".
        assertEquals("sip:001000000001@cloud.example", account().getIdentityAddress().asStringUriOnly());
        assertEquals(REMOTE, account().getServerAddr());
        VideoEntryApp.getLinphoneInteractor().shutdown();

        // a Wi-Fi plant on a bus goes remote, even without CameConnect
        prefs.edit().putString(app.getString(R.string.pref_domain_key), "intercom.local")
                .putString(app.getString(R.string.pref_plant_type), "plxx2-wifi")
                .putString(app.getString(R.string.pref_plant_mode), "bus").commit();
        cameConnect(false);
        // Remote although CameConnect is off and the domain is set again; the plant type and mode
        // alone decide here.
        assertEquals(REMOTE, serverChosen());
    }

    @Test
    public void inTheBackgroundTheAccountUnregistersAndComesBackAtTheServerChosenThen() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // Stored quoted, as Android reports SSIDs, while the network below reports the name
        // without quotes; the two must still match as home.
        prefs.edit().putString(app.getString(R.string.pref_home_wifi_name_key), "\"Home\"").commit();
        cameConnect(true);
        onNetwork(ConnectivityManager.TYPE_WIFI, "Home");
        // The controller wraps the already launched activity, so the test can drive its lifecycle.
        ActivityController<LinphoneActivity> screen = AppScreens.controller(openMainScreen());
        assertEquals(LOCAL, account().getServerAddr());
        assertStatus("001000000001: connected", R.drawable.status_level_green_l, R.color.brightGreen,
                R.drawable.ve_home_registered_green);

        // Pause and stop send the app to the background; the unregistration is delivered by the
        // looper.
        screen.pause().stop();
        iterate();
        assertEquals(RegistrationState.Cleared, account().getState());
        // After unregistering, the push flag is false, so pushes are no longer dropped.
        assertFalse(pushesDropped());

        // leaving home in the background: pushes announce the calls, nothing registers
        onNetwork(ConnectivityManager.TYPE_MOBILE, null);
        // Leaving Wi-Fi in the background: the app hears the change but the account stays
        // unregistered.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        iterate();
        assertEquals(RegistrationState.Cleared, account().getState());

        // Coming back to the foreground registers again, on mobile data now, hence REMOTE and the
        // cloud variant of the dashboard icon.
        screen.start().resume();
        iterate();
        assertEquals(RegistrationState.Ok, account().getState());
        assertEquals(REMOTE, account().getServerAddr());
        assertStatus("001000000001: connected", R.drawable.status_level_green_l, R.color.brightGreen,
                R.drawable.ve_cloud_registered_green);
    }
}
