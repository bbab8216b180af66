/*
 * Shows an editable text field prefilled with a given text and reports the result through a
 * TextEditorCallback: the text on save, or a cancellation. newInstance sets the dialog_edit_text
 * layout, title and message, and the caller then chains setTextEditorCallback. initRootView adds
 * the save and cancel buttons. initContent fills the field from the stored message with all of it
 * selected.
 */
package com.ixrivik.android.fragment.dialogs

import android.view.View
import android.view.ViewGroup
import com.ixrivik.android.R

class DialogTextEditor : BaseEditTextDialogFragment() {

    /**
     * Stays null until setTextEditorCallback runs; both click handlers skip the call when it is
     * null.
     */
    private var callback: TextEditorCallback? = null

    fun setTextEditorCallback(callback: TextEditorCallback):DialogTextEditor {
        this.callback = callback
        return this
    }

    interface TextEditorCallback {
        fun textChanged(newText: String)
        fun actionCancelled()

    }

    companion object {
        fun newInstance(title: String, message: String): DialogTextEditor {
            val dialog = DialogTextEditor()
            dialog.setContentResource(R.layout.dialog_edit_text)
            dialog.setTitle(title)
            dialog.setMessage(message)
            return dialog
        }
    }

    override fun initRootView(view: ViewGroup): ViewGroup {
        val returnValue = super.initRootView(view)

        val buttonTitle = requireActivity().getString(R.string.save)
        initPositiveButton(returnValue, buttonTitle, OnSaveClicked())
        initCancelButton(returnValue, OnCancelClicked())

        return returnValue
    }

    override fun initContent(view: ViewGroup): ViewGroup {
        val returnValue = super.initContent(view)

        // Expects a string under Args.MESSAGE in argumentsForDialog; if none is there the !!
        // throws while the content is built.
        val initialText = argumentsForDialog.getString(Args.MESSAGE.name)!!
        setTextAndSelectAll(initialText)
        view.visibility = View.VISIBLE

        return returnValue
    }

    private inner class OnSaveClicked : View.OnClickListener {
        override fun onClick(v: View) {
            // Passes input as read at click time, not the initial message.
            callback?.textChanged(input)
        }
    }

    private inner class OnCancelClicked : View.OnClickListener {
        override fun onClick(v: View) {
            callback?.actionCancelled()
        }
    }

    /**
     * Names which view in the layout is the edit field.
     */
    override fun getEditTextViewId(): Int {
        return R.id.dialogInput
    }
}
