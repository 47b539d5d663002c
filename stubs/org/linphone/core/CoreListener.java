// Stand-in for the SIP engine's CoreListener: the events the stand-in reports; see README and Core.
package org.linphone.core;

/** Called from Core.iterate(), on the thread that runs it (see Core). */
public interface CoreListener {
    /**
     * The real CoreListener declares many more callbacks than these two.
     */
    void onCallStateChanged(Core core, Call call, Call.State state, String message);

    void onRegistrationStateChanged(Core core, ProxyConfig proxyConfig, RegistrationState state, String message);
}
