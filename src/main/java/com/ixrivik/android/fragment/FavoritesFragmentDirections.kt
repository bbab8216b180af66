/*
 * Supplies navigation directions for the favorites fragment by forwarding each call to the
 * matching TabletRightNavigationDirections factory, so both resolve to the same destinations.
 */
package com.ixrivik.android.fragment

import androidx.navigation.NavDirections
import com.ixrivik.android.TabletRightNavigationDirections

/**
 * The private constructor leaves the companion functions as the only entry point. Each takes no
 * parameters and returns whatever the tablet factory builds.
 */
class FavoritesFragmentDirections private constructor() {
    companion object {
        fun toSettingsDest(): NavDirections {
            return TabletRightNavigationDirections.toSettingsDest()
        }

        fun toHomeDest(): NavDirections {
            return TabletRightNavigationDirections.toHomeDest()
        }

        fun toTodoDest(): NavDirections {
            return TabletRightNavigationDirections.toTodoDest()
        }

        fun toWallboardDest(): NavDirections {
            return TabletRightNavigationDirections.toWallboardDest()
        }

        fun toFavouritesDest(): NavDirections {
            return TabletRightNavigationDirections.toFavouritesDest()
        }
    }
}
