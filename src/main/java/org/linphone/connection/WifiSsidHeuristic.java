/*
 * Compares the phone's current Wi-Fi SSID with a given SSID to tell whether the phone is on that
 * network. It also reports whether the location permissions needed to read the SSID are granted.
 * Both isValidSsid and isRemoteConnection go through isSsidAvailable, so a null or empty SSID is
 * handled the same way in both.
 */
package org.linphone.connection;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import org.linphone.videoentry.legacy.ContextProvider;

public class WifiSsidHeuristic implements SsidHeuristic {

    private final WifiManager wifiManager;
    private final LocationManager locationManager;
    private final ContextProvider contextProvider;

    public WifiSsidHeuristic(ContextProvider contextProvider) {
        this.contextProvider = contextProvider;
        wifiManager = (WifiManager) contextProvider.getContext()
                .getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        locationManager = (LocationManager) contextProvider.getContext()
                .getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Null or empty is never valid. From Android 11 (API 30) the "<unknown ssid>" placeholder is
     * also rejected, while on older versions it counts as a real name.
     */
    private boolean isSsidAvailable(String ssid) {
        boolean hasSsid = ssid != null && !ssid.isEmpty();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return hasSsid && !ssid.equals("<unknown ssid>");
        } else {
            Log.v("SimpleWifiSSIDHeuristic", "isSsidAvailable() :: " + hasSsid);
            return hasSsid;
        }
    }

    @Override
    public boolean isHeuristicAvailable() {
        // The result depends only on permissions: fine location on every version, plus background
        // location from Android 10. Whether location services are on is only logged.
        boolean hasPermission = ContextCompat.checkSelfPermission(contextProvider.getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            boolean isLocationEnabled = locationManager.isLocationEnabled();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                hasPermission &= ContextCompat.checkSelfPermission(contextProvider.getContext(),
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
            }
            Log.d("SimpleWifiSSIDHeuristic",
                    "isHeuristicCheckAvailable() :: permission = " + hasPermission
                            + ", location = " + isLocationEnabled);
        } else {
            Log.d("SimpleWifiSSIDHeuristic", "isHeuristicCheckAvailable() :: permission = " + hasPermission);
        }
        return hasPermission;
    }

    @Override
    public String getCurrentSsid() {
        // The stored home SSID also comes from this method, so both sides of the comparison have
        // the same format, including any quotes.
        return wifiManager.getConnectionInfo().getSSID();
    }

    @Override
    public boolean isValidSsid(String ssid) {
        return isSsidAvailable(ssid);
    }

    @Override
    public boolean isRemoteConnection(String ssid) {

        String currentSsid = getCurrentSsid();

        Log.d("SimpleWifiSSIDHeuristic",
                "isRemoteConnection() :: Home WiFi SSID = " + ssid + ", SSID = " + currentSsid);

        // Remote unless both SSIDs are valid and equal. For example, home "Office" and current
        // "Office" gives false (local), while current "<unknown ssid>" on Android 11 or later
        // gives true.
        return !isSsidAvailable(ssid)
            // Home wifi SSID not available
            || !isSsidAvailable(currentSsid)
            // or current SSID not available ( NO WiFi Active on this device )
            || !currentSsid.equals(ssid);
            // or home SSID is not the same of current SSID

    }
}
