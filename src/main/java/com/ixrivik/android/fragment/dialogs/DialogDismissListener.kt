/*
 * Resets the composer's shared state when its dialog closes: logs the dismiss event, clears the
 * loaded message, its oid and the shown dialog, cancels any running countdown timer and marks the
 * countdown as not started.
 */
package com.ixrivik.android.fragment.dialogs

import android.content.DialogInterface
import com.ixrivik.android.util.analytics.AnalyticsEvent

object DialogDismissListener: DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        DialogFullScreenEmailComposer.ixrivikAnalytics.logEvent(AnalyticsEvent.TOUCHED_DISMISS_BUTTON)
        DialogFullScreenEmailComposer.emailMessage = null
        DialogFullScreenEmailComposer.oid = null
        DialogFullScreenEmailComposer.dialogShown = null
        if(DialogFullScreenEmailComposer.countDownTimer != null) {
            DialogFullScreenEmailComposer.countDownTimer!!.cancel()
        }
        DialogFullScreenEmailComposer.countDownStarted = false
    }
}
