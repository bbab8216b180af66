/*
 * A Runnable that enables the reply button of the holder kept by the given click listener.
 */
package com.ixrivik.android.recycler

import androidx.constraintlayout.widget.ConstraintLayout
import com.ixrivik.android.R

// Re-enables the reply button of the item.
internal class RecentContactReplyEnabler(private val outer: RecentContactReplyClickListener) : Runnable {
    override fun run() {
        // Found by id on each run; the row must contain recentReplyButton.
        val btn = outer.holder.itemView.findViewById<ConstraintLayout>(R.id.recentReplyButton)
        btn.isEnabled = true
    }
}
