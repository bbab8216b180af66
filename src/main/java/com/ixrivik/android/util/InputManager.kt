/*
 * Connects one edit text to the screen around it. Non-empty edits go to a listener. The screen
 * switches between an active state and an inactive one. In the active state the keyboard is shown,
 * the header is compact, the fab container is hidden, and the command bar is hidden except on
 * ChromeBook. isInputActive guards both switches, so a repeated call does nothing. The init block
 * wires the listeners before any other call. setInput also refreshes a length counter that is
 * checked against Flags.MAX_SMS_COUNT.
 */
package com.ixrivik.android.util

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.ixrivik.android.R
import com.ixrivik.android.enums.CommunicationInputType
import com.ixrivik.android.interfaces.IAddressableHeader
import com.ixrivik.android.interfaces.ICommandBar
import com.ixrivik.android.view.CommunicationInput
import com.ixrivik.android.view.CommunicationTypeFabContainer
import com.ixrivik.android.view.IxrivikEditText
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class InputManager(
    private val inputContainer: View,
    private val inputEditText: IxrivikEditText,
    private val inputChangedListener: InputChangedListener,
    private val commandBar: ICommandBar,
    private val addressableHeader: IAddressableHeader,
    private val communicationTypeFabContainer: CommunicationTypeFabContainer
) : KoinComponent {

    /**
     * Koin injects this lazily, so it is resolved on first use in activateInput or
     * deactivateInput.
     */
    val softKeyboard: SoftKeyboard by inject()
    /**
     * Set only by activateInput and deactivateInput; it stops either one from running twice in a
     * row.
     */
    private var isInputActive = false

    init {
        initInput()
    }

    /**
     * Looks up the edit text by R.id.inputView inside the container. It passes the container as
     * the change listener too, so CommunicationInput must implement InputChangedListener.
     */
    constructor(
        inputContainer: CommunicationInput,
        commandBar: ICommandBar,
        addressableHeader: IAddressableHeader,
        communicationTypeFabContainer: CommunicationTypeFabContainer
    ) : this(
        inputContainer,
        inputEditText = inputContainer.findViewById(R.id.inputView),
        inputContainer,
        commandBar,
        addressableHeader,
        communicationTypeFabContainer
    )

    private inner class KeyWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // On ChromeBooks a trailing newline from the hardware keyboard is not reported as input
            if (Flags.isChromeBook && s.endsWith("\n") || s.isEmpty()) {
                return
            }
            inputChangedListener.onInputChanged(s.toString())
        }

        override fun afterTextChanged(s: Editable) {
        }

    }

    val inputText: String
        get() {
            return inputEditText.text!!.toString()
        }

    private fun initInput() {
        inputEditText.requestFocus()

        inputEditText.setOnClickListener {
            activateInput()
        }

        // When the keyboard closes, input is deactivated and the command bar is shown again.
        inputEditText.setKeyboardClosedCallback {
            deactivateInput(true)
        }

        inputEditText.addTextChangedListener(KeyWatcher())
    }

    fun activateInput() {
        if (isInputActive) {
            return
        }

        isInputActive = true
        inputEditText.requestFocus()

        if (!Flags.isChromeBook) {
            commandBar.showCommandBar(false)
        }
        softKeyboard.show(inputEditText)

        // If the compact header invokes this callback, it leaves the active state the same way a
        // closed keyboard does.
        addressableHeader.switchToCompactHeader {
            deactivateInput(true)
        }

        communicationTypeFabContainer?.visibility = View.GONE
    }

    fun deactivateInput(showCommandBarAfterKeyboardIsHidden: Boolean) {
        if (!isInputActive) {
            return
        }

        this.isInputActive = false
        softKeyboard.hide(inputEditText)

        if (showCommandBarAfterKeyboardIsHidden) {
            commandBar.showCommandBar(true)
        } else {
            commandBar.showCommandBar(true)
        }

        addressableHeader.switchToDefaultHeader()
        communicationTypeFabContainer?.visibility = View.VISIBLE

    }

    /**
     * value is a View visibility constant such as View.VISIBLE or View.GONE. The change is posted
     * to the UI thread, so callers on other threads can use it.
     */
    fun setIsTyping(context: FragmentActivity, value: Int) {
        context.runOnUiThread {
            inputContainer.findViewById<TextView>(R.id.tvIsTyping).visibility = value
        }
    }

    fun setInput(context: FragmentActivity?, inputText: String) {
        inputEditText.setText(inputText)

        // Puts the cursor after the last character; null text gives position 0.
        inputEditText.setSelection(inputEditText.text?.length ?: 0)

        setCounter(context, inputText)
    }

    fun clearInput(context: FragmentActivity?) {
        setInput(context, "")
    }

    interface InputChangedListener {
        fun onInputChanged(newInput: String)
    }

    fun setCounter(context: FragmentActivity?, inputText: String) {
        // Text of length 5 shows "5/" followed by Flags.MAX_SMS_COUNT. The colour turns red once
        // the length reaches the limit. A null context leaves the colour unchanged.
        inputContainer.findViewById<TextView>(R.id.counter).text = "${inputText.length}/${Flags.MAX_SMS_COUNT}"
        if (context != null) {
            if (inputText.length < Flags.MAX_SMS_COUNT) {
                inputContainer.findViewById<TextView>(R.id.counter)
                    .setTextColor(context.resources.getColor(R.color.spinner_text_color, context.theme))
            } else {
                inputContainer.findViewById<TextView>(R.id.counter)
                    .setTextColor(context.resources.getColor(R.color.wallboard_red, context.theme))
            }
        }
    }

    fun showInput(communicationInputType: CommunicationInputType) {
        inputContainer.visibility = View.VISIBLE
        // Only input types that ask to open directly activate input; the others just become
        // visible.
        if (communicationInputType.shouldOpenInputDirectly()) {
            activateInput()
        }
    }

    fun hideInput() {
        inputContainer.visibility = View.GONE
        // If input was never activated, this step does nothing and only the container is hidden.
        deactivateInput(true)
    }
}
