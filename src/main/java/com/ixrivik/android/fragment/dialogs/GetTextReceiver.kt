/*
 * Dispatches on the broadcast action. SMS_RETRIEVAL_RESPONSE copies DialogProvisioningData.code
 * into the phoneNumberET view, and PHONE_RETRIEVAL_RESPONSE passes the activity and the sheet to
 * setNumberAndCountryCode. Any other action does nothing.
 */
package com.ixrivik.android.fragment.dialogs

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import com.ixrivik.android.R

/**
 * Puts what the activity retrieved into the provisioning sheet: the SMS code into the code field,
 * or the picked phone number (stored in prefs by the activity) into the number field and picker.
 */
class GetTextReceiver(private val ctx: FragmentActivity) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // When bottomSheetFinal is null the broadcast is dropped, so a result that arrives while
        // no sheet is held changes nothing.
        val bottomSheet = DialogProvisioningData.bottomSheetFinal ?: return
        when (intent.action) {
            DialogProvisioningData.SMS_RETRIEVAL_RESPONSE ->
                bottomSheet.findViewById<EditText>(R.id.phoneNumberET).setText(DialogProvisioningData.code)
            DialogProvisioningData.PHONE_RETRIEVAL_RESPONSE ->
                DialogProvisioningData.setNumberAndCountryCode(ctx, bottomSheet)
        }
    }
}
