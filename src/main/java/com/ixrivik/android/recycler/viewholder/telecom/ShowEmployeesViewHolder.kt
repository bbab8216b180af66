/*
 * Works like the colleagues holder, but for an organisation's employees. bind stores the item, and
 * a later setClickListeners call casts it to TelecomInfoCompanyEmployees. It then wires the
 * employees label to navigate from the organisation overview, passing the addressable under
 * "addressableReference".
 */
package com.ixrivik.android.recycler.viewholder.telecom

import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.navigation.findNavController
import com.ixrivik.android.R
import com.ixrivik.android.model.TelecomInfo
import com.ixrivik.android.model.TelecomInfoCompanyEmployees
import com.ixrivik.android.util.analytics.AnalyticsEvent
import com.ixrivik.restclient.interfaces.ITelecomAddressable

class ShowEmployeesViewHolder(rootView: View) : BaseTelecomInfoViewHolder<ITelecomAddressable>(rootView) {
    override fun bind(item: TelecomInfo) {
        this.item = item
    }

    fun setClickListeners(activity: FragmentActivity) {
        val addressable = (item as TelecomInfoCompanyEmployees).addressable
        itemView.findViewById<TextView>(R.id.tvShowCompanyEmployees).setOnClickListener {
            val args = bundleOf("addressableReference" to addressable)
            // findNavController throws if the activity has no navigation controller on
            // activity_left_fragment_container. The analytics event is logged only after navigate
            // returns.
            activity.findNavController(R.id.activity_left_fragment_container).navigate(
                    R.id.action_addressable_overview_org_dest_to_addressable_employees_dest, args)
            ixrivikAnalytics.logEvent(AnalyticsEvent.SHOW_EMPLOYEES)
        }
    }
}
