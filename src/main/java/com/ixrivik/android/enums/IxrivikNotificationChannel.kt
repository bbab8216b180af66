package com.ixrivik.android.enums

import android.annotation.TargetApi
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.annotation.StringRes
import com.bosphere.filelogger.FL
import com.ixrivik.android.R
import com.ixrivik.android.util.Flags
import com.ixrivik.android.util.Res
import com.ixrivik.android.util.media.VibrationController
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Each entry becomes one notification channel on Android O and later. Vibration, badge and light
 * default to on, and RUNNING_CALLS and SILENT turn all three off.
 */
enum class IxrivikNotificationChannel(
        @StringRes
        private val nameResId: Int,
        @StringRes
        private val descriptionResId: Int,
        private val shouldVibrate: Boolean = true,
        private val showBadge: Boolean = true,
        private val showEnableLight: Boolean = true) : KoinComponent {

    CHAT(R.string.notification_channel_name_chat, R.string.notification_channel_description_chat),
    PHONE_CALL(R.string.notification_channel_name_phone_call, R.string.notification_channel_description_phone_call),
    /**
     * Low importance keeps the running-call notification quiet while a call is in progress.
     */
    RUNNING_CALLS(R.string.running_call_dialog, R.string.notification_channel_description_running_calls, false, false, false),
    SILENT(R.string.notification_channel_name_silent, R.string.notification_channel_description_silent, false, false, false);

    val res: Res by inject()

    private val CHANNEL_ID_PREFIX = "NOTIFICATIONS."

    /**
     * Returns the ID of this Channel.
     *
     * @return the ID of this Channel.
     */
    val id: String
        get() {
            // The id is built from the constant name, so renaming an entry gives a new channel id
            // and the old channel stays registered under the old one.
            return CHANNEL_ID_PREFIX + this.name
        }

    val nameChannel: String
        get() = res.getString(nameResId)

    val description: String
        get() = res.getString(descriptionResId)

    /**
     * Returns the importance of this Channel.
     *
     * @return the importance of this Channel.
     */
    val importance: Int
        @TargetApi(Build.VERSION_CODES.N)
        get() {
            return when (this) {
                RUNNING_CALLS -> NotificationManager.IMPORTANCE_LOW
                // On a Chromebook, chat and call channels get high importance; elsewhere they use
                // default importance.
                CHAT, PHONE_CALL -> if (Flags.isChromeBook) {
                    NotificationManager.IMPORTANCE_HIGH
                } else {
                    NotificationManager.IMPORTANCE_DEFAULT
                }
                else -> NotificationManager.IMPORTANCE_DEFAULT
            }
        }

    private val NOTIFICATION_VIBRATION_PATTERN = arrayOf(
            VibrationController.VibrationDuration.SHORT,
            VibrationController.VibrationDuration.SHORT_PAUSE,
            VibrationController.VibrationDuration.SHORT
    )

    /**
     * Returns whether or not this Channel the Notifications vibrate.
     *
     * @return whether or not this Channel the Notifications vibrate.
     */
    fun shouldVibrate(): Boolean {
        return shouldVibrate
    }

    /**
     * Returns whether or not this Channel potentially shows the badge on app launchers that support them.
     *
     * @return whether or not this Channel potentially shows the badge on app launchers that support them.
     */
    fun showBadge(): Boolean {
        return showBadge
    }

    /**
     * Returns whether the LED light shows for this Channel's notifications.
     *
     * @return whether the LED light shows for this Channel's notifications.
     */
    fun shouldEnableLight(): Boolean {
        return showEnableLight
    }

    @TargetApi(Build.VERSION_CODES.O)
    fun create(context: Context, notificationManager: NotificationManager): String {
        val channelID: String
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelID = id
            FL.d("Ixrivik", "Ixrivik Notif Channel create notif channel")
            val notificationChannel = NotificationChannel(
                    channelID,
                    nameChannel,
                    importance
            )
            notificationChannel.description = description
            notificationChannel.enableLights(shouldEnableLight())
            notificationChannel.lightColor = context.getColor(R.color.ixrivikBlue)
            notificationChannel.enableVibration(shouldVibrate())
            // The pattern is short, pause, short, and is set on every channel even when vibration
            // is off.
            notificationChannel.vibrationPattern = VibrationController.getPattern(*NOTIFICATION_VIBRATION_PATTERN)
            notificationChannel.setShowBadge(showBadge())
            // Only the SILENT entry uses this name resource, so only that channel has its sound
            // removed.
            if (nameResId == R.string.notification_channel_name_silent) {
                notificationChannel.setSound(null, null)
            }

            // Creating a channel that already exists under the same id only updates it, so calling
            // this again does no harm.
            notificationManager.createNotificationChannel(notificationChannel)

        } else {
            // Before Android O there are no channels, so callers get this fixed id and nothing is
            // registered.
            channelID = "default"
            FL.d("Ixrivik", "Ixrivik Notif Channel create notif channel: Default")
        }
        return channelID
    }
}
