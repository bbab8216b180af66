/*
 * Implements press-back-twice-to-exit: the first call to shouldExitApp returns false, shows a
 * branded snackbar and arms a flag, and a later call returns true only while the flag is still
 * armed, which is until a handler clears it two seconds later.
 */
package com.ixrivik.android.util

import android.content.Context
import android.os.Handler
import com.ixrivik.android.R
import com.ixrivik.android.interfaces.MessageListener
import com.ixrivik.android.util.conversion.StringFormatter
import com.ixrivik.android.view.snackbar.Snackbar
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ExitDetector : KoinComponent {

    val stringFormatter: StringFormatter by inject()

    private val exitMessage: String get() = stringFormatter.getBrandedString(R.string.exit_app_message)

    fun shouldExitApp(context: Context, messageListener: MessageListener): Boolean {
        // The flag is read before showMessageBeforeExit sets it, so the first press still returns
        // false.
        val shouldExitApp = doubleBackToExitPressedOnce
        if (!shouldExitApp) showMessageBeforeExit(context, messageListener)
        return shouldExitApp
    }

    private var doubleBackToExitPressedOnce = false

    private val TIME_TO_PRESS_BACK_AGAIN = 2000

    private fun showMessageBeforeExit(context: Context, messageListener: MessageListener) {
        doubleBackToExitPressedOnce = true
        Snackbar().make(context, messageListener, exitMessage, -1).show()
        // For example, presses at 0 ms and 1500 ms exit, while a second press at 2500 ms finds the
        // flag cleared and shows the message again.
        Handler().postDelayed({ doubleBackToExitPressedOnce = false }, TIME_TO_PRESS_BACK_AGAIN.toLong())
    }
}
