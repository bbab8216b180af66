package com.ixrivik.android.recycler

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.ixrivik.android.R
import com.ixrivik.android.enums.Feature
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer
import com.ixrivik.android.preferences.CapabilityPrefs
import com.ixrivik.android.view.AvatarWithStatusIcon
import com.ixrivik.restclient.model.AddressableReference
import com.ixrivik.restclient.model.X1ListItem
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * The to-do list. A to-do of a contact shows the contact with its comment and its call, chat, SMS
 * and calendar buttons, and opens the contact's communications; an email draft shows its subject
 * and content. A long press offers to remove the row.
 */
class TodoContentAdapter(
    private val listener: TodoClickListener,
    private val activity: FragmentActivity
) : RecyclerView.Adapter<TodoContentAdapter.TodoViewHolder>(), KoinComponent {

    /**
     * Injected lazily by Koin, so it is first read when the first contact row is bound. initButton
     * checks it on every bind.
     */
    val capabilityPrefs: CapabilityPrefs by inject()
    /**
     * The adapter owns this list. updateData copies the elements in, so later changes to the
     * caller's list do not show until the next updateData.
     */
    private val items: MutableList<X1ListItem> = mutableListOf()

    interface TodoClickListener {
        fun onLongClicked(item: X1ListItem)
        fun onReferableClicked(addressableReference: AddressableReference)
        fun onCallClicked(addressableReference: AddressableReference)
        fun onChatClicked(addressableReference: AddressableReference)
        fun onSmsClicked(addressableReference: AddressableReference)
        fun onCalendarClicked(addressableReference: AddressableReference)
        fun onCommentClicked(view: TextView, x1ListItem: X1ListItem)
        fun onCommunicationInfoClicked(addressableReference: AddressableReference)
    }

    fun updateData(newItems: List<X1ListItem>) {
        items.clear()
        items.addAll(newItems)
        // The whole list is replaced, so there is no smaller change to report and every visible
        // row is bound again.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TodoViewHolder =
        TodoViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_addressable_with_communication_buttons, parent, false))

    override fun onBindViewHolder(holder: TodoViewHolder, position: Int) {
        holder.bind(items[position])
    }

    inner class TodoViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {

        private val avatar = itemView.findViewById<AvatarWithStatusIcon>(R.id.avatarWithStatusIcon)
        private val nameView = itemView.findViewById<TextView>(R.id.tvListItemAddressableInfoCommonName)
        private val messageView = itemView.findViewById<TextView>(R.id.tvListItemAddressableInfoMessage)

        fun bind(item: X1ListItem) {
            // The listener is set again on every bind, so a reused holder always reports its
            // current item.
            itemView.setOnLongClickListener {
                listener.onLongClicked(item)
                // Returning true consumes the long press, so no click follows it.
                true
            }
            // Only items with an item object become contacts, built from its oid, its object type
            // mapped by getAddressableType, and its common name. If item is null, the row is
            // treated as a draft.
            val addressableReference = item.item?.let { AddressableReference(it.oid, AddressableReference.getAddressableType(it.objectType), it.commonName) }
            if (addressableReference != null) {
                // Both branches set the buttons' visibility. Because of this, a holder that showed
                // a draft, with its buttons hidden, gets them back when it is reused for a
                // contact.
                bindTodo(item, addressableReference)
            } else {
                bindDraft(item)
            }
        }

        private fun bindTodo(item: X1ListItem, addressableReference: AddressableReference) {
            avatar.setAvatar(addressableReference)
            avatar.setStatus(addressableReference)
            nameView.text = addressableReference.commonName
            // A missing comment becomes an empty string, so a reused row never keeps the previous
            // item's text.
            messageView.text = item.comments ?: ""
            // One listener is shared by the avatar and the name, so both open the contact in the
            // same way.
            val openListener = View.OnClickListener { listener.onReferableClicked(addressableReference) }
            avatar.setOnClickListener(openListener)
            nameView.setOnClickListener(openListener)
            // The comment view itself is passed along with the item.
            messageView.setOnClickListener { listener.onCommentClicked(messageView, item) }
            // The row listener only receives taps outside the avatar, name and comment, because
            // those views have their own listeners.
            itemView.setOnClickListener { listener.onCommunicationInfoClicked(addressableReference) }
            // Each button is shown and wired only if its feature is available. For example, with
            // CHAT unavailable, the chat icon is GONE and has no listener.
            initButton(R.id.ivListItemAddressableInfoCall, Feature.CALL) { listener.onCallClicked(addressableReference) }
            initButton(R.id.ivListItemAddressableInfoChat, Feature.CHAT) { listener.onChatClicked(addressableReference) }
            initButton(R.id.ivListItemAddressableInfoSMS, Feature.SMS) { listener.onSmsClicked(addressableReference) }
            initButton(R.id.ivListItemAddressableInfoCalendar, Feature.CALENDAR) { listener.onCalendarClicked(addressableReference) }
        }

        /**
         * A draft opens in the e-mail composer.
         */
        private fun bindDraft(item: X1ListItem) {
            val draft = item.communication
            avatar.hideStatus()
            avatar.setAvatar(R.drawable.ic_email_grey)
            avatar.contentDescription = activity.getString(R.string.description_avatar)
            nameView.text = draft?.subject ?: ""
            messageView.text = draft?.contentSummary ?: ""
            // This is null when the draft or its oid is missing. The null is then set on every
            // view in the next step, which clears the listeners left there by a contact row.
            val openListener = draft?.oid?.let { oid -> View.OnClickListener { DialogFullScreenEmailComposer.newInstance(activity, null, oid) } }
            // itemView is included so that the listener from bindTodo, which opens communication
            // info, cannot remain on a draft row.
            listOf<View>(avatar, nameView, messageView, itemView).forEach { it.setOnClickListener(openListener) }
            // Drafts have no communication actions. All four buttons are set to GONE, and bindTodo
            // shows them again through initButton.
            listOf(R.id.ivListItemAddressableInfoCall, R.id.ivListItemAddressableInfoChat,
                R.id.ivListItemAddressableInfoSMS, R.id.ivListItemAddressableInfoCalendar)
                .forEach { itemView.findViewById<ImageView>(it).visibility = View.GONE }
        }

        private fun initButton(buttonId: Int, feature: Feature, onClick: () -> Unit) {
            val button = itemView.findViewById<ImageView>(buttonId)
            // Availability is checked on each bind, so a capability change shows up once the row
            // is bound again.
            if (feature.isAvailable(capabilityPrefs)) {
                button.visibility = View.VISIBLE
                button.setOnClickListener { onClick() }
            } else {
                button.visibility = View.GONE
                // Clearing the listener as well as hiding the button means a hidden button can
                // never trigger an action.
                button.setOnClickListener(null)
            }
        }
    }
}
