/*
 * Shows a list of HadContactWith entries in a RecyclerView, one row each, with an avatar and
 * status, the addressable's common name and a bracketed date text for the last communication.
 * updateData replaces the whole backing list and rebinds every row. onBindViewHolder passes the
 * item at a position and the adapter's single listener to the holder's bind, which fills the row
 * and wires the tap. The extension properties at the end look up the row's child views by id.
 */
package com.ixrivik.android.recycler

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixrivik.android.R
import com.ixrivik.android.view.AvatarWithStatusIcon
import com.ixrivik.android.view.DateHeader
import com.ixrivik.restclient.model.AddressableReference
import com.ixrivik.restclient.model.HadContactWith

class HadContactWithContentAdapter(private val listener: OnHadContactWithClickListener) :
    RecyclerView.Adapter<HadContactWithContentAdapter.HadContactWithViewHolder>() {

    /**
     * Only updateData changes this list, so positions in onBindViewHolder always index its current
     * contents.
     */
    private val items = mutableListOf<HadContactWith>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HadContactWithViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the layout's params are applied.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_addressable_with_additional_info, parent, false)
        return HadContactWithViewHolder(view)
    }

    override fun onBindViewHolder(holder: HadContactWithViewHolder, position: Int) {
        holder.bind(items[position], listener)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Copies the element references into the adapter's own list, so later edits to the caller's
     * list stay hidden until the next call. An empty list leaves no rows, and notifyDataSetChanged
     * rebinds all rows without item animations.
     */
    fun updateData(newItems: List<HadContactWith>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    inner class HadContactWithViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {
        fun bind(item: HadContactWith, listener: OnHadContactWithClickListener) {
            // Read once so that the avatar, status, name and click all use the same reference.
            val addressable = item.getAddressable()

            // Set avatar icon
            itemView.avatarWithStatusIcon.setAvatar(addressable)

            // Set status icon
            itemView.avatarWithStatusIcon.setStatus(addressable)

            // Set addressable name
            itemView.addressableName.text = addressable.commonName

            // set additional information
            val additionalInformation = "(${DateHeader.createDateHeaderText(
                itemView.context, item.lastCommunicationDate
            )})"
            // A date text X from createDateHeaderText is shown as "(X)".
            itemView.additionalInfo.text = additionalInformation

            // Replaced on every bind, so a recycled row reports the addressable of the item bound
            // last.
            itemView.setOnClickListener {
                listener.onClick(addressable)
            }
        }
    }

    interface OnHadContactWithClickListener {
        fun onClick(item: AddressableReference)
    }
}

// The row's views by id (list_item_addressable_with_additional_info).
private val View.avatarWithStatusIcon: AvatarWithStatusIcon get() = findViewById(R.id.avatarWithStatusIcon)
/**
 * Each read calls findViewById again, with no caching, so bind searches the row once per access.
 */
private val View.addressableName: TextView get() = findViewById(R.id.addressableName)
private val View.additionalInfo: TextView get() = findViewById(R.id.additionalInfo)
