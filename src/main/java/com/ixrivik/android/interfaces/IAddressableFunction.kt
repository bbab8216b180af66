/*
 * Extends IAvailable, so a function is first switched on by the capabilities and then checked per
 * addressable through shouldBeDisabled.
 */
package com.ixrivik.android.interfaces

import androidx.fragment.app.FragmentActivity
import com.ixrivik.restclient.model.Addressable

/**
 * A function that can be performed on an addressable, which may be disabled for some addressables.
 */
interface IAddressableFunction : IAvailable {
    fun shouldBeDisabled(addressable: Addressable): Boolean

    /**
     * Called instead of the function when it is disabled for the addressable.
     */
    fun onDisabledAction(addressable: Addressable, activity: FragmentActivity)
}
