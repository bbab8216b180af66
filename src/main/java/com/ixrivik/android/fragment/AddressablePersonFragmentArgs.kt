/*
 * Holds the single required argument of the person overview screen and converts it to and from a
 * Bundle under the key addressableReference. toBundle and fromBundle use the same key and the same
 * Parcelable-then-Serializable test, so a Bundle written by one can be read back by the other.
 */
package com.ixrivik.android.fragment

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.ixrivik.restclient.model.AddressableReference
import java.io.Serializable

public data class AddressablePersonFragmentArgs(
  public val addressableReference: AddressableReference
) : NavArgs {
  /**
   * Builds a new Bundle on each call and throws UnsupportedOperationException if
   * AddressableReference implements neither Parcelable nor Serializable.
   */
  public fun toBundle(): Bundle {
    val result = Bundle()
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

  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): AddressablePersonFragmentArgs {
      // Setting the class loader lets the Bundle rebuild app classes such as AddressableReference
      // when it unparcels the stored value.
      bundle.classLoader = AddressablePersonFragmentArgs::class.java.classLoader
      val __addressableReference : AddressableReference?
      if (bundle.containsKey("addressableReference")) {
        if (Parcelable::class.java.isAssignableFrom(AddressableReference::class.java) ||
            Serializable::class.java.isAssignableFrom(AddressableReference::class.java)) {
          // The untyped get returns whatever object is stored, so a value of another type makes
          // this cast throw ClassCastException.
          __addressableReference = bundle.get("addressableReference") as AddressableReference?
        } else {
          throw UnsupportedOperationException(AddressableReference::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        // A key that is present but holds null is rejected just like a missing key, so the
        // constructor below only ever receives a non-null reference.
        if (__addressableReference == null) {
          throw IllegalArgumentException("Argument \"addressableReference\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"addressableReference\" is missing and does not have an android:defaultValue")
      }
      return AddressablePersonFragmentArgs(__addressableReference)
    }
  }
}
