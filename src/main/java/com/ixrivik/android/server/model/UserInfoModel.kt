/*
 * Wraps one optional UserInfoObject read from the JSON key "object".
 */
package com.ixrivik.android.server.model

import com.google.gson.annotations.SerializedName

data class UserInfoModel(
        @SerializedName("object")
        val userInfoObject: UserInfoObject?
)
