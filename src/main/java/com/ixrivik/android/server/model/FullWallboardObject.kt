/*
 * Gson wrapper that holds one FullWallboardItem under the JSON key "object"; the item may be null.
 */
package com.ixrivik.android.server.model

import com.google.gson.annotations.SerializedName

data class FullWallboardObject(
    @SerializedName("object") val wallboardItem: FullWallboardItem?,
)
