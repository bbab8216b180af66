/*
 * Holds the two arguments the recurrence editor screen receives and converts them to and from a
 * Bundle. toBundle writes the appointment and listener under the same keys, with the same
 * Parcelable-before-Serializable choice, as the editor's navigation action. fromBundle reverses
 * this and rejects a bundle where either key is missing or null, so every instance it returns has
 * both values.
 */
package com.ixrivik.android.fragment

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.ixrivik.android.interfaces.RecurrenceUpdateListener
import com.ixrivik.android.model.CalendarAppointment
import java.io.Serializable

data class AppointmentRecurrenceEditorFragmentArgs(
  val calendarAppointment: CalendarAppointment,
  val recurrenceUpdateListener: RecurrenceUpdateListener
) : NavArgs {
  /**
   * Output matches the arguments Bundle of the editor's navigation action, so a screen can also be
   * started with these values without going through that action.
   */
  fun toBundle(): Bundle {
    val result = Bundle()
    if (Parcelable::class.java.isAssignableFrom(CalendarAppointment::class.java)) {
      result.putParcelable("calendarAppointment", this.calendarAppointment as Parcelable)
    } else if (Serializable::class.java.isAssignableFrom(CalendarAppointment::class.java)) {
      result.putSerializable("calendarAppointment", this.calendarAppointment as Serializable)
    } else {
      throw UnsupportedOperationException(CalendarAppointment::class.java.name +
          " must implement Parcelable or Serializable or must be an Enum.")
    }
    if (Parcelable::class.java.isAssignableFrom(RecurrenceUpdateListener::class.java)) {
      result.putParcelable("recurrenceUpdateListener", this.recurrenceUpdateListener as Parcelable)
    } else if (Serializable::class.java.isAssignableFrom(RecurrenceUpdateListener::class.java)) {
      result.putSerializable("recurrenceUpdateListener", this.recurrenceUpdateListener as Serializable)
    } else {
      throw UnsupportedOperationException(RecurrenceUpdateListener::class.java.name +
          " must implement Parcelable or Serializable or must be an Enum.")
    }
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): AppointmentRecurrenceEditorFragmentArgs {
      // The class loader is set before any read, so the app's own Parcelable and Serializable
      // classes can be resolved when the bundle is unpacked.
      bundle.classLoader = AppointmentRecurrenceEditorFragmentArgs::class.java.classLoader
      val __calendarAppointment : CalendarAppointment?
      if (bundle.containsKey("calendarAppointment")) {
        // This checks only that the declared type is storable. The stored value is then cast, so
        // an entry of some other type under this key throws ClassCastException rather than
        // IllegalArgumentException.
        if (Parcelable::class.java.isAssignableFrom(CalendarAppointment::class.java) ||
            Serializable::class.java.isAssignableFrom(CalendarAppointment::class.java)) {
          __calendarAppointment = bundle.get("calendarAppointment") as CalendarAppointment?
        } else {
          throw UnsupportedOperationException(CalendarAppointment::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        // A key that is present but holds null is rejected, because the property it fills cannot
        // be null.
        if (__calendarAppointment == null) {
          throw IllegalArgumentException("Argument \"calendarAppointment\" is marked as non-null but was passed a null value.")
        }
      } else {
        // There is no default, so a missing appointment fails at once and the listener key is
        // never read.
        throw IllegalArgumentException("Required argument \"calendarAppointment\" is missing and does not have an android:defaultValue")
      }
      val __recurrenceUpdateListener : RecurrenceUpdateListener?
      if (bundle.containsKey("recurrenceUpdateListener")) {
        if (Parcelable::class.java.isAssignableFrom(RecurrenceUpdateListener::class.java) ||
            Serializable::class.java.isAssignableFrom(RecurrenceUpdateListener::class.java)) {
          // The same cast rule applies here: a value of the wrong type under this key throws
          // ClassCastException.
          __recurrenceUpdateListener =
              bundle.get("recurrenceUpdateListener") as RecurrenceUpdateListener?
        } else {
          throw UnsupportedOperationException(RecurrenceUpdateListener::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        if (__recurrenceUpdateListener == null) {
          throw IllegalArgumentException("Argument \"recurrenceUpdateListener\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"recurrenceUpdateListener\" is missing and does not have an android:defaultValue")
      }
      // Both locals were checked for null above, so smart casts let them pass into the non-null
      // constructor parameters.
      return AppointmentRecurrenceEditorFragmentArgs(__calendarAppointment, __recurrenceUpdateListener)
    }
  }
}
