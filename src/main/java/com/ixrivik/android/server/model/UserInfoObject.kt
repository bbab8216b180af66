/*
 * Pairs a person with that person's presence information; either may be null.
 */
package com.ixrivik.android.server.model

import com.google.gson.annotations.SerializedName

data class UserInfoObject(
        @SerializedName("person")
        val person: AddressableObject?,
        @SerializedName("presenceInfo")
        val presenceInfo: PresenceInfo?
)
