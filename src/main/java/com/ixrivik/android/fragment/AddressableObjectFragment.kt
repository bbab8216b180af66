/*
 * Overview screen for an X1Object addressable, whose telecom list gets one entry wrapping the
 * object.
 */
package com.ixrivik.android.fragment

import com.ixrivik.android.model.TelecomInfo
import com.ixrivik.android.model.TelecomInfoX1Object
import com.ixrivik.restclient.model.X1Object

class AddressableObjectFragment : BaseAddressableOverviewFragment<X1Object>() {

    override fun fillTelecomInfoForAddressable(telecomInfo: MutableList<TelecomInfo>, addressable: X1Object?) {
        // The !! requires a non-null addressable; null throws NullPointerException.
        telecomInfo.add(TelecomInfoX1Object(addressable!!))
    }
}
