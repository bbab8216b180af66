/*
 * Gson response body listing WallboardObject entries under "data"; the list may be null.
 */
package com.ixrivik.android.server.model

import com.google.gson.annotations.SerializedName

data class GetWallboardResponse(
    @SerializedName("data") val data: List<WallboardObject>?,
)
