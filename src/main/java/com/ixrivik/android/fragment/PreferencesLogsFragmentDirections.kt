/*
 * Supplies the navigation actions for the logs preferences screen. Each of the five functions
 * forwards to the shared action of the same name in TabletRightNavigationDirections, so both
 * classes lead to the same destinations.
 */
package com.ixrivik.android.fragment

import androidx.navigation.NavDirections
import com.ixrivik.android.TabletRightNavigationDirections

/**
 * The private constructor means callers only use the companion functions and never create an
 * instance.
 */
class PreferencesLogsFragmentDirections private constructor() {
  companion object {
    fun toSettingsDest(): NavDirections = TabletRightNavigationDirections.toSettingsDest()

    fun toHomeDest(): NavDirections = TabletRightNavigationDirections.toHomeDest()

    fun toTodoDest(): NavDirections = TabletRightNavigationDirections.toTodoDest()

    fun toWallboardDest(): NavDirections = TabletRightNavigationDirections.toWallboardDest()

    fun toFavouritesDest(): NavDirections = TabletRightNavigationDirections.toFavouritesDest()
  }
}
