/*
 * Shows the SIP login failure dialog, but only when the login was interactive.
 */
package com.ixrivik.android.fragment

class LoginFailureRunnable(
    private val handler: LoginSipHandler
) : Runnable {

    override fun run() {
        if (handler.interactive) {
            handler.fragment.showSipLoginFailedDialog()
        }
    }
}
