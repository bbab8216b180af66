/*
 * The pick arrives as an IxrivikObjectReference rather than the object it points to.
 */
package com.ixrivik.android.interfaces

import com.ixrivik.android.model.IxrivikObjectReference

/**
 * Receives the object reference a user picked in a search dialog.
 */
interface CallbackSearchObjectReference {
    fun onObjectReferenceSelected(ixrivikObjectReference: IxrivikObjectReference)
}
