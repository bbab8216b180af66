/*
 * Supplies navigation directions for the credentials screen. Each method returns the matching
 * global action from TabletRightNavigationDirections.
 */
package com.ixrivik.android.fragment

import androidx.navigation.NavDirections
import com.ixrivik.android.TabletRightNavigationDirections

/**
 * The private constructor allows use only through the companion's factory methods.
 */
class PreferencesCredentialsFragmentDirections private constructor() {
  companion object {
    fun toSettingsDest(): NavDirections = TabletRightNavigationDirections.toSettingsDest()

    fun toHomeDest(): NavDirections = TabletRightNavigationDirections.toHomeDest()

    fun toTodoDest(): NavDirections = TabletRightNavigationDirections.toTodoDest()

    fun toWallboardDest(): NavDirections = TabletRightNavigationDirections.toWallboardDest()

    fun toFavouritesDest(): NavDirections = TabletRightNavigationDirections.toFavouritesDest()
  }
}
