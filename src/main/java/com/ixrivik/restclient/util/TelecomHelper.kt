/*
 * Picks from a list of telecom addresses those whose type belongs to a requested group and returns
 * them in a new list in their input order. The phone group covers four types (Mobile, Telephone,
 * Telephone_and_SMS and Beeper), while email, url and fax each match a single type. Entries
 * without a type are always skipped, and a null filter yields an empty list. The input list is not
 * changed.
 */
package com.ixrivik.restclient.util

import com.ixrivik.restclient.model.TelecomAddress

object TelecomHelper {

    /**
     * Filters a list of telecom addresses and only return addresses of type 'addressType'
     * @param telecomAddresses all addresses (phone, email, etc.) of an info holder
     * @param addressType phone, email, url or fax
     * @return List of all addresses of type 'addressType'
     */
    @JvmStatic
    fun filterTelecom(telecomAddresses: List<TelecomAddress>, addressType: AddressTypeFilter?): List<TelecomAddress> {
        // A fresh list is returned even when nothing matches, so callers never get null back.
        val filteredTelecomAddresses = ArrayList<TelecomAddress>()

        when (addressType) {
            AddressTypeFilter.phone -> {
                for (telecomAddress in telecomAddresses) {
                    val telecomType = telecomAddress.addressType
                    // Addresses with a null type are ignored under every filter.
                    if (telecomType != null) {
                        // A Beeper entry counts as a phone number, so an input of Mobile, Email
                        // and Beeper filtered by phone returns the first and last entries.
                        if (telecomType == TelecomAddress.TelecomType.Mobile || telecomType == TelecomAddress.TelecomType.Telephone || telecomType == TelecomAddress.TelecomType.Telephone_and_SMS || telecomType == TelecomAddress.TelecomType.Beeper) {
                            filteredTelecomAddresses.add(telecomAddress)
                        }
                    }
                }
            }
            AddressTypeFilter.email -> {
                for (telecomAddress in telecomAddresses) {
                    val telecomType = telecomAddress.addressType
                    if (telecomType != null) {
                        if (telecomType == TelecomAddress.TelecomType.Email) {
                            filteredTelecomAddresses.add(telecomAddress)
                        }
                    }
                }
            }
            AddressTypeFilter.url -> {
                for (telecomAddress in telecomAddresses) {
                    val telecomType = telecomAddress.addressType
                    if (telecomType != null) {
                        if (telecomType == TelecomAddress.TelecomType.URL) {
                            filteredTelecomAddresses.add(telecomAddress)
                        }
                    }
                }
            }
            AddressTypeFilter.fax -> for (telecomAddress in telecomAddresses) {
                val telecomType = telecomAddress.addressType
                if (telecomType != null) {
                    if (telecomType == TelecomAddress.TelecomType.Fax) {
                        filteredTelecomAddresses.add(telecomAddress)
                    }
                }
            }
            // With no filter, no branch adds anything and the empty list is returned.
            null -> {
            }
        }

        return filteredTelecomAddresses
    }
}
