/*
 * Shows an edit-text dialog where the user types a personal message and then sends an error report
 * through an external email app. Pressing the positive button writes the error details to a
 * temporary UTF-8 text file through IxrivikStorage, and the save callback leads to sendEmail with
 * the file's URI. A failed save or any exception leads to onFileSaveError instead, which logs the
 * problem and calls sendEmail(null), so the email step is reached either way. All report text, the
 * subject code and the recipients come from errorData, which must be set through
 * setRetrieveErrorDataListener after newInstance.
 */
package com.ixrivik.android.server.error

import android.content.Context
import android.net.Uri
import android.text.util.Linkify
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.FileProvider
import androidx.core.net.toFile
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import com.ixrivik.android.R
import com.ixrivik.android.fragment.dialogs.BaseEditTextDialogFragment
import com.ixrivik.android.fragment.dialogs.DialogErrorDetail
import com.ixrivik.android.server.model.RetrofitException.Category
import com.ixrivik.android.util.EmailBodyComposer
import com.ixrivik.android.util.ExternalAppOpener
import com.ixrivik.android.util.Flags
import com.ixrivik.android.util.logging.ExceptionHandler
import com.ixrivik.android.util.storage.LogFile
import com.ixrivik.android.util.storage.MimeType
import com.ixrivik.android.util.storage.SubDir
import com.ixrivik.android.util.storage.IxrivikFile
import com.ixrivik.android.util.storage.IxrivikStorage
import com.ixrivik.android.wrapper.StandardCharsets

/**
 * Dialog that lets the user add a personal message and send an error report by email. The error
 * details come from the listener set through setRetrieveErrorDataListener; without it (for
 * example after the dialog is recreated) the report is sent without details.
 */
class DialogRetrofitErrorReport : BaseEditTextDialogFragment(), KoinComponent {

    /**
     * Null until setRetrieveErrorDataListener is called; while null, link, message and stack trace
     * become empty text, the subject gets no code and the category falls back to UNEXPECTED_ERROR.
     */
    private var errorData: RetrieveErrorDataListener? = null
    val externalAppOpener: ExternalAppOpener by inject()
    val emailBodyComposer: EmailBodyComposer by inject()
    val ixrivikStorage: IxrivikStorage by inject()
    /**
     * Read only by onFileSaveError, to log and report a failed save of the attachment.
     */
    private val EXCEPTION_HANDLER = ExceptionHandler()


    override fun getEditTextViewId(): Int {
        return R.id.dialogInput
    }

    override fun getHint(): String {
        return getString(R.string.email_body_error_personal_message)
    }

    inner class OnSendEmailClicked : View.OnClickListener {

        /**
         * Both callback branches end in sendEmail; only the success branch passes a URI, so a
         * failed save still offers the email but without the details file.
         */
        override fun onClick(v: View) {
            saveErrorDetailsForAttachment(object : IxrivikStorage.SaveFileCallback {
                override fun onFileSaved(ixrivikFile: IxrivikFile) {
                    sendEmail(ixrivikFile.fileUri)
                }

                override fun onFileSavedError() {
                    onFileSaveError(Exception("The error report file was not saved"))
                }
            })
        }

        /**
         * The name is "error_" plus the current time in milliseconds plus the TXT extension, so
         * repeated reports get distinct names; anything thrown while building or saving the file
         * is handled like a reported save failure.
         */
        private fun saveErrorDetailsForAttachment(saveFileCallback: IxrivikStorage.SaveFileCallback) {
            try {
                val mimeType = MimeType(MimeType.TXT)
                val fileName = "error_" + System.currentTimeMillis() + "." + mimeType.extension
                val fileContents = attachmentContents
                val ixrivikFile =
                    IxrivikFile(
                        activity as Context,
                        fileContents.toByteArray(StandardCharsets.UTF_8),
                        SubDir.TEMP,
                        fileName,
                        mimeType
                    )
                // If the fragment is detached, activity!! throws here and the catch sends the flow
                // to onFileSaveError.
                ixrivikStorage.save(ixrivikFile, activity!!, saveFileCallback)
            } catch (e: Exception) {
                onFileSaveError(e)
            }
        }

        /**
         * Recomputed on every read and used both for the file and for the email body; with no
         * listener it yields "Link:\n\n\nError:\n\n\nStacktrace:\n", that is, three empty
         * sections.
         */
        private val attachmentContents: String
            get() {
                val link = getOptionalString(errorData?.link ?: DialogErrorDetail.NO_LINK, DialogErrorDetail.NO_LINK)
                val errorDetailMessage = getOptionalString(
                    errorData?.errorDetailMessage ?: DialogErrorDetail.NO_ERROR_DETAIL_MESSAGE,
                    DialogErrorDetail.NO_ERROR_DETAIL_MESSAGE
                )
                val stackTrace = getOptionalString(errorData?.stackTrace ?: DialogErrorDetail.NO_STACKTRACE, DialogErrorDetail.NO_STACKTRACE)

                return "Link:\n"
                        .plus(link)
                        .plus("\n\nError:\n")
                        .plus(errorDetailMessage)
                        .plus("\n\nStacktrace:\n")
                        .plus(stackTrace)
            }


        /**
         * Turns the placeholder into an empty string so placeholders never appear in the report;
         * any other value, including an empty one, passes through unchanged.
         */
        private fun getOptionalString(value: String, noValue: String): String {
            return if (value == noValue) "" else value
        }

        /**
         * Reached from the save-error callback and from exceptions in
         * saveErrorDetailsForAttachment; the report text still reaches the user through the email
         * body because sendEmail composes it from attachmentContents.
         */
        fun onFileSaveError(e: Exception?) {
            EXCEPTION_HANDLER.logAndReport(
                "Could not save error report file for this error: " + errorData?.errorDetailMessage,
                e!!
            )
            sendEmail(null)
        }

        fun sendEmail(attachmentLocation: Uri?) {
            // The body is composed before the isAdded check, so it is built even if the dialog
            // has been detached.
            val emailBody = emailBodyComposer.getErrorReportEmailBody(input, attachmentContents)

            // While detached, no email app is opened and the call does nothing further.
            if (isAdded && activity != null) {
                val activity = activity!!
                val emailTitle = activity.getString(R.string.error_report_by_email)
                val attachmentList: ArrayList<Uri> = ArrayList()
                // toFile requires a file: URI; the file is re-exposed as a content URI through
                // FileProvider so the receiving email app can read it.
                attachmentLocation?.let { attachmentLocation ->
                    val errorReportFile = attachmentLocation.toFile()
                    val errorReportAttachment = FileProvider.getUriForFile(
                        activity,
                        "com.ixrivik.android.ixrivik.file.provider",
                        errorReportFile
                    )
                    attachmentList.add(errorReportAttachment)
                }

                // The log file is attached on its own, whenever it exists, whether or not the
                // report file was saved.
                val logFile = LogFile.getLogFile(activity)
                if (logFile.exists()) {
                    val logFileAttachment = FileProvider.getUriForFile(
                        activity,
                        "com.ixrivik.android.ixrivik.file.provider",
                        logFile
                    )
                    attachmentList.add(logFileAttachment)
                }

                externalAppOpener.sendEmail(
                    activity,
                    emailSubject,
                    toRecipients,
                    emailBody,
                    attachmentList,
                    emailTitle
                )
            }
        }

        /**
         * Empty when detached; otherwise the formatted subject with the app title, followed
         * directly by the error code, or by nothing when no listener is set.
         */
        private val emailSubject: String
            get() = if (isAdded) {
                String.format(
                    getString(R.string.error_report_email_subject),
                    getString(R.string.app_title)
                ) + (errorData?.code ?: "")
            } else ""

        /**
         * Holds either no address or exactly one, decided by shouldReportToAndroidDevs on the
         * error category.
         */
        private val toRecipients: Array<String>
            get() {
                val toRecipients = ArrayList<String>()

                val errorCategory = errorData?.errorCategory ?: Category.UNEXPECTED_ERROR
                if (shouldReportToAndroidDevs(errorCategory)) {
                    toRecipients.add(Flags.ERROR_REPORT_EMAIL_ADDRESS_ANDROID_DEVS)
                }

                return toRecipients.toTypedArray()
            }
    }

    /**
     * The positive button, labelled view_email, starts the save-then-email flow in
     * OnSendEmailClicked.
     */
    override fun initRootView(view: ViewGroup): ViewGroup {
        val group = super.initRootView(view)
        group.also {
            initPositiveButton(
                it,
                requireActivity().getString(R.string.view_email),
                OnSendEmailClicked()
            )
            initCancelButton(it)
        }
        return group
    }

    override fun initContent(view: ViewGroup): ViewGroup {
        val group = super.initContent(view)
        group.also {
            // The mask is set before setText so the web URLs in the privacy disclaimer become
            // clickable when the text is applied.
            it.findViewById<TextView>(R.id.additionalText).apply {
                autoLinkMask = Linkify.WEB_URLS
            }
            it.findViewById<TextView>(R.id.additionalText)
                .setText(requireActivity().getString(R.string.email_disclaimer_privacy))
        }

        return group
    }

    override fun onResume() {
        super.onResume()

        adjustDialogWithRespectToSoftKeyboard()
    }

    /**
     * payload is not read by this dialog; a null errorCategory is treated as UNEXPECTED_ERROR.
     */
    interface RetrieveErrorDataListener {
        val errorDetailMessage: String
        val code: String
        val link: String
        val stackTrace: String
        val payload: String
        val errorCategory: Category?
    }

    /**
     * Returns the dialog so the call can be chained after newInstance.
     */
    fun setRetrieveErrorDataListener(retrieveErrorDataListener: RetrieveErrorDataListener): DialogRetrofitErrorReport {
        errorData = retrieveErrorDataListener
        return this
    }

    companion object {
        /**
         * Uses the layout containing additionalText, which initContent fills; the error data
         * listener must still be set by the caller.
         */
        fun newInstance(context: Context): DialogRetrofitErrorReport {
            val dialog = DialogRetrofitErrorReport()

            dialog.setContentResource(R.layout.dialog_edit_text_with_additional_text)
            dialog.setTitle(context.getString(R.string.error_report_by_email))

            return dialog
        }

        /**
         * Connectivity, timeout, SSL and authorization failures return false; every other category
         * returns true, including the UNEXPECTED_ERROR fallback. For example, TIME_OUT gives an
         * empty recipient list, while UNEXPECTED_ERROR adds
         * ERROR_REPORT_EMAIL_ADDRESS_ANDROID_DEVS.
         */
        fun shouldReportToAndroidDevs(errorCategory: Category): Boolean {
            return when (errorCategory) {
                Category.NO_NETWORK_CONNECTION,
                Category.TIME_OUT,
                Category.CONNECT_TIME_OUT,
                Category.SSL_ERROR,
                Category.FORBIDDEN,
                Category.UNAUTHENTICATED -> false
                else -> true
            }
        }
    }
}
