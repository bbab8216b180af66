/*
 * A completion action that does nothing, so finishing the resume stream triggers no work.
 */
package com.ixrivik.android.activity

import io.reactivex.rxjava3.functions.Action

/**
 * MainActivityOnResumeAction
 *
 * Module: com.ixrivik.android.activity
 */

internal object MainActivityOnResumeAction : Action {
    override fun run() {}
}
