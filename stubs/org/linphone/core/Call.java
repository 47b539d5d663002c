// Stand-in for the SIP engine's Call: keeps its state and plays no network or media; see README and Core.
package org.linphone.core;

import java.util.UUID;

/**
 * A call, outgoing (Core.invite) or incoming (Core.receiveCall, played by the far end). Each change takes effect at
 * once and is told to the listeners at the next Core.iterate(). Methods that return an int give 0 when done and -1
 * when the call is not in a state that allows it.
 */
public class Call {
    /**
     * The engine's State also has Idle, Referred, Updating, UpdatedByRemote and more, which this
     * stub never enters.
     */
    public enum State {
        IncomingReceived, IncomingEarlyMedia, OutgoingInit, OutgoingProgress, OutgoingRinging, OutgoingEarlyMedia,
        Connected, StreamsRunning, Pausing, Paused, Resuming, PausedByRemote, Error, End, Released
    }

    public enum Dir {
        Outgoing, Incoming
    }

    public enum Status {
        /**
         * The engine's Status also has EarlyAborted, AcceptedElsewhere and DeclinedElsewhere; this
         * stub has only these four.
         */
        Success(0), Aborted(1), Missed(2), Declined(3);

        private final int value;

        Status(int value) {
            this.value = value;
        }

        public int toInt() {
            return value;
        }
    }

    private final Core core;
    private final Dir dir;
    private final Address remoteAddress;
    private final Address toAddress;
    private final String subject;
    private final CallLog callLog;
    private boolean answered;
    private final CallParams params;
    private boolean cameraEnabled;
    private State state;

    Call(Core core, Dir dir, Address remoteAddress, Address toAddress, String subject, CallParams params) {
        this.core = core;
        this.dir = dir;
        this.remoteAddress = remoteAddress;
        this.toAddress = toAddress;
        this.subject = subject;
        this.params = params;
        this.cameraEnabled = params.videoEnabled() && core.videoCaptureEnabled();
        this.callLog = new CallLog(dir, UUID.randomUUID().toString(),
                dir == Dir.Incoming ? Status.Missed : Status.Aborted);
    }

    void setState(State state, String message) {
        this.state = state;
        core.queue(l -> l.onCallStateChanged(core, this, state, message));
    }

    private boolean inState(State... states) {
        for (State s : states) {
            if (state == s) {
                return true;
            }
        }
        return false;
    }

    private void connect() {
        answered = true;
        setState(State.Connected, "Connected");
        setState(State.StreamsRunning, "Streams running");
    }

    private void end(Status status, String message) {
        callLog.setStatus(status);
        setState(State.End, message);
        setState(State.Released, "Call released");
        core.callReleased(this);
    }

    private boolean ended() {
        return inState(State.End, State.Released, State.Error);
    }

    public State getState() {
        return state;
    }

    public Address getRemoteAddress() {
        return remoteAddress;
    }

    public String getRemoteAddressAsString() {
        return remoteAddress.asString();
    }

    /** Whom the call is to: the callee of an outgoing call, this device's identity for an incoming one. */
    public Address getToAddress() {
        return toAddress;
    }

    /** The subject the caller gave, or null. */
    public String getSubject() {
        return subject;
    }

    public CallLog getCallLog() {
        return callLog;
    }

    public CallParams getCurrentParams() {
        return params;
    }

    /** The words the parties compare on an encrypted call; the stand-in encrypts none, so null. */
    public String getAuthenticationToken() {
        return null;
    }

    /** The stand-in holds no conferences: always null. */
    public Object getConference() {
        return null;
    }

    public boolean cameraEnabled() {
        return cameraEnabled;
    }

    public void enableCamera(boolean enabled) {
        cameraEnabled = enabled;
    }

    /** Answers an incoming call: Connected, then StreamsRunning. */
    public int accept() {
        synchronized (core) {
            if (!inState(State.IncomingReceived, State.IncomingEarlyMedia)) {
                return -1;
            }
            connect();
            return 0;
        }
    }

    /** Puts a running call on hold: Pausing, then Paused. */
    public int pause() {
        synchronized (core) {
            if (!inState(State.Connected, State.StreamsRunning, State.PausedByRemote)) {
                return -1;
            }
            setState(State.Pausing, "Pausing call");
            setState(State.Paused, "Call paused");
            return 0;
        }
    }

    /** Takes a paused call off hold: Resuming, then StreamsRunning. */
    public int resume() {
        synchronized (core) {
            if (state != State.Paused) {
                return -1;
            }
            setState(State.Resuming, "Resuming call");
            setState(State.StreamsRunning, "Streams running");
            return 0;
        }
    }

    /**
     * Ends the call: End, then Released, and leaves its CallLog in the core. The status is Success for an answered
     * call, Declined for an incoming call not answered, Aborted for an outgoing call not yet answered.
     */
    public int terminate() {
        synchronized (core) {
            if (ended()) {
                return -1;
            }
            end(answered ? Status.Success : dir == Dir.Incoming ? Status.Declined : Status.Aborted,
                    "Call terminated");
            return 0;
        }
    }

    int transfer(String target) {
        if (!answered || ended()) {
            return -1;
        }
        end(Status.Success, "Call transferred to " + target);
        return 0;
    }

    // ---- The far end: for runs and tests that play the network; the app never calls these. ----

    /** Far end: the callee answers an outgoing call (Connected, then StreamsRunning). */
    public void remoteAccept() {
        synchronized (core) {
            if (dir != Dir.Outgoing
                    || !inState(State.OutgoingInit, State.OutgoingProgress, State.OutgoingRinging, State.OutgoingEarlyMedia)) {
                throw new IllegalStateException("No outgoing call to answer in state " + state);
            }
            connect();
        }
    }

    /**
     * Far end: the other party hangs up (End, then Released). The status is Success for an answered call, Missed
     * for an incoming call not answered, Declined for an outgoing call not answered.
     */
    public void remoteTerminate() {
        synchronized (core) {
            if (ended()) {
                throw new IllegalStateException("Call already ended");
            }
            end(answered ? Status.Success : dir == Dir.Incoming ? Status.Missed : Status.Declined,
                    "Call ended by the remote party");
        }
    }
}
