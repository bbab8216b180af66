/*
 * Shows a list of user search results, and each row can be picked by tapping it or by its spoken
 * number. Every row inflates the same list_item_dial_user layout. Binding writes the row's 1-based
 * position into the voice-command view, the common name into the value view, and the primary
 * organisation name, through StringFormatter, into the remark view. A tap hands the bound
 * AddressableSearchReference to the listener.
 */
package com.ixrivik.android.recycler

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixrivik.android.R
import com.ixrivik.android.util.conversion.StringFormatter
import com.ixrivik.restclient.model.AddressableSearchReference
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class DialUserContentAdapter(private val items: List<AddressableSearchReference>, private val listener: UserClickedListener) :
    RecyclerView.Adapter<DialUserContentAdapter.DialUserViewHolder>(), KoinComponent {
    private val stringFormatter by inject<StringFormatter>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DialUserViewHolder {
        val layoutView = LayoutInflater.from(parent.context).inflate(R.layout.list_item_dial_user, parent, false)
        return DialUserViewHolder(layoutView)
    }

    override fun onBindViewHolder(holder: DialUserViewHolder, position: Int) {
        holder.bind(items.get(position), listener)
    }

    override fun getItemCount(): Int = items.size

    inner class DialUserViewHolder(rootView: View): RecyclerView.ViewHolder(rootView) {
        fun bind(item: AddressableSearchReference, listener: UserClickedListener) {
            itemView.setOnClickListener { listener.onItemClicked(item) }
            // The position is shifted by one, so the first row shows 1 and the third shows 3. The
            // number always follows list order.
            itemView.findViewById<TextView>(R.id.tvDialPhoneVoiceCommand).text = "${adapterPosition + 1}"
            itemView.findViewById<TextView>(R.id.tvDialPhoneVoiceCommand).visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.tvDialPhoneValue).text = item.commonName
            // The formatter receives the organisation name as it is, and how an absent name shows
            // is up to createOptionalSuffixBetweenBrackets.
            itemView.findViewById<TextView>(R.id.tvDialPhoneRemark).text = stringFormatter.createOptionalSuffixBetweenBrackets(item.primaryOrganisationName)
        }
    }

    /**
     * Receives the search reference bound to the tapped row.
     */
    interface UserClickedListener {
        fun onItemClicked(item: AddressableSearchReference)
    }
}
