/*
 * Provides navigation actions for leaving the voice commands screen. Each one returns the matching
 * shared action from TabletRightNavigationDirections. The private constructor means the class is
 * used only through its companion object.
 */
package com.ixrivik.android.fragment

import androidx.navigation.NavDirections
import com.ixrivik.android.TabletRightNavigationDirections

class VoiceCommandsFragmentDirections private constructor() {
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
