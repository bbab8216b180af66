/*
 * Logs, then asks the server to send the message identified by oid. Success goes to
 * SendEmailDoneAction and failure to SendEmailErrorConsumer, both on the main thread.
 */
package com.ixrivik.android.fragment.dialogs

import com.bosphere.filelogger.FL
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer.Companion.compositeDisposable
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer.Companion.emailApiService
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer.Companion.oid
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.functions.Action

internal object SendEmailAction : Action {
    override fun run() {
        FL.d("DraftSender", "DraftPatcher called , is successful: Dispatched")
        // When oid is null nothing is sent and neither follow-up runs. Otherwise the request joins
        // compositeDisposable, so it can be dropped with the composer's other work.
        oid?.let {
            compositeDisposable.add(
                emailApiService.sendEmail(it)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(SendEmailDoneAction, SendEmailErrorConsumer)
            )
        }
    }
}
