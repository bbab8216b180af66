/*
 * Parses tel: URIs into PhoneNumber values, stripping encoded spaces. It also builds
 * android.resource URIs for raw resources of this app's package.
 */
package com.ixrivik.android.util.conversion

import android.content.Context
import android.net.Uri
import com.ixrivik.android.model.PhoneNumber
import java.io.File

class UriFormatter(private val context: Context) {

    private val PATH_SEPARATOR = File.pathSeparator
    private val SEPARATOR = File.separator
    private val PACKAGE_NAME = context.packageName

    fun getPhoneNumberFromUri(uri: String): PhoneNumber {
        // Throws IllegalArgumentException unless isPhoneNumberUri holds. For example, tel:+31%2012
        // yields a PhoneNumber built from +3112.
        if (!isPhoneNumberUri(uri)) {
            throw IllegalArgumentException("Is not an uri with telephone number: uri=$uri")
        }

        val oidSubstring = uri.substring(UriPrefix.PHONE_NUMBER.length)
        val oid = removeUriEncodedSpaces(oidSubstring)
        return PhoneNumber(oid)
    }

    fun isPhoneNumberUri(data: String): Boolean {
        // The prefix check is case-sensitive, and the bare prefix alone is rejected because at
        // least one character must follow it.
        return data.length > UriPrefix.PHONE_NUMBER.length && data.substring(0, UriPrefix.PHONE_NUMBER.length) == UriPrefix.PHONE_NUMBER
    }

    fun removeUriEncodedSpaces(string: String): String = string.replace(UriEncoding.SPACE, "")

    fun getUriFromRawRes(resId: Int): Uri {
        return Uri.parse("android.resource"
                + PATH_SEPARATOR
                + SEPARATOR + SEPARATOR + PACKAGE_NAME + SEPARATOR
                + resId)
    }

    private object UriPrefix {
        val PHONE_NUMBER = "tel:"
    }

    private object UriEncoding {
        val SPACE = "%20"
    }
}
