/*
 * Holds one partial wake lock, created from the power service when the handler is built, and
 * exposes acquire and release calls on that same lock.
 */
package com.ixrivik.android.util

import android.content.Context
import android.os.PowerManager
import org.koin.core.component.KoinComponent

class WakeLockHandler(private val context: Context) : KoinComponent {
    private val wakeLock: PowerManager.WakeLock

    init {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager?
        this.wakeLock = pm!!.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Ixrivik::WakelockTag")
    }

    fun getWakeLock(): PowerManager.WakeLock {
        return this.wakeLock
    }

    fun aquireWakeLock() {
        this.wakeLock.acquire()
    }

    fun releaseWakeLock() {
        // The isHeld check keeps release from running on a lock that is not held, which the
        // platform rejects with an exception.
        if (this.wakeLock.isHeld()) {
            this.wakeLock.release()
        }
    }
}
