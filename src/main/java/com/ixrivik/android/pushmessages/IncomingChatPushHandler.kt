/*
 * Processes a chat push when the CHAT feature is available. It parses and validates a
 * ChatNotification and then takes one of two paths based on MainActivity.isPaused. If the activity
 * is paused, it shows a system notification. Otherwise it broadcasts the notification to the
 * running app and rebuilds a Communication and Contact from it, publishing ContactUpdated only for
 * incoming messages. After either path, if seen logic is enabled, it enqueues a PutDeliveredWorker
 * for the session.
 */
package com.ixrivik.android.pushmessages

import android.content.Context
import android.os.Bundle
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.gson.JsonParseException
import com.ixrivik.android.activity.MainActivity
import com.ixrivik.android.broadcastreceivers.BroadcastReceiverIxrivikPush
import com.ixrivik.android.enums.Feature
import com.ixrivik.android.enums.IxrivikPushEvent
import com.ixrivik.android.model.notification.ChatNotification
import com.ixrivik.android.preferences.CapabilityPrefs
import com.ixrivik.android.server.service.CommunicationApiService
import com.ixrivik.android.util.IxrivikNotifications
import com.ixrivik.android.util.data.Me
import com.ixrivik.android.util.publisher.AppEvent
import com.ixrivik.android.util.publisher.AppEventPublisher
import com.ixrivik.android.validation.ChatNotificationValidator
import com.ixrivik.restclient.model.Addressee
import com.ixrivik.restclient.model.Comment
import com.ixrivik.restclient.model.Communication
import com.ixrivik.restclient.model.Contact
import com.ixrivik.restclient.model.XCCChatSession
import com.ixrivik.restclient.validation.ValidationException
import io.reactivex.rxjava3.disposables.CompositeDisposable
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class IncomingChatPushHandler : KoinComponent {

    /**
     * Each dependency is resolved from Koin lazily, on first access.
     */
    val capabilityPrefs: CapabilityPrefs by inject()
    val ixrivikNotifications: IxrivikNotifications by inject()
    val appEventPublisher: AppEventPublisher by inject()
    val communicationApiService: CommunicationApiService by inject()
    val me: Me by inject()

    @Throws(JsonParseException::class, ValidationException::class)
    fun handleIncomingChat(
        context: Context,
        chatBundle: Bundle,
        eventType: IxrivikPushEvent,
        fcmBroadcastSender: BroadcastReceiverIxrivikPush.FcmBroadcastSender,
        compositeDisposable: CompositeDisposable
    ) {
        // Returning before parsing means a disabled chat feature triggers no validation,
        // notification, broadcast or delivery work.
        if (!Feature.CHAT.isAvailable(capabilityPrefs)) {
            return
        }

        // A parse or validation failure throws here. That skips both display paths and the
        // delivered-worker enqueue.
        val chatNotification: ChatNotification = getAndValidateChatNotification(chatBundle)

        // While paused, only the system notification is shown, and no Communication or
        // ContactUpdated event is produced.
        if (MainActivity.isPaused) {
            ixrivikNotifications.showChatNotification(chatNotification)
        } else {
            fcmBroadcastSender.sendBroadcast(
                eventType,
                BroadcastReceiverIxrivikPush.IxrivikPushExtrasKey.CHAT,
                chatNotification
            )

            // The sender's reference supplies both the rtFrom participant and its common name.
            val ref = chatNotification.chatSender.addressableReference
            val communication = Communication(
                chatNotification.chatOid,
                Communication.CommunicationType.CHAT,
                chatNotification.chatCreatorName
            )
            communication.isIncoming = chatNotification.isIncoming
            communication.chatSessionType = chatNotification.chatSessionType
            communication.contents = Comment(chatNotification.message)
            communication.contentSummary = chatNotification.message
            communication.date = chatNotification.date
            communication.isForwarded = chatNotification.forwarded
            val participantSender = Addressee(
                Addressee.AddresseeRole.rtFrom,
                "",
                ref
            )
            participantSender.commonName = ref.commonName
            communication.participants.add(participantSender)

            // When the sender is also the session addressable, the other side is the current user;
            // otherwise it is the session addressable. The rtTo name then uses me.name, falling
            // back to the sender's name if that is null.
            val otherParticipant = if (chatNotification.isSameSenderAndAddressable) me.addressable else chatNotification.sessionAddressable.addressableReference

            val participantAddressable = Addressee(
                Addressee.AddresseeRole.rtTo,
                "",
                otherParticipant
            )
            participantAddressable.commonName = if (chatNotification.isSameSenderAndAddressable) (me.name ?: ref.commonName) else otherParticipant.commonName

            communication.participants.add(participantAddressable)

            // The session object gets type UNKNOWN, while the real type from the push is stored on
            // communication.chatSessionType.
            communication.chatSession = XCCChatSession(
                chatNotification.sessionOid,
                chatNotification.chatCreatorName,
                XCCChatSession.ChatSessionType.UNKNOWN
            )

            if (chatNotification.attachment != null) {
                communication.addAttachment(chatNotification.attachment)
            }

            // The contact is keyed by the session addressable, and only incoming messages publish
            // ContactUpdated.
            val contact = Contact(chatNotification.sessionAddressable.addressableReference, communication)
            if(communication.isIncoming) {
                appEventPublisher.submitEvent(AppEvent.ContactUpdated(contact))
            }
        }

        // This runs after either display path. The worker receives the session oid under the input
        // key "id".
        if (capabilityPrefs.useSeenLogic) {
            val putDeliveredCommunicationData = Data.Builder()
            putDeliveredCommunicationData.putString("id", chatNotification.sessionOid)
            val putDeliveredWorker: OneTimeWorkRequest = OneTimeWorkRequest.Builder(PutDeliveredWorker::class.java)
                .setInputData(putDeliveredCommunicationData.build())
                .build()
            WorkManager.getInstance(context)
                .beginWith(putDeliveredWorker).enqueue()
        }
    }

    @Throws(JsonParseException::class, ValidationException::class)
    private fun getAndValidateChatNotification(chatBundle: Bundle): ChatNotification {
        // Construction from the bundle may throw JsonParseException, and the validator may throw
        // ValidationException, before the notification is returned.
        val chatNotification: ChatNotification = ChatNotification.getChatNotificationFromPushBundle(chatBundle)
        val chatNotificationValidator = ChatNotificationValidator()
        chatNotificationValidator.validate(chatNotification)
        return chatNotification
    }
}
