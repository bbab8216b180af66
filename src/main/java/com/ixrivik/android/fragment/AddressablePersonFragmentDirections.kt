/*
 * Builds the NavDirections that lead away from the person overview screen. Only the move to the
 * colleagues destination is defined here: a private data class holds one AddressableReference and
 * writes it into a Bundle under the key "addressableReference". Every other companion factory
 * passes its arguments unchanged to MainDirections and returns what that call gives. As a result,
 * those targets look the same from any screen that forwards the same way. The private constructor
 * leaves the companion object as the only entry point.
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
import com.ixrivik.android.model.CalendarAppointment
import com.ixrivik.restclient.model.Addressable
import com.ixrivik.restclient.model.AddressableReference
import com.ixrivik.restclient.model.Organisation
import com.ixrivik.restclient.model.Person
import com.ixrivik.restclient.model.X1Object
import java.io.Serializable

@Suppress("UNCHECKED_CAST")
class AddressablePersonFragmentDirections private constructor() {
  /**
   * Being a data class, two instances with equal references are equal, and the reference is the
   * only state an instance holds.
   */
  private data class ActionAddressableOverviewPersonDestToAddressableColeaguesDest(
    val addressableReference: AddressableReference
  ) : NavDirections {
    override val actionId: Int get() = R.id.action_addressable_overview_person_dest_to_addressable_coleagues_dest

    /**
     * Builds a new Bundle on every read, so changing a returned Bundle does not affect later
     * reads.
     */
    override val arguments: Bundle get() {
      val result = Bundle()
      // The test is on the declared class, not on the instance, so every call takes the same
      // branch. Parcelable is checked first, so a type that implements both interfaces is stored
      // as Parcelable.
      if (Parcelable::class.java.isAssignableFrom(AddressableReference::class.java)) {
        result.putParcelable("addressableReference", this.addressableReference as Parcelable)
      } else if (Serializable::class.java.isAssignableFrom(AddressableReference::class.java)) {
        result.putSerializable("addressableReference", this.addressableReference as Serializable)
      } else {
        // Reached only if AddressableReference implements neither interface, and then every read
        // of arguments throws.
        throw UnsupportedOperationException(AddressableReference::class.java.name +
            " must implement Parcelable or Serializable or must be an Enum.")
      }
      return result
    }
  }

  companion object {
    /**
     * This is the only factory that builds its own directions, and the caller sees the result only
     * as NavDirections.
     */
    fun actionAddressableOverviewPersonDestToAddressableColeaguesDest(addressableReference:
    AddressableReference): NavDirections =
        ActionAddressableOverviewPersonDestToAddressableColeaguesDest(addressableReference)

    fun toSettingsDest(): NavDirections = MainDirections.toSettingsDest()

    fun toHomeDest(): NavDirections = MainDirections.toHomeDest()

    fun toTodoDest(): NavDirections = MainDirections.toTodoDest()

    fun toWallboardDest(): NavDirections = MainDirections.toWallboardDest()

    fun toFavouritesDest(): NavDirections = MainDirections.toFavouritesDest()

    fun toMyCalendarDest(): NavDirections = MainDirections.toMyCalendarDest()

    /**
     * Calling with no argument searches with IxrivikSearchType.PHONE.
     */
    fun toSearchDest(ixrivikSearchType: IxrivikSearchType = IxrivikSearchType.PHONE): NavDirections =
        MainDirections.toSearchDest(ixrivikSearchType)

    /**
     * Without a second argument, the input type is CommunicationInputType.NONE.
     */
    fun addressableCommunicationDestDest(addressableReference: AddressableReference,
        communicationInputType: CommunicationInputType = CommunicationInputType.NONE): NavDirections =
        MainDirections.addressableCommunicationDestDest(addressableReference,
        communicationInputType)

    fun toAddressableCalendarDest(addressableReference: AddressableReference): NavDirections =
        MainDirections.toAddressableCalendarDest(addressableReference)

    fun toAddressableOverviewPersonDest(addressableReference: AddressableReference): NavDirections =
        MainDirections.toAddressableOverviewPersonDest(addressableReference)

    fun toAddressableOverviewOrgDest(addressableReference: AddressableReference): NavDirections =
        MainDirections.toAddressableOverviewOrgDest(addressableReference)

    fun toAddressableOverviewObjDest(addressableReference: AddressableReference): NavDirections =
        MainDirections.toAddressableOverviewObjDest(addressableReference)

    fun toAddressableOverviewUnknownDest(addressableReference: AddressableReference): NavDirections =
        MainDirections.toAddressableOverviewUnknownDest(addressableReference)

    fun toAddressableVideoCallDest(addressableReference: AddressableReference): NavDirections =
        MainDirections.toAddressableVideoCallDest(addressableReference)

    /**
     * Forwards to MainDirections and does not use the local action class above.
     */
    fun toAddressableColeaguesDest(addressableReference: AddressableReference): NavDirections =
        MainDirections.toAddressableColeaguesDest(addressableReference)

    fun actionAddressableCalendarDestToAppointmentEditorDest(calendarAppointment:
        CalendarAppointment): NavDirections =
        MainDirections.actionAddressableCalendarDestToAppointmentEditorDest(calendarAppointment)

    /**
     * All three arguments, including unknownAddressable, are passed through unchanged and in the
     * same order.
     */
    fun toAddressableCreatorDest(commonName: String, addressableType: AddressableType,
        unknownAddressable: Addressable): NavDirections =
        MainDirections.toAddressableCreatorDest(commonName, addressableType,
        unknownAddressable)

    /**
     * The editor factories each take a full model object, not an AddressableReference.
     */
    fun toPersonEditorDest(person: Person): NavDirections =
        MainDirections.toPersonEditorDest(person)

    fun toOrganizationEditorDest(organisation: Organisation): NavDirections =
        MainDirections.toOrganizationEditorDest(organisation)

    fun toObjectEditorDest(x1object: X1Object): NavDirections =
        MainDirections.toObjectEditorDest(x1object)

    fun actionAddressableOverviewPersonDestToAddressableHadcontactWithDest(addressableReference:
        AddressableReference): NavDirections =
        MainDirections.actionAddressableOverviewPersonDestToAddressableHadcontactWithDest(addressableReference)

    /**
     * Forwarded like the rest; this action and the next take no arguments.
     */
    fun actionPreferencesFragmentDestToPreferencesVoiceCommandsFragmentDest(): NavDirections =
        MainDirections.actionPreferencesFragmentDestToPreferencesVoiceCommandsFragmentDest()

    fun actionSettingsDestToPreferencesFragmentDest(): NavDirections =
        MainDirections.actionSettingsDestToPreferencesFragmentDest()
  }
}
