// Stand-in for the SIP engine's MediaEncryption; the stand-in carries no media; see README.
package org.linphone.core;

/**
 * Only None exists in this stub; the real enum also has SRTP, ZRTP and DTLS.
 */
public enum MediaEncryption {
    None
}
