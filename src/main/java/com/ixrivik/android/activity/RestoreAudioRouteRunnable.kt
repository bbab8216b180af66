package com.ixrivik.android.activity

import kotlin.jvm.internal.Ref

/**
 * Reapplies a saved audio route to the receiver's activity when run executes.
 */
internal class RestoreAudioRouteRunnable(
    private val receiver: KillActivityReceiver,
    private val prevAR: Ref.IntRef
) : Runnable {
    override fun run() {
        // The ref is read at run time, so any change to it before then is what gets applied.
        receiver.activity.updateAudioRoute(prevAR.element)
    }
}
