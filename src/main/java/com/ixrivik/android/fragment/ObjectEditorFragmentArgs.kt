/*
 * Stores one required X1Object argument in a Bundle and reads it back, choosing Parcelable or
 * Serializable storage by checking the class at runtime. toBundle and fromBundle use the same key
 * "x1object", so a Bundle built by one can be read by the other, and a missing or null value makes
 * fromBundle throw IllegalArgumentException.
 */
package com.ixrivik.android.fragment

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.ixrivik.restclient.model.X1Object
import java.io.Serializable

data class ObjectEditorFragmentArgs(
    val x1object: X1Object
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        // The check is on the declared class rather than the instance, so every call takes the
        // same branch, and Parcelable wins if the class implements both.
        if (Parcelable::class.java.isAssignableFrom(X1Object::class.java)) {
            result.putParcelable("x1object", this.x1object as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(X1Object::class.java)) {
            result.putSerializable("x1object", this.x1object as Serializable)
        } else {
            throw UnsupportedOperationException(X1Object::class.java.name +
                    " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): ObjectEditorFragmentArgs {
            // Setting the class loader before reading lets the Bundle find the app's own classes
            // when it rebuilds the stored value.
            bundle.classLoader = ObjectEditorFragmentArgs::class.java.classLoader
            val __x1object : X1Object?
            if (bundle.containsKey("x1object")) {
                if (Parcelable::class.java.isAssignableFrom(X1Object::class.java) || Serializable::class.java.isAssignableFrom(X1Object::class.java)) {
                    // The cast allows null, so the check below turns a stored null into an error
                    // instead of building args with a null in a non-null field.
                    __x1object = bundle.get("x1object") as X1Object?
                } else {
                    throw UnsupportedOperationException(X1Object::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
                if (__x1object == null) {
                    throw IllegalArgumentException("Argument \"x1object\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"x1object\" is missing and does not have an android:defaultValue")
            }
            return ObjectEditorFragmentArgs(__x1object)
        }
    }
}
