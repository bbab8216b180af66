/*
 * Gson model that unwraps one favourite from the JSON key "object"; the item may be null.
 */
package com.ixrivik.android.server.model

import com.google.gson.annotations.SerializedName

data class FavouritesObject(
    @SerializedName("object") val favouritesItem: FavouritesItem?,
)
