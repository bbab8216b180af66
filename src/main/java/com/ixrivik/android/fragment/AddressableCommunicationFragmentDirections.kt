/*
 * Offers, for the addressable communication screen, a fixed set of navigation actions, each
 * returning whatever NavDirections the same-named MainDirections function builds, with its
 * arguments passed straight through. It holds no state and adds no logic, so the destinations,
 * argument keys and behaviour are those MainDirections defines. Only the default parameter values
 * written here take effect when a caller leaves an argument out. The private constructor leaves
 * the companion functions as the only way to use the class.
 */
package com.ixrivik.android.fragment

import androidx.navigation.NavDirections
import com.ixrivik.android.MainDirections
import com.ixrivik.android.enums.AddressableType
import com.ixrivik.android.enums.CommunicationInputType
import com.ixrivik.android.enums.IxrivikSearchType
import com.ixrivik.android.model.CalendarAppointment
import com.ixrivik.restclient.model.Addressable
import com.ixrivik.restclient.model.AddressableReference
import com.ixrivik.restclient.model.Organisation
import com.ixrivik.restclient.model.Person
import com.ixrivik.restclient.model.X1Object

class AddressableCommunicationFragmentDirections private constructor() {
  companion object {
    /**
     * These destination actions take no arguments and forward the call unchanged.
     */
    fun toSettingsDest(): NavDirections = MainDirections.toSettingsDest()

    fun toHomeDest(): NavDirections = MainDirections.toHomeDest()

    fun toTodoDest(): NavDirections = MainDirections.toTodoDest()

    fun toWallboardDest(): NavDirections = MainDirections.toWallboardDest()

    fun toFavouritesDest(): NavDirections = MainDirections.toFavouritesDest()

    fun toMyCalendarDest(): NavDirections = MainDirections.toMyCalendarDest()

    /**
     * PHONE is filled in here when the caller gives no search type, before MainDirections is
     * reached.
     */
    fun toSearchDest(ixrivikSearchType: IxrivikSearchType = IxrivikSearchType.PHONE): NavDirections =
        MainDirections.toSearchDest(ixrivikSearchType)

    /**
     * communicationInputType defaults to NONE, the same value AddressableCommunicationFragmentArgs
     * falls back to when its key is missing, so omitting it here and reading args without the key
     * agree.
     */
    fun addressableCommunicationDestDest(addressableReference: AddressableReference,
        communicationInputType: CommunicationInputType = CommunicationInputType.NONE): NavDirections =
        MainDirections.addressableCommunicationDestDest(addressableReference,
        communicationInputType)

    /**
     * Each of these actions needs only an AddressableReference, which is passed on as is.
     */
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

    fun toAddressableColeaguesDest(addressableReference: AddressableReference): NavDirections =
        MainDirections.toAddressableColeaguesDest(addressableReference)

    /**
     * Unlike its neighbours, this action carries a CalendarAppointment instead of a reference.
     */
    fun actionAddressableCalendarDestToAppointmentEditorDest(calendarAppointment: CalendarAppointment): NavDirections =
        MainDirections.actionAddressableCalendarDestToAppointmentEditorDest(calendarAppointment)

    /**
     * None of the three parameters has a default, so callers must supply the name, the
     * AddressableType and the Addressable together.
     */
    fun toAddressableCreatorDest(
        commonName: String,
        addressableType: AddressableType,
        unknownAddressable: Addressable
    ): NavDirections = MainDirections.toAddressableCreatorDest(commonName, addressableType, unknownAddressable)

    /**
     * Each editor action takes the full model object rather than a reference to it.
     */
    fun toPersonEditorDest(person: Person): NavDirections = MainDirections.toPersonEditorDest(person)

    fun toOrganizationEditorDest(organisation: Organisation): NavDirections =
        MainDirections.toOrganizationEditorDest(organisation)

    fun toObjectEditorDest(x1object: X1Object): NavDirections = MainDirections.toObjectEditorDest(x1object)

    /**
     * The reference is handed on unchanged, as with the other reference-based actions.
     */
    fun actionAddressableOverviewPersonDestToAddressableHadcontactWithDest(addressableReference:
            AddressableReference): NavDirections =
        MainDirections.actionAddressableOverviewPersonDestToAddressableHadcontactWithDest(addressableReference)

    /**
     * Both settings actions below take no arguments and simply delegate.
     */
    fun actionPreferencesFragmentDestToPreferencesVoiceCommandsFragmentDest(): NavDirections =
        MainDirections.actionPreferencesFragmentDestToPreferencesVoiceCommandsFragmentDest()

    fun actionSettingsDestToPreferencesFragmentDest(): NavDirections =
        MainDirections.actionSettingsDestToPreferencesFragmentDest()
  }
}
