/*
 * Offers the inbox screen's navigation actions by forwarding each of its five calls to
 * TabletRightNavigationDirections, so they yield the same NavDirections that class builds. The
 * private constructor leaves only the companion functions usable.
 */
package com.ixrivik.android.fragment

import androidx.navigation.NavDirections
import com.ixrivik.android.TabletRightNavigationDirections

class InboxFragmentDirections private constructor() {
    companion object {
        fun toSettingsDest(): NavDirections = TabletRightNavigationDirections.toSettingsDest()

        fun toHomeDest(): NavDirections = TabletRightNavigationDirections.toHomeDest()

        fun toTodoDest(): NavDirections = TabletRightNavigationDirections.toTodoDest()

        fun toWallboardDest(): NavDirections = TabletRightNavigationDirections.toWallboardDest()

        fun toFavouritesDest(): NavDirections = TabletRightNavigationDirections.toFavouritesDest()

    }
}
