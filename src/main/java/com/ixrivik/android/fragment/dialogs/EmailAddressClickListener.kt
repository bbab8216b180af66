/*
 * Lets the user pick a sender address. A tap sets the shared address role to the sender and
 * collects the address strings from me.addressable. It then opens an EmailPickerDialog whose
 * choice goes to an AddressPickerValueChangeListener holding the same list.
 */
package com.ixrivik.android.fragment.dialogs

import android.view.View
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer.Companion.activity
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer.Companion.addressType
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer.Companion.getListOfEmails
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer.Companion.me
import com.ixrivik.restclient.model.Addressee

internal class EmailAddressClickListener : View.OnClickListener {

  override fun onClick(v: View?) {

    // The role is stored in shared composer state before any picker opens, even if no addresses
    // turn up.
    addressType = Addressee.AddresseeRole.rtFrom

    var emailAddressList = getListOfEmails(me.addressable)
    val emails: MutableList<String> = ArrayList()

      for (email in emailAddressList)
          emails.add(email.address)

    // With an empty list no picker opens. Otherwise activity must be non-null, or the !! throws.
    if (emails.size > 0) {
          EmailPickerDialog
                  .newInstance(
                          activity!!, emails, AddressPickerValueChangeListener(emailAddressList)
                  )
      }
  }

}
