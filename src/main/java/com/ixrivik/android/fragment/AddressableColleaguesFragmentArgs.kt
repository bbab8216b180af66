/*
 * Carries the single required `AddressableReference` navigation argument in a `NavArgs` data class
 * and converts it to and from a `Bundle` under the key "addressableReference". `toBundle` writes
 * the value and `fromBundle` reads it back, so both must keep the same key and the same
 * Parcelable-or-Serializable choice.
 */
package com.ixrivik.android.fragment

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.ixrivik.restclient.model.AddressableReference
import java.io.Serializable

data class AddressableColleaguesFragmentArgs(
    val addressableReference: AddressableReference
) : NavArgs {

    fun toBundle(): Bundle {
        val result = Bundle()
        // Parcelable is checked first, so a type implementing both interfaces is stored as
        // Parcelable; the test is on the declared class, so every instance takes the same branch.
        if (Parcelable::class.java.isAssignableFrom(AddressableReference::class.java)) {
            result.putParcelable("addressableReference", this.addressableReference as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(AddressableReference::class.java)) {
            result.putSerializable("addressableReference", this.addressableReference as Serializable)
        } else {
            // Reached only when `AddressableReference` implements neither interface, which makes
            // every call fail rather than silently dropping the argument.
            throw UnsupportedOperationException(
                AddressableReference::class.java.getName() +
                    " must implement Parcelable or Serializable or must be an Enum."
            )
        }
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): AddressableColleaguesFragmentArgs {
            // The class loader is set before any read so the stored object's class can be resolved
            // when the bundle is unparcelled.
            bundle.setClassLoader(AddressableColleaguesFragmentArgs::class.java.getClassLoader())
            val addressableReference: AddressableReference?
            if (bundle.containsKey("addressableReference")) {
                if (Parcelable::class.java.isAssignableFrom(AddressableReference::class.java) ||
                    Serializable::class.java.isAssignableFrom(AddressableReference::class.java)
                ) {
                    // A key that is present but holds null still throws, so the constructed args
                    // never contain a null reference.
                    addressableReference = bundle.get("addressableReference") as AddressableReference?
                    if (addressableReference == null) {
                        throw java.lang.IllegalArgumentException("Argument \"addressableReference\" is marked as non-null but was passed a null value.")
                    }
                } else {
                    throw UnsupportedOperationException(
                        AddressableReference::class.java.getName() +
                            " must implement Parcelable or Serializable or must be an Enum."
                    )
                }
            } else {
                // A missing key also throws, because this argument has no default value to fall
                // back on.
                throw IllegalArgumentException("Required argument \"addressableReference\" is missing and does not have an android:defaultValue")
            }
            return AddressableColleaguesFragmentArgs(addressableReference)
        }
    }
}
