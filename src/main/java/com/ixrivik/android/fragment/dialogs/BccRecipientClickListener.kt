/*
 * A click opens the composer's recipient search list for the Bcc role, with null as the last
 * argument.
 */
package com.ixrivik.android.fragment.dialogs

import android.view.View
import com.ixrivik.restclient.model.Addressee

class BccRecipientClickListener(private val bottomSheet: View) : View.OnClickListener {
    override fun onClick(v: View?) {
        DialogFullScreenEmailComposer.setSearchListVisible(bottomSheet, Addressee.AddresseeRole.rtBcc, null)
    }
}
