/*
 * Handles OK on the trim dialog by applying the chosen trimming to the credentials, then starting
 * validation and login with the connect parameters.
 */
package com.ixrivik.android.fragment

import com.ixrivik.android.fragment.dialogs.DialogOkCancel
import com.ixrivik.android.fragment.dialogs.DialogTrimLoginForm
import com.ixrivik.android.model.dto.LoginCredentials
import com.ixrivik.restclient.IxrivikConnectParameters

internal class StartLoginOkListener(
    private val action: LoginFragment.OnLoginAction,
    private val dialog: DialogTrimLoginForm,
    private val loginCredentials: LoginCredentials,
    private val xcp: IxrivikConnectParameters
) : DialogOkCancel.DialogOkClickListener {

    override fun onDialogOkClick() {
        val values = dialog.getValues()
        // The first flag trims the username and the second trims the password; with (true, false),
        // " user " becomes "user" and the password stays as typed. The credentials object is
        // changed in place, so the caller's instance sees the trimmed values.
        if (values.first)
            loginCredentials.username = loginCredentials.username.trim()
        if (values.second)
            loginCredentials.password = loginCredentials.password.trim()
        action.validateAndStartLogin(loginCredentials, xcp)
    }
}
