/*
 * Carries the one required AddressableReference argument for the video call screen and turns it
 * into, and back from, an Android Bundle under the key "addressableReference". toBundle chooses
 * Parcelable or Serializable storage by checking which interface the class implements. fromBundle
 * reads the same key back and rebuilds the args, so the key string in both methods must stay
 * identical. A missing key, a null value or a class with neither interface all end in an exception
 * rather than a default.
 */
package com.ixrivik.android.fragment

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.ixrivik.restclient.model.AddressableReference
import java.io.Serializable
import kotlin.jvm.JvmStatic

data class AddressableVideoCallFragmentArgs(
    val addressableReference: AddressableReference
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        // The check is made on the declared class, not on the instance, so every call takes the
        // same branch. Parcelable is tried first, so a type that implements both interfaces is
        // stored with putParcelable.
        if (Parcelable::class.java.isAssignableFrom(AddressableReference::class.java)) {
            result.putParcelable("addressableReference", this.addressableReference as Parcelable?)
        } else if (Serializable::class.java.isAssignableFrom(AddressableReference::class.java)) {
            result.putSerializable("addressableReference", this.addressableReference as Serializable?)
        } else {
            throw UnsupportedOperationException(AddressableReference::class.java.getName()
                    + " must implement Parcelable or Serializable or must be an Enum.")
        }

        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): AddressableVideoCallFragmentArgs {
            // Setting the loader to this class's loader before any read lets the Bundle unmarshal
            // an app-defined Parcelable or Serializable value.
            bundle.classLoader = AddressableVideoCallFragmentArgs::class.java.classLoader
            if (bundle.containsKey("addressableReference")) {
                if (!Parcelable::class.java.isAssignableFrom(AddressableReference::class.java) && !Serializable::class.java.isAssignableFrom(
                        AddressableReference::class.java)) {
                    throw UnsupportedOperationException(AddressableReference::class.java.getName()
                            + " must implement Parcelable or Serializable or must be an Enum.")
                } else {
                    // bundle.get returns whatever was stored, so a value written by either
                    // putParcelable or putSerializable reads back here. The unchecked-looking cast
                    // throws ClassCastException if the key holds some other type.
                    val addressableReference: AddressableReference? = bundle.get("addressableReference") as AddressableReference?
                    requireNotNull(addressableReference) { "Argument \"addressableReference\" is marked as non-null but was passed a null value." }
                    return AddressableVideoCallFragmentArgs(addressableReference!!)
                }
            } else {
                throw IllegalArgumentException("Required argument \"addressableReference\" is missing and does not have an android:defaultValue")
            }
        }
    }
}
