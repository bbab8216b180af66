/*
 * Shows a tappable entry that opens the colleagues of an addressable. bind only stores the item.
 * setClickListeners must be called afterwards: it casts the item to TelecomInfoColleagues and
 * attaches a listener that navigates with that addressable and logs an analytics event.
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
import com.ixrivik.android.model.TelecomInfoColleagues
import com.ixrivik.android.util.analytics.AnalyticsEvent
import com.ixrivik.restclient.interfaces.ITelecomAddressable
import com.ixrivik.restclient.model.Addressable

import org.koin.core.component.KoinComponent

class ShowColleaguesViewHolder(rootView: View) : BaseTelecomInfoViewHolder<ITelecomAddressable>(rootView), KoinComponent {

    override fun bind(item: TelecomInfo) {
        this.item = item
    }

    fun setClickListeners(activity: FragmentActivity) {
        // The addressable is read when the listener is set, not when it is tapped. After a rebind,
        // setClickListeners has to run again, or a tap opens the previous item.
        val addressable: Addressable = (item as TelecomInfoColleagues).addressable
        itemView.findViewById<TextView>(R.id.tvShowColleagues).setOnClickListener {
            val args: Bundle = bundleOf("addressableReference" to addressable)
            activity.findNavController(R.id.activity_left_fragment_container).navigate(R.id.action_addressable_overview_person_dest_to_addressable_coleagues_dest, args)
            ixrivikAnalytics.logEvent(AnalyticsEvent.SHOW_COLLEAGUES)
        }
    }
}
