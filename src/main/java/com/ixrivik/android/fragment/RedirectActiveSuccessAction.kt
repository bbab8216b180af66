/*
 * After a successful redirect-active change, shows the new value in the checkbox and tells the
 * fragment that the call has ended.
 */
package com.ixrivik.android.fragment

import android.widget.CheckBox
import com.ixrivik.android.R
import io.reactivex.rxjava3.functions.Action

internal class RedirectActiveSuccessAction(private val listener: SettingsFragment.RedirectToggleListener,
                                           private val newIsRedirectActive: Boolean) : Action {

    override fun run() {

        // Sets the checkbox only after success. If the fragment's view is gone, this throws before
        // onApiCallFinished runs.
        listener.fragment.view!!.findViewById<CheckBox>(R.id.cbRedirectActive)?.isChecked = newIsRedirectActive
        listener.fragment.onApiCallFinished()
    }

}
