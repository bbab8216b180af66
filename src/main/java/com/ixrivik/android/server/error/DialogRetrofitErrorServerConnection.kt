/*
 * Creates the server-connection error dialog: newInstance builds an instance and passes a fixed
 * title and a composed message to setBasicData inherited from DialogRetrofitErrorDetail. Only the
 * message varies, depending on whether the error arose during login.
 */
package com.ixrivik.android.server.error

import android.content.Context

import com.ixrivik.android.R

class DialogRetrofitErrorServerConnection : DialogRetrofitErrorDetail() {

    companion object {
        @JvmOverloads
        fun newInstance(
            context: Context,
            causedDuringLogin: Boolean = false
        ): DialogRetrofitErrorServerConnection {
            val dialog = DialogRetrofitErrorServerConnection()

            setBasicData(
                dialog,
                context.getString(R.string.error_dialog_title_server_connection_error),
                getMessage(context, causedDuringLogin)
            )

            return dialog
        }

        /**
         * When causedDuringLogin is true the text names a host or network error, otherwise an
         * unreachable host on the current network; both are followed by a blank line and the
         * contact-admin advice.
         */
        private fun getMessage(context: Context, causedDuringLogin: Boolean): String {
            val hostMessage =
                if (causedDuringLogin) {
                    context.getString(R.string.error_message_host_or_network_error)
                } else {
                    context.getString(R.string.error_message_host_not_reachable_on_current_network)
                }
            return hostMessage + "\n\n" + context.getString(R.string.error_message_contact_admin_if_error_persists)
        }
    }
}
