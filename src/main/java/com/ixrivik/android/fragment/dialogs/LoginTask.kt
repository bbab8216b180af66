/*
 * Calls callback.onResponse with the stored JSON and number on whatever thread runs it. Any
 * Exception is written to the file logger, and its message is shown in an error dialog.
 */
package com.ixrivik.android.fragment.dialogs

import androidx.fragment.app.FragmentActivity
import com.bosphere.filelogger.FL
import com.ixrivik.android.interfaces.ProvisioningLoginCallback

/**
 * Hands a provisioning login response to the login callback, off the UI thread; a response the
 * callback rejects is shown as an error.
 */
class LoginTask(
    private val context: FragmentActivity,
    private val loginRequest: LoginRequest,
    private val callback: ProvisioningLoginCallback
) : Runnable {

    override fun run() {
        try {
            callback.onResponse(loginRequest.json, loginRequest.number)
        } catch (e: Exception) {
            FL.e(DialogProvisioningData.TAG, "Provisioning login response rejected: $e")
            // Dialogs must be shown from the main thread, so showing the error is posted there.
            context.runOnUiThread {
                DialogError.newInstance(context, e.message).show(context)
            }
        }
    }
}
