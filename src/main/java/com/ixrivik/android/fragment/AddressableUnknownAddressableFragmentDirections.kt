/*
 * Offers navigation targets for the unknown-addressable screen. Every factory here forwards its
 * arguments unchanged to MainDirections and returns the result, so none builds a Bundle itself.
 * The list matches AddressablePersonFragmentDirections, except that the person screen's own local
 * action to the colleagues destination is absent. toAddressableColeaguesDest still reaches that
 * destination through MainDirections. The private constructor leaves the companion as the only
 * entry point.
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

class AddressableUnknownAddressableFragmentDirections private constructor() {
  companion object {
    fun toSettingsDest(): NavDirections = MainDirections.toSettingsDest()

    fun toHomeDest(): NavDirections = MainDirections.toHomeDest()

    fun toTodoDest(): NavDirections = MainDirections.toTodoDest()

    fun toWallboardDest(): NavDirections = MainDirections.toWallboardDest()

    fun toFavouritesDest(): NavDirections = MainDirections.toFavouritesDest()

    fun toMyCalendarDest(): NavDirections = MainDirections.toMyCalendarDest()

    /**
     * Without an argument, the search type defaults to IxrivikSearchType.PHONE.
     */
    fun toSearchDest(ixrivikSearchType: IxrivikSearchType = IxrivikSearchType.PHONE): NavDirections =
        MainDirections.toSearchDest(ixrivikSearchType)

    /**
     * The input type defaults to CommunicationInputType.NONE when omitted.
     */
    fun addressableCommunicationDestDest(addressableReference: AddressableReference,
        communicationInputType: CommunicationInputType = CommunicationInputType.NONE): NavDirections =
        MainDirections.addressableCommunicationDestDest(addressableReference,
        communicationInputType)

    fun toAddressableCalendarDest(addressableReference: AddressableReference): NavDirections =
        MainDirections.toAddressableCalendarDest(addressableReference)

    /**
     * The four overview factories, for person, org, obj and unknown, each take the same kind of
     * reference; choosing among them is left to the caller.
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

    /**
     * Unlike in the person screen's directions, no local action exists for this target, so only
     * this MainDirections route is offered.
     */
    fun toAddressableColeaguesDest(addressableReference: AddressableReference): NavDirections =
        MainDirections.toAddressableColeaguesDest(addressableReference)

    fun actionAddressableCalendarDestToAppointmentEditorDest(calendarAppointment:
        CalendarAppointment): NavDirections =
        MainDirections.actionAddressableCalendarDestToAppointmentEditorDest(calendarAppointment)

    /**
     * commonName, addressableType and unknownAddressable are forwarded unchanged and in order.
     */
    fun toAddressableCreatorDest(commonName: String, addressableType: AddressableType,
        unknownAddressable: Addressable): NavDirections =
        MainDirections.toAddressableCreatorDest(commonName, addressableType,
        unknownAddressable)

    /**
     * The editor factories take full model objects rather than an AddressableReference.
     */
    fun toPersonEditorDest(person: Person): NavDirections =
        MainDirections.toPersonEditorDest(person)

    fun toOrganizationEditorDest(organisation: Organisation): NavDirections =
        MainDirections.toOrganizationEditorDest(organisation)

    fun toObjectEditorDest(x1object: X1Object): NavDirections =
        MainDirections.toObjectEditorDest(x1object)

    /**
     * Forwarded even though its name starts from the person overview; from here it still returns
     * what MainDirections gives for that action.
     */
    fun actionAddressableOverviewPersonDestToAddressableHadcontactWithDest(addressableReference:
        AddressableReference): NavDirections =
        MainDirections.actionAddressableOverviewPersonDestToAddressableHadcontactWithDest(addressableReference)

    fun actionPreferencesFragmentDestToPreferencesVoiceCommandsFragmentDest(): NavDirections =
        MainDirections.actionPreferencesFragmentDestToPreferencesVoiceCommandsFragmentDest()

    /**
     * Like the preferences action above, it takes no arguments and forwards directly.
     */
    fun actionSettingsDestToPreferencesFragmentDest(): NavDirections =
        MainDirections.actionSettingsDestToPreferencesFragmentDest()
  }
}
