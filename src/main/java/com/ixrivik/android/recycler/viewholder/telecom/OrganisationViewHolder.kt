/*
 * Binds a row that shows an organisation. The base class's addTelecomInfo fills the shared parts
 * first, then this holder adds the organisation's common name and its primary delivery address.
 * The organisation is taken from the bound item, which must be a TelecomInfoOrganisation.
 */
package com.ixrivik.android.recycler.viewholder.telecom

import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.ixrivik.android.R
import com.ixrivik.android.interfaces.EmailComposerListener
import com.ixrivik.android.interfaces.MessageListener
import com.ixrivik.android.model.TelecomInfoOrganisation
import com.ixrivik.android.view.AddressClickView
import com.ixrivik.restclient.model.Addressable
import com.ixrivik.restclient.model.Organisation

class OrganisationViewHolder(rootView: View) :
        BaseAddressableTelecomInfoViewHolder<Organisation>(rootView) {

    /**
     * The cast throws ClassCastException if the holder was bound to any other TelecomInfo subtype.
     */
    override fun getAddressable(): Organisation =
            (item as TelecomInfoOrganisation).organisation

    override fun addTelecomInfo(organisation: Organisation, addressable: Addressable, emailComposerListener: EmailComposerListener, messageListener: MessageListener, activity: FragmentActivity) {
        // Super runs first, and the lines below only add the organisation-specific name and
        // address views.
        super.addTelecomInfo(organisation, addressable, emailComposerListener, messageListener, activity)
        val tv: TextView = itemView.findViewById(R.id.tvOrganisationName)
        tv.text = organisation.commonName
        val av: AddressClickView = itemView.findViewById(R.id.addressView)
        av.init(activity, organisation.getPrimaryDeliveryAddress())
    }
}
