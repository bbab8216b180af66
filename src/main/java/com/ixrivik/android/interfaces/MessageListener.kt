/*
 * Implementers expose a CoordinatorLayout for snackbars and three error dialog entries: a Retrofit
 * error alone, a Retrofit error with context text, or context text alone.
 */
package com.ixrivik.android.interfaces

import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.ixrivik.android.server.model.RetrofitException

/**
 * Shows messages to the user: snackbars in [coordinatorLayout] and error dialogs.
 */
interface MessageListener {
    val coordinatorLayout: CoordinatorLayout

    fun showRetrofitErrorDialog(retrofitException: RetrofitException)

    fun showRetrofitErrorDialog(retrofitException: RetrofitException, contextualMessage: String)

    fun showErrorDialog(contextualMessage: String)
}
