/*
 * Receives the fragment's updated communication list, posts it to the adapter through the
 * RecyclerView, and applies scroll correction for the change in count.
 */
package com.ixrivik.android.fragment

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.ixrivik.android.R
import com.ixrivik.android.view.LoadingRecyclerView

class CommunicationListObserver<T>(val fragment: AddressableCommunicationFragment) :
    Observer<T> {

    override fun onChanged(items: T) {
        items as List<*>

        // Number of items added since the adapter was last filled
        val currentItemCount = fragment.communicationAdapter?.itemCount ?: 0
        // Taken before the posted update runs, so 12 items against an adapter holding 10 gives 2.
        val itemCountDiff = items.size - currentItemCount

        val rootView = fragment.requireView().findViewById<LoadingRecyclerView>(R.id.rootIncLoading)
        val recyclerView = rootView.findViewById<RecyclerView>(R.id.rvIncLoading)
        recyclerView.post(UpdateCommunicationListRunnable(items, this))

        if (fragment.handleScrollCorrection) {
            fragment.scrollCorrection(itemCountDiff)
        }

        // Re-armed after every change, so setting the flag to false skips correction for one
        // update only.
        fragment.handleScrollCorrection = true
    }

}
