/*
 * Holds the single required navigation argument of the employees screen, an AddressableReference
 * stored under the key "addressableReference". toBundle writes it as Parcelable or Serializable,
 * depending on what the type implements. fromBundle reads it back and throws if the key is missing
 * or the value is null.
 */
package com.ixrivik.android.fragment

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.ixrivik.restclient.model.AddressableReference
import java.io.Serializable

data class AddressableEmployeesFragmentArgs(
    val addressableReference: AddressableReference
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        // Parcelable is checked first, so a type that implements both interfaces is stored as
        // Parcelable.
        if (Parcelable::class.java.isAssignableFrom(AddressableReference::class.java)) {
            result.putParcelable("addressableReference", this.addressableReference as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(AddressableReference::class.java)) {
            result.putSerializable("addressableReference", this.addressableReference as Serializable)
        } else {
            throw UnsupportedOperationException(AddressableReference::class.java.name +
                    " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): AddressableEmployeesFragmentArgs {
            // Sets the class loader so that a parcelled AddressableReference can be rebuilt from
            // this bundle.
            bundle.setClassLoader(AddressableEmployeesFragmentArgs::class.java.classLoader)
            val __addressableReference : AddressableReference?
            if (bundle.containsKey("addressableReference")) {
                if (Parcelable::class.java.isAssignableFrom(AddressableReference::class.java) ||
                        Serializable::class.java.isAssignableFrom(AddressableReference::class.java)) {
                    // bundle.get returns the value in whichever form it was stored, so a single
                    // nullable cast covers both branches.
                    __addressableReference = bundle.get("addressableReference") as AddressableReference?
                } else {
                    throw UnsupportedOperationException(AddressableReference::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
                // A key that is present but holds null is rejected, just like a missing key.
                if (__addressableReference == null) {
                    throw IllegalArgumentException("Argument \"addressableReference\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"addressableReference\" is missing and does not have an android:defaultValue")
            }
            return AddressableEmployeesFragmentArgs(__addressableReference)
        }
    }
}
