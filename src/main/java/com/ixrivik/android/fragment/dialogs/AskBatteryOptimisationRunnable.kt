/*
 * As a Runnable, this can be scheduled and run later. When it runs, it checks that the activity is
 * still alive, clears the ask flag, and then shows an OK/Cancel dialog. The dialog's OK button
 * opens the power settings through the injected IntentHandler.
 */
package com.ixrivik.android.fragment.dialogs

import androidx.fragment.app.FragmentActivity
import com.ixrivik.android.util.IntentHandler
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Shows where battery optimisation is turned off for the app, and on OK opens the power
 * settings. It is asked once: showing it clears the ask flag.
 */
class AskBatteryOptimisationRunnable(
    private val context: FragmentActivity,
    private val instructionsPath: String
) : Runnable, KoinComponent {

    private val intentHandler: IntentHandler by inject()

    override fun run() {
        // A finishing activity returns before the flag is cleared, so the question stays pending
        // for the next time this runs.
        if (context.isFinishing) {
            return
        }
        DialogProvisioningData.setAskForBatteryOptimisations(false)
        DialogOkCancel.newInstance(context, instructionsPath)
            .setOkClickListener(object : DialogOkCancel.DialogOkClickListener {
                override fun onDialogOkClick() {
                    intentHandler.openPowerSettings(context)
                }
            })
            .show(context)
    }
}
