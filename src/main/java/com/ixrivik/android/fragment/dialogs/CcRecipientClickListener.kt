package com.ixrivik.android.fragment.dialogs

import android.view.View
import com.ixrivik.restclient.model.Addressee

class CcRecipientClickListener(private val bottomSheet: View) : View.OnClickListener {
    /**
     * Opens the search list for adding recipients in the Cc role.
     */
    override fun onClick(v: View?) {
        DialogFullScreenEmailComposer.setSearchListVisible(bottomSheet, Addressee.AddresseeRole.rtCc, null)
    }
}
