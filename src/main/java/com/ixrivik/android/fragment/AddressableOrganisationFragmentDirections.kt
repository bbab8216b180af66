/*
 * Builds the NavDirections objects a navigation controller uses to leave the organisation overview
 * screen. Only the employees action is defined here: its private data class holds one
 * AddressableReference and packs it into a Bundle whenever its arguments are read. Every other
 * companion factory forwards its arguments, defaults included, to the MainDirections function of
 * the same name and returns that result unchanged, so the shared actions can be reached from this
 * screen. The class cannot be instantiated, so callers use only the companion functions.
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

public class AddressableOrganisationFragmentDirections private constructor() {
  /**
   * Because this is a data class, two instances holding equal references compare equal; the action
   * id is fixed and only the reference differs.
   */
  private data class ActionAddressableOverviewOrgDestToAddressableEmployeesDest(
    public val addressableReference: AddressableReference
  ) : NavDirections {
    /**
     * Resource id of the action from the organisation overview to the employees destination; the
     * navigation graph resolves the target screen from it.
     */
    public override val actionId: Int =
        R.id.action_addressable_overview_org_dest_to_addressable_employees_dest

    /**
     * The getter runs on every read, so each read returns a new Bundle with exactly one entry
     * under the key addressableReference.
     */
    public override val arguments: Bundle
      /**
       * Each cast below runs only after an isAssignableFrom check on AddressableReference, so the
       * warning that the cast cannot succeed is silenced.
       */
      @Suppress("CAST_NEVER_SUCCEEDS")
      get() {
        val result = Bundle()
        // Parcelable is tried first: if AddressableReference implements both interfaces,
        // putParcelable stores it and the Serializable branch is never reached.
        if (Parcelable::class.java.isAssignableFrom(AddressableReference::class.java)) {
          result.putParcelable("addressableReference", this.addressableReference as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(AddressableReference::class.java)) {
          result.putSerializable("addressableReference", this.addressableReference as Serializable)
        } else {
          // Reached only when the type implements neither interface; the failure shows up when
          // arguments is read, not when the action object is created.
          throw UnsupportedOperationException(AddressableReference::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
      }
  }

  public companion object {
    /**
     * The only factory here that builds its own NavDirections rather than delegating; it needs a
     * non-null reference.
     */
    public fun actionAddressableOverviewOrgDestToAddressableEmployeesDest(addressableReference: AddressableReference):
        NavDirections = ActionAddressableOverviewOrgDestToAddressableEmployeesDest(addressableReference)

    /**
     * From here down, each function is a one-line pass-through to MainDirections, and its result
     * carries whatever action id and arguments MainDirections sets.
     */
    public fun toSettingsDest(): NavDirections = MainDirections.toSettingsDest()

    public fun toHomeDest(): NavDirections = MainDirections.toHomeDest()

    public fun toTodoDest(): NavDirections = MainDirections.toTodoDest()

    public fun toWallboardDest(): NavDirections = MainDirections.toWallboardDest()

    public fun toFavouritesDest(): NavDirections = MainDirections.toFavouritesDest()

    public fun toMyCalendarDest(): NavDirections = MainDirections.toMyCalendarDest()

    /**
     * Called without an argument, the search opens with IxrivikSearchType.PHONE.
     */
    public fun toSearchDest(ixrivikSearchType: IxrivikSearchType = IxrivikSearchType.PHONE):
        NavDirections = MainDirections.toSearchDest(ixrivikSearchType)

    /**
     * communicationInputType defaults to CommunicationInputType.NONE, so a caller that passes only
     * a reference gets that mode.
     */
    public fun addressableCommunicationDestDest(addressableReference: AddressableReference,
        communicationInputType: CommunicationInputType = CommunicationInputType.NONE): NavDirections =
        MainDirections.addressableCommunicationDestDest(addressableReference, communicationInputType)

    public fun toAddressableCalendarDest(addressableReference: AddressableReference):
        NavDirections = MainDirections.toAddressableCalendarDest(addressableReference)

    public fun toAddressableOverviewPersonDest(addressableReference: AddressableReference):
        NavDirections = MainDirections.toAddressableOverviewPersonDest(addressableReference)

    public fun toAddressableOverviewOrgDest(addressableReference: AddressableReference):
        NavDirections = MainDirections.toAddressableOverviewOrgDest(addressableReference)

    public fun toAddressableOverviewObjDest(addressableReference: AddressableReference):
        NavDirections = MainDirections.toAddressableOverviewObjDest(addressableReference)

    public fun toAddressableOverviewUnknownDest(addressableReference: AddressableReference):
        NavDirections = MainDirections.toAddressableOverviewUnknownDest(addressableReference)

    public fun toAddressableVideoCallDest(addressableReference: AddressableReference):
        NavDirections = MainDirections.toAddressableVideoCallDest(addressableReference)

    public fun toAddressableColeaguesDest(addressableReference: AddressableReference):
        NavDirections = MainDirections.toAddressableColeaguesDest(addressableReference)

    public fun actionAddressableCalendarDestToAppointmentEditorDest(calendarAppointment: CalendarAppointment):
        NavDirections = MainDirections.actionAddressableCalendarDestToAppointmentEditorDest(calendarAppointment)

    /**
     * All three values are passed to MainDirections unchanged and in the same order.
     */
    public
        fun toAddressableCreatorDest(commonName: String, addressableType: AddressableType, unknownAddressable: Addressable):
        NavDirections = MainDirections.toAddressableCreatorDest(commonName, addressableType, unknownAddressable)

    public fun toPersonEditorDest(person: Person): NavDirections =
        MainDirections.toPersonEditorDest(person)

    public fun toOrganizationEditorDest(organisation: Organisation): NavDirections =
        MainDirections.toOrganizationEditorDest(organisation)

    public fun toObjectEditorDest(x1object: X1Object): NavDirections =
        MainDirections.toObjectEditorDest(x1object)

    public fun actionAddressableOverviewPersonDestToAddressableHadcontactWithDest(addressableReference: AddressableReference):
        NavDirections =
        MainDirections.actionAddressableOverviewPersonDestToAddressableHadcontactWithDest(addressableReference)

    public fun actionPreferencesFragmentDestToPreferencesVoiceCommandsFragmentDest(): NavDirections =
        MainDirections.actionPreferencesFragmentDestToPreferencesVoiceCommandsFragmentDest()

    public fun actionSettingsDestToPreferencesFragmentDest(): NavDirections =
        MainDirections.actionSettingsDestToPreferencesFragmentDest()
  }
}
