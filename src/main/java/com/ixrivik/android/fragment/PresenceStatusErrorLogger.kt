/*
 * Writes presence status lookup failures to the file logger, including only the throwable's
 * message.
 */
package com.ixrivik.android.fragment

import com.bosphere.filelogger.FL
import io.reactivex.rxjava3.functions.Consumer

object PresenceStatusErrorLogger : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        FL.e("SettingsFragment", "Error trying to get PresenceStatus ${throwable.message}")
    }
}
