/*
 * Binds a row for a private person. The base class's addTelecomInfo fills the shared parts, then
 * the person's delivery address is handed to the address view together with the activity. Unlike
 * the organisation holder, no name field is set here.
 */
package com.ixrivik.android.recycler.viewholder.telecom

import android.view.View
import androidx.fragment.app.FragmentActivity
import com.ixrivik.android.R
import com.ixrivik.android.interfaces.EmailComposerListener
import com.ixrivik.android.interfaces.MessageListener
import com.ixrivik.android.model.TelecomInfoPrivatePerson
import com.ixrivik.android.view.AddressClickView
import com.ixrivik.restclient.model.Addressable
import com.ixrivik.restclient.model.Person

class PrivatePersonViewHolder(rootView: View) :
        BaseAddressableTelecomInfoViewHolder<Person>(rootView) {

    /**
     * The cast throws ClassCastException unless the bound item is a TelecomInfoPrivatePerson.
     */
    override fun getAddressable(): Person =
            (item as TelecomInfoPrivatePerson).person

    override fun addTelecomInfo(person: Person, addressable: Addressable, emailComposerListener: EmailComposerListener, messageListener: MessageListener, activity: FragmentActivity) {
        super.addTelecomInfo(person, addressable, emailComposerListener, messageListener, activity)
        val av: AddressClickView = itemView.findViewById(R.id.addressView)
        av.init(activity, person.getDeliveryAddress())
    }
}
