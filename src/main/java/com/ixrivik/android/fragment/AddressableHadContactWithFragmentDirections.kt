/*
 * Lists the navigation targets reachable from the had-contact-with screen. Each function forwards
 * its arguments unchanged to the matching MainDirections function and returns that NavDirections,
 * so these are the shared actions available from the main graph. The class cannot be instantiated;
 * callers use only the companion functions. Where a parameter has a default, the same default is
 * passed on explicitly, so omitting it and passing it give identical directions.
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
 * The private constructor leaves the companion as the only entry point.
 */
class AddressableHadContactWithFragmentDirections private constructor() {
  companion object {
    fun toSettingsDest(): NavDirections = MainDirections.toSettingsDest()

    fun toHomeDest(): NavDirections = MainDirections.toHomeDest()

    fun toTodoDest(): NavDirections = MainDirections.toTodoDest()

    fun toWallboardDest(): NavDirections = MainDirections.toWallboardDest()

    fun toFavouritesDest(): NavDirections = MainDirections.toFavouritesDest()

    fun toMyCalendarDest(): NavDirections = MainDirections.toMyCalendarDest()

    /**
     * Calling with no argument opens search in PHONE mode.
     */
    fun toSearchDest(ixrivikSearchType: IxrivikSearchType = IxrivikSearchType.PHONE):
        NavDirections = MainDirections.toSearchDest(ixrivikSearchType)

    /**
     * Takes the same two arguments, with the same NONE default, that the fragment's click handler
     * puts into its bundle by hand under the keys "addressableReference" and
     * "communicationInputType".
     */
    fun addressableCommunicationDestDest(addressableReference: AddressableReference,
        communicationInputType: CommunicationInputType = CommunicationInputType.NONE): NavDirections
        = MainDirections.addressableCommunicationDestDest(addressableReference,
        communicationInputType)

    /**
     * This and the following addressableReference-only functions differ only in the MainDirections
     * target they return.
     */
    fun toAddressableCalendarDest(addressableReference: AddressableReference): NavDirections =
        MainDirections.toAddressableCalendarDest(addressableReference)

    fun toAddressableOverviewPersonDest(addressableReference: AddressableReference):
        NavDirections = MainDirections.toAddressableOverviewPersonDest(addressableReference)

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

    /**
     * Needs a CalendarAppointment rather than an addressable reference.
     */
    fun actionAddressableCalendarDestToAppointmentEditorDest(calendarAppointment: CalendarAppointment):
        NavDirections =
        MainDirections.actionAddressableCalendarDestToAppointmentEditorDest(calendarAppointment)

    /**
     * All three arguments are required, with no defaults; the unknown addressable is passed along
     * with its name and type.
     */
    fun toAddressableCreatorDest(commonName: String, addressableType: AddressableType,
        unknownAddressable: Addressable): NavDirections =
        MainDirections.toAddressableCreatorDest(commonName, addressableType, unknownAddressable)

    fun toPersonEditorDest(person: Person): NavDirections = MainDirections.toPersonEditorDest(person)

    fun toOrganizationEditorDest(organisation: Organisation): NavDirections =
        MainDirections.toOrganizationEditorDest(organisation)

    fun toObjectEditorDest(x1object: X1Object): NavDirections =
        MainDirections.toObjectEditorDest(x1object)

    /**
     * Leads to the had-contact-with destination, whose single addressableReference argument is
     * read back by AddressableHadContactWithFragmentArgs.
     */
    fun actionAddressableOverviewPersonDestToAddressableHadcontactWithDest(addressableReference:
        AddressableReference): NavDirections =
        MainDirections.actionAddressableOverviewPersonDestToAddressableHadcontactWithDest(addressableReference)

    /**
     * Takes no arguments, like the settings action below.
     */
    fun actionPreferencesFragmentDestToPreferencesVoiceCommandsFragmentDest(): NavDirections =
        MainDirections.actionPreferencesFragmentDestToPreferencesVoiceCommandsFragmentDest()

    fun actionSettingsDestToPreferencesFragmentDest(): NavDirections =
        MainDirections.actionSettingsDestToPreferencesFragmentDest()
  }
}
