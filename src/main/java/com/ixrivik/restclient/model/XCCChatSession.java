/*
 * Represents a chat session entity with a session type, referenced participants and the text of
 * the last chat. ChatSessionType converts strings to constants by reading each constant's Gson
 * @SerializedName through reflection. Participants start as an empty list that addParticipant
 * appends to, and setParticipants replaces that list.
 */
package com.ixrivik.restclient.model;

import com.google.gson.annotations.SerializedName;
import com.ixrivik.restclient.validation.Validateable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class XCCChatSession
        extends Entity
        implements Validateable
{

    public enum ChatSessionType {
        @SerializedName("user") USER,
        @SerializedName("group") GROUP,
        @SerializedName("phoneLine") PHONE_LINE,
        UNKNOWN;

        public static String getSerializedName(Enum<?> e) {
            String value = null;
            try {
                Field field = e.getClass().getField(e.name());
                SerializedName serializedName = field.getAnnotation(SerializedName.class);
                if (serializedName != null) {
                    value = serializedName.value();
                }
                return value;

            } catch (final NoSuchFieldException ex) {
                // should never happen
            }
            return value;
        }

        /**
         * Exact, case-sensitive match on serialized names: "group" gives GROUP, while "Group",
         * "unknown", null and empty input all give null. Unlike UserStatus.fromString, a miss
         * yields null rather than a fallback constant.
         */
        public static ChatSessionType fromString(String str) {
            if (str == null || str.isEmpty()) {
                return null;
            }

            for (ChatSessionType type : ChatSessionType.values()) {
                // UNKNOWN has no serialized name
                if (str.equals(getSerializedName(type))) {
                    return type;
                }
            }

            return null;
        }
    }

    private List<AddressableReference> participants = new ArrayList<AddressableReference>();
    private ChatSessionType sessionType = ChatSessionType.UNKNOWN;
    /**
     * The last chat text starts empty rather than null.
     */
    private String lastChat = "";

    /**
     * sessionType is stored as given; a null, such as one returned by fromString, is not replaced
     * with UNKNOWN.
     */
    public XCCChatSession(String oid, String commonName, ChatSessionType sessionType) {
        super(oid, IxrivikObjectType.XCCChatSession, commonName);
        this.sessionType = sessionType;
    }

    public XCCChatSession() {
        this(DEFAULT_OID, "", ChatSessionType.UNKNOWN);
    }

    public ChatSessionType getSessionType() {
        return sessionType;
    }

    public void setSessionType(ChatSessionType sessionType) {
        this.sessionType = sessionType;
    }

    public List<AddressableReference> getParticipants() {
        return participants;
    }

    public void setParticipants(List<AddressableReference> participants) {
        this.participants = participants;
    }

    public void addParticipant(AddressableReference participant) {
        // Appends to whatever list getParticipants returns; after setParticipants(null) this
        // throws a NullPointerException.
        getParticipants().add(participant);
    }

    public void setLastChat(String lastChat) {
        this.lastChat = lastChat;
    }

    public String getLastChat() {
        return lastChat;
    }

}
