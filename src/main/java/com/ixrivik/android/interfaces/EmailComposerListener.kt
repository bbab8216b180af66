/*
 * Asks the implementer to open an email composer dialog for an addressable and subject, passing
 * listeners for messages and the final outcome.
 */
package com.ixrivik.android.interfaces

import com.ixrivik.restclient.model.Addressable

interface EmailComposerListener {
    fun showDialogEmailComposer(addressable: Addressable, subject: String, messageListener: MessageListener, emailComposerCallback: EmailComposerCallback)
}
