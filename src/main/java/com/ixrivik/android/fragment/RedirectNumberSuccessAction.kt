/*
 * On a successful redirect-number update, shows the new number in the given view and tells the
 * fragment that the call has ended.
 */
package com.ixrivik.android.fragment

import android.widget.TextView
import io.reactivex.rxjava3.functions.Action

internal class RedirectNumberSuccessAction(private val listener: SettingsFragment.TextEditorClickListener,
                                           private val redirectNumberView: TextView,
                                           private val newRedirectNumber: String) : Action {

    override fun run() {

        // The view changes only here, after the server accepted the number, so a failed call
        // leaves the old text shown.
        redirectNumberView.text = newRedirectNumber
        listener.fragment.onApiCallFinished()
    }
}
