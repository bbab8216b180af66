/*
 * Gives the addressable creator screen a typed set of navigation actions, each built as a
 * NavDirections object for a NavController. Every function only forwards its parameters to the
 * matching function of MainDirections, so all of these actions are shared global actions rather
 * than actions defined for this screen. Default values for the search and communication input
 * types are repeated here, so callers on this screen may leave them out. The private constructor
 * blocks instances, so callers use only the companion functions.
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
 * The private constructor leaves the companion object as the only entry point; the class holds no
 * state.
 */
class NewAddressableCreatorFragmentDirections private constructor() {
  companion object {
    /**
     * Argument-free actions simply return MainDirections' result unchanged, so their destination
     * ids and arguments are whatever MainDirections defines.
     */
    fun toSettingsDest(): NavDirections = MainDirections.toSettingsDest()

    fun toHomeDest(): NavDirections = MainDirections.toHomeDest()

    fun toTodoDest(): NavDirections = MainDirections.toTodoDest()

    fun toWallboardDest(): NavDirections = MainDirections.toWallboardDest()

    fun toFavouritesDest(): NavDirections = MainDirections.toFavouritesDest()

    fun toMyCalendarDest(): NavDirections = MainDirections.toMyCalendarDest()

    /**
     * Calling with no argument searches with IxrivikSearchType.PHONE; any other type is passed
     * through unchanged.
     */
    fun toSearchDest(ixrivikSearchType: IxrivikSearchType = IxrivikSearchType.PHONE):
        NavDirections = MainDirections.toSearchDest(ixrivikSearchType)

    /**
     * Omitting communicationInputType passes CommunicationInputType.NONE, so the communication
     * screen opens with no particular input mode selected.
     */
    fun addressableCommunicationDestDest(addressableReference: AddressableReference,
        communicationInputType: CommunicationInputType = CommunicationInputType.NONE): NavDirections =
        MainDirections.addressableCommunicationDestDest(addressableReference, communicationInputType)

    /**
     * The addressable actions below all take only an AddressableReference, and each forwards that
     * same reference to a different destination.
     */
    fun toAddressableCalendarDest(addressableReference: AddressableReference):
        NavDirections = MainDirections.toAddressableCalendarDest(addressableReference)

    fun toAddressableOverviewPersonDest(addressableReference: AddressableReference):
        NavDirections = MainDirections.toAddressableOverviewPersonDest(addressableReference)

    fun toAddressableOverviewOrgDest(addressableReference: AddressableReference):
        NavDirections = MainDirections.toAddressableOverviewOrgDest(addressableReference)

    fun toAddressableOverviewObjDest(addressableReference: AddressableReference):
        NavDirections = MainDirections.toAddressableOverviewObjDest(addressableReference)

    /**
     * Of the overview actions, the Person, Org, Obj and Unknown variants differ only in target
     * destination, so the caller chooses one by the kind of addressable it holds.
     */
    fun toAddressableOverviewUnknownDest(addressableReference: AddressableReference):
        NavDirections = MainDirections.toAddressableOverviewUnknownDest(addressableReference)

    fun toAddressableVideoCallDest(addressableReference: AddressableReference):
        NavDirections = MainDirections.toAddressableVideoCallDest(addressableReference)

    fun toAddressableColeaguesDest(addressableReference: AddressableReference):
        NavDirections = MainDirections.toAddressableColeaguesDest(addressableReference)

    fun actionAddressableCalendarDestToAppointmentEditorDest(calendarAppointment: CalendarAppointment):
        NavDirections = MainDirections.actionAddressableCalendarDestToAppointmentEditorDest(calendarAppointment)

    /**
     * Takes the same three values, in the same order and types, that
     * NewAddressableCreatorFragmentArgs holds, namely commonName, addressableType and
     * unknownAddressable.
     */
    fun toAddressableCreatorDest(commonName: String, addressableType: AddressableType,
        unknownAddressable: Addressable): NavDirections =
        MainDirections.toAddressableCreatorDest(commonName, addressableType, unknownAddressable)

    /**
     * Each editor action carries the full model object to edit, while most other actions carry
     * only a reference.
     */
    fun toPersonEditorDest(person: Person): NavDirections = MainDirections.toPersonEditorDest(person)

    fun toOrganizationEditorDest(organisation: Organisation): NavDirections =
        MainDirections.toOrganizationEditorDest(organisation)

    /**
     * ObjectEditorFragment reads its argument from the Bundle key x1object, so this object must
     * arrive under that key.
     */
    fun toObjectEditorDest(x1object: X1Object): NavDirections = MainDirections.toObjectEditorDest(x1object)

    fun actionAddressableOverviewPersonDestToAddressableHadcontactWithDest(addressableReference: AddressableReference):
        NavDirections =
        MainDirections.actionAddressableOverviewPersonDestToAddressableHadcontactWithDest(addressableReference)

    /**
     * The preference actions take no arguments and are reachable from this screen only because
     * they are global.
     */
    fun actionPreferencesFragmentDestToPreferencesVoiceCommandsFragmentDest(): NavDirections =
        MainDirections.actionPreferencesFragmentDestToPreferencesVoiceCommandsFragmentDest()

    fun actionSettingsDestToPreferencesFragmentDest(): NavDirections =
        MainDirections.actionSettingsDestToPreferencesFragmentDest()
  }
}
