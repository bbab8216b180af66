/*
 * Records microphone audio to one fixed 3GP file and reports the result through the IAudioRecorder
 * callback. startRecording checks permissions, then uses an atomic compare-and-set on isPlaying so
 * that only one recording starts. It sets up the recorder and starts it. stopRecording flips the
 * same flag back, stops and resets the recorder and hands the file to onFinished, or reports an
 * error. A short tone plays on both start and stop.
 */
package com.ixrivik.android.util.media

import android.Manifest
import android.content.Context
import android.media.MediaRecorder
import android.media.ToneGenerator
import android.os.Build
import com.bosphere.filelogger.FL
import com.ixrivik.android.interfaces.IAudioRecorder
import com.ixrivik.android.util.Flags
import com.ixrivik.android.util.storage.LogFile
import java.io.File

/**
 * This class handles audio permissions, starting and stopping of audio recordings
 */
class AudioRecorder(context: Context, callback: IAudioRecorder) :
    IxrivikMediaRecorder(context, callback) {

    private val TAG = "AudioRecorder"

    /**
     * Resolved again through LogFile on each read; values assigned to it are discarded.
     */
    override var file: File
        get() = LogFile.getFileByPath(context, "/ixrivik/audio_recording.3gp")
        set(value) {}

    override var hasPermissions: Boolean
        // Only the public Downloads folder used on a Chromebook needs the storage permission; the
        // app's own external files folder needs none.
        get() = (!Flags.isChromeBook || permissionRequester.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) &&
                permissionRequester.isPermissionGranted(Manifest.permission.RECORD_AUDIO)
        set(value) {}


    override fun startRecording() {
        if (hasPermissions) {
            // Thread-safe boolean check
            if (this.isPlaying.compareAndSet(false, true)) {
                // Start time read by stopRecording to judge how long a failed recording ran.
                timeRecording = System.currentTimeMillis()
                toneGenerator?.startTone(44, 150)

                FL.i(TAG, "AudioRecorder has permission. Start recording")
                this.setMediaRecorderSettings()

                try {
                    this.mediaRecorder.prepare()
                    this.mediaRecorder.start()
                } catch (e: Exception) {
                    FL.e(TAG, "AudioRecorder Error trying to record: " + e.message)
                    // On a prepare or start failure, isPlaying stays true, so the next
                    // startRecording call is skipped until stopRecording has run.
                    this.callback.onError(e, true)
                }
            }
        } else {
            FL.i(TAG, "AudioRecorder has no permission")
        }
    }

    override fun stopRecording() {
        FL.i(TAG, "AudioRecorder stop recording " + this.isPlaying)
        if (this.isPlaying.compareAndSet(true, false)) {
            try {
                this.mediaRecorder.stop()
                this.mediaRecorder.reset()
                this.callback.onFinished(file)
            } catch (e: Exception) {
                this.mediaRecorder.reset()
                FL.e(TAG, "AudioRecorder Error trying to stop record: " + e.message)
                // The second argument is true only if more than 1000 ms have passed since the
                // start. For example, a stop failing 400 ms in passes false.
                this.callback.onError(e, System.currentTimeMillis() - timeRecording > 1000)
            }
        }
        // Plays whether or not a recording was active, so a stop call without a running recording
        // still beeps.
        toneGenerator?.startTone(44, 150)

    }

    override fun setMediaRecorderSettings() {
        super.setMediaRecorderSettings()
        // MediaRecorder requires the source to be set before the output format, and the format
        // before the encoder.
        this.mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        this.mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
        this.mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        // The setOutputFile(File) overload exists only from API 26, so older versions get the
        // absolute path string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.mediaRecorder.setOutputFile(file)
        } else {
            this.mediaRecorder.setOutputFile(this.file.absolutePath)
        }
    }
}
