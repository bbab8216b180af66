/*
 * Gson response body whose "data" array decodes to ColleaguesModel items and is declared non-null.
 */
package com.ixrivik.android.server.model

import com.google.gson.annotations.SerializedName

data class GetColleaguesResponse(
    @SerializedName("data") val data: List<ColleaguesModel>,
)
