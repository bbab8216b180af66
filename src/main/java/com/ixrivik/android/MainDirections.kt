/*
 * Builds typed navigation requests for the app's navigation graph: each factory in the companion
 * object pairs an action ID from R.id with the arguments that destination expects. Actions without
 * arguments use ActionOnlyNavDirections, and the rest return a private data class that implements
 * NavDirections, so callers only ever see the interface. Each such class packs its constructor
 * values into a new Bundle whenever arguments is read, choosing putParcelable or putSerializable
 * by the declared argument type. The string keys used here must match the names the destinations
 * read back. A required argument whose type is neither Parcelable nor Serializable throws when the
 * bundle is built.
 */
package com.ixrivik.android

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.ixrivik.android.enums.AddressableType
import com.ixrivik.android.enums.CommunicationInputType
import com.ixrivik.android.enums.IxrivikSearchType
import com.ixrivik.android.model.CalendarAppointment
import com.ixrivik.restclient.model.Addressable
import com.ixrivik.restclient.model.AddressableReference
import com.ixrivik.restclient.model.Organisation
import com.ixrivik.restclient.model.Person
import com.ixrivik.restclient.model.X1Object
import java.io.Serializable

/**
 * The private constructor means MainDirections is never instantiated; it only groups the companion
 * factories and the nested direction classes.
 */
class MainDirections private constructor() {
  /**
   * Directions to the search destination. Because ixrivikSearchType defaults to PHONE, this class
   * always places a value in the bundle when the type is Parcelable or Serializable.
   */
  private data class ToSearchDest(
     val ixrivikSearchType: IxrivikSearchType = IxrivikSearchType.PHONE
  ) : NavDirections {
    /**
     * Fixed for the class, so two instances that differ only in argument values still trigger the
     * same action.
     */
    override val actionId: Int = R.id.to_search_dest

    override val arguments: Bundle
      get() {
        // A new Bundle is built on every read of arguments, so changes a caller makes to a
        // returned bundle do not carry into later reads.
        val result = Bundle()
        // The checks run on the declared class, not the runtime value, so the same branch is taken
        // for every instance. If the type is neither Parcelable nor Serializable, no key is
        // written and no error is raised. The receiving side then has no "ixrivikSearchType" entry.
        if (Parcelable::class.java.isAssignableFrom(IxrivikSearchType::class.java)) {
          // For a non-null value, this cast cannot fail once the class check above has passed,
          // because the property's static type is the class that was checked.
          result.putParcelable("ixrivikSearchType", this.ixrivikSearchType as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(IxrivikSearchType::class.java)) {
          result.putSerializable("ixrivikSearchType", this.ixrivikSearchType as Serializable)
        }
        return result
      }
  }

  /**
   * Carries one required and one defaulted argument. The default NONE matches the companion
   * factory, so addressableCommunicationDestDest(ref) yields a bundle with addressableReference
   * set to ref and communicationInputType set to NONE, provided both types pass the checks below.
   */
  private data class AddressableCommunicationDestDest(
     val addressableReference: AddressableReference,
     val communicationInputType: CommunicationInputType = CommunicationInputType.NONE
  ) : NavDirections {
    override val actionId: Int = R.id.addressable_communication_dest_dest

    override val arguments: Bundle
      get() {
        val result = Bundle()
        // Parcelable is tested first, so a type that implements both interfaces is stored with
        // putParcelable and must be read back the same way.
        if (Parcelable::class.java.isAssignableFrom(AddressableReference::class.java)) {
          result.putParcelable("addressableReference", this.addressableReference as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(AddressableReference::class.java)) {
          result.putSerializable("addressableReference", this.addressableReference as Serializable)
        } else {
          // Thrown from the getter, not the constructor, so the failure appears only when
          // navigation reads arguments. Because this check runs first, communicationInputType is
          // then never written.
          throw UnsupportedOperationException(AddressableReference::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        // Unlike the required reference above, this defaulted argument has no else branch, so an
        // unsupported type is skipped silently, as in ToSearchDest. A Kotlin enum class is
        // Serializable through java.lang.Enum, so it takes the second branch unless it also
        // implements Parcelable.
        if (Parcelable::class.java.isAssignableFrom(CommunicationInputType::class.java)) {
          result.putParcelable("communicationInputType", this.communicationInputType as
              Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(CommunicationInputType::class.java)) {
          result.putSerializable("communicationInputType", this.communicationInputType as
              Serializable)
        }
        return result
      }
  }

  /**
   * Same single-argument pattern as several classes that follow. The reference is stored under the
   * key "addressableReference", which many destinations share, so each receiving screen must read
   * it with that exact name.
   */
  private data class ToAddressableCalendarDest(
     val addressableReference: AddressableReference
  ) : NavDirections {
    override val actionId: Int = R.id.to_addressable_calendar_dest

    override val arguments: Bundle
      get() {
        val result = Bundle()
        if (Parcelable::class.java.isAssignableFrom(AddressableReference::class.java)) {
          result.putParcelable("addressableReference", this.addressableReference as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(AddressableReference::class.java)) {
          result.putSerializable("addressableReference", this.addressableReference as
              Serializable)
        } else {
          throw UnsupportedOperationException(AddressableReference::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
      }
  }

  /**
   * Differs from the Org, Obj and Unknown overview directions only in actionId. Which one a caller
   * picks decides the target screen, since the bundle is built the same way in each.
   */
  private data class ToAddressableOverviewPersonDest(
     val addressableReference: AddressableReference
  ) : NavDirections {
    override val actionId: Int = R.id.to_addressable_overview_person_dest

    override val arguments: Bundle
      get() {
        val result = Bundle()
        if (Parcelable::class.java.isAssignableFrom(AddressableReference::class.java)) {
          result.putParcelable("addressableReference", this.addressableReference as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(AddressableReference::class.java)) {
          result.putSerializable("addressableReference", this.addressableReference as
              Serializable)
        } else {
          throw UnsupportedOperationException(AddressableReference::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
      }
  }

  private data class ToAddressableOverviewOrgDest(
     val addressableReference: AddressableReference
  ) : NavDirections {
    override val actionId: Int = R.id.to_addressable_overview_org_dest

    override val arguments: Bundle
      get() {
        val result = Bundle()
        if (Parcelable::class.java.isAssignableFrom(AddressableReference::class.java)) {
          result.putParcelable("addressableReference", this.addressableReference as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(AddressableReference::class.java)) {
          result.putSerializable("addressableReference", this.addressableReference as
              Serializable)
        } else {
          throw UnsupportedOperationException(AddressableReference::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
      }
  }

  /**
   * As with the person and org variants, the object overview gets nothing but the reference, so
   * anything else it shows must come from that reference.
   */
  private data class ToAddressableOverviewObjDest(
     val addressableReference: AddressableReference
  ) : NavDirections {
    override val actionId: Int = R.id.to_addressable_overview_obj_dest

    override val arguments: Bundle
      get() {
        val result = Bundle()
        if (Parcelable::class.java.isAssignableFrom(AddressableReference::class.java)) {
          result.putParcelable("addressableReference", this.addressableReference as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(AddressableReference::class.java)) {
          result.putSerializable("addressableReference", this.addressableReference as
              Serializable)
        } else {
          throw UnsupportedOperationException(AddressableReference::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
      }
  }

  private data class ToAddressableOverviewUnknownDest(
     val addressableReference: AddressableReference
  ) : NavDirections {
    override val actionId: Int = R.id.to_addressable_overview_unknown_dest

    override val arguments: Bundle
      get() {
        val result = Bundle()
        if (Parcelable::class.java.isAssignableFrom(AddressableReference::class.java)) {
          result.putParcelable("addressableReference", this.addressableReference as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(AddressableReference::class.java)) {
          result.putSerializable("addressableReference", this.addressableReference as
              Serializable)
        } else {
          throw UnsupportedOperationException(AddressableReference::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
      }
  }

  /**
   * The bundle layout is identical to the other reference-only directions; only the action ID
   * sends it to a different destination.
   */
  private data class ToAddressableVideoCallDest(
     val addressableReference: AddressableReference
  ) : NavDirections {
    override val actionId: Int = R.id.to_addressable_video_call_dest

    override val arguments: Bundle
      get() {
        val result = Bundle()
        if (Parcelable::class.java.isAssignableFrom(AddressableReference::class.java)) {
          result.putParcelable("addressableReference", this.addressableReference as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(AddressableReference::class.java)) {
          result.putSerializable("addressableReference", this.addressableReference as
              Serializable)
        } else {
          throw UnsupportedOperationException(AddressableReference::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
      }
  }

  /**
   * As with the other reference-only classes, an AddressableReference that is neither Parcelable
   * nor Serializable throws UnsupportedOperationException on the first read of arguments.
   */
  private data class ToAddressableColeaguesDest(
     val addressableReference: AddressableReference
  ) : NavDirections {
    override val actionId: Int = R.id.to_addressable_coleagues_dest

    override val arguments: Bundle
      get() {
        val result = Bundle()
        if (Parcelable::class.java.isAssignableFrom(AddressableReference::class.java)) {
          result.putParcelable("addressableReference", this.addressableReference as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(AddressableReference::class.java)) {
          result.putSerializable("addressableReference", this.addressableReference as
              Serializable)
        } else {
          throw UnsupportedOperationException(AddressableReference::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
      }
  }

  /**
   * Passes the whole CalendarAppointment under the key "calendarAppointment". Being a data class,
   * two such directions compare equal whenever the appointments' own equals says so.
   */
  private data class ActionAddressableCalendarDestToAppointmentEditorDest(
     val calendarAppointment: CalendarAppointment
  ) : NavDirections {
    override val actionId: Int = R.id.action_addressable_calendar_dest_to_appointment_editor_dest

    override val arguments: Bundle
      get() {
        val result = Bundle()
        if (Parcelable::class.java.isAssignableFrom(CalendarAppointment::class.java)) {
          result.putParcelable("calendarAppointment", this.calendarAppointment as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(CalendarAppointment::class.java)) {
          result.putSerializable("calendarAppointment", this.calendarAppointment as Serializable)
        } else {
          throw UnsupportedOperationException(CalendarAppointment::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
      }
  }

  /**
   * The only direction with three arguments. All are required, and they are written in declaration
   * order, so a failure on addressableType stops the getter before unknownAddressable is stored.
   */
  private data class ToAddressableCreatorDest(
     val commonName: String,
     val addressableType: AddressableType,
     val unknownAddressable: Addressable
  ) : NavDirections {
    override val actionId: Int = R.id.to_addressable_creator_dest

    override val arguments: Bundle
      get() {
        val result = Bundle()
        // A String goes straight in with putString, so this argument never takes the Parcelable or
        // Serializable branches and never throws.
        result.putString("commonName", this.commonName)
        if (Parcelable::class.java.isAssignableFrom(AddressableType::class.java)) {
          result.putParcelable("addressableType", this.addressableType as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(AddressableType::class.java)) {
          result.putSerializable("addressableType", this.addressableType as Serializable)
        } else {
          throw UnsupportedOperationException(AddressableType::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        // The key is "unknownAddressable", taken from the property name rather than from the type
        // Addressable; the receiving side must use this key.
        if (Parcelable::class.java.isAssignableFrom(Addressable::class.java)) {
          result.putParcelable("unknownAddressable", this.unknownAddressable as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(Addressable::class.java)) {
          result.putSerializable("unknownAddressable", this.unknownAddressable as Serializable)
        } else {
          throw UnsupportedOperationException(Addressable::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
      }
  }

  /**
   * Each editor direction carries one model object under a key equal to its property name:
   * "person" here, and "organisation" and "x1object" in the next two.
   */
  private data class ToPersonEditorDest(
     val person: Person
  ) : NavDirections {
    override val actionId: Int = R.id.to_person_editor_dest

    override val arguments: Bundle
      get() {
        val result = Bundle()
        if (Parcelable::class.java.isAssignableFrom(Person::class.java)) {
          result.putParcelable("person", this.person as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(Person::class.java)) {
          result.putSerializable("person", this.person as Serializable)
        } else {
          throw UnsupportedOperationException(Person::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
      }
  }

  private data class ToOrganizationEditorDest(
     val organisation: Organisation
  ) : NavDirections {
    override val actionId: Int = R.id.to_organization_editor_dest

    override val arguments: Bundle
      get() {
        val result = Bundle()
        if (Parcelable::class.java.isAssignableFrom(Organisation::class.java)) {
          result.putParcelable("organisation", this.organisation as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(Organisation::class.java)) {
          result.putSerializable("organisation", this.organisation as Serializable)
        } else {
          throw UnsupportedOperationException(Organisation::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
      }
  }

  private data class ToObjectEditorDest(
     val x1object: X1Object
  ) : NavDirections {
    override val actionId: Int = R.id.to_object_editor_dest

    override val arguments: Bundle
      get() {
        val result = Bundle()
        if (Parcelable::class.java.isAssignableFrom(X1Object::class.java)) {
          result.putParcelable("x1object", this.x1object as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(X1Object::class.java)) {
          result.putSerializable("x1object", this.x1object as Serializable)
        } else {
          throw UnsupportedOperationException(X1Object::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
      }
  }

  /**
   * Reuses the "addressableReference" key, so the target can read its argument exactly as the
   * overview and calendar destinations do.
   */
  private data class ActionAddressableOverviewPersonDestToAddressableHadcontactWithDest(
     val addressableReference: AddressableReference
  ) : NavDirections {
    override val actionId: Int =
        R.id.action_addressable_overview_person_dest_to_addressable_hadcontact_with_dest

    override val arguments: Bundle
      get() {
        val result = Bundle()
        if (Parcelable::class.java.isAssignableFrom(AddressableReference::class.java)) {
          result.putParcelable("addressableReference", this.addressableReference as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(AddressableReference::class.java)) {
          result.putSerializable("addressableReference", this.addressableReference as
              Serializable)
        } else {
          throw UnsupportedOperationException(AddressableReference::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
      }
  }

  /**
   * The factories are the only way to obtain the private direction classes. Each returns
   * NavDirections, so callers pass the result straight to navigation without naming the concrete
   * type.
   */
  companion object {
    /**
     * ActionOnlyNavDirections carries just the action ID with an empty arguments bundle, so
     * destinations reached this way get no arguments from this class.
     */
    fun toSettingsDest(): NavDirections = ActionOnlyNavDirections(R.id.to_settings_dest)

    fun toHomeDest(): NavDirections = ActionOnlyNavDirections(R.id.to_home_dest)

    fun toTodoDest(): NavDirections = ActionOnlyNavDirections(R.id.to_todo_dest)

    fun toWallboardDest(): NavDirections = ActionOnlyNavDirections(R.id.to_wallboard_dest)

    fun toFavouritesDest(): NavDirections = ActionOnlyNavDirections(R.id.to_favourites_dest)

    fun toMyCalendarDest(): NavDirections = ActionOnlyNavDirections(R.id.to_my_calendar_dest)

    /**
     * The default PHONE repeats the data class default, so toSearchDest() and
     * toSearchDest(IxrivikSearchType.PHONE) build equal ToSearchDest instances with the same
     * bundle contents.
     */
    fun toSearchDest(ixrivikSearchType: IxrivikSearchType = IxrivikSearchType.PHONE): NavDirections =
        ToSearchDest(ixrivikSearchType)

    /**
     * Only the second parameter has a default. Omitting it relies on the NONE default here, not on
     * the data class default, though both give the same value.
     */
    fun addressableCommunicationDestDest(addressableReference: AddressableReference,
        communicationInputType: CommunicationInputType = CommunicationInputType.NONE):
        NavDirections = AddressableCommunicationDestDest(addressableReference,
        communicationInputType)

    fun toAddressableCalendarDest(addressableReference: AddressableReference): NavDirections =
        ToAddressableCalendarDest(addressableReference)

    fun toAddressableOverviewPersonDest(addressableReference: AddressableReference): NavDirections =
        ToAddressableOverviewPersonDest(addressableReference)

    fun toAddressableOverviewOrgDest(addressableReference: AddressableReference): NavDirections =
        ToAddressableOverviewOrgDest(addressableReference)

    fun toAddressableOverviewObjDest(addressableReference: AddressableReference): NavDirections =
        ToAddressableOverviewObjDest(addressableReference)

    fun toAddressableOverviewUnknownDest(addressableReference: AddressableReference):
        NavDirections = ToAddressableOverviewUnknownDest(addressableReference)

    fun toAddressableVideoCallDest(addressableReference: AddressableReference): NavDirections =
        ToAddressableVideoCallDest(addressableReference)

    fun toAddressableColeaguesDest(addressableReference: AddressableReference): NavDirections =
        ToAddressableColeaguesDest(addressableReference)

    fun actionAddressableCalendarDestToAppointmentEditorDest(calendarAppointment: CalendarAppointment):
        NavDirections = ActionAddressableCalendarDestToAppointmentEditorDest(calendarAppointment)

    /**
     * No defaults here, so callers must supply all three values. The parameter order matches the
     * constructor, so they pass straight through unchanged.
     */
    fun toAddressableCreatorDest(
      commonName: String,
      addressableType: AddressableType,
      unknownAddressable: Addressable
    ): NavDirections = ToAddressableCreatorDest(commonName, addressableType, unknownAddressable)

    fun toPersonEditorDest(person: Person): NavDirections = ToPersonEditorDest(person)

    fun toOrganizationEditorDest(organisation: Organisation): NavDirections =
        ToOrganizationEditorDest(organisation)

    fun toObjectEditorDest(x1object: X1Object): NavDirections = ToObjectEditorDest(x1object)

    fun actionAddressableOverviewPersonDestToAddressableHadcontactWithDest(addressableReference:
        AddressableReference): NavDirections =
        ActionAddressableOverviewPersonDestToAddressableHadcontactWithDest(addressableReference)

    /**
     * Like the first six factories, this one and the next add no arguments; only the action ID
     * differs.
     */
    fun actionPreferencesFragmentDestToPreferencesVoiceCommandsFragmentDest(): NavDirections =
        ActionOnlyNavDirections(R.id.action_preferences_fragment_dest_to_preferences_voice_commands_fragment_dest)

    fun actionSettingsDestToPreferencesFragmentDest(): NavDirections =
        ActionOnlyNavDirections(R.id.action_settings_dest_to_preferences_fragment_dest)
  }
}
