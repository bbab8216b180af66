/*
 * Gives a CommunicationStatusChangedListener that ignores status changes, for callers needing no
 * reaction.
 */
package com.ixrivik.android.recycler

import com.ixrivik.android.recycler.CommunicationContentAdapter.CommunicationStatusChangedListener

/**
 * An empty listener
 */
class EmptyCommunicationStatusListener : CommunicationStatusChangedListener {
    override fun onCommunicationStatusChanged() {}
}
