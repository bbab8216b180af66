/*
 * Implementers get no call details, only the start and finish signals.
 */
package com.ixrivik.android.interfaces

/**
 * Told when an api call starts and when it has finished, e.g. to show a progress indicator.
 */
interface ApiCallProgressListener {
    fun onApiCallInProgress()

    fun onApiCallFinished()
}
