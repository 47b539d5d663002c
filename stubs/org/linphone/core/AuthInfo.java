// Stand-in for the SIP engine's AuthInfo: the credentials of an account; keeps state, no network or media; see README.
package org.linphone.core;

/**
 * Keeps the credentials but gives none back in this stub, while the engine's AuthInfo has getters
 * such as getUsername and getPassword.
 */
public class AuthInfo {
    private final String username;
    private final String userid;
    private final String password;
    private final String ha1;
    private final String realm;
    private final String domain;

    AuthInfo(String username, String userid, String password, String ha1, String realm, String domain) {
        this.username = username;
        this.userid = userid;
        this.password = password;
        this.ha1 = ha1;
        this.realm = realm;
        this.domain = domain;
    }
}
