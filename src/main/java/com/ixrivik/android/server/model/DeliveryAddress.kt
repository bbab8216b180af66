/*
 * Carries a postal delivery address that Gson maps from JSON, with each part of the address under
 * its own serialized key.
 */
package com.ixrivik.android.server.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is a nullable String, so an absent key leaves null instead of failing, and zipCode
 * and streetNumber stay text, keeping leading zeros or values like 12a.
 */
data class DeliveryAddress(
        @SerializedName("commonName")               val commonName: String?,
        @SerializedName("street")                   val street: String?,
        @SerializedName("streetNumber")             val streetNumber: String?,
        @SerializedName("additionalInformation")    val additionalInformation:  String?,
        @SerializedName("zipCode")                  val zipCode: String?,
        @SerializedName("city")                     val city: String?,
        @SerializedName("state")                    val state:  String?,
        @SerializedName("comments")                 val comments: String?,
        @SerializedName("addressType")              val addressType: String?,
        @SerializedName("country")                  val country: String?,
        @SerializedName("oid")                      val oid:  String?
)
