/*
 * Wraps the one required AddressableReference argument for the addressable organisation screen and
 * converts it into a Bundle and back. toBundle and fromBundle share the key
 * "addressableReference", and the storage form depends only on which interface
 * AddressableReference implements. Reading rejects both a missing key and a stored null, so every
 * instance carries a non-null reference.
 */
package com.ixrivik.android.fragment

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.ixrivik.restclient.model.AddressableReference
import java.io.Serializable

data class AddressableOrganisationFragmentArgs(
  val addressableReference: AddressableReference
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    // Parcelable is tested first, so a type implementing both interfaces is always stored with
    // putParcelable.
    if (Parcelable::class.java.isAssignableFrom(AddressableReference::class.java)) {
      result.putParcelable("addressableReference", this.addressableReference as Parcelable)
    } else if (Serializable::class.java.isAssignableFrom(AddressableReference::class.java)) {
      result.putSerializable("addressableReference", this.addressableReference as Serializable)
    } else {
      // Reached only if AddressableReference implements neither interface, so the outcome is fixed
      // for the whole class, not per call.
      throw UnsupportedOperationException(AddressableReference::class.java.name +
          " must implement Parcelable or Serializable or must be an Enum.")
    }
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): AddressableOrganisationFragmentArgs {
      // Setting the class loader first lets the bundle rebuild a parcelled AddressableReference
      // with the app's own classes.
      bundle.classLoader = AddressableOrganisationFragmentArgs::class.java.classLoader
      val __addressableReference : AddressableReference?
      if (bundle.containsKey("addressableReference")) {
        if (Parcelable::class.java.isAssignableFrom(AddressableReference::class.java) ||
            Serializable::class.java.isAssignableFrom(AddressableReference::class.java)) {
          // bundle.get returns the value stored by either put call, so one nullable cast covers
          // both forms.
          __addressableReference = bundle.get("addressableReference") as AddressableReference?
        } else {
          throw UnsupportedOperationException(AddressableReference::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        // An explicit null under the key fails here, and a missing key fails below with a message
        // naming the absent default.
        if (__addressableReference == null) {
          throw IllegalArgumentException("Argument \"addressableReference\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"addressableReference\" is missing and does not have an android:defaultValue")
      }
      return AddressableOrganisationFragmentArgs(__addressableReference)
    }
  }
}
