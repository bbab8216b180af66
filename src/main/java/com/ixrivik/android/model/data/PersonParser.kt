/*
 * Groups a person's callable numbers by employing organisation, adds the person's own numbers as
 * one more group, and picks one overall primary number. Groups without a valid primary are
 * dropped, and employments under the same organisation name are merged. Candidates for the overall
 * primary are gathered along the way and then sorted by last use.
 */
package com.ixrivik.android.model.data

import com.ixrivik.android.R
import com.ixrivik.android.model.PhoneNumber
import com.ixrivik.android.util.Res
import com.ixrivik.restclient.model.Organisation
import com.ixrivik.restclient.model.Person
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Parses all [Person] employments and creates a list of [TelecomAddressInfo].
 * [Person.telecomAddresses] are added into a separate [TelecomAddressInfo].
 */
internal class PersonParser(private val person: Person) : TelecomAddressParser(), KoinComponent {

    val res by inject<Res>()

    override fun getPhoneNumbersPerOrganization(): List<TelecomAddressInfo> {

        // Keyed by organisation name, so employments at organisations with the same name share one
        // entry; mutableMapOf keeps insertion order for the returned list.
        val retval = mutableMapOf<String, TelecomAddressInfo>()
        val availablePrimary = mutableListOf<PhoneNumber>()

        person.employments.forEach { employment ->
            val organization = employment.organisation ?: Organisation(res.getString(R.string.organisation))
            val orgNameKey = organization.name
            val orgInfo = TelecomAddressInfo(
                    name = orgNameKey,
                    telecomAddresses = employment.telecomAddresses,
                    orgTelecomAddresses = organization.telecomAddresses)

            if (orgInfo.primaryPhoneNumber.isValid()) {
                if (retval.containsKey(orgNameKey)) {
                    // Merging appends the numbers, but the existing entry keeps its own primary.
                    retval.getValue(orgNameKey).addPhoneNumbers(orgInfo.availablePhoneNumbers)
                }
                else {
                    retval[orgNameKey] = orgInfo
                }

                // The first valid primary is always a candidate, but later ones only if they carry
                // a last-used time.
                if (availablePrimary.isEmpty() || orgInfo.primaryPhoneNumber.lastUsed != null){
                    availablePrimary.add(orgInfo.primaryPhoneNumber)
                }
            }
        }

        val privateInfo = TelecomAddressInfo(
                name = res.getString(R.string.private_contact),
                telecomAddresses = person.telecomAddresses)

        if (privateInfo.primaryPhoneNumber.isValid()) {

            // Stored under the localised private-contact name, so it replaces any organisation
            // entry that has the same name.
            retval[privateInfo.name] = privateInfo

            if (availablePrimary.isEmpty() || privateInfo.primaryPhoneNumber.lastUsed != null) availablePrimary.add(privateInfo.primaryPhoneNumber)
        }

        // The most recently used candidate wins. If no candidate is dated, the stable sort leaves
        // the first one first. With no candidates, the result is INVALID_NUMBER.
        primaryPhoneNumber = TelecomAddressUtils.sortByLastUsed(availablePrimary).firstOrNull() ?: PhoneNumber.INVALID_NUMBER

        return retval.values.toList()
    }
}
