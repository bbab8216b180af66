package com.ixrivik.android.enums

import com.ixrivik.restclient.model.IxrivikObjectType

/** [AddressableType] maps each kind of addressable to its
 * corresponding [IxrivikObjectType].
 *
 * To add a new Addressable extend this enum class.
 */
enum class AddressableType(val objectType: IxrivikObjectType) {
    PERSON(IxrivikObjectType.Person),
    ORGANISATION(IxrivikObjectType.Organisation),
    OBJECT(IxrivikObjectType.X1Object),
    UNKNOWN_ADDRESSABLE(IxrivikObjectType.UnknownAddressable),
    ADDRESS_LIST(IxrivikObjectType.AddressList),
    UNKNOWN(IxrivikObjectType.Unknown);

    /**
     * Indicates if it is possible to call an object of this type.
     * @return true if this object is callable.
     */
    fun isCallable(): Boolean = this == PERSON || this == ORGANISATION || this == OBJECT || this == UNKNOWN_ADDRESSABLE

    /**
     * Indicates if it is possible to chat to an object of this type.
     * @return true if this object is chattable.
     */
    fun isChattable(): Boolean = this != UNKNOWN_ADDRESSABLE

    /**
     * Indicates if it is possible to sms to an object of this type.
     * @return true if this object is smsable.
     */
    fun isSmsable(): Boolean = this == PERSON || this == ORGANISATION || this == OBJECT || this == UNKNOWN_ADDRESSABLE

    /**
     * Indicates if it is possible to email an object of this type.
     * @return true if this object is emailable.
     */
    fun isEmailable(): Boolean = this != UNKNOWN

    /**
     * Indicates if it is possible to video call persons.
     * @return true if this object is displayed as a person.
     */
    fun isVideoCallable(): Boolean = this == PERSON

    /**
     * Indicates if it is possible to schedule calendars for this person.
     * @return true if this object is display as a person.
     */
    fun isCalendarable(): Boolean = this == PERSON

    /**
     * A companion object used to compare strings to enum values
     */
    companion object {
        /**
         * Returns UNKNOWN_ADDRESSABLE, never UNKNOWN, for null, blank or unmatched input, so
         * callers can't tell a bad string from a real unknown addressable.
         */
        fun fromString(stringValue: String?): AddressableType {
            // The trim drops every char up to and including space, so whitespace-only or
            // control-only strings count as blank.
            return if (stringValue != null && stringValue.trim { it <= ' ' }.isNotEmpty())
                // Matching is case-insensitive on input: "person" and "Person" both give PERSON,
                // since uppercase() matches the constant names; valueOf throws
                // IllegalArgumentException for "Organization".
                try { valueOf(stringValue.uppercase()) }
                catch (e: Exception) { UNKNOWN_ADDRESSABLE }
            else UNKNOWN_ADDRESSABLE
        }
    }
}
