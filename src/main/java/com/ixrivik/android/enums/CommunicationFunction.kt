/*
 * Maps each communication channel to its CommunicationType and Feature gate, and handles that
 * channel's button for one addressable. isAvailable checks the feature gate, shouldBeDisabled
 * checks what the addressable supports, onDisabledAction explains why a disabled button cannot be
 * used, and start opens the channel. Collaborators come from Koin and are resolved only when a
 * member first uses them. UNDEFINED has no type or feature, so it is always available and never
 * disabled, and starting it does nothing.
 */
package com.ixrivik.android.enums

import androidx.fragment.app.FragmentActivity
import com.ixrivik.android.R
import com.ixrivik.android.fragment.dialogs.DialogFullScreenEmailComposer
import com.ixrivik.android.interfaces.IAddressableFunction
import com.ixrivik.android.interfaces.MessageListener
import com.ixrivik.android.navigation.StartCallHandler
import com.ixrivik.android.navigation.StartChatHandler
import com.ixrivik.android.navigation.StartSmsHandler
import com.ixrivik.android.preferences.CapabilityPrefs
import com.ixrivik.android.util.AddressableCapabilitiesUtil
import com.ixrivik.android.util.data.Me
import com.ixrivik.android.util.logging.ExceptionHandler
import com.ixrivik.android.view.snackbar.Snackbar
import com.ixrivik.restclient.model.Addressable
import com.ixrivik.restclient.model.AddressableReference
import com.ixrivik.restclient.model.Communication.CommunicationType
import com.ixrivik.restclient.model.Organisation
import com.ixrivik.restclient.model.Person
import com.ixrivik.restclient.model.TelecomAddress
import com.ixrivik.restclient.model.UnknownAddressable
import com.ixrivik.restclient.model.X1Object
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Describes a functionality related to communication with an Addressable object.
 */
enum class CommunicationFunction(val communicationType: CommunicationType? = null, private val feature: Feature? = null) :
        IAddressableFunction, KoinComponent {

    CALL(CommunicationType.CALL_LOG, Feature.CALL),
    CHAT(CommunicationType.CHAT, Feature.CHAT),
    SMS(CommunicationType.SMS, Feature.SMS),
    EMAIL(CommunicationType.EMAIL, Feature.EMAIL),
    UNDEFINED();

    /**
     * Koin's inject delegates are lazy, and enum entries are singletons, so each entry resolves
     * each field once, on first access.
     */
    val addressableCapabilitiesUtil: AddressableCapabilitiesUtil by inject()
    val me: Me by inject()
    val startCallHandler: StartCallHandler by inject()
    val startChatHandler: StartChatHandler by inject()
    val startSmsHandler: StartSmsHandler by inject()

    /**
     * Entries without a Feature (only UNDEFINED) count as available. Otherwise Feature.isAvailable
     * needs its isTurnedOn flag and, when the feature has a capability key, that key enabled in
     * capabilityPrefs.
     */
    override fun isAvailable(capabilityPrefs: CapabilityPrefs): Boolean {
        return feature?.isAvailable(capabilityPrefs) ?: true
    }

    /**
     * True means the button should appear disabled. CHAT and SMS are also disabled for the user's
     * own addressable. That check casts to AddressableReference, but only after the capability
     * test passes, because && short-circuits.
     */
    override fun shouldBeDisabled(addressable: Addressable): Boolean {
        return when (this) {
            CALL -> !addressable.isCallable()
            CHAT -> !(isChattable(addressable) && !me.isMe(addressable as AddressableReference))
            SMS -> !(addressable.isSmsable() && !me.isMe(addressable as AddressableReference))
            EMAIL -> !addressable.isEmailable()
            else -> false
        }
    }

    /**
     * Every branch casts to AddressableReference. EMAIL and UNDEFINED have no dedicated dialog
     * here, so the call is logged and reported through ExceptionHandler and the generic
     * not-available dialog is shown.
     */
    override fun onDisabledAction(addressable: Addressable, activity: FragmentActivity) {
        when (this) {
            CALL -> addressableCapabilitiesUtil.showNotCallableDialog(addressable as AddressableReference, activity)
            CHAT -> addressableCapabilitiesUtil.showNotChattableDialog(addressable as AddressableReference, activity)
            SMS -> addressableCapabilitiesUtil.showNotSmsableDialog(addressable as AddressableReference, activity)
            EMAIL, UNDEFINED -> {
                val errorMessage = "Disabled addressableHeaderButton errorMessage: shouldn't be implemented yet!"
                ExceptionHandler().logAndReport(errorMessage)
                addressableCapabilitiesUtil.showNotAvailableDialog(addressable as AddressableReference, activity)
            }
        }
    }

    companion object {
        /**
         * Used by shouldBeDisabled for CHAT. It only delegates to the addressable's own
         * isChattable.
         */
        fun isChattable(fullAddressable: Addressable): Boolean {
            return fullAddressable.isChattable()
        }
    }

    /**
     * shouldOpenInputDirectly is read only by CHAT and SMS. messageListener is used by CALL and by
     * the EMAIL snackbar.
     */
    fun start(addressable: Addressable,
              activity: FragmentActivity,
              messageListener: MessageListener,
              shouldOpenInputDirectly: Boolean) {
        when (this) {
            CALL -> startCallHandler.execute(addressable as AddressableReference, activity, messageListener)
            CHAT -> startChatHandler.openChatScreen(addressable as AddressableReference, activity, shouldOpenInputDirectly)
            SMS -> startSmsHandler.openSmsScreen(addressable as AddressableReference, activity, shouldOpenInputDirectly)
            EMAIL -> {
                // A Person uses its person-specific address list. Any other Addressable subtype
                // yields an empty list, which leads to the snackbar below.
                val emailAddresses: List<TelecomAddress> = when (addressable) {
                    is Person -> addressable.getPersonEmailAddresses()
                    is Organisation -> addressable.getEmailAddresses()
                    is X1Object -> addressable.getEmailAddresses()
                    is UnknownAddressable -> addressable.getEmailAddresses()
                    else -> emptyList()
                }

                // Only the first address is passed to the composer. For example, with two
                // addresses, emailAddresses[0].address is the one passed.
                if (emailAddresses.size > 0) {
                    DialogFullScreenEmailComposer.newInstance(activity, emailAddresses[0].address, null)
                } else {
                    // With no address found, a snackbar tells the user instead of opening the
                    // composer.
                    Snackbar().make(activity, messageListener, R.string.no_email_addresses_found, -1).show()
                }
            }
            UNDEFINED -> {}
        }
    }

}
