/*
 * Reattaches the composer's token listeners, then checks that the entered email addresses are
 * valid. The check is skipped when no bottom sheet was given.
 */
package com.ixrivik.android.fragment.dialogs

import android.view.View
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer.Companion.checkIfEmailsAreValid
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer.Companion.setTokenListeners

internal class RefreshViewsRunnable(private val bottomSheet: View?) :
    Runnable {
    override fun run() {
    setTokenListeners()
        if (bottomSheet != null) {
            checkIfEmailsAreValid()
        }
    }
}
