/*
 * Handles confirmation of the conference dialog by transferring the given session to the
 * SIPManager's conference call handler.
 */
package com.ixrivik.android.activity

import com.ixrivik.android.fragment.dialogs.DialogOkCancel
import com.ixrivik.android.sip.SIPManager
import com.ixrivik.android.sip.SIPSession

internal class ConferenceOkClickListener(
    private val call: SIPSession,
    private val sipManager: SIPManager
) : DialogOkCancel.DialogOkClickListener {
    override fun onDialogOkClick() {
        val callsToTransfer = mutableListOf<SIPSession>()
        callsToTransfer.add(call)
        // When no conference handler is set, the OK click does nothing at all.
        sipManager.ixrivikConferenceCallHandler?.let {
            sipManager.transfer(call, it)
        }
    }
}
