/*
 * A completion action that does nothing, so a successful call-confirmation request needs no
 * handling.
 */
package com.ixrivik.android.activity

import io.reactivex.rxjava3.functions.Action

/**
 * MainActivitySetCallConfirmationAction
 *
 * Module: com.ixrivik.android.activity
 */

internal object MainActivitySetCallConfirmationAction : Action {
    override fun run() {}
}
