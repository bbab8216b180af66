/*
 * An Rx completion callback that, once version info has loaded, hands the stored login credentials
 * back to the login action.
 */
package com.ixrivik.android.fragment

import com.ixrivik.android.model.dto.LoginCredentials
import io.reactivex.rxjava3.functions.Action

internal class LoadVersionInfoAction(
    private val action: LoginFragment.OnLoginAction,
    private val loginCredentials: LoginCredentials
) : Action {

    override fun run() {
        action.onVersionInfoLoaded(loginCredentials)
    }
}
