/*
 * Fills itself with one inflated row per given telecom address, each showing the address as
 * clickable text and, when present, its label in brackets. Rows are only appended, never removed,
 * so each call adds to what is already there. A tap on any row opens the same composer for the
 * addressable, not for the tapped address, with a callback that ignores the result.
 */
package com.ixrivik.android.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import com.ixrivik.android.R
import com.ixrivik.android.interfaces.EmailComposerCallback
import com.ixrivik.android.interfaces.EmailComposerListener
import com.ixrivik.android.interfaces.MessageListener
import com.ixrivik.android.util.display.TextSpanUtil
import com.ixrivik.restclient.model.Addressable
import com.ixrivik.restclient.model.TelecomAddress

/**
 * Vertical list of clickable email addresses, one inflated row per TelecomAddress, each with an
 * optional label; a tap opens the email composer for the addressable.
 */
class EmailAddressList(context: Context, attrs: AttributeSet?) :
        LinearLayout(context, attrs) {

    fun addEmailAddresses(
        telecomAddresses: List<TelecomAddress>,
        addressable: Addressable,
        emailComposerListener: EmailComposerListener,
        messageListener: MessageListener,
        context: FragmentActivity
    ) {
        for (email in telecomAddresses) {
            // Inflated without a parent, so the root's layout attributes in the XML are not
            // applied; addView then gives it this layout's default parameters.
            val view = View.inflate(context, R.layout.item_email_address_and_label, null)
            val addressView = view.findViewById<TextView>(R.id.tvEmailItemAddress)
            TextSpanUtil.showTextIsClickable(context, addressView, email.address)
            addressView.setOnClickListener {
                emailComposerListener.showDialogEmailComposer(addressable, "", messageListener, NoResultEmailComposerCallback())
            }
            // A null or empty label leaves the label view as the layout defines it.
            if (!email.label.isNullOrEmpty()) {
                view.findViewById<TextView>(R.id.tvEmailItemLabel).text = " (${email.label})"
            }
            addView(view)
        }
    }

    /**
     * The contact card does not change with the outcome of the email.
     */
    private class NoResultEmailComposerCallback : EmailComposerCallback {
        override fun emailSent() {}

        override fun emailSendError() {}

        override fun emailCancelled() {}
    }
}
