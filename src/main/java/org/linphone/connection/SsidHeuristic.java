/*
 * Contract for reading the current Wi-Fi SSID and comparing it with a stored one.
 */
package org.linphone.connection;

public interface SsidHeuristic {
    boolean isHeuristicAvailable();

    String getCurrentSsid();

    boolean isValidSsid(String ssid);

    boolean isRemoteConnection(String ssid);
}
