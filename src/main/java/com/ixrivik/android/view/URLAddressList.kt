/*
 * A LinearLayout that lists TelecomAddress entries as clickable links with optional labels.
 * addURLAddresses inflates one row per address, fills in its address and label views, and appends
 * the row. Clicking an address normalises its scheme and, if the result is a valid URL, opens it
 * with an ACTION_VIEW intent started from the given activity.
 */
package com.ixrivik.android.view

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.webkit.URLUtil
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import com.ixrivik.android.R
import com.ixrivik.android.interfaces.MessageListener
import com.ixrivik.android.util.display.TextSpanUtil
import com.ixrivik.restclient.model.TelecomAddress

class URLAddressList(context: Context, attrs: AttributeSet?):
        LinearLayout(context, attrs) {
    private var mListener: MessageListener? = null

    fun addURLAddresses(
        telecomAddresses: List<TelecomAddress>,
        messageListener: MessageListener,
        context: FragmentActivity
    ) {

        mListener = messageListener
        // Each call appends rows after any children already present, so calling it twice shows
        // every address twice.
        for(url in telecomAddresses) {
            val view = View.inflate(context, R.layout.item_email_address_and_label, null)
            setEmailAddress(view, url, context)
            setEmailLabel(view, url)
            addView(view)
        }
    }

    private fun setEmailAddress(
        view: View,
        item: TelecomAddress,
        ctx: FragmentActivity
    ) {
        TextSpanUtil.showTextIsClickable(
            ctx,
            view.findViewById<TextView>(R.id.tvEmailItemAddress),
            item.address
        )
        // The click handler uses the raw item.address, not the styled text shown in the view.
        view.findViewById<TextView>(R.id.tvEmailItemAddress).setOnClickListener({
            handleClickOnURL(ctx, item.address)
        })
    }

    private fun setEmailLabel(
        gridEmails: View,
        item: TelecomAddress
    ) {
        // A null or empty label leaves the label view with whatever text the layout gives it; the
        // label "Work" is shown as " (Work)".
        if(!item.label.isNullOrEmpty()) {
            val str = " (${item.label})"
            gridEmails.findViewById<TextView>(R.id.tvEmailItemLabel)
                .setText(str)
        }
    }

    private fun handleClickOnURL(context: Context, item: String) {
        var url = item
        if(!(url.startsWith("http://") || url.startsWith("https://"))) {
            url = "https://$url"
        }
        // If URLUtil rejects the URL, the click does nothing.
        if(URLUtil.isValidUrl(url)) {
            context.startActivity(Intent(Intent.ACTION_VIEW,
                Uri.parse(url)))
        }
    }
}
