/*
 * Receives the recorded File on success, or the exception together with a flag on failure.
 */
package com.ixrivik.android.interfaces

import java.io.File

/**
 * Result of an audio recording.
 */
interface IAudioRecorder {
    fun onFinished(file: File)

    /**
     * @param showError whether the user should be told about the error.
     */
    fun onError(e: Exception, showError: Boolean)
}
