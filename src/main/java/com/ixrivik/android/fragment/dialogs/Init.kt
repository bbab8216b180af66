/*
 * Callbacks registered before apiCallExecuted are queued in a list. apiCallExecuted then sets the
 * flag and drains that list, and any later registration runs at once on the caller's thread.
 */
package com.ixrivik.android.fragment.dialogs

import com.ixrivik.android.util.IntentHandler
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Tells waiting parts once the app's initial API call has run; IntentHandler.isInitCalled holds
 * whether it has. A callback added after that runs at once.
 */
object Init : KoinComponent {

    private val intentHandler: IntentHandler by inject()

    private val callbacks = ArrayList<InitExecutedCallback>()

    interface InitExecutedCallback {
        fun apiCallExecuted()
    }

    fun addInitExecutedCallback(callback: InitExecutedCallback) {
        synchronized(callbacks) {
            if (!intentHandler.isInitCalled) {
                callbacks.add(callback)
                return
            }
        }
        // The callback runs outside the lock, so a slow callback does not block other
        // registrations.
        callback.apiCallExecuted()
    }

    /**
     * Marks the initial API call as done and runs the callbacks that waited for it, once.
     */
    fun apiCallExecuted() {
        val waiting = synchronized(callbacks) {
            // The flag is set under the same lock that addInitExecutedCallback checks it with.
            // Because of that, no callback can be queued after the drain and then missed, and each
            // queued callback runs once even if apiCallExecuted is called twice.
            intentHandler.isInitCalled = true
            ArrayList(callbacks).also { callbacks.clear() }
        }
        waiting.forEach { it.apiCallExecuted() }
    }
}
