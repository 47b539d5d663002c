/*
 * Receives the Wi-Fi row the user tapped together with its list position.
 */
package org.linphone.plx;

interface WifiSelectListener {
    void onWifiSelected(WifiItem item, int position);
}
