/*
 * Carries the one required Organisation argument for the organisation editor and converts it to
 * and from a Bundle. toBundle stores the value under the key "organisation", and fromBundle reads
 * that same key back to rebuild the args. Both directions decide how to handle the value by
 * checking whether Organisation implements Parcelable or Serializable.
 */
package com.ixrivik.android.fragment

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.ixrivik.restclient.model.Organisation
import java.io.Serializable
import kotlin.jvm.JvmStatic

/**
 * As a data class, two instances are equal when their organisation values are equal.
 */
data class OrganisationEditorFragmentArgs(
    val organisation: Organisation
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        // Parcelable is checked first, so a type that implements both interfaces is stored as a
        // Parcelable.
        if (Parcelable::class.java.isAssignableFrom(Organisation::class.java)) {
            result.putParcelable("organisation", this.organisation as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(Organisation::class.java)) {
            result.putSerializable("organisation", this.organisation as Serializable)
        } else {
            // Thrown when Organisation implements neither interface, so nothing can be stored.
            throw UnsupportedOperationException(Organisation::class.java.name +
                    " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): OrganisationEditorFragmentArgs {
            // The class loader is set so that the Organisation class stored in the bundle can be
            // resolved when the value is read.
            bundle.classLoader = OrganisationEditorFragmentArgs::class.java.classLoader
            val __organisation : Organisation?
            if (bundle.containsKey("organisation")) {
                if (Parcelable::class.java.isAssignableFrom(Organisation::class.java) ||
                    Serializable::class.java.isAssignableFrom(Organisation::class.java)) {
                    // bundle.get returns the value whether it was stored as a Parcelable or as a
                    // Serializable, so one read covers both paths in toBundle.
                    __organisation = bundle.get("organisation") as Organisation?
                } else {
                    throw UnsupportedOperationException(Organisation::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
                // A key that is present but holds null is rejected here. A key that is missing is
                // rejected by the else branch below.
                if (__organisation == null) {
                    throw IllegalArgumentException("Argument \"organisation\" is marked as non-null " +
                            "but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"organisation\" is missing and " +
                        "does not have an android:defaultValue")
            }
            return OrganisationEditorFragmentArgs(__organisation)
        }
    }
}
