/*
 * The signatures chain together. getToParticipantsToShow yields the list that
 * getPrimaryToParticipant picks one Addressee from, and getToParticipantsText combines that
 * primary with the list into text. The overloads without an owner work without knowing whose
 * communication it is.
 */
package com.ixrivik.android.interfaces

import android.content.Context
import com.ixrivik.restclient.model.Addressable
import com.ixrivik.restclient.model.Addressee
import com.ixrivik.restclient.model.Communication

/**
 * Chooses which participants of a communication are shown in its header, and how they are named.
 */
interface CommunicationParticipantsHandler {
    fun getToParticipantsToShow(communication: Communication, communicationOwner: Addressable?): MutableList<Addressee>

    fun getToParticipantsToShow(communication: Communication): MutableList<Addressee>

    fun getPrimaryToParticipant(toParticipants: MutableList<Addressee>, communicationOwner: Addressable, isIncomingCommunication: Boolean): Addressee

    fun getPrimaryToParticipant(toParticipants: MutableList<Addressee>): Addressee

    fun getToParticipantsText(context: Context, primaryToParticipant: Addressee, toParticipants: MutableList<Addressee>): String

    fun getFromParticipantText(context: Context, communication: Communication, communicationOwner: Addressable): String

    /**
     * The participant is nullable, so implementations must also produce text when none is given.
     */
    fun getParticipantText(context: Context, participant: Addressee?): String
}
