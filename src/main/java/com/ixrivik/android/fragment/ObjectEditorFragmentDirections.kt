/*
 * Offers the navigation actions available from the object editor screen. Each function passes its
 * arguments on to the function of the same name in MainDirections and returns that NavDirections
 * unchanged, so the destinations are defined in one place. The class holds no state, and the
 * private constructor leaves the companion object as the only way to reach these functions.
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
 * The private constructor blocks instances, so callers use only the companion functions.
 */
class ObjectEditorFragmentDirections private constructor() {
    companion object {
        fun toSettingsDest(): NavDirections = MainDirections.toSettingsDest()

        fun toHomeDest(): NavDirections = MainDirections.toHomeDest()

        fun toTodoDest(): NavDirections = MainDirections.toTodoDest()

        fun toWallboardDest(): NavDirections = MainDirections.toWallboardDest()

        fun toFavouritesDest(): NavDirections = MainDirections.toFavouritesDest()

        fun toMyCalendarDest(): NavDirections = MainDirections.toMyCalendarDest()

        /**
         * Calling this with no argument searches by IxrivikSearchType.PHONE, and the chosen type
         * is always passed on explicitly.
         */
        fun toSearchDest(ixrivikSearchType: IxrivikSearchType = IxrivikSearchType.PHONE):
                NavDirections = MainDirections.toSearchDest(ixrivikSearchType)

        /**
         * When the caller omits the input type, CommunicationInputType.NONE is used.
         */
        fun addressableCommunicationDestDest(addressableReference: AddressableReference,
                communicationInputType: CommunicationInputType = CommunicationInputType.NONE):
                NavDirections = MainDirections.addressableCommunicationDestDest(addressableReference,
                    communicationInputType)

        fun toAddressableCalendarDest(addressableReference: AddressableReference):
                NavDirections = MainDirections.toAddressableCalendarDest(addressableReference)

        fun toAddressableOverviewPersonDest(addressableReference: AddressableReference):
                NavDirections = MainDirections.toAddressableOverviewPersonDest(addressableReference)

        fun toAddressableOverviewOrgDest(addressableReference: AddressableReference):
                NavDirections = MainDirections.toAddressableOverviewOrgDest(addressableReference)

        fun toAddressableOverviewObjDest(addressableReference: AddressableReference):
                NavDirections = MainDirections.toAddressableOverviewObjDest(addressableReference)

        fun toAddressableOverviewUnknownDest(addressableReference: AddressableReference):
                NavDirections = MainDirections.toAddressableOverviewUnknownDest(addressableReference)

        fun toAddressableVideoCallDest(addressableReference: AddressableReference):
                NavDirections = MainDirections.toAddressableVideoCallDest(addressableReference)

        fun toAddressableColeaguesDest(addressableReference: AddressableReference):
                NavDirections = MainDirections.toAddressableColeaguesDest(addressableReference)

        fun actionAddressableCalendarDestToAppointmentEditorDest(calendarAppointment: CalendarAppointment):
                NavDirections =
                MainDirections.actionAddressableCalendarDestToAppointmentEditorDest(calendarAppointment)

        /**
         * All three arguments are required here and are passed on in the same order, with no
         * defaults.
         */
        fun toAddressableCreatorDest(
            commonName: String,
            addressableType: AddressableType,
            unknownAddressable: Addressable
        ): NavDirections {
            return MainDirections.toAddressableCreatorDest(
                commonName,
                addressableType,
                unknownAddressable
            )
        }

        /**
         * The Person is handed on as given, so edits made to it elsewhere after this call are not
         * blocked here.
         */
        fun toPersonEditorDest(person: Person): NavDirections {
            return MainDirections.toPersonEditorDest(person)
        }

        fun toOrganizationEditorDest(organisation: Organisation): NavDirections {
            return MainDirections.toOrganizationEditorDest(organisation)
        }

        /**
         * Its X1Object argument is the same type that ObjectEditorFragmentArgs stores under the
         * key "x1object".
         */
        fun toObjectEditorDest(x1object: X1Object): NavDirections {
            return MainDirections.toObjectEditorDest(x1object)
        }

        /**
         * Uses a named argument, so renaming that parameter in MainDirections shows up here as a
         * compile error.
         */
        fun actionAddressableOverviewPersonDestToAddressableHadcontactWithDest(
            addressableReference: AddressableReference
        ): NavDirections {
            return MainDirections.actionAddressableOverviewPersonDestToAddressableHadcontactWithDest(
                addressableReference = addressableReference
            )
        }

        /**
         * This action takes no arguments and simply returns what MainDirections builds.
         */
        fun actionPreferencesFragmentDestToPreferencesVoiceCommandsFragmentDest():
                NavDirections {
                    return MainDirections.actionPreferencesFragmentDestToPreferencesVoiceCommandsFragmentDest()
                }

        /**
         * Like the action above, this takes no arguments and only forwards.
         */
        fun actionSettingsDestToPreferencesFragmentDest():
                NavDirections {
                    return MainDirections.actionSettingsDestToPreferencesFragmentDest()
                }
    }
}
