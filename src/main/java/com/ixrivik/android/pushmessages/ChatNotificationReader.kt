/*
 * Turns the string extras of a chat push-message Bundle into a ChatNotification.
 * getChatNotification reads each field through small typed helpers that fall back to a default
 * when a key is missing or empty. It hands the sender and session addressables to
 * PushedAddressableReader, builds the notification, and then passes it through setAttachment.
 * setAttachment adds an Attachment only when the bundle carries attachment JSON. Enum and
 * attachment values are decoded with GsonIxrivik. A date string that is present but malformed is
 * rethrown as JsonParseException, so callers only need to handle that one exception type.
 */
package com.ixrivik.android.pushmessages

import android.os.Bundle
import com.google.gson.JsonParseException
import com.ixrivik.android.model.PushedAddressable
import com.ixrivik.android.model.notification.ChatNotification
import com.ixrivik.android.model.notification.ChatNotificationAttachment
import com.ixrivik.android.util.storage.MimeType
import com.ixrivik.restclient.json.GsonIxrivik
import com.ixrivik.restclient.model.Attachment
import com.ixrivik.restclient.model.XCCChatSession
import com.ixrivik.restclient.util.IxrivikApiDateConverter
import com.ixrivik.restclient.util.IxrivikCalendarUtil
import java.text.ParseException
import java.util.Calendar

class ChatNotificationReader {
    @Throws(JsonParseException::class)
    fun getChatNotification(pushMessageBundle: Bundle): ChatNotification {
        val chatSessionType: XCCChatSession.ChatSessionType = getEnumFromBundle(pushMessageBundle, KeysChatPush.CHAT_SESSION_TYPE, XCCChatSession.ChatSessionType.USER)
        // The flag marks a notification addressed to the chat creator, and incoming is its
        // inverse. For example, "false" gives isIncoming = true, while a missing flag defaults to
        // true and makes the message outgoing.
        val isIncoming = !getBooleanFromBundle(pushMessageBundle, KeysChatPush.NOTIFICATION_TO_CREATOR, true)
        val message = getStringFromBundle(pushMessageBundle, KeysChatPush.MESSAGE)
        // An absent or empty date falls back to today's calendar. A non-empty date that cannot be
        // parsed throws instead of using the default.
        val date = getCalendarFromBundle(pushMessageBundle, KeysChatPush.DATE, IxrivikCalendarUtil.getCalendarOfToday())
        val chatOid = getStringFromBundle(pushMessageBundle, KeysChatPush.COMMUNICATION_OID)
        // The creator name is read from the CLIENT_ID key, not from CREATOR.
        val chatCreatorName = getStringFromBundle(pushMessageBundle, KeysChatPush.CLIENT_ID)
        val sessionAddressable: PushedAddressable = PushedAddressableReader().getPushedAddressable(pushMessageBundle)
        val chatSender: PushedAddressable = PushedAddressableReader().getChatSender(pushMessageBundle)
        val sessionOid = getStringFromBundle(pushMessageBundle, KeysChatPush.SESSION_OID)
        val forwarded = getBooleanFromBundle(pushMessageBundle, KeysChatPush.FORWARDED, false)

        return setAttachment(
            ChatNotification(
                chatSessionType,
                chatOid,
                sessionOid,
                chatCreatorName,
                message,
                date,
                sessionAddressable,
                chatSender,
                isIncoming,
                forwarded
            ),
            pushMessageBundle
        )
    }

    /**
     * This mutates the notification it is given and returns that same instance whether or not an
     * attachment key exists. The file name is passed for both name arguments, and the mime type is
     * derived from the file name.
     */
    private fun setAttachment(chatNotification: ChatNotification, pushMessageBundle: Bundle): ChatNotification {
        val attachmentAsJsonString = pushMessageBundle.getString(KeysChatPush.ATTACHMENT.bundleName, null)
        attachmentAsJsonString?.let {
            val gsonAttachment: ChatNotificationAttachment = GsonIxrivik.fromJson(attachmentAsJsonString, ChatNotificationAttachment::class.java)
            val attachmentOid = gsonAttachment.oid
            val fileName = gsonAttachment.name
            val mimeType: MimeType = MimeType.getFromUrl(fileName)
            val attachment =
                Attachment(
                    attachmentOid,
                    fileName,
                    fileName,
                    mimeType.get(),
                    0,
                    ""
                )
            chatNotification.attachment = attachment
            return@setAttachment chatNotification
        }

        return chatNotification
    }

    // region Bundle stuff

    private fun getStringFromBundle(pushMessageBundle: Bundle, key: KeysChatPush, defaultString: String = ""): String {
        // Bundle.getString with a default returns that default when the key is missing. The
        // default for this parameter is the empty string, which the other helpers treat as "not
        // set".
        return pushMessageBundle.getString(key.bundleName, defaultString) as String
    }

    /**
     * Empty means unset and yields defaultBoolean. Any other text goes through String.toBoolean,
     * which is true only for "true" ignoring case. So "TRUE" gives true, but "1" or "yes" give
     * false.
     */
    private fun getBooleanFromBundle(pushMessageBundle: Bundle, key: KeysChatPush, defaultBoolean: Boolean): Boolean {
        var isRead: Boolean
        getStringFromBundle(pushMessageBundle, key).apply {
            isRead = when (length) {
                0 -> {
                    defaultBoolean
                }
                else -> {
                    toBoolean()
                }
            }
        }
        return isRead
    }

    /**
     * The enum travels as its Gson JSON form. The default is serialised the same way, so a missing
     * key decodes back to the default. A decode that yields null, for example an unknown constant,
     * also ends at defaultEnum.
     */
    private inline fun <reified E : Enum<E>> getEnumFromBundle(pushMessageBundle: Bundle, key: KeysChatPush, defaultEnum: E): E {
        val defaultJsonString = GsonIxrivik.toJson(defaultEnum)
        val jsonStringEnum = getStringFromBundle(pushMessageBundle, key, defaultJsonString)
        // declaringJavaClass gives the enum's own class even for constants with bodies, which Gson
        // needs to look up the constant.
        val enum = getEnumUsingGson(jsonStringEnum, defaultEnum.declaringJavaClass)

        return enum ?: defaultEnum
    }

    private fun <E : Enum<E>> getEnumUsingGson(jsonString: String, enumCls: Class<E>): E? {
        return GsonIxrivik.fromJson(jsonString, enumCls)
    }

    /** Gets the Calendar from a message and throws a JsonParseException if the String
     * in the bundle is set but could not be parsed.
     * @param pushMessageBundle
     * @param key The key of the message, for example DATE
     * @param defaultTime The value used when the bundle holds no date
     * @return The date if set or the default date
     * @throws JsonParseException if the date-string in the bundle could not be parsed
     */
    @Throws(JsonParseException::class)
    private fun getCalendarFromBundle(pushMessageBundle: Bundle, key: KeysChatPush, defaultTime: Calendar): Calendar {
        var time: Calendar
        // This uses the same empty-means-default rule as getBooleanFromBundle. Only a non-empty
        // string reaches the date converter.
        getStringFromBundle(pushMessageBundle, key).apply {
            time = when (length) {
                0 -> {
                    defaultTime
                }
                else -> {
                    try {
                        IxrivikApiDateConverter.getCalendarFromIxrivikApiDateTimeString(this)
                    } catch (e: ParseException) {
                        throw JsonParseException(e)
                    }
                }
            }
        }
        return time
    }

    /**
     * Each constant's bundleName is the literal extra key in the push Bundle. Renaming the
     * constant is harmless, but changing bundleName breaks reading of pushes.
     */
    enum class KeysChatPush(val bundleName: String) {
        CHAT_SESSION_TYPE("chatSessionType"),
        NOTIFICATION_TO_CREATOR("notificationToCreator"),
        MESSAGE("contents"),
        DATE("date"),
        CHAT_OID("chatOid"),
        COMMUNICATION_OID("communicationOid"),
        CLIENT_ID("clientId"),
        CREATOR("creator"),
        SESSION_OID("sessionOid"),
        ATTACHMENT("attachment"),
        FORWARDED("forwarded")
    }

// endregion Bundle stuff
}
