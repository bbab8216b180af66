package com.ixrivik.android.server.model

import com.google.gson.annotations.SerializedName

/**
 * One entry of a full wallboard with its two thresholds, which may be missing.
 */
data class WallboardEntry(
    @SerializedName("id") val id: String?,
    @SerializedName("name") val name: String?,
    @SerializedName("threshold1") val threshold1: Int?,
    @SerializedName("threshold2") val threshold2: Int?,
)
