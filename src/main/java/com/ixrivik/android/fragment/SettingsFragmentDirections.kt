/*
 * Provides navigation directions for the settings screen. One action leads to the preferences
 * screen, and the global destinations simply delegate to TabletRightNavigationDirections.
 */
package com.ixrivik.android.fragment

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.ixrivik.android.R
import com.ixrivik.android.TabletRightNavigationDirections

@Suppress("unused")
class SettingsFragmentDirections private constructor() {
    companion object {
        /**
         * This action carries no arguments, so an ActionOnlyNavDirections wrapping the action id
         * is enough.
         */
        fun actionSettingsDestToPreferencesFragmentDest(): NavDirections {
            return ActionOnlyNavDirections(R.id.action_settings_dest_to_preferences_fragment_dest)
        }

        /**
         * Global destinations reuse the shared tablet navigation directions.
         */
        fun toSettingsDest(): NavDirections = TabletRightNavigationDirections.toSettingsDest()

        fun toHomeDest(): NavDirections = TabletRightNavigationDirections.toHomeDest()

        fun toTodoDest(): NavDirections = TabletRightNavigationDirections.toTodoDest()

        fun toWallboardDest(): NavDirections = TabletRightNavigationDirections.toWallboardDest()

        fun toFavouritesDest(): NavDirections = TabletRightNavigationDirections.toFavouritesDest()
    }
}
