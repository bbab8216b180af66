/*
 * An RxJava completion action with an empty body, so completion has no effect.
 */
package com.ixrivik.android.fragment

import io.reactivex.rxjava3.functions.Action

object ResumeFirstNoOpAction : Action {
    override fun run() {}
}
