/*
 * Callback for reporting a failed attachment action with an ExternalAppOpener error code and a
 * message.
 */
package com.ixrivik.android.interfaces

import com.ixrivik.android.util.ExternalAppOpener

interface AttachmentCallback {
    fun onError(errorCode: ExternalAppOpener.ERROR_CODE_ATTACHMENT, msg: String)
}
