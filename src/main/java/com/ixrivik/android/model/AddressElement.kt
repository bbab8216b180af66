/*
 * Holds one address entry: its type, the Addressable it belongs to, three text fields and an
 * optional last-used time; the owner name is read from the addressable's common name.
 */
package com.ixrivik.android.model

import com.ixrivik.android.enums.AddressElementType
import com.ixrivik.restclient.model.Addressable

import java.util.Calendar

class AddressElement(
    val addressElementType: AddressElementType,
    val addressable: Addressable,
    val text1: String,
    val text2: String,
    val text3: String,
    val lastUsed: Calendar?
) {

    fun getOwnerName(): String {
        return addressable.commonName
    }

    override fun toString(): String {
        return "${addressElementType.name}, $text1, $text2, $text3, $lastUsed"
    }
}
