/*
 * Runs after a call strategy is submitted successfully. It clears the fragment's
 * call-strategy-changed flag and refreshes the dialer checkbox. For SIP only, it also checks that
 * notifications are enabled. If they are off, an OK/Cancel dialog offers to open the app settings,
 * and OK is handled by SubmitCallStrategyOkListener.
 */
package com.ixrivik.android.fragment

import androidx.core.app.NotificationManagerCompat
import com.ixrivik.android.R
import com.ixrivik.android.fragment.dialogs.DialogOkCancel
import com.ixrivik.android.util.logging.Log
import com.ixrivik.restclient.model.CallStrategy
import io.reactivex.rxjava3.functions.Action

class SubmitCallStrategyAction(
    val fragment: SettingsFragment,
    private val callStrategy: CallStrategy
) : Action {

    override fun run() {
        Log.d("SettingsFragment", "submitCallStrategy()::Success")
        fragment.calledCallStrategyChanged.set(false)
        fragment.setDialerCheckbox()
        // The activity check guards requireContext and requireActivity below, because both throw
        // when the fragment is detached.
        if (callStrategy == CallStrategy.SIP && fragment.activity != null) {
            val theNotificationsEnabled =
                NotificationManagerCompat.from(fragment.requireContext()).areNotificationsEnabled()
            if (!theNotificationsEnabled) {
                // Need to enable in settings.
                DialogOkCancel.newInstance(
                    fragment.requireActivity().getString(R.string.notifications_needed),
                    fragment.requireActivity().getString(R.string.notifications_needed_subtitle)
                )
                    .setOkClickListener(SubmitCallStrategyOkListener(this))
                    .setCancelClickListener(SubmitCallStrategyCancelListener())
                    .show(fragment.activity)
            }
        }
    }
}
