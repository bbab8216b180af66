/*
 * Shows a REST error in a dialog and keeps its details for an error report. setDetailInfo turns a
 * RestResponse into string arguments keyed by the Args names, and the overriding properties read
 * them back, using a NO_* sentinel when a value is missing. Once the content view exists,
 * initContent finds the info views and fills only those fields that differ from their sentinel.
 * The report button opens DialogErrorReport with this dialog as its data source. Create the dialog
 * through newInstance, then call setDetailInfo before showing it.
 */
package com.ixrivik.android.fragment.dialogs

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import com.ixrivik.android.R
import com.ixrivik.android.apicall.util.ErrorCategory
import com.ixrivik.android.util.MyBuildConfig
import com.ixrivik.android.util.logging.ExceptionHandler
import com.ixrivik.restclient.RestResponse
import com.ixrivik.restclient.core.ClientErrorCode
import com.ixrivik.restclient.model.response.ClientErrorResponse
import com.ixrivik.restclient.model.response.ErrorResponse

class DialogErrorDetail : BaseDialogFragment(), DialogErrorReport.RetrieveErrorDataListener {

    /**
     * Bundle.getString with a default returns the default when the key is absent or mapped to
     * null, so every getter yields either real text or its NO_* sentinel.
     */
    override val code: String get() {
        return getArgumentsForDialog().getString(Args.ERROR_CODE.name, NO_CODE)
    }

    override val errorDetailMessage: String get() {
        return getArgumentsForDialog().getString(Args.ERROR_DETAIL_MESSAGE.name, NO_ERROR_DETAIL_MESSAGE)
    }

    fun getShortThrowableInfo(): String {
        return getArgumentsForDialog().getString(Args.ERROR_SHORT_THROWABLE_INFO.name, NO_SHORT_THROWABLE_INFO)
    }

    override val stackTrace: String get() {
        return getArgumentsForDialog().getString(Args.ERROR_STACKTRACE.name, NO_STACKTRACE)
    }

    override val link: String get() {
        return getArgumentsForDialog().getString(Args.LINK.name, NO_LINK)
    }

    override val payload: String get() {
        return getArgumentsForDialog().getString(Args.PAYLOAD.name, NO_PAYLOAD)
    }

    /**
     * Null when no category was stored, since getSerializable has no default.
     */
    override val errorCategory: ErrorCategory? get() {
        return getArgumentsForDialog().getSerializable(Args.ERROR_CATEGORY.name) as ErrorCategory?
    }

    /**
     * Stays null until initContent runs, so the show* helpers do nothing before then.
     */
    private var infoContainer: View? = null

    private var infoButton: ImageButton? = null

    /**
     * Returns this so it can be chained after newInstance.
     */
    fun setDetailInfo(restResponse: RestResponse): DialogErrorDetail {
        val errorResponse = restResponse.errorResponse
        val bundle = Bundle()
        bundle.putString(Args.ERROR_CODE.name, errorResponse.code.toString())
        bundle.putString(Args.ERROR_DETAIL_MESSAGE.name, errorResponse.toString())
        bundle.putString(Args.ERROR_SHORT_THROWABLE_INFO.name, getShortThrowableInfo(errorResponse))
        bundle.putString(Args.ERROR_STACKTRACE.name, getStackTraceString(errorResponse))
        // A missing link is stored as null, which the link getter turns into NO_LINK.
        bundle.putString(Args.LINK.name, restResponse.link?.getFullApiLink())
        bundle.putString(Args.PAYLOAD.name, getPayload(errorResponse))
        bundle.putSerializable(Args.ERROR_CATEGORY.name, ErrorCategory.getFrom(errorResponse))
        // Merged into the arguments already set, so title, message and content layout stored by
        // setBasicData stay; this must run before the dialog is shown.
        arguments = bundle
        return this
    }

    /**
     * Only client-side errors produce info, for example a throwable of class Foo with a connect
     * timeout gives "Foo (Connection)". For other responses the sentinel stays. An anonymous class
     * has an empty simpleName, which ifEmpty maps back to the sentinel.
     */
    private fun getShortThrowableInfo(errorResponse: ErrorResponse): String {
        var shortInfo = NO_SHORT_THROWABLE_INFO
        if (errorResponse is ClientErrorResponse) {

            val clientErrorResponse = errorResponse

            shortInfo = clientErrorResponse.throwable.javaClass.simpleName

            if (clientErrorResponse.isConnectTimeout) {
                shortInfo += " (Connection)"
            }
        }
        return shortInfo.ifEmpty { NO_SHORT_THROWABLE_INFO }
    }

    /**
     * Server-side error responses carry no throwable, so they keep NO_STACKTRACE.
     */
    private fun getStackTraceString(errorResponse: ErrorResponse): String {
        var stackTraceString = NO_STACKTRACE
        if (errorResponse is ClientErrorResponse) {

            val clientErrorResponse = errorResponse
            stackTraceString = ExceptionHandler.getStacktraceString(clientErrorResponse.throwable)
        }
        return stackTraceString.ifEmpty { NO_STACKTRACE }
    }

    /**
     * A payload is kept only for the four JSON or validation client error codes. A null or empty
     * payload becomes NO_PAYLOAD.
     */
    private fun getPayload(errorResponse: ErrorResponse): String {
        var payload: String? = NO_PAYLOAD
        if (errorResponse is ClientErrorResponse) {

            val clientErrorResponse = errorResponse
            val code = clientErrorResponse.clientErrorCode
            if ((code == ClientErrorCode.REQUEST_JSON_ERROR) ||
                (code == ClientErrorCode.RESPONSE_JSON_ERROR) ||
                (code == ClientErrorCode.REQUEST_VALIDATION_ERROR) ||
                (code == ClientErrorCode.RESPONSE_VALIDATION_ERROR)
            ) {
                payload = clientErrorResponse.payload
            }
        }
        return payload?.ifEmpty { NO_PAYLOAD } ?: NO_PAYLOAD
    }

    /**
     * Adds a cancel button and a report button to the root produced by the base class.
     */
    override fun initRootView(view: ViewGroup): ViewGroup {
        val adjustedView: ViewGroup = super.initRootView(view)
        initCancelButton(adjustedView)
        initPositiveButton(adjustedView, getString(R.string.error_report_button), SendEmailClickListener())
        return adjustedView
    }

    /**
     * Both views must be looked up before initOptionalFields, because every show* helper reads
     * them from infoContainer.
     */
    override fun initContent(view: ViewGroup): ViewGroup {
        val adjustedView: ViewGroup = super.initContent(view)
        infoButton = adjustedView.findViewById(R.id.dialog_error_info_button)
        infoContainer = adjustedView.findViewById<LinearLayout>(R.id.dialog_error_info_container)
        initOptionalFields()
        return adjustedView
    }

    /**
     * Each field is displayed only when its value differs from the sentinel, so unset fields keep
     * their layout state. The stack trace and payload are never shown here; they are only exposed
     * through the properties to DialogErrorReport.
     */
    private fun initOptionalFields() {
        val link = this.link
        if (link != NO_LINK) {
            showLink(link)
        }

        val errorDetailMessage = this.errorDetailMessage
        if (errorDetailMessage != NO_ERROR_DETAIL_MESSAGE) {
            showErrorDetailMessage(errorDetailMessage)
        }

        val shortThrowableInfo = getShortThrowableInfo()
        if (shortThrowableInfo != NO_SHORT_THROWABLE_INFO) {
            showShortThrowableInfo(shortThrowableInfo)
        }

        showInfoButton()
    }

    /**
     * The visibility check means the click listener is attached at most once, however often this
     * is called.
     */
    protected fun showInfoButton() {
        // on production app, its not usefull to display "technical" information
        if (MyBuildConfig.isDevelop()) {
            if (infoButton!!.visibility != View.VISIBLE) {
                infoButton!!.visibility = View.VISIBLE
                infoButton!!.setOnClickListener {
                    toggleDetailedInfo()
                }
            }
        }
    }

    /**
     * Flips the container between VISIBLE and GONE, and does nothing while infoContainer is null.
     */
    private fun toggleDetailedInfo() {
        if ((infoContainer?.visibility == View.VISIBLE)) {
            infoContainer?.visibility = View.GONE
        } else {
            infoContainer?.visibility = View.VISIBLE
        }
    }

    protected fun showLink(link: String) {
        infoContainer?.findViewById<TextView>(R.id.linkView)?.text = link
        infoContainer?.findViewById<TextView>(R.id.linkView)?.visibility = View.VISIBLE
    }

    protected fun showErrorDetailMessage(errorDetailMessage: String) {
        infoContainer?.findViewById<TextView>(R.id.errorDetailMessageView)?.setText(errorDetailMessage)
        infoContainer?.findViewById<TextView>(R.id.errorDetailMessageView)?.visibility = View.VISIBLE
    }

    /**
     * Receives the short throwable info from initOptionalFields, despite the parameter name.
     */
    protected fun showShortThrowableInfo(stackTrace: String) {
        infoContainer?.findViewById<TextView>(R.id.errorShortThrowableInfoView)?.setText(stackTrace)
        infoContainer?.findViewById<TextView>(R.id.errorShortThrowableInfoView)?.visibility = View.VISIBLE
    }

    /**
     * Passes this dialog as RetrieveErrorDataListener, so the report reads code, message, stack
     * trace, link, payload and category from the arguments stored here.
     */
    private inner class SendEmailClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            DialogErrorReport.newInstance(requireContext()).setRetrieveErrorDataListener(this@DialogErrorDetail)
                .show(activity)
        }
    }

    /**
     * Each constant's name is used as a bundle key, so renaming one orphans values stored under
     * the old name.
     */
    enum class Args {
        ERROR_CODE,
        ERROR_DETAIL_MESSAGE,
        ERROR_SHORT_THROWABLE_INFO,
        ERROR_STACKTRACE,
        LINK,
        PAYLOAD,
        ERROR_CATEGORY
    }

    companion object {

        /**
         * A real value equal to one of these strings is treated as absent and hidden.
         */
        val NO_CODE = "NO_CODE"
        val NO_ERROR_DETAIL_MESSAGE = "NO_ERROR_DETAIL_MESSAGE"
        val NO_SHORT_THROWABLE_INFO = "NO_SHORT_THROWABLE_INFO"
        val NO_STACKTRACE = "NO_STACKTRACE"
        val NO_LINK = "NO_LINK"
        val NO_PAYLOAD = "NO_PAYLOAD"

        /**
         * Uses the error_dialog_title string resource as the title.
         */
        fun newInstance(context: Context, message: String): DialogErrorDetail {
            val title = context.getString(R.string.error_dialog_title)
            return newInstance(title, message)
        }

        fun newInstance(title: String, message: String): DialogErrorDetail {
            val dialog = DialogErrorDetail()
            setBasicData(dialog, title, message)
            return dialog
        }

        /**
         * The content layout set here must contain the info button, the container and the TextView
         * ids that initContent and the show* helpers look up.
         */
        fun setBasicData(
            dialog: DialogErrorDetail,
            title: String,
            message: String
        ) {
            dialog.setTitle(title)
            dialog.setMessage(message)
            dialog.setContentResource(R.layout.dialog_content_error_detail)
        }
    }
}
