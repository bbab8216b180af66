/*
 * Supplies the NavDirections values that the appointment editor screen hands to a navigation
 * controller. Only one action belongs to this screen alone. It packs an appointment and a
 * recurrence listener into a Bundle under the keys that
 * AppointmentRecurrenceEditorFragmentArgs.fromBundle reads back, and it carries the action id that
 * picks the target. Every other method passes its arguments unchanged to the MainDirections method
 * of the same name, so those shared routes behave the same from this screen. The class holds no
 * state and cannot be built, so callers use only the companion functions.
 */
package com.ixrivik.android.fragment

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import com.ixrivik.android.MainDirections
import com.ixrivik.android.R
import com.ixrivik.android.enums.AddressableType
import com.ixrivik.android.enums.CommunicationInputType
import com.ixrivik.android.enums.IxrivikSearchType
import com.ixrivik.android.interfaces.RecurrenceUpdateListener
import com.ixrivik.android.model.CalendarAppointment
import com.ixrivik.restclient.model.Addressable
import com.ixrivik.restclient.model.AddressableReference
import com.ixrivik.restclient.model.Organisation
import com.ixrivik.restclient.model.Person
import com.ixrivik.restclient.model.X1Object
import java.io.Serializable

class AppointmentEditorFragmentDirections private constructor() {
  companion object {
    /**
     * Builds a plain value object and serializes nothing yet. An appointment or listener type that
     * cannot be stored fails only when the navigation layer reads arguments, not at this call.
     */
    fun actionAppointmentEditorDestToAppointmentRecurrenceEditorDest(calendarAppointment: CalendarAppointment,
        recurrenceUpdateListener: RecurrenceUpdateListener): NavDirections =
        ActionAppointmentEditorDestToAppointmentRecurrenceEditorDest(calendarAppointment, recurrenceUpdateListener)

    /**
     * These shared routes only forward to MainDirections, so any change to what a route carries is
     * made there, not in this class.
     */
    fun toSettingsDest(): NavDirections = MainDirections.toSettingsDest()

    fun toHomeDest(): NavDirections = MainDirections.toHomeDest()

    fun toTodoDest(): NavDirections = MainDirections.toTodoDest()

    fun toWallboardDest(): NavDirections = MainDirections.toWallboardDest()

    fun toFavouritesDest(): NavDirections = MainDirections.toFavouritesDest()

    fun toMyCalendarDest(): NavDirections = MainDirections.toMyCalendarDest()

    /**
     * Called with no argument, the search type sent to MainDirections is PHONE.
     */
    fun toSearchDest(ixrivikSearchType: IxrivikSearchType = IxrivikSearchType.PHONE): NavDirections =
        MainDirections.toSearchDest(ixrivikSearchType)

    /**
     * Called without the second argument, the communication input type is NONE.
     */
    fun addressableCommunicationDestDest(addressableReference: AddressableReference,
        communicationInputType: CommunicationInputType = CommunicationInputType.NONE): NavDirections =
        MainDirections.addressableCommunicationDestDest(addressableReference, communicationInputType)

    fun toAddressableCalendarDest(addressableReference: AddressableReference): NavDirections =
        MainDirections.toAddressableCalendarDest(addressableReference)

    fun toAddressableOverviewPersonDest(addressableReference: AddressableReference): NavDirections =
        MainDirections.toAddressableOverviewPersonDest(addressableReference)

    fun toAddressableOverviewOrgDest(addressableReference: AddressableReference): NavDirections =
        MainDirections.toAddressableOverviewOrgDest(addressableReference)

    fun toAddressableOverviewObjDest(addressableReference: AddressableReference): NavDirections =
        MainDirections.toAddressableOverviewObjDest(addressableReference)

    fun toAddressableOverviewUnknownDest(addressableReference: AddressableReference):
        NavDirections = MainDirections.toAddressableOverviewUnknownDest(addressableReference)

    fun toAddressableVideoCallDest(addressableReference: AddressableReference): NavDirections =
        MainDirections.toAddressableVideoCallDest(addressableReference)

    fun toAddressableColeaguesDest(addressableReference: AddressableReference): NavDirections =
        MainDirections.toAddressableColeaguesDest(addressableReference)

    fun actionAddressableCalendarDestToAppointmentEditorDest(calendarAppointment: CalendarAppointment):
        NavDirections = MainDirections.actionAddressableCalendarDestToAppointmentEditorDest(calendarAppointment)

    fun toAddressableCreatorDest(commonName: String, addressableType: AddressableType,
        unknownAddressable: Addressable): NavDirections = MainDirections.toAddressableCreatorDest(commonName,
        addressableType, unknownAddressable)

    fun toPersonEditorDest(person: Person): NavDirections = MainDirections.toPersonEditorDest(person)

    fun toOrganizationEditorDest(organisation: Organisation): NavDirections =
        MainDirections.toOrganizationEditorDest(organisation)

    fun toObjectEditorDest(x1object: X1Object): NavDirections = MainDirections.toObjectEditorDest(x1object)

    fun actionAddressableOverviewPersonDestToAddressableHadcontactWithDest(addressableReference: AddressableReference): NavDirections =
        MainDirections.actionAddressableOverviewPersonDestToAddressableHadcontactWithDest(addressableReference)

    fun actionPreferencesFragmentDestToPreferencesVoiceCommandsFragmentDest(): NavDirections =
        MainDirections.actionPreferencesFragmentDestToPreferencesVoiceCommandsFragmentDest()

    fun actionSettingsDestToPreferencesFragmentDest(): NavDirections =
        MainDirections.actionSettingsDestToPreferencesFragmentDest()
  }

  /**
   * As a data class, two instances holding equal appointment and listener values compare equal,
   * using those types' own equals.
   */
  private data class ActionAppointmentEditorDestToAppointmentRecurrenceEditorDest(
    val calendarAppointment: CalendarAppointment,
    val recurrenceUpdateListener: RecurrenceUpdateListener
  ) : NavDirections {
    /**
     * Builds a new Bundle on every read. The key strings must stay identical to the ones
     * AppointmentRecurrenceEditorFragmentArgs.fromBundle looks up, or the recurrence editor fails
     * with a missing-argument error.
     */
    override val arguments: Bundle get() {
      val result = Bundle()
      // The test is on the declared class, not on the instance, so the same branch runs on every
      // call. If a type is both Parcelable and Serializable, it is stored as Parcelable.
      if (Parcelable::class.java.isAssignableFrom(CalendarAppointment::class.java)) {
        result.putParcelable("calendarAppointment", this.calendarAppointment as Parcelable)
      } else if (Serializable::class.java.isAssignableFrom(CalendarAppointment::class.java)) {
        result.putSerializable("calendarAppointment", this.calendarAppointment as Serializable)
      } else {
        // Thrown when the appointment type is neither storable kind. Because the appointment is
        // handled first, the listener is then never examined.
        throw UnsupportedOperationException(CalendarAppointment::class.java.name +
            " must implement Parcelable or Serializable or must be an Enum.")
      }
      // The listener goes through the same Parcelable-then-Serializable choice under its own key.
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

    /**
     * Id of the action in the navigation graph. The controller resolves it from the current
     * destination to reach the recurrence editor.
     */
    override val actionId: Int get() = R.id.action_appointment_editor_dest_to_appointment_recurrence_editor_dest
  }
}
