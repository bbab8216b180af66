/*
 * Writes an "Error caught <time> at: <location>" line to the Crashlytics log; the link overload
 * turns its link into text and passes it to the string overload.
 */
package com.ixrivik.android.util.firebase

import com.ixrivik.restclient.core.HATEOASLink
import com.ixrivik.restclient.util.DateFormatter
import java.util.Calendar

class FirebaseCrashUtil() {

    fun reportApiCallInfo(reportedTime: Calendar, link : HATEOASLink ?){

        // A null link becomes "unknown link"; otherwise restLink and href are joined with a colon.
        reportApiCallInfo(reportedTime, link ?.run {
            "${restLink}: ${href}"
        } ?: "unknown link" )

    }



    fun reportApiCallInfo(reportedTime: Calendar, location : String){

        val logMessage = "Error caught ${DateFormatter.format(reportedTime, "yyyy-MM-dd HH:mm:ss")} at: ${location}"
        FirebaseCrashlyticsWrapper.log(logMessage)

    }

}
