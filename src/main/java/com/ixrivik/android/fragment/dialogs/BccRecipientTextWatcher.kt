/*
 * Relays edits of the Bcc recipient field to the composer's shared companion functions. Each
 * change calls startTimer from onTextChanged, then, in Android's TextWatcher order,
 * afterTextChanged passes the text and bottom sheet to TagsOnTextChanged with the rtBcc role.
 */
package com.ixrivik.android.fragment.dialogs

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer.Companion.TagsOnTextChanged
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer.Companion.startTimer
import com.ixrivik.restclient.model.Addressee

class BccRecipientTextWatcher(private val bottomSheet: View) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        TagsOnTextChanged(s, bottomSheet, Addressee.AddresseeRole.rtBcc)
    }
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        startTimer()
    }
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int){}
}
