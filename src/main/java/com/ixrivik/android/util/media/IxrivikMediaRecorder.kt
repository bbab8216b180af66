/*
 * Abstract base for audio recorders. It holds the context, a callback, a MediaRecorder created at
 * construction, a recording-time counter, a playing flag and an injected permission requester.
 * Subclasses supply the file and the permission state, and override the empty settings, start,
 * stop and send hooks.
 */
package com.ixrivik.android.util.media

import android.content.Context
import android.media.AudioManager
import android.media.MediaRecorder
import android.media.ToneGenerator
import com.ixrivik.android.interfaces.IAudioRecorder
import com.ixrivik.android.util.PermissionRequester
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

abstract class IxrivikMediaRecorder(
    var context: Context,
    var callback: IAudioRecorder
) : KoinComponent {

    abstract var file: File

    var timeRecording: Long = 0

    var isPlaying = AtomicBoolean(false)

    val permissionRequester: PermissionRequester by inject<PermissionRequester>()

    /**
     * The tone generator is null when its constructor throws, so callers must allow for a missing
     * tone; 100 is the top of the generator's 0–100 volume scale.
     */
    var toneGenerator = try {
        ToneGenerator(AudioManager.STREAM_MUSIC, 100)
    } catch (e: Exception) {
        null
    }

    abstract var hasPermissions: Boolean

    var mediaRecorder = MediaRecorder()

    open fun setMediaRecorderSettings() {}

    open fun startRecording(){

    }

    open fun stopRecording(){

    }

    open fun sendRecording(){

    }

}
