/*
 * Gives the search result adapter the composer's current search bar text, read from
 * SEARCH_BAR_INPUT on every call.
 */
package com.ixrivik.android.fragment.dialogs

import com.ixrivik.android.recycler.SearchResultContentAdapter

class SearchInputProvider: SearchResultContentAdapter.SearchInputListener {
    override fun getSearchInput(): String {
        return DialogFullScreenEmailComposer.SEARCH_BAR_INPUT.get()
    }
}
