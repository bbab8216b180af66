/*
 * Shows a list that mixes organization header rows with phone number rows and reports a tapped
 * phone number to the listener. getItemViewType maps each DialPhoneItem subtype to a view type,
 * and onCreateViewHolder turns that type into a HeaderViewHolder or an ItemViewHolder.
 * onBindViewHolder then casts the item at that position to the subtype that matches its holder.
 * The static DialogDialPhoneNumberCountDown.dialFromVoice flag is read at two points: when a row's
 * layout is inflated, and again when a phone row decides whether to show its voice-command number.
 */
package com.ixrivik.android.recycler

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixrivik.android.R
import com.ixrivik.android.fragment.dialogs.DialogDialPhoneNumberCountDown
import com.ixrivik.android.model.PhoneNumber
import com.ixrivik.android.model.data.TelecomAddressUtils
import com.ixrivik.android.recycler.item.DialPhoneItem
import com.ixrivik.android.util.conversion.StringFormatter
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class DialPhoneContentAdapter(private val items: List<DialPhoneItem>, private val listener: OnItemClickedListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), KoinComponent {
    private val stringFormatter by inject<StringFormatter>()

    /**
     * Base for the voice-command numbers. A phone row shows this plus the count of phone rows up
     * to and including it, so the first phone row shows 2.
     */
    private var phoneNumberIndex = 1

    companion object {
        private const val ITEM_VIEW_TYPE_HEADER = 0
        private const val ITEM_VIEW_TYPE_ITEM = 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The layout is fixed when the holder is created, so a holder keeps it even if
        // dialFromVoice changes later. Headers and phone rows both use the same layout.
        val resource = if (DialogDialPhoneNumberCountDown.dialFromVoice) R.layout.list_item_dial_user else R.layout.list_item_dial_phone_number
        val layoutView = LayoutInflater.from(parent.context).inflate(resource, parent, false)
        return when (viewType) {
            ITEM_VIEW_TYPE_HEADER -> HeaderViewHolder(layoutView)
            // Only the two constants above are ever returned by getItemViewType, so any other
            // value throws.
            ITEM_VIEW_TYPE_ITEM -> ItemViewHolder(layoutView)
            else -> throw ClassCastException("Unknown viewType: $viewType")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HeaderViewHolder) {
            // These casts rely on getItemViewType matching each holder class to its item subtype.
            holder.bind((getItem(position) as DialPhoneItem.OrganizationItem).organizationName)
        } else if (holder is ItemViewHolder) {
            holder.bind((getItem(position) as DialPhoneItem.PhoneNumberItem).phoneNumber, listener)
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * The when has no else branch, so it covers every DialPhoneItem subtype these two branches
     * name.
     */
    override fun getItemViewType(position: Int): Int {
        return when (getItem(position)) {
            is DialPhoneItem.OrganizationItem -> ITEM_VIEW_TYPE_HEADER
            is DialPhoneItem.PhoneNumberItem -> ITEM_VIEW_TYPE_ITEM
        }
    }

    fun getItem(position: Int): DialPhoneItem = items[position]

    private inner class HeaderViewHolder(rootView: View): RecyclerView.ViewHolder(rootView) {
        fun bind(item: String) {
            // The empty listener makes the header take taps without reporting anything to the
            // listener.
            itemView.setOnClickListener{}
            itemView.setBackgroundResource(R.color.ixrivikDarkBlue)

            // The icon and voice-command lookups are null-checked, so binding does not fail if the
            // inflated layout lacks those views.
            val icon = itemView.findViewById<ImageView>(R.id.ivDialPhoneIcon)
            if (icon != null) { icon.visibility = View.GONE }

            val voiceCommand = itemView.findViewById<TextView>(R.id.tvDialPhoneVoiceCommand)
            if (voiceCommand != null) { voiceCommand.visibility = View.GONE }

            //org name
             itemView.findViewById<TextView>(R.id.tvDialPhoneValue).text = item
             itemView.findViewById<TextView>(R.id.tvDialPhoneValue).setTextColor(itemView.resources.getColor(R.color.black, itemView.context.theme))

            itemView.findViewById<TextView>(R.id.tvDialPhoneRemark).text = ""

        }
    }

    private inner class ItemViewHolder(rootView: View): RecyclerView.ViewHolder(rootView) {
        fun bind(item: PhoneNumber, listener: OnItemClickedListener) {
            // Each bind resets the click target, background, visibility and texts, because a
            // recycled holder still carries the previous row's values.
            itemView.setOnClickListener { listener.onItemClicked(item) }
            itemView.setBackgroundResource(R.color.transparent)

            val icon = itemView.findViewById<ImageView>(R.id.ivDialPhoneIcon)
            if (icon != null) { icon.visibility = View.VISIBLE }

            // The flag is read again at bind time, so the voice number follows its current value.
            if (DialogDialPhoneNumberCountDown.dialFromVoice) {
                // Headers are not counted in the number. For the items [Org, Phone, Phone, Org,
                // Phone], the rows at positions 1, 2 and 4 show 2, 3 and 4. Each bind rescans the
                // list up to its own position.
                itemView.findViewById<TextView>(R.id.tvDialPhoneVoiceCommand)
                    ?.let { it.text = "${phoneNumberIndex + items.take(adapterPosition + 1).count { entry -> entry is DialPhoneItem.PhoneNumberItem }}" }
                itemView.findViewById<TextView>(R.id.tvDialPhoneVoiceCommand)
                    ?.let { it.visibility = View.VISIBLE }
            } else {
                itemView.findViewById<TextView>(R.id.tvDialPhoneVoiceCommand)
                    ?.let { it.visibility = View.GONE }
            }
            //phone number
            itemView.findViewById<TextView>(R.id.tvDialPhoneValue).text = item.number
            itemView.findViewById<TextView>(R.id.tvDialPhoneValue).setTextColor(itemView.resources.getColor(R.color.black, itemView.context.theme))
            //metadata
            itemView.findViewById<TextView>(R.id.tvDialPhoneRemark).text = TelecomAddressUtils.formatPhoneNumberMetadata(stringFormatter, item)
        }
    }

    /**
     * Only phone rows call this, passing the PhoneNumber bound to the tapped row.
     */
    interface OnItemClickedListener {
        fun onItemClicked(item: PhoneNumber)
    }
}
