/*
 * Shows a tappable entry for the people an addressable recently had contact with. bind only stores
 * the item. A later setClickListeners call casts it to TelecomInfoHadContact and makes the label
 * open the had-contact screen from the person overview, then logs the event.
 */
package com.ixrivik.android.recycler.viewholder.telecom

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.navigation.findNavController
import com.ixrivik.android.R
import com.ixrivik.android.model.TelecomInfo
import com.ixrivik.android.model.TelecomInfoHadContact
import com.ixrivik.android.util.analytics.AnalyticsEvent
import com.ixrivik.restclient.interfaces.ITelecomAddressable
import com.ixrivik.restclient.model.Addressable

class ShowHadContactWithViewHolder(rootView: View) : BaseTelecomInfoViewHolder<ITelecomAddressable>(rootView) {

    override fun bind(item: TelecomInfo) {
        this.item = item
    }

    fun setClickListeners(activity: FragmentActivity) {
        // The cast throws ClassCastException for any other TelecomInfo subtype. The value is
        // captured now, so the listener keeps this addressable until setClickListeners is called
        // again.
        val addressable: Addressable = (item as TelecomInfoHadContact).addressable
        itemView.findViewById<TextView>(R.id.tvShowContacts).setOnClickListener {
            // This uses the same key as the colleagues and employees holders.
            val args: Bundle = bundleOf("addressableReference" to addressable)
            activity.findNavController(R.id.activity_left_fragment_container).navigate(R.id.action_addressable_overview_person_dest_to_addressable_hadcontact_with_dest, args)
            ixrivikAnalytics.logEvent(AnalyticsEvent.SHOW_RECENT_CONTACTS)
        }
    }
}
