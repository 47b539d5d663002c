/*
 * Decides whether the app connects to the device directly on the LAN or remotely, using stored
 * preferences and the Wi-Fi network the phone is on, and can save the current Wi-Fi SSID as the
 * home network. Every preference key is a string resource resolved through the ContextProvider's
 * context, and all Wi-Fi checks go through the WifiSsidHeuristic created in the constructor.
 * storeCurrentWifiAsHome writes the home SSID that getConnectionMode and isOnHomeWifi later
 * compare with the current SSID. Once the earlier checks in getConnectionMode pass, local mode on
 * Wi-Fi needs a stored valid SSID.
 */
package org.linphone.connection;

import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.came.videoentry.R;

import org.linphone.videoentry.PlantType;
import org.linphone.videoentry.DeviceType;
import org.linphone.videoentry.legacy.ContextProvider;

public class ConnectionModeSelector implements ConnectionPolicy {
    private static final String TAG = "ConnectionModeSelector";

    private final ContextProvider contextProvider;
    private final ConnectivityManager connectivityManager;
    private final SharedPreferences preferences;
    private final SsidHeuristic wifiHeuristic;

    public ConnectionModeSelector(
            ConnectivityManager connectivityManager,
            SharedPreferences preferences,
            ContextProvider contextProvider) {

        this.connectivityManager = connectivityManager;
        this.preferences = preferences;
        this.contextProvider = contextProvider;
        this.wifiHeuristic = new WifiSsidHeuristic(contextProvider);
    }

    private String getHomeWifiName() {
        // Returns an empty string when no home SSID was saved, and isValidSsid rejects an empty
        // string.
        return preferences.getString(getStringRes(R.string.pref_home_wifi_name_key), "");
    }

    private String getStringRes(int id) {
        return contextProvider.getContext().getString(id);
    }

    private boolean hasLocalProxy() {
        // A non-empty domain preference counts as having a local proxy; without one,
        // getConnectionMode goes remote.
        return !preferences.getString(getStringRes(R.string.pref_domain_key), "").isEmpty();
    }

    private boolean isWifiPlant() {
        // An absent plant type preference is passed to PlantType.matches as an empty string.
        return PlantType.PLXX2WIFI.matches(preferences.getString(getStringRes(R.string.pref_plant_type), ""));
    }

    @Override
    public boolean isForcedRemote() {
        // This is the same condition getConnectionMode checks first, so a forced-remote plant
        // always gets CONN_REMOTE.
        return isBusPlant() && isWifiPlant();
    }

    /**
     * Saves the current SSID only when the heuristic has its location permissions and the SSID is
     * present and not the placeholder, so a failed read never overwrites a good home SSID.
     */
    public void storeCurrentWifiAsHome() {

        if (wifiHeuristic.isHeuristicAvailable()) {

            Log.d(TAG, "Heuristic is available");

            String wifiSsid = wifiHeuristic.getCurrentSsid();

            Log.d(TAG, "Current wifiSsid is " + wifiSsid);

            // Skip missing or placeholder SSIDs
            if ((wifiSsid == null) || wifiSsid.isEmpty() || wifiSsid.equals("<unknown ssid>")) {
                return;
            }

            Log.d(TAG, "WifiSsid is valid");

            String nameKey = getStringRes(R.string.pref_home_wifi_name_key);
            // Is it changed?
            if (!wifiSsid.equals(preferences.getString(nameKey, ""))) {
                // apply updates the in-memory preferences at once and writes to disk later, so the
                // next getHomeWifiName call already sees the new SSID.
                preferences.edit().putString(nameKey, wifiSsid).apply();
                Log.d(TAG, "old: " + nameKey + " storeCurrentWifiSsidAsHome() :: new Home wifi SSID = " + wifiSsid);
            }
        } else {
            Log.d(TAG, "Heuristic is not available");
        }
    }

    @Override
    public boolean isBusPlant() {
        return DeviceType.BUS.matches(preferences.getString(getStringRes(R.string.pref_plant_mode), ""));
    }

    @Override
    public boolean isOnHomeWifi() {
        String homeRouterName = getHomeWifiName();
        // True only when a valid home SSID is stored and it equals the SSID the phone is connected
        // to now.
        return wifiHeuristic.isValidSsid(homeRouterName) && !wifiHeuristic.isRemoteConnection(homeRouterName);
    }

    @Override
    public ConnectionMode getConnectionMode(){
        // The checks run in priority order and the first match wins: forced remote, then local
        // when the enable flag is off, then remote when no domain is set; only after these does
        // the network type matter.
        if (isWifiPlant() && isBusPlant()) {
            Log.d(TAG, "getConnectionMode() :: Detected plant PLXX2WIFI && Type Bus. Forcing remote connection");
            return ConnectionMode.CONN_REMOTE;
        }

        if (!isCameConnectEnabled()) {
            Log.w(TAG, "getConnectionMode() :: CameConnect not enabled. Trying local connection");
            return ConnectionMode.CONN_LOCAL;
        }

        if (!hasLocalProxy()) {
            Log.w(TAG, "getConnectionMode() :: No local proxy found, forcing remote connection");
            return ConnectionMode.CONN_REMOTE;
        }

        // Default suggestion
        ConnectionMode mode = ConnectionMode.CONN_REMOTE;

        // Depending on current network
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // -1 stands for no active network; it matches neither TYPE_WIFI nor TYPE_MOBILE, so the
        // result stays CONN_REMOTE, as it does on mobile data.
        int networkType = activeNetwork != null ? activeNetwork.getType() : -1;

        Log.d(TAG, "getConnectionMode() :: Current network type = " +
                (networkType == ConnectivityManager.TYPE_WIFI
                        ? "WiFi"
                        : (networkType == ConnectivityManager.TYPE_MOBILE ? "Mobile" : "Unknown")));
        // we're on WiFi
        if (networkType == ConnectivityManager.TYPE_WIFI) {
            // Extract current home wifi name from preferences
            String homeRouterName = getHomeWifiName();
            boolean isHeuristicCheckAvailable = wifiHeuristic.isHeuristicAvailable();
            boolean isSsidAvailable = wifiHeuristic.isValidSsid(homeRouterName);
            // Heuristic is available, and valid SSID is saved
            if (isHeuristicCheckAvailable && isSsidAvailable) {

                // If TRUE (remote connection), assign MODE_REMOTE, else MODE_LOCAL
                mode = wifiHeuristic.isRemoteConnection(homeRouterName)
                        ? ConnectionMode.CONN_REMOTE
                        : ConnectionMode.CONN_LOCAL;

            } else if (!isSsidAvailable) {
                // The saved home SSID is not valid
                Log.d(TAG, "getConnectionMode() :: WiFi ssid is not valid, suppose to be in remote connection");
            } else {
                // Heuristic is not available
                Log.d(TAG, "getConnectionMode() :: WiFi Heuristic not available");
                // Reached when an SSID is saved but the permissions are missing: the current
                // network cannot be compared, so local is tried instead of the remote default.
                mode = ConnectionMode.CONN_LOCAL;
            }
        }

        Log.d(TAG, "getConnectionMode() returning " + mode.name());
        return mode;
    }

    public boolean isCameConnectEnabled() {
        // Defaults to false, so an unset flag makes getConnectionMode return local before the
        // proxy and Wi-Fi checks run.
        return preferences.getBoolean(getStringRes(R.string.pref_enable_came_connect_key), false);
    }
}
