/*
 * Holds per-user line settings: listeners, a fallback line, redirection, voicemail, do-not-disturb
 * and status. Each field is tied to a JSON key through Gson's @SerializedName, and several keys
 * differ from the field names. Getters and setters read and write fields directly. Two values are
 * derived: hasActiveFallback needs both the flag and a fallback line, and getCurrentUserStatus
 * lets the temporary status override the selected one.
 */
package com.ixrivik.restclient.model;

import com.google.gson.annotations.SerializedName;
import com.ixrivik.restclient.validation.Validateable;

import java.util.ArrayList;
import java.util.List;

public class XCCUserPhoneLine extends Entity implements Validateable {

    // Fields
    @SerializedName("listeners") private List<UserProfile> listeners = new ArrayList<UserProfile>();
    @SerializedName("fallback") private XCCPhoneLine fallback = null;
    /**
     * Primitive ints cannot be null, so -1 is the starting value here and for redirectionTimeout;
     * the setters accept any int without checks.
     */
    @SerializedName("timeout") private int timeout = -1;
    @SerializedName("doNotDisturb") private boolean isDoNotDisturb = false;
    @SerializedName("anonymous") private boolean isAnonymous = false;
    @SerializedName("redirection") private String redirectionNumber = "";
    @SerializedName("redirectionTimeout") private int redirectionTimeout = -1;
    @SerializedName("redirectionActive") private boolean isRedirectionActive = false;
    @SerializedName("fallbackActive") private boolean isFallbackActive = false;
    @SerializedName("voicemailActive") private boolean isVoicemailActive= false;
    @SerializedName("userStatus") private UserStatus selectedUserStatus = UserStatus.NO_STATUS;
    /**
     * Serialized as temporaryUserStatus; any value other than NO_STATUS takes precedence over
     * userStatus in getCurrentUserStatus.
     */
    @SerializedName("temporaryUserStatus") private UserStatus currentAppointmentStatus = UserStatus.NO_STATUS;
    @SerializedName("voicemailGreeting") private Attachment voicemailGreeting = null;
    @SerializedName("message") private String userStatusMessage = "";


    // Getters
    public String getUserStatusMessage() {
        return userStatusMessage;
    }

    public int getTimeout() {
        return timeout;
    }

    public boolean isDoNotDisturb() {
        return isDoNotDisturb;
    }

    public boolean isAnonymous() {
        return isAnonymous;
    }

    public String getRedirectionNumber() {
        return redirectionNumber;
    }

    public int getRedirectionTimeout() {
        return redirectionTimeout;
    }

    public boolean isRedirectionActive() {
        return isRedirectionActive;
    }

    public XCCPhoneLine getFallback() {
        return fallback;
    }

    public boolean isFallbackActive() {
        return isFallbackActive;
    }

    /**
     * Both conditions are needed: a true flag with a null fallback gives false, and so does a
     * fallback with the flag off.
     */
    public boolean hasActiveFallback() {
        return isFallbackActive && getFallback() != null;
    }

    public boolean isVoicemailActive() {
        return isVoicemailActive;
    }

    public Attachment getVoicemailGreeting() {
        return voicemailGreeting;
    }

    public List<UserProfile> getListeners() {
        return listeners;
    }

    public UserStatus getSelectedUserStatus() {
        return selectedUserStatus;
    }

    public UserStatus getCurrentAppointmentStatus() {
        return currentAppointmentStatus;
    }

    public UserStatus getCurrentUserStatus() {
        // Example: with appointment status NO_STATUS and selected status S, the result is S; any
        // other appointment status is returned as it is. If the appointment status was set to
        // null, this call throws NullPointerException from equals.
        return getCurrentAppointmentStatus().equals(UserStatus.NO_STATUS) ?
                getSelectedUserStatus() : getCurrentAppointmentStatus();
    }


    // Setters
    public void setUserStatusMessage(String userStatusMessage) {
        this.userStatusMessage = userStatusMessage;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * The boolean setters use the setIsX form to match the isX field names, while the JSON keys
     * drop the "is" prefix.
     */
    public void setIsDoNotDisturb(boolean isDoNotDisturb) {
        this.isDoNotDisturb = isDoNotDisturb;
    }

    public void setIsAnonymous(boolean isAnonymous) {
        this.isAnonymous = isAnonymous;
    }

    public void setRedirectionNumber(String redirectionNumber) {
        this.redirectionNumber = redirectionNumber;
    }

    public void setIsRedirectionActive(boolean redirectionActive) {
        isRedirectionActive = redirectionActive;
    }

    public void setRedirectionTimeout(int redirectionTimeout) {
        this.redirectionTimeout = redirectionTimeout;
    }

    public void setFallback(XCCPhoneLine fallback) {
        this.fallback = fallback;
    }

    public void setIsFallbackActive(boolean fallbackActive) {
        isFallbackActive = fallbackActive;
    }

    public void setIsVoicemailActive(boolean voicemailActive) {
        isVoicemailActive = voicemailActive;
    }

    public void setVoicemailGreeting(Attachment voicemailGreeting) {
        this.voicemailGreeting = voicemailGreeting;
    }

    public void setListeners(List<UserProfile> listeners) {
        this.listeners = listeners;
    }

    public void setSelectedUserStatus(UserStatus selectedUserStatus) {
        this.selectedUserStatus = selectedUserStatus;
    }

    public void setCurrentAppointmentStatus(UserStatus currentAppointmentStatus) {
        this.currentAppointmentStatus = currentAppointmentStatus;
    }


    // Constructor with default values
    public XCCUserPhoneLine(String oid, String name) {
        super(oid, IxrivikObjectType.XCCUserPhoneLine, name);
    }
    public XCCUserPhoneLine() {
        // Passes DEFAULT_OID, which is null, and an empty name, so the new instance reports
        // isNewObject() as true.
        this(DEFAULT_OID, "");
    }

}
