/*
 * Chooses the parser that matches the runtime type of an Addressable, so callers work only with
 * the returned TelecomAddressParser.
 */
package com.ixrivik.android.model.data

import com.ixrivik.restclient.model.Addressable
import com.ixrivik.restclient.model.Organisation
import com.ixrivik.restclient.model.Person
import com.ixrivik.restclient.model.UnknownAddressable
import com.ixrivik.restclient.model.X1Object

object TelecomAddressParserFactory {

    fun getParser(addressable: Addressable): TelecomAddressParser {
        // Branches are tested in order. Any other Addressable subtype throws
        // IllegalArgumentException, with the object in the message.
        return when (addressable) {
            is Person -> PersonParser(addressable)
            is Organisation -> OrganizationParser(addressable)
            is UnknownAddressable -> UnknownAddressableParser(addressable)
            is X1Object -> X1ObjectParser(addressable)
            else -> throw IllegalArgumentException("Unsupported Addressable: $addressable")
        }
    }
}
