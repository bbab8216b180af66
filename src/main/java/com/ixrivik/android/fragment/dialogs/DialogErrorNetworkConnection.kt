/*
 * Builds the error dialog shown when there is no network, or when the server cannot be reached
 * over wifi. The companion's newInstance creates the dialog and sets its title and message from
 * the causedByConnectTimeOutOnWifi flag and the current wifi state. On ChromeBook it also starts a
 * SIP re-registration on a shared main-thread scope. When the dialog's view is built, initRootView
 * changes the buttons: a Settings button opens wifi settings and a Close button replaces the
 * negative button.
 */
package com.ixrivik.android.fragment.dialogs

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.bosphere.filelogger.FL
import com.ixrivik.android.R
import com.ixrivik.android.preferences.IxrivikPreferences
import com.ixrivik.android.sip.SIPLoginHandler
import com.ixrivik.android.sip.SIPManager
import com.ixrivik.android.util.Flags
import com.ixrivik.android.util.Network
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class DialogErrorNetworkConnection : DialogOkCancel() {

    companion object : KoinComponent {

        val network by inject<Network>()

        val prefs by inject<IxrivikPreferences>()

        /**
         * The job and scope belong to the companion, so every re-registration launched from
         * newInstance shares them and runs on the main dispatcher. This work is not tied to the
         * lifecycle of any single dialog.
         */
        private var job: CompletableJob = Job()
        private var coroutineScope = CoroutineScope(job + Dispatchers.Main)

        /**
         * Creates a new instance of [DialogErrorNetworkConnection]
         *
         * @param context The context.
         *
         * @return The new [DialogErrorNetworkConnection].
         */

        @JvmOverloads
        fun newInstance(context: Context, causedByConnectTimeOutOnWifi: Boolean = false): DialogErrorNetworkConnection {

            val dialog = DialogErrorNetworkConnection()

            setTitle(context, dialog, causedByConnectTimeOutOnWifi)
            setMessage(context, dialog, causedByConnectTimeOutOnWifi)

            dialog.isCancelable = false
            // The no-network case passes true and the wifi-timeout case passes false.
            dialog.shouldIgnoreInBackground(!causedByConnectTimeOutOnWifi)

            if (Flags.isChromeBook) {
                coroutineScope.launch {
                    // SIP is marked as unregistered before the re-register request. If
                    // SIPManager.instance is null, no request is made and the flag stays false.
                    prefs.isSipRegistered = false

                    SIPManager.instance
                        ?.tryToReRegisterBecauseRefreshFailed(
                            context,
                            object : SIPLoginHandler {
                                // Both callbacks only write debug log lines. Neither one updates
                                // the dialog or the preferences.
                                override fun onLoginSuccess(message: String) {
                                    try {
                                        FL.d(
                                            "DialogErrorNetworkConnection",
                                            "CBTEST DialogErrorNetworkConnection handleIncomingCall Login to Ixrivik Server onLoginSuccess: $message"
                                        )
                                    } catch (e: Exception) {
                                        FL.d(
                                            "DialogErrorNetworkConnection",
                                            "CBTEST DialogErrorNetworkConnection handleIncomingCall Login to Ixrivik Server Error: ${e.message}"
                                        )
                                    }
                                }

                                override fun onLoginFailure(errorMessage: String) {
                                    FL.d(
                                        "DialogErrorNetworkConnection",
                                        "CBTEST DialogErrorNetworkConnection handleIncomingCall Login to Ixrivik Server onLoginFailure: $errorMessage"
                                    )
                                }
                            }
                        )
                }
            }

            return dialog
        }

        /**
         * The timeout flag picks the server-connection title, and otherwise the no-network title
         * is used.
         */
        private fun setTitle(context: Context, dialog: DialogErrorNetworkConnection, causedByConnectTimeOutOnWifi: Boolean) {
            val title = if (causedByConnectTimeOutOnWifi)
                context.getString(R.string.error_dialog_title_server_connection_error)
            else
                context.getString(R.string.error_dialog_title_no_network_connection)

            dialog.setTitle(title)
        }

        private fun setMessage(context: Context, dialog: DialogErrorNetworkConnection, causedByConnectTimeOutOnWifi: Boolean) {

            // The message is built from up to three parts joined by newlines. These are an
            // optional wifi warning, the generic no-network text, and an optional admin hint. For
            // example, with wifi enabled but not connecting and the flag false, the result is the
            // wifi line plus the generic text.
            var message = ""

            // Show extra warning related to wifi settings
            if (causedByConnectTimeOutOnWifi || (network.isWifiEnabled && !network.isWifiConnectedOrConnecting)) {

                val wifiNetworkName = network.currentWifiNetworkName
                // If the reported network name equals this placeholder text, the wording without a
                // network name is used. Otherwise the name is inserted into the resource text with
                // String.format.
                val wifiString = if (wifiNetworkName == "<unknown ssid>") {
                    context.getString(R.string.error_message_no_network_connection_with_wifi)
                } else {
                    val partialMessage = context.getString(R.string.error_message_no_network_connection_with_wifi_x)
                    String.format(partialMessage, wifiNetworkName)
                }

                message += wifiString + "\n"
            }

            message += context.getString(R.string.error_message_no_network_connection)

            // Only the timeout case adds the admin hint, after a blank line.
            if (causedByConnectTimeOutOnWifi) {
                message += "\n\n" + context.getString(R.string.error_message_contact_admin_if_error_persists)
            }

            dialog.setMessage(message)
        }
    }


    override fun initRootView(view: ViewGroup): ViewGroup {

        // The parent builds the base layout first, so the button views exist before they are
        // changed here.
        val viewGroup = super.initRootView(view)

        // Add neutral button so the user can go to settings
        val moreButtonText = requireActivity().getString(R.string.Settings)
        initNeutralButton(viewGroup, moreButtonText) { openNetworkSettings() }

        // Hide the negative button; the positive button closes the dialog
        viewGroup.findViewById<Button>(R.id.dialog_button_negative).visibility = View.GONE
        val positiveButtonText = requireActivity().getString(R.string.close)
        initPositiveButton(viewGroup, positiveButtonText) { }

        return viewGroup
    }

    private fun openNetworkSettings() {
        // If the fragment is no longer attached to an activity, nothing happens.
        // FLAG_ACTIVITY_NEW_TASK opens the wifi settings screen in its own task.
        getActivity()?.let {
            val i = Intent(Settings.ACTION_WIFI_SETTINGS)
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            it.startActivityForResult(i, 0)
        }
    }

}
