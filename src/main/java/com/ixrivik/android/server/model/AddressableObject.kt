/*
 * Describes one addressable record as Gson maps it to and from JSON: name parts, status and busy
 * flag, business identifiers, permissions, and nested profile, delivery addresses, telecom
 * addresses and employments. Each property is bound to its JSON key by SerializedName on the
 * backing field, so Kotlin property names can change without altering the keys.
 */
package com.ixrivik.android.server.model

import com.google.gson.annotations.SerializedName
import com.ixrivik.restclient.model.IxrivikObjectType

data class AddressableObject(
        @field:SerializedName("title")
        val title: String?,
        @field:SerializedName("initials")
        val initials: String?,
        @field:SerializedName("givenName")
        val givenName: String?,
        @field:SerializedName("namePrefix")
        val namePrefix: String?,
        @field:SerializedName("familyName")
        val familyName: String?,
        @field:SerializedName("status")
        val status: String?,
        @field:SerializedName("message")
        val message: String?,
        @field:SerializedName("busy")
        val busy: Boolean,
        @field:SerializedName("nameSuffix")
        val nameSuffix: String?,
        @field:SerializedName("additionalNames")
        val additionalNames: String?,
        @field:SerializedName("fieldOfBusiness")
        val fieldOfBusiness: String?,
        @field:SerializedName("btwNumber")
        val btwNumber: String?,
        @field:SerializedName("kvkNumber")
        val kvkNumber: String?,
        @field:SerializedName("gender")
        val gender: String?,
        @field:SerializedName("communicationLanguage")
        val communicationLanguage: String?,
        @field:SerializedName("iconId")
        val iconId: String?,
        @field:SerializedName("permissions")
        val permissions: String,
        @field:SerializedName("commonName")
        val commonName: String?,
        @field:SerializedName("oid")
        val oid: String?,
        @field:SerializedName("dateOfBirth")
        val dateOfBirth: String?,
        @field:SerializedName("nrCommunications")
        val nrCommunications: String?,
        @field:SerializedName("objectType")
        val objectType: IxrivikObjectType = IxrivikObjectType.Person,
        @field:SerializedName("userProfile")
        val userProfile: UserProfile?,
        @field:SerializedName("addresses")
        val addresses: List<DeliveryAddress>?,
        @field:SerializedName("keywords")
        val keywords: List<String>?,
        @field:SerializedName("telecomAddresses")
        val telecomAddresses: List<TelecomAddress>?,
        @field:SerializedName("telecomAddress")
        val telecomAddress: TelecomAddress,
        @field:SerializedName("employments")
        val employments: List<Employments>?
)
