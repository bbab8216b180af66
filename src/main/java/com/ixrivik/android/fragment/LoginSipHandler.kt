/*
 * Receives SIP login results for the settings fragment. Failures are posted to the UI thread only
 * while the fragment still has an activity, and success is ignored.
 */
package com.ixrivik.android.fragment

import com.ixrivik.android.sip.SIPLoginHandler

class LoginSipHandler(
    val fragment: SettingsFragment,
    val interactive: Boolean
) : SIPLoginHandler {

    override fun onLoginFailure(
        errorMessage: String
    ) {
        val theActivity = fragment.activity
        theActivity?.runOnUiThread(LoginFailureRunnable(this))
    }

    override fun onLoginSuccess(
        message: String
    ) {
    }
}
