/*
 * A LinearLayoutManager whose layout pass catches IndexOutOfBoundsException and logs it instead of
 * letting the exception end the app.
 */
package com.ixrivik.android.recycler.util

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixrivik.android.util.logging.Log

/**
 * LinearLayoutManager that survives a layout pass against an adapter whose data changed without a
 * notify yet: RecyclerView then throws IndexOutOfBoundsException ("Inconsistency detected"), which
 * is logged here, and the next notify lays the list out again.
 */
class WrapContentLinearLayoutManager(context: Context) : LinearLayoutManager(context) {

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            Log.e("WrapContentLinearLayoutManager", "onLayoutChildren()::${e.message}")
        }
    }
}
