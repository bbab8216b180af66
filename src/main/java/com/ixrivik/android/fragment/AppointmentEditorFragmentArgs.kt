/*
 * Carries the one required CalendarAppointment for the appointment editor and converts it to and
 * from a Bundle under the key "calendarAppointment". toBundle stores the value as a Parcelable or
 * a Serializable, depending on which interface the class implements. fromBundle checks that the
 * key is present, that the type is storable and that the value is not null, and only then builds
 * the args.
 */
package com.ixrivik.android.fragment

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.ixrivik.android.model.CalendarAppointment
import java.io.Serializable
import kotlin.jvm.JvmStatic

data class AppointmentEditorFragmentArgs(
    val calendarAppointment: CalendarAppointment
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        // Parcelable wins when both interfaces are present. The decision depends only on the
        // class, so every appointment is stored the same way.
        if (Parcelable::class.java.isAssignableFrom(CalendarAppointment::class.java)) {
            result.putParcelable("calendarAppointment", this.calendarAppointment as Parcelable?)
        } else if (Serializable::class.java.isAssignableFrom(CalendarAppointment::class.java)) {
            result.putSerializable("calendarAppointment", this.calendarAppointment as Serializable?)
        } else {
            throw UnsupportedOperationException(CalendarAppointment::class.java.getName()
                    + " must implement Parcelable or Serializable or must be an Enum.")
        }

        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): AppointmentEditorFragmentArgs {
            // The loader is set before the key is read, so a custom appointment class can be
            // unmarshalled.
            bundle.classLoader = AppointmentEditorFragmentArgs::class.java.classLoader
            // Unlike the video call args, this checks for a missing key first. An empty Bundle
            // therefore gets IllegalArgumentException before any type check runs.
            if (!bundle.containsKey("calendarAppointment")) {
                throw IllegalArgumentException("Required argument \"calendarAppointment\" is missing and does not have an android:defaultValue")
            } else if (!Parcelable::class.java.isAssignableFrom(CalendarAppointment::class.java) && !Serializable::class.java.isAssignableFrom(
                    CalendarAppointment::class.java)) {
                throw UnsupportedOperationException(CalendarAppointment::class.java.getName()
                        + " must implement Parcelable or Serializable or must be an Enum.")
            } else {
                // bundle.get reads either storage form back. A key that is present but holds null
                // fails at requireNotNull with IllegalArgumentException.
                val calendarAppointment: CalendarAppointment? = bundle.get("calendarAppointment") as CalendarAppointment?
                requireNotNull(calendarAppointment) { "Argument \"calendarAppointment\" is marked as non-null but was passed a null value." }
                return AppointmentEditorFragmentArgs(calendarAppointment!!)
            }
        }
    }
}
