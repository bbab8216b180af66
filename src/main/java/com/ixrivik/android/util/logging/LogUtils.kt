package com.ixrivik.android.util.logging

object LogUtils {
    fun asHidden(input: String?): String? = input?.map { '*' }?.joinToString("")

    // Masks the quoted value following every "password" key in the given JSON text.
    fun findAndHidePassword(json: String?): String? {
        if (json != null) {
            var result: String = json
            var passwordIndex = json.indexOf("password", ignoreCase = true)
            while (passwordIndex >= 0) {
                // The value is taken to start just after the first quotation mark following
                // the colon, so spaces between the colon and the value are allowed.
                val firstQuotation = json.indexOf("\"", json.indexOf(":", passwordIndex, ignoreCase = true), ignoreCase = true) + 1
                if (firstQuotation <= passwordIndex) break
                val secondQuotation = json.indexOf("\"", startIndex = firstQuotation, ignoreCase = true)

                val password = json.substring(firstQuotation, secondQuotation)

                // Masking keeps the length, so indexes into json stay valid for result.
                result = result.replace(password, asHidden(password) ?: "")
                passwordIndex = json.indexOf("password", secondQuotation, ignoreCase = true)
            }
            return result
        }
        return null
    }
}
