/*
 * Read-only model of a phone line's configuration: it covers numbers, hunting policy, queue and
 * wrap-up settings, call recording, voicemail delivery, announcements, chat and conference-room
 * flags. Code in the class sets only the oid, name and fixed type through the constructor, and it
 * offers getters but no setters. It can point to another XCCPhoneLine as its default fallback and
 * to an XCCUserPhoneLine. Most scalar settings use boxed types, so a missing value shows up as
 * null.
 */
package com.ixrivik.restclient.model;

import java.util.List;

@SuppressWarnings("unused")
public class XCCPhoneLine extends Entity {

    // Fields
    private String externalNumber = null;
    /**
     * None of the four List fields has an initializer, so each stays null rather than empty until
     * it is filled; callers must check for null before iterating.
     */
    private List<String> allowedNumbers;
    private String callerName = null;
    private List<String> extensions;
    private List<XCCBasePhone> phones;
    /**
     * Boxed types start at null, which keeps "never supplied" apart from false or 0; unboxing a
     * null getter result into a primitive throws NullPointerException.
     */
    private LineHuntingPolicy lineHuntingPolicy = null;
    private Integer lineHuntingTimeout = null;
    private Boolean ringLastTalkedToFirst = null;
    private AddressableReference associatedAddressable = null;
    private Boolean autoAttendantOn = null;
    /**
     * The type is this same class, so one line can name another as its fallback; nothing in this
     * class stops a chain of fallbacks from looping back to an earlier line.
     */
    private XCCPhoneLine defaultFallback = null;
    /**
     * Links to the user-side line object, whose own fallback field is again an XCCPhoneLine, so
     * the two types can refer to each other.
     */
    private XCCUserPhoneLine userPhoneLine = null;
    private Boolean hideInPhoneList = null;
    private Boolean showWaitingQueue = null;
    private Boolean processQueueInOrder = null;
    private Integer maxQueueLength = null;
    private Boolean dtmfBreakoutEnabled = null;
    private Integer callQueueWrapupTime = null;
    private Boolean connectFirstAvailable = null;
    private Boolean saveCallRecording = null;
    private List<UserProfile> managers;
    private Boolean limitAccessToCallRecording = null;
    private Domain callRecordingDomain = null;
    private String voicemailRecipientAddress = null;
    private Boolean enableVoicemailToEmail = null;
    private String voicemailDeliveryNumber = null;
    private Boolean enableVoicemailDelivery = null;
    private Attachment voicemailDeliveryMessage = null;
    private Integer voicemailDeliveryTimeout = null;
    private Boolean unlimitedChannelCount = null;
    private Boolean announcementEnabled = null;
    private Attachment announcement = null;
    private Integer agentCallsHandledThreshold = null;
    private Boolean hideNumbers = null;
    private Boolean isChatable = null;
    private Boolean groupChatActive = null;
    private Boolean isCreatedForGroupChat = null;
    private Boolean enableVoicemailSms = null;
    private Boolean isConferenceRoom = null;
    private String conferenceRoomCallerId = null;
    private Boolean conferenceRoomListenOnly = null;
    private Boolean manualWrapUp = null;


    // Getters
    public String getExternalNumber() {
        return externalNumber;
    }
    /**
     * List getters return the stored list itself, not a copy, so any change a caller makes shows
     * up in this object.
     */
    public List<String> getAllowedNumbers() {
        return allowedNumbers;
    }
    public String getCallerName() {
        return callerName;
    }
    public List<String> getExtensions() {
        return extensions;
    }
    public List<XCCBasePhone> getPhones() {
        return phones;
    }
    public LineHuntingPolicy getLineHuntingPolicy() {
        return lineHuntingPolicy;
    }
    public Integer getLineHuntingTimeout() {
        return lineHuntingTimeout;
    }
    public Boolean getRingLastTalkedToFirst() {
        return ringLastTalkedToFirst;
    }
    public AddressableReference getAssociatedAddressable() {
        return associatedAddressable;
    }
    public Boolean getAutoAttendantOn() {
        return autoAttendantOn;
    }
    public XCCPhoneLine getDefaultFallback() {
        return defaultFallback;
    }
    public XCCUserPhoneLine getUserPhoneLine() {
        return userPhoneLine;
    }
    public Boolean getHideInPhoneList() {
        return hideInPhoneList;
    }
    public Boolean getShowWaitingQueue() {
        return showWaitingQueue;
    }
    public Boolean getProcessQueueInOrder() {
        return processQueueInOrder;
    }
    public Integer getMaxQueueLength() {
        return maxQueueLength;
    }
    public Boolean getDtmfBreakoutEnabled() {
        return dtmfBreakoutEnabled;
    }
    public Integer getCallQueueWrapupTime() {
        return callQueueWrapupTime;
    }
    public Integer getAgentCallsHandledThreshold() { return agentCallsHandledThreshold; }
    public Boolean getSaveCallRecording() {
        return saveCallRecording;
    }
    public List<UserProfile> getManagers() {
        return managers;
    }
    public Boolean getLimitAccessToCallRecording() {
        return limitAccessToCallRecording;
    }
    public Domain getCallRecordingDomain() {
        return callRecordingDomain;
    }
    public String getVoicemailRecipientAddress() {
        return voicemailRecipientAddress;
    }
    public Boolean getEnableVoicemailToEmail() {
        return enableVoicemailToEmail;
    }
    public String getVoicemailDeliveryNumber() {
        return voicemailDeliveryNumber;
    }
    public Boolean getEnableVoicemailDelivery() {
        return enableVoicemailDelivery;
    }
    public Attachment getVoicemailDeliveryMessage() {
        return voicemailDeliveryMessage;
    }
    public Integer getVoicemailDeliveryTimeout() {
        return voicemailDeliveryTimeout;
    }
    public Boolean getUnlimitedChannelCount() {
        return unlimitedChannelCount;
    }
    public Boolean getAnnouncementEnabled() {
        return announcementEnabled;
    }
    public Attachment getAnnouncement() {
        return announcement;
    }
    public Boolean getHideNumbers() {
        return hideNumbers;
    }
    public Boolean getIsChatable() {
        return isChatable;
    }
    public Boolean getGroupChatActive() {
        return groupChatActive;
    }
    public Boolean getIsCreatedForGroupChat() {
        return isCreatedForGroupChat;
    }
    public Boolean getEnableVoicemailSms() {
        return enableVoicemailSms;
    }
    public Boolean getIsConferenceRoom() {
        return isConferenceRoom;
    }
    public String getConferenceRoomCallerId() {
        return conferenceRoomCallerId;
    }
    public Boolean getConferenceRoomListenOnly() {
        return conferenceRoomListenOnly;
    }
    public Boolean getManualWrapUp() {
        return manualWrapUp;
    }
    public Boolean getConnectFirstAvailable() {
        return connectFirstAvailable;
    }


    // Constructor
    public XCCPhoneLine(String oid, String name) {
        // Only the oid, the name and the fixed type XCCPhoneLine are set here. The class has no
        // setters, so every other field keeps its initializer unless reflection fills it, as Gson
        // does when reading JSON.
        super(oid, IxrivikObjectType.XCCPhoneLine, name);
    }

    /**
     * Under Gson's default enum handling the constant names, written in lower case as they are
     * here, are the wire values, so renaming a constant changes which text is read or written.
     */
    public enum LineHuntingPolicy {
        linear, circular, mostIdle, leastIdle, all
    }

}
