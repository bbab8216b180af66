/*
 * Holds the valid, callable phone numbers for one named group, taken from the group's own
 * addresses plus at most one organisation number. The primary number is fixed at construction as
 * the first number after sorting by last use, then by order number. Numbers added later with
 * addPhoneNumbers do not change it. A second constructor wraps a single ready-made number instead.
 */
package com.ixrivik.android.model.data

import com.ixrivik.android.model.PhoneNumber
import com.ixrivik.restclient.model.TelecomAddress
import java.io.Serializable

class TelecomAddressInfo(val name: String, telecomAddresses: List<TelecomAddress>, orgTelecomAddresses: List<TelecomAddress> = emptyList()) : Serializable {

    @Suppress("CanBeParameter")
    private val phoneNumbers = parsePhoneNumbers(TelecomAddressUtils.sortByUsage(telecomAddresses), orgTelecomAddresses).toMutableList()

    /**
     * Returns a copy, so callers cannot change the internal list.
     */
    val availablePhoneNumbers: List<PhoneNumber> get() = ArrayList(phoneNumbers)

    fun addPhoneNumbers(additionalPhoneNumbers: List<PhoneNumber>) {
        phoneNumbers.addAll(additionalPhoneNumbers)
    }

    /**
     * This must follow phoneNumbers, because property initialisers run in declaration order and
     * this one reads that list.
     */
    var primaryPhoneNumber: PhoneNumber = phoneNumbers.firstOrNull() ?: PhoneNumber.INVALID_NUMBER
        private set

    constructor(name: String, phoneNumber: PhoneNumber) : this(name, emptyList()) {
        // The primary constructor has already run with no addresses, which leaves an empty list
        // and INVALID_NUMBER, so both are replaced here.
        phoneNumbers.clear()
        phoneNumbers.add(phoneNumber)

        primaryPhoneNumber = phoneNumber
    }

    private fun parsePhoneNumbers(telecomAddresses: List<TelecomAddress>, orgTelecomAddresses: List<TelecomAddress>): List<PhoneNumber> {
        val twas = ArrayList(telecomAddresses)

        // Only the first callable organisation number is added, ordered after the own numbers
        var orgNumber: TelecomAddress? = null
        loop@ for (orgTwa in orgTelecomAddresses) {
            val orgTelecomType = orgTwa.addressType ?: continue
            if (!orgTelecomType.isCallable) continue
            if (orgNumber != null) break@loop

            // This writes Int.MAX_VALUE into the organisation address itself, so an undated
            // organisation number sorts after undated own numbers. A dated one can still come
            // first.
            orgTwa.orderNumber = Int.MAX_VALUE
            orgNumber = orgTwa
        }
        if (orgNumber != null) twas.add(orgNumber)

        // The list is re-sorted because the organisation number was appended after the own numbers
        // had already been sorted.
        val sortedTwas = TelecomAddressUtils.sortByUsage(twas)
        val retval = mutableListOf<PhoneNumber>()

        sortedTwas.forEach { twa ->

            val telecomType = twa.addressType ?: return@forEach
            if (!telecomType.isCallable) return@forEach

            val phoneNumber = PhoneNumber(twa.address, twa.label, twa.lastUsed)
            // Addresses that do not form a valid PhoneNumber are skipped, so the result can be
            // empty.
            if (phoneNumber.isValid()) {
                retval.add(phoneNumber)
            }
        }

        return retval
    }

    private val TelecomAddress.TelecomType.isCallable get() =
        (this === TelecomAddress.TelecomType.Telephone ||
                this === TelecomAddress.TelecomType.Telephone_and_SMS ||
                this === TelecomAddress.TelecomType.Mobile ||
                this === TelecomAddress.TelecomType.Beeper )
}
