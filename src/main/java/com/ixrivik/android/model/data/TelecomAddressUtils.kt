/*
 * Shared ordering and formatting for telecom addresses and phone numbers. Both sort functions
 * place dated entries before undated ones, newest first, and return a new list without changing
 * the input. formatPhoneNumberMetadata builds a display suffix from a number's extra info and,
 * optionally, its last-used time.
 */
package com.ixrivik.android.model.data

import com.ixrivik.android.model.PhoneNumber
import com.ixrivik.android.util.conversion.StringFormatter
import com.ixrivik.restclient.model.TelecomAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object TelecomAddressUtils {

    /**
     * The fixed pattern and US locale keep the output layout and digits independent of the device
     * locale.
     */
    private val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    fun sortByUsage(telecomAddresses: List<TelecomAddress>) = with(ArrayList(telecomAddresses)) {
        sortedWith(Comparator { lhs: TelecomAddress, rhs: TelecomAddress ->
            when {
                // The arguments are swapped to get descending order. If lhs was used yesterday and
                // rhs last week, rhs.compareTo(lhs) is negative, so lhs comes first.
                lhs.lastUsed != null && rhs.lastUsed != null -> return@Comparator rhs.lastUsed!!.compareTo(lhs.lastUsed!!)
                lhs.lastUsed != null && rhs.lastUsed == null -> return@Comparator -1
                lhs.lastUsed == null && rhs.lastUsed != null -> return@Comparator 1
                else -> return@Comparator lhs.orderNumber.compareTo(rhs.orderNumber)
            }
        })
    }

    fun sortByLastUsed(phoneNumbers: List<PhoneNumber>) = with(ArrayList(phoneNumbers)) {
        sortedWith(Comparator { lhs: PhoneNumber, rhs: PhoneNumber ->
            when {
                lhs.lastUsed != null && rhs.lastUsed != null -> return@Comparator rhs.lastUsed!!.compareTo(lhs.lastUsed!!)
                lhs.lastUsed != null && rhs.lastUsed == null -> return@Comparator -1
                lhs.lastUsed == null && rhs.lastUsed != null -> return@Comparator 1
                else -> return@Comparator 0
            }
        })
    }

    fun formatPhoneNumberMetadata(stringFormatter: StringFormatter, phoneNumber: PhoneNumber, includeLastUsed: Boolean = false): String {
        val additionalInfoPart = stringFormatter.createOptionalSuffixBetweenBrackets(phoneNumber.additionalInfo)
        val lastUsed: Date? = phoneNumber.lastUsed?.time
        // This part stays empty unless the flag is set and a last-used time exists.
        val lastUsedPart = if (includeLastUsed && lastUsed != null) " - ${sdf.format(lastUsed)}" else ""
        return "$additionalInfoPart$lastUsedPart"
    }
}
