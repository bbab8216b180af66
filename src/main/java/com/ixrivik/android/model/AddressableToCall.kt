/*
 * Collects the phone numbers available for calling an addressable, grouped by organization, and
 * picks one primary number. Everything is decided once, in the constructor, by
 * generatePhoneNumbers. A valid explicit number wins and becomes the only entry. Otherwise a
 * reference that is both a full Addressable and ITelecomAddressable is parsed by a parser from
 * TelecomAddressParserFactory. A bare number can be wrapped in an UnknownAddressable through the
 * companion helper.
 */
package com.ixrivik.android.model

import com.ixrivik.android.model.data.TelecomAddressInfo
import com.ixrivik.android.model.data.TelecomAddressParser
import com.ixrivik.android.model.data.TelecomAddressParserFactory
import com.ixrivik.restclient.interfaces.ITelecomAddressable
import com.ixrivik.restclient.model.Addressable
import com.ixrivik.restclient.model.AddressableReference
import com.ixrivik.restclient.model.TelecomAddress
import com.ixrivik.restclient.model.UnknownAddressable

import java.io.Serializable

class AddressableToCall(
    val addressable: AddressableReference,
    phoneNumberToCall: PhoneNumber
) : Serializable {

    var primaryPhoneNumber: PhoneNumber
        private set
    /**
     * Filled only by generatePhoneNumbers; outside code reads it through
     * phoneNumbersPerOrganization.
     */
    private val phoneNumbersPerOrganizationList: MutableList<TelecomAddressInfo> = ArrayList()

    /**
     * True only when the numbers came from the parser path, never from an explicit number.
     */
    private var hasPhoneNumbersGeneratedFromFullAddressable = false

    val phoneNumbersPerOrganization: List<TelecomAddressInfo>
        get() = phoneNumbersPerOrganizationList

    val name: String
        get() = addressable.commonName

    init {
        // Must be set before generatePhoneNumbers runs, because that method returns without
        // assigning it when the reference is not a telecom-capable Addressable.
        primaryPhoneNumber = PhoneNumber.INVALID_NUMBER

        generatePhoneNumbers(addressable, phoneNumberToCall)
    }

    /**
     * Passes INVALID_NUMBER as the number to call, so generatePhoneNumbers falls back to parsing
     * the addressable whenever that number is not valid.
     */
    constructor(addressable: Addressable) : this(addressable, PhoneNumber.INVALID_NUMBER)

    /**
     * The same number both builds the UnknownAddressable and is passed as the number to call, so
     * when valid it becomes primary and the parser is skipped.
     */
    constructor(phoneNumberToCall: PhoneNumber) : this(getUnknownAddressableToCall(phoneNumberToCall), phoneNumberToCall)

    fun hasPrimaryPhoneNumber(): Boolean {
        return primaryPhoneNumber != PhoneNumber.INVALID_NUMBER
    }

    private fun generatePhoneNumbers(addressable: AddressableReference, phoneNumberToCall: PhoneNumber) {
        phoneNumbersPerOrganizationList.clear()

        // Example: a valid number gives a list of exactly one TelecomAddressInfo named after the
        // addressable's common name, with the generated-from-full flag left false.
        if (phoneNumberToCall.isValid()) {
            primaryPhoneNumber = phoneNumberToCall
            phoneNumbersPerOrganizationList.add(TelecomAddressInfo(addressable.commonName, phoneNumberToCall))
            return
        }
        // Both checks must pass; a plain AddressableReference, or an Addressable without
        // ITelecomAddressable, leaves the list empty and the primary number at INVALID_NUMBER.
        if (addressable !is Addressable || addressable !is ITelecomAddressable)
            return

        val telecomAddressParser: TelecomAddressParser = TelecomAddressParserFactory.getParser(addressable)
        phoneNumbersPerOrganizationList.addAll(telecomAddressParser.getPhoneNumbersPerOrganization())
        primaryPhoneNumber = telecomAddressParser.primaryPhoneNumber

        hasPhoneNumbersGeneratedFromFullAddressable = true
    }

    fun hasPhoneNumbersGeneratedFromFullAddressable(): Boolean {
        return hasPhoneNumbersGeneratedFromFullAddressable
    }

    override fun toString(): String {
        return ("AddressableToCall{"
                + addressable
                + ", primaryPhoneNumber=" + primaryPhoneNumber.number + ", phoneNumbersPerOrganization=" + phoneNumbersPerOrganizationList + "}")
    }

    companion object {
        /**
         * Builds an UnknownAddressable named by the number, holding it as its one Telephone
         * address with the number's lastUsed time.
         */
        fun getUnknownAddressableToCall(phoneNumberToCall: PhoneNumber): Addressable {
            val addressable = UnknownAddressable(phoneNumberToCall.number)
            addressable.addTelecomAddress(TelecomAddress(TelecomAddress.TelecomType.Telephone, phoneNumberToCall.number, phoneNumberToCall.lastUsed))
            return addressable
        }
    }
}
