/*
 * Maps one favourites entry from JSON: a name, a user flag, addressable and organisation
 * references, and presence info.
 */
package com.ixrivik.android.server.model

import com.google.gson.annotations.SerializedName

/**
 * isUser is a nullable Boolean, so a missing flag reads as null, not false.
 */
data class FavouritesItem(
        @SerializedName("commonName")        val commonName: String?,
        @SerializedName("isUser")            val isUser: Boolean?,
        @SerializedName("addressable")       val addressable: CommunicationModel.AddressableReference,
        @SerializedName("organisation")      val organisation: CommunicationModel.AddressableReference,
        @SerializedName("presenceInfo")      val presenceInfo: PresenceInfo
)
