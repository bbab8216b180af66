/*
 * A single static helper that drops any Exception from close, so closing cannot replace the
 * exception a finally block is unwinding.
 */
package com.ixrivik.restclient.util

import java.io.Closeable

/**
 * Closing in finally blocks: accepts null and swallows the exception a close may throw.
 */
object Finally {

    @JvmStatic
    fun close(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (ignored: Exception) {
        }
    }
}
