/*
 * Turns a RetrofitException into an error dialog fragment for a FragmentActivity. createDialog
 * first asks getSpecialErrorDialog for a dedicated connection dialog. If that returns null,
 * getGenericErrorDialog builds a DialogRetrofitErrorDetail whose title and message are picked by
 * category, with an optional caller message placed in front. For UNAUTHENTICATED errors,
 * dismissing the dialog restarts the app at LoginActivity unless that activity is already showing.
 * The Koin-injected Network is read only for connect timeouts.
 */
package com.ixrivik.android.server.error

import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.fragment.app.FragmentActivity

import com.ixrivik.android.R
import com.ixrivik.android.activity.LoginActivity
import com.ixrivik.android.fragment.dialogs.BaseDialogFragment
import com.ixrivik.android.fragment.dialogs.DialogErrorNetworkConnection
import com.ixrivik.android.server.model.RetrofitException
import com.ixrivik.android.util.Network

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class RetrofitErrorDialogFactory : KoinComponent {

    val network: Network by inject()

    /**
     * Default value for contextualMessage. It is compared by text in combineMessagesOrUseDefault,
     * so a caller passing this exact string gets the same result as passing nothing.
     */
    private val NO_CONTEXTUAL_MESSAGE = "NO_CONTEXTUAL_MESSAGE"

    fun createDialog(
        retrofitException: RetrofitException,
        activity: FragmentActivity,
        contextualMessage: String = NO_CONTEXTUAL_MESSAGE
    ): BaseDialogFragment {
        // A special dialog takes priority. The generic dialog is built only when the category has
        // no special handling.
        return getSpecialErrorDialog(activity, retrofitException)
            ?: getGenericErrorDialog(retrofitException, contextualMessage, activity)
    }

    private fun getSpecialErrorDialog(context: Context, exception: RetrofitException): BaseDialogFragment? {
        // Only NO_NETWORK_CONNECTION, CONNECT_TIME_OUT and HOST_ERROR produce a dialog here; the
        // else branch returns null so createDialog falls back to the generic path.
        return when (exception.category) {
            RetrofitException.Category.NO_NETWORK_CONNECTION ->
                DialogErrorNetworkConnection.newInstance(context)
            // When Wi-Fi is enabled, the timeout is shown as a network-connection problem (second
            // argument true). Otherwise it is treated as a server connection failure, with the
            // exception details attached.
            RetrofitException.Category.CONNECT_TIME_OUT ->
                if (network.isWifiEnabled) {
                    DialogErrorNetworkConnection.newInstance(context, true)
                } else {
                    DialogRetrofitErrorServerConnection.newInstance(context)
                        .setDetailInfo(exception)
                }
            RetrofitException.Category.HOST_ERROR ->
                DialogRetrofitErrorServerConnection.newInstance(context)
                    .setDetailInfo(exception)
            else -> null
        }
    }

    private fun getGenericErrorDialog(
        exception: RetrofitException,
        contextualMessage: String,
        activity: Activity
    ): DialogRetrofitErrorDetail {
        val context: Context = activity
        // The title and the message are chosen separately by category. A category missing from the
        // title list, such as NO_PERSON, still gets its own message but the plain default title.
        val title = getGenericDialogTitle(context, exception.category)
        val message = combineMessagesOrUseDefault(
            contextualMessage,
            getGenericDialogMessage(context, exception.category, exception.message)
        )
        // The details and any dismiss listener are attached before the dialog is returned. Showing
        // it is left to the caller.
        val dialog = DialogRetrofitErrorDetail.newInstance(title, message)
        dialog.setDetailInfo(exception)
        addSpecialDialogProperties(dialog, exception.category, activity)
        return dialog
    }

    private fun getGenericDialogTitle(context: Context, category: RetrofitException.Category): String {
        return when (category) {
            RetrofitException.Category.NETWORK_ERROR -> context.getString(R.string.error_dialog_title_network_error)
            RetrofitException.Category.TIME_OUT -> context.getString(R.string.error_dialog_title_time_out)
            RetrofitException.Category.SSL_ERROR -> context.getString(R.string.error_dialog_title_ssl_error)
            RetrofitException.Category.UNAUTHENTICATED -> context.getString(R.string.error_dialog_title_unauthenticated)
            RetrofitException.Category.FORBIDDEN -> context.getString(R.string.error_dialog_title_forbidden)
            RetrofitException.Category.SERVER_ERROR -> context.getString(R.string.error_dialog_title_server_error)
            else -> context.getString(R.string.error_dialog_title)
        }
    }

    private fun getGenericDialogMessage(
        context: Context,
        category: RetrofitException.Category,
        message: String?
    ): String {
        return when (category) {
            RetrofitException.Category.REQUEST_PREPARATION_ERROR -> context.getString(R.string.error_message_contact_admin_if_error_persists)
            RetrofitException.Category.NETWORK_ERROR -> context.getString(R.string.error_message_please_try_again_later)
            RetrofitException.Category.TIME_OUT -> context.getString(R.string.error_message_please_try_again)
            // The exception's own message is used when it is non-null. Otherwise the SSL text is
            // formatted with the brand name. Either way, the contact-admin line follows after a
            // blank line.
            RetrofitException.Category.SSL_ERROR -> {
                if (message != null) {
                    message + "\n\n" + context.getString(R.string.error_message_contact_admin)
                } else {
                    String
                        .format(
                            context.getString(R.string.error_message_ssl_error),
                            context.getString(R.string.brand_name)
                        )
                        .plus(
                            "\n\n" + context.getString(R.string.error_message_contact_admin)
                        )
                }
            }
            RetrofitException.Category.REQUEST_ERROR -> context.getString(R.string.error_message_contact_admin_if_error_persists)
            RetrofitException.Category.UNAUTHENTICATED -> context.getString(R.string.error_message_log_off_automatically_try_log_in_again)
            RetrofitException.Category.FORBIDDEN -> context.getString(R.string.error_message_not_allowed_to_view_content)
            RetrofitException.Category.NO_PERSON -> context.getString(R.string.error_message_user_person_not_found)
            else -> context.getString(R.string.error_message_contact_admin_if_error_persists)
        }
    }

    /**
     * For example, "Could not save." with "Please try again." gives "Could not save.\n\nPlease try
     * again.". An empty string or the sentinel gives only the default message.
     */
    private fun combineMessagesOrUseDefault(contextualMessage: String, defaultMessage: String): String {
        return if (contextualMessage != NO_CONTEXTUAL_MESSAGE && contextualMessage.isNotEmpty()) {
            contextualMessage + "\n\n" + defaultMessage
        } else {
            defaultMessage
        }
    }

    private fun addSpecialDialogProperties(
        dialog: DialogRetrofitErrorDetail,
        category: RetrofitException.Category,
        activity: Activity
    ) {
        // Only UNAUTHENTICATED adds behaviour. Every other category leaves the dialog unchanged.
        when (category) {
            RetrofitException.Category.UNAUTHENTICATED ->
                unregisterAndLogOffWhenDialogIsDismissed(dialog, activity)
            else -> return
        }
    }

    private fun unregisterAndLogOffWhenDialogIsDismissed(
        dialog: DialogRetrofitErrorDetail,
        activity: Activity
    ) {
        // No listener is set inside LoginActivity, so the user is not sent back to the screen
        // already showing.
        if (activity !is LoginActivity) {
            dialog.setDismissListener { startCredentialsActivity(activity) }
        }
    }

    protected fun startCredentialsActivity(activity: Activity) {
        // CLEAR_TASK together with NEW_TASK wipes the existing back stack, making LoginActivity
        // the only activity left. finish() then closes the current one.
        val intent = Intent(activity, LoginActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        activity.startActivity(intent)
        activity.finish()
    }
}
