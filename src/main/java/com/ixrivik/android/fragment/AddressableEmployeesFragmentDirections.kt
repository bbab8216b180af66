/*
 * Lists the navigation directions reachable from the employees screen. Each function only forwards
 * to the MainDirections function of the same name, so these destinations are shared global actions
 * rather than ones specific to this screen. The class has a private constructor and only companion
 * functions, so callers use it statically. Default arguments are repeated here so that callers can
 * omit the same parameters they could omit on MainDirections.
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
 * The private constructor prevents instances; all entries are companion functions.
 */
internal class AddressableEmployeesFragmentDirections private constructor() {
    companion object {
        /**
         * The top-level destinations below take no arguments, and each returns the NavDirections
         * built by MainDirections unchanged.
         */
        fun toSettingsDest(): NavDirections = MainDirections.toSettingsDest()

        fun toHomeDest(): NavDirections = MainDirections.toHomeDest()

        fun toTodoDest(): NavDirections = MainDirections.toTodoDest()

        fun toWallboardDest(): NavDirections = MainDirections.toWallboardDest()

        fun toFavouritesDest(): NavDirections = MainDirections.toFavouritesDest()

        fun toMyCalendarDest(): NavDirections = MainDirections.toMyCalendarDest()

        /**
         * When no type is passed, the search opens as IxrivikSearchType.PHONE.
         */
        fun toSearchDest(ixrivikSearchType: IxrivikSearchType = IxrivikSearchType.PHONE):
                NavDirections = MainDirections.toSearchDest(ixrivikSearchType = ixrivikSearchType)

        /**
         * communicationInputType defaults to NONE, so callers can pass only the reference.
         */
        fun addressableCommunicationDestDest(addressableReference: AddressableReference,
                communicationInputType: CommunicationInputType = CommunicationInputType.NONE):
                NavDirections =
                MainDirections.addressableCommunicationDestDest(addressableReference,
                communicationInputType)

        fun toAddressableCalendarDest(addressableReference: AddressableReference): NavDirections =
                MainDirections.toAddressableCalendarDest(addressableReference)

        /**
         * The four overview destinations each take just a reference; the caller chooses the one
         * that matches the kind of addressable.
         */
        fun toAddressableOverviewPersonDest(addressableReference: AddressableReference):
                NavDirections =
                MainDirections.toAddressableOverviewPersonDest(addressableReference =
                addressableReference)

        fun toAddressableOverviewOrgDest(addressableReference: AddressableReference):
                NavDirections =
                MainDirections.toAddressableOverviewOrgDest(addressableReference)

        fun toAddressableOverviewObjDest(addressableReference: AddressableReference):
                NavDirections =
                MainDirections.toAddressableOverviewObjDest(addressableReference)

        fun toAddressableOverviewUnknownDest(addressableReference: AddressableReference):
                NavDirections =
                MainDirections.toAddressableOverviewUnknownDest(addressableReference)

        fun toAddressableVideoCallDest(addressableReference: AddressableReference):
                NavDirections = MainDirections.toAddressableVideoCallDest(addressableReference)

        fun toAddressableColeaguesDest(addressableReference: AddressableReference):
                NavDirections = MainDirections.toAddressableColeaguesDest(addressableReference)

        /**
         * Forwards an appointment object rather than a reference, because the editor destination
         * takes the whole CalendarAppointment.
         */
        fun actionAddressableCalendarDestToAppointmentEditorDest(
                calendarAppointment: CalendarAppointment): NavDirections =
                MainDirections.actionAddressableCalendarDestToAppointmentEditorDest(calendarAppointment =
                calendarAppointment)

        /**
         * All three arguments are required here because this function defines no defaults for
         * them.
         */
        fun toAddressableCreatorDest(commonName: String, addressableType: AddressableType,
                unknownAddressable: Addressable): NavDirections  =
                MainDirections.toAddressableCreatorDest(commonName, addressableType,
                unknownAddressable)

        /**
         * The editor destinations receive full Person, Organisation or X1Object models rather than
         * a reference.
         */
        fun toPersonEditorDest(person: Person): NavDirections = MainDirections.toPersonEditorDest(person)

        fun toOrganizationEditorDest(organisation: Organisation): NavDirections =
                MainDirections.toOrganizationEditorDest(organisation)

        fun toObjectEditorDest(x1object: X1Object): NavDirections =
                MainDirections.toObjectEditorDest(x1object)

        /**
         * The name refers to the person overview as the source, but the action is still forwarded
         * unchanged through MainDirections.
         */
        fun actionAddressableOverviewPersonDestToAddressableHadcontactWithDest(
                addressableReference: AddressableReference): NavDirections =
                MainDirections.actionAddressableOverviewPersonDestToAddressableHadcontactWithDest(addressableReference)

        /**
         * Neither this action nor the next takes arguments; both are forwarded as they are.
         */
        fun actionPreferencesFragmentDestToPreferencesVoiceCommandsFragmentDest(): NavDirections =
                MainDirections.actionPreferencesFragmentDestToPreferencesVoiceCommandsFragmentDest()

        fun actionSettingsDestToPreferencesFragmentDest(): NavDirections =
                MainDirections.actionSettingsDestToPreferencesFragmentDest()
    }
}
