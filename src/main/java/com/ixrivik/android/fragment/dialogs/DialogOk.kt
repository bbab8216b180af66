/*
 * Shows a dialog with a single OK button. When the base class builds the root view, the button is
 * wired to an inner handler that forwards each tap to the optional listener. That listener is read
 * at tap time, so it may be set before or after the view exists.
 */
package com.ixrivik.android.fragment.dialogs

import android.view.View
import android.view.ViewGroup

open class DialogOk : BaseDialogFragment() {
    private var okClickListener: DialogOkClickListener? = null

    override fun initRootView(view: ViewGroup): ViewGroup {
        val rootView = super.initRootView(view)
        initOkButton(rootView, OnOkClicked())
        return rootView
    }

    /**
     * Returns this so the call can be chained after newInstance.
     */
    fun setOkClickListener(okClickListener: DialogOkClickListener): DialogOk {
        this.okClickListener = okClickListener
        return this
    }

    private inner class OnOkClicked : View.OnClickListener {
        override fun onClick(v: View) {
            // With no listener set, this handler does nothing.
            if (okClickListener != null) {
                okClickListener!!.onDialogOkClick()
            }
        }
    }

    interface DialogOkClickListener {
        fun onDialogOkClick()
    }

    companion object {
        fun newInstance(title: String, message: String): DialogOk {
            val dialog = DialogOk()
            dialog.setTitle(title)
            dialog.setMessage(message)
            return dialog
        }
    }
}
