/*
 * Finishes a successful send. It hides the send progress bar and broadcasts Flags.ACTION_REFRESH
 * locally so registered receivers can reload. It then closes the keyboard and dismisses the shown
 * dialog.
 */
package com.ixrivik.android.fragment.dialogs

import android.content.Intent
import android.view.View
import android.widget.ProgressBar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bosphere.filelogger.FL
import com.ixrivik.android.R
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer.Companion.activity
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer.Companion.closeKeyboardAndDismiss
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer.Companion.dialogShown
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer.Companion.view
import com.ixrivik.android.util.Flags
import io.reactivex.rxjava3.functions.Action

internal object SendEmailDoneAction : Action {
    override fun run() {
        FL.d("DraftSender", "DraftPatcher called , is successful: Dispatched")
        // view must be non-null and contain pbSendEmail, or the !! throws before the broadcast and
        // dismissal.
        view?.findViewById<ProgressBar>(R.id.pbSendEmail)!!.visibility = View.INVISIBLE
        LocalBroadcastManager.getInstance(activity!!).sendBroadcast(Intent(Flags.ACTION_REFRESH))
        // Both activity above and dialogShown must be non-null. The broadcast always goes out
        // before the dismissal.
        closeKeyboardAndDismiss(dialogShown!!)
    }
}
