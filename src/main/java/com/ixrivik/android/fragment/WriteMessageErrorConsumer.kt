/*
 * Sends errors from the status message update to the settings fragment's onError, after converting
 * them with asRetrofitException.
 */
package com.ixrivik.android.fragment

import com.ixrivik.android.server.model.asRetrofitException
import io.reactivex.rxjava3.functions.Consumer

class WriteMessageErrorConsumer(
    private val listener: SettingsFragment.TextEditorClickListener
) : Consumer<Throwable> {

    override fun accept(throwable: Throwable) {
        listener.fragment.onError(throwable.asRetrofitException())
    }
}
