/*
 * Wraps an appointment participant and hands its addressable reference to the shared participant
 * base.
 */
package com.ixrivik.android.model.wrappers

import android.content.Context
import com.ixrivik.restclient.model.AppointmentParticipant

class AppointmentParticipantWrapper(
    context: Context,
    val appointmentParticipant: AppointmentParticipant
) :
    ParticipantWrapper(context, appointmentParticipant.addressableReference)
