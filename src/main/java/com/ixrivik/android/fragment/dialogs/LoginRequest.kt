package com.ixrivik.android.fragment.dialogs

/**
 * A successful provisioning login: the response body (JSON) and the mobile number it was asked
 * for.
 */
data class LoginRequest(val json: String, val number: String)
