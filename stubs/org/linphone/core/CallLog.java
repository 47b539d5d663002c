// Stand-in for the SIP engine's CallLog: what a call left behind; keeps state, no network or media; see README.
package org.linphone.core;

public class CallLog {
    private final Call.Dir dir;
    private final String callId;
    private Call.Status status;

    CallLog(Call.Dir dir, String callId, Call.Status status) {
        this.dir = dir;
        this.callId = callId;
        this.status = status;
    }

    void setStatus(Call.Status status) {
        this.status = status;
    }

    public Call.Dir getDir() {
        return dir;
    }

    /** Success once the call was answered; otherwise how it ended (see Call.terminate and Call.remoteTerminate). */
    public Call.Status getStatus() {
        return status;
    }

    public String getCallId() {
        return callId;
    }
}
