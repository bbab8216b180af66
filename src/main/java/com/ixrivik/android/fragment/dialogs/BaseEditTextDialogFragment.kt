/*
 * Provides a base for non-cancellable dialogs built around a single EditText whose view id each
 * subclass supplies. When the hosting activity is a CommandBarOwner, its command bar is hidden and
 * the soft keyboard is shown once the activity is created. The bar is shown again on dismissal.
 * The keyboard is hidden before the dialog is dismissed, and subclasses read and fill the field
 * through input and the text helpers.
 */
package com.ixrivik.android.fragment.dialogs

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.ViewGroup
import android.widget.EditText
import com.ixrivik.android.interfaces.CommandBarOwner
import com.ixrivik.android.interfaces.ICommandBar

abstract class BaseEditTextDialogFragment : BaseDialogFragment() {

    private var commandBar: ICommandBar? = null

    private var commandBarOwner: CommandBarOwner? = null

    private var inputType: Int? = null

    protected lateinit var editText: EditText
    protected abstract fun getEditTextViewId(): Int

    /**
     * Back presses and outside touches do not cancel the dialog, so it closes only through
     * explicit dismissal.
     */
    init {
        isCancelable = false
    }

    override fun initContent(view: ViewGroup): ViewGroup {
        return super.initContent(view).apply {
            editText = this.findViewById<EditText>(getEditTextViewId())
            // Only a type set through setInputType before the content was built is applied; null
            // keeps the layout's own input type.
            inputType?.let {
                editText.inputType = it
            }
            val hint = getHint()
            // An empty hint, which is the default from getHint, keeps whatever hint the layout
            // defines.
            if (hint.isNotEmpty()) {
                editText.hint = hint
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is CommandBarOwner) {
            commandBarOwner = context
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Without a CommandBarOwner host, the keyboard is not opened here.
        commandBarOwner?.let {
            commandBar = it.commandBar

            activateKeyboard()
        }
    }

    private fun activateKeyboard() {
        commandBar?.let {
            //first hide the mainActivity command bar
            it.showCommandBar(false)
            //then show the keyboard
            softKeyboard.show(editText)
        } ?: run {
            softKeyboard.show(editText)
        }
    }

    override fun dismissNow() {
        //first hide the keyboard
        softKeyboard.hide(editText)
        //then dismiss the dialog
        super.dismissNow()
    }

    override fun onDismiss(dialog: DialogInterface) {
        //first show the mainActivity command bar ...
        commandBar?.showCommandBar(true)
        // and then dismiss everything else
        super.onDismiss(dialog)
    }

    fun setInputType(inputType: Int?): BaseEditTextDialogFragment {
        this.inputType = inputType

        return this
    }


    protected open fun getHint(): String = ""

    protected fun setTextAndSelectAll(text: String) {
        setText(text)
        selectAll()
    }

    protected fun setText(text: String) {
        editText.setText(text)
    }

    /**
     * This places the cursor after the last character; setSelection with a single index selects no
     * text.
     */
    protected fun selectAll() {
        editText.setSelection(input.length)
    }

    protected val input: String get() = editText.text.toString()
}
