package com.ixrivik.android

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

/**
 * Each factory wraps one action id with no arguments, so destinations receive no bundle.
 */
class TabletRightNavigationDirections private constructor() {
  companion object {
    fun toSettingsDest(): NavDirections = ActionOnlyNavDirections(R.id.to_settings_dest)

    fun toHomeDest(): NavDirections = ActionOnlyNavDirections(R.id.to_home_dest)

    fun toTodoDest(): NavDirections = ActionOnlyNavDirections(R.id.to_todo_dest)

    fun toWallboardDest(): NavDirections = ActionOnlyNavDirections(R.id.to_wallboard_dest)

    fun toFavouritesDest(): NavDirections = ActionOnlyNavDirections(R.id.to_favourites_dest)
  }
}
