/*
 * Shows a dialog where the user types a personal message and then opens an email app with an error
 * report. Tapping the positive button builds a text report from the error data listener: the link,
 * the error detail and the stack trace. It saves that report as a temp file through
 * IxrivikStorage. Saving runs through a callback, and both success and failure end in sendEmail,
 * so the email opens either way. The listener decides the subject's error code and whether the
 * developers' address is added.
 */
package com.ixrivik.android.fragment.dialogs

import android.content.Context
import android.net.Uri
import android.text.util.Linkify
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.core.net.toFile
import com.ixrivik.android.R
import com.ixrivik.android.apicall.util.ErrorCategory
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
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class DialogErrorReport : BaseEditTextDialogFragment(), KoinComponent {

    companion object {
        /**
         * The context is only used to resolve the title string; the layout and title are set on
         * the new instance before it is returned.
         */
        fun newInstance(context: Context): DialogErrorReport {
            return DialogErrorReport().apply {
                setContentResource(R.layout.dialog_edit_text_with_additional_text)
                val title = context.getString(R.string.error_report_by_email)
                setTitle(title)
            }
        }

        /**
         * Shared by every instance; it is used only to log a failed save of the report file.
         */
        private val EXCEPTION_HANDLER = ExceptionHandler()

        /**
         * Null and any unlisted category return true. Connection, time-out, SSL, forbidden and
         * unauthenticated errors return false, so a TIME_OUT report gets an empty recipient list.
         */
        fun shouldReportToAndroidDevs(errorCategory: ErrorCategory?): Boolean {
            return when (errorCategory) {
                null -> true
                ErrorCategory.NO_NETWORK_CONNECTION, ErrorCategory.TIME_OUT, ErrorCategory.CONNECT_TIME_OUT,
                ErrorCategory.SSL_ERROR, ErrorCategory.FORBIDDEN, ErrorCategory.UNAUTHENTICATED -> false
                else -> true
            }
        }
    }

    val externalAppOpener: ExternalAppOpener by inject()
    val emailBodyComposer: EmailBodyComposer by inject()
    val ixrivikStorage: IxrivikStorage by inject()
    /**
     * It is read again on every tap, so the details come from whichever listener is set when the
     * user presses send.
     */
    private var errorData: RetrieveErrorDataListener? = null

    override fun getEditTextViewId(): Int = R.id.dialogInput

    override fun getHint(): String {
        return getString(R.string.email_body_error_personal_message)
    }

    override fun initRootView(view: ViewGroup): ViewGroup? {
        val rootView = super.initRootView(view)
        val sendViewButtonText = requireActivity().getString(R.string.view_email)
        // The positive button starts the save-then-email flow rather than closing the dialog
        // directly.
        initPositiveButton(rootView, sendViewButtonText, OnSendEmailClicked())
        initCancelButton(rootView)
        return rootView
    }

    override fun initContent(view: ViewGroup): ViewGroup {
        val layout = super.initContent(view)

        val additionalText = layout.findViewById<TextView>(R.id.additionalText)
        // URLs inside the privacy disclaimer become tappable links.
        additionalText.autoLinkMask = Linkify.WEB_URLS
        additionalText.text = requireActivity().getString(R.string.email_disclaimer_privacy)
        return layout
    }

    override fun onResume() {
        super.onResume()
        adjustDialogWithRespectToSoftKeyboard()
    }

    /**
     * It returns the dialog itself, so it can be chained after newInstance.
     */
    fun setRetrieveErrorDataListener(retrieveErrorDataListener: RetrieveErrorDataListener) = apply {
        errorData = retrieveErrorDataListener
    }

    /**
     * This class holds additional data for the error.
     */
    interface RetrieveErrorDataListener {

        /**
         * Link related to the error
         */
        val link: String

        /**
         * Detailed description of the exception
         */
        val errorDetailMessage: String

        /**
         * Stack trace shown by the exception
         */
        val stackTrace: String

        /**
         * The code of the error
         */
        val code: String

        /**
         * The payload of the request call
         */
        val payload: String

        /**
         * The category of the error.
         */
        val errorCategory: ErrorCategory?
    }

    private inner class OnSendEmailClicked : View.OnClickListener {
        override fun onClick(v: View) {
            // A failed save ends in sendEmail(null), so the email still opens, just without the
            // report attachment.
            saveErrorDetailsForAttachment(object : IxrivikStorage.SaveFileCallback {
                override fun onFileSavedError() {
                    onFileSaveError(Exception("The error report file was not saved"))
                }

                override fun onFileSaved(ixrivikFile: IxrivikFile) {
                    sendEmail(ixrivikFile.fileUri)
                }
            })
        }

        private fun saveErrorDetailsForAttachment(callback: IxrivikStorage.SaveFileCallback) {
            try {
                val extension = MimeType.TXT
                val mimeType = MimeType(extension)
                // The name has the form error_<currentTimeMillis>.<extension>. A new timestamp on
                // each tap keeps separate reports from reusing one name.
                val filename = "error_" + System.currentTimeMillis() + "." + mimeType.extension
                val fileContents = getAttachmentContents()
                val fileBytes = fileContents.toByteArray(StandardCharsets.UTF_8)
                val tempFile = IxrivikFile(
                    activity as Context,
                    fileBytes,
                    SubDir.TEMP,
                    filename,
                    mimeType
                )
                // The activity !! and the cast above throw if the dialog is detached. Such
                // exceptions are caught below and handled like a failed save.
                ixrivikStorage.save(tempFile, activity!!, callback)
            } catch (e: Exception) {
                // Any exception while building or saving the file is logged, and the email is sent
                // without the attachment.
                onFileSaveError(e)
            }
        }

        /**
         * Without a listener (for example after the dialog is recreated) the details are left
         * empty, and so is the error code in emailSubject.
         */
        private fun getAttachmentContents(): String {
            // A missing listener yields the sentinel, and a value equal to the sentinel is blanked
            // too. For example, a link equal to NO_LINK produces the section "Link:\n" followed by
            // an empty line.
            val link = getOptionalString(errorData?.link ?: DialogErrorDetail.NO_LINK, DialogErrorDetail.NO_LINK)
            val errorDetailMessage = getOptionalString(errorData?.errorDetailMessage ?: DialogErrorDetail.NO_ERROR_DETAIL_MESSAGE, DialogErrorDetail.NO_ERROR_DETAIL_MESSAGE)
            val stackTrace = getOptionalString(errorData?.stackTrace ?: DialogErrorDetail.NO_STACKTRACE, DialogErrorDetail.NO_STACKTRACE)
            return "Link:\n$link" + "\n\nError:\n$errorDetailMessage" + "\n\nStacktrace:\n$stackTrace"
        }

        /**
         * This is plain equality, so a null noString never matches and the string is returned
         * unchanged.
         */
        private fun getOptionalString(string: String, noString: String?): String {
            return if (string == noString) "" else string
        }

        fun onFileSaveError(e: Exception?) {
            // Both callers in this class pass a non-null exception. The logged message includes
            // the detail text when a listener is set.
            EXCEPTION_HANDLER.logAndReport("Could not save error report file for this error: ${errorData?.errorDetailMessage}", e!!)
            sendEmail(null)
        }

        fun sendEmail(attachmentLocation: Uri?) {
            // The report text is built again here, so the body carries the details even when no
            // file was attached.
            val bodyMessage = emailBodyComposer.getErrorReportEmailBody(input, getAttachmentContents())
            val title = requireActivity().getString(R.string.error_report_by_email)
            if (activity != null) {

                val uris = arrayListOf<Uri>()
                if (attachmentLocation != null) {
                    // The saved file's URI is turned back into a File and then into a content URI
                    // under the app's FileProvider authority. toFile only accepts file-scheme
                    // URIs.
                    val attachmentUri = FileProvider.getUriForFile(
                        activity!!, "com.ixrivik.android.ixrivik.file.provider",
                        attachmentLocation.toFile()
                    )
                    uris.add(attachmentUri)
                }

                // The app log is attached only when it exists on disk. The URI list can therefore
                // hold zero, one or two entries.
                val logFile = LogFile.getLogFile(requireContext())
                if (logFile.exists()) {
                    val logFileUri = FileProvider.getUriForFile(
                        activity!!, "com.ixrivik.android.ixrivik.file.provider",
                        logFile
                    )
                    uris.add(logFileUri)
                }

                externalAppOpener.sendEmail(activity!!, emailSubject, toRecipients, bodyMessage, uris, title)
            }
        }

        private val emailSubject: String
            get() {
                var subject = ""
                // A fragment that is not added gets an empty subject.
                if (isAdded) {
                    // The code is appended with no separator. For example, code "500" ends up
                    // directly after the formatted subject text.
                    subject = getString(R.string.error_report_email_subject).format(getString(R.string.app_title))
                    subject += errorData?.code ?: ""
                }
                return subject
            }

        private val toRecipients: Array<String>
            get() {
                val toRecipients = arrayListOf<String>()

                // When the category is excluded, the array is empty and the email app opens with
                // no recipient.
                if(shouldReportToAndroidDevs(errorData?.errorCategory)) {
                    toRecipients.add(Flags.ERROR_REPORT_EMAIL_ADDRESS_ANDROID_DEVS)
                }

                return toRecipients.toTypedArray()
            }
    }
}
