/*
 * An EditText that routes Enter and pre-IME key events to two optional callbacks. On Chromebooks,
 * onKeyDown swallows an Enter key-down when Shift is not held. onKeyUp consumes every Enter key-up
 * and reports it, with its Shift state, to the enter callback if one is set. onKeyPreIme notifies
 * the closed callback before the default pre-IME handling runs.
 */
package com.ixrivik.android.view

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent

import androidx.appcompat.widget.AppCompatEditText

import com.ixrivik.android.util.Flags

class IxrivikEditText : AppCompatEditText {

    constructor(context: Context, attrs: AttributeSet): super(context, attrs)

    private var keyboardClosedCallback: KeyboardClosedCallback? = null
    private var keyboardEnterCallback: KeyboardEnterCallback? = null

    // On Chromebooks, Enter without Shift is consumed here
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if(Flags.isChromeBook && keyCode ==  KeyEvent.KEYCODE_ENTER
            && event?.isShiftPressed != true)
            // Returning true marks the key-down as handled, so super.onKeyDown never processes it.
            return true
        return super.onKeyDown(keyCode, event)
    }

    /**
     * This path is not limited to Chromebooks or to Shift-less presses; shiftPressed is false when
     * event is null.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if(keyboardEnterCallback != null) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                keyboardEnterCallback!!.onKeyboardEnter(event?.isShiftPressed == true)
                return true
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun onKeyPreIme(
        keyCode: Int,
        event: KeyEvent
    ): Boolean {
        handleKeyboardClosedCallback(keyCode, event)
        return super.onKeyPreIme(keyCode, event)
    }

    /**
     * Unlike the enter callback, this one cannot be cleared by passing null.
     */
    fun setKeyboardClosedCallback(keyboardClosedCallback: KeyboardClosedCallback) {
        this.keyboardClosedCallback = keyboardClosedCallback
    }

    fun setKeyboardEnterCallback(keyboardEnterCallback: KeyboardEnterCallback?) {
        this.keyboardEnterCallback = keyboardEnterCallback
    }

    /**
     * A Back key-down returns early, so for a Back press the callback fires on the key-up. Every
     * other pre-IME key event, of any key code or action, also fires it.
     */
    private fun handleKeyboardClosedCallback(
        keyCode: Int,
        event: KeyEvent
    ) {
        if (keyboardClosedCallback != null) {
            if (keyCode == KeyEvent.KEYCODE_BACK
                && event.action == KeyEvent.ACTION_DOWN
            )
                return
            keyboardClosedCallback!!.onKeyboardClosed()
        }
    }

    fun interface KeyboardClosedCallback {
        fun onKeyboardClosed()
    }

    interface KeyboardEnterCallback {
        fun onKeyboardEnter(shiftPressed: Boolean)
    }
}
