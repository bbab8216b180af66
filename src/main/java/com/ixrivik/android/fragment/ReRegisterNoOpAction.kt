/*
 * A completion action for re-registering that does nothing on success.
 */
package com.ixrivik.android.fragment

import io.reactivex.rxjava3.functions.Action

object ReRegisterNoOpAction : Action {
    override fun run() {}
}
