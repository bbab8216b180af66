package com.ixrivik.android.view.snackbar

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.annotation.ColorRes
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.ixrivik.android.R
import com.ixrivik.android.interfaces.MessageListener
import com.ixrivik.android.util.logging.ExceptionHandler

/**
 * Used to display messages to the user based on a MessageListener parameter `activityContext`.
 *
 *
 * This class eliminates duplicate snackbars and adds some default configuration to the original
 * - default text color
 * - default action button text and color
 */

open class Snackbar {
    @Retention(AnnotationRetention.RUNTIME)
    protected annotation class Duration

    private var snackbar: com.google.android.material.snackbar.Snackbar? = null
    private val CLOSE_X = "X"
    private var textView: TextView? = null //cached text view of the snackbar

    /**
     * The message currently shown; stored in show() to prevent the same message from being shown twice.
     */
    protected var currentShownMessage: String? = null

    /**
     * Creates the snackbar.
     * Note that if you want to show a snackbar multiple times for the same purpose, they will be detected as a duplicate
     * and hence only one will be shown
     */
    fun make(context: Context, messageListener: MessageListener, resId: Int, @Duration duration: Int): Snackbar {
        return make(context, messageListener.coordinatorLayout, resId, duration)
    }

    /**
     * Creates the snackbar.
     * Note that if you want to show a snackbar multiple times for the same purpose, they will be detected as a duplicate
     * and hence only one will be shown
     */
    fun make(context: Context, messageListener: MessageListener, message: String, @Duration duration: Int): Snackbar {
        return make(context, messageListener.coordinatorLayout, message, duration)
    }

    /**
     * Creates the snackbar.
     * Note that if you want to show a snackbar multiple times for the same purpose, they will be detected as a duplicate
     * and hence only one will be shown
     */
    fun make(context: Context, view: View, resId: Int, @Duration duration: Int): Snackbar {
        return make(context, view, context.getString(resId), duration)
    }

    /**
     * Creates the snackbar.
     * Note that if you want to show a snackbar multiple times for the same purpose, they will be detected as a duplicate
     * and hence only one will be shown
     */
    fun make(context: Context, view: View, message: String, @Duration duration: Int): Snackbar {
        // The message passes through editMessage before the bar is built, so subclasses alter what
        // is displayed and later compared.
        snackbar = com.google.android.material.snackbar.Snackbar.make(view, editMessage(message), duration)

        /**
         * Detect the time the snackbar is dismissed, so the currently shown message can be reset.
         */
        snackbar!!.addCallback(object : BaseTransientBottomBar.BaseCallback<com.google.android.material.snackbar.Snackbar?>() {
            // Cleared on any dismissal except when another snackbar replaces this one, so a
            // replacement with the same text is still treated as a duplicate.
            override fun onDismissed(transientBottomBar: com.google.android.material.snackbar.Snackbar?, event: Int) {
                super.onDismissed(transientBottomBar, event)
                /**
                 * Keep the message when dismissed because another snackbar is shown.
                 */
                if (event != BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_CONSECUTIVE) {
                    currentShownMessage = null
                }
            }
        })
        // Must run after the bar exists: every styling call dereferences snackbar and would throw
        // if make had not assigned it.
        setDefaultLayout(context)
        return this
    }

    /**
     * Set the default layout: max lines, text and action button color and the close action.
     */
    private fun setDefaultLayout(context: Context) {
        // Allows up to ten lines of text before the text view truncates it.
        setMaxLines(10)
        setTextColor(context, R.color.text_color_snackbar)
        setActionTextColor(context, R.color.text_color_snackbar_action)
        // Every snackbar gets an "X" action that dismisses it, replacing any action set before
        // make.
        setAction(CLOSE_X, object : View.OnClickListener {
            override fun onClick(view: View) {
                if (snackbar != null) {
                    snackbar!!.dismiss()
                }
            }
        })
    }

    private fun setMaxLines(maxNumberOfTextLines: Int) {
        val textView = getTextView()
        textView?.maxLines = maxNumberOfTextLines
    }

    fun setTextColor(context: Context, @ColorRes textColorRes: Int) {
        val textView = getTextView()
        textView?.setTextColor(context.getColor(textColorRes))
    }

    fun setActionTextColor(context: Context, @ColorRes textColorRes: Int) {
        snackbar!!.setActionTextColor(context.getColor(textColorRes))
    }

    fun setAction(text: CharSequence, listener: View.OnClickListener) {
        snackbar!!.setAction(text, listener)
    }

    /**
     * Only shows if it's not currently shown (prevent duplicates):
     * if snackbar is null, you must first call `#make()`
     */
    fun show() {
        // Without make there is nothing to read the message from, so this is reported and skipped
        // instead of throwing.
        if (snackbar == null) {
            ExceptionHandler().logAndReport("Cannot show snackbar: null (probably #make() was not called)")
            return
        }
        // The text is read back from the view, so it already includes any editMessage prefix.
        val newMessage = message
        // The same text as the current message is not shown again until that one is dismissed.
        if (shouldShowSnackbar(newMessage)) {
            currentShownMessage = newMessage
            showNow()
        }
    }

    protected open fun editMessage(text: String): String {
        return text
    }

    protected fun showNow() {
        snackbar!!.show()
    }

    /**
     * Throws if make was never called, since snackbar is null.
     */
    protected val message: String
        get() = (snackbar!!.view.findViewById<View>(R.id.snackbar_text) as TextView).text.toString()

    /**
     * True when the message to be shown differs from the currently shown message.
     */
    protected fun shouldShowSnackbar(newMessage: String): Boolean {
        return newMessage != currentShownMessage
    }

    /**
     * Maps the library constants to milliseconds; any other value, such as an indefinite or custom
     * duration, yields 0.
     */
    protected val durationInMillis: Int
        get() {
            when (snackbar!!.duration) {
                com.google.android.material.snackbar.Snackbar.LENGTH_LONG -> return 3500
                com.google.android.material.snackbar.Snackbar.LENGTH_SHORT -> return 2000
            }
            return 0
        }

    /**
     * The text view is looked up once and cached; the cache is not cleared when make builds a new
     * bar.
     */
    private fun getTextView(): TextView? {
        if (textView == null) {
            textView = snackbar!!.view.findViewById<View>(R.id.snackbar_text) as TextView?
        }
        return textView
    }
}
