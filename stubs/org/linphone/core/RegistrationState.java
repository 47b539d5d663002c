// Stand-in for the SIP engine's RegistrationState; no network or media; see README.
package org.linphone.core;

public enum RegistrationState {
    None, Progress, Ok, Cleared, Failed
}
