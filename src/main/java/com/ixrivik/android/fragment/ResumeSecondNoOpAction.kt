/*
 * An empty completion action that behaves the same as ResumeFirstNoOpAction.
 */
package com.ixrivik.android.fragment

import io.reactivex.rxjava3.functions.Action

object ResumeSecondNoOpAction : Action {
    override fun run() {}
}
