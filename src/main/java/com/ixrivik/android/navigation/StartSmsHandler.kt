/*
 * Opens the shared communication screen in SMS mode when the addressable supports SMS, and
 * otherwise shows the not-smsable dialog. The check reads isSmsable directly, with no server call,
 * and navigation requires a non-null activity.
 */
package com.ixrivik.android.navigation

import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.navigation.findNavController
import com.ixrivik.android.R
import com.ixrivik.android.enums.CommunicationInputType
import com.ixrivik.android.util.AddressableCapabilitiesUtil
import com.ixrivik.restclient.model.AddressableReference
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class StartSmsHandler : KoinComponent {
    val addressableCapabilitiesUtil: AddressableCapabilitiesUtil by inject()

    fun openSmsScreenIfSmsable(addressableReference: AddressableReference, activity: FragmentActivity){
        // The decision rests only on isSmsable. No network lookup is made before navigating.
        if(addressableReference.isSmsable){
            openSmsScreen(addressableReference, activity)
        }else{
            addressableCapabilitiesUtil.showNotSmsableDialog(addressableReference, activity)
        }
    }

    /**
     * @param shouldActivateInputDirectly: If true the input (keyboard) will be activated immediately.
     */
    @JvmOverloads
    fun openSmsScreen(addressableReference: AddressableReference, activity: FragmentActivity, shouldActivateInputDirectly: Boolean = false){
        // Uses the same argument keys and destination as the chat screen, but with the SMS input
        // type.
        val args = bundleOf(
                "communicationInputType" to CommunicationInputType.SMS.setOpenInputDirectly(shouldActivateInputDirectly),
                "addressableReference" to addressableReference
        )
        // findNavController has no null guard here and throws if the activity has no nav host with
        // this id. popBackStack runs before navigate so the new screen replaces the current top
        // destination.
        activity.findNavController(R.id.activity_left_fragment_container).apply {
            popBackStack()
            navigate(R.id.addressable_communication_dest_dest, args)
        }
    }
}
