/*
 * The executor lives in the companion, so all TaskRunner instances share one thread and their
 * tasks run in submission order.
 */
package com.ixrivik.android.fragment.dialogs

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Runs tasks one after another on a background thread.
 */
class TaskRunner {

    fun executeAsync(task: Runnable) {
        executor.execute(task)
    }

    companion object {
        private val executor: Executor = Executors.newSingleThreadExecutor()
    }
}
