/*
 * Position-based item lookup for list adapters: first and last checks, the neighbours of a
 * position, and the item at it.
 */
package com.ixrivik.android.recycler.adapter

/**
 * Access to the items of a list adapter by position; the items around a position are null at the
 * ends of the list.
 */
interface ContentAdapterItemPosition<T> {
    fun isFirstItem(pos: Int): Boolean

    fun isLastItem(pos: Int): Boolean

    fun getPreviousItem(pos: Int): T?

    fun getNextItem(pos: Int): T?

    fun getItem(pos: Int): T?
}
