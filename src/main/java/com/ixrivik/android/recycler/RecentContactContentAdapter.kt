/*
 * Binds Contact items, each paired with its last Communication, to list_item_recent_contact rows.
 * bind stores the contact, which then backs both communication and reply. The avatar, name, unread
 * count, header, content, voicemail player and reply button are all redrawn on every bind, because
 * holders are recycled. Clicks and long clicks are passed to the RecentContactClickListener.
 * Replying is handled here by choosing the call, chat, SMS or email path according to the type of
 * the last communication. The handlers, capabilityPrefs and me are each resolved on first use.
 */
package com.ixrivik.android.recycler

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import com.ixrivik.android.R
import com.ixrivik.android.enums.Feature
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer
import com.ixrivik.android.interfaces.MessageListener
import com.ixrivik.android.model.PhoneNumber
import com.ixrivik.android.recycler.viewholder.BaseCommunicationViewHolder
import com.ixrivik.android.view.AvatarWithStatusIcon
import com.ixrivik.android.view.CommunicationListItemHeader
import com.ixrivik.android.view.DateHeader
import com.ixrivik.android.view.IxrivikMediaController
import com.ixrivik.restclient.model.Addressable
import com.ixrivik.restclient.model.Communication
import com.ixrivik.restclient.model.Contact
import java.util.Calendar
import org.koin.core.component.KoinComponent

/**
 * The inbox: one row per contact with the last communication with it, newest first, with a date
 * header above the first row of each day. A row can be opened, replied to, or kept as a to-do by a
 * long press; voicemails can be played.
 */
class RecentContactContentAdapter(
    fixedDateHeader: DateHeader,
    val messageListener: MessageListener,
    private val listener: RecentContactClickListener,
    val activity: FragmentActivity
) : BaseCommunticationContentAdapter<Contact, RecentContactContentAdapter.RecentContactViewHolder>(fixedDateHeader),
    KoinComponent {

    val capabilityPrefs by lazy(RecentContactCapabilityPrefsLookup(this, null, null))
    val me by lazy(RecentContactMeLookup(this, null, null))
    val startCallHandler by lazy(RecentContactStartCallHandlerLookup(this, null, null))
    val startChatHandler by lazy(RecentContactStartChatHandlerLookup(this, null, null))
    val startSmsHandler by lazy(RecentContactStartSmsHandlerLookup(this, null, null))

    /**
     * The moment up to which the recent contacts were retrieved, as the inbox keeps it.
     */
    var lastRetrieved: String? = null

    interface RecentContactClickListener {
        fun onItemClicked(contact: Contact, pos: Int)
        fun onItemLongClick(communication: Communication)
    }

    /**
     * Contacts are dated by their last communication, not by anything on the contact itself.
     */
    override fun getDate(item: Contact): Calendar = item.lastCommunication.date

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecentContactViewHolder =
        RecentContactViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_recent_contact, parent, false))

    override fun onBindViewHolder(holder: RecentContactViewHolder, position: Int) {
        holder.bind(items[position], position)
    }

    inner class RecentContactViewHolder(rootView: View) :
        BaseCommunicationViewHolder<Contact>(rootView, this@RecentContactContentAdapter) {

        /**
         * Null until the first bind; reply returns early while it is null.
         */
        private var contact: Contact? = null

        /**
         * The last communication of the contact bound last; throws before the first bind.
         */
        override val communication: Communication
            get() = contact!!.lastCommunication

        /**
         * The safe call returns null when the previous contact has no last communication.
         */
        override fun getDate(previousItem: Contact): Calendar? = previousItem.lastCommunication?.date

        fun bind(contact: Contact, position: Int) {
            this.contact = contact
            val communication = contact.lastCommunication
            val addressable = contact.addressable

            renderDateHeader(position)
            itemView.findViewById<AvatarWithStatusIcon>(R.id.avatarWithStatusIcon).apply {
                setAvatar(addressable)
                setStatus(addressable)
            }
            val nameView = itemView.findViewById<TextView>(R.id.addressableName)
            // An incomplete addressable has no usable name, so the raw address is shown instead.
            nameView.text = if (addressable.isIncompleteAddressable) contact.address else addressable.commonName
            // Unread contacts are shown in bold, with the number of new communications.
            nameView.setTypeface(null, if (contact.notificationsCount > 0) Typeface.BOLD else Typeface.NORMAL)
            itemView.findViewById<TextView>(R.id.tvNotificationsCount).apply {
                text = contact.notificationsCount.toString()
                // A count of zero hides the badge; the text is set either way.
                visibility = if (contact.notificationsCount > 0) View.VISIBLE else View.GONE
            }
            itemView.findViewById<CommunicationListItemHeader>(R.id.communicationHeader).apply {
                this.activity = this@RecentContactContentAdapter.activity
                // Incomplete addressables are passed as null, so the header gets no addressable
                // for them.
                init(communication, this@RecentContactViewHolder, addressable.takeUnless { it.isIncompleteAddressable } as? Addressable)
                renderCommunicationStatus(communication)
            }
            // Emails show their subject and other types their content summary, as in the
            // conversation rows.
            itemView.findViewById<TextView>(R.id.tvCommunicationContent).text =
                if (communication.communicationType == Communication.CommunicationType.EMAIL) communication.subject
                else communication.contentSummary
            renderMediaController(communication)
            renderReplyButton(communication)

            itemView.setOnClickListener(RecentContactItemClickListener(listener, contact, position))
            // The long-click listener is given this holder and the click listener, so it can pass
            // the last communication on to onItemLongClick.
            itemView.setOnLongClickListener(RecentContactItemLongClickListener(this, listener))
        }

        /**
         * Answers the last communication the same way: calls back, opens the chat or SMS input,
         * or opens an email reply. An unknown caller is called back on its number.
         */
        fun reply() {
            val contact = contact ?: return
            val communication = contact.lastCommunication
            val addressable = contact.addressable
            when (communication.communicationType) {
                Communication.CommunicationType.CALL_LOG ->
                    if (addressable.isIncompleteAddressable) {
                        // An incomplete addressable cannot be called directly, so a PhoneNumber is
                        // built from the raw address.
                        startCallHandler.execute(PhoneNumber(contact.address), activity, messageListener)
                    } else {
                        startCallHandler.execute(addressable, activity, messageListener)
                    }
                Communication.CommunicationType.CHAT -> startChatHandler.openChatScreen(addressable, activity, true)
                Communication.CommunicationType.SMS -> startSmsHandler.openSmsScreen(addressable, activity, true)
                Communication.CommunicationType.EMAIL -> DialogFullScreenEmailComposer.newInstance(activity, null, null,
                    communication, DialogFullScreenEmailComposer.Companion.EmailType.Reply)
                else -> {}
            }
        }

        private fun renderReplyButton(communication: Communication) {
            val replyButton = itemView.findViewById<ConstraintLayout>(R.id.recentReplyButton)
            // Maps the type to the capability needed to answer it. Other types get null, and
            // therefore no button.
            val feature = when (communication.communicationType) {
                Communication.CommunicationType.CALL_LOG -> Feature.CALL
                Communication.CommunicationType.CHAT -> Feature.CHAT
                Communication.CommunicationType.SMS -> Feature.SMS
                Communication.CommunicationType.EMAIL -> Feature.EMAIL
                else -> null
            }
            // Nobody replies to himself.
            val canReply = feature != null && feature.isAvailable(capabilityPrefs) && !me.isMe(contact?.addressable)
            replyButton.visibility = if (canReply) View.VISIBLE else View.GONE
            // isEnabled is set to true on every bind, whatever state the previous row left.
            replyButton.isEnabled = true
            // A hidden button gets a null listener, so a recycled holder cannot keep an old reply
            // action.
            replyButton.setOnClickListener(if (canReply) RecentContactReplyClickListener(this) else null)
        }

        private fun renderMediaController(communication: Communication) {
            val mediaController = itemView.findViewById<IxrivikMediaController>(R.id.mediaController)
            mediaController.reset()
            // Unlike the conversation rows, only voicemails get a player here, not recorded calls.
            if (!communication.isVoicemail) {
                mediaController.visibility = View.GONE
                return
            }
            mediaController.visibility = View.VISIBLE
            mediaController.setDefaultContentColors(itemView.context.getColor(R.color.black), RecentContactOrientationListener())
            mediaController.setCallback(RecentContactMediaPlayerCallback())
            mediaController.setMessageListener(messageListener)
            mediaController.setButtonText(R.string.voicemail)
            mediaController.setCommunication(communication)
        }
    }
}
