/*
 * Handles the size option picked in the dialog, off the main thread. Buttons one to three each log
 * an analytics event and pass the picture and a size constant to the activity's resizePicture.
 * Button four logs an event and attaches the original bytes on the UI thread. Any other value,
 * such as cancel, does nothing.
 */
package com.ixrivik.android.activity

import android.os.AsyncTask
import android.util.Base64
import android.view.View

import com.ixrivik.android.fragment.dialogs.Dialog5Buttons
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer
import com.ixrivik.android.util.analytics.AnalyticsEvent
import com.ixrivik.restclient.model.Attachment

/**
 * MainActivityOnValueChosenTask
 *
 * Module: com.ixrivik.android.activity
 */

class MainActivityOnValueChosenTask(
        private val callback: MainActivityOnActivityResultCallback,
        private val which: Int) : AsyncTask<Void, Void?, String>() {

    override fun doInBackground(vararg params: Void?): String? {
        if (which == Dialog5Buttons.BUTTON1) {
            callback.activity.ixrivikAnalytics.logEvent(AnalyticsEvent.SELECTED_ATTACHMENT_SIZE_SMALL)
            callback.activity.resizePicture(callback.array.element, callback.data, callback.mime, DialogFullScreenEmailComposer.SMALL, callback.uri)

        } else if (which == Dialog5Buttons.BUTTON2) {
            callback.activity.ixrivikAnalytics.logEvent(AnalyticsEvent.SELECTED_ATTACHMENT_SIZE_MEDIUM)
            callback.activity.resizePicture(callback.array.element, callback.data, callback.mime, DialogFullScreenEmailComposer.MEDIUM, callback.uri)

        } else if (which == Dialog5Buttons.BUTTON3) {
            callback.activity.ixrivikAnalytics.logEvent(AnalyticsEvent.SELECTED_ATTACHMENT_SIZE_LARGE)
            callback.activity.resizePicture(callback.array.element, callback.data, callback.mime, DialogFullScreenEmailComposer.LARGE, callback.uri)

        } else if (which == Dialog5Buttons.BUTTON4) {
            // The original size skips resizing, and the bytes are Base64 encoded unchanged.
            callback.activity.ixrivikAnalytics.logEvent(AnalyticsEvent.SELECTED_ATTACHMENT_SIZE_ORIGINAL)

            // send pic as-is
            callback.activity.runOnUiThread {
                // This block runs on the main thread through runOnUiThread, while the enclosing
                // method runs in the background.
                val extension = callback.activity.getExtension(callback.data, callback.mime)

                // With no extension or no URI path nothing is attached, so the loader shown by
                // the callback is hidden here; otherwise the upload's callback hides it.
                if (extension != null && callback.uri.path != null) {
                    // NO_WRAP keeps the encoded text on one line, with no newline inserted every
                    // 76 characters.
                    val base64 = Base64.encodeToString(callback.array.element, Base64.NO_WRAP)

                    // Both name fields use the URI path plus the extension. For example, path
                    // /images/42 with extension jpg gives /images/42.jpg. The size is the raw byte
                    // count, not the length of the Base64 text.
                    val attachment = Attachment(callback.uri.path!! + "." + extension,
                            callback.uri.path!! + "." + extension,
                            callback.mime,
                            callback.array.element.size,
                            base64)
                    // If the MIME type is null, text/plain is used instead.
                    DialogFullScreenEmailComposer.addAttachment(attachment, callback.mime ?: "text/plain")
                } else {
                    DialogFullScreenEmailComposer.setVisibilityLoader(View.GONE)
                }
            }
        }

        // Every branch returns the same empty string, so the result carries no data.
        return ""
    }
}
