/*
 * An immutable, Java-serializable address whose eleven fields may all be null; as a data class it
 * compares by every field, oid included. Its toString joins street with number and zip code with
 * city by spaces, then joins those groups, the state and the country label by commas, dropping
 * null or blank parts. For example, street "Main", number "5", an empty zip code, city "Ghent" and
 * Belgium give "Main 5, Ghent, Belgium".
 */
package com.ixrivik.restclient.model

import java.io.Serializable

/**
 * Postal or visiting address of a person or organisation: the typed form of the wire class
 * com.ixrivik.android.server.model.DeliveryAddress.
 */
data class DeliveryAddress(
    val oid: String?,
    val commonName: String?,
    val street: String?,
    val streetNumber: String?,
    val additionalInformation: String?,
    val zipCode: String?,
    val city: String?,
    val state: String?,
    val country: Country?,
    val comments: String?,
    val addressType: AddressType?
) : Serializable {

    /**
     * The address on one line, as shown and as searched on a map: "street number, zip city, state,
     * country"; missing parts are left out, so an empty address gives "".
     */
    override fun toString(): String = listOf(
        listOf(street, streetNumber).filterNot { it.isNullOrBlank() }.joinToString(" "),
        listOf(zipCode, city).filterNot { it.isNullOrBlank() }.joinToString(" "),
        state,
        country?.toString()
    ).filterNot { it.isNullOrBlank() }.joinToString(", ")

    /**
     * Kind of address; like Country, it parses by exact constant name, so "home" in lower case
     * gives null.
     */
    enum class AddressType {
        Home, Visit, Postal, Invoice;

        companion object {
            /** Matches the constant name exactly; null or unknown text gives null. */
            fun fromString(value: String?): AddressType? = values().firstOrNull { it.name == value }
        }
    }
}
