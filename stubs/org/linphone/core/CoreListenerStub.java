// Stand-in for the SIP engine's CoreListenerStub: a CoreListener that does nothing; see README.
package org.linphone.core;

public class CoreListenerStub implements CoreListener {
    @Override
    public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
    }

    @Override
    public void onRegistrationStateChanged(Core core, ProxyConfig proxyConfig, RegistrationState state,
            String message) {
    }
}
