/*
 * Specialises the addressable fragment into a contact overview. It fixes the header function to
 * CONTACT_INFO and uses its own layout. When the full addressable arrives, it sets up the
 * communication-type FAB container, lets the subclass fill a list of TelecomInfo, and shows that
 * list in a RecyclerView.
 */
package com.ixrivik.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixrivik.android.R
import com.ixrivik.android.enums.AddressableHeaderFunction
import com.ixrivik.android.model.TelecomInfo
import com.ixrivik.android.recycler.TelecomInfoContentAdapter
import com.ixrivik.android.view.CommunicationTypeFabContainer
import com.ixrivik.restclient.model.Addressable

abstract class BaseAddressableOverviewFragment<T : Addressable> : BaseAddressableFragment(){

    override val currentAddressableHeaderFunction: AddressableHeaderFunction get() {
        return AddressableHeaderFunction.CONTACT_INFO
    }

    /**
     * The cast to T is unchecked, so a type mismatch does not fail here; it surfaces where a
     * caller uses the result as T.
     */
    public override fun getAddressable(): T? {
        return super.getAddressable() as T?
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.addressable_overview_fragment, container, false)
    }

    override fun onFullAddressableLoaded(fullAddressable: Addressable) {
        val fabContainer = requireView().findViewById<CommunicationTypeFabContainer>(R.id.communicationTypeFabContainer) as CommunicationTypeFabContainer
        fabContainer.init(fullAddressable, requireActivity(), messageListener)

        val list = mutableListOf<TelecomInfo>()
        // The base observer sets addressableFull before calling this hook, so this normally
        // returns the same object as fullAddressable. If it is null, the list stays empty.
        getAddressable()?.let { fillTelecomInfoForAddressable(list, it) }

        val telecomInfoContentAdapter = TelecomInfoContentAdapter(
            list,
            fullAddressable,
            emailComposerListener,
            messageListener,
            requireActivity()
        )

        // The layout manager and adapter are replaced on every load, so a refetch after an update
        // rebuilds the whole list.
        requireView().findViewById<RecyclerView>(R.id.rvAddressable).layoutManager =
            LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.rvAddressable).adapter = telecomInfoContentAdapter
    }

    /**
     * Subclasses append their entries to the given list. The hook above only calls it with a
     * non-null addressable.
     */
    abstract fun fillTelecomInfoForAddressable(
        list: MutableList<TelecomInfo>,
        addressable: T?
    )
}
