/*
 * A click opens the composer's recipient search list for the To role, with null as the last
 * argument.
 */
package com.ixrivik.android.fragment.dialogs

import android.view.View
import com.ixrivik.restclient.model.Addressee

class ToRecipientClickListener(val bottomSheet: View): View.OnClickListener {
    override fun onClick(v: View?) {
        DialogFullScreenEmailComposer.setSearchListVisible(bottomSheet, Addressee.AddresseeRole.rtTo, null)
    }
}
