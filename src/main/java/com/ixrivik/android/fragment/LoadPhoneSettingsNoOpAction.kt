/*
 * An RxJava completion action for loading phone settings that does nothing.
 */
package com.ixrivik.android.fragment

import io.reactivex.rxjava3.functions.Action

object LoadPhoneSettingsNoOpAction : Action {
    override fun run() {}
}
