package com.ixrivik.android.broadcastreceivers

import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bosphere.filelogger.FL
import com.ixrivik.android.activity.BaseActivity
import com.ixrivik.android.enums.ChatSource
import com.ixrivik.android.enums.IxrivikPushEvent
import com.ixrivik.android.model.notification.ChatNotification
import com.ixrivik.android.util.Flags
import com.ixrivik.android.util.communication.IncomingChatHandler
import com.ixrivik.android.util.data.Me
import com.ixrivik.restclient.model.DoNotDisturb
import com.ixrivik.restclient.model.UserStatus

import java.io.Serializable

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * A [BaseBroadcastReceiver] which is used to
 * listen for messages which have been received
 * via push notification.
 */
class BroadcastReceiverIxrivikPush(private val activity: BaseActivity) : BaseBroadcastReceiver(activity), KoinComponent {

    val me: Me by inject()
    val incomingChatHandler: IncomingChatHandler by inject()

    /**
     * Helper interface which is used to forward
     * push messages.
     */
    interface FcmBroadcastSender {
        // Implementations must store extra under key.toString(), because handleOnReceive reads it
        // back from the bundle by that name.
        fun sendBroadcast(action: IxrivikPushEvent, key: IxrivikPushExtrasKey, extra: Serializable)
    }

    /**
     * Enum of different keys which will be added
     * as broadcast extra.
     */
    enum class IxrivikPushExtrasKey {
        CHAT,
        USER_STATUS,
        DO_NOT_DISTURB,
    }

    override fun addActions(intentFilter: IntentFilter) {
        // Every IxrivikPushEvent action is registered, so a new enum value is received at once but
        // does nothing until handleOnReceive has a matching branch.
        for(event: IxrivikPushEvent in IxrivikPushEvent.values()){
            intentFilter.addAction(event.action)
        }
    }

    /**
     * A missing extra, or one of another type, makes the cast in its branch throw inside the
     * receiver. Actions with no branch are ignored.
     */
    override fun handleOnReceive(action: String, bundle: Bundle) {
        FL.d("FCM", "BroadcastReceiverIxrivikPush called")
        when (action) {
            IxrivikPushEvent.USER_STATUS.action -> {
                Flags.REFRESH = true

                // Update ME locally
                val userStatus = bundle.getSerializable(IxrivikPushExtrasKey.USER_STATUS.toString()) as UserStatus

                me.status = userStatus

                // Sent after me.status is assigned, so receivers of RELOAD_STATUS read the new
                // status.
                LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent(Flags.RELOAD_STATUS))

            }
            IxrivikPushEvent.DND.action -> {
                // Update ME locally
                val doNotDisturb = bundle.getSerializable(IxrivikPushExtrasKey.DO_NOT_DISTURB.toString()) as DoNotDisturb
                me.setDoNotDisturb(doNotDisturb)
            }
            IxrivikPushEvent.CHAT.action -> {
                val chatNotification = bundle.getSerializable(IxrivikPushExtrasKey.CHAT.toString()) as ChatNotification
                incomingChatHandler.onTriggerChat(activity, chatNotification, ChatSource.PUSH_MESSAGE)
            }
        }
    }
}
