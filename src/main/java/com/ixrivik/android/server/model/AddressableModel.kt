/*
 * Wraps one AddressableObject, read from and written to the JSON key object.
 */
package com.ixrivik.android.server.model

import com.google.gson.annotations.SerializedName

data class AddressableModel(
        @field:SerializedName("object")
        val addressableObject: AddressableObject
)
