/*
 * Lists the places the addressable object screen can navigate to, each a NavDirections returned
 * unchanged by the MainDirections function of the same name and arguments. No state is kept, and
 * the private constructor blocks instances from outside the class, so only the companion functions
 * are used. A caller hands the returned NavDirections to a navigation controller; how the
 * arguments are packed is left wholly to MainDirections. Every target reachable here is therefore
 * shared with any other screen that forwards to MainDirections.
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

class AddressableObjectFragmentDirections private constructor() {
  companion object {
    fun toSettingsDest(): NavDirections = MainDirections.toSettingsDest()

    fun toHomeDest(): NavDirections = MainDirections.toHomeDest()

    fun toTodoDest(): NavDirections = MainDirections.toTodoDest()

    fun toWallboardDest(): NavDirections = MainDirections.toWallboardDest()

    fun toFavouritesDest(): NavDirections = MainDirections.toFavouritesDest()

    fun toMyCalendarDest(): NavDirections = MainDirections.toMyCalendarDest()

    /**
     * Called with no argument, the search target opens with IxrivikSearchType.PHONE; any other
     * IxrivikSearchType is passed through as given.
     */
    fun toSearchDest(ixrivikSearchType: IxrivikSearchType = IxrivikSearchType.PHONE):
        NavDirections = MainDirections.toSearchDest(ixrivikSearchType)

    /**
     * communicationInputType falls back to CommunicationInputType.NONE when left out, while the
     * AddressableReference is always required.
     */
    fun addressableCommunicationDestDest(addressableReference: AddressableReference,
        communicationInputType: CommunicationInputType = CommunicationInputType.NONE):
        NavDirections = MainDirections.addressableCommunicationDestDest(addressableReference,
        communicationInputType)

    /**
     * Each reference-based target from here on takes only an AddressableReference and forwards it
     * unchanged, so a caller needs nothing more than the reference to open calendar, overview,
     * video call or colleague screens.
     */
    fun toAddressableCalendarDest(addressableReference: AddressableReference): NavDirections =
        MainDirections.toAddressableCalendarDest(addressableReference)

    fun toAddressableOverviewPersonDest(addressableReference: AddressableReference): NavDirections
        = MainDirections.toAddressableOverviewPersonDest(addressableReference)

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
     * The CalendarAppointment goes to MainDirections as is, and this action is reachable from this
     * screen despite its calendar-based name.
     */
    fun actionAddressableCalendarDestToAppointmentEditorDest(calendarAppointment: CalendarAppointment):
        NavDirections =
        MainDirections.actionAddressableCalendarDestToAppointmentEditorDest(calendarAppointment)

    /**
     * All three values are forwarded in the same order, and none has a default, so a caller must
     * supply each of them.
     */
    fun toAddressableCreatorDest(commonName: String, addressableType: AddressableType,
        unknownAddressable: Addressable): NavDirections =
        MainDirections.toAddressableCreatorDest(commonName, addressableType, unknownAddressable)

    /**
     * The editor targets take the full Person, Organisation or X1Object rather than a reference,
     * so the caller must already hold the loaded model.
     */
    fun toPersonEditorDest(person: Person): NavDirections =
        MainDirections.toPersonEditorDest(person)

    fun toOrganizationEditorDest(organisation: Organisation): NavDirections =
        MainDirections.toOrganizationEditorDest(organisation)

    fun toObjectEditorDest(x1object: X1Object): NavDirections =
        MainDirections.toObjectEditorDest(x1object)

    fun actionAddressableOverviewPersonDestToAddressableHadcontactWithDest(addressableReference:
        AddressableReference): NavDirections =
        MainDirections.actionAddressableOverviewPersonDestToAddressableHadcontactWithDest(addressableReference)

    /**
     * Both preference actions take no arguments and return MainDirections' result directly.
     */
    fun actionPreferencesFragmentDestToPreferencesVoiceCommandsFragmentDest(): NavDirections =
        MainDirections.actionPreferencesFragmentDestToPreferencesVoiceCommandsFragmentDest()

    fun actionSettingsDestToPreferencesFragmentDest(): NavDirections =
        MainDirections.actionSettingsDestToPreferencesFragmentDest()
  }
}
