/*
 * Routes errors from a phone line patch request to the settings fragment's onError handler, after
 * converting them with asRetrofitException.
 */
package com.ixrivik.android.fragment

import com.ixrivik.android.server.model.asRetrofitException
import io.reactivex.rxjava3.functions.Consumer

class PatchPhonelineErrorConsumer(
    private val listener: SettingsFragment.TextEditorClickListener
) : Consumer<Throwable> {

    override fun accept(throwable: Throwable) {
        listener.fragment.onError(throwable.asRetrofitException())
    }
}
