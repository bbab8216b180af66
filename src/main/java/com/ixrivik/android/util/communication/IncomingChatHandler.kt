/*
 * Routes an incoming chat notification by where it came from. A notification click opens the
 * addressable communication screen in the left fragment container, passing the chat input type and
 * the session's addressable reference as arguments. A push message refreshes the chat screen when
 * that screen already shows the same session; otherwise it is shown as a system notification
 * through the injected IxrivikNotifications. To tell whether the chat screen is showing, the
 * handler inspects the first child fragment of the left container on tablets, or of the visible
 * fragment otherwise.
 */
package com.ixrivik.android.util.communication

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.navigation.findNavController
import com.ixrivik.android.R
import com.ixrivik.android.activity.BaseActivity
import com.ixrivik.android.activity.MainActivity
import com.ixrivik.android.enums.ChatSource
import com.ixrivik.android.enums.CommunicationInputType
import com.ixrivik.android.fragment.AddressableCommunicationFragment
import com.ixrivik.android.model.notification.ChatNotification
import com.ixrivik.android.util.Flags
import com.ixrivik.android.util.IxrivikNotifications
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class IncomingChatHandler : KoinComponent {

    val ixrivikNotifications: IxrivikNotifications by inject()

    fun onTriggerChat(activity: BaseActivity, chatNotification: ChatNotification, chatSource: ChatSource) {
        // Any ChatSource other than these two falls into the empty else branch and is ignored.
        when (chatSource) {
            ChatSource.NOTIFICATION_CLICK -> {
                val args = bundleOf(
                    "communicationInputType" to CommunicationInputType.CHAT,
                    "addressableReference" to chatNotification.sessionAddressableReference
                )
                // The activity must host a NavController on R.id.activity_left_fragment_container;
                // if it does not, findNavController throws instead of navigating.
                activity.findNavController(R.id.activity_left_fragment_container)
                    .navigate(R.id.addressable_communication_dest_dest, args)
            }
            ChatSource.PUSH_MESSAGE -> {
                // A message for the open session is passed to the screen rather than raised as a
                // notification, so the user is not notified about a chat they are already looking
                // at.
                if (isInCommunicationScreenOfReceivedChat(activity, chatNotification.sessionOid)) {
                    refreshChatFragment(activity, chatNotification)
                } else {
                    ixrivikNotifications.showChatNotification(chatNotification)
                }
            }
            else -> {
            }
        }
    }

    /**
     * Returns true only when the first child fragment is an AddressableCommunicationFragment that
     * reports the same session. A missing MainActivity, a missing fragment or any other fragment
     * type all end at false.
     */
    private fun isInCommunicationScreenOfReceivedChat(context: Context, incomingChatSessionOid: String): Boolean {
        MainActivity.get(context)?.also { currentActivity ->
            if (Flags.isTablet) {
                (currentActivity as FragmentActivity).supportFragmentManager
                    .findFragmentById(R.id.activity_left_fragment_container)?.let { myNavHostFragment ->
                        val fragment: Fragment? = myNavHostFragment.childFragmentManager?.fragments?.firstOrNull()
                        if (fragment is AddressableCommunicationFragment) {
                            // Because also and let are inline, this return leaves the whole
                            // function rather than just the lambda.
                            return fragment.isSameChatSession(incomingChatSessionOid)
                        }
                    }
            } else {
                val fragment: Fragment? = currentActivity.getVisibleFragment()?.childFragmentManager?.fragments?.firstOrNull()
                if (fragment is AddressableCommunicationFragment) {
                    return fragment.isSameChatSession(incomingChatSessionOid)
                }
            }
        }
        return false
    }

    /**
     * Hands the notification to any registered chat screen through a local broadcast instead of
     * calling the fragment directly.
     */
    private fun refreshChatFragment(activity: Activity, chatNotification: ChatNotification) {
        val bundle = Bundle()
        // The notification travels as a Serializable extra under Flags.CHAT_NOTIFICATION.
        bundle.putSerializable(Flags.CHAT_NOTIFICATION, chatNotification)

        val intent = Intent()
        intent.action = Flags.CHAT_REFRESH
        intent.setPackage(activity.packageName)
        intent.putExtras(bundle)

        // The intent is limited to this app's package, so only receivers in this app registered
        // for Flags.CHAT_REFRESH can pick it up.
        activity.sendBroadcast(intent)
    }
}
