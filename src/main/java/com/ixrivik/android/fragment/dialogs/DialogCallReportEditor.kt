/*
 * Shows an edit-text dialog for writing a report on a call-log communication and sends the edit to
 * the server as a patch. newInstance stores the communication in the fragment arguments.
 * initContent reads it back through callLogFromArgs and puts its content text into the input, all
 * selected. On save, OnSaveClicked builds a copy carrying the typed text as subject and contents,
 * and updateCommunicationContents diffs that copy against the held original with
 * CommunicationPatcher and sends the operations through the injected service. The reply is handled
 * on the main thread, and a failure opens an error dialog on the activity.
 */
package com.ixrivik.android.fragment.dialogs

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Point
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import com.ixrivik.android.R
import com.ixrivik.android.server.error.RetrofitErrorDialogFactory
import com.ixrivik.android.server.model.asRetrofitException
import com.ixrivik.android.server.service.CommunicationApiService
import com.ixrivik.restclient.json.PatchDocument
import com.ixrivik.restclient.json.patchers.CommunicationPatcher
import com.ixrivik.restclient.model.Comment
import com.ixrivik.restclient.model.Communication

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class DialogCallReportEditor : BaseEditTextDialogFragment(), KoinComponent {
    companion object {
        /**
         * Sets the content layout, title and arguments, so a dialog built with the bare
         * constructor would lack all three; the communication is stored under the enum constant's
         * name, which callLogFromArgs uses to read it back.
         */
        fun newInstance(activity: Activity, callLog: Communication): DialogCallReportEditor {
            val dialog = DialogCallReportEditor()
            dialog.setContentResource(R.layout.dialog_edit_text)
            dialog.setTitle(activity.getString(R.string.write_call_report))
            dialog.arguments = Bundle().apply {
                putSerializable(Args.CALL_LOG.name, callLog)
            }

            return dialog
        }
    }

    private enum class Args {
        CALL_LOG
    }

    interface CallbackCallReport {
        fun callReportChanged(communication: Communication)
    }

    val communicationApiService: CommunicationApiService by inject()
    /**
     * Placeholder until onCallLogLoaded stores the communication from the arguments; the save
     * handler copies and diffs against whatever this holds at click time.
     */
    private var callLog = Communication(Communication.CommunicationType.CALL_LOG)
    private var callback: CallbackCallReport? = null

    protected val compositeDisposable = CompositeDisposable()

    val callLogFromArgs: Communication
        get() = argumentsForDialog.getSerializable(Args.CALL_LOG.name) as Communication

    override fun getHint(): String = getString(R.string.type_a_report)

    override fun getEditTextViewId(): Int = R.id.dialogInput

    @SuppressLint("CheckResult")
    override fun initRootView(view: ViewGroup): ViewGroup? {
        val result = super.initRootView(view)

        // The literal is used only when the fragment has no context.
        val saveString = context?.getString(R.string.save) ?: "Save"
        initPositiveButton(result, saveString, OnSaveClicked())
        initCancelButton(result)

        return result
    }

    override fun initContent(view: ViewGroup): ViewGroup {
        val result = super.initContent(view)
        // The input is filled from the arguments each time content is built, not from a saved
        // field.
        onCallLogLoaded(callLogFromArgs)
        return result
    }

    override fun onResume() {
        super.onResume()
        val window = dialog?.window ?: return
        val size = Point()
        val display = window.windowManager
        display.defaultDisplay.getSize(size)
        // Width is 95 percent of the display width, truncated: a 1080-pixel-wide display gives a
        // 1026-pixel dialog, while height follows the content.
        window.setLayout(((size.x * 0.95).toInt()), WindowManager.LayoutParams.WRAP_CONTENT)
        window.setGravity(Gravity.CENTER)
    }

    private fun onCallLogLoaded(callLog: Communication) {
        // When the fragment is not attached, nothing is loaded and callLog keeps its placeholder
        // value.
        if (!isAdded)
            return

        this.callLog = callLog
        val contents = callLog.contents
        // A null content text shows as an empty input.
        setTextAndSelectAll(contents.content ?: "")
    }

    /**
     * Returns the dialog so the call can be chained after newInstance.
     */
    fun setCallback(callback: CallbackCallReport): DialogCallReportEditor {
        this.callback = callback
        return this
    }

    private inner class OnSaveClicked : View.OnClickListener {
        @SuppressLint("CheckResult")
        override fun onClick(v: View) {
            val comment = callLog.contents
            // Edits go on a copy so callLog stays unchanged as the baseline the patcher compares
            // against; editing callLog in place would leave no difference to send.
            val copy = copy(callLog)
            val text = input
            // The subject keeps at most 200 characters; a 250-character report gives characters 0
            // to 199, while exactly 200 is kept whole.
            if (text.length > 200)
                copy.subject = text.substring(0, 200)
            else
                copy.subject = text
            // A new Comment replaces the shared one on the copy, keeping the existing comment's
            // oid with the new text, so the original's comment object is not altered.
            copy.contents = Comment(comment.oid, text)
            updateCommunicationContents(copy, callLog)
        }
    }

    @SuppressLint("CheckResult")
    private fun updateCommunicationContents(updatedCommunication: Communication, originalCommunication: Communication) {
        val communicationPatcher = CommunicationPatcher()
        // Operations describe how the updated object differs from the original, so the argument
        // order matters.
        val patchOperations = communicationPatcher.getPatchOperationsForObject(updatedCommunication, originalCommunication)
        // The save button dismisses the dialog before the patch returns, so an error is shown on
        // the activity taken now.
        val activity = requireActivity()
        compositeDisposable.add(communicationApiService
            .patchCommunication(updatedCommunication.oid, PatchDocument(patchOperations))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                if (!isAdded) {
                    callback!!.callReportChanged(updatedCommunication)
                }

                // The dialog closes on success through onBackPressed.
                onBackPressed()
            }, { e ->
                RetrofitErrorDialogFactory().createDialog(e.asRetrofitException(), activity).show(activity)
            }))
    }

    /**
     * Field-by-field shallow copy: list and object fields such as participants, attachments and
     * contents still refer to the original's values.
     */
    private fun copy(communication: Communication): Communication {
        return Communication(
            communication.oid,
            communication.communicationType,
            communication.commonName,
        ).also {
            it.subject = communication.subject
            it.date = communication.date
            it.contents = communication.contents
            it.durationSec = communication.durationSec
            it.status = communication.status
            it.isIncoming = communication.isIncoming
            it.setIsRead(communication.isRead)
            it.isFlagged = communication.isFlagged
            it.setHasRecordedAudio(communication.hasRecordedAudio())
            it.setHasAttachment(communication.hasAttachment())
            it.setHasInlineAttachment(communication.hasInlineAttachment())
            it.associatedAddressable = communication.associatedAddressable
            it.contentSummary = communication.contentSummary
            it.setIsContentSummaryComplete(communication.isContentSummaryComplete)
            it.participants = communication.participants
            it.attachments = communication.attachments
            it.setIsVoicemail(communication.isVoicemail)
            it.isVoicemailIsHeard = communication.isVoicemailIsHeard
            it.isRetrieved = communication.isRetrieved
            it.isExpanded = communication.isExpanded
        }
    }

    fun setListeners(): DialogCallReportEditor {
        return this
    }
}
