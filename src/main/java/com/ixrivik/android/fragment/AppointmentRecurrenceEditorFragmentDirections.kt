/*
 * Supplies the appointment recurrence editor screen with functions that build NavDirections. Each
 * function passes its arguments unchanged to the function of the same name on MainDirections and
 * returns that result. No state is kept, and nothing here checks or changes an argument. The only
 * logic of its own is filling in the default search type and communication input type when a
 * caller leaves them out.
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
 * The private constructor stops anyone from making an instance, so every function is called
 * through the companion as AppointmentRecurrenceEditorFragmentDirections.toHomeDest() and so on.
 */
class AppointmentRecurrenceEditorFragmentDirections private constructor() {
    companion object {
        /**
         * This and the other functions without arguments add nothing to the call, so the
         * directions returned are exactly what MainDirections builds.
         */
        fun toSettingsDest(): NavDirections {
            return MainDirections.toSettingsDest()
        }

        fun toHomeDest(): NavDirections {
            return MainDirections.toHomeDest()
        }

        fun toTodoDest(): NavDirections {
            return MainDirections.toTodoDest()
        }

        fun toWallboardDest(): NavDirections {
            return MainDirections.toWallboardDest()
        }

        fun toFavouritesDest(): NavDirections {
            return MainDirections.toFavouritesDest()
        }

        fun toMyCalendarDest(): NavDirections {
            return MainDirections.toMyCalendarDest()
        }

        /**
         * @param ixrivikSearchType Default value: [com.ixrivik.android.enums.IxrivikSearchType.PHONE]
         */
        fun toSearchDest(ixrivikSearchType: IxrivikSearchType = IxrivikSearchType.PHONE): NavDirections {
            // The default is applied here before delegating, so a call to toSearchDest() passes
            // IxrivikSearchType.PHONE explicitly and any default declared on MainDirections is
            // never used by this path.
            return MainDirections.toSearchDest(ixrivikSearchType)
        }

        /**
         * @param communicationInputType Default value: [com.ixrivik.android.enums.CommunicationInputType.NONE]
         */
        fun addressableCommunicationDestDest(addressableReference: AddressableReference, communicationInputType: CommunicationInputType = CommunicationInputType.NONE):
                NavDirections {
            // As with the search type, an omitted communicationInputType reaches MainDirections as
            // CommunicationInputType.NONE, already filled in.
            return MainDirections.addressableCommunicationDestDest(addressableReference,
                communicationInputType)
        }

        fun toAddressableCalendarDest(addressableReference: AddressableReference): NavDirections {
            return MainDirections.toAddressableCalendarDest(addressableReference)
        }

        /**
         * The caller must choose among the person, organisation, object and unknown overview
         * functions, because nothing here looks at the reference's addressable type to choose one.
         */
        fun toAddressableOverviewPersonDest(addressableReference: AddressableReference): NavDirections {
            return MainDirections.toAddressableOverviewPersonDest(addressableReference)
        }

        fun toAddressableOverviewOrgDest(addressableReference: AddressableReference): NavDirections {
            return MainDirections.toAddressableOverviewOrgDest(addressableReference)
        }

        fun toAddressableOverviewObjDest(addressableReference: AddressableReference): NavDirections {
            return MainDirections.toAddressableOverviewObjDest(addressableReference)
        }

        fun toAddressableOverviewUnknownDest(addressableReference: AddressableReference): NavDirections {
            return MainDirections.toAddressableOverviewUnknownDest(addressableReference)
        }

        fun toAddressableVideoCallDest(addressableReference: AddressableReference): NavDirections {
            return MainDirections.toAddressableVideoCallDest(addressableReference)
        }

        fun toAddressableColeaguesDest(addressableReference: AddressableReference): NavDirections {
            return MainDirections.toAddressableColeaguesDest(addressableReference)
        }

        fun actionAddressableCalendarDestToAppointmentEditorDest(calendarAppointment:
                                                                 CalendarAppointment): NavDirections {
            // Its name describes a move from the addressable calendar destination, yet this screen
            // can call it too, and the appointment is passed through as given.
            return MainDirections.actionAddressableCalendarDestToAppointmentEditorDest(calendarAppointment)
        }

        fun toAddressableCreatorDest(commonName: String, addressableType: AddressableType,
                                     unknownAddressable: Addressable): NavDirections {
            // None of the three arguments has a default here, so a caller must always supply the
            // common name, the type and the unknown addressable.
            return MainDirections.toAddressableCreatorDest(commonName, addressableType,
                unknownAddressable)
        }

        fun toPersonEditorDest(person: Person): NavDirections {
            return MainDirections.toPersonEditorDest(person)
        }

        fun toOrganizationEditorDest(organisation: Organisation): NavDirections {
            return MainDirections.toOrganizationEditorDest(organisation)
        }

        fun toObjectEditorDest(x1object: X1Object): NavDirections {
            return MainDirections.toObjectEditorDest(x1object)
        }

        fun actionAddressableOverviewPersonDestToAddressableHadcontactWithDest(addressableReference:
                                                                               AddressableReference):
                NavDirections {
            // The reference is passed through unchanged, and no check is made that it points to a
            // person.
            return MainDirections.actionAddressableOverviewPersonDestToAddressableHadcontactWithDest(addressableReference)
        }

        fun actionPreferencesFragmentDestToPreferencesVoiceCommandsFragmentDest(): NavDirections {
            return MainDirections.actionPreferencesFragmentDestToPreferencesVoiceCommandsFragmentDest()

        }

        /**
         * Like the other actions, it takes no arguments and returns the MainDirections result as
         * is.
         */
        fun actionSettingsDestToPreferencesFragmentDest(): NavDirections {
            return MainDirections.actionSettingsDestToPreferencesFragmentDest()
        }
    }
}
