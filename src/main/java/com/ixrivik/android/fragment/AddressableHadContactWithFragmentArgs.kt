/*
 * Carries the one required navigation argument, addressableReference, to and from a Bundle under
 * that key. toBundle picks Parcelable or Serializable storage by checking the reference class at
 * runtime. fromBundle reads the value back and fails fast on a missing key or a null value.
 */
package com.ixrivik.android.fragment

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.ixrivik.restclient.model.AddressableReference
import java.io.Serializable

data class AddressableHadContactWithFragmentArgs(
  val addressableReference: AddressableReference
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    // Parcelable is checked first, so a type that implements both is stored as Parcelable.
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
    fun fromBundle(bundle: Bundle): AddressableHadContactWithFragmentArgs {
      // Sets the class loader so the bundle can rebuild the AddressableReference class when
      // reading it.
      bundle.setClassLoader(AddressableHadContactWithFragmentArgs::class.java.classLoader)
      val __addressableReference : AddressableReference?
      if (bundle.containsKey("addressableReference")) {
        if (Parcelable::class.java.isAssignableFrom(AddressableReference::class.java) ||
            Serializable::class.java.isAssignableFrom(AddressableReference::class.java)) {
          // The cast is to a nullable type, so a stored null passes here and is rejected by the
          // check below.
          __addressableReference = bundle.get("addressableReference") as AddressableReference?
        } else {
          throw UnsupportedOperationException(AddressableReference::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        if (__addressableReference == null) {
          throw IllegalArgumentException("Argument \"addressableReference\" is marked as non-null but was passed a null value.")
        }
      } else {
        // There is no default value, so a bundle without the key cannot produce arguments.
        throw IllegalArgumentException("Required argument \"addressableReference\" is missing and does not have an android:defaultValue")
      }
      return AddressableHadContactWithFragmentArgs(__addressableReference)
    }
  }
}
