package com.ixrivik.android.server.model

import com.google.gson.annotations.SerializedName

/**
 * Wraps the statistics of one wallboard under the "object" key; it may be null.
 */
data class WallboardStats(
    @SerializedName("object") val wallboardItem: WallboardStatsItem?,
)
