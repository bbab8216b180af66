package com.ixrivik.android.view

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.TextView
import com.ixrivik.android.R
import com.ixrivik.restclient.model.Communication

/**
 * Header of one row of the conversation list: time, type icon, participants, and the status of
 * the communication.
 */
class CommunicationListItemHeader @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        CommunicationHeader(context, attrs, 0) {

    override val layoutResource: Int
        get() = R.layout.communication_header

    override fun getCommunicationTypeIconResource(communication: Communication?): Int =
        when (communication?.communicationType) {
            Communication.CommunicationType.CALL_LOG ->
                if (isVoicemail(communication)) R.drawable.ic_volume_up_grey else R.drawable.ic_call_grey
            Communication.CommunicationType.CHAT -> R.drawable.ic_chat_grey
            Communication.CommunicationType.SMS -> R.drawable.ic_sms_grey
            Communication.CommunicationType.EMAIL ->
                if (communication.isRead) R.drawable.ic_email_open_grey else R.drawable.ic_email_grey
            else -> R.drawable.ic_help_grey
        }

    /**
     * An unread incoming communication shows its time in bold; an outgoing chat message gets one
     * check mark once delivered and two once read.
     */
    override fun renderCommunicationStatus(communication: Communication?) {
        communication ?: return
        val timeView = findViewById<TextView>(R.id.tvCommunicationTime)
        val unread = communication.isIncoming && !communication.isRead
        timeView.setTypeface(null, if (unread) Typeface.BOLD else Typeface.NORMAL)
        if (!communication.isIncoming && communication.communicationType == Communication.CommunicationType.CHAT) {
            val marks = when {
                !communication.readByReceiver.isNullOrEmpty() -> " \u2713\u2713"
                !communication.deliveredToReceiver.isNullOrEmpty() -> " \u2713"
                else -> ""
            }
            timeView.append(marks)
        }
    }
}
