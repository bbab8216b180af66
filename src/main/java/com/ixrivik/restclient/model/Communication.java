/*
 * Models one call log, chat, SMS, email or message as a Gson-mapped entity whose object type comes
 * from its CommunicationType. Role-based views of the participant list (sender, To recipients,
 * group-chat addressee) are computed on first request and cached in fields, so participants should
 * be in place before those getters run. The associated oid resolves from the associated
 * addressable first and then from the sender, ending in a sentinel string when neither is
 * complete. The content summary is derived from the contents with an optional length limit, and a
 * completeness flag records whether it was cut.
 */
package com.ixrivik.restclient.model;

import com.google.gson.annotations.SerializedName;
import com.ixrivik.android.model.dto.RepliedCommunication;
import com.ixrivik.restclient.core.Conversions;
import com.ixrivik.restclient.util.Objects;
import com.ixrivik.restclient.validation.Validateable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Communication extends Entity implements Validateable {
    /**
     * Sentinel returned by getFromAddressableOid when no complete sender reference exists;
     * hasAssociatedOid compares against this exact value.
     */
    private static final String NO_OID_AVAILABLE = "NO_OID_AVAILABLE";
    /**
     * One shared incomplete reference is the default for every instance, so getAssociatedOid
     * treats an untouched instance as having no associated addressable and falls back to the
     * sender.
     */
    private static final AddressableReference DEFAULT_ASSOCIATED_ADDRESSABLE = AddressableReference.createIncompleteAddressableReference();
    /**
     * Marker stored in the group-chat cache when no group addressee is found; callers compare
     * results against it with equals.
     */
    public static final Addressee NO_GROUP_CHAT_PARTICIPANT = new Addressee();

    /**
     * Each literal matches its constant's name, so fromString and getLiteral round-trip any
     * constant.
     */
    public enum CommunicationStatus {
        Answer("Answer"),
        NoAnswer("NoAnswer"),
        Cancel("Cancel"),
        Conference("Conference"),
        SpeedDial("SpeedDial"),
        ListenIn("ListenIn"),
        Unavailable("Unavailable"),
        Congestion("Congestion"),
        Redirected("Redirected"),
        HotDeskingActivated("HotDeskingActivated"),
        HotDeskingDeactivated("HotDeskingDeactivated"),
        HotDeskingFailed("HotDeskingFailed"),
        Voicemail("Voicemail"),
        VoicemailFailed("VoicemailFailed"),
        Scheduled("Scheduled"),
        Received("Received"),
        FailedToReceive("FailedToReceive"),
        Sent("Sent"),
        Busy("Busy"),
        Initial("Initial"),
        Retry("Retry"),
        Failed("Failed"),
        PriorToSend("PriorToSend"),
        FailedToSend("FailedToSend"),
        UnknownRecipient("UnknownRecipient"),
        Unknown("Unknown");

        private final String literal;

        CommunicationStatus(String literal) {
            this.literal = literal;
        }

        public String getLiteral() {
            return this.literal;
        }

        /**
         * Linear, case-insensitive scan over the literals, so "noanswer" yields NoAnswer; null,
         * empty or unmatched text yields null rather than Unknown.
         */
        public static CommunicationStatus fromString(String text) {
            if (text != null && !text.isEmpty()) {
                for (CommunicationStatus item : CommunicationStatus.values()) {
                    if (item.literal.equalsIgnoreCase(text)) {
                        return item;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Gson reads and writes the SerializedName strings; UNKNOWN has none, so Gson uses its
     * constant name for it.
     */
    public enum CommunicationType {
        @SerializedName("CallLog")CALL_LOG(IxrivikObjectType.CallLog),
        @SerializedName("XCCUserChat")CHAT(IxrivikObjectType.XCCUserChat),
        @SerializedName("SMSMessage")SMS(IxrivikObjectType.SMSMessage),
        @SerializedName("EmailMessage")EMAIL(IxrivikObjectType.EmailMessage),
        @SerializedName("XCCMessage")MESSAGE(IxrivikObjectType.XCCMessage),
        UNKNOWN(IxrivikObjectType.Unknown);

        private final IxrivikObjectType objectType;

        CommunicationType(IxrivikObjectType objectType) {
            this.objectType = objectType;
        }

        public IxrivikObjectType getObjectType() {
            return this.objectType;
        }
    }

    /**
     * Defaults to Unknown; setStatus keeps that default when handed null.
     */
    @SerializedName("status")
    private CommunicationStatus status = CommunicationStatus.Unknown;

    @SerializedName("subject")
    private String subject = "";

    @SerializedName("date")
    private Calendar date;

    @SerializedName("contents")
    private Comment contents = new Comment();

    @SerializedName("durationSec")
    private int durationSec;

    @SerializedName("incoming")
    private boolean isIncoming;

    @SerializedName("displayed")
    private boolean isRead;

    @SerializedName("flagged")
    private boolean isFlagged;

    /**
     * Without a SerializedName, Gson maps this field under its own field name.
     */
    private boolean isAttachmentPreviewShown;
    @SerializedName("recorded")
    private boolean hasRecordedAudio;

    @SerializedName("hasAttachment")
    private boolean hasAttachment;

    @SerializedName("hasInlineAttachment")
    private boolean hasInlineAttachment;

    /**
     * Shares the static incomplete reference until a real one is set.
     */
    @SerializedName("associatedAddressable")
    private AddressableReference associatedAddressable = DEFAULT_ASSOCIATED_ADDRESSABLE;

    @SerializedName("contentSummary")
    private String contentSummary = "";

    @SerializedName("contentSummaryIsComplete")
    private boolean isContentSummaryComplete;

    @SerializedName("participants")
    private List<Addressee> participants = new ArrayList<>();

    @SerializedName("attachments")
    private List<Attachment> attachments = new ArrayList<>();

    @SerializedName("voicemail")
    private boolean isVoicemail;

    @SerializedName("voicemailIsHeard")
    private boolean voicemailIsHeard;

    @SerializedName("retrieved")
    private boolean retrieved;

    @SerializedName("chatSessionType")
    private XCCChatSession.ChatSessionType chatSessionType;

    @SerializedName("chatSession")
    private XCCChatSession chatSession;

    /**
     * No SerializedName, so Gson maps this field under its field name; equals and hashCode ignore
     * it.
     */
    private RepliedCommunication repliedCommunication;

    @SerializedName("forwarded")
    private boolean isForwarded;

    @SerializedName("deliveredToReceiver")
    private String deliveredToReceiver = "";

    @SerializedName("readByReceiver")
    private String readByReceiver = "";


    // the following caches participants of special types for faster access on multiple calls
    private Addressee fromParticipant;
    /**
     * Shared by getToParticipants and getToCcBccParticipants; whichever runs first fills it.
     */
    private List<Addressee> toParticipants;
    /**
     * Stays null until getGroupChatParticipant runs, after which it holds either a real addressee
     * or the NO_GROUP_CHAT_PARTICIPANT marker.
     */
    private Addressee groupChatParticipant;

    /**
     * Like expanded below, this flag takes no part in equals or hashCode.
     */
    private boolean isFullyDownloaded = false;
    private boolean expanded;

    public Communication() {
    }

    public Communication(CommunicationType communicationType) {
        // The Entity object type is taken from the enum, so getCommunicationType later maps back
        // to the same constant.
        super(communicationType.getObjectType());
    }

    public Communication(String oid, CommunicationType communicationType, String name) {
        super(oid, communicationType.getObjectType(), name);
    }

    /**
     * Returns the first constant whose object type equals the argument, e.g.
     * IxrivikObjectType.EmailMessage gives EMAIL; anything unmatched, null included, gives
     * UNKNOWN.
     */
    public static CommunicationType getCommunicationType(IxrivikObjectType objectType) {
        for (CommunicationType type : CommunicationType.values()) {
            if (type.getObjectType().equals(objectType)) {
                return type;
            }
        }
        return CommunicationType.UNKNOWN;
    }

    public CommunicationType getCommunicationType() {
        // Same scan as the static lookup, applied to this entity's own object type.
        IxrivikObjectType objectType = getObjectType();
        for (CommunicationType type : CommunicationType.values()) {
            if (type.getObjectType().equals(objectType)) {
                return type;
            }
        }
        return CommunicationType.UNKNOWN;
    }

    public XCCChatSession.ChatSessionType getChatSessionType() {
        return chatSessionType;
    }

    public void setChatSessionType(XCCChatSession.ChatSessionType chatSessionType) {
        this.chatSessionType = chatSessionType;
    }

    @SuppressWarnings("unused")
    public XCCChatSession getChatSession() {
        return chatSession;
    }

    @SuppressWarnings("unused")
    public void setChatSession(XCCChatSession chatSession) {
        this.chatSession = chatSession;
    }

    public RepliedCommunication getRepliedCommunication() {
        return repliedCommunication;
    }

    public void setRepliedCommunication(RepliedCommunication repliedCommunication) {
        this.repliedCommunication = repliedCommunication;
    }

    /**
     * Writes the same field as setIsRead.
     */
    public void setRead(boolean read) {
        this.isRead = read;
    }

    public void setContentSummaryComplete(boolean contentSummaryComplete) {
        isContentSummaryComplete = contentSummaryComplete;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public Calendar getDate() {
        return date;
    }

    public void setDate(Calendar date) {
        this.date = date;
    }

    public int getDurationSec() {
        return durationSec;
    }

    public void setDurationSec(int durationSec) {
        this.durationSec = durationSec;
    }

    public Comment getContents() {
        return contents;
    }

    public void setContents(Comment contents) {
        this.contents = contents;
    }

    public CommunicationStatus getStatus() {
        return status;
    }

    public void setStatus(CommunicationStatus status) {
        // Null becomes Unknown, so getStatus never returns null once this setter has run.
        this.status = Conversions.nullToDefault(status, CommunicationStatus.Unknown);
    }

    public boolean isIncoming() {
        return isIncoming;
    }

    public void setIncoming(boolean incoming) {
        this.isIncoming = incoming;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setIsRead(boolean read) {
        this.isRead = read;
    }

    public boolean isFlagged() {
        return isFlagged;
    }

    public void setFlagged(boolean flagged) {
        this.isFlagged = flagged;
    }

    public boolean isForwarded() {
        return isForwarded;
    }

    public void setForwarded(boolean forwarded) {
        isForwarded = forwarded;
    }

    public boolean hasRecordedAudio() {
        return hasRecordedAudio;
    }

    public void setHasRecordedAudio(boolean hasRecordedAudio) {
        this.hasRecordedAudio = hasRecordedAudio;
    }

    public boolean hasAttachment() {
        return hasAttachment;
    }

    public void setHasAttachment(boolean hasAttachment) {
        this.hasAttachment = hasAttachment;
    }

    public boolean hasInlineAttachment() {
        return hasInlineAttachment;
    }

    @SuppressWarnings("unused")
    public void setHasInlineAttachment(boolean hasInlineAttachment) {
        this.hasInlineAttachment = hasInlineAttachment;
    }

    public String getDeliveredToReceiver() {
        return deliveredToReceiver;
    }

    // ToDo Enum?
    public void setDeliveredToReceiver(String deliveredToReceiver) {
        this.deliveredToReceiver = deliveredToReceiver;
    }

    public String getReadByReceiver() {
        return readByReceiver;
    }

    // ToDo Enum?
    public void setReadByReceiver(String readByReceiver) {
        this.readByReceiver = readByReceiver;
    }

    public AddressableReference getAssociatedAddressable() {
        return associatedAddressable;
    }

    public void setAssociatedAddressable(AddressableReference associatedAddressable) {
        this.associatedAddressable = associatedAddressable;
    }

    /**
     * Returns the associated addressable's oid when it is complete, otherwise the sender's oid,
     * otherwise NO_OID_AVAILABLE; a default instance with a complete rtFrom participant therefore
     * reports that sender's oid.
     */
    public String getAssociatedOid() {
        if (!associatedAddressable.isIncompleteAddressable()) {
            return associatedAddressable.getOid();
        } else {
            return getFromAddressableOid();
        }
    }

    /**
     * Null or incomplete sender references both yield the sentinel.
     */
    public String getFromAddressableOid() {
        AddressableReference fromAddressableReference = getFromAddressable();
        if (fromAddressableReference != null && !fromAddressableReference.isIncompleteAddressable()) {
            return fromAddressableReference.getOid();
        }
        return NO_OID_AVAILABLE;
    }

    public boolean hasAssociatedOid() {
        // Relies on the sentinel check inside getAssociatedOid and getFromAddressableOid.
        return !getAssociatedOid().equals(NO_OID_AVAILABLE);
    }

    public String getContentSummary() {
        return contentSummary;
    }

    /**
     * A null or blank summary forces the completeness flag to true, while a non-blank one leaves
     * the flag as it was, so callers set the flag afterwards when needed.
     */
    public void setContentSummary(String contentSummary) {
        this.contentSummary = contentSummary;
        if (contentSummary == null || contentSummary.trim().isEmpty()) {
            this.isContentSummaryComplete = true;
        }
    }

    public boolean isFullyDownloaded() {
        return isFullyDownloaded;
    }

    public void setFullyDownloaded(boolean fullyDownloaded) {
        isFullyDownloaded = fullyDownloaded;
    }

    public boolean getContentSummaryComplete() {
        return isContentSummaryComplete;
    }

    public void setIsContentSummaryComplete(boolean contentSummaryComplete) {
        isContentSummaryComplete = contentSummaryComplete;
    }

    /**
     * Limit 5 with content "Hello world" gives "Hello" and incomplete; content "Hi" or null is
     * copied as-is and marked complete. The flag is set after setContentSummary because with limit
     * 0 the empty substring makes setContentSummary mark it complete, and the later false
     * overrides that. A negative limit makes substring throw.
     */
    public void initContentSummaryWithLimit(int maxContentLength) {
        String contents = getContents().getContent();
        if (null != contents && contents.length() > maxContentLength) {
            setContentSummary(contents.substring(0, maxContentLength));
            setIsContentSummaryComplete(false);
        } else {
            setContentSummary(contents);
            setIsContentSummaryComplete(true);
        }
    }

    public List<Addressee> getParticipants() {
        return participants;
    }

    public void setParticipants(List<Addressee> addressees) {
        // Null input is passed through Conversions.nullToEmpty before being stored.
        this.participants = Conversions.nullToEmpty(addressees);
    }

    public void addParticipant(Addressee addressee) {
        getParticipants().add(addressee);
    }

    public void addParticipants(List<Addressee> addressees) {
        // The argument must be non-null, since addAll is called on it directly.
        getParticipants().addAll(addressees);
    }

    public List<Attachment> getAttachments() {
        // When the field is null a fresh list is returned, so adding to that result is not kept.
        return attachments == null ? new ArrayList<>() : attachments;
    }

    /**
     * Null input is ignored, keeping the previous list and flag; otherwise hasAttachment becomes
     * true exactly when the new list is non-empty.
     */
    public void setAttachments(List<Attachment> attachments) {
        if (null == attachments) {
            return;
        }
        this.attachments = attachments;
        setHasAttachment(attachments.size() > 0);
    }

    /**
     * Null attachments are ignored; the list is created on demand, and a null or empty subject is
     * filled from the attachment's common name.
     */
    public void addAttachment(Attachment attachment) {
        if (null == attachment) {
            return;
        }
        if (null == attachments) {
            attachments = new ArrayList<>();
        }
        attachments.add(attachment);
        setHasAttachment(true);
        if (null == getSubject() || getSubject().isEmpty()) {
            setSubject(attachment.getCommonName());
        }
    }

    @SuppressWarnings("unused")
    public void replaceAttachment(Attachment attachment) {
        if (null == attachment) {
            return;
        }
        Attachment toRemove = null;
        for (Attachment a : getAttachments()) {
            if (Objects.equals(a.getOid(), attachment.getOid())) {
                toRemove = a;
                break;
            }
        }
        if (null != toRemove) {
            attachments.remove(toRemove);
        }
        addAttachment(attachment);
    }

    public boolean isContentSummaryComplete() {
        return isContentSummaryComplete;
    }

    @SuppressWarnings("unused")
    public boolean isVoicemail() {
        return isVoicemail;
    }

    public void setIsVoicemail(boolean voicemail) {
        this.isVoicemail = voicemail;
    }

    @SuppressWarnings("unused")
    public boolean isVoicemailIsHeard() {
        return voicemailIsHeard;
    }

    @SuppressWarnings("unused")
    public void setVoicemailIsHeard(boolean voicemailIsHeard) {
        this.voicemailIsHeard = voicemailIsHeard;
    }

    @SuppressWarnings("unused")
    public boolean isRetrieved() {
        return retrieved;
    }

    @SuppressWarnings("unused")
    public void setRetrieved(boolean retrieved) {
        this.retrieved = retrieved;
    }

    public AddressableReference getFromAddressable() {
        // Null when getFromParticipant finds no sender.
        Addressee fromParticipant = getFromParticipant();
        return (fromParticipant != null) ? fromParticipant.getAddressable() : null;
    }

    /**
     * Prefers rtFrom participants and falls back to rtOriginator, caching the first match; when
     * neither exists it returns null without caching, so later calls scan again.
     */
    public Addressee getFromParticipant() {
        if (fromParticipant == null) {
            List<Addressee> fromParticipants = getParticipantsOfType(Addressee.AddresseeRole.rtFrom);
            if (fromParticipants.isEmpty()) {
                fromParticipants = getParticipantsOfType(Addressee.AddresseeRole.rtOriginator);
                if (fromParticipants.isEmpty()) {
                    return null;
                }
            }
            fromParticipant = fromParticipants.get(0);
        }
        return fromParticipant;
    }

    /**
     * @return All addressables which are addressed to the current user.
     */
    public List<Addressee> getToParticipants() {
        // Computed once; participants added afterwards do not show up here.
        if (toParticipants == null) {
            toParticipants = getParticipantsOfType(Addressee.AddresseeRole.rtTo);
        }
        return toParticipants;
    }

    /**
     * Builds a new list each call in To, Cc, Bcc order, with only the To part taken from the
     * cache.
     */
    public List<Addressee> getToCcBccParticipants() {
        ArrayList<Addressee> toCcBcc = new ArrayList<>();
        if (toParticipants == null) {
            toParticipants = getParticipantsOfType(Addressee.AddresseeRole.rtTo);
        }
        toCcBcc.addAll(toParticipants);
        toCcBcc.addAll(getParticipantsOfType(Addressee.AddresseeRole.rtCc));
        toCcBcc.addAll(getParticipantsOfType(Addressee.AddresseeRole.rtBcc));
        return toCcBcc;
    }

    public List<AddressableReference> getToAddressables() {
        List<AddressableReference> addressables = new ArrayList<>();
        List<Addressee> toAddresse = getToParticipants();
        // One reference per To participant, in the same order.
        for (Addressee addressee : toAddresse) {
            addressables.add(addressee.getAddressable());
        }
        return addressables;
    }

    /**
     * Filters in list order and returns a new list; every participant needs a non-null role,
     * because equals is called on it.
     */
    public List<Addressee> getParticipantsOfType(Addressee.AddresseeRole role) {
        List<Addressee> participantsOfType = new ArrayList<>();
        for (Addressee addressee : getParticipants()) {
            if (addressee.getRole().equals(role)) {
                participantsOfType.add(addressee);
            }
        }
        return participantsOfType;
    }

    public boolean isGroupChatCommunication() {
        // True only when getGroupChatParticipant found a To participant of object type X1Object.
        return !getGroupChatParticipant().equals(NO_GROUP_CHAT_PARTICIPANT);
    }

    public String getGroupChatName() {
        Addressee groupAddressee = getGroupChatParticipant();
        // The marker has no addressable, so it is checked before getCommonName is reached.
        if (groupAddressee.equals(NO_GROUP_CHAT_PARTICIPANT)) {
            return "";
        } else {
            return groupAddressee.getAddressable().getCommonName();
        }
    }

    /**
     * The marker is stored before scanning, so a failed search is cached too and later calls skip
     * the loop; the first To participant whose addressable has object type X1Object wins.
     */
    public Addressee getGroupChatParticipant() {
        if (groupChatParticipant == null) {
            groupChatParticipant = NO_GROUP_CHAT_PARTICIPANT;
            for (Addressee addressee : getToParticipants()) {
                if (addressee.getAddressable() != null
                        && Objects.equals(addressee.getAddressable().getObjectType(), IxrivikObjectType.X1Object)) {
                    groupChatParticipant = addressee;
                    break;
                }
            }
        }

        return groupChatParticipant;
    }

    @SuppressWarnings("unused")
    public Addressee getAssociatedParticipant() throws AssociatedParticipantDoesNotExistException {
        AddressableReference associatedAddressable = getAssociatedAddressable();
        for (Addressee addressee : getParticipants()) {
            if (addressee.getAddressable().isReferableTo(associatedAddressable)) {
                return addressee;
            }
        }
        throw new AssociatedParticipantDoesNotExistException(associatedAddressable, this);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isAttachmentPreviewShown() {
        return isAttachmentPreviewShown;
    }

    public void setIsAttachmentPreviewShown(boolean previewShown) {
        isAttachmentPreviewShown = previewShown;
    }

    /**
     * The cast is reached only when super.equals returned true. Only serialized content fields
     * take part; UI flags, forwarded state, the receipt strings, the chat session fields and
     * repliedCommunication are left out.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!super.equals(o)) return false;
        Communication that = (Communication) o;
        return durationSec == that.durationSec &&
                isIncoming == that.isIncoming &&
                isRead == that.isRead &&
                isFlagged == that.isFlagged &&
                hasRecordedAudio == that.hasRecordedAudio &&
                hasAttachment == that.hasAttachment &&
                hasInlineAttachment == that.hasInlineAttachment &&
                isContentSummaryComplete == that.isContentSummaryComplete &&
                isVoicemail == that.isVoicemail &&
                voicemailIsHeard == that.voicemailIsHeard &&
                retrieved == that.retrieved &&
                Objects.equals(subject, that.subject) &&
                Objects.equals(date, that.date) &&
                Objects.equals(contents, that.contents) &&
                Objects.equals(associatedAddressable, that.associatedAddressable) &&
                Objects.equals(contentSummary, that.contentSummary) &&
                Objects.equals(participants, that.participants) &&
                Objects.equals(attachments, that.attachments) &&
                status == that.status;
    }

    /**
     * Uses the same fields as equals, so equal objects hash alike; changing any of them after
     * insertion into a hash-based collection changes the hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), subject, date, contents, durationSec, isIncoming, isRead, isFlagged, hasRecordedAudio, hasAttachment, hasInlineAttachment, associatedAddressable, contentSummary, isContentSummaryComplete, participants, attachments, isVoicemail, voicemailIsHeard, retrieved, status);
    }

    /**
     * An inner, non-static class, so each instance is tied to an enclosing Communication; the
     * message names the reference and the communication's oid.
     */
    public class AssociatedParticipantDoesNotExistException extends RuntimeException {
        public AssociatedParticipantDoesNotExistException(AddressableReference associatedAddressable, Communication communication) {
            super("Participant for associated addressable (" + associatedAddressable + ") does not exist for communication with oid " + communication.getOid());
        }
    }
}
