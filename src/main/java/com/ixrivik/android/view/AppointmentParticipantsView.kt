/*
 * Keeps an appointment's participants in a ParticipantsView as AppointmentParticipantWrapper items
 * and converts them to and from plain AppointmentParticipant lists. initAppointmentParticipants
 * loads an existing list and silently skips duplicates. addParticipantClicked lets the user pick a
 * Person and reports a duplicate through a snackbar. isParticipantRemovable returns true for every
 * participant.
 */
package com.ixrivik.android.view

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.FragmentActivity
import com.ixrivik.android.R
import com.ixrivik.android.interfaces.CallbackSearchObjectReference
import com.ixrivik.android.interfaces.MessageListener
import com.ixrivik.android.model.IxrivikObjectReference
import com.ixrivik.android.model.wrappers.AppointmentParticipantWrapper
import com.ixrivik.android.view.snackbar.Snackbar
import com.ixrivik.restclient.model.AddressableReference
import com.ixrivik.restclient.model.AppointmentParticipant
import com.ixrivik.restclient.model.IxrivikObjectType

class AppointmentParticipantsView(context: Context, attrs: AttributeSet) : ParticipantsView<AppointmentParticipantWrapper>(context, attrs) {

    init {
        // Hands the inherited init a child-count callback that ignores every change.
        init(object : CallbackChildCountChanged {
            override fun childCountChanged(i: Int) {}
        })
    }

    /**
     * Unwraps each wrapper into a new list, keeping the order in which participants holds them.
     */
    fun getAppointmentParticipants(): List<AppointmentParticipant> {
            val participantWrappers = participants
            val appointmentParticipants = ArrayList<AppointmentParticipant>()
            for (e in participantWrappers) {
                appointmentParticipants.add(e.appointmentParticipant)
            }
            return appointmentParticipants
        }


    override fun isParticipantRemovable(participant: AppointmentParticipantWrapper)= true

    fun initAppointmentParticipants(appointmentParticipants: List<AppointmentParticipant>) {
        // A duplicate is caught per item, so the remaining participants are still added.
        for (appointmentParticipant in appointmentParticipants) {
            try {
                addAppointmentParticipant(appointmentParticipant)
            } catch (e: DuplicateParticipantException) {
            }

        }
    }

    @Throws(DuplicateParticipantException::class)
    fun addAppointmentParticipant(appointmentParticipant: AppointmentParticipant) {
        addParticipant(AppointmentParticipantWrapper(context, appointmentParticipant), false)
    }

    @Throws(DuplicateParticipantException::class)
    fun addAppointmentParticipant(addressableReference: AddressableReference?) {
        addAppointmentParticipant(AppointmentParticipant(addressableReference))
    }

    override fun addParticipantClicked(activity: FragmentActivity, messageListener: MessageListener?) {
        // The selection is limited to Person objects, and the chosen reference is added through
        // the same duplicate-checking path.
        startParticipantSelection(activity, IxrivikObjectType.Person, object : CallbackSearchObjectReference {
            override fun onObjectReferenceSelected(referenceSelected: IxrivikObjectReference) {
                val aRef = referenceSelected.addressableReference

                try {
                    addAppointmentParticipant(aRef)
                } catch (e: DuplicateParticipantException) {
                    val toast = activity.getString(R.string.error_message_participant_already_added)
                    val toastText = String.format(toast, aRef?.commonName)
                    // Without a messageListener no message is shown and the duplicate is ignored.
                    messageListener?.let { Snackbar().make(activity, it, toastText, -1).show() }
                }

            }
        })
    }
}
