/*
 * Holds the one required navigation argument for the addressable calendar screen and moves it into
 * and out of a Bundle under the key "addressableReference". toBundle picks Parcelable or
 * Serializable storage from the declared class of AddressableReference, and fromBundle reads the
 * value back and throws if the key is missing, the value is null or the class supports neither
 * form.
 */
package com.ixrivik.android.fragment

import android.os.Bundle
import android.os.Parcelable

import androidx.navigation.NavArgs

import com.ixrivik.restclient.model.AddressableReference

import java.io.Serializable

import kotlin.jvm.JvmStatic

data class AddressableCalendarFragmentArgs(
    val addressableReference: AddressableReference
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        // The test is made on the class, not on the instance, so every call takes the same branch;
        // Parcelable is checked first, so a type that implements both is stored as Parcelable.
        if (Parcelable::class.java.isAssignableFrom(AddressableReference::class.java)) {
            result.putParcelable("addressableReference", this.addressableReference as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(AddressableReference::class.java)) {
            result.putSerializable("addressableReference", this.addressableReference as Serializable)
        } else {
            throw UnsupportedOperationException(
                    AddressableReference::class.java.name + " must implement Parcelable or " +
                            "Serializable or must be an Enum.")
        }
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): AddressableCalendarFragmentArgs {
            // Setting the class loader before reading lets the bundle rebuild a parcelled
            // AddressableReference from this app's classes.
            bundle.classLoader = AddressableCalendarFragmentArgs::class.java.classLoader
            val __addressableReference : AddressableReference?
            if (bundle.containsKey("addressableReference")) {
                if (Parcelable::class.java.isAssignableFrom(AddressableReference::class.java) ||
                        Serializable::class.java.isAssignableFrom(AddressableReference::class.java)) {
                    // A plain get returns the value whichever put was used, so both branches of
                    // toBundle come back through this one cast.
                    __addressableReference = bundle.get("addressableReference") as AddressableReference?
                    if (__addressableReference == null) {
                        throw IllegalArgumentException("Argument " +
                                                "\"addressableReference\" is marked as non-null but was passed a null value.")
                    }
                } else {
                    throw UnsupportedOperationException(AddressableReference::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
            } else {
                // No default exists for this argument, so an absent key is an error rather than a
                // null.
                throw IllegalArgumentException("Required argument \"addressableReference\" is " +
                        "missing and does not have an android:defaultValue")
            }
            return AddressableCalendarFragmentArgs(__addressableReference)
        }
    }
}
