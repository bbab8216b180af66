// Stand-in for the PortSIP VoIP SDK (com.portsip), a proprietary engine not obtainable here.
// It speaks no SIP and carries no audio. This is the listener interface exactly as
// com.ixrivik.android.sip.SIPManager overrides it (48 callbacks, same parameter types and order).
package com.portsip;

import java.util.Set;

/**
 * Listener for events from the SIP engine: registration results, the stages of a call keyed by its
 * session id, refer and transfer outcomes, in-dialog and out-of-dialog messages, presence and
 * subscriptions, DTMF tones, RTP packets, raw audio and video frames, and audio device changes.
 * None of its methods has a default body, so a concrete class that implements it has to override
 * every one.
 */
public interface OnPortSIPEvent {
    void onRegisterSuccess(String statusText, int statusCode, String sipMessage);

    void onRegisterFailure(String statusText, int statusCode, String sipMessage);

    void onInviteIncoming(long sessionId, String callerDisplayName, String caller, String calleeDisplayName,
            String callee, String audioCodecNames, String videoCodecNames, boolean existsAudio,
            boolean existsVideo, String sipMessage);

    void onInviteTrying(long sessionId);

    void onInviteSessionProgress(long sessionId, String audioCodecNames, String videoCodecNames,
            boolean existsEarlyMedia, boolean existsAudio, boolean existsVideo, String sipMessage);

    void onInviteRinging(long sessionId, String statusText, int statusCode, String sipMessage);

    void onInviteAnswered(long sessionId, String callerDisplayName, String caller, String calleeDisplayName,
            String callee, String audioCodecNames, String videoCodecNames, boolean existsAudio,
            boolean existsVideo, String sipMessage);

    void onInviteFailure(long sessionId, String reason, int code, String sipMessage);

    void onInviteUpdated(long sessionId, String audioCodecNames, String videoCodecNames, boolean existsAudio,
            boolean existsVideo, String sipMessage);

    void onInviteConnected(long sessionId);

    void onInviteBeginingForward(String forwardTo);

    void onInviteClosed(long sessionId);

    void onDialogStateUpdated(String blfMonitoredUri, String blfDialogState, String blfDialogId,
            String blfDialogDirection);

    void onRemoteHold(long sessionId);

    void onRemoteUnHold(long sessionId, String audioCodecNames, String videoCodecNames, boolean existsAudio,
            boolean existsVideo);

    void onReceivedRefer(long sessionId, long referId, String to, String from, String referSipMessage);

    void onReferAccepted(long sessionId);

    void onReferRejected(long sessionId, String reason, int code);

    void onTransferTrying(long sessionId);

    void onTransferRinging(long sessionId);

    void onACTVTransferSuccess(long sessionId);

    void onACTVTransferFailure(long sessionId, String reason, int code);

    void onReceivedSignaling(long sessionId, String signaling);

    void onSendingSignaling(long sessionId, String signaling);

    void onWaitingVoiceMessage(String messageAccount, int urgentNewMessageCount, int urgentOldMessageCount,
            int newMessageCount, int oldMessageCount);

    void onWaitingFaxMessage(String messageAccount, int urgentNewMessageCount, int urgentOldMessageCount,
            int newMessageCount, int oldMessageCount);

    void onRecvDtmfTone(long sessionId, int tone);

    void onRecvOptions(String optionsMessage);

    void onRecvInfo(String infoMessage);

    void onRecvNotifyOfSubscription(long subscribeId, String notifyMessage, byte[] messageData,
            int messageDataLength);

    void onPresenceRecvSubscribe(long subscribeId, String fromDisplayName, String from, String subject);

    void onPresenceOnline(String fromDisplayName, String from, String stateText);

    void onPresenceOffline(String fromDisplayName, String from);

    void onRecvMessage(long sessionId, String mimeType, String subMimeType, byte[] messageData,
            int messageDataLength);

    void onRecvOutOfDialogMessage(String fromDisplayName, String from, String toDisplayName, String to,
            String mimeType, String subMimeType, byte[] messageData, int messageDataLength, String sipMessage);

    void onSendMessageSuccess(long sessionId, long messageId);

    void onSendMessageFailure(long sessionId, long messageId, String reason, int code);

    void onSendOutOfDialogMessageSuccess(long messageId, String fromDisplayName, String from,
            String toDisplayName, String to);

    void onSendOutOfDialogMessageFailure(long messageId, String fromDisplayName, String from,
            String toDisplayName, String to, String reason, int code);

    void onSubscriptionFailure(long subscribeId, int statusCode);

    void onSubscriptionTerminated(long subscribeId);

    void onPlayAudioFileFinished(long sessionId, String fileName);

    void onPlayVideoFileFinished(long sessionId);

    void onReceivedRTPPacket(long sessionId, boolean isAudio, byte[] rtpPacket, int packetSize);

    void onSendingRTPPacket(long sessionId, boolean isAudio, byte[] rtpPacket, int packetSize);

    void onAudioRawCallback(long sessionId, int callbackType, byte[] data, int dataLength, int samplingFreqHz);

    void onVideoRawCallback(long sessionId, int callbackType, int width, int height, byte[] data, int dataLength);

    void onAudioDeviceChanged(PortSipEnumDefine.AudioDevice audioDevice, Set<PortSipEnumDefine.AudioDevice> devices);
}
