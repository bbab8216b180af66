/*
 * Supplies the `NavDirections` this fragment can navigate with; each function builds nothing
 * itself and returns the result of the `MainDirections` function of the same name, passing its
 * arguments straight through in order. Callers hand the returned `NavDirections` to a
 * `NavController` to move to the destination. Any change to a destination's arguments must be
 * matched in `MainDirections`, since these signatures mirror it.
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
 * The private constructor prevents instances, so the functions are reached only through the
 * companion object.
 */
class AddressableColleaguesFragmentDirections private constructor() {
    companion object {
        fun toSettingsDest(): NavDirections = MainDirections.toSettingsDest()

        fun toHomeDest(): NavDirections = MainDirections.toHomeDest()

        fun toTodoDest(): NavDirections = MainDirections.toTodoDest()

        fun toWallboardDest(): NavDirections = MainDirections.toWallboardDest()

        fun toFavouritesDest(): NavDirections = MainDirections.toFavouritesDest()

        fun toMyCalendarDest(): NavDirections = MainDirections.toMyCalendarDest()

        /**
         * When the caller omits the search type, `IxrivikSearchType.PHONE` is passed on, so
         * `toSearchDest()` and `toSearchDest(IxrivikSearchType.PHONE)` are equivalent.
         */
        fun toSearchDest(ixrivikSearchType: IxrivikSearchType = IxrivikSearchType.PHONE): NavDirections =
            MainDirections.toSearchDest(ixrivikSearchType)

        /**
         * `communicationInputType` defaults to `CommunicationInputType.NONE`, so callers that only
         * have a reference get that input type.
         */
        fun addressableCommunicationDestDest(
            addressableReference: AddressableReference,
            communicationInputType: CommunicationInputType = CommunicationInputType.NONE
        ): NavDirections =
            MainDirections.addressableCommunicationDestDest(addressableReference,
                communicationInputType)

        fun toAddressableCalendarDest(addressableReference: AddressableReference): NavDirections =
            MainDirections.toAddressableCalendarDest(addressableReference)

        fun toAddressableOverviewPersonDest(addressableReference: AddressableReference):
            NavDirections =
            MainDirections.toAddressableOverviewPersonDest(addressableReference)

        fun toAddressableOverviewOrgDest(addressableReference: AddressableReference): NavDirections =
            MainDirections.toAddressableOverviewOrgDest(addressableReference)

        fun toAddressableOverviewObjDest(addressableReference: AddressableReference): NavDirections =
            MainDirections.toAddressableOverviewObjDest(addressableReference)

        fun toAddressableOverviewUnknownDest(addressableReference: AddressableReference):
            NavDirections =
            MainDirections.toAddressableOverviewUnknownDest(addressableReference)

        fun toAddressableVideoCallDest(addressableReference: AddressableReference): NavDirections =
            MainDirections.toAddressableVideoCallDest(addressableReference)

        fun toAddressableColeaguesDest(addressableReference: AddressableReference): NavDirections =
            MainDirections.toAddressableColeaguesDest(addressableReference)

        fun actionAddressableCalendarDestToAppointmentEditorDest(calendarAppointment:
            CalendarAppointment): NavDirections =
            MainDirections.actionAddressableCalendarDestToAppointmentEditorDest(calendarAppointment)

        /**
         * All three values are required here and forwarded unchanged in the same order to
         * `MainDirections`.
         */
        fun toAddressableCreatorDest(
            commonName: String,
            addressableType: AddressableType,
            unknownAddressable: Addressable
        ): NavDirections =
            MainDirections.toAddressableCreatorDest(commonName, addressableType,
                unknownAddressable)

        fun toPersonEditorDest(person: Person): NavDirections =
            MainDirections.toPersonEditorDest(person)

        fun toOrganizationEditorDest(organisation: Organisation): NavDirections =
            MainDirections.toOrganizationEditorDest(organisation)

        fun toObjectEditorDest(x1object: X1Object): NavDirections =
            MainDirections.toObjectEditorDest(x1object)

        /**
         * Takes the same `AddressableReference` as the other reference-based functions and
         * forwards it unchanged.
         */
        fun actionAddressableOverviewPersonDestToAddressableHadcontactWithDest(addressableReference: AddressableReference): NavDirections =
            MainDirections.actionAddressableOverviewPersonDestToAddressableHadcontactWithDest(addressableReference)

        /**
         * Takes no arguments, like `actionSettingsDestToPreferencesFragmentDest` below, so the
         * returned directions carry no argument bundle content from this fragment.
         */
        fun actionPreferencesFragmentDestToPreferencesVoiceCommandsFragmentDest(): NavDirections =
            MainDirections.actionPreferencesFragmentDestToPreferencesVoiceCommandsFragmentDest()

        fun actionSettingsDestToPreferencesFragmentDest(): NavDirections =
            MainDirections.actionSettingsDestToPreferencesFragmentDest()
    }
}
