/*
 * Shows a confirmation dialog with OK and Cancel buttons, each wired to an inner handler that
 * forwards taps to its own optional listener. Button texts come from the fragment arguments when
 * the four-text factory stored them; otherwise the default button setup is used. Because the
 * handlers read the listener fields at tap time, the chaining setters work whether they are called
 * before or after the view is built.
 */
package com.ixrivik.android.fragment.dialogs

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import com.ixrivik.android.R

open class DialogOkCancel : BaseDialogFragment() {
    /**
     * Protected so subclasses can read or replace the OK listener, while the cancel listener stays
     * private to this class.
     */
    protected var okClickListener: DialogOkClickListener? = null
    private var cancelClickListener: DialogCancelClickListener? = null

    override fun initRootView(view: ViewGroup): ViewGroup {
        val rootView = super.initRootView(view)

        // Texts given to newInstance are kept in this dialog's arguments; without them the
        // default button texts are used.
        val okText = arguments?.getString(ARG_OK_TEXT)
        val cancelText = arguments?.getString(ARG_CANCEL_TEXT)
        // Each button is decided separately, so a missing text for one button does not change how
        // the other is set up.
        if (okText != null) {
            initOkButton(rootView, okText, OnOkClicked())
        } else {
            initOkButton(rootView, OnOkClicked())
        }

        if (cancelText != null) {
            initCancelButton(rootView, cancelText, OnCancelClicked())
        } else {
            initCancelButton(rootView, OnCancelClicked())
        }

        return rootView
    }

    fun setOkClickListener(okClickListener: DialogOkClickListener): DialogOkCancel {
        this.okClickListener = okClickListener
        return this
    }

    fun setCancelClickListener(cancelClickListener: DialogCancelClickListener): DialogOkCancel {
        this.cancelClickListener = cancelClickListener
        return this
    }

    /**
     * Reads okClickListener on each tap, so a listener assigned later still receives it; with none
     * set, the tap is ignored here.
     */
    protected inner class OnOkClicked : View.OnClickListener {
        override fun onClick(v: View) {
            if (okClickListener != null) {
                okClickListener!!.onDialogOkClick()
            }
        }
    }

    protected inner class OnCancelClicked : View.OnClickListener {
        override fun onClick(v: View) {
            if (cancelClickListener != null) {
                cancelClickListener!!.onDialogCancelClick()
            }
        }
    }

    /**
     * Declared as a fun interface so a Kotlin lambda can supply the single abstract
     * onDialogOkClick(); the handlers in this class only call the no-argument form.
     */
    fun interface DialogOkClickListener {
        fun onDialogOkClick()

        /**
         * Runs the no-argument variant by default, so implementers only need that one.
         */
        fun onDialogOkClick(message: String) = onDialogOkClick()
    }

    interface DialogCancelClickListener {
        fun onDialogCancelClick()
    }

    companion object {
        /**
         * Bundle keys for the optional button texts; initRootView reads them back under the same
         * keys.
         */
        private const val ARG_OK_TEXT = "dialog_ok_cancel_ok_text"
        private const val ARG_CANCEL_TEXT = "dialog_ok_cancel_cancel_text"

        fun newInstance(context: Context, message: String): DialogOkCancel {
            val title = context.getString(R.string.please_confirm)
            return newInstance(title, message)
        }

        fun newInstance(title: String, message: String): DialogOkCancel {
            val dialog = DialogOkCancel()
            dialog.setTitle(title)
            dialog.setMessage(message)
            return dialog
        }

        /**
         * The texts are kept in this dialog's arguments and apply when its view is built.
         */
        fun newInstance(title: String, message: String, ok: String, cancel: String): DialogOkCancel {
            val dialog = DialogOkCancel()
            dialog.setTitle(title)
            dialog.setMessage(message)
            // Reuses any bundle already attached, so entries stored earlier are kept rather than
            // replaced by a fresh one.
            val args = dialog.arguments ?: Bundle()
            args.putString(ARG_OK_TEXT, ok)
            args.putString(ARG_CANCEL_TEXT, cancel)
            dialog.arguments = args
            return dialog
        }
    }
}
