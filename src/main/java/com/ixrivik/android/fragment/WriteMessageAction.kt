/*
 * A completion action for a status message update. It shows the new message in its text view, then
 * tells the fragment that the API call has finished.
 */
package com.ixrivik.android.fragment

import android.widget.TextView
import io.reactivex.rxjava3.functions.Action

class WriteMessageAction(
    private val listener: SettingsFragment.TextEditorClickListener,
    private val userStatusMessageView: TextView,
    private val newUserStatusMessage: String
) : Action {

    override fun run() {
        userStatusMessageView.text = newUserStatusMessage
        listener.fragment.onApiCallFinished()
    }
}
