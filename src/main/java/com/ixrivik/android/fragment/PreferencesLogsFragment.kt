/*
 * Shows a settings screen for push-message logs. It can display them, email them as a text
 * attachment, or clear them after the user confirms. The fullSummary property turns every
 * PushMessageLogger entry into text through getSinglePushLog, and both the on-screen view and the
 * emailed file use that text. Sending first saves the text to a temporary file through
 * IxrivikStorage, then hands content URIs to ExternalAppOpener from the save callback. Clearing
 * deletes the logs and then redraws the view.
 */
package com.ixrivik.android.fragment

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.core.net.toFile
import androidx.navigation.findNavController
import com.ixrivik.android.R
import com.ixrivik.android.fragment.dialogs.DialogOkCancel
import com.ixrivik.android.util.EmailBodyComposer
import com.ixrivik.android.util.ExternalAppOpener
import com.ixrivik.android.util.Flags
import com.ixrivik.android.util.MyBuildConfig
import com.ixrivik.android.util.communication.RunningCallsMonitor
import com.ixrivik.android.util.display.TimeFormatter
import com.ixrivik.android.util.logging.ExceptionHandler
import com.ixrivik.android.util.logging.PushMessageLogger
import com.ixrivik.android.util.storage.LogFile
import com.ixrivik.android.util.storage.MimeType
import com.ixrivik.android.util.storage.SubDir
import com.ixrivik.android.util.storage.IxrivikFile
import com.ixrivik.android.util.storage.IxrivikStorage
import com.ixrivik.android.wrapper.StandardCharsets
import java.util.concurrent.TimeUnit
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class PreferencesLogsFragment : BaseFragment(), KoinComponent {

    lateinit var rootView: View

    val externalAppOpener: ExternalAppOpener by inject()
    val emailBodyComposer: EmailBodyComposer by inject()
    val ixrivikStorage: IxrivikStorage by inject()
    val pushMessageLogger: PushMessageLogger by inject()
    val runningCallsMonitor: RunningCallsMonitor by inject()

    /**
     * This is rebuilt from the logger on every read, so the display and the emailed file each get
     * a fresh snapshot. With no logs it returns the load-empty error string instead of an empty
     * text.
     */
    val fullSummary: String
        get() = with(StringBuilder()) {
            val logs = pushMessageLogger.allPushMessageLogs
            if (logs.isEmpty()) {
                append(getString(R.string.error_message_load_empty))
            } else {
                // This reverses the returned list in place, so entries appear in the opposite
                // order to the one the logger gives.
                logs.reverse()
                logs.forEach { log ->
                    val info = getSinglePushLog(log)
                    append(info)
                    append("\n")
                    // Two newlines leave a blank line between consecutive entries.
                    append("\n")
                }
            }
            this.toString()
        }
    /**
     * This suffix is appended to the push-logs row title, and it is empty when the monitor is
     * inactive.
     */
    val runningCallsString: String
        get() = if (runningCallsMonitor.isRunningCallsMonitorActive()) " (running calls monitored)" else ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.detail_preferences_logs, container, false)
        with(rootView.findViewById<View>(R.id.sendLogs)) {
            findViewById<TextView>(R.id.title).text = getString(R.string.send_via_email)
        }
        rootView.findViewById<View>(R.id.sendLogs).setOnClickListener {
            sendPushLogsByEmail()
        }
        with(rootView.findViewById<View>(R.id.deleteLogs)) {
            findViewById<TextView>(R.id.title).text = getString(R.string.prefs_title_clear_push_logs)
        }
        rootView.findViewById<View>(R.id.deleteLogs).setOnClickListener {
            showConfirmClearPushLogsDialog()
        }
        // This runs after both rows are wired, because it fills or hides the separate pushLogs row
        // using the rootView already assigned above.
        showAllPushLogs()
        // Only when this flag is set is the back button shown; it navigates up within the
        // right-hand fragment container.
        if (Flags.isChromeBook) {
            rootView.findViewById<TextView>(R.id.back_button).visibility = View.VISIBLE
            rootView.findViewById<TextView>(R.id.back_button).setOnClickListener {
                activity?.apply {
                    findNavController(R.id.activity_right_fragment_container)?.navigateUp()
                }
            }
        }
        return rootView
    }

    private fun showAllPushLogs() {
        // Log contents appear on screen only in develop builds, and otherwise the row is hidden.
        // Sending by email still uses fullSummary in every build.
        if (MyBuildConfig.isDevelop()) {
            with(rootView.findViewById<View>(R.id.pushLogs)) {
                findViewById<TextView>(R.id.title).text = getString(R.string.push_logs) + runningCallsString
                findViewById<TextView>(R.id.summary).text = fullSummary
            }
        } else {
            with(rootView.findViewById<View>(R.id.pushLogs)) {
                visibility = View.GONE
            }
        }
    }

    private fun sendPushLogsByEmail() {
        try {
            val mimeTypeByEnum = MimeType(MimeType.TXT)
            // The millisecond timestamp gives each export its own name in the TEMP subdirectory.
            val fileName = "pushlogs_${System.currentTimeMillis()}.${mimeTypeByEnum.extension}"
            val file = IxrivikFile(
                activity as Context,
                fullSummary.toByteArray(StandardCharsets.UTF_8),
                SubDir.TEMP,
                fileName,
                mimeTypeByEnum
            )
            // The email is sent only from onFileSaved. A save reported through onFileSavedError
            // passes null, so it shows the toast without logging an exception.
            ixrivikStorage.save(file, activity = requireActivity(), object : IxrivikStorage.SaveFileCallback {
                override fun onFileSaved(ixrivikFile: IxrivikFile) {
                    sendEmail(ixrivikFile.fileUri)
                }

                override fun onFileSavedError() {
                    onFileSaveError(null)
                }
            })
        } catch (e: Exception) {
            // Exceptions thrown while building or saving the file are logged and reported with the
            // exception, then the same toast is shown.
            onFileSaveError(e)
        }
    }

    private fun sendEmail(attachmentLocation: Uri) {
        val subject = "Android " + getString(R.string.app_title) + " push logs"
        val to = arrayOf(Flags.ERROR_REPORT_EMAIL_ADDRESS_ANDROID_DEVS)
        val body = emailBodyComposer.getPushLogsEmailBody()
        val chooseTitle = getString(R.string.send_via_email)
        // toFile requires a file-scheme Uri, and FileProvider.getUriForFile needs a provider
        // registered under this authority whose paths cover the file. Otherwise it throws
        // IllegalArgumentException.
        val attachmentLocations = arrayListOf<Uri>(
            FileProvider.getUriForFile(
                requireActivity(),
                "com.ixrivik.android.ixrivik.file.provider",
                attachmentLocation.toFile()
            )
        )
        // The app log file is attached too when it exists
        val logFile = LogFile.getLogFile(requireContext())
        // The app log file is attached only if it exists, so the email carries one or two
        // attachments.
        if (logFile.exists()) {
            attachmentLocations.add(
                FileProvider.getUriForFile(
                    requireActivity(),
                    "com.ixrivik.android.ixrivik.file.provider",
                    logFile
                )
            )
        }
        externalAppOpener.sendEmail(
            activity = requireActivity(),
            subject = subject,
            toRecipients =  to,
            content = body,
            attachmentLocation = attachmentLocations,
            appChooserText = chooseTitle
        )
    }

    private fun onFileSaveError(e: Exception?) {
        // A null exception means the storage callback reported the failure, so there is nothing to
        // log and only the toast is shown.
        if (e != null) {
            ExceptionHandler().logAndReport("Could not save push logs file", e)
        }
        Toast.makeText(activity, getString(R.string.error_message_send_email), Toast.LENGTH_LONG).show()
    }

    private fun showConfirmClearPushLogsDialog() {
        DialogOkCancel.newInstance(
            requireContext(),
            message = getString(R.string.dialog_cache_clear_push_logs_confirm)
        )
            .setOkClickListener(object : DialogOkCancel.DialogOkClickListener {
                override fun onDialogOkClick() {
                    // The logs are deleted before the view is redrawn, so the summary then shows
                    // the empty-log message in develop builds.
                    pushMessageLogger.deleteAllPushLogs()
                    showAllPushLogs()
                }
            })
            .show(activity)
    }

    /**
     * Formats one entry as the event and message on one line, then the sent time, received time,
     * delay and message ID on separate lines.
     */
    fun getSinglePushLog(info: PushMessageLogger.Info): String = StringBuilder()
        .apply {
            // The event and the "Message: " label are appended with no separator between them. A
            // null event or body is simply left out.
            info.ixrivikPushEvent?.let { event -> append(event) }
            info.body?.let { body ->
                append("Message: ")
                append(body)
            }
            append("\n")
            append("Sent by server: ")
            append(info.readablePushSentTimeString)
            append("\n")
            append("Receive device: ")
            append(info.readablePushReceivedTimeString)
            append("\n")
            val delayInMilis = info.pushDelayInMillis
            // The comparison is strict, so a delay of 12000 ms gets the marker while exactly 10000
            // ms does not.
            if (delayInMilis > TimeUnit.SECONDS.toMillis(10)) {
                append("   ==>   ")
            }
            append("Delay: ")
            append(TimeFormatter.durationToReadableStringMillis(delayInMilis))
            append("\n")
            append("ID: ")
            append(info.messageId)
        }
        .toString()
}
