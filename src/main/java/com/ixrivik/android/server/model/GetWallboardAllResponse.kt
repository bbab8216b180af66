/*
 * Response whose "data" array holds FullWallboardObject wrappers, each unwrapping a
 * FullWallboardItem from "object".
 */
package com.ixrivik.android.server.model

import com.google.gson.annotations.SerializedName

data class GetWallboardAllResponse(
    @SerializedName("data") val data: List<FullWallboardObject>?,
)
