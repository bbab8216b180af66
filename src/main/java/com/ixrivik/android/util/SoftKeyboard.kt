/*
 * Shows or hides the soft keyboard for a view. The Activity overloads take the activity's
 * currently focused view and pass it to the View overloads. Both kinds of overload return silently
 * on a null activity or when nothing has focus. Showing requests focus and then calls
 * InputMethodManager with SHOW_IMPLICIT. Hiding passes the view's window token with
 * HIDE_NOT_ALWAYS.
 */
package com.ixrivik.android.util

import android.app.Activity
import android.content.Context
import android.os.IBinder
import android.view.View
import android.view.inputmethod.InputMethodManager

class SoftKeyboard {

    fun show(activity: Activity?) {
        if (activity == null) {
            return
        }
        show(activity.currentFocus)
    }

    fun show(currentViewInFocus: View?) {
        if (currentViewInFocus == null) {
            return
        }
        // showSoftInput targets the view that will receive input, so focus is requested before the
        // call.
        currentViewInFocus.requestFocus()
        showKeyboard(currentViewInFocus)
    }

    private fun showKeyboard(currentViewInFocus: View) {
        val context: Context = currentViewInFocus.context
        getInputMethodManager(context).showSoftInput(currentViewInFocus, InputMethodManager.SHOW_IMPLICIT)
    }

    fun hide(activity: Activity?) {
        if (activity == null) {
            return
        }
        hide(activity.currentFocus)
    }

    fun hide(currentViewInFocus: View?) {
        if (currentViewInFocus == null) {
            return
        }
        hideKeyboard(currentViewInFocus)
    }

    private fun hideKeyboard(currentViewInFocus: View) {
        // The token can be null when the view is not attached to a window, and it is passed on
        // unchanged.
        val token: IBinder? = currentViewInFocus.windowToken
        val context: Context = currentViewInFocus.context
        getInputMethodManager(context).hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    private fun getInputMethodManager(context: Context): InputMethodManager {
        return context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }
}
