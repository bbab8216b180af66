/*
 * Gives the addressable calendar screen its outgoing navigation actions as NavDirections to hand
 * to a NavController. Every function forwards its arguments unchanged to the matching
 * MainDirections function, so the routes, argument names and defaults are decided there. A caller
 * on this screen uses these functions instead of calling MainDirections directly. The class has a
 * private constructor and only companion functions, so it is never instantiated.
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
 * The private constructor leaves the companion functions as the only way to use this type.
 */
class AddressableCalendarFragmentDirections private constructor() {
    companion object {
        fun toSettingsDest(): NavDirections = MainDirections.toSettingsDest()

        fun toHomeDest(): NavDirections = MainDirections.toHomeDest()

        fun toTodoDest(): NavDirections = MainDirections.toTodoDest()

        fun toWallboardDest(): NavDirections = MainDirections.toWallboardDest()

        fun toFavouritesDest(): NavDirections = MainDirections.toFavouritesDest()

        fun toMyCalendarDest(): NavDirections = MainDirections.toMyCalendarDest()

        /**
         * With no type given, the search opens with IxrivikSearchType.PHONE.
         */
        fun toSearchDest(ixrivikSearchType: IxrivikSearchType = IxrivikSearchType.PHONE):
                NavDirections = MainDirections.toSearchDest(ixrivikSearchType)

        /**
         * A caller that passes only the reference gets CommunicationInputType.NONE, the same
         * default that is declared here, before the call reaches MainDirections.
         */
        fun addressableCommunicationDestDest(addressableReference: AddressableReference,
                communicationInputType: CommunicationInputType = CommunicationInputType.NONE):
                NavDirections =
                MainDirections.addressableCommunicationDestDest(addressableReference,
                communicationInputType)

        /**
         * This leads to the same kind of destination as the current screen, so a calendar can be
         * opened for a different reference from here.
         */
        fun toAddressableCalendarDest(addressableReference: AddressableReference): NavDirections =
                MainDirections.toAddressableCalendarDest(addressableReference)

        /**
         * The person, organisation, object and unknown overview actions below all take the same
         * AddressableReference; the caller chooses which one to use.
         */
        fun toAddressableOverviewPersonDest(addressableReference: AddressableReference):
                NavDirections = MainDirections.toAddressableOverviewPersonDest(addressableReference)

        fun toAddressableOverviewOrgDest(addressableReference: AddressableReference):
                NavDirections = MainDirections.toAddressableOverviewOrgDest(addressableReference)

        fun toAddressableOverviewObjDest(addressableReference: AddressableReference):
                NavDirections = MainDirections.toAddressableOverviewObjDest(addressableReference)

        fun toAddressableOverviewUnknownDest(addressableReference: AddressableReference):
                NavDirections = MainDirections.toAddressableOverviewUnknownDest(addressableReference)

        fun toAddressableVideoCallDest(addressableReference: AddressableReference): NavDirections =
                MainDirections.toAddressableVideoCallDest(addressableReference)

        fun toAddressableColeaguesDest(addressableReference: AddressableReference): NavDirections =
                MainDirections.toAddressableColeaguesDest(addressableReference)

        /**
         * This is the only action named after this screen; it carries the chosen
         * CalendarAppointment to the appointment editor.
         */
        fun actionAddressableCalendarDestToAppointmentEditorDest(calendarAppointment:
                CalendarAppointment): NavDirections =
                MainDirections.actionAddressableCalendarDestToAppointmentEditorDest(calendarAppointment)

        /**
         * The three arguments are passed through in the same order, so the destination receives
         * the common name, the type and the unknown addressable exactly as given.
         */
        fun toAddressableCreatorDest(commonName: String, addressableType: AddressableType, unknownAddressable: Addressable): NavDirections = MainDirections.toAddressableCreatorDest(commonName, addressableType, unknownAddressable)

        fun toPersonEditorDest(person: Person): NavDirections = MainDirections.toPersonEditorDest(person)

        fun toOrganizationEditorDest(organisation: Organisation): NavDirections = MainDirections.toOrganizationEditorDest(organisation)

        fun toObjectEditorDest(x1object: X1Object): NavDirections = MainDirections.toObjectEditorDest(x1object)

        /**
         * Though named after the person overview screen, this action forwards to MainDirections
         * like the others, so it can be used from here as well.
         */
        fun actionAddressableOverviewPersonDestToAddressableHadcontactWithDest(addressableReference: AddressableReference): NavDirections = MainDirections.actionAddressableOverviewPersonDestToAddressableHadcontactWithDest(addressableReference)

        /**
         * This action and the next take no arguments and lead to the settings and preferences
         * screens.
         */
        fun actionPreferencesFragmentDestToPreferencesVoiceCommandsFragmentDest(): NavDirections = MainDirections.actionPreferencesFragmentDestToPreferencesVoiceCommandsFragmentDest()

        fun actionSettingsDestToPreferencesFragmentDest(): NavDirections = MainDirections.actionSettingsDestToPreferencesFragmentDest()
    }
}
