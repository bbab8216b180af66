package com.ixrivik.android.enums

import android.os.Bundle
import com.ixrivik.android.util.logging.ExceptionHandler
import com.ixrivik.android.util.logging.Log
import java.io.Serializable

enum class IxrivikPushEvent : Serializable {
    NO_IXRIVIK_PUSH_EVENT,
    CHAT,
    VOICEMAIL,
    MISSED_CALL,
    USER_STATUS,
    DND,
    INCOMING_CALL,
    CALL_ENDED,
    ALARM,
    CALL_STRATEGY,
    CALL_TRANSFERRED;

    companion object {
        private val TAG = Log.getTag(IxrivikPushEvent::class.java, *arrayOf(Log.Cat.PUSH))
        private val EXCEPTION_HANDLER = ExceptionHandler(TAG)
        val TYPE = "type"
        val ACTION_PREFIX = "com.ixrivik.android."

        /**
         * Returns the IxrivikPushEvent describing the push notification this bundle describes.
         *
         * @param bundle the bundle to read the event type from
         *
         * @return the IxrivikPushEvent describing the push notification this bundle describes.
         * If the event could not be determined, `NO_IXRIVIK_PUSH_EVENT` is returned.
         */
        fun getFrom(bundle: Bundle): IxrivikPushEvent {
            // A bundle with no type entry falls through to NO_IXRIVIK_PUSH_EVENT without being
            // reported.
            val eventName = bundle.getString(TYPE, null)

            var pushEvent = NO_IXRIVIK_PUSH_EVENT

            if (eventName != null) {
                try {
                    // The type string must match an entry name exactly, case included. An unknown
                    // value throws here; the error is logged and reported, and the method returns
                    // NO_IXRIVIK_PUSH_EVENT.
                    pushEvent = IxrivikPushEvent.valueOf(eventName)
                } catch (ex: IllegalArgumentException) {
                    EXCEPTION_HANDLER.logAndReport(ex)
                }

            }

            return pushEvent
        }
    }

    /**
     * For example, CHAT gives "com.ixrivik.android.CHAT"; renaming an entry changes its action.
     */
    val action: String
        get() = IxrivikPushEvent.ACTION_PREFIX + this.name
}
