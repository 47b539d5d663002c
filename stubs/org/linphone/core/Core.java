// Stand-in for the SIP engine's Core: keeps state and plays no network or media; see README.
// Threading rule: every change takes effect at once and queues its events; iterate() delivers them to the listeners on
// the thread that calls it, and stop() delivers what is pending itself, as no iterate() follows a stopped core.
package org.linphone.core;

import android.content.Context;
import android.hardware.camera2.CameraManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Core {
    /** A change waiting for iterate(). */
    interface Event {
        void deliver(CoreListener listener);
    }

    /** The video device that sends a still picture: there is one even on a device without cameras. */
    static final String STATIC_PICTURE = "StaticImage: Static picture";

    private final Context context;
    private final List<CoreListener> listeners = new ArrayList<>();
    private final List<Event> pending = new ArrayList<>();
    private final List<ProxyConfig> proxyConfigs = new ArrayList<>();
    private final List<AuthInfo> authInfos = new ArrayList<>();
    private final List<Call> calls = new ArrayList<>();
    private final List<ChatRoom> chatRooms = new ArrayList<>();
    private ProxyConfig defaultProxyConfig;
    private boolean running;
    private boolean refuseRegistrations;
    /**
     * Fixed at 30 in this stub, unlike the real Core, where the maximum number of calls comes from
     * configuration.
     */
    private final int maxCalls = 30;
    private boolean micEnabled = true;
    private String videoDevice;

    Core(Object systemContext) {
        context = systemContext instanceof Context ? (Context) systemContext : null;
    }

    synchronized void queue(Event event) {
        pending.add(event);
    }

    /** Delivers the queued events to the listeners, on the calling thread (see the threading rule above). */
    public void iterate() {
        List<Event> events;
        synchronized (this) {
            events = new ArrayList<>(pending);
            pending.clear();
        }
        for (Event event : events) {
            List<CoreListener> current;
            synchronized (this) {
                current = new ArrayList<>(listeners);
            }
            for (CoreListener listener : current) {
                event.deliver(listener);
            }
        }
    }

    public synchronized void addListener(CoreListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(CoreListener listener) {
        listeners.remove(listener);
    }

    // ---- Life cycle ----

    /** Makes the core running and registers the accounts added so far. */
    public void start() {
        synchronized (this) {
            if (running) {
                return;
            }
            running = true;
            for (ProxyConfig cfg : proxyConfigs) {
                applyRegistration(cfg, false);
            }
        }
    }

    /** Ends every call and clears every registration, then delivers what is pending (see the threading rule). */
    public void stop() {
        synchronized (this) {
            terminateAllCalls();
            for (ProxyConfig cfg : proxyConfigs) {
                unregister(cfg);
            }
            running = false;
        }
        iterate();
    }

    public synchronized boolean isRunning() {
        return running;
    }

    // ---- Accounts ----

    public ProxyConfig createProxyConfig() {
        return new ProxyConfig(this);
    }

    /** Adds the account (the first one added becomes the default) and registers it when the core runs. */
    public synchronized int addProxyConfig(ProxyConfig cfg) {
        if (cfg == null || cfg.getCore() != this || proxyConfigs.contains(cfg)) {
            return -1;
        }
        proxyConfigs.add(cfg);
        if (defaultProxyConfig == null) {
            defaultProxyConfig = cfg;
        }
        applyRegistration(cfg, false);
        return 0;
    }

    /** Unregisters every account and forgets them. */
    public synchronized void clearProxyConfig() {
        for (ProxyConfig cfg : proxyConfigs) {
            unregister(cfg);
        }
        proxyConfigs.clear();
        defaultProxyConfig = null;
    }

    public synchronized void setDefaultProxyConfig(ProxyConfig cfg) {
        defaultProxyConfig = cfg == null || proxyConfigs.contains(cfg) ? cfg : defaultProxyConfig;
    }

    public synchronized ProxyConfig getDefaultProxyConfig() {
        return defaultProxyConfig;
    }

    /**
     * An account in use follows its registerEnabled(): registered (again when changed, else if not already) or
     * unregistered.
     */
    synchronized void applyRegistration(ProxyConfig cfg, boolean changed) {
        if (!running || !proxyConfigs.contains(cfg)) {
            return;
        }
        if (!cfg.registerEnabled()) {
            unregister(cfg);
        } else if (changed || cfg.getState() != RegistrationState.Ok) {
            register(cfg);
        }
    }

    /**
     * The registrar is played locally and answers at once: Ok whenever a server and an identity
     * are set and refusal is off. The real Core sends a REGISTER to the server and reports the
     * result only when the server replies.
     */
    private void register(ProxyConfig cfg) {
        if (!running) {
            return;
        }
        cfg.setState(RegistrationState.Progress, "Registration in progress");
        if (cfg.getServerAddr() == null || cfg.getIdentityAddress() == null) {
            cfg.setState(RegistrationState.Failed, "No server address or identity");
        } else if (refuseRegistrations) {
            cfg.setState(RegistrationState.Failed, "Forbidden");
        } else {
            cfg.setState(RegistrationState.Ok, "Registration successful");
        }
    }

    private void unregister(ProxyConfig cfg) {
        if (cfg.getState() == RegistrationState.Ok || cfg.getState() == RegistrationState.Progress) {
            cfg.setState(RegistrationState.Cleared, "Unregistration done");
        }
    }

    /**
     * Credentials are only stored: register() never reads them. The real Core uses them to answer
     * the registrar's authentication challenges.
     */
    public synchronized void addAuthInfo(AuthInfo info) {
        authInfos.add(info);
    }

    public synchronized void clearAllAuthInfo() {
        authInfos.clear();
    }

    /**
     * A SIP address as written, or a bare username (a call code) at the default account's domain; null when neither.
     */
    public synchronized Address interpretUrl(String url) {
        Address address = Address.parse(url);
        if (address == null && url != null && defaultProxyConfig != null && defaultProxyConfig.getDomain() != null) {
            address = Address.parse("sip:" + url.trim() + "@" + defaultProxyConfig.getDomain());
        }
        return address;
    }

    /** This device's address: the default account's identity, or the anonymous address of RFC 3323. */
    private Address localIdentity() {
        return defaultProxyConfig != null && defaultProxyConfig.getIdentityAddress() != null
                ? defaultProxyConfig.getIdentityAddress() : Address.parse("sip:anonymous@anonymous.invalid");
    }

    // ---- Calls ----

    /** Default parameters (video as the core's video settings) or, for a call, its own. */
    public synchronized CallParams createCallParams(Call call) {
        return call != null ? call.getCurrentParams() : new CallParams(videoEnabled());
    }

    /** Calls url (see interpretUrl); params null means the defaults. Null when the core is not running, the
     * address is not one, or getMaxCalls() calls are up. */
    public synchronized Call invite(String url, CallParams params) {
        return inviteAddressWithParams(interpretUrl(url), params);
    }

    /** A new outgoing call: OutgoingInit, OutgoingProgress, then OutgoingRinging until the far end answers. */
    public synchronized Call inviteAddressWithParams(Address address, CallParams params) {
        // All three outgoing states are reached within this one call, whereas the real Core
        // reaches OutgoingProgress and OutgoingRinging only as the remote side sends its
        // provisional responses.
        if (!running || address == null || calls.size() >= maxCalls) {
            return null;
        }
        Call call = new Call(this, Call.Dir.Outgoing, address, address, null,
                params != null ? params : createCallParams(null));
        calls.add(call);
        call.setState(Call.State.OutgoingInit, "Starting outgoing call");
        call.setState(Call.State.OutgoingProgress, "Outgoing call in progress");
        call.setState(Call.State.OutgoingRinging, "Remote ringing");
        return call;
    }

    synchronized void callReleased(Call call) {
        calls.remove(call);
    }

    public synchronized Call[] getCalls() {
        return calls.toArray(new Call[0]);
    }

    public synchronized int getCallsNb() {
        return calls.size();
    }

    public synchronized boolean inCall() {
        return !calls.isEmpty();
    }

    /**
     * The call the user deals with: one that is answered and not on hold if there is one, else the latest call not
     * on hold (ringing or being set up); null when every call is on hold or there is none.
     */
    public synchronized Call getCurrentCall() {
        Call latest = null;
        for (Call call : calls) {
            switch (call.getState()) {
                case Connected:
                case StreamsRunning:
                case Resuming:
                case PausedByRemote:
                    return call;
                case Pausing:
                case Paused:
                    break;
                default:
                    latest = call;
            }
        }
        return latest;
    }

    public synchronized int terminateAllCalls() {
        for (Call call : new ArrayList<>(calls)) {
            call.terminate();
        }
        return 0;
    }

    /** Hands an answered call over to target (see interpretUrl): the call ends. */
    public synchronized int transferCall(Call call, String target) {
        Address address = interpretUrl(target);
        return call == null || address == null ? -1 : call.transfer(address.asStringUriOnly());
    }

    /** True while a call is being set up or put on or off hold: its audio cannot be taken for another call. */
    public synchronized boolean soundResourcesLocked() {
        for (Call call : calls) {
            switch (call.getState()) {
                case OutgoingInit:
                case OutgoingProgress:
                case OutgoingRinging:
                case OutgoingEarlyMedia:
                case IncomingEarlyMedia:
                case Pausing:
                case Resuming:
                    return true;
                default:
            }
        }
        return false;
    }

    public synchronized int getMaxCalls() {
        return maxCalls;
    }

    // ---- Chat ----

    /** The chat room with peer, made on first use. */
    public synchronized ChatRoom createChatRoom(Address peer) {
        for (ChatRoom room : chatRooms) {
            if (room.getPeerAddress().asStringUriOnly().equals(peer.asStringUriOnly())) {
                return room;
            }
        }
        ChatRoom room = new ChatRoom(this, peer);
        chatRooms.add(room);
        return room;
    }

    /** The chat room with the address in uri (made on first use), or null when uri is not an address. */
    public synchronized ChatRoom getChatRoomFromUri(String uri) {
        Address peer = Address.parse(uri);
        return peer != null ? createChatRoom(peer) : null;
    }

    // ---- Mic and video ----

    public synchronized void enableMic(boolean enabled) {
        micEnabled = enabled;
    }

    public synchronized boolean micEnabled() {
        return micEnabled;
    }

    /** Video is captured and displayed: nothing the app calls turns either off. */
    public boolean videoCaptureEnabled() {
        return true;
    }

    /**
     * Fixed at true in this stub; the real Core reports the video setting last made on it.
     */
    public boolean videoEnabled() {
        return true;
    }

    /** The device's cameras ("Android" + camera id), then the static picture. */
    public String[] getVideoDevicesList() {
        List<String> devices = new ArrayList<>();
        CameraManager cameras = context != null ? (CameraManager) context.getSystemService(Context.CAMERA_SERVICE) : null;
        if (cameras != null) {
            try {
                for (String id : cameras.getCameraIdList()) {
                    devices.add("Android" + id);
                }
            } catch (Exception e) {
                org.linphone.core.tools.Log.e("Cannot list cameras: ", e);
            }
        }
        devices.add(STATIC_PICTURE);
        return devices.toArray(new String[0]);
    }

    /** The device that captures video: the one set, else the first of getVideoDevicesList(). */
    public synchronized String getVideoDevice() {
        return videoDevice != null ? videoDevice : getVideoDevicesList()[0];
    }

    /** -1 when id is not in getVideoDevicesList(). */
    public synchronized int setVideoDevice(String id) {
        if (!Arrays.asList(getVideoDevicesList()).contains(id)) {
            return -1;
        }
        videoDevice = id;
        return 0;
    }

    // The stand-in captures no sound and shows or sends no video: the sound device, the video windows and the
    // device's rotation have nothing to act on.

    public void setCaptureDevice(String id) {
    }

    public void setNativeVideoWindowId(Object id) {
    }

    public void setNativePreviewWindowId(Object id) {
    }

    public void setDeviceRotation(int rotation) {
    }

    // ---- The far end: for runs and tests that play the network; the app never calls these. ----

    /**
     * Far end: a call comes in from fromAddress (IncomingReceived). Null when the core is not running, the address is
     * not one, or getMaxCalls() calls are up (the caller hears busy).
     */
    public Call receiveCall(String fromAddress) {
        return receiveCall(fromAddress, null);
    }

    /** Far end: as receiveCall(fromAddress), with the subject the caller gives. */
    public synchronized Call receiveCall(String fromAddress, String subject) {
        Address from = Address.parse(fromAddress);
        if (!running || from == null || calls.size() >= maxCalls) {
            return null;
        }
        Call call = new Call(this, Call.Dir.Incoming, from, localIdentity(), subject,
                createCallParams(null));
        calls.add(call);
        call.setState(Call.State.IncomingReceived, "Incoming call");
        return call;
    }

    /** Far end: while true, the registrar refuses every registration (Progress, then Failed). */
    public synchronized void refuseRegistrations(boolean refuse) {
        refuseRegistrations = refuse;
    }
}
