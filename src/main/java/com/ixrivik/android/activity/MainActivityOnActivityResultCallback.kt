/*
 * Holds a picture's bytes, intent, MIME type and URI so that a background task can act on them
 * once the user picks an option in a five-button dialog.
 */
package com.ixrivik.android.activity

import android.content.Intent
import android.net.Uri
import android.view.View

import com.ixrivik.android.fragment.dialogs.Dialog5Buttons
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer
import com.ixrivik.android.interfaces.TransferLineCallback

import kotlin.jvm.internal.Ref

/**
 * MainActivityOnActivityResultCallback
 *
 * Module: com.ixrivik.android.activity
 */

class MainActivityOnActivityResultCallback(
        val activity: MainActivity,
        val array: Ref.ObjectRef<ByteArray>,
        val data: Intent,
        val mime: String?,
        val uri: Uri) : TransferLineCallback {

    override fun onValueChosen(which: Int) {
        // Cancel leaves the loader as it is. The task still runs, but no branch matches, so it
        // does nothing.
        if (which != Dialog5Buttons.CANCEL) {
            DialogFullScreenEmailComposer.setVisibilityLoader(View.VISIBLE)
        }

        // The task reads this callback's fields when it runs.
        MainActivityOnValueChosenTask(this, which).execute()
    }
}
