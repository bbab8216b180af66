/*
 * The choice is passed on as a bare int index.
 */
package com.ixrivik.android.interfaces

/**
 * Receives which button (or line) of a choice dialog was chosen.
 */
interface TransferLineCallback {
    fun onValueChosen(which: Int)
}
