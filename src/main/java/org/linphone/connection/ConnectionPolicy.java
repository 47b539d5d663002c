/*
 * Contract for choosing local or remote connection and reading plant and Wi-Fi state.
 */
package org.linphone.connection;

public interface ConnectionPolicy {
    void storeCurrentWifiAsHome();
    ConnectionMode getConnectionMode();

    boolean isForcedRemote();

    boolean isBusPlant();

    boolean isOnHomeWifi();
}
