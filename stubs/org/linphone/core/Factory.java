// Stand-in for the SIP engine's Factory: makes cores, addresses and credentials; no network or media; see README.
package org.linphone.core;

public final class Factory {
    private static Factory instance;

    private Factory() {
    }

    public static synchronized Factory instance() {
        if (instance == null) {
            instance = new Factory();
        }
        return instance;
    }

    /**
     * A new core, not started. The stand-in reads no configuration file: both paths may be null and are not used.
     * systemContext (an android.content.Context, or null) is where the core looks for the device's cameras.
     */
    public Core createCore(String configPath, String factoryConfigPath, Object systemContext) {
        return new Core(systemContext);
    }

    /** The parsed address, or null when the text is not a SIP address (see {@link Address}). */
    public Address createAddress(String address) {
        return Address.parse(address);
    }

    public AuthInfo createAuthInfo(String username, String userid, String passwd, String ha1, String realm,
            String domain) {
        return new AuthInfo(username, userid, passwd, ha1, realm, domain);
    }
}
