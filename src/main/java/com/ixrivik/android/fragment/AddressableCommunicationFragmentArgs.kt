/*
 * Packs the two arguments of the addressable communication screen into a Bundle and rebuilds them
 * from one. toBundle writes each value under a key equal to its property name and picks
 * putParcelable or putSerializable by which interface the type implements; fromBundle reads the
 * same keys back, so the key strings in both methods must stay identical. addressableReference is
 * required in both directions, while communicationInputType falls back to NONE when its key is
 * absent.
 */
package com.ixrivik.android.fragment

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.ixrivik.android.enums.CommunicationInputType
import com.ixrivik.restclient.model.AddressableReference
import java.io.Serializable

data class AddressableCommunicationFragmentArgs(
  val addressableReference: AddressableReference,
  val communicationInputType: CommunicationInputType = CommunicationInputType.NONE
) : NavArgs {
  /**
   * Silences the warning on the as Parcelable and as Serializable casts below; each cast runs only
   * after isAssignableFrom has confirmed the type implements that interface.
   */
  @Suppress("CAST_NEVER_SUCCEEDS")
  fun toBundle(): Bundle {
    val __result = Bundle()
    // Parcelable is checked first, so a type implementing both interfaces is stored with
    // putParcelable.
    if (Parcelable::class.java.isAssignableFrom(AddressableReference::class.java)) {
      __result.putParcelable("addressableReference", this.addressableReference as Parcelable)
    } else if (Serializable::class.java.isAssignableFrom(AddressableReference::class.java)) {
      __result.putSerializable("addressableReference", this.addressableReference as Serializable)
    } else {
      // The reference has no default, so a type that can be stored neither way fails here rather
      // than leaving the required key out.
      throw UnsupportedOperationException(AddressableReference::class.java.name +
          " must implement Parcelable or Serializable or must be an Enum.")
    }
    // Unlike the reference, there is no throwing else branch: if neither check matched, the key
    // would be absent and fromBundle would read NONE.
    if (Parcelable::class.java.isAssignableFrom(CommunicationInputType::class.java)) {
      __result.putParcelable("communicationInputType", this.communicationInputType as Parcelable)
    } else if (Serializable::class.java.isAssignableFrom(CommunicationInputType::class.java)) {
      __result.putSerializable("communicationInputType", this.communicationInputType as Serializable)
    }
    return __result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): AddressableCommunicationFragmentArgs {
      // Sets the class loader before any read so stored values of the app's own classes can be
      // unmarshalled.
      bundle.classLoader = AddressableCommunicationFragmentArgs::class.java.classLoader
      val __addressableReference : AddressableReference?
      if (bundle.containsKey("addressableReference")) {
        if (Parcelable::class.java.isAssignableFrom(AddressableReference::class.java) ||
            Serializable::class.java.isAssignableFrom(AddressableReference::class.java)) {
          // bundle.get returns the stored object whichever way it was put, so one cast covers both
          // forms that toBundle may write.
          __addressableReference = bundle.get("addressableReference") as AddressableReference?
        } else {
          throw UnsupportedOperationException(AddressableReference::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        // A key that is present but holds null is rejected separately from a missing key, because
        // the property type is non-null.
        if (__addressableReference == null) {
          throw IllegalArgumentException("Argument \"addressableReference\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"addressableReference\" is missing and does not have an android:defaultValue")
      }
      val __communicationInputType : CommunicationInputType?
      if (bundle.containsKey("communicationInputType")) {
        if (Parcelable::class.java.isAssignableFrom(CommunicationInputType::class.java) ||
            Serializable::class.java.isAssignableFrom(CommunicationInputType::class.java)) {
          __communicationInputType = bundle.get("communicationInputType") as CommunicationInputType?
        } else {
          throw UnsupportedOperationException(CommunicationInputType::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        if (__communicationInputType == null) {
          throw IllegalArgumentException("Argument \"communicationInputType\" is marked as non-null but was passed a null value.")
        }
      } else {
        // A missing key yields NONE, the same default as the constructor; a present key holding
        // null still throws above.
        __communicationInputType = CommunicationInputType.NONE
      }
      return AddressableCommunicationFragmentArgs(__addressableReference,
          __communicationInputType)
    }
  }
}
