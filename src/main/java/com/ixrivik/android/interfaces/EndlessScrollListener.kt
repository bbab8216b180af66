/*
 * Called when a scrolling list should load more items, given a page number and a total item count.
 */
package com.ixrivik.android.interfaces

interface EndlessScrollListener {
    fun onLoadMore(page: Int, totalItemsCount: Int)
}
