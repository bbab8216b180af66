/*
 * The whole TelecomAddress is passed on rather than a plain number string.
 */
package com.ixrivik.android.interfaces

import com.ixrivik.restclient.model.TelecomAddress

/**
 * Receives the phone number a user picked from an addressable's telecom addresses.
 */
interface CallbackPhoneNumberSelected {
    fun onPhoneNumberSelected(phoneNumber: TelecomAddress)
}
