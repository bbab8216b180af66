/*
 * Provides navigation directions for the person editor screen by forwarding every call unchanged
 * to MainDirections, so this screen can reach the graph's global destinations without defining its
 * own actions. Each function is a one-line delegate. It returns whatever NavDirections
 * MainDirections builds, and the caller passes that to a NavController. No state is kept here.
 * Argument defaults are restated so callers that omit them still get a complete set of arguments.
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

/**
 * The private constructor leaves the companion functions as the only entry point, so the class
 * itself is never instantiated.
 */
class PersonEditorFragmentDirections private constructor() {
  companion object {
    fun toSettingsDest(): NavDirections = MainDirections.toSettingsDest()

    fun toHomeDest(): NavDirections = MainDirections.toHomeDest()

    fun toTodoDest(): NavDirections = MainDirections.toTodoDest()

    fun toWallboardDest(): NavDirections = MainDirections.toWallboardDest()

    fun toFavouritesDest(): NavDirections = MainDirections.toFavouritesDest()

    fun toMyCalendarDest(): NavDirections = MainDirections.toMyCalendarDest()

    /**
     * Calling this with no argument opens the search destination with IxrivikSearchType.PHONE.
     */
    fun toSearchDest(ixrivikSearchType: IxrivikSearchType = IxrivikSearchType.PHONE): NavDirections
        = MainDirections.toSearchDest(ixrivikSearchType)

    /**
     * The communication input type defaults to CommunicationInputType.NONE, so a caller holding
     * only an addressable reference can still build these directions.
     */
    fun addressableCommunicationDestDest(addressableReference: AddressableReference,
        communicationInputType: CommunicationInputType = CommunicationInputType.NONE): NavDirections
        = MainDirections.addressableCommunicationDestDest(addressableReference, communicationInputType)

    fun toAddressableCalendarDest(addressableReference: AddressableReference): NavDirections =
        MainDirections.toAddressableCalendarDest(addressableReference)

    /**
     * The person, organisation, object and unknown overview functions all take the same
     * AddressableReference. Nothing here inspects the reference, so the caller must pick the
     * function that matches its kind.
     */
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

    fun actionAddressableCalendarDestToAppointmentEditorDest(calendarAppointment: CalendarAppointment):
        NavDirections = MainDirections.actionAddressableCalendarDestToAppointmentEditorDest(calendarAppointment)

    /**
     * All three arguments are required and are forwarded in the same order, with the unknown
     * addressable passed through next to the chosen type and common name.
     */
    fun toAddressableCreatorDest(commonName: String, addressableType: AddressableType, unknownAddressable: Addressable):
        NavDirections = MainDirections.toAddressableCreatorDest(commonName, addressableType, unknownAddressable)

    fun toPersonEditorDest(person: Person): NavDirections = MainDirections.toPersonEditorDest(person)

    fun toOrganizationEditorDest(organisation: Organisation): NavDirections =
        MainDirections.toOrganizationEditorDest(organisation)

    fun toObjectEditorDest(x1object: X1Object): NavDirections = MainDirections.toObjectEditorDest(x1object)

    fun actionAddressableOverviewPersonDestToAddressableHadcontactWithDest(
        addressableReference: AddressableReference): NavDirections =
        MainDirections.actionAddressableOverviewPersonDestToAddressableHadcontactWithDest(addressableReference)

    /**
     * These settings-flow actions take no arguments, so the returned directions depend on nothing
     * the caller supplies.
     */
    fun actionPreferencesFragmentDestToPreferencesVoiceCommandsFragmentDest(): NavDirections =
        MainDirections.actionPreferencesFragmentDestToPreferencesVoiceCommandsFragmentDest()

    fun actionSettingsDestToPreferencesFragmentDest(): NavDirections =
        MainDirections.actionSettingsDestToPreferencesFragmentDest()
  }
}
