package com.ixrivik.android.server.model

import com.google.gson.annotations.SerializedName

/**
 * Wraps one of my wallboards under the "object" key; it may be null.
 */
data class WallboardObject(
    @SerializedName("object") val wallboardItem: WallboardItem?,
)
