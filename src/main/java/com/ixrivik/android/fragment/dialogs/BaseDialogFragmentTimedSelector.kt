/*
 * Provides a base for dialogs that run a dial countdown on a progress bar and report the outcome
 * to a DialListener. A subclass sets numberOfPhoneNumbersShownInDialog and then calls
 * initCountdownProgressBar, so the bar's maximum is set before the countdown starts. The countdown
 * ends through finishDialCountDown with the chosen item, or through cancelDialCountDown from the
 * close button or a pause. Either way the dialog is dismissed before the listener is told.
 * Dismissal and destruction both stop the bar and send onDismiss to the listener.
 */
package com.ixrivik.android.fragment.dialogs

import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.ixrivik.android.R
import com.ixrivik.android.timer.DialCountDownTimer
import com.ixrivik.android.util.display.DisplayUtil
import com.ixrivik.android.view.DialCountDownProgressBar
import org.koin.core.component.inject

abstract class BaseDialogFragmentTimedSelector : BaseDialogFragment() {

    var countDownProgressBar: DialCountDownProgressBar? = null

    var dialListener: DialListener? = null

    var micRMSView: View? = null

    /**
     * This count becomes the bar's maximum in initCountdownProgressBar, so it must be assigned
     * before that call.
     */
    var numberOfPhoneNumbersShownInDialog: Int = 0

    val displayUtil: DisplayUtil by inject()

    interface DialListener {
        fun onDialCountDownFinished(chosen: Any)
        fun onDialCountDownCancelled()
        fun onDismiss()
    }

    /**
     * The mic view must sit in a RelativeLayout, because its params are cast to
     * RelativeLayout.LayoutParams; with no view set nothing happens.
     */
    fun setRMSMarin(rmsdB: Float) {
        micRMSView?.let {
            // Get layout params of the mic level view
            val barLayoutParams = micRMSView?.layoutParams as RelativeLayout.LayoutParams
            // Use the same margin, derived from the sound level, on all four sides
            barLayoutParams.setMargins(displayUtil.dpFromPx(rmsdB).toInt(), displayUtil.dpFromPx(rmsdB).toInt(), displayUtil.dpFromPx(rmsdB).toInt(), displayUtil.dpFromPx(rmsdB).toInt())
            //Assign new layout params to the mic level view
            micRMSView?.layoutParams = barLayoutParams
        }
    }

    inner class CloseDialogClicked : View.OnClickListener {
        override fun onClick(v: View) {
            cancelDialCountDown()
        }
    }

    fun setDialListener(dialListener: DialListener): BaseDialogFragmentTimedSelector {
        this.dialListener = dialListener

        return this
    }

    fun initCountdownProgressBar(rootView: ViewGroup, callback: DialCountDownTimer.DialCountDownTimerCallback) {
        countDownProgressBar = rootView.findViewById(R.id.pbDialPhoneNumber)
        countDownProgressBar?.setMaxProgress(numberOfPhoneNumbersShownInDialog)
        countDownProgressBar?.startCountDown(callback)
    }

    override fun onResume() {
        super.onResume()

        dialog?.window?.setBackgroundDrawable(
                ColorDrawable(resources.getColor(R.color.ixrivikLightBlue, context?.theme))
        )
    }

    override fun onPause() {
        super.onPause()

        // A pause that is not part of removing the fragment cancels the countdown and reports
        // onDialCountDownCancelled to the listener.
        if (!isRemoving) {
            cancelDialCountDown()
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        destroySpeechRecogniser()
    }

    override fun onDestroy() {
        super.onDestroy()

        destroySpeechRecogniser()
    }

    /**
     * This runs from both onDismiss and onDestroy, so the listener's onDismiss can arrive more
     * than once for one dialog.
     */
    private fun destroySpeechRecogniser() {
        countDownProgressBar?.stopCountDown()

        dialListener?.onDismiss()
    }

    /**
     * dismissNow removes the fragment at once, unlike the queued dismiss used in
     * finishDialCountDown.
     */
    fun cancelDialCountDown() {
        dismissNow()
        dialListener?.onDialCountDownCancelled()
    }

    fun finishDialCountDown(chosen: Any) {
        dismiss()
        dialListener?.onDialCountDownFinished(chosen)
    }
}
