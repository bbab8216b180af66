/*
 * Builds a single TelecomAddressInfo from the organisation's common name and telecom addresses,
 * and records that group's primary number on the parser.
 */
package com.ixrivik.android.model.data

import com.ixrivik.restclient.model.Organisation

/**
 * Parses [Organisation] and creates a list of [TelecomAddressInfo].
 */
internal class OrganizationParser(private val organisation: Organisation) : TelecomAddressParser() {

    override fun getPhoneNumbersPerOrganization(): List<TelecomAddressInfo> {
        val retval = mutableListOf<TelecomAddressInfo>()

        val orgInfo = TelecomAddressInfo(organisation.commonName, organisation.telecomAddresses)
        retval.add(orgInfo)

        // The parser's primary number is set only as a side effect of calling this method.
        primaryPhoneNumber = orgInfo.primaryPhoneNumber

        return retval
    }
}
