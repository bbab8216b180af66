/*
 * Drives the sounds and vibration around calls: vibration and a ringtone for incoming calls, a
 * dialing tone for outgoing ones, a looping alarm sound, and a tone when a call ends. Before
 * ringing or vibrating, it checks the ringer mode and the notification interruption filter.
 * Whether any GSM or SIP call is already active decides the vibration pattern and whether the
 * ringtone plays at all. Incoming ringing and the alarm share one Ringtone reference, so
 * checkToDisableRingTone stops whichever of the two is playing.
 */
package com.ixrivik.android.dialer

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bosphere.filelogger.FL
import com.ixrivik.android.preferences.IxrivikPreferences
import com.ixrivik.android.sip.OngoingCallToneGenerator
import com.ixrivik.android.sip.OutgoingCallToneGenerator
import com.ixrivik.android.sip.SIPManager
import com.ixrivik.android.sip.State
import com.ixrivik.android.util.Flags
import com.ixrivik.android.util.logging.Log

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class CallAudioHandler(private val context: Context) : KoinComponent {

    private val TAG = "CallAudioHandler"

    val prefs: IxrivikPreferences by inject()
    val callManager: CallManager by inject()
    private val outgoingCallToneGenerator: OutgoingCallToneGenerator = OutgoingCallToneGenerator()

    private val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    /**
     * Holds the Ringtone last created by playIncomingRinging or playAlarmSound, and stays null
     * until one of them runs.
     */
    private var defaultRingtone: Ringtone? = null

    fun startVibrating() {
        FL.i(TAG, "startVibrating()::")

        if (shouldVibrate()) {
            // Timings in milliseconds (wait, vibrate, pause), repeated from index 0: with a call
            // already active, a 600 ms buzz then a 5000 ms pause; with no active call, 1100 ms on
            // and 1100 ms off.
            var pattern = longArrayOf(0, 600, 5000)
            if (noActiveCalls()) pattern = longArrayOf(0, 1100, 1100)
            // API 26 and above use VibrationEffect, while older levels use the long-array overload
            // with the same repeat index.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0))
            else
                vibrator.vibrate(pattern, 0)
        }
    }

    fun stopVibrating() {
        FL.i(TAG, "stopVibrating()::")
        vibrator.cancel()
    }

    fun playOutgoingDialing() {
        Log.d(TAG, "playOutgoingDialing()::")
        // Tone generator failures are only logged, so the caller's call flow carries on.
        try {
            outgoingCallToneGenerator.start()
        } catch (e: Exception) {
            Log.e(TAG, "playOutgoingDialing()::Failed: ${e.message}")
        }
    }

    fun stopOutgoingDialing() {
        Log.d(TAG, "stopOutgoingDialing()::")
        try {
            outgoingCallToneGenerator.stop()
        } catch (e: Exception) {
            Log.e(TAG, "stopOutgoingDialing()::Failed: ${e.message}")
        }
    }

    fun playIncomingRinging() {
        // Plays only in normal ringer mode with DND off and no GSM or SIP call active; vibration
        // is decided separately in startVibrating.
        if (shouldRing() && noActiveCalls()) {
            // ChromeBooks always use the bundled raw/ringing resource; elsewhere the system
            // default ringtone is used, falling back to the bundled resource if the lookup throws.
            val uri = if (Flags.isChromeBook)
                Uri.parse("android.resource://" + context.packageName + "/raw/ringing")
            else {
                try {
                    RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE)
                } catch (e: Exception) {
                    Uri.parse("android.resource://" + context.packageName + "/raw/ringing")
                }
            }

            // A ringtone that is already playing is left alone, so repeated calls do not restart
            // or stack the sound.
            if (defaultRingtone?.isPlaying != true) {
                defaultRingtone = RingtoneManager.getRingtone(context, uri)

                defaultRingtone?.let {
                    // Looping can only be set from API 28, so on older levels the tone plays once.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                        it.isLooping = true
                    try {
                        it.audioAttributes = AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
                        it.play()
                    } catch (e: Exception) {
                        FL.e(TAG, "playIncomingRinging()::Failed: ${e.message}")
                    }
                }
            }
        }
    }

    fun stopIncomingRinging() {
        try {
            // Keep ringing while another incoming session is still ringing
            val manager = SIPManager.instance
            if (manager != null) {
                for (session in manager.sessions) {
                    // Only incoming sessions in the RINGING state keep the sound going; a null
                    // SIPManager instance skips this check.
                    if (!session.isOutgoing && session.stateMachine.state == State.RINGING)
                        return
                }
            }

            checkToDisableRingTone()

            // Sent only when the early return above did not fire, after the ringtone has been
            // stopped.
            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(Flags.STOP_CALLING_SIP))
        } catch (e: Exception) {
            FL.e(TAG, "stopIncomingRinging()::Failed to stop: ${e.message}")
        }
    }

    fun playAlarmSound() {
        val uri = Uri.parse("android.resource://" + context.packageName + "/raw/alarm")

        // Shares defaultRingtone with incoming ringing, so any sound still playing is stopped
        // before the alarm replaces the reference.
        checkToDisableRingTone()
        // Uses the same ringtone usage and looping setup as incoming ringing, but with the bundled
        // raw/alarm resource.
        defaultRingtone = RingtoneManager.getRingtone(context, uri)

        defaultRingtone?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                it.isLooping = true
            try {
                it.audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
                it.play()
            } catch (e: Exception) {
                FL.e(TAG, "playIncomingRinging()::Failed: ${e.message}")
            }
        }
    }

    fun stopAlarmSound() {
        try {
            // Stops the shared ringtone, so this also silences incoming ringing if that is what is
            // playing.
            checkToDisableRingTone()
        } catch (e: Exception) {
            FL.e(TAG, "stopIncomingRinging()::Failed to stop: ${e.message}")
        }
    }

    fun stopRingingOnCallEnded() {
        // If another incoming session is still ringing, this returns early and the ringtone keeps
        // playing, while the dial tone still stops and the end tone still plays.
        stopIncomingRinging()
        stopOutgoingDialing()
        playCallEndedTone()
    }

    fun checkToDisableRingTone() {
        // Does nothing when the reference is null or not playing.
        if (defaultRingtone?.isPlaying == true)
            defaultRingtone?.stop()
    }

    /**
     * Silences only the shared ringtone; vibration continues until stopVibrating is called.
     */
    fun onKeyVolumeDown() {
        checkToDisableRingTone()
    }

    private fun playCallEndedTone() {
        // A new generator is created for each call-ended tone.
        OngoingCallToneGenerator().playCallEndedTone()
    }

    private fun shouldVibrate(): Boolean {
        // Vibration is allowed in normal and vibrate ringer modes, but not in silent mode or while
        // DND filters interruptions.
        return !((context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).ringerMode == AudioManager.RINGER_MODE_SILENT || isDndActive())
    }

    private fun shouldRing(): Boolean {
        return (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).ringerMode == AudioManager.RINGER_MODE_NORMAL && !isDndActive()
    }

    private fun isDndActive(): Boolean {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Any filter other than INTERRUPTION_FILTER_ALL counts as DND, including priority-only,
        // alarms-only and none.
        return notificationManager.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL
    }

    private fun noActiveCalls(): Boolean {
        Log.w(TAG, "noActiveCalls()::CallManager - ${callManager.numberOfJustActiveGSMCalls()}, SIPManager - ${SIPManager.instance?.sessionCountActive}")
        // The elvis operator binds tighter than ==, so this reads as (count ?: 0) == 0, and a
        // missing SIPManager instance counts as zero SIP calls.
        return callManager.numberOfJustActiveGSMCalls() == 0 && SIPManager.instance?.sessionCountActive ?: 0 == 0
    }

}
