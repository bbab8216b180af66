/*
 * Runnable that scrolls the list to its last position, reading the count from a shared reference
 * only when run.
 */
package com.ixrivik.android.fragment

import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

internal class ScrollToLastItemRunnable(
    private val recyclerView: RecyclerView?,
    private val itemCount: Ref.IntRef
) : Runnable {

    override fun run() {
        recyclerView?.scrollToPosition(itemCount.element - 1)
    }
}
