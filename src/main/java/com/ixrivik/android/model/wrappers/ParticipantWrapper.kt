/*
 * Base wrapper exposing a participant's common name from its reference; construction overwrites an
 * incomplete reference's name with the localized unknown string, mutating the shared reference.
 */
package com.ixrivik.android.model.wrappers

import android.content.Context
import com.ixrivik.android.R
import com.ixrivik.restclient.model.AddressableReference

open class ParticipantWrapper protected constructor(
    private val context: Context,
    val addressableReference: AddressableReference
) {

    val commonName: String
        get() = addressableReference.commonName

    init {
        if (addressableReference.isIncompleteAddressable) {
            addressableReference.commonName = context.getString(R.string.unknown)
        }
    }
}
