/*
 * Holds the search screen's single navigation argument, an IxrivikSearchType that defaults to
 * PHONE. toBundle writes it under the key "ixrivikSearchType" and fromBundle reads the same key
 * back, so the two must keep that key string in step.
 */
package com.ixrivik.android.fragment

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.ixrivik.android.enums.IxrivikSearchType
import java.io.Serializable

data class SearchFragmentArgs(
    val ixrivikSearchType: IxrivikSearchType = IxrivikSearchType.PHONE
) : NavArgs {
    @Suppress("CAST_NEVER_SUCCEEDS")
    fun toBundle(): Bundle {
        val result = Bundle()
        // The type check picks whichever Bundle form IxrivikSearchType supports; if it supports
        // neither, the bundle is returned empty and reading it back yields PHONE.
        if (Parcelable::class.java.isAssignableFrom(IxrivikSearchType::class.java)) {
            result.putParcelable("ixrivikSearchType", this.ixrivikSearchType as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(IxrivikSearchType::class.java)) {
            result.putSerializable("ixrivikSearchType", this.ixrivikSearchType as Serializable)
        }
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): SearchFragmentArgs {
            // Setting the class loader lets a parcelable value be unmarshalled with this app's
            // classes.
            bundle.classLoader = SearchFragmentArgs::class.java.classLoader
            val __ixrivikSearchType : IxrivikSearchType?
            if (bundle.containsKey("ixrivikSearchType")) {
                if (Parcelable::class.java.isAssignableFrom(IxrivikSearchType::class.java) ||
                        Serializable::class.java.isAssignableFrom(IxrivikSearchType::class.java)) {
                    __ixrivikSearchType = bundle.get("ixrivikSearchType") as IxrivikSearchType?
                    if (__ixrivikSearchType == null) {
                        throw IllegalArgumentException("Argument \"ixrivikSearchType\" is marked as non-null but was passed a null value.")
                    }
                } else {
                    // This branch is reached only when the type supports neither Parcelable nor
                    // Serializable, the same case in which toBundle writes nothing.
                    throw UnsupportedOperationException(IxrivikSearchType::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
            } else {
                __ixrivikSearchType = IxrivikSearchType.PHONE
            }
            // A bundle produced by toBundle round-trips to an equal SearchFragmentArgs, since it
            // is a data class compared by its single property.
            return SearchFragmentArgs(__ixrivikSearchType)
        }
    }
}
