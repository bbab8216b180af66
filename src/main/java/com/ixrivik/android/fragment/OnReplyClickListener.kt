/*
 * Click listener that asks the fragment behind the reply listener to refresh its reply UI on every
 * click.
 */
package com.ixrivik.android.fragment

import android.view.View

internal class OnReplyClickListener(
    private val impl: AddressableCommunicationFragment.OnReplyListenerImpl,
    private val communicationOid: String?,
    private val communicationContent: String?
) : View.OnClickListener {
    override fun onClick(v: View?) {
        impl.fragment.invalidateReplyUi()
    }
}
