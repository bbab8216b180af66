/*
 * On the UI thread, passes the fragment's current user status to the MainActivity calendar bar,
 * and skips this when there is no bar.
 */
package com.ixrivik.android.fragment

import com.ixrivik.android.activity.MainActivity

class StatusChangedUiRunnable(
    private val subscriber: SetStatusCompletable
) : Runnable {

    override fun run() {
        val theMainActivity = subscriber.fragment.requireActivity() as MainActivity
        val theCalenderBar = theMainActivity.calendarBar
        theCalenderBar?.onUserStatusChanged(subscriber.fragment.me.status)
    }
}
