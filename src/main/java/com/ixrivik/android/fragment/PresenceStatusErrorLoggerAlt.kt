/*
 * The same file-logged presence status error handler as PresenceStatusErrorLogger, provided as a
 * separate consumer object.
 */
package com.ixrivik.android.fragment

import com.bosphere.filelogger.FL
import io.reactivex.rxjava3.functions.Consumer

object PresenceStatusErrorLoggerAlt : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        FL.e("SettingsFragment", "Error trying to get PresenceStatus ${throwable.message}")
    }
}
