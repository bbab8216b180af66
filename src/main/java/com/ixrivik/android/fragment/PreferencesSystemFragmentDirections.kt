package com.ixrivik.android.fragment

import androidx.navigation.NavDirections
import com.ixrivik.android.TabletRightNavigationDirections

/**
 * The class is never instantiated; callers use only the companion functions.
 */
class PreferencesSystemFragmentDirections private constructor() {
  companion object {
    fun toSettingsDest(): NavDirections = TabletRightNavigationDirections.toSettingsDest()

    fun toHomeDest(): NavDirections = TabletRightNavigationDirections.toHomeDest()

    fun toTodoDest(): NavDirections = TabletRightNavigationDirections.toTodoDest()

    fun toWallboardDest(): NavDirections = TabletRightNavigationDirections.toWallboardDest()

    fun toFavouritesDest(): NavDirections = TabletRightNavigationDirections.toFavouritesDest()
  }
}
