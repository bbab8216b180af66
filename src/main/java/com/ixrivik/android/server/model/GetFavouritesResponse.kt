/*
 * Response listing FavouritesObject wrappers under "data"; each wrapper's item sits under its own
 * "object" key.
 */
package com.ixrivik.android.server.model

import com.google.gson.annotations.SerializedName

data class GetFavouritesResponse(
    @SerializedName("data") val data: List<FavouritesObject>?,
)
