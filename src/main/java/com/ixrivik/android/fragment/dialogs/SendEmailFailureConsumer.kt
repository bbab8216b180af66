/*
 * Handles a failed request exactly like SendEmailErrorConsumer, except for the DraftPatcher log
 * tag. It hides the send progress bar, logs the converted error text, and shows it in a
 * DialogError.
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

internal object SendEmailFailureConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        view?.findViewById<ProgressBar>(R.id.pbSendEmail)!!.visibility = View.INVISIBLE
        val error = t.asRetrofitException().toString()
        FL.d("DraftPatcher", "DraftPatcher called , Error: $error")
        // activity must be non-null both to build and to show the dialog.
        DialogError.newInstance(activity!!, error).show(activity)
    }
}
