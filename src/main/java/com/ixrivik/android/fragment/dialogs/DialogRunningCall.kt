/*
 * Shows a non-cancelable dialog that lists up to two running callers and offers call forwarding or
 * cancelling. The companion's onRunningCallsChanged either refreshes an existing dialog of this
 * class or builds one through newInstance, which stores the callers and listener before show.
 * initContent binds the stored callers into two fixed view slots, and update rebinds them later.
 * The positive button hands the transfer to RunningCallsMonitor, and the negative button cancels
 * monitoring. The dialog removes itself on pause or when onRunningCallsEnded finds it attached.
 */
package com.ixrivik.android.fragment.dialogs

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import com.ixrivik.android.R
import com.ixrivik.android.activity.BaseActivity
import com.ixrivik.android.interfaces.MessageListener
import com.ixrivik.android.model.Call
import com.ixrivik.android.util.communication.RunningCallsMonitor
import com.ixrivik.android.view.util.RunningCallViewUtil
import com.ixrivik.restclient.model.Caller
import com.ixrivik.restclient.model.Person
import org.koin.core.component.inject

class DialogRunningCall : BaseDialogFragment() {

    private val runningCallViewUtil: RunningCallViewUtil by inject()
    val runningCallsMonitor: RunningCallsMonitor by inject()

    private var callers: List<Caller> = ArrayList()
    private lateinit var dialogView: ViewGroup

    private var messageListener: MessageListener? = null

    /**
     * A new placeholder Caller is built on each read, with the unknown_caller string as display
     * name. requireActivity makes it throw if the fragment is detached.
     */
    private val unknownCaller: Caller
        get() {
            val person = Person("INCOMPLETE_ADDRESSABLE", requireActivity().getString(R.string.unknown_caller))
            return Caller(
                "",
                "",
                Call.CallState.Unknown,
                "",
                Call.CallDirection.NotAvailable,
                "",
                "",
                person,
                null,
                false,
                "",
                "",
                person
            )
        }

    /**
     * The positive button is labelled with the call_forwarding string and triggers a transfer. The
     * negative button cancels monitoring.
     */
    override fun initRootView(view: ViewGroup): ViewGroup {
        val dialogView = super.initRootView(view)
        initPositiveButton(
            dialogView,
            requireActivity().getString(R.string.call_forwarding),
            OKClicked()
        )
        initNegativeButton(
            dialogView,
            requireActivity().getString(R.string.cancel),
            CancelClicked()
        )
        return dialogView
    }

    override fun initContent(view: ViewGroup): ViewGroup {
        // dialogView has to be assigned before updateViews runs, because updateViews reads this
        // lateinit field. Calling update before initContent therefore throws
        // UninitializedPropertyAccessException.
        dialogView = super.initContent(view)
        updateViews(callers)
        return view
    }

    /**
     * Updates the callers info and their views
     */
    fun update(callers: List<Caller>) {
        // The field is stored first so that the callers field matches what is on screen.
        setCallers(callers)
        updateViews(callers)
    }

    fun setCallers(callers: List<Caller>) {
        this.callers = callers
    }

    fun setMessageListener(messageListener: MessageListener?) {
        this.messageListener = messageListener
    }

    /**
     * Fills exactly two slots. With one caller, slot 1 shows callers[0] and slot 2 shows the
     * unknown placeholder. An empty list shows the placeholder in both slots, and callers past the
     * second are not shown.
     */
    private fun updateViews(callers: List<Caller>) {
        val context = requireContext()
        runningCallViewUtil.setDataForSingleCaller(
            context,
            getFirstCaller(callers),
            dialogView.findViewById(R.id.tvDialogRunningCallInfo1),
            dialogView.findViewById(R.id.ivDialogRunningCallIcon1)
        )

        runningCallViewUtil.setDataForSingleCaller(
            requireContext(),
            getSecondCaller(callers),
            dialogView.findViewById(R.id.tvDialogRunningCallInfo2),
            dialogView.findViewById(R.id.ivDialogRunningCallIcon2)
        )
    }

    private fun getFirstCaller(callers: List<Caller>): Caller {
        return if (callers.isNotEmpty())
            callers[0]
        else
            unknownCaller
    }

    private fun getSecondCaller(callers: List<Caller>): Caller {
        return if (callers.size > 1)
            callers[1]
        else
            unknownCaller
    }

    /**
     * dismissNow removes the dialog synchronously as soon as the host pauses, so it is never left
     * showing behind another screen.
     */
    public override fun onPause() {
        super.onPause()
        dismissNow()
    }

    private inner class OKClicked : View.OnClickListener {
        override fun onClick(view: View) {
            // Both the host activity and the listener are force-unwrapped, so a detached fragment
            // or a null listener throws NullPointerException here.
            runningCallsMonitor.transfer(activity!!, messageListener!!, null)
        }
    }

    private inner class CancelClicked : View.OnClickListener {
        override fun onClick(view: View) {
            // Dismissing is skipped when the fragment is not attached, but the monitor is
            // cancelled in either case.
            if (isAdded)
                dismiss()
            runningCallsMonitor.cancelMonitor()
        }
    }

    companion object {

        fun newInstance(
            context: Context,
            callers: List<Caller>,
            messageListener: MessageListener?
        ): DialogRunningCall {
            val dialogRunningCall = DialogRunningCall()
            dialogRunningCall.setContentResource(R.layout.dialog_content_running_call)
            dialogRunningCall.setTitleIconResource(R.drawable.ic_call_white)
            dialogRunningCall.setTitle(context.getString(R.string.running_call_dialog))
            // Back presses and outside taps cannot close the dialog. Only the buttons, onPause or
            // onRunningCallsEnded remove it.
            dialogRunningCall.setCancelable(false)
            dialogRunningCall.setCallers(callers)
            dialogRunningCall.setMessageListener(messageListener)
            return dialogRunningCall
        }

        /**
         * Shows or updates the running call dialog for a given activity.
         */
        fun onRunningCallsChanged(
            runningCallsMonitor: RunningCallsMonitor,
            runningCallers: List<Caller>,
            activity: BaseActivity?
        ) {
            if (activity == null) {
                return
            }
            // A list shorter than the monitor's minimum does nothing at all: an open dialog is
            // neither updated nor dismissed.
            if (runningCallers.size < runningCallsMonitor.MINIMUM_RUNNING_CALLS_FOR_CALL_THROUGH) {
                return
            }
            // An open dialog of this class is reused, so repeated changes refresh one dialog
            // instead of stacking new ones.
            val dialogRunningCall = getExistingDialog(
                activity,
                DialogRunningCall::class.java
            ) as DialogRunningCall?
            if (dialogRunningCall != null) {
                dialogRunningCall.update(runningCallers)
            } else {
                val newDialog =
                    newInstance(activity, runningCallers, activity as MessageListener?)
                newDialog.show(activity)
            }
        }

        fun onRunningCallsEnded(activity: FragmentActivity?) {
            if (activity == null) {
                return
            }
            val dialogRunningCall =
                getExistingDialog(activity, DialogRunningCall::class.java) as DialogRunningCall?
            if (dialogRunningCall != null && dialogRunningCall.isAdded) {
                dialogRunningCall.dismiss()
            }
        }
    }
}
