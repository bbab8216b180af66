/*
 * Posts and cancels the app's system notifications. Chat, missed-call and voicemail alerts all
 * follow one path: they stop under Do Not Disturb, derive a NotificationId, build a launcher
 * PendingIntent with extras, and switch to the silent channel while any call is active. Each then
 * increments a stored per-id count, builds with the framework builder on API 26+ or the compat
 * builder below, posts, and may play the Chromebook sound. Ongoing GSM, incoming SIP and alarm
 * notifications create their own channels and use fixed tag/id pairs, which the matching remove
 * methods cancel. Counts in NotificationPrefs are shared state: each remove method clears the
 * count so the next alert starts again at 1.
 */
package com.ixrivik.android.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.view.View
import android.widget.RemoteViews

import androidx.annotation.StringRes
import androidx.core.app.JobIntentService
import androidx.core.app.NotificationCompat

import com.bosphere.filelogger.FL
import com.ixrivik.android.R
import com.ixrivik.android.activity.IncomingCallActivity
import com.ixrivik.android.activity.InitializationActivity
import com.ixrivik.android.broadcastreceivers.BroadcastReceiverAction
import com.ixrivik.android.dialer.CallManager
import com.ixrivik.android.enums.IxrivikNotificationChannel
import com.ixrivik.android.model.AlarmMessage
import com.ixrivik.android.model.PushedPhoneCallAddressable
import com.ixrivik.android.model.notification.ChatNotification
import com.ixrivik.android.model.notification.NotificationId
import com.ixrivik.android.preferences.NotificationPrefs
import com.ixrivik.android.sip.SIPManager
import com.ixrivik.android.timer.IxrivikContactResetTimer
import com.ixrivik.android.util.communication.RunningCallsMonitor
import com.ixrivik.android.util.communication.IxrivikContactManager
import com.ixrivik.android.util.data.Me
import com.ixrivik.android.util.logging.Log
import com.ixrivik.android.util.systemservicewrappers.TelephonyManagerWrapper
import com.ixrivik.android.view.util.RunningCallViewUtil
import com.ixrivik.restclient.model.AddressableReference
import com.ixrivik.restclient.model.Caller
import com.ixrivik.restclient.model.XCCChatSession

import java.io.Serializable

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Needs a Context to reach the notification, audio and power services. Every collaborator below is
 * resolved through Koin on first access, not at construction.
 */
class IxrivikNotifications(private val context: Context) : KoinComponent {

    /**
     * Supplies the own oid, used to skip own chats, and the Do Not Disturb flag read by
     * isSilentMode.
     */
    val me: Me by inject()
    val callManager: CallManager by inject()
    /**
     * Holds the per-notification counters: incremented on each show and cleared by the remove
     * methods.
     */
    val NOTIFICATION_PREFS: NotificationPrefs by inject()
    val runningCallViewUtil: RunningCallViewUtil by inject()
    val runningCallsMonitor: RunningCallsMonitor by inject()
    val telephonyManagerWrapper: TelephonyManagerWrapper by inject()
    private val ixrivikContactManager: IxrivikContactManager by inject()
    private val ixrivikContactResetTimer: IxrivikContactResetTimer by inject()

    private val TAG: String = Log.getTag(IxrivikNotifications::class.java, Log.Cat.NOTIFICATION)
    /**
     * Bundle key under which every launcher intent carries its NotificationType.
     */
    val NOTIFICATION_TYPE = "NOTIFICATION_TYPE"
    /**
     * Schedules and cancels the delayed removal of a "registering" SIP notification; set once in
     * init.
     */
    private var registeringSIPHandler: Handler? = null


    /**
     * Selects the NotificationId namespace and count bucket. It is also the value stored under
     * NOTIFICATION_TYPE in click extras.
     */
    enum class NotificationType {
        CHAT,
        MISSED_CALL,
        VOICEMAIL,
        RUNNING_CALLS
    }

    /**
     * Intent actions, notification tags and channel ids. The three *_NOTIFICATION values are tags,
     * paired with ids 1, 2 and 3 when posting and cancelling.
     */
    object NotificationActionType {
        val FCM_PUSH_NOTIFICATION = "FCM_PUSH_NOTIFICATION"
        val TRANSFER_CALL_NOTIFICATION = "TRANSFER_CALL_NOTIFICATION"

        val GSM_NOTIFICATION = "GSM_NOTIFICATION"
        val SIP_NOTIFICATION = "SIP_NOTIFICATION"
        val ALARM_NOTIFICATION = "ALARM_NOTIFICATION"
        val GSM_CHANEL_ID = "GSM_CHANNEL_ID"
        val SIP_CHANEL_ID = "SIP_CHANEL_ID"
        val ALARM_CHANEL = "ALARM_CHANEL"
        val INCOMING_CALL = "INCOMING_CALL"


    }

    init {
        // The main looper makes the delayed SIP removal run on the main thread, whatever thread
        // called showCustomIncomingSIPCall.
        registeringSIPHandler = Handler(Looper.getMainLooper())
    }

    /**
     * Read again on every access. It suppresses only chat, missed-call and voicemail alerts; call,
     * running-call and alarm notifications ignore it.
     */
    private val isSilentMode: Boolean
        get() = me.isDoNotDisturbActivated

    /**
     * Looked up on each access rather than cached; the GSM, SIP and alarm methods use their own
     * parameter context instead.
     */
    private val notificationManager: NotificationManager
        get() = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Does nothing unless Flags.isChromeBook is set. The sound plays only when the notification
     * stream volume is above zero. MediaPlayer.create returns null if the resource cannot be
     * prepared, so the null check skips playback then.
     */
    fun playSoundChromebook() {
        if (Flags.isChromeBook) {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val volume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION)
            val mp: MediaPlayer? =
                MediaPlayer.create(context, Uri.parse("android.resource://" + context.getPackageName() + "/raw/popcorn"))
            if (volume != 0) {
                if (mp != null)
                    mp.start()
            }

        }
    }

    /**
     * Returns early under Do Not Disturb, and for chats whose creator is the current user per
     * isChatOfMyself. Otherwise one notification per chat session is posted, replaced on each new
     * message.
     */
    fun showChatNotification(chatNotification: ChatNotification) {
        if (isSilentMode) {
            return
        }
        if (chatNotification.isChatOfMyself(me.oid)) {
            return
        }
        Log.d(TAG, "showChatNotification")

        val notificationType = NotificationType.CHAT
        // The id is derived from the session oid. Later messages in the same session therefore
        // replace the earlier notification instead of stacking.
        val notificationId = NotificationId.getNotificationId(chatNotification.sessionOid, notificationType)
        // The whole ChatNotification is attached under Flags.CHAT_NOTIFICATION, so the launched
        // activity receives it alongside the type.
        val extras = getExtras(notificationType, Flags.CHAT_NOTIFICATION, chatNotification)
        val onNotificationClickIntent = getAppLauncherIntent(NotificationActionType.FCM_PUSH_NOTIFICATION, notificationId, extras)
        var channelId = IxrivikNotificationChannel.CHAT.create(context, notificationManager)

        // While any GSM call is active, or any SIP call is active or connecting, the alert goes to
        // the SILENT channel instead. A missing SIPManager instance counts as zero calls.
        if (callManager.numberOfActiveGSMCalls() > 0 || (SIPManager.instance?.numberOfActiveOrConnectingCalls
                ?: 0) > 0
        ) {
            channelId = IxrivikNotificationChannel.SILENT.create(context, notificationManager)
        }


        // Example: the third unread message in a session yields count 3 and the title "(3) "
        // followed by the creator name. removeChatNotification resets this to zero.
        val count = NOTIFICATION_PREFS.incrementCount(notificationId, notificationType)
        val title = "($count) ${chatNotification.chatCreatorName}"
        val message = chatNotification.message
        // Notification.Builder(context, channelId) exists only from API 26. Older devices take the
        // NotificationCompat path, which is why addDetails is overloaded for both builders.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notification = createBasicNotificationNew(channelId, R.drawable.ic_chat_white, onNotificationClickIntent)
            addDetails(notification, title, message, count)
            notificationManager.notify(notificationId.id, notification.build())


        } else {
            val notification = createBasicNotification(channelId, R.drawable.ic_chat_white, onNotificationClickIntent)
            addDetails(notification, title, message, count)
            notificationManager.notify(notificationId.id, notification.build())
        }

        playSoundChromebook()
    }

    /**
     * Clears any incoming-call, running-call, GSM, SIP and alarm notifications before posting the
     * missed-call alert. The parameter must not be null: the !! below throws after those
     * cancellations have already happened.
     */
    fun showMissedCallNotification(pushedPhoneCallAddressable: PushedPhoneCallAddressable?) {
        if (isSilentMode) return
        cancelNotificationsFromIncomingCallActivity()

        Log.d(TAG, "showMissedCallNotification")
        val notificationType = NotificationType.MISSED_CALL
        // Missed calls from the same caller share one id, so repeated misses update a single
        // notification with a growing count.
        val notificationId = NotificationId.getNotificationId(pushedPhoneCallAddressable!!, notificationType)
        val onNotificationClickIntent = getAppLauncherIntent(NotificationActionType.FCM_PUSH_NOTIFICATION, notificationId, getExtras(notificationType))
        var channelId = IxrivikNotificationChannel.PHONE_CALL.create(context, notificationManager)

        if (callManager.numberOfActiveGSMCalls() > 0 || (SIPManager.instance?.numberOfActiveOrConnectingCalls
                ?: 0) > 0
        ) {
            channelId = IxrivikNotificationChannel.SILENT.create(context, notificationManager)
        }

        val count = NOTIFICATION_PREFS.incrementCount(notificationId, notificationType)
        // Example: with count 2 the title is the "missed" string, then "(2)", a space and the
        // caller name. Unlike the chat title, there is no space before the parenthesis.
        val title = getTitle(R.string.missed, count, pushedPhoneCallAddressable)
        val message = getMessage(pushedPhoneCallAddressable)

        FL.d(TAG, "Missed call: $title / $message")
        FL.d(TAG, "Missed call pushedPhoneCallAddressable: $pushedPhoneCallAddressable")

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notification = createBasicNotificationNew(channelId, R.drawable.ic_phone_missed_white, onNotificationClickIntent)
            addDetails(notification, title, message, count)
            notificationManager.notify(notificationId.id, notification.build())
        } else {
            val notification = createBasicNotification(channelId, R.drawable.ic_phone_missed_white, onNotificationClickIntent)
            addDetails(notification, title, message, count)
            notificationManager.notify(notificationId.id, notification.build())
        }


        playSoundChromebook()

        // make sure to reset contact when handling missed call
        if (callManager.myCalls.size == 0 && telephonyManagerWrapper.isPhoneIdle()) {
            ixrivikContactResetTimer.stop()
            ixrivikContactManager.reset()
        }
    }

    /**
     * Same path as missed calls, but the click extras also carry the remote addressable under
     * Flags.ADDRESSABLE, and the voicemail icon and title prefix are used.
     */
    fun showVoicemailNotification(pushedPhoneCallAddressable: PushedPhoneCallAddressable) {
        if (isSilentMode) return
        cancelNotificationsFromIncomingCallActivity()

        Log.d(TAG, "showVoicemailNotification")
        val notificationType = NotificationType.VOICEMAIL
        val notificationId = NotificationId.getNotificationId(pushedPhoneCallAddressable, notificationType)
        val onNotificationClickIntent = getAppLauncherIntent(
            NotificationActionType.FCM_PUSH_NOTIFICATION,
            notificationId,
            getExtras(notificationType, Flags.ADDRESSABLE, pushedPhoneCallAddressable.remoteAddressable)
        )
        var channelId = IxrivikNotificationChannel.PHONE_CALL.create(context, notificationManager)

        if (callManager.numberOfActiveGSMCalls() > 0 || (SIPManager.instance?.numberOfActiveOrConnectingCalls
                ?: 0) > 0
        ) {
            channelId = IxrivikNotificationChannel.SILENT.create(context, notificationManager)
        }

        val count = NOTIFICATION_PREFS.incrementCount(notificationId, notificationType)
        val title = getTitle(R.string.voicemail, count, pushedPhoneCallAddressable)
        val message = getMessage(pushedPhoneCallAddressable)
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notification =createBasicNotificationNew(channelId, R.drawable.ic_voicemail_white, onNotificationClickIntent)
            addDetails(notification, title, message, count)
            notificationManager.notify(notificationId.id, notification.build())
        } else {
            val notification = createBasicNotification(channelId, R.drawable.ic_voicemail_white, onNotificationClickIntent)
            addDetails(notification, title, message, count)
            notificationManager.notify(notificationId.id, notification.build())
        }
        playSoundChromebook()
    }

    /**
     * Posts under the fixed runningCallsId, so repeated calls replace one notification. It always
     * uses the compat builder, whatever the API level. The click intent carries the
     * TRANSFER_CALL_NOTIFICATION action and an empty extras bundle. The service is only used as
     * the Context for building the remote views.
     */
    fun showRunningCallNotification(runningCallService: JobIntentService, callers: List<Caller>) {
        FL.d(TAG, "showRunningCallNotification")
        val notificationId = NotificationId.runningCallsId
        val onNotificationClickIntent = getAppLauncherIntent(NotificationActionType.TRANSFER_CALL_NOTIFICATION, notificationId)
        val channelName = IxrivikNotificationChannel.RUNNING_CALLS.create(context, notificationManager)

        val notification: NotificationCompat.Builder = createBasicNotification(channelName, R.drawable.ic_call_merge_white, onNotificationClickIntent)
        // append RemoteView to notification
        notification.setContent(getRunningCallsNotificationView(runningCallService, callers))
        notificationManager.notify(notificationId.id, notification.build())
    }


    /**
     * Posts an ongoing notification whose tap opens IncomingCallActivity and whose single action
     * broadcasts "hangup" to BroadcastReceiverAction. It stays until removeGSMNotification cancels
     * the same tag and id.
     */
    fun showGSMCall(context: Context) {
        val mNotificationManager = context.getSystemService(NotificationManager::class.java)
        val builder: Notification.Builder
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Importance and similar settings are fixed when a channel is first created.
            // Recreating it with the same id on later calls does not change them on devices where
            // it already exists.
            val importance: Int = NotificationManager.IMPORTANCE_LOW
            val mChannel: NotificationChannel =
                NotificationChannel(NotificationActionType.GSM_CHANEL_ID, "Ixrivik", importance)
            // Configure the notification channel.
            mChannel.enableLights(true)
            mNotificationManager.createNotificationChannel(mChannel)
        }
        val notificationIntent: Intent = Intent(Intent.ACTION_MAIN, null)
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        notificationIntent.setClass(context, IncomingCallActivity::class.java)
        // Request code 1, immutable as API 31+ requires; the SIP and alarm content intents also use code 1 for
        // activity PendingIntents, so one with an equal intent and code can be reused by the
        // system.
        val contentIntent: PendingIntent = PendingIntent.getActivity(context, 1, notificationIntent, PendingIntent.FLAG_IMMUTABLE)
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = Notification.Builder(context, NotificationActionType.GSM_CHANEL_ID)
        } else {
            builder = Notification.Builder(context)
        }
        builder.setOngoing(true)
        builder.setContentIntent(contentIntent)
        builder.setSmallIcon(R.drawable.app_logo_ixrivik_invisible_background)
        builder.setContentTitle(context.getString(R.string.dialler_notification_title))
        builder.setContentText(context.getString(R.string.dialler_notification_subtitle))
        var icon: Icon
        var text: String
        var intent: Intent
        var pendingIntent: PendingIntent
        var action: Notification.Action
        intent = Intent(context, BroadcastReceiverAction::class.java)
        intent.putExtra("action", "hangup")
        // Broadcast PendingIntents match on the intent without its extras. The SIP hangup uses
        // request code 3 for this reason, so FLAG_UPDATE_CURRENT here cannot overwrite its
        // "hangupSIP" extra, or the reverse.
        pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        icon = Icon.createWithResource("", R.drawable.hangup_white)
        text = context.getString(R.string.sip_hangUp)
        action = Notification.Action.Builder(icon, text, pendingIntent).build()
        builder.addAction(action)
        // The system identifies notifications by tag plus id, so this id 1 does not collide with
        // untagged NotificationId values.
        mNotificationManager.notify(NotificationActionType.GSM_NOTIFICATION, 1, builder.build())
    }

    /**
     * Builds a custom incoming-call notification from the title, name and optional picture. It
     * wakes the screen briefly if the screen is off. The "registering" name schedules its own
     * removal after five seconds.
     */
    fun showCustomIncomingSIPCall(context: Context,title: String?, name: String?, diaplayedPicture: Bitmap?) {
        FL.d(TAG,"S10NotifIssue handleRegisteringCall showCustomIncomingSIPCall: $title / $name / $diaplayedPicture")

        // Posting with the registering label schedules removeSIPNotification after 5000 ms. Any
        // other name drops every pending callback on this handler, so an earlier timer cannot
        // remove a real call notification.
        if (name != null && name.contentEquals(context.getString(R.string.notification_channel_registering))
        ) {

            registeringSIPHandler?.postDelayed(Runnable {
                removeSIPNotification()
            }, 5000)
        } else
            registeringSIPHandler?.removeCallbacksAndMessages(null)

        val customLayout = RemoteViews(context.packageName, R.layout.remote_view_incoming_call)
        // Falls back to the app logo when no picture is given.
        if (diaplayedPicture != null) {
            customLayout.setImageViewBitmap(R.id.imageView_profileImage, diaplayedPicture)
        } else {
            customLayout.setImageViewResource(
                R.id.imageView_profileImage,
                R.drawable.app_logo_ixrivik_invisible_background
            )
        }
        // Each occurrence of the ten-zero run in the name is replaced with the localized anonymous
        // text. A null name shows only that text.
        var updatedName = name
        if (name != null && name.contains("0000000000")) {
            val anonymousString = context.getString(R.string.anonymous)
            updatedName = name.replace("0000000000", anonymousString)
        }
        if (name != null) {
            customLayout.setTextViewText(R.id.callerNameTextView, updatedName)
        } else {
            customLayout.setTextViewText(
                R.id.callerNameTextView,
                context.getString(R.string.anonymous)
            )
        }
        customLayout.setTextViewText(R.id.textViewTitle, title)

        val mNotificationManager = context.getSystemService(NotificationManager::class.java)
        val builder: Notification.Builder
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance: Int = NotificationManager.IMPORTANCE_HIGH
            val mChannel: NotificationChannel =
                NotificationChannel(NotificationActionType.SIP_CHANEL_ID, "Ixrivik", importance)
            // Configure the notification channel.
            mChannel.enableLights(true)

            // Lets this channel sound through Do Not Disturb. Like importance, this takes effect
            // only when the channel is first created.
            mChannel.setBypassDnd(true)

            mNotificationManager.createNotificationChannel(mChannel)
        }
        val notificationIntent: Intent = Intent(context, IncomingCallActivity::class.java)
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        notificationIntent.putExtra(SIPManager.PARAM_CALL_NAME, name)
        notificationIntent.putExtra(SIPManager.PARAM_UPDATE_SIP, name)
        // With no update flag, an existing PendingIntent matching this intent and code 1 is
        // returned as is, keeping the extras from when it was made.
        val contentIntent: PendingIntent = PendingIntent.getActivity(context, 1, notificationIntent, PendingIntent.FLAG_IMMUTABLE)
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = Notification.Builder(context, NotificationActionType.SIP_CHANEL_ID)
        } else {
            builder = Notification.Builder(context)
        }
        builder.setOngoing(true)
        builder.setContentIntent(contentIntent)
        builder.setSmallIcon(R.drawable.app_logo_ixrivik_invisible_background)

        // A title equal to app_title, or a null title, hides both buttons. Any other title wires
        // answer (activity, code 2) and hang up (broadcast, code 3) and shows both.
        if(title != null && title.contentEquals(context.getString(R.string.app_title))) {
            customLayout.setViewVisibility(R.id.hangupSIP, View.GONE)
            customLayout.setViewVisibility(R.id.answerSIPCall, View.GONE)
        }else
        if (title != null) {
            val answerSIpintent: Intent = Intent(context, IncomingCallActivity::class.java)
            answerSIpintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            answerSIpintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            answerSIpintent.putExtra(SIPManager.PARAM_CALL_NAME, name)
            answerSIpintent.putExtra(SIPManager.PARAM_ANSWER_SIP, name)
            var answerSIP: PendingIntent =
                PendingIntent.getActivity(context, 2, answerSIpintent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            customLayout.setOnClickPendingIntent(R.id.answerSIPCall, answerSIP)
            var intent: Intent
            var pendingIntent: PendingIntent
            intent = Intent(context, BroadcastReceiverAction::class.java)
            intent.putExtra("action", "hangupSIP")
            pendingIntent = PendingIntent.getBroadcast(context, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            customLayout.setOnClickPendingIntent(R.id.hangupSIP, pendingIntent)
            customLayout.setViewVisibility(R.id.hangupSIP, View.VISIBLE)
            customLayout.setViewVisibility(R.id.answerSIPCall, View.VISIBLE)
        }else{
            customLayout.setViewVisibility(R.id.hangupSIP, View.GONE)
            customLayout.setViewVisibility(R.id.answerSIPCall, View.GONE)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // this method is available only on API level 24+
            builder.setCustomContentView(customLayout);
        } else {
            // this method is available on O-, but was deprecated in N
            builder.setContent(customLayout);
        }


        // Tag SIP_NOTIFICATION with id 2 means each call replaces the previous SIP notification
        // rather than adding one.
        mNotificationManager.notify(NotificationActionType.SIP_NOTIFICATION, 2, builder.build())

        var pm: PowerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // isInteractive exists from API 20; older releases fall back to isScreenOn.
        val isScreenOn: Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            pm.isInteractive()
        } else {
            pm.isScreenOn
        }
        if (!isScreenOn) {
            // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time. The timed acquire
            // releases the lock automatically after 3000 ms.
            var wl: PowerManager.WakeLock = pm.newWakeLock(
                PowerManager.SCREEN_DIM_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, "myApp:notificationLock"
            );
            wl.acquire(3000)
        }

    }
    /**
     * Posts an ongoing, low-importance notification with the alarm's title and message. Tapping it
     * opens InitializationActivity. It persists until removeAlarmNotification cancels tag
     * ALARM_NOTIFICATION with id 3.
     */
    fun showAlarmNotification(alarmMessage: AlarmMessage, context: Context) {
        val mNotificationManager = context.getSystemService(NotificationManager::class.java)
        val builder: Notification.Builder
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance: Int = NotificationManager.IMPORTANCE_LOW
            val mChannel: NotificationChannel =
                NotificationChannel(NotificationActionType.ALARM_CHANEL, "Ixrivik", importance)
            // Configure the notification channel.
            mChannel.enableLights(true)
            mNotificationManager.createNotificationChannel(mChannel)
        }
        val notificationIntent: Intent = Intent(Intent.ACTION_MAIN, null)
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        notificationIntent.setClass(context, InitializationActivity::class.java)
        val contentIntent: PendingIntent = PendingIntent.getActivity(context, 1, notificationIntent, PendingIntent.FLAG_IMMUTABLE)
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = Notification.Builder(context, NotificationActionType.ALARM_CHANEL)
        } else {
            builder = Notification.Builder(context)
        }
        builder.setOngoing(true)
        builder.setContentIntent(contentIntent)
        builder.setSmallIcon(R.drawable.app_logo_ixrivik_invisible_background)
        builder.setContentTitle(alarmMessage.title)
        builder.setContentText(alarmMessage.message)

        mNotificationManager.notify(NotificationActionType.ALARM_NOTIFICATION, 3, builder.build())
        playSoundChromebook()
    }

    /**
     * Only the first two callers are shown, and any further callers are ignored. Below the
     * monitor's minimum, both slots keep the layout's defaults.
     */
    private fun getRunningCallsNotificationView(context: Context, callers: List<Caller>): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.running_call_notification)
        views.apply(context, null)

        if (callers.size >= runningCallsMonitor.MINIMUM_RUNNING_CALLS_FOR_CALL_THROUGH) {
            runningCallViewUtil.setDataInRemoteViewForSingleCaller(context, callers[0], views, R.id.runningCallNameView1, R.id.ivRunningCallAvatarView1)
            runningCallViewUtil.setDataInRemoteViewForSingleCaller(context, callers[1], views, R.id.runningCallNameView2, R.id.ivRunningCallAvatarView2)
        }

        return views
    }

    /**
     * Auto-cancel removes the notification when it is tapped. Callers then add the title, text,
     * count or custom content.
     */
    private fun createBasicNotification(channelId: String, iconResId: Int, onNotificationClickIntent: PendingIntent): NotificationCompat.Builder {
        FL.d("Ixrivik", "createBasicNotification")

        val notification = NotificationCompat.Builder(context, channelId)
        notification.setSmallIcon(iconResId)
        notification.setContentIntent(onNotificationClickIntent)
        notification.setAutoCancel(true)
        return notification
    }

    /**
     * Framework counterpart of createBasicNotification. The two-argument constructor requires API
     * 26, so it is called only on O and above.
     */
    private fun createBasicNotificationNew(channelId: String, iconResId: Int, onNotificationClickIntent: PendingIntent): Notification.Builder {
        FL.d("Ixrivik", "createBasicNotification")

        val notification = Notification.Builder(context,channelId)
            .setSmallIcon(iconResId)
            .setContentIntent(onNotificationClickIntent)
            .setAutoCancel(true)

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification.setChannelId(channelId)
        }

        return notification
    }

    /**
     * Example: prefix "Voicemail", count 4 and name N give "Voicemail(4) N".
     */
    private fun getTitle(@StringRes titlePrefixStringRes: Int, count: Int, pushedPhoneCallAddressable: PushedPhoneCallAddressable): String {
        return "${context.getString(titlePrefixStringRes)}($count) ${pushedPhoneCallAddressable.getName()}"
    }

    /**
     * Returns an empty string for anonymous callers and when getNumberNotUnknown is null or empty.
     * Otherwise it returns the readable number, or empty if that is null.
     */
    private fun getMessage(pushedPhoneCallAddressable: PushedPhoneCallAddressable): String {
        var number = ""
        if (!pushedPhoneCallAddressable.isAnonymous) {
            val numberNotUnknown = pushedPhoneCallAddressable.getNumberNotUnknown()
            if (numberNotUnknown?.isNotEmpty() == true) {
                number = pushedPhoneCallAddressable.getReadablePhoneNumber() ?: ""
            }
        }
        return number
    }

    /**
     * Two overloads are needed because NotificationCompat.Builder and Notification.Builder share
     * no common type. setNumber carries the count shown as a badge number.
     */
    private fun addDetails(notification: NotificationCompat.Builder, title: String, message: String, count: Int) {
        notification.setContentTitle(title)
        notification.setContentText(message)
        notification.setNumber(count)
    }
    private fun addDetails(notification: Notification.Builder, title: String, message: String, count: Int) {
        notification.setContentTitle(title)
        notification.setContentText(message)
        notification.setNumber(count)
    }

    /**
     * Used when a notification needs no extras beyond its action.
     */
    private fun getAppLauncherIntent(action: String, notificationId: NotificationId): PendingIntent {
        return getAppLauncherIntent(action, notificationId, Bundle())
    }

    /**
     * Throws if the package has no launch intent. The request code is the notification id, so each
     * notification keeps its own PendingIntent. FLAG_UPDATE_CURRENT makes a repost for the same id
     * carry the newest extras.
     */
    private fun getAppLauncherIntent(action: String, notificationId: NotificationId, extras: Bundle): PendingIntent {
        val onNotificationClickIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        onNotificationClickIntent.action = action
        onNotificationClickIntent.putExtras(extras)
        val pendingIntent = PendingIntent.getActivity(context, notificationId.id, onNotificationClickIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return pendingIntent
    }

    /**
     * FLAG_ONE_SHOT lets the resulting PendingIntent be sent only once. The request code is the
     * given notification id.
     */
    private fun <T: BroadcastReceiver?> getBroadcastIntent(notificationId: Int, action: String, broadcastReceiverClass: Class<T>): PendingIntent {
        val intent = Intent(context, broadcastReceiverClass)
        intent.action = action
        val pendingIntent = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
        return pendingIntent
    }

    private fun getExtras(notificationType: NotificationType): Bundle {
        val bundle = Bundle()
        // The enum is stored as Serializable, so the receiver reads it back with getSerializable
        // under NOTIFICATION_TYPE.
        bundle.putSerializable(NOTIFICATION_TYPE, notificationType)
        return bundle
    }

    /**
     * Builds on the single-argument overload, so the type is always present together with the
     * extra key/value pair.
     */
    private fun getExtras(notificationType: NotificationType, key: String, value: Serializable): Bundle {
        val bundle = getExtras(notificationType)
        bundle.putSerializable(key, value)
        return bundle
    }

    /**
     * Clears the session's count so the next message restarts at (1). It then cancels both the
     * session notification and the chat type's default notification.
     */
    fun removeChatNotification(chatSession: XCCChatSession) {
        val chatSessionId = chatSession.oid
        val notificationId = NotificationId.getNotificationId(chatSessionId, NotificationType.CHAT)
        NOTIFICATION_PREFS.clearCount(notificationId, NotificationType.CHAT)
        removeNotification(notificationId)
        removeDefaultNotifications(NotificationType.CHAT)
    }

    fun removeMissedCallNotifications(caller: AddressableReference) {
        val notificationId = NotificationId.getNotificationId(caller, NotificationType.MISSED_CALL)
        NOTIFICATION_PREFS.clearCount(notificationId, NotificationType.MISSED_CALL)
        removeNotification(notificationId)
        removeDefaultNotifications(NotificationType.MISSED_CALL)
    }

    fun removeVoicemailNotifications(caller: AddressableReference) {
        val notificationId = NotificationId.getNotificationId(caller, NotificationType.VOICEMAIL)
        NOTIFICATION_PREFS.clearCount(notificationId, NotificationType.VOICEMAIL)
        removeNotification(notificationId)
        removeDefaultNotifications(NotificationType.VOICEMAIL)
    }

    /**
     * Clears the count and cancels the notification under the type's default id, separate from the
     * per-session or per-caller ids.
     */
    private fun removeDefaultNotifications(notificationType: NotificationType) {
        val defaultNotificationId = NotificationId.getDefaultNotificationId(notificationType)
        NOTIFICATION_PREFS.clearCount(defaultNotificationId, notificationType)
        removeNotification(defaultNotificationId)
    }

    /**
     * Cancels only the untagged running-calls id; tagged GSM, SIP and alarm notifications are left
     * alone.
     */
    fun removeRunningCallsNotification() {
        removeNotification(NotificationId.runningCallsId)
    }

    fun removeGSMNotification() {
            notificationManager.cancel(
                NotificationActionType.GSM_NOTIFICATION
                , 1
            )
    }

    /**
     * Also run by the delayed handler callback five seconds after a "registering" SIP
     * notification.
     */
    fun removeSIPNotification() {
            notificationManager.cancel(
                NotificationActionType.SIP_NOTIFICATION
                , 2
            )
    }
    fun removeAlarmNotification() {
            notificationManager.cancel(
                NotificationActionType.ALARM_NOTIFICATION
                , 3
            )
    }

    fun removeNotification(notificationId: NotificationId) {
        notificationManager.cancel(notificationId.id)
    }

    /**
     * cancelAll also removes the tagged GSM, SIP and alarm notifications posted by this app. The
     * counts are then reset so later alerts start at 1.
     */
    fun removeAllNotifications() {
        notificationManager.cancelAll()
        clearAllNotificationCounts()
    }

    /**
     * Leaves chat, missed-call and voicemail notifications in place. It cancels the running-calls
     * id, Flags.incomingCallNotificationID and the three tagged ongoing notifications.
     */
    fun cancelNotificationsFromIncomingCallActivity() {
        Log.i(TAG, "onShowIncomingCallUi Ixrivik Nr cancelNotificationsFromIncomingCallActivity called")

        notificationManager.cancel(NotificationId.runningCallsId.id)
        notificationManager.cancel(Flags.incomingCallNotificationID)
        removeGSMNotification()
        removeSIPNotification()
        removeAlarmNotification()
    }

    /**
     * Running calls keep no count, so only the three counted types are cleared.
     */
    fun clearAllNotificationCounts() {
        NOTIFICATION_PREFS.clearAllCount(NotificationType.CHAT)
        NOTIFICATION_PREFS.clearAllCount(NotificationType.MISSED_CALL)
        NOTIFICATION_PREFS.clearAllCount(NotificationType.VOICEMAIL)
    }
}
