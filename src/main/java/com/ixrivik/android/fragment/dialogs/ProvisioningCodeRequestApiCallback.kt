/*
 * Subclasses implement the two outcomes; this class reads and closes the response and then calls
 * exactly one of them.
 */
package com.ixrivik.android.fragment.dialogs

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Callback of the provisioning code request ("send"): success when the server accepted the
 * number, otherwise an error text to show. Runs on OkHttp's thread.
 */
abstract class ProvisioningCodeRequestApiCallback : Callback {

    abstract fun successCodeResponse()

    abstract fun errorCodeResponse(errorString: String)

    override fun onResponse(call: Call, response: Response) {
        // The body is read inside use, so the response is closed before either outcome runs; a
        // missing body reads as an empty string.
        val body = response.use { it.body?.string() ?: "" }
        if (response.isSuccessful) {
            successCodeResponse()
        } else {
            // A blank error body falls back to the status line, for example "500 Internal Server
            // Error".
            errorCodeResponse(body.ifBlank { "${response.code} ${response.message}" })
        }
    }

    override fun onFailure(call: Call, e: IOException) {
        errorCodeResponse(e.localizedMessage ?: e.toString())
    }
}
