/*
 * An Rx completion callback for login that identifies the user in analytics by oid, then notifies
 * the fragment of success.
 */
package com.ixrivik.android.fragment

import io.reactivex.rxjava3.functions.Action

internal class StartLoginRequestAction(
    private val action: LoginFragment.OnLoginAction
) : Action {

    override fun run() {
        action.fragment.ixrivikAnalytics.identifyUser(action.fragment.me.oid)
        action.fragment.onLoginSuccess()
    }
}
