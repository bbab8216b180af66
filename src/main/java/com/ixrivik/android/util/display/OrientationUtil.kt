/*
 * Screen helpers for an activity: one detects a tablet or Chromebook, the other fixes the
 * orientation to portrait.
 */
package com.ixrivik.android.util.display

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration

class OrientationUtil {

    /**
     * A Chromebook runs Android apps with the ARC feature; a tablet has a large or larger screen.
     */
    fun IsTabletOrChromebook(activity: Activity): Boolean {
        val isChromebook = activity.packageManager.hasSystemFeature("org.chromium.arc.device_management")
        // The mask keeps only the size bits of screenLayout, so LARGE and XLARGE pass the >= test
        // while SMALL and NORMAL do not.
        val screenSize = activity.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        return isChromebook || screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE
    }

    fun lockScreenOrientationToPortrait(activity: Activity) {
        // Applies to this activity at once; an activity shown in landscape may be recreated.
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
}
