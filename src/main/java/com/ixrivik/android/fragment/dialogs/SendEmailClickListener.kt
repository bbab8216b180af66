/*
 * Logs the send-button analytics event before calling the composer's sendEmailClicked, so the
 * event is recorded even if sending fails.
 */
package com.ixrivik.android.fragment.dialogs

import android.view.View
import com.ixrivik.android.util.analytics.AnalyticsEvent

class SendEmailClickListener: View.OnClickListener {
    override fun onClick(v: View?) {
        DialogFullScreenEmailComposer.ixrivikAnalytics.logEvent(AnalyticsEvent.TOUCHED_SEND_EMAIL_BUTTON)
        DialogFullScreenEmailComposer.sendEmailClicked()
    }
}
