// Stand-in for the PortSIP VoIP SDK (com.portsip), a proprietary engine not obtainable here.
// It speaks no SIP and carries no audio: it only keeps the registration and call-session state
// and calls the OnPortSIPEvent listener back as an engine would for the app's own actions.
// What the far end does (incoming INVITE, answer, reject, hang-up, a refusing registrar) is set
// off by the simulate*/remote* methods at the bottom, called by a run or a test.
// Its licence check always refuses (setLicenseKey), as the app treats a refused licence.
// Callbacks are posted to the main looper (SIPManager creates Handler() in them and expects them
// after the call that caused them has returned). Call everything on the main thread.
package com.portsip;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PortSipSdk {
    // Return codes of this stand-in: 0 is success, as the callers check.
    public static final int OK = 0;
    public static final int ERR_NOT_INITIALIZED = -1;
    public static final int ERR_INVALID_ARGUMENT = -2;
    public static final int ERR_NO_SESSION = -3;
    public static final int ERR_WRONG_STATE = -4;
    public static final int ERR_TOO_MANY_SESSIONS = -5;
    /** The engine's licence is checked by its maker, who cannot be reached here: the stand-in refuses every key. */
    public static final int ERR_LICENCE_REFUSED = -60086;

    /** What the stand-in keeps for one call. */
    public static final class Session {
        public final long id;
        public final boolean outgoing;
        public final String remote;
        public boolean connected;
        public boolean onHold;
        public boolean muted;
        public final List<String> headers = new ArrayList<>();
        public final List<Integer> dtmf = new ArrayList<>();

        Session(long id, boolean outgoing, String remote) {
            this.id = id;
            this.outgoing = outgoing;
            this.remote = remote;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Long, Session> sessions = new LinkedHashMap<>();
    private final List<Integer> audioCodecs = new ArrayList<>();
    private OnPortSIPEvent listener;
    private boolean created;
    private boolean initialized;
    private boolean registered;
    private int registration; // bumped to drop a pending register answer
    private long nextSessionId = 1;
    private int maxLines;
    private String user;
    private String displayName;
    private String sipServer;
    private int sipPort;
    private String instanceId;
    private int srtpPolicy;
    private boolean aec, agc, cng, vad, ans, rport, tags3gpp, reliableProvisional, audioManager;
    private int keepAliveSeconds;
    private boolean forwardBusyOnly;
    private String forwardTo;
    private int refusalCode;
    private String refusalText;

    public void CreateCallManager(Context context) {
        DeleteCallManager();
        created = true;
    }

    public void DeleteCallManager() {
        handler.removeCallbacksAndMessages(null);
        sessions.clear();
        audioCodecs.clear();
        listener = null;
        created = initialized = registered = false;
        registration++;
        user = displayName = sipServer = forwardTo = null;
    }

    public void setOnPortSIPEvent(OnPortSIPEvent listener) {
        this.listener = listener;
    }

    public int initialize(int transport, String localIp, int localSipPort, int logLevel, String logPath,
            int maxLines, String agent, int audioDeviceLayer, int videoDeviceLayer, String tlsCertPath,
            String tlsCipherList, boolean verifyTls, String dnsServers) {
        if (!created) return ERR_NOT_INITIALIZED;
        // Only maxLines and the port range count here. The real engine also opens the given
        // transport on localSipPort and sets up logging and TLS; none of that happens in this
        // stub.
        if (maxLines <= 0 || localSipPort <= 0 || localSipPort > 65535) return ERR_INVALID_ARGUMENT;
        this.maxLines = maxLines;
        initialized = true;
        return OK;
    }

    public int setLicenseKey(String key) {
        return ERR_LICENCE_REFUSED;
    }

    public int setUser(String userName, String displayName, String authName, String password, String userDomain,
            String sipServer, int sipPort, String stunServer, int stunPort, String outboundServer,
            int outboundPort) {
        if (!initialized) return ERR_NOT_INITIALIZED;
        this.user = userName;
        this.displayName = displayName;
        this.sipServer = sipServer;
        this.sipPort = sipPort;
        return OK;
    }

    public void removeUser() {
        user = displayName = sipServer = null;
        registered = false;
    }

    public void setSrtpPolicy(int policy) { srtpPolicy = policy; }

    public void setInstanceId(String id) { instanceId = id; }

    public void enable3GppTags(boolean enable) { tags3gpp = enable; }

    public int enableRport(boolean enable) { rport = enable; return OK; }

    public void enableAudioManager(boolean enable) { audioManager = enable; }

    public void clearAudioCodec() { audioCodecs.clear(); }

    public void addAudioCodec(int codec) { if (!audioCodecs.contains(codec)) audioCodecs.add(codec); }

    public void clearVideoCodec() { } // video codecs are never added

    public void enableAEC(boolean enable) { aec = enable; }

    public void enableAGC(boolean enable) { agc = enable; }

    public void enableCNG(boolean enable) { cng = enable; }

    public void enableVAD(boolean enable) { vad = enable; }

    public void enableANS(boolean enable) { ans = enable; }

    public void enableReliableProvisional(boolean enable) { reliableProvisional = enable; }

    public void enableCallForward(boolean busyOnly, String forwardTo) {
        this.forwardBusyOnly = busyOnly;
        this.forwardTo = forwardTo;
    }

    public int setKeepAliveTime(int seconds) {
        if (seconds < 0) return ERR_INVALID_ARGUMENT;
        keepAliveSeconds = seconds;
        return OK;
    }

    public int setRtpKeepAlive(boolean enable, int payloadType, int intervalMs) {
        return payloadType < 0 || payloadType > 127 || intervalMs < 0 ? ERR_INVALID_ARGUMENT : OK;
    }

    public int registerServer(int expires, int retries) {
        if (!initialized) return ERR_NOT_INITIALIZED;
        if (expires <= 0) return ERR_INVALID_ARGUMENT;
        answerRegistration();
        return OK;
    }

    public int refreshRegistration(int expires) {
        if (!initialized) return ERR_NOT_INITIALIZED;
        if (isEmpty(user) || isEmpty(sipServer)) return ERR_WRONG_STATE;
        answerRegistration();
        return OK;
    }

    public int unRegisterServer() {
        if (!initialized) return ERR_NOT_INITIALIZED;
        registration++;
        registered = false;
        return OK;
    }

    private void answerRegistration() {
        final int current = ++registration;
        handler.post(() -> {
            if (current != registration || listener == null) return;
            if (isEmpty(user) || isEmpty(sipServer)) {
                registered = false;
                listener.onRegisterFailure("No SIP server or user set", 404, "");
            } else if (refusalCode != 0) {
                registered = false;
                listener.onRegisterFailure(nz(refusalText), refusalCode, "");
            } else {
                registered = true;
                listener.onRegisterSuccess("OK", 200, "");
            }
        });
    }

    public long call(String callee, boolean sendSdp, boolean video) {
        if (!initialized) return ERR_NOT_INITIALIZED;
        if (!registered) return ERR_WRONG_STATE;
        if (isEmpty(callee)) return ERR_INVALID_ARGUMENT;
        if (sessions.size() >= maxLines) return ERR_TOO_MANY_SESSIONS;
        final long id = nextSessionId++;
        sessions.put(id, new Session(id, true, callee));
        postFor(id, () -> listener.onInviteTrying(id));
        postFor(id, () -> listener.onInviteRinging(id, "Ringing", 180, ""));
        return id;
    }

    public int addSipMessageHeader(long sessionId, String method, int messageType, String name, String value) {
        Session s = sessions.get(sessionId);
        if (s == null) return ERR_NO_SESSION;
        if (isEmpty(name)) return ERR_INVALID_ARGUMENT;
        // Method and message type are ignored: every header is kept on the session in call order.
        // The real engine adds it only to outgoing messages of the given method and type.
        s.headers.add(name + ": " + nz(value));
        return OK;
    }

    public int answerCall(long sessionId, boolean video) {
        Session s = sessions.get(sessionId);
        if (s == null) return ERR_NO_SESSION;
        if (s.outgoing || s.connected) return ERR_WRONG_STATE;
        s.connected = true;
        postFor(sessionId, () -> listener.onInviteConnected(sessionId));
        return OK;
    }

    public int rejectCall(long sessionId, int code) {
        Session s = sessions.get(sessionId);
        if (s == null) return ERR_NO_SESSION;
        if (s.outgoing || s.connected) return ERR_WRONG_STATE;
        if (code < 300 || code > 699) return ERR_INVALID_ARGUMENT;
        sessions.remove(sessionId);
        return OK;
    }

    public int hangUp(long sessionId) {
        return sessions.remove(sessionId) == null ? ERR_NO_SESSION : OK;
    }

    public int hold(long sessionId) { return setHold(sessionId, true); }

    public int unHold(long sessionId) { return setHold(sessionId, false); }

    private int setHold(long sessionId, boolean hold) {
        Session s = sessions.get(sessionId);
        if (s == null) return ERR_NO_SESSION;
        if (!s.connected) return ERR_WRONG_STATE;
        // Only the flag changes and no callback follows. The real engine puts the call on hold by
        // signalling the far end.
        s.onHold = hold;
        return OK;
    }

    public int muteSession(long sessionId, boolean muteIncomingAudio, boolean muteOutgoingAudio,
            boolean muteIncomingVideo, boolean muteOutgoingVideo) {
        Session s = sessions.get(sessionId);
        if (s == null) return ERR_NO_SESSION;
        // Only outgoing audio is kept and the other three flags are ignored. The real engine mutes
        // each stream the arguments name.
        s.muted = muteOutgoingAudio;
        return OK;
    }

    public int sendDtmf(long sessionId, int method, int code, int durationMs, boolean playTone) {
        Session s = sessions.get(sessionId);
        if (s == null) return ERR_NO_SESSION;
        if (!s.connected) return ERR_WRONG_STATE;
        if (code < 0 || code > 16) return ERR_INVALID_ARGUMENT;
        // The tone is only recorded on the session, for a test to read. The real engine sends it
        // to the far end by the given method.
        s.dtmf.add(code);
        return OK;
    }

    public int refer(long sessionId, String referTo) {
        Session s = sessions.get(sessionId);
        if (s == null) return ERR_NO_SESSION;
        if (!s.connected) return ERR_WRONG_STATE;
        if (isEmpty(referTo)) return ERR_INVALID_ARGUMENT;
        post(() -> listener.onReferAccepted(sessionId));
        return OK;
    }

    public int attendedRefer(long sessionId, long replaceSessionId, String referTo) {
        Session s = sessions.get(sessionId);
        Session replaced = sessions.get(replaceSessionId);
        if (s == null || replaced == null) return ERR_NO_SESSION;
        if (!s.connected || !replaced.connected) return ERR_WRONG_STATE;
        if (isEmpty(referTo)) return ERR_INVALID_ARGUMENT;
        post(() -> listener.onReferAccepted(sessionId));
        post(() -> listener.onACTVTransferSuccess(sessionId));
        return OK;
    }

    public void destroyConference() { } // the app never creates a local conference

    // ---- state, for a run or a test ----

    public boolean isRegistered() { return registered; }

    public Session getSession(long sessionId) { return sessions.get(sessionId); }

    // ---- the far end ----

    /** An INVITE arrives. Returns the new session id, 0 when call forwarding took it, or a negative code. */
    public long simulateIncomingCall(String caller, String callerDisplayName, String callee,
            String calleeDisplayName, String sipMessage) {
        if (!registered) return ERR_WRONG_STATE;
        if (isEmpty(caller)) return ERR_INVALID_ARGUMENT;
        if (!isEmpty(forwardTo) && (!forwardBusyOnly || hasConnectedSession())) {
            final String to = forwardTo;
            post(() -> listener.onInviteBeginingForward(to));
            return 0;
        }
        if (sessions.size() >= maxLines) return ERR_TOO_MANY_SESSIONS;
        final long id = nextSessionId++;
        sessions.put(id, new Session(id, false, caller));
        final String to = isEmpty(callee) ? nz(user) : callee;
        postFor(id, () -> listener.onInviteIncoming(id, nz(callerDisplayName), caller, nz(calleeDisplayName), to,
                "", "", true, false, nz(sipMessage)));
        return id;
    }

    /** The callee of an outgoing call answers. */
    public int remoteAnswer(long sessionId) {
        Session s = sessions.get(sessionId);
        if (s == null) return ERR_NO_SESSION;
        if (!s.outgoing || s.connected) return ERR_WRONG_STATE;
        s.connected = true;
        postFor(sessionId, () -> listener.onInviteAnswered(sessionId, nz(displayName), nz(user), "", s.remote,
                "", "", true, false, ""));
        postFor(sessionId, () -> listener.onInviteConnected(sessionId));
        return OK;
    }

    /** The callee of an outgoing call refuses it with a final SIP status (e.g. 486, "Busy Here"). */
    public int remoteReject(long sessionId, int code, String reason) {
        Session s = sessions.get(sessionId);
        if (s == null) return ERR_NO_SESSION;
        if (!s.outgoing || s.connected) return ERR_WRONG_STATE;
        sessions.remove(sessionId);
        post(() -> listener.onInviteFailure(sessionId, nz(reason), code, ""));
        return OK;
    }

    /** The far end ends a call (or cancels an incoming one before it is answered). */
    public int remoteHangUp(long sessionId) {
        if (sessions.remove(sessionId) == null) return ERR_NO_SESSION;
        post(() -> listener.onInviteClosed(sessionId));
        return OK;
    }

    /** The registrar refuses the next registrations with this status; 0 lets them succeed again. */
    public void simulateRegistrarRefusal(int statusCode, String statusText) {
        refusalCode = statusCode;
        refusalText = statusText;
    }

    private boolean hasConnectedSession() {
        for (Session s : sessions.values()) if (s.connected) return true;
        return false;
    }

    private void post(Runnable event) {
        handler.post(() -> { if (listener != null) event.run(); });
    }

    private void postFor(long sessionId, Runnable event) {
        handler.post(() -> { if (listener != null && sessions.containsKey(sessionId)) event.run(); });
    }

    private static boolean isEmpty(String s) { return s == null || s.isEmpty(); }

    private static String nz(String s) { return s == null ? "" : s; }
}
