/*
 * Identifies a user profile by common name and oid, mapped to JSON by Gson.
 */
package com.ixrivik.android.server.model

import com.google.gson.annotations.SerializedName
import com.ixrivik.restclient.model.IxrivikObjectType

/**
 * If no objectType is passed, it is UserProfile.
 */
data class UserProfile(
    @SerializedName("commonName")
    val commonName: String?,
    @SerializedName("oid")
    val oid: String?,
    @SerializedName("objectType")
    val objectType: IxrivikObjectType = IxrivikObjectType.UserProfile
)
