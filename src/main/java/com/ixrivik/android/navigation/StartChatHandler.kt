/*
 * Checks whether an addressable can chat and, if so, opens the shared communication screen in chat
 * mode. A chattable addressable starts a server lookup of its chat session, and both callbacks run
 * on the main thread. A loaded session leads to openChatScreen. A null session or one of three
 * known server error messages leads to the not-chattable dialog, and any other error goes to the
 * MessageListener. Each callback first checks that the activity is neither destroyed nor finishing
 * before showing a dialog or navigating.
 */
package com.ixrivik.android.navigation

import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.navigation.findNavController
import com.ixrivik.android.R
import com.ixrivik.android.enums.CommunicationInputType
import com.ixrivik.android.interfaces.MessageListener
import com.ixrivik.android.server.model.asRetrofitException
import com.ixrivik.android.server.service.ChatApiService
import com.ixrivik.android.util.AddressableCapabilitiesUtil
import com.ixrivik.restclient.model.AddressableReference
import com.ixrivik.restclient.model.XCCChatSession
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Checks that an addressable can chat and, if so, opens the chat screen on the activity_left_fragment_container
 * nav host. Work runs through Koin-injected services.
 */
class StartChatHandler : KoinComponent {

    val addressableCapabilitiesUtil: AddressableCapabilitiesUtil by inject()
    val chatApiService: ChatApiService by inject()
    /**
     * Collects the chat-session subscriptions started by openChatScreenIfChattable.
     */
    protected val compositeDisposable = CompositeDisposable()

    fun openChatScreenIfChattable(addressableForChatSession: AddressableReference, activity: FragmentActivity, messageListener: MessageListener) {
        if (addressableForChatSession.isChattable()) {
            // The lookup is keyed by the addressable's oid, and observeOn moves both result and
            // error callbacks onto the main thread, where dialogs and navigation have to run.
            compositeDisposable.add(chatApiService.getChatSession(addressableForChatSession.getOid()).observeOn(AndroidSchedulers.mainThread()).subscribe({ xccChatSession ->
                if (!activity.isDestroyed && !activity.isFinishing) {
                    onAddressableChatSessionLoaded(addressableForChatSession, xccChatSession, activity)
                }
            }, { throwable ->
                if (!activity.isDestroyed && !activity.isFinishing) {
                    val retrofitException = throwable.asRetrofitException()
                    // A payload without a message becomes an empty string, which matches none of
                    // the checks below and so ends in the generic error dialog.
                    val message = retrofitException!!.errorPayload?.message
                            ?: ""
                    // These server messages mean no user profile, phone line or chat session
                    // exists for the addressable, so they are shown as not chattable rather than
                    // as a failure.
                    if (message.contains("Internal server error: Cannot find userprofile for") || message.contains("Internal server error: Cannot find phone line for") || message.contains("Internal server error: Cannot find chatsession")) {
                        addressableCapabilitiesUtil.showNotChattableDialog(addressableForChatSession, activity)
                    } else {
                        messageListener.showRetrofitErrorDialog(retrofitException)
                    }
                }
            }))
        } else {
            addressableCapabilitiesUtil.showNotChattableDialog(addressableForChatSession, activity)
        }
    }

    private fun onAddressableChatSessionLoaded(addressableReference: AddressableReference, xccChatSession: XCCChatSession?, activity: FragmentActivity) {
        // A null session from the server is handled the same way as an addressable that is not
        // chattable.
        if (xccChatSession == null) {
            addressableCapabilitiesUtil.showNotChattableDialog(addressableReference, activity)
        } else {
            openChatScreen(addressableReference, activity)
        }
    }

    /**
     * @param shouldActivateInputDirectly: If true the input (keyboard) will be activated immediately.
     * @param activity: If activity is null, no screen changes will be made.
     */
    @JvmOverloads
    fun openChatScreen(addressableReference: AddressableReference, activity: FragmentActivity?, shouldActivateInputDirectly: Boolean = false) {
        // The input type carries the open-input-directly flag, so the communication screen can
        // open in chat mode with or without the keyboard raised.
        val args = bundleOf(
                "communicationInputType" to CommunicationInputType.CHAT.setOpenInputDirectly(shouldActivateInputDirectly),
                "addressableReference" to addressableReference
        )
        // With a null activity the safe calls skip navigation entirely. popBackStack runs first so
        // the communication screen replaces the current top destination instead of stacking above
        // it.
        activity?.findNavController(R.id.activity_left_fragment_container)?.apply {
            popBackStack()
            navigate(R.id.addressable_communication_dest_dest, args)
        }
    }
}
