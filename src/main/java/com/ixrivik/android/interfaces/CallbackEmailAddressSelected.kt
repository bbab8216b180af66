/*
 * Callback that receives the one TelecomAddress chosen as the email address.
 */
package com.ixrivik.android.interfaces

import com.ixrivik.restclient.model.TelecomAddress

interface CallbackEmailAddressSelected {
    fun onEmailAddressSelected(emailAddress: TelecomAddress)
}
