/*
 * Raises an alarm when a remote message arrives, and stops it when the broadcast receiver calls
 * back. startAlarm plays the alarm sound, sets the alarm stream volume, starts a repeating
 * vibration, builds and checks the message, then opens the alarm screen and registers this object
 * as the stop listener. stopAlarm undoes the sound, volume and vibration in turn. A flag in the
 * companion object is shared by every instance, so only one alarm runs at a time. The context is
 * kept only after startAlarm has been called, and the message and notification steps read it.
 */
package com.ixrivik.android.util.media

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.google.gson.JsonParseException
import com.ixrivik.android.R
import com.ixrivik.android.activity.AlarmMessageActivity
import com.ixrivik.android.broadcastreceivers.BroadcastReceiverIxrivik
import com.ixrivik.android.dialer.CallAudioHandler
import com.ixrivik.android.model.AlarmMessage
import com.ixrivik.android.util.Flags
import com.ixrivik.android.util.IxrivikNotifications
import com.ixrivik.android.util.logging.ExceptionHandler
import com.ixrivik.android.validation.AlarmMessageValidator
import com.ixrivik.restclient.validation.ValidationException
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Handles Ixrivik alarm notifications
 */
class AlarmHandler : KoinComponent, BroadcastReceiverIxrivik.StopAlarmListener {
    /**
     * Null until startAlarm stores the caller's context; getAlarmMessage asserts it is non-null
     * and the delayed notification check tests it first.
     */
    var context: Context? = null

    val ixrivikNotifications by inject<IxrivikNotifications>()
    val volumeController by inject<VolumeController>()
    val vibrationController by inject<VibrationController>()
    val callAudioHandler by inject<CallAudioHandler>()

    /**
     * Eighteen steps: three short pulses, a long pause, three long pulses, a long pause, three
     * short pulses and a long pause. startAlarm turns on repeat, so the pattern loops until
     * stopVibration is called.
     */
    val VIBRATION_PATTERN = arrayOf(
        VibrationController.VibrationDuration.SHORT,
        VibrationController.VibrationDuration.SHORT_PAUSE,
        VibrationController.VibrationDuration.SHORT,
        VibrationController.VibrationDuration.SHORT_PAUSE,
        VibrationController.VibrationDuration.SHORT,
        VibrationController.VibrationDuration.LONG_PAUSE,
        VibrationController.VibrationDuration.LONG,
        VibrationController.VibrationDuration.SHORT_PAUSE,
        VibrationController.VibrationDuration.LONG,
        VibrationController.VibrationDuration.SHORT_PAUSE,
        VibrationController.VibrationDuration.LONG,
        VibrationController.VibrationDuration.LONG_PAUSE,
        VibrationController.VibrationDuration.SHORT,
        VibrationController.VibrationDuration.SHORT_PAUSE,
        VibrationController.VibrationDuration.SHORT,
        VibrationController.VibrationDuration.SHORT_PAUSE,
        VibrationController.VibrationDuration.SHORT,
        VibrationController.VibrationDuration.LONG_PAUSE,
    )
    val ALARM_RES_ID = R.raw.alarm

    fun startAlarm(
        context: Context,
        remoteMessageData: Bundle?
    ) {
        // A second call while an alarm is running does nothing at all, including showing the
        // activity, until stopAlarm clears the flag.
        if (!isAlarmRunning) {
            isAlarmRunning = true
            // Must be stored before getAlarmMessage and startAlarmActivity, which both read the
            // field.
            this.context = context
            callAudioHandler.playAlarmSound()
            volumeController.setVolumePercent(AudioManager.STREAM_ALARM, 40)
            vibrationController.setRepeat(true)
            vibrationController.forceVibrateWithPattern(*VIBRATION_PATTERN)
            val alarmMessage = getAlarmMessage(remoteMessageData)
            startAlarmActivity(alarmMessage)
            BroadcastReceiverIxrivik.setStopAlarmListener(this)
        }
    }

    /**
     * A malformed payload (JsonParseException) or one the validator rejects is reported and
     * replaced by a message built from an empty Bundle, so an alarm screen still opens. Any other
     * exception reaches startAlarm after the sound and vibration have already started.
     */
    private fun getAlarmMessage(remoteMessageData: Bundle?): AlarmMessage {
        return try {
            val message = AlarmMessage(context!!, remoteMessageData)
            AlarmMessageValidator().validate(message)
            message
        } catch (e: JsonParseException) {
            ExceptionHandler().logAndReport(e)
            AlarmMessage(context!!, Bundle())
        } catch (e: ValidationException) {
            ExceptionHandler().logAndReport(e)
            AlarmMessage(context!!, Bundle())
        }
    }

    private fun startAlarmActivity(alarmMessage: AlarmMessage) {
        if (context != null) {
            val i = Intent(context, AlarmMessageActivity::class.java)
            i.putExtra(Flags.ALARM_MESSAGE, alarmMessage)
            // NEW_TASK is required when starting an activity from a context that is not an
            // Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            context?.startActivity(i)
        }

        // After a short delay, show a notification when the app is not in the foreground
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Runs on the main thread 300 ms after the launch attempt. If the app is still not in
            // the foreground by then, the alarm is also shown as a notification.
            Handler(Looper.getMainLooper()).postDelayed({
                if (!Flags.inForeground && context != null) {
                    ixrivikNotifications.showAlarmNotification(alarmMessage, context!!)
                }
            }, 300)
        }
    }

    /**
     * Does nothing unless an alarm is running. It does not remove the listener that startAlarm
     * registered.
     */
    override fun stopAlarm() {
        if (isAlarmRunning) {
            callAudioHandler.stopAlarmSound()
            volumeController.resetVolume()
            vibrationController.stopVibration()
            isAlarmRunning = false
        }
    }

    companion object {
        /**
         * Kept in the companion, so it is shared by all AlarmHandler instances rather than held
         * per object.
         */
        private var isAlarmRunning = false
    }
}
