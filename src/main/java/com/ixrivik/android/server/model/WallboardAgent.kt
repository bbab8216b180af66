/*
 * Identifies a wallboard agent by an optional id and a non-null name.
 */
package com.ixrivik.android.server.model

import com.google.gson.annotations.SerializedName

data class WallboardAgent(
    @SerializedName("id")
    val id: String?,
    @SerializedName("name")
    val name: String
)
