/*
 * Turns phone-related push messages into user notifications through the injected
 * IxrivikNotifications. Missed-call and voicemail pushes are first parsed from the push Bundle by
 * the legacy reader, which reads the "addressable", "callee" and "callingNumber" keys. The parsed
 * addressable is then handed to the matching notification method. The registering push carries no
 * payload and produces a notification only while the app is not in the foreground.
 */
package com.ixrivik.android.pushmessages

import android.content.Context
import android.os.Bundle
import com.bosphere.filelogger.FL
import com.ixrivik.android.R
import com.ixrivik.android.model.PushedPhoneCallAddressable
import com.ixrivik.android.util.Flags
import com.ixrivik.android.util.IxrivikNotifications
import com.ixrivik.android.util.logging.Log
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class PhoneCallPushHandler : KoinComponent {
    private val TAG = Log.getTag(PhoneCallPushHandler::class.java, Log.Cat.NOTIFICATION)

    val ixrivikNotifications by inject<IxrivikNotifications>()

    fun handleMissedCall(context: Context, bundle: Bundle) {
        FL.d(TAG,"handleMissedCall Push Received");
        ixrivikNotifications.showMissedCallNotification(getAndValidatePushedPhoneCallAddressable(context, bundle))
    }

    fun handleRegisteringCall(context: Context) {
        FL.d(TAG,"S10NotifIssue handleRegisteringCall Push Received");
        // Comparing with false means the notification appears only when the flag is exactly false.
        if (Flags.inForeground == false) {
            FL.d(TAG,"S10NotifIssue handleRegisteringCall Push Received1");
            ixrivikNotifications.showCustomIncomingSIPCall(
                context, context.getString(R.string.app_title),
                context.getString(R.string.notification_channel_registering),
                null
            )
        }
    }

    fun handleVoicemail(context: Context, bundle: Bundle) {
        FL.d(TAG,"handleVoicemail Push Received");
        ixrivikNotifications.showVoicemailNotification(getAndValidatePushedPhoneCallAddressable(context, bundle))
    }

    /**
     * This uses the legacy Bundle overload, so pushes in the newer key layout (remoteAddressable,
     * localAddressable, number) are not read here.
     */
    private fun getAndValidatePushedPhoneCallAddressable(context: Context, pushMessageBundle: Bundle): PushedPhoneCallAddressable {
        return PushedPhoneCallAddressableReader().getPushedPhoneCallAddressableLegacy(context, pushMessageBundle)
    }
}
