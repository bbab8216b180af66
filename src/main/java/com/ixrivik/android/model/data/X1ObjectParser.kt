/*
 * Builds a one-item list of TelecomAddressInfo from an X1Object's common name and telecom
 * addresses, and copies that item's primary number onto the parser.
 */
package com.ixrivik.android.model.data

import com.ixrivik.restclient.model.X1Object

/**
 * Parses [com.ixrivik.restclient.model.X1Object] and creates a list of [TelecomAddressInfo].
 */
internal class X1ObjectParser(private val unknownAddressable: X1Object) : TelecomAddressParser() {

    override fun getPhoneNumbersPerOrganization(): List<TelecomAddressInfo> {
        val retval = mutableListOf<TelecomAddressInfo>()

        val unknownInfo = TelecomAddressInfo(unknownAddressable.commonName, unknownAddressable.telecomAddresses)
        retval.add(unknownInfo)

        // The item is returned even without a callable address, unlike in PersonParser, which
        // drops such groups.
        primaryPhoneNumber = unknownInfo.primaryPhoneNumber

        return retval
    }
}
