/*
 * An error consumer for the SIP event stream that logs the throwable's message under the
 * SettingsFragment tag.
 */
package com.ixrivik.android.fragment

import com.ixrivik.android.util.logging.Log
import io.reactivex.rxjava3.functions.Consumer

object ObserveSipEventsErrorLogger : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        Log.e("SettingsFragment", " observeSipEvents()::Failed: ${throwable.message}")
    }
}
