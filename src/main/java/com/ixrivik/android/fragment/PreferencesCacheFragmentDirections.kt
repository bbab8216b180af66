/*
 * Gives the cache preferences screen five argument-free navigation directions, each returned
 * directly from TabletRightNavigationDirections. Nothing is stored or computed here.
 */
package com.ixrivik.android.fragment

import androidx.navigation.NavDirections
import com.ixrivik.android.TabletRightNavigationDirections

/**
 * The private constructor blocks instances, so only the companion functions are usable.
 */
class PreferencesCacheFragmentDirections private constructor() {
  companion object {
    fun toSettingsDest(): NavDirections = TabletRightNavigationDirections.toSettingsDest()

    fun toHomeDest(): NavDirections = TabletRightNavigationDirections.toHomeDest()

    fun toTodoDest(): NavDirections = TabletRightNavigationDirections.toTodoDest()

    fun toWallboardDest(): NavDirections = TabletRightNavigationDirections.toWallboardDest()

    fun toFavouritesDest(): NavDirections = TabletRightNavigationDirections.toFavouritesDest()
  }
}
