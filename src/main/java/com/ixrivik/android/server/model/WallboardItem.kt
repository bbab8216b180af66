package com.ixrivik.android.server.model

import com.google.gson.annotations.SerializedName

/**
 * One of my wallboards as me/wallboards lists it: its oid and name only.
 */
data class WallboardItem(
    @SerializedName("oid") val oid: String?,
    @SerializedName("commonName") val commonName: String?,
)
