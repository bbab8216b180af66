/*
 * Holds the one required AddressableReference argument for the addressable object screen and turns
 * it into a Bundle and back. toBundle writes it under the key "addressableReference" and
 * fromBundle reads that same key, so the two key strings must stay identical. The storage form is
 * chosen from the declared class, not the instance. fromBundle accepts a bundle only when the key
 * is present and non-null, so an instance never holds a null reference.
 */
package com.ixrivik.android.fragment

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.ixrivik.restclient.model.AddressableReference
import java.io.Serializable

data class AddressableObjectFragmentArgs(
  val addressableReference: AddressableReference
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    // The test is on AddressableReference's class, so every call takes the same branch; if the
    // type implements both interfaces, Parcelable is used.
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
    fun fromBundle(bundle: Bundle): AddressableObjectFragmentArgs {
      // The bundle's class loader is set to this class's loader before any read, so a parcelled
      // AddressableReference can be rebuilt from the app's own classes.
      bundle.classLoader = AddressableObjectFragmentArgs::class.java.classLoader
      val __addressableReference : AddressableReference?
      if (bundle.containsKey("addressableReference")) {
        if (Parcelable::class.java.isAssignableFrom(AddressableReference::class.java) ||
            Serializable::class.java.isAssignableFrom(AddressableReference::class.java)) {
          // bundle.get returns the value in whichever form toBundle stored it, so this one
          // nullable cast serves both the Parcelable and the Serializable path.
          __addressableReference = bundle.get("addressableReference") as AddressableReference?
        } else {
          throw UnsupportedOperationException(AddressableReference::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        // A key that is present but mapped to null fails here, just as a missing key does below,
        // so the constructor is never reached with null.
        if (__addressableReference == null) {
          throw IllegalArgumentException("Argument \"addressableReference\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"addressableReference\" is missing and does not have an android:defaultValue")
      }
      return AddressableObjectFragmentArgs(__addressableReference)
    }
  }
}
