/*
 * Shows the details of a failed server call in a dialog and lets the user start an error report
 * from it. setDetailInfo flattens a RetrofitException into a Bundle of strings plus the category,
 * and sets that Bundle as the fragment arguments. When the content is built, initContent reads
 * those values back through the getters and reveals only the fields that differ from their
 * sentinel strings. The overridden properties also feed DialogRetrofitErrorReport once the
 * positive button opens it, so setDetailInfo must run before the dialog is shown.
 */
package com.ixrivik.android.server.error

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.ixrivik.android.R
import com.ixrivik.android.fragment.dialogs.BaseDialogFragment
import com.ixrivik.android.server.model.ErrorPayload
import com.ixrivik.android.server.model.RetrofitException
import com.ixrivik.android.util.MyBuildConfig
import com.ixrivik.android.util.logging.ExceptionHandler

open class DialogRetrofitErrorDetail : BaseDialogFragment(), DialogRetrofitErrorReport.RetrieveErrorDataListener {
    /**
     * Sentinels returned when a key is missing or null, and compared against in
     * initOptionalFields. A real value that happens to equal a sentinel is treated as absent and
     * stays hidden.
     */
    val NO_CODE: String = "NO_CODE"
    val NO_ERROR_DETAIL_MESSAGE: String = "NO_ERROR_DETAIL_MESSAGE"
    val NO_SHORT_THROWABLE_INFO: String = "NO_SHORT_THROWABLE_INFO"
    val NO_STACKTRACE: String = "NO_STACKTRACE"
    val NO_LINK: String = "NO_LINK"
    val NO_PAYLOAD: String = "NO_PAYLOAD"
    private var infoButton: ImageButton? = null
    private var infoContainer: View? = null

    fun setDetailInfo(retrofitException: RetrofitException): DialogRetrofitErrorDetail {
        val data = Bundle()
        // On a null payload, Kotlin's nullable toString() stores the text "null", not NO_CODE, so
        // the code getter then returns "null".
        data.putString(Args.ERROR_CODE.name, retrofitException.errorPayload?.errorCode.toString())
        // A null message or url is stored as null, and Bundle.getString with a default returns the
        // default for a null value, so these read back as NO_ERROR_DETAIL_MESSAGE or NO_LINK.
        data.putString(Args.ERROR_DETAIL_MESSAGE.name, retrofitException.message)
        data.putString(Args.ERROR_SHORT_THROWABLE_INFO.name,
            getShortThrowableInfo(retrofitException.cause, retrofitException.category))
        data.putString(Args.ERROR_STACKTRACE.name, getStackTraceString(retrofitException.cause))
        data.putString(Args.LINK.name, retrofitException.url)
        data.putString(Args.PAYLOAD.name, getPayload(retrofitException.errorPayload))
        data.putSerializable(Args.ERROR_CATEGORY.name, retrofitException.category)
        // Fragment arguments cannot be replaced once the fragment is added to a FragmentManager,
        // so this has to be called before show.
        arguments = data
        return this
    }

    private fun getShortThrowableInfo(throwable: Throwable?, category: RetrofitException.Category?): String {
        // For example, a cause of class SocketTimeoutException with category CONNECT_TIME_OUT
        // gives "SocketTimeoutException (Connection)". A null cause with that category gives "
        // (Connection)", which is not empty and is returned as it is.
        var shortThrowableInfo: String = throwable?.javaClass?.simpleName ?: ""
        if (category == RetrofitException.Category.CONNECT_TIME_OUT) {
            shortThrowableInfo += " (Connection)"
        }
        return if (shortThrowableInfo.isNotEmpty()) shortThrowableInfo else NO_SHORT_THROWABLE_INFO
    }

    private fun getStackTraceString(throwable: Throwable?): String {
        // An empty result from ExceptionHandler is stored as NO_STACKTRACE so the getter can tell
        // it apart.
        val stackTrace = ExceptionHandler.getStacktraceString(throwable)
        return if (stackTrace.isNotEmpty()) stackTrace else NO_STACKTRACE
    }

    private fun getPayload(errorPayload: ErrorPayload?): String {
        val payload = errorPayload?.toString()
        // payload is smart-cast to non-null in the else branch because isNullOrEmpty has ruled out
        // null.
        return if (payload.isNullOrEmpty()) NO_PAYLOAD else payload
    }

    override fun initRootView(view: ViewGroup): ViewGroup {
        val rootView = super.initRootView(view)
        // Cancel
        initCancelButton(rootView)
        // Send error report
        val title: String = getString(R.string.error_report_button)
        // The positive button opens the report dialog rather than closing this one.
        initPositiveButton(rootView, title, SendEmailClickListener())
        return rootView
    }

    override fun initContent(view: ViewGroup): ViewGroup {
        val contentView = super.initContent(view)
        // Both views are cached for the show methods and the toggle. They stay null until this
        // runs, and showInfoButton dereferences infoButton with !!.
        infoButton = contentView.findViewById(R.id.dialog_error_info_button)
        infoContainer = contentView.findViewById<LinearLayout>(R.id.dialog_error_info_container)
        initOptionalFields()
        return contentView
    }

    private fun initOptionalFields() {
        // Link
        val link = this.link
        if (link != NO_LINK) {
            showLink(link)
        }
        // Error detail message
        val errorDetailMessage = this.errorDetailMessage
        if (errorDetailMessage != NO_ERROR_DETAIL_MESSAGE) {
            showErrorDetailMessage(errorDetailMessage)
        }
        // Short throwable info
        val shortThrowableInfo = getShortThrowableInfo()
        if (shortThrowableInfo != NO_SHORT_THROWABLE_INFO) {
            showShortThrowableInfo(shortThrowableInfo)
        }
        // Show info button
        showInfoButton()
    }

    protected fun showInfoButton() {
        // The button and its toggle are wired only in develop builds.
        if (MyBuildConfig.isDevelop()) {
            // The visibility check stops the listener from being set again on repeated calls.
            if (infoButton!!.visibility != View.VISIBLE) {
                infoButton!!.visibility = View.VISIBLE
                infoButton!!.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        toggleDetailedInfo()
                    }
                })
            }
        }
    }

    private fun toggleDetailedInfo() {
        // Does nothing if the container was not found in the content layout.
        infoContainer?.run {
            if (visibility == View.VISIBLE) {
                visibility = View.GONE
            } else {
                visibility = View.VISIBLE
            }
        }
    }

    protected fun showLink(link: String) {
        // If the container or the view is missing, the safe calls skip both the text and the
        // visibility change.
        infoContainer?.findViewById<TextView>(R.id.linkView)?.text = link
        infoContainer?.findViewById<TextView>(R.id.linkView)?.visibility = View.VISIBLE
    }

    protected fun showErrorDetailMessage(errorDetailMessage: String) {
        infoContainer?.findViewById<TextView>(R.id.errorDetailMessageView)?.text = errorDetailMessage
        infoContainer?.findViewById<TextView>(R.id.errorDetailMessageView)?.visibility = View.VISIBLE
    }

    protected fun showShortThrowableInfo(stackTrace: String) {
        infoContainer?.findViewById<TextView>(R.id.errorShortThrowableInfoView)?.text = stackTrace
        infoContainer?.findViewById<TextView>(R.id.errorShortThrowableInfoView)?.visibility = View.VISIBLE
    }

    override val code: String get() {
        return argumentsForDialog.getString(Args.ERROR_CODE.name, NO_CODE)
    }

    override val link: String get() {
        return argumentsForDialog.getString(Args.LINK.name, NO_LINK)
    }

    override val errorCategory: RetrofitException.Category get() {
        // getSerializable returns Any?. A missing key, or a value of any other type, falls back to
        // UNEXPECTED_ERROR.
        val errorCategory: Any? = argumentsForDialog.getSerializable(Args.ERROR_CATEGORY.name)
        return if (errorCategory !is RetrofitException.Category) {
            RetrofitException.Category.UNEXPECTED_ERROR
        } else {
            errorCategory
        }
    }

    override val errorDetailMessage: String get() {
        return argumentsForDialog.getString(Args.ERROR_DETAIL_MESSAGE.name, NO_ERROR_DETAIL_MESSAGE)
    }

    fun getShortThrowableInfo(): String {
        return argumentsForDialog.getString(Args.ERROR_SHORT_THROWABLE_INFO.name, NO_SHORT_THROWABLE_INFO)
    }

    override val stackTrace: String get() {
        return argumentsForDialog.getString(Args.ERROR_STACKTRACE.name, NO_STACKTRACE)
    }

    override val payload: String get() {
        return argumentsForDialog.getString(Args.PAYLOAD.name, NO_PAYLOAD)
    }

    // INNER CLASSES
    /**
     * Click listener for the positive button (send email).
     */
    private inner class SendEmailClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            // Passes this dialog as the listener, so the report dialog pulls code, link, category,
            // message, stack trace and payload from the overridden properties.
            DialogRetrofitErrorReport.newInstance(requireContext())
                .setRetrieveErrorDataListener(this@DialogRetrofitErrorDetail)
                .show(activity)
        }
    }

    // CONST & ENUM
    /**
     * Enum of arguments that can be passed along with this dialog.
     */
    enum class Args {
        /**
         * Each constant's name is the Bundle key, so renaming a constant changes the key it stores
         * and reads.
         */
        ERROR_CODE,
        ERROR_DETAIL_MESSAGE,
        ERROR_SHORT_THROWABLE_INFO,
        ERROR_STACKTRACE,
        LINK,
        PAYLOAD,
        ERROR_CATEGORY
    }

    companion object {
        // NEW INSTANCE
        fun newInstance(context: Context, message: String): DialogRetrofitErrorDetail {
            // Uses the localized default error title and delegates the rest to the title-based
            // overload.
            val title: String = context.getString(R.string.error_dialog_title)
            return newInstance(title, message)
        }

        fun newInstance(title: String, message: String): DialogRetrofitErrorDetail {
            val instance = DialogRetrofitErrorDetail()
            setBasicData(instance, title, message)
            return instance
        }

        /**
         * Sets the content layout whose view ids initContent and the show methods look up, so a
         * replacement layout has to keep those ids.
         */
        fun setBasicData(dialog: DialogRetrofitErrorDetail, title: String, message: String) {
            dialog.setTitle(title)
            dialog.setMessage(message)
            dialog.setContentResource(R.layout.dialog_content_error_detail)
        }
    }
}
