/*
 * Routes incoming intents to the matching action. Notification clicks open a chat, a voicemail
 * destination or the home screen. A transfer notification goes to the running calls monitor. View
 * or dial intents that carry a phone number URI open a call confirmation dialog, and confirming it
 * starts the call. doIntentAction is the entry point: it checks the intent action and hands off to
 * private handlers that read the extras or the data string. Collaborators are injected lazily
 * through Koin, and the class also opens system settings screens.
 */
package com.ixrivik.android.util

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.navigation.findNavController
import com.ixrivik.android.R
import com.ixrivik.android.activity.BaseActivity
import com.ixrivik.android.enums.AddressableType
import com.ixrivik.android.enums.ChatSource
import com.ixrivik.android.enums.CommunicationInputType
import com.ixrivik.android.fragment.dialogs.DialogCallConfirmation
import com.ixrivik.android.interfaces.ActivityToFragmentCommunicationCallback
import com.ixrivik.android.interfaces.MessageListener
import com.ixrivik.android.model.PhoneNumber
import com.ixrivik.android.model.PushedAddressable
import com.ixrivik.android.model.notification.ChatNotification
import com.ixrivik.android.navigation.StartCallHandler
import com.ixrivik.android.util.communication.IncomingChatHandler
import com.ixrivik.android.util.communication.RunningCallsMonitor
import com.ixrivik.android.util.conversion.UriFormatter
import com.ixrivik.android.util.logging.Log
import com.ixrivik.restclient.model.AddressableReference
import java.net.URLDecoder
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * This class is responsible for handling the Intent action such as click to dial.
 */
class IntentHandler : KoinComponent {

    /**
     * Each of these dependencies is taken from the Koin container the first time it is accessed,
     * not when the handler is constructed.
     */
    val callScreenHandler : CallScreenHandler by inject()
    val startCallHandler  : StartCallHandler by inject()
    val ixrivikNotifications : IxrivikNotifications by inject()
    private val incomingChatHandler : IncomingChatHandler by inject()
    private val uriFormatter : UriFormatter by inject()
    val runningCallsMonitor : RunningCallsMonitor by inject()

    private val TAG = Log.getTag(IntentHandler::class.java)

    /**
     * Set once the provisioning init has made its API call.
     */
    var isInitCalled = false

    /**
     * Anyone can read this flag, but it can only be changed through setIsNoCodeDialogShowing.
     */
    var isNoCodeDialogShowing = false
        private set

    fun setIsNoCodeDialogShowing(isShowing: Boolean) {
        isNoCodeDialogShowing = isShowing
    }

    /**
     * The system screen of default apps, where the user picks (or drops) the phone app.
     */
    fun getSetDefaultDialerIntent(): Intent = Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)

    /**
     * Opens a power-management screen. If the lowercased device brand contains the checked string,
     * it tries a vendor component and falls back to the battery optimization list. On any other
     * brand it opens this app's details page instead.
     */
    fun openPowerSettings(context : FragmentActivity) {
        val manufacturer = Build.BRAND.lowercase()
        if(manufacturer.contains("huawei")) {
                    try {
                        // Open App Launch
                        val intent = Intent()
                        intent.component = ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.bootstart.BootStartActivity")
                        intent.component = ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")
                        // If the component is not installed, startActivity throws and the catch
                        // opens the generic battery optimization settings instead.
                        context.startActivity(intent)
                    } catch (e2: Exception) {
                        // Settings Ignore Battery Optimization screen
                        // Fallback to generic battery optimization overview
                        val intent = Intent()
                        intent.action = Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
                        context.startActivity(intent)
                    }
        }
        else {
            openAppSettings (context)
        }
    }

    fun openAppSettings (context : FragmentActivity) {
        // The package-scheme URI built from this app's package name makes the details screen show
        // this app.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", context.packageName, null))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /**
     * Chooses a handler from the intent action. A null action returns at once, and an action that
     * matches none of the three branches only leaves the debug log.
     */
    fun doIntentAction(
        intent: Intent,
        activity: BaseActivity
    ) {
        val action = intent.action
        Log.d(TAG, "IntentHandler with action: $action called.")

        // If the required action is not specified then just return...
        if (action == null) return

        // Handle FCM notification clicks
        if (action == IxrivikNotifications.NotificationActionType.FCM_PUSH_NOTIFICATION) {
            startedFromPushNotification(activity, intent)
        }

        else if (action == IxrivikNotifications.NotificationActionType.TRANSFER_CALL_NOTIFICATION) {
            runningCallsMonitor.transfer(activity, activity, null)
        }

        // Handle phone number clicks
        else if ((action == Intent.ACTION_VIEW) || (action == Intent.ACTION_DIAL)) {
            startedWithOtherAction(activity, intent)
        }
    }

    /**
     * Reads NOTIFICATION_TYPE from the extras and navigates according to it. If the bundle or the
     * type is missing, it only logs a warning and returns.
     */
    private fun startedFromPushNotification(
        mActivity: BaseActivity,
        intent: Intent
    ) {
        // Get extras from the notification
        val extras = intent.extras
        if (extras == null) {
            Log.w(TAG, "Ixrivik notification misses a bundle")
            return
        }

        // Get the notification type
        val notificationType = extras.getSerializable(
            ixrivikNotifications.NOTIFICATION_TYPE) as IxrivikNotifications.NotificationType?
        if (notificationType == null) {
            Log.w(TAG, "Ixrivik notification bundle is missing the 'NOTIFICATION_TYPE' parameter")
            return
        }
        Log.d(TAG, "Started from notification: type=$notificationType")

        // Continue according to the type
        when (notificationType) {
            IxrivikNotifications.NotificationType.CHAT -> {
                // The chat notification extra must be present and of this type, because the
                // non-null cast throws otherwise. It is passed to the incoming chat handler and
                // marked as a notification click.
                val chatNotification = extras.getSerializable(
                    Flags.CHAT_NOTIFICATION
                ) as ChatNotification
                incomingChatHandler.onTriggerChat(
                    mActivity,
                    chatNotification,
                    ChatSource.NOTIFICATION_CLICK
                )
            }

            IxrivikNotifications.NotificationType.VOICEMAIL -> {
                val pushedAddressable = extras.getSerializable(
                    Flags.ADDRESSABLE
                ) as PushedAddressable
                // Builds a reference from the pushed oid, object type and name. It then opens the
                // addressable communication destination with no input type preselected.
                val addressableReference = AddressableReference(
                    pushedAddressable.oid,
                    AddressableType.fromString(pushedAddressable.objectType),
                    pushedAddressable.name
                )
                val communicationDestBundle = bundleOf(
                    "communicationInputType" to CommunicationInputType.NONE,
                    "addressableReference" to addressableReference
                )
                // The activity must host a NavController in the left fragment container, or this
                // lookup throws.
                mActivity.findNavController(R.id.activity_left_fragment_container)
                    .navigate(R.id.addressable_communication_dest_dest, communicationDestBundle)
            }

            // Missed calls go to the home destination, the same as every other type.
            IxrivikNotifications.NotificationType.MISSED_CALL -> {
                val navController = mActivity.findNavController(R.id.activity_left_fragment_container)
                navController.navigate(R.id.to_home_dest)
            }

            else -> {
                // Go to home
                val navController = mActivity.findNavController(R.id.activity_left_fragment_container)
                navController.navigate(R.id.to_home_dest)
            }
        }
    }

    /**
     * Decodes the intent's data string and continues only when the result is a phone number URI.
     * If there is no data, or the URI is some other kind, nothing happens.
     */
    private fun startedWithOtherAction(
        activity: BaseActivity,
        intent: Intent
    ) {
        val dataString = intent.dataString

        // Do we have the uri?
        if (dataString != null) {
            // URLDecoder uses form decoding, so a literal '+' becomes a space, while '%2B' becomes
            // '+'.
            var phoneNumberUri: String = URLDecoder.decode(dataString, "UTF-8")

            // Decoding turns the '+' into a space, so restore it
            if (dataString.indexOf("+") == 4)
                phoneNumberUri = phoneNumberUri.replace("tel: ", "tel:+")

            if (uriFormatter.isPhoneNumberUri(phoneNumberUri)) // Is it a phone number uri?
            {
                startedWithPhoneNumberClick(activity, phoneNumberUri)
            }
        }
    }

    /**
     * Clears any addressable on the call screen handler, then shows a confirmation dialog for the
     * number. The value the dialog sends back is turned into a tel URI, parsed into a PhoneNumber
     * and passed to the start call handler.
     */
    private fun startedWithPhoneNumberClick(
        activity: BaseActivity,
        data: String
    ) {
        callScreenHandler.callAddressable = null
        DialogCallConfirmation.newInstance(activity, data,
            object : ActivityToFragmentCommunicationCallback {
                override fun sendData(value: String) {
                    val phoneNumberUri = "tel: $value"
                    val formattedPhoneNumber: PhoneNumber =
                        uriFormatter.getPhoneNumberFromUri(phoneNumberUri)
                    startCallHandler.execute(formattedPhoneNumber,
                        activity,
                        activity as MessageListener
                    )
                }
            })
    }

}
