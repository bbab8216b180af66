package com.ixrivik.android.model

import java.util.regex.Pattern

class EmailAddress(val emailAddress: String) {

    companion object {
        val VALID_EMAIL_ADDRESS_REGEX: Pattern =
            Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE)

        /**
         * Null or empty input is rejected before the regex runs.
         */
        fun isValid(emailAddress: String?): Boolean =
            (emailAddress != null && emailAddress.isNotEmpty() && VALID_EMAIL_ADDRESS_REGEX.matcher(emailAddress).matches())
    }

    fun isValid() = isValid(emailAddress)

}
