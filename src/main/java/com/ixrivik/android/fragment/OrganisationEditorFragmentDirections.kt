/*
 * Lists the navigation targets that can be reached from the organisation editor, each built as a
 * NavDirections value. Every function only forwards its arguments, in the same order, to the
 * function of the same name in MainDirections. That is where the destination and the argument
 * bundle are actually defined. The class cannot be instantiated, so callers use only the companion
 * functions.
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
 * The private constructor leaves the companion object as the only way to reach these functions.
 */
class OrganisationEditorFragmentDirections private constructor() {
    companion object {
        /**
         * The functions down to toMyCalendarDest take no arguments. Each returns whatever
         * MainDirections builds for the matching target.
         */
        fun toSettingsDest(): NavDirections = MainDirections.toSettingsDest()

        fun toHomeDest(): NavDirections = MainDirections.toHomeDest()

        fun toTodoDest(): NavDirections = MainDirections.toTodoDest()

        fun toWallboardDest(): NavDirections = MainDirections.toWallboardDest()

        fun toFavouritesDest(): NavDirections = MainDirections.toFavouritesDest()

        fun toMyCalendarDest(): NavDirections = MainDirections.toMyCalendarDest()

        /**
         * Without an argument the search opens with IxrivikSearchType.PHONE, matching the default
         * that is passed on to MainDirections.
         */
        fun toSearchDest(
            ixrivikSearchType: IxrivikSearchType = IxrivikSearchType.PHONE
        ): NavDirections = MainDirections.toSearchDest(ixrivikSearchType)

        /**
         * When the caller leaves communicationInputType out, CommunicationInputType.NONE is
         * forwarded. The AddressableReference is passed on unchanged.
         */
        fun addressableCommunicationDestDest(
            addressableReference: AddressableReference,
            communicationInputType: CommunicationInputType = CommunicationInputType.NONE
        ): NavDirections = MainDirections.addressableCommunicationDestDest(addressableReference,
                communicationInputType)

        /**
         * Each AddressableReference overload here differs only in which MainDirections function it
         * calls, and so in which target it reaches.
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

        /**
         * The name is kept as it is in MainDirections because the call is forwarded by that exact
         * name.
         */
        fun toAddressableColeaguesDest(addressableReference: AddressableReference): NavDirections =
                MainDirections.toAddressableColeaguesDest(addressableReference)

        /**
         * This action is named after the addressable calendar screen, yet it is reachable from
         * here because it is taken from MainDirections.
         */
        fun actionAddressableCalendarDestToAppointmentEditorDest(calendarAppointment:
                CalendarAppointment): NavDirections =
                MainDirections.actionAddressableCalendarDestToAppointmentEditorDest(calendarAppointment)

        /**
         * The three values reach MainDirections in the same order: common name, type, then the
         * unknown Addressable.
         */
        fun toAddressableCreatorDest(
            commonName: String,
            addressableType: AddressableType,
            unknownAddressable: Addressable
        ): NavDirections = MainDirections.toAddressableCreatorDest(commonName, addressableType,
                unknownAddressable)

        fun toPersonEditorDest(person: Person): NavDirections = MainDirections.toPersonEditorDest(person)

        /**
         * The Organisation is forwarded as given, and the returned NavDirections comes from
         * MainDirections.
         */
        fun toOrganizationEditorDest(organisation: Organisation): NavDirections =
                MainDirections.toOrganizationEditorDest(organisation)

        /**
         * The parameter is named x1object and is forwarded unchanged.
         */
        fun toObjectEditorDest(x1object: X1Object): NavDirections = MainDirections.toObjectEditorDest(x1object)

        /**
         * This action is named after the person overview screen, but it is available here through
         * MainDirections.
         */
        fun actionAddressableOverviewPersonDestToAddressableHadcontactWithDest(
            addressableReference: AddressableReference
        ): NavDirections =
                MainDirections.actionAddressableOverviewPersonDestToAddressableHadcontactWithDest(addressableReference)

        /**
         * These two preference actions take no arguments and only forward the call to
         * MainDirections.
         */
        fun actionPreferencesFragmentDestToPreferencesVoiceCommandsFragmentDest(): NavDirections =
                MainDirections.actionPreferencesFragmentDestToPreferencesVoiceCommandsFragmentDest()

        fun actionSettingsDestToPreferencesFragmentDest(): NavDirections =
                MainDirections.actionSettingsDestToPreferencesFragmentDest()
    }
}
