/*
 * Gives subclasses the app's default SharedPreferences, opened from the given context, plus that
 * context.
 */
package com.ixrivik.android.preferences

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

open class BasePrefs(@Transient protected val context: Context) {

  protected val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

}
