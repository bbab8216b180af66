/*
 * Gson wrapper whose JSON key object maps to a colleague declared non-null.
 */
package com.ixrivik.android.server.model

import com.google.gson.annotations.SerializedName

data class ColleaguesModel(
        @SerializedName("object")
        val colleague: AddressableObject
)
