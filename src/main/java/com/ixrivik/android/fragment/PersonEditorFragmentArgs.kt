/*
 * Carries the required Person argument for PersonEditorFragment in a Bundle under the key
 * "person". toBundle stores it as Parcelable or as Serializable, depending on which interface
 * Person implements. fromBundle reads it back and throws when the key is missing or its value is
 * null.
 */
package com.ixrivik.android.fragment

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.ixrivik.restclient.model.Person
import java.io.Serializable

data class PersonEditorFragmentArgs(
  val person: Person
) : NavArgs {
  @Suppress("CAST_NEVER_SUCCEEDS")
  fun toBundle(): Bundle {
    val result = Bundle()
    // Parcelable is checked first, so a Person implementing both interfaces is stored as
    // Parcelable. One implementing neither makes the call throw UnsupportedOperationException.
    if (Parcelable::class.java.isAssignableFrom(Person::class.java)) {
      result.putParcelable("person", this.person as Parcelable)
    } else if (Serializable::class.java.isAssignableFrom(Person::class.java)) {
      result.putSerializable("person", this.person as Serializable)
    } else {
      throw UnsupportedOperationException(Person::class.java.name +
          " must implement Parcelable or Serializable or must be an Enum.")
    }
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): PersonEditorFragmentArgs {
      // The class loader is set before get so the bundle can resolve the Person class when it
      // unparcels the value.
      bundle.setClassLoader(PersonEditorFragmentArgs::class.java.classLoader)
      val __person : Person?
      if (bundle.containsKey("person")) {
        if (Parcelable::class.java.isAssignableFrom(Person::class.java) ||
            Serializable::class.java.isAssignableFrom(Person::class.java)) {
          __person = bundle.get("person") as Person?
        } else {
          throw UnsupportedOperationException(Person::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        // A present key with a null value is rejected here, just as a missing key is rejected
        // below.
        if (__person == null) {
          throw IllegalArgumentException("Argument \"person\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"person\" is missing and does not have an android:defaultValue")
      }
      return PersonEditorFragmentArgs(__person)
    }
  }
}
