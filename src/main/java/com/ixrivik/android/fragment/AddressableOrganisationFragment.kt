/*
 * Shows an Organisation in the shared addressable overview by adding two telecom entries:
 * organisation details first, then company employees, in that order.
 */
package com.ixrivik.android.fragment

import com.ixrivik.android.model.TelecomInfo
import com.ixrivik.android.model.TelecomInfoCompanyEmployees
import com.ixrivik.android.model.TelecomInfoOrganisation
import com.ixrivik.restclient.model.Organisation

class AddressableOrganisationFragment : BaseAddressableOverviewFragment<Organisation>() {
    override fun fillTelecomInfoForAddressable(
        telecomInfo: MutableList<TelecomInfo>,
        addressable: Organisation?
    ) {
        // The !! throws NullPointerException when the base class supplies null; the next line
        // reuses the already checked value.
        telecomInfo.add(TelecomInfoOrganisation(addressable!!))
        telecomInfo.add(TelecomInfoCompanyEmployees(addressable))
    }
}
