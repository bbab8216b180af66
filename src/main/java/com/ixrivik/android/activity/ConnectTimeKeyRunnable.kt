package com.ixrivik.android.activity

/**
 * Defers tryToSetConnectTimeAsHashMapKey on the receiver's activity, which is read only when run
 * executes.
 */
internal class ConnectTimeKeyRunnable(private val receiver: KillActivityReceiver) :
    Runnable {
    override fun run() {
        receiver.activity.tryToSetConnectTimeAsHashMapKey()
    }
}
