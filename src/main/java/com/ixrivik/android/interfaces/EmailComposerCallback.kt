/*
 * Reports one of three email composer outcomes: sent, send error or cancelled.
 */
package com.ixrivik.android.interfaces

interface EmailComposerCallback {
    fun emailSent()

    fun emailSendError()

    fun emailCancelled()
}
