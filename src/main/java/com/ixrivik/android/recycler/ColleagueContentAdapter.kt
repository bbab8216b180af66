/*
 * Shows colleagues as rows with an avatar, a status icon, the full name and a count of
 * communications in parentheses. updateData replaces the adapter's own list and refreshes every
 * row. Each bind fills the row and sets a click listener that passes the bound Person to
 * OnColleagueClickListener.
 */
package com.ixrivik.android.recycler

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixrivik.android.R
import com.ixrivik.android.view.AvatarWithStatusIcon
import com.ixrivik.restclient.model.AddressableReference
import com.ixrivik.restclient.model.Person

class ColleagueContentAdapter(private val listener: OnColleagueClickListener) :
    RecyclerView.Adapter<ColleagueContentAdapter.ColleagueViewHolder>() {

    interface OnColleagueClickListener {
        fun onClick(item: Person)
    }

    /**
     * Owned by the adapter and empty until updateData is first called.
     */
    private val items: MutableList<Person> = mutableListOf()

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ColleagueViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.list_item_addressable_with_additional_info,
            parent,
            false
        )

        return ColleagueViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: ColleagueViewHolder,
        position: Int
    ) {
        holder.bind(items[position], listener)
    }

    override fun getItemCount(): Int = items.size

    fun updateData(newItems: List<Person>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    inner class ColleagueViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {
        fun bind(item: Person, listener: OnColleagueClickListener) {
            // setAvatar and setStatus receive the Person as an AddressableReference.
            itemView.findViewById<AvatarWithStatusIcon>(R.id.avatarWithStatusIcon)
                    .setAvatar(item as AddressableReference)

            itemView.findViewById<AvatarWithStatusIcon>(R.id.avatarWithStatusIcon)
                    .setStatus(item as AddressableReference)

            itemView.findViewById<TextView>(R.id.addressableName).text = item.fullName

            val nrOfCommunications = item.nrOfCommunicationsWithMe

            // The count is wrapped in parentheses; for example, nrOfCommunicationsWithMe of 5
            // shows as "(5)".
            val commuinicationText =
                "(${nrOfCommunications})"

            itemView.findViewById<TextView>(R.id.additionalInfo).text = commuinicationText

            // The listener is replaced on each bind, so a recycled row reports the Person it
            // currently shows.
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    listener.onClick(item)
                }
            })
        }
    }
}
