/*
 * Opens the system file picker when the composer's attach control is tapped, after logging an
 * analytics event.
 */
package com.ixrivik.android.fragment.dialogs

import android.content.Intent
import android.view.View
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer.Companion.activity
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer.Companion.ixrivikAnalytics
import com.ixrivik.android.util.Flags
import com.ixrivik.android.util.analytics.AnalyticsEvent

internal class AttachClickListener : View.OnClickListener {
    override fun onClick(v: View) {

                ixrivikAnalytics.logEvent(AnalyticsEvent.TOUCHED_ADD_ATTACHMENTS_BUTTON)
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type =   "*/*"
        activity?.startActivityForResult(intent, Flags.PICK_FILE)
    }
}
