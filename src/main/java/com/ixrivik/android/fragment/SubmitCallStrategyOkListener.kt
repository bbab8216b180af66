/*
 * Opens the app settings through the fragment's intent handler when OK is pressed, if the fragment
 * still has an activity.
 */
package com.ixrivik.android.fragment

import com.ixrivik.android.fragment.dialogs.DialogOkCancel

class SubmitCallStrategyOkListener(private val action: SubmitCallStrategyAction) : DialogOkCancel.DialogOkClickListener {
    override fun onDialogOkClick() {
        action.fragment.activity?.let {
            action.fragment.intentHandler.openAppSettings(it)
        }
    }
}
