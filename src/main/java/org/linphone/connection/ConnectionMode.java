package org.linphone.connection;

/**
 * Result of ConnectionPolicy.getConnectionMode. It decides whether the device is reached directly
 * or remotely.
 */
public enum ConnectionMode {
    CONN_LOCAL,  // Meaning: we are inside the LAN and going to directly connect to the device
    CONN_REMOTE, // Meaning: we should go remote
}
