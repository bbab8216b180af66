/*
 * Pairs a participant with an Addressee and collects the addressable's telecom addresses that can
 * take SMS or email. The first constructor builds a fresh Addressee and scans the full
 * addressable. The second reuses a given Addressee, copies the common name into it and does no
 * scan, so its primaries stay null until generateTelecomAddressList is called. A scan gathers
 * addresses by type, filters and deduplicates them, and takes the first of each list as primary.
 */
package com.ixrivik.android.model.wrappers

import android.content.Context
import com.ixrivik.android.enums.AddressableType
import com.ixrivik.restclient.model.Addressable
import com.ixrivik.restclient.model.Addressee
import com.ixrivik.restclient.model.Organisation
import com.ixrivik.restclient.model.Person
import com.ixrivik.restclient.model.TelecomAddress
import com.ixrivik.restclient.model.UnknownAddressable
import com.ixrivik.restclient.model.X1Object

class CommunicationParticipantWrapper : ParticipantWrapper {
    val addressee: Addressee
    val role: Addressee.AddresseeRole

    /**
     * The getter throws PrimaryAddressNotAvailableException instead of returning null, so callers
     * must handle the case where no email was found.
     */
    var primaryEmailAddress: TelecomAddress? = null
        @Throws(PrimaryAddressNotAvailableException::class)
        get() {
            return field ?: throw PrimaryAddressNotAvailableException("primaryEmailAddress")
        }
    var primaryPhoneNumberForSms: TelecomAddress? = null
        @Throws(PrimaryAddressNotAvailableException::class)
        get() {
            return field ?: throw PrimaryAddressNotAvailableException("primaryPhoneNumberForSms")
        }
    var allPhoneNumbersForSms: ArrayList<TelecomAddress>? = null
        private set
    var allEmailAddresses: ArrayList<TelecomAddress>? = null
        private set

    constructor(
        context: Context,
        fullAddressable: Addressable,
        addresseeRole: Addressee.AddresseeRole
    ) : super(context, fullAddressable) {
        // This runs after the base init, so commonName has already been replaced by the unknown
        // string for incomplete references; the address starts empty.
        addressee = Addressee("", addresseeRole, commonName, addressableReference)
        role = addresseeRole
        generateTelecomAddressList(fullAddressable)
    }

    constructor(context: Context, addressee: Addressee) : super(context, addressee.addressable) {
        this.addressee = addressee
        role = addressee.role
        addressee.commonName = this.commonName
    }

    /**
     * Reading primaryEmailAddress throws when none exists, so the safe call never yields null
     * here; on success the shared addressee is mutated and returned.
     */
    @Throws(PrimaryAddressNotAvailableException::class)
    fun getEmailAddressAddressee(): Addressee {
        addressee.address = primaryEmailAddress?.address
        return addressee
    }

    /**
     * Both lists are replaced on each call, and filtering keeps source order. Example: Email a,
     * Mobile b, Telephone_and_SMS c, Email a gives phones [b, c] with primary b, and emails [a]
     * with primary a.
     */
    fun generateTelecomAddressList(fullAddressable: Addressable) {
        allPhoneNumbersForSms = ArrayList()
        allEmailAddresses = ArrayList()
        val allTelecomAddresses = getAllTelecomAddresses(fullAddressable)


        // iterate over all addresses found
        // and add every phone number to the list of phone
        // numbers that are also capable of sending sms
        for (telecomAddress in allTelecomAddresses) {
            val telecomType = telecomAddress.addressType
            // Only Mobile and Telephone_and_SMS count as SMS-capable, and entries equal to one
            // already listed are skipped.
            if ((telecomType == TelecomAddress.TelecomType.Mobile || telecomType == TelecomAddress.TelecomType.Telephone_and_SMS) &&
                !allPhoneNumbersForSms!!.contains(telecomAddress)
            ) {
                allPhoneNumbersForSms!!.add(telecomAddress)
            }
        }

        // if we found any a suitable phone number for sms assign it to primaryPhoneNumber
        if (allPhoneNumbersForSms!!.isNotEmpty()) {
            primaryPhoneNumberForSms = allPhoneNumbersForSms!![0]
        }

        /*
           iterate over all addresses and add every email that we find
           to the list of all email addresses of the addressable
           */
        for (telecomAddress in allTelecomAddresses) {
            if (telecomAddress.addressType == TelecomAddress.TelecomType.Email &&
                !allEmailAddresses!!.contains(telecomAddress)
            ) allEmailAddresses!!.add(telecomAddress)
        }

        // if we found any primary email address assign it as prime email
        if (allEmailAddresses!!.isNotEmpty()) {
            primaryEmailAddress = allEmailAddresses!![0]
        }
    }

    /**
     * This returns an empty list for any type not matched below; for a person the same address may
     * appear several times, which the caller's contains checks remove.
     */
    private fun getAllTelecomAddresses(fullAddressable: Addressable): List<TelecomAddress> {
        val telecomAddresses: MutableList<TelecomAddress> = ArrayList()
        when (fullAddressable.addressableType) {
            AddressableType.ORGANISATION -> telecomAddresses.addAll((fullAddressable as Organisation).telecomAddresses)
            AddressableType.OBJECT -> telecomAddresses.addAll((fullAddressable as X1Object).telecomAddresses)
            AddressableType.PERSON -> {
                telecomAddresses.addAll((fullAddressable as Person).telecomAddresses)
                // Each employment adds its addresses after the person's own, so personal addresses
                // come first and become the primary when present.
                for (employee in fullAddressable.employments) {
                    telecomAddresses.addAll(employee.telecomAddresses)

                    val organisation: Organisation? = employee.organisation
                    if (organisation != null && !organisation.isDefault) {
                        // Add TelecomAddresses from Organisation as well if organisation is not default
                        telecomAddresses.addAll(organisation.telecomAddresses)
                    }
                }
            }

            AddressableType.UNKNOWN_ADDRESSABLE -> telecomAddresses.addAll(
                (fullAddressable as UnknownAddressable).telecomAddresses
            )
            else -> {}
        }
        return telecomAddresses
    }

    /**
     * The message reads "No primaryEmailAddress available" or similar, naming the missing
     * property.
     */
    inner class PrimaryAddressNotAvailableException(whatIsNotAvailable: String) :
        Exception("No $whatIsNotAvailable available")
}
