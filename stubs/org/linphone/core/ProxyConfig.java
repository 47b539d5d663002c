// Stand-in for the SIP engine's ProxyConfig (an account at a registrar): keeps state, no network; see README.
package org.linphone.core;

/**
 * An account. Once added to a running core, a config with registration enabled registers: Progress, then Ok (or
 * Failed when it has no server or identity, or when the far end refuses registrations); disabling registration on a
 * registered config gives Cleared. Changes made between edit() and done() are applied by done().
 */
public class ProxyConfig {
    private final Core core;
    private String serverAddr;
    private Address identityAddress;
    private boolean registerEnabled;
    private boolean changed;
    private RegistrationState state = RegistrationState.None;

    ProxyConfig(Core core) {
        this.core = core;
    }

    public Core getCore() {
        return core;
    }

    public void edit() {
    }

    /** Applies the changes made since the last done(): registers or unregisters when the config is in use. */
    public int done() {
        synchronized (core) {
            if (changed) {
                changed = false;
                core.applyRegistration(this, true);
            }
            return 0;
        }
    }

    public void enableRegister(boolean enabled) {
        synchronized (core) {
            changed |= registerEnabled != enabled;
            registerEnabled = enabled;
        }
    }

    public boolean registerEnabled() {
        return registerEnabled;
    }

    /** "sip:host[:port]" or "host[:port]"; returns -1 and keeps the old one when the text is no server address. */
    public int setServerAddr(String serverAddr) {
        Address address = Address.parse(serverAddr);
        if (address == null && serverAddr != null) {
            address = Address.parse("sip:" + serverAddr.trim());
        }
        if (address == null) {
            return -1;
        }
        synchronized (core) {
            this.serverAddr = address.asStringUriOnly();
            changed = true;
        }
        return 0;
    }

    public String getServerAddr() {
        return serverAddr;
    }

    public int setIdentityAddress(Address identity) {
        if (identity == null) {
            return -1;
        }
        synchronized (core) {
            identityAddress = identity;
            changed = true;
        }
        return 0;
    }

    public Address getIdentityAddress() {
        return identityAddress;
    }

    /** The domain of the identity. */
    public String getDomain() {
        return identityAddress != null ? identityAddress.getDomain() : null;
    }

    public RegistrationState getState() {
        return state;
    }

    void setState(RegistrationState state, String message) {
        this.state = state;
        core.queue(l -> l.onRegistrationStateChanged(core, this, state, message));
    }
}
