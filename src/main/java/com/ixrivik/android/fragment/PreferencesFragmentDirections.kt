/*
 * Supplies navigation directions for the preferences screen. There are two kinds: local actions to
 * its sub-screens, and global actions shared with other screens. Each local action carries only an
 * action ID, with no arguments.
 */
package com.ixrivik.android.fragment

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.ixrivik.android.R
import com.ixrivik.android.TabletRightNavigationDirections

class PreferencesFragmentDirections private constructor() {
  companion object {
    /**
     * Each of these five methods wraps one action ID in an ActionOnlyNavDirections, which the
     * navigation controller resolves to the matching preferences sub-screen.
     */
    fun actionPreferencesFragmentDestToPreferencesVoiceCommandsFragmentDest(): NavDirections =
        ActionOnlyNavDirections(R.id.action_preferences_fragment_dest_to_preferences_voice_commands_fragment_dest)

    fun actionPreferencesFragmentDestToPreferencesSystemFragmentDest(): NavDirections =
        ActionOnlyNavDirections(R.id.action_preferences_fragment_dest_to_preferences_system_fragment_dest)

    fun actionPreferencesFragmentDestToPreferencesLogsFragmentDest(): NavDirections =
        ActionOnlyNavDirections(R.id.action_preferences_fragment_dest_to_preferences_logs_fragment_dest)

    fun actionPreferencesFragmentDestToPreferencesCacheFragmentDest(): NavDirections =
        ActionOnlyNavDirections(R.id.action_preferences_fragment_dest_to_preferences_cache_fragment_dest)

    fun actionPreferencesFragmentDestToPreferencesCredFragmentDest(): NavDirections =
        ActionOnlyNavDirections(R.id.action_preferences_fragment_dest_to_preferences_cred_fragment_dest)

    /**
     * These delegate to TabletRightNavigationDirections, so they return the same global actions
     * that the credentials screen uses.
     */
    fun toSettingsDest(): NavDirections = TabletRightNavigationDirections.toSettingsDest()

    fun toHomeDest(): NavDirections = TabletRightNavigationDirections.toHomeDest()

    fun toTodoDest(): NavDirections = TabletRightNavigationDirections.toTodoDest()

    fun toWallboardDest(): NavDirections = TabletRightNavigationDirections.toWallboardDest()

    fun toFavouritesDest(): NavDirections = TabletRightNavigationDirections.toFavouritesDest()
  }
}
