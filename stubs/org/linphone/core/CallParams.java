// Stand-in for the SIP engine's CallParams: keeps state, no network or media; see README.
package org.linphone.core;

public class CallParams {
    private final boolean videoEnabled;

    CallParams(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    public boolean videoEnabled() {
        return videoEnabled;
    }

    /** The stand-in carries no media, so none is encrypted. */
    public MediaEncryption getMediaEncryption() {
        return MediaEncryption.None;
    }
}
