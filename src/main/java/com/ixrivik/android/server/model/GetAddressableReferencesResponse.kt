/*
 * Gson response body whose "data" array decodes to AddressableModel items and is declared
 * non-null.
 */
package com.ixrivik.android.server.model

import com.google.gson.annotations.SerializedName

data class GetAddressableReferencesResponse(
    @SerializedName("data") val data: List<AddressableModel>,
)
