/*
 * Holds one telecom address of a contact as a Gson-mapped record, with each field bound to the
 * JSON key of the same name.
 */
package com.ixrivik.android.server.model

import com.google.gson.annotations.SerializedName
import com.ixrivik.restclient.model.IxrivikObjectType

/**
 * The TelecomAddress objectType default applies only when Kotlin code omits that argument; label,
 * addressType and orderNumber cannot be null.
 */
data class TelecomAddress(
        @SerializedName("commonName")
        val commonName: String?,
        @SerializedName("addressType")
        val addressType: String,
        @SerializedName("address")
        val address: String?,
        @SerializedName("label")
        val label: String,
        @SerializedName("orderNumber")
        val orderNumber: Int,
        @SerializedName("lastUsedOn")
        val lastUsedOn: String?,
        @SerializedName("oid")
        val oid: String,
        @SerializedName("objectType")
        val objectType: IxrivikObjectType = IxrivikObjectType.TelecomAddress
)
