/*
 * Makes a stretch of text clickable, so that tapping it starts a dial request through the
 * adapter's dialer manager.
 */
package com.ixrivik.android.recycler

import android.text.SpannableString
import android.text.style.ClickableSpan
import android.view.View
import com.ixrivik.android.model.PhoneNumber
import com.ixrivik.android.recycler.CommunicationContentAdapter.CommunicationViewHolder

/**
 * Handles a click on a phone number
 */
class PhoneNumberClickableSpan(
        var item: String,
        var holder: CommunicationViewHolder,
        var span: SpannableString
) : ClickableSpan() {
    override fun onClick(widget: View) {
        // A new PhoneNumber is built from item on every click, so changing item later changes the
        // number that is dialed.
        val number = PhoneNumber(item)
        holder.adapter.ixrivikDialerManager.startDialRequest(holder.adapter.activity, number)
    }
}
