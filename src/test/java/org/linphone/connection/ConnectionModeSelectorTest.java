/*
 * Tests ConnectionModeSelector on its own, built from the shadowed connectivity manager, the
 * default preferences and a supplier of the application. Helpers set the active network's type and
 * the current Wi-Fi name, and preferences are written under literal key strings. The tests cover
 * storing the current Wi-Fi as home, the local or remote choice that follows, and isOnHomeWifi.
 */
package org.linphone.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class ConnectionModeSelectorTest {
    private Application app;
    private SharedPreferences prefs;
    private ConnectivityManager connectivity;
    private ConnectionModeSelector selector;

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The application is passed as a supplier, so the selector gets its context when it asks
        // for it.
        selector = new ConnectionModeSelector(connectivity, prefs, () -> app);
    }

    private void setNetwork(int type) {
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private void setCurrentSsid(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // With no ssid the WifiInfo keeps its default name, which the selector must not accept as
        // a real network.
        if (ssid != null) shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** CameConnect on, a local domain set: the network and the home Wi-Fi decide. */
    private void enableCameConnectWithDomain() {
        // Literal keys, so they must stay equal to the app's preference key strings.
        prefs.edit().putBoolean("pref_enable_came_connect_key", true)
                .putString("pref_domain_key", "plant.local").commit();
    }

    private String homeSsid() {
        return prefs.getString("pref_home_wifi_name_key", "");
    }

    @Test
    public void anUnknownWifiIsNotStoredAsHome() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        enableCameConnectWithDomain();
        setNetwork(ConnectivityManager.TYPE_WIFI);
        setCurrentSsid(null); // "<unknown ssid>"

        selector.storeCurrentWifiAsHome();

        // Nothing is stored for the unknown name, and with no home Wi-Fi the choice is remote.
        assertEquals("", homeSsid());
        assertEquals(ConnectionMode.CONN_REMOTE, selector.getConnectionMode());
    }

    @Test
    public void withoutLocationPermissionASavedHomeWifiMeansLocalAndIsKept() {
        // No location permission is granted here, so the current name cannot be trusted against
        // the saved home.
        enableCameConnectWithDomain();
        prefs.edit().putString("pref_home_wifi_name_key", "\"Home\"").commit();
        setNetwork(ConnectivityManager.TYPE_WIFI);
        setCurrentSsid("Guest");

        selector.storeCurrentWifiAsHome();

        // The saved home survives the store call, and the choice is local although the current
        // network is Guest.
        assertEquals("\"Home\"", homeSsid());
        assertEquals(ConnectionMode.CONN_LOCAL, selector.getConnectionMode());
    }

    @Test
    public void thePhoneIsOnItsHomeWifiOnlyWhileConnectedToIt() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        setNetwork(ConnectivityManager.TYPE_WIFI);
        setCurrentSsid("Home");
        // Neither CameConnect nor a domain is set here; storing the home needs only the permission
        // and the Wi-Fi name.
        selector.storeCurrentWifiAsHome();
        assertTrue(selector.isOnHomeWifi());

        setCurrentSsid("Guest");
        // The home is not stored again, so isOnHomeWifi compares with the current name on every
        // call.
        assertFalse(selector.isOnHomeWifi());
    }
}
