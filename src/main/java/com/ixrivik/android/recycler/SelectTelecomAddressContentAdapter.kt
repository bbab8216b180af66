/*
 * Lists telecom addresses so the user can pick one, with the preselected address shown in bold.
 * Each row shows the address and an optional label, and a tap passes that row's address to the
 * listener. The adapter keeps no selection state, so the bold row stays the initial one for the
 * adapter's whole life.
 */
package com.ixrivik.android.recycler

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixrivik.android.R
import com.ixrivik.restclient.model.TelecomAddress

class SelectTelecomAddressContentAdapter(
    private val items: List<TelecomAddress>,
    private val initialValue: TelecomAddress,
    private val listener: TelecomAddressSelectListener
) : RecyclerView.Adapter<SelectTelecomAddressContentAdapter.SelectTelecomAddressViewHolder>() {

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: SelectTelecomAddressViewHolder, position: Int) {
        holder.bind(items[position], initialValue, listener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectTelecomAddressViewHolder {
        val rootView: View =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.select_item_telecom_address, parent, false)

        return SelectTelecomAddressViewHolder(rootView)
    }

    inner class SelectTelecomAddressViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {

        fun bind(
            item: TelecomAddress,
            initialValue: TelecomAddress,
            listener: TelecomAddressSelectListener
        ) {
            // Set on every bind because rows are recycled; the lambda captures this item, so a
            // reused row never reports the address it showed before.
            itemView.setOnClickListener {
                listener.onItemSelected(item)
            }

            itemView.findViewById<TextView>(R.id.telecomAddressView).text = item.address
            itemView.findViewById<TextView>(R.id.telecomLabelView).text = getLabelText(item.label)

            // The initially selected address is shown in bold
            if (item == initialValue) {
                itemView.findViewById<TextView>(R.id.telecomAddressView).typeface = Typeface.DEFAULT_BOLD
            } else {
                // Reset explicitly because a recycled row may still be bold from showing the
                // initial item.
                itemView.findViewById<TextView>(R.id.telecomAddressView).typeface = Typeface.DEFAULT
            }
        }

        private fun getLabelText(label: String): String {
            // A label of "work" is shown as " (work)"; an empty label stays empty, so no bare
            // parentheses appear.
            return if (label.isNotEmpty()) " ($label)" else label
        }

    }

    interface TelecomAddressSelectListener {
        fun onItemSelected(item: TelecomAddress)
    }

}
