/*
 * No-op RxJava Action, for completions whose result is ignored.
 */
package com.ixrivik.android.fragment

import io.reactivex.rxjava3.functions.Action

internal object EmptyAction : Action {
    override fun run() {
        // Empty body
    }

}
