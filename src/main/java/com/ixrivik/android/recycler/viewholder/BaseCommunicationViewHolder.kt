package com.ixrivik.android.recycler.viewholder

import android.content.Context
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.ixrivik.android.R
import com.ixrivik.android.enums.AddressableType
import com.ixrivik.android.interfaces.CommunicationParticipantsHandler
import com.ixrivik.android.recycler.adapter.ContentAdapterItemPosition
import com.ixrivik.android.util.data.Me
import com.ixrivik.android.view.DateHeader
import com.ixrivik.restclient.model.Addressable
import com.ixrivik.restclient.model.AddressableReference
import com.ixrivik.restclient.model.Addressee
import com.ixrivik.restclient.model.Communication
import com.ixrivik.restclient.util.Objects
import com.ixrivik.restclient.util.IxrivikCalendarUtil

import java.util.Calendar

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Base [RecyclerView.ViewHolder] for all [Communication]'s (activities).
 */
abstract class BaseCommunicationViewHolder<T>(
    rootView: View,
    protected val contentAdapterItemPosition: ContentAdapterItemPosition<T>
) : RecyclerView.ViewHolder(rootView),
    CommunicationParticipantsHandler, KoinComponent {

    abstract val communication: Communication
    protected abstract fun getDate(previousItem: T): Calendar?

    val me: Me by inject()

    protected fun renderDateHeader(position: Int) {
        // The first item hides the header but keeps its height, so the first row keeps the same
        // top spacing as rows that show a header.
        if (contentAdapterItemPosition.isFirstItem(position)) {
            itemView.findViewById<DateHeader>(R.id.dateHeader).hideButRetainHeight()
        } else if (shouldShowDateHeader(position)) {
            itemView.findViewById<DateHeader>(R.id.dateHeader).setText(communication.date)
            itemView.findViewById<DateHeader>(R.id.dateHeader).show()
        } else {
            itemView.findViewById<DateHeader>(R.id.dateHeader).hide()
        }
    }

    /**
     * Compares the date of this communication with the date of the previous item.
     */
    fun shouldShowDateHeader(position: Int): Boolean = !IxrivikCalendarUtil.isSameDay(
            communication.date,
            getPreviousItemDate(position)
        )

    /**
     * Gets the date of the previous adapter item.
     *
     * @return the date of the previous [T] item, or today when there is none.
     */
    private fun getPreviousItemDate(position: Int): Calendar =
        contentAdapterItemPosition.getPreviousItem(position)?.let(this::getDate)
            ?: IxrivikCalendarUtil.getCalendarOfToday()


    /**
     * Gets the participants of the communication.
     *
     * @param communicationOwner the owner of the communication.
     * @return the [Collection] of participants who participated in the communication.
     */
    override fun getToParticipantsToShow(
        communication: Communication,
        communicationOwner: Addressable?
    ): MutableList<Addressee> {
        var toParticipants: MutableList<Addressee> = mutableListOf()

        // A group chat owner shows no separate recipients, so the empty list is returned before
        // any participants are collected.
        if (this.isGroupChatAddressable(communicationOwner)) {
            return toParticipants
        }

        toParticipants = getToParticipantsToShow(communication)

        if (me.isOnlyMe(toParticipants) || me.isMe(communicationOwner)) {
            removeParticipant(me.oid, toParticipants)
        } else if (isOnlyCommunicationOwner(toParticipants, communicationOwner)) {
            removeParticipant(communicationOwner?.oid, toParticipants)
        }

        return toParticipants
    }

    /**
     * Gets the participants for the current communication.
     *
     * @return the [Collection] of participants who participated in the communication.
     */
    override fun getToParticipantsToShow(communication: Communication): MutableList<Addressee> {
        val toParticipants: MutableList<Addressee> = mutableListOf()

        // Group chats show the single group participant; email shows To, Cc and Bcc together;
        // every other type shows only To.
        if (communication.isGroupChatCommunication) {

            val groupChatParticipant = communication.groupChatParticipant

            toParticipants.add(groupChatParticipant)
        } else if (communication.communicationType === Communication.CommunicationType.EMAIL) {
            toParticipants.addAll(communication.toCcBccParticipants)
        } else {
            toParticipants.addAll(communication.toParticipants)
        }

        return toParticipants
    }

    /**
     * Returns the most important to participant for presenting on the screen.
     *
     * @param toParticipants the [Collection] of participants to take the most important participant from.
     * @return the most important participant.
     */
    override fun getPrimaryToParticipant(
        toParticipants: MutableList<Addressee>,
        communicationOwner: Addressable,
        isIncomingCommunication: Boolean
    ): Addressee {

        // For an outgoing communication prefer the participant the communication owner refers to
        if (!isIncomingCommunication) {
            // Returns the first participant the owner refers to, in list order; with no match the
            // general rule below applies.
            for (addressee in toParticipants) {
                if (communicationOwner.isReferableTo(addressee.addressable)) {
                    return addressee
                }
            }
        }

        return getPrimaryToParticipant(toParticipants)
    }

    /**
     * Returns the most important to participant for presenting on the screen.
     *
     * @param toParticipants the [Collection] of participants to take the most important participant from.
     * @return the most important participant.
     */
    override fun getPrimaryToParticipant(toParticipants: MutableList<Addressee>): Addressee {
        // With multiple participants see if one of the participants is me
        for (addressee in toParticipants) {
            if (me.isMe(addressee.addressable)) {
                return addressee
            }
        }

        // If I'm not in the group, use the first participant
        // If there is only 1 participant use that participant
        return toParticipants[0]
    }

    /**
     * Returns the <i>to contacts</i> text field as in "The text a user sees", not as in
     * _To contact_!!
     *
     * @param context              the [Context] for retrieving strings.
     * @param primaryToParticipant the primary participant.
     * @param toParticipants       the [Collection] of participants.
     * @return the <i>To contacts</i> text.
     */
    override fun getToParticipantsText(
        context: Context,
        primaryToParticipant: Addressee,
        toParticipants: MutableList<Addressee>
    ): String {
        var toParticipantsText = ""
        // For three participants the primary name is followed by the plus_x text formatted with 2;
        // a single participant adds no suffix.
        if (toParticipants.size > 1) {
            // The string comes from itemView's context, not the context argument.
            toParticipantsText = String.format(
                itemView.context.getString(R.string.plus_x),
                toParticipants.size - 1
            )
        }
        return getParticipantText(context, primaryToParticipant) + toParticipantsText
    }

    /**
     * Returns the from contacts text.
     *
     * @param context            the [Context] for retrieving strings.
     * @param communication      the [Communication].
     * @param communicationOwner the [Communication]'s owner.
     * @return the from contacts text.
     */
    override fun getFromParticipantText(
        context: Context,
        communication: Communication,
        communicationOwner: Addressable
    ): String =
        communication.fromParticipant?.let {
            // Sender text is shown only for a group chat whose owner is a group chat addressable,
            // or for an incoming communication whose sender the owner does not refer to; otherwise
            // the sender is left blank.
            if (communication.isGroupChatCommunication && isGroupChatAddressable(communicationOwner) || communication.isIncoming && !communicationOwner.isReferableTo(
                    it.addressable
                )
            ) {
                getParticipantText(context, it)
            } else {
                ""
            }
        } ?: ""


    override fun getParticipantText(context: Context, participant: Addressee?): String {
        if (participant != null) {
            // A null participant yields the unknown string rather than an empty name.
            val isMe = me.isMe(participant)
            return if (isMe) {
                // Me is the logged in user / authenticated user object.
                itemView.context.getString(R.string.me)
            } else
                participant.commonName
        }

        return context.getString(R.string.unknown)
    }

    /**
     * An owner of type OBJECT counts as a group chat addressable; null never does.
     */
    private fun isGroupChatAddressable(communicationOwner: Addressable?): Boolean {
        return communicationOwner != null && communicationOwner.addressableType === AddressableType.OBJECT
    }

    private fun isOnlyCommunicationOwner(
        participants: MutableList<Addressee>,
        communicationOwner: Addressable?
    ): Boolean {
        // True only for exactly one participant that is the owner; a null addressable or owner
        // gives false.
        return participants.size == 1 && isCommunicationOwner(
            participants[0].addressable,
            communicationOwner
        )
    }

    private fun isCommunicationOwner(
        addressable: AddressableReference?,
        communicationOwner: Addressable?
    ): Boolean {
        return addressable != null && communicationOwner != null && communicationOwner.isSameAddressable(
            addressable
        )
    }

    private fun removeParticipant(
        oidOfAddressableToRemove: String?,
        participants: MutableList<Addressee>
    ) {
        val iterator = participants.iterator()
        while (iterator.hasNext()) {
            val addressable = iterator.next().addressable
            // Only the first entry with a matching oid is removed; duplicates after it stay. A
            // null oid matches entries whose addressable has a null oid.
            if (addressable != null && Objects.equals(addressable.oid, oidOfAddressableToRemove)) {
                iterator.remove()
                break
            }
        }
    }

}
