/*
 * Runnable that, when run, pushes the observed list into the fragment's adapter, and does nothing
 * if no adapter exists.
 */
package com.ixrivik.android.fragment

internal class UpdateCommunicationListRunnable(
    private val items: List<*>,
    private val observer: CommunicationListObserver<*>
) :
    Runnable {

    override fun run() {
        observer.fragment.communicationAdapter?.updateData(items as List<com.ixrivik.restclient.model.Communication>)
    }
}
