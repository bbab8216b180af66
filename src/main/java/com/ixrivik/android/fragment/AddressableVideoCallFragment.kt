/*
 * Relies on BaseAddressableFragment for loading the addressable and showing the header. It
 * supplies only the CONTACT_INFO header function and an empty load hook.
 */
package com.ixrivik.android.fragment

import com.ixrivik.android.enums.AddressableHeaderFunction
import com.ixrivik.restclient.model.Addressable

/**
 * Video call screen (destination addressable_video_call_dest, argument addressableReference),
 * reached from the video search. It loads and shows the called addressable in the header; the app
 * has no video engine, so no media is carried.
 */
class AddressableVideoCallFragment : BaseAddressableFragment() {

    /**
     * This value is fixed, so the header always offers contact info for the called addressable.
     */
    override val currentAddressableHeaderFunction: AddressableHeaderFunction
        get() = AddressableHeaderFunction.CONTACT_INFO

    override fun onFullAddressableLoaded(fullAddressable: Addressable) {
        // The header already shows the loaded addressable.
    }
}
