package com.ixrivik.android.recycler

import com.ixrivik.android.view.IxrivikMediaController

/**
 * Media player callback for the media controller of a recent contact item. No-op.
 */
class RecentContactMediaPlayerCallback internal constructor() : IxrivikMediaController.IxrivikMediaPlayerCallback {
    /**
     * Both callbacks are deliberate no-ops; playback events have no effect on the item.
     */
    override fun onPlayed() = Unit
    override fun onPlayPauseClicked() = Unit
}
