/*
 * Reads and closes the response, then calls exactly one of the two subclass hooks.
 */
package com.ixrivik.android.fragment.dialogs

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Callback of the provisioning login post: a successful response becomes a [LoginRequest] for the
 * mobile number in prefs, anything else an error text. Runs on OkHttp's thread.
 */
abstract class ProvisioningLoginApiCallback : Callback {

    abstract fun loginAsync(loginRequest: LoginRequest)

    abstract fun errorResponse(errorString: String)

    override fun onResponse(call: Call, response: Response) {
        val body = response.use { it.body?.string() ?: "" }
        if (response.isSuccessful) {
            // The number is read from prefs when the response arrives, not taken from the request,
            // so it must already be stored there.
            loginAsync(LoginRequest(body, DialogProvisioningData.prefs.myMobileNumber))
        } else {
            // The error text is the status code plus the raw body; an empty body leaves just the
            // code and a trailing space, for example "401 ".
            errorResponse("${response.code} $body")
        }
    }

    override fun onFailure(call: Call, e: IOException) {
        errorResponse(e.toString())
    }
}
