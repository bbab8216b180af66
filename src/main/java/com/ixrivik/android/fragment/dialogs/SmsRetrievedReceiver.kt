/*
 * Filters for the SMS retriever action and checks the Status extra. Only on SUCCESS does it launch
 * the consent intent from the extras through the activity. Other statuses are logged, and a
 * missing consent screen is logged instead of crashing.
 */
package com.ixrivik.android.fragment.dialogs

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.bosphere.filelogger.FL
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.ixrivik.android.util.Flags

/**
 * Receives the SMS User Consent broadcast and asks the user, through the consent screen, to share
 * the code SMS; the activity gets the answer under Flags.SMS_CONSENT_REQUEST.
 */
class SmsRetrievedReceiver(private val context: FragmentActivity) : BroadcastReceiver() {

    override fun onReceive(receiverContext: Context, intent: Intent) {
        if (SmsRetriever.SMS_RETRIEVED_ACTION != intent.action) {
            return
        }
        val extras = intent.extras ?: return
        // extras.get is untyped, so a missing or non-Status value makes the receiver return
        // silently through the safe cast.
        val status = extras.get(SmsRetriever.EXTRA_STATUS) as? Status ?: return
        if (status.statusCode != CommonStatusCodes.SUCCESS) {
            FL.d(DialogProvisioningData.TAG, "SMS retrieval ended with status ${status.statusCode}")
            return
        }
        // Without a consent intent in the extras there is nothing to launch, so the broadcast is
        // ignored.
        val consentIntent = extras.getParcelable<Intent>(SmsRetriever.EXTRA_CONSENT_INTENT) ?: return
        try {
            context.startActivityForResult(consentIntent, Flags.SMS_CONSENT_REQUEST)
        } catch (e: ActivityNotFoundException) {
            FL.e(DialogProvisioningData.TAG, "No SMS consent screen: ${e.message}")
        }
    }
}
