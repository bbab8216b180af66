/*
 * Defines the closed set of events sent through the app event stream, where each subclass carries
 * the one value that changed, such as a login status, strategy or contact.
 */
package com.ixrivik.android.util.publisher

import com.ixrivik.restclient.model.Addressable
import com.ixrivik.restclient.model.CallStrategy
import com.ixrivik.restclient.model.Contact

sealed class AppEvent {
    data class SipLoginEvent(val status: SipLoginStatus) : AppEvent()
    data class CallStrategyEvent(val newStrategy: CallStrategy) : AppEvent()
    data class SIPStarted(val strategy: CallStrategy) : AppEvent()
    data class ContactUpdated(val contact: Contact) : AppEvent()
    data class AddressableUpdated(val addressable: Addressable) : AppEvent()
}
