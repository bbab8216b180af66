/*
 * Opens the calendar screen for an addressable reference, or shows a "not calendarable" dialog
 * from the injected capabilities helper when the reference cannot have a calendar.
 * openCalendarScreenIfCalendarable is the checked entry point, while openCalendarScreen navigates
 * unconditionally.
 */
package com.ixrivik.android.navigation

import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.navigation.findNavController
import com.ixrivik.android.R
import com.ixrivik.android.util.AddressableCapabilitiesUtil
import com.ixrivik.restclient.model.AddressableReference
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

@SuppressWarnings("LongParameterList")
class StartCalendarHandler() : KoinComponent {

    val addressableCapabilitiesUtil: AddressableCapabilitiesUtil by inject()

    fun openCalendarScreenIfCalendarable(
        addressableReference: AddressableReference,
        activity: FragmentActivity
    ) {
        // The check runs before any navigation, so a non-calendarable reference leaves the back
        // stack untouched.
        if (!addressableReference.isCalendarable) {
            addressableCapabilitiesUtil.showNotCalendarableDialog(addressableReference, activity)
            return
        }
        openCalendarScreen(addressableReference, activity)
    }

    fun openCalendarScreen(addressableReference: AddressableReference, activity: FragmentActivity) {
        val arguments = bundleOf("addressableReference" to addressableReference)
        val navController = activity.findNavController(R.id.activity_left_fragment_container)
        // Popping the current screen first means the calendar replaces it, and Back returns to the
        // screen before it.
        navController.popBackStack()
        navController.navigate(R.id.to_addressable_calendar_dest, arguments)
    }

}
