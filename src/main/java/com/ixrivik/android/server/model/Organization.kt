/*
 * Holds an organization record that Gson reads from and writes to JSON, matching each property to
 * the key named in its SerializedName annotation, with telecom and delivery addresses kept as
 * nested lists.
 */
package com.ixrivik.android.server.model

import com.google.gson.annotations.SerializedName
import com.ixrivik.restclient.model.IxrivikObjectType

/**
 * Every property except objectType is nullable, so a missing JSON key can leave any of them null;
 * objectType defaults to IxrivikObjectType.Organisation when the class is built from Kotlin code.
 */
data class Organization(
        @SerializedName("name")             val name: String?,
        @SerializedName("telecomAddresses") val telecomAddresses: List<TelecomAddress>?,
        @SerializedName("addresses")        val addresses: List<DeliveryAddress>?,
        @SerializedName("fieldOfBusiness")  val fieldOfBusiness: String?,
        @SerializedName("btwNumber")        val btwNumber: String?,
        @SerializedName("kvkNumber")        val kvkNumber: String?,
        @SerializedName("permissions")      val permissions: String?,
        @SerializedName("commonName")       val commonName: String?,
        @SerializedName("x1syncid")         val x1syncid: String?,
        @SerializedName("x1syncsource")     val x1syncsource: String?,
        @SerializedName("oid")              val oid: String?,
        @SerializedName("objectType")       val objectType: IxrivikObjectType = IxrivikObjectType.Organisation
)
