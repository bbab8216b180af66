/*
 * Reports a failed send. It hides the send progress bar, logs the converted error text, and shows
 * that same text to the user in a DialogError on the composer's activity.
 */
package com.ixrivik.android.fragment.dialogs

import android.view.View
import android.widget.ProgressBar
import com.bosphere.filelogger.FL
import com.ixrivik.android.R
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer.Companion.activity
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer.Companion.view
import com.ixrivik.android.server.model.asRetrofitException
import io.reactivex.rxjava3.functions.Consumer

internal object SendEmailErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        // Throws if view is null or lacks pbSendEmail, and then no error dialog appears.
        view?.findViewById<ProgressBar>(R.id.pbSendEmail)!!.visibility = View.INVISIBLE
        val error = t.asRetrofitException().toString()
        FL.d("DraftSender", "DraftPatcher called , Error: $error")
        DialogError.newInstance(activity!!, error).show(activity)
    }
}
