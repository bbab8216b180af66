/*
 * Handles a failed request to change the redirect-active setting by restoring the checkbox and
 * reporting the error to the fragment.
 */
package com.ixrivik.android.fragment

import android.widget.CheckBox
import com.ixrivik.android.R
import com.ixrivik.android.server.model.asRetrofitException
import io.reactivex.rxjava3.functions.Consumer

internal class RedirectActiveErrorConsumer<T>(private val listener: SettingsFragment.RedirectToggleListener,
                                              private val previousRedirectActive: Boolean?) : Consumer<Throwable> {

    override fun accept(e: Throwable) {

        // Puts the checkbox back to its value from before the request. This throws if the fragment
        // has no view or no previous value was given.
        listener.fragment.view!!.findViewById<CheckBox>(R.id.cbRedirectActive)?.isChecked = previousRedirectActive!!
        // The error is converted before the fragment handles it.
        listener.fragment.onError(e.asRetrofitException())
    }
}
