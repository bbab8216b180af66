package com.ixrivik.android.fragment.dialogs

import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.ixrivik.android.server.model.asRetrofitException
import io.reactivex.rxjava3.functions.Consumer

/**
 * Rx error consumer for a failed search. It shows the server's error message as a short toast.
 */
class SearchResultErrorConsumer(private val activity: FragmentActivity) : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        // When the error has no payload, the throwable's own description is shown instead.
        Toast.makeText(activity, e.asRetrofitException().errorPayload?.message ?: e.localizedMessage ?: e.toString(), Toast.LENGTH_SHORT).show()
    }
}
