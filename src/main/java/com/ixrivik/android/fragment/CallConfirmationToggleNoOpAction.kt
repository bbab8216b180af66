/*
 * An RxJava completion action that does nothing, so completion needs no handling.
 */
package com.ixrivik.android.fragment

import io.reactivex.rxjava3.functions.Action

object CallConfirmationToggleNoOpAction : Action {
    override fun run() {}
}
