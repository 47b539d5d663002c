/*
 * Stand-in for the SIP engine's Core: keeps state, no network or media; see README.
 *
 * What it keeps: listeners, proxy configs (accounts) and auth infos, calls and call logs, chat rooms, mic and video
 * settings. The registrar and the other parties are played in memory: a registration is answered at once (Ok, or
 * Failed when refused), an outgoing call rings at once, and the far-end members (receiveCall, refuseRegistrations,
 * Call.remoteAccept, Call.remoteTerminate) let runs and tests act as the network. The app never calls them.
 *
 * Threading rule: every change, made by the app or by the far end, takes effect at once (getState() answers the new
 * state when the call returns) and queues one event for each state passed through. iterate() delivers the queued
 * events to the listeners, in order, on the thread that calls it; listeners hear of nothing anywhere else. The one
 * exception is stop(): it ends the calls, clears the registrations and delivers what is pending itself, as no
 * iterate() follows a stopped core. Events queued by a listener during iterate() are delivered by the next iterate().
 *
 * start() makes the core running: registrations, invite and incoming calls need a running core.
 */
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
    private final List<CallLog> callLogs = new ArrayList<>();
    private final List<ChatRoom> chatRooms = new ArrayList<>();
    private ProxyConfig defaultProxyConfig;
    private boolean running;
    private boolean refuseRegistrations;
    private final int maxCalls = 30;
    private boolean micEnabled = true;
    private boolean videoCaptureEnabled = true;
    private boolean videoDisplayEnabled = true;
    private String videoDevice;
    private String captureDevice;
    private Object nativeVideoWindowId;
    private Object nativePreviewWindowId;
    private int deviceRotation;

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

    /** Unregisters the account and forgets it. */
    public synchronized void removeProxyConfig(ProxyConfig cfg) {
        if (proxyConfigs.remove(cfg)) {
            unregister(cfg);
            if (defaultProxyConfig == cfg) {
                defaultProxyConfig = null;
            }
        }
    }

    public synchronized void clearProxyConfig() {
        for (ProxyConfig cfg : new ArrayList<>(proxyConfigs)) {
            removeProxyConfig(cfg);
        }
    }

    public synchronized ProxyConfig[] getProxyConfigList() {
        return proxyConfigs.toArray(new ProxyConfig[0]);
    }

    public synchronized void setDefaultProxyConfig(ProxyConfig cfg) {
        defaultProxyConfig = cfg == null || proxyConfigs.contains(cfg) ? cfg : defaultProxyConfig;
    }

    public synchronized ProxyConfig getDefaultProxyConfig() {
        return defaultProxyConfig;
    }

    /** Registers again every account that has registration enabled. */
    public synchronized void refreshRegisters() {
        for (ProxyConfig cfg : proxyConfigs) {
            if (cfg.registerEnabled()) {
                register(cfg);
            }
        }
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

    /** Replaces any credentials for the same username, realm and domain. */
    public synchronized void addAuthInfo(AuthInfo info) {
        authInfos.removeIf(a -> same(a.getUsername(), info.getUsername()) && same(a.getRealm(), info.getRealm())
                && same(a.getDomain(), info.getDomain()));
        authInfos.add(info);
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public synchronized void clearAllAuthInfo() {
        authInfos.clear();
    }

    public synchronized AuthInfo[] getAuthInfoList() {
        return authInfos.toArray(new AuthInfo[0]);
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

    /** Default parameters (video as the core's video settings) or, for a call, a copy of its own. */
    public synchronized CallParams createCallParams(Call call) {
        return call != null ? call.getCurrentParams() : new CallParams(videoEnabled());
    }

    public Call invite(String url) {
        return invite(url, null);
    }

    /** Calls url (see interpretUrl); params null means the defaults. Null when the core is not running, the
     * address is not one, or getMaxCalls() calls are up. */
    public synchronized Call invite(String url, CallParams params) {
        return inviteAddressWithParams(interpretUrl(url), params);
    }

    /** A new outgoing call: OutgoingInit, OutgoingProgress, then OutgoingRinging until the far end answers. */
    public synchronized Call inviteAddressWithParams(Address address, CallParams params) {
        if (!running || address == null || calls.size() >= maxCalls) {
            return null;
        }
        Call call = new Call(this, Call.Dir.Outgoing, address.clone(), address.clone(), null,
                params != null ? params.copy() : createCallParams(null));
        calls.add(call);
        call.setState(Call.State.OutgoingInit, "Starting outgoing call");
        call.setState(Call.State.OutgoingProgress, "Outgoing call in progress");
        call.setState(Call.State.OutgoingRinging, "Remote ringing");
        return call;
    }

    synchronized void callReleased(Call call) {
        calls.remove(call);
        CallLog log = call.getCallLog();
        callLogs.add(log);
        queue(l -> l.onCallLogUpdated(this, log));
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

    /** Hands an answered call over to target (see interpretUrl): the call ends, Call.getReferTo() tells where. */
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
                case Referred:
                    return true;
                default:
            }
        }
        return false;
    }

    public synchronized int getMaxCalls() {
        return maxCalls;
    }

    /** Finished calls, oldest first. */
    public synchronized CallLog[] getCallLogs() {
        return callLogs.toArray(new CallLog[0]);
    }

    public synchronized void clearCallLogs() {
        callLogs.clear();
    }

    // ---- Chat ----

    /** The chat room with peer, made on first use. */
    public synchronized ChatRoom createChatRoom(Address peer) {
        for (ChatRoom room : chatRooms) {
            if (room.getPeerAddress().asStringUriOnly().equals(peer.asStringUriOnly())) {
                return room;
            }
        }
        ChatRoom room = new ChatRoom(this, peer.clone());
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

    public synchronized void enableVideoCapture(boolean enabled) {
        videoCaptureEnabled = enabled;
    }

    public synchronized boolean videoCaptureEnabled() {
        return videoCaptureEnabled;
    }

    public synchronized void enableVideoDisplay(boolean enabled) {
        videoDisplayEnabled = enabled;
    }

    public synchronized boolean videoDisplayEnabled() {
        return videoDisplayEnabled;
    }

    /** Video is on when it is captured or displayed. */
    public synchronized boolean videoEnabled() {
        return videoCaptureEnabled || videoDisplayEnabled;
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

    /** The sound capture device. */
    public synchronized void setCaptureDevice(String id) {
        captureDevice = id;
    }

    public synchronized String getCaptureDevice() {
        return captureDevice;
    }

    public synchronized void setNativeVideoWindowId(Object id) {
        nativeVideoWindowId = id;
    }

    public synchronized Object getNativeVideoWindowId() {
        return nativeVideoWindowId;
    }

    public synchronized void setNativePreviewWindowId(Object id) {
        nativePreviewWindowId = id;
    }

    public synchronized Object getNativePreviewWindowId() {
        return nativePreviewWindowId;
    }

    /** How far the device is turned (0, 90, 180 or 270 degrees): the camera's video is sent upright. */
    public synchronized void setDeviceRotation(int rotation) {
        deviceRotation = rotation;
    }

    public synchronized int getDeviceRotation() {
        return deviceRotation;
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
        Call call = new Call(this, Call.Dir.Incoming, from, localIdentity().clone(), subject,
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
