/*
 * The value is a plain String; richer data has to be encoded in it.
 */
package com.ixrivik.android.interfaces

/**
 * Hands a value from an activity (or dialog) to the fragment that asked for it.
 */
interface ActivityToFragmentCommunicationCallback {
    fun sendData(value: String)
}
