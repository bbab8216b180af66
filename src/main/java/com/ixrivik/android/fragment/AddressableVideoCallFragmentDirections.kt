/*
 * Gathers every navigation action that can be taken from the addressable video call screen and
 * returns each one as a NavDirections. Each function only forwards its arguments to the function
 * of the same name on MainDirections. Default values, such as PHONE for the search type and NONE
 * for the input type, are repeated here. A caller that leaves an argument out therefore gets these
 * defaults before MainDirections sees the call. Any change to a MainDirections signature or
 * default must be mirrored here, or the two will differ for callers of this screen.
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
 * The private constructor leaves the companion functions as the only way to use this class.
 */
class AddressableVideoCallFragmentDirections private constructor() {
    companion object {
        fun toSettingsDest(): NavDirections {
            return MainDirections.Companion.toSettingsDest()
        }

        fun toHomeDest(): NavDirections {
            return MainDirections.Companion.toHomeDest()
        }

        fun toTodoDest(): NavDirections {
            return MainDirections.Companion.toTodoDest()
        }

        fun toWallboardDest(): NavDirections {
            return MainDirections.Companion.toWallboardDest()
        }

        fun toFavouritesDest(): NavDirections {
            return MainDirections.Companion.toFavouritesDest()
        }

        fun toMyCalendarDest(): NavDirections {
            return MainDirections.Companion.toMyCalendarDest()
        }

        /**
         * Leaving the argument out sends IxrivikSearchType.PHONE, not whatever default
         * MainDirections itself might declare.
         */
        fun toSearchDest(ixrivikSearchType: IxrivikSearchType = IxrivikSearchType.PHONE): NavDirections {
            return MainDirections.Companion.toSearchDest(ixrivikSearchType)
        }

        /**
         * The name is kept as MainDirections spells it, doubled suffix included. Only
         * communicationInputType has a default, NONE, so an AddressableReference must always be
         * given.
         */
        fun addressableCommunicationDestDest(
            addressableReference: AddressableReference,
            communicationInputType: CommunicationInputType = CommunicationInputType.NONE
        ): NavDirections {
            return MainDirections.Companion.addressableCommunicationDestDest(
                addressableReference,
                communicationInputType
            )
        }

        /**
         * The six functions from here to toAddressableColeaguesDest all take just an
         * AddressableReference. They differ only in the MainDirections destination they return, so
         * the caller picks the screen, for example the person, organisation, object or unknown
         * overview.
         */
        fun toAddressableCalendarDest(addressableReference: AddressableReference): NavDirections {
            return MainDirections.Companion.toAddressableCalendarDest(addressableReference)
        }

        fun toAddressableOverviewPersonDest(addressableReference: AddressableReference): NavDirections {
            return MainDirections.Companion.toAddressableOverviewPersonDest(addressableReference)
        }

        fun toAddressableOverviewOrgDest(addressableReference: AddressableReference): NavDirections {
            return MainDirections.Companion.toAddressableOverviewOrgDest(addressableReference)
        }

        fun toAddressableOverviewObjDest(addressableReference: AddressableReference): NavDirections {
            return MainDirections.Companion.toAddressableOverviewObjDest(addressableReference)
        }

        fun toAddressableOverviewUnknownDest(addressableReference: AddressableReference): NavDirections {
            return MainDirections.Companion.toAddressableOverviewUnknownDest(addressableReference)
        }

        /**
         * This takes the same AddressableReference type that AddressableVideoCallFragmentArgs
         * carries, so it can lead to another video call screen from this one.
         */
        fun toAddressableVideoCallDest(addressableReference: AddressableReference): NavDirections {
            return MainDirections.Companion.toAddressableVideoCallDest(addressableReference)
        }

        fun toAddressableColeaguesDest(addressableReference: AddressableReference): NavDirections {
            return MainDirections.Companion.toAddressableColeaguesDest(addressableReference)
        }

        /**
         * The appointment is passed on unchanged. AppointmentEditorFragmentArgs holds a
         * CalendarAppointment of this same type as its one required argument.
         */
        fun actionAddressableCalendarDestToAppointmentEditorDest(calendarAppointment: CalendarAppointment): NavDirections {
            return MainDirections.Companion.actionAddressableCalendarDestToAppointmentEditorDest(
                calendarAppointment
            )
        }

        /**
         * None of the three parameters has a default, so a caller must supply the common name, the
         * type and the Addressable object together.
         */
        fun toAddressableCreatorDest(
            commonName: String,
            addressableType: AddressableType,
            unknownAddressable: Addressable
        ): NavDirections {
            return MainDirections.Companion.toAddressableCreatorDest(
                commonName,
                addressableType,
                unknownAddressable
            )
        }

        fun toPersonEditorDest(person: Person): NavDirections {
            return MainDirections.Companion.toPersonEditorDest(person)
        }

        fun toOrganizationEditorDest(organisation: Organisation): NavDirections {
            return MainDirections.Companion.toOrganizationEditorDest(organisation)
        }

        fun toObjectEditorDest(x1object: X1Object): NavDirections {
            return MainDirections.Companion.toObjectEditorDest(x1object)
        }

        /**
         * This expression-bodied form and the two after it delegate exactly like the block-bodied
         * functions above.
         */
        fun actionAddressableOverviewPersonDestToAddressableHadcontactWithDest(addressableReference: AddressableReference): NavDirections = MainDirections.Companion.actionAddressableOverviewPersonDestToAddressableHadcontactWithDest(addressableReference)

        fun actionPreferencesFragmentDestToPreferencesVoiceCommandsFragmentDest(): NavDirections = MainDirections.Companion.actionPreferencesFragmentDestToPreferencesVoiceCommandsFragmentDest()

        fun actionSettingsDestToPreferencesFragmentDest(): NavDirections = MainDirections.Companion.actionSettingsDestToPreferencesFragmentDest()
    }
}
