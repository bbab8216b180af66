/*
 * Shared stateless task that clears the global calling flag whenever it runs.
 */
package com.ixrivik.android.activity

import com.ixrivik.android.util.Flags

internal object ResetCallingFlagRunnable : Runnable {

    override fun run() {
        Flags.calling = false
    }
}
