/*
 * Holds a phone number string with optional extra info and a last-used time, and validates or
 * normalizes it. Normalizing first drops a single "(0" that follows a country code, then strips
 * spaces, parentheses, slashes, dots and hyphens; validation checks that normalized form against
 * the pattern. Equality and hashing ignore lastUsed.
 */
package com.ixrivik.android.model

import com.ixrivik.android.util.conversion.StringFormatter
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.io.Serializable
import java.util.Calendar
import java.util.regex.Pattern

class PhoneNumber @JvmOverloads constructor(
            phoneNumber: String,
            val additionalInfo: String = "",
            val lastUsed: Calendar? = null) : Serializable, KoinComponent {

    /**
     * toString depends on this Koin-injected formatter, so Koin must be started before toString is
     * called.
     */
    val stringFormatter by inject<StringFormatter>()

    var number: String = phoneNumber
        private set

    fun isUnknown(): Boolean = number.isEmpty()

    /**
     * Validates a normalized copy; number itself stays unchanged.
     */
    fun isValid(): Boolean = isValid(number)

    fun removeOptionalCharacters() {
        number = removeOptionalCharacters(number)
    }

    fun removeOptionalZero() {
        number = removeOptionalZero(number)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as PhoneNumber

        return number == other.number && additionalInfo == other.additionalInfo
    }

    override fun hashCode(): Int {
        var result = number.hashCode()
        result = 31 * result + additionalInfo.hashCode()
        return result
    }

    override fun toString() = "PhoneNumber: " + number +
        stringFormatter.createOptionalSuffixBetweenBrackets(additionalInfo)

    companion object {

        // The empty number makes isUnknown true and isValid false.
        val INVALID_NUMBER = PhoneNumber("")

        // - optional leading plus sign
        // - numbers (0-9), with # and * allowed
        // - maximum length is 20
        private val VALID_PHONE_NUMBER_REGEX = Pattern.compile("\\+?[0-9#*]{1,20}")

        private val OPTIONAL_PHONE_NUMBER_CHARACTERS = Pattern.compile("[\\s()/.-]")

        private const val OPTIONAL_ZERO = "(0"

        private val OPTIONAL_ZERO_REGEX = Pattern.quote(OPTIONAL_ZERO)

        fun isValid(phoneNumber: String?): Boolean {
            if (phoneNumber != null && phoneNumber.isNotEmpty()) {
                val phoneNumberWithoutOptionalCharacters = removeOptionalCharacters(phoneNumber)
                return VALID_PHONE_NUMBER_REGEX.matcher(phoneNumberWithoutOptionalCharacters).matches()
            }

            return false
        }

        // Example: "+31 (0)20-123 4567" becomes "+31 )20-123 4567" after the zero step and
        // "+31201234567" after the character strip, which the pattern accepts.
        fun removeOptionalCharacters(phoneNumber: String): String {
            var trimmedPhoneNumber = phoneNumber.trim { it <= ' ' }
            trimmedPhoneNumber = removeOptionalZero(trimmedPhoneNumber)
            return OPTIONAL_PHONE_NUMBER_CHARACTERS.matcher(trimmedPhoneNumber).replaceAll("")
        }

        // A null argument throws at the !! rather than returning.
        fun removeOptionalZero(phoneNumber: String?): String {
            if (hasAreaCodeWithOptionalZeroPrecededByCountryCode(phoneNumber!!)) {
                return phoneNumber.replace(OPTIONAL_ZERO_REGEX.toRegex(), "")
            }

            return phoneNumber
        }

        private fun hasAreaCodeWithOptionalZeroPrecededByCountryCode(phoneNumber: String): Boolean {
            val firstIndexOfOptionalZero = phoneNumber.indexOf(OPTIONAL_ZERO)
            val lastIndexOfOptionalZero = phoneNumber.lastIndexOf(OPTIONAL_ZERO)

            // Equal first and last indexes mean "(0" occurs once or not at all (-1 each);
            // requiring an index above 0 excludes absence and a leading "(0", which has no country
            // code before it.
            return firstIndexOfOptionalZero == lastIndexOfOptionalZero && firstIndexOfOptionalZero > 0
        }
    }
}
