package com.ixrivik.android.navigation

import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.navigation.findNavController
import com.ixrivik.android.R
import com.ixrivik.android.enums.AddressableType
import com.ixrivik.android.util.AddressableCapabilitiesUtil
import com.ixrivik.restclient.model.AddressableReference
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class StartAddressableOverviewHandler() : KoinComponent {

    val addressableCapabilitiesUtil: AddressableCapabilitiesUtil by inject()

    fun openAddressableOverviewIfPossible(
        addressableReference: AddressableReference,
        activity: FragmentActivity,
    ) {
        // Every destination reads its argument under the key "addressableReference", so the key
        // must match the one used on the receiving side.
        val arguments = bundleOf("addressableReference" to addressableReference)
        val navController = activity.findNavController(R.id.activity_left_fragment_container)
        // When an overview exists, the current screen is popped first, so the overview replaces it and Back skips it.
        if (addressableReference.addressableType != AddressableType.ADDRESS_LIST &&
            addressableReference.addressableType != AddressableType.UNKNOWN
        ) {
            navController.popBackStack()
        }

        when (addressableReference.addressableType) {
            AddressableType.PERSON -> navController.navigate(R.id.to_addressable_overview_person_dest, arguments)
            AddressableType.ORGANISATION -> navController.navigate(R.id.to_addressable_overview_org_dest, arguments)
            AddressableType.OBJECT -> navController.navigate(R.id.to_addressable_overview_obj_dest, arguments)
            AddressableType.UNKNOWN_ADDRESSABLE -> navController.navigate(R.id.to_addressable_overview_unknown_dest, arguments)
            // Address lists and unknown types have no overview screen, so a dialog is shown and
            // navigation never happens; the current screen is kept.
            AddressableType.ADDRESS_LIST -> addressableCapabilitiesUtil.showNotAvailableDialog(
                addressableReference,
                activity
            )
            AddressableType.UNKNOWN -> addressableCapabilitiesUtil.showNotAvailableDialog(
                addressableReference,
                activity
            )
        }
    }

}
