/*
 * Each logAndReport writes the full stack trace to the error log under the handler's tag and then
 * records the throwable with Crashlytics. The message variants also add the message as a
 * Crashlytics log line before the exception is recorded.
 */
package com.ixrivik.android.util.logging

import com.ixrivik.android.util.firebase.FirebaseCrashlyticsWrapper
import java.io.PrintWriter
import java.io.StringWriter

/**
 * Logs a caught error under the tag of its user and reports it to Crashlytics as a non-fatal.
 */
class ExceptionHandler(private val tag: String = Log.getTag(ExceptionHandler::class.java)) {

    fun logAndReport(t: Throwable) {
        Log.e(tag, getStacktraceString(t))
        FirebaseCrashlyticsWrapper.recordException(t)
    }

    /**
     * A message alone is reported by wrapping it in a new Exception, whose trace starts in this
     * method.
     */
    fun logAndReport(msg: String) = logAndReport(msg, Exception(msg))

    fun logAndReport(msg: String, t: Throwable) {
        Log.e(tag, msg + "\n" + getStacktraceString(t))
        FirebaseCrashlyticsWrapper.log(msg)
        FirebaseCrashlyticsWrapper.recordException(t)
    }

    /**
     * Only logs, nothing is reported.
     */
    fun printStackTrace(t: Throwable) {
        Log.e(tag, getStacktraceString(t))
    }

    companion object {
        @JvmStatic
        fun getStacktraceString(t: Throwable?): String {
            // Null gives an empty string rather than the text "null".
            if (t == null) return ""
            val sw = StringWriter()
            t.printStackTrace(PrintWriter(sw))
            return sw.toString()
        }
    }
}
