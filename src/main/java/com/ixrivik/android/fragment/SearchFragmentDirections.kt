/*
 * Gives the search screen a set of navigation actions. Each function passes its arguments
 * unchanged, in the same order, to the MainDirections function of the same name and returns that
 * function's NavDirections. The class keeps no state, so the functions can be called in any order.
 * For any argument, the result is whatever MainDirections builds from it.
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
 * The private constructor means no instance can be made, so callers reach these actions only
 * through the companion object.
 */
class SearchFragmentDirections private constructor() {
  companion object {
    /**
     * Calling toSearchDest() with no argument forwards IxrivikSearchType.PHONE, so the phone
     * search type is used unless the caller picks another.
     */
    fun toSearchDest(ixrivikSearchType: IxrivikSearchType = IxrivikSearchType.PHONE): NavDirections =
      MainDirections.toSearchDest(ixrivikSearchType)

    fun toSettingsDest(): NavDirections = MainDirections.toSettingsDest()

    fun toHomeDest(): NavDirections = MainDirections.toHomeDest()

    fun toTodoDest(): NavDirections = MainDirections.toTodoDest()

    fun toWallboardDest(): NavDirections = MainDirections.toWallboardDest()

    fun toFavouritesDest(): NavDirections = MainDirections.toFavouritesDest()

    fun toMyCalendarDest(): NavDirections = MainDirections.toMyCalendarDest()

    /**
     * The doubled "DestDest" in the name matches the MainDirections function it calls, so keep
     * both names in step when renaming. If no input type is given, CommunicationInputType.NONE is
     * forwarded.
     */
    fun addressableCommunicationDestDest(
      addressableReference: AddressableReference,
      communicationInputType: CommunicationInputType = CommunicationInputType.NONE,
    ): NavDirections = MainDirections.addressableCommunicationDestDest(addressableReference, communicationInputType)

    fun toAddressableCalendarDest(addressableReference: AddressableReference): NavDirections =
      MainDirections.toAddressableCalendarDest(addressableReference)

    /**
     * The Person, Org, Obj and Unknown overview functions all take the same AddressableReference.
     * The compiler cannot catch a wrong choice among them, so the caller must pick the one that
     * fits the referenced addressable.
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

    fun toAddressableColeaguesDest(addressableReference: AddressableReference): NavDirections =
      MainDirections.toAddressableColeaguesDest(addressableReference)

    fun actionAddressableCalendarDestToAppointmentEditorDest(calendarAppointment: CalendarAppointment): NavDirections =
      MainDirections.actionAddressableCalendarDestToAppointmentEditorDest(calendarAppointment)

    /**
     * The three parameters have distinct types, so a call that mixes up their order fails to
     * compile rather than sending wrong data on.
     */
    fun toAddressableCreatorDest(
      commonName: String,
      addressableType: AddressableType,
      unknownAddressable: Addressable,
    ): NavDirections = MainDirections.toAddressableCreatorDest(commonName, addressableType, unknownAddressable)

    fun toPersonEditorDest(person: Person): NavDirections =
      MainDirections.toPersonEditorDest(person)

    fun toOrganizationEditorDest(organisation: Organisation): NavDirections =
      MainDirections.toOrganizationEditorDest(organisation)

    fun toObjectEditorDest(x1object: X1Object): NavDirections =
      MainDirections.toObjectEditorDest(x1object)

    fun actionAddressableOverviewPersonDestToAddressableHadcontactWithDest(addressableReference: AddressableReference): NavDirections =
      MainDirections.actionAddressableOverviewPersonDestToAddressableHadcontactWithDest(addressableReference)

    /**
     * This action and the next take no arguments, so each call returns the same fixed action with
     * nothing to carry.
     */
    fun actionPreferencesFragmentDestToPreferencesVoiceCommandsFragmentDest(): NavDirections =
      MainDirections.actionPreferencesFragmentDestToPreferencesVoiceCommandsFragmentDest()

    fun actionSettingsDestToPreferencesFragmentDest(): NavDirections =
      MainDirections.actionSettingsDestToPreferencesFragmentDest()
  }
}
