/*
 * Holds the three navigation arguments of the addressable creator screen and converts them to and
 * from an Android Bundle. toBundle writes each value under a key named after its field, and
 * fromBundle reads the same keys back. Both directions pick Parcelable or Serializable storage by
 * checking, at run time, which of those interfaces the value's class implements. Every argument is
 * required and non-null, so a missing key or a null value makes fromBundle throw instead of
 * building a partly filled instance.
 */
package com.ixrivik.android.fragment

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.ixrivik.android.enums.AddressableType
import com.ixrivik.restclient.model.Addressable
import java.io.Serializable

/**
 * Immutable argument holder; all three fields must be present, with no defaults, and they are
 * restored in this order by fromBundle.
 */
data class NewAddressableCreatorFragmentArgs(
  val commonName: String,
  val addressableType: AddressableType,
  val unknownAddressable: Addressable
) : NavArgs {
  /**
   * Builds a new Bundle whose keys match the names fromBundle looks up, so renaming a key in only
   * one of the two methods breaks the round trip.
   */
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("commonName", this.commonName)
    // Parcelable is checked before Serializable, so a class implementing both is always stored as
    // Parcelable; the check is on the declared class, not on the runtime instance.
    if (Parcelable::class.java.isAssignableFrom(AddressableType::class.java)) {
      result.putParcelable("addressableType", this.addressableType as Parcelable)
    } else if (Serializable::class.java.isAssignableFrom(AddressableType::class.java)) {
      result.putSerializable("addressableType", this.addressableType as Serializable)
    } else {
      // Reached only when the type implements neither interface, which fails at bundling time
      // rather than later when the fragment is created.
      throw UnsupportedOperationException(AddressableType::class.java.name +
          " must implement Parcelable or Serializable or must be an Enum.")
    }
    if (Parcelable::class.java.isAssignableFrom(Addressable::class.java)) {
      result.putParcelable("unknownAddressable", this.unknownAddressable as Parcelable)
    } else if (Serializable::class.java.isAssignableFrom(Addressable::class.java)) {
      result.putSerializable("unknownAddressable", this.unknownAddressable as Serializable)
    } else {
      throw UnsupportedOperationException(Addressable::class.java.name +
          " must implement Parcelable or Serializable or must be an Enum.")
    }
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): NewAddressableCreatorFragmentArgs {
      // The app's class loader is set before any read so the Bundle can rebuild app-defined
      // Parcelable or Serializable classes such as Addressable.
      bundle.classLoader = NewAddressableCreatorFragmentArgs::class.java.classLoader
      val __commonName : String?
      if (bundle.containsKey("commonName")) {
        __commonName = bundle.getString("commonName")
        if (__commonName == null) {
          throw IllegalArgumentException("Argument \"commonName\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"commonName\" is missing and does not have an android:defaultValue")
      }
      val __addressableType : AddressableType?
      if (bundle.containsKey("addressableType")) {
        if (Parcelable::class.java.isAssignableFrom(AddressableType::class.java) ||
            Serializable::class.java.isAssignableFrom(AddressableType::class.java)) {
          // The value is cast to the expected type regardless of which interface stored it; a
          // value of another type under this key raises ClassCastException here.
          __addressableType = bundle.get("addressableType") as AddressableType?
        } else {
          throw UnsupportedOperationException(AddressableType::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        if (__addressableType == null) {
          throw IllegalArgumentException("Argument \"addressableType\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"addressableType\" is missing and does not have an android:defaultValue")
      }
      val __unknownAddressable : Addressable?
      if (bundle.containsKey("unknownAddressable")) {
        if (Parcelable::class.java.isAssignableFrom(Addressable::class.java) ||
            Serializable::class.java.isAssignableFrom(Addressable::class.java)) {
          __unknownAddressable = bundle.get("unknownAddressable") as Addressable?
        } else {
          throw UnsupportedOperationException(Addressable::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        if (__unknownAddressable == null) {
          throw IllegalArgumentException("Argument \"unknownAddressable\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"unknownAddressable\" is missing and does not have an android:defaultValue")
      }
      // Reaching this line means all three values passed their presence and null checks, so the
      // non-null constructor parameters are satisfied.
      return NewAddressableCreatorFragmentArgs(__commonName, __addressableType, __unknownAddressable)
    }
  }
}
