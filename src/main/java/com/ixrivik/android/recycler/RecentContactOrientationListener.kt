package com.ixrivik.android.recycler

import com.ixrivik.android.view.IxrivikMediaController

/**
 * Orientation listener for the media controller of a recent contact item;
 * the communication is always treated as incoming.
 */
class RecentContactOrientationListener internal constructor() : IxrivikMediaController.CommunicationOrientationListener {
    /**
     * Fixed to true, so the controller treats every item as incoming, whatever its direction.
     */
    override fun isCommunicationIncoming(): Boolean = true
}
