/*
 * Shows the overview for an unknown addressable, whose only telecom entry wraps the given
 * addressable; the !! throws NullPointerException when addressable is null.
 */
package com.ixrivik.android.fragment

import com.ixrivik.android.model.TelecomInfo
import com.ixrivik.android.model.TelecomInfoUnknownAddressable
import com.ixrivik.restclient.model.UnknownAddressable

class AddressableUnknownAddressableFragment : BaseAddressableOverviewFragment<UnknownAddressable>() {
  override fun fillTelecomInfoForAddressable(telecomInfo: MutableList<TelecomInfo>,
      addressable: UnknownAddressable?) {
    telecomInfo.add(TelecomInfoUnknownAddressable(addressable!!))
  }
}
