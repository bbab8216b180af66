/*
 * Base for parsers that split one addressable's phone numbers into per-organisation groups.
 * primaryPhoneNumber stays INVALID_NUMBER until a subclass sets it.
 */
package com.ixrivik.android.model.data

import com.ixrivik.android.model.PhoneNumber

/**
 * Parses an addressable into its phone numbers grouped per organisation. [primaryPhoneNumber] is
 * set by [getPhoneNumbersPerOrganization], so read it after that call.
 */
abstract class TelecomAddressParser {

    var primaryPhoneNumber: PhoneNumber = PhoneNumber.INVALID_NUMBER
        protected set

    abstract fun getPhoneNumbersPerOrganization(): List<TelecomAddressInfo>
}
