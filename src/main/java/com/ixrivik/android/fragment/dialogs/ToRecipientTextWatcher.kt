/*
 * Relays edits of the To recipient field to the composer's shared companion functions. startTimer
 * runs from onTextChanged on each change, and afterTextChanged, called after it by Android, passes
 * the text and bottom sheet to TagsOnTextChanged with the rtTo role.
 */
package com.ixrivik.android.fragment.dialogs

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer.Companion.TagsOnTextChanged
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer.Companion.startTimer
import com.ixrivik.restclient.model.Addressee

class ToRecipientTextWatcher(private val bottomSheet: View) :TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        TagsOnTextChanged(s, bottomSheet, Addressee.AddresseeRole.rtTo)
    }
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        startTimer()
    }
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
}
