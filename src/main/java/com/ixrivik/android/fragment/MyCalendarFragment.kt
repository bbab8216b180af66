/*
 * Reuses the addressable calendar screen for the addressable held by me, ignoring any reference
 * set from outside. initViewModel gives the oid and that addressable to the view model, then
 * loadFullAddressable completes at once with me.addressable, and header and communication FAB
 * setup stay empty.
 */
package com.ixrivik.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.ixrivik.android.R
import com.ixrivik.android.viewmodel.AddressableViewModel
import com.ixrivik.restclient.model.Addressable
import com.ixrivik.restclient.model.AddressableReference

class MyCalendarFragment : AddressableCalendarFragment() {

    /**
     * Only written by the setter; the getter reads from me instead of this field.
     */
    override var addressableReference: AddressableReference? = me.addressable
        get() = me.addressable

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_loading_list, container, false)

    override fun initViewModel() {
        // Nothing is loaded when me.addressable is null.
        addressableReference?.let { addr ->
            if (addr.oid != null) {
                viewModel.setOid(addr.oid, getAddressable())
            }
            loadFullAddressable(addr, viewModel)
        }
    }

    /**
     * Both arguments are ignored: no request is made, and onFullAddressableLoaded runs
     * synchronously after addressableFull is set.
     */
    override fun loadFullAddressable(addressableReference: AddressableReference, viewModel: AddressableViewModel) {
        addressableFull = getAddressable()
        onFullAddressableLoaded(getAddressable())
    }

    override fun getAddressable(): Addressable {
        return me.addressable
    }

    override fun initAddressableHeader(view: View) {
        // header not needed here
    }

    override fun initCommunicationTypeFabContainer(fullAddressable: Addressable) {
        // communication fab not needed here
    }
}
