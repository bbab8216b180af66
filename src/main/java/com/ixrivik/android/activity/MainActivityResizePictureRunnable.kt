/*
 * Adds a prepared attachment to the email composer and then hides the loader, in that order. It
 * reads the attachment from the shared reference only when it runs.
 */
package com.ixrivik.android.activity

import android.view.View

import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer
import com.ixrivik.restclient.model.Attachment

import kotlin.jvm.internal.Ref

/**
 * MainActivityResizePictureRunnable
 *
 * Module: com.ixrivik.android.activity
 */

internal class MainActivityResizePictureRunnable(private val attachment: Ref.ObjectRef<Attachment>, private val mime: String?) : Runnable {

    /**
     * A null MIME type falls back to text/plain.
     */
    override fun run() {
        // add pic and set visibility of loader
        DialogFullScreenEmailComposer.addAttachment(attachment.element, mime ?: "text/plain")
        DialogFullScreenEmailComposer.setVisibilityLoader(View.GONE)
    }
}
