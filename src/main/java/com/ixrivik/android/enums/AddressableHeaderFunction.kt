/*
 * Defines the actions offered in an addressable's header and what each one does, both when it is
 * enabled and when it is disabled. isAvailable gates a constant on its optional Feature and the
 * stored capability prefs. shouldBeDisabled checks the addressable itself. start navigates to the
 * matching screen and then logs analytics, while onDisabledAction shows an explanatory dialog
 * instead. Every constant shares the same Koin-injected helpers.
 */
package com.ixrivik.android.enums

import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.navigation.findNavController
import com.ixrivik.android.R
import com.ixrivik.android.fragment.BaseAddressableEditorFragment
import com.ixrivik.android.interfaces.IAddressableFunction
import com.ixrivik.android.navigation.StartAddressableOverviewHandler
import com.ixrivik.android.navigation.StartCalendarHandler
import com.ixrivik.android.preferences.CapabilityPrefs
import com.ixrivik.android.util.AddressableCapabilitiesUtil
import com.ixrivik.android.util.analytics.AnalyticsEvent
import com.ixrivik.android.util.analytics.AnalyticsLabel
import com.ixrivik.android.util.analytics.AnalyticsValue
import com.ixrivik.android.util.analytics.IxrivikAnalytics
import com.ixrivik.android.util.data.Me
import com.ixrivik.android.util.logging.ExceptionHandler
import com.ixrivik.restclient.model.Addressable
import com.ixrivik.restclient.model.AddressableReference
import com.ixrivik.restclient.model.Organisation
import com.ixrivik.restclient.model.Person
import com.ixrivik.restclient.model.X1Object
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/** [AddressableHeaderFunction] Defines the functions that can be performed on an addressable
 * from its header.
 */
enum class AddressableHeaderFunction(private val feature: Feature? = null) : IAddressableFunction, KoinComponent {
    COMMUNICATION(), // Communicate with the addressable in some way.
    CALENDAR(Feature.CALENDAR), // Show the addressable's calendar.
    CONTACT_INFO(), // Show the addressable's contact-info.
    EDIT_ADDRESSABLE(), // Edit the addressable.
    /**
     * UNDEFINED is never disabled and has no start behaviour; onDisabledAction reports it as
     * unexpected.
     */
    UNDEFINED();

    /**
     * These are resolved lazily through Koin on first access, not when the enum class is loaded.
     */
    val startAddressableOverviewHandler: StartAddressableOverviewHandler by inject()
    val startCalendarHandler: StartCalendarHandler by inject()
    val addressableCapabilitiesUtil: AddressableCapabilitiesUtil by inject()
    val ixrivikAnalytics: IxrivikAnalytics by inject()
    val me: Me by inject()

    /**
     * A null feature means the action is unrestricted, so only CALENDAR depends on the prefs. For
     * example, COMMUNICATION returns true whatever the prefs hold.
     */
    override fun isAvailable(capabilityPrefs: CapabilityPrefs): Boolean = feature?.isAvailable(capabilityPrefs) ?: true

    /**
     * This when has no else branch, so a new constant fails to compile until it is handled here.
     * CONTACT_INFO is disabled only for ADDRESS_LIST and UNKNOWN, so UNKNOWN_ADDRESSABLE stays
     * enabled.
     */
    override fun shouldBeDisabled(addressable: Addressable): Boolean = when(this) {
        COMMUNICATION -> false
        CALENDAR -> !addressable.isCalendarable
        CONTACT_INFO -> addressable.addressableType == AddressableType.ADDRESS_LIST || addressable.addressableType == AddressableType.UNKNOWN
        EDIT_ADDRESSABLE -> !BaseAddressableEditorFragment.isAddressableEditable(addressable)

        UNDEFINED -> false
    }

    /**
     * Every branch casts to AddressableReference, so callers must pass that type or a
     * ClassCastException is thrown. COMMUNICATION and UNDEFINED are reported because
     * shouldBeDisabled never returns true for them.
     */
    override fun onDisabledAction(addressable: Addressable, activity: FragmentActivity) = when(this) {
        COMMUNICATION -> {
            ExceptionHandler().logAndReport("Disabled addressableHeaderButton errorMessage: shouldn't be implemented yet!")
            addressableCapabilitiesUtil.showNotAvailableDialog(addressable as AddressableReference, activity)
        }
        CONTACT_INFO -> addressableCapabilitiesUtil.showNotAvailableDialog(addressable as AddressableReference, activity)
        CALENDAR -> addressableCapabilitiesUtil.showNotCalendarableDialog(addressable as AddressableReference, activity)
        EDIT_ADDRESSABLE -> addressableCapabilitiesUtil.showNotAvailableDialog(addressable as AddressableReference, activity)

        UNDEFINED -> {
            ExceptionHandler().logAndReport("Disabled addressableHeaderButton errorMessage: shouldn't be implemented yet!")
            addressableCapabilitiesUtil.showNotAvailableDialog(addressable as AddressableReference, activity)
        }
    }

    /**
     * Each branch navigates first and logs the toolbar event afterwards. UNDEFINED falls into the
     * empty else branch, so it neither navigates nor logs.
     */
    fun start(addressable: Addressable, activity: FragmentActivity) = when(this) {
        COMMUNICATION -> {
            // The addressable itself travels in the bundle, so bundleOf must accept its runtime
            // type as Serializable or Parcelable.
            val bundle = bundleOf("communicationInputType" to CommunicationInputType.NONE, "addressableReference" to addressable)
            // The activity must host a NavController in activity_left_fragment_container, or
            // findNavController throws.
            activity.findNavController(R.id.activity_left_fragment_container).navigate(R.id.addressable_communication_dest_dest, bundle)

            ixrivikAnalytics.logEvent(AnalyticsEvent.TOOLBAR_ICON_SELECTED, AnalyticsLabel.TEXT, AnalyticsValue.COMMUNICATION)
        }

        CALENDAR -> {
            // CALENDAR and CONTACT_INFO cast to AddressableReference, just as onDisabledAction
            // does.
            startCalendarHandler.openCalendarScreen(addressable as AddressableReference, activity)

            ixrivikAnalytics.logEvent(AnalyticsEvent.TOOLBAR_ICON_SELECTED, AnalyticsLabel.TEXT, AnalyticsValue.CALENDAR)
        }

        CONTACT_INFO -> {
            startAddressableOverviewHandler.openAddressableOverviewIfPossible(addressable as AddressableReference, activity)

            ixrivikAnalytics.logEvent(AnalyticsEvent.TOOLBAR_ICON_SELECTED, AnalyticsLabel.TEXT, AnalyticsValue.CONTACT)
        }

        EDIT_ADDRESSABLE -> {
            // The EDIT event is logged even when startEditAddressableScreen matches no editor.
            startEditAddressableScreen(addressable, activity)

            ixrivikAnalytics.logEvent(AnalyticsEvent.TOOLBAR_ICON_SELECTED, AnalyticsLabel.TEXT, AnalyticsValue.EDIT)
        }

        else -> { }
    }

    /**
     * The addressable type selects both the destination and the bundle key, and the cast matches
     * that type; for example, PERSON sends a Person under "person". UNKNOWN_ADDRESSABLE,
     * ADDRESS_LIST and UNKNOWN navigate nowhere.
     */
    private fun startEditAddressableScreen(addressable: Addressable, activity: FragmentActivity) = when (addressable.addressableType) {
        AddressableType.PERSON -> activity.findNavController(R.id.activity_left_fragment_container).navigate(R.id.to_person_editor_dest, bundleOf("person" to addressable as Person))

        AddressableType.ORGANISATION -> activity.findNavController(R.id.activity_left_fragment_container).navigate(R.id.to_organization_editor_dest, bundleOf("organisation" to addressable as Organisation))

        AddressableType.OBJECT -> activity.findNavController(R.id.activity_left_fragment_container).navigate(R.id.to_object_editor_dest, bundleOf("x1object" to addressable as X1Object))

        else -> { }
    }
}
